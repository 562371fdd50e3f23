/*
 * Shows the app's home screen: a grid of image buttons over a field of drifting bitmap particles,
 * from which the user picks an image source and then an algorithm. Each source button empties the
 * menu container, waits MENU_FADING_TIME, records an ExecutionMode and puts an expandable
 * algorithm list in its place; the examples button first shows three sample pictures that lead to
 * the same list. A child click in that list stores the chosen algorithm id, and
 * onSelectedAlgorithm starts ImageActivity or MainActivity with it as extras. Back from the list
 * restores the grid. At startup camera and storage permissions are checked, and when they are
 * granted each camera's picture and preview sizes are stored in DeviceInfo.
 */
package es.ixveza;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.github.jinatonic.confetti.CommonConfetti;
import com.github.jinatonic.confetti.ConfettiManager;
import com.github.jinatonic.confetti.ConfettiSource;
import com.github.jinatonic.confetti.ConfettoGenerator;
import com.github.jinatonic.confetti.Utils;
import com.github.jinatonic.confetti.confetto.BitmapConfetto;
import com.github.jinatonic.confetti.confetto.Confetto;

import es.ixveza.imagemodes.ImageActivity;
import es.ixveza.models.CameraFeatures;
import es.ixveza.models.DeviceInfo;
import es.ixveza.utils.ImageUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

// The selection screen.
public class SelectionScreenActivity extends AppCompatActivity implements ConfettoGenerator {

    /**
     * Image source chosen on the menu, read by onSelectedAlgorithm. NONE is the value before any
     * choice; onSelectedAlgorithm has no case for NONE or LOAD_FROM_GALLERY, so a selection in
     * those modes starts nothing.
     */
    public enum ExecutionMode {
        NONE,
        CAMERA,
        LOAD_PHOTO,
        LOAD_FROM_WEB,
        LOAD_FROM_GALLERY
    }

    // User interface controls.
    GridLayout mainMenuLayout; //Main menu grid layout.
    /**
     * Menu buttons wired in onCreate; creditsButton is declared here but is not looked up or wired
     * in that method.
     */
    ImageView functionButton, guideButton, loadImageButton, loadImageWebButton, loadImageExamplesButton,
            creditsButton;

    //Particle parameters.
    Bitmap bitmap;
    /**
     * Colour palette handed to CommonConfetti.explosion in getCommonConfetti; this class does not
     * assign it.
     */
    protected int[] colors;
    protected int gold, goldDark, goldLight, goldMed;
    /**
     * Full-screen view that hosts the confetti; its current width and height define the emission
     * line and the clipping bounds.
     */
    protected ViewGroup container;
    /**
     * Side length in pixels of the square particle bitmap built in onCreate.
     */
    int size = 30;
    /**
     * velocityNormal scales the particle speed ranges in getConfettiManager.
     */
    float velocitySlow = 0.2f, velocityNormal = 0.5f;

    //Selected algorithm on the list.
    int selectedAlgorithm = 0;

    //Variable to track current navigation tab.
    int currentNavigation = 0;

    //Variable to track current execution mode.
    ExecutionMode mode = ExecutionMode.NONE;
    /**
     * Delay in milliseconds between clearing the menu container and adding the next content to it;
     * every menu transition in this class posts with this delay.
     */
    final int MENU_FADING_TIME = 300;

    //Variable to track the image set on the examples menu.
    int examplePhotoDrawable = 0;

    /**
     * Builds the particle bitmap, starts the particle timer, wires the menu buttons, and either
     * preloads camera data or hides the grid until permissions are granted.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selection_screen);

        //Obtain controls present in layout.
        container = findViewById(R.id.particle_container);

        //Draw particle.
        bitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(
                getResources(), R.drawable.sphere), size, size, false);
        // Only schedules the emission; the container has no size yet while onCreate runs.
        generateParticles();

        // Obtain the button assets and adjust its onclick listeners.
        mainMenuLayout = (GridLayout) findViewById(R.id.mainmenugridlayout);
        functionButton = (ImageView) findViewById(R.id.buttonFunction);
        guideButton = (ImageView) findViewById(R.id.buttonGuide);
        loadImageButton = (ImageView) findViewById(R.id.buttonA);
        loadImageWebButton = (ImageView) findViewById(R.id.buttonB);
        loadImageExamplesButton = (ImageView) findViewById(R.id.buttonC);
        // Camera entry: after the fade the mode becomes CAMERA and the algorithm list opens, so a
        // later pick starts MainActivity.
        functionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The parent view is captured before clearMenu, which detaches the grid from the
                // container; the captured group then receives the algorithm list.
                final ViewGroup rootView = (ViewGroup)functionButton.getParent().getParent();
                clearMenu();
                //Wait for the menu fade before opening the request algorithm menu.
                final Handler handler = new Handler();
                // A Handler made on the UI thread posts back to that thread, so the delayed view
                // changes are allowed to touch the layout.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setMode(ExecutionMode.CAMERA);
                        currentNavigation = 2;
                        requestAlgorithm(rootView);
                    }
                }, MENU_FADING_TIME);
            }
        });
        // Opens the guide screen directly, with no fade and no change of mode or navigation.
        guideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If the new activity cannot be started because memory ran out, this screen is
                // closed rather than the error being thrown.
                try {
                    Intent intent = new Intent(SelectionScreenActivity.this, ActivityGuide.class);
                    startActivity(intent);
                } catch (OutOfMemoryError e) {
                    finish();
                }
            }
        });
        // Load-photo entry: same fade-then-list sequence as the camera button, but the mode
        // becomes LOAD_PHOTO so the pick starts ImageActivity with imageMode 0.
        loadImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final ViewGroup rootView = (ViewGroup)functionButton.getParent().getParent();
                clearMenu();
                //Wait for the menu fade before opening the request algorithm menu.
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setMode(ExecutionMode.LOAD_PHOTO);
                        currentNavigation = 2;
                        requestAlgorithm(rootView);
                    }
                }, MENU_FADING_TIME);
            }
        });
        // Web entry: same sequence with LOAD_FROM_WEB, which later starts ImageActivity with
        // imageMode 1 and no example photo.
        loadImageWebButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final ViewGroup rootView = (ViewGroup)functionButton.getParent().getParent();
                clearMenu();
                //Wait for the menu fade before opening the request algorithm menu.
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setMode(ExecutionMode.LOAD_FROM_WEB);
                        currentNavigation = 2;
                        requestAlgorithm(rootView);
                    }
                }, MENU_FADING_TIME);
            }
        });
        // Examples entry: unlike the other buttons, the sample pictures are added at once, with no
        // fade delay, and the mode is set only when one of them is clicked.
        loadImageExamplesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final ViewGroup rootView = (ViewGroup)functionButton.getParent().getParent();
                clearMenu();
                // Set to 2 so that back from the examples view also returns to the main menu.
                currentNavigation = 2;
                // Create the examples menu in this very same tab, as if it's a single linear layout.
                int margin = 20;
                // The three example images are stacked vertically in this single layout, which is
                // added to the captured parent at the end of the handler.
                LinearLayout li = new LinearLayout(getApplicationContext());
                li.setOrientation(LinearLayout.VERTICAL);
                // One LayoutParams object is shared by all three images: full width, height
                // wrapping the bitmap, and a 20 pixel bottom gap (raw pixels, not dp).
                LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                lparams.setMargins(0, 0, 0, margin);
                // Import all examples and create the appropiate widget for each image.
                Bitmap b = ImageUtils.loadOptimalDrawable(R.drawable.example_house, 150, 100,
                        getApplicationContext());
                // Each example follows the same pattern: load a reduced bitmap, wrap it in an
                // ImageView, add it, and attach a click that clears the view and opens the
                // algorithm list after the fade.
                ImageView im = new ImageView(getApplicationContext());
                im.setImageBitmap(b);
                im.setLayoutParams(lparams);
                li.addView(im);
                im.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        clearMenu();
                        //Wait for the menu fade before opening the request algorithm menu.
                        final Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                setMode(ExecutionMode.LOAD_PHOTO);
                                currentNavigation = 2;
                                requestAlgorithm(rootView);
                                // The resource id is stored after the list is built; that is early
                                // enough because it is read only when an algorithm in the list is
                                // clicked, which then passes it to ImageActivity as examplePhoto.
                                examplePhotoDrawable = R.drawable.example_house;
                            }
                        }, MENU_FADING_TIME);
                    }
                });
                // Second example, loaded with the dimension arguments swapped relative to the
                // first one.
                b = ImageUtils.loadOptimalDrawable(R.drawable.example_animal, 100, 150,
                        getApplicationContext());
                im = new ImageView(getApplicationContext());
                im.setImageBitmap(b);
                im.setLayoutParams(lparams);
                li.addView(im);
                im.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        clearMenu();
                        //Wait for the menu fade before opening the request algorithm menu.
                        final Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                setMode(ExecutionMode.LOAD_PHOTO);
                                currentNavigation = 2;
                                requestAlgorithm(rootView);
                                examplePhotoDrawable = R.drawable.example_animal;
                            }
                        }, MENU_FADING_TIME);
                    }
                });
                // Third example, loaded with equal dimension arguments.
                b = ImageUtils.loadOptimalDrawable(R.drawable.example_letter, 120, 120,
                        getApplicationContext());
                im = new ImageView(getApplicationContext());
                im.setImageBitmap(b);
                im.setLayoutParams(lparams);
                li.addView(im);
                im.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        clearMenu();
                        //Wait for the menu fade before opening the request algorithm menu.
                        final Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                setMode(ExecutionMode.LOAD_PHOTO);
                                currentNavigation = 2;
                                requestAlgorithm(rootView);
                                examplePhotoDrawable = R.drawable.example_letter;
                            }
                        }, MENU_FADING_TIME);
                    }
                });
                //Add the layout to the tab.
                rootView.addView(li);
            }
        });

        // When the check fails it has already sent a permission request; the grid stays hidden,
        // and onRequestPermissionsResult recreates the activity once everything is granted, which
        // runs this check again.
        if (checkHardwarePermissionsGranted()) {
            // Start preloading the device info.
            preloadDeviceInfo();
        } else {
            mainMenuLayout.setVisibility(View.INVISIBLE);
        }
    }

    /* Shows a pop-up-like menu in order to choose the algorithm to run. */
    private void requestAlgorithm(ViewGroup anchorView) {
        // Setup the list with the default layout algorithm configurations.
        ExpandableListView expandableListView = new ExpandableListView(this);
        // The default expand/collapse arrow is removed from the group rows.
        expandableListView.setGroupIndicator(null);
        expandableListView.setChildDivider(getResources().getDrawable(R.drawable.divider_child_sel));
        // A new list is built and added to the given group on every call; clearMenu and
        // onBackPressed are what take the grid and list content out of the menu container again.
        anchorView.addView(expandableListView);

        //Get the data for the list from method on ExpandableListDataPump.
        final HashMap<String, List<Integer>> expandableListDetail = ExpandableListDataPump.getData(
                getApplicationContext());
        // The title list is built once from the map's key order and shared with the adapter, so a
        // group position in the click handler maps to the same key the adapter showed.
        final List<String> expandableListTitle = new ArrayList<>(expandableListDetail.keySet());
        ExpandableListAdapter expandableListAdapter = new ExpandableListAdapter(this, expandableListTitle,
                expandableListDetail);
        expandableListView.setAdapter(expandableListAdapter);
        expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition,
                                        long id) {
                // Value stored is the integer held in the map under that group title at the
                // child's index, not the row position; for group 1, child 2 it is the third
                // integer in the second title's list.
                selectedAlgorithm = expandableListDetail.get(expandableListTitle.get(groupPosition)).get(childPosition);
                onSelectedAlgorithm();
                // Returning false tells the list the click was not consumed here, so the list
                // still applies its own default handling.
                return false;
            }
        });
    }

    /* Executes the graphic processing algorithm according to the selected mode. */
    private void onSelectedAlgorithm() {
        // Only the current mode picks the target screen; the algorithm id is passed to every
        // target under the same functionKey extra.
        switch(mode) {
            case LOAD_PHOTO:
                try {
                    Intent intent = new Intent(SelectionScreenActivity.this, ImageActivity.class);
                    intent.putExtra("functionKey", selectedAlgorithm);
                    // imageMode 0 marks a local photo for ImageActivity.
                    intent.putExtra("imageMode", 0);
                    // Attach the valid example photo drawable resource id, if the user selected it.
                    intent.putExtra("examplePhoto", examplePhotoDrawable);
                    startActivity(intent);
                } catch (OutOfMemoryError e) {
                    finish();
                }
                break;
            // imageMode 1 marks a web image; examplePhoto is not added in this branch.
            case LOAD_FROM_WEB:
                try {
                    Intent intent = new Intent(SelectionScreenActivity.this, ImageActivity.class);
                    intent.putExtra("functionKey", selectedAlgorithm);
                    intent.putExtra("imageMode", 1);
                    startActivity(intent);
                } catch (OutOfMemoryError e) {
                    finish();
                }
                break;
            // The camera path goes to MainActivity with only the algorithm id.
            case CAMERA:
                try {
                    Intent intent = new Intent(SelectionScreenActivity.this, MainActivity.class);
                    intent.putExtra("functionKey", selectedAlgorithm);
                    startActivity(intent);
                } catch (OutOfMemoryError e) {
                    finish();
                }
                break;
        }
    }

    /* Obtains/detects and saves the supported camera picture sizes/preview sizes in the
    DeviceInfo class. */
    private void preloadDeviceInfo() {
        // Camera data is stored in the shared DeviceInfo instance so other screens can read it
        // without opening cameras again.
        DeviceInfo device = DeviceInfo.getInstance();

        Camera cameraObject;
        // Camera ids run from 0 to noOfCameras minus 1; with two cameras the loop reads ids 0 and
        // 1, and with none it stores an empty list.
        int noOfCameras = Camera.getNumberOfCameras(), i; //Obtain number of cameras on the device.

        //Obtain features for all cameras on the device and save them in the global features.
        ArrayList<CameraFeatures> cameras = new ArrayList<CameraFeatures>();
        for(i = 0; i < noOfCameras; i++) {
            // Open and obtain the current camera.
            CameraFeatures cf;
            System.out.println("Adding camera info: " + i);
            cf = new CameraFeatures();
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(i, cameraInfo);
            cf.setId(i);
            // Only front-facing cameras are marked as not facing back; other cameras keep whatever
            // value CameraFeatures starts with.
            if(cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                cf.setFacingBack(false);
            }
            System.out.println("Is facing back?: " + cf.isFacingBack());
            cameraObject = null;
            try {
                // Camera.open throws a RuntimeException when the camera cannot be opened, for
                // example when it is already in use.
                cameraObject = Camera.open(i);
            } catch(RuntimeException re) {
                re.printStackTrace();
                // A camera that is busy or disabled is kept without sizes, so the list stays
                // indexed by camera id.
                cameras.add(cf);
                continue;
            }
            // Obtain features for this camera and save them.
            Camera.Parameters cameraParams = cameraObject.getParameters();
            // Both size lists are read from the camera's current parameters while it is open.
            cf.setCameraPhotoSizes(cameraParams.getSupportedPictureSizes());
            cf.setCameraPreviewSizes(cameraParams.getSupportedPreviewSizes());
            cameras.add(cf);
            // The camera is released right after reading, so this screen keeps no camera open and
            // other screens can open it later.
            cameraObject.release();
        }
        // The whole list replaces the stored features in one call, after every camera has been
        // visited.
        device.setCameraFeatures(cameras); //Save all features about the device.
    }

    /* Loads/reloads the main menu at the thematic tab. */
    private void loadMainMenu() {
        // Navigation 0 means the main menu, where back presses do nothing.
        currentNavigation = 0;
        LinearLayout menuContainer = (LinearLayout)findViewById(R.id.menuContainerLinearLayout);
        mainMenuLayout.setVisibility(View.VISIBLE); //Show up the invisible main menu (which was hidden initially).
        // The same grid object is added back; this works because clearMenu removed it from the
        // container first, and a view that still has a parent cannot be added again.
        menuContainer.addView(mainMenuLayout);
    }

    /* Loads a button for each OpenCV function into the given layout. */
    private void loadFunctionList(ViewGroup layerTarget) {
        // Builds one button per entry of functionNames, numbered from 1, in the given layout, each
        // starting MainActivity directly.
        currentNavigation = 2;
        int currentFunctionNum = 1;
        // Sizes are given in dp and converted to pixels for this display: at density 2.0 the 250
        // dp width becomes 500 px, the 50 dp minimum height 100 px and the 10 dp gap 20 px.
        int width = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 250,
                getResources().getDisplayMetrics()), minHeight = (int)TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics()),
            margin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
                    getResources().getDisplayMetrics());
        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
        lparams.setMargins(0, 0, 0, margin);
        // Array order sets the button numbering: entry 0 is shown as "1.", entry 1 as "2.", and so
        // on.
        int[] functionNames = {
            R.string.eroding,
            R.string.dilating,
            R.string.threshold,
            R.string.blur,
            R.string.gaussianblur,
            R.string.medianblur,
            R.string.bilateralfilter,
            R.string.laplacian,
            R.string.sobel,
            R.string.morphex,
            R.string.canny,
            R.string.houghlines,
            R.string.houghcircle,
            R.string.remapping,
            R.string.histogramequalization,
            R.string.histogramcalculation,
            R.string.findcontours,
            R.string.convexhull,
        };
        int i;
        Button b;

        // Load the name of functions.
        for(i = 0; i < functionNames.length; i++) {
            final int currentStringId = functionNames[i];
            // Inflating with a null parent gives a button without parent layout params, which is
            // why the params are set on the next lines.
            b = (Button)getLayoutInflater().inflate(R.layout.button_sel_template, null);
            b.setText(currentFunctionNum + ". " + getResources().getString(currentStringId));
            b.setLayoutParams(lparams);
            b.setMinHeight(minHeight);
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        Intent intent = new Intent(SelectionScreenActivity.this, MainActivity.class);
                        // Here the functionKey extra is the string resource id of the function's
                        // name, not a value from ExpandableListDataPump.
                        intent.putExtra("functionKey", currentStringId);
                        startActivity(intent);
                    } catch (OutOfMemoryError e) {
                        finish();
                    }
                }
            });
            layerTarget.addView(b);
            currentFunctionNum++;
        }
    }

    /* Stands for the back button press behaviour. */
    @Override
    public void onBackPressed() {
        // super.onBackPressed is never called, so back does not leave this screen; it only leaves
        // the algorithm or example view.
        switch(currentNavigation) {
            // States 0 and 1 consume the press and do nothing.
            case 0:
                break;
            case 1:
                break;
            case 2:
                // The example choice is reset so a later plain LOAD_PHOTO does not carry an old
                // example image. Navigation is back at the main menu at once, so another back
                // press during the fade does not load the menu twice.
                examplePhotoDrawable = 0;
                currentNavigation = 0;
                clearMenu();
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadMainMenu();
                    }
                }, MENU_FADING_TIME);
                break;
        }
    }

    /* Clears the menu container layout. */
    private void clearMenu() {
        LinearLayout menuContainer = (LinearLayout)findViewById(R.id.menuContainerLinearLayout);
        // Removes the grid, an algorithm list or the examples layout, whichever is in the menu
        // container at the time.
        menuContainer.removeAllViews();
    }

    /**
     * Waits one second before starting, so the container has had time to be laid out; before
     * layout its width and height are 0 and the emission line and bounds would be empty.
     */
    private void generateParticles() {
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The emission ends by itself once the container leaves the window, so an
                // activity destroyed during the delay must not start one.
                if (!isDestroyed()) generateInfinite();
            }
        }, 1000);
    }

    /**
     * Single burst from the explosion point computed in getCommonConfetti.
     */
    protected ConfettiManager generateOnce() {
        return getCommonConfetti()
                .oneShot();
    }

    /**
     * Explosion that keeps emitting for 3000 milliseconds.
     */
    protected ConfettiManager generateStream() {
        return getCommonConfetti()
                .stream(3000);
    }

    /**
     * Takes the base manager and overrides its emission: no particles at start, then 20 per second
     * with no end time.
     */
    protected ConfettiManager generateInfinite() {
        return getConfettiManager()
                .setNumInitialCount(0)
                .setEmissionDuration(ConfettiManager.INFINITE_DURATION)
                .setEmissionRate(20)
                .animate();
    }

    private ConfettiManager getConfettiManager() {
        // The source is the container's right edge, a vertical line from (width, 0) to (width,
        // height), so particles enter from the right side.
        ConfettiSource source = new ConfettiSource(container.getWidth(), 0, container.getWidth(), container.getHeight());
        // This activity acts both as Context and as the ConfettoGenerator that supplies each
        // particle. Speeds on each axis are drawn from 5 to 100 (0.5 times 10 and 0.5 times 200);
        // each particle lives 2000 ms, fades out, starts rotated 180 degrees and is clipped to the
        // container.
        return new ConfettiManager(this, this, source, container)
                .setVelocityX(velocityNormal * 10, velocityNormal * 200)
                .setVelocityY(velocityNormal * 10, velocityNormal * 200)
                .setEmissionDuration(10000)
                .setEmissionRate(0.5f / 100f)
                .setTTL(2000)
                .setBound(new Rect(0, 0, container.getWidth(), container.getHeight()))
                .enableFadeOut(Utils.getDefaultAlphaInterpolator())
                .setInitialRotation(180, 180)
                .setTargetRotationalVelocity(360);
    }

    /**
     * Every particle draws the same shared 30 by 30 sphere bitmap; the random source is not used.
     */
    @Override
    public Confetto generateConfetto(Random random) {
        return new BitmapConfetto(bitmap);
    }

    private CommonConfetti getCommonConfetti() {
        // Horizontal centre of the container, using integer division.
        int x = container.getWidth() / 2;
        // Integer division runs before the multiplication: a height of 1002 gives 1002 / 5 = 200,
        // then 400, so the point lies at about two fifths of the height from the top.
        int y = container.getHeight() / 5 * 2;
        System.out.println("DBG - El centro es: " + x + " y " + y);
        return CommonConfetti.explosion(container, x, y, colors);
    }

    /**
     * Mode last set by a menu button's delayed action, or NONE before any choice.
     */
    public ExecutionMode getMode() {
        return mode;
    }

    /**
     * Called by the delayed menu actions before the algorithm list is shown, so
     * onSelectedAlgorithm sees the source the user chose.
     */
    public void setMode(ExecutionMode mode) {
        this.mode = mode;
    }

    /**
     * Before API 23 runtime permissions do not apply and this returns true. From API 23, if
     * storage or camera is missing, both are requested with request code 1 and false is returned
     * at once, before the user answers.
     */
    public boolean checkHardwarePermissionsGranted() {
        boolean granted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                        PackageManager.PERMISSION_GRANTED || checkSelfPermission(Manifest.permission.CAMERA) !=
                        PackageManager.PERMISSION_GRANTED)) {
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA }, 1);
            granted = false;
        }
        return granted;
    }

    /**
     * Shows one toast for each permission the user denied; only when none is denied is the
     * activity recreated, running onCreate again with the permissions in place.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean failed = false;
        try {
            // With results {GRANTED, DENIED} one toast appears and failed becomes true, so no
            // recreate; with an empty array the loop does nothing and the activity is recreated.
            for (int permission_i : grantResults) {
                if (permission_i != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(getBaseContext(),
                            "You must grant permissions in order to use the app!",
                            Toast.LENGTH_LONG).show();
                    failed = true;
                }
            }
            if (!failed) {
                // recreate activity
                recreate();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
