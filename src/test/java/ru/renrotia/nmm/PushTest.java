package ru.renrotia.nmm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.webkit.CookieManager;

import androidx.core.app.NotificationCompat;

import com.getcapacitor.JSObject;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AndroidHost;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final NotificationManager manager = app.getSystemService(NotificationManager.class);
  private NmmFirebaseMessagingService service;

  @Before
  public void create() {
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    service = Robolectric.buildService(NmmFirebaseMessagingService.class).create().get();
  }

  private void push(String... pairs) {
    Map<String, String> data = new HashMap<>();
    for (int i = 0; i < pairs.length; i += 2) data.put(pairs[i], pairs[i + 1]);
    service.onMessageReceived(new RemoteMessage.Builder("nmm@fcm").setData(data).build());
  }

  private List<Notification> posted() {
    return shadowOf(manager).getAllNotifications();
  }

  private static Intent opens(Notification notification) {
    return shadowOf(notification.contentIntent).getSavedIntent();
  }

  @Test
  public void incomingCallRingsUntilItEnds() {
    push("type", "INCOMING_CALL", "callId", "c1", "callerId", "u1", "callerName", "Анна",
        "isVideo", "TRUE");
    Notification call = posted().get(0);
    assertEquals("calls-v2", call.getChannelId());
    assertEquals("Входящий видеозвонок", call.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Анна", call.extras.getString(Notification.EXTRA_TEXT));
    assertEquals(MainActivity.class.getName(), opens(call).getComponent().getClassName());
    assertEquals("nmm://call/c1?callerId=u1&callerName=%D0%90%D0%BD%D0%BD%D0%B0&isVideo=true",
        opens(call).getDataString());

    push("type", "call_ended", "callId", "c2");
    assertEquals(1, posted().size());
    push("type", "CALL_NOTIFICATION_DISMISS", "callId", " c1 ");
    assertTrue(posted().isEmpty());
    push("type", "INCOMING_CALL", "callId", "../c1");
    assertTrue(posted().isEmpty());
  }

  @Test
  public void incomingConferenceNeedsRoomAndConversation() {
    push("type", "INCOMING_CONFERENCE", "roomId", "r1", "callerName", "Олег");
    assertTrue(posted().isEmpty());
    push("type", "INCOMING_CONFERENCE", "roomId", "r1", "conversationId", "g1");
    Notification conference = posted().get(0);
    assertEquals("Входящий групповой звонок", conference.extras.getString(Notification.EXTRA_TITLE));
    assertTrue(opens(conference).getDataString().startsWith("nmm://conference/r1?conversationId=g1&"));
  }

  @Test
  public void messageOffersReplyAndMarkReadToTheReceiverUnderOneSummary() {
    push("conversationId", "conv-1", "title", "Анна", "body", "Привет\u0007!",
        "imageUrl", "https://127.0.0.1:1/avatar.png");
    assertEquals(2, posted().size());
    Notification message = shadowOf(manager).getNotification("conv-1".hashCode());
    assertEquals("messages-v2", message.getChannelId());
    NotificationCompat.MessagingStyle style =
        NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(message);
    assertEquals("Привет !", style.getMessages().get(0).getText().toString());
    assertNull(style.getMessages().get(0).getPerson().getIcon());
    assertEquals("nmm://chat/conv-1", opens(message).getDataString());

    Intent reply = shadowOf(message.actions[0].actionIntent).getSavedIntent();
    assertEquals(NotificationActionReceiver.ACTION_REPLY, reply.getAction());
    assertEquals(NotificationActionReceiver.REMOTE_INPUT_KEY,
        message.actions[0].getRemoteInputs()[0].getResultKey());
    Intent read = shadowOf(message.actions[1].actionIntent).getSavedIntent();
    assertEquals(NotificationActionReceiver.ACTION_MARK_READ, read.getAction());
    assertEquals(NotificationActionReceiver.class.getName(), read.getComponent().getClassName());
    assertEquals("conv-1", read.getStringExtra(NotificationActionReceiver.EXTRA_CONVERSATION_ID));
    assertEquals("conv-1".hashCode(),
        read.getIntExtra(NotificationActionReceiver.EXTRA_NOTIFICATION_ID, 0));

    push("type", "NEW_MESSAGE", "conversationId", "conv-2");
    assertEquals(3, posted().size());
    assertTrue((shadowOf(manager).getNotification(5131597).flags
        & Notification.FLAG_GROUP_SUMMARY) != 0);
  }

  @Test
  public void testPushesAndInvalidConversationsGetNoActions() {
    push("type", "PUSH_TEST", "conversationId", "conv-1");
    Notification test = posted().get(0);
    assertNull(test.actions);
    assertEquals("Проверка Android Push", test.extras.getString(Notification.EXTRA_SUB_TEXT));
    assertEquals(1, posted().size());

    push("type", "SOMETHING_NEW", "conversationId", "conv/1");
    Notification invalid = shadowOf(manager).getNotification(
        ("SOMETHING_NEW" + "nmm" + "Новое сообщение").hashCode());
    assertNull(invalid.actions);
    assertEquals("nmm://chat", opens(invalid).getDataString());
  }

  @Test
  public void securityNoticesOpenSessionsAndRevokingClearsTheSession() {
    push("type", "SECURITY_NEW_LOGIN", "body", "Вход с нового устройства");
    assertEquals("security-v1", posted().get(0).getChannelId());
    assertEquals("nmm://sessions?revoked=false", opens(posted().get(0)).getDataString());

    CookieManager.getInstance().setCookie("https://uploads.example", "nmm_session=s1");
    shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
    push("type", "SESSION_REVOKED");
    assertNull(CookieManager.getInstance().getCookie("https://uploads.example"));
    push("type", "INCOMING_CALL", "callId", "c1");
    push("conversationId", "conv-1");
    assertEquals(1, posted().size());

    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    push("type", "SESSION_REVOKED");
    assertEquals("nmm://sessions?revoked=true", opens(posted().get(1)).getDataString());
  }

  @Test
  public void newTokenIsKeptAndReachesThePage() throws Exception {
    WebPage page = new WebPage(AndroidHost.startApp().getBridge());
    page.send("PushNotifications", "addListener", new JSObject().put("eventName", "registration"));
    service.onNewToken("token-1");
    assertEquals("token-1", page.next().getString("value"));
    assertEquals("token-1", app.getSharedPreferences(NativePushTokenStore.PREFERENCES, 0)
        .getString(NativePushTokenStore.KEY_TOKEN, null));
  }

  @Test
  public void channelsAreCreatedOnceWithTheirSettings() {
    manager.createNotificationChannel(
        new NotificationChannel("messages-v2", "Сообщения", NotificationManager.IMPORTANCE_LOW));
    push("type", "INCOMING_CALL", "callId", "c1");
    push("conversationId", "conv-1");
    push("type", "SECURITY_NEW_LOGIN");
    assertEquals(NotificationManager.IMPORTANCE_LOW,
        manager.getNotificationChannel("messages-v2").getImportance());
    NotificationChannel calls = manager.getNotificationChannel("calls-v2");
    assertEquals(NotificationManager.IMPORTANCE_HIGH, calls.getImportance());
    assertEquals(500, calls.getVibrationPattern()[1]);
    assertTrue(calls.shouldShowLights());
    assertEquals(Notification.VISIBILITY_PRIVATE,
        manager.getNotificationChannel("security-v1").getLockscreenVisibility());
    assertEquals(3, shadowOf(manager).getNotificationChannels().size());
  }

  @Test
  public void idsThatServiceAcceptsPassTheReceiverAndStaySafeInPaths() {
    String id = PushValues.safeId(" Conv_1-a ");
    assertTrue(ConversationIds.PATTERN.matcher(id).matches());
    assertEquals("Conv_1-a", ConversationIds.normalize(id));
    for (String bad : new String[] {"..", "a/b", "a?b", "a%2Fb", "a b", "", null}) {
      assertEquals("", PushValues.safeId(bad));
    }
    assertEquals("a b c", PushValues.safeText("a\u0000b\r\nc", "x"));
    assertEquals("x", PushValues.safeText("\u0007\t", "x"));
    assertFalse(PushValues.safeText("Анна 🙂", "x").isEmpty());
  }
}
