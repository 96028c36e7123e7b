// Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics, not served): keeps each event that the code logs, so the
// start and the tests can read what would have reached Firebase.
package com.google.firebase.analytics;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public final class FirebaseAnalytics {
    /** One logged event: its name and its parameters. */
    public static final class Event {
        public final String name;
        public final Bundle params;

        Event(String name, Bundle params) {
            this.name = name;
            this.params = params;
        }
    }

    static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();

    /** Every event logged so far, oldest first. */
    public static final List<Event> events = new ArrayList<>();

    public void logEvent(String name, Bundle params) {
        synchronized (events) {
            events.add(new Event(name, new Bundle(params)));
        }
        System.out.println("[Firebase Analytics] " + name + " " + params);
    }
}
