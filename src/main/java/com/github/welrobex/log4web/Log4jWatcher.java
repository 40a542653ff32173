/*
 * Captures log4j 1.x events through an appender attached in the constructor, turns each one into a
 * map of plain fields, and passes it to the shared LogWatcher history. The appender's threshold
 * decides what gets recorded, while setLogLevel changes the levels of the loggers themselves;
 * getAllLoggers reports each logger with its effective level.
 */
package com.github.welrobex.log4web;

import com.github.welrobex.log4web.cfg.LogWatcherConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

public class Log4jWatcher extends LogWatcher<LoggingEvent> {

    /**
     * AppenderSkeleton.doAppend applies the threshold before it calls append, so only events at or
     * above the threshold reach record.
     */
    private final AppenderSkeleton appender = new AppenderSkeleton() {
        protected void append(LoggingEvent event) {
            record(event);
        }

        public void close() {}

        public boolean requiresLayout() {
            return false;
        }
    };

    public Log4jWatcher(LogWatcherConfig config) {
        super(config);
        // A null or unrecognized configured name falls back to ALL, so nothing is filtered by
        // default.
        appender.setThreshold(Level.toLevel(config.threshold, Level.ALL));
        (null != config.category ? Logger.getLogger(config.category) : Logger.getRootLogger()).addAppender(appender);
    }

    protected Map<String, Object> toDocument(LoggingEvent event) {
        Map<String, Object> doc = new HashMap<String, Object>();
        doc.put("time", event.getTimeStamp());
        doc.put("level", event.getLevel().toString());
        doc.put("logger", event.getLoggerName());
        doc.put("thread", event.getThreadName());
        doc.put("message", event.getRenderedMessage());
        // The stack entry is added only when it is enabled and the event carries a throwable, with
        // the trace lines joined by newlines.
        if (config.stackTraces && null != event.getThrowableStrRep()) {
            doc.put("stack", String.join("\n", event.getThrowableStrRep()));
        }
        return doc;
    }

    public String getName() {
        return "log4j";
    }

    public Collection<String> getAllLevels() {
        return Arrays.asList("ALL", "TRACE", "DEBUG", "INFO", "WARN", "ERROR", "FATAL", "OFF");
    }

    public String getThreshold() {
        return appender.getThreshold().toString();
    }

    public void setThreshold(String level) {
        // The one-argument Level.toLevel maps an unrecognized name to DEBUG.
        appender.setThreshold(Level.toLevel(level));
    }

    public void setLogLevel(String category, String level) {
        Logger.getLogger(category).setLevel(Level.toLevel(level));
    }

    public Collection<LoggerInfo> getAllLoggers() {
        Collection<LoggerInfo> ret = new ArrayList<LoggerInfo>();
        // getCurrentLoggers returns a raw Enumeration, hence the casts, and it does not include
        // the root logger.
        for (Object logger : Collections.list(LogManager.getCurrentLoggers())) {
            ret.add(new LoggerInfo(((Logger) logger).getName(), ((Logger) logger).getEffectiveLevel().toString()));
        }
        return ret;
    }

}
