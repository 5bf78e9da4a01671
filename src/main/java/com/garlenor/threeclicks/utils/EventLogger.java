/*
 * Every public method writes one Event row through the shared DAO session, passing a type string
 * and an item id. Close events also record when the item was opened. Open and click events leave
 * that field null.
 */
package com.garlenor.threeclicks.utils;

import com.garlenor.threeclicks.ThreeClicksApp;
import com.garlenor.threeclicks.daogenerator.model.Event;

/**
 * Captures page, notebook and tile events in the database, one row each, with the time in whole
 * seconds.
 */
public class EventLogger {

    public static void pageOpenEvent(long pageId) {
        logEvent("page_open", pageId, null);
    }

    public static void notebookOpenEvent(long notebookId) {
        logEvent("notebook_open", notebookId, null);
    }

    /**
     * The open timestamp is whatever the caller kept from the matching open, in the same seconds
     * unit.
     */
    public static void pageCloseEvent(long pageId, long openTimestamp) {
        logEvent("page_close", pageId, openTimestamp);
    }

    public static void notebookCloseEvent(long notebookId, long openTimestamp) {
        logEvent("notebook_close", notebookId, openTimestamp);
    }

    public static void tileClickEvent(long tileId) {
        logEvent("tile_click", tileId, null);
    }

    /**
     * A null id lets greenDAO assign the row id. Dividing milliseconds by 1000 truncates to
     * seconds, so 12345 ms is stored as 12.
     */
    private static void logEvent(String type, long itemId, Long openTimestamp) {
        ThreeClicksApp.getDaoSession().getEventDao().insert(
                new Event(null, type, itemId, System.currentTimeMillis() / 1000, openTimestamp));
    }
}
