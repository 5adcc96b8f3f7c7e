package com.dalvitix.dev18.hebrewaudiobible;

/**
 * Passes one item's fetch result to Audio239949.
 */
final class TrackFetchCallback implements MetadataFetchTask.ResultListener {
    final Audio239949 owner;
    final AudioItem item;
    TrackFetchCallback(Audio239949 owner, AudioItem item) { this.owner = owner; this.item = item; }

    @Override
    public final void onSuccess(StreamMetadata metadata) {
        owner.showTrackInfo(item, metadata);
    }

    /**
     * @param message The text reported with the error
     * @param code    The error code; the text is kept for codes -3 and -1
     */
    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 keep the message. Other codes leave lastBadHtml unchanged.
        switch (code) {
            case -3:
            case -1:
                owner.lastBadHtml = message;
                break;
        }
    }
}
