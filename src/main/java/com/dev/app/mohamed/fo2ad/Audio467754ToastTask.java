/*
 * Runnable for a failed track info lookup on Audio467754: it closes dialog 3 and shows the
 * unable_to_get_track_info string in a long toast.
 */
package com.dev.app.mohamed.fo2ad;

import android.widget.Toast;

final class Audio467754ToastTask implements Runnable {
    private final Audio467754 audio;

    Audio467754ToastTask(Audio467754 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog( 3 );
        // Removes dialog 3 first.
        Toast.makeText( audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
    }

}
