/*
 * Computes an 8-bit Sobel gradient image from a frame and exposes the kernel size, border type and
 * derivative orders for editing. Each run snapshots the parameters with lockParams and calls
 * OpenCV with the locked values. On success, updateParams promotes those values to safe ones; if
 * OpenCV throws CvException, the run is repeated with the safe values and the derivative titles
 * turn red. The submenu writes only current values, through a ParamSeekbar for the size, a
 * border-type dialog and two hand-built seekbars for the derivative orders. The static
 * paramTextsArray collects the titles that setParamTitlesColor recolors on the UI thread.
 */
package es.ixveza.imgproc;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import es.ixveza.R;
import es.ixveza.customTypes.ChoiceList;
import es.ixveza.customTypes.ParamValues;
import es.ixveza.models.CustomSubMenu;
import es.ixveza.paramwidgets.ParamSeekbar;

import java.util.ArrayList;

import org.opencv.core.Core;
import org.opencv.core.CvException;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class Sobel extends ImageProcess {
    String TAG = "Sobel";

    private final int MIN_KERNEL_SIZE = 1;
    /**
     * Max progress of both derivative seekbars, so each order ranges from 0 to 3.
     */
    private int MAX_DXY = 3;
    /**
     * Signed 16-bit output keeps negative gradients, which an 8-bit depth would clip to zero
     * before convertScaleAbs takes their magnitude.
     */
    private int DDEPTH = CvType.CV_16S;
    /**
     * Static, so the list of title views is shared by every Sobel instance; it is cleared each
     * time the derivatives menu is opened.
     */
    private static ArrayList<TextView> paramTextsArray = new ArrayList<>();
    /**
     * ARGB colors for the titles: opaque black after a good run, opaque red after a fallback.
     */
    private int COLOR_PARAM_OK = 0xFF000000;
    private int COLOR_PARAM_WRONG = 0xFFFF0000;
    private ParamValues<Integer> dX,dY,borderType;
    /**
     * Scale 1 and delta 0 leave Sobel's output unscaled and unshifted.
     */
    private int currentKernelProgress = 0, scale=1, delta=0;
    /**
     * Recreated on each call; grad is released after conversion while abs_grad is handed to the
     * caller.
     */
    private Mat grad, abs_grad;
    private ChoiceList borderTypeChoiceList;
    /**
     * Seekbar max for the kernel size; with the 2p+1 mapping the possible sizes are 1, 3, 5 and 7.
     */
    private final int MAX_KERNEL_PROGRESS = 3;
    private ParamValues<Integer> paramKernelSize = new ParamValues<>(1,1,MIN_KERNEL_SIZE);

    public Sobel(Context con) {
        super(con);
        dX =new ParamValues<>(1,1);
        dY =new ParamValues<>(0,0);
        borderType = new ParamValues<>(Core.BORDER_DEFAULT,Core.BORDER_DEFAULT);
        currentKernelProgress = 0;
        scale = 1;
        delta = 0;
        borderTypeChoiceList = new ChoiceList(context, ChoiceList.prefabType.BorderTypeNoWrap);
        onParameterChange();
    }

    /**
     * Order matters: lock, compute, then promote. Only values that produced a result are copied to
     * the safe slots, which the catch branch falls back on.
     */
    private Mat sobel(Mat m) {
        // Converts in place, so a 3-channel Mat passed in by the caller is itself overwritten with
        // its gray version.
        if (m.channels()==3) Imgproc.cvtColor(m,m,Imgproc.COLOR_RGB2GRAY,1);
        grad = new Mat();
        abs_grad = new Mat();

        try{
            lockParams();
            // OpenCV throws CvException for combinations it rejects, for example both derivative
            // orders at 0.
            Imgproc.Sobel(m, grad, DDEPTH, dX.getLockedValue(), dY.getLockedValue(), paramKernelSize.getLockedValue(), scale, delta, borderType.getLockedValue());

            //El resultado ok será el que se ha calculado sin problemas
            updateParams();  //Actualizamos a safe, precisamente los valores que usamos
        }catch (CvException e){
            // Repetimos con los últimos valores válidos y marcamos los parámetros como erróneos
            Imgproc.Sobel(m, grad, DDEPTH, dX.getSafeValue(), dY.getSafeValue(), paramKernelSize.getSafeValue(), scale, delta, borderType.getSafeValue());

            // Red marks that the frame was computed from the safe values, not from the ones on the
            // sliders.
            setParamTitlesColor(COLOR_PARAM_WRONG);
        }
        // Takes the absolute value of each 16-bit gradient and saturates it to 8 bits: -300
        // becomes 255 and -40 becomes 40.
        Core.convertScaleAbs(grad, abs_grad);
        // Only abs_grad goes back to the caller; the intermediates free their native memory here.
        grad.release();

        return abs_grad;
    }

    @Override
    public Mat process(Mat m) {
        return sobel(m);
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
                // Only the current value is set here; it is copied to safe only after a Sobel call
                // with it succeeds.
                kernelSizeSb.build(destiniyLayout, paramKernelSize, MAX_KERNEL_PROGRESS, new ParamSeekbar.OnProgressChangedListener() {
                    @Override
                    public void run() {
                        // Same odd mapping as the other kernel sliders: progress 2 gives 5, and
                        // the last progress, 3, gives 7.
                        paramKernelSize.setCurrentValue((paramKernelSize.getProgressValue()*2)+1);
                        if (onParameterChangeListener!=null) onParameterChangeListener.run();
                    }
                });
                return false;
            }
        });

        MenuItem miBorderType = imageFunctionSubMenu.addItem("Tipo de borde", android.R.drawable.ic_menu_manage);
        miBorderType.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(context.getString(R.string.adjusterodingkernel));

                // Always opens with the first entry checked, whatever border type is in use.
                builder.setSingleChoiceItems(borderTypeChoiceList.getNameList(), 0, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        dialog.dismiss();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // No change notification is sent here; the new border type is read
                                // when sobel next locks the parameters.
                                borderType.setCurrentValue(borderTypeChoiceList.get(which).getValue());
                                Toast.makeText(context,borderTypeChoiceList.get(which).getName()+" seleccionado.",Toast.LENGTH_LONG).show();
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


        MenuItem miDerivates = imageFunctionSubMenu.addItem("Orden de derivadas", android.R.drawable.ic_menu_manage);
        miDerivates.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // Clears the shared title list before this menu adds its own two titles.
                paramTextsArray.clear();
                final LinearLayout cfl = destiniyLayout;
                cfl.bringToFront();
                // The derivative controls replace whatever the layout held, and the layout is
                // brought to the front.
                cfl.removeAllViews();
                int seekBarWidthDp = 250;


                Resources r = context.getResources();
                // Converts 250 dp to pixels for the current screen; at a density of 2.0 this is
                // 500 px.
                float seekBarWidth = TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, seekBarWidthDp, r.getDisplayMetrics() );
                cfl.setVisibility(cfl.VISIBLE);

                final TextView dxTitle = new TextView(context);
                dxTitle.setText(context.getString(R.string.derivate_x)+" "+ dX.getCurrentValue());
                cfl.addView(dxTitle);

                final AppCompatSeekBar sbX = new AppCompatSeekBar(context);
                sbX.setMax(MAX_DXY);
                // Progress and stored order are the same number, so no mapping is needed as there
                // is for the kernel size.
                sbX.setProgress(dX.getCurrentValue());
                sbX.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                        dX.setCurrentValue(i);
                        dxTitle.setText(context.getString(R.string.derivate_x)+" "+ dX.getCurrentValue());
                        // Moving the x slider registers its title again in case the shared list
                        // was cleared since this menu opened.
                        if (!paramTextsArray.contains(dxTitle)){
                            paramTextsArray.add(dxTitle);
                        }
                        onParameterChange();
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });
                // The same LayoutParams object, 250 dp wide with 10 px margins above and below, is
                // reused for the y seekbar.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int)seekBarWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
                lp.setMargins(0, 10, 0, 10);
                sbX.setLayoutParams(lp);
                cfl.addView(sbX);

                final TextView dyTitle = new TextView(context);
                dyTitle.setText(context.getString(R.string.derivate_y)+" "+ dY.getCurrentValue());
                cfl.addView(dyTitle);

                final AppCompatSeekBar sbY = new AppCompatSeekBar(context);
                sbY.setMax(MAX_DXY);
                sbY.setProgress(dY.getCurrentValue());
                sbY.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                        dY.setCurrentValue(i);
                        dyTitle.setText(context.getString(R.string.derivate_y)+" "+ dY.getCurrentValue());
                        onParameterChange();
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar){}
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar){}
                });
                sbY.setLayoutParams(lp);
                cfl.addView(sbY);

                // Both titles are registered at the end so that a later failed run recolors them;
                // the contains checks keep duplicates out of the list.
                if (!paramTextsArray.contains(dyTitle)){
                    paramTextsArray.add(dyTitle);
                }
                if (!paramTextsArray.contains(dxTitle)){
                    paramTextsArray.add(dxTitle);
                }
                return false;
            }
        });
    }

    public int getCurrentKernelProgress() {
        return currentKernelProgress;
    }

    public void setCurrentKernelProgress(int currentKernelProgress) {
        this.currentKernelProgress = currentKernelProgress;
    }


    /**
     * Called only after a successful Sobel call; it copies each locked value to its safe slot and
     * paints the titles black.
     */
    public void updateParams(){
        dX.setSafeValue(dX.getLockedValue());
        dY.setSafeValue(dY.getLockedValue());
        paramKernelSize.setSafeValue(paramKernelSize.getLockedValue());
        borderType.setSafeValue(borderType.getLockedValue());

        setParamTitlesColor(COLOR_PARAM_OK);
    }

    /**
     * Calls updateLock on all four parameters; sobel then reads getLockedValue, and updateParams
     * copies those same locked values to safe.
     */
    private void lockParams(){
        dX.updateLock();
        dY.updateLock();
        paramKernelSize.updateLock();
        borderType.updateLock();
    }

    /**
     * Does nothing unless the context is an Activity; otherwise the color change is posted to its
     * UI thread, where views must be changed.
     */
    private void setParamTitlesColor(final int colorDst){
        if (context instanceof Activity){
            final Activity ac = (Activity) context;
            ac.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (TextView t : paramTextsArray){
                        t.setTextColor(colorDst);
                    }
                }
            });
        }
    }
}
