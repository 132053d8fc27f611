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
		// 1 is Toast.LENGTH_LONG; dialog 3 is removed first.
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
	}
}
