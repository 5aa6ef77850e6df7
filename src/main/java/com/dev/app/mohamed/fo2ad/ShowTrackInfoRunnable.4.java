package com.dev.app.mohamed.fo2ad;

/**
 * Shows track info built from the item alone, with artist, album, year and shoutcast cleared.
 */
final class ShowTrackInfoRunnable implements Runnable {

			final Audio467761 activity;
		        final AudioItem item;

	ShowTrackInfoRunnable(Audio467761 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override public final void run() {
		activity.removeDialog(3);
		activity.releaseDialogWakeLock();
		// Released and reacquired, so exactly one dialog wake lock is held while showing.
		activity.acquireDialogWakeLock();

		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.buildTrackInfoMessage();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
   }
