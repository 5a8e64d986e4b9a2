package pl.obsalix;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.util.EncodingUtils;

import pl.obsalix.analytics.PageviewTracker;
import pl.obsalix.update.UpdateChecker;
import pl.obsalix.update.UpdateListener;

/**
 * Suppresses lint warnings for the anonymous Handler subclass created in onCreate and for turning
 * on JavaScript in the WebView settings.
 */
@SuppressLint({"HandlerLeak", "SetJavaScriptEnabled"})
public class PocztaObsalix extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback, UpdateListener {
	
	/**
	 * Referencja do tej aktywnosci (uzywana przy pasku postepu).
	 */
	private Activity activity = null;
	
	/**
	 * Interfejs aplikacji.
	 */
	public WebView webView = null;
	
	/**
	 * Czy jednorazowa inicjalizacja zostala juz wykonana.
	 */
	private static boolean servicesInitialized = false;
	
	/**
	 * UID zalogowanego aktualnie użytkownika.
	 */
	public String uid = null;
	
	String messageId = null;
	
	/**
	 * Dialog obciążenia. 
	 */
	public Dialog progressDialog = null;
	
	/**
	 * Dialog błędu.
	 */
	public Dialog errorDialog = null;
	
	/**
	 * Jednorazowa flaga ustawiana, gdy został wcześniej wykonane logowanie.
	 */
	public boolean loggedIn = false;
	
	/**
	 * Czy uruchomiona aplikacja powinna wykonać jakiś adres.
	 */
	public boolean hasPendingUrl = false;
	
	/**
	 * Adres do otwarcia (na przykład w przypadku powiadomienia).
	 */
	public String pendingUrl;
	
	/**
	 * Przycisk "Tak" na dialogu błędu.
	 */
	private Button yesButton = null;
	
	/**
	 * Przycisk "Nie" na dialogu błędu.
	 */
	private Button noButton = null;
	
	/**
	 * Stan otwartego dialogu błędu.
	 */
	public int errorState = 1;
	
	/**
	 * Intencja usługi pobierania plików.
	 */
	private Intent downloadServiceIntent = null;
	
	/**
	 * Informacje o sesji aktualnego użytkownika. 
	 */
	public SessionInfo accountData = new SessionInfo();
	
	/**
	 * Zadania wysyłania wybranych załączników.
	 */
	public List<UploaderThread> attachmentTasks = new ArrayList<UploaderThread>();
	
	/**
	 * Obsługa działania wątku interfejsu użytkownika.
	 */
	Handler handler = null;
	
	/**
	 * Czy jesteśmy w interfejsie wysyłania wiadomości.
	 */
	boolean composeMode = false;
	
	/**
	 * Obsługa pobierania załącznika przez usługę.
	 */
	private DownloadListener downloadListener = null;

	
	/**
	 * Metoda wywoływana przy uruchomieniu lub odtworzeniu instancji głownej aplikacji.
	 * Tworzenie obiektów aplikacji od zera lub przywracanie ich stanu.
	 * 
	 * @param savedInstanceState Zapamiętany stan instancji.
	 */
    @Override
    public void onCreate(Bundle savedInstanceState) {        
        super.onCreate(savedInstanceState);
        
        // Marks the application as logged in while this activity lives; onDestroy sets the flag
        // back to false.
        PocztaApplication.getInstance().setLoggedIn(true);

        // Log wiadomości. 
        Log.d("POCZA", "onCreate()");
        
        // Wyłączenie równoległć wykonywanych wątków.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
	    	// Reflection is used because setDefaultExecutor is not public AsyncTask API; making
	    	// SERIAL_EXECUTOR the default means every plain execute() call runs its tasks one at a
	    	// time. Any failure is only printed, and the default executor stays unchanged.
	    	try {
	    		Field field = AsyncTask.class.getField("SERIAL_EXECUTOR");
	    		Executor executor = (Executor)field.get(AsyncTask.class);
		    	Method method = AsyncTask.class.getMethod("setDefaultExecutor", new Class[]{Executor.class});
				method.invoke(null, executor);
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
        
        // Obsługa StrictMode.
        if(android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.FROYO) {
        	// permitAll lifts every thread-policy check, so network and disk access on the main
        	// thread raise no StrictMode violation in this process.
        	StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        	StrictMode.setThreadPolicy(policy);
        }
        
		// Włączenie paska postępu.
        requestWindowFeature(Window.FEATURE_PROGRESS);
        // The progress feature has to be requested before setContentView, because window features
        // cannot be requested once content is set. The WebChromeClient below drives this bar.
        setProgressBarVisibility(true);
        Log.d("PocztaObsalix/PocztaObsalix/onCreate", "onCreate");
        setContentView(R.layout.act_poczta_obsalix);
        
        // Kept so that the WebChromeClient can set the window progress and logOut can start the
        // account manager.
        activity = this;
        
        // Przygotowywanie wskaźnika do usługi pobierania plików.
        downloadServiceIntent = new Intent(this, AttachmentDownloader.class);
        
		// Aplikacja nie została wyłączona.
    	GCMIntentService.setApplicationClosed(this, false);
        
    	// servicesInitialized is static, so it survives activity recreation in the same process.
    	// The pageview is therefore sent once per process, not once for each onCreate.
    	if(!servicesInitialized) {
    		// Wywołanie tylko przy pierwszym uruchomieniu aplikacji.
    		PageviewTracker.getInstance(this).sendPageview();
    		servicesInitialized = true;
        }
    	
    	// Rozwiązanie GA dotyczące wielokontowości.
		try {			
			AccountDatabase database = AccountDatabase.getInstance(getApplicationContext());
		    // The analytics event is sent only when more than one account is stored. With zero or
		    // one account, nothing is tracked here.
		    if(database.getAccountCount() > 1){
		    	Tracker tracker = GoogleAnalytics.getInstance(this).newTracker("UA-00000000-0");
		    	tracker.enableAdvertisingIdCollection(true);
		    	HitBuilders.EventBuilder hitBuilder = new HitBuilders.EventBuilder();

	    	    // "&ec", "&ea" and "&el" are the Measurement Protocol keys for event category,
	    	    // action and label. They are set directly as raw parameters.
	    	    hitBuilder.set("&ec", "MultipleAccounts");

	    	    hitBuilder.set("&ea", "Logowanie");

	    	    hitBuilder.set("&el", "Android");


	    	    Map<String, String> hit = hitBuilder.build();
	    	    tracker.send(hit);
		    }
		} catch (Exception e) {
		    // A failure in the account lookup or the analytics call is logged, and onCreate
		    // carries on.
		    Log.e("Problem while launching GA Plugin!", e.getMessage(), e);
		}
        
        // Wczytanie domyślnych ustawień aplikacji.
        PreferenceManager.setDefaultValues(this, R.xml.account_settings, false);
        
        // Obsługa widoku.
        webView = (WebView)findViewById(R.id.web);
        
		// Wyłączenie cache WebView (taka dziura w API).
		try {
			// The class and method are looked up by name because they are not public API. Any
			// Throwable, such as the class being absent, is only logged, and caching stays as it
			// was.
			Class<?> webViewCacheManagerClass = Class.forName("android.webkit.CacheManager");
			Method setCacheDisabled = webViewCacheManagerClass.getDeclaredMethod("setCacheDisabled", boolean.class);
			setCacheDisabled.setAccessible(true);
			setCacheDisabled.invoke(null, true);
		} catch (Throwable t) {
			Log.i("Poczta obsalix", "Can't disable webView cache");
		}
        
        // Inicjalizacja Handlera.
        handler = new Handler()
        {
			// The Handler is created on the main thread in onCreate, so each message runs on the
			// UI thread. Codes: 1 and 2 show the progress dialog with the uploading or loading
			// text, 3 hides it, 4 loads the "url" string from the message data, 5 hides the page
			// and shows the error dialog, 6 hides the error dialog, and 7 stops the download
			// service, marks the app closed and finishes.
			public final void handleMessage(Message postedMessage)
            {
				switch (postedMessage.what) {
				case 1:
				case 2:
					if (postedMessage.what == 1) {
						((TextView)progressDialog.findViewById(R.id.lblProgressMsg)).setText(R.string.strProgressMessageUploading);
					} else {
						((TextView)progressDialog.findViewById(R.id.lblProgressMsg)).setText(R.string.strProgressMessageLoading);
					}
					// Exceptions from show or hide are swallowed, so a failing dialog call leaves
					// the screen as it was instead of crashing the message loop.
					try {
						progressDialog.show();
					} catch (Exception e) {						
					}
					break;

				case 3:
					try {
						progressDialog.hide();
					} catch (Exception e) {
					}
					break;

				case 4:
					try {
						String url = postedMessage.getData().getString("url");
						webView.loadUrl(url);
					} catch (Exception e) {
					}
					break;
					
				case 5:
					try {
						webView.setVisibility(WebView.INVISIBLE);
						errorDialog.show();
					} catch (Exception e) {
					}
					break;

				case 6:
					try {
						errorDialog.hide();
					} catch (Exception e) {
					}
					break;
				case 7:
					// Closing through code 7 stops the download service first, then marks the
					// application closed for GCMIntentService, then finishes.
					stopService(downloadServiceIntent);
					GCMIntentService.setApplicationClosed(PocztaObsalix.this, true);
					finish();
					break;
				}

				super.handleMessage(postedMessage);
			}
        };
                
        // Przygotowanie wskaźnika animacji obciążenia.
        progressDialog = new Dialog(this) { 
        	// Back on the progress dialog does not call super, so it never dismisses the dialog.
        	// It only aborts the request of every UploaderThread in the list, under the same lock
        	// that onActivityResult holds when it adds tasks.
        	public final void onBackPressed() { 
        		// Zatrzymanie żądań dla wszystkich załączników.
        		synchronized (attachmentTasks) {
					for(UploaderThread uploaderThread : attachmentTasks) {
						try {
							// Threads whose request is still null are skipped. A failed abort on
							// one thread does not stop the loop for the rest.
							if(uploaderThread.request != null)
								uploaderThread.request.abort();
						} catch (Exception e) {
						}
					}
				}
        	} 
        };
        // The no-title feature must be requested before setContentView is called on the dialog.
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(R.layout.dlg_progress);
        
        // Wskaźnik informacji o wystąpieniu błędu logowania.
        errorDialog = new Dialog(this);
        errorDialog.setContentView(R.layout.dlg_web_error);
        yesButton = (Button)errorDialog.findViewById(R.id.btnYes);
        yesButton.setOnClickListener(new View.OnClickListener() {
        	
        	/**
        	 * Wywoływana prze naciśnięciu przycisku "Tak".
        	 * 
        	 * @param v Wywoływana kontrolka.
        	 */
			@Override
    		public final void onClick(View v) {
    			// errorState decides what "Yes" does. State 1 retries the login if it never
    			// succeeded, or reloads the page otherwise. State 2 opens the editor for the
    			// current account as request 12. State 3 drops uid and loggedIn and posts a new
    			// login.
    			errorDialog.dismiss();
    			switch(errorState) {
    			case 1:
    				if(!loggedIn)
    					startWebView();
    				else
    					webView.reload();
    				break;
    			case 2:
    				Intent intent = new Intent(PocztaObsalix.this, AccountEditor.class);
    				intent.putExtra("toEdit", accountData.email);
    				startActivityForResult(intent, 12);
    				break;
				case 3:
					uid = null;
        			loggedIn = false;
        			startWebView();
					break;
    			}
    		}
		});
        noButton = (Button)errorDialog.findViewById(R.id.btnNo);
        noButton.setOnClickListener(new View.OnClickListener() {
        	
        	/**
        	 * Wywoływana prze naciśnięciu przycisku "Nie".
        	 * 
        	 * @param v Wywoływana kontrolka.
        	 */
			@Override
    		public final void onClick(View v) {
    			// For "No", states 1 and 3 finish the activity. State 2 opens the account manager
    			// as request 10 and resets the session flags and the page history. The dialog is
    			// dismissed after the switch in every state.
    			switch(errorState) {
    			case 1:
				case 3:
    				finish();
    				break;
				case 2:
					startActivityForResult(new Intent(PocztaObsalix.this, AccountMgr.class), 10);
					uid = null;
        			loggedIn = false;
        			webView.clearHistory();
					break;
    			}
    			errorDialog.dismiss();
    		}
		});

        // Jeżeli nie istnieje zachowana data sesji.
        if(savedInstanceState == null || savedInstanceState.isEmpty()) {
        	// Uruchamianie od nowa.
        	AccountDatabase database = AccountDatabase.getInstance(getApplicationContext());
			// An account that is gone starts like a plain start, with the default account
			if (getIntent().hasExtra("toLogin") && database.getAccount(getIntent().getStringExtra("toLogin")) != null) {		
				// Resets the widget's message count to 0 for the account named in the notification
				// before logging into that account.
				NotificationWidget.broadcastMessageCount(PocztaObsalix.this, getIntent().getStringExtra("toLogin"), 0);
				// Cleaning up notification.
				NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
				nm.cancel(0);
				
				AccountDatabase.Account account = database.getAccount(getIntent().getStringExtra("toLogin"));
				if (account == null) {
					return;
				}
				accountData.setEmail(account.address);
				// An account with remember set carries its password in the record. Otherwise the
				// password comes from database.getPassword, and an empty result opens
				// AccountEditor with loginRequired; its result comes back as request 12.
				if (account.remember) {
					accountData.setPassword(account.password);
				} else {
					accountData.setPassword(database.getPassword(account.address));
					if("".equals(accountData.password)) {
						Intent intent = new Intent(PocztaObsalix.this, AccountEditor.class);
						intent.putExtra("toEdit", accountData.email);
						intent.putExtra("loginRequired", true);
						startActivityForResult(intent, 12);
					}
				}
				// Find where to go if message arrives
				String pendingUrl = null;
				// The target page depends on the counters that GCMIntentService keeps. If
				// notifiedCount minus skippedCount is 1, that single mail opens. If it is above 1
				// with one folder id, that folder's list opens. If it is above 1 with several
				// folder ids, the folder list opens. Example: 5 notified, 2 skipped and folderIds
				// ["7"] give 3, which selects the list for folder 7. Nothing is chosen when
				// folderIds is empty or lastMailId is negative.
				List<String> idFolders = GCMIntentService.folderIds;
				if (!idFolders.isEmpty()) {
					if (GCMIntentService.lastMailId >= 0) {
						if (GCMIntentService.notifiedCount - GCMIntentService.skippedCount == 1) {
							// uid is not known yet on a fresh start, so these URLs end with an
							// empty uid value. The choice is kept in hasPendingUrl and pendingUrl
							// instead of being loaded here.
							pendingUrl = "http://poczta.obsalix.pl/touch/showmail,mid," + GCMIntentService.lastMailId + ",fid,0,uid,"; 
						} else if (GCMIntentService.notifiedCount - GCMIntentService.skippedCount > 1 && idFolders.size() == 1) {
							pendingUrl = "http://poczta.obsalix.pl/touch/getmails,fid," + idFolders.get(0) + ",uid,";
						} else if (GCMIntentService.notifiedCount - GCMIntentService.skippedCount > 1 && idFolders.size() > 1) {
							pendingUrl = "http://poczta.obsalix.pl/touch/getfolders,uid,";
						}
					}
				}
				if(pendingUrl != null) {
					hasPendingUrl = true;
					this.pendingUrl = pendingUrl;
				}
			} else {
				// Without a usable "toLogin" account, the default account is tried, then the
				// secondary one. If neither exists, the account manager opens as request 10 and
				// accountData is left unset.
				AccountDatabase.Account account = database.getDefaultAccount();
				if (account == null) {
					account = database.getSecondaryAccount();
					if (account == null) {
						startActivityForResult(new Intent(PocztaObsalix.this, AccountMgr.class), 10);
					}
				}
				
				if (account != null) {
					accountData.setEmail(account.address);
					if (account.remember) {
						accountData.setPassword(account.password);
					} else {
						accountData.setPassword(database.getPassword(account.address));
						if("".equals(accountData.password)) {
							Intent intent = new Intent(PocztaObsalix.this, AccountEditor.class);
							intent.putExtra("toEdit", accountData.email);
							intent.putExtra("loginRequired", true);
							startActivityForResult(intent, 12);
						}
					}
				}
			}
        } else 
        {
	        // Wczytanie zachowanej daty sesji.
	        uid = savedInstanceState.getString("uid");
	        // Restoring from the bundle skips both account selection and the update check below,
	        // so no new login is posted and the saved WebView state is shown instead.
	        loggedIn = savedInstanceState.getBoolean("logged", false);
	        errorState = savedInstanceState.getInt("error");
	        // accountData is replaced by the deserialized copy that onSaveInstanceState wrote
	        // under "DATA".
	        accountData = (SessionInfo)savedInstanceState.getSerializable("DATA");
	        this.webView.restoreState(savedInstanceState);
        }

        // Obsługa animacji.
        webView.setWebChromeClient(new WebChromeClient() {
        	public final void onProgressChanged(WebView view, int progress) {
        		// The WebView reports progress from 0 to 100, while the window progress bar runs
        		// from 0 to 10000. For example, 42 becomes 4200.
        		activity.setProgress(progress * 100);
        	}
        });
        
        webView.setWebViewClient(new WebHandler(this));
        
        // Styl paskow przewijania.
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			// From Lollipop on, the WebView blocks mixed content by default. Compatibility mode
			// lets some HTTP subresources load on HTTPS pages.
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		}

		downloadListener = new DownloadListener() {
			@Override
			public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				// Wybieranie pliku do pobrania.
				if (url.contains(",nd,1,")) {
					// The ",nd,1," segment is removed whole, commas included, so "a,nd,1,b"
					// becomes "ab" before it is stored.
					url = url.replace(",nd,1,", "");
				}

				// The URL travels inside accountData, which startDownloadService puts into the
				// service intent. Passing true asks for the storage permission first when needed.
				accountData.url = url == null ? "" : url;
				startDownloadService(true);
			}
		};
        webView.setDownloadListener(downloadListener);
		
        // Sprawdzanie, czy dostępne są aktualizacje plików aplikacji.
        if(savedInstanceState == null) {
        	try { 
        		// The checker reports back through this UpdateListener: onNoUpdate starts the
        		// login and onDialogDismissed closes the app. On a fresh start, the first login
        		// therefore waits for this check.
        		new UpdateChecker(this, this).checkForUpdate();
        	} catch(Exception e) {
        		// Awaria.
        		e.printStackTrace();
        		// A failing check ends both the activity and the process.
        		finish();
        		System.exit(0);
        	}
        }
    }
    
    /**
	 * Wywoływana, przy próbie otworzenia w aplikacji pliku będącego załącznikiem.
	 * 
	 * @param intent Intencja przekazująca informacje o załączniku.
	 */
    @Override
    protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		// These settings are applied again in startWebView. Setting them here covers the pages
		// this method loads without a new login.
		WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
		webSettings.setAppCacheEnabled(true);
		webSettings.setSavePassword(false);
		
		if(intent != null && intent.getAction() != null) {
			final String action = intent.getAction();
			
			// Jeżeli podano informacje o załączniku do wysłania.
			if(Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action)) {
				
	    		// Both SEND and SEND_MULTIPLE become ACTION_SEND on the activity's own intent, and
	    		// the shared streams and text are copied there. pickAttachment later reads
	    		// EXTRA_STREAM from getIntent() and feeds it into the upload path.
	    		getIntent().setAction(Intent.ACTION_SEND);
	    		
	    		// Przekazanie danych z nowej intencji.
				if (Intent.ACTION_SEND.equals(action)) {
					// A single stream may arrive as a String or as a Uri. A String is parsed, so
					// the stored extra is a Uri either way.
					Object obj = intent.getExtras().get(Intent.EXTRA_STREAM);

					Uri u;
					if (obj instanceof String)
						u = Uri.parse((String) obj);
					else u = (Uri)obj;

					getIntent().putExtra(Intent.EXTRA_STREAM, u);
				} else {
					getIntent().putExtra(Intent.EXTRA_STREAM, (ArrayList<Uri>)intent.getExtras().get(Intent.EXTRA_STREAM));
				}
				getIntent().putExtra(Intent.EXTRA_TEXT, (CharSequence)intent.getExtras().get(Intent.EXTRA_TEXT));
				 
	    		// Uruchomienie for obsalix.
	    		webView.loadUrl("http://poczta.obsalix.pl/touch/composemail,uid," + uid);
	    		return;
			} 
			else if(intent.getAction().equals(Intent.ACTION_VIEW) && intent.getScheme() != null && intent.getScheme().equals("mailto")) {
				// The mailto data is kept on the activity's intent, where startWebView checks for
				// ACTION_VIEW with the mailto scheme.
				getIntent().setAction(Intent.ACTION_VIEW);
				getIntent().setData(intent.getData());
				
				webView.loadUrl("http://poczta.obsalix.pl/touch/composemail,uid," + uid);
				return;
			}
		}
		
	    if(loggedIn && intent.hasExtra("toLogin")) {
	    	// Navigation happens only when no message count is given, the current page is unknown,
	    	// or the user is on the root, inbox or mail-list page. On any other page the user
	    	// stays where they are, and only the notification and the widget count are refreshed.
	    	if(!intent.hasExtra("msgCount") || webView.getUrl() == null || 
	    			(webView.getUrl() != null && 
	    			 (webView.getUrl().matches(".*/touch/\\?uid=.*") || 
	    					 webView.getUrl().matches(".*/touch/root,uid,.*") ||
	    					 webView.getUrl().matches(".*/touch/getmails,.*")
	    			) 
	    			)
	    	){
				// The same folder choice as in onCreate, but with uid appended. When nothing is
				// chosen, it falls back to the list for folder 1.
				String pendingUrl = null;
				NotificationWidget.broadcastMessageCount(PocztaObsalix.this, getIntent().getStringExtra("toLogin"), 0);
				// Cleaning up notification.
				NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
				nm.cancel(0);
				// Find where to go if message arrives
				List<String> idFolders = GCMIntentService.folderIds;
				if (!idFolders.isEmpty()) {
					if (GCMIntentService.lastMailId >= 0) {
						if (GCMIntentService.notifiedCount - GCMIntentService.skippedCount == 1) {
							pendingUrl = "http://poczta.obsalix.pl/touch/showmail,mid," + GCMIntentService.lastMailId + ",fid,0,uid," + uid; 
						} else if (GCMIntentService.notifiedCount - GCMIntentService.skippedCount > 1 && idFolders.size() == 1) {
							pendingUrl = "http://poczta.obsalix.pl/touch/getmails,fid," + idFolders.get(0) + ",uid," + uid;
						} else if (GCMIntentService.notifiedCount - GCMIntentService.skippedCount > 1 && idFolders.size() > 1) {
							pendingUrl = "http://poczta.obsalix.pl/touch/getfolders,uid," + uid;
						}
					}
				}
				if(pendingUrl == null) {
					pendingUrl = "http://poczta.obsalix.pl/touch/getmails,fid,1,uid," + uid;
				}
					
		    	webView.loadUrl(pendingUrl);
	    		return;
	    	} else {	    		
	    		GCMIntentService.showNotification(this, intent.getStringExtra("toLogin"), intent.getIntExtra("msgCount", 0));
	    		// Repaint the widget if the logged user is the same as the account of the incoming messages and refresh list
	    		NotificationWidget.broadcastMessageCount(PocztaObsalix.this, intent.getStringExtra("toLogin"), intent.getIntExtra("msgCount", 0));
	    	}
	    } else if(NotificationWidget.hasNewMessages(this)) {
			// When there is no logged-in "toLogin" case, pending widget messages reset the current
			// account's count, cancel that notification and open the list for folder 1.
			NotificationWidget.broadcastMessageCount(PocztaObsalix.this, accountData.email, 0);
			// Cleaning up notification.
			NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
			nm.cancel(8426230);
			webView.loadUrl("http://poczta.obsalix.pl/touch/getmails,fid,1,uid," + uid);
	    }
    }

	/**
	 * Zwalnianie i zamykanie obiektów aplikacji.
	 */
    @Override
    public void onDestroy() {
    	// Dismissing both dialogs before super avoids leaking their windows once the activity is
    	// gone.
    	if(errorDialog != null){
			errorDialog.dismiss();
		}

    	if(progressDialog != null){
			progressDialog.dismiss();
		}

    	PocztaApplication.getInstance().setLoggedIn(false);
        super.onDestroy();
    }

	/**
	 * Wywoływana przy powrocie do aplikacji.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Resume sets the application's locked flag, and onStop clears it, so the flag is set only
		// between these two callbacks.
		PocztaApplication.getInstance().setLocked(true);
	}

	/**
	 * Wywoływana, gdy użytkownik wybrał inną aplikację. Wywoływane po zablokowaniu telefonu.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		PocztaApplication.getInstance().setLocked(false);
	}

	/**
     * Zachowanie w pamięci informacji o stanie sesji.
     */
    @Override
    public void onSaveInstanceState(Bundle data) {
    	// onCreate reads back these keys: "uid", "logged", "error" and "DATA". The WebView writes
    	// its own history into the same bundle.
    	super.onSaveInstanceState(data);
    	data.putString("uid", uid);
    	data.putBoolean("logged", loggedIn);
    	data.putInt("error", errorState);
    	data.putSerializable("DATA", accountData);
    	this.webView.saveState(data);
    }
        
    /**
     * Przywracanie informacji o sesji.
     */
    @Override
    protected void onRestoreInstanceState(Bundle data) {
    	super.onRestoreInstanceState(data);
    	if(data != null && !data.isEmpty()) {
    		// The fixed cookies are set again before the WebView history is restored a second
    		// time, after onCreate has already restored it once.
    		clearCookies();
    		this.webView.restoreState(data);
    	}
    }
    
    /**
	 * Wczytywanie menu kontekstowego aplikacji.
	 * 
	 * @param menu Wskaznik menu.
	 */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.mnu_poczta_obsalix, menu);
    	return true;
    }
    
    /**
     * Przygotowywanie menu przy przyciśnięciu przycisku.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	// composeMode switches between two item sets: send and download only while composing, and
    	// new mail, refresh, search and folder list otherwise. Items not named here keep whatever
    	// state the menu resource gives them.
    	if(composeMode) 
    	{
    		menu.findItem(R.id.mnuSend).setVisible(true);
    		menu.findItem(R.id.mnuDownload).setVisible(true);
    		menu.findItem(R.id.mnuNewMail).setVisible(false);
    		menu.findItem(R.id.mnuRefreshMails).setVisible(false);
    		menu.findItem(R.id.mnuSearchMails).setVisible(false);
    		menu.findItem(R.id.mnuFolderList).setVisible(false);
    	} 
    	else 
    	{
    		menu.findItem(R.id.mnuSend).setVisible(false);
    		menu.findItem(R.id.mnuDownload).setVisible(false);
    		menu.findItem(R.id.mnuNewMail).setVisible(true);
    		menu.findItem(R.id.mnuRefreshMails).setVisible(true);
    		menu.findItem(R.id.mnuSearchMails).setVisible(true);
    		menu.findItem(R.id.mnuFolderList).setVisible(true);
    	}
    	
    	return true;
    }
    
    /**
     * Obsługa poleceń wybranych w menu kontekstowym.
     * 
     * @param item Wybrana kontrolka.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// Cases that end in break reach the final return true, so they report the same result as
    	// the cases that return directly.
    	Intent intent = null;
    	Matcher m = null;
    	String pattern = "";
    	
    	switch(item.getItemId()) 
    	{
    	
    	// Wybrano pozycję "Dodaj konto".
    	case R.id.mnuNewAccount:
    		intent = new Intent(PocztaObsalix.this, AccountEditor.class);
    		startActivityForResult(intent, 11);
			return true;
			
    	// Przejscie do interfejsu wysylania z zalacznikiem otwartej wiadomosci.
    	case R.id.mnuSend:
    		String url = webView.getUrl();
			// The URL must contain uid, mid and mpid segments, each followed by "?", "$" or ",".
			// For example, "...,mid,55,mpid,3,uid,ab12,x" loads a compose page with amid 55 and
			// ampid 3. If any segment is missing, nothing is loaded.
			pattern = ".*,uid,([0-9|a-z|A-Z]+)[?$,].*";
			m = Pattern.compile(pattern).matcher(url);
			if(m.matches()) {
				// This local uid shadows the field, so the compose URL uses the uid taken from the
				// current page.
				String uid = m.group(1);
				
				pattern = ".*,mid,([0-9]+)[?$,].*";
				m = Pattern.compile(pattern).matcher(url);
				if(m.matches()) {
					String mid = m.group(1);
					
					pattern = ".*,mpid,([0-9]+)[?$,].*";
					m = Pattern.compile(pattern).matcher(url);
					if(m.matches()) {
						String mpid = m.group(1);
						
						webView.loadUrl(String.format("http://poczta.obsalix.pl/touch/composemail,uid,%s,amid,%s,ampid,%s", uid, mid, mpid));
					}
				}
			}
    		break;
    		
    		
    	case R.id.mnuDownload:
			// The download item reuses the WebView download listener with the current page URL and
			// no headers, so it goes through the same marker stripping and permission request.
			downloadListener.onDownloadStart(webView.getUrl(), null, null, null, 0);
    		break;
    		
    	// Przejście do nowego interfejsu wysyłania, mając uid.
    	case R.id.mnuNewMail:
    		// A load still running, shown by the visible progress dialog, is stopped before the
    		// new page is requested.
    		if(progressDialog.isShowing())
    			webView.stopLoading();
    		webView.loadUrl("http://poczta.obsalix.pl/touch/composemail,uid," + uid);
    		return true;
    		
    	// Odswiezenie listy wiadomosci.
    	case R.id.mnuRefreshMails:
    		if(progressDialog.isShowing())
    			webView.stopLoading();
    		webView.loadUrl("http://poczta.obsalix.pl/touch/getmails,fid,1,uid," + uid);
    		return true;
			
    	// Wywoluje wyszukiwarke zintegrowana z Poczta Obsalix.
    	case R.id.mnuSearchMails:
    		onSearchRequested();
    		break;
    		
    	// Przejscie do listy folderow.
    	case R.id.mnuFolderList:
    		if(progressDialog.isShowing())
    			webView.stopLoading();
    		webView.loadUrl("http://poczta.obsalix.pl/touch/getfolders,uid," + uid);
    		return true;
    		
    	// Wybrano pozycję "Zarządzaj kontami".
    	case R.id.mnuAccountMgr:
    		intent = new Intent(PocztaObsalix.this, AccountMgr.class);
    		startActivityForResult(intent, 10);
    		return true;
    		
    	// Wybrano pozycję "Konfiguruj konto".
    	case R.id.mnuAccountSettings:
    		intent = new Intent(PocztaObsalix.this, AccountSettings.class);
    		intent.putExtra("showSettings", accountData.email);
    		startActivityForResult(intent, 10);
    		return true;
    		
    	// Wybrano pozycję "Menadżer pobierania".
    	case R.id.mnuDownloadManager:
    		intent = new Intent(PocztaObsalix.this, DownloadManager.class);
    		startActivity(intent);
    		break;
    		
    	// Wybrano pozycję "Schowaj aplikację".
    	case R.id.mnuHideApp:
    		moveTaskToBack(true);
    		break;
    		
    	// Wybrano pozycję "Wyloguj".
    	case R.id.mnuLogOut:
    		logOut();
    		break;
    		
    	// Wybrano pozycję "Zamknij aplikację".
    	case R.id.mnuCloseApp:
    		stopService(downloadServiceIntent);
    		GCMIntentService.setApplicationClosed(this, true);
    		AccountDatabase database = AccountDatabase.getInstance(getApplicationContext());
    		// Cached passwords are cleared before the process exits. System.exit ends the process
    		// right after finish.
    		database.passwordCache.clear();
    		finish();
    		System.exit(0);
    		break;
			
    	//  Wybrano pozycję "Informacje o aplikacji".
    	case R.id.mnuAbout:
    		intent = new Intent(PocztaObsalix.this, ApplicationInfo.class);
    		startActivity(intent);
    		return true;
    		
    	// Pozostale pozycje obsluguje klasa bazowa.
    	default:
	        return super.onOptionsItemSelected(item); 
    	}
    	
    	return true;
    }
    
    /**
     * Po naciśnięciu przycisku wstecz.
     */
    @Override
    public void onBackPressed() {
    	// super.onBackPressed is never called, so Back does not finish the activity. Outside
    	// compose mode, the page's own JavaScript handler decides what happens.
    	if(composeMode) {
    		webView.goBack();
    	} else {
			webView.loadUrl("javascript:TouchMail.utils.phoneBackButtonHandler()");
    	}
    }
    
    /**
     * Inicjalizuje interfejs wyszukiwarki.
     */
    @Override
    public boolean onSearchRequested() 
    {
		// Returning false tells the platform that no search UI was started. The page toggles its
		// own search bar instead.
		webView.loadUrl("javascript:TouchMail.searchBar.toggle();");
    	return false;
    }
    
    /**
     * Wywoływana jako odpowiedź na obsługę intencji.
     * 
     * @param request Kod żądania.
     * @param response Kod odpowiedzi.
     * @param data Dane do przekazania.
     */
    @Override
    public void onActivityResult(int request, int response, Intent data) {
    	
    	AccountDatabase database = null;

    	// Z jaką intencją mamy do czynienia.
    	switch(request)
    	{
    	
    	// Żądanie dodawania nowego konta.
    	case 11:
    	// Żądanie edytowania istniejącego konta.
    	case 12:
    		// From the account editor, response 100 opens the account manager. Other responses
    		// fall through into the request-10 handling, and so does every result of request 11.
    		if(request == 12) {
    			if(response == 100) {
		    		startActivityForResult(new Intent(PocztaObsalix.this, AccountMgr.class), 10);
    				break;
	    		}
    		}
    	// Żądanie zarządzania wszystkimi kontami.
    	case 10:
    		
    		// A "toLogin" extra names the account to switch to. If that account exists, its
    		// credentials replace accountData and a fresh login starts. Otherwise control falls
    		// into default.
    		if(data != null && data.hasExtra("toLogin")) {        		
    			NotificationWidget.broadcastMessageCount(PocztaObsalix.this, data.getStringExtra("toLogin"), 0);
    			// Cleaning up notification.
    			NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
    			nm.cancel(0);
    			
    			database = AccountDatabase.getInstance(getApplicationContext());
    			AccountDatabase.Account account = database.getAccount(data.getStringExtra("toLogin")); 
    			if (account != null){
					accountData.setEmail(account.address);
					if (account.remember) {
						accountData.setPassword(account.password);
					} else {
						accountData.setPassword(database.getPassword(account.address));
						if("".equals(accountData.password)) {
							Intent intent = new Intent(PocztaObsalix.this, AccountEditor.class);
							intent.putExtra("toEdit", accountData.email);
							intent.putExtra("loginRequired", true);
							startActivityForResult(intent, 12);
							loggedIn = false;
							uid = null;
							break;
						}
					}
					
					// uid and loggedIn are reset so that extractUid captures the new account's uid
					// from the next page.
					loggedIn = false;
					uid = null;
					startWebView();
					break;
    			}    			
        	} 
        default:	    	
    		// Response -2 and RESULT_CANCELED mark the app closed and finish it. For example,
    		// backing out of an account screen ends the activity.
    		if(response == -2 || response == RESULT_CANCELED) {
    			GCMIntentService.setApplicationClosed(this, true);
    			finish();
    			break;
        	} 
    		
    		database = AccountDatabase.getInstance(getApplicationContext());
    		AccountDatabase.Account account = null;
        	// Nothing changes when the user is already logged in and the current account still
        	// exists. Otherwise the fallback order is the default account, then the secondary
        	// account, then a screen: AccountEditor as request 11 when no accounts are stored,
        	// finishing on response -3, or else the account manager.
        	if(!loggedIn || database.getAccount(accountData.email) == null) {
        		account = database.getDefaultAccount();
        		if(account == null) {
        			account = database.getSecondaryAccount();
        			if (account == null) {
        				if(database.getAccountCount() == 0) {
        					startActivityForResult(new Intent(PocztaObsalix.this, AccountEditor.class), 11);
        				} else {
        					if(response == -3) {
        						GCMIntentService.setApplicationClosed(this, true);
        						finish();
        						break;
        					} else {
        						startActivityForResult(new Intent(PocztaObsalix.this, AccountMgr.class), 10);
        					}
        				}
        				uid = null;
            			loggedIn = false;
            			webView.clearHistory();
            			break;
        			}
        		}
        		
    			// The same password rules as in onCreate apply: a remembered password is used
    			// directly, and an empty stored password sends the user to the editor instead of
    			// logging in.
    			accountData.setEmail(account.address);
    			if (account.remember) {
    				accountData.setPassword(account.password);
    			} else {
    				accountData.setPassword(database.getPassword(account.address));
    				if("".equals(accountData.password)) {
    					Intent accountEditor = new Intent(PocztaObsalix.this, AccountEditor.class);
    					accountEditor.putExtra("toEdit", accountData.email);
    					accountEditor.putExtra("loginRequired", true);
    					startActivityForResult(accountEditor, 12);
    					uid = null;
    					loggedIn = false;
    					break;
    				}
    			}

				uid = null;
    			loggedIn = false;
    			startWebView();
			}

    		break;
    	
    	// Odpowiedzię intencji wyboru pliku.
    	case 30:
        	if (response == RESULT_OK && data != null){
				Uri uri = data.getData();
					
				if (uri != null) 
				{
					ProviderUri source = null;
					String path = null;
					String filename = null;
					try {
						// The DATA column gives a file path when the provider has one. Otherwise
						// the URI's own path is used.
						Cursor cursor = getContentResolver().query(uri, new String[] { MediaStore.Images.ImageColumns.DATA }, null, null, null);
					    if (cursor != null) {
					        if (cursor.moveToFirst()) {
					            path = cursor.getString(0);
					        }
					        cursor.close();
					    }
					    
				    	if(path == null) 
				    		path = uri.getPath();
				    	
						// Any URI starting with "content", and any failure above, ends in the
						// catch branch. There the file is read through ProviderUri under its
						// display name. Other URIs get the filename "file" and are read by path.
						if(uri.toString().startsWith("content"))
							throw new Exception("Fake Exception");
						
				    	filename = "file";
					} catch (Exception e) {
				    	// Dla plików chmurowych.
						Cursor cursor = getContentResolver().query(uri, new String[] { MediaStore.Images.ImageColumns.DISPLAY_NAME }, null, null, null);
					    if (cursor != null) {
					        if (cursor.moveToFirst()) {
					            filename = cursor.getString(0);
					        }
					        cursor.close();
					    }
					    
					    source = new ProviderUri(getContentResolver(), uri);
					} 
					
					// Files inside the app's own data directory are not uploaded. Content sources
					// with no resolvable path skip this check.
					if (path != null && isPrivateFile(path)) {
						return;
					}
					
					synchronized (attachmentTasks) {
						UploaderThread threadTask = new UploaderThread(this, path, source, filename);
						// The uploading message is posted only for the first task in the list, so
						// several picks share one dialog. Checking and adding under the lock keeps
						// that decision consistent with other threads that use the list.
						if(attachmentTasks.size() == 0) {
							handler.sendEmptyMessage(1);
						}
						attachmentTasks.add(threadTask);
						threadTask.start();
					}
	        	}
    		}
        	break;
    	}
    }

	/**
	 * Wywoływanie nowej instancja interfejsu użytkownika.
	 */
    public final void startWebView() {
		// Both email and password must be non-empty. Otherwise nothing happens and the WebView
		// keeps its current page.
		if (!accountData.email.equals("") && !accountData.password.equals(""))
		{
			webView.setVisibility(WebView.INVISIBLE);
			webView.clearHistory();
			setTitle(R.string.strAppName);
			clearCookies();

			WebSettings webSettings = webView.getSettings();
			webSettings.setJavaScriptEnabled(true);
			webSettings.setAppCacheEnabled(true);
			webSettings.setSavePassword(false);
			webSettings.setDomStorageEnabled(true);

			// The action and scheme of the activity's intent are read, with null replaced by "" so
			// that equals can be called on them.
			String _action = "";
			if (getIntent().getAction() != null) {
				_action = getIntent().getAction();
			}

			String _scheme = "";
			if (getIntent().getScheme() != null) {
				_scheme = getIntent().getScheme();
			}

			String refererUrl = "http%3A%2F%2Fpoczta.obsalix.pl";

			// A pending share or mailto adds "composemail" to the referer.
			if (_action.equals(Intent.ACTION_SEND) ||
					(_action.equals(Intent.ACTION_VIEW) && _scheme.equals("mailto"))) {
				refererUrl += "composemail";
			}

			// These ampersands are not encoded, so mobileMail and isMobileApp reach the server as
			// separate form fields, not as part of referer.
			refererUrl += "&mobileMail=1&isMobileApp=1";

			String postData = "referer=" + refererUrl +
					"&email=" + URLEncoder.encode(accountData.email) +
					"&pass=" + URLEncoder.encode(accountData.password) +
					"&subLogin=Zaloguj&dest=http%3A%2F%2Fpoczta.obsalix.pl/touch/";

			webView.postUrl("https://logowanie.obsalix.pl/poczta/zaloguj", EncodingUtils.getBytes(postData, "BASE64"));

			Log.d("PocztaObsalix/PocztaObsalix/startWebView", "startWebView");
			// On every posted login, the credentials are stored and the device is registered
			// through GCMIntentService.
			GCMIntentService.saveCredentials(PocztaObsalix.this, accountData.email, accountData.password);
			GCMIntentService.registerDevice(PocztaObsalix.this, null);
		}
    }
    
    /**
     * Sprawdza, czy plik leży w prywatnym katalogu danych aplikacji.
     *
     * @param path Ścieżka pliku.
     */
    private boolean isPrivateFile(String path) {
    	try {
    		// Both paths are canonicalized, so ".." parts and symbolic links are resolved before
    		// the comparison. The separator suffix stops a sibling directory from matching.
    		// Example with dataDir "/d/app": "/d/app/../app/f" becomes "/d/app/f" and counts as
    		// private, while "/d/appx/f" does not.
    		String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
    		String canonical = new File(path).getCanonicalPath();
    		return canonical.equals(dataDir) || canonical.startsWith(dataDir + File.separator);
    	} catch (IOException e) {
    		// If canonicalization fails, the file is treated as private and is not uploaded.
    		return true;
    	}
    }
    
    private void clearCookies() {
		// createInstance must run before CookieSyncManager.getInstance. Three fixed cookies are
		// set for both the dotted and the bare domain and then flushed with sync; no existing
		// cookie is removed.
		CookieSyncManager.createInstance(this);
    	CookieManager.getInstance().setCookie(".obsalix.pl", "inpl_cookie=1");
    	CookieManager.getInstance().setCookie(".obsalix.pl", "inpl_mail_cac=1");
    	CookieManager.getInstance().setCookie(".obsalix.pl", "in-mobile-app=2");
    	CookieManager.getInstance().setCookie("obsalix.pl", "inpl_cookie=1");
    	CookieManager.getInstance().setCookie("obsalix.pl", "inpl_mail_cac=1");
    	CookieManager.getInstance().setCookie("obsalix.pl", "in-mobile-app=2");
    	CookieSyncManager.getInstance().sync();
    }
    
    /**
	 * Wyciąga uid przypisany do użytkownika, jeśli jeszcze nie został znaleziony.
	 * 
	 * @param urlString Adres url zawierający uid.
	 */
    public final void extractUid(String urlString) {
    	// Only the first match is kept, and later URLs are ignored until uid is set back to null.
    	// The greedy prefix picks the last "uid=" or "uid," that is followed by letters or digits;
    	// for example, ".../getmails,fid,1,uid,Ab3" gives "Ab3".
    	if(uid == null) {
    		String uidPattern = "^.*uid[=,]([a-zA-Z0-9]+).*$";
        	Matcher m = Pattern.compile(uidPattern).matcher(urlString);
    		if(m.matches()) {
    			uid = m.group(1);
    		}
    	}
    }

	@Override
	public final void onNoUpdate() {
		// On a fresh start, this call posts the first login.
		startWebView();
	}

	@Override
	public final void onDialogDismissed() {
		// Dismissing the update dialog closes the whole app: it marks the app closed, finishes and
		// exits the process.
		GCMIntentService.setApplicationClosed(this, true);
		finish();
		System.exit(0);
	}

	@Override
	public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Codes 32 and 31 match the requests made in startDownloadService and pickAttachment. On a
		// grant, the action runs again with false so the permission is not asked for twice. A
		// denial, or an empty result array, does nothing.
		if (requestCode == 32) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startDownloadService(false);
			}
		}
		else if (requestCode == 31) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				pickAttachment(false);
			}
		}
	}

	/**
	 * Metoda wada załącznik do wysłania.
	 *
	 * @param requestPermission - czy prosic użytkownika o udzielenie pozwoleń
	 */
	public final void pickAttachment(boolean requestPermission) {
		boolean ok = true;

		if (requestPermission) {
			// Runtime permissions are checked only above Lollipop MR1. Older releases grant them
			// at install time.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
				if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
					ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, 31);
					ok = false;
				}
			}
		}

		if (ok) {
			// Wywołanie wybieracza pliku (o ile nie został wcześniej przekazany w intencji)
			if (Intent.ACTION_SEND.equals(getIntent().getAction())) {
				// The action is switched to ACTION_VIEW first, so the shared streams are used only
				// once. Each Uri goes straight into onActivityResult as request 30, skipping the
				// file picker.
				getIntent().setAction(Intent.ACTION_VIEW);
				Object obj = getIntent().getExtras().get(Intent.EXTRA_STREAM);

				if (obj instanceof Uri) {
					onActivityResult(30, RESULT_OK, new Intent(Intent.ACTION_SEND, (Uri) obj));
				}
				else if (obj instanceof ArrayList) {
					for (Uri uri : (ArrayList<Uri>) obj) {
						onActivityResult(30, RESULT_OK, new Intent(Intent.ACTION_SEND, uri));
					}
				}
			}
			else {
				// The chooser's result also returns as request 30, so picked files and shared
				// files end in the same upload path.
				Intent sendIntent = new Intent(Intent.ACTION_GET_CONTENT);

				sendIntent.addCategory(Intent.CATEGORY_OPENABLE);
				sendIntent.setType("*/*");

				startActivityForResult(Intent.createChooser(sendIntent, "Wybierz \u017ar\u00f3d\u0142o"), 30);
			}
		}
	}

	/**
	 * Metoda uruchamia usługę pobierania załącznika.
	 *
	 * @param requestPermission - czy prosic użytkownika o udzielenie pozwoleń
	 */
	public final void startDownloadService(boolean requestPermission) {
		boolean ok = true;

		if (requestPermission) {
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
				if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
					ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 32);
					ok = false;
				}
			}
		}

		if (ok) {
			// accountData, including the url set by the download listener, is put into the intent
			// under "DATA". The same intent object is reused, so each start replaces that extra.
			downloadServiceIntent.putExtra("DATA", accountData);
			PocztaObsalix.this.startService(downloadServiceIntent);
		}
	}

	/**
	 * Metoda wylogowywuje użytkownika z systemu i przywraca do początkowego interfejsu użytkownika.
	 */
	public final void logOut() {
		GCMIntentService.removeAccount(this, accountData.email);
		// The account manager's result returns as request 10, and onActivityResult decides which
		// account logs in next.
		startActivityForResult(new Intent(activity, AccountMgr.class), 10);
		webView.clearView();
		webView.clearHistory();
		webView.clearCache(true);
		// A fresh SessionInfo drops the old email and password, so a later startWebView cannot
		// post them again.
		accountData = new SessionInfo();
		loggedIn = false;
		uid = null;
	}

	@Override
	public void openOptionsMenu() {
		Configuration config = getResources().getConfiguration();
		// On screens bigger than large, the layout is reported as large only for the duration of
		// the super call and then restored. This shared configuration object is changed only for
		// that moment.
		if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_LARGE) {
			int originalScreenLayout = config.screenLayout;
			config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
			super.openOptionsMenu();
			config.screenLayout = originalScreenLayout;
		} else {
			super.openOptionsMenu();
		}
	}
}
