/*
 * Shows a bundled or remote HTML page in a WebView inside the app's base activity framework, with
 * JavaScript, DOM storage, zoom and cookies configured in onCreate. The inner WebPageClient
 * decides for each navigation whether the WebView loads it or an intent hands it to another app
 * (dialer, mail, maps, store, video, SMS). It also tracks currentUrl for the refresh item and the
 * retry dialog, and remembers lastUrl so that a later about:blank navigation can replay the
 * previous link. ChromeClient answers page geolocation prompts, parking the callback and origin in
 * fields until onRequestPermissionsResult delivers the answer under request code 1. Lifecycle
 * methods pause and resume the WebView by reflection and start and stop cookie syncing.
 */
package com.dalvitix.dev18.hebrewaudiobible;

import android.Manifest;
import android.annotation.SuppressLint;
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

import java.lang.reflect.InvocationTargetException;

/**
 * Activity that supplies its title, layout, type string and class list to the base activity, and
 * owns one WebView plus the two client classes that steer it.
 */
@SuppressWarnings("unused")
public class Html69355 extends AndromoActivity
{
    /**
     * Static, so every instance of this activity shares one state.
     */
    private static AndromoActivity.ActivityState activityState = new AndromoActivity.ActivityState();

    int activityIndex = -1;
    private int pendingId = -1;
    /**
     * Parsed from a literal, so it is false. While false, handleUrl sends sms and smsto links to
     * launchIntentForScheme and lets ordinary http pages load inside the WebView.
     */
    private boolean externalLinksEnabled = Boolean.parseBoolean("false");
    /**
     * Set in onPageStarted and cleared in onPageFinished; onCreateOptionsMenu reads it so that a
     * menu built mid-load still shows the refresh item expanded.
     */
    private boolean loadingPage;
    /**
     * Null until onCreateOptionsMenu runs, which is why startRefreshing and onPageFinished both
     * check it before use.
     */
    MenuItem refreshItem;
    /**
     * False here, so WebView geolocation is never switched on, and ChromeClient denies every
     * prompt at once.
     */
    private boolean geolocationEnabled = Boolean.parseBoolean("false");
    /**
     * True here; one flag drives built-in zoom, zoom support, overview mode and wide viewport
     * together.
     */
    private boolean zoomEnabled = Boolean.parseBoolean("true");
    /**
     * Holds a pending geolocation answer between the prompt and the permission result;
     * onRequestPermissionsResult clears it, together with geoOrigin, after invoking it once.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;
    /**
     * Fine and coarse location are always requested together, under request code 1.
     */
    private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

    @Override
    protected final boolean checkActivityState()
    {
        return activityState.check(this, "none");
    }

    @Override
    public final String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Html69355_activity_title);
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.webview_main);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setActivityTitle(R.string.Html69355_activity_title);

        // CookieSyncManager.getInstance, used in onPause, onResume and onPageFinished, throws
        // unless createInstance has already run, so this line must come before any of them.
        CookieSyncManager.createInstance(this);

        // The WebView and the ad layout are looked up by id, so the content view must already be
        // set when this runs.
        webView = (WebView)findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());
        if(this.geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new WebPageClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // The path is built from the package name, so this app gives
        // "/data/data/com.dalvitix.dev18.hebrewaudiobible/databases/".
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed-content mode and third-party cookie control exist only from Lollipop on, so older
        // devices skip both calls.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        // The plugin setting is applied only above ECLAIR_MR1, which means API level 8 and later.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // With zoomEnabled true, pinch zoom works but the on-screen zoom buttons stay hidden, and
        // wide pages are scaled to fit the screen width.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // A download is offered to any app that can view its URL and MIME type; if none is
        // installed, IntentUtils.openUrl gets the bare URL instead.
        webView.setDownloadListener(new DownloadListener()
        {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
            {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    IntentUtils.openUrl(webView.getContext(), url);
                }
            }
        });

        String targetPage = "";
        Intent startIntent = getIntent(); 
        if (startIntent != null)
        	targetPage = startIntent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.NAVIGATION_PAGE");
        // getStringExtra returns null when the extra is absent, so null and empty are both treated
        // as no target page.
        if (targetPage != null && !targetPage.equals(""))
        {
    		String url = "file:///android_asset/Html69355" + targetPage;
            webView.loadUrl(url);
        } 
        else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } 
        else {
            webView.loadUrl(getString(R.string.Html69355_webview_content));
        }

        // refreshAds repeats this same call into the same layout.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    WebView webView;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The WebView's history is saved too; onCreate restores it when no navigation extra is
        // given.
        webView.saveState(outState);
    }
    /**
     * Only request code 1, the one ChromeClient uses, is answered here, and only while a
     * geolocation callback is pending. Location is allowed only when the result array is non-empty
     * and every entry is granted: [GRANTED, DENIED] gives false, and an empty array gives false.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (geoCallback != null && geoOrigin != null) {
                    boolean granted = false;
                    if (grantResults.length > 0) {
                        granted = true;
                        for(int grantResult : grantResults) {
                            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                                granted = false;
                                break;
                            }
                        }
                    }
                    // The third argument, false, asks the WebView not to remember this decision,
                    // so the page is asked again next time.
                    geoCallback.invoke(geoOrigin, granted, false);
                    geoCallback = null;
                    geoOrigin = null;
                    return;
                }
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                return;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    /**
     * Expands the refresh item's action view while a page loads; onPageFinished collapses it
     * again.
     */
    protected final void startRefreshing()
    {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Check if the key event was the Back button and if there's history
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        // If it wasn't the Back key or there's no web page history, bubble up to the default
        // system behavior
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);
        // A page can begin loading before the menu exists; this catches that case up.
        if (loadingPage)
            startRefreshing();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
            // currentUrl is reloaded in preference to reload(): after a failed load the WebView
            // shows about:blank, and reload() would only reload that blank page.
            case R.id.refresh:
                if (webView != null) {
                    if (currentUrl != null)
                        webView.loadUrl(currentUrl);
                    else
                        webView.reload();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause()
    {
        // The WebView is paused through reflection, cookie syncing stops, and resumed turns false
        // so that showRetryDialog shows no dialog while the activity is in the background.
        super.onPause();
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    private boolean resumed;
    private String currentUrl;

    @Override
    protected void onResume()
    {
        super.onResume();
        // Mirrors onPause in reverse: the WebView resumes, cookie syncing restarts, and retry
        // dialogs are allowed again.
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
    public final void refreshAds()
    {
        super.refreshAds();
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    private void invokeWebViewMethod(String methodName)
    {
        // Called by reflection; a missing or failing method is ignored
        if (webView != null) {
            try {
                // getMethod with no parameter types looks up a public, no-argument method, which
                // fits the two names passed here, onPause and onResume.
                WebView.class.getMethod(methodName).invoke(webView);
            } catch (NoSuchMethodException ignore) {
            } catch (IllegalAccessException ignore) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    @Override
    protected final String getActivityType()
    {
        return "HTML Archive";
    }

    /**
     * lastUrl starts empty and is overwritten by almost every branch of handleUrl; only the
     * about:blank branch reads it.
     */
    private final class WebPageClient extends WebViewClient
    {
        String lastUrl = "";

        /**
         * Acts only when the failing URL equals currentUrl, so errors from images or scripts with
         * other URLs are ignored. It swaps in about:blank to hide the error page; onPageStarted
         * skips about:blank, so currentUrl keeps the failed address for Retry and for the refresh
         * item.
         */
        private void showRetryDialog(final WebView view, final String url) {
            boolean showDialog = currentUrl != null && currentUrl.equals(url);
            if (showDialog) {
                view.loadUrl("about:blank");
                // No dialog is built while the activity is paused or finishing; the blank page is
                // still loaded in that case.
                if (resumed && !isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html69355.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (currentUrl != null) {
                                view.loadUrl(currentUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Keeping about:blank out of currentUrl is what lets Retry and refresh return to the
            // real page after an error.
            if (!url.equals("about:blank"))
                currentUrl = url;
            loadingPage = true;
            startRefreshing();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            loadingPage = false;
            if (refreshItem != null)
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            // Cookies are pushed to storage after each finished page, not only on the periodic
            // sync.
            CookieSyncManager.getInstance().sync();

            // When the retry blank page finishes, its history is cleared, so canGoBack becomes
            // false and Back leaves the activity instead of stepping back to the failed page.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onReceivedError (WebView view, int errorCode, String description, String failingUrl) {
            // Both error overloads route to showRetryDialog with the failing URL, and the
            // currentUrl check there filters out sub-resource failures.
            showRetryDialog(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError (WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            showRetryDialog(view, request.getUrl().toString());
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @SuppressWarnings("deprecation")
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String stringUrl) {
            // A null or empty URL is consumed by returning true, so the WebView never tries to
            // load it.
            if(stringUrl == null || stringUrl.equals("")) {
                // Record it, so that an about:blank call coming in afterwards can look back at it.
                lastUrl = stringUrl;
                return true;
            } else {
                Uri url = Uri.parse(stringUrl);
                return handleUrl(view, url);
            }
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The request-based overload has no empty check and passes the URL straight to
            // handleUrl.
            return handleUrl(view, request.getUrl());
        }

        /**
         * lastUrl is recorded before the attempt, so a following about:blank can replay the link
         * even if launching fails. Any exception is caught, a toast appears only when failedId is
         * non-zero, and every caller ignores the return value.
         */
        private boolean launchIntent(String action, Uri uri, int failedId) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            }
            catch(Exception ex) {
                if(failedId != 0) {
                    Toast.makeText(getApplicationContext(), failedId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Same pattern as launchIntent, but the intent comes from IntentUtils.buildIntent for the
         * given scheme, and failure always shows the same toast.
         */
        private boolean launchIntentForScheme(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                Intent intent = IntentUtils.buildIntent(uri, scheme);
                startActivity(intent);
                return true;
            }
            catch(Exception ex) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returns true when the navigation is consumed here and false when the WebView should load
         * it. Order matters: app URIs first, then fixed schemes, then the external-links policy,
         * then the webkit asset and about:blank special cases, and last the default of loading in
         * place.
         */
        private boolean handleUrl(WebView view, Uri url)
        {
            String scheme = url.getScheme();
            String stringUrl = url.toString();

            if(UrlUtils.isAppUri(url)) {
                if(!IntentUtils.handleAppUri(Html69355.this, url)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(url)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = url.toString();
                return true;
            }

            // ACTION_DIAL opens the dialer with the number filled in; it does not place the call.
            if("tel".equals(scheme)) {
                launchIntent(Intent.ACTION_DIAL, IntentBuilder.buildUri(UrlUtils.getTelUri(url), 5432), R.string.dialer_not_available);
                return true;
            }
            // SMS links are handled here only while external links are disabled; when enabled,
            // they fall through to the external-links block below.
            if(!externalLinksEnabled && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchIntentForScheme(IntentBuilder.buildUri(url, 5432), scheme);
                return true;
            }
            if("mailto".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentBuilder.buildUri(url, 5418), R.string.no_email_clients_configured);
                return true;
            }
            if("geo".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentBuilder.buildUri(url, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }
            if("market".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentBuilder.buildUri(url, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }
            if("vnd.youtube".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentBuilder.buildUri(url, 5383), R.string.no_app_found_to_open_url);
                return true;
            }

            // Only local pages return false and stay in the WebView. Everything else returns true,
            // even when opening it fails.
            if(externalLinksEnabled) {
                // Local pages stay in the WebView; anything else is opened in an external app if available
                String convertedUrl = null;
                Uri convertedUri = null;
                try {
                    // Only URLs that UrlUtils.shouldLoadInWebView accepts escape the external-app
                    // route and load in place.
                    if(UrlUtils.shouldLoadInWebView(url)) {
                        lastUrl = stringUrl;
                        return false;
                    }
                    // A missing handler shows a toast, but the navigation still counts as
                    // consumed, so the WebView does not load the URL.
                    convertedUri = IntentBuilder.buildExternalUri(url);
                    convertedUrl = convertedUri.toString();
                    try {
                        IntentUtils.openUrl(view.getContext(), convertedUrl);
                    } catch(ActivityNotFoundException ex) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = convertedUrl;
                    return true;
                }
                catch(Exception ex) {
                }

                // The toast shows as much as was reached before the exception. If buildExternalUri
                // succeeded and opening then threw something other than ActivityNotFoundException,
                // convertedUri is set and its display form is shown.
                if(UrlUtils.shouldLoadInWebView(url)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.formatUrl(UrlUtils.getDisplayUrl(url))), Toast.LENGTH_SHORT).show();
                    lastUrl = stringUrl;
                } else if(convertedUri != null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(convertedUri)), Toast.LENGTH_SHORT).show();
                    lastUrl = convertedUrl;
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(url)), Toast.LENGTH_SHORT).show();
                    lastUrl = stringUrl;
                }
                return true;
            }

            // This exact webkit asset URL is always left to the WebView.
            if("file:///android_asset/webkit/".equals(stringUrl)) {
                return false;
            }

            // An about:blank navigation replays the previous link: a lastUrl with one of the
            // listed intent schemes goes back through handleUrl, so a tel: link that was just
            // tapped launches the dialer again. Any other lastUrl is loaded straight into the
            // WebView.
            if("about:blank".equalsIgnoreCase(stringUrl)) {
                Uri lastUri = Uri.parse(lastUrl);
                boolean canHandle = false;
                if(lastUri != null) {
                    String lastScheme = lastUri.getScheme();
                    canHandle = "andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) ||
                                "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) ||
                                "sms".equals(lastScheme) || "smsto".equals(lastScheme);
                }

                if(canHandle) {
                    handleUrl(view, lastUri);
                } else {
                    view.loadUrl(lastUrl);
                }
                return true;
            }

            // Any remaining URL loads in the WebView and becomes the link that a later about:blank
            // would replay.
            lastUrl = stringUrl;
            return false;
        }
    }

    /**
     * Handles WebView requests for more storage and for the device location.
     */
    private final class ChromeClient extends WebChromeClient
    {
        /**
         * Each time a database outgrows its quota, the new quota is twice the estimate; an
         * estimated 5 MB gives 10 MB.
         */
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
                                            long totalQuota, WebStorage.QuotaUpdater quotaUpdater)
        {
            //noinspection deprecation
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // While geolocation is disabled, every prompt is denied at once in the else branch
            // below.
            if(geolocationEnabled) {
                // Both permissions are already held, so the page is allowed at once and nothing is
                // parked for later.
                if(android.support.v4.content.ContextCompat.checkSelfPermission(Html69355.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                   android.support.v4.content.ContextCompat.checkSelfPermission(Html69355.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                    return;
                }

                // Parked so that onRequestPermissionsResult, or one of the dialog listeners below,
                // can answer the page later.
                geoCallback = callback;
                geoOrigin = origin;

                // The rationale dialog appears only when the system says an explanation is due for
                // either permission. OK starts the same request-code-1 flow, while Cancel or
                // dismissing the dialog denies the page.
                if (ActivityCompat.shouldShowRequestPermissionRationale(Html69355.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                    ActivityCompat.shouldShowRequestPermissionRationale(Html69355.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    String message = getString(R.string.location_permission_request);
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Html69355.this, locationPermissions, 1);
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

                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html69355.this);
                    builder.setMessage(message);
                    builder.setPositiveButton(android.R.string.ok, listener);
                    builder.setNegativeButton(android.R.string.cancel, listener);
                    builder.setOnCancelListener(cancelListener);
                    builder.create().show();
                } else {
                    // No explanation needed, we can request the permission.
                    ActivityCompat.requestPermissions(Html69355.this, locationPermissions, 1);
                }
            } else {
                // Geolocation is off, so the page is refused without asking the user.
                callback.invoke(origin, false, false);
            }
        }
    }
}
