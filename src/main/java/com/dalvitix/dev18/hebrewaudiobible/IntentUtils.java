package com.dalvitix.dev18.hebrewaudiobible;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * The intents that the sections hand to other apps: links, mail, sms and the app's own URIs.
 */
public class IntentUtils
{
	/** Opens a link in the app that views it. Throws ActivityNotFoundException if none does. */
	public static void openUrl(Context context, String url)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		if (!(context instanceof Activity))
		{
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	/** Opens the mail app with the address, subject and text filled in. */
	public static void sendEmail(Context context, String address, String subject, String text)
	{
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address));
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { address });
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		if (!(context instanceof Activity))
		{
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try
		{
			context.startActivity(intent);
		}
		catch (ActivityNotFoundException e)
		{
			android.widget.Toast.makeText(context, R.string.no_email_clients_configured, android.widget.Toast.LENGTH_SHORT).show();
		}
	}

	/** The intent for an sms or smsto link: the message app, addressed to the link's number. */
	public static Intent buildIntent(Uri uri, String scheme)
	{
		return new Intent(Intent.ACTION_SENDTO, Uri.parse(scheme + ":" + uri.getSchemeSpecificPart()));
	}

	/**
	 * Opens the section that an app URI (andromo://Section) names. Returns false when no such
	 * section exists.
	 */
	public static boolean handleAppUri(Activity activity, Uri uri)
	{
		try
		{
			Class<?> section = Class.forName(activity.getPackageName() + "." + uri.getHost());
			activity.startActivity(new Intent(activity, section));
			return true;
		}
		catch (ClassNotFoundException | ActivityNotFoundException e)
		{
			return false;
		}
	}
}
