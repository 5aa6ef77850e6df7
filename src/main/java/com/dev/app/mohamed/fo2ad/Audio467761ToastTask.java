/*
 * Runnable for Audio467761 that, after a failed lookup, closes dialog 3 and shows a long toast
 * while leaving every track info field as it was.
 */
package com.dev.app.mohamed.fo2ad;

import android.widget.Toast;

/**
 * Removes the dialog and shows a toast that track info could not be retrieved.
 */
final class Audio467761ToastTask implements Runnable {


	        final Audio467761 activity;

			Audio467761ToastTask(Audio467761 activity) {
		this.activity = activity;
	}

	@Override public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
