/*
 * Drives the launcher with no licence, reading all on-screen text through StartApp.screen. It
 * checks the prompt and the device code from OfflineLicense, then clicks the button first with an
 * empty field and then with a well-formed but unsigned code, expecting each error text and no move
 * away from the screen.
 */
package cn.ixralio.stats;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void showsTheDeviceCodeAndRefusesCodesOnScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        String screen = StartApp.screen(root);
        assertTrue(screen.contains("请输入本机激活码后使用"));
        assertTrue(screen.contains("本机设备码：" + OfflineLicense.get(activity).deviceCode()));
        EditText code = find(root, EditText.class);
        Button activate = find(root, Button.class);
        activate.performClick();
        assertTrue(StartApp.screen(root).contains("请输入激活码"));
        // Two dot-joined base64url segments; the asserted message shows the code gets past the
        // format check and fails only at the signature.
        code.setText("eyJwbGFuIjoi5bm05bqmIn0.c2lnbmF0dXJl");
        activate.performClick();
        assertTrue(StartApp.screen(root).contains("激活码签名无效"));
        // Both refusals leave the user here: no activity is started and this one is not finishing.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    /**
     * Depth-first, pre-order search returning the first view of the type or null, so the test gets
     * the first EditText and first Button in layout order.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }
}
