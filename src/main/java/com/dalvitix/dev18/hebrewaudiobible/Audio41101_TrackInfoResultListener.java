/*
 * Passes a stream metadata fetch result for one item back to the audio screen, and a success goes
 * straight to showTrackInfo.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class Audio41101_TrackInfoResultListener implements MetadataFetchTask.ResultListener
{
    final AudioItem item;
    final Audio41101 audio;

    Audio41101_TrackInfoResultListener(final Audio41101 audio, final AudioItem item)
    {
        this.item = item;
        this.audio = audio;
    }

    @Override
    public final void onSuccess(final StreamMetadata metadata)
    {
        audio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(final String badHtml, final int errorCode)
    {
        // Only these two error codes keep the reported text in lastBadHtml; other codes change
        // nothing and show nothing.
        if (errorCode == MetadataFetchTask.ERROR_NOT_SHOUTCAST || errorCode == MetadataFetchTask.ERROR_NO_STATUS_PAGE)
        {
            audio.lastBadHtml = badHtml;
        }
    }
}
