/*
 * Finds the outlines of bright regions and draws each one with its convex hull on a black colour
 * image. process turns the input grey, blurs it, thresholds it at a seekbar-driven level and
 * extracts contours. It then computes hull indexes for each contour, which hull2Points maps to
 * points. The contour and hull lists share indexes, so entry i of each belongs to the same region
 * and is drawn in the same colour. The threshold seekbar updates the safe value that process
 * reads.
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
import org.opencv.core.MatOfInt;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class ConvexHull extends ImageProcess {

    String TAG = "Convex Hull";

    private ParamValues<Integer> paramLowThreshold = new ParamValues<Integer>(50,50, 50);
    private final int MAX_THRESHOLD_VALUE = 255;

    public ConvexHull(Context con) {
        super(con);
    }

    @Override
    public Mat process(Mat m) {

        List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
        Mat hierarchy = new Mat();
        Mat thresholdOutput = new Mat();

        // Multi-channel input is turned grey, then blurred, both in place, so the caller's Mat is
        // changed as well.
        if(m.channels() > 1)
            Imgproc.cvtColor(m, m, Imgproc.COLOR_RGB2GRAY, 1);

        Imgproc.blur(m, m, new Size(3,3));

        /// Detect edges using Threshold
        Imgproc.threshold(m, thresholdOutput, paramLowThreshold.getSafeValue(), MAX_THRESHOLD_VALUE, Imgproc.THRESH_BINARY );

        /// Find contours
        Imgproc.findContours(thresholdOutput, contours, hierarchy, Imgproc.RETR_TREE, Imgproc.CHAIN_APPROX_SIMPLE, new Point(0, 0) );

        // Find the convexHull points
        MatOfInt[] hull = new MatOfInt[contours.size()];

        List<MatOfPoint> hullPoints = new ArrayList<MatOfPoint>();

        // For each contour, hull[i] receives indexes into that contour in counter-clockwise order
        // (clockwise=false). hull2Points then turns them into a point list, because drawContours
        // needs points, not indexes.
        for(int i = 0; i < contours.size();i++) {
            hull[i] = new MatOfInt();
            Imgproc.convexHull(contours.get(i), hull[i], false);

            MatOfPoint hullContour = hull2Points(hull[i], contours.get(i));
            hullPoints.add(hullContour);

        }

        /// Draw contours + hull results
        Mat drawing = Mat.zeros(thresholdOutput.size(), CvType.CV_8UC3);
        // With no contours this loop draws nothing, and a black image the size of the threshold
        // output is returned.
        for( int i = 0; i< contours.size(); i++ )
        {
            // Each channel is a random value from 0 to 255, so the colours change on every call.
            Scalar color = new Scalar( Math.round(Math.random() * 255), Math.round(Math.random() * 255), Math.round(Math.random() * 255) );
            // Thickness 1 with 8-connected lines. The empty hierarchy Mat and max level 0 mean
            // only contour i itself is drawn, and the hull is then drawn over it in the same
            // colour.
            Imgproc.drawContours(drawing, contours, i, color, 1, Imgproc.LINE_8, new Mat(), 0, new Point() );
            Imgproc.drawContours(drawing, hullPoints, i, color, 1, Imgproc.LINE_8, new Mat(), 0, new Point() );
        }

        // Only drawing goes back to the caller; the intermediates free their native memory here.
        thresholdOutput.release();
        hierarchy.release();
        // One index serves all three lists because contours, hull and hullPoints each hold
        // contours.size() entries.
        for( int i = 0; i< contours.size(); i++ ) {
            contours.get(i).release();
            hull[i].release();
            hullPoints.get(i).release();
        }

        return drawing;
    }

    // Converts the hull indexes into the contour points they refer to
    private MatOfPoint hull2Points(MatOfInt hull, MatOfPoint contour) {
        // Each hull index is a position in the contour, e.g. index 4 picks the fifth point of
        // contour.toList(). The result is a new MatOfPoint owned by the caller.
        List<Integer> indexes = hull.toList();
        List<Point> points = new ArrayList<Point>();
        MatOfPoint point= new MatOfPoint();
        for(Integer index:indexes) {
            points.add(contour.toList().get(index));
        }
        point.fromList(points);

        return point;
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
                        // The threshold is the raw progress value. It is copied to the safe value
                        // because that is the one process reads.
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
