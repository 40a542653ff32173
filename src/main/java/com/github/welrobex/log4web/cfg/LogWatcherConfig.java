/*
 * Immutable watcher settings: whether stack traces are kept, which category to attach to (null
 * means root), the initial threshold name and the history capacity.
 */
package com.github.welrobex.log4web.cfg;

public class LogWatcherConfig {

    public final boolean stackTraces;
    public final String category;
    public final String threshold;
    public final int size;

    public LogWatcherConfig(boolean stackTraces, String category, String threshold, int size) {
        this.stackTraces = stackTraces;
        this.category = category;
        this.threshold = threshold;
        this.size = size;
    }

}
