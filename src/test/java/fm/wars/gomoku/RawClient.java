/*
 * Acts as a second phone in tests, holding its own TCP socket to the local GameServer on its fixed
 * port. send writes one JSON object per line, with the command under "cmd" and the payload under
 * "data". A daemon thread reads each incoming line as JSON into a queue, and next polls that queue
 * for a message of a given "type", dropping the others. nextGame builds on next to wait for a game
 * push with a given number of moves.
 */
package fm.wars.gomoku;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.GameServer;

/** Another phone: a raw connection to the stand-in server, speaking the app's wire form. */
final class RawClient implements AutoCloseable {
  private final Socket socket;
  private final Writer out;
  /**
   * Filled by the reader thread and drained by the test thread, so it must be a thread-safe queue.
   */
  private final BlockingQueue<JsonObject> in = new LinkedBlockingQueue<>();

  RawClient() throws IOException {
    socket = new Socket("127.0.0.1", GameServer.PORT);
    out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
    Thread reader = new Thread(() -> {
      try {
        BufferedReader r = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        String line;
        while ((line = r.readLine()) != null) in.add(JsonParser.parseString(line).getAsJsonObject());
      } catch (IOException e) {
        // closed
      }
    });
    // A daemon reader never keeps the JVM alive after the tests finish.
    reader.setDaemon(true);
    reader.start();
  }

  void send(String cmd, Object data) throws IOException {
    JsonObject m = new JsonObject();
    m.addProperty("cmd", cmd);
    // Maps and other objects are turned into a JSON tree, so the payload is nested, not quoted
    // text.
    m.add("data", new Gson().toJsonTree(data));
    // The newline ends the message, and the flush pushes it out of the writer's buffer at once.
    out.write(m + "\n");
    out.flush();
  }

  /** The next message of that type (others are skipped), within five seconds. */
  JsonObject next(String type) throws InterruptedException {
    long end = System.currentTimeMillis() + 5000;
    while (System.currentTimeMillis() < end) {
      // Polling in 100 ms steps keeps the five-second deadline checked; skipped messages are
      // discarded, so a later call cannot see them.
      JsonObject m = in.poll(100, TimeUnit.MILLISECONDS);
      if (m != null && m.get("type").getAsString().equals(type)) return m.getAsJsonObject("data");
    }
    throw new AssertionError("no " + type);
  }

  /** The next game push that holds that many moves. */
  JsonObject nextGame(int moves) throws InterruptedException {
    // No deadline of its own: it ends when next throws after five seconds with no game push, or
    // when one holds the count.
    while (true) {
      JsonObject g = next("game");
      if (g.getAsJsonObject("position").getAsJsonArray("moves").size() == moves) return g;
    }
  }

  @Override
  public void close() throws IOException {
    // Closing the socket also ends the reader thread, whose blocked read then fails.
    socket.close();
  }
}
