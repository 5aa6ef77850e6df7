/*
 * Shows an item's track-info dialog without looked-up details: it closes dialog 3, clears the
 * screen's lookup state, keeps only the title and description, and opens dialog 2.
 */
package com.dev.app.mohamed.fo2ad;

final class Audio467753ShowTrackInfoTask implements Runnable {
    final AudioItem item;
    final Audio467753 audio;

    Audio467753ShowTrackInfoTask(Audio467753 _audio, AudioItem _item) {
        audio = _audio;
        item = _item;
    }

    @Override
    public final void run() {
        // removeDialog discards dialog 3 instead of only dismissing it, so a later request builds
        // it afresh.
        audio.removeDialog(3);

        audio.dismissDownloadingTrackInfoDialog();
        // Buttons are updated before showingTrackInfo is set, unlike Audio467753TrackInfoCallback.
        audio.hideRefreshButton();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.setTrackInfoText();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
