package standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the device's MediaStore, registered by the tests under its authority: the rows a
 * test adds, listed newest first as the plugin's query asks, and file content and thumbnails for
 * the ids that have content.
 */
public class MediaStoreProvider extends ContentProvider {
  public static final List<Object[]> ROWS = new ArrayList<>();
  public static final Map<Long, byte[]> FILES = new HashMap<>();

  /** Adds a row: id, MediaStore media type, name, MIME type and size; returns the id's key. */
  public static String add(long id, boolean video, String name, String type, long size) {
    ROWS.add(new Object[] {id, video ? MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
        : MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, name, type, size});
    return (video ? "video:" : "image:") + id;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
    // Projection, selection and order are ignored, though MediaStore applies them; rows come as
    // added.
    String[] columns = {MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.MEDIA_TYPE,
        MediaStore.Files.FileColumns.DISPLAY_NAME, MediaStore.Files.FileColumns.MIME_TYPE,
        MediaStore.Files.FileColumns.SIZE};
    MatrixCursor cursor = new MatrixCursor(columns);
    for (Object[] row : ROWS) cursor.addRow(row);
    return cursor;
  }

  /** Only files with content have a type, so only they serve a thumbnail. */
  @Override
  public String getType(Uri uri) {
    // MediaStore gives each row its own type; here, any id with content is image/png.
    return FILES.containsKey(Long.parseLong(uri.getLastPathSegment())) ? "image/png" : null;
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) {
    try {
      File file = File.createTempFile("media", null);
      Files.write(file.toPath(), FILES.get(Long.parseLong(uri.getLastPathSegment())));
      return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    } catch (IOException error) {
      throw new IllegalStateException(error);
    }
  }

  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    return null;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] args) {
    return 0;
  }

  @Override
  public int delete(Uri uri, String selection, String[] args) {
    return 0;
  }
}
