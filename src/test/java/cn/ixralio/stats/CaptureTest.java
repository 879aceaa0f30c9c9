/*
 * Robolectric tests for the capture helpers: which notification texts count as order entries, how
 * titles and bodies become envelopes and messages, how NotificationLines reports only lines it has
 * not yet seen, how WechatScope filters by conversation, and how WechatInbox stores, edits and
 * deduplicates messages.
 */
package cn.ixralio.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CaptureTest {
    @Test
    public void ordersAreAcceptedAndOtherTextsRefused() {
        assertTrue(NotificationCapture.entryCandidate("鼠牛各10"));
        assertTrue(NotificationCapture.entryCandidate("特码 08,18 各20\n好的"));
        assertTrue(NotificationCapture.entryCandidate("张三：\n澳门 05.15.25 每个5"));
        assertFalse(NotificationCapture.entryCandidate("明天8点见"));
        assertFalse(NotificationCapture.entryCandidate("买了10元的苹果"));
        // An order line followed by a transfer line is refused as a whole, even though its first
        // line alone would pass.
        assertFalse(NotificationCapture.entryCandidate("鼠各10\n微信转账100元"));
        // An unread-count prefix is not stripped here, so the raw notification text must go
        // through notificationEnvelope first.
        assertFalse(NotificationCapture.entryCandidate("[3条]鼠各10"));
        // A trailing ellipsis, as in a cut-off preview, makes the text refused.
        assertFalse(NotificationCapture.entryCandidate("鼠各10..."));
        assertFalse(NotificationCapture.entryCandidate("你收到了一条新消息"));
        assertFalse(NotificationCapture.entryCandidate("今天下午开会"));
    }

    @Test
    public void envelopeReadsUnreadCountsAndRefusesMismatchedBrackets() {
        // The "[3条]" prefix gives the unread count, and the "张三: " sender prefix matching the
        // title is removed from the text.
        NotificationCapture.Envelope envelope = NotificationCapture.notificationEnvelope("张三", "[3条]张三: 鼠各10");
        assertEquals(3, envelope.unreadCount);
        assertEquals("鼠各10", envelope.text);
        // Full-width brackets and full-width digits are accepted, so "【１２条新消息】" reads as 12.
        assertEquals(12, NotificationCapture.notificationEnvelope("张三", "【１２条新消息】鼠各10").unreadCount);
        // An opening square bracket closed by a full-width parenthesis gives null rather than a
        // guessed count.
        assertNull(NotificationCapture.notificationEnvelope("张三", "[3条）鼠各10"));
        assertNull(NotificationCapture.notificationEnvelope("微信", "鼠各10"));
        // A title of "微信" or a summary of several contacts gives no envelope.
        assertNull(NotificationCapture.notificationEnvelope("3个联系人发来消息", "鼠各10"));
        // Without a count prefix the unread count defaults to 1.
        assertEquals(1, NotificationCapture.notificationEnvelope("张三", "鼠各10").unreadCount);
    }

    @Test
    public void plainSplitsTheGroupSender() {
        // In a group the body's "sender: text" is split, and the conversation is marked as a
        // group.
        NotificationCapture.Message message = NotificationCapture.plain("家庭群", "李四: 鼠各10", "com.tencent.mm", 100, 0);
        assertEquals("李四", message.sender);
        assertEquals("鼠各10", message.text);
        assertTrue(message.group);
        // A full-width colon separates the sender as well.
        assertEquals("王五", NotificationCapture.plain("家庭群", "王五：牛各5", "com.tencent.mm", 100, 0).sender);
        // A group body with no sender prefix gives null.
        assertNull(NotificationCapture.plain("家庭群", "鼠各10", "com.tencent.mm", 100, 0));
        // Changing only the last numeric argument from 0 to 200 makes the same message give null.
        assertNull(NotificationCapture.plain("家庭群", "李四: 鼠各10", "com.tencent.mm", 100, 200));
        // The extra "private" argument makes the title itself the sender.
        assertEquals("张三", NotificationCapture.plain("张三", "鼠各10", "com.tencent.mm", 100, 0, "private").sender);
    }

    @Test
    public void plainBodiesPrefersTheBigText() {
        // When the big text begins with the short text, a single body with the big text is
        // returned.
        List<NotificationCapture.Envelope> bodies = NotificationCapture.plainBodies("张三", "鼠各10", "鼠各10\n牛各20");
        assertEquals(1, bodies.size());
        assertEquals("鼠各10\n牛各20", bodies.get(0).text);
        assertEquals("鼠各10", NotificationCapture.plainBodies("张三", "鼠各10", "").get(0).text);
        // An image placeholder with no text gives no body.
        assertTrue(NotificationCapture.plainBodies("张三", "", "[图片]").isEmpty());
    }

    @Test
    public void notificationLinesGivesOnlyNewLines() {
        NotificationLines lines = new NotificationLines();
        // The first update reports both identical lines, so duplicates within one notification
        // count separately.
        assertEquals(2, lines.update("k", new CharSequence[]{"鼠各10", "鼠各10"}, 1).size());
        // Only the fourth line is new; the blank third line is not reported, and the entry carries
        // the time passed to this call.
        List<NotificationLines.Entry> added = lines.update("k", new CharSequence[]{"鼠各10", "鼠各10", " ", "牛各5"}, 2);
        assertEquals(1, added.size());
        assertEquals("牛各5", added.get(0).text);
        assertEquals(2, added.get(0).time);
        lines.remove("k");
        // After remove the key's history is gone, so all three lines are reported again.
        assertEquals(3, lines.update("k", new CharSequence[]{"鼠各10", "鼠各10", "牛各5"}, 3).size());
    }

    @Test
    public void scopeAdmitsByConversation() {
        NotificationCapture.Message group = NotificationCapture.plain("家庭群", "李四: 鼠各10", "com.tencent.mm", 100, 0);
        NotificationCapture.Message friend = NotificationCapture.plain("张三", "鼠各10", "com.tencent.mm", 100, 0, "private");
        NotificationCapture.Message unknown = NotificationCapture.plain("张三", "鼠各10", "com.tencent.mm", 100, 0, "unknown");
        // Under "all" even a conversation of unknown kind is admitted.
        assertTrue(WechatScope.allows("all", "", unknown));
        assertTrue(WechatScope.allows("friends", "", friend));
        assertFalse(WechatScope.allows("friends", "", group));
        assertFalse(WechatScope.allows("friends", "", unknown));
        // The group list is split on line breaks and trimmed, so " 家庭群 " after CRLF still matches.
        assertTrue(WechatScope.allows("groups", "工作群\r\n 家庭群 ", group));
        assertFalse(WechatScope.allows("groups", "工作群", group));
        // A private chat is refused under "groups" even when its name is listed.
        assertFalse(WechatScope.allows("groups", "张三", friend));
    }

    @Test
    public void inboxAddsOnceAndKeepsRemovedMessagesOut() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The same key, sender and text are added once; a new text under the same key is added.
        assertTrue(WechatInbox.add(context, "k1", "张三", "鼠各10"));
        assertFalse(WechatInbox.add(context, "k1", "张三", "鼠各10"));
        assertTrue(WechatInbox.add(context, "k1", "张三", "牛各10"));
        // Here index 0 holds the entry first added with "鼠各10".
        JSONObject first = WechatInbox.read(context).getJSONObject(0);
        assertTrue(WechatInbox.edit(context, first.getString("id"), "鼠各20"));
        // A blank edit is refused and leaves the text as it was.
        assertFalse(WechatInbox.edit(context, first.getString("id"), " "));
        assertTrue(WechatInbox.edit(context, first.getString("id"), "鼠各30"));
        first = WechatInbox.read(context).getJSONObject(0);
        assertEquals("鼠各30", first.getString("text"));
        // After two edits originalText still holds the text as first captured.
        assertEquals("鼠各10", first.getString("originalText"));
        // Re-adding the original text stays refused after the entry was edited.
        assertFalse(WechatInbox.add(context, "k1", "张三", "鼠各10"));
        WechatInbox.remove(context, first.getString("id"));
        assertEquals(1, WechatInbox.read(context).length());
        // Removing an entry does not let its text be added again under the same key.
        assertFalse(WechatInbox.add(context, "k1", "张三", "鼠各10"));
        WechatInbox.clear(context);
        assertEquals(0, WechatInbox.read(context).length());
        // Even after clear, key k1 with a text it already had is refused, while the same text
        // under k2 is accepted.
        assertFalse(WechatInbox.add(context, "k1", "张三", "牛各10"));
        assertTrue(WechatInbox.add(context, "k2", "张三", "牛各10"));
    }
}
