/*
 * Draws and animates a sprite whose position is in map pixels, turning it into screen pixels by
 * subtracting the map's scroll. It also tests its boxes against a player's box 1, which is in
 * screen pixels and so gets the scroll added before the test.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Enemy extends Sprite {

    public byte frame;

    public Enemy(String imgPath, Image img) {
        super(imgPath, img);
    }

    public final void draw(Graphics g, TileMap map, int x, int y, boolean drawShadow) {

        this.x = x;
        this.y = y;

        g.setColor(35, 37, 42);
        // The shadow is an ellipse filling box 0, and it is skipped when that box is 5 px wide or
        // less.
        if (getBoxCount() > 0 && drawShadow) {

            if (getBoxWidth(0) > 5) {
                g.fillArc(getBoxX(0) - map.scrollX, getBoxY(0) - map.scrollY, getBoxWidth(0), getBoxHeight(0), 0, 360);
            }
        }
        setAnimation(frame);
        paint(g, x - map.scrollX, y - map.scrollY, null);
    }

    public final void update() {
        nextFrame();
    }

    /**
     * True once frameIndex reaches the last frame index.
     */
    public final boolean isFinished() {

        if (frameIndex == getFrameCount() - 1) {
            return true;
        }
        return false;
    }

    /**
     * Only the player's box 1 is tested, and only when it is wider than 5 px.
     */
    public final boolean collidesWith(int index, Player2 player, TileMap map) {
        if (player.getBoxWidth(1) > 5) {
            if (Sprite.intersects(getBoxX(index), getBoxY(index), getBoxWidth(index), getBoxHeight(index), player.getBoxX(1) + map.scrollX, player.getBoxY(1) + map.scrollY, player.getBoxWidth(1), player.getBoxHeight(1))) {
                return true;
            }
        }
        return false;
    }
}
