/*
 * Segments touching objects in an image with the watershed transform and paints each region a
 * random colour on black. process sharpens the input by subtracting a Laplacian response from its
 * grayscale version, then binarizes it with an inverted threshold. It distance-transforms the
 * result, keeps only the peaks as seeds, and gives each seed contour its own integer label before
 * running OpenCV's watershed. The two thresholds live in ParamValues fields.
 * buildImageFunctionSubMenu adds menu items that open seekbars writing into those same fields,
 * then calls onParameterChangeListener so the host can run process again.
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
import java.util.Random;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

public class Watershed extends ImageProcess {

    String TAG = "Watershed";

    /**
     * Inverted binarization cut for the sharpened gray image: pixels above the current value
     * become 0 and the rest 255, so dark objects become foreground; with 150, a pixel of 160
     * becomes 0.
     */
    private ParamValues<Integer> paramThresholdBinary = new ParamValues(150, 150, 150);
    /**
     * Cut on the distance map after it is normalized to 0..255; with 170, only pixels farther from
     * the background than about 170/255 (67%) of the largest distance stay as seeds.
     */
    private ParamValues<Integer> paramThresholdPeaks = new ParamValues(170, 170, 170);
    /**
     * Upper value written by both thresholds and also used as the seekbar maximum in the submenu.
     */
    private final int MAX_THRESHOLD_VALUE = 255;
    Random rng = new Random(12345);

    //Constructor
    public Watershed(Context con) {
        super(con);
    }

    @Override
    public Mat process(Mat src) {
        Mat imgResult = src.clone();

        Mat sharp = new Mat();
        // The Laplacian runs on a clone, so src itself is not changed by the filter.
        Mat imgLaplacian = new Laplacian(context).process(imgResult);

        // Convert to gray scale
        if(src.channels() == 3){
            Imgproc.cvtColor(src, sharp, Imgproc.COLOR_RGB2GRAY, 1);
        }else{
            sharp = src.clone();
        }
        Mat imgResultSharp = new Mat();
        Core.subtract(sharp, imgLaplacian, imgResultSharp);

        // OpenCV's watershed needs an 8-bit three-channel image, so the sharpened gray result is
        // expanded to RGB and forced to CV_8UC3.
        Imgproc.cvtColor(imgResultSharp, imgResultSharp,Imgproc.COLOR_GRAY2RGB);
        imgResultSharp.convertTo(imgResultSharp, CvType.CV_8UC3);

        imgResult = imgResultSharp.clone();

        //Create binary image from source image
        Mat bw = imgResult;

        // Threshold and distanceTransform need a single channel, so bw is turned to gray here.
        if( imgResult.channels() >1 ){
            Imgproc.cvtColor(imgResult, bw, Imgproc.COLOR_RGB2GRAY, 1);
        } else {
            bw = imgResult.clone();
        }
        // imgResult is reloaded from the sharpened three-channel image so watershed gets colour
        // input, not the gray bw.
        imgResult = imgResultSharp.clone();


        Imgproc.threshold(bw, bw, paramThresholdBinary.getCurrentValue(), MAX_THRESHOLD_VALUE, Imgproc.THRESH_BINARY_INV);
        //Perform the distance transform algorithm
        Mat dist = new Mat();
        // Each foreground pixel gets its Euclidean distance, using a 3x3 mask, to the nearest zero
        // pixel, so object centres get the highest values.
        Imgproc.distanceTransform(bw, dist, Imgproc.CV_DIST_L2, 3);
        // Normalize the distance image for range = {0, 255}
        // so we can visualize and threshold it
        Core.normalize(dist ,dist, 0, MAX_THRESHOLD_VALUE, Core.NORM_MINMAX);
        // findContours needs an 8-bit single-channel image, so the normalized float map is
        // narrowed here.
        dist.convertTo(dist, CvType.CV_8UC1);
        //Threshold to obtain the peaks
        //This will be the markers for the foreground objects
        Imgproc.threshold(dist, dist, paramThresholdPeaks.getCurrentValue(), MAX_THRESHOLD_VALUE, Imgproc.THRESH_BINARY);
        // Dilate a bit the dist image
        Mat kernel1 = Mat.ones(3, 3, CvType.CV_8UC1);
        // A 3x3 dilation grows each seed by one pixel on every side, joining peaks that nearly
        // touch.
        Imgproc.dilate(dist, dist, kernel1);
        //-----------------------Contour-process---------------------------

        // Create the CV_8UC1 version of the distance image
        Mat dist_8u = dist.clone();

        Mat hierarchy= new Mat();
        // With RETR_EXTERNAL only outer contours are kept, giving one contour per seed blob.
        List<MatOfPoint> contours = new ArrayList<MatOfPoint>();

        //Find total markers
        Imgproc.findContours(dist_8u, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
        //Create the marker image for the watershed algoritm
        Mat markers = Mat.zeros(dist.size(), CvType.CV_32SC1);

        //Draw the foreground markers
        for (int i = 0; i < contours.size(); i++){
            // Contour i is filled (thickness -1) with label i+1, so 0 stays the "unknown" value
            // that watershed floods; three contours give labels 1, 2 and 3.
            Imgproc.drawContours(markers, contours, i, new Scalar(i+1), -1);
        }
        // A small filled disk near the top-left corner adds one more marker with label 255 in its
        // first channel. When there are fewer than 255 contours, the colour loop treats that label
        // as out of range and paints it black.
        Imgproc.circle(markers, new Point(5, 5), 3, new Scalar(255, 255, 255), -1);

        //Perform the watershed algorithm
        Imgproc.watershed(imgResult, markers);
        Mat mark = Mat.zeros(markers.size( ),CvType.CV_8UC1);
        //Return scale to the correct type
        markers.convertTo(mark,CvType.CV_8UC1);
        //Inverse
        Core.bitwise_not(mark, mark);

        //Generate random colors
        ArrayList<Scalar> colors = new ArrayList<Scalar>();
        // One colour per contour, so label k uses colors.get(k - 1); each component is a whole
        // number from 0 to 254.
        for (int i = 0; i < contours.size(); i++){
            double b = Math.floor(Math.random() * 255);
            double g = Math.floor(Math.random() * 255);
            double r = Math.floor(Math.random() * 255);
            colors.add(new Scalar(b, g, r));
        }

        // Create the result image case black background
        Mat dst = Mat.zeros(markers.size(), CvType.CV_8UC3);
        // Black is used for every pixel whose label is not a seed label, including watershed
        // boundaries, which it marks -1.
        double [] empty = new double[3];
        empty[0] = 0;
        empty[1] = 0;
        empty[2] = 0;

        double [] currentColorRGB = new double[3];

        //Fill labeled objects with random colors
        for (int i = 0; i < markers.rows(); i++){

            for (int j = 0; j < markers.cols(); j++) {

                double [] index = markers.get(i, j);
                // Only labels 1..contours.size() are seed regions; with 4 contours, label 3 takes
                // colors.get(2), while -1 and the corner label 255 fall to black.
                if((index[0] > 0) && (index[0] <= contours.size()) ){
                    Scalar currentColor = colors.get((int) index[0] - 1);
                    currentColorRGB[0] = currentColor.val[0];
                    currentColorRGB[1] = currentColor.val[1];
                    currentColorRGB[2] = currentColor.val[2];
                    dst.put(i, j, currentColorRGB);
                } else {
                    dst.put(i, j, empty);
                }
            }
        }

        return dst;
    }

    /**
     * Builds a settings submenu with two items; each click rebuilds a seekbar in destiniyLayout
     * bound to one threshold field, so a later process call uses the new value.
     */
    @Override
    public void buildImageFunctionSubMenu(final LinearLayout destiniyLayout, Menu dst, int groupId, int newMenuId) {

        final Context context = destiniyLayout.getContext();

        imageFunctionSubMenu = new CustomSubMenu(dst, groupId, newMenuId,
                context.getString(R.string.imagefunctionsettings));

        MenuItem miLowThreshold = imageFunctionSubMenu.addItem(context.getString(R.string.adjustthresholdbinary),
                android.R.drawable.ic_menu_manage);
        miLowThreshold.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem menuItem) {

                ParamSeekbar lowThresholdSb = new ParamSeekbar(context,
                        context.getString(R.string.thresholdamountbinary));

                lowThresholdSb.build(destiniyLayout, paramThresholdBinary,
                        MAX_THRESHOLD_VALUE, new ParamSeekbar.OnProgressChangedListener() {

                    @Override
                    public void run() {
                        // The binary threshold copies the seekbar progress into both the current
                        // value and the safe value.
                        paramThresholdBinary.setCurrentValue(paramThresholdBinary.getProgressValue());
                        paramThresholdBinary.setSafeValue(paramThresholdBinary.getCurrentValue());

                        if(onParameterChangeListener!=null){
                            onParameterChangeListener.run();
                        }
                    }

                });

                // Returning false lets the menu's normal click handling continue after the seekbar
                // is shown.
                return false;
            }

        });

        MenuItem miMaxThreshold = imageFunctionSubMenu.addItem(context.getString(R.string.adjustthresholdpeaks),
                android.R.drawable.ic_menu_manage);
        miMaxThreshold.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem menuItem) {

                ParamSeekbar maxThresholdSb = new ParamSeekbar(context,
                        context.getString(R.string.thresholdamountpeaks));

                maxThresholdSb.build(destiniyLayout, paramThresholdPeaks,
                        MAX_THRESHOLD_VALUE, new ParamSeekbar.OnProgressChangedListener() {

                    @Override
                    public void run() {
                        // Unlike the binary threshold, the peaks threshold calls updateLock and
                        // takes its safe value from getLockedValue.
                        paramThresholdPeaks.setCurrentValue(paramThresholdPeaks.getProgressValue());
                        paramThresholdPeaks.updateLock();
                        paramThresholdPeaks.setSafeValue(paramThresholdPeaks.getLockedValue());

                        if(onParameterChangeListener!=null){
                            onParameterChangeListener.run();
                        }
                    }

                });

                return false;
            }

        });
    }


}
