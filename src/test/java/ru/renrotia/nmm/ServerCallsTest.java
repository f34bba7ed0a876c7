/*
 * Runs the media picker, media uploads and notification actions against a local server that
 * records what it receives. Before each test, start() launches the server, grants notification and
 * media permissions, and empties and installs the media provider. It then starts the app and sets
 * the session cookie for the server's origin; stop() closes the server afterwards. Each upload
 * test calls recent() first, as the page does before picking. The notification tests post a
 * message through the push service and fire its actions as the system would. They then wait with
 * WebPage.until for the receiver's background work to show.
 */
package ru.renrotia.nmm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.webkit.CookieManager;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.google.firebase.messaging.RemoteMessage;

import java.io.ByteArrayOutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.List;
import java.util.Map;

import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import standin.AndroidHost;
import standin.MediaStoreProvider;
import standin.NmmServer;

@RunWith(RobolectricTestRunner.class)
public class ServerCallsTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final NotificationManager manager = app.getSystemService(NotificationManager.class);
  private NmmServer server;
  private WebPage page;

  @Before
  public void start() throws Exception {
    // The server starts first so its origin is known when the cookie is set below.
    server = NmmServer.start();
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS,
        Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
    // ROWS and FILES are static, so they are cleared here; otherwise rows from an earlier test
    // would appear in the listing.
    MediaStoreProvider.ROWS.clear();
    MediaStoreProvider.FILES.clear();
    Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    page = new WebPage(AndroidHost.startApp().getBridge());
    // The cookie goes to the test server's origin, so upload and action requests to it carry the
    // session.
    CookieManager.getInstance().setCookie(server.origin(), NmmServer.SESSION_COOKIE + "=s1");
  }

  @After
  public void stop() throws Exception {
    server.close();
  }

  /**
   * The test relies on each call producing equal bytes, so the server's stored file can be
   * compared with a fresh copy.
   */
  private static byte[] png() {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, bytes);
    return bytes.toByteArray();
  }

  private JSObject recent() throws Exception {
    return page.call("NativeRecentMedia", "recent", new JSObject());
  }

  /**
   * operationId op-1 is the name cancelUpload uses. The installation id holds CR, LF and a second
   * header line, to check that the header sent stays one line.
   */
  private JSObject upload(String... ids) throws Exception {
    return page.call("NativeRecentMedia", "upload", new JSObject()
        .put("ids", new JSArray(List.of(ids)))
        .put("endpoint", server.origin() + "/api/files/upload")
        .put("operationId", "op-1")
        .put("installationId", "install-1\r\nX-Evil: 1"));
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void recentListsNewestUploadableMediaWithThumbnails() throws Exception {
    // Rows 200 to 198 must be left out of the listing: an empty file, a 301 MB video and a PDF.
    MediaStoreProvider.add(200, false, "empty.jpg", "image/jpeg", 0);
    MediaStoreProvider.add(199, true, "huge.mp4", "video/mp4", 301L * 1024 * 1024);
    MediaStoreProvider.add(198, false, "doc.pdf", "application/pdf", 10);
    // Upper-case MIME is accepted and reported lower-case, as video/mp4.
    MediaStoreProvider.add(197, true, "clip.mp4", "VIDEO/MP4", 10);
    MediaStoreProvider.FILES.put(196L, png());
    // Adds 46 images, 196 down to 151, with a slash and a newline in the name; only 196 has bytes,
    // so only it can get a thumbnail.
    for (long id = 196; id > 150; id--) MediaStoreProvider.add(id, false, "a/b\n.png", "image/png", 10);

    JSObject listing = recent();
    assertEquals("granted", listing.getString("permission"));
    JSONArray items = listing.getJSONArray("items");
    // The listing stops at 36: the clip at 197 plus 35 images from 196 down to 162, which is why
    // the last id is image:162.
    assertEquals(36, items.length());
    assertEquals("video:197", items.getJSONObject(0).getString("id"));
    assertEquals("video/mp4", items.getJSONObject(0).getString("type"));
    // The slash and the newline in the name each become '_'.
    assertEquals("a_b_.png", items.getJSONObject(1).getString("name"));
    assertTrue(items.getJSONObject(1).getString("thumbnail").startsWith("data:image/jpeg;base64,"));
    // Image 195 has no bytes behind it, so its item has no thumbnail field.
    assertFalse(items.getJSONObject(2).has("thumbnail"));
    assertEquals("image:162", items.getJSONObject(35).getString("id"));
  }

  @Test
  public void recentReportsDeniedAndLimitedAccess() throws Exception {
    MediaStoreProvider.add(1, false, "a.png", "image/png", 10);
    // With both read permissions denied, permission is denied and no items are listed, though a
    // row exists.
    shadowOf(app).denyPermissions(Manifest.permission.READ_MEDIA_IMAGES,
        Manifest.permission.READ_MEDIA_VIDEO);
    JSObject denied = recent();
    assertEquals("denied", denied.getString("permission"));
    assertEquals(0, denied.getJSONArray("items").length());

    // Granting only the user-selected permission gives limited, and the row is listed again.
    shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED);
    JSObject limited = recent();
    assertEquals("limited", limited.getString("permission"));
    assertEquals(1, limited.getJSONArray("items").length());
  }

  @Test
  public void uploadSendsEachItemWithSessionAndReturnsItsAddress() throws Exception {
    // The double quotes in the name become '_' in the returned address, photo _1_.png.
    String id = MediaStoreProvider.add(7, false, "photo \"1\".png", "image/png", png().length);
    MediaStoreProvider.FILES.put(7L, png());
    recent();
    JSObject result = upload(id);
    assertTrue(result.getBoolean("ok"));
    String mediaUrl = result.getJSONArray("items").getJSONObject(0).getString("mediaUrl");
    assertTrue(mediaUrl.startsWith(server.origin() + "/media/"));
    assertTrue(mediaUrl.endsWith("/photo _1_.png"));
    // The one stored file must equal the PNG bytes, so the whole body reached the server.
    assertArrayEquals(png(), server.files.values().iterator().next());
    RecordedRequest request = server.takeRequest();
    assertEquals("android", request.getHeader("X-NMM-Platform"));
    // CR and LF are removed from the header value and the rest is kept, joined.
    assertEquals("install-1X-Evil: 1", request.getHeader("X-NMM-Installation-Id"));
    assertEquals("op-1", request.getHeader("X-NMM-Upload-Id"));
  }

  @Test
  public void uploadRejectsWhatItsChecksRefuse() throws Exception {
    String video = MediaStoreProvider.add(3, true, "v.mp4", "video/mp4", 10);
    String big1 = MediaStoreProvider.add(2, false, "a.png", "image/png", 300L * 1024 * 1024);
    // Two 300 MB images give 600 MB, over the 500 MB album total, though each alone passes.
    String big2 = MediaStoreProvider.add(1, false, "b.png", "image/png", 300L * 1024 * 1024);
    recent();
    // No ids and eleven ids both fall outside the range of one to ten.
    assertEquals("Выберите от одного до десяти медиафайлов.", upload().getString("rejected"));
    assertEquals("Выберите от одного до десяти медиафайлов.",
        upload(big1, big1, big1, big1, big1, big1, big1, big1, big1, big1, big1).getString("rejected"));
    assertEquals("Одно медиа выбрано несколько раз.", upload(big1, big1).getString("rejected"));
    // image:9 matches no media row, so it is refused as unavailable.
    assertEquals("Медиа недоступно. Обновите список.", upload("image:9").getString("rejected"));
    // A video together with a photo is refused: a video must go alone.
    assertEquals("Выберите одно видео или до 10 фотографий.", upload(video, big1).getString("rejected"));
    assertEquals("Общий размер альбома не должен превышать 500 МБ.",
        upload(big1, big2).getString("rejected"));
    // Each endpoint fails on one point: plain http, another origin, another path on the server's
    // origin, or user info before the host. The single video id is otherwise acceptable, so the
    // endpoint is the only reason.
    for (String endpoint : new String[] {"http://localhost/api/files/upload",
        "https://uploads.example/api/files/upload", server.origin() + "/api/files/other",
        server.origin().replace("https://", "https://user@") + "/api/files/upload"}) {
      assertEquals("Недопустимый адрес загрузки.", page.call("NativeRecentMedia", "upload",
          new JSObject().put("ids", new JSArray(List.of(video))).put("endpoint", endpoint))
          .getString("rejected"));
    }
  }

  @Test
  public void uploadReportsServerRefusals() throws Exception {
    // One byte over the server's file limit makes the server answer 413. The reply then carries ok
    // false, the status and the server's message.
    String large = MediaStoreProvider.add(3, false, "a.png", "image/png", NmmServer.MAX_FILE_BYTES + 1);
    MediaStoreProvider.FILES.put(3L, new byte[(int) NmmServer.MAX_FILE_BYTES + 1]);
    String avif = MediaStoreProvider.add(2, false, "b.avif", "image/avif", 4);
    MediaStoreProvider.FILES.put(2L, new byte[4]);
    recent();
    assertEquals("{\"ok\":false,\"status\":413,\"message\":\"Файл превышает допустимый размер.\"}",
        upload(large).toString());
    // The server's refusal text for a type it does not accept reaches the page as message.
    assertEquals("Тип image/avif не принимается", upload(avif).getString("message"));
    // With the cookies gone the request has no session, so the server answers 401.
    CookieManager.getInstance().removeAllCookies(null);
    // The JVM's HttpURLConnection drops a 401's body in streaming mode, so only the status is sure.
    assertEquals(401, upload(avif).getInt("status"));
  }

  @Test
  public void cancelStopsOnlyTheMatchingUpload() throws Exception {
    String id = MediaStoreProvider.add(5, false, "a.png", "image/png", 20);
    String later = MediaStoreProvider.add(6, false, "b.png", "image/png", 20);
    recent();
    // A piped stream lets the test feed the file in steps. The upload is held mid-body after 10 of
    // its 20 bytes.
    PipedOutputStream file = new PipedOutputStream();
    shadowOf(app.getContentResolver()).registerInputStream(
        MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath("5").build(),
        new PipedInputStream(file));
    file.write(new byte[10]);
    page.send("NativeRecentMedia", "upload", new JSObject().put("ids", new JSArray(List.of(id)))
        .put("endpoint", server.origin() + "/api/files/upload").put("operationId", "op-1"));
    // A second upload while op-1 is running is refused at once.
    assertEquals("Другая загрузка уже выполняется.", upload(id).getString("rejected"));
    // Cancelling an operation id that is not running resolves with an empty object and leaves op-1
    // going.
    assertEquals("{}", page.call("NativeRecentMedia", "cancelUpload",
        new JSObject().put("operationId", "op-2")).toString());
    page.send("NativeRecentMedia", "cancelUpload", new JSObject().put("operationId", "op-1"));
    // The remaining bytes and the close let the blocked read return, so the upload can act on the
    // cancel.
    file.write(new byte[10]);
    file.close();
    // The first reply read is skipped; the second must be the upload's cancelled result.
    page.next();
    assertEquals("{\"ok\":false,\"cancelled\":true}", page.next().toString());
    // A cancelled upload stores nothing on the server.
    assertTrue(server.files.isEmpty());

    // Cancelled while waiting for the delayed reply (half a second in): the disconnect fails the
    // read, and that is still a cancel.
    MediaStoreProvider.FILES.put(6L, new byte[20]);
    // stalled makes the server hold back its reply after it has stored the file.
    server.stalled = true;
    page.send("NativeRecentMedia", "upload", new JSObject().put("ids", new JSArray(List.of(later)))
        .put("endpoint", server.origin() + "/api/files/upload").put("operationId", "op-3"));
    // Waiting until the file is stored makes the cancel land while the reply is pending, not while
    // the body is sent.
    WebPage.until(() -> !server.files.isEmpty());
    Thread.sleep(500);
    page.send("NativeRecentMedia", "cancelUpload", new JSObject().put("operationId", "op-3"));
    // The cancel's own reply and the upload's result can come in either order, so the cancelled
    // result may be either one.
    assertTrue(List.of(page.next().toString(), page.next().toString())
        .contains("{\"ok\":false,\"cancelled\":true}"));
  }

  /**
   * Posts a plain message push and returns its notification, whose id is the conversation id's
   * hashCode.
   */
  private Notification message(String conversationId) {
    Robolectric.buildService(NmmFirebaseMessagingService.class).create().get().onMessageReceived(
        new RemoteMessage.Builder("nmm@fcm").setData(Map.of("conversationId", conversationId)).build());
    return shadowOf(manager).getNotification(conversationId.hashCode());
  }

  /** Sends the reply action as the system does once the user typed text. */
  private void reply(Notification message, String text) throws Exception {
    Bundle typed = new Bundle();
    // The typed text goes under the RemoteInput's result key and is merged into the fill-in
    // intent, which is where the receiver reads it.
    typed.putCharSequence(message.actions[0].getRemoteInputs()[0].getResultKey(), text);
    Intent fillIn = new Intent();
    RemoteInput.addResultsToIntent(message.actions[0].getRemoteInputs(), fillIn, typed);
    message.actions[0].actionIntent.send(app, 0, fillIn);
  }

  @Test
  public void markReadActionPostsTheReadAndRemovesTheNotification() throws Exception {
    // actions[1] is mark read. The receiver works in the background, so the test waits for the
    // notification to go.
    message("conv-1").actions[1].actionIntent.send();
    WebPage.until(() -> shadowOf(manager).getNotification("conv-1".hashCode()) == null);
    // Exactly one read is recorded for conv-1.
    assertEquals(1, (int) server.reads.get("conv-1"));
  }

  @Test
  public void replyActionPostsTheTextThenMarksRead() throws Exception {
    // The spaces around the text must be trimmed before it is sent.
    reply(message("conv-1"), "  Ответ  ");
    WebPage.until(() -> shadowOf(manager).getNotification("conv-1".hashCode()) == null);
    JSONObject sent = server.messages.get("conv-1").get(0);
    assertEquals("Ответ", sent.getString("text"));
    assertEquals("TEXT", sent.getString("messageType"));
    assertEquals(1, (int) server.reads.get("conv-1"));
  }

  @Test
  public void failedRepliesPostANoticeOnTheServicesSecurityChannel() throws Exception {
    // The notice id is the message's id XORed with a fixed non-zero mask, so it differs from the
    // message notification's id.
    int notice = "conv-1".hashCode() ^ 0x51F15E;
    // Text that is only whitespace counts as a failed reply and brings the notice.
    reply(message("conv-1"), " \n ");
    WebPage.until(() -> shadowOf(manager).getNotification(notice) != null);
    assertEquals("security-v1", shadowOf(manager).getNotification(notice).getChannelId());
    NotificationChannel fromReceiver = manager.getNotificationChannel("security-v1");
    // The receiver's channel is deleted and the push service recreates it. Equality shows both
    // build it with the same settings.
    manager.deleteNotificationChannel("security-v1");
    Robolectric.buildService(NmmFirebaseMessagingService.class).create().get().onMessageReceived(
        new RemoteMessage.Builder("nmm@fcm").setData(Map.of("type", "SECURITY_NEW_LOGIN")).build());
    assertEquals(fromReceiver, manager.getNotificationChannel("security-v1"));

    manager.cancelAll();
    // With the cookies cleared, the next reply has no session. The server stores nothing, the
    // notice is posted and the message notification stays.
    CookieManager.getInstance().removeAllCookies(null);
    reply(message("conv-2"), "Ответ");
    WebPage.until(() -> shadowOf(manager).getNotification("conv-2".hashCode() ^ 0x51F15E) != null);
    assertTrue(server.messages.isEmpty());
    assertTrue(shadowOf(manager).getNotification("conv-2".hashCode()) != null);
  }
}
