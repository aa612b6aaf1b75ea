/*
 * Shows a 320x50 banner that loads at once and an interstitial requested without a spot id, both
 * reporting to this activity. When the interstitial arrives it is handed to a new ObdanexDialog,
 * with the close-button image URL in the dialog's arguments.
 */
package com.example.host;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.LinearLayout;

import com.obdanex.cgatead.ObdanexAdListener;
import com.obdanex.cgatead.ObdanexAdView;
import com.obdanex.cgatead.ObdanexConstants.Size;
import com.obdanex.cgatead.ObdanexDialog;

/**
 * Example host app: a banner ad, and an interstitial shown through ObdanexDialog once received.
 */
public class HostActivity extends Activity implements ObdanexAdListener {
    static final String API_KEY = "example-key";
    static final String SPOT_ID = "example-spot";
    static final String CLOSE_BUTTON_URL = "https://ads-api.example/close.png";

    ObdanexAdView banner;
    ObdanexAdView interstitial;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        banner = new ObdanexAdView(this, API_KEY, SPOT_ID);
        // The size set here is what onPostExecute compares the server's width and height with, so
        // init must come before loadAd.
        banner.init(Size.BANNER_320X50);
        banner.setListener(this);
        LinearLayout layout = new LinearLayout(this);
        layout.addView(banner);
        setContentView(layout);
        banner.loadAd();

        // With no spot id the request goes to /interstitial/example-key/0/android, built from the
        // key and the 0.
        interstitial = new ObdanexAdView(this, API_KEY, null, 0, ObdanexAdView.ObdanexAdType.INTERSTITIAL);
        interstitial.setListener(this);
        interstitial.loadAd();
    }

    @Override
    public void onReceiveAd(ObdanexAdView adView) {
        Log.i("HostActivity", "received an ad of " + adView.getAdWidth() + "x" + adView.getAdHeight() + " px");
        // Both views share this listener, so identity tells them apart; the banner needs no
        // further step.
        if (adView == interstitial) {
            Bundle arguments = new Bundle();
            // The dialog reads the image URL under "closeBtn"; without it the close button gets no
            // drawable.
            arguments.putString("closeBtn", CLOSE_BUTTON_URL);
            ObdanexDialog dialog = new ObdanexDialog();
            dialog.setArguments(arguments);
            dialog.setAdView(interstitial);
            dialog.show(getFragmentManager(), "interstitial");
        }
    }

    @Override
    public void onFailedToReceiveAd(ObdanexAdView adView) {
        // getObdanexError is not null here, since a failure callback only follows a stored error.
        Log.i("HostActivity", "no ad: " + adView.getObdanexError().getMessage());
    }
}
