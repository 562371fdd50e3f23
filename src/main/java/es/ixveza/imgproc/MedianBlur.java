/*
 * Applies a median filter in place, using an odd aperture chosen from a seekbar. process reads the
 * aperture from the safe value of paramKernelSize. The listener built in buildImageFunctionSubMenu
 * writes both the current and the safe value, then notifies the parameter-change listener.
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
import org.opencv.imgproc.Imgproc;

public class MedianBlur extends ImageProcess {
	String TAG = "Median Blur";
	private ParamValues<Integer> paramKernelSize = new ParamValues<Integer>(1,
			1, 0);

	private final int MAX_KERNEL_SIZE = 49;
	private final int MIN_KERNEL_SIZE = 1;

	public MedianBlur(Context con) {
		super(con);
	}

	@Override
	public Mat process(Mat m) {
		// Source and destination are the same Mat, so the caller's image is overwritten and
		// returned as is.
		Imgproc.medianBlur(m, m, paramKernelSize.getSafeValue());
		return m;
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
								context, context.getResources().getString(
										R.string.kernelsize));
						// The seekbar maximum of 49 maps through 2p+1 to apertures from 1 up to
						// 99; progress 2 gives 5.
						kernelSizeSb.build(destiniyLayout, paramKernelSize,
								MAX_KERNEL_SIZE,
								new ParamSeekbar.OnProgressChangedListener() {

									@Override
									public void run() {
										// Kernel size must be odd
										paramKernelSize
												.setCurrentValue((paramKernelSize
														.getProgressValue() * 2) + 1);
										// process uses the safe value, so it must be updated here
										// or a new size would never take effect.
										paramKernelSize
												.setSafeValue(paramKernelSize
														.getCurrentValue());
										if (onParameterChangeListener != null) {
											onParameterChangeListener.run();
										}
									}
								});
						// Returning false leaves the menu click unconsumed, so Android's default
						// handling still runs.
						return false;
					}
				});
	}
}
