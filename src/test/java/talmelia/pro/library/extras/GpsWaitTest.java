/*
 * Drives the home screen through a signed-in post attempt with location permission granted but no
 * fix, and checks the GPS-wait dialog shown under tag "alert:374" twice. The first time there is
 * no IP location, so the IP label and post button stay hidden. After the shared AppGlobals IP
 * fields are filled, the button offers that place and opens the posting form. The test depends on
 * static state in AppGlobals and AppUtils, and it idles the main looper after steps that post
 * work, so dialogs and fragments exist before they are looked up.
 */
package talmelia.pro.library.extras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.backend.BackEnd;
import talmelia.pro.library.R;
import talmelia.pro.library.Waits;
import talmelia.pro.library.posting.PostAnAd_cPro;

/** The waiting-for-GPS panel in the home screen's GPS-wait dialog, and its post-from-IP-location button. */
@RunWith(RobolectricTestRunner.class)
public class GpsWaitTest {
    @Before
    public void setUp() throws Exception {
        BackEnd.ensureStarted();
        // Static fields outlive a test, so the alert timestamp and category are reset here; a
        // value left by an earlier test would otherwise carry into this one.
        talmelia.pro.library.commons.AppGlobals.lastAlertTime = 0;
        app.core.AppUtils.category = "";
    }

    @Test
    public void postingWithoutAFixShowsTheGpsPanelAndPostsWithTheIpLocationOnlyWhenThereIsOne() throws Exception {
        Activity home = Screens.home();
        Screens.signIn(home, "ann@example.com", "ann-pass");

        // The shadow grant alone does not notify the screen, so onRequestPermissionsResult is
        // called by hand with both permissions granted, as the system would do after the prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        home.onRequestPermissionsResult(104, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Screens.idle();

        Dialog wait = Screens.dialog(home, "alert:374");
        // The panel is found by its container id in the home screen's fragment manager, not
        // through the dialog object.
        talmelia.pro.library.GPSWaitingFragment panel = (talmelia.pro.library.GPSWaitingFragment)
                ((androidx.fragment.app.FragmentActivity) home).getSupportFragmentManager().findFragmentById(R.id.gpsWaitingFragment);
        assertNotNull(panel);
        assertEquals("Waiting for GPS...", ((TextView) wait.findViewById(R.id.statusText)).getText().toString());
        // A non-null colorAnimator shows the panel set up its colour animation.
        assertNotNull(panel.colorAnimator);

        // no IP location: nothing offers to post from one
        assertEquals(android.view.View.GONE, wait.findViewById(R.id.ipLocationText).getVisibility());
        assertEquals(android.view.View.GONE, wait.findViewById(R.id.btnPostUsingIPLocation).getVisibility());
        ((androidx.fragment.app.DialogFragment) ((androidx.fragment.app.FragmentActivity) home).getSupportFragmentManager().findFragmentByTag("alert:374")).dismiss();
        Screens.idle();

        // with the IP location the lookup finds, Post offers to post there
        talmelia.pro.library.commons.AppGlobals.ipLocationName = "Texas, North America";
        talmelia.pro.library.commons.AppGlobals.ipLatitude = 30.27;
        talmelia.pro.library.commons.AppGlobals.ipLongitude = -97.74;
        home.findViewById(R.id.post).performClick();
        Dialog again = Screens.dialog(home, "alert:374");
        Button post = again.findViewById(R.id.btnPostUsingIPLocation);
        // The button turns visible after the dialog appears, so the check polls instead of
        // asserting at once.
        Waits.until("the IP option", () -> post.getVisibility() == android.view.View.VISIBLE);
        assertEquals("Post to Texas, North America", post.getText().toString());
        post.performClick();
        Screens.idle();
        // Posting from the IP location removes the waiting panel from the home screen.
        assertNull(((androidx.fragment.app.FragmentActivity) home).getSupportFragmentManager().findFragmentById(R.id.gpsWaitingFragment));
        Intent form = shadowOf(home).getNextStartedActivity();
        // getNextStartedActivity hands out started intents one at a time in order, so the loop
        // skips others until the posting form's intent turns up or the queue runs out (null),
        // which fails the next assertion.
        while (form != null && !PostAnAd_cPro.class.getName().equals(form.getComponent() == null ? null : form.getComponent().getClassName())) {
            form = shadowOf(home).getNextStartedActivity();
        }
        assertNotNull(form);
        // The default of false means a missing "ip_location" extra fails the check.
        assertTrue(form.getBooleanExtra("ip_location", false));
    }
}
