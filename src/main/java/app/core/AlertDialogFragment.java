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

import androidx.fragment.app.d_2;

import talmelia.pro.library.GPSWaitingFragment;
import talmelia.pro.library.MainScreen_cPro;
import talmelia.pro.library.cPro;

import java.util.ArrayList;

import app.res.SearchFilterFragment;

public class AlertDialogFragment extends d_2 implements DialogInterface.OnClickListener {
    public SearchFilterFragment embeddedListener = null;
    public MainScreen_cPro mainScreen = null;
    public GPSWaitingFragment gpsWaitingFragment = null;
    public String message = "";
    public View contentView = null;

    public static AlertDialogFragment newViewAlert(String title, int viewId, boolean hasOk, boolean hasCancel) {
        AlertDialogFragment frag = new AlertDialogFragment();
        Bundle args = new Bundle();
        args.putString("alert-title", title);
        args.putInt("alert-viewId", viewId);
        args.putBoolean("alert-cancel", hasCancel);
        args.putBoolean("alert-ok", hasOk);
        frag.O1(args);

        if((viewId == R.layout.themedNoticeDialog)||(viewId == R.layout.themedDialog))
            frag.alternateTheme = true;

        return frag;
    }

    public static AlertDialogFragment newCustomButtonAlert(String title, String message, String ok, String cancel) {
        AlertDialogFragment frag = new AlertDialogFragment();
        Bundle args = new Bundle();
        args.putString("alert-title", title);
        args.putString("alert-message", message);
        args.putString("alert-cancelButtonTitle", cancel);
        args.putString("alert-okButtonTitle", ok);
        frag.O1(args);
        return frag;
    }

    public static AlertDialogFragment newMessageAlert(String title, String message, boolean hasOk, boolean hasCancel) {
        AlertDialogFragment frag = new AlertDialogFragment();
        Bundle args = new Bundle();
        args.putString("alert-title", title);
        args.putString("alert-message", message);
        args.putBoolean("alert-cancel", hasCancel);
        args.putBoolean("alert-ok", hasOk);
        frag.O1(args);
        return frag;
    }

    @Override
    public void F0(Bundle savedInstanceState) {
        super.F0(savedInstanceState);
        p2(true);
    }

    boolean alternateTheme = false;

    @Override
    public Dialog k2(Bundle savedInstanceState) {
        final androidx.appcompat.app.b_2.a_2 alertDialogBuilder = new androidx.appcompat.app.b_2.a_2(
                y(), (alternateTheme) ? R.style.alternateDialogTheme : R.style.dialogTheme);

        String title = D().getString("alert-title");
        String message = D().getString("alert-message");
        int viewId = D().getInt("alert-viewId", -1);
        final CharSequence[] items = D().getCharSequenceArray("alert-items");
        final boolean[] checkedItems = D().getBooleanArray("alert-checkedItems");

        String cancelButtonTitle = D().getString("alert-cancelButtonTitle");
        String okButtonTitle = D().getString("alert-okButtonTitle");
        boolean isOkTitle = D().getBoolean("alert-ok");
        boolean isCancelTitle = D().getBoolean("alert-cancel");

        if (title != null && title.length() > 0)
            alertDialogBuilder.m(title);

        if ((message != null) && (message.contains("::"))) {
            final CharSequence[] buttons = message.split("::");
            alertDialogBuilder.f(buttons,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (embeddedListener != null)
                                embeddedListener.onResult(h0(), false, buttons[which]);
                            else {
                                DialogResultListener activity = (DialogResultListener) y();
                                if (activity != null)
                                    activity.onResult(h0(), false, buttons[which]);
                            }
                        }
                    });
        } else if ((message != null) && (message.length() > 0))
            alertDialogBuilder.g(message);

        if (viewId != -1) {
            LayoutInflater inflater = y().getLayoutInflater();
            contentView = inflater.inflate(viewId, null);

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

            if (((viewId == R.layout.themedNoticeDialog)||(viewId == R.layout.noticeDialog)||(viewId == R.layout.secondNoticeDialog))&&
                    (!AppUtils.isUnlocked(F())))
                if (contentView.findViewById(R.id.lockedNotice) != null)
                    contentView.findViewById(R.id.lockedNotice).setVisibility(View.VISIBLE);

            if (viewId == R.layout.gpsWaitingDialog)
                gpsWaitingFragment = (GPSWaitingFragment) N().g0(R.id.gpsWaitingFragment);

            if (!"".equals(this.message) && this.message != null)
                if (contentView.findViewById(R.id.messageText) != null)
                    ((TextView) contentView.findViewById(R.id.messageText)).setText(this.message);

            alertDialogBuilder.n(contentView);
        }

        if ((items != null) && (checkedItems != null) &&
            (items.length > 0) && (checkedItems.length > 0)) {
            alertDialogBuilder.h(items, checkedItems,
                    new DialogInterface.OnMultiChoiceClickListener() {
                        public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        }
                    });
            alertDialogBuilder.k((okButtonTitle == null)?"Ok":okButtonTitle,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Report the checked items joined with "::"
                            ArrayList<String> valueArray = new ArrayList<String>();
                            valueArray.clear();

                            for (int i=0; i < items.length; i++)
                            if (checkedItems[i])
                                valueArray.add("" + items[i]);

                            DialogResultListener activity = (DialogResultListener) y();
                            if (activity != null)
                                activity.onResult(h0(), false, TextUtils.join("::", valueArray));
                        }
                    });
        } else if ((okButtonTitle != null) && (okButtonTitle.length() > 0))
            alertDialogBuilder.k(okButtonTitle, this);
        else if (isOkTitle)
            alertDialogBuilder.k("Ok", this);

        if ((cancelButtonTitle != null) && (cancelButtonTitle.length() > 0))
            alertDialogBuilder.i(cancelButtonTitle, this);
        else if (isCancelTitle)
            alertDialogBuilder.i("Cancel", this);

        return alertDialogBuilder.a();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        boolean cancelled = (which == DialogInterface.BUTTON_NEGATIVE);

        if (embeddedListener != null) {
            if (cancelled)
                embeddedListener.onResult(h0(), cancelled, "");
        } else {
            DialogResultListener activity = (DialogResultListener) y();
            if (activity != null)
                activity.onResult(h0(), cancelled, "Ok");
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        embeddedListener = null;

        if (gpsWaitingFragment != null) {
            gpsWaitingFragment.stopAnimation();
            N().l().m(gpsWaitingFragment).f();
            gpsWaitingFragment = null;
        }

        mainScreen = null;
        contentView = null;

        Intent intent = new Intent("DialogDismissed");
        k1.a_2.b(cPro.getAppContext()).d(intent);
    }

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

                if (gpsWaitingFragment != null) {
                    gpsWaitingFragment.stopAnimation();
                    N().l().m(gpsWaitingFragment).f();
                    gpsWaitingFragment = null;

                    if ((mainScreen != null) && (view.getId() == R.id.useIpLocationButton))
                        mainScreen.onResult(h0(), false, "postUsingIPLocation");
                } else {
                    if (embeddedListener != null) {
                        if (embeddedListener != null)
                            embeddedListener.onResult(h0(), false, "embeddedButton:" + view.getId());
                    } else {
                        DialogResultListener activity = null;

                        try {
                            activity = (DialogResultListener) y();
                        } catch (Exception e) {
                        }
                        if (activity != null)
                            activity.onResult(h0(), false, "embeddedButton:" + view.getId());
                    }
                }

                f2();
                }
            });
    }
}
