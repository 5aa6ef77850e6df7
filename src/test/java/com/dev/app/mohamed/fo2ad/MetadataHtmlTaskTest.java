/*
 * Runs MetadataHtmlTask against the local server and records every callback in order, checking
 * that a page it cannot read and a page it cannot reach each report an error code and then an
 * empty TrackMetadata.
 */
package com.dev.app.mohamed.fo2ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A stream's status page that cannot be read, or reached, is reported as bad, then shown empty. */
@RunWith(RobolectricTestRunner.class)
public class MetadataHtmlTaskTest {

  /**
   * Errors are stored as "url code" strings and metadata as the object itself, so order and kind
   * can both be checked.
   */
  private final List<Object> reports = new ArrayList<Object>();

  private void lookUp(final String stream) throws Exception {
    new MetadataHtmlTask(new MetadataHtmlTask.ItemCallback() {
      @Override
      public void onMetadata(final TrackMetadata m) {
        reports.add(m);
      }

      @Override
      public void onError(final String url, final int errorCode) {
        reports.add(url + " " + errorCode);
      }
    }).execute(stream);
    // Each lookup yields two reports, the error and then the empty metadata; await keeps the
    // looper moving so the task's results are delivered.
    HostServices.await(() -> reports.size() >= 2);
  }

  @Test
  public void unreadableAndUnreachablePagesAreErrors() throws Exception {
    final MediaServer server = MediaServer.start(MediaServer.PORT);
    try {
      lookUp("http://localhost:8089/bad/stream");
    }
    finally {
      server.stop();
    }
    assertEquals("http://localhost:8089/bad/stream -1", reports.get(0));
    assertSame(TrackMetadata.empty(), reports.get(1));

    reports.clear();
    // This lookup runs after the server was stopped, and it reports a different code, -3, than the
    // unreadable page, -1.
    lookUp("http://localhost:8089/stream");
    assertEquals("http://localhost:8089/stream -3", reports.get(0));
    // assertSame holds because empty() returns one shared instance.
    assertSame(TrackMetadata.empty(), reports.get(1));
  }
}
