package com.dalvitix.dev18.hebrewaudiobible;

final class TrackInfoLoadListener implements MetadataFetchTask.ResultListener {

final Audio239176 audio;
final AudioItem item;

TrackInfoLoadListener(Audio239176 $audio, AudioItem $item) {
    audio = $audio;
    item = $item;
}

@Override
public final void onSuccess(StreamMetadata $metadata) {
    audio.setTrackInfo(item, $metadata);
}

@Override
public final void onError(String $message, int $code) {
    // Only codes -3 and -1 record the message as the last invalid page; other errors are ignored.
    if ($code == -3 || $code == -1) {
        audio.lastInvalidPage = $message;
    }
}
}
