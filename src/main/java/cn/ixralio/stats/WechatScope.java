/*
 * Decides whether a captured message matches the user's scope setting: "all" accepts everything,
 * "friends" accepts private conversations only, "groups" accepts group messages whose title equals
 * a trimmed non-blank line of the group list, and any other scope rejects.
 */
package cn.ixralio.stats;

import android.content.Context;
import android.content.SharedPreferences;

public final class WechatScope {
    public static boolean allows(String scope, String groups, NotificationCapture.Message message) {
        if ("all".equals(scope)) return true;
        if ("friends".equals(scope)) return "private".equals(message.conversationType);
        if ("groups".equals(scope) && message.group) {
            for (String item : groups.split("\\r?\\n")) {
                if (!item.trim().isEmpty() && item.trim().equals(message.title)) return true;
            }
        }
        return false;
    }
    public static boolean allows(Context context, NotificationCapture.Message message) {
        // Reads scope (default "all") and the newline-separated scopeGroups from the
        // FloatingEntryService preferences.
        SharedPreferences prefs = FloatingEntryService.prefs(context);
        return allows(prefs.getString("scope", "all"),
                prefs.getString("scopeGroups", ""), message);
    }
}
