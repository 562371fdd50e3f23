/*
 * Checks the rules behind the functions' settings by opening ImageActivity on an example picture
 * and changing a setting as a user would. Settings are changed through the drawer submenu,
 * seekbars or choice dialogs, using the helpers of FunctionsTest. The shown image is then compared
 * with a result computed directly with OpenCV or with pixel readings at known places. A rejected
 * setting is recognised by an unchanged image and red titles, and an accepted one by the absence
 * of a toast.
 */
package es.ixveza.imgproc;

import android.support.v7.app.AlertDialog;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import es.ixveza.R;
import es.ixveza.imagemodes.ImageActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import static es.ixveza.imgproc.FunctionsTest.CIRCLE;
import static es.ixveza.imgproc.FunctionsTest.HOUSE;
import static es.ixveza.imgproc.FunctionsTest.choose;
import static es.ixveza.imgproc.FunctionsTest.count;
import static es.ixveza.imgproc.FunctionsTest.diff;
import static es.ixveza.imgproc.FunctionsTest.gray;
import static es.ixveza.imgproc.FunctionsTest.nonBlack;
import static es.ixveza.imgproc.FunctionsTest.open;
import static es.ixveza.imgproc.FunctionsTest.seek;
import static es.ixveza.imgproc.FunctionsTest.shown;
import static es.ixveza.imgproc.FunctionsTest.source;
import static es.ixveza.imgproc.FunctionsTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules the functions' settings rest on, set the way a user sets them. */
@RunWith(RobolectricTestRunner.class)
public class FunctionRulesTest {

    @Before
    public void setUp() {
        // While the Choreographer is paused, its frame callbacks are held back.
        ShadowChoreographer.setPaused(true);
    }

    private static boolean same(Mat a, Mat b) {
        // Two Mats count as equal when their absolute difference has no non-black pixel; absdiff
        // needs both to match in size and type.
        return nonBlack(diff(a, b)) == 0;
    }

    @Test
    public void cannyApertureStepsThrough3And5And7() {
        ImageActivity a = open(R.string.canny, CIRCLE);
        Mat g = gray(source(a));
        // Slider progress p gives kernel size 2p+3: 0 gives 3, 1 gives 5 and 2 gives 7, each
        // checked against Canny with thresholds 50 and 150.
        for (int p = 0; p <= 2; p++) {
            assertEquals("Kernel size: " + (2 * p + 3), seek(a, R.string.adjustkernelsize, p));
            Mat expected = new Mat();
            Imgproc.Canny(g, expected, 50, 150, 2 * p + 3, false);
            // The function's gray result is shown as RGB, so the expected Mat is converted the
            // same way before the comparison.
            Imgproc.cvtColor(expected, expected, Imgproc.COLOR_GRAY2RGB);
            assertTrue(same(expected, shown(a)));
        }
        // No toast means none of the three sizes was rejected.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sobelFallsBackToTheLastAcceptedValues() {
        ImageActivity a = open(R.string.sobel, CIRCLE);
        Mat dx = shown(a);
        tap(a, "Orden de derivadas");
        LinearLayout cfl = a.findViewById(R.id.customFunctionLayout);
        // The order derivative layout holds, in order: the X title, the X seekbar, the Y title and
        // the Y seekbar.
        TextView xTitle = (TextView) cfl.getChildAt(0), yTitle = (TextView) cfl.getChildAt(2);

        ((SeekBar) cfl.getChildAt(1)).setProgress(0); // dx = dy = 0: OpenCV refuses
        assertEquals("Derivative X: 0", xTitle.getText().toString());
        // The rejected pair leaves the last accepted image shown, and both titles turn red
        // (0xFFFF0000).
        assertTrue(same(dx, shown(a)));
        assertEquals(0xFFFF0000, xTitle.getCurrentTextColor());
        assertEquals(0xFFFF0000, yTitle.getCurrentTextColor());

        ((SeekBar) cfl.getChildAt(3)).setProgress(1); // dx = 0, dy = 1: accepted
        Mat dy = shown(a);
        // The title turns black again once a valid pair is set.
        assertEquals(0xFF000000, xTitle.getCurrentTextColor());
        // The d/dy image mirrors the default d/dx check: dark at the circle's left side, peaking
        // at 207 at its top.
        assertTrue(Core.minMaxLoc(gray(dy).submat(148, 153, 26, 35)).maxVal < 30);
        assertEquals(207, Core.minMaxLoc(gray(dy).submat(75, 86, 95, 106)).maxVal, 0);

        // Progress 16 lies beyond the slider's range, so the label reads 7.
        assertEquals("Kernel size: 7", seek(a, R.string.adjustkernelsize, 16)); // the slider stops at 7
        assertEquals(0xFF000000, xTitle.getCurrentTextColor());
        // The larger kernel changes the d/dy image.
        assertTrue(!same(dy, shown(a)));
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void thresholdTypeFollowsTheChosenEntry() {
        ImageActivity a = open(R.string.threshold, HOUSE);
        // Sets the threshold to 128 before reading the default (binary) result.
        seek(a, R.string.adjustthreshold, 128);
        Mat binary = gray(shown(a));

        choose(a, R.string.adjustthresholdtype, 1);
        assertEquals("Binary inverted seleccionado.", ShadowToast.getTextOfLatestToast());
        Mat inverted = new Mat();
        // Entry 1 inverts the binary result, so the shown image must equal its bitwise not.
        Core.bitwise_not(binary, inverted);
        assertTrue(same(inverted, gray(shown(a))));

        choose(a, R.string.adjustthresholdtype, 2); // Truncate: the light background drops to 128
        Core.MinMaxLocResult r = Core.minMaxLoc(gray(shown(a)));
        // The darkest level of the house, 48, lies below 128 and stays as it is.
        assertEquals(48, r.minVal, 0);
        assertEquals(128, r.maxVal, 0);
    }

    @Test
    public void remappingKindsTurnTheImage() {
        ImageActivity a = open(R.string.remapping, R.drawable.example_letter);
        Mat s = source(a);
        Mat reduced = shown(a);
        int[] flips = {0, 1, -1}; // upside down, mirrored, both
        // Kind k uses flips[k-1]; the check that the flip changes the source keeps the comparison
        // meaningful.
        for (int kind = 1; kind <= 3; kind++) {
            choose(a, R.string.operationtype, kind);
            Mat expected = new Mat();
            Core.flip(s, expected, flips[kind - 1]);
            assertTrue(!same(s, expected) && same(expected, shown(a)));
        }
        // Entry 0 brings back the reduced image shown at first.
        choose(a, R.string.operationtype, 0);
        assertTrue(same(reduced, shown(a)));
    }

    @Test
    public void boundingRectsCirclesFrameEachShapeInOneColour() {
        ImageActivity a = open(R.string.boundingrectscircles, CIRCLE);
        Mat m = Mat.zeros(100, 100, CvType.CV_8UC3);
        Imgproc.rectangle(m, new Point(20, 20), new Point(39, 39), Scalar.all(255), -1);
        Imgproc.rectangle(m, new Point(60, 60), new Point(79, 79), Scalar.all(255), -1);
        // The activity is only passed to the constructor; process runs on a 100 by 100 picture
        // with two filled squares, at 20..39 and 60..79.
        Mat r = new BoundingRectsCircles(a).process(m);
        for (int c : new int[] {20, 60}) {
            // along the middle row, from the left: circle, gap, rectangle side, empty inside
            double[] circle = r.get(c + 10, c - 5), rect = r.get(c + 10, c - 1);
            assertNotEquals(0, rect[0] + rect[1] + rect[2], 0);
            // The circle and the rectangle of one shape share the same non-black colour.
            assertTrue(Arrays.equals(rect, circle));
            assertTrue(Arrays.equals(new double[] {0, 0, 0}, r.get(c + 10, c - 3)));
            assertTrue(Arrays.equals(new double[] {0, 0, 0}, r.get(c + 10, c + 10)));
        }
    }

    @Test
    public void histogramChannelDialogTogglesEachCurve() {
        ImageActivity a = open(R.string.histogramcalculation, HOUSE);
        Mat s = source(a);
        tap(a, R.string.adjustchannels);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); // the dialog lays out its checked entries
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // All three channels start checked.
        assertTrue(list.isItemChecked(0) && list.isItemChecked(1) && list.isItemChecked(2));
        // on a gray picture the three curves coincide and blue, drawn last, covers the others
        list.performItemClick(null, 2, 2);
        // With blue unchecked, the green curve is no longer covered.
        assertTrue(count(shown(a), 0, 255, 0) > 300);
        // With green unchecked too, only the red curve is left.
        list.performItemClick(null, 1, 1);
        Mat red = shown(a);
        assertTrue(count(red, 255, 0, 0) > 300);
        // Every changed pixel is red, so drawing the curve is the only change made to the picture.
        assertEquals(count(red, 255, 0, 0), nonBlack(diff(s, red)));
        list.performItemClick(null, 0, 0); // red unchecked: no curve left
        assertTrue(same(s, shown(a)));
        list.performItemClick(null, 0, 0); // red checked again
        // Checking red again redraws the same image.
        assertTrue(same(red, shown(a)));
    }
}
