/*
 * Passes the metadata result for one AudioItem to its Audio467745 owner, and stores the URL as
 * lastBadHtml for error codes -3 and -1.
 */
package com.dev.app.mohamed.fo2ad;

final class MetadataCallback implements MetadataHtmlTask.ItemCallback {
  
  final Audio467745 owner;

  final AudioItem item;

  MetadataCallback(Audio467745 root, AudioItem it) {
    owner = root;
    item = it;
  }

  @Override
  public final void onMetadata(final TrackMetadata metadata) {
    owner.showTrackInfo(item, metadata);
  }

  @Override
  public final void onError(final String url, final int errorCode) {
    if (errorCode == -3 || errorCode == -1) {
      owner.lastBadHtml = url;
    }
  }
}
