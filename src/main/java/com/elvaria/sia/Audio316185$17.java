package com.elvaria.sia;

final class Audio316185$17 implements TrackInfoCallback {
	final Audio316185 audio;
	final AudioItem item;
	
	Audio316185$17(Audio316185 audio31613, AudioItem audioItem) {
		this.audio = audio31613;
		this.item = audioItem;
    }

	@Override
	public final void onTrackInfoFetched(TrackInfoResult result) {
		this.audio.removeDialog(3);
		Audio316185.access$5100(this.audio);
		this.audio.trackInfoTitle = this.item.title;
		// A null result still opens dialog 2, with artist, album and year set to empty strings.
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
		Audio316185.access$4900(this.audio);
		this.audio.showingTrackInfo = true;
		Audio316185.access$5300(this.audio);
		// Opened only after every trackInfo field is set.
		this.audio.showDialog(2);
    }
}
