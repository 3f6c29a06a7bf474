/*
 * Shows a list of apps scraped from a Play Store developer page and opens a tapped app's store
 * listing, closing the screen afterwards. onCreate calls setupList, which shows a progress dialog
 * and starts AppListTask, whose background step fetchApps downloads and parses the page, filters
 * and orders the rows, then replaces apps on the UI thread. When that task finishes it dismisses
 * the dialog and starts one IconLoadTask per row. Each IconLoadTask downloads one icon into
 * iconCache under the key "img" plus the row position, then refreshes the adapter so bindRow can
 * show it.
 */
package talmelia.pro.library;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import talmelia.pro.library.commons.ActivityHelper;
import talmelia.pro.library.commons.AppGlobals;
import talmelia.pro.library.commons.Http;

public class OtherApps extends androidx.fragment.app.FragmentActivity {

	/**
	 * Each entry is one string of fields joined by "*##*": package, icon URL, name, description;
	 * rows with fewer than four fields are left unfilled and are not opened.
	 */
	public ArrayList<String> apps = new ArrayList<String>();
	// The icon tasks run on the shared thread pool and put their icons at the same time.
	Map<String, Bitmap> iconCache = Collections.synchronizedMap(new LinkedHashMap<String, Bitmap>());
	private ProgressDialog progressDialog;
	AppAdapter adapter;

	/**
	 * Reads the second "##"-separated field of AppGlobals.highlightInfo as a "~~"-separated list
	 * of package names; for example "x##a.b~~c.d" highlights a.b and c.d, while text without "##"
	 * or with an empty second field highlights nothing.
	 */
	private boolean isHighlighted(String packname) {
		if (AppGlobals.highlightInfo.contains("##")) {
			String[] split = AppGlobals.highlightInfo.split("##");
			String appnee = split.length > 1 && split[1].length() > 0 ? split[1] : "";
			if (appnee.length() > 0) {
				for (String packname2 : appnee.split("~~")) {
					if (packname2.equals(packname))
						return true;
				}
			}
		}
		return false;
	}

	/**
	 * Runs on a pool thread: reads the whole icon response into memory before decoding, and caches
	 * the bitmap only if decoding succeeded, so bindRow hides the icon for failed or undecodable
	 * downloads.
	 */
	public void loadIcon(int position) {
		BufferedInputStream in = null;
		BufferedOutputStream out = null;
		Bitmap bitmap = null;
		// apps can be cleared and refilled by fetchApps, so a stale position is ignored.
		if (position >= apps.size())
			return;
		String[] split = apps.get(position).split("\\*##\\*");
		if (split.length < 3)
			return;
		String iconUrl = split[1];
		try {
			in = new BufferedInputStream(new URL(iconUrl).openStream(), 2048);
			final ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
			out = new BufferedOutputStream(dataStream, 2048);
			AppGlobals.copyStream(in, out);
			out.flush();
			final byte[] data = dataStream.toByteArray();
			BitmapFactory.Options options = new BitmapFactory.Options();
			bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
		} catch (Exception e) {
			// a failed download leaves the row without an icon
		} finally {
			AppGlobals.closeQuietly(in);
			AppGlobals.closeQuietly(out);
		}
		if (bitmap != null) {
			String key = "img" + position;
			iconCache.put(key, bitmap);
		}
	}

	/**
	 * One task per row; onPostExecute runs on the UI thread and refreshes every visible row so the
	 * newly cached icon is drawn.
	 */
	private class IconLoadTask extends AsyncTask<Integer, Void, Void> {
		protected Void doInBackground(Integer... images) {
			int position = images[0];
			loadIcon(position);
			return null;
		}

		protected void onPostExecute(Void result) {
			adapter.notifyDataSetChanged();
        }
	}

	/**
	 * Tries the store app's market URI first and falls back to the web URL when no activity
	 * handles it; the screen finishes in every case, including out-of-range or short rows.
	 */
	public void openApp(int position) {
		if (position < apps.size()) {
			String[] split = apps.get(position).split("\\*##\\*");
			if (split.length >= 4) {
				String packageName = split[0];
				ActivityHelper.reportAppClick(this, apps.size(), packageName);
				try {
					startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id="
							+ packageName)));
				} catch (android.content.ActivityNotFoundException e) {
					startActivity(new Intent("android.intent.action.VIEW", Uri.parse("http://play.google.com/store/apps/details?id="
							+ packageName)));
				}
			}
		}
		finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.other_apps);
		ActivityHelper.initActivity(this);
		View notNowButton = findViewById(R.id.notNowButton);
		notNowButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		setupList();
	}

	/**
	 * startLoading runs before adapter is assigned, which works because the task's callbacks and
	 * fetchApps' UI update are posted to the UI thread and run only after onCreate returns.
	 */
	public void setupList() {
		startLoading();
		adapter = new AppAdapter();
		ListView lv = (ListView) findViewById(R.id.appList);
		lv.setFastScrollEnabled(true);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openApp(position);
			}
		});
		lv.setClickable(true);
	}

	/**
	 * Holds a row's child views, stored with setTag so recycled rows skip the findViewById
	 * lookups.
	 */
	class ViewHolder {
		RelativeLayout parent;
		ImageView icon;
		TextView name;
		TextView description;
		TextView price;
	}

	public class AppAdapter extends BaseAdapter {

		/**
		 * Highlighted packages get a grey (190,190,190) background on both the row and the price
		 * view, others white; the price text itself is never set here.
		 */
		private void bindRow(int position, View row, ViewHolder cached) {
			if (position < apps.size()) {
				String app = apps.get(position);
				String key = "img" + position;
				if (iconCache.containsKey(key)) {
					Bitmap icon = iconCache.get(key);
					cached.icon.setImageBitmap(icon);
					cached.icon.setVisibility(View.VISIBLE);
				} else
					cached.icon.setVisibility(View.GONE);
				String[] split = app.split("\\*##\\*");
				if (split.length >= 4) {
					cached.name.setText(split[2].trim());
					cached.description.setText(split[3]);
					String packname = split[0];
					boolean selected = isHighlighted(packname);
					cached.parent.setBackgroundColor(selected ? Color.rgb(190, 190, 190) : Color.rgb(255, 255, 255));
					cached.price.setBackgroundColor(selected ? Color.rgb(190, 190, 190) : Color.rgb(255, 255, 255));
				}
			}
		}

		public int getCount() {
			return apps.size();
		}

		/**
		 * Items and ids are unused; clicks are resolved by position alone in openApp.
		 */
		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View row = convertView;
			ViewHolder cached = null;
			// A fresh row is inflated and its holder attached; a recycled row reuses the holder
			// stored in its tag.
			if (row == null) {
				LayoutInflater inflater = getLayoutInflater();
				row = inflater.inflate(R.layout.bonus_app_row, parent, false);
				cached = new ViewHolder();
				cached.parent = (RelativeLayout) row.findViewById(R.id.parent);
				cached.icon = (ImageView) row.findViewById(R.id.appIcon);
				cached.name = (TextView) row.findViewById(R.id.appName);
				cached.description = (TextView) row.findViewById(R.id.appDescription);
				cached.price = (TextView) row.findViewById(R.id.appPrice);
				row.setTag(cached);
			} else {
				cached = (ViewHolder) row.getTag();
			}
			bindRow(position, row, cached);
			return row;
		}
	}

    /**
     * Runs on AppListTask's background thread; the page HTML is matched by one regex, and the
     * price group is used only for filtering, never stored.
     */
    public void fetchApps() {
    	String appsJS = Http.fetchPage("https://play.google.com/store/apps/developer?id=Sample+Developer");
    	ArrayList<String> orderedApps = new ArrayList<String>();
		// groups: icon URL, package, name, description, price
		Pattern pattern = Pattern.compile("img[^>]+?class=\"cover-image\".+?src=\"([^\"]+?)\".+?class=\"title.+?href=\".+?id=([^\"]+?)\"[^>]*?>([^<]+?)<.+?class=\"description\"[^>]*?>([^<]+?)<.+?class=\"price buy[^>]*?>([^<]+?)<");
		Matcher pricesMatcher = pattern.matcher(appsJS);
		while (pricesMatcher.find()) {
			String icon = pricesMatcher.group(1);
			String pack = pricesMatcher.group(2);
			String name = pricesMatcher.group(3);
			String descr = AppGlobals.fromHtml(pricesMatcher.group(4)).toString();
			String price = pricesMatcher.group(5);
			// A trailing "-rw" is stripped from the icon URL.
			String iconUrl = icon.replaceAll("-rw$", "");
			// Skips any entry whose price text contains ".99" or "Buy", or whose name contains one
			// of the listed words.
			if (price.contains(".99") || price.contains("Buy") || name.contains("raigslist")
					|| name.contains("Tree") || name.contains("Butterfly") || name.contains("Fish")
					|| name.contains("Cats") || name.contains("Bird") || name.contains("Dog") || name.contains("Animals")
					)
				continue;
			// Name cleanup removes one word before " ImagePro", then any leftover " ImagePro", and
			// decodes "&amp;"; for example "Rose Galaxy ImagePro" becomes "Rose".
			String info = pack + "*##*" + iconUrl + "*##*" + name.replaceAll(" \\S+ ImagePro", "").replace(" ImagePro", "").replace("&amp;", "&").replace("Galaxy & HTC Flower", "Flower") + "*##*" + descr;
			orderedApps.add(info);
		}
		final ArrayList<String> sorted = new ArrayList<String>();
		// Pass 0 moves the last entry containing "Galaxy Wallpaper" to the front, pass 1 moves the
		// last one containing "attoo" next, and pass 2 matches nothing; the remaining entries keep
		// page order.
		for (int append = 0; append < 3; append++) {
			int indexFound = -1;
			for (int j = 0; j < orderedApps.size(); j++) {
				if (append == 0 && orderedApps.get(j).contains("Galaxy Wallpaper"))
					indexFound = j;
				if (append == 1 && orderedApps.get(j).contains("attoo"))
					indexFound = j;
			}
			if (indexFound != -1) {
				sorted.add(orderedApps.get(indexFound));
				orderedApps.remove(indexFound);
			}
		}
		for (String app : orderedApps) {
			sorted.add(app);
		}
		// apps is replaced on the UI thread because the adapter reads it there.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				apps.clear();
				apps.addAll(sorted);
				adapter.notifyDataSetChanged();
			}
		});
	}

    public void startLoading() {
    	// Indeterminate dialog, kept in a field so AppListTask can dismiss it.
    	progressDialog = ProgressDialog.show(this, "Please wait...", "Updating the list", true);
    	AppListTask ast = new AppListTask();
        ast.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private class AppListTask extends AsyncTask<Void, Void, Void> {
		protected Void doInBackground(Void... images) {
            fetchApps();
			return null;
		}

		/**
		 * Dismissal is wrapped in a try because it can throw when the activity's window is already
		 * gone.
		 */
		protected void onPostExecute(Void result) {
	    	adapter.notifyDataSetChanged();
	    	if (progressDialog != null) {
		    	try { progressDialog.dismiss(); progressDialog = null; } catch (Exception e) {}
	    	}
	    	// Already on the UI thread, so runOnUiThread runs each block at once, launching one
	    	// icon download per current row on the shared pool.
	    	for (int i = 0; i < apps.size(); i++) {
		    	final int position = i;
		    	OtherApps.this.runOnUiThread(new Runnable() {
	   	    		@Override
		    	    public void run() {
	   	   	    		new IconLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, position);
		    	    }
		    	});
	    	}
		}

		protected void onPreExecute() {}
	}
}
