/*
 * Exposes one Capacitor call, getMetrics, that gathers a snapshot of device state into a single
 * JSObject: memory figures from ActivityManager and the Java runtime, battery level and charging
 * state, thermal status, and the active network's transport and capabilities. Each append helper
 * writes its own keys into the shared result object. When a system service or reading is missing,
 * a helper falls back to placeholder values or leaves its keys out, so the call resolves with
 * whatever was gathered. The helpers don't depend on one another; their order only decides key
 * insertion order.
 */
package ru.renrotia.nmm;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Debug;
import android.os.PowerManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "NativeRuntimeMetrics")
public class NativeRuntimeMetricsPlugin extends Plugin {
  /**
   * Capacity arrives as a percentage and is stored as a fraction, so 85 becomes 0.85, while any
   * negative reading is reported as -1.
   */
  private void appendBattery(JSObject result, Context context) {
    BatteryManager manager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
    if (manager != null) {
      int value = manager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
      result.put("batteryLevel", value >= 0 ? value / 100.0 : -1);
    }
    // Registering a null receiver for the sticky battery-changed broadcast only returns its last
    // sticky Intent; no receiver stays registered.
    Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    if (battery == null) {
      result.put("charging", false);
      return;
    }
    int status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
    // Both the charging and full statuses count as charging, so a device topped up while plugged
    // in still reports true.
    result.put(
        "charging",
        status == BatteryManager.BATTERY_STATUS_CHARGING ||
        status == BatteryManager.BATTERY_STATUS_FULL);
  }

  private void appendMemory(JSObject result, Context context) {
    ActivityManager activityManager =
        (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    if (activityManager != null) {
      ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
      activityManager.getMemoryInfo(memoryInfo);
      result.put("systemAvailableBytes", memoryInfo.availMem);
      result.put("systemTotalBytes", memoryInfo.totalMem);
      result.put("lowMemory", memoryInfo.lowMemory);
      result.put("memoryThresholdBytes", memoryInfo.threshold);
      Debug.MemoryInfo[] processMemory =
          activityManager.getProcessMemoryInfo(new int[] { android.os.Process.myPid() });
      // Only this process's pid is queried, and the length check keeps an empty array from failing
      // on index 0.
      if (processMemory.length > 0) {
        result.put("nativePssKb", processMemory[0].getTotalPss());
        result.put("nativePrivateDirtyKb", processMemory[0].getTotalPrivateDirty());
      }
    }
    // Used bytes are total minus free, clamped at zero; for example 64 MB allocated with 20 MB
    // free reports 44 MB.
    Runtime runtime = Runtime.getRuntime();
    result.put("nativeHeapUsedBytes", Math.max(0, runtime.totalMemory() - runtime.freeMemory()));
    result.put("nativeHeapAllocatedBytes", runtime.totalMemory());
    result.put("nativeHeapMaxBytes", runtime.maxMemory());
  }

  private void appendNetwork(JSObject result, Context context) {
    ConnectivityManager manager =
        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    if (manager == null) {
      result.put("networkType", "unknown");
      return;
    }
    Network network = manager.getActiveNetwork();
    // No active network, or no capabilities for it, is reported as offline, which differs from
    // unknown, the value used when the connectivity service itself is missing.
    NetworkCapabilities capabilities = network == null ? null : manager.getNetworkCapabilities(network);
    if (capabilities == null) {
      result.put("networkType", "offline");
      return;
    }
    // Transports are tested in a fixed order and the first match wins, so a network reporting both
    // Wi-Fi and VPN is labelled wifi; anything unmatched stays other.
    String type = "other";
    if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) type = "wifi";
    else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) type = "cellular";
    else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) type = "ethernet";
    else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) type = "vpn";
    else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) type = "bluetooth";
    result.put("networkType", type);
    result.put("networkValidated", capabilities.hasCapability(
        NetworkCapabilities.NET_CAPABILITY_VALIDATED));
    // Metered is the negation of the not-metered capability.
    result.put("networkMetered", !capabilities.hasCapability(
        NetworkCapabilities.NET_CAPABILITY_NOT_METERED));
    result.put("downstreamKbps", capabilities.getLinkDownstreamBandwidthKbps());
    result.put("upstreamKbps", capabilities.getLinkUpstreamBandwidthKbps());
  }

  private void appendThermal(JSObject result, Context context) {
    // getCurrentThermalStatus exists only from API 29 (Q), so older devices report unknown without
    // touching PowerManager.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
      result.put("thermalState", "unknown");
      return;
    }
    PowerManager manager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    if (manager == null) {
      result.put("thermalState", "unknown");
      return;
    }
    result.put("thermalState", thermalState(manager.getCurrentThermalStatus()));
  }

  /**
   * Maps PowerManager thermal status constants to lowercase names; any unlisted value yields
   * unknown.
   */
  private String thermalState(int status) {
    switch (status) {
      case PowerManager.THERMAL_STATUS_NONE:
        return "none";
      case PowerManager.THERMAL_STATUS_LIGHT:
        return "light";
      case PowerManager.THERMAL_STATUS_MODERATE:
        return "moderate";
      case PowerManager.THERMAL_STATUS_SEVERE:
        return "severe";
      case PowerManager.THERMAL_STATUS_CRITICAL:
        return "critical";
      case PowerManager.THERMAL_STATUS_EMERGENCY:
        return "emergency";
      case PowerManager.THERMAL_STATUS_SHUTDOWN:
        return "shutdown";
      default:
        return "unknown";
    }
  }

  @PluginMethod
  public void getMetrics(PluginCall call) {
    Context context = getContext();
    JSObject result = new JSObject();
    result.put("nativeRuntime", true);
    result.put("sdkInt", Build.VERSION.SDK_INT);
    // capturedAt is wall-clock milliseconds since the epoch, taken before any helper runs.
    result.put("capturedAt", System.currentTimeMillis());
    appendMemory(result, context);
    appendBattery(result, context);
    appendThermal(result, context);
    appendNetwork(result, context);
    call.resolve(result);
  }
}
