package a;

/**
 * Stand-in for the Kotlin runtime's Unit under its shrunk name a.g (the kotlinx.coroutines files
 * in src/main/java use it): the one value of a call that returns nothing.
 */
public final class g {
    public static final g INSTANCE = new g();

    private g() {}

    @Override
    public String toString() {
        return "kotlin.Unit";
    }
}
