package com.dalvitix.dev18.hebrewaudiobible;

final class Audio239186_TrackInfoResultListener implements MetadataFetchTask.ResultListener {
	final Audio239186 outer;
	final AudioItem item;

	Audio239186_TrackInfoResultListener(Audio239186 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onSuccess(final StreamMetadata result) {
		this.outer.showTrackInfo(item, result);
	}
	
	@Override
	public final void onError(String htmlMetadata, int position){
		// Only positions -3 and -1 keep the raw response. Any other position leaves
		// lastInvalidHtml unchanged.
		if (position == -3
				|| position == -1) { 		
			outer.lastInvalidHtml = htmlMetadata; 
		}
	}	
}
