/*
 * Tests the game through the emulator as a phone would: each test starts App headless, pauses its
 * loop, feeds key presses, steps the game with tick(2) and reads back what changed. Scenes are set
 * by building a save record and passing it to loadState. Results are read in three ways: by
 * decoding saveState output into ints, by reading private fields through reflection, and by
 * painting a canvas into an off-screen image and sampling its pixels. The helpers share app and
 * game, which start() sets before every test and stop() ends after it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Drives the App that MicroEmulator starts, the way the phone does: one test a job of
 * ../shared/jobs.md, then the rules those jobs rest on. State is read from the record saveState
 * writes: weapon, charge, shield, shield charge, armour, map, then per entity type, x, y, dx, dy,
 * mode, facing, frame, health.
 */
public class AppTest {

  /**
   * Colours as rgb() returns them, with alpha removed, for matching against painted pixels.
   */
  static final int LAND1 = 0x3c8c3c, MAN = 0x2850dc, TITLE = 0xf0dc78, HIGHLIGHT = 0x900000;
  /**
   * Game actions, turned into key codes by getKeyCode before each press.
   */
  static final int UP = Canvas.UP, RIGHT = Canvas.RIGHT, DOWN = Canvas.DOWN;

  App app;
  GameCanvas game;

  @Before
  public void start() {
    // App is cast below to the test's own App class, which holds only if the emulator loaded it
    // with the same class loader, here the system one.
    Headless.main(new String[] {"--appclassloader", "system", "App"});
    app = (App) MIDletBridge.getCurrentMIDlet();
    game = app.gameCanvas;
  }

  /** Ends the MIDlet without destroyApp, so that no save reaches the next test's phone. */
  @After
  public void stop() {
    // Pausing first stops the game loop, as pauseStopsTheLoopAndStartResumesIt shows.
    app.pauseApp();
    app.notifyDestroyed();
  }

  // ---- the jobs

  @Test
  public void startShowsMenuOverScrollingMap() throws Exception {
    assertSame(app.menuCanvas, current());
    Image shot = paint(app.menuCanvas);
    // 88 is the middle of the 176-pixel-wide screen.
    assertEquals(TITLE, rgb(shot, 88, 50));
    assertEquals(LAND1, rgb(shot, 2, 2));
    // The bottom 20 rows of the 176 by 220 screen.
    assertTrue("footer", shows(shot, 0xe0e000, 0, 200, 176, 20));

    // scrollX changes within 350 ms, which shows the menu scrolls on its own while the app runs.
    int x = (Integer) field(app.menuCanvas, "scrollX");
    Thread.sleep(350);
    assertNotEquals(x, field(app.menuCanvas, "scrollX"));

    // After the pause, only the scroll() calls below move the view; the wait gives the timer time
    // to stop.
    app.pauseApp();
    Thread.sleep(150);
    int[] least = {999, 999};
    int[] most = {-1, -1};
    // 600 steps must carry the view to both ends: on map 1 it sweeps 0 to 335 across and 0 to 163
    // down, one short of maxCameraX 336 and maxCameraY 164.
    for (int i = 0; i < 600; ++i) {
      app.menuCanvas.scroll();
      int[] at = {(Integer) field(app.menuCanvas, "scrollX"), (Integer) field(app.menuCanvas, "scrollY")};
      for (int a = 0; a < 2; ++a) {
        least[a] = Math.min(least[a], at[a]);
        most[a] = Math.max(most[a], at[a]);
      }
    }
    assertArrayEquals(new int[] {0, 0}, least);
    assertArrayEquals(new int[] {game.maxCameraX - 1, game.maxCameraY - 1}, most);
  }

  @Test
  public void menuMovesWrapsAndTakesItems() {
    app.pauseApp();
    MenuCanvas menu = app.menuCanvas;
    // Items sit 18 px apart from y 90 and are sampled one row into the box at x 50, so UP on the
    // first item wraps to the third, at y 127.
    menu.keyPressed(menu.getKeyCode(UP));
    assertEquals(HIGHLIGHT, rgb(paint(menu), 50, 90 + 2 * 18 + 1));
    // DOWN on the last item wraps back to the first.
    menu.keyPressed(menu.getKeyCode(DOWN));
    assertEquals(HIGHLIGHT, rgb(paint(menu), 50, 91));
    menu.keyPressed(menu.getKeyCode(DOWN));
    Image shot = paint(menu);
    assertEquals(HIGHLIGHT, rgb(shot, 50, 90 + 18 + 1));
    assertNotEquals(HIGHLIGHT, rgb(shot, 50, 91));

    menu.keyPressed(menu.getKeyCode(UP));
    // GAME_A takes the first item, which starts the game.
    menu.keyPressed(menu.getKeyCode(Canvas.GAME_A));
    assertSame(game, current());
  }

  @Test
  public void newGameShowsMap1WithIntroAndResetEquipment() {
    newGame();
    assertSame(game, current());
    // Message 2 is the one a new game opens with; loadWithoutSaveStartsANewGame expects the same
    // index.
    assertEquals(2, message());
    int[] state = state();
    // Weapon 11, charge 0, shield -1 for none, shield charge 0, armour 0, map 0.
    assertArrayEquals(new int[] {11, 0, -1, 0, 0, 0}, Arrays.copyOf(state, 6));
    // The player, type 0, starts at the centre of tile (1, 1): 1 * 32 + 16 = 48.
    assertArrayEquals(new int[] {0, 48, 48}, Arrays.copyOf(find(state, 0), 3));
  }

  @Test
  public void messagesPausePlayAndCloseAsOnMenuChoiceSays() {
    newGame();
    int[] before = state();
    game.tick(2);
    assertArrayEquals("a message pauses play", before, state());
    // A release of -7 without a press made during the message leaves the message open; key() below
    // sends both.
    game.keyReleased(-7);
    assertEquals("a release needs a press made while the message shows", 2, message());
    key(-7);
    assertEquals(-1, message());
    game.tick(2);
    // The first type 1 monster's x changes once the message is gone.
    assertNotEquals(find(before, 1)[1], find(state(), 1)[1]);

    // On map index 1, walking down from tile (12, 9) opens message 5, and closing that opens
    // message 6.
    scene(1, 11, 0, -1, 0, 0, e(0, 12, 9, 0, 2));
    tickUntilMessage();
    assertEquals(5, message());
    key(-7);
    assertEquals(6, message());
    key(-7);
    assertEquals(-1, message());
  }

  @Test
  public void walkFollowsKeysAndCamera() {
    scene(0, 11, 0, -1, 0, 0, e(0, 5, 4, 0, 0));
    // Holding RIGHT moves the player 4 px per tick(2), from 176 to 180.
    press(RIGHT);
    game.tick(2);
    assertArrayEquals(new int[] {180, 144}, position(0));
    // With RIGHT still held, DOWN takes over and only y moves.
    press(DOWN);
    game.tick(2);
    assertArrayEquals(new int[] {180, 148}, position(0));
    // Releasing DOWN lets the still-held RIGHT move the player again.
    release(DOWN);
    game.tick(2);
    assertArrayEquals(new int[] {184, 148}, position(0));
    release(RIGHT);
    game.tick(2);
    assertArrayEquals(new int[] {184, 148}, position(0));
    // The screen centre is (88, 110); the sample lies 11 px up and to the left of it, inside the
    // player's sprite.
    assertEquals("camera centred on the player", MAN, rgb(paint(game), 88 - 11, 110 - 11));

    // At tile (1, 1) the camera stops at 0, so screen and map pixels coincide at (48, 48).
    scene(0, 11, 0, -1, 0, 0, e(0, 1, 1, 0, 0));
    assertEquals("camera clamped to the map", MAN, rgb(paint(game), 48, 48));
  }

  @Test
  public void shotsFlyTheirLifetimeAndHurtMonsters() {
    // With facing 1, shots (type 19) go right, toward the monster three tiles away.
    scene(0, 11, 0, -1, 0, 0, facing(e(0, 1, 1, 0, 0), 1), e(1, 4, 1, 0, 0));
    ticks(5);
    fire();
    fire();
    assertEquals("one shot per 10 ticks", 1, count(19));
    ticks(20);
    assertEquals("stopped at the monster and removed", 0, count(19));
    // Type 1 has 40 health, and one shot takes 30.
    assertEquals(40 - 30, find(state(), 1)[8]);
    fire();
    ticks(20);
    // A second hit kills the monster and removes it.
    assertEquals(0, count(1));

    // With nothing in the way, a shot is still flying right after 18 tick(2) steps and is gone 10
    // steps later.
    fire();
    ticks(18);
    int[] shot = find(state(), 19);
    assertTrue(shot[3] > 0);
    ticks(10);
    assertEquals(0, count(19));
  }

  @Test
  public void monstersChaseFleeShootAndTurn() {
    newGame();
    int[] state = state();
    // Map 1 starts types 1 and 3 moving right, and types 2 and 4 moving down.
    assertArrayEquals(new int[] {1, 0}, Arrays.copyOfRange(find(state, 1), 3, 5));
    assertArrayEquals(new int[] {0, 1}, Arrays.copyOfRange(find(state, 2), 3, 5));
    assertArrayEquals(new int[] {1, 0}, Arrays.copyOfRange(find(state, 3), 3, 5));
    assertArrayEquals(new int[] {0, 1}, Arrays.copyOfRange(find(state, 4), 3, 5));

    // Type 2 within 50 px stands facing the player and fires every 20 ticks; within 30 it flees.
    scene(0, 11, 0, -1, 0, 0, e(0, 5, 1, 0, 0), at(e(2, 5, 1, 0, 0), 176 + 40, 48));
    // Nine steps bring no fireball (type 20); the tenth brings one.
    ticks(9);
    assertEquals(0, count(20));
    game.tick(2);
    assertEquals(1, count(20));
    // dx 0, dy 0, mode 0 and facing 3, which points left toward the player, opposite to facing 1.
    assertArrayEquals(new int[] {0, 0, 0, 3}, Arrays.copyOfRange(find(state(), 2), 3, 7));
    scene(0, 11, 0, -1, 0, 0, e(0, 5, 1, 0, 0), at(e(2, 5, 1, 0, 0), 176 + 25, 48));
    game.tick(2);
    // At 25 px away, the monster moves right, away from the player.
    assertEquals(1, find(state(), 2)[3]);

    // Type 1 within 40 px chases; type 3 turns back at the wall; type 4 past two screens stays.
    scene(0, 11, 0, -1, 0, 0, e(0, 1, 7, 0, 0), at(e(1, 1, 7, 0, 0), 48 + 35, 240),
        e(3, 6, 5, 1, 0), e(4, 14, 7, 0, 1));
    ticks(10);
    state = state();
    // From 35 px right of the player, type 1 moves left toward it.
    assertEquals(-1, find(state, 1)[3]);
    assertEquals(-1, find(state, 3)[3]);
    // Type 4 sits 13 tiles (416 px) from the player, beyond two 176 px screens, so its y stays at
    // 240.
    assertEquals(240, find(state, 4)[2]);
  }

  @Test
  public void bumpsAndFireballsHurtAndDeathRestartsTheLevel() {
    // The player moves right into a type 3 monster 14 px away, while a fireball rises into the
    // player from 16 px below.
    scene(0, 13, 50, -1, 0, 0, e(0, 1, 1, 1, 0), at(e(3, 1, 1, 0, 0), 48 + 14, 48),
        at(e(20, 1, 3, 0, -2), 48, 48 + 16));
    game.tick(2);
    int[] state = state();
    // 3 from the bump and 30 from the fireball, out of 100.
    assertEquals(100 - 3 - 30, find(state, 0)[8]);
    // The bump costs the monster 2 of its 80.
    assertEquals(80 - 2, find(state, 3)[8]);
    // The fireball stops once it hits.
    assertArrayEquals(new int[] {0, 0}, Arrays.copyOfRange(find(state, 20), 3, 5));
    game.tick(2);
    assertEquals("a stopped fireball hurts no more", 100 - 6 - 30, find(state(), 0)[8]);

    // With health 0 and armour 4, the next step opens message 0.
    scene(0, 13, 50, -1, 0, 4, health(e(0, 1, 1, 1, 0), 0), at(e(3, 1, 1, 0, 0), 48 + 14, 48));
    game.tick(2);
    assertEquals(0, message());
    key(-7);
    state = state();
    // Closing the message restarts map 1 with fresh equipment, armour back at 0, full health and
    // all 12 entities.
    assertArrayEquals(new int[] {11, 0, -1, 0, 0, 0}, Arrays.copyOf(state, 6));
    assertArrayEquals(new int[] {0, 48, 48}, Arrays.copyOf(find(state, 0), 3));
    assertEquals(100, find(state, 0)[8]);
    assertEquals(12, (state.length - 6) / 9);
  }

  @Test
  public void pickupsAreTakenByTheirRules() {
    // The player runs right along row 1 over pickups 12 to 18, with types 12, 14 and 18 placed
    // twice.
    scene(0, 11, 0, -1, 0, 0, health(e(0, 1, 1, 2, 0), 50), e(12, 2, 1, 0, 0), e(13, 3, 1, 0, 0),
        e(12, 4, 1, 0, 0), e(14, 5, 1, 0, 0), e(15, 6, 1, 0, 0), e(14, 7, 1, 0, 0),
        e(16, 8, 1, 0, 0), e(17, 9, 1, 0, 0), e(18, 10, 1, 0, 0), e(18, 11, 1, 0, 0));
    ticks(90);
    int[] state = state();
    // Weapon 13, charge 100, shield 15, shield charge 100, armour 13.
    assertArrayEquals(new int[] {13, 100, 15, 100, 13}, Arrays.copyOf(state, 5));
    assertEquals(100, find(state, 0)[8]);
    // Of each doubled pickup, the first copy is taken and the later one, at column 4, 7 or 11,
    // stays.
    assertArrayEquals(new int[] {12, 4 * 32 + 16}, Arrays.copyOf(find(state, 12), 2));
    assertArrayEquals(new int[] {14, 7 * 32 + 16}, Arrays.copyOf(find(state, 14), 2));
    assertArrayEquals(new int[] {18, 11 * 32 + 16}, Arrays.copyOf(find(state, 18), 2));
    // Three pickups are left besides the player.
    assertEquals(3, (state.length - 6) / 9 - 1);
  }

  @Test
  public void statusBarShowsHealthChargeShieldAndArmour() {
    // Weapon 12 at 50 charge, shield 14 at 50, armour 7, and the player at 50 of 100 health.
    scene(0, 12, 50, 14, 50, 7, health(e(0, 1, 1, 0, 0), 50));
    Image shot = paint(game);
    // At x 10 is the health bar: the lost half shows red above the green half that is left.
    assertEquals("lost health", 0xff0000, rgb(shot, 10, 200));
    assertEquals("health left", 0x00ff00, rgb(shot, 10, 210));
    int icon = rgb(shot, 16, 199);
    assertNotEquals("weapon icon", 0x3c3c50, icon);
    assertNotEquals("charge gauge", icon, rgb(shot, 16, 210));
    assertEquals("shield icon, lower half", icon, rgb(shot, 35, 210));
    assertNotEquals("shield icon, upper half", icon, rgb(shot, 35, 200));
    assertEquals("armour digits", 0xfafafa, rgb(shot, 145, 205));
  }

  @Test
  public void levelExitLeadsToMap2() {
    // Walking down from tile (14, 9) of map 0 reaches the exit.
    scene(0, 11, 0, -1, 0, 0, e(0, 14, 9, 0, 2));
    tickUntilMessage();
    assertEquals(4, message());
    key(-7);
    // Closing message 4 opens message 3 on map index 1, with the player back at (48, 48).
    assertEquals(3, message());
    int[] state = state();
    assertEquals(1, state[5]);
    assertArrayEquals(new int[] {0, 48, 48}, Arrays.copyOf(find(state, 0), 3));
  }

  @Test
  public void destroyAppSavesOneRecord() throws Exception {
    // A record is left in gladsave beforehand, and destroyApp called from the menu leaves it as it
    // was.
    byte[] save = {1, 2, 3};
    RecordStore store = RecordStore.openRecordStore("gladsave", true);
    store.addRecord(save, 0, save.length);
    store.closeRecordStore();
    app.destroyApp(true);
    assertArrayEquals(save, record());
    // Once a game exists, destroyApp replaces the single record with saveState's bytes; record()
    // checks that the count stays 1.
    newGame();
    app.destroyApp(true);
    assertArrayEquals(saved(), record());
    // After some play, the save still equals saveState's bytes and is still a single record.
    key(-7);
    press(RIGHT);
    game.tick(2);
    app.destroyApp(true);
    assertArrayEquals(saved(), record());
  }

  @Test
  public void loadRestoresTheSave() throws Exception {
    // Map 1 with all equipment set, a player facing left (3) and moving left, a hurt type 4 and a
    // shot.
    byte[] save = bytes(1, 13, 40, 15, 60, 21, facing(e(0, 6, 3, -2, 0), 3), health(e(4, 9, 5, 0, 1), 7),
        e(19, 9, 6, 3, 0));
    RecordStore store = RecordStore.openRecordStore("gladsave", true);
    store.addRecord(save, 0, save.length);
    store.closeRecordStore();
    app.pauseApp();
    // DOWN then -6 takes the second item, the load choice.
    app.menuCanvas.keyPressed(app.menuCanvas.getKeyCode(DOWN));
    app.menuCanvas.keyPressed(-6);
    assertSame(game, current());
    // Message 1 marks a loaded game.
    assertEquals(1, message());
    // saveState reproduces the record byte for byte.
    assertArrayEquals(save, saved());
  }

  @Test
  public void quitEndsTheMidlet() {
    app.pauseApp();
    // UP wraps to the third item, and FIRE takes it, ending the MIDlet.
    app.menuCanvas.keyPressed(app.menuCanvas.getKeyCode(UP));
    app.menuCanvas.keyPressed(app.menuCanvas.getKeyCode(Canvas.FIRE));
    assertNotSame(app, MIDletBridge.getCurrentMIDlet());
  }

  @Test
  public void pauseStopsTheLoopAndStartResumesIt() throws Exception {
    // newGame pauses the app first, and picking the first item does not start the loop, so x stays
    // at 48 through the 300 ms.
    newGame();
    key(-7);
    press(RIGHT);
    Thread.sleep(300);
    assertEquals(48, position(0)[0]);
    // startApp restarts the loop, which then moves the player more than 10 px in 500 ms.
    app.startApp();
    assertSame(game, current());
    Thread.sleep(500);
    assertTrue(position(0)[0] > 48 + 10);
  }

  // ---- the rules the jobs rest on

  @Test
  public void mapsDecodeToTheirTilesAndEntities() {
    newGame();
    // Map 1 is 16 by 12 tiles of 32 px, seen through a 176 by 220 view, giving 336 and 164.
    assertEquals(16 * 32 - 176, game.maxCameraX);
    assertEquals(12 * 32 - 220, game.maxCameraY);
    int[] state = state();
    assertEquals(12, (state.length - 6) / 9);
    // Type 4 starts at tile (12, 4) and type 18 at tile (9, 10).
    assertArrayEquals(new int[] {4, 12 * 32 + 16, 4 * 32 + 16}, Arrays.copyOf(find(state, 4), 3));
    assertArrayEquals(new int[] {18, 9 * 32 + 16, 10 * 32 + 16}, Arrays.copyOf(find(state, 18), 3));

    // The player starts at y 208 and stops at 192, the bottom edge of row 5.
    scene(1, 11, 0, -1, 0, 0, e(0, 8, 6, 0, -2));
    ticks(10);
    assertEquals("the wall at column 8, row 5 of map 2", 6 * 32, position(0)[1]);
    // Map index 1 is 14 tiles wide: 448 - 176 = 272.
    assertEquals(14 * 32 - 176, game.maxCameraX);
  }

  @Test
  public void tilesSceneryAndTheMapEdgeBlock() {
    scene(0, 11, 0, -1, 0, 0, e(0, 4, 4, 0, -2), e(1, 7, 4, 0, 1));
    ticks(10);
    // The player, starting at y 144, stops at 128, where row 4 meets row 3.
    assertEquals("wall tile", 4 * 32, position(0)[1]);
    // dy turns from 1 to -1.
    assertEquals("a monster turns back", -1, find(state(), 1)[4]);

    scene(0, 11, 0, -1, 0, 0, e(0, 2, 5, 0, -2));
    ticks(20);
    // Scenery in row 3 stops the player at 132, 4 px short of that row's bottom edge at 128,
    // whereas a wall stops it at the edge.
    assertEquals("scenery", 3 * 32 + 16 + 16 + 4, position(0)[1]);

    // Two pixels from the top, the next step would leave the map, past any tile.
    scene(0, 11, 0, -1, 0, 0, at(e(0, 1, 1, 0, -2), 48, 2));
    game.tick(2);
    assertEquals("map edge", 2, position(0)[1]);
  }

  @Test
  public void shieldChargeAbsorbsDamageFirst() {
    // Each case gives shield and shield charge, then the expected shield charge, health and shield
    // after a 30-point fireball. Shield 14 takes all 30 from its charge (100 to 70); shield 15
    // spends 15 for the 30 (100 to 85); shield 14 with only 10 takes 10, lets 20 through (health
    // 80) and is gone (-1).
    int[][] cases = {{14, 100, 70, 100, 14}, {15, 100, 85, 100, 15}, {14, 10, 0, 80, -1}};
    for (int[] c : cases) {
      // The fireball starts 16 px below the player and rises into it.
      scene(0, 11, 0, c[0], c[1], 0, e(0, 1, 1, 0, 0), at(e(20, 1, 3, 0, -2), 48, 48 + 16));
      game.tick(2);
      int[] state = state();
      assertArrayEquals(new int[] {c[4], c[2], c[3]}, new int[] {state[2], state[3], find(state, 0)[8]});
    }
  }

  @Test
  public void weaponsSpendChargeAndFallBack() {
    // Weapon 13 at 20 charge: one press fires 3 shots and leaves 10 charge; the next press leaves
    // 0 and the weapon falls back to 11.
    scene(0, 13, 20, -1, 0, 0, facing(e(0, 5, 5, 0, 0), 2));
    fire();
    assertEquals(3, count(19));
    assertArrayEquals(new int[] {13, 10}, Arrays.copyOf(state(), 2));
    fire();
    assertArrayEquals(new int[] {11, 0}, Arrays.copyOf(state(), 2));

    // Weapon 12 at 100 charge: two presses leave 2 shots and 90 charge.
    scene(0, 12, 100, -1, 0, 0, facing(e(0, 5, 5, 0, 0), 2));
    fire();
    fire();
    assertEquals(2, count(19));
    assertArrayEquals(new int[] {12, 90}, Arrays.copyOf(state(), 2));
  }

  @Test
  public void loadWithoutSaveStartsANewGame() {
    // Expects no record in gladsave, so the load choice starts a new game that shows message 2.
    app.pauseApp();
    app.menuCanvas.keyPressed(app.menuCanvas.getKeyCode(DOWN));
    app.menuCanvas.keyPressed(app.menuCanvas.getKeyCode(Canvas.FIRE));
    assertSame(game, current());
    assertEquals(2, message());
  }

  // ---- helpers

  void newGame() {
    // Pausing first keeps the loop stopped, so the game moves only through tick.
    app.pauseApp();
    app.menuCanvas.keyPressed(app.menuCanvas.getKeyCode(Canvas.FIRE));
  }

  /** Hands loadState a save record and closes the "loaded" message it shows; the loop is paused. */
  void scene(int map, int weapon, int charge, int shield, int shieldCharge, int armour, int[]... entities) {
    // The pause stops the loop from stepping the scene before the test does.
    app.pauseApp();
    try {
      game.loadState(new DataInputStream(new ByteArrayInputStream(
          bytes(map, weapon, charge, shield, shieldCharge, armour, entities))));
    } catch (Exception e) {
      throw new AssertionError(e);
    }
    key(-7);
  }

  static byte[] bytes(int map, int weapon, int charge, int shield, int shieldCharge, int armour, int[]... entities) {
    // Lays out a record as saveState writes it: five shorts, the map as one byte, then nine shorts
    // per entity, for 11 + 18n bytes in all. writeShort keeps only the low 16 bits, so each value
    // must lie in -32768..32767.
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(buf);
    try {
      for (int v : new int[] {weapon, charge, shield, shieldCharge, armour}) {
        out.writeShort(v);
      }
      out.writeByte(map);
      for (int[] ent : entities) {
        for (int v : ent) {
          out.writeShort(v);
        }
      }
    } catch (Exception e) {
      throw new AssertionError(e);
    }
    return buf.toByteArray();
  }

  /** An entity at the centre of a tile with the given velocity and its type's full health. */
  static int[] e(int type, int col, int row, int dx, int dy) {
    // Tile (1, 1) gives (48, 48); mode, facing and frame start at 0.
    return new int[] {type, col * 32 + 16, row * 32 + 16, dx, dy, 0, 0, 0, Entity.maxHealthTable[type]};
  }

  static int[] at(int[] ent, int x, int y) {
    ent[1] = x;
    ent[2] = y;
    return ent;
  }

  static int[] facing(int[] ent, int facing) {
    ent[6] = facing;
    return ent;
  }

  static int[] health(int[] ent, int health) {
    ent[8] = health;
    return ent;
  }

  byte[] saved() {
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    try {
      game.saveState(new DataOutputStream(buf));
    } catch (Exception e) {
      throw new AssertionError(e);
    }
    return buf.toByteArray();
  }

  int[] state() {
    byte[] data = saved();
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
    // Counts the shorts after the 11-byte header: 12 entities make 227 bytes, giving 6 + 108 = 114
    // ints.
    int[] state = new int[6 + (data.length - 11) / 2];
    try {
      for (int i = 0; i < state.length; ++i) {
        // Index 5, the map, is the only single byte; readByte keeps its sign.
        state[i] = i == 5 ? in.readByte() : in.readShort();
      }
    } catch (Exception e) {
      throw new AssertionError(e);
    }
    return state;
  }

  /** The first saved entity of that type, or null. */
  static int[] find(int[] state, int type) {
    // Entities start at index 6, nine ints each; the copy returned can be changed without touching
    // state.
    for (int i = 6; i < state.length; i += 9) {
      if (state[i] == type) {
        return Arrays.copyOfRange(state, i, i + 9);
      }
    }
    return null;
  }

  int[] position(int type) {
    // Returns x and y; it throws NullPointerException when no entity of that type is saved.
    return Arrays.copyOfRange(find(state(), type), 1, 3);
  }

  int count(int type) {
    int n = 0;
    int[] state = state();
    for (int i = 6; i < state.length; i += 9) {
      n += state[i] == type ? 1 : 0;
    }
    return n;
  }

  static byte[] record() throws Exception {
    RecordStore store = RecordStore.openRecordStore("gladsave", false);
    // Exactly one record must exist; opening with false throws if the store is missing.
    assertEquals(1, store.getNumRecords());
    byte[] data = store.getRecord(1);
    store.closeRecordStore();
    return data;
  }

  void press(int action) {
    game.keyPressed(game.getKeyCode(action));
  }

  void release(int action) {
    game.keyReleased(game.getKeyCode(action));
  }

  void key(int code) {
    // A message closes on a release that follows a press, so both are sent.
    game.keyPressed(code);
    game.keyReleased(code);
  }

  void fire() {
    // Shots appear without a tick; weaponsSpendChargeAndFallBack counts them straight after.
    key(game.getKeyCode(Canvas.FIRE));
  }

  void ticks(int n) {
    for (int i = 0; i < n; ++i) {
      game.tick(2);
    }
  }

  void tickUntilMessage() {
    // At most 50 steps; if no message opens, -1 is left for the caller's assertion.
    for (int i = 0; i < 50 && message() == -1; ++i) {
      game.tick(2);
    }
  }

  int message() {
    // -1 when no message is open.
    return (Integer) field(game, "messageIndex");
  }

  /** The displayable shown once the phone's event queue has handled what is already in it. */
  Displayable current() {
    final Object done = new Object();
    // Holding the lock on done until wait releases it keeps the runnable's notify from coming
    // before the wait.
    synchronized (done) {
      app.display.callSerially(new Runnable() {
        public void run() {
          synchronized (done) {
            done.notify();
          }
        }
      });
      try {
        // Gives up after 2 s instead of hanging if the queue never runs the runnable.
        done.wait(2000);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
    return app.display.getCurrent();
  }

  static Image paint(MenuCanvas canvas) {
    Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
    // Paints straight into an off-screen image of the canvas's size so that its pixels can be read
    // back.
    canvas.paint(image.getGraphics());
    return image;
  }

  static Image paint(GameCanvas canvas) {
    Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
    canvas.paint(image.getGraphics());
    return image;
  }

  static int rgb(Image image, int x, int y) {
    int[] pixel = new int[1];
    image.getRGB(pixel, 0, 1, x, y, 1, 1);
    // getRGB gives ARGB; the mask drops alpha.
    return pixel[0] & 0xffffff;
  }

  static boolean shows(Image image, int colour, int x, int y, int w, int h) {
    int[] pixels = new int[w * h];
    // The scan length is w, so row r of the rectangle starts at index r * w.
    image.getRGB(pixels, 0, w, x, y, w, h);
    for (int p : pixels) {
      if ((p & 0xffffff) == colour) {
        return true;
      }
    }
    return false;
  }

  static Object field(Object owner, String name) {
    try {
      // getDeclaredField finds only fields declared in the object's own class, private ones
      // included, and not inherited ones.
      Field f = owner.getClass().getDeclaredField(name);
      f.setAccessible(true);
      return f.get(owner);
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }
}
