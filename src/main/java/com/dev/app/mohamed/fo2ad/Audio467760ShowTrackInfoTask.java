/*
 * Runnable that opens the track info dialog of Audio467760 from an item alone. Dialog 3 and the
 * downloading dialog are closed, and title and description come from the item. Artist, album, year
 * and shoutcast are set to empty strings, and dialog 2 is shown.
 */
package com.dev.app.mohamed.fo2ad;

final class Audio467760ShowTrackInfoTask implements Runnable {

		final Audio467760 activity;
		final AudioItem item;

		Audio467760ShowTrackInfoTask(Audio467760 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void run()
		{
			// Same result as the null-TrackInfo path of Audio467760TrackInfoCallback, except the
			// refresh button is hidden before the fields are filled.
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
