package com.dev.app.mohamed.fo2ad;

final class TrackInfoResultCallback implements ResultCallback {

		        final Audio467761 activity;
		        final AudioItem item;

		        TrackInfoResultCallback(Audio467761 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		/**
		 * A null trackInfo leaves artist, album and year empty. The title and description always
		 * come from the item, and shoutcast is always cleared.
		 */
		@Override public final void onResult(final TrackInfo trackInfo) {
			activity.removeDialog(3);
			activity.releaseDialogWakeLock();

			activity.trackInfoTitle = item.title;
			if (trackInfo != null) {
				activity.trackInfoArtist = trackInfo.artist;
				activity.trackInfoAlbum = trackInfo.album;
				activity.trackInfoYear = trackInfo.year;
			} else {
				activity.trackInfoArtist = "";
				activity.trackInfoAlbum = "";
				activity.trackInfoYear = "";
			}
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.description;
			activity.buildTrackInfoMessage();
			activity.showingTrackInfo = true;
			// The wake lock is released above and acquired again just before the dialog shows.
			activity.acquireDialogWakeLock();
			activity.showDialog(2);
		}
	}
