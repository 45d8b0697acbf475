import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A bitmap font packed into the suite: /font<n>.png holds the glyphs in one row, /font<n>.dat
 * the height, first char, count and each glyph's width as ints. With the screen rotated each
 * glyph is drawn turned 90 degrees clockwise, its advance running down the screen.
 */
public class TLoadableFont extends TFont {
    // alpha of the glyph row, drawn in the colour set on the Graphics
    private int[] alpha;

    private int rowWidth;

    // glyph row of each colour drawn so far
    private Hashtable tints = new Hashtable();

    private int height;

    private int firstChar;

    // width and x offset in the glyph row of each char
    private int[] widths;

    private int[] offsets;

    public TLoadableFont(int fontID) {
        try {
            Image glyphs = Image.createImage("/font" + fontID + ".png");
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/font" + fontID + ".dat"));
            height = in.readInt();
            firstChar = in.readInt();
            int n = in.readInt();
            widths = new int[n];
            offsets = new int[n];
            // Glyphs sit side by side in the row; widths 5, 3, 7 give offsets 0, 5, 8.
            int x = 0;
            for (int i = 0; i < n; i++) {
                widths[i] = in.readInt();
                offsets[i] = x;
                x += widths[i];
            }
            in.close();
            rowWidth = glyphs.getWidth();
            // Holds the full ARGB of the row; tinted uses only its alpha byte.
            alpha = new int[rowWidth * height];
            glyphs.getRGB(alpha, 0, rowWidth, 0, 0, rowWidth, height);
        } catch (Exception e) {
            // With a missing or broken resource the font holds no chars: glyph returns -1 for
            // every char, so drawChar and getCharWidth give 0.
            widths = new int[0];
        }
    }

    // index of the glyph of ch, -1 for a char the font does not hold
    private int glyph(char ch) {
        int i = ch - firstChar;
        if (i < 0 || i >= widths.length) {
            return -1;
        }
        return i;
    }

    private Image tinted(int color) {
        // One image per colour, kept for the font's life; text in a few colours builds only a few
        // images.
        Integer key = new Integer(color);
        Image img = (Image) tints.get(key);
        if (img == null) {
            int[] rgb = new int[alpha.length];
            for (int i = 0; i < rgb.length; i++) {
                // Keeps each pixel's alpha and puts the colour in its RGB: alpha 0x80 with colour
                // 0x123456 gives 0x80123456.
                rgb[i] = (alpha[i] & 0xff000000) | (color & 0xffffff);
            }
            img = Image.createRGBImage(rgb, rowWidth, height, true);
            tints.put(key, img);
        }
        return img;
    }

    public int drawChar(Graphics g, int x, int y, char ch) {
        int i = glyph(ch);
        // Chars below 32 and zero width glyphs draw nothing and advance 0.
        if (ch < 32 || i < 0 || widths[i] == 0) {
            return 0;
        }
        Image glyphs = tinted(g.getColor());
        // Turned, the glyph is height wide and widths[i] tall, so the width returned moves the pen
        // down the screen.
        if (screenRotateEn) {
            // the line lies from x - height to x
            g.drawRegion(glyphs, offsets[i], 0, widths[i], height, Sprite.TRANS_ROT90, x - height, y, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawRegion(glyphs, offsets[i], 0, widths[i], height, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
        }
        return widths[i];
    }

    public int getCharHeight() {
        return height;
    }

    public int getCharWidth(char ch) {
        int i = glyph(ch);
        if (i < 0) {
            return 0;
        }
        return widths[i];
    }
}
