/*
 * Runnable for Audio467761, used when there is no lookup result. It closes dialog 3 and the
 * downloading dialog and hides the refresh button before writing the fields. Then it refreshes the
 * text, marks showingTrackInfo and shows dialog 2.
 */
package com.dev.app.mohamed.fo2ad;

/**
 * Shows track info built from the item alone, with artist, album, year and shoutcast cleared.
 */
final class Audio467761ShowTrackInfoTask implements Runnable {

			final Audio467761 activity;
		        final AudioItem item;

	Audio467761ShowTrackInfoTask(Audio467761 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override public final void run() {
		activity.removeDialog(3);
		activity.dismissDownloadingTrackInfoDialog();
		activity.hideRefreshButton();

		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.setTrackInfoText();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
   }
