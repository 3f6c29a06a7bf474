/*
 * Starts activities that the app reaches only through the manifest, one per test, each from an
 * explicit Intent through Robolectric. Each test checks what the screen shows, what it asks the
 * back end for, and what it starts or returns. start runs an activity to its resumed state, intent
 * makes the explicit Intent, and texts makes a ListView build its rows and reads one TextView from
 * each. Results are read through the activity shadows (next started intent, result code and
 * intent, finishing state), and the back end log is cleared before each test so request checks see
 * only that test's traffic.
 */
package talmelia.pro.library.extras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.core.AppUtils;
import stubs.backend.BackEnd;
import talmelia.pro.library.AMPView;
import talmelia.pro.library.Faq;
import talmelia.pro.library.Info;
import talmelia.pro.library.LimitedCategorySelector_cpro;
import talmelia.pro.library.OtherApps;
import talmelia.pro.library.R;
import talmelia.pro.library.Waits;

/** Screens nothing in the app starts: Android starts them from the manifest. */
@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {
    @Before
    public void setUp() throws Exception {
        BackEnd.ensureStarted();
        BackEnd.log.clear();
    }

    private static Activity start(Class<? extends Activity> screen, Intent intent) {
        // setup() takes the activity through create, start, post-create, resume and visible, so
        // its views exist before get returns it.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static Intent intent(Class<?> screen) {
        return new Intent(RuntimeEnvironment.getApplication(), screen);
    }

    private static List<String> texts(ListView list, int textId) {
        // populateItems makes the ListView build child views for its adapter's rows; only those
        // children are read below.
        shadowOf(list).populateItems();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
        }
        return out;
    }

    @Test
    public void infoShowsTheVersionAfterTheStatusCheckAndReportsThroughTheFaq() {
        Activity info = start(Info.class, intent(Info.class));
        // The data panel becomes visible once the status check has finished, and the status panel
        // is hidden by then.
        Waits.until("the status check", () -> info.findViewById(R.id.dataLayout).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, info.findViewById(R.id.statusLayout).getVisibility());
        assertEquals("cPro Marketplace, version 1.0", ((TextView) info.findViewById(R.id.versionCode)).getText().toString());

        info.findViewById(R.id.report).performClick();
        assertEquals(Faq.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());
        info.findViewById(R.id.closeInfo).performClick();
        assertTrue(info.isFinishing());
    }

    @Test
    public void infoClosesWhenTheStatusCheckFindsNoConnection() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the status check find no connection, so Info finishes by
        // itself with RESULT_OK instead of showing data.
        shadowOf(cm).setActiveNetworkInfo(null);
        Activity info = start(Info.class, intent(Info.class));
        Waits.until("the status check", info::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(info).getResultCode());
    }

    @Test
    public void otherAppsListsTheStorePageAndOpensOneInTheStore() {
        Activity apps = start(OtherApps.class, intent(OtherApps.class));
        ListView list = apps.findViewById(R.id.appList);
        // The list fills only after the store page has been fetched from the back end, so the test
        // waits for a non-empty adapter.
        Waits.until("the store's list", () -> list.getAdapter().getCount() > 0);
        // paid and animal apps are left out; the wallpaper goes first, the tattoo app second
        assertEquals(List.of("Galaxy Wallpaper", "Tattoo Designs", "Quick Notes"), texts(list, R.id.appName));
        assertEquals("Notes & lists", ((TextView) list.getChildAt(2).findViewById(R.id.appDescription)).getText().toString());
        // The back end logs the host as well as the path, so the test can check that the developer
        // page was asked of a play.google.com host.
        assertTrue(BackEnd.log.stream().anyMatch(r -> r.path.equals("/store/apps/developer") && r.host.startsWith("play.google.com")));
        // Exactly three icon requests are awaited, one for each of the three listed apps.
        Waits.until("the icons", () -> BackEnd.log.stream().filter(r -> r.path.startsWith("/icons/")).count() == 3);
        // Rows are built again on each poll, so the check looks at the current icon view rather
        // than one built before the image arrived.
        Waits.until("an icon shown", () -> {
            shadowOf(list).populateItems();
            return list.getChildAt(0).findViewById(R.id.appIcon).getVisibility() == View.VISIBLE;
        });

        // Position 2 is "Quick Notes"; tapping it starts a market: details link for that app's id,
        // and the screen finishes after starting it.
        list.performItemClick(list.getChildAt(2), 2, 0);
        Intent store = shadowOf(apps).getNextStartedActivity();
        assertEquals("market://details?id=com.sample.notes", store.getDataString());
        assertTrue(apps.isFinishing());
    }

    @Test
    public void ampViewShowsTheGivenPageAndGoesBack() {
        // The page goes in the "url" extra, and the screen loads exactly that address into its
        // WebView with JavaScript enabled.
        Intent intent = intent(AMPView.class).putExtra("url", "https://localhost/amp/listing.html");
        Activity amp = start(AMPView.class, intent);
        WebView web = amp.findViewById(R.id.adWebView);
        assertEquals("https://localhost/amp/listing.html", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        amp.findViewById(R.id.back).performClick();
        assertTrue(amp.isFinishing());
    }

    @Test
    public void theLimitedSelectorHandsBackACategoryOfTheAppsOwnList() {
        Activity selector = start(LimitedCategorySelector_cpro.class, intent(LimitedCategorySelector_cpro.class));
        ListView list = selector.findViewById(R.id.categoryList);
        Screens.idle();
        // The first label comes from a built row, while the last row's label is taken from the
        // adapter's getView, since that row may not be among the children built.
        List<String> shown = texts(list, R.id.categoryLabel);
        assertEquals("antiques", shown.get(0));
        assertEquals("100+ additional categories in main cPro", ((TextView) list.getAdapter()
                .getView(list.getAdapter().getCount() - 1, null, list).findViewById(R.id.categoryLabel)).getText().toString());

        // Row 2 is "arts & crafts"; tapping it stores code "ara" in the shared
        // AppUtils.searchParams and returns RESULT_OK with "refreshCatLabels" set to "yes".
        list.getChildAt(2).performClick();
        Screens.idle();
        assertEquals("ara", AppUtils.searchParams.category.code);
        assertEquals("arts & crafts", AppUtils.searchParams.category.name);
        assertTrue(selector.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(selector).getResultCode());
        assertEquals("yes", shadowOf(selector).getResultIntent().getStringExtra("refreshCatLabels"));
    }

    @Test
    public void theLimitedSelectorsLastRowOpensTheFullAppInTheStore() {
        Activity selector = start(LimitedCategorySelector_cpro.class, intent(LimitedCategorySelector_cpro.class));
        ListView list = selector.findViewById(R.id.categoryList);
        Screens.idle();
        // The last row is built from the adapter, not taken from the list's children; tapping it
        // starts the full app's store page instead of returning a category.
        int last = list.getAdapter().getCount() - 1;
        list.getAdapter().getView(last, null, list).performClick();
        Intent store = shadowOf(selector).getNextStartedActivity();
        assertNotNull(store);
        assertEquals("market://details?id=cpro.app", store.getDataString());
        // With no category picked, the close button ends the screen with RESULT_CANCELED.
        selector.findViewById(R.id.closeButton).performClick();
        assertTrue(selector.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(selector).getResultCode());
    }
}
