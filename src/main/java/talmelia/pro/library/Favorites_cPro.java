/*
 * Shows the user's saved listings as a vertical list that is rebuilt from the shared favorites map
 * and its pending-change map, newest timestamp first. Each listing is one string of
 * two-character-key fields split on "=_#", and the binding, email, id and photo helpers each parse
 * it again with the same patterns. On create and on every resume, reloadListings refills the
 * listings field and the adapter is notified on the main thread. If a sync is running, a WaitTask
 * polls until it ends before the loading overlay is hidden. A row's favorite button marks it
 * removed or restores it, then writes both global maps, saves them and broadcasts a sync request.
 * An empty list finishes the screen.
 */
package talmelia.pro.library;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.core.AlertDialogFragment;
import app.core.AppUtils;
import app.core.BackgroundTask;
import app.core.DialogResultListener;
import app.core.SettingsStore;


import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.GlideException;

import com.bumptech.glide.request.target.Target;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.r0adkll.slidr.model.SlidrInterface;
import com.r0adkll.slidr.Slidr;
import com.r0adkll.slidr.model.SlidrConfig;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.core.SpacingDecoration;
import talmelia.pro.library.commons.ActivityHelper;
import talmelia.pro.library.commons.AppGlobals;

public class Favorites_cPro extends FragmentActivity implements View.OnClickListener, DialogResultListener {

	RecyclerView recyclerView = null;
	LinearLayoutManager layoutManager = null;
	ListingAdapter adapter;
	/**
	 * Raw listing strings in display order; an adapter position is an index into this list, so it
	 * must only be replaced through reloadListings.
	 */
	ArrayList listings = new ArrayList();
	/**
	 * Holds the interface returned when swipe-to-dismiss is attached in onCreate.
	 */
	SlidrInterface loader;
	/**
	 * Volatile because WaitTask's background loop reads it while onDestroy sets it on the main
	 * thread.
	 */
	volatile boolean destroyed = false;

	/**
	 * Ids the user has marked removed on this screen; only the keys matter. Those rows stay listed
	 * with an overlay until the next reload, so a second tap can restore them.
	 */
	HashMap pendingRemovals = new HashMap();
	private boolean paused = false;
	int pendingCount = 0;

	private ArrayList cachedRows = new ArrayList();
	/**
	 * Fallback image host, picked at random in onCreate and used whenever a listing's photo host
	 * does not contain ".com".
	 */
	String host = "";
	/**
	 * Thumbnail size in pixels, passed to Glide as the override size for each row image.
	 */
	int imageWidth = AppUtils.dpToPx(120);
	int imageHeight = AppUtils.dpToPx(100);

	/**
	 * Refills the shared AppUtils.listingIds with each listing's id in the current display order,
	 * so index i lines up with the position handed to the detail screen.
	 */
	private void rebuildIdList() {
		AppUtils.listingIds.clear();
		String[] parts;
		Pattern pattern2;
		Matcher matcher2;
		String key;
		String listingId = "";
		for (int i=0, len0=listings.size(); i<len0; i++) {
			listingId = "";
			parts = ((String)listings.get(i)).split("=_#");
			// Matches exactly two alphanumeric key characters, a colon and a non-empty value; a
			// field with an empty value yields no match.
			pattern2 = Pattern.compile("^([a-zA-Z0-9]{2}):(.+?)$");
			for (int i2=0, len2=parts.length; i2<len2; i2++) {
				matcher2 = pattern2.matcher(parts[i2]);
				// If a listing had several id fields, the last one wins; a listing with none still
				// adds "" so later positions stay aligned.
				while (matcher2.find()) {
					key = matcher2.group(1);
					if ("id".equals(key)) {
						listingId = matcher2.group(2);
					}
				}
			}
			AppUtils.listingIds.add(listingId);
		}
	}

	/**
	 * The fragment tag "alert:"+callback lets onResult tell which alert closed; any exception from
	 * showing it is swallowed, so the alert just does not appear.
	 */
	private void showAlert(int callback, String title, String msg, boolean showCloseButton, boolean useMainCloseFunctionality) {
		DialogFragment alert = AlertDialogFragment.newMessageAlert(title, msg, showCloseButton, useMainCloseFunctionality);
		try {
			alert.show(getSupportFragmentManager().beginTransaction(), "alert:"+callback);
		} catch (Exception ex) {
		}
	}

	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	private void emailFavorites() {
		// With nothing saved, an alert with callback 6 is shown and no email intent is built.
		if (listings.size() < 1) {
			showAlert(6, "", "Your Favorites are empty. Nothing to email...", true, false);
			return;
		}

		// The plain-text and HTML bodies grow in step, one block per listing.
		String text = "\n";
		String html = "<br>";
		String[] parts;
		Pattern mainPattern;
		Matcher mainMatcher;
		String key, val, title, price, category, phone, listingId;
		String[] phoneparts;

		for (int i=0, len0=listings.size(); i<len0; i++) {

			parts = ((String)listings.get(i)).split("=_#");

			mainPattern = Pattern.compile("^([a-zA-Z0-9]{2}):(.+?)$");

			title = "";
			price = "";
			category = phone = "";
			for (int i2=0, len2=parts.length; i2<len2; i2++) {
				mainMatcher = mainPattern.matcher(parts[i2]);
				while (mainMatcher.find()) {
					key = mainMatcher.group(1);
					val = mainMatcher.group(2);
					if ("tt".equals(key)) title = AppUtils.unescapeText(val);
					// A price of "0" counts as no price, so it is left empty.
					if ("pr".equals(key) && !"0".equals(val)) { price = val; }
					if ("ct".equals(key)) category = val;
					if ("ph".equals(key)) phone = val;
				}
			}
			// Categories starting with "ppp" keep the bare price; any other category gets a dollar
			// sign, e.g. pr:250 with ct:sss becomes "$250".
			if (!category.startsWith("ppp") && price.length() > 0) price = "$" + price;

			// The ph field holds "count:host", e.g. "3:somehost.com" gives three photo URLs;
			// anything without exactly two non-empty parts gives no images.
			phoneparts = phone.split(":");
			ArrayList<String> images = new ArrayList<String>();
			listingId = listingId(i);
			int maxPhone = 0;
			if (phoneparts.length == 2 && !"".equals(phoneparts[0]) && !"".equals(phoneparts[1])) {
				// The extra arguments bound the photo count, here to at most four.
				maxPhone = AppUtils.parseIntSafe(phoneparts[0], 0, 0, 4);
				for (int phoneCounter=1; phoneCounter<=maxPhone; phoneCounter++) {
					String finalHost = phoneparts[1];
					if (!finalHost.contains(".com")) {
						finalHost = host;
					}
					String imageUrl = "";
					// Ordinary ids get one URL per photo ending in "<n>w"; ids starting "dt_" get
					// a folder-style URL on a host chosen by AppUtils.imageHostFor, which does not
					// depend on the counter.
					if (!listingId.startsWith("dt_")) {
						imageUrl = "https://" + finalHost + "/ph/" + listingId + "/" + phoneCounter + "w";
					} else {
						int fileNum = AppUtils.parseIntSafe(listingId.replace("dt_", ""), 0, 0, 2147483647);
						// The folder is the last four digits, zero-padded: dt_123456 gives 123456
						// and "3456", dt_42 gives 42 and "0042".
						int fileFolder = fileNum % 10000;
						String fileFolder2 = String.format("%04d", fileFolder);
						imageUrl = "https://" + AppUtils.imageHostFor(fileNum) + "/ff/" + fileNum + "/" + fileFolder2;
					}
					images.add(imageUrl);
				}
			}

			String link = "https://" + AppUtils.listingHost + "/l/" + listingId + "/";

			String color = "#f0f0f0";
			// Rows alternate background colors, #fafafa for even indexes and #f0f0f0 for odd ones.
			if (i % 2 == 0) color = "#fafafa";
			html += "<table cellpadding=0 cellspacing=1 bgcolor=\"" + color + "\" width=300>";
			html += "<tr><td colspan=4><strong>" + title + " " + price + "</strong></td></tr>";
			if (images.size() > 0) {
				String imageurl;
				html += "<tr>";
				for (int i3=0, len3=images.size(); i3<len3; i3++) {
					// Only the first four images (indexes 0 to 3) are written, matching the
					// colspan of 4 used by the title and link rows.
					if (i3 > 3) break;
					imageurl = images.get(i3);
					html += "<td><img width=70 src=\"" + imageurl + "\"></td>";
				}
				html += "</tr>";
			}
			html += "<tr><td colspan=4><font size=\"-1\"><a href=\""+link+"\">"+link+"</a></font></td></tr>";
			html += "</table><br>";
			text += AppUtils.formatTitle(title).toString() + " " + price + "\n";
			text += link + "\n\n";
		}

		String mailto = "mailto";

		// ACTION_SENDTO with a bare mailto URI offers only apps that handle email, with both a
		// plain and an HTML body attached.
		Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(mailto,"", null));
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, "selected cPro listings");
		emailIntent.putExtra(Intent.EXTRA_TEXT, text);
		emailIntent.putExtra(Intent.EXTRA_HTML_TEXT, html);

		try {
			startActivity(Intent.createChooser(emailIntent, "Send mail..."));
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, "Unable to send an email from this device", Toast.LENGTH_LONG).show();
		}
	}

	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	private void onDataLoaded() {
		((RelativeLayout)findViewById(R.id.loadingOverlay)).setVisibility(View.GONE);
		// The overlay is hidden first, then the list is rebuilt from the global maps, since a
		// finished sync may have changed them.
		int count = reloadListings();

		refreshOnUiThread();

		// Nothing left to show, so the screen closes itself.
		if (count == 0) { finish(); return; }
	}

	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public void onDestroy() {
		// Set before anything else so WaitTask's polling loop stops and its completion step skips
		// onDataLoaded.
		destroyed = true;
		listings.clear();
		super.onDestroy();

	}

	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	protected void onResumeFragments() {
		super.onResumeFragments();
		AppUtils.trackActivity(this);

	}

	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	protected void onPause() {
		paused = true;
		super.onPause();

	}

	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void onResume() {
		// Every resume rebuilds the list from the global maps, so changes made on the detail
		// screen or by a sync appear on return; an empty result closes the screen.
		super.onResume();
		paused = false;

		int count = reloadListings();

		refreshOnUiThread();

		if (count == 0) { finish(); return; }
	}

	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void onResult(String id, boolean cancelled, CharSequence newText) {
		if (cancelled) return;

		if (id.startsWith("alert:")) {
			try { Integer.parseInt(id.split(":")[1]); } catch(Exception ex) { }
		}
	}

	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.favoritesScreen);

		// Bar heights come from shared AppUtils values so this screen matches the others.
		findViewById(R.id.topBar).getLayoutParams().height = AppUtils.topBarHeight;
		findViewById(R.id.bottomBar).getLayoutParams().height = AppUtils.bottomBarHeight;

		// Swipe-to-dismiss closes the activity once a drag passes 40% of the distance.
		SlidrConfig options = new SlidrConfig.Builder()
				.distanceThreshold(0.4f)
				.build();
		loader = Slidr.attach(this, options);
		( (Button) findViewById(R.id.backButton)).setOnClickListener(this);
		( (Button) findViewById(R.id.backButton)).setTypeface(AppUtils.plainFace);
		( (Button) findViewById(R.id.emailButton)).setOnClickListener(this);

		// Random 0 to 99, then (i+1)%20+1 gives 1 to 20: i=39 gives 1, i=18 gives 20, so one of
		// twenty numbered hosts is chosen.
		int i = (int)(Math.random()*100);
		i = (i+1) % 20 + 1;
		host = "im"+i+".images.example";

		recyclerView = (RecyclerView)findViewById(R.id.favoritesList);
		float offset = AppUtils.dpToPx(60);
		recyclerView.addItemDecoration(new SpacingDecoration((int)offset, 1));
		layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
		recyclerView.setLayoutManager(layoutManager);
		adapter = new ListingAdapter();
		recyclerView.setAdapter(adapter);


		// Fills the list right away so rows sit behind the loading overlay; loadFavorites then
		// reloads again, directly or after a sync.
		reloadListings();
		loadFavorites();
	}

	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public void onClick(View v) {
		// Two independent checks: a view matching neither id is ignored.
		if (v.getId() == R.id.backButton) {
			finish();
		}

		if (v.getId() == R.id.emailButton) {
			emailFavorites();
		}
	}

	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	private void loadFavorites() {
		// While a sync is in progress, loading waits on a background poll; otherwise it finishes
		// at once on this thread.
		if (AppUtils.syncRunning) {
			new WaitTask().execute(new Void[0]);
		} else {
			onDataLoaded();
		}
	}

	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public void openListing(int position) {
		// The shared id list is rebuilt first so the detail screen can map the position passed as
		// "iListing" to the same listing. onActivityResult only calls super, so the refresh after
		// return happens in onResume.
		rebuildIdList();
		Intent intent = new Intent(this, AdDisplay.class);
		intent.putExtra("iListing", position);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityForResult(intent, 9011);
	}

	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	private class WaitTask extends BackgroundTask {
		/**
		 * Runs the wait loop off the main thread; onPostExecute then hands its result to
		 * onWaitFinished.
		 */
		@Override
		public Object doInBackground(Object[] params) {
			return waitUntilDestroyed((Void[]) params);
		}
		@Override
		public void onPostExecute(Object result) {
			onWaitFinished((String) result);
		}
		@Override
		public void onPreExecute() {
		}
		public String waitUntilDestroyed(Void ... params) {
			// wait while a sync is running, unless the screen goes away first
			while (!destroyed && AppUtils.syncRunning) {
				try {
					// Polls every 100 ms; an interrupt is ignored and the loop just checks again.
					Thread.sleep(100);
				} catch (Exception ex) {
				}
			}
			return "";
		}
		public void onWaitFinished(String worker) {
			// If the screen was destroyed while waiting, no views are touched.
			if (destroyed) return;
			Favorites_cPro.this.onDataLoaded();
		}
	}

	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	private int reloadListings() {

		// Favorites whose id has a pending change are skipped here, because the pending entry
		// decides what to show.
		ArrayList listingStrings = new ArrayList();
		Iterator iter = AppGlobals.favorites.keySet().iterator();
		String id;
		while (iter.hasNext()) {
			id = (String) iter.next();
			// add to local memory list to display, unless on sync list
			if (!AppGlobals.pendingFavoriteChanges.containsKey(id)) {
				listingStrings.add( AppGlobals.favorites.get(id) );
			}
		}
		// Only pending "UPDATE:" entries are added back, with the prefix removed; "DELETE:"
		// entries are dropped, so removed favorites vanish on the next reload.
		iter = AppGlobals.pendingFavoriteChanges.keySet().iterator();
		while (iter.hasNext()) {
			id = (String) iter.next();
			String val = (String) AppGlobals.pendingFavoriteChanges.get(id);
			if (val.startsWith("UPDATE:")) {
				listingStrings.add( val.replaceAll("^UPDATE:","") );
			}
		}

		ArrayList displayOrder = new ArrayList();
		// The sort key is the "#ts:" field value up to the next "="; a listing without it sorts as
		// "0".
		Pattern pattern = Pattern.compile("#ts:([^=]+?)=");
		Matcher matcher;
		String sortkey;
		for (int i=0, len0=listingStrings.size(); i<len0; i++) {
			if (true) {
				matcher = pattern.matcher( (String) listingStrings.get(i));
				sortkey = "0";
				if (matcher.find()) {
					sortkey = matcher.group(1);
				}
				// Each entry is "key::index", e.g. "500::0" and "900::1", so the sorted keys can
				// point back into listingStrings.
				displayOrder.add(sortkey + "::" + i);
			}
		}

		// Sorts by numeric key, largest first: "500::0" and "900::1" become index 1, then 0.
		// Collections.sort is stable, so equal keys keep their insertion order.
		Collections.sort(displayOrder, new Comparator() {
			@Override
			public int compare(Object o, Object o2) {
				String[] parts1 = ((String) o).split("::");
				String[] parts2 = ((String) o2).split("::");
				long compare1 = AppUtils.parseLongSafe(parts1[0], 0, 0, Long.MAX_VALUE);
				long compare2 = AppUtils.parseLongSafe(parts2[0], 0, 0, Long.MAX_VALUE);
				if (compare1 < compare2) return 1;
				if (compare1 > compare2) return -1;
				return 0;
			}
		});

		// listings is replaced in sorted order, and its size is returned so callers can close an
		// empty screen.
		listings.clear();
		String[] keyparts;
		int adapterPosition;
		for (int i=0, len2=displayOrder.size(); i<len2; i++) {
			keyparts = ((String)displayOrder.get(i)).split("::");
			if (keyparts.length == 2) {
				adapterPosition = AppUtils.parseIntSafe(keyparts[1], 0, 0, 2147483647);
				if (adapterPosition < listingStrings.size()) {
					listings.add(listingStrings.get(adapterPosition));
				}
			}
		}

		return listings.size();
	}

	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	private void notifyAdapter() {
		adapter.notifyDataSetChanged();
	}

	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	private void refreshOnUiThread() {
		// notifyDataSetChanged must run on the main thread; runOnUiThread runs it at once when
		// already there and posts it otherwise.
		runOnUiThread(() -> notifyAdapter());
	}

	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	private String listingId(int position) {
		// The pattern is anchored at the start, so an id is found only when it is the first field
		// and ends at "="; otherwise "" is returned.
		String savedip = "";
		Pattern pattern = Pattern.compile("^id:([^=]+?)=");
		Matcher matcher = pattern.matcher((String)listings.get(position));
		while (matcher.find()) {
			savedip = matcher.group(1);
		}
		return savedip;
	}

	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	private String photoUrl(int position) {
		// Returns the URL of the listing's first photo, or "" when the position is out of range,
		// the id or "#ph:" field is missing, or the photo count is "0" or empty.
		String replyidkeys = "";

		if (position >= 0 && position < listings.size()) {

			Pattern pattern = Pattern.compile("^id:([^=]+?)=.+?#ph:([^=]+?)=");
			Matcher matcher = pattern.matcher((String)listings.get(position));
			while (matcher.find()) {
				replyidkeys = matcher.group(1);
				String[] counter_host = matcher.group(2).split(":");
				if (counter_host.length == 2 && counter_host[1].length() > 0 && !"0".equals(counter_host[0]) && counter_host[0].length() > 0) {
					String finalHost = counter_host[1];
					if (!finalHost.contains(".com")) {
						finalHost = host;
					}
					String imageUrl1 = "";
					// Ordinary ids use photo 1, e.g. ".../ph/<id>/1w"; "dt_" ids use the same
					// folder-style URL built in emailFavorites.
					if (!replyidkeys.startsWith("dt_")) {
						imageUrl1 = "https://" + finalHost + "/ph/" + replyidkeys + "/1w";
					} else {
						replyidkeys = replyidkeys.replace("dt_", "");
						int fileNum = AppUtils.parseIntSafe(replyidkeys, 0, 0, Integer.MAX_VALUE);
						int fileFolder = fileNum % 10000;
						String fileFolder2 = String.format("%04d", fileFolder);
						imageUrl1 = "https://" + AppUtils.imageHostFor(fileNum) + "/ff/" + fileNum + "/" + fileFolder2;
					}
					return imageUrl1;
				}
			}
		} else {
			return "";
		}
		return "";
	}

	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	private void bindListing(int position, ListingHolder holder) {

		String[] parts = ((String)listings.get(position)).split("=_#");
		Pattern pattern2;
		Matcher matcher2;
		String key;
		String val;
		String listingId = "";
		String title = "", price = "", location = "", category = "";
		int val_int = 0;
		double lat = 0, lng = 0;

		// A recycled holder still shows the previous row's image, so it is cleared and the spinner
		// shown before the new load starts.
		holder.thumbnail.setImageBitmap(null);
		holder.progress.setVisibility(View.VISIBLE);
		// The divider is hidden only on the first row.
		holder.divider.setVisibility(position > 0 ? View.VISIBLE : View.GONE);

		pattern2 = Pattern.compile("^([a-zA-Z0-9]{2}):(.+?)$");
		for (int i2=0, len2=parts.length; i2<len2; i2++) {
			matcher2 = pattern2.matcher(parts[i2]);
			while (matcher2.find()) {
				key = matcher2.group(1);
				val = matcher2.group(2);
				if ("id".equals(key)) listingId = val;
				if ("tt".equals(key)) {
					title = AppUtils.unescapeText(val);
					holder.titleView.setText( AppUtils.formatTitle(title) );
				}
				// A price of "0" is skipped; otherwise pr:150 shows "150", and a non-numeric or
				// non-positive value such as pr:abc shows "-".
				if ("pr".equals(key) && !"0".equals(val)) {
					val_int = 0;
					try { val_int = val != null ? Integer.parseInt(val) : 0; } catch (Exception ex) { val_int = 0; }
					price = "-";
					if (val_int > 0) price = ""+val_int;
				}
				if ("ct".equals(key)) category = val;
				if ("lc".equals(key) && !"".equals(val)) {
					location = AppUtils.unescapeText(val);
				}
				if ("lt".equals(key) && !"".equals(val)) {
					lat = AppUtils.parseDoubleSafe(val, 0.0, -Double.MAX_VALUE, Double.MAX_VALUE);
				}
				if ("lg".equals(key) && !"".equals(val)) {
					lng = AppUtils.parseDoubleSafe(val, 0.0, -Double.MAX_VALUE, Double.MAX_VALUE);
				}
				if ("ex".equals(key) && !"".equals(val)) {
					AppUtils.unescapeText(val);
				}
			}
		}

		// Rows not marked for removal get a plain red button and no overlay; marked rows get a
		// bold white button with the removed overlay shown.
		if ("".equals(listingId) || !pendingRemovals.containsKey(listingId)) {
			holder.favoriteButton.setTypeface(AppUtils.plainFace);
			holder.favoriteButton.setTextColor( Color.parseColor("#ff0000") );
			holder.removedOverlay.setVisibility(View.GONE);
		} else {
			holder.favoriteButton.setTypeface(AppUtils.boldFace);
			holder.favoriteButton.setTextColor( Color.parseColor("#ffffff") );
			holder.removedOverlay.setVisibility(View.VISIBLE);
		}

		int miles = 0;
		// Distance is shown only with a known GPS fix and coordinates not both within 0.01 of
		// zero; it is rounded up with a minimum of 1, so 0.3 becomes 1 and 2.1 becomes 3.
		if (AppGlobals.hasGpsLocation() && (Math.abs(lat) > .01 || Math.abs(lng) > .01)) {
			miles = (int) Math.ceil(AppUtils.distanceMiles(AppGlobals.gpsLatitude, AppGlobals.gpsLongitude, lat, lng));
			if (miles < 1) miles = 1;
		}

		String subtitle = "";
		if (miles > 0) subtitle = miles + " miles";
		// The bullet separator is added only when both a distance and a location exist.
		if (location.length() > 0) {
			if (subtitle.length() > 0) subtitle += " \u2022 ";
			location = location.replace("Location not specified", "");
		}

		holder.locationView.setText(subtitle + location);
		holder.priceView.setText("");
		// Categories starting "sss" or "hhh" show a dollar price, "ppp" shows the bare value, and
		// any other category shows no price.
		if ((category.startsWith("sss") || category.startsWith("hhh")) && price.length() > 0) {
			holder.priceView.setText("$"+price);
		}
		if (category.startsWith("ppp") && price.length() > 0) {
			holder.priceView.setText(""+price);
		}
		// An empty price collapses to 10dp instead of wrapping content.
		holder.priceView.getLayoutParams().height = "".equals(holder.priceView.getText().toString()) ? AppUtils.dpToPx(10) : ViewGroup.LayoutParams.WRAP_CONTENT;
		String url = photoUrl(position);

		// Both listener callbacks only hide the spinner and return false, so Glide still handles
		// the image or the failure itself.
		Glide.with(Favorites_cPro.this).load(url).apply(new RequestOptions().override(imageWidth, imageHeight)).listener(new RequestListener() {
			@Override
			public boolean onLoadFailed(GlideException e, Object o, Target target, boolean b) {
				if (holder != null) {
					holder.progress.setVisibility(View.GONE);
				}
				return false;
			}
			@Override
			public boolean onResourceReady(Object o, Object o2, Target target, DataSource dataSource, boolean b) {
				if (holder != null) {
					holder.progress.setVisibility(View.GONE);
				}
				return false;
			}
		}).into(holder.thumbnail);

	}

	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	private void toggleFavorite(View v) {
		// Walks up from the button to the first parent whose tag is a ListingHolder, stopping at
		// the RecyclerView.
		if (v == null) return;
		// walk up from the button to the row view that carries the holder as its tag
		View parentV = (View) v.getParent();
		ListingHolder holder = null;
		while (parentV != null && !parentV.getClass().equals(RecyclerView.class) && holder == null) {
			if (parentV.getTag() != null && parentV.getTag().getClass().equals(ListingHolder.class)) {
				holder = (ListingHolder) parentV.getTag();
			}
			parentV = (View) parentV.getParent();
		}
		if (holder == null) return;

		// The adapter position can be -1 while the list is changing, so out-of-range positions are
		// ignored.
		int position = holder.getAdapterPosition();
		if (position < 0 || position >= listings.size()) return;

		String savedip = (String)listings.get(position);
		if (savedip == null) return;

		String[] parts = savedip.split("=_#");

		Pattern pattern = Pattern.compile("^([a-zA-Z0-9]{2}):(.+?)$");
		Matcher matcher;
		String key, val;
		String listingId = "";
		for (int i=0, len1=parts.length; i<len1; i++) {
			matcher = pattern.matcher(parts[i]);
			while (matcher.find()) {
				key = matcher.group(1);
				val = matcher.group(2);
				if ("id".equals(key)) listingId = val;
			}
		}
		if (listingId == null || "".equals(listingId)) return;

		// A second tap restores the listing: it is put back in favorites and queued as an UPDATE
		// with its full string. A first tap removes it and queues a DELETE with only the id.
		if (pendingRemovals.containsKey(listingId)) {
			pendingRemovals.remove(listingId);
			if (savedip.length() == 0) return;
			AppGlobals.favorites.put(listingId, savedip);
			AppGlobals.pendingFavoriteChanges.put(listingId, "UPDATE:" + savedip);
		} else {
			pendingRemovals.put(listingId, 1);
			AppGlobals.favorites.remove(listingId);
			AppGlobals.pendingFavoriteChanges.put(listingId, "DELETE:" + listingId);
		}

		// Both global maps are saved before rebinding so the change persists even if the screen
		// closes.
		ActivityHelper.saveFavorites(this);

		// Rebinding in place only switches the overlay and button style; the row stays until the
		// next reload.
		bindListing(position, holder);

		// A local "SyncFavorites" broadcast asks a receiver to push the queued changes.
		Intent setIntent = new Intent("SyncFavorites");
		LocalBroadcastManager.getInstance(this).sendBroadcast(setIntent);
	}
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public class ListingAdapter extends RecyclerView.Adapter {
		@Override
		public ListingHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
			// The holder is stored as the row's tag; the row click and toggleFavorite's parent
			// walk both read it back.
			final View row = Favorites_cPro.this.getLayoutInflater().inflate(R.layout.favoriteRow, viewGroup, false);
			final ListingHolder holder = new ListingHolder(row);
			row.setTag(holder);
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The position is read at click time, so it reflects any reordering since the
					// row was bound.
					int position = ((ListingHolder)row.getTag()).getAdapterPosition();
					openListing(position);
				}
			});
			return holder;
		}
		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
			ListingHolder holder = (ListingHolder) viewHolder;
			Favorites_cPro.this.bindListing(position, holder);
		}
		@Override
		public void onViewRecycled(RecyclerView.ViewHolder viewHolder) {
			ListingHolder holder = (ListingHolder) viewHolder;
			super.onViewRecycled(viewHolder);
		}
		@Override
		public int getItemCount() {
			return listings.size();
		}
	}

	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public class ListingHolder extends RecyclerView.ViewHolder {

		TextView titleView;
		TextView locationView, priceView, favoriteLabel;
		RelativeLayout divider, removedOverlay;
		ImageView thumbnail;
		ProgressBar progress;
		Button favoriteButton;

		/**
		 * Views are looked up once per holder and reused on every bind; the favorite button starts
		 * red and plain.
		 */
		public ListingHolder(View itemView) {
			super(itemView);
			titleView = (TextView) itemView.findViewById(R.id.titleText);
			locationView = (TextView) itemView.findViewById(R.id.locationText);
			priceView = (TextView) itemView.findViewById(R.id.priceText);
			divider = (RelativeLayout) itemView.findViewById(R.id.dividerLayout);
			thumbnail = (ImageView) itemView.findViewById(R.id.thumbnailImage);
			progress = (ProgressBar) itemView.findViewById(R.id.thumbnailProgress);
			favoriteButton = (Button) itemView.findViewById(R.id.favoriteButton);
			removedOverlay = (RelativeLayout) itemView.findViewById(R.id.removedOverlay);
			favoriteLabel = (TextView) itemView.findViewById(R.id.favoriteLabel);

			favoriteButton.setTypeface(AppUtils.plainFace);
			favoriteButton.setTextColor( Color.parseColor("#ff0000") );
			favoriteButton.setOnClickListener(view -> onDeleteClicked(view));
			favoriteLabel.setTypeface(AppUtils.plainFace);

		}

		/**
		 * Forwards the button to toggleFavorite, which removes or restores depending on the
		 * listing's current mark.
		 */
		private void onDeleteClicked(View view) {
			toggleFavorite(view);
		}
	}

}
