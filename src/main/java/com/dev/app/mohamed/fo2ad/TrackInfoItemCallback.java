/*
 * Passes the result of a metadata HTML request to the activity: metadata goes to showTrackInfo
 * with the stored item, and only error codes -3 and -1 record the url in lastBadHtml.
 */
package com.dev.app.mohamed.fo2ad;

final class TrackInfoItemCallback implements MetadataHtmlTask.ItemCallback {

	        final Audio467761 activity;
	        final AudioItem item;

	        TrackInfoItemCallback(Audio467761 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override public final void onMetadata(TrackMetadata metadata) {
		activity.showTrackInfo(item, metadata);
	}

	@Override public final void onError(String url, int errorCode) {
		// keep the url only for these two error codes
		switch (errorCode) {
		case -3:
		case -1:
			activity.lastBadHtml = url;
			break;
		}
	}
}
