/*
 * Callback bound to one item that builds the track info dialog of Audio467758 from a lookup
 * result. It first closes dialog 3 and the downloading dialog. It takes title and description from
 * the item, and artist, album and year from the result when there is one; shoutcast is always
 * emptied. It ends by marking showingTrackInfo, hiding the refresh button and showing dialog 2.
 */
package com.dev.app.mohamed.fo2ad;

final class Audio467758TrackInfoCallback implements ResultCallback
{
	final Audio467758 audio;

	final AudioItem item;

	Audio467758TrackInfoCallback(final Audio467758 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(final TrackInfo trackInfo)
	{
		this.audio.removeDialog(3);
		this.audio.dismissDownloadingTrackInfoDialog();
		this.audio.trackInfoTitle = this.item.title;
		// When trackInfo is null, artist, album and year are blanked. This keeps values from an
		// earlier track from showing.
		if (trackInfo != null)
		{
			this.audio.trackInfoArtist = trackInfo.artist;
			this.audio.trackInfoAlbum = trackInfo.album;
			this.audio.trackInfoYear = trackInfo.year;
		}
		else
		{
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		// All fields are set before the text is reset and dialog 2 opens, so the dialog reads the
		// new values.
		this.audio.setTrackInfoText();
		this.audio.showingTrackInfo = true;
		this.audio.hideRefreshButton();
		this.audio.showDialog(2);
	}
}
