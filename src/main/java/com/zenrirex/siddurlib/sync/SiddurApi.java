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
import com.zenrirex.siddurlib.sync.SiddurWebRequest.ApiResponse;
import com.zenrirex.web.HttpClientBuilder;
import com.zenrirex.web.RequestForm;
import com.zenrirex.web.WebRequest;
import com.zenrirex.web.WebRequest.ResponseCallback;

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
	private static String baseUrl = null;
	private static OkHttpClient client = null;

	public static ApiResponse updateMisheberachs(Context context, ArrayList<Misheberach> misheberachs, ResponseCallback<ApiResponse> callback) {
		RequestForm requestForm = new RequestForm();

		for (int i = 0; i < misheberachs.size(); i++) {
			Misheberach misheberach = misheberachs.get(i);
			requestForm.addString("misheberachs[" + i + "][first_name]", misheberach.firstName);
			requestForm.addString("misheberachs[" + i + "][mothers_name]", misheberach.mothersName);
			requestForm.addString("misheberachs[" + i + "][gender]", misheberach.gender);
			requestForm.addString("misheberachs[" + i + "][date_modified]", misheberach.dateModified);
			requestForm.addString("misheberachs[" + i + "][is_deleted]", misheberach.isDeleted ? "Y" : "N");
			requestForm.addString("misheberachs[" + i + "][is_public]", misheberach.isPublic ? "Y" : "N");
			requestForm.addString("misheberachs[" + i + "][id]", misheberach.guid == null ? "" : misheberach.guid);
		}

		if (callback == null) {
			return SiddurApi.postSync(context, "update_misheberachs", requestForm);
		} else {
			SiddurApi.postAsync(context, "update_misheberachs", requestForm, callback);
			return null;
		}
	}

	public static void addLifecycleEvent(Context context, final LifecycleEvent event) {
		RequestForm requestForm = new RequestForm();
		requestForm.addString("lifecycle_event[name]", event.name);
		requestForm.addString("lifecycle_event[date_hebrew]", event.getMonth(false) + "/" + event.day + "/" + event.year);
		requestForm.addString("lifecycle_event[type]", event.type);
		SiddurApi.postAsync(context, "new_lifecycle_event", requestForm, new ResponseCallback<ApiResponse>() {
			@Override public void onResponse(ApiResponse response) {
				if (response != null && !response.isError()) {
					JSONObject returned = response.getJsonObject();
					event.guid = returned.optString("id");
					new ModelStore(DbUris.luach.getUri()).save(context, event);
				}
			}
		});
	}


	public static void addLocation(Context context, final LocationRecord location) {
		RequestForm requestForm = new RequestForm();
		requestForm.addDouble("location[latitude]", location.latitude);
		requestForm.addDouble("location[longitude]", location.longitude);
		requestForm.addDouble("location[altitude]", location.altitude);
		requestForm.addString("location[name]", location.name);
		requestForm.addString("location[time_zone]", location.timeZone);
		requestForm.addString("location[in_israel]", location.inIsrael ? "Y" : "N");
		requestForm.addInt("location[candle_lighting_offset]", location.candleLightingOffset);
		requestForm.addString("location[date_modified]", location.dateModified);
		SiddurApi.postAsync(context, "new_location", requestForm, new ResponseCallback<ApiResponse>() {
			@Override public void onResponse(ApiResponse response) {
				if (response != null && !response.isError()) {
					JSONObject returned = response.getJsonObject();
					location.guid = returned.optString("id");
					new ModelStore(DbUris.rb_location.getUri()).save(context, location);
				}
			}
		});
	}

	public static void addMisheberach(Context context, final Misheberach misheberach) {
		RequestForm requestForm = new RequestForm();
		requestForm.addString("misheberach[first_name]", misheberach.firstName);
		requestForm.addString("misheberach[mothers_name]", misheberach.mothersName);
		requestForm.addString("misheberach[gender]", misheberach.gender);
		requestForm.addString("misheberach[is_public]", misheberach.isPublic ? "Y" : "N");
		SiddurApi.postAsync(context, "new_misheberach", requestForm, new ResponseCallback<ApiResponse>() {
			@Override public void onResponse(ApiResponse response) {
				if (response != null && !response.isError()) {
					JSONObject returned = response.getJsonObject();
					misheberach.guid = returned.optString("id");
					new ModelStore(DbUris.misheberach.getUri()).save(context, misheberach);
				}
			}
		});
	}

	public static void postAsync(Context context, String call, RequestForm requestForm, ResponseCallback<ApiResponse> responseCallback) {
		if (baseUrl == null) {
			ErrorLogger.log("API CALL BEFORE INIT");
			return;
		}

		String url = baseUrl + call;
		addAuthParams(context, requestForm);

		SiddurWebRequest request = new SiddurWebRequest(context, getClient(context), url, requestForm);
		request.enqueue(responseCallback);
	}

	public static ApiResponse postSync(Context context, String call, RequestForm requestForm) {
		if (baseUrl == null) {
			ErrorLogger.log("API CALL BEFORE INIT");
			return null;
		}

		String url = baseUrl + call;
		addAuthParams(context, requestForm);

		SiddurWebRequest request = new SiddurWebRequest(context, getClient(context), url, requestForm);
		return (ApiResponse) request.execute();
	}

	public static void addAuthParams(Context context, RequestForm requestForm) {
		if (AppInfo.packageName.contains("artscroll")) {
			requestForm.addInt("app_id", 5);
		} else {
			requestForm.addInt("app_id", 1);
		}

		requestForm.addInt("_apiversion", 1);
		requestForm.addString("_token", getToken(context));
	}

	/**
	 * Sends a request to mark a zmanim push as deleted on the server.
	 */
	public static void deleteZmanimPush(Activity activity, String guid, WebRequest.ResponseCallback<ApiResponse> responseCallback) {
		RequestForm requestForm = new RequestForm();
		requestForm.addString("zmanim_pushes[0][id]", guid);
		requestForm.addString("zmanim_pushes[0][is_deleted]", "Y");
		SiddurApi.postAsync(activity, "update_zmanim_pushes", requestForm, responseCallback);
	}

	public static void forgotPassword(Activity activity, String email, ResponseCallback<ApiResponse> responseCallback) {
		RequestForm requestForm = new RequestForm();
		requestForm.addString("email", email);
		SiddurApi.postAsync(activity, "forgot", requestForm, responseCallback);
	}

	public static OkHttpClient getClient(Context context) {
		if (SiddurApi.client == null) {
			HttpClientBuilder builder = new HttpClientBuilder("SiddurWebService");
			builder.addString("_app_version", AppInfo.versionName);
			builder.addString("_os", AppInfo.platform);
			builder.addInt("_os_version", Build.VERSION.SDK_INT);
			builder.addInt("_apiversion", 1);
			SiddurApi.client = builder.build(context);
		}

		return SiddurApi.client;
	}

	public static String getToken(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("PREF_KEY_TOKEN", null);
	}

	public static void getZmanimPushes(Activity activity, ResponseCallback<ApiResponse> responseCallback) {
		RequestForm requestForm = new RequestForm();
		SiddurApi.postAsync(activity, "get_zmanim_pushes", requestForm, responseCallback);
	}

	public static void setBaseUrl(String url) {
		SiddurApi.baseUrl = url;
	}

	public static void login(Activity activity, String email, String password, ResponseCallback<ApiResponse> responseCallback) {
		RequestForm requestForm = new RequestForm();
		requestForm.addString("email", email);
		requestForm.addString("password", password);
		SiddurApi.postAsync(activity, "login", requestForm, responseCallback);
	}

	public static void loginWithFacebook(Activity activity, String facebookToken, ResponseCallback<ApiResponse> responseCallback) {
		RequestForm requestForm = new RequestForm();
		requestForm.addString("facebook_access_token", facebookToken);
		SiddurApi.postAsync(activity, "login_with_facebook", requestForm, responseCallback);
	}

	public static void newZmanimPush(Activity activity, String zmanimKey, String locationGuid, Double latitude, Double longitude, Double altitude,
			String locationName, String englishName, String hebrewName, Integer timeOffset, String timeZone, String days, ResponseCallback<ApiResponse>
			responseCallback) {
		RequestForm requestForm = new RequestForm();
		requestForm.addString("zmanim_push[zmanim_id]", zmanimKey);
		requestForm.addString("zmanim_push[location_id]", locationGuid);
		requestForm.addDouble("zmanim_push[lat]", latitude);
		requestForm.addDouble("zmanim_push[long]", longitude);
		requestForm.addDouble("zmanim_push[altitude]", altitude);
		requestForm.addString("zmanim_push[location_name]", locationName);
		requestForm.addString("zmanim_push[englishName]", englishName);
		requestForm.addString("zmanim_push[hebrewName]", hebrewName);
		requestForm.addInt("zmanim_push[time_offset]", timeOffset);
		requestForm.addString("zmanim_push[time_zone]", timeZone);
		requestForm.addString("zmanim_push[days]", days);
		requestForm.addString("zmanim_push[is_deleted]", "N");
		SiddurApi.postAsync(activity, "new_zmanim_push", requestForm, responseCallback);
	}

	public static ApiResponse registerPushToken(Context context, String registrationId) {
		RequestForm requestForm = new RequestForm();
		String packageName = context.getApplicationContext().getPackageName();
		int versionCode = 0;
		try {
			versionCode = context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		String androidId = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		requestForm.addString("os", "android");
		requestForm.addInt("os_version", Build.VERSION.SDK_INT);
		requestForm.addString("app", packageName);
		requestForm.addInt("app_version", versionCode);
		requestForm.addString("device_id", androidId);
		requestForm.addString("device_name", "");
		requestForm.addString("device_model", Build.MANUFACTURER + ":" + Build.MODEL);
		requestForm.addString("push_token", registrationId);
		requestForm.addString("language", SiddurUtils.isHebrew(context) ? "he" : "en");
		requestForm.addString("locale", Locale.getDefault().getDisplayName());
		return SiddurApi.postSync(context, "push", requestForm);
	}

	public static void register(Activity activity, String email, String password, ResponseCallback<ApiResponse> responseCallback) {
		RequestForm requestForm = new RequestForm();
		requestForm.addString("email", email);
		requestForm.addString("password", password);
		SiddurApi.postAsync(activity, "register", requestForm, responseCallback);
	}

	public static void saveShortToken(Context context, String token) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("PREF_KEY_SHORT_TOKEN", token).apply();
	}

	public static void saveToken(Context context, String token) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("PREF_KEY_TOKEN", token).apply();
		SiddurApi.syncAll(context, null);
	}

	public static void syncUserSettings(Context context) {
		if (!CountryUtils.isEnabled(context)) {
			return;
		}

		RequestForm requestForm = new RequestForm();
		requestForm.addString("gt_datetime", "0000-00-00 00:00:00");

		SiddurApi.postAsync(context, "get_user_app_settings", requestForm, new ResponseCallback<ApiResponse>() {
			@Override public void onResponse(ApiResponse response) {
				if (response != null && !response.isError()) {
					JSONArray localSettings = response.getJsonArray();
					JSONObject setting;
					for (int i = 0; i < localSettings.length(); i++) {
						setting = localSettings.optJSONObject(i);
						if (setting == null) {
							continue;
						}

						String remoteName = setting.optString("name");
						String name = SettingsKeys.toPreferenceKey(remoteName);
						if (name == null) {
							continue;
						}

						String remoteDate = setting.optString("date_modified");
						String localDate = "0000-00-00 00:00:00";
						String key = remoteName + "_date_modified";

						localDate = context.getSharedPreferences("date_modified", 0).getString(key, localDate);

						// 0 if they match
						// <0 if remote older
						// >0 is local older
						int compare = remoteDate.compareTo(localDate);
						if (compare > 0) {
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
							} else if (Arrays.asList(SettingsKeys.BOOLEAN_KEYS).contains(name)) {
								isBoolean = true;
								value = Boolean.toString(SiddurUtils.parseYesNo(value));
							}

							if (isBoolean) {
								PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(name, Boolean.valueOf(value)).apply();
							} else {
								// The server counts these settings from one, locally they count from zero
								if (Arrays.asList(SettingsKeys.OFFSET_KEYS).contains(remoteName)) {
									value = Integer.toString(Integer.valueOf(value) - 1);
								}
								PreferenceManager.getDefaultSharedPreferences(context).edit().putString(name, value).apply();
							}

							context.getSharedPreferences("date_modified", 0).edit().putString(key, remoteDate).apply();
						} else if (compare < 0) { // Remote older, let's post
							RequestForm requestForm = new RequestForm();
							requestForm.addString("settings[0][name]", remoteName);

							String value = null;
							try {
								value = Boolean.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getBoolean(name, false))
										? "YES" : "NO";
							} catch (Exception e) {
								ErrorLogger.logException(e);
							}
							if (value == null) {
								value = PreferenceManager.getDefaultSharedPreferences(context).getString(name, null);
							}
							requestForm.addString("settings[0][value]", value);
							requestForm.addString("settings[0][date_modified]", localDate);

							SiddurApi.postAsync(context, "post_user_app_settings", requestForm, null);
						}
					}
				}
			}
		});
	}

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
				ApiResponse response = SiddurApi.registerPushToken(context, null);
				if (response != null && !response.isError()) {
					JSONObject returned = response.getJsonObject();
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
		if (!CountryUtils.isEnabled(context)) {
			return;
		}

		String selection;
		String[] args;

		// First check for guids that have been deleted and send the removal to the server, only remove
		// it locally if it succeeds
		selection = "isDeleted = ?";
		Cursor deletedCursor = context.getContentResolver().query(DbUris.luach.getUri(), null, selection, new String[]{"1"}, null);
		if (deletedCursor != null && deletedCursor.getCount() > 0) {
			ArrayList<LifecycleEvent> lifecycleEvents = BaseModel.listFromCursor(LifecycleEvent.class, deletedCursor);
			ApiResponse response = SiddurApi.updateLifecycleEvents(context, lifecycleEvents, null);
			if (response != null && !response.isError()) {
				JSONObject jsonObject = response.getJsonObject();
				for (LifecycleEvent event : lifecycleEvents) {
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
		selection = "GUID is null OR GUID = ? OR GUID = ?";
		args = new String[]{noGuid, "(null)"};
		lifecycleCursor = context.getContentResolver().query(DbUris.luach.getUri(), null, selection, args, null);
		if (lifecycleCursor != null && lifecycleCursor.getCount() > 0) {
			while (lifecycleCursor.moveToNext()) {
				LifecycleEvent event = BaseModel.fromCursor(LifecycleEvent.class, lifecycleCursor);
				SiddurApi.addLifecycleEvent(context, event);
			}
		}

		CursorUtils.close(lifecycleCursor);

		ApiResponse response = SiddurApi.postSync(context, "get_lifecycle_events", new RequestForm());
		if (response != null && !response.isError()) {
			ArrayList<LifecycleEvent> lifecycleEvents = BaseModel.listFromJsonArray(LifecycleEvent.class, response.getJsonArray());

			for (LifecycleEvent event : lifecycleEvents) {
				if (event == null) {
					continue;
				}
				if (event.guid != null && !TextUtils.isEmpty(event.guid)) {
					selection = "GUID = ?";
					args = new String[]{event.guid};

					if (event.isDeleted) {
						context.getContentResolver().delete(DbUris.luach.getUri(), selection, args);
					} else {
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
			ApiResponse response = SiddurApi.updateLocations(context, location, null);
			if (response != null && !response.isError()) {
				JSONObject jsonObject = response.getJsonObject();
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

		ApiResponse response = SiddurApi.postSync(context, "get_locations", new RequestForm());
		if (response != null && !response.isError()) {
			ArrayList<LocationRecord> locations = BaseModel.listFromJsonArray(LocationRecord.class, response.getJsonArray());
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
			ApiResponse response = SiddurApi.updateMisheberachs(context, misheberachs, null);
			if (response != null && !response.isError()) {
				JSONObject jsonObject = response.getJsonObject();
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

		ApiResponse response = SiddurApi.postSync(context, "get_misheberachs", new RequestForm());
		if (response != null && !response.isError()) {
			ArrayList<Misheberach> misheberachs = BaseModel.listFromJsonArray(Misheberach.class, response.getJsonArray());
			for (Misheberach m : misheberachs) {
				selection = "GUID = ?";
				args = new String[]{m.guid};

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

	public static ApiResponse updateLocations(Context context, List<LocationRecord> locations, ResponseCallback<ApiResponse> responseCallback) {
		RequestForm form = new RequestForm();

		for (int i = 0; i < locations.size(); i++) {
			LocationRecord location = locations.get(i);

			form.addDouble("locations[" + i + "][latitude]", location.latitude);
			form.addDouble("locations[" + i + "][longitude]", location.longitude);
			form.addDouble("locations[" + i + "][altitude]", location.altitude);
			form.addString("locations[" + i + "][name]", location.name);
			form.addString("locations[" + i + "][date_modified]", location.dateModified);
			form.addString("locations[" + i + "][id]", location.guid == null ? "" : location.guid);
			form.addInt("locations[" + i + "][candle_lighting_offset]", location.candleLightingOffset);
			form.addString("locations[" + i + "][time_zone]", location.timeZone);
			form.addString("locations[" + i + "][in_israel]", location.inIsrael ? "Y" : "N");
			form.addString("locations[" + i + "][is_deleted]", location.isDeleted ? "Y" : "N");
		}

		if (responseCallback == null) {
			return SiddurApi.postSync(context, "update_locations", form);
		} else {
			SiddurApi.postAsync(context, "update_locations", form, responseCallback);
		}

		return null;
	}

	public static ApiResponse updateLifecycleEvents(Context context, ArrayList<LifecycleEvent> lifecycleEvents,
			ResponseCallback<ApiResponse> responseCallback) {
		RequestForm requestForm = new RequestForm();

		for (int i = 0; i < lifecycleEvents.size(); i++) {
			LifecycleEvent event = lifecycleEvents.get(i);
			requestForm.addString("lifecycle_events[" + i + "][name]", event.name);
			requestForm.addString("lifecycle_events[" + i + "][date_hebrew]", event.getMonth(false) + "/" + event.day + "/" + event.year);
			requestForm.addString("lifecycle_events[" + i + "][type]", event.type);
			requestForm.addString("lifecycle_events[" + i + "][date_modified]", event.dateModified);
			requestForm.addString("lifecycle_events[" + i + "][is_deleted]", event.isDeleted ? "Y" : "N");
			requestForm.addString("lifecycle_events[" + i + "][id]", event.guid == null ? "" : event.guid);
		}

		if (responseCallback == null) {
			return SiddurApi.postSync(context, "update_lifecycle_events", requestForm);
		} else {
			SiddurApi.postAsync(context, "update_lifecycle_events", requestForm, responseCallback);
			return null;
		}
	}

	public static void updateZmanimPush(Activity activity, String guid, String zmanimKey, String locationGuid, Double latitude, Double longitude, Double
			altitude,
			String locationName, String englishName, String hebrewName, int timeOffset, String timeZone, String days, boolean isDeleted, ResponseCallback<ApiResponse> responseCallback) {
		RequestForm requestForm = new RequestForm();
		requestForm.addString("zmanim_pushes[0][id]", guid);
		requestForm.addString("zmanim_pushes[0][zmanim_id]", zmanimKey);
		requestForm.addString("zmanim_pushes[0][location_id]", locationGuid);
		requestForm.addDouble("zmanim_pushes[0][lat]", latitude);
		requestForm.addDouble("zmanim_pushes[0][long]", longitude);
		requestForm.addDouble("zmanim_pushes[0][altitude]", altitude);
		requestForm.addString("zmanim_pushes[0][location_name]", locationName);
		requestForm.addString("zmanim_pushes[0][englishName]", englishName);
		requestForm.addString("zmanim_pushes[0][hebrewName]", hebrewName);
		requestForm.addInt("zmanim_pushes[0][time_offset]", timeOffset);
		requestForm.addString("zmanim_pushes[0][time_zone]", timeZone);
		requestForm.addString("zmanim_pushes[0][days]", days);
		requestForm.addString("zmanim_pushes[0][is_deleted]", isDeleted ? "Y" : "N");
		SiddurApi.postAsync(activity, "update_zmanim_pushes", requestForm, responseCallback);
	}

}
