package com.dev.app.mohamed.fo2ad;

/**
 * Shows the info dialog from the item alone when no track info is available.
 */
final class Audio467754$18 implements Runnable {
    private final AudioItem item;
    private final Audio467754 audio;

    Audio467754$18(Audio467754 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog( 3 );

        Audio467754.access$5300( audio );
        // Unlike the track-info callback, access$5500 runs before the fields are set.
        Audio467754.access$5500( audio );

        // Initialize with text from the selected AudioItem.
        audio.dialogTitle = item.title;

        // No track info is available, so the info fields stay empty.
        audio.dialogArtist = "";
        audio.dialogAlbum = "";
        audio.dialogSummary = "";
        audio.dialogReview = "";

        audio.dialogDescription = item.description;
        Audio467754.access$5100( audio );
        audio.showingInfoDialog = true;

        // Show the dialog.
        audio.showDialog( 2 );
    }

}
