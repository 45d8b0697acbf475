/*
 * Exercises each menu screen through the Phone harness. Number keys and menu list indexes open
 * forms, whose items are filled and whose commands are pressed. The results are read back from
 * MIDlet fields, the record store, screen pixels and the recorded platform requests. Each test
 * starts a fresh Phone on the sample book with an empty record store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** The menu and its screens. */
public class MenuTest {
    /**
     * Joins the label and text of every StringItem in order and skips other items, so that a test
     * can search all of a form's text at once.
     */
    static String text(Form f) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < f.size(); i++) {
            if (f.get(i) instanceof StringItem) {
                b.append(f.get(i).getLabel()).append(((StringItem) f.get(i)).getText());
            }
        }
        return b.toString();
    }

    /**
     * Waits for the current form, then fills its text field at index item, and returns the phone
     * so that calls can chain.
     */
    static Phone set(Phone p, int item, String value) throws Exception {
        ((TextField) p.form().get(item)).setString(value);
        return p;
    }

    @Test
    public void menuMapsEntriesAroundLinkAndWebEntries() throws Exception {
        Phone p = new Phone(false).open();
        p.key(Canvas.KEY_STAR);
        Phone.waitFor(() -> p.current() instanceof List);
        List menu = (List) p.current();
        // On the first page, which has a link, the list holds 14 entries, with Web page at 9 and
        // Info at 10.
        assertEquals(14, menu.size());
        assertEquals("Show image", menu.getString(0));
        assertEquals("Web page", menu.getString(9));
        Thread.sleep(450);
        p.command("Cancel").idle();
        assertEquals("Info", p.menu(10).form().getTitle());
        p.command("Close").idle();
        // no link on the third page: no link entry, the list starts with Go to
        p.game(Canvas.DOWN).idle().game(Canvas.DOWN).idle();
        assertEquals(-1, p.get("firstLink"));
        p.game(Canvas.FIRE);
        // Every entry has moved up by one, so Info is at 9 here against 10 on the first page.
        assertEquals("Info", p.menu(9).form().getTitle());
        p.command("Close").idle();
        assertEquals("Go to", p.menu(0).form().getTitle());
    }

    @Test
    public void goToStartEndAndPercent() throws Exception {
        Phone p = new Phone(false).open();
        p.key(Canvas.KEY_NUM1).form();
        p.command("Select").idle();
        assertEquals(2487, p.pos());
        Form go = p.key(Canvas.KEY_NUM1).form();
        ((ChoiceGroup) go.get(0)).setSelectedIndex(3, true);
        set(p, 1, "").command("Select").idle();
        assertEquals(0, p.pos());
        go = p.key(Canvas.KEY_NUM1).form();
        ((ChoiceGroup) go.get(0)).setSelectedIndex(3, true);
        set(p, 1, "250").command("Select").idle();
        int length = (Integer) p.get("textLength");
        // With 250 the page ends on the last char, so position plus pageShift equals textLength -
        // 1.
        assertEquals(length - 1, p.pos() + (Integer) p.get("pageShift"));
    }

    @Test
    public void bookmarksListNewestFirstAndJump() throws Exception {
        Phone p = new Phone(false).open();
        // an empty list has only Cancel
        assertEquals(0, ((ChoiceGroup) p.key(Canvas.KEY_NUM3).form().get(0)).size());
        p.command("Cancel").idle();
        p.game(Canvas.DOWN).idle();
        int second = p.pos();
        assertEquals("Bookmark", p.key(Canvas.KEY_NUM2).form().getTitle());
        p.command("Close").idle().game(Canvas.DOWN).idle();
        p.key(Canvas.KEY_NUM2).form();
        p.command("Close").idle().game(Canvas.UP).idle().game(Canvas.UP).idle();
        // a bookmark at the very start is not listed
        p.key(Canvas.KEY_NUM2).form();
        p.command("Close").idle();
        // Three bookmarks were set (second page, third page, start), but the one at 0 is left out,
        // so two remain, and newest first puts the third page at index 0 and the second page at
        // index 1.
        ChoiceGroup list = (ChoiceGroup) p.key(Canvas.KEY_NUM3).form().get(0);
        assertEquals(2, list.size());
        // Each entry starts with the percent second * 100 / 15845 in integer division, 15845 being
        // the sample book's length as Info reports it; a position of 500 would read "3%, ".
        assertTrue(list.getString(1).startsWith(second * 100 / 15845 + "%, "));
        list.setSelectedIndex(1, true);
        p.command("Select").idle();
        assertEquals(second, p.pos());
    }

    @Test
    public void searchFindsFromStartThenNextAndSaysNotFound() throws Exception {
        Phone p = new Phone(false).open();
        set(p.key(Canvas.KEY_NUM4), 0, "LANTERN").command("OK").idle();
        String text = Phone.text();
        int first = text.toLowerCase().indexOf("lantern");
        // The search ignores case: LANTERN lands on the first "lantern" of the book text.
        assertEquals(first, p.pos());
        p.key(Canvas.KEY_NUM9).idle();
        // Key 9 repeats the search from just after the last hit.
        assertEquals(text.toLowerCase().indexOf("lantern", first + 1), p.pos());
        ((ChoiceGroup) set(p.key(Canvas.KEY_NUM4), 0, "LANTERN").form().get(1)).setSelectedFlags(new boolean[] {false, true});
        p.command("OK");
        Phone.waitFor(() -> "Not found".equals(p.current().getTitle()));
        p.command("Close").idle();
    }

    @Test
    public void settingsSaveAndRedraw() throws Exception {
        Phone p = new Phone(true).open();
        // a cleared spacing field keeps its value, and the rest is still applied
        ((ChoiceGroup) set(set(set(p.key(Canvas.KEY_NUM5), 2, "3"), 3, ""), 4, "").form().get(5)).setSelectedIndex(1, true);
        p.command("OK").idle();
        assertEquals(3, p.get("lineSpacing"));
        assertEquals(0, p.get("charSpacing"));
        assertEquals(0, p.get("fontIndex"));
        // A black pixel at (100, 2) shows that the page was redrawn with the new settings, and
        // readString(16, "") reads back the saved "3".
        assertEquals(0x000000, p.pixel(100, 2));
        assertEquals("3", p.call("readString", 16, ""));
    }

    @Test
    public void autoScrollTurnsPagesAndKeepsIntervalOnBadInput() throws Exception {
        Phone p = new Phone(false).open();
        ((ChoiceGroup) set(p.key(Canvas.KEY_NUM7), 1, "1").form().get(0)).setSelectedIndex(0, true);
        p.command("OK").idle();
        Phone.waitFor(() -> p.pos() > 0);
        set(p.key(Canvas.KEY_NUM7), 1, "0").command("OK");
        // The 0 is not taken, so the interval stays at 1.
        assertEquals(1, p.get("scrollSeconds"));
    }

    @Test
    public void timeShowsDateAndVisits() throws Exception {
        Phone p = new Phone(false).open();
        Form f = p.key(Canvas.KEY_NUM8).form();
        assertEquals("Time", f.getTitle());
        // A first start on an empty store counts one visit.
        assertTrue(text(f).contains("Visits 1 times"));
    }

    @Test
    public void infoShowsLengthAndPosition() throws Exception {
        Phone p = new Phone(false).open();
        assertTrue(text(p.menu(10).form()).contains(" length 15845 chars, at 0 %, time"));
    }

    @Test
    public void helpShowsTitleTextPairs() throws Exception {
        Phone p = new Phone(false).open();
        Form f = p.menu(11).form();
        assertEquals(6, f.size());
        assertEquals("Keys", f.get(5).getLabel());
    }

    @Test
    public void aboutWebCommandRequestsTheSite() throws Exception {
        Phone p = new Phone(false).open();
        // Emptied first, so that the only request in the list is the one the Web command makes.
        Phone.requests.clear();
        assertEquals("About", p.menu(12).form().getTitle());
        p.command("Web");
        assertEquals("http://www.reader.example/", Phone.requests.get(0));
    }

    @Test
    public void webEntryRequestsTheWebPage() throws Exception {
        Phone p = new Phone(false).open();
        Phone.requests.clear();
        p.menu(9);
        Phone.waitFor(() -> Phone.requests.contains("http://www.reader.example/"));
    }

    @Test
    public void exitSavesAndNextStartResumes() throws Exception {
        Phone p = new Phone(false).open();
        // Two pages down and key 0 for the next font; entry 12, on a page without a link, then
        // ends the MIDlet.
        p.game(Canvas.DOWN).idle().game(Canvas.DOWN).idle().key(Canvas.KEY_NUM0).idle();
        int at = p.pos();
        p.menu(12);
        Phone.waitFor(p::ended);
        // keepStore hands over the record store of the ended Phone, so the new start resumes at
        // the same position with font 1 and a second visit.
        Phone q = new Phone(Phone.SUITE, false, true).open();
        assertEquals(at, q.pos());
        assertEquals(1, q.get("fontIndex"));
        assertEquals(2, q.get("visitCount"));
    }

    @Test
    public void lockedBookAsksForItsKey() throws Exception {
        // The locked directory comes first on the classpath, so its resources are found before
        // those of the suite.
        String suite = "src/test/resources/locked" + java.io.File.pathSeparator + Phone.SUITE;
        // No open() here: the password form is up before any page.
        Phone p = new Phone(suite, false, false);
        set(p, 0, "4321");
        assertEquals("Password", p.current().getTitle());
        p.command("Close").idle();
        // After the key 4321 and Close, the MIDlet keeps running and reads 'A' at position 0,
        // while with 1234 below it ends.
        assertEquals('A', p.call("charAt", 0));
        Phone q = new Phone(suite, false, false);
        set(q, 0, "1234").command("Close");
        Phone.waitFor(q::ended);
    }

    @Test
    public void touchBarAndLinkTaps() throws Exception {
        Phone p = new Phone(true).open();
        // Taps on row 210 hit the touch bar: x 150 turns forward, x 100 goes back, x 60 changes
        // the font and x 10 opens the menu.
        p.tap(150, 210).idle();
        int second = p.pos();
        assertTrue(second > 0);
        p.tap(100, 210).idle();
        assertEquals(0, p.pos());
        p.tap(60, 210).idle();
        assertEquals("TFont", p.get("font").getClass().getName());
        Phone.requests.clear();
        // A tap 4 px inside the corner of link item 1 opens that link.
        p.tap((Integer) p.link(1, "x") + 4, (Integer) p.link(1, "y") + 4);
        Phone.waitFor(() -> Phone.requests.contains("http://www.example.com"));
        p.tap(10, 210);
        Phone.waitFor(() -> p.current() instanceof List);
    }

    @Test
    public void failureShowsErrorFormWithExit() throws Exception {
        Phone p = new Phone(false).open();
        java.lang.reflect.Field f = p.midlet.getClass().getDeclaredField("bgColors");
        f.setAccessible(true);
        // After bgColors is set to an empty array, the next page turn leads to an Error form whose
        // Exit command ends the MIDlet.
        f.set(p.midlet, new int[0]);
        p.game(Canvas.DOWN);
        assertEquals("Error", p.form().getTitle());
        p.command("Exit");
        Phone.waitFor(p::ended);
    }
}
