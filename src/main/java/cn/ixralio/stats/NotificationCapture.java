/*
 * Screens chat-notification text and turns it into Message records with SHA-256 event keys.
 * notificationEnvelope removes an unread-count wrapper such as "[3条]" and rejects summary or
 * multi-chat notifications. plainBodies keeps the bigText envelope over the text one, and
 * plainNotification passes that envelope through plain, which for group chats splits "sender:
 * body" at the first colon. Separately, automaticTextAllowed vetoes payment wording and everyday
 * chat, and entryCandidate additionally requires a segment that orderLine accepts as picks
 * followed by an amount. Only compiled patterns are shared, so every method is stateless.
 */
package cn.ixralio.stats;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Capture policy for chat notification text. */
public final class NotificationCapture {
    /**
     * Digits (ASCII or full-width) or the listed numeral characters, with an optional decimal part
     * after '.' or '．'. The possessive quantifiers stop backtracking into the digits.
     */
    private static final String AMOUNT =
            "[0-9０-９零〇一二两兩三四五六七八九十百千万萬壹贰貳參叁肆伍陆陸柒捌玖拾佰仟]++"
                    + "(?:[.．][0-9０-９]++)?";

    /**
     * Whole-text unread summaries: a bracketed count followed by 条 or "messages", or a leading
     * "N条消息". usableText rejects these.
     */
    private static final Pattern AGGREGATE = Pattern.compile(
            "^(?:[\\[【(（]\\s*\\d+\\s*(?:条|条消息|条新消息|messages?).*[\\]】)）]|"
                    + "\\d+\\s*条(?:新)?消息).*$", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * Groups are 1 the opening bracket, 2 a count of one to seven digits, 3 the closing bracket
     * and 4 everything after an optional colon. For "[3条] Bob: hi" they are "[", "3", "]" and
     * "Bob: hi".
     */
    private static final Pattern COUNT_ENVELOPE = Pattern.compile(
            "^\\s*([\\[【(（［])\\s*([0-9０-９]{1,7})\\s*条(?:新消息|消息)?\\s*" +
                    "([\\]】)）］])\\s*[:：]?\\s*(.*)$", Pattern.DOTALL);
    /**
     * Matches a title or body that summarises unread chats from several contacts or conversations.
     */
    private static final Pattern MULTI_CONVERSATION = Pattern.compile(
            "^(?:来自|你有|共有|共)?\\s*[0-9０-９]+\\s*个(?:联系人|聊天|会话).*$",
            Pattern.DOTALL);
    /**
     * A body that only reports a message count.
     */
    private static final Pattern COUNT_ONLY = Pattern.compile(
            "^[0-9０-９]+\\s*条(?:新)?消息.*$", Pattern.DOTALL);
    // Bodies that still start with an unread count are rejected.
    private static final Pattern COUNT_START = Pattern.compile(
            "^[\\[【(（［]\\s*[0-9０-９]+\\s*条.*$", Pattern.DOTALL);
    /**
     * Found anywhere in the body, case-insensitively, this vetoes automatic acceptance.
     */
    private static final Pattern FINANCIAL_MESSAGE = Pattern.compile(
            "(?:转账|轉賬|轉帳|微信支付|支付成功|收款|收钱|收錢|到账|到賬|到帳|"
                    + "红包|紅包|red\\s*packet|money\\s*transfer|payment\\s*received)",
            Pattern.CASE_INSENSITIVE);
    /**
     * Anchored at line start. A line that opens with one of these words is accepted only when the
     * rest of the line is an order line.
     */
    private static final Pattern CHAT_PREFIX = Pattern.compile(
            "^(?:你好|您好|谢谢|謝謝|收到|好的|明天|今天|今晚|我们|我們|你们|你們|请问|請問|"
                    + "记得|記得|买|買|购买|購買|吃饭|吃飯|晚饭|晚飯|午饭|午飯|早餐|"
                    + "手机号|手機號|电话|電話|验证码|驗證碼|地址|快递|快遞|订单号|訂單號)");
    private static final Pattern HAS_DIGIT = Pattern.compile("[0-9０-９]");
    /**
     * A meeting time such as "3点见", or a price unit followed by goods such as "5元苹果". Either one
     * anywhere in the body vetoes it.
     */
    private static final Pattern CHAT_SUFFIX = Pattern.compile(
            "(?:[0-9０-９]{1,2}(?:[点點时時](?:半|[0-9０-９]{1,2}分?)?|:[0-9０-９]{2})"
                    + "(?:见|見|到|集合|出发|出發|开会|開會)|"
                    + "(?:元|块|塊|蚊)(?:的)?(?:苹果|蘋果|香蕉|橙子|葡萄|西瓜|水果|"
                    + "牛奶|面包|麵包|鸡蛋|雞蛋|饮料|飲料|盒饭|盒飯|饭|飯|菜|"
                    + "包子|馒头|饅頭|衣服|鞋|手机|手機|鼠标|鼠標|耳机|耳機|"
                    + "门票|門票|车票|車票))");
    /**
     * Matches one leading token and the whitespace after it. Because alternation tries choices in
     * order, longer words appear before their one-character forms so that they are removed whole.
     */
    private static final Pattern PREFIX = Pattern.compile(
            "^(?:新澳门|新澳門|澳门|澳門|香港|港澳|香澳|香奥|新澳|新奥|澳|奥|港|香|门|門|" +
                    "新|特码|特碼|平特码|平特碼|平特|平码|平碼|特肖|生肖|正码|正碼|" +
                    "连肖|連肖|连尾|連尾|不中|二中二|三中三|三中二|复试|复式|復式|" +
                    "复|復|包|平|特|[二三四五六七八九十0-9０-９]{1,3}[连連])\\s*");
    /**
     * Everything before an amount must consist of these characters. PICK_VALUE then requires at
     * least one real value, so a prefix of separators alone fails.
     */
    private static final Pattern PICK_CHARACTERS = Pattern.compile(
            "[0-9０-９鼠牛虎兔龙龍蛇马馬羊猴鸡雞狗猪豬单双單雙大小"
                    + "红紅蓝藍绿綠家野合尾头頭波色数數号號.,，、/\\-—+＋*＊×\\s]++");
    private static final Pattern PICK_VALUE = Pattern.compile(
            "[0-9０-９鼠牛虎兔龙龍蛇马馬羊猴鸡雞狗猪豬单双單雙大小"
                    + "红紅蓝藍绿綠家野合尾头頭]");
    /**
     * A per-item marker, an optional unit, an amount, then up to 12 characters on the same line
     * before the end.
     */
    private static final Pattern EACH_AMOUNT = Pattern.compile(
            "(?:各|每(?:个|個|位)?|个|個|号|號|数|數|下|吊|=|＝|/|\\-)"
                    + "(?:个|個|数|數|号|號|字|注)?\\s*"
                    + AMOUNT + "[^\\r\\n]{0,12}$");
    /**
     * Picks followed directly by an amount, with an optional unit and trailing punctuation. The
     * leading class has no digits, so "鼠牛10" matches but "01 02 10" does not.
     */
    private static final Pattern MISSING_EACH = Pattern.compile(
            "[鼠牛虎兔龙龍蛇马馬羊猴鸡雞狗猪豬单双單雙大小红紅蓝藍绿綠家野"
                    + "合尾头頭波色数數号號.,，、/\\-—+＋*＊×\\s]++" + AMOUNT
                    + "(?:\\s*(?:元|斤|块|塊|米|蚊|文|井|#|＃|个|個))?[?？。.!！]*$");

    private NotificationCapture() {}

    /**
     * group is derived from conversationType and is true only for "group".
     */
    public static final class Message {
        public final String title, sender, text, eventKey, conversationType;
        public final long time;
        public final boolean group;
        private Message(String title, String sender, String text, String eventKey, long time,
                String conversationType) {
            this.title = title; this.sender = sender; this.text = text; this.eventKey = eventKey;
            this.time = time; this.conversationType = conversationType;
            group = "group".equals(conversationType);
        }
    }

    /**
     * text is the body with any count wrapper removed. unreadCount is 1 when there was no wrapper.
     */
    public static final class Envelope {
        public final String text;
        public final int unreadCount;

        private Envelope(String text, int unreadCount) {
            this.text = text;
            this.unreadCount = unreadCount;
        }
    }

    /**
     * Both candidates are parsed against the same title. The result holds at most one envelope,
     * preferring bigText, and is empty when neither passes.
     */
    public static List<Envelope> plainBodies(String title, String text, String bigText) {
        List<Envelope> bodies = new ArrayList<>();
        Envelope textEnvelope = notificationEnvelope(title, text);
        Envelope bigTextEnvelope = notificationEnvelope(title, bigText);
        if (bigTextEnvelope != null) {
            bodies.add(bigTextEnvelope);
        } else if (textEnvelope != null) {
            bodies.add(textEnvelope);
        }
        return bodies;
    }

    /**
     * Strips at most 16 prefix tokens. If a prefix still matches after that, "" is returned, and
     * orderLine treats it as not an order.
     */
    private static String withoutPrefixes(String line) {
        String current = line;
        for (int i = 0; i < 16; i++) {
            Matcher matcher = PREFIX.matcher(current);
            if (!matcher.find()) return current;
            current = current.substring(matcher.end());
        }
        return PREFIX.matcher(current).find() ? "" : current;
    }

    /**
     * Accepts a line in one of two shapes: the MISSING_EACH form, or a per-item amount whose
     * preceding text is made only of pick characters.
     */
    private static boolean orderLine(String line) {
        String value = withoutPrefixes(line.trim());
        if (value.isEmpty()) return false;
        if (MISSING_EACH.matcher(value).matches()) return true;

        Matcher matcher = EACH_AMOUNT.matcher(value);
        // Retrying from start+1 reaches later markers when an earlier match leaves an empty
        // prefix. In "号3鼠各5" the first match starts at 0 and leaves an empty prefix, which fails.
        // The retry finds "各5", whose prefix "号3鼠" passes.
        for (int from = 0; matcher.find(from); from = matcher.start() + 1) {
            String prefix = value.substring(0, matcher.start()).trim();
            if (PICK_CHARACTERS.matcher(prefix).matches()
                    && PICK_VALUE.matcher(prefix).find()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Blanks out header lines of 2 to 101 trimmed characters that end in ':' or '：' and contain no
     * other colon. The newline is still appended, so "Alice:\n鼠各5" becomes "\n鼠各5\n".
     */
    private static String messageBody(String text) {
        StringBuilder body = new StringBuilder(text.length());
        for (String line : text.split("\\r?\\n", -1)) {
            String trimmed = line.trim();
            int last = trimmed.length() - 1;
            boolean chatName = last > 0 && last <= 100
                    && (trimmed.charAt(last) == ':' || trimmed.charAt(last) == '：')
                    && trimmed.substring(0, last).indexOf(':') < 0
                    && trimmed.substring(0, last).indexOf('：') < 0;
            if (!chatName) body.append(line);
            body.append('\n');
        }
        return body.toString();
    }

    /**
     * Rejects the text if payment wording or a CHAT_SUFFIX phrase appears anywhere. It also
     * rejects a line that starts with a chat word, contains a digit and whose remainder is not an
     * order line. For "电话 123", orderLine("123") is false, so the whole text is refused. Lines
     * without a chat prefix are not checked here.
     */
    public static boolean automaticTextAllowed(String text) {
        if (!usableText(text)) return false;
        String body = messageBody(text);
        if (FINANCIAL_MESSAGE.matcher(body).find()
                || CHAT_SUFFIX.matcher(body).find()) return false;

        for (String line : body.split("\r?\n")) {
            String value = line.trim();
            Matcher prefix = CHAT_PREFIX.matcher(value);
            if (!prefix.find()) continue;
            // Only chat lines that contain digits are checked.
            if (!HAS_DIGIT.matcher(value).find()) continue;
            if (!orderLine(value.substring(prefix.end()).trim())) return false;
        }
        return true;
    }

    /** True only when at least one segment is an order line. */
    public static boolean entryCandidate(String text) {
        if (!automaticTextAllowed(text)) return false;
        for (String segment : messageBody(text).split("[\\r\\n;；。]+")) {
            String value = segment.trim();
            if (orderLine(value)) return true;
            Matcher prefix = CHAT_PREFIX.matcher(value);
            if (prefix.find() && orderLine(value.substring(prefix.end()).trim())) {
                return true;
            }
        }
        return false;
    }

    /** Extracts the message text and unread count from a notification title and body. */
    public static Envelope notificationEnvelope(String notificationTitle, String body) {
        // Refuses multi-line titles, a bare app-name title with an optional parenthesised suffix,
        // multi-conversation titles, and a null or oversized body.
        if (!validTitle(notificationTitle) || notificationTitle.indexOf('\n') >= 0
                || notificationTitle.indexOf('\r') >= 0
                || notificationTitle.trim().matches("(?i)(?:微信|WeChat)(?:\\s*[（(].*[）)])?")
                || MULTI_CONVERSATION.matcher(notificationTitle.trim()).matches()
                || body == null || body.length() > 20000) return null;

        int unreadCount = 1;
        Matcher matcher = COUNT_ENVELOPE.matcher(body);
        if (matcher.matches()) {
            // The brackets must pair by position in the two strings. So "【3条】" passes and "[3条】"
            // returns null.
            int open = "[【(（［".indexOf(matcher.group(1));
            int close = "]】)）］".indexOf(matcher.group(3));
            if (open != close) return null;
            int value = 0;
            // Character.digit also reads full-width digits, so '３' gives 3. Seven digits at most
            // keep the value below 10,000,000, which leaves no overflow before the range check.
            for (char c : matcher.group(2).toCharArray()) {
                value = value * 10 + Character.digit(c, 10);
            }
            if (value < 1 || value > 1_000_000) return null;
            unreadCount = value;
            body = matcher.group(4);
            String title = notificationTitle.trim();
            // After unwrapping, an echoed "title: " or "title：" is cut from the front. With title
            // "Bob" and body "[2条]Bob: 鼠各5", the result is count 2 and body "鼠各5".
            if (body.startsWith(title + ": ")) {
                body = body.substring(title.length() + 2);
            } else if (body.startsWith(title + "：")) {
                body = body.substring(title.length() + 1).trim();
            }
        } else if (COUNT_START.matcher(body.trim()).matches()) {
            return null;
        }

        return usableText(body)
                && !MULTI_CONVERSATION.matcher(body.trim()).matches()
                && !COUNT_ONLY.matcher(body.trim()).matches()
                && !COUNT_START.matcher(body.trim()).matches()
                ? new Envelope(body, unreadCount) : null;
    }

    /** Stateless multi-unread handling keyed to one system notification post. */
    public static Message plainNotification(String title, Envelope envelope,
            String key, long postTime, long timestamp, long since,
            String conversationType) {
        // plain is called with postTime and since 0, so only timestamp is compared with since.
        // Because the key comes from postTime, repeated calls for one post with the same text give
        // the same key whatever the timestamp. A count above 1 is hashed into the key, so a
        // changed count gives a new event.
        if (envelope == null || timestamp <= 0 || timestamp < since) return null;
        Message plain = plain(title, envelope.text, key, postTime, 0,
                conversationType);
        if (plain == null) return null;
        String eventKey = envelope.unreadCount == 1 ? plain.eventKey
                : key("plain-count", plain.eventKey,
                        Integer.toString(envelope.unreadCount));
        return new Message(plain.title, plain.sender, plain.text, eventKey,
                timestamp, plain.conversationType);
    }

    public static Message messaging(String title, boolean group, String sender,
            String text, long ts, long since) {
        // The key covers type, title, sender, text and ts, so one message at one time always maps
        // to one key.
        if (!validTitle(title) || !validSender(sender) || !usableText(text)) return null;
        if (ts <= 0 || ts < since) return null;
        String type = group ? "group" : "private";
        String eventKey = key("messaging", type, title, sender, text, Long.toString(ts));
        return new Message(title, sender, text, eventKey, ts, type);
    }

    public static Message plain(String title, String text, String packageName,
            long ts, long since) {
        // Without a type, the text is parsed as a group message and must contain a sender
        // separator.
        return plain(title, text, packageName, ts, since, "group");
    }

    public static Message plain(String title, String text, String packageName,
            long ts, long since, String conversationType) {
        if (!validTitle(title) || !usableText(text) || packageName == null
                || packageName.isEmpty() || ts <= 0 || ts < since
                || (!"group".equals(conversationType)
                && !"private".equals(conversationType)
                && !"unknown".equals(conversationType))) {
            return null;
        }
        String sender = title;
        String body = text;
        // Splits at the earlier of ": " or '：'. A separator at index 0, or none at all, rejects
        // the text. "Ann： 鼠各5" gives sender "Ann" and body " 鼠各5", which is not trimmed.
        if ("group".equals(conversationType)) {
            int halfColon = text.indexOf(": ");
            int fullColon = text.indexOf('：');
            int colon = halfColon >= 0
                    ? (fullColon >= 0 ? Math.min(halfColon, fullColon) : halfColon)
                    : fullColon;
            if (colon < 1) return null;
            sender = text.substring(0, colon).trim();
            body = text.substring(colon + (colon == halfColon ? 2 : 1));
        }
        if (!validSender(sender) || !usableText(body)) return null;
        String eventKey = key("plain", conversationType, packageName, title,
                sender, body, Long.toString(ts));
        return new Message(title, sender, body, eventKey, ts, conversationType);
    }

    /**
     * Compares after trimming. It rejects truncated previews, unread summaries, media placeholders
     * and generic new-message notices.
     */
    public static boolean usableText(String value) {
        if (value == null || value.length() > 20000) return false;
        String trimmed = value.trim();
        if (trimmed.isEmpty() || trimmed.endsWith("…") || trimmed.endsWith("...")
                || trimmed.endsWith("⋯") || trimmed.endsWith("...[展开]")
                || AGGREGATE.matcher(trimmed).matches()
                || trimmed.equals("[图片]") || trimmed.equals("[语音]")
                || trimmed.equals("[视频]") || trimmed.equals("[文件]")
                || trimmed.equals("[动画表情]") || trimmed.equals("你收到了一条新消息")
                || trimmed.equals("收到一条新消息") || trimmed.equals("You received a message")) {
            return false;
        }
        return true;
    }

    private static boolean validTitle(String title) {
        return title != null && !title.trim().isEmpty() && title.length() <= 500;
    }

    private static boolean validSender(String sender) {
        return sender != null && !sender.trim().isEmpty() && sender.length() <= 200
                && sender.indexOf('\n') < 0 && sender.indexOf('\r') < 0;
    }

    /**
     * Each part goes in as its UTF-8 byte length, ':' and then the bytes. So ("ab","c") feeds
     * "2:ab1:c" and ("a","bc") feeds "1:a2:bc", and the two hash differently. The output is 64
     * lowercase hex characters.
     */
    private static String key(String... parts) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (String part : parts) {
                byte[] bytes = part.getBytes(StandardCharsets.UTF_8);
                digest.update(Integer.toString(bytes.length).getBytes(StandardCharsets.US_ASCII));
                digest.update((byte) ':');
                digest.update(bytes);
            }
            StringBuilder hex = new StringBuilder(64);
            for (byte b : digest.digest()) hex.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is unavailable", e);
        }
    }
}
