/*
 * Robolectric tests of the photo slots on the posting form. Each test opens the form for the
 * bicycles category and fills slots from the gallery or the camera screen. It then checks the
 * form's photoSlots map, which ties a "row:column" slot to a file path, and the views tagged
 * photoBlock:row:column. Drag tests build DragEvents by reflection and call the slots' drag
 * listeners directly. Removing a photo and clearing the form are confirmed through the form's
 * alert dialogs.
 */
package talmelia.pro.library.posting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.DragEvent;
import android.view.View;
import android.widget.EditText;

import java.awt.Color;
import java.lang.reflect.Method;

import app.core.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.backend.BackEnd;
import talmelia.pro.library.R;
import talmelia.pro.library.Waits;
import talmelia.pro.library.account.CProCameraPhoto;

/** The photos of an ad on the form: from the gallery or the camera, rearranged, removed, cleared with the form. */
@RunWith(RobolectricTestRunner.class)
public class PostAnAdPhotosTest {
    @Before
    public void setUp() throws Exception {
        BackEnd.ensureStarted();
        // The static edit data is emptied so no edit state from an earlier test is left in it.
        AppUtils.editPostingData = "";
    }

    /** The file of the photo shown in a slot ("row:column"), as the form keeps it. */
    private static String photoFile(Activity form, String slot) {
        // Fails with the slot in the message when no photo is shown there.
        assertNotNull("no photo shown in " + slot, Posting.photoIn(form, slot));
        return (String) ((PostAnAd_cPro) form).photoSlots.get(slot);
    }

    /**
     * Splits the file name on dots and parses the third part, so a name like x.y.12.jpg gives 12.
     * Fewer than three parts, or a third part that is not a number, throws.
     */
    private static int number(String path) {
        String[] parts = new java.io.File(path).getName().split("\\.");
        return Integer.parseInt(parts[2]);
    }

    private static Activity formWithRedAndBluePhotos() throws Exception {
        Activity form = Posting.openForm("bicycles");
        Uri red = Posting.galleryPhoto(1, Color.RED);
        Uri blue = Posting.galleryPhoto(2, Color.BLUE);
        // Both photos are picked at once starting at the first slot; a wait on the second slot
        // covers both.
        Posting.pickFromGallery(form, "0:0", red, blue);
        Waits.until("both photos shown", () -> Posting.photoIn(form, "0:1") != null);
        return form;
    }

    @Test
    public void galleryPhotosFillTheSlotsInTheOrderPicked() throws Exception {
        Activity form = formWithRedAndBluePhotos();
        // the photos are kept as copies numbered in the order they were picked
        String first = photoFile(form, "0:0");
        String second = photoFile(form, "0:1");
        // The copies are numbered in increasing order as they are picked.
        assertTrue(first + " before " + second, number(first) < number(second));
        // one empty slot shows after the last photo
        assertEquals(View.VISIBLE, form.findViewById(R.id.formContainer).findViewWithTag("photoBlock:1:0").getVisibility());
        assertEquals(View.GONE, form.findViewById(R.id.formContainer).findViewWithTag("photoBlock:1:1").getVisibility());
    }

    @Test
    public void cameraPhotoComesFromTheCameraScreen() throws Exception {
        // The camera feature and permission are granted so the camera can be offered without a
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Activity form = Posting.openForm("bicycles");
        View slot = form.findViewById(R.id.formContainer).findViewWithTag("photoBlock:0:0");
        // Tapping an empty slot shows the overlay for choosing where the photo comes from.
        slot.performClick();
        Posting.idle();
        assertEquals(View.VISIBLE, slot.findViewById(R.id.photoSourceOverlay).getVisibility());
        slot.findViewById(R.id.cameraButton).performClick();
        Posting.idle();

        // Peek leaves the intent queued, so Posting.next can still take the camera screen.
        Intent cameraIntent = shadowOf(form).peekNextStartedActivity();
        assertEquals(CProCameraPhoto.class.getName(), cameraIntent.getComponent().getClassName());
        assertTrue(cameraIntent.getBooleanExtra("camera_mode", false));
        Activity camera = Posting.next(form);
        camera.findViewById(R.id.takePhotoButton).performClick();
        // Waits for the photo path to be set and the use button to be shown.
        Waits.until("photo taken", () -> AppUtils.photoPath != null && AppUtils.photoPath.length() > 0
                && camera.findViewById(R.id.usePhotoButton).isShown());
        camera.findViewById(R.id.usePhotoButton).performClick();
        Posting.idle();
        assertTrue(camera.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());

        // The camera's result is handed to the form by hand before the looper runs again.
        shadowOf(form).receiveResult(cameraIntent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        Posting.idle();
        assertNotNull(Posting.photoIn(form, "0:0"));
        // After taking the photo, the form empties the shared path.
        assertNull(AppUtils.photoPath);
    }

    /** A drag event as the system sends it to the views during a drag. */
    private static DragEvent drag(int action, Object localState) throws Exception {
        // Picks the obtain overload with the most parameters. DragEvent has no public constructor,
        // so it is reached by reflection.
        Method obtain = null;
        for (Method m : DragEvent.class.getDeclaredMethods()) {
            if (m.getName().equals("obtain") && (obtain == null || m.getParameterCount() > obtain.getParameterCount())) obtain = m;
        }
        Class<?>[] types = obtain.getParameterTypes();
        Object[] args = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            // The first int is the action and every other int is 0; parameters of types not listed
            // here stay null.
            if (types[i] == int.class) args[i] = i == 0 ? action : 0;
            else if (types[i] == float.class) args[i] = 0f;
            else if (types[i] == boolean.class) args[i] = false;
            else if (types[i] == Object.class) args[i] = localState;
            else if (types[i] == ClipDescription.class) args[i] = new ClipDescription("", new String[0]);
            else if (types[i] == ClipData.class) args[i] = ClipData.newPlainText("", "");
        }
        obtain.setAccessible(true);
        return (DragEvent) obtain.invoke(null, args);
    }

    /** Hands a drag event to the view's drag listener, as the system does during a drag. */
    private static void deliver(View view, DragEvent event) throws Exception {
        // Reads the view's listener info and calls its drag listener directly; a view with no drag
        // listener throws a NullPointerException here.
        Method info = View.class.getDeclaredMethod("getListenerInfo");
        info.setAccessible(true);
        Object listeners = info.invoke(view);
        java.lang.reflect.Field field = listeners.getClass().getDeclaredField("mOnDragListener");
        field.setAccessible(true);
        ((View.OnDragListener) field.get(listeners)).onDrag(view, event);
    }

    @Test
    public void draggingAPhotoOntoAnotherSwapsThem() throws Exception {
        Activity form = formWithRedAndBluePhotos();
        String first = photoFile(form, "0:0");
        String second = photoFile(form, "0:1");
        View red = form.findViewById(R.id.formContainer).findViewWithTag("photoBlock:0:0:p");
        View blue = form.findViewById(R.id.formContainer).findViewWithTag("photoBlock:0:1:p");
        // A long click starts the drag from the red photo. The event then enters the blue slot and
        // the drag ends there.
        red.performLongClick();
        deliver(red, drag(DragEvent.ACTION_DRAG_STARTED, red));
        deliver(blue, drag(DragEvent.ACTION_DRAG_ENTERED, red));
        deliver(blue, drag(DragEvent.ACTION_DRAG_ENDED, red));
        Posting.idle();
        // The two files trade slots.
        assertEquals(second, photoFile(form, "0:0"));
        assertEquals(first, photoFile(form, "0:1"));
    }

    @Test
    public void removingAPhotoMovesTheNextOneUp() throws Exception {
        Activity form = formWithRedAndBluePhotos();
        String second = photoFile(form, "0:1");
        // Tapping a filled slot asks before removing its photo.
        form.findViewById(R.id.formContainer).findViewWithTag("photoBlock:0:0:p").performClick();
        assertEquals("Remove this photo?", Posting.alertMessage(form, 6));
        Posting.ok(form, 6);
        // After the first photo is removed, the second moves into the first slot and the second
        // slot is left empty.
        assertEquals(second, photoFile(form, "0:0"));
        assertNull(Posting.photoIn(form, "0:1"));
    }

    @Test
    public void clearingEmptiesTheFieldsAndThePhotos() throws Exception {
        Activity form = formWithRedAndBluePhotos();
        Posting.type(form, "Title", "Red bike");
        Posting.type(form, "Price", "120");
        // Clearing asks for confirmation before it empties the form.
        Posting.tapButton(form, "clear all information");
        assertTrue(Posting.alertMessage(form, 7).startsWith("Are you sure you would like to clear"));
        Posting.ok(form, 7);
        // The photos are cleared after confirmation, so the test waits until both slots are empty.
        Waits.until("photos cleared", () -> Posting.photoIn(form, "0:0") == null && Posting.photoIn(form, "0:1") == null);
        EditText title = form.findViewById(R.id.formContainer).findViewWithTag("Title:e");
        assertEquals("", title.getText().toString());
        assertEquals("", ((EditText) form.findViewById(R.id.formContainer).findViewWithTag("Price:e")).getText().toString());
    }
}
