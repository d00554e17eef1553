/*
 * Hosts one WebView that loads a URL passed in the fragment arguments, adding a fixed request
 * header and an " SCAPP" suffix to the user agent. AppWebViewClient intercepts every navigation:
 * payment, store and PDF links open outside the app, tel, mailto and other non-http schemes go to
 * system intents, and the rest reload in place through loadPage. Downloads go to DownloadManager;
 * on older Android a storage permission request parks the download in pendingDownload until
 * onRequestPermissionsResult resumes it. logout sets logoutPending, which onPageFinished consumes
 * to wipe cookies and cache and then leave the fragment.
 */
package com.lorlazo.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.zenrirex.app.managed.CustomManagedFragment.TransitionFlags;
import com.lorlazo.app13467.R;

import app.util.BackgroundTask;
import app.util.CountryUtils;
import app.util.ErrorLogger;
import app.util.IntentLauncher;

import java.io.File;
import java.util.HashMap;

public class WebViewFragment extends ActivityFragment {

    private WebView webView;
    private ProgressBar progressBar;

    private String url;
    /**
     * Agent in use before a switch to the sign-in agent; handleUrl restores it on the next
     * navigation and clears it, so it is non-null only between those two calls.
     */
    private String savedUserAgent;
    /**
     * Title of the last finished page; while null, the options menu stays empty and getTitle falls
     * back to the base title.
     */
    private String pageTitle;
    private boolean isTrustedHost;
    /**
     * Set when the start URL contains my-account.php; chooses the logout menu over the share menu.
     */
    private boolean isAccountPage;
    /**
     * Set by logout and cleared by onPageFinished once the logout page has loaded, so the wipe
     * runs only once.
     */
    private boolean logoutPending;

    /**
     * Download held while the permission request with code 2 is open; a second deferred download
     * before the answer replaces it.
     */
    private PendingDownload pendingDownload;
    /**
     * Passed with every loadPage call; it stays null when the fragment has no start URL.
     */
    private HashMap<String,String> extraHeaders;

    private void initViews() {
        webView=findViewById(R.id.webView);
        progressBar=findViewById(R.id.progressBar);

    }

    /**
     * Queues the file with the system DownloadManager in the public downloads folder and shows a
     * toast. Before Android 10, if write storage permission is missing, it stores the arguments,
     * asks for the permission and returns; onRequestPermissionsResult calls this method again with
     * the stored values.
     */
    private void startDownload(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {

        // from Android 10 on, DownloadManager writes to the public downloads folder without this permission
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED) {
            pendingDownload=new PendingDownload(url,userAgent,contentDisposition,mimeType,contentLength);
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},2);

            return;
        }
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

        // URLUtil's guess is the fallback, and a filename parameter in Content-Disposition
        // overrides it. Example: "attachment; filename=\"report.pdf\"" splits into "attachment"
        // and " filename=\"report.pdf\""; the second yields items "filename" and "\"report.pdf\"",
        // so fileName becomes report.pdf.
        String fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
        String[] parts=contentDisposition==null?new String[0]:contentDisposition.split(";");
        for (String part:parts) {
            String[] items=part.split("=");
            // A value that holds another '=' splits into more than two items and is skipped, as is
            // the filename*= form, whose key does not equal "filename".
            if (items.length==2) {
                if (items[0].trim().equals("filename")) {
                    // the server's name without quotes or folders, so the file stays in the downloads folder
                    String name=new File(items[1].replace("\"","").trim()).getName();
                    if (!name.isEmpty() && !name.equals(".") && !name.equals("..")) {
                        fileName=name;
                    }
                }
            }
        }

        request.allowScanningByMediaScanner();

        request.setTitle(fileName);
        request.setMimeType(mimeType);
        // Sends the WebView's cookies for this URL, so the download runs in the same session as
        // the page.
        String cookie = CookieManager.getInstance().getCookie(url);
        request.addRequestHeader("Cookie", cookie);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);

        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        dm.enqueue(request);
        Toast.makeText(activity.getApplicationContext(), "Downloading File", //To notify the Client that the file is being downloaded
                Toast.LENGTH_LONG).show();
    }

    /**
     * In-app loads go through here so the extra header map is attached; a null URL is ignored.
     */
    private void loadPage(String url) {
        if (url==null) {
            return;
        }
        webView.loadUrl(url,extraHeaders);
    }

    /**
     * Shows the progress bar while a page loads and hides it once progress reaches 100.
     */
    private class ProgressChromeClient extends WebChromeClient {

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            return super.onConsoleMessage(consoleMessage);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            if (newProgress<100) {
                progressBar.setVisibility(View.VISIBLE);
            } else {
                progressBar.setVisibility(View.GONE);
            }
        }
    }

    private class AppWebViewClient extends WebViewClient {



        /**
         * Always returns true, so the WebView never follows a link by itself; each URL that stays
         * in the app is reloaded through loadPage to keep the extra headers. Order matters: the
         * payment/store/PDF test runs first, so a PDF on any host opens externally, and the
         * sign-in host is checked before the generic http case.
         */
        private boolean handleUrl(Uri uri) {
            String url=uri.toString();

            // A saved agent is restored on the very next navigation, whatever its target.
            if (savedUserAgent!=null) {
                webView.getSettings().setUserAgentString(savedUserAgent);
                savedUserAgent=null;
            }

            if (url.contains("payment.php") || url.contains("play.google" ) || url.endsWith(".pdf")) {
                if (url.contains("payment.php")) {
                    String paymentUrl=activity.data.extUrl;
                    if (paymentUrl!=null) {
                        // The configured external URL holds the placeholder URLREPLACE, which is
                        // swapped for the clicked URL; the result then goes through
                        // ResourceHelper.replaceAfterFirst with "?" and "&". With no external URL
                        // configured, the clicked URL opens as it is.
                        url=paymentUrl.replace("URLREPLACE",url);

                        url = ResourceHelper.replaceAfterFirst(url,"?","&");

                    }
                }
                IntentLauncher.openUrl(activity,url);
            } else if (url.startsWith("tel:")) {

                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                IntentLauncher.startActivitySafely(activity, intent, null);

            } else if (url.startsWith("mailto:")) {

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                IntentLauncher.startActivitySafely(activity, intent, null);

            } else if (CountryUtils.isEqual(uri.getHost(),"accounts.google.com")) {

                // Saves the current agent and loads the sign-in page with the agent string SCAPP
                // alone instead of the default plus suffix.
                savedUserAgent=webView.getSettings().getUserAgentString();
                webView.getSettings().setUserAgentString("SCAPP");
                loadPage(url);


            } else if (!url.startsWith("http")) {
                // startsWith("http") also matches https, so only other schemes reach here and go
                // to whatever app handles them.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                IntentLauncher.startActivitySafely(activity, intent, null);
            } else {
                loadPage(url);
            }
            return true;
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            ErrorLogger.log("onReceivedError");
        }

        @Override
        public void onPageFinished(WebView view, String actualUrl) {
            super.onPageFinished(view, actualUrl);

            activity.hideLoading();
            pageTitle=view.getTitle();
            // The wipe starts, and the flag clears, only after the logout page has loaded; after
            // installProvider's callback the fragment leaves through the base navigateBack, which
            // skips this class's walk through WebView history.
            if (logoutPending) {
                CookieFlushTask.clearWebData(activity);
                logoutPending=false;
                activity.installProvider(new Runnable() {
                    @Override
                    public void run() {
                        WebViewFragment.super.navigateBack();
                    }
                });
            }
            // On the account page without loaded data, shows loading and waits for
            // installProvider; if data then exists, it clears the back history and rebuilds the
            // menu so logout appears.
            if (actualUrl.contains("my-account.php")) {
                if (!activity.hasData()) {
                    activity.showLoading();
                    activity.installProvider(new Runnable() {
                        @Override
                        public void run() {
                            activity.hideLoading();
                            if (activity.hasData()) {
                                view.clearHistory();
                                activity.supportInvalidateOptionsMenu();
                            }
                        }
                    });
                }
            }
            // Rebuilt after every page because the menu depends on pageTitle.
            activity.supportInvalidateOptionsMenu();
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            ErrorLogger.log("onReceivedSslError");
            // certificate errors are only ignored for pages of the trusted host, in a fragment opened from it
            String host=Uri.parse(error.getUrl()).getHost();
            if (isTrustedHost && host!=null && (host.equals("vendor-host.example") || host.endsWith(".vendor-host.example"))) {
                handler.proceed();
            } else {
                super.onReceivedSslError(view, handler, error);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return handleUrl(Uri.parse(url));
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, WebResourceRequest request) {
            return handleUrl(request.getUrl());
        }

    }

    /**
     * Deletes all WebView cookies off the main thread; cookieSyncManager is non-null and used only
     * below Lollipop.
     */
    private static class CookieFlushTask extends BackgroundTask<Void, Void, Void> {

        private CookieSyncManager cookieSyncManager;

        CookieFlushTask(CookieSyncManager cookieSyncManager) {
            this.cookieSyncManager =cookieSyncManager;
        }


        @Override
        protected Void doInBackground(Void... voids) {
            try {

                CookieManager cookieManager = CookieManager.getInstance();
                if (cookieManager != null) {
                    // Does nothing when no cookies are stored.
                    if (cookieManager.hasCookies()) {
                        cookieManager.setAcceptCookie(true);
                        // Lollipop and later remove and flush through CookieManager; older
                        // versions wrap the removal in a CookieSyncManager sync.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            cookieManager.removeAllCookies(null);
                            cookieManager.removeSessionCookies(null);
                            cookieManager.flush();
                        } else {
                            cookieSyncManager.startSync();
                            cookieManager.removeAllCookie();
                            cookieManager.removeSessionCookie();
                            cookieSyncManager.stopSync();
                            cookieSyncManager.sync();
                        }
                        ErrorLogger.debug("FragmentWebView","cookies flushed");
                    }
                }
            } catch (Exception e) {
                // Errors are logged and swallowed, so a failed wipe never reaches the caller.
                ErrorLogger.error("FragmentWebView",e);
            }
            return null;
        }

        /**
         * Clears the WebView cache through a temporary WebView on the application context, then
         * starts the cookie task, so it returns before the cookies are gone.
         */
        public static void clearWebData(Context context) {
            try {
                new WebView(context.getApplicationContext()).clearCache(true);
                CookieSyncManager cookieSyncManager = null;
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    cookieSyncManager = CookieSyncManager.createInstance(context);
                }
                CookieFlushTask task=new CookieFlushTask(cookieSyncManager);
                task.start((Void) null);
            } catch (Exception e) {
                ErrorLogger.error("FragmentWebView",e);
            }
        }
    }

    /**
     * Holds onDownloadStart's arguments until the permission answer arrives.
     */
    private class PendingDownload {

        private final String url;
        private final String userAgent;
        private final String contentDisposition;
        private final String mimeType;
        private final long contentLength;

        public PendingDownload(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
            this.url = url;
            this.userAgent = userAgent;
            this.contentDisposition = contentDisposition;
            this.mimeType = mimeType;
            this.contentLength = contentLength;
        }
    }

    /**
     * The start URL travels in the arguments bundle under ARG_KEY_URL, which onRestoreFragment
     * reads back.
     */
    public static WebViewFragment newInstance(String url) {

        WebViewFragment fragment=new WebViewFragment();

        Bundle arguments=new Bundle();
        arguments.putString("ARG_KEY_URL",url);
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public void navigateBack() {
        activity.hideLoading();
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.navigateBack();
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onRestoreFragment(Bundle savedInstanceState, TransitionFlags transitionFlags) {
        super.onRestoreFragment(savedInstanceState, transitionFlags);

        initViews();

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUserAgentString(webView.getSettings().getUserAgentString() + " SCAPP");

        webView.setWebChromeClient(new ProgressChromeClient());
        webView.setWebViewClient(new AppWebViewClient());

        url=getArguments().getString("ARG_KEY_URL");
        if (url==null) {
            return;
        }
        if (url.contains("vendor-host.example")) {
            isTrustedHost=true;
        }

        // Decided once from the start URL, not from later pages.
        if (url.contains("my-account.php")) {
            isAccountPage=true;
        }

        extraHeaders=new HashMap<>();
        extraHeaders.put("X-SC-APP-ID","YOUR_APP_ID");

        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                startDownload(url,userAgent,contentDisposition,mimeType,contentLength);
            }
        });

        loadPage(url);
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_webview, container, false);
    }

    public void logout() {
        activity.showLoading();
        logoutPending=true;
        loadPage(MyApplication.getConfig(activity).appConfig.url+"logout.php");
    }

    /**
     * Shares the page title and the current URL joined by a space as one text.
     */
    public void share() {
        String title=pageTitle;
        String message=webView.getUrl();
        IntentLauncher.shareText(activity,null,title+" "+message);
    }

    @Override
    public String getTitle(Context context) {
        if (pageTitle==null) {
            return super.getTitle(context);
        }
        return pageTitle;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        if (pageTitle==null) {
            return;
        }

        if (isAccountPage && activity.hasData()) {
            inflater.inflate(R.menu.menu_with_logout,menu);
        } else if (!isAccountPage){
            inflater.inflate(R.menu.menu_with_share,menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId=item.getItemId();
        switch (itemId) {
            case R.id.action_share:
                share();
                return true;
            case R.id.action_logout:
                logout();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        if (webView!=null) {
            webView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Code 2 matches startDownload's request; on a denial pendingDownload is kept until the
        // next deferred download replaces it.
        if (requestCode==2) {
            if (grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED) {
                if (pendingDownload!=null) {
                    startDownload(pendingDownload.url,pendingDownload.userAgent,pendingDownload.contentDisposition,pendingDownload.mimeType,pendingDownload.contentLength);
                    pendingDownload=null;
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (webView!=null) {
            webView.onResume();
        }
    }

    @Override
    public boolean isLocked() {
        return true;
    }

    @NonNull
    @Override
    public String getTrackingName() {
        return "FragmentWebView";
    }
}
