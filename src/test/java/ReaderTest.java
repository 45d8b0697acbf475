/*
 * Checks the page screen end to end on the emulated phone. It covers the splash, page turns both
 * ways, each link type, an oversized framed image, the font cycle, the rotated layout, the text
 * block cache and line measuring. Results come from MIDlet fields, private methods called by
 * reflection, screen pixels, printed output and recorded platform requests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** The page screen: start, pages, links, images, fonts and landscape. */
public class ReaderTest {
    /**
     * The colour that the oversized image test expects at (x + 2, y + 12) from its frame corner.
     */
    static final int GREY = 0x969696;

    @Test
    public void startShowsSplashThenBeginningOfBook() throws Exception {
        Phone p = new Phone(false);
        Phone.waitFor(() -> (Integer) p.get("screenMode") == 2);
        // The splash image is still held at screenMode 2; pound releases it, and the book opens at
        // position 0.
        assertNotNull(p.get("splashImage"));
        p.key(Canvas.KEY_POUND).idle();
        assertNull(p.get("splashImage"));
        assertEquals(0, p.pos());
    }

    @Test
    public void pagesTurnForwardAndBackWithPositionBar() throws Exception {
        Phone p = new Phone(true).open();
        // Read before turning: the start of the next page, which DOWN must land on.
        int second = (Integer) p.get("nextPosition");
        assertEquals(0x00ff00, p.pixel(175, 0));
        assertEquals(0xff0000, p.pixel(175, 150));
        p.game(Canvas.DOWN).idle();
        assertEquals(second, p.pos());
        p.key(Canvas.KEY_POUND).idle();
        // Pound turns a page as DOWN does, and the two UP presses go back through the page starts
        // to 0.
        assertTrue(p.pos() > second);
        p.game(Canvas.UP).idle();
        assertEquals(second, p.pos());
        p.game(Canvas.UP).idle();
        assertEquals(0, p.pos());
    }

    @Test
    public void backWithoutHistoryMeasuresThePageUpward() throws Exception {
        Phone p = new Phone(false).open();
        p.game(Canvas.DOWN).idle().game(Canvas.DOWN).idle();
        int third = p.pos();
        // a new font forgets the page starts
        p.key(Canvas.KEY_NUM0).idle().game(Canvas.UP).idle();
        assertTrue(p.pos() > 0 && p.pos() < third);
        assertEquals(third, p.pos() + (Integer) p.get("pageShift"));
    }

    @Test
    public void everyLinkTypeOpens() throws Exception {
        Phone p = new Phone(false).open();
        Phone.requests.clear();
        p.game(Canvas.FIRE);
        // FIRE on the first link reaches screenMode 10, LEFT there leaves it at 10, and pound
        // brings the page back.
        Phone.waitFor(() -> (Integer) p.get("screenMode") == 10);
        p.game(Canvas.LEFT);
        assertEquals(10, p.get("screenMode"));
        p.key(Canvas.KEY_POUND).idle();
        p.game(Canvas.RIGHT).idle().game(Canvas.FIRE);
        p.game(Canvas.RIGHT).idle().game(Canvas.FIRE);
        p.game(Canvas.RIGHT).idle().game(Canvas.FIRE);
        // The links after the first are opened in turn; the SMS is sent on a thread of its own and
        // shows up only in the printed output.
        Phone.waitFor(() -> Phone.out.toString().contains("SMS to sms://5550100: Hello from the book"));
        p.idle().game(Canvas.RIGHT).idle().game(Canvas.RIGHT).idle().game(Canvas.FIRE);
        // Exactly three platform requests were made, in link order.
        assertEquals(java.util.Arrays.asList("http://www.example.com", "tel:+15550100", "file:///book/readme.txt"), Phone.requests);
        p.game(Canvas.RIGHT).idle().game(Canvas.FIRE);
        Phone.waitFor(() -> (Integer) p.get("screenMode") == 10);
        p.key(Canvas.KEY_POUND).idle().game(Canvas.LEFT).idle().game(Canvas.LEFT).idle().game(Canvas.FIRE).idle();
        // Back over two links, FIRE on that link moves the reading position, here to 4714.
        assertEquals(4714, p.pos());
    }

    @Test
    public void inlineImageLargerThanScreenIsCutWithPlusFrame() throws Exception {
        // pushed to the top of the second page, where the first line has no room for it
        Phone p = new Phone(true).open().game(Canvas.DOWN).idle();
        int x = (Integer) p.link(6, "x") - 3;
        int y = (Integer) p.link(6, "y") - 3;
        assertEquals(GREY, p.pixel(x + 2, y + 12));
        // 400 px wide: cut to the screen less the margin, 166 px, "+" in the top right corner
        assertEquals(0, p.pixel(x + 166 - 8, y + 1));
        assertEquals(0xffffff, p.pixel(x + 166 - 5, y + 5));
    }

    @Test
    public void nextFontRunsThroughBookFontThenTwelveSystemFontsAndRound() throws Exception {
        Phone p = new Phone(false).open();
        assertEquals("TLoadableFont", p.get("font").getClass().getName());
        // Twelve presses of 0 each give a system TFont, and the thirteenth returns to the book's
        // font at fontIndex 0.
        for (int i = 1; i <= 12; i++) {
            p.key(Canvas.KEY_NUM0).idle();
            assertEquals("TFont", p.get("font").getClass().getName());
        }
        p.key(Canvas.KEY_NUM0).idle();
        assertEquals("TLoadableFont", p.get("font").getClass().getName());
        assertEquals(0, p.get("fontIndex"));
    }

    @Test
    public void landscapeDrawsRotatedLinesFromTheRightEdge() throws Exception {
        // from a system font, which cannot turn: the book's font is taken
        Phone p = new Phone(true).open().key(Canvas.KEY_NUM0).idle();
        p.key(Canvas.KEY_NUM5);
        Phone.waitFor(() -> p.current() instanceof Form);
        Form settings = (Form) p.current();
        ((ChoiceGroup) settings.get(0)).setSelectedIndex(0, true);
        p.command("OK").idle();
        assertEquals("TLoadableFont", p.get("font").getClass().getName());
        // position bar along the bottom, over the touch bar
        assertEquals(0xff0000, p.pixel(0, 220 - 34 - 1));
        // the T of the first line, turned: its bar runs down the right edge
        int most = 0;
        // Columns 161 to 174 are scanned and the black pixels in rows 2 to 9 of each are counted;
        // a column dark in at least 6 of those 8 rows is the vertical stroke looked for.
        for (int x = 161; x < 175; x++) {
            int dark = 0;
            for (int y = 2; y < 10; y++) {
                dark += p.pixel(x, y) == 0 ? 1 : 0;
            }
            most = Math.max(most, dark);
        }
        assertTrue(most >= 6);
    }

    @Test
    public void textBlocksAreCachedInFourSlotsAndEndInZero() throws Exception {
        Phone p = new Phone(false).open();
        String text = Phone.text();
        int length = text.length();
        assertEquals(length, p.get("textLength"));
        // Chars at scattered positions, the last one included, must match the joined block files.
        for (int n : new int[] {4095, 4096, 12289, length - 1, 5}) {
            assertEquals(text.charAt(n), p.call("charAt", n));
        }
        // One past the end, charAt gives char 0.
        assertEquals((char) 0, p.call("charAt", length));
    }

    @Test
    public void wordWrapBreaksLinesAfterASpace() throws Exception {
        Phone p = new Phone(false).open();
        int pos = 3000;
        // measureLine gives how many chars from pos fit in width 176; with word wrap on, the last
        // char it takes is a space.
        int wrapped = (Integer) p.call("measureLine", pos, true, 176);
        assertEquals(' ', p.call("charAt", pos + wrapped - 1));
        java.lang.reflect.Field f = p.midlet.getClass().getDeclaredField("wordWrap");
        f.setAccessible(true);
        // With wordWrap off the same width takes more chars.
        f.set(p.midlet, false);
        assertTrue((Integer) p.call("measureLine", pos, true, 176) > wrapped);
    }
}
