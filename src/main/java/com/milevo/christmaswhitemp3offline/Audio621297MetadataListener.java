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
		// Only result codes -3 and -1 record the URL and end the fetch with the failure toast (a failing
		// fetch reports only onStatus, not onStreamInfo); all other codes are ignored.
		if ((resultCode == -3) || (resultCode == -1)) {
			audio.lastFailedInfoUrl = url;
			audio.runOnUiThread(new Audio621297ErrorRunnable(audio));
		}
	}
}
