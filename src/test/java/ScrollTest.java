/*
 * Checks scrolling by comparing the text box's pixels, as 1 for the text colour and 0 otherwise,
 * row by row at the box's width. It covers one line per UP or DOWN, repeats while a key is held,
 * and a page per FIRE until the end. It also covers the line-breaking and short-box rules behind
 * them. Each test begins from the top of a freshly laid-out text.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Job 2: scrolling and paging the text box, and the rules they rest on. */
public class ScrollTest {

    /**
     * The format word for the text font with colour 0, as lineHeight and charsInLine read it.
     */
    private static final int FONT = AppTHQTemplate.TEXT_FONT << 24;

    private int lineHeight;
    private int width;
    private int linesShown;
    private int[] top;

    @BeforeClass
    public static void start() {
        Phone.start();
    }

    @Before
    public void toTheTop() {
        AppTHQTemplate.resetTextLayout();
        AppTHQTemplate.requestRepaint(true);
        Phone.pause(200);
        lineHeight = AppTHQTemplate.lineHeight(FONT);
        width = AppTHQTemplate.rectWidth(AppTHQTemplate.textRect);
        // Counts whole lines only.
        linesShown = AppTHQTemplate.rectHeight(AppTHQTemplate.textRect) / lineHeight;
        top = Phone.textPixels();
    }

    /** The text box shows what it showed before, moved up by the given lines. */
    private void assertScrolled(int[] before, int lines) {
        int shift = lines * lineHeight * width;
        int kept = (linesShown - lines) * lineHeight * width;
        assertArrayEquals(Arrays.copyOfRange(before, shift, shift + kept),
                Arrays.copyOfRange(Phone.textPixels(), 0, kept));
    }

    @Test
    public void downScrollsOneLineAndUpBack() {
        Phone.tap(Canvas.UP);
        assertArrayEquals(top, Phone.textPixels());
        assertFalse(Phone.arrowShown(ScreenLayout.scrollUpIconRect));

        Phone.tap(Canvas.DOWN);
        assertScrolled(top, 1);
        assertTrue(Phone.arrowShown(ScreenLayout.scrollUpIconRect));

        Phone.tap(Canvas.UP);
        assertArrayEquals(top, Phone.textPixels());
        assertFalse(Phone.arrowShown(ScreenLayout.scrollUpIconRect));
    }

    @Test
    public void aHeldKeyRepeatsEvery800Ms() {
        Phone.press(Canvas.DOWN);
        // Held for 1100 ms: one line at the press and one repeat at 800 ms, so two lines in all.
        Phone.pause(1100);
        Phone.release(Canvas.DOWN);
        Phone.pause(150);
        assertScrolled(top, 2);
    }

    @Test
    public void firePagesOnWhileMoreTextFollows() {
        Phone.tap(Canvas.FIRE);
        assertTrue(Phone.arrowShown(ScreenLayout.scrollUpIconRect));
        // One FIRE moves a page, so linesShown UP taps bring back the top.
        for (int i = 0; i < linesShown; i++) {
            Phone.tap(Canvas.UP);
        }
        assertArrayEquals(top, Phone.textPixels());

        // Pages on while the down arrow shows, and gives up past ten pages.
        for (int pages = 0; Phone.arrowShown(ScreenLayout.scrollDownIconRect); pages++) {
            assertTrue(pages < 10);
            Phone.tap(Canvas.FIRE);
        }
        int[] end = Phone.textPixels();
        // At the end, FIRE and DOWN leave the box as it was.
        Phone.tap(Canvas.FIRE);
        Phone.tap(Canvas.DOWN);
        assertArrayEquals(end, Phone.textPixels());
        assertTrue(Phone.arrowShown(ScreenLayout.scrollUpIconRect));
        assertFalse(Phone.arrowShown(ScreenLayout.scrollDownIconRect));
    }

    @Test
    public void linesBreakAfterABarOrTheLastSpaceThatFits() {
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        assertEquals(4, AppTHQTemplate.charsInLine(FONT, 1000, "one|two", 0));
        assertEquals(7, AppTHQTemplate.charsInLine(FONT, 1000, "one two", 0));
        // The overflow in "three" breaks after the space at index 7, giving 8 chars.
        assertEquals(8, AppTHQTemplate.charsInLine(FONT, font.stringWidth("one two t"), "one two three", 0));
        // With no space, it breaks before 'd', giving 3 chars from pos 1.
        assertEquals(3, AppTHQTemplate.charsInLine(FONT, font.stringWidth("abc"), "xabcdefgh", 1));
    }

    @Test
    public void aBoxLowerThanALineShowsNoLineAndKeepsTheTextToCome() {
        ScrollingText box = new ScrollingText(0);
        // Keeps the x, y and width of textRect and sets the height to half a line, so no line
        // fits.
        box.init(AppTHQTemplate.textRect & ~0xFFFFL | lineHeight / 2, ColorPalettes.pastelColors[3],
                AppTHQTemplate.TEXT_FONT, 0);
        box.setText(ScrollingText.getText());
        assertTrue(box.getCursor() != -128);
        assertFalse(ScrollingText.hasMore());
        // Restores the shared box's layout.
        AppTHQTemplate.resetTextLayout();
    }
}
