/*
 * Keeps a pending-review list of captured chat messages as a JSON array string under "rows" in the
 * private "wechat-inbox" preferences, plus a "dismissed" array of key/text pairs that stops
 * removed messages from being added again. add rejects a message whose key and original text match
 * a pending row or a dismissed entry. edit changes the shown text but keeps the first text as
 * originalText, so duplicate checks still see the captured text. remove, removeAll and clear move
 * rows into dismissed. Every method is static synchronized on the class, so in-process
 * read-modify-write cycles do not interleave.
 */
package cn.ixralio.stats;

import android.content.Context;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WechatInbox {
    /**
     * Falls back to an empty array when nothing is stored or the stored string fails to parse, so
     * callers never get null.
     */
    public static synchronized JSONArray read(Context context) {
        try {
            return new JSONArray(context.getSharedPreferences("wechat-inbox", Context.MODE_PRIVATE)
                    .getString("rows", "[]"));
        } catch (Exception ignored) {
            return new JSONArray();
        }
    }

    public static synchronized boolean add(
            Context context,
            String key,
            String sender,
            String text
    ) {
        try {
            JSONArray rows = read(context);
            for (int i = 0; i < rows.length(); i++) {
                JSONObject old = rows.getJSONObject(i);
                if (key.equals(old.optString("key"))
                        && text.equals(old.optString("originalText", old.optString("text")))) {
                    return false;
                }
            }
            // Dismissed entries hold the original text (see removeAll), so a message removed
            // earlier is not brought back when a later notification repeats it.
            JSONArray dismissed = new JSONArray(context.getSharedPreferences("wechat-inbox", Context.MODE_PRIVATE)
                    .getString("dismissed", "[]"));
            for (int i = 0; i < dismissed.length(); i++) {
                JSONObject old = dismissed.getJSONObject(i);
                if (key.equals(old.optString("key")) && text.equals(old.optString("text"))) {
                    return false;
                }
            }
            // The random id is what edit and remove look rows up by; time is the moment of
            // capture, not the notification's own time.
            rows.put(new JSONObject()
                    .put("id", UUID.randomUUID().toString())
                    .put("key", key)
                    .put("sender", sender)
                    .put("text", text)
                    .put("time", System.currentTimeMillis()));
            // commit rather than apply, so a failed write is known here and turned into an
            // exception.
            if (!context.getSharedPreferences("wechat-inbox", Context.MODE_PRIVATE).edit()
                    .putString("rows", rows.toString()).commit()) {
                throw new IllegalStateException("待审核保存失败");
            }
            return true;
        } catch (Exception error) {
            // Any failure, including a null key or text reaching equals, surfaces as
            // IllegalStateException, so callers see true, false or an exception.
            throw new IllegalStateException("待审核保存失败", error);
        }
    }

    public static synchronized void clear(Context context) {
        // Gathers every row id and hands them to removeAll, so clearing also records each row as
        // dismissed instead of just emptying the list.
        JSONArray rows = read(context);
        Set<String> ids = new HashSet<>();
        for (int i = 0; i < rows.length(); i++) {
            ids.add(rows.optJSONObject(i).optString("id"));
        }
        removeAll(context, ids);
    }

    public static synchronized boolean edit(Context context, String id, String text) {
        // Blank, null or over-20000-character text returns false without touching storage; false
        // also comes back when no row has this id or the commit fails.
        if (text == null || text.trim().isEmpty() || text.length() > 20000) return false;
        JSONArray rows = read(context);
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (!id.equals(row.optString("id"))) continue;
            try {
                // Only the first edit stores originalText; later edits overwrite text alone, so
                // originalText keeps the text as captured.
                if (!row.has("originalText")) {
                    row.put("originalText", row.optString("text"));
                }
                row.put("text", text);
                return context.getSharedPreferences("wechat-inbox", Context.MODE_PRIVATE).edit()
                        .putString("rows", rows.toString()).commit();
            } catch (Exception ignored) {
                return false;
            }
        }
        return false;
    }

    public static synchronized void remove(Context context, String id) {
        removeAll(context, Collections.singleton(id));
    }

    public static synchronized void removeAll(Context context, Collection<String> ids) {
        // The set drops duplicate ids and gives constant-time lookups; an empty selection returns
        // before any read or write.
        Set<String> selected = new HashSet<>(ids);
        if (selected.isEmpty()) return;
        try {
            JSONArray rows = read(context);
            JSONArray dismissed = new JSONArray(context.getSharedPreferences("wechat-inbox", Context.MODE_PRIVATE)
                    .getString("dismissed", "[]"));
            // Walks backwards so JSONArray.remove does not shift indexes still to be visited.
            for (int index = rows.length() - 1; index >= 0; index--) {
                JSONObject row = rows.getJSONObject(index);
                if (!selected.contains(row.optString("id"))) continue;
                dismissed.put(new JSONObject()
                        .put("key", row.optString("key"))
                        .put("text", row.optString("originalText", row.optString("text"))));
                rows.remove(index);
            }
            // Both arrays go through one editor commit, so the row removal and its dismissal
            // record are saved together.
            if (!context.getSharedPreferences("wechat-inbox", Context.MODE_PRIVATE).edit()
                    .putString("rows", rows.toString())
                    .putString("dismissed", dismissed.toString())
                    .commit()) {
                throw new IllegalStateException("消息删除保存失败");
            }
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
    }

}
