/*
 * Interface with one method that takes a time amount with its TimeUnit and a handler.
 */
package kotlinx.coroutines.experimental;

import java.util.concurrent.TimeUnit;

import kotlin.Unit;

public interface ah {
    void a(long time, TimeUnit unit, g<? super Unit> handler);
}
