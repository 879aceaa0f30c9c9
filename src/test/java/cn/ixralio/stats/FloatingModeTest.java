/*
 * Checks FloatingMode on the preferences of FloatingEntryService: an unknown mode name is refused,
 * and switching modes on or off updates the enabled and wechat flags.
 */
package cn.ixralio.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FloatingModeTest {
    private final SharedPreferences prefs = FloatingEntryService.prefs(RuntimeEnvironment.getApplication());

    @Test
    public void selectRefusesAnUnknownMode() {
        try {
            FloatingMode.select(prefs, "auto", true);
            fail();
        } catch (IllegalArgumentException expected) {
            assertEquals("未知悬浮模式", expected.getMessage());
        }
    }

    @Test
    public void turningOffAnotherModeChangesNothing() {
        // Worked sequence: with wechat set, selecting clipboard returns true and clears wechat;
        // turning off manual, which is not current, returns false and keeps clipboard enabled; the
        // boolean overload sets wechat; turning wechat off clears both enabled and wechat.
        prefs.edit().putBoolean("wechat", true).apply();
        assertEquals("wechat", FloatingMode.current(prefs));
        assertTrue(FloatingMode.select(prefs, "clipboard", true));
        assertFalse(prefs.getBoolean("wechat", true));
        assertFalse(FloatingMode.select(prefs, "manual", false));
        assertTrue(prefs.getBoolean("enabled", false));
        assertEquals("clipboard", FloatingMode.current(prefs));
        assertTrue(FloatingMode.select(prefs, true, true));
        assertTrue(prefs.getBoolean("wechat", false));
        assertTrue(FloatingMode.select(prefs, "wechat", false));
        assertFalse(prefs.getBoolean("enabled", true));
        assertFalse(prefs.getBoolean("wechat", true));
    }
}
