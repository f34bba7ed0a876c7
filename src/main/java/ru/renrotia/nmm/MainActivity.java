package ru.renrotia.nmm;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/**
 * AppStartTest looks each of these up by name on the bridge, together with the npm push plugin.
 */
public class MainActivity extends BridgeActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The app's own plugins are registered before super.onCreate, which builds the bridge with
    // them; npm plugins come from capacitor.plugins.json.
    registerPlugin(NativeSessionStoragePlugin.class);
    registerPlugin(NativeRuntimeMetricsPlugin.class);
    registerPlugin(NativeSystemUiPlugin.class);
    registerPlugin(NativeRecentMediaPlugin.class);
    super.onCreate(savedInstanceState);
  }
}
