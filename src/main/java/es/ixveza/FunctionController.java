package es.ixveza;

import android.view.Menu;

import es.ixveza.models.CustomSubMenu;

/**
 * Keeps the hosting activity and the resolution choices shared with the image function fragments.
 */
public class FunctionController {

    private MainActivity activity;
    private int previewResolutionId = 0;
    private int photoResolutionId = 0;

    public FunctionController(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Adds the image function settings submenu to the given menu, with id firstId in groupId.
     */
    public void setImageFunctionMenu(Menu menu, int groupId, int firstId) {
        new CustomSubMenu(menu, groupId, firstId, activity.getString(R.string.imagefunctionsettings));
    }

    public int getPreviewResolutionId() {
        return previewResolutionId;
    }

    public void setPreviewResolutionId(int previewResolutionId) {
        this.previewResolutionId = previewResolutionId;
    }

    public int getPhotoResolutionId() {
        return photoResolutionId;
    }

    public void setPhotoResolutionId(int photoResolutionId) {
        this.photoResolutionId = photoResolutionId;
    }
}
