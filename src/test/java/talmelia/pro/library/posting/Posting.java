package talmelia.pro.library.posting;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import androidx.appcompat.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import talmelia.pro.library.R;

/** What a user does on the posting screens: opening screens, tapping rows, answering alerts, picking photos. */
final class Posting {
    private Posting() {
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts a screen as Android starts it from the manifest. */
    static <T extends Activity> T start(Class<T> cls) {
        T a = Robolectric.buildActivity(cls).setup().get();
        idle();
        return a;
    }

    /** The screen the activity started last, built from its Intent. */
    static Activity next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started", intent);
        try {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity a = Robolectric.buildActivity(cls, intent).setup().get();
            idle();
            return a;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Taps the view clickId of the list row whose view textId shows text. */
    static void tapRow(ListView list, String text, int textId, int clickId) {
        Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            TextView label = row.findViewById(textId);
            if (label != null && label.getText().toString().equals(text)) {
                row.findViewById(clickId).performClick();
                idle();
                return;
            }
        }
        fail("no row " + text);
    }

    /** The texts the list's rows show in textId. */
    static java.util.List<String> rowTexts(ListView list, int textId) {
        java.util.List<String> texts = new java.util.ArrayList<>();
        Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView label = adapter.getView(i, null, list).findViewById(textId);
            if (label != null) texts.add(label.getText().toString());
        }
        return texts;
    }

    /** The message of the alert with this code the screen shows, or null when it shows none. */
    static String alertMessage(Activity a, int code) {
        idle();
        Object alert = ((FragmentActivity) a).getSupportFragmentManager().findFragmentByTag("alert:" + code);
        return alert == null ? null : ((DialogFragment) alert).requireArguments().getString("alert-message");
    }

    /** Taps OK on the alert with this code. */
    static void ok(Activity a, int code) {
        idle();
        DialogFragment alert = (DialogFragment) ((FragmentActivity) a).getSupportFragmentManager().findFragmentByTag("alert:" + code);
        ((AlertDialog) alert.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** A photo in the phone's gallery: a JPEG of one colour, served at a content Uri. */
    static Uri galleryPhoto(int n, Color color) throws Exception {
        BufferedImage image = new BufferedImage(320 + n * 10, 240, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, image.getWidth(), 240);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        byte[] bytes = out.toByteArray();
        Uri uri = Uri.parse("content://media/external/images/media/" + n);
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes));
        return uri;
    }

    /** Taps an empty photo slot (the phone has no camera: the gallery opens) and picks the photos there. */
    static void pickFromGallery(Activity form, String slot, Uri... photos) {
        form.findViewById(R.id.formContainer).findViewWithTag("photoBlock:" + slot).performClick();
        idle();
        Intent chooser = shadowOf(form).getNextStartedActivity();
        Intent picker = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        if (!Intent.ACTION_GET_CONTENT.equals(picker.getAction())) fail("no gallery picker: " + picker);
        Intent result = new Intent();
        if (photos.length == 1) {
            result.setData(photos[0]);
        } else {
            ClipData clip = ClipData.newRawUri("photos", photos[0]);
            for (int i = 1; i < photos.length; i++) clip.addItem(new ClipData.Item(photos[i]));
            result.setClipData(clip);
        }
        shadowOf(form).receiveResult(chooser, Activity.RESULT_OK, result);
        idle();
    }

    /** Opens the ad form through the flow: the main category "for sale", then the named sub-category. */
    static Activity openForm(String subCategory) {
        Activity main = start(Posting_SelectMainCategory.class);
        tapRow(main.findViewById(R.id.listview), "for sale", R.id.title, R.id.open);
        Activity sub = next(main);
        tapRow(sub.findViewById(R.id.subCategoryList), subCategory, R.id.rowLabel, R.id.rowButton);
        return next(sub);
    }

    /** Types text into the form's field with this label. */
    static void type(Activity form, String label, String text) {
        ((android.widget.EditText) form.findViewById(R.id.formContainer).findViewWithTag(label + ":e")).setText(text);
        idle();
    }

    /** Taps a button of the form showing this text. */
    static void tapButton(Activity form, String text) {
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        form.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View v : found) {
            if (v instanceof android.widget.Button && ((android.widget.Button) v).getText().toString().equals(text)) {
                v.performClick();
                idle();
                return;
            }
        }
        fail("no button " + text);
    }

    /** The photo shown in a slot ("row:column") of the form, or null when the slot shows none. */
    static android.graphics.Bitmap photoIn(Activity form, String slot) {
        View overlay = form.findViewById(R.id.formContainer).findViewWithTag("photoBlock:" + slot + ":p");
        android.widget.ImageView image = overlay.findViewById(R.id.photoImage);
        if (overlay.getVisibility() != View.VISIBLE || image.getDrawable() == null) return null;
        return ((android.graphics.drawable.BitmapDrawable) image.getDrawable()).getBitmap();
    }

    /** The colour in the middle of a bitmap, as 0xRRGGBB. */
    static int middle(android.graphics.Bitmap b) {
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2) & 0xffffff;
    }
}
