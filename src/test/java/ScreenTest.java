/*
 * Drives the headless phone to check the screen. At start it checks the portrait layout and the
 * text with its arrows. It then checks the switch to landscape and back, and the backlight timing
 * after a key. Last, it checks that the clock stops while the screen is hidden or the MIDlet is
 * paused.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import com.nokia.mid.ui.DeviceControl;

/** Jobs 1, 3, 4 and 5: the screen at start, resized, its backlight, hidden and shown. */
public class ScreenTest {

    @BeforeClass
    public static void start() {
        Phone.start();
    }

    private static int sum(int[] a) {
        int n = 0;
        for (int i = 0; i < a.length; i++) {
            n += a[i];
        }
        return n;
    }

    @Test
    public void startShowsTheTextBoxFromTheStartOfTheText() {
        assertEquals(240, AppTHQTemplate.screen.getWidth());
        assertEquals(320, AppTHQTemplate.screen.getHeight());
        assertFalse(ScreenLayout.landscape);
        // The text is reset so the box shows from its start, whatever earlier tests scrolled.
        AppTHQTemplate.resetTextLayout();
        Phone.repaint();
        // More than 1000 pixels in the text colour means the box holds text.
        assertTrue(sum(Phone.textPixels()) > 1000);
        assertFalse(Phone.arrowShown(ScreenLayout.scrollUpIconRect));
        assertTrue(Phone.arrowShown(ScreenLayout.scrollDownIconRect));
    }

    @Test
    public void resizeTakesTheOtherLayoutAndBack() {
        String text = ScrollingText.getText();
        // Kept to compare against after the two resizes.
        Image portrait = AppTHQTemplate.layoutCache;
        long portraitText = AppTHQTemplate.textRect;

        Phone.resize(320, 240);
        assertTrue(ScreenLayout.landscape);
        assertEquals(320, ScreenSize.screenWidth);
        assertEquals(240, AppTHQTemplate.layoutCache.getHeight());
        assertEquals(320, AppTHQTemplate.layoutCache.getWidth());
        assertTrue(AppTHQTemplate.rectWidth(AppTHQTemplate.textRect) > AppTHQTemplate.rectWidth(portraitText));
        assertSame(text, ScrollingText.getText());

        Phone.resize(240, 320);
        assertFalse(ScreenLayout.landscape);
        assertEquals(320, ScreenSize.screenHeight);
        // Coming back builds a new cache image rather than reusing the portrait one, while the
        // text rect comes back equal.
        assertNotSame(portrait, AppTHQTemplate.layoutCache);
        assertEquals(240, AppTHQTemplate.layoutCache.getWidth());
        assertEquals(portraitText, AppTHQTemplate.textRect);
        assertSame(text, ScrollingText.getText());
    }

    @Test
    public void backlightStaysOnForAMinuteAfterAKey() {
        Phone.tap(Canvas.LEFT);
        // The waits below aim at clock times measured from this press.
        int pressed = AppTHQTemplate.currentTime();
        DeviceControl.lights = 0;
        // Right after the key, a repaint sets no light level.
        Phone.repaint();
        assertEquals(0, DeviceControl.lights);

        // Waits until 5000 ms of clock time past the press; the repaint then sets the light to
        // 100.
        Phone.pause(pressed + 5000 - AppTHQTemplate.currentTime());
        Phone.repaint();
        assertEquals(100, DeviceControl.lights);

        DeviceControl.lights = 0;
        // A minute past the press, a repaint no longer sets it, so the cleared value stays.
        Phone.pause(pressed + 60000 - AppTHQTemplate.currentTime());
        Phone.repaint();
        assertEquals(0, DeviceControl.lights);
    }

    @Test
    public void theClockStandsStillWhileHidden() {
        Phone.show(new Form("Other"));
        int hidden = AppTHQTemplate.currentTime();
        Phone.pause(300);
        // Time is frozen while the screen is hidden.
        assertEquals(hidden, AppTHQTemplate.currentTime());
        Phone.show(AppTHQTemplate.screen);
        int shown = AppTHQTemplate.currentTime();
        // The 300 ms spent hidden were not counted.
        assertTrue(shown - hidden < 300);
        Phone.pause(100);
        assertTrue(AppTHQTemplate.currentTime() > shown);

        // paused as a MIDlet, then started again: the screen hides and shows once more
        MIDletAccess midlet = MIDletBridge.getMIDletAccess();
        // pauseApp stops the clock as hiding does, and startApp finds the screen current and calls
        // onShow. Only the 200 ms after the restart should count, so under 500 of the 500 ms
        // waited.
        midlet.pauseApp();
        hidden = AppTHQTemplate.currentTime();
        Phone.pause(300);
        try {
            midlet.startApp();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        Phone.pause(200);
        assertTrue(AppTHQTemplate.currentTime() - hidden < 500);
    }
}
