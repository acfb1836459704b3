/*
 * Measures elapsed milliseconds while excluding paused spans. The clock is the wall clock, or a
 * parent watch's last computed elapsed value, so a child advances only as often as its parent's
 * update runs. The shared Random and wall-clock helpers are static and unrelated to any instance.
 * Call start, then update to refresh elapsed, pause and start again to resume, and stop to zero
 * everything.
 */
import java.util.Random;

final class StopWatch {

    private static final int STATE_STOPPED = 0;
    private static final int STATE_RUNNING = 1;
    private static final int STATE_PAUSED = 2;

    private int elapsed;
    private long pausedTotal;
    private long pauseStart;
    private long startBase;
    private StopWatch parent;
    private int state;

    // ── PRNG ─────────────────────────────────────────────────────────
    static Random rng = new Random();

    // ── Constructor ──────────────────────────────────────────────────

    StopWatch(StopWatch parent) {
        this.state = STATE_STOPPED;
        this.parent = parent;
    }

    // ── Accessor ─────────────────────────────────────────────────────

    final int getElapsed() {
        return elapsed;
    }

    // ── System time (milliseconds) ───────────────────────────────────

    static final long currentTime() {
        return System.currentTimeMillis();
    }

    // ── PRNG accessor ────────────────────────────────────────────────

    static final int nextRandom() {
        return rng.nextInt();
    }

    // ── State transitions ────────────────────────────────────────────

    final void start() {
        long now = getTime();
        switch (state) {
            case STATE_STOPPED:
                startBase = now;
                break;
            case STATE_PAUSED:
                // A resume adds the pause length. Starting at 1000, pausing at 3000 and resuming
                // at 5000 gives pausedTotal 2000, so an update at 6000 yields elapsed 3000.
                pausedTotal += now - pauseStart;
                break;
        }
        state = STATE_RUNNING;
        update();
    }

    final void pause() {
        if (state != STATE_RUNNING) return;
        // Elapsed is refreshed before pausing, so it holds its final running value while paused.
        update();
        pauseStart = getTime();
        state = STATE_PAUSED;
    }

    final void stop() {
        elapsed = 0;
        pauseStart = 0;
        startBase = 0;
        pausedTotal = 0;
        state = STATE_STOPPED;
    }

    final void update() {
        if (state == STATE_RUNNING) {
            // Computed in long and then cast to int; update changes nothing unless the watch is
            // running.
            elapsed = (int)(getTime() - startBase - pausedTotal);
        }
    }

    // ── Helpers ──────────────────────────────────────────────────────

    private final long getTime() {
        if (parent == null) {
            return System.currentTimeMillis();
        }
        // The parent's elapsed is only as fresh as the parent's last update or pause.
        return parent.elapsed;
    }
}
