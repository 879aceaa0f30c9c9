/*
 * For each notification id, works out which displayed lines are new since the previous update, and
 * gives each a key that is reused while the line stays. All methods are synchronized on the
 * instance.
 */
package cn.ixralio.stats;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class NotificationLines {
    public static final class Entry {
        public final String text;
        public final String key;
        public final long time;

        Entry(String text, String key, long time) {
            this.text = text;
            this.key = key;
            this.time = time;
        }
    }

    private final LinkedHashMap<String, List<Entry>> snapshots = new LinkedHashMap<>();
    private long sequence;

    /**
     * Lines are matched by text and multiplicity. With previous ["a","a"] and current
     * ["a","a","a"], only the third "a" is added. Blank lines are neither kept nor returned.
     */
    public synchronized List<Entry> update(String id, CharSequence[] current, long postTime) {
        Map<String, ArrayDeque<Entry>> previous = new HashMap<>();
        for (Entry entry : snapshots.getOrDefault(id, Collections.emptyList())) {
            previous.computeIfAbsent(entry.text, key -> new ArrayDeque<>()).add(entry);
        }

        List<Entry> out = new ArrayList<>();
        List<Entry> added = new ArrayList<>();
        for (CharSequence value : current) {
            if (value == null || value.toString().trim().isEmpty()) continue;
            String text = value.toString();
            ArrayDeque<Entry> matches = previous.get(text);
            Entry entry = matches == null || matches.isEmpty() ? null : matches.removeFirst();
            if (entry == null) {
                entry = new Entry(text, id + ":line:" + postTime + ":" + (++sequence), postTime);
                added.add(entry);
            }
            out.add(entry);
        }

        snapshots.put(id, out);
        while (snapshots.size() > 128) snapshots.remove(snapshots.keySet().iterator().next());
        return added;
    }

    public synchronized void remove(String id) {
        snapshots.remove(id);
    }
}
