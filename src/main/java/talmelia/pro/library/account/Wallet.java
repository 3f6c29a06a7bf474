/*
 * Asks for the account's credit balance over the local broadcast bus and shows the answer when it
 * comes back. onCreate registers serverResponseReceiver for "CpCreditsServerResponse" before
 * sending the "getCreditBalance" request, so a reply sent at once is not missed. onDestroy
 * unregisters the receiver. The leaving flag is set on Close and in onDestroy, so answers that
 * arrive while the screen is going away are dropped.
 */
package talmelia.pro.library.account;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.core.AppUtils;
import talmelia.pro.library.R;

/**
 * The wallet: the account's cP credit balance, asked for with the CpCreditsServerRequest
 * broadcast ("getCreditBalance") and shown when the CpCreditsServerResponse answer arrives.
 */
public class Wallet extends FragmentActivity implements View.OnClickListener {

    private boolean leaving = false;

    private BroadcastReceiver serverResponseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is checked again even though the filter names it, and any reply after
            // leaving is ignored.
            if (leaving || !"CpCreditsServerResponse".equals(intent.getAction()))
                return;
            String responseType = intent.getStringExtra("responseType");
            String responseMessage = intent.getStringExtra("responseMessage");
            // "balance" and "updated_balance" are shown the same way, using the part before ":::".
            // For example, "12:::ok" shows "12 cP", and a null or empty message shows "0 cP".
            if ("balance".equals(responseType) || "updated_balance".equals(responseType)) {
                // An updated balance comes as "balance:::status".
                String balance = responseMessage == null ? "" : responseMessage.split(":::")[0];
                showBalance((balance.length() == 0 ? "0" : balance) + " cP");
            } else if ("failed".equals(responseType)) {
                showBalance("n/a");
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wallet);

        findViewById(R.id.topBar).getLayoutParams().height = AppUtils.topBarHeight;

        Button closeButton = (Button) findViewById(R.id.closeButton);
        closeButton.setOnClickListener(this);
        closeButton.setTypeface(AppUtils.buttonTypeface);

        LocalBroadcastManager.getInstance(this)
                .registerReceiver(serverResponseReceiver, new IntentFilter("CpCreditsServerResponse"));

        Intent request = new Intent("CpCreditsServerRequest");
        request.putExtra("requestType", "getCreditBalance");
        request.putExtra("parameters", "");
        LocalBroadcastManager.getInstance(this).sendBroadcast(request);
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        AppUtils.onActivityResumed(this);
    }

    @Override
    protected void onDestroy() {
        // Set before unregistering so a reply already being delivered is also ignored.
        leaving = true;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(serverResponseReceiver);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.closeButton) {
            leaving = true;
            finish();
        }
    }

    /**
     * Hides the progress view and shows the text. It is called only from the receiver, which
     * LocalBroadcastManager runs on the main thread.
     */
    private void showBalance(String text) {
        findViewById(R.id.balanceProgress).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.balanceText)).setText(text);
    }
}
