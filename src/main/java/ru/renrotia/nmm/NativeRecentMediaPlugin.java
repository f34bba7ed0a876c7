/*
 * Lists the newest images and videos in MediaStore for a Capacitor web layer and uploads the ones
 * chosen as multipart POSTs to one permitted server endpoint. A listing runs on the single worker
 * thread and fills the issued map with keys such as "image:12". upload accepts only keys from the
 * latest listing, checks counts, sizes and the endpoint, and claims the one activeUpload slot
 * before queuing uploadAll on that same thread. cancelUpload and handleOnDestroy run on other
 * threads: they set the task's cancelled flag and disconnect its open connection. Because both
 * jobs share one thread, a listing requested during an upload waits until the upload ends.
 */
package ru.renrotia.nmm;

import android.Manifest;
import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Size;
import android.webkit.CookieManager;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import api.NativeApi;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The aliases map to the storage permission before Android 13, per-type media permissions on 13
 * and later, and the partial "selected photos" permission on 14 and later.
 */
@CapacitorPlugin(
        name = "NativeRecentMedia",
        permissions = {
                @Permission(alias = "legacy", strings = {Manifest.permission.READ_EXTERNAL_STORAGE}),
                @Permission(alias = "images", strings = {Manifest.permission.READ_MEDIA_IMAGES}),
                @Permission(alias = "videos", strings = {Manifest.permission.READ_MEDIA_VIDEO}),
                @Permission(alias = "selected", strings = {Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED})
        })
public class NativeRecentMediaPlugin extends Plugin {
    // MAX_BYTES, 300 MiB or 314,572,800 bytes, is enforced both when listing and when uploading.
    private static final int MAX_ITEMS = 10;
    private static final long MAX_BYTES = 300L * 1024L * 1024L;
    private static final long MAX_BATCH_BYTES = 500L * 1024L * 1024L;
    private static final int COPY_BUFFER_BYTES = 64 * 1024;
    // Caps how much of a reply body is buffered in memory.
    private static final int MAX_RESPONSE_BYTES = 256 * 1024;

    // One worker thread, so listings and uploads never overlap and never block the calling thread.
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    // Holds only the entries handed out by the latest listing, so upload can only send files the
    // user was shown. It is written on the worker thread and read on the plugin-call thread.
    private final Map<String, MediaItem> issued = new ConcurrentHashMap<>();
    // Null while idle. compareAndSet lets at most one upload run at a time.
    private final AtomicReference<UploadTask> activeUpload = new AtomicReference<>();

    @PluginMethod
    public void recent(PluginCall call) {
        // The default is false, and comparing against Boolean.TRUE also covers a null result.
        boolean request = Boolean.TRUE.equals(call.getBoolean("request", false));
        if (request && !canRead()) {
            // API 34 and later also asks for partial access, API 33 asks for the per-type
            // permissions, and older versions ask for legacy storage.
            String[] permissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                    ? new String[]{"images", "videos", "selected"}
                    : Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? new String[]{"images", "videos"} : new String[]{"legacy"};
            requestPermissionForAliases(permissions, call, "afterPermission");
            return;
        }
        list(call);
    }

    @PermissionCallback
    private void afterPermission(PluginCall call) {
        // Lists whatever the user answered. loadRecent checks again and reports "denied" if
        // nothing was granted.
        list(call);
    }

    private boolean canRead() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return granted("legacy");
        return granted("images") || granted("videos") || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && granted("selected"));
    }

    private boolean granted(String alias) {
        return getPermissionState(alias) == PermissionState.GRANTED;
    }

    private void list(PluginCall call) {
        executor.execute(() -> loadRecent(call));
    }

    private void loadRecent(PluginCall call) {
        JSObject response = new JSObject();
        JSONArray items = new JSArray();
        // Clears earlier keys before the permission check, so ids from an older listing stop
        // working even when this listing is denied.
        issued.clear();
        if (!canRead()) {
            response.put("permission", "denied");
            response.put("items", items);
            call.resolve(response);
            return;
        }
        // "limited" means only the user-selected permission holds on API 34 and later.
        response.put("permission", (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && !granted("images") && !granted("videos")) ? "limited" : "granted");
        // Querying the combined files collection gives images and videos in one shared
        // newest-first order.
        Uri collection = MediaStore.Files.getContentUri("external");
        String[] projection = {MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.MEDIA_TYPE,
                MediaStore.Files.FileColumns.DISPLAY_NAME, MediaStore.Files.FileColumns.MIME_TYPE,
                MediaStore.Files.FileColumns.SIZE};
        String selection = MediaStore.Files.FileColumns.MEDIA_TYPE + " IN (" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE + ',' + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO + ')';
        // _ID breaks ties between rows with the same DATE_ADDED, so the order stays stable.
        String order = MediaStore.Files.FileColumns.DATE_ADDED + " DESC, " + MediaStore.Files.FileColumns._ID + " DESC";
        try (Cursor cursor = getContext().getContentResolver().query(collection, projection, selection, null, order)) {
            // Stops after 36 accepted entries, and skipped rows do not count toward that. A null
            // cursor skips the loop and resolves an empty list.
            while (cursor != null && cursor.moveToNext() && items.length() < 36) {
                long id = cursor.getLong(0);
                long size = cursor.getLong(4);
                int mediaType = cursor.getInt(1);
                if (size <= 0 || size > MAX_BYTES) continue;
                boolean video = mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
                // The content URI comes from the collection for that media type, using the same
                // row id.
                Uri uri = ContentUris.withAppendedId(video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI :
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
                String key = (video ? "video:" : "image:") + id;
                String name = cursor.getString(2);
                // Types are lowercased before the whitelist check. For example "IMAGE/HEIC"
                // becomes "image/heic", which is not in UPLOADABLE_TYPES, so the row is skipped.
                String type = safeType(cursor.getString(3));
                if (!UPLOADABLE_TYPES.contains(type)) continue;
                // Only images get a thumbnail. A video gets an empty string, which item() leaves
                // out.
                String thumb = video ? "" : thumbnail(uri);
                MediaItem item = new MediaItem(uri, safeName(name), type, size, thumb);
                issued.put(key, item);
                items.put(item(key, item, null));
            }
            response.put("items", items);
            call.resolve(response);
        } catch (SecurityException error) {
            issued.clear();
            response.put("permission", "denied");
            response.put("items", new JSArray());
            call.resolve(response);
        } catch (Exception error) {
            call.reject("Не удалось прочитать недавние медиа", error);
        }
    }

    @PluginMethod
    public void upload(PluginCall call) {
        // A missing ids array defaults to empty and fails the length check below.
        JSArray ids = call.getArray("ids", new JSArray());
        String endpoint = call.getString("endpoint", "");
        // cancelUpload matches on this id, so a caller that wants to cancel must pass its own. The
        // random default cannot be known by the caller.
        String operationId = call.getString("operationId", UUID.randomUUID().toString());
        if (ids.length() < 1 || ids.length() > MAX_ITEMS) {
            call.reject("Выберите от одного до десяти медиафайлов.");
            return;
        }
        List<MediaItem> selected = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        long total = 0;
        boolean containsVideo = false;
        for (int i = 0; i < ids.length(); i++) {
            String id = ids.optString(i, "");
            if (!seen.add(id)) {
                call.reject("Одно медиа выбрано несколько раз.");
                return;
            }
            MediaItem item = issued.get(id);
            // Each id must come from the latest listing. A key that was never issued, or that was
            // cleared by a newer listing, is rejected.
            if (item == null || item.size <= 0 || item.size > MAX_BYTES) {
                call.reject("Медиа недоступно. Обновите список.");
                return;
            }
            containsVideo |= item.type.startsWith("video/");
            total += item.size;
            selected.add(item);
        }
        // A video must be sent alone. One video plus one photo is rejected, and so are ten photos
        // of 60 MiB each, because 600 MiB is over the 500 MiB batch limit. A single video can
        // never exceed the batch limit, since each file is at most 300 MiB.
        if ((selected.size() > 1 && containsVideo) || total > MAX_BATCH_BYTES) {
            call.reject(containsVideo ? "Выберите одно видео или до 10 фотографий." : "Общий размер альбома не должен превышать 500 МБ.");
            return;
        }
        if (!allowedEndpoint(endpoint)) {
            call.reject("Недопустимый адрес загрузки.");
            return;
        }
        UploadTask task = new UploadTask(operationId);
        // Fails when another upload holds the slot.
        if (!activeUpload.compareAndSet(null, task)) {
            call.reject("Другая загрузка уже выполняется.");
            return;
        }
        // selected holds the MediaItem objects themselves, so a listing that clears issued while
        // this upload waits in the queue does not affect it.
        executor.execute(() -> uploadAll(selected, task, endpoint, call, ids));
    }

    // Each file is its own request, sent in order. ids.optString(i) pairs correctly with
    // selected.get(i) because upload rejects the whole call on any bad id rather than skipping it.
    private void uploadAll(List<MediaItem> selected, UploadTask task, String endpoint, PluginCall call, JSArray ids) {
        try {
            JSONArray uploaded = new JSArray();
            for (int i = 0; i < selected.size(); i++) {
                // A cancel between files resolves only {ok:false, cancelled:true}. Results for
                // files already sent are not returned.
                if (task.cancelled) throw new InterruptedException("cancelled");
                MediaItem item = selected.get(i);
                String mediaUrl = uploadOne(endpoint, item, task, call);
                uploaded.put(item(ids.optString(i, ""), item, mediaUrl));
            }
            JSObject response = new JSObject();
            response.put("ok", true);
            response.put("items", uploaded);
            call.resolve(response);
        } catch (InterruptedException error) {
            JSObject response = new JSObject();
            response.put("ok", false);
            response.put("cancelled", true);
            call.resolve(response);
        } catch (HttpUploadException error) {
            JSObject response = new JSObject();
            response.put("ok", false);
            response.put("status", error.status);
            response.put("message", error.getMessage());
            call.resolve(response);
        } catch (Exception error) {
            // A cancel disconnects the connection, so a write or a wait for the reply that was
            // under way fails with an I/O error; that is still a cancel, not a failure.
            if (task.cancelled) {
                JSObject response = new JSObject();
                response.put("ok", false);
                response.put("cancelled", true);
                call.resolve(response);
            } else {
                call.reject("Не удалось загрузить выбранное медиа.", error);
            }
        } finally {
            // Release the slot only while it still belongs to this task.
            while (!activeUpload.compareAndSet(task, null) && activeUpload.get() == task) {
            }
        }
    }

    // Sends one multipart part named "file" whose body length is known in advance, so the file
    // streams without being buffered in memory.
    private String uploadOne(String endpoint, MediaItem item, UploadTask task, PluginCall call)
            throws IOException, InterruptedException, JSONException, HttpUploadException {
        // A fresh random boundary for each request.
        String boundary = "----NMM" + UUID.randomUUID().toString().replace("-", "");
        // A quote would end the quoted filename parameter. Line breaks were already replaced in
        // safeName.
        String filename = item.name.replace("\"", "_");
        byte[] header = ("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" +
                filename + "\"\r\nContent-Type: " + item.type + "\r\n\r\n").getBytes(StandardCharsets.UTF_8);
        byte[] footer = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
        // For example, the footer is 2+2+39+2+2 = 47 bytes, since the boundary is 7 characters
        // plus 32 hex digits. A 1,000,000-byte file with a 180-byte header then declares 1,000,227
        // bytes, and fixed-length mode requires exactly that many bytes to be written.
        long length = header.length + item.size + footer.length;
        HttpURLConnection connection = (HttpURLConnection) new URL(endpoint).openConnection();
        // Published so cancelUpload can disconnect from another thread while this one is blocked
        // in a write or read.
        task.connection = connection;
        try {
            // Redirects are not followed, so a 3xx reply falls outside 2xx and ends in
            // HttpUploadException.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(30_000);
            // The long read timeout also covers the time the server spends after the body is fully
            // sent.
            connection.setReadTimeout(15 * 60_000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setFixedLengthStreamingMode(length);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            // Falls back to the task id, which is the operationId.
            connection.setRequestProperty("X-NMM-Upload-Id", call.getString("uploadId", task.id));
            connection.setRequestProperty("X-NMM-Platform", "android");
            copyHeader(call, connection, "installationId", "X-NMM-Installation-Id");
            copyHeader(call, connection, "deviceName", "X-NMM-Device-Name");
            copyHeader(call, connection, "appVersion", "X-NMM-App-Version");
            // Carries the WebView's cookies for this URL, so the request uses the same session as
            // the web layer.
            String cookie = CookieManager.getInstance().getCookie(endpoint);
            if (cookie != null && !cookie.isBlank()) connection.setRequestProperty("Cookie", cookie);
            try (InputStream input = new BufferedInputStream(getContext().getContentResolver().openInputStream(item.uri));
                 OutputStream output = new BufferedOutputStream(connection.getOutputStream(), COPY_BUFFER_BYTES)) {
                output.write(header);
                byte[] buffer = new byte[COPY_BUFFER_BYTES];
                long copied = 0;
                while (copied < item.size) {
                    if (task.cancelled) throw new InterruptedException("cancelled");
                    // Never reads past the remaining byte count, so no more than item.size bytes
                    // are written, keeping the declared length.
                    int read = input.read(buffer, 0, (int) Math.min(buffer.length, item.size - copied));
                    if (read < 0) break;
                    output.write(buffer, 0, read);
                    copied += read;
                }
                // An early end of stream, for example a file that shrank since listing, would
                // leave the body shorter than declared.
                if (copied != item.size) throw new IllegalStateException("Media length changed");
                output.write(footer);
            }
            // Asked only after the try block has closed the output stream and finished the body.
            int status = connection.getResponseCode();
            // The error stream can be null, and readResponse turns that into "".
            String response = readResponse(status >= 400 ? connection.getErrorStream() : connection.getInputStream());
            if (status < 200 || status >= 300) throw new HttpUploadException(responseMessage(response, status), status);
            JSONObject json = new JSONObject(response);
            // Accepts "mediaUrl" or falls back to "url". A 2xx body that is not JSON throws
            // JSONException and reaches the generic reject path.
            String mediaUrl = json.optString("mediaUrl", json.optString("url", ""));
            if (mediaUrl.isBlank()) throw new HttpUploadException("Сервер не вернул адрес файла.", status);
            return mediaUrl;
        } finally {
            // Runs on success and failure alike. Clearing the field means a later cancel does not
            // touch a finished connection.
            connection.disconnect();
            task.connection = null;
        }
    }

    // Missing or blank options add no header. CR and LF are removed so a value cannot start an
    // extra header line.
    private static void copyHeader(PluginCall call, HttpURLConnection connection, String option, String header) {
        String value = call.getString(option, "");
        if (value != null && !value.isBlank()) {
            connection.setRequestProperty(header, value.replaceAll("[\\r\\n]", ""));
        }
    }

    // The size is checked before each write, so more than 256 KiB of reply throws instead of
    // growing the buffer.
    private static String readResponse(InputStream stream) throws IOException {
        if (stream == null) return "";
        try (InputStream input = stream; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) >= 0) {
                if (output.size() + read > MAX_RESPONSE_BYTES) throw new IllegalStateException("Upload response too large");
                output.write(buffer, 0, read);
            }
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    // Prefers the server's "message", then "error". A blank or non-JSON body falls back to status
    // text, so a 500 with an HTML body yields the generic text ending in ": 500".
    private static String responseMessage(String body, int status) {
        try {
            JSONObject json = new JSONObject(body);
            String message = json.optString("message", json.optString("error", ""));
            if (!message.isBlank()) return message;
        } catch (Exception ignored) {
        }
        if (status == 401) return "Сессия истекла. Войдите снова.";
        if (status == 413) return "Файл превышает допустимый размер.";
        if (status == 415) return "Этот формат файла не поддерживается.";
        return "Ошибка загрузки: " + status;
    }

    @PluginMethod
    public void cancelUpload(PluginCall call) {
        String operationId = call.getString("operationId", "");
        UploadTask task = activeUpload.get();
        if (task != null && task.id.equals(operationId)) {
            task.cancelled = true;
            HttpURLConnection connection = task.connection;
            if (connection != null) connection.disconnect();
        }
        call.resolve();
    }

    @Override
    public void handleOnDestroy() {
        // getAndSet frees the slot at once. shutdownNow then interrupts the worker and drops
        // queued jobs.
        UploadTask task = activeUpload.getAndSet(null);
        if (task != null) {
            task.cancelled = true;
            HttpURLConnection connection = task.connection;
            if (connection != null) connection.disconnect();
        }
        executor.shutdownNow();
        issued.clear();
    }

    // thumbnail is sent only when one was made, and mediaUrl only in upload results.
    private JSObject item(String id, MediaItem media, String mediaUrl) {
        JSObject out = new JSObject();
        out.put("id", id);
        out.put("name", media.name);
        out.put("type", media.type);
        out.put("size", media.size);
        if (!media.thumbnail.isBlank()) out.put("thumbnail", media.thumbnail);
        if (mediaUrl != null) out.put("mediaUrl", mediaUrl);
        return out;
    }

    // API 29 and later asks the resolver for a 200x200 thumbnail, and older versions use the
    // MINI_KIND image thumbnail. The bitmap is encoded as a JPEG at quality 75 into a single-line
    // base64 data URL and recycled afterwards. Any failure returns "" so the listing carries on
    // without a thumbnail.
    private String thumbnail(Uri uri) {
        try {
            Bitmap bitmap;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                bitmap = getContext().getContentResolver().loadThumbnail(uri, new Size(200, 200), null);
            } else {
                long id = ContentUris.parseId(uri);
                bitmap = MediaStore.Images.Thumbnails.getThumbnail(getContext().getContentResolver(),
                        id, MediaStore.Images.Thumbnails.MINI_KIND, null);
            }
            if (bitmap == null) return "";
            try {
                try (ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 75, bytes);
                    return "data:image/jpeg;base64," + Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
                }
            } finally {
                bitmap.recycle();
            }
        } catch (Exception ignored) {}
        return "";
    }

    // For example "a/b\c.jpg" becomes "a_b_c.jpg", and a null or blank name becomes "media".
    private static String safeName(String raw) {
        String name = raw == null ? "media" : raw.replaceAll("[\\r\\n\\\\/]", "_").trim();
        return name.isBlank() ? "media" : name;
    }

    // Anything other than image/ or video/ becomes application/octet-stream, which is not
    // whitelisted, so loadRecent skips such rows.
    private static String safeType(String raw) {
        String type = raw == null ? "" : raw.toLowerCase(Locale.ROOT).trim();
        if (type.startsWith("image/") || type.startsWith("video/")) return type;
        return "application/octet-stream";
    }

    private static boolean allowedEndpoint(String endpoint) {
        try {
            URI uri = URI.create(endpoint);
            // Only https, the exact upload path, no user-info, and the host and port of the
            // configured server are accepted. Any parse failure means the endpoint is rejected.
            if (!"/api/files/upload".equals(uri.getPath()) || uri.getUserInfo() != null || uri.getHost() == null) {
                return false;
            }
            URI server = URI.create(NativeApi.serverOrigin());
            return "https".equalsIgnoreCase(uri.getScheme()) &&
                    uri.getHost().equalsIgnoreCase(server.getHost()) &&
                    uri.getPort() == server.getPort();
        } catch (Exception ignored) {}
        return false;
    }

    // Entries are lowercase because safeType lowercases before the lookup.
    private static final Set<String> UPLOADABLE_TYPES = Set.of(
            "image/jpeg", "image/png", "image/webp", "image/gif", "image/avif",
            "video/mp4", "video/webm", "video/quicktime", "video/3gpp");

    // An immutable snapshot of one listed row. size is the listed size, and the upload declares
    // and copies exactly that many bytes.
    private static final class MediaItem {
        final Uri uri;
        final String name;
        final String type;
        final long size;
        final String thumbnail;

        MediaItem(Uri uri, String name, String type, long size, String thumbnail) {
            this.uri = uri;
            this.name = name;
            this.type = type;
            this.size = size;
            this.thumbnail = thumbnail;
        }
    }

    /**
     * One running upload. cancelUpload and handleOnDestroy read and set it from other threads, so
     * the mutable fields are volatile.
     */
    private static final class UploadTask {
        final String id;
        volatile boolean cancelled;
        /**
         * Null between requests, so a cancel at that point relies on the cancelled flag checked at
         * the top of each file.
         */
        volatile HttpURLConnection connection;

        UploadTask(String id) {
            this.id = id;
        }
    }

    /**
     * A non-2xx reply, or a 2xx reply without a file address; resolved as ok: false with its
     * status and message.
     */
    private static final class HttpUploadException extends Exception {
        /**
         * For the missing-address case this is the 2xx status the server returned.
         */
        final int status;

        HttpUploadException(String message, int status) {
            super(message);
            this.status = status;
        }
    }
}
