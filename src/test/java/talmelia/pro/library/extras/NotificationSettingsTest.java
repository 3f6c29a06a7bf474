package talmelia.pro.library.extras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.backend.BackEnd;
import talmelia.pro.library.R;
import talmelia.pro.library.Waits;

/**
 * The notification settings dialog. Nothing in the app shows it (the "OpenNotificationSettings"
 * broadcast its callers send has no receiver), so it is shown over the home screen as its
 * factory makes it.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationSettingsTest {
    @Before
    public void setUp() throws Exception {
        BackEnd.ensureStarted();
        BackEnd.log.clear();
    }

    @Test
    public void withoutASessionNothingIsAskedAndOnlyTheDeleteButtonShows() throws Exception {
        Activity home = Screens.home();
        app.core.NotificationSettingsDialog.newInstance(R.layout.SETTINGS_DIALOG)
                .show(((androidx.fragment.app.FragmentActivity) home).getSupportFragmentManager(), "alert:90");
        Screens.idle();
        android.app.Dialog dialog = Screens.dialog(home, "alert:90");
        ViewGroup rows = dialog.findViewById(R.id.SETTINGS_CONTAINER);
        Waits.until("the rows", () -> rows.getChildCount() > 0);
        assertEquals(View.GONE, dialog.findViewById(R.id.PROGRESS_OVERLAY).getVisibility());
        // no e-mail or push section (headers 1000, 1001): the delete button (3021) is the first row
        assertNull(rows.findViewById(1000));
        assertNull(rows.findViewById(1001));
        assertEquals(3020, rows.getChildAt(0).getId());
        assertEquals("Delete My Account", ((Button) rows.findViewById(3021)).getText().toString());
        for (BackEnd.Request r : new ArrayList<>(BackEnd.log)) {
            assertFalse(r.path, r.path.startsWith("/a/not_"));
        }

        // saving with nothing changed sends nothing
        dialog.findViewById(R.id.SAVE_BUTTON).performClick();
        Thread.sleep(300);
        Screens.idle();
        for (BackEnd.Request r : new ArrayList<>(BackEnd.log)) {
            assertFalse(r.path, r.path.startsWith("/a/not_save"));
        }
    }
}
