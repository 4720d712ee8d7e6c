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
    int frameWidth;
    int frameHeight;

    int frameStride;
    int frameCount;

    SpriteSheet(String path, int columns, int rows) {
        this.path = path;
        this.frameStride = columns;
        this.frameCount = rows;
    }

    void unload() {
        image = null;
    }

    /**
     * Does nothing if already loaded. A 96 px wide image with 4 columns gives 24 px cells. If
     * loading fails, draw and drawTinted draw nothing.
     */
    void load() {
        if (image != null) {
            return;
        }
        try {
            image = Image.createImage(path);
            frameWidth = image.getWidth() / frameStride;
            frameHeight = image.getHeight() / frameCount;
            imageWidth = image.getWidth();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the current clip. drawTinted intersects with it instead.
     */
    void draw(Graphics g, int tileIndex, int x, int y) {
        if (image == null) {
            return;
        }
        if (x >= 0 && y >= 0) {
            g.setClip(x, y, frameWidth, frameHeight);
        } else {
            // With a negative x or y, the clip starts at 0 and shrinks by the overhang: x = -5
            // with 16 px cells gives width 11.
            int clipX1 = x; int clipX2 = y;
            int clipY1 = frameWidth; int clipY2 = frameHeight;
            if (x < 0) { clipX1 = 0; clipY1 += x; }
            if (y < 0) { clipX2 = 0; clipY2 += y; }
            g.setClip(clipX1, clipX2, clipY1, clipY2);
        }

        // Tiles are numbered row by row. With 4 per row, index 7 is row 1, column 3. The whole
        // image is offset so that cell lands at x,y, and the clip hides the rest.
        int tilesPerRow = imageWidth / frameWidth;
        int row = tileIndex / tilesPerRow;
        int col = tileIndex % tilesPerRow;
        int dx = x - col * frameWidth;
        int dy = y - row * frameHeight;
        g.drawImage(image, dx, dy, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Keeps any clip the caller already set.
     */
    void drawTinted(Graphics g, int tileIndex, int x, int y) {
        if (image == null) {
            return;
        }
        if (x >= 0 && y >= 0) {
            g.clipRect(x, y, frameWidth, frameHeight);
        } else {
            int clipX1 = x; int clipX2 = y;
            int clipY1 = frameWidth; int clipY2 = frameHeight;
            if (x < 0) { clipX1 = 0; clipY1 += x; }
            if (y < 0) { clipX2 = 0; clipY2 += y; }
            g.clipRect(clipX1, clipX2, clipY1, clipY2);
        }

        int tilesPerRow = imageWidth / frameWidth;
        int row = tileIndex / tilesPerRow;
        int col = tileIndex % tilesPerRow;
        int dx = x - col * frameWidth;
        int dy = y - row * frameHeight;
        g.drawImage(image, dx, dy, Graphics.TOP | Graphics.LEFT);
    }

}
