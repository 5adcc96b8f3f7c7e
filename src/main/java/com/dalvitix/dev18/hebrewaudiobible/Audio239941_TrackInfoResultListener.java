package com.dalvitix.dev18.hebrewaudiobible;

/**
 * Shows track info from stream metadata and keeps the message for the two listed error kinds.
 */
final class Audio239941_TrackInfoResultListener implements MetadataFetchTask.ResultListener {
    @Override
    public final void onSuccess(
            final StreamMetadata metadata) {
         audio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(final String message, final int badDataAction) {
        // Remember the message for these two error kinds
        if (badDataAction == -3
            || badDataAction == -1) {
            // Other error kinds leave lastBadHtml unchanged.
            audio.lastBadHtml = message;
        }
    }

    Audio239941_TrackInfoResultListener(Audio239941 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    private final Audio239941 audio;
    private final AudioItem item;
}
