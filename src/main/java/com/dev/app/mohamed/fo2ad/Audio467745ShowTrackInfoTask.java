/*
 * Fills the owner's track-info fields from the item alone, keeping only its title and description,
 * then closes dialog 3 and opens dialog 2.
 */
package com.dev.app.mohamed.fo2ad;

/**
 * Shows track info without fetched details. Every field except title and description is blanked,
 * so stale values from an earlier track don't appear.
 */
final class Audio467745ShowTrackInfoTask implements Runnable {
  
  final Audio467745 owner;
  
  final AudioItem item;
  
  Audio467745ShowTrackInfoTask(Audio467745 root, AudioItem it) {
    owner = root;
    item = it;
  }

  @Override
  public final void run() {
    // Dialog 3 goes before dialog 2 opens, so the two never show together.
    owner.removeDialog(3);
    owner.dismissDownloadingTrackInfoDialog();
    owner.hideRefreshButton();
    
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    
    owner.setTrackInfoText();
    
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
};
