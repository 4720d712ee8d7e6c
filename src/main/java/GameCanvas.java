/*
 * Runs a tile-based game on a full-screen canvas. It loads a run-length-encoded map with its
 * entities, advances the moving entities each tick, and draws the visible tiles, entities, status
 * panels and a paged message box. Entities sit in per-row doubly linked lists keyed by the tile
 * row of their y, and movers are also chained from movingHead; moveTo relinks an entity whenever
 * its y crosses a row. While a message is shown, tick does nothing and keys only page or close it.
 * saveState and loadState move equipment, map index and persistent entities as shorts.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Owns the map, the entities and the player's equipment, and both draws and advances the game.
 * Entity types double as indices into frameCodes and, times two, into animFrames;
 * TYPE_REMOVED marks an entity removed but not yet unlinked.
 */
class GameCanvas extends FullCanvas implements Runnable {

    /**
     * Must stay equal to 1 << tileShift, because pixel-to-tile conversions use the shift and pixel
     * sizes use this value.
     */
    private static int tileSize = 32;
    private static int tileShift = 5;

    /**
     * Reused in resolveCollision to represent a blocking tile or the map edge, with its mode set
     * to the tile's flag just before each check.
     */
    private Entity probeEntity;
    private SpriteSheet itemSheet;

    private static final int[] layerSheetIndex;

    static {
        // Maps the map file's tilesetIndex to the entry in sheets that holds the ground tiles, so
        // tilesetIndex must be 0 or 1.
        layerSheetIndex = new int[]{5, 6};
    }

    private static final int LAYER_COUNT = 2;

    /**
     * statBar also serves as the tiled background of the message box, so drawMessage needs it even
     * when statBarLarge is present.
     */
    private Image statBar,
        statBarLarge;
    private SpriteSheet numberSheet;
    private SpriteSheet[] sheets;
    /**
     * Indexed by tile value; 0 lets an entity through, and any other value becomes
     * probeEntity.mode for resolveCollision.
     */
    private byte[] tileFlags;
    // upper 16 bits: sheet index, lower 16 bits: first frame
    private static final int[] frameCodes;
    /**
     * One single-frame animation shared by every type that has no walking cycle.
     */
    private static final int[] defaultFrame;
    /**
     * Indexed by type * 2 + min(mode, 1): even entries are used in mode 0, odd entries in mode 1
     * and above; ent.frame must stay below the chosen array's length.
     */
    private static final int[][] animFrames;
    /**
     * Indexed by showMessage; closeMessage gives extra behaviour to 0, 4 and 5.
     */
    private static final String[] messages;
    private static final String[] mapFiles;
    private int mapIndex;
    private byte[] tileMap;
    private int mapWidth;
    private int mapHeight;
    private int tilesetIndex;
    /**
     * Largest camera offsets that keep the screen inside the map, recomputed by loadMap.
     */
    int maxCameraX;
    int maxCameraY;
    private int cameraX;
    private int cameraY;
    private int screenWidth;
    private int screenHeight;
    /**
     * Sum of all tick deltas; drives animation parity, the basic weapon's cooldown and the 20-tick
     * firing rhythm of one monster type.
     */
    private int tickCount;
    /**
     * Delta of the current tick; it scales every velocity in moveEntity and drains shot health in
     * updateMonster.
     */
    private int frameDelta;
    // head and tail of each row's entity list, two slots per row
    private Entity[] rowLists;
    /**
     * Singly linked through nextMoving, newest first; tick walks only this list.
     */
    private Entity movingHead;
    /**
     * Entities marked removed during a tick; tick unlinks them from their rows after the update
     * loop.
     */
    private Vector pendingRemoval;
    private Entity player;
    /**
     * tickCount of the last basic-weapon shot, for a 10-tick cooldown.
     */
    private int lastSpawnTick;
    /**
     * Item type of the current weapon (11, 12 or 13), also used with frameCodes to pick its icon;
     * 11 has no charge and 12 and 13 use up charge.
     */
    private int weaponTier;
    private int charge;
    /**
     * -1 means no shield; 14 and 15 are the two shield item types.
     */
    private int shieldTier;
    private int shieldCharge;
    private int armor;
    /**
     * Game-action codes of the last two direction keys pressed, so releasing the newer key falls
     * back to the older one.
     */
    private int previousAction;
    private int currentAction;
    /**
     * -1 when no message is up; any other value pauses tick and selects the text to draw.
     */
    private int messageIndex;
    /**
     * Character offset where the shown page starts; moreTextOffset is where the next page would
     * start, or 0 when the text ends on this page.
     */
    private int messageScroll;
    private int moreTextOffset;
    /**
     * Set only by a key press made after showMessage, so releasing a key that was already held
     * does not dismiss the message.
     */
    private boolean keyHeld;
    private Font font;
    boolean running;

    GameCanvas() {
        super();
        probeEntity = new Entity(Entity.TYPE_NONE);
        itemSheet = new SpriteSheet("/sitems.png", 8, 1);
        numberSheet = new SpriteSheet("/num.png", 10, 1);
        sheets = new SpriteSheet[] {itemSheet, new SpriteSheet("/man.png", 3, 4), new SpriteSheet("/fball.png", 5, 1), new SpriteSheet("/monsters.png", 6, 4), new SpriteSheet("/monsters2.png", 6, 4), new SpriteSheet("/land1.png", 8, 3), new SpriteSheet("/land2.png", 8, 4)};
        tileFlags = new byte[]{1, 1, 1, 0, 0, 1, 2, 0, 1, 0, 1, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0};
        mapIndex = 0;
        tickCount = 0;
        frameDelta = 0;
        pendingRemoval = new Vector();
        lastSpawnTick = -1;
        weaponTier = 11;
        charge = 0;
        shieldTier = -1;
        shieldCharge = 0;
        armor = 0;
        previousAction = -1;
        currentAction = -1;
        messageIndex = -1;
        messageScroll = 0;
        moreTextOffset = 0;
        font = Font.getFont(64, 1, 8);
        running = true;

        // Read before loadMap, which derives maxCameraX and maxCameraY from the screen size.
        screenWidth = super.getWidth();
        screenHeight = super.getHeight();
        try {
            statBar = Image.createImage("/stat.png");
            statBarLarge = Image.createImage("/stat2.png");
        } catch (Exception ignored) {
        }

        // These two sheets are used by the status bar on every map, so they are loaded here;
        // loadMap loads the sheets that its map needs.
        itemSheet.load();
        numberSheet.load();
        loadMap(mapIndex, true);
    }

    /**
     * Resets paging and keyHeld so the new message starts at its first character and needs a fresh
     * press and release.
     */
    void showMessage(int index) {
        moreTextOffset = 0;
        messageScroll = 0;
        keyHeld = false;
        messageIndex = index;
        repaint(0, 0, screenWidth, screenHeight);
    }

    public void paint(Graphics g) {
        // The message box is drawn last so it covers the map and status bar.
        drawMap(g, true, cameraX, cameraY);
        if (messageIndex != -1) {
            drawMessage(g, messages[messageIndex]);
        }

    }

    /**
     * Draws ground tiles from the tile that holds (camX, camY), then entities row by row from one
     * row above the view to two rows below it, so lower rows overdraw upper ones. Precondition:
     * the camera lies within 0..maxCameraX and 0..maxCameraY, which keeps tileIndex inside
     * tileMap.
     */
    void drawMap(Graphics g, boolean drawStatus, int camX, int camY) {
        g.setClip(0, 0, screenWidth, screenHeight);
        SpriteSheet groundSheet = sheets[layerSheetIndex[tilesetIndex]];
        int baseCol = camX >> tileShift;
        int baseRow = camY >> tileShift;
        // Zero or negative offset of the first tile's edge; for example camX 70 gives baseCol 2
        // and startX 64 - 70 = -6.
        int startX = (baseCol << tileShift) - camX;
        int startY = (baseRow << tileShift) - camY;
        int row = 0;

        int y;
        int col;
        for(y = startY; y < screenHeight; y += tileSize) {
            col = 0;

            for(int x = startX; x < screenWidth; x += tileSize) {
                int tileIndex = (baseRow + row) * mapWidth + (baseCol + col);
                groundSheet.draw(g, tileMap[tileIndex], x, y);
                ++col;
            }

            ++row;
        }

        // Starting one row higher catches entities centred in the row above whose sprites hang
        // down into view.
        if (baseRow > 0) {
            --baseRow;
        }

        // The shift binds looser than +, so this is (camY + screenHeight) >> tileShift; camY 40
        // with height 208 gives 248 >> 5 = 7, plus 2 is 9, then capped at mapHeight.
        int lastRow = camY + screenHeight >> tileShift;
        lastRow += 2;
        if (lastRow > mapHeight) {
            lastRow = mapHeight;
        }

        for(y = baseRow; y < lastRow; ++y) {
            Entity ent = rowLists[y * 2 + 0];

            while(ent != null) {
                if (ent.type != Entity.TYPE_REMOVED) {
                    // col is reused here to hold the packed frame code of the entity's type.
                    col = frameCodes[ent.type];
                    SpriteSheet entSheet = sheets[col >> 16];
                    int halfWidth = entSheet.frameWidth / 2;
                    int halfHeight = entSheet.frameHeight / 2;
                    int ex = ent.x - camX;
                    int ey = ent.y - camY;
                    // Sprites are centred on (x, y); only those whose box overlaps the screen are
                    // drawn.
                    if (ex + halfWidth >= 0 && ex - halfWidth < screenWidth && ey + halfHeight >= 0 && ey - halfHeight < screenHeight) {
                        int frame = col & '\uffff';
                        int facing = ent.facing;
                        // A facing at or past the sheet's row count is drawn as facing 0.
                        if (facing >= entSheet.rows) {
                            facing = 0;
                        }

                        // For example type 3 in mode 2 uses animFrames[7].
                        int animIndex = ent.type * 2 + Math.min(ent.mode, 1);
                        // Each facing is one row of the sheet; with first frame 3, facing 2, 6
                        // columns and offset 1 the drawn frame is 3 + 12 + 1 = 16.
                        entSheet.draw(g, frame + facing * entSheet.columns + animFrames[animIndex][ent.frame], ex - halfWidth, ey - halfHeight);
                    }
                }

                ent = ent.next;
            }
        }

        if (drawStatus) {
            // drawStatusBar narrows the clip for the shield icon, so the full clip is set before
            // and after it.
            g.setClip(0, 0, screenWidth, screenHeight);
            drawStatusBar(g);
            g.setClip(0, 0, screenWidth, screenHeight);
        }

    }

    /**
     * Anchor 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT, so the panels sit 4 px in from the lower
     * corners. The left panel holds health, the weapon charge and the icons, and the right panel
     * holds an item icon and the armour count; the larger image adds a 3 px inset.
     */
    private void drawStatusBar(Graphics g) {
        int x = 0;
        int y = screenHeight;
        x += 4;
        y -= 4;
        int y0;
        if (statBarLarge != null) {
            g.drawImage(statBarLarge, x, y, 36);
            y0 = y - (statBarLarge.getHeight() - 3);
            x += 3;
        } else {
            g.drawImage(statBar, x, y, 36);
            y0 = y - statBar.getHeight();
        }

        byte maxHealth = Entity.maxHealthTable[0];
        // Health is scaled to 0..14 px against maxHealthTable[0]; with a maximum of 100, health 50
        // gives 50 * 14 / 100 = 7, and integer division truncates.
        int hp = player.health * 14 / maxHealth;
        g.setColor(16711680);
        // The upper 14 - hp pixels show lost health in one colour and the lower hp pixels show
        // what remains in another.
        g.fillRect(x + 2, y0 + 1, 5, 14 - hp);
        g.setColor(65280);
        g.fillRect(x + 2, y0 + 1 + 14 - hp, 5, hp);

        // Only upgraded weapons show a charge column, where charge 0..100 maps to 0..14 px.
        if (weaponTier > 11) {
            int chargeHeight = charge * 14 / 100;
            g.setColor(16776960);
            g.fillRect(x + 8, y0 + 1 + 14 - chargeHeight, itemSheet.frameWidth, chargeHeight);
        }

        int frame = frameCodes[weaponTier] & '\uffff';
        itemSheet.draw(g, frame, x + 8, y0);
        // The clip keeps only the bottom shieldCharge percent of the icon, so it drains from the
        // top; for a 16 px frame, charge 50 keeps the lower 8 rows.
        if (shieldTier > 0) {
            int shieldHeight = shieldCharge * itemSheet.frameHeight / 100;
            g.setClip(x + 8 + 16, y0 + itemSheet.frameHeight - shieldHeight, itemSheet.frameWidth, shieldHeight);
            frame = frameCodes[shieldTier] & '\uffff';
            itemSheet.drawClipped(g, frame, x + 8 + 16, y0);
        }

        g.setClip(0, 0, screenWidth, screenHeight);
        int right = screenWidth;
        int bottom = screenHeight;
        right -= 4;
        bottom -= 4;
        int y1;
        int x0;
        if (statBarLarge != null) {
            g.drawImage(statBarLarge, right, bottom, 40);
            y1 = bottom - (statBarLarge.getHeight() - 3);
            x0 = right - (statBarLarge.getWidth() - 3);
        } else {
            g.drawImage(statBar, right, bottom, 40);
            y1 = bottom - statBar.getHeight();
            x0 = right - statBar.getWidth();
        }

        frame = frameCodes[16] & '\uffff';
        itemSheet.draw(g, frame, x0, y1);
        // Armour is shown as exactly three digits; see drawNumber.
        drawNumber(g, armor, 3, x0 + 16, y1 + 3);
    }

    /**
     * Draws exactly 'digits' digits right to left at 8 px steps, padding with zeros and dropping
     * higher digits: 7 shows as 007 and 1234 as 234.
     */
    private void drawNumber(Graphics g, int number, int digits, int x, int y) {
        for(int digitX = x + (digits - 1) * 8; digitX >= x; digitX -= 8) {
            int digit = number % 10;
            numberSheet.draw(g, digit, digitX, y);
            number /= 10;
        }

    }

    /**
     * Fills a box inset 10 px at the sides, 30 px at the top and 40 px at the bottom with tiled
     * statBar, then word-wraps the text from messageScroll. When the text does not fit, it stores
     * the next page's start in moreTextOffset.
     */
    private void drawMessage(Graphics g, String message) {
        int x = 10;
        int y = 30;
        int w = screenWidth - 20;
        int h = screenHeight - 70;
        g.setClip(x, y, w, h);

        int index;
        for(index = 0; index < h; index += statBar.getHeight()) {
            for(int i = 0; i < w; i += statBar.getWidth()) {
                g.drawImage(statBar, x + i, y + index, 20);
            }
        }

        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.drawRect(x, y, w, h);
        x += 2;
        y += 2;
        w -= 4;
        h -= 4;
        g.setColor(16776960);
        g.setFont(font);
        int spaceWidth = font.charWidth(' ');
        int lineHeight = font.getHeight();
        int wordStart = messageScroll;
        int lineX = 0;
        int wordWidth = 0;
        int bottom = y + h;
        index = wordStart;

        // word-wrapped text, one word drawn at a time
        while(y + lineHeight < bottom) {
            int ch = -1;
            if (index < message.length()) {
                ch = message.charAt(index);
            }

            if (ch != 32 && ch != 10 && ch != -1) {
                wordWidth += font.charWidth((char)ch);
            } else {
                // The lineX check puts a word wider than the box alone on its own line rather than
                // wrapping forever.
                if (lineX != 0 && lineX + wordWidth > w) {
                    lineX = 0;
                    y += lineHeight;
                    if (y + lineHeight >= bottom) {
                        // Stopping here leaves wordStart on the undrawn word, so the next page
                        // begins with it.
                        break;
                    }
                }

                // Skips empty words produced by consecutive spaces or newlines.
                if (index > wordStart) {
                    g.drawSubstring(message, wordStart, index - wordStart, x + lineX, y, 20);
                }

                lineX += wordWidth + spaceWidth;
                wordWidth = 0;
                // A newline forces a break after its word; the loop condition then checks that the
                // next line still fits.
                if (ch == 10) {
                    lineX = 0;
                    y += lineHeight;
                }

                wordStart = index + 1;
                if (ch == -1) {
                    break;
                }
            }

            ++index;
        }

        // Offset 0 doubles as "no more pages", which is safe because a later page never starts at
        // 0.
        if (wordStart >= message.length()) {
            moreTextOffset = 0;
        } else {
            moreTextOffset = wordStart;
            // Anchor 24 is TOP|RIGHT, so the marker ends at the text area's right edge on the line
            // where wrapping stopped.
            g.drawString("more >>", x + w, y, 24);
        }

        g.setClip(0, 0, screenWidth, screenHeight);
    }

    public void run() {
        // A delta of 2 makes every entity advance its animation in this tick.
        tick(2);
        running = true;
    }

    /**
     * Updates and moves only the entities on the moving list, defers unlinking of removed entities
     * until after that walk so the lists are not changed mid-iteration, then recentres the camera.
     * It repaints at once and records how long drawing took in App.paintTime.
     */
    void tick(int delta) {
        if (messageIndex == -1) {
            frameDelta = delta;
            tickCount += delta;
            boolean animate = true;
            // With delta 1, animation advances only when tickCount is even, which is every other
            // tick.
            if (delta <= 1 && (tickCount & 1) != 0) {
                animate = false;
            }

            for(Entity ent = movingHead; ent != null; ent = ent.nextMoving) {
                if (ent.type != Entity.TYPE_REMOVED) {
                    int dx = Math.abs(player.x - ent.x);
                    int dy = Math.abs(player.y - ent.y);
                    // Entities more than two screen widths or heights from the player stay frozen.
                    if (dx < screenWidth * 2 && dy < screenHeight * 2) {
                        updateMonster(ent);
                        moveEntity(ent);
                        // The type is checked again because moveEntity can remove the entity
                        // through a collision.
                        if (ent.type != Entity.TYPE_REMOVED && animate) {
                            ++ent.frame;
                            int animIndex = ent.type * 2 + Math.min(ent.mode, 1);
                            int frameCount = animFrames[animIndex].length;
                            // Wrapping the animation ends the life of a mode-0 shot through
                            // expireProjectile.
                            if (ent.frame >= frameCount) {
                                expireProjectile(ent);
                                ent.frame = 0;
                            }
                        }
                    }
                }
            }

            for(int i = 0; i < pendingRemoval.size(); ++i) {
                // Passing true also drops the entity from the moving list, which must happen
                // before the next walk of that list.
                removeFromRow((Entity)pendingRemoval.elementAt(i), true);
            }

            pendingRemoval.removeAllElements();
            centerCamera();
            long start = System.currentTimeMillis();
            repaint(0, 0, screenWidth, screenHeight);
            // serviceRepaints blocks until paint returns, so the measured time covers the drawing
            // itself.
            serviceRepaints();
            App.paintTime = (int)(System.currentTimeMillis() - start);
        }
    }

    /**
     * Sets velocity, facing and action by monster type; chasing and fleeing move along the
     * dominant axis only.
     */
    private void updateMonster(Entity ent) {
        int distance;
        switch (ent.type) {
            // Chases within 40 px; when out of range in mode 2 it gets action 1 and keeps its last
            // velocity.
            case Entity.TYPE_MONSTER_1:
                distance = distance(ent, player);
                if (distance < 40) {
                    ent.setAction(2);
                    int dx = player.x - ent.x;
                    int dy = player.y - ent.y;
                    if (Math.abs(dx) > Math.abs(dy)) {
                        ent.dx = ent.speed() * (dx > 0 ? 1 : -1);
                        ent.dy = 0;
                        return;
                    }

                    ent.dx = 0;
                    ent.dy = ent.speed() * (dy > 0 ? 1 : -1);
                    return;
                }

                if (ent.mode == 2) {
                    ent.setAction(1);
                }
                break;
            // Flees within 30 px; within 50 px it stops, faces the player and fires on each tick
            // where tickCount is a multiple of 20; farther away it walks downward if in mode 0 or
            // 3.
            case Entity.TYPE_MONSTER_2:
                distance = distance(ent, player);
                if (distance < 30) {
                    ent.setAction(3);
                    int dx = player.x - ent.x;
                    int dy = player.y - ent.y;
                    if (Math.abs(dx) > Math.abs(dy)) {
                        // Signs are the reverse of the chasing monster's, so it moves away from
                        // the player.
                        ent.dx = ent.speed() * (dx < 0 ? 1 : -1);
                        ent.dy = 0;
                        return;
                    }

                    ent.dx = 0;
                    ent.dy = ent.speed() * (dy < 0 ? 1 : -1);
                    return;
                }

                if (distance < 50) {
                    ent.setAction(0);
                    ent.dy = 0;
                    ent.dx = 0;
                    int dx = player.x - ent.x;
                    int dy = player.y - ent.y;
                    if (Math.abs(dx) > Math.abs(dy)) {
                        ent.facing = dx > 0 ? 1 : 3;
                    } else {
                        ent.facing = dy > 0 ? 2 : 0;
                    }

                    if (tickCount % 20 == 0) {
                        Entity fball = spawnNear(ent, Entity.TYPE_MONSTER_SHOT, 0);
                        // distance is the larger axis gap, so the dominant component equals the
                        // shot's speed: dx 40, dy -20 and speed 4 give (4, -2). distance is at
                        // least 30 here, so there is no division by zero, and this replaces the
                        // facing-based velocity that spawnNear set.
                        fball.dx = dx * fball.speed() / distance;
                        fball.dy = dy * fball.speed() / distance;
                    }
                    break;
                }

                // In other modes it keeps its current velocity.
                if (ent.mode != 3 && ent.mode != 0) {
                    break;
                }

                ent.setAction(1);
                ent.dy = ent.speed();
                break;
            case Entity.TYPE_PLAYER_SHOT:
            case Entity.TYPE_MONSTER_SHOT:
                // A shot in mode 1 loses frameDelta health per tick and stops once health is below
                // zero.
                if (ent.mode != 1) {
                    break;
                }

                ent.health -= frameDelta;
                if (ent.health >= 0) {
                    return;
                }

                ent.dy = 0;
                ent.dx = 0;
                break;
            default:
                break;
        }

    }

    /**
     * Chebyshev distance, so the range checks above cover squares, not circles.
     */
    private int distance(Entity a, Entity b) {
        return Math.max(Math.abs(a.x - b.x), Math.abs(a.y - b.y));
    }

    /**
     * Returns false when a's move must be blocked, and applies damage, pickups, removal or
     * bouncing along the way. moveEntity arranges that a is the lower-typed party when both are
     * moving.
     */
    private boolean resolveCollision(Entity a, Entity b) {
        boolean passed = true;
        switch (a.type) {
            case Entity.TYPE_PLAYER:
                // Both sides take damage, the player through damagePlayer and so through the
                // shield first; b is removed at 0 health or less, and the player is blocked.
                if (b.isDamageable()) {
                    damagePlayer(b.attack());
                    b.health -= a.attack();
                    if (b.health <= 0) {
                        markRemoved(b);
                    }

                    passed = false;
                } else if (b.type == Entity.TYPE_MONSTER_SHOT) {
                    // Only a moving shot hurts; it is parked on the player and stopped, so it
                    // cannot hit again.
                    if (b.dx != 0 || b.dy != 0) {
                        damagePlayer(b.attack());
                        moveTo(b, a.x, a.y);
                        b.dx = 0;
                        b.dy = 0;
                        passed = false;
                    }
                } else if (b.isPickup()) {
                    // Pickups go to applyPickup and never block the player.
                    applyPickup(a, b);
                } else if (b.type != Entity.TYPE_PLAYER_SHOT) {
                    // TYPE_NONE is the tile probe here: flag 2 lets the player through and shows
                    // the level-end message 4 + mapIndex, and any other flag blocks.
                    if (b.type == Entity.TYPE_NONE) {
                        if (b.mode == 2) {
                            showMessage(4 + mapIndex);
                        } else {
                            passed = false;
                        }
                    } else {
                        passed = false;
                    }
                }
                break;
            case Entity.TYPE_MONSTER_1:
            case Entity.TYPE_MONSTER_2:
            case Entity.TYPE_MONSTER_3:
            case Entity.TYPE_MONSTER_4:
                // A moving player shot damages the monster, removes it at 0 health or less, and is
                // parked on it and stopped.
                if (b.type == Entity.TYPE_PLAYER_SHOT) {
                    if (b.dx != 0 || b.dy != 0) {
                        a.health -= b.attack();
                        if (a.health <= 0) {
                            markRemoved(a);
                        }

                        moveTo(b, a.x, a.y);
                        b.dx = 0;
                        b.dy = 0;
                    }
                } else if (!b.isPickup() && !b.isDamageable() && b.type != Entity.TYPE_MONSTER_SHOT) {
                    // Any other obstacle that is not a pickup, a damageable entity or a monster
                    // shot turns the monster around on both axes.
                    a.dx = -a.dx;
                    a.dy = -a.dy;
                    passed = false;
                }
                break;
            case Entity.TYPE_PLAYER_SHOT:
            case Entity.TYPE_MONSTER_SHOT:
                // Shots stop on anything except pickups and other shots.
                if (!b.isPickup() && b.type != Entity.TYPE_PLAYER_SHOT && b.type != Entity.TYPE_MONSTER_SHOT) {
                    a.dx = 0;
                    a.dy = 0;
                    passed = false;
                }
        }

        return passed;
    }

    /**
     * Tiers only go up: the lower weapon or shield is taken only when the current tier is at or
     * below it, and the higher one is always taken. Health is taken only when the player is below
     * maximum, and a pickup that was not taken stays on the map.
     */
    private void applyPickup(Entity ent, Entity pickup) {
        boolean consumed = false;
        switch (pickup.type) {
            case Entity.TYPE_WEAPON_2:
                if (weaponTier <= 12) {
                    weaponTier = 12;
                    charge = 100;
                    consumed = true;
                }
                break;
            case Entity.TYPE_WEAPON_3:
                weaponTier = 13;
                charge = 100;
                consumed = true;
                break;
            case Entity.TYPE_SHIELD_1:
                if (shieldTier <= 14) {
                    shieldTier = 14;
                    shieldCharge = 100;
                    consumed = true;
                }
                break;
            case Entity.TYPE_SHIELD_2:
                shieldTier = 15;
                shieldCharge = 100;
                consumed = true;
                break;
            case Entity.TYPE_ARMOUR_SMALL:
                armor += 3;
                consumed = true;
                break;
            case Entity.TYPE_ARMOUR_LARGE:
                armor += 10;
                consumed = true;
                break;
            case Entity.TYPE_HEALTH:
                if (ent.health < ent.maxHealth()) {
                    ent.health = ent.maxHealth();
                    consumed = true;
                }
        }

        if (consumed) {
            markRemoved(pickup);
        }

    }

    private void expireProjectile(Entity ent) {
        // Only mode-0 shots expire when their animation wraps; shots in other modes go on.
        if ((ent.type == Entity.TYPE_PLAYER_SHOT || ent.type == Entity.TYPE_MONSTER_SHOT) && ent.mode == 0) {
            markRemoved(ent);
        }

    }

    /**
     * Returns true only when the entity actually moved. The target is position + velocity *
     * frameDelta; the tile under the target centre is tested first, then entities in the rows
     * around the current y, and leaving the map counts as a solid tile.
     */
    private boolean moveEntity(Entity ent) {
        if (ent.dx == 0 && ent.dy == 0) {
            ent.setAction(0);
            return false;
        }

        // Only mode 0 is changed, so other modes (such as chasing) persist while moving.
        if (ent.mode == 0) {
            ent.setAction(1);
        }

        if (ent.dx != 0) {
            // Facing 0 is up, 1 right, 2 down and 3 left, with horizontal motion taking
            // precedence.
            ent.facing = ent.dx < 0 ? 3 : 1;
        } else {
            ent.facing = ent.dy < 0 ? 0 : 2;
        }

        int x = ent.x + ent.dx * frameDelta;
        int y = ent.y + ent.dy * frameDelta;
        int spriteIndex = frameCodes[ent.type] >> 16;
        SpriteSheet sheet = sheets[spriteIndex];
        int halfWidth = sheet.frameWidth / 2;
        int halfHeight = sheet.frameHeight / 2;
        // The whole sprite must stay inside the map; for a 16 px wide sprite on a 10-tile map, x
        // must be in 8..312.
        if (x >= halfWidth && x <= (mapWidth << tileShift) - halfWidth && y >= halfHeight && y <= (mapHeight << tileShift) - halfHeight) {
            int tileIndex = (y >> tileShift) * mapWidth + (x >> tileShift);
            byte tile = tileMap[tileIndex];
            byte flags = tileFlags[tile];
            if (flags != 0) {
                probeEntity.mode = flags;
                if (!resolveCollision(ent, probeEntity)) {
                    return false;
                }
            }

            // Rows are taken from the current y, not the target, so only entities within one row
            // of it are tested.
            int row = ent.y >> tileShift;

            for(int i = row - 1; i <= row + 1; ++i) {
                if (i >= 0 && i < mapHeight) {
                    for(Entity other = rowLists[i * 2 + 0]; other != null; other = other.next) {
                        if (other != ent && other.type != Entity.TYPE_REMOVED) {
                            SpriteSheet otherSheet = sheets[frameCodes[other.type] >> 16];
                            // The overlap box uses the larger half-size of the two sprites on each
                            // axis.
                            int checkW = Math.max(otherSheet.frameWidth / 2, halfWidth);
                            if (x <= other.x + checkW && x >= other.x - checkW) {
                                checkW = Math.max(otherSheet.frameHeight / 2, halfHeight);
                                if (y <= other.y + checkW && y >= other.y - checkW) {
                                    // A higher-typed mover hands over to a lower-typed moving
                                    // entity as a, so player-versus-monster cases are always
                                    // handled in the player branch, whoever moved.
                                    if (ent.type > other.type && other.isMoving()) {
                                        if (!resolveCollision(other, ent)) {
                                            return false;
                                        }
                                    } else if (!resolveCollision(ent, other)) {
                                        return false;
                                    }

                                    // The collision may have removed the mover, for example a
                                    // monster killed by the player.
                                    if (ent.type == Entity.TYPE_REMOVED) {
                                        return false;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            moveTo(ent, x, y);
            return true;
        } else {
            // The edge acts like flag 1; the result only triggers side effects such as monster
            // bouncing, because the entity never moves.
            probeEntity.mode = 1;
            resolveCollision(ent, probeEntity);
            return false;
        }
    }

    /**
     * Message 0 restarts the level, 4 loads the second map, 5 leads into 6, and any other message
     * just closes.
     */
    private void closeMessage(int index) {
        messageIndex = -1;
        switch (index) {
            case 0:
                restartGame();
                break;
            case 4:
                startLevel(1);
                break;
            case 5:
                showMessage(6);
        }

        repaint(0, 0, screenWidth, screenHeight);
    }

    /**
     * Shield 15 halves damage. The shield absorbs hits while its charge exceeds the damage;
     * otherwise the rest goes to health and the shield is lost: charge 10 and damage 25 leave
     * health 15 lower. Death is triggered only below zero, after which health is clamped to 0.
     */
    private void damagePlayer(int damage) {
        if (shieldTier == 15) {
            damage /= 2;
        }

        if (shieldCharge > damage) {
            shieldCharge -= damage;
        } else {
            player.health -= damage - shieldCharge;
            shieldCharge = 0;
            shieldTier = -1;
        }

        if (player.health < 0) {
            player.health = 0;
            showMessage(0);
        }

    }

    /**
     * The basic weapon fires one type-19 shot with a 10-tick cooldown; tier 13 fires three for 10
     * charge and tier 12 fires one for 5, so 100 charge gives 10 or 20 uses before falling back to
     * the basic weapon.
     */
    private void useItem() {
        if (weaponTier == 11) {
            if (tickCount - lastSpawnTick < 10) {
                return;
            }

            spawnNear(player, 19, 0);
            lastSpawnTick = tickCount;
            return;
        } else if (weaponTier == 13) {
            spawnNear(player, 19, -1);
            spawnNear(player, 19, 0);
            spawnNear(player, 19, 1);
            charge -= 10;
        } else if (weaponTier == 12) {
            spawnNear(player, 19, 0);
            charge -= 5;
        }

        if (charge <= 0) {
            weaponTier = 11;
            charge = 0;
        }

    }

    /**
     * Velocity points along the source's facing at the new entity's speed, plus a sideways offset
     * mirrored for facings 2 and 3. The entity starts two velocity steps ahead: facing 1, speed 4
     * and offset 1 give velocity (4, 1) at source + (8, 2).
     */
    private Entity spawnNear(Entity source, int type, int offset) {
        Entity ent = new Entity(type);
        ent.setAction(1);
        int speed = ent.speed();
        switch (source.facing) {
            case 0:
                ent.dx += offset;
                ent.dy -= speed;
                break;
            case 1:
                ent.dx += speed;
                ent.dy += offset;
                break;
            case 2:
                ent.dx -= offset;
                ent.dy += speed;
                break;
            case 3:
                ent.dx -= speed;
                ent.dy -= offset;
        }

        ent.x = source.x + ent.dx * 2;
        ent.y = source.y + ent.dy * 2;
        addToRow(ent, true);
        return ent;
    }

    /**
     * Centres the player, clamped to 0..maxCameraX and 0..maxCameraY.
     */
    private void centerCamera() {
        int x = player.x - screenWidth / 2;
        if (x < 0) {
            x = 0;
        } else if (x > maxCameraX) {
            x = maxCameraX;
        }

        cameraX = x;
        int y = player.y - screenHeight / 2;
        if (y < 0) {
            y = 0;
        } else if (y > maxCameraY) {
            y = maxCameraY;
        }

        cameraY = y;
    }

    public void keyReleased(int keyCode) {
        // If no key was pressed since the message appeared, the release falls through to movement
        // handling.
        if (messageIndex != -1 && keyHeld) {
            if (moreTextOffset != 0) {
                messageScroll = moreTextOffset;
                repaint(0, 0, screenWidth, screenHeight);
            } else {
                closeMessage(messageIndex);
            }
        } else {
            // Game actions 1, 2, 5 and 6 are UP, LEFT, RIGHT and DOWN; releasing the current one
            // reverts to the previous direction, and -1 stops the player.
            int action = super.getGameAction(keyCode);
            switch (action) {
                case 1:
                case 2:
                case 5:
                case 6:
                    if (action == currentAction) {
                        currentAction = previousAction;
                        movePlayer(currentAction);
                    }

                    // Cleared on every direction release, so only one level of fallback exists.
                    previousAction = -1;
            }

        }
    }

    public void keyPressed(int keyCode) {
        // While a message is up, a press only arms keyHeld; keyReleased then acts.
        if (messageIndex != -1) {
            keyHeld = true;
        } else {
            switch (keyCode) {
                // Key code -7 is ignored and -6 fires, like the FIRE game action (8).
                case -7:
                    break;
                case -6:
                    useItem();
                    break;
                default:
                    int action = super.getGameAction(keyCode);
                    switch (action) {
                        case 1:
                        case 2:
                        case 5:
                        case 6:
                            previousAction = currentAction;
                            currentAction = action;
                            movePlayer(currentAction);
                            break;
                        case 8:
                            useItem();
                    }
            }

        }
    }

    /**
     * Any value other than the four directions, including -1, stops the player.
     */
    private void movePlayer(int direction) {
        switch (direction) {
            case 1:
                player.dx = 0;
                player.dy = -player.speed();
                break;
            case 2:
                player.dx = -player.speed();
                player.dy = 0;
                break;
            case 5:
                player.dx = player.speed();
                player.dy = 0;
                break;
            case 6:
                player.dx = 0;
                player.dy = player.speed();
                break;
            default:
                player.dy = 0;
                player.dx = 0;
        }

    }

    /**
     * Loads the map with its persistent entities and shows intro message 2 + index.
     */
    private void startLevel(int index) {
        loadMap(index, true);
        centerCamera();
        showMessage(2 + index);
    }

    /**
     * Resets equipment, then reloads the current map from its file.
     */
    void restartGame() {
        weaponTier = 11;
        charge = 0;
        shieldTier = -1;
        shieldCharge = 0;
        armor = 0;
        startLevel(mapIndex);
    }

    /**
     * Reads fields in exactly saveState's order. The map is loaded without its persistent
     * entities, which come from the stream; records are read until EOFException, which is the
     * normal end, so a stream must contain a type-0 entity to set player.
     */
    void loadState(DataInputStream in) throws IOException {
        weaponTier = in.readShort();
        charge = in.readShort();
        shieldTier = in.readShort();
        shieldCharge = in.readShort();
        armor = in.readShort();
        // loadMap replaces rowLists, so it must run before any entity is added.
        loadMap(in.readByte(), false);

        try {
            while (true) {
                Entity ent = new Entity(in.readShort());
                ent.x = in.readShort();
                ent.y = in.readShort();
                ent.dx = in.readShort();
                ent.dy = in.readShort();
                ent.mode = in.readShort();
                ent.facing = in.readShort();
                ent.frame = in.readShort();
                ent.health = in.readShort();
                addToRow(ent, true);
                int sheetIndex = frameCodes[ent.type] >> 16;
                sheets[sheetIndex].load();
                if (ent.type == 0) {
                    player = ent;
                }
            }
        } catch (EOFException e) {
            centerCamera();
            showMessage(1);
        }

    }

    /**
     * Writes nine shorts per persistent entity, row by row, with no count or terminator; loadState
     * detects the end by running out of data.
     */
    void saveState(DataOutputStream out) throws IOException {
        out.writeShort(weaponTier);
        out.writeShort(charge);
        out.writeShort(shieldTier);
        out.writeShort(shieldCharge);
        out.writeShort(armor);
        out.writeByte(mapIndex);

        for(int row = 0; row < mapHeight; ++row) {
            Entity ent = rowLists[row * 2 + 0];

            while(ent != null) {
                if (Entity.isPersistent(ent.type)) {
                    out.writeShort(ent.type);
                    out.writeShort(ent.x);
                    out.writeShort(ent.y);
                    out.writeShort(ent.dx);
                    out.writeShort(ent.dy);
                    out.writeShort(ent.mode);
                    out.writeShort(ent.facing);
                    out.writeShort(ent.frame);
                    out.writeShort(ent.health);
                }

                ent = ent.next;
            }
        }

    }

    /**
     * Format: a skipped UTF string, width and height shorts, a tileset byte, run-length tiles,
     * then an entity count followed by a type byte and x, y shorts per entity. Exceptions are
     * printed and swallowed.
     */
    private void loadMap(int index, boolean loadPersistent) {
        mapIndex = index;
        String path = mapFiles[index];
        DataInputStream in = null;

        try {
            in = new DataInputStream(this.getClass().getResourceAsStream(path));
            in.readUTF();
            mapWidth = in.readShort();
            mapHeight = in.readShort();
            // Negative when the map is smaller than the screen.
            maxCameraX = mapWidth * tileSize - screenWidth;
            maxCameraY = mapHeight * tileSize - screenHeight;
            tilesetIndex = in.readByte();
            tileMap = new byte[mapWidth * mapHeight];
            int outputIndex = 0;

            while(true) {
                // The tile data is complete; rows and the moving list are rebuilt before entities
                // are added, and this branch is the loop's only normal exit.
                if (outputIndex >= tileMap.length) {
                    movingHead = null;
                    rowLists = new Entity[mapHeight * 2];

                    for(int entityCount = in.readShort(); entityCount > 0; --entityCount) {
                        byte type = in.readByte();
                        short x = in.readShort();
                        short y = in.readShort();
                        if (loadPersistent || !Entity.isPersistent(type)) {
                            Entity ent = new Entity(type);
                            ent.x = x;
                            ent.y = y;
                            addToRow(ent, true);
                            int sheetIndex = frameCodes[ent.type] >> 16;
                            sheets[sheetIndex].load();
                            if (ent.type == 0) {
                                player = ent;
                            }

                            // Types 1 and 3 start moving horizontally and types 2 and 4
                            // vertically, at their own speed.
                            if (type == 1 || type == 3) {
                                ent.dx = ent.speed();
                            }

                            if (type == 2 || type == 4) {
                                ent.dy = ent.speed();
                            }
                        }
                    }

                    in.close();
                    break;
                }

                // run-length encoded tiles: high bit set means a repeated run
                int value = in.readByte() & 255;
                if ((value & 128) == 128) {
                    value &= 127;
                    int length = in.readByte() & 255;

                    for(int runEnd = outputIndex + length; outputIndex < runEnd; ++outputIndex) {
                        tileMap[outputIndex] = (byte)value;
                    }
                } else {
                    tileMap[outputIndex++] = (byte)value;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The ground sheet and the type-19 sheet are loaded even after a failed read.
        sheets[layerSheetIndex[tilesetIndex]].load();
        sheets[frameCodes[19] >> 16].load();
    }

    /**
     * Appends at the tail of the list for y's row, which must lie in 0..mapHeight-1; moving
     * entities are also pushed onto the front of the moving list when manageMoving is set.
     */
    private void addToRow(Entity ent, boolean manageMoving) {
        int row = ent.y >> tileShift;
        Entity last = rowLists[row * 2 + 1];
        if (last == null) {
            rowLists[row * 2 + 0] = ent;
            rowLists[row * 2 + 1] = ent;
        } else {
            last.next = ent;
            ent.prev = last;
            rowLists[row * 2 + 1] = ent;
        }

        if (manageMoving && ent.isMoving()) {
            ent.nextMoving = movingHead;
            movingHead = ent;
        }

    }

    /**
     * Every loop skips TYPE_REMOVED, so ent is out of play at once, while unlinking waits for the end
     * of the tick.
     */
    private void markRemoved(Entity ent) {
        ent.type = Entity.TYPE_REMOVED;
        pendingRemoval.addElement(ent);
    }

    /**
     * Finds the row from the current y, so y must still match the row the entity was added to.
     * With manageMoving false the entity stays on the moving list and keeps its type, as moveTo
     * needs; with true it is unlinked by a linear search and marked removed.
     */
    private void removeFromRow(Entity ent, boolean manageMoving) {
        int row = ent.y >> tileShift;
        Entity head = rowLists[row * 2 + 0];
        Entity tail = rowLists[row * 2 + 1];
        if (ent.prev != null) {
            ent.prev.next = ent.next;
        } else if (ent == head) {
            rowLists[row * 2 + 0] = ent.next;
        }

        if (ent.next != null) {
            ent.next.prev = ent.prev;
        } else if (ent == tail) {
            rowLists[row * 2 + 1] = ent.prev;
        }

        ent.next = null;
        ent.prev = null;
        if (manageMoving) {
            if (ent.isMoving()) {
                if (movingHead != ent) {
                    for(Entity prev = movingHead; prev != null; prev = prev.nextMoving) {
                        if (prev.nextMoving == ent) {
                            prev.nextMoving = ent.nextMoving;
                            break;
                        }
                    }
                } else {
                    movingHead = ent.nextMoving;
                }

                ent.nextMoving = null;
            }

            ent.type = Entity.TYPE_REMOVED;
        }

    }

    /**
     * Unlinks using the old y before updating it, then appends at the new row's tail; the moving
     * list is left alone.
     */
    private void moveTo(Entity ent, int x, int y) {
        int oldRow = ent.y >> tileShift;
        int newRow = y >> tileShift;
        if (oldRow != newRow) {
            removeFromRow(ent, false);
        }

        ent.x = x;
        ent.y = y;
        if (oldRow != newRow) {
            addToRow(ent, false);
        }

    }

    static {
        // Indexed by entity type, with one entry for each of the 21 types.
        frameCodes = new int[]{65536, 196608, 196611, 262144, 262147, 327695, 327701, 327702, 327703, 327693, 327694, 0, 1, 2, 3, 4, 5, 6, 7, 131072, 131072};
        defaultFrame = new int[]{0};
        // Two arrays per type, 42 entries in all, in the order used by type * 2 + min(mode, 1).
        animFrames = new int[][]{{1}, {0, 1, 2, 1}, {1}, {0, 1, 2, 1}, {1}, {0, 1, 2, 1}, {1}, {0, 1, 2, 1}, {1}, {0, 1, 2, 1},
                defaultFrame, defaultFrame, defaultFrame, defaultFrame, defaultFrame, defaultFrame, defaultFrame,
                defaultFrame, defaultFrame, defaultFrame, defaultFrame, defaultFrame, defaultFrame, defaultFrame,
                defaultFrame, defaultFrame, defaultFrame, defaultFrame, defaultFrame, defaultFrame, defaultFrame,
                defaultFrame, defaultFrame, defaultFrame, defaultFrame, defaultFrame, defaultFrame, defaultFrame,
                {2, 3, 4}, {0, 1}, {2, 3, 4}, {0, 1}};
        // Index 0 is for death, 1 for a loaded game, 2 and 3 are map intros, 4 and 5 come from the
        // level-end tile, and 6 follows 5.
        messages = new String[]{"You have died.\nAs a true wizard you can resurrect yourself by pushing any button.", "Your previous game has been loaded.\n\nPress any key", "You are Gladiolus The Wizard. An evil mage has cast a spell on your favourite frog and turned her into an ugly princess. Now it's up to you to kill the mage and save the frog.\nGood luck!", "You continue your journey into the island. Many dangers await you...", "Congratulations!\nYou have cleared the landing area. You are ready to move on.", "Phew... You take a short break and prepare to move on...", "You completed the demo! Visit game-studio.example to find out more about the adventures of Gladiolus.\nPress a key to quit"};
        mapFiles = new String[]{"/map1.map", "/map2.map"};
    }
}
