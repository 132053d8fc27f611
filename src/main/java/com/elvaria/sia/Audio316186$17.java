/*
 * Callback that closes dialog 3 and the refresh animation, then copies the item's title and
 * description and the loaded artist, album and year into the owner before showing dialog 2.
 */
package com.elvaria.sia;

final class Audio316186$17 implements InfoLoadTask.InfoTaskCallback {
	final Audio316186 owner;
	final AudioItem item;

	Audio316186$17(final Audio316186 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoadingResult(final InfoLoadTask.InfoTaskResult result) {
		owner.removeDialog(3);
		owner.stopRefreshAnimation();
		owner.trackInfoTitle = item.title;
		// A null result still opens the dialog, with blank artist, album and year.
		if (result != null) {
			owner.trackInfoArtist = result.artist;
			owner.trackInfoAlbum = result.album;
			owner.trackInfoYear = result.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
