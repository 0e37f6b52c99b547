/*
 * Fills the track info fields of Audio621297 from an item and an optional TrackInfo, then removes
 * dialog 3 and shows dialog 2. A null trackInfo leaves artist, album and year empty, title and
 * description come from the item, and the shoutcast field is cleared. All fields are set before
 * refreshTrackInfoView and updateTrackInfoDisplay run, so those calls see the new values.
 */
package com.milevo.christmaswhitemp3offline;

final class Audio621297TrackInfoCallback implements TrackInfoListener {
	final Audio621297 audio;
	final AudioItem item;
	
	Audio621297TrackInfoCallback(Audio621297 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.resetTrackInfo();
		audio.trackInfoTitle = item.title;
		
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshTrackInfoView();
		audio.showingTrackInfo = true;
		audio.updateTrackInfoDisplay();
		audio.showDialog(2);
	}
}
