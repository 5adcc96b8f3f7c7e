package com.dalvitix.dev18.hebrewaudiobible;

/**
 * How the audio sections play their tracks: streamed by AudioService.
 */
public enum PlayerType
{
	STREAM
}
