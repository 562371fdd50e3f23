/*
 * Runs hit-or-miss morphology on a fixed 8x8 binary pattern and returns the result, whatever
 * pixels the incoming frame holds. The kernel marks which neighbours must be foreground and which
 * must be background. buildImageFunctionSubMenu offers a threshold seekbar. Its callback passes
 * the value through the current, lock and safe stages of paramThreshold before notifying
 * onParameterChangeListener.
 */
package es.ixveza.imgproc;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;

import es.ixveza.R;
import es.ixveza.customTypes.ParamValues;
import es.ixveza.models.CustomSubMenu;
import es.ixveza.paramwidgets.ParamSeekbar;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

public class HitOrMiss extends ImageProcess {
    String TAG = "Hit or Miss";

    // Adjustable Parameters
    private ParamValues<Integer> paramThreshold = new ParamValues<Integer>(50,50, 50);

    // Const values
    private final int MAX_THRESHOLD = 255;



    public HitOrMiss(Context con) {
        super(con);
    }

    public Mat process(Mat m) {
        Mat input_image = new Mat(8,8, CvType.CV_8UC1);
        // Values fill the 8x8 single-channel image row by row, with 255 as foreground and 0 as
        // background.
        input_image.put(0,0,
                                 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0,
                                 0.0, 255.0, 255.0, 255.0, 0.0, 0.0, 0.0, 255.0,
                                 0.0, 255.0, 255.0, 255.0, 0.0, 0.0, 0.0, 0.0,
                                 0.0, 255.0, 255.0, 255.0, 0.0, 255.0, 0.0, 0.0,
                                 0.0, 0.0, 255.0, 0.0, 0.0, 0.0, 0.0, 0.0,
                                 0.0, 0.0, 255.0, 0.0, 0.0, 255.0, 255.0, 0.0,
                                 0.0, 255.0, 0.0, 255.0, 0.0, 0.0, 255.0, 0.0,
                                 0.0, 255.0, 255.0, 255.0, 0.0, 0.0, 0.0, 0.0);
        // Signed, single channel, so the kernel can hold -1.
        Mat kernel = new Mat(3 , 3 , CvType.CV_16S);
        // 1 requires foreground, -1 requires background and 0 ignores the pixel. A hit is
        // therefore a background pixel whose four direct neighbours are all foreground; row 6,
        // column 2 of the pattern is one.
        kernel.put(0,0,
                0,1,0,
                1,-1,1,
                0,1,0);

        Mat output_image = new Mat();
        // The output has the input's size and marks each hit with 255, leaving every other pixel
        // at 0.
        Imgproc.morphologyEx(input_image, output_image, Imgproc.MORPH_HITMISS, kernel);

        float scale = 127.0f;
        // Adding 1 and then scaling by 127 maps kernel entries -1, 0 and 1 to 0, 127 and 254,
        // which the CV_8U conversion then stores as 8-bit values.
        Core.add(kernel, new Scalar(1), kernel);
        Core.multiply(kernel, new Scalar(scale), kernel);

        kernel.convertTo(kernel, CvType.CV_8U);
        return output_image;
    }

    public void buildImageFunctionSubMenu(final LinearLayout destiniyLayout, Menu dst, int groupId, int newMenuId) {
        // Get current context
        final Context context = destiniyLayout.getContext();

        imageFunctionSubMenu = new CustomSubMenu(dst, groupId, newMenuId, context.getString(R.string.imagefunctionsettings));

        MenuItem miLowThreshold = imageFunctionSubMenu.addItem("Ajustar umbral", android.R.drawable.ic_menu_manage);
        miLowThreshold.setOnMenuItemClickListener( new MenuItem.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem menuItem) {
                ParamSeekbar lowThresholdSb = new ParamSeekbar(context);

                lowThresholdSb.build(destiniyLayout, paramThreshold, MAX_THRESHOLD, new ParamSeekbar.OnProgressChangedListener() {
                    public void run() {
                        // The safe value is taken from the locked value after updateLock runs, not
                        // straight from the progress, so this order of the three calls matters.
                        paramThreshold.setCurrentValue(paramThreshold.getProgressValue());
                        paramThreshold.updateLock();
                        paramThreshold.setSafeValue(paramThreshold.getLockedValue());
                        if (onParameterChangeListener != null) {
                            onParameterChangeListener.run();
                        }
                    }
                });
                return false;
            }
        });
    }
}
