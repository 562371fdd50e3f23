/*
 * Applies an OpenCV morphological operation (opening by default) to each frame and builds the
 * submenu that edits its three parameters. process hands the frame to morphologyEx, which reads
 * the current values of paramKernelSize, paramKernelType and morphologyOperation, builds a
 * structuring element and runs Imgproc.morphologyEx into a new Mat. The menu items change those
 * same fields: a ParamSeekbar sets the size and two single-choice dialogs set the kernel shape and
 * the operation. Each item then triggers a change notification so the next frame uses the new
 * values.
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

public class MorphologyTransform extends ImageProcess {
    String TAG = "Morphology Transform";

    private final int MIN_KERNEL_SIZE = 1;
    /**
     * Upper bound handed to the size seekbar as its maximum progress; with the odd mapping in the
     * slider callback the largest stored size is 24*2+1 = 49.
     */
    private final int MAX_KERNEL_SIZE = 24;
    private ParamValues<Integer> paramKernelSize;
    private ParamValues<Integer> paramKernelType;
    private ParamValues<Integer> morphologyOperation;
    private ChoiceList kernelTypeChoiceList;
    private ChoiceList morphologyOperationTypeChoiceList;


    public MorphologyTransform(Context con) {
        super(con);
        kernelTypeChoiceList = new ChoiceList(context, ChoiceList.prefabType.KernelType);
        morphologyOperationTypeChoiceList = new ChoiceList(context,ChoiceList.prefabType.MorphologyOperationType);
        // Starts at 1 rather than at a mapped value, so before the slider is moved the element is
        // 3 wide and 1 high.
        paramKernelSize = new ParamValues<>(MIN_KERNEL_SIZE);
        paramKernelType = new ParamValues<>(Imgproc.MORPH_RECT);
        morphologyOperation = new ParamValues<>(Imgproc.MORPH_OPEN);
    }

    /**
     * Returns a new Mat and leaves the input untouched; the caller owns the result. Values are
     * read as current values, so a change from the menu is seen on the very next call.
     */
    private Mat morphologyEx(Mat m) {
        Mat dst = new Mat();

        // Width is derived again from the already odd stored size while height uses it as it is:
        // slider progress 2 stores 5, giving an element 11 wide and 5 high.
        Mat element = Imgproc.getStructuringElement(paramKernelType.getCurrentValue(),new Size(paramKernelSize.getCurrentValue()*2+1,paramKernelSize.getCurrentValue()));
        Imgproc.morphologyEx(m, dst, morphologyOperation.getCurrentValue(), element);
        return dst;
    }

    @Override
    public Mat process(Mat m) {
        return morphologyEx(m);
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
                        // Maps progress p to 2p+1 so the stored size is always odd: progress 0
                        // gives 1, progress 24 gives 49.
                        paramKernelSize.setCurrentValue((paramKernelSize.getProgressValue()*2)+1);
                        // Keeps the safe value in step with the current one after each slider
                        // move.
                        paramKernelSize.setSafeValue(paramKernelSize.getCurrentValue());
                        if (onParameterChangeListener!=null) onParameterChangeListener.run();
                    }
                });
                // Returning false leaves the click unconsumed, so the menu's normal handling of
                // the item still runs.
                return false;
            }
        });

        MenuItem miKernelType = imageFunctionSubMenu.addItem(context.getString(R.string.adjustkerneltype), android.R.drawable.ic_menu_manage);
        miKernelType.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(context.getString(R.string.adjusterodingkernel));

                // Opens with the entry whose index was saved as the progress value at the last
                // choice, so the dialog shows the kernel shape now in use.
                builder.setSingleChoiceItems(kernelTypeChoiceList.getNameList(), paramKernelType.getProgressValue(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        dialog.dismiss();
                        // The dialog is closed first; the new value, the toast and the
                        // notification are applied 500 ms later through a Handler on the calling
                        // thread.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                paramKernelType.setCurrentValue(kernelTypeChoiceList.get(which).getValue());
                                // Saves the list index alongside the OpenCV constant so the next
                                // dialog can preselect it.
                                paramKernelType.setProgressValue(which);

                                Toast.makeText(context,kernelTypeChoiceList.get(which).getName()+" seleccionado.",Toast.LENGTH_LONG).show();
                                // Called only after both fields are updated, so whatever it
                                // triggers reads the new kernel shape.
                                onParameterChange();
                            }
                        }, 500);
                    }
                });

                builder.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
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

        MenuItem miOperationType = imageFunctionSubMenu.addItem(context.getString(R.string.operationtype), android.R.drawable.ic_menu_manage);
        miOperationType.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(context.getString(R.string.adjustmorphex));

                // Preselects index 0 every time because no index is stored for the operation, so
                // the checked entry can differ from the operation in use.
                builder.setSingleChoiceItems(morphologyOperationTypeChoiceList.getNameList(), 0, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        dialog.dismiss();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Only the OpenCV constant is stored; morphologyEx picks it up on
                                // its next call.
                                morphologyOperation.setCurrentValue(morphologyOperationTypeChoiceList.get(which).getValue());
                                Toast.makeText(context,morphologyOperationTypeChoiceList.get(which).getName()+" seleccionado.",Toast.LENGTH_LONG).show();
                                onParameterChange();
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
}
