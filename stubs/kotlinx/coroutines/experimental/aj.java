package kotlinx.coroutines.experimental;

import java.util.concurrent.Executor;

import kotlin.coroutines.experimental.Continuation;
import kotlin.coroutines.experimental.CoroutineContext;

/**
 * Stand-in for kotlinx.coroutines' DispatchedContinuation under its shrunk name aj (ad in
 * src/main/java names it): a continuation that resumes the one it wraps on its dispatcher.
 */
public final class aj<T> implements Continuation<T> {
    private final Executor dispatcher;
    private final Continuation<T> continuation;

    public aj(Executor dispatcher, Continuation<T> continuation) {
        this.dispatcher = dispatcher;
        this.continuation = continuation;
    }

    @Override
    public CoroutineContext getContext() {
        return continuation.getContext();
    }

    @Override
    public void resume(final T value) {
        // Always hands the resume to the executor, unlike kotlinx.coroutines, which resumes in
        // place when its dispatcher says no dispatch is needed.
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
