package com.dev.app.mohamed.fo2ad;

final class TrackMetadataCallback implements MetadataHtmlTask.ItemCallback
{
	final Audio467758 audio;

	final AudioItem item;

	TrackMetadataCallback(final Audio467758 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(final TrackMetadata result)
	{
		this.audio.showTrackInfo(this.item, result);
	}

	@Override
	public final void onError(final String url, final int errorCode)
	{
		// Only codes -3 and -1 store the url in lastBadHtml. Other codes are ignored.
		switch (errorCode)
		{
		case -3:
		case -1:
			this.audio.lastBadHtml = url;
			break;
		}
	}
}
