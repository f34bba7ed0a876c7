package ru.renrotia.nmm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.graphics.Color;
import android.os.Build;

import androidx.annotation.RequiresApi;

/**
 * Channel settings used by both the push service and the action receiver.
 */
@RequiresApi(Build.VERSION_CODES.O)
final class ChannelHelper {
  private ChannelHelper() {
  }

  /**
   * Gives null until the security channel has been created with the manager.
   */
  static NotificationChannel getSecurityChannel(NotificationManager manager) {
    return manager.getNotificationChannel(NotificationChannels.SECURITY);
  }

  /**
   * Calls and security notices light the LED in the notifications' own blue.
   */
  static void configureChannel(NotificationChannel channel) {
    channel.enableLights(true);
    // This is opaque 0xFF3390EC (51 = 0x33, 144 = 0x90, 236 = 0xEC).
    channel.setLightColor(Color.rgb(51, 144, 236));
  }
}
