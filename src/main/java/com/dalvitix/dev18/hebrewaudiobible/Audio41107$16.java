package com.dalvitix.dev18.hebrewaudiobible;

final class Audio41107$16 implements MetadataFetchTask.ResultListener {
    final Audio41107 audio;
    final AudioItem item;

    Audio41107$16(Audio41107 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(final StreamMetadata result) {
        Audio41107.access$2900(audio, item, result);
    }

    /**
     * Only codes -3 and -1 store the HTML on the activity. All other errors are dropped.
     */
    @Override
    public final void onError(String html, int code) {
        if (code == -3 || code == -1) {
            audio.lastBadHtml = html;
        }
    }
}
