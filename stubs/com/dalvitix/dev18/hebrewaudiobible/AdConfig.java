package com.dalvitix.dev18.hebrewaudiobible;

/**
 * Stand-in for the ad service's settings: the places where a section asks for an ad.
 */
public class AdConfig
{
	public enum AdPlacement
	{
		BANNER, CONTENT
	}
}
