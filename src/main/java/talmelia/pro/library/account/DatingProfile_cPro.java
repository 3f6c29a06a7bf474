/*
 * Lets the user pick their own gender and the gender they seek with four radio buttons, preset
 * from AppUtils.genderSelf and genderOther. Save reads the buttons back as "m", "w" or "" and
 * refuses to continue unless both are chosen. Otherwise it sets the two globals, marks
 * datingReady, calls SettingsStore.savePostGenderPrefs and returns RESULT_OK. The "alertMessage"
 * extra is written under the buttons and, on a fresh start, also shown as a dialog.
 */
package talmelia.pro.library.account;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.core.AlertDialogFragment;
import app.core.AppUtils;
import app.core.DialogResultListener;
import app.core.SettingsStore;
import talmelia.pro.library.R;

/**
 * The dating profile: the user's gender and the gender sought ("m" or "w" each). Saving both
 * marks the profile ready (AppUtils.datingReady), which dating posts need, and stores it. An
 * "alertMessage" extra (why the profile is needed) is shown first.
 */
public class DatingProfile_cPro extends FragmentActivity implements View.OnClickListener, DialogResultListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must provide the four radio buttons, the two buttons, profileNote and topBar
        // that onCreate and saveProfile look up.
        setContentView(R.layout.dating_profile);

        findViewById(R.id.topBar).getLayoutParams().height = AppUtils.topBarHeight;

        ((RadioButton) findViewById(R.id.selfMan)).setChecked("m".equals(AppUtils.genderSelf));
        ((RadioButton) findViewById(R.id.selfWoman)).setChecked("w".equals(AppUtils.genderSelf));
        ((RadioButton) findViewById(R.id.otherMen)).setChecked("m".equals(AppUtils.genderOther));
        ((RadioButton) findViewById(R.id.otherWomen)).setChecked("w".equals(AppUtils.genderOther));

        Button saveButton = (Button) findViewById(R.id.saveButton);
        saveButton.setOnClickListener(this);
        saveButton.setTypeface(AppUtils.buttonTypeface);

        Button closeButton = (Button) findViewById(R.id.closeButton);
        closeButton.setOnClickListener(this);
        closeButton.setTypeface(AppUtils.buttonTypeface);

        String alertMessage = getIntent().getStringExtra("alertMessage");
        ((TextView) findViewById(R.id.profileNote)).setText(alertMessage == null ? "" : alertMessage);
        // The dialog is shown only when savedInstanceState is null, so recreating the screen, for
        // example on rotation, does not show it a second time.
        if (savedInstanceState == null && alertMessage != null && alertMessage.length() > 0)
            showAlert(1, "", alertMessage);
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        AppUtils.onActivityResumed(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.saveButton)
            saveProfile();
        else if (v.getId() == R.id.closeButton)
            finish();
    }

    /**
     * Required by DialogResultListener. Both alerts only inform, so their results are ignored.
     */
    @Override
    public void onResult(String tag, boolean cancelled, CharSequence text) {
    }

    private void saveProfile() {
        // Each pair maps its checked button to "m" or "w". With neither button checked the value
        // is "", which the check below rejects.
        String self = ((RadioButton) findViewById(R.id.selfMan)).isChecked() ? "m"
                : ((RadioButton) findViewById(R.id.selfWoman)).isChecked() ? "w" : "";
        String other = ((RadioButton) findViewById(R.id.otherMen)).isChecked() ? "m"
                : ((RadioButton) findViewById(R.id.otherWomen)).isChecked() ? "w" : "";

        // If either choice is missing, nothing is stored, the screen stays open and alert 2 asks
        // for both.
        if (self.length() == 0 || other.length() == 0) {
            showAlert(2, "", "Please choose your gender and the gender you are looking for.");
            return;
        }

        // All three globals are assigned before savePostGenderPrefs is called, and datingReady
        // becomes true only on this path.
        AppUtils.genderSelf = self;
        AppUtils.genderOther = other;
        AppUtils.datingReady = true;
        SettingsStore.savePostGenderPrefs();

        setResult(RESULT_OK);
        finish();
    }

    /**
     * The tag "alert:<id>" tells the two alerts apart. Any exception from showing the dialog, for
     * example a transaction after the state is saved, is swallowed so the screen carries on.
     */
    private void showAlert(int alertId, String title, String message) {
        try {
            AlertDialogFragment.newMessageAlert(title, message, true, false)
                    .show(getSupportFragmentManager().beginTransaction(), "alert:" + alertId);
        } catch (Exception e) {
        }
    }
}
