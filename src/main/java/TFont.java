import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TFont {
    // font parameter table, three entries per font:
    /* 
     * [0] - font face
     * [1] - font style
     * [2] - font size
     */
    private int[] fontParams = {
        Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL,
        Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL,
        Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM,
        Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM,
        Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE,
        Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE,
        Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL,
        Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL,
        Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM,
        Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM,
        Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE,
        Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE
    };

    // Font object
    private Font font;

    // index of font in fontParams table
    private int fontIndex;

    // flag indicates screen rotation
    protected boolean screenRotateEn;

    /**
     * Creates an instance of the TFont object using the given entry
     * of the font parameter table.
     * @param fontID 
     */
    public TFont(int fontID) {
        init(fontID);

    }

    /**
     * Uses entry 0 of the table: system face, plain style, small size.
     */
    public TFont() {
        init(0);
    }

    private void init(int index) {
        this.fontIndex = index;
        // Each table entry spans three ints, so entry N starts at N*3. Entry 3 reads slots 9..11:
        // system face, bold, medium size. An index outside 0..11 throws
        // ArrayIndexOutOfBoundsException.
        int no = fontIndex * 3;
        font = Font.getFont(fontParams[no], fontParams[no + 1], fontParams[no + 2]);

    }

    public int drawChar(Graphics g, int x, int y, char ch) {
        // Control characters below code 32 are neither drawn nor measured, so they advance the pen
        // by zero.
        if (ch < 32) {
            return 0;
        }
        // The font is set on every call because the Graphics object is shared and other code may
        // have changed its font.
        g.setFont(font);
        g.drawChar(ch, x, y, Graphics.TOP | Graphics.LEFT);
        return (font.charWidth(ch));
    }

    public int getCharHeight() {

        return font.getHeight();


    }

    public int getCharWidth(char ch) {
        return font.charWidth(ch);
    }

    public void setScreenRotate(boolean rotated) {
        screenRotateEn = rotated;
    }
}
