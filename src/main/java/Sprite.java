import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base of every animated sprite. The resource named in the constructor is a TextTable of numbers:
 * the animation count, then for each animation its frame count, and for each frame the cell's x, y,
 * width and height in the sheet, its active value, its box count and each box's x, y, width and
 * height relative to the sprite's position. Box 0 is the ground shadow, box 1 the attack or contact
 * box and box 2 the body.
 */
public class Sprite {

    /** Horizontal position in pixels. */
    public int x;

    /** Vertical position in pixels. */
    public int y;

    /** Player2.overlaps answers false while this is unset. */
    public boolean visible;

    /** Frame shown within the current animation. */
    public int frameIndex;

    public Image image;

    private final int[] data;

    /** Start of each frame's record in data, by animation and frame. */
    private final int[][] frames;

    private int animation;

    public Sprite(String name, Image image) {
        this.image = image;
        data = GameCanvas.table(name);
        frames = new int[data[0]][];
        int at = 1;
        for (int a = 0; a < frames.length; a++) {
            frames[a] = new int[data[at++]];
            for (int f = 0; f < frames[a].length; f++) {
                frames[a][f] = at;
                at += 6 + data[at + 5] * 4;
            }
        }
    }

    private int frame() {
        return frames[animation][frameIndex];
    }

    /** A new animation starts at frame 0; the one already playing goes on. */
    public final void setAnimation(int a) {
        if (a != animation) {
            animation = a;
            frameIndex = 0;
        }
    }

    /** One frame on, and back to frame 0 after the last. */
    public final void nextFrame() {
        if (++frameIndex >= getFrameCount()) {
            frameIndex = 0;
        }
    }

    /** Draws the current frame at x, y, cut from img, or from the own sheet when img is null. */
    public final void paint(Graphics g, int x, int y, Image img) {
        int f = frame();
        g.drawRegion(img != null ? img : image, data[f], data[f + 1], data[f + 2], data[f + 3], 0, x, y, Graphics.LEFT | Graphics.TOP);
    }

    public final int getWidth() {
        return data[frame() + 2];
    }

    public final int getHeight() {
        return data[frame() + 3];
    }

    public final int getFrameCount() {
        return frames[animation].length;
    }

    /** The current frame's active value from the data: an effect hits only while it is above 0. */
    public final int getActiveFrame() {
        return data[frame() + 4];
    }

    public final int getBoxCount() {
        return data[frame() + 5];
    }

    public final int getBoxX(int i) {
        return x + data[frame() + 6 + i * 4];
    }

    public final int getBoxY(int i) {
        return y + data[frame() + 7 + i * 4];
    }

    public final int getBoxWidth(int i) {
        return data[frame() + 8 + i * 4];
    }

    public final int getBoxHeight(int i) {
        return data[frame() + 9 + i * 4];
    }

    /** True when the rectangles share an area; an empty one shares none. */
    public static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return Math.min(x1 + w1, x2 + w2) > Math.max(x1, x2) && Math.min(y1 + h1, y2 + h2) > Math.max(y1, y2);
    }
}
