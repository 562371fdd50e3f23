// Stand-in for OpenCV's Android loader callback (org.opencv.android), which needs OpenCV's
// natives for Android devices. Only the members this app calls.
package org.opencv.android;

/**
 * Receives the result of OpenCVLoader.initAsync.
 */
public interface LoaderCallbackInterface {
    /** OpenCV's natives are loaded. */
    int SUCCESS = 0;
    /** OpenCV's natives could not be loaded. */
    int INIT_FAILED = 0xff;

    void onManagerConnected(int status);
}
