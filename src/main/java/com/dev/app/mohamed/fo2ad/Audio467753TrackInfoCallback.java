/*
 * Takes a lookup result for one item and turns it into the track info dialog. It closes dialog 3
 * and the downloading dialog, takes title and description from the item, and takes artist, album
 * and year from the result. It then clears the shoutcast field, refreshes the text and shows
 * dialog 2.
 */
package com.dev.app.mohamed.fo2ad;

final class Audio467753TrackInfoCallback implements ResultCallback {
    final AudioItem item;
    final Audio467753 audio;

    Audio467753TrackInfoCallback(Audio467753 _audio, AudioItem _item) {
        audio = _audio;
        item = _item;
    }

    @Override
    public final void onResult(TrackInfo trackInfo) {
        audio.removeDialog(3);

        audio.dismissDownloadingTrackInfoDialog();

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

        // setTrackInfoText runs only after every field is assigned, so it sees this item's values
        // rather than a previous track's.
        audio.setTrackInfoText();
        // Set before updateTrackInfoButtons runs here.
        audio.showingTrackInfo = true;
        audio.hideRefreshButton();
        audio.showDialog(2);
    }
}
