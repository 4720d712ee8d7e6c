import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A single image split into a columns-by-rows grid of equal cells, loaded on demand.
 */
class SpriteSheet {

    private String path;
    private Image image;
    private int imageWidth;
    int cellWidth;
    int cellHeight;

    int columns;
    int rows;

    SpriteSheet(String path, int columns, int rows) {
        this.path = path;
        this.columns = columns;
        this.rows = rows;
    }

    void unload() {
        image = null;
    }

    /**
     * Does nothing if already loaded. A 96 px wide image with 4 columns gives 24 px cells. If
     * loading fails, the cell sizes stay 0 and drawing divides by zero.
     */
    void load() {
        if (image != null) {
            return;
        }
        try {
            image = Image.createImage(path);
            cellWidth = image.getWidth() / columns;
            cellHeight = image.getHeight() / rows;
            imageWidth = image.getWidth();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the current clip. drawTileClipped intersects with it instead.
     */
    void drawTile(Graphics g, int tileIndex, int x, int y) {
        if (x >= 0 && y >= 0) {
            g.setClip(x, y, cellWidth, cellHeight);
        } else {
            // With a negative x or y, the clip starts at 0 and shrinks by the overhang: x = -5
            // with 16 px cells gives width 11.
            int clipX1 = x; int clipX2 = y;
            int clipY1 = cellWidth; int clipY2 = cellHeight;
            if (x < 0) { clipX1 = 0; clipY1 += x; }
            if (y < 0) { clipX2 = 0; clipY2 += y; }
            g.setClip(clipX1, clipX2, clipY1, clipY2);
        }

        // Tiles are numbered row by row. With 4 per row, index 7 is row 1, column 3. The whole
        // image is offset so that cell lands at x,y, and the clip hides the rest.
        int tilesPerRow = imageWidth / cellWidth;
        int row = tileIndex / tilesPerRow;
        int col = tileIndex % tilesPerRow;
        int dx = x - col * cellWidth;
        int dy = y - row * cellHeight;
        g.drawImage(image, dx, dy, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Keeps any clip the caller already set.
     */
    void drawTileClipped(Graphics g, int tileIndex, int x, int y) {
        if (x >= 0 && y >= 0) {
            g.clipRect(x, y, cellWidth, cellHeight);
        } else {
            int clipX1 = x; int clipX2 = y;
            int clipY1 = cellWidth; int clipY2 = cellHeight;
            if (x < 0) { clipX1 = 0; clipY1 += x; }
            if (y < 0) { clipX2 = 0; clipY2 += y; }
            g.clipRect(clipX1, clipX2, clipY1, clipY2);
        }

        int tilesPerRow = imageWidth / cellWidth;
        int row = tileIndex / tilesPerRow;
        int col = tileIndex % tilesPerRow;
        int dx = x - col * cellWidth;
        int dy = y - row * cellHeight;
        g.drawImage(image, dx, dy, Graphics.TOP | Graphics.LEFT);
    }

}
