package es.ixveza;

import android.media.ExifInterface;

import es.ixveza.utils.ImageUtils;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/**
 * The EXIF rule photo mode rests on: a photo's orientation tag turns it into the camera's
 * landscape frame, which the display rotation (90 degrees clockwise at rotation 0) turns upright.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageUtilsTest {

    @Before
    public void loadOpenCV() {
        OpenCVLoader.initDebug();
    }

    /** An upright photo [1 2 3; 4 5 6] in the camera's landscape frame. */
    private static final String LANDSCAPE = "3x2[3, 6, 2, 5, 1, 4]";

    /** The 2x3 Mat [1 2 3; 4 5 6] after the given orientation, as "ROWSxCOLS[data]". */
    private static String adjusted(int orientation) {
        Mat m = new Mat(2, 3, CvType.CV_8UC1);
        m.put(0, 0, new byte[]{1, 2, 3, 4, 5, 6});
        ImageUtils.adjustMatFromExifOrientation(m, orientation);
        byte[] data = new byte[6];
        m.get(0, 0, data);
        return m.rows() + "x" + m.cols() + Arrays.toString(data);
    }

    @Test
    public void exifOrientationTurnsTheMatIntoTheCameraFrame() {
        assertEquals("2x3[1, 2, 3, 4, 5, 6]", adjusted(ExifInterface.ORIENTATION_ROTATE_90));
        assertEquals("3x2[4, 1, 5, 2, 6, 3]", adjusted(ExifInterface.ORIENTATION_ROTATE_180));
        assertEquals("2x3[6, 5, 4, 3, 2, 1]", adjusted(ExifInterface.ORIENTATION_ROTATE_270));
        for (int other : new int[]{ExifInterface.ORIENTATION_NORMAL, ExifInterface.ORIENTATION_UNDEFINED,
                ExifInterface.ORIENTATION_FLIP_HORIZONTAL, ExifInterface.ORIENTATION_TRANSPOSE}) {
            assertEquals(LANDSCAPE, adjusted(other));
        }
    }

    @Test
    public void exifOrientationIsReadFromTheJpeg() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        File jpeg = new File(dir, "photo.jpg");
        Imgcodecs.imwrite(jpeg.getPath(), new Mat(8, 16, CvType.CV_8UC3, new Scalar(90, 90, 90)));
        // Without a tag the photo is taken as upright.
        assertEquals(LANDSCAPE, adjusted(ImageUtils.getExifOrientation(jpeg.getPath())));

        ExifInterface exif = new ExifInterface(jpeg.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_270));
        exif.saveAttributes();
        assertEquals(ExifInterface.ORIENTATION_ROTATE_270, ImageUtils.getExifOrientation(jpeg.getPath()));
        // A file that can't be read gives NORMAL.
        assertEquals(ExifInterface.ORIENTATION_NORMAL,
                ImageUtils.getExifOrientation(new File(dir, "missing.jpg").getPath()));
    }
}
