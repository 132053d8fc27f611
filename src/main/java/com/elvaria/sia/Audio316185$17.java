/*
 * Fills the track-info fields from a finished lookup, then opens dialog 2 after removing dialog 3
 * and stopping the refresh animation; title and description always come from the item.
 */
package com.elvaria.sia;

final class Audio316185$17 implements InfoLoadTask.InfoTaskCallback {
	final Audio316185 audio;
	final AudioItem item;
	
	Audio316185$17(Audio316185 audio, AudioItem audioItem) {
		this.audio = audio;
		this.item = audioItem;
    }

	@Override
	public final void onLoadingResult(InfoLoadTask.InfoTaskResult result) {
		this.audio.removeDialog(3);
		this.audio.stopRefreshAnimation();
		this.audio.trackInfoTitle = this.item.title;
		// A null result leaves artist, album and year as empty strings rather than null.
		if (result != null) {
			this.audio.trackInfoArtist = result.artist;
			this.audio.trackInfoAlbum = result.album;
			this.audio.trackInfoYear = result.year;
        }
        else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.trackInfoScrollY = 0;
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
    }
}
