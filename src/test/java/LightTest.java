/*
 * Checks the backlight form on the emulated phone. The canvas class the MIDlet picks shows which
 * canvas runs, the printed lights lines show each level set, and readString shows what the form
 * saved.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;

import org.junit.Test;

/** The backlight, with and without the Nokia UI API. */
public class LightTest {
    /**
     * The suite classes plus an extra classes directory; with both on the path the MIDlet picks
     * TBookN2Canvas on MIDP 2 and TBookN1Canvas on MIDP 1, as the first two tests check.
     */
    static final String WITH_NOKIA = Phone.SUITE + File.pathSeparator + "target/stubs-classes";

    /**
     * Key 6 opens the form, item 0 takes the mode index and item 1 the level, and idle waits until
     * the page is back after OK.
     */
    static void lights(Phone p, int mode, int level) throws Exception {
        Form f = p.key(Canvas.KEY_NUM6).form();
        ((ChoiceGroup) f.get(0)).setSelectedIndex(mode, true);
        ((Gauge) f.get(1)).setValue(level);
        p.command("OK").idle();
    }

    @Test
    public void lightFormSetsTheBacklightFromTheIdleLoop() throws Exception {
        // Emptied so that a lights line printed by an earlier test cannot satisfy the waits below.
        Phone.out.reset();
        Phone p = new Phone(WITH_NOKIA, true, false).open();
        assertEquals("TBookN2Canvas", p.canvas().getClass().getName());
        Phone.waitFor(() -> Phone.out.toString().contains("Lights 0: 100"));
        lights(p, 0, 40);
        Phone.waitFor(() -> Phone.out.toString().contains("Lights 0: 0"));
        assertEquals("0", p.call("readString", 12, ""));
        assertEquals("40", p.call("readString", 13, ""));
        // on for 10 s after the last key
        lights(p, 2, 40);
        Phone.waitFor(() -> Phone.out.toString().contains("Lights 0: 40"));
    }

    @Test
    public void midp1PhoneReadsOnTheFullCanvas() throws Exception {
        Phone p = new Phone(WITH_NOKIA, false, false).open();
        assertEquals("TBookN1Canvas", p.canvas().getClass().getName());
        p.game(Canvas.DOWN).idle();
        assertTrue(p.pos() > 0);
    }

    @Test
    public void withoutTheApiLightShowsANote() throws Exception {
        Phone p = new Phone(false).open();
        assertEquals("Light control is not available on this phone.", p.key(Canvas.KEY_NUM6).form().get(0).getLabel());
    }
}
