/*
 * Shows the page named by the "url" extra in a full-screen WebView with JavaScript enabled, and
 * closes when the back button is pressed.
 */
package talmelia.pro.library.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.fragment.app.FragmentActivity;

import talmelia.pro.library.R;

public class FullScreenWebView extends FragmentActivity implements View.OnClickListener

{
	
	@Override
	public void onClick(View v) 
	{
		if(v.getId() == R.id.back)
		{
			finish();
		}		
	}


	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fullscreen_webview);
			
		Intent intent = getIntent();
		Button b = (Button)findViewById(R.id.back);
		b.setOnClickListener(this);
	
		
		String url = intent.getStringExtra("url");
		
		WebView sultan = (WebView)this.findViewById(R.id.fsWebView);
		sultan.getSettings().setJavaScriptEnabled(true);
		// With a WebViewClient set, links open inside this WebView instead of being handed to
		// another app.
		sultan.setWebViewClient(new WebViewClient());
		sultan.loadUrl(url);
		
	}
	
}
