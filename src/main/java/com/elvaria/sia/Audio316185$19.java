/*
 * Removes dialog 3 and shows a long toast saying track info could not be retrieved.
 */
package com.elvaria.sia;

import android.widget.Toast;

final class Audio316185$19 implements Runnable {
	final Audio316185 audio;

	Audio316185$19(Audio316185 audio) {
		this.audio = audio;
    }

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		// Dialog 3 is removed first.
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
