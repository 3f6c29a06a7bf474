/*
 * Runs one search-results screen. A SearchTask posts the current LocationQuery on a background
 * thread, fetchResults and parseResults queue raw records in pendingListings, and the task's
 * UI-thread callback turns them into ResultListing objects in listings. ResultsAdapter draws
 * listings in a GridView in list, photo-wall or photo-row mode, and adds one trailing "more" cell
 * that starts the next page. A polling PrefetchRunnable thread starts LoadImageTasks for visible
 * cells; these fill a bitmap cache keyed by list position. A random searchToken, copied to
 * AppGlobals.currentSearchToken, is renewed whenever results are reset, and every async callback
 * compares the two so that work for an older search is dropped. The class also drives a slide-out
 * menu, a search filter panel, a map browser with geocoded pins, search-ad slots, and local
 * broadcasts exchanged with the listing detail screen.
 */
package talmelia.pro.library;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.res.ResourcesCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.search.DynamicHeightSearchAdRequest;
import com.google.android.gms.ads.search.SearchAdView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import app.core.AppUtils;
import app.res.Category;
import app.res.SavedSearch;
import app.res.SearchFilterFragment;
import app.res.SearchParams;

import talmelia.pro.library.account.Account;
import talmelia.pro.library.account.AccountApi;
import talmelia.pro.library.commons.ActivityHelper;
import app.core.DialogResultListener;
import talmelia.pro.library.commons.AppGlobals;
import app.core.AlertDialogFragment;
import talmelia.pro.library.commons.Http;
import app.core.LocationQuery;
import talmelia.pro.library.listing.ResultListing;

import app.core.BitmapLoader;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SearchResults_cPro extends FragmentActivity implements View.OnClickListener, DialogResultListener,
    OnMapReadyCallback {
  /**
   * Menu rows in the form "Header ~ Title:icon+Title:icon", split by
   * HiddenMenuAdapter.bindMenuRow. "ViewX" is a placeholder that is replaced with view-mode
   * toggles when the row is drawn. handleMenuItem matches button titles by substring, so renaming
   * a title changes which action runs.
   */
  private static final ArrayList<String> menuRowsFull = new ArrayList<>(Arrays.asList("View ~ ViewX:ic_view+ViewX:ic_view", "Search ~ Notify of New Ads:ic_action_flash+Save Search:ic_action_export", "City & Category ~ City:ic_action_globe+Category:ic_action_armchair", "Sell / Post ~ New Posting:ic_add_a_photo_white_x42"));
  /**
   * Shorter menu used in saved-search mode; HiddenMenuAdapter.getCount takes its size from this
   * list when AppGlobals.savedSearchMode is set.
   */
  private static final ArrayList<String> menuRowsSimple = new ArrayList<>(Arrays.asList("View ~ ViewX:ic_view+ViewX:ic_view", "Sell / Post ~ New Posting:ic_add_a_photo_white_x42"));
  /**
   * Duration in milliseconds shared by the menu slide and the search-panel slide animations.
   */
  private static int animationDuration = 250;
  private GoogleMap googleMap;
  Button homeButton;
  /**
   * Current grid layout. setViewMode copies it to AppGlobals.viewMode and saves it, and
   * ResultsAdapter compares it with CellHolder.type to decide whether a recycled cell can be
   * reused.
   */
  private AppGlobals.ViewMode viewMode;
  Button viewButton;
  /**
   * Target decode width and height in pixels for result photos. computeSizes sets them and
   * loadPhoto passes them to BitmapLoader.loadScaledBitmap.
   */
  int itemWidth;
  int itemHeight;
  RelativeLayout header;
  RelativeLayout semiTransparentOverlay;
  TextView resultCount;
  GridView resultsGrid;
  ResultsAdapter resultsAdapter;
  /**
   * Random id of the result set this screen is showing. Callbacks proceed only while it equals
   * AppGlobals.currentSearchToken, and newSearchToken changes both together.
   */
  public int searchToken;
  int listColumnWidth;
  int photoColumnWidth;
  private SwipeRefreshLayout swipeRefresh;
  /**
   * Number of LoadImageTasks in flight. The prefetcher starts new ones only while it is below 10;
   * LoadImageTask.onPostExecute decrements it and clamps it at 0.
   */
  int pendingImageLoads = 0;
  TranslateAnimation loadingBarAnimation = null;
  Drawable emptyPhoto = null;
  /**
   * Set by closeScreen. Animation-end, ad and task callbacks check it so they stop touching views
   * after the activity has finished.
   */
  private boolean finished = false;
  /**
   * interestedReady and interestedLoading make loadInterestedIn idempotent: once ready it only
   * rebroadcasts, and while loading it ignores further requests.
   */
  private boolean interestedReady = false;
  private boolean interestedLoading = false;
  /**
   * Request id of the most recently started SearchTask. An older task that finishes later fails
   * the equality check in onPostExecute, and its results are ignored.
   */
  private int searchSeq = -1;
  private PrefetchRunnable refresher = null;
  private boolean paused = false;
  private boolean bannerShown = false;
  /**
   * -1 until first computed, 1 when the current search type is text-only (photos are skipped and
   * the image area is hidden), 0 otherwise.
   */
  private int hideDescriptions = -1;
  /**
   * Value inserted as center_id into any result record that lacks one.
   */
  int centerId = 1;
  /**
   * newCount and newCountAlt hold the result counts reported by the server for the first and
   * second search pass. hasMoreResults reads the one for the active pass, and fetchResults sends
   * it back when paging.
   */
  int newCount = 0;
  int newCountAlt = 0;
  /**
   * shownCount and shownCountAlt are boundary counts that bindCell uses to decide which grid row
   * gets a header band.
   */
  int shownCount = 0;
  int shownCountAlt = 0;
  /**
   * Raw records parsed on the background thread, waiting to be turned into ResultListing objects
   * on the UI thread, after which they are cleared.
   */
  ArrayList<String> pendingListings = new ArrayList<>();
  ArrayList<ResultListing> listings = new ArrayList<>();
  /**
   * True once the search has switched to its second pass (see fetchResults); parseResults then
   * stores counts in newCountAlt.
   */
  private boolean secondPass = false;
  /**
   * Time of the last load-more request. fetchResults uses it to space load-more calls at least 10
   * seconds apart.
   */
  private long lastSearchTime = 0L;
  boolean searching = false;
  boolean mapVisible = false;
  /**
   * Listing index shown in the map item viewer, or -1 when none. LoadImageTask refreshes the
   * viewer when its index matches.
   */
  int selectedIndex = -1;
  LocationQuery searchParams = null;
  SavedSearch savedSearch = null;
  int savedSearchIndex = -1;
  String interestedCache = "";
  int gridItemWidth = 0;
  /**
   * Ad slot state keyed by grid position. A position with an entry is drawn as an ad cell and is
   * left out of visibleCount.
   */
  HashMap<Integer, AdState> adStates = new HashMap<>();
  HashMap<Integer, View> adViews = new HashMap<>();
  /**
   * Last-checked time of the saved search in seconds. Listings with a newer updatedTime are
   * flagged as new in bindCell.
   */
  int lastChecked = -1;
  int cityCount = 1;
  private boolean keyboardVisible = false;
  SearchParams adTargeting = null;
  String searchDescription = "";
  private boolean datingIncomplete = false;
  /**
   * Upper bound on listings added while the dating profile is incomplete.
   */
  private int maxListings = 10;
  /**
   * Map markers keyed by listing index as a string, so addMarker creates at most one pin per
   * listing.
   */
  HashMap<String, Marker> markers = new HashMap<>();
  /**
   * Current map camera center and spans in degrees. addMarker widens the spans so that every pin
   * stays inside the view.
   */
  double mapCenterLat = 0.0D;
  double mapCenterLng = 0.0D;
  double mapSpanLat = 0.0D;
  double mapSpanLng = 0.0D;
  /**
   * Listing indexes whose marker currently shows the selected pin icon; resetPins restores them.
   */
  HashMap<String, String> markerSelections = new HashMap<>();
  private String searchQuery = "";
  boolean loadingMore;
  /**
   * Synchronized list of started tasks that cancelTasks cancels when results are reset.
   */
  private java.util.List<AsyncTask<?, ?, ?>> runningTasks;
  /**
   * Columns in the grid, -1 until the first layout pass reports it. markRowsLoaded waits while it
   * is below 1.
   */
  private int columnCount;
  /**
   * loadedPositions stores, for each bound position, whether that listing is hidden. rowLoaded
   * stores, for each position, whether every cell in its grid row is hidden. pendingRows queues
   * positions until columnCount is known.
   */
  private HashMap<Integer, Boolean> loadedPositions;
  private HashMap<Integer, Boolean> rowLoaded;
  private ArrayList<Integer> pendingRows;
  /**
   * Size limit for bitmapCache. The prefetcher may raise it once to 1.5 times the number of
   * visible cells.
   */
  private int maxCachedBitmaps;
  private boolean cacheLimitAdjusted;
  private HashMap<String, String> cacheKeys;
  /**
   * Bitmap cache keyed by listing position. A hit requires the key in both this map and cacheKeys.
   */
  LinkedHashMap<String, Bitmap> bitmapCache;
  private BroadcastReceiver resultsReceiver;
  TranslateAnimation photoLoadingAnimation;

  public SearchResults_cPro() {
    new ArrayList<>();
    this.loadingMore = false;
    this.runningTasks = java.util.Collections.synchronizedList(new ArrayList<AsyncTask<?, ?, ?>>());
    this.columnCount = -1;
    this.loadedPositions = new HashMap<>();
    this.rowLoaded = new HashMap<>();
    this.pendingRows = new ArrayList<>();
    this.maxCachedBitmaps = 100;
    this.cacheLimitAdjusted = false;
    this.cacheKeys = new HashMap<>();
    // Insertion-ordered map (no access order is requested), so the first bitmap stored is the
    // first one evicted. Eviction happens when a put makes size exceed maxCachedBitmaps. For
    // example, with a limit of 100, the 101st put removes the oldest entry and clears that
    // listing's image flags, so the prefetcher reloads it if it becomes visible again.
    this.bitmapCache = new LinkedHashMap<String, Bitmap>() {
      @Override
      protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
        boolean shouldRemove = this.size() > SearchResults_cPro.this.maxCachedBitmaps;
        if(shouldRemove) {
          int listingIndex = AppGlobals.parseInt(eldest.getKey(), 0, 0, SearchResults_cPro.this.listings.size());
          // Guards against a parsed index equal to listings.size(), which would fail get().
          if(listingIndex < SearchResults_cPro.this.listings.size()) {
            ResultListing _item = SearchResults_cPro.this.listings.get(listingIndex);
            if(_item != null && _item.imageLoaded) {
              _item.imageLoaded = false;
              _item.imageLoading = false;
            }
          }

          // Keeps cacheKeys aligned with the cache so that bindPhoto and selectMarker do not
          // report a hit for an evicted bitmap.
          SearchResults_cPro.this.cacheKeys.remove(eldest.getKey());
        }

        return shouldRemove;
      }
    };
    // Handles local broadcasts from the listing detail screen. ChangeCProListing moves to another
    // listing, displayInterestedIn opens a suggested listing, and fetchInterestedIn starts the
    // suggestion fetch.
    this.resultsReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        String _action = intent.getAction();
        // The detail screen sends a visible listing number. It is mapped to a raw index, stored as
        // AppGlobals.currentListing, and answered with CProListingChanged carrying the visible
        // index and visible count, so the detail screen's numbering skips ad slots.
        if(_action.equals("ChangeCProListing")) {
          String _record = intent.getStringExtra("newIListing");
          if(_record != null) {
            int _listingNumber = AppGlobals.parseInt(_record, 0, 0, Integer.MAX_VALUE);
            int _position = SearchResults_cPro.this.rawIndex(_listingNumber);
            if(_position >= 0 && _position < SearchResults_cPro.this.listings.size()) {
              AppGlobals.currentListing = SearchResults_cPro.this.listings.get(_position);
              Intent i = new Intent("CProListingChanged");
              i.putExtra("iListing", SearchResults_cPro.this.visibleIndex(_position));
              i.putExtra("nListings", SearchResults_cPro.this.visibleCount());
              LocalBroadcastManager.getInstance(SearchResults_cPro.this).sendBroadcast(i);
            }
          }

          return;
        }

        // Closes the detail activity started with request code 9011, then opens the supplied
        // record as a new detail screen.
        if(_action.equals("displayInterestedIn")) {
          String _record = intent.getStringExtra("listingRecord");
          int currentIListing = intent.getIntExtra("currentIListing", 0);
          SearchResults_cPro.this.finishActivity(9011);
          SearchResults_cPro.this.openListing(_record, currentIListing);
          return;
        }

        if(_action.equals("fetchInterestedIn")) {
          SearchResults_cPro.this.loadInterestedIn();
        }
      }
    };
    this.photoLoadingAnimation = null;
  }

  /**
   * Reports whether the server count for the active pass is nonzero. This count drives the extra
   * "more" cell in getCount, the "+" after the result count, and the map's load-more button.
   */
  private boolean hasMoreResults() {
    return this.secondPass?this.newCountAlt > 0:this.newCount > 0;
  }

  private void clearSearchText() {
    EditText et = (EditText)this.findViewById(R.id.searchQueryField);
    if(et != null) {
      et.setText("");
    }

  }

  /**
   * Centers on the current city and zeroes the spans, so the next addMarker call always widens the
   * view to fit its pin.
   */
  private void resetMapState() {
    this.markers.clear();
    this.markerSelections.clear();
    this.mapCenterLat = AppGlobals.searchLocations.get(AppGlobals.cityIndex).latitude;
    this.mapCenterLng = AppGlobals.searchLocations.get(AppGlobals.cityIndex).longitude;
    this.mapSpanLat = 0.0D;
    this.mapSpanLng = 0.0D;
  }

  /**
   * Removes the map fragment found by the tag that showMapBrowser used, then drops googleMap so
   * addMarker becomes a no-op until the next onMapReady.
   */
  private void hideMap() {
    this.mapVisible = false;
    ((RelativeLayout)this.findViewById(R.id.map_holder)).setVisibility(View.GONE);
    FragmentManager _supportManager = this.getSupportFragmentManager();
    SupportMapFragment _mapFragment = (SupportMapFragment)_supportManager.findFragmentByTag("mapFragment");
    if(_mapFragment != null) {
      FragmentTransaction _fragmentTransaction = _supportManager.beginTransaction();
      _fragmentTransaction.remove(_mapFragment);
      _fragmentTransaction.commit();
    }

    this.resetMapState();
    this.googleMap = null;
    this.refreshGrid();
  }

  /**
   * Iterates over a copied array because removing from markerSelections while iterating its key
   * set would throw ConcurrentModificationException. Selections without a marker stay in the map.
   */
  private void resetPins() {
    Set<String> selections = this.markerSelections.keySet();
    for(String _selection : selections.toArray(new String[selections.size()])) {
      if(this.markers.containsKey(_selection)) {
        this.markers.get(_selection).setIcon(BitmapDescriptorFactory.fromResource(R.drawable.pin_purple));
        this.markerSelections.remove(_selection);
      }
    }

  }

  /**
   * Inflates the settings-information overlay over the whole screen. Tapping its underlay removes
   * the overlay's root view again.
   */
  private void showInfoOverlay() {
    LayoutInflater _inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View _informationView = _inflater.inflate(R.layout.settings_information_screen, null);
    if(_informationView != null && _informationView.findViewById(R.id.info_underlay) != null) {
      RelativeLayout _underlay = (RelativeLayout)_informationView.findViewById(R.id.info_underlay);
      _underlay.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          RelativeLayout _root = (RelativeLayout)SearchResults_cPro.this.findViewById(R.id.resultsScreen);
          _root.removeView(_root.findViewById(R.id.set_info_root));
        }
      });
      ((ViewGroup)this.findViewById(R.id.resultsScreen)).addView(_informationView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
  }

  /**
   * Random request id in [0, 1e9); SearchTask uses it to recognize the latest request.
   */
  private int newRequestId() {
    return (int)(Math.random() * 1.0E9D);
  }

  /**
   * Redraws the grid and, when the map is shown, adds pins for listings that have none yet.
   */
  private void refreshGrid() {
    this.resultsAdapter.notifyDataSetChanged();
    this.resultsGrid.invalidateViews();
    if(this.mapVisible) {
      this.refreshMarkers();
    }

  }

  /**
   * Clears pin highlights and the selection, then fades the viewer out over 250 ms. At the end of
   * the fade it is hidden, its alpha is restored for the next selectMarker, and its children are
   * removed.
   */
  private void hideItemViewer() {
    this.resetPins();
    this.selectedIndex = -1;
    final RelativeLayout _itemViewer = (RelativeLayout)this.findViewById(R.id.item_viewer);
    _itemViewer.animate().alpha(0.0F).setDuration(250L).setListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animation) {
        if(!SearchResults_cPro.this.finished) {
          super.onAnimationEnd(animation);
          _itemViewer.setVisibility(View.GONE);
          _itemViewer.setAlpha(1.0F);
          _itemViewer.removeAllViews();
        }

      }
    });
  }

  private boolean isPppSearch() {
    return "ppp".equals(this.currentSearchType());
  }

  /**
   * Sends ShowLogin when no account email or token is stored, otherwise
   * OpenMyDatingProfileWithAlert. In both cases this screen then closes.
   */
  private void openDatingProfile() {
    boolean _signedIn = AppGlobals.account.email.length() != 0 && AppGlobals.account.token.length() != 0;
    Intent _alert;
    if(!_signedIn) {
      _alert = new Intent("ShowLogin");
    } else {
      _alert = new Intent("OpenMyDatingProfileWithAlert");
      _alert.putExtra("alertMessage", "");
    }

    LocalBroadcastManager.getInstance(this).sendBroadcast(_alert);
    this.closeScreen();
  }

  /**
   * Increments and saves a counter on each creation of this screen, and shows the hide-postings
   * dialog when the counter reaches exactly 3 or 9. Its tag is "alert:5", which onResult ignores.
   */
  private void showHidePostingsHint() {
    ++AppGlobals.hideHintCount;
    ActivityHelper.saveHideHintCount(this);
    int _hintCount = AppGlobals.hideHintCount;
    if(_hintCount == 3 || _hintCount == 9) {
      this.showAlert(5, "Hide postings", R.layout.longtap_hiding_dialog, true, false);
    }
  }

  /**
   * Shows the settings-information overlay once: only after the hint counter reaches 2, and the
   * saved flag then keeps it from showing again.
   */
  private void maybeShowSettingsInfo() {
    if(AppGlobals.settingsInfoShown != 0) {
      return;
    }

    if(AppGlobals.hideHintCount < 2) {
      return;
    }

    AppGlobals.settingsInfoShown = 1;
    ActivityHelper.saveSettingsInfoShown(this);
    this.showInfoOverlay();
  }

  /**
   * Called when the image for the selected map listing finishes loading. It puts the cached bitmap
   * into the item viewer and stops the viewer's loading bar.
   */
  private void updateItemImage() {
    int _index = this.selectedIndex;
    if(_index >= 0 && _index < this.listings.size()) {
      ResultListing _item = this.listings.get(_index);
      RelativeLayout _itemViewer = (RelativeLayout)this.findViewById(R.id.item_viewer);
      _itemViewer.setVisibility(View.VISIBLE);
      if(_itemViewer.getVisibility() == View.VISIBLE && _itemViewer.findViewWithTag("item_view") != null) {
        String _key = "" + _index;
        if(this.cacheKeys.containsKey(_key) && this.bitmapCache.containsKey(_key)) {
          ((ImageView)_itemViewer.findViewById(R.id.image)).setImageBitmap(this.bitmapCache.get(_key));
          this.hideListingLoading();
        }
      }
    }
  }

  /**
   * Map-browser "load more" handler. It is ignored while a fetch is running; otherwise it swaps
   * the button title for a spinner until updateLoadMore restores the title.
   */
  private void loadMore() {
    if(!this.loadingMore && !this.searching) {
      this.loadingMore = true;
      this.startMoreFetch();
      ((TextView)this.findViewById(R.id.loadMoreMapTitle)).setVisibility(View.INVISIBLE);
      ((ProgressBar)this.findViewById(R.id.loadMoreSpinner)).setVisibility(View.VISIBLE);
    }

  }

  /**
   * Builds the default saved-search name from the query, the category title and the city. For
   * example, with an empty query, category "Bicycles", city "Austin" and 3 cities, the result is
   * "Bicycles (Austin +2 more)".
   */
  private String buildSearchName() {
    String _cityName = this.cityName(AppGlobals.cityIndex);
    String _plus = this.cityCount > 1?" +" + (this.cityCount - 1) + " more":"";
    String _result = "";
    if(AppGlobals.searchQuery.length() > 0) {
      _result = _result + AppGlobals.searchQuery + "";
    }

    _result = _result + this.categoryTitle();
    _result = _result + " (" + _cityName + _plus + ")";
    return _result;
  }

  /**
   * Non-premium users with 10 or more notifiers get a toast and nothing else. With at least one
   * notifier they are sent to the purchase screen (result 9014). Otherwise, and always for premium
   * users, the name prompt opens in notifier mode.
   */
  private void startNotifierFlow() {
    boolean _limitReached = false;
    if(!AppGlobals.premiumEnabled) {
      int _notifierCount = 0;

      for(int i = 0; i < AppUtils.savedSearches.size(); ++i) {
        if(((SavedSearch) AppUtils.savedSearches.get(i)).isNotifier) {
          ++_notifierCount;
        }
      }

      _limitReached = _notifierCount >= 1;
      if(_notifierCount >= 10) {
        Toast.makeText(this, "You've reached the limit of 10 notifiers per device.", Toast.LENGTH_LONG).show();
        return;
      }
    }

    if(_limitReached) {
      Intent _purchasePro = new Intent(this, PurchaseProPlusView.class);
      _purchasePro.putExtra("titleTxt", "Premium Features Required");
      _purchasePro.putExtra("msg", "The premium version features unlimited Saved Searches and multiple Notifiers.");
      _purchasePro.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      this.startActivityForResult(_purchasePro, 9014);
    } else {
      this.openNameSearch(true, "Notifier name:");
    }

  }

  /**
   * Number of real listings: the list size minus the number of ad-slot positions.
   */
  private int visibleCount() {
    return this.listings.size() - this.adStates.keySet().size();
  }

  /**
   * Splits the server response into parts. A count part sets newCount on the first pass or
   * newCountAlt on the second; only the first count part seen in the call is used. Record parts
   * are queued in pendingListings, skipping records whose posting_id is already listed (only when
   * skipKnown is true) and the user's own dating posting. Returns the number of records queued.
   */
  private int parseResults(String response, boolean skipKnown) {
    this.newCount = 0;
    this.newCountAlt = 0;
    HashMap<String, String> _knownIds = new HashMap<>();
    if(skipKnown) {
      for(int i = 0; i < this.listings.size(); ++i) {
        _knownIds.put(this.listings.get(i).postingId, "1");
      }
    }

    Account _account = AppGlobals.account;
    // Posting id pattern of the signed-in user's own dating record. With no account or user id, a
    // fixed placeholder pattern is used.
    String _ownPosting = _account != null && _account.userId != null ? "posting_id\":\"dt_" + AppGlobals.account.userId + "\""
        : "posting_id:none";
    String[] _parts = response.split("");
    int _added = 0;
    for(int i = 0; i < _parts.length; ++i) {
      String _part = _parts[i];
      if(_part.startsWith("")) {
        if(!this.secondPass) {
          if(this.newCount == 0) {
            this.newCount = AppGlobals.parseInt(_part.replace("", ""), 0, 0, Integer.MAX_VALUE);
          }
        } else if(this.newCountAlt == 0) {
          this.newCountAlt = AppGlobals.parseInt(_part.replace("", ""), 0, 0, Integer.MAX_VALUE);
        }
      } else if(_part.startsWith("{\"")) {
        // Strips the outer braces so that fields can be prefixed; ResultListing receives the
        // unbraced record body.
        String _record = _part.replaceAll("^\\{", "").replaceAll("\\}$", "");
        if(!_record.contains("center_id")) {
          String _center = "\"center_id\":\"" + this.centerId + "\"";
          _record = _center + "," + _record;
        }

        // Takes the first posting_id value in the record. A record without one is never treated as
        // known.
        Matcher _matcher = Pattern.compile("posting_id\":\"([^\"]+?)\"").matcher(_record);
        boolean _known = false;
        if(_matcher.find()) {
          String _postingId = _matcher.group(1);
          _known = _postingId.length() > 0 && _knownIds.containsKey(_postingId);
        }

        if(!_known && !_record.contains(_ownPosting)) {
          _added++;
          this.pendingListings.add(_record);
        }
      }
    }

    return _added;
  }

  /**
   * Decodes the pin drawable as a mutable bitmap and makes it the marker icon. When animate is
   * true, the new marker bounces into place.
   */
  private Marker createMarker(LatLng position, int listingNumber, boolean animate) {
    MarkerOptions _markerOptions = new MarkerOptions();
    _markerOptions.position(position);
    BitmapFactory.Options _options = new BitmapFactory.Options();
    _options.inMutable = true;
    Bitmap _originalBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.pin_purple, _options);
    if(_originalBitmap != null) {
      _markerOptions.icon(BitmapDescriptorFactory.fromBitmap(_originalBitmap));
      _originalBitmap.recycle();
    }

    Marker _marker = this.googleMap.addMarker(_markerOptions);
    if(animate) {
      this.animateMarker(_marker);
    }

    return _marker;
  }

  /**
   * Builds the SearchParams given to SearchFilterFragment from the query's category and key, and
   * returns the query's urlParams so that onCreate can keep them as searchDescription.
   */
  private String updateAdTargeting(LocationQuery params) {
    this.adTargeting = new SearchParams();
    this.adTargeting.category = new Category(AppGlobals.categoryLabel(params.category), params.category);
    this.adTargeting.subcategory = new Category("none", params.key);
    return params.urlParams;
  }

  /**
   * Values at or below -900000 are treated as missing and leave the camera unchanged. Unless
   * _centerOnly is set, spans are raised to at least 0.4°; all spans are capped at 179°. For
   * example, lat 30, lng -97 and spans of 0.2 become 0.4, giving bounds from (29.8, -97.2) to
   * (30.2, -96.8). The applied values are then stored and saved.
   */
  private void moveMapTo(double lat, double lng, double lngSpan, double latSpan, boolean animate, boolean _centerOnly) {
    if(lng > -900000.0D && lat > -900000.0D && latSpan > -900000.0D && lngSpan > -900000.0D) {
      double _minSpan = 0.4D;
      if(!_centerOnly) {
        latSpan = latSpan < _minSpan?_minSpan:latSpan;
        lngSpan = lngSpan < _minSpan?_minSpan:lngSpan;
      }

      latSpan = latSpan > 179.0D?179.0D:latSpan;
      lngSpan = lngSpan > 179.0D?179.0D:lngSpan;
      LatLng _sw = new LatLng(lat - latSpan / 2.0D, lng - lngSpan / 2.0D);
      LatLng _ne = new LatLng(latSpan / 2.0D + lat, lngSpan / 2.0D + lng);
      LatLngBounds _bounds = new LatLngBounds(_sw, _ne);
      GoogleMap _googleMap = this.googleMap;
      CameraUpdate _update = CameraUpdateFactory.newLatLngBounds(_bounds, 0);
      if(animate) {
        _googleMap.animateCamera(_update);
      } else {
        _googleMap.moveCamera(_update);
      }

      this.mapCenterLat = lat;
      this.mapCenterLng = lng;
      this.mapSpanLat = latSpan;
      this.mapSpanLng = lngSpan;
      ActivityHelper.saveMapBounds(this, _bounds);
    }

  }

  /**
   * Adds a scattered pin for one listing, then grows the camera span when the pin falls outside
   * it. The span is 2 × 1.15 × the distance from the center. For example, after the 0.4° floor, a
   * pin 0.1° north needs 0.23° and the camera does not move, while a pin 0.3° north needs 0.69°
   * and the camera zooms out.
   */
  private void addMarker(int listingNumber, double lat, double lng) {
    if(this.googleMap == null) {
      return;
    }

    // scatter the pin slightly so listings at the same address don't overlap
    double _offset = (Math.random() * 0.3D + 0.2D) * 0.05D;
    double _offsetAngle = Math.toRadians(Math.random() * 360.0D);
    lat = Math.cos(_offsetAngle) * _offset + lat;
    lng = lng + _offset * Math.sin(_offsetAngle);
    LatLng _position = new LatLng(lat, lng);
    String _key = "" + listingNumber;
    // One marker per listing: a listing that already has a pin keeps its existing marker.
    if(!this.markers.containsKey(_key)) {
      Marker _marker = this.createMarker(_position, listingNumber, true);
      _marker.setTag("" + listingNumber);
      if(_marker != null) {
        this.markers.put(_key, _marker);
      }
    }

    double _latSpan = Math.abs(lat - this.mapCenterLat) * 1.15D * 2.0D;
    double _lngSpan = Math.abs(lng - this.mapCenterLng) * 1.15D * 2.0D;
    if(_latSpan > this.mapSpanLat || _lngSpan > this.mapSpanLng) {
      _latSpan = _latSpan > this.mapSpanLat?_latSpan:this.mapSpanLat;
      _lngSpan = _lngSpan > this.mapSpanLng?_lngSpan:this.mapSpanLng;
      this.moveMapTo(this.mapCenterLat, this.mapCenterLng, _lngSpan, _latSpan, true, false);
    }

  }

  /**
   * Shows a dialog tagged "alert:<code>" so that onResult can recover the code. Any exception from
   * show is caught, and no dialog appears in that case.
   */
  private void showAlert(int alertResponse, String title, int message, boolean isYes, boolean isNo) {
    DialogFragment _dialog = AlertDialogFragment.newViewAlert(title, message, isYes, isNo);

    try {
      _dialog.show(this.getSupportFragmentManager().beginTransaction(), "alert:" + alertResponse);
    } catch (Exception e) {
    }

  }

  /**
   * Menu buttons carry no action of their own. The title label beside button 1 or button 2 in the
   * same row is read and passed to handleMenuItem.
   */
  private void onMenuButtonClick(Button v, int which) {
    RelativeLayout _rowContainer = (RelativeLayout)v.getParent();
    if(_rowContainer != null) {
      TextView _titleField = (TextView)_rowContainer.findViewById(which == 1?R.id.buttonTitle1:R.id.buttonTitle2);
      this.handleMenuItem(_titleField != null?_titleField.getText().toString():"");
    }

  }

  /**
   * Does nothing when the panel is already in the requested state. SHOW fills the query field,
   * shows the holder and adds a SearchFilterFragment to the scroll view. HIDE slides the overlay
   * off to the left by the screen width, then removes the fragment and hides the holder once the
   * slide ends.
   */
  private void setSearchBoxState(SearchBoxState state) {
    final RelativeLayout _searchBoxHolder = (RelativeLayout)this.findViewById(R.id.searchBoxHolder);
    RelativeLayout _searchBoxOverlay = (RelativeLayout)this.findViewById(R.id.searchBoxOverlay);
    if(_searchBoxHolder != null && _searchBoxOverlay != null) {
      if(_searchBoxHolder.getVisibility() == View.VISIBLE && state == SearchBoxState.SHOW) {
        return;
      }

      if(_searchBoxHolder.getVisibility() != View.VISIBLE && state == SearchBoxState.HIDE) {
        return;
      }

      if(state == SearchBoxState.SHOW) {
        ((EditText)this.findViewById(R.id.searchQueryField)).setText(AppGlobals.searchQuery);
        this.searchQuery = AppGlobals.searchQuery;
        _searchBoxHolder.setVisibility(View.VISIBLE);
        _searchBoxOverlay.setVisibility(View.INVISIBLE);
        // Pending transactions are executed right away so that saveSettings can find the fragment
        // by its "settingsFragment" tag as soon as the panel is open.
        this.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            SearchFilterFragment _sFragment = new SearchFilterFragment();
            SearchResults_cPro.this.updateAdTargeting(SearchResults_cPro.this.searchParams);
            _sFragment.searchParams = SearchResults_cPro.this.adTargeting;
            if(AppGlobals.savedSearchMode) {
              _sFragment.restoreSaved = true;
              _sFragment.savedLabel = SearchResults_cPro.this.searchDescription;
            }

            FragmentTransaction _fragmentTransaction = SearchResults_cPro.this.getSupportFragmentManager().beginTransaction();
            _fragmentTransaction.add(R.id.scrollView, _sFragment, "settingsFragment");
            _fragmentTransaction.commit();
            SearchResults_cPro.this.getSupportFragmentManager().executePendingTransactions();
          }
        });
        ((RelativeLayout)this.findViewById(R.id.searchBoxHolder)).setOnClickListener(this);
      } else {
        ((EditText)this.findViewById(R.id.searchQueryField)).setText(AppGlobals.searchQuery);
        // setFillAfter keeps the overlay off screen after the slide until the animation is cleared
        // in the end callback.
        TranslateAnimation _slideInAnimation = new TranslateAnimation(0.0F, (float)(-AppUtils.screenWidth), 0.0F, 0.0F);
        _slideInAnimation.setDuration((long)animationDuration);
        _slideInAnimation.setFillAfter(true);
        _slideInAnimation.setAnimationListener(new Animation.AnimationListener() {
          @Override
          public void onAnimationEnd(Animation animation) {
            if(!SearchResults_cPro.this.finished) {
              final SearchFilterFragment _settingsFragment = (SearchFilterFragment)SearchResults_cPro.this.getSupportFragmentManager().findFragmentByTag("settingsFragment");
              if(_settingsFragment != null) {
                SearchResults_cPro.this.runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                    FragmentTransaction _fragmentTransaction = SearchResults_cPro.this.getSupportFragmentManager().beginTransaction();
                    _fragmentTransaction.remove(_settingsFragment);
                    _fragmentTransaction.commit();
                    SearchResults_cPro.this.getSupportFragmentManager().executePendingTransactions();
                  }
                });
              }

              ((RelativeLayout)SearchResults_cPro.this.findViewById(R.id.searchBoxOverlay)).clearAnimation();
              ((RelativeLayout)SearchResults_cPro.this.findViewById(R.id.searchBoxHolder)).setVisibility(View.INVISIBLE);
            }

          }

          @Override
          public void onAnimationRepeat(Animation animation) {
          }

          @Override
          public void onAnimationStart(Animation animation) {
          }
        });
        _searchBoxOverlay.startAnimation(_slideInAnimation);
        ((Button)this.findViewById(R.id.cancelSearchTyping)).setVisibility(View.GONE);
      }
    }
  }

  /**
   * Switching layouts recomputes cell sizes and empties the bitmap cache, because cached bitmaps
   * were decoded for the old cell size. Clearing the image flags lets the prefetcher decode them
   * again, and ad slots are reset so their views are rebuilt at the new width.
   */
  private void setViewMode(AppGlobals.ViewMode mode) {
    this.viewMode = mode;
    this.resultsGrid.setColumnWidth(this.viewMode == AppGlobals.ViewMode.PHOTO_WALL?this.photoColumnWidth:this.listColumnWidth);
    this.resultsAdapter.notifyDataSetChanged();
    AppGlobals.viewMode = this.viewMode;
    ActivityHelper.saveViewMode(this);
    this.columnCount = this.resultsGrid.getNumColumns();
    this.computeSizes();
    this.clearCaches();
    this.clearLoadedFlags();
    this.resetAdStates();
    this.refreshGrid();
  }

  /**
   * Opens a detail screen from a raw record, such as a suggested listing. It requires a posting id
   * and a positive centerId. The title is the query, or the category title, falling back to "Cars
   * & Trucks" for key "sss" or an empty title.
   */
  private void openListing(String record, int listingNumber) {
    AppGlobals.currentListing = new ResultListing(record);
    if(AppGlobals.currentListing.postingId.length() > 0 && AppGlobals.currentListing.centerId > 0) {
      String _titleTmp = AppGlobals.categoryTitle(this.searchParams.category, this.searchParams.key);
      if("sss".equals(this.searchParams.key) || "".equals(_titleTmp)) {
        _titleTmp = "Cars & Trucks";
      }

      String _queryForTitle = this.searchParams.query.length() > 0?this.searchParams.query:_titleTmp;
      Intent _display = new Intent(this, AdDisplay.class);
      _display.putExtra("nListings", this.visibleCount());
      _display.putExtra("iListing", listingNumber);
      _display.putExtra("inFavorites", false);
      _display.putExtra("searchQuery", _queryForTitle);
      _display.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      this.startActivityForResult(_display, 9011);
    }
  }

  /**
   * The key is the listing position as a string. With a loaded flag and a cached bitmap, the full
   * image is shown. With a loaded flag but no bitmap, a placeholder is shown: the listing text, or
   * "no photo". Without the loaded flag, the label reads "photo loading...". Visibility values 0,
   * 4 and 8 are VISIBLE, INVISIBLE and GONE.
   */
  private void bindPhoto(String key, ImageView image, boolean loaded) {
    RelativeLayout _imageLayout;
    TextView _noPhotoLabel;
    if(image != null) {
      _imageLayout = (RelativeLayout)image.getParent();
      if(_imageLayout != null) {
        _noPhotoLabel = (TextView)_imageLayout.findViewById(R.id.no_photo_label);
      } else {
        _noPhotoLabel = null;
      }
    } else {
      _imageLayout = null;
      _noPhotoLabel = null;
    }

    // Photo area height in dp: 115 in photo-row mode, 150 otherwise, reduced to 75 when the grid
    // has one column and no bitmap is available.
    int _photoHeight = this.viewMode == AppGlobals.ViewMode.PHOTO_ROW?115:150;
    // A bitmap is shown only while this screen's search is current; for a stale search, only the
    // loading label is updated.
    if(loaded && this.searchToken == AppGlobals.currentSearchToken) {
      if(!this.cacheKeys.containsKey(key) || !this.bitmapCache.containsKey(key)) {
        if(_noPhotoLabel != null) {
          // The key is parsed back to a listing index to choose the placeholder text from that
          // listing.
          int _listingIndex = AppGlobals.parseInt(key, 0, 0, this.listings.size());
          ResultListing _item = _listingIndex >= 0?this.listings.get(_listingIndex):null;
          if(_item != null && _item.postingId.length() != 0) {
            _noPhotoLabel.setText(AppGlobals.fromHtml(_item.text.replace("\n", " ")));
            _noPhotoLabel.setTextSize(android.util.TypedValue.COMPLEX_UNIT_DIP, 14.0F);
            _noPhotoLabel.setTextColor(Color.parseColor(""));
          } else {
            _noPhotoLabel.setText("no photo");
          }

          _noPhotoLabel.setVisibility(this.viewMode != AppGlobals.ViewMode.REGULAR?0:8);
        }

        if(this.viewMode == AppGlobals.ViewMode.REGULAR) {
          image.setImageDrawable(ResourcesCompat.getDrawable(this.getResources(), R.drawable.ic_photo_gray_24dp, null));
          RelativeLayout.LayoutParams _lparams = new RelativeLayout.LayoutParams(AppGlobals.dpToPx(24.0F), AppGlobals.dpToPx(24.0F));
          _lparams.addRule(RelativeLayout.CENTER_IN_PARENT);
          image.setLayoutParams(_lparams);
          _imageLayout.setBackgroundColor(Color.parseColor(""));
        }

        if(this.columnCount == 1) {
          _photoHeight = 75;
        }
      } else {
        RelativeLayout.LayoutParams _lparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        _lparams.addRule(RelativeLayout.CENTER_IN_PARENT);
        image.setLayoutParams(_lparams);
        image.setImageBitmap(this.bitmapCache.get(key));
        _imageLayout.setBackgroundColor(Color.parseColor(""));
        if(_noPhotoLabel != null) {
          _noPhotoLabel.setText("");
          _noPhotoLabel.setVisibility(this.viewMode != AppGlobals.ViewMode.REGULAR?4:8);
        }
      }
    } else if(_noPhotoLabel != null) {
      _noPhotoLabel.setText("photo loading...");
      _noPhotoLabel.setVisibility(this.viewMode != AppGlobals.ViewMode.REGULAR?0:8);
    }

    if(this.viewMode != AppGlobals.ViewMode.REGULAR) {
      double _density = AppUtils.density;
      // Sizes in photo modes: cell height = (photo height + 55 dp) × density, rounded. For
      // example, at density 2 with 150 dp, the image area is 300 px, the cell is 410 px, and the
      // margins are 6 px.
      int _cellHeight = (int)((double)(_photoHeight + 55) * _density + 0.5D);
      int _margin = (int)(_density * 3.0D + 0.5D);
      RelativeLayout.LayoutParams _lparams = new RelativeLayout.LayoutParams(-1, (int)((double)_photoHeight * _density + 0.5D));
      _lparams.setMargins(_margin, _margin, _margin, 0);
      if(_imageLayout != null) {
        _imageLayout.setLayoutParams(_lparams);
      }

      RelativeLayout _cell = (RelativeLayout)_imageLayout.getParent();
      if(_cell != null) {
        _cell.getLayoutParams().height = _cellHeight;
        _cell.requestLayout();
      }
    }
  }

  /**
   * Locations are serialized first so that the saved string includes every city. An empty
   * serialization opens nothing; otherwise the naming screen opens with the default name and
   * request code 9027.
   */
  private void openNameSearch(boolean isNotifier, String questionAboutSearchName) {
    this.searchParams.serializeLocations();
    String _search = this.searchParams.serialize();
    if(_search.length() > 0) {
      Intent _alert = new Intent(this, NameSearch_cPro.class);
      _alert.putExtra("searchName", this.buildSearchName());
      _alert.putExtra("searchFieldTitle", questionAboutSearchName);
      _alert.putExtra("isNotifier", isNotifier);
      _alert.putExtra("searchString", _search);
      this.startActivityForResult(_alert, 9027);
    }

  }

  /**
   * The fragment is added under the tag "mapFragment", which hideMap uses to remove it.
   * getMapAsync calls back into onMapReady, which sets googleMap and places pins.
   */
  private void showMapBrowser() {
    this.mapVisible = true;
    ((RelativeLayout)this.findViewById(R.id.map_holder)).setVisibility(View.VISIBLE);
    FragmentManager _supportManager = this.getSupportFragmentManager();
    SupportMapFragment _mapFragment = SupportMapFragment.newInstance();
    FragmentTransaction _fragmentTransaction = _supportManager.beginTransaction();
    _fragmentTransaction.add(R.id.map_browser_placeholder, _mapFragment, "mapFragment");
    _fragmentTransaction.commit();
    MapsInitializer.initialize(this);
    _mapFragment.getMapAsync((OnMapReadyCallback)this);
    this.updateLoadMore();
    ((RelativeLayout)this.findViewById(R.id.loadMoreFromMapBrowser)).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        SearchResults_cPro.this.loadMore();
      }
    });
  }

  /**
   * Empty text is returned as is. Any exception from the replacements is caught, and the text as
   * changed so far is returned. Text whose original length was between 91 and 114 characters is
   * treated as truncated and gets "..." appended.
   */
  private String cleanText(String text) {
    try {
      int _lengthOfFullDescription = text.length();
      if(_lengthOfFullDescription < 1) {
        return text;
      }

      text = text.replaceAll("\\+", "\\");
      text = text.replaceAll("", "").replaceAll("", "").replaceAll("\u30fb\u30fb", "").replaceAll("\\\\", " ");
      text = text.replaceAll("", " ");
      if(_lengthOfFullDescription > 90 && _lengthOfFullDescription < 115) {
        if(text.endsWith(" ")) {
          text = text.trim();
        } else if(text.contains(" ")) {
          text = text.replaceAll("", "").trim();
        }

        text = text + "...";
      }

      text = text.trim();
    } catch (Exception e) {
    }

    return text;
  }

  /**
   * The marker tag holds the listing index as a string. A valid index highlights this pin, clears
   * the other highlights, and fills the item viewer with a listing row without its header, unhide
   * band, more-ads band and new tag. Tapping the viewer opens that listing.
   */
  private void selectMarker(Marker marker) {
    final int _listingNumber = AppGlobals.parseInt(marker.getTag().toString(), -1, -1, Integer.MAX_VALUE);
    if(_listingNumber >= 0 && _listingNumber < this.listings.size()) {
      this.resetPins();
      marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.pin));
      this.markerSelections.put("" + _listingNumber, "1");
      this.selectedIndex = _listingNumber;
      ResultListing _item = this.listings.get(_listingNumber);
      RelativeLayout _itemViewer = (RelativeLayout)this.findViewById(R.id.item_viewer);
      _itemViewer.removeAllViews();
      _itemViewer.setVisibility(View.VISIBLE);
      _itemViewer.setAlpha(1.0F);
      View _rowView = this.getLayoutInflater().inflate(R.layout.row_cpro, null, false);
      _rowView.setTag("item_view");
      _itemViewer.addView(_rowView);
      _itemViewer.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          SearchResults_cPro.this.openListingAt(_listingNumber);
        }
      });
      ((RelativeLayout)_itemViewer.findViewById(R.id.topLayout)).setVisibility(View.GONE);
      ((RelativeLayout)_itemViewer.findViewById(R.id.tapToUnhide)).setVisibility(View.GONE);
      ((RelativeLayout)_itemViewer.findViewById(R.id.moreAds)).setVisibility(View.GONE);
      ((ImageView)_itemViewer.findViewById(R.id.newTag)).setVisibility(View.GONE);
      // Price is shown in grey with a "$" prefix, cut to 25 characters; an empty price hides the
      // field.
      String _priceText = _item.price.toString().trim();
      if(_priceText.length() > 0) {
        _priceText = "<font color='#aaaaaa'>$" + _priceText.substring(0, Math.min(25, _priceText.length())) + "</font>";
      }

      ((TextView)_itemViewer.findViewById(R.id.price)).setText(AppGlobals.fromHtml(_priceText));
      if(_priceText.length() == 0) {
        ((TextView)_itemViewer.findViewById(R.id.price)).setVisibility(View.GONE);
      } else {
        ((TextView)_itemViewer.findViewById(R.id.price)).setVisibility(View.VISIBLE);
      }

      ((TextView)_itemViewer.findViewById(R.id.time)).setText(_item.timeAgo);
      ((TextView)_itemViewer.findViewById(R.id.dateLocation)).setText(_item.location);
      _item.title = _item.title.replace("\\", "");
      Spanned _description = AppGlobals.fromHtml("<b><font color=#ba0000>" + _item.title + "" + _item.text);
      ((TextView)_itemViewer.findViewById(R.id.description)).setText(_description);
      if(this.emptyPhoto == null) {
        this.emptyPhoto = this.getResources().getDrawable(R.drawable.emptyphoto);
      }

      ((ImageView)_itemViewer.findViewById(R.id.image)).setImageDrawable(this.emptyPhoto);
      String _key = "" + _listingNumber;
      // Uses the cached bitmap when present. Otherwise the image is loaded once: the imageLoading
      // and imageLoaded flags stop the prefetcher and repeat taps from starting a second load for
      // the same listing.
      if(this.cacheKeys.containsKey(_key) && this.bitmapCache.containsKey(_key)) {
        ((ImageView)_itemViewer.findViewById(R.id.image)).setImageBitmap(this.bitmapCache.get(_key));
      } else if(_item.url.length() > 0 && !_item.imageLoading && !_item.imageLoaded) {
        _item.imageLoading = true;
        this.showListingLoading();
        ++this.pendingImageLoads;
        this.runningTasks.add(new LoadImageTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[]{Integer.valueOf(_listingNumber)}));
      }

      this.hideListingLoading();
    }

  }

  /**
   * Opening shifts the top bar and results left by 75% of the overlay width, and fillAfter holds
   * them there. The menu underlayer gets a left margin in the uncovered strip. For example, a
   * width of 1080 px gives an 810 px shift and a 270 px margin. Closing reverses this, and the
   * home button is hidden while the menu is open.
   */
  private void slideMenu(final boolean open) {
    final int _menuWidth = this.semiTransparentOverlay.getWidth();
    final int _menuMargin = (int)((double)_menuWidth * 0.75D);
    float _offset = open?(float)(-_menuMargin):0.0F;
    TranslateAnimation _offsetAnimation = new TranslateAnimation(0.0F, _offset, 0.0F, 0.0F);
    _offsetAnimation.setDuration((long)animationDuration);
    _offsetAnimation.setFillAfter(true);
    _offsetAnimation.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationEnd(Animation animation) {
        if(!SearchResults_cPro.this.finished) {
          RelativeLayout _menuUnderLayer = (RelativeLayout)SearchResults_cPro.this.findViewById(R.id.menuUnderLayer);
          if(open) {
            ViewGroup.MarginLayoutParams items = (ViewGroup.MarginLayoutParams)((RelativeLayout)SearchResults_cPro.this.findViewById(R.id.menuUnderLayer)).getLayoutParams();
            items.setMargins(_menuWidth - _menuMargin, 0, 0, 0);
            ((RelativeLayout)SearchResults_cPro.this.findViewById(R.id.menuUnderLayer)).setLayoutParams(items);
            _menuUnderLayer.setVisibility(View.VISIBLE);
          } else {
            _menuUnderLayer.setVisibility(View.INVISIBLE);
          }

          EditText _searchQueryField = (EditText)SearchResults_cPro.this.findViewById(R.id.searchQueryField);
          if(open) {
            _searchQueryField.setVisibility(View.GONE);
          }
        }

      }

      @Override
      public void onAnimationRepeat(Animation animation) {
      }

      @Override
      public void onAnimationStart(Animation animation) {
        // The overlay catches taps while the menu is open, and onClick closes the menu when it is
        // tapped.
        SearchResults_cPro.this.semiTransparentOverlay.setVisibility(open?0:4);
        RelativeLayout _menuUnderLayer = (RelativeLayout)SearchResults_cPro.this.findViewById(R.id.menuUnderLayer);
        if(!open) {
          ViewGroup.MarginLayoutParams items = (ViewGroup.MarginLayoutParams)_menuUnderLayer.getLayoutParams();
          items.setMargins(0, 0, 0, 0);
          _menuUnderLayer.setLayoutParams(items);
        } else {
          _menuUnderLayer.setVisibility(View.INVISIBLE);
        }

        EditText _searchQueryField = (EditText)SearchResults_cPro.this.findViewById(R.id.searchQueryField);
        if(!open) {
          _searchQueryField.setVisibility(View.VISIBLE);
        }

      }
    });
    RelativeLayout _topBar = (RelativeLayout)this.findViewById(R.id.topBar);
    RelativeLayout _resultsView = (RelativeLayout)this.findViewById(R.id.resultsView);
    _topBar.startAnimation(_offsetAnimation);
    _resultsView.startAnimation(_offsetAnimation);
    this.homeButton.setVisibility(open?4:0);
  }

  /**
   * Picks a random past search from the comma-separated history as the "interested in" suggestion;
   * entries may be "query~~subcategory". When no subcategory results, it reports ready at once
   * with empty listings; otherwise it starts InterestedInTask. Results are broadcast as
   * interestedInListingsReady.
   */
  private void loadInterestedIn() {
    if(this.finished) {
      return;
    }

    if(this.interestedReady) {
      Intent _interestedInIntent = new Intent("interestedInListingsReady");
      LocalBroadcastManager.getInstance(this).sendBroadcast(_interestedInIntent);
      return;
    }

    if(this.interestedLoading) {
      return;
    }

    this.interestedLoading = true;
    AppGlobals.interestedQuery = "";
    AppGlobals.interestedSubcategory = "";
    String _search = AppGlobals.searchQuery;
    String _subcategory = AppGlobals.currentSearch.category.code;
    if(this.interestedCache.equals("")) {
      this.interestedCache = ActivityHelper.loadSearchHistory(this);
    }

    if(this.interestedCache.length() > 0) {
      String[] _pastSearches = this.interestedCache.split(",");
      if(_pastSearches.length > 1) {
        // With a non-empty current query, the last history entry is excluded from the draw. For
        // example, "bike,desk~~furniture,car" with query "car" draws only index 0 or 1.
        int _pastCacheSize = "".equals(_search)?_pastSearches.length:_pastSearches.length - 1;
        int _randomNum = (int)(Math.random() * (double)_pastCacheSize);
        if(_randomNum < 0 || _randomNum >= _pastSearches.length) {
          _randomNum = 0;
        }

        String _nextQuery = _pastSearches[_randomNum];
        String _nextSubcategory = "";
        if(_pastSearches[_randomNum].contains("~~")) {
          String[] _pieces = _pastSearches[_randomNum].split("~~");
          if(_pieces.length == 2) {
            _nextSubcategory = _pieces[1];
            _nextQuery = _pieces[0];
          }
        }

        if("".equals(_nextQuery)) {
          _nextSubcategory = "";
        }

        // A pick that repeats the current search, with the same or no subcategory, is discarded.
        if(_search.equals(_nextQuery) && ("".equals(_nextSubcategory) || _subcategory.equals(_nextSubcategory))) {
          _nextQuery = "";
          _nextSubcategory = "";
        }

        if(!"".equals(_nextQuery)) {
          AppGlobals.interestedQuery = _nextQuery;
          AppGlobals.interestedSubcategory = "".equals(_nextSubcategory)?_subcategory:_nextSubcategory;
        }
      }
    }

    // With no usable pick, a non-empty current search falls back to an empty query in the current
    // subcategory.
    if("".equals(AppGlobals.interestedQuery) && !"".equals(_search)) {
      AppGlobals.interestedQuery = "";
      AppGlobals.interestedSubcategory = _subcategory;
    }

    if("".equals(AppGlobals.interestedSubcategory)) {
      this.interestedLoading = false;
      this.interestedReady = true;
      AppGlobals.interestedListings = "";
      Intent _interestedInIntent = new Intent("interestedInListingsReady");
      LocalBroadcastManager.getInstance(this).sendBroadcast(_interestedInIntent);
      return;
    }

    new InterestedInTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{AppGlobals.interestedQuery, AppGlobals.interestedSubcategory});
  }

  /**
   * Closes the menu, then dispatches on substrings of the button title. The three layout titles
   * change the view mode and close the map; every other title runs its action and returns. Because
   * matching uses contains, a title such as "Notify of New Ads" reaches the notifier flow.
   */
  private void handleMenuItem(String title) {
    this.slideMenu(false);
    AppGlobals.ViewMode _viewMode;
    if(title.contains("Photo Wall")) {
      _viewMode = AppGlobals.ViewMode.PHOTO_WALL;
    } else if(title.contains("Photo Row")) {
      _viewMode = AppGlobals.ViewMode.PHOTO_ROW;
    } else if(title.contains("List View")) {
      _viewMode = AppGlobals.ViewMode.REGULAR;
    } else {
      if(title.contains("Map Browser")) {
        if(AppGlobals.isPlayServicesAvailable(this)) {
          this.showMapBrowser();
        } else {
          Toast.makeText(this, "Please install Google Play Services to use Maps", Toast.LENGTH_LONG).show();
        }
      } else if(title.contains("Save Search")) {
        this.startSaveSearch();
      } else if(title.contains("Notify")) {
        this.startNotifierFlow();
      } else if(title.contains("City")) {
        this.openCitySelector();
      } else if(title.contains("Category")) {
        this.openCategorySelector();
      } else if(title.contains("New Posting")) {
        this.openPostAd();
      }

      return;
    }

    this.setViewMode(_viewMode);
    this.hideMap();
  }

  /**
   * Hiding collapses the bottom banner holder to zero height. Showing sets it to 70 dp for banner
   * types 0, 3 and 4, 50 dp otherwise, and hides the local ad placeholder. The swipe container is
   * then laid out again to take up the freed space.
   */
  private void setBannerVisible(boolean visible) {
    RelativeLayout _localAdHolder = (RelativeLayout)this.findViewById(R.id.localAdHolder);
    ViewGroup _container = (SwipeRefreshLayout)this.findViewById(R.id.swipe_container);
    RelativeLayout _bottomBannerHolder = (RelativeLayout)this.findViewById(R.id.bottomBannerHolder);
    if(!visible) {
      this.bannerShown = false;
      _bottomBannerHolder.getLayoutParams().height = 0;
      _bottomBannerHolder.requestLayout();
      _bottomBannerHolder.setVisibility(View.INVISIBLE);
    } else {
      this.bannerShown = true;
      ViewGroup.LayoutParams _params = _bottomBannerHolder.getLayoutParams();
      int _bannerType = AppGlobals.bannerType;
      _params.height = AppGlobals.dpToPx(_bannerType != 0 && _bannerType != 3 && _bannerType != 4?50.0F:70.0F);
      _bottomBannerHolder.setVisibility(View.VISIBLE);
      _localAdHolder.setVisibility(View.INVISIBLE);
    }

    _container.requestLayout();
  }

  /**
   * For each listing that passes the posting-id prefix test: coordinates with |lat| or |lng| above
   * 0.01 count as known and get a pin. Otherwise, a listing with a location text is geocoded, at
   * most once, because geocodeRequested stays set.
   */
  private void geocodeMissing() {
    for(int i = 0; i < this.listings.size(); ++i) {
      ResultListing _item = this.listings.get(i);
      if(!_item.postingId.startsWith("")) {
        if(Math.abs(_item.latitude) > 0.01D || Math.abs(_item.longitude) > 0.01D) {
          this.addMarker(i, _item.latitude, _item.longitude);
        } else if(_item.location.length() > 0 && !_item.geocodeRequested) {
          _item.geocodeRequested = true;

          try {
            new GeocodeTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[]{Integer.valueOf(i)});
          } catch (Exception e) {
          }
        }
      }
    }

  }

  private boolean isHidden(String postingId) {
    return AppGlobals.hiddenListings.containsKey(postingId);
  }

  /**
   * Sets the global request flag, brings the main screen forward, and closes this screen.
   */
  private void openPostAd() {
    Intent _check = new Intent(this, MainScreen_cPro.class);
    _check.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    AppGlobals.openPostingRequested = true;
    this.startActivity(_check);
    this.closeScreen();
  }

  /**
   * Wires the query field. Typing updates searchQuery and the clear button, Enter submits, Back
   * closes the panel, and gaining focus opens the panel. A layout listener on the root treats a
   * gap of more than 250 px between the root height and the visible frame as an open keyboard;
   * when the keyboard closes while the panel is shown, the panel closes.
   */
  private void setupSearchBox() {
    final EditText _searchTerm = (EditText)this.findViewById(R.id.searchQueryField);
    _searchTerm.setText(AppGlobals.searchQuery);
    _searchTerm.addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable s) {
        SearchResults_cPro.this.searchQuery = s.toString().replace("", "|").replace("\\", "|");
        Button _cancelSearchTyping = (Button)SearchResults_cPro.this.findViewById(R.id.cancelSearchTyping);
        _cancelSearchTyping.setVisibility(SearchResults_cPro.this.searchQuery.length() > 0?0:8);
      }
    });
    _searchTerm.setOnKeyListener(new View.OnKeyListener() {
      @Override
      public boolean onKey(View v, int keyCode, KeyEvent event) {
        if(event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER) {
          SearchResults_cPro.this.submitSearch();
          return true;
        }

        if(event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK
            && ((RelativeLayout)SearchResults_cPro.this.findViewById(R.id.searchBoxHolder)).getVisibility() == View.VISIBLE) {
          ((EditText)SearchResults_cPro.this.findViewById(R.id.searchQueryField)).clearFocus();
          SearchResults_cPro.this.setSearchBoxState(SearchBoxState.HIDE);
          return true;
        }

        return false;
      }
    });
    _searchTerm.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        if(hasFocus) {
          _searchTerm.setGravity(android.view.Gravity.CENTER_VERTICAL | android.view.Gravity.LEFT);
          EditText _searchQueryField = (EditText)SearchResults_cPro.this.findViewById(R.id.searchQueryField);
          Button _cancelSearchTyping = (Button)SearchResults_cPro.this.findViewById(R.id.cancelSearchTyping);
          _cancelSearchTyping.setVisibility(!_searchQueryField.getText().toString().equals("")?0:8);
          SearchResults_cPro.this.setSearchBoxState(SearchBoxState.SHOW);
        } else {
          _searchTerm.setGravity(android.view.Gravity.CENTER);
          ((Button)SearchResults_cPro.this.findViewById(R.id.cancelSearchTyping)).setVisibility(View.GONE);
        }

      }
    });
    ((Button)this.findViewById(R.id.cancelSearchTyping)).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        SearchResults_cPro.this.clearSearchText();
      }
    });
    final RelativeLayout _rl = (RelativeLayout)this.findViewById(R.id.resultsScreen);
    _rl.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        Rect r = new Rect();
        _rl.getWindowVisibleDisplayFrame(r);
        // a large height difference means the soft keyboard is showing
        if(_rl.getRootView().getHeight() - (r.bottom - r.top) > 250) {
          SearchResults_cPro.this.keyboardVisible = true;
        } else {
          if(SearchResults_cPro.this.keyboardVisible
              && ((RelativeLayout)SearchResults_cPro.this.findViewById(R.id.searchBoxHolder)).getVisibility() == View.VISIBLE) {
            ((EditText)SearchResults_cPro.this.findViewById(R.id.searchQueryField)).clearFocus();
            SearchResults_cPro.this.setSearchBoxState(SearchBoxState.HIDE);
          }

          SearchResults_cPro.this.keyboardVisible = false;
        }

      }
    });
  }

  /**
   * City names come from the saved search's own locations in saved-search mode, otherwise from the
   * global location list.
   */
  private String cityName(int index) {
    return AppGlobals.savedSearchMode?this.searchParams.getLocation(index).name:AppGlobals.searchLocations.get(index).name;
  }

  /**
   * Shows the overlay only for a "ppp" search while AppGlobals.datingStatus is false. Its text and
   * button ask the user to sign in first when no account email or token is stored.
   */
  private void updateDatingOverlay() {
    this.datingIncomplete = !AppGlobals.datingStatus && this.isPppSearch();
    RelativeLayout _overlay = (RelativeLayout)this.findViewById(R.id.incompleteDatingOverlay);
    if(!this.datingIncomplete) {
      _overlay.setVisibility(View.GONE);
    } else {
      _overlay.setVisibility(View.VISIBLE);
      boolean _signedIn = AppGlobals.account.email.length() != 0 && AppGlobals.account.token.length() != 0;
      ((TextView)this.findViewById(R.id.dTitle)).setText(_signedIn?"Please complete your Dating Profile to see all dating listings.":"Please sign in and complete your Dating Profile to see all dating listings.");
      ((Button)this.findViewById(R.id.dButton)).setText(_signedIn?"My Dating Profile":"Sign in");
    }

  }

  /**
   * Text-only categories and positions past the end yield an empty URL, which loadPhoto treats as
   * "nothing to load".
   */
  private String imageUrlAt(int index) {
    if(index >= this.listings.size()) {
      return "";
    }

    ResultListing _item = this.listings.get(index);
    return _item == null?"":(this.hideDescriptions == 1?"":_item.url);
  }

  private void refreshMarkers() {
    this.geocodeMissing();
    this.updateLoadMore();
  }

  /**
   * Passes the listing's current hidden state to ActivityHelper.setHidden, then redraws the grid
   * only if this search is still current.
   */
  private void toggleHidden(int index) {
    ArrayList<ResultListing> _listings = this.listings;
    if(_listings != null && index >= 0 && index < _listings.size()) {
      ResultListing _item = this.listings.get(index);
      if(_item != null && _item.postingId.length() != 0) {
        boolean _hidden = this.isHidden(_item.postingId);
        ActivityHelper.setHidden(_item.postingId, this, _hidden, true);
        if(this.searchToken == AppGlobals.currentSearchToken) {
          this.resultsAdapter.notifyDataSetChanged();
        }
      }
    }

  }

  /**
   * Marks every known slot NEEDED again and drops the ad views, so that the scroll listener
   * requests fresh ads at the current cell width.
   */
  private void resetAdStates() {
    synchronized(this.adStates) {
      for(Integer _position : this.adStates.keySet()) {
        this.adStates.put(_position, AdState.NEEDED);
      }
    }

    synchronized(this.adViews) {
      this.adViews.clear();
    }
  }

  /**
   * Only a NEEDED slot moves to LOADING and gets a SearchAdView. The ad query is the search text,
   * or the category title ("Cars & Trucks" for "sss" or an empty title). The CSS width is the grid
   * cell width in dp, minus 10 in photo modes. The slot state changes only in onAdLoaded.
   */
  private void loadAd(final int position) {
    if(this.finished) {
      return;
    }

    if(this.adStates.containsKey(position) && this.adStates.get(position) == AdState.NEEDED) {
      this.adStates.put(position, AdState.LOADING);
      SearchAdView _adView = new SearchAdView(this);
      _adView.setAdSize(AdSize.SEARCH);
      _adView.setAdUnitId(AppGlobals.adUnitId);
      this.adViews.put(position, _adView);
      DynamicHeightSearchAdRequest.Builder _builder = new DynamicHeightSearchAdRequest.Builder();
      String _titleTmp = AppGlobals.categoryTitle(this.searchParams.category, this.searchParams.key);
      if("sss".equals(this.searchParams.key) || "".equals(_titleTmp)) {
        _titleTmp = "Cars & Trucks";
      }

      _builder.setQuery(this.searchParams.query.length() > 0?this.searchParams.query:_titleTmp);
      int _itemWidth = AppGlobals.pxToDp((float)this.gridItemWidth);
      if(this.viewMode != AppGlobals.ViewMode.REGULAR) {
        _itemWidth -= 10;
      }

      _builder.setNumber(1);
      _builder.setCssWidth(_itemWidth);
      _builder.setAdTest(false);
      _builder.setIsTitleBold(true);
      _builder.setIsTitleUnderlined(false);
      _builder.setIsPlusOnesEnabled(false);
      _builder.setDetailedAttribution(false);
      _builder.setFontSizeTitle(14);
      _builder.setFontSizeDomainLink(12);
      _builder.setColorTitleLink("");
      _builder.setColorText("");
      _builder.setColorDomainLink("");
      _builder.setFontFamily("roboto");
      _builder.setAdvancedOptionValue("csa_domainLinkAboveDescription", "false");
      _builder.setAdvancedOptionValue("csa_lineHeightDescription", "14");
      _builder.setAdvancedOptionValue("csa_lineHeightDomainLink", "12");
      _builder.setAdvancedOptionValue("csa_lineHeightTitle", "12");
      _builder.setAdvancedOptionValue("csa_lineHeightAnnotation", "10");
      _builder.setAdvancedOptionValue("csa_fontSizeDescription", "14");
      _builder.setAdvancedOptionValue("csa_fontSizeDomainLink", "12");
      _builder.setAdvancedOptionValue("csa_fontSizeAnnotation", "10");
      _builder.setAdvancedOptionValue("csa_fontSizeTitle", "14");
      _builder.setAdvancedOptionValue("csa_clickToCall", "false");
      _builder.setAdvancedOptionValue("csa_siteLinks", "false");
      _builder.setAdvancedOptionValue("csa_sellerRatings", "false");
      _builder.setAdvancedOptionValue("csa_location", "false");
      _builder.setAdvancedOptionValue("csa_detailedAttribution", "false");
      _builder.setAdvancedOptionValue("csa_longerHeadlines", "false");
      _builder.setAdvancedOptionValue("csa_colorAnnotation", "");
      _builder.setAdvancedOptionValue("csa_colorBackground", "");
      _adView.setAdListener(new AdListener() {
        @Override
        public void onAdFailedToLoad(int errorCode) {
          super.onAdFailedToLoad(errorCode);
          boolean _finished = SearchResults_cPro.this.finished;
        }

        @Override
        public void onAdOpened() {
          super.onAdOpened();
        }

        @Override
        public void onAdLoaded() {
          super.onAdLoaded();
          if(SearchResults_cPro.this.finished) {
            return;
          }

          // On load, the slot becomes AVAILABLE and refreshAd keeps requesting layout until the ad
          // view has a measured height.
          SearchResults_cPro.this.adStates.put(position, AdState.AVAILABLE);
          View _viewToBeUpdated = SearchResults_cPro.this.resultsGrid.getChildAt(position);
          if(_viewToBeUpdated != null) {
            ((ResultsAdapter.CellHolder)_viewToBeUpdated.getTag()).adHolder.requestLayout();
            _viewToBeUpdated.requestLayout();
          }

          SearchResults_cPro.this.refreshAd(position);
        }

        @Override
        public void onAdClosed() {
          super.onAdClosed();
        }
      });
      _adView.loadAd(_builder.build());
    }
  }

  /**
   * Non-premium users who already have one saved search, not counting notifiers, go to the
   * purchase screen (result 9014). Everyone else gets the name prompt.
   */
  private void startSaveSearch() {
    boolean _limitReached = false;
    if(!AppGlobals.premiumEnabled) {
      int _savedCount = 0;

      for(int i = 0; i < AppUtils.savedSearches.size(); ++i) {
        if(!((SavedSearch) AppUtils.savedSearches.get(i)).isNotifier) {
          ++_savedCount;
        }
      }

      _limitReached = _savedCount >= 1;
    }

    if(_limitReached) {
      Intent _purchasePro = new Intent(this, PurchaseProPlusView.class);
      _purchasePro.putExtra("titleTxt", "Premium Features Required");
      _purchasePro.putExtra("msg", "The premium version features unlimited Saved Searches and multiple Notifiers.");
      _purchasePro.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      this.startActivityForResult(_purchasePro, 9014);
    } else {
      this.openNameSearch(false, "Search name:");
    }

  }

  private void openListingAt(int index) {
    if(index >= 0 && index < this.listings.size()) {
      this.openListingItem(index);
    }
  }

  private String categoryTitle() {
    return AppGlobals.savedSearchMode?AppGlobals.categoryTitle(this.searchParams.category, this.searchParams.key):AppGlobals.currentSearch.category.name;
  }

  /**
   * Holds the listings lock while reading the entry. It records event type "2", sets
   * AppGlobals.currentListing, and opens the detail screen with the visible index and count, so
   * that numbering there skips ad slots.
   */
  private void openListingDisplay(int index) {
    synchronized(this.listings) {
      if(index >= 0 && index < this.listings.size()) {
        ResultListing _item = this.listings.get(index);
        if(_item.postingId.startsWith("")) {
          return;
        }

        AppGlobals.currentListing = _item;
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("recordEvent").putExtra("eventType", "2"));
        String _titleTmp = AppGlobals.categoryTitle(this.searchParams.category, this.searchParams.key);
        if("sss".equals(this.searchParams.key) || "".equals(_titleTmp)) {
          _titleTmp = "Cars & Trucks";
        }

        String _queryForTitle = this.searchParams.query.length() > 0?this.searchParams.query:_titleTmp;
        Intent _display = new Intent(this, AdDisplay.class);
        _display.putExtra("nListings", this.visibleCount());
        _display.putExtra("iListing", this.visibleIndex(index));
        _display.putExtra("inFavorites", false);
        _display.putExtra("searchQuery", _queryForTitle);
        _display.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        this.startActivityForResult(_display, 9011);
      }
    }
  }

  /**
   * Search section code: taken from the saved query's category in saved-search mode, otherwise
   * from the current search section.
   */
  private String currentSearchType() {
    return AppGlobals.savedSearchMode?this.searchParams.category:AppGlobals.currentSearch.section.code;
  }

  /**
   * Moves one city back or forward within [0, cityCount - 1] and reloads. A move past either end
   * returns without reloading; for example, index 0 with delta -1 changes nothing.
   */
  private void switchCity(int delta) {
    if(delta < 0 && AppGlobals.cityIndex > 0) {
      --AppGlobals.cityIndex;
    } else {
      if(delta <= 0 || AppGlobals.cityIndex >= this.cityCount - 1) {
        return;
      }

      ++AppGlobals.cityIndex;
    }

    this.reloadSearch();
  }

  /**
   * Builds a popup with one item per city; each item id is the city index, which becomes
   * AppGlobals.cityIndex before the search reloads.
   */
  private void showCityMenu() {
    RelativeLayout _cityTitleHolder = (RelativeLayout)this.findViewById(R.id.cityTitleHolder);
    ContextThemeWrapper _ctw = new ContextThemeWrapper(this, R.style.popupMenuStyle);
    PopupMenu _popup = new PopupMenu(_ctw, _cityTitleHolder);
    _popup.getMenuInflater().inflate(R.menu.popup_menu_simple, _popup.getMenu());
    _popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
      @Override
      public boolean onMenuItemClick(MenuItem item) {
        AppGlobals.cityIndex = item.getItemId();
        SearchResults_cPro.this.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            SearchResults_cPro.this.reloadSearch();
          }
        });
        return true;
      }
    });

    for(int i = 0; i < this.cityCount; ++i) {
      String _cityName = this.cityName(i);
      _popup.getMenu().add(0, i, i, _cityName);
    }

    _cityTitleHolder.setOnTouchListener(_popup.getDragToOpenListener());
    _popup.show();
  }

  /**
   * Zero-based count of entries from 0 to raw that pass the posting-id prefix test; rawIndex is
   * its inverse. For example, if entry 1 of entries 0–3 fails the test, raw 3 maps to 2. The loop
   * assumes raw < listings.size().
   */
  private int visibleIndex(int raw) {
    int visible = -1;
    for(int i = 0; i <= raw; ++i) {
      if(!this.listings.get(i).postingId.startsWith("")) {
        ++visible;
      }
    }

    return visible;
  }

  /**
   * Shows the map's load-more button only while hasMoreResults is true, and restores its title in
   * place of the spinner that loadMore showed.
   */
  private void updateLoadMore() {
    boolean _hasMore = this.hasMoreResults();
    ((RelativeLayout)this.findViewById(R.id.loadMoreFromMapBrowser)).setVisibility(_hasMore?View.VISIBLE:8);
    ((TextView)this.findViewById(R.id.loadMoreMapTitle)).setVisibility(View.VISIBLE);
    ((ProgressBar)this.findViewById(R.id.loadMoreSpinner)).setVisibility(View.INVISIBLE);
  }

  /**
   * Walks forward counting entries that pass the same prefix test until visible + 1 of them have
   * been seen. For example, with entry 1 failing the test, visible 2 maps to raw 3. Visible ≤ 0
   * returns 0, and running past the end returns listings.size().
   */
  private int rawIndex(int visible) {
    if(visible <= 0) {
      return 0;
    }
    int raw = -1;
    for(int i = -1; i < visible;) {
      raw++;
      if(raw >= this.listings.size()) {
        return raw;
      }
      if(!this.listings.get(raw).postingId.startsWith("")) {
        i++;
      }
    }
    return raw;
  }

  /**
   * Cell width comes from the first grid child's measured width, or the screen width if there is
   * no child. Photo row: height 115 dp, width minus 2 × 5 dp. Photo wall: height 150 dp, width
   * minus 2 × 3 dp. List mode: a fixed 118 × 90 dp thumbnail. For example, at density 3, a 480 px
   * wall cell gives 462 × 450 px.
   */
  private void computeSizes() {
    int _pad = (int)(5.0D * AppUtils.density + 0.5D);
    int _wallPad = (int)(AppUtils.density * 3.0D + 0.5D);
    int _childCount = this.resultsGrid == null?0:this.resultsGrid.getChildCount();
    this.gridItemWidth = AppUtils.screenWidth;
    if(_childCount > 0 && this.resultsGrid.getChildAt(0) != null) {
      this.gridItemWidth = this.resultsGrid.getChildAt(0).getMeasuredWidth();
    }

    if(this.viewMode == AppGlobals.ViewMode.PHOTO_ROW) {
      this.itemHeight = (int)(AppUtils.density * 115.0D);
      this.itemWidth = this.gridItemWidth - _pad * 2;
    } else if(this.viewMode == AppGlobals.ViewMode.PHOTO_WALL) {
      this.itemHeight = (int)(AppUtils.density * 150.0D);
      this.itemWidth = this.gridItemWidth - _wallPad * 2;
    } else {
      this.itemWidth = (int)(118.0D * AppUtils.density);
      this.itemHeight = (int)(AppUtils.density * 90.0D);
    }

  }

  /**
   * Retries every 100 ms until the ad view has a measured height of at least 1 px, then lays the
   * cell out again. The retries stop when the screen finishes, the search token changes, or the
   * grid has no child at that index.
   */
  private void refreshAd(final int position) {
    if(!this.finished && this.searchToken == AppGlobals.currentSearchToken) {
      this.resultsAdapter.notifyDataSetChanged();
      View _viewToBeUpdated = this.resultsGrid.getChildAt(position);
      if(_viewToBeUpdated == null) {
        return;
      }

      View _adView = this.adViews.get(position);
      if(_adView != null && _adView.getMeasuredHeight() >= 1) {
        ((ResultsAdapter.CellHolder)_viewToBeUpdated.getTag()).adHolder.requestLayout();
        _viewToBeUpdated.requestLayout();
        return;
      }

      // the ad view has not been measured yet; try again shortly
      new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
        @Override
        public void run() {
          SearchResults_cPro.this.refreshAd(position);
        }
      }, 100L);
    }

  }

  /**
   * Cancels any previous sweep, then moves the indicator from 20 dp to the screen width plus 20 dp
   * over 2 seconds; a repeat count of -1 repeats it without end.
   */
  private void showListingLoading() {
    RelativeLayout _itemViewer = (RelativeLayout)this.findViewById(R.id.item_viewer);
    RelativeLayout _progressBar = (RelativeLayout)_itemViewer.findViewById(R.id.listingLoadingProgressBar);
    RelativeLayout _progressBarIndicator = (RelativeLayout)_itemViewer.findViewById(R.id.listingLoadingProgressBarIndicator);
    if(_progressBar != null && _progressBarIndicator != null) {
      if(this.photoLoadingAnimation != null) {
        this.photoLoadingAnimation.cancel();
        this.photoLoadingAnimation = null;
      }

      _progressBar.setVisibility(View.VISIBLE);
      _progressBar.setBackgroundColor(Color.argb(85, 0, 0, 0));
      this.photoLoadingAnimation = new TranslateAnimation((float)((int)(AppUtils.density * 20.0D + 0.5D)), (float)(AppUtils.screenWidth + (int)(AppUtils.density * 20.0D + 0.5D)), 0.0F, 0.0F);
      this.photoLoadingAnimation.setDuration(2000L);
      this.photoLoadingAnimation.setFillAfter(true);
      this.photoLoadingAnimation.setRepeatCount(-1);
      this.photoLoadingAnimation.setRepeatMode(-1);
      _progressBarIndicator.startAnimation(this.photoLoadingAnimation);
    }
  }

  /**
   * Because loadedPositions holds hidden flags, a row counts as "loaded" when every cell in it is
   * hidden. bindCell then collapses those cells with GONE instead of INVISIBLE. Positions queue
   * until columnCount is known. For example, with 2 columns, once positions 4 and 5 are both
   * hidden, row 2 flips to true, and the grid redraws so the row collapses.
   */
  private void markRowsLoaded(int itemPosition) {
    this.pendingRows.add(Integer.valueOf(itemPosition));
    if(this.columnCount < 1) {
      return;
    }

    boolean _updated = false;

    while(!this.pendingRows.isEmpty()) {
      int _index = this.pendingRows.remove(0).intValue();
      int _row = _index / this.columnCount;
      int _prevStatus = -1;
      // Previous status of this position: 0 means its row was fully hidden, 1 means it was not, -1
      // means unknown. A redraw happens only when a row's status changes.
      if(this.rowLoaded.containsKey(_index)) {
        _prevStatus = this.rowLoaded.get(_index).booleanValue()?0:1;
      }

      // Row range [row × columns, row × columns + columns - 1], cut off at the last listing; a
      // partial last row is judged only on the cells it has.
      int _rowBeg = _row * this.columnCount;
      int _rowEnd = this.columnCount + _rowBeg - 1;
      if(_rowEnd >= this.listings.size()) {
        _rowEnd = this.listings.size() - 1;
      }

      boolean _allInRow;
      if(_rowBeg <= _rowEnd) {
        _allInRow = true;
        for(int i = _rowBeg; i <= _rowEnd; ++i) {
          if(!this.loadedPositions.containsKey(i) || !this.loadedPositions.get(i).booleanValue()) {
            _allInRow = false;
          }
        }
      } else {
        _allInRow = false;
      }

      for(int i = _rowBeg; i <= _rowEnd; ++i) {
        this.rowLoaded.put(i, _allInRow);
      }

      if((_prevStatus == -1 || _prevStatus == 1) && _allInRow) {
        _updated = true;
      }

      if(_prevStatus == 0 && !_allInRow) {
        _updated = true;
      }
    }

    if(_updated) {
      this.refreshGrid();
    }

  }

  /**
   * Clears both image flags so the prefetcher decodes every image again, for example at a new cell
   * size.
   */
  private void clearLoadedFlags() {
    synchronized(this.listings) {
      int size = this.listings.size();
      for(int i = 0; i < size; i++) {
        ResultListing _item = this.listings.get(i);
        _item.imageLoading = false;
        _item.imageLoaded = false;
      }
    }
  }

  /**
   * Rebuilds searchParams from the saved search or the current city; if there are no cities the
   * screen closes, and an out-of-range city index falls back to 0. It then clears the results,
   * refreshes the dating overlay, and starts a new search through refreshCityView.
   */
  public void reloadSearch() {
    this.centerId = 1;
    if(AppGlobals.savedSearchMode) {
      this.searchParams = new LocationQuery(this.savedSearch.query);
      this.searchParams.selectLocation(AppGlobals.cityIndex);
      this.searchParams.urlParams = this.searchDescription;
      this.searchParams.category = AppGlobals.categoryTarget.code;
      this.searchParams.query = AppGlobals.searchQuery;
    } else {
      if(AppGlobals.searchLocations.size() == 0) {
        this.closeScreen();
        return;
      }

      if(AppGlobals.cityIndex >= AppGlobals.searchLocations.size()) {
        AppGlobals.cityIndex = 0;
      }

      this.searchParams = new LocationQuery(AppGlobals.searchLocations.get(AppGlobals.cityIndex), AppGlobals.searchQuery, AppGlobals.currentSearch, AppGlobals.settingsByCategory);
      this.cityCount = AppGlobals.searchLocations.size();
    }

    this.resetSearch(1);
    this.updateDatingOverlay();
    this.refreshCityView();
  }

  /**
   * Reads the filter panel's query string. In normal mode it is stored per search type ("sss" when
   * the type is empty) and saved to preferences. In saved-search mode it stays on this screen, as
   * searchDescription and urlParams.
   */
  public void saveSettings() {
    SearchFilterFragment _sFragment = (SearchFilterFragment)this.getSupportFragmentManager().findFragmentByTag("settingsFragment");
    if(_sFragment != null) {
      String _description = _sFragment.buildQueryString(_sFragment.searchParams);
      if(!AppGlobals.savedSearchMode) {
        String _type = this.currentSearchType();
        if(_type.isEmpty()) {
          _type = "sss";
        }

        AppGlobals.settingsByCategory.put(_type, _description);
        ActivityHelper.saveCategorySettings(this);
        ActivityHelper.savePreferences(this);
        ActivityHelper.saveSearchSettings(this);
      } else {
        this.searchDescription = _description;
        this.searchParams.urlParams = this.searchDescription;
      }

    }
  }

  /**
   * The query is copied and the filters saved before the panel is hidden, because hiding removes
   * the filter fragment that saveSettings reads.
   */
  public void submitSearch() {
    AppGlobals.searchQuery = this.searchQuery;
    this.saveSettings();
    AppGlobals.hideKeyboard(this);
    ((EditText)this.findViewById(R.id.searchQueryField)).clearFocus();
    this.setSearchBoxState(SearchBoxState.HIDE);
    this.reloadSearch();
  }

  /**
   * Does nothing while the dating profile is incomplete, so such searches never grow past their
   * first page.
   */
  public void startMoreFetch() {
    if(!this.datingIncomplete) {
      this.loadingMore = true;
      new SearchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }
  }

  /**
   * Cancelled tasks are removed here, since AsyncTask calls onCancelled instead of onPostExecute
   * and they would not remove themselves.
   */
  public void cancelTasks() {
    while(this.runningTasks.size() > 0) {
      AsyncTask<?, ?, ?> _task = this.runningTasks.get(0);
      if(_task != null) {
        _task.cancel(true);
        this.runningTasks.remove(_task);
      }
    }

  }

  public void hideListingLoading() {
    RelativeLayout _itemViewer = (RelativeLayout)this.findViewById(R.id.item_viewer);
    RelativeLayout _progressBar = (RelativeLayout)_itemViewer.findViewById(R.id.listingLoadingProgressBar);
    RelativeLayout _progressBarIndicator = (RelativeLayout)_itemViewer.findViewById(R.id.listingLoadingProgressBarIndicator);
    if(_progressBar != null && _progressBarIndicator != null) {
      if(this.photoLoadingAnimation != null) {
        this.photoLoadingAnimation.cancel();
        this.photoLoadingAnimation = null;
      }

      _progressBarIndicator.clearAnimation();
      _progressBar.setVisibility(View.GONE);
    }
  }

  /**
   * Map type 1 is the normal road map. The my-location layer needs the location permission, and
   * its SecurityException is ignored. The camera starts on the current city with 0.5° spans, then
   * pins are added.
   */
  @Override
  public void onMapReady(GoogleMap googleMap) {
    this.googleMap = googleMap;
    googleMap.setMapType(1);

    try {
      googleMap.setMyLocationEnabled(true);
    } catch (SecurityException e) {
    }

    googleMap.setBuildingsEnabled(true);
    this.moveMapTo(AppGlobals.searchLocations.get(AppGlobals.cityIndex).latitude, AppGlobals.searchLocations.get(AppGlobals.cityIndex).longitude, 0.5D, 0.5D, false, false);
    this.googleMap.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
      @Override
      public void onCameraMoveStarted(int reason) {
        // Reason 3 is a developer animation, such as moveMapTo's animateCamera. Any other camera
        // move, including a user gesture, closes the item viewer.
        if(reason != 3) {
          SearchResults_cPro.this.hideItemViewer();
        }

      }
    });
    this.googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
      @Override
      public boolean onMarkerClick(Marker marker) {
        // Returning true consumes the click, so the map's default marker behaviour does not run.
        SearchResults_cPro.this.selectMarker(marker);
        return true;
      }
    });
    this.refreshMarkers();
  }

  /**
   * Starts the pin 25 screen pixels above its true position and steps it down every 16 ms with a
   * bounce curve over about one second. Each frame mixes start and end positions by the
   * interpolated value; steps stop once that value reaches 1.
   */
  public void animateMarker(final Marker marker) {
    final Handler _handler = new Handler();
    final long _startMS = SystemClock.uptimeMillis();
    Projection _proj = this.googleMap.getProjection();
    final LatLng _markerLatLng = marker.getPosition();
    Point _markerPoint = _proj.toScreenLocation(_markerLatLng);
    _markerPoint.offset(0, -25);
    final LatLng _startLatLng = _proj.fromScreenLocation(_markerPoint);
    final BounceInterpolator _interpolator = new BounceInterpolator();
    _handler.post(new Runnable() {
      @Override
      public void run() {
        long _elapsed = SystemClock.uptimeMillis() - _startMS;
        float _t = _interpolator.getInterpolation((float)_elapsed / 1000.0F);
        double _lat = (double)_t * _markerLatLng.latitude + (double)(1.0F - _t) * _startLatLng.latitude;
        double _lng = (double)_t * _markerLatLng.longitude + (double)(1.0F - _t) * _startLatLng.longitude;
        marker.setPosition(new LatLng(_lat, _lng));
        if((double)_t < 1.0D) {
          _handler.postDelayed(this, 16L);
        }

      }
    });
  }

  /**
   * Only alerts with code 2 act. A negative answer closes the screen, and a positive one clears
   * the results and searches again. A tag that does not end in a number leaves which at -1 and
   * does nothing.
   */
  @Override
  public void onResult(String tag, boolean positive, CharSequence password) {
    int which = -1;
    if(!positive && tag.startsWith("alert:")) {
      try {
        which = Integer.parseInt(tag.split(":")[1]);
      } catch (Exception e) {
      }

      if(which >= 0 && which == 2) {
        this.closeScreen();
      }
    } else if(positive && tag.startsWith("alert:")) {
      try {
        which = Integer.parseInt(tag.split(":")[1]);
      } catch (Exception e) {
      }

      if(which >= 0 && which == 2) {
        this.resetSearch(1);
        this.startSearchTask();
      }
    }
  }

  /**
   * Shrinks the overlay so that it fits above the bottom line with a 15 dp gap. For example, a gap
   * of 900 px and a 200 px parameter row give a reduction of 700; a 1200 px overlay becomes 500
   * px. The resize only happens when the reduction is between 0 and the full height. When visible
   * is true, the overlay then slides in from the right.
   */
  public void setSearchOverlayVisible(boolean visible) {
    int _spacer = AppGlobals.dpToPx(15.0F);
    RelativeLayout _searchParametersRow = (RelativeLayout)this.findViewById(R.id.parametersView);
    _searchParametersRow.measure(0, 0);
    int _rowHeight = _searchParametersRow != null?_searchParametersRow.getMeasuredHeight():100;
    ScrollView _svContainer = (ScrollView)this.findViewById(R.id.scrollView);
    RelativeLayout _bottomLine = (RelativeLayout)this.findViewById(R.id.bottomLine);
    int[] _containerInScreenLoc = new int[2];
    int[] _bottomLineInScreenLoc = new int[2];
    _svContainer.getLocationOnScreen(_containerInScreenLoc);
    _bottomLine.getLocationOnScreen(_bottomLineInScreenLoc);
    int _space = _bottomLineInScreenLoc[1] - _containerInScreenLoc[1] - _spacer;
    RelativeLayout _searchBoxOverlay = (RelativeLayout)this.findViewById(R.id.searchBoxOverlay);
    _searchBoxOverlay.measure(0, 0);
    int _fullHeight = _searchBoxOverlay.getHeight();
    int _reduction = _space - _rowHeight;
    if(_rowHeight > 0 && _fullHeight > 0 && _reduction > 0 && _reduction < _fullHeight) {
      _searchBoxOverlay.setLayoutParams(new RelativeLayout.LayoutParams(-1, _fullHeight - _reduction));
    }

    if(visible) {
      TranslateAnimation _slideInAnimation = new TranslateAnimation((float)AppUtils.screenWidth, 0.0F, 0.0F, 0.0F);
      _slideInAnimation.setDuration((long)animationDuration);
      _slideInAnimation.setFillAfter(true);
      _slideInAnimation.setAnimationListener(new Animation.AnimationListener() {
        @Override
        public void onAnimationEnd(Animation animation) {
          if(!SearchResults_cPro.this.finished) {
            ((RelativeLayout)SearchResults_cPro.this.findViewById(R.id.searchBoxOverlay)).clearAnimation();
          }

        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
          ((RelativeLayout)SearchResults_cPro.this.findViewById(R.id.searchBoxOverlay)).setVisibility(View.VISIBLE);
        }
      });
      _searchBoxOverlay.startAnimation(_slideInAnimation);
    }

  }

  /**
   * Runs on a LoadImageTask thread. An empty URL marks the listing loaded, so bindPhoto shows the
   * placeholder. A decoded bitmap smaller than 10 px in either dimension is treated as a failure:
   * the listing is marked loaded and the key removed, so the image is not retried.
   */
  public void loadPhoto(int position) {
    if(this.searchToken == AppGlobals.currentSearchToken && position < this.listings.size()) {
      ResultListing _item = this.listings.get(position);
      String _imageUrl = this.imageUrlAt(position);
      if(_imageUrl.length() == 0) {
        if(this.searchToken == AppGlobals.currentSearchToken && position < this.listings.size()) {
          _item.imageLoading = false;
          _item.imageLoaded = true;
        }

        return;
      }

      int _width = this.itemWidth;
      Bitmap _photo = BitmapLoader.loadScaledBitmap(_imageUrl, this, _width, this.itemHeight);
      String _key = "" + position;
      if(_photo != null && _photo.getWidth() >= 10 && _photo.getHeight() >= 10) {
        boolean shouldRecycle;
        if(!this.finished) {
          if(this.searchToken == AppGlobals.currentSearchToken) {
            shouldRecycle = true;
            try {
              // Puts the bitmap and its key under the cache lock, then reads it back. The bitmap
              // is recycled only if the cache does not hold it afterward, or if the search has
              // changed or the screen has finished.
              synchronized(this.bitmapCache) {
                this.bitmapCache.put(_key, _photo);
                this.cacheKeys.put(_key, "exists");
                Bitmap _cachedBitmap = this.bitmapCache.get(_key);
                shouldRecycle = _cachedBitmap != _photo;
              }
            } catch (IllegalArgumentException e) {
            }
          } else {
            shouldRecycle = true;
          }

          if(this.searchToken == AppGlobals.currentSearchToken && position < this.listings.size()) {
            _item.imageLoading = false;
            _item.imageLoaded = true;
          }
        } else {
          shouldRecycle = true;
        }

        if(shouldRecycle && _photo != null) {
          _photo.recycle();
        }

        return;
      }

      _item.imageLoading = false;
      _item.imageLoaded = true;
      this.bitmapCache.remove(_key);
    }
  }

  /**
   * A new token is issued first so that callbacks already in flight see a mismatch.
   * pendingImageLoads is held at 11 while tasks are cancelled, above the prefetcher's limit of 10,
   * so no new load starts in between. Granularity 1 also empties listings; 0, used on close and
   * destroy, keeps them.
   */
  public void resetSearch(int granularity) {
    this.pendingImageLoads = 11;
    this.cancelTasks();
    this.newSearchToken();
    this.pendingImageLoads = 0;
    this.hideDescriptions = AppGlobals.isTextOnlyCategory(this.currentSearchType())?1:0;
    if(granularity == 1) {
      synchronized(this.listings) {
        this.listings.clear();
        this.newCount = 0;
        this.newCountAlt = 0;
        this.shownCount = 0;
        this.shownCountAlt = 0;
        this.secondPass = false;
      }
    }

    synchronized(this.adStates) {
      this.adStates.clear();
    }

    synchronized(this.adViews) {
      this.adViews.clear();
    }

    if(this.resultsGrid != null && this.resultsAdapter != null) {
      this.resultsAdapter.notifyDataSetChanged();
    }

    if(this.mapVisible) {
      this.refreshMarkers();
    }

    this.clearCaches();
    this.secondPass = false;
    this.loadingMore = false;
    this.newCount = 0;
    this.newCountAlt = 0;
    this.shownCount = 0;
    this.shownCountAlt = 0;
  }

  public void openListingItem(int index) {
    if(index >= 0 && index < this.listings.size()) {
      ResultListing _item = this.listings.get(index);
      this.openListingDisplay(index);
    }
  }

  /**
   * For the detail screen (9011, RESULT_OK), the returned listingId is reduced by one and, if it
   * is still above 0 and in range, the grid scrolls there after layout. The city selector (9002)
   * always reloads cities and searches again. The category selector (9007) searches again on OK. A
   * completed purchase (9014) returns to the main screen.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    if(requestCode == 9011 && resultCode == -1 && intent != null) {
      Bundle _b = intent.getExtras();
      if(_b != null) {
        int _listingId = _b.getInt("listingId");
        if(_listingId > 0) {
          --_listingId;
        }

        if(_listingId > 0 && _listingId < this.listings.size()) {
          this.resultsGrid.clearFocus();
          final int _position = _listingId;
          this.resultsGrid.post(new Runnable() {
            @Override
            public void run() {
              try {
                SearchResults_cPro.this.resultsGrid.setSelection(_position);
              } catch (Exception e) {
              }

            }
          });
        }
      }
    }

    if(requestCode == 9002) {
      ActivityHelper.reloadCities(this);
      this.reloadSearch();
    }

    if(requestCode == 9007 && resultCode == -1) {
      this.reloadSearch();
    }

    if(requestCode == 9014 && resultCode == -1) {
      Intent _purchaseIntent = new Intent(this, MainScreen_cPro.class);
      _purchaseIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      this.startActivity(_purchaseIntent);
    }

  }

  /**
   * The overlay closes the menu. The search holder submits when visible. The view button closes
   * the search panel and keyboard and opens the menu. The home button closes the screen. The local
   * ad opens the purchase screen. The floating button starts a posting, and the dating button
   * opens the profile.
   */
  @Override
  public void onClick(View view) {
    boolean _openMenu;
    if(view.getId() == R.id.semiTransparentOverlay) {
      _openMenu = false;
    } else {
      if(view.getId() == R.id.searchBoxHolder) {
        if(((RelativeLayout)this.findViewById(R.id.searchBoxHolder)).getVisibility() == View.VISIBLE) {
          this.submitSearch();
        }

        return;
      }

      if(view.getId() != R.id.view) {
        if(view.getId() == R.id.home) {
          this.closeScreen();
          return;
        }

        if(view.getId() == R.id.localAdButton) {
          Intent _purchasePro = new Intent(this, PurchaseProPlusView.class);
          _purchasePro.putExtra("msg", "The premium version features unlimited Favorites, multiple Notifiers, and unlimited Saved Searches.\n\nConsider upgrading to Premium to unlock many new features!");
          _purchasePro.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
          this.startActivityForResult(_purchasePro, 9014);
          return;
        }

        if(view.getId() == R.id.floatingPostButton) {
          this.openPostAd();
          return;
        }

        if(view.getId() == R.id.dButton) {
          this.openDatingProfile();
        }

        return;
      }

      ((EditText)this.findViewById(R.id.searchQueryField)).clearFocus();
      this.setSearchBoxState(SearchBoxState.HIDE);
      AppGlobals.hideKeyboard(this);
      _openMenu = true;
    }

    this.slideMenu(_openMenu);
  }

  /**
   * Resetting columnCount makes the grid layout listener recompute sizes for the new width.
   * Row-hiding data and ad slots are cleared for the same reason, and an open search panel is
   * resized.
   */
  @Override
  public void onConfigurationChanged(Configuration config) {
    super.onConfigurationChanged(config);
    this.cacheLimitAdjusted = false;
    this.columnCount = -1;
    this.loadedPositions.clear();
    this.rowLoaded.clear();
    this.pendingRows.clear();
    this.resetAdStates();
    if(((RelativeLayout)this.findViewById(R.id.searchBoxHolder)).getVisibility() == View.VISIBLE) {
      this.setSearchOverlayVisible(false);
    }

  }

  /**
   * Column widths are 320 dp for list layouts and 160 dp for the photo wall. A saved photo-row
   * mode starts as photo wall. In saved-search mode, the search index comes from the intent,
   * lastChecked is converted from milliseconds to seconds, and an invalid index closes the screen.
   * Without saved-search mode, having no cities also closes the screen.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.listColumnWidth = (int)(320.0D * AppUtils.density + 0.5D);
    this.photoColumnWidth = (int)(AppUtils.density * 160.0D + 0.5D);
    this.viewMode = AppGlobals.viewMode;
    if(this.viewMode == AppGlobals.ViewMode.PHOTO_ROW) {
      this.viewMode = AppGlobals.ViewMode.PHOTO_WALL;
    }

    this.setContentView(R.layout.results_cpro);
    AppGlobals.init();
    this.centerId = 1;
    if(AppGlobals.savedSearchMode) {
      Bundle _extra = this.getIntent().getExtras();
      if(_extra != null && _extra.getString("saved_search") != null) {
        this.savedSearchIndex = AppGlobals.parseInt(_extra.getString("saved_search"), -1, -1, Integer.MAX_VALUE);
      }

      if(_extra != null && _extra.containsKey("searchLastChecked")) {
        this.lastChecked = (int)(_extra.getLong("searchLastChecked") / 1000L);
      }

      if(this.savedSearchIndex < 0 || this.savedSearchIndex >= AppUtils.savedSearches.size()) {
        this.closeScreen();
        return;
      }

      this.savedSearch = (SavedSearch) AppUtils.savedSearches.get(this.savedSearchIndex);
      this.searchParams = new LocationQuery(this.savedSearch.query);
      this.cityCount = this.searchParams.locationCount();
      AppGlobals.cityIndex = 0;
      this.searchParams.selectLocation(AppGlobals.cityIndex);
      this.searchParams.getLocation(AppGlobals.cityIndex);
      this.searchDescription = this.updateAdTargeting(this.searchParams);
      AppGlobals.categoryTarget.code = this.searchParams.category;
      AppGlobals.searchQuery = this.searchParams.query;
    } else {
      if(AppGlobals.searchLocations.size() == 0) {
        this.closeScreen();
        return;
      }

      this.searchParams = new LocationQuery(AppGlobals.searchLocations.get(AppGlobals.cityIndex), AppGlobals.searchQuery, AppGlobals.currentSearch, AppGlobals.settingsByCategory);
      this.cityCount = AppGlobals.searchLocations.size();
    }

    ((Button)this.findViewById(R.id.home)).setTypeface(AppGlobals.typeface);
    ((Button)this.findViewById(R.id.view)).setTypeface(AppGlobals.typeface);
    ((TextView)this.findViewById(R.id.dLogo)).setTypeface(AppGlobals.typeface);
    ((Button)this.findViewById(R.id.dButton)).setOnClickListener(this);
    ((EditText)this.findViewById(R.id.searchQueryField)).setTypeface(AppGlobals.typeface);
    ((Button)this.findViewById(R.id.cancelSearchTyping)).setTypeface(AppGlobals.typeface);
    this.setupSearchBox();
    this.hideDescriptions = AppGlobals.isTextOnlyCategory(this.currentSearchType())?1:0;
    this.updateDatingOverlay();
    this.computeSizes();
    if(this.getWindowManager().getDefaultDisplay().getWidth() >= 1000 || this.getWindowManager().getDefaultDisplay().getHeight() >= 1000) {
      this.maxCachedBitmaps = 100;
    }

    System.currentTimeMillis();
    this.findViewById(R.id.floatingPostButton).setOnClickListener(this);
    this.homeButton = (Button)this.findViewById(R.id.home);
    this.homeButton.setOnClickListener(this);
    ((ListView)this.findViewById(R.id.hiddenMenu)).setAdapter(new HiddenMenuAdapter());
    this.semiTransparentOverlay = (RelativeLayout)this.findViewById(R.id.semiTransparentOverlay);
    this.semiTransparentOverlay.setOnClickListener(this);
    this.semiTransparentOverlay.setVisibility(View.INVISIBLE);
    this.viewButton = (Button)this.findViewById(R.id.view);
    this.viewButton.setOnClickListener(this);
    this.emptyPhoto = this.getResources().getDrawable(R.drawable.emptyphoto);
    this.resultsAdapter = new ResultsAdapter();
    this.resultsGrid = (GridView)this.findViewById(R.id.resultsGrid);
    this.resultsGrid.setColumnWidth(this.viewMode == AppGlobals.ViewMode.PHOTO_WALL?this.photoColumnWidth:this.listColumnWidth);
    this.resultsGrid.setAdapter(this.resultsAdapter);
    // Runs after each layout pass. When the grid's column count changes and the first cell has
    // been measured, sizes are recomputed, and in photo modes images are decoded again at the new
    // size.
    this.resultsGrid.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        int _newColumnCount = SearchResults_cPro.this.resultsGrid.getNumColumns();
        if(_newColumnCount != SearchResults_cPro.this.columnCount) {
          int _childCount = SearchResults_cPro.this.resultsGrid.getChildCount();
          SearchResults_cPro.this.gridItemWidth = 0;
          if(_childCount > 0 && SearchResults_cPro.this.resultsGrid.getChildAt(0) != null) {
            SearchResults_cPro.this.gridItemWidth = SearchResults_cPro.this.resultsGrid.getChildAt(0).getMeasuredWidth();
          }

          if(SearchResults_cPro.this.gridItemWidth > 0) {
            SearchResults_cPro.this.columnCount = _newColumnCount;
            SearchResults_cPro.this.computeSizes();
            if(SearchResults_cPro.this.viewMode != AppGlobals.ViewMode.REGULAR) {
              SearchResults_cPro.this.clearCaches();
              SearchResults_cPro.this.clearLoadedFlags();
            }

            SearchResults_cPro.this.refreshGrid();
          }
        }

      }
    });
    this.resultsGrid.setOnScrollListener(new AbsListView.OnScrollListener() {
      @Override
      public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
      }

      @Override
      public void onScrollStateChanged(AbsListView view, int scrollState) {
        int _firstVisible = SearchResults_cPro.this.resultsGrid.getFirstVisiblePosition();
        int _lastVisible = SearchResults_cPro.this.resultsGrid.getLastVisiblePosition();

        // Requests ads for slots within three grid rows above and below the visible range. For
        // example, with 2 columns and positions 10–15 visible, slots 4–21 are checked.
        for(int i = _firstVisible - SearchResults_cPro.this.columnCount * 3; i <= SearchResults_cPro.this.columnCount * 3 + _lastVisible; ++i) {
          if(SearchResults_cPro.this.adStates.containsKey(i) && SearchResults_cPro.this.adStates.get(i) == AdState.NEEDED) {
            SearchResults_cPro.this.loadAd(i);
          }
        }

      }
    });
    this.swipeRefresh = (SwipeRefreshLayout)this.findViewById(R.id.swipe_container);
    this.swipeRefresh.setColorSchemeResources(new int[]{R.color.cpro_purple, android.R.color.white, R.color.cpro_purple, android.R.color.white});
    // Pull-to-refresh runs the current global query again.
    this.swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
      @Override
      public void onRefresh() {
        SearchResults_cPro.this.searchQuery = AppGlobals.searchQuery;
        SearchResults_cPro.this.submitSearch();
      }
    });
    this.header = (RelativeLayout)this.findViewById(R.id.header);
    this.header.setVisibility(View.GONE);
    // Returning true consumes touches on the header so that they do not reach the views beneath
    // it.
    this.header.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        return true;
      }
    });
    this.resultCount = (TextView)this.findViewById(R.id.resultCount);
    this.findViewById(R.id.nextCity).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        SearchResults_cPro.this.switchCity(1);
      }
    });
    this.findViewById(R.id.prevCity).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        SearchResults_cPro.this.switchCity(-1);
      }
    });
    if(this.cityCount > 1) {
      this.findViewById(R.id.cityTitleHolder).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          SearchResults_cPro.this.showCityMenu();
        }
      });
    }

    AppGlobals.interestedListings = "";
    IntentFilter _intentFilter = new IntentFilter();
    _intentFilter.addAction("");
    LocalBroadcastManager.getInstance(this).registerReceiver(this.resultsReceiver, _intentFilter);
    // The prefetch thread runs for the life of the screen; onDestroy sets its stopped flag.
    this.refresher = new PrefetchRunnable();
    this.refresher.stopped = false;
    new Thread(this.refresher).start();
    this.setBannerVisible(false);
    this.refreshCityView();
    this.showHidePostingsHint();
    this.maybeShowSettingsInfo();
  }

  /**
   * Stops the prefetch loop, invalidates the search and cancels tasks, then unregisters the
   * broadcast receiver.
   */
  @Override
  protected void onDestroy() {
    if(this.refresher != null) {
      this.refresher.stopped = true;
    }

    this.resetSearch(0);
    LocalBroadcastManager.getInstance(this).unregisterReceiver(this.resultsReceiver);
    super.onDestroy();
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    // Back closes the menu first, then the search panel, and only then the screen.
    if(keyCode == KeyEvent.KEYCODE_BACK) {
      if(this.semiTransparentOverlay.getVisibility() == View.VISIBLE) {
        this.slideMenu(false);
        return true;
      }

      if(((RelativeLayout)this.findViewById(R.id.searchBoxHolder)).getVisibility() == View.VISIBLE) {
        ((EditText)this.findViewById(R.id.searchQueryField)).clearFocus();
        this.setSearchBoxState(SearchBoxState.HIDE);
        return true;
      }

      this.closeScreen();
      return true;
    }

    return super.onKeyUp(keyCode, event);
  }

  /**
   * A new intent clears the results and searches again.
   */
  @Override
  protected void onNewIntent(Intent intent) {
    this.resetSearch(1);
    this.refreshCityView();
  }

  @Override
  protected void onPause() {
    this.paused = true;
    super.onPause();
  }

  /**
   * The grid redraws to pick up favorite or hidden changes made elsewhere. Non-premium users
   * without a banner see a local ad button. Favorites are synced through a broadcast.
   */
  @Override
  protected void onResume() {
    super.onResume();
    this.paused = false;
    if(this.resultsGrid != null && this.resultsAdapter != null) {
      this.resultsAdapter.notifyDataSetChanged();
    }

    if(this.mapVisible) {
      this.refreshMarkers();
    }

    RelativeLayout _localAdHolder = (RelativeLayout)this.findViewById(R.id.localAdHolder);
    Button _adButton = (Button)this.findViewById(R.id.localAdButton);
    if(_localAdHolder != null && _adButton != null) {
      if(!AppGlobals.premiumEnabled && !this.bannerShown) {
        _localAdHolder.setVisibility(View.VISIBLE);
        _adButton.setOnClickListener(this);
      } else {
        _localAdHolder.setVisibility(View.INVISIBLE);
        _adButton.setOnClickListener(null);
      }
    }

    Intent _syncIntent = new Intent("SyncFavorites");
    LocalBroadcastManager.getInstance(this).sendBroadcast(_syncIntent);
  }

  @Override
  protected void onSaveInstanceState(Bundle bundle) {
    bundle.putBoolean("shouldberestored", true);
    super.onSaveInstanceState(bundle);
  }

  public void openCategorySelector() {
    Intent _categorySelector = new Intent(this, CategorySelector_cpro.class);
    _categorySelector.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    this.startActivityForResult(_categorySelector, 9007);
  }

  public void openCitySelector() {
    Intent _citySelector = new Intent(this, CitySelector_cPro.class);
    _citySelector.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    this.startActivityForResult(_citySelector, 9002);
  }

  /**
   * Runs on the SearchTask thread. Results come back through pendingListings and the count fields;
   * the returned string is always empty.
   */
  public String fetchResults() {
    LocationQuery _params = this.searchParams;
    String _url = _params.url;
    HashMap<String, String> _post = _params.copyParams();
    // Load-more calls are held until 10 seconds after the previous one. For example, a request 3
    // seconds after the last waits 7 seconds. The paging value sent is the active pass's count.
    if(this.loadingMore) {
      long _now = System.currentTimeMillis();
      // keep "load more" requests at least 10 seconds apart
      long _waitLeft = 10000L - (_now - this.lastSearchTime);
      if(_waitLeft > 0L) {
        try {
          TimeUnit.MILLISECONDS.sleep(_waitLeft);
        } catch (Exception e) {
        }
      }

      // The search may have been replaced during the wait; if so, this fetch stops with nothing
      // queued.
      if(this.searchToken != AppGlobals.currentSearchToken) {
        return "";
      }

      this.lastSearchTime = _now;
      _post.put("", "" + (!this.secondPass?this.newCount:this.newCountAlt));
    }

    if(AppGlobals.datingStatus) {
      _post.put("gender_self", AppGlobals.genderSelf);
      _post.put("gender_other", AppGlobals.genderOther);
    }

    // Counts are zeroed before each request, so a response without a count part leaves
    // hasMoreResults false.
    this.newCount = 0;
    this.newCountAlt = 0;
    if(!this.secondPass) {
      String _results = AccountApi.request("POST", _url, _post, false);
      synchronized(this.listings) {
        this.parseResults(_results, false);
      }
    }

    // A first pass with no count, for a query of two or more words, switches to the second pass.
    if(!this.secondPass && this.newCount == 0 && !"".equals(this.searchParams.query) && this.searchParams.query.split(" ").length >= 2) {
      this.secondPass = true;
    }

    if(this.secondPass) {
      // the first pass's listings join the grid on the UI thread, which reads them
      java.util.concurrent.FutureTask<Void> _shown = new java.util.concurrent.FutureTask<>(() -> {
        synchronized(this.listings) {
          for(String _record : this.pendingListings) {
            if(!this.datingIncomplete || this.listings.size() < this.maxListings) {
              this.listings.add(new ResultListing(_record));
            }
          }
        }

        this.pendingListings.clear();
        this.shownCount = this.listings.size();
        this.resultsAdapter.notifyDataSetChanged();
      }, null);
      this.runOnUiThread(_shown);
      try {
        _shown.get();
      } catch (Exception e) {
      }

      this.loadingMore = false;
      _post.put("", "1");
      // The second request is parsed with skipKnown, so postings already in the grid are not added
      // again.
      String _results = AccountApi.request("POST", _url, _post, false);
      synchronized(this.listings) {
        this.parseResults(_results, true);
      }
    }

    return "";
  }

  /**
   * Invalidates the search and cancels tasks before finish. finished stops later animation and ad
   * callbacks from touching views.
   */
  public void closeScreen() {
    this.resetSearch(0);
    AppGlobals.hideKeyboard(this);
    this.finished = true;
    this.finish();
  }

  /**
   * Stops the sweep, then fades the bar out over 500 ms. The end callback hides it unless the
   * screen has finished.
   */
  public void hideResultsLoading() {
    if(this.loadingBarAnimation != null) {
      this.loadingBarAnimation.cancel();
    }

    final RelativeLayout _progressBar = (RelativeLayout)this.findViewById(R.id.resultsLoadingProgressBar);
    ((RelativeLayout)this.findViewById(R.id.resultsLoadingProgressBarIndicator)).clearAnimation();
    _progressBar.setBackgroundColor(Color.argb(255, 170, 0, 0));
    AlphaAnimation _fadeAnim = new AlphaAnimation(1.0F, 0.0F);
    _fadeAnim.setDuration(500L);
    _fadeAnim.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationEnd(Animation animation) {
        if(!SearchResults_cPro.this.finished) {
          _progressBar.clearAnimation();
          _progressBar.setBackgroundColor(Color.parseColor(""));
          _progressBar.setVisibility(View.GONE);
        }

      }

      @Override
      public void onAnimationRepeat(Animation animation) {
      }

      @Override
      public void onAnimationStart(Animation animation) {
      }
    });
    _progressBar.startAnimation(_fadeAnim);
  }

  /**
   * Issues a new token and clears cached bitmaps, so nothing from the previous city is drawn. The
   * city title is set, the arrows are hidden at each end of the list, and a search starts. For
   * example, with 3 cities at index 2, the next arrow is hidden.
   */
  public void refreshCityView() {
    this.newSearchToken();
    this.clearCaches();
    String _cityName = this.cityName(AppGlobals.cityIndex);
    ((TextView)this.header.findViewById(R.id.cityTitle)).setText(_cityName);
    this.findViewById(R.id.nextCity).setVisibility(AppGlobals.cityIndex >= this.cityCount - 1?8:0);
    this.findViewById(R.id.prevCity).setVisibility(AppGlobals.cityIndex != 0?0:8);
    this.startSearchTask();
  }

  /**
   * Shows the results loading bar and sweeps its indicator from 20 dp to the display width plus 20
   * dp every 2 seconds, repeating without end.
   */
  public void showResultsLoading() {
    RelativeLayout _progressBar = (RelativeLayout)this.findViewById(R.id.resultsLoadingProgressBar);
    RelativeLayout _progressBarIndicator = (RelativeLayout)this.findViewById(R.id.resultsLoadingProgressBarIndicator);
    _progressBar.setVisibility(View.VISIBLE);
    _progressBar.setBackgroundColor(Color.argb(85, 230, 230, 230));
    int _widthPixels = this.getResources().getDisplayMetrics().widthPixels;
    this.loadingBarAnimation = new TranslateAnimation((float)((int)(AppUtils.density * 20.0D + 0.5D)), (float)(_widthPixels + (int)(AppUtils.density * 20.0D + 0.5D)), 0.0F, 0.0F);
    this.loadingBarAnimation.setDuration(2000L);
    this.loadingBarAnimation.setFillAfter(true);
    this.loadingBarAnimation.setRepeatCount(-1);
    this.loadingBarAnimation.setRepeatMode(-1);
    _progressBarIndicator.startAnimation(this.loadingBarAnimation);
  }

  /**
   * Random token in [0, 1e9), copied to the global so that adapter and tasks can tell whether they
   * belong to the current search.
   */
  public void newSearchToken() {
    this.searchToken = (int)(Math.random() * 1.0E9D);
    AppGlobals.currentSearchToken = this.searchToken;
  }

  /**
   * Map pins from the previous results are removed. The task is tracked in runningTasks so that
   * resetSearch can cancel it.
   */
  public void startSearchTask() {
    if(this.mapVisible) {
      this.resetMapState();
      if(this.googleMap != null) {
        this.googleMap.clear();
      }
    }

    this.resultsGrid.setVisibility(View.VISIBLE);
    this.header.setVisibility(View.VISIBLE);
    this.resultCount.setVisibility(View.GONE);
    this.showResultsLoading();
    this.runningTasks.add(new SearchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]));
  }

  /**
   * Ignored when the search is stale. Otherwise it redraws the grid and pins, hides the loading
   * bar, and shows the visible count with "+" when more results exist; for example, 25 listings
   * with more pending show "25+".
   */
  public void onSearchDone() {
    if(this.searchToken != AppGlobals.currentSearchToken) {
      return;
    }
    this.resultsAdapter.notifyDataSetChanged();
    if(this.mapVisible) {
      this.refreshMarkers();
    }
    this.hideResultsLoading();
    boolean _hasMoreResults = this.hasMoreResults();
    String _countText = "" + this.visibleCount() + (_hasMoreResults ? "+" : "");
    this.resultCount.setVisibility(View.VISIBLE);
    this.resultCount.setText(_countText);
    this.swipeRefresh.setRefreshing(false);
  }

  /**
   * Both maps are emptied together, because a cache hit needs the key in both.
   */
  public void clearCaches() {
    this.cacheKeys.clear();
    synchronized(this.bitmapCache) {
      this.bitmapCache.clear();
      System.gc();
    }
  }

  /**
   * Fetches suggested listings in the background for the query and subcategory that
   * loadInterestedIn chose. The result is dropped if the screen has finished or the search
   * changed. A response without "posting_id" is stored as empty, and interestedInListingsReady is
   * broadcast.
   */
  private class InterestedInTask extends AsyncTask<String, Void, String> {
    @Override
    protected String doInBackground(String... params) {
      String _searchQuery = params[0];
      String _subcategory = params[1];
      LocationQuery _params = SearchResults_cPro.this.searchParams;
      String _url = _params.url;
      HashMap<String, String> _post = _params.copyParams();
      if(_post.containsKey("")) {
        _post.remove("");
      }

      _post.put("", "0");
      _post.put("", _searchQuery);
      _post.put("", _subcategory);
      return AccountApi.request("POST", _url, _post, false);
    }

    @Override
    protected void onPostExecute(String result) {
      if(SearchResults_cPro.this.finished) {
        return;
      }

      if(SearchResults_cPro.this.searchToken != AppGlobals.currentSearchToken) {
        return;
      }

      AppGlobals.interestedListings = !result.contains("posting_id")?"":result;
      SearchResults_cPro.this.interestedLoading = false;
      SearchResults_cPro.this.interestedReady = true;
      Intent _interestedInIntent = new Intent("interestedInListingsReady");
      LocalBroadcastManager.getInstance(SearchResults_cPro.this).sendBroadcast(_interestedInIntent);
    }

    @Override
    protected void onPreExecute() {
    }
  }

  /**
   * Looks up coordinates for a listing's location text by calling the geocoding service and taking
   * the first lat and lng inside a location element of the XML reply. onPostExecute stores them
   * and adds a pin only when |lat| or |lng| exceeds 0.01.
   */
  private class GeocodeTask extends AsyncTask<Integer, Void, String> {
    int listingNO;
    double lat = 0.0D;
    double lng = 0.0D;

    @Override
    protected String doInBackground(Integer... indexes) {
      this.listingNO = indexes[0];
      if(this.listingNO >= 0 && this.listingNO < SearchResults_cPro.this.listings.size()) {
        String _address;
        try {
          _address = URLEncoder.encode(SearchResults_cPro.this.listings.get(this.listingNO).location, "UTF-8");
        } catch (UnsupportedEncodingException e) {
          return "";
        }

        String _url = ("http://maps.googleapis.com/maps/api/geocode/xml?address=" + _address + "&sensor=false").replace(" ", "+");
        String _fullText = Http.get(_url);
        Matcher m = Pattern.compile(".+?<location.+?<lat>([^<]+?)<.+?<lng>([^<]+?)<").matcher(_fullText);
        if(m.find()) {
          this.lat = AppGlobals.parseDouble(m.group(1), 0.0D, -1.7976931348623157E308D, Double.MAX_VALUE);
          this.lng = AppGlobals.parseDouble(m.group(2), 0.0D, -1.7976931348623157E308D, Double.MAX_VALUE);
        }
      }

      return "";
    }

    @Override
    protected void onPostExecute(String result) {
      if(this.listingNO >= 0 && this.listingNO < SearchResults_cPro.this.listings.size()
          && (Math.abs(this.lat) > 0.01D || Math.abs(this.lng) > 0.01D)) {
        SearchResults_cPro.this.listings.get(this.listingNO).latitude = this.lat;
        SearchResults_cPro.this.listings.get(this.listingNO).longitude = this.lng;
        SearchResults_cPro.this.addMarker(this.listingNO, this.lat, this.lng);
      }

    }

    @Override
    protected void onPreExecute() {
    }
  }

  /**
   * Adapter for the slide-out menu: each row has an optional header and up to two buttons, parsed
   * from the menu strings.
   */
  public class HiddenMenuAdapter extends BaseAdapter {
    private void bindMenuRow(int rowPosition, View convertView, MenuRowHolder holder) {
      String rowString = SearchResults_cPro.menuRowsFull.get(rowPosition);
      String[] breakup = (AppGlobals.savedSearchMode?SearchResults_cPro.menuRowsSimple.get(rowPosition):rowString).split(" ~ ");
      if(breakup.length >= 2) {
        String menuTitle = breakup[0];
        String buttonString = breakup[1];
        if(menuTitle.length() > 0) {
          holder.header.setVisibility(View.VISIBLE);
          holder.headerTitle.setText(menuTitle);
        } else {
          holder.header.setVisibility(View.GONE);
          holder.headerTitle.setText("");
        }

        String[] buttonIdents = buttonString.split("\\+");
        // A row with one button keeps the second block's space (4 is INVISIBLE).
        holder.buttonBlock2.setVisibility(buttonIdents.length < 2?4:View.VISIBLE);

        for(int i = 1; i <= buttonIdents.length; ++i) {
          String[] _pieces = buttonIdents[i - 1].split(":");
          String _title = _pieces[0];
          String _imageName = "";
          if(_pieces.length > 1) {
            _imageName = _pieces[1];
          }

          // "ViewX" offers the two views not currently in use. List mode without the map: Photo
          // Wall and Map Browser. List with the map: List View and Photo Wall. Photo wall without
          // the map: List View and Map Browser. Photo wall with the map: List View and Photo Wall.
          if(_title.equals("ViewX")) {
            if(SearchResults_cPro.this.viewMode != AppGlobals.ViewMode.REGULAR || SearchResults_cPro.this.mapVisible) {
              if(SearchResults_cPro.this.viewMode == AppGlobals.ViewMode.REGULAR && SearchResults_cPro.this.mapVisible) {
                _title = i == 1?"List View":"Photo Wall";
                _imageName = i == 1?"ic_action_list_2":"ic_action_tiles_large";
              } else if(SearchResults_cPro.this.viewMode == AppGlobals.ViewMode.PHOTO_WALL && !SearchResults_cPro.this.mapVisible) {
                _title = i == 1?"List View":"Map Browser";
                _imageName = i == 1?"ic_action_list_2":"ic_action_location";
              } else if(SearchResults_cPro.this.viewMode == AppGlobals.ViewMode.PHOTO_WALL && SearchResults_cPro.this.mapVisible) {
                _title = i == 1?"List View":"Photo Wall";
                _imageName = i == 1?"ic_action_list_2":"ic_action_tiles_large";
              }
            } else {
              _title = i == 1?"Photo Wall":"Map Browser";
              _imageName = i == 1?"ic_action_tiles_large":"ic_action_location";
            }
          }

          int _imageResId = -1;
          if(_imageName.length() > 0) {
            // Icons are resolved by drawable name at run time; getIdentifier returns 0 for an
            // unknown name.
            _imageResId = SearchResults_cPro.this.getResources().getIdentifier(_imageName, "drawable", SearchResults_cPro.this.getApplicationContext().getPackageName());
          }

          if(i == 1) {
            holder.buttonTitle1.setText(_title);
            if(_imageResId == -1) {
              holder.buttonImage1.setImageResource(android.R.color.transparent);
            } else {
              holder.buttonImage1.setImageResource(_imageResId);
            }
          } else {
            holder.buttonTitle2.setText(_title);
            if(_imageResId == -1) {
              holder.buttonImage2.setImageResource(android.R.color.transparent);
            } else {
              holder.buttonImage2.setImageResource(_imageResId);
            }
          }
        }
      }

    }

    @Override
    public int getCount() {
      return (AppGlobals.savedSearchMode ? SearchResults_cPro.menuRowsSimple : SearchResults_cPro.menuRowsFull).size();
    }

    @Override
    public Object getItem(int position) {
      return null;
    }

    @Override
    public long getItemId(int position) {
      return 0L;
    }

    /**
     * Click listeners are attached once per inflated row and read the title label at click time,
     * so a recycled row dispatches the action it currently shows.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      MenuRowHolder holder;
      if(convertView == null) {
        convertView = SearchResults_cPro.this.getLayoutInflater().inflate(R.layout.hidden_menu_row, parent, false);
        holder = new MenuRowHolder();
        holder.header = (RelativeLayout)convertView.findViewById(R.id.header);
        holder.headerTitle = (TextView)convertView.findViewById(R.id.headerTitle);
        RelativeLayout _buttonRow = (RelativeLayout)convertView.findViewById(R.id.buttonRow);
        RelativeLayout _buttonBlock1 = (RelativeLayout)convertView.findViewById(R.id.buttonBlock1);
        holder.buttonBlock2 = (RelativeLayout)convertView.findViewById(R.id.buttonBlock2);
        holder.buttonTitle1 = (TextView)convertView.findViewById(R.id.buttonTitle1);
        holder.buttonTitle2 = (TextView)convertView.findViewById(R.id.buttonTitle2);
        holder.buttonImage1 = (ImageView)convertView.findViewById(R.id.buttonImage1);
        holder.buttonImage2 = (ImageView)convertView.findViewById(R.id.buttonImage2);
        holder.button1 = (Button)convertView.findViewById(R.id.button1);
        holder.button2 = (Button)convertView.findViewById(R.id.button2);
        holder.button1.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            SearchResults_cPro.this.onMenuButtonClick((Button) v, 1);
          }
        });
        holder.button2.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            SearchResults_cPro.this.onMenuButtonClick((Button) v, 2);
          }
        });
        convertView.setTag(holder);
      } else {
        holder = (MenuRowHolder)convertView.getTag();
      }

      this.bindMenuRow(position, convertView, holder);
      return convertView;
    }

    class MenuRowHolder {
      RelativeLayout header;
      TextView headerTitle;
      RelativeLayout buttonBlock2;
      TextView buttonTitle1;
      TextView buttonTitle2;
      ImageView buttonImage1;
      ImageView buttonImage2;
      Button button1;
      Button button2;
    }
  }

  /**
   * Loads one image off the UI thread. On completion it removes itself from runningTasks and
   * decrements pendingImageLoads under the listings lock. If the position is on screen, its cell
   * is bound again; if the position is selected on the map, the item viewer is updated.
   */
  private class LoadImageTask extends AsyncTask<Integer, Void, Void> {
    int index = -1;

    @Override
    protected Void doInBackground(Integer... indexes) {
      this.index = indexes[0];
      if(this.isCancelled()) {
        return null;
      }

      if(SearchResults_cPro.this.searchToken == AppGlobals.currentSearchToken && this.index < SearchResults_cPro.this.listings.size()) {
        SearchResults_cPro.this.loadPhoto(this.index);
      }

      return null;
    }

    @Override
    protected void onPostExecute(Void result) {
      SearchResults_cPro.this.runningTasks.remove(this);
      synchronized(SearchResults_cPro.this.listings) {
        --SearchResults_cPro.this.pendingImageLoads;
        if(SearchResults_cPro.this.pendingImageLoads < 0) {
          SearchResults_cPro.this.pendingImageLoads = 0;
        }
      }

      if(SearchResults_cPro.this.searchToken == AppGlobals.currentSearchToken) {
        int _first = SearchResults_cPro.this.resultsGrid.getFirstVisiblePosition();
        int _last = SearchResults_cPro.this.resultsGrid.getLastVisiblePosition();
        if(this.index >= _first && this.index <= _last) {
          String _key = "" + this.index;
          // Child index is the position minus the first visible position, because the grid only
          // holds children for visible cells.
          ImageView _image = SearchResults_cPro.this.resultsAdapter.cellImage(SearchResults_cPro.this.resultsGrid.getChildAt(this.index - _first));
          SearchResults_cPro.this.bindPhoto(_key, _image, true);
        }

        if(SearchResults_cPro.this.selectedIndex == this.index) {
          SearchResults_cPro.this.updateItemImage();
        }
      }

    }
  }

  /**
   * Background loop that decides which images to load. It sleeps 500 ms while idle, 200 ms while
   * the grid has items, and 100 ms after scheduling work. Visible cells come first; nearby cells
   * (10 after the last visible, 3 before the first) are loaded only when no visible cell is
   * waiting. At most 10 loads run at once.
   */
  public class PrefetchRunnable implements Runnable {
    public boolean stopped = false;

    @Override
    public void run() {
      while(!this.stopped) {
        int dur = 500;
        if(!SearchResults_cPro.this.paused && SearchResults_cPro.this.searchToken == AppGlobals.currentSearchToken
            && SearchResults_cPro.this.resultsGrid != null && SearchResults_cPro.this.resultsGrid.getCount() > 0
            && SearchResults_cPro.this.listings != null) {
          dur = 200;
          int firstVisible = SearchResults_cPro.this.resultsGrid.getFirstVisiblePosition();
          int lastVisible = SearchResults_cPro.this.resultsGrid.getLastVisiblePosition();
          int itemCount = SearchResults_cPro.this.resultsGrid.getCount();
          if(firstVisible < 0) {
            firstVisible = 0;
          }

          synchronized(SearchResults_cPro.this.listings) {
            if(itemCount >= 0 && lastVisible >= 0 && firstVisible <= lastVisible && lastVisible < itemCount) {
              ArrayList<Integer> immediate = new ArrayList<>();
              ArrayList<Integer> nearby = new ArrayList<>();
              for(int i = firstVisible; i <= lastVisible && i < SearchResults_cPro.this.listings.size(); i++) {
                immediate.add(i);
              }
              for(int i = lastVisible; i <= lastVisible + 10 && i < itemCount && i < SearchResults_cPro.this.listings.size(); i++) {
                nearby.add(i);
              }
              for(int i = firstVisible - 1; i >= 0 && i >= firstVisible - 3 && i < SearchResults_cPro.this.listings.size(); i--) {
                nearby.add(i);
              }

              // visible cells first; nearby cells only when nothing visible is waiting
              HashMap<Integer, String> tasks = new HashMap<>();
              for(int pass = 1; pass <= 2; pass++) {
                ArrayList<Integer> list = pass == 1 ? immediate : nearby;
                if(tasks.size() == 0 && list.size() > 0) {
                  for(Integer targetPosition : list) {
                    if(SearchResults_cPro.this.listings.size() > 0 && SearchResults_cPro.this.listings.get(targetPosition) != null) {
                      ResultListing _item = SearchResults_cPro.this.listings.get(targetPosition);
                      if(!_item.imageLoading && !_item.imageLoaded) {
                        tasks.put(targetPosition, "image");
                      }
                    }
                  }
                }
              }

              if(tasks.size() > 0) {
                Set<Integer> keys = tasks.keySet();
                // Raised only once, to 1.5 times the visible cell count if that exceeds the limit.
                // For example, 12 visible cells give 18, and the default of 100 stays.
                if(!SearchResults_cPro.this.cacheLimitAdjusted) {
                  SearchResults_cPro.this.cacheLimitAdjusted = true;
                  SearchResults_cPro.this.maxCachedBitmaps = Math.max(SearchResults_cPro.this.maxCachedBitmaps, (int)((double)(lastVisible - firstVisible + 1) * 1.5D));
                }

                for(Integer key : keys) {
                  if(tasks.get(key).compareTo("image") == 0) {
                    if(SearchResults_cPro.this.pendingImageLoads < 10) {
                      SearchResults_cPro.this.pendingImageLoads++;
                      // Setting imageLoading before starting the task keeps later polls from
                      // scheduling the same position again.
                      SearchResults_cPro.this.listings.get(key).imageLoading = true;
                      SearchResults_cPro.this.runningTasks.add(new LoadImageTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[]{key}));
                    }
                  }
                }

                dur = 100;
              }
            }
          }
        }

        try {
          Thread.sleep(dur);
        } catch (Exception _e) {
        }

      }

    }
  }

  /**
   * The request id is assigned inside doInBackground, so the task started last sets searchSeq
   * last. Only the task whose id is still current, under a current token, adds its pending
   * records.
   */
  private class SearchTask extends AsyncTask<Void, Void, String> {
    int requestId = -1;

    @Override
    protected String doInBackground(Void... voids) {
      this.requestId = SearchResults_cPro.this.newRequestId();
      SearchResults_cPro.this.searchSeq = this.requestId;
      SearchResults_cPro.this.searchParams.refreshParams();
      return SearchResults_cPro.this.fetchResults();
    }

    @Override
    protected void onPostExecute(String result) {
      SearchResults_cPro.this.runningTasks.remove(this);
      if(SearchResults_cPro.this.searchToken == AppGlobals.currentSearchToken && SearchResults_cPro.this.searchSeq == this.requestId) {
        synchronized(SearchResults_cPro.this.listings) {
          for(String _record : SearchResults_cPro.this.pendingListings) {
            // Adds records unless the dating profile is incomplete, in which case the list stops
            // at maxListings.
            if(!SearchResults_cPro.this.datingIncomplete || SearchResults_cPro.this.listings.size() < SearchResults_cPro.this.maxListings) {
              SearchResults_cPro.this.listings.add(new ResultListing(_record));
            }
          }
        }

        SearchResults_cPro.this.pendingListings.clear();
        // Records event type "0" for a fresh search, not for load-more pages.
        if(!SearchResults_cPro.this.loadingMore) {
          LocalBroadcastManager.getInstance(SearchResults_cPro.this).sendBroadcast(new Intent("recordEvent").putExtra("eventType", "0"));
        }

        SearchResults_cPro.this.loadingMore = false;
        SearchResults_cPro.this.onSearchDone();
        SearchResults_cPro.this.searching = false;
      }

    }

    @Override
    protected void onPreExecute() {
      SearchResults_cPro.this.searching = true;
    }
  }

  /**
   * Grid adapter: one cell per listing plus an optional "more" cell. Ad-slot positions get an ad
   * holder, other positions get a listing row sized for the current view mode.
   */
  public class ResultsAdapter extends BaseAdapter {
    private void bindCell(int position, View cellView, CellHolder holder) {
      if(position < SearchResults_cPro.this.listings.size()) {
        ResultListing _item = SearchResults_cPro.this.listings.get(position);
        holder.imageLayout.setVisibility(SearchResults_cPro.this.hideDescriptions == 1?8:0);
        if(AppGlobals.hideStatus) {
          holder.status.setVisibility(View.INVISIBLE);
        }

        holder.moreAds.setVisibility(View.GONE);
        int _visibleIndex = SearchResults_cPro.this.visibleIndex(position);
        holder.topLayoutTextLabel.setTypeface(AppGlobals.typeface);
        // The first row always has a 40 dp header band. Later rows get one only when they contain
        // the raw position of shownCount or shownCountAlt; for example, with 2 columns and
        // rawIndex(7) = 7, positions 6 and 7 in row 3 get the band.
        if(position >= SearchResults_cPro.this.columnCount) {
          if(position / SearchResults_cPro.this.columnCount == SearchResults_cPro.this.rawIndex(SearchResults_cPro.this.shownCount) / SearchResults_cPro.this.columnCount) {
            holder.topLayout.setVisibility(View.VISIBLE);
            holder.topLayout.getLayoutParams().height = AppGlobals.dpToPx(40.0F);
            if(_visibleIndex != SearchResults_cPro.this.shownCount) {
              holder.topLayoutTextLabel.setVisibility(View.GONE);
            } else {
              holder.topLayoutTextLabel.setVisibility(View.VISIBLE);
              holder.topLayoutTextLabel.setText("");
            }
          } else if(position / SearchResults_cPro.this.columnCount != SearchResults_cPro.this.rawIndex(SearchResults_cPro.this.shownCountAlt) / SearchResults_cPro.this.columnCount) {
            holder.topLayout.setVisibility(View.GONE);
            holder.topLayout.getLayoutParams().height = 0;
            holder.topLayoutTextLabel.setVisibility(View.GONE);
          } else {
            holder.topLayout.setVisibility(View.VISIBLE);
            holder.topLayout.getLayoutParams().height = AppGlobals.dpToPx(40.0F);
            if(_visibleIndex != SearchResults_cPro.this.shownCountAlt) {
              holder.topLayoutTextLabel.setVisibility(View.GONE);
            } else {
              holder.topLayoutTextLabel.setVisibility(View.VISIBLE);
              holder.topLayoutTextLabel.setText("sss".equals(SearchResults_cPro.this.currentSearchType())?"":"");
            }
          }
        } else {
          holder.topLayout.setVisibility(View.VISIBLE);
          holder.topLayout.getLayoutParams().height = AppGlobals.dpToPx(40.0F);
          holder.topLayoutTextLabel.setVisibility(View.GONE);
        }

        if(AppGlobals.isFavorite(_item.postingId)) {
          holder.favoriteMark.setVisibility(View.VISIBLE);
        } else {
          holder.favoriteMark.setVisibility(View.GONE);
        }

        boolean _hidden = AppGlobals.hiddenListings.containsKey(_item.postingId);
        // Records this position's hidden flag so that markRowsLoaded can decide whether the whole
        // row collapses (GONE) or keeps its space (INVISIBLE).
        SearchResults_cPro.this.loadedPositions.put(position, _hidden);
        SearchResults_cPro.this.markRowsLoaded(position);
        if(_hidden) {
          if(SearchResults_cPro.this.rowLoaded.containsKey(position) && SearchResults_cPro.this.rowLoaded.get(position)) {
            holder.row.setVisibility(View.GONE);
          } else {
            holder.row.setVisibility(View.INVISIBLE);
          }

          holder.tapToUnhide.setVisibility(View.VISIBLE);
        } else {
          holder.row.setVisibility(View.VISIBLE);
          holder.tapToUnhide.setVisibility(View.GONE);
        }

        if(AppGlobals.viewedListings.containsKey(_item.postingId)) {
          holder.backgroundOverlay.setBackgroundColor(Color.parseColor(""));
        } else if(SearchResults_cPro.this.viewMode != AppGlobals.ViewMode.REGULAR || position % 2 != 0) {
          holder.backgroundOverlay.setBackgroundColor(Color.parseColor(""));
        } else {
          holder.backgroundOverlay.setBackgroundColor(Color.parseColor(""));
        }

        String _descriptionStr = SearchResults_cPro.this.cleanText(_item.text);
        _item.title = _item.title.replace("\\", "");
        Spanned _description = AppGlobals.fromHtml("<b><font color=#ba0000>" + _item.title + "" + _descriptionStr);
        if(AppGlobals.savedSearchMode && SearchResults_cPro.this.lastChecked > 0 && _item.updatedTime > SearchResults_cPro.this.lastChecked) {
          _item.isNew = true;
        }

        String _key = "" + position;
        SearchResults_cPro.this.bindPhoto(_key, holder.image, _item.imageLoaded);
        holder.tapToUnhideTitle.setText(AppGlobals.fromHtml(_item.title));
        holder.description.setText(_description);
        holder.description.setVisibility(SearchResults_cPro.this.viewMode == AppGlobals.ViewMode.REGULAR?View.VISIBLE:4);
        holder.time.setVisibility(SearchResults_cPro.this.viewMode == AppGlobals.ViewMode.PHOTO_ROW?View.VISIBLE:4);
        holder.dateLocation.setVisibility(View.VISIBLE);
        holder.resetLoadingBar();
        if(SearchResults_cPro.this.viewMode == AppGlobals.ViewMode.PHOTO_WALL) {
          holder.title.setText(_item.title);
        }

        String _priceText = _item.price.toString().trim();
        String _ageText = "";
        if(_priceText.length() > 0) {
          String _currency = SearchResults_cPro.this.isPppSearch()?"":"$";
          if(SearchResults_cPro.this.isPppSearch()) {
            // For "ppp" searches the price field holds an age, parsed into 0–100. Only ages of 18
            // to 99 are shown, and in list mode the price line is dropped.
            int _age = AppGlobals.parseInt(_priceText, 0, 0, 100);
            if(_age > 99) {
              _age = 0;
            }

            if(_age >= 18) {
              _ageText = "" + _age;
            }

            if(SearchResults_cPro.this.viewMode == AppGlobals.ViewMode.REGULAR) {
              _priceText = "";
            }
          } else {
            _priceText = "<font color='#ffffff'>" + _currency + _priceText.substring(0, Math.min(25, _priceText.length())) + "</font>";
          }
        }

        if(SearchResults_cPro.this.viewMode == AppGlobals.ViewMode.PHOTO_ROW) {
          if(_priceText.length() > 0) {
            _priceText = _priceText + "";
          }

          _priceText = _priceText + "<font color=#ffffff>" + _item.title + "</font>";
        }

        holder.price.setText(AppGlobals.fromHtml(_priceText));
        if(_priceText.length() == 0 && SearchResults_cPro.this.viewMode == AppGlobals.ViewMode.REGULAR) {
          holder.price.setVisibility(View.GONE);
        } else {
          holder.price.setVisibility(View.VISIBLE);
        }

        if(SearchResults_cPro.this.viewMode == AppGlobals.ViewMode.PHOTO_ROW) {
          holder.time.setText(_item.timeAgo);
        } else {
          holder.time.setText("");
        }

        if(_item.isNew) {
          holder.newTag.setVisibility(View.VISIBLE);
        } else {
          holder.newTag.setVisibility(View.GONE);
        }

        String _dateLocationText = _item.location;
        if(!"".equals(_ageText) && SearchResults_cPro.this.viewMode == AppGlobals.ViewMode.REGULAR) {
          _dateLocationText = _ageText + ("".equals(_item.location)?"":"" + _item.location);
        }

        if(SearchResults_cPro.this.viewMode == AppGlobals.ViewMode.REGULAR && !"".equals(_item.timeAgo)) {
          if(!"".equals(_dateLocationText)) {
            _dateLocationText = _dateLocationText + "";
          }

          _dateLocationText = _dateLocationText + _item.timeAgo;
        }

        holder.dateLocation.setText(_dateLocationText);
      } else {
        // the extra cell past the last listing shows "more" and triggers the next page
        holder.topLayout.setVisibility(View.GONE);
        holder.row.setVisibility(View.GONE);
        holder.moreAds.setVisibility(View.VISIBLE);
        // Only one fetch at a time; the flags stop repeated binds of this cell from starting more.
        if(!SearchResults_cPro.this.loadingMore && !SearchResults_cPro.this.searching) {
          SearchResults_cPro.this.loadingMore = true;
          SearchResults_cPro.this.startMoreFetch();
        }
      }
    }

    /**
     * Reads the position written into the cell's hidden label, or -1 if it cannot be read, so a
     * recycled cell's click reaches the listing it shows now.
     */
    private int cellPositionOf(View view) {
      int cellPosition = -1;
      try {
        cellPosition = Integer.parseInt(((TextView) view.findViewById(R.id.cellPosition)).getText().toString());
      } catch (Exception exc) {
      }
      return cellPosition;
    }

    public ImageView cellImage(View cellView) {
      if(cellView != null) {
        ImageView _image = ((CellHolder) cellView.getTag()).image;
        if(_image != null) {
          return _image;
        }
      }
      return null;
    }

    /**
     * Returns 0 while the token is stale, so the grid empties during a reset, and adds one cell
     * when more results exist.
     */
    @Override
    public int getCount() {
      if(SearchResults_cPro.this.searchToken != AppGlobals.currentSearchToken) {
        return 0;
      }

      int _extra = SearchResults_cPro.this.hasMoreResults()?1:0;
      return SearchResults_cPro.this.listings.size() + _extra;
    }

    @Override
    public Object getItem(int position) {
      return null;
    }

    @Override
    public long getItemId(int position) {
      return 0L;
    }

    /**
     * Cells for a stale search or an out-of-range position are returned without binding. A
     * recycled cell has its image cleared before reuse and is inflated again when its layout type
     * differs from the current view mode.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      boolean _invalid = !(SearchResults_cPro.this.searchToken == AppGlobals.currentSearchToken && position >= 0 && position < this.getCount());
      if(SearchResults_cPro.this.emptyPhoto == null) {
        SearchResults_cPro.this.emptyPhoto = ResourcesCompat.getDrawable(SearchResults_cPro.this.getResources(), R.drawable.emptyphoto, null);
      }

      if(convertView != null && !_invalid && (convertView.getTag() == null || ((CellHolder) convertView.getTag()).image == null)) {
        convertView = null;
      }

      if(convertView != null && !_invalid) {
        CellHolder _the_holder = (CellHolder) convertView.getTag();
        if(SearchResults_cPro.this.viewMode == AppGlobals.ViewMode.REGULAR) {
          if(_the_holder.image != null && _the_holder.imageLayout != null) {
            _the_holder.image.setImageDrawable(ResourcesCompat.getDrawable(SearchResults_cPro.this.getResources(), R.drawable.ic_photo_gray_24dp, null));
            RelativeLayout.LayoutParams _lparams = new RelativeLayout.LayoutParams(AppGlobals.dpToPx(24.0F), AppGlobals.dpToPx(24.0F));
            _lparams.addRule(RelativeLayout.CENTER_IN_PARENT);
            _the_holder.image.setLayoutParams(_lparams);
            _the_holder.imageLayout.setBackgroundColor(Color.parseColor(""));
          }
        } else {
          _the_holder.image.setImageDrawable(null);
        }
      }

      CellHolder holder;
      if(convertView != null && ((CellHolder) convertView.getTag()).type == SearchResults_cPro.this.viewMode && !_invalid) {
        holder = (CellHolder) convertView.getTag();
      } else {
        LayoutInflater inflater = SearchResults_cPro.this.getLayoutInflater();
        if(SearchResults_cPro.this.viewMode == AppGlobals.ViewMode.PHOTO_WALL) {
          convertView = inflater.inflate(R.layout.row_photo_wall_cpro, parent, false);
        } else if(SearchResults_cPro.this.viewMode == AppGlobals.ViewMode.PHOTO_ROW) {
          convertView = inflater.inflate(R.layout.row_photo_row_cpro, parent, false);
        } else {
          convertView = inflater.inflate(R.layout.row_cpro, parent, false);
        }
        holder = new CellHolder();
        holder.type = SearchResults_cPro.this.viewMode;
        holder.row = (RelativeLayout) convertView.findViewById(R.id.row);
        holder.backgroundOverlay = (RelativeLayout) convertView.findViewById(R.id.backgroundOverlay);
        holder.topLayout = (RelativeLayout) convertView.findViewById(R.id.topLayout);
        holder.topLayoutTextLabel = (TextView) convertView.findViewById(R.id.topLayoutTextLabel);
        holder.moreAds = (RelativeLayout) convertView.findViewById(R.id.moreAds);
        holder.imageLayout = (RelativeLayout) convertView.findViewById(R.id.imageLayout);
        holder.image = (ImageView) convertView.findViewById(R.id.image);
        holder.favoriteMark = (ImageView) convertView.findViewById(R.id.favoriteMark);
        holder.price = (TextView) convertView.findViewById(R.id.price);
        holder.time = (TextView) convertView.findViewById(R.id.time);
        holder.dateLocation = (TextView) convertView.findViewById(R.id.dateLocation);
        holder.description = (TextView) convertView.findViewById(R.id.description);
        holder.newTag = (ImageView) convertView.findViewById(R.id.newTag);
        holder.tapToUnhide = (RelativeLayout) convertView.findViewById(R.id.tapToUnhide);
        holder.tapToUnhideTitle = (TextView) convertView.findViewById(R.id.tapToUnhideTitle);
        holder.title = (TextView) convertView.findViewById(R.id.title);
        holder.cellPosition = (TextView) convertView.findViewById(R.id.cellPosition);
        TextView _nested = (TextView) convertView.findViewById(R.id.no_photo_label);
        holder.status = (TextView) convertView.findViewById(R.id.status);
        holder.listingLoadingProgressBar = (RelativeLayout) convertView.findViewById(R.id.listingLoadingProgressBar);
        holder.listingLoadingProgressBarIndicator = (RelativeLayout) convertView.findViewById(R.id.listingLoadingProgressBarIndicator);
        holder.adHolder = (RelativeLayout) convertView.findViewById(R.id.adHolder);
        holder.viewHeightExpander = (RelativeLayout) convertView.findViewById(R.id.viewHeightExpander);
        if(holder.listingLoadingProgressBar != null) {
          holder.listingLoadingProgressBar.setVisibility(View.INVISIBLE);
        }
        convertView.setTag(holder);
      }

      if(_invalid) {
        return convertView;
      }

      holder.cellPosition.setText(Integer.toString(position));
      if(SearchResults_cPro.this.adStates.containsKey(position)) {
        convertView.setOnClickListener(null);
        holder.adHolder.setVisibility(View.VISIBLE);
        holder.adHolder.removeAllViews();
        if(SearchResults_cPro.this.adStates.get(position) != AdState.AVAILABLE) {
          if(SearchResults_cPro.this.viewMode == AppGlobals.ViewMode.PHOTO_WALL) {
            holder.adHolder.getLayoutParams().height = AppGlobals.dpToPx(205.0F);
          } else if(SearchResults_cPro.this.viewMode != AppGlobals.ViewMode.PHOTO_ROW) {
            holder.adHolder.getLayoutParams().height = 0;
            holder.row.getLayoutParams().height = 0;
          } else {
            holder.adHolder.getLayoutParams().height = AppGlobals.dpToPx(140.0F);
          }
        } else {
          View _adView = SearchResults_cPro.this.adViews.get(position);
          if(_adView != null && _adView.getParent() != null) {
            ((RelativeLayout) _adView.getParent()).removeView(_adView);
          }
          _adView = SearchResults_cPro.this.adViews.get(position);
          if(_adView != null) {
            holder.adHolder.addView(_adView);
          }
          holder.row.getLayoutParams().height = 0;
          holder.adHolder.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        holder.adHolder.setBackgroundColor(Color.parseColor(""));
      } else {
        holder.adHolder.setVisibility(View.GONE);
        holder.adHolder.removeAllViews();
        // Listing cell heights: 125 dp in list mode (115 for text-only categories), 140 dp in
        // photo-row mode, 205 dp in photo-wall mode.
        int _rowHeight = AppGlobals.dpToPx(125.0F);
        if(SearchResults_cPro.this.hideDescriptions == 1 && SearchResults_cPro.this.viewMode == AppGlobals.ViewMode.REGULAR) {
          _rowHeight = AppGlobals.dpToPx(115.0F);
        }
        if(SearchResults_cPro.this.viewMode == AppGlobals.ViewMode.PHOTO_ROW) {
          _rowHeight = AppGlobals.dpToPx(140.0F);
        }
        if(SearchResults_cPro.this.viewMode == AppGlobals.ViewMode.PHOTO_WALL) {
          _rowHeight = AppGlobals.dpToPx(205.0F);
        }
        holder.row.getLayoutParams().height = _rowHeight;
        // stretch the cell when a loaded ad in the same grid row is taller
        boolean _expandView = false;
        // A loaded ad in the same grid row that is taller than this cell stretches the cell's
        // expander to the ad height plus 10 dp, keeping the row's cells level.
        if(SearchResults_cPro.this.columnCount > 1) {
          int row = position / SearchResults_cPro.this.columnCount;
          for(int col = 0; col < SearchResults_cPro.this.columnCount; col++) {
            int _pos = SearchResults_cPro.this.columnCount * row + col;
            if(position != _pos && SearchResults_cPro.this.adStates.containsKey(_pos) && SearchResults_cPro.this.adStates.get(_pos) == AdState.AVAILABLE) {
              View _adView = _pos < SearchResults_cPro.this.adViews.size() ? SearchResults_cPro.this.adViews.get(_pos) : null;
              int _adHeight = (_adView != null ? _adView.getMeasuredHeight() : 0) + AppGlobals.dpToPx(10.0F);
              int _itemHeight = holder.row != null ? holder.row.getMeasuredHeight() : 0;
              if(_adHeight > _itemHeight) {
                holder.viewHeightExpander.getLayoutParams().height = _adHeight;
                _expandView = true;
              }
            }
          }
        }
        if(!_expandView) {
          holder.viewHeightExpander.getLayoutParams().height = 0;
        }
        // A double tap toggles whether the listing is hidden; a single tap opens it after the
        // double-tap window has passed.
        convertView.setOnClickListener(new DoubleTapListener() {
          @Override
          public void onDoubleTap(View view) {
            int _position = ResultsAdapter.this.cellPositionOf(view);
            if(_position >= 0 && _position < SearchResults_cPro.this.listings.size()) {
              SearchResults_cPro.this.toggleHidden(_position);
            }
          }

          @Override
          public void onSingleTap(View view) {
            int _position = ResultsAdapter.this.cellPositionOf(view);
            if(_position >= 0 && _position < SearchResults_cPro.this.listings.size()) {
              SearchResults_cPro.this.openListingItem(_position);
            }
          }
        });
      }

      this.bindCell(position, convertView, holder);
      return convertView;
    }

    public class CellHolder {
      AppGlobals.ViewMode type;
      RelativeLayout row;
      RelativeLayout backgroundOverlay;
      RelativeLayout topLayout;
      TextView topLayoutTextLabel;
      RelativeLayout moreAds;
      RelativeLayout imageLayout;
      ImageView image;
      ImageView favoriteMark;
      TextView price;
      TextView time;
      TextView dateLocation;
      TextView description;
      ImageView newTag;
      RelativeLayout tapToUnhide;
      TextView tapToUnhideTitle;
      TextView title;
      TextView cellPosition;
      TextView status;
      RelativeLayout listingLoadingProgressBar;
      RelativeLayout listingLoadingProgressBarIndicator;
      RelativeLayout adHolder;
      RelativeLayout viewHeightExpander;
      TranslateAnimation animation = null;

      /**
       * Cancels any loading sweep on a recycled cell and hides its bar.
       */
      public void resetLoadingBar() {
        if(this.listingLoadingProgressBar != null && this.listingLoadingProgressBarIndicator != null) {
          if(this.animation != null) {
            this.animation.cancel();
            this.animation = null;
          }

          this.listingLoadingProgressBarIndicator.clearAnimation();
          this.listingLoadingProgressBar.setVisibility(View.GONE);
        }

      }
    }
  }

  /**
   * Click listener that separates single from double taps. A single tap is delayed 300 ms on a
   * Timer, then posted to the Handler created on the clicking thread. A second tap within 300 ms
   * cancels it and fires onDoubleTap instead. For example, taps at 0 and 200 ms give a double tap.
   * Because lastTap updates on every tap, a third tap at 450 ms gives another double tap.
   */
  public abstract class DoubleTapListener implements View.OnClickListener {
    private Timer timer;
    long lastTap = 0L;

    public abstract void onDoubleTap(View view);

    public abstract void onSingleTap(View view);

    @Override
    public void onClick(final View view) {
      long _now = System.currentTimeMillis();
      // a second tap within 300 ms cancels the pending single tap
      if(_now - this.lastTap < 300L) {
        if(this.timer != null) {
          this.timer.cancel();
          this.timer.purge();
        }

        this.onDoubleTap(view);
      } else {
        final Handler _handler = new Handler();
        final Runnable _runnable = new Runnable() {
          @Override
          public void run() {
            DoubleTapListener.this.onSingleTap(view);
          }
        };
        TimerTask _task = new TimerTask() {
          @Override
          public void run() {
            _handler.post(_runnable);
          }
        };
        this.timer = new Timer();
        this.timer.schedule(_task, 300L);
      }

      this.lastTap = _now;
    }
  }

  /**
   * Ad slot life cycle: NEEDED until scrolled near, LOADING while the request runs, AVAILABLE once
   * onAdLoaded fires.
   */
  private enum AdState {
    NEEDED,
    LOADING,
    AVAILABLE,
    FAILED
  }

  /**
   * Requested state for setSearchBoxState.
   */
  private enum SearchBoxState {
    SHOW,
    HIDE
  }
}
