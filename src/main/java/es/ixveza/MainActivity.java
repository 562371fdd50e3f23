/*
 * Reads an int "functionKey" extra from the launching intent and matches it against string
 * resource ids. For a match, it builds an ImpFragment holding one image-process object of the
 * matching kind, set to start in REAL_TIME_MODE with its custom menu enabled. It then swaps that
 * fragment into content_frame synchronously. The window is made fullscreen and kept awake while
 * the activity runs. addFunctionMenu lets other code add a titled submenu to the navigation view
 * found in the current layout.
 */
package es.ixveza;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.SubMenu;
import android.view.WindowManager;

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
import es.ixveza.imgproc.Laplacian;
import es.ixveza.imgproc.MedianBlur;
import es.ixveza.imgproc.MorphologyTransform;
import es.ixveza.imgproc.Remapping;
import es.ixveza.imgproc.Sobel;
import es.ixveza.imgproc.Threshold;
import es.ixveza.imgproc.Watershed;

/**
 * Hosts a single image-processing fragment chosen by the launch intent; all per-function setup
 * happens once in onCreate.
 */
public class MainActivity extends AppCompatActivity {
    /*This activity is only used to start other one Fragment*/
    private Context context;
    private Toolbar appbar;
    /**
     * Stays null until addFunctionMenu runs, and is looked up again on every call rather than
     * cached from onCreate.
     */
    private NavigationView navView;
    private DrawerLayout drawerLayout;
    /**
     * Built in onCreate with this activity as its argument, once per creation of the activity.
     */
    private FunctionController fc;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the fragment transaction below, since R.id.content_frame
        // is looked up in it.
        setContentView(R.layout.activity_main);
        context = this;

        fc = new FunctionController(this);

        //Hide the status bar
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        //Prevent the screen of the device goes to sleep
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Intent intent = getIntent();
        // getExtras() is null when the intent carries no extras, so this line throws in that case;
        // a missing "functionKey" gives 0, which no case matches because generated resource ids
        // are nonzero.
        int functionKey = intent.getExtras().getInt("functionKey");


        // start records whether a case matched; without it the transaction below would run with a
        // null fragment for an unknown key.
        boolean start = false;
        ImpFragment imageProcessFragment = null;

        // The R.string ids serve as keys and work as case labels because they are compile-time int
        // constants. Every case repeats the same recipe: new ImpFragment, one process added,
        // REAL_TIME_MODE, custom menu on, start set. A new function needs a case with all of these
        // steps.
        switch (functionKey) {
            // The braces give this case its own scope, so its imgProc does not clash with the
            // imgProc declared in the unbraced Blur case.
            case R.string.bilateralfilter: {
                imageProcessFragment = new ImpFragment();
                BilateralFilter imgProc = new BilateralFilter(context);
                imageProcessFragment.addImageProcess(imgProc);
                imageProcessFragment.setStartingMode(ImpFragment.Mode.REAL_TIME_MODE);
                imageProcessFragment.setCustomMenuEnabled(true);
                start = true;
                break;
            }
            case R.string.blur:
                imageProcessFragment = new ImpFragment();
                // Declared without braces, this imgProc is visible to the rest of the switch; any
                // later case reusing the name needs its own braces.
                Blur imgProc = new Blur(context);
                imageProcessFragment.addImageProcess(imgProc);
                imageProcessFragment.setStartingMode(ImpFragment.Mode.REAL_TIME_MODE);
                imageProcessFragment.setCustomMenuEnabled(true);
                start = true;
                break;
            case R.string.boundingrectscircles:
                imageProcessFragment = new ImpFragment();
                BoundingRectsCircles boundingRectsCircles = new BoundingRectsCircles(context);
                imageProcessFragment.addImageProcess(boundingRectsCircles);
                imageProcessFragment.setStartingMode(ImpFragment.Mode.REAL_TIME_MODE);
                imageProcessFragment.setCustomMenuEnabled(true);
                start = true;
                break;
            case R.string.canny:
                imageProcessFragment = new ImpFragment();
                Canny cannyAux = new Canny(context);
                imageProcessFragment.addImageProcess(cannyAux);
                imageProcessFragment.setStartingMode(ImpFragment.Mode.REAL_TIME_MODE);
                imageProcessFragment.setCustomMenuEnabled(true);
                start = true;
                break;
            case R.string.convexhull:
                imageProcessFragment = new ImpFragment();
                ConvexHull convexhull = new ConvexHull(context);
                imageProcessFragment.addImageProcess(convexhull);
                imageProcessFragment.setStartingMode(ImpFragment.Mode.REAL_TIME_MODE);
                imageProcessFragment.setCustomMenuEnabled(true);
                start = true;
                break;
            case R.string.dilating:
                // Here the process is built before the fragment. The order is harmless because
                // addImageProcess is only called once both exist.
                Dilate imgProcDi = new Dilate(context);
                imageProcessFragment = new ImpFragment();
                imageProcessFragment.addImageProcess(imgProcDi);
                imageProcessFragment.setStartingMode(ImpFragment.Mode.REAL_TIME_MODE);
                imageProcessFragment.setCustomMenuEnabled(true);
                start = true;
                break;
            case R.string.eroding:
                Erode imgProcEr = new Erode(context);
                imageProcessFragment = new ImpFragment();
                imageProcessFragment.addImageProcess(imgProcEr);
                imageProcessFragment.setStartingMode(ImpFragment.Mode.REAL_TIME_MODE);
                imageProcessFragment.setCustomMenuEnabled(true);
                start = true;
                break;
            case R.string.findcontours:
                imageProcessFragment = new ImpFragment();
                FindContours findContours = new FindContours(context);
                imageProcessFragment.addImageProcess(findContours);
                imageProcessFragment.setStartingMode(ImpFragment.Mode.REAL_TIME_MODE);
                imageProcessFragment.setCustomMenuEnabled(true);
                start = true;
                break;
            case R.string.gaussianblur:
                imageProcessFragment = new ImpFragment();
                GaussianBlur gaussianBlur = new GaussianBlur(context);
                imageProcessFragment.addImageProcess(gaussianBlur);
                imageProcessFragment.setStartingMode(ImpFragment.Mode.REAL_TIME_MODE);
                imageProcessFragment.setCustomMenuEnabled(true);
                start = true;
                break;
            case R.string.histogramcalculation:
                imageProcessFragment = new ImpFragment();
                HistogramCalculation histogramCalculation = new HistogramCalculation(context);
                imageProcessFragment.addImageProcess(histogramCalculation);
                imageProcessFragment.setStartingMode(ImpFragment.Mode.REAL_TIME_MODE);
                imageProcessFragment.setCustomMenuEnabled(true);
                start = true;
                break;
            case R.string.histogramequalization:
                imageProcessFragment = new ImpFragment();
                HistogramEqualization histogramEqualization = new HistogramEqualization(context);
                imageProcessFragment.addImageProcess(histogramEqualization);
                imageProcessFragment.setStartingMode(ImpFragment.Mode.REAL_TIME_MODE);
                imageProcessFragment.setCustomMenuEnabled(true);
                start = true;
                break;
            // Braced like the bilateral case; the local name is unique anyway, so the braces only
            // limit its scope.
            case R.string.hitormiss: {
                imageProcessFragment = new ImpFragment();
                HitOrMiss hitOrMiss = new HitOrMiss(context);
                imageProcessFragment.addImageProcess(hitOrMiss);
                imageProcessFragment.setStartingMode(ImpFragment.Mode.REAL_TIME_MODE);
                imageProcessFragment.setCustomMenuEnabled(true);
                start = true;
                break;
            }
            case R.string.houghcircle:
                imageProcessFragment = new ImpFragment();
                HoughCircle houghCircle = new HoughCircle(context);
                imageProcessFragment.addImageProcess(houghCircle);
                imageProcessFragment.setStartingMode(ImpFragment.Mode.REAL_TIME_MODE);
                imageProcessFragment.setCustomMenuEnabled(true);
                start = true;
                break;
            case R.string.houghlines:
                imageProcessFragment = new ImpFragment();
                HoughLines houghLines = new HoughLines(context);
                imageProcessFragment.addImageProcess(houghLines);
                imageProcessFragment.setStartingMode(ImpFragment.Mode.REAL_TIME_MODE);
                imageProcessFragment.setCustomMenuEnabled(true);
                start = true;
                break;
            case R.string.laplacian:
                imageProcessFragment = new ImpFragment();
                Laplacian laplacian = new Laplacian(context);
                imageProcessFragment.addImageProcess(laplacian);
                imageProcessFragment.setStartingMode(ImpFragment.Mode.REAL_TIME_MODE);
                imageProcessFragment.setCustomMenuEnabled(true);
                start = true;
                break;
            case R.string.medianblur:
                imageProcessFragment = new ImpFragment();
                MedianBlur medianBlur = new MedianBlur(context);
                imageProcessFragment.addImageProcess(medianBlur);
                imageProcessFragment.setStartingMode(ImpFragment.Mode.REAL_TIME_MODE);
                imageProcessFragment.setCustomMenuEnabled(true);
                start = true;
                break;
            // Braces keep morphologyTransform scoped to this case alone.
            case R.string.morphex: {
                imageProcessFragment = new ImpFragment();
                MorphologyTransform morphologyTransform = new MorphologyTransform(context);
                imageProcessFragment.addImageProcess(morphologyTransform);
                imageProcessFragment.setStartingMode(ImpFragment.Mode.REAL_TIME_MODE);
                imageProcessFragment.setCustomMenuEnabled(true);
                start = true;
                break;
            }
            case R.string.remapping:
                imageProcessFragment = new ImpFragment();
                Remapping remapping = new Remapping(context);
                imageProcessFragment.addImageProcess(remapping);
                imageProcessFragment.setStartingMode(ImpFragment.Mode.REAL_TIME_MODE);
                imageProcessFragment.setCustomMenuEnabled(true);
                start = true;
                break;
            case R.string.sobel:
                Sobel imgProcSo = new Sobel(context);
                imageProcessFragment = new ImpFragment();
                imageProcessFragment.addImageProcess(imgProcSo);
                imageProcessFragment.setStartingMode(ImpFragment.Mode.REAL_TIME_MODE);
                imageProcessFragment.setCustomMenuEnabled(true);
                start = true;
                break;
            case R.string.threshold:
                // Threshold is the only process built without the context argument.
                Threshold imgProcTh = new Threshold();
                imageProcessFragment = new ImpFragment();
                imageProcessFragment.addImageProcess(imgProcTh);
                imageProcessFragment.setStartingMode(ImpFragment.Mode.REAL_TIME_MODE);
                imageProcessFragment.setCustomMenuEnabled(true);
                start = true;
                break;
            case R.string.watershed:
                imageProcessFragment = new ImpFragment();
                Watershed watershed = new Watershed(context);
                imageProcessFragment.addImageProcess(watershed);
                imageProcessFragment.setStartingMode(ImpFragment.Mode.REAL_TIME_MODE);
                imageProcessFragment.setCustomMenuEnabled(true);
                start = true;
                break;
        }

        // commitNow runs the replace synchronously, so the fragment and its view exist before
        // onCreate returns. Code that looks up views the fragment adds, like addFunctionMenu, can
        // then find them. The fragment is not put on the back stack, so back leaves the activity
        // instead of removing it.
        if (start) {
            getSupportFragmentManager().beginTransaction().replace
                    (R.id.content_frame, imageProcessFragment).commitNow();
        }
    }

    /*The next method permits to add a function menu to a navigation drawer.*/
    public void addFunctionMenu(SubMenu sm) {
        // Only the title of sm's own item is copied. The items inside sm are not carried over, and
        // the new submenu is placed in functionMenuGroup with item id 0 and order 0. The drawer
        // belongs to the fragment's view, so it is looked up once that view exists.
        navView = (NavigationView) findViewById(R.id.navview);
        // getItem() returns the item that heads sm, and only its title reaches the drawer; calling
        // this twice adds two submenus with the same title.
        navView.getMenu().addSubMenu(R.id.functionMenuGroup, 0, 0, sm.getItem().getTitle());
    }


    @Override
    public void onBackPressed() {
        // The framework's back handling runs first. Because the fragment was never added to the
        // back stack, this finishes the activity. The print after it still runs, since the call
        // returns normally.
        super.onBackPressed();
        double media = 0;
        System.out.println("la media de tiempos ha sido: " + media);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only delegates to the superclass, which on a fragment-hosting activity forwards results
        // to fragments that started activities themselves.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
