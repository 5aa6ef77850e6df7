/*
 * Runnable for a failed track info lookup on Audio467760: it closes dialog 3, then shows the
 * unable_to_get_track_info string in a long toast.
 */
package com.dev.app.mohamed.fo2ad;

import android.widget.Toast;

final class Audio467760ToastTask implements Runnable {

		final Audio467760 activity;

		Audio467760ToastTask(Audio467760 activity) {
			this.activity = activity;
		}

		@Override
		public final void run()
		{
			activity.removeDialog(3);
			// No track info fields change here.
			Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}

	}
