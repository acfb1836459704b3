import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.impl.Rectangle;

/**
 * The program as a user has it: started once in MicroEmulator's headless
 * device at 240x320, with its keys, its Resize button, other screens and
 * what its display shows.
 */
final class Phone {

    /** The music's level right after the start. */
    static int startLevel;

    static synchronized void start() {
        // All test classes share one JVM, so the program starts once and stays running.
        if (AppTHQTemplate.screen == null) {
            Headless.main(new String[] {
                "--usesystemclassloader", "--resizableDevice", "240", "320", "AppTHQTemplate" });
            // Taken at once, before the waits below let the fade rise.
            startLevel = ((PlayerFader) AppTHQTemplate.music).level;
            while (!AppTHQTemplate.screen.isShown()) {
                pause(10);
            }
            // Gives the first paint and some loop passes time to run.
            pause(300);
        }
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static void press(int gameAction) {
        // Goes through the screen's key code, so that keyBit maps it back to the same action.
        display().keyPressed(AppTHQTemplate.screen.getKeyCode(gameAction));
    }

    static void release(int gameAction) {
        display().keyReleased(AppTHQTemplate.screen.getKeyCode(gameAction));
    }

    /** Presses and releases a key, then waits for the loop to take it. */
    static void tap(int gameAction) {
        press(gameAction);
        release(gameAction);
        // keysHit keeps a released key until the next pass. 150 ms covers about three 50 ms
        // passes.
        pause(150);
    }

    /** The Resize button: the display takes the new size and is painted. */
    static void resize(int width, int height) {
        DeviceDisplayImpl device = (DeviceDisplayImpl) DeviceFactory.getDevice().getDeviceDisplay();
        device.setDisplayRectangle(new Rectangle(0, 0, width, height));
        display().sizeChanged();
        // The display takes the size first, then repaints at it.
        device.repaint(0, 0, width, height);
        pause(300);
    }

    /** Makes d current, the program's screen or another, and waits until it shows. */
    static void show(Displayable d) {
        display().getDisplay().setCurrent(d);
        // isShown turns false for another screen and true for the program's own.
        while (AppTHQTemplate.screen.isShown() != (d == AppTHQTemplate.screen)) {
            pause(10);
        }
        pause(100);
    }

    static void repaint() {
        AppTHQTemplate.screen.repaint();
        pause(150);
    }

    /** The pixels (RGB) that the display shows in the packed rect, row by row. */
    static int[] pixels(long rect) {
        int w = AppTHQTemplate.rectWidth(rect);
        int h = AppTHQTemplate.rectHeight(rect);
        int[] rgb = new int[w * h];
        DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage()
                .getRGB(rgb, 0, w, (int) (rect >>> 48), (int) (rect >> 32) & 0xFFFF, w, h);
        for (int i = 0; i < rgb.length; i++) {
            // Alpha is dropped, so pixels compare with plain RGB colours.
            rgb[i] &= 0xFFFFFF;
        }
        return rgb;
    }

    /** Where the text box shows text: 1 for a pixel in the text's colour, else 0. */
    static int[] textPixels() {
        int[] rgb = pixels(AppTHQTemplate.textRect);
        for (int i = 0; i < rgb.length; i++) {
            rgb[i] = rgb[i] == ColorPalettes.pastelColors[3] ? 1 : 0;
        }
        return rgb;
    }

    /** Whether the scroll arrow in the icon rect is drawn. */
    static boolean arrowShown(long iconRect) {
        int w = AppTHQTemplate.rectWidth(iconRect);
        // The index is row h/2, column w/2, row by row. With w 10 and h 8 it is 4*10+5 = 45.
        int centre = AppTHQTemplate.rectHeight(iconRect) / 2 * w + w / 2;
        return pixels(iconRect)[centre] == ColorPalettes.rainbowColors[3];
    }

    static void pause(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // An interrupted wait fails the test rather than cutting the wait short.
            throw new RuntimeException(e);
        }
    }
}
