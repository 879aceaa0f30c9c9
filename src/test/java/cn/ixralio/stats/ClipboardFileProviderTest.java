/*
 * Drives ClipboardFileProvider through the Robolectric clipboard and content resolver, checking
 * that a copied file reads back byte for byte with its label, MIME type, display name and size,
 * that a name with path parts is flattened into the folder, and that bad content or a blank name
 * is refused with the expected messages.
 */
package cn.ixralio.stats;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.InputStream;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ClipboardFileProviderTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void copiedFileReadsBackThroughTheClipboard() throws Exception {
        // The bytes include a zero so the test shows binary content survives the base64 round
        // trip.
        byte[] bytes = {(byte) 0x89, 'P', 'N', 'G', 0, 7};
        ClipboardFileProvider.copy(context, "单据.png", "image/png", Base64.getEncoder().encodeToString(bytes));
        ClipData clip = context.getSystemService(ClipboardManager.class).getPrimaryClip();
        assertEquals("image/png", clip.getDescription().getMimeType(0));
        assertEquals("单据.png", clip.getDescription().getLabel().toString());
        Uri uri = clip.getItemAt(0).getUri();
        try (InputStream input = context.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(bytes, input.readAllBytes());
        }
        // The cursor is positioned on its single row before reading the columns.
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            cursor.moveToFirst();
            assertEquals("单据.png", cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
            assertEquals(bytes.length, cursor.getLong(cursor.getColumnIndexOrThrow(OpenableColumns.SIZE)));
        }
        // The resolver type comes from the ".png" extension of the served name.
        assertEquals("image/png", context.getContentResolver().getType(uri));
    }

    @Test
    public void nameStaysInsideTheFolder() throws Exception {
        ClipboardFileProvider.copy(context, "../../shared_prefs/x.txt", "text/plain", "YWJj");
        Uri uri = context.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getUri();
        // The leading ".." and every slash are replaced, so the file lands inside the clipboard
        // folder.
        assertEquals("__.._shared_prefs_x.txt", uri.getLastPathSegment());
        try (InputStream input = context.getContentResolver().openInputStream(uri)) {
            // The content reads back as "abc" from the flattened name.
            assertEquals("abc", new String(input.readAllBytes(), "UTF-8"));
        }
    }

    @Test
    public void refusesBadContentAndBlankNames() throws Exception {
        assertRefused("a.png", "不是base64!", "文件内容格式错误");
        assertRefused("a.png", "", "文件内容为空");
        // A blank name is refused even with valid content, since the name is checked before
        // decoding.
        assertRefused(" ", "YWJj", "文件名不能为空");
    }

    /**
     * Passes only when copy throws IllegalArgumentException with exactly the given message.
     */
    private void assertRefused(String name, String base64, String message) throws Exception {
        try {
            ClipboardFileProvider.copy(context, name, "image/png", base64);
            fail(name);
        } catch (IllegalArgumentException expected) {
            assertEquals(message, expected.getMessage());
        }
    }
}
