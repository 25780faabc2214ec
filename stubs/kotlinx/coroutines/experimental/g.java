package kotlinx.coroutines.experimental;

import kotlin.coroutines.experimental.Continuation;

/**
 * Stand-in for kotlinx.coroutines' CancellableContinuation under its shrunk name g (the
 * kotlinx.coroutines files in src/main/java use it): a continuation that a Delay (ah) resumes.
 */
public interface g<T> extends Continuation<T> {
}
