/*
 * Singleton implementation of bi: time comes from System.nanoTime, threads park and unpark through
 * LockSupport, and blocks pass through unchanged.
 */
package kotlinx.coroutines.experimental;

import java.util.concurrent.locks.LockSupport;

public final class ag implements bi {
    public static final ag a_5 = new ag();

    /**
     * The private constructor keeps a_5 the only instance.
     */
    private ag() {}

    @Override
    public final long a() {
        return System.nanoTime();
    }

    @Override
    public final void a(Object blocker, long timeout) {
        LockSupport.parkNanos(blocker, timeout);
    }

    @Override
    public final void a(Thread thread) {
        LockSupport.unpark(thread);
    }

    @Override
    public final Runnable a(Runnable block) {
        return block;
    }
}
