/*
 * Applies a normalized box blur whose square kernel side is one odd integer, set from a seekbar.
 * The menu item builds the seekbar. Its listener maps the progress to an odd size, stores it as
 * the safe value and fires the change listener. process reads that value each time it is called.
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

public class Blur extends ImageProcess {

    String TAG = "Blur";
    private ParamValues<Integer> paramKernelSize = new ParamValues<Integer>(1,1, 0);
    private final int MAX_KERNEL_SIZE = 49;
    private final int MIN_KERNEL_SIZE = 1;

    public Blur(Context con) {
        super(con);
    }

    @Override
    public Mat process(Mat m) {
        // The blur writes into the input Mat itself, so the caller's image changes and the same
        // object is returned.
        Imgproc.blur(m, m, new Size(paramKernelSize.getSafeValue(), paramKernelSize.getSafeValue()));

        return m;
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
                        // Progress p maps to 2p+1. For example, 0 gives a 1x1 kernel, which leaves
                        // the image unchanged, and 24 gives 49x49.
                        paramKernelSize.setCurrentValue(paramKernelSize.getProgressValue() * 2 + 1);
                        paramKernelSize.setSafeValue(paramKernelSize.getCurrentValue());

                        if(onParameterChangeListener != null)
                            onParameterChangeListener.run();
                    }
                });

                // Returning false lets the menu keep handling the click once the seekbar is shown.
                return false;
            }
        });
    }

}
