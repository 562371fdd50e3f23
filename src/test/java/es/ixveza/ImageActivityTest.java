/*
 * Exercises ImageActivity, the still-image screen, with each of its image sources: a bundled
 * example chosen on the selection screen, a file from external storage picked in a list dialog,
 * and a URL downloaded from a local HTTP server. Most tests use picture(), which is 40x30 with a
 * black left half and a GREEN right half. The shown bitmap can therefore be compared pixel by
 * pixel with halves() after each function, colour space or setting change. Drawer items are fired
 * through the navigation menu, and dialog entries through pick by their label. The helpers are
 * static and package-visible, so other classes in the package can call them.
 */
package es.ixveza;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;

import com.sun.net.httpserver.HttpServer;

import es.ixveza.imagemodes.ImageActivity;
import es.ixveza.utils.ImageUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.function.BooleanSupplier;

import static es.ixveza.SelectionScreenTest.chooseFunction;
import static es.ixveza.SelectionScreenTest.idle;
import static es.ixveza.SelectionScreenTest.menu;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/** The still-image screen: example, file and web images, colour space, settings, save (jobs 7-12). */
@RunWith(RobolectricTestRunner.class)
public class ImageActivityTest {

    /**
     * The channels 20, 160 and 100 fall on both sides of 128, so a per-channel threshold there
     * splits them into 0, 255 and 0.
     */
    static final int GREEN = Color.rgb(20, 160, 100);
    /**
     * Only the download test sets this; tearDown stops it after each test so that its port is
     * freed.
     */
    private HttpServer server;

    @Before
    public void setUp() {
        AppStart.prepareDevice();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** 40x30: the left half black, the right half green. */
    static Bitmap picture() {
        Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 30; y++) {
            for (int x = 0; x < 40; x++) {
                // Columns 0-19 are black and columns 20-39 are GREEN, on every row.
                b.setPixel(x, y, x < 20 ? Color.BLACK : GREEN);
            }
        }
        return b;
    }

    static byte[] png(Bitmap b) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertTrue(b.compress(Bitmap.CompressFormat.PNG, 100, out));
        return out.toByteArray();
    }

    /** The same size as picture(), each half in one colour. */
    static int[] halves(int left, int right) {
        int[] p = new int[40 * 30];
        for (int i = 0; i < p.length; i++) {
            // Pixels are row-major with 40 per row, so i % 40 is the column, and columns 0-19 get
            // left.
            p[i] = i % 40 < 20 ? left : right;
        }
        return p;
    }

    static int[] pixels(Bitmap b) {
        int[] p = new int[b.getWidth() * b.getHeight()];
        // The stride equals the width, so the array is row-major with no gaps, the same layout
        // halves() builds.
        b.getPixels(p, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return p;
    }

    static Bitmap shown(Activity a) {
        // The result is read from the image view's BitmapDrawable; the cast fails if some other
        // kind of drawable is shown.
        BitmapDrawable d = (BitmapDrawable) ((ImageView) a.findViewById(R.id.imageViewResult)).getDrawable();
        assertNotNull("no image shown", d);
        return d.getBitmap();
    }

    /**
     * The tests use imageMode 1 to ask for a URL and mode 0 with example 0 to list files, while
     * mode 0 with a drawable id shows that example.
     */
    static ImageActivity start(int function, int imageMode, int example) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageActivity.class)
                .putExtra("functionKey", function).putExtra("imageMode", imageMode)
                .putExtra("examplePhoto", example);
        return Robolectric.buildActivity(ImageActivity.class, intent).setup().get();
    }

    static AlertDialog dialog() {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // Only a dialog still on screen counts, so a dismissed one fails here.
        assertTrue(d.isShowing());
        return d;
    }

    /** Clicks the entry named name in the latest dialog's list. */
    static void pick(String name) {
        ListView list = dialog().getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Entries are matched by their text, so a missing or renamed entry ends in the
            // AssertionError below.
            if (list.getAdapter().getItem(i).toString().equals(name)) {
                list.performItemClick(list, i, i);
                return;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    /** Writes picture() to external storage and chooses it in the file browser. */
    static ImageActivity openPicture(int function) throws IOException {
        // picture.png is written at the top of external storage, where the file list is expected
        // to find it.
        File file = new File(Environment.getExternalStorageDirectory(), "picture.png");
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(png(picture()));
        }
        ImageActivity a = start(function, 0, 0);
        pick("picture.png");
        return a;
    }

    /**
     * Going through MenuBuilder lets a submenu item, such as a function-settings entry, be fired
     * directly. The looper is not idled here, so callers idle when the result is applied later.
     */
    static void drawer(Activity a, MenuItem item) {
        NavigationView nv = a.findViewById(R.id.navview);
        ((MenuBuilder) nv.getMenu()).performItemAction(item, 0);
    }

    static void drawer(Activity a, int id) {
        NavigationView nv = a.findViewById(R.id.navview);
        drawer(a, nv.getMenu().findItem(id));
    }

    @Test
    public void exampleIsShownProcessed() {
        SelectionScreenActivity selection = SelectionScreenTest.start();
        // The third button opens the image sources. The first child group must hold three
        // examples, and the second of them must reach the intent as example_animal with mode 0.
        selection.findViewById(R.id.buttonC).performClick();
        ViewGroup examples = (ViewGroup) menu(selection).getChildAt(0);
        assertEquals(3, examples.getChildCount());
        examples.getChildAt(1).performClick();
        Intent intent = chooseFunction(selection, R.string.canny);
        assertEquals(ImageActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(R.string.canny, intent.getIntExtra("functionKey", 0));
        assertEquals(0, intent.getIntExtra("imageMode", -1));
        assertEquals(R.drawable.example_animal, intent.getIntExtra("examplePhoto", 0));

        ImageActivity a = Robolectric.buildActivity(ImageActivity.class, intent).setup().get();
        idle(2000);
        // The result must have the size of the example decoded with 200x200 requested, which is
        // the subsampled size loadOptimalDrawable gives.
        Bitmap source = ImageUtils.loadOptimalDrawable(R.drawable.example_animal, 200, 200, a);
        Bitmap result = shown(a);
        assertEquals(source.getWidth(), result.getWidth());
        assertEquals(source.getHeight(), result.getHeight());
        int edges = 0;
        for (int p : pixels(result)) {
            // Canny output is binary, so every pixel must be opaque black or white.
            assertTrue(Integer.toHexString(p), p == Color.BLACK || p == Color.WHITE);
            edges += p == Color.WHITE ? 1 : 0;
        }
        // Edges must exist but cover under a quarter of the pixels, so neither a blank nor a
        // mostly white result passes.
        assertTrue("edges: " + edges, edges > 0 && edges < result.getWidth() * result.getHeight() / 4);
    }

    @Test
    public void fileBrowserShowsChosenImageOrRejectsOtherFile() throws IOException {
        // notes.txt is written first so that the file list shows it next to the picture.
        File text = new File(Environment.getExternalStorageDirectory(), "notes.txt");
        try (OutputStream out = new FileOutputStream(text)) {
            out.write("not an image".getBytes());
        }
        ImageActivity a = openPicture(R.string.threshold);
        // At the starting threshold every channel of GREEN is lit, so the right half turns white.
        assertArrayEquals(halves(Color.BLACK, Color.WHITE), pixels(shown(a)));
        assertFalse(a.isFinishing());

        // From here on, invalid data decodes to null. The text file therefore fails to load, and
        // the activity shows the load error and finishes.
        ShadowBitmapFactory.setAllowInvalidImageData(false); // decode as Android does: null, no stand-in
        ImageActivity b = start(R.string.threshold, 0, 0);
        pick("notes.txt");
        assertEquals(b.getString(R.string.cant_load_image), ShadowToast.getTextOfLatestToast());
        assertTrue(b.isFinishing());
    }

    static void typeUrl(String url) {
        AlertDialog d = dialog();
        // The URL goes into the first EditText found in the dialog, and the positive button then
        // confirms it.
        findEditText(d.getWindow().getDecorView()).setText(url);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100); // the dialog's pending layout frame holds the click message back until a frame runs
    }

    /** Runs the main looper until what the download thread hands over has reached the screen. */
    static void awaitDownload(BooleanSupplier done) throws InterruptedException {
        // Sleeping lets the download thread run, and idling delivers what it posted to the main
        // thread. After 500 rounds, about 5 s, the loop gives up silently, and the assertions that
        // follow then fail.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle(10);
        }
    }

    static EditText findEditText(View v) {
        // The search is depth-first and returns the first EditText met, or null when the tree has
        // none.
        if (v instanceof EditText) {
            return (EditText) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = findEditText(((ViewGroup) v).getChildAt(i));
                if (e != null) {
                    return e;
                }
            }
        }
        return null;
    }

    @Test
    public void webImageIsDownloadedMalformedUrlOrFailureAsksAgainNoImageCloses() throws Exception {
        final byte[] png = png(picture());
        // Port 0 lets the system choose a free port on loopback, which is read back below to build
        // the base URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Only /img.png and /notes.txt have bodies; any other path gets a 404.
            byte[] body = path.equals("/img.png") ? png : path.equals("/notes.txt") ? "not an image".getBytes() : null;
            // A length of -1 tells HttpExchange that no response body follows, which fits the 404.
            exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();

        ImageActivity a = start(R.string.threshold, 1, 0);
        AlertDialog first = dialog();
        // A malformed URL must not close the activity; a new URL dialog replaces the first one
        // instead.
        typeUrl("not a url");
        assertFalse(a.isFinishing());
        assertNotSame(first, dialog());
        typeUrl(base + "/img.png");
        // The image arrives from a background download, so the test polls until the image view has
        // a drawable.
        awaitDownload(() -> ((ImageView) a.findViewById(R.id.imageViewResult)).getDrawable() != null);
        assertArrayEquals(halves(Color.BLACK, Color.WHITE), pixels(shown(a)));
        assertFalse(a.isFinishing());

        ShadowBitmapFactory.setAllowInvalidImageData(false); // decode as Android does: null, no stand-in
        ImageActivity b = start(R.string.threshold, 1, 0);
        AlertDialog asked = dialog();
        typeUrl(base + "/missing.png");
        // A 404 must also lead to a new URL dialog instead of closing the activity.
        awaitDownload(() -> ShadowDialog.getLatestDialog() != asked);
        assertFalse(b.isFinishing());
        assertNotSame(asked, dialog());
        // notes.txt downloads but cannot be decoded, so the activity shows couldnt_download and
        // finishes.
        typeUrl(base + "/notes.txt");
        awaitDownload(b::isFinishing);
        assertEquals(b.getString(R.string.couldnt_download), ShadowToast.getTextOfLatestToast());
        assertTrue(b.isFinishing());
    }

    @Test
    public void grayScaleReprocessesAtOnce() throws IOException {
        ImageActivity a = openPicture(R.string.blur);
        // The blur's starting setting must leave this picture exactly as loaded.
        assertArrayEquals(halves(Color.BLACK, GREEN), pixels(shown(a)));
        drawer(a, R.id.menu_change_spacecolor);
        pick("GRAY SCALE");
        idle(500);
        // Traced: 0.299*20 + 0.587*160 + 0.114*100 = 5.98 + 93.92 + 11.4 = 111.3, which rounds to
        // 111.
        int gray = Color.rgb(111, 111, 111); // 0.299 R + 0.587 G + 0.114 B of GREEN
        assertArrayEquals(halves(Color.BLACK, gray), pixels(shown(a)));
    }

    @Test
    public void settingsChangeParametersAndReprocess() throws IOException {
        ImageActivity a = openPicture(R.string.threshold);
        NavigationView nv = a.findViewById(R.id.navview);
        // Drawer item 1 must be the function-settings entry in functionMenuGroup, and its first
        // sub-item adjusts the threshold.
        MenuItem settings = nv.getMenu().findItem(1);
        assertEquals(R.id.functionMenuGroup, settings.getGroupId());
        SubMenu items = settings.getSubMenu();
        assertEquals(a.getString(R.string.adjustthreshold), items.getItem(0).getTitle().toString());

        drawer(a, items.getItem(0));
        LinearLayout panel = a.findViewById(R.id.customFunctionLayout);
        assertEquals(View.VISIBLE, panel.getVisibility());
        // The seek bar is the panel's second child. Setting it reprocesses at once, since the
        // check that follows runs without idling.
        SeekBar bar = (SeekBar) panel.getChildAt(1);
        bar.setProgress(128);
        // Traced at 128: 20 gives 0, 160 gives 255 and 100 gives 0, which is pure green, while
        // black stays black.
        assertArrayEquals(halves(Color.BLACK, Color.GREEN), pixels(shown(a)));

        drawer(a, items.getItem(1));
        pick("Binary inverted");
        idle(500);
        // Inverted at 128: 20 gives 255, 160 gives 0 and 100 gives 255, which is magenta, while
        // black becomes white.
        assertArrayEquals(halves(Color.WHITE, Color.MAGENTA), pixels(shown(a)));
    }

    @Test
    public void saveWritesResultAndNamesItsPath() throws IOException {
        ImageActivity a = openPicture(R.string.canny);
        drawer(a, R.id.menu_save_image);
        String toast = ShadowToast.getTextOfLatestToast();
        assertTrue(toast, toast.startsWith("Guardado en: "));
        Bitmap saved = BitmapFactory.decodeFile(toast.substring("Guardado en: ".length()));
        assertNotNull(saved);
        // PNG is lossless, so the saved pixels must equal the shown ones exactly.
        assertArrayEquals(pixels(shown(a)), pixels(saved));
    }
}
