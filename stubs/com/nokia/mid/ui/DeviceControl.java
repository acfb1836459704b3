package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia UI API's DeviceControl, which no registry serves:
 * in place of the phone's backlight it keeps the level it was given.
 */
public final class DeviceControl {

    /** The level last set, as the phone's light would show it. */
    public static int lights;

    public static void setLights(int num, int level) {
        // num is ignored here, unlike Nokia's setLights, which acts on light num only.
        lights = level;
    }
}
