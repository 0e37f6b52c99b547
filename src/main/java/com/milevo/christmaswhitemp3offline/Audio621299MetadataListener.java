package com.milevo.christmaswhitemp3offline;

final class Audio621299MetadataListener implements MetadataFetchTask.Listener {
	
	final AudioItem item;
	final Audio621299 audio;

	Audio621299MetadataListener(Audio621299 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		audio.loadTrackInfo(item, streamInfo);
	}
	@Override
	public final void onStatus(String requestedUrl,
			int resultCode) {
		// Only these two codes record the URL as lastFailedInfoUrl and end the fetch with the failure toast
		// (a failing fetch reports only onStatus, not onStreamInfo); all other codes are ignored.
		if ( resultCode == MetadataFetchTask.ERROR_PAGE
				|| resultCode == MetadataFetchTask.ERROR_CONNECTION ) {
			audio.lastFailedInfoUrl = requestedUrl;
			audio.runOnUiThread(new Audio621299ErrorRunnable(audio));
		}
	}
}
