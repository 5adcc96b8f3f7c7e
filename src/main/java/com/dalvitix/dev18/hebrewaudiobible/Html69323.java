/*
 * Hosts a WebView screen that opens a bundled asset page named by an intent extra, a saved WebView
 * state, or a default address from resources, in that order of preference. A chrome client grows
 * web database quotas and turns geolocation prompts into runtime location permission requests,
 * parking the pending callback and origin in fields until onRequestPermissionsResult or a dialog
 * answers them. A view client tracks the current page for refresh and retry, replaces a failed
 * main page with a blank page and a retry dialog, and sends special-scheme links to other apps
 * through intents. It also keeps lastUrl so that an about:blank navigation can replay the previous
 * target. Lifecycle methods pause and resume the WebView by reflection and stop or start cookie
 * syncing, and the back key walks WebView history before leaving the screen.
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

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Html69323 extends AndromoActivity {
	int activityIndex = -1;
	private int lastPosition = -1;
	/**
	 * When true, every link not caught by an earlier scheme check goes to the external-apps branch
	 * of handleUrl. When false, sms and smsto links launch a typed intent and other links fall
	 * through to the asset, blank and default checks.
	 */
	private boolean useExternalApps = true;
	/**
	 * Set in onPageStarted and cleared in onPageFinished, so onCreateOptionsMenu can show progress
	 * for a load that began before the menu existed.
	 */
	private boolean loading = false;
	/**
	 * Null until the options menu is inflated, which is why each use checks for null first.
	 */
	MenuItem refreshItem;

	WebView webView;

	/**
	 * Read by onCreate to switch WebView geolocation on and by the chrome client to decide whether
	 * prompts are answered or denied outright.
	 */
	private boolean locationEnabled = false;
	/**
	 * Both permissions are requested together under request code 1, the code
	 * onRequestPermissionsResult looks for.
	 */
	private static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION,
													Manifest.permission.ACCESS_COARSE_LOCATION };
	/**
	 * Holds a geolocation prompt that is waiting on a permission request;
	 * onRequestPermissionsResult answers it and sets both fields back to null.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;

	private boolean zoomEnabled = true;

	/**
	 * Last started URL other than about:blank, used to match load errors, to retry and to refresh.
	 */
	private String currentUrl;

	/**
	 * True between onResume and onPause, so the error dialog is only shown to a visible screen.
	 */
	private boolean resumed;
	
	@Override
	protected final boolean checkActivityState() {
		return activityState.check(this, "none");
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityTitle() { 
		return getString(R.string.Html69323_activity_title);
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.webview_main);
	}
	
	@SuppressLint("SetJavaScriptEnabled") @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActivityTitle(R.string.Html69323_activity_title);

		// Creates the sync manager instance that onPageFinished, onPause and onResume later fetch
		// with getInstance.
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);

		WebChromeClient chromeClient = new ChromeClient();
		webView.setWebChromeClient(chromeClient);
		if (locationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}

		WebViewClient webClient = new WebClient();
		webView.setWebViewClient(webClient);

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);

		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");

		webView.getSettings().setDomStorageEnabled(true);

		// Mixed-content mode and the third-party cookie setting exist only from Lollipop on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(
					WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptThirdPartyCookies(webView, true);
		}

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		
		// All zoom options follow zoomEnabled, while the on-screen zoom buttons stay hidden even
		// when pinch zoom is on.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Final copy of the view so the anonymous download listener can reach its context.
		final WebView wv = webView;
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				// Downloads are passed as URL plus MIME type to any app handling ACTION_VIEW; if
				// none exists, IntentUtils.openUrl gets the URL alone.
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(i);
				} catch (android.content.ActivityNotFoundException anfe) {
					IntentUtils.openUrl(wv.getContext(), url);
				}
			}
		});

		String page = "";
		Intent intent = getIntent();
		if (intent != null) {
			page = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.NAVIGATION_PAGE");
		}
		if (page != null && !page.equals("")) {
			page = "file:///android_asset/Html69323" + page;
			webView.loadUrl(page);
		} else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} else {
			webView.loadUrl(getString(R.string.Html69323_webview_content));
		}

		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The WebView state is written too. onCreate restores it when no page extra is given.
		webView.saveState(outState);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
		int[] grantResults) {
		// Only request code 1 with a pending prompt is handled here; any other result goes to the
		// superclass unchanged.
		if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
			boolean granted = true;

			// An empty result array, as for an interrupted request, counts as denial, and one
			// denied entry denies all: {GRANTED, DENIED} gives false.
			if (grantResults.length > 0) {
				for (int result : grantResults) {
					if (result != PackageManager.PERMISSION_GRANTED) {
						granted = false;
						break;
					}
				}
			} else {
				granted = false;
			}
			// The last argument false tells WebView not to remember the decision, so the origin
			// can be asked again later.
			geoCallback.invoke(geoOrigin, granted, false);
			// Clearing both fields keeps a later unrelated result from answering a prompt twice.
			geoCallback = null;
			geoOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	private final class ChromeClient extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size: a 5 MB estimate yields a 10 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
			if (locationEnabled) {
				// Both fine and coarse permission must already be held to allow the origin without
				// asking.
				if (android.support.v4.content.ContextCompat.checkSelfPermission(Html69323.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
						&& android.support.v4.content.ContextCompat.checkSelfPermission(Html69323.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					callback.invoke(origin, true, false);
				} else {
					// Stored before any request so the dialog listeners and
					// onRequestPermissionsResult can answer the same prompt.
					geoCallback = callback;
					geoOrigin = origin;
					// When the system asks for an explanation, a dialog comes first: OK starts the
					// permission request, while Cancel or dismissing the dialog denies the origin.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Html69323.this, Manifest.permission.ACCESS_FINE_LOCATION) 
							|| ActivityCompat.shouldShowRequestPermissionRationale(Html69323.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {

						DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch(which) {
								case DialogInterface.BUTTON_NEGATIVE:
									geoCallback.invoke(geoOrigin, false, false);
									break;
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Html69323.this, locationPermissions, 1);
								}
							}
						};

						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								geoCallback.invoke(geoOrigin, false, false);
							}
						};

						android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html69323.this);
						builder.setMessage(getString(R.string.location_permission_request));
						builder.setPositiveButton(android.R.string.ok, clickListener);
						builder.setNegativeButton(android.R.string.cancel, clickListener);
						builder.setOnCancelListener(cancelListener);
						builder.create().show();
					} else {
						// No explanation needed, so the permission request starts directly.
						ActivityCompat.requestPermissions(Html69323.this, locationPermissions, 1);
					}
				}
			} else {
				// With location switched off, every origin is denied and nothing is remembered.
				callback.invoke(origin, false, false);
			}
		}
	}

	private final class WebClient extends WebViewClient {
		@Override
		public void onLoadResource(WebView view, String url) {
		}

		/**
		 * Reacts only when the failing URL is the main page in currentUrl, so failed subresources
		 * are ignored. The page is swapped for about:blank, which onPageStarted does not record,
		 * so Retry reloads the page that failed; the dialog is skipped while paused or finishing.
		 */
		private void handleLoadError(final WebView view, final String url) {
			if (currentUrl != null && currentUrl.equals(url)) {
				view.loadUrl("about:blank");
				if (resumed && !isFinishing()) {
					android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html69323.this);
					builder.setTitle("No Internet connection");
					builder.setMessage("Please check your connection and try again.");
					builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (currentUrl != null) view.loadUrl(currentUrl);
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

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Skipping about:blank keeps currentUrl on the real page after an error swap.
			if (!url.equals("about:blank")) currentUrl = url;
			loading = true;
			updateRefreshItem();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			loading = false;
			// Collapsing the refresh item ends the progress display that updateRefreshItem
			// started.
			if (refreshItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			CookieSyncManager.getInstance().sync();
			// Once the blank error page finishes, history is cleared so the back key cannot step
			// into it or past it.
			if (url.equals("about:blank")) view.clearHistory();
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			error.getErrorCode();
			handleLoadError(view, request.getUrl().toString());
		}

		// Deprecated as of API 23; replaced by method above
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			handleLoadError(view, failingUrl);
		}

		/**
		 * Last target seen by handleUrl or the launch helpers; an about:blank navigation replays
		 * it.
		 */
		private String lastUrl = "";

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is consumed so the WebView does not load it, and is still
			// recorded in lastUrl.
			if (url != null && !url.equals("")) {
				return handleUrl(view, Uri.parse(url));
			} else {
				lastUrl = url;
				return true;
			}
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading (WebView view, WebResourceRequest request) {
			// API 24 and later route through the same handleUrl as the string overload.
			return handleUrl(view, request.getUrl());
		}

		/**
		 * Returns false after a failed launch, showing a toast only when errorTextId is non-zero;
		 * handleUrl returns true regardless of this result.
		 */
		private boolean launchIntent(String action, Uri uri, int errorTextId) {
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				if (errorTextId != 0) Toast.makeText(getApplicationContext(), errorTextId, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		/**
		 * Builds the intent through IntentUtils.buildIntent, with the URI scheme passed as the
		 * type.
		 */
		private boolean launchWithType(Uri uri, String type) {
			lastUrl = uri.toString();
			try {
				Intent intent = IntentUtils.buildIntent(uri, type);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		/**
		 * Returns true when the WebView must not load the URI itself and false to let it load.
		 * Checks run in order: app URIs, then tel, sms (only with external apps off), mailto, geo,
		 * market and vnd.youtube, then the external-apps branch, then the asset, blank and default
		 * cases.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String urlString = uri.toString();

			if (UrlUtils.isAppUri(uri)) {
				if (!IntentUtils.handleAppUri(Html69323.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			} else if ("tel".equals(scheme)) {
				Uri number = IntentBuilder.buildUri(UrlUtils.getTelUri(uri), 5432);
				launchIntent(Intent.ACTION_DIAL, number, R.string.dialer_not_available);
				return true;
			} else if (!useExternalApps && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				Uri number = IntentBuilder.buildUri(uri, 5432);
				launchWithType(number, scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				Uri email = IntentBuilder.buildUri(uri, 5418);
				launchIntent(Intent.ACTION_VIEW, email, R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				Uri loc = IntentBuilder.buildUri(uri, 5418);
				launchIntent(Intent.ACTION_VIEW, loc, R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				Uri marketUri = IntentBuilder.buildUri(uri, 5432);
				launchIntent(Intent.ACTION_VIEW, marketUri, R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				Uri ytUri = IntentBuilder.buildUri(uri, 5383);
				launchIntent(Intent.ACTION_VIEW, ytUri, R.string.no_app_found_to_open_url);
				return true;
			} else if (useExternalApps) {
				String intentUrlString = null;
				Uri intentUri = null;
				try {
					// Local pages stay in the WebView even when external apps are allowed.
					if (UrlUtils.shouldLoadInWebView(uri)) {
						lastUrl = urlString;
						return false;
					}
					intentUri = IntentBuilder.buildExternalUri(uri);
					intentUrlString = intentUri.toString();

					try {
						IntentUtils.openUrl(view.getContext(), intentUrlString);
					} catch (android.content.ActivityNotFoundException anfe) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}

					lastUrl = intentUrlString;
					return true;
				} catch (Exception e) {
					if (UrlUtils.shouldLoadInWebView(uri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.formatUrl(UrlUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
						lastUrl = urlString;
					} else if (intentUri != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(intentUri)), Toast.LENGTH_SHORT).show();
						lastUrl = intentUrlString;
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
						lastUrl = urlString;
					}

					return true;
				}
			} else if ("file:///android_asset/webkit/".equals(urlString)) {
				return false;
			} else if ("about:blank".equalsIgnoreCase(urlString)) {
				boolean loadApp = false;
				Uri lastUri = Uri.parse(lastUrl);
				if (lastUri != null) {
					scheme = lastUri.getScheme();
					if ("andromo".equals(scheme) ||
							"tel".equals(scheme) ||
							"mailto".equals(scheme) ||
							"geo".equals(scheme) ||
							"market".equals(scheme) ||
							"vnd.youtube".equals(scheme) ||
							"sms".equals(scheme) || "smsto".equals(scheme)) {
						loadApp = true;
					}
				}
				if (loadApp) {
					handleUrl(view, lastUri);
				} else {
					view.loadUrl(lastUrl);
				}
				return true;
			} else {
				// Remaining URLs load in the WebView and become lastUrl.
				lastUrl = urlString;
				return false;
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through WebView history first and only reaches the default handling when
		// there is nothing to go back to.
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

		// A load already running when the menu is built gets its progress shown at once.
		if (loading) updateRefreshItem();
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.refresh:
				if (webView != null) {
					// Loading currentUrl rather than reloading brings back the failed page after
					// the blank error swap; reload is used only before any page has started.
					if (currentUrl != null) {
						webView.loadUrl(currentUrl);
					} else {
						webView.reload();
					}
				}
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Expanding the refresh item's action view marks a load in progress until onPageFinished
	 * collapses it.
	 */
	protected final void updateRefreshItem() {
		if (refreshItem != null) android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Calls WebView.onPause by name; any reflection failure is ignored.
		invokeWebViewMethod("onPause");

		// Pairs with startSync in onResume, so cookie syncing runs only while the screen is in the
		// foreground.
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
		// Reloads the ad into the same layout and placement used in onCreate.
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	// Calls a public no-argument WebView method by name, ignoring any failure
	private void invokeWebViewMethod(String name) {
		if (webView != null) {
			try {
				// getMethod finds only public methods, so the name must match a public no-argument
				// WebView method.
				Method method = WebView.class.getMethod(name);
				method.invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
	}
	
	@Override
	protected final String getActivityType() { return "HTML Archive"; }

	/**
	 * Static, so one state object is shared by every instance and checked through
	 * checkActivityState.
	 */
	private static AndromoActivity.ActivityState activityState = new AndromoActivity.ActivityState();

}
