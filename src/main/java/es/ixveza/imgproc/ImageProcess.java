/*
 * Base type for one image operation in a chain. Subclasses implement process to transform a Mat
 * and build a settings submenu. fullProcess applies this operation, then each operation in the
 * attached list in order, with every step taking the previous result.
 */
package es.ixveza.imgproc;

import android.content.Context;
import android.view.Menu;
import android.widget.LinearLayout;

import es.ixveza.models.CustomSubMenu;

import java.util.ArrayList;

import org.opencv.core.Mat;

public abstract class ImageProcess {

	protected ArrayList<ImageProcess> subProcessArray = null;
	protected CustomSubMenu imageFunctionSubMenu = null;
	protected boolean ready = true;
	protected OnParameterChangeListener onParameterChangeListener = null;
	protected Context context;

	public ImageProcess() {
	}

	public ImageProcess(Context context) {
		this.context = context;
	}

	protected Mat fullProcess(Mat m) {
		Mat result = process(m);
		// setNextProcess must have supplied a list first, because the field starts null and the
		// for-each dereferences it. An empty list returns just this operation's output.
		for (ImageProcess i : getSubProcessArray()) {
			result = i.process(result);
		}
		return result;
	}

	public abstract Mat process(Mat m);

	public ArrayList<ImageProcess> getSubProcessArray() {
		return subProcessArray;
	}

	public void setNextProcess(ArrayList<ImageProcess> subs) {
		subProcessArray = subs;
	}

	public CustomSubMenu getImageFunctionSubmenu() {
		return imageFunctionSubMenu;

	}

	public OnParameterChangeListener getOnParameterChangeListener() {
		return onParameterChangeListener;
	}

	public void setOnParameterChangeListener(
			OnParameterChangeListener onParameterChangeListener) {
		this.onParameterChangeListener = onParameterChangeListener;
	}

	public abstract void buildImageFunctionSubMenu(LinearLayout destiniyLayout,
			Menu dst, int groupId, int newMenuId);

	/**
	 * Subclasses call this after changing a parameter; with no listener set, the change triggers
	 * nothing.
	 */
	public void onParameterChange() {
		if (onParameterChangeListener != null) {
			onParameterChangeListener.run();
		}
	}

	public interface OnParameterChangeListener {
		public void run();
	}

}
