package com.dev.app.mohamed.fo2ad;

/**
 * Passes metadata for one item back to its owner. Errors never reach the user; they can only
 * record the page's url.
 */
final class Audio467751MetadataCallback implements MetadataHtmlTask.ItemCallback
{
    final Audio467751 owner;
    final AudioItem item;

    Audio467751MetadataCallback(Audio467751 o, AudioItem item)
    {
        owner = o;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata)
    {
        owner.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String url, int errorCode)
    {
        // Only these error codes keep the page's url
        switch (errorCode)
        {
            case -3:
            case -1:
                owner.lastBadHtml = url;
                break;
            // Other codes leave lastBadHtml as it was, so it may still hold the url of an earlier
            // failure.
            default:
                break;
        }
    }
}
