/*
 * Exercises the e-mail template screen reached from the listing screen. openTemplates posts
 * listing tv4 to the stub back end, opens it from favorites, presses its e-mail button and starts
 * EmailTemplate from the intent that button produces. Templates live in AppGlobals.emailTemplates
 * as name, EmailTemplate.separator and body joined into one string. They are persisted under
 * emailTemplates in the cpro_main shared preferences. The helpers add a template through the form,
 * tick a row's check button and read the stored preferences. The tests cover sending with a
 * template, ticking, editing, deleting, the back button, and an empty body.
 */
package talmelia.pro.library.listing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.backend.BackEnd;
import stubs.backend.ListingEndpoints;
import talmelia.pro.library.EmailTemplate;
import talmelia.pro.library.R;
import talmelia.pro.library.commons.AppGlobals;

/** The e-mail templates screen, opened from the listing screen's e-mail button. */
@RunWith(RobolectricTestRunner.class)
public class EmailTemplateTest {

    @Before
    public void setUp() throws Exception {
        BackEnd.ensureStarted();
        AppGlobals.favorites.clear();
        // Favorites and templates are static and survive between tests, so both are cleared and
        // every test starts with no templates.
        AppGlobals.emailTemplates.clear();
    }

    static Activity openTemplates() {
        // This listing has no captcha field, so the e-mail button goes straight to EmailTemplate,
        // as the assertion below requires.
        ListingEndpoints.post("id", "tv4", "title", "Television", "price", "$80", "body", "Works.", "email", "tv@mail.example");
        Activity display = AdDisplayTest.openFromFavorites(0, "tv4");
        AdDisplayTest.lookUp(display, R.id.email);
        Intent intent = AdDisplayTest.next(display);
        assertEquals(EmailTemplate.class.getName(), intent.getComponent().getClassName());
        return AdDisplayTest.start(EmailTemplate.class, intent);
    }

    /**
     * A ListView creates no child rows until it is laid out. It is therefore measured and laid out
     * at a fixed 1080x1920 before getChildAt is used. This is redone on every call so the rows
     * match the latest adapter data.
     */
    static ListView rows(Activity t) {
        ListView list = t.findViewById(R.id.templateList);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    /**
     * The visibility check confirms newTemplate opened the form before its fields are filled, and
     * saveTemplate then stores the entry.
     */
    static void addTemplate(Activity t, String name, String body) {
        AdDisplayTest.click(t, R.id.newTemplate);
        assertEquals(View.VISIBLE, t.findViewById(R.id.addTemplateContainer).getVisibility());
        ((EditText) t.findViewById(R.id.templateName)).setText(name);
        ((EditText) t.findViewById(R.id.emailText)).setText(body);
        AdDisplayTest.click(t, R.id.saveTemplate);
    }

    /**
     * Clicking a row's check button toggles it. Ticking a ticked row again unticks it, which
     * selectEditDeleteAndClose relies on to narrow the selection.
     */
    static void check(Activity t, int row) {
        rows(t).getChildAt(row).findViewById(R.id.insertBackgroundButton).performClick();
    }

    /**
     * Mode 0 is MODE_PRIVATE; the empty-string default means nothing has been saved yet.
     */
    static String saved(Activity t) {
        return t.getSharedPreferences("cpro_main", 0).getString("emailTemplates", "");
    }

    @Test
    public void addTemplateAndSendTheEmailWithIt() {
        Activity t = openTemplates();
        // With no templates the description shows and the list is hidden.
        assertEquals(View.VISIBLE, t.findViewById(R.id.description).getVisibility());
        assertEquals(View.GONE, t.findViewById(R.id.templates).getVisibility());

        // An empty name is replaced by a default, which is Template 1 for the first template.
        addTemplate(t, "", "Hi, is it still for sale?");
        assertEquals(View.VISIBLE, t.findViewById(R.id.templates).getVisibility());
        assertEquals(View.GONE, t.findViewById(R.id.description).getVisibility());
        ListView list = rows(t);
        assertTrue(AdDisplayTest.allText(list.getChildAt(0)).endsWith("Template 1|Hi, is it still for sale?"));

        // Clicking a row sends the mail. The started intent carries the real send intent in
        // EXTRA_INTENT, so the inner one is unwrapped. Its body is the template text, a blank
        // line, then the listing's link, and the screen finishes afterwards.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent mail = shadowOf(t).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertEquals("tv@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Re: Television", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT), mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("Hi, is it still for sale?\n\nhttps://localhost/l/tv4/"));
        assertTrue(t.isFinishing());
    }

    @Test
    public void selectEditDeleteAndClose() {
        Activity t = openTemplates();
        addTemplate(t, "Polite", "Hello,");
        addTemplate(t, "Short", "Still there?");
        assertEquals(2, AppGlobals.emailTemplates.size());

        // Ticking any row swaps the title for the trash button.
        check(t, 0);
        assertEquals(View.VISIBLE, t.findViewById(R.id.trash).getVisibility());
        assertEquals(View.GONE, t.findViewById(R.id.title).getVisibility());
        check(t, 1);
        // Edit with two rows ticked shows the alert tagged alert:2 and opens no form.
        AdDisplayTest.click(t, R.id.editTemplate);
        assertTrue(AdDisplayTest.shown(t, "alert:2"));
        // Unticking row 1 leaves only Polite ticked, so edit now fills the form with that
        // template's name and body.
        check(t, 1);
        AdDisplayTest.click(t, R.id.editTemplate);
        assertEquals("Polite", ((EditText) t.findViewById(R.id.templateName)).getText().toString());
        assertEquals("Hello,", ((EditText) t.findViewById(R.id.emailText)).getText().toString());
        ((EditText) t.findViewById(R.id.emailText)).setText("Good evening,");
        // Saving an edit replaces the entry in place: the count stays 2, the selection is cleared
        // and trash hides again.
        AdDisplayTest.click(t, R.id.saveTemplate);
        assertEquals("Polite" + EmailTemplate.separator + "Good evening,", AppGlobals.emailTemplates.get(0));
        assertEquals(2, AppGlobals.emailTemplates.size());
        assertEquals(View.GONE, t.findViewById(R.id.trash).getVisibility());

        check(t, 1);
        // Trash asks for confirmation in the dialog tagged alert:1. Pressing the positive button
        // deletes the ticked row, and idling the main looper lets that click's work finish before
        // the list and preferences are checked.
        AdDisplayTest.click(t, R.id.trash);
        androidx.fragment.app.DialogFragment f = (androidx.fragment.app.DialogFragment)
                ((androidx.fragment.app.FragmentActivity) t).getSupportFragmentManager().findFragmentByTag("alert:1");
        ((androidx.appcompat.app.AlertDialog) f.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, AppGlobals.emailTemplates.size());
        assertEquals("Polite" + EmailTemplate.separator + "Good evening,", AppGlobals.emailTemplates.get(0));
        // The preferences now hold only the remaining template, so the deletion was persisted as
        // well as applied in memory.
        assertTrue(saved(t), saved(t).contains("Good evening,") && !saved(t).contains("Still there?"));
        assertEquals(View.GONE, t.findViewById(R.id.trash).getVisibility());

        // Back closes an open form first, then the screen.
        AdDisplayTest.click(t, R.id.newTemplate);
        AdDisplayTest.click(t, R.id.back);
        assertEquals(View.GONE, t.findViewById(R.id.addTemplateContainer).getVisibility());
        assertTrue(!t.isFinishing());
        AdDisplayTest.click(t, R.id.back);
        assertTrue(t.isFinishing());
    }

    @Test
    public void emptyBodyIsNotSavedAndStandardEmailUsesNoTemplate() {
        Activity t = openTemplates();
        // An empty body is not saved, so the list stays empty and the description still shows.
        addTemplate(t, "Nothing", "");
        assertEquals(0, AppGlobals.emailTemplates.size());
        assertEquals(View.VISIBLE, t.findViewById(R.id.description).getVisibility());
        // Standard e-mail sends no template text, leaving the body to begin with the blank line
        // before the link.
        AdDisplayTest.click(t, R.id.standardEmail);
        Intent mail = shadowOf(t).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("\n\nhttps://localhost/l/tv4/"));
    }
}
