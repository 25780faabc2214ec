/*
 * Unchecked exception that passes its message and cause straight to RuntimeException.
 */
package kotlinx.coroutines.experimental;

public final class ai extends RuntimeException {

    public ai(String message, Throwable cause) {
        super(message, cause);
    }
}
