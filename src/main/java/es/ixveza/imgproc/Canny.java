/*
 * Detects edges with OpenCV's Canny operator, tuned by a Sobel aperture and a low threshold, each
 * driven by its own seekbar in the submenu. The high threshold is never stored; process derives it
 * as three times the low one. Both values are read through getCurrentValue, so the seekbar
 * listeners set only the current value. Three-channel input is turned grey before detection.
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

import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class Canny extends ImageProcess {

    /**
     * Sobel aperture passed to Canny; the constructor starts it at MIN_KERNEL_SIZE, which is 3.
     */
    private ParamValues<Integer> kernelSize;
    private final int MIN_KERNEL_SIZE = 3;
    /**
     * Passed to the seekbar as its maximum progress, so progress 0 to 2 gives apertures 3, 5 and
     * 7.
     */
    private final int MAX_KERNEL_PROGRESS = 2;

    private ParamValues<Integer> lowThreshold;

    private final int MAX_LOW_THRESHOLD = 300;

    String TAG = "Canny";

    public Canny(Context con) {
        super(con);

        kernelSize = new ParamValues<Integer>(MIN_KERNEL_SIZE);
        lowThreshold = new ParamValues<Integer>(50,50, 50);
    }

    private Mat canny(Mat m)
    {
        Mat dst = new Mat();

        System.out.println("Info del mat: " + m.type() + " ; " + m.toString() + " ;  " + m.channels());

        // Three-channel input is converted to grey in place, so the caller's Mat becomes
        // single-channel. Other channel counts go to Canny unchanged.
        if(m.channels() == 3)
            Imgproc.cvtColor(m, m, Imgproc.COLOR_RGB2GRAY, 1);

        // The thresholds are low and 3×low, e.g. 50 and 150 at the start. The final false selects
        // the L1 gradient norm.
        Imgproc.Canny(m, dst, lowThreshold.getCurrentValue(), lowThreshold.getCurrentValue()*3, kernelSize.getCurrentValue(), false);

        return dst;
    }

    @Override
    public Mat process(Mat m) {
        return canny(m);
    }

    @Override
    public void buildImageFunctionSubMenu(final LinearLayout destiniyLayout, Menu dst, int groupId, int newMenuId) {

        final Context context = destiniyLayout.getContext();

        imageFunctionSubMenu = new CustomSubMenu(dst, groupId, newMenuId, context.getString(R.string.imagefunctionsettings));

        MenuItem miKernelSize = imageFunctionSubMenu.addItem(context.getResources().getString(R.string.adjustkernelsize), android.R.drawable.ic_menu_manage);

        miKernelSize.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                ParamSeekbar kernelSizeSb = new ParamSeekbar(context, context.getString(R.string.kernelsize));

                kernelSizeSb.build(destiniyLayout, kernelSize, MAX_KERNEL_PROGRESS, new ParamSeekbar.OnProgressChangedListener() {
                    @Override
                    public void run() {
                        // Progress p maps to 2p+3, which keeps the aperture odd and at least 3: 0,
                        // 1 and 2 give 3, 5 and 7, the sizes OpenCV's Canny accepts.
                        kernelSize.setCurrentValue(kernelSize.getProgressValue() * 2 + 3);

                        System.out.println("El onParamterChange es: " + onParameterChangeListener);
                        onParameterChange();
                    }
                });

                return false;
            }
        });

        MenuItem miLowThreshold = imageFunctionSubMenu.addItem(context.getString(R.string.adjustthreshold), android.R.drawable.ic_menu_manage);

        miLowThreshold.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                ParamSeekbar lowThresholdSb = new ParamSeekbar(context, context.getString(R.string.thresholdamount));

                lowThresholdSb.build(destiniyLayout, lowThreshold, MAX_LOW_THRESHOLD, new ParamSeekbar.OnProgressChangedListener() {
                    @Override
                    public void run() {
                        // The low threshold takes the raw progress value with no offset, unlike
                        // the kernel size.
                        lowThreshold.setCurrentValue(lowThreshold.getProgressValue());

                        if(onParameterChangeListener != null)
                            onParameterChangeListener.run();
                    }
                });

                return false;
            }
        });
    }
}
