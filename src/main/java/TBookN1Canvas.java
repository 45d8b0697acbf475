import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

/**
 * The canvas of MIDP 1 phones with the Nokia UI API: a full screen canvas that sets the
 * backlight and hands paint, keys and pointer to the MIDlet.
 */
public class TBookN1Canvas extends FullCanvas implements TBookCanvasInit {
    /**
     * Set through setMidlet before the canvas is shown; paint and input use it with no null check.
     */
    private TBookMIDlet midlet;

    public void setMidlet(TBookMIDlet midlet) {
        this.midlet = midlet;
    }

    public Canvas getCanvas() {
        return this;
    }

    public boolean isTouchScreen() {
        return hasPointerEvents();
    }

    // a FullCanvas is always full screen
    public void setScreenMode(boolean fullScreen) {
    }

    public void setLight(int level) {
        // Light 0 is the display backlight in the Nokia UI API; the level goes straight through.
        DeviceControl.setLights(0, level);
    }

    protected void paint(Graphics g) {
        midlet.paint(g);
    }

    protected void keyPressed(int keyCode) {
        // Uses the same lookup as TBookCanvas, so a key with no game action gives 0 here too.
        midlet.keyPressed(keyCode, TBookCanvas.gameAction(this, keyCode));
    }

    protected void pointerPressed(int x, int y) {
        midlet.pointerPressed(x, y);
    }

    protected void pointerDragged(int x, int y) {
        midlet.pointerDragged(x, y);
    }
}
