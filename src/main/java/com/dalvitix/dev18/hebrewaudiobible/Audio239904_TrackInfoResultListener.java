package com.dalvitix.dev18.hebrewaudiobible;

// Referenced classes of package com.dalvitix.dev18.hebrewaudiobible:
//            Audio239904, AudioItem

final class Audio239904_TrackInfoResultListener implements MetadataFetchTask.ResultListener {
    final Audio239904 this_0;
    final AudioItem item;

    Audio239904_TrackInfoResultListener(Audio239904 audio239904, AudioItem audioitem) {
        super();
        this_0 = audio239904;
        item = audioitem;
    }

    @Override
    public final void onResult(StreamMetadata streammetadata) {
        Audio239904.access$2900(this_0, item, streammetadata);
    }

    @Override
    public final void onError(String s, int i) {
        // Only error codes -3 and -1 keep their message in lastMetadataError; any other code is
        // ignored here.
        if (i == -3 || i == -1)
            this_0.lastMetadataError = s;
    }
}
