package com.github.welrobex.log4web;

import com.github.welrobex.log4web.cfg.LogWatcherConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class LogWatcher<E> {

    protected final LogWatcherConfig config;
    private final List<Map<String, Object>> history = new ArrayList<Map<String, Object>>();
    private long lastEvent;

    protected LogWatcher(LogWatcherConfig config) {
        this.config = config;
    }

    public static LogWatcher<?> newRegisteredLogWatcher(LogWatcherConfig config) {
        return new Log4jWatcher(config);
    }

    protected synchronized void record(E event) {
        Map<String, Object> doc = toDocument(event);
        // Ids start at 1 and rise by one per event, and each add is followed by at most one
        // eviction, so the history holds the contiguous ids oldest..lastEvent.
        doc.put("id", ++lastEvent);
        history.add(doc);
        if (history.size() > config.size) {
            history.remove(0);
        }
    }

    public synchronized long getLastEvent() {
        return lastEvent;
    }

    public synchronized List<Map<String, Object>> getHistory(long since, AtomicBoolean foundRef) {
        // Example: with size 2, after ids 1-3 the history holds [2,3] and oldest is 2, so since=1
        // gives found false and both docs, while since=2 gives found true and only doc 3.
        long oldest = lastEvent - history.size() + 1;
        foundRef.set(oldest <= since && since <= lastEvent);
        int from = (int) Math.min(history.size(), Math.max(0, since - oldest + 1));
        return new ArrayList<Map<String, Object>>(history.subList(from, history.size()));
    }

    protected abstract Map<String, Object> toDocument(E event);
    public abstract String getName();
    public abstract Collection<String> getAllLevels();
    public abstract String getThreshold();
    public abstract void setThreshold(String level);
    public abstract void setLogLevel(String category, String level);
    public abstract Collection<LoggerInfo> getAllLoggers();

}
