/*
 * Writes base64 content as a file in a cache folder, puts a content URI for it on the primary
 * clipboard, and then serves that URI to any app that reads it. copy deletes whatever the folder
 * held before writing, so at most the latest copy exists and older URIs stop resolving. The URI's
 * last segment is the sanitized file name, and file() maps it back into the folder, rejecting it
 * unless it is an existing regular file there. Reads are allowed only in mode "r", and insert,
 * update and delete throw.
 */
package cn.ixralio.stats;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLConnection;
import java.util.Base64;

/**
 * Serves files that the page copied, so another app can paste them from the clipboard. Only the
 * newest copy is kept, in one cache folder, and it is served read-only.
 */
public final class ClipboardFileProvider extends ContentProvider {
    static final String AUTHORITY = "cn.wisdom.orders.mobile.clipboard";

    static void copy(Context context, String name, String mime, String base64) throws IOException {
        if (name == null || name.trim().isEmpty()) throw new IllegalArgumentException("文件名不能为空");
        byte[] bytes;
        // A null body is treated as empty and whitespace is stripped first, so line-wrapped base64
        // still decodes; an empty body decodes to zero bytes and is refused just below.
        try { bytes = Base64.getDecoder().decode(base64 == null ? "" : base64.replaceAll("\\s", "")); }
        catch (IllegalArgumentException error) { throw new IllegalArgumentException("文件内容格式错误"); }
        if (bytes.length == 0) throw new IllegalArgumentException("文件内容为空");
        // Separators, control characters and leading dots cannot step out of the folder.
        String safe = name.trim().replaceAll("[\\\\/\\p{Cntrl}]|^\\.+", "_");
        // Worked example of the sanitizing: "../../shared_prefs/x.txt" has its leading ".." and
        // each slash replaced, giving "__.._shared_prefs_x.txt".
        File folder = folder(context);
        File[] earlier = folder.listFiles();
        // listFiles returns null when the folder does not exist yet, as on the first copy, so the
        // loop is skipped.
        if (earlier != null) for (File old : earlier) old.delete();
        // Created after the cleanup because on the first copy the folder does not exist yet.
        if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException("无法创建复制文件");
        try (FileOutputStream output = new FileOutputStream(new File(folder, safe))) { output.write(bytes); }
        // appendPath encodes the name, and getLastPathSegment on the reading side decodes it back
        // to the same file name.
        Uri uri = new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath(safe).build();
        // The label keeps the name as the caller gave it, not the sanitized one, and a blank MIME
        // type becomes application/octet-stream.
        context.getSystemService(ClipboardManager.class).setPrimaryClip(new ClipData(new ClipDescription(name,
                new String[]{mime == null || mime.trim().isEmpty() ? "application/octet-stream" : mime}), new ClipData.Item(uri)));
    }

    private static File folder(Context context) { return new File(context.getCacheDir(), "clipboard-files"); }

    private File file(Uri uri) throws FileNotFoundException {
        String name = uri.getLastPathSegment();
        // String.valueOf turns a null segment into a plain string so the File constructor does not
        // fail before the null check below.
        File folder = folder(getContext()), file = new File(folder, String.valueOf(name));
        // A name that gives the file a different parent path, or that does not point at an
        // existing regular file, is reported as missing.
        if (name == null || !folder.equals(file.getParentFile()) || !file.isFile()) throw new FileNotFoundException();
        return file;
    }

    /**
     * No setup is needed: the folder is resolved from the context on each call.
     */
    @Override public boolean onCreate() { return true; }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any other mode, such as "w" or "rw", is refused before the file is looked up.
        if (!"r".equals(mode)) throw new SecurityException("只读文件");
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * Projection, selection and order are ignored; the cursor has a single row with the display
     * name and byte length, or null is returned when the file is absent.
     */
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        try {
            File file = file(uri);
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            cursor.addRow(new Object[]{file.getName(), file.length()});
            return cursor;
        } catch (FileNotFoundException missing) { return null; }
    }

    @Override public String getType(Uri uri) {
        // The type comes from the file name's extension, not from the MIME type passed to copy, so
        // "a.png" gives image/png.
        String type = URLConnection.guessContentTypeFromName(uri.getLastPathSegment());
        return type == null ? "application/octet-stream" : type;
    }

    /**
     * The folder is written only through copy; the resolver cannot change it.
     */
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException(); }

    @Override public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }
}
