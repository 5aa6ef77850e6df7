/*
 * Serves every path from one handler bound to loopback: handle picks a fixed body by path, and
 * send writes it, in pieces when slow is set.
 */
package com.dev.app.mohamed.fo2ad;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * STAND-IN for the remote media hosts the sample playlists point at (http://localhost:8089/...).
 * A small local HTTP server of this project's own code, on loopback only:
 * <ul>
 * <li>{@code /audio/NAME.wav}: a generated tone (audio/wav);</li>
 * <li>{@code /list.m3u}: an M3U list of two of those files;</li>
 * <li>{@code /stream} and {@code /bad/stream}: live-stream stand-ins (the tone, sent once);</li>
 * <li>{@code /7.html}: a Shoutcast-style status page (current listeners, status, peak, max,
 * unique, bitrate, song title); {@code /bad/7.html} is a page without those figures;</li>
 * <li>{@code /page.html}: an HTML page, for refused downloads.</li>
 * </ul>
 * While {@link #slow} is set, each of these comes slowly, in small pieces over a few seconds.
 * Run it with {@code java -cp target/classes com.dev.app.mohamed.fo2ad.MediaServer [port]}.
 */
public final class MediaServer implements HttpHandler {

  public static final int PORT = 8089;

  private final HttpServer server;

  /** Serve everything slowly, like a poor connection. */
  public volatile boolean slow;

  /** How many status pages were served, so a caller can see whether a page was fetched again. */
  public final AtomicInteger statusPagesServed = new AtomicInteger();

  private MediaServer(final int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", this);
    server.start();
  }

  public static MediaServer start(final int port) throws IOException {
    return new MediaServer(port);
  }

  public void stop() {
    server.stop(0);
  }

  public static void main(final String[] args) throws IOException {
    final int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
    start(port);
    System.out.println("Media stand-in on http://localhost:" + port + "/");
  }

  @Override
  public void handle(final HttpExchange exchange) throws IOException {
    final String path = exchange.getRequestURI().getPath();
    try {
      if (path.matches("/audio/[\\w-]+\\.wav")) {
        send(exchange, "audio/wav", tone(path.hashCode()));
      }
      else if (path.equals("/stream") || path.equals("/bad/stream")) {
        send(exchange, "audio/wav", tone(path.hashCode()));
      }
      else if (path.equals("/list.m3u")) {
        send(exchange, "audio/x-mpegurl", text("#EXTM3U\n#EXTINF:-1,Listed track one\n/audio/listed1.wav\n"
            + "#EXTINF:-1,Listed track two\n/audio/listed2.wav\n"));
      }
      else if (path.equals("/7.html")) {
        statusPagesServed.incrementAndGet();
        send(exchange, "text/html", text("<html><body>3,1,12,100,7,128,Stand-in Artist - Live Song</body></html>"));
      }
      else if (path.equals("/bad/7.html")) {
        statusPagesServed.incrementAndGet();
        send(exchange, "text/html", text("<html><body>Server status unavailable</body></html>"));
      }
      else if (path.equals("/page.html")) {
        send(exchange, "text/html", text("<html><body>Not audio</body></html>"));
      }
      else {
        // Unknown paths get a 404 with no body, and the finally block still closes the exchange.
        exchange.sendResponseHeaders(404, -1);
      }
    }
    finally {
      exchange.close();
    }
  }

  private static byte[] text(final String s) {
    return s.getBytes(StandardCharsets.UTF_8);
  }

  private void send(final HttpExchange exchange, final String type, final byte[] body) throws IOException {
    final boolean slowly = slow;
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(200, body.length);
    final OutputStream out = exchange.getResponseBody();
    // When slow is set, a piece is a quarter of the body plus one, capped at 512. A 100-byte page
    // goes as four 26-byte pieces with 100 ms pauses.
    final int piece = slowly ? Math.min(512, body.length / 4 + 1) : body.length;
    for (int offset = 0; offset < body.length; offset += piece) {
      out.write(body, offset, Math.min(piece, body.length - offset));
      out.flush();
      if (slowly) {
        try {
          Thread.sleep(100);
        }
        catch (final InterruptedException e) {
          Thread.currentThread().interrupt();
          return;
        }
      }
    }
  }

  /** One second of an 8-bit, 8 kHz mono sine tone as a WAV file; the seed picks its pitch. */
  private static byte[] tone(final int seed) {
    final int rate = 8000;
    // Pitch stays within 300 to 799 Hz, chosen by the path's hash, so the same path always gets
    // the same tone.
    final double pitch = 300 + Math.abs(seed % 500);
    final ByteArrayOutputStream wav = new ByteArrayOutputStream();
    writeAscii(wav, "RIFF");
    writeInt(wav, 36 + rate);
    writeAscii(wav, "WAVEfmt ");
    writeInt(wav, 16);
    writeShort(wav, 1);
    writeShort(wav, 1);
    writeInt(wav, rate);
    writeInt(wav, rate);
    writeShort(wav, 1);
    writeShort(wav, 8);
    writeAscii(wav, "data");
    writeInt(wav, rate);
    for (int i = 0; i < rate; i++) {
      wav.write((int) (128 + 60 * Math.sin(2 * Math.PI * pitch * i / rate)));
    }
    return wav.toByteArray();
  }

  private static void writeAscii(final ByteArrayOutputStream out, final String s) {
    final byte[] b = s.getBytes(StandardCharsets.US_ASCII);
    out.write(b, 0, b.length);
  }

  private static void writeInt(final ByteArrayOutputStream out, final int v) {
    writeShort(out, v & 0xffff);
    writeShort(out, v >>> 16);
  }

  private static void writeShort(final ByteArrayOutputStream out, final int v) {
    out.write(v & 0xff);
    out.write((v >>> 8) & 0xff);
  }
}
