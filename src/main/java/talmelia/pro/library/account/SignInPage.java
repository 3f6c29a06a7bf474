/*
 * Checks a typed email and password against the accounts site and stores them in AppGlobals when
 * they work. A sign-in click first fetches the login page in LoginPageFetchTask; its result starts
 * LoginTask, which submits the credentials through CraigslistAccount.signIn. The reply decides
 * between an error alert and a success alert. Alerts are tagged "alert:<id>", and onResult routes
 * ids 2 and 4; id 4 leads to saveAccount, which closes the screen with RESULT_OK. Both tasks are
 * cancelled in onDestroy if they are still running.
 */
package talmelia.pro.library.account;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.fragment.app.FragmentActivity;

import talmelia.pro.library.commons.Http;
import app.core.DialogResultListener;
import talmelia.pro.library.commons.ActivityHelper;
import talmelia.pro.library.commons.AppGlobals;
import app.core.AlertDialogFragment;
import talmelia.pro.library.R;

public class SignInPage extends FragmentActivity implements View.OnClickListener, DialogResultListener 
{
	EditText emailText, passwordText;
	Button signUpButton, signInButton, closeButton;
	RelativeLayout progressLayout;
	ProgressBar progressBar;
	ScrollView dataLayout;
	/**
	 * Both tasks are held so onDestroy can cancel whichever is still running; the fetch task
	 * creates the login task when it ends.
	 */
	LoginPageFetchTask loginPageTask;
	LoginTask loginTask;
	
	
	private void showAlert(int dialogId, String title, String msg, boolean canceledOnTouchOutside, boolean finishOnClose) 
	{
		AlertDialogFragment dialog = AlertDialogFragment.newMessageAlert(title, msg, canceledOnTouchOutside, finishOnClose);
		
		try
		{
			// commitAllowingStateLoss lets the dialog be added even after the state is saved, as
			// can happen when a task finishes in the background; other exceptions are swallowed.
			getSupportFragmentManager().beginTransaction().add(dialog, "alert:" + dialogId).commitAllowingStateLoss();
		}
		catch(Exception e)
		{
			
		}
	}	


	@Override
	public void onResult(String tag, boolean canceled, CharSequence extra) 

	{
		// canceled is not read here, so ids 2 and 4 act however the dialog is closed.
		if(tag.startsWith("alert:"))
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
					// Undoes the spinner swap made in onClick so the user can try again.
					case 2:
					{
						progressBar.setVisibility(View.GONE);
						signInButton.setVisibility(View.VISIBLE);
						
					}
					break;
					// Dialog 4 is shown only after a successful validation.
					case 4:
					{
						saveAccount();					
					}	
					break;
				}
			}
		}
	}
	
	
	@Override
	public void onClick(View v) 
	{	
		if(v.getId() == R.id.close)
		{
			finish();
		}
		else if(v.getId() == R.id.signIn)
		{
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(emailText.getWindowToken(), 0);

			// The button is swapped for the small spinner before checking the fields; the
			// empty-field alert 2 swaps it back.
			signInButton.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);

			if(emailText.getText().toString().length()==0 || passwordText.getText().toString().length()==0)
			{
				String errorMessage = "Please enter your email address and password"; 
				showAlert(2, "Craigslist account", errorMessage, true, false);
			}
			else
			{
				// With both fields filled, the small spinner is undone and the whole form is
				// replaced by the full-screen progress layout until LoginTask reports.
				signInButton.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);
				dataLayout.setVisibility(View.GONE);
				progressLayout.setVisibility(View.VISIBLE);
				
				// The account state is reset before a new login page is fetched.
				CraigslistAccount.reset();
				loginPageTask = new LoginPageFetchTask();
				loginPageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
		else if(v.getId() == R.id.signUp)
		{
			// The sign-up and password-reset pages open in FullScreenWebView through its "url"
			// extra.
			Intent intent = new Intent(this, FullScreenWebView.class);
			intent.putExtra("url", "https://accounts.craigslist.org/signup");
			startActivity(intent);
		}
		else if(v.getId() == R.id.pwdReset)
		{
			Intent intent = new Intent(this, FullScreenWebView.class);
			intent.putExtra("url", "https://accounts.craigslist.org/reset");
			startActivity(intent);
		}
				
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		loginPageTask = null;
		loginTask = null;
		
		setContentView(R.layout.post);
		dataLayout = (ScrollView)findViewById(R.id.dataLayout);
		progressLayout = (RelativeLayout)findViewById(R.id.progressLayout);
		progressLayout.setVisibility(View.GONE);
		
		closeButton = (Button)this.findViewById(R.id.close);
		closeButton.setOnClickListener(this);
		
		emailText = (EditText)this.findViewById(R.id.getEmailText);
		passwordText = (EditText)this.findViewById(R.id.getPasswordText);
		this.getWindow().setSoftInputMode(
				LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
		);
		
		signInButton = (Button)this.findViewById(R.id.signIn);
		signInButton.setOnClickListener(this);
		progressBar = (ProgressBar)findViewById(R.id.progressSignIn);
		progressBar.setVisibility(View.GONE);
	
		signUpButton = (Button)this.findViewById(R.id.signUp);
		signUpButton.setOnClickListener(this);
		
		Button pwdReset = (Button)this.findViewById(R.id.pwdReset);
		pwdReset.setOnClickListener(this);
	}

	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		
		// Only unfinished tasks are cancelled, with interruption allowed.
		if(loginPageTask!=null && loginPageTask.getStatus() != AsyncTask.Status.FINISHED)
			loginPageTask.cancel(true);
		
		if(loginTask!=null && loginTask.getStatus() != AsyncTask.Status.FINISHED)
			loginTask.cancel(true);	
	}
	
	private class LoginPageFetchTask extends AsyncTask<Void, Void, String>
	{
		@Override
		public void onPreExecute()
		{

		}
		
		public String doInBackground(Void... args)
		{
			// Returns the login page HTML, which onPostExecute hands to LoginTask.
			return Http.get("https://accounts.craigslist.org/login", AppGlobals.userAgent, "\n");
		}
		
		public void onPostExecute(String response)
		{
			// Runs on the UI thread after the fetch, so the second task starts only once the page
			// is in hand.
			loginTask = new LoginTask();
			loginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, response);
		}
	}
	
	private class LoginTask extends AsyncTask<String, Void, String>
		{
			@Override
			public void onPreExecute()
			{
	
			}
			
			public String doInBackground(String... args)
			{
				// The fetched page is trimmed and passed to signIn together with the trimmed email
				// and password; the reply drives onPostExecute.
				String html = args[0].trim();
				String email = emailText.getText().toString().trim();
				String password = passwordText.getText().toString().trim();
				String response = CraigslistAccount.signIn(html, email, password);
				return response;
			}
			
			public void onPostExecute(String result)
			{
				// A null reply restores the form without an alert. A reply containing "incorrect"
				// restores the form and shows alert 3. Anything else counts as success and shows
				// alert 4.
				if (result != null)
				{
					String errorMessage;
					if (result.contains("incorrect"))
					{
						errorMessage = "The sign-in information you entered is incorrect. Please try again.";
						dataLayout.setVisibility(View.VISIBLE);
						progressLayout.setVisibility(View.GONE);
						showAlert(3, "Login Failed", errorMessage, true, false);
					}
					else
					{
						errorMessage = emailText.getText().toString() + " account has been successfully validated.";
						showAlert(4, "", errorMessage, true, false);
					}
				}
				else
				{
					dataLayout.setVisibility(View.VISIBLE);
					progressLayout.setVisibility(View.GONE);
				}
			}
		}
	
	/**
	 * Matches stored entries by email, ignoring case, and updates their password; the index of the
	 * last match becomes the selected account. With no match, the credentials are appended and the
	 * new last index is selected, so two stored accounts make the new one index 2.
	 */
	public void saveAccount()
	{
		String email = emailText.getText().toString().trim();
		String password = passwordText.getText().toString().trim();
		int index = -1;
		for (int i=0; i<AppGlobals.accounts.size(); i++)
		{
			if (AppGlobals.accounts.get(i).email.equalsIgnoreCase(email))
			{
				AppGlobals.accounts.get(i).password = password;
				index = i;
			}
		}
		if (index == -1)
		{
			AppGlobals.accounts.add(new AccountCredentials(email, password));
			AppGlobals.selectedAccount = AppGlobals.accounts.size()-1;
		}
		else
		{
			AppGlobals.selectedAccount = index;
		}				
		// Accounts and settings are saved before the screen closes with RESULT_OK and the
		// "openPostClass" extra.
		ActivityHelper.saveAccounts(this);
		ActivityHelper.saveSettings(this);
		Intent intent = new Intent();
		intent.putExtra("openPostClass", "yes");
		setResult(RESULT_OK, intent);
		finish();
	}
}
