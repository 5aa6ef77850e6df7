package com.dev.app.mohamed.fo2ad;

final class TrackInfoResultCallback implements ResultCallback {
    final AudioItem item;
    final Audio467753 audio;

    TrackInfoResultCallback(Audio467753 _audio, AudioItem _item) {
        audio = _audio;
        item = _item;
    }

    @Override
    public final void onResult(TrackInfo trackInfo) {
        audio.removeDialog(3);

        Audio467753.clearTrackInfo(audio);

        audio.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year left blank.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        Audio467753.updateTrackInfoViews(audio);
        // Set before updateTrackInfoButtons runs here.
        audio.showingTrackInfo = true;
        Audio467753.updateTrackInfoButtons(audio);
        audio.showDialog(2);
    }
}
