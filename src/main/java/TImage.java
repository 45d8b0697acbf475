/*
 * Draws the image named by a link item in one of two ways: full screen, scrollable with the arrow
 * keys and with a 1/16-scale map in the bottom-left corner, or inline inside text, fitted to the
 * screen and spread over whole text lines. The screen may be turned 90 degrees. setScreen supplies
 * the Graphics, size, alignment and rotation that showImageInText draws with, so it must be called
 * first. loadImage keeps the last item's image, so keyPressed can shift imageX and imageY between
 * redraws and showFullImage draws at those offsets.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class TImage {
    private static final int OFFSET_NONE = 0;

    // image may be drawn rotated
    private boolean rotatable;

    // screen is rotated
    private boolean rotated;

    // screen dimensions
    private int screenWidth,  screenHeight;

    // Graphics object of the display screen
    private Graphics screenGraphics;

    // Image object 
    private Image image;

    // image's current location
    private int imageX,  imageY;

    // scroll step in pixels
    private static final int SCROLL_STEP = 8;

    // margin reserved around image
    private int margin;

    // link item include image
    private TLinkItem currentItem;

    // true if the image was just loaded and must be centered
    private boolean needsCenter;

    // true if image is aligned to the top of its lines
    private boolean alignTop;

    /**
     * rotatable decides whether, on a rotated screen, the image is turned 90 degrees or drawn
     * upright; margin pixels are kept free when fitting an inline image.
     */
    public TImage(boolean rotatable, int margin) {
        this.rotatable = rotatable;
        this.margin = margin;
    }

    // draws a frame around a clipped image with a "+" marker in its corner
    private void drawClippedFrame(int x, int y, int w, int h, int lineHeight) {
        // In the upright layout x,y is the top-left corner and the marker sits top-right; in the
        // rotated layout x is the right edge, so the frame starts at x - w and the marker moves to
        // the bottom-right. The marker is a 10x10 black square with a white plus, drawn only when
        // w exceeds 10.
        screenGraphics.setColor(0x000000);
        if (!rotated) {
            screenGraphics.drawRect(x, y, w, h);
            if (w > 10) {
                int mx = x + w - 9;
                screenGraphics.fillRect(mx, y, 10, 10);
                screenGraphics.setColor(0xffffff);
                screenGraphics.fillRect(mx + 4, y + 2, 2, 6);
                screenGraphics.fillRect(mx + 2, y + 4, 6, 2);
            }
        } else {
            screenGraphics.drawRect(x - w, y, w, h);
            if (w > 10) {
                int mx = x - 9;
                int my = y + h - 9;
                screenGraphics.fillRect(mx, my, 10, 10);
                screenGraphics.setColor(0xffffff);
                screenGraphics.fillRect(mx + 4, my + 2, 2, 6);
                screenGraphics.fillRect(mx + 2, my + 4, 6, 2);
            }
        }
    }

    /**
     * Returns true for each of the four arrows once an image is loaded, even at an edge where
     * nothing moves. w and h are the on-screen sizes, swapped when the image is drawn turned. Each
     * 8-pixel step happens only while that edge is off screen: with a 240-wide screen and a
     * 400-wide image at -80, RIGHT keeps moving until imageX reaches -160.
     */
    public boolean keyPressed(int keyCode, int gameAction) {
        boolean res = false;
        if (image != null) {
            int w = 0;
            int h = 0;
            if (rotated && rotatable) {
                w = image.getHeight();
                h = image.getWidth();
            } else {
                w = image.getWidth();
                h = image.getHeight();
            }
            switch (gameAction) {
                case Canvas.RIGHT:
                    res = true;
                    if (imageX + w > screenWidth) {
                        imageX -= SCROLL_STEP;
                    }
                    break;
                case Canvas.LEFT:
                    res = true;
                    if (imageX < OFFSET_NONE) {
                        imageX += SCROLL_STEP;
                    }
                    break;
                case Canvas.DOWN:
                    res = true;
                    if (imageY + h > screenHeight) {
                        imageY -= SCROLL_STEP;
                    }
                    break;
                case Canvas.UP:
                    res = true;
                    if (imageY < OFFSET_NONE) {
                        imageY += SCROLL_STEP;
                    }
                    break;
                default:
                    break;
            }
        }
        return res;
    }
    // load image from resource, reusing the one of the last loaded item.

    private boolean loadImage(TLinkItem item) {
        // Same object as last time: the kept image is reused and needsCenter is untouched, so a
        // scrolled full-screen view keeps its offset.
        if (currentItem == item) {
            return true;
        }
        try {
            // If loading throws, image, currentItem and needsCenter stay as they were, so the same
            // item is tried again on the next call.
            image = Image.createImage("/" + item.data);
            needsCenter = true;
            if (image == null) {
                return false;
            }
            currentItem = item;
            return true;
        } catch (Exception ex) {

            return false;
        }
    }

    /**
     * Must run before showImageInText, which draws on this Graphics and reads all these values.
     */
    public void setScreen(Graphics g, int screenWidth, int screenHeight, boolean alignTop, boolean screenRotated) {
        this.screenGraphics = g;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        this.alignTop = alignTop;
        this.rotated = screenRotated;
    }
    // show full screen image

    public void showFullImage(Graphics g, TLinkItem item) {
        // The clip size overwrites the stored screen size, which later showImageInText calls also
        // use.
        this.screenWidth = g.getClipWidth();
        this.screenHeight = g.getClipHeight();
        if (loadImage(item)) {
            g.setColor(0xffffff);
            g.fillRect(0, 0, screenWidth, screenHeight);
            // Centering runs once per load: a 400-wide image on a 240-wide screen gives imageX =
            // (240 - 400) >> 1 = -80; later redraws keep the scrolled offset.
            if (needsCenter) {
                if (rotated && rotatable) {
                    imageX = ((screenWidth - image.getHeight()) >> 1);
                    imageY = ((screenHeight - image.getWidth()) >> 1);
                } else {
                    imageX = ((screenWidth - image.getWidth()) >> 1);
                    imageY = ((screenHeight - image.getHeight()) >> 1);
                }
                needsCenter = false;
            }
            if (rotated && rotatable) {
                // TRANS_ROT90 turns the image, so its on-screen width is image.getHeight(), which
                // is why centering and keyPressed swap the sizes.
                g.drawRegion(image, OFFSET_NONE, OFFSET_NONE, image.getWidth(), image.getHeight(), Sprite.TRANS_ROT90, imageX, imageY, Graphics.LEFT | Graphics.TOP);
            } else {
                g.drawImage(image, imageX, imageY, Graphics.LEFT | Graphics.TOP);
            }
            // The map is drawn at 1/16 scale: a green box the size of the image, 2 pixels from the
            // left and 4 above the bottom, and a black box the size of the screen shifted by
            // -imageX/16. With imageX = -80, offsetx = -5 and the black box starts at x = 7; the
            // shift rounds negatives down, so -81 >> 4 gives -6.
            if (rotated && rotatable) {
                int ex = screenWidth >> 4;
                int ey = screenHeight >> 4;
                int areaWidth = image.getHeight() >> 4;
                int areaHeight = image.getWidth() >> 4;
                int offsetx = imageX >> 4;
                int offsety = imageY >> 4;
                g.setColor(0x00ff00);
                g.fillRect(2, screenHeight - areaHeight - 4, areaWidth, areaHeight);
                g.setColor(0x000000);
                g.drawRect(2 - offsetx, screenHeight - areaHeight - 4 - offsety, ex, ey);
            } else {
                int ex = screenWidth >> 4;
                int ey = screenHeight >> 4;
                int areaWidth = image.getWidth() >> 4;
                int areaHeight = image.getHeight() >> 4;
                int offsetx = imageX >> 4;
                int offsety = imageY >> 4;
                g.setColor(0x00ff00);
                g.fillRect(2, screenHeight - areaHeight - 4, areaWidth, areaHeight);
                g.setColor(0x000000);
                g.drawRect(2 - offsetx, screenHeight - areaHeight - 4 - offsety, ex, ey);
            }
        }
    }
    // show image in paragraph, returns the number of text lines it takes.

    public int showImageInText(int x, int y, int lineHeight, TLinkItem item) {
        // Returns how many text lines the image covers, or 0 if it cannot be loaded; lineHeight
        // must be nonzero. There are three layouts: an upright screen, a rotated screen with the
        // image turned, and a rotated screen with the image upright.
        if (loadImage(item)) {
            int line = 0;
            if (!rotated) {
                int w = image.getWidth();
                int h = image.getHeight();
                Image img = image;
                // If the image plus margin does not fit, the box becomes the screen width minus
                // margin, with the height kept in proportion and capped at three lines. With
                // screen 176, margin 8, image 300x200 and lineHeight 20: w = 168, h = 112, capped
                // to 60.
                if (((w + margin) > (screenWidth)) || ((h + margin) > screenHeight)) {
                    w = screenWidth - margin;
                    h = (w * h) / image.getWidth();
                    if (h > (3 * lineHeight)) {
                        h = 3 * lineHeight;
                    }
                    img = Image.createImage(w, h);


                    // The original is drawn unscaled at 0,0, so img holds only its top-left w by h
                    // part, which drawClippedFrame then marks.
                    Graphics g_off = img.getGraphics();
                    g_off.drawImage(image, 0, 0, Graphics.LEFT | Graphics.TOP);
                }
                int dx = 0;
                if (w <= screenWidth) {
                    dx = (screenWidth - w) >> 1;
                }
                // line rounds h up to whole lines, and b0 is half the spare space, which centers
                // the image in its lines: h = 45 with lineHeight 20 gives line = 3 and b0 = (60 -
                // 45) >> 1 = 7.
                line = h / lineHeight;
                if (h % lineHeight > 0) {
                    line++;
                }
                int b0 = (line * lineHeight - h) >> 1;
                // With alignTop, y is the top of the first line. Otherwise y is the top of the
                // last line and the image is raised so its bottom meets that line's bottom, plus
                // b0 when there is room: y = 100 and h = 45 give 100 - (25 + 7) = 68.
                if (alignTop) {
                    if (y + h < screenHeight) {
                        y += b0;
                    }
                } else {
                    if (y - h > lineHeight) {
                        y -= h - lineHeight + b0;
                    } else {
                        y -= h - lineHeight;
                    }
                }
                screenGraphics.drawImage(img, dx, y, Graphics.LEFT | Graphics.TOP);
                // The item's position is stored 3 pixels inside the drawn corner.
                item.x = dx + 3;
                item.y = y + 3;
                if (image != img) {
                    drawClippedFrame(dx, y, w, h, lineHeight);
                }
            } else if (rotatable) {
                // Turned image: its width runs along the screen height, so fitting uses swapped
                // limits, lines run as columns along x, their count comes from h, and x is the
                // right-edge anchor.
                int w = image.getWidth();
                int h = image.getHeight();
                Image img = image;
                if ((w + margin > (screenHeight)) || (h + margin > screenWidth)) {
                    w = screenHeight - margin;
                    h = (w * h) / image.getWidth();
                    if (h > (3 * lineHeight)) {
                        h = 3 * lineHeight;
                    }
                    img = Image.createImage(w, h);
                    Graphics g_off = img.getGraphics();
                    g_off.drawImage(image, 0, 0, Graphics.LEFT | Graphics.TOP);
                }
                int dy = 0;
                if (w <= screenHeight) {
                    dy = (screenHeight - w) >> 1;
                }
                line = h / lineHeight;
                if (h % lineHeight > 0) {
                    line++;
                }
                int b0 = (line * lineHeight - h) >> 1;
                if (alignTop) {
                    if (x - h > lineHeight) {
                        x -= b0;
                    }
                } else {
                    if (x + h < screenWidth) {
                        x += h + b0 - lineHeight;
                    } else {
                        x += h - lineHeight;
                    }
                }
                // After TRANS_ROT90 the region is h wide and w tall, hence the swapped sizes
                // passed to drawClippedFrame.
                screenGraphics.drawRegion(img, OFFSET_NONE, OFFSET_NONE, img.getWidth(), img.getHeight(), Sprite.TRANS_ROT90, x, dy, Graphics.RIGHT | Graphics.TOP);
                item.x = x - 3;
                item.y = dy + 3;
                if (image != img) {
                    drawClippedFrame(x, dy, h, w, lineHeight);
                }
            } else {
                // Upright image on a rotated screen: it is fitted by height with its width capped
                // at three lines, and the line count comes from w because lines run along x.
                int w = image.getWidth();
                int h = image.getHeight();
                Image img = image;
                if ((h + margin) > screenHeight || (w + margin) > (screenWidth)) {
                    h = screenHeight - margin;
                    w = (h * w) / image.getHeight();
                    if (w > 3 * lineHeight) {
                        w = 3 * lineHeight;
                    }
                    img = Image.createImage(w, h);
                    Graphics g_off = img.getGraphics();
                    g_off.drawImage(image, 0, 0, Graphics.LEFT | Graphics.TOP);
                }
                int dy = 0;
                if (h <= screenHeight) {
                    dy = (screenHeight - h) >> 1;
                }
                line = w / lineHeight;
                if (w % lineHeight > 0) {
                    line++;
                }
                int b0 = (line * lineHeight - w) >> 1;
                if (alignTop) {
                    if (x - w > lineHeight) {
                        x -= b0;
                    }
                } else {
                    if (x + w < screenWidth) {
                        x += w + b0 - lineHeight;
                    } else {
                        x += w - lineHeight;
                    }
                }
                screenGraphics.drawImage(img, x, dy, Graphics.RIGHT | Graphics.TOP);
                item.x = x - 3;
                item.y = dy + 3;
                if (image != img) {
                    drawClippedFrame(x, dy, w, h, lineHeight);
                }
            }
            return line;
        }
        return 0;
    }
}
