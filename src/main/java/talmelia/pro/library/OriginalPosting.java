package talmelia.pro.library;

import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

/**
 * Shows the original posting page, the "url" extra, in a WebView inside the app. Links within
 * the page open in the same view, and the back key steps back through them before it closes the
 * screen.
 */
public class OriginalPosting extends FragmentActivity {
	private WebView webView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String url = getIntent().getStringExtra("url");

		if (url == null || url.length() == 0) {
			finish();
			return;
		}

		webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.setWebViewClient(new ActivityWebViewClient(this));
		setContentView(webView);

		webView.loadUrl(url);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
}
