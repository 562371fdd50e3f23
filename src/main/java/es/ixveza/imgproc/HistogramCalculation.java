/*
 * Overlays per-channel intensity histograms on a colour frame. process splits the frame into its
 * first three planes and counts each into paramHistSize bins. It then scales the counts to the
 * frame height and draws each selected channel as a polyline over the frame itself.
 * paramRGBChannelSelection holds one choice per channel, indexed 0 to 2 in the order the
 * constructor adds them. The dialog built by buildImageFunctionSubMenu toggles those choices and
 * calls onParameterChange, so the next frame shows only the checked curves.
 */
package es.ixveza.imgproc;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;

import es.ixveza.R;
import es.ixveza.customTypes.ParamMultiChoice;
import es.ixveza.customTypes.ParamValues;
import es.ixveza.models.CustomSubMenu;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfFloat;
import org.opencv.core.MatOfInt;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

public class HistogramCalculation extends ImageProcess {
    String TAG = "Histogram Calculation";

    // Adjustable Parameters
    private ParamValues<Integer> paramHistSize = new ParamValues<Integer>(256);
    /**
     * Pixels kept free above the tallest bin: counts are normalised to at most the row count minus
     * this value.
     */
    private int GRAPH_PADDING_TOP = 5;
    private ParamMultiChoice paramRGBChannelSelection = new ParamMultiChoice();

    public HistogramCalculation(Context con) {
        super(con);
        // Choice order matters: process reads indices 0, 1 and 2 to decide whether to draw histR,
        // histG and histB.
        paramRGBChannelSelection.addChoice("Red", true);
        paramRGBChannelSelection.addChoice("Green", true);
        paramRGBChannelSelection.addChoice("Blue", true);
    }

    public Mat process(Mat m) {

        // To force histSize to be lower than width. The chosen count stays in the current value, so
        // a wider frame later gets all its bins back.
        paramHistSize.setSafeValue(Math.min(m.cols(), paramHistSize.getCurrentValue()));

        List<Mat> rgb_planes = new ArrayList<Mat>();
        List<Mat> red_plane = new ArrayList<Mat>();
        List<Mat> green_plane = new ArrayList<Mat>();
        List<Mat> blue_plane = new ArrayList<Mat>();

        // Each of planes 0 to 2 is wrapped in its own list because calcHist takes a list of
        // images.
        Core.split(m,  rgb_planes);
        red_plane.add( rgb_planes.get(0) );
        green_plane.add( rgb_planes.get(1) );
        blue_plane.add( rgb_planes.get(2) );

        // Channel 0 of each single-plane list is read. The bin count comes from the safe value,
        // and the range [0, 256) covers every 8-bit value, so each bin spans 256 divided by the
        // bin count: 1 value with 256 bins, 2 with 128.
        MatOfInt channels = new MatOfInt(0);
        MatOfInt histSize = new MatOfInt(paramHistSize.getSafeValue());
        MatOfFloat histRange = new MatOfFloat(0.0f, 256.0f);

        Mat histR = new Mat();
        Mat histG = new Mat();
        Mat histB = new Mat();
        Mat mask = new Mat();

        Imgproc.calcHist(red_plane, channels, mask, histR, histSize, histRange);
        Imgproc.calcHist(green_plane, channels, mask, histG, histSize, histRange);
        Imgproc.calcHist(blue_plane, channels, mask, histB, histSize, histRange);

        int hist_w = m.cols();
        int hist_h = m.rows();
        // Integer division gives the pixel width of one bin. Because the safe bin count never
        // exceeds the width, it is at least 1 for a non-empty frame. A 640-wide frame with 256
        // bins gives 2, while a 200-wide frame gets 200 bins of width 1.
        int bin_w = Math.round( hist_w/paramHistSize.getSafeValue() );

        Mat histImage = new Mat( hist_h, hist_w, CvType.CV_8UC3);

        // NORM_MINMAX rescales each histogram on its own, so its smallest bin maps to 0 and its
        // largest to rows minus GRAPH_PADDING_TOP (475 on a 480-row frame). The three curves
        // therefore share a height scale but not an absolute count scale.
        Core.normalize(histR, histR, 0, histImage.rows() - GRAPH_PADDING_TOP, Core.NORM_MINMAX,  -1, new Mat() );
        Core.normalize(histG, histG, 0, histImage.rows() - GRAPH_PADDING_TOP, Core.NORM_MINMAX,  -1, new Mat() );
        Core.normalize(histB, histB, 0, histImage.rows() - GRAPH_PADDING_TOP, Core.NORM_MINMAX,  -1, new Mat() );

        // Centres the curve horizontally. With 640 columns, 256 bins and width 2, the curve spans
        // 512 pixels starting at 320 - 256 = 64.
        int startingPos = m.cols()/2 - paramHistSize.getSafeValue()*bin_w/2;

        // Starting at 1 joins bin i-1 to bin i, so n bins give n-1 segments per channel. Each y is
        // hist_h minus the normalised count because image rows grow downward, which puts zero
        // counts on the bottom row.
        for( int i = 1; i < paramHistSize.getSafeValue(); i++ ) {
            if(paramRGBChannelSelection.get(0).getSelected()) {
                double[] previousData = histR.get(i-1, 0);
                double[] currentData = histR.get(i, 0);

                System.out.println("Point 1: " + ((i-1) * bin_w + startingPos) + ", " + (hist_h- Math.round(previousData[0])));
                System.out.println("Point 2: " + (bin_w * (i) + startingPos) + ", " + (hist_h- Math.round(currentData[0])));

                // Curves are drawn straight onto the input Mat with thickness 2, so the histogram
                // sits on top of the frame that process returns.
                Imgproc.line( m, new Point( (i-1)*bin_w + startingPos, hist_h - Math.round(previousData[0]) ), new Point( bin_w *(i) + startingPos, hist_h - Math.round(currentData[0]) ), new Scalar( 255, 0, 0), 2, Imgproc.LINE_8, 0  );
            }

            if(paramRGBChannelSelection.get(1).getSelected()) {
                double[] previousData = histG.get(i-1, 0);
                double[] currentData = histG.get(i, 0);
                Imgproc.line( m, new Point( (i-1)*bin_w + startingPos, hist_h - Math.round(previousData[0]) ), new Point( bin_w *(i) + startingPos, hist_h - Math.round(currentData[0]) ), new Scalar( 0, 255, 0), 2, Imgproc.LINE_8, 0  );
            }

            if(paramRGBChannelSelection.get(2).getSelected()) {
                double[] previousData = histB.get(i-1, 0);
                double[] currentData = histB.get(i, 0);
                Imgproc.line( m, new Point( (i-1)*bin_w + startingPos, hist_h - Math.round(previousData[0]) ), new Point( bin_w *(i) + startingPos, hist_h - Math.round(currentData[0]) ), new Scalar( 0, 0, 255), 2, Imgproc.LINE_8, 0  );
            }
        }

        return m;
    }

    public void buildImageFunctionSubMenu(final LinearLayout destiniyLayout, Menu dst, int groupId, int newMenuId) {
        // Get current context
        final Context context = destiniyLayout.getContext();

        imageFunctionSubMenu = new CustomSubMenu(dst, groupId, newMenuId, context.getString(R.string.imagefunctionsettings));

        MenuItem miChannels = imageFunctionSubMenu.addItem(context.getString(R.string.adjustchannels), android.R.drawable.ic_menu_manage);
        miChannels.setOnMenuItemClickListener( new MenuItem.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem menuItem) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(context.getString(R.string.adjustchannels));
                // The dialog starts from the stored names and selection flags. Each tick writes
                // back to the same choice index and then triggers onParameterChange, so the frame
                // updates while the dialog is still open.
                builder.setMultiChoiceItems(paramRGBChannelSelection.getNameList(),paramRGBChannelSelection.getSelectedList(), new DialogInterface.OnMultiChoiceClickListener() {
                    public void onClick(DialogInterface dialog, int item, boolean isChecked) {
                        // Store seleccion
                        paramRGBChannelSelection.get(item).setSelected(isChecked);
                        onParameterChange();
                    }
                });
                // Closing only dismisses the dialog; selections were already stored as they were
                // clicked.
                builder.setNegativeButton(R.string.close,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Diálogo se cierra con la llamada a esta invocación
                                dialog.dismiss();
                            }
                        });
                // Crear diálogo
                AlertDialog alert = builder.create();
                // Mostrar diálogo al usuario
                alert.show();
                return false;
            }
        });
    }
}
