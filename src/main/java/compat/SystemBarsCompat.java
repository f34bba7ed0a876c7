package compat;

import android.os.Build;
import android.view.Window;

import androidx.annotation.RequiresApi;

/**
 * Window calls for the system bars that exist only from API 29 (Q); callers check the level.
 */
@RequiresApi(Build.VERSION_CODES.Q)
public final class SystemBarsCompat {
  private SystemBarsCompat() {
  }

  /**
   * Stops the system from drawing its contrast scrim behind the status bar, so the colour painted
   * on the decor view shows through.
   */
  public static void applyStatusBar(Window window) {
    // Only the scrim is turned off; the colour comes from the decor view. The window then reports
    // isStatusBarContrastEnforced() as false.
    window.setStatusBarContrastEnforced(false);
  }

  /**
   * Same for the navigation bar, where the scrim would otherwise cover the chosen colour.
   */
  public static void applyNavigationBar(Window window) {
    window.setNavigationBarContrastEnforced(false);
  }
}
