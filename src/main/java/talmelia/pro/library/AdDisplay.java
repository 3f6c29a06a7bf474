/*
 * Shows one listing at a time, taken from the list in AppGlobals or from the single favourite, as
 * a swipeable photo header over scrolling text, detail rows and a bar of call, email, favourite,
 * map and share buttons. refreshListing starts each display; when the listing is not yet
 * downloaded it starts the download and waits for adCheckTask's polling or a "clAd-event"
 * broadcast before calling showListing. showListing fills the text and rows and prepares
 * photoBitmaps. imageLoadTask polls imageStates every 250 ms and runs PhotoDownloadTask for each
 * index a PhotoFragment marked IMG_NEEDED. Contact details are looked up on demand by
 * ContactLookupTask, and the tapped action is replayed when it ends; background tasks drop their
 * results once a different listing is on screen.
 */
package talmelia.pro.library;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneNumberUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import app.core.AppUtils;

import org.apache.commons.lang3.StringUtils;

import talmelia.pro.library.commons.ActivityHelper;
import app.core.DialogResultListener;
import talmelia.pro.library.commons.AppGlobals;
import app.core.AlertDialogFragment;
import talmelia.pro.library.commons.Http;
import talmelia.pro.library.model.Listing;
import talmelia.pro.library.map.ShowSelectedOnMap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Activity screen for one listing; it is its own click handler for every button and receives the
 * alert dialogs' results through onResult.
 */
public class AdDisplay extends FragmentActivity implements View.OnClickListener, DialogResultListener {
	TextView savedNoteText;
	EditText noteEditText;
	Button nextButton,prevButton,backButton,addButton,noteCancelButton;
	RelativeLayout noteLayout,savedNoteBackground;
	ScrollView savedNoteScroll;
	/**
	 * True when the screen shows AppGlobals.favoriteListing; ads are then off, prev/next are
	 * hidden and the favourite button turns into "add note".
	 */
	boolean inFavorites = false;

	/**
	 * Set on ACTION_DOWN by the photo pager's touch listener and compared on ACTION_UP to tell a
	 * short tap from a swipe.
	 */
	float touchDownX = 0;
	float touchDownY = 0;
	long touchDownTime = 0;

	/**
	 * Set first thing in onDestroy; the polling runnables and the photo task check it so they stop
	 * rescheduling and leave the views alone.
	 */
	boolean isDestroyed = false;
	/**
	 * Set by showListing and cleared by refreshListing; adCheckTask stops polling once it is true.
	 */
	boolean dataLoaded = false;
	/**
	 * Filled by computeLayoutSizes; any orientation other than portrait counts as landscape.
	 */
	boolean isLandscape = false;

	boolean delayElapsed = false;  // used to time when opener should be shown
	boolean openerReady = false;   // used to time when opener should be shown
	/**
	 * When true, setOpenerVisible hides the opener whatever it is asked; refreshListing clears it
	 * for each listing.
	 */
	boolean openerHidden = false;
	/**
	 * Guard in showOpenerAfterDelay so only one delayed-show thread is started per listing;
	 * refreshListing clears it.
	 */
	boolean delayedShowPending = false;

	/**
	 * Reply page HTML handed back by EmailRecaptcha; while non-empty, ContactLookupTask parses it
	 * instead of fetching replyUrl. startContactLookup empties it.
	 */
	String emailHtml = "";

	/**
	 * Holds pendingContactAction while the recaptcha screen is open; onActivityResult puts it back
	 * when a solved page returns.
	 */
	int savedAction = -1;

	ContactState contactState = ContactState.notStarted;

	/**
	 * Action to replay after a lookup: 1 add to favourites, 4 email, 5 call/text, 6 both; -1 means
	 * none.
	 */
	int pendingContactAction = -1;  // ContactAction
	
	private ViewPager photoPager = null;
	private RelativeLayout photoContainer = null;
	private PhotoPagerAdapter photoAdapter = null;

	TextView titleText;

	/**
	 * Pixel size of the photo area, filled by computeLayoutSizes from the ratios below; scrollY
	 * tracks the text scroll view's offset.
	 */
	int photoHeight = 0;
	int photoWidth = 0;
	int scrollY = 0;
	float photoHeightRatio = (float)0.45;
	float photoWidthRatio = (float)0.5;

	/**
	 * State per photo index; an index with no entry has not been asked for yet.
	 */
	private HashMap<Integer, PhotoState> imageStates = new HashMap<Integer, PhotoState>();
	/**
	 * Both polling periods are in milliseconds.
	 */
	private int imageLoopDelay = 250;
	private int adCheckDelay = 250;
	Handler imageHandler = null;
	Handler adHandler = null;
	/**
	 * One slot per photo URL, null until downloadPhoto stores the decoded bitmap at the same
	 * index.
	 */
	ArrayList<Bitmap> photoBitmaps = new ArrayList<Bitmap>();

	/**
	 * Throttles the scroll-to-top done while swiping photos to once per 500 ms; also refreshed
	 * whenever the pager is rebuilt.
	 */
	long lastSwipeTime = 0;
	private int lastPhotoCount = 0;

	ScrollView textScrollView = null;
	RelativeLayout headerLayout = null;
	RelativeLayout listingHolder = null;
	TranslateAnimation loadingAnimation = null;  // used for the listing loading animation

	int listingIndex = 0;  // 0-based index of the displayed listing
	int listingCount = 0;  // a count of how many listings we're showing
	Listing listing = null;

	/**
	 * A single Toast reused by every message, so a new text replaces the one showing instead of
	 * queueing behind it.
	 */
	Toast toast = null;

	/**
	 * Time refreshListing last ran; showOpenerAfterDelay measures the opener delay from it.
	 */
	long openedAt = 0;
	/**
	 * Opener delay in steps of 500 ms.
	 */
	private int delayFactor = 0;
	private boolean adsEnabled = false;
	
	/**
	 * Without ads the opener is hidden at once. With ads, the first call after refreshListing only
	 * records that the delay has started and clears openerReady; a later call for the same
	 * listing, such as the one from onConfigurationChanged, goes on to showOpenerAfterDelay.
	 */
	private void startAdDelay() {
		
		if (adsEnabled == false) {
			setOpenerVisible(false);
			return;
		}
		
		runOnUiThread(new Runnable() {
			public void run() {					
				if (delayElapsed == false) {
					
					// only wait for one delay
					delayElapsed = true;
					
					// wait until an ad is available before showing opener
					openerReady = false;
				}
				else {
					showOpenerAfterDelay();
				}
			}
		});
		
	}

	/**
	 * Waits out whatever is left of delayFactor × 500 ms since openedAt, then asks to show the
	 * opener. Example: delayFactor 2 and 300 ms elapsed give a 700 ms wait; 1500 ms elapsed gives
	 * none.
	 */
	private void showOpenerAfterDelay() {
		long elapsed = System.currentTimeMillis() - openedAt;
		long delay = delayFactor * 500;
		long wait = 0;
		
		// A negative elapsed time, from the clock being set back, also leaves the wait at 0.
		if (elapsed >= 0 && elapsed <= delay) {
			wait = delay - elapsed;
		}
		
		if (adsEnabled == false)
			return;

		if (delayedShowPending) {
			// skipped as an ad is already pending
			return;
		}

		// Set before the thread starts, so a second call during the sleep returns at the check
		// above.
		delayedShowPending = true;

		final long sleepTime = wait;

		// The sleep runs on its own thread to keep the UI thread free; the view change is posted
		// back with runOnUiThread because views may only be touched there.
		new Thread() {
			public void run()
			{
				try {
					Thread.sleep(sleepTime);
				}
				catch (InterruptedException e) {
				}
				
				runOnUiThread(new Runnable() {
				  public void run() {
					  setOpenerVisible(true);
					}     					    		  
				});
			}
		}.start();
	}
	
	private void setOpenerVisible(boolean visible) {
		
		// The opener only appears when openerReady is true and openerHidden is false, whatever the
		// caller passes.
		if (openerHidden || !openerReady) {
			visible = false;
		}

		((RelativeLayout) findViewById(R.id.adsOpenerText12)).getLayoutParams().height =
				visible ? AppGlobals.dpToPx(70) : 0;
		((RelativeLayout) findViewById(R.id.adsOpenerText12)).setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
		// The strip collapses to height 0 as well as turning invisible, so the neighbouring views
		// must re-measure to take up or give back its 70 dp.
		findViewById(R.id.underTopPhotoGallery).requestLayout();
		findViewById(R.id.topPhotoGallery).requestLayout();
		findViewById(R.id.textScrollView).requestLayout();
		findViewById(R.id.titleBar).requestLayout();
		findViewById(R.id.adsHolder).requestLayout();
	}
	
	/**
	 * Sizes photoBitmaps to one null per URL so downloadPhoto's set(i) has a slot, then fetches
	 * photo 0 at once; other photos wait until their page asks through bindPhoto.
	 */
	private void initPhotoBitmaps() {
		
		// Clearing first drops every bitmap of the previous listing.
		photoBitmaps.clear();

		if (listing != null) {
			if (listing.photoUrls != null) {
				for (int n=0; n<listing.photoUrls.size(); n++) {
					photoBitmaps.add(n, null);
				}
			}
		}
		
		if (listing == null)
			return;

		if (listing.photoUrls == null)
			return;

		if (listing.photoUrls.size() == 0)
			return;
		
		// Marked downloading before the task starts so neither imageLoadTask nor bindPhoto
		// launches a second download of photo 0.
		imageStates.put(0, PhotoState.IMG_DOWNLOADING);
		new PhotoDownloadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
		
	}

	/**
	 * Fires 100 star images from one spot near the bottom centre of the screen. Each flies to a
	 * random offset, between −screenWidth and +screenWidth across and up to twice the screen
	 * height upward, while spinning 720° for 750 ms. Its StarAnimationListener then removes the
	 * view.
	 */
	private void showStarAnimation() {
		
	      int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
	      int statusBarHeight = 0;
	      
	      if (resourceId > 0) {
	    	  statusBarHeight = getResources().getDimensionPixelSize(resourceId);
	      }

	      // Adding 0.5 before the int cast rounds to the nearest pixel; at density 2.0 a star is
	      // 50 px, the bottom offset 118 px and the top offset 14 px.
	      int starSize = (int)((25 * AppUtils.density) + 0.5);
	      int bottomOffset = (int)((59 * AppUtils.density) + 0.5);
	      int topOffset = (int)((7 * AppUtils.density) + 0.5);
	      float screenWidth = getResources().getDisplayMetrics().widthPixels;
	      float screenHeight = getResources().getDisplayMetrics().heightPixels;
	      RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.ad_view_page);
	      
		  for (int i=0; i<100; i++) {
			  ImageView iv = new ImageView(this);

			  RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(starSize, starSize);
			  // Left margin is half the screen width less 12 px; the top margin puts the star 59
			  // dp up from the bottom, allowing for the status bar, then 7 dp lower.
			  params.setMargins((int)((screenWidth / 2) - 12), (int)(screenHeight - bottomOffset - statusBarHeight + topOffset), 0, 0);

			  iv.setLayoutParams(params);
		      int id = getResources().getIdentifier("drawable/" + "empty_star", null, getPackageName());
		      iv.setImageDrawable(getResources().getDrawable(id));
			  mainLayout.addView(iv);

			  TranslateAnimation animation = new TranslateAnimation(0, (int)(((screenWidth * Math.random()) - (screenWidth / 2)) * 2),
					  0, (int)((-screenHeight * Math.random()) * 2));

			  animation.setDuration(750);
			  animation.setFillAfter(true);
			  animation.setRepeatCount(0);

			  RotateAnimation rotate = new RotateAnimation(0,720,RotateAnimation.RELATIVE_TO_SELF,0.5f,RotateAnimation.RELATIVE_TO_SELF,0.5f);
			  rotate.setDuration(750);
			  AnimationSet set = new AnimationSet(true);
			  StarAnimationListener animListen = new StarAnimationListener(this, mainLayout, iv);
			  set.setAnimationListener(animListen);
			  set.addAnimation(rotate);
			  set.addAnimation(animation);

			  iv.startAnimation(set);
		  }

	}
	
	/**
	 * Dialog id 1 has the two choices separated by "::"; onResult turns the "prohibited" and
	 * "best" choices into flag codes 28 and 9.
	 */
	private void showFlagDialog() {
		showAlertDialog(1,"Flagging","prohibited / spam::best of craigslist", false, true);
	}
	
	/**
	 * Reports 0 until the listing is downloaded, so the pager stays empty while photoUrls may
	 * still be incomplete.
	 */
	private int getPhotoCount() {
		if (listing == null)
			return 0;
		if (listing.downloaded) {
			return listing.photoUrls.size();
		}
		return 0;
	}
	
	/**
	 * Swaps in a new adapter so no page of the old listing survives; the adapter is attached only
	 * when there is at least one photo. lastSwipeTime is set on both sides so page-scroll
	 * callbacks caused by the reset do not scroll the text to the top.
	 */
	private void refreshPhotos() {
		lastSwipeTime = System.currentTimeMillis();
		photoPager.setAdapter(null);
		photoAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
		
		if (this.getPhotoCount() > 0) {
			photoPager.setAdapter(photoAdapter);
		}
		
		lastSwipeTime = System.currentTimeMillis();
		updatePhotoPager();
		updateLayout();
		updateContactButtons();
	}
	
	/**
	 * Called when the listing's data is present: dataLoaded is set first so adCheckTask stops on
	 * its next run, the pager and text are refreshed, the loading bar hidden and the photos
	 * prepared.
	 */
	private void showListing() {
		dataLoaded = true;
		refreshPhotos();
		hideLoadingAnimation();
		initPhotoBitmaps();
	}

	/**
	 * Example with listingCount 3: index 0 shows only next, index 1 both, index 2 only prev.
	 */
	private void updateNavButtons() {

		if (listingIndex > 0) {
			prevButton.setVisibility(View.VISIBLE);
		}
		else {
			prevButton.setVisibility(View.GONE);
		}

		if (listingIndex < listingCount - 1) {
			nextButton.setVisibility(View.VISIBLE);
		}
		else {
			nextButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Used when the recaptcha screen is cancelled or returns no page; back at notStarted, the next
	 * tap starts a new lookup.
	 */
	private void resetContactState() {
		contactState = ContactState.notStarted;
		updateContactButtons();
		buildDetailRows();
	}
	
	/**
	 * Button numbers follow setContactButtonState: 0 call/text, 1 email, 3 map.
	 */
	private void updateContactButtons() {
		if (listing == null)
			return;
		
		// Once an email or phone is known, each button is enabled only for the value it has.
		if (!listing.email.equals("") || !listing.phone.equals("")) {			
			if (!listing.email.equals("")) {
				setContactButtonState(1, 1);
			}
			else {
				setContactButtonState(1, 0);
			}

			if (!listing.phone.equals("")) {
				setContactButtonState(0, 1);
			}
			else {
				setContactButtonState(0, 0);
			}
		}
		else {
			
			// With neither value known, both buttons are enabled if a reply or posting URL exists,
			// so a tap can start the lookup.
			int state = 0;
			
			if (listing.replyUrl.length() > 0 || listing.postingUrl.length() > 0) {
				state = 1;
			}
			
			setContactButtonState(0, state);
			setContactButtonState(1, state);
		}
		
		if (!listing.location.equals("")) {
			setContactButtonState(3, 1);
		}
		else {
			setContactButtonState(3, 0);
		}
	}
	
	/**
	 * Rebuilds every row under extraData from scratch. Each row's value string holds lines
	 * separated by "###", each ending "=!=1" for clickable or "=!=0" for not, with ":::" splitting
	 * a label from its value. Rows come in the order contact, details, location, posted date, and
	 * counter places each below the one before.
	 */
	private void buildDetailRows() {
		
		int counter = 0;
		RelativeLayout r = (RelativeLayout) textScrollView.findViewById(R.id.extraData);

		// The rows live inside the text scroll view; without the extraData container there is
		// nothing to build.
		if (r == null)
			return;

		// start fresh
		r.removeAllViews();
		
		// create a wrapper holder for all of the rows
		RelativeLayout holder = new RelativeLayout(this);
		RelativeLayout.LayoutParams lpr = new RelativeLayout.LayoutParams(
	            RelativeLayout.LayoutParams.FILL_PARENT,
	            RelativeLayout.LayoutParams.WRAP_CONTENT
	            );

		holder.setLayoutParams(lpr);
		r.addView(holder);
		
		// handle email and/or phone and/or prompt
		if (contactState == ContactState.finished) {
			
			if (!listing.email.equals("")) {
				
				// add the email
				addDetailRow(holder, counter, "Email", listing.email + "=!=1");
				counter++;					
			}
			
			if (!listing.phone.equals("")) {
								
				// add the phone
				addDetailRow(holder, counter, "Phone",
						PhoneNumberUtils.formatNumber(listing.phone) + "=!=1");
				counter++;
			}
			
		}
		else if (contactState == ContactState.loading) {
			addDetailRow(holder, counter, "Contact", "retrieving...=!=0");  // 0=no click
			counter++;
		}
		else if (listing.replyUrl.length() > 0 || listing.postingUrl.length() > 0) {
			addDetailRow(holder, counter, "Contact", "email / phone=!=1");
			counter++;
		}

		// handle details (attributes)
		if (listing.attributes.length() > 0) {
			
			// Example: attributes "size: L\ncolor: red" become "size:::L=!=0###color:::red=!=0",
			// two unclickable lines with gray labels.
			String details = listing.attributes.
					replaceAll("\n", "=!=0###").		// 0=no click
					replaceAll(": ", ":::") + "=!=0";	// 0=no click
			
			addDetailRow(holder, counter, "Details", details);
			counter++;
		}
		
		// handle location
		if (!listing.location.equals("")) {
			// A location starting with "@" is labelled "map coordinates" instead of its raw text;
			// in both cases the row is clickable and opens the map.
			boolean clickable = listing.location.startsWith("@") ? false : true;
			addDetailRow(holder, counter, "Location", clickable ? listing.location + "=!=1" : "map coordinates=!=1");
			counter++;
		}

		// add the posted date
		if (!listing.postedDate.equals("")) {
			addDetailRow(holder, counter, "Posted",
					AppGlobals.formatPostedDate(listing.postedDate) + "=!=0");  // 0=no click
			counter++;
		}
		
	}
	
	/**
	 * In landscape the text sits beside the photo, so its left margin is photoWidth; in portrait
	 * the header spacer inside the scroll view is photoHeight tall, so the text starts below the
	 * photo and scrolls up over it.
	 */
	private void updateLayout() {

		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) textScrollView.getLayoutParams();
		lp.setMargins(isLandscape ? photoWidth : 0, 0, 0, 0);
		textScrollView.setLayoutParams(lp);

		if (headerLayout != null) {
			
			// The spacer shrinks to a 39 dp white bar when a downloaded listing has no photos, and
			// in landscape.
			if ((listing != null && listing.photoUrls != null && listing.photoUrls.size() == 0
						&& listing.downloaded == true) || isLandscape) {
				headerLayout.getLayoutParams().height = AppGlobals.dpToPx(39);
				headerLayout.setBackgroundColor(Color.argb(255, 255, 255, 255));
			}
			else {
				headerLayout.getLayoutParams().height = photoHeight;
				headerLayout.setBackgroundColor(Color.argb(255, 0, 0, 0));
			}
			
			if (listingHolder != null) {
				RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams)listingHolder.getLayoutParams();
				lp2.addRule(RelativeLayout.BELOW, R.id.emptyHeader);
				listingHolder.setLayoutParams(lp2);				
			}

		}
		
		textScrollView.requestLayout();
		
		// show/hide the status bar
		TextView status = (TextView) findViewById(R.id.status);

		// The coloured status strip appears only for a favourite whose status is flagged, deleted
		// or expired; deleted keeps the gray 111,111,111.
		if (inFavorites && listing != null && listing.status != Listing.ListingStatus.regular) {
			String statusStr = "";
			int r=111,g=111,b=111;

			if (listing.status == Listing.ListingStatus.flagged) {
				statusStr = "flagged";
				r=163; g=0; b=0;
			}
			else if (listing.status == Listing.ListingStatus.deleted) {
				statusStr = "deleted";
			}
			else if (listing.status == Listing.ListingStatus.expired) {
				statusStr = "expired";
				r=95; g=17; b=211;
			}

			status.setBackgroundColor(Color.rgb(r, g, b));
			status.setText(statusStr);
			status.setVisibility(View.VISIBLE);
		}
		else {
			status.setVisibility(View.GONE);
		}
		
        // show/hide the commentsOriginal block
		View commentsOriginalBlock = (View) textScrollView.findViewById(R.id.commentsOriginalBlock);

        // INVISIBLE rather than GONE keeps the block's space when there is no URL.
        if (listing == null || listing.url.length() <= 0) {
        	commentsOriginalBlock.setVisibility(View.INVISIBLE);
        }
        else {
        	commentsOriginalBlock.setVisibility(View.VISIBLE);	
        }
		
		// Everything below reads listing fields, so a missing listing stops here after the strip
		// and block have been set.
		if (listing == null)
			return;
		
		// set the title
		TextView titleText = (TextView) textScrollView.findViewById(R.id.listingTitle);

		if (titleText != null) {
			String t = listing.title;
			if (!listing.price.equals("")) {
				t += " - " + listing.price;
			}
			titleText.setText(t);
		}
		
		TextView textText = (TextView) textScrollView.findViewById(R.id.listingText);

		if (textText != null) {
			textText.setText(listing.body);
		}
		
		// add the attributes / posted details
		buildDetailRows();
		
		// The saved note box is 50 dp tall in landscape and 100 dp in portrait;
		// updateBottomButtonsHeight then adds it to the spacer under the buttons.
		if (inFavorites) {
			if (isLandscape)
				savedNoteScroll.getLayoutParams().height = AppGlobals.dpToPx(50);
			else
				savedNoteScroll.getLayoutParams().height = AppGlobals.dpToPx(100);
		}
		
		updateBottomButtonsHeight();
	}
	
	/**
	 * Starts at most one lookup per listing: it returns while one is loading or after one
	 * finished, and contactState returns to notStarted on next/prev.
	 */
	private void startContactLookup() {		
		// Cleared so the task fetches replyUrl itself instead of reusing a solved page from an
		// earlier recaptcha.
		emailHtml = "";
		
		if (contactState != ContactState.notStarted) {
			return;
		}
		
		if (listing.replyUrl.length() > 0 || listing.postingUrl.length() > 0) {
			new ContactLookupTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * Matches a "listing downloaded" broadcast to the listing on screen and shows it. Outside
	 * favourites the match is on session id, ad index and city index; in favourites it is on the
	 * URL, so a broadcast for any other listing is ignored.
	 */
	private BroadcastReceiver eventReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals("clAd-event")) {

				String msg = intent.getStringExtra("message");

				if (msg != null) {

					if (msg.equals("listing downloaded")) {
						String sessionStr = intent.getStringExtra("sessionId");
						String iAdStr = intent.getStringExtra("i_ad");
						String iCityStr = intent.getStringExtra("i_city");
						String url = intent.getStringExtra("ad_url");

						// Example: "session:12" parses to 12; a failed parse leaves the values at
						// −1.
						if (sessionStr != null && sessionStr.contains("session:")) {
							int sessionId = -1;
							int iAd = -1;
							int iCity = -1;

							try {
								sessionId = Integer.parseInt(sessionStr.replaceAll("session:",""));
								iAd = Integer.parseInt(iAdStr);
								iCity = Integer.parseInt(iCityStr);
							} catch (Exception e) {
							}

							if (!inFavorites && sessionId == listing.sessionId && iAd == listing.adIndex && iCity == listing.cityIndex) {
								showListing();
							}
							else if (inFavorites && listing.url.equals(url)) {
								showListing();
							}
						}
					}
				}
			}
		}
	};
	
	/**
	 * Hands the current listingIndex back under "listingId" before closing; both the back button
	 * and the Back key end here.
	 */
	private void finishWithResult() {
		Intent returnIntent = new Intent();
		returnIntent.putExtra("listingId",listingIndex);
		setResult(RESULT_OK,returnIntent);
		finish();
	}

	private void resetDelayFactor() {
		delayFactor = AppGlobals.adDelayFactor;
		delayFactor = 0;
	}
	
	/**
	 * Finds the poster's email and phone in the background and writes them onto the listing
	 * captured at start. The reply page, or a solved copy in emailHtml, gives the first mailto
	 * link and a tel/sms link; when no phone is known it scans the posting page's body text for a
	 * number.
	 */
	private class ContactLookupTask extends AsyncTask<Void, Void, String> {

		// The listing on screen when the lookup was started.
		private final Listing listing = AdDisplay.this.listing;

		@Override
		public String doInBackground(Void... arg0) {

			if (listing.replyUrl.length() > 0) {
				
				String target = "";

				if (emailHtml.length() == 0) {
					target = Http.get(listing.replyUrl, AppGlobals.userAgent, "\n");
				}
				else {
					target = emailHtml;
				}
				
				// A recaptcha on a freshly fetched page hands the HTML to EmailRecaptcha under
				// request 9016 and ends the run. The tapped action is parked in savedAction, so
				// onActivityResult can restore it when the solved page returns. The emailHtml test
				// stops a solved page from opening the screen again.
				if (target.contains("/recaptcha") &&
						emailHtml.length() == 0) {
					
					final String html = target;
					
					runOnUiThread(new Runnable() {
						public void run() {
								savedAction = pendingContactAction;
								pendingContactAction = -1;
								Intent intent = new Intent(AdDisplay.this, EmailRecaptcha.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);							
								intent.putExtra("html",html);
								intent.putExtra("url",listing.replyUrl);
								startActivityForResult(intent,9016);
						}     					    		
					});
					
					return "";
				}
				
				Matcher m = Pattern.compile("href=\"mailto[^>]+?>([^<]+?)<").matcher(target);
				if (m.find()) {
					listing.email = m.group(1).replace("%40", "@");  // may be escaped
					if (listing.email == null)
						listing.email = "";
				}

				// Only the first form fills group 2: "tel:15555550100" gives "5555550100".
				m = Pattern.compile("(?:(tel:1|sms:1)([0-9]{10})|(tel|sms):([^\\\">A-Za-z]+))").
						matcher(target);
				
				if (m.find()) {
					String phone = m.group(2);
					if (phone != null && phone.length() > 6)
						listing.phone = phone.replaceAll("[^0-9]", "");
				}
			}
			
			int phoneLength = 0;

			if (listing.phone != null) {
				phoneLength = listing.phone.length();
			}
			
			int emailLength = 0;
			
			if (listing.postingUrl != null) {
				emailLength = listing.postingUrl.length();				
			}

			// emailLength holds the posting URL's length here; the posting page is read only when
			// no phone was found and that URL is present.
			if (phoneLength == 0 && emailLength > 0) {
				
				String target = Http.get(listing.postingUrl, AppGlobals.userAgent, "\n");

				// Case-insensitive and matching across lines, it takes the first number after
				// "posting_body" in one of three shapes: 3-3-4 digits, 3-2-2, or 3-4, with short
				// separators and no digit right after. "call 555.555.0100 today" gives
				// "5555550100" once non-digits are removed.
				Matcher m = Pattern.compile("(?is)posting_body.+?(([0-9]{3}[)-. /]{0,2}[0-9]{3}[-. /]{0,2}[0-9]{4})|([0-9]{3}[-. ]{0,2}[0-9]{2}[-. ]{0,2}[0-9]{2})|([0-9]{3}[-. ]{0,2}[0-9]{4}))($|[^0-9])")
						.matcher(target);

				if (m.find()) {
					String phone = m.group(1);
					if (phone.length() > 6)
						listing.phone = phone.replaceAll("[^0-9]", "");
				}
			}

			return "";
	    }
		
	    /**
	     * Marks the lookup finished even when the run ended early for recaptcha. It then refreshes
	     * the rows, enables the buttons that now have a value, and replays the tapped action (1, 4
	     * or 5). Because the state is already finished, a replayed tap that still finds no value
	     * shows the "No listed" toast instead of starting another lookup. A lookup for a listing
	     * no longer on screen changes nothing here.
	     */
	    @Override
	    public void onPostExecute(String result) {
      	  	
	    	if (listing != AdDisplay.this.listing)
	    		return;

	    	contactState = ContactState.finished;
	    	
            if (!isDestroyed) {
            	buildDetailRows();
            	
            	if (listing.email.length() > 0) {
            		setContactButtonState(1, 1);
            	}

            	if (listing.phone.length() > 0) {
            		setContactButtonState(0, 1);
            	}
            	
            	if (pendingContactAction == 1) {
            		addToFavorites();
            	}
            	else if (pendingContactAction == 4) {
            		findViewById(R.id.email).performClick();
            	}
            	else if (pendingContactAction == 5) {
            		findViewById(R.id.callText).performClick();            		
            	}
            	
            	pendingContactAction = -1;
            	
            }
	    }
	    
	    /**
	     * Runs on the UI thread before the background work: it disables the call and email buttons
	     * and shows the "retrieving..." row.
	     */
	    @Override
	    public void onPreExecute() {
	    	contactState = ContactState.loading;
	    	setContactButtonState(0, 0);
	    	setContactButtonState(1, 0);
	    	buildDetailRows();
	    }
	}

	/**
	 * Location, title and URL are passed to the map screen through AppGlobals fields rather than
	 * intent extras; without Play Services only a toast is shown.
	 */
	private void openMap() {

		if (AppGlobals.isPlayServicesAvailable(this)) {
			AppGlobals.mapLocation = listing.location;
			AppGlobals.mapTitle = listing.title;
			AppGlobals.mapUrl = listing.url;

			Intent intent = new Intent(this, ShowSelectedOnMap.class);
			startActivity(intent);
		}
		else {
			if (toast == null)
				toast = Toast.makeText(AdDisplay.this, "", Toast.LENGTH_SHORT);

			toast.setText("Please install Google Play Services to use Maps");
			toast.show();
		}
	}
	
	private void startLoadingAnimation() {
		
		RelativeLayout indicatorLayout;
		
		// Cancels a running sweep so only one loops at a time.
		if (loadingAnimation != null) {
			loadingAnimation.cancel();
			loadingAnimation = null;
		}
		
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.listingLoadingProgressBar);
		indicatorLayout = (RelativeLayout) findViewById(R.id.listingLoadingProgressBarIndicator);

		if (layout == null || indicatorLayout == null) {
			return;
		}

		layout.setVisibility(View.VISIBLE);
		layout.setBackgroundColor(Color.argb(85, 0, 0, 0));

		// The indicator slides from 20 dp to 20 dp past the screen width over 2 s and repeats; at
		// density 3 it runs from 60 px to 60 px + screenWidth.
		loadingAnimation = new TranslateAnimation(
				(int) ((20 * AppUtils.density) + 0.5),
				(int) ((20 * AppUtils.density) + 0.5) + AppUtils.screenWidth,
				0, 0);

		loadingAnimation.setDuration(2000);
		loadingAnimation.setFillAfter(true);
		loadingAnimation.setRepeatCount(-1);
		loadingAnimation.setRepeatMode(Animation.INFINITE);
		indicatorLayout.startAnimation(loadingAnimation);
	}
	
	
	/**
	 * Empties imageStates and nulls each bitmap slot while keeping the list's size, so indices
	 * stay valid for the next listing.
	 */
	private void clearPhotos() {

		imageStates.clear();
		
		try {
			// Any exception here, such as a null listing, is swallowed so onDestroy and next/prev
			// carry on.
			for (int i = 0; i < listing.photoUrls.size(); i++) {
				if (i < photoBitmaps.size())
					photoBitmaps.set(i, null);
			}
		}
		catch (Exception e) {
		}
	}
	

	/**
	 * Setup order matters: the layout must be inflated before computeLayoutSizes' sizes are
	 * applied to views, and the listing must be chosen before refreshListing and the image loop
	 * start at the end.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		adsEnabled = false;
		
		if (AppGlobals.shouldShowAds(this) &&
				AppGlobals.premiumEnabled == false &&
				!inFavorites) {
			adsEnabled = true;
		}

		setContentView(R.layout.ad_display);

		computeLayoutSizes();

		if (getLastCustomNonConfigurationInstance() != null) {
			inFavorites = AppGlobals.inFavorites;

			if (!inFavorites) {
				listingIndex = AppGlobals.listingIndex;
			}
		}

		// The "inFavorites" extra picks the mode and is mirrored to AppGlobals; without extras the
		// mode stored there is reused.
		Bundle extras = getIntent().getExtras();

		if (extras != null) {
			if (extras.getBoolean("inFavorites")) {
				inFavorites = true;
			}
			else {
				inFavorites = false;
			}
			
			AppGlobals.inFavorites = inFavorites;
		}
		else {
			inFavorites = AppGlobals.inFavorites;
		}

		// Needed because the ads test above ran before inFavorites was read from the extras.
		if (inFavorites)
			adsEnabled = false;

		getPackageName();
		float density = getResources().getDisplayMetrics().density;
		resetDelayFactor();

		// The results, favourites and stories screens send the position as "iListing" with the posting
		// ids in AppUtils.listingIds; the results send the one listing in AppGlobals.currentListing.
		// Each id's page is a listing to step through.
		if (extras != null && extras.containsKey("iListing") && !inFavorites) {
			boolean fromResults = extras.containsKey("nListings") && AppGlobals.currentListing != null;
			AppGlobals.listings = new ArrayList<Listing>();
			for (String id : fromResults ? java.util.Arrays.asList(AppGlobals.currentListing.postingId) : AppUtils.listingIds)
				AppGlobals.listings.add(new Listing("", "https://" + AppUtils.listingHost + "/l/" + id + "/", "", "", "", 0, ""));
			AppGlobals.listingIndex = fromResults ? 0 : extras.getInt("iListing");
		}

		// An index beyond the list leaves listing null, which closes the screen below.
		if (!inFavorites) {
			listingIndex = AppGlobals.listingIndex;
			listingCount = AppGlobals.listings == null ? 0 : AppGlobals.listings.size();
			listing = AppGlobals.listings == null || listingIndex >= AppGlobals.listings.size() ?
					null : AppGlobals.listings.get(listingIndex);
		}
		else {
			listing = AppGlobals.favoriteListing;
			listingCount = 1;
			listingIndex = 0;
		}
		
		if (listing != null) {
			// handle email links
			if (listing.email == null)
				listing.email = "";
			
			// An email field holding a URL is treated as the reply page link, so the lookup can
			// fetch it.
			if (listing.email.contains("http")) {
				listing.replyUrl = listing.email;
				listing.email = "";
			}			
		}
				
		contactState = ContactState.notStarted;
	
		// finish only schedules the close; the rest of onCreate still runs, and the later steps
		// cope with a null listing.
		if (listingCount == 0 || listing == null) {
			finish();
		}
		
		imageStates.clear();
		imageHandler = new Handler();
		adHandler = new Handler();

		// set up the layout
		textScrollView = (ScrollView) findViewById(R.id.textScrollView);
		headerLayout = (RelativeLayout) textScrollView.findViewById(R.id.emptyHeader);
		listingHolder = (RelativeLayout) textScrollView.findViewById(R.id.listingHolder);
		photoPager = (ViewPager) findViewById(R.id.topPhotoGallery);
		photoPager.getLayoutParams().width = photoWidth;
		photoPager.getLayoutParams().height = photoHeight;
		photoContainer = (RelativeLayout) findViewById(R.id.underTopPhotoGallery);
		photoContainer.getLayoutParams().width = photoWidth;
		photoContainer.getLayoutParams().height = photoHeight;
		photoPager.setPageTransformer(true, new ZoomPageTransformer());
		// While a page is between 5% and 95% of a swipe, with the text scrolled more than 20 px
		// and more than one photo, the text scrolls back to the top in portrait so the photo comes
		// into view.
		photoPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

            @Override
            public void onPageScrolled(int xc, float va, int vc) {
            	if (va > 0.05 && va < 0.95) {
                    long now = System.currentTimeMillis();

                    if (scrollY > 20) {
	                    if (listing.photoUrls.size() > 1 &&
	                    		now - lastSwipeTime > 500) {
	                    	lastSwipeTime = now;
	                    	
	                    	if (isLandscape == false) {
	                    		textScrollView.smoothScrollTo(0, 0);
	                    	}
	                    }
                    }
            	}
            }
        });
		
		// The header darkens as the text scrolls: alpha is scrollY × 0.75 / photoHeight, so
		// photoHeight 800 and scrollY 400 give 0.375. Updates stop once scrollY reaches
		// photoHeight; landscape keeps it at 1.
		textScrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener(){
			@Override
			public void onScrollChanged() {
				scrollY = textScrollView.getScrollY();
				
				if (headerLayout != null && scrollY < photoHeight) {
					float alpha = isLandscape ? 
							1 :	scrollY * 0.75f / photoHeight;
					headerLayout.setAlpha(alpha);
				}
			}
		});

		// In portrait, touches on the text scroll view above the photo's visible bottom edge
		// (photoHeight − scrollY) are forwarded to the pager, because the header spacer lies over
		// it. Example: photoHeight 800 and scrollY 300 forward touches above y 500. Returning
		// false lets the scroll view handle the touch too.
		textScrollView.setOnTouchListener(new View.OnTouchListener() {
		    @Override
		    public boolean onTouch(View v, MotionEvent ev) {

		    	float adjHeight = photoHeight - scrollY;
		    	float y = ev == null ? 0 : ev.getY();
		    	
		        if (y >= adjHeight ||
		        		isLandscape) {
		        	return false;
		        }
		        
		        try {
		        	photoPager.dispatchTouchEvent(ev);
		        }
		        catch (Exception e) {
		        }
				
		        return false;
		    }
		});		
		
		photoPager.setOnTouchListener(new View.OnTouchListener() {
		    @Override
		    public boolean onTouch(View v, MotionEvent ev) {

		        switch (ev.getActionMasked()) {
		        case MotionEvent.ACTION_DOWN:
		            touchDownX = ev.getX();
		            touchDownY = ev.getY();
		            touchDownTime = ev.getEventTime();
		            break;

		        case MotionEvent.ACTION_UP:

		        	// A tap is less than 20 px of travel in under 250 ms and opens the gallery at
		        	// the current photo; returning false leaves swipes to the pager.
		        	float distance = touchDownX - ev.getX();
		            float distanceY = touchDownY - ev.getY();
		            double hypotenuse = Math.sqrt(distance * distance + distanceY * distanceY);
		            long duration = ev.getEventTime() - touchDownTime;
		            
		            // a short tap opens the gallery
		            if (hypotenuse < 20 && duration < 250)
		            	openPhotoGallery(photoPager.getCurrentItem());
		        	
		            return false;
		        
		        }

		        return false;
		    }
		});

		textScrollView.findViewById(R.id.flagButton).setOnClickListener(this);
		textScrollView.findViewById(R.id.commentsButton).setOnClickListener(this);
		textScrollView.findViewById(R.id.originalViewButton).setOnClickListener(this);

		nextButton = (Button)findViewById(R.id.next);
		nextButton.setOnClickListener(this);
		prevButton = (Button)findViewById(R.id.prev);
		prevButton.setOnClickListener(this);

		// A favourite is shown alone, so there is nothing to step through.
		if (inFavorites) {
			nextButton.setVisibility(View.GONE);
			prevButton.setVisibility(View.GONE);
		}

		backButton = (Button)findViewById(R.id.back);
		backButton.setOnClickListener(this);
		addButton = (Button)findViewById(R.id.add);
		addButton.setOnClickListener(this);
		noteCancelButton = (Button)findViewById(R.id.noteCancel);
		noteCancelButton.setOnClickListener(this);
		noteLayout = (RelativeLayout)findViewById(R.id.noteLayout);
		noteLayout.setVisibility(View.GONE);
		noteLayout.setOnClickListener(this);
		noteEditText = (EditText)findViewById(R.id.noteText);
		savedNoteText = (TextView)findViewById(R.id.savedNoteText);
		savedNoteScroll = (ScrollView)findViewById(R.id.savedNoteLayout);
		savedNoteScroll.setVisibility(View.GONE);

		// The saved note box is shown only for a non-empty note.
		if (inFavorites && AppGlobals.favoriteListing != null) {
			savedNoteText.setText(AppGlobals.favoriteListing.note);
			if (AppGlobals.favoriteListing.note.length() > 0)
				savedNoteScroll.setVisibility(View.VISIBLE);
			else
				savedNoteScroll.setVisibility(View.GONE);
		}

		savedNoteBackground = (RelativeLayout)savedNoteScroll.findViewById(R.id.savedNoteBackground);
		savedNoteBackground.setOnClickListener(this);

		Button b;
		b = (Button) findViewById(R.id.callText);
		b.setOnClickListener(this);
		b = (Button) findViewById(R.id.email);
		b.setOnClickListener(this);
		b = (Button) findViewById(R.id.favorites);
		b.setOnClickListener(this);
		b = (Button) findViewById(R.id.map);
		b.setOnClickListener(this);
		b = (Button) findViewById(R.id.share);
		b.setOnClickListener(this);

		titleText = (TextView) findViewById(R.id.title);
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("clAd-event");
		// Registered here and unregistered in onDestroy.
		LocalBroadcastManager.getInstance(this).registerReceiver(eventReceiver, filter);

		// do the update (no need to wait for visibility)
		refreshListing();
		// After this first run the task reschedules itself every imageLoopDelay until the screen
		// is destroyed.
		imageLoadTask.run();  // start the loop

	}

	/**
	 * Polls every adCheckDelay while the listing on screen is not shown yet; once
	 * listing.downloaded turns true it runs showListing, whose dataLoaded flag ends the loop.
	 * refreshListing starts it only for listings not yet downloaded.
	 */
	Runnable adCheckTask = new Runnable() {
		public void run() {
			
			if (isDestroyed)
				return;
			
			if (dataLoaded)
				return;

			if (listing != null && listing.downloaded) {
				// indicate through ui that listing has been downloaded
				runOnUiThread(new Runnable() {
					public void run() {
						showListing();
					}
				});
			}

			// check again after adCheckDelay if not destroyed
			if (!isDestroyed)
				adHandler.postDelayed(adCheckTask, adCheckDelay);
		}
	};
	
	/**
	 * Starts downloads only for indices already marked IMG_NEEDED by bindPhoto.
	 */
	Runnable imageLoadTask = new Runnable() {
	   public void run() {
			if (isDestroyed)
				return;
			
			if (listing != null && listing.photoUrls != null) {
				for (int i=0; i<listing.photoUrls.size(); i++) {
					// Each index moves to IMG_DOWNLOADING before its task starts, so the next tick
					// does not launch it again.
					if (imageStates.containsKey(i)) {
						if (imageStates.get(i) == PhotoState.IMG_NEEDED) {
							imageStates.put(i, PhotoState.IMG_DOWNLOADING);
				    		new PhotoDownloadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, i);
						}
					}
				}
			}
			
			if (!isDestroyed)
				imageHandler.postDelayed(imageLoadTask, imageLoopDelay);  // run again after imageLoopDelay
	   }
	};

	@Override
	protected void onDestroy() {
		
		// Set before anything else so a runnable already posted, or a task finishing, sees it and
		// stops.
		isDestroyed = true;
		
		LocalBroadcastManager.getInstance(this).unregisterReceiver(eventReceiver);
		imageHandler.removeCallbacks(imageLoadTask);
		adHandler.removeCallbacks(adCheckTask);
		clearPhotos();
		
		super.onDestroy();
	}
	
	/**
	 * Back is handled on key up so the caller receives the current index through finishWithResult.
	 */
	@Override
	public boolean onKeyUp(int kc, KeyEvent e) {
		
		switch(kc) {
		case KeyEvent.KEYCODE_BACK:
			finishWithResult();
			return true;
		}
		
		return super.onKeyUp(kc, e);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Request 9014 is the purchase screen opened at the favourites limit; on success the app
		// returns to MainScreen_cPro, clearing the screens above it.
		if (requestCode == 9014 && resultCode==RESULT_OK) {
			Intent intent = new Intent(this, MainScreen_cPro.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
		}
		
		// Request 9016 is the recaptcha screen; any outcome without a solved page resets the
		// contact state.
		if (requestCode == 9016) {
			
			boolean success = (resultCode == RESULT_OK);
			
	    	if (success) {
	    		
				Bundle bb = data.getExtras();
		    	if (bb != null) {
		    		
		    		String temp = bb.getString("email_html");

		    		if (temp != null) {
		    			emailHtml = bb.getString("email_html");
		    			
		    			// The parked action is restored and the task started directly, because
		    			// startContactLookup would return now that the first run left contactState
		    			// finished.
		    			pendingContactAction = savedAction;
		    			
		    			// do the lookup, then show value
		    			new ContactLookupTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		    			return;
		    		}
		    	}
	    	}

	    	// reset contacts and show unlabeled button state
	    	resetContactState();
		}
	}

	
	/**
	 * Dispatches by the clicked view's id; each branch returns once it has handled the click.
	 */
	@Override
	public void onClick(View v) {

		// With a phone the Call/Text dialog opens; with none yet but a lookup still possible,
		// action 5 is parked and the lookup starts; otherwise a toast says there is no number.
		if (v.getId() == R.id.callText) {

			if (listing.phone.length() > 0) {
				String phone = "";
				
				if (!listing.phone.equals("")) {
					phone = PhoneNumberUtils.formatNumber(listing.phone);
				}
				
				// Dialog id 10; onResult matches the "Call" and "Text" choices by prefix.
				showAlertDialog(10,"Call / Text Poster","Call " + phone + "::Text " + phone, false, true);
			}
			else if ((listing.replyUrl.length() > 0 || listing.postingUrl.length() > 0) &&
					contactState != ContactState.finished) {
				pendingContactAction = 5;
				startContactLookup();
			}
			else {
	    		if (toast == null)
	    			toast = Toast.makeText(this, "", Toast.LENGTH_LONG);

	    		toast.setText("No listed phone number");
	    		toast.show();
			}
			
			return;
		}

		if (v.getId() == R.id.share) {
			// Dialog id 9; onResult picks email, text or the original view by the choice's first
			// word.
			showAlertDialog(9,"Extra","Email Posting::Text Posting::Original View", false, true);
			return;
		}

		// With an email the reply composer opens; while it is unknown, action 4 is parked and the
		// lookup starts; after a finished lookup, or with nothing to look up, a toast says there
		// is none.
		if (v.getId() == R.id.email) {			
			if (listing.email.length() > 0) {
				sendEmail(true);
			}
			else if (listing.replyUrl.length() > 0 || listing.postingUrl.length() > 0) {
				if (contactState == ContactState.finished) {
		    		if (toast == null)
		    			toast = Toast.makeText(this, "", Toast.LENGTH_LONG);

		    		toast.setText("No listed email address");
		    		toast.show();
				}
				else {
					pendingContactAction = 4; // contact action for email
					startContactLookup();
				}
			}
			else {
	    		if (toast == null)
	    			toast = Toast.makeText(this, "", Toast.LENGTH_LONG);

	    		toast.setText("No listed email address");
	    		toast.show();				
			}
			
			return;
		}
		
		// Toggles the favorite by posting id. Adding past the free limit (3, or 6 with ratingState 1)
		// opens the purchase screen instead. Adding returns early, so this toast only ever reports
		// a removal.
		if ((v.getId() == R.id.favorites) && !inFavorites) {
			String msg = "Removed from Favorites";
			
			if (!AppGlobals.isFavorite(favoriteId())) {
				int maxFavs = AppGlobals.ratingState == 1 ? 6 : 3;

				if (!AppGlobals.premiumEnabled && AppGlobals.favorites.size() >= maxFavs) {
					Intent intent = new Intent(this, PurchaseProPlusView.class);
					intent.putExtra("titleTxt","Premium Features Required");
					intent.putExtra("msg", "The premium version features unlimited Favorites, multiple Notifiers, and unlimited Saved Searches."
							+ "\n\nConsider upgrading to Premium to unlock many new features!");
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					this.startActivityForResult(intent, 9014);
					return;
				}
				
				addToFavorites();
				return;
			}
			else {
				// Removal drops the local entry, queues "DELETE:<id>" for the sync and returns the
				// button to "add to favs".
				AppGlobals.favorites.remove(favoriteId());
				saveFavoriteChange("DELETE:" + favoriteId());
				setContactButtonState(2,0);
			}
			
		    if (toast == null)
		    	toast = Toast.makeText(AdDisplay.this, "", Toast.LENGTH_SHORT);

		    toast.setText(msg);
		    toast.show();
		    return;
		}
		
		if (v.getId() == R.id.map) {
			if (listing.location.length() == 0 || listing.location == null) {
				showAlertDialog(7,"","No posted location", true, false);
				return;
			}
			
			openMap();
			return;
		}
		
		if (v.getId() == R.id.back) {
			finishWithResult();
			return;
		}

		// Prev at index 0 and next at the last listing change nothing else; otherwise the new
		// listing gets fresh contact state and photos and is shown.
		if (v.getId() == R.id.next || v.getId() == R.id.prev) {
			if (AppGlobals.listings == null)
				return;

			if (v.getId() == R.id.prev && listingIndex == 0) {
	            return;
			}

			// The adapter is detached before the index changes so the old listing's pages go away.
			photoPager.setAdapter(null);
			
			if (v.getId() == R.id.prev) {
				listingIndex--;
			}
			else {
				listingIndex++;
			}
		
			// Stepping past the end undoes the increment and returns.
			if (v.getId() == R.id.next && listingIndex >= AppGlobals.listings.size()) {
				listingIndex--;
				return;
			}

			// Each listing starts its own contact lookup.
			contactState = ContactState.notStarted;
			
			AppGlobals.listingIndex = listingIndex;
	      	listing = AppGlobals.listings.get(AppGlobals.listingIndex);

			// handle email links
			if (listing.email.contains("http")) {
				listing.replyUrl = listing.email;
				listing.email = "";
			}
			
	      	if (listing == null)
	      		finish();
			
	      	// Photo state is cleared before refreshListing; tasks still running for the old
	      	// listing drop their results because they compare their captured listing.
	      	clearPhotos();
	      	refreshListing();
			return;
		}

		// In favourites, the favourite button and the saved note both open the note editor filled
		// with the current note.
		if ((v.getId() == R.id.favorites || v.getId() == R.id.savedNoteBackground) && inFavorites) {
        	noteLayout.setVisibility(View.VISIBLE);
        	noteEditText.setText(AppGlobals.favoriteListing.note);
            return;
		}
		
		if (v.getId() == R.id.noteCancel) {
        	noteLayout.setVisibility(View.GONE);
            return;
		}
		
		// Saving the note hides the keyboard, shows or hides the saved note box, persists the
		// favourites and re-lays out so the spacer under the buttons matches.
		if (v.getId() == R.id.add) {
        	noteLayout.setVisibility(View.GONE);
			AppGlobals.favoriteListing.note = noteEditText.getText().toString();

			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(noteEditText.getWindowToken(), 0);

			if (AppGlobals.favoriteListing.note.length() > 0) {
	        	savedNoteScroll.setVisibility(View.VISIBLE);
				savedNoteText.setText(AppGlobals.favoriteListing.note);
			}
			else {
	        	savedNoteScroll.setVisibility(View.GONE);
			}

			ActivityHelper.saveFavorites(this);

	    	updateLayout();
            return;
		}

        if (v.getId() == R.id.flagButton) {
    		// DISPLAY DIALOG with REASON for FLAGGING
    		showFlagDialog();
            return;
        }
        else if (v.getId() == R.id.originalViewButton) {
        	openOriginalPosting();

            return;
        }
	}
	
	/**
	 * Downloads one photo by index. Afterwards it is marked DOWNLOAD_COMPLETE even if the download
	 * failed, so bindPhoto never asks for it again until clearPhotos. A task for a listing no
	 * longer on screen changes nothing.
	 */
	private class PhotoDownloadTask extends AsyncTask<Integer, Void, Integer> {

		// The listing on screen when the download was started.
		private final Listing taskListing = listing;
		
		@Override
		public void onPreExecute() {
		}

		@Override
        public Integer doInBackground(Integer... params) {
			
			int n = params[0];
			
			// Skips the download when the screen is gone or another listing is now shown.
			if (!isDestroyed && taskListing == listing)
				downloadPhoto(n);

			return new Integer(n);
        }

		@Override
        public void onPostExecute(Integer n) {
						
          	if (!isDestroyed && taskListing == listing) {
          		// notifyDataSetChanged makes the pager call getItemPosition for each live page,
          		// which is where a newly arrived bitmap gets drawn.
          		photoAdapter.notifyDataSetChanged();
          		imageStates.put(n, PhotoState.DOWNLOAD_COMPLETE);
          	}

		}		
	}

	/**
	 * Pager adapter for the photos: one page per photo once the listing is downloaded, each a
	 * fresh PhotoFragment holding its index and the total count.
	 */
	public class PhotoPagerAdapter extends FragmentStatePagerAdapter {
	  public PhotoPagerAdapter(FragmentManager fm) {
		  super(fm);
	  }
	  
	  @Override
		public int getCount() {
			int count = getPhotoCount();
			lastPhotoCount = count;

			if (count != lastPhotoCount)
				notifyDataSetChanged();

			return count;
		}
	  
	  @Override
	  public Fragment getItem(int index) {

		  Fragment pb = new PhotoFragment();
		 	Bundle bundle = new Bundle();
		 	bundle.putInt("i_photo", index);
		  bundle.putInt("n_photos", listing.photoUrls.size());
		 	pb.setArguments(bundle);

		  return pb;
	  }
	  
		/**
		 * Used as a hook to draw any page whose bitmap has arrived; the default result from super
		 * keeps the pages in place rather than recreating them.
		 */
		@Override
		public int getItemPosition(Object object) {

			if (object instanceof PhotoFragment) {
				PhotoFragment f = (PhotoFragment)object;
				View fv = f.getView();

				if (fv != null) {
					int i = f.photoIndex;

					if (i != -1 && i < photoBitmaps.size()) {
						if (photoBitmaps.get(i) != null)
							updatePhotoView(i, f, null);
					}
				}
			}

			return super.getItemPosition(object);
		}	  
		
		/**
		 * Called from PhotoFragment.onCreateView. A bitmap already downloaded is drawn at once and
		 * the loading bar stopped; otherwise the index is marked IMG_NEEDED for imageLoadTask
		 * unless it is downloading or complete, so a failed photo stays complete without a bitmap.
		 */
		public void bindPhoto(int i, RelativeLayout layout) {

			boolean photoUpdated = false;

			if (i < photoBitmaps.size()) {
				if (photoBitmaps.get(i) != null) {
					if (layout != null) {
						photoUpdated = true;
						updatePhotoView(i, null, layout);
						
						// getItem builds a new, unattached fragment; with a layout passed in,
						// stopPhotoLoading works only on that layout.
						PhotoFragment f = (PhotoFragment)getItem(i);
						if (f != null)
							f.stopPhotoLoading(layout);
					}
				}
			}
			
			if (!photoUpdated) {
				if (imageStates.containsKey(i)) {
					if (imageStates.get(i) != PhotoState.IMG_DOWNLOADING &&
							imageStates.get(i) != PhotoState.DOWNLOAD_COMPLETE) {
						imageStates.put(i, PhotoState.IMG_NEEDED);
					}
				}
				else {
					imageStates.put(i, PhotoState.IMG_NEEDED);				
				}
				
			}
		}
		
		/**
		 * Draws bitmap i into a page, taken either from a fragment's view or from a layout,
		 * cropping it to the photo area's aspect ratio around its centre and scaling the crop to
		 * fill it. A missing bitmap, zero size or failed crop shows the placeholder symbol
		 * instead.
		 */
		private void updatePhotoView(int i, PhotoFragment f, RelativeLayout layout) {
			ImageView peaceSymbol = null;
			ImageView photoView = null;
			boolean success = true;
			
			if (f != null) {
				View v = f.getView();
				
				if (v != null) {
					peaceSymbol = (ImageView) v.findViewById(R.id.peaceSymbol);
					photoView = (ImageView) v.findViewById(R.id.photoBlockPhoto);
				}
			}
			else if (layout != null) {
				peaceSymbol = (ImageView) layout.findViewById(R.id.peaceSymbol);
				photoView = (ImageView) layout.findViewById(R.id.photoBlockPhoto);
			}
			
			if (peaceSymbol != null && photoView != null) {
				// Cleared first so a failed crop leaves no stale image behind.
				photoView.setImageBitmap(null);

				if (photoBitmaps.get(i) == null) {
					photoView.setImageBitmap(null);
					photoView.setVisibility(View.INVISIBLE);
					peaceSymbol.setVisibility(View.VISIBLE);
				}
				else {
	    			int width = photoBitmaps.get(i).getWidth();
	    			int height = photoBitmaps.get(i).getHeight();
	    			int x = 0;
	    			int y = 0;
	    			if (width > 0 && height > 0) {
		    			float ratio = (float)width / height;
		    			int viewWidth = photoWidth;
		    			int viewHeight = photoHeight;
		    			float viewRatio = (float)viewWidth / viewHeight;
		    			
		    			// Example with a 1080×810 area: a 1200×600 bitmap is too wide, so an
		    			// 800×600 crop from x 200 is used and scaled by 1.35; a 600×1200 bitmap is
		    			// too tall, so a 600×450 crop from y 375 is used.
		    			if (ratio > viewRatio) {
		    				// constrain width
		    				width = (int)((viewRatio * height) + 0.5f);
		    				
		    				if (width > photoBitmaps.get(i).getWidth())
		    					width = photoBitmaps.get(i).getWidth();
		    				
		    				if (width < 1)
		    					width = 1;
		    				
		    				x = (photoBitmaps.get(i).getWidth() - width) / 2;
		    				
		    				if (x + width > photoBitmaps.get(i).getWidth())
		    					x--;
		    				
		    				if (x < 0)
		    					x = 0;
		    			}
		    			else {
		    				// constrain height
		    				height = (int)(((float)width / viewRatio) + 0.5f);
		    				
		    				if (height > photoBitmaps.get(i).getHeight())
		    					height = photoBitmaps.get(i).getHeight();

		    				if (height < 1)
		    					height = 1;
		    				
		    				y = (photoBitmaps.get(i).getHeight() - height) / 2;
		    				
		    				if (y + height > photoBitmaps.get(i).getHeight())
		    					y--;
		    				
		    				if (y < 0)
		    					y = 0;
		    			}
		    			
		    	        // Scales the crop to exactly the area's size in both directions.
		    	        Matrix matrix = new Matrix();
		    	        matrix.postScale((float)viewWidth / width, (float)viewHeight / height);
		    	        
		    	        try {
		    				photoView.setImageBitmap(Bitmap.createBitmap(photoBitmaps.get(i), x, y, width, height, matrix, true));
		    			}
		    			catch (Exception e) {
		    				success = false;
		    			}
	    	        }
	    			else {
	    				success = false;
	    			}
	    			
					photoView.setVisibility(success ? View.VISIBLE : View.INVISIBLE);
					peaceSymbol.setVisibility(success ? View.INVISIBLE : View.VISIBLE);

				}				
			}

			if (f != null)
				f.stopPhotoLoading(null);
		}

	}
	
	/**
	 * Static so the fragment manager can recreate it without an activity reference; it reaches its
	 * adapter through the ViewPager that is its container.
	 */
	public static class PhotoFragment extends Fragment {
		
		public TranslateAnimation loadingAnimation = null;  // used for the photo loading animation
		public int photoIndex = -1;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

			RelativeLayout layout = (RelativeLayout) inflater.inflate(
					R.layout.photo_block, container, false);

			Bundle args = getArguments();
			photoIndex = args.getInt("i_photo");
			int photoCount = args.getInt("n_photos");

			// The counter reads "3 of 5" for index 2 of 5 photos and is hidden when the count is
			// 0.
			if (photoCount == 0) {
				((TextView)layout.findViewById(R.id.photoBlockCounter)).setVisibility(View.INVISIBLE);
			}
			else {
				((TextView)layout.findViewById(R.id.photoBlockCounter)).setVisibility(View.VISIBLE);
				((TextView)layout.findViewById(R.id.photoBlockCounter)).setText(
					new Integer(photoIndex + 1).toString() + " of " + new Integer(photoCount).toString());
			}
			
			// The loading sweep starts before binding, so bindPhoto can stop it at once when the
			// bitmap is already there.
			startPhotoLoading(layout);
			PhotoPagerAdapter adapter = (PhotoPagerAdapter)((ViewPager)container).getAdapter();
			adapter.bindPhoto(photoIndex, layout);
			
			return layout; 
		}

		@Override 
		public void onViewCreated(View view, Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);
	    }

		/**
		 * Runs the same sweep as the listing loading bar, inside this page's layout.
		 */
		public void startPhotoLoading(RelativeLayout layout) {
			
			RelativeLayout indicatorLayout;

			RelativeLayout progressBar = (RelativeLayout) layout.findViewById(R.id.photoLoadingProgressBar);
			indicatorLayout = (RelativeLayout) layout.findViewById(R.id.photoLoadingProgressBarIndicator);
			progressBar.setVisibility(View.VISIBLE);
			progressBar.setBackgroundColor(Color.argb(85, 0, 0, 0));

			loadingAnimation = new TranslateAnimation(
					(int) ((20 * AppUtils.density) + 0.5),
					(int) ((20 * AppUtils.density) + 0.5) + AppUtils.screenWidth,
					0, 0);
			loadingAnimation.setDuration(2000);
			loadingAnimation.setFillAfter(true);
			loadingAnimation.setRepeatCount(-1);
			loadingAnimation.setRepeatMode(Animation.INFINITE);
			indicatorLayout.startAnimation(loadingAnimation);

		}
		
		/**
		 * Uses the passed layout when given, else the fragment's own view. The sweep stops, the
		 * bar turns red and fades out over 500 ms, then is hidden and its background reset.
		 */
		public void stopPhotoLoading(final RelativeLayout layout) {

			RelativeLayout indicatorLayout;

		    if (loadingAnimation != null)
		    	loadingAnimation.cancel();
		    
		    if (getView() == null && layout == null)
		    	return;
			
			RelativeLayout progressBar = layout == null ?
					(getView() == null ? null : (RelativeLayout) getView().findViewById(R.id.photoLoadingProgressBar)) :
					(RelativeLayout) layout.findViewById(R.id.photoLoadingProgressBar);
			indicatorLayout = layout == null ?
					(getView() == null ? null : (RelativeLayout) getView().findViewById(R.id.photoLoadingProgressBarIndicator)) :
					(RelativeLayout) layout.findViewById(R.id.photoLoadingProgressBarIndicator);

			if (progressBar != null && indicatorLayout != null) {
				indicatorLayout.clearAnimation();
				progressBar.setBackgroundColor(Color.argb(255, 170, 0, 0));				
				AlphaAnimation fade = new AlphaAnimation(1, 0);				
				fade.setDuration(500);

				fade.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationEnd(Animation animation) {
					    // Looked up again at the end of the fade, since the fragment's view may
					    // have gone by then.
					    RelativeLayout progressBar = layout == null ?
								(getView() == null ? null : (RelativeLayout) getView().findViewById(R.id.photoLoadingProgressBar)) :
								(RelativeLayout) layout.findViewById(R.id.photoLoadingProgressBar);
							
						if (progressBar != null) {
							progressBar.clearAnimation();
						    progressBar.setBackgroundColor(Color.parseColor("#29000000"));
						    progressBar.setVisibility(View.GONE);
						}
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationStart(Animation animation) {
					}
				});
				progressBar.startAnimation(fade);
			}			
		}
	}

	/**
	 * Looks up the platform's "status_bar_height" dimension; 0 when the resource is not found.
	 */
	public int getStatusBarHeight() { 
	      int result = 0;
	      int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
	      
	      if (resourceId > 0) {
	          result = getResources().getDimensionPixelSize(resourceId);
	      } 
	      
	      return result;
	}
	
	/**
	 * Starts the display of listings[listingIndex]: it resets the opener timing, scrolls the text
	 * to the top, rebuilds the pager, updates the counter, navigation and favourite button, and
	 * marks the listing viewed. It then either shows the listing at once or starts its download
	 * and waits.
	 */
	public void refreshListing() {
		
		// The opener delay is measured from this moment for each listing.
		openedAt = System.currentTimeMillis();
		delayedShowPending = false;
		openerHidden = false;

		delayElapsed = false;
		openerReady = false;
		setOpenerVisible(false);
		startAdDelay();
		textScrollView.smoothScrollTo(0, 0);

		refreshPhotos();
		
		// indicate what listing number we're on
		titleText.setText("" + (listingIndex + 1) + " / " + listingCount);

		updateNavButtons();
		
		// prevent failure
		if (listingCount == 0 || listing == null || listing.url == null)
			finish();
		
		// Favorite button: 0 "add to favs", or 1 "unfavorite" when the posting is already saved. In
		// favorites mode it is 2, "add note".
		if (!inFavorites) {
			// The button reflects whether the posting id is already among the favourites.
			boolean isFavorite = listing != null && listing.url != null && AppGlobals.isFavorite(favoriteId());
			
			if (isFavorite == false)
				setContactButtonState(2,0);
			else
				setContactButtonState(2, 1);
		}
		else {
			setContactButtonState(2, 2);
		}
		
		if (listing != null && listing.url != null) {
			ActivityHelper.markAsViewed(listing.url, this, false);
		}
		
		dataLoaded = false;

		// start UI loop with a forced run to get updates to
		// layout and data along an immediate schedule
		// -then- decide if we should start the asynctask
		if (listing != null && listing.url != null) {
			
			// A listing not yet downloaded starts the polling loop and the loading bar; its
			// download starts unless one is already running, and showListing is left to
			// adCheckTask or the broadcast.
			if (listing.downloaded == false) {
				adCheckTask.run();
				startLoadingAnimation();
			}
			
			if (listing.downloaded == false && listing.downloading == false) {
				listing.download(getApplicationContext(), AppGlobals.isEnabled(AppGlobals.settings.browser.external));
				return;
			}
			
			if (listing.downloaded == false)
				return;
		}
		
		// Reached for a downloaded listing, or one with no URL.
		showListing();
	}

	/**
	 * When the external-browser setting is on and openInBrowser returns true, nothing more
	 * happens; otherwise the in-app OriginalPosting screen opens.
	 */
	public void openOriginalPosting() {
		// DISPLAY original posting screen
		if (AppGlobals.isEnabled(AppGlobals.settings.browser.external) &&
				AppGlobals.openInBrowser(listing.url, this))
			return;

		Intent intent = new Intent(this, OriginalPosting.class);
		intent.putExtra("url", listing.url);
		startActivity(intent);
	}
	
	/**
	 * Stops and forgets the sweep from startLoadingAnimation and hides its bar; safe to call when
	 * none is running.
	 */
	public void hideLoadingAnimation() {
		RelativeLayout indicatorLayout;

	    if (loadingAnimation != null) {
	    	loadingAnimation.cancel();
	    	loadingAnimation = null;
	    }
	    
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.listingLoadingProgressBar);
		indicatorLayout = (RelativeLayout) findViewById(R.id.listingLoadingProgressBarIndicator);
		
		if (layout == null || indicatorLayout == null) {
			return;
		}

		indicatorLayout.clearAnimation();

		layout.setVisibility(View.GONE);
	}
	
	/**
	 * "&#x0024;" in the price becomes "$". Users who are not premium get the share footer
	 * appended.
	 */
	public void shareText() {
		String s = "\n"+ "\n" +
				AppGlobals.fromHtml(listing.title).toString() +
				" - " + listing.price.replace("&#x0024;", "$") + "\n" +
				listing.url;

		if (!AppGlobals.premiumEnabled) {
			s += "\n\n" + AppGlobals.getShareFooter(true, this);
		}

		sendText("",s);
	}

	/**
	 * The same text as shareText with "Re: " in front, addressed to the poster's phone.
	 */
	public void textPoster() {
		String s = "\n"+ "\n" +
				"Re: " + AppGlobals.fromHtml(listing.title).toString() +
				" - " + listing.price.replace("&#x0024;", "$") + "\n" +
				listing.url;

		if (!AppGlobals.premiumEnabled) {
			s += "\n\n" + AppGlobals.getShareFooter(true, this);
		}
		
		sendText(listing.phone, s);
	}

	@TargetApi(19)
	public void sendText(String phoneNumber, String txtMsg) {
		Intent sendIntent;

        // The number is URI-encoded into an "sms:" address; shareText passes an empty number,
        // leaving the recipient to the user.
        sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + Uri.encode(phoneNumber)));
        sendIntent.setType("vnd.android-dir/mms-sms");
        sendIntent.putExtra("address", phoneNumber);
        sendIntent.putExtra("sms_body", txtMsg);
	    
        // A device with no app for the intent gets a toast instead of a crash.
        try {
        	startActivity(sendIntent);
        }
        catch (Exception e) {
    		if (toast == null)
    			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

        	toast.setText("Texting is not supported on this device");
		    toast.show();	    
        }
	}

	/**
	 * Needs permission 1 from AppGlobals.checkPermission; ACTION_CALL dials straight away, and
	 * failures are ignored.
	 */
	public void callPoster() {
		
		if (!AppGlobals.checkPermission(this, 1)) {
			return;
		}
		
		try {
		    Intent intent = new Intent(Intent.ACTION_CALL);
		    intent.setData(Uri.parse("tel:" + listing.phone));
			startActivity(intent);
		}
		catch (Exception e) {
		}
	}
	
	/**
	 * A reply goes to the in-app EmailTemplate with the poster's address and "Re:" subject; a
	 * forward opens the system chooser with no recipient and a "Fwd:" subject. The body is the
	 * listing URL, plus the share footer for users who are not premium.
	 */
	public void sendEmail(boolean isReply) {

		if (isReply && listing.email.equals("")) {
			showAlertDialog(5,"","No posted email address", true, false);
			return;
		}

		String toAddress = isReply ? listing.email : "";
		String subject = isReply ?
				"Re: " + AppGlobals.fromHtml(listing.title).toString() :
				"Fwd: " + AppGlobals.fromHtml(listing.title).toString();

		String emailBody =
				"\n"+ "\n"+ listing.url;

		if (!AppGlobals.premiumEnabled) {
			emailBody += "\n\n" + AppGlobals.getShareFooter(true, this);
		}
		
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("message/rfc822");

		intent.putExtra(Intent.EXTRA_EMAIL, new String[]{toAddress});
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, emailBody);

		if (!isReply) {
			try {
				startActivity(Intent.createChooser(intent, "Send mail..."));
			} catch (ActivityNotFoundException ex) {
				if (toast == null)
					toast = Toast.makeText(AdDisplay.this, "", Toast.LENGTH_SHORT);

				toast.setText("Email not supported");
				toast.show();
			}
		}
		else {
			openEmailTemplate(toAddress + "-==!==-" + subject +
					"-==!==-" + emailBody);  
		}

	}

	/**
	 * Recomputes the photo size for the new orientation and rebuilds the pager and layout.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		computeLayoutSizes();
		refreshPhotos();
		// The header starts clear in portrait, matching the scroll back to the top below.
		headerLayout.setAlpha(isLandscape ? 1 : 0);
		textScrollView.smoothScrollTo(0, 0);
		// delayElapsed is already set for this listing, so this call goes on to schedule the
		// opener.
		startAdDelay();
	}
	
	/**
	 * Stores the index and mode in AppGlobals and returns no object.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		if (!inFavorites)
			AppGlobals.listingIndex = listingIndex;
		
		AppGlobals.inFavorites = inFavorites;
		return null;
	}
	
	/**
	 * Portrait uses the full screen width and 45% of the screen height, e.g. 864 px of 1920.
	 * Landscape uses half of AppUtils.screenHeight for the width and AppUtils.screenWidth less 52
	 * dp and the status bar for the height.
	 */
	private void computeLayoutSizes() {

		isLandscape = getResources().getConfiguration().orientation !=
				Configuration.ORIENTATION_PORTRAIT;
		
		photoHeight = isLandscape ?
				(AppUtils.screenWidth - AppGlobals.dpToPx(52) - getStatusBarHeight()) : 
					(int)((AppUtils.screenHeight) * photoHeightRatio);
		photoWidth = isLandscape ?
				(int)((AppUtils.screenHeight) * photoWidthRatio) :
					AppUtils.screenWidth;
	}

	/**
	 * Handles choices from dialogs opened by showAlertDialog, whose tags are "alert:<id>";
	 * cancelled dialogs and other tags are ignored.
	 */
	@Override
	public void onResult(final String tag, boolean isCancelled, final CharSequence selection) {
		
		if (isCancelled || tag.startsWith("alert:") == false)
			return;
		
		int eventId = -1;
		
		try {
			// Example: "alert:10" gives 10; a tag that fails to parse leaves −1 and returns.
			eventId = Integer.parseInt(tag.split(":")[1]);
		}
		catch (Exception e) {
		}
		
		if (eventId < 0)
			return;
		
		switch (eventId) {
		// Share menu: each choice is matched by its first word.
		case 9:
			if (selection.toString().startsWith("Email")) {
				sendEmail(false);
			} else if (selection.toString().startsWith("Text")) {
				shareText();
			} else if (selection.toString().startsWith("Original")) {
				openOriginalPosting();
			}

			break;

		// Rating prompt: the selection is "embeddedButton:<view id>".
		case 22:
			if (selection.toString().startsWith("embeddedButton:") == false)
				break;

			int buttonId = -1;

			try {
				buttonId = Integer.parseInt(selection.toString().replace("embeddedButton:", ""));
			} catch (Exception e) {
			}

			// ratingState 1 also raises the free favourites limit in onClick from 3 to 6.
			if (buttonId == R.id.rate5StarBtn)
				AppGlobals.ratingState = 1;  // rate app
			else if (buttonId == R.id.maybeLaterBtn)
				AppGlobals.ratingState = 0;  // maybe later
			else
				AppGlobals.ratingState = -2;  // no thanks

			AppGlobals.lastRatingPromptTime = System.currentTimeMillis();
			ActivityHelper.saveSettings(this);

			if (buttonId == R.id.rate5StarBtn) {
				String url = "market://details?id=" + getPackageName();
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(intent);
				} catch (Exception e) {
				}
			}

			break;

		// The codes 28 and 9 are looked up in the listing's flag links by flagPosting.
		case 1:
			if (selection.toString().startsWith("prohibited")) {
				flagPosting(28);
			} else if (selection.toString().startsWith("best")) {
				flagPosting(9);
			}
			break;

		case 10:
			if (selection.toString().startsWith("Call")) {
				callPoster();
			}
			else if (selection.toString().startsWith("Text")) {
				textPoster();
			}
			
			break;
		}
	}
	
	private void addDetailRow(RelativeLayout parent, int counter, String name, String attr) {
        int holderId = 887700 + counter;
        int maxLabelWidth = AppGlobals.dpToPx(120);
        TextView t;
		RelativeLayout holder = new RelativeLayout(this);
		holder.setId(holderId);
		RelativeLayout.LayoutParams lpr = new RelativeLayout.LayoutParams(
	            RelativeLayout.LayoutParams.FILL_PARENT,
	            RelativeLayout.LayoutParams.WRAP_CONTENT
	            );
		
		if (counter > 0) {
			lpr.addRule(RelativeLayout.BELOW, holderId - 1);
		}
		holder.setLayoutParams(lpr);
		int padding = AppGlobals.dpToPx(5); 
		holder.setPadding(padding,padding,padding,padding);
		parent.addView(holder);

		// The label column is 120 dp wide, capped at a third of the screen.
		if (maxLabelWidth > AppUtils.screenWidth / 3)
			maxLabelWidth = AppUtils.screenWidth / 3;

		t = new TextView(this);
		t.setId(888800);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(maxLabelWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
		t.setGravity(Gravity.LEFT);
		t.setGravity(Gravity.TOP);
		t.setLayoutParams(lp);
		t.setTextColor(Color.argb(255, 128, 128, 128));
		t.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		t.setText(name);
		holder.addView(t);
		
		RelativeLayout valuesHolder = new RelativeLayout(this);
		lpr = new RelativeLayout.LayoutParams(
	            RelativeLayout.LayoutParams.FILL_PARENT,
	            RelativeLayout.LayoutParams.WRAP_CONTENT
	            );
		lpr.addRule(RelativeLayout.RIGHT_OF, t.getId());
		valuesHolder.setLayoutParams(lpr);
		valuesHolder.setGravity(Gravity.LEFT);
		valuesHolder.setGravity(Gravity.TOP);
		holder.addView(valuesHolder);

		// values are "###"-separated, each "text=!=clickable"
		String[] attrs = attr.split("###");
		// counter is reused to number the value lines from 1.
		counter = 0;

		for (String a : attrs) {
			String[] s = a.split("=!=");

			// A line without exactly one "=!=" is skipped.
			if (s.length == 2) {
				boolean clickable = s[1].equals("1");
				a = s[0];
				counter++;

				t = new TextView(this);
				lp = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.FILL_PARENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT
						);
				
				// Each line after the first sits 5 dp below the one before.
				if (counter > 1) {
					lp.addRule(RelativeLayout.BELOW, 888800 + counter - 1);
					lp.setMargins(0, AppGlobals.dpToPx(5), 0, 0);
				}
				
				t.setId(888800 + counter);
				t.setLayoutParams(lp);
				t.setGravity(Gravity.LEFT);
				t.setGravity(Gravity.TOP);
				t.setTextColor(Color.argb(255, 0, 0, 0));
				t.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
				
				// "label:::value" is shown as a gray "label:" and a black value; the -1 limit
				// keeps an empty value.
				if (a.contains(":::")) {
					String[] pair = a.split(":::", -1);
					t.setText(AppGlobals.fromHtml("<font color=#555555>" + pair[0] + ":</font> <font color=#000000>" + pair[1] + "</font>"));
				}
				else
					t.setText(a);
				
				valuesHolder.addView(t);
				
				if (clickable) {
					t.setTextColor(AppGlobals.getLinkColor(this));
					t.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The value's parent is valuesHolder and its parent the row, where the
							// label with id 888800 names the row for handleDetailClick.
							RelativeLayout holder = (RelativeLayout)v.getParent().getParent();

			    			TextView titleText = (TextView)holder.findViewById(888800);

			    			if (titleText != null)
			    				handleDetailClick(titleText.getText().toString(), ((TextView)v).getText().toString());
						}
					});
				}
			}
		}
						
	}
	
	/**
	 * Acts on a clicked detail row by its label: Contact starts the lookup with action 6, Email
	 * opens the reply, Phone the Call/Text dialog and Location the map. onPostExecute replays no
	 * action for 6, so the lookup only refreshes the rows and buttons.
	 */
	private void handleDetailClick(String title, String text) {
		
		if (title.startsWith("Contact") && text.startsWith("email / phone")) {
			pendingContactAction = 6; // contact action for both
			startContactLookup();
			return;
		} else if (title.startsWith("Email")) {
			sendEmail(true);
		} else if (title.startsWith("Phone")) {
			String phoneStr = listing.phone.equals("") ? "" : PhoneNumberUtils.formatNumber(listing.phone);
			showAlertDialog(10,"Call / Text Poster","Call " + phoneStr + "::Text " + phoneStr, false, true);
			return;
		} else if (title.startsWith("Location")) {
			openMap();
			return;
		}
	}

	/**
	 * Gives the photo pages a shrink-and-fade effect during swipes.
	 */
	public class ZoomPageTransformer implements ViewPager.PageTransformer {
	    private static final float MIN_SCALE = 0.9f;
	    private static final float MIN_ALPHA = 0.65f;

	    @Override
	    public void transformPage(View view, float position) {
	        int pageWidth = view.getWidth();
	        int pageHeight = view.getHeight();

	        // Pages more than one width away are hidden.
	        if (position < -1f || position > 1f) {
	            view.setAlpha(0f);
	        } else if (position <= 1f) { // [-1,1]
	            // Modify the default slide transition to shrink the page as well
	            float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
	            // Scale falls from 1 to 0.9 within a tenth of a page and the alpha from 1 to 0.65:
	            // position 0.05 gives scale 0.95 and alpha 0.825. The shift moves a shrunk page
	            // back toward the centre.
	            float vertMargin = pageHeight * (1 - scaleFactor) / 2;
	            float horzMargin = pageWidth * (1 - scaleFactor) / 2;
	            if (position < 0) {
	                view.setTranslationX(horzMargin - vertMargin / 2);
	            } else {
	                view.setTranslationX(-horzMargin + vertMargin / 2);
	            }

	            // Scale the page down (between MIN_SCALE and 1)
	            view.setScaleX(scaleFactor);
	            view.setScaleY(scaleFactor);

	            // Fade the page relative to its size.
	            view.setAlpha(MIN_ALPHA + (scaleFactor - MIN_SCALE) /
	                    (1 - MIN_SCALE) * (1 - MIN_ALPHA));
	        }
	    }
	}

	/**
	 * Runs on a PhotoDownloadTask thread: it reads photo i into memory, decodes its bounds, picks
	 * a power-of-two sample size and decodes the bitmap.
	 */
	public void downloadPhoto(int i) {
		
		// Captured so the result is stored only if the same listing is still on screen afterwards.
		Listing target = listing;

		if (i < 0 || i >= target.photoUrls.size())
			return;
		
		URL url;
		BufferedInputStream bis = null;
		OutputStream os = null;
		
		String photoStr = target.photoUrls.get(i);
		
		if (photoStr.length() == 0)
			return;
		
		try {
		    url = new URL(photoStr);
		    bis = new BufferedInputStream(url.openStream(), 4096);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			os = new BufferedOutputStream(baos, 4096);
	    	
			AppGlobals.copyStream(bis, os);
			os.flush();
			
			byte[] data = baos.toByteArray();
	    	int sampleSize = 1;

    		// The limit is twice the larger screen side: 3840 px on a 1080×1920 screen.
    		int maxDimension = Math.max(AppUtils.screenWidth, AppUtils.screenHeight);
    		maxDimension = maxDimension * 2;

        	BitmapFactory.Options bmpOptions = new BitmapFactory.Options();
        	bmpOptions.inJustDecodeBounds = true;
	    	BitmapFactory.decodeByteArray(data, 0, data.length, bmpOptions);
	    	
	    	// double the sample size while the image stays well above twice the larger screen side
	    	while (bmpOptions.outWidth / sampleSize / 2 >= maxDimension &&
	    			bmpOptions.outHeight / sampleSize / 2 >= maxDimension)
	    	{
	    		sampleSize = sampleSize * 2;
	    	}
	    	
        	// Example with a limit of 3840: an 8000×8000 image gets sample 2 and decodes to
        	// 4000×4000; a 4000×3000 image keeps sample 1 because both sides must be large.
        	BitmapFactory.Options bmpOptions2 = new BitmapFactory.Options();
        	bmpOptions2.inSampleSize = sampleSize;
        	bmpOptions2.inPurgeable = true;

	    	Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, bmpOptions2);

	    	// Kept only if the same listing is still on screen.
	    	if (target == listing)
	    		photoBitmaps.set(i, bitmap);
		    
		} catch (Exception e) {
			// Any exception leaves the bitmap slot null, so the page shows the placeholder.
			System.gc();
		}
		finally {
			AppGlobals.closeQuietly(bis);
			AppGlobals.closeQuietly(os);
		}
    }

	/**
	 * Sends one GET to a flag URL in the background; the response is ignored.
	 */
	private class FlagSubmitTask extends AsyncTask<String, Void, String> {

		@Override
		public String doInBackground(String... arg0) {

			String flagUrl = arg0[0];
			
			// A value without "http" is not requested.
			if (!flagUrl.contains("http"))
				return "";

        	// do http call
			
			Http.get(flagUrl, AppGlobals.userAgent, "\n");
			
			return "";
	    }
		
	}

	private void flagPosting(int flag) {
		// send flag off
		String flagTxt = "" + flag;
		// flagLinks holds entries separated by ":#:", each "code=!=url", e.g.
		// "28=!=<url>:#:9=!=<url>".
		String[] s = listing.flagLinks.split(":#:");

		for (String ss : s) {
			if (ss.contains("=!=")) {
		    	String[] parts = ss.split("=!=");

		    	if (parts.length != 2)
		    		continue;

		    	String code = parts[0];
		    	String url = parts[1];
		    	
				// Every entry whose code matches gets its own request.
				if (flagTxt.equals(code)) {
					new FlagSubmitTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
				}
			}			
		}

		// The thank-you dialog shows even when no entry matched.
		showAlertDialog(0,"Thanks for flagging (or nominating for best of)!",
				"If you flagged by mistake - don't worry, it takes more than one flag to affect a posting. " +
				"Over 15% of all craigslist postings are removed through community flagging. 98-99% of postings removed " +
				"are in violation of the craigslist terms of use. On behalf of your fellow craigslist users, thanks for " +
				"taking the time to flag!", true, false);
	}
	
	/**
	 * Passes every photo URL joined with "-:-" and the tapped index to the gallery.
	 */
	public void openPhotoGallery(int photoIndex) {		
		String imgUrls = StringUtils.join(listing.photoUrls, "-:-");

		Intent intent = new Intent(this, PhotoGallery.class);
		intent.putExtra("url_list", imgUrls);
		intent.putExtra("starting_photo", photoIndex);
		
		startActivity(intent);
	}

	/**
	 * The string is built by sendEmail, its three fields joined with "-==!==-".
	 */
	private void openEmailTemplate(String emailDataStr) {
		Intent intent = new Intent(this, EmailTemplate.class);
		intent.putExtra("emailDataStr", emailDataStr);
		startActivity(intent);
	}
	
	/**
	 * The id the favourites keep a listing under: "bike7" for "https://<listingHost>/l/bike7/",
	 * else the listing's url.
	 */
	private String favoriteId() {
		Matcher m = Pattern.compile("/l/([^/]+)/$").matcher(listing.url);
		return m.find() ? m.group(1) : listing.url;
	}

	/**
	 * Queues the change (e.g. "DELETE:bike7") for the favourites sync, saves and asks for the sync.
	 */
	private void saveFavoriteChange(String change) {
		AppGlobals.pendingFavoriteChanges.put(favoriteId(), change);
		ActivityHelper.saveFavorites(this);
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("SyncFavorites"));
	}

	/**
	 * Keeps the listing as the favourites screen's record ("id:bike7=_#ts:...=_#tt:Road bike=_#pr:250=_#..."),
	 * saves, switches the button to "unfavorite" and plays the star burst.
	 */
	private void addToFavorites() {
		app.listing.Listing saved = new app.listing.Listing("");
		saved.postingId = favoriteId();
		saved.title = listing.title;
		// Keeps only the price's digits: "$1,250" becomes "1250".
		saved.price = listing.price.replaceAll("[^0-9]", "");
		saved.location = listing.location;
		String record = saved.serialize("", listing.note);
		AppGlobals.favorites.put(favoriteId(), record);
		saveFavoriteChange("UPDATE:" + record);
		setContactButtonState(2,1);
		showStarAnimation();
	}
	
	/**
	 * Tags the dialog "alert:<id>" so onResult can tell which dialog answered; an exception from
	 * show is swallowed.
	 */
	private void showAlertDialog(int id, String titleTxt, String msgTxt, boolean noCancelButton, boolean twoButtons) {
		AlertDialogFragment frag = AlertDialogFragment.newMessageAlert(titleTxt, msgTxt, noCancelButton, twoButtons);

		try	{
			frag.show(getSupportFragmentManager().beginTransaction(), "alert:" + id);
		}
		catch (Exception ex) {
		}
	}
	
	/**
	 * Buttons 0 call/text, 1 email and 3 map show the coloured icon and are enabled only for state
	 * 1; any other state shows the gray icon and disables them. Button 2 only switches icon and
	 * text: 0 "add to favs", 1 "unfavorite", 2 "add note".
	 */
	private void setContactButtonState(int buttonNum, int state) {
		
		if (buttonNum == 0) {
			((ImageView)findViewById(R.id.callTextIcon)).setVisibility(state == 1 ? View.VISIBLE : View.INVISIBLE);
			((ImageView)findViewById(R.id.callTextIconGray)).setVisibility(state == 1 ? View.INVISIBLE : View.VISIBLE);
			((Button)findViewById(R.id.callText)).setEnabled(state == 1 ? true : false);
		}
		else if (buttonNum == 1) {
			((ImageView)findViewById(R.id.emailIcon)).setVisibility(state == 1 ? View.VISIBLE : View.INVISIBLE);
			((ImageView)findViewById(R.id.emailIconGray)).setVisibility(state == 1 ? View.INVISIBLE : View.VISIBLE);
			((Button)findViewById(R.id.email)).setEnabled(state == 1 ? true : false);
		}
		else if (buttonNum == 2) {
			((ImageView)findViewById(R.id.favsIcon)).setVisibility(state == 0 ? View.VISIBLE : View.INVISIBLE);
			((ImageView)findViewById(R.id.favsIconYellow)).setVisibility(state == 1 ? View.VISIBLE : View.INVISIBLE);
			((ImageView)findViewById(R.id.favsIconNote)).setVisibility(state == 2 ? View.VISIBLE : View.INVISIBLE);
			if (state == 0) {
				((TextView)findViewById(R.id.favsText)).setText("add to favs");
			}
			if (state == 1) {
				((TextView)findViewById(R.id.favsText)).setText("unfavorite");				
			}
			if (state == 2) {
				((TextView)findViewById(R.id.favsText)).setText("add note");
			}
		}
		else if (buttonNum == 3) {
			((ImageView)findViewById(R.id.mapIcon)).setVisibility(state == 1 ? View.VISIBLE : View.INVISIBLE);
			((ImageView)findViewById(R.id.mapIconGray)).setVisibility(state == 1 ? View.INVISIBLE : View.VISIBLE);
			((Button)findViewById(R.id.map)).setEnabled(state == 1 ? true : false);
		}
	}
	
	/**
	 * The spacer under the bottom buttons is 60 dp, plus the saved note box's height when that box
	 * is shown in favourites.
	 */
	private void updateBottomButtonsHeight() {
		
		RelativeLayout layout = (RelativeLayout) textScrollView.findViewById(R.id.underBottomButtons);
		
		if (layout == null)
			return;
		
		int buttonsHolderHeight = AppGlobals.dpToPx(60);
		
		if (inFavorites && layout != null && savedNoteScroll != null && savedNoteScroll.getVisibility() == View.VISIBLE) {
			buttonsHolderHeight += savedNoteScroll.getLayoutParams().height;
		}

		layout.getLayoutParams().height = buttonsHolderHeight;

	}
	
	/**
	 * Creates the adapter only if none exists, resizes the pager and its backing layout to the
	 * current photo size, and notifies the adapter so arrived bitmaps are drawn.
	 */
	private void updatePhotoPager() {
		
		if (photoPager == null)
			return;
		
		if (photoAdapter == null) {
			photoAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
			if (this.getPhotoCount() > 0) {
				photoPager.setAdapter(photoAdapter);
			}
		}
		
		photoPager.getLayoutParams().width = photoWidth;
		photoPager.getLayoutParams().height = photoHeight;
		photoContainer.getLayoutParams().width = photoWidth;
		photoContainer.getLayoutParams().height = photoHeight;
		lastSwipeTime = System.currentTimeMillis();
		photoAdapter.notifyDataSetChanged();
	}
	
	/**
	 * notStarted becomes loading in onPreExecute and finished in onPostExecute; next/prev and a
	 * cancelled recaptcha set it back to notStarted.
	 */
	enum ContactState {
		notStarted,
		loading,
		finished
	}
	
	/**
	 * NEEDED is set by bindPhoto, DOWNLOADING when a task starts, and DOWNLOAD_COMPLETE when it
	 * ends, whether or not a bitmap arrived.
	 */
	enum PhotoState {
		IMG_NEEDED,
		IMG_DOWNLOADING,
		DOWNLOAD_COMPLETE
	}
}
