/**
 * Holds one link parsed from a string whose first character selects its kind and whose remaining
 * characters are the link's data, plus the on-screen spot where the link was last placed.
 */
public class TLinkItem {
    public static final int IMAGE_OBJECT = 10;

    public static final int TABLEOFCONTENT = 6;

    public static final int FILE = 7;

    public static final int LABEL = 5;

    public static final int SMS = 4;

    public static final int PHONE = 3;

    public static final int URL = 2;

    public static final int IMAGE = 1;

    public static final int UNKNOWN = 0;

    public String data;

    private int extra;

    public int type;

    // location of link on screen
    public int x,  y;

    /**
     * Case matters, so 'i' and 'I' differ; an unknown first character leaves UNKNOWN but is still
     * dropped, and "lintro" gives LABEL with data "intro". An empty string throws.
     */
    public TLinkItem(String data) {
        this.data = data.substring(1, data.length());
        type = UNKNOWN;
        switch (data.charAt(0)) {
            case 'i':
                type = IMAGE;
                break;
            case 'h':
                type = URL;
                break;
            case 'p':
                type = PHONE;
                break;
            case 's':
                type = SMS;
                break;
            case 'l':
                type = LABEL;
                break;
            case 'f':
                type = FILE;
                break;
            case 'I':
                type = IMAGE_OBJECT;
                break;
            case 'T':
                type = TABLEOFCONTENT;
                break;
            default:
                break;
        }
    }

    /**
     * Gives text such as "link 2: x=5,y=7; " followed by the data.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("link ").append(type).append(": x=").append(x).append(',').append("y=").append(y).append("; ").append(data);
        return sb.toString();
    }

    /**
     * Sets the screen position, which showImageInText also writes, and extra, which is assigned
     * only here.
     */
    public void update(int x, int y, int extra) {
        this.x = x;
        this.y = y;
        this.extra = extra;
    }
}
