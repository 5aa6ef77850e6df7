package com.dev.app.mohamed.fo2ad;

final class TrackInfoResultCallback implements TrackInfoListener {
  
  final Audio467745 owner;
  
  final AudioItem item;
  
  TrackInfoResultCallback(Audio467745 root, AudioItem it) {
    owner = root;
    item = it;
  }

  /**
   * Dialog 3 is removed before dialog 2 opens, so both never show at once.
   */
  @Override
  public final void onTrackInfo(final TrackInfo docInfo) {
    owner.removeDialog(3);
    owner.dumpAudioInfo();
    
    owner.trackInfoTitle = item.title;
    
    // A null result blanks artist, album and year, so values from a previous track are not shown.
    if (null != docInfo) {
      owner.trackInfoArtist = docInfo.artist;
      owner.trackInfoAlbum = docInfo.album;
      owner.trackInfoYear = docInfo.year;
    }
    else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    // Always cleared, whatever the result.
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    
    owner.readImageInfo();
    
    owner.showingTrackInfo = true;
    owner.logTrackListScrollPos();
    owner.showDialog(2);
  }
}
