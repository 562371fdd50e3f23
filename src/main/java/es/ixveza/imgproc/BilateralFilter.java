/*
 * Smooths an image with OpenCV's bilateral filter, whose neighbourhood size comes from one integer
 * parameter set by a seekbar. The submenu item opens the seekbar. Its listener turns the progress
 * into an odd diameter, stores it as the safe value that process reads, and then fires the
 * parameter-change listener.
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

public class BilateralFilter extends ImageProcess {

    String TAG = "Bilateral Filter";

    private ParamValues<Integer> paramKernelSize = new ParamValues<Integer>(1,1, 0);
    private final int MAX_KERNEL_SIZE = 10;
    private final int MIN_KERNEL_SIZE = 1;

    public BilateralFilter(Context con) {
        super(con);
    }

    /*
        Bilateral Filter. This filter can reduce unwanted noise very well while keeping edges fairly sharp.
     */
    @Override
    public Mat process(Mat m) {
        Mat dst = new Mat();
        // The diameter k also sets both sigmas: sigmaColor is k*2 and sigmaSpace is k/2 with
        // integer division. So k=1 gives 2 and 0, and k=7 gives 14 and 3. The result goes into a
        // new Mat and the input is left as it was.
        Imgproc.bilateralFilter(m, dst, paramKernelSize.getSafeValue(), paramKernelSize.getSafeValue() * 2, paramKernelSize.getSafeValue() / 2);
        return dst;
    }

    @Override
    public void buildImageFunctionSubMenu(final LinearLayout destiniyLayout, Menu dst, int groupId, int newMenuId) {

        final Context context = destiniyLayout.getContext();
        imageFunctionSubMenu = new CustomSubMenu(dst, groupId, newMenuId, context.getString(R.string.imagefunctionsettings));

        MenuItem miKernelSize = imageFunctionSubMenu.addItem(context.getString(R.string.adjustkernelsize), android.R.drawable.ic_menu_manage);

        miKernelSize.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                ParamSeekbar kernelSizeSb = new ParamSeekbar(context, context.getString(R.string.kernelsize));

                kernelSizeSb.build(destiniyLayout, paramKernelSize, MAX_KERNEL_SIZE, new ParamSeekbar.OnProgressChangedListener() {
                    @Override
                    public void run() {
                        // Progress p becomes 2p+1, so the diameter is always odd: 0 gives 1 and 4
                        // gives 9.
                        paramKernelSize.setCurrentValue(paramKernelSize.getProgressValue() * 2 + 1);
                        paramKernelSize.setSafeValue(paramKernelSize.getCurrentValue());

                        if(onParameterChangeListener != null)
                            onParameterChangeListener.run();
                    }
                });

                // Returning false leaves the click unconsumed, so the menu's normal handling still
                // runs after the seekbar is built.
                return false;
            }
        });
    }

}
