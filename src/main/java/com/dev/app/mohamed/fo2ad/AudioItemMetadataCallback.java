/*
 * Passes fetched metadata for one item to showTrackInfo on the given audio object, and on error
 * codes -3 or -1 stores the failing URL in its lastBadHtml.
 */
package com.dev.app.mohamed.fo2ad;

final class AudioItemMetadataCallback implements MetadataHtmlTask.ItemCallback {
    final AudioItem item;
    final Audio467753 audio;

    AudioItemMetadataCallback(Audio467753 _audio, AudioItem _item) {
        audio = _audio;
        item = _item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        audio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only codes -3 and -1 record the page. Any other code leaves lastBadHtml unchanged.
        switch(errorCode) {
        case -3:
        case -1:
            break;
        default:
            return;
        }

        audio.lastBadHtml = url;
    }
}
