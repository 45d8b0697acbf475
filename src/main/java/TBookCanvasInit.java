import javax.microedition.lcdui.Canvas;

/**
 * The canvas as the MIDlet drives it; TBookCanvas, TBookN1Canvas and TBookN2Canvas implement it.
 */
public interface TBookCanvasInit {
    // hands the canvas the MIDlet that paints and takes its input
    public void setMidlet(TBookMIDlet midlet);

    /**
     * The Canvas to pass to Display.setCurrent; the canvases here return themselves.
     */
    public Canvas getCanvas();

    /**
     * True when the canvas gets pointer events.
     */
    public boolean isTouchScreen();

    // full screen mode on MIDP 2
    public void setScreenMode(boolean fullScreen);

    // backlight level 0..100, called only when DeviceControl is there
    public void setLight(int level);
}
