/*
 * Builds short debug strings: an object's identity hash in hex, a continuation's description, and
 * a class's simple name.
 */
package kotlinx.coroutines.experimental;

import kotlin.coroutines.experimental.Continuation;

public final class ad {
    public static final String a(Object receiver) {
        return Integer.toHexString(System.identityHashCode(receiver));
    }

    public static final String a(Continuation<?> receiver) {
        if (receiver instanceof aj) {
            return receiver.toString();
        }
        // Other continuations print as the class name, "@", then the hex identity hash, such as
        // "Foo@1b6d3586".
        return receiver.getClass().getName() + "@" + a((Object) receiver);
    }

    public static final String b(Object receiver) {
        return receiver.getClass().getSimpleName();
    }
}
