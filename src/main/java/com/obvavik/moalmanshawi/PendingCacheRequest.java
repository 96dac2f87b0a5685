package com.obvavik.moalmanshawi;

/** A cache request waiting for the cache service; the screens only hold and clear it. */
public class PendingCacheRequest {
}
