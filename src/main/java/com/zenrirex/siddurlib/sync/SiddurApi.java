/*
 * Builds form-encoded requests for the siddur web service and keeps local lifecycle events,
 * locations, misheberachs and user settings in step with it. Every request passes through postSync
 * or postAsync. These refuse to run until setBaseUrl has filled the shared base URL, then append
 * the call name, add the app id, API version and saved token, and send through one lazily built
 * shared HTTP client. syncAll drives a full sync on a background task: for each record type it
 * first posts local deletions, then uploads rows that have no server guid one at a time, then
 * merges the server listing into local rows by guid. User settings are then reconciled
 * asynchronously by comparing stored modification timestamps, and a last push registration reads
 * back the short token.
 */
package com.zenrirex.siddurlib.sync;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;

import com.zenrirex.location.LocationRecord;
import com.zenrirex.siddurlib.FragmentHost;
import com.zenrirex.siddurlib.SiddurUtils;
import com.zenrirex.siddurlib.db.DbUris;
import com.zenrirex.siddurlib.model.LifecycleEvent;
import com.zenrirex.siddurlib.model.Misheberach;
import com.zenrirex.siddurlib.sync.SiddurApiRequest.AccountResponse;
import com.zenrirex.web.HttpClientBuilder;
import com.zenrirex.web.RequestForm;
import com.zenrirex.web.ApiRequest.ResponseCallback;

import app.model.BaseModel;
import app.model.ModelStore;
import app.navigation.AppInfo;

import app.util.BackgroundTask;
import app.util.CountryUtils;
import app.util.CursorUtils;
import app.util.ErrorLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Api Class
 * <p/>
 * This is a convenience class to make syncing data to siddur web services easier.
 */
public class SiddurApi {
	/**
	 * Prefix that every call name is appended to. It stays null until setBaseUrl runs, and while
	 * it is null postSync returns null and postAsync returns without calling its callback.
	 */
	private static String baseUrl = null;
	/**
	 * Built on first use by getClient and then kept. Its headers are fixed at build time, so later
	 * changes to the values they are read from are not sent.
	 */
	private static OkHttpClient client = null;

	/**
	 * Sends a batch of misheberachs as indexed bracket fields, e.g. the second entry's name goes
	 * under misheberachs[1][first_name], with flags encoded as Y or N. With no callback the post
	 * blocks and its reply is returned. With a callback it runs asynchronously and null is
	 * returned, so the caller reads the result one way or the other, never both. syncMisheberachs
	 * uses the blocking form for its deleted rows.
	 */
	public static AccountResponse updateMisheberachs(Context context, ArrayList<Misheberach> misheberachs, ResponseCallback<AccountResponse> callback) {
		RequestForm requestForm = new RequestForm();

		for (int i = 0; i < misheberachs.size(); i++) {
			Misheberach misheberach = misheberachs.get(i);
			requestForm.putString("misheberachs[" + i + "][first_name]", misheberach.firstName);
			requestForm.putString("misheberachs[" + i + "][mothers_name]", misheberach.motherName);
			requestForm.putString("misheberachs[" + i + "][gender]", misheberach.gender);
			requestForm.putString("misheberachs[" + i + "][date_modified]", misheberach.dateModified);
			requestForm.putString("misheberachs[" + i + "][is_deleted]", misheberach.isDeleted ? "Y" : "N");
			requestForm.putString("misheberachs[" + i + "][is_public]", misheberach.isPublic ? "Y" : "N");
			requestForm.putString("misheberachs[" + i + "][id]", misheberach.guid == null ? "" : misheberach.guid);
		}

		if (callback == null) {
			return SiddurApi.postSync(context, "update_misheberachs", requestForm);
		} else {
			SiddurApi.postAsync(context, "update_misheberachs", requestForm, callback);
			return null;
		}
	}

	/**
	 * Uploads one lifecycle event that has no server guid, blocking until the reply comes. The
	 * Hebrew date is sent as month/day/year from getHebrewMonth(false), hebrewDay and hebrewYear.
	 * On a null or empty reply nothing is stored, so the row still has no guid and the next sync
	 * uploads it again.
	 */
	public static void addLifecycleEvent(Context context, final LifecycleEvent event) {
		RequestForm requestForm = new RequestForm();
		requestForm.putString("lifecycle_event[name]", event.name);
		requestForm.putString("lifecycle_event[date_hebrew]", event.getHebrewMonth(false) + "/" + event.hebrewDay + "/" + event.hebrewYear);
		requestForm.putString("lifecycle_event[type]", event.type);
		// Posted in step, so that the listing the sync asks for next finds this record's guid saved
		AccountResponse response = SiddurApi.postSync(context, "new_lifecycle_event", requestForm);
		if (response != null && !response.isEmpty()) {
			JSONObject returned = response.getDataObject();
			// optString gives an empty string when "id" is missing, and an empty guid is one of
			// the values the no-guid queries in the sync methods match.
			event.guid = returned.optString("id");
			new ModelStore(DbUris.luach.getUri()).save(context, event);
		}
	}


	/**
	 * Uploads one location without a guid in the same blocking way as addLifecycleEvent. It sends
	 * coordinates, place name, time zone, the Israel flag as Y or N, the candle-lighting offset
	 * and the modification date, then saves the returned id as the location's guid.
	 */
	public static void addLocation(Context context, final LocationRecord location) {
		RequestForm requestForm = new RequestForm();
		requestForm.putDouble("location[latitude]", location.latitude);
		requestForm.putDouble("location[longitude]", location.longitude);
		requestForm.putDouble("location[altitude]", location.altitude);
		requestForm.putString("location[name]", location.placeName);
		requestForm.putString("location[time_zone]", location.timeZoneId);
		requestForm.putString("location[in_israel]", location.inIsrael ? "Y" : "N");
		requestForm.putInt("location[candle_lighting_offset]", location.candleLightingOffset);
		requestForm.putString("location[date_modified]", location.dateModified);
		// Posted in step, so that the listing the sync asks for next finds this record's guid saved
		AccountResponse response = SiddurApi.postSync(context, "new_location", requestForm);
		if (response != null && !response.isEmpty()) {
			JSONObject returned = response.getDataObject();
			location.guid = returned.optString("id");
			new ModelStore(DbUris.rb_location.getUri()).save(context, location);
		}
	}

	/**
	 * Uploads one misheberach without a guid the same way. Unlike the batch update, it sends no
	 * modification date, deletion flag or id; the id comes back in the reply and is stored as the
	 * guid.
	 */
	public static void addMisheberach(Context context, final Misheberach misheberach) {
		RequestForm requestForm = new RequestForm();
		requestForm.putString("misheberach[first_name]", misheberach.firstName);
		requestForm.putString("misheberach[mothers_name]", misheberach.motherName);
		requestForm.putString("misheberach[gender]", misheberach.gender);
		requestForm.putString("misheberach[is_public]", misheberach.isPublic ? "Y" : "N");
		// Posted in step, so that the listing the sync asks for next finds this record's guid saved
		AccountResponse response = SiddurApi.postSync(context, "new_misheberach", requestForm);
		if (response != null && !response.isEmpty()) {
			JSONObject returned = response.getDataObject();
			misheberach.guid = returned.optString("id");
			new ModelStore(DbUris.misheberach.getUri()).save(context, misheberach);
		}
	}

	/**
	 * Asynchronous form of postSync, with the same guard, URL and auth fields, but the response is
	 * handed to responseCallback instead of returned. When the base URL is unset the callback is
	 * never called. syncUserSettings passes a null callback when it does not read the reply.
	 */
	public static void postAsync(Context context, String call, RequestForm requestForm, ResponseCallback<AccountResponse> responseCallback) {
		if (baseUrl == null) {
			ErrorLogger.log("API CALL BEFORE INIT");
			return;
		}

		// Call names are appended directly, so the base URL must already end with the separator
		// the service paths need, e.g. a base ending in a slash followed by "login".
		String url = baseUrl + call;
		// Adds fields to the caller's form in place, so the auth fields travel inside the same
		// form as the call's own data.
		addAuthParams(context, requestForm);

		SiddurApiRequest request = new SiddurApiRequest(context, getClient(context), url, requestForm);
		request.executeAsync(responseCallback);
	}

	/**
	 * Blocking post used by the sync methods and registerPushToken. It returns the parsed
	 * AccountResponse, or null when setBaseUrl has not run, which is why the callers here check
	 * for null before reading data.
	 */
	public static AccountResponse postSync(Context context, String call, RequestForm requestForm) {
		if (baseUrl == null) {
			ErrorLogger.log("API CALL BEFORE INIT");
			return null;
		}

		String url = baseUrl + call;
		addAuthParams(context, requestForm);

		SiddurApiRequest request = new SiddurApiRequest(context, getClient(context), url, requestForm);
		return request.executeSync();
	}

	/**
	 * Fields every request carries: app_id, which is 5 when the package name contains the checked
	 * substring and 1 otherwise, API version 1, and the token saved by saveToken. Login, register
	 * and forgot requests are built while getToken may still return null.
	 */
	public static void addAuthParams(Context context, RequestForm requestForm) {
		if (AppInfo.packageName.contains("artscroll")) {
			requestForm.putInt("app_id", 5);
		} else {
			requestForm.putInt("app_id", 1);
		}

		requestForm.putInt("_apiversion", 1);
		requestForm.putString("_token", getToken(context));
	}

	/**
	 * Sends a request to mark a zmanim push as deleted on the server.
	 */
	public static void deleteZmanimPush(Activity activity, String guid, ResponseCallback<AccountResponse> responseCallback) {
		// Deletion goes through the update endpoint as a one-entry list marked is_deleted Y. It
		// carries only the guid, and the other push fields are not sent.
		RequestForm requestForm = new RequestForm();
		requestForm.putString("zmanim_pushes[0][id]", guid);
		requestForm.putString("zmanim_pushes[0][is_deleted]", "Y");
		SiddurApi.postAsync(activity, "update_zmanim_pushes", requestForm, responseCallback);
	}

	/**
	 * Asks the server to handle a forgotten password for this email; the result arrives only
	 * through the callback.
	 */
	public static void forgotPassword(Activity activity, String email, ResponseCallback<AccountResponse> responseCallback) {
		RequestForm requestForm = new RequestForm();
		requestForm.putString("email", email);
		SiddurApi.postAsync(activity, "forgot", requestForm, responseCallback);
	}

	/**
	 * Returns the shared client, building it once with headers for app version, platform, OS SDK
	 * level and API version 1. The first context passed is the one it is built with; later
	 * contexts are ignored.
	 */
	public static OkHttpClient getClient(Context context) {
		if (SiddurApi.client == null) {
			HttpClientBuilder builder = new HttpClientBuilder("SiddurWebService");
			builder.addHeader("_app_version", AppInfo.versionName);
			builder.addHeader("_os", AppInfo.platform);
			builder.addIntHeader("_os_version", Build.VERSION.SDK_INT);
			builder.addIntHeader("_apiversion", 1);
			SiddurApi.client = builder.build(context);
		}

		return SiddurApi.client;
	}

	/**
	 * Returns the account token from default shared preferences, or null when none is saved;
	 * syncAll stops at once on null.
	 */
	public static String getToken(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("PREF_KEY_TOKEN", null);
	}

	/**
	 * Posts an empty form, so only the auth fields added by postAsync identify whose pushes are
	 * listed.
	 */
	public static void getZmanimPushes(Activity activity, ResponseCallback<AccountResponse> responseCallback) {
		RequestForm requestForm = new RequestForm();
		SiddurApi.postAsync(activity, "get_zmanim_pushes", requestForm, responseCallback);
	}

	/**
	 * Must run before any request; postSync and postAsync only log and return while this is unset.
	 */
	public static void setBaseUrl(String url) {
		SiddurApi.baseUrl = url;
	}

	/**
	 * Credentials go out as plain form fields beside the auth fields. The reply goes to the
	 * callback, and this method stores nothing.
	 */
	public static void login(Activity activity, String email, String password, ResponseCallback<AccountResponse> responseCallback) {
		RequestForm requestForm = new RequestForm();
		requestForm.putString("email", email);
		requestForm.putString("password", password);
		SiddurApi.postAsync(activity, "login", requestForm, responseCallback);
	}

	/**
	 * Exchanges a Facebook access token for an account the same way as login; nothing is stored
	 * here.
	 */
	public static void loginWithFacebook(Activity activity, String facebookToken, ResponseCallback<AccountResponse> responseCallback) {
		RequestForm requestForm = new RequestForm();
		requestForm.putString("facebook_access_token", facebookToken);
		SiddurApi.postAsync(activity, "login_with_facebook", requestForm, responseCallback);
	}

	/**
	 * Creates one zmanim push as a single object under zmanim_push[...], unlike updates, which use
	 * a one-entry zmanim_pushes list. is_deleted is always N for a new push.
	 */
	public static void newZmanimPush(Activity activity, String zmanimKey, String locationGuid, Double latitude, Double longitude, Double altitude,
			String locationName, String englishName, String hebrewName, Integer timeOffset, String timeZone, String days, ResponseCallback<AccountResponse>
			responseCallback) {
		RequestForm requestForm = new RequestForm();
		requestForm.putString("zmanim_push[zmanim_id]", zmanimKey);
		requestForm.putString("zmanim_push[location_id]", locationGuid);
		requestForm.putDouble("zmanim_push[lat]", latitude);
		requestForm.putDouble("zmanim_push[long]", longitude);
		requestForm.putDouble("zmanim_push[altitude]", altitude);
		requestForm.putString("zmanim_push[location_name]", locationName);
		requestForm.putString("zmanim_push[englishName]", englishName);
		requestForm.putString("zmanim_push[hebrewName]", hebrewName);
		requestForm.putInt("zmanim_push[time_offset]", timeOffset);
		requestForm.putString("zmanim_push[time_zone]", timeZone);
		requestForm.putString("zmanim_push[days]", days);
		requestForm.putString("zmanim_push[is_deleted]", "N");
		SiddurApi.postAsync(activity, "new_zmanim_push", requestForm, responseCallback);
	}

	/**
	 * Registers the device for pushes and returns the blocking reply. Fields include the SDK
	 * level, package name, version code, ANDROID_ID, a maker:model string from Build.MANUFACTURER
	 * and Build.MODEL, he or en from SiddurUtils.isHebrewLanguage, and the default locale's
	 * display name, e.g. English (United States) for en_US. syncAll calls it with a null
	 * registration id to read back the short token.
	 */
	public static AccountResponse registerPushToken(Context context, String registrationId) {
		RequestForm requestForm = new RequestForm();
		String packageName = context.getApplicationContext().getPackageName();
		// Stays 0 if the package lookup fails, and 0 is then sent as app_version.
		int versionCode = 0;
		try {
			versionCode = context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		String androidId = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		requestForm.putString("os", "android");
		requestForm.putInt("os_version", Build.VERSION.SDK_INT);
		requestForm.putString("app", packageName);
		requestForm.putInt("app_version", versionCode);
		requestForm.putString("device_id", androidId);
		requestForm.putString("device_name", "");
		requestForm.putString("device_model", Build.MANUFACTURER + ":" + Build.MODEL);
		requestForm.putString("push_token", registrationId);
		requestForm.putString("language", SiddurUtils.isHebrewLanguage(context) ? "he" : "en");
		requestForm.putString("locale", Locale.getDefault().getDisplayName());
		return SiddurApi.postSync(context, "push", requestForm);
	}

	/**
	 * Creates an account from email and password. As with login, the reply goes to the callback
	 * and nothing is stored here.
	 */
	public static void register(Activity activity, String email, String password, ResponseCallback<AccountResponse> responseCallback) {
		RequestForm requestForm = new RequestForm();
		requestForm.putString("email", email);
		requestForm.putString("password", password);
		SiddurApi.postAsync(activity, "register", requestForm, responseCallback);
	}

	/**
	 * Stored under its own key, apart from the full token that getToken reads; nothing in this
	 * class reads it back.
	 */
	public static void saveShortToken(Context context, String token) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("PREF_KEY_SHORT_TOKEN", token).apply();
	}

	/**
	 * Saves the token and at once starts a full sync with no activity, so no busy state is shown.
	 * apply writes to disk later, but the in-memory preferences already hold the token, so
	 * syncAll's getToken check sees it. A null token removes the key, and syncAll then returns
	 * without syncing.
	 */
	public static void saveToken(Context context, String token) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("PREF_KEY_TOKEN", token).apply();
		SiddurApi.syncAll(context, null);
	}

	/**
	 * Reconciles each server setting with its local preference by comparing modification
	 * timestamps, inside the callback of an asynchronous fetch. Settings with a newer server date
	 * are converted to local form and stored. Settings whose server date is older than the stored
	 * local date are converted back and posted one at a time. Settings with equal dates are left
	 * alone.
	 */
	public static void syncUserSettings(Context context) {
		if (!CountryUtils.isEnabled(context)) {
			return;
		}

		RequestForm requestForm = new RequestForm();
		// The zero timestamp is also the default local date below, and it sorts before every real
		// date in this format.
		requestForm.putString("gt_datetime", "0000-00-00 00:00:00");

		SiddurApi.postAsync(context, "get_user_app_settings", requestForm, new ResponseCallback<AccountResponse>() {
			@Override public void onResult(AccountResponse response) {
				if (response != null && !response.isEmpty()) {
					JSONArray localSettings = response.getDataArray();
					JSONObject setting;
					for (int i = 0; i < localSettings.length(); i++) {
						setting = localSettings.optJSONObject(i);
						if (setting == null) {
							continue;
						}

						String remoteName = setting.optString("name");
						String name = SettingsKeys.toPrefKey(remoteName);
						// Server settings whose name has no local preference key are skipped.
						if (name == null) {
							continue;
						}

						// Dates are compared as strings. This matches time order only because the
						// format is fixed-width and zero-padded, so year, month, day and time are
						// compared in that order.
						String remoteDate = setting.optString("date_modified");
						String localDate = "0000-00-00 00:00:00";
						// Per-setting dates live in a separate preferences file named
						// date_modified, with keys like split_view_date_modified.
						String key = remoteName + "_date_modified";

						localDate = context.getSharedPreferences("date_modified", Context.MODE_PRIVATE).getString(key, localDate);

						// 0 if they match
						// <0 if remote older
						// >0 is local older
						int compare = remoteDate.compareTo(localDate);
						if (compare > 0) {
							// Server values are mapped to local ones before storing:
							// ical_alert_when NO becomes 0, is_ashkenazis YES and NO become 0 and
							// 1, split_view swaps 2 and 3, and zmanim_posek 5 becomes 3. Other YES
							// or NO values become booleans. booleanPrefKeys is checked against the
							// local key, while stringPrefKeys below is checked against the server
							// name.
							String value = setting.optString("value");
							boolean isBoolean = false;

							if (remoteName.equals("ical_alert_when") && value.equals("NO")) {
								value = "0";
							} else if (remoteName.equals("is_ashkenazis")) {
								if (value.equals("YES")) {
									value = "0";
								} else if (value.equals("NO")) {
									value = "1";
								}
							} else if (remoteName.equals("split_view")) {
								if (value.equals("2")) {
									value = "3";
								} else if (value.equals("3")) {
									value = "2";
								}
							} else if (remoteName.equals("zmanim_posek")) {
								if (value.equals("5")) {
									value = "3";
								}
							} else if (value.equals("YES")) {
								isBoolean = true;
								value = "true";
							} else if (value.equals("NO")) {
								isBoolean = true;
								value = "false";
							} else if (Arrays.asList(SettingsKeys.booleanPrefKeys).contains(name)) {
								isBoolean = true;
								value = Boolean.toString(SiddurUtils.parseBooleanString(value));
							}

							// Booleans are written with putBoolean so later getBoolean reads
							// succeed; everything else is stored as a string.
							if (isBoolean) {
								PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(name, Boolean.valueOf(value)).apply();
							} else {
								// The server counts these settings from one, locally they count from zero
								if (Arrays.asList(SettingsKeys.stringPrefKeys).contains(remoteName)) {
									// E.g. a server value of 3 is stored as "2". The value must
									// parse as a whole number here.
									value = Integer.toString(Integer.valueOf(value) - 1);
								}
								PreferenceManager.getDefaultSharedPreferences(context).edit().putString(name, value).apply();
							}

							// Recording the server's date makes the next sync compare equal and
							// skip this setting until the server reports a different date.
							context.getSharedPreferences("date_modified", Context.MODE_PRIVATE).edit().putString(key, remoteDate).apply();
						} else if (compare < 0) { // Remote older, let's post
							// Shadows the outer form. Each setting the server holds an older copy
							// of is posted on its own as a one-entry settings list.
							RequestForm requestForm = new RequestForm();
							requestForm.putString("settings[0][name]", remoteName);

							String value = null;
							// getBoolean throws ClassCastException when the preference holds a
							// string. That leaves value null and sends the code to the string
							// path. A missing preference reads as false and is sent as NO.
							try {
								value = Boolean.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getBoolean(name, false))
										? "YES" : "NO";
							} catch (Exception e) {
								ErrorLogger.logException(e);
							}
							if (value == null) {
								value = PreferenceManager.getDefaultSharedPreferences(context).getString(name, null);
								// The reverse of the conversions above: the server counts these settings from one
								if (Arrays.asList(SettingsKeys.stringPrefKeys).contains(remoteName)) {
									// E.g. a stored "2" is sent as "3". This happens before the
									// mappings below, the reverse of the download order.
									value = Integer.toString(Integer.valueOf(value) + 1);
								}
								// Reverses the download mappings, e.g. is_ashkenazis 0 goes back
								// to YES and zmanim_posek 3 back to 5.
								if (remoteName.equals("ical_alert_when") && value.equals("0")) {
									value = "NO";
								} else if (remoteName.equals("is_ashkenazis")) {
									if (value.equals("0")) {
										value = "YES";
									} else if (value.equals("1")) {
										value = "NO";
									}
								} else if (remoteName.equals("split_view")) {
									if (value.equals("2")) {
										value = "3";
									} else if (value.equals("3")) {
										value = "2";
									}
								} else if (remoteName.equals("zmanim_posek")) {
									if (value.equals("3")) {
										value = "5";
									}
								}
							}
							requestForm.putString("settings[0][value]", value);
							// The stored local date is sent as the setting's modification date.
							requestForm.putString("settings[0][date_modified]", localDate);

							// With no callback the reply is not read, and the stored local date is
							// not changed.
							SiddurApi.postAsync(context, "post_user_app_settings", requestForm, null);
						}
					}
				}
			}
		});
	}

	/**
	 * Runs a full sync only when a token is saved. The activity, when given, must implement
	 * FragmentHost, because it is cast to mark the screen busy before the task and idle after it.
	 * The steps run in a fixed order on the task and each one blocks except syncUserSettings,
	 * whose results may land after the busy state is cleared.
	 */
	@SuppressLint("StaticFieldLeak")
	public static void syncAll(final Context context, final Activity activity) {
		if (SiddurApi.getToken(context) == null) {
			return;
		}

		if (activity != null) {
			((FragmentHost) activity).setBusy(true);
		}

		new BackgroundTask<Void, Void, Void>() {
			@Override protected Void doInBackground(Void... params) {
				SiddurApi.syncLifecycleEvents(context);
				SiddurApi.syncLocations(context);
				SiddurApi.syncMisheberachs(context);
				SiddurApi.syncUserSettings(context);

				// Registering again returns the new short token
				AccountResponse response = SiddurApi.registerPushToken(context, null);
				// A null or empty reply leaves the previously saved short token in place.
				if (response != null && !response.isEmpty()) {
					JSONObject returned = response.getDataObject();
					SiddurApi.saveShortToken(context, returned.optString("short_token"));
				}

				return null;
			}

			@Override protected void onPostExecute(Void aVoid) {
				if (activity != null) {
					((FragmentHost) activity).setBusy(false);
				}
			}
		}.start((Void) null);
	}

	/**
	 * Syncs the lifecycle events between the local database and the siddur server.
	 */
	public static void syncLifecycleEvents(final Context context) {
		// Runs three blocking passes against the luach table. It sends rows flagged deleted in one
		// batch, uploads rows without a usable guid one by one, then merges the server listing.
		// Nothing runs when CountryUtils reports the feature disabled.
		if (!CountryUtils.isEnabled(context)) {
			return;
		}

		String selection;
		String[] args;

		// First check for guids that have been deleted and send the removal to the server, only remove
		// it locally if it succeeds
		selection = "isDeleted = ?";
		Cursor deletedCursor = context.getContentResolver().query(DbUris.luach.getUri(), null, selection, new String[]{"1"}, null);
		// Rows the server does not confirm stay flagged as deleted and are sent again on the next
		// sync.
		if (deletedCursor != null && deletedCursor.getCount() > 0) {
			ArrayList<LifecycleEvent> lifecycleEvents = BaseModel.listFromCursor(LifecycleEvent.class, deletedCursor);
			AccountResponse response = SiddurApi.updateLifecycleEvents(context, lifecycleEvents, null);
			if (response != null && !response.isEmpty()) {
				JSONObject jsonObject = response.getDataObject();
				for (LifecycleEvent event : lifecycleEvents) {
					// The reply's data maps each guid to a status. Only the string success removes
					// the row, and optString yields an empty string for guids the reply leaves
					// out.
					if (jsonObject.optString(event.guid).equals("success")) {
						selection = "GUID = ?";
						args = new String[]{event.guid};
						context.getContentResolver().delete(DbUris.luach.getUri(), selection, args);
					}
				}
			}
		}
		CursorUtils.close(deletedCursor);

		Cursor lifecycleCursor;
		String noGuid = "";
		// A row counts as never uploaded when its GUID is null, empty, or the literal text (null).
		selection = "GUID is null OR GUID = ? OR GUID = ?";
		args = new String[]{noGuid, "(null)"};
		lifecycleCursor = context.getContentResolver().query(DbUris.luach.getUri(), null, selection, args, null);
		if (lifecycleCursor != null && lifecycleCursor.getCount() > 0) {
			while (lifecycleCursor.moveToNext()) {
				LifecycleEvent event = BaseModel.fromCursor(LifecycleEvent.class, lifecycleCursor);
				// Each upload blocks and saves the returned guid before the next row is read.
				SiddurApi.addLifecycleEvent(context, event);
			}
		}

		CursorUtils.close(lifecycleCursor);

		AccountResponse response = SiddurApi.postSync(context, "get_lifecycle_events", new RequestForm());
		if (response != null && !response.isEmpty()) {
			ArrayList<LifecycleEvent> lifecycleEvents = BaseModel.listFromJsonArray(LifecycleEvent.class, response.getDataArray());

			// Server rows win: each one deletes, inserts or overwrites the local row with the same
			// guid.
			for (LifecycleEvent event : lifecycleEvents) {
				if (event == null) {
					continue;
				}
				// Entries without a guid cannot be matched to a local row and are skipped.
				if (event.guid != null && !TextUtils.isEmpty(event.guid)) {
					selection = "GUID = ?";
					args = new String[]{event.guid};

					if (event.isDeleted) {
						context.getContentResolver().delete(DbUris.luach.getUri(), selection, args);
					} else {
						// Inserts when no local row has this guid and updates in place otherwise,
						// so repeated syncs do not duplicate rows.
						lifecycleCursor = context.getContentResolver().query(DbUris.luach.getUri(), null, selection, args, null);
						if (lifecycleCursor == null || lifecycleCursor.getCount() <= 0) {
							context.getContentResolver().insert(DbUris.luach.getUri(), event.toContentValues(context));
						} else {
							context.getContentResolver().update(DbUris.luach.getUri(), event.toContentValues(context), selection, args);
						}
					}

					CursorUtils.close(lifecycleCursor);
				}
			}
		}
	}

	/**
	 * Runs the same three passes as syncLifecycleEvents against rb_location. Deleted rows are read
	 * into a list one at a time instead of through listFromCursor.
	 */
	public static void syncLocations(final Context context) {
		if (!CountryUtils.isEnabled(context)) {
			return;
		}

		String selection;
		String[] args;

		// First check for guids that have been deleted and send the removal to the server, only remove
		// it locally if it succeeds
		selection = "isDeleted = ?";
		Cursor deletedCursor = context.getContentResolver().query(DbUris.rb_location.getUri(), null, selection, new String[]{"1"}, null);
		if (deletedCursor != null && deletedCursor.getCount() > 0) {
			ArrayList<LocationRecord> location = new ArrayList<>();
			while (deletedCursor.moveToNext()) {
				location.add(BaseModel.fromCursor(LocationRecord.class, deletedCursor));
			}
			AccountResponse response = SiddurApi.updateLocations(context, location, null);
			if (response != null && !response.isEmpty()) {
				JSONObject jsonObject = response.getDataObject();
				for (LocationRecord loc : location) {
					if (jsonObject.optString(loc.guid).equals("success")) {
						selection = "GUID = ?";
						args = new String[]{loc.guid};
						context.getContentResolver().delete(DbUris.rb_location.getUri(), selection, args);
					}
				}
			}
		}
		CursorUtils.close(deletedCursor);

		Cursor locationsCursor;
		String noGuid = "";
		// The row with _id 0 is never uploaded here, even when it has no guid.
		selection = "_id != 0 AND (GUID is null OR GUID = ? OR GUID = ?)";
		args = new String[]{noGuid, "(null)"};
		locationsCursor = context.getContentResolver().query(DbUris.rb_location.getUri(), null, selection, args, null);
		if (locationsCursor != null && locationsCursor.getCount() > 0) {
			while (locationsCursor.moveToNext()) {
				LocationRecord location = BaseModel.fromCursor(LocationRecord.class, locationsCursor);
				SiddurApi.addLocation(context, location);
			}
		}

		CursorUtils.close(locationsCursor);

		AccountResponse response = SiddurApi.postSync(context, "get_locations", new RequestForm());
		if (response != null && !response.isEmpty()) {
			ArrayList<LocationRecord> locations = BaseModel.listFromJsonArray(LocationRecord.class, response.getDataArray());
			// Each listed location is deleted, inserted or updated locally by matching its guid.
			for (LocationRecord loc : locations) {
				selection = "GUID = ?";
				args = new String[]{loc.guid};

				if (loc.isDeleted) {
					context.getContentResolver().delete(DbUris.rb_location.getUri(), selection, args);
				} else {
					locationsCursor = context.getContentResolver().query(DbUris.rb_location.getUri(), null, selection, args, null);
					if (locationsCursor == null || locationsCursor.getCount() <= 0) {
						context.getContentResolver().insert(DbUris.rb_location.getUri(), loc.toContentValues(context));
					} else {
						context.getContentResolver().update(DbUris.rb_location.getUri(), loc.toContentValues(context), selection, args);
					}
				}
				CursorUtils.close(locationsCursor);
			}
		}
	}

	/**
	 * Runs the same three passes against the misheberach table, using updateMisheberachs for the
	 * deleted batch and addMisheberach for rows without a guid.
	 */
	public static void syncMisheberachs(final Context context) {
		if (!CountryUtils.isEnabled(context)) {
			return;
		}

		String selection;
		String[] args;

		// First check for guids that have been deleted and send the removal to the server, only remove it
		// locally if it succeeds
		selection = "isDeleted = ?";
		Cursor deletedCursor = context.getContentResolver().query(DbUris.misheberach.getUri(), null, selection, new String[]{"1"}, null);
		if (deletedCursor != null && deletedCursor.getCount() > 0) {
			ArrayList<Misheberach> misheberachs = BaseModel.listFromCursor(Misheberach.class, deletedCursor);
			AccountResponse response = SiddurApi.updateMisheberachs(context, misheberachs, null);
			if (response != null && !response.isEmpty()) {
				JSONObject jsonObject = response.getDataObject();
				for (Misheberach m : misheberachs) {
					if (jsonObject.optString(m.guid).equals("success")) {
						selection = "GUID = ?";
						args = new String[]{m.guid};
						context.getContentResolver().delete(DbUris.misheberach.getUri(), selection, args);
					}
				}
			}
		}
		CursorUtils.close(deletedCursor);

		Cursor misheberachsCursor;
		String noGuid = "";
		selection = "GUID is null OR GUID = ? OR GUID = ?";
		args = new String[]{noGuid, "(null)"};
		misheberachsCursor = context.getContentResolver().query(DbUris.misheberach.getUri(), null, selection, args, null);
		if (misheberachsCursor != null && misheberachsCursor.getCount() > 0) {
			while (misheberachsCursor.moveToNext()) {
				Misheberach misheberach = BaseModel.fromCursor(Misheberach.class, misheberachsCursor);
				SiddurApi.addMisheberach(context, misheberach);
			}
		}

		CursorUtils.close(misheberachsCursor);

		AccountResponse response = SiddurApi.postSync(context, "get_misheberachs", new RequestForm());
		if (response != null && !response.isEmpty()) {
			ArrayList<Misheberach> misheberachs = BaseModel.listFromJsonArray(Misheberach.class, response.getDataArray());
			for (Misheberach m : misheberachs) {
				selection = "GUID = ?";
				args = new String[]{m.guid};

				// A deletion from the server removes the local row outright instead of flagging
				// it.
				if (m.isDeleted) {
					context.getContentResolver().delete(DbUris.misheberach.getUri(), selection, args);
				} else {
					misheberachsCursor = context.getContentResolver().query(DbUris.misheberach.getUri(), null, selection, args, null);
					if (misheberachsCursor == null || misheberachsCursor.getCount() <= 0) {
						context.getContentResolver().insert(DbUris.misheberach.getUri(), m.toContentValues(context));
					} else {
						context.getContentResolver().update(DbUris.misheberach.getUri(), m.toContentValues(context), selection, args);
					}
				}

				CursorUtils.close(misheberachsCursor);
			}
		}
	}

	/**
	 * Batch counterpart of addLocation for update_locations, with the same bracket layout as
	 * updateMisheberachs, e.g. locations[0][time_zone], and with the guid, deletion flag and
	 * modification date added. A null callback makes it block and return the reply; otherwise it
	 * posts asynchronously and returns null.
	 */
	public static AccountResponse updateLocations(Context context, List<LocationRecord> locations, ResponseCallback<AccountResponse> responseCallback) {
		RequestForm form = new RequestForm();

		for (int i = 0; i < locations.size(); i++) {
			LocationRecord location = locations.get(i);

			form.putDouble("locations[" + i + "][latitude]", location.latitude);
			form.putDouble("locations[" + i + "][longitude]", location.longitude);
			form.putDouble("locations[" + i + "][altitude]", location.altitude);
			form.putString("locations[" + i + "][name]", location.placeName);
			form.putString("locations[" + i + "][date_modified]", location.dateModified);
			form.putString("locations[" + i + "][id]", location.guid == null ? "" : location.guid);
			form.putInt("locations[" + i + "][candle_lighting_offset]", location.candleLightingOffset);
			form.putString("locations[" + i + "][time_zone]", location.timeZoneId);
			form.putString("locations[" + i + "][in_israel]", location.inIsrael ? "Y" : "N");
			form.putString("locations[" + i + "][is_deleted]", location.isDeleted ? "Y" : "N");
		}

		if (responseCallback == null) {
			return SiddurApi.postSync(context, "update_locations", form);
		} else {
			SiddurApi.postAsync(context, "update_locations", form, responseCallback);
		}

		return null;
	}

	/**
	 * Batch update for lifecycle events under lifecycle_events[i][...], with the Hebrew date built
	 * as in addLifecycleEvent and null guids sent as an empty id. The callback choice works as in
	 * updateMisheberachs.
	 */
	public static AccountResponse updateLifecycleEvents(Context context, ArrayList<LifecycleEvent> lifecycleEvents,
			ResponseCallback<AccountResponse> responseCallback) {
		RequestForm requestForm = new RequestForm();

		for (int i = 0; i < lifecycleEvents.size(); i++) {
			LifecycleEvent event = lifecycleEvents.get(i);
			requestForm.putString("lifecycle_events[" + i + "][name]", event.name);
			requestForm.putString("lifecycle_events[" + i + "][date_hebrew]", event.getHebrewMonth(false) + "/" + event.hebrewDay + "/" + event.hebrewYear);
			requestForm.putString("lifecycle_events[" + i + "][type]", event.type);
			requestForm.putString("lifecycle_events[" + i + "][date_modified]", event.dateModified);
			requestForm.putString("lifecycle_events[" + i + "][is_deleted]", event.isDeleted ? "Y" : "N");
			requestForm.putString("lifecycle_events[" + i + "][id]", event.guid == null ? "" : event.guid);
		}

		if (responseCallback == null) {
			return SiddurApi.postSync(context, "update_lifecycle_events", requestForm);
		} else {
			SiddurApi.postAsync(context, "update_lifecycle_events", requestForm, responseCallback);
			return null;
		}
	}

	/**
	 * Rewrites every field of an existing push, sent as a one-entry zmanim_pushes list whose id is
	 * the guid. Passing isDeleted true marks it deleted as deleteZmanimPush does, but with all
	 * fields attached.
	 */
	public static void updateZmanimPush(Activity activity, String guid, String zmanimKey, String locationGuid, Double latitude, Double longitude, Double
			altitude,
			String locationName, String englishName, String hebrewName, int timeOffset, String timeZone, String days, boolean isDeleted, ResponseCallback<AccountResponse> responseCallback) {
		RequestForm requestForm = new RequestForm();
		requestForm.putString("zmanim_pushes[0][id]", guid);
		requestForm.putString("zmanim_pushes[0][zmanim_id]", zmanimKey);
		requestForm.putString("zmanim_pushes[0][location_id]", locationGuid);
		requestForm.putDouble("zmanim_pushes[0][lat]", latitude);
		requestForm.putDouble("zmanim_pushes[0][long]", longitude);
		requestForm.putDouble("zmanim_pushes[0][altitude]", altitude);
		requestForm.putString("zmanim_pushes[0][location_name]", locationName);
		requestForm.putString("zmanim_pushes[0][englishName]", englishName);
		requestForm.putString("zmanim_pushes[0][hebrewName]", hebrewName);
		requestForm.putInt("zmanim_pushes[0][time_offset]", timeOffset);
		requestForm.putString("zmanim_pushes[0][time_zone]", timeZone);
		requestForm.putString("zmanim_pushes[0][days]", days);
		requestForm.putString("zmanim_pushes[0][is_deleted]", isDeleted ? "Y" : "N");
		SiddurApi.postAsync(activity, "update_zmanim_pushes", requestForm, responseCallback);
	}

}
