/*
 * A full-screen canvas that hands painting, visibility changes and key events to AppTHQTemplate,
 * and adds two behaviours of its own. Each paint may refresh the backlight, at most once per 5000
 * ms and only while there has been recent activity. A size change is not applied when sizeChanged
 * is called. sizeChanged only records the new size under a lock and asks for a repaint. The next
 * paint then applies the layout before drawing. Key presses restart the backlight interval.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

/**
 * The Canvas subclass that receives key events and forwards them
 * to {@link AppTHQTemplate}.
 */
final class GameScreen extends FullCanvas {

    // ── Constructor — set initial layout ─────────────────────────────

    GameScreen() {
        ScreenLayout.applyScreenLayout(getWidth(), getHeight());
    }

    // ── Paint: light timer, deferred resize, then call engine render ─

    private long lastLightTime = 0;

    protected final void paint(Graphics g) {
        // Light timer
        long now = AppTHQTemplate.currentTime();
        // The backlight is refreshed only when no activity time is recorded (0 or less) or the
        // last activity was under 60000 ms ago. With now=70000 and activity=5000 the gap is 65000,
        // so nothing happens. lastLightTime then stays old, and the check repeats on every later
        // paint.
        if (now - lastLightTime >= 5000) {
            long activityTime = AppTHQTemplate.getLastActivityTime();
            if (activityTime <= 0 || now - activityTime < 60000) {
                DeviceControl.setLights(0, 100);
                lastLightTime = now;
            }
        }

        // Deferred resize
        synchronized (lock) {
            // The lock makes the flag and the width/height pair read as one set. A sizeChanged
            // call arriving during this block waits, then sets the flag again for the next paint.
            if (pendingResize) {
                pendingResize = false;
                ScreenLayout.applyScreenLayout(width, height);
                if (AppTHQTemplate.getScrollingText() != null) {
                    // Text layout is reset only when scrolling text exists. Touching it restarts
                    // its key-repeat delay after the layout change.
                    AppTHQTemplate.resetLayout();
                    AppTHQTemplate.resetTextLayout();
                    AppTHQTemplate.getScrollingText().touch(false);
                } else {
                    AppTHQTemplate.resetLayout();
                }
                AppTHQTemplate.updateLayout();
                // The cache is rebuilt only if one existed before; a null cache stays null.
                if (AppTHQTemplate.layoutCache != null) {
                    AppTHQTemplate.layoutCache = null;
                    AppTHQTemplate.rebuildLayoutCache();
                }
                AppTHQTemplate.refreshIndicators();
                AppTHQTemplate.requestRepaint(true);
                // Requests another paint so the new layout is drawn, since the render below uses
                // the current getWidth()/getHeight().
                repaint();
            }
        }

        // Render
        AppTHQTemplate.render(g, getWidth(), getHeight());
    }

    // ── Focus — delegate to engine ───────────────────────────────────

    protected final void showNotify() {
        AppTHQTemplate.onShow();
    }

    protected final void hideNotify() {
        AppTHQTemplate.onHide();
    }

    // ── Keys — raw event passthrough ─────────────────────────────────

    protected final void keyPressed(int keyCode) {
        // A key press restarts the 5000 ms backlight interval, so the next backlight refresh waits
        // a full interval from this press.
        lastLightTime = AppTHQTemplate.currentTime();
        AppTHQTemplate.onKeyPressed(keyCode);
    }

    protected final void keyReleased(int keyCode) {
        AppTHQTemplate.onKeyReleased(keyCode);
    }

    // ── Pending resize state ─────────────────────────────────────────

    private int width;
    private int height;
    private boolean pendingResize;
    private Object lock = new Object();

    /**
     * Only records the size. The layout work happens in paint, on the paint call, once the lock is
     * free.
     */
    protected final void sizeChanged(int width, int height) {
        synchronized (lock) {
            pendingResize = true;
            this.width = width;
            this.height = height;
        }
        AppTHQTemplate.requestRepaint(true);
        repaint();
    }

}
