/*
 * Runnable for a failed track info lookup: it removes dialog 3, then shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.dev.app.mohamed.fo2ad;

import android.widget.Toast;

final class Audio467753ToastTask implements Runnable {
    final Audio467753 audio;

    Audio467753ToastTask(Audio467753 _audio) { audio = _audio; }

    @Override
    public final void run() {
        audio.removeDialog(3);

        Toast.makeText(
            audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG
        ).show();
    }
}
