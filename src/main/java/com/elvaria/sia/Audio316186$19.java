/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.elvaria.sia;

import android.widget.Toast;

final class Audio316186$19 implements Runnable {
	final Audio316186 owner;
	
	Audio316186$19(final Audio316186 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
