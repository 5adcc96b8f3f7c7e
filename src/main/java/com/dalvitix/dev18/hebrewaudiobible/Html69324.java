/*
 * Shows bundled HTML pages or a configured start URL in a WebView and routes what the pages ask
 * for (link taps, downloads, geolocation prompts and load failures) to the right place. onCreate
 * sets up the WebView and picks the first page: an asset page named by an intent extra, then saved
 * WebView state, then a string resource URL. The inner WebViewClient keeps currentUrl and loading
 * up to date; the refresh menu item and the error dialog read both fields. handleUrl sends special
 * URL schemes to other apps through intents. For geolocation, the pending callback and origin are
 * kept in fields so onRequestPermissionsResult can answer the prompt after the runtime permission
 * request.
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
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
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
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Html69324 extends AndromoActivity
{
	/**
	 * Static, so every instance of this activity shares one state object; checkActivityState
	 * passes it this instance.
	 */
	private static AndromoActivity.ActivityState activityState = new AndromoActivity.ActivityState();

	@Override
	protected final boolean checkActivityState()
	{
		return activityState.check(this, "none");
	}

	/**
	 * Both permissions are requested together under request code 1, the code
	 * onRequestPermissionsResult matches on.
	 */
	private static String[] locationPermissions =
	{
		"android.permission.ACCESS_FINE_LOCATION",
		"android.permission.ACCESS_COARSE_LOCATION"
	};
	WebView webView;
	MenuItem refreshItem;
	/**
	 * Set by onPageStarted for every URL except about:blank. It therefore still holds the failed
	 * page after an error blanks the view, which lets refresh and Retry reload it.
	 */
	private String currentUrl;
	/**
	 * True only between onResume and onPause; handleLoadError shows its dialog only while this is
	 * set.
	 */
	private boolean resumed;
	/**
	 * Stays -1 until onCreate finds this class in the activity class list, and stays -1 if it is
	 * not found.
	 */
	int activityIndex = -1;
	private int pendingIndex = -1;
	/**
	 * While false, sms and smsto links go through launchForScheme and handleUrl skips the
	 * external-link branch.
	 */
	private boolean handleExternalLinks = false;
	/**
	 * Lets onCreateOptionsMenu bring the spinner back when the menu is built partway through a
	 * page load.
	 */
	private boolean loading = false;
	/**
	 * While false, WebView geolocation is never enabled and every page geolocation prompt is
	 * denied.
	 */
	private boolean locationEnabled = false;
	private boolean zoomEnabled = true;
	/**
	 * Set only while a location permission request is pending, and cleared after
	 * onRequestPermissionsResult answers it.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;

	@Override
	public final String[] getActivityClasses()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityTitle()
	{
		return getString(R.string.Html69324_activity_title);
	}

	@Override
	protected final String getActivityType()
	{
		return "HTML Archive";
	}

	@Override
	protected final void setContentLayout()
	{
		setContentView(R.layout.webview_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Compares each list entry, prefixed with the package name and a dot, against this class's
		// full name. An entry "Html69324" matches when the package is
		// com.dalvitix.dev18.hebrewaudiobible. The first match wins.
		if (this.activityIndex == -1)
		{
			String[] activityClassNames = getResources().getStringArray(R.array.activity_000_classes);
			String currentClassName = getClass().getName();
			String classNamesPrefix = getPackageName() + ".";
			int currentIndex = -1;
			int i = 0;
			for (int len = activityClassNames.length; i < len; i++)
			{
				if (currentClassName.equals(classNamesPrefix + activityClassNames[i]))
				{
					currentIndex = i;
					break;
				}
			}
			this.activityIndex = currentIndex;
		}
		setActivityTitle(R.string.Html69324_activity_title);
		// Must run before onResume and onPause, because both fetch the sync manager through
		// getInstance().
		CookieSyncManager.createInstance(this);
		this.webView = ((WebView)findViewById(R.id.webView1));
		this.webView.setWebChromeClient(new PermissionChromeClient());
		if (this.locationEnabled) {
			this.webView.getSettings().setGeolocationEnabled(true);
		}
		this.webView.setWebViewClient(new ArchiveWebViewClient());
		this.webView.getSettings().setJavaScriptEnabled(true);
		this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		this.webView.getSettings().setLightTouchEnabled(true);
		this.webView.getSettings().setDatabaseEnabled(true);

		// Keeps WebView databases inside the app's private data directory.
		this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		this.webView.getSettings().setDomStorageEnabled(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			// Both calls here exist only from API 21, hence the version check.
			this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
		}
		// Plugins are turned on only above API level 7.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		// zoomEnabled controls pinch zoom, overview mode and wide viewport together; the on-screen
		// zoom buttons stay hidden either way.
		this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
		this.webView.getSettings().setDisplayZoomControls(false);
		this.webView.getSettings().setSupportZoom(this.zoomEnabled);
		this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
		this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
		// Downloads are handed to any app that can VIEW the URL with its MIME type. If no such app
		// exists, IntentUtils.openUrl is tried instead.
		this.webView.setDownloadListener(new DownloadListener()
		{
			public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
			{
				Intent intent = new Intent("android.intent.action.VIEW");
				intent.setDataAndType(Uri.parse(url), mimetype);
				try
				{
					startActivity(intent);
				}
				catch (ActivityNotFoundException e)
				{
					IntentUtils.openUrl(Html69324.this.webView.getContext(), url);
				}
			}
		});
		// The extra may be absent, so page can end up null; the check below treats null and ""
		// alike.
		String page = "";
		Intent intent = getIntent();
		if (intent != null) {
			page = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.NAVIGATION_PAGE");
		}
		if ((page != null) && (!page.equals("")))
		{
			String url = "file:///android_asset/Html69324" + page;
			this.webView.loadUrl(url);
		}
		else if (savedInstanceState != null)
		{
			// Saved state is restored only when no page was asked for, so an explicit page request
			// wins over restoring.
			this.webView.restoreState(savedInstanceState);
		}
		else
		{
			this.webView.loadUrl(getString(R.string.Html69324_webview_content));
		}
	}

	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Stores the WebView's back/forward list, which onCreate's restoreState branch reads on
		// recreation.
		this.webView.saveState(outState);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request code 1 is the one used by the geolocation prompt. Access is granted only if
		// every result is PERMISSION_GRANTED; an empty result array counts as denied.
		if ((requestCode == 1) && (this.geoCallback != null) && (this.geoOrigin != null)) {
			boolean granted = false;
			if (grantResults.length > 0)
			{
				granted = true;
				int i = 0;
				for (int len = grantResults.length; i < len; i++) {
					if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
					{
						granted = false;
						break;
					}
				}
			}
			// Passing false for retain means the page is asked about again next time. The callback
			// and origin are then cleared so a later result with code 1 cannot reuse them.
			this.geoCallback.invoke(this.geoOrigin, granted, false);
			this.geoCallback = null;
			this.geoOrigin = null;
		} else {
			// Any other request code, or a result with no pending prompt, goes to the superclass.
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/**
	 * refreshItem is null until the menu exists, so calls made earlier do nothing;
	 * onCreateOptionsMenu makes up for this by checking loading.
	 */
	protected final void showRefreshSpinner()
	{
		if (this.refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back steps back through web history before the activity handles it.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (this.webView.canGoBack()))
		{
			this.webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	protected void onStart()
	{
		super.onStart();
	}

	protected void onStop()
	{
		super.onStop();
	}

	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		this.refreshItem = menu.findItem(R.id.refresh);
		if (this.loading) {
			showRefreshSpinner();
		}
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Refresh loads currentUrl instead of calling reload(). After an error the view is showing
	 * about:blank, but currentUrl still names the failed page.
	 */
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.refresh: 
				if (this.webView != null)
				{
					if (this.currentUrl != null) {
						this.webView.loadUrl(this.currentUrl);
					} else {
						this.webView.reload();
					}
				}
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	protected void onPause()
	{
		super.onPause();
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		this.resumed = false;
	}

	protected void onDestroy()
	{
		super.onDestroy();
	}

	protected void onResume()
	{
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		this.resumed = true;
	}

	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public final void refreshAds()
	{
		super.refreshAds();
	}

	/**
	 * Looks up a public no-argument WebView method by name and calls it on the current view. A
	 * missing method, an access failure or an exception thrown inside the call is caught and
	 * ignored, so the call is best effort.
	 */
	private void invokeWebViewMethod(String methodName) {
		if (this.webView != null) {
			try {
				WebView.class.getMethod(methodName).invoke(this.webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
	}

	private final class PermissionChromeClient extends WebChromeClient {
		private PermissionChromeClient() {
		}

		public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Gives the database twice its estimated size; an estimate of 5 MB yields a 10 MB
			// quota.
			long newQuota = estimatedSize * 2L;
			quotaUpdater.updateQuota(newQuota);
		}

		public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
			if (Html69324.this.locationEnabled) {
				// Access is granted at once only when both fine and coarse location are already
				// held.
				if ((ContextCompat.checkSelfPermission(Html69324.this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(Html69324.this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED)) {
					callback.invoke(origin, true, false);
				} else {
					// Stored before any request or dialog, because the answer arrives later in
					// onRequestPermissionsResult or in the dialog listeners.
					Html69324.this.geoCallback = callback;
					Html69324.this.geoOrigin = origin;
					// If either permission calls for a rationale, a dialog explains first. OK then
					// requests both permissions, and Cancel denies the origin.
					if ((ActivityCompat.shouldShowRequestPermissionRationale(Html69324.this, "android.permission.ACCESS_FINE_LOCATION")) || (ActivityCompat.shouldShowRequestPermissionRationale(Html69324.this, "android.permission.ACCESS_COARSE_LOCATION"))) {
						String message = Html69324.this.getString(R.string.location_permission_request);
						DialogInterface.OnClickListener clicked = new DialogInterface.OnClickListener()
						{
							public final void onClick(DialogInterface dialogInterface, int which) {
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Html69324.this, Html69324.locationPermissions, 1);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										Html69324.this.geoCallback.invoke(Html69324.this.geoOrigin, false, false);
								}
							}
						};
						// Dismissing the dialog with Back or an outside tap also denies the
						// origin, so it still gets an answer.
						DialogInterface.OnCancelListener cancelled = new DialogInterface.OnCancelListener()
						{
							public final void onCancel(DialogInterface dialogInterface)
							{
								Html69324.this.geoCallback.invoke(Html69324.this.geoOrigin, false, false);
							}
						};
						new AlertDialog.Builder(Html69324.this).setMessage(message).setPositiveButton(android.R.string.ok, clicked).setNegativeButton(android.R.string.cancel, clicked).setOnCancelListener(cancelled).create().show();
					} else {
						ActivityCompat.requestPermissions(Html69324.this, Html69324.locationPermissions, 1);
					}
				}
			} else {
				// Geolocation turned off: the origin is refused without retaining the decision.
				callback.invoke(origin, false, false);
			}
		}
	}

	private final class ArchiveWebViewClient extends WebViewClient
	{
		/**
		 * The last URL passed through handleUrl or to an intent launch; it is replayed when
		 * about:blank is requested.
		 */
		String lastUrl = "";
		private ArchiveWebViewClient()
		{
		}

		public final void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			// about:blank is skipped so an error page does not overwrite the page that failed.
			if (!url.equals("about:blank")) {
				Html69324.this.currentUrl = url;
			}
			Html69324.this.loading = true;
			Html69324.this.showRefreshSpinner();
		}

		public final void onPageFinished(WebView view, String url)
		{
			Html69324.this.loading = false;
			if (Html69324.this.refreshItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(Html69324.this.refreshItem);
			}
			CookieSyncManager.getInstance().sync();
			// Clears the whole back/forward list once the blank error page finishes, so Back
			// cannot step onto it or onto earlier pages.
			if (url.equals("about:blank")) {
				view.clearHistory();
			}
		}

		public final void onLoadResource(WebView view, String url) {}

		/**
		 * The older error callback and the request-based one below both lead to handleLoadError.
		 */
		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			handleLoadError(view, failingUrl);
		}

		@TargetApi(Build.VERSION_CODES.N)
		public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
		{
			error.getErrorCode();
			String requestUrl = request.getUrl().toString();
			handleLoadError(view, requestUrl);
		}

		public final WebResourceResponse shouldInterceptRequest(WebView view, String url)
		{
			return super.shouldInterceptRequest(view, url);
		}

		/**
		 * Acts only when the failing URL is the page in currentUrl, so a failed image or script
		 * does not blank the page. The dialog is shown only while the activity is resumed and not
		 * finishing.
		 */
		private void handleLoadError(final WebView view, String url)
		{
			if ((Html69324.this.currentUrl != null) && (Html69324.this.currentUrl.equals(url)))
			{
				view.loadUrl("about:blank");
				if ((Html69324.this.resumed) && (!Html69324.this.isFinishing()))
				{
					AlertDialog dialog = new AlertDialog.Builder(Html69324.this).setTitle("No Internet connection").setMessage("Please check your connection and try again.").setPositiveButton("Retry", new DialogInterface.OnClickListener()
					{
						public final void onClick(DialogInterface dialogInterface, int which)
						{
							if (Html69324.this.currentUrl != null) {
								// currentUrl still holds the failed page here, because
								// onPageStarted ignored the about:blank load.
								view.loadUrl(Html69324.this.currentUrl);
							}
						}
					}).setNegativeButton("Cancel", new DialogInterface.OnClickListener()
					{
						public final void onClick(DialogInterface dialogInterface, int which)
						{
							dialogInterface.dismiss();
						}
					}).create();
					dialog.show();
				}
			}
		}

		/**
		 * The request-based and string-based overloads both resolve to handleUrl, whose result
		 * they return.
		 */
		@TargetApi(Build.VERSION_CODES.N)
		public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
		{
			Uri requestUri = request.getUrl();
			return handleUrl(view, requestUri);
		}

		public final boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// A null or empty URL is recorded and consumed, so nothing loads.
			if ((url != null) && (!url.equals(""))) {
				return handleUrl(view, Uri.parse(url));
			}
			this.lastUrl = url;
			return true;
		}

		/**
		 * lastUrl is recorded before the launch, so even a failed launch can be replayed through
		 * the about:blank path. Any exception gives false, with a toast only if errorMessage is
		 * nonzero. Callers ignore the return value and report the link as handled either way.
		 */
		private boolean launchIntent(final String action, final Uri uri, final int errorMessage)
		{
			this.lastUrl = uri.toString();
			try
			{
				final Intent intent = new Intent(action, uri);
				startActivity(intent);
			}
			catch (Exception e)
			{
				if (errorMessage != 0) {
					Toast.makeText(Html69324.this.getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
			return true;
		}

		/**
		 * Builds the intent through IntentUtils.buildIntent. Any failure shows the generic no-app
		 * toast and returns false.
		 */
		private boolean launchForScheme(final Uri uri, final String scheme)
		{
			this.lastUrl = uri.toString();
			try
			{
				final Intent intent = IntentUtils.buildIntent(uri, scheme);
				startActivity(intent);
				return true;
			}
			catch (Exception ex)
			{
				Toast.makeText(Html69324.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}
			return false;
		}

		/**
		 * Returning true means the WebView must not load the URI, because it was handled or
		 * consumed; false lets the WebView load it. Checks run in a fixed order: app URIs, tel,
		 * sms, mailto, geo, market, vnd.youtube, external-link mode, the webkit asset URL, the
		 * about:blank replay, then a normal load.
		 */
		private boolean handleUrl(WebView view, final Uri uri)
		{
			String scheme = uri.getScheme();
			String urlString = uri.toString();
			if (UrlUtils.isAppUri(uri))
			{
				if (!IntentUtils.handleAppUri(Html69324.this, uri)) {
					Toast.makeText(Html69324.this.getApplicationContext(), Html69324.this.getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				}
				// Recorded even when the app URI could not be handled, so a blank-page replay
				// retries it.
				this.lastUrl = uri.toString();
				return true;
			}
			if ("tel".equals(scheme))
			{
				// The tel URI is first passed through UrlUtils.getTelUri, and the DIAL action
				// opens the dialer with the number without placing the call.
				Uri target = IntentBuilder.buildUri(UrlUtils.getTelUri(uri), 5432);
				launchIntent("android.intent.action.DIAL", target, R.string.dialer_not_available);
				return true;
			}
			// When external-link mode is on, sms and smsto skip this branch and reach the
			// external-link branch further down.
			if ((!Html69324.this.handleExternalLinks) && (("sms".equals(scheme)) || ("smsto".equals(scheme)))) {
				Uri target = IntentBuilder.buildUri(uri, 5432);
				launchForScheme(target, scheme);
				return true;
			}
			if ("mailto".equals(scheme))
			{
				Uri target = IntentBuilder.buildUri(uri, 5418);
				launchIntent("android.intent.action.VIEW", target, R.string.no_email_clients_configured);
				return true;
			}
			if ("geo".equals(scheme))
			{
				Uri target = IntentBuilder.buildUri(uri, 5418);
				launchIntent("android.intent.action.VIEW", target, R.string.no_app_found_to_open_map_location);
				return true;
			}
			if ("market".equals(scheme))
			{
				Uri target = IntentBuilder.buildUri(uri, 5432);
				launchIntent("android.intent.action.VIEW", target, R.string.no_app_found_to_open_market_link);
				return true;
			}
			if ("vnd.youtube".equals(scheme))
			{
				Uri target = IntentBuilder.buildUri(uri, 5383);
				launchIntent("android.intent.action.VIEW", target, R.string.no_app_found_to_open_url);
				return true;
			}
			// In external-link mode, URIs that UrlUtils says belong in the WebView load normally.
			// All others are rebuilt by IntentBuilder and opened outside the app, and a missing
			// app still counts as handled.
			if (Html69324.this.handleExternalLinks)
			{
				Uri externalUri = null;
				String externalUrl = null;
				try
				{
					if (UrlUtils.shouldLoadInWebView(uri))
					{
						this.lastUrl = urlString;
						return false;
					}
					externalUri = IntentBuilder.buildExternalUri(uri);
					externalUrl = externalUri.toString();
					try
					{
						IntentUtils.openUrl(view.getContext(), externalUrl);
					}
					catch (ActivityNotFoundException e)
					{
						Toast.makeText(Html69324.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					this.lastUrl = externalUrl;
					return true;
				}
				catch (Exception e)
				{
					// reported by the failure toast below
				}
				// Reached only if something in the try block threw. The toast shows the formatted
				// original URI if it was WebView-bound, otherwise the rebuilt external URI if one
				// exists, otherwise the original URI.
				if (UrlUtils.shouldLoadInWebView(uri))
				{
					Toast.makeText(Html69324.this.getApplicationContext(), Html69324.this.getString(R.string.failed_to_open_url, UrlUtils.formatUrl(UrlUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
					this.lastUrl = urlString;
				}
				else if (externalUri != null)
				{
					Toast.makeText(Html69324.this.getApplicationContext(), Html69324.this.getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(externalUri)), Toast.LENGTH_SHORT).show();
					this.lastUrl = externalUrl;
				}
				else
				{
					Toast.makeText(Html69324.this.getApplicationContext(), Html69324.this.getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
					this.lastUrl = urlString;
				}
				return true;
			}
			else if ("file:///android_asset/webkit/".equals(urlString))
			{
				// This exact asset URL loads in the WebView without touching lastUrl.
				return false;
			}
			// After an error page, retry the last special link or reload the last url
			if ("about:blank".equalsIgnoreCase(urlString))
			{
				boolean processed = false;
				Uri lastUri = Uri.parse(this.lastUrl);
				if (lastUri != null)
				{
					String lastScheme = lastUri.getScheme();
					// A last URL using the app-URI scheme or one of the special schemes above is
					// replayed through handleUrl, which sends it to its app again. For example, a
					// failed mailto link is reopened in the mail app, and anything else is
					// reloaded in the WebView.
					if (("andromo".equals(lastScheme)) || ("tel".equals(lastScheme)) || ("mailto".equals(lastScheme)) || ("geo".equals(lastScheme)) || ("market".equals(lastScheme)) || ("vnd.youtube".equals(lastScheme)) || ("sms".equals(lastScheme)) || ("smsto".equals(lastScheme))) {
						processed = true;
					}
				}
				if (processed) {
					handleUrl(view, lastUri);
				} else {
					view.loadUrl(this.lastUrl);
				}
				return true;
			}
			// Ordinary links are recorded and left for the WebView to load.
			this.lastUrl = urlString;
			return false;
		}
	}
}
