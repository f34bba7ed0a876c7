/*
 * Receives Firebase Cloud Messaging pushes on top of the Capacitor push service and turns them
 * into Android notifications. onMessageReceived first forwards every message to the Capacitor
 * plugin, then dispatches on the upper-cased data "type": call-end types cancel a call
 * notification, SESSION_REVOKED clears WebView cookies, call and conference types post ringing
 * notifications, SECURITY_NEW_LOGIN posts a security notice, and any other type is shown as a chat
 * message. Each post method makes sure its channel exists, builds a deep-link PendingIntent into
 * MainActivity, and passes the result to notifySafely, which checks the notification permission
 * again. Notification ids are string hash codes, so a later push with the same key replaces the
 * earlier notification.
 */
package ru.renrotia.nmm;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.webkit.CookieManager;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.Person;
import androidx.core.app.RemoteInput;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.IconCompat;

import com.capacitorjs.plugins.pushnotifications.MessagingService;
import com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin;
import com.google.firebase.messaging.RemoteMessage;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.Map;

/**
 * Holds no instance state beyond static constants, so each push is handled on its own from the
 * data map alone.
 */
public class NmmFirebaseMessagingService extends MessagingService {
  private static final String LOG_TAG = "NMM_PUSH";
  /**
   * On Android 8 and later the system fixes a channel's sound and vibration once it is created, so
   * the ensure*Channel methods only take effect for an id not yet registered on the device.
   */
  private static final String CHANNEL_CALLS = "calls-v2";
  private static final String CHANNEL_MESSAGES = "messages-v2";
  private static final String CHANNEL_SECURITY = "security-v1";
  /**
   * Group key shared by every message notification and by their summary.
   */
  private static final String GROUP_MESSAGES = "nmm-messages";
  /**
   * Fixed id of the single group summary; each non-test message posts it again under this id, so
   * it is replaced rather than duplicated.
   */
  private static final int GROUP_SUMMARY_ID = 5131597;
  /**
   * Passed to setTimeoutAfter, so the system removes an unanswered ringing notification after 50
   * seconds even if no CALL_ENDED push arrives.
   */
  private static final long CALL_NOTIFICATION_TIMEOUT_MS = 50_000L;

  @Override
  public void onMessageReceived(RemoteMessage remoteMessage) {
    // Forwarded before any filtering, so the Capacitor layer receives every push, including ones
    // shown here and ones dropped for lack of permission.
    PushNotificationsPlugin.sendRemoteMessage(remoteMessage);

    Map<String, String> data = remoteMessage.getData();
    // A missing or blank type defaults to NEW_MESSAGE, and matching ignores case: "incoming_call"
    // becomes "INCOMING_CALL".
    String type = value(data, "type", "NEW_MESSAGE").toUpperCase(Locale.ROOT);

    if ("CALL_ENDED".equals(type) || "CALL_NOTIFICATION_DISMISS".equals(type)) {
      // Cancelling needs no notification permission, so this runs before the permission check; the
      // id is sanitised and hashed the same way postIncomingCall keys its notification.
      cancelCall(PushValues.safeId(value(data, "callId", "")));
      return;
    }

    if ("SESSION_REVOKED".equals(type)) {
      // Cookies are cleared even when notifications cannot be shown, because the permission check
      // below only controls whether the notice is posted.
      clearWebViewSession();

      if (canPostNotifications()) {
        postSecurityNotification(type, data);
      }
      return;
    }

    // Every remaining branch posts a notification, so without the Android 13 runtime permission
    // there is nothing left to do.
    if (!canPostNotifications()) {
      Log.w(LOG_TAG, "Notification permission is not granted");
      return;
    }

    if ("INCOMING_CALL".equals(type)) {
      postIncomingCall(data);
      return;
    }

    if ("INCOMING_CONFERENCE".equals(type)) {
      postIncomingConference(data);
      return;
    }

    if ("SECURITY_NEW_LOGIN".equals(type)) {
      postSecurityNotification(type, data);
      return;
    }

    // Fallback: any type not matched above, including NEW_MESSAGE and PUSH_TEST, is shown as a
    // chat message.
    postMessageNotification(type, data);
  }

  @Override
  public void onNewToken(String token) {
    NativePushTokenStore.store(getApplicationContext(), token);
    PushNotificationsPlugin.onNewToken(token);
    Log.i(LOG_TAG, "FCM registration token refreshed and queued for backend sync");
  }

  /**
   * Drops all WebView cookies so the revoked session cannot continue inside the app.
   */
  private void clearWebViewSession() {
    try {
      CookieManager cookieManager = CookieManager.getInstance();
      // Null means no completion callback; flush then writes the emptied cookie store to
      // persistent storage. A failure here is only logged and does not stop the security notice.
      cookieManager.removeAllCookies(null);
      cookieManager.flush();
    } catch (Exception exception) {
      Log.w(LOG_TAG, "Unable to clear revoked WebView session", exception);
    }
  }

  /**
   * Shows an incoming-call notification that opens a {@code nmm://call/...} deep link.
   */
  private void postIncomingCall(Map<String, String> data) {
    // A blank id after sanitising leaves nothing to key or later cancel the notification by, so
    // the push is dropped.
    String callId = PushValues.safeId(value(data, "callId", ""));
    if (callId.isBlank()) {
      Log.w(LOG_TAG, "Ignored incoming call with invalid callId");
      return;
    }

    String callerId = PushValues.safeId(value(data, "callerId", ""));
    String callerName = PushValues.safeText(
      value(data, "callerName", "Пользователь"),
      "Пользователь"
    );
    // Boolean.parseBoolean is true only for "true" in any letter case; "1" or "yes" give a voice
    // call.
    boolean isVideo = Boolean.parseBoolean(value(data, "isVideo", "false"));

    // On Android 8 and later the channel must exist before posting, or the system does not show
    // the notification.
    ensureCallsChannel();

    PendingIntent pendingIntent = createCallIntent(callId, callerId, callerName, isVideo);
    String title = isVideo ? "Входящий видеозвонок" : "Входящий звонок";

    // Sound, vibration and priority set here matter only before Android 8; on newer devices the
    // calls channel settings apply. The vibration pattern means wait 0 ms, vibrate 500 ms, pause
    // 250 ms, vibrate 500 ms. The same PendingIntent serves a tap on the body and the "Открыть"
    // button.
    NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_CALLS)
      .setSmallIcon(R.drawable.ic_stat_nmm)
      .setColor(Color.rgb(51, 144, 236))
      .setContentTitle(title)
      .setContentText(callerName)
      .setStyle(new NotificationCompat.BigTextStyle().bigText(callerName))
      .setPriority(NotificationCompat.PRIORITY_MAX)
      .setCategory(NotificationCompat.CATEGORY_CALL)
      .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
      .setAutoCancel(true)
      .setOnlyAlertOnce(false)
      .setTimeoutAfter(CALL_NOTIFICATION_TIMEOUT_MS)
      .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))
      .setVibrate(new long[] { 0, 500, 250, 500 })
      .setContentIntent(pendingIntent)
      .addAction(R.drawable.ic_stat_nmm, "Открыть", pendingIntent);

    // Keyed by callId.hashCode(), so cancelCall and a repeated push for the same call reach this
    // notification.
    notifySafely(callId.hashCode(), builder.build());
  }

  /**
   * Shows an incoming group-call notification that opens a {@code nmm://conference/...} deep link.
   */
  private void postIncomingConference(Map<String, String> data) {
    // Both ids go into the deep link; if either sanitises to blank, the push is ignored.
    String roomId = PushValues.safeId(value(data, "roomId", ""));
    String conversationId = PushValues.safeId(value(data, "conversationId", ""));
    if (roomId.isBlank() || conversationId.isBlank()) {
      Log.w(LOG_TAG, "Ignored incoming conference with invalid target identifiers");
      return;
    }

    String callerId = PushValues.safeId(value(data, "callerId", ""));
    String callerName = PushValues.safeText(
      value(data, "callerName", "Пользователь"),
      "Пользователь"
    );
    // The title falls back to the generic "title" key and then to a fixed default: with
    // conferenceTitle absent and title "Team", the result is "Team".
    String conferenceTitle = PushValues.safeText(
      value(data, "conferenceTitle", value(data, "title", "Групповой звонок")),
      "Групповой звонок"
    );
    boolean isVideo = Boolean.parseBoolean(value(data, "isVideo", "false"));

    ensureCallsChannel();

    PendingIntent pendingIntent = createConferenceIntent(
      roomId,
      conversationId,
      callerId,
      callerName,
      conferenceTitle,
      isVideo
    );
    String title = isVideo ? "Входящая видеоконференция" : "Входящий групповой звонок";
    // Joins caller and conference, e.g. callerName "Host" and title "Team" give "Host · Team".
    String message = callerName + " · " + conferenceTitle;

    NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_CALLS)
      .setSmallIcon(R.drawable.ic_stat_nmm)
      .setColor(Color.rgb(51, 144, 236))
      .setContentTitle(title)
      .setContentText(message)
      .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
      .setPriority(NotificationCompat.PRIORITY_MAX)
      .setCategory(NotificationCompat.CATEGORY_CALL)
      .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
      .setAutoCancel(true)
      .setOnlyAlertOnce(false)
      .setTimeoutAfter(CALL_NOTIFICATION_TIMEOUT_MS)
      .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))
      .setVibrate(new long[] { 0, 500, 250, 500 })
      .setContentIntent(pendingIntent)
      .addAction(R.drawable.ic_stat_nmm, "Открыть", pendingIntent);

    // Keyed by roomId, so a second push for the same room replaces the first.
    notifySafely(roomId.hashCode(), builder.build());
  }

  private void cancelCall(@Nullable String callId) {
    // A dismiss push without a usable id cancels nothing.
    if (callId == null || callId.isBlank()) {
      return;
    }
    // A null tag with the hashed id matches notifications posted through notify(id, notification),
    // which is how notifySafely posts them.
    NotificationManagerCompat.from(this).cancel(null, callId.hashCode());
  }

  private boolean canPostNotifications() {
    // Before Android 13 posting needs no runtime permission, so the version alone makes this true.
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
      ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
      PackageManager.PERMISSION_GRANTED;
  }

  private void postMessageNotification(String type, Map<String, String> data) {
    // Raw presence is kept apart so that an id that was sent but rejected by sanitising can be
    // told from one that was never sent; only the first case is logged.
    boolean rawConversationIdPresent =
      !value(data, "conversationId", "").isBlank();
    String conversationId = PushValues.safeId(value(data, "conversationId", ""));

    // Quick actions need a valid conversation; without one the notification is shown without them.
    boolean actionableMessage = !conversationId.isBlank();
    if (rawConversationIdPresent && !actionableMessage) {
      Log.w(LOG_TAG, "Message push contains an invalid conversationId; quick actions were disabled");
    }

    String senderId = PushValues.safeText(value(data, "senderId", "nmm"), "nmm");
    String rawTitle = value(data, "title", "NMM Messenger");
    String title = PushValues.safeText(rawTitle, "NMM Messenger");
    String rawBody = value(data, "body", "Новое сообщение");
    String body = PushValues.safeText(rawBody, "Новое сообщение");
    String imageUrl = value(data, "imageUrl", "");
    // With a conversation, every message in it shares one id and replaces the previous
    // notification; without one, the id comes from type, sender and body, so only an identical
    // push replaces it.
    int notificationId =
      conversationId.isBlank()
        ? (type + senderId + body).hashCode()
        : conversationId.hashCode();

    ensureMessagesChannel();

    PendingIntent pendingIntent = createConversationIntent(conversationId);
    // Blocks the current thread while downloading; a null result just leaves the sender without an
    // avatar icon.
    Bitmap avatar = loadBitmap(imageUrl);
    IconCompat avatarIcon =
      avatar == null
        ? null
        : IconCompat.createWithBitmap(avatar);
    // The key lets the system tell senders apart, and the title doubles as the sender's display
    // name.
    Person sender =
      new Person.Builder()
        .setName(title)
        .setIcon(avatarIcon)
        .setKey(senderId)
        .build();
    Person currentUser =
      new Person.Builder()
        .setName("Вы")
        .setKey("nmm-current-user")
        .build();
    // MessagingStyle requires a Person for the device user. The style is rebuilt on every push, so
    // each notification carries only the newest message.
    NotificationCompat.MessagingStyle style =
      new NotificationCompat.MessagingStyle(currentUser)
        .setConversationTitle(title)
        .setGroupConversation(false)
        .addMessage(body, System.currentTimeMillis(), sender);

    NotificationCompat.Builder builder =
      new NotificationCompat.Builder(this, CHANNEL_MESSAGES)
        .setSmallIcon(R.drawable.ic_stat_nmm)
        .setColor(Color.rgb(51, 144, 236))
      .setContentTitle(title)
      .setContentText(body)
      .setStyle(style)
      .setPriority(NotificationCompat.PRIORITY_HIGH)
      .setCategory(NotificationCompat.CATEGORY_MESSAGE)
      .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
      .setGroup(GROUP_MESSAGES)
      .setAutoCancel(
        true
      )
      .setOnlyAlertOnce(false)
      .setDefaults(
        NotificationCompat.DEFAULT_ALL
      )
      .setContentIntent(pendingIntent);

    // Reply and mark-read need a conversation to target and are left off test pushes; a test push
    // instead gets a subtext marking it as a check.
    if (actionableMessage && !"PUSH_TEST".equals(type)) {
      NotificationCompat.Action replyAction = createReplyAction(conversationId, notificationId);
      if (replyAction != null) {
        builder.addAction(replyAction);
      }
      NotificationCompat.Action markReadAction = createMarkReadAction(conversationId, notificationId);
      if (markReadAction != null) {
        builder.addAction(markReadAction);
      }
    } else if ("PUSH_TEST".equals(type)) {
      builder.setSubText("Проверка Android Push");
    }

    notifySafely(notificationId, builder.build());

    // Test pushes skip the summary; for all others it is posted again, and setOnlyAlertOnce on the
    // summary keeps that repeat from alerting.
    if (!"PUSH_TEST".equals(type)) {
      notifySafely(GROUP_SUMMARY_ID, createGroupSummary());
    }
  }

  private void postSecurityNotification(String type, Map<String, String> data) {
    ensureSecurityChannel();

    String title = value(data, "title", "Безопасность NMM");
    String body = value(data, "body", "Изменение безопасности аккаунта");
    // Becomes revoked=true in the deep link for SESSION_REVOKED and revoked=false for a new-login
    // alert.
    PendingIntent pendingIntent = createSessionsIntent(
      "SESSION_REVOKED".equals(type)
    );

    NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_SECURITY)
      .setSmallIcon(R.drawable.ic_stat_nmm)
      .setColor(Color.rgb(51, 144, 236))
      .setContentTitle(title)
      .setContentText(body)
      .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
      .setPriority(NotificationCompat.PRIORITY_HIGH)
      .setCategory(NotificationCompat.CATEGORY_STATUS)
      .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
      .setAutoCancel(true)
      .setContentIntent(pendingIntent);

    // The id comes from type plus body: a repeated alert with the same text replaces the earlier
    // one, while a different body adds a new notification.
    notifySafely((type + body).hashCode(), builder.build());
  }

  /**
   * Summary for the message group; its text is neutral and shows no message content.
   */
  private Notification createGroupSummary() {
    // Built with setGroupSummary so the system bundles every notification in GROUP_MESSAGES under
    // it.
    return new NotificationCompat.Builder(this, CHANNEL_MESSAGES)
      .setSmallIcon(R.drawable.ic_stat_nmm)
      .setColor(Color.rgb(51, 144, 236))
      .setContentTitle("NMM Messenger")
      .setContentText("Новые сообщения")
      .setStyle(
        new NotificationCompat.InboxStyle()
          .setSummaryText("NMM Messenger")
      )
      .setGroup(GROUP_MESSAGES)
      .setGroupSummary(true)
      .setOnlyAlertOnce(true)
      .setAutoCancel(true)
      .build();
  }

  /** Inline reply action delivered to NotificationActionReceiver. */
  @Nullable
  private NotificationCompat.Action createReplyAction(String conversationId, int notificationId) {
    // The request code is the notification id XORed with a constant that differs from the
    // mark-read one, so the two actions of one notification never share a PendingIntent: for id 0
    // they are 0x13579 and 0x24680. FLAG_MUTABLE is needed because the system writes the typed
    // reply into this intent when it is sent.
    PendingIntent replyIntent = PendingIntent.getBroadcast(
      this,
      notificationId ^ 0x13579,
      new Intent(this, NotificationActionReceiver.class)
        .setAction("ru.renrotia.nmm.action.REPLY")
        .putExtra("conversationId", conversationId)
        .putExtra("notificationId", notificationId),
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE
    );

    // The typed text comes back under the key "nmm_reply_text", so the reader of the reply must
    // use the same key.
    RemoteInput remoteInput =
      new RemoteInput.Builder("nmm_reply_text")
        .setLabel("Ответить")
        .build();
    return new NotificationCompat.Action.Builder(
      android.R.drawable.ic_menu_send,
      "Ответить",
      replyIntent
    )
      .addRemoteInput(remoteInput)
      .setAllowGeneratedReplies(true)
      .build();
  }

  @Nullable
  private NotificationCompat.Action createMarkReadAction(String conversationId, int notificationId) {
    // Immutable because nothing is filled in at send time; FLAG_UPDATE_CURRENT refreshes the
    // extras when the same conversation is notified again.
    PendingIntent readIntent = PendingIntent.getBroadcast(
      this,
      notificationId ^ 0x24680,
      new Intent(this, NotificationActionReceiver.class)
        .setAction("ru.renrotia.nmm.action.MARK_READ")
        .putExtra("conversationId", conversationId)
        .putExtra("notificationId", notificationId),
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );

    return new NotificationCompat.Action.Builder(
        android.R.drawable.ic_menu_view,
        "Прочитано",
        readIntent
      )
      .build();
  }

  /**
   * Downloads the avatar over HTTPS with short timeouts; any failure yields no avatar.
   */
  private static Bitmap loadBitmap(String imageUrl) {
    // Null, blank and non-HTTPS URLs yield no avatar without opening a connection.
    if (imageUrl == null || imageUrl.isBlank()) {
      return null;
    }
    if (!imageUrl.startsWith("https://")) {
      return null;
    }
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) new URL(imageUrl).openConnection();
      // The connect and read steps may each wait up to 2.5 seconds, which bounds how long the push
      // handler is held up.
      connection.setConnectTimeout(2500);
      connection.setReadTimeout(2500);
      connection.setUseCaches(true);
      try (InputStream stream = connection.getInputStream()) {
        // decodeStream returns null for data that is not a decodable image, and callers treat that
        // like a failed download.
        return BitmapFactory.decodeStream(stream);
      }
    } catch (Exception ignored) {
      return null;
    } finally {
      if (connection != null) {
        // Runs on success and failure alike and releases the connection.
        connection.disconnect();
      }
    }
  }

  private PendingIntent createCallIntent(
    String callId,
    String callerId,
    String callerName,
    boolean isVideo
  ) {
    // Uri.Builder encodes the path segment and query values, so names with spaces or reserved
    // characters stay intact in the link.
    Uri callUri = new Uri.Builder()
      .scheme("nmm")
      .authority("call")
      .appendPath(callId)
      .appendQueryParameter("callerId", callerId)
      .appendQueryParameter("callerName", PushValues.safeText(callerName, "Пользователь"))
      .appendQueryParameter("isVideo", Boolean.toString(isVideo))
      .build();

    // SINGLE_TOP with CLEAR_TOP hands the intent to an existing MainActivity instead of stacking a
    // new copy; the extras repeat the values in the link.
    Intent intent = new Intent(this, MainActivity.class)
      .setAction(Intent.ACTION_VIEW)
      .setData(callUri)
      .putExtra("callId", callId)
      .putExtra("callerId", callerId)
      .putExtra("callerName", callerName)
      .putExtra("isVideo", isVideo)
      .addFlags(
        Intent.FLAG_ACTIVITY_SINGLE_TOP |
        Intent.FLAG_ACTIVITY_CLEAR_TOP
      );

    // The request code ties the PendingIntent to the call, and FLAG_UPDATE_CURRENT replaces its
    // extras when the same call is pushed again.
    return PendingIntent.getActivity(
      this,
      callId.hashCode(),
      intent,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );
  }

  private PendingIntent createConferenceIntent(
    String roomId,
    String conversationId,
    String callerId,
    String callerName,
    String conferenceTitle,
    boolean isVideo
  ) {
    Uri conferenceUri = new Uri.Builder()
      .scheme("nmm")
      .authority("conference")
      .appendPath(roomId)
      .appendQueryParameter("conversationId", conversationId)
      .appendQueryParameter("callerId", callerId)
      .appendQueryParameter("callerName", PushValues.safeText(callerName, "Пользователь"))
      .appendQueryParameter(
        "title",
        PushValues.safeText(conferenceTitle, "Групповой звонок")
      )
      .appendQueryParameter("isVideo", Boolean.toString(isVideo))
      .build();

    Intent intent = new Intent(this, MainActivity.class)
      .setAction(Intent.ACTION_VIEW)
      .setData(conferenceUri)
      .putExtra("roomId", roomId)
      .putExtra("conversationId", conversationId)
      .putExtra("callerId", callerId)
      .putExtra("callerName", callerName)
      .putExtra("title", conferenceTitle)
      .putExtra("isVideo", isVideo)
      .addFlags(
        Intent.FLAG_ACTIVITY_SINGLE_TOP |
        Intent.FLAG_ACTIVITY_CLEAR_TOP
      );

    // Keyed by room, matching the notification id used in postIncomingConference.
    return PendingIntent.getActivity(
      this,
      roomId.hashCode(),
      intent,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );
  }

  private PendingIntent createConversationIntent(String conversationId) {
    Intent intent = new Intent(this, MainActivity.class)
      .setAction(Intent.ACTION_VIEW)
      .setData(
        conversationId.isBlank()
          ? Uri.parse("nmm://chat")
          : Uri.parse("nmm://chat/" + conversationId)
      )
      .putExtra("conversationId", conversationId)
      .addFlags(
        Intent.FLAG_ACTIVITY_SINGLE_TOP |
        Intent.FLAG_ACTIVITY_CLEAR_TOP
      );

    // Request code 0 is shared by every message without a conversation, so they reuse one
    // PendingIntent whose extras FLAG_UPDATE_CURRENT refreshes.
    return PendingIntent.getActivity(
      this,
      conversationId.isBlank()
        ? 0
        : conversationId.hashCode(),
      intent,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );
  }

  private PendingIntent createSessionsIntent(boolean kicked) {
    Intent intent = new Intent(this, MainActivity.class)
      .setAction(Intent.ACTION_VIEW)
      .setData(Uri.parse("nmm://sessions?revoked=" + kicked))
      .addFlags(
        Intent.FLAG_ACTIVITY_SINGLE_TOP |
        Intent.FLAG_ACTIVITY_CLEAR_TOP
      );

    // Two fixed request codes keep the revoked and new-login intents apart.
    return PendingIntent.getActivity(
      this,
      kicked ? 20817 : 21074,
      intent,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );
  }

  private void ensureCallsChannel() {
    // Channels exist only from Android 8; earlier versions use the settings on each notification.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      return;
    }

    NotificationManager manager =
      getSystemService(NotificationManager.class);
    // An existing channel is left as it is, so changes below do not reach devices that already
    // have it.
    if (
      NotificationChannels.getCallsChannel(
        manager
      ) != null
    ) {
      return;
    }

    Uri ringtone = RingtoneManager.getDefaultUri(
      RingtoneManager.TYPE_RINGTONE
    );
    // Ringtone usage lets the system route the sound as a ringtone rather than as a short
    // notification tone.
    AudioAttributes audioAttributes = new AudioAttributes.Builder()
      .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
      .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
      .build();

    NotificationChannel channel =
      NotificationChannels.createCallsChannel();
    NotificationChannels.describeCallsChannel(channel);
    NotificationChannels.enableVibration(channel);
    channel.setVibrationPattern(new long[] { 0, 500, 250, 500 });
    // Sound and vibration must be set before createNotificationChannel, since the app cannot
    // change them afterwards.
    channel.setSound(ringtone, audioAttributes);
    ChannelHelper.configureChannel(channel);
    NotificationChannels.hideContentOnLockScreen(channel);

    manager.createNotificationChannel(channel);
  }

  private void ensureSecurityChannel() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      return;
    }

    NotificationManager manager =
      getSystemService(NotificationManager.class);
    // Same check-then-create pattern as the calls channel, without a custom sound.
    if (ChannelHelper.getSecurityChannel(manager) != null) {
      return;
    }

    NotificationChannel channel =
      NotificationChannels.createSecurityChannel();
    NotificationChannels.describeSecurityChannel(channel);
    NotificationChannels.enableVibration(channel);
    ChannelHelper.configureChannel(channel);
    NotificationChannels.hideContentOnLockScreen(channel);

    manager.createNotificationChannel(channel);
  }

  private void ensureMessagesChannel() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      return;
    }

    NotificationManager manager =
      getSystemService(NotificationManager.class);
    // Same check-then-create pattern; the messages channel alone also enables badges.
    if (
      NotificationChannels.getMessagesChannel(
        manager
      ) != null
    ) {
      return;
    }

    NotificationChannel channel =
      NotificationChannels.createMessagesChannel();
    NotificationChannels.describeMessagesChannel(channel);
    NotificationChannels.enableVibration(channel);
    NotificationChannels.showBadge(channel);
    NotificationChannels.hideContentOnLockScreen(channel);

    manager.createNotificationChannel(channel);
  }

  private static String value(
    Map<String, String> data,
    String key,
    String defaultValue
  ) {
    String value = data.get(key);
    // Blank values count as missing: {"title": "  "} yields the default, as does an absent key.
    return value == null || value.isBlank() ? defaultValue : value;
  }

  private void notifySafely(int notificationId, Notification notification) {
    // The same test as canPostNotifications, repeated right before posting.
    if (
    Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
    PackageManager.PERMISSION_GRANTED !=
    ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
  ) {
      Log.w(LOG_TAG, "Notification permission is not granted");
      return;
    }

    try {
      NotificationManagerCompat
        .from(this)
        .notify(notificationId, notification);
    } catch (SecurityException exception) {
      // The permission can be revoked between the check and notify; the SecurityException is
      // logged and the notification is dropped.
      Log.w(LOG_TAG, "Unable to post notification because permission was revoked", exception);
    }
  }
}
