package com.dev.app.mohamed.fo2ad;

final class Audio467754$17 implements ResultCallback {
    private final AudioItem item;
    private final Audio467754 audio;

    Audio467754$17(Audio467754 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Fills the info dialog fields from the item and, when present, the track info. It then
     * removes dialog 3 and shows dialog 2.
     */
    @Override
    public final void onTrackInfoLoaded( TrackInfo result ) {
        audio.removeDialog( 3 );

        Audio467754.access$5300( audio );

        // Initialize with text from the selected AudioItem.
        audio.dialogTitle = item.title;

        // Fill in track info if available.
        if ( result != null ) {
            audio.dialogArtist = result.artist;
            audio.dialogAlbum = result.album;
            audio.dialogSummary = result.summary;
        }
        else {
            // Empty strings rather than null, so the fields always hold text.
            audio.dialogArtist = "";
            audio.dialogAlbum = "";
            audio.dialogSummary = "";
        }

        // Always cleared; track info never supplies a review.
        audio.dialogReview = "";

        audio.dialogDescription = item.description;
        Audio467754.access$5100( audio );
        audio.showingInfoDialog = true;
        Audio467754.access$5500( audio );

        // Show the dialog.
        audio.showDialog( 2 );
    }

}
