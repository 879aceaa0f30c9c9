/*
 * Watches notifications from the com.tencent.mm package and turns chat messages into pending
 * WechatInbox entries. Posting callbacks only queue work; a single worker thread runs
 * processNotification, which drops everything unless the listener is connected, the floating entry
 * is enabled in "wechat" mode, the license is active, the notification is not a group summary and
 * it was posted after the baseline time. It then takes one of three paths: MessagingStyle message
 * bundles, inbox-style text lines tracked per notification key by NotificationLines, or plain text
 * and big text bodies. Every candidate goes through capture, which applies WechatScope and
 * NotificationCapture.entryCandidate before WechatInbox.add.
 */
package cn.ixralio.stats;

import android.app.Notification;
import android.app.Person;
import android.content.ComponentName;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

public final class WechatNotificationService extends NotificationListenerService {
    /**
     * Connection time; 0 means disconnected and makes processNotification drop everything.
     * volatile because it is written in listener callbacks and read on the worker thread.
     */
    private volatile long since;
    /**
     * One thread keeps processing serial, so inbox writes and line tracking happen in posting
     * order.
     */
    private final ExecutorService intakeWorker = Executors.newSingleThreadExecutor();
    private final NotificationLines notificationLines = new NotificationLines();

    @Override public void onDestroy() {
        // shutdown lets queued tasks finish but refuses new ones; onNotificationPosted catches
        // that refusal.
        intakeWorker.shutdown();
        super.onDestroy();
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        notificationLines.remove(sbn.getKey());
    }

    @Override
    public void onListenerConnected() {
        // Notifications posted before this moment, such as ones already in the shade, fall below
        // the baseline and are skipped.
        since = System.currentTimeMillis();
    }

    @Override
    public void onListenerDisconnected() {
        since = 0;
        try {
            // Asks the system to reconnect the listener; a runtime failure here is swallowed so
            // the disconnect callback cannot crash the service.
            requestRebind(new ComponentName(this, WechatNotificationService.class));
        } catch (RuntimeException ignored) {
        }
    }

    private String text(CharSequence value) {
        return value == null ? "" : value.toString();
    }

    private void capture(NotificationCapture.Message captured) {
        // Drops null captures, messages outside the configured scope and texts that entryCandidate
        // rejects.
        if (captured == null || !WechatScope.allows(this, captured)
                || !NotificationCapture.entryCandidate(captured.text)) return;
        // The stored sender label is the title plus " · sender" when a sender is known, e.g. title
        // "A" and sender "B" give "A · B"; eventKey is what WechatInbox deduplicates on.
        WechatInbox.add(this, captured.eventKey, captured.title
                + (captured.sender.isEmpty() ? "" : " · " + captured.sender), captured.text);
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        // Filtering before queueing avoids worker tasks for other packages; processNotification
        // repeats the check.
        if (!"com.tencent.mm".equals(sbn.getPackageName())) return;
        try {
            intakeWorker.execute(() -> {
                try {
                    processNotification(sbn);
                } catch (RuntimeException error) {
                    Log.e("WisdomIntake", "Notification intake failed", error);
                }
            });
        } catch (RejectedExecutionException ignored) {
            // 服务正在销毁时丢弃此通知。
        }
    }

    private void processNotification(StatusBarNotification sbn) {
        if (since == 0 || !"com.tencent.mm".equals(sbn.getPackageName())) return;
        SharedPreferences prefs = FloatingEntryService.prefs(this);
        if (!prefs.getBoolean("enabled", false)
                || !"wechat".equals(
                FloatingMode.current(prefs))) return;
        if (!OfflineLicense.get(this).status().active) return;
        Notification notification = sbn.getNotification();
        // Group summaries are skipped so their digest is not captured alongside the child
        // notifications.
        if ((notification.flags & Notification.FLAG_GROUP_SUMMARY) != 0) return;
        // The later of connection time and the stored wechatSince wins: connected at 1000 with
        // wechatSince 1500 drops anything posted before 1500; the same baseline is passed on to
        // the capture builders.
        long baseline = Math.max(
                since, prefs.getLong("wechatSince", 0));
        if (sbn.getPostTime() < baseline) return;
        String title = text(notification.extras.getCharSequence(Notification.EXTRA_TITLE));
        Parcelable[] messages = notification.extras.getParcelableArray(
                Notification.EXTRA_MESSAGES);
        if (messages != null && messages.length > 0) {
            String subtitle = text(notification.extras.getCharSequence(
                    Notification.EXTRA_CONVERSATION_TITLE));
            // When the group flag is absent, a non-empty conversation title is taken to mean a
            // group chat.
            boolean group = notification.extras.getBoolean(
                    Notification.EXTRA_IS_GROUP_CONVERSATION, !subtitle.isEmpty());
            for (Parcelable parcelable : messages) {
                if (!(parcelable instanceof Bundle)) continue;
                Bundle part = (Bundle) parcelable;
                String sender = text(part.getCharSequence("sender"));
                // Falls back to the Person object only on API 28 and above, where that class
                // exists.
                if (Build.VERSION.SDK_INT >= 28 && sender.isEmpty()) {
                    Parcelable person = part.getParcelable("sender_person");
                    if (person instanceof Person) sender = text(((Person) person).getName());
                }
                // In a one-to-one chat without a sender the notification title stands in; group
                // messages with no sender are skipped.
                if (sender.isEmpty() && !group) sender = title;
                if (sender.isEmpty()) continue;
                // Group messages are labelled with the conversation title when there is one; a
                // message without its own time uses the post time.
                capture(NotificationCapture.messaging(
                        group && !subtitle.isEmpty() ? subtitle : title, group, sender,
                        text(part.getCharSequence("text")),
                        part.getLong("time", sbn.getPostTime()), baseline));
            }
            // Returning here stops a messaging notification from also being parsed as plain text.
            return;
        }
        // Yields "unknown" when the group flag is absent, so scope "friends" then rejects the
        // message.
        String conversationType = notification.extras.containsKey(
                Notification.EXTRA_IS_GROUP_CONVERSATION)
                ? (notification.extras.getBoolean(
                Notification.EXTRA_IS_GROUP_CONVERSATION) ? "group" : "private")
                : "unknown";
        CharSequence[] lines = notification.extras.getCharSequenceArray(
                Notification.EXTRA_TEXT_LINES);
        // The line path is taken only when EXTRA_TEXT itself does not parse as an envelope, i.e.
        // it reads as a summary rather than a single message.
        if (lines != null && lines.length > 0
                && NotificationCapture.notificationEnvelope(
                title, text(notification.extras.getCharSequence(Notification.EXTRA_TEXT))) == null) {
            for (int index = 0; index < lines.length; index++) {
                NotificationCapture.Envelope parsedLine = NotificationCapture.notificationEnvelope(
                        title, text(lines[index]));
                // Lines that fail to parse are set to null in place before the array goes to
                // NotificationLines.update.
                lines[index] = parsedLine == null ? null : parsedLine.text;
            }
            // Each entry update returns is parsed again and captured with its own key and time.
            for (NotificationLines.Entry line : notificationLines.update(
                    sbn.getKey(), lines, sbn.getPostTime())) {
                capture(NotificationCapture.plainNotification(title,
                        NotificationCapture.notificationEnvelope(title, line.text),
                        line.key, line.time, sbn.getPostTime(), baseline, conversationType));
            }
            return;
        }
        List<NotificationCapture.Envelope> bodies = NotificationCapture.plainBodies(
                title,
                text(notification.extras.getCharSequence(Notification.EXTRA_TEXT)),
                text(notification.extras.getCharSequence(
                        Notification.EXTRA_BIG_TEXT)));
        for (NotificationCapture.Envelope body : bodies) {
            // Uses the notification's when value if positive, otherwise its post time.
            capture(NotificationCapture.plainNotification(title, body, sbn.getKey(),
                    notification.when > 0 ? notification.when : sbn.getPostTime(),
                    sbn.getPostTime(), baseline, conversationType));
        }
        if (!bodies.isEmpty()) {
            // Records the plain bodies under the same key, so that key's tracked lines include
            // them when a later text-lines update arrives.
            notificationLines.update(sbn.getKey(), bodies.stream()
                    .map(part -> part.text).toArray(CharSequence[]::new), sbn.getPostTime());
        }
    }
}
