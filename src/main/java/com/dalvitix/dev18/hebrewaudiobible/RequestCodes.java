package com.dalvitix.dev18.hebrewaudiobible;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, a new one for each call, so that no two pending intents of
 * the app match and share their extras.
 */
public class RequestCodes
{
	private static final AtomicInteger next = new AtomicInteger(1000);

	public static int next()
	{
		return next.getAndIncrement();
	}
}
