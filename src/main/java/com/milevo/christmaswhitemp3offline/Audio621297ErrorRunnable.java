/*
 * Posted through runOnUiThread by Audio621297MetadataListener after a failed fetch; it removes
 * dialog 3 and shows unable_to_get_track_info as a long toast.
 */
package com.milevo.christmaswhitemp3offline;

import android.widget.Toast;

final class Audio621297ErrorRunnable implements Runnable {
	final Audio621297 audio;
	
	Audio621297ErrorRunnable(Audio621297 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
