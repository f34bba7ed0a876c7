package standin;

import api.NativeApi;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.Headers;
import okhttp3.MultipartReader;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.json.JSONObject;

/**
 * Stand-in for the NMM server, which cannot be had here: HTTPS on loopback with a certificate made
 * at start, doing the work of the three calls the app makes. It keeps uploaded files, records
 * posted messages and reads per conversation, and refuses what the real server must refuse: no
 * session cookie (401), a file over its limit (413), a type it does not take (415).
 */
public final class NmmServer extends Dispatcher implements Closeable {
  public static final String SESSION_COOKIE = "nmm_session";
  public static final long MAX_FILE_BYTES = 1024 * 1024;
  private static final Set<String> TYPES = Set.of(
      "image/jpeg", "image/png", "image/webp", "image/gif", "video/mp4", "video/webm");
  private static final Pattern CONVERSATION =
      Pattern.compile("/api/conversations/([^/]+)/(messages|read)");

  public final Map<String, byte[]> files = new ConcurrentHashMap<>();
  public final Map<String, List<JSONObject>> messages = new ConcurrentHashMap<>();
  public final Map<String, Integer> reads = new ConcurrentHashMap<>();
  private final MockWebServer server = new MockWebServer();
  /** While set, JSON replies wait two seconds before they start, as over a stalled network. */
  public volatile boolean stalled;

  /**
   * Starts the server, makes this process trust its certificate, and points the app at it.
   */
  public static NmmServer start() throws IOException {
    NmmServer stub = new NmmServer();
    HeldCertificate certificate = new HeldCertificate.Builder()
        .addSubjectAlternativeName("localhost")
        .build();
    stub.server.useHttps(new HandshakeCertificates.Builder()
        .heldCertificate(certificate)
        .build()
        .sslSocketFactory(), false);
    stub.server.setDispatcher(stub);
    stub.server.start(InetAddress.getLoopbackAddress(), 0);
    HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
        .addTrustedCertificate(certificate.certificate())
        .build()
        .sslSocketFactory());
    System.setProperty(NativeApi.ORIGIN_PROPERTY, stub.origin());
    return stub;
  }

  public String origin() {
    return "https://localhost:" + server.getPort();
  }

  /** The next request the app made, with its headers, in the order they came. */
  public RecordedRequest takeRequest() throws InterruptedException {
    return server.takeRequest();
  }

  @Override
  public MockResponse dispatch(RecordedRequest request) {
    String cookie = request.getHeader("Cookie");
    if (cookie == null || !cookie.matches("(.*;\\s*)?" + SESSION_COOKIE + "=[^;\\s]+.*")) {
      return json(401, new JSONObject(Map.of("message", "Войдите в NMM снова")));
    }
    String path = request.getRequestUrl().encodedPath();
    if (!"POST".equals(request.getMethod())) return new MockResponse().setResponseCode(405);
    if ("/api/files/upload".equals(path)) return upload(request);
    Matcher conversation = CONVERSATION.matcher(path);
    if (!conversation.matches()) return new MockResponse().setResponseCode(404);
    String id = conversation.group(1);
    if ("read".equals(conversation.group(2))) {
      reads.merge(id, 1, Integer::sum);
      return new MockResponse().setResponseCode(204);
    }
    try {
      JSONObject message = new JSONObject(request.getBody().readUtf8());
      messages.computeIfAbsent(id, key -> new CopyOnWriteArrayList<>()).add(message);
      return json(201, new JSONObject(Map.of("id", UUID.randomUUID().toString())));
    } catch (Exception error) {
      return new MockResponse().setResponseCode(400);
    }
  }

  private MockResponse upload(RecordedRequest request) {
    String contentType = request.getHeader("Content-Type");
    if (contentType == null || !contentType.contains("boundary=")) return new MockResponse().setResponseCode(400);
    String boundary = contentType.substring(contentType.indexOf("boundary=") + 9);
    try (MultipartReader reader = new MultipartReader(request.getBody(), boundary)) {
      MultipartReader.Part part;
      while ((part = reader.nextPart()) != null) {
        Headers headers = part.headers();
        String disposition = headers.get("Content-Disposition");
        if (disposition == null || !disposition.contains("name=\"file\"")) continue;
        byte[] bytes = part.body().readByteArray();
        if (bytes.length > MAX_FILE_BYTES) return new MockResponse().setResponseCode(413);
        String type = headers.get("Content-Type");
        if (!TYPES.contains(type)) {
          return json(415, new JSONObject(Map.of("message", "Тип " + type + " не принимается")));
        }
        Matcher name = Pattern.compile("filename=\"([^\"]*)\"").matcher(disposition);
        String id = UUID.randomUUID() + "/" + (name.find() ? name.group(1) : "media");
        files.put(id, bytes);
        return json(201, new JSONObject(Map.of("mediaUrl", origin() + "/media/" + id)));
      }
      return new MockResponse().setResponseCode(400);
    } catch (IOException error) {
      return new MockResponse().setResponseCode(400);
    }
  }

  private MockResponse json(int status, JSONObject body) {
    MockResponse response = new MockResponse()
        .setResponseCode(status)
        .setHeader("Content-Type", "application/json")
        .setBody(body.toString());
    return stalled ? response.setHeadersDelay(2, TimeUnit.SECONDS) : response;
  }

  @Override
  public void close() throws IOException {
    server.shutdown();
    System.clearProperty(NativeApi.ORIGIN_PROPERTY);
  }
}
