import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * The canvas of phones without DeviceControl: hands paint, keys and pointer to the MIDlet.
 */
public class TBookCanvas extends Canvas implements TBookCanvasInit, Runnable {
    protected TBookMIDlet midlet;

    private boolean fullScreen;

    public void setMidlet(TBookMIDlet midlet) {
        this.midlet = midlet;
    }

    public Canvas getCanvas() {
        return this;
    }

    public boolean isTouchScreen() {
        return hasPointerEvents();
    }

    // the MIDlet asks from within paint; the mode is switched after that paint, in run
    public void setScreenMode(boolean fullScreen) {
        // Only the last mode asked before run is applied; each call queues one more run, and every
        // run sets the stored mode.
        this.fullScreen = fullScreen;
        Display.getDisplay(midlet).callSerially(this);
    }

    public void run() {
        setFullScreenMode(fullScreen);
    }

    // no backlight control on this canvas
    public void setLight(int level) {
    }

    protected void paint(Graphics g) {
        midlet.paint(g);
    }

    protected void keyPressed(int keyCode) {
        // The MIDlet gets the raw key code and its game action, so number keys and game keys both
        // reach it.
        midlet.keyPressed(keyCode, gameAction(this, keyCode));
    }

    protected void pointerPressed(int x, int y) {
        midlet.pointerPressed(x, y);
    }

    protected void pointerDragged(int x, int y) {
        midlet.pointerDragged(x, y);
    }

    // the game action of a key, 0 for a key that has none
    static int gameAction(Canvas canvas, int keyCode) {
        // getGameAction throws IllegalArgumentException for a key code it does not know; catching
        // it gives 0, and the key still reaches the MIDlet.
        try {
            return canvas.getGameAction(keyCode);
        } catch (Exception e) {
            return 0;
        }
    }
}
