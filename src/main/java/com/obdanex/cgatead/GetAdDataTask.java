/*
 * Requests one ad's JSON from the view's URL on a worker thread, then on the main thread checks
 * its size, keeps and shows it, and tells the listener. The field error carries the outcome across
 * both phases: doInBackground leaves the failure of the step it stopped in, onPostExecute may
 * replace it with a size error, and only then is it copied to the view and a callback chosen.
 */
package com.obdanex.cgatead;

import android.os.AsyncTask;

import com.obdanex.cgatead.ObdanexAdView.ObdanexError;

import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.util.Scanner;

/**
 * Fetches the ad data of one ObdanexAdView in the background, then shows it and tells the
 * view's listener on the main thread.
 */
class GetAdDataTask extends AsyncTask<Void, Void, GetAdDataTask.AdData> {

    /**
     * The ad server's answer: {"tag": html, "width": dp, "height": dp}
     */
    static class AdData {
        private final String tag;
        private final int width;
        private final int height;

        AdData(String tag, int width, int height) {
            this.tag = tag;
            this.width = width;
            this.height = height;
        }

        public String retAdTag() {
            return tag;
        }
    }

    private final ObdanexAdView adView;
    // Kept once the ad was received and fits; ObdanexAdView.refresh reloads its tag.
    AdData adDatas;
    /**
     * Written on the worker thread and read in onPostExecute; AsyncTask makes the earlier writes
     * visible there.
     */
    private ObdanexError error;

    GetAdDataTask(ObdanexAdView adView) {
        this.adView = adView;
    }

    @Override
    protected AdData doInBackground(Void... params) {
        // Each step names the error that a failure in it leaves.
        error = ObdanexError.FAILED_AD_REQUEST;
        try {
            HttpURLConnection connection = (HttpURLConnection) adView.getURL().openConnection();
            connection.setConnectTimeout(ObdanexConstants.CONNECTION_TIME_OUT);
            connection.setReadTimeout(ObdanexConstants.SO_TIME_OUT);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                error = ObdanexError.FAILED_AD_DOWNLOAD;
                return null;
            }
            // Set before the type is read, so a non-JSON type, an empty body (Scanner.next throws)
            // or JSON lacking tag, width or height all end as INVALID_RESPONSE_TYPE.
            error = ObdanexError.INVALID_RESPONSE_TYPE;
            String type = connection.getContentType();
            if (type == null || !type.startsWith("application/json")) {
                return null;
            }
            JSONObject json = new JSONObject(new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next());
            AdData data = new AdData(json.getString("tag"), json.getInt("width"), json.getInt("height"));
            error = null;
            return data;
        } catch (Exception e) {
            ObdanexLog.d("Failed to get addata: " + e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(AdData data) {
        if (data != null) {
            float width = ObdanexUtil.dpToPx(data.width);
            // Only the width is checked against the screen: 400 dp at density 1 is 400 px, wider
            // than a 320 px screen.
            if (width > adView.getResources().getDisplayMetrics().widthPixels) {
                error = ObdanexError.AD_SIZE_TOO_LARGE;
            } else if (width != adView.getAdWidth() || ObdanexUtil.dpToPx(data.height) != adView.getAdHeight()) {
                error = ObdanexError.AD_SIZE_DIFFERENCES;
            } else {
                // Must be stored before refresh(true), since that call reads it.
                adDatas = data;
                adView.refresh(true);
            }
        }
        // Copied before the callback so the listener's getObdanexError sees this load; null on
        // success clears an earlier failure.
        adView.mObdanexError = error;
        ObdanexLog.d(error == null ? "Received addata" : error.getCode() + " " + error.getMessage());
        if (adView.mListener != null) {
            if (error == null) {
                adView.mListener.onReceiveAd(adView);
            } else {
                adView.mListener.onFailedToReceiveAd(adView);
            }
        }
    }
}
