package kotlinx.coroutines.experimental;

/**
 * Stand-in for kotlinx.coroutines' TimeSource under its shrunk name bi (ag in src/main/java
 * implements it): the clock and thread parking the event loops use.
 */
public interface bi {
    /** nanoTime */
    long a();

    /** parkNanos(blocker, nanos) */
    void a(Object blocker, long nanos);

    /** unpark(thread) */
    void a(Thread thread);

    /** wraps a task before it runs */
    Runnable a(Runnable block);
}
