package standin;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.PluginHandle;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/**
 * Host stand-in: Robolectric plays the Android device. It starts the app as the launcher does,
 * from the manifest's launcher entry, with the WebView package that a device would have.
 *
 * <p>Run on its own it is the app's start: {@code mvn -q test -Dtest=AndroidHost}, with the server
 * stand-in (NmmServer) on loopback and the app pointed at it; it prints the plugins the bridge
 * loaded.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidHost {
  public static BridgeActivity startApp() throws ClassNotFoundException {
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    // This is a fixed WebView package and version, not the one a device has installed.
    webView.versionName = "130.0.6723.102";
    ShadowWebView.setCurrentWebViewPackage(webView);
    Context context = RuntimeEnvironment.getApplication();
    Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    Class<?> activity = Class.forName(launch.getComponent().getClassName());
    return (BridgeActivity) Robolectric.buildActivity(activity.asSubclass(BridgeActivity.class), launch)
        .setup()
        .get();
  }

  @Test
  public void start() throws Exception {
    try (NmmServer server = NmmServer.start()) {
      Bridge bridge = startApp().getBridge();
      System.out.println("Server stand-in: " + server.origin());
      // The bridge keeps its plugins to itself; the web page learns them from the same map.
      Field plugins = Bridge.class.getDeclaredField("plugins");
      plugins.setAccessible(true);
      for (PluginHandle handle : ((Map<String, PluginHandle>) plugins.get(bridge)).values()) {
        System.out.println("Plugin loaded: " + handle.getId() + " (" + handle.getPluginClass().getName() + ")");
      }
    }
  }
}
