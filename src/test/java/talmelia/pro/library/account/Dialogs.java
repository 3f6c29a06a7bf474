package talmelia.pro.library.account;

import androidx.appcompat.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import talmelia.pro.library.Waits;

/** Reads and answers the dialogs the account screens show, as a user would. */
final class Dialogs {
    private Dialogs() {
    }

    // app types stay out of signatures: surefire's class scan can't load the AndroidX classes
    static Object shown(Object screen, String tag) {
        Waits.until("dialog " + tag, () -> ((FragmentActivity) screen).getSupportFragmentManager().findFragmentByTag(tag) != null);
        return ((FragmentActivity) screen).getSupportFragmentManager().findFragmentByTag(tag);
    }

    static String message(Object activity, String tag) {
        AlertDialog dialog = (AlertDialog) ((DialogFragment) shown(activity, tag)).getDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    static void ok(Object activity, String tag) {
        AlertDialog dialog = (AlertDialog) ((DialogFragment) shown(activity, tag)).getDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Waits.until("dialog answered", () -> true);
    }
}
