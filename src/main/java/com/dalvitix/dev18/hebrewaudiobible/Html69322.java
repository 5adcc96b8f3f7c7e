/*
 * Shows bundled or remote HTML in a WebView that onCreate configures with JavaScript, DOM storage,
 * zoom and a download listener that hands files to other apps. ArchiveWebViewClient sends each
 * navigation through handleUrl, which turns app links and schemes such as tel, mailto, geo, market
 * and vnd.youtube into intents and records lastUrl. When the current page fails to load, it swaps
 * in about:blank and offers a retry dialog. ArchiveChromeClient parks geolocation prompts in
 * geoCallback and geoOrigin until onRequestPermissionsResult answers request code 1, while
 * currentUrl, loading and resumed are shared by both clients, the refresh menu item and the
 * lifecycle methods.
 */
package com.dalvitix.dev18.hebrewaudiobible;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

/**
 * This activity is used to display the content form an html file
 */
public class Html69322 extends AndromoActivity {

    /**
     * Both location permissions are requested together under request code 1, and
     * onRequestPermissionsResult grants only when every entry in the result is granted.
     */
    private static String[] locationPermissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

    WebView webView;
    /**
     * Static, so one ActivityState is shared by every instance of this activity and outlives any
     * single instance.
     */
    private static ActivityState activityState = new ActivityState();
    /**
     * Null until onCreateOptionsMenu runs, which is why startRefreshAnimation and onPageFinished
     * check it before touching the action view.
     */
    MenuItem refreshItem;
    /**
     * Last URL whose load started, excluding about:blank. Refresh and Retry reload it, and
     * showRetryDialog compares it with the failing URL.
     */
    private String currentUrl;
    /**
     * True only between onResume and onPause, and the retry dialog is shown only while it is true.
     */
    private boolean resumed;
    int activityIndex = -1;
    private int pendingCode = -1;
    /**
     * While this is true, the sms/smsto branch and the about:blank replay branch in handleUrl are
     * never reached. Custom schemes instead go through IntentBuilder.buildExternalUri.
     */
    private boolean handleCustomSchemes = true;
    /**
     * Set by onPageStarted and cleared by onPageFinished, so a menu built in the middle of a load
     * can still start the refresh animation.
     */
    private boolean loading = false;

    /**
     * Starts false and nothing in this class sets it, so onCreate skips setGeolocationEnabled and
     * onGeolocationPermissionsShowPrompt denies every origin.
     */
    private boolean geolocationEnabled = false;
    /**
     * One flag drives built-in zoom, zoom support, overview mode and the wide viewport together in
     * onCreate.
     */
    private boolean zoomEnabled = true;

    /**
     * Holds a pending WebView geolocation answer between requestPermissions and
     * onRequestPermissionsResult, which clears both fields once it has invoked the callback.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    @Override
    protected final boolean checkActivityState() {
        return activityState.check(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "HTML Archive";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Html69322_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.webview_main);
    }

    /** Called when the activity is first created.*/
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setActivityTitle(R.string.Html69322_activity_title);

        // Make sure cookies sync
        CookieSyncManager.createInstance(this);

        // Set up the WebView
        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient( new ArchiveChromeClient() );
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient( new ArchiveWebViewClient() );
        webView.getSettings().setJavaScriptEnabled( true );
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically( true );
        webView.getSettings().setLightTouchEnabled( true );
        webView.getSettings().setDatabaseEnabled(true);
        // The database path is built from the package name, so WebView databases live under this
        // app's private data directory.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);// HTML5 local storage

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Mixed-content compatibility and per-WebView third-party cookies exist only from API
            // 21, hence the version guard.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            // Plugins are switched on only above API 7, where PluginState exists.
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // Enable Zooming
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom stays available through setBuiltInZoomControls, but the on-screen zoom
        // buttons are hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);

        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads first go to any app that views the URL with its MIME type. If no activity
        // matches, IntentUtils.openUrl gets the bare URL instead.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // If we can't handle the download, send url to browser
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    IntentUtils.openUrl(webView.getContext(), url);
                }
            }
        });

        // If a page was specified, load that page
        String pageToLoad = "";
        // The NAVIGATION_PAGE extra may be absent, in which case getStringExtra gives null and the
        // null check below treats it like an empty page.
        Intent intent = getIntent();
        if (intent != null) {
            pageToLoad = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.NAVIGATION_PAGE");
        }


        if (pageToLoad != null && ! pageToLoad.equals("")) {
            String url = "file:///android_asset" + "/" + "Html69322" + pageToLoad;
            webView.loadUrl(url);
        } else {
            // An explicit page wins over saved state. Otherwise a recreated activity restores its
            // WebView history, and a first start loads the default content string.
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getString(R.string.Html69322_webview_content));
            }
        }
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // refreshAds repeats this same banner load into the same layout.
        AdManager.loadAd(this, contentAdLayout, AdConfig.AdPlacement.BANNER);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with restoreState in onCreate, which is used only when no NAVIGATION_PAGE extra
        // was given.
        webView.saveState(outState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Handles only code 1 while a geolocation prompt is pending. E.g. results {GRANTED,
        // DENIED} give false, and an empty array from an interrupted request also gives false.
        if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
            boolean granted = false;
            if (grantResults.length > 0) {
                granted = true;
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }
            }

            // The third argument false asks WebView not to retain the decision, so the origin is
            // asked again on its next request.
            geoCallback.invoke(geoOrigin, granted, false);
            geoCallback = null;
            geoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * The expanded action view of the refresh item acts as the loading indicator. Until the menu
     * exists, this does nothing.
     */
    protected final void startRefreshAnimation() {
        if(refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        }
    }


    private final class ArchiveWebViewClient extends android.webkit.WebViewClient {
        /**
         * Last URL handled, launched or attempted; the about:blank replay branch reloads or
         * re-dispatches it. Starts empty.
         */
        String lastUrl = "";
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is recorded and consumed, so the WebView loads nothing.
            if ((url != null) && (! url.equals("")) ) {
                return handleUrl(view, Uri.parse(url));
            } else {
                lastUrl = url;
                return true;
            }
        }

        /**
         * The API 24+ overload passes the request URI straight to handleUrl, without the empty
         * check of the string overload.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(view, request.getUrl());
        }

        @SuppressWarnings("ThrowableResultIgnored")
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();

            // Open an app link (another section of the app)
            if (UrlUtils.isAppUri(uri)) {
                // App links never load in the WebView. Returning true stops the WebView from
                // loading them, even when launching failed.
                if (!IntentUtils.handleAppUri(Html69322.this, uri)) {
                    // No such section
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }

            if ("tel".equals(scheme)) {
                // ACTION_DIAL only fills in the number in the dialer. True is returned even when
                // no dialer exists, so the WebView never tries to load the scheme itself.
                launchIntentWithFallback(Intent.ACTION_DIAL, IntentBuilder.buildUri(UrlUtils.getTelUri(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if (!handleCustomSchemes && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchPackageIntent(IntentBuilder.buildUri(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                // mailto, geo, market and vnd.youtube each show their own toast text when no app
                // can take the intent, but all of them are consumed either way.
                launchIntentWithFallback(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (!handleCustomSchemes) {
                if ("file:///android_asset/webkit/".equals(url)) {
                    return false;
                } else if ("about:blank".equalsIgnoreCase(url)) {
                    // Replays the URL seen before the blank page: custom schemes go back through
                    // handleUrl, and anything else is reloaded in the WebView.
                    Uri lastUri = Uri.parse(lastUrl);
                    boolean isCustomScheme = false;
                    if (lastUri != null) {
                        String lastScheme = lastUri.getScheme();
                        isCustomScheme = "andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme)
                                || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme);

                    }
                    if (isCustomScheme) {
                        handleUrl(view, lastUri);
                    } else {
                        view.loadUrl(lastUrl);
                    }
                    return true;
                } else {
                    lastUrl = url;
                    return false;
                }
            } else {
                // Handle custom schemes and redirect to intents

                // Keep reference to URIs that failed
                String lastFailedUrl = null;
                // Stays null until buildExternalUri succeeds, which lets the failure message below
                // tell apart the resolved URI from the original one.
                Uri lastFailedUri = null;

                try {
                    // Links that stay inside the WebView
                    if (UrlUtils.shouldLoadInWebView(uri)) {
                        // Loading stays inside the WebView, and lastUrl is updated so later
                        // replays see this page.
                        lastUrl = url;
                        return false;
                    }

                    // If buildExternalUri throws, lastFailedUri stays null and the failure toast shows
                    // the original URI. If a later step throws, the toast shows the resolved URI.
                    lastFailedUri = IntentBuilder.buildExternalUri(uri);
                    lastFailedUrl = lastFailedUri.toString();
                    try {
                        // A missing handler app is caught here, so it only shows a toast and the
                        // link still counts as handled. Any other exception falls to the outer
                        // catch.
                        IntentUtils.openUrl(view.getContext(), lastFailedUrl);
                    } catch (ActivityNotFoundException anfe) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = lastFailedUrl;
                    return true;

                } catch (Exception e) {
                    // Fall through to the failure message below
                }

                // Picks the toast text after a failure: the formatted original URI when it belongs
                // in the WebView, else the resolved URI if one was built, else the original URI.
                if (UrlUtils.shouldLoadInWebView(uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.formatUrl(UrlUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                    lastUrl = url;
                } else if (lastFailedUri != null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(lastFailedUri)), Toast.LENGTH_SHORT).show();
                    lastUrl = lastFailedUrl;
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                    lastUrl = url;
                }

                // Always consumed here, so the WebView never loads a URI that failed to open
                // externally.
                return true;
            }
        }

        private boolean launchIntentWithFallback(String action, Uri uri, int failureMessageId) {
            // lastUrl is updated before the launch, so it changes even when the launch fails. A
            // failureMessageId of 0 suppresses the toast.
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (failureMessageId != 0) {
                    Toast.makeText(getApplicationContext(), failureMessageId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        private boolean launchPackageIntent(Uri uri, String scheme) {
            // Like launchIntentWithFallback, but IntentUtils.buildIntent builds the intent from
            // the URI and scheme, and any failure shows the no-app toast.
            lastUrl = uri.toString();
            try {
                Intent intent = IntentUtils.buildIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Skipping about:blank keeps currentUrl on the failed page after showRetryDialog
            // blanks the view, so Retry and Refresh reload the real page.
            if (! url.equals("about:blank")) {
                currentUrl = url;
            }
            loading = true;
            startRefreshAnimation();
        }

        @SuppressWarnings("UnusedParameters")
        @Override
        public final void onPageFinished(WebView view, String url) {
            loading = false;
            if(refreshItem != null) {
                MenuItemCompat.collapseActionView(refreshItem);
            }
            // Cookies are flushed after every finished page, not only when the activity pauses.
            CookieSyncManager.getInstance().sync();
            if (url.equals("about:blank")) {
                // Finishing the blank placeholder wipes the whole back history, so the back key
                // leaves the activity instead of stepping into the placeholder; earlier pages are
                // dropped too.
                view.clearHistory();
            }
        }

        @SuppressWarnings({"UnusedParameters", "deprecation"})
        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Both error overloads funnel into showRetryDialog with the failing URL.
            showRetryDialog(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            int errorCode = error.getErrorCode();
            String failingUrl = request.getUrl().toString();
            showRetryDialog(view, failingUrl);
        }

        /**
         * Acts only when the failing URL equals currentUrl. An error for the page itself blanks it
         * and asks to retry, while an error for an image the page embeds is ignored.
         */
        private void showRetryDialog(final WebView view, String url) {
            // Check if it is the failing url
            if (currentUrl != null && currentUrl.equals(url)) {
                view.loadUrl("about:blank");
                // The page is blanked in all cases, but the dialog appears only while the activity
                // is resumed and not finishing.
                if (resumed && !isFinishing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Html69322.this);

                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (currentUrl != null) {
                                // Retry reloads currentUrl, which onPageStarted kept even though
                                // about:blank was loaded after the error.
                                view.loadUrl(currentUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }

        @SuppressWarnings("deprecation")
        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }
    }

    private final class ArchiveChromeClient extends WebChromeClient {
        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size, e.g. 5 MB estimated gives a 10 MB quota, whatever
            // currentQuota was.
            long newQuota = estimatedSize * 2;
            quotaUpdater.updateQuota(newQuota);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // Both fine and coarse location must already be granted for an immediate allow.
            if (geolocationEnabled) {
                // Do we have permission to use location?
                if (ContextCompat.checkSelfPermission(Html69322.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(Html69322.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    // Stored so that the asynchronous permission result, or the dialog below, can
                    // answer this origin later.
                    geoCallback = callback;
                    geoOrigin = origin;

                    // Do we need to explain why we need permission?
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html69322.this, Manifest.permission.ACCESS_FINE_LOCATION)
                            || ActivityCompat.shouldShowRequestPermissionRationale(Html69322.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        String message = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK starts the system request with code 1, while Cancel or
                                // dismissing the dialog denies at once.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html69322.this, locationPermissions,1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };
                        new AlertDialog.Builder(Html69322.this)
                            .setMessage(message)
                            .setPositiveButton(android.R.string.ok, listener)
                            .setNegativeButton(android.R.string.cancel, listener)
                            .setOnCancelListener(cancelListener)
                            .create()
                            .show();
                    } else {
                        // When no rationale is needed, the system request goes out directly.
                        ActivityCompat.requestPermissions(Html69322.this, locationPermissions, 1);
                    }
                }
            } else {
                // With geolocation off, every prompt is denied and not retained.
                callback.invoke(origin, false, false);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)  {
        // Back steps through the WebView history first and falls to the default handling only when
        // there is none.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);
        // The menu may be built after a page has started loading, so the loading flag restarts the
        // indicator on the new item.
        if (loading) {
            startRefreshAnimation();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    // currentUrl is loaded rather than reload(), so that after an error swap to
                    // about:blank the failed page is requested again. reload() is used only before
                    // any page has started.
                    if (currentUrl != null) {
                        webView.loadUrl(currentUrl);
                    } else {
                        webView.reload();
                    }
                }
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the WebView by name through reflection and stops cookie syncing. resumed turns
        // false so no retry dialog appears while paused.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Mirror of onPause: resumes the WebView, restarts cookie syncing and allows retry dialogs
        // again.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdLayout, AdConfig.AdPlacement.BANNER);
    }

    /**
     * Calls a no-argument WebView method looked up by name. A missing method, a denied access or
     * an exception thrown inside it is swallowed, so the lifecycle call continues either way.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                WebView.class.getMethod(methodName).invoke(webView);
            } catch (NoSuchMethodException nsme) {
            } catch (IllegalAccessException iae) {
            } catch (InvocationTargetException ite) {
            }
        }
    }
}
