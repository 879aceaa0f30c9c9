/*
 * Stores and reads the floating mode (manual, wechat or clipboard) in preferences. current prefers
 * the "mode" key and falls back to the wechat flag. select validates the mode, then writes
 * enabled, mode, the derived wechat flag and a timestamp together.
 */
package cn.ixralio.stats;

import android.content.SharedPreferences;

final class FloatingMode {
    static boolean select(SharedPreferences prefs, boolean auto, boolean enabled) {
        // The boolean form maps true to wechat and false to manual.
        return select(prefs, auto ? "wechat" : "manual", enabled);
    }

    static String current(SharedPreferences prefs) {
        return prefs.getString("mode", prefs.getBoolean("wechat", false) ? "wechat" : "manual");
    }

    static boolean select(SharedPreferences prefs, String mode, boolean enabled) {
        if (!mode.equals("manual") && !mode.equals("wechat") && !mode.equals("clipboard")) {
            throw new IllegalArgumentException("未知悬浮模式");
        }
        // Disabling a mode that is not the current one changes nothing and returns false, so
        // another active mode stays enabled.
        if (!enabled && !current(prefs).equals(mode)) return false;
        prefs.edit().putBoolean("enabled", enabled).putString("mode", mode)
                .putBoolean("wechat", enabled && mode.equals("wechat"))
                .putLong("wechatSince", System.currentTimeMillis()).apply();
        return true;
    }
}
