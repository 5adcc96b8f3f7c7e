package com.dalvitix.dev18.hebrewaudiobible;

final class Audio239180_TrackInfoResultListener implements MetadataFetchTask.ResultListener {
	final Audio239180 outer;
	final AudioItem item;

	Audio239180_TrackInfoResultListener(Audio239180 paramAudio1, AudioItem paramAudioItem) {
		outer = paramAudio1;
		item = paramAudioItem;
	}

	@Override
	public final void onSuccess(final StreamMetadata paramStreamMetadata) {
		outer.showTrackInfo(item, paramStreamMetadata);
    }

    @Override
    public final void onError(final String paramString, final int paramInt) {
		// Only codes -3 and -1 record the URL. Other failure codes leave lastBadPageUrl unchanged.
		if ((paramInt == -3) || (paramInt == -1)) {
            outer.lastBadPageUrl = paramString;
        }
    }

}
