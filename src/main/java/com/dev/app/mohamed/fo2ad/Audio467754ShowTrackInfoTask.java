/*
 * Runnable that opens the track info dialog for an item without any lookup result. It closes
 * dialog 3 and the downloading dialog, hides the refresh button and fills title and description
 * from the item. It then blanks the other fields and shows dialog 2.
 */
package com.dev.app.mohamed.fo2ad;

/**
 * Shows the info dialog from the item alone when no track info is available.
 */
final class Audio467754ShowTrackInfoTask implements Runnable {
    private final AudioItem item;
    private final Audio467754 audio;

    Audio467754ShowTrackInfoTask(Audio467754 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog( 3 );

        audio.dismissDownloadingTrackInfoDialog();
        // Unlike the track-info callback, hideRefreshButton runs before the fields are set.
        audio.hideRefreshButton();

        // Initialize with text from the selected AudioItem.
        audio.trackInfoTitle = item.title;

        // No track info is available, so the info fields stay empty.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";

        audio.trackInfoDescription = item.description;
        audio.setTrackInfoText();
        // showingTrackInfo is already true when showDialog(2) runs, so the flag holds by the time
        // the dialog appears.
        audio.showingTrackInfo = true;

        // Show the dialog.
        audio.showDialog( 2 );
    }

}
