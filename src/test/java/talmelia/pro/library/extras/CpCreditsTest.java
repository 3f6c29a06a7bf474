/*
 * Opens the posting-credits screen on the page named by its startingPage extra and checks what
 * each button leads to: the activity's result code, the saved opt-out and the purchase flow.
 * Purchases come from IabHelper's test list, which is cleared before and after each test so one
 * test's purchase never reaches another. Both open and tap give the screen a second of time after
 * acting, so delayed work and overlays have settled before the asserts.
 */
package talmelia.pro.library.extras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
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

import stubs.backend.BackEnd;
import talmelia.pro.library.CpCreditsPurchaseView;
import talmelia.pro.library.R;
import talmelia.pro.library.commons.AppGlobals;

/**
 * The posting-credits screen: nothing in the app starts it, so Android starts it from the manifest
 * with the page its extra names; purchases go through the billing stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CpCreditsTest {
    @Before
    public void setUp() throws Exception {
        BackEnd.ensureStarted();
        IabHelper.clearTestPurchases();
    }

    @After
    public void tearDown() {
        IabHelper.clearTestPurchases();
    }

    private static Activity open(String page) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CpCreditsPurchaseView.class);
        // With no page, the extra is left out entirely, and the test below expects the screen to
        // finish canceled in that case.
        if (page != null) {
            intent.putExtra("startingPage", page);
        }
        Activity screen = Robolectric.buildActivity(CpCreditsPurchaseView.class, intent).setup().get();
        Screens.passTime(1000);
        return screen;
    }

    private static void tap(Activity screen, int id) {
        screen.findViewById(id).performClick();
        Screens.passTime(1000);
    }

    @Test
    public void theFeeDisclaimerShowsTheFeeAndContinueKeepsTheOptOut() {
        Activity screen = open("disclaimer");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.convenienceFeeDisclaimer).getVisibility());
        // The count label is the posting fee followed by two spaces and "cP credits".
        assertEquals(AppGlobals.postingFee() + "  cP credits", ((TextView) screen.findViewById(R.id.creditsCount)).getText().toString());

        ((CheckBox) screen.findViewById(R.id.donotshow_checkbox)).setChecked(true);
        // Continuing with the box checked ends in RESULT_OK and stores doNotShowDisclaimer as true
        // in the cpro_main preferences.
        tap(screen, R.id.continuePostingButton);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("cpro_main", Context.MODE_PRIVATE)
                .getBoolean("doNotShowDisclaimer", false));
    }

    @Test
    public void cancellingTheDisclaimerOrOpeningNoPageEndsCanceled() {
        Activity screen = open("disclaimer");
        tap(screen, R.id.cancelPostingButton);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());

        Activity none = open(null);
        // Without a startingPage the screen finishes straight from setup, with RESULT_CANCELED.
        assertTrue(none.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(none).getResultCode());
    }

    @Test
    public void payingForAPostingWaitsForTheBalanceNoHandlerAnswers() {
        // the balance is asked for with the CpCreditsServerRequest broadcast; nothing in the app
        // answers it, so the pay button never shows and only cancelling leaves
        Activity screen = open("paid_acceptance");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.postingPaymentOverlay).getVisibility());
        // Three more seconds pass and the balance is still being checked, so the pay button stays
        // hidden.
        Screens.passTime(3000);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.checkingCpBalanceOverButtonsText).getVisibility());
        assertFalse(screen.findViewById(R.id.payAddCreditsButton).getVisibility() == View.VISIBLE);
        tap(screen, R.id.cancelPaymentButton);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
    }

    @Test
    public void buyingAPackageSendsItForCreditingOnlyWhenTheStoreSoldIt() {
        Activity screen = open("disclaimer");
        tap(screen, R.id.purchaseCreditButton);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.cpCreditsPurchaseOverlay).getVisibility());

        // unpaid: the store's flow fails
        tap(screen, R.id.cpPurchaseButton1);
        // The store's failure arrives as alert:3 with error 106.
        assertEquals("Error 106. In-app purchase failed.", Screens.message(screen, "alert:3"));
        // confirming closes the purchase overlay, and with no payment underneath, the screen
        Screens.ok(screen, "alert:3");
        Screens.passTime(1000);
        assertTrue(screen.isFinishing());
        // Because the payment was never made, the screen ends canceled rather than OK.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());

        // a purchase set by the test: the package goes out for crediting and the tiers lock until
        // the credit's answer comes (nothing in the app answers CpCreditsServerRequest)
        Activity again = open("disclaimer");
        tap(again, R.id.purchaseCreditButton);
        // The purchase is recorded before the tap, for cp_package_2 with the app's own
        // purchasePayload and a token, so this time the store flow succeeds.
        IabHelper.addTestPurchase(new Purchase("inapp", "GPA.0003", "cp_package_2", System.currentTimeMillis(), AppGlobals.purchasePayload, "token-3"));
        tap(again, R.id.cpPurchaseButton2);
        // Success shows the progress holder and disables the tier buttons, checked here on button
        // 1, while the screen stays open.
        assertEquals(View.VISIBLE, again.findViewById(R.id.purchasingProgressBarHolderCp).getVisibility());
        assertFalse(again.findViewById(R.id.cpPurchaseButton1).isEnabled());
        assertFalse(again.isFinishing());
    }

    @Test
    public void anOwnedPackageWithAnotherPayloadStopsPurchasing() {
        // This owned purchase's payload is purchasePayload with "other" appended, so it does not
        // match the app's payload.
        IabHelper.addTestPurchase(new Purchase("inapp", "GPA.0004", "cp_package_1", System.currentTimeMillis(), AppGlobals.purchasePayload + "other", "token-4"));
        Activity screen = open("disclaimer");
        tap(screen, R.id.purchaseCreditButton);
        // Tapping the third tier while that purchase is owned ends in alert:3 with error 104.
        tap(screen, R.id.cpPurchaseButton3);
        assertEquals("Error 104. In-app billing is not configured properly.", Screens.message(screen, "alert:3"));
    }
}
