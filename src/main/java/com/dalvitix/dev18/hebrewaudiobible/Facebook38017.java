/*
 * Runs a WebView screen that loads one of three things: a bundled asset page named in the
 * launching intent, the WebView state saved before the activity was recreated, or a URL from a
 * string resource. A content ad is shown below it. PageClient keeps the current page in pageUrl
 * and the loading flag that drives the refresh menu item. It sends special link schemes such as
 * tel, mailto, geo, market and sms to other apps, and replaces a failed main-page load with a
 * blank page and a retry dialog. ChromeClient answers geolocation prompts; a prompt waiting on the
 * runtime permission dialog is parked in pendingCallback/pendingOrigin until
 * onRequestPermissionsResult resolves it under request code 1. Lifecycle methods pause and resume
 * the WebView and cookie syncing, and the resumed flag stops dialogs from appearing while the
 * activity is in the background.
 */
package com.dalvitix.dev18.hebrewaudiobible;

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
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

public class Facebook38017 extends AndromoActivity {
    int activityIndex = -1;
    /**
     * Last URL the WebView started loading, ignoring about:blank. The refresh item reloads it, and
     * it is the only URL whose load failure brings up the retry dialog.
     */
    private String pageUrl;
    private int savedIndex = -1;
    /**
     * Never set to true in this class, so handleUrl routes sms/smsto links through
     * startSchemeIntent and never enters its external-intents block.
     */
    private boolean externalIntentsEnabled = false;
    /**
     * Set in onPageStarted and cleared in onPageFinished. onCreateOptionsMenu reads it so that a
     * menu created in the middle of a load still shows the refresh item expanded.
     */
    private boolean loading = false;
    /**
     * Never set to true in this class, so onCreate leaves WebView geolocation off and ChromeClient
     * refuses every location prompt.
     */
    private boolean geolocationEnabled = false;
    /**
     * One switch for pinch zoom, zoom support, overview mode and wide viewport in onCreate.
     */
    private boolean zoomEnabled = true;
    android.webkit.WebView webView;
    MenuItem refreshItem;
    /**
     * Holds a geolocation request from the WebView while the runtime permission dialog is open;
     * onRequestPermissionsResult answers it and then clears both fields.
     */
    private GeolocationPermissions.Callback pendingCallback = null;
    private String pendingOrigin = null;

    /**
     * Both location permissions are requested together, always with request code 1, which
     * onRequestPermissionsResult checks for.
     */
    private static String[] locationPermissions = new String[] {
        android.Manifest.permission.ACCESS_FINE_LOCATION,
        android.Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Static, so a single ActivityState is shared by every instance of this activity, including
     * instances recreated after a configuration change.
     */
    private static ActivityState activityState = new ActivityState();

    @Override
    protected final boolean checkActivityState() {
        return activityState.check(this, "none");
    }

    @Override
    public final String[] getActivityClasses() { return getResources().getStringArray(R.array.activity_000_classes); }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Facebook38017_activity_title);
    }

    @Override
    protected final void setContentLayout() { setContentView(R.layout.webview_main); }

    /**
     * Looks up a public no-argument WebView method by name through reflection and calls it on
     * webView. A missing method or a failed call is silently ignored, and nothing happens while
     * webView is still null.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            java.lang.reflect.Method method = null;
            try {
                method = android.webkit.WebView.class.getMethod(methodName);
            } catch (java.lang.NoSuchMethodException e) { }
            try {
                if (method != null) method.invoke(webView);
            } catch (java.lang.IllegalAccessException e) {
            } catch (java.lang.reflect.InvocationTargetException e) {
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActivityTitle(R.string.Facebook38017_activity_title);
        // Must run before any CookieSyncManager.getInstance call, which onResume, onPause and
        // onPageFinished all make later.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());
        // Settings are applied before the first loadUrl below, so the first page already runs with
        // them.
        if (geolocationEnabled) webView.getSettings().setGeolocationEnabled(true);
        webView.setWebViewClient(new PageClient());
        // JavaScript, automatic pop-up windows, Web SQL databases and DOM storage are all turned
        // on. The database path is built from the package name and points into the app's private
        // data directory.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // From Lollipop on, mixed HTTP/HTTPS content is allowed in compatibility mode and this
        // WebView accepts third-party cookies.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        // Plugins are enabled only on API levels above ECLAIR_MR1.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // The on-screen zoom buttons stay hidden even when pinch zoom is on. When zoomEnabled is
        // true, wide pages are also fitted to the screen width.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // Downloads are passed to another app with ACTION_VIEW and the MIME type the server
        // reported. If no app takes that type, the URL is opened through IntentUtils.openUrl
        // instead.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(final String url, final String userAgent,
                                        final String contentDisposition, final String mimeType,
                                        final long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimeType);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    IntentUtils.openUrl(webView.getContext(), url);
                }
            }
        });

        // load the intent page (if specified)
        String intentPage = "";
        // Order of choice: an asset page named by the NAVIGATION_PAGE extra wins, then saved
        // WebView state, then the default URL from resources. A null or empty extra counts as
        // absent.
        Intent intent = getIntent();
        if (intent != null) {
            intentPage = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.NAVIGATION_PAGE");
        }
        if ((intentPage != null) && !intentPage.equals("")) {
            final String assetPath = "file:///android_asset/" + "Facebook38017" + intentPage;
            webView.loadUrl(assetPath);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Facebook38017_webview_content));
        }

        // The ad goes into contentAdLayout; refreshAds reloads it into the same layout.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the WebView's back/forward list so onCreate can call restoreState when no intent
        // page is given.
        webView.saveState(outState);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Only a request-code-1 result that arrives while a geolocation prompt is pending is
        // handled here; every other result goes to the superclass.
        if ((requestCode == 1) && (pendingCallback != null) && (pendingOrigin != null)) {
            boolean allowed = true;
            // Location is allowed only if every returned result is granted. An empty result array
            // counts as a denial.
            if (grantResults.length > 0) {
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        allowed = false;
                        break;
                    }
                }
            } else {
                allowed = false;
            }
            // The false last argument tells the WebView not to keep the decision, so the page's
            // next request prompts again.
            pendingCallback.invoke(pendingOrigin, allowed, false);
            pendingCallback = null;
            pendingOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Expands the refresh item's action view while a page loads. It does nothing until
     * onCreateOptionsMenu has stored refreshItem.
     */
    protected final void startRefresh() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through the WebView's own history first and leaves the screen only when there
        // is nothing left to go back to.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStart() { super.onStart(); }

    @Override
    protected void onStop() { super.onStop(); }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // Kept so that page callbacks can expand and collapse this item later.
        refreshItem = menu.findItem(R.id.refresh);
        // Covers a page that started loading before the menu existed.
        if (loading) startRefresh();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            // Reloads pageUrl when it is known instead of calling reload. After an error has
            // swapped the page for about:blank, this fetches the failed page again rather than the
            // blank one.
            case R.id.refresh: {
                if (webView != null) {
                    if (pageUrl != null) {
                        webView.loadUrl(pageUrl);
                    } else {
                        webView.reload();
                    }
                }
            }
            return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * True between onResume and onPause. showRetryDialog checks it so that no dialog is built
     * while the activity is in the background.
     */
    private boolean resumed;
    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the WebView through reflection and stops cookie syncing while the activity is not
        // in the foreground; onResume reverses both.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    protected void onDestroy() { super.onDestroy(); }

    @Override
    protected void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public final void refreshAds() {
        // Reloads the content ad into the same layout that onCreate used.
        super.refreshAds();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);
    }

    @Override
    protected final String getActivityType() {
        return "Website";
    }

    /**
     * Tracks loading for the refresh item, routes clicked links through handleUrl and turns a
     * failed main-page load into a blank page with a retry dialog.
     */
    private final class PageClient extends WebViewClient {
        /**
         * Last URL that handleUrl passed on or launched. When the WebView later lands on
         * about:blank, handleUrl reopens this URL. It starts empty.
         */
        String lastUrl = "";

        private void showRetryDialog(final WebView view, final String failingUrl) {
            // only care if this is the ACTUAL failed load
            if ((pageUrl != null) && pageUrl.equals(failingUrl)) {
                // about:blank hides the WebView's built-in error page. onPageStarted leaves
                // pageUrl unchanged for it, so Retry and refresh still point at the failed page,
                // and onPageFinished clears history so Back does not return to the blank page.
                view.loadUrl("about:blank");
                // Skips the dialog when the activity is finishing or not in the foreground.
                if (resumed && !isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Facebook38017.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Reads pageUrl when the button is tapped, not when the dialog was
                            // built.
                            if (pageUrl != null) view.loadUrl(pageUrl);
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }

        @Override
        public final void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
            // Excluding about:blank keeps the error handling's blank page from overwriting the URL
            // that Retry needs.
            if (!url.equals("about:blank")) {
                pageUrl = url;
            }
            loading = true;
            startRefresh();
        }

        @Override
        public final void onPageFinished(final WebView view, final String url) {
            // The load is over: collapse the refresh item and write the session's cookies to
            // persistent storage.
            loading = false;
            if (refreshItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            CookieSyncManager.getInstance().sync();

            if (url.equals("about:blank")) view.clearHistory();
        }

        /**
         * Callback used by older API levels. Both overloads send the failing URL to
         * showRetryDialog, which ignores any failure whose URL is not pageUrl, such as a failed
         * image or script.
         */
        @SuppressWarnings("deprecation")
        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Handle the error
            showRetryDialog(view, failingUrl);
        }

        /**
         * Newer-API callback that reports every failed request, including subresources; the
         * pageUrl match in showRetryDialog filters them.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Handle the error
            error.getErrorCode();
            showRetryDialog(view, request.getUrl().toString());
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed without loading anything, and lastUrl records it.
            if ((url == null) || url.equals(""))  {
                lastUrl = url;
                return true;
            }
            Uri uri = Uri.parse(url);
            return handleUrl(view, uri);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            return handleUrl(view, uri);
        }

        @Override
        public final void onLoadResource(WebView view, String url) { }

        /**
         * Records the URI as lastUrl before launching, so it is remembered even when no app
         * handles it. Any exception becomes a short toast with errorMessageId (no toast when it is
         * 0) and a false return, which the calls in handleUrl do not use.
         */
        private boolean startExternalActivity(String action, Uri uri, int errorMessageId) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            }
            catch(Exception e) {
                if (errorMessageId != 0) Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Same pattern as startExternalActivity, with the intent built by IntentUtils.buildIntent
         * for the given scheme and a fixed "no app found" message.
         */
        private boolean startSchemeIntent(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                Intent intent = IntentUtils.buildIntent(uri, scheme);
                startActivity(intent);
                return true;
            }
            catch(Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returns false to let the WebView load the URI itself, and true when the link is
         * consumed. Checks run in order: app URIs, tel, sms/smsto, mailto, geo, market,
         * vnd.youtube, the external-intents block, the bundled webkit asset URL, about:blank, and
         * finally ordinary loading.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();

            if (UrlUtils.isAppUri(uri)) {
                // start the app directly
                boolean opened = IntentUtils.handleAppUri(Facebook38017.this, uri);
                // The toast shows the display form of the URI that could not be opened, but the
                // link is consumed either way.
                if (!opened) Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                lastUrl = uri.toString();
                return true;
            }

            // special case internal intent schemes
            if ("tel".equals(scheme)) {
                // ACTION_DIAL opens the dialer with the number filled in; it does not place the
                // call.
                startExternalActivity(Intent.ACTION_DIAL, IntentBuilder.buildUri(UrlUtils.getTelUri(uri), 5432), R.string.dialer_not_available);
                return true;
            }

            // While externalIntentsEnabled is false, sms and smsto links go through
            // startSchemeIntent rather than the external-intents block.
            if (!externalIntentsEnabled && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                startSchemeIntent(IntentBuilder.buildUri(uri, 5432), scheme);
                return true;
            }
            if ("mailto".equals(scheme)) {
                startExternalActivity(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }
            if ("geo".equals(scheme)) {
                startExternalActivity(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }
            if ("market".equals(scheme)) {
                startExternalActivity(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }
            if ("vnd.youtube".equals(scheme))
            {
                startExternalActivity(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }

            if (externalIntentsEnabled) {
                Uri activityUri = null;
                String activityUrl = null;
                try {
                    if (UrlUtils.shouldLoadInWebView(uri)) {
                        // let the WebView load it
                        lastUrl = url;
                        return false;
                    }

                    // pass to external app (default behavior)
                    activityUri = IntentBuilder.buildExternalUri(uri);
                    activityUrl = activityUri.toString();

                    try {
                        IntentUtils.openUrl(view.getContext(), activityUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = activityUrl;
                    return true;
                } catch (Exception e) {
                    if (UrlUtils.shouldLoadInWebView(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.formatUrl(UrlUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                    } else {
                        if (activityUri != null) {
                            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(activityUri)), Toast.LENGTH_SHORT).show();
                            lastUrl = activityUrl;
                        } else {
                            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                            lastUrl = url;
                        }
                    }
                    return true;
                }
            }

            // This exact asset URL is always left for the WebView to load.
            if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            }

            if ("about:blank".equalsIgnoreCase(url)) {
                // re-handle the last URL if it used a special scheme, otherwise load it again
                boolean special = false;
                // Before any link has been handled, lastUrl is empty, its scheme is null, and the
                // empty string is passed to loadUrl. After a web page link, the scheme is not in
                // the list, so that page is loaded again.
                Uri lastUri = Uri.parse(lastUrl);
                if (lastUri != null) {
                    String lastScheme = lastUri.getScheme();
                    special = "andromo".equals(lastScheme) || "tel".equals(lastScheme) ||
                            "mailto".equals(lastScheme) || "geo".equals(lastScheme) ||
                            "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) ||
                            "sms".equals(lastScheme) || "smsto".equals(lastScheme);
                }
                if (special) {
                    // A special scheme goes back through handleUrl, so the matching app is
                    // launched again instead of the WebView trying to load, for example, a mailto
                    // URI as a page.
                    handleUrl(view, lastUri);
                } else {
                    view.loadUrl(lastUrl);
                }
                return true;
            }

            // Ordinary links are remembered and then left for the WebView to navigate.
            lastUrl = url;
            return false;
        }
    }

    /**
     * Handles Web SQL quota growth and geolocation prompts for the WebView.
     */
    private final class ChromeClient extends WebChromeClient {

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size whenever a database outgrows its quota. For example,
            // an estimate of 5 MB raises the quota to 10 MB.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Facebook38017.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        android.support.v4.content.ContextCompat.checkSelfPermission(Facebook38017.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // we have location permissions! everything is okay, invoke callback as granted
                    callback.invoke(origin, true, false);
                } else {
                    // we don't have location permissions, that sucks, so let's request some
                    pendingCallback = callback;
                    // The callback is kept until a later answer: a dialog button, a cancel, or
                    // onRequestPermissionsResult.
                    pendingOrigin = origin;
                    // if permission has been denied once before, and we need to show additional info, do so
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Facebook38017.this, android.Manifest.permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(Facebook38017.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        // if permission needs additional explanation, alert them why we need these permissions
                        String requestText = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // user agrees, so accept permission request
                                        ActivityCompat.requestPermissions(Facebook38017.this, locationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // user refuses, so reject request
                                        pendingCallback.invoke(pendingOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Dismissing the explanation dialog without choosing a button also
                                // refuses location for this origin.
                                pendingCallback.invoke(pendingOrigin, false, false);
                            }
                        };
                        // display dialog with the explanation and the button listeners
                        new android.support.v7.app.AlertDialog.Builder(Facebook38017.this).
                                setMessage(requestText).
                                setPositiveButton(android.R.string.ok, listener).
                                setNegativeButton(android.R.string.cancel, listener).
                                setOnCancelListener(cancel).
                                create().show();
                    } else {
                        // permission hasn't been denied or hasn't been asked before, so just request the permission as is
                        ActivityCompat.requestPermissions(Facebook38017.this, locationPermissions, 1);
                    }
                }
            } else {
                // With geolocation switched off, the origin is refused and the decision is not
                // kept, so the page is asked again next time.
                callback.invoke(origin, false, false);
            }
        }

    }
}
