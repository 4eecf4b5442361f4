/*
 * Forwards post, register and unregister to one EventBus built on first use, which logs subscriber
 * exceptions and posts them as events instead of rethrowing them to the poster.
 */
package com.priberex.audiocustomizer;

public class EventBusHelper {
    private static de.greenrobot.event.EventBus bus;

    private static de.greenrobot.event.EventBus getBus() {
        if (bus == null) {
            bus = de.greenrobot.event.EventBus.builder().throwSubscriberException(false).sendSubscriberExceptionEvent(true).logSubscriberExceptions(true).build();
            // Sets the library's static log tag.
            de.greenrobot.event.EventBus.TAG = "EventBus";
        }
        return bus;
    }

    public static void post(Object event) {
        getBus().post(event);
    }

    public static void register(Object subscriber) {
        getBus().register(subscriber);
    }

    public static void unregister(Object subscriber) {
        getBus().unregister(subscriber);
    }
}
