package com.dev.app.mohamed.fo2ad;

import android.widget.Toast;

final class Audio467760$19 implements Runnable {

		final Audio467760 activity;

		Audio467760$19(Audio467760 xmonitor) {
			super();
			activity = xmonitor;
		}

		@Override
		public final void run()
		{
			activity.removeDialog(3);
			// No track info fields change here. 1 is Toast.LENGTH_LONG.
			Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
		}

	}
