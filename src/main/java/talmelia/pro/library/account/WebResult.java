/*
 * Displays a page in a WebView and watches what it loads. The page comes either from the "action"
 * URL or from the "data" HTML, chosen by the "fromUrl" extra. Task first places the shared session
 * cookie in the WebView and then loads the page. After each page finishes, two named cookies are
 * copied back into AppGlobals.httpClient and the page text is checked for markers: posting
 * confirmations set posted and show alerts, and image prompts return the page text to the caller.
 */
package talmelia.pro.library.account;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;

import androidx.fragment.app.FragmentActivity;

import talmelia.pro.library.ActivityWebViewClient;
import talmelia.pro.library.MainScreen_cPro;
import talmelia.pro.library.R;
import talmelia.pro.library.commons.AppGlobals;
import app.core.DialogResultListener;
import app.core.AlertDialogFragment;

import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;

public class WebResult extends FragmentActivity implements View.OnClickListener, DialogResultListener
{
	/**
	 * Target URL from the "action" extra; it is also the cookie URL and the base URL for HTML
	 * data.
	 */
	String actionUrl = "";
	String contentData= "";
	WebView webView;
	Button backButton;
	/**
	 * True only when the "fromUrl" extra is 1; getInt gives 0 for a missing key, so HTML data is
	 * the default.
	 */
	boolean loadedFromUrl = false; 
	/**
	 * Set by onPageFinished when a confirmation marker appears; once set, the back button and back
	 * key go to the main screen.
	 */
	boolean posted = false;
	/**
	 * Set after dialog 8 calls AppGlobals.openDatee, so the next onResume goes to the main screen.
	 */
	private boolean pendingReturn = false;

	private void showAlert(int dialogId, String title, String msg, boolean canceledOnTouchOutside, boolean finishOnClose) 
	{
		AlertDialogFragment dialog = AlertDialogFragment.newMessageAlert(title, msg, canceledOnTouchOutside, finishOnClose);
		
		try
		{
			dialog.show(getSupportFragmentManager().beginTransaction(), "alert:" + dialogId);
		}
		catch(Exception e)
		{
			
		}
	}	

	
	private void goToMainScreen()
	{
		Intent intent = new Intent(this, MainScreen_cPro.class);
		// CLEAR_TOP with SINGLE_TOP brings back the existing main screen and drops the activities
		// above it, including this one.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
	}

	@Override
	public void onResult(String tag, boolean canceled, CharSequence extra) 
	{
		// Confirmed dialog 0 goes to the main screen, and confirmed 8 calls openDatee and sets
		// pendingReturn; a cancelled 8 goes straight to the main screen.
		if(!canceled && tag.startsWith("alert:"))
		{
			int dialogId = -1;
			try 
			{
				dialogId = Integer.parseInt(tag.split(":")[1]);
			} 
			catch (Exception e) 
			{
				
			}
		
			if (dialogId >= 0)
			{
				switch (dialogId)
				{
				case 0:
				{
					goToMainScreen();
				}
				break;
				case 8:
				{
					AppGlobals.openDatee(this);
					pendingReturn = true;
				}
				break;
				}
			}
		}
		else if(canceled && tag.startsWith("alert:"))
		{
			int dialogId = -1;
			try 
			{
				dialogId = Integer.parseInt(tag.split(":")[1]);
			} 
			catch (Exception e) 
			{
				
			}
		
			if (dialogId >= 0)
			{
				switch (dialogId)
				{
				case 8:
				{
					goToMainScreen();
				}
				break;
				}
			}
		}
	}


	@Override
	public void onClick(View v) 
	{
		if(v.getId() == R.id.back)
		{
			// Before a post is confirmed, back just closes and returns to the caller.
			if(!posted)
			{
				finish();
			}
			else
			{
				goToMainScreen();
			}
		}
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web);
		
		Bundle bundle = this.getIntent().getExtras();	
		if(bundle != null)
		{			
			contentData = bundle.getString("data");
			actionUrl = bundle.getString("action");

			if(bundle.getInt("fromUrl") == 1)
			{
				loadedFromUrl = true;
			}
			else
			{
				loadedFromUrl = false;
			}
		}
		
		backButton = (Button)this.findViewById(R.id.back);
		backButton.setOnClickListener(this);
		
		this.webView = (WebView)this.findViewById(R.id.web);
		Task task = new Task();
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) 
    {
        // After a post, back is consumed so the user lands on the main screen instead of on
        // earlier screens.
        if (keyCode == KeyEvent.KEYCODE_BACK && posted) 
        {
            goToMainScreen();
            return true;
        }
        return super.onKeyUp(keyCode, event);     
    }

	@Override
	public void onResume() 
	{
		super.onResume();
		
		if(pendingReturn)
		{
			goToMainScreen();
		}
	}
	
	/**
	 * doInBackground does no work, so the task only splits setup into onPreExecute and
	 * onPostExecute, both on the UI thread, with the page loaded after the cookie is set.
	 */
	private class Task extends AsyncTask<Void,Void,Boolean> 
	{
		CookieManager cookieManager;
		String sessionCookie;
		
		@Override
		public void onPreExecute()
		{
			CookieSyncManager.createInstance(WebResult.this);
			cookieManager = CookieManager.getInstance();
			
			// The cookie is turned into a header string: name s, value v and domain d give "s=v;
			// domain=d".
			if(AppGlobals.sessionCookie != null)				
				sessionCookie = AppGlobals.sessionCookie.getName()+"="+AppGlobals.sessionCookie.getValue()+"; domain="+AppGlobals.sessionCookie.getDomain();	
			
		    if (sessionCookie != null) 
			{
		    	// Session cookies already in the WebView are removed before the shared one is
		    	// added in onPostExecute.
		    	cookieManager.removeSessionCookie();
			}
		    super.onPreExecute();
		}
		
		@Override
		public Boolean doInBackground(Void... p)
		{
			return false;
		}
		
		@Override
		public void onPostExecute(Boolean status)
		{
			if(sessionCookie != null)
			{
				// The cookie is set for actionUrl and synced before the page loads, so the first
				// request carries it.
				cookieManager.setCookie(actionUrl, sessionCookie);
			    CookieSyncManager.getInstance().sync();
			}
		    
			WebSettings webSettings = webView.getSettings();		
			webSettings.setJavaScriptEnabled(true);			
			webSettings.setBuiltInZoomControls(true);
			webView.setWebViewClient(new ActivityWebViewClient(WebResult.this){
				@Override
			    public void onPageFinished(WebView view, String url)
			    {
			        super.onPageFinished(view, url); 
			        
			        // copy the craigslist login/session cookies from the WebView into the shared HTTP client
			        String cookiesString = cookieManager.getCookie(url);
		            BasicCookieStore cookiesStore = new BasicCookieStore();
					if (cookiesString != null) 
					{
		                // The header is split on ";" and each part on the first "=", so a value
		                // containing "=" stays whole and values are not trimmed. For "a=1; b=x=y"
		                // the pairs are "a"/"1" and " b"/"x=y". Only the two names below are kept,
		                // each given a fixed domain.
		                String[] cookieHeaders = cookiesString.split(";");
		                for (String cookieheader : cookieHeaders) 
		                {
		                    String[] cookieNameValue = cookieheader.split("=", 2);
		                    
		                    if(cookieNameValue.length==2)
		                    {
			                    BasicClientCookie newcookie = null;
			                    
			                    if (cookieNameValue[0].trim().equals("cl_login_cookie")) 
			                    {
			                    	newcookie = new BasicClientCookie(cookieNameValue[0].trim(),cookieNameValue[1]);	
			                    } 
			                    else if(cookieNameValue[0].trim().equals("cl_session")) 
			                    {
			                        newcookie = new BasicClientCookie(cookieNameValue[0].trim(),cookieNameValue[1]); 	

			                    }
			                    
			                    if(newcookie!=null)
			                    {
				                    newcookie.setDomain(".craigslist.org");	
				                    cookiesStore.addCookie(newcookie);
			                    }
		                    }
		                }
		            }
					
					// The shared client's store is replaced only when at least one wanted cookie
					// was found.
					if (!cookiesStore.getCookies().isEmpty())
						AppGlobals.httpClient.setCookieStore(cookiesStore);
	
					String text = CraigslistAccount.getPageText(url);
					// The further-action marker shows dialog 8 when the promotion is on and
					// nothing otherwise; the confirmation marker shows dialog 0 or 8 depending on
					// the same flag.
					if (text.contains("IMPORTANT - FURTHER ACTION IS REQUIRED TO COMPLETE YOUR REQUEST")) 
					{
						posted = true;
						if(AppGlobals.dateePromoEnabled)
							showAlert(8, "", "Thanks for posting to Craigslist.\n\nWould you like to post your ad to Datee too? This will increase your chances of finding the perfect match, and it is absolutely free.", true, true);
					} 
					else if (text.contains("posting can be seen at") || text.contains("Edit this Posting")) 
					{
						posted = true;
						if(!AppGlobals.dateePromoEnabled)
							showAlert(0, "", "Thank you for posting with us, we really appreciate it!", true, false);
						else 
							showAlert(8, "", "Thanks for posting to Craigslist.\n\nWould you like to post your ad to Datee too? This will increase your chances of finding the perfect match, and it is absolutely free.", true, true);
					}
					
					// An image prompt ends the activity with the page text in "returnStr" under
					// RESULT_OK; it is checked after the posting markers, so both can apply to one
					// page.
					if (text.contains("add image:") || text.contains("images to be displayed")) 
					{
						Intent intent = new Intent();
						intent.putExtra("returnStr", text);
						WebResult.this.setResult(RESULT_OK, intent);
						WebResult.this.finish();
					}
			    }
			});
			// Scale 0 leaves the initial zoom to the WebView default.
			webView.setInitialScale(0);	
			
			if(loadedFromUrl)
			{
				webView.loadUrl(actionUrl);
			}
			else
			{
				// With an action URL, the HTML is loaded with that URL as base and history URL so
				// relative links resolve; otherwise plain loadData is used.
				if(actionUrl.length()>0)
					webView.loadDataWithBaseURL(actionUrl, contentData,  "text/html",  "utf-8",  actionUrl);		
				else
					webView.loadData(contentData, "text/html", "utf-8");		
			}
		}	
	}
}
