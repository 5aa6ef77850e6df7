/*
 * Routes the outcome of a MetadataHtmlTask for one item back to Audio467754. Loaded metadata goes
 * to showTrackInfo together with that item, and an error with code -3 or -1 records the failing
 * url in lastBadHtml.
 */
package com.dev.app.mohamed.fo2ad;

/**
 * Bound to one item, so loaded metadata is handed on together with that item.
 */
final class Audio467754MetadataCallback implements MetadataHtmlTask.ItemCallback {
    private final AudioItem item;
    private final Audio467754 audio;

    Audio467754MetadataCallback(Audio467754 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata( TrackMetadata result ) {
        audio.showTrackInfo( item, result );
    }

    @Override
    public final void onError( String url, int errorCode ) {
        // Only source types -3 and -1 update lastBadHtml.
        if ( errorCode != -3 && errorCode != -1 ) {
            return;
        }
        audio.lastBadHtml = url;
    }

}
