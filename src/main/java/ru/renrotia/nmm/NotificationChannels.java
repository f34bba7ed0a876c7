package ru.renrotia.nmm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import androidx.annotation.RequiresApi;

/**
 * The app's notification channels: calls, messages and security, each with its own description
 * and the settings they share. Channels exist only from API 26 (O).
 */
@RequiresApi(Build.VERSION_CODES.O)
public final class NotificationChannels {
  /**
   * Settings here never reach a channel that already exists under the same id: an existing
   * messages channel keeps its low importance. New settings therefore need a new id.
   */
  private static final String CALLS = "calls-v2";
  private static final String MESSAGES = "messages-v2";
  /**
   * Package-visible so ChannelHelper can look the security channel up by the same id.
   */
  static final String SECURITY = "security-v1";

  private NotificationChannels() {
  }

  public static NotificationChannel createCallsChannel() {
    return new NotificationChannel(CALLS, "Звонки", NotificationManager.IMPORTANCE_HIGH);
  }

  public static NotificationChannel createMessagesChannel() {
    return new NotificationChannel(MESSAGES, "Сообщения", NotificationManager.IMPORTANCE_HIGH);
  }

  public static NotificationChannel createSecurityChannel() {
    return new NotificationChannel(SECURITY, "Безопасность", NotificationManager.IMPORTANCE_HIGH);
  }

  /**
   * Gives null until the channel has been created; callers then create it themselves.
   */
  public static NotificationChannel getCallsChannel(NotificationManager manager) {
    return manager.getNotificationChannel(CALLS);
  }

  public static NotificationChannel getMessagesChannel(NotificationManager manager) {
    return manager.getNotificationChannel(MESSAGES);
  }

  public static void describeCallsChannel(NotificationChannel channel) {
    channel.setDescription("Входящие звонки и конференции");
  }

  public static void describeMessagesChannel(NotificationChannel channel) {
    channel.setDescription("Новые сообщения и ответы");
  }

  public static void describeSecurityChannel(NotificationChannel channel) {
    channel.setDescription("Входы в аккаунт и завершённые сеансы");
  }

  /**
   * Every channel vibrates; the calls channel sets its own pattern afterwards.
   */
  public static void enableVibration(NotificationChannel channel) {
    channel.enableVibration(true);
  }

  /**
   * Unread messages show a badge on the launcher icon.
   */
  public static void showBadge(NotificationChannel channel) {
    channel.setShowBadge(true);
  }

  /**
   * Applied last to every channel: the lock screen hides the content, as the notifications do.
   */
  public static void hideContentOnLockScreen(NotificationChannel channel) {
    channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
  }
}
