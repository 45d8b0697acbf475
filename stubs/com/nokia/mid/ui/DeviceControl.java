/*
 * Stand-in for the phone's Nokia UI API (DeviceControl): there is no backlight here, so
 * setLights prints each new level it is given to standard output.
 */
package com.nokia.mid.ui;

public class DeviceControl {
    private static int level = -1;

    public static void setLights(int num, int level) {
        // The change test ignores num.
        if (level != DeviceControl.level) {
            DeviceControl.level = level;
            System.out.println("Lights " + num + ": " + level);
        }
    }
}
