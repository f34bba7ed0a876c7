package com.getcapacitor.plugin.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import androidx.annotation.RequiresApi;

/**
 * The app's notification channels: v, c and y create the calls, messages and security channels;
 * z and w look up the calls and messages channels; D, x and o hold each channel's own settings,
 * A, B and C the settings they share. Channels exist only from API 26 (O).
 */
@RequiresApi(Build.VERSION_CODES.O)
public final class a_2 {
  private static final String CALLS = "calls-v2";
  private static final String MESSAGES = "messages-v2";
  private static final String SECURITY = "security-v1";

  private a_2() {
  }

  public static NotificationChannel v() {
    return new NotificationChannel(CALLS, "Звонки", NotificationManager.IMPORTANCE_HIGH);
  }

  public static NotificationChannel c() {
    return new NotificationChannel(MESSAGES, "Сообщения", NotificationManager.IMPORTANCE_HIGH);
  }

  public static NotificationChannel y() {
    return new NotificationChannel(SECURITY, "Безопасность", NotificationManager.IMPORTANCE_HIGH);
  }

  public static NotificationChannel z(NotificationManager manager) {
    return manager.getNotificationChannel(CALLS);
  }

  public static NotificationChannel w(NotificationManager manager) {
    return manager.getNotificationChannel(MESSAGES);
  }

  public static void D(NotificationChannel channel) {
    channel.setDescription("Входящие звонки и конференции");
  }

  public static void x(NotificationChannel channel) {
    channel.setDescription("Новые сообщения и ответы");
  }

  public static void o(NotificationChannel channel) {
    channel.setDescription("Входы в аккаунт и завершённые сеансы");
  }

  /**
   * Every channel vibrates; the calls channel sets its own pattern afterwards.
   */
  public static void A(NotificationChannel channel) {
    channel.enableVibration(true);
  }

  /**
   * Unread messages show a badge on the launcher icon.
   */
  public static void B(NotificationChannel channel) {
    channel.setShowBadge(true);
  }

  /**
   * Applied last to every channel: the lock screen hides the content, as the notifications do.
   */
  public static void C(NotificationChannel channel) {
    channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
  }
}
