/*
 * Exercises the pro upgrade screen against the IabHelper test store, whose seeded purchases are
 * cleared before and after each test. openOffer starts the screen with the intent the results
 * screen's upgrade button sends and waits for the store's answer. That answer either shows the buy
 * buttons or finishes the screen at once when the upgrade is already held. The tests cover
 * declining, buying at the listing screen's favourites cap, a failed purchase, an upgrade already
 * held and the support menu. Outcomes are read from the static AppGlobals flags, the "cpro_main"
 * preferences and the screen's result code.
 */
package talmelia.pro.library.extras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.Purchase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import stubs.backend.BackEnd;
import stubs.backend.ListingEndpoints;
import talmelia.pro.library.PurchaseProPlusView;
import talmelia.pro.library.R;
import talmelia.pro.library.Waits;
import talmelia.pro.library.commons.AppGlobals;
import talmelia.pro.library.listing.AdDisplayTest;

/** The pro upgrade screen as the results screen opens it, against the billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseProPlusTest {
    @Before
    public void setUp() throws Exception {
        BackEnd.ensureStarted();
        IabHelper.clearTestPurchases();
    }

    @After
    public void tearDown() {
        IabHelper.clearTestPurchases();
    }


    /**
     * The offer as the results screen's upgrade button opens it (the same Intent: the results
     * screen itself stops on a blank hidden colour once its search has loaded,
     * SearchResults_cPro.java:2441); it waits for the store's answer.
     */
    private Activity openOffer() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PurchaseProPlusView.class);
        intent.putExtra("msg", "The premium version features unlimited Favorites, multiple Notifiers, and unlimited Saved Searches.\n\nConsider upgrading to Premium to unlock many new features!");
        intent.setFlags(603979776);
        Activity offer = Robolectric.buildActivity(PurchaseProPlusView.class, intent).setup().get();
        // The wait ends either way: the screen finishes when the store already holds the upgrade,
        // or shows its buttons otherwise.
        Waits.until("the store's answer", () -> offer.isFinishing() || offer.findViewById(R.id.buttons).getVisibility() == View.VISIBLE);
        return offer;
    }

    private static boolean premiumKept() {
        // Reads the saved flag, so a test can tell the upgrade was written to preferences and not
        // only set in memory; the default is false when nothing was written.
        return RuntimeEnvironment.getApplication().getSharedPreferences("cpro_main", Context.MODE_PRIVATE)
                .getBoolean("premiumEnabled", false);
    }

    @Test
    public void offerStaysForTheUnpaidAndDeclineCloses() {
        // No purchase was seeded, so the offer stays open with the progress panel hidden and the
        // "msg" extra shown as its prompt.
        Activity offer = openOffer();
        assertFalse(offer.isFinishing());
        assertEquals(View.GONE, offer.findViewById(R.id.progressLayout).getVisibility());
        assertTrue(((TextView) offer.findViewById(R.id.purchaseProPromptText)).getText().toString()
                .startsWith("The premium version features unlimited Favorites"));
        assertFalse(AppGlobals.proUpgradePurchased);

        offer.findViewById(R.id.noTalmeliaProPlusPurchaseBtn).performClick();
        assertTrue(offer.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(offer).getResultCode());
        assertFalse(AppGlobals.premiumEnabled);
    }

    /** The listing screen at the free favourites cap, opened over postings the user has not saved. */
    private static Activity listingAtTheFavouritesCap() {
        String[] ids = {"a1", "a2", "a3", "a4"};
        for (int i = 0; i < ids.length; i++) {
            // Each posting gets title "Lamp <id>" and price "$5", which the listing screen shows
            // as, for example, "Lamp a2 - $5".
            ListingEndpoints.post("id", ids[i], "title", "Lamp " + ids[i], "price", "$5", "body", "A lamp.");
        }
        Activity listing = AdDisplayTest.openListings(ids);
        // Each pass favourites the current listing, moves to the next and waits for its title:
        // pass 1 saves a1 and waits for "Lamp a2 - $5", and pass 3 saves a3 and waits for a4,
        // leaving three favourites with a4 on screen.
        for (int i = 1; i <= 3; i++) {
            String title = "Lamp a" + (i + 1) + " - $5";
            listing.findViewById(R.id.favorites).performClick();
            listing.findViewById(R.id.next).performClick();
            Waits.until(title, () -> ((TextView) listing.findViewById(R.id.listingTitle)).getText().toString().equals(title));
        }
        return listing;
    }

    @Test
    public void theListingScreensFavouritesCapOpensOnceTheUpgradeIsBought() {
        // Favourites are static and survive earlier tests, so they are cleared for the count of
        // three to hold.
        AppGlobals.favorites.clear();
        AppGlobals.pendingFavoriteChanges.clear();
        Activity listing = listingAtTheFavouritesCap();
        assertEquals(3, AppGlobals.favorites.size());
        listing.findViewById(R.id.favorites).performClick();
        Screens.idle();
        // At the cap the fourth favourite is not added; instead the offer is started for a result
        // with request code 9014, and the count stays at three.
        ShadowActivity.IntentForResult asked = shadowOf(listing).getNextStartedActivityForResult();
        assertEquals(PurchaseProPlusView.class.getName(), asked.intent.getComponent().getClassName());
        assertEquals(9014, asked.requestCode);
        assertEquals(3, AppGlobals.favorites.size());

        // The offer is built from the intent the listing asked for, so its title is the one the
        // listing chose.
        Activity offer = Robolectric.buildActivity(PurchaseProPlusView.class, asked.intent).setup().get();
        Waits.until("the offer", () -> offer.findViewById(R.id.buttons).getVisibility() == View.VISIBLE);
        assertEquals("Premium Features Required", ((TextView) offer.findViewById(R.id.purchaseProTitleText)).getText().toString());
        // The purchase is seeded only after the offer is showing, so the offer does not close at
        // start and the buy button's purchase succeeds.
        IabHelper.addTestPurchase(new Purchase("inapp", "GPA.0005", "pro_upgrade", System.currentTimeMillis(), "", "token-5"));
        offer.findViewById(R.id.puchaseTalmeliaProPlusBtn).performClick();
        Screens.idle();
        assertEquals("Congratulation on unlocking the premium features!", Screens.message(offer, "alert:1"));
        assertTrue(AppGlobals.proUpgradePurchased);
        assertTrue(AppGlobals.premiumEnabled);
        assertTrue(premiumKept());
        Screens.ok(offer, "alert:1");
        assertTrue(offer.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(offer).getResultCode());
        // Passing the offer's result back under the original intent lets the listing act on
        // RESULT_OK as it would on a real return.
        shadowOf(listing).receiveResult(asked.intent, shadowOf(offer).getResultCode(), shadowOf(offer).getResultIntent());
        Screens.idle();

        // past the cap now: the fourth favourite is kept
        listing.findViewById(R.id.favorites).performClick();
        Screens.idle();
        assertEquals(4, AppGlobals.favorites.size());
    }

    @Test
    public void anUnpaidPurchaseFailsAndLeavesTheGatesShut() {
        Activity offer = openOffer();
        // With nothing seeded the purchase fails and shows the error alert; confirming it closes
        // the offer with RESULT_CANCELED.
        offer.findViewById(R.id.puchaseTalmeliaProPlusBtn).performClick();
        Screens.idle();
        assertEquals("Error. Purchase error", Screens.message(offer, "alert:0"));
        assertFalse(AppGlobals.premiumEnabled);
        assertFalse(AppGlobals.proUpgradePurchased);
        Screens.ok(offer, "alert:0");
        assertTrue(offer.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(offer).getResultCode());
    }

    @Test
    public void anUpgradeTheStoreAlreadyHoldsIsTakenOverAtOnce() {
        // A purchase already in the store is found during openOffer's wait, so the screen has
        // finished and the premium flag is set and saved by the time it returns.
        IabHelper.addTestPurchase(new Purchase("inapp", "GPA.0002", "pro_upgrade", System.currentTimeMillis(), "", "token-2"));
        Activity offer = openOffer();
        assertTrue(offer.isFinishing());
        assertTrue(AppGlobals.premiumEnabled);
        assertTrue(premiumKept());
    }

    @Test
    public void contactingSupportWritesTheMailAndRestoreStopsAtTheDetailsForm() {
        Activity offer = openOffer();
        offer.findViewById(R.id.contactUsBtn).performClick();
        Screens.choose(offer, "alert:6", "I have another question or need help");
        // The general question starts an intent for result with request code 9019, and the e-mail
        // itself is carried inside it as EXTRA_INTENT.
        ShadowActivity.IntentForResult mail = shadowOf(offer).getNextStartedActivityForResult();
        assertEquals(9019, mail.requestCode);
        Intent email = mail.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("cPro general question", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("support@mail.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // Returning from the mail app grants nothing.
        shadowOf(offer).receiveResult(mail.intent, Activity.RESULT_OK, null);
        assertFalse(AppGlobals.proUpgradePurchased);

        // the restore choice asks for the purchase's details; its form answers with its button
        // only, never "<x>::<year>::<account>", so no restore mail is written and nothing is granted
        offer.findViewById(R.id.contactUsBtn).performClick();
        Screens.choose(offer, "alert:6", "I can't restore my purchased upgrade");
        Screens.dialog(offer, "alert:29");
        assertNull(shadowOf(offer).getNextStartedActivityForResult());
        assertFalse(AppGlobals.proUpgradePurchased);
        assertFalse(AppGlobals.premiumEnabled);
    }
}
