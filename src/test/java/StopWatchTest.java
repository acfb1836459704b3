/*
 * Checks the StopWatch on its own: paused time is not counted, a restart continues from the paused
 * value, and a pause before the first start changes nothing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The game clock's rule: paused, its time stands still; started again, it runs on. */
public class StopWatchTest {

    @Test
    public void pausedTimeIsNotCounted() {
        StopWatch watch = new StopWatch(null);
        watch.start();
        Phone.pause(100);
        watch.pause();
        int paused = watch.getElapsed();
        assertTrue(paused >= 100);

        Phone.pause(100);
        watch.update();
        // No time is counted while paused.
        assertEquals(paused, watch.getElapsed());

        long restarted = System.currentTimeMillis();
        watch.start();
        Phone.pause(100);
        watch.update();
        int ran = watch.getElapsed() - paused;
        // The wall time since the restart bounds what the watch may add.
        assertTrue(ran >= 100 && ran <= System.currentTimeMillis() - restarted);
    }

    @Test
    public void aWatchPausedBeforeItStartedCountsFromItsStart() {
        StopWatch watch = new StopWatch(null);
        watch.pause();
        long started = System.currentTimeMillis();
        watch.start();
        Phone.pause(100);
        watch.update();
        assertTrue(watch.getElapsed() >= 100 && watch.getElapsed() <= System.currentTimeMillis() - started);
    }
}
