/*
 * Runnable with the same effect as the track-info callback given a null result: closes dialog 3,
 * fills the owner's fields from the item alone, then shows dialog 2.
 */
package com.elvaria.sia;

final class Audio316186$18 implements Runnable {
	final Audio316186 owner;
	final AudioItem item;

	Audio316186$18(final Audio316186 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.stopRefreshAnimation();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// Each opening starts the info text scrolled back to the top.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
