/*
 * Handles the lookup result for one item on Audio467754, whose trackInfo fields feed the info
 * dialog. The item always supplies title and description. A non-null result supplies artist, album
 * and year; without one these are blanked. After that the text is refreshed, showingTrackInfo is
 * set, the refresh button is hidden and dialog 2 is shown.
 */
package com.dev.app.mohamed.fo2ad;

final class Audio467754TrackInfoCallback implements ResultCallback {
    private final AudioItem item;
    private final Audio467754 audio;

    Audio467754TrackInfoCallback(Audio467754 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Fills the info dialog fields from the item and, when present, the track info. It then
     * removes dialog 3 and shows dialog 2.
     */
    @Override
    public final void onResult( TrackInfo result ) {
        audio.removeDialog( 3 );

        audio.dismissDownloadingTrackInfoDialog();

        // Initialize with text from the selected AudioItem.
        audio.trackInfoTitle = item.title;

        // Fill in track info if available.
        if ( result != null ) {
            // The result's strings are copied as they are, so a null artist, album or year inside
            // a non-null result reaches the activity unchanged.
            audio.trackInfoArtist = result.artist;
            audio.trackInfoAlbum = result.album;
            audio.trackInfoYear = result.year;
        }
        else {
            // Empty strings rather than null, so the fields always hold text.
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }

        // Always cleared; track info never supplies a review.
        audio.trackInfoShoutcast = "";

        audio.trackInfoDescription = item.description;
        audio.setTrackInfoText();
        audio.showingTrackInfo = true;
        audio.hideRefreshButton();

        // Show the dialog.
        audio.showDialog( 2 );
    }

}
