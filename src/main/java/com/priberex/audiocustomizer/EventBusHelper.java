package com.priberex.audiocustomizer;

public class EventBusHelper {
    private static de.greenrobot.event.c bus;

    /**
     * Built lazily on the first post, register or unregister call, and shared by all three
     * afterwards.
     */
    private static de.greenrobot.event.c getBus() {
        if (bus == null) {
            bus = de.greenrobot.event.c.b().c(false).b(true).a(true).a();
            de.greenrobot.event.c.a = "EventBus";
        }
        return bus;
    }

    public static void post(Object event) {
        getBus().a(event, 0);
    }

    public static void register(Object subscriber) {
        getBus().b(subscriber);
    }

    public static void unregister(Object subscriber) {
        getBus().c(subscriber);
    }
}
