import com.nokia.mid.ui.DeviceControl;

/**
 * The canvas of MIDP 2 phones with the Nokia DeviceControl API: sets the backlight.
 */
public class TBookN2Canvas extends TBookCanvas {
    /**
     * Screen mode and input come from TBookCanvas; only the backlight is added.
     */
    public void setLight(int level) {
        DeviceControl.setLights(0, level);
    }
}
