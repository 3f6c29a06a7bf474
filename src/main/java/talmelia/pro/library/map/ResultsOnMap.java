/*
 * Shows search results for a list of cities on a map, one city at a time, with paging through each
 * city's results. onCreate builds the city list, requests the map and starts a background
 * scheduler thread, then loadCurrentCity runs PageLoadTask, which fetches a results page and
 * parses it as HTML or RSS into listings. The scheduler polls listings and starts GeocodeTasks for
 * entries neither processed nor queued, at most ten running, and resolved coordinates become map
 * markers recorded in markerIndexes. A session id mirrored in AppGlobals.activeSessionId is
 * replaced on every reset, so background work can drop results from an earlier page or city.
 */
package talmelia.pro.library.map;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import talmelia.pro.library.AdDisplay;
import talmelia.pro.library.R;
import talmelia.pro.library.commons.Http;
import talmelia.pro.library.commons.AppGlobals;
import app.core.AppUtils;
import talmelia.pro.library.model.CityEntry;
import talmelia.pro.library.model.Listing;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An activity for browsing local search results on a map.
 */
public class ResultsOnMap extends FragmentActivity 
	implements View.OnClickListener, OnMapReadyCallback {

	/**
	 * Static map from each placed marker to its position in listings; the info-window click
	 * handler reads it to open the matching listing, and resetResults clears it together with the
	 * map.
	 */
	public static HashMap<Marker, Integer> markerIndexes = new HashMap<Marker, Integer>();

	/**
	 * Random token, compared with AppGlobals.activeSessionId by the scheduler, GeocodeTask,
	 * addMarker and parseRssFeed to tell whether their work still belongs to the page on screen.
	 */
	public int sessionId;

	private GoogleMap googleMap;
	RelativeLayout popUpLayout;
	Button nextCityButton, prevCityButton, nextResultsButton, prevResultsButton, backButton;
	TextView cityTitleText, cityUrlText, resultsText, numbersText;
	ProgressBar progressBar;
	/**
	 * Count of results on earlier pages of the current city; moved by pageSize on next/previous
	 * and added to the shown result numbers.
	 */
	int resultOffset = 0;
	/**
	 * One-shot requests set by onClick and consumed by the next prepareFetchUrls call, which then
	 * follows the next link or pops the history instead of building the first-page URL.
	 */
	private boolean pendingNextPage = false, pendingPrevPage = false;
	/**
	 * URL of the page fetched last; pushed onto urlHistory when moving forward so the previous
	 * button can return to it.
	 */
	private String lastUrl = "";
	/**
	 * Stack of earlier page URLs for the current city; the previous button pops it, it is cleared
	 * on city change, and a non-empty stack shows the previous button.
	 */
	ArrayList<String> urlHistory = new ArrayList<String>();
	private Thread schedulerThread = null;
	/**
	 * destroyed ends the scheduler loop and makes queued marker and geocode work bail out; paused
	 * makes the scheduler idle at its slow rate.
	 */
	private boolean destroyed = false, paused = false;
	/**
	 * Number of GeocodeTasks in flight: incremented on the UI thread when one starts, decremented
	 * in its onPostExecute and never left below zero.
	 */
	int runningTasks = 0;
	/**
	 * Index into cities, cityCoords and the "::"-separated extraUrls; moved only by the
	 * previous/next city buttons.
	 */
	private int cityIndex = 0;
	public ArrayList<CityEntry> cities = new ArrayList<CityEntry>();
	public ArrayList<Listing> listings = new ArrayList<Listing>();
	/**
	 * One "lat,lon;name" string per selected city, parsed by GeocodeTask to center and narrow its
	 * geocoding.
	 */
	private ArrayList<String> cityCoords = new ArrayList<String>();
	String extraUrls = "";
	/**
	 * Zero until parseRssFeed sees a first full page with a next link and sets it to 25 or 100;
	 * used to step resultOffset.
	 */
	private int pageSize = 0;
	/**
	 * Tasks still running, so cancelTasks can cancel them all when results are reset.
	 */
	private ArrayList<AsyncTask<?, ?, ?>> pendingTasks = new ArrayList<AsyncTask<?, ?, ?>>();
	TranslateAnimation progressAnimation = null;
	
	    @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        
	        setContentView(R.layout.map);
	        
	        // A session must exist before any task starts, since every background step checks it.
	        newSession();
	        // The city list and coordinates have to be ready before the scheduler thread and the
	        // first page load read them.
	        initCityList();
	        urlHistory.clear();
	        
	        MapsInitializer.initialize(this);
	        SupportMapFragment mapFrag = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map_location_viewer);
	        // The map arrives asynchronously; googleMap stays null until onMapReady runs.
	        mapFrag.getMapAsync(this);
	        
	        cityTitleText = (TextView) findViewById(R.id.cityTitleTextForMapBrowser);
	        cityUrlText = (TextView) findViewById(R.id.cityUrlTextForMapBrowser);
	        resultsText = (TextView) findViewById(R.id.resultsTextForMapBrowser);
	        progressBar = (ProgressBar) findViewById(R.id.progress);
	        numbersText = (TextView) findViewById(R.id.numbers);
	        numbersText.setVisibility(View.GONE);
	        TextView popupTitleT = (TextView) findViewById(R.id.popupTitleText);
	        TextView popupLocT = (TextView) findViewById(R.id.popupLocationText);
	        popUpLayout = (RelativeLayout) findViewById(R.id.popUpLayout);
	        popUpLayout.setVisibility(View.GONE);
	        
	        backButton = (Button) findViewById(R.id.back);
	        backButton.setOnClickListener(this);
	        nextCityButton = (Button) findViewById(R.id.nextCity);
	        nextCityButton.setOnClickListener(this);
	        prevCityButton = (Button) findViewById(R.id.prevCity);
	        prevCityButton.setOnClickListener(this);
	        prevResultsButton = (Button) findViewById(R.id.prevResults);
	        prevResultsButton.setOnClickListener(this);
	        prevResultsButton.setVisibility(View.GONE);
	        nextResultsButton = (Button) findViewById(R.id.nextResults);
	        nextResultsButton.setOnClickListener(this);
	        nextResultsButton.setVisibility(View.GONE);
	        
	        // The scheduler runs for the life of the activity and exits only once destroyed is
	        // set.
	        schedulerThread = new Thread(new GeocodeScheduler());
	        schedulerThread.start();
	        
	        loadCurrentCity();
	    }

	    /**
	     * Does nothing when cityIndex is past the end, for example with an empty city list.
	     * Navigation controls are hidden while the page loads and shown again by
	     * PageLoadTask.onPostExecute.
	     */
	    public void loadCurrentCity() {
	    	if(cityIndex < cities.size()) {
		    	// Hide the buttons.
		        nextCityButton.setVisibility(View.GONE);
		        prevCityButton.setVisibility(View.GONE);
		        numbersText.setVisibility(View.GONE);
		        nextResultsButton.setVisibility(View.GONE);
		        prevResultsButton.setVisibility(View.GONE);
		        
				// Update the labels.
	    		cityTitleText.setText(cities.get(cityIndex).name);
		    	cityUrlText.setText(cities.get(cityIndex).url);
		    	String displayUrl = cities.get(cityIndex).url.replace("http://", "").replace("https://", "");
		    	if(displayUrl.endsWith("/")) {
		    		displayUrl = displayUrl.substring(0, displayUrl.length() - 1);
		    	}
		    	cityUrlText.setText(displayUrl);
	    		
		    	// Load the results.
		    	showLoadingOverlay();
		    	// Runs on the thread pool so the page fetch can run in parallel with geocode
		    	// tasks, and is tracked so a reset can cancel it.
		    	AsyncTask<Void, Void, String> pageLoadTask = new PageLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		    	pendingTasks.add(pageLoadTask);
		        progressBar.setVisibility(View.VISIBLE);
		        resultsText.setVisibility(View.GONE);
	    	}
	    }
	    
	    /**
	     * Fetches the page off the UI thread and parses it on the UI thread, where listings and
	     * the views are updated.
	     */
	    private class PageLoadTask extends AsyncTask<Void, Void, String> {
			String cacheKey = "";
			
			@Override
			public String doInBackground(Void... paramss) {
				String[] urlAndCode = prepareFetchUrls(AppGlobals.searchQuery, cities.get(cityIndex).url);
				// Keeps the URL actually fetched; parseRssFeed derives the next-page link from it.
				cacheKey = urlAndCode[0];
				return urlAndCode[1];
    		}
    		@Override
    		public void onPostExecute(String result) {
    			pendingTasks.remove(this);
            	hideLoadingOverlay();
            	// The category code "!!!" selects the HTML parser; every other category is read as
            	// an RSS feed.
            	if(AppGlobals.currentCategory.code.equals("!!!")) {
            		parseHtmlListings(result);
            	} else {
            		parseRssFeed(result, cacheKey);
            	}
            	
            	// Update the results count and the navigation buttons.
		    	if(cityIndex < (cities.size() - 1)) {
		            nextCityButton.setVisibility(View.VISIBLE);
		    	} else {
		    		nextCityButton.setVisibility(View.GONE);
		    	}
		    	if(cityIndex > 0) {
		            prevCityButton.setVisibility(View.VISIBLE);
		    	} else {
		    		prevCityButton.setVisibility(View.GONE);
		    	}
		    	// A "+" marks that a next page exists: with resultOffset 25, 25 listings and a
		    	// next link, the label reads "50+".
		    	resultsText.setText((cities.get(cityIndex).nextUrl.length() > 0) ?
		    		(resultOffset + listings.size()) + "+" : (resultOffset + listings.size()) + "");
		    	progressBar.setVisibility(View.GONE);
		    	resultsText.setVisibility(View.VISIBLE);
		    	updateResultsControls();
            }
		}
	    
	    /**
	     * Takes two parameters, the city index and the listing index it was queued for, and places
	     * at most one marker for that listing.
	     */
	    private class GeocodeTask extends AsyncTask<Integer, Void, Void> {
	    	
			@Override
			public Void doInBackground(Integer... param) {
				int cIndex = param[0];
				int lIndex = param[1];
				if(isCancelled()) return null;
				
	    		// See if this task's listing index is in range.
	    		if(sessionId != AppGlobals.activeSessionId || cIndex != cityIndex || lIndex >= listings.size()) {
	    			return null;
	    		}
	    		
				if(!destroyed && listings.get(lIndex).location.length() > 0) {
					// Geocode the address.
		    		String location = listings.get(lIndex).location;
		    		// Fallback center and the name "none" are used when no coordinate entry exists
		    		// for this city; "none" also turns off the city-name attempt.
		    		String currentCityCoord = "37.0,-122.0", currentCityName = "none";
		    		if(cityIndex < cityCoords.size() && cityCoords.get(cityIndex).contains(";")) {
		    			currentCityCoord = cityCoords.get(cityIndex).split(";")[0];
		    			currentCityName = cityCoords.get(cityIndex).split(";")[1];
		    		}
		    		String coord = "";
		    		boolean completed = false;
		    		// A location of the form "@37.5,-122.1" is taken as a coordinate directly,
		    		// giving coord "37.5,-122.1" and skipping all geocoding attempts.
		    		if(location.startsWith("@") && location.contains(",")) {
		    			location = location.replaceAll("^@", "");
		    			coord = location;
		    			if(coord.split(",").length == 2) {
		    				completed = true;
		    			}
		    		}
		    		location = Uri.encode(location);
		    		// Up to three attempts, stopping at the first accepted result: first
		    		// restricted to a box of ±0.75 degrees around the city center ("%7C" is an
		    		// encoded "|"), then with the city name appended, then the address alone. With
		    		// name "none" the second attempt also uses the address alone.
		    		for(int attempt = 0; attempt < 3 && !completed; attempt++) {
		    			double currCoordLat = Double.parseDouble(currentCityCoord.split(",")[0]);
		    			double currCoordLon = Double.parseDouble(currentCityCoord.split(",")[1]);
		    			String addrToGeocode;
		    			if(attempt == 0) {
		    				addrToGeocode = location + "&bounds="
		    						+ (currCoordLat - 0.75) + ","
		    								+ (currCoordLon - 0.75) + "%7C"
		    								+ (currCoordLat + 0.75) + ","
		    								+ (currCoordLon + 0.75);
		    			} else if(attempt == 1 && !currentCityName.equals("none")) {
		    				addrToGeocode = location + "+" + currentCityName;
		    			} else {
		    				addrToGeocode = location;
		    			}
			    		coord = geocodeAddress(addrToGeocode);
			    		if(coord.length() > 0 && coord.contains(",")) {
			    			// Make sure the coordinate is within 4 degrees of this city's coordinate.
			    			double coordLat = Double.parseDouble(coord.split(",")[0]);
			    			double coordLon = Double.parseDouble(coord.split(",")[1]);
			    			// Distance is measured in plain degrees. With center 37,-122 and a
			    			// result at 40,-125, sqrt(9 + 9) ≈ 4.24, so the result is discarded
			    			// and the next attempt runs.
			    			double distance = Math.sqrt(
			    					(coordLat - currCoordLat) * (coordLat - currCoordLat) +
			    					(coordLon - currCoordLon) * (coordLon - currCoordLon)
			    				);
			    			if(distance < 4.0) {
			    				completed = true;
			    			} else {
			    				coord = "";
			    			}
			    		}
		    		}
		    		
		    		if(coord.length() > 0 && coord.contains(",")) {
		    			try {
		    				// Add a marker.
		        			double lat = Double.parseDouble(coord.split(",")[0]) + (Math.random() * .02) - .01;
		        			double lon = Double.parseDouble(coord.split(",")[1]) + (Math.random() * .02) - .01;
		        			// addMarker posts the actual map change to the UI thread; this method
		        			// runs on a pool thread.
		        			addMarker(lIndex, lat, lon);
		    			} catch(Exception e) {}
		    		}
				}
				
				// Mark this listing so we don't try to geocode it again.
				if(!destroyed) {
					// Set even when geocoding failed, so the scheduler never queues this listing
					// again.
					listings.get(lIndex).processed = true;
				}
				
				return null;
    		}
    		
    		@Override
    		public void onPostExecute(Void result) {
    			// Cancelled tasks get onCancelled rather than onPostExecute, so this decrement
    			// runs only for tasks that finish; resetResults zeroes the counter for the others.
    			pendingTasks.remove(this);
    			runningTasks--;
    			if(runningTasks < 0) runningTasks = 0;
    			updateResultsControls();
            }
    		
		}
	    
	    /**
	     * Polling loop on its own thread: it sleeps 1000 ms when paused or idle, 250 ms while
	     * results are active and 100 ms right after queuing work.
	     */
	    public class GeocodeScheduler implements Runnable
	    {
			@Override
	        public void run() {
	    		while(!destroyed) {
	    			int sleepTime = 1000;
	    			if(!paused && sessionId == AppGlobals.activeSessionId && listings != null) {
	    				sleepTime = 250;
	        			int lastListingIndex = listings.size() - 1;
	        			
	        			// See if there are any more geocode tasks to run.
	        			if(lastListingIndex >= 0) {
	        				// Collect the listings that are neither processed nor queued yet.
	    	        		final HashMap<Integer, String> listingsToGeocode = new HashMap<Integer, String>();
	    	        		// Bounded by both the snapshot size and the current size, because the
	    	        		// UI thread may clear the list during the scan.
	    	        		for(int i = 0; i <= lastListingIndex && i < listings.size(); i++) {
	        	        		if(!listings.get(i).processed && !listings.get(i).queued) {
	        	        			listingsToGeocode.put(Integer.valueOf(i), "html");
	        	        		}
	    	        		}
	        				if(listingsToGeocode.size() > 0) {
	        					// Start geocode tasks on the UI thread, at most 10 running at a time.
	        					runOnUiThread(new Runnable() { @Override public void run() {
	        					for(Integer i : listingsToGeocode.keySet()) {
	        						// Checks again because the list may have shrunk or the entry
	        						// been queued since the scan; entries over the cap of ten stay
	        						// unqueued and are picked up on a later pass.
	        						if(runningTasks < 10 && i < listings.size() && !listings.get(i).queued) {
		        						runningTasks++;
		        						listings.get(i).queued = true;
		        						pendingTasks.add(
	    	        						new GeocodeTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
	    	        							new Integer(cityIndex), i)
	    	        					);
	        						}
	        					}
	        					}});
	        					sleepTime = 100;
	        				}
	        			}
	    			}
	        		try { Thread.sleep(sleepTime); } catch(InterruptedException ignore) {}
	    		}
	        }
	    }
	    
	    /**
	     * Chooses the URL to load (next page, previous page or first page), fetches it on the
	     * calling thread and returns {url, body}. It runs inside PageLoadTask, off the UI thread.
	     */
	    public String[] prepareFetchUrls(String cityQuery, String url) {
	    	String urlToParse = "";
	    	if(pendingNextPage) {
	    		pendingNextPage = false;
	    		// The page being left is pushed first, so the previous button can return to it.
	    		urlHistory.add(lastUrl);
        		if(cities.get(cityIndex).nextUrl.startsWith("/")) {
        			String[] urlParts = cities.get(cityIndex).url.split("://");
        			if(urlParts.length > 1) {
        				String hostname = urlParts[1].split("/")[0];
        				urlToParse = urlParts[0] + "://" + hostname + cities.get(cityIndex).nextUrl;
        			} else {
        				urlToParse = (cities.get(cityIndex).url + cities.get(cityIndex).nextUrl)
        						.replaceAll("//", "/").replaceAll(":/", "://");
        			}
        		} else if(cities.get(cityIndex).nextUrl.contains("index")) {
        			if(cities.get(cityIndex).url.endsWith("/")) {
        				urlToParse = cities.get(cityIndex).url + AppGlobals.currentCategory.code + "/" +
        					cities.get(cityIndex).nextUrl;
        			} else {
        				urlToParse = cities.get(cityIndex).url + "/" + AppGlobals.currentCategory.code + "/" +
            					cities.get(cityIndex).nextUrl;
        			}
        		} else {
        			urlToParse = cities.get(cityIndex).nextUrl;
        		}
	    	} else if(pendingPrevPage && urlHistory.size() > 0) {
	    		pendingPrevPage = false;
	    		int urlHistIdx = urlHistory.size() - 1;
	    		urlToParse = urlHistory.get(urlHistIdx);
	    		urlHistory.remove(urlHistIdx);
	    	} else {
	    		if(AppGlobals.searchFromExtras || AppGlobals.citiesFromExtras) {
	        		// When cities come from intent extras, each city's URL is the matching
	        		// "::"-separated entry of extraUrls.
	        		urlToParse = extraUrls.split("::")[cityIndex];
	        		urlToParse = AppGlobals.resolveUrl(urlToParse);
	        	} else {
	        		urlToParse = buildSearchUrl(cityQuery, url);
	        	}
	    	}
	    	urlToParse = urlToParse.replace(" ", "+");
	    	lastUrl = urlToParse;
	    	String searchResults = Http.fetch(urlToParse, AppGlobals.userAgent, "");
	    	return new String[]{urlToParse, searchResults};
	    }
	    
	    /**
	     * Composes the first-page search URL from the city URL, the current category and section,
	     * and the encoded query, then resolves it through AppGlobals.resolveUrl.
	     */
	    public String buildSearchUrl(String cityQuery, String url) {
    		String searchUrl = "";
    		String query = "?query=" + Uri.encode(cityQuery);
        	query = query.replace(" ", "+");

        	String sectionCode = AppGlobals.searchSettings.section.code;
        	// A per-section parameter string is appended only when sectionQueryParams has an entry
        	// for the current section code.
        	query += ((AppGlobals.sectionQueryParams.get(sectionCode) != null) ?
    			AppGlobals.sectionQueryParams.get(sectionCode) : "");
        	if(AppGlobals.searchSettings.category.code.equals("gms")) {
        		query += "&sale_date=-";
        	}
        	// "%2526" is a percent-encoded "%26", so this undoes one level of double encoding.
        	query = query.replace("%2526", "%26");
        	query += getCityQuery();
        	if(url.length() > 0 && url.endsWith("/")) {
        		url = url.substring(0, url.length() - 1);
        	}
        	String categoryCode = "";
        	if(url.length() > 4 && url.lastIndexOf('/') == url.length() - 4) {
        		categoryCode = url.substring(url.length() - 3, url.length());
        		url = url.substring(0, url.length() - 4);
        	}
        	if(query.equals("")) {
        		searchUrl = url + "/" + AppGlobals.currentCategory.code + "/";
        	} else if(!categoryCode.equals("")) {
        		searchUrl = url + "/search/" + AppGlobals.currentCategory.code + "/" + categoryCode + query;
        	} else {
        		searchUrl = url + "/search/" + AppGlobals.currentCategory.code + query;
        	}
        	// Collapses double slashes, then restores the one after "http:" or "https:".
        	searchUrl = searchUrl.replace("//", "/").replace("http:/", "http://").replace("https:/", "https://");
        	searchUrl = AppGlobals.resolveUrl(searchUrl);
        	// A resolved URL containing "!!!" is replaced by a fixed page, with the query carried
        	// over as "q=": "?query=bike&x=1" appends "?q=bike".
        	if(searchUrl.contains("!!!")) {
        		searchUrl = "http://www.craigslist.org/about/best/all/";
        		if(query.length() > 0 && query.contains("query=")) {
        			String queryJustTalmelia = query.split("&")[0];
	    			if(queryJustTalmelia.contains("?query=")) {
				    	searchUrl += query.split("&")[0].replace("query=", "q=");
	    			}
	    		}
        	}
        	
        	return searchUrl;
	    }
	    	
	    /**
	     * Splits the page on "</p>" and reads listings only inside the area opened by a header
	     * marker and closed by a footer marker or a "next 100" link; the link found becomes the
	     * city's nextUrl.
	     */
	    public void parseHtmlListings(String html) {
	    	String[] lineBlocks = html.split("</p>");
	    	String nextUrl = "";
	    	boolean inListingArea = false;
	    	for(int i = 0; i < lineBlocks.length; i++) {
	    		String lineBlock = lineBlocks[i];
		    
		    if(lineBlock.contains("<big>") || lineBlock.contains("class=\"bchead")) {
		    	inListingArea = true;
		    }
		    if(inListingArea == true) {
		    	if(lineBlock.contains("class=\"clfooter") || lineBlock.contains("<li>Copyright")) {
		    		inListingArea = false;
		    	}
		    }
		    // Takes the href value of the block containing "next 100", decodes entities and makes
		    // relative links absolute under a fixed host.
		    if(lineBlock.contains("next 100")) {
		    	String[] nextBlocks = lineBlock.split("href=");
		    	for(int j = 0; j < nextBlocks.length; j++) {
		    		if(nextBlocks[j].contains("next 100")) {
		    			nextUrl = AppGlobals.fromHtml(
		    					nextBlocks[j].split(">")[0]
		    					.replace("\"", "")).toString();
		    			if(!nextUrl.contains("http:/") && !nextUrl.contains("https:/")) {
		    				nextUrl = "http://www.craigslist.org/" + nextUrl;
		    			}
		    			nextUrl = nextUrl.replace("org//", "org/");
		    			inListingArea = false;
		    		}
		    	}
		    }
		    if(inListingArea == true) {
		    	// Each "<p" chunk is split on "href", and each piece matched against
		    	// ="url">title<rest to find a link and its text.
		    	String[] itemBlocks = lineBlock.split("<p");
		    	for(int j = 0; j < itemBlocks.length; j++) {
		    		String listingUrl = "", listingTitle = "", listingDate = "", listingReply = "", listingPrice = "";
			    	int listingNumbers = 0;
			    	String[] blocks = itemBlocks[j].split("href");
			    	for(int k = 0; k < blocks.length; k++) {
			    		Pattern p = Pattern.compile("=\"([^\"]*)\">([^<]*)<(.*)");
			    		Matcher m = p.matcher(blocks[k]);
			    		if(m.matches()) {
			    			listingUrl = m.group(1);
			    			listingTitle = m.group(2);
			    			// Only links containing ".htm" become listings; other links in the
			    			// chunk are ignored.
			    			if(listingUrl.indexOf(".htm") != -1) {
			    				if(!listingUrl.contains("http:") && !listingUrl.contains("https:")) {
			    					listingUrl = "http://www.craigslist.org/" + listingUrl;
			    				}
			    				listingUrl = listingUrl.replace("org//", "org/");
	    		    			// The date is the text before the first " - " and is kept only if
	    		    			// it contains " 20".
	    		    			listingDate = itemBlocks[j].split(" - ")[0];
	    		    			if(!listingDate.contains(" 20")) {
	    		    				listingDate = "";
	    		    			}
	    		    			listingDate = listingDate.replace(">", "");
	    		    			listingPrice = "";
	    		    			// A price is the "$" and digits in the title: "Bike $120 obo"
	    		    			// gives "$120", and a "$" not followed by digits gives "".
	    		    			if(listingTitle.contains("$")) {
	    		    				listingPrice = listingTitle.substring(listingTitle.indexOf("$"));
	    		    				m = Pattern.compile("\\$(\\d+)(.*)").matcher(listingPrice);
	    		    				if(m.matches()) {
	    		    					listingPrice = "$" + Integer.parseInt(m.group(1));
	    		    				} else {
	    		    					listingPrice = "";
	    		    				}
	    		    			}
	    		    			// Set to 2 when the block has " img</span>" but not " pic</span>",
	    		    			// otherwise 1.
	    		    			listingNumbers = 1;
	    		    			if(blocks[k].indexOf(" pic</span>") == -1 && blocks[k].indexOf(" img</span>") != -1) {
	    		    				listingNumbers = 2;
	    		    			}
	    		    			String[] sp = itemBlocks[j].split(">");
	    		    			// The reply value is the last fragment whose text before "<" is
	    		    			// exactly three characters with no space.
	    		    			for(int m1 = 0; m1 < sp.length; m1++) {
	    		    				String reply = sp[m1].split("<")[0];
	    		    				if(reply.length() == 3 && !reply.contains(" ")) {
	    		    					listingReply = reply;
	    		    				}
	    		    			}
	    		    			listingTitle = AppGlobals.fromHtml(listingTitle).toString();
	    		    			
	    		    			listings.add(new Listing(listingTitle, listingUrl, listingDate, listingReply, listingPrice, listingNumbers, AppGlobals.searchSettings.category.code));
			    			}
			    		}
			    	}
		    	}
		    }
	    	}
	    	
	    	// Paging is reset with the link found, or "" when there is none, which hides the
	    	// next-results button.
	    	cities.get(cityIndex).updatePaging(0, "", nextUrl);
	    }
	    
	    /**
	     * Queries the public geocoding XML endpoint and returns "lat,lon" from the first lat/lng
	     * after a location element, or "" when none matches. The caller has already URI-encoded
	     * the address.
	     */
	    private String geocodeAddress(String location) {
    		String geocodeUrl = "http://maps.googleapis.com/maps/api/geocode/xml?address=" +
    			location + "&sensor=false";
    		geocodeUrl = geocodeUrl.replace(" ", "+");
    		String response = Http.get(geocodeUrl);
    		Pattern p = Pattern.compile(".+?<location.+?<lat>([^<]+?)<.+?<lng>([^<]+?)<");
    		Matcher m = p.matcher(response);
    		if(m.find()) {
    			return m.group(1) + "," + m.group(2);
    		}
    		return "";
		}
	    
	    /**
	     * Runs on the UI thread because the map may only be changed there; the guards repeat the
	     * checks since the list or session may have changed between posting and running.
	     */
	    public void addMarker(final int listingIndex, final double lat, final double lon) {
	    	runOnUiThread(new Runnable() {
	    		@Override public void run() {
	    			// Make sure the user is still on this display.
	    			if(destroyed) return;
	    			if(listingIndex >= listings.size()) return;
	    			if(sessionId != AppGlobals.activeSessionId) return;
	    			
	    			// The snippet reads "detail, area, location", leaving out empty parts.
	    			String title = "";
	    			if(listings.get(listingIndex).locationDetail.length() > 0) {
	    				title += listings.get(listingIndex).locationDetail + ", ";
	    			}
					if(listings.get(listingIndex).locationArea != null) {
						title += (listings.get(listingIndex).locationArea.length() > 0) ? (listings.get(listingIndex).locationArea + ", ") : "";
					}
					title += listings.get(listingIndex).location;
					LatLng latLng = new LatLng(lat, lon);
					MarkerOptions markerOpt = new MarkerOptions();
					markerOpt.position(latLng);
					markerOpt.title(listings.get(listingIndex).title);
					markerOpt.snippet(title);
					markerOpt.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin));
					Marker marker = googleMap.addMarker(markerOpt);
					markerIndexes.put(marker, Integer.valueOf(listingIndex));
					// The camera is refitted after every added marker, so the view grows as
					// results arrive.
					fitMapToMarkers();
	    		}
	    	});
	    }
	    

	    /**
	     * AppGlobals.cityQueryExtra has the form "city:<index>:::<params>" and applies only to
	     * that city: "city:2:::&x=1" returns "&x=1" at index 2 and "" elsewhere.
	     */
	    private String getCityQuery() {
	        if(AppGlobals.cityQueryExtra.startsWith("city:" + cityIndex + ":::")) {
	    		return AppGlobals.cityQueryExtra.split(":::")[1];
	        }
	        return "";
	    }

	    public void parseRssFeed(String html, String url) {
	    	String doc = html;
	    	// Unwraps <sup> tags and reduces CDATA sections to their leading text up to the first
	    	// "<" or "]", so the simple node pattern below can read the values.
	    	doc = doc.replaceAll("(?s)<sup>([^<]+?)</sup>", "$1");
	    	doc = doc.replaceAll("(?s)<!\\[CDATA\\[([^<\\]]+).*?\\]\\]>", "$1");
	    	Pattern itemP = Pattern.compile("<item(>| [^>]*?>)(.+?)</item", Pattern.DOTALL);
	    	Pattern nodeP = Pattern.compile("<([^>]+?)>([^<]+?)</", Pattern.DOTALL);
	    	// Splits a title into base, optional "(place)", optional short number or "yr" suffix,
	    	// bedrooms and area. "Flat (Downtown) 3bd 800ft2" gives loc "Downtown" and title "Flat
	    	// - 3bd - 800ft<sup>2</sup>".
	    	Pattern titleP = Pattern.compile("^(.+?)( \\([^\\)]+?\\)){0,1}( ([^0-9][0-9]+?)| ([0-9]+?)yr){0,1}( [0-9]+bd){0,1}( [0-9]+(?:sqft|ft2)){0,1}$", Pattern.DOTALL);
	    	Pattern enclosureP = Pattern.compile("<enc:enclosure[^>]+?resource=\"([^\"]+?)\"", Pattern.DOTALL);
	    	Matcher m = itemP.matcher(doc);
	    	int matchCount = 0;
	    	while(m.find()) {
	    		matchCount++;
	    		String itemBody = m.group(2);
	    		String url1 = "", title = "", description = "", date = "", enclosureUrl = "", loc = "", yr = "";
	    	    String bodyEntityDecoded = org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(itemBody);
	    		Matcher nM = nodeP.matcher(bodyEntityDecoded);
	    		while(nM.find()) {
	    			String node = nM.group(1);
	    			String nodeVal = nM.group(2);
	    			if(node.equals("title")) {
	    				Matcher titleM = titleP.matcher(nodeVal);
	    				if(titleM.find()) {
	    					title = titleM.group(1);
	        				if(titleM.group(2) != null)
	        					loc = titleM.group(2).replaceAll("\\(([^\\)]+?)\\)", "$1").replaceAll("^ ", "");
	        				if(titleM.group(3) != null)
	        					yr = titleM.group(3).replaceAll("^ ", "").replaceAll("yr$", "");
	        				if(titleM.group(6) != null)
	        					title += " -" + titleM.group(6);
	        				if(titleM.group(7) != null) 
	        					title += " -" + titleM.group(7).replace("sqft", "ft<sup>2</sup>");
	        				title = title.replace("ft2", "ft<sup>2</sup>");
	        			} else {
	        				title = nodeVal;
	    				}
	    			} else if(node.equals("link")) {
	    				url1 = nodeVal;
		    		} else if(node.equals("dc:date")) {
		    			try {
			    			// An unparsable date leaves date as "".
			    			Date dateObj = AppGlobals.toLocalTime(AppGlobals.rssDateFormat.parse(nodeVal));
			    			date = AppGlobals.listDateFormat.format(dateObj);
		    			} catch(Exception e) {}
		    		} else if(node.equals("description")) {
		    			description = nodeVal.replace(" [...]", "...");
			    	}
		    	}
	    	    Matcher enclosureM = enclosureP.matcher(bodyEntityDecoded);
	    	    if(enclosureM.find()) {
	    	    	enclosureUrl = enclosureM.group(1);
	    	    }
	    	    
	    	    // Items parsed after the session changed are dropped rather than mixed into the
	    	    // new results.
	    	    if(sessionId == AppGlobals.activeSessionId) {
	    	    	synchronized(listings) {
	    	    		Listing listing = new Listing(title, url1, date, loc, yr, 2, AppGlobals.searchSettings.category.code);
	    	    		listing.description = description;
	    	    		if(enclosureUrl.length() > 0) {
	    	    			listing.imageUrls.add(enclosureUrl);
	    	    		}
	    	    		// Items with a description are marked processed, so the scheduler never
	    	    		// queues geocoding for them.
	    	    		if(listing.description.length() > 0) listing.processed = true;
	    	    		listings.add(listing);
	    	    	}
	    	    }
	    	}
	    	
	    	// Build the "next page" link if we got a full set of results.
	    	String urlNext = "";
	    	// A next link is built only when at least 25 items arrived: "index.rss" becomes
	    	// "index25.rss", "index25." becomes "index50.", and an "s=25" parameter becomes
	    	// "s=50", or "s=25" is appended when there is none.
	    	if(matchCount >= 25) {
	    		if(url.contains("index")) {
	    			if(url.contains("index.rss")) {
	    				urlNext = url.replace("index", "index" + matchCount);
	    			} else {
	    				Pattern indexP = Pattern.compile("index([0-9]+?)\\.");
	    				Matcher indexM = indexP.matcher(url);
	    				if(indexM.find()) {
	    					urlNext = indexM.replaceFirst("index" +
	    						(Integer.parseInt(indexM.group(1)) + matchCount) + ".");
	    				}
	    			}
	    		} else {
	    			int nextVal = matchCount;
	        		Pattern sp = Pattern.compile("([\\?&])s=([0-9]+)");
	            	Matcher sm = sp.matcher(url);
	        		if(sm.find()) {
	        			urlNext = sm.replaceFirst(sm.group(1) + "s=" + (Integer.parseInt(sm.group(2)) + nextVal));
	        		} else {
	        			urlNext = url + (url.contains("?") ? "&s=" : "?s=") + nextVal;
	        		}
	    		}
	    	}
	    	
	    	// Remember the page size, used to step the result offset.
	    	if(pageSize == 0 && urlNext.length() > 0 && (listings.size() == 25 || listings.size() == 100)) {
	    		pageSize = listings.size();
	    	}
	    	if(sessionId == AppGlobals.activeSessionId) {
	    		cities.get(cityIndex).updatePaging(matchCount, "", urlNext);
	    	}
	    }
	    
	    // Background work compares against this token and drops results of older sessions.
	    public void newSession() {
	    	sessionId = (int)(Math.random() * 1000000000);
	    	AppGlobals.activeSessionId = sessionId;
	    }

	    /**
	     * Mode 1 also empties listings; mode 0, used by onDestroy, keeps them.
	     */
	    public void resetResults(int mode) {
	    	// Keeps the scheduler from starting new tasks while the old ones are cancelled.
	    	runningTasks = 11;
	    	cancelTasks();
        	newSession();
        	if(mode == 1) {
            	synchronized(listings) {
            		listings.clear();
            	}
        	}
        	// Cancelled tasks never reach onPostExecute, so the counter is zeroed here rather than
        	// counted down.
        	runningTasks = 0;
        	markerIndexes.clear();
        	if(googleMap != null) googleMap.clear();
	    }
	    
	    @Override
	    public void onClick(View v) {
	        if(v.getId() == R.id.nextCity) {
	        	numbersText.setVisibility(View.GONE);
	        	nextResultsButton.setVisibility(View.GONE);
	        	prevResultsButton.setVisibility(View.GONE);
	        	resetResults(1);
	        	urlHistory.clear();
	        	if(cityIndex + 1 < cities.size()) cityIndex++;
	        	resultOffset = 0;
	        	pageSize = 0;
	        } else if(v.getId() == R.id.prevCity) {
	        	numbersText.setVisibility(View.GONE);
	        	nextResultsButton.setVisibility(View.GONE);
	        	prevResultsButton.setVisibility(View.GONE);
	        	resetResults(1);
	        	urlHistory.clear();
	        	if(cityIndex > 0) cityIndex--;
	        	resultOffset = 0;
	        	pageSize = 0;
	        } else if(v.getId() == R.id.nextResults) {
	        	numbersText.setVisibility(View.GONE);
	        	nextResultsButton.setVisibility(View.GONE);
	        	prevResultsButton.setVisibility(View.GONE);
	        	// The offset moves before the reset, and the flag is set after it so the next
	        	// prepareFetchUrls follows the city's stored nextUrl.
	        	resultOffset += pageSize;
	        	resetResults(1);
	        	pendingNextPage = true;
	        } else if(v.getId() == R.id.prevResults) {
	        	numbersText.setVisibility(View.GONE);
	        	nextResultsButton.setVisibility(View.GONE);
	        	prevResultsButton.setVisibility(View.GONE);
	        	showLoadingOverlay();
	        	resultOffset -= pageSize;
	        	// Clamped so repeated previous-page clicks never show negative result numbers.
	        	if(resultOffset < 0) resultOffset = 0;
	        	resetResults(1);
	        	pendingPrevPage = true;
	        } else if(v.getId() == R.id.back) {
	        	releaseResults();
		        finish();
		        return;
	        } else {
	        	return;
	        }
	    	loadCurrentCity();
	    }
	    
	    
	    @Override
	    protected void onDestroy() {
	        // Setting destroyed first stops the scheduler and makes posted marker work return
	        // before anything is cleared.
	        destroyed = true;
	    	resetResults(0);
	        super.onDestroy();
	    }
	    
	    @Override
	    public boolean onKeyUp(int keyCode, KeyEvent event) {
	        switch(keyCode)
	        {
	            // The back key does the same as the back button: release results and finish.
	            case KeyEvent.KEYCODE_BACK:
	            	releaseResults();
		            finish();
		            return true;
	        }

	        return super.onKeyUp(keyCode, event);
	    }
	    
	    /**
	     * With intent extras, "cities" holds newline-separated "::" records: two fields give name
	     * and URL, six fields give name and the fourth field; other lengths are skipped. Otherwise
	     * the cities copy AppGlobals.selectedCities.
	     */
	    public void initCityList() {
	    	cities.clear();
	        if(AppGlobals.searchFromExtras || AppGlobals.citiesFromExtras) {
	        	Bundle extras = getIntent().getExtras();
                if(extras != null) {
	                extraUrls = extras.getString("urls");
	        		String[] cityList = extras.getString("cities").split("\n");
	        		for(int i = 0; i < cityList.length; i++) {
		        		String[] cityInfo = cityList[i].split("::");
		        		if(cityInfo.length == 2) {
		        			cities.add(new CityEntry(cityInfo[0], cityInfo[1]));
		        		} else if(cityInfo.length == 6) {
		        			cities.add(new CityEntry(cityInfo[0], cityInfo[3]));
		        		}
	        		}
                }
        	} else {
	        	for(int i = 0; i < AppGlobals.selectedCities.size(); i++) {
	        		cities.add(new CityEntry(AppGlobals.selectedCities.get(i).name, AppGlobals.selectedCities.get(i).url));
	        	}
        	}
	        System.gc();
	        loadCityCoordinates();
	        System.gc();
	    }
	    
	    /**
	     * Starts each selected city with a fixed default entry, then replaces it from raw resource
	     * lines that have nine " :: " fields with a "lat,lon" fifth field and whose seventh field
	     * equals the city's URL. Any exception keeps the defaults.
	     */
	    private void loadCityCoordinates() {
    		cityCoords.clear();
    		for(int j = 0; j < AppGlobals.selectedCities.size(); j++) {
    			cityCoords.add("37.7,-122.2;California");
    		}
    		try {
	    		String[] cityInfo = AppGlobals.readRawText(R.raw.cl_cities, this).split("\n");
	    		for(int i = 0; i < cityInfo.length; i++) {
	    			if(!cityInfo[i].contains("US Metropolitan Areas")) {
	    				if(cityInfo[i].split(" :: ").length == 9 && cityInfo[i].split(" :: ")[4].split(",").length == 2) {
	    					String state = cityInfo[i].split(" :: ")[6];
	    					for(int j = 0; j < AppGlobals.selectedCities.size(); j++) {
	    						if(state.equals(AppGlobals.selectedCities.get(j).url)) {
	    							String theServ = cityInfo[i].split(" :: ")[4];
	    							String city = cityInfo[i].split(" :: ")[1];
	    							cityCoords.set(j, theServ + ";" + city);
	    						}
	    					}
	    				}
	    			}
	    		}
    		} catch(Exception e) { }
    	}
	    
	    /**
	     * cancel(true) also interrupts running work; each task is removed as it is cancelled, so
	     * the loop ends once the list is empty.
	     */
	    public void cancelTasks() {
	    	while(pendingTasks.size() > 0) {
	    		AsyncTask<?, ?, ?> task = pendingTasks.get(0);
	    		if(task != null) {
		    		task.cancel(true);
		    		pendingTasks.remove(task);
	    		}
	    	}
	    }
	    
	    @Override
	    public void onPause() {
	    	super.onPause();
	    	// While paused the scheduler starts no geocode tasks.
	    	paused = true;
	    }
	    
	    @Override
	    public void onResume() {
	    	super.onResume();
	    	paused = false;
	    }
	    
	    /**
	     * Shows the overlay and slides the indicator from 20dp to 20dp past the screen width every
	     * 2000 ms, repeating; any earlier animation is cancelled first so only one runs.
	     */
	    public void showLoadingOverlay() {
	    	RelativeLayout progressLayout = (RelativeLayout) 
	        		findViewById(R.id.progressWindowOverlay);
	    	progressLayout.setVisibility(View.VISIBLE);
	    	RelativeLayout progressBar = (RelativeLayout) 
	    		findViewById(R.id.loadingProgressBar);
	    	RelativeLayout progressIndicator = (RelativeLayout) 
		    	findViewById(R.id.progressBarIndicator);
	    	progressBar.setVisibility(View.VISIBLE);
	
	    	progressBar.setBackgroundColor(Color.argb(85, 0, 0, 0));
	    	if(progressAnimation != null) {
		    	progressAnimation.cancel();
	    	}
	    	progressAnimation = new TranslateAnimation(
	    			(int)(AppUtils.density * 20.0 + 0.5),
				   AppUtils.screenWidth + (int) (AppUtils.density * 20.0 + 0.5),
				   0, 0);
	    	progressAnimation.setDuration(2000);
	    	progressAnimation.setFillAfter(true);
	    	progressAnimation.setRepeatCount(-1); // repeat forever
	    	progressAnimation.setRepeatMode(-1);
	    	progressIndicator.startAnimation(progressAnimation);
	    }
	    
	    /**
	     * Stops the slide, colors the bar, then fades it out over 500 ms; the listener hides the
	     * bar and the overlay only once the fade ends.
	     */
	    public void hideLoadingOverlay() {
	    	if(progressAnimation != null) {
	    		progressAnimation.cancel();
	    	}
	    	RelativeLayout progressBar = (RelativeLayout) 
	        		findViewById(R.id.loadingProgressBar);
	    	RelativeLayout progressIndicator = (RelativeLayout) 
	    			findViewById(R.id.progressBarIndicator);
	    	progressIndicator.clearAnimation();
	    	progressBar.setBackgroundColor(Color.argb(255, 170, 0, 0));
	    	AlphaAnimation fadeOut = new AlphaAnimation(1, 0);
	    	fadeOut.setDuration(500);
	    	fadeOut.setAnimationListener(new Animation.AnimationListener() {
	    		@Override
	    		public void onAnimationEnd(Animation animation) {
	    			RelativeLayout progressBar = (RelativeLayout) 
	        			findViewById(R.id.loadingProgressBar);
	    			progressBar.clearAnimation();
	    			progressBar.setBackgroundColor(Color.parseColor(
	    					"#29000000"));
	    			progressBar.setVisibility(View.GONE);
	    			RelativeLayout progressWindow = (RelativeLayout) 
	    					findViewById(R.id.progressWindowOverlay);
	    	    	progressWindow.setVisibility(View.GONE); 
	    		}
	    		@Override
	    		public void onAnimationRepeat(Animation animation) { }
	    		@Override
	    		public void onAnimationStart(Animation animation) { }
	    	});
	    	progressBar.startAnimation(fadeOut);
	    }
	    
	    /**
	     * The range label uses the offset: resultOffset 25 with 25 listings reads "26 to 50".
	     */
	    public void updateResultsControls() {
	    	// Update the results count and the navigation buttons.
        	if(urlHistory.size() > 0) {
        		prevResultsButton.setVisibility(View.VISIBLE);
        	} else {
        		prevResultsButton.setVisibility(View.GONE);
        	}
        	if(cities.get(cityIndex).nextUrl.length() > 0) {
        		nextResultsButton.setVisibility(View.VISIBLE);
        	} else {
        		nextResultsButton.setVisibility(View.GONE);
        	}
        	numbersText.setText((resultOffset + 1) + " to " + (resultOffset + listings.size()));
        	numbersText.setVisibility(View.VISIBLE);
        	
        	fitMapToMarkers();
	    }
	    
	    /**
	     * Fits the camera to the bounding box of all markers, padded by 20% and at least 0.01
	     * degrees per side: latitudes 37.0 to 37.1 give a span of 0.12 centered on 37.05.
	     */
	    public void fitMapToMarkers() {
	    	if(markerIndexes.size() > 0) {
	    		double latMax = -100000, latMin = 1000000,
		    		lonMax = -100000, lonMin = 1000000;
		    	Iterator<Marker> iterator = markerIndexes.keySet().iterator();
		    	while (iterator.hasNext()) {
		    		Marker marker = iterator.next();
		    		if(latMin > marker.getPosition().latitude) {
		    			latMin = marker.getPosition().latitude;
		    		}
		    		if(lonMin > marker.getPosition().longitude) {
		    			lonMin = marker.getPosition().longitude;
		    		}
		    		if(latMax < marker.getPosition().latitude) {
		    			latMax = marker.getPosition().latitude;
		    		}
		    		if(lonMax < marker.getPosition().longitude) {
		    			lonMax = marker.getPosition().longitude;
		    		}
		    	}
		    	double latMid = (latMax + latMin) / 2;
		    	double lonMid = (lonMax + lonMin) / 2;
		    	double latSpan = (latMax - latMin) * 1.2;
		    	double lonSpan = (lonMax - lonMin) * 1.2;
		    	latSpan = (latSpan < .01) ? .01 : latSpan;
		    	lonSpan = (lonSpan < .01) ? .01 : lonSpan;
		    	
		    	LatLng lL = new LatLng(latMid - (latSpan / 2),
		    			lonMid - (lonSpan / 2));
		    	LatLng uR = new LatLng(latMid + (latSpan / 2),
		    			lonMid + (lonSpan / 2));
		    	LatLngBounds bnds = new LatLngBounds(lL, uR);
	    		// With fewer than three markers the camera jumps, otherwise it animates.
	    		if(markerIndexes.size() < 3) {
			    	googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bnds, 0));
	    		} else {
			    	googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bnds, 0));
	    		}
	    	}
	    }
	    
	    /**
	     * Setting destroyed also ends the scheduler thread, so the activity is not reusable after
	     * this.
	     */
	    public void releaseResults() {
	    	destroyed = true;
	    	resetResults(1);
        	cities.clear();
        	listings.clear();
	    }

		@Override
		public void onMapReady(GoogleMap gmap) {
			googleMap = gmap;
			googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
				new LatLng(37.7749295, -122.4194155), 8.0F));
			googleMap.clear();
			GoogleMap.OnInfoWindowClickListener markerListener = new GoogleMap.OnInfoWindowClickListener() {
				@Override public void onInfoWindowClick(Marker marker) {
					// Publishes this activity's listings through AppGlobals, clears the entry's
					// queued and processed flags so the scheduler queues it again, broadcasts a
					// "recordEvent" and starts AdDisplay.
					int listingIndex = markerIndexes.get(marker).intValue();
					AppGlobals.listingIndex = listingIndex;
					if(listingIndex < (AppGlobals.listings = listings).size()) {
						listings.get(listingIndex).queued = false;
						listings.get(listingIndex).processed = false;
					}
					LocalBroadcastManager.getInstance(ResultsOnMap.this).sendBroadcast(new Intent("recordEvent").putExtra("eventType", "2"));
					Intent intent = new Intent(ResultsOnMap.this, AdDisplay.class);
	            	intent.putExtra("inFavorites", false);
	                startActivity(intent);
	            }
		     };
		     googleMap.setOnInfoWindowClickListener(markerListener);
		}
}
