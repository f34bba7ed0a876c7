/*
 * Bridges system UI state between Android and the web layer. It reports safe-area and keyboard
 * insets in CSS pixels, stores drawer and recording preferences in the nmm-appearance shared
 * preferences, and styles the window background and system bar icons. On load an insets listener
 * is attached to the WebView. Each insets dispatch rebuilds the payload, caches it in lastInsets
 * under stateLock and pushes an insetsChanged event, while getInsets reads live root insets and
 * falls back to the cache. View work is posted to the UI thread with runOnUiThread.
 */
package ru.renrotia.nmm;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import compat.SystemBarsCompat;

@CapacitorPlugin(name = "NativeSystemUi")
public class NativeSystemUiPlugin extends Plugin {
  /**
   * Guards lastInsets, which both the insets listener and getInsets read and replace.
   */
  private final Object stateLock = new Object();
  /**
   * Starts as an all-zero payload so a getInsets call before any dispatch still returns every key.
   */
  private JSObject lastInsets = emptyInsets();

  /**
   * Builds a new object with the same seven keys, so the caller never receives the cached instance
   * itself; any missing key defaults to zero or false.
   */
  private JSObject copy(JSObject source) {
    JSObject target = new JSObject();
    target.put("top", source.optDouble("top", 0));
    target.put("right", source.optDouble("right", 0));
    target.put("bottom", source.optDouble("bottom", 0));
    target.put("left", source.optDouble("left", 0));
    target.put("imeBottom", source.optDouble("imeBottom", 0));
    target.put("imeVisible", source.optBoolean("imeVisible", false));
    target.put("capturedAt", source.optLong("capturedAt", 0));
    return target;
  }

  private JSObject createInsetsPayload(WindowInsetsCompat insets) {
    // Each bitmask selects a group of WindowInsetsCompat.Type flags.
    Insets systemBars = insets.getInsets(647);
    Insets systemGestures = insets.getInsets(112);
    // Left and right take the larger of the bar and gesture insets on each side, while top and
    // bottom use the bars alone.
    Insets combinedSystem = Insets.max(systemBars, systemGestures);
    Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
    boolean imeVisible = insets.isVisible(WindowInsetsCompat.Type.ime());
    float density = getContext().getResources().getDisplayMetrics().density;
    View decorView = getActivity().getWindow().getDecorView();
    WebView webView = getBridge().getWebView();
    int[] decorLocation = new int[2];
    int[] webViewLocation = new int[2];
    decorView.getLocationInWindow(decorLocation);
    webView.getLocationInWindow(webViewLocation);
    // The WebView's top is measured relative to the decor view and clamped at zero.
    int webViewTop = Math.max(0, webViewLocation[1] - decorLocation[1]);
    int rawBottomInset = systemBars.bottom;
    // coveredBottom is the decor height left below the WebView; for example decor 2400, WebView
    // top 0 and height 2280 give 120.
    int coveredBottom = Math.max(0, decorView.getHeight() - webViewTop - webView.getHeight());
    // Insets already kept clear by the WebView's own position (2px tolerance) are not reported again
    int topInset = systemBars.top > 0 && webViewTop >= systemBars.top - 2 ?
        0 :
        Math.max(0, systemBars.top - webViewTop);
    // With a 126 px bar and 120 px below the WebView, 120 >= 124 fails and 6 px is reported; with
    // 125 px below, 0 is reported.
    int bottomInset = rawBottomInset > 0 && coveredBottom >= rawBottomInset - 2 ?
        0 :
        Math.max(0, rawBottomInset - coveredBottom);
    JSObject result = new JSObject();
    result.put("top", cssPixels(topInset, density));
    result.put("right", cssPixels(combinedSystem.right, density));
    result.put("bottom", cssPixels(bottomInset, density));
    result.put("left", cssPixels(combinedSystem.left, density));
    result.put("imeBottom", cssPixels(ime.bottom, density));
    result.put("imeVisible", imeVisible);
    result.put("capturedAt", System.currentTimeMillis());
    return result;
  }

  /**
   * Converts physical pixels to density-independent units, so 126 at density 3.0 gives 42.0; a
   * non-positive density leaves the raw value, and negatives clamp to zero.
   */
  private double cssPixels(int value, float density) {
    if (density <= 0) {
      return Math.max(0, value);
    }
    return Math.max(0d, value / (double) density);
  }

  private JSObject emptyInsets() {
    JSObject result = new JSObject();
    result.put("top", 0.0);
    result.put("right", 0.0);
    result.put("bottom", 0.0);
    result.put("left", 0.0);
    result.put("imeBottom", 0.0);
    result.put("imeVisible", false);
    result.put("capturedAt", 0L);
    return result;
  }

  private void resolveInsets(PluginCall call) {
    WebView webView = getBridge().getWebView();
    View decorView = getActivity().getWindow().getDecorView();
    // Root insets are read from the decor view first and the WebView second; if neither yields
    // any, a copy of the cached payload is returned.
    WindowInsetsCompat windowInsets = ViewCompat.getRootWindowInsets(decorView);
    if (windowInsets == null) {
      windowInsets = ViewCompat.getRootWindowInsets(webView);
    }
    JSObject result;
    if (windowInsets != null) {
      result = createInsetsPayload(windowInsets);
      synchronized (stateLock) {
        lastInsets = result;
      }
    } else {
      synchronized (stateLock) {
        result = copy(lastInsets);
      }
    }
    call.resolve(result);
  }

  private WindowInsetsCompat onInsetsChanged(View view, WindowInsetsCompat insets) {
    JSObject nextInsets = createInsetsPayload(insets);
    synchronized (stateLock) {
      lastInsets = nextInsets;
    }
    // The third argument asks Capacitor to retain the event for listeners that register after it
    // fires.
    notifyListeners("insetsChanged", nextInsets, true);
    return insets;
  }

  private void attachInsetsListener() {
    WebView webView = getBridge().getWebView();
    ViewCompat.setOnApplyWindowInsetsListener(webView, (view, insets) -> onInsetsChanged(view, insets));
    // Requesting insets right away gives the new listener a first dispatch without waiting for a
    // layout change.
    requestInsets();
  }

  private void requestInsets() {
    // Returns early when there is no activity or bridge, since both are needed to reach the views.
    if (getActivity() == null || getBridge() == null) return;
    View decorView = getActivity().getWindow().getDecorView();
    WebView webView = getBridge().getWebView();
    ViewCompat.requestApplyInsets(decorView);
    ViewCompat.requestApplyInsets(webView);
  }

  @PluginMethod
  public void getDrawerPreference(PluginCall call) {
    SharedPreferences preferences = getContext()
        .getSharedPreferences("nmm-appearance", Context.MODE_PRIVATE);
    JSObject result = new JSObject();
    // configured lets the web side tell a stored false apart from the default false returned for a
    // missing key.
    result.put("configured", preferences.contains("smartphoneDrawer"));
    result.put("enabled", preferences.getBoolean("smartphoneDrawer", false));
    call.resolve(result);
  }

  @PluginMethod
  public void setDrawerPreference(PluginCall call) {
    // A missing enabled value counts as false; commit writes synchronously, and a false return
    // becomes a rejection.
    boolean enabled = Boolean.TRUE.equals(
        call.getBoolean("enabled", Boolean.FALSE));
    SharedPreferences preferences = getContext()
        .getSharedPreferences("nmm-appearance", Context.MODE_PRIVATE);
    if (preferences.edit().putBoolean("smartphoneDrawer", enabled).commit()) {
      call.resolve();
      return;
    }
    call.reject("Не удалось сохранить настройку меню");
  }

  @PluginMethod
  public void getRecordingPreferences(PluginCall call) {
    SharedPreferences preferences = getContext()
        .getSharedPreferences("nmm-appearance", Context.MODE_PRIVATE);
    JSObject result = new JSObject();
    result.put(
        "configured",
        preferences.contains("voicePreview") || preferences.contains("videoPreview"));
    result.put("voice", preferences.getBoolean("voicePreview", true));
    result.put("video", preferences.getBoolean("videoPreview", true));
    call.resolve(result);
  }

  @PluginMethod
  public void setRecordingPreferences(PluginCall call) {
    SharedPreferences preferences = getContext()
        .getSharedPreferences("nmm-appearance", Context.MODE_PRIVATE);
    // Missing voice or video values default to true, and both keys are written in one commit.
    boolean voice = Boolean.TRUE.equals(call.getBoolean("voice", true));
    boolean video = Boolean.TRUE.equals(call.getBoolean("video", true));
    if (preferences.edit()
        .putBoolean("voicePreview", voice)
        .putBoolean("videoPreview", video)
        .commit()) {
      call.resolve();
      return;
    }
    call.reject("Не удалось сохранить настройки записи");
  }

  @PluginMethod
  public void getInsets(PluginCall call) {
    // Insets and view geometry are read on the UI thread.
    getActivity().runOnUiThread(() -> resolveInsets(call));
  }

  @Override
  public void load() {
    getActivity().runOnUiThread(() -> attachInsetsListener());
  }

  @Override
  public void handleOnResume() {
    super.handleOnResume();
    if (getActivity() != null) {
      // Each resume requests a fresh dispatch, so the listener re-reports insets that changed
      // while the activity was paused.
      getActivity().runOnUiThread(() -> requestInsets());
    }
  }

  @PluginMethod
  public void setStyle(PluginCall call) {
    boolean isLight = Boolean.TRUE.equals(call.getBoolean("light", Boolean.FALSE));
    String val = call.getString("backgroundColor");
    // Only #RRGGBB strings are parsed; anything else, including #AARRGGBB forms, falls back to a
    // light or dark default picked by the light flag.
    int bgColor = (val != null && val.matches("#[0-9a-fA-F]{6}"))
        ? Color.parseColor(val)
        : isLight ? Color.rgb(240, 242, 245) : Color.rgb(11, 17, 23);
    getActivity().runOnUiThread(() -> {
      getActivity().getWindow().getDecorView().setBackgroundColor(bgColor);
      Window window = getActivity().getWindow();
      View decorView = getActivity().getWindow().getDecorView();
      WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(window, decorView);
      // Light appearance switches the status and navigation bars to dark icons, matching a light
      // background.
      controller.setAppearanceLightStatusBars(isLight);
      controller.setAppearanceLightNavigationBars(isLight);
      // SystemBarsCompat is applied only from API 29 (Q).
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        SystemBarsCompat.applyStatusBar(getActivity().getWindow());
        SystemBarsCompat.applyNavigationBar(getActivity().getWindow());
      }
      JSObject result = new JSObject();
      result.put("light", isLight);
      // The call resolves on the UI thread only after the styling has been applied.
      call.resolve(result);
    });
  }
}
