/*
 * Callback that passes a track-info load status to the owner and, for fetch errors with response
 * code -1 or -3, keeps the returned HTML in the owner's lastBadHtml.
 */
package com.elvaria.sia;

final class Audio316186$16 implements InfoLoadTask.InfoTaskCallback {
	final Audio316186 owner;
	final AudioItem item;
	
	Audio316186$16(final Audio316186 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

 	@Override
 	public final void onLoadingResult(final InfoLoadTask.InfoTaskResult result) {
		owner.onTrackInfoLoaded(item, result.status);
	}

	public final void onFetchError(final String html, final int responseCode) {
		switch (responseCode) {
		case -3:
		case -1:
			owner.lastBadHtml = html;
			break;
		default:
			break;
		}
	}
}
