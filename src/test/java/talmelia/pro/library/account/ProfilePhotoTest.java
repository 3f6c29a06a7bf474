/*
 * Follows a profile photo from the profile screen through the photo screen and back. pick checks
 * the intent the profile starts, opens that screen, and answers its gallery chooser with a
 * one-colour picture written by galleryPhoto. One test takes a light photo through the server's
 * check, the selfie camera and the review, hands the result back and saves. Another removes a
 * photo the server already holds, and a third has a dark photo refused before any check request.
 */
package talmelia.pro.library.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.core.AppUtils;
import stubs.backend.BackEnd;
import stubs.backend.Store;
import talmelia.pro.library.R;
import talmelia.pro.library.Waits;
import talmelia.pro.library.commons.AppGlobals;

/** Adding and removing the profile photo: the profile screen, the photo screen it opens, the gallery and the camera. */
@RunWith(RobolectricTestRunner.class)
public class ProfilePhotoTest {
    @Before
    public void setUp() throws Exception {
        BackEnd.ensureStarted();
        AppGlobals.account.clear();
        AppUtils.resetSession(null, false, true);
        // selfieExplained starts false, so the first photo press shows the explanation dialog.
        AppUtils.selfieExplained = false;
        // the user allowed the camera when Android asked
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    /** A photo in the gallery: a picture of one colour. */
    private static Uri galleryPhoto(int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        // The nanoTime in the name keeps each picture in its own file.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gallery-" + System.nanoTime() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG keeps the single colour exact, whatever quality value is passed.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /** The photo screen the profile opens, with the gallery's chooser answered by the photo. */
    private static Activity pick(Activity profile, Uri photo) throws Exception {
        Intent camera = shadowOf(profile).getNextStartedActivity();
        assertEquals(CProCameraPhoto.class.getName(), camera.getComponent().getClassName());
        assertTrue(camera.getBooleanExtra("gallery_mode", false));
        assertTrue(camera.getBooleanExtra("checkNSFW", false));
        Activity screen = User.open(camera);
        // The photo screen opens a chooser at once. receiveResult answers it as if the gallery
        // returned the file's Uri.
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(photo));
        // Idling lets the screen handle the returned photo before the caller looks.
        User.idle();
        return screen;
    }

    @Test
    public void aGalleryPhotoWithItsSelfieIsCheckedHandedBackAndUploadedOnSave() throws Exception {
        Activity profile = MyProfileTest.openProfile()[1];
        profile.findViewById(R.id.photoButton).performClick();
        // With selfieExplained false, the explanation dialog alert:333 comes first. Confirming it
        // sets the flag and lets the photo screen start.
        Dialogs.ok(profile, "alert:333");
        assertTrue(AppUtils.selfieExplained);
        Activity camera = pick(profile, galleryPhoto(Color.rgb(230, 200, 180)));

        // the photo passed the checks (the server's photo check too); the selfie step follows
        Waits.until("selfie step", () -> camera.findViewById(R.id.selfieCard).getVisibility() == View.VISIBLE);
        // Exactly one photo check was recorded for Ann, and the picked photo's path is held in
        // AppUtils.photoPath.
        assertEquals(1, Store.where("photoChecks", "userId", "1001").size());
        assertNotNull(AppUtils.photoPath);
        camera.findViewById(R.id.selfieButton).performClick();
        User.idle();
        Waits.until("camera ready", () -> camera.findViewById(R.id.takePhotoPanel).getVisibility() == View.VISIBLE);
        camera.findViewById(R.id.takePhotoButton).performClick();
        // The shot is saved to AppUtils.selfiePath before the review card appears.
        Waits.until("selfie saved", () -> AppUtils.selfiePath != null);
        Waits.until("review", () -> camera.findViewById(R.id.usePhotoCard).getVisibility() == View.VISIBLE);
        camera.findViewById(R.id.usePhotoButton).performClick();
        assertTrue(camera.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());

        // the photo reaches the profile, which uploads it (and the selfie) when saved
        shadowOf(profile).receiveResult(camera.getIntent(), Activity.RESULT_OK, shadowOf(camera).getResultIntent());
        User.idle();
        assertEquals(View.VISIBLE, profile.findViewById(R.id.removePhotoIcon).getVisibility());
        // Once the profile has taken the photo, photoPath is cleared.
        assertNull(AppUtils.photoPath);
        profile.findViewById(R.id.saveButton).performClick();
        Waits.until("saved", () -> shadowOf(profile).peekNextStartedActivity() != null);
        Map<String, String> ann = Store.where("users", "userId", "1001").get(0);
        // Saving uploads both pictures: Ann's record gains photo and selfie, and the session notes
        // that she has a selfie.
        assertTrue(ann.containsKey("photo"));
        assertTrue(ann.containsKey("selfie"));
        assertEquals(1, AppUtils.session.hasSelfie);
    }

    @Test
    public void theHeldPhotoShowsAndARemovedOneIsRemovedAtTheServerOnSave() throws Exception {
        // Ann's photo, uploaded earlier from another device
        User.post("/i/pu.x", "u", "1001", "mlf", "1", "image", User.jpegDataUri(Color.rgb(200, 180, 160)));
        Activity profile = MyProfileTest.openProfile()[1];
        // A photo already held shows on load, with the remove icon and a drawable loaded.
        assertEquals(View.VISIBLE, profile.findViewById(R.id.profilePhoto).getVisibility());
        assertEquals(View.VISIBLE, profile.findViewById(R.id.removePhotoIcon).getVisibility());
        assertNotNull(((android.widget.ImageView) profile.findViewById(R.id.profilePhoto)).getDrawable());

        // With a photo held, the photo button asks to remove it. Confirming shows the add icon
        // again, and only saving removes the photo at the server.
        profile.findViewById(R.id.photoButton).performClick();
        assertEquals("Remove this profile photo?", Dialogs.message(profile, "alert:6"));
        Dialogs.ok(profile, "alert:6");
        Waits.until("photo gone", () -> profile.findViewById(R.id.addPhotoIcon).getVisibility() == View.VISIBLE);
        profile.findViewById(R.id.saveButton).performClick();
        Waits.until("saved", () -> shadowOf(profile).peekNextStartedActivity() != null);
        assertFalse(Store.where("users", "userId", "1001").get(0).containsKey("photo"));
    }

    @Test
    public void aDarkPhotoIsRefusedBeforeAnyCheckAtTheServer() throws Exception {
        Activity profile = MyProfileTest.openProfile()[1];
        // The flag is set so that no explanation dialog comes between the press and the photo
        // screen that pick expects.
        AppUtils.selfieExplained = true;
        int sent = BackEnd.log.size();
        profile.findViewById(R.id.photoButton).performClick();
        Activity camera = pick(profile, galleryPhoto(Color.rgb(10, 10, 12)));
        // The picture is refused as too dark before any /a/check_nsfw.x request is sent.
        assertEquals("This photo is too dark. Please use another one.", Dialogs.message(camera, "alert:3"));
        assertTrue(User.sentSince(sent).stream().noneMatch(r -> r.path.equals("/a/check_nsfw.x")));
        // OK goes back to the gallery
        Dialogs.ok(camera, "alert:3");
        Intent again = shadowOf(camera).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, again.getAction());
        assertFalse(camera.isFinishing());
        // leaving the gallery without a photo cancels: nothing is handed back
        shadowOf(camera).receiveResult(again, Activity.RESULT_CANCELED, null);
        User.idle();
        assertTrue(camera.isFinishing());
        // Cancelling the second chooser finishes the screen with RESULT_CANCELED and leaves no
        // photo path held.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(camera).getResultCode());
        assertNull(AppUtils.photoPath);
    }
}
