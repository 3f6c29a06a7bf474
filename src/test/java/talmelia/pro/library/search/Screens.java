package talmelia.pro.library.search;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.core.AppUtils;
import stubs.backend.BackEnd;
import talmelia.pro.library.R;
import talmelia.pro.library.Waits;
import talmelia.pro.library.commons.ActivityHelper;
import talmelia.pro.library.commons.AppGlobals;

/** Starting the search screens as the app does, and running the main looper past the app's blank colours. */
final class Screens {
    private Screens() {
    }

    /** Each Color.parseColor("") the app ran (a blank hidden colour): the app line that called it. */
    static final List<String> blankColourCrashes = new ArrayList<>();

    /** The stand-in back end and a fresh install whose user chose these places (lat, lng, name a line) before. */
    static void start(String places) throws Exception {
        BackEnd.ensureStarted();
        BackEnd.log.clear();
        blankColourCrashes.clear();
        AppUtils.savedSearches.clear();
        AppGlobals.cityIndex = 0;
        AppGlobals.viewMode = AppGlobals.ViewMode.REGULAR;
        AppGlobals.openPostingRequested = false;
        AppGlobals.settingsByCategory.clear();
        AppGlobals.currentSearch.section.name = "All For Sale";
        AppGlobals.currentSearch.section.code = "";
        AppGlobals.currentSearch.category.name = "All For Sale";
        AppGlobals.currentSearch.category.code = "";
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("cpro_main", Context.MODE_PRIVATE).edit().putString("searchLocations", places).commit();
        ActivityHelper.loadSearchLocations(app);
    }

    /** Types the words on the home screen and taps search; returns the results screen it starts. */
    static Activity searchFromHome(String words) {
        return searchFromHome(home(), words);
    }

    /** The home screen, as the launcher starts it. */
    static Activity home() {
        return open(new Intent(RuntimeEnvironment.getApplication(), talmelia.pro.library.MainScreen_cPro.class));
    }

    /** Clicks a view of the screen and returns the screen it starts. */
    static Activity clickToOpen(Activity from, int id) {
        from.findViewById(id).performClick();
        until("the click", () -> true);
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) throw new AssertionError("nothing started");
        lastStarted = next;
        return open(next);
    }

    /** The controller of the screen open() built last (to pause and resume it). */
    static ActivityController<? extends Activity> lastController;

    /** The Intent clickToOpen started last (to hand its result back). */
    static Intent lastStarted;

    /** Presses the button of the dialog the screen shows last (android.R.id.button1: OK). */
    static void answerDialog(int button) {
        until("the dialog", () -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null);
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(button).performClick();
        until("the answer", () -> true);
    }

    static Activity searchFromHome(Activity home, String words) {
        ((EditText) home.findViewById(R.id.textField)).setText(words);
        home.findViewById(R.id.search).performClick();
        until("home", () -> true);
        Intent next = shadowOf(home).getNextStartedActivity();
        if (next == null) throw new AssertionError("the home screen started nothing");
        return open(next);
    }

    /** Builds the screen an Intent names and takes it to resumed, as Android starts it. */
    static Activity open(Intent intent) {
        try {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
            lastController = c;
            step(c::create);
            step(c::start);
            step(() -> c.postCreate(null));
            step(c::resume);
            step(c::visible);
            return c.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static void step(Runnable r) {
        try {
            r.run();
        } catch (StringIndexOutOfBoundsException e) {
            note(e);
        }
    }

    private static void note(StringIndexOutOfBoundsException e) {
        StackTraceElement[] st = e.getStackTrace();
        for (int i = 0; i + 1 < st.length; i++) {
            if (st[i].getMethodName().equals("parseColor") && st[i].getClassName().equals("android.graphics.Color")) {
                blankColourCrashes.add(st[i + 1].toString());
                return;
            }
        }
        throw e;
    }

    /** Idles the main looper while background work runs until the condition holds, noting blank-colour crashes. */
    static void until(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            try {
                Waits.until(what, condition);
                return;
            } catch (StringIndexOutOfBoundsException e) {
                note(e);
                if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            }
        }
    }

    /** A finger drags down the list inside the layout and lets go. */
    static void pull(ViewGroup layout) {
        long t = SystemClock.uptimeMillis();
        float x = layout.getWidth() / 2f;
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 20; y <= 1200; y += 40) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 1300, MotionEvent.ACTION_UP, x, 1200, 0));
        until("the pull", () -> true);
        // The spinner now shows refreshing; SwipeRefreshLayout tells the app's listener when its circle's
        // animation ends, from View.onAnimationEnd, which only drawing calls (Robolectric draws nothing).
        try {
            java.lang.reflect.Field f = layout.getClass().getDeclaredField("mListener");
            f.setAccessible(true);
            Object listener = f.get(layout);
            boolean refreshing = (Boolean) layout.getClass().getMethod("isRefreshing").invoke(layout);
            if (refreshing && listener != null) {
                Class.forName("androidx.swiperefreshlayout.widget.SwipeRefreshLayout$OnRefreshListener").getMethod("onRefresh").invoke(listener);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The first view of this type in the tree. */
    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                T found = find(g.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
