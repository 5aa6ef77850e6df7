/*
 * Runs on every screen from Screens.all and checks the row menu's items for setting a track as
 * ringtone, notification or alarm sound. WRITE_EXTERNAL_STORAGE is granted before the screen
 * opens, and each test sets the write-settings app-op itself. PlayerStandIn records the
 * RINGTONE_SET and ERROR broadcasts, so a test can read which sound types the service reported and
 * can confirm that nothing was sent.
 */
package com.dev.app.mohamed.fo2ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;

import java.io.InputStream;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Setting a track as ringtone, notification or alarm sound from every playlist screen. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class RingtoneJobsTest extends ScreenCase {


  /**
   * The parameterized runner calls this once for each screen class.
   */
  public RingtoneJobsTest(final Class<?> type) {
    super(type);
  }


  /**
   * ScreenCase calls this hook before Screens.open, so the permission already holds when the
   * activity is created.
   */
  @Override
  void beforeOpen() {
    shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
  }

  @Before
  public void listen() {
    screen.media.listen(SetRingtoneService.RINGTONE_SET, SetRingtoneService.ERROR);
  }

  /** The host's answer to the write-settings screen. */
  private void allowWriteSettings(final boolean allowed) {
    // The op is set for this process's uid and this package. Refusal uses MODE_ERRORED.
    shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
        Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
  }

  @Test
  public void eachSoundTypeBecomesTheCopiedTrack() throws Exception {
    allowWriteSettings(true);
    // Each pair is a menu group id and the RingtoneManager type that group sets.
    final int[][] groupsAndTypes = {{1, RingtoneManager.TYPE_RINGTONE}, {2, RingtoneManager.TYPE_NOTIFICATION}, {3, RingtoneManager.TYPE_ALARM}};
    for (final int[] groupAndType : groupsAndTypes) {
      screen.pick(Screens.ASSET, groupAndType[0]);
      // Each default sound is read back in full. 4044 bytes means it is the copied asset track,
      // not an empty or partial file.
      final Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, groupAndType[1]);
      final InputStream copy = app.getContentResolver().openInputStream(sound);
      int length = 0;
      while (copy.read() != -1) {
        length++;
      }
      copy.close();
      assertEquals(4044, length);
    }
    // The extras are the RingtoneManager values of TYPE_RINGTONE, TYPE_NOTIFICATION and
    // TYPE_ALARM, as strings, in the order picked.
    assertEquals(Arrays.asList("1", "2", "4"), screen.media.extras(SetRingtoneService.RINGTONE_SET, SetRingtoneService.EXTRA_RINGTONE_TYPE));
  }

  @Test
  public void withoutWriteSettingsTheSystemScreenIsOpenedForThisApp() throws Exception {
    allowWriteSettings(false);
    // Group 2 (notification) is picked on the remote-file row while the op is refused; the
    // positive button of the dialog then asks for the setting.
    screen.pick(Screens.URL, 2);
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // run lets the screen act on the click and start the settings screen for a result.
    screen.run();
    final Intent settings = shadowOf(screen.activity).getNextStartedActivityForResult().intent;
    assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
    // The data names this app's package, so the system screen opens for this app and not a general
    // list.
    assertEquals("package:com.dev.app.mohamed.fo2ad", settings.getDataString());

    // The op is allowed before the result is delivered, as the system screen would leave it; the
    // second run then lets the job finish.
    allowWriteSettings(true);
    shadowOf(screen.activity).receiveResult(settings, Activity.RESULT_OK, null);
    screen.run();
    assertEquals(Arrays.asList("2"), screen.media.extras(SetRingtoneService.RINGTONE_SET, SetRingtoneService.EXTRA_RINGTONE_TYPE));
    assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
  }

  @Test
  public void aStreamIsRefused() throws Exception {
    allowWriteSettings(true);
    // Group 3 (alarm) on the live-stream row must stop at a toast, and no broadcast at all may
    // reach PlayerStandIn.
    screen.pick(Screens.STREAM, 3);
    assertEquals("Unable to set a live stream as alarm sound", ShadowToast.getTextOfLatestToast());
    assertTrue(screen.media.received.isEmpty());
  }
}
