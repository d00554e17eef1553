/*
 * Main screen of the app. It checks Play Services, lays out a centre container and a left drawer,
 * and then either restores the site session from saved state or, on a fresh start, shows
 * MainFragment and handles the launch intent. Site data arrives through installProvider, which
 * installs the security provider and then calls applySettings. applySettings fetches the site
 * JSON, or falls back to a cached copy, into the shared data field, writes a fixed location row
 * and zmanim preferences, and loads or reloads the drawer menu. Navigation comes from handleLink,
 * the footer listener and deep links, and all of it ends in open, transitionTo or
 * performTransition, where fragments reporting isLocked are blocked while offline. The loading
 * overlay is toggled by setBusy and setLoading, and is hidden on provider failure; while it is
 * visible, menu presses are swallowed.
 */
package com.lorlazo.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.security.ProviderInstaller;
import com.zenrirex.location.LocationRecord;
import com.zenrirex.modules.ActivityModuleActionBarDrawer;
import com.zenrirex.siddurlib.ActivityModuleSiddurLib;
import com.zenrirex.siddurlib.FragmentHost;
import com.zenrirex.siddurlib.ZmanimFragment;
import com.zenrirex.siddurlib.db.DbUris;
import com.zenrirex.siddurlib.sync.SettingsKeys;
import com.zenrirex.testing.RBAppTestService;
import com.zenrirex.web.ApiRequest;
import com.zenrirex.web.ApiRequest.ResponseCallback;
import com.lorlazo.app.site.UserSession;
import com.lorlazo.app.web.SiteApi;
import com.lorlazo.app.web.JsonWebService.JsonResponse;
import com.lorlazo.app13467.R;

import io.fabric.sdk.android.Fabric;

import app.model.BaseModel;
import app.model.ModelStore;
import app.navigation.BaseActivity;
import app.navigation.BaseFragment;
import app.navigation.FragmentTransitionOptions;

import app.util.CountryUtils;
import app.util.CursorUtils;
import app.util.DialogUtils;
import app.util.ErrorLogger;
import app.util.IntentLauncher;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity 
	implements 
	FragmentHost {
	
	/**
	 * Maps footer view ids to their actions; a click on any other id does nothing.
	 */
	public class FooterClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			handleItemClick(id);
		}
		
		public void handleItemClick(int id) {
			switch (id) {
				case R.id.ivPoweredByLorlaZo:
					IntentLauncher.openUrl(MainActivity.this, "https://www.platform.example/");
					break;
				case R.id.tvShareAlt:
					shareApp();
					break;
				case R.id.tvSponsor:
					openSponsor();
					break;
			}
		}
	}
	

	private ActivityModuleSiddurLib siddurLib;
	public ActivityModuleActionBarDrawer drawerModule;
	private DrawerLayout drawerLayout;
	private RelativeLayout loadingOverlay;
	/**
	 * Site session parsed from the app-data JSON. onCreate restores it from the "data" bundle,
	 * onSaveInstanceState writes it back, and applySettings replaces it.
	 */
	public UserSession data;
	public FooterClickListener footerListener;
	
	private boolean locked;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The test service is registered and started with action code 1 before anything else;
		// onDestroy unregisters it only while its instance exists.
		RBAppTestService.registerContext(this);
		startService(new Intent(this, RBAppTestService.class).putExtra(RBAppTestService.EXTRA_ACTION_CODE, 1));
		
		// The centre container is set before any transition in onCreate uses it.
		setContainerId(R.id.container_center);
		
		Fabric.with(this, new Crashlytics());
		ErrorLogger.init(this, "shulcloudapp", 0, true);

		// Without usable Play Services the method stops here, before setContentView, so the views,
		// drawer and siddur module are never created; showPlayServicesError decides whether the
		// activity finishes.
		if (!checkPlayServices()) {
			return;
		}

		applyThemeColor();
		setContentView(R.layout.activity_main);
		findViews();
		init();
		
		footerListener = new FooterClickListener();
		
		// The drawer can open only while locked is false.
		drawerModule = new ActivityModuleActionBarDrawer(this, drawerLayout, R.drawable.drawer_shadow, "Riverside Temple") {
			@Override
			protected boolean isDrawerEnabled(int position) {
				return !locked;
			}
		};
		
		siddurLib = new ActivityModuleSiddurLib(this, savedInstanceState, null, true, false, false, 1, null, null);
		
		if (savedInstanceState != null && savedInstanceState.containsKey("data")) {
			Bundle dataBundle = savedInstanceState.getBundle("data");
			if (dataBundle != null) {
				data = BaseModel.fromBundle(UserSession.class, dataBundle);
			}
		}
		
		
		// Counts as restored only when a saved state also carried a session. Otherwise
		// MainFragment is shown and the launch intent is processed, so a recreation without a
		// saved session repeats both steps.
		boolean isRestored = savedInstanceState != null && data != null;
		if (!isRestored) {
			transitionTo(R.id.container_center, MainFragment.class, null);
			//handle intent
			if (getIntent() != null) {
				handleIntent(getIntent());
			}
		}
	}

	@Override
	@NonNull
	public String getScreenName() {
		return "MainActivity";
	}
	
	@Override
	public void performTransition(@IdRes int containerId, @Nullable Fragment fragment, @Nullable FragmentTransitionOptions options) {
		// Locked fragments need a connection: when offline, checkConnection shows an alert and the
		// transition is dropped. Unlocked fragments and targets that are not ActivityFragments
		// pass straight through.
		if (fragment instanceof ActivityFragment && ((ActivityFragment) fragment).isLocked() && !checkConnection()) {
			return;
		}
		
		super.performTransition(containerId, fragment, options);
	}

	private void findViews() {
		drawerLayout = findViewById(R.id.drawerLayout);
		loadingOverlay = findViewById(R.id.loadingOverlay);
		
	}

	private void init() {
		
	}
	
	@Override
	protected void onDestroy() {
		if (RBAppTestService.getInstance() != null) {
			RBAppTestService.unregisterContext(this);
		}
		super.onDestroy();		
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent != null) {
			handleIntent(intent);
		}		
	}
	
	private boolean checkPlayServices() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        if (result != ConnectionResult.SUCCESS) {
            showPlayServicesError(googleAPI, result);
            
            return false;
        }

        return true;
    }
	
	/**
	 * Reports a push uuid if one is present, then routes the intent's data URL. Returns false when
	 * there is no URL, and true once the URL was routed in any way.
	 */
	private boolean handleIntent(Intent intent) {
		String url = null;
		String uuid = null;
		Bundle extras = null;
		
		if (intent.getData() != null) {
			url = intent.getData().toString();
		}
		
		if (intent.getExtras() != null) {
			extras = intent.getExtras();
			if (extras != null) {
				uuid = intent.getStringExtra("uuid");				
			}
		}
		
		// The track-back is sent whenever a uuid extra exists, even with no URL, and without a
		// callback.
		if (uuid != null) {
			// report the uuid and url to the site
			SiteApi.sendPushTrackBack(this, uuid, url).executeAsync(null);
		}
		
		//handle intent urls
		if (url == null) {
			return false;
		}
		
		if (url.startsWith("lorlazo://")) {
			String httpUrl = url.replace("lorlazo://", "http://");
			Uri linkUri = Uri.parse(httpUrl);
			String siteUrl = MyApplication.getConfig(this).appConfig.url;
			Uri siteUri = siteUrl != null ? Uri.parse(siteUrl) : null;

			if (isSiteHost(linkUri, siteUri)) {
				if ("https".equalsIgnoreCase(siteUri.getScheme())) {
					httpUrl = linkUri.buildUpon().scheme("https").build().toString();
				}

				WebViewFragment webFrag = WebViewFragment.newInstance(httpUrl);
				FragmentTransitionOptions options = new FragmentTransitionOptions();
				// The options carry MainFragment's class name, with a null bundle, for the in-app
				// page.
				options.setRecordWithBundle(MainFragment.class.getName(), null);
				performTransition(R.id.container_center, webFrag, options);
			}
			else {
				IntentLauncher.openUrl(this, httpUrl);
			}
		}
		else {
			IntentLauncher.openUrl(this, url);
		}
		
		return true;
	}
	
	/**
	 * Returns false when either Uri or either host is null; the hosts are compared ignoring case.
	 */
	private static boolean isSiteHost(Uri linkUri, Uri siteUri) {
		if (linkUri == null || siteUri == null) {
			return false;
		}
		String linkHost = linkUri.getHost();
		String siteHost = siteUri.getHost();
		return linkHost != null && siteHost != null && linkHost.equalsIgnoreCase(siteHost);
	}
	
	/**
	 * Resolvable codes show Google's dialog with request code 0, which gets no cancel listener
	 * here. Other codes show an alert whose OK cancels it, and that cancel finishes the activity.
	 */
	private void showPlayServicesError(GoogleApiAvailability googleAPI, int resultCode) {
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        };

        if (googleAPI.isUserResolvableError(resultCode)) {
            Dialog errorDialog = googleAPI.getErrorDialog(MainActivity.this, resultCode, 0);
            errorDialog.show();
        }
        else {
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setMessage(getString(R.string.install_google_play));
            builder.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            	@Override
            	public void onClick(DialogInterface dialog, int which) {
            		dialog.cancel();
            	}
			});
            builder.setOnCancelListener(onCancelListener);
            builder.create().show();
        }
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// While the loading overlay is visible, every menu item is consumed and ignored.
		if (loadingOverlay.isShown()) {
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (data != null) {
			// Stored under the same "data" key that onCreate reads back.
			outState.putBundle("data", data.toBundle());
		}
	}

	/**
	 * Installs or updates the security provider asynchronously, then runs applySettings.
	 * onComplete runs only after a successful fetch and settings pass. It never runs on install
	 * failure, which instead hides the overlay and shows the Play Services error.
	 */
	public void installProvider(final Runnable onComplete) {
		ProviderInstaller.installIfNeededAsync(this, new ProviderInstaller.ProviderInstallListener() {
			@Override
			public void onProviderInstalled() {
				//provider installed
				applySettings(onComplete);
			}

			@Override
			public void onProviderInstallFailed(int errorCode, Intent recoveryIntent) {
				hideLoading();
				showPlayServicesError(GoogleApiAvailability.getInstance(), errorCode);
			}
		});
	}

	private void shareApp() {
		// The share text appends getapp directly to the configured site URL, so a URL U/ gives
		// U/getapp.
		IntentLauncher.share(this, null, String.format("Check out %s's mobile app! %s", "Riverside Temple", MyApplication.getConfig(this).appConfig.url + "getapp"));
	}
	
	/**
	 * A usable response has its JSON cached in preferences; an empty or failed response falls back
	 * to that cache. With neither, data keeps any earlier value, and if that value is null an
	 * error dialog finishes the activity.
	 */
	private void applySettings(final Runnable onComplete) {
		SiteApi.fetchAppData(this).executeAsync(new ResponseCallback<JsonResponse>() {
			@Override
			public void onResult(JsonResponse response) {
				if (response != null && !response.isEmpty() && response.getJson() != null) {
					// Cache
					PreferenceManager.getDefaultSharedPreferences(MainActivity.this)
						.edit()
						.putString("PREF_KEY_DATA_CACHE", response.getJson().toString())
						.apply();
					data = BaseModel.fromJson(UserSession.class, response.getJson());
				}
				else {
					String cache = PreferenceManager.getDefaultSharedPreferences(MainActivity.this)
						.getString("PREF_KEY_DATA_CACHE", null);
					if (cache != null) {
						try {
							JSONObject json = new JSONObject(cache);
							data = BaseModel.fromJson(UserSession.class, json);
						} catch (JSONException e) {
							// An unreadable cache is only logged, and data keeps its earlier
							// value.
							e.printStackTrace();
						}
					}
				}
				
				if (data == null) {
					
					// finishOnOk is true, so the app cannot continue without a session.
					showError(response, true);
					return;
				}
				
				// Save the site token
				SiteApi.saveToken(MainActivity.this, data.token);

				// The site becomes location row 1, not auto-detected and not editable; the same id
				// is selected below on the first run.
				LocationRecord location = new LocationRecord();
				location.rowId = 1;
				location.isAuto = false;
				location.canEdit = false;
				location.sortOrder = 1;
				location.isDeleted = false;
				location.placeName = data.site.name;
				location.city = data.site.city;
				location.state = data.site.state;
				location.postalCode = data.site.zip;
				location.countryCode = data.site.country;
				location.timeZoneId = data.site.timezone;
				// These parses throw if the site sends a null or non-numeric latitude, longitude or
				// elevation, or a non-numeric offset. A missing offset is stored as none, so zmanim
				// use the candle lighting preference.
				location.latitude = Double.valueOf(data.site.latitude);
				location.longitude = Double.valueOf(data.site.longitude);
				location.altitude = Double.valueOf(data.site.elevation);
				// inIsrael follows the site's country code compared with IL.
				location.inIsrael = CountryUtils.isEqual(data.site.country, "IL");
				location.candleLightingOffset = data.site.candlelightingOffset != null ? Integer.valueOf(data.site.candlelightingOffset) : null;
				
				ModelStore locStore = new ModelStore(DbUris.rb_location.getUri());
				locStore.save(MainActivity.this, location);

				// The preference is stored inverted against the flag: site value Y writes "0", and
				// any other value writes "1".
				boolean isAshk = CountryUtils.isEqual(data.site.isAshkenazis, "Y");

				// set initial settings to info from site
				PreferenceManager.getDefaultSharedPreferences(MainActivity.this)
						.edit()
						.putString(SettingsKeys.toPrefKey("is_ashkenazis"), isAshk ? "0" : "1")
						.apply();

				// set prefs related to info from site
				if (!PreferenceManager.getDefaultSharedPreferences(MainActivity.this)
						.getBoolean("initial_loc_set", false)) {
					siddurLib.setLocationId(1);
					PreferenceManager.getDefaultSharedPreferences(MainActivity.this)
							.edit()
							.putBoolean("initial_loc_set", true)
							.apply();
				}

				// An unknown formula keeps index 1. Unlike the alos and tallis preferences, the
				// stored value is the index minus one: getTzais42 gives 3 and stores "2", and
				// getTzais6 gives 8 and stores "7".
				if (data.site.tzaisFormula != null) {
					String formula = data.site.tzaisFormula;
					int selectedIndex = 1;
					
					if (formula.equals("getTzais")) {
						selectedIndex = 1;
					} else if (formula.equals("getTzais36")) {
						selectedIndex = 2;
					} else if (formula.equals("getTzais42")) {
						selectedIndex = 3;
					} else if (formula.equals("getTzais45")) {
						selectedIndex = 4;
					} else if (formula.equals("getTzais50")) {
						selectedIndex = 5;
					} else if (formula.equals("getTzais6")) {
						selectedIndex = 8;
					} else if (formula.equals("getTzais95")) {
						selectedIndex = 7;
					} else if (formula.equals("getTzais72")) {
						selectedIndex = 9;
					}
					
					PreferenceManager.getDefaultSharedPreferences(MainActivity.this)
						.edit()
						.putString(SettingsKeys.toPrefKey("tzais_formula"), Integer.toString(selectedIndex - 1))
						.apply();
				}
				
				// Only getAlos72 maps to 2; every other name stores "1".
				if (data.site.alosFormula != null) {
					String formula = data.site.alosFormula;
					int selectedIndex = 1;
					
					if (formula.equals("getAlosHashachar")) {
						selectedIndex = 1;
					} else if (formula.equals("getAlos72")) {
						selectedIndex = 2;
					}
					
					PreferenceManager.getDefaultSharedPreferences(MainActivity.this)
						.edit()
						.putString(SettingsKeys.toPrefKey("zmanim_formula"), Integer.toString(selectedIndex))
						.apply();
				}
				
				// Fixed offsets map to indexes, so "115" stores "2". Any other string, say "20",
				// also writes tallis_mins "20" and stores index "5".
				if (data.site.earliestTallisOffset != null) {
					String offset = data.site.earliestTallisOffset;
					int selectedIndex = 1;
					
					switch (offset) {
						case "0":
							selectedIndex = 1;
							break;
						case "100":
							selectedIndex = 4;
							break;
						case "115":
							selectedIndex = 2;
							break;
						case "110":
							selectedIndex = 3;
							break;
						default:
							// Any other value is stored as a custom number of minutes.
							PreferenceManager.getDefaultSharedPreferences(MainActivity.this)
									.edit()
									.putString(SettingsKeys.toPrefKey("tallis_mins"), offset)
									.apply();
							selectedIndex = 5;
					}
					
					PreferenceManager.getDefaultSharedPreferences(MainActivity.this)
						.edit()
						.putString(SettingsKeys.toPrefKey("tallis_formula"), Integer.toString(selectedIndex))
						.apply();
				}
				
				// A null or zero offset writes nothing and leaves the existing candle lighting
				// preference as it was; the same holds for havdalah below.
				if (data.site.candlelightingOffset != null && !CountryUtils.isEqual(data.site.candlelightingOffset, "0")) {
					PreferenceManager.getDefaultSharedPreferences(MainActivity.this)
						.edit()
						.putString(SettingsKeys.toPrefKey("candle_lighting_offset"), data.site.candlelightingOffset)
						.apply();
				}
				
				if (data.site.havdalahOffset != null && !CountryUtils.isEqual(data.site.havdalahOffset, "0")) {
					PreferenceManager.getDefaultSharedPreferences(MainActivity.this)
						.edit()
						.putString(SettingsKeys.toPrefKey("havdalah_offset"), data.site.havdalahOffset)
						.apply();
				}

				MenuFragment menuFragment;
				// The first run puts MenuFragment in the left drawer. Later runs reuse it, and the
				// cast requires that container to still hold a MenuFragment.
				if (findFragment(R.id.container_leftDrawer) == null) { // Load menu for first time
					transitionTo(R.id.container_leftDrawer, MenuFragment.class, null);
				}
				else { // Reload menu
					menuFragment = (MenuFragment) findFragment(R.id.container_leftDrawer);
					menuFragment.loadMenu();
				}
				
				// Runs last, after the token, location, preferences and menu are in place.
				if (onComplete != null) {
					onComplete.run();
				}
			}
		});
	}
	
	private void showContact() {
		open(ContactUsFragment.class);
	}
	
	private void showDonate() {
		open(DonateFragment.class);
	}

	/**
	 * Instances go through performTransition, so the offline check for locked fragments applies;
	 * classes go to transitionTo.
	 */
	private void open(BaseFragment fragment) {
		performTransition(R.id.container_center, fragment, null);
	}

	private void open(Class<? extends BaseFragment> fragment) {
		transitionTo(R.id.container_center, fragment, null);
	}
	
	private void showMyAccount() {
		WebViewFragment webFrag = WebViewFragment.newInstance(MyApplication.getConfig(this).appConfig.url + "members/my-account.php");
		open(webFrag);
	}
	
	private void showOtherApps() {
		WebViewFragment frag = WebViewFragment.newInstance("http://www.developer.example/" + "android.php#jewish");
		open(frag);
	}
	
	@SuppressLint("RtlHardcoded")
	private void openDrawer() {
		drawerModule.openDrawerSafely(Gravity.LEFT);
	}
	
	/**
	 * The app message link wins over the sponsor link when it is non-empty; with neither link
	 * there is nothing to open.
	 */
	private void openSponsor() {
		String link;
		if (!TextUtils.isEmpty(data.site.appMessageLink)) {
			link = data.site.appMessageLink;
		}
		else {
			link = data.site.siteSponsorLink;
		}
		
		if (TextUtils.isEmpty(link)) {
			return;
		}
		
		WebViewFragment webFrag = WebViewFragment.newInstance(link);
		open(webFrag);
	}
	
	private void showCalendar() {
		WebViewFragment webFrag = WebViewFragment.newInstance(MyApplication.getConfig(this).appConfig.url + "cal.php?view=week");
		open(webFrag);
	}
	
	private void showZmanim() {
		open(ZmanimFragment.newInstance(false));
	}
	
	/**
	 * The bundled PDF is copied to app-specific external storage once and reused afterwards. If
	 * the copy fails, the partial file is deleted, so the next open copies it again.
	 */
	private void openShacharitPdf() {
		AssetManager am = getAssets();
		InputStream inputStream = null;
		FileOutputStream out = null;
		File outFile = new File(this.getExternalFilesDir("Docs"), "Shacharit.pdf");
		
		if (!outFile.exists()) {
			try {
				inputStream = am.open("Shacharit.pdf");
				out = new FileOutputStream(outFile);
				CursorUtils.copy(inputStream, out, null);
			} catch (Exception ex) {
				Log.e("tag", ex.getMessage());
				outFile.delete();
			} finally {
				CursorUtils.closeQuietly(inputStream);
				CursorUtils.closeQuietly(out);
			}
		}
		
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(outFile), "application/pdf");
		
		IntentLauncher.launch(this, intent, "No applications found to open PDF");
	}
	
	/**
	 * Keywords pick built-in screens, and anything else is treated as a URL. The bundled PDF is
	 * used only when offline and the link is exactly the prayerbook siddur page; with a network,
	 * or for any other link, the URL branch runs.
	 */
	public void handleLink(String link, boolean externalDefault) {
		if (CountryUtils.isEqual(link, "contact")) {
			showContact();
		}
		else if (CountryUtils.isEqual(link, "donate")) {
			showDonate();
		}
		else if (CountryUtils.isEqual(link, "seemore") || CountryUtils.isEqual(link, "website")) {
			openDrawer();
		}
		else if (CountryUtils.isEqual(link, "myaccount")) {
			showMyAccount();
		}
		else if (CountryUtils.isEqual(link, "share")) {
			shareApp();
		}
		else if (CountryUtils.isEqual(link, "zmanim")) {
			showZmanim();
		}
		else if (CountryUtils.isEqual(link, "calendar")) {
			showCalendar();
		}
		else if (CountryUtils.isEqual(link, "sponsor")) {
			openSponsor();
		}
		else if (CountryUtils.isEqual(link, "otherapps")) {
			showOtherApps();
		}
		else if (CountryUtils.isNetworkAvailable(this) || !"http://www.prayerbook.example/siddur.html".equals(link)) {
			// A null link matches no keyword, so it reaches this branch and is ignored.
			if (link == null) {}
			else if (externalDefault) {
				// This applies to external opens with a logged-in session and an extUrl template.
				// The link replaces URLREPLACE in that template, and the result goes through
				// replaceAfterFirst with "?" and "&" before opening.
				if (hasData() && data.extUrl != null) {
					String url = data.extUrl;
					link = ResourceHelper.replaceAfterFirst(url.replace("URLREPLACE", link), "?", "&");
				}
				IntentLauncher.openUrl(this, link);
			}
			else {
				WebViewFragment webFrag = WebViewFragment.newInstance(link);
				open(webFrag);
			}
		}
		else {
			// offline fallback: open the bundled PDF
			openShacharitPdf();
		}
	}
	
	private void applyThemeColor() {
		// Without a configured primary colour the default theme stays; the task description colour
		// needs API 21 (Lollipop) or later.
		Integer color = MyApplication.getConfig(this).appTheme.getPrimaryColor();
		if (color != null) {
			if (getSupportActionBar() != null) {
				getSupportActionBar().setBackgroundDrawable(new ColorDrawable(color));
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				setTaskDescription(new ActivityManager.TaskDescription("Riverside", null, color));
			}
		}
	}

	public void showError(ApiRequest.ResponseHandler e, boolean finishOnOk) {
		String title = getString(R.string.error);
		String message;

		// Offline always wins over the response's own message; an online failure without a message
		// shows the generic unknown error.
		if (!CountryUtils.isNetworkAvailable(this)) {
			message = getString(R.string.no_internet_connection_found);
		}
		else {
			message = e != null ? e.getErrorMessage(this) : null;
			if (message == null) {
				message = getString(R.string.unknown_error);
			}
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(message);

		// A finishing dialog cannot be dismissed by back or an outside touch, so OK is the only
		// way out, and it closes the activity.
		if (finishOnOk) {
			builder.setCancelable(false);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
		}
		else {
			builder.setPositiveButton(android.R.string.ok, null);
		}

		builder.create().show();
	}

	/**
	 * performTransition uses this to gate locked fragments.
	 */
	public boolean checkConnection() {
		if (!CountryUtils.isNetworkAvailable(this)) {
			DialogUtils.showAlert(this, "There has been an error", "Please check your internet connection and try again.", getString(android.R.string.ok));
			return false;
		}

		return true;
	}

	/**
	 * setBusy and setLoading from FragmentHost both drive the same overlay.
	 */
	@Override
	public void setBusy(boolean isBusy) {
		setLoadingVisible(isBusy);
	}

	@Override
	public ActivityModuleSiddurLib getModule() {
		return siddurLib;
	}

	@Override
	public void setLoading(boolean isLoading) {
		setLoadingVisible(isLoading);
	}

	@Override
	public void handleResult(ApiRequest.ResponseHandler e) {
		showError(e, false);
	}

	public void showLoading() {
		loadingOverlay.setVisibility(View.VISIBLE);
	}

	public void hideLoading() {
		loadingOverlay.setVisibility(View.GONE);
	}

	/**
	 * True only with a session whose isLoggedIn flag is set; handleLink needs this to use extUrl.
	 */
	public boolean hasData() {
		if (data == null) {
			return false;
		}
		
		return data.isLoggedIn;
	}

	public void setLoadingVisible(boolean isLoading) {
		if (isLoading) {
			showLoading();
		}
		else {
			hideLoading();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Asks at most once, and only when neither fine nor coarse location is granted and no
		// earlier request was made. The flag is written right after the request, whatever the
		// answer, so the prompt never returns on later starts.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
			ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
			!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("PREF_KEY_ASKED_FOR_LOCATION", false) ) {
			ActivityCompat.requestPermissions(this, new String[]{
					Manifest.permission.ACCESS_FINE_LOCATION,
					Manifest.permission.ACCESS_COARSE_LOCATION
			}, 1);

			PreferenceManager.getDefaultSharedPreferences(this)
					.edit()
					.putBoolean("PREF_KEY_ASKED_FOR_LOCATION", true)
					.apply();
		}
	}
}
