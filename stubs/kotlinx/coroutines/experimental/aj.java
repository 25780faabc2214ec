package kotlinx.coroutines.experimental;

import java.util.concurrent.Executor;

/**
 * Stand-in for kotlinx.coroutines' DispatchedContinuation under its shrunk name aj (ad in
 * src/main/java names it): a continuation that resumes the one it wraps on its dispatcher.
 */
public final class aj<T> implements a.a.a.c<T> {
    private final Executor dispatcher;
    private final a.a.a.c<T> continuation;

    public aj(Executor dispatcher, a.a.a.c<T> continuation) {
        this.dispatcher = dispatcher;
        this.continuation = continuation;
    }

    @Override
    public void resume(final T value) {
        dispatcher.execute(new Runnable() {
            @Override
            public void run() {
                continuation.resume(value);
            }
        });
    }

    @Override
    public void resumeWithException(final Throwable exception) {
        dispatcher.execute(new Runnable() {
            @Override
            public void run() {
                continuation.resumeWithException(exception);
            }
        });
    }

    @Override
    public String toString() {
        return "DispatchedContinuation[" + dispatcher + ", " + ad.a(continuation) + "]";
    }
}
