package com.dev.app.mohamed.fo2ad;

final class ShowTrackInfoRunnable implements Runnable {
    final AudioItem item;
    final Audio467753 audio;

    ShowTrackInfoRunnable(Audio467753 _audio, AudioItem _item) {
        audio = _audio;
        item = _item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);

        Audio467753.clearTrackInfo(audio);
        // Buttons are updated before showingTrackInfo is set, unlike TrackInfoResultCallback.
        Audio467753.updateTrackInfoButtons(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio467753.updateTrackInfoViews(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
