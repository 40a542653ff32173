/*
 * Immutable pair of a logger name and a level name, as reported by getAllLoggers.
 */
package com.github.welrobex.log4web;

public class LoggerInfo {

    private final String name;
    private final String level;

    public LoggerInfo(String name, String level) {
        this.name = name;
        this.level = level;
    }

    public String getName() {
        return name;
    }

    public String getLevel() {
        return level;
    }

}
