/*
 * Starts a local HTTPS ad server with one banner and one interstitial entry, builds HostActivity,
 * and waits until the interstitial dialog holds its close image. The tests then check the loaded
 * pages and sizes, the dialog window and close button, and that closing or pressing back detaches
 * the ad view so another dialog can take it.
 */
package com.example.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.example.adserver.AdServer;
import com.obdanex.cgatead.ObdanexAdView;
import com.obdanex.cgatead.ObdanexAdView.ObdanexAdType;
import com.obdanex.cgatead.ObdanexDialog;
import com.obdanex.cgatead.ObdanexUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Runs the example host app against the ad-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HostActivityTest {
    static final String BANNER_TAG = "<div>example banner</div>";
    static final String INTERSTITIAL_TAG = "<div>example interstitial</div>";

    private AdServer server;
    private HostActivity activity;

    @Before
    public void startExample() throws Exception {
        // Echoes log output to stdout, so ObdanexLog's error codes show in the test run.
        ShadowLog.stream = System.out;
        server = new AdServer();
        // 320x50 dp matches BANNER_320X50, so the banner passes the size check.
        server.register("/ad_frames/example-spot", 320, 50, BANNER_TAG);
        // 300x346 dp must equal the interstitial view's own size, or it fails with a size error
        // and no dialog appears.
        server.register("/interstitial/example-key/0/android", 300, 346, INTERSTITIAL_TAG);
        // Without this permission loadAd sends no request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_NETWORK_STATE);
        activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        // The close image is fetched after the dialog is shown, so the button can exist before its
        // drawable; waiting on the drawable covers both.
        await(() -> closeButton("interstitial") != null && closeButton("interstitial").getDrawable() != null);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void showsBannerAndInterstitialInDialog() {
        assertEquals(ObdanexAdView.makeHtml(BANNER_TAG, ObdanexAdType.BANNER), page(activity.banner));
        assertEquals(ObdanexAdView.makeHtml(INTERSTITIAL_TAG, ObdanexAdType.INTERSTITIAL), page(activity.interstitial));
        // The interstitial page built by makeHtml carries no viewport text.
        assertFalse(page(activity.interstitial).contains("viewport"));
        assertEquals(ObdanexUtil.dpToPx(300), activity.interstitial.getAdWidth(), 0);
        assertEquals(ObdanexUtil.dpToPx(346), activity.interstitial.getAdHeight(), 0);

        DialogFragment dialog = dialog("interstitial");
        assertTrue(dialog.getDialog().isShowing());
        WindowManager.LayoutParams window = dialog.getDialog().getWindow().getAttributes();
        // The window is larger than the ad: 300 + 20 = 320 dp wide and 346 + 60 = 406 dp high.
        assertEquals((int) ObdanexUtil.dpToPx(320), window.width);
        assertEquals((int) ObdanexUtil.dpToPx(406), window.height);
        // The ad view has been moved into the dialog's root view.
        assertEquals(dialog.getView(), activity.interstitial.getParent());
        assertEquals((int) ObdanexUtil.dpToPx(80), closeButton("interstitial").getLayoutParams().width);
        // Shows that the closeBtn URL was actually requested.
        assertTrue(server.requests.contains("/close.png"));
    }

    @Test
    public void closeAndBackFreeTheAdViewForALaterDialog() {
        // The click only schedules the dismissal; idle runs it before the checks.
        closeButton("interstitial").performClick();
        idle();
        assertNull(dialog("interstitial"));
        // Detached, so the same view can be added to another parent below.
        assertNull(activity.interstitial.getParent());

        ObdanexDialog second = new ObdanexDialog();
        // Empty arguments mean no closeBtn, hence the null drawable checked below.
        second.setArguments(new Bundle());
        second.setAdView(activity.interstitial);
        second.show(activity.getFragmentManager(), "again");
        idle();
        assertEquals(second.getView(), activity.interstitial.getParent());
        assertNull(closeButton("again").getDrawable());

        // Back dismisses the dialog and detaches the view just as the close button does.
        second.getDialog().onBackPressed();
        idle();
        assertNull(dialog("again"));
        assertNull(activity.interstitial.getParent());
    }

    private static String page(ObdanexAdView adView) {
        // The ad's web view is the first child; the last HTML it was given is read, and a view
        // that loaded nothing makes this throw.
        return shadowOf((WebView) adView.getChildAt(0)).getLastLoadDataWithBaseURL().data;
    }

    private DialogFragment dialog(String tag) {
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
    }

    private ImageButton closeButton(String tag) {
        DialogFragment dialog = dialog(tag);
        if (dialog == null || dialog.getView() == null) {
            return null;
        }
        ViewGroup layout = (ViewGroup) dialog.getView();
        // The close button is the last child of the dialog's root layout.
        return (ImageButton) layout.getChildAt(layout.getChildCount() - 1);
    }

    private static void idle() {
        // Advances the main looper's clock by 250 ms, so delayed tasks such as dialog transactions
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of simulated idling plus 10 ms of real sleep, which lets the AsyncTask
        // thread and the server make progress; a timeout fails on the final assert.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }
}
