/*
 * Starts the app through its launcher and checks that the activity is MainActivity and that its
 * bridge holds the four plugins registered in code plus the push plugin from npm.
 */
package ru.renrotia.nmm;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.AndroidHost;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
  @Test
  public void launcherStartsMainActivityWithTheAppPluginsAndPushFromNpm() throws Exception {
    BridgeActivity activity = AndroidHost.startApp();
    assertTrue(activity instanceof MainActivity);
    Bridge bridge = activity.getBridge();
    // Each plugin name is the assertion message, so a failure names the missing plugin.
    for (String name : new String[] {"NativeSessionStorage", "NativeRuntimeMetrics",
        "NativeSystemUi", "NativeRecentMedia", "PushNotifications"}) {
      assertNotNull(name, bridge.getPlugin(name));
    }
  }
}
