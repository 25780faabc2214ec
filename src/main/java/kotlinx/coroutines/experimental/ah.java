package kotlinx.coroutines.experimental;

import java.util.concurrent.TimeUnit;

public interface ah {
    /**
     * time is read in the given unit, e.g. 500 with MILLISECONDS.
     */
    void a(long time, TimeUnit unit, g<? super a.g> handler);
}
