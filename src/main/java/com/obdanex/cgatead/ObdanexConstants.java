/*
 * Collects values shared by the ad classes: the MIME type, base URL and encoding the ad view uses
 * when it loads HTML, two timeouts of 10000, codes 1 to 3 for horizontal and vertical placement,
 * and the dp sizes that the ad view and the dialog size themselves from.
 */
package com.obdanex.cgatead;

/**
 * Shared constant values
 */
public interface ObdanexConstants {
    public static final String MIME_TYPE = "text/html";
    public static final String BASE_URL = "https://ads-api.example";
    public static final String ENCODING  = "utf-8";

    /**
     * connection time out
     */
    public static final int CONNECTION_TIME_OUT = 10000;
    /**
     * socket time out
     */
    public static final int SO_TIME_OUT = 10000;

    /**
     * These are static but not final, so they are not compile-time constants and cannot serve as
     * switch case labels.
     */
    public static class HORIZONTAL {
        public static int LEFT             = 1;
        public static int CENTER_HORIZONTAL = 2;
        public static int RIGHT            = 3;
    };
    public static class VERTICAL {
        public static int TOP              = 1;
        public static int CENTER_VERTICAL  = 2;
        public static int BOTTOM           = 3;
    };
    /**
     * Width and height are in dp; ObdanexAdView.init converts them to pixels.
     */
    public static enum Size
    {
        /**
         * Example: BANNER_300X346 sizes interstitial ads, and with 20 and 60 dp added it also
         * sizes the dialog window.
         */
        BANNER_320X50(320, 50), BANNER_300X250(300, 250), BANNER_300X346(300, 346), ICON_57X57(57,57), ICON_320X57(320,57), BANNER_160X50(160, 50);
        private final int width;
        private final int height;

        Size(int width, int height) {
            this.width = width;
            this.height = height;
        }
        public int getWidth() {
            return width;
        }
        public int getHeight() {
            return height;
        }
    }

}
