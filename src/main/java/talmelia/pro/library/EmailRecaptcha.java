/*
 * Loads the caller-supplied HTML from the "html" extra into a JavaScript-enabled WebView, using
 * the "url" extra as base URL, and shows a sliding progress bar until the page finishes. On each
 * finished load the WebViewClient hides the bar, fades the WebView in and injects a script that
 * passes the page's inner HTML to HtmlBridge through the "HTMLOUT" interface. Once a page's HTML
 * contains "mailto:", the activity returns it as "email_html" with RESULT_OK. The exit button and
 * the back key instead return RESULT_CANCELED.
 */
package talmelia.pro.library;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentActivity;

import app.core.DialogResultListener;
import app.core.AppUtils;

public class EmailRecaptcha extends FragmentActivity implements View.OnClickListener, DialogResultListener {
		
	private WebView recaptchaWebView;
	TranslateAnimation progressAnimation = null;
	
	/**
	 * Wrapped in runOnUiThread so it can be called from threads other than the UI thread; the view
	 * is made visible at alpha 0 and animated to 1 over 500 ms, and alpha is set to 1 at the end
	 * so it stays opaque.
	 */
	private void showWebViewFadeIn() {

		runOnUiThread(new Runnable() {
			public void run() {
				recaptchaWebView.setAlpha(0);
				recaptchaWebView.setVisibility(View.VISIBLE);
				
				AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
				alphaAnimation.setDuration(500);
				alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {

					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {
						recaptchaWebView.setAlpha(1);
					}
				});
				recaptchaWebView.startAnimation(alphaAnimation);
				
			}
		});

	}	

	@Override
	public void onResult(String tag, boolean canceled, CharSequence input) {
		
		if (!canceled) {
			if (tag.startsWith("alert:")) {
				try {
					Integer.parseInt(tag.split(":")[1]);
				} catch (Exception e) {
					
				}
			}
		}
		
		if (canceled) {
			if (tag.startsWith("alert:")) {
				try {
					Integer.parseInt(tag.split(":")[1]);
				} catch (Exception e) {
					
				}
			}
		}
	
	}


	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.exit) {
			Intent i = new Intent();
			setResult(RESULT_CANCELED, i);
			finish();			
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.email_recaptcha_view);

		Button exitButton = (Button) findViewById(R.id.exit);
		exitButton.setOnClickListener(this);	
		
		Bundle extras = null;
		String url = "";
		String html = "";
		
		// The loading bar starts before the WebView is set up and is removed in onPageFinished.
		showLoadingIndicator();

		RelativeLayout activityHolder = (RelativeLayout) findViewById(R.id.recaptchaHolder);
		
		recaptchaWebView = (WebView) findViewById(R.id.recaptchaWebView);
		recaptchaWebView.getSettings().setBuiltInZoomControls(true);
		recaptchaWebView.getSettings().setJavaScriptEnabled(true);
		
        extras = getIntent().getExtras(); 
		
		if (extras != null) {
			 url = extras.getString("url");
			 html = extras.getString("html");
		}
		
		// Registered before any content loads so the injected script can reach window.HTMLOUT.
		recaptchaWebView.addJavascriptInterface(new HtmlBridge(), "HTMLOUT");
		
		recaptchaWebView.setWebViewClient(new ActivityWebViewClient(this) {
            
	          @Override
	          public void onPageFinished(WebView view, String url) {
	        	  super.onPageFinished(view, url);
	        	  hideLoadingIndicator();
	        	  showWebViewFadeIn();
	        	  // Hand the loaded page's HTML to HtmlBridge.pageHTML
	        	  view.loadUrl("javascript:(function() { window.HTMLOUT.pageHTML(document.getElementsByTagName('html')[0].innerHTML);})()");
	          }
	      });
		
		// The base URL lets relative links and resources in the supplied HTML resolve against url.
		recaptchaWebView.loadDataWithBaseURL(url, html, "text/html", "utf-8", null);
		
	}
	
	class HtmlBridge {
	    HtmlBridge() { }

	    @JavascriptInterface
	    public void pageHTML(String html) {
	    	
	    	// Pages without "mailto:" are ignored and the activity stays open, so later page loads
	    	// are checked again.
	    	if (html.contains("mailto:")) {
				Intent i = new Intent();
				i.putExtra("email_html", html);
				setResult(RESULT_OK, i);
				finish();
			}
	    }
	}

	
	@Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back is handled on key release and reported as a cancel, matching the exit button.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
    			Intent i = new Intent();
    			setResult(RESULT_CANCELED, i);
        		finish();
        		return true;
        }

        return super.onKeyUp(keyCode, event);
    }
	
	public void showLoadingIndicator() {
		
		RelativeLayout photoLoadingProgressBar = (RelativeLayout) findViewById(R.id.photoLoadingProgressBar);
		RelativeLayout photoLoadingProgressBarIndicator = (RelativeLayout) photoLoadingProgressBar.findViewById(R.id.photoLoadingProgressBarIndicator);
		photoLoadingProgressBar.setVisibility(View.VISIBLE);

		// The slide distance in pixels is half the screen width minus 20 dp rounded: a screen
		// width of 1080 at density 3 gives 540 - 60 = 480.
		progressAnimation = new TranslateAnimation(0, (AppUtils.screenWidth / 2) - (int) (AppUtils.density * 20.0 + 0.5), 0, 0);
		progressAnimation.setDuration(1000);

		progressAnimation.setFillAfter(true);
		// A repeat count of -1 repeats the slide without end until hideLoadingIndicator cancels
		// it.
		progressAnimation.setRepeatCount(-1);
		progressAnimation.setRepeatMode(Animation.INFINITE);

		photoLoadingProgressBarIndicator.startAnimation(progressAnimation);

	}
	
	public void hideLoadingIndicator() {
		
		// Null only if hide runs before show has created the animation.
		if (progressAnimation != null) {
			progressAnimation.cancel();
		}

		RelativeLayout photoLoadingProgressBar = (RelativeLayout) findViewById(R.id.photoLoadingProgressBar);
		RelativeLayout photoLoadingProgressBarIndicator = (RelativeLayout) photoLoadingProgressBar.findViewById(R.id.photoLoadingProgressBarIndicator);

		if (photoLoadingProgressBar != null && photoLoadingProgressBarIndicator != null) {
			photoLoadingProgressBarIndicator.clearAnimation();
			// The bar turns opaque white, fades out over 500 ms, then becomes transparent and GONE
			// so it no longer covers the WebView.
			photoLoadingProgressBar.setBackgroundColor(Color.argb(255, 255, 255, 255));

			AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0f);
			alphaAnimation.setDuration(500);
			alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					RelativeLayout photoLoadingProgressBar = (RelativeLayout) findViewById(R.id.photoLoadingProgressBar);
					if (photoLoadingProgressBar != null) {
						photoLoadingProgressBar.clearAnimation();
						photoLoadingProgressBar.setBackgroundColor(Color.parseColor("#00000000"));
						photoLoadingProgressBar.setVisibility(View.GONE);
					}
				}
			});

			photoLoadingProgressBar.startAnimation(alphaAnimation);
		}

	}	

	
}
