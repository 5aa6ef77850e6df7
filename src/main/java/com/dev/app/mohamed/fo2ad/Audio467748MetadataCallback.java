package com.dev.app.mohamed.fo2ad;

/**
 * Passes metadata for one item back to its owner. Errors never reach the user; they can only
 * record the returned HTML.
 */
final class Audio467748MetadataCallback implements MetadataHtmlTask.ItemCallback
{
    final Audio467748 owner;
    final AudioItem item;

    Audio467748MetadataCallback(Audio467748 o, AudioItem item)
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
    public final void onError(String metadataHtml, int result)
    {
        // Only these result codes keep the returned HTML
        switch (result)
        {
            case -3:
            case -1:
                owner.lastBadHtml = metadataHtml;
                break;
            // Other codes leave lastBadHtml as it was, so it may still hold HTML from an earlier
            // failure.
            default:
                break;
        }
    }
}
