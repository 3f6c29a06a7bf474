/*
 * Checks that the Application named in the manifest starts under Robolectric with its fonts
 * loaded, and that screen metrics are set once an activity exists.
 */
package talmelia.pro.library;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import app.core.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void applicationFromManifestLoadsFontsAndScreenMetrics() {
        cPro app = (cPro) RuntimeEnvironment.getApplication();
        assertSame(app, cPro.getAppContext());
        assertNotNull(cPro.FontHolder.robotoCondensed);
        assertNotNull(AppUtils.materialIcons);
        assertNotNull(AppUtils.fontSolid);

        // The metrics are asserted only after an activity is created. Robolectric's default screen
        // is portrait, so width stays at or below height.
        Robolectric.buildActivity(Activity.class).create();
        assertTrue(AppUtils.screenWidth > 0);
        assertTrue(AppUtils.screenWidth <= AppUtils.screenHeight);
        assertTrue(AppUtils.density > 0);
        assertTrue(AppUtils.dpWidth > 0);
    }
}
