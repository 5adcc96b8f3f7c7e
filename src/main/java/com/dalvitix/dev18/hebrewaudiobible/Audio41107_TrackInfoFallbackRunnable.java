/*
 * Runnable that shows the track info dialog for one item when no track metadata could be read,
 * filling it from the item alone and logging this error path to analytics.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class Audio41107_TrackInfoFallbackRunnable implements Runnable {
    final Audio41107 audio;
    final AudioItem item;

    Audio41107_TrackInfoFallbackRunnable(Audio41107 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Every metadata field is blanked. Only the item's title and description fill the track info
     * dialog.
     */
    @Override
    public final void run() {
        audio.removeDialog(3);

        audio.clearTrackInfo();

        audio.refreshTrackInfoViews();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.applyTrackInfo();
        audio.showingTrackInfo = true;

        audio.showDialog(2);

        // This label marks the fallback path, separate from the "MediaMetadata" label that
        // Audio41107_TrackInfoMetadataCallback logs.
        Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
