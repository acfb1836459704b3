/*
 * Lays out one piece of text, page by page, inside a rectangle and scrolls it on UP/DOWN key
 * actions. The text, the per-line character cache, the top line and the scroll timing are static,
 * so every instance shares one active text. Only box geometry, colour, font and mode belong to
 * each instance. init sets the box and clears the cache, and setText stores and trims the text and
 * runs layoutLines. updateScroll moves firstLine after the key-repeat delay and lays out again,
 * and paint draws lineCount lines starting at character offset. lineLengths holds the character
 * count of each absolute line, with -1 meaning not yet measured, for up to 256 lines.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Displays multi-line text inside a rectangle that can be scrolled
 * line by line.
 */
final class ScrollingText {

    /**
     * With mode 1 a line fits only if it ends strictly above the box bottom; any other mode also
     * accepts a line ending exactly on it.
     */
    private int mode;
    private long rect;
    private int boxWidth;
    private int boxHeight;
    private int textColor;
    private int fontStyle;
    private int cursorOffset;
    private boolean running = false;
    /**
     * When set, DOWN moves by a whole page, UP walks back about one box height, and layoutLines
     * ends a page after a line containing a 'p' marker.
     */
    boolean wrap = false;

    // Static state for the currently active text
    private static String text;
    private static int textLength;
    private static int firstLine;
    private static int lineCount;
    private static int offset;

    // Per-line character counts
    private static short[] lineLengths = new short[256];

    /**
     * Reference time for the key-repeat delay in updateScroll. setText, advance, touch and each
     * successful scroll reset it.
     */
    private static int lastUpdate;
    /**
     * setText sets this to -1, so layout and drawing start at y=0. hasMore reports true when it is
     * below -1.
     */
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
        // The argument is not read; only the repeat-delay reference time is reset.
        lastUpdate = AppTHQTemplate.currentTime();
    }

    // ── Rendering ────────────────────────────────────────────────────

    public final void paint(Graphics g) {
        paint(g, 0, 0);
    }

    public final void paint(Graphics g, int dx, int dy) {
        // Clipping uses rect shifted by dx,dy. Text is drawn from the cached offset for lineCount
        // lines, starting at line firstLine.
        AppTHQTemplate.setClip(rect, dx, dy);
        AppTHQTemplate.drawText(g, 0, scrollPos + 1, text, offset,
            lineLengths, -1, firstLine, lineCount,
            fontStyle, textColor, Graphics.TOP | Graphics.LEFT, scrollable);
        AppTHQTemplate.resetClip();
    }

    // ── Advance (adds pending lines to the scrolled count) ───────────

    public final void advance() {
        firstLine += lineCount;
        layoutLines();
        lastUpdate = AppTHQTemplate.currentTime();
        AppTHQTemplate.requestRepaint(true);
    }

    // ── Static queries ───────────────────────────────────────────────

    public static boolean isVisible() {
        return visible;
    }

    public static boolean hasMore() {
        return firstLine > 0 || scrollPos < -1;
    }

    public final int getCursor() {
        // -128 is returned while the flag set by setVisible is false.
        return visible ? cursorOffset : -128;
    }

    // ── Initialize ───────────────────────────────────────────────────

    final void init(long rect, int textColor, int fontStyle, int cursorOffset) {
        this.rect = rect;
        this.boxWidth = AppTHQTemplate.rectWidth(rect);
        this.boxHeight = AppTHQTemplate.rectHeight(rect);
        this.textColor = textColor;
        this.fontStyle = fontStyle;
        firstLine = 0;
        offset = 0;
        visible = true;
        this.cursorOffset = cursorOffset;
        // Lengths cached for another box width are discarded. The text is not laid out again here,
        // so offset and lineCount stay stale until setText or a scroll runs layoutLines.
        clearLineLengths();
    }

    // ── Set text (static) ────────────────────────────────────────────

    final void setText(String str) {
        text = str;
        textLength = str.length();

        // Trailing '|' and spaces don't count towards the display length
        int i = str.length() - 1;
        // Trailing '|' and space characters are trimmed from the display length only; text keeps
        // them. For "Hi| |" the loop removes three characters and textLength becomes 2. A null str
        // throws at str.length().
        while (i >= 0) {
            char c = str.charAt(i);
            if (c != '|' && c != ' ') break;
            i--;
            textLength--;
        }

        scrollable = AppTHQTemplate.hasFormatting(str);
        clearLineLengths();
        firstLine = 0;
        offset = 0;
        visible = true;
        scrollPos = -1;
        phase = 0;
        step = 0;
        counter = 0;
        lastUpdate = AppTHQTemplate.currentTime();
        layoutLines();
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
        // A negative tick ends the call without scrolling. Otherwise tick becomes the new
        // lastUpdate, but only if the top line actually changed.
        int tick = AppTHQTemplate.keyRepeatTime(lastUpdate, 800);
        if (tick < 0) return;

        int action = AppTHQTemplate.getKeyAction(0);
        int prevFirstLine = firstLine;

        if (action == AppTHQTemplate.UP) {
            // Scroll back
            if (wrap) {
                int height = 0;
                int pos = offset;
                int format = AppTHQTemplate.lineFormat(-1, text, pos, fontStyle, textColor);
                height += AppTHQTemplate.lineHeight(format);

                boolean foundNL = false;
                while (height <= boxHeight && firstLine > 0) {
                    int lineStart = pos - lineLengths[firstLine - 1];
                    int nlPos = AppTHQTemplate.indexOf(text, 'p', lineStart, pos);
                    if (nlPos >= lineStart && nlPos < pos) {
                        // Stop at the second 'p' marker
                        if (foundNL) break;
                        foundNL = true;
                    }
                    firstLine--;
                    pos = lineStart;
                    format = AppTHQTemplate.lineFormat(-1, text, pos, fontStyle, textColor);
                    height += AppTHQTemplate.lineHeight(format);
                }
            } else {
                firstLine--;
            }
        } else if (action == AppTHQTemplate.DOWN) {
            if (wrap) {
                firstLine += lineCount;
            } else {
                firstLine++;
            }
        }

        if (firstLine < 0) {
            firstLine = 0;
        } else if (firstLine > prevFirstLine) {
            if (!visible) {
                firstLine = prevFirstLine;
            }
        }
        if (firstLine != prevFirstLine) {
            layoutLines();
            AppTHQTemplate.requestRepaint(true);
            lastUpdate = tick;
        }
    }

    // ── Private internals ────────────────────────────────────────────

    private void layoutLines() {
        int y = scrollPos + 1;
        lineCount = 0;

        // Advance offset past already-scrolled lines
        int scrolledChars = 0;
        // The offset is rebuilt by summing the cached lengths of every line above firstLine, so
        // each of those entries must already be measured (not -1).
        for (int i = 0; i < firstLine; i++) {
            scrolledChars += lineLengths[i];
        }
        offset = scrolledChars;

        int charIndex = scrolledChars;
        int format = -1;
        boolean fits;

        // Main loop
        while (charIndex < textLength
                && y < boxHeight
                && firstLine + lineCount < 256) {

            // The format is carried from the previous line, starting from -1 for the first line of
            // the page.
            format = AppTHQTemplate.lineFormat(format, text, charIndex, fontStyle, textColor);

            // Each line is measured once, by absolute index. Later passes over the same lines,
            // such as scrolling back, reuse the cached count.
            if (lineLengths[firstLine + lineCount] < 0) {
                lineLengths[firstLine + lineCount] =
                    (short) AppTHQTemplate.charsInLine(format, boxWidth, text, charIndex);
            }

            y += AppTHQTemplate.lineHeight(format);

            fits = (mode == 1) ? (y < boxHeight) : (y <= boxHeight);

            // A line that does not fit leaves charIndex unmoved. Because y has then reached the
            // bottom, the while condition ends the loop.
            if (fits) {
                charIndex += lineLengths[firstLine + lineCount];
                if (mode != 1) {
                    lineCount++;
                }
            }

            // Check for a 'p' marker in the last line
            int lineStart = AppTHQTemplate.max(0, charIndex - lineLengths[AppTHQTemplate.max(0, firstLine + lineCount - 1)]);
            int nlPos = AppTHQTemplate.indexOf(text, 'p', lineStart, charIndex);
            if (nlPos >= lineStart && nlPos < charIndex) {
                // A 'p' inside the line just placed ends the page only in wrap mode; otherwise the
                // marker is ignored.
                if (wrap) break;
            }
        }

        // True while characters remain past this page and the 256-entry table still has room for
        // more lines.
        setVisible(charIndex < textLength && firstLine + lineCount < 256);
    }

    private static void setVisible(boolean b) {
        // Indicators are refreshed only when the value actually changes.
        if (b != visible) {
            visible = b;
            AppTHQTemplate.refreshIndicators();
        }
    }

    private static void clearLineLengths() {
        for (int i = 0; i < 256; i++) {
            lineLengths[i] = -1;
        }
    }
}
