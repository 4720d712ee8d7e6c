/*
 * Cuts one image into a grid of equal cells and draws a single cell at a screen position by
 * clipping to the cell and offsetting the whole image. load must run before drawing, because it
 * sets the cell size from the image size and the columns and rows. unload drops the image, so the
 * next load reads it again.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class SpriteSheet {

    private String path;
    private Image image;
    private int imageWidth;
    int frameWidth;
    int frameHeight;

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
     * loading fails, draw and drawClipped draw nothing.
     */
    void load() {
        if (image != null) {
            return;
        }
        try {
            image = Image.createImage(path);
            frameWidth = image.getWidth() / columns;
            frameHeight = image.getHeight() / rows;
            imageWidth = image.getWidth();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the current clip. drawClipped intersects with it instead.
     */
    void draw(Graphics g, int tileIndex, int x, int y) {
        if (image == null) {
            return;
        }
        if (x >= 0 && y >= 0) {
            g.setClip(x, y, frameWidth, frameHeight);
        } else {
            // Clips off the part of the cell above or to the left of the origin: an x of -5 with
            // 24 px cells gives a clip at 0 that is 19 px wide.
            int clipX = x; int clipY = y;
            int clipWidth = frameWidth; int clipHeight = frameHeight;
            if (x < 0) { clipX = 0; clipWidth += x; }
            if (y < 0) { clipY = 0; clipHeight += y; }
            g.setClip(clipX, clipY, clipWidth, clipHeight);
        }

        // Cells are numbered row by row. With 24 px cells and 4 cells per row, tileIndex 5 is row
        // 1, column 1, so the image is drawn 24 px left of x and 24 px above y.
        int tilesPerRow = imageWidth / frameWidth;
        int row = tileIndex / tilesPerRow;
        int col = tileIndex % tilesPerRow;
        int dx = x - col * frameWidth;
        int dy = y - row * frameHeight;
        g.drawImage(image, dx, dy, Graphics.TOP | Graphics.LEFT);
    }

    void drawClipped(Graphics g, int tileIndex, int x, int y) {
        if (image == null) {
            return;
        }
        if (x >= 0 && y >= 0) {
            g.clipRect(x, y, frameWidth, frameHeight);
        } else {
            int clipX = x; int clipY = y;
            int clipWidth = frameWidth; int clipHeight = frameHeight;
            if (x < 0) { clipX = 0; clipWidth += x; }
            if (y < 0) { clipY = 0; clipHeight += y; }
            g.clipRect(clipX, clipY, clipWidth, clipHeight);
        }

        int tilesPerRow = imageWidth / frameWidth;
        int row = tileIndex / tilesPerRow;
        int col = tileIndex % tilesPerRow;
        int dx = x - col * frameWidth;
        int dy = y - row * frameHeight;
        g.drawImage(image, dx, dy, Graphics.TOP | Graphics.LEFT);
    }

}
