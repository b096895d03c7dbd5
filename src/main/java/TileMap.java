/*
 * Holds a multi-layer grid of byte tile values read from a resource and draws it in two ways.
 * drawLayer paints the visible tiles straight from the tileset. A wrap-around back buffer, two
 * tiles larger than the view rounded up to whole tiles, is kept current by redrawing only the
 * column or row that scrolls in, and paintView copies it to the screen in up to four pieces.
 * loadMap must run first, because it sets the size, data and tileset and, when asked, fills the
 * buffer. Two scroll positions are kept, scrollX/scrollY for drawLayer and callers and
 * offsetX/offsetY for the buffer, and moveByDirection moves both from the pendingMove code a
 * caller sets.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {

    /**
     * Buffer size in pixels: the view rounded up to whole tiles, plus margin. A 176x180 view with
     * 16-px tiles gives 208x224, which is 13 columns by 14 rows.
     */
    private final int bufferWidth;
    private final int bufferHeight;
    private final int bufferCols;
    private final int bufferRows;

    private final int viewWidth;
    private final int viewHeight;
    /**
     * Two tiles of slack: the buffer's left or top column is only replaced once the offset has
     * moved this far past it.
     */
    private final int margin;

    public int tileSize;

    private Image buffer;
    private Graphics bufferGraphics;

    /**
     * Number of tiles across the tileset image, used to turn a 1-based tile value into its source
     * cell.
     */
    private int tilesPerRow;

    public int cols;
    public int rows;
    
    private int maxScrollX;
    private int maxScrollY;

    /**
     * Buffer scroll in map pixels, which scrollBy keeps between 0 and maxScrollX/maxScrollY.
     */
    public int offsetX;
    public int offsetY;

    /**
     * Map pixel of the first column and row held in the buffer; reloadTiles moves it one tileSize
     * at a time.
     */
    public int loadedX;
    public int loadedY;

    public Image tileset;
    /**
     * Indexed [layer][row][col]. Value 0 is skipped by drawLayer, and value 1 on layer 1 blocks
     * Player2.
     */
    public byte[][][] mapData;

    /**
     * Layer drawn into the back buffer.
     */
    public byte layer = 0;

    /**
     * Scroll request read by moveByDirection: 10 up, 20 down, 30 left, 40 right; any other value
     * does nothing.
     */
    public byte pendingMove;

    public int scrollX;
    public int scrollY;
    /**
     * Increment used when loadMap replays the scroll to rebuild the buffer.
     */
    public int step;

    public TileMap(int viewWidth, int viewHeight, int tileSize, int step) {
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        this.step = step;
        this.tileSize = tileSize;

        margin = 2 * tileSize;

        // These loops round each view dimension up to a multiple of tileSize.
        int w = 0;
        for (; w < this.viewWidth; w += tileSize) {
        }
        bufferWidth = margin + w;

        int h = 0;
        for (; h < this.viewHeight; h += tileSize) {
        }
        bufferHeight = margin + h;

        bufferCols = bufferWidth / tileSize;
        bufferRows = bufferHeight / tileSize;
    }

    private void updateBounds() {
        // Largest offset that still keeps the view inside the map. It stays 0 when the map is
        // smaller than the view, which then does not scroll along that axis.
        maxScrollX = Math.max(0, cols * tileSize - viewWidth);
        maxScrollY = Math.max(0, rows * tileSize - viewHeight);
        renderBuffer();
    }

    /**
     * Source position of a tile's cell in the tileset: value v sits at column (v-1) % tilesPerRow
     * and row (v-1) / tilesPerRow. With 8 per row and 16-px tiles, v = 10 gives (16, 16). Cells
     * outside the map use the tileset's top-left cell.
     */
    private int tileOffsetX(int row, int col) {
        return row < rows && col < cols ? (mapData[layer][row][col] - 1) % tilesPerRow * tileSize : 0;
    }

    private int tileOffsetY(int row, int col) {
        return row < rows && col < cols ? (mapData[layer][row][col] - 1) / tilesPerRow * tileSize : 0;
    }

    /**
     * Draws the buffer's tiles starting from map tile (0,0). Each tile is drawn by clipping to its
     * cell and drawing the whole tileset, shifted so that the wanted cell lands inside the clip.
     */
    private void renderBuffer() {
        bufferGraphics.setColor(0);
        bufferGraphics.fillRect(0, 0, cols * tileSize, rows * tileSize);

        int row = 0;
        int col = 0;
        int uOffset = 0;
        int vOffset = 0;
        int regX = 0;
        int regY = 0;

        for (; row < bufferRows; ++row) {
            for (col = 0; col < bufferCols; ++col) {
                uOffset = tileOffsetX(row, col);
                vOffset = tileOffsetY(row, col);

                regX = col * tileSize;
                regY = row * tileSize;

                bufferGraphics.setClip(regX, regY, tileSize, tileSize);
                bufferGraphics.drawImage(tileset, regX - uOffset, regY - vOffset, 0);
            }
        }
    }

    /**
     * Copies the wrap-around buffer to the view. The part from the offset to the buffer's end goes
     * first, and the wrapped start of the buffer fills the rest. For example, bufferWidth 208,
     * offsetX 250 and viewWidth 176 give a 166-px piece starting at x 42 and a 10-px piece
     * starting at x 0.
     */
    public final void paintView(Graphics g, int viewX, int viewY, int newLayer) {
        // A new layer only affects tiles drawn into the buffer from now on; tiles already there
        // stay as they are.
        if (layer != newLayer) {
            layer = (byte) newLayer;
        }

        int horizontalOffset = offsetX % bufferWidth;
        int verticalOffset = offsetY % bufferHeight;

        int rightRegionWidth = bufferWidth - horizontalOffset;
        int bottomRegionHeight = bufferHeight - verticalOffset;

        // This clip bounds all four pieces, because drawTransformed with transform 0 draws the
        // whole buffer image.
        g.setClip(viewX, viewY, viewWidth, viewHeight);

        // bottom‑right
        drawRegion(g, buffer,
                horizontalOffset, verticalOffset,
                rightRegionWidth, bottomRegionHeight,
                0, viewX, viewY, 0);

        // bottom‑left
        drawRegion(g, buffer,
                0, verticalOffset,
                viewWidth - rightRegionWidth, bottomRegionHeight,
                0, viewX + rightRegionWidth, viewY, 0);

        // top‑right
        drawRegion(g, buffer,
                horizontalOffset, 0,
                rightRegionWidth, viewHeight - bottomRegionHeight,
                0, viewX, viewY + bottomRegionHeight, 0);

        // top‑left
        drawRegion(g, buffer,
                0, 0,
                viewWidth - rightRegionWidth, viewHeight - bottomRegionHeight,
                0, viewX + rightRegionWidth, viewY + bottomRegionHeight, 0);
    }

    /**
     * Moves the buffer offset. A move that takes either axis below 0 is dropped. A move past a
     * maximum clamps that axis and returns without redrawing tiles, leaving the other axis
     * unchanged.
     */
    private void scrollBy(int incU, int incV) {
        int newOffsetX = incU + offsetX;
        int newOffsetY = incV + offsetY;

        if (newOffsetX < 0 || newOffsetY < 0) {
            return;
        }
        if (newOffsetX > maxScrollX) {
            offsetX = maxScrollX;
            return;
        }
        if (newOffsetY > maxScrollY) {
            offsetY = maxScrollY;
            return;
        }

        reloadTiles(newOffsetX, newOffsetY);
    }

    /**
     * Skips pieces with no area and caps each piece at the view size before drawing.
     */
    private void drawRegion(Graphics g, Image img, int srcX, int srcY, int regionWidth, int regionHeight, int transform, int destX, int destY, int anchor) {
        if (regionWidth <= 0 || regionHeight <= 0) {
            return;
        }
        int pw = regionWidth > viewWidth ? viewWidth : regionWidth;
        int ph = regionHeight > viewHeight ? viewHeight : regionHeight;

        drawTransformed(g, img, srcX, srcY, pw, ph, transform, destX, destY);
    }

    /**
     * Draws a region of src with one of eight flips or rotations, so that the transformed region's
     * corner lands on (destX, destY). Transform 0 draws the whole image in one call and relies on
     * the caller's clip. The others copy pixel by pixel, each time setting a 1x1 clip and drawing
     * the whole image shifted so the wanted source pixel falls inside it. The clip is restored
     * afterwards in every case.
     */
    private static void drawTransformed(Graphics g, Image src, int regionX, int regionY, int regionW, int regionH, int transform, int destX, int destY) {
        int oldClipX = g.getClipX();
        int oldClipY = g.getClipY();
        int oldClipW = g.getClipWidth();
        int oldClipH = g.getClipHeight();

        int tmpX = 0;
        int tmpY = 0;

        int srcW = src.getWidth();
        int srcH = src.getHeight();

        // tmpX/tmpY give the region's corner in the transformed image: 1 flips vertically, 2 flips
        // horizontally, 3 does both, and 4–7 also swap x and y.
        switch (transform) {
            case 0:
                g.drawImage(src, destX - regionX, destY - regionY, Graphics.LEFT | Graphics.TOP);
                g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
                return;

            case 1:
                tmpX = regionX;
                tmpY = srcH - (regionY + regionH);
                break;

            case 2:
                tmpX = srcW - (regionX + regionW);
                tmpY = regionY;
                break;

            case 3:
                tmpX = srcW - (regionX + regionW);
                tmpY = srcH - (regionY + regionH);
                break;

            case 4:
                tmpX = regionY;
                tmpY = regionX;
                break;

            case 5:
                tmpX = srcH - (regionY + regionH);
                tmpY = regionX;
                break;

            case 6:
                tmpX = regionY;
                tmpY = srcW - (regionX + regionW);
                break;

            case 7:
                tmpX = srcH - (regionY + regionH);
                tmpY = srcW - (regionX + regionW);
                break;
        }

        int outX = destX - tmpX;
        int outY = destY - tmpY;

        // outClipW and outClipH hold the clip's right and bottom edges, not its size.
        int outClipX = g.getClipX();
        int outClipY = g.getClipY();
        int outClipW = g.getClipX() + g.getClipWidth();
        int outClipH = g.getClipY() + g.getClipHeight();

        // transforms with bit 4 set swap the axes
        int dstW, dstH;
        if ((transform & 4) != 0) {
            dstW = srcH;
            dstH = srcW;
        } else {
            dstW = srcW;
            dstH = srcH;
        }

        // Only pixels of the transformed image inside the clip are visited. For example, a clip of
        // 0..176 with outX -10 and dstW 200 gives startX 10, copyX 0, endX 190 and copyW 200 - 10
        // - 14 = 176.
        int startX = Math.max(0, outClipX - outX);
        int startY = Math.max(0, outClipY - outY);

        int copyX = Math.max(outClipX, outX);
        int copyY = Math.max(outClipY, outY);

        int endX = outX + dstW;
        int endY = outY + dstH;

        int copyW = dstW - startX;
        int copyH = dstH - startY;

        copyW -= Math.max(0, endX - outClipW);
        copyH -= Math.max(0, endY - outClipH);

        int srcPixelX = 0;
        int srcPixelY = 0;
        int dstPixelX;
        int dstPixelY;

        for (int j = 0; j < copyH; ++j) {
            for (int i = 0; i < copyW; ++i) {
                dstPixelX = copyX + i;
                dstPixelY = copyY + j;

                // Maps each destination pixel back to its source pixel for the chosen transform.
                switch (transform) {
                    case 1:
                        srcPixelX = startX + i;
                        srcPixelY = srcH - 1 - j - startY;
                        break;

                    case 2:
                        srcPixelX = srcW - 1 - i - startX;
                        srcPixelY = startY + j;
                        break;

                    case 3:
                        srcPixelX = srcW - 1 - i - startX;
                        srcPixelY = srcH - 1 - j - startY;
                        break;

                    case 4:
                        srcPixelX = startY + j;
                        srcPixelY = startX + i;
                        break;

                    case 5:
                        srcPixelX = startY + j;
                        srcPixelY = dstW - 1 - i - startX;
                        break;

                    case 6:
                        srcPixelX = dstH - 1 - j - startY;
                        srcPixelY = startX + i;
                        break;

                    case 7:
                        srcPixelX = dstH - 1 - j - startY;
                        srcPixelY = dstW - 1 - i - startX;
                        break;
                }

                g.setClip(dstPixelX, dstPixelY, 1, 1);
                g.drawImage(src, dstPixelX - srcPixelX, dstPixelY - srcPixelY, Graphics.LEFT | Graphics.TOP);
            }
        }

        g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
    }

    /**
     * Stores the new offsets and, if they have moved past the loaded range, redraws at most one
     * column and one row into the buffer slots they replace. Because the buffer wraps, a new right
     * column lands in the slot of the left column it replaces: loadedX % bufferWidth equals
     * (loadedX + bufferWidth) % bufferWidth.
     */
    private void reloadTiles(int newOffsetX, int newOffsetY) {
        offsetX = newOffsetX;
        offsetY = newOffsetY;

        int col;
        int row;

        // The right edge column is the first map column not yet in the buffer. Past the map's last
        // column, nothing is drawn and loadedX stays where it is.
        if (newOffsetX > loadedX + margin && (col = rightEdgeColumn()) < cols) {
            drawTileColumn(col, tileRowIndex(), rowsToBottom(), pixelOffsetX(), pixelOffsetY());
            loadedX += tileSize;
        }

        // When scrolling back, loadedX moves first, so the column redrawn is the new first column.
        if (newOffsetX < loadedX) {
            loadedX -= tileSize;
            drawTileColumn(tileColumnIndex(), tileRowIndex(), rowsToBottom(), pixelOffsetX(), pixelOffsetY());
        }

        if (newOffsetY > loadedY + margin && (row = bottomEdgeRow()) < rows) {
            drawTileRow(tileColumnIndex(), row, columnsToRight(), pixelOffsetX(), pixelOffsetY());
            loadedY += tileSize;
        }

        if (newOffsetY < loadedY) {
            loadedY -= tileSize;
            drawTileRow(tileColumnIndex(), tileRowIndex(), columnsToRight(), pixelOffsetX(), pixelOffsetY());
        }
    }

    // Redraws one tile column into the wrap-around buffer; rows past rowsLeft wrap to the top.
    private void drawTileColumn(int col, int row, int rowsLeft, int destX, int startY) {
        if (GameCanvas.checkKey7()) {
            return;
        }
        int uOffset;
        int vOffset;
        int destY;

        // With bufferHeight 208, 16-px tiles and loadedY 48, startY is 48 and rowsLeft is 10. The
        // first 10 rows of the column then fill y 48–192, and the last 3 wrap to y 0–32.
        for (int i = 0; i < rowsLeft; ++i) {
            uOffset = tileOffsetX(row + i, col);
            vOffset = tileOffsetY(row + i, col);

            destY = i * tileSize + startY;

            bufferGraphics.setClip(destX, destY, tileSize, tileSize);
            bufferGraphics.drawImage(tileset, destX - uOffset, destY - vOffset, 0);
        }

        for (int i = rowsLeft; i < bufferRows; ++i) {
            uOffset = tileOffsetX(row + i, col);
            vOffset = tileOffsetY(row + i, col);

            destY = (i - rowsLeft) * tileSize;

            bufferGraphics.setClip(destX, destY, tileSize, tileSize);
            bufferGraphics.drawImage(tileset, destX - uOffset, destY - vOffset, 0);
        }
    }

    // Redraws one tile row into the wrap-around buffer; columns past colsLeft wrap to the left.
    private void drawTileRow(int col, int row, int colsLeft, int startX, int destY) {

        int uOffset;
        int vOffset;
        int destX;

        for (int i = 0; i < colsLeft; ++i) {
            uOffset = tileOffsetX(row, col + i);
            vOffset = tileOffsetY(row, col + i);

            destX = i * tileSize + startX;

            bufferGraphics.setClip(destX, destY, tileSize, tileSize);
            bufferGraphics.drawImage(tileset, destX - uOffset, destY - vOffset, 0);
        }

        // This second pass wraps the remaining columns to x 0 onward.
        for (int i = colsLeft; i < bufferCols; ++i) {
            uOffset = tileOffsetX(row, col + i);
            vOffset = tileOffsetY(row, col + i);

            destX = (i - colsLeft) * tileSize;

            bufferGraphics.setClip(destX, destY, tileSize, tileSize);
            bufferGraphics.drawImage(tileset, destX - uOffset, destY - vOffset, 0);
        }
    }

    /**
     * These helpers derive from loadedX/loadedY: the first loaded tile index, its slot in the
     * buffer, the first tile past the buffer, and how many tiles fit before the buffer's end.
     */
    private int tileColumnIndex() {
        return loadedX / tileSize;
    }

    private int tileRowIndex() {
        return loadedY / tileSize;
    }

    private int pixelOffsetX() {
        return loadedX % bufferWidth;
    }

    private int pixelOffsetY() {
        return loadedY % bufferHeight;
    }

    private int rightEdgeColumn() {
        return (loadedX + bufferWidth) / tileSize;
    }

    private int bottomEdgeRow() {
        return (loadedY + bufferHeight) / tileSize;
    }

    private int rowsToBottom() {
        return (bufferHeight - loadedY % bufferHeight) / tileSize;
    }

    private int columnsToRight() {
        return (bufferWidth - loadedX % bufferWidth) / tileSize;
    }

    /**
     * Replays the scroll from the start with one scrollBy per step, so scrollX 40 with step 8
     * makes five calls that move the offset by 40.
     */
    private void loadAllColumns() {
        for (int col = 0; col < scrollX; col += step) {
            scrollBy(step, 0);
        }
    }

    private void loadAllRows() {
        for (int row = 0; row < scrollY; row += step) {
            scrollBy(0, step);
        }
    }

    /**
     * Reads a 2-byte header (columns, then rows), then rows*cols*layerCount tile bytes stored
     * layer by layer and row by row.
     */
    public final void loadMap(String mapFile, Image tilesetImg, int layerCount, boolean generateBackBuffer) {
        rows = 0;
        cols = 0;
        mapData = null;
        tileset = null;

        try {
            InputStream inputStream = GameCanvas.loadResource(this.getClass(), "/" + mapFile);
            DataInputStream dis = new DataInputStream(inputStream);

            byte[] header = new byte[2];
            dis.readFully(header);
            cols = header[0];
            rows = header[1];

            int dataSize = rows * cols * layerCount;

            // Bytes are stored from index 2, and the indexing below skips those first two.
            byte[] tiles = new byte[dataSize + 2];

            dis.readFully(tiles, 2, rows * cols * layerCount);

            mapData = new byte[layerCount][rows][cols];

            byte lay;
            int row, col;

            for (lay = 0; lay < layerCount; ++lay) {
                for (row = 0; row < rows; ++row) {
                    for (col = 0; col < cols; ++col) {
                        // Layer-major, then row-major: with 10 columns and 8 rows, layer 1, row 2,
                        // column 3 is at 2 + 3 + 20 + 80 = 105.
                        mapData[lay][row][col] = tiles[2 + col + row * cols + lay * (cols * rows)];
                    }
                }
            }

            // tileset was cleared above, so this assigns the tileset whenever an image is passed.
            if (tileset == null && tilesetImg != null) {
                tileset = tilesetImg;
                tilesPerRow = tileset.getWidth() / tileSize;
            }

            dis.close();
            System.gc();
        } catch (Exception e) {
            System.out.println("map.load");
        }

        // The buffer image is created once and reused by later loads. It is then redrawn from tile
        // (0,0) and brought to the current scrollX/scrollY by replaying the scroll.
        if (generateBackBuffer) {
            if (buffer == null) {
                buffer = Image.createImage(bufferWidth, bufferHeight);
            }
            if (bufferGraphics == null) {
                bufferGraphics = buffer.getGraphics();
            }

            updateBounds();
            loadAllColumns();
            loadAllRows();
        }
    }

    /**
     * Draws the visible tiles of one layer directly, at screen offset (offsetX, offsetY); these
     * parameters shadow the fields. One extra column and row cover partly shown tiles, except when
     * the scroll is at the map's far edge or the map is exactly the view size. For example, 16-px
     * tiles, viewWidth 176 and scrollX 8 draw columns 0 through 11.
     */
    public final void drawLayer(Graphics g, int offsetX, int offsetY, int layerIndex) {
        int yMax = 1;
        int xMax = 1;

        if (scrollX == cols * tileSize - viewWidth || cols * tileSize - viewWidth == 0) {
            xMax = 0;
        }
        if (scrollY == rows * tileSize - viewHeight || rows * tileSize - viewHeight == 0) {
            yMax = 0;
        }

        for (int y = scrollY / tileSize; y < (scrollY + viewHeight) / tileSize + yMax; ++y) {
            for (int x = scrollX / tileSize; x < (scrollX + viewWidth) / tileSize + xMax; ++x) {
                // Cells outside the map and cells with value 0 are skipped.
                if (y < 0 || x < 0 || y >= rows || x >= cols || mapData[layerIndex][y][x] == 0) {
                    continue;
                }
                g.setClip(x * tileSize - scrollX + offsetX, y * tileSize - scrollY + offsetY, tileSize, tileSize);
                if (tileset != null) {
                    g.drawImage(tileset, x * tileSize - scrollX + offsetX - (mapData[layerIndex][y][x] - 1) % tilesPerRow * tileSize, y * tileSize - scrollY + offsetY - (mapData[layerIndex][y][x] - 1) / tilesPerRow * tileSize, 0);
                }
            }
        }
        // The clip is left at the view rectangle at (0,0), whatever offsets were passed.
        g.setClip(0, 0, viewWidth, viewHeight);
    }

    /**
     * Applies pendingMove to both scroll pairs, and pendingMove itself is not cleared here.
     * scrollX/scrollY change only while the view stays inside the map, keeping a gap of speed px
     * when shouldReload is set. scrollBy is always called and applies its own limits. For example,
     * with 20 rows of 16 px, yMax 208 and scrollY 104: 320 - 104 = 216 > 208, so scrollY becomes
     * 112, and the next call stops there.
     */
    public final void moveByDirection(int speed, int xMax, int yMax, boolean shouldReload) {
        int margin = 0;

        if (shouldReload) {
            margin = speed;
        }

        switch (pendingMove) {
            case 10:
                if (scrollY > 0 + margin) {
                    scrollY -= speed;
                }
                scrollBy(0, -speed);
                break;

            case 20:
                if (rows * tileSize - scrollY - margin > yMax) {
                    scrollY += speed;
                }
                scrollBy(0, speed);
                break;

            case 30:
                if (scrollX > 0 + margin) {
                    scrollX -= speed;
                }
                scrollBy(-speed, 0);
                break;

            case 40:
                if (cols * tileSize - scrollX - margin > xMax) {
                    scrollX += speed;
                }
                scrollBy(speed, 0);
                break;
        }
    }
}
