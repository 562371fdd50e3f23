/*
 * Process-wide singleton holding the list of CameraFeatures that other code fills in;
 * getCameraFeatures returns null until setCameraFeatures is called. Its static helpers read the
 * default display's rotation constant and metrics through an Activity's window manager.
 */
package es.ixveza.models;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.Display;

import java.util.ArrayList;

public class DeviceInfo {

    private static final DeviceInfo holder = new DeviceInfo();

    ArrayList<CameraFeatures> cameraFeatures;

    public static DeviceInfo getInstance() {
        return holder;
    }

    public ArrayList<CameraFeatures> getCameraFeatures() {
        return cameraFeatures;
    }
    public void setCameraFeatures(ArrayList<CameraFeatures> cameraFeatures) {
        this.cameraFeatures = cameraFeatures;
    }

    /**
     * Returns Display.getRotation's Surface.ROTATION_* constant, not degrees.
     */
    public static int getDeviceOrientation(Activity context){
        Display display = context.getWindowManager().getDefaultDisplay();
        int rotation = display.getRotation();
        return rotation;
    }

    public static DisplayMetrics getDisplayMetrics(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }
}
