/*
 * Runs the game as a MIDlet: a menu screen first, then a game loop on its own thread, with the
 * game state kept in one record of a record store. Whether menuCanvas is null is the shared mode
 * flag. startGame and loadGame clear it, run switches from scrolling the menu to ticking
 * gameCanvas once it is null, and destroyApp saves only then. Setting thread to null in pauseApp
 * or destroyApp ends run's loop, and startApp starts a fresh thread.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class App extends MIDlet implements Runnable {
  Display display = Display.getDisplay(this);
  GameCanvas gameCanvas = new GameCanvas();
  MenuCanvas menuCanvas = new MenuCanvas(this);
  Thread thread;
  static int frameTime = 0;
  static int paintTime = 0;

  public void startApp() {
    if (menuCanvas != null) {
      display.setCurrent(menuCanvas);
    } else {
      display.setCurrent(gameCanvas);
    }
    thread = new Thread(this);
    thread.start();
  }

  public void pauseApp() {
    thread = null;
  }

  public void destroyApp(boolean unconditional) {
    thread = null;

    // Only a started or loaded game is saved, so ending the MIDlet at the menu keeps the save.
    if (menuCanvas == null) {
      saveGame();
    }
  }

  public void run() {
    int interval = 1;
    while (Thread.currentThread() == thread) {
      if (menuCanvas != null) {
        menuCanvas.scroll();
        try {
          Thread.sleep(100);
        } catch (Exception e) {
          // nothing
        }
        continue;
      }

      long start = System.currentTimeMillis();
      try {
        gameCanvas.tick(interval);
      } catch (Exception e) {
        //nothing
      }
      long elapsed = System.currentTimeMillis() - start;

      frameTime = (int) elapsed;

      // Pads each frame to 50 ms, or to 100 ms with interval 2 for slow ticks. A 20 ms tick sleeps
      // 30 ms at interval 1, an 80 ms tick sleeps 20 ms at interval 2, and a 150 ms tick skips the
      // sleep and still passes interval 2 to the next tick.
      if (elapsed < 60) {
        interval = 1;
        elapsed = 50 - elapsed;
      } else if (elapsed < 120) {
        interval = 2;
        elapsed = 100 - elapsed;
      } else {
        interval = 2;
        elapsed = 0;
      }

      if (elapsed > 0) {
        try {
          Thread.sleep(elapsed);
        } catch (Exception e) {
          //nothing
        }
      }
    }
  }

  void startGame() {
    menuCanvas = null;
    gameCanvas.restartGame();
    display.setCurrent(gameCanvas);
  }

  void loadGame() {
    byte[] data = null;
    try {
      RecordStore saveFile = RecordStore.openRecordStore("gladsave", false);
      int count = saveFile.getNumRecords();
      // Record IDs start at 1, and saveGame keeps the save in that single record.
      if (count != 0) {
        data = saveFile.getRecord(1);
      }
      saveFile.closeRecordStore();
    } catch (Exception e) {
      e.printStackTrace();
    }

    // A missing or empty store leaves data null, so a new game starts instead.
    if (data != null) {
      menuCanvas = null;
      try {
        gameCanvas.loadState(new DataInputStream(new ByteArrayInputStream(data)));
      } catch (Exception e) {
        e.printStackTrace();
      }
      display.setCurrent(gameCanvas);
    } else {
      startGame();
    }
  }

  void saveGame() {
    try {
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      gameCanvas.saveState(new DataOutputStream(buf));
      byte[] data = buf.toByteArray();

      RecordStore saveFile = RecordStore.openRecordStore("gladsave", true);
      try {
        if (saveFile.getNumRecords() == 0) {
          saveFile.addRecord(data, 0, data.length);
        } else {
          saveFile.setRecord(1, data, 0, data.length);
        }
      } finally {
        saveFile.closeRecordStore();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

}
