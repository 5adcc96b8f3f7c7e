package com.dalvitix.dev18.hebrewaudiobible;

import android.net.Uri;

/**
 * The URIs that the web sections hand to other apps.
 */
public class IntentBuilder
{
	/** The URI an intent is sent with. The number only tags the call site; the URI is kept. */
	public static Uri buildUri(Uri uri, int requestCode)
	{
		return uri;
	}

	/** The URI that an outside app opens for a link: web links keep their own. */
	public static Uri buildExternalUri(Uri uri)
	{
		if (uri.getScheme() == null)
		{
			return Uri.parse("http://" + uri);
		}
		return uri;
	}
}
