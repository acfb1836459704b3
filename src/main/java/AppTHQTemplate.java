/*
 * Runs a scrolling text viewer. On the first start it builds the clock, the canvas, the layout
 * rects and a cached background, loads the text resource into a ScrollingText, and starts the
 * music fading in. It then starts a thread that, every pass, polls keys, scrolls or pages the
 * text, updates the music and repaints. Key events arrive on the UI thread and are folded into bit
 * masks under the class lock, and the loop reads them once per pass. Rects are packed as four
 * 16-bit fields in a long, and render keeps the paint's Graphics so setClip and resetClip act on
 * it. All time comes from a clock that is paused while the screen is hidden.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The MIDlet and the engine: starts the screen, the text box and the
 * music, runs the loop, and serves time, keys, layout and drawing to
 * the other classes. All state is static but the MIDlet's life-cycle.
 */
public final class AppTHQTemplate extends MIDlet implements Runnable {

    // ── Resources and settings ───────────────────────────────────────

    private static final String TEXT_RESOURCE = "/text.txt";
    /**
     * The whole resource is read, and PlayerFader plays only the slice its track names.
     */
    static final String SOUND_RESOURCE = "/sound.mid";
    /**
     * Fade length in clock milliseconds, used for the fade-in at start; tests wait past it before
     * checking levels.
     */
    static final int FADE_TIME = 2000;

    /**
     * With MUSIC_LENGTH, this goes into the AudioInfo built in startApp.
     */
    private static final int MUSIC_SIZE = 27;
    private static final int MUSIC_LENGTH = 4000;
    /**
     * Sleep between loop passes, so keys, scrolling, music and repaints are handled about twenty
     * times a second at most.
     */
    private static final int LOOP_DELAY = 50;
    private static final int TEXT_MARGIN = 4;
    /**
     * Shifted to the top byte of a line format, where font reads the style from the low three bits
     * and the size from bits 8 and 16.
     */
    static final int TEXT_FONT = Font.STYLE_PLAIN | Font.SIZE_SMALL;

    // Key bits
    static final int UP = 1;
    /**
     * Each key is its own bit, so held and hit keys combine by OR in one int.
     */
    static final int LEFT = 2;
    static final int DOWN = 4;
    static final int RIGHT = 8;
    static final int FIRE = 16;

    // ── Engine state ─────────────────────────────────────────────────

    private static StopWatch clock;
    static GameScreen screen;
    private static ScrollingText text;
    /**
     * Built once in startApp; the loop calls update on it every pass.
     */
    static SoundFader music;
    /**
     * Volatile because destroyApp writes it on the life-cycle thread while run reads it on the
     * loop thread.
     */
    private static volatile boolean running;

    /**
     * The screen with bars and box already painted; render copies it first, so it must be rebuilt
     * whenever the rects change.
     */
    static Image layoutCache;
    /**
     * Packed by rect: x, y, width, height in 16-bit fields from the top down.
     */
    private static long boxRect;
    static long textRect;
    private static long titleBarRect;
    private static long commandBarRect;

    private static Graphics graphics;
    /**
     * Only the loop thread clears it, just before asking the screen to repaint.
     */
    private static boolean repaint;

    /**
     * Written under the class lock by key events: keysHit keeps presses until the next pollKeys,
     * keys is the snapshot the loop reads, and lastKeyTime is the clock time of the last press.
     */
    private static int keysHeld;
    private static int keysHit;
    private static int keys;
    private static int lastKeyTime;

    // Sound settings: on, channels at full volume (0..4)
    static boolean soundEnabled = true;
    /**
     * Level per channel on a 0..4 scale; a test shows 2 applied as player level 50.
     */
    static final int[] channelVolume = { 4, 4 };
    /**
     * Set by whoever changes a volume, and cleared as it is read by hasChannelVolumeChanged.
     */
    static final boolean[] channelVolumeChanged = new boolean[2];

    // ── MIDlet life-cycle ────────────────────────────────────────────

    protected void startApp() throws MIDletStateChangeException {
        // Only the first start builds the engine. The layout rects must exist before the cache is
        // drawn and before the text box takes textRect, and a missing text resource aborts the
        // start.
        if (screen == null) {
            clock = new StopWatch(null);
            clock.start();
            screen = new GameScreen();
            resetLayout();
            updateLayout();
            rebuildLayoutCache();
            text = new ScrollingText(0);
            text.init(textRect, ColorPalettes.pastelColors[3], TEXT_FONT, 0);
            try {
                text.setText(new String(readResource(TEXT_RESOURCE)));
            } catch (IOException e) {
                throw new MIDletStateChangeException(e.toString());
            }
            music = new PlayerFader();
            music.setTrack(new AudioInfo(0, 1, 1, MUSIC_LENGTH, true, false, MUSIC_SIZE, 0));
            // With sound off, the music is attached but not faded in.
            if (isSoundEnabled()) {
                music.beginFade(FADE_TIME, 100);
            }
            // Set before the thread starts so the loop does not exit at once.
            running = true;
            new Thread(this).start();
        }
        // A screen made current again would be shown, then hidden: show it on instead
        Display display = Display.getDisplay(this);
        if (display.getCurrent() == screen) {
            onShow();
        } else {
            display.setCurrent(screen);
        }
    }

    protected void pauseApp() {
        // Pausing the MIDlet stops the clock and the music as hiding the screen does.
        onHide();
    }

    protected void destroyApp(boolean unconditional) {
        // The loop ends after its current pass, up to one sleep later, and the music stops with no
        // fade.
        running = false;
        music.stopFade(0);
    }

    // ── Loop ─────────────────────────────────────────────────────────

    public void run() {
        while (running) {
            // Keys are read once so that the whole pass acts on one set.
            int hit = pollKeys();
            text.updateScroll();
            // Only a fresh FIRE press pages, not a held one; when getCursor() is -128, render
            // draws no down arrow and paging is skipped.
            if ((hit & FIRE) != 0 && text.getCursor() != -128) {
                text.advance();
            }
            music.update();
            if (repaint) {
                // Cleared before the repaint call, so a request made during it is kept for the
                // next pass.
                repaint = false;
                screen.repaint();
            }
            try {
                Thread.sleep(LOOP_DELAY);
            } catch (InterruptedException e) {
                // the next pass comes sooner
            }
        }
    }

    static void requestRepaint(boolean full) {
        // OR keeps a pending repaint, so passing false never cancels one.
        repaint |= full;
    }

    static void refreshIndicators() {
        repaint = true;
    }

    // ── Time ─────────────────────────────────────────────────────────

    static int currentTime() {
        // The clock is updated on each read, so the value is current at the call and excludes
        // hidden time.
        clock.update();
        return clock.getElapsed();
    }

    static long getLastActivityTime() {
        // Clock time in ms of the last key press, widened to long.
        return lastKeyTime;
    }

    static void onShow() {
        // The clock continues from where onHide paused it.
        clock.start();
        music.resume();
    }

    static void onHide() {
        clock.pause();
        // Tests show the player left prefetched, not started, after this.
        music.prepare(true);
    }

    // ── Keys ─────────────────────────────────────────────────────────

    static synchronized void onKeyPressed(int keyCode) {
        int bit = keyBit(keyCode);
        // An unmapped key gives bit 0, so it changes nothing but lastKeyTime.
        keysHeld |= bit;
        keysHit |= bit;
        lastKeyTime = currentTime();
    }

    static synchronized void onKeyReleased(int keyCode) {
        // Only the held bit is cleared, so a key pressed and released between two passes still
        // shows in keysHit.
        keysHeld &= ~keyBit(keyCode);
    }

    /** Keys of this loop pass: those held, and those hit since the last. */
    private static synchronized int pollKeys() {
        int hit = keysHit;
        // Example: DOWN pressed and released within one pass leaves keysHeld 0 and keysHit 4, so
        // keys is 4 for this pass and the key acts once.
        keys = keysHeld | hit;
        keysHit = 0;
        return hit;
    }

    private static int keyBit(int keyCode) {
        // Game actions let any key the device maps to a direction or to fire count.
        switch (screen.getGameAction(keyCode)) {
            case Canvas.UP:
                return UP;
            case Canvas.LEFT:
                return LEFT;
            case Canvas.DOWN:
                return DOWN;
            case Canvas.RIGHT:
                return RIGHT;
            case Canvas.FIRE:
                return FIRE;
            default:
                return 0;
        }
    }

    /** The action of the key held; one key (index 0) is kept. */
    static int getKeyAction(int index) {
        // Returns the whole key mask for this pass, whatever the index.
        return keys;
    }

    /** Now, when a key is down that was pressed after since or held delay ms since; else -1. */
    static int keyRepeatTime(int since, int delay) {
        int now = currentTime();
        // Example: with since 1000, delay 800 and no new press, the result is -1 at now 1500 and
        // 1800 at now 1800; a press at 1200 gives now at once. With no key down it is -1 whatever
        // the times.
        return keys != 0 && (lastKeyTime > since || now - since >= delay) ? now : -1;
    }

    // ── Layout ───────────────────────────────────────────────────────

    static void resetLayout() {
        // Both rects derive from these four ScreenLayout values.
        int x = ScreenLayout.dialogHeaderX;
        int y = ScreenLayout.dialogBodyY;
        int w = ScreenLayout.dialogHeaderW;
        int h = ScreenLayout.dialogBodyH;
        boxRect = rect(x, y, w, h);
        // Inset by TEXT_MARGIN on every side: a box at (10, 40), 200 by 100, gives text at (14,
        // 44), 192 by 92.
        textRect = rect(x + TEXT_MARGIN, y + TEXT_MARGIN, w - 2 * TEXT_MARGIN, h - 2 * TEXT_MARGIN);
    }

    static void updateLayout() {
        // The title bar sits at the top and the command bar at the bottom, both full width.
        int w = ScreenSize.screenWidth;
        titleBarRect = rect(0, 0, w, ScreenLayout.titleBarH);
        commandBarRect = rect(0, ScreenSize.screenHeight - ScreenLayout.commandBarH, w, ScreenLayout.commandBarH);
    }

    static void resetTextLayout() {
        // The text is read before init and set again after it, so it rewraps to the current
        // textRect; tests check that the same String object survives.
        String s = ScrollingText.getText();
        text.init(textRect, ColorPalettes.pastelColors[3], TEXT_FONT, 0);
        text.setText(s);
    }

    static ScrollingText getScrollingText() {
        return text;
    }

    private static long rect(int x, int y, int w, int h) {
        // Each field takes 16 bits, x highest, and y, w and h must lie in 0..65535 or they spill
        // into the next field. Example: rect(1, 2, 3, 4) is 0x0001000200030004.
        return (long) x << 48 | (long) y << 32 | (long) w << 16 | h;
    }

    private static int rectX(long r) {
        // The unsigned shift leaves only x, so no mask is needed.
        return (int) (r >>> 48);
    }

    private static int rectY(long r) {
        return (int) (r >> 32) & 0xFFFF;
    }

    static int rectWidth(long r) {
        return (int) (r >> 16) & 0xFFFF;
    }

    static int rectHeight(long r) {
        return (int) r & 0xFFFF;
    }

    // ── Drawing ──────────────────────────────────────────────────────

    static void rebuildLayoutCache() {
        // A new image at the current screen size, so after a resize the cache is replaced, not
        // redrawn.
        layoutCache = Image.createImage(ScreenSize.screenWidth, ScreenSize.screenHeight);
        Graphics g = layoutCache.getGraphics();
        // shadowColors[0] is both the background and the frame of the two bars.
        g.setColor(ColorPalettes.shadowColors[0]);
        g.fillRect(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
        fillGradient(g, titleBarRect, ColorPalettes.shadowColors);
        fillGradient(g, commandBarRect, ColorPalettes.shadowColors);
        fillGradient(g, boxRect, ColorPalettes.highlightColors);
    }

    /** Fills the rect from colors[1] at its top to colors[2] at its bottom, framed in colors[0]. */
    private static void fillGradient(Graphics g, long r, int[] colors) {
        int x = rectX(r), y = rectY(r), w = rectWidth(r), h = rectHeight(r);
        // Row i blends each 8-bit channel by i/h with integer division, so the last row stops
        // short of colors[2]: from 0 to 255 over h 4 gives 0, 63, 127, 191.
        for (int i = 0; i < h; i++) {
            int c = 0;
            // s takes 0, 8 and 16: blue, green and red.
            for (int s = 0; s <= 16; s += 8) {
                int from = colors[1] >> s & 0xFF;
                c |= (from + ((colors[2] >> s & 0xFF) - from) * i / h) << s;
            }
            g.setColor(c);
            g.drawLine(x, y + i, x + w - 1, y + i);
        }
        // The frame is drawn after the rows so it covers their ends.
        g.setColor(colors[0]);
        g.drawRect(x, y, w - 1, h - 1);
    }

    static void render(Graphics g, int width, int height) {
        // Kept for setClip and resetClip, which take no Graphics.
        graphics = g;
        // The cache goes first, so the text and arrows land on top of it.
        g.drawImage(layoutCache, 0, 0, Graphics.TOP | Graphics.LEFT);
        text.paint(g);
        // Both arrows share this colour, and tests find them by it.
        g.setColor(ColorPalettes.rainbowColors[3]);
        // The up arrow follows ScrollingText.hasMore; the down arrow is drawn whenever getCursor()
        // is not -128.
        if (ScrollingText.hasMore()) {
            fillArrow(g, ScreenLayout.scrollUpIconRect, true);
        }
        if (text.getCursor() != -128) {
            fillArrow(g, ScreenLayout.scrollDownIconRect, false);
        }
    }

    private static void fillArrow(Graphics g, long r, boolean up) {
        int x = rectX(r), w = rectWidth(r);
        int top = rectY(r), bottom = top + rectHeight(r);
        // Example: x 0, y 0, w 10, h 6, up, gives base corners (0, 6) and (10, 6) with the apex at
        // (5, 0); down swaps the base and apex rows.
        int base = up ? bottom : top;
        g.fillTriangle(x, base, x + w, base, x + w / 2, up ? top : bottom);
    }

    static void setClip(long r, int dx, int dy) {
        int x = rectX(r), y = rectY(r);
        // The clip is set before the translate so it is in screen coordinates; afterwards (0, 0)
        // is the rect's corner moved by dx and dy.
        graphics.setClip(x, y, rectWidth(r), rectHeight(r));
        graphics.translate(x + dx, y + dy);
    }

    static void resetClip() {
        // Undoes every translation at once, however many setClip calls came before.
        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
        graphics.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
    }

    // ── Text ─────────────────────────────────────────────────────────

    static boolean hasFormatting(String s) {
        // A '|' ends a line in charsInLine and is left undrawn by drawText.
        return s.indexOf('|') >= 0;
    }

    /** A line's format: font style bits above its RGB colour, carried on from prev. */
    static int lineFormat(int prev, String s, int pos, int fontStyle, int textColor) {
        // Only -1 starts a fresh format, and any other prev passes on, so each line carries the
        // first line's style and colour. Example: style 8 and colour 0xFFFFFF give 0x08FFFFFF.
        return prev != -1 ? prev : fontStyle << 24 | textColor;
    }

    private static Font font(int format) {
        int bits = format >>> 24;
        // The low three bits are MIDP style flags and bits 8 and 16 the size, so TEXT_FONT's 8
        // gives a small plain font.
        return Font.getFont(Font.FACE_SYSTEM, bits & 7, bits & 24);
    }

    static int lineHeight(int format) {
        return font(format).getHeight();
    }

    /** How many characters from pos fit width: up to a '|', else after the last space that fits. */
    static int charsInLine(int format, int width, String s, int pos) {
        Font f = font(format);
        int w = 0;
        int space = -1;
        for (int i = pos; i < s.length(); i++) {
            char c = s.charAt(i);
            // A bar ends the line and counts itself.
            if (c == '|') {
                return i - pos + 1;
            }
            w += f.charWidth(c);
            // A space never breaks the line, even past the width; it only marks the last break
            // point.
            if (c == ' ') {
                space = i;
            } else if (w > width) {
                // Example: "one two three" in the width of "one two t" overflows at 'h', so it
                // breaks after the space at 7, giving 8. With no space it breaks before the
                // overflowing char, but it never returns fewer than 1, so wrapping always moves
                // on.
                return space >= 0 ? space - pos + 1 : max(i - pos, 1);
            }
        }
        // The rest of the string fits.
        return s.length() - pos;
    }

    static void drawText(Graphics g, int x, int y, String s, int offset, short[] lineChars,
            int format, int first, int count, int fontStyle, int textColor, int anchor, boolean formatted) {
        // Each line derives its format, sets font and colour, draws lineChars[i] chars from
        // offset, then moves down one line height.
        for (int i = first; i < first + count; i++) {
            format = lineFormat(format, s, offset, fontStyle, textColor);
            int len = lineChars[i];
            g.setFont(font(format));
            g.setColor(format & 0xFFFFFF);
            // A trailing '|' counts in the line length, but it is left undrawn only when formatted
            // is true.
            g.drawSubstring(s, offset, formatted && s.charAt(offset + len - 1) == '|' ? len - 1 : len,
                    x, y, anchor);
            offset += len;
            y += lineHeight(format);
        }
    }

    static int indexOf(String s, char c, int from, int to) {
        int i = s.indexOf(c, from);
        // A miss gives -1 from indexOf, and a match at or past to is reported as -1 too.
        return i < to ? i : -1;
    }

    static byte[] readResource(String name) throws IOException {
        InputStream in = AppTHQTemplate.class.getResourceAsStream(name);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[512];
        // Reads in 512-byte chunks until the stream reports its end.
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    // ── Arithmetic ───────────────────────────────────────────────────

    static int min(int a, int b) {
        return a < b ? a : b;
    }

    static int max(int a, int b) {
        return a > b ? a : b;
    }

    static int clamp(int v, int lo, int hi) {
        // If lo exceeds hi, lo wins.
        return max(lo, min(v, hi));
    }

    // ── Sound settings ───────────────────────────────────────────────

    static boolean isSoundEnabled() {
        return soundEnabled;
    }

    static int getChannelVolume(int channel) {
        return channelVolume[channel];
    }

    /** True once after the channel's volume changed. */
    static boolean hasChannelVolumeChanged(int channel) {
        boolean changed = channelVolumeChanged[channel];
        // Read and clear: a second call returns false until the flag is set again.
        channelVolumeChanged[channel] = false;
        return changed;
    }
}
