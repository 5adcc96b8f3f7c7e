/*
 * Shows the track info dialog with only the item's own title and description when richer metadata
 * cannot be read. It first closes the fetch dialog and loading state, and afterwards logs the
 * fallback to analytics.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class TrackInfoFallbackRunnable implements Runnable {
    final Audio41117 owner;
    final AudioItem item;

    TrackInfoFallbackRunnable(Audio41117 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio41117.DIALOG_GET_TRACK_INFO);
        Audio41117.hideLoadingState(owner);

        Audio41117.resetTrackInfoViews(owner);

        owner.trackInfoTitle = item.title;
        // Artist, album, year and stream fields are blanked so that values left from an earlier
        // track do not appear.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        Audio41117.refreshTrackInfoFields(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(Audio41117.DIALOG_TRACK_INFO);

        Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
