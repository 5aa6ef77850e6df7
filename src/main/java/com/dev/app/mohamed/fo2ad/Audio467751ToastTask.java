/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast, using the owner
 * as the toast's context.
 */
package com.dev.app.mohamed.fo2ad;

import android.widget.Toast;

final class Audio467751ToastTask implements Runnable
{
    final Audio467751 owner;

    Audio467751ToastTask(Audio467751 o)
    {
        owner = o;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
