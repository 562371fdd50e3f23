/*
 * Drives MainActivity with the threshold function on Robolectric's fake cameras and checks the
 * Mats the fragment produces. Each test starts from AppStart.prepareDevice, opens the screen
 * through openThreshold and fakes the preview surface with surface. It then feeds hand-built NV21
 * frames through sendFrame and reads the processed Mat back from the fragment. Drawer items are
 * fired through the navigation menu and dialog entries through choose, each followed by idling the
 * main looper so that work the app posted has run before the assertions. Frames are split into a
 * dark half and a coloured half, so where each half lands in the result shows how the frame was
 * turned or mirrored.
 */
package es.ixveza;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ListView;

import es.ixveza.models.DeviceInfo;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The camera screen (MainActivity hosting ImpFragment) with the threshold function: preview frames,
 * the drawer's camera settings, photo mode and saving.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraScreenTest {

    /**
     * Expected channel values, in RGB order, for the dark half and the coloured half of a
     * processed frame, as compared by assertPixel.
     */
    private static final double[] BLACK = {0, 0, 0}, RED = {255, 0, 0};

    /**
     * The controller is kept so that tests can pause and resume the activity; activity and
     * fragment are set by openThreshold.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ImpFragment fragment;

    @Before
    public void setUp() {
        // Every test needs the granted permissions and both registered cameras in place before any
        // activity starts.
        AppStart.prepareDevice();
    }

    /**
     * Starts MainActivity with the threshold string resource as its function and takes the
     * ImpFragment from content_frame. The camera view's surface callbacks are fired right away so
     * that the view has a ready surface before any frame is sent.
     */
    private void openThreshold() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("functionKey", R.string.threshold);
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        fragment = (ImpFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        surface(fragment.getCameraView(), true);
    }

    /** Fires surfaceCreated (and surfaceChanged) or surfaceDestroyed, as Android would. */
    private static void surface(SurfaceView view, boolean created) {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback c : holder.getCallbacks()) {
            if (created) {
                c.surfaceCreated(holder);
                // surfaceChanged follows surfaceCreated, the order Android uses for a new surface.
                c.surfaceChanged(holder, 0, 320, 470);
            } else {
                c.surfaceDestroyed(holder);
            }
        }
    }

    /**
     * Sends one NV21 preview frame: the left half black, the right half red (Y 50, V 255, U 0).
     * After the threshold at 0 the right half is pure red (255, 0, 0) and the left half black.
     */
    private Mat sendFrame() {
        CameraView cv = fragment.getCameraView();
        int w = cv.getCurrentCameraPreviewSize().width, h = cv.getCurrentCameraPreviewSize().height;
        // NV21 holds a full-resolution Y plane of w*h bytes followed by w*h/2 bytes of interleaved
        // V and U; for a 640x480 size that is 307200 + 153600 = 460800 bytes.
        byte[] nv21 = new byte[w * h * 3 / 2];
        // Chroma 128 is neutral, so the left half, whose Y stays 0, decodes to black.
        Arrays.fill(nv21, w * h, nv21.length, (byte) 128);
        for (int y = 0; y < h; y++) {
            // Only the right half of each luma row, columns w/2 to w-1, gets brightness 50.
            Arrays.fill(nv21, y * w + w / 2, y * w + w, (byte) 50);
        }
        // Each chroma row serves two luma rows, so h/2 rows cover the whole frame, and x steps by
        // 2 because each pair holds V and then U for two luma columns.
        for (int y = 0; y < h / 2; y++) {
            for (int x = w / 2; x < w; x += 2) {
                // V 255 with U 0 pushes the colour towards red and away from blue, which is why
                // only the red channel survives the threshold.
                nv21[w * h + y * w + x] = (byte) 255;
                nv21[w * h + y * w + x + 1] = 0;
            }
        }
        // The result is read straight after this call, so processing is expected to be finished
        // when the preview callback returns.
        shadowOf(cv.getCamera()).invokePreviewCallback(nv21);
        return fragment.getLastProcessedMat();
    }

    /**
     * Fires a drawer item as a tap would. The assertion fails when no handler takes the id, and
     * the idle afterwards runs whatever the handler posted.
     */
    private void drawer(int itemId) {
        NavigationView nv = fragment.getView().findViewById(R.id.navview);
        assertTrue(nv.getMenu().performIdentifierAction(itemId, 0));
        ShadowLooper.idleMainLooper();
    }

    /** Picks an entry of the latest single-choice dialog and waits out the app's 500 ms delay. */
    private ListView choose(int which) {
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        list.performItemClick(null, which, which);
        // Idling 600 ms leaves 100 ms of margin past the delay.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        return list;
    }

    private static void assertPixel(double[] expected, Mat m, int row, int col) {
        // A delta of 0 demands exact channel values. m.get returns one double per channel, so the
        // expected array must have as many entries as the Mat has channels.
        assertArrayEquals(expected, m.get(row, col), 0);
    }

    @Test
    public void previewFrameIsConvertedTurnedAndProcessed() {
        openThreshold();
        // The preview size is read first so that the turned result can be compared with it.
        Camera.Size size = fragment.getCameraView().getCurrentCameraPreviewSize();
        Mat result = sendFrame();
        // NV21 to RGB, turned 90 degrees clockwise for the display (rotation 0): the frame's left
        // half is on top; the threshold makes the red half pure red.
        assertEquals(CvType.CV_8UC3, result.type());
        // The 90-degree turn swaps the sides: preview width becomes the row count and height the
        // column count, so a 640x480 preview gives 640 rows by 480 columns.
        assertEquals(size.width, result.rows());
        assertEquals(size.height, result.cols());
        // The top-left pixel comes from the black left half and the bottom-right one from the red
        // right half.
        assertPixel(BLACK, result, 0, 0);
        assertPixel(RED, result, result.rows() - 1, result.cols() - 1);

        // A picture is the last frame, as the processes received it.
        Mat picture = fragment.takePicture();
        // The picture has the same turned size as the processed frame.
        assertEquals(size.width, picture.rows());
        assertEquals(size.height, picture.cols());

        // The activity copies a function menu's title into the drawer.
        NavigationView nv = fragment.getView().findViewById(R.id.navview);
        // Item 1 holds the function's settings submenu; adding it again must grow the menu by
        // exactly one entry.
        int items = nv.getMenu().size();
        activity.addFunctionMenu(nv.getMenu().findItem(1).getSubMenu());
        assertEquals(items + 1, nv.getMenu().size());
        // Counts top-level entries with id 0, a submenu and the function-settings title. Exactly
        // one means the copy was added once and not duplicated.
        int copies = 0;
        for (int i = 0; i < nv.getMenu().size(); i++) {
            MenuItem item = nv.getMenu().getItem(i);
            copies += item.getItemId() == 0 && item.hasSubMenu()
                    && item.getTitle().toString().equals(activity.getString(R.string.imagefunctionsettings)) ? 1 : 0;
        }
        assertEquals(1, copies);
    }

    @Test
    public void drawerChangesCameraResolutionAndColourSpace() {
        // The selection screen reads each camera's preview sizes into DeviceInfo.
        Robolectric.buildActivity(SelectionScreenActivity.class).setup();
        // Camera 0's preview sizes, as the selection screen stored them, are the list the
        // resolution dialog must show.
        List<Camera.Size> sizes = DeviceInfo.getInstance().getCameraFeatures().get(0).getCameraPreviewSizes();
        openThreshold();

        // The first toggle goes from the back camera (id 0) to the front camera (id 1), and the
        // second one goes back.
        drawer(R.id.menu_change_camera);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        Mat front = sendFrame();
        // The front camera's frame is mirrored: its left half ends up at the bottom.
        assertPixel(RED, front, 0, 0);
        assertPixel(BLACK, front, front.rows() - 1, 0);
        drawer(R.id.menu_change_camera);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertEquals(0, fragment.getCameraView().getCameraId());

        Camera before = fragment.getCameraView().getCamera();
        drawer(R.id.menu_change_resolution);
        // Entry 1 is the second listed size. The list must hold one entry per size, labelled width
        // x height.
        ListView list = choose(1);
        assertEquals(sizes.size(), list.getAdapter().getCount());
        Camera.Size chosen = sizes.get(1);
        assertEquals(chosen.width + "x" + chosen.height, list.getAdapter().getItem(1).toString());
        // Changing the resolution reopens the camera, so the Camera object changes.
        assertNotSame(before, fragment.getCameraView().getCamera());
        assertEquals(chosen, fragment.getCameraView().getCurrentCameraPreviewSize());
        // After the turn, the row count equals the chosen preview width.
        assertEquals(chosen.width, sendFrame().rows());

        drawer(R.id.menu_change_spacecolor);
        // Entry 1 of the colour-space dialog must give the gray space, as the single-channel
        // result below shows.
        choose(1);
        Mat gray = sendFrame();
        assertEquals(CvType.CV_8UC1, gray.type());
        assertEquals(chosen.width, gray.rows());
    }

    @Test
    public void pauseAndResumeReopenTheCamera() {
        openThreshold();
        Camera camera = fragment.getCameraView().getCamera();
        Mat beforePause = sendFrame();
        // Pausing and then destroying the surface, the order a device uses, must release the
        // camera. Resuming and recreating the surface must open a fresh camera.
        controller.pause();
        surface(fragment.getCameraView(), false);
        assertTrue(shadowOf(camera).isReleased());
        controller.resume();
        surface(fragment.getCameraView(), true);
        Camera reopened = fragment.getCameraView().getCamera();
        assertNotSame(camera, reopened);
        assertFalse(shadowOf(reopened).isReleased());
        // A frame after resuming must produce a new Mat, so the earlier result is not simply
        // handed back.
        assertNotSame(beforePause, sendFrame());
    }

    @Test
    public void photoModeTakesTurnsUprightAndReprocessesThePhoto() throws Exception {
        // The camera app: another program that handles ACTION_IMAGE_CAPTURE.
        ComponentName cameraApp = new ComponentName("com.example.camera", "com.example.camera.Capture");
        // CATEGORY_DEFAULT is needed for the implicit capture intent to match, since startActivity
        // adds that category when it resolves the intent.
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(cameraApp);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(cameraApp, filter);
        openThreshold();
        CameraView liveView = fragment.getCameraView();
        Camera camera = liveView.getCamera();

        drawer(R.id.menu_camera_mode);
        // Photo mode releases the live camera before it starts the capture intent.
        assertTrue(shadowOf(camera).isReleased());
        Intent capture = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The output is a content URI from the app's file provider that names the one file created
        // in the app's external Pictures folder; the camera app is expected to write there.
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", output.getScheme());
        assertEquals("es.ixveza.fileprovider", output.getAuthority());
        File[] files = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles();
        assertEquals(1, files.length);
        assertEquals(files[0].getName(), output.getLastPathSegment());

        // The camera app runs: the screen pauses, it writes a 64x32 photo (left half black, right
        // half white) taken sideways (EXIF: rotate 90) and returns.
        controller.pause();
        surface(liveView, false);
        // The Mat has 32 rows by 64 columns. Black and white read the same in RGB and BGR, so the
        // channel order imwrite uses does not matter.
        Mat photo = new Mat(32, 64, CvType.CV_8UC3, new Scalar(0, 0, 0));
        photo.colRange(32, 64).setTo(new Scalar(255, 255, 255));
        Imgcodecs.imwrite(files[0].getPath(), photo);
        ExifInterface exif = new ExifInterface(files[0].getPath());
        // In ImageUtils, ROTATE_90 leaves the photo as stored, and the 90-degree display turn then
        // stands it upright.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        // The result arrives between pause and resume, the order in which Android delivers an
        // activity result.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, new Intent());
        controller.resume();
        surface(liveView, true);
        assertSame(camera, liveView.getCamera()); // the camera stays off in photo mode
        // The processed photo is read only after the result view's surface exists.
        surface((SurfaceView) fragment.getView().findViewById(R.id.surfaceViewResult), true);

        // Upright: the sideways photo turned 90 degrees clockwise, its left half on top.
        Mat shown = fragment.getLastProcessedMat();
        // Traced: the stored 32x64 photo, turned 90 degrees clockwise, becomes 64 rows by 32
        // columns, and its columns 0-31 (black) become the top rows.
        assertEquals(64, shown.rows());
        assertEquals(32, shown.cols());
        assertPixel(BLACK, shown, 0, 0);
        assertPixel(new double[]{255, 255, 255}, shown, 63, 31);

        // A parameter change (here gray) reprocesses the photo itself.
        drawer(R.id.menu_change_spacecolor);
        choose(1);
        Mat gray = fragment.getLastProcessedMat();
        assertEquals(CvType.CV_8UC1, gray.type());
        assertEquals(64, gray.rows());
        // With gray, the expected values are single-channel 0 and 255 at the same two corners.
        assertPixel(new double[]{0}, gray, 0, 0);
        assertPixel(new double[]{255}, gray, 63, 31);

        // Real-time mode builds a new CameraView, whose surface must be created again before
        // frames flow.
        drawer(R.id.menu_real_time_mode);
        CameraView newView = fragment.getCameraView();
        assertNotSame(liveView, newView);
        surface(newView, true);
        assertEquals(newView.getCurrentCameraPreviewSize().width, sendFrame().rows());
    }

    @Test
    public void saveImageWritesTheLastResultToTheGallery() {
        openThreshold();
        Mat result = sendFrame();
        drawer(R.id.menu_save_image);
        // The toast carries the saved file's absolute path after a fixed prefix, and that prefix
        // is cut off before the file is decoded.
        String toast = ShadowToast.getTextOfLatestToast().toString();
        assertTrue(toast, toast.startsWith("Guardado en: "));
        Bitmap saved = BitmapFactory.decodeFile(toast.substring("Guardado en: ".length()));
        assertNotNull(saved);
        // Bitmap width must match the Mat's columns, and bitmap height its rows.
        assertEquals(result.cols(), saved.getWidth());
        assertEquals(result.rows(), saved.getHeight());
        // 0xffff0000 is opaque red, the colour of the bottom-right pixel of the turned result.
        assertEquals(0xffff0000, saved.getPixel(saved.getWidth() - 1, saved.getHeight() - 1));
    }
}
