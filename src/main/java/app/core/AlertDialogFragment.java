/*
 * Builds a themed AppCompat alert dialog from arguments that one of the three factory methods
 * stores in a Bundle, and reports the user's choice as a tag, a cancelled flag and a value. A
 * message containing "::" becomes a list of choices, a layout id adds a custom view whose buttons
 * all report and dismiss, and item arrays add a multi-choice list. Results go to embeddedListener
 * when it is set and otherwise to the hosting activity cast to DialogResultListener. When a GPS
 * waiting fragment is found in the custom layout, button taps stop and remove it instead. On
 * dismiss the references are cleared and a "DialogDismissed" local broadcast is sent.
 */
package app.core;

import talmelia.pro.library.R;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import talmelia.pro.library.GPSWaitingFragment;
import talmelia.pro.library.MainScreen_cPro;
import talmelia.pro.library.cPro;

import java.util.ArrayList;

import app.res.SearchFilterFragment;

public class AlertDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {
    /**
     * When set, receives choice and custom-button results in place of the activity. From the
     * standard buttons it only receives the negative one. Cleared in onDismiss.
     */
    public SearchFilterFragment embeddedListener = null;
    /**
     * Only consulted when a GPS waiting fragment is present and the btnPostUsingIPLocation button
     * is tapped.
     */
    public MainScreen_cPro mainScreen = null;
    /**
     * Found only for the gpsWaitingDialog layout. Its presence switches custom buttons to the
     * stop-and-remove path, and onDismiss removes it.
     */
    public GPSWaitingFragment gpsWaitingFragment = null;
    /**
     * Text for the custom layout's messageText view, separate from the "alert-message" argument.
     * It must be set before onCreateDialog runs to be shown.
     */
    public String message = "";
    public View contentView = null;

    /**
     * The theme flag is set on the instance rather than in the arguments Bundle. It relies on
     * setRetainInstance(true) to survive activity recreation.
     */
    public static AlertDialogFragment newViewAlert(String title, int viewId, boolean hasOk, boolean hasCancel) {
        AlertDialogFragment frag = new AlertDialogFragment();
        Bundle args = new Bundle();
        args.putString("alert-title", title);
        args.putInt("alert-viewId", viewId);
        args.putBoolean("alert-cancel", hasCancel);
        args.putBoolean("alert-ok", hasOk);
        frag.setArguments(args);

        if((viewId == R.layout.themedNoticeDialog)||(viewId == R.layout.themedDialog))
            frag.alternateTheme = true;

        return frag;
    }

    /**
     * No ok or cancel booleans are stored, so a null or empty title here means that button is left
     * out.
     */
    public static AlertDialogFragment newCustomButtonAlert(String title, String message, String ok, String cancel) {
        AlertDialogFragment frag = new AlertDialogFragment();
        Bundle args = new Bundle();
        args.putString("alert-title", title);
        args.putString("alert-message", message);
        args.putString("alert-cancelButtonTitle", cancel);
        args.putString("alert-okButtonTitle", ok);
        frag.setArguments(args);
        return frag;
    }

    /**
     * Buttons appear only through the flags and are titled "Ok" and "Cancel".
     */
    public static AlertDialogFragment newMessageAlert(String title, String message, boolean hasOk, boolean hasCancel) {
        AlertDialogFragment frag = new AlertDialogFragment();
        Bundle args = new Bundle();
        args.putString("alert-title", title);
        args.putString("alert-message", message);
        args.putBoolean("alert-cancel", hasCancel);
        args.putBoolean("alert-ok", hasOk);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, with its listener references and alternateTheme, across
        // configuration changes.
        setRetainInstance(true);
    }

    boolean alternateTheme = false;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final androidx.appcompat.app.AlertDialog.Builder alertDialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(
                getActivity(), (alternateTheme) ? R.style.alternateDialogTheme : R.style.dialogTheme);

        String title = getArguments().getString("alert-title");
        String message = getArguments().getString("alert-message");
        // -1 means no custom layout was given.
        int viewId = getArguments().getInt("alert-viewId", -1);
        // The factories here never set these two arguments, so multi-choice mode only appears when
        // a caller adds them to the arguments itself.
        final CharSequence[] items = getArguments().getCharSequenceArray("alert-items");
        final boolean[] checkedItems = getArguments().getBooleanArray("alert-checkedItems");

        String cancelButtonTitle = getArguments().getString("alert-cancelButtonTitle");
        String okButtonTitle = getArguments().getString("alert-okButtonTitle");
        boolean isOkTitle = getArguments().getBoolean("alert-ok");
        boolean isCancelTitle = getArguments().getBoolean("alert-cancel");

        if (title != null && title.length() > 0)
            alertDialogBuilder.setTitle(title);

        // For example, "Yes::No::Later" becomes three list items, and tapping "No" reports value
        // "No" with cancelled false. In this case the text is not shown as a message.
        if ((message != null) && (message.contains("::"))) {
            final CharSequence[] buttons = message.split("::");
            alertDialogBuilder.setItems(buttons,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (embeddedListener != null)
                                embeddedListener.onResult(getTag(), false, buttons[which]);
                            else {
                                DialogResultListener activity = (DialogResultListener) getActivity();
                                if (activity != null)
                                    activity.onResult(getTag(), false, buttons[which]);
                            }
                        }
                    });
        } else if ((message != null) && (message.length() > 0))
            alertDialogBuilder.setMessage(message);

        if (viewId != -1) {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            contentView = inflater.inflate(viewId, null);

            // Every Button at any depth in the layout gets the shared handler that reports its id
            // and then dismisses the dialog.
            attachButtonListeners(contentView);

            AppUtils.styleButton(R.id.dialogButton, contentView);
            AppUtils.styleButton(R.id.actionButton, contentView);
            AppUtils.styleSecondaryButton(R.id.secondaryButton, contentView);
            AppUtils.styleButton(R.id.choiceButton1, contentView);
            AppUtils.styleButton(R.id.choiceButton2, contentView);
            AppUtils.styleButton(R.id.choiceButton3, contentView);
            AppUtils.styleButton(R.id.choiceButton4, contentView);
            AppUtils.styleButton(R.id.choiceButton5, contentView);
            AppUtils.styleButton(R.id.choiceButton6, contentView);
            AppUtils.styleAccentView(R.id.accentView1, contentView);
            AppUtils.styleAccentView(R.id.accentView2, contentView);

            // The lockedNotice view is shown only in the three notice layouts, and only while the
            // app is not unlocked.
            if (((viewId == R.layout.themedNoticeDialog)||(viewId == R.layout.noticeDialog)||(viewId == R.layout.secondNoticeDialog))&&
                    (!AppUtils.isUnlocked(getContext())))
                if (contentView.findViewById(R.id.lockedNotice) != null)
                    contentView.findViewById(R.id.lockedNotice).setVisibility(View.VISIBLE);

            if (viewId == R.layout.gpsWaitingDialog)
                gpsWaitingFragment = (GPSWaitingFragment) getParentFragmentManager().findFragmentById(R.id.gpsWaitingFragment);

            // Uses the field this.message, not the local variable of the same name read from the
            // arguments.
            if (!"".equals(this.message) && this.message != null)
                if (contentView.findViewById(R.id.messageText) != null)
                    ((TextView) contentView.findViewById(R.id.messageText)).setText(this.message);

            alertDialogBuilder.setView(contentView);
        }

        // The empty listener is enough because the dialog writes each toggle into checkedItems,
        // which the positive button reads back.
        if ((items != null) && (checkedItems != null) &&
            (items.length > 0) && (checkedItems.length > 0)) {
            alertDialogBuilder.setMultiChoiceItems(items, checkedItems,
                    new DialogInterface.OnMultiChoiceClickListener() {
                        public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        }
                    });
            // For example, items [A, B, C] with checked [true, false, true] report "A::C". This
            // result goes only to the activity, never to embeddedListener.
            alertDialogBuilder.setPositiveButton((okButtonTitle == null)?"Ok":okButtonTitle,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Report the checked items joined with "::"
                            ArrayList<String> valueArray = new ArrayList<String>();
                            valueArray.clear();

                            for (int i=0; i < items.length; i++)
                            if (checkedItems[i])
                                valueArray.add("" + items[i]);

                            DialogResultListener activity = (DialogResultListener) getActivity();
                            if (activity != null)
                                activity.onResult(getTag(), false, TextUtils.join("::", valueArray));
                        }
                    });
        } else if ((okButtonTitle != null) && (okButtonTitle.length() > 0))
            alertDialogBuilder.setPositiveButton(okButtonTitle, this);
        else if (isOkTitle)
            alertDialogBuilder.setPositiveButton("Ok", this);

        if ((cancelButtonTitle != null) && (cancelButtonTitle.length() > 0))
            alertDialogBuilder.setNegativeButton(cancelButtonTitle, this);
        else if (isCancelTitle)
            alertDialogBuilder.setNegativeButton("Cancel", this);

        return alertDialogBuilder.create();
    }

    /**
     * The activity receives "Ok" for both buttons, with cancelled telling them apart. An
     * embeddedListener receives only the negative button, with an empty value.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        boolean cancelled = (which == DialogInterface.BUTTON_NEGATIVE);

        if (embeddedListener != null) {
            if (cancelled)
                embeddedListener.onResult(getTag(), cancelled, "");
        } else {
            DialogResultListener activity = (DialogResultListener) getActivity();
            if (activity != null)
                activity.onResult(getTag(), cancelled, "Ok");
        }
    }

    /**
     * Clears the listener references so a retained instance does not keep them, and removes the
     * GPS waiting fragment if a button tap has not already done so.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        embeddedListener = null;

        if (gpsWaitingFragment != null) {
            gpsWaitingFragment.stopAnimation();
            getParentFragmentManager().beginTransaction().remove(gpsWaitingFragment).commit();
            gpsWaitingFragment = null;
        }

        mainScreen = null;
        contentView = null;

        // Sent through the application context, so it still works once the fragment is detached
        // from its activity.
        Intent intent = new Intent("DialogDismissed");
        LocalBroadcastManager.getInstance(cPro.getAppContext()).sendBroadcast(intent);
    }

    /**
     * Walks the view tree recursively. Only Button instances get the listener; ImageButton is not
     * a Button subclass, so image buttons are skipped.
     */
    private void attachButtonListeners(View v) {
        if (v == null)
            return;

        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++)
                attachButtonListeners(vg.getChildAt(i));
        }
        else if (v instanceof Button)
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                // While the GPS waiting fragment exists, only btnPostUsingIPLocation reports
                // anything, sending "postUsingIPLocation" to mainScreen. Other buttons just stop
                // and remove the fragment.
                if (gpsWaitingFragment != null) {
                    gpsWaitingFragment.stopAnimation();
                    getParentFragmentManager().beginTransaction().remove(gpsWaitingFragment).commit();
                    gpsWaitingFragment = null;

                    if ((mainScreen != null) && (view.getId() == R.id.btnPostUsingIPLocation))
                        mainScreen.onResult(getTag(), false, "postUsingIPLocation");
                } else {
                    if (embeddedListener != null) {
                        if (embeddedListener != null)
                            embeddedListener.onResult(getTag(), false, "embeddedButton:" + view.getId());
                    } else {
                        DialogResultListener activity = null;

                        // The cast sits inside the try, so a host that does not implement
                        // DialogResultListener leaves activity null and nothing is reported.
                        try {
                            activity = (DialogResultListener) getActivity();
                        } catch (Exception e) {
                        }
                        if (activity != null)
                            activity.onResult(getTag(), false, "embeddedButton:" + view.getId());
                    }
                }

                // Every custom button closes the dialog after reporting, which also triggers
                // onDismiss.
                dismiss();
                }
            });
    }
}
