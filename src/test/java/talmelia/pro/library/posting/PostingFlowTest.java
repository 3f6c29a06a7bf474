/*
 * Walks the category-selection screens with the Posting helpers and checks what each tap stores in
 * AppUtils.category and AppUtils.subcategory, and which screen opens next. The main screen lists
 * one category. The sub-category screen can be filtered through a search panel opened from its
 * header row. The "wanted" row leads to a wanted-or-funding choice, and the form picks its fields
 * from the chosen sub-category, finishing itself when none is set. The last test presses back and
 * home from the form up to the main screen, checking that each screen closes or goes home.
 */
package talmelia.pro.library.posting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import app.core.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.backend.BackEnd;
import talmelia.pro.library.MainScreen_cPro;
import talmelia.pro.library.R;

/** Choosing the category of a new ad on the selection screens, up to the ad form; leaving the flow. */
@RunWith(RobolectricTestRunner.class)
public class PostingFlowTest {
    @Before
    public void setUp() throws Exception {
        BackEnd.ensureStarted();
        // A static field that outlives each test, so it is reset to empty every time.
        AppUtils.editPostingData = "";
    }

    private static boolean fieldShown(Activity form, String label) {
        // A field counts as shown only when the view tagged "<label>:e" is an EditText; a missing
        // tag gives null, and instanceof is then false.
        return form.findViewById(R.id.formContainer).findViewWithTag(label + ":e") instanceof EditText;
    }

    @Test
    public void mainCategoryThenSearchedSubCategoryOpensTheFormForIt() {
        Activity main = Posting.start(Posting_SelectMainCategory.class);
        ListView mainList = main.findViewById(R.id.listview);
        // the bundled app categories, dating left out
        assertEquals(Arrays.asList("for sale"), Posting.rowTexts(mainList, R.id.title));
        Posting.tapRow(mainList, "for sale", R.id.title, R.id.open);
        // The category code is set when the row is tapped, before the next screen is built.
        assertEquals("sss", AppUtils.category);

        Activity sub = Posting.next(main);
        assertTrue(sub instanceof Posting_SelectSubCategory);
        assertEquals(View.VISIBLE, sub.findViewById(R.id.backButton).getVisibility());
        ListView subList = sub.findViewById(R.id.subCategoryList);
        assertTrue(Posting.rowTexts(subList, R.id.rowLabel).contains("cars & trucks"));
        // Row 0 of the adapter is a header whose title is compared ignoring case.
        assertEquals("For Sale".toLowerCase(), ((TextView) subList.getAdapter().getView(0, null, subList)
                .findViewById(R.id.headerTitle)).getText().toString().toLowerCase());

        // The header's search button opens the search panel on the same screen.
        subList.getAdapter().getView(0, null, subList).findViewById(R.id.headerSearchButton).performClick();
        Posting.idle();
        assertEquals(View.VISIBLE, sub.findViewById(R.id.searchPanel).getVisibility());
        ((EditText) sub.findViewById(R.id.searchInput)).setText("BICY");
        Posting.idle();
        // "BICY" matches in any case. The header row has no rowLabel view, so rowTexts skips it
        // and only the two matches are listed.
        assertEquals(Arrays.asList("bicycles", "bicycle parts"), Posting.rowTexts(subList, R.id.rowLabel));
        // the list below its header: the last row is the one tapped, and it shows as chosen
        subList.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        subList.layout(0, 0, 480, 2000);
        Posting.tapRow(subList, "bicycle parts", R.id.rowLabel, R.id.rowButton);
        assertEquals("bip", AppUtils.subcategory);
        // The tapped row keeps the chosen background colour 0xfff0f0f0.
        assertEquals(0xfff0f0f0, ((android.graphics.drawable.ColorDrawable) subList.getChildAt(2).findViewById(R.id.rowBackground).getBackground()).getColor());

        Activity form = Posting.next(sub);
        assertTrue(form instanceof PostAnAd_cPro);
        // The form stays open because a sub-category is set.
        assertFalse(form.isFinishing());
        // for-sale ads: title, price, description
        assertTrue(fieldShown(form, "Title") && fieldShown(form, "Price") && fieldShown(form, "Description"));
        // Fields such as Make or Bedrooms are absent for a for-sale sub-category.
        assertFalse(fieldShown(form, "Make") || fieldShown(form, "Bedrooms"));
    }

    @Test
    public void searchWithNoMatchShowsNoSubCategoryAndClosingTheSearchListsAllAgain() {
        Activity main = Posting.start(Posting_SelectMainCategory.class);
        Posting.tapRow(main.findViewById(R.id.listview), "for sale", R.id.title, R.id.open);
        Activity sub = Posting.next(main);
        ListView subList = sub.findViewById(R.id.subCategoryList);
        int all = Posting.rowTexts(subList, R.id.rowLabel).size();
        ((EditText) sub.findViewById(R.id.searchInput)).setText("zzz");
        Posting.idle();
        assertTrue(Posting.rowTexts(subList, R.id.rowLabel).isEmpty());
        // Closing the search empties the input and lists as many rows as before the search.
        sub.findViewById(R.id.searchCloseButton).performClick();
        Posting.idle();
        assertEquals("", ((EditText) sub.findViewById(R.id.searchInput)).getText().toString());
        assertEquals(all, Posting.rowTexts(subList, R.id.rowLabel).size());
    }

    @Test
    public void wantedSubCategoryAsksWantedOrFundingAndFundingOpensACampaign() {
        Activity main = Posting.start(Posting_SelectMainCategory.class);
        Posting.tapRow(main.findViewById(R.id.listview), "for sale", R.id.title, R.id.open);
        Activity sub = Posting.next(main);
        Posting.tapRow(sub.findViewById(R.id.subCategoryList), "wanted", R.id.rowLabel, R.id.rowButton);

        Activity choice = Posting.next(sub);
        assertTrue(choice instanceof Posting_WantedOrFunding);
        // Funding sets the sub-category to "usd" and opens a campaign form with payment-handle
        // fields and no Price.
        choice.findViewById(R.id.fundingOption).performClick();
        Posting.idle();
        assertEquals("usd", AppUtils.subcategory);

        Activity form = Posting.next(choice);
        assertEquals("New Crowdfunding Campaign", ((TextView) form.findViewById(R.id.titleText)).getText().toString());
        assertTrue(fieldShown(form, "Venmo username") && fieldShown(form, "PayPal.me link") && fieldShown(form, "Cash App $Cashtag"));
        assertFalse(fieldShown(form, "Price"));
    }

    @Test
    public void freeBarterOrWantedChoicesReachTheForm() {
        Activity fbw = Posting.start(Posting_FreeBarterWantedCategory.class);
        ListView list = fbw.findViewById(R.id.listview);
        // Three rows; the second label contains a line break and must match exactly, break
        // included.
        assertEquals(Arrays.asList("Give away an item", "Ask for a free item\nor financial support", "Barter or trade"),
                Posting.rowTexts(list, R.id.textview1));

        Posting.tapRow(list, "Give away an item", R.id.textview1, R.id.open);
        // Giving an item away sets sub-category "zip" and opens a form without Price.
        Activity form = Posting.next(fbw);
        assertFalse(form.isFinishing());
        assertEquals("zip", AppUtils.subcategory);
        assertTrue(fieldShown(form, "Title") && fieldShown(form, "Description") && !fieldShown(form, "Price"));
        // The label view carries the plain tag "Title", while its input carries "Title:e".
        assertNotNull(form.findViewById(R.id.formContainer).findViewWithTag("Title"));

        // Tapping the second row of the same screen leads to the wanted-or-funding choice; wanted
        // then sets category "sss" and sub-category "waa".
        Posting.tapRow(list, "Ask for a free item\nor financial support", R.id.textview1, R.id.open);
        Activity choice = Posting.next(fbw);
        assertTrue(choice instanceof Posting_WantedOrFunding);
        choice.findViewById(R.id.wantedOption).performClick();
        Posting.idle();
        Activity wanted = Posting.next(choice);
        assertFalse(wanted.isFinishing());
        assertEquals("sss", AppUtils.category);
        assertEquals("waa", AppUtils.subcategory);
    }

    @Test
    public void theFormClosesWithoutACategory() {
        AppUtils.category = "";
        AppUtils.subcategory = "";
        // With both codes blank the form finishes itself while it is being set up.
        Activity form = Posting.start(PostAnAd_cPro.class);
        assertTrue(form.isFinishing());
    }

    @Test
    public void leavingTheFlowGoesHomeOrBack() {
        Activity main = Posting.start(Posting_SelectMainCategory.class);
        Posting.tapRow(main.findViewById(R.id.listview), "for sale", R.id.title, R.id.open);
        Activity sub = Posting.next(main);
        Posting.tapRow(sub.findViewById(R.id.subCategoryList), "wanted", R.id.rowLabel, R.id.rowButton);
        Activity choice = Posting.next(sub);
        choice.findViewById(R.id.wantedOption).performClick();
        Posting.idle();
        Activity form = Posting.next(choice);

        // Back on the form and then on the choice screen finishes each one.
        form.findViewById(R.id.backButton).performClick();
        Posting.idle();
        assertTrue(form.isFinishing());

        choice.findViewById(R.id.backButton).performClick();
        Posting.idle();
        assertTrue(choice.isFinishing());

        // Home clears both codes and starts the main screen with exactly CLEAR_TOP and SINGLE_TOP
        // as flags.
        sub.findViewById(R.id.homeButton).performClick();
        Posting.idle();
        Intent home = shadowOf(sub).getNextStartedActivity();
        assertEquals(MainScreen_cPro.class.getName(), home.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, home.getFlags());
        assertEquals("", AppUtils.category);
        assertEquals("", AppUtils.subcategory);

        // The main screen's button1 starts the main screen once; the null that follows shows no
        // second start was queued.
        main.findViewById(R.id.button1).performClick();
        Posting.idle();
        assertEquals(MainScreen_cPro.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
