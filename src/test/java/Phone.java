/*
 * Starts the reader MIDlet inside MicroEmulator without a window and gives the tests handles on
 * it. Keys, game actions, taps and commands go in through the display access, and each is followed
 * by a wait on the event thread. MIDlet fields and private methods are reached by reflection, and
 * waitFor polls a condition for up to 10 s. Console output and platform requests collect in static
 * fields shared by every Phone, and the record store of the last start is kept so that a later
 * start can reuse it.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/** Runs the reader in MicroEmulator in-process, set up the way org.microemu.app.Headless does. */
class Phone {
    static final String SUITE = "target/classes";
    /**
     * Every URL passed to platformRequest, in order; tests empty it before the request they check.
     */
    static final List<String> requests = new Vector<>();
    /**
     * Receives all of System.out through the static block below, so that tests can look for lines
     * the MIDlet or its libraries print.
     */
    static final ByteArrayOutputStream out = new ByteArrayOutputStream();
    /**
     * The record store manager of the most recent start, handed to the next Phone when keepStore
     * is set.
     */
    private static RecordStoreManager store;

    final MIDlet midlet;
    final DisplayAccess display;
    /**
     * One display component serves all Phones, so pixel reads the screen of whichever phone drew
     * last.
     */
    private static final DisplayComponent component = new NoUiDisplayComponent();

    static {
        System.setOut(new PrintStream(out, true));
    }

    /** A first start of the sample book with an empty record store, on a MIDP-1 or MIDP-2 phone. */
    Phone(boolean midp2) throws Exception {
        this(SUITE, midp2, false);
    }

    Phone(String appClasspath, boolean midp2, boolean keepStore) throws Exception {
        // Set before the MIDlet is made, so that it sees a MIDP-1.0 or MIDP-2.0 profile; LightTest
        // shows that the canvas it picks depends on this.
        System.setProperty("microedition.profiles", midp2 ? "MIDP-2.0" : "MIDP-1.0");
        EmulatorContext context = new EmulatorContext() {
            InputMethod input = new J2SEInputMethod();
            DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return component; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fonts; }
            // Loads through the running MIDlet's class, so resources come from the app classpath
            // given below.
            public InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }
            public boolean platformRequest(String url) {
                requests.add(url);
                // Returning false tells the MIDlet that it need not exit for the request to go
                // through.
                return false;
            }
        };
        Common common = new Common(context);
        // Asks for a memory record store, the given classpath and TBookMIDlet as the MIDlet to
        // run, on the default device.
        common.initParams(new Vector<>(Arrays.asList("--rms", "memory", "--appclasspath", appClasspath, "TBookMIDlet")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        if (keepStore) {
            common.setRecordStoreManager(store);
        }
        // Taken after the optional swap, so it holds the manager this start uses, whether reused
        // or new.
        store = common.getRecordStoreManager();
        common.initMIDlet(true);
        midlet = MIDletBridge.getCurrentMIDlet();
        display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** Starts and waits for the first page, a key ending the splash. */
    Phone open() throws Exception {
        // screenMode 2 is the mode in which the splash is shown; pound ends the splash and idle
        // waits for the first page.
        waitFor(() -> (Integer) get("screenMode") == 2);
        key(Canvas.KEY_POUND);
        return idle();
    }

    Object get(String name) throws Exception {
        Field f = midlet.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(midlet);
    }

    int pos() throws Exception {
        return (Integer) get("position");
    }

    /**
     * Takes the first declared method with that name and argument count; invoke unboxes boxed
     * arguments such as an Integer into int parameters.
     */
    Object call(String name, Object... args) throws Exception {
        for (Method m : midlet.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(midlet, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** A field of the link item i: x, y, data or type. */
    Object link(int i, String field) throws Exception {
        // Takes element i of the MIDlet's links array, then the public field of that item by name.
        Object item = java.lang.reflect.Array.get(get("links"), i);
        return item.getClass().getField(field).get(item);
    }

    Canvas canvas() throws Exception {
        return (Canvas) get("canvas");
    }

    Displayable current() {
        return display.getCurrent();
    }

    /** Presses a key by its code; game presses the key of a game action. */
    Phone key(int code) throws Exception {
        display.keyPressed(code);
        return settle();
    }

    /** Waits until the emulator's event thread has handled what came before. */
    Phone settle() throws Exception {
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        // A runnable queued behind earlier events runs only after them, so the latch opens once
        // those have been handled; after 2 s the wait returns anyway.
        display.getDisplay().callSerially(done::countDown);
        done.await(2, java.util.concurrent.TimeUnit.SECONDS);
        return this;
    }

    Phone game(int action) throws Exception {
        // The key code comes from the canvas, so the same action works on both the MIDP 1 and the
        // MIDP 2 canvas.
        return key(canvas().getKeyCode(action));
    }

    Phone tap(int x, int y) throws Exception {
        display.pointerPressed(x, y);
        return settle();
    }

    /** The sample book's text, read from its block files. */
    static String text() throws Exception {
        StringBuilder b = new StringBuilder();
        for (int n = 0; n < 4; n++) {
            // Each block file holds big-endian 16-bit chars, read with readChar until no bytes
            // remain, and the four files are joined in order.
            java.io.DataInputStream in = new java.io.DataInputStream(new java.io.FileInputStream("src/main/resources/book" + n + ".dat"));
            while (in.available() > 0) {
                b.append(in.readChar());
            }
            in.close();
        }
        return b.toString();
    }

    /** Opens the menu with * and runs the entry at this index of its list. */
    Phone menu(int index) throws Exception {
        key(Canvas.KEY_STAR);
        waitFor(() -> current() instanceof javax.microedition.lcdui.List);
        Thread.sleep(450);
        ((javax.microedition.lcdui.List) current()).setSelectedIndex(index, true);
        return command("Action");
    }

    /** Waits for a form and returns it. */
    javax.microedition.lcdui.Form form() throws Exception {
        waitFor(() -> current() instanceof javax.microedition.lcdui.Form);
        return (javax.microedition.lcdui.Form) current();
    }

    boolean ended() {
        return MIDletBridge.getCurrentMIDlet() != midlet;
    }

    /** Presses the command of the current screen that has this label. */
    Phone command(String label) throws Exception {
        Displayable d = current();
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        // The command list is read through the non-public getCommands; the first command with the
        // label is pressed, and settle waits for it to be handled.
        for (Object c : (Vector<?>) m.invoke(d)) {
            if (((Command) c).getLabel().equals(label)) {
                display.commandAction((Command) c, d);
                return settle();
            }
        }
        throw new AssertionError("no command " + label + " on " + d);
    }

    /** Waits until the page is on screen and the worker has nothing queued. */
    Phone idle() throws Exception {
        // Both action counters must be 0 and screenMode 3, so no page work is still under way when
        // a test goes on.
        waitFor(() -> current() == canvas() && (Boolean) get("running") && (Integer) get("queuedAction") == 0
                && (Integer) get("pendingAction") == 0 && (Integer) get("screenMode") == 3);
        return this;
    }

    /** A pixel of the phone's screen, 0xRRGGBB; the canvas is full screen on MIDP 2. */
    int pixel(int x, int y) {
        // The mask drops the alpha byte, so results compare with plain RGB values such as
        // 0xff0000.
        return ((BufferedImage) ((J2SEMutableImage) component.getDisplayImage()).getImage()).getRGB(x, y) & 0xffffff;
    }

    static void waitFor(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        // A condition that throws ends the wait at once with its exception; otherwise it is
        // checked every 20 ms until the 10 s deadline.
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }
}
