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
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * Image step that finds the contours of a thresholded image and draws, for each one, its bounding
 * rectangle and its minimum enclosing circle. Both are drawn in the same random color on a black
 * image.
 */
public class BoundingRectsCircles extends ImageProcess {

    String TAG = "Bounding Rects Circles";

    private ParamValues<Integer> paramLowThreshold = new ParamValues<Integer>(50,50, 50);
    private final int MAX_THRESHOLD_VALUE = 255;

    public BoundingRectsCircles(Context con) {
        super(con);
    }

    @Override
    public Mat process(Mat m) {

        List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
        Mat hierarchy = new Mat();
        Mat thresholdOutput = new Mat();

        // Any multi-channel input is turned to gray in place. After this and the blur below, the
        // caller's Mat no longer holds the original image.
        if(m.channels() > 1)
            Imgproc.cvtColor(m, m, Imgproc.COLOR_RGB2GRAY, 1);

        // A 3x3 blur before thresholding smooths noise, which would otherwise split contours into
        // many small pieces.
        Imgproc.blur(m, m, new Size(3,3));

        /// Detect edges using Threshold
        Imgproc.threshold(m, thresholdOutput, paramLowThreshold.getSafeValue(), MAX_THRESHOLD_VALUE, Imgproc.THRESH_BINARY);

        /// Find contours
        Imgproc.findContours(thresholdOutput, contours, hierarchy, Imgproc.RETR_TREE, Imgproc.CHAIN_APPROX_SIMPLE, new Point(0, 0));

        /// Approximate contours to polygons + get bounding rects and circles
        Rect[] boundRect = new Rect[contours.size()];
        Point[] centers = new Point[contours.size()];
        float[][] radius = new float[contours.size()][1];

        // All three arrays are filled in the same order as contours, so index i refers to the same
        // shape in each of them when drawing.
        for(int i = 0; i < contours.size(); i++) {
            MatOfPoint2f contourPoly = new MatOfPoint2f();
            // Epsilon 3 is the largest distance, in pixels, between the contour and its polygon.
            // The polygon is closed.
            Imgproc.approxPolyDP(new MatOfPoint2f(contours.get(i).toArray()), contourPoly, 3, true);

            boundRect[i] = Imgproc.boundingRect(new MatOfPoint(contourPoly.toArray()));
            centers[i] = new Point();
            Imgproc.minEnclosingCircle(contourPoly, centers[i], radius[i]);
        }

        /// Draw bounding rects + circles
        Mat drawing = Mat.zeros(thresholdOutput.size(), CvType.CV_8UC3);
        for( int i = 0; i< contours.size(); i++ )
        {
            // A new random color is picked for each contour on every call, so the colors change
            // from frame to frame.
            Scalar color = new Scalar( Math.round(Math.random() * 255), Math.round(Math.random() * 255), Math.round(Math.random() * 255) );
            Imgproc.rectangle(drawing, boundRect[i].tl(), boundRect[i].br(), color, 2);
            // The radius is truncated to whole pixels.
            Imgproc.circle(drawing, centers[i], (int) radius[i][0], color, 2);
        }

        return drawing;
    }

    @Override
    public void buildImageFunctionSubMenu(final LinearLayout destiniyLayout, Menu dst, int groupId, int newMenuId) {

        final Context context = destiniyLayout.getContext();
        imageFunctionSubMenu = new CustomSubMenu(dst, groupId, newMenuId, context.getString(R.string.imagefunctionsettings));

        MenuItem miThreshold = imageFunctionSubMenu.addItem(context.getString(R.string.adjustthreshold), android.R.drawable.ic_menu_manage);

        miThreshold.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                ParamSeekbar lowThresholdSb = new ParamSeekbar(context, context.getString(R.string.thresholdamount));

                lowThresholdSb.build(destiniyLayout, paramLowThreshold, MAX_THRESHOLD_VALUE, new ParamSeekbar.OnProgressChangedListener() {
                    @Override
                    public void run() {
                        paramLowThreshold.setCurrentValue(paramLowThreshold.getProgressValue());
                        paramLowThreshold.setSafeValue(paramLowThreshold.getCurrentValue());

                        if(onParameterChangeListener != null)
                            onParameterChangeListener.run();
                    }
                });

                return false;
            }
        });

    }

}
