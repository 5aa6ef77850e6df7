/*
 * Takes a tag lookup's result for one item and shows it in the owner's track-info dialog. The item
 * gives the title and description, the result gives artist, album and year, and everything else is
 * blanked before dialog 2 opens.
 */
package com.dev.app.mohamed.fo2ad;

/**
 * Holds the owner screen and the item the lookup was started for, so the result is shown under
 * that item's title.
 */
final class Audio467745TrackInfoCallback implements ResultCallback {
  
  final Audio467745 owner;
  
  final AudioItem item;
  
  Audio467745TrackInfoCallback(Audio467745 root, AudioItem it) {
    owner = root;
    item = it;
  }

  /**
   * Dialog 3 is removed before dialog 2 opens, so both never show at once.
   */
  @Override
  public final void onResult(final TrackInfo trackInfo) {
    owner.removeDialog(3);
    owner.dismissDownloadingTrackInfoDialog();
    
    owner.trackInfoTitle = item.title;
    
    // A null result blanks artist, album and year, so values from a previous track are not shown.
    if (null != trackInfo) {
      owner.trackInfoArtist = trackInfo.artist;
      owner.trackInfoAlbum = trackInfo.album;
      owner.trackInfoYear = trackInfo.year;
    }
    else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    // Always cleared, whatever the result.
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    
    owner.setTrackInfoText();
    
    owner.showingTrackInfo = true;
    owner.hideRefreshButton();
    owner.showDialog(2);
  }
}
