/*
 * Runnable run when a track info lookup for Audio467758 fails; it changes no track info field and
 * only shows the failure toast.
 */
package com.dev.app.mohamed.fo2ad;

import android.widget.Toast;

final class Audio467758ToastTask implements Runnable
{
	final Audio467758 audio;

	Audio467758ToastTask(final Audio467758 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		// Closes dialog 3 before showing the failure toast, as the success paths do.
		this.audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
