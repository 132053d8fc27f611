/*
 * Shows track info built only from the item's title and description: it removes dialog 3, stops
 * the refresh animation, blanks the other fields, resets scrolling and opens dialog 2.
 */
package com.elvaria.sia;

final class Audio316185$18 implements Runnable {
	final Audio316185 audio;
	final AudioItem item;
	
	Audio316185$18(Audio316185 audio, AudioItem audioItem) {
		this.audio = audio;
		this.item = audioItem;
    }

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		this.audio.stopRefreshAnimation();
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.trackInfoScrollY = 0;
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
    }
}
