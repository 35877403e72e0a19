package com.dorvofen.core.internal;

import android.content.Context;

import java.util.ArrayList;

/**
 * Defines an interface for a caching engine to store analytics data temporarily to be sent
 * to the core analytics endpoints.
 * <p/>
 * Do not implement unless you are writing your own caching engine or retrieving/modifying existing engines being used.
 */
interface AnalyticsCache {
    /**
     * Retrieves all stored events
     *
     * @param context Application context
     * @return ArrayList of stored events
     */
    ArrayList<Event> getAllEvents(Context context);

    /**
     * Retrieves all stored events based on their Event Type
     *
     * @param context   Application context
     * @param eventType The event type determines which set of events should be retrieved
     * @return ArrayList of stored events with the correct event type
     */
    ArrayList<Event> getAllEventsByType(Context context, int eventType);

    /**
     * Retrieves certain number of the oldest stored events
     *
     * @param context Application context
     * @param count   Number of events to retrieve
     * @return ArrayList of stored events
     */
    ArrayList<Event> getFirstNEvents(Context context, int count);

    /**
     * Retrieves the size of the entire cache
     *
     * @param context Application context
     * @return Number of elements in the cache
     */
    long getEventsSize(Context context);

    /**
     * Retrieves the event based on its unique id
     *
     * @param context Application context
     * @param id      The task id to specify the event
     * @return The event associated with the id, or null when no row has that id
     */
    Event getEventByTaskId(Context context, long id);

    /**
     * Saves an event to the cache
     *
     * @param context Application context
     * @param event   The event to save
     * @return The id of the saved event
     */
    long insertEvent(Context context, Event event);

    /**
     * Saves an ArrayList of events to the cache
     *
     * @param context Application context
     * @param events  ArrayList of events to save
     * @return The unique ids of the saved events
     */
    long[] insertEvents(Context context, ArrayList<Event> events);

    /**
     * Deletes the events associated to the unique ids
     *
     * @param context Application context
     * @param ids     Unique ids of the events in the cache
     * @return Number of rows deleted
     */
    int deleteEventByIds(Context context, Long[] ids);

    /**
     * Deletes all events in the cache. Not recommended for use unless there really is nothing else that needs to be
     * posted.
     *
     * @param context Application context
     * @return Number of rows deleted
     */
    int deleteAll(Context context);
}
