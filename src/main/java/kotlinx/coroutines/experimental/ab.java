package kotlinx.coroutines.experimental;

/**
 * a() is true only for LAZY, the second declared constant.
 */
public enum ab {
    DEFAULT,
    LAZY,
    ATOMIC,
    UNDISPATCHED;

    /**
     * Returns `true` when this value is [LAZY].
     */
    public final boolean a() {
        return this == LAZY;
    }
}
