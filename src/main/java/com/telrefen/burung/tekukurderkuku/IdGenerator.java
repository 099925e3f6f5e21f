/*
 * Keeps one counter per process. next() returns 1, 2, 3 and so on, with AtomicInteger making each
 * increment atomic across threads, and a new process starts again at 1.
 */
package com.telrefen.burung.tekukurderkuku;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out distinct request codes, so one PendingIntent never replaces another.
 */
final class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    static int next() {
        return lastId.incrementAndGet();
    }
}
