/*
 * Receives a track-info lookup result for one item and shows it. It closes dialogs 3 and the
 * downloading dialog, fills the owner's trackInfo fields from the result and the item, builds the
 * text and opens dialog 2.
 */
package com.dev.app.mohamed.fo2ad;

final class Audio467748TrackInfoCallback implements ResultCallback
{
    final Audio467748 owner;
    final AudioItem item;

    Audio467748TrackInfoCallback(Audio467748 o, AudioItem item)
    {
        owner = o;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        owner.dismissDownloadingTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, with blank artist, album and year, so the user
        // still sees the item's title and description.
        if (trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.setTrackInfoText();
        owner.showingTrackInfo = true;
        owner.hideRefreshButton();
        owner.showDialog(2);
    }
}
