/*
 * Blurs each frame in place with a square Gaussian kernel whose side is the safe value of
 * paramKernelSize. buildImageFunctionSubMenu adds a settings item that opens a seekbar. The
 * seekbar's callback turns the slider position into a kernel size, stores it and notifies
 * onParameterChangeListener so the frame is redrawn.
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
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class GaussianBlur extends ImageProcess {
    String TAG = "Gaussian Blur";

    // Adjustable Parameters
    private ParamValues<Integer> paramKernelSize = new ParamValues<Integer>(1,1, 0);

    // Const values
    private final int MAX_KERNEL_SIZE = 49;
    private final int MIN_KERNEL_SIZE = 1;



    public GaussianBlur(Context con) {
        super(con);
    }

    public Mat process(Mat m) {
        // Sigma 0 in both directions lets OpenCV derive it from the kernel size; the frame is
        // blurred in place and the same Mat is returned.
        Imgproc.GaussianBlur( m, m, new Size(paramKernelSize.getSafeValue(), paramKernelSize.getSafeValue()), 0, 0 );
        return m;
    }

    public void buildImageFunctionSubMenu(final LinearLayout destiniyLayout, Menu dst, int groupId, int newMenuId) {
        // Get current context
        final Context context = destiniyLayout.getContext();

        imageFunctionSubMenu = new CustomSubMenu(dst, groupId, newMenuId, context.getString(R.string.imagefunctionsettings));

        MenuItem miKernelSize = imageFunctionSubMenu.addItem(context.getResources().getString(R.string.adjustkernelsize), android.R.drawable.ic_menu_manage);
        miKernelSize.setOnMenuItemClickListener( new MenuItem.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem menuItem) {
                ParamSeekbar kernelSizeSb = new ParamSeekbar(context, context.getResources().getString(R.string.kernelsize));

                kernelSizeSb.build(destiniyLayout, paramKernelSize, MAX_KERNEL_SIZE, new ParamSeekbar.OnProgressChangedListener() {
                    public void run() {
                        // OpenCV needs an odd kernel size, so progress p maps to 2p+1. Progress 0
                        // gives 1, a 1x1 kernel with no visible blur, and progress 3 gives a 7x7
                        // kernel.
                        paramKernelSize.setCurrentValue((paramKernelSize.getProgressValue()*2) + 1);
                        paramKernelSize.setSafeValue(paramKernelSize.getCurrentValue());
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
