/*
 * Drives the device plugins from the page side, as web code would: session persistence, runtime
 * metrics, system-bar insets, stored preferences and window styling. Robolectric shadows set
 * battery, thermal and network state before the call. Each test gets a fresh app and a WebPage on
 * its bridge. call waits for a plugin's reply, while send followed by next reads listener events.
 * The last test checks equality, hashing and text of the two value keys.
 */
package ru.renrotia.nmm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.JSObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import standin.AndroidHost;

@RunWith(RobolectricTestRunner.class)
public class DevicePluginsTest {
  private BridgeActivity activity;
  private WebPage page;

  /**
   * Runs before each test, so no test sees activity state or page events left by another.
   */
  @Before
  public void start() throws Exception {
    activity = AndroidHost.startApp();
    page = new WebPage(activity.getBridge());
  }

  @Test
  public void persistResolvesAfterFlushingCookies() throws Exception {
    // The expected reply is an empty object; persist returns no fields.
    assertEquals("{}", page.call("NativeSessionStorage", "persist", new JSObject()).toString());
  }

  @Test
  public void metricsReadMemoryBatteryThermalAndNetwork() throws Exception {
    // Capacity 57 is expected back as the fraction 0.57.
    shadowOf(activity.getSystemService(BatteryManager.class))
        .setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 57);
    // The sticky battery broadcast carries the charging status that metrics reports as charging
    // true.
    activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
        .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
    shadowOf(activity.getSystemService(PowerManager.class))
        .setCurrentThermalStatus(PowerManager.THERMAL_STATUS_SEVERE);
    ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
    NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
    shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
    // One network carries both cellular and Wi-Fi transports, and the expected networkType is
    // wifi, so Wi-Fi wins.
    shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
    // NOT_METERED is why networkMetered is expected false.
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
    shadowOf(capabilities).setLinkDownstreamBandwidthKbps(5000);
    shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);

    JSObject metrics = page.call("NativeRuntimeMetrics", "getMetrics", new JSObject());
    // Memory figures depend on the host, so only their sign is checked.
    assertTrue(metrics.getLong("systemTotalBytes") >= 0);
    assertTrue(metrics.getLong("nativeHeapMaxBytes") > 0);
    assertTrue(metrics.getInt("nativePssKb") > 0);
    assertEquals(0.57, metrics.getDouble("batteryLevel"), 1e-9);
    assertTrue(metrics.getBoolean("charging"));
    assertEquals("severe", metrics.getString("thermalState"));
    assertEquals("wifi", metrics.getString("networkType"));
    assertFalse(metrics.getBoolean("networkMetered"));
    assertEquals(5000, metrics.getInt("downstreamKbps"));
  }

  @Test
  public void metricsReportOfflineAndUnknownStates() throws Exception {
    // A capacity of -1 is expected back unchanged as batteryLevel -1, not as a fraction.
    shadowOf(activity.getSystemService(BatteryManager.class))
        .setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, -1);
    // Robolectric takes only the known statuses; a newer platform may report others.
    ReflectionHelpers.setStaticField(ShadowPowerManager.class, "thermalStatus", 42);
    // With no active network, networkType is offline and networkMetered is left out of the reply.
    shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);

    JSObject metrics = page.call("NativeRuntimeMetrics", "getMetrics", new JSObject());
    assertEquals(-1, metrics.getInt("batteryLevel"));
    assertEquals("unknown", metrics.getString("thermalState"));
    assertEquals("offline", metrics.getString("networkType"));
    assertFalse(metrics.has("networkMetered"));
  }

  @Test
  @Config(qualifiers = "xxhdpi")
  public void insetsReachThePageInCssPixelsLessWhatTheWebViewKeepsClear() throws Exception {
    // The listener is added with send, not call, because its events arrive later through next.
    page.send("NativeSystemUi", "addListener", new JSObject().put("eventName", "insetsChanged"));
    // The insets measured at start were kept for the page until it listened.
    assertEquals(0, page.next().getDouble("top"), 0);
    WebView webView = activity.getBridge().getWebView();
    WindowInsetsCompat insets = new WindowInsetsCompat.Builder()
        .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 84, 0, 126))
        .build();
    ViewCompat.dispatchApplyWindowInsets(webView, insets);
    JSObject event = page.next();
    // At xxhdpi one CSS pixel is three device pixels, so the 84 px status bar gives 84 / 3 = 28.
    assertEquals(28, event.getDouble("top"), 1e-6);
    assertTrue(event.getLong("capturedAt") > 0);

    // Robolectric gives the WebView no height, so moving it down to 120 px above the decor's
    // bottom keeps the whole status bar and 120 px of the 126 px bottom bar clear.
    webView.setTranslationY(activity.getWindow().getDecorView().getHeight() - 120);
    // The top inset now falls outside the WebView and becomes 0. The 6 px of the bottom bar still
    // over it give 6 / 3 = 2.
    ViewCompat.dispatchApplyWindowInsets(webView, insets);
    event = page.next();
    assertEquals(0, event.getDouble("top"), 0);
    assertEquals(2, event.getDouble("bottom"), 1e-6);

    // While the window exists, getInsets measures afresh and stamps capturedAt.
    assertTrue(page.call("NativeSystemUi", "getInsets", new JSObject()).getLong("capturedAt") > 0);
    ViewCompat.dispatchApplyWindowInsets(webView, insets);
    // This event is the last insets known, which the final getInsets must echo exactly.
    event = page.next();
    // With the window gone there is nothing to measure, so the last insets are served.
    activity.getWindowManager().removeViewImmediate(activity.getWindow().getDecorView());
    // The whole JSON is compared, capturedAt included, so the stored insets must come back as they
    // were, not re-stamped.
    assertEquals(event.toString(), page.call("NativeSystemUi", "getInsets", new JSObject()).toString());
  }

  @Test
  public void preferencesAreUnconfiguredUntilSet() throws Exception {
    // Before any set, the drawer preference reports configured false with enabled false.
    JSObject drawer = page.call("NativeSystemUi", "getDrawerPreference", new JSObject());
    assertEquals("{\"configured\":false,\"enabled\":false}", drawer.toString());
    page.call("NativeSystemUi", "setDrawerPreference", new JSObject().put("enabled", true));
    drawer = page.call("NativeSystemUi", "getDrawerPreference", new JSObject());
    assertEquals("{\"configured\":true,\"enabled\":true}", drawer.toString());

    JSObject recording = page.call("NativeSystemUi", "getRecordingPreferences", new JSObject());
    assertEquals("{\"configured\":false,\"voice\":true,\"video\":true}", recording.toString());
    // Setting only voice leaves video at its default true and marks the recording pair configured.
    page.call("NativeSystemUi", "setRecordingPreferences", new JSObject().put("voice", false));
    recording = page.call("NativeSystemUi", "getRecordingPreferences", new JSObject());
    assertEquals("{\"configured\":true,\"voice\":false,\"video\":true}", recording.toString());
  }

  @Test
  public void styleSetsPageColourAndBars() throws Exception {
    Window window = activity.getWindow();
    View decor = window.getDecorView();
    // Colour and light bars are set in one call, and the reply echoes light.
    JSObject result = page.call("NativeSystemUi", "setStyle",
        new JSObject().put("backgroundColor", "#112233").put("light", true));
    assertTrue(result.getBoolean("light"));
    assertEquals(Color.rgb(0x11, 0x22, 0x33), ((ColorDrawable) decor.getBackground()).getColor());
    assertTrue(new WindowInsetsControllerCompat(window, decor).isAppearanceLightStatusBars());
    // Both contrast scrims must be off, so the decor colour shows behind the bars.
    assertFalse(window.isStatusBarContrastEnforced());
    assertFalse(window.isNavigationBarContrastEnforced());

    // The named colour red is not taken: the decor gets rgb(11, 17, 23) rather than keeping
    // #112233. With light left out, the navigation bar icons are expected not to be light.
    page.call("NativeSystemUi", "setStyle", new JSObject().put("backgroundColor", "red"));
    assertEquals(Color.rgb(11, 17, 23), ((ColorDrawable) decor.getBackground()).getColor());
    assertFalse(new WindowInsetsControllerCompat(window, decor).isAppearanceLightNavigationBars());
  }

  @Test
  public void valueKeysCompareByTheirValues() {
    // IntKey's hash equals its value, 5 here, and its text names the field a.
    assertEquals(new IntKey(5), new IntKey(5));
    assertNotEquals(new IntKey(5), new IntKey(6));
    assertEquals(5, new IntKey(5).hashCode());
    assertEquals("IntKey[a=5]", new IntKey(5).toString());

    // Two keys with null strings are equal; a null string and a non-null one with the same number
    // are not.
    assertEquals(new StringLongKey(null, 3), new StringLongKey(null, 3));
    assertNotEquals(new StringLongKey("x", 3), new StringLongKey("x", 4));
    assertNotEquals(new StringLongKey("x", 3), new StringLongKey(null, 3));
    // The hash is a's hash plus 31 times b's: "x".hashCode() is 120 and Long.hashCode(3) is 3, so
    // 120 + 93 = 213. A null a counts as 0, which gives 93.
    assertEquals("x".hashCode() + 31 * Long.hashCode(3), new StringLongKey("x", 3).hashCode());
    assertEquals(31 * Long.hashCode(3), new StringLongKey(null, 3).hashCode());
    assertEquals("StringLongKey[a=x, b=3]", new StringLongKey("x", 3).toString());
  }
}
