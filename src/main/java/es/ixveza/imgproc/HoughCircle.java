/*
 * Detects circles in a frame and draws them onto it, with four parameters the user can adjust.
 * process makes a single-channel copy and finds its edges with Canny. It runs the Hough gradient
 * circle search on that edge image, then paints each hit back onto the input Mat, which it
 * returns. buildImageFunctionSubMenu adds one menu entry per parameter. Each entry opens a seekbar
 * that writes into the ParamValues fields that process reads, then fires the parameter-change
 * listener so the caller can rerun the frame.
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

import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

public class HoughCircle extends ImageProcess {

	private final int MIN_KERNEL_SIZE = 3;
	private final int MAX_KERNEL_PROGRESS = 2;
	private final int MAX_THRESHOLD_VALUE = 100;
	String TAG = "Hough Circle";

	private ParamValues<Integer> kernelSize = new ParamValues<Integer>(3);
	private ParamValues<Integer> paramLowThreshold = new ParamValues<Integer>(
			50, 50, 50);
	private ParamValues<Integer> minDistance = new ParamValues<Integer>(40, 40,
			40);
	private ParamValues<Integer> minRadius = new ParamValues<Integer>(55, 55,
			55);
	private ParamValues<Integer> maxRadius = new ParamValues<Integer>(100, 100,
			100);

	public HoughCircle(Context con) {
		super(con);
	}

	@Override
	public Mat process(Mat m) {
		// Working copy, so the edge steps never touch m: a multi-channel frame is converted from
		// RGB to gray, and a single-channel one is copied as it is.
		Mat gray = new Mat();

		if (m.channels() > 1) {
			Imgproc.cvtColor(m, gray, Imgproc.COLOR_RGB2GRAY, 1);
		} else {
			m.copyTo(gray);
		}
		// We apply the Hough Transform to
		// find the circles
		Mat circles = new Mat();
		Mat canny = new Mat();

		// It fills the matrix "circles" with a (x,y,radius) vector
		// for each circle.
		Imgproc.medianBlur(gray, gray, 1);
		// The high Canny threshold is always three times the low one, so a current value of 50
		// gives thresholds of 50 and 150.
		Imgproc.Canny(gray, canny, paramLowThreshold.getCurrentValue(),
				paramLowThreshold.getCurrentValue() * 3);
		// The search runs on the Canny edge image, not on the gray image. Only the center distance
		// and the radius bounds come from the seekbars, while the two vote and edge thresholds
		// stay fixed. The results arrive as one row with a column per circle, which is why the
		// loop below walks columns.
		Imgproc.HoughCircles(canny, circles, Imgproc.CV_HOUGH_GRADIENT, 1, // resolution
																			// 1
																			// pixel
																			// = 1
																			// accumulator
																			// cell
				minDistance.getCurrentValue(), // Min distance
				100, // Canny higher threshold value
				30, // accumulators threshold for the
					// circle centers at the detection stage
				minRadius.getCurrentValue(), // minimal radius
				maxRadius.getCurrentValue());// maximal radius

		// Draw the circles detected
		for (int i = 0; i < circles.cols(); i++) {
			double vCircle[] = circles.get(0, i);// it is a vector of length 3
			// Math.round returns a long, so each coordinate snaps to the nearest pixel; a center
			// at (120.6, 40.2) is drawn at (121, 40).
			Point pt = new Point((Math.round(vCircle[0])),
					Math.round(vCircle[1]));

			// Draw the center
			Imgproc.circle(m, pt, 1, new Scalar(0, 0, 100), 3, Imgproc.LINE_8, 0);
			int radius = (int) Math.round(vCircle[2]);

			// Draw the outline figure
			Imgproc.circle(m, pt, radius, new Scalar(255, 0, 0), 3, Imgproc.LINE_8, 0);
		}

		// All drawing goes onto the caller's Mat, so the returned object is m itself; if no
		// circles are found it comes back undrawn.
		return m;
	}

	@Override
	public void buildImageFunctionSubMenu(final LinearLayout destiniyLayout,
			Menu dst, int groupId, int newMenuId) {
		final Context context = destiniyLayout.getContext();
		// The submenu is stored in the inherited field so getImageFunctionSubmenu can hand it out
		// later.
		imageFunctionSubMenu = new CustomSubMenu(dst, groupId, newMenuId,
				context.getString(R.string.imagefunctionsettings));
		MenuItem miLowThreshold = imageFunctionSubMenu.addItem(
				context.getString(R.string.adjustthreshold),
				android.R.drawable.ic_menu_manage);
		miLowThreshold
				.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem menuItem) {
						ParamSeekbar lowThresholdSb = new ParamSeekbar(
								context,
								context.getString(R.string.thresholdamount));
						// The seekbar runs from 0 to 100, and its listener copies the progress
						// into both the current and the safe value. process reads only the current
						// value.
						lowThresholdSb.build(destiniyLayout,
								paramLowThreshold, MAX_THRESHOLD_VALUE,
								new ParamSeekbar.OnProgressChangedListener() {

									@Override
									public void run() {
										paramLowThreshold
												.setCurrentValue(paramLowThreshold
														.getProgressValue());
										paramLowThreshold
												.setSafeValue(paramLowThreshold
														.getCurrentValue());
										if (onParameterChangeListener != null) {
											onParameterChangeListener.run();
										}
									}
								});
						// Returning false leaves the click unconsumed, so Android's normal menu
						// handling still runs.
						return false;
					}
				});
		MenuItem miMinDistance = imageFunctionSubMenu.addItem(
				context.getString(R.string.mindistance),
				android.R.drawable.ic_menu_manage);
		miMinDistance
				.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem menuItem) {
						ParamSeekbar minDistanceSb = new ParamSeekbar(
								context,
								context.getString(R.string.mindistance) + ":");
						// Center spacing can go up to 200 pixels. Only the current value is
						// updated, then onParameterChange notifies the listener if one is set.
						minDistanceSb.build(destiniyLayout, minDistance, 200,
								new ParamSeekbar.OnProgressChangedListener() {

									@Override
									public void run() {
										minDistance.setCurrentValue(minDistance
												.getProgressValue());
										onParameterChange();
									}
								});
						return false;
					}
				});
		MenuItem miMinRadius = imageFunctionSubMenu.addItem(
				context.getString(R.string.minradius),
				android.R.drawable.ic_menu_manage);
		miMinRadius.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem menuItem) {
				ParamSeekbar minRadiusSb = new ParamSeekbar(context,
						context.getString(R.string.minradius) + ":");
				// The minimum-radius seekbar tops out at 100, half the range of the maximum-radius
				// seekbar below.
				minRadiusSb.build(destiniyLayout, minRadius, 100,
						new ParamSeekbar.OnProgressChangedListener() {

							@Override
							public void run() {
								minRadius.setCurrentValue(minRadius
										.getProgressValue());
								onParameterChange();
							}
						});
				return false;
			}
		});
		MenuItem miMaxRadius = imageFunctionSubMenu.addItem(
				context.getString(R.string.maxradius),
				android.R.drawable.ic_menu_manage);
		miMaxRadius.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem menuItem) {
				ParamSeekbar maxRadiusSb = new ParamSeekbar(context,
						context.getString(R.string.maxradius) + ":");
				// This follows the same pattern as the minimum radius: the progress becomes the
				// current value and the change is announced.
				maxRadiusSb.build(destiniyLayout, maxRadius, 200,
						new ParamSeekbar.OnProgressChangedListener() {

							@Override
							public void run() {
								maxRadius.setCurrentValue(maxRadius
										.getProgressValue());
								onParameterChange();
							}
						});
				return false;
			}
		});
	}
}
