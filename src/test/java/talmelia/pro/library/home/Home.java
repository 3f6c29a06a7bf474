/*
 * Drives the app under Robolectric the way a user would, for the home-screen tests. Every action
 * that can post work ends with idle(), so queued handlers, alerts and started screens exist before
 * the next assertion. Screens the app starts are not run by themselves: next() pops the started
 * Intent, open() builds that screen, and comeBack() hands its result back to the starting
 * activity. freshProcess() resets static state that would otherwise carry over between tests in
 * the same JVM. Views are found by id, by the "alert:" plus id fragment tag, or by walking the
 * view tree with find().
 */
package talmelia.pro.library.home;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import talmelia.pro.library.CategorySelector_cpro;
import talmelia.pro.library.CitySelector_cPro;
import talmelia.pro.library.MainScreen_cPro;
import talmelia.pro.library.R;
import talmelia.pro.library.commons.AppGlobals;

/** What the home screen's tests do as a user: start the app, tap, type, answer alerts, come back from screens. */
final class Home {
    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private Home() {
    }

    /** Clears what a new process would not hold (timers and state of an earlier test in this JVM). */
    static void freshProcess() {
        AppGlobals.lastAlertTime = 0;
        AppGlobals.lastUpdateCheckTime = 0;
        AppGlobals.lastCacheCleanupTime = 0;
        AppGlobals.lastFavoritesLoadTime = 0;
        AppGlobals.lastFavoritesSyncTime = 0;
        AppGlobals.lastDeviceStatusTime = 0;
        AppGlobals.searchQuery = "";
        // Section and category each reset both name and code; an empty code means no category is
        // chosen.
        AppGlobals.currentSearch.section.name = "All For Sale";
        AppGlobals.currentSearch.section.code = "";
        AppGlobals.currentSearch.category.name = "All For Sale";
        AppGlobals.currentSearch.category.code = "";
        AppGlobals.openPostingRequested = false;
        AppGlobals.pendingAction = 0;
        app.core.AppUtils.appInForeground = false;
        app.core.AppUtils.category = "";
        app.core.AppUtils.subcategory = "";
    }

    /** The app's start: the manifest's launcher activity, created and resumed. */
    static Activity start() {
        // Mirrors a launcher start with the MAIN action, the LAUNCHER category and the app's own
        // package; the activity class is given directly rather than resolved from the manifest.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // setup() runs create, start, resume and visible; the idle() after it lets work those
        // callbacks posted, such as alerts, run before the caller looks.
        MainScreen_cPro home = Robolectric.buildActivity(MainScreen_cPro.class, launcher).setup().get();
        idle();
        return home;
    }

    static void idle() {
        // Runs every main-looper task that is already due; tasks delayed past the current clock
        // stay queued, which is why some tests use idleFor instead.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void click(Activity a, int id) {
        // performClick runs the listener synchronously; idle() then flushes anything the listener
        // posted.
        a.findViewById(id).performClick();
        idle();
    }

    static String text(Activity a, int id) {
        // Casting to TextView also covers buttons such as R.id.post, since Button extends
        // TextView; any other view type throws ClassCastException.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void type(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
        // setText fires any text watchers; idle() lets their posted work finish.
        idle();
    }

    /** The screen the activity started last (and takes it off the list). */
    static Intent next(Activity a) {
        // Returns null when nothing more was started, which tests use to assert that no navigation
        // happened.
        return shadowOf(a).getNextStartedActivity();
    }

    /** Android starting the screen an Intent names. */
    static <T extends Activity> T open(Intent intent) throws Exception {
        // Needs an explicit component; an Intent without one makes getComponent() null and this
        // line throws.
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        @SuppressWarnings("unchecked")
        T a = (T) Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return a;
    }

    /** The finished child's result handed back to the screen that started it. */
    static void comeBack(Activity parent, Intent started, Activity child) {
        // Delivers the child's result code and data to the parent's onActivityResult, matched to
        // the request made with the Intent passed as started; a child that never set a result
        // reports RESULT_CANCELED.
        shadowOf(parent).receiveResult(started, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        idle();
    }

    static android.app.Dialog alert(Activity a, int id) {
        // Alerts are DialogFragments tagged "alert:" plus the id, e.g. alert(home, 4) looks up
        // "alert:4". The method returns null unless that fragment exists, has a dialog and the
        // dialog is showing, so a dismissed alert reads as absent.
        DialogFragment f = (DialogFragment) ((FragmentActivity) a).getSupportFragmentManager().findFragmentByTag("alert:" + id);
        return f == null || f.getDialog() == null || !f.getDialog().isShowing() ? null : f.getDialog();
    }

    static String message(android.app.Dialog d) {
        // android.R.id.message is the framework message view; a list-only alert has none, so the
        // result is "".
        TextView t = d.findViewById(android.R.id.message);
        return t == null ? "" : t.getText().toString();
    }

    /** Taps the alert's right (positive) or left (negative) button. */
    static void answer(android.app.Dialog d, boolean positive) {
        ((AlertDialog) d).getButton(positive ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        // Lets the button's handler, and any screen or alert it starts, complete before the caller
        // asserts.
        idle();
    }

    /** Taps the alert's list item with this text. */
    static void choose(android.app.Dialog d, String item) {
        // The cast assumes an androidx AlertDialog built with items.
        ListView list = ((AlertDialog) d).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Compares String.valueOf of each adapter item, so the text must match exactly; the
            // first match is clicked.
            if (item.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                // Builds a detached row view and passes position and id both as i, which invokes
                // the dialog's item-click listener.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                idle();
                return;
            }
        }
        // No item matched, so the test fails with the missing text.
        throw new AssertionError("no item " + item);
    }

    /** Taps the row of a list showing this text. */
    static void tapRow(ListView list, String textPart) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Non-TextView rows are skipped. Matching uses contains, so "Boston" would also pick
            // the first row reading "Boston, MA".
            if (row instanceof TextView && ((TextView) row).getText().toString().contains(textPart)) {
                list.performItemClick(row, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no row " + textPart);
    }

    /** The account menu's row with this title, tapped. */
    static void accountOption(Activity home, String title) {
        // Rows are built fresh through getView and clicked directly, so this relies on each row
        // carrying its own click listener rather than on a list item-click listener.
        ListView list = home.findViewById(R.id.accountOptionList);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Titles match exactly against the row's optionText view.
            if (((TextView) row.findViewById(R.id.optionText)).getText().toString().equals(title)) {
                row.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no account option " + title);
    }

    /**
     * Returns an empty list when the menu adapter has no rows; one test uses that to decide
     * whether to reopen the menu.
     */
    static java.util.List<String> accountOptions(Activity home) {
        java.util.List<String> out = new java.util.ArrayList<>();
        ListView list = home.findViewById(R.id.accountOptionList);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            out.add(((TextView) row.findViewById(R.id.optionText)).getText().toString());
        }
        return out;
    }

    /** Signs in through the sign-in screen the app opened: types the account and taps Sign in. */
    static void signIn(Activity signInScreen, String login, String password) {
        // Assumes a fixed sign-in layout: the content view's first child holds the login and
        // password fields in that order, the first Button is submit, and child 1 is the message
        // text.
        android.view.ViewGroup root = (android.view.ViewGroup) ((android.view.ViewGroup) signInScreen.findViewById(android.R.id.content)).getChildAt(0);
        java.util.List<EditText> fields = new java.util.ArrayList<>();
        Button submit = null;
        for (int i = 0; i < root.getChildCount(); i++) {
            View v = root.getChildAt(i);
            if (v instanceof EditText) fields.add((EditText) v);
            else if (v instanceof Button && submit == null) submit = (Button) v;
        }
        fields.get(0).setText(login);
        fields.get(1).setText(password);
        submit.performClick();
        // Waits until the screen is finishing (accepted) or the message at child 1 differs from
        // the "message" extra it opened with (an error shown). With a wrong password the text
        // changes, so the wait ends while the screen stays open.
        talmelia.pro.library.Waits.until("sign-in answer", () -> signInScreen.isFinishing()
                || !((TextView) root.getChildAt(1)).getText().toString().equals(signInScreen.getIntent().getStringExtra("message")));
    }

    /** Taps Post while signed out and signs in on the sign-in screen it opens; gives that screen. */
    static Activity postAndSignIn(Activity home, String login, String password) throws Exception {
        // While signed out, Post opens the sign-in screen; the caller must still comeBack() with
        // the returned screen.
        click(home, R.id.post);
        Activity signIn = open(next(home));
        signIn(signIn, login, password);
        return signIn;
    }

    // picks places in the city selector the location button opens, and comes back
    static void chooseCities(Activity home, String... names) throws Exception {
        // Asserts the location button opens CitySelector_cPro before any rows are tapped.
        click(home, R.id.location);
        Intent started = next(home);
        org.junit.Assert.assertEquals(CitySelector_cPro.class.getName(), started.getComponent().getClassName());
        CitySelector_cPro selector = open(started);
        ListView list = find(selector.getWindow().getDecorView(), ListView.class);
        for (String name : names) {
            // Each name's row is tapped in the given order, so passing an already chosen place
            // taps that row again.
            tapRow(list, name);
        }
        // The Done button is found by its text; if none exists, find returns null and this line
        // throws.
        find(selector.getWindow().getDecorView(), android.widget.Button.class, "Done").performClick();
        // Delivers the selector's result so the home screen updates its place.
        comeBack(home, started, selector);
    }

    static void chooseCategory(Activity home, String name) throws Exception {
        // Like chooseCities, but for a single row in CategorySelector_cpro.
        click(home, R.id.category);
        Intent started = next(home);
        org.junit.Assert.assertEquals(CategorySelector_cpro.class.getName(), started.getComponent().getClassName());
        CategorySelector_cpro selector = open(started);
        tapRow(find(selector.getWindow().getDecorView(), ListView.class), name);
        comeBack(home, started, selector);
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T find(View root, Class<T> type, String... text) {
        if (type.isInstance(root) && (text.length == 0 || ((android.widget.TextView) root).getText().toString().equals(text[0]))) {
            return (T) root;
        }
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                T found = find(g.getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

}
