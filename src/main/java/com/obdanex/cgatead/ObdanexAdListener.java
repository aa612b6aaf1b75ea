/*
 * Both callbacks run on the main thread, from GetAdDataTask.onPostExecute.
 */
package com.obdanex.cgatead;

/**
 * Implemented by the host app: hears the result of each ObdanexAdView load.
 */
public interface ObdanexAdListener {
    void onReceiveAd(ObdanexAdView adView);

    void onFailedToReceiveAd(ObdanexAdView adView);
}
