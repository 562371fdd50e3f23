/*
 * Holds what one camera offers: its id, whether it faces back, and the lists of supported preview
 * and photo sizes. It also turns a size list into labels such as "1920x1080" for a picker.
 */
package es.ixveza.models;

import android.hardware.Camera;

import java.util.ArrayList;
import java.util.List;

public class CameraFeatures {

    private int id;
    /**
     * Defaults to back-facing until setFacingBack is called.
     */
    private boolean isFacingBack = true;
    private List<Camera.Size> cameraPreviewSizes = new ArrayList<>();
    private List<Camera.Size> cameraPhotoSizes = new ArrayList<>();

    public List<Camera.Size> getCameraPreviewSizes() {
        return cameraPreviewSizes;
    }
    public void setCameraPreviewSizes(List<Camera.Size> cameraPreviewSizes) {
        this.cameraPreviewSizes = cameraPreviewSizes;
    }

    public List<Camera.Size> getCameraPhotoSizes() {
        return cameraPhotoSizes;
    }
    public void setCameraPhotoSizes(List<Camera.Size> cameraPhotoSizes) {
        this.cameraPhotoSizes = cameraPhotoSizes;
    }

    public boolean isFacingBack() {
        return isFacingBack;
    }
    public void setFacingBack(boolean facingBack) {
        isFacingBack = facingBack;
    }

    /**
     * Labels keep the list's order, so a chosen index maps straight back to list.get(index); an
     * empty list gives an empty array.
     */
    public CharSequence[] sizeListToCharSequence(List<Camera.Size> list){
        CharSequence[] cs = new CharSequence[list.size()];
        for(int i = 0; i< list.size(); i++ ){
            cs[i] = list.get(i).width+"x"+list.get(i).height;
        }
        return cs;
    }

    public int getId() {
        return id;
    }
    public void setId(int id) {
        this.id = id;
    }


}
