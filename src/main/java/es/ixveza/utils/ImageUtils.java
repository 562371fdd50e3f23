package es.ixveza.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.os.Environment;

import es.ixveza.models.SpaceColor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvException;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

/**
 * Static helpers to load scaled-down bitmaps, turn them into Mats, follow EXIF orientation and
 * save results to the gallery.
 */
public class ImageUtils {

    /**
     * Decodes a drawable resource subsampled by the largest power of two that still keeps both
     * sides at least reqWidth x reqHeight.
     */
    public static Bitmap loadOptimalDrawable(int resId, int reqWidth, int reqHeight, Context context) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), resId, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(context.getResources(), resId, options);
    }

    /**
     * Same as loadOptimalDrawable for an image file. Returns null when the file can't be decoded.
     */
    public static Bitmap loadOptimalBitmap(String path, int reqWidth, int reqHeight) {
        if (path == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Largest power of two that keeps the decoded width and height at or above the requested
     * ones. For example, 4000x3000 asked for 540x960 gives 2.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;
        if (reqWidth > 0 && reqHeight > 0 && (height > reqHeight || width > reqWidth)) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Returns the bitmap as a CV_8UC3 RGB Mat, or CV_8UC1 when the color is GRAY.
     */
    public static Mat getMatFromBitmap(Bitmap bmp, SpaceColor.Color color) {
        Mat mat = new Mat();
        Bitmap bmp32 = bmp.copy(Bitmap.Config.ARGB_8888, true);
        // bitmapToMat gives a CV_8UC4 RGBA Mat.
        Utils.bitmapToMat(bmp32, mat);
        Imgproc.cvtColor(mat, mat, Imgproc.COLOR_RGBA2RGB);
        if (color == SpaceColor.Color.GRAY) {
            Imgproc.cvtColor(mat, mat, Imgproc.COLOR_RGB2GRAY);
        }
        return mat;
    }

    /**
     * The EXIF orientation tag of the image file, ORIENTATION_NORMAL when it can't be read.
     */
    public static int getExifOrientation(String path) {
        if (path == null) {
            return ExifInterface.ORIENTATION_NORMAL;
        }
        try {
            ExifInterface exif = new ExifInterface(path);
            return exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException e) {
            e.printStackTrace();
            return ExifInterface.ORIENTATION_NORMAL;
        }
    }

    /**
     * Rotates the Mat in place into the camera's landscape frame, the base that the display
     * rotation of live preview frames expects: at display rotation 0 that turn (90 degrees
     * clockwise) then shows the photo upright. A photo tagged ROTATE_90 is stored in that frame
     * already; flipped, unknown and untagged ones are taken as upright.
     */
    public static void adjustMatFromExifOrientation(Mat m, int orientation) {
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                Core.rotate(m, m, Core.ROTATE_90_CLOCKWISE);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                Core.rotate(m, m, Core.ROTATE_180);
                break;
            default:
                Core.rotate(m, m, Core.ROTATE_90_COUNTERCLOCKWISE);
                break;
        }
    }

    /**
     * Saves the Mat (CV_8UC1, CV_8UC3 RGB or CV_8UC4 RGBA) as a new PNG in the public Pictures
     * folder, tells the media scanner about it and returns its absolute path.
     */
    public static String saveMatToGallery(Context context, Mat mat) throws IOException {
        if (mat == null || mat.empty()) {
            throw new IOException("There is no image to save");
        }
        Bitmap bmp = Bitmap.createBitmap(mat.cols(), mat.rows(), Bitmap.Config.ARGB_8888);
        try {
            Utils.matToBitmap(mat, bmp);
        } catch (CvException e) {
            throw new IOException("Can't convert " + mat + " to a bitmap", e);
        }

        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        if (!dir.isDirectory()) {
            throw new IOException("Can't create " + dir);
        }
        // createTempFile picks a name not used yet, so earlier images are never overwritten.
        File file = File.createTempFile("IMG_", ".png", dir);
        FileOutputStream out = new FileOutputStream(file);
        try {
            if (!bmp.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                throw new IOException("Can't write " + file);
            }
        } finally {
            out.close();
        }

        String path = file.getAbsolutePath();
        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
        return path;
    }
}
