/*
 * Runnable that shows the track info dialog for an item when no lookup result exists. It closes
 * dialog 3 and the downloading dialog, hides the refresh button, takes title and description from
 * the item and leaves artist, album, year and shoutcast empty. Then it shows dialog 2.
 */
package com.dev.app.mohamed.fo2ad;

final class Audio467758ShowTrackInfoTask implements Runnable
{
	final Audio467758 audio;

	final AudioItem item;

	Audio467758ShowTrackInfoTask(final Audio467758 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// This matches Audio467758TrackInfoCallback with no track info. Here, though, the pending
		// item is cleared before the fields are filled.
		this.audio.removeDialog(3);
		this.audio.dismissDownloadingTrackInfoDialog();
		this.audio.hideRefreshButton();
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.setTrackInfoText();
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
