/*
 * Robolectric tests for every web section listed in SECTIONS. Each test calls the section's
 * WebViewClient, WebChromeClient and DownloadListener directly and then checks the URL the WebView
 * last loaded, the intents the activity started and the toasts it showed. opensFromDrawer reaches
 * a section through the launcher's drawer, while the other tests build each section directly
 * through open(). Intents started by the sections are queued, and each check pops the oldest one,
 * so every link that starts an activity must be checked before the next link is followed.
 */
package com.dalvitix.dev18.hebrewaudiobible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebSectionsTest
{
	/**
	 * Each entry must be both a class name in this package and the prefix of a string resource
	 * named "<entry>_webview_content".
	 */
	private static final String[] SECTIONS = { "Html69322", "Html69323", "Html69324", "Html69355", "Facebook38017" };
	/** These sections hand every link but their local pages to other apps. */
	private static final java.util.List<String> EXTERNAL = java.util.Arrays.asList("Html69322", "Html69323");

	@Test public void html69322() throws Exception { opensFromDrawer("Html69322"); }
	@Test public void html69323() throws Exception { opensFromDrawer("Html69323"); }
	@Test public void html69324() throws Exception { opensFromDrawer("Html69324"); }
	@Test public void html69355() throws Exception { opensFromDrawer("Html69355"); }
	@Test public void facebook38017() throws Exception { opensFromDrawer("Facebook38017"); }

	/** The drawer entry opens the section, which loads its page shipped in the assets. */
	private void opensFromDrawer(String section) throws Exception
	{
		Html69299 launcher = Robolectric.buildActivity(Html69299.class).setup().get();
		ListView drawer = (ListView) launcher.findViewById(R.id.drawer_list);
		// The section's index in the launcher's list serves as the drawer position; indexOf gives
		// -1 if the section is not listed, and that click would open nothing.
		int position = java.util.Arrays.asList(launcher.getActivityClasses()).indexOf(section);
		drawer.performItemClick(null, position, position);
		// open() asserts that the queued intent targets the section's class, then builds the
		// activity from that same intent.
		Activity activity = open(section, shadowOf(launcher).getNextStartedActivity());

		// For example, Html69322 reads the string resource Html69322_webview_content.
		String page = activity.getString(activity.getResources().getIdentifier(section + "_webview_content", "string", activity.getPackageName()));
		assertEquals(page, shadowOf(web(activity)).getLastLoadedUrl());
		// Cutting off the asset prefix leaves a path inside the assets; open throws if no such
		// file exists, which fails the test.
		assertNotNull(activity.getAssets().open(page.substring("file:///android_asset/".length())));
	}

	/** A failed page turns blank with a retry dialog; refresh, back and the location prompt (refused: location is off). */
	@Test
	public void errorRefreshBackAndLocation() throws Exception
	{
		for (String section : SECTIONS)
		{
			Activity activity = open(section, null);
			WebView web = web(activity);
			WebViewClient client = shadowOf(web).getWebViewClient();
			// The page is never fetched, because the test reports the failure itself through
			// onReceivedError.
			String page = "http://127.0.0.1:1/" + section + ".html";
			client.onPageStarted(web, page, null);
			client.onReceivedError(web, WebViewClient.ERROR_CONNECT, "refused", page);
			assertEquals(section, "about:blank", shadowOf(web).getLastLoadedUrl());
			// Reports the blank page starting, as a real WebView would, before the test presses
			// the dialog's positive button.
			client.onPageStarted(web, "about:blank", null);
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// Runs the work posted to the main looper, so the retry has reloaded the failed page
			// before the assertion.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(section, page, shadowOf(web).getLastLoadedUrl());

			// The WebView is left on the blank page, so refresh passes only if it reloads the last
			// real page and not the current one.
			web.loadUrl("about:blank");
			activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
			assertEquals(section, page, shadowOf(web).getLastLoadedUrl());

			// With history present, the back key must be consumed and call goBack exactly once
			// instead of closing the section.
			shadowOf(web).setCanGoBack(true);
			assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
			assertEquals(section, 1, shadowOf(web).getGoBackInvocations());

			// A one-element array lets the lambda record the answer; it stays null if the callback
			// is never called, which fails the equality check.
			final Boolean[] allowed = new Boolean[1];
			shadowOf(web).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://127.0.0.1", (origin, allow, retain) -> allowed[0] = allow);
			assertEquals(section, Boolean.FALSE, allowed[0]);
		}
	}

	/** mailto, tel, sms, app links and downloads go to other apps; web links per the section's policy. */
	@Test
	public void linksAndDownloads() throws Exception
	{
		for (String section : SECTIONS)
		{
			Activity activity = open(section, null);
			WebView web = web(activity);
			WebViewClient client = shadowOf(web).getWebViewClient();
			boolean external = EXTERNAL.contains(section);

			assertTrue(client.shouldOverrideUrlLoading(web, "mailto:someone@example.com"));
			assertStarted(activity, Intent.ACTION_VIEW, "mailto:someone@example.com");
			assertTrue(client.shouldOverrideUrlLoading(web, "tel:123;ext=4"));
			// The ";ext=4" suffix must be dropped, so the dialer intent carries only tel:123.
			assertStarted(activity, Intent.ACTION_DIAL, "tel:123");
			assertTrue(client.shouldOverrideUrlLoading(web, "sms:123"));
			// The EXTERNAL sections send sms links with ACTION_VIEW, the others with
			// ACTION_SENDTO.
			assertStarted(activity, external ? Intent.ACTION_VIEW : Intent.ACTION_SENDTO, "sms:123");
			assertTrue(client.shouldOverrideUrlLoading(web, "andromo://Html69299"));
			assertEquals(Html69299.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

			// Returning false lets the WebView load the link itself; true means the section handed
			// it to another app.
			assertEquals(section, external, client.shouldOverrideUrlLoading(web, "http://127.0.0.1/other.html"));
			if (external)
			{
				assertStarted(activity, Intent.ACTION_VIEW, "http://127.0.0.1/other.html");
			}
			assertFalse(section, client.shouldOverrideUrlLoading(web, "file:///android_asset/" + section + "/index.html"));

			// The arguments are url, user agent, content disposition, MIME type and length; the
			// started intent keeps the MIME type.
			shadowOf(web).getDownloadListener().onDownloadStart("http://127.0.0.1/psalms.mp3", "", "", "audio/mpeg", 10);
			Intent download = shadowOf(activity).getNextStartedActivity();
			assertEquals(section, "audio/mpeg", download.getType());
		}
	}

	/** With no app to take them, each link shows its own message; a download with no player goes to the browser. */
	@Test
	public void linksWithNoAppShowWhy() throws Exception
	{
		// With this check on, an intent that no registered activity can take fails to start, which
		// is what makes the sections show their messages.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		// A browser takes http links, but no app plays audio/mpeg or opens https.
		ComponentName browser = new ComponentName("browser", "browser.Browser");
		IntentFilter browsing = new IntentFilter(Intent.ACTION_VIEW);
		browsing.addCategory(Intent.CATEGORY_DEFAULT);
		browsing.addDataScheme("http");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(browser);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(browser, browsing);
		for (String section : SECTIONS)
		{
			Activity activity = open(section, null);
			WebView web = web(activity);
			WebViewClient client = shadowOf(web).getWebViewClient();
			// Each row pairs a link with the toast it must raise; failed_to_open_url is filled in
			// with the link itself.
			String[][] links = {
					{ "tel:123", activity.getString(R.string.dialer_not_available) },
					{ "mailto:someone@example.com", activity.getString(R.string.no_email_clients_configured) },
					{ "geo:31.77,35.23", activity.getString(R.string.no_app_found_to_open_map_location) },
					{ "market://details?id=x", activity.getString(R.string.no_app_found_to_open_market_link) },
					{ "andromo://NoSuchSection", activity.getString(R.string.failed_to_open_url, "andromo://NoSuchSection") } };
			for (String[] link : links)
			{
				assertTrue(client.shouldOverrideUrlLoading(web, link[0]));
				assertEquals(section + " " + link[0], link[1], ShadowToast.getTextOfLatestToast());
			}
			if (EXTERNAL.contains(section))
			{
				assertTrue(client.shouldOverrideUrlLoading(web, "https://127.0.0.1/other.html"));
				assertEquals(section, activity.getString(R.string.no_app_found_to_open_url), ShadowToast.getTextOfLatestToast());
			}

			// Here nothing accepts audio/mpeg, so the URL must be sent with no type, which the
			// http browser registered above can take.
			shadowOf(web).getDownloadListener().onDownloadStart("http://127.0.0.1/psalms.mp3", "", "", "audio/mpeg", 10);
			Intent download = shadowOf(activity).getNextStartedActivity();
			assertEquals(section, "http://127.0.0.1/psalms.mp3", download.getDataString());
			assertEquals(section, null, download.getType());
		}
	}

	private static Activity open(String section, Intent intent) throws Exception
	{
		// For example, "Html69322" resolves to the class Html69322 in this package; asSubclass
		// throws if that class is not an Activity.
		Class<? extends Activity> type = Class.forName(AndromoActivity.class.getPackage().getName() + "." + section).asSubclass(Activity.class);
		// When intent is null, the class name is compared with itself, so only the drawer path
		// checks the target.
		assertEquals(type.getName(), intent == null ? type.getName() : intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private static WebView web(Activity activity)
	{
		return (WebView) activity.findViewById(R.id.webView1);
	}

	private static void assertStarted(Activity activity, String action, String data)
	{
		// Pops the oldest unchecked intent; it is null if nothing was started, and the next line
		// then throws.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(data, action, intent.getAction());
		assertEquals(action, data, intent.getDataString());
	}
}
