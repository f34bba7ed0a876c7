package api;

import android.util.Log;
import android.webkit.CookieManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * JSON calls from native code to the NMM server, made the way media uploads are: no redirects,
 * timeouts, JSON headers and the WebView's session cookie for the server's origin.
 */
public final class NativeApi {
  /**
   * The server's origin is read from this system property each time it is used, so a test or a
   * development start can point the app at another server.
   */
  public static final String ORIGIN_PROPERTY = "nmm.serverOrigin";
  private static final String DEFAULT_ORIGIN = "https://uploads.example";
  /**
   * 256 * 1024 = 262,144 bytes. A longer reply body makes post throw IOException even though the
   * status was already read, so no Response is returned.
   */
  private static final int MAX_RESPONSE_BYTES = 256 * 1024;
  private static final String LOG_TAG = "NMM_API";

  private NativeApi() {
  }

  /**
   * Read on every call and never cached. The origin is joined to path with no separator, so every
   * path must begin with '/'.
   */
  public static String serverOrigin() {
    return System.getProperty(ORIGIN_PROPERTY, DEFAULT_ORIGIN);
  }

  public static final class Response {
    public final int statusCode;

    Response(int statusCode) {
      this.statusCode = statusCode;
    }
  }

  /**
   * Posts jsonBody to path on the server. The action names the call in the log when the server
   * refuses it; withSession sends the WebView's cookies for the server, which the server needs to
   * know the user.
   */
  public static Response post(String path, String jsonBody, String action, boolean withSession)
      throws IOException {
    String url = serverOrigin() + path;
    byte[] body = jsonBody.getBytes(StandardCharsets.UTF_8);
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    try {
      // A 3xx reply is not followed: it comes back as its own status and is logged as refused.
      connection.setInstanceFollowRedirects(false);
      connection.setConnectTimeout(15_000);
      connection.setReadTimeout(30_000);
      connection.setDoOutput(true);
      connection.setRequestMethod("POST");
      // The length is the UTF-8 byte count, not the character count; for example "{}" is 2 bytes,
      // while Cyrillic text takes 2 bytes per letter.
      connection.setFixedLengthStreamingMode(body.length);
      connection.setRequestProperty("Accept", "application/json");
      connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
      connection.setRequestProperty("X-NMM-Platform", "android");
      if (withSession) {
        // The cookie is looked up for the full URL, path included, so path-scoped cookies for the
        // origin are sent too.
        String cookie = CookieManager.getInstance().getCookie(url);
        if (cookie != null && !cookie.isBlank()) connection.setRequestProperty("Cookie", cookie);
      }
      try (OutputStream output = connection.getOutputStream()) {
        output.write(body);
      }
      int status = connection.getResponseCode();
      // The body is read, up to the cap, so the exchange completes; only the status is used.
      drain(status >= 400 ? connection.getErrorStream() : connection.getInputStream());
      if (status < 200 || status >= 300) Log.w(LOG_TAG, action + " refused with status " + status);
      return new Response(status);
    } finally {
      // Runs on every exit, including when drain throws for an oversized body.
      connection.disconnect();
    }
  }

  /**
   * Marks the conversation read; any failure, thrown or returned, gives false.
   */
  public static boolean markRead(String conversationId) {
    try {
      // conversationId goes into the path unescaped, so it has to pass ConversationIds.PATTERN
      // already.
      int status = post("/api/conversations/" + conversationId + "/read", "{}", "markRead", true)
          .statusCode;
      return status >= 200 && status < 300;
    } catch (Exception error) {
      Log.w(LOG_TAG, "markRead failed", error);
      return false;
    }
  }

  private static void drain(InputStream stream) throws IOException {
    // getErrorStream can give null when there is no body, and then there is nothing to read.
    if (stream == null) return;
    try (InputStream input = stream) {
      byte[] buffer = new byte[8192];
      long total = 0;
      int read;
      while ((read = input.read(buffer)) >= 0) {
        total += read;
        // Checked after each read: a body of exactly 262,144 bytes passes, and 262,145 throws.
        if (total > MAX_RESPONSE_BYTES) throw new IOException("Response too large");
      }
    }
  }
}
