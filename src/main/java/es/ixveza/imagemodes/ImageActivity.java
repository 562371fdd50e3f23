/*
 * Shows a single image, loaded from a bundled example, a file picked in a browser or a downloaded
 * URL, and reruns one chosen OpenCV function on it whenever that function's parameters or the
 * color space change. onCreate reads the intent extras to pick the source; once a bitmap is in
 * loadedBitmap the flow is showLoadedImagePreview, then loadAlgorithm, which builds templateIMP
 * and hooks its change listener, then onParameterChange. The listener rebuilds loadedMat from the
 * bitmap through getMatFromBitmap, processes it into storedMatResult and shows a clone of it. The
 * drawer menu switches the color space or saves storedMatResult.
 */
package es.ixveza.imagemodes;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import es.ixveza.CameraView;
import es.ixveza.FileBrowser;
import es.ixveza.FileExplore;
import es.ixveza.R;
import es.ixveza.imgproc.BilateralFilter;
import es.ixveza.imgproc.Blur;
import es.ixveza.imgproc.BoundingRectsCircles;
import es.ixveza.imgproc.Canny;
import es.ixveza.imgproc.ConvexHull;
import es.ixveza.imgproc.Dilate;
import es.ixveza.imgproc.Erode;
import es.ixveza.imgproc.FindContours;
import es.ixveza.imgproc.GaussianBlur;
import es.ixveza.imgproc.HistogramCalculation;
import es.ixveza.imgproc.HistogramEqualization;
import es.ixveza.imgproc.HitOrMiss;
import es.ixveza.imgproc.HoughCircle;
import es.ixveza.imgproc.HoughLines;
import es.ixveza.imgproc.ImageProcess;
import es.ixveza.imgproc.Laplacian;
import es.ixveza.imgproc.MedianBlur;
import es.ixveza.imgproc.MorphologyTransform;
import es.ixveza.imgproc.Remapping;
import es.ixveza.imgproc.Sobel;
import es.ixveza.imgproc.Threshold;
import es.ixveza.imgproc.Watershed;
import es.ixveza.utils.ImageUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.LoaderCallbackInterface;
import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.CvException;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class ImageActivity extends AppCompatActivity {

    /**
     * Read only by getMatFromBitmap: GRAY adds a conversion to one channel after the RGB step.
     */
    public enum SPACE_COLOR {
        RGB,
        GRAY
    }

    private Context context;
    private CameraView cameraView = null;
    private NavigationView navView;
    /**
     * Passed to the function's submenu builder along with the group id; its meaning is decided
     * there.
     */
    private final int ID_IMAGE_FUNCTION_MENU = 1;
    /**
     * Set by loadAlgorithm from the intent's function key; every load path calls loadAlgorithm
     * before onParameterChange, since until then this is null.
     */
    ImageProcess templateIMP = null;

    /**
     * Starts as RGB and is changed only through the color space dialog.
     */
    private SPACE_COLOR currentSpaceColor = SPACE_COLOR.RGB;

    DrawerLayout drawerLayout;


    /**
     * The single source image; every reprocess converts it again, so changing the color space
     * needs no reload.
     */
    private Bitmap loadedBitmap;
    private Mat    loadedMat;

    private int     deviceWidth = 0;
    private int     deviceHeight = 0;

    /**
     * Last output of templateIMP.process, kept unreleased; the menu saves this Mat while
     * showResult only ever receives a clone of it.
     */
    private Mat storedMatResult = null;


    /**
     * The async path reports through this callback; success only logs, and other statuses go to
     * the base class handling.
     */
    private BaseLoaderCallback mLoaderCallback = new BaseLoaderCallback(this) {
        @Override
        public void onManagerConnected(int status) {
            switch (status) {
                case LoaderCallbackInterface.SUCCESS:
                {
                    Log.i("OpenCV", "OpenCV loaded successfully");

                } break;
                default:
                {
                    super.onManagerConnected(status);
                } break;
            }
        }
    };

    private ArrayList<ImageProcess> imgprocArray = new ArrayList<ImageProcess>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before any findViewById below, or those lookups find nothing.
        setContentView(R.layout.image_mode_layout);
        context = this;

        final Toolbar appbar = (Toolbar)findViewById(R.id.my_toolbar);

        setSupportActionBar(appbar);
        // The home button shows the menu icon; onOptionsItemSelected turns a tap on it into
        // opening the drawer.
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_nav_menu);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        drawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);

        // Añadir listener para que la topbar creada aparezca encima
        drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                // Runs on every slide step: the drawer is raised first and the toolbar after it,
                // so the toolbar ends up above the drawer.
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

        ///Menu
        navView = (NavigationView)findViewById(R.id.navview);

        navView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                // Both handled items close the drawer afterwards and the event always counts as
                // handled, so any other item only closes the drawer.
                switch (menuItem.getItemId()) {

                    case R.id.menu_change_spacecolor:
                        createSpaceColorAlert();
                        break;
                    case R.id.menu_save_image:
                        String filePath = null;
                        try {
                            // Saves the stored result, not the shown bitmap; a failure to write is
                            // reported with a toast and leaves the result in memory.
                            filePath = ImageUtils.saveMatToGallery(context, getStoredMatResult());
                            Toast.makeText(getBaseContext(), "Guardado en: " + filePath, Toast.LENGTH_SHORT).show();
                        } catch (IOException e) {
                            e.printStackTrace();
                            Toast.makeText(getBaseContext(), R.string.couldnt_save, Toast.LENGTH_SHORT).show();
                        }
                        break;
                }
                drawerLayout.closeDrawers();
                return true;
            }
        });

        customizeDrawerMenu();

        Intent intent = getIntent();

        // getExtras must not be null here: the launching intent has to carry imageMode, and mode 0
        // also examplePhoto. Modes other than 0 and 1 load nothing.
        int imageMode = intent.getExtras().getInt("imageMode");

        switch (imageMode) {

            //Take an example drawable or a picture from the file browser
            case 0:
                final int drawableExample = intent.getExtras().getInt("examplePhoto");

                // An examplePhoto of 0 means no drawable was chosen, which sends the user to the
                // file browser instead.
                if (drawableExample != 0) {

                    Handler handler = new Handler();

                    // Runs on the main thread after 2000 ms; the steps inside keep the order
                    // preview, loadAlgorithm, then onParameterChange, because onParameterChange
                    // needs templateIMP.
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            Bitmap drawableOptimal = ImageUtils.loadOptimalDrawable(drawableExample, 200, 200, context);
                            setLoadedBitmap(drawableOptimal);

                            showLoadedImagePreview();
                            loadAlgorithm();
                            templateIMP.onParameterChange();

                        }
                    }, 2000);


                } else {

                    FileBrowser fb = new FileBrowser(this);
                    fb.selectFile(new FileExplore.OnFileSelectListener() {
                        @Override
                        public void run(String filePath) {
                            loadImage(filePath);

                            // loadImage leaves the bitmap untouched when reading fails, and
                            // decodeStream returns null for data it cannot decode, so a null here
                            // leaves the screen with a toast.
                            if (getLoadedBitmap() != null) {
                                showLoadedImagePreview();
                                loadAlgorithm();
                                templateIMP.onParameterChange();
                            } else {
                                Toast.makeText(context, R.string.cant_load_image, Toast.LENGTH_LONG).show();
                                onBackPressed();
                            }
                        }
                    });
                }
                break;

            //Request for an online image
            case 1:
                requestOnlineImage();
                break;
        }

    }

    /**
     * Hides menu options that has no sense in this view
     */
    private void customizeDrawerMenu(){
        if (navView == null)
            return;

        // Only items found in the menu are hidden; an id that findItem does not find gives null
        // and is skipped.
        int[] hiding = {
                R.id.menu_camera_mode,
                R.id.menu_real_time_mode,
                R.id.menu_change_camera,
                R.id.menu_change_resolution,

        };

        MenuItem m;
        for (int i : hiding){
            m = navView.getMenu().findItem(i);
            if (m != null)
                m.setVisible(false);
        }
    }

    /**
     * Render preview from loadedBitmap
*/
    public void showLoadedImagePreview(){
        // loadedMat is replaced by a fresh conversion, which is then handed to showResult.
        Mat bmpToMat = getMatFromBitmap(getLoadedBitmap());
        setLoadedMat(bmpToMat);
        showResult(bmpToMat);
    }

    /**
     * Method executed when the user clicks on any item in the toolbar
     * @param item The item selected
     * @return true if the item was handled here, otherwise the result of the default handling
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        System.out.println("PULSADO EL: " + item);

        // Only the home button is handled here; every other item falls back to the default
        // handling.
        switch (item.getItemId()) {
            case android.R.id.home:
                System.out.println("PULSADOOOOOOOOOOOOOOOOOOO");
                drawerLayout.openDrawer(GravityCompat.START);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    public Bitmap getLoadedBitmap() {
        return loadedBitmap;
    }

    public void setLoadedBitmap(Bitmap loadedBitmap) {
        this.loadedBitmap = loadedBitmap;
    }

    /**
     * On an IOException the stack trace is printed and loadedBitmap keeps its previous value, so
     * callers must check it afterwards.
     */
    public void loadImage(String filePath) {
        File f = new File(filePath);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Asks the decoder for 4 bytes per pixel, the layout OpenCV's bitmapToMat accepts.
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

        // The stream is closed once decoded.
        try (FileInputStream in = new FileInputStream(f)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);

            setLoadedBitmap(bitmap);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * Returns the Mat containing the bitmap passed by parameter,
     * in RGB or in gray scale depending on the current color space
     */
    public Mat getMatFromBitmap(Bitmap bmp) {
        Mat mat = new Mat();

        // It needs to be converted to ARGB_8888 before turning it into a Mat
        Bitmap bmp32 = bmp.copy(Bitmap.Config.ARGB_8888, true);

        // Gives a four-channel RGBA Mat with the bitmap's height as rows and its width as cols; a
        // 200 by 100 bitmap becomes 100 rows by 200 cols.
        Utils.bitmapToMat(bmp32, mat);

        // Drops alpha in place, so every function receives three channels in RGB order, or one
        // channel after the gray step below.
        Imgproc.cvtColor(mat, mat, Imgproc.COLOR_RGBA2RGB);

        System.out.println("EL MAT CARGADO ES: " + mat);
        if (currentSpaceColor == SPACE_COLOR.GRAY) {
            Imgproc.cvtColor(mat, mat, Imgproc.COLOR_RGB2GRAY);
        }

        return mat;
    }

    /**
     * Show the Mat result passed by parameter in the imageViewResult
     * @param result The image to be shown
     */
    private void showResult(Mat result){

        System.out.println("Mostrando el resultado: " + result);

        // Rejects null and empty Mats, such as one from new Mat() with 0 rows, before any bitmap
        // is made.
        if(!isValidMat(result)){
            System.out.println("El mat no es valido");
            return;
        }

        if (result != null) {

            Bitmap bmp = null;

            // The bitmap takes the Mat's cols as width and rows as height; matToBitmap accepts
            // 8-bit Mats of one, three or four channels and throws CvException for other types.
            try {
                // Definir la imagen resultante como bitmap
                bmp = Bitmap.createBitmap(result.cols(), result.rows(), Bitmap.Config.ARGB_8888);
                // If conversion throws CvException, the previously shown image stays in place.
                Utils.matToBitmap(result, bmp);

            } catch (CvException e) {
                Log.d("OpenCV", e.getMessage());
                // The Mat is released on both paths, so showResult owns whatever it receives and
                // callers pass a copy of anything they keep.
                result.release();
                return;
            }

            System.out.println("Gonna draw: " + result);

            result.release();

            final Bitmap b = bmp;
            ImageView resultImageView = (ImageView)findViewById(R.id.imageViewResult);
            resultImageView.setImageBitmap(b);
            // The touch listener is attached again after each render; a touch hides the function's
            // parameter panel.
            resultImageView.setOnTouchListener(getCameraOnTouchListener());

        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // initDebug tries the OpenCV library packaged with the app; only if that fails is the
        // async manager path used, which reports through mLoaderCallback.
        if (!OpenCVLoader.initDebug()) {
            // Handle initialization error
            Log.d("Bleh", "Internal OpenCV library not found. Using OpenCV Manager for initialization");
            OpenCVLoader.initAsync(OpenCVLoader.OPENCV_VERSION_3_0_0, this, mLoaderCallback);
        } else {
            Log.d("Bleh", "OpenCV library found inside package. Using it!");
            // Calls the callback directly so both paths end in the same success handling.
            mLoaderCallback.onManagerConnected(LoaderCallbackInterface.SUCCESS);
        }
    }

    public void addCustomMenus(){

    }

    public ArrayList<ImageProcess> getImageProcessArray() {
        return imgprocArray;
    }


    public Mat getLoadedMat() {
        return loadedMat;
    }

    public void setLoadedMat(Mat loadedMat) {
        this.loadedMat = loadedMat;
    }

    /**
     * Returns true only if the Mat is not null and has at least one col and one row
     */
    private boolean isValidMat(Mat m){
        // A 0 by 0 Mat is invalid, while a 1 by 1 Mat passes.
        return m != null && m.cols() > 0 && m.rows() > 0;
    }

    /**
     * Method used to load the required object to the activity, taking from the
     * different functions to the view
     */
    private void loadAlgorithm(){

        // Get the current function
        Intent intent = getIntent();
        // The key is a string resource id naming the function; an id not in the switch leaves
        // templateIMP as it was.
        int functionKey = intent.getExtras().getInt("functionKey");

        switch (functionKey){

            case R.string.bilateralfilter:
                templateIMP = new BilateralFilter(context);
                break;
            case R.string.blur:
                templateIMP = new Blur(context);
                break;
            case R.string.boundingrectscircles:
                templateIMP = new BoundingRectsCircles(context);
                break;
            case R.string.canny:
                templateIMP = new Canny(context);
                break;
            case R.string.convexhull:
                templateIMP = new ConvexHull(context);
                break;
            case R.string.dilating:
                templateIMP = new Dilate(context);
                break;
            case R.string.eroding:
                templateIMP = new Erode(context);
                break;
            case R.string.findcontours:
                templateIMP = new FindContours(context);
                break;
            case R.string.gaussianblur:
                templateIMP = new GaussianBlur(context);
                break;
            case R.string.histogramcalculation:
                templateIMP = new HistogramCalculation(context);
                break;
            case R.string.histogramequalization:
                templateIMP = new HistogramEqualization(context);
                break;
            case R.string.hitormiss:
                templateIMP = new HitOrMiss(context);
                break;
            case R.string.houghcircle:
                templateIMP = new HoughCircle(context);
                break;
            case R.string.houghlines:
                templateIMP = new HoughLines(context);
                break;
            case R.string.laplacian:
                templateIMP = new Laplacian(context);
                break;
            case R.string.medianblur:
                templateIMP = new MedianBlur(context);
                break;
            case R.string.morphex:
                templateIMP = new MorphologyTransform(context);
                break;
            case R.string.remapping:
                templateIMP = new Remapping(context);
                break;
            case R.string.sobel:
                templateIMP = new Sobel(context);
                break;
            case R.string.threshold:
                // This function is built without the context, unlike every other case.
                templateIMP = new Threshold();
                break;
            case R.string.watershed:
                templateIMP = new Watershed(context);
                break;

        }


        // This listener is the reprocess path: onParameterChange, whether called after loading, by
        // the function's controls or by a color space change, lands here.
        templateIMP.setOnParameterChangeListener(new ImageProcess.OnParameterChangeListener(){
            @Override
            public void run(){
                // Reconverting the bitmap on every run means the current color space applies and
                // the function never gets a Mat it already processed.
                setLoadedMat(getMatFromBitmap(getLoadedBitmap()));
                try{
                    setStoredMatResult(templateIMP.process(getLoadedMat()));

                    // A clone is shown because showResult releases its argument; storedMatResult
                    // stays intact for saving.
                    Mat resultMat = getStoredMatResult().clone();
                    showResult(resultMat);
                }catch (Exception e){
                    e.printStackTrace();
                    Toast.makeText(context, getString(R.string.err_process), Toast.LENGTH_LONG).show();
                }
            }
        });

        LinearLayout cfl = (LinearLayout) findViewById(R.id.customFunctionLayout);

        // Builds the function's parameter views into the custom layout and its entries in the
        // drawer menu under functionMenuGroup.
        templateIMP.buildImageFunctionSubMenu(cfl, navView.getMenu(), R.id.functionMenuGroup, ID_IMAGE_FUNCTION_MENU);

    }



    /**
     * The download runs on a worker thread because Android rejects network access on the main
     * thread. The worker hands its outcome back to the main thread, which stays free meanwhile.
     */
    private void requestOnlineImage(){

        // Each call builds and shows a new dialog; a malformed URL and a failed download both call
        // this method again, so the user is asked until a download goes through.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final EditText textoBusqueda = new EditText(this);
        builder.setTitle(R.string.load_pic_web);
        builder.setView(textoBusqueda);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                // The URL is checked on the main thread, where a malformed one can ask again.
                final URL url;
                try {
                    // Text without a protocol, such as "example", fails here and reopens the
                    // dialog.
                    url = new URL(textoBusqueda.getText().toString());
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    requestOnlineImage();
                    return;
                }

                // A failed download asks again, on the main thread, where the dialog can be built.
                final Runnable askAgain = new Runnable() {
                    @Override
                    public void run() {
                        requestOnlineImage();
                    }
                };
                // Runs on the main thread once the worker is done. Null means the download gave
                // no image.
                final Runnable onDownloaded = new Runnable() {
                    @Override
                    public void run() {
                        // decodeStream returns null when the data is not an image, so the activity
                        // closes with a toast instead of showing nothing.
                        if(getLoadedBitmap() == null){
                            Toast.makeText(context, R.string.couldnt_download, Toast.LENGTH_SHORT).show();
                            onBackPressed();
                        }else {
                            showLoadedImagePreview();
                            loadAlgorithm();
                            templateIMP.onParameterChange();
                        }
                    }
                };

                // Only opening the connection and decoding run on this thread; every UI step goes
                // back through runOnUiThread.
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Bitmap bmp = null;
                            try {
                                bmp = BitmapFactory.decodeStream(url.openConnection().getInputStream());
                            } catch (MalformedURLException e) {
                                e.printStackTrace();
                                runOnUiThread(askAgain);
                                return;
                            } catch (IOException e) {
                                e.printStackTrace();
                                runOnUiThread(askAgain);
                                return;
                            }

                            // The bitmap is set before onDownloaded is posted, because
                            // onDownloaded reads it to decide what to do.
                            setLoadedBitmap(bmp);
                            runOnUiThread(onDownloaded);

                        }catch (Exception e){
                            e.printStackTrace();
                            // Any other failure still reports through onDownloaded, which decides
                            // by whatever loadedBitmap holds.
                            runOnUiThread(onDownloaded);
                        }
                    }
                });
                thread.start();


            }
        });

        builder.create().show();
    }

    protected View.OnTouchListener getCameraOnTouchListener(){
        return new View.OnTouchListener(){
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Only ACTION_DOWN acts: the parameter panel loses all its views and is hidden.
                switch(motionEvent.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        //desaparecer menu oculto
                        LinearLayout cfl = (LinearLayout)findViewById(R.id.customFunctionLayout);

                        //Remove all the views
                        cfl.removeAllViews();
                        cfl.setVisibility(View.GONE);
                        break;

                    case MotionEvent.ACTION_UP:
                        break;
                }

                //Here it should return true to deny the event to be handled by camera view
                return true;
            }
        };

    }

    private void createSpaceColorAlert(){
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The dialog's positions map to the enum: 0 is RGB and 1 is gray.
        final CharSequence[] spaceColors = {"RGB", "GRAY SCALE"};

        builder.setTitle(getString(R.string.change_spacecolor));

        // Position 0 is preselected each time, whatever the current color space is.
        builder.setSingleChoiceItems(spaceColors, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, final int which) {
                dialog.dismiss();

                Handler handler = new Handler();

                // The change runs 500 ms after the dialog closes; picking "GRAY SCALE" gives which
                // 1 and sets GRAY, after which getMatFromBitmap yields a one-channel Mat for the
                // function.
                handler.postDelayed(new Runnable() {
                    public void run() {

                        Toast.makeText(context, spaceColors[which] + " " + getString(R.string.selected_picked),
                                Toast.LENGTH_LONG).show();

                        switch (which){
                            case 0:
                                // Either choice reprocesses the image at once.
                                currentSpaceColor = SPACE_COLOR.RGB;
                                templateIMP.onParameterChange();
                                break;
                            case 1:
                                currentSpaceColor = SPACE_COLOR.GRAY;
                                templateIMP.onParameterChange();
                                break;
                        }

                    }
                }, 500);

            }
        });

        // Cancel closes the dialog and leaves the color space unchanged.
        builder.setNegativeButton("cancel",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Do nothing but close the dialog
                        dialog.dismiss();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Null until the first successful process.
     */
    public Mat getStoredMatResult() {
        return storedMatResult;
    }

    public void setStoredMatResult(Mat storedMatResult) {
        this.storedMatResult = storedMatResult;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

}
