/*
 * Runnable that shows track info built from the AudioItem alone. It blanks artist, album, year and
 * shoutcast, takes the title and description from the item, refreshes the views, marks info as
 * showing, removes dialog 3, shows dialog 2 and logs an analytics event labelled as an
 * AssetFileDescriptor error.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class ShowTrackInfoFallback implements Runnable {
    final Audio239182 activity;
    final AudioItem item;
    ShowTrackInfoFallback(Audio239182 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio239182.resetTrackInfoFields(activity);
        Audio239182.hideTrackInfoLoading(activity);
        // Fields are assigned after resetTrackInfoFields, so these values replace whatever it set.
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        Audio239182.refreshTrackInfoViews(activity);

        activity.showingTrackInfo = true;
        activity.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
