package com.dalvitix.dev18.hebrewaudiobible;

/**
 * What a playlist manager is doing or last did. The managers keep it in their preferences, so an
 * activity can read it while no manager runs.
 */
public enum PlaylistStatus
{
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
