/*
 * Checks the listing's photo pager and the two photo screens against the stub back end. The first
 * test opens listing bike7 after AdDisplayTest.bike() and taps the pager to start PhotoGallery. It
 * then waits for Picasso to load the first photo, checks the page dots, and taps the photo to
 * close the gallery. The second test saves the listing's first photo to the cache directory and
 * opens FullSizePhotoView on that file. Built multi-touch events drive the view, and its image
 * matrix is read to check that a pinch zooms, a drag pans and a tap closes. setUp creates
 * Picasso's provider before any screen loads images.
 */
package talmelia.pro.library.listing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Matrix;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.backend.BackEnd;
import talmelia.pro.library.PhotoGallery;
import talmelia.pro.library.R;
import talmelia.pro.library.Waits;
import talmelia.pro.library.commons.AppGlobals;
import talmelia.pro.library.commons.FullSizePhotoView;

/** The listing's photos in the gallery, and a full-size photo that zooms and pans. */
@RunWith(RobolectricTestRunner.class)
public class PhotosTest {

    @Before
    public void setUp() throws Exception {
        BackEnd.ensureStarted();
        // Favorites are static, so they are emptied before each test opens the listing at index 0.
        AppGlobals.favorites.clear();
        // Android creates the manifest's providers when the process starts; Robolectric creates them
        // when first asked for, so Picasso's (which hands Picasso.get() its context) is asked for here.
        RuntimeEnvironment.getApplication().getContentResolver().acquireContentProviderClient("talmelia.pro.library.com.squareup.picasso").close();
    }

    /**
     * Returns null when the view under photo_view is missing or is not an ImageView, so polling
     * code can test it without a cast failing.
     */
    static ImageView photoOnPage(Activity g) {
        View v = g.findViewById(R.id.photo_view);
        return v instanceof ImageView ? (ImageView) v : null;
    }

    @Test
    public void galleryLoadsThePhotosAndClosesOnTap() {
        AdDisplayTest.bike();
        Activity a = AdDisplayTest.openFromFavorites(0, "bike7");
        View pager = a.findViewById(R.id.topPhotoGallery);
        // The pager fills asynchronously; this listing is expected to have two pages.
        Waits.until("the pager's pages", () -> AdDisplayTest.pages(pager) == 2);
        // A down and an up at the same spot 50 ms apart make a tap, which starts the gallery.
        long t = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        Intent intent = AdDisplayTest.next(a);

        Activity g = AdDisplayTest.start(PhotoGallery.class, intent);
        // Picasso's dispatcher hands finished loads over in batches after 200 ms of the clock.
        Waits.until("photo 1 loaded", () -> idled(100) && photoOnPage(g) != null && photoOnPage(g).getDrawable() != null
                && g.findViewById(R.id.photo_progress).getVisibility() != View.VISIBLE);
        // Once the photo has loaded the error layout stays hidden and one indicator dot is shown
        // per photo, two for this listing.
        assertEquals(View.GONE, g.findViewById(R.id.photo_error_layout).getVisibility());
        ViewGroup dots = g.findViewById(R.id.page_indicator_layout);
        assertEquals(View.VISIBLE, dots.getVisibility());
        assertEquals(2, dots.getChildCount());

        ImageView photo = photoOnPage(g);
        t = SystemClock.uptimeMillis();
        // A tap on the photo closes the gallery. The looper is run 500 ms ahead so any delayed
        // callbacks have run before isFinishing is checked.
        photo.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
        photo.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 50, 50, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(g.isFinishing());
    }

    @Test
    public void fullSizePhotoZoomsAndPans() throws Exception {
        AdDisplayTest.bike();
        // A photo saved on the device: the listing's first photo as the site serves it.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "bike7-1.png");
        try (InputStream in = new URL("https://localhost/photo?id=bike7&n=1").openStream(); FileOutputStream out = new FileOutputStream(file)) {
            in.transferTo(out);
        }
        Activity f = AdDisplayTest.start(FullSizePhotoView.class,
                new Intent(RuntimeEnvironment.getApplication(), FullSizePhotoView.class).putExtra("imageFileName", file.getPath()));
        ImageView photo = f.findViewById(R.id.photoImage);
        assertEquals(View.VISIBLE, photo.getVisibility());
        // The view gets a real 1080x1920 size so its image matrix is computed for that size before
        // the fitted scale is read.
        photo.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        photo.layout(0, 0, 1080, 1920);
        // MSCALE_X is the horizontal scale in the image matrix, and its fitted value is the
        // baseline for the zoom check.
        float fitted = values(photo)[Matrix.MSCALE_X];

        // Two fingers spread apart: the photo zooms in.
        long t = SystemClock.uptimeMillis();
        photo.dispatchTouchEvent(event(t, t, MotionEvent.ACTION_DOWN, 500, 900));
        // The second finger's action is ACTION_POINTER_DOWN with pointer index 1 shifted into the
        // index bits by ACTION_POINTER_INDEX_SHIFT.
        photo.dispatchTouchEvent(event(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 500, 900, 600, 1000));
        // Thirty moves 16 ms apart push each finger 10 px further out on both axes, ending at
        // (200,600) and (900,1300). The gap between the fingers grows from about 141 px to about
        // 990 px, seven times, well over the 1.5x the assertion needs.
        for (int i = 1; i <= 30; i++) {
            photo.dispatchTouchEvent(event(t, t + 10 + i * 16, MotionEvent.ACTION_MOVE, 500 - i * 10, 900 - i * 10, 600 + i * 10, 1000 + i * 10));
        }
        // Pointer 1 lifts first, with both final positions, then pointer 0 lifts alone.
        photo.dispatchTouchEvent(event(t, t + 600, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 200, 600, 900, 1300));
        photo.dispatchTouchEvent(event(t, t + 610, MotionEvent.ACTION_UP, 200, 600));
        float zoomed = values(photo)[Matrix.MSCALE_X];
        assertTrue(fitted + " -> " + zoomed, zoomed > fitted * 1.5f);

        // One finger drags the zoomed photo.
        float x = values(photo)[Matrix.MTRANS_X];
        // Dragging one finger 100 px left must move the matrix translation by exactly -100, within
        // half a pixel, so the pan follows the finger one to one at this zoom.
        t = SystemClock.uptimeMillis();
        photo.dispatchTouchEvent(event(t, t, MotionEvent.ACTION_DOWN, 500, 900));
        photo.dispatchTouchEvent(event(t, t + 20, MotionEvent.ACTION_MOVE, 400, 900));
        photo.dispatchTouchEvent(event(t, t + 40, MotionEvent.ACTION_UP, 400, 900));
        assertEquals(x - 100, values(photo)[Matrix.MTRANS_X], 0.5f);
        assertTrue(!f.isFinishing());

        // A tap closes the viewer.
        t = SystemClock.uptimeMillis();
        // A down and up 20 ms apart with no movement count as a tap, which closes the viewer.
        photo.dispatchTouchEvent(event(t, t, MotionEvent.ACTION_DOWN, 300, 300));
        photo.dispatchTouchEvent(event(t, t + 20, MotionEvent.ACTION_UP, 300, 300));
        assertTrue(f.isFinishing());
    }

    /**
     * Advances the main looper's clock by ms and always returns true. This lets it sit inside a
     * Waits.until condition, so each poll moves time forward for Picasso's batch delay.
     */
    static boolean idled(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        return true;
    }

    /**
     * Copies the matrix's nine values in row-major order, so callers index them with constants
     * such as Matrix.MSCALE_X or MTRANS_X.
     */
    static float[] values(ImageView v) {
        float[] m = new float[9];
        v.getImageMatrix().getValues(m);
        return m;
    }

    /** A touch event with one pointer per (x, y) pair. */
    static MotionEvent event(long down, long time, int action, float... xy) {
        // xy holds one x,y pair per pointer, so four floats give two pointers with ids 0 and 1;
        // integer division drops an odd trailing value.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            // Each pointer is a finger with pressure and size 1.
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // The trailing arguments are metaState 0, buttonState 0, xPrecision and yPrecision 1,
        // deviceId 0, edgeFlags 0, source 0 and flags 0.
        return MotionEvent.obtain(down, time, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
