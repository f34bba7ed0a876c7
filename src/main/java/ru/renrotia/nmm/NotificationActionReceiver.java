/*
 * Handles notification action taps that mark a conversation read or send an inline reply.
 * onReceive hands the work to a shared single-thread executor under goAsync, so the NativeApi
 * network calls run off the main thread and the broadcast stays alive until finish is called. On
 * success the originating notification is cancelled. On failure a separate high-priority notice is
 * posted on the security-v1 channel, which is created first when absent.
 */
package ru.renrotia.nmm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import api.NativeApi;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class NotificationActionReceiver extends BroadcastReceiver {
  static final String ACTION_MARK_READ = "ru.renrotia.nmm.action.MARK_READ";
  static final String ACTION_REPLY = "ru.renrotia.nmm.action.REPLY";
  static final String EXTRA_CONVERSATION_ID = "conversationId";
  static final String EXTRA_NOTIFICATION_ID = "notificationId";
  static final String REMOTE_INPUT_KEY = "nmm_reply_text";
  /**
   * A single worker thread processes actions one at a time, in the order they arrive.
   */
  private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
  private static final String LOG_TAG = "NMM_PUSH_ACTION";

  private static void ensureSecurityChannel(Context context) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    // The channel is built and registered only when the lookup finds none.
    if (manager != null && ChannelHelper.getSecurityChannel(manager) == null) {
      NotificationChannel channel = NotificationChannels.createSecurityChannel();
      NotificationChannels.describeSecurityChannel(channel);
      NotificationChannels.enableVibration(channel);
      ChannelHelper.configureChannel(channel);
      NotificationChannels.hideContentOnLockScreen(channel);
      manager.createNotificationChannel(channel);
    }
  }

  private void handle(Context context, Intent intent) {
    String rawConversationId = intent.getStringExtra(EXTRA_CONVERSATION_ID);
    // A missing notification id defaults to 0.
    int notificationId = intent.getIntExtra(EXTRA_NOTIFICATION_ID, 0);
    // Missing or malformed ids end handling silently, with neither cancellation nor failure
    // notice; the pattern is matched against the trimmed id.
    if (rawConversationId == null || !ConversationIds.PATTERN.matcher(rawConversationId.trim()).matches()) {
      return;
    }
    String conversationId = ConversationIds.normalize(rawConversationId);
    boolean ok = false;
    if (ACTION_MARK_READ.equals(intent.getAction())) {
      ok = NativeApi.markRead(conversationId);
    } else if (ACTION_REPLY.equals(intent.getAction())) {
      Bundle input = RemoteInput.getResultsFromIntent(intent);
      CharSequence reply = input == null ? null : input.getCharSequence(REMOTE_INPUT_KEY);
      // Reply text is trimmed; the loop below walks code points, so a surrogate pair is tested as
      // one character.
      String content = (reply == null ? "" : reply.toString()).trim();
      boolean hasVisibleText = false;
      for (int index = 0; index < content.length(); index += Character.charCount(content.codePointAt(index))) {
        if (!Character.isWhitespace(content.codePointAt(index))) {
          hasVisibleText = true;
          break;
        }
      }
      // A blank reply skips posting and leaves ok false, so a failure notice is shown.
      if (hasVisibleText) {
        try {
          JSONObject message = new JSONObject();
          message.put("conversationId", conversationId);
          message.put("text", content);
          // Each reply gets a new random clientMessageId.
          message.put("clientMessageId", UUID.randomUUID().toString());
          message.put("messageType", "TEXT");
          message.put("mediaShape", "SQUARE");
          int status = NativeApi.post(
              "/api/conversations/" + conversationId + "/messages",
              message.toString(),
              "reply",
              true).statusCode;
          // Only a 2xx status counts as success; any exception while building or posting the
          // message counts as failure.
          ok = status >= 200 && status < 300;
        } catch (Exception ignored) {
          ok = false;
        }
        // A successful reply also marks the conversation read, but that result does not change ok.
        if (ok) NativeApi.markRead(conversationId);
      }
    } else {
      // An unknown action returns without cancelling or notifying.
      return;
    }
    if (ok) {
      NotificationManagerCompat.from(context).cancel(notificationId);
    } else {
      postFailure(context, notificationId);
    }
  }

  private void handleAndFinish(Context context, Intent intent, PendingResult pendingResult) {
    try {
      handle(context.getApplicationContext(), intent);
    } finally {
      // finish runs in finally, so the pending broadcast is released even if handling throws.
      pendingResult.finish();
    }
  }

  private static void notifySafely(Context context, int notificationId, Notification notification) {
    // From API 33 posting requires POST_NOTIFICATIONS; without that permission the notice is
    // dropped with a warning.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        ContextCompat.checkSelfPermission(context, android.Manifest.permission.POST_NOTIFICATIONS) !=
        android.content.pm.PackageManager.PERMISSION_GRANTED) {
      Log.w(LOG_TAG, "Notification permission is not granted");
      return;
    }
    try {
      NotificationManagerCompat.from(context).notify(notificationId, notification);
    } catch (SecurityException exception) {
      Log.w(LOG_TAG, "Unable to post action failure notification", exception);
    }
  }

  private void postFailure(Context context, int notificationId) {
    ensureSecurityChannel(context);
    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "security-v1");
    builder.setSmallIcon(R.drawable.ic_stat_nmm);
    builder.setContentTitle("Действие не выполнено");
    builder.setContentText("Откройте NMM и повторите действие");
    builder.setPriority(NotificationCompat.PRIORITY_HIGH);
    builder.setCategory(NotificationCompat.CATEGORY_ERROR);
    builder.setAutoCancel(true);
    // A distinct id keeps the failure notice from replacing the original notification
    notifySafely(context, notificationId ^ 0x51F15E, builder.build());
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    PendingResult pendingResult = goAsync();
    EXECUTOR.execute(() -> handleAndFinish(context, intent, pendingResult));
  }
}
