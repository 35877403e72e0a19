package com.dorvofen.core;

import android.content.Context;
import android.content.Intent;

import com.dorvofen.core.internal.CoreService;
import com.dorvofen.core.internal.Event;

import java.util.ArrayList;

/**
 * Helper utilities for posting events to the Core.
 *
 */
public final class AnalyticsUtils {
    /**
     * This method simply starts the Service with the {@link Event} attached.
     *
     * @param context
     * @param event The Event to be added to the queue.
     */
    public static void addEvent(Context context, Event event) {
        // Each method sends one startService request, with an extra key that CoreService reads.
        Intent i = new Intent(context, CoreService.class);
        i.putExtra(CoreService.ARG_EVENT, event);
        context.startService(i);
    }

    /**
     * This method simply starts the Service with the a list of {@link Event Events} attached.
     *
     * @param context
     * @param events The Events to be added to the queue.
     */
    public static void addEvents(Context context, ArrayList<? extends Event> events) {
        Intent i = new Intent(context, CoreService.class);
        // putParcelableArrayListExtra only accepts Parcelable elements, so Event must stay
        // Parcelable.
        i.putParcelableArrayListExtra(CoreService.ARG_EVENTS, events);
        context.startService(i);
    }

    /**
     * This method simply starts the Service with the flush flag attached.
     *
     * @param context
     */
    public static void flushEvents(Context context) {
        Intent i = new Intent(context, CoreService.class);
        i.putExtra(CoreService.ARG_FLUSH_EVENTS, true);
        context.startService(i);
    }
}
