/*
 * Shows track info for an item with only its title and description, and clears artist, album, year
 * and shoutcast. Unlike Audio621297TrackInfoCallback, it calls updateTrackInfoDisplay right after
 * resetTrackInfo, before the fields are set.
 */
package com.milevo.christmaswhitemp3offline;

final class Audio621297TrackInfoRunnable implements Runnable {
	final Audio621297 audio;
	final AudioItem item;
	
	Audio621297TrackInfoRunnable(Audio621297 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.resetTrackInfo();
		audio.updateTrackInfoDisplay();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshTrackInfoView();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
