/*
 * Builds an ad frame around one web view. A constructor records the api key, spot id, format and
 * ad type, and for OBDANEX formats 0 to 3 and for INTERSTITIAL it calls init to size and attach
 * the web view. loadAd starts a GetAdDataTask when a network is reported, and refresh wraps that
 * task's ad tag in a page from makeHtml and loads it into the web view. Rotation uses a daemon
 * Timer whose task posts back through mHandler, so refresh(false) runs on the thread that built
 * the view. init calls pause, and only resume starts the timer; setRefreshInterval and window
 * visibility changes call resume.
 */
package com.obdanex.cgatead;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import com.obdanex.cgatead.ObdanexConstants.Size;

import java.net.URL;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Frame that holds one ObdanexWebView sized from the ad type and format. It fetches ad data through
 * GetAdDataTask and can reload that data on a timer, which the logs call rotation.
 */
public class ObdanexAdView extends FrameLayout {

    /**
     * Created in every constructor and attached by init; indexOfChild on it tells whether init has
     * already run.
     */
    private ObdanexWebView mWebView;

    /**
     * Bound to the thread that constructs the view; MyTimerTask posts through it so refresh runs
     * there rather than on the Timer thread.
     */
    private Handler mHandler = new Handler();
    /**
     * Non-null only between resume and pause; resume checks it so a second call does not start a
     * second timer.
     */
    private Timer mTimer;
    /**
     * Rotation period passed to Timer.schedule as both delay and period. Setting this public field
     * directly does not start a timer; setRefreshInterval does. A value of 0 makes timer-driven
     * refresh calls do nothing.
     */
    public int refreshInterval;
    /**
     * Set to this by every constructor and never reassigned; the runnable posted by MyTimerTask
     * reaches refresh through it.
     */
    private ObdanexAdView mInstance = null;
    private String spotId;
    /**
     * -1 when no format is given; getURL puts it into the OBDANEX and INTERSTITIAL templates
     * through %d.
     */
    private int adFormat = -1;
    ObdanexError mObdanexError;

    /**
     * Pixel size computed by init from the dp size; both stay 0 until init has attached the web
     * view.
     */
    private float adWidth;
    private float adHeight;

    /**
     * getURL fills each template: BANNER takes only the spot id, while OBDANEX and INTERSTITIAL take
     * the api key and then the ad format.
     */
    public enum ObdanexAdType {
        BANNER("https://ads-api.example/ad_frames/%s"),
        OBDANEX("https://ads-api.example/apps/%s/%d/android"),
        INTERSTITIAL("https://ads-api.example/interstitial/%s/%d/android");

        private String url;

        private ObdanexAdType(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    };

    /**
     * Codes 840 to 844, each paired with a readable message; getObdanexError returns the one held
     * in mObdanexError.
     */
    public enum ObdanexError {
        AD_SIZE_TOO_LARGE(840, "Ad size will not fit on screen."),
        INVALID_RESPONSE_TYPE(841,"Response type is invalid."),
        FAILED_AD_REQUEST(842,"Failed to Ad request."),
        FAILED_AD_DOWNLOAD(843,"Failed to Ad download."),
        AD_SIZE_DIFFERENCES(844,"Ad size differences.");

        private int code ;
        private String message ;

        private ObdanexError(int code, String message) {
            this.code = code;
            this.message = message;
        }

        public int getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }
    }
    /**
     * getURL uses it only for OBDANEX and INTERSTITIAL URLs.
     */
    private String apiKey = null;
    private ObdanexAdType adType;
    /**
     * Replaced by each loadAd call, so refresh only ever reads ad data from the task created most
     * recently.
     */
    private GetAdDataTask task;

    /**
     * Set by setListener and cleared to null by removeListener and by the full constructor.
     */
    public ObdanexAdListener mListener;

    public ObdanexError getObdanexError() {
        return mObdanexError;
    }

    /**
     * This constructor and the next set no ad type, api key or size, so nothing shows until init
     * is called.
     */
    public ObdanexAdView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        mWebView = new ObdanexWebView(context);
        mInstance = this;
    }

    public ObdanexAdView(Context context) {
        super(context);
        mWebView = new ObdanexWebView(context);
        mInstance = this;
    }

    /**
     * Spot-id banner: format -1, and no size until init is called.
     */
    public ObdanexAdView(final Context context, final String apiKey, final String spotId) {
        this(context, apiKey, spotId, -1, ObdanexAdType.BANNER);
    }

    /**
     * Format-driven ad with no spot id; formats 0 and 2 give 320x50, and 1 and 3 give 160x50.
     */
    public ObdanexAdView(final Context context, final String apiKey, final int adFormat) {
        this(context, apiKey, null, adFormat, ObdanexAdType.OBDANEX);
    }

    /**
     * BANNER sets no size here, so its web view is added only when init is called from outside. A
     * OBDANEX format outside 0 to 3 likewise leaves it unadded.
     */
    public ObdanexAdView(Context context, String apiKey, String spotId, int adFormat, ObdanexAdType adType) {
        super(context);
        mWebView = new ObdanexWebView(context);
        mInstance = this;

        task = null;
        mListener = null;
        this.apiKey = apiKey;
        this.spotId = spotId;
        this.adFormat = adFormat;
        this.adType = adType;

        // Pick the web view size from the ad type and format
        switch (this.adType) {
            case OBDANEX:
                switch (adFormat) {
                    case 0:
                        init(Size.BANNER_320X50);
                        break;
                    case 1:
                        init(Size.BANNER_160X50);
                        break;
                    case 2:
                        init(Size.BANNER_320X50);
                        break;
                    case 3:
                        init(Size.BANNER_160X50);
                }
                break;
            case BANNER:
                break;
            case INTERSTITIAL:
              init(Size.BANNER_300X346);
              break;
        }
   }

    /**
     * Example: OBDANEX with format 2 puts the api key in %s and 2 in %d. Locale.US keeps the
     * number in ASCII digits whatever the device locale. A malformed result makes new URL throw,
     * which the throws clause passes on.
     */
    public URL getURL() throws Exception {
        switch (adType) {
            case BANNER:
                return new URL(String.format(Locale.US, adType.getUrl(), spotId));
            case OBDANEX:
            case INTERSTITIAL:
                return new URL(String.format(Locale.US, adType.getUrl(), apiKey, adFormat));
            default:
                throw new IllegalArgumentException("not format");
        }
    }

    // Pause rotation while the window is gone, resume it otherwise
    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Only GONE pauses. INVISIBLE and VISIBLE both call resume, which does nothing while
        // refreshInterval is not positive or a timer already runs.
        if ( visibility == View.GONE) {
            if (mTimer != null) {
                pause();
            }
        } else {
            resume();
        }
    }

    /**
     * Runs once: if the web view is already a child the call is ignored, so the first size wins
     * even if a later call passes another.
     */
    public void init(int widthSize, int heightSize) {
        if (indexOfChild(mWebView) == -1) {
            adWidth   = ObdanexUtil.dpToPx(widthSize);
            adHeight = ObdanexUtil.dpToPx(heightSize);
            // The casts truncate the pixel sizes, e.g. a computed 52.5 becomes 52.
            LayoutParams params = new LayoutParams((int)adWidth, (int)adHeight);

            ObdanexLog.d("dp = [width] "+ widthSize + ",[height] " + heightSize);
            ObdanexLog.d("px = [width] "+ (int)adWidth + ",[height] " + (int)adHeight);

            mWebView.setLayoutParams(params);
            mWebView.setBackgroundColor(ObdanexUtil.color());

            addView(mWebView);
            setBackgroundColor(ObdanexUtil.color());

            // Stops any running rotation timer; it starts again only when resume runs.
            pause();
        }
    }

    public float getAdWidth() {
        return adWidth;
    }

    public float getAdHeight() {
        return adHeight;
    }

    /**
     * Example: Size.BANNER_300X346 passes 300 and 346 dp to init(int, int).
     */
    public void init(Size size) {
        init(size.getWidth(), size.getHeight());
    }

    /**
     * Skipped when isConnected is false, which includes a missing network-state permission. loadAd
     * puts nothing into the web view itself; refresh turns the task's ad tag into a page.
     */
    public void loadAd() {
        if (isConnected(getContext())) {
            task = new GetAdDataTask(this);
            task.execute();
            ObdanexLog.d("Start load addata");
        } else {
            ObdanexLog.d("Not Connected.");
        }
    }

    // Reloads the last fetched ad tag; timer calls only do so while rotation is enabled
    public void refresh(boolean userCall) {
        // A user call always reloads. A timer call (userCall false) reloads only while
        // refreshInterval is non-zero, so setting it to 0 silences a timer that is still running.
        if (userCall || refreshInterval != 0) {
            // Does nothing until a task exists and holds ad data, e.g. before the first loadAd or
            // after one was skipped for lack of a connection.
            if (task != null && task.adDatas != null) {
                String tag = task.adDatas.retAdTag();
                // BASE_URL becomes the page's origin, so relative URLs in the tag resolve against
                // it.
                mWebView.loadDataWithBaseURL(ObdanexConstants.BASE_URL, makeHtml(tag, adType), ObdanexConstants.MIME_TYPE, ObdanexConstants.ENCODING, null);
                ObdanexLog.d("Rotate. spotID : " + spotId);
            }
        }
    }
    /**
     * Runs on the Timer's thread. Posting through mHandler moves the refresh onto the handler's
     * thread, which Android requires for view calls.
     */
    class MyTimerTask extends TimerTask {

        @Override
        public void run() {
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    mInstance.refresh(false);
                }
            });
        }

    }
    public void resume() {
        // Timer(true) runs as a daemon thread, so it does not keep the process alive. The first
        // refresh comes after one interval and then every interval, e.g. 30000 gives refreshes at
        // 30000, 60000 and so on.
        if (mTimer == null && refreshInterval > 0) {
            mTimer = new Timer(true);
            mTimer.schedule(new MyTimerTask(), refreshInterval,refreshInterval);
            ObdanexLog.d("Rotation started.");
        }
    }

    public void pause() {
        if (mTimer != null) {
            // A cancelled Timer cannot be scheduled again, so it is dropped and resume builds a
            // new one.
            mTimer.cancel();
            mTimer = null;
            ObdanexLog.d("Rotation stopped.");
        }
    }

    /**
     * Takes effect at once only if no timer runs; an existing timer keeps its old period until
     * pause and resume.
     */
    public void setRefreshInterval(int interval) {
        refreshInterval = interval;
        resume();
    }

    /**
     * Returns false without the ACCESS_NETWORK_STATE permission, when there is no active network,
     * or when the active one is not connected.
     */
    static boolean isConnected(Context context) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED) {
            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo network_info = cm.getActiveNetworkInfo();
            if (network_info != null && network_info.isConnected()) {
                return true;
            }
        } else {
            ObdanexLog.d("Not permission ACCESS_NETWORK_STATE");
        }
        return false;
    }

    /**
     * INTERSTITIAL pages omit the viewport meta tag, while every other type scales the page to the
     * device width. The tag is inserted unchanged between zero-margin body tags, and the whole
     * page is logged.
     */
    public static String makeHtml(String tag, ObdanexAdType adType) {
        String html = "";
        switch (adType) {
            case INTERSTITIAL:
                html += "<!DOCTYPE html><html><head><title>cgatead</title></head><body style='margin:0; padding:0;'>" +
                        tag +
                        "</body></html>";
                break;
            default:
                html += "<!DOCTYPE html><html><head><title>cgatead</title><meta name='viewport' content='width=device-width, initial-scale=1.0'></head><body style='margin:0; padding:0;'>" +
                        tag +
                        "</body></html>";
        }
        ObdanexLog.d("makeHtml:" + html);
        return html;
    }

    public void setListener(ObdanexAdListener mListener) {
        this.mListener = mListener;
    }

    public void removeListener() {
        this.mListener = null;
    }
}
