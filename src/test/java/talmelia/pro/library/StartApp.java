/*
 * Starts the app as a user would and prints what its first screen shows, by walking the resumed
 * launcher activity's view tree from the decor view down. It asserts nothing, so only an exception
 * can fail it.
 */
package talmelia.pro.library;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubs.backend.BackEnd;

/**
 * The README's start command: Robolectric creates the Application named in the manifest, then
 * the manifest's launcher activity is created and resumed, with the stand-in back end running,
 * and the texts its screen shows are printed. Run it with: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        BackEnd.ensureStarted();
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("Application started: " + app.getClass().getName());
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launcher, 0);
        // With no launcher activity declared, the test prints a note and still passes.
        if (found.isEmpty()) {
            System.out.println("The manifest has no launcher activity in the build yet.");
            return;
        }
        // Only the first matching activity is started.
        Class<? extends Activity> cls = Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, launcher).setup().get();
        // Runs the messages the activity posted while starting, so texts they set are printed too.
        ShadowLooper.idleMainLooper();
        System.out.println("Launcher activity: " + cls.getName() + (activity.isFinishing() ? " (finished itself)" : " (resumed)"));
        print(activity.getWindow().getDecorView());
    }

    /**
     * A view that is not visible is skipped together with all its children, since the return comes
     * before the walk into a ViewGroup.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An EditText with no text shows its hint instead. Any other TextView shows its text,
            // and an empty result prints nothing.
            CharSequence shown = text.getText().length() > 0 || !(view instanceof EditText) ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                System.out.println("  " + view.getClass().getSimpleName() + ": " + shown);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
