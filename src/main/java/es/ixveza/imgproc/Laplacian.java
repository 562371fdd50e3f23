/*
 * Edge-magnitude filter that returns an 8-bit absolute result. process blurs, converts to gray and
 * applies the Laplacian with an odd aperture chosen by the user. The aperture lives in
 * paramKernelSize: the seekbar built in buildImageFunctionSubMenu writes it, and process reads it
 * through its safe value. The parameter-change listener fires after each seekbar move.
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

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class Laplacian extends ImageProcess {
	String TAG = "Laplacian";
	private ParamValues<Integer> paramKernelSize = new ParamValues<Integer>(1,
			1, 0);

	private final int MAX_KERNEL_SIZE = 10;
	private final int MIN_KERNEL_SIZE = 1;
	int scale = 1;
	int delta = 0;
	/**
	 * Signed 16-bit depth keeps negative second-derivative responses until convertScaleAbs folds
	 * them into positive 8-bit values.
	 */
	int ddepth = CvType.CV_16S;

	public Laplacian(Context con) {
		super(con);
	}

	@Override
	public Mat process(Mat m) {
		Mat dst = new Mat();
		// The blur and the gray conversion both write back into m, so the caller's Mat is altered
		// even though a new Mat is returned.
		Imgproc.GaussianBlur(m, m, new Size(3, 3), 0, 0);
		if (m.channels() > 1) {
			Imgproc.cvtColor(m, m, Imgproc.COLOR_RGB2GRAY, 1);
		}
		Mat abs_dst = new Mat();
		Imgproc.Laplacian(m, dst, ddepth, paramKernelSize.getSafeValue(), scale,
				delta, Core.BORDER_DEFAULT);
		Core.convertScaleAbs(dst, abs_dst);
		// The 16-bit intermediate is freed here; only abs_dst leaves the method.
		dst.release();
		return abs_dst;
	}

	@Override
	public void buildImageFunctionSubMenu(final LinearLayout destiniyLayout,
			Menu dst, int groupId, int newMenuId) {
		final Context context = destiniyLayout.getContext();
		imageFunctionSubMenu = new CustomSubMenu(dst, groupId, newMenuId,
				context.getString(R.string.imagefunctionsettings));
		MenuItem miKernelSize = imageFunctionSubMenu.addItem(context
				.getResources().getString(R.string.adjustkernelsize),
				android.R.drawable.ic_menu_manage);
		miKernelSize
				.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem menuItem) {
						ParamSeekbar kernelSizeSb = new ParamSeekbar(
								context, context.getString(R.string.kernelsize));
						kernelSizeSb.build(destiniyLayout, paramKernelSize,
								MAX_KERNEL_SIZE,
								new ParamSeekbar.OnProgressChangedListener() {

									// Progress p maps to aperture 2p+1, so the 0-to-10 seekbar
									// gives 1, 3 and so on up to 21; progress 3 yields 7. The
									// value is also copied to the safe slot, because that is what
									// process reads.
									@Override
									public void run() {
										// Kernel size must be odd
										paramKernelSize
												.setCurrentValue((paramKernelSize
														.getProgressValue() * 2) + 1);
										paramKernelSize
												.setSafeValue(paramKernelSize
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
