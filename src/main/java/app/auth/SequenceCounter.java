/*
 * Holds one process-wide AtomicInteger, starting at zero, reachable through a static getter.
 */
package app.auth;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * 进程级静态持有的计数器.
 */
public abstract class SequenceCounter {

    private static final AtomicInteger counter = new AtomicInteger(0);

    public static final AtomicInteger getCounter() {
        return counter;
    }
}
