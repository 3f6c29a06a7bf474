package talmelia.pro.library;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * WebViewClient of an activity's WebView: web pages (http, https, about, data) load in the view
 * itself, while any other link (mailto:, tel:, sms:, market:...) is handed to the app that handles
 * it, started from the activity. Screens override onPageFinished to act on each loaded page.
 */
public class ActivityWebViewClient extends WebViewClient {
	protected final Activity activity;

	public ActivityWebViewClient(Activity activity) {
		this.activity = activity;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		if (url == null)
			return false;

		String scheme = Uri.parse(url).getScheme();

		if (scheme == null || scheme.equals("http") || scheme.equals("https") ||
				scheme.equals("about") || scheme.equals("data") || scheme.equals("javascript"))
			return false;

		try {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		}
		catch (Exception e) {
		}

		return true;
	}
}
