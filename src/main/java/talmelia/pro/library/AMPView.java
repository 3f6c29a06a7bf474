/*
 * Shows the page whose address arrives in the "url" intent extra in a JavaScript-enabled WebView,
 * with a back button that simply closes the activity.
 */
package talmelia.pro.library;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

public class AMPView extends androidx.fragment.app.FragmentActivity implements View.OnClickListener {

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.back) {
			finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.amp_view);
		
		Intent i = getIntent();
		
		Button backButton = (Button) findViewById(R.id.back);
		backButton.setOnClickListener(this);	
		
		String url = i.getStringExtra("url");
		
		WebView wv = (WebView) findViewById(R.id.adWebView);
		wv.getSettings().setJavaScriptEnabled(true);
		// A plain WebViewClient keeps link navigation inside this WebView instead of handing links
		// to another app.
		WebViewClient wvc = new WebViewClient();
		wv.setWebViewClient(wvc);		
		wv.loadUrl(url);
		
	}

}
