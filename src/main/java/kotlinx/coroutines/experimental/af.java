/*
 * Caches one ah instance, read once at class load, and returns it from a().
 */
package kotlinx.coroutines.experimental;

public final class af {
    private static final ah a = (ah) ae.b;

    public static final ah a() {
        return a;
    }
}
