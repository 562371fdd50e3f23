// Stand-in for OpenCV's Android BaseLoaderCallback (org.opencv.android), which needs OpenCV's
// natives for Android devices. Only the members this app calls.
package org.opencv.android;

import android.content.Context;
import android.util.Log;

/**
 * Default loader callback: a failed load is logged.
 */
public abstract class BaseLoaderCallback implements LoaderCallbackInterface {
    protected Context mAppContext;

    public BaseLoaderCallback(Context appContext) {
        mAppContext = appContext;
    }

    @Override
    public void onManagerConnected(int status) {
        if (status != SUCCESS) {
            Log.e("OpenCVLoader", "OpenCV could not be loaded, status " + status);
        }
    }
}
