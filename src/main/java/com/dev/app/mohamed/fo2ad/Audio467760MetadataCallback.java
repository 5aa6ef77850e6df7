/*
 * Callback of a MetadataHtmlTask bound to one item of Audio467760. Loaded metadata is handed with
 * that item to showTrackInfo, and an error with code -3 or -1 stores the failing url in the
 * activity's lastBadHtml.
 */
package com.dev.app.mohamed.fo2ad;

final class Audio467760MetadataCallback implements MetadataHtmlTask.ItemCallback {

		/**
		 * Holds the activity and the item this callback was made for; onMetadata hands both to
		 * showTrackInfo.
		 */
		final Audio467760 activity;
		final AudioItem item;

		Audio467760MetadataCallback(Audio467760 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void onMetadata(TrackMetadata trackmetadata)
		{
			activity.showTrackInfo(item, trackmetadata);
		}

		// Only error statuses -3 and -1 remember the failing page
		@Override
		public final void onError(String url, int errorCode)
		{
			// Any other status leaves lastBadHtml unchanged.
			if (errorCode == -3)
			{
				activity.lastBadHtml = url;
			}
			else if (errorCode == -1)
			{
				// Both codes lead to the same assignment, so a later error of either kind
				// overwrites the url stored earlier.
				activity.lastBadHtml = url;
			}
		}
	}
