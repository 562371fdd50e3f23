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

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * Remapping stage. Every output pixel is read from the input position given by two maps, which
 * shrink the frame to half size in the centre, turn it upside down, mirror it left to right, or
 * do both of the last two.
 */
public class Remapping extends ImageProcess {
    String TAG = "Remapping";

    // Remapping kinds, in the order they are listed
    private final int REDUCE = 0;
    private final int UPSIDE_DOWN = 1;
    private final int MIRROR = 2;
    private final int BOTH = 3;

    // Adjustable Parameters
    private ParamValues<Integer> remapType;
    private ChoiceList remapTypeChoiceList;

    // Maps of the last frame, kept until the size or the kind changes
    private Mat mapX = null;
    private Mat mapY = null;
    private Size mapSize = null;
    private int mapKind = -1;

    public Remapping(Context con) {
        super(con);
        // The default is the reduced image in the centre.
        remapType = new ParamValues<>(REDUCE);
        remapTypeChoiceList = new ChoiceList(context);
        remapTypeChoiceList.put("Reduce", REDUCE);
        remapTypeChoiceList.put("Upside down", UPSIDE_DOWN);
        remapTypeChoiceList.put("Mirror", MIRROR);
        remapTypeChoiceList.put("Both", BOTH);
    }

    /**
     * Fills mapX and mapY for the given size and kind. Both are CV_32FC1, so each holds one float
     * coordinate per output pixel.
     */
    private void updateMaps(Size size, int kind) {
        int rows = (int) size.height;
        int cols = (int) size.width;
        float[] dataX = new float[rows * cols];
        float[] dataY = new float[rows * cols];

        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < cols; x++) {
                int i = y * cols + x;
                switch (kind) {
                    case REDUCE:
                        if (x > cols * 0.25 && x < cols * 0.75 && y > rows * 0.25 && y < rows * 0.75) {
                            dataX[i] = (float) (2 * (x - cols * 0.25) + 0.5);
                            dataY[i] = (float) (2 * (y - rows * 0.25) + 0.5);
                        } else {
                            // -1 lies outside the image, so the constant border paints the
                            // surroundings black.
                            dataX[i] = -1;
                            dataY[i] = -1;
                        }
                        break;
                    case UPSIDE_DOWN:
                        dataX[i] = x;
                        dataY[i] = rows - y - 1;
                        break;
                    case MIRROR:
                        dataX[i] = cols - x - 1;
                        dataY[i] = y;
                        break;
                    case BOTH:
                        dataX[i] = cols - x - 1;
                        dataY[i] = rows - y - 1;
                        break;
                }
            }
        }

        // Each map is written with a single put call.
        mapX = new Mat(size, CvType.CV_32FC1);
        mapY = new Mat(size, CvType.CV_32FC1);
        mapX.put(0, 0, dataX);
        mapY.put(0, 0, dataY);
        mapSize = size;
        mapKind = kind;
    }

    @Override
    public Mat process(Mat m) {
        Mat dst = new Mat();

        // The maps are only rebuilt when the frame size or the chosen kind has changed.
        if (mapX == null || !m.size().equals(mapSize) || mapKind != remapType.getSafeValue()) {
            updateMaps(m.size(), remapType.getSafeValue());
        }

        // Default border mode is constant with value 0, so pixels mapped outside the image are
        // black.
        Imgproc.remap(m, dst, mapX, mapY, Imgproc.INTER_LINEAR);
        return dst;
    }

    @Override
    public void buildImageFunctionSubMenu(final LinearLayout destiniyLayout, Menu dst, int groupId, int newMenuId) {
        final Context context = destiniyLayout.getContext();
        imageFunctionSubMenu = new CustomSubMenu(dst, groupId, newMenuId, context.getString(R.string.imagefunctionsettings));

        MenuItem miOperationType = imageFunctionSubMenu.addItem(context.getString(R.string.operationtype), android.R.drawable.ic_menu_manage);
        miOperationType.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(context.getString(R.string.operationtype));

                // The preselected entry is the stored list index.
                builder.setSingleChoiceItems(remapTypeChoiceList.getNameList(), remapType.getProgressValue(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        dialog.dismiss();
                        // The choice is applied half a second after the dialog closes.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The kind, the index and the safe value are all set before
                                // onParameterChange, because process() reads only the safe value.
                                remapType.setCurrentValue(remapTypeChoiceList.get(which).getValue());
                                remapType.setProgressValue(which);
                                remapType.setSafeValue(remapType.getCurrentValue());
                                onParameterChange();
                                Toast.makeText(context,remapTypeChoiceList.get(which).getName()+" seleccionado.",Toast.LENGTH_LONG).show();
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
