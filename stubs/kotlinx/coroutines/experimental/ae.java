package kotlinx.coroutines.experimental;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;

/**
 * Stand-in for kotlinx.coroutines' DefaultExecutor under its shrunk name ae (af in src/main/java
 * reads its instance b as the default Delay): one daemon thread that resumes a continuation
 * after the time asked.
 */
public final class ae implements ah {
    public static final ae b = new ae();

    private final ScheduledExecutorService thread = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "kotlinx.coroutines.DefaultExecutor");
            t.setDaemon(true);
            return t;
        }
    });

    private ae() {}

    @Override
    public void a(long time, TimeUnit unit, final g<? super Unit> handler) {
        // Nothing is removed when the continuation is cancelled, unlike kotlinx.coroutines, whose
        // delay drops its pending resume on cancellation.
        thread.schedule(new Runnable() {
            @Override
            public void run() {
                handler.resume(Unit.INSTANCE);
            }
        }, Math.max(0, time), unit);
    }
}
