/*
 * Spreads a frame's grey levels over the full range. process reduces a multi-channel frame to one
 * grey channel and then equalizes its histogram, both in place on the given Mat. The settings
 * submenu gets no items, since nothing here is adjustable.
 */
package es.ixveza.imgproc;

import android.content.Context;
import android.view.Menu;
import android.widget.LinearLayout;

import es.ixveza.R;
import es.ixveza.models.CustomSubMenu;

import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class HistogramEqualization extends ImageProcess {
    String TAG = "Histogram Equalization";


    public HistogramEqualization(Context con) {
        super(con);
    }

    public Mat process(Mat m) {
        if(m.channels() > 1) {
            Imgproc.cvtColor(m,m, Imgproc.COLOR_RGB2GRAY, 1);
        }

        Imgproc.equalizeHist(m, m);

        return m;
    }

    public void buildImageFunctionSubMenu(final LinearLayout destiniyLayout, Menu dst, int groupId, int newMenuId) {
        // Get current context
        final Context context = destiniyLayout.getContext();

        imageFunctionSubMenu = new CustomSubMenu(dst, groupId, newMenuId, context.getString(R.string.imagefunctionsettings));

    }

}
