package cn.ixralio.stats;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebChromeClient;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MobileFilesTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final MobileFiles files = new MobileFiles(activity);

    @Test
    public void exportWritesTheBytesToTheChosenDocument() throws Exception {
        byte[] bytes = {1, 2, 3};
        files.export("订单/3月\u0007.xlsx", "application/vnd.ms-excel; charset=binary", bytes);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.getAction());
        assertEquals("订单_3月_.xlsx", request.intent.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("application/vnd.ms-excel", request.intent.getType());
        files.export("again", "text/plain", bytes);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals("请先完成当前文件保存", ShadowToast.getTextOfLatestToast());

        Uri target = Uri.parse("content://documents/orders.xlsx");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(target, written);
        assertTrue(files.result(request.requestCode, Activity.RESULT_OK, new Intent().setData(target)));
        for (long end = System.currentTimeMillis() + 5000; !"文件已保存".equals(ShadowToast.getTextOfLatestToast()) && System.currentTimeMillis() < end; Thread.sleep(10))
            shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(bytes, written.toByteArray());
        files.export("next", "text/plain", bytes);
        assertEquals("next", shadowOf(activity).getNextStartedActivityForResult().intent.getStringExtra(Intent.EXTRA_TITLE));
    }

    @Test
    public void chooserAnswersTheWebViewWithThePickedFiles() {
        Uri[][] answer = new Uri[1][];
        files.choose(value -> answer[0] = value, new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN_MULTIPLE; }
            @Override public String[] getAcceptTypes() { return new String[0]; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        });
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertTrue(request.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        ClipData picked = ClipData.newRawUri("", Uri.parse("content://documents/a"));
        picked.addItem(new ClipData.Item(Uri.parse("content://documents/b")));
        Intent data = new Intent();
        data.setClipData(picked);
        files.result(request.requestCode, Activity.RESULT_OK, data);
        assertArrayEquals(new Uri[]{Uri.parse("content://documents/a"), Uri.parse("content://documents/b")}, answer[0]);
        assertFalse(files.result(1, Activity.RESULT_OK, null));
    }
}
