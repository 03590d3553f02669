package com.mivorio.dev905094.app1036326;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes, a new one on each call, so that no two PendingIntents share one.
 */
public class IdGenerator {
    private static final AtomicInteger next = new AtomicInteger(1);

    public static int nextId() {
        // This starts at 1 and is atomic, so concurrent callers get distinct codes.
        return next.getAndIncrement();
    }
}
