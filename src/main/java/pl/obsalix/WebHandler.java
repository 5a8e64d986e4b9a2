/*
 * Drives the activity's WebView. It routes clicked links between the WebView and outside apps,
 * reads login and session results from page URLs, and fills the compose form. onPageStarted marks
 * loadState LOADING and turns b= error codes into the activity's error dialog through handler
 * message 5. onPageFinished sets IDLE, completes login on the first mail page by storing the SID
 * cookie and user agent in accountData, and injects javascript: calls. Compose fields pass through
 * the Intent extras mail:to, mail:cc, mail:bcc, mail:subject and mail:body, which handleMailto
 * writes and onPageFinished consumes. Page script reaches JsBridge under the name mapp.
 */
package pl.obsalix;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pl.obsalix.analytics.PageviewTracker;

public final class WebHandler extends WebViewClient
{
	/**
	 * Values for loadState: LOADING runs from onPageStarted to onPageFinished, and onLoadResource
	 * acts only while IDLE.
	 */
	private static final class LoadState
	{
		public final static int LOADING = 1;
		public final static int IDLE = 2;
		protected LoadState () {}
	}

	/**
	 * Static, so every WebHandler shares it. It stops a pageview being counted twice when the same
	 * URL finishes twice in a row.
	 */
	private static String lastUrl = null;
	
	/**
	 * Counts b=99 session errors. The first triggers a silent re-login, and a second before a
	 * successful login shows the error dialog; onPageFinished resets it on login.
	 */
	private int badSessionCount = 0;
	/**
	 * Tracks whether the wide, zoomable viewport is on, so composeMode is flipped only when the
	 * mode actually changes.
	 */
	private boolean wideViewActive = false;

	private PocztaObsalix activity;
	private final JsBridge jsBridge;
	/**
	 * Last URL seen by onPageStarted; onReceivedSslError uses it to choose how to react.
	 */
	private String currentUrl = "";
	private int loadState = LoadState.IDLE;

	public final class JsBridge
	{
		PocztaObsalix activity;

		public JsBridge ( PocztaObsalix act )
		{
			activity = act;
		}


		/**
		 * Receives the id of the message being composed, which UploaderThread later puts in its
		 * upload URL. After a SEND share, the action is switched to VIEW so onPageFinished stops
		 * asking for the id. Any shared text is then written into the body field. A shared Uri or
		 * list sets the action back to SEND before pickAttachment(true). Without a share, the call
		 * just opens the attachment picker.
		 */
		@JavascriptInterface
		public final void add(String messageId)
		{
			activity.messageId = messageId;
			if (activity.getIntent().getAction()!=null && activity.getIntent().getAction().equals("android.intent.action.SEND")) {
				activity.getIntent().setAction("android.intent.action.VIEW");
				CharSequence text = activity.getIntent().getExtras().getCharSequence(Intent.EXTRA_TEXT);
				if (text!=null) {
					// Escaped because the text lands inside a single-quoted JavaScript literal,
					// where an unescaped quote would end the string.
					final String mailBody = escapeJsString(text.toString());
					// Called on the JavaBridge thread: the WebView takes calls on the UI thread only
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							activity.webView.loadUrl("javascript:document.getElementById('compose-content').value='"+ mailBody + "'");
						}});
				}
				
				Object streamData =  activity.getIntent().getExtras().get(Intent.EXTRA_STREAM);
				if (streamData!=null) {
					if (streamData instanceof Uri || streamData instanceof ArrayList<?>) {
						activity.getIntent().setAction("android.intent.action.SEND");
						activity.pickAttachment(true);
					}
				}
			} else activity.pickAttachment(true);
		}

		@JavascriptInterface
		public final void hide()
		{
			// Sends the whole task to the background without finishing the activity.
			activity.moveTaskToBack(true);
		}

		@JavascriptInterface
		public final void logout()
		{
			if (activity != null)
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					activity.logOut();
				}});
			
		}

		@JavascriptInterface
		public final void showSettings()
    	{
      	if(activity!=null) activity.runOnUiThread(new Runnable() {
      		@Override
    		public void run() {
    			activity.openOptionsMenu();
    			
    		}});
      	
    }
	}

	/**
	 * Registers the bridge on the activity's webView, so that view must exist before this handler
	 * is built.
	 */
	public WebHandler ( PocztaObsalix act )
	{
		activity = act;
		jsBridge = new JsBridge ( act );
		activity.webView.addJavascriptInterface( jsBridge, "mapp");
	}


	/**
	 * Returning true keeps the WebView from loading the URL itself. Every path returns true except
	 * the plain mail-page and accept branches, which defer to super. The checks are substring
	 * tests taken in order, so an earlier host match wins.
	 */
	@Override
	public final boolean shouldOverrideUrlLoading(WebView view, String url)
	{
		Log.d("POCZTA", "shouldOverrideUrlLoading: " + url);
		if ( url.contains("allcint.pl") )
			return true;
		else if ( url.contains("poczta.obsalix.pl") && ! url.contains("link.obsalix.pl") )
		{
			// Before a fixed cut-off in milliseconds, the first showmail link is handed to an
			// outside app, and remoteOpenDone is set only if startActivity succeeded. If no app
			// handles the link, it is neither opened nor loaded.
			if(url.contains("showmail,mid") && System.currentTimeMillis() < 1472680800000L && !PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("remoteOpenDone", false))
				{
					Uri uri = Uri.parse(url);
					Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
					try {
						activity.startActivity(goToMarket);
						SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
						SharedPreferences.Editor editor = preferences.edit();
						editor.putBoolean("remoteOpenDone", true);
						editor.commit();
					} catch (ActivityNotFoundException e) {
						Log.e("POCZTA_TOUCH", Log.getStackTraceString(e));
					}
				}
				else 
				{
					activity.extractUid(url);
					return super.shouldOverrideUrlLoading(view, url);
				}
		}
			
		else if ( url.contains("konto.obsalix.pl/poczta/akceptacja-mobile?op=accept") )
		{
			/* accept */
			return super.shouldOverrideUrlLoading(view, url);
		}
		else if ( url.contains("konto.obsalix.pl/poczta/akceptacja-mobile?op=rejectAndLogout") )
		{
			/* decline */
			activity.handler.sendEmptyMessage(7);
		}
		else if ( url.contains("mobi.obsalix.pl/") )
			return true;
		else if ( url.contains("ud.obsalix.pl") )
			activity.webView.loadUrl(url);
		else if ( url.toLowerCase().startsWith("mailto:") )
		{
			// handleMailto returns false when no recipient was found, and then nothing opens. On
			// success the Intent data is cleared, so onPageFinished's mailto branch does not parse
			// it again, and the compose page then reads the mail: extras.
			if(handleMailto(url)) {
				activity.getIntent().setData(Uri.EMPTY);
				activity.webView.loadUrl("http://poczta.obsalix.pl/touch/composemail,uid," + activity.uid);
			}
		}
		else
		{
			// Any other URL goes to an outside app through ACTION_VIEW; if none can handle it, the
			// click is dropped.
			Log.d("PocztaObsalix/WebHandler/shouldOverrideUrlLoading", "Starting web browser for " + url);
			
			Uri uri = Uri.parse(url);
			Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
			try {
				activity.startActivity(goToMarket);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}
		}

		return true;
	}

	/**
	 * Skipped while the error dialog is showing, so the first error's text stays. Network failures
	 * set errorState 1 with a retry message. Any other code sets errorState 3 and shows the
	 * number, so ERROR_FILE_NOT_FOUND puts -14 in the text.
	 */
	@Override
	public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
	{
		if ( ! activity.errorDialog.isShowing() )
		{
			switch (errorCode)
			{
			case ERROR_IO:
			case ERROR_TIMEOUT:
			case ERROR_HOST_LOOKUP:
			case ERROR_CONNECT:
				activity.errorDialog.setTitle(R.string.strErrorNoConnection);
				((TextView)(activity.errorDialog.findViewById(R.id.lblError))).setText(R.string.strErrorRetry);
				activity.errorState = 1;
				break;

			default:
				activity.errorDialog.setTitle(R.string.strErrorLoginProblem);
				((TextView)(activity.errorDialog.findViewById(R.id.lblError))).setText(String.format(activity.getResources().getString(R.string.strErrorLoginRetry), String.valueOf(errorCode)));
				activity.errorState = 3;
				break;
			}

			activity.handler.sendEmptyMessage(5);
		}
	}

	@Override
	public final void onPageStarted(WebView view, String url, Bitmap favicon)
	{
		loadState = LoadState.LOADING;
		Log.d("onPageStarted", url);
		currentUrl = url;
		if(url.contains("poczta.obsalix.pl")) activity.extractUid(url);
		// Upload-host pages whose URL holds ,nd,1, get a wide, zoomable overview, and every other
		// page turns it off again.
		if ( url.contains("ud.obsalix.pl") && url.contains(",nd,1,"))
		{
			WebSettings webSettings = activity.webView.getSettings();
			webSettings.setUseWideViewPort(true);
			webSettings.setBuiltInZoomControls(true);
			webSettings.setLoadWithOverviewMode(true);

			if ( !wideViewActive )
			{
				activity.composeMode = true;
				wideViewActive = true;
			}
		}
		else
		{
			WebSettings webSettings = activity.webView.getSettings();
			webSettings.setUseWideViewPort(false);
			webSettings.setBuiltInZoomControls(false);
			webSettings.setLoadWithOverviewMode(false);

			if ( wideViewActive )
			{
				activity.composeMode = false;
				wideViewActive = false;
			}
		}

		// b= must be a separate query parameter followed by & or the end. So ...?x=1&b=-1 matches,
		// while ...&bb=-1 and ...&b=-10 do not. The -1 and 99 cases are checked before the general
		// numeric one so they keep their own handling.
		if ( ! activity.errorDialog.isShowing() && url.matches("^.+(?:\\?|&)b=-1(?:&.+|$)") )
		{
			Log.d("PocztaObsalix/WebHandler/onPageFinished", "Invalid login and/or pass");

			activity.handler.sendEmptyMessage(3);
			activity.errorDialog.setTitle(R.string.strErrorAccountInvalid);
			((TextView)(activity.errorDialog.findViewById(R.id.lblError))).setText(R.string.strErrorAccountEdit);
			activity.errorState = 2;
			activity.handler.sendEmptyMessage(5);
		}
		else if ( ! activity.errorDialog.isShowing() && url.matches("^.+(?:\\?|&)b=99(?:&.+|$)"))
		{
			Log.d("PocztaObsalix/WebHandler/onPageFinished", "Bad session");
			// The first bad session clears uid and loggedIn and restarts the login through
			// startWebView. Another before login succeeds shows code 100.
			badSessionCount++;
			if ( badSessionCount > 1)
			{
				activity.handler.sendEmptyMessage(3);
				activity.errorDialog.setTitle(R.string.strErrorLoginProblem);
				((TextView)(activity.errorDialog.findViewById(R.id.lblError))).setText(String.format(activity.getResources().getString(R.string.strErrorLoginRetry), "100"));
				activity.errorState = 3;
				activity.handler.sendEmptyMessage(5);
			}
			else
			{
				Log.d("PocztaObsalix/WebHandler/onPageFinished", "Trying to relog");
				activity.uid = null;
				activity.loggedIn = false;
				activity.startWebView();
			}
		}
		else if ( ! activity.errorDialog.isShowing() && url.matches("^.+(?:\\?|&)b=[0-9]+(?:&.+|$)") )
		{
			Log.d("PocztaObsalix/WebHandler/onPageFinished", "Login problem (" + url + ")");
			activity.handler.sendEmptyMessage(3);
			activity.errorDialog.setTitle(R.string.strErrorLoginProblem);
			((TextView)(activity.errorDialog.findViewById(R.id.lblError))).setText(String.format(activity.getResources().getString(R.string.strErrorLoginRetry), "101"));
			activity.errorState = 3;
			activity.handler.sendEmptyMessage(5);
		}
		else if ( ! activity.errorDialog.isShowing() && ! url.contains("poczta.obsalix.pl/touch/") && ! url.contains("ud.obsalix.pl") && ! url.contains("logowanie.obsalix.pl") && ! url.contains("info.poczta.obsalix.pl") && ! url.contains("konto.obsalix.pl/poczta/"))
		{
			Log.d("PocztaObsalix/WebHandler/onPageFinished", url);
			activity.handler.sendEmptyMessage(3);
			activity.errorDialog.setTitle(R.string.strUnknownError);
			((TextView)(activity.errorDialog.findViewById(R.id.lblError))).setText(String.format(activity.getResources().getString(R.string.strErrorLoginRetry), "102"));
			activity.errorState = 3;
			activity.handler.sendEmptyMessage(5);
		}	
		else {
			// A known page without errors sends message 2 while not yet logged in.
			if(!activity.loggedIn) activity.handler.sendEmptyMessage(2);
		}
	}
	
	
	
	@Override
	public final void onPageFinished(WebView view, String url)
	{
		loadState = LoadState.IDLE;
		Log.d("onPageFinished", url);

		// Message 3 is sent on every finished load.
		activity.handler.sendEmptyMessage(3);
		// Only the four mail-screen paths count as pageviews. lastUrl is updated for every URL, so
		// a different page in between allows the same URL to count again.
		if ( (url.contains("poczta.obsalix.pl/touch/getmails") || url.contains("poczta.obsalix.pl/touch/showmail") || url.contains("poczta.obsalix.pl/touch/opermail") || url.contains("poczta.obsalix.pl/touch/composemail")) && ! url.equals(lastUrl) ) {
			PageviewTracker.getInstance(activity).sendPageview();
		}
		lastUrl = url;

		if ( url.contains("poczta.obsalix.pl/touch/") ||  url.contains("konto.obsalix.pl/poczta/akceptacja-mobile") )
		{
			// This return also skips the compose filling and the visibility update at the end.
			if ( activity.errorDialog.isShowing() ) return;

			// The first mail or acceptance page after login marks the session logged in and resets
			// badSessionCount. Clearing history keeps Back from returning to earlier login pages.
			if ( ! activity.loggedIn )
			{
				badSessionCount = 0;
				activity.loggedIn = true;

				activity.webView.clearHistory();
				activity.setTitle(activity.accountData.email);
				activity.webView.setVisibility(View.VISIBLE);

				
				// For example, the cookie text a=1; SID=3f9a; b=2 gives SID=3f9a. Without a match,
				// the stored cookie is empty.
				Pattern pattern = Pattern.compile(".*(?:^|; ?)(SID=[a-fA-F0-9]+)(?:;|$).*");
				Matcher matcher = pattern.matcher(CookieManager.getInstance().getCookie("obsalix.pl"));
				String cookie = "";
				if ( matcher.matches() ) cookie = matcher.group(1);
				activity.accountData.cookie = (cookie == null) ? "" : cookie;
				
				String userAgent = activity.webView.getSettings().getUserAgentString();
				activity.accountData.userAgent = (userAgent == null) ? "" : userAgent;
				

				// A URL saved before login is loaded once, with activity.uid appended to its end.
				if ( activity.hasPendingUrl)
				{
					activity.hasPendingUrl = false;

					if (activity.pendingUrl != null)
						activity.webView.loadUrl(activity.pendingUrl + activity.uid);
				}
				
				// Shown once: only while the flag is unset and an account email is saved, and the
				// flag is committed right after show(). If no store app exists, the download
				// button does nothing.
				if (!PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("newVersionAlertShown", false) &&
						 PreferenceManager.getDefaultSharedPreferences(activity).getString("accountEmail", "").length()>0) 
				{
					AlertDialog popup = new AlertDialog.Builder (activity)
					.setNegativeButton(R.string.strNewVersionDownload, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Uri uri = Uri.parse("market://details?id=pl.obsalix.poczta_next");
							Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
							try {
								activity.startActivity(goToMarket);
							} catch (ActivityNotFoundException e) {
								
							}
						}
					})
					.setPositiveButton(R.string.strNewVersionCancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					})
					.create();
					popup.setCanceledOnTouchOutside(false);
					popup.setMessage(Html.fromHtml(activity.getResources().getString(R.string.strNewVersion)));
					popup.setTitle(R.string.strNewVersionTitle);
					popup.show();
					SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
					SharedPreferences.Editor editor = preferences.edit();
					editor.putBoolean("newVersionAlertShown", true);
					editor.commit();
				}
			}

			// On a compose page during a share, the page is asked to publish its message id. This
			// repeats while the action stays SEND; JsBridge.add switches it to VIEW.
			if ( url.contains("composemail") && 
					( activity.getIntent().getAction()!=null && activity.getIntent().getAction().equals("android.intent.action.SEND"))  ) {
				 activity.webView.loadUrl("javascript:TouchMail.composition.publishMessageId()");
			} else 
			if ( url.contains("composemail") && 
					(activity.getIntent().getAction()!=null && activity.getIntent().getAction().equals(Intent.ACTION_VIEW) &&
					activity.getIntent().getScheme()!=null && activity.getIntent().getScheme().equals("mailto"))) {
				 activity.getIntent().setAction("android.intent.action.VIEW");
				 
				 handleMailto(activity.getIntent().getData().toString());
				 activity.getIntent().setData(Uri.EMPTY);
			}
			
			// Each mail: extra is decoded, escaped, written into its field and then removed, so it
			// fills the field once. Plus signs become %2B first, so URLDecoder keeps them instead
			// of turning them into spaces: a+b%40c gives a+b@c.
			if ( url.contains("composemail"))
			{
				if(activity.getIntent().hasExtra("mail:to")) {
				 try {
					 activity.webView.loadUrl("javascript:document.getElementById('compose-to').value='"+ escapeJsString(URLDecoder.decode(activity.getIntent().getStringExtra("mail:to").replace("+", "%2B"), "UTF-8")) + "'");
				 } catch (UnsupportedEncodingException e) {
				}
				 activity.getIntent().removeExtra("mail:to");
			 }
				if(activity.getIntent().hasExtra("mail:cc")) {
					 try {
						 activity.webView.loadUrl("javascript:document.getElementById('compose-cc').value='"+ escapeJsString(URLDecoder.decode(activity.getIntent().getStringExtra("mail:cc").replace("+", "%2B"), "UTF-8")) + "'");
					 } catch (UnsupportedEncodingException e) {
					}
					 activity.getIntent().removeExtra("mail:cc");
				 }
				if(activity.getIntent().hasExtra("mail:bcc")) {
				 try {
					 activity.webView.loadUrl("javascript:document.getElementById('compose-bcc').value='"+ escapeJsString(URLDecoder.decode(activity.getIntent().getStringExtra("mail:bcc").replace("+", "%2B"), "UTF-8")) + "'");
				 } catch (UnsupportedEncodingException e) {
				}
				 activity.getIntent().removeExtra("mail:bcc");
			 }
				if(activity.getIntent().hasExtra("mail:subject")) {
				 try {
					 activity.webView.loadUrl("javascript:document.getElementById('compose-subject').value='"+ escapeJsString(URLDecoder.decode(activity.getIntent().getStringExtra("mail:subject").replace("+", "%2B"), "UTF-8")) + "'");
				 } catch (UnsupportedEncodingException e) {
				}
				 activity.getIntent().removeExtra("mail:subject");
			 }
				if(activity.getIntent().hasExtra("mail:body")) {
				 try {
					 activity.webView.loadUrl("javascript:document.getElementById('compose-content').value='"+ escapeJsString(URLDecoder.decode(activity.getIntent().getStringExtra("mail:body").replace("+", "%2B"), "UTF-8")) + "'");
				 } catch (UnsupportedEncodingException e) {
				}
				 activity.getIntent().removeExtra("mail:body");
			 }
		}
		}
		// Re-shown on every finished load once logged in.
		if ( activity.loggedIn ) {
			 activity.webView.setVisibility(View.VISIBLE);
		  
	  }
	}

	// Escapes a value so it can be placed inside a single-quoted JavaScript string
	private static String escapeJsString(String value) {
		// Backslashes are doubled first. Doing it later would double the backslashes added for
		// quotes and newlines. For example, it's becomes it\'s.
		return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
	}

	@Override
	public final void onFormResubmission(WebView view, Message dontResend, Message resend)
	{
		/*
		 * answers the "resend this form" question by always resending
		 */
		resend.sendToTarget();
	}
	
	/**
	 * Copies the parts of a mailto URL into the activity's Intent as still-encoded extras, which
	 * onPageFinished decodes. The address before ? becomes mail:to, and a to= value is appended
	 * after a semicolon, so mailto:a?to=b&subject=Hi gives mail:to a;b and mail:subject Hi.
	 * Returns false only when neither part set mail:to.
	 */
	private boolean handleMailto(String email) {
		Pattern p1 = Pattern.compile("mailto:([^?]*).*", Pattern.CASE_INSENSITIVE);
		Matcher m1 = p1.matcher(email);
		
		if(m1.matches()) {
			activity.getIntent().putExtra("mail:to", m1.group(1));
		}		
		
		Pattern p2 = Pattern.compile(".*[?&]to=([^&]*).*", Pattern.CASE_INSENSITIVE);
		Matcher m2 = p2.matcher(email);
		if(m2.matches()) {
			if(activity.getIntent().hasExtra("mail:to")) {
				activity.getIntent().putExtra("mail:to", activity.getIntent().getStringExtra("mail:to") + ";" + m2.group(1));
			} 
			else activity.getIntent().putExtra("mail:to", m2.group(1));
		} else {
			if(!activity.getIntent().hasExtra("mail:to")) return false;
		}
			 
		// Each parameter takes its last occurrence, because the leading .* is greedy, so
		// ?subject=A&subject=B gives B. The [?&] before the name stops cc= from matching inside
		// bcc=.
		Pattern p3= Pattern.compile(".*[?&]cc=([^&]*).*", Pattern.CASE_INSENSITIVE);
		Matcher m3 = p3.matcher(email);
		if(m3.matches()) {
			activity.getIntent().putExtra("mail:cc", m3.group(1));
		}

		p3= Pattern.compile(".*[?&]bcc=([^&]*).*", Pattern.CASE_INSENSITIVE);
		m3 = p3.matcher(email);
		if(m3.matches()) {
			activity.getIntent().putExtra("mail:bcc", m3.group(1));
		}
		
		p3= Pattern.compile(".*[?&]subject=([^&]*).*", Pattern.CASE_INSENSITIVE);
		m3 = p3.matcher(email);
		if(m3.matches()) {
			activity.getIntent().putExtra("mail:subject", m3.group(1));
		}
		p3= Pattern.compile(".*[?&]body=([^&]*).*", Pattern.CASE_INSENSITIVE);
		m3 = p3.matcher(email);
		if(m3.matches()) {
			activity.getIntent().putExtra("mail:body", m3.group(1));
		}
		return true;
	}
	

	/**
	 * handler.cancel() refuses the certificate in both branches. On an open mail page, an already
	 * visible AlertPrompt ends the handling. Otherwise the load is stopped and the WebView goes
	 * back before the alert. Elsewhere the alert names the failing URL, which SslError.getUrl
	 * provides from API 14 on, and the activity is finished.
	 */
	@Override
	public final void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
	{
		if ( currentUrl.contains("poczta.obsalix.pl/touch/showmail") )
		{
			handler.cancel();
			
			if(AlertPrompt.isShowing()) return;
				view.stopLoading();
				view.goBack();
			Spanned text = Html.fromHtml(activity.getString(R.string.strCertInMsgError));
			AlertPrompt.showAlert(activity,R.string.strAppName,R.string.strCertError,true,false,
					text);
		}
		else 
		{
			String url = "null";
			if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ) url = error.getUrl();
			Spanned text = Html.fromHtml(String.format(activity.getString(R.string.strCertError), url));
			AlertPrompt.showAlert(activity,R.string.strAppName,R.string.strCertError,true,true,
					text);
			handler.cancel();
			activity.finish();
		}
	}
	
	/**
	 * After a showmail page has finished loading, any further resource except the favicon is
	 * stopped and handed to an outside app. If startActivity throws, the resource loads normally
	 * through super.
	 */
	@Override
	public final void onLoadResource(WebView view, String url) {
		if ( loadState == LoadState.IDLE && view.getUrl()!=null && view.getUrl().contains("poczta.obsalix.pl/touch/showmail") && !url.endsWith("favicon.ico")) {
			view.stopLoading();
			
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				view.getContext().startActivity(intent);
				return;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		super.onLoadResource(view, url);
		
	}
}
