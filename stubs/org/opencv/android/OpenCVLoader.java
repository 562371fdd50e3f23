// Stand-in for OpenCV's Android OpenCVLoader (org.opencv.android): there is no OpenCV Manager and
// no Android device here, so both calls load the natives of org.openpnp:opencv for this machine.
package org.opencv.android;

import android.content.Context;

/**
 * Loads OpenCV's natives once.
 */
public class OpenCVLoader {
    public static final String OPENCV_VERSION_3_0_0 = "3.0.0";

    private static Boolean loaded = null;

    /**
     * Loads the natives and says whether that worked.
     */
    public static synchronized boolean initDebug() {
        if (loaded == null) {
            try {
                nu.pattern.OpenCV.loadLocally();
                loaded = true;
            } catch (Throwable t) {
                t.printStackTrace();
                loaded = false;
            }
        }
        return loaded;
    }

    /**
     * Loads the natives the same way and reports SUCCESS or INIT_FAILED to the callback.
     */
    public static boolean initAsync(String version, Context appContext, LoaderCallbackInterface callback) {
        boolean ok = initDebug();
        callback.onManagerConnected(ok ? LoaderCallbackInterface.SUCCESS : LoaderCallbackInterface.INIT_FAILED);
        return ok;
    }
}
