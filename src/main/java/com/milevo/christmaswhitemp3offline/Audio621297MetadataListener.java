package com.milevo.christmaswhitemp3offline;

final class Audio621297MetadataListener implements MetadataFetchTask.Listener {
	final Audio621297 audio;
	final AudioItem item;
	
	Audio621297MetadataListener(Audio621297 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		audio.loadTrackInfo(item, streamInfo);
	}

	@Override
	public final void onStatus(String url, int resultCode) {
		// Only these two codes record the URL and end the fetch with the failure toast (a failing
		// fetch reports only onStatus, not onStreamInfo); all other codes are ignored.
		if (resultCode == MetadataFetchTask.ERROR_PAGE || resultCode == MetadataFetchTask.ERROR_CONNECTION) {
			audio.lastFailedInfoUrl = url;
			audio.runOnUiThread(new Audio621297ErrorRunnable(audio));
		}
	}
}
