/*
 * Shared helpers for the tests: opening and closing the local GameServer on the port the app
 * connects to, building listeners that remove themselves once called, and polling a condition
 * while running the main looper. waitFor is what every test uses for asynchronous results, because
 * Robolectric's main looper only runs when the test drives it, while the server's replies arrive
 * from other threads in real time.
 */
package fm.wars.gomoku;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.BooleanSupplier;

import standin.GameServer;

/** Test helpers: the stand-in server where the app's settings point, and waiting on the main thread. */
final class Loopback {
  private Loopback() {}

  static GameServer startServer() throws IOException {
    // GameServer.PORT is the port the app connects to, so only one server can be open at a time.
    return new GameServer(GameServer.PORT);
  }

  /** Stops the server, and waits until the app has seen its connection go. */
  static void stop(GameServer server) throws IOException {
    server.close();
    // Waiting here keeps the next test from starting while the app still holds the old connection.
    waitFor(() -> !ServerConnection.isConnected());
  }

  /** A listener whose named callback notes it in heard, then hands it to remove. */
  @SuppressWarnings("unchecked")
  static <T> T leaving(Class<T> type, String callback, List<Object> heard, Consumer<T> remove) {
    // The proxy adds itself to heard and hands itself to remove each time the named callback is
    // called; for example, remove can unregister it so it is heard only once. equals answers by
    // identity so it can be found when removed.
    return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
      if (method.getName().equals(callback)) {
        heard.add(proxy);
        remove.accept((T) proxy);
      }
      return method.getName().equals("equals") ? proxy == args[0] : null;
    });
  }

  /**
   * Runs the main thread's queue until the condition holds, for at most five seconds; its clock
   * moves on with the real one, so delayed work comes due.
   */
  static void waitFor(BooleanSupplier condition) {
    // The deadline is five seconds of real time: each round runs 10 ms of looper time, checks the
    // condition, fails once past the deadline, then sleeps 10 ms so other threads can deliver.
    long end = System.currentTimeMillis() + 5000;
    while (true) {
      shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
      if (condition.getAsBoolean()) return;
      if (System.currentTimeMillis() > end) fail("timed out");
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        throw new RuntimeException(e);
      }
    }
  }
}
