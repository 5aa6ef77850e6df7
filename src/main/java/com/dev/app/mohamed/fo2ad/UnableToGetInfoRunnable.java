/*
 * Dismisses dialog 3 on its Audio467745 owner, then shows a long toast saying track info could not
 * be fetched.
 */
package com.dev.app.mohamed.fo2ad;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable {
  
  final Audio467745 owner;
  
  UnableToGetInfoRunnable(Audio467745 root) {
    owner = root;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
};
