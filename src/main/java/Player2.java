/*
 * Moves a character one 16-px tile at a time. updateBehavior picks a direction from behavior and
 * the blocking tiles on map layer 1, then finishMove steps either the sprite itself or, through
 * pendingMove, the map scroll until box 1 sits on a 16-px boundary. state holds the pose: 0–3 face
 * down, up, left and right, 4–7 move in those directions, and 100 keeps the last animation
 * playing. The draw methods advance the animation, so they must run each frame, and updateAttack
 * plays an Enemy as an overlay effect while actionTimer is nonzero.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Player2 extends Sprite {

    /**
     * Pixels per step for both the sprite and the map scroll; with 8, crossing a 16-px tile takes
     * two steps.
     */
    public byte speed = 8;

    /**
     * When true, drawing and behavior updates are skipped entirely.
     */
    public boolean stopped;

    /**
     * Nonzero while the attack effect is shown; updateAttack clears it.
     */
    public byte actionTimer;

    /**
     * True from the start of a tile move until finishMove finds box 1 on a 16-px boundary; no new
     * direction is chosen meanwhile.
     */
    public boolean moving;

    /**
     * Tile under box 1 in map coordinates, recomputed by each method that reads it.
     */
    private int tileCol;
    private int tileRow;

    /**
     * Moving state (4–7) recorded when a move ends under a nonzero behavior, so that advanceState
     * can turn state 100 back into the matching facing state.
     */
    private byte savedState;

    public byte state;

    /**
     * 0 lets the character settle into a facing state; 1–4 keep pushing up, down, left or right on
     * every update.
     */
    public byte behavior;

    public Player2(String imgPath, Image img, int x, int y) {
        super(imgPath, img);

        visible = true;

        this.x = x;
        this.y = y;

        this.state = 0;
    }

    public final void drawInMap(Graphics g, TileMap map, byte drawOffset, Image img) {

        if (!stopped) {

            // A shadow is drawn when the map does not have exactly three layers, or when the
            // layer-2 tile under box 1 is 0. Short-circuiting means tileValueAt only runs when
            // there are three layers, so layer index 2 exists.
            if (map.mapData.length == 3 && tileValueAt(map, 2) == 0 || map.mapData.length != 3) {

                g.setColor(75, 77, 82);
                if (getBoxWidth(0) > 5) {
                    g.fillArc(getBoxX(0), getBoxY(0), getBoxWidth(0), getBoxHeight(0), 0, 360);
                }
            }

            // State 100 keeps whatever animation was set last.
            if (state != 100) {
                setAnimation(state);
            }

            nextFrame();
            paint(g, x, y + drawOffset, img);
        }
    }

    /**
     * Same animation and paint steps as drawInMap, but at the given screen point and without a
     * shadow.
     */
    public final void paintAt(Graphics g, int x, int y, Image overlay) {

        if (!stopped) {

            if (state != 100) {
                setAnimation(state);
            }

            nextFrame();

            paint(g, x, y, overlay);
        }
    }

    public final void updateAttack(Graphics g, Enemy effect, TileMap map, boolean attackPressed) {

        if (actionTimer != 0) {

            // Enemy.draw subtracts the scroll again, so adding it here places the effect on screen
            // 16 px above this sprite's draw position.
            effect.draw(g, map, x + map.scrollX, y + map.scrollY - 16, true);
            effect.update();
        }

        // The action ends only on an attack press while the effect is on its last frame.
        // frameIndex is reset so that the animation starts over next time.
        if (attackPressed && actionTimer != 0 && effect.isFinished()) {
            actionTimer = 0;

            effect.frameIndex = 0;
        }
    }

    /**
     * Maps a moving state to its facing state 0–3; any other value gives 0 (facing down).
     */
    private static byte stateToDirection(int state) {
        byte dir = 0;
        switch (state) {
            case 4:
                dir = 0;
                break;

            case 5:
                dir = 1;
                break;

            case 7:
                dir = 3;
                break;

            case 6:
                dir = 2;
                break;
        }
        return dir;
    }

    /**
     * Ends a move: 4–7 become their facing states 0–3, and 100 becomes the facing state of
     * savedState. Facing states are left as they are.
     */
    private void advanceState() {
        switch (state) {
            case 4:
                state = 0;
                break;
            case 5:
                state = 1;
                break;
            case 6:
                state = 2;
                break;
            case 7:
                state = 3;
                break;
            case 100:
                state = stateToDirection(savedState);
                break;
        }
    }

    /**
     * Steps the sprite itself while it is still short of the screen's middle, or while the map
     * cannot scroll further that way. Otherwise the sprite stays put and pendingMove is set (10
     * up, 20 down, 30 left, 40 right), so that TileMap.moveByDirection scrolls the map instead.
     */
    private void moveStep(TileMap map) {

        switch (state) {
            case 4:
                // screenHeight / 32 * 16 is half the screen rounded down to 16 px, so 208 gives
                // 96. The box height is cut the same way, so any box under 32 px adds 0.
                if (y + getHeight() < GameCanvas.screenHeight && map.rows * 16 - map.scrollY <= GameCanvas.screenHeight || y + getBoxHeight(0) / 32 * 16 < GameCanvas.screenHeight / 32 * 16) {
                    y += speed;
                } else {
                    map.pendingMove = 20;
                }
                break;

            case 5:
                if (y > 0 && map.scrollY <= 0 || y + getBoxHeight(0) / 32 * 16 >= GameCanvas.screenHeight / 32 * 16) {
                    y -= speed;
                } else {
                    map.pendingMove = 10;
                }
                break;

            case 6:
                if (x > 0 && map.scrollX <= 0 || x + getBoxWidth(0) / 32 * 16 >= GameCanvas.screenWidth / 32 * 16) {
                    x -= speed;
                } else {
                    map.pendingMove = 30;
                }
                break;

            case 7:
                if (x + 16 < GameCanvas.screenWidth && map.cols * 16 - map.scrollX <= GameCanvas.screenWidth || x + getBoxWidth(0) / 32 * 16 < GameCanvas.screenWidth / 32 * 16) {
                    x += speed;
                } else {
                    map.pendingMove = 40;
                }
                break;
        }
    }

    /**
     * Runs one step of a tile move and applies any pending map scroll, then checks box 1 in map
     * coordinates. If it is off the 8-px grid, the remainder is added to the coordinate; if it is
     * on the 16-px grid, the move ends and pendingMove and moving are cleared.
     */
    private void finishMove(TileMap map) {
        moveStep(map);
        map.moveByDirection(speed, GameCanvas.screenWidth, GameCanvas.screenHeight, false);
        switch (state) {
            case 4:
            case 5:
                int py = getBoxY(1);
                py += map.scrollY;

                // For example, py 21 gives 21 % 8 = 5, so y grows by 5.
                if (py % 8 != 0) {
                    y += py % 8;
                }

                if (py % 16 == 0) {
                    // Behavior 0 settles into the facing state at once. Other behaviors park in
                    // 100 with the moving state saved, and updateBehavior may start the next move
                    // on the following update.
                    if (behavior == 0) {
                        advanceState();
                    } else {
                        savedState = state;
                        state = 100;
                    }
                    map.pendingMove = 0;
                    moving = false;
                }
                break;

            case 6:
            case 7:
                int px = getBoxX(1);
                px += map.scrollX;

                if (px % 8 != 0) {
                    x += px % 8;
                }

                if (px % 16 == 0) {
                    if (behavior == 0) {
                        advanceState();
                    } else {
                        savedState = state;
                        state = 100;
                    }
                    map.pendingMove = 0;
                    moving = false;
                    break;
                }
                break;
        }
    }

    /**
     * Returns the given layer's value under box 1 and refreshes tileRow and tileCol. Each index is
     * the box position plus scroll, divided by 16, so x 40 with scrollX 24 gives column 4.
     */
    private int tileValueAt(TileMap map, int layer) {
        tileRow = (getBoxY(1) + map.scrollY) / 16;
        tileCol = (getBoxX(1) + map.scrollX) / 16;

        return map.mapData[layer][tileRow][tileCol];
    }

    /**
     * Returns the tile next to the one under box 1, in the facing or moving direction. It returns
     * 0 at the map edge and for states outside 0–7, such as 100.
     */
    public final int tileAhead(TileMap map, int layer) {
        tileRow = (getBoxY(1) + map.scrollY) / 16;
        tileCol = (getBoxX(1) + map.scrollX) / 16;

        switch (state) {
            case 5:
            case 1:
                if (tileRow > 0) {
                    return map.mapData[layer][tileRow - 1][tileCol];
                }
                break;
            case 4:
            case 0:
                if (tileRow < map.rows - 1) {
                    return map.mapData[layer][tileRow + 1][tileCol];
                }
                break;
            case 6:
            case 2:
                if (tileCol > 0) {
                    return map.mapData[layer][tileRow][tileCol - 1];
                }
                break;
            case 7:
            case 3:
                if (tileCol < map.cols - 1) {
                    return map.mapData[layer][tileRow][tileCol + 1];
                }
        }
        return 0;
    }

    /**
     * A behavior of 1–4 starts a move in its direction when no move is under way and the
     * neighbouring layer-1 tile is not 1, or whenever isCollidable is false. When blocked, it only
     * switches to that moving state and does not set moving. Actual movement happens only through
     * finishMove below.
     */
    public final void updateBehavior(TileMap map, boolean isCollidable) {

        if (!stopped) {

            tileRow = (getBoxY(1) + map.scrollY) / 16;
            tileCol = (getBoxX(1) + map.scrollX) / 16;

            switch (behavior) {

                case 0:
                    if (state == 100) {
                        advanceState();
                    }
                    break;

                case 1:
                    // Upward moves also need tileRow above 2, so with collisions on, the top two
                    // rows are never entered.
                    if ((tileRow > 2 && map.mapData[1][tileRow - 1][tileCol] != 1 || !isCollidable) && !moving) {
                        state = 5;
                        moving = true;
                    }

                    if (tileRow <= 2 || map.mapData[1][tileRow - 1][tileCol] == 1 && isCollidable) {
                        if (!moving) {
                            state = 5;
                        }
                    }
                    break;

                case 2:
                    if ((tileRow < map.rows - 1 && map.mapData[1][tileRow + 1][tileCol] != 1 || !isCollidable) && !moving) {
                        state = 4;
                        moving = true;
                    }

                    if (tileRow >= map.rows - 1 || map.mapData[1][tileRow + 1][tileCol] == 1 && isCollidable) {
                        if (!moving) {
                            state = 4;
                        }
                    }
                    break;

                case 3:
                    if ((tileCol > 0 && map.mapData[1][tileRow][tileCol - 1] != 1 || !isCollidable) && !moving) {
                        state = 6;
                        moving = true;
                    }

                    if (tileCol <= 0 || map.mapData[1][tileRow][tileCol - 1] == 1 && isCollidable) {
                        if (!moving) {
                            state = 6;
                        }
                    }
                    break;

                case 4:
                    if ((tileCol < map.cols - 1 && map.mapData[1][tileRow][tileCol + 1] != 1 || !isCollidable) && !moving) {
                        state = 7;
                        moving = true;
                    }

                    if (tileCol >= map.cols - 1 || map.mapData[1][tileRow][tileCol + 1] == 1 && isCollidable) {
                        if (!moving) {
                            state = 7;
                        }
                    }
                    break;
            }

            // A move in progress continues even if behavior has changed. Otherwise, behavior 0
            // settles any moving state into its facing state.
            if (moving) {
                finishMove(map);
            } else if (behavior == 0) {
                advanceState();
            }
        }
    }

    /**
     * Tests the whole sprite frame rather than its collision boxes, yet still returns false for a
     * hidden sprite or one with no boxes.
     */
    public final boolean overlaps(int areaX, int areaY, int areaWidth, int areaHeight) {

        if (!visible) {
            return false;
        }
        if (getBoxCount() == 0) {
            return false;
        }

        return Sprite.intersects(x, y, getWidth(), getHeight(), areaX, areaY, areaWidth, areaHeight);
    }
}
