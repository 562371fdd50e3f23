/*
 * Dilates an image with a structuring element whose size and shape the user picks. One submenu
 * item opens a seekbar for the side length, stored as the safe value. The other opens a
 * single-choice dialog of kernel shapes from the ChoiceList, which stores the shape code as the
 * current value and its list index as the progress value. process reads both values on every call,
 * so a change applies to the next call after the listener fires.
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
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class Dilate extends ImageProcess {

    private ParamValues<Integer> paramKernelSize = new ParamValues<Integer>(1,1, 0);
    private final int MAX_KERNEL_SIZE = 49;
    private final int MIN_KERNEL_SIZE = 1;

    /**
     * Holds two values for the shape: the current value is the code passed to
     * getStructuringElement, and the progress value is the row in the choice list, used to
     * preselect the dialog.
     */
    private ParamValues<Integer> paramKernelType = new ParamValues<Integer>(0);
    private ChoiceList kernelTypeChoiceList;

    public Dilate(Context context){
        super(context);

        kernelTypeChoiceList = new ChoiceList(this.context, ChoiceList.prefabType.KernelType);
    }

    @Override
    public Mat process(Mat m) {
        Mat dst = new Mat();

        // The element is a square of side paramKernelSize in the chosen shape. The output goes to
        // a new Mat and the input is kept.
        Imgproc.dilate(m, dst, Imgproc.getStructuringElement(paramKernelType.getCurrentValue(), new Size(paramKernelSize.getSafeValue(), paramKernelSize.getSafeValue())));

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
                        // Progress p maps to p+1, so sizes can be even as well as odd: 0 gives 1
                        // and 5 gives 6.
                        paramKernelSize.setCurrentValue(paramKernelSize.getProgressValue() + 1);
                        paramKernelSize.setSafeValue(paramKernelSize.getCurrentValue());

                        if (onParameterChangeListener != null)
                            onParameterChangeListener.run();
                    }
                });

                return false;
            }
        });

        MenuItem miKernelType = imageFunctionSubMenu.addItem(context.getString(R.string.adjustkerneltype), android.R.drawable.ic_menu_manage);

        miKernelType.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(context.getString(R.string.adjusterodingkernel));

                // The checked row is the last stored list index, so reopening the dialog shows the
                // previous pick.
                builder.setSingleChoiceItems(kernelTypeChoiceList.getNameList(), paramKernelType.getProgressValue(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, final int which) {
                        dialog.dismiss();

                        // new Handler() binds to the looper of the thread running onClick, the UI
                        // thread, so the Runnable can show a Toast there.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // This update lands 500 ms after the dialog closes, so a process
                                // call in between still uses the old shape. which is final so that
                                // the Runnable can read it.
                                paramKernelType.setCurrentValue(kernelTypeChoiceList.get(which).getValue());
                                paramKernelType.setProgressValue(which);

                                Toast.makeText(context, kernelTypeChoiceList.get(which).getName() + " " + context.getString(R.string.selected_picked), Toast.LENGTH_LONG).show();
                                onParameterChange(); //<- Notifies the onParameterChangeListener of the new kernel type.
                            }
                        }, 500);
                    }
                });

                // Cancel only closes the dialog; both shape values stay as they were.
                builder.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

                AlertDialog alert = builder.create();
                alert.show();


                return false;
            }
        });
    }
}
