/*
 * An Android activity that shows one of two posting screens, picked by the "startingPage" extra: a
 * fee disclaimer or a paid-acceptance page with the current credit balance. A third overlay sells
 * credit packages through in-app billing. Balance lookups and balance increases go out as local
 * "CpCreditsServerRequest" broadcasts, and the replies come back through serverResponseReceiver.
 * Billing setup and the owned-items query run asynchronously from onCreate, and startPurchase
 * waits on billingReady. Each overlay shows and hides through chained fade and scale animations,
 * and flags set before a hide decide whether it opens another overlay or finishes the activity
 * with a result.
 */
package talmelia.pro.library;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Iterator;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.IabResult;
import com.example.android.trivialdrivesample.util.Inventory;
import com.example.android.trivialdrivesample.util.Purchase;

import talmelia.pro.library.commons.ActivityHelper;
import app.core.DialogResultListener;
import talmelia.pro.library.commons.AppGlobals;
import app.core.AlertDialogFragment;
import app.core.AppUtils;

public class CpCreditsPurchaseView extends FragmentActivity implements View.OnClickListener, DialogResultListener {
	
	/**
	 * Root of the disclaimer overlay. Its ScrollView below is the card that scales in and out
	 * while the root fades.
	 */
	RelativeLayout convenienceFeeOverlay;
	ScrollView convenienceFeeScroll;
	RelativeLayout proPurchaseViewMain;
	CheckBox doNotShowCheckBox;
	/**
	 * Root of the overlay holding the three package purchase buttons. It can open on top of either
	 * posting overlay.
	 */
	RelativeLayout purchaseOverlay;
	ScrollView purchaseScroll;
	/**
	 * Root of the paid-acceptance overlay shown for startingPage "paid_acceptance". Its pay button
	 * reads POST or ADD CREDITS.
	 */
	RelativeLayout postingPaymentOverlay;
	ScrollView postingPaymentScroll;
	/**
	 * Created in onCreate and released in finalize. onActivityResult uses it without a null check.
	 */
	public IabHelper billingClient = null;
	/**
	 * SKU of the flow that startPurchase last launched. sendIncreaseBalanceRequest compares
	 * against it to tell a purchase made now from one found in the owned-items query.
	 */
	public String pendingSku = "";
	// true while no purchase flow is running; error responses are only broadcast once per flow
	private boolean inAppIdle = true;
	/**
	 * Set once billing setup or the inventory query has finished, whether it succeeded or failed.
	 * startPurchase polls this flag.
	 */
	private boolean billingReady = false;
	/**
	 * Empty while billing is usable. Otherwise it holds the code ("101" to "104") that the next
	 * startPurchase reports instead of launching a flow.
	 */
	private String billingErrorCode = "";
	/**
	 * Keyed by order id. An entry ("1") marks an order launched in the current flow, so its
	 * success response carries "1" and closes the purchase overlay. startPurchase clears the map.
	 */
	private java.util.HashMap<String,String> purchaseFlags = new java.util.HashMap<String, String>();
	/**
	 * Keyed by order id, not by SKU. It holds each credited Purchase until the server confirms the
	 * new balance and onPurchaseResult consumes it.
	 */
	private java.util.HashMap<String,Purchase> skuDetailsMap = new java.util.HashMap<String, Purchase>();

	/**
	 * Shared by animateOverlay and animateConvenienceFeeOverlay. A call made while the flag is set
	 * is dropped, not queued.
	 */
	boolean overlayAnimating = false;
	/**
	 * Guards only the purchase overlay, so it can start from the end callback of another overlay's
	 * hide.
	 */
	boolean purchaseAnimating = false;
	/**
	 * True between requestBalance and the balance reply. It stops duplicate requests and keeps the
	 * spinner state when an overlay is shown.
	 */
	private boolean balanceRequested = false;
	/**
	 * Length of each animation stage. Every show or hide has two stages, so about 500 ms in all.
	 */
	private static int ANIMATION_DURATION_MS=250;
	/**
	 * Empty until the first balance reply. onBalanceReceived stores "0" in place of an empty
	 * reply.
	 */
	private String creditBalance = "";
	/**
	 * Set by onPurchaseButtonClick so the disclaimer's hide ends by opening the purchase overlay
	 * instead of finishing.
	 */
	private boolean pendingHideConvenienceFee = false;
	private boolean pendingHidePosting = false;
	/**
	 * Set when a purchase made in this flow is confirmed. The purchase overlay's hide then shows
	 * the thank-you dialog instead of finishing.
	 */
	public boolean purchaseCompleted = false;
	/**
	 * Set in onCreate from startingPage. It stays null only when the activity finishes
	 * immediately.
	 */
	PostingStep postingStep;
	
	private enum OverlayMode {
		SHOW,
		HIDE
	}
	
	private enum PostingStep {
		DISCLAIMER,
		MID_POSTING
	}
	
	/**
	 * Routes the three local actions registered in onCreate. "CpInAppResponse" is sent by this
	 * activity's own broadcastInAppResponse, so billing callbacks reach the UI through this path.
	 * "PurchaseProcessingStatus" comes from sendIncreaseBalanceRequest.
	 */
	private BroadcastReceiver serverResponseReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) { 
	    	String action = intent.getAction();
			if (action.equals("CpCreditsServerResponse")) {
		        String responseType = intent.getStringExtra("responseType");
		        String responseMessage = intent.getStringExtra("responseMessage");
		        if (responseType.equals("failed")) {
		        	// A missing account id closes the disclaimer flow through
		        	// onAccountUnavailable. The other account errors store a message and close the
		        	// purchase overlay.
		        	if (responseMessage.equals("failedObtainingAccountId"))
		        		onAccountUnavailable();
		        	else if (responseMessage.equals("failedObtainingAccountIdForPurchasing") || responseMessage.equals("failedObtainingAccountToken") || responseMessage.equals("failedRecordingPurchase")) {
		        		// Kept until the purchase overlay's hide finishes the activity, where it
		        		// becomes the result's "errorMessage" extra.
		        		errorMessage = "Connection error:::Unable to access your account. Please connect to the Internet and try again.";
		        		hidePurchaseOverlay();
		        	}
		        } else if (responseType.equals("balance")) {
		        	onBalanceReceived(responseMessage);
		        } else if (responseType.equals("updated_balance")) {
		        	// The "updated_balance" message has the form "balance:::order info", which
		        	// onPurchaseResult splits.
		        	onPurchaseResult(responseMessage);
		        }
			} else if (action.equals("CpInAppResponse")) {
				String responseType = intent.getStringExtra("responseType");
				String responseTitle = intent.getStringExtra("responseTitle");
		        String responseMessage = intent.getStringExtra("responseMessage");
		        if (responseType.equals("error")) {
		        	// Dialog id 3: confirming it makes onResult hide the purchase overlay.
		        	showAlertDialog(3, responseTitle, responseMessage, true, false);
		        } else if (responseType.equals("success")) {
		        	// The title field carries the balance and the message field carries "1" or
		        	// "0", as set in onPurchaseResult.
		        	onPurchaseSucceeded(responseTitle, responseMessage);
		        }
			} else if (action.equals("PurchaseProcessingStatus")) {
				// Shows the spinner and disables the package buttons until onPurchaseSucceeded
				// clears them.
				setPurchaseInProgress(true);
			}
	    }
	};
	
	/**
	 * Shows "n/a" and hides the disclaimer. closeRequested makes the hide end in
	 * finishWithSuccess. The hide is dropped if another animation is still running.
	 */
	private void onAccountUnavailable() {
		balanceRequested = false;
		updateBalanceView(3, "n/a");
    	closeRequested = true;
    	animateOverlay(OverlayMode.HIDE);
	}
	
	// state: 1 = check button, 2 = progress bar, 3 = balance text
	private void updateBalanceView(final int state, final String balance) {
		runOnUiThread(new Runnable() {
			@SuppressLint("NewApi")
			@Override
			public void run() {
				Button checkCreditButton = (Button) findViewById(talmelia.pro.library.R.id.checkCreditButton);
				RelativeLayout progressBarHolder = (RelativeLayout) findViewById(talmelia.pro.library.R.id.progressBarHolder);
				RelativeLayout creditBalanceHolder = (RelativeLayout) findViewById(talmelia.pro.library.R.id.creditBalanceHolder);
				TextView creditBalanceText = (TextView) findViewById(talmelia.pro.library.R.id.creditBalanceText);
				
				if (checkCreditButton==null || progressBarHolder==null || creditBalanceText==null)
					return;
			
				checkCreditButton.setVisibility(state==1?View.VISIBLE:View.INVISIBLE);
				progressBarHolder.setVisibility(state==2?View.VISIBLE:View.INVISIBLE);
				creditBalanceHolder.setVisibility(state==3?View.VISIBLE:View.INVISIBLE);
				// The text is written in every state, including while it is hidden.
				creditBalanceText.setText(AppGlobals.fromHtml("balance: <strong>" + (balance.length()==0?"0":balance) + "</strong> cP"));
			}
		});
	}
	
	/**
	 * Builds "n=<amount>" "o=<orderId>" "t=<time>" joined by AppUtils.separator; for example
	 * cp_package_2 sends n=40. Only a purchase of the launched SKU made while a flow is active
	 * gets flagged and puts the UI into processing state. Purchases credited from the inventory
	 * query at startup only send the request.
	 */
	private void sendIncreaseBalanceRequest(int amount, String sku, String orderId, long purchaseTime) {
		boolean isPendingSku = sku.equals(pendingSku);
		String parameters = "n=" + amount + AppUtils.separator +
							"o=" + orderId + AppUtils.separator +
							"t=" + purchaseTime;
		Intent intent = new Intent("CpCreditsServerRequest");
		intent.putExtra("requestType", "increaseCpBalance");
		intent.putExtra("parameters", parameters);
	    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	    if (isPendingSku && !inAppIdle) {
	    	Intent intentX = new Intent("PurchaseProcessingStatus");
	    	LocalBroadcastManager.getInstance(this).sendBroadcast(intentX);
	    	purchaseFlags.put(orderId, "1");
	    }
	}
	
	/**
	 * The tag "alert:<id>" is parsed back in onResult. If showing the dialog throws, the exception
	 * is swallowed and that dialog's follow-up never runs.
	 */
	private void showAlertDialog(int _dialogId, String _title, String _message, boolean cancelable, boolean blackHeader) {
		try {
			String tag = "alert:" + _dialogId;
			AlertDialogFragment.newMessageAlert(_title, _message, cancelable, blackHeader).show(getSupportFragmentManager().beginTransaction(), tag);
		} catch (Exception ex) {
		}
	}
	
	/**
	 * Updates the disclaimer's balance view as well as both overlay displays, which also relabels
	 * the pay button.
	 */
	private void onBalanceReceived (String balance) {
		balanceRequested = false;
		creditBalance = balance.length()==0?"0":balance;
		updateBalanceView(3, creditBalance);
		updateBalanceDisplays();
	}

	/**
	 * Always refreshes the balance. Only an order flagged in this flow ("1") ends the processing
	 * state and closes the overlay, with purchaseCompleted set so the close ends in dialog 44.
	 */
	private void onPurchaseSucceeded(String balance, String processedHere) {
		onBalanceReceived(balance);
		if (processedHere.equals("1")) {
			setPurchaseInProgress(false);
			purchaseCompleted = true;
			hidePurchaseOverlay();
		}
	}

	/**
	 * Puts the balance view into spinner state 2 before sending. The reply arrives as a "balance"
	 * response.
	 */
	private void requestBalance() {
		balanceRequested = true;
		updateBalanceView(2, "");
		Intent intent = new Intent("CpCreditsServerRequest");
		intent.putExtra("requestType", "getCreditBalance");
		intent.putExtra("parameters", "");
	    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**
	 * RESULT_OK carrying the cached balance as "accountBalance". The posting overlay's POST button
	 * ends here.
	 */
	private void finishWithBalance() {
    	Intent returnIntent = new Intent();
    	setResult(RESULT_OK, returnIntent);
    	returnIntent.putExtra("accountBalance", creditBalance);
    	finish();
	}

	/**
	 * Animates the disclaimer overlay. SHOW fades the root in, then scales the card up from its
	 * centre. HIDE scales the card down, fades the root out, then resets both views. What follows
	 * depends on the flags: closeRequested leads to finishWithSuccess, pendingHideConvenienceFee
	 * opens the purchase overlay, and anything else cancels.
	 */
	private void animateOverlay(OverlayMode mode) {
		if (overlayAnimating)
			return;
		overlayAnimating = true;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
    			if (mode==OverlayMode.SHOW) {
	    			convenienceFeeOverlay.setVisibility(View.VISIBLE);
	    			convenienceFeeScroll.setVisibility(View.INVISIBLE);
	    			TextView creditsCount = (TextView) findViewById(talmelia.pro.library.R.id.creditsCount);
	    			// The fee comes from AppGlobals.postingFee each time the overlay is shown.
	    			creditsCount.setText(AppGlobals.postingFee() + "  cP credits");
	    			// Reset on every show, so the disclaimer setting is only saved when the user
	    			// ticks the box on this visit.
	    			doNotShowCheckBox.setChecked(false);
    				AlphaAnimation alpha = new AlphaAnimation(0f, 1f);
    				alpha.setDuration(ANIMATION_DURATION_MS);
    				alpha.setFillEnabled(true);
    				alpha.setFillAfter(true);
    				alpha.setAnimationListener(new AlphaAnimation.AnimationListener() {
						@Override
						public void onAnimationEnd(Animation arg0) {
			    			convenienceFeeScroll.setVisibility(View.VISIBLE);
			    			ScaleAnimation scaleAnim = new ScaleAnimation(0f, 1f, 0.0f, 1f,
				    		        Animation.RELATIVE_TO_SELF, 0.5f,
				    		        Animation.RELATIVE_TO_SELF, 0.5f);
			    			scaleAnim.setDuration(ANIMATION_DURATION_MS);
			    			scaleAnim.setFillEnabled(true);
			    			scaleAnim.setFillAfter(true);
			    			convenienceFeeScroll.startAnimation(scaleAnim);
			    			// Cleared when the fade ends, so clicks are handled again while the
			    			// card is still scaling in.
			    			overlayAnimating = false;
			    			// Re-applies the spinner state if a balance request issued earlier is
			    			// still unanswered.
			    			if (balanceRequested)
			    				updateBalanceView(2, "");
						}
						@Override
						public void onAnimationRepeat(Animation arg0) {
						}
						@Override
						public void onAnimationStart(Animation arg0) {
						}
    				});
    				convenienceFeeOverlay.startAnimation(alpha);
    			} else {
	    			// Made visible before a hide so the animation has something to draw even if
	    			// the root was hidden.
	    			convenienceFeeOverlay.setVisibility(View.VISIBLE);
	    			ScaleAnimation scaleAnim = new ScaleAnimation(1f, 0f, 1f, 0f,
		    		        Animation.RELATIVE_TO_SELF, 0.5f,
		    		        Animation.RELATIVE_TO_SELF, 0.5f);
		    		scaleAnim.setAnimationListener(new ScaleAnimation.AnimationListener() {
						@Override
						public void onAnimationEnd(Animation arg0) {
			    			convenienceFeeScroll.setVisibility(View.INVISIBLE);
		    				AlphaAnimation alpha = new AlphaAnimation(1f, 0f);
		    				alpha.setDuration(ANIMATION_DURATION_MS);
		    				alpha.setFillEnabled(true);
		    				alpha.setFillAfter(true);
		    				alpha.setAnimationListener(new AlphaAnimation.AnimationListener() {
								@Override
								public void onAnimationEnd(Animation arg0) {
					    			convenienceFeeOverlay.setVisibility(View.GONE);
					    			convenienceFeeScroll.setVisibility(View.VISIBLE);
					    			// Alpha and animations are cleared after fill-after, so the
					    			// next SHOW starts from a fully visible, unscaled view.
					    			convenienceFeeOverlay.setAlpha(1f);
					    			convenienceFeeScroll.clearAnimation();
					    			convenienceFeeOverlay.clearAnimation();
					    			overlayAnimating = false;
					    			// closeRequested is checked before the purchase chain, so the
					    			// continue button and account failures finish the activity
					    			// even if a chain was pending.
					    			if (closeRequested) {
					    				closeRequested = false;
					    				finishWithSuccess();
					    			} else if (pendingHideConvenienceFee) {
					    				pendingHideConvenienceFee = false;
					    				animatePurchaseOverlay(OverlayMode.SHOW);
					    			} else
					    				finishWithMessage("");
								}
								@Override
								public void onAnimationRepeat(Animation arg0) {
								}
								@Override
								public void onAnimationStart(Animation arg0) {
								}
		    				});
		    				convenienceFeeOverlay.startAnimation(alpha);
						}
						@Override
						public void onAnimationRepeat(Animation arg0) {
						}
						@Override
						public void onAnimationStart(Animation arg0) {
						}
		    		});
	    			scaleAnim.setDuration(ANIMATION_DURATION_MS);
		    		scaleAnim.setFillEnabled(true);
		    		scaleAnim.setFillAfter(true);
		    		convenienceFeeScroll.startAnimation(scaleAnim);
    			}
    		}
    	});
	}
	
	/**
	 * Maps tiers 1 to 3 to "cp_package_1" through "cp_package_3" and ignores any other value. For
	 * example, tier 3 gives cp_package_3, which handlePurchase credits with 150.
	 */
	private void startPurchaseForTier(int tier) {
		if (tier < 1 || tier > 3)
			return;
		String sku = "cp_package_" + tier;
		startPurchase(sku);
	}

	/**
	 * Animates the paid-acceptance overlay (postingPaymentOverlay), not the disclaimer. On SHOW it
	 * first requests the balance if none is cached and none is pending; otherwise it fills the
	 * displays from the cache. When the hide ends, it opens the purchase overlay if
	 * pendingHidePosting is set, and otherwise cancels.
	 */
	private void animateConvenienceFeeOverlay(OverlayMode mode) {
		if (overlayAnimating)
			return;
		overlayAnimating = true;
    	if (mode==OverlayMode.SHOW) {
    		// Runs on the calling thread before the animation is posted, so the spinner or the
    		// cached value is already in place.
    		if (creditBalance.length()==0 && !balanceRequested)
    			requestBalance();
    		else
    			updateBalanceDisplays();
    	}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
    			if (mode==OverlayMode.SHOW) {
	    			postingPaymentOverlay.setVisibility(View.VISIBLE);
	    			postingPaymentScroll.setVisibility(View.INVISIBLE);
	    			TextView creditsCountX = (TextView) findViewById(talmelia.pro.library.R.id.creditsCountX);
	    			creditsCountX.setText(AppGlobals.postingFee() + "  cP credits");
    				AlphaAnimation alpha = new AlphaAnimation(0f, 1f);
    				alpha.setDuration(ANIMATION_DURATION_MS);
    				alpha.setFillEnabled(true);
    				alpha.setFillAfter(true);
    				alpha.setAnimationListener(new AlphaAnimation.AnimationListener() {
						@Override
						public void onAnimationEnd(Animation arg0) {
			    			postingPaymentScroll.setVisibility(View.VISIBLE);
			    			ScaleAnimation scaleAnim = new ScaleAnimation(0f, 1f, 0.0f, 1f,
				    		        Animation.RELATIVE_TO_SELF, 0.5f,
				    		        Animation.RELATIVE_TO_SELF, 0.5f);
			    			scaleAnim.setDuration(ANIMATION_DURATION_MS);
			    			scaleAnim.setFillEnabled(true);
			    			scaleAnim.setFillAfter(true);
			    			postingPaymentScroll.startAnimation(scaleAnim);
			    			overlayAnimating = false;
			    			if (balanceRequested)
			    				updateBalanceView(2, "");
						}
						@Override
						public void onAnimationRepeat(Animation arg0) {
						}
						@Override
						public void onAnimationStart(Animation arg0) {
						}
    				});
    				postingPaymentOverlay.startAnimation(alpha);
    			} else {
	    			postingPaymentOverlay.setVisibility(View.VISIBLE);
	    			ScaleAnimation scaleAnim = new ScaleAnimation(1f, 0f, 1f, 0f,
		    		        Animation.RELATIVE_TO_SELF, 0.5f,
		    		        Animation.RELATIVE_TO_SELF, 0.5f);
		    		scaleAnim.setAnimationListener(new ScaleAnimation.AnimationListener() {
						@Override
						public void onAnimationEnd(Animation arg0) {
			    			postingPaymentScroll.setVisibility(View.INVISIBLE);
		    				AlphaAnimation alpha = new AlphaAnimation(1f, 0f);
		    				alpha.setDuration(ANIMATION_DURATION_MS);
		    				alpha.setFillEnabled(true);
		    				alpha.setFillAfter(true);
		    				alpha.setAnimationListener(new AlphaAnimation.AnimationListener() {
								@Override
								public void onAnimationEnd(Animation arg0) {
					    			postingPaymentOverlay.setVisibility(View.GONE);
					    			postingPaymentScroll.setVisibility(View.VISIBLE);
					    			postingPaymentOverlay.setAlpha(1f);
					    			postingPaymentScroll.clearAnimation();
					    			postingPaymentOverlay.clearAnimation();
					    			overlayAnimating = false;
					    			if (pendingHidePosting) {
					    				pendingHidePosting = false;
					    				animatePurchaseOverlay(OverlayMode.SHOW);
					    			} else
					    				finishWithMessage("");
								}
								@Override
								public void onAnimationRepeat(Animation arg0) {
								}
								@Override
								public void onAnimationStart(Animation arg0) {
								}
		    				});
		    				postingPaymentOverlay.startAnimation(alpha);
						}
						@Override
						public void onAnimationRepeat(Animation arg0) {
						}
						@Override
						public void onAnimationStart(Animation arg0) {
						}
		    		});
	    			scaleAnim.setDuration(ANIMATION_DURATION_MS);
		    		scaleAnim.setFillEnabled(true);
		    		scaleAnim.setFillAfter(true);
		    		postingPaymentScroll.startAnimation(scaleAnim);
    			}
    		}
    	});
	}
	
	/**
	 * Animates the purchase overlay under its own flag. SHOW clears the processing state and
	 * purchaseCompleted. When HIDE ends, a completed purchase shows the thank-you dialog 44.
	 * Otherwise the activity finishes with errorMessage when it came from the disclaimer or no
	 * posting overlay is visible; if the posting overlay is still visible, the user returns to it.
	 */
	private void animatePurchaseOverlay(OverlayMode mode) {
		if (purchaseAnimating)
			return;
		purchaseAnimating = true;
    	if (mode==OverlayMode.SHOW) {
    		if (creditBalance.length()==0 && !balanceRequested)
    			requestBalance();
    		else
    			updateBalanceDisplays();
    	}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
    			if (mode==OverlayMode.SHOW) {
	    			purchaseOverlay.setVisibility(View.VISIBLE);
	    			purchaseScroll.setVisibility(View.INVISIBLE);
	    			// Clears any spinner left from an earlier flow before the buttons show again.
	    			setPurchaseInProgress(false);
	    			purchaseCompleted = false;
    				AlphaAnimation alpha = new AlphaAnimation(0f, 1f);
    				alpha.setDuration(ANIMATION_DURATION_MS);
    				alpha.setFillEnabled(true);
    				alpha.setFillAfter(true);
    				alpha.setAnimationListener(new AlphaAnimation.AnimationListener() {
						@Override
						public void onAnimationEnd(Animation arg0) {
			    			purchaseScroll.setVisibility(View.VISIBLE);
			    			ScaleAnimation scaleAnim = new ScaleAnimation(0f, 1f, 0.0f, 1f,
				    		        Animation.RELATIVE_TO_SELF, 0.5f,
				    		        Animation.RELATIVE_TO_SELF, 0.5f);
			    			scaleAnim.setDuration(ANIMATION_DURATION_MS);
			    			scaleAnim.setFillEnabled(true);
			    			scaleAnim.setFillAfter(true);
			    			purchaseScroll.startAnimation(scaleAnim);
			    			purchaseAnimating = false;
						}
						@Override
						public void onAnimationRepeat(Animation arg0) {
						}
						@Override
						public void onAnimationStart(Animation arg0) {
						}
    				});
    				purchaseOverlay.startAnimation(alpha);
    			} else {
	    			purchaseOverlay.setVisibility(View.VISIBLE);
	    			setPurchaseInProgress(false);
	    			ScaleAnimation scaleAnim = new ScaleAnimation(1f, 0f, 1f, 0f,
		    		        Animation.RELATIVE_TO_SELF, 0.5f,
		    		        Animation.RELATIVE_TO_SELF, 0.5f);
		    		scaleAnim.setAnimationListener(new ScaleAnimation.AnimationListener() {
						@Override
						public void onAnimationEnd(Animation arg0) {
			    			purchaseScroll.setVisibility(View.INVISIBLE);
		    				AlphaAnimation alpha = new AlphaAnimation(1f, 0f);
		    				alpha.setDuration(ANIMATION_DURATION_MS);
		    				alpha.setFillEnabled(true);
		    				alpha.setFillAfter(true);
		    				alpha.setAnimationListener(new AlphaAnimation.AnimationListener() {
								@Override
								public void onAnimationEnd(Animation arg0) {
					    			purchaseOverlay.setVisibility(View.GONE);
					    			purchaseScroll.setVisibility(View.VISIBLE);
					    			purchaseOverlay.setAlpha(1f);
					    			purchaseScroll.clearAnimation();
					    			purchaseOverlay.clearAnimation();
					    			purchaseAnimating = false;
					    			if (purchaseCompleted) {
					    				purchaseCompleted = false;
					    				showAlertDialog(44, "",
					    						"Thank you for purchasing cP credits. Your current balance is " + creditBalance + " cP.",
					    						true, false);
					    			} else if (postingStep ==PostingStep.DISCLAIMER || postingPaymentOverlay.getVisibility()!=View.VISIBLE) {
					    				finishWithMessage(errorMessage);
					    			}
								}
								@Override
								public void onAnimationRepeat(Animation arg0) {
								}
								@Override
								public void onAnimationStart(Animation arg0) {
								}
		    				});
		    				purchaseOverlay.startAnimation(alpha);
						}
						@Override
						public void onAnimationRepeat(Animation arg0) {
						}
						@Override
						public void onAnimationStart(Animation arg0) {
						}
		    		});
	    			scaleAnim.setDuration(ANIMATION_DURATION_MS);
		    		scaleAnim.setFillEnabled(true);
		    		scaleAnim.setFillAfter(true);
		    		purchaseScroll.startAnimation(scaleAnim);
    			}
    		}
    	});
	}

	/**
	 * Reads the label that updatePayButton last set. "POST" returns the balance with RESULT_OK,
	 * and "ADD CREDITS" opens the purchase overlay over the posting page.
	 */
	private void onPayButtonClick() {
		boolean accepted = ((Button)findViewById(talmelia.pro.library.R.id.payAddCreditsButton)).getText().toString().toLowerCase().startsWith("post");
		if (accepted) {
			finishWithBalance();
		} else {
			animatePurchaseOverlay(OverlayMode.SHOW);
		}
	}
	
	/**
	 * When the disclaimer or the posting overlay is showing, it sets a pending flag and hides it,
	 * and that hide's end callback opens the purchase overlay. This way two overlays never animate
	 * at once.
	 */
	private void onPurchaseButtonClick() {
		if (convenienceFeeOverlay.getVisibility()==View.VISIBLE) {
			pendingHideConvenienceFee = true;
			animateOverlay(OverlayMode.HIDE);
		} else if (postingPaymentOverlay.getVisibility()==View.VISIBLE) {
			pendingHidePosting = true;
			animateConvenienceFeeOverlay(OverlayMode.HIDE);
		} else {
			animatePurchaseOverlay(OverlayMode.SHOW);
		}
	}
	
	/**
	 * Only stores doNotShowDisclaimer = true and saves settings. It is called when the checkbox is
	 * ticked on continue.
	 */
	private void openTerms() {
		AppGlobals.doNotShowDisclaimer = true;
		ActivityHelper.saveSettings(this);
	}
	
	private void hidePurchaseOverlay() {
		animatePurchaseOverlay(OverlayMode.HIDE);
	}

	private void hidePostingOverlay() {
		animateConvenienceFeeOverlay(OverlayMode.HIDE);
	}

	/**
	 * Writes the cached balance into both overlays' outputs and hides their spinners, then
	 * relabels the pay button. It touches views directly, so callers must be on the UI thread.
	 */
	private void updateBalanceDisplays() {
		final TextView creditBalanceOutput = (TextView) findViewById(talmelia.pro.library.R.id.creditBalanceOutput);
		RelativeLayout progressBarHolder = (RelativeLayout) findViewById(talmelia.pro.library.R.id.progressBarHolderCp);
		progressBarHolder.setVisibility(View.INVISIBLE);
		creditBalanceOutput.setVisibility(View.VISIBLE);
		creditBalanceOutput.setText(AppGlobals.fromHtml("<strong>" + creditBalance + "</strong> cP credits"));
		final TextView creditBalanceOutputX = (TextView) findViewById(talmelia.pro.library.R.id.creditBalanceOutputX);
		RelativeLayout progressBarHolderX = (RelativeLayout) findViewById(talmelia.pro.library.R.id.progressBarHolderCpX);
		progressBarHolderX.setVisibility(View.INVISIBLE);
		creditBalanceOutputX.setVisibility(View.VISIBLE);
		creditBalanceOutputX.setText(AppGlobals.fromHtml("<strong>" + creditBalance + "</strong> cP credits"));
		updatePayButton();
	}
	
	/**
	 * Reveals the buttons and hides the "checking" text that covered them while the balance
	 * loaded.
	 */
	private void updatePayButton() {
		((Button)findViewById(talmelia.pro.library.R.id.payAddCreditsButton)).setVisibility(View.VISIBLE);
		((Button)findViewById(talmelia.pro.library.R.id.cancelPaymentButton)).setVisibility(View.VISIBLE);
		((TextView)findViewById(talmelia.pro.library.R.id.checkingCpBalanceOverButtonsText)).setVisibility(View.INVISIBLE);
		// For example, if postingFee returns 10, a balance of "12" gives POST and "5" gives ADD
		// CREDITS.
		int balance = AppGlobals.parseBoundedInt(creditBalance, 0, 0, 1000000);
		int fee = AppGlobals.postingFee();
		if (balance >= fee)
			((Button)findViewById(talmelia.pro.library.R.id.payAddCreditsButton)).setText("POST");
		else
			((Button)findViewById(talmelia.pro.library.R.id.payAddCreditsButton)).setText("ADD CREDITS");
	}
	
	/**
	 * Set by the continue button and by account failures. It makes the disclaimer's hide end with
	 * RESULT_OK.
	 */
	boolean closeRequested = false;
	/**
	 * Filled by account errors and returned only when the purchase overlay's hide finishes the
	 * activity.
	 */
	private String errorMessage = "";
	
	/**
	 * RESULT_OK with no extras, unlike finishWithBalance.
	 */
	private void finishWithSuccess() {
    	Intent returnIntent = new Intent();
    	setResult(RESULT_OK, returnIntent);
    	finish();
	}
	
	// dialog tags have the form "alert:<dialogId>"
	@Override
	public void onResult(String tag, boolean cancelled, CharSequence message) {
		// Cancelled dialogs are ignored. A tag that does not parse leaves the id at -1, and
		// nothing happens.
		if (!cancelled && tag.startsWith("alert:")) {
			int dialogId = -1;
			try {
				dialogId = Integer.parseInt(tag.split(":")[1]);
			} catch (Exception ex) {
			}
			if (dialogId >=0 ) {
				switch (dialogId) {
					case 44:
						// After the thank-you dialog, the activity stays open only when the
						// posting overlay is visible and the flow did not start at the disclaimer.
						if (postingStep ==PostingStep.DISCLAIMER || postingPaymentOverlay.getVisibility()!=View.VISIBLE)
							finishWithMessage("");
						break;
					case 3:
						hidePurchaseOverlay();
						break;
				}
			}
		}
	}
	
    /**
     * Compares the purchase payload with AppGlobals.purchasePayload, the value startPurchase
     * passes to launchPurchaseFlow.
     */
    boolean isValidPackage(Purchase packageX) {
    	if (packageX.getDeveloperPayload().equals(AppGlobals.purchasePayload))
    		return true;
		return false;
    }

    /**
     * Expects exactly two "balance:::order info" parts and ignores any other shape. The order id
     * extracted from the second part finds the stored Purchase, which is consumed so the package
     * can be bought again. The success broadcast carries "1" only for an order flagged in this
     * flow.
     */
    public void onPurchaseResult(String balanceAndStatus) {
    	String[] items = balanceAndStatus.split(":::");
    	if (items.length==2) {
    		String balance = items[0];
    		String sku = AppGlobals.extractOrderId(items[1]);
    		Purchase packageX = skuDetailsMap.get(sku);
    		if (packageX != null)
    			try {
					// Failures to start consumption are swallowed, and the success broadcast is
					// sent anyway.
					billingClient.consumeAsync(packageX, consumeListener);
				} catch (Exception e) {
				}
    		broadcastInAppResponse("success", balance, purchaseFlags.get(sku)!=null?"1":"0");
    	}
    }
    
    /**
     * Failure reports 106 and a payload mismatch reports 107. These errors reach the UI only while
     * a flow is active, because broadcastInAppResponse drops them when idle.
     */
    IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            if (result.isFailure()) {
                broadcastInAppResponse("error", "In-App Purchase Error" , "Error 106. In-app purchase failed."); 
            } else if (!isValidPackage(purchase)) {
                broadcastInAppResponse("error", "In-App Purchase Error", "Error 107. In-app billing is not available.");
            } else
                handlePurchase(purchase);
        }
    };

    IabHelper.OnConsumeFinishedListener consumeListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase gDetails, IabResult result) {
        	result.isSuccess();
        }
    };

    
    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener purchaseUpdateListener = new IabHelper.QueryInventoryFinishedListener() {
        // Credits every owned SKU starting with "cp_package" whose payload matches. The first
        // mismatch sets code 104 and stops the scan, so later SKUs stay uncredited. billingReady
        // is set on every path, which releases a waiting startPurchase.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            if (result.isFailure())
            	billingErrorCode = "103";
            else {
                Iterator<String> gals = inventory.getAllOwnedSkus("inapp").iterator();
                while (gals.hasNext()) {
                    String sku = gals.next();
                    Purchase eDetails = inventory.getPurchase(sku);
                    if (!sku.startsWith("cp_package"))
                    	continue;
                    if (!isValidPackage(eDetails)) {
                    	billingErrorCode = "104";
                        break;
                    }
                    handlePurchase(eDetails);
                }
            }
            billingReady = true;
        }
    };
	
    /**
     * Amounts are 10, 40 and 150 credits for packages 1, 2 and 3. The Purchase is stored by order
     * id before the request goes out, so onPurchaseResult can consume it when the reply arrives.
     * Other "cp_package" SKUs credit nothing.
     */
    private void handlePurchase(Purchase purchase) {
    	String sku = purchase.getSku();
        // Handle the consumable package
        int pack = 0;
        if (!sku.startsWith("cp_package"))
        	return;
        if (sku.equals("cp_package_1")) {
        	pack = 10;
        } else if (sku.equals("cp_package_2")) {
        	pack = 40;
        } else if (sku.equals("cp_package_3")) {
        	pack = 150;
        }

        if (pack > 0) {
        	skuDetailsMap.put(purchase.getOrderId(), purchase);
            sendIncreaseBalanceRequest(pack, sku, purchase.getOrderId(), purchase.getPurchaseTime());
        } else if (sku.equals("PACKAGE_SKU"))
        	broadcastInAppResponse("error", "In-App Purchase Error", "Error 108. Purchase error.");
    }

	
    /**
     * Errors are dropped while idle, and an error sets the idle state again, so each flow reports
     * at most one error. Success responses pass regardless and leave the idle state unchanged.
     */
    private void broadcastInAppResponse(String responseType, String responseTitle, String responseMessage) {
    	if (responseType.equals("error") && inAppIdle)
    		return;
		if (responseType.equals("error"))
			inAppIdle = true;
		Intent intent = new Intent("CpInAppResponse");
		intent.putExtra("responseType", responseType);
		intent.putExtra("responseTitle", responseTitle);
		intent.putExtra("responseMessage", responseMessage);
	    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
    
    /**
     * The spinner and the disabled package buttons stop a second purchase from starting while one
     * is being recorded.
     */
    private void setPurchaseInProgress(boolean inProgress) {
		RelativeLayout progressBarHolder = (RelativeLayout) findViewById(talmelia.pro.library.R.id.purchasingProgressBarHolderCp);
		progressBarHolder.setVisibility(inProgress?View.VISIBLE:View.INVISIBLE);
		Button cpPurchaseButton1 = (Button) findViewById(talmelia.pro.library.R.id.cpPurchaseButton1); 
		Button cpPurchaseButton2 = (Button) findViewById(talmelia.pro.library.R.id.cpPurchaseButton2); 
		Button cpPurchaseButton3 = (Button) findViewById(talmelia.pro.library.R.id.cpPurchaseButton3);
		cpPurchaseButton1.setEnabled(!inProgress);
		cpPurchaseButton2.setEnabled(!inProgress);
		cpPurchaseButton3.setEnabled(!inProgress);
    }
	
    // starts the purchase flow for the given SKU, retrying until billing setup has finished
    public void startPurchase(final String sku) {
    	// Cleared first so that only orders launched by this call count as processed here.
    	purchaseFlags.clear();
    	if (!billingReady) {
    		// Re-posts itself every 100 ms on the calling thread's Handler until setup or the
    		// inventory query sets billingReady.
    		Handler handler = new Handler();
    		handler.postDelayed(new Runnable() {
    			@Override
    			public void run() {
    				startPurchase(sku);
    			}
    		}, 100);    
    		return;
    	}
    	// Must be set before the error broadcast, which is dropped while idle.
    	inAppIdle = false;
    	if (billingErrorCode.length()>0) {
    		broadcastInAppResponse("error", "In-App Purchase Error", "Error " + billingErrorCode + ". In-app billing is not configured properly." );
    		return;
    	}
        
        inAppIdle = false;
        pendingSku = sku;
        String payload = AppGlobals.purchasePayload;
        try {
			// Request code 9020. onActivityResult hands results to the billing helper first, and
			// that helper invokes purchaseFinishedListener.
			billingClient.launchPurchaseFlow(this, pendingSku, 9020, purchaseFinishedListener, payload);
		} catch (Exception e) {
            broadcastInAppResponse("error", "In-App Purchase Error", "Error 105. In-app billing is not configured properly." );
		}
    }

	@Override
	public void finalize() {
		if (billingClient!=null)
			try {
				billingClient.dispose();
			} catch (Exception e) {
			}
		billingClient = null;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// The billing helper gets the result first. Only results it does not handle reach the
    	// superclass.
    	if (!billingClient.handleActivityResult(requestCode, resultCode, data))
    		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		// Taps on the main background or on an overlay's root act like that overlay's cancel
		// button.
		if (v.getId() == talmelia.pro.library.R.id.cpProPurchaseViewMain)
			finishWithMessage("");
		else if (v.getId() == talmelia.pro.library.R.id.cancelPostingButton || v.getId() == talmelia.pro.library.R.id.convenienceFeeDisclaimer)
			animateOverlay(OverlayMode.HIDE);
		else if (v.getId() == talmelia.pro.library.R.id.continuePostingButton) {
			// closeRequested is set before the hide so its end callback returns RESULT_OK.
			closeRequested = true;
			if (doNotShowCheckBox.isChecked())
				openTerms();
			animateOverlay(OverlayMode.HIDE);
		} else if (v.getId() == talmelia.pro.library.R.id.checkCreditButton)
			requestBalance();
		else if (v.getId() == talmelia.pro.library.R.id.purchaseCreditButton)
			onPurchaseButtonClick();
		else if (v.getId() == talmelia.pro.library.R.id.cancelPurchaseOverlayButton || v.getId() == talmelia.pro.library.R.id.cpCreditsPurchaseOverlay)
			hidePurchaseOverlay();
		else if (v.getId() == talmelia.pro.library.R.id.cpPurchaseButton1)
			startPurchaseForTier(1);
		else if (v.getId() == talmelia.pro.library.R.id.cpPurchaseButton2)
			startPurchaseForTier(2);
		else if (v.getId() == talmelia.pro.library.R.id.cpPurchaseButton3)
			startPurchaseForTier(3);
		else if (v.getId() == talmelia.pro.library.R.id.cancelPaymentButton || v.getId() == talmelia.pro.library.R.id.postingPaymentOverlay)
			hidePostingOverlay();
		else if (v.getId() == talmelia.pro.library.R.id.payAddCreditsButton)
			onPayButtonClick();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Order matters here. Views are wired and the receiver registered before the start page is
		// shown, because a SHOW may call requestBalance, whose reply comes through the receiver.
		super.onCreate(savedInstanceState);
        setContentView(talmelia.pro.library.R.layout.cpcreditspurchase_view);
        
        String startingPage = "";
		Bundle extras = getIntent().getExtras();
		if(extras !=null && extras.getString("startingPage")!=null)
			startingPage = extras.getString("startingPage");
		
		// When the stored key has this prefix it is replaced by AppGlobals.decodeKey's result. The
		// result is written back, so this happens once per process.
		if (AppGlobals.billingKey.startsWith("XFh"))
			AppGlobals.billingKey = AppGlobals.decodeKey(AppGlobals.billingKey, false);
		
        billingClient = new IabHelper(this, AppGlobals.billingKey);
        billingClient.enableDebugLogging(false);

        billingClient.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                // A failed setup (101) or a query call that throws (102) still sets billingReady,
                // so a waiting startPurchase stops polling and reports the code.
                if (!result.isSuccess()) {
                	billingErrorCode = "101";
                	billingReady = true;
                } else
					try {
						billingClient.queryInventoryAsync(purchaseUpdateListener);
					} catch (Exception e) {
						billingErrorCode = "102";
						billingReady = true;
					}
            }
        });

        proPurchaseViewMain = (RelativeLayout) findViewById(talmelia.pro.library.R.id.cpProPurchaseViewMain);
        proPurchaseViewMain.setOnClickListener(this);
        convenienceFeeOverlay = (RelativeLayout) findViewById(talmelia.pro.library.R.id.convenienceFeeDisclaimer);
        convenienceFeeScroll = (ScrollView) findViewById(talmelia.pro.library.R.id.convenienceFeeScrollView);
		doNotShowCheckBox = (CheckBox) findViewById(talmelia.pro.library.R.id.donotshow_checkbox);
		convenienceFeeOverlay.setOnClickListener(this);
		
		Button checkCreditButton = (Button) findViewById(talmelia.pro.library.R.id.checkCreditButton);
		checkCreditButton.setOnClickListener(this);
		Button cancelPostingButton = (Button) findViewById(talmelia.pro.library.R.id.cancelPostingButton);
		cancelPostingButton.setOnClickListener(this);
		Button continuePostingButton = (Button) findViewById(talmelia.pro.library.R.id.continuePostingButton);
		continuePostingButton.setOnClickListener(this);
		Button purchaseButton = (Button) findViewById(talmelia.pro.library.R.id.purchaseCreditButton);
		purchaseButton.setOnClickListener(this);
		
		purchaseOverlay = (RelativeLayout) findViewById(talmelia.pro.library.R.id.cpCreditsPurchaseOverlay);
		purchaseScroll = (ScrollView) findViewById(talmelia.pro.library.R.id.purchaseScrollView);
		purchaseOverlay.setOnClickListener(this);
		Button cancelPurchaseOverlayButton = (Button) findViewById(talmelia.pro.library.R.id.cancelPurchaseOverlayButton);
		cancelPurchaseOverlayButton.setOnClickListener(this);
		Button purchaseButton1 = (Button) findViewById(talmelia.pro.library.R.id.cpPurchaseButton1);
		purchaseButton1.setOnClickListener(this);
		Button purchaseButton2 = (Button) findViewById(talmelia.pro.library.R.id.cpPurchaseButton2);
		purchaseButton2.setOnClickListener(this);
		Button purchaseButton3 = (Button) findViewById(talmelia.pro.library.R.id.cpPurchaseButton3);
		purchaseButton3.setOnClickListener(this);

		TextView termsText = (TextView) findViewById(talmelia.pro.library.R.id.termsText);
		termsText.setMovementMethod(LinkMovementMethod.getInstance());

		postingPaymentOverlay = (RelativeLayout) findViewById(talmelia.pro.library.R.id.postingPaymentOverlay);
		postingPaymentOverlay.setOnClickListener(this);
		postingPaymentScroll = (ScrollView) findViewById(talmelia.pro.library.R.id.postingPaymentScrollView);
        Button payAddCreditsButton = (Button)findViewById(talmelia.pro.library.R.id.payAddCreditsButton);
        payAddCreditsButton.setOnClickListener(this);
		Button cancelPaymentButton = (Button) findViewById(talmelia.pro.library.R.id.cancelPaymentButton);
		cancelPaymentButton.setOnClickListener(this);
		TextView termsTextX = (TextView) findViewById(talmelia.pro.library.R.id.termsTextX);
		termsTextX.setMovementMethod(LinkMovementMethod.getInstance());
		
		IntentFilter iFilter = new IntentFilter();
		iFilter.addAction("CpCreditsServerResponse");
		iFilter.addAction("CpInAppResponse");
		iFilter.addAction("PurchaseProcessingStatus");
	    LocalBroadcastManager.getInstance(this).registerReceiver(serverResponseReceiver, iFilter);
		
	    // Any other startingPage, including a missing one, finishes at once with RESULT_CANCELED.
	    if (startingPage.equals("disclaimer")) {
	    	postingStep = PostingStep.DISCLAIMER;
	    	animateOverlay(OverlayMode.SHOW);
	    } else if (startingPage.equals("paid_acceptance")) {
	    	postingStep = PostingStep.MID_POSTING;
	    	animateConvenienceFeeOverlay(OverlayMode.SHOW);
	    } else
	    	finishWithMessage("");
	}

	@Override
	public void onDestroy() {
	    // Releases billing before unregistering the receiver.
	    finalize();
	    LocalBroadcastManager.getInstance(this).unregisterReceiver(serverResponseReceiver);
	    super.onDestroy();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back hides the first visible overlay in the order disclaimer, posting, purchase. With
        // none visible, it cancels.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	if (convenienceFeeOverlay.getVisibility() == View.VISIBLE)
        		animateOverlay(OverlayMode.HIDE);
        	else if (postingPaymentOverlay.getVisibility()==View.VISIBLE)
        		hidePostingOverlay();
        	else if (purchaseOverlay.getVisibility()==View.VISIBLE)
        		hidePurchaseOverlay();
        	else
        		finishWithMessage("");
            return true;
        }
        return super.onKeyUp(keyCode, event);
	}

	/**
	 * RESULT_CANCELED. The "errorMessage" extra is added only for a non-empty message.
	 */
	private void finishWithMessage(String message) {
		Intent returnIntent = new Intent();
		setResult(RESULT_CANCELED, returnIntent);
		if (message.length()!=0)
			returnIntent.putExtra("errorMessage", message);
		finish();
	}
}
