package standin;

import android.app.ActivityManager;
import android.os.Debug;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

/**
 * Host stand-in: a device's ActivityManager reports the memory of the processes asked for;
 * Robolectric answers null. Here each process gets this JVM's heap as its Dalvik figures. Named
 * in robolectric.properties.
 */
@Implements(ActivityManager.class)
public class ShadowProcessMemory extends ShadowActivityManager {
  @Implementation
  protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
    Runtime runtime = Runtime.getRuntime();
    Debug.MemoryInfo[] result = new Debug.MemoryInfo[pids.length];
    for (int i = 0; i < pids.length; i++) {
      result[i] = new Debug.MemoryInfo();
      // Devices measure each pid; here every pid gets one JVM figure.
      result[i].dalvikPss = (int) ((runtime.totalMemory() - runtime.freeMemory()) / 1024);
      result[i].dalvikPrivateDirty = result[i].dalvikPss;
    }
    return result;
  }
}
