package es.ixveza;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import es.ixveza.models.CameraFeatures;
import es.ixveza.models.DeviceInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

/**
 * SurfaceView that shows the preview of one device camera and hands every preview frame, as an
 * NV21 Mat, to an OnFrameListener. The camera is opened when the surface is created, unless the
 * view is OFF, and released when the surface is destroyed.
 */
public class CameraView extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {

    /**
     * ON while previewing. PAUSED restarts the camera on the next surfaceCreated. OFF never
     * touches the camera again.
     */
    public enum CameraStatus {
        ON,
        PAUSED,
        OFF
    }

    /**
     * Receives each preview frame as a CV_8UC1 NV21 Mat of (height * 3 / 2) rows by width
     * columns. The Mat is released once run returns.
     */
    public interface OnFrameListener {
        void run(Mat frame);
    }

    private Camera camera = null;
    private Camera.Size currentPreviewSize = null;
    private int cameraId;
    private int previewResolutionId = 0;
    private int photoResolutionId = 0;
    // A new view is not OFF, so its camera starts as soon as the surface exists.
    private CameraStatus cameraStatus = CameraStatus.PAUSED;
    private OnFrameListener onFrameListener = null;

    public CameraView(Context context, int cameraId) {
        super(context);
        this.cameraId = cameraId;
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (cameraStatus != CameraStatus.OFF) {
            startCamera();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (cameraStatus != CameraStatus.OFF) {
            releaseCamera();
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (onFrameListener == null) {
            return;
        }
        int w = currentPreviewSize.width;
        int h = currentPreviewSize.height;
        // NV21: h rows of Y followed by h / 2 rows of interleaved VU, all w bytes wide.
        Mat frame = new Mat(h * 3 / 2, w, CvType.CV_8UC1);
        try {
            frame.put(0, 0, data);
            onFrameListener.run(frame);
        } finally {
            frame.release();
        }
    }

    /**
     * Opens cameraId, releasing any camera still held, and starts its preview at the selected
     * preview size (or the camera's default one when there is none).
     */
    private void startCamera() {
        releaseCamera();
        try {
            camera = Camera.open(cameraId);
        } catch (RuntimeException e) {
            e.printStackTrace();
            camera = null;
            return;
        }
        Camera.Parameters params = camera.getParameters();
        Camera.Size size = getSelectedPreviewSize();
        if (size != null) {
            params.setPreviewSize(size.width, size.height);
        }
        camera.setParameters(params);
        try {
            camera.setPreviewDisplay(getHolder());
        } catch (IOException e) {
            e.printStackTrace();
        }
        currentPreviewSize = camera.getParameters().getPreviewSize();
        camera.setPreviewCallback(this);
        camera.startPreview();
        cameraStatus = CameraStatus.ON;
    }

    /**
     * The preview size at previewResolutionId among the current camera's sizes in DeviceInfo, or
     * null when DeviceInfo has no such size.
     */
    private Camera.Size getSelectedPreviewSize() {
        ArrayList<CameraFeatures> features = DeviceInfo.getInstance().getCameraFeatures();
        if (features == null || cameraId >= features.size()) {
            return null;
        }
        List<Camera.Size> sizes = features.get(cameraId).getCameraPreviewSizes();
        if (previewResolutionId >= sizes.size()) {
            return null;
        }
        return sizes.get(previewResolutionId);
    }

    /**
     * Stops and releases the held camera, if any.
     */
    private void releaseCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
    }

    /**
     * Stops the preview and the frame callbacks but keeps the camera open, so getCamera still
     * returns it. Does nothing once the view is OFF, whose camera may already be released.
     */
    public void stopCamera() {
        if (camera != null && cameraStatus != CameraStatus.OFF) {
            camera.stopPreview();
            camera.setPreviewCallback(null);
        }
    }

    public void stopCameraPreview() {
        if (camera != null && cameraStatus != CameraStatus.OFF) {
            camera.stopPreview();
        }
    }

    public Camera getCamera() {
        return camera;
    }

    public CameraStatus getCameraStatus() {
        return cameraStatus;
    }

    public void setCameraStatus(CameraStatus cameraStatus) {
        this.cameraStatus = cameraStatus;
    }

    public void setOnFrameListener(OnFrameListener onFrameListener) {
        this.onFrameListener = onFrameListener;
    }

    /**
     * The preview size in use, null until the camera has started.
     */
    public Camera.Size getCurrentCameraPreviewSize() {
        return currentPreviewSize;
    }

    /**
     * A fresh CameraInfo for cameraId.
     */
    public Camera.CameraInfo getCurrentCameraInfo() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        return info;
    }

    public int getCameraId() {
        return cameraId;
    }

    /**
     * A new id resets the preview resolution to the first one and restarts a running preview on
     * the new camera.
     */
    public void setCameraId(int cameraId) {
        if (this.cameraId == cameraId) {
            return;
        }
        this.cameraId = cameraId;
        this.previewResolutionId = 0;
        if (cameraStatus == CameraStatus.ON) {
            startCamera();
        }
    }

    public int getPreviewResolutionId() {
        return previewResolutionId;
    }

    /**
     * A new index into the current camera's preview sizes restarts a running preview at that size.
     */
    public void setPreviewResolutionId(int previewResolutionId) {
        if (this.previewResolutionId == previewResolutionId) {
            return;
        }
        this.previewResolutionId = previewResolutionId;
        if (cameraStatus == CameraStatus.ON) {
            startCamera();
        }
    }

    public int getPhotoResolutionId() {
        return photoResolutionId;
    }

    public void setPhotoResolutionId(int photoResolutionId) {
        this.photoResolutionId = photoResolutionId;
    }
}
