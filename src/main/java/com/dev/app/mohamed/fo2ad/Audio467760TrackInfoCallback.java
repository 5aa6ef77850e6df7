/*
 * Turns a lookup result for one item into the track info dialog of Audio467760. It writes every
 * trackInfo field of the activity and calls setTrackInfoText once all are set. Then it marks
 * showingTrackInfo, hides the refresh button and shows dialog 2. Since every field is assigned on
 * each call, nothing from an earlier track is left behind.
 */
package com.dev.app.mohamed.fo2ad;

final class Audio467760TrackInfoCallback implements ResultCallback {

		final Audio467760 activity;
		final AudioItem item;

		Audio467760TrackInfoCallback(Audio467760 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void onResult(TrackInfo trackinfo)
		{
			// Clears the previous dialog and its state before dialog 2 is shown with the new
			// values.
			activity.removeDialog(3);
			activity.dismissDownloadingTrackInfoDialog();
			activity.trackInfoTitle = item.title;
			// Without TrackInfo, artist, album and year become empty strings. Title and
			// description always come from the item.
			if(trackinfo != null)
			{
				activity.trackInfoArtist = trackinfo.artist;
				activity.trackInfoAlbum = trackinfo.album;
				activity.trackInfoYear = trackinfo.year;
			}
			else
			{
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
