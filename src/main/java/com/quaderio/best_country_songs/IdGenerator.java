/*
 * The counter starts at 1000, so the first code is 1001. The increment is atomic, so concurrent
 * callers never get the same value.
 */
package com.quaderio.best_country_songs;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that are unique while the process lives.
 */
public class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger(1000);

    static int next() {
        return lastId.incrementAndGet();
    }
}
