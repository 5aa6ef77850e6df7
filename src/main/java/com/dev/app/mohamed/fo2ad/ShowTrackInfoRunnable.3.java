package com.dev.app.mohamed.fo2ad;

final class ShowTrackInfoRunnable implements Runnable
{
	final Audio467758 audio;

	final AudioItem item;

	ShowTrackInfoRunnable(final Audio467758 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// This matches TrackInfoResultCallback with no track info. Here, though, the footer
		// message is shown before the fields are filled.
		this.audio.removeDialog(3);
		this.audio.showPlayNextToast();
		this.audio.showTrackInfoFooterMessage();
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.loadTrackInfoLabels();
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
