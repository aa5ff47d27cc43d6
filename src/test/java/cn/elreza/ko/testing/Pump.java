package cn.elreza.ko.testing;

import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Runs the main looper until a condition holds, while the project's socket threads work. */
public final class Pump {
    private Pump() {
    }

    public static void until(String pWhat, Callable<Boolean> pCondition) throws Exception {
        long end = System.nanoTime() + Duration.ofSeconds(15).toNanos();
        while (System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (pCondition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out waiting for " + pWhat);
    }

    /** Moves the main looper's clock on by pMillis, in steps of a second at most; always true. */
    public static boolean advance(long pMillis) throws Exception {
        for (long done = 0; done < pMillis; done += 1000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(1000, pMillis - done)));
            Thread.sleep(50);
        }
        return true;
    }
}
