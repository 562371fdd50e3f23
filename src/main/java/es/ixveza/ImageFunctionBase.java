package es.ixveza;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import es.ixveza.models.CameraFeatures;
import es.ixveza.models.CustomSubMenu;
import es.ixveza.models.DeviceInfo;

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
 * Abstract fragment that shows the camera and sends each frame or snapshot to process(Mat).
 * Subclasses supply process, resetImageFunctionVariables and setImageFunctionMenu. Results are
 * drawn according to the current mode.
 */
public abstract class ImageFunctionBase extends Fragment {

    /**
     * Static, so one list is shared by every instance and outlives any single fragment.
     */
    public static ArrayList<Long> tiempos = new ArrayList<>();
    CustomSubMenu customSubMenu;
    protected View fragmentRootView;
    protected Mode startingMode;

    Mat mRgba;
    Mat mYuv;

    private Toolbar appbar;
    private DrawerLayout drawerLayout;
    private NavigationView navView;

    private View cameraRootView = null;
    private Mat matToProcess = null;
    /**
     * Gates showRealTimeResult so that at most one frame is drawn at a time.
     * resetCameraOutputViews, showPhotoResult and onResume clear it.
     */
    private boolean isDrawingResult = false;
    /**
     * Holds a copy of the snapshot so that onFunctionParametersChange can reprocess from an
     * untouched frame.
     */
    private Mat photoFrame = null;
    protected long lastProcessTime = 0;

    // Menu items
    private final int ID_IMAGE_FUNCTION_MENU = 1;

    public enum Mode {
        INIT, CAMERA_MODE, PHOTO_MODE, REAL_TIME_MODE, IMAGE_MODE
    }
    /** Shows optional menu specific to the image processing function.
     *
     * @param menu        The options menu in which you place your items.
     * @param itemsGroup  The group the custom menus will be into.
     * @param firstId     The first ID the menus will have. The others will increment from here on.
     */
    protected abstract void setImageFunctionMenu(Menu menu, int itemsGroup, int firstId);
    private FunctionController fc;
    boolean customMenuEnabled = false;

    /** This method is always called right after changing current mode.
     *
     *  Any operation related with the current mode should be implemented inside of it.
     */
    protected abstract void resetImageFunctionVariables();
    /**
     * Stays INIT until a mode is set. Until then getCurrentMode reports startingMode.
     */
    private Mode currentMode = Mode.INIT;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Inflated once with no parent, so the same camera view can be attached to the fragment
        // root later by showCameraMode or showRealTimeMode.
        cameraRootView = getActivity().getLayoutInflater().inflate(R.layout.camera_output_layout, null);
        cameraView = new CameraView(getContext(), Camera.CameraInfo.CAMERA_FACING_BACK);
        frameLayoutCameraOutput = (FrameLayout)cameraRootView.findViewById(R.id.camera_view);
        frameLayoutCameraOutput.addView(cameraView);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        fragmentRootView = inflater.inflate(R.layout.image_function_fragment_layout, container, false);

        // fragmentRootView must be assigned first, because the mode views look up rootLinearLayout
        // inside it.
        runMode(getStartingMode());

        SurfaceView res = (SurfaceView)((FrameLayout)fragmentRootView.findViewById(R.id.rootLinearLayout)).findViewById(R.id.surfaceViewResult);
        res.setOnTouchListener(getCameraOnTouchListener());

        // Usamos la ToolBar como action bar
        appbar = (Toolbar) fragmentRootView.findViewById(R.id.my_toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(appbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_nav_menu);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Needed so that onOptionsItemSelected receives the home button that opens the drawer.
        setHasOptionsMenu(true);

        drawerLayout = (DrawerLayout) fragmentRootView.findViewById(R.id.drawer_layout);
        drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                // Moves the drawer above the camera surface and then the toolbar above the drawer.
                // The requestLayout calls make the new child order take effect.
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
        navView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.menu_camera_mode:
                        setCurrentMode(Mode.CAMERA_MODE);
                        menuItem.setChecked(true);
                        updateActionbarTitle();
                        break;
                    case R.id.menu_real_time_mode:
                        setCurrentMode(Mode.REAL_TIME_MODE);
                        menuItem.setChecked(true);
                        updateActionbarTitle();
                        break;
                    case R.id.menu_change_camera:
                        System.out.println("Trying to play front camera..");
                            // Any camera id other than the back camera switches back to the back
                            // camera.
                            if(getCameraView().getCameraId() == Camera.CameraInfo.CAMERA_FACING_BACK)
                                getCameraView().setCameraId(Camera.CameraInfo.CAMERA_FACING_FRONT);
                            else getCameraView().setCameraId(Camera.CameraInfo.CAMERA_FACING_BACK);
                        break;
                    case R.id.menu_change_resolution:
                        createResolutionAlert();
                        break;
                    default:
                        break;
                }

                // Every item closes the drawer and consumes the event, including ids not handled
                // above.
                drawerLayout.closeDrawers();
                return true;
            }
        });
        // Read only here, so calling setCustomMenuEnabled after the view exists has no effect
        // until the view is recreated.
        if(isCustomMenuEnabled())
            addCustomMenus();

        return fragmentRootView;
    }

    public void addCustomMenus()
    {
        // fc must be set through setFunctionController first. The custom items start at id 1
        // inside functionMenuGroup.
        fc.setImageFunctionMenu(navView.getMenu(), R.id.functionMenuGroup, ID_IMAGE_FUNCTION_MENU);
    }

    public void hideCustomMenus() {
        // Only the item whose id is exactly ID_IMAGE_FUNCTION_MENU is affected. It is null when no
        // custom menu was added.
        MenuItem m = navView.getMenu().findItem(ID_IMAGE_FUNCTION_MENU);
        if(m != null)
            m.setVisible(false);
    }

    public void showCustomMenus() {
        MenuItem m = navView.getMenu().findItem(ID_IMAGE_FUNCTION_MENU);
        if(m != null)
            m.setVisible(true);
    }

    /** Provides the Function Controller of the Main Activity to access some of the resources offered
     *  such as Main Menu, etc.
     */
    public void setFunctionController(FunctionController fc) {
        this.fc = fc;
    }
    public FunctionController getFunctionController() {
        return fc;
    }

    private void resetCameraOutputViews() {
        // On the UI thread this runnable runs at once, so showCameraMode's own views are added
        // after the clearing.
        getActivity().runOnUiThread(new Runnable(){
            public void run() {
                FrameLayout root = (FrameLayout)fragmentRootView.findViewById(R.id.rootLinearLayout);
                root.removeAllViews();
                // Kept invisible until the global layout listener in showCameraMode makes it
                // visible again.
                root.setVisibility(View.INVISIBLE);
                isDrawingResult = false;
            }
        });
    }

    public void showCameraMode() {

        // La camara y el modo fotografico deben estar disponibles empre la una de la otra

        // Paramos la camara y borramos todas las vistas para empezar de cero
        stopCamera();
        resetCameraOutputViews();
        final FrameLayout root = (FrameLayout)fragmentRootView.findViewById(R.id.rootLinearLayout);

        // Colocamos el output del objeto correspondiente
        root.addView(cameraRootView);

        // Esto sirve para detectar cuando la vista ya esta dibujada, y una vez que lo este podremos
        // mostrar las vistas invisibles y manejar sin riesgo de bloqueos o NullPointerExceptions

        ViewTreeObserver vto = root.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed on the first callback, so the code below runs once for each
                // showCameraMode call.
                root.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                System.out.println("TERMINADO DE DIBUJAR CHILD!!! AHORA MOSTRAMOS");
                root.setVisibility(View.VISIBLE);
                final ImageButton ib = (ImageButton)fragmentRootView.findViewById(R.id.imageButtonCamera);
                ib.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Mat picture = takePicture();
                        setMatToProcess(picture);
                        // Hidden after one shot. A new showCameraMode call is needed to take
                        // another.
                        ib.setVisibility(View.GONE);
                    }
                });
            }
        });

        // Cargamos OpenCV
        if (!OpenCVLoader.initDebug()) {
            // With no bundled native library, loading goes through the OpenCV Manager, and
            // mLoaderCallback runs once the manager answers. Otherwise the callback is called
            // directly, so both paths end in onManagerConnected.
            Log.d("Bleh", "Internal OpenCV library not found. Using OpenCV Manager for initialization");
            OpenCVLoader.initAsync(OpenCVLoader.OPENCV_VERSION_3_0_0, getContext(), mLoaderCallback);
        } else {
            Log.d("Bleh", "OpenCV library found inside package. Using it!");
            mLoaderCallback.onManagerConnected(LoaderCallbackInterface.SUCCESS);
        }

    }

    private void adjustMatOrientation(Mat m) {
        // Flip code 1 flips around the vertical axis. This applies only to the front camera.
        if(cameraView.getCurrentCameraInfo().facing == Camera.CameraInfo.CAMERA_FACING_FRONT) { // flip
            // flip 'mRgba'
            Core.flip(mRgba, mRgba, 1);
        }
    }

    public void showRealTimeMode() {
        final FrameLayout root = (FrameLayout)fragmentRootView.findViewById(R.id.rootLinearLayout);
        frameLayoutFragment = root;
        // El modo real time muestra el objeto pero NO genera salida como foto
        // A partir de que se debe estar mostrando una imagen en tiempo real también
        // se puede considerar como un caso especial de CAMERA_MODE

        // Cargamos el ImageButton para tomar la foto
        final ImageButton ib = (ImageButton)cameraRootView.findViewById(R.id.imageButtonCamera);
        // INVISIBLE keeps the button's layout space, unlike GONE.
        ib.setVisibility(View.INVISIBLE); // no nos interesa en realtime

        // Callback que se ejecuta cada vez que recibe un frame de la camara
        // Aqui es donde podremos manejar el procesamiento de la imagen en tiempo real
        cameraView.setOnFrameListener(new CameraView.OnFrameListener() {
            @Override
            public void run(Mat frame) {

                // A new Mat is made for every frame. showRealTimeResult releases the Mat it is
                // given.
                mRgba = new Mat();
                // dstCn 4 gives a four-channel Mat, which matToBitmap can copy into an ARGB_8888
                // bitmap.
                Imgproc.cvtColor(frame, mRgba, Imgproc.COLOR_YUV420sp2RGB, 4);

                adjustMatOrientation(mRgba);

                // Triggers process(Mat) at once, on the thread that delivered the frame.
                setMatToProcess(mRgba);

            }
        });

        // Colocamos el frameview de la camara. A camera view still attached by an earlier mode is
        // detached first, since a view can have only one parent.
        root.removeView(cameraRootView);
        root.addView(cameraRootView);
        root.setVisibility(View.VISIBLE);

        final SurfaceView resultSurface = (SurfaceView)cameraRootView.findViewById(R.id.surfaceViewResult);
        // Places the result surface above the camera's own surface within the window.
        resultSurface.setZOrderMediaOverlay(true);

        resultSurface.invalidate();
    }



    // TODO: ADAPTARLO PARA CUALQUIER TIPO DE ORIENTACION
    private void showRealTimeResult(Mat result) {

        Bitmap bmp = null;

        // TODO ENCONTRAR UNA SOLUCION MENOS TOSCA, ESTO ES SOLO UN PARCHE!
        if(isDrawingResult) {
            // A frame that arrives while another is still being drawn is dropped and its Mat
            // released, so frames never queue up.
            System.out.println("Skipped: Still drawing. I was thread: " + Thread.currentThread().getName());
            result.release();
            return;
        } else {
            isDrawingResult = true;
        }

        // Adaptamos el angulo del Mat
        adjustMatAngle(result);

        try {
            // The bitmap is sized after adjustMatAngle. For example, a 640x480 frame rotated 90°
            // becomes a 480x640 bitmap.
            bmp  = Bitmap.createBitmap(result.cols(), result.rows(), Bitmap.Config.ARGB_8888);
            Utils.matToBitmap(result, bmp);
        } catch (CvException e){Log.d("OpenCV", e.getMessage());}

        System.out.println("Gonna draw: " + result);
        // The bitmap holds its own copy of the pixels, so the Mat can be released before drawing.
        result.release();
        final Bitmap b = bmp;

        final SurfaceView res = (SurfaceView)((FrameLayout)fragmentRootView.findViewById(R.id.rootLinearLayout)).findViewById(R.id.surfaceViewResult);

        // This draws straight into the SurfaceHolder from the calling thread. lockCanvas returns
        // null while the surface is not ready, and the frame is then skipped.
        Canvas canvas = res.getHolder().lockCanvas();
        if (canvas != null) {
            canvas.drawColor(0, PorterDuff.Mode.CLEAR); // borramos canvas
            // The bitmap is stretched to fill the whole canvas without keeping its aspect ratio.
            // For example, 480x640 drawn onto 1080x1920 is scaled 2.25 horizontally and 3
            // vertically.
            canvas.drawBitmap(b, new Rect(0, 0, b.getWidth(), b.getHeight()), new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
            res.getHolder().unlockCanvasAndPost(canvas);
        }
        // Cleared even when no canvas was obtained, so a missing surface never blocks later
        // frames.
        isDrawingResult = false;
    }

    public void clearScreenPreview() {
        SurfaceView res = (SurfaceView)((FrameLayout)fragmentRootView.findViewById(R.id.rootLinearLayout)).findViewById(R.id.surfaceViewResult);
        Canvas canvas = res.getHolder().lockCanvas();
        // Fills with opaque black, whereas the result drawers clear to transparent.
        canvas.drawColor(Color.BLACK);
        res.getHolder().unlockCanvasAndPost(canvas);
    }

    /** Ajusta el angulo de un Mat segun la orientacion actual del dispositivo.
     */
    private void adjustMatAngle(Mat mat) {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        // Rotates in place. ROTATION_0 turns the Mat 90° clockwise, ROTATION_270 turns it 180°,
        // and ROTATION_90 and ROTATION_180 leave it unchanged.
        switch(display.getRotation())
        {
            case Surface.ROTATION_0: {
                Core.rotate(mat, mat, Core.ROTATE_90_CLOCKWISE);
                break;
            }
            case Surface.ROTATION_180: {

                break;
            }
            case Surface.ROTATION_270: {
                Core.rotate(mat, mat, Core.ROTATE_180);
                break;
            }
            case Surface.ROTATION_90: { // Landscape

            }
        }

    }

    private void showPhotoResult(Mat result) {

        // Detenemos la camara
        stopCamera();

        // El resultado es un Mat, por tanto debemos convertirlo en Bitmap xq SurfaceView solo
        // puede mostrar bitmap (IMPORTANTE). Luego podemos convertirlo en cualquier otro formato
        // segun nuestras necesidades.
        Bitmap bmp = null;

        // An empty result returns here without drawing and without releasing the Mat. The camera
        // has already been stopped.
        if(result.cols() == 0)
            return;

        try {
            bmp  = Bitmap.createBitmap(result.cols(), result.rows(), Bitmap.Config.ARGB_8888);
            Utils.matToBitmap(result, bmp);
        } catch (CvException e){Log.d("OpenCV", e.getMessage());}

        result.release();
        final Bitmap b = bmp;

        // Ejecutamos la parte de la interfaz grafica en un runOnUiThread() para evitar excepciones
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SurfaceView res = (SurfaceView)((FrameLayout)fragmentRootView.findViewById(R.id.rootLinearLayout)).findViewById(R.id.surfaceViewResult);

                Canvas canvas = res.getHolder().lockCanvas();
                if (canvas != null) {
                    canvas.drawColor(0, PorterDuff.Mode.CLEAR); // borramos canvas
                    canvas.drawBitmap(b, new Rect(0, 0, b.getWidth(), b.getHeight()), new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
                    res.getHolder().unlockCanvasAndPost(canvas);
                    // Cleared only when a canvas was obtained.
                    isDrawingResult = false;
                }
            }
        });
    }


    // -------------------------<camera_methods>------------------------

    private CameraView cameraView = null;

    // LA CAMARA DESACTIVARLA
    private void stopCamera() {
        System.out.println("DESACTIVANDO CAMARA");
        cameraView.stopCamera();
    }

    private BaseLoaderCallback mLoaderCallback = new BaseLoaderCallback(getContext()) {
        @Override
        public void onManagerConnected(int status) {
            switch (status) {
                // Only SUCCESS is handled here. Every other status goes to the base
                // implementation.
                case LoaderCallbackInterface.SUCCESS:
                {
                    Log.i("OpenCV", "OpenCV loaded successfully");
                } break;
                default:
                {
                    // The callback was built before the fragment had a context; the base
                    // handler needs the activity.
                    mAppContext = getActivity();
                    super.onManagerConnected(status);
                } break;
            }
        }
    };

    private Camera mCamera = null;
    private FrameLayout frameLayoutFragment;
    private FrameLayout frameLayoutCameraOutput;

    /** Hace una foto con la camara y devuelve el Mat asociado
     */
    public Mat takePicture() {
        // PHOTO_MODE sends later results to showPhotoResult. setCurrentMode builds no views for
        // this mode. The picture is the last frame the camera delivered.
        setCurrentMode(Mode.PHOTO_MODE);
        Mat lastFrame = mRgba;
        photoFrame = new Mat();
        lastFrame.copyTo(photoFrame);
        return lastFrame;
    }

    // -------------------------<camera_methods>------------------------


    /** This is important!
     *  It is implemented as a template method so any type of results are allowed such as Mat or
     *  other stuff. For this purpose, every subclass MUST extend this JavaDoc declaring which
     *  type of objects will be accepted by the method below.
     *
     */
    protected void showResult(Mat result) {
        // CAMERA_MODE, IMAGE_MODE and INIT ignore the result, and its Mat is not released.
        switch(getCurrentMode()) {
            case REAL_TIME_MODE: {
                showRealTimeResult(result);
                break;
            }
            case PHOTO_MODE: {
                showPhotoResult(result);
                break;
            }
        }
    }

    public Mode getStartingMode() {
        return startingMode;
    }

    public void setStartingMode(Mode startingMode) {
        this.startingMode = startingMode;
    }

    /** Note that it is important to pause the camera when fragment pauses to release the resources
     *  if any.
     */
    @Override
    public void onPause() {
        super.onPause();
        // The camera is stopped before its status is marked PAUSED.
        stopCamera();
        cameraView.setCameraStatus(CameraView.CameraStatus.PAUSED);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Cargamos OpenCV
        if (!OpenCVLoader.initDebug()) {
            Log.d("Bleh", "Internal OpenCV library not found. Using OpenCV Manager for initialization");
            OpenCVLoader.initAsync(OpenCVLoader.OPENCV_VERSION_3_0_0, getContext(), mLoaderCallback);
        } else {
            Log.d("Bleh", "OpenCV library found inside package. Using it!");
            mLoaderCallback.onManagerConnected(LoaderCallbackInterface.SUCCESS);
        }
        // Clears a flag that may have been left set when the fragment paused mid-draw, which would
        // otherwise block drawing of every later frame.
        isDrawingResult = false;
    }

    /** It can be dangerous to call this method out of UI thread. Consider run it on Handler.
     *
     * @param mode
     */
    protected void runMode(final Mode mode) {

        // Runs on every mode switch, including the first, before the mode's views are built. By
        // then currentMode already holds the new mode.
        resetImageFunctionVariables();

        switch (mode) {
            case REAL_TIME_MODE: {
                showRealTimeMode();
                break;
            }
            case CAMERA_MODE: {
                showCameraMode();
                break;
            }
            // PHOTO_MODE, IMAGE_MODE and INIT build no views.
            default:
        }
    }

    public Mat getMatToProcess() {
        return matToProcess;
    }

    // dispara el evento
    public void setMatToProcess(Mat matToProcess) {
        // Processing runs synchronously on the caller's thread, which in real time mode is the
        // frame callback.
        this.matToProcess = matToProcess;
        onMatToProcessChange();
    }

    /** The purpose of this method is usually to call onMatToProcessChange() after resetting the
     *  function parameters. This method will call onMatToProcessChange() in photo mode and other
     *  implementation on other modes such as real time mode ( Note that it makes no sense to call
     *  onMatToProcessChange() in real time mode because the processing occurs at a frame rate).
     *
     */
    protected void onFunctionParametersChange() {
        // Only photo mode reprocesses. A fresh copy is passed each time, so process may change or
        // release it without losing photoFrame.
        if(getCurrentMode() == Mode.PHOTO_MODE) {
            Mat tmp = new Mat();
            photoFrame.copyTo(tmp);
            setMatToProcess(tmp);
        }
    }

    /** This method will be called always when a new frame is obtained on real time mode, or after
     *  the snapshot is taken on photo mode for processing.
     */
    protected abstract void process(Mat mat);

    protected void onMatToProcessChange() {
        // Null Mats and Mats with zero rows or columns never reach process.
        if(getMatToProcess() != null && isValidMat(getMatToProcess())){
            process(getMatToProcess());
        } else System.out.println("Mat was discarded!!");
    }

    /** Returns true if the Mat is not null and both the number of columns and the number of rows
     *  are greater than zero.
     */
    private boolean isValidMat(Mat m) {
        return m != null && m.cols() > 0 && m.rows() > 0;
    }


    public CameraView getCameraView() {
        return cameraView;
    }



    public void setCameraView(CameraView cameraView) {
        // Replacing the view after onCreate does not put the new one into frameLayoutCameraOutput.
        this.cameraView = cameraView;
    }

    // Al tocar la salida se vacia y oculta el layout de la funcion personalizada
    protected View.OnTouchListener getCameraOnTouchListener() {
        // Returning true consumes the whole gesture. Only ACTION_DOWN clears and hides the custom
        // function layout.
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch(motionEvent.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        System.out.println("TOUCHED!!!");
                        LinearLayout cfl = (LinearLayout)fragmentRootView.findViewById(R.id.customFunctionLayout);
                        cfl.removeAllViews();
                        cfl.setVisibility(View.GONE);
                }
                return true;
            }
        };
    }
    public void updateActionbarTitle() {
        System.out.println("The current mode is: " + getCurrentMode());
        // INIT leaves the title unchanged.
        switch (getCurrentMode()) {
            case REAL_TIME_MODE: {
                ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.realtimemode);
                break;
            }
            case PHOTO_MODE: {
                ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.photomode);
                break;
            } case CAMERA_MODE: {
                ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.cameramode);
                break;
            }
            case IMAGE_MODE: {
                ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.imagemode);
                break;
            }
        }
    }

    private void createResolutionAlert() {

        DeviceInfo device = DeviceInfo.getInstance();
        Integer currentCameraId = getCameraView().getCameraId();
        // With no current camera id, no dialog is shown.
        if(currentCameraId == null) return;
        // Camera features are looked up by camera id.
        CameraFeatures cf = device.getCameraFeatures().get(currentCameraId);
        final CharSequence[] previewResolutions = cf.sizeListToCharSequence(cf.getCameraPreviewSizes());
        final CharSequence[] photoResolutions = cf.sizeListToCharSequence(cf.getCameraPhotoSizes());

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        switch (getCurrentMode()) {
            case REAL_TIME_MODE:
                builder.setTitle(getString(R.string.previewresolution));
                // The preselected entry is the id stored in fc. The chosen index is stored back as
                // the new id.
                builder.setSingleChoiceItems(previewResolutions, fc.getPreviewResolutionId(), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, final int which) {

                        // The overlay is shown and the dialog dismissed first. The change is
                        // applied 500 ms later, and then the overlay is removed through its
                        // parent.
                        final View messageScreen = showFullscreenMessage("Configurando cámara...");
                        dialog.dismiss();
                        // Created inside a dialog click callback, so this Handler posts to the UI
                        // thread's looper.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                fc.setPreviewResolutionId(which);
                                Toast.makeText(getContext(),
                                        previewResolutions[which] + " seleccionado.",
                                        Toast.LENGTH_LONG).show();
                                ((ViewGroup) messageScreen.getParent()).removeView(messageScreen);
                            }
                        }, 500);
                    }
                });
                break;
            // In CAMERA_MODE and IMAGE_MODE the dialog has neither a title nor a list, only the
            // cancel button.
            case PHOTO_MODE:
                builder.setTitle(getString(R.string.photoresolution));
                builder.setSingleChoiceItems(photoResolutions, fc.getPhotoResolutionId(), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        fc.setPhotoResolutionId(which);
                        Toast.makeText(getContext(),
                                photoResolutions[which] + " seleccionado.",
                                Toast.LENGTH_LONG).show();
                        dialog.dismiss();
                    }
                });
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

    /** Makes the current fragment unusable showing an overlay in fullscreen. Note that it is
     *  needed to keep a reference to the View returned in order to hide the overlay again.
     *
     *  This screen is suitable to show a loading, a process running on background, etc.
     *
     * @param s
     * @return
     */
    public View showFullscreenMessage(String s) {
        // Added to the activity's content_frame, so it covers the fragment and its toolbar. The
        // caller must keep the returned view and remove it from its parent.
        FrameLayout contentFrame = (FrameLayout)getActivity().findViewById(R.id.content_frame);
        LinearLayout backgroundLayout = new LinearLayout(getContext());
        backgroundLayout.setBackgroundColor(Color.BLACK);
        backgroundLayout.setOrientation(LinearLayout.VERTICAL);
        backgroundLayout.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        backgroundLayout.setLayoutParams(params);

        TextView t = new TextView(this.getContext());
        t.setTextColor(Color.WHITE);
        t.setText(s);
        t.setGravity(Gravity.CENTER);
        backgroundLayout.addView(t);
        contentFrame.addView(backgroundLayout);
        return backgroundLayout;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        System.out.println("PULSADO EL: " + item);
        switch (item.getItemId()) {
            case android.R.id.home:
                System.out.println("PULSADOOOOOOOOOOOOOOOOOOO");
                // Gravity.START opens the drawer from the leading edge, which also follows
                // right-to-left layouts.
                drawerLayout.openDrawer(Gravity.START);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public boolean isCustomMenuEnabled() {
        return customMenuEnabled;
    }

    public void setCustomMenuEnabled(boolean customMenuEnabled) {
        this.customMenuEnabled = customMenuEnabled;
    }

    public Mode getCurrentMode() {
        // While no mode has been set, the starting mode is reported. If that is null too, INIT is
        // returned.
        if(currentMode == Mode.INIT && getStartingMode() != null)
            return getStartingMode();
        else return currentMode;
    }

    public void setCurrentMode(Mode currentMode) {
        // Assigned before runMode, so resetImageFunctionVariables and the mode views see the new
        // mode. PHOTO_MODE, IMAGE_MODE and INIT only change this field.
        this.currentMode = currentMode;
        switch (currentMode) {
            case REAL_TIME_MODE: {
                runMode(Mode.REAL_TIME_MODE);
                break;
            }
            case CAMERA_MODE: {
                runMode(Mode.CAMERA_MODE);
                break;
            }
        }
    }
}
