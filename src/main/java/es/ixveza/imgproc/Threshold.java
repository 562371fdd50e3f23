/*
 * Applies a fixed-level OpenCV threshold to each frame and builds a submenu for editing the level
 * and the threshold type. threshold reads only the safe values of its two parameters, so each menu
 * handler writes the chosen value into both the current and the safe slot before notifying. A
 * value left only in the current slot would not reach the output.
 */
package es.ixveza.imgproc;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.Toast;

import es.ixveza.R;
import es.ixveza.customTypes.ChoiceList;
import es.ixveza.customTypes.ParamValues;
import es.ixveza.models.CustomSubMenu;
import es.ixveza.paramwidgets.ParamSeekbar;

import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class Threshold extends ImageProcess {
    /**
     * Serves both as the maxval passed to OpenCV and as the slider maximum, so the level ranges
     * from 0 to 255.
     */
    private final int MAX_THRESHOLD_VALUE = 255;
    private final int MIN_THRESHOLD_VALUE = 0;
    private ParamValues<Integer> paramLowThreshold, thresholdType;
    private int kernelType=0;
    private ChoiceList thresholdTypeChoiceList;

    /**
     * Starts with binary thresholding at level 0, so any pixel above 0 becomes 255 until the
     * slider is moved.
     */
    public Threshold() {
        thresholdType = new ParamValues<>(Imgproc.THRESH_BINARY);
        thresholdTypeChoiceList = new ChoiceList(context, ChoiceList.prefabType.ThresholdType);
        paramLowThreshold = new ParamValues<>(MIN_THRESHOLD_VALUE);
    }

    /**
     * Returns a new Mat; with level 100 and the binary type, a pixel of 101 becomes 255 and one of
     * 100 becomes 0.
     */
    private Mat threshold(Mat m) {
        Mat dst = new Mat();

        Imgproc.threshold(m, dst, paramLowThreshold.getSafeValue(), MAX_THRESHOLD_VALUE, thresholdType.getSafeValue());
        return dst;
    }

    @Override
    public Mat process(Mat m) {
        return threshold(m);
    }

    @Override
    public void buildImageFunctionSubMenu(final LinearLayout destiniyLayout, Menu dst, int groupId, int newMenuId) {
        final Context context = destiniyLayout.getContext();
        imageFunctionSubMenu = new CustomSubMenu(dst, groupId, newMenuId,context.getString(R.string.imagefunctionsettings));

        MenuItem miLowThreshold = imageFunctionSubMenu.addItem(context.getString(R.string.adjustthreshold), android.R.drawable.ic_menu_manage);
        miLowThreshold.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                ParamSeekbar lowThresholdSb = new ParamSeekbar(context, context.getString(R.string.thresholdamount));
                lowThresholdSb.build(destiniyLayout, paramLowThreshold, MAX_THRESHOLD_VALUE, new ParamSeekbar.OnProgressChangedListener() {
                    @Override
                    public void run() {
                        // Progress is used as the level directly, with no mapping.
                        paramLowThreshold.setCurrentValue(paramLowThreshold.getProgressValue());
                        // Copied to safe as well, because threshold reads only safe values.
                        paramLowThreshold.setSafeValue(paramLowThreshold.getCurrentValue());
                        if (onParameterChangeListener != null) onParameterChangeListener.run();
                    }
                });
                return false;
            }
        });

        MenuItem miThresholdType = imageFunctionSubMenu.addItem(context.getString(R.string.adjustthresholdtype), android.R.drawable.ic_menu_manage);
        miThresholdType.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(context.getString(R.string.adjustthresholdtype));

                // Preselects the index saved in the progress slot at the last choice.
                builder.setSingleChoiceItems(thresholdTypeChoiceList.getNameList(), thresholdType.getProgressValue(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        dialog.dismiss();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                thresholdType.setCurrentValue(thresholdTypeChoiceList.get(which).getValue());
                                // Saves the index for the next preselection, then promotes the
                                // constant to safe so that threshold sees it.
                                thresholdType.setProgressValue(which);
                                thresholdType.setSafeValue(thresholdType.getCurrentValue());
                                // Notifies only once all three fields hold the new choice, and
                                // before the toast is shown.
                                onParameterChange();
                                Toast.makeText(context,thresholdTypeChoiceList.get(which).getName()+" seleccionado.",Toast.LENGTH_LONG).show();
                            }
                        }, 500);
                    }
                });

                builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                AlertDialog alert = builder.create();
                alert.show();
                return false;
            }
        });
    }

    private int getKernelType() {
        return kernelType;
    }

    private void setKernelType(int kernelType) {
        this.kernelType = kernelType;
    }
}
