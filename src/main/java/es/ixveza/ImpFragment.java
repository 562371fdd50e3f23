/*
 * Runs camera frames or captured photos through a chain of OpenCV image processes and draws each
 * result on a result surface. In real-time mode the CameraView frame listener converts each frame,
 * mirrors and rotates it, and passes it to setMatToProcess. In photo mode the system camera app
 * writes a temporary JPEG, onActivityResult only sets a flag, and the next surfaceChanged loads
 * that file into a Mat. setMatToProcess synchronously runs every registered ImageProcess in order
 * and hands the output to showResult, which scales it onto the surface and keeps a clone for
 * saving. A navigation drawer switches modes, camera, resolution and color space; these share
 * currentMode, currentSpaceColor, activityResultType and the drawing flag.
 */
package es.ixveza;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import es.ixveza.imgproc.ImageProcess;
import es.ixveza.models.CameraFeatures;
import es.ixveza.models.CustomSubMenu;
import es.ixveza.models.DeviceInfo;
import es.ixveza.models.SpaceColor;
import es.ixveza.utils.ImageUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.LoaderCallbackInterface;
import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvException;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

/**
 * Hosts the processing chain, the camera preview layout and the drawer menus; the chain is filled
 * by callers through addImageProcess before frames arrive.
 */
public class ImpFragment extends Fragment{
    //Este es el arraylist de imgprocs que registra el operador en la actividad actual
    //Lo define el usuario, referenciando solo los que usa o quiere usar
    private ArrayList<ImageProcess> imgprocArray = new ArrayList<>();
    public static ArrayList<Long> tiempos = new ArrayList<>();
    /**
     * Inflated once in onCreate with no parent, so onCreateView can attach it inside the
     * fragment's own root frame.
     */
    private View cameraRootView = null;
    //Modos posibles. Definir de antemano cual es el modo por defecto
    public enum Mode
    {
        INIT,
        CAMERA_MODE,
        PHOTO_MODE,
        REAL_TIME_MODE,
        IMAGE_MODE
    };
    /**
     * Mode run when the view is created, and the mode reported by getCurrentMode while currentMode
     * is still INIT.
     */
    protected Mode startingMode = Mode.REAL_TIME_MODE;
    /**
     * When true, onCreateView builds the dynamic submenu from the first registered process.
     */
    boolean customMenuEnabled;

    /**
     * Latest input image; assigning it through setMatToProcess immediately runs the whole chain on
     * the caller's thread.
     */
    private Mat matToProcess = null;

    /**
     * Chooses how real-time frames are converted and how photos are decoded; its ordinal is also
     * the preselected row in the color dialog, whose labels are indexed 0 for RGB and 1 for gray.
     */
    private SpaceColor.Color currentSpaceColor = SpaceColor.Color.RGB;

    private FrameLayout frameLayoutCameraOutput;
    private FrameLayout frameLayoutFragment;
    /**
     * While true, a new result is released and skipped instead of drawn; onResume and
     * resetCameraOutputViews set it back to false.
     */
    private boolean isDrawingResult = false;
    /**
     * Private copy of the frame taken in takePicture, so later parameter changes can rerun the
     * chain on a copy of it.
     */
    private Mat photoFrame = null;

    /**
     * Clone of the last drawn result, owned here and released when replaced; the save menu item
     * writes it to the gallery.
     */
    private Mat lastProcessedMat;
    private Mat loadedMat;
    /**
     * Decoded photo kept so each parameter change can rebuild a fresh Mat from it without reading
     * the file again.
     */
    private Bitmap loadedBitmap;

    //El modo actual
    private Mode currentMode = Mode.INIT;

    /**
     * View id given to the error overlay so clearErrorMessages can find it again from the
     * activity.
     */
    private int ERROR_MESSAGE_ID = 999;

    /**
     * Returns the list itself, so callers that add or remove entries change the live processing
     * chain.
     */
    public ArrayList<ImageProcess> getImageProcessArray(){
        return imgprocArray;
    }

    /**
     * Insertion order is processing order: the first process added gets the raw frame and also
     * supplies the dynamic submenu.
     */
    public void addImageProcess(ImageProcess imp){
        imgprocArray.add(imp);
    }

    private Toolbar appbar;
    private DrawerLayout drawerLayout;
    private NavigationView navView;
    /**
     * Objeto que gobierna una matriz OpenCV para captura, control y generación
     * de fotogramas de video a partir de la cámara del dispositivo
     */
    private CameraView cameraView;
    private FunctionController fc;

    CustomSubMenu customSubMenu;

    /**
     * Id under which the dynamic submenu is built, and by which hideCustomMenus and
     * showCustomMenus look it up.
     */
    final private int ID_IMAGE_FUNCTION_MENU = 1;

    protected View fragmentRootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built here so the CameraView, on camera id 0, already sits inside camera_view before
        // onCreateView places the layout on screen.
        cameraRootView = getActivity().getLayoutInflater().inflate(R.layout.camera_output_layout, null);
        /**
         * Instanciación de CameraView y su SurfaceView <code>cameraView</code>.
         * Implementa OpenCV.
         */
        cameraView = new CameraView(getContext(), 0);
        frameLayoutCameraOutput = (FrameLayout)cameraRootView.findViewById(R.id.camera_view);
        frameLayoutCameraOutput.addView(cameraView);
    }

    //Una vez creada la vista, procedemos a
    // Definir los objetos del layout
    // Establecer una barra de tareas
    // Definir los menus con sus ids, textos e imagenes
    // Escuchar las acciones al realizar click
    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached to the container, because the fragment manager adds the returned view
        // itself.
        fragmentRootView = inflater.inflate(R.layout.image_function_fragment_layout, container, false);
        //Definir el modo de funcionamiento de la cámara
        runMode(getStartingMode());
        //Añadir el layout de la cámara
        frameLayoutFragment = (FrameLayout)fragmentRootView.findViewById(R.id.rootLinearLayout);
        frameLayoutFragment.addView(cameraRootView);
        frameLayoutFragment.setVisibility(View.VISIBLE);
        SurfaceView sv = (SurfaceView)cameraRootView.findViewById(R.id.surfaceViewResult);
        // Places the result surface above the camera preview surface while keeping it under the
        // window, so drawn results cover the live preview.
        sv.setZOrderMediaOverlay(true);
        sv.invalidate();
        final FrameLayout root = (FrameLayout)fragmentRootView.findViewById(R.id.rootLinearLayout);
        SurfaceView res = (SurfaceView)root.findViewById(R.id.surfaceViewResult);

        // Taps on the result surface dismiss the custom function panel; see
        // getCameraOnTouchListener.
        res.setOnTouchListener(getCameraOnTouchListener());

        res.getHolder().addCallback(new SurfaceHolder.Callback(){
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                System.out.println("GBSurface has been created!!");
            }

            @Override
            public void surfaceChanged(final SurfaceHolder surfaceHolder, int i, int i1, int i2) {
                System.out.println("GBSurface has been changed!!");
                if(activityResultType == ActivityResultType.PHOTO_INTENT){
                    DisplayMetrics dm = DeviceInfo.getDisplayMetrics(getActivity());
                    // Decodes at about half the screen size; on a 1080x1920 display the target
                    // bounds are 540x960.
                    Bitmap mImageBitmap = ImageUtils.loadOptimalBitmap(mCurrentPhotoPath, dm.widthPixels/2, dm.heightPixels/2);
                    setLoadedBitmap(mImageBitmap);
                    Mat mat = ImageUtils.getMatFromBitmap(getLoadedBitmap(), currentSpaceColor);
                    // EXIF orientation is corrected first so the display-rotation step starts from
                    // an upright image.
                    int orientation = ImageUtils.getExifOrientation(mCurrentPhotoPath);
                    ImageUtils.adjustMatFromExifOrientation(mat, orientation);
                    adjustMatAngle(mat);
                    FrameLayout r = (FrameLayout) fragmentRootView.findViewById(R.id.rootLinearLayout);
                    SurfaceView res = (SurfaceView) r.findViewById(R.id.surfaceViewResult);
                    res.setVisibility(View.VISIBLE);
                    res.setZOrderMediaOverlay(true);
                    res.invalidate();
                    // Runs the chain at once and draws the first result of the photo.
                    setMatToProcess(mat);
                    // Each process gets a listener that rebuilds a fresh Mat from the decoded
                    // bitmap, so a rerun starts from the photo rather than from an earlier
                    // processed output.
                    for(ImageProcess im : getImageProcessArray()){
                        im.setOnParameterChangeListener(new ImageProcess.OnParameterChangeListener() {
                            @Override
                            public void run() {
                                setLoadedMat(ImageUtils.getMatFromBitmap(getLoadedBitmap(), currentSpaceColor));
                                int orientation = ImageUtils.getExifOrientation(mCurrentPhotoPath);
                                ImageUtils.adjustMatFromExifOrientation(getLoadedMat(), orientation);
                                adjustMatAngle(getLoadedMat());
                                setMatToProcess(getLoadedMat());
                            }
                        });
                    }
                }
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                System.out.println("GBSurface has been dest!!");
            }
        });

        // The toolbar becomes the support action bar; its home icon opens the drawer through
        // onOptionsItemSelected, which is only called because setHasOptionsMenu is enabled below.
        appbar = (Toolbar)fragmentRootView.findViewById(R.id.my_toolbar);
        ((AppCompatActivity)getActivity()).setSupportActionBar(appbar);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_nav_menu);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setHasOptionsMenu(true);
        // Brought to the front so the toolbar is drawn above the camera and result surfaces.
        appbar.bringToFront();

        //Al deslizar el navdrawer se trae al frente junto con la barra
        drawerLayout = (DrawerLayout)fragmentRootView.findViewById(R.id.drawer_layout);
        drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener(){
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                // While the drawer slides, it and then the toolbar are raised above the surfaces
                // so neither is hidden by the preview.
                drawerLayout.bringChildToFront(drawerView);
                drawerLayout.requestLayout();
                appbar.bringToFront();
                appbar.requestLayout();
            }

            @Override
            public void onDrawerOpened(View drawerView) {

            }

            @Override
            public void onDrawerClosed(View drawerView) {

            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });
        navView = (NavigationView)fragmentRootView.findViewById(R.id.navview);
        //Acciones al clickar los diferentes items
        navView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener(){
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                switch(menuItem.getItemId()){
                    // Hides camera-only items, stops and releases the camera, then switches to
                    // photo mode, which launches the system camera app; the camera is released
                    // before that app needs it.
                    case R.id.menu_camera_mode:
                        navView.getMenu().findItem(R.id.menu_change_camera).setVisible(false);
                        navView.getMenu().findItem(R.id.menu_change_resolution).setVisible(false);
                        stopCamera();
                        cameraView.stopCameraPreview();
                        cameraView.setCameraStatus(CameraView.CameraStatus.OFF);
                        cameraView.getCamera().release();
                        setCurrentMode(Mode.PHOTO_MODE);
                        break;
                    case R.id.menu_change_camera:
                        System.out.println("Trying to play front camera..");
                        // Toggles between camera ids 0 and 1; any id other than 0 switches back to
                        // 0.
                        if(getCameraView().getCameraId() == 0){
                            getCameraView().setCameraId(1);

                        }else{
                            getCameraView().setCameraId(0);
                        }
                        break;
                    case R.id.menu_change_resolution:
                        createResolutionAlert();
                        break;
                    case R.id.menu_change_spacecolor:
                        createSpaceColorAlert();
                        break;
                    case R.id.menu_real_time_mode:
                        // Already in real-time mode: returns without closing the drawer or
                        // rebuilding the camera.
                        if(getCurrentMode() == Mode.REAL_TIME_MODE){
                            return true;
                        }else{
                            navView.getMenu().findItem(R.id.menu_change_camera).setVisible(true);
                            navView.getMenu().findItem(R.id.menu_change_resolution).setVisible(true);
                            for(ImageProcess im : getImageProcessArray()){
                                // Removes the photo listeners so parameter changes stop reloading
                                // the old photo.
                                im.setOnParameterChangeListener(null);
                            }
                            // The photo is done with, so a later surface change does not load it
                            // again.
                            activityResultType = ActivityResultType.NONE;
                            cameraView = null;
                            // A new CameraView replaces the old one before setCurrentMode, because
                            // showRealTimeMode registers its frame listener on whatever cameraView
                            // holds at that moment.
                            cameraView = new CameraView(getContext(), 0);
                            setCurrentMode(Mode.REAL_TIME_MODE);
                            frameLayoutCameraOutput.removeAllViews();
                            frameLayoutCameraOutput.addView(cameraView);
                            menuItem.setChecked(true);
                        }
                        break;
                    case R.id.menu_save_image:
                        try{
                            System.out.println("DEB - ABout to save image!");
                            // Nothing is saved until a result has been drawn, since
                            // lastProcessedMat is only set while drawing.
                            if(getLastProcessedMat() != null){
                                String filePath = ImageUtils.saveMatToGallery(getContext(), getLastProcessedMat());
                                Toast.makeText(getContext(), "Guardado en: "+ filePath, Toast.LENGTH_SHORT).show();
                            }
                        }catch(IOException e){
                            e.printStackTrace();
                            Toast.makeText(getContext(), R.string.couldnt_save, Toast.LENGTH_SHORT).show();
                        }
                        break;
                    default:
                        break;
                }
                // Every handled item closes the drawer, except the early return for an unchanged
                // real-time mode.
                drawerLayout.closeDrawers();
                return true;
            }
        });
        //Si el fragment nos lo indica, vamos a mostrar los menus dinamicos configurados
        if(isCustomMenuEnabled()){
            addCustomMenus();
        }
        //Devolvemos el identificador de la vista que vamos a mostrar en pantalla
        return fragmentRootView;
    }

    /**
     * Funcion que construye los menus dinamicos de la barra de configuracion.
     */
    public void addCustomMenus(){
        // Requires at least one registered process; only the first one builds its submenu into the
        // drawer menu and the custom function layout.
        ImageProcess imp = getImageProcessArray().get(0);
        LinearLayout cfl = (LinearLayout)fragmentRootView.findViewById(R.id.customFunctionLayout);
        imp.buildImageFunctionSubMenu(cfl, navView.getMenu(), R.id.functionMenuGroup, ID_IMAGE_FUNCTION_MENU);
    }

    /**
     * Funcion que oculta los menus dinamicos de la barra de configuracion.
     */
    public void hideCustomMenus(){
        // findItem yields null when the submenu was never built, in which case nothing changes.
        MenuItem m = navView.getMenu().findItem(ID_IMAGE_FUNCTION_MENU);
        if(m != null){
            m.setVisible(false);
        }
    }

    /**
     * Funcion que muestra los menus dinamicos de la barra de configuracion.
     */
    public void showCustomMenus(){
        MenuItem m = navView.getMenu().findItem(ID_IMAGE_FUNCTION_MENU);
        if(m != null){
            m.setVisible(true);
        }
    }

    /**
     * Funcion que establece el controlador de funciones.
     */
    public void setFunctionController(FunctionController fc){
        this.fc = fc;
    }
    /**
     * Funcion que devuelve el controlador de funciones.
     */
    public FunctionController getFunctionController(){
        return this.fc;
    }

    private void resetCameraOutputViews(){
        // Posted to the UI thread because view changes must happen there; removing all children of
        // the root also detaches the camera layout.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final FrameLayout root = (FrameLayout)fragmentRootView.findViewById(R.id.rootLinearLayout);
                root.removeAllViews();
                root.setVisibility(View.INVISIBLE);
                isDrawingResult = false;
            }
        });
    }

    public void showPhotoMode() {
    }

    private void adjustMatOrientationToCamera(Mat m) {
        // Front camera frames are mirrored around the vertical axis (flip code 1) so they appear
        // as in a mirror.
        if(cameraView.getCurrentCameraInfo().facing == Camera.CameraInfo.CAMERA_FACING_FRONT){
            Core.flip(m, m, 1);
        }
    }

    public void showRealTimeMode() {
        ImageButton imageButtonCamera = (ImageButton) cameraRootView.findViewById(R.id.imageButtonCamera);
        // Real-time mode has no shutter, so the capture button is hidden.
        imageButtonCamera.setVisibility(View.INVISIBLE);

        // Called for each preview frame; the converted frame runs through the whole chain before
        // this callback returns.
        cameraView.setOnFrameListener(new CameraView.OnFrameListener() {
            @Override
            public void run(Mat frame) {
                Mat convertedMat = new Mat();
                switch(currentSpaceColor){
                    case RGB:
                        // The frame is a YUV420sp buffer, and this converts it to a 3-channel RGB
                        // image of the preview size.
                        Imgproc.cvtColor(frame, convertedMat, Imgproc.COLOR_YUV420sp2RGB,0);
                        break;
                    case GRAY:
                        // In a YUV420sp buffer the first height rows are the luminance plane; for
                        // a 640x480 preview the buffer has 720 rows and rows 0 to 480 form the
                        // gray image, shared with the frame without copying.
                        int currentWidth = (int)getCameraView().getCurrentCameraPreviewSize().width;
                        int currentHeight = (int)getCameraView().getCurrentCameraPreviewSize().height;
                        convertedMat = frame.submat(0, currentHeight, 0, currentWidth);
                        break;
                }
                // Mirroring happens before rotation so the flip is applied on the frame's own
                // horizontal axis.
                adjustMatOrientationToCamera(convertedMat);
                adjustMatAngle(convertedMat);
                setMatToProcess(convertedMat);
            }
        });
    }

    /**
     * Draws on the calling thread; a result arriving while another is being drawn is released and
     * dropped instead of queued.
     */
    private void showRealTimeResult(Mat result){
        if(result != null){
            Bitmap bmp = null;
            if(isDrawingResult){
                System.out.println("Skipped: Still drawing. I was thread: " + Thread.currentThread().getName());
                result.release();
            }else{
                isDrawingResult = true;
                try{
                    // The bitmap takes the Mat's size; if the OpenCV conversion fails the error is
                    // logged and the bitmap is drawn as created.
                    bmp = Bitmap.createBitmap(result.cols(), result.rows(), Bitmap.Config.ARGB_8888);
                    Utils.matToBitmap(result, bmp);
                }catch(CvException e){Log.d("OpenCV", e.getMessage());}
                System.out.println("Gonna draw: " + result);

                // Cloned into lastProcessedMat before release, so the saved image survives the
                // release below.
                setLastProcessedMat(result);
                result.release();
                final Bitmap b = bmp;
                final SurfaceView res = (SurfaceView)((FrameLayout) fragmentRootView.findViewById(R.id.rootLinearLayout)).findViewById(R.id.surfaceViewResult);
                // lockCanvas gives null while the surface is not ready, and then the frame is
                // skipped.
                Canvas canvas = res.getHolder().lockCanvas();
                if(canvas != null){
                    canvas.drawColor(0, PorterDuff.Mode.CLEAR);
                    // The whole bitmap is stretched to the full canvas, so the aspect ratio
                    // follows the surface rather than the image.
                    canvas.drawBitmap(b, new Rect(0,0,b.getWidth(),b.getHeight()), new Rect(0,0,canvas.getWidth(), canvas.getHeight()), null);
                    res.getHolder().unlockCanvasAndPost(canvas);
                }
                isDrawingResult = false;
            }
        }
    }

    /**
     * Fills the result surface with black, replacing any drawn result.
     */
    public void clearScreenPreview(){
        final SurfaceView res = (SurfaceView)((FrameLayout) fragmentRootView.findViewById(R.id.rootLinearLayout)).findViewById(R.id.surfaceViewResult);
        Canvas canvas = res.getHolder().lockCanvas();
        canvas.drawColor(Color.BLACK);
        res.getHolder().unlockCanvasAndPost(canvas);
    }

    /**
     * Turns the image to match the current screen rotation: at ROTATION_0 a 640x480 frame becomes
     * 480x640, ROTATION_90 and ROTATION_180 leave it as is, and ROTATION_270 turns it 180 degrees.
     */
    private void adjustMatAngle(Mat mat){
        //Obtenemos la angulacion actual de la pantalla
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        //Rotamos hacia la angulacion actual la imagen en la matriz temporal
        switch (display.getRotation()){
            case Surface.ROTATION_0:
                Core.rotate(mat, mat, Core.ROTATE_90_CLOCKWISE);
                break;
            case Surface.ROTATION_90:
                break;
            case Surface.ROTATION_180:
                break;
            case Surface.ROTATION_270:
                Core.rotate(mat, mat, Core.ROTATE_180);
                break;
        }
    }

    /**
     * Stops the camera, converts the result and draws it on the UI thread; a result with zero
     * columns draws nothing.
     */
    private void showPhotoResult(Mat result){
        stopCamera();
        Bitmap bmp = null;
        if(result.cols() != 0){
            try{
                bmp = Bitmap.createBitmap(result.cols(), result.rows(), Bitmap.Config.ARGB_8888);
                Utils.matToBitmap(result, bmp);
            }catch(CvException e){Log.d("OpenCV", e.getMessage());}
            result.release();
            final Bitmap b = bmp;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final SurfaceView res = (SurfaceView)((FrameLayout) fragmentRootView.findViewById(R.id.rootLinearLayout)).findViewById(R.id.surfaceViewResult);
                    Canvas canvas = res.getHolder().lockCanvas();
                    if(canvas != null){
                        canvas.drawColor(0, PorterDuff.Mode.CLEAR);
                        canvas.drawBitmap(b, new Rect(0,0,b.getWidth(),b.getHeight()), new Rect(0,0,canvas.getWidth(), canvas.getHeight()), null);
                        res.getHolder().unlockCanvasAndPost(canvas);
                        // The flag is cleared only when a canvas was obtained and drawn.
                        isDrawingResult = false;
                    }
                }
            });
        }
    }

    private void stopCamera(){
        System.out.println("DESACTIVANDO CAMARA");
        cameraView.stopCamera();
    }

    /**
     * Switching to photo mode also launches the capture intent; the current input frame is copied
     * into photoFrame so later reruns start from an unchanged copy. Requires a frame to have been
     * received.
     */
    public Mat takePicture(){
        setCurrentMode(Mode.PHOTO_MODE);
        // The picture is the last frame handed to the processes.
        Mat lastFrame = getMatToProcess();
        photoFrame = new Mat();
        lastFrame.copyTo(photoFrame);
        return lastFrame;
    }

    /**
     * Photo and real-time results go through the same drawing path; an invalid result is released,
     * and other modes draw nothing.
     */
    protected void showResult(Mat result){
        switch(getCurrentMode()){
            case REAL_TIME_MODE:
                if(isValidMat(result)){
                    showRealTimeResult(result);
                }else{
                    result.release();
                }
                break;
            case PHOTO_MODE:
                if(isValidMat(result)){
                    showRealTimeResult(result);
                }else{
                    result.release();
                }
                break;
        }
    }


    public Mode getStartingMode() {
        return startingMode;
    }

    public void setStartingMode(Mode startingMode) {
        this.startingMode = startingMode;
    }

    @Override
    public void onPause(){
        super.onPause();
        stopCamera();
        if(cameraView.getCameraStatus() != CameraView.CameraStatus.OFF){
            cameraView.setCameraStatus(CameraView.CameraStatus.PAUSED);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Uses the OpenCV library bundled in the package when present, otherwise starts
        // asynchronous loading through the OpenCV Manager with the callback below.
        if (!OpenCVLoader.initDebug()) {
            Log.d("Bleh", "Internal OpenCV library not found. Using OpenCV Manager for initialization");
            OpenCVLoader.initAsync(OpenCVLoader.OPENCV_VERSION_3_0_0, getContext(), mLoaderCallback);
        } else {
            Log.d("Bleh", "OpenCV library found inside package. Using it!");
            mLoaderCallback.onManagerConnected(LoaderCallbackInterface.SUCCESS);
        }
        // Cleared so a draw left unfinished by the pause does not make every later frame be
        // skipped.
        isDrawingResult = false;
    }

    /*Permite arrancar todos aquellos modos necesarios*/
    protected void runMode(Mode mode){
        // Only real-time and photo modes start anything; the other modes do nothing here.
        switch(mode){
            case REAL_TIME_MODE:
                showRealTimeMode();
                break;
            case PHOTO_MODE:
                dispatchTakePictureIntent();
                showPhotoMode();
                break;
        }
    }

    private BaseLoaderCallback mLoaderCallback = new BaseLoaderCallback(getContext()) {
        @Override
        public void onManagerConnected(int status) {
            switch (status) {
                // Success only logs; no camera or processing is started from this callback.
                case LoaderCallbackInterface.SUCCESS: {
                    Log.i("OpenCV", "OpenCV loaded successfully");
                } break;
                default: {
                    // The callback was built before the fragment had a context; the base
                    // handler needs the activity.
                    mAppContext = getActivity();
                    super.onManagerConnected(status);
                } break;
            }
        }
    };

    public Mat getMatToProcess() {
        return matToProcess;
    }

    /**
     * Setting a new input triggers processing immediately, so each call costs one full pass
     * through the chain.
     */
    public void setMatToProcess(Mat matToProcess) {
        this.matToProcess = matToProcess;
        onMatToProcessChange();
    }

    /** Este metodo se llama cuando los parametros de una funcion cambian pero no estamos en modo tiempo real.
     * En este momento tenemos una imagen estatica (captured!) y es con ella con la que trabajaremos declarando
     * un nuevo MatToProcess y devolviendo un resultado acorde
     */
    protected void onFunctionParametersChange() {
        // Outside photo mode this does nothing; in photo mode a copy of photoFrame is used so the
        // chain never alters the stored frame.
        if(getCurrentMode() == Mode.PHOTO_MODE){
            Mat tmp = new Mat();
            photoFrame.copyTo(tmp);
            setMatToProcess(tmp);
        }
    }

    protected void onMatToProcessChange() {
        // With processes [A, B], B receives A's output and B's output is shown; with an empty
        // chain the input itself is shown.
        if(getMatToProcess() != null && isValidMat(getMatToProcess())){
            Mat result = getMatToProcess();
            //Lo enviamos de uno en uno a la cadena de procesos
            for(ImageProcess i : getImageProcessArray()) {
                try {
                    result = i.process(result);
                } catch (Exception e) {
                    // A failed step drops the frame rather than show an unprocessed image.
                    e.printStackTrace();
                    return;
                }
            }
            showResult(result);
        }else{
            System.out.println("Mat was discarded!!");
        }
    }

    private boolean isValidMat(Mat m){
        // A Mat is usable only with at least one row and one column; for example 0x480 is
        // rejected.
        return (m != null && m.cols() > 0 && m.rows() > 0);
    }

    public CameraView getCameraView() {
        return cameraView;
    }

    public void setCameraView(CameraView cameraView) {
        this.cameraView = cameraView;
    }

    protected View.OnTouchListener getCameraOnTouchListener(){
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Only ACTION_DOWN clears and hides the custom function panel; returning true
                // consumes every touch, so the surface keeps receiving the rest of the gesture.
                switch (motionEvent.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        System.out.println("TOUCHED!!!");
                        LinearLayout cfl = (LinearLayout)fragmentRootView.findViewById(R.id.customFunctionLayout);
                        cfl.removeAllViews();
                        cfl.setVisibility(View.GONE);
                        break;
                }
                return true;
            }
        };
    }

    //Actualizamos el titulo de la actionbar según el modo al que estemos.
    public void updateActionbarTitle(){
        System.out.println("The current mode is: "+getCurrentMode());
        // Reads getCurrentMode, so before any mode change the starting mode's title is shown; INIT
        // and CAMERA_MODE leave the title unchanged.
        switch(getCurrentMode()){
            case REAL_TIME_MODE:
                ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(R.string.realtimemode);
                break;
            case PHOTO_MODE:
                ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(R.string.photomode);
                break;
            case IMAGE_MODE:
                ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(R.string.imagemode);
                break;
            default:
                break;
        }
    }

    private void createSpaceColorAlert(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        final CharSequence[] spaceColors = {"RGB", "GRAY SCALE"};
        builder.setTitle(getString(R.string.change_spacecolor));
        // The chosen row index maps to the color in the switch below: 0 is RGB and 1 is gray.
        builder.setSingleChoiceItems(spaceColors, currentSpaceColor.ordinal(), new DialogInterface.OnClickListener(){
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                // A black overlay covers the screen first, and the change is applied 500 ms later
                // on the main thread.
                final View messageScreen = showFullscreenMessage("Configurando...");
                dialog.dismiss();
                //Retraso artificial de 500 ms
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getContext(), String.valueOf(spaceColors[which]) + " seleccionado.", Toast.LENGTH_LONG).show();
                        switch(which){
                            case 0:
                                currentSpaceColor = SpaceColor.Color.RGB;
                                break;
                            case 1:
                                currentSpaceColor = SpaceColor.Color.GRAY;
                                break;
                        }
                        // Each process is notified after the color changes, so that any listener
                        // it holds can rebuild its input with the new color.
                        for(ImageProcess im : getImageProcessArray()){
                            im.onParameterChange();
                        }
                        ((ViewGroup)messageScreen.getParent()).removeView(messageScreen);
                    }
                },500);
            }
        });
        builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void createResolutionAlert(){

        DeviceInfo device = DeviceInfo.getInstance();
        // Sizes are looked up in the device's camera features by the id of the camera in use.
        Integer currentCameraId = getCameraView().getCameraId();

        if(currentCameraId != null){
            CameraFeatures cf = device.getCameraFeatures().get(currentCameraId);
            final CharSequence[] previewResolutions = cf.sizeListToCharSequence(cf.getCameraPreviewSizes());
            CharSequence[] photoResolutions = cf.sizeListToCharSequence(cf.getCameraPhotoSizes());
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            // Real-time mode lists preview sizes and applies the choice after a 500 ms overlay;
            // photo mode lists photo sizes and applies the choice at once; other modes get a
            // dialog with only the cancel button.
            switch(getCurrentMode()){
                case REAL_TIME_MODE:
                    builder.setTitle(getString(R.string.previewresolution));
                    builder.setSingleChoiceItems(previewResolutions, getCameraView().getPreviewResolutionId(), new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            final View messageScreen = showFullscreenMessage(getString(R.string.configuring_camera));
                            dialog.dismiss();
                            //Retraso artificial de 500 ms
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    getCameraView().setPreviewResolutionId(which);
                                    Toast.makeText(getContext(), String.valueOf(previewResolutions[which]) + " "+ getString(R.string.selected_picked), Toast.LENGTH_LONG).show();
                                    ((ViewGroup)messageScreen.getParent()).removeView(messageScreen);
                                }
                            },500);
                        }
                    });
                    break;
                case PHOTO_MODE:
                    builder.setTitle(getString(R.string.photoresolution));
                    builder.setSingleChoiceItems(photoResolutions, getCameraView().getPhotoResolutionId(), new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getCameraView().setPhotoResolutionId(which);
                            Toast.makeText(getContext(), String.valueOf(photoResolutions[which])+" seleccionado.",Toast.LENGTH_LONG).show();
                            dialog.dismiss();
                        }
                    });
                    break;
            }
            builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Funcion que notifica al usuario de un proceso de manera asincrona
     * @param message Mensaje a mostrar mientras se ejecuta el codigo pesado
     * @return devuelve el view del layout que se ha añadido con el mensaje
     */
    public View showFullscreenMessage(String message){
        // Adds a black full-size layout with the centered message to the activity's content_frame;
        // the caller must remove the returned view when done.
        FrameLayout contentFrame = (FrameLayout) getActivity().findViewById(R.id.content_frame);
        LinearLayout backgroundLayout = new LinearLayout(getContext());
        backgroundLayout.setBackgroundColor(Color.BLACK);
        backgroundLayout.setOrientation(LinearLayout.VERTICAL);
        backgroundLayout.setGravity(Gravity.CENTER);
        backgroundLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        TextView t = new TextView(getContext());
        t.setTextColor(Color.WHITE);
        t.setText(message);
        t.setGravity(Gravity.CENTER);
        backgroundLayout.addView(t);
        contentFrame.addView(backgroundLayout);
        //Resumiendo, montamos un nuevo frame que abarque todo y le añadimos un texto
        return backgroundLayout;
    }

    /**
     * Funcion que notifica al usuario de un proceso de manera asincrona
     * @param messages El array de String o mensajes a mostrar
     * @return devuelve el view del layout que se ha añadido con los mensajes
     */
    public View showErrorMessages(ArrayList<String> messages){
        // Builds one centered white line per message on black, tagged with ERROR_MESSAGE_ID so
        // clearErrorMessages can remove it.
        FrameLayout contentFrame = (FrameLayout) getActivity().findViewById(R.id.camera_output_root);
        LinearLayout backgroundLayout = new LinearLayout(getContext());
        backgroundLayout.setId(ERROR_MESSAGE_ID);
        backgroundLayout.setBackgroundColor(Color.BLACK);
        backgroundLayout.setOrientation(LinearLayout.VERTICAL);
        backgroundLayout.setGravity(Gravity.CENTER);
        backgroundLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        for(String m : messages){
            TextView t = new TextView(getContext());
            t.setTextColor(Color.WHITE);
            t.setText(m);
            t.setGravity(Gravity.CENTER);
            backgroundLayout.addView(t);
        }

        LinearLayout cfl = (LinearLayout)getActivity().findViewById(R.id.customFunctionLayout);
        // Inserted one position before the custom function layout: if it is child 3, the overlay
        // goes to index 2 and so sits under that layout; if it is child 0, index -1 appends at the
        // end.
        int indexCfl = ((ViewGroup)cfl.getParent()).indexOfChild(cfl);

        contentFrame.addView(backgroundLayout, indexCfl - 1);
        return backgroundLayout;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        System.out.println("PULSADO EL: "+item);
        boolean handled;
        switch (item.getItemId()) {
            // The toolbar's home icon opens the navigation drawer from the start edge.
            case android.R.id.home:
                System.out.println("PULSADOOOOOOOOOOOOOOOOOOO");
                drawerLayout.openDrawer(Gravity.START);
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    public boolean isCustomMenuEnabled() {
        return customMenuEnabled;
    }

    public void setCustomMenuEnabled(boolean customMenuEnabled) {
        this.customMenuEnabled = customMenuEnabled;
    }

    public Mode getCurrentMode() {
        // Until the first setCurrentMode, currentMode is INIT and the starting mode is reported
        // instead; with no starting mode, INIT is returned.
        if(currentMode == Mode.INIT && getStartingMode() != null){
            return getStartingMode();
        }
        return currentMode;
    }

    /*Este metodo se llamará cada vez que
     * el usuario cambie de modo en el menu desplegable
     */
    public void setCurrentMode(Mode currentMode) {
        this.currentMode = currentMode;
        switch(currentMode){
            case REAL_TIME_MODE:
                runMode(Mode.REAL_TIME_MODE);
                break;
            case PHOTO_MODE:
                runMode(Mode.PHOTO_MODE);
                break;
        }
    }

    private void clearErrorMessages(){
        // The overlay is looked up by id across the whole activity; when none is shown nothing
        // happens.
        LinearLayout layout = (LinearLayout)getActivity().findViewById(ERROR_MESSAGE_ID);
        if(layout != null){
            ((ViewGroup)layout.getParent()).removeView(layout);
        }
    }
    /* INTENTS TO GET PHOTOS ==============================================================================================================================
     * 	Este fragmento de código se encarga de establecer la posibilidad de capturar una imagen
     * desde la cámara del smartphone y devolverla para poder ser cargada, con lo que se independiza
     * en todo momento el código que tiene que ver con el background.
     *
    */

    //Datos y enums utilizados para lanzar intents de foto
    String mCurrentPhotoPath = "";
    /**
     * PHOTO_INTENT means a capture returned successfully and the file at mCurrentPhotoPath should
     * be loaded on the next surface change; returning to real-time mode sets it back to NONE.
     */
    public enum ActivityResultType{
        NONE,
        PHOTO_INTENT;
    }
    private ActivityResultType activityResultType = ActivityResultType.NONE;

    /**
     * Launches the camera app only when one can handle the intent and the temporary file was
     * created; otherwise nothing is launched and the mode stays photo. Request code 1 is matched
     * in onActivityResult.
     */
    private void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The file is shared through a FileProvider content URI under the given authority,
                // which must match the provider declared by the app.
                Uri photoURI = FileProvider.getUriForFile(getContext(),
                        "es.ixveza.fileprovider",
                        photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, 1);
            }
        }
    }
    private File createImageFile() throws IOException {
        // Create an image file name
        String imageFileName = "JPEG_temp";
        File storageDir = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // createTempFile inserts a unique number between prefix and suffix, giving a name such as
        // JPEG_temp123.jpg in the app's external pictures folder; each call makes a new file.
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
        // Save a file: path for use with ACTION_VIEW intents
        mCurrentPhotoPath = image.getAbsolutePath();
        return image;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        System.out.println("SE HA DISPARADO ON ACTIVITY RESULT");
        if (requestCode == 1) {
            if(resultCode == Activity.RESULT_OK){
                try{
                    activityResultType = ActivityResultType.PHOTO_INTENT;
                }
                catch(Exception e){
                    e.printStackTrace();
                }
            }
        }
    }

    public Mat getLoadedMat() {
        return loadedMat;
    }

    public void setLoadedMat(Mat loadedMat) {
        this.loadedMat = loadedMat;
    }

    public Bitmap getLoadedBitmap() {
        return loadedBitmap;
    }

    public void setLoadedBitmap(Bitmap loadedBitmap) {
        this.loadedBitmap = loadedBitmap;
    }

    public Mat getLastProcessedMat() {
        return lastProcessedMat;
    }

    /**
     * Stores a clone so the caller may release its Mat right away, as showRealTimeResult does, and
     * releases the previous clone first.
     */
    public void setLastProcessedMat(Mat m) {
        if(lastProcessedMat != null){
            lastProcessedMat.release();
        }
        lastProcessedMat = m.clone();
    }
}
