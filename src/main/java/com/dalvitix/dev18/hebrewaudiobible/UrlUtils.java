package com.dalvitix.dev18.hebrewaudiobible;

import android.net.Uri;

/**
 * Tests and formats the URIs that the web sections meet.
 */
public class UrlUtils
{
	/** A link into the app itself, such as andromo://Html69299. */
	public static boolean isAppUri(Uri uri)
	{
		return "andromo".equals(uri.getScheme());
	}

	/** Local pages (the app's assets, files) stay in the WebView. */
	public static boolean shouldLoadInWebView(Uri uri)
	{
		return "file".equals(uri.getScheme());
	}

	/** The dial URI for a tel link, without the link's parameters. */
	public static Uri getTelUri(Uri uri)
	{
		String number = uri.getSchemeSpecificPart();
		int parameters = number.indexOf(';');
		return Uri.fromParts("tel", parameters < 0 ? number : number.substring(0, parameters), null);
	}

	/** The URI as a reader knows it: no scheme for web links. */
	public static String getDisplayUrl(Uri uri)
	{
		String url = uri.toString();
		String scheme = uri.getScheme();
		if ("http".equals(scheme) || "https".equals(scheme))
		{
			return url.substring(scheme.length() + 3);
		}
		return url;
	}

	/** A displayed URL with its escaped characters decoded. */
	public static String formatUrl(String url)
	{
		return Uri.decode(url);
	}
}
