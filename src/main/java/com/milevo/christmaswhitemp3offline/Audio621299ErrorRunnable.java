/*
 * Posted to the UI thread after a failed metadata fetch; it closes the getting-track-info dialog
 * and shows a long failure toast.
 */
package com.milevo.christmaswhitemp3offline;

import android.widget.Toast;

final class Audio621299ErrorRunnable implements Runnable {
	final Audio621299 audio;
	Audio621299ErrorRunnable(Audio621299 audio) {
		this.audio = audio;
	}
	@Override
	public final void run() {
		audio.removeDialog(Audio621299.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
