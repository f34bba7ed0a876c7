/*
 * Drives plugin methods the way page JavaScript would: send builds a PluginCall that replies to
 * this handler, sendResponseMessage turns each reply into a JSObject and queues it, and next takes
 * replies in arrival order while it runs Robolectric's main looper. Because call pairs one send
 * with one next, each reply must be read in the order the calls were made.
 */
package ru.renrotia.nmm;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginResult;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;

/**
 * Plays the web page's part: calls plugin methods through the bridge and reads what comes back,
 * the resolved data, or {"rejected": message}.
 */
final class WebPage extends MessageHandler {
  private final Bridge bridge;
  /**
   * Copy-on-write because a plugin may reply from another thread while the test thread polls; read
   * is the index of the first reply not yet taken.
   */
  private final List<JSObject> replies = new CopyOnWriteArrayList<>();
  private int read;

  WebPage(Bridge bridge) {
    super(bridge, bridge.getWebView(), null);
    this.bridge = bridge;
  }

  @Override
  public void sendResponseMessage(PluginCall call, PluginResult success, PluginResult error) {
    try {
      // An error takes precedence over a success, and a call that ends with neither reads back as
      // an empty object.
      replies.add(error != null
          ? new JSObject().put("rejected", new JSObject(error.toString()).getString("message"))
          : new JSObject(success == null ? "{}" : success.toString()));
    } catch (Exception exception) {
      throw new IllegalStateException(exception);
    }
  }

  void send(String plugin, String method, JSObject data) throws Exception {
    PluginCall call = new PluginCall(this, plugin, "call" + System.nanoTime(), method, data);
    bridge.getPlugin(plugin).invoke(method, call);
  }

  JSObject call(String plugin, String method, JSObject data) throws Exception {
    send(plugin, method, data);
    return next();
  }

  /** The next reply not yet read, running the main looper while the plugin works. */
  JSObject next() throws InterruptedException {
    until(() -> replies.size() > read);
    return replies.get(read++);
  }

  static void until(BooleanSupplier done) throws InterruptedException {
    for (int wait = 0; !done.getAsBoolean(); wait++) {
      // About 2000 rounds, each sleeping at least 5 ms, so the wait lasts at least ten seconds
      // before it fails.
      if (wait > 2000) throw new AssertionError("timed out");
      ShadowLooper.idleMainLooper();
      Thread.sleep(5);
    }
  }
}
