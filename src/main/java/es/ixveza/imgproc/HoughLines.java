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

/**
 * Finds line segments with the probabilistic Hough transform and returns the edge image with the
 * segments drawn in red.
 */
public class HoughLines extends ImageProcess {

	private final int MIN_KERNEL_SIZE = 3;
	private final int MAX_KERNEL_PROGRESS = 2;
	private final int MAX_THRESHOLD_VALUE = 100;
	String TAG = "Hough Lines";

	private ParamValues<Integer> kernelSize = new ParamValues<Integer>(3);
	private ParamValues<Integer> paramLowThreshold = new ParamValues<Integer>(
			50);

	public HoughLines(Context con) {
		super(con);
	}

	@Override
	public Mat process(Mat m) {
		// One slider value drives both steps: Canny gets it as the low threshold and three times
		// it as the high one (50 and 150), and HoughLinesP uses it as the minimum vote count.
		Mat dst = new Mat(), cdst = new Mat();

		if (m.channels() > 1) {
			// The conversion writes into m, so the caller's Mat becomes single-channel.
			Imgproc.cvtColor(m, m, Imgproc.COLOR_RGB2GRAY, 1);
		}
		// Edge detection
		Imgproc.Canny(m, dst, paramLowThreshold.getSafeValue(),
				paramLowThreshold.getSafeValue() * 3,
				kernelSize.getCurrentValue(), false);
		// Copy edges to the images that will display the results in BGR
		Imgproc.cvtColor(dst, cdst, Imgproc.COLOR_GRAY2BGR);

		// Segments are drawn on this BGR clone, where Scalar(0, 0, 255) is red.
		Mat cdstP = cdst.clone();

		// rho accuracy
		double rho = 1;
		// theta accuracy
		double theta = Math.PI / 180;

		// Probabilistic Line Transform
		Mat linesP = new Mat(); // will hold the results of the detection

		// minimum number of votes that each line should get
		int threshold2 = paramLowThreshold.getSafeValue();
		// the least length for a line
		double minLineLength = 50;
		// the gap between two points to be a line
		double lineGap = 10;

		// runs the actual detection
		Imgproc.HoughLinesP(dst, linesP, // hold the values of parameters for
											// each line
				rho, theta, threshold2, minLineLength, lineGap);

		// HoughLinesP returns one row per segment with x1, y1, x2, y2; rows() is 0 when none is
		// found.
		for (int i = 0; i < linesP.rows(); i++) {
			double[] vec = linesP.get(i, 0);
			// Draw the line

			// (x1,y1);(x2,y2)
			Imgproc.line(cdstP, new Point(vec[0], vec[1]), new Point(vec[2],
					vec[3]), new Scalar(0, 0, 255), 3, Imgproc.LINE_AA, 0);

		}

		// Returns the drawn edge image, not the input frame.
		return cdstP;
	}

	@Override
	public void buildImageFunctionSubMenu(final LinearLayout destiniyLayout,
			Menu dst, int groupId, int newMenuId) {
		final Context context = destiniyLayout.getContext();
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
						lowThresholdSb.build(destiniyLayout,
								paramLowThreshold, MAX_THRESHOLD_VALUE,
								new ParamSeekbar.OnProgressChangedListener() {

									@Override
									public void run() {
										// The safe value is set too because process reads
										// getSafeValue.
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
						return false;
					}
				});
	}
}
