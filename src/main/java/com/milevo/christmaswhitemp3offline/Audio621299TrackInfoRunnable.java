/*
 * Shows track info built from the item alone: it closes the loading dialog, resets the fields, and
 * fills in the title and description with artist, album, year and shoutcast blank. It then
 * refreshes the view and opens the info dialog.
 */
package com.milevo.christmaswhitemp3offline;

final class Audio621299TrackInfoRunnable implements Runnable {
	final Audio621299 audio;
	final AudioItem item;
	Audio621299TrackInfoRunnable(Audio621299 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	@Override
	public final void run() {
		audio.removeDialog(Audio621299.DIALOG_GETTING_TRACK_INFO);
		audio.resetTrackInfo();
		// Runs before the fields are filled, unlike in Audio621299TrackInfoCallback, so the
		// display update sees the reset values.
		audio.updateTrackInfoDisplay();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshTrackInfoView();
		audio.showingTrackInfo = true;
		audio.showDialog(Audio621299.DIALOG_SHOW_TRACK_INFO);
	}
}
