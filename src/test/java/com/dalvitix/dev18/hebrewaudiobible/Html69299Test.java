/*
 * Checks how Html69299's WebView loads its page and treats errors and links, by calling the
 * WebViewClient's callbacks directly as a WebView would and reading what the shadow recorded: the
 * last URL loaded, the dialog shown, the toast, and any activity start.
 */
package com.dalvitix.dev18.hebrewaudiobible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Html69299Test
{
	private Html69299 activity;
	private WebView webView;
	private WebViewClient client;

	@Before
	public void open()
	{
		activity = Robolectric.buildActivity(Html69299.class).setup().get();
		webView = (WebView) activity.findViewById(R.id.webView1);
		// The client is taken from the shadow so the tests can drive page starts, errors and link
		// clicks without a network.
		client = shadowOf(webView).getWebViewClient();
	}

	@Test
	public void showsItsPageAndRefreshesIt()
	{
		String page = activity.getString(R.string.Html69299_webview_content);
		assertEquals(page, shadowOf(webView).getLastLoadedUrl());

		// Refresh reloads the page last started, not the blank page shown after an error.
		client.onPageStarted(webView, page, null);
		// After a failure the blank page loads and reports its start; refresh must still reload
		// the page started before it.
		webView.loadUrl("about:blank");
		client.onPageStarted(webView, "about:blank", null);
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
		assertEquals(page, shadowOf(webView).getLastLoadedUrl());
	}

	/** A failed page is replaced by a blank one and a dialog offers to retry it; failed parts of a page are ignored. */
	@Test
	public void loadErrorOffersRetry()
	{
		String page = "http://127.0.0.1:1/page.html";
		client.onPageStarted(webView, page, null);
		// An error for a resource of the page, not the page itself, shows no dialog.
		client.onReceivedError(webView, WebViewClient.ERROR_CONNECT, "refused", "http://127.0.0.1:1/image.png");
		assertNull(ShadowDialog.getLatestDialog());

		// An error for the started page loads about:blank and shows a dialog whose positive button
		// loads the page again.
		client.onReceivedError(webView, WebViewClient.ERROR_CONNECT, "refused", page);
		assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(page, shadowOf(webView).getLastLoadedUrl());
	}

	/** mailto and tel links go to other apps, app links open a section; web links load in the page. */
	@Test
	public void linksGoToOtherAppsOrStay()
	{
		assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:someone@example.com"));
		Intent mail = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, mail.getAction());
		assertEquals("mailto:someone@example.com", mail.getDataString());

		// The ";ext=4" part is dropped, so the dialer gets "tel:123".
		assertTrue(client.shouldOverrideUrlLoading(webView, "tel:123;ext=4"));
		Intent dial = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:123", dial.getDataString());

		// An app link to a section that doesn't exist is consumed and shows the failed_to_open_url
		// toast.
		assertTrue(client.shouldOverrideUrlLoading(webView, "andromo://NoSuchSection"));
		assertEquals(activity.getString(R.string.failed_to_open_url, "andromo://NoSuchSection"), ShadowToast.getTextOfLatestToast());

		// Returning false lets the WebView load a web link itself, so no activity starts.
		assertFalse(client.shouldOverrideUrlLoading(webView, "http://127.0.0.1/other.html"));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
