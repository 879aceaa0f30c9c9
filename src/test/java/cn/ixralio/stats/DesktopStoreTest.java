/*
 * Robolectric tests that call DesktopStore.request by route, method and JSON body. They check what
 * each route returns with nothing saved yet, the revision check on dataset saves, validation of
 * betting templates, a one-time migration of an older rules file with a kept backup, and booking
 * of inbox messages into the dataset exactly once.
 */
package cn.ixralio.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DesktopStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final DesktopStore store = new DesktopStore(context);

    private JSONObject call(String route, String method, String body) throws Exception {
        return store.request(route, method, body);
    }

    /**
     * Both exception types are accepted so refusals from either input checks or state checks are
     * matched by message alone.
     */
    private void assertRefused(String route, String method, String body, String message) throws Exception {
        try {
            call(route, method, body);
            fail(route + " " + body);
        } catch (IllegalArgumentException | IllegalStateException expected) {
            assertEquals(message, expected.getMessage());
        }
    }

    @Test
    public void everyRouteAnswersFromTheBundledDocuments() throws Exception {
        // With no saved data each route returns an empty or default document, such as one template
        // named "默认模板" and revision 0.
        assertEquals(0, call("/api/config/declarers", "GET", "").getJSONArray("declarers").length());
        assertEquals("默认模板", call("/api/config/betting-types", "GET", "").getJSONArray("templates").getJSONObject(0).getString("name"));
        assertEquals(1, call("/api/config/betting-types/default", "GET", "").getJSONArray("templates").length());
        assertEquals(0, call("/api/config/settings", "GET", "").length());
        assertEquals(0, call("/api/replace-presets", "GET", "").getJSONArray("rows").length());
        assertEquals(0, call("/api/replace-presets/defaults", "GET", "").getJSONArray("rows").length());
        JSONObject dataset = call("/api/dataset", "GET", "");
        assertEquals("[\"订单组ID\",\"申报人\",\"投注类型\",\"订单总额\"]", dataset.getJSONArray("headers").toString());
        assertEquals(0, dataset.getJSONArray("rows").length());
        assertEquals(0, call("/api/save-order-dataset", "GET", "").getLong("rev"));
        assertEquals(0, call("/api/save-pending-queue", "GET", "").getJSONArray("rows").length());
        assertEquals(0, call("/api/lottery/history", "GET", "").getJSONObject("history").length());
        assertEquals(0, call("/api/dataset/revision", "GET", "").getLong("rev"));
        // An unknown route is refused with a message that names the route.
        assertRefused("/api/unknown", "GET", "", "手机端尚未接入该接口：/api/unknown");
    }

    @Test
    public void datasetSaveNeedsTheStoredRevision() throws Exception {
        // The body carries rev 0, the revision stored at the start, so the first save succeeds and
        // returns 1.
        String body = "{\"headers\":[\"订单组ID\"],\"rows\":[[\"A1\"]],\"rev\":0}";
        assertEquals(1, call("/api/dataset", "PUT", body).getLong("rev"));
        assertEquals(1, call("/api/dataset/revision", "GET", "").getLong("rev"));
        assertEquals("A1", call("/api/dataset", "GET", "").getJSONArray("rows").getJSONArray(0).getString(0));
        // Resending rev 0 after the store moved to 1 is refused, so a stale page cannot overwrite
        // a newer save.
        assertRefused("/api/dataset", "PUT", body, "订单已变化，请重新加载后保存");
        // Saving accepts PUT; DELETE on the same route is refused by method.
        assertRefused("/api/dataset", "DELETE", body, "不支持的保存方法");
    }

    @Test
    public void bettingTemplatesAreChecked() throws Exception {
        String route = "/api/config/betting-types";
        // An empty template list is refused, so at least one template always remains.
        assertRefused(route, "PUT", "{\"templates\":[]}", "至少保留一个模板");
        assertRefused(route, "PUT", "{\"templates\":[{\"name\":\" \",\"types\":{}}]}", "模板名称不能为空");
        // Negative odds and a rebate of 150 are both refused with the same message.
        assertRefused(route, "PUT", "{\"templates\":[{\"name\":\"A\",\"types\":{\"特码\":{\"odds\":\"-1\"}}}]}", "赔率或返水比例无效");
        assertRefused(route, "PUT", "{\"templates\":[{\"name\":\"A\",\"types\":{\"特码\":{\"odds\":\"40\",\"rebate\":\"150\"}}}]}", "赔率或返水比例无效");
        // Decimal odds and an empty rebate are accepted.
        call(route, "PUT", "{\"templates\":[{\"name\":\"A\",\"types\":{\"特码\":{\"odds\":\"12.5\",\"rebate\":\"\"}}}]}");
        assertEquals("A", call(route, "GET", "").getJSONArray("templates").getJSONObject(0).getString("name"));
    }

    @Test
    public void olderRulesAreMigratedWithOneBackup() throws Exception {
        File rules = new File(context.getFilesDir(), "zhihui-rules.json");
        File backup = new File(rules + ".before-rules241");
        // The older file maps "一肖" and "1肖" to "平特" forms, which migration turns into "特肖", while
        // "二肖" keeps its target.
        String older = "{\"rows\":[[\"一肖\",\"平特一肖\"],[\"二肖\",\"平特一肖\"],[\"1肖\",\"平特1肖\"]]}";
        Files.write(rules.toPath(), older.getBytes(StandardCharsets.UTF_8));
        JSONObject migrated = call("/api/replace-presets", "GET", "");
        assertEquals("特肖", migrated.getJSONArray("rows").getJSONArray(0).getString(1));
        assertEquals("平特一肖", migrated.getJSONArray("rows").getJSONArray(1).getString(1));
        assertEquals("特肖", migrated.getJSONArray("rows").getJSONArray(2).getString(1));
        // The migrated document records 241 as its rules version.
        assertEquals(241, migrated.getInt("singleZodiacRulesVersion"));
        assertEquals(older, new String(Files.readAllBytes(backup.toPath()), StandardCharsets.UTF_8));
        // A second call with a different rules file must not replace the backup of the first
        // original.
        Files.write(rules.toPath(), "{\"rows\":[]}".getBytes(StandardCharsets.UTF_8));
        call("/api/replace-presets", "GET", "");
        assertEquals(older, new String(Files.readAllBytes(backup.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void inboxBookingAddsEachMessageOnce() throws Exception {
        // 张三 is enabled and 李四 disabled, which the last refusal below relies on.
        call("/api/config/declarers", "PUT", "{\"declarers\":[{\"name\":\"张三\",\"enabled\":true},{\"name\":\"李四\",\"enabled\":false}]}");
        WechatInbox.add(context, "k1", "家庭群 · 王五", "鼠各10");
        String id = WechatInbox.read(context).getJSONObject(0).getString("id");
        // Each booked item carries the inbox id, the text as stored and the rows to add.
        String book = "{\"items\":[{\"id\":\"" + id + "\",\"text\":\"鼠各10\",\"rows\":[{\"申报人\":\"张三\",\"投注类型\":\"特码\",\"订单总额\":10}]}]}";
        JSONObject first = call("/api/inbox/book", "POST", book);
        assertEquals(1, first.getInt("added"));
        // A successful booking reports cleanup and removes the booked message from the inbox.
        assertTrue(first.getBoolean("cleanup"));
        assertEquals(0, WechatInbox.read(context).length());
        JSONObject dataset = call("/api/dataset", "GET", "");
        // The order group ID is the inbox id with a "WX-" prefix, followed by declarer, type and
        // total.
        assertEquals("[\"WX-" + id + "\",\"张三\",\"特码\",10]", dataset.getJSONArray("rows").getJSONArray(0).toString());
        // The stored receipt for this id makes a resubmission add nothing.
        assertEquals(0, call("/api/inbox/book", "POST", book).getInt("added"));
        // A full save from the page does not carry the receipts, and they are kept.
        call("/api/dataset", "PUT", "{\"headers\":[\"订单组ID\"],\"rows\":[],\"rev\":" + dataset.getLong("rev") + "}");
        assertTrue(call("/api/dataset", "GET", "").getJSONObject("inboxReceipts").has(id));
        assertEquals(0, call("/api/inbox/book", "POST", book).getInt("added"));

        WechatInbox.add(context, "k2", "家庭群 · 王五", "牛各20");
        String next = WechatInbox.read(context).getJSONObject(0).getString("id");
        String item = "{\"id\":\"" + next + "\",\"text\":\"牛各20\",\"rows\":[{\"申报人\":\"%s\",\"投注类型\":\"特码\",\"订单总额\":20}]}";
        // Text that no longer matches the stored message is refused.
        assertRefused("/api/inbox/book", "POST", "{\"items\":[" + String.format(item, "张三").replace("牛各20\"", "牛各30\"") + "]}", "消息已修改或删除，请重新核对");
        // The same id twice in one request is refused.
        assertRefused("/api/inbox/book", "POST", "{\"items\":[" + String.format(item, "张三") + "," + String.format(item, "张三") + "]}", "重复的审核消息");
        // A row naming a disabled declarer is refused.
        assertRefused("/api/inbox/book", "POST", "{\"items\":[" + String.format(item, "李四") + "]}", "申报人已停用或删除，请重新核对");
        assertRefused("/api/inbox/book", "GET", "", "请确认后提交");
        // None of the refused attempts left a receipt, so the message can still be booked later.
        assertFalse(call("/api/dataset", "GET", "").getJSONObject("inboxReceipts").has(next));
    }
}
