/*
 * Shows fetched track info for one AudioItem: it closes the loading dialog and clears the
 * activity's track-info fields. It then takes the title and description from the item, and the
 * artist, album and year from trackInfo, or blanks when trackInfo is null. It refreshes the view
 * and opens the info dialog.
 */
package com.milevo.christmaswhitemp3offline;

final class Audio621299TrackInfoCallback implements TrackInfoListener {
	final AudioItem item;
	final Audio621299 audio;
	Audio621299TrackInfoCallback(Audio621299 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(Audio621299.DIALOG_GETTING_TRACK_INFO);
		audio.resetTrackInfo();
		audio.trackInfoTitle = item.title;
		if ( trackInfo != null ) {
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
		audio.showDialog(Audio621299.DIALOG_SHOW_TRACK_INFO);
	}
}
