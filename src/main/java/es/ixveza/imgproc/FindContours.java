/*
 * Turns a frame into a drawing of its outlines. process converts a three-channel frame to grey in
 * place, smooths it, runs Canny edge detection and traces the contours of the edge map onto a new
 * black colour image. The Canny thresholds come from paramLowThreshold. The seekbar built by
 * buildImageFunctionSubMenu updates that value and then calls onParameterChangeListener, so the
 * frame can be processed again with it.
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

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class FindContours extends ImageProcess {
    String TAG = "Find Contours";

    // Adjustable Parameters
    private ParamValues<Integer> paramLowThreshold = new ParamValues<Integer>(50,50, 50);

    // Const values
    private final int MAX_THRESHOLD_VALUE = 255;



    public FindContours(Context con) {
        super(con);
    }

    public Mat process(Mat m) {
        List<MatOfPoint> contours = new ArrayList<>();
        Mat hierarchy = new Mat();
        Mat canny_output = new Mat();

        // The conversion and the blur below overwrite the caller's Mat, so after process the input
        // holds the blurred grey frame instead of the original colours.
        if(m.channels() == 3) {
            Imgproc.cvtColor(m,m, Imgproc.COLOR_RGB2GRAY, 1);
        }

        Imgproc.blur( m, m, new Size(3,3) );

        // The high threshold is twice the low one. With the low value at 50, gradients above 100
        // start edges and those between 50 and 100 only extend them.
        Imgproc.Canny(m, canny_output, paramLowThreshold.getSafeValue(), paramLowThreshold.getSafeValue() * 2);

        // RETR_TREE keeps the full nesting of contours in hierarchy, and CHAIN_APPROX_SIMPLE
        // stores only the end points of straight runs.
        Imgproc.findContours(canny_output, contours, hierarchy, Imgproc.RETR_TREE, Imgproc.CHAIN_APPROX_SIMPLE, new Point(0,0));

        // The canvas matches the edge map's size but has three channels so each contour can get
        // its own colour; this Mat, not the input, is what process returns.
        Mat drawing = Mat.zeros(canny_output.size(),CvType.CV_8UC3);

        for(int i=0; i< contours.size(); i++) {
           // Colours are drawn at random on every call, so the same contour changes colour from
           // frame to frame; each contour is drawn with thickness 2.
           Scalar color = new Scalar(Math.round(Math.random()*255),Math.round(Math.random()*255),Math.round(Math.random()*255));
            Imgproc.drawContours(drawing, contours, i, color, 2, Imgproc.LINE_8, hierarchy, 0, new Point() );
        }

        return drawing;
    }

    public void buildImageFunctionSubMenu(final LinearLayout destiniyLayout, Menu dst, int groupId, int newMenuId) {
        // Get current context
        final Context context = destiniyLayout.getContext();

        imageFunctionSubMenu = new CustomSubMenu(dst, groupId, newMenuId, context.getString(R.string.imagefunctionsettings));

        MenuItem miLowThreshold = imageFunctionSubMenu.addItem(context.getString(R.string.adjustthreshold), android.R.drawable.ic_menu_manage);
        miLowThreshold.setOnMenuItemClickListener( new MenuItem.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem menuItem) {
                ParamSeekbar lowThresholdSb = new ParamSeekbar(context, context.getString(R.string.thresholdamount));

                // Each seekbar move copies the progress into the current value and then into the
                // safe value read by process. Only after that is the listener notified, so the
                // next frame uses the new threshold.
                lowThresholdSb.build(destiniyLayout, paramLowThreshold, MAX_THRESHOLD_VALUE, new ParamSeekbar.OnProgressChangedListener() {
                    public void run() {
                        paramLowThreshold.setCurrentValue(paramLowThreshold.getProgressValue());
                        paramLowThreshold.setSafeValue(paramLowThreshold.getCurrentValue());
                        if (onParameterChangeListener != null) {
                            onParameterChangeListener.run();
                        }
                    }
                });
                // Returning false leaves the click unconsumed, so the menu's normal handling still
                // runs.
                return false;
            }
        });
    }
}
