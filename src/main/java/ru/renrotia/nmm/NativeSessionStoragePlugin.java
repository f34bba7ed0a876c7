/*
 * Provides a persist call that flushes the WebView cookie store on the UI thread and resolves the
 * call only after flush returns.
 */
package ru.renrotia.nmm;

import android.webkit.CookieManager;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "NativeSessionStorage")
public class NativeSessionStoragePlugin extends Plugin {
  private static void flushAndResolve(PluginCall call) {
    CookieManager.getInstance().flush();
    call.resolve();
  }

  @PluginMethod
  public void persist(PluginCall call) {
    getActivity().runOnUiThread(() -> flushAndResolve(call));
  }
}
