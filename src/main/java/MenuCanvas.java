/*
 * Shows the title and a three-item menu over the game map, which scrolls diagonally and bounces
 * inside the camera limits of the App's game canvas. App's thread calls scroll every 100 ms while
 * the menu is up. paint draws the map at the scroll position and then the menu. Key presses move a
 * wrapping selection or activate an item, which hands control back to App to start, load or quit.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class MenuCanvas extends FullCanvas implements Runnable {

  private App app;

  private Image titleImage;
  private Image[] menuImages;

  private int canvasWidth;
  private int canvasHeight;
  private int menuItemWidth;
  private int selectedIndex;

  /**
   * scrollX and scrollY are the map camera offset, and each delta flips sign at the edges.
   */
  private int scrollX = 100;
  private int scrollY = 0;
  private int scrollDx = 1;
  private int scrollDy = 1;

  boolean running = true;

  MenuCanvas(App app) {
    this.app = app;
    canvasWidth = getWidth();
    canvasHeight = getHeight();

    try {
      titleImage = Image.createImage("/mtitle.png");
      menuImages = new Image[3];
      menuImages[0] = Image.createImage("/mnew.png");
      menuImages[1] = Image.createImage("/mload.png");
      menuImages[2] = Image.createImage("/mquit.png");

      for (int i = 0; i < menuImages.length; ++i) {
        if (menuImages[i].getWidth() > menuItemWidth) {
          menuItemWidth = menuImages[i].getWidth();
        }
      }
      // Pads the widest item image by 20 px to size the highlight bar shared by all items.
      menuItemWidth += 20;
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void releaseImages() {
    titleImage = null;
    if (menuImages != null) {
      for (int i = 0; i < menuImages.length; ++i) {
        menuImages[i] = null;
      }
      menuImages = null;
    }
  }

  public void run() {
    scroll();
    running = true;
  }

  void scroll() {
    scrollX += scrollDx;
    // On leaving the range the step reverses and is applied again: with a maxCameraX of 200,
    // scrollX 199 steps to 200, dx flips to -1 and scrollX returns to 199.
    if (scrollX < 0 || scrollX >= app.gameCanvas.maxCameraX) {
      scrollDx = -scrollDx;
      scrollX += scrollDx;
    }
    scrollY += scrollDy;
    if (scrollY < 0 || scrollY >= app.gameCanvas.maxCameraY) {
      scrollDy = -scrollDy;
      scrollY += scrollDy;
    }
    repaint(0, 0, canvasWidth, canvasHeight);
  }

  public void paint(Graphics g) {
    // titleImage is null after releaseImages or a failed image load, so nothing is drawn then.
    if (titleImage == null) {
      return;
    }

    app.gameCanvas.drawMap(g, false, scrollX, scrollY);

    g.setClip(0, 0, canvasWidth, canvasHeight);
    int dx = canvasWidth / 2;
    int dy = 50;
    g.drawImage(titleImage, dx, dy, Graphics.VCENTER | Graphics.HCENTER);

    dy = 90;
    for (int i = 0; i < menuImages.length; ++i) {
      if (i == selectedIndex) {
        g.setColor(0x900000);
        // The bar is 4 px taller than the item, and the image is drawn 2 px down, which centres it
        // in the bar.
        g.fillRect(dx - menuItemWidth / 2, dy, menuItemWidth, menuImages[i].getHeight() + 4);
      }

      g.drawImage(menuImages[i], dx, dy + 2, Graphics.TOP | Graphics.HCENTER);
      dy += menuImages[i].getHeight() + 4;
    }

    g.setColor(0x900000);
    g.drawString("studio.example", canvasWidth / 2, canvasHeight, Graphics.BOTTOM | Graphics.HCENTER);
    // Drawing the text again one pixel up and to the left over the first copy gives it a shadow.
    g.setColor(0xe0e000);
    g.drawString("studio.example", canvasWidth / 2 - 1, canvasHeight - 1, Graphics.BOTTOM | Graphics.HCENTER);
  }

  public void keyPressed(int keyCode) {
    switch (keyCode) {
      case -6:
        activateItem(selectedIndex);
        break;

      default:
        switch (getGameAction(keyCode)) {
          case UP:
            if (selectedIndex == 0) {
              selectedIndex = menuImages.length - 1;
            } else {
              --selectedIndex;
            }
            repaint(0, 0, canvasWidth, canvasHeight);
            break;

          case DOWN:
            if (selectedIndex == menuImages.length - 1) {
              selectedIndex = 0;
            } else {
              ++selectedIndex;
            }
            repaint(0, 0, canvasWidth, canvasHeight);
            break;

          case FIRE:
          case GAME_A:
          case GAME_B:
          case GAME_C:
          case GAME_D:
            activateItem(selectedIndex);
            break;
        }
    }
  }

  /**
   * Images are dropped before the start or load item hands the display to the game.
   */
  private void activateItem(int menuItem) {
    if (menuItem == 0) {
      releaseImages();
      app.startGame();
    } else if (menuItem == 1) {
      releaseImages();
      app.loadGame();
    } else {
      app.notifyDestroyed();
    }
  }

}
