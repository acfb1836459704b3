import javax.microedition.lcdui.Graphics;

/**
 * Displays multi-line text inside a rectangle that can be scrolled
 * line by line.
 */
final class ScrollingText {

    private int mode;
    private long position;
    private int charBase;
    private int maxWidth;
    private int speed;
    private int cursorStep;
    private int cursorOffset;
    private boolean running = false;
    boolean wrap = false;

    // Static state for the currently active text
    private static String text;
    private static int textLength;
    private static int charCount;
    private static int pendingChars;
    private static int offset;

    // Per-line character counts
    private static short[] charWidths = new short[256];

    private static int lastUpdate;
    private static int scrollPos;
    private static int phase;
    private static int step;
    private static int counter;
    private static boolean visible;
    private static boolean scrollable;

    // ── Constructor ──────────────────────────────────────────────────

    ScrollingText(int mode) {
        this.mode = mode;
    }

    // ── Update timestamp ─────────────────────────────────────────────

    final void touch(boolean b) {
        lastUpdate = AppTHQTemplate.currentTime();
    }

    // ── Rendering ────────────────────────────────────────────────────

    public final void paint(Graphics g) {
        paint(g, 0, 0);
    }

    public final void paint(Graphics g, int vTotal, int vFrac) {
        AppTHQTemplate.setClip(position, vTotal, vFrac);
        AppTHQTemplate.drawText(g, 0, scrollPos + 1, text, offset,
            charWidths, -1, charCount, pendingChars,
            cursorStep, speed, 20, scrollable);
        AppTHQTemplate.resetClip();
    }

    // ── Advance (adds pending lines to the scrolled count) ───────────

    public final void advance() {
        charCount += pendingChars;
        layoutChars();
        lastUpdate = AppTHQTemplate.currentTime();
        AppTHQTemplate.requestRepaint(true);
    }

    // ── Static queries ───────────────────────────────────────────────

    public static boolean isVisible() {
        return visible;
    }

    public static boolean hasMore() {
        return charCount > 0 || scrollPos < -1;
    }

    public final int getCursor() {
        return visible ? cursorOffset : -128;
    }

    // ── Initialize ───────────────────────────────────────────────────

    final void init(long pos, int speed, int cursorStep, int cursorOffset) {
        this.position = pos;
        this.charBase = AppTHQTemplate.rectWidth(pos);
        this.maxWidth = AppTHQTemplate.rectHeight(pos);
        this.speed = speed;
        this.cursorStep = cursorStep;
        charCount = 0;
        offset = 0;
        visible = true;
        this.cursorOffset = cursorOffset;
        clearWidths();
    }

    // ── Set text (static) ────────────────────────────────────────────

    final void setText(String str) {
        text = str;
        textLength = str.length();

        // Trailing '|' and spaces don't count towards the display length
        int i = str.length() - 1;
        while (i >= 0) {
            char c = str.charAt(i);
            if (c != '|' && c != ' ') break;
            i--;
            textLength--;
        }

        scrollable = AppTHQTemplate.hasFormatting(str);
        clearWidths();
        charCount = 0;
        offset = 0;
        visible = true;
        scrollPos = -1;
        phase = 0;
        step = 0;
        counter = 0;
        lastUpdate = AppTHQTemplate.currentTime();
        layoutChars();
    }

    // ── Text accessors (static) ──────────────────────────────────────

    static String getText() {
        return text;
    }

    static void clearText() {
        text = null;
        textLength = 0;
    }

    // ── Scroll logic ─────────────────────────────────────────────────

    final void updateScroll() {
        int tick = AppTHQTemplate.keyRepeatTime(lastUpdate, 800);
        if (tick < 0) return;

        int orig = AppTHQTemplate.getKeyAction(0);
        int prevCharCount = charCount;

        if (orig == 1) {
            // Scroll back
            if (wrap) {
                int width = 0;
                int pos = offset;
                int l = AppTHQTemplate.lineFormat(-1, text, pos, cursorStep, speed);
                width += AppTHQTemplate.lineHeight(l);

                boolean foundNL = false;
                while (width <= maxWidth && charCount > 0) {
                    int lineStart = pos - charWidths[charCount - 1];
                    int nlPos = AppTHQTemplate.indexOf(text, 'p', lineStart, pos);
                    if (nlPos >= lineStart && nlPos < pos) {
                        // Stop at the second 'p' marker
                        if (foundNL) break;
                        foundNL = true;
                    }
                    charCount--;
                    pos = lineStart;
                    l = AppTHQTemplate.lineFormat(-1, text, pos, cursorStep, speed);
                    width += AppTHQTemplate.lineHeight(l);
                }
            } else {
                charCount--;
            }
        } else if (orig == 4) {
            if (wrap) {
                charCount += pendingChars;
            } else {
                charCount++;
            }
        }

        if (charCount < 0) {
            charCount = 0;
        } else if (charCount > prevCharCount) {
            if (!visible) {
                charCount = prevCharCount;
            }
        }
        if (charCount != prevCharCount) {
            layoutChars();
            AppTHQTemplate.requestRepaint(true);
            lastUpdate = tick;
        }
    }

    // ── Private internals ────────────────────────────────────────────

    private void layoutChars() {
        int phase = ScrollingText.scrollPos + 1;
        pendingChars = 0;

        // Advance offset past already-scrolled lines
        int totalWidth = 0;
        for (int i = 0; i < charCount; i++) {
            totalWidth += charWidths[i];
        }
        offset = totalWidth;

        int charIndex = totalWidth;
        int next = -1;
        boolean doShow;

        // Main loop
        while (charIndex < textLength
                && phase < maxWidth
                && charCount + pendingChars < 256) {

            next = AppTHQTemplate.lineFormat(next, text, charIndex, cursorStep, speed);

            if (charWidths[charCount + pendingChars] < 0) {
                charWidths[charCount + pendingChars] =
                    (short) AppTHQTemplate.charsInLine(next, charBase, text, charIndex);
            }

            int delta = AppTHQTemplate.lineHeight(next);
            phase += delta;

            doShow = (mode == 1) ? (phase < maxWidth) : (phase <= maxWidth);

            if (doShow) {
                charIndex += charWidths[charCount + pendingChars];
                if (mode != 1) {
                    pendingChars++;
                }
            }

            // Check for a 'p' marker in the last line
            int lineStart = AppTHQTemplate.max(0, charIndex - charWidths[AppTHQTemplate.max(0, charCount + pendingChars - 1)]);
            int nlPos = AppTHQTemplate.indexOf(text, 'p', lineStart, charIndex);
            if (nlPos >= lineStart && nlPos < charIndex) {
                if (wrap) break;
            }
        }

        setVisible(charIndex < textLength && charCount + pendingChars < 256);
    }

    private static void setVisible(boolean b) {
        if (b != visible) {
            visible = b;
            AppTHQTemplate.refreshIndicators();
        }
    }

    private static void clearWidths() {
        for (int i = 0; i < 256; i++) {
            charWidths[i] = -1;
        }
    }
}
