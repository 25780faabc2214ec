package kotlinx.coroutines.experimental;

/**
 * Stand-in for kotlinx.coroutines' CancellableContinuation under its shrunk name g (the
 * kotlinx.coroutines files in src/main/java use it): a continuation that a Delay (ah) resumes.
 */
public interface g<T> extends a.a.a.c<T> {
}
