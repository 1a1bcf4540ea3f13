/*
 * Runs the reader app's main screen. It shows the book library with categories, handles login
 * through three routes, and provides reading tools inside an open book. The routes are a password
 * request, an e-mail-first flow that reveals the password step only for an enabled account, and a
 * web login that returns a token in a redirect URL. init() builds the views, the full-text cache
 * database, Library and BookBrowser, then applies cached categories and settings from data2DB so
 * the screen works offline. Network callbacks then refresh settings and categories from the API
 * and drain a persistent queue of API calls. State is shared through static fields read by the
 * adapters and by other classes, and the loginInProgress flag keeps the login, logout and
 * web-login handlers from running twice at once.
 */
package com.alnelia.publi;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.util.ArrayMap;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.alnelia.publi.pdf.PDFPageView;
import com.alnelia.publi.pdf.PDFReaderView;
import com.alnelia.publi.pdf.ccPDF.ccPage;

import java.text.MessageFormat;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the network listener so connectivity changes can refresh server settings, resend
 * queued API calls and switch the top bar between online and offline layouts.
 */
public class Publi extends Activity implements NetworkStateReceiver.NetworkStateReceiverListener {

	/**
	 * Set in onCreate so static helpers such as tokenLogout, and other classes, reach the live
	 * activity; the login callback tests it for null before doing any work.
	 */
	public static Publi activity;
	Library library;
	EditText searchField;
	public BookBrowser browser;
	/**
	 * Walk state for setSelectedCategories: true while the recursion is inside the chosen
	 * category's subtree, so every id visited there is collected; it is switched off again when
	 * the walk leaves that category.
	 */
	private boolean currentCategoryFound = false;
	/**
	 * Id of the category picked in the categories popup; 0 means all categories, and negative ids
	 * are the built-in free, paid and demo groups that loadDBCategories adds in front of the
	 * server's list.
	 */
	public static int currentCategoryID = 0;
	/**
	 * Filled by setSelectedCategories with the chosen category id followed by every id nested
	 * below it; cleared each time the selection changes, and left empty when all categories are
	 * selected.
	 */
	public static ArrayList<Integer> selectedCategories = new ArrayList<Integer>();
	public static boolean BOOKS_ARE_ENCRYPTED;
	public static boolean IS_DEMO;
	public static boolean IS_TESTING;
	/**
	 * Category tree as JSON objects with id, name, subcategories and booksCount; rebuilt by
	 * loadDBCategories from the cached server list plus the built-in entries, and read by
	 * CategoriesAdapter and the top bar.
	 */
	public static JSONArray categories;
	/**
	 * The three login options below come from the server, are stored as strings in data2DB and are
	 * copied here by updateClientSettings; they decide which controls the login dialog and the top
	 * bar show.
	 */
	public static boolean showSignin = false;
	public static boolean showRegistration = false;
	public static boolean shibbolethAllowed = false;
	/**
	 * Saved library path from the server settings; the web login URL is built from the stored copy
	 * in data2DB rather than from this field.
	 */
	public static String libraryUrl;
	/**
	 * Boxed so that null means no setting has been saved yet; the forgotten-password button
	 * appears only when the value is non-null and true.
	 */
	private static Boolean forgottenPassword;
	private int loginTouchCounter = 0;
	private long loginLastTouch;
	/**
	 * Fonts keyed by asset path, created on the first request in loadTypeface and cleared when a
	 * book is closed with the back button.
	 */
	private static HashMap<String, Typeface> typefaces;
	private AdvancedPopupMenu lastPopupMenu;
	private AdvancedPopupMenu2 lastCategoriesMenu;
	private Dialog loginDialog;
	private AlertDialog shareDialog;
	private AlertDialog citationDialog;
	/**
	 * Key-value persistence used for login data, client settings, the category JSON and queued
	 * APICall objects.
	 */
	public Data2DB data2DB = new Data2DB(this);
	/**
	 * Time in ms of the first resume or of the last periodic library refresh; onResume refreshes
	 * the books when more than 30 minutes have passed since it.
	 */
	private long lastRefreshTimestamp = 0l;
	/**
	 * Pending API calls, each also saved in data2DB so they survive a restart; popAPICallsQueue
	 * sends them one at a time, always from index 0.
	 */
	ArrayList<APICall> apiCallsQueue = new ArrayList<APICall>();
	/**
	 * True while a queued call is in flight, so a second popAPICallsQueue call starts no parallel
	 * request and the order of the queue is kept.
	 */
	boolean apiCallQueueInProgress = false;
	/**
	 * Orientation seen by the last onConfigurationChanged; the PDF view is refreshed only when a
	 * new configuration differs from it.
	 */
	int lastOrientation = 0;
	private NetworkStateReceiver networkStateReceiver;
	/**
	 * 1 when online, 0 when offline; updated by the two network callbacks and turned into the
	 * boolean passed to manageTopButtons.
	 */
	private int lastNetworkState = 1;
	/**
	 * use_cogy_api comes from a resource; use_cogy_dialog is true while the login dialog is at its
	 * e-mail-only step and false once the password step is reached.
	 */
	public static boolean use_cogy_api = false;
	protected static boolean use_cogy_dialog = false;
	/**
	 * Either "1" or "2", as set by setCategory_MobileTabletSwitch; static so the phone-switch
	 * choice survives between openings of the categories popup.
	 */
	static String category_mobileSwitcherState = "2";
	private View btn_category_mobile;
	private View btn_category_tablet;
	/**
	 * Guard against repeated taps: set when a login, logout or web login starts, and cleared by
	 * each outcome handler and when the login dialog is dismissed.
	 */
	private boolean loginInProgress;
	/**
	 * Helper for the on-device full-text cache database; created in init, so the network callbacks
	 * treat null as a sign that init has not run yet.
	 */
	private SQLiteOpenHelper DBSearchCache;
	/**
	 * Memo from list position to category object, filled by getCategoryAtIndex; it is cleared
	 * whenever the categories or the filter change, because both shift every position.
	 */
	private static HashMap<Integer,JSONObject> categoryIndexCache = new HashMap<Integer,JSONObject>();
	/**
	 * Listeners asked in registration order before the back action runs; the list is created on
	 * the first registration.
	 */
	private ArrayList<OnBackListener> onBackListeners;


	@Override
	protected void attachBaseContext(Context base) {
		// Wraps the base context with the enabled language before anything reads resources, so
		// every getString in this activity returns text in that language.
		super.attachBaseContext(ConfigurationWrapper.wrap(base,LangUtil.getInstance().getEnabledLang(base)));
	}



	@Override
	public void onCreate(Bundle b) {
		super.onCreate(b);
		// Assigned first so static helpers see this instance; currentCategoryID is reset because
		// static fields outlive a previous activity instance in the same process.
		activity = this;
		currentCategoryID = 0;
		
		// Below KitKat a non-cancelable alert is shown whose only button finishes the activity;
		// setup still continues behind the alert.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
		{
			AlertDialog alertDialog = new AlertDialog.Builder(Publi.this).create();
			alertDialog.setCancelable(false);
			alertDialog.setTitle(getString(R.string.alert_title_unsupported));
			// MessageFormat fills the device's SDK level into the first placeholder and the KitKat
			// level into the second.
			alertDialog.setMessage(MessageFormat.format(getString(R.string.alert_message_unsupported),Build.VERSION.SDK_INT,Build.VERSION_CODES.KITKAT));
			alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.button_positive), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
				finish();
				}
			});
			alertDialog.show();
		}
		
		// The library screen starts locked to portrait; toggleAutorotate lets an open book follow
		// the sensor.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// Runs before init so use_cogy_api and use_cogy_dialog are known before any login UI is
		// built.
		initCogy();
		
		// With a splash screen, init is scheduled 3 seconds later by showSplashScreen; without one
		// it runs now, so init runs exactly once either way.
		if(!showSplashScreen()) {
			init();
		}
		
		// The receiver is only created here; onResume registers it and onPause unregisters it, so
		// callbacks arrive only while the activity is in the foreground.
		networkStateReceiver = new NetworkStateReceiver();
		networkStateReceiver.addListener(this);
	}
	/**
	 * true lets the screen follow the sensor in every orientation; false locks it back to
	 * portrait.
	 */
	public void toggleAutorotate(boolean toggleON){
		if(toggleON) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
		}
		else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	/**
	 * Returns true when init has been posted for later, which tells onCreate not to call it
	 * itself.
	 */
	public boolean showSplashScreen() {
		if(getResources().getBoolean(R.bool.show_splash_screen)) {
			setContentView(R.layout.splashscreen);
			// The Handler is bound to the main looper, so init later runs on the UI thread and
			// replaces the splash layout.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					init();
				}
			}, 3000);
			return true;
		}
		return false;
	}

	private void init() {

		// Replaces the splash layout; every findViewById in this method and in later handlers
		// relies on the main layout being set.
		setContentView(R.layout.main);

		if(getResources().getBoolean(R.bool.show_library_bg_image)) findViewById(R.id.library_bg_image).setVisibility(View.VISIBLE);

		// Opens the database named "db" at version 1; raising the version number drops the cache
		// table and recreates it through onUpgrade.
		DBSearchCache = new SQLiteOpenHelper(this ,"db", null, 1) {

			@Override
			public void onCreate(SQLiteDatabase db) {
				// An FTS3 virtual table lets page text be searched with full-text queries; each
				// row ties cached text to a department, book and page id.
				db.execSQL("CREATE VIRTUAL TABLE cache USING FTS3(id INTEGER, department_id INTEGER, book_id INTEGER, page_id INTEGER, fulltext_cache TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				db.execSQL("DROP TABLE IF EXISTS cache");
				onCreate(db);
			}

		};

		// A saved token is restored only when the stored settings allow web login;
		// checkToken(true) then verifies it online and logs out without a prompt if the server
		// rejects it.
		if(data2DB.load("token") != null && data2DB.load("shibbolethAllowed").equals("true")) {
			API.setUserToken(data2DB.load("token"));
			checkToken(true);
		}

		// Library must exist before loadDBCategories, which scans its books to decide which
		// built-in categories to offer.
		library = new Library(this, 1, DBSearchCache);
		browser = ((BookBrowser)findViewById(R.id.book_browser));
		browser.setCurrentHighlightColor(Color.RED);
		browser.setChapterSlider((BookChapterSlider)findViewById(R.id.browser_bottom_slider));
		browser.setDBSearchCache(DBSearchCache);
		// Cached categories and settings are applied first so the screen is usable offline; the
		// network callbacks refresh both later.
		loadDBCategories();
		updateClientSettings();

		// The about popup gets side margins of 15% of the display width and top and bottom margins
		// of 18% of its height; on 1080x1920 that is 162 px and 345 px.
		RelativeLayout.LayoutParams replp = (RelativeLayout.LayoutParams) findViewById(R.id.about_popup_inner).getLayoutParams();

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		replp.leftMargin = (int)(display.getWidth() * 0.15);
		replp.rightMargin = (int)(display.getWidth() * 0.15);
		replp.topMargin = (int)(display.getHeight() * 0.18);
		replp.bottomMargin = (int)(display.getHeight() * 0.18);
		// If the package lookup fails, the version label keeps the text from the layout.
		try {
			PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(),0);
			((TextView)findViewById(R.id.version)).setText(MessageFormat.format(getString(R.string.about_version), pinfo.versionName, pinfo.versionCode));
		}
		catch(Exception e) {
		}

		// Displays narrower than 500 px get 15 sp titles and a 20 px left margin for the app name
		// so the header fits.
		if(display.getWidth() < 500) {
			((TextView) findViewById(R.id.app_name)).setTextSize(15);
			((RelativeLayout.LayoutParams) findViewById(R.id.app_name).getLayoutParams()).leftMargin = 20;
			((TextView) findViewById(R.id.about_title)).setTextSize(15);
		}
		
		// Calls left over from earlier runs are restored from data2DB and sent at once when
		// online; offline, popAPICallsQueue leaves them queued.
		apiCallsQueue = (ArrayList<APICall>) data2DB.load(APICall.class);
		popAPICallsQueue();

		// An empty title resource keeps the layout's default app name.
		String title = getString(R.string.library_title);
		if(title != null && title.length() > 0) {
			((TextView)findViewById(R.id.app_name)).setText(title);
		}

		findViewById(R.id.library_bg_side_shadows).setVisibility(getResources().getBoolean(R.bool.show_library_side_shadows) ? View.VISIBLE : View.GONE);
		findViewById(R.id.library_bg_top_shadow).setVisibility(getResources().getBoolean(R.bool.show_library_top_shadow) ? View.VISIBLE : View.GONE);
		findViewById(R.id.library_title_background_image).setVisibility(getResources().getBoolean(R.bool.show_library_title_bg_image) ? View.VISIBLE : View.GONE);

		// Sets the user icon to match the login state restored above.
		onLoginChanged();
	}

	/**
	 * -1 keeps the current library section after login.
	 */
	public void openLogin(View view) {
		openLogin(view,-1);
	}

	/** Open login popup
	 * @param switchToAfterLogin view to which will app switch after login. Available values: -1(dont switch))
	 */
	public void openLogin(View view, int switchToAfterLogin) {
		openLogin(view, switchToAfterLogin,null);
	}

	/**
	 * Builds the login dialog; only one exists at a time, since a non-null loginDialog returns
	 * early and the dismiss listener clears it. Logged in, it shows the username and logout; in
	 * API mode it shows username, password and, if allowed, the web login button; in e-mail-first
	 * mode it shows only the e-mail field and the optional forgotten-password button.
	 * switchToAfterLogin 0 opens publications and 1 the user's library; the click listener is
	 * fired after a successful login.
	 */
	public void openLogin(final View view,final int switchToAfterLogin,final View.OnClickListener bookClickListenerToFireAfterLogin) {
		if (loginDialog != null) {
			return;
		}
		loginDialog = new Dialog(this, R.style.Theme_Full_Dialog);
		loginDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		loginDialog.setCancelable(true);
		loginDialog.setContentView(R.layout.login_popup);
		final EditText login = (EditText) loginDialog.findViewById(R.id.login_username);
		final EditText password = (EditText) loginDialog.findViewById(R.id.login_password);

		loginDialog.findViewById(R.id.popup_logo).setVisibility(activity.getResources().getBoolean(R.bool.show_popups_logo) ? View.VISIBLE : View.GONE);

		loginDialog.findViewById(R.id.login_sendPubliEmail_btn).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view){
				sendPubliEmail(view);
			}
		});
		
		// A user counts as logged in only with a token and a non-empty stored username; the same
		// test drives the user icon in onLoginChanged.
		if(API.isLogged() && data2DB.load("username") != null && data2DB.load("username").length() > 0) {

			((TextView) loginDialog.findViewById(R.id.logged_username)).setText(data2DB.load("username"));
			loginDialog.findViewById(R.id.logged_username).setVisibility(View.VISIBLE);
			loginDialog.findViewById(R.id.logged_username_title).setVisibility(View.VISIBLE);
			loginDialog.findViewById(R.id.logout_btn).setVisibility(View.VISIBLE);

			login.setVisibility(View.GONE);
			password.setVisibility(View.GONE);
			loginDialog.findViewById(R.id.login_btn).setVisibility(View.GONE);
		}
		else if(!use_cogy_api) {
			// PUBLIAPI login
			loginDialog.findViewById(R.id.logged_username).setVisibility(View.GONE);
			loginDialog.findViewById(R.id.logged_username_title).setVisibility(View.GONE);
			loginDialog.findViewById(R.id.logout_btn).setVisibility(View.GONE);

			login.setVisibility(View.VISIBLE);
			password.setVisibility(View.VISIBLE);
			loginDialog.findViewById(R.id.login_btn).setVisibility(View.VISIBLE);

			// The web login button is wired only here, when the server settings allow it.
			if(shibbolethAllowed) {
				loginDialog.findViewById(R.id.shibbolet_btn).setVisibility(View.VISIBLE);
				loginDialog.findViewById(R.id.shibbolet_btn).setOnClickListener(new onClickShibbolet());
			}
		}
		else {
			//COGY API login
			if(data2DB.load("usernameCogy") != null && data2DB.load("usernameCogy").length() > 0) {
				((EditText) loginDialog.findViewById(R.id.login_username)).setText(data2DB.load("usernameCogy"));
			}
			// The password field stays hidden until CogyLogin finds an enabled account and reveals
			// it.
			loginDialog.findViewById(R.id.login_password).setVisibility(View.GONE);
			if(forgottenPassword != null && forgottenPassword) {
				loginDialog.findViewById(R.id.forgotten_password_btn).setVisibility(View.VISIBLE);
				loginDialog.findViewById(R.id.forgotten_password_btn).setOnClickListener(new COGY_forgotten_password(loginDialog, this));
			}
		}

		// Applied after whichever branch ran: with sign-in turned off but web login allowed, the
		// username, password and login button are hidden so only the web login remains.
		if(!showSignin && shibbolethAllowed) {
			login.setVisibility(View.GONE);
			password.setVisibility(View.GONE);
			loginDialog.findViewById(R.id.login_btn).setVisibility(View.GONE);
		}

		loginDialog.show();

		loginDialog.findViewById(R.id.login_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps are ignored while an attempt is pending; each outcome path and the dialog's
				// dismissal clear the flag.
				if (loginInProgress) return;
				loginInProgress = true;
				// Re-enables the username field that CogyLogin disables when it moves to the
				// password step.
				loginDialog.findViewById(R.id.login_username).setEnabled(true);
				// The old token is dropped and the typed credentials are written to data2DB before
				// either login route runs, so both routes read them from storage.
				API.resetUserToken();
				data2DB.save("username", login.getText().toString());
				data2DB.save("password", password.getText().toString());
				onLoginChanged();
				// At the e-mail-only step just the e-mail is checked by CogyLogin; once that step
				// sets use_cogy_dialog to false, the next tap goes to PubliLogin with the
				// password.
				if (use_cogy_api && use_cogy_dialog) {
					data2DB.save("usernameCogy", login.getText().toString());
					CogyLogin(v);
				} else {
					PubliLogin(v, password.getText().toString(), switchToAfterLogin, bookClickListenerToFireAfterLogin);
				}
			}
		});

		loginDialog.findViewById(R.id.logout_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Shares the login guard so the logout confirmation cannot be opened twice.
				if(loginInProgress) return;
				loginInProgress = true;

				final AlertDialog logoutConfirmation = new AlertDialog.Builder(Publi.this).create();
				logoutConfirmation.setCancelable(true);
				logoutConfirmation.setTitle(getString(R.string.logout_title));
				logoutConfirmation.setCanceledOnTouchOutside(false);
				logoutConfirmation.setMessage(getString(R.string.logout_message));
				logoutConfirmation.setButton(getString(R.string.button_cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								logoutConfirmation.dismiss();
								loginInProgress = false;
							}
						});
				// With the logout_password_confirmation resource set, the account password must be
				// confirmed first and the guard stays set until that dialog's outcome; otherwise
				// logout happens at once.
				logoutConfirmation.setButton2(getString(R.string.button_logout),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								logoutConfirmation.dismiss();
								if (getResources().getBoolean(R.bool.logout_password_confirmation)) {
									showLogoutPasswordDialog();
								} else {
									logout();
									if (loginDialog != null) {
										loginDialog.cancel();
									}
									loginInProgress = false;
								}
							}
						});
				logoutConfirmation.show();
			}
		});

		// Cancel only dismisses; the dismiss listener below clears the field and the guard.
		loginDialog.findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loginInProgress = false;
				loginDialog.dismiss();
			}
		});

		try {
			PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			((TextView) loginDialog.findViewById(R.id.app_version)).setText(MessageFormat.format(getString(R.string.about_version), pinfo.versionName, pinfo.versionCode));
		} catch (Exception e) {
		}

		// Runs on dismiss and on cancel: clears loginDialog so openLogin works again, releases the
		// guard and re-reads the mode, which returns use_cogy_dialog to true when no one is logged
		// in.
		loginDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				loginDialog = null;
				loginInProgress = false;
				initCogy();
			}
		});
	}

	/**
	 * First step of the e-mail-first login: asks the server about the stored username and acts
	 * only when status is "Ok" and the dialog is still open. "NotInSystem" offers registration in
	 * the web view, "Disabled" offers activation, and "Enabled" reveals the password field and
	 * locks the e-mail; other statuses leave the dialog as it is.
	 */
	public void CogyLogin(final View v) {
		APICogy.getUserInfo(data2DB.load("username"), new URLData.JSONResponse() {
			@Override
			public void onResult(JSONObject result) {
				if (result != null && result.has("status") && result.optString("status", "").equals("Ok")) {
					if (loginDialog != null) {
						String userstat = result.optString("userStatus","");
						if(userstat.equals("NotInSystem")) {
							final AlertDialog alert = new AlertDialog.Builder(Publi.this).create();
							alert.setCancelable(true);
							alert.setCanceledOnTouchOutside(true);
							alert.setTitle("");
							alert.setMessage(getString(R.string.cogy_alert_msg_mailnotexists));
							alert.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.button_newregister),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											loginDialogShowWebView(v, APICogy.getWebCreateAccURL(), new WebViewClient());
										}
									});
							alert.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.button_close), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									alert.dismiss();
								}

							});
							// However the not-registered alert closes, the guard is released so
							// login can be tried again.
							alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface dialog) {
									loginInProgress = false;
								}

							});
							alert.show();
						}
						if(userstat.equals("Disabled")) {
							final AlertDialog alert = new AlertDialog.Builder(Publi.this).create();
							alert.setCancelable(true);
							alert.setCanceledOnTouchOutside(true);
							alert.setTitle("");
							alert.setMessage(getString(R.string.cogy_alert_msg_mailnotactivated));
							alert.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.button_activateaccount),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											final AlertDialog adialog = new AlertDialog.Builder(Publi.this).create();
											adialog.setCancelable(false);
											adialog.setCanceledOnTouchOutside(false);
											adialog.setTitle("");
											// The activation message is followed by
											// APICogy.API_URL; closing this dialog releases the
											// guard.
											adialog.setMessage(getString(R.string.cogy_alert_msg_activationdone) + APICogy.API_URL);
											adialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.button_close), new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													adialog.dismiss();
													loginInProgress = false;
												}
											});
											adialog.show();

										}
									});
							// Closing the account-disabled alert releases the guard; the
							// activation path releases it when its own dialog closes.
							alert.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.button_close), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									loginInProgress = false;
									alert.dismiss();
								}

							});
							alert.show();
						}
						if(userstat.equals("Enabled")) {
							// With the flag off, the next login tap takes the password route
							// through PubliLogin.
							use_cogy_dialog = false; // now ask for password
							loginInProgress = false;
							loginDialog.findViewById(R.id.login_password).setVisibility(View.VISIBLE);
							loginDialog.findViewById(R.id.login_password).requestFocusFromTouch();
							loginDialog.findViewById(R.id.login_username).setEnabled(false);
						}
					}
				}
			}
		});
	}
	
	/**
	 * Overload with no click to replay after login.
	 */
	public void PubliLogin(final View view,String password, final int switchToAfterLogin) {
		PubliLogin(view,password,switchToAfterLogin,null);
	}
	
	/**
	 * Password login: requests the user info with the credentials already stored, then branches on
	 * API.isLogged. On success it stores the user's id and e-mail, uses the e-mail as the
	 * username, refreshes books, sends queued calls, closes the dialog and replays the pending
	 * book click. On failure it clears the stored credentials and shows a toast. Both cases
	 * release the guard, update the icon and open the requested section.
	 */
	public void PubliLogin(final View view,final String password, final int switchToAfterLogin,final View.OnClickListener bookClickListenerToFireAfterLogin) {
		
		API.request("/api/user/info", null, new URLData.JSONResponse() {
			@Override
			public void onResult(JSONObject result) {
				// Skips all work when no activity instance has been registered.
				if(activity == null) return;

				if(API.isLogged()) {
					// The stored username and password are cleared first, so a reply without a
					// user object leaves no credentials behind.
					data2DB.save("username", null);
					data2DB.save("password", null);

					if(result != null && result.has("user")) {
						JSONObject user = result.optJSONObject("user");
						if(user != null) {
							// Concatenating with "" turns the int id into the String that data2DB
							// stores.
							data2DB.save("user_id", "" + user.optInt("id"));
							data2DB.save("user_email", "" + user.optString("email"));
							data2DB.save("username", "" + user.optString("email"));
							data2DB.save("password", password);
						}
					}

					library.updateBooks(false, false);
					popAPICallsQueue();

					if(loginDialog != null) {
						// Cancelling fires the dismiss listener, which clears loginDialog and the
						// guard.
						loginDialog.cancel();
					}
					
					if(bookClickListenerToFireAfterLogin != null) {
						bookClickListenerToFireAfterLogin.onClick(view);
					}
					
				}
				else {
					data2DB.save("username", null);
					data2DB.save("password", null);
					data2DB.save("user_id", null);
					Toast.makeText(Publi.this, R.string.login_failed, Toast.LENGTH_LONG).show();
				}

				loginInProgress = false;
				onLoginChanged();
				// 0 switches to publications and 1 to the user's library; -1 leaves the section
				// unchanged.
				if(switchToAfterLogin >=0 && switchToAfterLogin==0){ publications(view); }
				if(switchToAfterLogin >=0 && switchToAfterLogin==1){ library(view);     }
			}
		});

	}

	/**
	 * Called when the server rejects the token: if a username is stored, shows a notice whose only
	 * button logs out; static so code outside the activity can reach it through the activity
	 * field.
	 */
	public static void tokenLogout() {
		if(activity == null) return;

		String username = activity.data2DB.load("username");
		if(username != null && username.length() > 0) {
			final AlertDialog logoutConfirmation = new AlertDialog.Builder(activity).create();
			logoutConfirmation.setCancelable(true);
			logoutConfirmation.setTitle(activity.getString(R.string.logout_title));
			logoutConfirmation.setMessage(activity.getString(R.string.logout_error));
			logoutConfirmation.setButton(activity.getString(R.string.button_positive),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							activity.logout();
							logoutConfirmation.dismiss();
						}
					});
			logoutConfirmation.show();
		}
	}
	
	/**
	 * Confirms the account password before logging out: the typed value is checked with the stored
	 * username by the validate-credentials endpoint, a reply with status "ok" logs out, and any
	 * other reply shows an error and keeps the session.
	 */
	private void showLogoutPasswordDialog() {
		final EditText edittext = new EditText(this);
		
		LinearLayout.LayoutParams layParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		LinearLayout layout = new LinearLayout(this); 
		// 20 px padding on the sides and bottom of the password field.
		layout.setPadding(20, 0, 20, 20);
		layout.setLayoutParams(layParam);
		
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		edittext.setLayoutParams(lp);
		
		edittext.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		edittext.setHint("Heslo");
		edittext.setBackgroundColor(Color.parseColor("#ffffff"));
		layout.addView(edittext);
		
		final AlertDialog logoutDialog = new AlertDialog.Builder(this).create();
		logoutDialog.setTitle(getString(R.string.logout_title));
		logoutDialog.setMessage(getString(R.string.logout_message2));
		logoutDialog.setButton(getString(R.string.button_positive),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Both values are URL-encoded into the form body, so characters such as &
						// or = in a password do not split the fields.
						API.request("/api/user/validate-credentials/", "email=" + Uri.encode(data2DB.load("username")) + "&password=" + Uri.encode(edittext.getText().toString()), new URLData.JSONResponse() {
							@Override
							public void onResult(JSONObject result) {
								if (result == null || !"ok".equals(result.optString("status"))) {
									final AlertDialog alertDialog = new AlertDialog.Builder(Publi.this).create();
									alertDialog.setTitle(getString(R.string.title_error));
									alertDialog.setMessage(getString(R.string.logout_error_msg));
									// the login dialog stays open: its buttons work again
									loginInProgress = false;
									alertDialog.setButton(getString(R.string.button_positive),
											new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int which) {
													alertDialog.dismiss();
												}
											});
									alertDialog.show();
								} else {
									logout();
								}
								logoutDialog.dismiss();
							}
						});
						// The password dialog closes right away, before the server replies.
						logoutDialog.dismiss();
			        }
			    });
		logoutDialog.setView(layout);
        // Not cancelable, so the positive button is the only way out.
        logoutDialog.setCancelable(false);
		logoutDialog.show();
	}
	
	/**
	 * Clears the token and every stored identity value, refreshes the book list, leaves the user's
	 * library section when that section requires login, updates the icon and top buttons, closes
	 * the login dialog and re-reads the login mode.
	 */
	public void logout() {
		API.resetUserToken();

		data2DB.delete("username");
		data2DB.delete("password");
		data2DB.delete("user_id");
		data2DB.delete("user_email");
		data2DB.delete("token");

		library.updateBooks(false, false);
		// section 1 = my library
		if(getResources().getBoolean(R.bool.force_login_mylibrary) && library.getLibrarySection() == 1) {
			// publications does not use its view argument, so null is passed.
			publications(null);
		}

		onLoginChanged();

		if(loginDialog != null && loginDialog.isShowing()) {
			loginDialog.dismiss();
		}
		
		// The top bar depends on both login and network state, so it is redrawn after logout.
		manageTopButtons(lastNetworkState == 1 ? true : false);

		initCogy();
	}

	/** Inicializace COGY API, bool use_cogy_api urcuje jestli pouzivame globalne cogy, bool use_cogy_dialog .. jestli se pouziva tlacitko "cogy prihlaseni" **/
	public void initCogy(){
		// use_cogy_dialog is set true here when no one is logged in; CogyLogin clears it after the
		// e-mail step, and logout and the dialog's dismissal call this again to restore it.
		use_cogy_api = getResources().getBoolean(R.bool.use_cogy_api);
		if(use_cogy_api && !API.isLogged()){
			use_cogy_dialog = true;
		}
	}
	
	/**
	 * Loading settings from API (showSignin, shibbolethAllowed, libraryUrl, forgottenPassword)
	 */
	public void loadClientSettings() {
		// Values are stored as strings so updateClientSettings can read them back offline; missing
		// fields default to false or 0, and forgottenPassword is stored as the number's text.
		API.request("/api/client", null, new URLData.JSONResponse() {

			@Override
			public void onResult(JSONObject result) {
				if(result != null) {
					JSONObject data = result.optJSONObject("data");
					if(data != null) {
						data2DB.save("showSignin", String.valueOf(data.optBoolean("showSignin", false)));
						data2DB.save("showRegistration", String.valueOf(data.optBoolean("showRegistration", false)));
						data2DB.save("shibbolethAllowed", String.valueOf(data.optBoolean("shibbolethAllowed", false)));
						data2DB.save("libraryUrl", data.optString("libraryUrl"));
						data2DB.save("forgottenPassword", String.valueOf(data.optInt("forgottenPassword", 0)));
						updateClientSettings();
					}
				}
			}

		});

		// Categories are requested at the same time rather than after the settings reply, so the
		// two replies can arrive in either order.
		loadCategories();
	}

	/**
	 * Loading Categories from API (categories)
	 */
	public void loadCategories() {
		// Stores the server's category list: the first entry named like the local "all categories"
		// label is removed, because the popup adds its own "all" row at position 0. The list is
		// then cached in data2DB, rebuilt with the built-in entries and pushed to the UI.
		API.request("/api/categories", new URLData.JSONResponse() {
			@Override
			public void onResult(JSONObject json) {
				if (json != null) {
					JSONArray categories = json.optJSONArray("data");
					if (categories != null) {
						for(int i = 0; i < categories.length(); i++) {
							JSONObject c = categories.optJSONObject(i);
							if(c != null) {
								String name = c.optString("name");
								if(name != null && name.equals(getResources().getString(R.string.header_category_all))) {
									// Only the first match is removed; breaking right after remove
									// avoids walking indices that the removal shifted.
									categories.remove(i);
									break;
								}
							}
						}
						Publi.categories = categories;
						data2DB.save("categories", Publi.categories.toString());
						loadDBCategories();
						updateClientSettings();
					}
				}
			}

		});
	}

	/**
	 * Loading Categories from DB (categories) to array
	 */
	public void loadDBCategories() {
		// A missing or empty cache leaves the current categories untouched and only clears the
		// position memo.
		String data = data2DB.load("categories");
		if(data == null || data.equals("")) {
			categoryIndexCache.clear();
			return;
		}
		
		try {
			// The server categories are copied out first so the array can be rebuilt with the
			// built-in entries in front.
			ArrayList<JSONObject> array = new ArrayList<JSONObject>();
		    categories = new JSONArray(data);
		    for(int i=0; i < categories.length(); i++) {
		    	array.add((JSONObject)categories.get(i));
		    }
		    categories = new JSONArray();
		    
		    // Scans the books once to see whether free, paid and demo books exist; the loop stops
		    // as soon as all three are found.
		    ArrayList<Book> books = library.getBooks();
		    boolean hasDemo = false, hasFree = false, hasPayed = false;
		    for (Book book : books) {
				if(!hasFree && book.isFree) {
					hasFree = true;
				}
				if(!hasPayed && !book.isFree) {
					hasPayed = true;
				}
				// A book counts as a demo when it is flagged as one or when it points to a demo
				// publication with an id above 0.
				if (!hasDemo && (book.isDemo || book.demoPublicationId > 0)) {
					hasDemo = true;
				}
				if(hasFree && hasPayed && hasDemo) {
					break;
				}
			}
		    
		    // built-in categories: -2 free, -3 paid, -1 downloaded demos
		    if (getResources().getBoolean(R.bool.show_free_books_category) && hasFree) {
			    // The localized name is spliced into JSON text. booksCount 1 keeps the entry
			    // visible when empty categories are hidden, and updateCategoriesBooksCount skips
			    // negative ids, so the value stays 1.
			    categories.put(new JSONObject("{\"id\":-2,\"name\":\""+getResources().getText(R.string.header_category_for_free)+"\",\"private\":false,\"password\":\"\",\"subcategories\":[],\"booksCount\":1}"));
		    }
		    if (getResources().getBoolean(R.bool.show_paid_books_category) && hasPayed) {
			    categories.put(new JSONObject("{\"id\":-3,\"name\":\""+getResources().getText(R.string.header_category_paid)+"\",\"private\":false,\"password\":\"\",\"subcategories\":[],\"booksCount\":1}"));
		    }
			if(getResources().getBoolean(R.bool.show_demo_books_category) && hasDemo) {
				categories.put(new JSONObject("{\"id\":-1,\"name\":\""+getResources().getText(R.string.header_category_downloaded_demos)+"\",\"private\":false,\"password\":\"\",\"subcategories\":[],\"booksCount\":1}"));
			}
		    for (JSONObject jsonObject : array) {
				categories.put(jsonObject);
			}
		    
			// Each server category then gets its booksCount recomputed from the books held
			// locally.
			updateCategoriesBooksCount(categories);
			
		} catch (Exception _e) {
		}
		
		// Rebuilding can change every row position, so the memo is dropped.
		categoryIndexCache.clear();
	}
	
	/**
	 * Copies the saved settings into the static fields and redraws both button bars.
	 * Boolean.valueOf(null) is false, so settings that were never saved read as off, and
	 * forgottenPassword becomes true only for the stored value "1".
	 */
	public void updateClientSettings() {
		showSignin = Boolean.valueOf(data2DB.load("showSignin"));
		showRegistration = Boolean.valueOf(data2DB.load("showRegistration"));
		shibbolethAllowed = Boolean.valueOf(data2DB.load("shibbolethAllowed"));
		libraryUrl = data2DB.load("libraryUrl");
		String value = data2DB.load("forgottenPassword");
		if(value != null) {
			// "1" maps to true and any other saved value to false.
			forgottenPassword = Boolean.parseBoolean(value.equals("1") ? "true" : "false");
		}

		manageTopButtons(lastNetworkState == 1 ? true : false);

		manageBottombarButtons();

		// This method runs from init and after each settings or categories reply, so several posts
		// can be queued; the check inside run lets only the first one open the video splash.
		if(!ActivityVideoSplash.videoPlayed && use_cogy_api) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (ActivityVideoSplash.videoPlayed) return; // an earlier post has opened it
					ActivityVideoSplash.videoPlayed = true;
					Intent intent = new Intent(Publi.this, ActivityVideoSplash.class);
					startActivity(intent);
				}
			}, 1);
		}
		
	}

	/**
	 * Online, the categories button shows when at least one category would be listed, and the
	 * login button replaces the about button when sign-in, registration or web login is enabled.
	 * Offline, login is hidden, about is shown and the categories button is left as it was.
	 */
	public void manageTopButtons(boolean online) {

		// Before init sets the main layout this view does not exist, so the method returns without
		// touching any view.
		if(findViewById(R.id.library_categories) == null) return;

		if(online) {
			if(categories != null && CategoriesAdapter.getCategoriesCount(null, categories,getResources().getBoolean(R.bool.hide_empty_categories)) >= 1) {
				activity.findViewById(R.id.library_categories).setVisibility(View.VISIBLE);
			}
			else{
				activity.findViewById(R.id.library_categories).setVisibility(View.GONE);
			}

			if(!showSignin && !shibbolethAllowed && !showRegistration) {
				activity.findViewById(R.id.login_popup_btn).setVisibility(View.GONE);
				activity.findViewById(R.id.about).setVisibility(View.VISIBLE);
			}
			else {
				activity.findViewById(R.id.login_popup_btn).setVisibility(View.VISIBLE);
				activity.findViewById(R.id.about).setVisibility(View.GONE);
			}
		}
		else {
			activity.findViewById(R.id.login_popup_btn).setVisibility(View.GONE);
			activity.findViewById(R.id.about).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The logged-in icon and tint need both a token and a non-empty stored username, the same test
	 * used by the login dialog.
	 */
	public void onLoginChanged() {
		ImageView ico = (ImageView)findViewById(R.id.login_user_ico);

		if(API.isLogged() && data2DB.load("username") != null && data2DB.load("username").length() > 0) {
			ico.setImageResource(R.drawable.library_user_logged_ico);
			ico.setColorFilter(getResources().getColor(R.color.library_title_user_ico_logged));
		}
		else {
			ico.setImageResource(R.drawable.library_user_ico);
			ico.setColorFilter(getResources().getColor(R.color.library_title_user_ico));
		}
	}

	/**
	 * Switches and repaints the bottom bar only when the section actually changes.
	 */
	public void publications(View view) {
		// section 0 = all publications
		if(library.getLibrarySection() != 0) {
			library.setLibrarySection(0);
			manageBottombarButtons();
		}
	}

	public void library(View view) {
		// section 1 = my library
		if(library.getLibrarySection() != 1) {
			// When the resource requires login for this section and no user is logged in, the
			// switch is left to the login dialog, which performs it after a successful login.
			if(getResources().getBoolean(R.bool.force_login_mylibrary)) {
				if(!API.isLogged()) {
					openLogin(view, 1); // switches to my library once logged in
					return;
				}
			}
			library.setLibrarySection(1);
			manageBottombarButtons();
		}
	}

	/**
	 * Gives the current section's icon and label the active color and the other section the
	 * inactive one; nothing is drawn before library exists.
	 */
	public void manageBottombarButtons() {
		View pub_btn = findViewById(R.id.imageView_pub);
		View pub_text = findViewById(R.id.text_pub);
		View lib_btn = findViewById(R.id.imageView_lib);
		View lib_text = findViewById(R.id.text_lib);

		if(library != null) {
			if(library.getLibrarySection() == 0) {
				((ImageView)pub_btn).setColorFilter(ContextCompat.getColor(this,R.color.library_bottom_button_active), PorterDuff.Mode.SRC_IN);
				((TextView)pub_text).setTextColor(getResources().getColor(R.color.library_bottom_button_active));
				((ImageView)lib_btn).setColorFilter(ContextCompat.getColor(this,R.color.library_bottom_button_inactive), PorterDuff.Mode.SRC_IN);
				((TextView)lib_text).setTextColor(getResources().getColor(R.color.library_bottom_button_inactive));
			}
			else {
				((ImageView)pub_btn).setColorFilter(ContextCompat.getColor(this,R.color.library_bottom_button_inactive), PorterDuff.Mode.SRC_IN);
				((TextView)pub_text).setTextColor(getResources().getColor(R.color.library_bottom_button_inactive));
				((ImageView)lib_btn).setColorFilter(ContextCompat.getColor(this,R.color.library_bottom_button_active), PorterDuff.Mode.SRC_IN);
				((TextView)lib_text).setTextColor(getResources().getColor(R.color.library_bottom_button_active));

			}
		}
	}

	/**
	 * A null view lets code call this directly; a disabled button's tap is ignored.
	 */
	public void updateBooks(View view) {
		if(view == null || view.isEnabled()) {
			library.updateBooks(false, false, true);
		}
	}
	
	/**
	 * Shows the library over the open book without the cleanup that onBackPressed performs.
	 */
	public void openLibrary(View view) {
		findViewById(R.id.book_browser_container).setVisibility(View.GONE);
		findViewById(R.id.library_main).setVisibility(View.VISIBLE);
	}
	
	/**
	 * Only the current page saves its state, and onRestoreInstanceState hands the bundle back to
	 * the same page.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(browser != null && browser.getCurrentPage() != null) {
        	browser.getCurrentPage().saveState(outState);        	
        }
        return;
    }
	
	@Override
	protected void onRestoreInstanceState(Bundle state) {
	    super.onRestoreInstanceState(state);
        if(browser != null && browser.getCurrentPage() != null) {
        	browser.getCurrentPage().restoreState(state);        	
        }
        return;
	}

	/**
	 * Entry point for back buttons in layouts; it runs the same chain as the hardware back key.
	 */
	public void onBack(View view) {
		onBackPressed();
	}
	
	/**
	 * Duplicates are ignored, so a listener registered twice is still asked once.
	 */
	public void addOnBackListener(OnBackListener listener) {
		if(onBackListeners == null) {
			onBackListeners = new ArrayList<OnBackListener>();
		}
		if(!onBackListeners.contains(listener)) {
			onBackListeners.add(listener);
		}
	}

	public void removeOnBackListener(OnBackListener listener) {
		if(onBackListeners != null) {
			onBackListeners.remove(listener);
		}
	}

	/**
	 * Order: listeners may stop the action; then a page's fullscreen video is closed; then an app
	 * book's fullscreen video; then, inside a book, the view returns to the library; from the
	 * library the default back action runs.
	 */
	@Override
	public void onBackPressed() {
		if(onBackListeners != null) {
			for(OnBackListener listener: onBackListeners) {
				// The first listener that returns false ends the back action, and later listeners
				// are not asked.
				if(!listener.onBack()) {
					return;
				}
			}
		}
		
		if(browser != null && browser.getCurrentPage() != null && browser.getCurrentPage().getVideoWebChromeClient() != null && 
				browser.getCurrentPage().getVideoWebChromeClient().hideCustomView()) {
			browser.getCurrentPage().getVideoWebChromeClient().onHideCustomView();
		}
		else if(browser != null && browser.getBookHTML() != null && browser.getBookHTML().getWebVideoChromeClient().hideCustomView()) {
			// an app book's fullscreen video is closed first, as a chapter book's
		}
		else {
			View mainScreen = findViewById(R.id.library_main);
			// A missing main view, as before init, also falls through to the default back action.
			if(mainScreen == null || mainScreen.getVisibility() == View.VISIBLE) {
				super.onBackPressed();
			}
			else {
				findViewById(R.id.book_browser_container).setVisibility(View.GONE);
				findViewById(R.id.library_main).setVisibility(View.VISIBLE);

				// Leaving a book closes it, resets the tools, drops cached fonts, allows both
				// portrait orientations and lets the screen turn off again.
				browser.onClose();
				deactivateTools();
				if(typefaces != null) {
					typefaces.clear();
				}

				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT); // back in the library, allow both portrait orientations
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		}
	}
	
	/**
	 * Handler for the close button shown over a fullscreen video in a page.
	 */
	public void closeFullscreenVideo(View view) {
		if(browser.getCurrentPage() != null && browser.getCurrentPage().getVideoWebChromeClient() != null) {
			browser.getCurrentPage().getVideoWebChromeClient().onHideCustomView();
		}
	}
	
	/**
	 * Builds the categories popup: a filterable list whose row 0 is "all categories", plus a
	 * two-state switch on phones. Picking a row stores its id, recomputes the selected subtree,
	 * sets the header label and reloads the library.
	 */
	public void showCategories(final View view) {
		AdvancedPopupMenu2 advancedPopupMenu = new AdvancedPopupMenu2(this, R.layout.popup_menu_white, 400);
		ViewGroup tmpmenu = advancedPopupMenu.inflateMenu(this, R.layout.popup_categories, true); //true = set as new PopupMenu content view

		final ImageView searchResetButton = (ImageView)tmpmenu.findViewById(R.id.search_reset);
		final ListView listview = (ListView)tmpmenu.findViewById(R.id.categories_list);

		final CategoriesAdapter categoriesAdapter = new CategoriesAdapter(this);
		listview.setAdapter(categoriesAdapter);
		listview.setSelector(R.color.transparent);

		// The switch exists only on phones; tablets hide it.
		if(Helper.isTablet2(this) == false) {
			this.btn_category_mobile = tmpmenu.findViewById(R.id.mobile);
			this.btn_category_tablet = tmpmenu.findViewById(R.id.tablet);

			View.OnClickListener btnclick = new View.OnClickListener() {
				public void onClick(View view) {

					// The tapped button's tag holds its state, and the switch moves to the other
					// state; "1" announces the incompatible-publications view and any other state
					// the all-publications view.
					String stateTo = view.getTag().toString().equals("1") ? "2": "1";
					if (stateTo.equals("1")) {
						Toast.makeText(activity, getString(R.string.category_switch_incompatible_publications), Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(activity, getString(R.string.category_switch_all_publications), Toast.LENGTH_SHORT).show();
					}
					setCategory_MobileTabletSwitch(stateTo);

					// The library reload is posted 200 ms later, after the toast and the button
					// swap.
					new Handler().postDelayed(new Runnable() {
						public void run() {
							library.reloadLibrary();
						}
					}, 200);
				}
			};

			this.btn_category_mobile.setOnClickListener(btnclick);
			this.btn_category_tablet.setOnClickListener(btnclick);

			// Restores the saved state so the visible button matches category_mobileSwitcherState.
			setCategory_MobileTabletSwitch(category_mobileSwitcherState);
		} else {
			tmpmenu.findViewById(R.id.mobile_switch).setVisibility(View.GONE);
		}

		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (lastCategoriesMenu != null) lastCategoriesMenu.dismiss();

				TextView item = (TextView) view;
				
				// CategoriesAdapter tags row 0 with Integer 0 and other rows with the id as a
				// String, so both forms are turned into an int.
				currentCategoryID = ((item.getTag() instanceof String) ? Integer.valueOf((String)item.getTag()) : ((Integer)item.getTag()));
				
				// A null array makes the walk start at the root after clearing the old selection.
				setSelectedCategories(null, selectedCategories);
		
				// Row text carries indentation spaces for nesting, and trim removes them for the
				// header label.
				String name = item.getText() != null && item.getText().length() > 0 ? item.getText().toString().trim() : "";
	
				(((TextView)Publi.this.findViewById(R.id.library_categories_text))).setText(name);
				
				library.reloadLibrary();
			}
		});

		final EditText searchField = (EditText)tmpmenu.findViewById(R.id.library_categories_search);
		searchField.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// setFilterKey also clears the position memo before the list redraws, since
				// filtering shifts every row.
				categoriesAdapter.setFilterKey(s.toString());
				categoriesAdapter.notifyDataSetChanged();
				if(s != null && s.length() > 0) {
					searchResetButton.setVisibility(View.VISIBLE);
				}
				else {
					searchResetButton.setVisibility(View.GONE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		searchResetButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				searchField.setText("");
			}
		});

		advancedPopupMenu.show(view);
		lastCategoriesMenu = advancedPopupMenu;
		// Dismissing the popup clears the search field's focus and hides the keyboard it may have
		// opened.
		advancedPopupMenu.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				searchField.clearFocus();
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getWindow().getDecorView().getRootView().getWindowToken(), 0);
			}
		});
	}


	/**
	 * "1" shows the mobile button and any other value the tablet button; both buttons are looked
	 * up in showCategories, which must run first.
	 */
	public void setCategory_MobileTabletSwitch(String state) {
		this.category_mobileSwitcherState = state;
		if (state.equals("1")) {
			this.btn_category_mobile.setVisibility(View.VISIBLE);
			this.btn_category_tablet.setVisibility(View.GONE);
		} else {
			this.btn_category_mobile.setVisibility(View.GONE);
			this.btn_category_tablet.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Depth-first walk that adds currentCategoryID and every id nested under it to the list.
	 * Called with null it starts at the root after clearing. Once the chosen id is met, the flag
	 * makes each category in its subtree be added, and after that subtree the walk returns. With
	 * tree 5 {6, 7 {8}}, 9 and id 5 the result is [5, 6, 7, 8], and 9 is not visited.
	 */
	private void setSelectedCategories(JSONArray array, ArrayList<Integer> selectedCategories) {
		
		if(array == null) {
			selectedCategories.clear();
			currentCategoryFound = false;
		}
		
		// 0 = all categories
		if(currentCategoryID == 0) return;
		
		if(array == null) {
			array = categories;
		}
		// With no categories loaded, nothing is added.
		if(array == null) return;
		
		for(int i=0; i < array.length(); i++) {
			
			JSONObject category = array.optJSONObject(i);
			if(category == null) continue;
			
			int categoryId = category.optInt("id");
			// While the flag is on, every category visited inside the chosen subtree is collected.
			if(categoryId == currentCategoryID || currentCategoryFound) {
				currentCategoryFound = true;
				selectedCategories.add(categoryId);
			}
			
			JSONArray subcategories = category.optJSONArray("subcategories");
			if(subcategories != null) {
				setSelectedCategories(subcategories, selectedCategories);
			}
			
			// Leaving the chosen category ends collection, so siblings after it are never added.
			if(categoryId == currentCategoryID) {
				currentCategoryFound = false;
				return;
			}
		}
	}
	/**
	 * Ids of the given category and all its descendants, searched from the root tree.
	 */
	private ArrayList<Integer> getAllSubcategories(int categoryId) {
		return getAllSubcategories(categoryId, null, null);
	}
	
	/**
	 * Recursive search where a non-empty result list means the category has been found, so each
	 * later category in that subtree is added. With tree 5 {6, 7 {8}}, 9, whose leaves have empty
	 * subcategories arrays, id 5 gives [5, 6, 7, 8], id 7 gives [7, 8], and an unknown id gives an
	 * empty list.
	 */
	private ArrayList<Integer> getAllSubcategories(int categoryId, JSONArray array, ArrayList<Integer> selectedCategories) {
		
		if(selectedCategories == null) {
			selectedCategories = new ArrayList<Integer>();
		}

		if(array == null) {
			array = categories;
		}
		if(array == null) return selectedCategories;
		
		for(int i=0; i < array.length(); i++) {
			
			JSONObject category = array.optJSONObject(i);
			if(category == null) continue;
			
			int id = category.optInt("id");
			boolean found = selectedCategories.size() > 0;
			if(id == categoryId || found) {
				selectedCategories.add(id);
			}
			
			JSONArray subcategories = category.optJSONArray("subcategories");
			if(subcategories != null) {
				getAllSubcategories(categoryId, subcategories, selectedCategories);
			}
			
			// Returns once the category itself is done, or when this level's subtree search has
			// just found it deeper down.
			if(id == categoryId || !found && selectedCategories.size() > 0) {
				return selectedCategories;
			}
		}
		
		return selectedCategories;
	}

	/**
	 * Sets booksCount on every category at every depth to the number of book-and-id matches over
	 * the category and all its descendants, so a book filed under two of those ids counts twice.
	 * Example: category 5 with child 6 and one book filed in both 5 and 6 gives 2.
	 */
	public void updateCategoriesBooksCount(JSONArray array) {
		if (array == null) {
			return;
		}

		for (int i = 0; i < array.length(); i++) {

			JSONObject category = array.optJSONObject(i);
			ArrayList<Integer> ids = getAllSubcategories(category.optInt("id"));

			int count = 0;
			for (Integer id : ids) {
				if (library != null) {
					for (Book book : library.getBooks()) {
						if (book.categories.contains(id)) {
							count++;
						}
					}
				}
			}

			try {
				// Negative ids are the built-in entries, which keep the count of 1 set in
				// loadDBCategories.
				if (category.optInt("id", 0) >= 0) {
					category.put("booksCount", count);
				}
			}
			catch(JSONException e) {
			}

			JSONArray subcategories = category.optJSONArray("subcategories");
			// Recursing gives nested rows their own counts, which the adapter uses to hide empty
			// categories.
			updateCategoriesBooksCount(subcategories);
		}
	}


	/**
	 * Opens a fixed web address in an external viewer.
	 */
	public void gotoCodecreator(View view) {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://developer.example")));
	}

	/**
	 * Opens the mail app addressed to the about_email resource.
	 */
	public void sendPubliEmail(View view) {
		Intent emailIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:"+getResources().getString(R.string.about_email)));
		startActivity(emailIntent);
	}

	/**
	 * Handler for every toolbar button. The first switch handles the two PDF-form buttons, which
	 * need no open page: the eraser asks whether to clear answers on this page or the whole form,
	 * and the menu shows the contents list. The second switch handles the page tools and runs only
	 * when a page is open.
	 */
	public void toolSelected(View view) {
		final BookPage currentPage = browser.getCurrentPage();
		final ImageButton button = (ImageButton)view;
		final AdvancedPopupMenu apm = new AdvancedPopupMenu(this, R.layout.popup_menu);
		ImageButton shape_btn = (ImageButton)findViewById(R.id.shape);

		switch(button.getId()) {
		case R.id.ccpdf_eraser:
			// The positive button clears the current page, the neutral one the whole form, and the
			// negative one cancels.
			AlertDialog deleteDialog = new AlertDialog.Builder(this).create();
			deleteDialog.setTitle(getString(R.string.alert_title_delete_answers));
			deleteDialog.setMessage(getString(R.string.alert_msg_delete_answers));

			deleteDialog.setButton(getString(R.string.button_delete_answers_page),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							resetCCPDFSettings(true);
			            }
			        });
			deleteDialog.setButton3(getString(R.string.button_delete_answers_whole),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							resetCCPDFSettings(false);
							dialog.dismiss();
			            }
			        });

			deleteDialog.setButton2(getString(R.string.button_cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
			            }
			        });
			deleteDialog.show();
			break;
		case R.id.ccpdf_menu:
			final AdvancedPopupMenu contentsPopup = new AdvancedPopupMenu(this, R.layout.popup_menu_white);
			ViewGroup contentsMenu = contentsPopup.inflateMenu(this, R.layout.popup_list, true); //true = set as new PopupMenu content view

			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);

			// Half the shorter screen side, so the list has the same width in both orientations;
			// 540 px on 1080x1920.
			contentsMenu.getLayoutParams().width = Math.min(metrics.widthPixels, metrics.heightPixels) / 2;

			((TextView)contentsMenu.findViewById(R.id.popup_title)).setText(R.string.ccpdf_popup_title);
			((TextView)contentsMenu.findViewById(R.id.popup_title)).setVisibility(View.VISIBLE);
			ListView listview = ((ListView)contentsMenu.findViewById(R.id.categories_list));
			listview.setAdapter(new android.widget.BaseAdapter() {
				@Override
				public int getCount() {
					// Counts entries at every depth, because the list shows the contents tree
					// flattened.
					return getCCPDFContentsSize(browser.getCurrentBook().getCCContents());
				}
				@Override
				public Object getItem(int position) {
					return null;
				}
				@Override
				public long getItemId(int position) {
					return 0;
				}
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					// A fresh iterator for each lookup, since getCCPDFContentPage walks from the
					// first entry and leaves its count and depth in it.
					PositionIterator positionIterator = new PositionIterator();
					JSONObject contentPage = getCCPDFContentPage(browser.getCurrentBook().getCCContents(), position, positionIterator);
					ViewGroup item = (ViewGroup)getLayoutInflater().inflate(R.layout.list_menu_item, null);

					if(contentPage != null) {
						String pageNumberLabel = "";
						String ident = "";
						// Four spaces of indent per nesting level reached during the lookup.
						for(int i=0; i < positionIterator.level; i++) {
							ident += "    ";
						}
						try {
							// The entry's "page" field is 1-based and getCCPageNumber takes a
							// 0-based index; a non-numeric value or a failed lookup leaves the
							// label empty.
							int pageNumber = browser.getCurrentBook().getCCPageNumber(Integer.valueOf(contentPage.optString("page")) - 1);
							if(pageNumber > -1) {
								pageNumberLabel = String.valueOf(pageNumber);
							}
						}
						catch(Exception e) {
						}

						((TextView)item.findViewById(R.id.list_menu_item_text)).setText(ident + contentPage.optString("name"));
						((TextView)item.findViewById(R.id.list_menu_item_tag)).setText(pageNumberLabel);
					}

					return item;
				}
			});
			listview.setSelector(R.color.transparent);
			listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
					PositionIterator positionIterator = new PositionIterator();
					JSONObject contentPage = getCCPDFContentPage(browser.getCurrentBook().getCCContents(), position, positionIterator);
					if(contentPage != null) {
						if(browser != null && browser.getPDFView() != null) {
							try {
								// Jumps to the entry's page after converting it to 0-based;
								// unusable values are ignored and the popup still closes.
								browser.getPDFView().setDisplayedViewIndex(Integer.valueOf(contentPage.optString("page")) - 1);
							}
							catch (Exception e) {
							}
						}
					}
					contentsPopup.dismiss();
				}
			});

			contentsPopup.show(findViewById(R.id.ccpdf_menu));

		// The menu case falls through to default, which only ends the switch.
		default:
			break;
		}

		// Every remaining tool works on the open page.
		if(currentPage == null) return;

		int toolID = button.getId();

		// selection modes: 0 = none, 1 = highlight, 2 = erase
		switch(toolID) {
		case R.id.brush:
			// Tapping the active brush turns highlighting off; otherwise the other tools are reset
			// first so only one mode is on.
			if(view.isSelected()) {
				browser.getCurrentPage().toggleSelectionMode(0);
				view.setSelected(false);
			}
			else {
				deactivateTools();
				browser.getCurrentPage().toggleSelectionMode(1);
				view.setSelected(true);
			}
			break;
		case R.id.eraser:
			if(view.isSelected()) {
				browser.getCurrentPage().toggleSelectionMode(0);
				view.setSelected(false);
			}
			else {
				deactivateTools();
				browser.getCurrentPage().toggleSelectionMode(2);
				view.setSelected(true);
			}
			break;
		case R.id.shape:
			// Opening the shape chooser resets the tools; if the shape tool was already active,
			// the page's tools are turned off as well.
			if(button.isSelected()) {
				browser.getCurrentPage().deactivateTools();
			}
			deactivateTools();
			apm.inflateMenu(this, R.layout.popup_shapes, true);
			// Anchored to the button's parent so the chooser lines up with the toolbar.
			apm.show((View)view.getParent());
			// Kept so the rectangle, ellipse and freehand buttons, which live inside this chooser,
			// can close it.
			lastPopupMenu = apm;
			break;
		case R.id.rectangle:
			lastPopupMenu.dismiss();
			Rectangle rect = new Rectangle(this);
			currentPage.addPageShape(rect);
			rect.activate(true);
			// After placing a rectangle or ellipse the shape button returns to its generic icon
			// and is unselected; freehand keeps it selected with the freehand icon while drawing.
			shape_btn.setImageResource(R.drawable.toolbar_shape);
			shape_btn.setSelected(false);
			break;
		case R.id.elipse:
			lastPopupMenu.dismiss();
			Elipse elipse = new Elipse(this);
			currentPage.addPageShape(elipse);
			elipse.activate(true);
			shape_btn.setImageResource(R.drawable.toolbar_shape);
			shape_btn.setSelected(false);

			break;
		case R.id.freehand:
			lastPopupMenu.dismiss();
			currentPage.toggleFreehandDrawing(true);
			shape_btn.setImageResource(R.drawable.toolbar_freehand);
			shape_btn.setSelected(true);
			break;
		case R.id.color:
			apm.inflateMenu(this, R.layout.popup_colors, true);
			apm.show(view);

			// Each color sets the browser's highlight color and gives the button the matching
			// icon; the same ARGB values are matched in NotesAdapter and BookmarksAdapter to pick
			// row icons.
			apm.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					switch(view.getId()) {
					case R.id.red:
						browser.setCurrentHighlightColor(Color.RED);
						button.setImageResource(R.drawable.toolbar_color_red);
						break;
					case R.id.gray:
						browser.setCurrentHighlightColor(0xFF6A6A6A);
						button.setImageResource(R.drawable.toolbar_color_gray);
						break;
					case R.id.blue:
						browser.setCurrentHighlightColor(0xFF0024FF);
						button.setImageResource(R.drawable.toolbar_color_blue);
						break;
					case R.id.green:
						browser.setCurrentHighlightColor(0xFF1FC332);
						button.setImageResource(R.drawable.toolbar_color_green);
						break;
					case R.id.white:
						browser.setCurrentHighlightColor(Color.WHITE);
						button.setImageResource(R.drawable.toolbar_color_white);
						break;
					case R.id.yellow:
						browser.setCurrentHighlightColor(0xFFFFF600);
						button.setImageResource(R.drawable.toolbar_color_yellow);
						break;
					case R.id.black:
						browser.setCurrentHighlightColor(Color.BLACK);
						button.setImageResource(R.drawable.toolbar_color_black);
						break;
					}
				}
			});

			break;
		case R.id.note: {
			deactivateTools();
			Note note = new Note(this);
			currentPage.addPageShape(note);
			note.showPopup();
			break;
		}
		case R.id.bookmark: {
			deactivateTools();

			// Bookmark ids run across the whole book: the new one is one above the highest id in
			// any chapter, so ids 1 and 3 give 4 and an empty book gives 1.
			int maxID = 0;
			//najdeme nejvyssi ID bookmarku
			for(Chapter chapter: browser.getCurrentBook().getChapters()) {
				for(PageShape shape: chapter.getShapes()) {
					if(shape instanceof Bookmark) {
						Bookmark bookmark = (Bookmark)shape;
						if(bookmark.getBookmarkID() > maxID) {
							maxID = bookmark.getBookmarkID();
						}
					}
				}
			}

			//na aktualni strance vytvorime novy bookmark s ID o 1 vyssim
			Bookmark bookmark = new Bookmark(this, maxID + 1);
			currentPage.addPageShape(bookmark);
			break;
		}
		case R.id.share: {
			deactivateTools();

			apm.inflateMenu(this, R.layout.popup_share, true);
			apm.show(view);

			// Each share option first asks whether to append citations when the book's citation
			// data is loaded, and otherwise shares at once; the tapped item's id selects notes or
			// highlights and current chapter or all chapters.
			apm.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					shareDialog = new AlertDialog.Builder(Publi.this).create();
					citationDialog = new AlertDialog.Builder(Publi.this).create();

					shareDialog.setTitle(getString(R.string.share_title));
					shareDialog.setMessage(getString(R.string.share_cite));

					final Book.Citation citation = currentPage.getBrowser().getCurrentBook().getCitation();

					if(citation != null && citation.isLoaded()) {
						shareDialog.setButton(getString(R.string.button_no),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										shareDialog.dismiss();
										shareTexts(v.getId());
									}
								});
						shareDialog.setButton2(getString(R.string.button_yes),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										shareDialog.dismiss();

										citationDialog.setTitle(getString(R.string.cite_type_title));

										ViewGroup dialogView = (ViewGroup) getLayoutInflater().inflate(R.layout.citations, null);
										LinearLayout citation_containter = (LinearLayout) dialogView
												.findViewById(R.id.citations_container);
										citationDialog.setView((dialogView));

										// Ten citation styles; each checked one is appended in
										// order from 1 to 10 using its own format resource, most
										// with today's date as dd.MM.yyyy.
										final CheckboxMultiline cite1 = new CheckboxMultiline(Publi.this, getString(R.string.cite_type1_title), getString(R.string.cite_type1_text));
										citation_containter.addView(cite1);
										final CheckboxMultiline cite2 = new CheckboxMultiline(Publi.this, getString(R.string.cite_type2_title), getString(R.string.cite_type2_text));
										citation_containter.addView(cite2);
										final CheckboxMultiline cite3 = new CheckboxMultiline(Publi.this, getString(R.string.cite_type3_title), getString(R.string.cite_type3_text));
										citation_containter.addView(cite3);
										final CheckboxMultiline cite4 = new CheckboxMultiline(Publi.this, getString(R.string.cite_type4_title), getString(R.string.cite_type4_text));
										citation_containter.addView(cite4);
										final CheckboxMultiline cite5 = new CheckboxMultiline(Publi.this, getString(R.string.cite_type5_title), getString(R.string.cite_type5_text));
										citation_containter.addView(cite5);
										final CheckboxMultiline cite6 = new CheckboxMultiline(Publi.this, getString(R.string.cite_type6_title), getString(R.string.cite_type6_text));
										citation_containter.addView(cite6);
										final CheckboxMultiline cite7 = new CheckboxMultiline(Publi.this, getString(R.string.cite_type7_title), getString(R.string.cite_type7_text));
										citation_containter.addView(cite7);
										final CheckboxMultiline cite8 = new CheckboxMultiline(Publi.this, getString(R.string.cite_type8_title), getString(R.string.cite_type8_text));
										citation_containter.addView(cite8);
										final CheckboxMultiline cite9 = new CheckboxMultiline(Publi.this, getString(R.string.cite_type9_title), getString(R.string.cite_type9_text));
										citation_containter.addView(cite9);
										final CheckboxMultiline cite10 = new CheckboxMultiline(Publi.this, getString(R.string.cite_type10_title), getString(R.string.cite_type10_text));
										citation_containter.addView(cite10);

										citationDialog.setButton(getString(R.string.button_close),
												new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int which) {
														citationDialog.dismiss();
													}
												});
										citationDialog.setButton2(getString(R.string.button_insert),
												new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int which) {
														// Styles are concatenated with no separator of their
														// own, so any spacing comes from the format
														// resources.
														String citations = "";

														if (cite1.isChecked()) {
															citations += MessageFormat.format(getString(R.string.cite1), citation.getName(), citation.getYear(), citation.getURL());
														}

														if (cite2.isChecked()) {

															citations += MessageFormat.format(getString(R.string.cite2), citation.getName(), citation.getYear(), new SimpleDateFormat("dd.MM.yyyy").format(Calendar.getInstance().getTime()));
														}

														if (cite3.isChecked()) {
															citations += MessageFormat.format(getString(R.string.cite3), citation.getName(), citation.getYear(), new SimpleDateFormat("dd.MM.yyyy").format(Calendar.getInstance().getTime()), citation.getISBN(), citation.getURL());
														}

														if (cite4.isChecked()) {
															citations += MessageFormat.format(getString(R.string.cite4), citation.getYear(), citation.getName(), citation.getURL(), new SimpleDateFormat("dd.MM.yyyy").format(Calendar.getInstance().getTime()));
														}

														if (cite5.isChecked()) {
															citations += MessageFormat.format(getString(R.string.cite5), citation.getName(), citation.getYear(), new SimpleDateFormat("dd.MM.yyyy").format(Calendar.getInstance().getTime()), citation.getURL());
														}

														if (cite6.isChecked()) {
															citations += MessageFormat.format(getString(R.string.cite6), citation.getYear(), citation.getName(), citation.getURL());
														}

														if (cite7.isChecked()) {
															citations += MessageFormat.format(getString(R.string.cite7), citation.getName(), citation.getYear(), new SimpleDateFormat("dd.MM.yyyy").format(Calendar.getInstance().getTime()), citation.getISBN(), citation.getURL());
														}

														if (cite8.isChecked()) {
															citations += MessageFormat.format(getString(R.string.cite8), citation.getName(), citation.getYear(), new SimpleDateFormat("dd.MM.yyyy").format(Calendar.getInstance().getTime()), citation.getURL());
														}

														if (cite9.isChecked()) {
															citations += MessageFormat.format(getString(R.string.cite9), citation.getName(), citation.getYear(), new SimpleDateFormat("dd.MM.yyyy").format(Calendar.getInstance().getTime()), citation.getURL(), citation.getISBN());
														}

														if (cite10.isChecked()) {
															citations += MessageFormat.format(getString(R.string.cite10), citation.getName(), citation.getYear(), citation.getURL(), new SimpleDateFormat("dd.MM.yyyy").format(Calendar.getInstance().getTime()));
														}

														shareTexts(v.getId(), citations);
														citationDialog.dismiss();
													}
												});
										citationDialog.show();
									}
								});
						shareDialog.show();
					} else {
						shareTexts(v.getId());
					}
				}
			});
			break;
		}
		case R.id.search: {
			deactivateTools();

			ViewGroup tmpmenu = apm.inflateMenu(this, R.layout.popup_search, false);

			final EditText fulltextSearchBar = (EditText)tmpmenu.findViewById(R.id.tool_fulltext_search);
			final ImageView clearButton = (ImageView)tmpmenu.findViewById(R.id.tool_fulltext_search_clear);
			final ScrollView searchResultsLayout = (ScrollView)tmpmenu.findViewById(R.id.tool_fulltext_search_results);

			apm.show(view);
			fulltextSearchBar.setHint(R.string.hint_searching);

			// Focus and the soft keyboard are requested only after the popup is shown, so the
			// field is on screen when it takes input.
			apm.setOnPopupShowListener(new AdvancedPopupMenu.OnPopupShowListener() {
				@Override
				public void onPopupShow() {
					fulltextSearchBar.requestFocus();
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(fulltextSearchBar, InputMethodManager.SHOW_IMPLICIT);
				}
			});

			clearButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					fulltextSearchBar.setText("");
				}
			});

			fulltextSearchBar.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void afterTextChanged(final Editable text) {
					// The search runs on every edit and the results list is rebuilt from scratch
					// each time; an empty result hides the scroll area.
					ArrayList<BookBrowser.FulltextSearchResult> results = browser.fulltextSearch(text.toString());

					LayoutInflater _layoutInflator = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					LinearLayout resultsList = (LinearLayout)searchResultsLayout.getChildAt(0);
					resultsList.removeAllViews();

					if(results.size() > 0) {
						searchResultsLayout.setVisibility(View.VISIBLE);
					}
					else {
						searchResultsLayout.setVisibility(View.GONE);
					}

					LinearLayout item = null;
					for(final BookBrowser.FulltextSearchResult searchResult: results) {
						item = (LinearLayout)(_layoutInflator.inflate(R.layout.popup_search_result, resultsList, false));
						String resultTitle = searchResult.chapter.title;

						// A chapter's slider page number, when present, is put before its title
						// with two spaces between.
						if(searchResult.chapter.sliderPageNumber != null && !searchResult.chapter.sliderPageNumber.equals("")) {
							resultTitle = searchResult.chapter.sliderPageNumber + "  " + resultTitle;
						}

						((TextView)item.findViewWithTag("search_result_title")).setText(resultTitle);
						if(searchResult.foundText != null) {
							((TextView)item.findViewWithTag("search_result_text")).setText(new SpannableString(searchResult.foundText));
						}
						// A result in the chapter currently open gets a green title.
						if(searchResult.chapter == browser.getCurrentPage().getChapter()) {
							((TextView)item.findViewWithTag("search_result_title")).setTextColor(Color.parseColor("#56e091"));
						}
						item.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								apm.dismiss();
								browser.slideTo(searchResult.chapter);
								// After sliding to the chapter, the searched text is prepared for
								// highlighting there.
								browser.prepareTextHilight(text.toString());
							}
						});
						resultsList.addView(item);
					}

					// The divider is hidden under the last result only.
					if(item != null) {
						item.findViewWithTag("search_result_divider").setVisibility(View.GONE);
					}
				}
			});

			break;
		}
		// Dialog listing the notes and the bookmarks of the whole book; two toggles swap the lists
		// and show a message when the visible list is empty. Tapping an item scrolls to it and
		// slides to its chapter, and a long press asks before deleting it.
		case R.id.notes_bookmarks_detail: {
			final Dialog dialog = new Dialog(this, R.style.Theme_Full_Dialog);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setCancelable(true);
			dialog.setContentView(R.layout.notes_popup);

			final TextView message = (TextView)dialog.findViewById(R.id.notes_bookmarks_message);

			final ListView notesListView = ((ListView)dialog.findViewById(R.id.notes_list));
			final NotesAdapter notesAdapter = new NotesAdapter();
			notesListView.setAdapter(notesAdapter);
			notesListView.setSelector(R.color.transparent);

			final ListView bookmarksListView = ((ListView)dialog.findViewById(R.id.bookmarks_list));
			final BookmarksAdapter bookmarksAdapter = new BookmarksAdapter();
			bookmarksListView.setAdapter(bookmarksAdapter);
			bookmarksListView.setSelector(R.color.transparent);

			dialog.findViewById(R.id.notes_switch_btn).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					v.setSelected(true);
					((TextView)dialog.findViewById(R.id.notes_switch_btn_text)).setTextColor(getResources().getColor(R.color.button_text_hover));
					dialog.findViewById(R.id.bookmarks_switch_btn).setSelected(false);
					((TextView)dialog.findViewById(R.id.bookmarks_switch_btn_text)).setTextColor(getResources().getColor(R.color.button_text));

					notesListView.setVisibility(View.VISIBLE);
					bookmarksListView.setVisibility(View.GONE);

					if(notesAdapter.getCount() == 0) {
						message.setText(R.string.msg_no_notes_error);
						message.setVisibility(View.VISIBLE);
					}
					else {
						message.setVisibility(View.GONE);
					}
				}
			});

			notesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
					// The position indexes notes in chapter order and then shape order, the same
					// order NotesAdapter uses, so a row and its note match.
					Note note = (Note)getPageShapeAtIndex(position, Note.class);
					if(note != null) {
						for(Chapter chapter: browser.getCurrentBook().getChapters()) {
							if(chapter.getShapes().contains(note)) {
								// scroll so that the note ends up in the middle of the screen
								Display display = getWindowManager().getDefaultDisplay();
								Point size = new Point();
								display.getSize(size);

								int oldScrollY = note.parentPage != null ? note.parentPage.getScrollY() : 0;
								// The target scroll puts the note in the middle of the screen,
								// clamped at 0; a note at y 1500 on a 1920 px tall display gives
								// 540.
								int newScrollY = Math.max(0, (int)note.getY() - size.y / 2);
								ObjectAnimator scrollAnimator;

								// Moves of 50 px or less are skipped.
								if(Math.abs(oldScrollY - newScrollY) > 50) {
									// A page that is already built animates over 2 seconds; any
									// other chapter stores the target in scrollTo to apply once it
									// loads.
									if(slidesInAsItIs(note.parentPage)) {
										scrollAnimator = ObjectAnimator.ofInt(note.parentPage, "scrollY", oldScrollY, newScrollY);
										scrollAnimator.setDuration(2000);
										scrollAnimator.start();
									}
									else {
										chapter.scrollTo = newScrollY;
									}
								}

								dialog.dismiss();
								browser.slideTo(chapter);
								break;
							}
						}
					}
				}
			});

			notesListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view,
						final int position, long id) {

					final AlertDialog noteDeleteDialog = new AlertDialog.Builder(Publi.this).create();
					noteDeleteDialog.setTitle(getString(R.string.msg_notes_alert));
					noteDeleteDialog.setButton2(getString(R.string.button_yes),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// The note is looked up again by position when the deletion is
									// confirmed.
									Note note = (Note)getPageShapeAtIndex(position, Note.class);
									if(note != null) {
										for(Chapter chapter: browser.getCurrentBook().getChapters()) {
											if(chapter.getShapes().contains(note)) {
												// The note is removed from its chapter's shape list
												// and from the page view, so it is gone both from
												// storage and from the screen.
												chapter.getShapes().remove(note);
											}
										}
										if(note.parentPage != null) {
											note.parentPage.removeView(note);
										}
									}
									notesAdapter.notifyDataSetChanged();
									if(notesAdapter.getCount() == 0) {
										message.setText(R.string.msg_no_notes_error);
										message.setVisibility(View.VISIBLE);
									}
									noteDeleteDialog.dismiss();
								}
							});

					noteDeleteDialog.setButton(getString(R.string.button_no),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									noteDeleteDialog.dismiss();
								}
							});
					noteDeleteDialog.show();

					return true;
				}
			});

			dialog.findViewById(R.id.bookmarks_switch_btn).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					v.setSelected(true);
					((TextView)dialog.findViewById(R.id.bookmarks_switch_btn_text)).setTextColor(getResources().getColor(R.color.button_text_hover));
					dialog.findViewById(R.id.notes_switch_btn).setSelected(false);
					((TextView)dialog.findViewById(R.id.notes_switch_btn_text)).setTextColor(getResources().getColor(R.color.button_text));

					notesListView.setVisibility(View.GONE);
					bookmarksListView.setVisibility(View.VISIBLE);

					if(bookmarksAdapter.getCount() == 0) {
						message.setText(R.string.msg_no_bookmarks);
						message.setVisibility(View.VISIBLE);
					}
					else {
						message.setVisibility(View.GONE);
					}
				}
			});

			bookmarksListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
					Bookmark bookmark = (Bookmark)getPageShapeAtIndex(position, Bookmark.class);
					if(bookmark != null) {
						for(Chapter chapter: browser.getCurrentBook().getChapters()) {
							if(chapter.getShapes().contains(bookmark)) {
								// scroll so that the bookmark ends up in the middle of the screen
								Display display = getWindowManager().getDefaultDisplay();
								Point size = new Point();
								display.getSize(size);

								int oldScrollY = bookmark.parentPage != null ? bookmark.parentPage.getScrollY() : 0;
								int newScrollY = Math.max(0, (int)bookmark.getY() - size.y / 2);
								ObjectAnimator scrollAnimator;

								if(Math.abs(oldScrollY - newScrollY) > 50) {
									if(slidesInAsItIs(bookmark.parentPage)) {
										scrollAnimator = ObjectAnimator.ofInt(bookmark.parentPage, "scrollY", oldScrollY, newScrollY);
										scrollAnimator.setDuration(2000);
										scrollAnimator.start();
									}
									else {
										chapter.scrollTo = newScrollY;
									}
								}


								dialog.dismiss();
								browser.slideTo(chapter);
								break;
							}
						}
					}
				}
			});

			bookmarksListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view,
						final int position, long id) {

					final AlertDialog bookmarkDeleteDialog = new AlertDialog.Builder(Publi.this).create();
					bookmarkDeleteDialog.setTitle(getString(R.string.alert_title_delete_bookmark));
					bookmarkDeleteDialog.setButton2(getString(R.string.button_yes),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									Bookmark bookmark = (Bookmark)getPageShapeAtIndex(position, Bookmark.class);
									if(bookmark != null) {
										for(Chapter chapter: browser.getCurrentBook().getChapters()) {
											if(chapter.getShapes().contains(bookmark)) {
												chapter.getShapes().remove(bookmark);
											}
										}
										if(bookmark.parentPage != null) {
											bookmark.parentPage.removeView(bookmark);
										}
									}
									bookmarksAdapter.notifyDataSetChanged();
									if(bookmarksAdapter.getCount() == 0) {
										message.setText(R.string.msg_no_bookmarks);
										message.setVisibility(View.VISIBLE);
									}
									bookmarkDeleteDialog.dismiss();
								}
							});

					bookmarkDeleteDialog.setButton(getString(R.string.button_no),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									bookmarkDeleteDialog.dismiss();
								}
							});
					bookmarkDeleteDialog.show();

					return true;
				}
			});

			// The dialog opens on the notes list by simulating a tap on its toggle.
			dialog.findViewById(R.id.notes_switch_btn).performClick();
			dialog.findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Cancel closes the dialog and also clears the login guard.
					loginInProgress = false;
					dialog.dismiss();
				}
			});
			dialog.show();

		}
		}
	}

	/**
	 * Total entries in the contents tree at every depth: each array's length plus its children's
	 * totals. [A {children: [B, C]}, D] gives 2 + 2 = 4.
	 */
	public static int getCCPDFContentsSize(JSONArray contentsArray) {
		int position = 0;

		if(contentsArray != null) {
			position += contentsArray.length();

			for(int i=0; i < contentsArray.length(); i++) {
				JSONObject jsonContent = contentsArray.optJSONObject(i);
				if(jsonContent != null) {
					position += getCCPDFContentsSize(jsonContent.optJSONArray("children"));
				}
			}
		}

		return position;
	}

	/**
	 * Pre-order walk to the index-th entry, counting entries in the iterator's position. level
	 * rises before each descent and falls back when the subtree lacks the target, so on return it
	 * holds the entry's depth. For [A {children: [B, C]}, D], index 2 returns C at level 1 and
	 * index 3 returns D at level 0.
	 */
	private JSONObject getCCPDFContentPage(JSONArray contentsArray,int index, PositionIterator positionIterator) {
		if(contentsArray != null) {
			for(int i=0; i < contentsArray.length(); i++) {
				JSONObject jsonContent = contentsArray.optJSONObject(i);
				if(positionIterator.position == index) {
					return jsonContent;
				}

				positionIterator.position++;
				positionIterator.level++;

				JSONObject result = getCCPDFContentPage(jsonContent.optJSONArray("children"), index, positionIterator);
				if(result != null) {
					return result;
				}
				else {
					positionIterator.level--;
				}
			}
		}
		return null;
	}

	/**
	 * Clears form answers. currentPageOnly resets only the displayed page's elements; otherwise
	 * every page view the reader currently holds. The saved settings are then stripped of "value"
	 * and "validation" for the matching pages and stored again.
	 */
	private void resetCCPDFSettings(boolean currentPageOnly) {
		if(browser != null) {
			PDFReaderView pdfView = browser.getPDFView();
			if(pdfView != null) {
				// Any floating edit field is removed first so it does not keep a typed answer
				// after the reset.
				if (ccPage.floatingEditText != null) ccPage.floatingEditText.remove();
				if(currentPageOnly) {
					if(pdfView.getDisplayedView() instanceof PDFPageView) {
						((PDFPageView)pdfView.getDisplayedView()).getCcPDFContainer().resetElements();
					}
				}
				else {
					// Only page views the reader currently holds are reset on screen; the JSON
					// clearing below covers the stored answers of every page.
					for(int i=0; i < pdfView.getChildCount(); i++) {
						if(pdfView.getChildAt(i) instanceof PDFPageView) {
							((PDFPageView)pdfView.getChildAt(i)).getCcPDFContainer().resetElements();
						}
					}
				}

				JSONObject ccSettings = browser.getCurrentBook().getCCSettings();
				if(ccSettings != null) {
					JSONObject pages = ccSettings.optJSONObject("pages");
					if(pages != null) {
						Iterator<String> pageNumbers = pages.keys();
						while(pageNumbers.hasNext()) {
							String pageNumber = pageNumbers.next();
							JSONArray pageElements = pages.optJSONArray(pageNumber);
							if(pageElements != null) {
								for(int i=0; i < pageElements.length(); i++) {
									// Page keys are 1-based, so the displayed 0-based index is
									// compared plus 1.
									if(!currentPageOnly || Integer.valueOf(pageNumber).equals(pdfView.getDisplayedViewIndex() + 1)) {
										JSONObject element = pageElements.optJSONObject(i);
										if(element != null) {
											element.remove("value");
											element.remove("validation");
										}
									}
								}
							}
						}
					}
					browser.getCurrentBook().saveCCSettings();
				}

			}
		}
	}

	/**
	 * Closes any open popup menu; when a PDF-type book is open and the orientation really changed,
	 * hides the keyboard and refreshes the PDF reader 100 ms later.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);

		if(AdvancedPopupMenu.instance != null) AdvancedPopupMenu.instance.dismiss();

		if(browser != null) {
			if(newConfig.orientation != lastOrientation) {
				lastOrientation = newConfig.orientation;
				Book b = browser.getCurrentBook();

				// book types rendered by the PDF reader
				if(b != null && (b.getType() == Book.TYPE_CCPDF || b.getType() == Book.TYPE_PDF_BOTH || b.getType() == Book.TYPE_PDF_LANDSCAPE || b.getType() == Book.TYPE_PDF_PORTRAIT)) {
					PDFPageView pageView = (PDFPageView)browser.pdfReaderView.getDisplayedView();

					final InputMethodManager imm = (InputMethodManager)Publi.this.getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(Publi.this.getWindow().getDecorView().getRootView().getWindowToken(), 0);

					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							Publi.this.browser.pdfReaderView.refresh(false);
						}
					}, 100);
				}
			}
		}
	}

	private void shareTexts(int id) {
		shareTexts(id, "");
	}

	/**
	 * Shares notes or highlights as plain text through a chooser. The page variants take the
	 * current chapter only; the all variants join each non-empty chapter as title, optional page
	 * number, a colon, a blank line, the text and two blank lines. The citations go at the end and
	 * the subject names the book.
	 */
	private void shareTexts(int id, String citations) {
		switch(id) {
		case R.id.share_notes:
		case R.id.share_notes_all: {
			String notes = "";
			if(id == R.id.share_notes) {
				notes = browser.getCurrentPage().getChapter().getNotes();
			}
			else {
				for(Chapter chapter: browser.getCurrentBook().getChapters()) {
					String chapterNotes = chapter.getNotes();
					if(chapterNotes.length() > 0) {
						notes += chapter.title;
						if(chapter.sliderPageNumber != null && !chapter.sliderPageNumber.equals("")) {
							notes += " " + chapter.sliderPageNumber;
						}
						notes += ":\n\n";
						notes += chapterNotes;
						notes += "\n\n\n";
					}
				}
			}
			notes += citations;

			Intent i = new Intent(android.content.Intent.ACTION_SEND);
			i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"",""});
			i.putExtra(android.content.Intent.EXTRA_SUBJECT, MessageFormat.format(getString(R.string.share_notes_subject), browser.getCurrentBook().getName()));
			i.putExtra(android.content.Intent.EXTRA_TEXT, notes);
			i.setType("text/plain");
			startActivity(Intent.createChooser(i, getString(R.string.share_notes_action)));
			break;
		}
		case R.id.share_pins:
		case R.id.share_pins_all: {
			String pins = browser.getCurrentPage().getChapter().getHilightedTexts();
			pins = "";
			if(id == R.id.share_pins) {
				pins = browser.getCurrentPage().getChapter().getHilightedTexts() != null ? browser.getCurrentPage().getChapter().getHilightedTexts() : "";
			}
			else {
				for(Chapter chapter: browser.getCurrentBook().getChapters()) {
					String chapterPins = chapter.getHilightedTexts();
					if(chapterPins != null && chapterPins.length() > 0) {
						pins += chapter.title;
						if(chapter.sliderPageNumber != null && !chapter.sliderPageNumber.equals("")) {
							pins += " " + chapter.sliderPageNumber;
						}
						pins += ":\n\n";
						pins += chapterPins;
						pins += "\n\n\n";
					}
				}
			}
			pins += citations;

			Intent i = new Intent(android.content.Intent.ACTION_SEND);
			i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"",""});
			i.putExtra(android.content.Intent.EXTRA_SUBJECT, MessageFormat.format(getString(R.string.share_highlights_subject), browser.getCurrentBook().getName()));
			i.putExtra(android.content.Intent.EXTRA_TEXT, pins);
			i.setType("text/plain");
			startActivity(Intent.createChooser(i, getString(R.string.share_highlights_action)));
			break;
		}
		}
	}
	/**
	 * Resets the toolbar: the shape icon is restored, every child of the tools bar is unselected,
	 * and the open page's tools are turned off.
	 */
	public void deactivateTools() {
		ViewGroup toolsTool = (ViewGroup)findViewById(R.id.tools_bar);
		ImageView shape_btn = (ImageView)findViewById(R.id.shape);
		shape_btn.setImageResource(R.drawable.toolbar_shape);
		if(toolsTool != null) {
			for(int i=0;i < toolsTool.getChildCount(); i++) {
				toolsTool.getChildAt(i).setSelected(false);
				// Buttons wrapped in a container keep their selected state on the first child, so
				// that child is cleared too.
				if(toolsTool.getChildAt(i) instanceof ViewGroup && ((ViewGroup)toolsTool.getChildAt(i)).getChildCount() > 0) {
					((ViewGroup)toolsTool.getChildAt(i)).getChildAt(0).setSelected(false);
				}
			}
		}
		if(browser != null && browser.getCurrentPage() != null) {
			browser.getCurrentPage().deactivateTools();
		}
	}

	/**
	 * Shows the generic popup menu anchored on the tapped view.
	 */
	public void showPopup(final View v) {
		final AdvancedPopupMenu advancedPopupMenu = new AdvancedPopupMenu(this, R.layout.popup_menu);

		advancedPopupMenu.show(v);
	}

	/**
	 * Saves the open book's settings and pauses its media before pausing the browser; the network
	 * receiver is unregistered to match its registration in onResume.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if(browser != null && browser.getCurrentBook() != null) {
			browser.getCurrentBook().saveSettings();
			browser.pauseCCMedia();
		}

		if(browser != null) {
			browser.onPause();
		}

		this.unregisterReceiver(networkStateReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The first resume only records the time. A later resume refreshes the books once more
		// than 1,800,000 ms (30 minutes) have passed; resuming after 31 minutes, 1,860,000 ms,
		// refreshes.
		if(lastRefreshTimestamp == 0) {
			lastRefreshTimestamp = System.currentTimeMillis();
		}
		if(System.currentTimeMillis() - lastRefreshTimestamp > 1000l * 60l * 30l) {
			library.updateBooks(false, true);
			lastRefreshTimestamp = System.currentTimeMillis();
		}

		if(browser != null) {
			browser.onResume();
		}

		// Network callbacks arrive only between this call and the next onPause.
		this.registerReceiver(networkStateReceiver, new IntentFilter(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
	}

	@Override
	protected void onStop() {
		super.onStop();
		if(browser != null) {
			browser.onStop();
		}
	}

	@Override
	protected void onDestroy() {
		// The open book is closed before the activity is torn down.
		if(browser != null && browser.getCurrentBook() != null) {
			browser.getCurrentBook().onClose();
		}
		super.onDestroy();
	}

	/**
	 * NFD splits accented letters into a base letter plus combining marks, and the regex strips
	 * the marks, so "Čeština" becomes "Cestina".
	 */
	public static String removeAccents(String text) {
        return text == null ? null :
            Normalizer.normalize(text, Normalizer.Form.NFD)
                .replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
    }
	
	/**
	 * Case- and accent-insensitive substring test on the book name, then on each tag; a null or
	 * empty key matches every book.
	 */
	public static boolean filterBookByNameAndTags(Book book, String filterKey) {
		if(filterKey == null || filterKey.equals("")) {
			return true;
		}

		String bookName = removeAccents(book.getName().toLowerCase());
		String key = removeAccents(filterKey.toLowerCase());

		if(bookName.contains(key)) {
			return true;
		}
		if(book.tags != null) {
			for(String tag: book.tags) {
				if(removeAccents(tag.toLowerCase()).contains(key)) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * The logo in the about popup follows the show_popups_logo resource.
	 */
	public void openAbout(View view) {
		findViewById(R.id.about_popup).setVisibility(View.VISIBLE);
		findViewById(R.id.popup_logo).setVisibility(getResources().getBoolean(R.bool.show_popups_logo) == false ? View.GONE : View.VISIBLE);
	}

	public void closeAbout(View view) {
		findViewById(R.id.about_popup).setVisibility(View.GONE);
	}


	/**
	 * Flattens the category tree into list rows: row 0 is "all categories" and row n is the
	 * (n-1)-th visible category in depth-first order. A category is visible when it is not hidden
	 * as empty and either its name matches the filter, it is built-in, or it has visible
	 * descendants.
	 */
	private static class CategoriesAdapter extends android.widget.BaseAdapter {

		private String filterKey;
		/**
		 * Walk state for getCategoryAtIndex: the number of visible rows passed so far and the
		 * current depth; getView resets both before each lookup.
		 */
		private int categoriesRecursiveIndex = 0;
		private int categoriesRecursiveLevel = 0;
		private Activity act;
		private static AsyncTask cacheTask;
		private static ArrayMap<Integer,Item> categoriesNameCache = new ArrayMap<Integer,Item>();
		
		private class Item {
			String Name;
			String tag;
		}
		
		public CategoriesAdapter(Activity act) {
			this.act = act;
		}

		/**
		 * Positions depend on the filter, so the shared memo is cleared with every new key.
		 */
		public void setFilterKey(String filterKey) {
			categoryIndexCache.clear();
			this.filterKey = filterKey;
		}

		/**
		 * Counts the rows the filtered tree would show: a category counts if its folded name
		 * contains the folded key, if it is built-in, or if any descendant counts, and every
		 * counted descendant adds too. With hideEmptyCategories, a booksCount of 0 or less drops
		 * the category and its subtree. Key "bio" on Science {Biology, Physics} gives Biology plus
		 * Science = 2.
		 */
		public static int getCategoriesCount(String filterKey, JSONArray categories,boolean hideEmptyCategories) {
			if(categories == null) return 0;
			if(filterKey == null) filterKey = "";
			
			filterKey = removeAccents(filterKey.toLowerCase());
			
			int count = 0;
			for(int i=0; i < categories.length(); i++) {
				JSONObject category = categories.optJSONObject(i);
				if(category == null) continue;
				if(hideEmptyCategories && category.optInt("booksCount") <= 0) continue;
				
				JSONArray subcategories = category.optJSONArray("subcategories");
				int subcategoriesCount = 0;
				if(subcategories != null && subcategories.length() > 0) {
					subcategoriesCount = getCategoriesCount(filterKey, subcategories,hideEmptyCategories);
					count += subcategoriesCount;
				}
				
				String name = category.optString("name");
				boolean result = true; // true = category passes the name filter
				
				// Negative ids are the built-in entries and skip the name test.
				int categoryType = category.optInt("id", 0);
				if(categoryType >= 0) {
					if(name != null) {
						name = removeAccents(name.toLowerCase());
						if(!filterKey.equals("") && !name.contains(filterKey)) {
							result = false;
						}
					}
					else {
						result = false;
					}
				}
				// A category whose name fails the filter still counts when it has matching
				// descendants, so the path to them stays visible.
				if(!result && subcategoriesCount <= 0) {
					continue;
				}
				
				count ++;
			}

			return count;
		}
		
		/**
		 * The "all" row is added only when at least one category is visible; otherwise the list is
		 * empty.
		 */
		public int getCount() {
			int count = getCategoriesCount(this.filterKey, categories,act.getResources().getBoolean(R.bool.hide_empty_categories));
			if(count >= 1) {
				count += 1; // "all categories" item
			}
			return count;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Depth-first search for the index-th visible category using the same visibility rules as
		 * getCategoriesCount, advancing categoriesRecursiveIndex for each visible row passed. The
		 * found category gets its depth in a "level" field and is memoized by index.
		 */
		private JSONObject getCategoryAtIndex(int index,String filterKey, JSONArray array) {
			
			// A memo hit skips the walk; the memo is keyed by row index, so any change to
			// categories or filter must clear it.
			if(categoryIndexCache.containsKey(index)) {
				return categoryIndexCache.get(index);
			}
			
			// Depth on entry, restored when a subtree is searched without finding the row.
			int stopLevel = categoriesRecursiveLevel;
			if(!(array instanceof JSONArray)) return null;
			String key = filterKey != null ? removeAccents(filterKey.toLowerCase()) : null;

			for(int i=0; i < array.length(); i++) {
				// Once the row counter has passed the target, the target is not in the rest of
				// this array.
				if(index < categoriesRecursiveIndex) {
					return null;
				}
				boolean pass = false;
				
				JSONObject category = array.optJSONObject(i);
				if(category == null) continue;
				if(act.getResources().getBoolean(R.bool.hide_empty_categories) && category.optInt("booksCount") <= 0) continue;

				String name = category.optString("name");
				JSONArray subcategories =  category.optJSONArray("subcategories");

				int subcategoriesCount = getCategoriesCount(filterKey, subcategories,act.getResources().getBoolean(R.bool.hide_empty_categories));

				if(category.optInt("id", 0) >= 0) { // negative ids are the built-in categories, never filtered by name
					
					if(name != null && (name = removeAccents(name.toLowerCase())) != null && (key == null || key.equals("") || name.contains(key))) {
						pass = true;
						if(categoriesRecursiveIndex == index) {
							try { category.put("level", categoriesRecursiveLevel); } catch(JSONException e) {}
							categoryIndexCache.put(index, category);
							return category;
						}
					}
				}
				else {
					if(categoriesRecursiveIndex == index) {
						try { category.put("level", categoriesRecursiveLevel); } catch(JSONException e) {}
						categoryIndexCache.put(index, category);
						return category;
					}
					pass = true;
				}
				
				// A category that failed the name test but has visible descendants is still a row
				// of its own.
				if(subcategoriesCount > 0) {
					if(categoriesRecursiveIndex == index) {
						try { category.put("level", categoriesRecursiveLevel); } catch(JSONException e) {}
						categoryIndexCache.put(index, category);
						return category;
					}
				}
				
				// Descending counts the current category as one row, then searches its children
				// one level deeper.
				if(subcategories != null && subcategories.length() > 0 && subcategoriesCount > 0) {
					categoriesRecursiveIndex++;
					categoriesRecursiveLevel++;
					JSONObject resultNew = getCategoryAtIndex(index, filterKey, subcategories);
					
					if(resultNew != null) {
						try { resultNew.put("level", categoriesRecursiveLevel); } catch(JSONException e) {}
						return resultNew;
					}
					
						// Only the depth is restored; the row counter keeps the rows passed inside
						// the subtree.
						categoriesRecursiveLevel = stopLevel;

				}
				else {
					// A visible leaf advances the counter; hidden ones do not.
					if(pass) {
						categoriesRecursiveIndex++;
					}
				}
			}

			return null;
		}
		
		/**
		 * Row 0 is "all categories", tagged Integer 0; other rows resolve their category through
		 * the walk, are indented four spaces per level and tagged with the id as a String. The
		 * current category's row gets the selected color, and bold when that color equals the
		 * normal text color or the resource asks for bold.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final TextView categoryView = (TextView)(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_category, null));
			if(position == 0) {
				categoryView.setText(R.string.header_category_all);
				categoryView.setTag(Integer.valueOf(0));

				if(currentCategoryID == position) {
					int colorStandard = act.getResources().getColor(R.color.text);
					int colorSelected = act.getResources().getColor(R.color.library_title_selected_category);

					// A selected-category color resource equal to -1 falls back to the
					// search_title color.
					colorSelected = colorSelected != -1 ? colorSelected : act.getResources().getColor(R.color.search_title);
					categoryView.setTextColor(colorSelected);

					if(colorStandard == colorSelected
							|| parent.getResources().getBoolean(R.bool.is_selected_category_bold)) {
						categoryView.setTypeface(categoryView.getTypeface(), Typeface.BOLD);
					}
				}
			}
			else {
				// Walk state is reset so each lookup starts at the top of the tree.
				categoriesRecursiveIndex = 0;
				categoriesRecursiveLevel = 0;
				JSONObject category = getCategoryAtIndex(position - 1, this.filterKey, categories);
				if(category != null) {
					int level = category.optInt("level");
					String ind = "";
					for(int i=level; i > 0; i--) {
						ind += "    ";
					}
					// When "name" is missing, the fallback title is formatted with the row
					// position.
					String title = category.optString("name", MessageFormat.format(act.getString(R.string.header_category_fallback), position));
					final String categoryID = category.optString("id");
					
					Item citem = new Item();
					citem.Name = ind + title;
					citem.tag = categoryID;
					
					((TextView)categoryView).setText(citem.Name);
					((TextView)categoryView).setTag(citem.tag);
					if(citem.tag != null && Integer.valueOf(citem.tag) == currentCategoryID && Publi.currentCategoryID != 0) {
						int colorStandard = act.getResources().getColor(R.color.text);
						int colorSelected = act.getResources().getColor(R.color.library_title_selected_category);

						colorSelected = colorSelected != -1 ? colorSelected : act.getResources().getColor(R.color.search_title);
						categoryView.setTextColor(colorSelected);

						if(colorStandard == colorSelected
								|| parent.getResources().getBoolean(R.bool.is_selected_category_bold)) {

							categoryView.setTypeface(categoryView.getTypeface(), Typeface.BOLD);
						}
					}
				}
			}

			return categoryView;
		}
	}


	
	/** Only a page next to the current one slides in as it is; any other is given its chapter anew and scrolls once loaded. */
	private boolean slidesInAsItIs(BookPage page) {
		BookPage current = browser.getCurrentPage();
		return page != null && (page == current || page == current.getLeftNeighbour() || page == current.getRightNeighbour());
	}

	/**
	 * Lists every Note in the current book in chapter order and then shape order; count and lookup
	 * both walk the same order, so row i is the i-th note.
	 */
	private class NotesAdapter extends android.widget.BaseAdapter {

		@Override
		public int getCount() {
			int count = 0;
			if(browser.getCurrentBook() != null) {
				for(Chapter chapter: browser.getCurrentBook().getChapters()) {
					for(PageShape shape: chapter.getShapes()) {
						if(shape instanceof Note) {
							count++;
						}
					}
				}
			}
			return count;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressWarnings("deprecation")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewGroup note = (ViewGroup)(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_note, null));

			// Both lookups walk the chapters from the start for each row.
			Note noteObject = (Note)getPageShapeAtIndex(position, Note.class);
			Chapter chapterObject = getChapterAtShapeIndex(position, Note.class);

			if(noteObject != null && chapterObject != null) {
				((TextView)note.findViewById(R.id.list_item_title)).setText(noteObject.getNote());
				((TextView)note.findViewById(R.id.list_item_chapter)).setText(chapterObject.title);

				TextView tv;

				tv = ((TextView)note.findViewById(R.id.list_item_date));
				// A creation time of 0 hides the date line.
				if(noteObject.getCreated() != 0) {
					String dateTxt = new SimpleDateFormat("dd.MM.yyyy    HH:mm").format(new Date(noteObject.getCreated()));
					tv.setText(dateTxt);
					tv.setVisibility(View.VISIBLE);
				}
				else {
					tv.setVisibility(View.GONE);
				}

				ImageView ico = (ImageView)note.findViewById(R.id.list_item_ico);

				// The icon follows the note's draw color using the values set by the color tool;
				// any other color, red included, gets the red icon.
				switch(noteObject.drawColor) {
				default:
					ico.setImageResource(R.drawable.note_red);
					break;
				case Color.BLACK:
					ico.setImageResource(R.drawable.note_black);
					break;
				case 0xFF0024FF:
					ico.setImageResource(R.drawable.note_blue);
					break;
				case 0xFF1FC332:
					ico.setImageResource(R.drawable.note_green);
					break;
				case 0xFFFFF600:
					ico.setImageResource(R.drawable.note_yellow);
					break;
				case 0xFF6A6A6A:
					ico.setImageResource(R.drawable.note_gray);
					break;
				case Color.WHITE:
					ico.setImageResource(R.drawable.note_white);
					break;
				}
			}

			return note;
		}
	}

	/**
	 * Lists every Bookmark in the current book in the same chapter and shape order that
	 * getPageShapeAtIndex uses; each row's title is formatted with the bookmark's id.
	 */
	private class BookmarksAdapter extends android.widget.BaseAdapter {

		@Override
		public int getCount() {
			int count = 0;
			if(browser.getCurrentBook() != null) {
				for(Chapter chapter: browser.getCurrentBook().getChapters()) {
					for(PageShape shape: chapter.getShapes()) {
						if(shape instanceof Bookmark) {
							count++;
						}
					}
				}
			}
			return count;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressWarnings("deprecation")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewGroup bookmark = (ViewGroup)(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_bookmark, null));

			final Bookmark bookmarkObject = (Bookmark)getPageShapeAtIndex(position, Bookmark.class);
			Chapter chapterObject = getChapterAtShapeIndex(position, Bookmark.class);

			if(bookmarkObject != null && chapterObject != null) {
				((TextView)bookmark.findViewById(R.id.list_item_title)).setText(MessageFormat.format(getString(R.string.bookmark_title), bookmarkObject.getBookmarkID()));
				((TextView)bookmark.findViewById(R.id.list_item_chapter)).setText(chapterObject.title);

				TextView tv;

				tv = ((TextView)bookmark.findViewById(R.id.list_item_date));
				if(bookmarkObject.getCreated() != 0) {
					String dateTxt = new SimpleDateFormat("dd.MM.yyyy    HH:mm").format(new Date(bookmarkObject.getCreated()));
					tv.setText(dateTxt);
					tv.setVisibility(View.VISIBLE);
				}
				else {
					tv.setVisibility(View.GONE);
				}

				ImageView ico = (ImageView)bookmark.findViewById(R.id.list_item_ico);

				// The icon follows the bookmark's draw color; any color outside the listed values
				// gets the red icon.
				switch(bookmarkObject.drawColor) {
				default:
					ico.setImageResource(R.drawable.bookmark_red);
					break;
				case Color.BLACK:
					ico.setImageResource(R.drawable.bookmark_black);
					break;
				case 0xFF0024FF:
					ico.setImageResource(R.drawable.bookmark_blue);
					break;
				case 0xFF1FC332:
					ico.setImageResource(R.drawable.bookmark_green);
					break;
				case 0xFFFFF600:
					ico.setImageResource(R.drawable.bookmark_yellow);
					break;
				case 0xFF6A6A6A:
					ico.setImageResource(R.drawable.bookmark_gray);
					break;
				case Color.WHITE:
					ico.setImageResource(R.drawable.bookmark_white);
					break;
				}
			}

			return bookmark;
		}
	}

	/**
	 * Returns the index-th shape of the given class, counting across chapters in order, or null
	 * without a book or when the index is past the end. With chapter 1 holding note, bookmark,
	 * note and chapter 2 holding a note, Note index 2 is chapter 2's note.
	 */
	private PageShape getPageShapeAtIndex(int index, Class<?> shapeClass) {
		if(browser.getCurrentBook() != null) {
			int i=0;
			for(Chapter chapter: browser.getCurrentBook().getChapters()) {
				for(PageShape shape: chapter.getShapes()) {
					if(shapeClass.isInstance(shape)) {
						if(i == index) {
							return shape;
						}
						i++;
					}
				}
			}
		}

		return null;
	}

	/**
	 * Same count as getPageShapeAtIndex but returns the chapter holding that shape, so the two
	 * stay in step for the same index.
	 */
	private Chapter getChapterAtShapeIndex(int index, Class<?> shapeClass) {
		if(browser.getCurrentBook() != null) {
			int i=0;
			for(Chapter chapter: browser.getCurrentBook().getChapters()) {
				for(PageShape shape: chapter.getShapes()) {
					if(shapeClass.isInstance(shape)) {
						if(i == index) {
							return chapter;
						}
						i++;
					}
				}
			}
		}

		return null;
	}

	/**
	 * Queues a request to remove a publication from the user's account, only while a token exists.
	 * A call already stored under the same id is reused so a repeated deletion does not create a
	 * second record, and the current token is attached.
	 */
	public void confirmBookDeletion(int o2DBID) {
		String token = API.getUserToken();
		if(token != null && token.length() > 0) {
			APICall api = (APICall)data2DB.load(String.valueOf(o2DBID), APICall.class);
			if(api == null) {
				api = new APICall(String.valueOf(o2DBID), "/api/user/remove-publication/" + o2DBID);
			}
			api.setToken(API.getUserToken());
			addAPIQueue(api);
		}
	}

	/**
	 * Saves the call to data2DB, then adds it to the in-memory queue unless a call with the same
	 * id is already queued; draining starts only for a new entry.
	 */
	public void addAPIQueue(final APICall api) {
		data2DB.save(api);
		boolean found = false;

		for(APICall savedApi: apiCallsQueue) {
			if(savedApi.getO2DBID() != null && savedApi.getO2DBID().equals(api.getO2DBID())) {
				found = true;
				break;
			}
		}

		if(!found) {
			apiCallsQueue.add(api);
		}

		if(!found) {
			popAPICallsQueue();
		}
	}

	/**
	 * Sends the head of the queue when online and nothing is in flight. On a reply the head is
	 * deleted from data2DB and memory and the next call is sent. The head stays queued for a later
	 * networkAvailable or login only when the reply is null and the network is gone. Each call
	 * carries its own stored token.
	 */
	public void popAPICallsQueue() {
		if(isNetworkAvailable() && !apiCallQueueInProgress) {
			if(apiCallsQueue.size() > 0) {
				apiCallQueueInProgress = true;
				final APICall apiCall = apiCallsQueue.get(0);
				API.request(apiCall.getUrl(), apiCall.getPostData(), new URLData.JSONResponse() {
					@Override
					public void onResult(JSONObject result) {
						apiCallQueueInProgress = false;
						if(result != null || isNetworkAvailable()) {
							data2DB.delete(apiCall);
							apiCallsQueue.remove(0);
							popAPICallsQueue();
						}
					}
				}, apiCall.getToken());
			}

		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

		// type 9 books handle their own input fields
		if (browser != null && (browser.getCurrentBook() == null || browser.getCurrentBook().getType() != Book.TYPE_CCPDF)) {
			// Only the press that starts a gesture is examined.
			if (ev.getAction() == MotionEvent.ACTION_DOWN) {
				View v = Publi.this.getCurrentFocus();
				if (v instanceof EditText) {
					Rect outRect = new Rect();
					v.getGlobalVisibleRect(outRect);
					// Raw coordinates are relative to the screen, the same space as the global
					// visible rect.
					if (!outRect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
						v.clearFocus();
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					}
				}
			}
		}

		// The event is always passed on, so the tap still reaches the view under it.
		return super.dispatchTouchEvent(ev);
	}


	/*TYPEFACE METHODS*/
	public static Typeface getTypeface(JSONObject typefaceJSON, Context c) {
		// Maps the "font" name (courier, texgyreheros, georgia) and "type" (bold, italic, anything
		// else regular) to a bundled asset. optString returns "" for a missing key, so a missing
		// or unknown font gives null.
		if(typefaceJSON == null) return null;

		String name = typefaceJSON.optString("font");
		if(name == null) return null;

		Typeface result = null;

		String type = typefaceJSON.optString("type");

		if(name.equals("courier")) {
			if(type != null && type.equals("bold")) {
				result = loadTypeface(c, "fonts/CourierNewCEBold.ttf");
			}
			else if(type != null && type.equals("italic")){
				result = loadTypeface(c, "fonts/CourierNewCEItalic.ttf");
			}
			else {
				result = loadTypeface(c, "fonts/CourierNewCERegular.ttf");
			}
		}
		else if(name.equals("texgyreheros")) {
			if(type != null && type.equals("bold")) {
				result = loadTypeface(c, "fonts/TexGyreHerosBold.otf");
			}
			else if(type != null && type.equals("italic")){
				result = loadTypeface(c, "fonts/TexGyreHerosItalic.otf");
			}
			else {
				result = loadTypeface(c, "fonts/TexGyreHerosRegular.otf");
			}
		}
		else if(name.equals("georgia")) {
			if(type != null && type.equals("bold")) {
				result = loadTypeface(c, "fonts/GeorgiaBold.ttf");
			}
			else if(type != null && type.equals("italic")){
				result = loadTypeface(c, "fonts/GeorgiaItalic.ttf");
			}
			else {
				result = loadTypeface(c, "fonts/GeorgiaRegular.ttf");
			}
		}

		return result;
	}

	/**
	 * Fonts are cached by path in the static map, so each asset is created once until a book is
	 * closed and the map cleared.
	 */
	public static Typeface loadTypeface(Context c, String path) {
		if(path == null) return null;

		if(typefaces == null) {
			typefaces = new HashMap<String, Typeface>();
		}

		if(!typefaces.containsKey(path)) {
			Typeface typeface = Typeface.createFromAsset(c.getAssets(), path);
			typefaces.put(path, typeface);
			return typeface;
		}

		return typefaces.get(path);
	}

	/**
	 * Ignored before init. Otherwise refreshes settings and categories, sends queued calls and,
	 * when logged in, verifies the token with a visible notice if it is rejected.
	 */
	@Override
	public void networkAvailable() {
		if(DBSearchCache == null) return; //Activity not created

		loadClientSettings();
		popAPICallsQueue();
		// The settings reply reads this state later when redrawing the top bar.
		lastNetworkState = 1;
		if (API.isLogged()){
			checkToken(false);
		}
			
	}

	@Override
	public void networkUnavailable() {
		// Recorded even before init, so the buttons drawn by init reflect the offline state.
		lastNetworkState = 0;
		if(DBSearchCache == null) return; //Activity not created
		manageTopButtons(false);
	}

	/**
	 * True only when an active network exists and is connected.
	 */
	public boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		// if no network is available networkInfo will be null, otherwise check if we are connected
		if (networkInfo != null && networkInfo.isConnected()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Offline it returns true without checking. Otherwise it sends the user info request and
	 * returns false at once, so the return value never reflects the server's answer. A rejected
	 * token logs out directly when silent, or through the tokenLogout notice.
	 */
	public boolean checkToken(final boolean silent) {
		
		if(!isNetworkAvailable()) return true;
		
		API.request("/api/user/info",new URLData.JSONResponse() {
			@Override
			public void onResult(JSONObject result) {
				if (API.isTokenInvalid(result)){
					if (silent)
						activity.logout();
					else
						tokenLogout();
				}
			}
		}, true);
		return false;
	}
	
	/**
	 * Starts the web login: guarded by loginInProgress, cancelling the dialog releases the guard,
	 * the dialog is widened to full screen, and the login page for the saved library path loads
	 * with ShibbolethWebViewClient.
	 */
	private class onClickShibbolet implements View.OnClickListener {
		public void onClick(final View v) {
			if (loginInProgress) return;
			loginInProgress = true;
			loginDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialogInterface) {
					loginInProgress = false;
				}
			});

			WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
			lp.copyFrom(loginDialog.getWindow().getAttributes());
			lp.width = WindowManager.LayoutParams.MATCH_PARENT;
			lp.height = WindowManager.LayoutParams.MATCH_PARENT;
			loginDialog.getWindow().setAttributes(lp);

			// Built from the API's web login prefix, the library path saved from the server
			// settings and a fixed path suffix.
			String loginURL = API.REQUEST_SHIBBOLETH_AUTH+data2DB.load("libraryUrl")+"/prihlaseni";
			loginDialogShowWebView(v, loginURL, new ShibbolethWebViewClient());
		}

		/**
		 * Width beyond 380 px as a percentage of 380; a 1140 px wide display gives 200.
		 */
		private int getScale(){
			Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
			Double val = new Double(display.getWidth()-380)/new Double(380);
			val = val * 100d;
			return val.intValue();
		}
	}


	/**
	 * Swaps the login form for the web view in the dialog that holds the given view, configures
	 * it, clears cache and cookies so no earlier session carries over, then loads the URL with
	 * no-cache headers. In e-mail-first mode the dialog is widened to the library's screen width
	 * and cancel is rewired to return to the form.
	 */
	public void loginDialogShowWebView(final View myView_parent,String loadURL,WebViewClient webclient){
		myView_parent.getRootView().findViewById(R.id.login_webview_wrap).setVisibility(View.VISIBLE);
		final WebView webv = (WebView) myView_parent.getRootView().findViewById(R.id.login_webview);
		myView_parent.getRootView().findViewById(R.id.login_content).setVisibility(View.GONE);
		webv.setVisibility(View.VISIBLE);

		if (use_cogy_api) {

			//WebView resize
			int winW = 0;
			int winH = 0;
			// The dialog's size is recorded before resizing so cancel can restore it; a sum of 0
			// means the size was not known and is not restored.
			final Window loginDialogWindow = loginDialog.getWindow();
			if(loginDialogWindow != null) {
				winW = loginDialogWindow.getDecorView().getWidth();
				winH = loginDialogWindow.getDecorView().getHeight();
				loginDialogWindow.setLayout( Library.screenWidth , ViewGroup.LayoutParams.MATCH_PARENT );
			}
			final int w = winW;
			final int h = winH;

			myView_parent.getRootView().findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					v.getRootView().findViewById(R.id.login_webview_wrap).setVisibility(View.GONE);
					final WebView webv = (WebView) v.getRootView().findViewById(R.id.login_webview);
					v.getRootView().findViewById(R.id.login_content).setVisibility(View.VISIBLE);
					webv.setVisibility(View.GONE);
					loginInProgress = false;
					if (loginDialogWindow != null && w + h != 0) {
						loginDialogWindow.setLayout(w, h);
					}
					// Once back on the form, cancel again closes the whole dialog.
					v.getRootView().findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							loginDialog.dismiss();
							loginInProgress = false;
						}
					});
				}
			});
		}

		webv.setWebViewClient(webclient);
		WebSettings webSettings = webv.getSettings();
		// Login pages need JavaScript; overview mode with a wide viewport fits the page to the
		// width, and pinch zoom works without the on-screen buttons.
		webSettings.setJavaScriptEnabled(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setAppCacheEnabled(false);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setDisplayZoomControls(false);

		Map<String, String> headerMap = new HashMap<String, String>(2);
		headerMap.put("Pragma", "no-cache");
		headerMap.put("Cache-Control", "no-cache");

		webv.clearCache(true);
		// The blank page replaces any earlier page before the cookies are removed.
		webv.loadUrl("about:blank");
		// From Android 5.1 cookies are removed through CookieManager and flushed; older versions
		// go through CookieSyncManager.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
			CookieManager.getInstance().removeAllCookies(null);
			CookieManager.getInstance().flush();
		} else {
			CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(activity);
			cookieSyncMngr.startSync();
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.removeAllCookie();
			cookieManager.removeSessionCookie();
			cookieSyncMngr.stopSync();
			cookieSyncMngr.sync();
		}

		webv.loadUrl(loadURL, headerMap);
	}

	/**
	 * Watches navigation in the password reset page; a URL ending with the login path presses
	 * cancel to restore the form and then login to retry, and stops the web view from loading it.
	 * The two overrides cover the string-based and request-based callbacks.
	 */
	private class CogyForgottenPasswordWebClient extends WebViewClient {

		private final View dlgview;

		CogyForgottenPasswordWebClient(View dlgview) {
			this.dlgview = dlgview;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return handleUri(Uri.parse(url));
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return handleUri(request.getUrl());
		}

		private boolean handleUri(Uri uri){
			// back on the login page: close the web view and retry the login
			if(uri.toString().toLowerCase().endsWith("/uzivatel/prihlaseni")) {
				dlgview.getRootView().findViewById(R.id.cancel_btn).performClick();
				dlgview.getRootView().findViewById(R.id.login_btn).performClick();

				return true;
			}
			return false;
		}

	}

	/**
	 * Forgotten-password handler: saves the typed e-mail, rejects an empty one, and otherwise asks
	 * the server. "NoSuchUser" shows a message, "NotEnabled" saves the e-mail as username and runs
	 * CogyLogin, and "Ok" opens the reset page in the web view. A reply without a status shows the
	 * no-connection message.
	 */
	private class COGY_forgotten_password implements View.OnClickListener {
		private String login;
		private boolean isInProgress = false;
		private final Dialog loginDialog;
		private final Publi publi;

		private COGY_forgotten_password(Dialog dlg, Publi publi) {
			this.loginDialog = dlg;
			this.publi = publi;
		}

		void setLogin(final String login) {
			this.login = login;
			this.publi.data2DB.save("usernameCogy",this.login);

		}

		@Override
		public void onClick(final View v) {
			// Saved before the guard check, so even an ignored tap updates the stored e-mail.
			setLogin(((EditText) loginDialog.findViewById(R.id.login_username)).getText().toString());

			if (isInProgress) {
				return;
			}
			isInProgress = true;
			if (login.equals("")) {
				final AlertDialog alert = new AlertDialog.Builder(v.getContext()).create();
				alert.setMessage(getString(R.string.cogy_alert_msg_invalidemail));
				alert.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.button_close), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						alert.dismiss();
						isInProgress = false;
					}
				});
				alert.show();
			} else {
				APICogy.forgottenPassword(login, new URLData.JSONResponse() {
					@Override
					public void onResult(JSONObject result) {
						String msg = "";
						if (result != null && result.has("status") ) {
							msg = "";
							String userStat = result.optString("status", "");
							if (userStat.equals("NoSuchUser")) {
								msg = getString(R.string.cogy_alert_msg_emailnotregistered);
							}
							if (userStat.equals("NotEnabled")) {
								publi.data2DB.save("username",login);
								publi.CogyLogin(v);
							}

							if (userStat.equals("Ok")) {
								String resetPassURL = result.optString("resetPasswordURL", "");
								publi.loginDialogShowWebView(v, resetPassURL, new CogyForgottenPasswordWebClient(v));
							}

						} else {
							msg = getString(R.string.cogy_alert_msg_nointernet);
						}
						if (!msg.equals("")) {
							final AlertDialog alert = new AlertDialog.Builder(loginDialog.getContext()).create();
							alert.setMessage(msg);
							alert.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.button_close), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									isInProgress = false;
									alert.dismiss();
								}

							});
							alert.show();
						}
						// The guard is released after every reply, whether or not a message is
						// shown.
						isInProgress = false;
					}
				});
			}
		}
	}

	/**
	 * Intercepts navigation in the web login; a URL with a "token" query parameter ends it. The
	 * token becomes the user token, a placeholder username is saved, the dialog closes and user
	 * info is requested. With status "ok" the real e-mail, id and token are stored and books,
	 * queue and icon refreshed; other URLs load normally.
	 */
	private class ShibbolethWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return handleUri(Uri.parse(url));
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return handleUri(request.getUrl());
		}

		private boolean handleUri(Uri uri){
			String token = uri.getQueryParameter("token");
			if(token != null) {
				API.setUserToken(token);
				// The placeholder username makes the logged-in checks pass until the reply stores
				// the real e-mail.
				data2DB.save("username", "Shibboleth");
				// Dismissing fires the dialog's dismiss listener, which clears loginDialog before
				// the user info reply arrives.
				loginDialog.dismiss();

				API.request("/api/user/info", new URLData.JSONResponse() {
					@Override
					public void onResult(JSONObject result) {
						loginInProgress = false;
						if (API.isTokenInvalid(result)){
							tokenLogout();
						}
						try {
							if (result != null && result.get("status").equals("ok")) {
								data2DB.save("username", result.optJSONObject("user").getString("email"));
								data2DB.save("user_email", ""+result.optJSONObject("user").optString("email"));
								data2DB.save("user_id", "" + result.optJSONObject("user").optInt("id"));
								// The token is persisted only after a successful reply; init
								// restores it on the next start when web login is allowed.
								data2DB.save("token", API.getUserToken());
								library.updateBooks(false, false);
								popAPICallsQueue();
								onLoginChanged();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				},true);
				return true;
			}
			return false;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
		}

	}

	public interface OnBackListener {
		/** Method called before back action
		 * @return boolean If true,continues back action, return false if back action is finished
		 */
		public boolean onBack();
	}

 }
