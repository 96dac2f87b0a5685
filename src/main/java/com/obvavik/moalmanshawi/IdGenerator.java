package com.obvavik.moalmanshawi;

/** Unique request codes for PendingIntents. */
public class IdGenerator {

    private static int lastId;

    public static synchronized int next() {
        return ++lastId;
    }
}
