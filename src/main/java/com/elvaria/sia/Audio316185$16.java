/*
 * Callback for a track-info lookup: a result goes to showTrackInfo with its item, and error codes
 * -1 and -3 keep the returned HTML in lastBadHtml.
 */
package com.elvaria.sia;

final class Audio316185$16 implements InfoLoadTask.InfoTaskCallback {
	final Audio316185 audio;
	final AudioItem item;

	Audio316185$16(Audio316185 audio, AudioItem audioItem) {
		this.audio = audio;
		this.item = audioItem;
	}

	@Override
	public final void onLoadingResult(InfoLoadTask.InfoTaskResult info) {
		this.audio.showTrackInfo(this.item, info.status);
	}

	public final void onError(String html, int code) {
		switch (code) {
		case -3:
		case -1:
			this.audio.lastBadHtml = html;
			break;
		default:
			break;
		}
	}
}
