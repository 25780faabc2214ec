package a.a.a;

/**
 * Stand-in for the Kotlin runtime's coroutine Continuation under its shrunk name a.a.a.c (the
 * kotlinx.coroutines files in src/main/java use it): where a suspended computation goes on, with
 * a value or an exception.
 */
public interface c<T> {
    void resume(T value);

    void resumeWithException(Throwable exception);
}
