/*
 * Callback bound to one item that fills the track info fields of Audio467761 from a lookup result
 * and opens dialog 2. Dialog 3 and the downloading dialog are closed first. setTrackInfoText runs
 * only after every field has been assigned, so it sees this item's values rather than the previous
 * one's.
 */
package com.dev.app.mohamed.fo2ad;

final class Audio467761TrackInfoCallback implements ResultCallback {

		        final Audio467761 activity;
		        final AudioItem item;

		        Audio467761TrackInfoCallback(Audio467761 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		/**
		 * A null trackInfo leaves artist, album and year empty. The title and description always
		 * come from the item, and shoutcast is always cleared.
		 */
		@Override public final void onResult(final TrackInfo trackInfo) {
			activity.removeDialog(3);
			activity.dismissDownloadingTrackInfoDialog();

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
			activity.setTrackInfoText();
			activity.showingTrackInfo = true;
			activity.hideRefreshButton();
			activity.showDialog(2);
		}
	}
