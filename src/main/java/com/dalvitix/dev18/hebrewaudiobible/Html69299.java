/*
 * Hosts a WebView screen that loads a bundled asset page named by the launching intent, a restored
 * session, or a default URL from resources, and sends every link through a scheme dispatcher.
 * PageWebViewClient keeps the page being loaded in currentUrl and the last link it handled in
 * lastUrl. When the main page fails, it swaps in about:blank and offers a retry dialog; a later
 * about:blank request replays lastUrl. PermissionChromeClient grows storage quotas and connects
 * geolocation prompts to runtime permissions, holding the callback in geoCallback and geoOrigin
 * until onRequestPermissionsResult answers it. Lifecycle methods pause and resume the WebView and
 * cookie syncing, and a resumed flag decides whether the error dialog may be shown.
 */
package com.dalvitix.dev18.hebrewaudiobible;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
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

public class Html69299 extends AndromoActivity
{
	/**
	 * Set in onCreate and used by every later callback; refreshItem stays null until the options
	 * menu is inflated, so each use of it checks for null first.
	 */
	WebView webView;
	MenuItem refreshItem;
	int activityIndex = -1;

	/**
	 * The URL of the last page whose load started, excluding about:blank; refresh and retry reload
	 * it, and load errors compare against it to tell main-page failures from others.
	 */
	private String currentUrl;
	private int errorCode = -1;
	/**
	 * resumed is true only between onResume and onPause and gates the error dialog; with these
	 * initial values, geolocation prompts are denied, zoom is on, and sms links take the
	 * launchUriIntent branch.
	 */
	private boolean resumed, useExternalHandler = false, pageLoading = false, geolocationEnabled = false, zoomEnabled = true;
	/**
	 * Hold one pending geolocation request while the runtime permission flow runs;
	 * onRequestPermissionsResult answers it and clears both.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;
	/**
	 * Requested together under request code 1, which onRequestPermissionsResult matches.
	 */
	private static String[] locationPermissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

	private static AndromoActivity.ActivityState activityState = new AndromoActivity.ActivityState();

	@Override
	protected final boolean checkActivityState()
	{
		return activityState.check(this, "none");
	}

	@Override
	protected final String getActivityTitle()
	{
		return getString(R.string.Html69299_activity_title);
	}

	@Override
	public final String[] getActivityClasses()
	{
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final void setContentLayout()
	{
		setContentView(R.layout.webview_main);
	}
	

	@Override
	public void onCreate(Bundle savedState)
	{
		super.onCreate(savedState);

		setActivityTitle(R.string.Html69299_activity_title);
		
		// Must run before the CookieSyncManager.getInstance() calls in onPageFinished, onPause and
		// onResume.
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new PermissionChromeClient());
		if (geolocationEnabled)
		{
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new PageWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// Mixed-content mode and the third-party cookie switch only exist from API 21, so older
		// devices skip both.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
		{
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		// zoomEnabled drives all five zoom and viewport settings; the on-screen zoom buttons stay
		// hidden, so only pinch zoom appears.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Downloads open an ACTION_VIEW intent for the URL and its MIME type; if no activity
		// accepts that pair, the URL is passed to IntentUtils.openUrl instead.
		webView.setDownloadListener(new DownloadListener()
		{
			public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
			{
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);
				try
				{
					Html69299.this.startActivity(i);
				}
				catch (ActivityNotFoundException e)
				{
					IntentUtils.openUrl(webView.getContext(), url);
				}
			}
		});

		String navigationPage = "";

		Intent intent = getIntent();
		if (intent != null)
		{
			// getStringExtra returns null when the extra is absent, which the next check treats
			// like an empty value.
			navigationPage = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.NAVIGATION_PAGE");
		}

		if (navigationPage != null && !navigationPage.equals(""))
		{
		    String fileUrl = "file:///android_asset/Html69299" + navigationPage;
			webView.loadUrl(fileUrl);
		}
		else if (savedState != null)
		{
			webView.restoreState(savedState);
		}
		else
		{
			webView.loadUrl(getString(R.string.Html69299_webview_content));
		}
        // refreshAds repeats this same call to reload the ad in the content layout.
        AdManager.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Pairs with restoreState in onCreate, which is used only when no navigation page was
		// requested.
		webView.saveState(outState);
	}

	private final class PageWebViewClient extends WebViewClient
	{
		/**
		 * The last link handled or launched elsewhere; an about:blank request replays it.
		 */
		String lastUrl = "";

		public final void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			// about:blank is the placeholder loaded after an error, so it is kept out of
			// currentUrl so that retry and refresh still target the real page.
			if (!url.equals("about:blank"))
			{
				currentUrl = url;
			}
			// Recorded so that onCreateOptionsMenu can show the indicator if the menu is built
			// while a page is still loading.
			pageLoading = true;
			showLoadingIndicator();
		}

		public final void onPageFinished(WebView view, String url)
		{
			pageLoading = false;
			if (refreshItem != null)
			{
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}
			// Cookies are flushed after each page finishes so that session cookies persist.
			CookieSyncManager.getInstance().sync();
			if (url.equals("about:blank"))
			{
				// Clear the history of the sentinel.
				view.clearHistory();
			}
		}

		public final void onLoadResource(WebView view, String url)
		{
		}

		/**
		 * Both onReceivedError overloads feed handleLoadError with the failing URL; the error code
		 * is not used to decide anything.
		 */
		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			handleLoadError(view, failingUrl);
		}

		private void handleLoadError(final WebView view, String failingUrl)
		{
			// Only a failure of the URL now being loaded as the page reacts; failures of images,
			// scripts or other URLs are ignored.
			if (currentUrl != null && currentUrl.equals(failingUrl))
			{
				// Stop loading the URL
				view.loadUrl("about:blank");

				// The dialog is skipped while the activity is paused or finishing, because a
				// window cannot be shown there; the blank page still replaces the failed one.
				if (resumed && !isFinishing())
				{
					android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html69299.this);
					builder.setTitle("No Internet connection");
					builder.setMessage("Please check your connection and try again.");
					builder.setPositiveButton("Retry", new DialogInterface.OnClickListener()
					{
						public final void onClick(DialogInterface dialog, int which)
						{
							// currentUrl still holds the failed URL, because onPageStarted does
							// not store about:blank.
							if (currentUrl != null)
							{
								view.loadUrl(currentUrl);
							}
						}
					});
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
					{
						public final void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
						}
					});
					builder.create().show();
				}
			}
		}

		@TargetApi(Build.VERSION_CODES.N)
		public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
		{
			int errorCode = error.getErrorCode();
			handleLoadError(view, request.getUrl().toString());
		}

		public final WebResourceResponse shouldInterceptRequest(WebView view, String url)
		{
			return super.shouldInterceptRequest(view, url);
		}

		public final boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// A null or empty URL is recorded and reported as handled, so the WebView does not try
			// to load it.
			if (url != null && !url.equals(""))
			{
				Uri urlUri = Uri.parse(url);
				return handleUri(view, urlUri);
			}
			else
			{
				lastUrl = url;
				return true;
			}
		}

		@TargetApi(Build.VERSION_CODES.N)
		public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
		{
			Uri url = request.getUrl();
			return handleUri(view, url);
		}

		/**
		 * Stores the URI in lastUrl before launching, so an about:blank replay can repeat it; any
		 * launch exception shows the given toast unless the id is 0. Callers ignore the boolean
		 * and report the link as handled either way.
		 */
		private boolean launchIntentWithFallback(final String action, final Uri uri, int fallbackErrorResId)
		{
			lastUrl = uri.toString();
			try
			{
				Intent i = new Intent(action, uri);
				Html69299.this.startActivity(i);
				return true;
			}
			catch (Exception e)
			{
				if (fallbackErrorResId != 0)
				{
					Context context = getApplicationContext();
					Toast.makeText(context, fallbackErrorResId, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}

		/**
		 * Like launchIntentWithFallback, but the intent comes from IntentUtils.buildIntent with
		 * the scheme, and a failure always shows the same no-app toast.
		 */
		private boolean launchUriIntent(final Uri dataUri, final String scheme)
		{
			lastUrl = dataUri.toString();
			try
			{
				Intent intent = IntentUtils.buildIntent(dataUri, scheme);
				Html69299.this.startActivity(intent);
				return true;
			}
			catch (Exception e)
			{
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}
			return false;
		}

		/**
		 * Returns true when the link was dealt with here and the WebView must not load it, and
		 * false to let the WebView load it. Branches are tried in order: app URIs, tel, sms/smsto
		 * (only without the external handler), mailto, geo, market, vnd.youtube, external-handler
		 * mode, one webkit asset URL, about:blank replay, and finally an in-place load.
		 */
		private boolean handleUri(WebView view, Uri urlUri)
		{
			final String scheme = urlUri.getScheme();
			final String url = urlUri.toString();

			boolean result = false;

			if (UrlUtils.isAppUri(urlUri))
			{
				if (!IntentUtils.handleAppUri(Html69299.this, urlUri))
				{
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(urlUri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = urlUri.toString();
				result = true;
			}
			else if ("tel".equals(scheme))
			{
				// The number is normalised by UrlUtils.getTelUri before building; ACTION_DIAL
				// opens the dialer with the number filled in and does not place the call.
				launchIntentWithFallback(Intent.ACTION_DIAL, IntentBuilder.buildUri(UrlUtils.getTelUri(urlUri), 5432), R.string.dialer_not_available);
				result = true;
			}
			else if (!useExternalHandler && ("sms".equals(scheme) || "smsto".equals(scheme)))
			{
				launchUriIntent(IntentBuilder.buildUri(urlUri, 5432), scheme);
				result = true;
			}
			else if ("mailto".equals(scheme))
			{
				launchIntentWithFallback(Intent.ACTION_VIEW, IntentBuilder.buildUri(urlUri, 5418), R.string.no_email_clients_configured);
				result = true;
			}
			else if ("geo".equals(scheme))
			{
				launchIntentWithFallback(Intent.ACTION_VIEW, IntentBuilder.buildUri(urlUri, 5418), R.string.no_app_found_to_open_map_location);
				result = true;
			}
			else if ("market".equals(scheme))
			{
				launchIntentWithFallback(Intent.ACTION_VIEW, IntentBuilder.buildUri(urlUri, 5432), R.string.no_app_found_to_open_market_link);
				result = true;
			}
			else if ("vnd.youtube".equals(scheme))
			{
				launchIntentWithFallback(Intent.ACTION_VIEW, IntentBuilder.buildUri(urlUri, 5383), R.string.no_app_found_to_open_url);
				result = true;
			}
			else if (useExternalHandler)
			{
				Uri builtUrl = null;
				String iurl = null;

				try
				{
					if (UrlUtils.shouldLoadInWebView(urlUri))
					{
						lastUrl = url;
						return false;
					}
					builtUrl = IntentBuilder.buildExternalUri(urlUri);

					iurl = builtUrl.toString();
					try
					{
						IntentUtils.openUrl(view.getContext(), iurl);
					}
					catch (ActivityNotFoundException e)
					{
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = iurl;
				}
				catch (Exception e)
				{
					// The failure toast names the most useful URL: the original if it belonged in
					// the WebView, the rebuilt one if building succeeded before the failure, or
					// else the original.
					if (UrlUtils.shouldLoadInWebView(urlUri))
					{
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.formatUrl(UrlUtils.getDisplayUrl(urlUri))), Toast.LENGTH_SHORT).show();
						lastUrl = url;
					}
					else if (builtUrl != null)
					{
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(builtUrl)), Toast.LENGTH_SHORT).show();
						lastUrl = iurl;
					}
					else
					{						
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(urlUri)), Toast.LENGTH_SHORT).show();
						lastUrl = url;						
					}
				}
				result = true;
			}
			else if ("file:///android_asset/webkit/".equals(url))
			{
				result = false;
			}
			else if ("about:blank".equalsIgnoreCase(url))
			{
				// Replay the last handled URL when the blank page is requested
				Uri lastUri = Uri.parse(lastUrl);
				if (lastUri != null)
				{
					final String lastScheme = lastUri.getScheme();
					if ("andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme)
							|| "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme))
					{
						result = true;
					}
					else
					{
						result = false;
					}
				}
				else
				{
					result = false;
				}

				if (result)
				{
					handleUri(view, lastUri);
				}
				else
				{
					view.loadUrl(lastUrl);
				}
				// True in both cases, so the blank page itself is never loaded through this path.
				result = true;
			}
			else
			{
				// Ordinary URLs are recorded and loaded in place by the WebView.
				lastUrl = url;
				result = false;
			}
			return result;
		}
	}

	private final class PermissionChromeClient extends WebChromeClient
	{
		public final void onExceededDatabaseQuota(String url, String databaseIdentifier, final long quota, final long estimatedDatabaseSize, final long totalQuota,
				final WebStorage.QuotaUpdater quotaUpdater)
		{
			// Grants twice the estimated size, e.g. an estimate of 5 MB becomes a 10 MB quota; the
			// current and total quotas are ignored.
			long newQuota = estimatedDatabaseSize * 2;
			quotaUpdater.updateQuota(newQuota);
		}

		public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback)
		{
			// With geolocation off, every origin is denied at once, and retain=false means it will
			// be asked again next time.
			if (!geolocationEnabled)
			{
				callback.invoke(origin, false, false); // false == don't allow
				return;
			}

			// Both fine and coarse location must already be granted to skip the request.
			boolean isPermitted = (ContextCompat.checkSelfPermission(Html69299.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Html69299.this,
					Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);

			if (isPermitted)
			{
				callback.invoke(origin, true, false); // Permission already exist
			}
			else
			{
				// Stored before any dialog or request, so that the dialog buttons, cancel, or
				// onRequestPermissionsResult can answer the same callback later.
				geoCallback = callback;
				geoOrigin = origin;

				// The rationale dialog appears only when the system says one is due; OK starts the
				// permission request, while Cancel or dismissing the dialog denies the origin.
				if (ActivityCompat.shouldShowRequestPermissionRationale(Html69299.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Html69299.this,
						Manifest.permission.ACCESS_COARSE_LOCATION))
				{
					String requestMsg = getString(R.string.location_permission_request);

					DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Html69299.this, locationPermissions, 1);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									geoCallback.invoke(geoOrigin, false, false); // false == don't allow
									break;
							}
						}
					};

					DialogInterface.OnCancelListener onCancelistener = new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							geoCallback.invoke(geoOrigin, false, false); // false == don't allow
						}
					};

					new android.support.v7.app.AlertDialog.Builder(Html69299.this).setMessage(requestMsg).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(
							onCancelistener).create().show();

				}
				else
				{
					ActivityCompat.requestPermissions(Html69299.this, locationPermissions, 1);
				}
			}
		}

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Only request code 1 with a pending callback is handled here. Every result must be
		// granted, and an empty result array, as from an interrupted request, counts as denial.
		// All other requests go to the superclass.
		if (requestCode == 1 && geoCallback != null && geoOrigin != null)
		{
			boolean allowed = true;
			if (grantResults.length > 0)
			{
				for (int result : grantResults)
				{
					if (result != PackageManager.PERMISSION_GRANTED)
					{
						allowed = false;
						break;
					}
				}
			}
			else
			{
				allowed = false;
			}
			geoCallback.invoke(geoOrigin, allowed, false);
			geoCallback = null;
			geoOrigin = null;
		}
		else
		{
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/**
	 * The refresh item's expanded action view acts as the loading indicator; onPageFinished
	 * collapses it.
	 */
	protected final void showLoadingIndicator()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back first walks the WebView history and only leaves the screen when there is nothing to
		// go back to.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack())
		{
			webView.goBack();
			return true;
		}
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

	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		// Captured here, so indicator calls before the menu exists do nothing.
		refreshItem = menu.findItem(R.id.refresh);

		// Show the loading indicator if a page is loading
		if (pageLoading)
		{
			showLoadingIndicator();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.refresh:
				if (webView != null)
				{
					// After an error the WebView shows about:blank, so reload() would only reload
					// the placeholder; loading currentUrl retries the real page.
					if (currentUrl != null)
					{
						webView.loadUrl(currentUrl);
					}
					else
					{
						webView.reload();
					}
				}
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Pauses the WebView and stops cookie syncing; clearing resumed blocks error dialogs until
		// onResume.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	protected void onResume()
	{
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

	/**
	 * Looks up a public no-argument WebView method by name and calls it; if the method is missing,
	 * inaccessible or throws, nothing happens.
	 */
	private void invokeWebViewMethod(String methodName)
	{
		if (webView != null)
		{
			try
			{
				Method m = WebView.class.getMethod(methodName);
				m.invoke(webView);
			}
			catch (NoSuchMethodException e)
			{
			}
			catch (IllegalAccessException e)
			{
			}
			catch (InvocationTargetException e)
			{
			}
		}
	}

    @Override
    protected final String getActivityType()
    {
        return "HTML Archive";
    }

    @Override
    public final void refreshAds()
    {
        super.refreshAds();
        AdManager.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }
}
