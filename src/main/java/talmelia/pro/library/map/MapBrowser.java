/*
 * Shows one city's search results at a time on a map, grouping nearby results into numbered
 * bubbles and showing a tapped item in a bottom panel. CityLoadTask fetches the city's JSON page,
 * parseClusters fills mapItems and clusterKey, and rebuildClusters groups mapItems by on-screen
 * distance into clusterMembers and keeps markerInfo in step with the map's markers. Tapping a
 * one-item bubble loads either one photo with PhotoTask or a group's listings with MapDataTask
 * into mapListings, whose row thumbnails VisibleRangeTask and ThumbnailTask fetch while the grid
 * scrolls. Tasks are kept in runningTasks, and each compares the city, group or request ID it
 * started with against the current values before using its result.
 */
package talmelia.pro.library.map;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import talmelia.pro.library.AdDisplay;
import talmelia.pro.library.R;
import talmelia.pro.library.commons.ActivityHelper;
import app.core.DialogResultListener;
import talmelia.pro.library.commons.AppGlobals;
import app.core.AlertDialogFragment;
import talmelia.pro.library.commons.Http;
import app.core.AppUtils;
import talmelia.pro.library.model.CityEntry;
import talmelia.pro.library.model.Listing;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Activity that hosts the map fragment, the bottom listing panel and the city controls; it is its
 * own click listener, dialog result listener and map-ready callback, so onClick, onResult and
 * onMapReady all run here on the UI thread.
 */
public class MapBrowser extends FragmentActivity implements View.OnClickListener, DialogResultListener, OnMapReadyCallback {

	// This class manages objects that are associated with
	// each GoogleMaps marker
    private class ClusterInfo {
    	/**
    	 * Index into clusterMembers, which is also the mapItems index of the item that founded the
    	 * cluster; rebuildClusters rewrites it when a surviving marker's key reappears at a
    	 * different index.
    	 */
    	public int listIndex;
    	public String key; // matches the marker key built in rebuildClusters
    	/**
    	 * City the marker was built for; zoomIntoCluster ignores taps on markers whose city
    	 * differs from the current one.
    	 */
    	public int cityIndex;
    }

    /**
     * Null until onMapReady; rebuildClusters returns early while it is null, and onMapReady then
     * calls rebuildClusters(true) to draw data that arrived earlier.
     */
    private GoogleMap map;

	/**
	 * Set by resetAll and onDestroy; CityLoadTask, MapDataTask and PhotoTask check it before
	 * touching views.
	 */
	private boolean isDestroyed = false;
	/**
	 * Cities stepped through with the prev/next buttons, filled by loadCities; cityIndex indexes
	 * this list.
	 */
	public ArrayList<CityEntry> cities = new ArrayList<CityEntry>();
	/**
	 * Set together with AppGlobals.requestId by newRequestId, so checks comparing the two fail
	 * only when something else changes the global value; the adapter, CityLoadTask, MapDataTask
	 * and PhotoTask use that comparison.
	 */
	public int requestId;
	GridView adsGrid;
	ListingAdapter adapter;
	/**
	 * In multi-city or saved-search mode, the '::'-separated search URLs from the 'urls' extra;
	 * fetchCityListings picks the entry at cityIndex.
	 */
	String cityUrls = "";
	/**
	 * The last city search URL requested; MapDataTask borrows its host for group URLs that start
	 * with '/'.
	 */
	String lastUrl = "";
	/**
	 * currentListing and displayAds form the one-item list that openAdDisplay hands to AdDisplay
	 * through AppGlobals.listings.
	 */
	Listing currentListing;
	ArrayList<Listing> displayAds = new ArrayList<Listing>();

	TextView cityTitleView;
	TextView cityUrlView;
	Button prevCityButton;
	Button nextCityButton;
	Button backButton;

	/**
	 * Tasks started by this activity, so cancelRunningTasks can cancel them; each task removes
	 * itself at the start of onPostExecute.
	 */
	private ArrayList<AsyncTask<?, ?, ?>> runningTasks = new ArrayList<AsyncTask<?,?,?>>();

	/**
	 * Sliding animation of the full-screen loading overlay; showLoadingOverlay replaces it and
	 * hideLoadingOverlay cancels it.
	 */
	TranslateAnimation progressAnimation = null;
	/**
	 * Items parsed from the city's search page: server-side groups with their own post count and
	 * single listings with count 1. Indexes into this list are the cluster indexes used by
	 * clusterMembers, selectedCluster and the tasks.
	 */
	ArrayList<MapListing> mapItems = new ArrayList<MapListing>();
	/**
	 * Built by rebuildClusters with one entry per mapItems index; entry i holds the mapItems
	 * indexes merged into cluster i, or is empty when item i was merged into another cluster or
	 * lay outside the view.
	 */
	ArrayList<ArrayList<Integer>> clusterMembers = new ArrayList<ArrayList<Integer>>();
	/**
	 * Summary from the page's non-geocoded object as 'clng::clat::zoom::baseurl'; while it is
	 * empty rebuildClusters does nothing.
	 */
	String clusterKey = "";
	/**
	 * Largest summed count among the current clusters, kept at least 1; zoomScale lowers its color
	 * steps when it is small.
	 */
	int maxClusterCount = 1;
	/**
	 * Index into cities of the city on screen; tasks capture it when they start and compare it
	 * again when they finish.
	 */
	int cityIndex = 0;
	/**
	 * lastCameraMoveTime and cameraSettled let the camera listener skip regrouping while the move
	 * started by zoomIntoCluster is running.
	 */
	long lastCameraMoveTime = 0;
	boolean cameraSettled = true;
	/**
	 * Listings of the selected server group, filled by parseMapItems and shown by ListingAdapter;
	 * clearing and filling synchronize on the list itself.
	 */
	ArrayList<MapListing> mapListings = new ArrayList<MapListing>();

	/**
	 * Placeholder loaded in onCreate and shown in rows whose thumbnail is not ready or missing.
	 */
	Drawable emptyPhoto = null;

	// keeps track of the googlemaps markers we have in the map
	// and the cluster definition/indexes we have found and parsed
	HashMap<Marker, ClusterInfo> markerInfo = new HashMap<Marker, ClusterInfo>();
	/**
	 * Markers currently drawn as selected pins (type 1); clearMarkers turns them back into cluster
	 * bubbles and empties the list.
	 */
	ArrayList<Marker> markers = new ArrayList<Marker>();

	/**
	 * Thumbnail status of one grid row: state -1 unset, 0 loading, 1 thumb ready, 2 no photo. The
	 * three IDs record the request, city and group the row belonged to when loading started.
	 */
	private class ThumbState {
		public Bitmap thumb = null;
		public int state = -1;
		public int requestId = -1;
		public int cityIndex = -1;
		public int clusterIndex = -1;
	}
	/**
	 * Keyed by grid position; VisibleRangeTask and getView synchronize on this map, and
	 * clearMarkers and resetSearch empty it.
	 */
	HashMap<Integer, ThumbState> thumbStates = new HashMap<Integer, ThumbState>();

	/**
	 * Category code from the 'cat_code' extra, 'sss' when missing; copied into each Listing opened
	 * in AdDisplay.
	 */
	public String catCode = "";
	/**
	 * When true, prices parsed from the page get no '$' prefix.
	 */
	boolean plainPrices = true;

	/**
	 * Draws a filled circle in the color from clusterColor with the count centered in white 18 dp
	 * text, on a square bitmap whose side is twice the pixel radius. Any exception makes it return
	 * null, and addMarker then leaves the marker with the default icon.
	 */
	public Bitmap makeClusterBitmap(float radius_dp, String count, float intensity, float alpha) {
		try {
			int radius_px = AppGlobals.dpToPx(radius_dp);
			int textSize = AppGlobals.dpToPx(18.0f);

			// Create an empty, mutable bitmap
			Bitmap bitmap = Bitmap.createBitmap(radius_px * 2, radius_px * 2, Bitmap.Config.ARGB_8888);

			// get a canvas to paint over the bitmap
			Paint paint = new Paint();
			paint.setColor(clusterColor(intensity, alpha));
			Canvas canvas = new Canvas(bitmap);
			canvas.drawCircle((float) radius_px, (float) radius_px,
							   (float) radius_px, paint);

			// Get a new Paint instance to draw the text
			Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			textPaint.setColor(Color.WHITE);
			textPaint.setTextSize(textSize);
			Rect bounds = new Rect();
			textPaint.getTextBounds(count, 0, count.length(), bounds);

			textPaint.setTextAlign(Paint.Align.CENTER);
			// Text is drawn from its baseline, so adding half the text height to the circle center
			// lowers the glyphs to sit roughly centered.
			canvas.drawText(count, (float) radius_px, (float) (radius_px + bounds.height() / 2), textPaint);

			return bitmap;
		} catch (Exception e) {
		}

		// could not return the bitmap
		return null;
	}

	/**
	 * Draws the count onto a copy of the pin drawable; counts below 100 use 24 dp text and larger
	 * ones show '100+' in 18 dp text. Returns null on any exception, which leaves the marker with
	 * the default icon.
	 */
	public Bitmap makeCountBitmap(int count) {
		try {
			// how big do we make the text?
			int textSize = count < 100 ? AppGlobals.dpToPx(24.0f) : AppGlobals.dpToPx(18.0f);

			// first decode a mutable copy of the pin
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Canvas can only draw into a mutable bitmap, so the resource is decoded with
			// inMutable set.
			options.inMutable = true;
			Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pin2,  options);

			// get a canvas to paint over the bitmap
			Canvas canvas = new Canvas(bitmap);

			// Get a Paint instance to draw the text
			Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			textPaint.setColor(Color.WHITE);
			textPaint.setTextSize(textSize);
			Rect bounds = new Rect();
			String title = count < 100 ? "" + count : "100" + "+";
			textPaint.getTextBounds(title, 0, title.length(), bounds);

			// align the text and draw it
			textPaint.setTextAlign(Paint.Align.CENTER);
			// The text center sits 30% down the pin image, plus half the text height to account
			// for the baseline.
			canvas.drawText(title,
					(int)(bitmap.getWidth() / 2),
					(int)(0.3*bitmap.getHeight()) + bounds.height()/2 , textPaint);

			return bitmap;
		} catch (Exception e) {
		}

		// could not return anything
		return null;
	}

	/**
	 * Loads the listings of one server-side group. Params are the cluster index, city index and
	 * the group's URL, as strings; the response is parsed into mapListings only if that group and
	 * city are still selected, and onPostExecute refreshes the grid and hides the panel progress
	 * bar.
	 */
	private class MapDataTask extends AsyncTask<String, Void, Void> {

		String url = "";
		int cityIndex = -1;
		int clusterIndex = -1;

		/**
		 * Runs on the UI thread before the download, so the previous group's listings are gone
		 * before new ones can be appended.
		 */
		@Override
		protected void onPreExecute() {
			synchronized (mapListings) {
				mapListings.clear();
			}
		}

		@Override
		protected Void doInBackground(String... params) {

			// get the cluster, city and url to process
			if (params.length == 3) {
					try {
						clusterIndex = Integer.parseInt(params[0]);
						cityIndex = Integer.parseInt(params[1]);
						url = params[2];
					} catch (Exception e) {
					}
			}

			// is there any URL content to load?!
			if (url.length() == 0) return null;

			// if we're missing the host from the URL, take it from the last URL
			if (url.startsWith("/") && lastUrl.contains("//")) {

				// the protocol part, eg "http:"
				String rootPart = lastUrl.split("//")[0];

				// construct a new full URL
				String domainPart = lastUrl.substring(rootPart.length() + 2).split("/")[0];
				url = "http://" + domainPart + url;
			}

			// run the request!
			String response = Http.get(url, AppGlobals.userAgent, "");

			// Parsing is skipped when another group or city was picked during the download, so
			// those listings are not added to mapListings.
			if (clusterIndex >= 0 && clusterIndex == selectedCluster
				&& cityIndex == MapBrowser.this.cityIndex
				&& clusterIndex < mapItems.size()) {

				parseMapItems(response);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void name) {
			// Removed first so runningTasks only lists unfinished tasks, including when the result
			// below is discarded.
			runningTasks.remove(this);

			// are we a current request?!
			if (cityIndex != MapBrowser.this.cityIndex
				|| clusterIndex != selectedCluster
				|| isDestroyed
				|| requestId != AppGlobals.requestId) return;

			// hide the progress bar!
			hideBottomAdProgress();

			// The grid reads mapListings through ListingAdapter.getCount and getView, so this
			// redraws it with the parsed rows.
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Fetches the current city's search results and parses them into mapItems and clusterKey on a
	 * worker thread; back on the UI thread it hides the overlay, rebuilds the markers with auto
	 * zoom and shows the prev and next buttons only where a neighboring city exists.
	 */
	private class CityLoadTask extends AsyncTask<Void, Void, String> {

		int cityIndex = -1;

		@Override
		protected String doInBackground(Void... params) {
			// fetchCityListings returns the request URL at [0] and the response body at [1]; only
			// the body is parsed.
			String[] response = fetchCityListings(AppGlobals.searchQuery, cities.get(cityIndex).url);

			// If the user moved to another city during the fetch, this result is not parsed and
			// that city's own task fills mapItems.
			if (cityIndex == MapBrowser.this.cityIndex) {
				parseClusters(response[1], cityIndex);
			}

			return "";
		}

		/**
		 * The city is captured on the UI thread before the worker starts, so a later change of
		 * cityIndex can be detected at both checks.
		 */
		@Override
		protected void onPreExecute() { cityIndex = MapBrowser.this.cityIndex; }

		@Override
		protected void onPostExecute(String result) {
			runningTasks.remove(this);

			// are we still the one we want?
			if (cityIndex != MapBrowser.this.cityIndex || isDestroyed) return;

			if (requestId != AppGlobals.requestId) return;

			// remove the overlay progress window!
			hideLoadingOverlay();

			// Also fits the camera to the new items; if the map is not ready yet this returns at
			// once and onMapReady repeats it.
			rebuildClusters(true);

			// see if we need to show the next button
			if (cityIndex < cities.size() - 1) {
				nextCityButton.setVisibility(Button.VISIBLE);
			} else {
				nextCityButton.setVisibility(Button.GONE);
			}

			// see if we need to show the prev button
			if (cityIndex > 0) {
				prevCityButton.setVisibility(Button.VISIBLE);
			} else {
				prevCityButton.setVisibility(Button.GONE);
			}
		}
	}

	/**
	 * Started by the grid's scroll listener with the first and last visible row, city, group and
	 * request ID. Each visible row without a matching ThumbState gets a loading state and a
	 * ThumbnailTask, or is marked photo-less; it returns true only when some row was marked
	 * photo-less, which triggers a grid refresh.
	 */
	private class VisibleRangeTask extends AsyncTask<Integer, Void, Boolean> {

		int firstIndex = -1;
		int lastIndex = -1;

		// for matching against the current request, city and cluster
		int requestId = -1;
		int clusterIndex = -1;
		int cityIndex = -1;

		public VisibleRangeTask() { super();  }

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			boolean foundNew = false;

			// Params must be exactly five Integers; otherwise the fields stay -1 and the checks
			// below end the task.
			if (params.length == 5) {
				try {
					firstIndex = params[0];
					lastIndex = params[1];
					cityIndex = params[2];
					clusterIndex = params[3];
					requestId = params[4];

				} catch (Exception e) {

				}
			}

			// can the rest of this be skipped??
			if (requestId != AppGlobals.requestId) return false;
			// selectedCluster is read live from the activity, so a task queued for an earlier
			// group stops here; the range check after it also rejects rows past the end of
			// mapListings.
			if (cityIndex != MapBrowser.this.cityIndex
					|| clusterIndex != selectedCluster) return false;

			// ensure we're not working on an empty set of values
			if (firstIndex < 0 || lastIndex < 0
				|| firstIndex > lastIndex
				|| (mapListings.size() == 0)
				|| lastIndex >= mapListings.size()) return false;

			// update the views we can see!
			for (int i=firstIndex; i<=lastIndex; i += 1) {
				// A fresh ThumbState is built for every row, but it is stored only when the row
				// needs loading.
				boolean shouldLoad = true;
				ThumbState state = new ThumbState();

				synchronized (thumbStates) {
					// if we have state for this row, check to see if we shouldn't
					// load anything new...
					if (thumbStates.containsKey(i)) {
						// A row already tagged with the current request, city and group is loading
						// or done, so repeated scroll events do not download it again.
						ThumbState theState = thumbStates.get(i);

						// if this is for the exact same request, no need to reload it.
						if (theState.requestId == AppGlobals.requestId
							&& theState.cityIndex == MapBrowser.this.cityIndex
							&& theState.clusterIndex == selectedCluster) {
							shouldLoad = false;
						}
					}

					// The state is stored inside the lock before any download starts, so an
					// overlapping VisibleRangeTask sees the row as taken and skips it.
					if (shouldLoad) {
						state.clusterIndex = clusterIndex;
						state.cityIndex = cityIndex;
						state.requestId = requestId;
						state.state = 0;
						state.thumb = null;
						thumbStates.put(i, state);
					}
				}

				// load the photo, or update our adapter for this listing
				if (shouldLoad) {
					// we should load a thumb for this index item!
					MapListing item = i < mapListings.size() ? mapListings.get(i) : null;
					// mapListings may have changed since the range check, so a row without a
					// listing is skipped.
					if (item == null) continue;
					String photoUrl = thumbnailUrl(item.imageThumb);

					// does it have a photo url at all??
					if (photoUrl.length() > 0) {
						// AsyncTask must be executed on the UI thread, so the thumbnail task is
						// created and started through runOnUiThread with copies of the row index
						// and URL.
						final int itemIndex = i;
						final String url = photoUrl;

						// create the task on the UI thread and run it on the thread pool
						runOnUiThread(new Runnable() {
							public void run() {
								ThumbnailTask task = new ThumbnailTask();
								final ThumbnailTask runningTask = task;
								task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ""+itemIndex, ""+clusterIndex, ""+cityIndex, ""+requestId, url);
								runningTasks.add(runningTask);
							}
						});
					} else {
						// there is no photo URL, so
						// update the thumb state so the image shows up as empty
						synchronized (thumbStates) {
							// state is the object just stored in thumbStates, so setting 2 marks
							// that row as having no photo for getView.
							state.state = 2;
							foundNew = true;
						}
					}
				}
			}

			return foundNew;
		}

		@Override
		protected void onPostExecute(Boolean didSomething) {
			runningTasks.remove(this);

			// Only photo-less rows change here; rows with downloads are refreshed by their
			// ThumbnailTask.
			if (didSomething) adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Downloads one listing image, decodes it downsampled, and on the UI thread center-crops and
	 * scales it to an 80x60 dp thumbnail stored in thumbStates for its row.
	 */
	private class ThumbnailTask  extends AsyncTask<String, Void, Bitmap> {

		String url = "";
		int itemIndex = -1;
		int requestId = -1;
		int clusterIndex = -1;
		int cityIndex = -1;

		public ThumbnailTask() { super(); }

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Bitmap doInBackground(String... params) {

			// get the index, cluster, city, request ID, and image url to process
			if (params.length == 5) {
					// Params are row, group, city, request ID and URL, all as strings; url is
					// assigned last, so any parse failure leaves it empty and ends the task.
					try {
						itemIndex = Integer.parseInt(params[0]);
						clusterIndex = Integer.parseInt(params[1]);
						cityIndex = Integer.parseInt(params[2]);
						requestId = Integer.parseInt(params[3]);
						url = params[4];

					} catch (Exception e) {
					}
			}

			// is there any URL content to load?!
			if (url.length() == 0) return null;

			// our variables...
			Bitmap retVal = null;
	        BufferedInputStream in = null;
	        BufferedOutputStream out = null;

	        try {

	        	// create a URL object from our string url
				URL feedUrl = new URL(url);

				// get an input stream on the connection
				in = new BufferedInputStream(feedUrl.openStream(), 4096);

				// copy all our data into an output stream, so we can get at
		        // the whole thing as an array of bytes
		        final ByteArrayOutputStream bstroStream = new ByteArrayOutputStream();
		        out = new BufferedOutputStream(bstroStream, 4096);
		        AppGlobals.copyStream(in, out);
		        out.flush();

		        // The whole response is held as a byte array because it is decoded twice: once for
		        // its size and once for its pixels.
		        byte[] theImageBytes = bstroStream.toByteArray();

		        // how big should we make the bitmap when loading it?
		        int maxPixelCount = Math.max(AppUtils.screenWidth, AppUtils.screenHeight) * 2;

		        // decode only bounds, so we can calculate
		        // the downsample multiplier for the `inSampleSize` setting
		        final BitmapFactory.Options options = new BitmapFactory.Options();
		        // With inJustDecodeBounds only outWidth and outHeight are filled, so no pixel
		        // memory is spent before the sample size is chosen.
		        options.inJustDecodeBounds = true;
		        BitmapFactory.decodeByteArray(theImageBytes, 0, theImageBytes.length, options);

		        int w = options.outWidth;
		        int h = options.outHeight;

		        // figuring out the down-sampling multiple
		        int downSample = 1;
		        // maxPixelCount is twice the longer screen side; the sample size doubles while
		        // both halved, subsampled sides are still at least that. Example: 10000x9000 with
		        // a limit of 2160 checks 5000x4500, then 2500x2250, then 1250, which stops at
		        // downSample 4.
		        while (true) {
		            if ((w / downSample)/2 < maxPixelCount
		            	|| (h / downSample)/2 < maxPixelCount) {
		                break;
		            }
		            downSample *= 2;
		        }

		        // okay, decode the BitMap image!
		        BitmapFactory.Options createOptions = new BitmapFactory.Options();
		        // inSampleSize keeps one pixel in n along each side, so downSample 4 decodes the
		        // 10000x9000 example at 2500x2250.
		        createOptions.inSampleSize = downSample;
		        createOptions.inPurgeable = true;
				retVal = BitmapFactory.decodeByteArray(theImageBytes, 0, theImageBytes.length, createOptions);
				theImageBytes = null;
			} catch (Exception e) {
				// Any failure leaves retVal null, and the explicit collection request asks the
				// runtime to reclaim the abandoned buffers.
				System.gc();
	        } finally {
	        	// Both streams are closed on every path through the try, including after a
	        	// failure.
	        	AppGlobals.closeQuietly(in);
	        	AppGlobals.closeQuietly(out);
	        }

			return retVal;
		}

		@Override
		protected void onPostExecute(Bitmap theImage) {
			runningTasks.remove(this);

			// cancel if the user changed city or search while we were
			// downloading the image...
			if (requestId != AppGlobals.requestId
					|| (cityIndex != MapBrowser.this.cityIndex)
					|| (clusterIndex != selectedCluster)
					|| itemIndex < 0 || !thumbStates.containsKey(itemIndex)) {
				return;
			}

			// A failed download arrives as null and counts as zero size, so the row is marked
			// photo-less instead of keeping its spinner.
			int imageWidth = theImage == null ? 0 : theImage.getWidth();
			int imageHeight = theImage == null ? 0 : theImage.getHeight();

			// don't bother if the dimensions are weird, show the row as having no photo
			if ((imageWidth <= 0) || (imageHeight <= 0)) {
				thumbStates.get(itemIndex).state = 2;
				adapter.notifyDataSetChanged();
				return;
			}

			// Computed as width over height despite its name, and compared below with the
			// thumbnail's width over height.
			float image_h_to_w_ratio = (float)imageWidth / (float)imageHeight;

			// how many pixels in our thumbnail?
			int w = AppGlobals.dpToPx(80.0f);
			int h = AppGlobals.dpToPx(60.0f);
			float widget_h_to_w_ratio = (float)w / (float)h;

			Matrix matrix = new Matrix();
			float scaleWidth;
			float scaleHeight;
			int originalX;
			int originalY;
			int usedWidth;
			int usedHeight;

		    // if the image is proportionately wider than the thumbnail,
		    // crop its sides and keep the full height, otherwise crop
		    // top and bottom and keep the full width
		    if (image_h_to_w_ratio > widget_h_to_w_ratio) {

		        // Example: a 1000x500 image (ratio 2.0) into a 4:3 target keeps usedWidth
		        // 1.333*500+0.5 = 667 and originalX (1000-667)/2 = 166, over the full 500 pixel
		        // height.
		        usedWidth = (int)(widget_h_to_w_ratio * (float)imageHeight + 0.5f);

		        // cap the whole thing to the imageWidth
		    	if (usedWidth > imageWidth) usedWidth = imageWidth;

		    	// at least one pixel of width at the absolute minimum
		        if (usedWidth < 1) usedWidth = 1;

		        // center the crop horizontally
		        originalX = imageWidth - usedWidth;
		        originalX = originalX / 2;

		        // Keeps the crop rectangle inside the image, as createBitmap throws when x plus
		        // width exceeds the source width.
		        if (originalX + usedWidth > imageWidth) originalX--;
		        if (originalX < 0) originalX = 0;

		        originalY = 0;

		        // across the full height
		        usedHeight = imageHeight;

				scaleWidth = (float) w / usedWidth;
				scaleHeight = (float) h / usedHeight;
		    } else {

		    	// Example: a 600x900 image (ratio 0.667) into a 4:3 target keeps usedHeight
		    	// 600/1.333+0.5 = 450 and originalY (900-450)/2 = 225, the middle 600x450 band.
		    	usedHeight = (int)(((float)imageWidth / widget_h_to_w_ratio) + 0.5f);

		    	if (usedHeight > imageHeight) usedHeight = imageHeight;
		    	if (usedHeight < 1) usedHeight = 1;

				// center the crop vertically
				originalY = (imageHeight - usedHeight) / 2;

		        if (originalY + usedHeight > imageHeight) originalY--;
				if (originalY < 0) originalY = 0;

				originalX = 0;

				// full width!
				usedWidth = imageWidth;

				scaleWidth = (float) w / (float) usedWidth;
				scaleHeight = (float) h / (float) usedHeight;
			}

			// One matrix scales the crop to exactly w by h pixels inside createBitmap; the two
			// factors differ slightly when rounding moved the crop off 4:3.
			matrix.postScale(scaleWidth, scaleHeight);

			// Only a row that is still current receives the thumb.
			if (requestId == AppGlobals.requestId
					&& cityIndex == MapBrowser.this.cityIndex
					&& clusterIndex == selectedCluster
					&& itemIndex >= 0 && thumbStates.containsKey(itemIndex)) {

		        // this thumb is good to go! put it into the list view
		        thumbStates.get(itemIndex).thumb = Bitmap.createBitmap(theImage, originalX, originalY, usedWidth, usedHeight, matrix, true);
		        // State 1 tells getView to show the stored thumb, after which the full decoded
		        // image is recycled.
		        thumbStates.get(itemIndex).state = 1;
		        adapter.notifyDataSetChanged();

		        // recycle the downloaded source bitmap
		        theImage.recycle();
			}
		}
	}

	/**
	 * Loads the photo shown in the bottom panel for a single listing. Download and downsampling
	 * match ThumbnailTask, but the crop targets the adPhoto view's current size, and photoHolder
	 * is shown or hidden by the outcome.
	 */
	private class PhotoTask  extends AsyncTask<String, Void, Bitmap> {

		String url = "";
		int cityIndex = -1;
		int clusterIndex = -1;

		public PhotoTask() { super(); }

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Bitmap doInBackground(String... params) {

			// get the cluster, city and image url to process
			if (params.length == 3) {
					// Params are group index, city index and image URL as strings; url is assigned
					// last, so a parse failure leaves it empty and ends the task.
					try {
						clusterIndex = Integer.parseInt(params[0]);
						cityIndex = Integer.parseInt(params[1]);
						url = params[2];
					} catch (Exception e) {
					}
			}

			// is there any URL content to load?!
			if (url.length() == 0) return null;

			// our variables...
			Bitmap retVal = null;
	        BufferedInputStream in = null;
	        BufferedOutputStream out = null;

	        try {

	        	// create a URL object from our string url
				URL feedUrl = new URL(url);

				// get an input stream on the connection
				in = new BufferedInputStream(feedUrl.openStream(), 4096);

				// copy all our data into an output stream, so we can get at
		        // the whole thing as an array of bytes
		        final ByteArrayOutputStream bstroStream = new ByteArrayOutputStream();
		        out = new BufferedOutputStream(bstroStream, 4096);
		        AppGlobals.copyStream(in, out);
		        out.flush();

		        byte[] theImageBytes = bstroStream.toByteArray();

		        // how big should we make the bitmap when loading it?
		        int maxPixelCount = Math.max(AppUtils.screenWidth, AppUtils.screenHeight) * 2;

		        // decode only bounds, so we can calculate
		        // the downsample multiplier for the `inSampleSize` setting
		        final BitmapFactory.Options options = new BitmapFactory.Options();
		        options.inJustDecodeBounds = true;
		        BitmapFactory.decodeByteArray(theImageBytes, 0, theImageBytes.length, options);

		        int w = options.outWidth;
		        int h = options.outHeight;

		        // figuring out the down-sampling multiple
		        int downSample = 1;
		        while (true) {
		            if ((w / downSample)/2 < maxPixelCount
		            	|| (h / downSample)/2 < maxPixelCount) {
		                break;
		            }
		            downSample *= 2;
		        }

		        // okay, decode the BitMap image!
		        BitmapFactory.Options createOptions = new BitmapFactory.Options();
		        createOptions.inSampleSize = downSample;
		        createOptions.inPurgeable = true;
				retVal = BitmapFactory.decodeByteArray(theImageBytes, 0, theImageBytes.length, createOptions);
				theImageBytes = null;
			} catch (Exception e) {
				System.gc();
	        } finally {
	        	AppGlobals.closeQuietly(in);
	        	AppGlobals.closeQuietly(out);
	        }

			return retVal;
		}

		@Override
		protected void onPostExecute(Bitmap theImage) {
			runningTasks.remove(this);

			// cancel if we tried to load a photo for a city / cluster
			// that is no longer active
			if (cityIndex != MapBrowser.this.cityIndex
					|| clusterIndex != selectedCluster
					|| isDestroyed
					|| requestId != AppGlobals.requestId) return;

			// A failed download leaves photoHolder invisible, as showAdAt left it.
			if (theImage == null) return;

			int imageWidth = theImage.getWidth();
			int imageHeight = theImage.getHeight();

			boolean didSucceed;

			if ((imageWidth > 0) && (imageHeight > 0)) {

				float image_h_to_w_ratio = (float)imageWidth / (float)imageHeight;
				// The crop target is the view's laid-out size in pixels, so the photo fills
				// adPhoto without distortion once cropped.
				ImageView iv = (ImageView) findViewById(R.id.adPhoto);

				// how many pixels in our imageView?
				int w = iv.getWidth();
				int h = iv.getHeight();
				float widget_h_to_w_ratio = (float)w / (float)h;

				Matrix matrix = new Matrix();
				float scaleWidth;
				float scaleHeight;
				int originalX;
				int originalY;
				int usedWidth;
				int usedHeight;

			    // if the image is proportionately wider than the image view,
			    // crop its sides and keep the full height, otherwise crop
			    // top and bottom and keep the full width
			    if (image_h_to_w_ratio > widget_h_to_w_ratio) {

			        usedWidth = (int)(widget_h_to_w_ratio * (float)imageHeight + 0.5f);

			    	if (usedWidth > imageWidth) usedWidth = imageWidth;
			        if (usedWidth < 1) usedWidth = 1;

			        // center the crop horizontally
			        originalX = imageWidth - usedWidth;
			        originalX = originalX / 2;

			        if (originalX + usedWidth > imageWidth) originalX--;
			        if (originalX < 0) originalX = 0;

			        originalY = 0;

			        // across the full height
			        usedHeight = imageHeight;

					scaleWidth = (float) w / usedWidth;
					scaleHeight = (float) h / usedHeight;
			    } else {

			    	usedHeight = (int)(((float)imageWidth / widget_h_to_w_ratio) + 0.5f);

			    	if (usedHeight > imageHeight) usedHeight = imageHeight;
			    	if (usedHeight < 1) usedHeight = 1;

					// center the crop vertically
					originalY = (imageHeight - usedHeight) / 2;

			        if (originalY + usedHeight > imageHeight) originalY--;
					if (originalY < 0) originalY = 0;

					originalX = 0;

					// full width!
					usedWidth = imageWidth;

					scaleWidth = (float) w / (float) usedWidth;
					scaleHeight = (float) h / (float) usedHeight;
				}

				matrix.postScale(scaleWidth, scaleHeight);

				didSucceed = true;

				// A failure while building the cropped bitmap only leaves the photo holder hidden.
				try {
					iv.setImageBitmap(Bitmap.createBitmap(theImage, originalX, originalY, usedWidth, usedHeight, matrix, true));
				} catch (Exception e) {
					didSucceed = false;
				}

				theImage.recycle();
				theImage = null;
			} else {
				didSucceed = false;
			}

			// photoHolder becomes visible only after a successful crop, while the panel progress
			// bar is hidden either way.
			findViewById(R.id.photoHolder).setVisibility(didSucceed ? ImageView.VISIBLE : ImageView.INVISIBLE);
			hideBottomAdProgress();
		}
	}

	/**
	 * Grid adapter over mapListings: each row shows price and title, the time since posting and
	 * the row's thumbnail from thumbStates, with a sliding progress bar while the thumbnail is
	 * unresolved.
	 */
	public class ListingAdapter extends BaseAdapter {

	    /**
	     * Row views cached in each inflated row's tag, plus that row's own progress animation.
	     */
	    public class ViewHolder {
	    	RelativeLayout progressLayout;
	    	RelativeLayout progressIndicator;
	        TranslateAnimation progressAnimation = null;

	        ImageView image;
	        TextView timeView;
	        TextView descView;

			/**
			 * Cancels the row's progress animation, clears it from the indicator and hides the
			 * bar; rows without the progress views are left untouched.
			 */
			public void stopProgressAnimation() {
		        if (progressLayout == null || progressIndicator == null) return;

		        if (progressAnimation != null) {
		        	progressAnimation.cancel();
		        	progressAnimation = null;
		        }

		    	// clear any animation that may be active
				progressIndicator.clearAnimation();

				// hide the whole thing!
				progressLayout.setVisibility(View.GONE);
			}

			/**
			 * Restarts the row's progress bar: a one second slide of the indicator across 80 dp,
			 * repeated without end, over a translucent black background.
			 */
			private void startProgressAnimation() {

		        if (progressLayout == null || progressIndicator == null) return;

		        if (progressAnimation != null) {
		        	progressAnimation.cancel();
		        	progressAnimation = null;
		        }

		        progressLayout.setVisibility(View.VISIBLE);
		        progressLayout.setBackgroundColor(Color.argb(85, 0, 0, 0));

				progressAnimation = new TranslateAnimation(0.0f, (float) AppGlobals.dpToPx(80.0f), 0.0f, 0.0f);

		        progressAnimation.setDuration(1000);
		        progressAnimation.setFillAfter(true);
		        progressAnimation.setRepeatCount(Animation.INFINITE);
		        progressAnimation.setRepeatMode(Animation.INFINITE);
				progressIndicator.startAnimation(progressAnimation);
			}
	    }

	    /**
	     * Rows are listed only while this activity's request ID still equals the global one.
	     */
	    public int getCount() {
	        if (requestId != AppGlobals.requestId) return 0;
	        return mapListings.size();
	    }

	    /**
	     * Clicks go through openListing(position), which reads mapListings directly, so these two
	     * return fixed values.
	     */
	    @Override
	    public Object getItem(int position) { return null; }

	    @Override
	    public long getItemId(int position) { return 0; }

	    /**
	     * Fills a row from mapListings at this position, reusing the recycled view and its
	     * ViewHolder when given one.
	     */
	    public View getView(int position, View convertView, ViewGroup parent) {

	        ViewHolder holder;

			// a recycled view drops its previous image
			if (convertView != null) {
				holder = (ViewHolder) convertView.getTag();
				holder.image.setImageDrawable(emptyPhoto);
			}

	        // make sure the request ID matches
	        if (requestId != AppGlobals.requestId) {
	        	// With a stale request ID the row is not filled; getCount is 0 in that case.
	        	return convertView;
	        }

	        if (convertView == null) {
	            // Inflated with the parent for its layout parameters but not attached, as
	            // AdapterView requires.
	            convertView = getLayoutInflater().inflate(R.layout.map_browser_row, parent, false);

                holder = new ViewHolder();

    			RelativeLayout row = (RelativeLayout) convertView.findViewById(R.id.row);
    			RelativeLayout imageLayout = (RelativeLayout) convertView.findViewById(R.id.imageLayout);

    			holder.image = (ImageView) convertView.findViewById(R.id.image);
                holder.timeView = (TextView) convertView.findViewById(R.id.time);
                holder.descView = (TextView) convertView.findViewById(R.id.description);

    			// loading indicator of the row
    			holder.progressLayout = (RelativeLayout) convertView.findViewById(R.id.listingLoadingProgressBar);
    			holder.progressIndicator = (RelativeLayout) convertView.findViewById((R.id.listingLoadingProgressBarIndicator));

    			// hide the loading indicator
    			if (holder.progressLayout != null) holder.progressLayout.setVisibility(View.INVISIBLE);

	            holder.image.setImageDrawable(emptyPhoto);

                convertView.setTag(holder);

            } else {

                holder = (ViewHolder) convertView.getTag();
    			holder.image.setImageDrawable(emptyPhoto);
            }

            // Guards against a position past a list that shrank after getCount was read.
            if (position < mapListings.size()) {

            	MapListing listing = mapListings.get(position);

            	// Example: price '$40' and title 'Desk' show as '$40 • Desk'; an empty price shows
            	// the title alone.
            	String combinedTitle = listing.price.length() > 0 ?
    					listing.price + " \u2022 " + listing.title :
    					listing.title;

    			holder.descView.setText(combinedTitle);

    			// Stopping first also cancels an animation left from the row's earlier position;
    			// it is restarted below if the thumbnail is still unresolved.
    			holder.stopProgressAnimation();

                // configure the time for the listing
                Date now = new Date();
                // postedDate holds seconds since the epoch as text; text that does not parse as an
                // int gives 0, so the age is counted from the epoch.
                long postedSeconds = 0;
                try { postedSeconds = Integer.parseInt(listing.postedDate); } catch (Exception e) {}
                Date postedDate = new Date(postedSeconds * 1000);
                holder.timeView.setText(AppGlobals.timeSince(postedDate, now) + " ago");

                int thumbState = -1;
                ThumbState state = null;

                // do a quick check on the status of any thumbnails
                synchronized (thumbStates) {
                	if (thumbStates.containsKey(position)) {
                		state = thumbStates.get(position);
                	}
                }

                // A state from another city or group is ignored, so the row keeps the placeholder
                // and shows its progress bar.
                if (state != null && state.cityIndex == cityIndex
                	&& state.clusterIndex == selectedCluster) {

                	thumbState = state.state;

                	if (thumbState == 1 && state.thumb != null) {
                		holder.image.setImageBitmap(state.thumb);
                	} else if (thumbState == 2) {

                		// the listing has no photo
                		holder.image.setImageDrawable(emptyPhoto);
                	}
                }

				// show the progress bar until the thumb is resolved
                if (thumbState > 0) {
                	holder.stopProgressAnimation();
                } else {
                	holder.startProgressAnimation();
                }
            }

            return convertView;
	    }
	}

	/**
	 * Opens the grid row at theIndex; indexes outside mapListings are ignored.
	 */
	private void openListing(int theIndex) {
		if (theIndex >= 0 && theIndex < mapListings.size()) {
			openAdDisplay(mapListings.get(theIndex));
		}
	}

	/**
	 * Opens the item at index in mapItems; the overlay button passes selectedCluster, which is -1
	 * when nothing is selected and so opens nothing.
	 */
	private void openMapItem(int index) {
		if (index >= 0 && index < mapItems.size()) {
			openAdDisplay(mapItems.get(index));
		}
	}

	/**
	 * Turns a MapListing into an unloaded Listing and starts AdDisplay for it.
	 */
	private void openAdDisplay(MapListing listing) {
		if (listing == null) return;

		// Protocol-relative URLs get an http scheme, and the MapListing itself is changed, so
		// later opens see the full URL.
		if (listing.url.startsWith("//")) listing.url = "http:" + listing.url;

		Intent intent = new Intent(this, AdDisplay.class);
		// The listing is handed over through AppGlobals.listings and listingIndex as a one-item list that
		// is not loaded yet.
		currentListing = new Listing(listing.title, listing.url, "", "", listing.price, 0, catCode);
		currentListing.description = "loading...";
		currentListing.cityIndex = cityIndex;
		currentListing.position = -1;
		currentListing.requestId = AppGlobals.requestId;
		currentListing.loaded = false;
		displayAds.clear();
		displayAds.add(currentListing);
		AppGlobals.listingIndex = 0;
		AppGlobals.listings = displayAds;
		intent.putExtra("inFavorites", false);
		// onActivityResult ignores the result of this request.
		startActivityForResult(intent, 9011);
	}

	/**
	 * Fills the bottom panel's title and age for a single listing, in the same price-and-title and
	 * age format as the grid rows.
	 */
	private void showAdInfo(MapListing listing) {

		TextView title = (TextView) findViewById(R.id.adTitle);
		TextView info = (TextView) findViewById(R.id.adInfo);

		String theTitle = listing.price.length() > 0 ?
							listing.price + " \u2022 " + listing.title :
							listing.title;

		title.setText(theTitle);

		// how long ago was it posted?
		Date now = new Date();
        long postedSeconds = 0;
        try { postedSeconds = Integer.parseInt(listing.postedDate); } catch (Exception e) {}
        Date offer = new Date(postedSeconds * 1000);
		info.setText(AppGlobals.timeSince(offer, now) + " ago");
	}

	/**
	 * Turns intensity into a color that darkens as intensity grows, with alpha scaled from 0..1 to
	 * 0..255. Example: intensity 1.0 gives shade 1.0 and RGB (81, 49, 147); intensity 0 gives
	 * shade 0.4 and RGB (186, 173, 212); alpha 0.9 becomes 229.
	 */
	private int clusterColor(float intensity, float alpha) {
		// stronger clusters get a darker shade
		float shade = intensity * 0.6f + 0.4f;

		return Color.argb((int)(alpha * 255.0f), 255 - (int)(174.0f * shade), 255 - (int)(206.0f * shade), 255 - (int)(shade * 108.0f));
	}

	/**
	 * Returns the mapItems index of the only item behind a marker, or -1 when the marker is
	 * unknown (including null), its listIndex is out of range, or its cluster holds zero or
	 * several items.
	 */
	private int clusterIndexOf(Marker marker) {
		if (!markerInfo.containsKey(marker)) return -1;

		// get the cluster's index! may be different than the marker's index!
		ClusterInfo show = markerInfo.get(marker);
		int clusterIndex = show.listIndex;
		if (clusterIndex >= clusterMembers.size()) return -1;

		if (clusterMembers.get(clusterIndex).size() != 1) return -1;

		// now get the index of the actual item
		return clusterMembers.get(clusterIndex).get(0);
	}

	private String toJsonSearchUrl(String url) {

		if (url.length() == 0) return "";

		String jsonUrl = url.replace("/search/", "/jsonsearch/");

		if (jsonUrl.contains("/index.")) {

			jsonUrl = jsonUrl.replaceAll("/([A-Za-z]{3})/index.(html|rss)", "/jsonsearch/$1");
		}

		return jsonUrl.replace("&format=rss", "").replaceAll("&bodies=0", "");
	}

	/**
	 * Euclidean distance with each squared axis difference multiplied by a squared
	 * pixels-per-degree factor, so the result is in screen pixels. Example: 0.01 degrees of
	 * longitude at 1000 pixels per degree (factor 1,000,000) gives sqrt(0.0001 * 1,000,000) = 10
	 * pixels.
	 */
	private double clusterDistance(MapListing first, MapListing second, double lonScale, double latScale) {

		 double dlon = first.longitude - second.longitude;
		 double dlat = first.latitude - second.latitude;

		 return Math.sqrt((dlon * dlon) * lonScale + (dlat * dlat) * latScale);
	}

	/**
	 * Regroups mapItems for the current view and syncs the map's markers with the result. Items
	 * inside the visible region go into a 10x10 grid, and each is merged with items in nearby
	 * cells that lie within 20 dp on screen. Each non-empty cluster then gets a key from its
	 * average position and summed count; markers whose key survives are kept, the others removed,
	 * and missing keys get new dropping markers. Items outside the visible region get no marker.
	 */
	private void rebuildClusters(boolean doAutoZoom) {
		if (clusterKey.length() == 0 || map == null) return;

		// Resets selected pins, the listing panel and thumbnail states before regrouping.
		clearMarkers();

		// values from the cluster key: center longitude, center latitude and zoom
		float clng = 0.0f;
		float clat = 0.0f;
		int clusters = 8;
		String[] clusterKeyParts = clusterKey.split("::");
		int keyPartCount = clusterKeyParts.length;

		if (keyPartCount >= 4) {

			clng = parseFloatOrZero(clusterKeyParts[0]);
			clat = parseFloatOrZero(clusterKeyParts[1]);
			clusters = parseIntOrZero(clusterKeyParts[2]);
		}

		if (doAutoZoom) {
			// Auto zoom moves the camera to fit the items; the camera listener passes false so
			// regrouping does not move the camera again.
			fitCameraToClusters(clusters, clng, clat);
		}

		// parseClusters adds to mapItems under the same lock.
		synchronized(mapItems) {

			// the visible region, from its southwest to its northeast corner
			LatLngBounds clusterBounds = map.getProjection().getVisibleRegion().latLngBounds;

			// Spans of the visible region in degrees; both the grid position and the pixel scale
			// divide by them.
			double lonScale = (clusterBounds.northeast.longitude - clusterBounds.southwest.longitude);
			double latScale = (clusterBounds.northeast.latitude - clusterBounds.southwest.latitude);

			// a 10x10 grid over the visible region holding the item indexes
			ArrayList<ArrayList<Integer>> grid = new ArrayList<ArrayList<Integer>>();

			// Cells are stored as x + y * gridWidth, so cell (3, 7) is list entry 73.
			final int gridMax = 10;
			final int gridWidth = gridMax;

			for (int x=0; x<gridMax; x++) {
				for (int y=0; y<gridMax; y++) {
					grid.add(new ArrayList<Integer>());
				}
			}

			// put every visible item into its grid cell
			for (int i=0; i<mapItems.size(); i++) {
				double lonP = mapItems.get(i).longitude;
				double latP = mapItems.get(i).latitude;
				// x and y are the item's 0..1 fraction across the visible region from its
				// southwest corner; values outside that range mean the item is off screen.
				double x = (lonP - clusterBounds.southwest.longitude) / lonScale;
				double y = (latP - clusterBounds.southwest.latitude) / latScale;

				if (x >= 0.0 && y >= 0.0 && x <= 1.0 && y <= 1.0) {
					x = (double) gridMax * x;
					y = (double) gridMax * y;

					int pin_x = (int)x;
					int pin_y = (int)y;

					// An item exactly on the north or east edge gives 10 and is moved into the
					// last cell.
					if (pin_x >= gridMax) pin_x -= 1;
					if (pin_y >= gridMax) pin_y -= 1;
					grid.get(pin_x + pin_y * gridWidth).add(new Integer(i));
				}
			}

			// every item starts in its own cluster
			ArrayList<Integer> clusterList = new ArrayList<Integer>();
			// clusterList maps each item to the cluster it currently belongs to, starting with
			// every item as its own cluster.
			for (int i=0; i<mapItems.size(); i++) {
				clusterList.add(new Integer(i));
			}

			clusterMembers.clear();

			for (int i=0; i<mapItems.size(); i++) {
				clusterMembers.add(new ArrayList<Integer>());
			}

			// pixels per degree, squared, so distances are measured in pixels
			View theEntireMapWidget = ((SupportMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.map_location_viewer)).getView();

			// Example: a 1080 pixel wide map over 0.5 degrees of longitude is 2160 pixels per
			// degree, squared to 4,665,600.
			double lonPixelSize = (double) theEntireMapWidget.getWidth() / lonScale;
			lonPixelSize = Math.pow(lonPixelSize, 2.0);
			double latPixelSize = (double) theEntireMapWidget.getHeight() / latScale;
			latPixelSize = Math.pow(latPixelSize, 2.0);

			// Items closer than 20 dp on screen end up in the same cluster.
			double clusterThreshold = (double) AppGlobals.dpToPx(20.0f);

			for (int gx=0; gx<gridMax; gx++) {
				for (int gy=0; gy<gridMax; gy++) {

					// look at this grid's markers
					for (int markerIndex : grid.get(gx + gy * gridWidth)) {

						// ensure the marker is in a cluster of it's own, only add it once
						int markerCluster = clusterList.get(markerIndex);
						// An item still its own cluster enters its own member list once; an item
						// already merged elsewhere leaves its own entry empty.
						if (markerIndex == markerCluster && clusterMembers.get(markerCluster).size() == 0) {
							clusterMembers.get(markerCluster).add(new Integer(markerIndex));
						}

						// compare with the items of this cell and its neighbors
						for (int ngx = gx;
								 ngx <= Math.min(gridMax-1, gx +1);
								 ngx++) {
							// Neighbor cells span this column and the next, and rows from one
							// below to one above; pairs with the column to the left were compared
							// when that column was visited.
							for (int ngy = Math.max(0, gy - 1);
									 ngy <= Math.min(gridMax-1, gy +1);
									 ngy++) {

								for (int neighborItem : grid.get(ngx + ngy * gridWidth)) {
									// An item also meets itself in its own cell, and the equal
									// clusters below skip that comparison.
									int neighborCluster = clusterList.get(neighborItem);

									// already clustered with the same?!
									if (neighborCluster == markerCluster) continue;

									// Example: two items 12 pixels apart with a 40 pixel threshold
									// are merged.
									double dist = clusterDistance(mapItems.get(markerIndex), mapItems.get(neighborItem), lonPixelSize, latPixelSize);

									// The neighbor and the other members of its old cluster are
									// relabeled and appended here, and the old member list is
									// emptied, so the moved items are listed only under this
									// cluster.
									if (dist < clusterThreshold) {

										// move the neighbor and the rest of its cluster into this cluster
										clusterList.set(neighborItem, new Integer(markerCluster));
										clusterMembers.get(markerCluster).add(new Integer(neighborItem));

										for (int i=0; i<clusterMembers.get(neighborCluster).size(); i++) {
											int moveIndex = clusterMembers.get(neighborCluster).get(i);
											if (moveIndex == neighborItem) continue;
											clusterList.set(moveIndex, new Integer(markerCluster));
											clusterMembers.get(markerCluster).add(new Integer(moveIndex));
										}

										clusterMembers.set(neighborCluster, new ArrayList<Integer>());
									}
								}
							}
						}
					}
				}
			}

		}

		// build the marker key of every non-empty cluster
		maxClusterCount = 1;
		// Starts at 1 so zoomScale always has a positive maximum, even when no cluster is found.
		HashMap<String, Integer> markerKeys = new HashMap<String, Integer>();

		// Index i is both the cluster index and the mapItems index of the item that founded the
		// cluster.
		for (int i=0; i<mapItems.size(); i++) {

			// get all the members in this cluster
			ArrayList<Integer> clustered = clusterMembers.get(i);
			int itemCount = clustered.size();

			if (itemCount == 0) continue;

			double sumLng = 0.0, sumLat = 0.0;
			int clusteredCount = 0;
			for (int i2=0; i2<itemCount; i2++) {
				int clusterIndex = clustered.get(i2);
				MapListing listing = mapItems.get(clusterIndex);
				sumLng += listing.longitude;
				sumLat += listing.latitude;
				// Counts are summed, so a server group of 12 merged with two single listings shows
				// 14.
				clusteredCount += listing.count;
			}

			// the key is the averaged position plus the item count
			String markerKey = org.apache.commons.lang3.StringUtils.join(new String[]{
							String.format(Locale.US, "%.4f", Double.valueOf(sumLng / itemCount)),
							String.format(Locale.US, "%.4f", Double.valueOf(sumLat / itemCount)),
							"" + clusteredCount
						}, "::");
			// Clusters with identical keys collapse into one entry, keeping the later index.
			markerKeys.put(markerKey, new Integer(i));

			// keep track of the maximum size of clusters!
			if (clusteredCount > maxClusterCount) {
				maxClusterCount = clusteredCount;
			}
		}

		ArrayList<Marker> deadMarkers = new ArrayList<Marker>();
		synchronized (markerInfo) {

			markerInfo.keySet().size();

			// keep the markers whose key still exists, remove the others
			for (Marker oneMarker : markerInfo.keySet()) {
				// A marker whose key matches a new cluster stays on the map with only its
				// listIndex updated, so unchanged clusters are neither redrawn nor re-animated;
				// matched keys are removed so no second marker is created below.
				String markerKey = markerInfo.get(oneMarker).key;

				if (markerKeys.containsKey(markerKey)) {
					int itemIndex = markerKeys.get(markerKey).intValue();

					markerInfo.get(oneMarker).listIndex = itemIndex;

					markerKeys.remove(markerKey);
				} else {
					deadMarkers.add(oneMarker);
				}
			}

			// Markers are removed after the loop because changing markerInfo while iterating its
			// keySet would throw ConcurrentModificationException.
			for (Marker oneMarker : deadMarkers) {
				oneMarker.remove();
				markerInfo.remove(oneMarker);
			}
			deadMarkers.clear();

			// create a marker for every key that is still missing one
			for (String stillMissingMarker : markerKeys.keySet()) {
				int clusterIndex = markerKeys.get(stillMissingMarker).intValue();
				String[] parts = stillMissingMarker.split("::");
				int partCount = parts.length;

				double lng = 0.0, lat = 0.0;
				int clusterCount = 0;
				// The key was built above with three parts, so parsing gives back the rounded
				// average position and the summed count.
				if (partCount == 3) {
					lng = parseCoord(parts[0]);
					lat = parseCoord(parts[1]);
					clusterCount = parseIntOrZero(parts[2]);
				}

				ClusterInfo newMarkerInfo = new ClusterInfo();
				newMarkerInfo.listIndex = clusterIndex;
				newMarkerInfo.cityIndex = cityIndex;
				// Rebuilt in the same four-decimal format, so it equals the key that later
				// rebuilds compare against.
				newMarkerInfo.key = org.apache.commons.lang3.StringUtils.join(new String[] {
											String.format(Locale.US, "%.4f", Double.valueOf(lng)),
											String.format(Locale.US, "%.4f", Double.valueOf(lat)),
											"" + clusterCount
										}, "::");

				// New markers drop in with a bounce; addMarker returns null for a count of 0 or
				// less, and then nothing is stored.
				Marker newMarker = addMarker(new LatLng(lat, lng), newMarkerInfo, 0, true);

				if (newMarker != null) {
					markerInfo.put(newMarker, newMarkerInfo);
				}
			}
		}
	}

	/**
	 * Turns selected pins back into plain, unanimated cluster bubbles, forgets the selected
	 * group's listings and thumbnail states, and hides the bottom panel.
	 */
	private void clearMarkers() {

		// turn the selected markers back into cluster markers
		if (markers.size() > 0) {
			// replaceMarker adds to markers only for type 1, so these type 0 replacements do not
			// grow the list being iterated.
			synchronized (markers) {
				for (Marker theMarker : markers) {
					replaceMarker(theMarker, 0, false);
				}
				markers.clear();
			}
		}

		// ensure no listings are cached for a marker click
		synchronized (mapListings) {
			mapListings.clear();
		}

		synchronized (thumbStates) {
			thumbStates.clear();
		}

		setBottomAdVisible(false, 0);
	}

	/**
	 * Swaps a marker for a new one of the given type at the same position, carrying a copy of its
	 * ClusterInfo; type 0 is a cluster bubble and type 1 a selected pin, which is also recorded in
	 * markers. Returns null when the marker is unknown or addMarker adds none.
	 */
	private Marker replaceMarker(Marker oldMarker, int markerType, boolean animatePosition) {
		// can't remove it if you don't have it...
		if (!markerInfo.containsKey(oldMarker)) return null;

		ClusterInfo newMarkerInfo = copyClusterInfo(markerInfo.get(oldMarker));
		LatLng newPosition = new LatLng(oldMarker.getPosition().latitude, oldMarker.getPosition().longitude);
		// The old entry is removed before the new marker is added, so markerInfo does not hold
		// both.
		markerInfo.remove(oldMarker);
		oldMarker.remove();

		Marker newMarker = addMarker(newPosition, newMarkerInfo, markerType, animatePosition);

		if (newMarker != null) {
			markerInfo.put(newMarker, newMarkerInfo);

			// selected markers are remembered so they can be reset
			if (markerType == 1) {
				synchronized (markers) {
					markers.add(newMarker);
				}
			}
		}

		return newMarker;
	}

	/**
	 * Field-by-field copy, so the new marker does not share a ClusterInfo object with the removed
	 * one.
	 */
	private ClusterInfo copyClusterInfo(ClusterInfo oldMarkerInfo) {

		ClusterInfo newMarkerInfo = new ClusterInfo();
		newMarkerInfo.cityIndex = oldMarkerInfo.cityIndex;
		newMarkerInfo.key = oldMarkerInfo.key;
		newMarkerInfo.listIndex = oldMarkerInfo.listIndex;

		return newMarkerInfo;
	}

	/**
	 * Adds a marker whose look comes from the count in the key's third part: type 0 draws a bubble
	 * sized and shaded by the count, type 1 the numbered pin, and any other type keeps the default
	 * icon.
	 */
	private Marker addMarker(LatLng newPosition, ClusterInfo theInfo, int markerType, boolean animatePosition) {

		// how many items are in this cluster?
		String[] parts = theInfo.key.split("::");

		int maxItems = 0;
		try { maxItems = Integer.parseInt(parts[2]); } catch (Exception e) {}

		// no items means no marker
		if (maxItems <= 0) return null;

		// bubble radius by item count
		int textSize = 16;
		// Example: 12 items give a radius of 24 dp, and 150 items give 32 dp.
		if (maxItems > 1) textSize = 20;
		if (maxItems > 10) textSize = 24;
		if (maxItems > 25) textSize = 28;
		if (maxItems > 100) textSize = 32;

		MarkerOptions markerOptions = new MarkerOptions();
		markerOptions.position(newPosition);

		Bitmap b = null;

		if (markerType == 0) {

			// cluster bubble
			b = makeClusterBitmap(textSize, "" + maxItems, zoomScale(maxItems), 0.9f);

			if (b != null) {
				markerOptions.icon(BitmapDescriptorFactory.fromBitmap(b));
				b.recycle();
			}
		} else if (markerType == 1) {

			// selected pin with the count
			b = makeCountBitmap(maxItems);
			if (b != null) {
				markerOptions.icon(BitmapDescriptorFactory.fromBitmap(b));
				b.recycle();
			}
		}

		Marker newMarker = map.addMarker(markerOptions);

		if (animatePosition) {
			animateMarkerDrop(newMarker);
		}

		return newMarker;
	}

	/**
	 * Moves or animates the camera to a box centered on (clng, clat) with the given spans in
	 * degrees, then saves the box through ActivityHelper so onMapReady starts there next time.
	 * Unless shouldFit, spans are raised to at least 0.4 degrees; both are capped at 179.
	 */
	private void zoomToBounds(double clng, double clat, double lngSpan, double latSpan, boolean isAnimated, boolean shouldFit) {

		// Any value at or below -900000 makes the call do nothing.
		if (clng <= -900000 || clat <= -900000 || latSpan <= -900000 || lngSpan <= -900000) return;

		// don't zoom in too far
		if (!shouldFit && latSpan < 0.4) latSpan = 0.4;
		if (!shouldFit && lngSpan < 0.4) lngSpan = 0.4;

		// don't zoom out too far
		if (latSpan > 179.0) latSpan = 179.0;
		if (lngSpan > 179.0) lngSpan = 179.0;

		LatLng southwest = new LatLng(clat - latSpan/2.0, clng - lngSpan/2.0);
		LatLng northeast = new LatLng(clat + latSpan/2.0, clng + lngSpan/2.0);

		// Positive spans keep the southwest corner below the northeast one, as LatLngBounds
		// requires; padding 0 fits the box edge to edge.
		LatLngBounds theMapWindow = new LatLngBounds(southwest, northeast);

		if (isAnimated) {
			map.animateCamera(CameraUpdateFactory.newLatLngBounds(theMapWindow, 0));
		} else {
			map.moveCamera(CameraUpdateFactory.newLatLngBounds(theMapWindow, 0));
		}

		// remember the shown region
		ActivityHelper.saveMapBounds(MapBrowser.this, theMapWindow);
	}

	/**
	 * Picks a camera box from mapItems weighted by each item's count: the center is the weighted
	 * mean position and each span twice the weighted mean distance from it, at least 0.4 degrees.
	 * With more than two counted posts the center is recomputed from the items within three spans
	 * of the first center, ignoring far-off ones.
	 */
	private void fitCameraToClusters(int totalClusters, float clng, float clat) {

		double avgLatitude;
		double avgLongitude;
		double weightedLatScale = 0.0;
		double weightedLonScale = 0.0;

		if (mapItems.size() == 0) {

			// default region
			avgLongitude = -98.017;
			avgLatitude = 34.418;
			weightedLonScale = 70.267;
			weightedLatScale = 87.786;
		} else if (mapItems.size() == 0) {

			avgLongitude = mapItems.get(0).longitude;
			avgLatitude = mapItems.get(0).latitude;
			weightedLonScale = 0.4;
			weightedLatScale = 0.4;
		} else {
			int totalClusterCount = 0;
			double latSum = 0.0;
			double lonSum = 0.0;

			// center weighted by the item counts
			for (int i=0; i<mapItems.size(); i++) {
				double lon = mapItems.get(i).longitude;
				double lat = mapItems.get(i).latitude;
				// Each point is weighted by its count, so a server group of 30 pulls the center
				// thirty times as hard as a single listing.
				int clusteredCount = mapItems.get(i).count;

				latSum += lat * (double) clusteredCount;
				lonSum += lon * (double) clusteredCount;
				totalClusterCount += clusteredCount;
			}

			avgLongitude = lonSum / (double) totalClusterCount;
			avgLatitude = latSum / (double) totalClusterCount;

			// weighted distance
			double lonSpread = 0.0;
			double latSpread = 0.0;

			for (int i=0; i<mapItems.size(); i++) {
				double lon = mapItems.get(i).longitude;
				double lat = mapItems.get(i).latitude;
				int clusteredCount = mapItems.get(i).count;

				latSpread += (double) clusteredCount * Math.abs(lat - avgLatitude);
				lonSpread += (double) clusteredCount * Math.abs(lon - avgLongitude);
			}

			// twice the average distance on each axis
			weightedLonScale = 2.0 * lonSpread / (double) totalClusterCount;
			// Example: two single listings at longitudes 10 and 12 give a mean of 11, a mean
			// distance of 1 and a span of 2 degrees.
			weightedLatScale = 2.0 * latSpread / (double) totalClusterCount;

			if ((weightedLonScale < 0.4)) weightedLonScale = 0.4;
			if ((weightedLatScale < 0.4)) weightedLatScale = 0.4;

			// recenter on the items close to the center, ignoring outliers
			if (totalClusterCount > 2) {

				// Example: with a 2 degree span only items within 6 degrees of the first center
				// count, so one distant item no longer shifts the center.
				lonSum = 0.0;
				latSum = 0.0;
				totalClusterCount = 0;
				for (int i=0; i<mapItems.size(); i++) {
					double lon = mapItems.get(i).longitude;
					double lat = mapItems.get(i).latitude;
					int clusteredCount = mapItems.get(i).count;

					if (Math.abs(lon - avgLongitude) < (3.0 * weightedLonScale)
							&& Math.abs(lat - avgLatitude) < (3.0 * weightedLatScale)) {
						latSum += lat * (double) clusteredCount;
						lonSum += lon * (double) clusteredCount;
						totalClusterCount += clusteredCount;
					}
				}

				// if we found more than one item, use those!
				if (totalClusterCount > 1) {
					// The inner set must hold more than one post; otherwise the first, unfiltered
					// center is kept.
					avgLongitude = lonSum / (double) totalClusterCount;
					avgLatitude = latSum / (double) totalClusterCount;
				}
			}
		}

		// Animated and not fitted, so zoomToBounds applies the 0.4 degree floor again.
		zoomToBounds(avgLongitude, avgLatitude, weightedLonScale, weightedLatScale, true, false);
	}

	/**
	 * Selects the city whose name equals the value picked in the search area dialog; when several
	 * match the last one wins, and no match leaves the current search untouched.
	 */
	private void selectCityByUrl(String cityName) {

		int targetCity = -1;
		int cityCount = cities.size();

		for (int i=0; i<cityCount; i++) {

			if (cities.get(i).name.equals(cityName)) {
				targetCity = i;
			}
		}

		if (targetCity >= 0) {
			resetSearch(1);
			cityIndex = targetCity;
			loadCurrentCity();
		}
	}

	/**
	 * Extracts items from the city's JSON page using patterns that AppGlobals.parserPatterns may
	 * override under keys JS3 to JS10. Each brace-delimited object is typed by the marker text it
	 * contains as a group, a single listing or the non-geocoded summary; groups and listings with
	 * a URL go into mapItems, and the summary's values become clusterKey if cityIndex is still
	 * current.
	 */
	private void parseClusters(String htmlSource, int cityIndex) {

		// clear out the old map item history
		mapItems.clear();
		clusterKey = "";

		// An empty response leaves both mapItems and clusterKey empty, so rebuildClusters does
		// nothing.
		if (htmlSource.length() == 0) return;

		// split up the map items
		Pattern itemPattern = Pattern.compile(AppGlobals.parserPatterns.containsKey("JS3") ? AppGlobals.parserPatterns.get("JS3") : "\\{([^\\}]+?)\\}");
		// The default item pattern captures the text between a '{' and the next '}'. The default
		// property pattern reads comma-separated key:value pairs whose value is a double-quoted
		// string or text up to the next comma; example: 'Ask:"40",Latitude:1.5' yields Ask "40"
		// and Latitude 1.5.
		Pattern propertyPattern = Pattern.compile(AppGlobals.parserPatterns.containsKey("JS4") ? AppGlobals.parserPatterns.get("JS4") : "([^:]+?):((\"[^\"]+?\")|([^,]+?))(,|$)");
		String markerCluster = AppGlobals.parserPatterns.containsKey("JS5") ? AppGlobals.parserPatterns.get("JS5") : "GeoCluster";
		String markerListing = AppGlobals.parserPatterns.containsKey("JS6") ? AppGlobals.parserPatterns.get("JS6") : "PostingTitle";
		String markerNonGeocoded = AppGlobals.parserPatterns.containsKey("JS7") ? AppGlobals.parserPatterns.get("JS7") : "NonGeocoded";

		// item fields
		String clusterProperties = AppGlobals.parserPatterns.containsKey("JS8") ? AppGlobals.parserPatterns.get("JS8") : "Longitude,Latitude,url,GeoCluster,NumPosts,PostingID,PostedDate";
		// Field lists are read by position: entries 0 to 6 of the group fields, 0 to 8 of the
		// listing fields and 0, 1, 2 and 4 of the non-geocoded fields, so an override must keep
		// that order and at least that length.
		String listingProperties = AppGlobals.parserPatterns.containsKey("JS9") ? AppGlobals.parserPatterns.get("JS9") : "Longitude,Latitude,PostingURL,Ask,ImageThumb,PostingID,CategoryID,PostingTitle,PostedDate";
		String nonGeocodedProperties = AppGlobals.parserPatterns.containsKey("JS10") ? AppGlobals.parserPatterns.get("JS10") : "clng,clat,zoom,geocoded,baseurl,NonGeocoded,clustered";

		String[] clusterFields = clusterProperties.split(",");
		String[] listingFields = listingProperties.split(",");
		String[] nonGeocodedFields = nonGeocodedProperties.split(",");

		// summary values from the non-geocoded item, stored in the cluster key
		float center_lng = 0.0f;
		float center_lat = 0.0f;
		int clusters = 0;

		String listingURL = "";

		// Additions to mapItems happen under its lock, which rebuildClusters also holds while
		// grouping.
		synchronized(mapItems) {
			Matcher match = itemPattern.matcher(htmlSource);

			while (match.find()) {
				String fullItem = match.group(1);
				// Turns the JSON escape '\/' back into '/' so the URLs are usable.
				fullItem = fullItem.replaceAll("\\\\/", "/");

				// discover the type of item that it is..
				int itemType = -1;
				// The checks run in order, so an object containing both the group and the listing
				// marker counts as a group.
				if (fullItem.contains(markerCluster)) {
					itemType = 0;
				} else if (fullItem.contains(markerListing)) {
					itemType = 1;
				} else if (fullItem.contains(markerNonGeocoded)) {
					itemType = 2;
				}

				if (itemType != -1) {

					// Found a cluster or a listing!
					MapListing listing = new MapListing();
					// Single listings count as 1; groups take their count from the page's count
					// field (clusterFields[4]).
					if (itemType == 1) listing.count = 1;

					Matcher propMatch = propertyPattern.matcher(fullItem);

					while (propMatch.find()) {
						// Surrounding double quotes are stripped from both the key and the value.
						String propKey = propMatch.group(1).replaceAll("^\"|\"$", "");
						String propValue = propMatch.group(2).replaceAll("^\"|\"$", "");

						if (itemType == 0) { // clusters
							if (propKey.equals(clusterFields[0])) {
								listing.longitude = parseCoord(propValue);
							} else if (propKey.equals(clusterFields[1])) {
								listing.latitude = parseCoord(propValue);
							} else if (propKey.equals(clusterFields[2])) {
								listing.url = propValue;
							} else if (propKey.equals(clusterFields[3])) {

							} else if (propKey.equals(clusterFields[4])) {
								listing.count = parseIntOrZero(propValue);
							} else if (propKey.equals(clusterFields[5])) {
								listing.postingId = propValue;
							} else if (propKey.equals(clusterFields[6])) {
								listing.postedDate = propValue;
							}
						} else if (itemType == 1) { // for regular listing items
							if (propKey.equals(listingFields[0])) {
								listing.longitude = parseCoord(propValue);
							} else if (propKey.equals(listingFields[1])) {
								listing.latitude = parseCoord(propValue);
							} else if (propKey.equals(listingFields[2])) {
								listing.url = propValue;
							} else if (propKey.equals(listingFields[3])) {
								// An ask of '0' means no price. Example: '40' becomes '$40' unless
								// plainPrices is set, and '0' becomes ''.
								if (propValue.equals("0")) propValue = "";

								listing.price = (propValue.length() == 0 || plainPrices ? "" : "$")
											+ propValue;
							} else if (propKey.equals(listingFields[4])) {
								listing.imageThumb = propValue;
							} else if (propKey.equals(listingFields[5])) {
								listing.postingId = propValue;
							} else if (propKey.equals(listingFields[6])) {
								listing.categoryId = propValue;
							} else if (propKey.equals(listingFields[7])) {
								listing.title = propValue;
							} else if (propKey.equals(listingFields[8])) {
								listing.postedDate = propValue;
							}
						} else if (itemType == 2) { // non-geocoded item!
							if (propKey.equals(nonGeocodedFields[0])) {
								center_lng = parseFloatOrZero(propValue);
							} else if (propKey.equals(nonGeocodedFields[1])) {
								center_lat = parseFloatOrZero(propValue);
							} else if (propKey.equals(nonGeocodedFields[2])) {
								clusters = parseIntOrZero(propValue);
							} else if (propKey.equals(nonGeocodedFields[4])) {
								listingURL = propValue;
							}
						}
					}

					// add clusters and listings that have a url
					if (itemType == 0 || itemType == 1) {
						// Items without a URL are left out.
						if (listing.url.length() > 0) {
							mapItems.add(listing);
						}
					}
				}
			}

			// Example: center -122.4, 37.7, zoom 10 and base URL u give '-122.4::37.7::10::u'.
			if (cityIndex == this.cityIndex) clusterKey = center_lng + "::" + center_lat + "::" + clusters + "::" + listingURL;
		}
	}

	/**
	 * Parses a group's JSON page like parseClusters but keeps only objects carrying the listing
	 * marker, then appends copies of them to mapListings under its lock; the existing contents
	 * stay, as MapDataTask empties the list before the download.
	 */
	private void parseMapItems(String htmlSource) {

		ArrayList<MapListing> nextItems = new ArrayList<MapListing>();

		// split up the map items
		Pattern itemPattern = Pattern.compile(AppGlobals.parserPatterns.containsKey("JS3") ? AppGlobals.parserPatterns.get("JS3") : "\\{([^\\}]+?)\\}");
		Pattern propertyPattern = Pattern.compile(AppGlobals.parserPatterns.containsKey("JS4") ? AppGlobals.parserPatterns.get("JS4") : "([^:]+?):((\"[^\"]+?\")|([^,]+?))(,|$)");
		String markerListing = AppGlobals.parserPatterns.containsKey("JS6") ? AppGlobals.parserPatterns.get("JS6") : "PostingTitle";
		String markerNonGeocoded = AppGlobals.parserPatterns.containsKey("JS7") ? AppGlobals.parserPatterns.get("JS7") : "NonGeocoded";

		// item fields
		String listingProperties = AppGlobals.parserPatterns.containsKey("JS9") ? AppGlobals.parserPatterns.get("JS9") : "Longitude,Latitude,PostingURL,Ask,ImageThumb,PostingID,CategoryID,PostingTitle,PostedDate";
		String nonGeocodedProperties = AppGlobals.parserPatterns.containsKey("JS10") ? AppGlobals.parserPatterns.get("JS10") : "clng,clat,zoom,geocoded,baseurl,NonGeocoded,clustered";

		String[] listingFields = listingProperties.split(",");
		String[] nonGeocodedFields = nonGeocodedProperties.split(",");

		Matcher match = itemPattern.matcher(htmlSource);

		while (match.find()) {
			String fullItem = match.group(1);
			fullItem = fullItem.replaceAll("\\\\/", "/");

			// discover the type of item that it is..
			int itemType = -1;
			// Objects with neither the listing nor the non-geocoded marker are skipped.
			if (fullItem.contains(markerListing)) {
				itemType = 1;
			} else if (fullItem.contains(markerNonGeocoded)) {
				itemType = 2;
			}

			if (itemType != -1) {

				MapListing listing = new MapListing();
				if (itemType == 1) listing.count = 1;

				Matcher propMatch = propertyPattern.matcher(fullItem);

				while (propMatch.find()) {
					String propKey = propMatch.group(1).replaceAll("^\"|\"$", "");
					String propValue = propMatch.group(2).replaceAll("^\"|\"$", "");

					if (itemType == 1) { // for regular listing items
						if (propKey.equals(listingFields[0])) {
							listing.longitude = parseCoord(propValue);
						} else if (propKey.equals(listingFields[1])) {
							listing.latitude = parseCoord(propValue);
						} else if (propKey.equals(listingFields[2])) {
							listing.url = propValue;
						} else if (propKey.equals(listingFields[3])) {
							if (propValue.equals("0")) propValue = "";

							listing.price = (propValue.length() == 0 || plainPrices ? "" : "$")
										+ propValue;
						} else if (propKey.equals(listingFields[4])) {
							listing.imageThumb = propValue;
						} else if (propKey.equals(listingFields[5])) {
							listing.postingId = propValue;
						} else if (propKey.equals(listingFields[6])) {
							listing.categoryId = propValue;
						} else if (propKey.equals(listingFields[7])) {
							listing.title = propValue;
						} else if (propKey.equals(listingFields[8])) {
							listing.postedDate = propValue;
						}
					} else if (itemType == 2) { // non-geocoded item, values are not used here
						if (propKey.equals(nonGeocodedFields[0]) || propKey.equals(nonGeocodedFields[1])) {
							parseFloatOrZero(propValue);
						} else if (propKey.equals(nonGeocodedFields[2])) {
							parseIntOrZero(propValue);
						}
					}
				}

				// add a listing value if it has a url
				if (itemType == 1) {
					if (listing.url.length() > 0) {
						nextItems.add(listing);
					}
				}
			}
		}

		// now copy each one into the mapListings variable
		// so we can show a list with info about them
		synchronized (mapListings) {

			// Each listing is copied field by field, so mapListings holds objects not shared with
			// nextItems, which is cleared afterwards.
			for (MapListing oldListing : nextItems) {

				MapListing newListing = new MapListing();
				newListing.count = oldListing.count;
				newListing.longitude = oldListing.longitude;
				newListing.latitude = oldListing.latitude;
				newListing.url = oldListing.url;
				newListing.price = oldListing.price;
				newListing.imageThumb = oldListing.imageThumb;
				newListing.postingId = oldListing.postingId;
				newListing.categoryId = oldListing.categoryId;
				newListing.title = oldListing.title;
				newListing.postedDate = oldListing.postedDate;
				mapListings.add(newListing);
			}
		}

		nextItems.clear();
	}

	/**
	 * Returns 0 for null or unparsable text instead of throwing.
	 */
	private float parseFloatOrZero(String theFloatString) {
		float rval = 0.0f;

		try {
			rval = Float.parseFloat(theFloatString);
		} catch (Exception e) {}

		return rval;
	}

	/**
	 * Example: '12' gives 12, while '12.5' or '' gives 0.
	 */
	private int parseIntOrZero(String theIntString) {
		int rval = 0;

		try {
			rval = Integer.parseInt(theIntString);
		} catch (Exception e) {}

		return rval;
	}

	/**
	 * Parses a coordinate as a double; null or unparsable text gives 0.0.
	 */
	private double parseCoord(String theCoordinateString) {
		double rval = 0.0;

		try {
			rval = Double.parseDouble(theCoordinateString);
		} catch (Exception e) {}

		return rval;
	}

	/**
	 * Returns a shade intensity for a cluster's count in four steps from 0.5 to 1.0. Example: with
	 * maxClusterCount 8 the steps are 0, 1, 1, 5, so a count of 1 gets 0.75, 2 to 5 get 0.95, and
	 * 6 or more get 1.0.
	 */
	private float zoomScale(int clusterCount) {

	    // count thresholds for the color steps, lowered when
	    // the largest cluster is small
	    int orthoStages[] = new int[] {1, 5, 10, 25};

	    if (maxClusterCount < orthoStages[3]) {
	    	if (maxClusterCount <= 1) {
	    		orthoStages[0] = 0;
	    		orthoStages[1] = 0;
	    		orthoStages[2] = 0;
	    		orthoStages[3] = 0;
	    	} else if (maxClusterCount <= 5) {
	    		orthoStages[0] = 0;
	    		orthoStages[1] = 0;
	    		orthoStages[2] = 1;
	    		orthoStages[3] = 1;
	    	} else if (maxClusterCount <= 10) {
	    		orthoStages[0] = 0;
	    		orthoStages[1] = 1;
	    		orthoStages[2] = 1;
	    		orthoStages[3] = 5;
	    	} else if (maxClusterCount <= 25) {
	    		orthoStages[0] = 1;
	    		orthoStages[1] = 1;
	    		orthoStages[2] = 5;
	    		orthoStages[3] = 10;
	    	}
	    }

	    // Counts at or below the first step get 0.5, which clusterColor turns into its lightest
	    // shade.
	    float markerScale = clusterCount > orthoStages[0] ? 0.75f : 0.5f;

	    if (clusterCount > orthoStages[1]) markerScale = 0.85f;
	    if (clusterCount > orthoStages[2]) markerScale = 0.95f;
	    if (clusterCount > orthoStages[3]) markerScale = 1.0f;

	    return markerScale;
	}

	/**
	 * Shows or hides the bottom panel, with a height following the group size: 200 dp for one
	 * item, 62 dp per row for two or three, 217 dp for four or more, and 0 when hiding with count
	 * 0. The layout change runs through BottomAdUpdater on the UI thread.
	 */
	private void setBottomAdVisible(boolean isVisible, int clusterCount) {
		// bottomAdVisible starts false, so hiding an already hidden panel does nothing.
		if (bottomAdVisible == isVisible) return;
		bottomAdVisible = isVisible;

		final RelativeLayout bottomAdLayout = (RelativeLayout) findViewById(R.id.bottomAdHolder);
		if (bottomAdLayout == null) return;

		float height_dp = 0.0f;
		final boolean willBeVisible = isVisible;
		final int preMainListingsHeight = clusterCount;
		int bottomAdHeight_px = 0;

		if (clusterCount == 1) {

			height_dp = 200;

			bottomAdHeight_px = AppGlobals.dpToPx(height_dp);
		} else if (clusterCount < 4) {

			// one row per item
			height_dp = preMainListingsHeight * 62;

			bottomAdHeight_px = AppGlobals.dpToPx(height_dp);
		} else {

			if (clusterCount < 4) {

				bottomAdHeight_px = 0;
			} else {

				height_dp = 217.0f;

				bottomAdHeight_px = AppGlobals.dpToPx(height_dp);
			}
		}

		final int ads_margin_top = bottomAdHeight_px;

		runOnUiThread(new BottomAdUpdater(this, bottomAdLayout, preMainListingsHeight, willBeVisible, ads_margin_top));
	}

	/**
	 * Sliding indicator of the bottom panel's progress bar, shared by showBottomAdProgress and
	 * hideBottomAdProgress.
	 */
	TranslateAnimation bottomAdAnimation = null;
	boolean bottomAdVisible;

	/**
	 * Cancels any earlier slide and starts a 2 second endless slide of the indicator from 20 dp to
	 * the screen width plus 20 dp; does nothing if the layout lacks either view.
	 */
	final void showBottomAdProgress() {
		RelativeLayout bottomAdProgressHolder = (RelativeLayout) findViewById(R.id.bottomAdProgressHolder);
		RelativeLayout bottomAdProgressIndicator = (RelativeLayout) findViewById(R.id.bottomAdProgressIndicator);

		if (bottomAdProgressHolder == null || bottomAdProgressIndicator == null) return;

		// cancel an existing animation
		if (bottomAdAnimation != null) {
			bottomAdAnimation.cancel();
			bottomAdAnimation = null;
		}

		bottomAdProgressHolder.setVisibility(RelativeLayout.VISIBLE);

		bottomAdAnimation = new TranslateAnimation(
				(int) (AppUtils.density * 20.0 + 0.5),
				AppUtils.screenWidth + (int) (AppUtils.density * 20.0 + 0.5),
				0.0f, 0.0f);

		bottomAdAnimation.setDuration(2000);
		bottomAdAnimation.setFillAfter(true);
		bottomAdAnimation.setRepeatCount(Animation.INFINITE);
		bottomAdAnimation.setRepeatMode(Animation.INFINITE);
		bottomAdProgressIndicator.startAnimation(bottomAdAnimation);
	}

	/**
	 * Stops the slide and removes the holder from the layout; does nothing if the layout lacks
	 * either view.
	 */
	public void hideBottomAdProgress() {
		RelativeLayout bottomAdProgressHolder = (RelativeLayout) findViewById(R.id.bottomAdProgressHolder);
		RelativeLayout bottomAdProgressIndicator = (RelativeLayout) findViewById(R.id.bottomAdProgressIndicator);

		if (bottomAdProgressHolder == null || bottomAdProgressIndicator == null) return;

		// cancel an existing animation
		if (bottomAdAnimation != null) {
			bottomAdAnimation.cancel();
			bottomAdAnimation = null;
		}

		bottomAdProgressIndicator.clearAnimation();

		bottomAdProgressHolder.setVisibility(RelativeLayout.GONE);
	}

    /**
     * Sets up a fresh request ID, the city list, the map callback, views and listeners, the
     * category options and the grid, then loads the first city. The map may become ready before or
     * after that load finishes, and rebuildClusters runs from both places but waits until both the
     * map and clusterKey exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.map_browser);

		// The ID is drawn before any task starts, so every task captures the same ID the adapter
		// compares against.
		newRequestId();

		loadCities();

		emptyPhoto = getResources().getDrawable(R.drawable.emptyphoto);

		// map preparation
		MapsInitializer.initialize(this);

		((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map_location_viewer)).getMapAsync((OnMapReadyCallback) this);

		// init view references
        cityTitleView = (TextView) findViewById(R.id.cityTitleTextForMapBrowser);
        cityUrlView = (TextView) findViewById(R.id.cityUrlTextForMapBrowser);

		Button cityInfoButton = (Button) findViewById(R.id.cityTitleButton);
		cityInfoButton.setOnClickListener(this);
        backButton = (Button) findViewById(R.id.back);
        nextCityButton = (Button) findViewById(R.id.nextCity);
        prevCityButton = (Button) findViewById(R.id.prevCity);

		backButton.setOnClickListener(this);
        nextCityButton.setOnClickListener(this);
        prevCityButton.setOnClickListener(this);

        ((Button) findViewById(R.id.overlayButton)).setOnClickListener(this);

		Bundle extras = getIntent().getExtras();
		// Missing extras fall back to category 'sss'.
		catCode = (extras != null && extras.getString("cat_code") != null) ? extras.getString("cat_code") : "sss";

		// some categories show their prices without a $
		plainPrices = AppGlobals.isPlainPriceCategory(catCode);

		adapter = new ListingAdapter();
	    adsGrid = (GridView) findViewById(R.id.adsList);
	    adsGrid.setAdapter(adapter);
	    adsGrid.setOnScrollListener(new AbsListView.OnScrollListener() {
	        @Override
	    	public void onScrollStateChanged(AbsListView view, int scrollState) { }

	        // Fires on every scroll step and data change and starts a VisibleRangeTask each time;
	        // executeOnExecutor returns the task, which is recorded in runningTasks.
	        @Override
	        public void onScroll(AbsListView view, int firstVisibleRow, int visibleRowCount, int totalItems) {
	        	int firstVisibleRowActual = view.getFirstVisiblePosition();
	        	int lastVisibleRowActual = view.getLastVisiblePosition();

	        	// getLastVisiblePosition is -1 before any row is laid out.
	        	if (lastVisibleRowActual < 0) return;

	    		// load the thumbnails of the visible rows on the thread pool
	    		runningTasks.add(new VisibleRangeTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
	    				new Integer[] {
	    						firstVisibleRowActual,
	    						lastVisibleRowActual,
	    						cityIndex,
	    						selectedCluster,
	    						AppGlobals.requestId
	    					}));
	        }
	    });

		adsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openListing(position);
			}
		});

		loadCurrentCity();
    }

    /**
     * Marks the activity destroyed and resets everything before finishing, so tasks still running
     * drop their results.
     */
    public void closeBrowser() {
		resetAll();

    	finish();
    }

    /**
     * Back is handled on key release and closes the browser through the same path as the back
     * button.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
    	switch (keyCode) {
    	case KeyEvent.KEYCODE_BACK:
    		closeBrowser();
    		return true;
    	}

    	return super.onKeyUp(keyCode, event);
    }

    /**
     * Next and previous reset the search, move cityIndex only within the list and fall through to
     * loadCurrentCity; the other buttons act and return. At the first or last city the reset still
     * happens and the same city is reloaded.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.nextCity) {
        	resetSearch(1);
        	if (cityIndex + 1 < cities.size()) {
        		cityIndex += 1;
        	}
        } else if (v.getId() == R.id.prevCity) {
        	resetSearch(1);
        	if (cityIndex > 0) {
        		cityIndex -= 1;
        	}
        } else if (v.getId() == R.id.overlayButton) {
        	// selectedCluster is -1 when nothing is selected, which openMapItem ignores.
        	openMapItem(selectedCluster);
        	return;
        } else if (v.getId() == R.id.cityTitleButton) {
        	showSearchAreaAlert();
        	return;
        } else if (v.getId() == R.id.back) {
        	closeBrowser();
        	return;
        } else {
        	return;
        }

        loadCurrentCity();
    }

    /**
     * isDestroyed is set before the reset so tasks finishing afterwards stop early; the emptied
     * city list leaves loadCurrentCity nothing to load.
     */
    public void resetAll() {
    	isDestroyed = true;
    	resetSearch(1);

		cities.clear();
    }

    /**
     * mapItems index of the single-item cluster last tapped, or -1; tasks compare against it to
     * tell whether their group is still selected.
     */
    int selectedCluster = -1;

    /**
     * Cancels all tasks, draws a new request ID, clears thumbnails, clusterKey, the marker
     * bookkeeping and the map's drawing, and hides the bottom panel; mapItems and selectedCluster
     * are left as they are.
     */
    public void resetSearch(int forDeparting) {

		// cancel the current requests and reset the state of things
		cancelRunningTasks();

		// Tasks that captured the old ID at start, VisibleRangeTask and ThumbnailTask, discard
		// their results once the global changes here.
		newRequestId();

		synchronized (markerInfo) {
			thumbStates.clear();

			clusterKey = "";

			markers.clear();
			markerInfo.clear();

			map.clear();
			setBottomAdVisible(false, 0);
		}
	}

	/**
	 * Shows the city name and its URL without scheme or trailing slash, covers the map with the
	 * loading overlay and starts CityLoadTask; prev and next stay hidden until that task finishes.
	 * An index past the list, as after resetAll, loads nothing.
	 */
	public void loadCurrentCity() {
		int cityCount = cities.size();

		if (cityIndex < cityCount) {

	        nextCityButton.setVisibility(Button.GONE);
	        prevCityButton.setVisibility(Button.GONE);

			// bind the usual headers
			cityTitleView.setText(cities.get(cityIndex).name);
			cityUrlView.setText(cities.get(cityIndex).url);
			String rootBit = cities.get(cityIndex).url.replace("http://", "").replace("https://", "");
			if (rootBit.endsWith("/")) {
				rootBit = rootBit.substring(0, rootBit.length() - 1);
			}
			cityUrlView.setText(rootBit);

			showLoadingOverlay();

			// load the city on the thread pool
			runningTasks.add(new CityLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR));
		}
    }

	/**
	 * Makes the overlay and its progress bar visible and restarts the 2 second endless slide of
	 * its indicator, cancelling any earlier one.
	 */
	public void showLoadingOverlay() {
		RelativeLayout progressWindowOverlay = (RelativeLayout) findViewById(R.id.progressWindowOverlay);
		progressWindowOverlay.setVisibility(RelativeLayout.VISIBLE);

		RelativeLayout loadingProgressBar = (RelativeLayout) findViewById(R.id.loadingProgressBar);
		RelativeLayout progressBarIndicator = (RelativeLayout) findViewById(R.id.progressBarIndicator);

		loadingProgressBar.setVisibility(View.VISIBLE);
		loadingProgressBar.setBackgroundColor(Color.argb(85, 0, 0, 0));

		if (progressAnimation != null) {
			progressAnimation.cancel();
		}

		progressAnimation = new TranslateAnimation(
				(int) (AppUtils.density * 20.0 + 0.5),
				AppUtils.screenWidth + (int) (AppUtils.density * 20.0 + 0.5),
				0.0f, 0.0f);

		progressAnimation.setDuration(2000);
		progressAnimation.setFillAfter(true);
		progressAnimation.setRepeatCount(Animation.INFINITE);
		progressAnimation.setRepeatMode(Animation.INFINITE);
		progressBarIndicator.startAnimation(progressAnimation);
	}

	/**
	 * Stops the slide, sets the bar to the app color and fades it out over 500 ms; only when the
	 * fade ends are the bar and overlay hidden and the bar's background reset for the next
	 * showing.
	 */
	public void hideLoadingOverlay() {

		if (progressAnimation != null) {
			progressAnimation.cancel();
		}

		RelativeLayout loadingProgressBar = (RelativeLayout) findViewById(R.id.loadingProgressBar);

		RelativeLayout progressBarIndicator = (RelativeLayout) findViewById(R.id.progressBarIndicator);
		progressBarIndicator.clearAnimation();
		loadingProgressBar.setBackgroundColor(getResources().getColor(R.color.cpro_purple));

		// fade the progress bar out, then hide the overlay
		AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
		animation.setDuration(500);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				RelativeLayout loadingProgressBar = (RelativeLayout) findViewById(R.id.loadingProgressBar);
				loadingProgressBar.clearAnimation();
				loadingProgressBar.setBackgroundColor(Color.parseColor("#29000000"));
				loadingProgressBar.setVisibility(View.GONE);

				RelativeLayout progressWindowOverlay = (RelativeLayout) findViewById(R.id.progressWindowOverlay);
				progressWindowOverlay.setVisibility(RelativeLayout.GONE);
			}
		});
		loadingProgressBar.startAnimation(animation);
	}

	/**
	 * Cancels tasks with interruption and removes them from the front of the list until it is
	 * empty; cancelled tasks skip onPostExecute, so they do not remove themselves.
	 */
	public void cancelRunningTasks() {

		// cancel ALL remaining jobs!
		while (runningTasks.size() > 0) {
			AsyncTask<?,?,?> thisTask = runningTasks.get(0);
			if (thisTask != null) {
				thisTask.cancel(true);
				runningTasks.remove(thisTask);
			}
		}
	}

    /**
     * Draws a random ID below one billion and stores it both here and in AppGlobals.
     */
    public void newRequestId()
	{
    	// a pseudo-unique ID that marks the current requests
		requestId = (int) (Math.random() * 1000000000.0);
		AppGlobals.requestId = requestId;
	}

	/**
	 * In single-city mode copies AppGlobals.selectedCities; otherwise reads the 'urls' and
	 * 'cities' extras, where each line of 'cities' is 'name::url' or a six-part entry whose fourth
	 * part is the URL. Example: 'a::b::c::d::e::f' gives name a and URL d; lines with other part
	 * counts are skipped.
	 */
	public void loadCities() {
    	int nCities = 0;

        cities.clear();

    	if (!AppGlobals.multiCityMode && !AppGlobals.savedSearchMode) {
			for (nCities = 0; nCities < AppGlobals.selectedCities.size(); nCities++) {
				cities.add(new CityEntry(AppGlobals.selectedCities.get(nCities).name, AppGlobals.selectedCities.get(nCities).url));
			}
    	} else {

    		Bundle bundle = getIntent().getExtras();
    		if (bundle != null) {
    			cityUrls = bundle.getString("urls");

    			// cities are \n separated, with :: between their parts
				String[] cityBits = bundle.getString("cities").split("\n");

				for (int i=0; i<cityBits.length; i++) {
					String[] bits = cityBits[i].split("::");

					if (bits.length == 2) {
						cities.add(new CityEntry(bits[0], bits[1]));
					} else if (bits.length == 6) {
						cities.add(new CityEntry(bits[0], bits[3]));
					}
				}
    		}
    	}

		System.gc();
	}

	/**
	 * AppGlobals.cityFilter has the form 'city:<index>:::<suffix>', and the suffix applies only to
	 * that city. Example: 'city:2:::&x=1' with cityIndex 2 gives '&x=1', and any other index gives
	 * ''.
	 */
	private String cityFilterSuffix() {
			// a filter for this city is appended to the search
			String fieldSep = ":::";

			if (AppGlobals.cityFilter.startsWith("city:" + cityIndex + fieldSep)) {
				return AppGlobals.cityFilter.split(fieldSep)[1];
			}

			return "";
	}

	/**
	 * With a comma in the value, the part before the first comma is the base instead. Example:
	 * 'a_b_300x300' becomes 'a_b_600x450.jpg', and 'x,y' becomes 'x_600x450.jpg'.
	 */
	private String thumbnailUrl(final String imageThumbTagValue) {
		if (imageThumbTagValue.length() == 0) return "";

		// replace the size suffix after the last '_' with _600x450.jpg
		String thumbnailUrl = "";
		String[] bits = imageThumbTagValue.split("_");
		String tail = bits.length > 0 ? "_" + bits[bits.length - 1] : "";

		String thumb = imageThumbTagValue.contains(",") ? imageThumbTagValue.split(",")[0] : imageThumbTagValue.replace(tail, "");

		thumbnailUrl = thumb + "_" + "600" + "x" + "450" + ".jpg";

		return thumbnailUrl;
	}

	/**
	 * Offers the city names as a '::'-separated drop-down in alert 9, whose choice comes back
	 * through onResult.
	 */
	private void showSearchAreaAlert() {

		int count = cities.size();

		// only let 'em switch if there are 2 or more cities
		if (count < 2) return;

		String cityData = "";
		for (int i=0; i<count; i++) {
			if (i > 0) cityData = cityData + "::";
			cityData = cityData + cities.get(i).name;
		}

		// show the site picker
		showAlert(9, "Search area", cityData, false, true);
	}

	/**
	 * Tags the dialog 'alert:<number>' so onResult can route the answer; a failure to show the
	 * dialog is ignored.
	 */
	private void showAlert(int theNumber, final String title, final String message, final boolean show_ok, final boolean showAsDropDown) {

		final AlertDialogFragment thisAlert = AlertDialogFragment.newMessageAlert(title, message, show_ok, showAsDropDown);

		try {
			thisAlert.show(getSupportFragmentManager().beginTransaction(), "alert:" + theNumber);
		} catch (Exception e) {}
	}

	/**
	 * Parses the number after 'alert:' and, for the search area alert, switches to the chosen city
	 * by name; cancelled dialogs and other tags are ignored.
	 */
	@Override
	public void onResult(String tag, boolean cancelled, CharSequence value) {
		if (!cancelled && tag.startsWith("alert:")) {
			int alertNumber = -1;
			try {
				alertNumber = Integer.parseInt(tag.split(":")[1]);
			} catch (Exception e) {}

			// the search area picker
			if (alertNumber >= 0 && alertNumber == 9) {
				selectCityByUrl(value.toString());
			}
		}
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
    	super.onResume();
    }

    /**
     * isDestroyed is set before the reset so tasks completing later skip their view work.
     */
    @Override
    protected void onDestroy() {
    	isDestroyed = true;

		resetSearch(0);

    	super.onDestroy();
    }

	/**
	 * Runs on CityLoadTask's worker thread: builds the search URL (from the query in single-city
	 * mode, otherwise the city's entry in cityUrls), converts it to the JSON form with spaces as
	 * '+', remembers it in lastUrl for MapDataTask and returns the URL and the response.
	 */
	public String[] fetchCityListings(String postsHtmlLink, final String theBaseUrl) {
		String requestUrl = toJsonSearchUrl((!AppGlobals.multiCityMode && !AppGlobals.savedSearchMode ? buildSearchUrl(postsHtmlLink, theBaseUrl) : cityUrls.split("::")[cityIndex]).replace(" ", "+"));
		lastUrl = requestUrl;

		return new String[] {
					requestUrl,
					Http.get(requestUrl, AppGlobals.userAgent, "")
				};
	}

	private String buildSearchUrl(String theUrl, String cityUrl) {

		String query = ("?query=" + theUrl).replace(" ", "+");
		String filterKey = AppGlobals.searchOptions.filter.code;
		query += AppGlobals.filterSuffixes.get(filterKey) != null ? AppGlobals.filterSuffixes.get(filterKey) : "";

		if (AppGlobals.searchOptions.section.code.equals("gms")) query += "&sale_date=-";

		// A doubly encoded '&' (%2526) is turned back into a single encoding (%26).
		query = query.replace("%2526", "%26");

		query = query + cityFilterSuffix();

		if (cityUrl.length() > 0 && cityUrl.endsWith("/")) {
			cityUrl = cityUrl.substring(0, cityUrl.length() - 1);
		}

		// a trailing three letter part of the city url is the category
		String theCat = "";
		if (cityUrl.length() > 4 && cityUrl.lastIndexOf('/') == (cityUrl.length() - 4)) {
			theCat = cityUrl.substring(cityUrl.length() - 3, cityUrl.length());
			cityUrl = cityUrl.substring(0, cityUrl.length() - 4);
		}

		if (query.equals("")) {
			theUrl = cityUrl + "/" + AppGlobals.currentCategory.code + "/";
		} else {
			if (!theCat.equals("")) {

				theUrl = cityUrl + "/search/" + AppGlobals.currentCategory.code + "/" + theCat + query;
			} else {

				theUrl = cityUrl + "/search/" + AppGlobals.currentCategory.code + query;
			}
		}

		// Double slashes are collapsed, and then the "//" after "http:" or "https:" is restored.
		theUrl = AppGlobals.checkUrl(theUrl.replace("//", "/").replace("http:/", "http://").replace("https:/", "https://"));

		// a url marked with !!! falls back to the general search page
		if (theUrl.contains("!!!")) {
			theUrl = "http://www.craigslist.org/about/best/all/";

			// Only the query term is kept, renamed from 'query=' to 'q='. Example:
			// '?query=desk&x=1' appends '?q=desk'.
			if (query.length() > 0 && query.contains("query=")) {
				String[] urlBits = query.split("&");
				String potQueryBit = urlBits[0];

				if (potQueryBit.contains("?query=")) {
					theUrl = "http://www.craigslist.org/about/best/all/" + potQueryBit.replace("query=", "q=");
				}
			}
		}

		return theUrl;
	}

	/**
	 * Starts the camera at the region saved by zoomToBounds, installs the camera and marker
	 * listeners, then draws any city data that loaded before the map was ready.
	 */
	@Override
	public void onMapReady(GoogleMap googleMap) {
		map = googleMap;

		// start at the last shown region
		LatLngBounds oldBoundaries = ActivityHelper.loadMapBounds(MapBrowser.this);
		// Passing the width and height lets newLatLngBounds be used before the map view has been
		// laid out.
		map.moveCamera(CameraUpdateFactory.newLatLngBounds(oldBoundaries, AppUtils.screenWidth, AppUtils.screenHeight, 0));

		map.clear();

		map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
			@Override
			public void onCameraChange(CameraPosition cameraPosition) {
				// While zoomIntoCluster's move is running (cameraSettled false), the first change
				// only marks the camera settled; later changes regroup without moving the camera
				// once 2 seconds have passed since that move. Before any tap lastCameraMoveTime is
				// 0, so every change regroups.
				long currentTime = SystemClock.uptimeMillis();
				long sinceMove = currentTime - lastCameraMoveTime;

				// only recluster once the camera has settled
				if (cameraSettled && sinceMove >= 2000) {
					rebuildClusters(false);
					return;
				}

				cameraSettled = true;
			}
		});

		map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(final Marker theMarker) {

				// Returning true suppresses the default marker behavior. Because clearMarkers
				// replaces selected pins first, tapping the pin already selected only turns it
				// back into a bubble, as zoomIntoCluster no longer finds it.
				clearMarkers();

				zoomIntoCluster(theMarker);

				return true;
			}
		});

		// city data that arrived before the map was ready is shown now
		rebuildClusters(true);
	}

	/**
	 * For a cluster of several items, zooms in to half the current span around it. For one item,
	 * records the move time, shifts the camera so the marker sits above the center, swaps the
	 * bubble for the numbered pin, selects that item, opens the bottom panel sized by the item's
	 * count and loads its photo or group listings.
	 */
	private void zoomIntoCluster(Marker tappedMarker) {
		if (!markerInfo.containsKey(tappedMarker)
				|| markerInfo.get(tappedMarker).cityIndex != cityIndex) return;

		// get the cluster's index! may be different than the marker's index!
		ClusterInfo show = markerInfo.get(tappedMarker);
		int clusterIndex = show.listIndex;
		if (clusterIndex >= clusterMembers.size()) return;
		int clusterCount = clusterMembers.get(clusterIndex).size();

		// how big is our view?
		VisibleRegion mapProjection = map.getProjection().getVisibleRegion();
		double latScale = Math.abs(mapProjection.latLngBounds.northeast.latitude - mapProjection.latLngBounds.southwest.latitude);
		double lonScale = Math.abs(mapProjection.latLngBounds.northeast.longitude - mapProjection.latLngBounds.southwest.longitude);

		// a cluster of several items, so just zoom in on it
		if (clusterCount > 1) {
			zoomToBounds(tappedMarker.getPosition().longitude, tappedMarker.getPosition().latitude, (lonScale / 2.0), (latScale / 2.0), true, true);
			return;
		}

		lastCameraMoveTime = SystemClock.uptimeMillis();
		cameraSettled = false;

		// move the single item into the upper part of the map
		zoomToBounds(tappedMarker.getPosition().longitude, tappedMarker.getPosition().latitude - (latScale / 8.0), lonScale, latScale, true, true);

		// replaceMarker moves the ClusterInfo to the new pin, so listingMarker, not tappedMarker,
		// is looked up afterwards.
		Marker listingMarker = replaceMarker(tappedMarker, 1, true);

		int clusterCountForBottomAdOffset;

		if (listingMarker != null) {
			// The key's third part is the summed count that sizes the panel; without a pin the
			// count falls back to 1.
			String[] markerInfoKeyParts = markerInfo.get(listingMarker).key.split("::");

			try {
				clusterCountForBottomAdOffset = Integer.parseInt(markerInfoKeyParts[2]);
			} catch (Exception e) {
				clusterCountForBottomAdOffset = 1;
			}
		} else {
			clusterCountForBottomAdOffset = 1;
		}

		// Gives the mapItems index of the cluster's only item, or -1 when the pin could not be
		// created.
		selectedCluster = clusterIndexOf(listingMarker);

		setBottomAdVisible(true, clusterCountForBottomAdOffset);

		// showAdAt returns at once when selectedCluster is -1.
		showAdAt(selectedCluster, cityIndex);
	}

	/**
	 * Prepares the bottom panel for mapItems[clusterIndex]: the photo area is emptied and hidden,
	 * then a single listing gets its info row and a PhotoTask, while a server group shows the grid
	 * and starts a MapDataTask for its URL.
	 */
	private void showAdAt(int clusterIndex, int cityIndex) {

		if (clusterIndex < 0 || cityIndex != this.cityIndex
			|| clusterIndex >= mapItems.size()) return;

		MapListing listing = mapItems.get(clusterIndex);

		// make protocol-relative urls absolute
		if (listing.url.startsWith("//")) listing.url = "http" + ":" + listing.url;

		findViewById(R.id.photoHolder).setVisibility(RelativeLayout.INVISIBLE);
		ImageView iv = (ImageView) findViewById(R.id.adPhoto);
		iv.setImageDrawable(null);

		if (listing.count == 1) {
			adsGrid.setVisibility(View.GONE);

			// show the listing info row and the image
			showAdInfo(listing);

			String thumbUrl = thumbnailUrl(listing.imageThumb);
			// A listing without an image value only hides the panel progress bar.
			if (thumbUrl.length() <= 0) {
				hideBottomAdProgress();
				return;
			}

			PhotoTask task = new PhotoTask();
			// Recorded before it starts so cancelRunningTasks can reach it.
			runningTasks.add(task);

			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ""+clusterIndex, ""+cityIndex, thumbUrl);
		} else {
			adsGrid.setVisibility(View.VISIBLE);

			MapDataTask task = new MapDataTask();
			runningTasks.add(task);

			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ""+clusterIndex, ""+cityIndex, listing.url);
		}
	}

	/**
	 * Animates a new marker down into place over one second with a bounce, moving it about every
	 * 16 ms on the thread that called this method.
	 */
	public void animateMarkerDrop(final Marker marker) {
		final Handler handler = new Handler();
		final long start = SystemClock.uptimeMillis();

		// start 25 pixels above the marker's position
		Projection proj = map.getProjection();
		final LatLng from = marker.getPosition();
		Point toPoint = proj.toScreenLocation(from);
		toPoint.offset(0, -25);
		final LatLng to = proj.fromScreenLocation(toPoint);

		final Interpolator interpolator = new BounceInterpolator();
		handler.post(new Runnable() {
			@Override
			public void run() {
				long elapsed = SystemClock.uptimeMillis() - start;

				// 1000ms animation duration
				float t = interpolator.getInterpolation((float)elapsed/1000);
				// The interpolated value grows toward 1, blending the position from the raised
				// point to the marker's place; at 0.5 the marker is halfway down.
				LatLng newPosition = new LatLng(
						t * from.latitude + (1-t) * to.latitude,
						t * from.longitude + (1-t) * to.longitude);

				marker.setPosition(newPosition);

				// Frames continue only while the interpolated value is below 1.
				if (t < 1.0) {
					// next frame in 16ms
					handler.postDelayed(this, 16);
				}
			}
		});
	}
}
