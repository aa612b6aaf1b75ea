/*
 * Drives ObdanexAdView against a local HTTPS ad server and checks which path each constructor
 * requests, the sizes it takes, the page it shows, the error the listener hears for each failure,
 * and when timed refresh runs or stops. The listener writes each callback into heard, and load()
 * waits until exactly one entry arrives. Refresh is detected by writing MARKER into the web view
 * and watching for the ad page to replace it.
 */
package com.obdanex.cgatead;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;

import com.example.adserver.AdServer;
import com.obdanex.cgatead.ObdanexAdView.ObdanexAdType;
import com.obdanex.cgatead.ObdanexAdView.ObdanexError;
import com.obdanex.cgatead.ObdanexConstants.Size;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ObdanexAdViewTest {
    /**
     * A script, so the check on the page proves makeHtml keeps the tag verbatim.
     */
    static final String TAG = "<script>document.write('ad');</script>";
    /**
     * Any later page load replaces this text, which is how reloaded sees a refresh.
     */
    static final String MARKER = "marker";

    /**
     * Entries keep their order; a failure entry holds the code read inside the callback, proving
     * the error was stored before the call.
     */
    private final List<String> heard = new ArrayList<>();
    private final ObdanexAdListener listener = new ObdanexAdListener() {
        @Override
        public void onReceiveAd(ObdanexAdView adView) {
            heard.add("received");
        }

        @Override
        public void onFailedToReceiveAd(ObdanexAdView adView) {
            heard.add("failed " + adView.getObdanexError().getCode());
        }
    };
    private Application context;
    private AdServer server;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        server = new AdServer();
        // 300x250 dp matches BANNER_300X250, which banner() applies, so this path passes the size
        // check.
        server.register("/ad_frames/spot", 300, 250, TAG);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void bannerBySpotIdShowsItsTag() throws Exception {
        ObdanexAdView adView = banner("spot");
        assertEquals(600, adView.getAdWidth(), 0);
        assertEquals(500, adView.getAdHeight(), 0);

        load(adView, "received");
        // The banner path holds only the spot id, not the key.
        assertEquals(List.of("/ad_frames/spot"), server.requests);
        assertEquals(ObdanexAdView.makeHtml(TAG, ObdanexAdType.BANNER), page(adView));
        assertNull(adView.getObdanexError());
    }

    @Test
    public void appAdBySizeOfItsFormat() throws Exception {
        // At the default density of 1, dp equal px: format 0 gives 320 wide, format 1 gives
        // 160x50.
        assertEquals(320, new ObdanexAdView(context, "key", 0).getAdWidth(), 0);
        ObdanexAdView adView = new ObdanexAdView(context, "key", 1);
        assertEquals(160, adView.getAdWidth(), 0);
        assertEquals(50, adView.getAdHeight(), 0);
        // This constructor's path is built from the key and the format number.
        server.register("/apps/key/1/android", 160, 50, TAG);

        load(adView, "received");
        assertEquals(List.of("/apps/key/1/android"), server.requests);
        assertEquals(ObdanexAdView.makeHtml(TAG, ObdanexAdType.OBDANEX), page(adView));
    }

    @Test
    public void noRequestWithoutPermissionOrNetwork() throws Exception {
        ObdanexAdView adView = banner("spot");
        adView.setListener(listener);
        // First load without the permission, second with no active network; neither sends a
        // request nor calls the listener.
        shadowOf(context).denyPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        adView.loadAd();
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        adView.loadAd();
        assertTrue(heard.isEmpty());

        // Loads run one after another, so one that had been started would be answered first.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        load(adView, "received");
        // A single request proves the two blocked loads sent nothing.
        assertEquals(List.of("/ad_frames/spot"), server.requests);
    }

    @Test
    public void listenerHearsEachErrorAndNothingIsShown() throws Exception {
        // The default screen is 320 dp wide, so 400 dp is too large; 300x200 differs from the
        // 300x250 view. The unknown spot gets a 404.
        server.register("/ad_frames/wide", 400, 50, TAG);
        server.register("/ad_frames/other", 300, 200, TAG);
        for (Object[] failure : new Object[][] {{"unknown", 843}, {"wide", 840}, {"other", 844}}) {
            ObdanexAdView adView = banner((String) failure[0]);
            load(adView, "failed " + failure[1]);
            // No page is loaded on any of these failures.
            assertNull(shadowOf(webView(adView)).getLastLoadDataWithBaseURL());
        }

        ObdanexAdView adView = banner("spot");
        // With the server stopped the connection is refused, which ends in the preset
        // FAILED_AD_REQUEST.
        server.stop();
        load(adView, "failed " + ObdanexError.FAILED_AD_REQUEST.getCode());
        // A new server binds the same port once the old one has stopped.
        server = new AdServer();
        server.register("/ad_frames/spot", 300, 250, TAG);
        load(adView, "received");
        // A success clears the error of the previous load.
        assertNull(adView.getObdanexError());

        adView.removeListener();
        server.stop();
        adView.loadAd();
        // With no listener there is nothing to hear, so the stored error is polled instead.
        for (int i = 0; i < 1000 && adView.getObdanexError() == null; i++) {
            idle();
        }
        assertEquals(ObdanexError.FAILED_AD_REQUEST, adView.getObdanexError());
        assertTrue(heard.isEmpty());
        // Gives stopServer in @After a running server to stop.
        server = new AdServer();
    }

    @Test
    public void rotationReloadsTheStoredTag() throws Exception {
        ObdanexAdView adView = banner("spot");
        load(adView, "received");
        adView.setRefreshInterval(100);
        assertTrue(reloaded(adView, 3000));
        assertEquals(ObdanexAdView.makeHtml(TAG, ObdanexAdType.BANNER), page(adView));
        // Refresh reuses the stored tag, so the server still saw only the first request.
        assertEquals(1, server.requests.size());

        adView.pause();
        webView(adView).loadDataWithBaseURL(null, MARKER, "text/html", "utf-8", null);
        // refresh(true) reloads even while paused.
        adView.refresh(true);
        assertEquals(ObdanexAdView.makeHtml(TAG, ObdanexAdType.BANNER), page(adView));
    }

    @Test
    public void rotationStopsAtIntervalZeroPauseAndGoneWindow() throws Exception {
        ObdanexAdView adView = banner("spot");
        load(adView, "received");
        adView.setRefreshInterval(50);
        // Interval 0 cancels the rotation set just before.
        adView.setRefreshInterval(0);
        assertFalse(reloaded(adView, 300));

        adView.setRefreshInterval(50);
        adView.pause();
        assertFalse(reloaded(adView, 300));
        adView.resume();
        assertTrue(reloaded(adView, 3000));

        // Only GONE stops rotation; INVISIBLE starts it again.
        adView.dispatchWindowVisibilityChanged(View.GONE);
        assertFalse(reloaded(adView, 300));
        adView.dispatchWindowVisibilityChanged(View.INVISIBLE);
        assertTrue(reloaded(adView, 3000));
        // Stops pending refreshes so none run after the test.
        adView.pause();
    }

    @Test
    public void viewFromALayoutTakesItsSizeAndRotates() throws Exception {
        // Built as from a layout with no attributes and no ad loaded; the check is that init sizes
        // the web view and that a quick refresh with no stored ad runs without failing.
        ObdanexAdView adView = new ObdanexAdView(context, (AttributeSet) null);
        adView.init(Size.BANNER_300X250);
        // 300 dp is 300 px at the default density of 1.
        assertEquals(300, webView(adView).getLayoutParams().width);
        adView.setRefreshInterval(10);
        Thread.sleep(100);
        idle();
        adView.pause();
    }

    private ObdanexAdView banner(String spotId) {
        ObdanexAdView adView = new ObdanexAdView(context, "key", spotId);
        adView.init(Size.BANNER_300X250);
        return adView;
    }

    /** Loads with the listener set and checks that it heard exactly what was expected. */
    private void load(ObdanexAdView adView, String expected) throws InterruptedException {
        // Clearing first keeps callbacks of earlier loads out of the check.
        heard.clear();
        adView.setListener(listener);
        adView.loadAd();
        // Polls up to 1000 idle rounds for the first callback.
        for (int i = 0; i < 1000 && heard.isEmpty(); i++) {
            idle();
        }
        // Exactly one entry, so a repeated or extra callback fails.
        assertEquals(List.of(expected), heard);
        heard.clear();
    }

    /** Marks the web view, then tells whether the ad page replaced the mark within the time. */
    private static boolean reloaded(ObdanexAdView adView, long millis) throws InterruptedException {
        // Runs queued reloads first, so one already pending cannot replace the mark and count as a
        // refresh.
        idle();
        webView(adView).loadDataWithBaseURL(null, MARKER, "text/html", "utf-8", null);
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end && page(adView).equals(MARKER)) {
            idle();
        }
        return !page(adView).equals(MARKER);
    }

    private static void idle() throws InterruptedException {
        // Runs main-looper tasks due now; the real sleep lets the AsyncTask thread and refresh
        // timers advance.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(10);
    }

    private static WebView webView(ObdanexAdView adView) {
        return (WebView) adView.getChildAt(0);
    }

    private static String page(ObdanexAdView adView) {
        return shadowOf(webView(adView)).getLastLoadDataWithBaseURL().data;
    }
}
