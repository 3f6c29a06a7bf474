package talmelia.pro.library.account;

import android.app.Activity;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import app.core.PasswordChangeDialog;
import talmelia.pro.library.R;

/** Dialogs shown on a screen (AndroidX types stay out of the test classes). */
final class Shown {
    private Shown() {
    }

    /** The password change dialog on the screen; answers its view. */
    static View passwordDialog(Activity screen) {
        PasswordChangeDialog dialog = PasswordChangeDialog.newInstance(R.layout.passwordChangeDialog);
        dialog.show(((FragmentActivity) screen).getSupportFragmentManager(), "passwordChange");
        User.idle();
        return dialog.getDialog().findViewById(R.id.newPasswordInput).getRootView();
    }
}
