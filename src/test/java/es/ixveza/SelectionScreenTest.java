/*
 * Drives SelectionScreenActivity under Robolectric and checks the main menu grid, the camera
 * features stored on the DeviceInfo singleton, the permission request, the guide screen and the
 * function lists that start the camera or image activities. The menu container shows one child at
 * a time (the button grid or an expandable list), and a menu change fades in. For that reason the
 * helpers idle the main looper before reading child 0. The static helpers start, menu, idle and
 * chooseFunction carry that sequence, and setUp clears the camera list before each test.
 */
package es.ixveza;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridLayout;
import android.widget.TextView;

import es.ixveza.imagemodes.ImageActivity;
import es.ixveza.models.CameraFeatures;
import es.ixveza.models.DeviceInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The selection screen: start, guide and the function list (jobs 1, 2 and 3). */
@RunWith(RobolectricTestRunner.class)
public class SelectionScreenTest {

    /**
     * The 21 functions as string resource ids; the list adapter's children are these same ids
     * boxed as Integers, so the menu test can compare them as a set.
     */
    static final int[] ALL_FUNCTIONS = {R.string.bilateralfilter, R.string.blur,
            R.string.boundingrectscircles, R.string.canny, R.string.convexhull, R.string.dilating,
            R.string.eroding, R.string.findcontours, R.string.gaussianblur,
            R.string.histogramcalculation, R.string.histogramequalization, R.string.hitormiss,
            R.string.houghcircle, R.string.houghlines, R.string.laplacian, R.string.medianblur,
            R.string.morphex, R.string.remapping, R.string.sobel, R.string.threshold,
            R.string.watershed};

    @Before
    public void setUp() {
        // Resets the singleton so the test without permissions can assert that nothing was read,
        // and each test that starts the screen sees only the cameras its own start filled in.
        DeviceInfo.getInstance().setCameraFeatures(null);
    }

    static void idle(int ms) {
        // Advances the main looper's clock by ms, running posted and delayed tasks that fall due
        // in that time, such as the menu fade.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    static SelectionScreenActivity start() {
        // Without this call the activity asks for permissions and hides the grid, as
        // startWithoutPermissionsAsksAndHidesMenu shows; setup() then runs the activity through
        // create, start and resume.
        AppStart.prepareDevice();
        return Robolectric.buildActivity(SelectionScreenActivity.class).setup().get();
    }

    static ViewGroup menu(Activity a) {
        // The container whose child 0 is whichever menu is showing: the button grid or an
        // expandable function list.
        return a.findViewById(R.id.menuContainerLinearLayout);
    }

    /** Waits for the list that a menu choice brings up and clicks the child holding function. */
    static Intent chooseFunction(SelectionScreenActivity a, int function) {
        idle(300);
        // Child 0 is the list only once the fade has run, hence the idle first.
        ExpandableListView list = (ExpandableListView) menu(a).getChildAt(0);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                // Children are boxed string ids, so equals compares them with function by value.
                if (adapter.getChild(g, c).equals(function)) {
                    list.expandGroup(g);
                    // performItemClick takes a flat position that counts group headers too, so the
                    // group is expanded first and the packed child position is converted to that
                    // flat index.
                    int pos = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
                    list.performItemClick(list, pos, c);
                    // Robolectric records each started intent; this returns the one the click
                    // launched, or null if it launched none.
                    return shadowOf(a).getNextStartedActivity();
                }
            }
        }
        // Reached only when no group of the adapter lists the function.
        throw new AssertionError("function not listed: " + function);
    }

    @Test
    public void startWithPermissionsShowsMenuAndReadsCameras() {
        SelectionScreenActivity a = start();
        GridLayout grid = a.findViewById(R.id.mainmenugridlayout);
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertSame(grid, menu(a).getChildAt(0));
        int[] buttons = {R.id.buttonFunction, R.id.buttonGuide, R.id.buttonA, R.id.buttonB, R.id.buttonC};
        int[] words = {R.string.main_camera, R.string.main_guide, R.string.main_load, R.string.main_web,
                R.string.main_examples};
        for (int i = 0; i < buttons.length; i++) {
            // The grid alternates button and caption: child 2i is the ith button and child 2i+1
            // its label, so the five buttons span children 0 to 9.
            View button = grid.getChildAt(2 * i);
            assertEquals(buttons[i], button.getId());
            assertTrue(button.hasOnClickListeners());
            assertEquals(a.getString(words[i]), ((TextView) grid.getChildAt(2 * i + 1)).getText().toString());
        }

        // Camera features are read during start, so the list exists here; the test expects the
        // back camera at index 0 and the front one at index 1.
        List<CameraFeatures> cameras = DeviceInfo.getInstance().getCameraFeatures();
        assertEquals(2, cameras.size());
        assertTrue(cameras.get(0).isFacingBack());
        assertFalse(cameras.get(1).isFacingBack());
        for (int i = 0; i < 2; i++) {
            assertEquals(i, cameras.get(i).getId());
            // Each camera is opened again so its own reported sizes can be compared with the
            // stored ones, then released.
            Camera camera = Camera.open(i);
            assertEquals(sizes(camera.getParameters().getSupportedPreviewSizes()),
                    sizes(cameras.get(i).getCameraPreviewSizes()));
            assertEquals(sizes(camera.getParameters().getSupportedPictureSizes()),
                    sizes(cameras.get(i).getCameraPhotoSizes()));
            camera.release();
        }
    }

    /** Camera 1 is busy in another app: opening it fails, as Android's Camera.open does. */
    @Implements(Camera.class)
    public static class ShadowBusyFrontCamera extends ShadowCamera {
        @Implementation
        protected static Camera open(int cameraId) {
            if (cameraId == 1) {
                throw new RuntimeException("Fail to connect to camera service");
            }
            return ShadowCamera.open(cameraId);
        }
    }

    @Test
    @Config(shadows = ShadowBusyFrontCamera.class)
    public void busyCameraIsKeptWithoutSizesAndTheMenuShows() {
        SelectionScreenActivity a = start();
        assertEquals(View.VISIBLE, a.findViewById(R.id.mainmenugridlayout).getVisibility());
        List<CameraFeatures> cameras = DeviceInfo.getInstance().getCameraFeatures();
        assertEquals(2, cameras.size());
        assertFalse(cameras.get(0).getCameraPreviewSizes().isEmpty());
        assertEquals(1, cameras.get(1).getId());
        // A camera that cannot be opened stays in the list with its id, but with an empty preview
        // size list.
        assertTrue(cameras.get(1).getCameraPreviewSizes().isEmpty());
    }

    @Test
    public void destroyedBeforeTheParticlesStartStartsNone() {
        AppStart.prepareDevice();
        // The controller is kept so the test can drive the lifecycle itself after setup.
        ActivityController<SelectionScreenActivity> c = Robolectric.buildActivity(SelectionScreenActivity.class).setup();
        ViewGroup container = c.get().findViewById(R.id.particle_container);
        c.pause().stop().destroy(); // as recreate() does after the permissions are granted
        // One second covers any delayed start of the particles; a child count of zero shows none
        // was added after destroy.
        idle(1000);
        assertEquals(0, container.getChildCount());
    }

    private static List<String> sizes(List<Camera.Size> list) {
        // Sizes become "WxH" strings so two lists compare by value and in order.
        List<String> out = new ArrayList<>();
        for (Camera.Size s : list) {
            out.add(s.width + "x" + s.height);
        }
        // Fails on an empty list, so two empty lists cannot pass the comparison.
        assertFalse(out.isEmpty());
        return out;
    }

    @Test
    public void startWithoutPermissionsAsksAndHidesMenu() {
        // While the Choreographer is paused, its frame callbacks are held back.
        ShadowChoreographer.setPaused(true);
        SelectionScreenActivity a = Robolectric.buildActivity(SelectionScreenActivity.class).setup().get();
        assertEquals(View.INVISIBLE, a.findViewById(R.id.mainmenugridlayout).getVisibility());
        // The permissions asked for; they are compared as sets so their order does not matter.
        String[] asked = shadowOf(a).getLastRequestedPermission().requestedPermissions;
        assertEquals(new HashSet<>(Arrays.asList(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)), new HashSet<>(Arrays.asList(asked)));
        // No camera is read before the permissions are granted.
        assertNull(DeviceInfo.getInstance().getCameraFeatures());

        // The results follow the order of asked, so the first permission asked is the denied one;
        // a single denial is enough to bring up the toast.
        a.onRequestPermissionsResult(1, asked,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertEquals("You must grant permissions in order to use the app!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void guideButtonOpensGuide() {
        SelectionScreenActivity a = start();
        a.findViewById(R.id.buttonGuide).performClick();
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(ActivityGuide.class.getName(), intent.getComponent().getClassName());

        // The guide is built from the recorded intent, as the system would build it.
        Activity guide = Robolectric.buildActivity(ActivityGuide.class, intent).setup().get();
        List<String> texts = new ArrayList<>();
        collectTexts(guide.getWindow().getDecorView(), texts);
        // The collected texts are the failure message, so a failing run shows what the guide did
        // contain.
        assertTrue(texts.toString(), texts.contains(guide.getString(R.string.guide_title)));
        assertTrue(texts.toString(), texts.contains(guide.getString(R.string.guide_camera)));
    }

    private static void collectTexts(View v, List<String> out) {
        // Depth-first walk of the view tree; buttons are TextViews too, so their captions are
        // collected.
        if (v instanceof TextView) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collectTexts(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    @Test
    public void menuChoicesListAllFunctionsStartThemAndBackReturns() {
        SelectionScreenActivity a = start();
        a.findViewById(R.id.buttonFunction).performClick();
        idle(300);
        ExpandableListAdapter adapter = ((ExpandableListView) menu(a).getChildAt(0)).getExpandableListAdapter();
        List<Integer> listed = new ArrayList<>();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                listed.add((Integer) adapter.getChild(g, c));
            }
        }
        Set<Integer> expected = new HashSet<>();
        for (int f : ALL_FUNCTIONS) {
            expected.add(f);
        }
        // Counting with duplicates (21) and comparing the set with the 21 ids together show each
        // function is listed exactly once.
        assertEquals(21, listed.size());
        assertEquals(expected, new HashSet<>(listed));

        Intent camera = chooseFunction(a, R.string.canny);
        // The camera button's list starts MainActivity with the chosen function in the functionKey
        // extra.
        assertEquals(MainActivity.class.getName(), camera.getComponent().getClassName());
        assertEquals(R.string.canny, camera.getIntExtra("functionKey", 0));

        // Each pair holds an image-mode button and the imageMode extra its list must send: buttonA
        // gives 0, buttonB gives 1.
        int[][] imageModes = {{R.id.buttonA, 0}, {R.id.buttonB, 1}};
        for (int[] mode : imageModes) {
            // Back fades the grid in again; after the idle it must be child 0 before the next
            // button is clicked.
            a.onBackPressed();
            idle(300);
            assertSame(a.findViewById(R.id.mainmenugridlayout), menu(a).getChildAt(0));
            a.findViewById(mode[0]).performClick();
            Intent image = chooseFunction(a, R.string.sobel);
            assertEquals(ImageActivity.class.getName(), image.getComponent().getClassName());
            assertEquals(R.string.sobel, image.getIntExtra("functionKey", 0));
            assertEquals(mode[1], image.getIntExtra("imageMode", -1));
            assertEquals(0, image.getIntExtra("examplePhoto", 0));
        }

        // Back twice within the fade brings the main menu back once.
        a.onBackPressed();
        a.onBackPressed();
        idle(300);
        // A single child after two quick backs shows the second back did not add another copy of
        // the grid.
        assertEquals(1, menu(a).getChildCount());
        assertSame(a.findViewById(R.id.mainmenugridlayout), menu(a).getChildAt(0));
    }
}
