/*
 * Collects a diagnostic report about the running app and hands it to an email chooser, and keeps
 * an ongoing notification from which a tester can start a report or hide it. sendReport chooses a
 * context, copies the static list of registered contexts and starts a ReportTask; for a crash it
 * runs the task's two steps at once. The task's doInBackground step builds the report text, writes
 * it to a file and gathers attachments and the activities and fragments to capture. Its
 * onPostExecute step saves those screenshots, launches the chooser and restores the idle
 * notification. onStartCommand routes notification taps and, for action code 1, installs a crash
 * handler that sends a report before passing the crash on. The static instance and the context
 * list are shared by all of these.
 */
package com.zenrirex.testing;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.zenrirex.rblibv2.R;

import app.navigation.BaseApplication;
import app.navigation.BaseFragment;
import app.util.BackgroundTask;
import app.util.CountryUtils;
import app.util.CursorUtils;
import app.util.DateUtils;
import app.util.ErrorLogger;
import app.util.IntentLauncher;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Service that implements bug reporting and notification.
 */
public class RBAppTestService extends Service {

	private static final String TAG = "RBAppTestService";
	/**
	 * Recipients passed by sendDefaultReport, which serves both the notification's report action
	 * and the crash handler.
	 */
	public static final String[] defaultRecipients = new String[]{"support@reports.example"};

	/**
	 * Set once the crash handler is installed, so repeated action-1 starts do not chain a second
	 * handler on top of the first.
	 */
	private boolean handlerInstalled;
	/**
	 * Once true, showNotification returns at once, so a hidden notification is not brought back by
	 * later reports.
	 */
	private boolean dismissed;
	/**
	 * Tracks whether startForeground was called; it selects stopForeground or a plain cancel when
	 * dismissing, and makes startForeground run only once.
	 */
	private boolean foregroundStarted;

	/**
	 * Key read by onStartCommand; an intent without it yields -1, which matches no case and does
	 * nothing.
	 */
	public static final String EXTRA_ACTION_CODE = "EXTRA_ACTION_CODE";
	/**
	 * Also used as the PendingIntent request code, so the report and close PendingIntents stay
	 * distinct even though both target this service.
	 */
	static final int ACTION_REPORT = 2;
	static final int ACTION_CLOSE_NOTIFICATION = 3;
	public static final int NOTIFICATION_ID = 818;
	public static final String CHANNEL_ID = "app_test_service";

	/**
	 * Assigned in onCreate; the notification methods assume onCreate has already run.
	 */
	private NotificationManager nm;


	/**
	 * Null until onCreate runs, and set back to null by unregisterContext once the last registered
	 * context is removed.
	 */
	public static RBAppTestService getInstance() {
		return instance;
	}


	private static RBAppTestService instance;

	/**
	 * Static registry filled by registerContext and shared by sendReport, which copies it, and
	 * unregisterContext, which shrinks it and stops the service when it empties.
	 */
	private static ArrayList<Context> contexts = new ArrayList<>();

	@Override
	public void onCreate() {
		ErrorLogger.logInfo(TAG, "onCreate");
		// Published so that static callers and a finished ReportTask can reach the running service
		// to update its notification.
		instance = this;

		nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}


	/**
	 * Multiplies available blocks by block size, then divides by 1024*1024 using integer division;
	 * for example, 1,000,000 blocks of 4096 bytes give 4,096,000,000 bytes, which becomes 3906 MB.
	 */
	private static long getFreeSpaceMb(String path) {
		StatFs stat = new StatFs(path);
		long free;
		// The int getters are the only ones on older APIs; the first operand is cast to long so
		// that a product like 1,000,000 × 4096 does not wrap past Integer.MAX_VALUE.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
			free = stat.getAvailableBlocksLong() * stat.getBlockSizeLong() / (1024 * 1024);
		else
			free = (long) stat.getAvailableBlocks() * stat.getBlockSize() / (1024 * 1024);
		return free;
	}

	/**
	 * Same arithmetic as getFreeSpaceMb but over the total block count, so the result is the size
	 * of the whole volume rather than its free part.
	 */
	private static long getTotalSpaceMb(String path) {
		long total;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			StatFs stat = new StatFs(path);
			total = stat.getBlockCountLong() * stat.getBlockSizeLong() / (1024 * 1024);
		} else {
			StatFs stat = new StatFs(path);
			total = (long) stat.getBlockCount() * stat.getBlockSize() / (1024 * 1024);
		}
		return total;
	}


	/**
	 * Returns "none" when there is no ConnectivityManager, no active network, or the network is
	 * not connected; otherwise it returns NetworkInfo's type name.
	 */
	private static String getNetworkType(Context context) {
		String returnName = "none";

		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo ni = null;
		if (cm != null)
			ni = cm.getActiveNetworkInfo();
		if (ni != null && ni.isConnected()) {
			returnName = ni.getTypeName();
		}

		return returnName;
	}


	/**
	 * The work is split into two steps: doInBackground fills subject, reportBuilder, attachments,
	 * activities, fragments, reportDir and packageName, and onPostExecute reads them afterwards.
	 * The contexts are held only through weak references, so the task does not keep them alive.
	 */
	private static class ReportTask extends BackgroundTask<Void, Void, Void> {
		private final boolean fromCrash;
		private final String[] recipients;
		private final String chooserTitle;
		/**
		 * The context used for file paths, the chooser and resources; if it has been collected,
		 * both steps return without doing anything.
		 */
		private final WeakReference<Context> contextRef;
		String subject;
		/**
		 * Becomes the email body; it holds the full report only when writing the report file
		 * failed.
		 */
		StringBuilder reportBuilder;
		/**
		 * Collected content URIs: the report file, anything added by UriListener implementers, and
		 * the screenshots that onPostExecute adds later.
		 */
		ArrayList<Uri> attachments;

		/**
		 * Activities found while walking contexts, kept so onPostExecute can capture their decor
		 * views, then cleared.
		 */
		ArrayList<Activity> activities;

		ArrayList<Fragment> fragments;

		private final ArrayList<WeakReference<Context>> contextRefs;

		/**
		 * Set by doInBackground and reused by onPostExecute, so the screenshots land next to the
		 * report file.
		 */
		File reportDir;
		String packageName;

		/**
		 * Each context is wrapped in its own WeakReference, so a context destroyed before the task
		 * runs is simply skipped in the contexts section.
		 */
		ReportTask(boolean fromCrash, Context context, String[] recipients, String chooserTitle, ArrayList<Context> contexts) {
			this.fromCrash = fromCrash;
			this.recipients = recipients;
			this.chooserTitle = chooserTitle;
			this.contextRef = new WeakReference<>(context);
			this.contextRefs = new ArrayList<>(CountryUtils.count(contexts));
			for (Context c : contexts)
				this.contextRefs.add(new WeakReference<>(c));
		}

		/**
		 * Writes class, BaseFragment subtitle, added and detached state, and arguments for each
		 * top-level fragment of the manager, and queues some fragments in the fragments list for
		 * screenshots. A null entry in the list is skipped.
		 */
		private void appendFragmentInfo(Context context, StringBuilder report, String LS, FragmentManager fragmentManager) {
			int numParentFragments = CountryUtils.count(fragmentManager.getFragments());
			for (Fragment fragment : fragmentManager.getFragments()) {
				if (fragment == null)
					continue;
				// Each fragment has its own try block, so one failing fragment adds a FRAGMENT
				// REPORT FAILED marker and the loop moves on to the rest.
				try {
					report.append(LS).append(LS).append("Fragment: ").append(fragment.getClass().getName());
					if (fragment instanceof BaseFragment) {
						report.append(LS).append("Title: ").append(((BaseFragment) fragment).getTitle(context));
					}
					report.append(LS).append("Added: ").append(fragment.isAdded());
					report.append(LS).append("Detached: ").append(fragment.isDetached());
					if (fragment.getArguments() != null) {
						final Bundle args = fragment.getArguments();
						report.append(LS).append("args: ").append(args.toString());
					} else {
						report.append(LS).append("args: null");
					}


					// A fragment implementing UriListener is given the report, the separator and
					// the shared attachments list; if it throws, only the failure marker is added.
					if (fragment instanceof UriListener) {
						report.append("* Fragment ReportAdder *");
						try {
							report.append(LS).append(LS);
							((UriListener) fragment).appendUris(report, LS, attachments);
							report.append(LS).append(LS).append("* END Fragment ReportAdder *");
						} catch (Exception fex) {
							report.append(LS).append("FRAGMENT REPORT ADDER FAILED").append(LS);
							Log.e(TAG, "FRAGMENT REPORT ADDER FAILED", fex);
						}
					}
					// only screenshot fragments separately when there is more than one
					if (fragment.isAdded() && !fragment.isDetached() && numParentFragments > 1) {
						fragments.add(fragment);
					}


				} catch (Exception fex) {
					report.append(LS).append("FRAGMENT REPORT FAILED").append(LS);
					Log.e(TAG, "FRAGMENT REPORT FAILED", fex);
				}
			}
		}

		/**
		 * From API 24 a FileProvider content URI is used, whose authority is the package name plus
		 * the fixed suffix, so a provider with that exact authority must be declared. Older
		 * versions use a raw file URI.
		 */
		private Uri fileToUri(Context context, String packageName, File file) {
			Uri uri;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
				uri = FileProvider.getUriForFile(context, packageName + ".app_test_service_fileprovider", file);
			else
				uri = Uri.fromFile(file);
			return uri;
		}

		/**
		 * Appends sections in a fixed order: app, device, display, time and locale, disk space,
		 * network, installed packages, contexts, preferences and logcat. It then writes the text
		 * to "Diagnostic Info.txt" and prepares the email body. Each section catches its own
		 * exceptions and writes a marker, so one failure does not drop the rest.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			Log.d(TAG, "SENDING REPORT, fromCrash: " + fromCrash);
			// These lists are created before the context check, so they are never null when
			// onPostExecute iterates them.
			attachments = new ArrayList<>();
			activities = new ArrayList<>();
			fragments = new ArrayList<>();
			Context context = contextRef.get();
			if (context == null)
				return null;

			// Last-resort guard: anything not caught by a section is logged, and the fields may
			// stay null, which onPostExecute checks before using them.
			try {
				// Below API 19 the external storage root is used; newer versions use the app's own
				// "diagnostics" folder and fall back to the root if that call throws.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
					reportDir = Environment.getExternalStorageDirectory();
				else
					try {
						reportDir = context.getExternalFilesDir("diagnostics");
					} catch (Exception ex) {
						reportDir = Environment.getExternalStorageDirectory();
						Log.e(TAG, "No Directory Documents falling back to " + reportDir, ex);
					}


				StringBuilder report = new StringBuilder();
				String LS;
				// The platform separator is passed to every helper and UriListener, so all parts
				// of the report share the same line endings.
				LS = System.getProperty("line.separator");
				report.append(LS);

				packageName = context.getPackageName();
				String appVersionCode = "";
				String appVersionName = "";
				CharSequence appLabel = "";
				// If the package lookup fails, the version and label stay empty strings, and the
				// subject then falls back to the package name.
				try {

					PackageManager pm = context.getPackageManager();
					PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
					appVersionCode = Integer.toString(info.versionCode);
					appVersionName = info.versionName;
					appLabel = info.applicationInfo.loadLabel(pm);
				} catch (PackageManager.NameNotFoundException e) {
					Log.e(TAG, "pm failed", e);
				}

				// Example: fromCrash is true, label "MyApp", versionCode 42 and versionName "1.2"
				// give "Crash Report: MyApp v42(1.2)".
				subject = fromCrash ? "Crash Report: " : "Issue Report: ";
				if (appLabel != null && appLabel.length() > 0)
					subject += appLabel;
				else
					subject += context.getPackageName();
				subject += " v" + appVersionCode + "(" + appVersionName + ")";

				report.append("Subject:   ").append(subject).append(LS);
				report.append(LS);


				report.append("********* APP *********");
				report.append(LS).append(LS);
				report.append("Package:   ").append(packageName).append(LS);
				report.append("Version Code:   ").append(appVersionCode).append(LS);
				report.append("Version Name:   ").append(appVersionName).append(LS);
				report.append("App Label:   ").append(appLabel).append(LS);

				report.append(LS);
				report.append("********* DEVICE *********");
				report.append(LS).append(LS);
				String osVersionCode = Integer.toString(Build.VERSION.SDK_INT);
				String osVersionName = Build.VERSION.RELEASE;
				report.append("OS:   ").append("Android").append(LS);
				report.append("OS Version Code:   ").append(osVersionCode).append(LS);
				report.append("OS Version String:   ").append(osVersionName).append(LS);
				report.append(LS);
				report.append("Build MANUFACTURER:   ").append(Build.MANUFACTURER).append(LS);
				report.append("Build MODEL:   ").append(Build.MODEL).append(LS);
				report.append("Build BRAND:   ").append(Build.BRAND).append(LS);
				report.append("Build DEVICE:   ").append(Build.DEVICE).append(LS);
				report.append("Build PRODUCT:   ").append(Build.PRODUCT).append(LS);
				report.append("Build DISPLAY:   ").append(Build.DISPLAY).append(LS);
				report.append("Build TAGS:   ").append(Build.TAGS);


				// Each optional section begins with its own blank lines inside its try block, so a
				// failure still leaves the sections separated.
				try {
					DisplayMetrics dm = context.getResources().getDisplayMetrics();
					report.append(LS).append(LS);
					if (dm == null)
						report.append("DisplayMetrics Null").append(LS);
					else {
						report.append("DisplayMetrics density:   ").append(dm.density).append(LS);
						report.append("DisplayMetrics densityDpi:   ").append(dm.densityDpi).append(LS);
						report.append("DisplayMetrics scaledDensity:   ").append(dm.scaledDensity).append(LS);
						report.append("DisplayMetrics widthPixels:   ").append(dm.widthPixels).append(LS);
						report.append("DisplayMetrics heightPixels:   ").append(dm.heightPixels).append(LS);
						report.append("DisplayMetrics xdpi:   ").append(dm.xdpi).append(LS);
						report.append("DisplayMetrics ydpi:   ").append(dm.ydpi).append(LS);

					}
				} catch (Exception ex) {
					report.append(LS).append("DISPLAY METRICS REPORT FAILED").append(LS);
					Log.e(TAG, "DISPLAY METRICS REPORT FAILED", ex);
				}

				try {
					report.append(LS).append(LS);
					String currentTime = DateUtils.dateTimeFormat.format(new Date());
					TimeZone tz = TimeZone.getDefault();
					String tzName = tz.getDisplayName();
					Locale locale = Locale.getDefault();
					String localeDisplay = locale.getDisplayName();

					report.append("Device Clock:   ").append(currentTime).append(LS);
					report.append("Time Zone:   ").append(tzName).append(LS);
					report.append("Current Locale:   ").append(localeDisplay);
				} catch (Exception ex) {
					report.append(LS).append("TIME AND LOCALE REPORT FAILED").append(LS);
					Log.e(TAG, "TIME AND LOCALE REPORT FAILED", ex);
				}


				// Reports size and free space for the internal files directory; this is skipped
				// entirely when getFilesDir returns null.
				File filesDirFile = context.getFilesDir();
				if (filesDirFile != null) {
					String path = filesDirFile.getAbsolutePath();

					try {
						report.append(LS).append(LS);
						String totalSize = Long.toString(getTotalSpaceMb(path)) + " MB";
						String freeSize = Long.toString(getFreeSpaceMb(path)) + " MB";

						report.append("Private Path: ").append(filesDirFile).append(LS);
						report.append("Total Disk Space:   ").append(totalSize).append(LS);
						report.append("Free Disk Space:   ").append(freeSize);
					} catch (Exception ex) {
						report.append(LS).append("DISK SPACE REPORT FAILED").append(LS);
						Log.e(TAG, "DISK SPACE REPORT FAILED", ex);
					}
				}

				// getExternalFilesDirs returns one entry per storage volume and may include nulls
				// for volumes that are unavailable; those are skipped, and each volume gets its
				// own block.
				File filesDir[];
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
					filesDir = new File[1];
					filesDir[0] = Environment.getExternalStorageDirectory();
				} else
					filesDir = context.getExternalFilesDirs("");

				if (filesDir != null)
					for (File file : filesDir) {
						if (file != null) {
							String path = file.getAbsolutePath();

							try {
								report.append(LS).append(LS);
								String totalSize = Long.toString(getTotalSpaceMb(path)) + " MB";
								String freeSize = Long.toString(getFreeSpaceMb(path)) + " MB";

								report.append("Path: ").append(file).append(LS);
								report.append("Total Disk Space:   ").append(totalSize).append(LS);
								report.append("Free Disk Space:   ").append(freeSize);
							} catch (Exception ex) {
								report.append(LS).append("DISK SPACE REPORT FAILED").append(LS);
								Log.e(TAG, "DISK SPACE REPORT FAILED", ex);
							}
						}
					}

				// Media directories exist only from API 21; each non-null one is reported just
				// like the external files directories.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					File[] mediaDirs = context.getExternalMediaDirs();
					if (mediaDirs != null)
						for (File file : mediaDirs) {
							if (file != null) {
								String path = file.getAbsolutePath();

								try {
									report.append(LS).append(LS);
									String totalSize = Long.toString(getTotalSpaceMb(path)) + " MB";
									String freeSize = Long.toString(getFreeSpaceMb(path)) + " MB";

									report.append("Media Path: ").append(file).append(LS);
									report.append("Total Disk Space:   ").append(totalSize).append(LS);
									report.append("Free Disk Space:   ").append(freeSize);
								} catch (Exception ex) {
									report.append(LS).append("DISK SPACE REPORT FAILED").append(LS);
									Log.e(TAG, "DISK SPACE REPORT FAILED", ex);
								}
							}
						}
				}

				try {
					report.append(LS).append(LS);
					String network = getNetworkType(context);
					report.append("Server Connection:   ").append(network);
				} catch (Exception ex) {
					report.append(LS).append("NETWORK INFO REPORT FAILED").append(LS);
					Log.e(TAG, "NETWORK INFO REPORT FAILED", ex);
				}

				// A missing Play Services or WebView package throws NameNotFoundException, which
				// is caught and shown as a FAILED marker rather than ending the report.
				report.append(LS).append(LS).append("********* INSTALLED APPS AND SERVICES *********");
				PackageManager pm;
				try {
					pm = context.getPackageManager();
					PackageInfo info = context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
					String gmsVersionCode = Integer.toString(info.versionCode);
					String gmsVersionName = info.versionName;
					CharSequence gmsAppLabel = info.applicationInfo.loadLabel(pm);

					report.append(LS).append(LS);
					report.append("Google Play Services Package:   ").append("com.google.android.gms").append(LS);
					report.append("Google Play Services Version Code:   ").append(gmsVersionCode).append(LS);
					report.append("Google Play Services Version Name:   ").append(gmsVersionName).append(LS);
					report.append("Google Play Services App Label:   ").append(gmsAppLabel);
				} catch (Exception ex) {
					report.append(LS).append("GOOGLE PLAY SERVICES REPORT FAILED").append(LS);
					Log.e(TAG, "GOOGLE PLAY SERVICES REPORT FAILED", ex);
				}
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					try {
						pm = context.getPackageManager();
						PackageInfo info = context.getPackageManager().getPackageInfo("com.google.android.webview", 0);
						String vcode = Integer.toString(info.versionCode);
						String vname = info.versionName;
						CharSequence vapp = info.applicationInfo.loadLabel(pm);

						report.append(LS).append(LS);
						report.append("System WebView Package:   ").append("com.google.android.webview").append(LS);
						report.append("System WebView Version Code:   ").append(vcode).append(LS);
						report.append("System WebView Version Name:   ").append(vname).append(LS);
						report.append("System WebView App Label:   ").append(vapp);
					} catch (Exception ex) {
						report.append(LS).append("SYSTEM WEB VIEW REPORT FAILED").append(LS);
						Log.e(TAG, "SYSTEM WEB VIEW REPORT FAILED", ex);
					}
				}

				report.append(LS).append(LS).append("********* CONTEXTS *********");
				// The application object is reported once, before the per-context entries, and it
				// also gets a UriListener hook when it implements that interface.
				if (context.getApplicationContext() != null && context.getApplicationContext() instanceof BaseApplication) {


					report.append(LS).append(LS);
					BaseApplication application = (BaseApplication) context.getApplicationContext();
					report.append("RBApp: ").append(application.getClass().getName());
					if (application instanceof UriListener) {
						report.append(LS).append(LS);
						report.append("* Context ReportAdder *");
						try {
							report.append(LS).append(LS);
							((UriListener) application).appendUris(report, LS, attachments);
							report.append(LS).append(LS).append("* END Context ReportAdder *");
						} catch (Exception ex) {
							report.append(LS).append("CONTEXT REPORT ADDER FAILED").append(LS);
							Log.e(TAG, "CONTEXT REPORT ADDER FAILED", ex);
						}


					}
				}


				// Contexts that have already been collected are skipped silently. Activities are
				// queued for screenshots, and fragment activities also have their fragment tree
				// written.
				for (WeakReference<Context> contextRef : contextRefs) {
					Context c;
					if ((c = contextRef.get()) == null)
						continue;
					try {


						report.append(LS).append(LS);
						report.append("Context: ").append(c.getClass().getName());
						if (c instanceof Activity) {
							report.append(LS).append("Type: Activity");
							report.append(LS).append("Title: ").append(((Activity) c).getTitle());
							activities.add((Activity) c);
						} else if (c instanceof Service) {
							report.append(LS).append("Type: Service");
						}

						if (c instanceof FragmentActivity) {
							FragmentManager fragmentManager = ((FragmentActivity) c).getSupportFragmentManager();
							// With zero top-level fragments the activity is marked NO FRAGMENTS,
							// and appendFragmentInfo is never called for it.
							int numParentFragments = fragmentManager == null ? 0 : CountryUtils.count(fragmentManager.getFragments());
							if (numParentFragments > 0) {
								report.append(LS).append(LS).append("*** Fragments ****");
								appendFragmentInfo(c, report, LS, fragmentManager);
							} else {
								report.append(LS).append("NO FRAGMENTS");
							}
						}

						if (c instanceof UriListener) {
							report.append(LS).append(LS).append("* Context ReportAdder *");
							try {
								report.append(LS).append(LS);
								((UriListener) c).appendUris(report, LS, attachments);
								report.append(LS).append(LS).append("* END Context ReportAdder *");
							} catch (Exception ex) {
								report.append(LS).append("CONTEXT REPORT ADDER FAILED").append(LS);
								Log.e(TAG, "CONTEXT REPORT ADDER FAILED", ex);
							}


						}
					} catch (Exception ex) {
						report.append(LS).append("CONTEXT REPORT FAILED").append(LS);
						Log.e(TAG, "CONTEXT REPORT FAILED", ex);
					}
				}


				report.append(LS).append(LS).append("********* PREFERENCES *********");
				try {
					report.append(LS).append(LS);
					// Each default preference entry becomes a line such as "count: [3] -
					// (java.lang.Integer)", and a null value prints "null" for both its value and
					// its class.
					SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
					for (Map.Entry<String, ?> e : preferences.getAll().entrySet()) {
						String key = e.getKey();
						Object val = e.getValue();
						String valClass = val == null ? "null" : e.getValue().getClass().getName();
						String valString = val == null ? "null" : val.toString();

						report.append(key).append(": [").append(valString).append("] - (").append(valClass).append(")").append(LS);
					}
				} catch (Exception ex) {
					report.append(LS).append("PREFERENCES REPORT FAILED").append(LS);
					Log.e(TAG, "PREFERENCES REPORT FAILED", ex);
				}

				BufferedReader br = null;
				report.append(LS).append(LS).append("********* LOGCAT *********");
				try {
					report.append(LS).append(LS);
					// The marker is logged after logcat starts, so reading up to the marker line
					// captures the existing buffer plus this task's own log lines.
					Process p = Runtime.getRuntime().exec("logcat");
					br = new BufferedReader(new InputStreamReader(p.getInputStream()));
					Log.d(TAG, "REPORT TRYING TO READ LOGS");
					// logcat keeps streaming; stop once the marker logged here shows up
					String uniqueID = UUID.randomUUID().toString();
					Log.w(TAG, "READ LOG " + uniqueID);
					String line;
					while ((line = br.readLine()) != null) {
						report.append(line).append(LS);
						if (line.contains(uniqueID))
							break;
					}
				} catch (Exception ex) {
					report.append(LS).append("LOGCAT REPORT FAILED").append(LS);
					Log.e(TAG, "LOGCAT REPORT FAILED", ex);
				} finally {
					// The reader is closed in the finally block, whether the loop broke on the
					// marker, reached end of stream or threw.
					CursorUtils.closeQuietly(br);
				}

				// The report file is attached only when writing succeeds; on failure the flag
				// switches the email body to carry the full text, including the write-failure
				// marker just added.
				boolean writeFailed = false;
				try {
					File file = new File(reportDir + File.separator + "Diagnostic Info.txt");
					file.getParentFile().mkdirs();
					FileOutputStream fos = new FileOutputStream(file);
					try {
						fos.write(report.toString().getBytes());
					} finally {
						fos.close();
					}

					Uri uri = fileToUri(context, packageName, file);
					attachments.add(uri);
				} catch (Exception ex) {
					writeFailed = true;
					report.append(LS).append("WRITE REPORT TO FILE FAILED").append(LS);
					Log.e(TAG, "WRITE REPORT TO FILE FAILED", ex);
				}

				// Without a write failure the body holds only the "Describe your problem here"
				// prompt, and the diagnostics travel as the attached file.
				reportBuilder = new StringBuilder();
				if (writeFailed) {
					try {
						reportBuilder.append(LS);
						reportBuilder.append(LS).append("-----DIAGNOSTIC INFO-----").append(LS).append(LS).append(report.toString()).append(LS).append(LS).append(LS).append(LS);
					} catch (Exception ex) {
						reportBuilder.append("WRITE REPORT TO EMAIL FAILED");
						Log.e(TAG, "WRITE REPORT TO EMAIL FAILED", ex);
					}
				}
				reportBuilder.append("Describe your problem here:  ").append(LS).append(LS);
				Log.d(TAG, "REPORT DONE");

			} catch (Exception ex) {
				ErrorLogger.logError(TAG, "REPORT HIT UNCAUGHT EXCEPTION", ex, true);

			}

			return null;
		}

		/**
		 * Saves numbered PNG screenshots of the queued activities and then the queued fragments,
		 * builds an ACTION_SEND_MULTIPLE intent from the fields filled by doInBackground, and
		 * shows a chooser. It then returns the service notification to its idle state.
		 */
		@Override
		protected void onPostExecute(Void unused) {
			Context context = contextRef.get();
			if (context == null)
				return;

			// The numbering runs across both loops; two activities and one fragment produce
			// screenshot1.png, screenshot2.png and screenshot3.png.
			int screenNum = 1;
			for (Activity a : activities) {
				try {
					String filename = "screenshot" + screenNum + ".png";
					screenNum++;

					Window w = a.getWindow();
					View v = null;
					if (w != null)
						v = w.getDecorView();
					if (v != null) {
						// The old cache is destroyed before it is rebuilt, so the bitmap reflects
						// the view as it is now rather than an earlier cached frame.
						v.destroyDrawingCache();
						v.buildDrawingCache();

						Bitmap b = v.getDrawingCache();
						if (b != null) {
							File screenshotFile = new File(reportDir + File.separator + filename);
							screenshotFile.getParentFile().mkdirs();

							FileOutputStream fos = new FileOutputStream(screenshotFile);
							try {
								b.compress(Bitmap.CompressFormat.PNG, 100, fos);
							} finally {
								fos.close();
							}

							Uri uri = fileToUri(context, packageName, screenshotFile);
							attachments.add(uri);
						}
					}
				} catch (Exception ex) {
					Log.e(TAG, "Activity Screenshots failed", ex);
				}
			}
			// Clearing the lists drops the task's strong references to activities and fragments
			// once their screenshots are done.
			activities.clear();

			for (Fragment f : fragments) {
				String filename = "screenshot" + screenNum + ".png";
				screenNum++;

				try {
					View v = f.getView();
					if (v != null) {
						v.destroyDrawingCache();
						v.buildDrawingCache();

						Bitmap b = v.getDrawingCache();
						if (b != null) {
							File screenshotFile = new File(reportDir + File.separator + filename);
							screenshotFile.getParentFile().mkdirs();

							FileOutputStream fos = new FileOutputStream(screenshotFile);
							try {
								b.compress(Bitmap.CompressFormat.PNG, 100, fos);
							} finally {
								fos.close();
							}

							Uri uri = fileToUri(context, packageName, screenshotFile);
							attachments.add(uri);
						}
					}
				} catch (Exception ex) {
					Log.e(TAG, "Fragment Screenshots failed", ex);
				}
			}
			fragments.clear();

			Log.d(TAG, "SENDING ISSUE REPORT");
			Intent email = new Intent(Intent.ACTION_SEND_MULTIPLE);
			email.setType("plain/text");

			// Each extra is added only when its field was set, because doInBackground may have
			// ended early and left subject, body or attachments null.
			if (recipients != null)
				email.putExtra(Intent.EXTRA_EMAIL, recipients);
			if (subject != null)
				email.putExtra(Intent.EXTRA_SUBJECT, subject);
			if (reportBuilder != null)
				email.putExtra(Intent.EXTRA_TEXT, reportBuilder.toString());
			if (attachments != null)
				email.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachments);

			// NEW_TASK is needed because the launching context may be the service or another
			// non-activity context.
			email.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			String title = chooserTitle == null ? "Contact" : "Contact " + chooserTitle;
			Intent chooser = Intent.createChooser(email, title);
			chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// IntentLauncher receives the no-email-app string to use when no activity can handle
			// the chooser.
			IntentLauncher.startActivitySafely(context, chooser, context.getResources().getString(R.string.no_apps_email));

			// Switches the notification from its generating text back to the click-to-report
			// version with its actions; this does nothing if the notification was dismissed.
			RBAppTestService service = RBAppTestService.getInstance();
			if (service != null) {
				service.showNotification(false);
			}
		}
	}

	/**
	 * Picks the context in this order: the running service, which also shows the generating
	 * notification, then the caller's context, then the first registered context. With no service,
	 * a null context and contexts [A], activity A is used; with nothing at all it logs and
	 * returns.
	 */
	public static void sendReport(Context context, boolean fromCrash, String[] recipients, String chooserTitle) {
		RBAppTestService service = RBAppTestService.getInstance();

		// A copy of the static list is taken, and the caller's context is added only when nothing
		// is registered, so it is not listed twice.
		ArrayList<Context> contexts = new ArrayList<>();
		contexts.addAll(RBAppTestService.contexts);
		if (RBAppTestService.contexts.size() == 0 && context != null)
			contexts.add(context);


		Context c;
		if (service != null) {
			service.showNotification(true);
			c = service;
		} else {
			if (context == null) {
				if (contexts.size() > 0) {
					Log.d(TAG, "No Context or Instance, falling back to reportContexts");
					context = contexts.get(0);
				} else {
					Log.e(TAG, "No context for report");
					return;
				}
			}
			c = context;
		}

		// The Toast is best effort; a failure to show it must not stop the report from being sent.
		try {
			Toast.makeText(c, "Generating report, please wait...", Toast.LENGTH_LONG).show();
		} catch (Exception ex) {
			// ignored
		}

		final ReportTask rt = new ReportTask(fromCrash, c, recipients, chooserTitle, contexts);

		if (fromCrash) {
			// The crash handler passes the crash on as soon as this returns, and that ends the
			// process, so both steps run here on the crashing thread.
			rt.onPostExecute(rt.doInBackground());
		} else {
			rt.execute(new Void[]{null});
		}
	}


	/**
	 * Sends with no caller context, so this works only when the service instance or a registered
	 * context is available.
	 */
	private static void sendDefaultReport(boolean fromCrash) {
		sendReport(null, fromCrash, defaultRecipients, "Example Co");
	}


	/**
	 * Marks the notification as dismissed first, so a report still running cannot bring it back
	 * through showNotification.
	 */
	private void dismissNotification() {
		dismissed = true;
		if (foregroundStarted)
			stopForeground(true);
		else
			nm.cancel(NOTIFICATION_ID);
	}


	/**
	 * With forReport true it shows a "generating" text with no tap target and no hide action.
	 * Otherwise a tap starts this service with ACTION_REPORT and a Hide action sends
	 * ACTION_CLOSE_NOTIFICATION. Both cases share one id, so each call replaces the previous
	 * notification.
	 */
	private void showNotification(boolean forReport) {
		if (dismissed) return;

		NotificationCompat.Builder builder;
		// On API 26 and later the channel must exist before notifying; creating a channel that
		// already exists again is harmless, so this runs on every call.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "App Test Service", NotificationManager.IMPORTANCE_MIN);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			nm.createNotificationChannel(channel);
		}


		int icon = R.drawable.rb_logo_white;
		Intent intent;
		String vcode = "";
		String vname = "";
		CharSequence appName = "";
		// If the package lookup fails, the title and version fall back to empty values, and the
		// failure is logged rather than thrown.
		try {
			PackageManager pm = getPackageManager();
			PackageInfo info = pm.getPackageInfo(getPackageName(), 0);
			vcode = Integer.toString(info.versionCode);
			vname = info.versionName;
			appName = info.applicationInfo.loadLabel(pm);

		} catch (Exception ex) {
			ErrorLogger.logException(TAG, ex);
		}
		String version = vcode + "(" + vname + ")";

		String title = getString(R.string.testing_x, appName);
		String subtext = "v" + version;
		String text;
		builder = new NotificationCompat.Builder(this, CHANNEL_ID);
		if (forReport)
			text = subtext + getString(R.string._generating_report);
		else {
			text = subtext + getString(R.string._click_to_report_issue);

			intent = new Intent(getBaseContext(), RBAppTestService.class);
			intent.putExtra(EXTRA_ACTION_CODE, ACTION_REPORT);

			// FLAG_CANCEL_CURRENT replaces any earlier PendingIntent that has the same request
			// code, so the extras always match this build.
			builder.setContentIntent(PendingIntent.getService(this, ACTION_REPORT, intent, PendingIntent.FLAG_CANCEL_CURRENT));
		}

		builder.setContentTitle(title);
		builder.setContentText(text);
		builder.setStyle(new NotificationCompat.BigTextStyle().bigText(text));

		builder.setSmallIcon(icon);
		builder.setColor(ContextCompat.getColor(this, R.color.zenrirex_orange));
		builder.setPriority(Notification.PRIORITY_MIN);

		builder.setCategory(Notification.CATEGORY_STATUS);

		// A when value of 0 combined with ongoing and no auto-cancel keeps the entry persistent,
		// so tapping it does not remove it.
		builder.setWhen(0);
		builder.setOngoing(true);
		builder.setAutoCancel(false);


		if (!forReport) {
			intent = new Intent(getBaseContext(), RBAppTestService.class);
			intent.putExtra(EXTRA_ACTION_CODE, ACTION_CLOSE_NOTIFICATION);
			PendingIntent pendingIntent = PendingIntent.getService(this, ACTION_CLOSE_NOTIFICATION, intent, PendingIntent.FLAG_CANCEL_CURRENT);

			builder.addAction(R.drawable.rblib_ic_cancel, getString(R.string.hide), pendingIntent);
		}

		Notification notification = builder.build();

		// startForeground is called only the first time; later updates go through nm.notify with
		// the same id, which replaces the foreground notification in place.
		if (!foregroundStarted) {
			startForeground(NOTIFICATION_ID, notification);
			foregroundStarted = true;
		}
		nm.notify(NOTIFICATION_ID, notification);
	}


	/**
	 * Dispatches on EXTRA_ACTION_CODE: ACTION_REPORT sends a default report,
	 * ACTION_CLOSE_NOTIFICATION hides the notification, and code 1 installs the crash handler once
	 * and shows the idle notification.
	 */
	@Override
	public final int onStartCommand(Intent intent, int flags, int startId) {
		// Because START_STICKY is returned, the system may restart the service with a null intent,
		// which this check ignores.
		if (intent != null) {
			int action = intent.getIntExtra(EXTRA_ACTION_CODE, -1);
			switch (action) {
				case RBAppTestService.ACTION_REPORT:
					sendDefaultReport(false);
					break;
				case RBAppTestService.ACTION_CLOSE_NOTIFICATION:
					dismissNotification();
					break;
				case 1:
					if (!handlerInstalled) {

						final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
						// The handler wraps the one that was installed before it, so every later
						// uncaught exception first sends a crash report and then follows the
						// previous crash behaviour.
						Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
							@Override
							public void uncaughtException(Thread thread, Throwable throwable) {
								try {
									throwable.printStackTrace();
									sendDefaultReport(true);
								} catch (Exception ex) {
									ex.printStackTrace();
								}
								// The previous handler runs even when sending the report throws,
								// because that failure is caught just above.
								previousHandler.uncaughtException(thread, throwable);
							}
						});
						showNotification(false);
						handlerInstalled = true;
					}
					break;
			}
		}
		return START_STICKY;
	}

	/**
	 * Clears the foreground state and cancels the shared notification id, so no ongoing entry
	 * remains after the service stops.
	 */
	@Override
	public void onDestroy() {
		ErrorLogger.logDebug(TAG, "DESTORY");
		if (foregroundStarted) {
			foregroundStarted = false;
			stopForeground(true);
			nm.cancel(NOTIFICATION_ID);
		}
	}

	/**
	 * Adds a context to the registry, so reports list it and capture its screen until
	 * unregisterContext removes it.
	 */
	public static void registerContext(Context context) {
		contexts.add(context);
	}

	/**
	 * Removing the last registered context stops the service and clears instance, so later
	 * sendReport calls fall back to the caller's context and show no notification.
	 */
	public static void unregisterContext(Context context) {
		contexts.remove(context);

		if (contexts.size() == 0 && RBAppTestService.getInstance() != null) {
			RBAppTestService.getInstance().stopSelf();
			instance = null;
		}
	}
}
