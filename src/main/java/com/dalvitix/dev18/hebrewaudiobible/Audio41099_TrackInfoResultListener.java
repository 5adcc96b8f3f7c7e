package com.dalvitix.dev18.hebrewaudiobible;

final class Audio41099_TrackInfoResultListener implements MetadataFetchTask.ResultListener {

	Audio41099_TrackInfoResultListener(Audio41099 audio41099, AudioItem audioitem) {
		super();
		audio = audio41099;
		item = audioitem;
	}

	@Override
	public final void onSuccess(StreamMetadata streammetadata) {
		audio.showTrackInfo(item, streammetadata);
	}

	@Override
	public final void onError(String s, int i) {
		// Only error codes -3 and -1 keep the message in lastBadHtml. Other codes are ignored.
		if (i == -3 || i == -1)
			audio.lastBadHtml = s;
	}

	final Audio41099 audio;
	final AudioItem item;
}
