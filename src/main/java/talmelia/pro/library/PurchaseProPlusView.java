/*
 * Runs the premium-upgrade screen. On creation it sets up the in-app billing helper, and once
 * setup succeeds it queries owned items; an owned upgrade is recorded in AppGlobals, persisted,
 * and closes the screen. The purchase button launches the billing flow, whose result reaches
 * onActivityResult, passes to the helper and then to purchaseListener. Every alert is tagged
 * "alert:<id>", and onResult parses that id to pick the next step, including a support-mail path
 * whose chooser result can restore the upgrade. billingHelper lives from onCreate to onDestroy,
 * and setBusy switches between the progress layout and the buttons.
 */
package talmelia.pro.library;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.IabResult;
import com.example.android.trivialdrivesample.util.Inventory;
import com.example.android.trivialdrivesample.util.Purchase;

import talmelia.pro.library.commons.ActivityHelper;
import app.core.DialogResultListener;
import talmelia.pro.library.commons.AppGlobals;
import app.core.AlertDialogFragment;

public class PurchaseProPlusView extends FragmentActivity implements View.OnClickListener, DialogResultListener 
{
	/**
	 * Created in onCreate, then disposed and cleared in onDestroy; onActivityResult and onClick
	 * call it without a null check, so they rely on it being set.
	 */
	IabHelper billingHelper = null;
	/**
	 * Holds the text of the last billing error, which is also built into the alert message.
	 */
	String errorMessage;
	/**
	 * Built lazily on the first failed mail launch and then reused, so repeated failures replace
	 * the text of the same toast.
	 */
	Toast toast = null;

	/**
	 * Receives the inventory query that starts only after billing setup succeeds.
	 */
	IabHelper.QueryInventoryFinishedListener inventoryListener = new IabHelper.QueryInventoryFinishedListener() {

		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) 
		{
			// On failure alert 0 is shown; confirming it reaches case 0 in onResult, which
			// finishes the activity.
			if (result.isFailure())
			{
				errorMessage = "Failed to query inventory";
				showAlert(0, "In-App Purchase Error", "Error. " + errorMessage, true, false);
				return;
			}
			final boolean upgraded = (inventory.getPurchase("pro_upgrade") != null);
			AppGlobals.proUpgradePurchased = upgraded;
			// an owned upgrade turns on the premium features that the gates read
			if (upgraded)
			{
				AppGlobals.premiumEnabled = true;
				ActivityHelper.savePremiumState(PurchaseProPlusView.this);
			}
			
			// Purchase state is saved on every successful query, so a false result also overwrites
			// the stored flag.
			ActivityHelper.savePurchaseState(PurchaseProPlusView.this);
			// An owned upgrade closes the screen at once; otherwise setBusy(true) hides the
			// progress layout and shows the buttons.
			if(upgraded)
			{
				PurchaseProPlusView.this.finish();
			}
			setBusy(true);
		}
	};

	/**
	 * Called by the helper once onActivityResult forwards the result of the flow started in
	 * onClick.
	 */
	IabHelper.OnIabPurchaseFinishedListener purchaseListener = new IabHelper.OnIabPurchaseFinishedListener()
	{
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase)
		{
			if (result.isFailure())
			{
				errorMessage = "Purchase error";
				showAlert(0, "In-App Purchase Error", "Error. " + errorMessage, true, false);
				return;
			}

			// Only the upgrade SKU is handled; any other SKU leaves the progress layout that
			// onClick showed when the flow began.
			if (purchase.getSku().equals("pro_upgrade"))
			{
				AppGlobals.proUpgradePurchased = true;
				ActivityHelper.savePurchaseState(PurchaseProPlusView.this);
				AppGlobals.premiumEnabled = true;
				ActivityHelper.savePremiumState(PurchaseProPlusView.this);
				setBusy(true);			
				// Dialog 1 goes through case 1 in onResult, which sets RESULT_OK before finishing.
				showAlert(1, "Premium Features", "Congratulation on unlocking the premium features!", true, false);
			}
		}
	};

	/**
	 * Shows a dialog built from a layout resource and tags it "alert:" plus the id so onResult can
	 * route the answer. Exceptions from show, such as a commit after the state is saved, are
	 * swallowed, so the dialog is then skipped.
	 */
	private void showAlertResource(int dialogId, String title, int resource, boolean canceledOnTouchOutside, boolean finishOnClose) 
	{
		AlertDialogFragment dialog = AlertDialogFragment.newViewAlert(title, resource, canceledOnTouchOutside, finishOnClose);
		try
		{
			dialog.show(getSupportFragmentManager().beginTransaction(), "alert:" + dialogId);
		}
		catch(Exception e)
		{

		}
	}	

	/**
	 * Message variant of showAlertResource, with the same tag scheme and the same silent failure.
	 */
	private void showAlert(int dialogId, String title, String msg, boolean canceledOnTouchOutside, boolean finishOnClose) 
	{
		AlertDialogFragment dialog = AlertDialogFragment.newMessageAlert(title, msg, canceledOnTouchOutside, finishOnClose);

		try
		{
			dialog.show(getSupportFragmentManager().beginTransaction(), "alert:" + dialogId);
		}
		catch(Exception e)
		{

		}
	}	

	/**
	 * Type 0 comes from request code 9018, the previous-purchase mail; other types do nothing.
	 */
	private void handleMailResult(int type)
	{
		if(type == 0)
		{
			restoreUpgrade();
		}
	}

	/**
	 * The answer to dialog 29 is parsed in onResult into the date and account fields of the mail.
	 */
	private void showRestoreDetailsPrompt()
	{
		showAlertResource(29, "", R.layout.additional_details_restore_purcase, false, false);
	}
	
	/**
	 * Sets and persists only the purchase flag; premiumEnabled is not touched here.
	 */
	private void restoreUpgrade()
	{
		AppGlobals.proUpgradePurchased = true;
		ActivityHelper.savePurchaseState(PurchaseProPlusView.this);
		setBusy(true);
		showAlert(1, "Upgrade Restored", "Thank you for contacting us and your prior support of the app. Your Premium Features upgrade has been successfully restored. Enjoy the app!", true, false);
	}

	/**
	 * Type 0 builds the previous-purchase mail, putting date and title (the account) into the
	 * body, and uses request code 9018. Any other type builds the general-question mail with 9019.
	 * Both results come back to onActivityResult.
	 */
	public void sendSupportEmail(int type, String date, String title) 
	{
		String appTitle = "https://play.google.com/store/apps/details?id=" + getPackageName();

		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("message/rfc822");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, (type==0)?"cPro previous purchase":"cPro general question");
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, 
				(type==0)?
						"\n\n"
								+ "year: " + date + "\n"
								+ "account: " + title + "\n"
								+ "\n[please list any additional details associated with that transaction]"

								: 
									"\n\n"
									+ "[please specify the details of the problem you have experienced]"
				);

		try 
		{
			startActivityForResult(Intent.createChooser(emailIntent, "Send mail..."), (type==0)?9018:9019);
		} 
		catch (ActivityNotFoundException ex) 
		{
			if(toast==null)
				toast= Toast.makeText(this, "", Toast.LENGTH_SHORT);

			toast.setText("Email not supported");
			toast.show();
		}

	}

	@Override
	public void onResult(String tag, boolean canceled, CharSequence extra) 
	{
		// Only confirmed dialogs are handled. The id is the part after the colon, so "alert:29"
		// gives 29. A tag with nothing after the colon throws inside the try and keeps -1, so it
		// is ignored.
		if(!canceled && tag.startsWith("alert:"))
		{
			int dialogId = -1;
			try 
			{
				dialogId = Integer.parseInt(tag.split(":")[1]);
			} 
			catch (Exception e) 
			{

			}

			if (dialogId >= 0)
			{
				switch (dialogId)
				{
				case 29:
				{
					// Concatenating with "" turns a null extra into "null", which has no ":cancel"
					// and splits into one part, so no mail is sent.
					String val = extra + "";
					if(!val.contains(":cancel"))
					{
						// The answer must split into at least three parts, with the second and
						// third non-empty; for "ok::A::B" the mail gets date A and account B.
						String[] params = val.split("::");
						if(params.length >= 3 && params[1].length() > 0 && params[2].length() > 0)
							sendSupportEmail(0, params[1], params[2]);
					}
				}
				break;	
				case 6:
				{
					// The text returned for dialog 6 is matched against the first of the two
					// choices offered in onClick; anything else opens the general-question mail.
					if(!!extra.toString().contains("restore my"))
					{	
						showRestoreDetailsPrompt();
					}
					else
					{
						sendSupportEmail(1, "", "");
					}
				}
				break;
				// No break here: case 1 stores RESULT_OK and then falls into case 0, so both cases
				// finish the activity.
				case 1:						
					setResult(RESULT_OK, new Intent());						
				case 0:
					finish();
					break;	
				}
			}
		}
	}

	/**
	 * busy=true hides the progress layout and shows the buttons; busy=false does the reverse,
	 * which is the waiting state.
	 */
	void setBusy(boolean busy)
	{
		findViewById(R.id.progressLayout).setVisibility((busy)?View.GONE:View.VISIBLE);
		findViewById(R.id.buttons).setVisibility((busy)?View.VISIBLE:View.GONE);			
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Mail-chooser results are told apart from billing results by their request codes.
		if(requestCode == 9018 || requestCode == 9019)
		{
			handleMailResult((requestCode == 9018)?0:1);
		}
		else
		{
			// Billing results, such as request 10001 from the purchase flow, go to the helper,
			// which calls purchaseListener; anything the helper does not consume goes to super.
			if (!billingHelper.handleActivityResult(requestCode, resultCode, data))
			{
				super.onActivityResult(requestCode, resultCode, data);
			}
		}

	}

	@Override
	public void onClick(View v) 
	{
		if(v.getId() == R.id.puchaseTalmeliaProPlusBtn)
		{
			// The progress layout stays up until purchaseListener or a failure alert changes it.
			setBusy(false);
			try
			{
				// Request code 10001 is the one onActivityResult hands to the helper; the payload
				// string is empty.
				billingHelper.launchPurchaseFlow(
						this, 
						"pro_upgrade", 
						10001, 
						purchaseListener, 
						""
						);
			}
			catch(Exception e)
			{
				// If the flow cannot start, the screen closes.
				finish();
			}
		}
		else if(v.getId() == R.id.noTalmeliaProPlusPurchaseBtn || v.getId() == R.id.premiumFeaturesHolder)
		{
			finish();
		}
		else if(v.getId() == R.id.contactUsBtn)
		{
			// Dialog 6 offers two choices separated by "::" and is not dismissed by touching
			// outside it.
			showAlert(6, "Email us:", "I can't restore my purchased upgrade::I have another question or need help", false, true);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.purchaseproplus_view);

		// The progress layout shows until the inventory query finishes.
		setBusy(false);

		findViewById(R.id.premiumFeaturesHolder).setOnClickListener(this);
		findViewById(R.id.noTalmeliaProPlusPurchaseBtn).setOnClickListener(this);
		findViewById(R.id.puchaseTalmeliaProPlusBtn).setOnClickListener(this);
		findViewById(R.id.contactUsBtn).setOnClickListener(this);

		Bundle bundle = getIntent().getExtras();									

		TextView titleTxt = (TextView)findViewById(R.id.purchaseProTitleText);
		// The optional extras "titleTxt" and "msg" override the texts from the layout.
		if (bundle != null)
		{
			String title = bundle.getString("titleTxt");
			if (title != null)
			{
				titleTxt.setText(title);
			}
		}

		TextView msgTxt = (TextView)findViewById(R.id.purchaseProPromptText);
		if (bundle != null)
		{
			String msg = bundle.getString("msg");
			if (msg != null)
			{
				msgTxt.setText(msg);
			}
		}

		// the billing key is stored encoded until first use
		if(AppGlobals.billingKey.startsWith("XFh"))
			AppGlobals.billingKey = AppGlobals.decodeKey(AppGlobals.billingKey, false);

		billingHelper = new IabHelper(this, AppGlobals.billingKey);
		billingHelper.enableDebugLogging(false);

		// Setup runs asynchronously. The inventory query runs only after it succeeds, and a failed
		// setup shows alert 0, which closes the screen when confirmed.
		billingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) 
			{
				if (!result.isSuccess())
				{
					errorMessage = "Problem setting up in-app billing";
					showAlert(0, "In-App Purchase Error", "Error. " + errorMessage, true, false);
					return;
				}
				try
				{
					// An exception here is swallowed, which leaves the progress layout showing.
					billingHelper.queryInventoryAsync(inventoryListener);
				}
				catch (Exception e) 
				{
				}
			}
		});

	}

	@Override
	public void onDestroy() 
	{
		super.onDestroy();

		// The helper is disposed with errors ignored, then cleared.
		if (billingHelper != null)
		{
			try
			{
				billingHelper.dispose();
			}
			catch (Exception e) 
			{
			}
		}
		billingHelper = null;
	}		

}
