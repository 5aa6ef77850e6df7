/*
 * Opens the track-info dialog for one item when no looked-up details are used. It closes dialog 3
 * and the downloading dialog, fills in only the item's title and description, and then shows
 * dialog 2.
 */
package com.dev.app.mohamed.fo2ad;

final class Audio467748ShowTrackInfoTask implements Runnable
{
    final Audio467748 owner;
    final AudioItem item;

    Audio467748ShowTrackInfoTask(Audio467748 o, AudioItem item)
    {
        owner = o;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.dismissDownloadingTrackInfoDialog();
        owner.hideRefreshButton();
        owner.trackInfoTitle = item.title;
        // These fields are blanked so that values left over from an earlier item never appear.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // This is called only after all six trackInfo fields have been assigned for this item.
        owner.setTrackInfoText();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
