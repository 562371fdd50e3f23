/*
 * Checks each image function by opening ImageActivity with an example drawable and measuring the
 * image it shows. The static helpers are shared with FunctionRulesTest: open builds the activity
 * and advances the looper, tap, seek and choose change settings through the drawer, and source and
 * shown give the input and output as RGB Mats. The measuring helpers (outline band, non-black
 * counts outside a mask, dark pixels, largest horizontal step, gray levels) turn each function's
 * effect into a number. One example is whether every drawn pixel lies near the shape's outline.
 */
package es.ixveza.imgproc;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import es.ixveza.R;
import es.ixveza.imagemodes.ImageActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Jobs 13-33: each function, chosen with an example image, shows its own kind of result. */
@RunWith(RobolectricTestRunner.class)
public class FunctionsTest {

    static final int HOUSE = R.drawable.example_house, CIRCLE = R.drawable.example_animal;

    @Before
    public void setUp() {
        // While the Choreographer is paused, its frame callbacks are held back.
        ShadowChoreographer.setPaused(true);
    }

    // ---- helpers shared with FunctionRulesTest ----

    static ImageActivity open(int function, int example) {
        // Sends the extras the selection screen sends, with imageMode 0 and an example drawable
        // id.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ImageActivity.class)
                .putExtra("functionKey", function).putExtra("imageMode", 0).putExtra("examplePhoto", example);
        ImageActivity a = Robolectric.buildActivity(ImageActivity.class, i).setup().get();
        // Advances the clock by 2.1 seconds so delayed work posted during setup runs before the
        // image is read.
        ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
        return a;
    }

    /** The example as the function receives it (RGB). */
    static Mat source(ImageActivity a) {
        // Goes through the activity's own bitmap conversion, so the source matches what the
        // function gets.
        return a.getMatFromBitmap(a.getLoadedBitmap());
    }

    /** The image the user sees, as an RGB Mat. */
    static Mat shown(ImageActivity a) {
        // bitmapToMat gives RGBA; alpha is dropped so the result compares with the RGB source.
        Bitmap b = ((BitmapDrawable) ((ImageView) a.findViewById(R.id.imageViewResult)).getDrawable()).getBitmap();
        Mat m = new Mat();
        Utils.bitmapToMat(b, m);
        Imgproc.cvtColor(m, m, Imgproc.COLOR_RGBA2RGB);
        return m;
    }

    static Mat gray(Mat rgb) {
        Mat g = new Mat();
        Imgproc.cvtColor(rgb, g, Imgproc.COLOR_RGB2GRAY);
        return g;
    }

    /** Taps an item of the drawer's function-settings submenu. */
    static void tap(ImageActivity a, int title) {
        tap(a, a.getString(title));
    }

    static void tap(ImageActivity a, String title) {
        NavigationView nv = a.findViewById(R.id.navview);
        // The menu item with id 1 holds the settings submenu; its items are matched by their shown
        // title.
        Menu sub = nv.getMenu().findItem(1).getSubMenu();
        for (int i = 0; i < sub.size(); i++) {
            if (sub.getItem(i).getTitle().toString().equals(title)) {
                ((MenuBuilder) sub).performItemAction(sub.getItem(i), 0);
                return;
            }
        }
        // Reached only when no item has that title.
        fail("no settings item " + title);
    }

    /** Opens a seekbar item, moves it and returns the label the user then reads. */
    static String seek(ImageActivity a, int title, int progress) {
        tap(a, title);
        // The custom layout that tap opened holds the title as child 0 and the seekbar as child 1;
        // setProgress calls the seekbar's listener.
        LinearLayout cfl = a.findViewById(R.id.customFunctionLayout);
        ((SeekBar) cfl.getChildAt(1)).setProgress(progress);
        return ((TextView) cfl.getChildAt(0)).getText().toString();
    }

    /** Opens a choice item and picks entry {@code which} of its dialog. */
    static void choose(ImageActivity a, int title, int which) {
        tap(a, title);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // The position and the id are both which; the 600 ms idle lets the work that follows the
        // choice run.
        d.getListView().performItemClick(null, which, which);
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
    }

    /** 255 on the pixels within r of the dark shape's outline. */
    static Mat outline(Mat src, int r) {
        Mat band = new Mat();
        // Threshold 128 makes light pixels white and dark ones black, and the morphological
        // gradient (dilation minus erosion) with a square (2r+1) kernel marks pixels within r of a
        // light-dark boundary on either side; for r = 3 the kernel is 7 by 7.
        Imgproc.threshold(gray(src), band, 128, 255, Imgproc.THRESH_BINARY);
        Imgproc.morphologyEx(band, band, Imgproc.MORPH_GRADIENT,
                Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(2 * r + 1, 2 * r + 1)));
        return band;
    }

    /** Single channel, non-zero where any channel of m is. */
    static Mat any(Mat m) {
        if (m.channels() == 1) return m.clone();
        Mat s = new Mat();
        // Sums the channels into one; with 8-bit input the sum saturates at 255, and since no
        // value is negative it is zero only where every channel is.
        Core.transform(m, s, new Mat(1, m.channels(), CvType.CV_32F, Scalar.all(1)));
        return s;
    }

    /** Number of non-black pixels of m outside the mask. */
    static int outside(Mat m, Mat mask) {
        Mat s = any(m);
        // Zeroes the pixels inside the mask, so countNonZero counts only those outside it.
        s.setTo(Scalar.all(0), mask);
        return Core.countNonZero(s);
    }

    static int nonBlack(Mat m) {
        return Core.countNonZero(any(m));
    }

    static int dark(Mat rgb) {
        Mat d = new Mat();
        // THRESH_BINARY_INV makes pixels at or below 128 white, so dark counts gray values of 128
        // or less.
        Imgproc.threshold(gray(rgb), d, 128, 255, Imgproc.THRESH_BINARY_INV);
        return Core.countNonZero(d);
    }

    /** Largest step between horizontal neighbours of the gray image. */
    static int maxStep(Mat rgb) {
        Mat g = gray(rgb), d = new Mat();
        // Compares each column with the one on its left; a 48 next to a 255 gives a step of 207.
        Core.absdiff(g.colRange(1, g.cols()), g.colRange(0, g.cols() - 1), d);
        return (int) Core.minMaxLoc(d).maxVal;
    }

    static Set<Integer> levels(Mat rgb) {
        Mat g = gray(rgb);
        byte[] b = new byte[(int) g.total()];
        g.get(0, 0, b);
        Set<Integer> s = new HashSet<>();
        // Masking with 0xff turns the signed Java byte into a level from 0 to 255.
        for (byte v : b) s.add(v & 0xff);
        return s;
    }

    /** Pixels equal to the given RGB colour. */
    static int count(Mat rgb, double r, double g, double b) {
        Mat m = new Mat();
        // Equal lower and upper bounds select only exact matches.
        Core.inRange(rgb, new Scalar(r, g, b), new Scalar(r, g, b), m);
        return Core.countNonZero(m);
    }

    static Mat diff(Mat a, Mat b) {
        Mat d = new Mat();
        Core.absdiff(a, b, d);
        return d;
    }

    static void frame(Mat mask, int w) {
        // Paints a border w pixels thick in 255, so marks along the picture's edge fall inside the
        // mask.
        Imgproc.rectangle(mask, new Point(0, 0),
                new Point(mask.cols() - 1, mask.rows() - 1), new Scalar(255), w);
    }

    // ---- jobs 13-33 ----

    @Test
    public void bilateralFilterMergesLevelsButKeepsEdges() {
        ImageActivity a = open(R.string.bilateralfilter, HOUSE);
        // Progress 3 reads kernel size 7 here.
        assertEquals("Kernel size: 7", seek(a, R.string.adjustkernelsize, 3));
        Mat s = source(a), r = shown(a);
        assertEquals(s.size(), r.size());
        // Fewer distinct levels with the same largest step: the filter merges levels inside
        // regions while the sharpest edge keeps its height.
        assertTrue(levels(r).size() < levels(s).size());
        assertEquals(maxStep(s), maxStep(r));
    }

    @Test
    public void blurSoftensEdges() {
        ImageActivity a = open(R.string.blur, HOUSE);
        assertEquals("Kernel size: 5", seek(a, R.string.adjustkernelsize, 2));
        Mat s = source(a), r = shown(a);
        assertEquals(s.size(), r.size());
        // The largest step must drop below a quarter of the source's.
        assertTrue(maxStep(r) < maxStep(s) / 4);
    }

    @Test
    public void gaussianBlurSoftensEdges() {
        ImageActivity a = open(R.string.gaussianblur, HOUSE);
        assertEquals("Kernel size: 5", seek(a, R.string.adjustkernelsize, 2));
        Mat s = source(a), r = shown(a);
        assertEquals(s.size(), r.size());
        // Only a halving is asked of the Gaussian, against a quarter for the box blur.
        assertTrue(maxStep(r) < maxStep(s) / 2);
    }

    @Test
    public void medianBlurKeepsEdgesAndLevels() {
        ImageActivity a = open(R.string.medianblur, HOUSE);
        assertEquals("Kernel size: 5", seek(a, R.string.adjustkernelsize, 2));
        Mat s = source(a), r = shown(a);
        assertNotEquals(0, nonBlack(diff(s, r)));
        assertEquals(maxStep(s), maxStep(r));
        // A median picks values already present, so no new gray level appears.
        assertTrue(levels(s).containsAll(levels(r)));
    }

    @Test
    public void cannyMarksOnlyTheOutline() {
        ImageActivity a = open(R.string.canny, CIRCLE);
        Mat r = shown(a);
        assertTrue(nonBlack(r) > 300);
        assertEquals(0, outside(r, outline(source(a), 3)));
        // Canny marks edges in pure white on black, so only levels 0 and 255 remain.
        assertEquals(levels(r), new HashSet<>(Arrays.asList(0, 255)));
    }

    @Test
    public void laplacianMarksOnlyTheOutline() {
        ImageActivity a = open(R.string.laplacian, CIRCLE);
        Mat r = shown(a);
        assertTrue(nonBlack(r) > 300);
        assertEquals(0, outside(r, outline(source(a), 3)));
    }

    @Test
    public void sobelRespondsToVerticalEdgesOnly() {
        ImageActivity a = open(R.string.sobel, CIRCLE);
        Mat g = gray(shown(a));
        assertEquals(0, outside(g, outline(source(a), 3)));
        // d/dx (the default order): strong at the circle's left side, none at its top
        assertEquals(207, Core.minMaxLoc(g.submat(145, 155, 25, 35)).maxVal, 0);
        assertTrue(Core.minMaxLoc(g.submat(75, 86, 98, 103)).maxVal < 30);
    }

    @Test
    public void erodeGrowsTheDarkShape() {
        ImageActivity a = open(R.string.eroding, CIRCLE);
        // On this slider progress 4 reads 5, while on blur's progress 2 reads 5.
        assertEquals("Kernel size: 5", seek(a, R.string.adjustkernelsize, 4));
        // Erosion takes neighbourhood minima, so the dark shape gains at least 500 pixels.
        assertTrue(dark(shown(a)) > dark(source(a)) + 500);
    }

    @Test
    public void dilateShrinksTheDarkShape() {
        ImageActivity a = open(R.string.dilating, CIRCLE);
        assertEquals("Kernel size: 5", seek(a, R.string.adjustkernelsize, 4));
        // Dilation takes neighbourhood maxima, so the dark shape loses at least 500 pixels.
        assertTrue(dark(shown(a)) < dark(source(a)) - 500);
    }

    @Test
    public void morphologyGradientLeavesTheOutline() {
        ImageActivity a = open(R.string.morphex, R.drawable.example_letter);
        Mat s = source(a);
        assertEquals(0, nonBlack(diff(s, shown(a)))); // opening keeps the plain L
        choose(a, R.string.operationtype, 2); // Gradient
        Mat r = shown(a);
        assertTrue(nonBlack(r) > 300);
        assertEquals(0, outside(r, outline(s, 3)));
    }

    @Test
    public void hitOrMissFindsTheOneMatchingPixel() {
        Mat r = gray(shown(open(R.string.hitormiss, HOUSE)));
        // Whatever example is chosen, the result is 8 by 8, with one white pixel at row 6, column
        // 2.
        assertEquals(new Size(8, 8), r.size());
        assertEquals(1, Core.countNonZero(r));
        assertEquals(255, r.get(6, 2)[0], 0);
    }

    @Test
    public void findContoursDrawsTheOutlineOnBlack() {
        ImageActivity a = open(R.string.findcontours, CIRCLE);
        // The stored result has three 8-bit channels.
        assertEquals(CvType.CV_8UC3, a.getStoredMatResult().type());
        Mat r = shown(a);
        assertTrue(nonBlack(r) > 300);
        assertEquals(0, outside(r, outline(source(a), 4)));
    }

    @Test
    public void convexHullDrawsTheOutlineOnBlack() {
        ImageActivity a = open(R.string.convexhull, CIRCLE);
        assertEquals(CvType.CV_8UC3, a.getStoredMatResult().type());
        Mat r = shown(a), mask = outline(source(a), 3);
        // Over 300 drawn pixels lie inside the outline band before the frame is added.
        assertTrue(nonBlack(r) - outside(r, mask) > 300);
        frame(mask, 1); // the white background's own contour is the picture's edge
        assertEquals(0, outside(r, mask));
    }

    @Test
    public void boundingRectsCirclesFrameTheShape() {
        ImageActivity a = open(R.string.boundingrectscircles, CIRCLE);
        Mat r = gray(shown(a));
        // the circle's bounding box (30..170 x 80..220) has coloured sides
        assertTrue(Core.countNonZero(r.submat(85, 215, 29, 32)) > 250);
        // The top side, rows 78 to 81, is drawn along most of its width.
        assertTrue(Core.countNonZero(r.submat(78, 82, 35, 165)) > 250);
        // The box's centre sums to zero, so the shape is framed but not filled.
        assertEquals(0, (int) Core.sumElems(r.submat(140, 160, 90, 110)).val[0]);
    }

    @Test
    public void histogramCalculationDrawsCurves() {
        ImageActivity a = open(R.string.histogramcalculation, HOUSE);
        Mat s = source(a), r = shown(a);
        // The curves are drawn in pure red, green and blue.
        int curves = count(r, 255, 0, 0) + count(r, 0, 255, 0) + count(r, 0, 0, 255);
        assertTrue(curves > 300);
        // Every changed pixel is a curve pixel, so nothing else in the picture is altered.
        assertEquals(curves, nonBlack(diff(s, r)));
    }

    @Test
    public void histogramEqualizationSpreadsTheLevels() {
        ImageActivity a = open(R.string.histogramequalization, HOUSE);
        // The stored result is single-channel gray.
        assertEquals(CvType.CV_8UC1, a.getStoredMatResult().type());
        Core.MinMaxLocResult s = Core.minMaxLoc(gray(source(a))), r = Core.minMaxLoc(gray(shown(a)));
        assertEquals(48, s.minVal, 0);
        assertEquals(0, r.minVal, 0);
        // The source's darkest level, 48, becomes 0, and the result spans the full range from 0 to
        // 255.
        assertEquals(255, r.maxVal, 0);
    }

    @Test
    public void houghCirclesDrawsTheFoundCircle() {
        ImageActivity a = open(R.string.houghcircle, CIRCLE);
        Mat r = shown(a), red = new Mat();
        // Pure red in the shown RGB image.
        Core.inRange(r, new Scalar(255, 0, 0), new Scalar(255, 0, 0), red);
        assertTrue(Core.countNonZero(red) > 500);
        // The drawn circle lies within 10 pixels of the shape's outline.
        assertEquals(0, outside(red, outline(source(a), 10)));
    }

    @Test
    public void houghLinesDrawsLinesOnTheEdges() {
        ImageActivity a = open(R.string.houghlines, HOUSE);
        Mat r = shown(a);
        assertTrue(count(r, 0, 0, 255) > 500); // OpenCV's BGR red, shown as RGB
        Mat lines = new Mat();
        // Pixels with no red or green and some blue count as line, so lighter line pixels are
        // included.
        Core.inRange(r, new Scalar(0, 0, 1), new Scalar(0, 0, 255), lines);
        assertEquals(0, outside(lines, outline(source(a), 4)));
    }

    @Test
    public void remappingShowsTheHalfSizeImageInTheCentre() {
        ImageActivity a = open(R.string.remapping, HOUSE);
        Mat s = source(a), r = shown(a);
        Mat centre = Mat.zeros(r.size(), CvType.CV_8UC1);
        // Rows 50 to 149 and columns 75 to 224 are the centre half of each side.
        centre.submat(50, 150, 75, 225).setTo(new Scalar(255));
        assertEquals(0, outside(r, centre));
        // Halving both sides divides the dark pixels by four, within a tenth of that quarter.
        assertEquals(dark(s) / 4.0, dark(r.submat(50, 150, 75, 225)), dark(s) / 40.0);
        assertEquals(255, r.get(52, 150)[0], 0); // the sky above the roof
        assertEquals(48, r.get(100, 150)[0], 0); // the house's middle
    }

    @Test
    public void thresholdGivesBlackAndWhiteOnly() {
        ImageActivity a = open(R.string.threshold, HOUSE);
        assertEquals("Threshold: 128", seek(a, R.string.adjustthreshold, 128));
        Mat s = source(a), r = shown(a);
        assertEquals(new HashSet<>(Arrays.asList(0, 255)), levels(r));
        // dark counts values of 128 or less, and the threshold at 128 turns exactly those to 0, so
        // both counts agree.
        assertEquals(dark(s), dark(r));
    }

    @Test
    public void watershedPaintsTheLabelledRegion() {
        ImageActivity a = open(R.string.watershed, CIRCLE);
        Mat r = shown(a);
        // Row 150, column 100 lies inside the shape.
        double[] inside = r.get(150, 100);
        assertTrue(inside[0] + inside[1] + inside[2] > 0);
        // The top-left corner stays black.
        assertEquals(0, nonBlack(r.submat(0, 20, 0, 20)));
        Mat mask = outline(source(a), 3);
        // A disc of radius 70 around the shape's centre joins the outline band; nothing may be
        // painted outside either.
        Imgproc.circle(mask, new Point(100, 150), 70, new Scalar(255), -1);
        assertEquals(0, outside(r, mask));
    }
}
