package com.dalvitix.dev18.hebrewaudiobible;

// Referenced classes of package com.dalvitix.dev18.hebrewaudiobible:
//            Audio239904, AudioItem

final class Audio239904$16 implements MetadataFetchTask.ResultListener {
    final Audio239904 this_0;
    final AudioItem item;

    Audio239904$16(Audio239904 audio239904, AudioItem audioitem) {
        super();
        this_0 = audio239904;
        item = audioitem;
    }

    @Override
    public final void onSuccess(StreamMetadata streammetadata) {
        this_0.showTrackInfo(item, streammetadata);
    }

    @Override
    public final void onError(String s, int i) {
        // Only error codes -3 and -1 keep their message in lastBadHtml; any other code is
        // ignored here.
        if (i == -3 || i == -1)
            this_0.lastBadHtml = s;
    }
}
