/*
 * Lists, creates, edits, deletes and sends email templates kept in the shared
 * AppGlobals.emailTemplates list, where each entry is one string joining a name and a body with a
 * separator. The calling intent supplies recipient, subject and body in one string; tapping a row
 * or the standard button builds a send intent, prefixing the chosen template's body to the
 * message. A parallel list of check flags, kept index-aligned with the shared list, drives the row
 * check marks, the trash and edit buttons, and which entries delete or edit act on. A single form
 * container is reused for new and edited templates, with selectedIndex deciding whether a save
 * appends or replaces.
 */
package talmelia.pro.library;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import talmelia.pro.library.commons.ActivityHelper;
import app.core.DialogResultListener;
import talmelia.pro.library.commons.AppGlobals;
import app.core.AlertDialogFragment;

import java.util.ArrayList;

/**
 * Acts as its own click listener for the toolbar buttons and as the result listener for its alert
 * dialogs.
 */
public class EmailTemplate extends FragmentActivity implements View.OnClickListener, DialogResultListener {

    TemplateAdapter adapter;
    ListView templateList;

    String emailData = "";
    /**
     * -1 means the next save appends a new template; otherwise it holds the index of the template
     * open in the edit form.
     */
    int selectedIndex = -1;

    /**
     * One flag per entry in AppGlobals.emailTemplates, matched by index; getView reads it by row
     * position, so it must be at least as long as the template list.
     */
    private ArrayList<Boolean> checkedItems = new ArrayList<Boolean>();

    /**
     * Splits a stored template into name and body, e.g. "Template 1--#:#--Hello" gives name
     * "Template 1" and body "Hello"; it is also passed to String.split as a regex, and none of its
     * characters are regex metacharacters.
     */
    public static String separator = "--#:#--";

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.email_template);

        Bundle extras = getIntent().getExtras();
        // When the extra is absent, emailData stays empty, and sendEmail later rejects it because
        // splitting an empty string yields a single element.
        if (extras != null) {
            if(extras.getString("emailDataStr") != null) {
                emailData = extras.getString("emailDataStr");
            }
        }

        ((Button) findViewById(R.id.back)).setOnClickListener(this);
        ((Button) findViewById(R.id.standardEmail)).setOnClickListener(this);
        ((Button) findViewById(R.id.newTemplate)).setOnClickListener(this);
        ((Button) findViewById(R.id.closeTemplate)).setOnClickListener(this);
        ((Button) findViewById(R.id.saveTemplate)).setOnClickListener(this);
        ((Button) findViewById(R.id.trash)).setOnClickListener(this);
        ((Button) findViewById(R.id.editTemplate)).setOnClickListener(this);

        ActivityHelper.setupActivity(this);

        adapter = new TemplateAdapter();
        templateList = (ListView) findViewById(R.id.templateList);
        templateList.setAdapter(adapter);
        // Tapping a row sends the email right away with that row's template as header.
        templateList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View v, int pos, long id) {
                sendEmail(pos);
            }
        });

        // Start with one unchecked flag per existing template so the flag list lines up with the
        // shared list.
        checkedItems.clear();

        // The shared list is locked only while it is sized here; the other reads and writes in
        // this class do not lock it.
        synchronized (AppGlobals.emailTemplates) {
            for (int i = 0; i < AppGlobals.emailTemplates.size(); i++) {
                checkedItems.add(false);
            }
        }

        // Shows either the template list or the explanatory example text, depending on whether any
        // templates exist.
        refreshView();
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back closes the edit form if it is open, otherwise leaves the screen, the same as
            // the on-screen back button.
            case KeyEvent.KEYCODE_BACK:
                goBack();
                return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshView();
    }

    /**
     * The fragment tag "alert:" plus the id is how onResult later tells which alert answered;
     * useCheckBox only changes the last flag passed to the dialog factory.
     */
    private void showAlert(int id, String title, String message, boolean isCancelable, boolean useCheckBox) {

        AlertDialogFragment newFragment = null;
        if (useCheckBox) {
            newFragment = AlertDialogFragment.newMessageAlert(title, message, isCancelable, true);
        }
        else {
            newFragment = AlertDialogFragment.newMessageAlert(title, message, isCancelable, false);
        }

        // Any exception from showing the dialog is swallowed, so the alert is simply not shown.
        try {
            newFragment.show(getSupportFragmentManager().beginTransaction(), "alert:" + id);
        }
        catch(Exception ex) {
        }
    }

    private void sendEmail(int cellPosition) {

        String[] dataParts = emailData.split("-==!==-");

        if (dataParts.length != 3) {
            Toast.makeText(this,  "Email not supported", Toast.LENGTH_SHORT).show();
            return;
        }

        String to = dataParts[0];
        String subject = dataParts[1];
        String body = dataParts[2];

        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{to});
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);

        String header = "";

        // A position of -1 (the standard email button) skips the template lookup and leaves the
        // header empty.
        if (cellPosition >= 0) {
            String cellData = AppGlobals.emailTemplates.get(cellPosition);

            if (cellData.contains(separator)) {
                String[] parts = cellData.split(separator);

                // A template stored as "Name--#:#--" splits to one part, so it contributes no
                // header.
                if (parts.length > 1) {
                    header = parts[1];
                }
            }
        }

        if (header.length() > 0) {
            // The header is joined directly with no separator: header "Dear team," and body
            // "Report" give "Dear team,Report".
            body = header + body;
        }

        emailIntent.putExtra(Intent.EXTRA_TEXT, body);

        try {
            startActivity(Intent.createChooser(emailIntent, "Send mail..."));
        }
        catch (android.content.ActivityNotFoundException ex) {
            Toast.makeText(this,  "Email not supported", Toast.LENGTH_SHORT).show();
        }

        // The screen closes after the chooser starts, and also after the failure toast.
        finish();
    }

    /**
     * Shared by the back button and the hardware back key.
     */
    private void goBack() {

        hideKeyboard();

        // When the edit form is open, back only closes the form and clears it, so the activity
        // stays open.
        if (((RelativeLayout)findViewById(R.id.addTemplateContainer)).getVisibility() ==  View.VISIBLE) {
            ((RelativeLayout)findViewById(R.id.addTemplateContainer)).setVisibility(View.GONE);
            templateList.setVisibility(View.VISIBLE);
            clearForm();
        }
        else {
            finish();
        }
    }

    private void saveTemplate() {

        String templateName = "";
        String templateBody = "";

        if(findViewById(R.id.templateName) != null) {
            templateName = ((EditText)findViewById(R.id.templateName)).getText().toString();
        }

        if(findViewById(R.id.emailText) != null) {
            templateBody = ((EditText)findViewById(R.id.emailText)).getText().toString();
        }

        // An empty body saves nothing, but the check flags below are still reset.
        if (templateBody.length() > 0) {

            // With no name given, pick the lowest "Template N" not already used by any stored
            // template.
            if (templateName.length() == 0) {
                // find unused template name

                int maxValue = 0;
                boolean found = true;

                // Each pass tries the next N and rescans every template; e.g. with "Template 1"
                // and "Template 2" stored, N goes 1 (taken), 2 (taken), 3 (free), giving "Template
                // 3".
                while (found) {
                    maxValue++;
                    found = false;

                    for (int i = 0; i < AppGlobals.emailTemplates.size(); i++) {
                        String savedTemplate = AppGlobals.emailTemplates.get(i);

                        if (savedTemplate.contains(separator)) {
                            String[] parts = savedTemplate.split(separator);

                            if (parts[0].equals("Template " + maxValue)) {
                                found = true;
                            }
                        }
                    }
                }

                templateName = "Template " + maxValue;
            }

            String templateData = templateName + separator + templateBody;

            // A selectedIndex outside the list bounds, other than -1, falls through both branches
            // and the edit is dropped without saving to the list.
            if (selectedIndex == -1) {
                // new template
                AppGlobals.emailTemplates.add(templateData);
            }
            else if (selectedIndex >= 0 && selectedIndex < AppGlobals.emailTemplates.size()) {
                // existing template - edit
                AppGlobals.emailTemplates.set(selectedIndex, templateData);
            }

            // Persists the whole list after the change.
            ActivityHelper.saveEmailTemplates(this);
        }

        // Grows the flag list to match the template list and unchecks every flag, so a newly added
        // template has a flag for getView to read.
        for (int i = 0; i < AppGlobals.emailTemplates.size(); i++) {
            if (i < checkedItems.size()) {
                checkedItems.set(i, false);
            }
            else {
                checkedItems.add(false);
            }
        }

        updateButtons();
    }

    private void loadTemplateForEdit() {

        int foundIndex = -1;

        // Requires exactly one checked template: it returns on finding a second one, and again
        // below when none was found.
        for(int i = 0; i < AppGlobals.emailTemplates.size() && i < checkedItems.size(); i++) {
            if(checkedItems.get(i)) {
                if(foundIndex != -1) {
                    return;
                }
                foundIndex = i;
            }
        }

        if (foundIndex == -1) {
            return;
        }

        // Remembering the index makes the next save replace this entry rather than append.
        selectedIndex = foundIndex;

        if (findViewById(R.id.templateName) != null && findViewById(R.id.emailText) != null) {
            String templateData = AppGlobals.emailTemplates.get(foundIndex);

            String templateName = "";
            String templateBody = "";

            // A template without the separator loads with an empty name and body.
            if(templateData.contains(separator)) {
                String[] parts = templateData.split(separator);
                templateName = parts[0];

                if(parts.length > 1) {
                    templateBody = parts[1];
                }
            }

            ((EditText) findViewById(R.id.templateName)).setText(templateName);
            ((EditText) findViewById(R.id.emailText)).setText(templateBody);
        }

        ((RelativeLayout)findViewById(R.id.addTemplateContainer)).setVisibility(View.VISIBLE);
        templateList.setVisibility(View.GONE);
    }

    /**
     * Hides the soft keyboard for both form fields, since either may hold focus.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);

        if(findViewById(R.id.templateName) != null) {
            imm.hideSoftInputFromWindow(findViewById(R.id.templateName).getWindowToken(), 0);
        }

        if(findViewById(R.id.emailText) != null) {
            imm.hideSoftInputFromWindow(findViewById(R.id.emailText).getWindowToken(), 0);
        }
    }

    private void refreshView() {

        // With no templates, the list area is hidden and the description and example texts are
        // shown in its place; with templates it is the other way round.
        if (AppGlobals.emailTemplates == null || AppGlobals.emailTemplates.size() <= 0) {
            ((RelativeLayout) findViewById(R.id.templates)).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.description)).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.exampleHeader)).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.exampleBody)).setVisibility(View.VISIBLE);
        }
        else {
            ((RelativeLayout) findViewById(R.id.templates)).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.description)).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.exampleHeader)).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.exampleBody)).setVisibility(View.GONE);
        }

        // Rebinds the visible rows so they reflect the current list and check flags.
        adapter.notifyDataSetChanged();
    }

    /**
     * Resetting selectedIndex to -1 makes the next save create a new template.
     */
    private void clearForm() {
        selectedIndex = -1;

        if(findViewById(R.id.templateName) != null) {
            ((EditText) findViewById(R.id.templateName)).setText("");
        }

        if(findViewById(R.id.emailText) != null) {
            ((EditText) findViewById(R.id.emailText)).setText("");
        }
    }

    /**
     * Reads AppGlobals.emailTemplates directly by position and the activity's check flags for each
     * row; it holds no data of its own.
     */
    public class TemplateAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            if (AppGlobals.emailTemplates == null) {
                return 0;
            }
            return AppGlobals.emailTemplates.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Caches the row's child views in the row tag so recycled rows skip the lookups.
         */
        class TemplateRowHolder {
            TextView titleText;
            TextView bodyText;
            Button insertButton;
            RelativeLayout checkedMark;
            RelativeLayout uncheckedMark;
            TextView positionText;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View cellView = convertView;
            TemplateAdapter.TemplateRowHolder cellHolder;

            // Only a new row is inflated and looked up; a recycled convertView reuses the holder
            // stored in its tag.
            if (cellView == null) {

                cellView = getLayoutInflater().inflate(R.layout.email_templates_row, parent, false);

                cellHolder = new TemplateRowHolder();

                RelativeLayout templateRow = (RelativeLayout) cellView.findViewById(R.id.templateRow);

                cellHolder.checkedMark = (RelativeLayout)cellView.findViewById(R.id.chkAd_checked);
                cellHolder.uncheckedMark = (RelativeLayout)cellView.findViewById(R.id.chkAd_unchecked);
                cellHolder.insertButton = (Button)cellView.findViewById(R.id.insertBackgroundButton);
                cellHolder.titleText = (TextView)cellView.findViewById(R.id.templateTitleLine);
                cellHolder.bodyText = (TextView)cellView.findViewById(R.id.emailBody);
                cellHolder.positionText = (TextView)cellView.findViewById(R.id.cellPosition);

                cellView.setTag(cellHolder);
            }
            else {
                cellHolder = (TemplateAdapter.TemplateRowHolder) cellView.getTag();
            }

            // The row position is written into a text view so the check button's listener can read
            // back which row it belongs to.
            cellHolder.positionText.setText(Integer.toString(position));

            // Assumes checkedItems has an entry for this position, which onCreate and saveTemplate
            // keep in step with the template list.
            if (checkedItems.get(position)) {
                cellHolder.checkedMark.setVisibility(View.VISIBLE);
                cellHolder.uncheckedMark.setVisibility(View.GONE);
            }
            else {
                cellHolder.checkedMark.setVisibility(View.GONE);
                cellHolder.uncheckedMark.setVisibility(View.VISIBLE);
            }

            // A fresh listener is attached on every bind because the row view may be recycled for
            // a different position.
            cellHolder.insertButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Finds the check marks among the button's siblings, then the position text
                    // one level further up in the row layout.
                    RelativeLayout parentLayout = (RelativeLayout)view.getParent();
                    RelativeLayout checkMark = (RelativeLayout)parentLayout.findViewById(R.id.chkAd_checked);
                    RelativeLayout unCheckMark = (RelativeLayout)parentLayout.findViewById(R.id.chkAd_unchecked);
                    RelativeLayout cellLayout = (RelativeLayout)parentLayout.getParent();

                    TextView positionText = (TextView)cellLayout.findViewById(R.id.cellPosition);
                    if(positionText == null) {
                        return;
                    }

                    String cellPosition = positionText.getText().toString();

                    try {
                        // Any failure, such as unparsable text or a position beyond the flag list,
                        // is caught and the tap is ignored.
                        int buttonPosition = Integer.parseInt(cellPosition);

                        boolean isChecked = false;
                        if(checkedItems.get(buttonPosition)) {
                            isChecked = true;
                        }

                        // Toggles the flag and flips the two check mark views directly, without a
                        // full list refresh.
                        if(isChecked == false) {
                            checkedItems.set(buttonPosition, true);
                            checkMark.setVisibility(View.VISIBLE);
                            unCheckMark.setVisibility(View.GONE);
                        }
                        else {
                            checkedItems.set(buttonPosition, false);
                            checkMark.setVisibility(View.GONE);
                            unCheckMark.setVisibility(View.VISIBLE);
                        }

                        // The trash and edit buttons follow whether anything is now checked.
                        updateButtons();
                    }
                    catch(Exception ex) {
                    }
                }
            });

            // The position bound guards the list read; when it fails, the row keeps whatever text
            // it last showed.
            if(cellHolder.titleText != null && cellHolder.bodyText != null && position < AppGlobals.emailTemplates.size()) {
                String templateData = AppGlobals.emailTemplates.get(position);

                String templateName = "";
                String templateBody = "";

                // Same name and body split as the edit form: no separator leaves both texts empty.
                if(templateData.contains(separator)) {
                    String[] parts = templateData.split(separator);
                    templateName = parts[0];

                    if(parts.length > 1) {
                        templateBody = parts[1];
                    }
                }

                cellHolder.titleText.setText(templateName);
                cellHolder.bodyText.setText(templateBody);
            }

            return cellView;
        }
    }

    @Override
    public void onResult(String origin, boolean cancelled, CharSequence message) {
        if(cancelled == false) {
            if(origin.startsWith("alert:")) {
                int whatAlert = -1;

                try {
                    // The tag "alert:1" splits to "alert" and "1", so whatAlert becomes 1; a parse
                    // failure leaves it at -1 and nothing happens.
                    String[] parts = origin.split(":");
                    whatAlert = Integer.parseInt(parts[1]);
                }
                catch(Exception ex) {
                }

                if(whatAlert >= 0) {
                    switch(whatAlert) {
                        // Only alert 1, the delete confirmation, has an action; alert 2 is an
                        // information message.
                        case 1:
                            deleteChecked();
                            break;
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View arg0) {

        // Each button is matched by view id in turn.
        if (arg0.getId() == R.id.back) {
            goBack();
        }
        else if (arg0.getId() == R.id.standardEmail) {
            sendEmail(-1);
        }
        else if (arg0.getId() == R.id.newTemplate) {
            // The form is cleared before being shown so a new template is never saved over a
            // previously edited index.
            clearForm();
            ((RelativeLayout)findViewById(R.id.addTemplateContainer)).setVisibility(View.VISIBLE);
            templateList.setVisibility(View.GONE);
        }
        else if (arg0.getId() == R.id.closeTemplate) {
            ((RelativeLayout)findViewById(R.id.addTemplateContainer)).setVisibility(View.GONE);
            templateList.setVisibility(View.VISIBLE);
            hideKeyboard();
            clearForm();
        }
        else if (arg0.getId() == R.id.saveTemplate) {
            ((RelativeLayout)findViewById(R.id.addTemplateContainer)).setVisibility(View.GONE);
            templateList.setVisibility(View.VISIBLE);
            hideKeyboard();
            saveTemplate();
            clearForm();
            refreshView();
        }
        else if (arg0.getId() == R.id.trash) {
            // The deletion itself happens only when the user confirms, through onResult.
            showAlert(1, "", "Would you like to remove the selected email templates?", true, true);
        }
        else if (arg0.getId() == R.id.editTemplate) {

            // Edit with several rows checked only shows a message; with zero or one it goes to
            // loadTemplateForEdit, which acts only when exactly one is checked.
            int checkedCount = this.countChecked();
            if(checkedCount > 1) {
                showAlert(2, "", "You can only edit one template at a time.", true, false);
            }
            else {
                loadTemplateForEdit();
            }
        }
    }

    /**
     * Counts only indexes present in both lists, so a longer flag list never adds to the count.
     */
    public int countChecked() {

        int checkedCount = 0;

        for(int i = 0; i < AppGlobals.emailTemplates.size() && i < checkedItems.size(); i++) {
            if(checkedItems.get(i)) {
                checkedCount++;
            }
        }

        return checkedCount;
    }

    public void deleteChecked() {

        // Removing from the end first keeps the indexes of entries not yet checked unchanged; e.g.
        // flags [true, false, true] remove index 2, then index 0.
        for(int i = AppGlobals.emailTemplates.size() - 1; i >= 0; i--) {
            if(i < checkedItems.size() && checkedItems.get(i)) {
                AppGlobals.emailTemplates.remove(i);
            }
        }

        ActivityHelper.saveEmailTemplates(this);

        // The flag list keeps its length after removals, so every flag is cleared to keep the
        // leftover entries unchecked for the templates that remain.
        for(int i = 0; i < AppGlobals.emailTemplates.size() && i < checkedItems.size(); i++) {
            checkedItems.set(i, false);
        }

        refreshView();
        updateButtons();
        System.gc();
    }

    /**
     * Toolbar mode: any checked row shows trash and edit and hides the title; none checked does
     * the reverse.
     */
    public void updateButtons() {

        boolean someChecked = (countChecked() > 0 ? true : false);

        Button trashButton = (Button)findViewById(R.id.trash);
        Button editButton = (Button)findViewById(R.id.editTemplate);
        TextView title = (TextView)findViewById(R.id.title);

        // Does nothing if any of the three views is missing from the current layout.
        if(trashButton == null || editButton == null || title == null) {
            return;
        }

        if(someChecked) {
            trashButton.setVisibility(View.VISIBLE);
            editButton.setVisibility(View.VISIBLE);
            title.setVisibility(View.GONE);
        }
        else {
            trashButton.setVisibility(View.GONE);
            editButton.setVisibility(View.GONE);
            title.setVisibility(View.VISIBLE);
        }
    }
}
