/*
 * Runs a small game on a Nokia full-screen canvas with a 128 by 160 screen. startGame launches a
 * loop that keeps re-queuing itself with callSerially and repaints at most every 80 ms; paint then
 * runs one step of a state machine chosen by screenState, which loads data, shows menus and plays
 * levels. During play, a fixed pool of 39 Actor slots is kept on linked active and free lists.
 * Level objects are spawned and released as their rectangles in levelData enter or leave the view,
 * and a checkpoint copy of levelData allows restarts. Background tiles are drawn bit by bit into a
 * wrapping off-screen buffer, which is then copied to the screen in up to four pieces. All
 * resources come through one shared DataInputStream and its record table, and packed images are
 * rebuilt into PNG bytes before Image.createImage; nearly all state is static and shared with
 * Actor and Animation, so load, reset and update must run in the order the screen states drive
 * them.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

// Main canvas class.
public final class GameScreen
        extends FullCanvas
        implements Runnable {

    // Key sequence that toggles the cheat mode in the main menu.
    final int[] cheatKeys = { 256, 512, 256, 512 };
    /**
     * Position reached in cheatKeys; the main menu moves it on each matching press and sets it
     * back to zero on any other key.
     */
    static int cheatKeyIndex;
    /**
     * loadStep fills rows 0 to 4 from the /c stream, each row count bytes long; lookupValue reads
     * them as signed bytes.
     */
    static byte[][] lookupTables = new byte[6][];
    /**
     * Full int values that lookupValue returns when the table argument is negative; same length as
     * each filled lookupTables row.
     */
    static int[] lookupDefaults;
    /**
     * Number of data animations; animations and levelImages get one more entry so that index
     * animationCount can hold the splash.
     */
    static int animationCount;
    /**
     * Index where the per-level animations start; entries from here up to animationCount - 1 are
     * loaded for each level and cleared by unloadLevel.
     */
    static int firstLevelAnimation;
    static int firstLevelImage;
    static int tileSetCount;
    static int levelCount;
    /**
     * Per level, the record number in the /m stream that holds its tile map.
     */
    static byte[] levelMaps;
    static byte[] levelFlagTable;
    /**
     * Bit n set means the level needs animation n, counting from index 0 rather than from
     * firstLevelAnimation; levelImageMasks works the same way for image slots and levelTableMasks
     * for the 37 cons.bin entries.
     */
    static long[] levelAnimationMasks;
    static long[] levelImageMasks;
    static long[] levelTableMasks;
    static String[] texts;
    static Animation[] animations;
    /**
     * Per slot: [0] is the normal image and [1] the mirrored one; some slots add palette variants
     * in [2] and [3], and ready-made images have only [0].
     */
    static Image[][] levelImages;
    static int hudIndex;
    /**
     * Per tile-set type: [0] is the sheet and [1] its mirrored copy. Each type is loaded once per
     * level, when a layer first uses it.
     */
    static Image[][] tileImages;
    /**
     * Per-level constant tables with 37 entries each, filled by loadConsData only for entries
     * whose bit is set in levelTableMasks, and set back to null by unloadLevel.
     */
    public static short[][] shortTables = new short[37][];
    public static int[][] intTables = new int[37][];
    public static int[][][] subTables = new int[37][][];
    public static int[][] entryTables = new int[37][];
    /**
     * Pool created once by initObjects; slots are only moved between the active and free lists,
     * never replaced.
     */
    static Actor[] objects;
    /**
     * Links in both directions over slot numbers. Each slot is on either the active list starting
     * at headIndex or the free list starting at freeHead, and -1 ends a list.
     */
    static short[] nextIndex;
    static short[] prevIndex;
    static int headIndex;
    static int freeHead;
    /**
     * Singly linked draw order, rebuilt by depth on each drawObjects call.
     */
    static short[] drawNext;
    /**
     * updateFrame reads this after each actor update to pick the next slot, so code that changes
     * it during an update changes the rest of the walk.
     */
    static int drawCursor;
    /**
     * Key of each slot for dynamic actors (those not tied to a level object). It starts at -slot -
     * 64 and drops by 64 on each release, so -key & 63 always gives the slot back.
     */
    static int[] slotKeys;
    static int activeCount;
    static int layerCount;
    static int[] layerTypes;
    static int[] layerWidths;
    static int[] layerHeights;
    /**
     * One byte per tile: bit 7 marks a mirrored tile, the low seven bits give the tile index in
     * the sheet, and 127 means an empty tile.
     */
    static byte[][] layerTiles;
    /**
     * Number of 8-pixel tiles in one row of each layer's sheet.
     */
    static int[] layerTileSizes;
    /**
     * Map size in pixels, which is the tile count times 8.
     */
    static int[] mapWidths;
    static int[] mapHeights;
    /**
     * While false, drawWrapped fills the view with black instead of copying the buffer.
     */
    static boolean needsRedraw;
    /**
     * Makes the next updateClip redraw the whole tile range instead of only the rows and columns
     * that changed.
     */
    static boolean clipDirty;
    /**
     * Tile columns and rows, inclusive, that the wrapping buffer currently holds.
     */
    static int clipX;
    static int clipXEnd;
    static int clipY;
    static int clipYEnd;
    // Wrapping tile buffer size in pixels.
    static int bufWidth;
    static int bufHeight;
    static Image buffer;
    static Graphics bufferGraphics;
    /**
     * zoneTimes gives each zone's frame limit, zoneLengths its actor count, zoneObjects the actor
     * ids and zoneScripts 8 bytes per script step.
     */
    static int zoneCount;
    static short[] zoneTimes;
    static byte[] zoneLengths;
    static short[][] zoneObjects;
    static byte[][][] zoneScripts;
    /**
     * -1 when no zone is requested. zonePhase is -1 before a requested zone starts and then counts
     * the frames it has run.
     */
    static int currentZone;
    static int zonePhase = -1;
    static int phaseTick;
    static int zoneTriggerId;
    static Actor zoneTrigger;
    /**
     * While set, player input is cleared every frame and the black bars are drawn.
     */
    static boolean inCutscene;
    /**
     * Scroll request for the next camera update; the lowest priority value wins, and 0 means no
     * request.
     */
    static int scrollTargetX;
    static int scrollTargetY;
    static int scrollBestX;
    static int scrollBestY;
    /**
     * One-shot limits for the view centre; each resets to its open value after it has clamped
     * once.
     */
    static int leftBound;
    static int rightBound;
    static int camX;
    static int camY;
    static int camVX;
    static int camVY;
    /**
     * View rectangle in map pixels: left, top, right, bottom, covering 128 by 144.
     */
    static short[] viewRect = new short[4];
    /**
     * Flag byte of the current level; bit 64 makes computeTileMask treat the map as a single row
     * of cells.
     */
    static int levelFlags;
    static int objCount;
    /**
     * Records of the level objects: each starts with a 2-byte type, has its flags at +2 and its
     * rectangle at +10 to +17, and is 18 bytes plus two per field long.
     */
    static byte[] levelData;
    static short[] objOffsets;
    static int messageRecord;
    static String[] levelMessages;
    static int levelIndex;
    static int difficulty;
    /**
     * Per level object, the slot it holds, or -1 when it is not spawned.
     */
    static short[] objSlot;
    /**
     * Per level object, the map-cell mask of its stored rectangle, computed by reloadLevel.
     */
    static long[] objMask;
    /**
     * Checkpoint copy written by saveLevelState and copied back by reloadLevel; levelOriginal
     * keeps the data exactly as it was loaded.
     */
    static byte[] levelBackup;
    static byte[] levelOriginal;
    static int savedPickups;
    static int savedScoreCount;
    static int savedScrollLock;
    /**
     * Pickups and lives when the level finished loading; restoreLevelOriginal returns to these
     * while lives remain.
     */
    static int levelStartPickups;
    static int levelStartLives;
    static int frameTotal;
    /**
     * When on, all levels are listed and the full main menu is shown.
     */
    static boolean cheatOn = false;
    static boolean exitRequested;
    /**
     * Starting lives, indexed by difficulty.
     */
    static final int[] defaultValues = { 999, 3, 1 };
    /**
     * The play area is drawn this many pixels lower, under the HUD; reloadLevel sets it to 16.
     */
    static int scrollOffset;
    static boolean shaking = false;
    static int shakeTicks = 0;
    static int shakeDir = 4;
    static boolean destroyRequested;
    static String pendingUrl = null;
    static long frameStart;
    static long lastPaintMillis;
    /**
     * Number of unlocked levels, counted from 1; lastProgress is the 0-based level to resume.
     */
    static int maxProgress;
    static int lastProgress;
    static boolean moreGamesSeen;
    /**
     * The single input stream shared by all loaders. recordOffsets[i] is the start of record i,
     * measured from the byte after the record table.
     */
    static DataInputStream dataStream;
    static int recordIndex;
    static int readOffset;
    static int recordTotal;
    static int[] recordOffsets;
    /**
     * keysDown holds the keys down this frame, keysPressed the keys that went down this frame, and
     * keyMask the live state kept up to date by the key events.
     */
    static int keysDown;
    static boolean debugMode = false;
    static int keysPressed;
    static int doubleTapKeys;
    static int lastTapKeys;
    static int tapTicks;
    static int keyMask;
    /**
     * Ring of up to five queued key states; one slot always stays empty so a full queue can be
     * told apart from an empty one.
     */
    private static int[] keyQueue = new int[6];
    private static int queueTail;
    private static int queueHead;
    static short[] angleTable = new short[33];
    /**
     * One quarter turn of a 256-unit circle, 65 entries scaled by 4096; cosScaled and sinScaled
     * fold every angle into this range.
     */
    static short[] sineTable = new short[65];
    static short[] cosineTable = new short[65];
    /**
     * Header values of the packed image being rebuilt, set by readPngHeader and computePngSizes
     * and read by the write helpers; because they are shared, only one image can be rebuilt at a
     * time.
     */
    static int pngWidth = 0;
    static int pngHeight = 0;
    static int pngBitDepth = 0;
    static int pngPaletteSize = 0;
    static int pngHasAlpha = 0;
    static int pngDataSize = 0;
    static int pngTransparencySize = 0;
    static int pngBufferSize = 0;
    static int pngHeaderSize = 0;
    static int pngWritePos = 0;
    static int[] crcTable;
    static byte[] pngBuffer = null;
    private static Sound[] sounds;
    private static Sound currentSound;
    private static boolean soundOn;
    private static boolean soundFinished;
    private static long soundTimer = 0L;
    /**
     * Actor that animatePopup swings around a point; drawObjects finishes it when its closing
     * sequence ends.
     */
    static Actor popup;
    static int popupValue;
    static int popupDir;
    /**
     * Pixel spacing between lines in drawTextBlock; drawHud sets it to 8 for a moment and back to
     * 13.
     */
    static int lineHeight = 13;
    /**
     * Each menu array lists text indices, and handleMenuAction uses the same numbers to choose the
     * action.
     */
    static final int[] pauseMenu = {
        9, 10, 11, 7, 5, 6
    };
    static final int[] mainMenu = {
        0, 1, 3, 7, 4, 5, 6
    };
    static final int[] shortMainMenu = {
        0, 3, 7, 4, 5, 6
    };
    static final int[] difficultyMenu = {
        14, 15, 16
    };
    static int textScroll;
    static int textPos;
    /**
     * The font sheet built in four palettes; fontIndex picks one of them.
     */
    static Image[] fontImages;
    /**
     * Four bytes per glyph: x and y in the sheet, then width and height.
     */
    static byte[] fontMetrics;
    /**
     * Eight (dx, dy) pairs; drawing text at each offset and then once in the middle gives an
     * outline.
     */
    static final int[] outlineOffsets =
            { -1, 0, 1, 0, 0, 1, 0, -1, -1, 1, -1, -1, 1, -1, 1, 1 };
    static boolean menuDirty = false;
    static int menuAnimPhase;
    public static int shownMessage = -1;
    /**
     * The value 4369 asks for a full HUD redraw; any of its bits makes drawHud repaint.
     */
    static int redrawFlags;
    static boolean repaintNeeded = false;
    static byte[][] menuImageData;
    static Image shopImage;
    static Image arrowLeft;
    static Image arrowRight;
    static int shopIndex;
    /**
     * Application properties read into urlValues at start; the value "no" turns off a promotional
     * page's link.
     */
    static final String[] urlKeys = {
        "URL-LMNS", "URL-ASP2", "URL-PPTT", "URL-ACTION", "URL-OPERATOR"
    };
    static String[] urlValues = new String[5];
    static long lastRepaintMillis;
    static int loadProgress = 0;
    /**
     * Current screen of the paint state machine; stateTick counts paints since the last
     * switchScreen.
     */
    static int screenState = 1;
    static int lastScreen;
    static int stateTick = 0;
    static String pendingText;
    static int lastSelection = -1;
    static int menuSelection;
    /**
     * Target that drawTextBlock, drawTextLine and drawPanels draw into; paint points it at
     * bufferGraphics to cache static screens.
     */
    static Graphics currentGraphics;
    static boolean painting;
    static boolean hudTextShown;
    static boolean confirmRestart;
    static boolean confirmShown = false;
    /**
     * Index animationCount once loadStep has run, which is the extra slot used for the splash.
     */
    static int splashIndex = -1;
    static int slideStep;
    static int slideDir;
    static boolean slideDone;

    /**
     * Returns lookupTables[table][index] as a signed byte, or the full int lookupDefaults[index]
     * when table is negative; for example, lookupValue(6, 1) reads row 1.
     */
    static int lookupValue(int index, int table) {
        if (table >= 0) {
            return lookupTables[table][index];
        }
        return lookupDefaults[index];
    }

    /**
     * Builds the 39-slot pool and its link arrays; resetObjectList must run before any slot is
     * handed out.
     */
    private static void initObjects() {
        objects = new Actor[39];
        nextIndex = new short[39];
        prevIndex = new short[39];
        drawNext = new short[39];
        slotKeys = new int[39];
        int i0 = 0;
        while (i0 < 39) {
            objects[i0] = new Actor();
            ++i0;
        }
    }

    /**
     * Puts all 39 slots on the free list in order 0 to 38 with links in both directions, empties
     * the active list, resets each actor and sets slotKeys back to -slot - 64. This makes every
     * dynamic id handed out earlier stale.
     */
    private static void resetObjectList() {
        activeCount = 0;
        int i0 = 0;
        while (i0 < 39) {
            nextIndex[i0] = (short)(i0 + 1);
            prevIndex[i0] = (short)(i0 - 1);
            objects[i0].slot = -1;
            objects[i0].reset();
            slotKeys[i0] = -i0 + -64;
            ++i0;
        }
        prevIndex[0] = -1;
        nextIndex[38] = -1;
        headIndex = -1;
        freeHead = 0;
    }

    /**
     * Takes the head of the free list, lets the actor attach to level object i0 (or to a new
     * dynamic id when i0 is negative), and pushes the slot onto the front of the active list.
     * Returns null when the pool is empty or attach refuses.
     */
    static Actor allocObject(int i0, boolean z0) {
        short s0;
        if ((s0 = (short) freeHead) < 0) {
            return null;
        }
        // A level object is refused when it already holds a slot or has flag 2 set; passing z0
        // true skips both checks.
        boolean free = !(i0 >= 0 && !z0 && (objSlot[i0] >= 0 || GameScreen.hasFlag(i0, 2)));
        if (free && objects[s0].attach(s0, i0)) {
            if (i0 >= 0) {
                objSlot[i0] = s0;
            } else {
                // A dynamic actor takes the slot's current key as its id, which findObjectSlot can
                // turn back into the slot.
                i0 = objects[s0].dataIndex = slotKeys[s0];
            }
            // Removes the slot from the head of the free list, then links it in as the new active
            // head.
            freeHead = nextIndex[s0];
            if (freeHead >= 0) {
                prevIndex[freeHead] = -1;
            }
            nextIndex[s0] = (short) headIndex;
            if (headIndex >= 0) {
                prevIndex[headIndex] = s0;
            }
            headIndex = s0;
            ++activeCount;
            // After the dynamic branch, i0 holds a negative key, so enter runs only for actors
            // tied to level data.
            if (i0 >= 0) {
                objects[s0].enter();
            }
            return objects[s0];
        }
        return null;
    }

    /**
     * Detaches the actor in slot i0 and moves the slot from the active list to the head of the
     * free list. When detach refuses, the lists stay unchanged and null is returned.
     */
    static Actor releaseObject(int i0) {
        if (objects[i0].detach()) {
            int i1;
            if ((i1 = objects[i0].dataIndex) >= 0) {
                objSlot[i1] = -1;
            } else {
                // Lowering the key by 64 keeps the slot number in the low six bits but no longer
                // matches earlier ids. For example, slot 5 goes from -69 to -133, and both give 5
                // from -id & 63.
                slotKeys[i0] -= 64;
            }
            // Unlinks from the active list, updating the previous node or headIndex and then the
            // next node's back link.
            if (prevIndex[i0] >= 0) {
                nextIndex[prevIndex[i0]] = nextIndex[i0];
            } else {
                headIndex = nextIndex[i0];
            }
            if (nextIndex[i0] >= 0) {
                prevIndex[nextIndex[i0]] = prevIndex[i0];
            }
            prevIndex[i0] = -1;
            nextIndex[i0] = (short) freeHead;
            if (freeHead >= 0) {
                prevIndex[freeHead] = (short) i0;
            }
            freeHead = i0;
            --activeCount;
            return objects[i0];
        }
        return null;
    }

    /**
     * Ids of 0 or more are level objects and map through objSlot. A negative id finds its slot
     * from its low six bits and counts only while that slot's key still equals the id, so an id
     * from before a release gives -1.
     */
    static int findObjectSlot(int id) {
        if (id >= 0) {
            return objSlot[id];
        }
        int slot = -id & 63;
        if (id == slotKeys[slot]) {
            return slot;
        }
        return -1;
    }

    /**
     * Returns the live actor for id, spawning a level object with the live and flag-2 checks
     * skipped and then clearing its flag 2. A dynamic id with no matching slot gives null.
     */
    static Actor findOrCreateObject(int id) {
        int slot = GameScreen.findObjectSlot(id);
        if (slot < 0) {
            if (id >= 0) {
                Actor actor = allocObject(id, true);
                actor.clearFlags(2);
                return actor;
            }
            return null;
        }
        return objects[slot];
    }

    /**
     * The buffer is 17 tiles by 21 tiles, enough for the 17-column by 19-row range that updateClip
     * keeps, so new tiles wrap into space that is not on screen.
     */
    private static void initBuffer() {
        GameScreen.bufWidth = 136;
        GameScreen.bufHeight = 168;
        buffer = Image.createImage(bufWidth, bufHeight);
        bufferGraphics = buffer.getGraphics();
        DirectUtils.getDirectGraphics(bufferGraphics);
    }

    private static void clearLevelArrays() {
        layerWidths = null;
        layerHeights = null;
        mapWidths = null;
        mapHeights = null;
        Actor.tileData = null;
        layerTiles = null;
        layerTileSizes = null;
        layerTypes = null;
    }

    /**
     * Turns the camera's pixel position into the tile range from column x/8 to x/8+16 and row y/8
     * to y/8+18. When clipDirty is set it draws all of it; otherwise it draws only the columns,
     * then the rows, that entered the range since the last call. For example, with columns 10 to
     * 26 held, moving to start column 11 draws column 27 alone.
     */
    private static void updateClip(int i0, int i1) {
        boolean z0 = clipDirty;
        clipDirty = false;
        int i2 = (i0) / 8;
        int i3 = (i2) + 16;
        int i4 = (i1) / 8;
        int i5 = (i4) + 18;
        if (z0) {
            GameScreen.drawTiles(i2, i4, i3, i5);
            clipX = i2;
            clipY = i4;
            clipXEnd = i3;
            clipYEnd = i5;
        }
        int i6;
        int i7;
        // Moving right, the new columns run from the old end + 1 to the new end; moving left, from
        // the new start to the old start - 1.
        if (clipX != i2 || clipXEnd != i3) {
            if (clipX < i2) {
                i6 = clipXEnd + 1;
                i7 = i3;
            } else {
                i6 = i2;
                i7 = clipX + -1;
            }
            GameScreen.drawTiles(i6, i4, i7, i5);
            clipX = i2;
            clipXEnd = i3;
        }
        // Rows are done after columns and use the column range just updated, so the corner a
        // diagonal move uncovers is filled as well.
        if (clipY != i4 || clipYEnd != i5) {
            if (clipY < i4) {
                i6 = clipYEnd + 1;
                i7 = i5;
            } else {
                i6 = i4;
                i7 = clipY + -1;
            }
            GameScreen.drawTiles(i2, i6, i3, i7);
            clipY = i4;
            clipYEnd = i5;
        }
    }

    /**
     * Copies the 128 by 144 view at map pixel (i0, i1) out of the wrapping buffer. The start and
     * end of each axis are taken modulo the buffer size, and an end that wraps below its start
     * splits that axis, giving one, two or four drawRegion calls.
     */
    private static void drawWrapped(Graphics graphics, int i0, int i1) {
        if (!needsRedraw) {
            graphics.setColor(0);
            graphics.setClip(0, 0, 128, 144);
            graphics.fillRect(0, 0, 128, 144);
            return;
        }
        // Example: with bufWidth 136 and i0 100, the start is 100 and the end is 228 % 136 = 92,
        // so a 36-pixel piece from 100 lands at x 0 and a 92-pixel piece from 0 lands at x 36.
        int i2 = i0 % bufWidth;
        int i3 = i1 % bufHeight;
        int i4 = (i0 + 128) % bufWidth;
        int i5 = (i1 + 144) % bufHeight;
        if (i4 > i2) {
            if (i5 > i3) {
                GameScreen.drawRegion(graphics, i2, i3, 128, 144, 0, 0);
            } else {
                GameScreen.drawRegion(graphics, i2, i3, 128, 144 - i5, 0, 0);
                GameScreen.drawRegion(graphics, i2, 0, 128, i5, 0, 144 - i5);
            }
        } else if (i5 > i3) {
            GameScreen.drawRegion(graphics, i2, i3, 128 - i4, 144, 0, 0);
            GameScreen.drawRegion(graphics, 0, i3, i4, 144, 128 - i4, 0);
        } else {
            GameScreen.drawRegion(graphics, i2, i3, 128 - i4, 144 - i5, 0, 0);
            GameScreen.drawRegion(graphics, i2, 0, 128 - i4, i5, 0, 144 - i5);
            GameScreen.drawRegion(graphics, 0, i3, i4, 144 - i5, 128 - i4, 0);
            GameScreen.drawRegion(graphics, 0, 0, i4, i5, 128 - i4, 144 - i5);
        }
    }

    private static void fillRowColor(Graphics graphics, int color, int y, int h) {
        graphics.setClip(0, y, 128, h);
        graphics.setColor(color);
        graphics.fillRect(0, y, 128, h);
    }

    /**
     * Clips to the destination rectangle (i4, i5, i2, i3) and draws the whole buffer shifted so
     * that buffer point (i0, i1) lands at (i4, i5).
     */
    private static void drawRegion(Graphics graphics, int i0, int i1, int i2, int i3, int i4, int i5) {
        graphics.setClip(i4, i5, i2, i3);
        graphics.drawImage(buffer, i4 - i0, i5 - i1, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws tiles from column i0 to i2 and row i1 to i3, inclusive and clamped to layer 0, into
     * the buffer at tile times 8 modulo the buffer size. For each cell the layers are drawn in
     * order, skipping layer 2 and empty tiles, so later layers cover earlier ones. Every layer is
     * indexed with layer 0's width, so all layers must have the same size.
     */
    private static void drawTiles(int i0, int i1, int i2, int i3) {
        int i4 = 0;
        int i5 = 0;
        if (i0 < 0) {
            i0 = 0;
        }
        if (i1 < 0) {
            i1 = 0;
        }
        if (i2 >= layerWidths[0]) {
            i2 = layerWidths[0] + -1;
        }
        if (i3 >= layerHeights[0]) {
            i3 = layerHeights[0] + -1;
        }
        int i6 = (i0 << 3) % bufWidth;
        int i7 = (i1 << 3) % bufHeight;
        int i8 = i1;
        while (i8 <= i3) {
            int i9 = i6;
            int i10 = i0;
            while (i10 <= i2) {
                int i11 = i10 + i8 * layerWidths[0];
                int i12 = 0;
                while (i12 < layerCount) {
                    if (i12!=2) {
                        i4 = layerTiles[i12][i11] & 255;
                        i5 = 0;
                        // High bit marks a horizontally mirrored tile.
                        if ((i4 & 128) != 0) {
                            // Flag 2 picks the mirrored sheet below.
                            i5 = 2;
                        }
                        if ((i4 &= 127) != 127) {
                            // Finds the tile's cell in the sheet: row is index / tiles per row and
                            // column is index % tiles per row, each times 8. Example: index 13
                            // with 6 tiles per row gives row 2, column 1, an offset of (8, 16).
                            int i13 = (i4 / layerTileSizes[i12] << 3);
                            int i14 = (i4 % layerTileSizes[i12] << 3);
                            Image image;
                            if (i5==2) {
                                image = tileImages[layerTypes[i12]][1];
                                // In the mirrored sheet a cell at x sits at width - x - 8.
                                i14 = image.getWidth() + -i14 + -8;
                            } else {
                                image = tileImages[layerTypes[i12]][0];
                            }
                            bufferGraphics.setClip(i9, i7, 8, 8);
                            bufferGraphics.drawImage(image, i9 - i14, i7 - i13, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    ++i12;
                }
                // The destination wraps at the buffer edge by subtracting, which matches the
                // modulo used for the starting position.
                i9 += 8;
                if (i9 >= bufWidth) {
                    i9 -= bufWidth;
                }
                ++i10;
            }
            i7 += 8;
            if (i7 >= bufHeight) {
                i7 -= bufHeight;
            }
            ++i8;
        }
    }

    /**
     * Linear search of every zone's actor list; returns the first zone that lists id, or -1.
     */
    static int findZone(int id) {
        int zone = 0;
        while (zone < zoneCount) {
            int i = 0;
            while (i < zoneLengths[zone]) {
                if (zoneObjects[zone][i] == id) {
                    return zone;
                }
                ++i;
            }
            ++zone;
        }
        return -1;
    }

    /**
     * Starts zone currentZone. It first removes every active actor's script, then spawns each
     * listed actor if needed, gives it script number i and runs its first step at once. It ends at
     * phase 1 and enters a cutscene unless bit 0 of zoneTrigger's field 18 is set, so zoneTrigger
     * must already be set.
     */
    private static void startZone() {
        Actor actor;
        short s0;
        int i3 = headIndex;
        while (i3 >= 0) {
            objects[i3].scriptId = -1;
            i3 = nextIndex[i3];
        }
        zonePhase = 0;
        phaseTick = 0;
        pendingText = null;
        int i4 = 0;
        while (i4 < zoneLengths[currentZone]) {
            s0 = zoneObjects[currentZone][i4];
            actor = GameScreen.findOrCreateObject(s0);
            // The player lets go of anything it holds before it follows a script.
            if (actor == Actor.player) {
                actor.releaseHeld();
                actor.dropHeld();
            }
            actor.scriptId = i4;
            actor.scriptStep = 0;
            actor.runScript();
            ++i4;
        }
        zonePhase = 1;
        phaseTick = 3;
        if ((zoneTrigger.readField(18) & 1) == 0) {
            inCutscene = true;
        }
    }

    /**
     * Ends the zone: finishes the trigger actor if it still holds a slot, clears the zone and
     * cutscene state, stuns the player if it had a script, and asks for a full HUD redraw.
     */
    private static void endZone() {
        short s0;
        currentZone = -1;
        zonePhase = -1;
        if ((s0 = objSlot[zoneTriggerId]) >= 0) {
            objects[s0].finish(false);
        }
        zoneTriggerId = -1;
        zoneTrigger = null;
        inCutscene = false;
        pendingText = null;
        if (Actor.player.scriptId >= 0) {
            Actor.player.stun();
        }
        redrawFlags = 4369;
    }

    /**
     * Runs whole game ticks with no drawing until endZone clears the zone; this ends because
     * zonePhase grows every tick until it reaches the zone's zoneTimes entry.
     */
    private static void runZoneUntilDone() {
        while (currentZone>=0&&zonePhase>=0) {
            GameScreen.updateFrame();
        }
    }

    /**
     * Clears the one-shot bounds and any scroll request.
     */
    private static void resetScroll() {
        leftBound = 0;
        rightBound = 0x7fffffff;
        scrollBestX = 0;
        scrollBestY = 0;
        scrollTargetX = -1;
        scrollTargetY = -1;
    }

    /**
     * A request is kept only when its priority is lower than the best so far; since the reset
     * value is 0, only negative priorities take effect. updateFrame uses -5 to follow a cutscene
     * trigger.
     */
    static void trackScrollX(int x, int priority) {
        if (priority < scrollBestX) {
            scrollBestX = priority;
            scrollTargetX = x;
        }
    }

    static void trackScrollY(int y, int priority) {
        if (priority < scrollBestY) {
            scrollBestY = priority;
            scrollTargetY = y;
        }
    }

    // Camera movement system
    static void updateCamera(boolean smooth) {
        // The target is the winning scroll request, or else the player's position (8.8 fixed
        // point, shifted down to pixels) plus Actor.offsetX and offsetY.
        int x = scrollBestX < 0 ? scrollTargetX : (Actor.player.posX >> 8) + Actor.offsetX;
        int y = scrollBestY < 0 ? scrollTargetY : (Actor.player.posY >> 8) + Actor.offsetY;
        // Centres the 128 by 144 view and keeps it inside the map. Examples: target x 40 gives
        // -24, clamped to 0; on a 400-pixel map, target 380 gives 316, clamped to 271.
        x -= 64;
        if (x < 0) {
            x = 0;
        }
        if (x >= mapWidths[0] - 128) {
            x = mapWidths[0] + -128 + -1;
        }
        y -= 72;
        if (y < 0) {
            y = 0;
        }
        if (y >= mapHeights[0] - 144) {
            y = mapHeights[0] + -144 + -1;
        }
        if (smooth && !exitRequested) {
            // Eases toward the target: the new velocity is (remaining distance + old velocity) /
            // 4, and the horizontal step is capped at 10. A target 100 pixels away from rest gives
            // a first step of 25, capped to 10.
            camVX = x - camX + camVX;
            camVY = y - camY + camVY;
            camVX /= 4;
            camVY /= 4;
            if (camVX < -10) {
                camVX = -10;
            }
            if (camVX > 10) {
                camVX = 10;
            }
            camX += camVX;
            camY += camVY;
        } else {
            camX = x;
            camY = y;
            camVX = 0;
            camVY = 0;
        }
        // Bounds apply to the view centre and reset once they clamp, so each one holds for a
        // single frame.
        if (camX + 64 < leftBound) {
            camX = leftBound - 64;
            leftBound = 0;
        }
        if (camX + 64 > rightBound) {
            camX = rightBound + -64;
            rightBound = 0x7fffffff;
        }
        // Shake moves camY by 4 pixels in alternating directions each frame until shakeTicks falls
        // below zero, then clamps camY to the map.
        if (shaking) {
            shaking = --shakeTicks >= 0;
            shakeDir = -shakeDir;
            camY += shakeDir;
            if (camY < 0) {
                camY = 0;
            }
            if (camY >= mapHeights[0] + -144) {
                camY = mapHeights[0] + -144 + -1;
            }
        }
        viewRect[0] = (short)camX;
        viewRect[1] = (short)camY;
        viewRect[2] = (short) (camX + 128);
        viewRect[3] = (short) (camY + 144);
        scrollBestX = 0;
        scrollBestY = 0;
        scrollTargetX = -1;
        scrollTargetY = -1;
    }

    /**
     * Makes a checkpoint. Every live actor clears flag 2 and stores its flags, masked to
     * 0x300000ff, into its field 2; then levelData is copied to levelBackup along with the
     * counters that reloadLevel restores.
     */
    static void saveLevelState() {
        int i0 = headIndex;
        while (i0 >= 0) {
            objects[i0].clearFlags(2);
            objects[i0].writeField(2, objects[i0].flags & 0x300000ff);
            i0 = nextIndex[i0];
        }
        System.arraycopy(levelData, 0, levelBackup, 0, levelData.length);
        savedPickups = Actor.pickupCount;
        savedScoreCount = Actor.scoreCount;
        savedScrollLock = Actor.scrollLock;
    }

    /**
     * Rewinds the level to its data as loaded. With no lives left, lives go back to the
     * difficulty's starting value and pickups to zero; otherwise both return to their values at
     * level start. It ends with a checkpoint, so the following reloadLevel starts from this state.
     */
    private static void restoreLevelOriginal() {
        GameScreen.resetObjectList();
        System.arraycopy(levelOriginal, 0, levelData, 0, levelData.length);
        if (Actor.lives <= 0) {
            Actor.lives = defaultValues[difficulty];
            Actor.pickupCount = 0;
        } else {
            Actor.pickupCount = levelStartPickups;
            Actor.lives = levelStartLives;
        }
        Actor.scoreCount = 0;
        Actor.scrollLock = 0;
        GameScreen.saveLevelState();
    }

    /**
     * Restarts play from the last checkpoint: frees every slot, restores levelBackup and the saved
     * counters, reloads the tile map, and clears zone, shake and scroll state. It then runs one
     * updateFrame so that actors in view spawn and the camera settles before the first paint.
     */
    private static void reloadLevel() {
        GameScreen.resetObjectList();
        System.arraycopy(levelBackup, 0, levelData, 0, levelData.length);
        Actor.pickupCount = savedPickups;
        Actor.scoreCount = savedScoreCount;
        Actor.scrollLock = savedScrollLock;
        Actor.loadTileMap();
        Actor.player = null;
        frameTotal = 0;
        exitRequested = false;
        pendingText = null;
        currentZone = -1;
        zonePhase = -1;
        zoneTriggerId = -1;
        zoneTrigger = null;
        inCutscene = false;
        slideDir = 0;
        int i1 = 0;
        while (i1 < objCount) {
            objSlot[i1] = -1;
            GameScreen.readObjectRect(i1, Actor.scanBox);
            // objMask is built once from the stored rectangle and serves updateFrame as a cheap
            // test before the full rectangle check.
            objMask[i1] = GameScreen.computeTileMask(Actor.scanBox);
            ++i1;
        }
        needsRedraw = true;
        clipDirty = true;
        redrawFlags = 4369;
        scrollOffset = 16;
        shaking = false;
        shakeTicks = 0;
        shakeDir = 4;
        GameScreen.clearMessage();
        Actor.clearPlayer();
        GameScreen.resetScroll();
        GameScreen.updateFrame();
        System.gc();
    }

    private static void updateFrame() {
        boolean zoneActive = zonePhase >= 0 && currentZone >= 0;
        if (zoneActive && inCutscene) {
            // In a cutscene, input is cleared on every tick so the player cannot act.
            GameScreen.resetInput();
        }
        int i1 = headIndex;
        while (i1 >= 0) {
            // The next link is read before the update, because the update may release this actor
            // and move its slot to the free list.
            drawCursor = nextIndex[i1];
            Actor actor = objects[i1];
            actor.advanceFrame();
            if (zoneActive && actor.scriptId >= 0) {
                actor.runScript();
            } else {
                actor.advanceState();
            }
            i1 = drawCursor;
        }
        // A requested zone with phase -1 starts on this tick; after that the phase counts up each
        // tick until it reaches zoneTimes and the zone ends.
        if (currentZone >= 0) {
            if (zonePhase < 0) {
                GameScreen.startZone();
            } else {
                phaseTick += 3;
                zonePhase++;
                if (zonePhase >= zoneTimes[currentZone]) {
                    GameScreen.endZone();
                }
            }
        }
        // Mask of the 128-pixel map cells under the view; an object whose objMask shares no bit
        // with it cannot overlap the view.
        long l1 = GameScreen.computeTileMask(viewRect);
        i1 = 0;
        while (i1 < objCount) {
            // The object's flags are the big-endian short at offset 2 of its record.
            int i4 = objOffsets[i1] + 2;
            int i0 = levelData[i4] << 8 | levelData[i4 + 1] & 255;
            int i3;
            if ((i3 = objSlot[i1]) < 0) {
                // Bit 4: always active; bit 2: never spawned by visibility.
                if ((i0 & 4) != 0 || (i0 & 2) == 0 && (objMask[i1] & l1) != 0L
                        && GameScreen.rectsOverlap(viewRect, GameScreen.readObjectRect(i1, Actor.scanBox))) {
                    allocObject(i1, false);
                }
            } else {
                Actor released;
                // A live object without flag 4 is released once its current bounds leave the view,
                // and the released actor is reset.
                if ((i0 & 4) == 0 && ((objMask[i1] & l1) == 0L || !GameScreen.rectsOverlap(viewRect, objects[i3].boundsCopy))
                        && (released = releaseObject(i3)) != null) {
                    released.reset();
                }
            }
            ++i1;
        }
        // During a cutscene the camera follows the trigger with priority -5.
        if (zoneTrigger != null&&inCutscene) {
            GameScreen.trackScrollX(zoneTrigger.posX >> 8, -5);
            GameScreen.trackScrollY(zoneTrigger.posY >> 8, -5);
        }
        GameScreen.updateCamera(true);
        GameScreen.updateClip(camX, camY);
        ++frameTotal;
    }

    /**
     * Moves to the next level and saves progress. Past the last level it wraps to 0 and unlocks
     * all levels; otherwise it unlocks levels up to index + 1. For example, reaching index 2 makes
     * maxProgress at least 3.
     */
    private static void advanceLevel() {
        levelIndex = 1 + levelIndex;
        if (levelIndex==levelCount) {
            if (maxProgress<levelCount) {
                maxProgress = levelCount;
            }
            lastProgress = 0;
            levelIndex = 0;
        } else {
            if (maxProgress<1+levelIndex) {
                maxProgress = 1 + levelIndex;
            }
            lastProgress = levelIndex;
        }
        GameScreen.saveRecord();
    }

    /**
     * Starts a camera shake; updateCamera counts shakeTicks from 4 down to -1, so the offset is
     * applied on five frames.
     */
    static void playHitEffect() {
        shaking = true;
        shakeTicks = 4;
    }

    /**
     * Insertion-sorts the visible actors (depth 0 or more and flag 8 set) into drawNext by rising
     * depth, draws the tile background, then draws the actors so that higher depths end up on top.
     * It also finishes the popup once exit is requested or its closing sequence 26 has ended.
     */
    private static void drawObjects(Graphics graphics) {
        int i3;
        int i0;
        int i1 = -1;
        int i2 = headIndex;
        // Build a list of visible objects sorted by depth.
        while (i2 >= 0) {
            if ((i0 = objects[i2].depth) >= 0&&(objects[i2].flags & 1073741823&8)==8) {
                i3 = -1;
                int i4 = i1;
                // The new actor goes before the first entry whose depth is not lower, so among
                // equal depths it is drawn first.
                while (i4 >= 0&&objects[i4].depth<i0) {
                    i3 = i4;
                    i4 = drawNext[i4];
                }
                if (i3 < 0) {
                    i1 = i2;
                } else {
                    drawNext[i3] = (short)i2;
                }
                drawNext[i2] = (short)i4;
            }
            i2 = nextIndex[i2];
        }
        GameScreen.drawWrapped(graphics, camX, camY);
        i2 = i1;
        while (i2 >= 0) {
            objects[i2].draw(graphics);
            i2 = drawNext[i2];
        }
        drawCursor = i2;
        if (popup != null&&(exitRequested||popup.sequence==26&&popup.atEnd)) {
            popup.finish(false);
            popup = null;
        }
    }

    // Reads the bounding rectangle of an object from the level data.
    static short[] readObjectRect(int index, short[] rect) {
        // Four big-endian shorts: [0], [1] the top-left and [2], [3] the bottom-right corner in
        // map pixels.
        int offset = objOffsets[index] + 10;
        rect[0] = (short) (levelData[offset + 0] << 8|levelData[offset + 1] & 255);
        rect[1] = (short) (levelData[offset + 2] << 8|levelData[offset + 3] & 255);
        rect[2] = (short) (levelData[offset + 4] << 8|levelData[offset + 5] & 255);
        rect[3] = (short) (levelData[offset + 6] << 8|levelData[offset + 7] & 255);
        return rect;
    }

    /**
     * Arguments are in destination-first order.
     */
    static void copyObjectBounds(short[] dst, short[] src) {
        System.arraycopy(src, 0, dst, 0, 4);
    }

    // Release every object back to its record, so that each comes back from it.
    static void detachAll() {
        int i0 = headIndex;
        while (i0 >= 0) {
            // The next link is read first, because finish may move this slot to the free list.
            int i1 = nextIndex[i0];
            objects[i0].finish(true);
            i0 = i1;
        }
        // When the player no longer holds a slot, the player reference is cleared.
        if (Actor.player.slot < 0) {
            Actor.clearPlayer();
        }
    }

    // Check whether an object currently has the given flags set.
    static boolean hasFlag(int objIndex, int flags) {
        int objFlags;
        int slot;
        if ((slot = GameScreen.findObjectSlot(objIndex)) < 0) {
            int offset = objOffsets[objIndex] + 2;
            objFlags = levelData[offset] << 8|levelData[offset + 1] & 255;
            // Objects that are not spawned are tested against their stored record flags, where
            // only bits in 0x300000ff count. The result is true only when every requested bit is
            // set; for example, flags 6 needs both 2 and 4.
            if ((objFlags & (flags & 805306623)) == (flags & 805306623)) {
                return true;
            }
            return false;
        }
        // For a live actor, all bits below bit 30 of its current flags are compared.
        if ((objects[slot].flags & 1073741823 & flags) == (flags & 1073741823)) {
            return true;
        }
        return false;
    }

    // Compute a 64-bit mask of the 128-pixel map cells that a rectangle covers.
    static long computeTileMask(short[] rect) {
        int i4;
        long l1 = 0L;
        // Cells are 128 pixels square and numbered row by row, so bit = row * cells per row +
        // column; the map must have at most 64 cells. Example: a 512-pixel-wide map has 4 cells
        // per row, and a rectangle over x 130 to 300 and y 0 to 140 sets bits 1 and 2 in row 0 and
        // bits 5 and 6 in row 1.
        int i2 = mapWidths[0] + -1 >> 7;
        int i3 = mapHeights[0] + -1 >> 7;
        if ((i4 = rect[2] >> 7) > i2) {
            i4 = i2;
        }
        int i5 = rect[3] >> 7;
        if (i5>i3) {
            i5 = i3;
        }
        int i6 = rect[1] >> 7;
        if (i6<0) {
            i6 = 0;
        }
        int i7 = rect[0] >> 7;
        if (i7<0) {
            i7 = 0;
        }
        int i0 = i2 + 1;
        // With levelFlags bit 64, only row 0 is used, whatever the rectangle's vertical position.
        if ((levelFlags & 64) != 0) {
            i5 = 0;
            i6 = 0;
        }
        long l2 = 1L << i6 * i0;
        int i8 = i6;
        while (i8<=i5) {
            int i9 = i7;
            while (i9<=i4) {
                l1 |= l2 << i9;
                ++i9;
            }
            l2<<=i0;
            ++i8;
        }
        return l1;
    }

    public GameScreen() {
        String string;
        if ((string = ((MIDlet) (GloftOPSS.instance)).getAppProperty("MIDlet-Vendor")) != null) {
            string.indexOf("Acme Games");
        }
    }

    // Initialize game objects and start main game loop thread.
    final void startGame() {
        // The pool and buffer must exist before the loop thread's first paint, which starts in
        // state 1 and loads strings and sounds.
        GameScreen.initObjects();
        GameScreen.initBuffer();
        loadProgress = 0;
        screenState = 1;
        new Thread(this).start();
    }

    // Set exit flag or terminate MIDlet if already exiting.
    private static void requestExit() {
        // The first call only sets the flag; run sees it on its next turn and calls again, and
        // that call destroys the MIDlet.
        if (!destroyRequested) {
            destroyRequested = true;
            return;
        }
        GloftOPSS.instance.notifyDestroyed();
    }

    // Main loop: repaints at most every 80 ms and reschedules itself.
    public final void run() {
        GameScreen.frameStart = System.currentTimeMillis();
        if (!destroyRequested) {
            // Repaints when 80 ms have passed or the clock went backwards. In state 9 (level
            // loading) the last paint time is set 75 ms in the past, so the next repaint comes
            // about 5 ms later and loading steps run almost back to back.
            if (frameStart>=lastPaintMillis+80L||frameStart<lastPaintMillis) {
                if (screenState==9) {
                    GameScreen.lastPaintMillis = System.currentTimeMillis()+5L+-80L;
                } else {
                    GameScreen.lastPaintMillis = System.currentTimeMillis();
                }
                super.repaint();
            }
            Thread.yield();
            // Queues this Runnable again on the display's event thread, so the loop continues
            // without a sleep.
            Display.getDisplay(GloftOPSS.instance).callSerially(this);
            return;
        }
        GameScreen.requestExit();
    }

    // Save game progress to RMS, or load it when z0 is false.
    private static void saveOrLoadRecord(boolean save) {
        RecordStore recordStore = null;
        // Loading starts from defaults, so when there is no record or a read fails these values
        // stay.
        if (!save) {
            difficulty = 0;
            moreGamesSeen = false;
            maxProgress = 1;
            lastProgress = 0;
        }
        try {
            recordStore = RecordStore.openRecordStore("r", true);
            RecordEnumeration recordEnumeration = recordStore.enumerateRecords(null, null, false);
            if (save) {
                // The record is five bytes: lives, difficulty, maxProgress, lastProgress and
                // moreGamesSeen as 1 or 0. Only the first record in the store is read or
                // overwritten.
                byte[] record = new byte[5];
                record[0] = (byte)Actor.lives;
                record[1] = (byte)difficulty;
                record[2] = (byte)maxProgress;
                record[3] = (byte)lastProgress;
                record[4] = (byte) (moreGamesSeen?1:0);
                if (recordEnumeration.hasNextElement()) {
                    recordStore.setRecord(recordEnumeration.nextRecordId(), record, 0, 5);
                } else {
                    recordStore.addRecord(record, 0, 5);
                }
            } else if (recordEnumeration.hasNextElement()) {
                byte[] record = recordStore.getRecord(recordEnumeration.nextRecordId());
                Actor.lives = record[0];
                difficulty = record[1];
                maxProgress = record[2];
                lastProgress = record[3];
                moreGamesSeen = record[4]==1;
            }
            recordEnumeration.destroy();
        } catch (Exception exception) {
        }
        try {
            if (recordStore != null) {
                recordStore.closeRecordStore();
            }
        } catch (Exception exception) {
        }
    }

    private static void saveRecord() {
        GameScreen.saveOrLoadRecord(true);
    }

    private static void loadRecord() {
        GameScreen.saveOrLoadRecord(false);
    }

    // Replace the current data stream, closing the previous one.
    private static void openStream(DataInputStream dataInputStream) throws Exception {
        if (dataStream != null) {
            recordOffsets = null;
            dataStream.close();
        }
        dataStream = dataInputStream;
    }

    // Read the record count and the record offset table.
    private static void readRecordTable() throws Exception {
        // The table is a short count n followed by n ints; with recordOffsets[0] = 0, record i
        // spans recordOffsets[i] to recordOffsets[i+1], counted from the byte after the table. It
        // also resets readOffset and recordIndex, which the step loaders use as cursors.
        readOffset = 0;
        recordIndex = 0;
        recordTotal = GameScreen.readShort();
        recordOffsets = new int[recordTotal + 1];
        recordOffsets[0] = 0;
        int i0 = 1;
        while (i0 < recordTotal + 1) {
            recordOffsets[i0] = GameScreen.readIntFromStream();
            ++i0;
        }
    }

    /**
     * The stream only moves forward, so loaders keep their own position in readOffset and skip the
     * gap to each record they want.
     */
    private static void skipBytes(long count) throws Exception {
        dataStream.skip(count);
    }

    /**
     * Each of these wrappers reads from the one shared dataStream, so callers must consume record
     * bytes in order.
     */
    static byte readByte() throws Exception {
        return dataStream.readByte();
    }

    static void readFully(byte[] bytes) throws Exception {
        dataStream.readFully(bytes);
    }

    static short readShort() throws Exception {
        return dataStream.readShort();
    }

    /**
     * Joins two bytes big-endian; the low byte is masked so that its sign does not spread into the
     * high bits.
     */
    static short makeShort(byte high, byte low) {
        return (short) (high << 8|low & 255);
    }

    private static int readIntFromStream() throws Exception {
        return dataStream.readInt();
    }

    private static long readLong() throws Exception {
        return dataStream.readLong();
    }

    // Clear key state and the pending key queue.
    private static void resetInput() {
        GameScreen.keysDown = 0;
        GameScreen.keysPressed = 0;
        GameScreen.doubleTapKeys = 0;
        GameScreen.lastTapKeys = 0;
        GameScreen.tapTicks = 0;
        GameScreen.keyMask = 0;
        int i0 = 0;
        while (i0 < 6) {
            keyQueue[i0] = 0;
            ++i0;
        }
        GameScreen.queueHead = 0;
        GameScreen.queueTail = 0;
    }

    /**
     * When the ring is full the new state is dropped and false is returned.
     */
    private static boolean pushKey(int n) {
        if ((queueTail+1)%6==queueHead) return false;
        keyQueue[queueTail]=n;
        queueTail=(queueTail+1)%6;
        return true;
    }

    /**
     * With nothing queued, the live key state is returned, so held keys stay down between events.
     * Queued states let a press and a release within one frame both be seen.
     */
    private static int popKey() {
        if (queueTail==queueHead) return keyMask;
        int keys=keyQueue[queueHead];
        queueHead=(queueHead+1)%6;
        return keys;
    }

    // Double-tap: the same key pressed again within 4 frames.
    private static void updateInput() {
        int keys=popKey();
        // Keeps only the bits that are down now and were not down last frame; for example, going
        // from 4 to 6 gives keysPressed 2.
        keysPressed=keys&(keys^keysDown);
        keysDown=keys;
        ++tapTicks;
        if (keysPressed != 0) {
            // A second identical press fewer than 4 ticks after the first counts as a double tap.
            // lastTapKeys is then cleared, so a third press starts a new pair, and doubleTapKeys
            // lasts only until the next tick without a new press.
            if(lastTapKeys!=0&&tapTicks<4&&lastTapKeys==keysPressed){
                doubleTapKeys=keysPressed;
                lastTapKeys=0;
            }else {
                tapTicks = 0;
                doubleTapKeys = 0;
                lastTapKeys = keysPressed;
            }
        }else if (doubleTapKeys != 0) {
            doubleTapKeys = 0;
        }
    }

    static boolean isHeld(int mask) {
        if ((keysDown&mask)!=0) return true;
        return false;
    }

    private static boolean anyKeyPressed() {
        if (keysPressed!=0)return true;
        return false;
    }

    static boolean isPressed(int mask) {
        if ((keysPressed&mask)!=0)return true;else return false;
    }

    /**
     * Clears bits in the live state from code and queues the result as a release would, so a held
     * key must be pressed again to register.
     */
    static void clearKey(int n) {
        keyMask=keyMask&~n;
        pushKey(keyMask);
    }

    /**
     * Each event queues the whole key state, not just the change, so updateInput can rebuild
     * presses frame by frame.
     */
    protected final void keyPressed(int keyCode) {
        int mask=keyToMask(keyCode);
        keyMask=keyMask|mask;
        pushKey(keyMask);
    }

    protected final void keyReleased(int keyCode) {
        keyMask=keyMask&(~keyToMask(keyCode));
        pushKey(keyMask);
    }

    /**
     * Negative codes are the Nokia device keys and 48 to 57 the characters '0' to '9'. Digits 2,
     * 8, 4 and 6 share masks 1, 2, 4 and 8 with the device arrow codes, and digit 5 shares 16384
     * with the centre key.
     */
    private static int keyToMask(int keyCode) {
        switch (keyCode) {
            case -7: case 22:
                return 8192;
            case -6: case 21:
                return 4096;
            case -5: case 20: case 53:
                return 16384;
            case -4: case 5: case 54:
                return 8;
            case -3: case 2: case 52:
                return 4;
            case -2: case 6: case 56:
                return 2;
            case -1: case 1: case 50:
                return 1;
            case 48:
                System.out.println("freeeez");
                debugMode = !debugMode;
                return 16;
            case 49:
                return 32;
            case 51:
                return 64;
            case 55:
                return 256;
            case 57:
                return 512;
            default:
                return 0;
        }
    }

    /**
     * Edges do not count: rectangles that only touch do not overlap, and a zero-width rectangle
     * never overlaps. Example: [0,0,10,10] and [10,0,20,10] give false.
     */
    static boolean rectsOverlap(short[] rect, short[] other) {
        boolean apart=((rect[0]) == (rect[2]) || (other[0]) == (other[2])) || ((rect[0])>=(other[2])) || ((rect[2])<=(other[0])) || ((rect[1])>=(other[3])) || ((rect[3])<=(other[1]));
        if (apart) return false;
        return true;
    }

    /**
     * Grows rect in place to the bounding box of both.
     */
    static void unionRect(short[] rect, short[] other) {
        rect[0] = (short) (rect[0]<other[0] ? rect[0] : other[0]);
        rect[1] = (short) (rect[1]<other[1] ? rect[1] : other[1]);
        rect[2] = (short) (rect[2]>other[2] ? rect[2] : other[2]);
        rect[3] = (short) (rect[3]>other[3] ? rect[3] : other[3]);
    }

    static void offsetRect(short[] rect, int dx, int dy) {
        rect[0] += dx;
        rect[2] += dx;
        rect[1] += dy;
        rect[3] += dy;
    }

    /**
     * Unlike rectsOverlap, edges count here: (10, 10) is inside [0,0,10,10].
     */
    static boolean rectContains(short[] rect, int x, int y) {
        if (((rect[0]<=x)&&(rect[2]>=x)&&(rect[1]<=y)&&(rect[3]>=y)))return true;else return false;
    }

    /**
     * Angles run 256 units per turn, from 0 to 256. The angle is folded into 0 to 64 by symmetry,
     * and r is multiplied by the table entry and shifted right 12. The sign flips between 64 and
     * 192. Example: 200 folds to 56 and stays positive; 96 folds to 32 and is negated.
     */
    static int cosScaled(int r, int angle) {
        int a=angle;
        if (a>=128)a=256-a;
        if (a>64)a=128-a;
        r*=cosineTable[a];
        r>>=12;
        if (angle>64&&angle<192)return -r;
        return r;
    }

    /**
     * Same folding as cosScaled, but negative only above 128; for example, 160 folds to 96 and
     * then to 32, and the result is negated.
     */
    static int sinScaled(int r, int angle) {
        int a=angle;
        if (a>=128)a=256-a;
        if (a>64)a=128-a;
        r*=sineTable[a];
        r>>=12;
        if (angle<=128)return r;
        return -r;
    }

    // PNG image rebuilding from the packed image format
    private static Image loadPng(byte[] data, int offset) {
        // Any failure gives null instead of an exception; pngBuffer is cleared afterwards so the
        // rebuilt bytes can be freed.
        try {
            pngBuffer = null;
            decodePng(data, offset);
            Image image=Image.createImage(pngBuffer, 0, pngBuffer.length);
            pngBuffer=null;
            return image;
        } catch (Exception e) {
            return null;
        }
    }

    // Builds the horizontally mirrored image.
    private static Image loadMirroredPng(byte[] data, int offset) throws Exception {
        pngBuffer = null;
        decodeMirroredPng(data, offset, -1);
        Image image=Image.createImage(pngBuffer, 0, pngBuffer.length);
        pngBuffer=null;
        return image;
    }

    // Builds the image with an alternative palette stored after the pixel data.
    private static Image loadPngWithPalette(byte[] data, int offset, int palette) throws Exception {
        if (palette<=0) return loadPng(data, offset);
        readPngHeader(data, offset);
        // Layout after the 4-byte header: default palette, pixel rows, two 8-byte checksum pairs
        // (plain and mirrored), then the other palettes, all the same size. The 16 in paletteStart
        // covers those pairs. Example: 16 by 8 pixels at 4 bits gives 72 row bytes, so with
        // 48-byte palettes, palette 1 starts 136 bytes after the header.
        int pngWidthInBytes=(pngWidth*pngBitDepth+7)/8;
        int rowLen=(pngWidthInBytes+1)*pngHeight;
        int paletteStart=16+rowLen+pngPaletteSize*palette;
        byte[] defaultPalette=new byte[pngPaletteSize];
        System.arraycopy(data, offset+4, defaultPalette, 0, pngPaletteSize);
        // The chosen palette is copied over the default inside data for the decode and copied back
        // afterwards, so data is changed in place for the duration of the call.
        System.arraycopy(data, offset+4+paletteStart, data, offset+4, pngPaletteSize);
        Image image=loadPng(data, offset);
        System.arraycopy(defaultPalette, 0, data, offset+4, pngPaletteSize);
        return image;
    }

    /**
     * Same as loadPngWithPalette, but builds the mirrored image.
     */
    private static Image loadMirroredPngWithPalette(byte[] data, int offset, int palette) throws Exception {
        if (palette<=0) return loadMirroredPng(data, offset);
        readPngHeader(data, offset);
        int pngWidthInBytes=(pngWidth*pngBitDepth+7)/8;
        int rowLen=(pngWidthInBytes+1)*pngHeight;
        int paletteStart=16+rowLen+pngPaletteSize*palette;
        byte[] defaultPalette=new byte[pngPaletteSize];
        System.arraycopy(data, offset+4, defaultPalette, 0, pngPaletteSize);
        System.arraycopy(data, offset+4+paletteStart, data, offset+4, pngPaletteSize);
        Image image=loadMirroredPng(data, offset);
        System.arraycopy(defaultPalette, 0, data, offset+4, pngPaletteSize);
        return image;
    }

    /**
     * Rebuilds a PNG in pngBuffer from packed data. The packed pixel rows already have PNG layout
     * with one filter byte per row, so they are copied unchanged between the header chunks written
     * first and the trailer written last.
     */
    private static void decodePng(byte[] data, int offset) {
        int offset2=offset;
        readPngHeader(data, offset2);
        int width=pngWidth;
        int height=pngHeight;
        computePngSizes(width, height, pngBitDepth, pngPaletteSize, pngHasAlpha);
        offset2+=4;
        writePngHeader(data, width, height, pngBitDepth, pngPaletteSize, offset2, pngHasAlpha, pngDataSize);
        offset2+=pngPaletteSize;
        System.arraycopy(data, offset2, pngBuffer, pngWritePos, pngDataSize);
        writePngTrailer(pngDataSize, data, offset2+pngDataSize);
    }

    // Like decodePng, but mirrors every row horizontally.
    private static void decodeMirroredPng(byte[] data, int offset, int rows) {
        int offset2=offset;
        readPngHeader(data, offset2);
        int width=pngWidth;
        if (rows<0) {
            rows=pngHeight;
        }
        int height=rows;
        computePngSizes(width, height, pngBitDepth, pngPaletteSize, pngHasAlpha);
        offset2+=4;
        writePngHeader(data, width, height, pngBitDepth, pngPaletteSize, offset2, pngHasAlpha, pngDataSize);
        int pixelStart=offset2+pngPaletteSize;
        int rowBytes=(width*pngBitDepth+7)/8;
        int bitShift;
        // bitShift becomes log2 of the bit depth, so col << bitShift is the pixel's bit position;
        // at depth 4 the shift is 2 and pixel 3 sits at bit 12.
        for (bitShift=0; 1<<bitShift<pngBitDepth; bitShift++) {}
        // highMask selects the top pngBitDepth bits of a byte and lowMask the bottom ones, for
        // pulling out and placing one packed pixel.
        byte pixelShift=(byte)(8-pngBitDepth);
        byte highMask=(byte)(255<<pixelShift);
        byte lowMask=(byte)~(255<<pngBitDepth);
        int rowPos=0;
        for (int row=0; row<height; row++) {
            // Copy the filter byte of the row.
            pngBuffer[pngWritePos+rowPos]=data[pixelStart+rowPos];
            rowPos++;
            for (int col=0; col<width; col++) {
                int srcBit=col<<bitShift;
                byte srcByte=data[pixelStart+(rowPos+(srcBit>>3))];
                int srcOff=srcBit&7;
                // Moves the mask to the pixel's bit offset in its byte, then shifts the selected
                // bits down to the bottom.
                byte pixel=(byte)((srcByte&highMask>>srcOff)>>pixelShift-srcOff);
                // The pixel goes to column width - 1 - col and is merged into its byte without
                // disturbing pixels already placed there; the buffer starts zeroed.
                int dstBit=width-col-1<<bitShift;
                int dstIndex=rowPos+(dstBit>>3);
                byte dstByte=pngBuffer[pngWritePos+dstIndex];
                int dstOff=dstBit&7;
                byte merged=(byte)(dstByte&(255<<8-dstOff|255>>dstOff+pngBitDepth)|(pixel&lowMask)<<pixelShift-dstOff);
                pngBuffer[pngWritePos+dstIndex]=merged;
            }
            rowPos+=rowBytes;
        }
        // Mirrored rows have their own checksums, stored 8 bytes after the plain pair.
        writePngTrailer(pngDataSize, data, pixelStart+pngDataSize+8);
    }

    /**
     * Allocates pngBuffer, so computePngSizes must run first. It writes the signature, the header
     * chunk, the palette chunk, an optional transparency chunk and the start of the data chunk,
     * leaving pngWritePos where the pixel rows go. The header CRC covers the 17 bytes from offset
     * 12, and the palette CRC covers palette size + 4 bytes from offset 37: in each case the chunk
     * type plus its data.
     */
    private static void writePngHeader(byte[] data, int width, int height, int bitDepth, int paletteSize, int offset2, int hasAlpha, int dataSize) {
        pngBuffer = new byte[pngBufferSize];
        pngWritePos = 0;
        GameScreen.writeBytes(-1991225785, 4);
        GameScreen.writeBytes(218765834, 4);
        GameScreen.writeBytes(13, 4);
        GameScreen.writeBytes(1229472850, 4);
        GameScreen.writeBytes(width, 4);
        GameScreen.writeBytes(height, 4);
        GameScreen.writeBytes(bitDepth, 1);
        GameScreen.writeBytes(50331648, 4);
        int crc=GameScreen.crc32(-1, pngBuffer, 12, 17);
        GameScreen.writeBytes(crc, 4);
        GameScreen.writeBytes(paletteSize, 4);
        GameScreen.writeBytes(1347179589, 4);
        System.arraycopy(data, offset2, pngBuffer, pngWritePos, paletteSize);
        pngWritePos += paletteSize;
        crc=GameScreen.crc32(-1, pngBuffer, 37, paletteSize + 4);
        GameScreen.writeBytes(crc, 4);
        if (hasAlpha != 0) {
            GameScreen.writeTransparencyChunk(1);
        }
        GameScreen.writeBytes(11 + dataSize, 4);
        GameScreen.writeBytes(1229209940, 4);
        GameScreen.writeBytes(7904257, 3);
        // The stored block's length is written low byte first, followed by its ones' complement.
        // For example, dataSize 72 gives bytes 72, 0 and then 183, 255, so dataSize must fit in 16
        // bits.
        int blockLength = (dataSize << 8|dataSize >> 8 & 255) & 65535;
        GameScreen.writeBytes(blockLength, 2);
        GameScreen.writeBytes(~blockLength, 2);
    }

    /**
     * Skips past the pixel bytes already copied, writes the data stream's checksum and the data
     * chunk's CRC taken from the packed data, then writes an empty end chunk.
     */
    private static void writePngTrailer(int length, byte[] data, int offset) {
        pngWritePos += length;
        GameScreen.writeBytes(GameScreen.readBigEndian(data, offset, 4), 4);
        GameScreen.writeBytes(GameScreen.readBigEndian(data, offset+4, 4), 4);
        GameScreen.writeBytes(0, 4);
        GameScreen.writeBytes(1229278788, 4);
        GameScreen.writeBytes(-1371381630, 4);
    }

    /**
     * Unpacks the header word: bit 30 is alpha, bits 26 to 29 the bit depth, bits 17 to 25 the
     * width and bits 8 to 16 the height (each at most 511), and the low byte is the colour count
     * minus 1. Example: a low byte of 15 means 16 colours, a 48-byte palette.
     */
    private static void readPngHeader(byte[] data, int offset) {
        int header=GameScreen.readBigEndian(data, offset, 4);
        pngHasAlpha=header>>30&1;
        pngBitDepth=header>>26&15;
        pngPaletteSize=((header&255)+1)*3;
        pngHeight=header>>8&511;
        pngWidth=header>>17&511;
    }

    /**
     * Each row is one filter byte plus ceil(width * depth / 8) bytes. The total adds 33 bytes for
     * the signature and header chunk, the palette plus 12, an optional 13-byte transparency chunk,
     * the data plus 11 stream bytes plus 12, and 12 for the end chunk. Example: 16 by 8 pixels at
     * 4 bits gives 72 data bytes.
     */
    private static int computePngSizes(int width, int height, int bitDepth, int paletteSize, int hasAlpha) {
        int widthInBytes=(width*bitDepth+7)/8;
        pngTransparencySize=hasAlpha!=0 ? 13 : 0;
        pngDataSize=(widthInBytes+1)*height;
        pngBufferSize=33+(paletteSize+12)+pngTransparencySize+(pngDataSize+11+12)+12;
        pngHeaderSize=33+paletteSize+12+pngTransparencySize+4;
        return widthInBytes;
    }

    /**
     * Writes the low nbytes of val big-endian at pngWritePos and moves it forward.
     */
    private static void writeBytes(int val, int nbytes) {
        while (nbytes>0) {
            pngBuffer[pngWritePos++] = (byte)((val >> ((nbytes + -1) * 8)));
            --nbytes;
        }
    }

    /**
     * Table-driven CRC-32 starting from crc (callers pass -1) and returning its complement. The
     * branch on the sign makes the shift by 8 behave as an unsigned shift.
     */
    private static int crc32(int crc, byte[] data, int start, int length) {
        GameScreen.initCrcTable();
        for (int i=0;i<length;++i) {
            int shifted;
            if (crc>=0)shifted = crc>>8;
            else shifted = (crc^Integer.MIN_VALUE)>>8|8388608;
            int index = (crc^data[start+i]) & 255;
            crc=crcTable[index]^shifted;
        }
        return ~crc;
    }

    /**
     * Writes size alpha entries: 255 for all but the last, which is 0. Called with 1, it makes
     * palette index 0 transparent, and all other colours stay opaque.
     */
    private static void writeTransparencyChunk(int size) {
        GameScreen.writeBytes(size, 4);
        int chunkStart=pngWritePos;
        GameScreen.writeBytes(1951551059, 4);
        for (int i=0;i<size-1;++i) {
            GameScreen.writeBytes(255,1);
        }
        GameScreen.writeBytes(0,1);
        GameScreen.writeBytes(GameScreen.crc32(-1,pngBuffer,chunkStart,size+4),4);
    }

    private static int readBigEndian(byte[] data, int offset, int size) {
        int output=0;
        for (int i=0;i<size;++i) {
            output<<=8;
            output|=data[offset+i]&255;
        }
        return output;
    }

    /**
     * Fills the CRC-32 table only once. The xor with 0x80000000 clears the sign bit that the
     * arithmetic shift copies in, turning it into an unsigned shift.
     */
    private static void initCrcTable() {
        if (crcTable!=null)return;
        crcTable=new int[256];
        int entry=0;
        while (entry<256) {
            int value=entry;
            int bit=0;
            while (bit<8) {
                if ((value&1)!=0) {
                    value = 0xedb88320 ^ (value >> 1 >= 0 ? value >> 1 : value >> 1 ^ 0x80000000);
                } else {
                    value = value >> 1 >= 0 ? value >> 1 : value >> 1 ^ 0x80000000;
                }
                ++bit;
            }
            crcTable[entry++] = value;
        }
    }

    /**
     * Reads all of /sou at once after its record table and makes one Sound per record at full
     * gain. Any exception silently stops the loading.
     */
    private static void loadSounds() {
        try{
            openStream(new DataInputStream("".getClass().getResourceAsStream("/sou")));
            readRecordTable();
            byte[][] data=new byte[recordTotal][];
            sounds = new Sound[recordTotal];
            byte[] allData=new byte[recordOffsets[recordTotal]];
            int[] offsets=recordOffsets;
            readFully(allData);
            openStream(null);
            System.gc();
            for (int i=0;i<recordTotal;++i) {
                // Record i spans offsets[i] to offsets[i+1]; its first byte is skipped, so the
                // sound data is one byte shorter than the record.
                int size=(offsets[i+1]-offsets[i]-1);
                data[i]=new byte[size];
                System.arraycopy(allData, offsets[i]+1, data[i], 0, size);
                sounds[i]=new Sound(data[i], 1);
                sounds[i].setGain(255);
            }
            System.gc();
        }catch (Exception e) {}
    }

    /**
     * Returns at once when sound is off or the index is out of range, so -1 plays nothing;
     * otherwise it stops the current sound first. Starting sound 13 resets the timer that the main
     * menu uses to decide whether to start it again.
     */
    static void playSound(int index) {
        int n=index;
        if (!soundOn||n<0||n>=sounds.length||sounds[n]==null)return;
        stopSound();
        currentSound=sounds[n];
        currentSound.play(1);
        if (n==13) {
            soundFinished = false;
            soundTimer = 0;
        }
    }

    /**
     * Stops only when the current sound reports state 0.
     */
    private static void stopSound() {
        try{
            if (currentSound!=null&&currentSound.getState()==0)
                currentSound.stop();
        }catch (Exception e) {}
    }

    /**
     * With show true, it creates the popup (or restarts opening sequence 25), keeps value and sets
     * depth 99 so the popup draws above other actors. With show false, it starts closing sequence
     * 26 and returns value, or (384 - value) % 255 when keepValue is false; for example, 100 gives
     * 29.
     */
    public static int togglePopup(boolean show, boolean keepValue, int value) {
        if (show) {
            if (popup==null)popup=Actor.create(19, 25, 0, 0, true);
            else popup.setSequence(25);
            popupValue=value;
            popup.depth=99;
            return 0;
        }else if(popup==null)
            return 0;
        popup.setSequence(26);
        if (keepValue)return popupValue;
        else return (384-popupValue)%255;
    }

    /**
     * Moves popupValue 5 units per call and reverses it at minAngle and maxAngle. The popup sits
     * on a circle of radius 35 pixels (8960 in 8.8 fixed point) around (x, y), mirrored left when
     * right is false.
     */
    public static void animatePopup(int x, int y, boolean right, int minAngle, int maxAngle) {
        if (popupValue<=minAngle)popupDir=5;
        else if (popupValue>=maxAngle)popupDir=-5;
        popupValue+=popupDir;
        if (right)
            popup.posX=x+cosScaled(8960, popupValue);
        else
            popup.posX=x-cosScaled(8960, popupValue);
        popup.posY=y+sinScaled(8960, popupValue);
    }

    /**
     * Draws rows 0 to 80 from the top and the matching rows from the bottom, so the gradient
     * mirrors around the middle. It starts dark and steps toward red 153 on page 3 or blue 253
     * otherwise, using 8.8 fixed-point colour values.
     */
    private static void drawBackground(Graphics graphics) {
        int red;
        int blue;
        if (shopIndex==3) {
            red=1792;
            blue=0;
        } else {
            blue=1792;
            red=0;
        }
        int redStep=(39168-red)/80;
        int blueStep=(64768-blue)/80;
        int row=-1;
        graphics.setClip(0,0,128,160);
        while(row++<80) {
            graphics.setColor(red>>8,0,blue>>8);
            graphics.fillRect(0, row, 128, 1);
            graphics.fillRect(0, 160+-row, 128, 1);
            if (shopIndex!=3) blue += blueStep;
            else red += redStep;
        }
    }

    /**
     * Draws up to maxLines lines of str, starting at index start, into currentGraphics. Lines end
     * at '|' when splitOnBar is set; otherwise each breaks after the last space within lineChars
     * characters. Lines above y 0 are counted but not drawn. textPos ends at the start of the next
     * line, or at 0 once the text is finished, which is how paint pages long texts.
     */
    private static void drawTextBlock(String str, int start, int x, int y, int align, int maxLines, int lineChars, boolean splitOnBar, int fontIndex) {
        currentGraphics.setClip(0, 0, 128, 160);
        int pos=start;
        int textlen=str.length();
        while (maxLines>0) {
            if (splitOnBar) {
                while (pos<textlen&&str.charAt(pos)!='|')++pos;
            }else {
                if ((pos+=lineChars)<textlen) {
                    for (;pos>start&&str.charAt(pos)!=32;--pos);
                    if (pos>start)++pos;
                }else pos=textlen;
            }
            // Stops once a line would begin below the screen, leaving textPos as the previous line
            // set it.
            if (y>160)return;
            if (y>=0)
                drawTextLine(str, start, pos, x, y, align, fontIndex);
            if (pos==textlen) {
                textPos=0;
                return;
            }
            textPos=pos;
            y=y+lineHeight;
            // In bar mode, the '|' itself is stepped over before the next line begins.
            if (splitOnBar) {
                ++pos;
                ++textPos;
            }
            start=pos;
            --maxLines;
        }
        textPos=start;
    }

    /**
     * Glyph order in the font sheet; a character's index here, times 4, locates its metrics. Text
     * is upper-cased before lookup.
     */
    private static final String fontMapTextKeys = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ!\"#$%&'()*+,-./:;<=>?@[\\]^_`{|}~\u00a9\u0152\u00a1\u00bf\u00c4\u00d6\u00dc\u00c7\u00c0\u00c1\u00c2\u00c3\u00d2\u00d3\u00d4\u00d5\u00d9\u00da\u00d1\u00c8\u00c9\u00ca\u00cc\u00cd\u2190\u2192";

    /**
     * First measures the upper-cased text: 3 pixels per space, glyph width + 1 per glyph, 4 for an
     * unknown character. Anchor 8 then ends the text at x and anchor 1 centres it on x. Each glyph
     * is clipped to its cell and drawn with its bottom at y + 7.
     */
    private static void drawTextLine(final String str, int start, int end, int x, int y, int anchor, int fontIndex) {
        String upper=str.substring(start, end).toUpperCase();
        int length=upper.length();
        int width=0;
        int glyph;
        for (int i=0;i<length;++i) {
            char c=upper.charAt(i);
            if (c==32) width+=3;
            else {
                if ((glyph=fontMapTextKeys.indexOf(c))>=0)
                    width+=fontMetrics[(glyph<<2)+2]+1;
                else
                    width+=4;
            }
        }
        if (anchor==8) x-=width;
        else if(anchor==1) x-=width/2;
        for (int i=0;i<length;++i) {
            char c=upper.charAt(i);
            if (c==32) x+=3;
            else {
                if ((glyph=fontMapTextKeys.indexOf(c))>=0) {
                    currentGraphics.setClip(x,
                            y+7-(fontMetrics[(glyph<<2)+3]&255),
                            fontMetrics[(glyph<<2)+2]&255, fontMetrics[(glyph<<2)+3]&255);
                    currentGraphics.drawImage(fontImages[fontIndex],
                            x-(fontMetrics[glyph<<2]&255),
                            y-(fontMetrics[(glyph<<2)+1]&255)+7-(fontMetrics[(glyph<<2)+3]&255), Graphics.TOP | Graphics.LEFT);
                    x+=fontMetrics[(glyph<<2)+2]+1;
                } else x += 4;
            }
        }
    }

    /**
     * drawAll draws every item outlined in font 0 (font 2 for item 3) with the fill in font 1.
     * Otherwise only the selected item is drawn, with the fonts swapped, over the cached
     * background. Items are centred vertically 14 pixels apart and, except in the difficulty menu,
     * shifted right 8 pixels per remaining item, so the top item sits furthest right.
     */
    private static void drawMenu(final int[] items, boolean drawAll) {
        int itemY;
        int menuX;
        if (items!=mainMenu&&items!=shortMainMenu)
            menuX=64;
        else
            menuX=35;
        int count=items.length;
        if (drawAll) {
            for (int i=0;i<count;++i) {
                // Example: 7 items give (160 - 98) / 2 = 31, so item 0 is at y 31 + 14 - 25 = 20.
                itemY=(160-count*14)/2+(i+1)*14-25;
                String str=texts[items[i]];
                if (items[i]==7)
                    str=str+" : "+texts[soundOn?22:24];
                for (int j=0;j<8;++j) {
                    drawTextBlock(str, 0,
                            menuX+(items==difficultyMenu ? 0 : (count-i)*8)+outlineOffsets[j*2],
                            itemY+outlineOffsets[j*2+1],
                            1, 1, 21, false, items[i]==3 ? 2 : 0);
                }
                drawTextBlock(str, 0,
                        menuX+(items==difficultyMenu ? 0 : (count-i)*8), itemY,
                        1, 1, 21, false, 1);
            }
        }else {
            // Until the promotional screen has been visited, a sprite blinks (4 ticks on, 4 off)
            // beside entry count - 5, which is item 3 in both main menus.
            if (!moreGamesSeen&&(stateTick&4)==0&&items!=difficultyMenu) {
                int hintIndex=count-5;
                itemY=(160-count*14)/2+(hintIndex+1)*14-25;
                int sprite=animations[splashIndex].seqFrames[5][0]>>6&1023;
                animations[splashIndex].draw(0, sprite,
                        menuX+(count-hintIndex)*8-texts[items[hintIndex]].length()*5/2-20,
                        itemY+2, false);
            }
            itemY=(160-count*14)/2+(menuSelection+1)*14-25;
            String str=texts[items[menuSelection]];
            if (items[menuSelection]==7)
                str=str+" : "+texts[soundOn?22:24];
            for (int j=0;j<8;++j) {
                drawTextBlock(str, 0,
                        menuX+(items==difficultyMenu ? 0 : (count-menuSelection)*8)+outlineOffsets[j*2],
                        itemY+outlineOffsets[j*2+1],
                        1, 1, 21, false, 1);
            }
            drawTextBlock(str, 0,
                    menuX+(items==difficultyMenu ? 0 : (count-menuSelection)*8), itemY,
                    1, 1, 21, false, 0);
        }
    }

    /**
     * The left label starts at x 1 and the right one ends at x 127, both on row 152.
     */
    private static void drawSoftKeys(String left, String right) {
        GameScreen.drawTextLine(left, 0, left.length(), 1, 152, 4, 1);
        GameScreen.drawTextLine(right, 0, right.length(), 127, 152, 8, 1);
    }

    /**
     * The pause menu shows only the selected item, framed by "< >", on the bottom bar after
     * drawing the black bars.
     */
    private static void drawSelectedLabel(int[] items) {
        GameScreen.drawPanels();
        menuAnimPhase=2-menuAnimPhase;
        String label=texts[items[menuSelection]];
        if (items[menuSelection]==7)
            label+=" : "+texts[soundOn?22:24];
        label="< "+label+" >";
        GameScreen.drawTextBlock(label, 0, 64, 142, 1, 1, 21, false, 1);
    }

    /**
     * Mask 5 (up or left) moves back and mask 10 (down or right) moves forward, wrapping at both
     * ends; returns true when the selection moved, so callers redraw.
     */
    private static boolean navigateMenu(int count) {
        if (isPressed(5)) {
            --menuSelection;
            if (menuSelection<0)
                menuSelection=count+-1;
            return true;
        } else {
            if (isPressed(10)) {
                ++menuSelection;
                if (menuSelection>=count)
                    menuSelection=0;
                return true;
            }
        }
        return false;
    }

    /**
     * Acts only on a press in mask 20480, which holds both confirm keys (4096 and 16384 from
     * keyToMask). n is the text index of the selected item, and each case moves to its screen or
     * toggles sound.
     */
    private static void handleMenuAction(int n) {
        if (!isPressed(20480))
            return;
        // From the main menu the selection is stored so the menu can restore it on return.
        if (screenState==7)
            lastSelection=menuSelection;
        // When the action keeps the same screen, as the sound toggle does, stateTick counts up
        // again from -1, so that screen's tick-1 setup (redrawing the menu and starting the music
        // in the main menu) runs again two paints later.
        stateTick=-1;
        switch (n) {
            case 0: {
                levelIndex=0;
                switchScreen(21);
                menuSelection=difficulty;
                lastScreen=7;
                GameScreen.playSound(0);
                break;
            }
            case 1: {
                GameScreen.switchScreen(8);
                menuSelection=lastProgress;
                break;
            }
            case 3: {
                GameScreen.switchScreen(30);
                if (!moreGamesSeen) {
                    moreGamesSeen=true;
                    GameScreen.saveRecord();
                }
                break;
            }
            case 4: {
                GameScreen.switchScreen(6);
                break;
            }
            case 5: {
                GameScreen.switchScreen(22);
                break;
            }
            case 6: {
                System.gc();
                GameScreen.switchScreen(3);
                break;
            }
            case 7: {
                soundOn=!soundOn;
                if (!soundOn) {
                    GameScreen.stopSound();
                }
                break;
            }
            case 9: {
                redrawFlags=4369;
                GameScreen.switchScreen(10);
                break;
            }
            case 10: {
                switchScreen(28);
                break;
            }
            case 11: {
                confirmRestart=true;
                GameScreen.switchScreen(12);
                break;
            }
            default:
                break;
        }
        GameScreen.playSound(0);
    }

    /**
     * A message replaces the HUD until clearMessage runs; 4369 makes drawHud repaint it.
     */
    static void showMessage(int message) {
        shownMessage=message;
        redrawFlags=4369;
    }

    static void clearMessage() {
        shownMessage=-1;
        redrawFlags=4369;
    }

    private static void requestRedraw() {
        redrawFlags=4369;
    }

    static void addRedrawFlags(int n) {
        redrawFlags|=n;
    }

    /**
     * With a message shown, the top 16 rows become a white box holding up to two 8-pixel lines,
     * repainted only on a full redraw, while the dividing line is drawn every time. Otherwise, any
     * bit of 4369 redraws the HUD sprite, player icon, lives (sprite 15 on difficulty 0), one
     * energy mark per point 10 pixels apart, and two pickup digits.
     */
    private static void drawHud(Graphics g) {
        if (shownMessage !=-1) {
            if (redrawFlags==4369) {
                g.setClip(0, 0, 128, 16);
                g.setColor(16777215);
                g.fillRect(0, 0, 128, 16);
                // Line spacing shrinks to 8 only for this box.
                lineHeight=8;
                GameScreen.drawTextBlock(levelMessages[shownMessage], 0, 2, 0, 4, 2, 30, false, 3);
                lineHeight=13;
                redrawFlags=0;
            }
            g.setClip(0, 16, 128, 1);
            g.setColor(0);
            g.drawLine(0, 16, 128, 16);
            return;
        }
        Animation animation=animations[hudIndex];
        if((redrawFlags&4369)!=0) {
            animation.draw(0, 2, 64, 0, false);
            animation.draw(0, Actor.player.kind==0 ? 0 : 1, 0, 0, false);
            if (difficulty==0)
                animation.draw(0, 15, 30, 4, false);
            else
                animation.draw(0, 5+Actor.lives, 30, 4, false);
            for (int i0=0;i0<Actor.player.energy;++i0) {
                animation.draw(0, 3, 46+i0*10, 6, false);
            }
            // Sprites 5 to 14 are the digits, so the tens digit stays among them only while
            // pickupCount is below 100.
            animation.draw(0, 5+Actor.pickupCount/10, 108, 4, false);
            animation.draw(0, 5+Actor.pickupCount%10, 114, 4, false);
            redrawFlags=0;
        }
    }

    protected final void hideNotify() {
        GameScreen.stopSound();
    }

    /**
     * Runs when the canvas is shown again, and from paint after more than a second without paints
     * in states 10, 11 or 19. It forces a full redraw, turns running play (10) into the pause
     * menu, resets the pause selection, replays sound 2 in state 19, and clears input so keys held
     * during the interruption do not count as presses.
     */
    protected final void showNotify() {
        repaintNeeded = true;
        GameScreen.redrawFlags = 4369;
        if (screenState == 10) {
            GameScreen.switchScreen(11);
            GameScreen.menuSelection = 0;
        } else if (screenState == 11) {
            GameScreen.menuSelection = 0;
        } else if (screenState != 7 && screenState == 19) {
            GameScreen.playSound(2);
        }
        GameScreen.resetInput();
        System.gc();
    }

    /**
     * Single place where the screen changes. It resets text paging and asks for a repaint, stops
     * sound when leaving the main menu, sets the selection for states 21 and 8, loads the /ad
     * images when entering 30 and frees them when leaving it, then sets screenState and restarts
     * stateTick at 0.
     */
    static void switchScreen(int n) {
        textPos=0;
        textScroll=0;
        repaintNeeded=true;
        if (screenState==7)
            GameScreen.stopSound();
        if (n==21)
            menuSelection=1;
        else
            if (n==8)
                menuSelection=0;
        // All /ad records are read with their first byte skipped each. Records 0 to 4 are the
        // pages that shopIndex steps through, and 5 and 6 are the arrows.
        if (n==30)
            try {
                GameScreen.openStream(new DataInputStream("".getClass().getResourceAsStream("/ad")));
                readRecordTable();
                GameScreen.menuImageData=new byte[recordTotal][];
                for (int i0=0;i0<recordTotal;++i0) {
                    menuImageData[i0]=new byte[recordOffsets[i0+1]-recordOffsets[i0]-1];
                    readByte();
                    readFully(menuImageData[i0]);
                }
                openStream(null);
                shopImage=Image.createImage(menuImageData[0], 0, menuImageData[0].length);
                arrowLeft=Image.createImage(menuImageData[5], 0, menuImageData[5].length);
                arrowRight=Image.createImage(menuImageData[6], 0, menuImageData[6].length);
                shopIndex=0;
            }catch (Exception exception) {}
        if (screenState==30) {
            int i1=0;
            while(i1<5) {
                menuImageData[i1] =null;
                ++i1;
            }
            menuImageData=null;
            shopImage=null;
            arrowLeft=null;
            arrowRight=null;
        }
        // A move from state 24 to 11 is dropped, after the earlier steps have already run.
        if (screenState==24&&n==11) {
            return;
        }
        // Entering level loading stores the level as the one to resume and saves.
        if (n==9) {
            lastProgress=levelIndex;
            GameScreen.saveRecord();
        }
        screenState=n;
        stateTick=0;
    }

    /**
     * One frame of the state machine. It guards against re-entry, counts stateTick, calls
     * showNotify after a gap of more than a second in states 10, 11 or 19, takes one queued key
     * state, then runs the current screen's case. An exception inside a case is swallowed, so the
     * frame still ends with painting cleared.
     */
    protected final void paint(Graphics graphics) {
        if (painting) {
            return;
        }
        painting=true;
        GameScreen.currentGraphics=graphics;
        ++stateTick;
        if (System.currentTimeMillis() - lastRepaintMillis > 1000L && (screenState == 10 || screenState == 11 || screenState == 19)) {
            showNotify();
        }
        GameScreen.lastRepaintMillis = System.currentTimeMillis();
        GameScreen.updateInput();

        try {
            switch (screenState) {
                // Intro. The first paint finishes all global loading, then shows one logo for
                // ticks 1 to 29, another with texts[29] for ticks 30 to 59, and pages of texts[28]
                // until tick 150 or a key press. It then waits for the sound choice: a confirm key
                // turns sound on, the right soft key turns it off, and either goes to the main
                // menu.
                case 0: {
                    fillRowColor(graphics, 0, 0, 160);
                    // Every loading step runs inside this one paint, so the screen stays black
                    // until loading finishes.
                    while (loadProgress < 100) {
                        loadProgress = GameScreen.loadStep();
                    }
                    if (stateTick < 30) {
                        if (stateTick == 1) {
                            Image image = Image.createImage("/logo.png");
                            fillRowColor(bufferGraphics, 0, 0, 160);
                            bufferGraphics.drawImage(image, 64, 80, Graphics.HCENTER | Graphics.VCENTER);
                        }
                        graphics.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                        break;
                    }
                    if (stateTick < 60) {
                        if (stateTick == 30) {
                            Image image = Image.createImage("/ubi.png");
                            fillRowColor(bufferGraphics, 0, 0, 160);
                            bufferGraphics.drawImage(image, 64, 87, Graphics.HCENTER | Graphics.TOP);
                        }
                        graphics.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                        drawTextBlock(texts[29], 0, 64, 7, 1, 6, 21, true, 1);
                        textPos = 0;
                        break;
                    }
                    if (stateTick < 150) {
                        // Every 30 ticks the page moves on to where the last draw stopped; after
                        // the final page textPos is 0, so paging starts over.
                        if ((stateTick - 60) % 30 == 0) {
                            textScroll = textPos;
                        }
                        drawTextBlock(texts[28], textScroll, 64, 20, 1, 10, 21, true, 1);
                        if (anyKeyPressed()) {
                            stateTick = 150;
                        }
                        break;
                    }
                    if (stateTick >= 150) {
                        drawTextBlock(texts[30], 0, 64, 80, 1, 20, 21, false, 1);
                        drawSoftKeys(texts[22], texts[24]);
                        if (isPressed(20480)) {
                            soundOn = true;
                            loadProgress = 0;
                            switchScreen(7);
                            break;
                        }
                        if (isPressed(8192)) {
                            soundOn = false;
                            loadProgress = 0;
                            switchScreen(7);
                        }
                    }
                    break;
                }
                // Promotional pages 0 to 4, each with an image from /ad and text 46 + shopIndex;
                // pages 3 and 4 add outlined text 51 or 54. Left and right change the page,
                // skipping page 3 when its property is "no". Confirm stores the page's link, and
                // confirming that link calls platformRequest and sets destroyRequested, so the
                // loop then ends the MIDlet.
                case 30: {
                    int n = 20;
                    if (shopIndex < 3) {
                        fillRowColor(graphics, 0, 0, 160);
                    } else if (shopIndex == 3) {
                        n = 12;
                    } else {
                        n = 12;
                    }
                    GameScreen.drawBackground(graphics);
                    graphics.drawImage(shopImage, 128 - shopImage.getWidth() >> 1, n, 0);
                    int n4 = 0;
                    if (shopIndex == 3) {
                        n4 = 51;
                    } else if (shopIndex == 4) {
                        n4 = 54;
                    }
                    if (shopIndex >= 3) {
                        int n5 = 0;
                        while (n5 < 8) {
                            if (shopIndex == 3) {
                                GameScreen.drawTextBlock(texts[n4], 0, 64 + outlineOffsets[n5 * 2], shopImage.getHeight() + 40 + lineHeight + outlineOffsets[n5 * 2 + 1] + (shopIndex==3 ? -20 : 0), 1, 10, 21, false, 3);
                            } else {
                                GameScreen.drawTextBlock(texts[n4], 0, 64 + outlineOffsets[n5 * 2], shopImage.getHeight() + 40 + lineHeight + outlineOffsets[n5 * 2 + 1] + (shopIndex==3 ? -20 : 0), 1, 10, 21, false, 2);
                            }
                            ++n5;
                        }
                    }
                    if (shopIndex == 3) {
                        GameScreen.drawTextBlock(texts[46 + shopIndex], 0, 64, shopImage.getHeight() + 40 + (shopIndex == 3 ? -20 : 0), 1, 10, 21, shopIndex>=3, 1);
                        GameScreen.drawTextBlock(texts[n4], 0, 64, shopImage.getHeight() + 40 + lineHeight + (shopIndex == 3 ? -20 : 0), 1, 10, 21, false, 2);
                    } else {
                        GameScreen.drawTextBlock(texts[46 + shopIndex], 0, 64, shopImage.getHeight() + 40 + (shopIndex == 3 ? -20 : 0), 1, 10, 21, shopIndex>=3, 1);
                    }
                    if (pendingUrl != null) {
                        graphics.setClip(0, 80 - lineHeight / 2 - 3, 128, lineHeight + 6);
                        graphics.setColor(0);
                        graphics.fillRect(0, 80 - lineHeight / 2 - 3, 128, lineHeight + 6);
                        if (!GameScreen.destroyRequested) {
                            GameScreen.drawTextBlock(texts[32], 0, 64, 80 - lineHeight / 2, 1, 1, 21, false, 1);
                            if (isPressed(20480)) {
                                GloftOPSS.instance.platformRequest(GameScreen.pendingUrl);
                                destroyRequested = true;
                                GameScreen.stateTick = 0;
                            } else if (isPressed(8192)) {
                                GameScreen.pendingUrl = null;
                            }
                            GameScreen.drawSoftKeys(texts[22], texts[24]);
                        }
                        break;
                    }
                    boolean bl = true;
                    if (urlValues[shopIndex] != null && urlValues[shopIndex].equals("no")) {
                        bl = false;
                    }
                    // When the page has a link, the red highlight shows for 5 of every 9 ticks.
                    if (bl && GameScreen.stateTick % 9 < 5) {
                        if (shopIndex >= 3) {
                            graphics.setClip(0, 0, 128, 160);
                            graphics.setColor(16711680);
                            graphics.fillRect(BannerBox.bottomLeft, 137, BannerBox.bottomWidth, 13);
                            GameScreen.drawTextBlock(texts[52], 0, 64, 138, 1, 10, 21, true, 1);
                        }
                        else {
                            graphics.setClip(0, 0, 128, 160);
                            graphics.setColor(16711680);
                            graphics.fillRect(BannerBox.middleLeft, 58, BannerBox.middleWidth, 26);
                            GameScreen.drawTextBlock(texts[53], 0, 64, 59, 1, 10, 21, true, 1);
                        }
                    }
                    graphics.setClip(0, 0, 128, 160);
                    // The arrows move in by one pixel for 4 of every 9 ticks.
                    int n6 = GameScreen.stateTick % 9 < 4 ? 1 : 0;
                    graphics.drawImage(GameScreen.arrowLeft, 0 + n6, 80, 0);
                    graphics.drawImage(GameScreen.arrowRight, 128 - GameScreen.arrowRight.getWidth() - n6, 80, 0);
                    if (isPressed(4)) {
                        --shopIndex;
                        if (shopIndex < 0) {
                            shopIndex = 4;
                        }
                        else if (urlValues[shopIndex] != null && urlValues[shopIndex].equals("no") && shopIndex == 3) {
                            shopIndex = 2;
                        }
                        shopImage = Image.createImage(menuImageData[shopIndex], 0, menuImageData[shopIndex].length);
                    }
                    else if (isPressed(8)) {
                        ++shopIndex;
                        if (shopIndex == 5) {
                            shopIndex = 0;
                        }
                        else if (urlValues[shopIndex] != null && urlValues[shopIndex].equals("no") && shopIndex == 3) {
                            shopIndex = 4;
                        }
                        shopImage = Image.createImage(menuImageData[shopIndex], 0, menuImageData[shopIndex].length);
                    }
                    else if (isPressed(20480)) {
                        if (urlValues[shopIndex] == null || !urlValues[shopIndex].equals("no")) {
                            pendingUrl = urlValues[shopIndex];
                        }
                    }
                    else if (isPressed(8192)) {
                        switchScreen(7);
                    }
                    GameScreen.drawSoftKeys(texts[bl ? 19 : 17], texts[21]);
                    break;
                }
                // Shown after the last level: texts 43, 44 and 36 in 100-tick pages. The decrement
                // cancels the paint's increment, so pages change only when confirm adds 100, and
                // at 300 the screen moves to state 6.
                case 29: {
                    GameScreen.drawSplashFrame(4, 0);
                    if (stateTick < 100) {
                        drawTextBlock(texts[43], 0, 45, 22, 4, 6, 13, false, 0);
                    } else if (stateTick < 200) {
                        drawTextBlock(texts[44], 0, 12, 90, 4, 4, 17, false, 0);
                    } else {
                        drawTextBlock(texts[36], 0, 64, 70, 1, 4, 21, false, 0);
                    }
                    GameScreen.stateTick--;
                    GameScreen.drawSoftKeys(texts[25], texts[17]);
                    if (isPressed(20480)) {
                        stateTick+=100;
                        if (stateTick>=300)
                            GameScreen.switchScreen(6);
                    }
                    break;
                }
                // Asks whether to quit to the menu over the frozen game: the left soft key unloads
                // the level and opens the main menu, and the right soft key returns to the pause
                // menu.
                case 28: {
                    if (isPressed(4096)) {
                        repaintNeeded=true;
                        unloadLevel();
                        switchScreen(7);
                    }else {
                        if (isPressed(8192)) {
                            switchScreen(11);
                            break;
                        }
                        if (repaintNeeded) {
                            repaintNeeded=false;
                            graphics.translate(0, scrollOffset);
                            drawObjects(graphics);
                            graphics.translate(0, -scrollOffset);
                            drawHud(graphics);
                            drawPanels();
                            drawTextBlock(texts[33], 0, 64, 142, 1, 1, 27, false, 1);
                        }
                        drawSoftKeys(texts[22], texts[24]);
                    }
                    break;
                }
                // Shows texts[45] a page at a time, moving on every 30 ticks; the right soft key
                // returns to the main menu.
                case 6: {
                    if (stateTick%30==1) {
                        textScroll=textPos;
                        repaintNeeded=true;
                    }
                    if (repaintNeeded) {
                        repaintNeeded=false;
                        fillRowColor(graphics, 0, 0, 160);
                        drawTextBlock(texts[45], textScroll, 64, 20, 1, 10, 21, true, 1);
                    }
                    drawSoftKeys(texts[17], texts[21]);
                    if (isPressed(8192))switchScreen(7);
                    break;
                }
                // Shows a page of texts[38]. The left soft key resets stateTick so the next paint
                // reaches tick 1 and shows the next page, and the right soft key returns to
                // lastScreen.
                case 22: {
                    if (stateTick==1) {
                        textScroll=textPos;
                        repaintNeeded=true;
                    }
                    if (repaintNeeded) {
                        repaintNeeded=false;
                        fillRowColor(graphics, 0, 0, 160);
                        drawTextBlock(texts[38], textScroll, 64, 15, 1, 10, 21, true, 1);
                    }
                    drawSoftKeys(texts[25], texts[21]);
                    if (isPressed(8192)) {
                        switchScreen(lastScreen);
                        break;
                    }
                    if (isPressed(4096)) {
                        stateTick=0;
                    }
                    break;
                }
                // Game frame. Keys are read before updateFrame, which may clear input during a
                // cutscene. Then the world, HUD and bottom icon are drawn. Soft keys offer to skip
                // a zone whose trigger has field 18 equal to 0, the left soft key pauses when no
                // zone was running, and exitRequested ends the level.
                case 10: {
                    boolean leftSoft=isPressed(4096);
                    boolean rightSoft=isPressed(8192);
                    boolean fire=isPressed(16384);
                    boolean zoneWasActive=currentZone>=0;
                    updateFrame();

                    // The play area is drawn scrollOffset pixels lower, under the HUD.
                    graphics.translate(0, scrollOffset);
                    drawObjects(graphics);
                    graphics.translate(0, -scrollOffset);
                    if (hudTextShown&&pendingText==null) {
                        hudTextShown=false;
                        redrawFlags=4369;
                    }
                    drawHud(graphics);
                    animations[hudIndex].draw(0, 18, 4, 158, false);

                    if (inCutscene) {
                        drawPanels();
                    }

                    if (zoneTrigger != null && zoneTrigger.readField(18) == 0 && zoneWasActive) {
                        GameScreen.drawSoftKeys(texts[17], texts[27]);
                        GameScreen.confirmShown = true;
                        if (rightSoft||fire) {
                            // Skipping runs the rest of the zone at once inside this paint.
                            runZoneUntilDone();
                            confirmShown=false;
                        }
                    }
                    if (confirmShown&&zonePhase<=0)confirmShown=false;
                    if (leftSoft&&!zoneWasActive) {
                        GameScreen.switchScreen(11);
                        break;
                    }
                    // Unloads and shows state 19, then advanceLevel moves to the next level and
                    // saves.
                    if (exitRequested) {
                        exitRequested = false;
                        unloadLevel();
                        switchScreen(19);
                        advanceLevel();
                    }
                    break;
                }
                // Restart confirmation over the frozen game. The left soft key clears
                // confirmRestart and stays here, so the next paint takes the other branch and
                // restarts the level from its data as loaded; the right soft key returns to the
                // pause menu.
                case 12: {
                    if (confirmRestart) {
                        graphics.translate(0, scrollOffset);
                        drawObjects(graphics);
                        graphics.translate(0, -scrollOffset);
                        drawHud(graphics);
                        GameScreen.drawPanels();
                        GameScreen.drawTextBlock(texts[12], 0, 64, 142, 1, 1, 21, false, 1);
                        GameScreen.drawSoftKeys(texts[22], texts[24]);
                        if (GameScreen.isPressed(4096)) {
                            confirmRestart=false;
                            break;
                        }
                        if (GameScreen.isPressed(8192)) {
                            confirmRestart=false;
                            GameScreen.switchScreen(11);
                        }
                    }else {
                        GameScreen.restoreLevelOriginal();
                        GameScreen.reloadLevel();
                        GameScreen.requestRedraw();
                        GameScreen.resetInput();
                        GameScreen.playSound(-1);
                        GameScreen.switchScreen(10);
                    }
                    break;
                }
                // Shown when the player fails, with text 34 while lives remain and text 35 when
                // none remain. The left soft key retries from the checkpoint, or from the level's
                // start when no lives remain; the right soft key quits to the main menu.
                case 24: {
                    GameScreen.fillRowColor(graphics, 0, 0, 160);
                    int n = Actor.lives <= 0 ? 1 : 0;
                    GameScreen.drawTextBlock(GameScreen.texts[n != 0 ? 35 : 34], 0, 64, 80 - lineHeight, 1, 20, 20, false, 1);
                    GameScreen.drawSoftKeys(GameScreen.texts[22], GameScreen.texts[24]);
                    if (GameScreen.isPressed(4096)) {
                        if (n != 0) {
                            GameScreen.restoreLevelOriginal();
                        }
                        GameScreen.reloadLevel();
                        GameScreen.resetInput();
                        GameScreen.requestRedraw();
                        GameScreen.switchScreen(10);
                        break;
                    }
                    if (GameScreen.isPressed(8192)) {
                        GameScreen.unloadLevel();
                        GameScreen.switchScreen(7);
                    }
                    break;
                }
                // Difficulty choice. Confirm sets difficulty, zero pickups and the starting lives,
                // then moves to level loading; back returns to the screen that opened it.
                case 21: {
                    if (stateTick==1) {
                        // Pointing currentGraphics at the buffer caches the background and full
                        // menu once, so later frames only copy the buffer and redraw the selected
                        // item.
                        currentGraphics=bufferGraphics;
                        drawSplashFrame(0, 0);
                        drawMenu(difficultyMenu, true);
                        currentGraphics=graphics;
                    }
                    if (navigateMenu(difficultyMenu.length)||repaintNeeded) {
                        repaintNeeded=false;
                        graphics.setClip(0, 0, 128, 160);
                        graphics.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                        drawMenu(difficultyMenu, false);
                    }
                    drawSoftKeys(texts[19], texts[21]);
                    if (isPressed(20480)) {
                        difficulty=menuSelection;
                        menuSelection=0;
                        Actor.pickupCount=0;
                        Actor.lives=defaultValues[difficulty];
                        switchScreen(9);
                        playSound(0);
                        break;
                    }
                    if (isPressed(8192)) {
                        switchScreen(lastScreen);
                        menuSelection=lastScreen==7?0:levelIndex;
                    }
                    break;
                }
                // Level choice lists maxProgress levels, or every level with cheatOn; confirm
                // opens the difficulty menu with lastScreen 8 so that back returns here.
                case 8: {
                    int menuItemCount = maxProgress;
                    if (cheatOn) {
                        menuItemCount = levelCount;
                    }
                    if (stateTick == 1) {
                        currentGraphics = bufferGraphics;
                        drawSplashFrame(1,0);
                        for (int i = 0; i < menuItemCount; i++) {
                            int itemY = (160 - menuItemCount*lineHeight) / 2 + i * lineHeight;
                            for (int j = 0; j < 8; j++) { // draw text outline
                                drawTextBlock(texts[37] + " " + (i + 1), 0, 64 + outlineOffsets[j * 2], itemY + outlineOffsets[j * 2 + 1], 1, 1, 21, false, 0);
                            }
                            drawTextBlock(texts[37] + " " + (i + 1), 0, 64, itemY, 1, 1, 21, true, 1);
                        }
                        currentGraphics = graphics;
                    }
                    if (navigateMenu(menuItemCount) || repaintNeeded) {
                        repaintNeeded = false;
                        graphics.setClip(0, 0, 128, 160);
                        graphics.drawImage(buffer, 0, 0, Graphics.TOP| Graphics.LEFT);

                        int itemY = (160 - menuItemCount * lineHeight) / 2 + menuSelection * lineHeight;
                        for (int i = 0; i < 8; i++) {   // outline the selected
                            drawTextBlock(texts[37] + " " + (menuSelection + 1), 0, 64 + outlineOffsets[i * 2], itemY + outlineOffsets[i * 2 + 1], 1, 1, 21, false, 1);
                        }
                        drawTextBlock(texts[37] + " " + (menuSelection + 1), 0, 64, itemY, 1, 1, 21, true, 0);
                    }

                    drawSoftKeys(texts[19], texts[21]);
                    if (isPressed(20480)) {
                        levelIndex = menuSelection;
                        switchScreen(21);
                        menuSelection = difficulty;
                        lastScreen = 8;
                        playSound(0);
                    } else if (isPressed(8192)) {
                        menuSelection = 0;
                        switchScreen(7);
                    }
                    break;
                }
                // Level loading runs one loadLevelStep per paint, helped by the short repaint
                // interval run uses for this state; the splash and labels are drawn only on
                // repaint.
                case 9: {
                    if (repaintNeeded) {
                        drawSplashFrame(2, 0);
                    }
                    int progress = loadLevelStep(levelIndex);

                    graphics.setClip(0, 0, 128, 160);
                    if (repaintNeeded) {
                        repaintNeeded = false;
                        GameScreen.drawTextBlock(texts[31], 0, 64, 127, 1, 1, 21, false, 0);

                        int levelTag = levelIndex;
                        if (levelIndex > 5) {
                            levelTag -= 6;
                        }
                        GameScreen.drawTextBlock(texts[40 + (levelTag % 3)], 0, 64, 60, 1, 10, 22, false, 0);
                    }
                    // At 100 the level's starting counters are stored, the splash assets released,
                    // and the level reset from its loaded data and reloaded before play begins.
                    if (progress >= 100) {
                        loadProgress = 0;
                        levelStartPickups = Actor.pickupCount;
                        levelStartLives = Actor.lives;
                        animations[splashIndex] = null;
                        levelImages[splashIndex] = null;
                        restoreLevelOriginal();
                        reloadLevel();
                        requestRedraw();
                        resetInput();
                        GameScreen.playSound(-1);
                        switchScreen(10);
                    }
                    // draw load progress
                    graphics.setColor(0x555555);
                    // Scales progress 0 to 100 to a bar 0 to 112 pixels wide; 50 gives 56.
                    graphics.fillRect(15, 142, loadProgress * 112 / 100, 3);
                    break;
                }
                // Between levels: at tick 1 it loads the splash, plays sound 2 and caches sequence
                // 1. Ticks 1 to 19 play sequence 3 over it, and tick 20 bakes frame 0 of sequence
                // 3 into the cache. After the game wraps to level 0, confirm opens the ending
                // screen with no back option; otherwise confirm loads the next level and back
                // opens the main menu.
                case 19: {
                    int n = levelIndex == 0 ? 1 : 0;
                    if (stateTick == 1) {
                        loadSplashAssets();

                        playSound(2);
                        currentGraphics = bufferGraphics;
                        drawSplashFrame(1, 0);
                        currentGraphics = graphics;
                    }
                    if (stateTick <= 19) {
                        graphics.setClip(0, 0, 128, 160);
                        graphics.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                        drawSplashFrame(3, stateTick - 1);
                    } else if (stateTick == 20) {
                        currentGraphics = bufferGraphics;

                        drawSplashFrame(3, 0);

                        currentGraphics = graphics;

                        graphics.setClip(0, 0, 128, 160);
                        graphics.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                    } else {
                        graphics.setClip(0, 0, 128, 160);
                        graphics.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                    }
                    drawSoftKeys(texts[25], n != 0 ? "" : texts[21]);
                    if (isPressed(20480)) {
                        if(n!=0)switchScreen(29);
                        else switchScreen(9);
                    }else if (n==0&&isPressed(8192))
                        switchScreen(7);
                    break;
                }
                // Main menu. The full menu appears once more than one level is unlocked or with
                // cheatOn. The background and items are cached at tick 1 and whenever menuDirty is
                // set, and entering the keys of cheatKeys in order toggles cheatOn.
                case 7: {
                    int[] menu = maxProgress > 1 ? mainMenu : shortMainMenu;
                    if (cheatOn)
                        menu = mainMenu;

                    if (stateTick == 1) {
                        loadSplashAssets();

                        currentGraphics = bufferGraphics;
                        drawSplashFrame(0, 0);
                        drawMenu(menu, true);
                        currentGraphics = graphics;
                        GameScreen.playSound(13);
                    }

                    if (menuDirty) {
                        menuDirty = false;
                        repaintNeeded = true;

                        currentGraphics = bufferGraphics;
                        drawSplashFrame(0, 0);
                        drawMenu(menu, true);
                        currentGraphics = graphics;
                    }

                    if (lastSelection != -1) {
                        menuSelection = lastSelection;
                        lastSelection = -1;
                    }
                    inCutscene = false;

                    if (GameScreen.isPressed(cheatKeys[cheatKeyIndex])) {
                        cheatKeyIndex++;
                        if (cheatKeyIndex >= 4) {
                            GameScreen.cheatOn = !GameScreen.cheatOn;
                            GameScreen.cheatKeyIndex = 0;
                            GameScreen.repaintNeeded = true;
                            GameScreen.menuDirty = true;
                        }
                    }
                    else if (GameScreen.anyKeyPressed()) {
                        GameScreen.cheatKeyIndex = 0;
                    }

                    // Until the promotional screen has been seen, the menu is copied and redrawn
                    // every frame so the hint sprite can blink.
                    if (!moreGamesSeen) {
                        navigateMenu(menu.length);

                        graphics.setClip(0, 0, 128, 160);
                        graphics.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                        drawMenu(menu, false);
                    } else if (navigateMenu(menu.length) || repaintNeeded) {
                        repaintNeeded = false;

                        graphics.setClip(0, 0, 128, 160);
                        graphics.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                        drawMenu(menu, false);
                    }
                    // Toggling sound changes the item's text, so the cached menu is rebuilt when
                    // soundOn flips.
                    boolean wasSoundOn = soundOn;

                    drawSoftKeys(texts[19], texts[17]);
                    GameScreen.handleMenuAction(menu[menuSelection]);

                    if (wasSoundOn != soundOn) {
                        repaintNeeded = true;
                        GameScreen.menuDirty = true;
                    }
                    lastScreen = 7;
                    // Restart the menu music when it has stopped.
                    if (screenState == 7 && GameScreen.soundOn) {
                        // soundTimer counts paints while sound 13 reports state 0, and after 160
                        // of them soundFinished blocks further restarts. A restart happens while
                        // sound 13 is in state 1 and sound 0 is not in state 0.
                        if (GameScreen.soundTimer > 160L && !GameScreen.soundFinished) {
                            soundFinished = true;
                        }
                        if (sounds[13].getState() == 0) {
                            soundTimer += 1L;
                        }
                        if (!GameScreen.soundFinished && sounds[13].getState() == 1 && sounds[0].getState() != 0) {
                            GameScreen.playSound(13);
                        }
                    }
                    break;
                }
                // Exit confirmation, drawn over black when opened from the main menu and over the
                // frozen game otherwise. The left soft key calls requestExit, whose first call
                // only sets the flag that run then acts on; the right soft key goes back.
                case 3: {
                    if (repaintNeeded) {
                        repaintNeeded = false;
                        if (lastScreen == 7) {
                            GameScreen.fillRowColor(graphics, 0, 0, 160);
                            GameScreen.drawTextBlock(texts[32], 0, 64, 80, 1, 1, 21, false, 1);
                        }
                        else {
                            graphics.translate(0, scrollOffset);
                            GameScreen.drawObjects(graphics);
                            graphics.translate(0, -scrollOffset);
                            GameScreen.drawHud(graphics);
                            GameScreen.drawPanels();
                            GameScreen.drawTextBlock(texts[32], 0, 64, 142, 1, 1, 21, false, 1);
                        }
                    }
                    GameScreen.drawSoftKeys(texts[22], texts[24]);
                    if (GameScreen.isPressed(4096)) {
                        GameScreen.requestExit();
                        break;
                    }
                    if (GameScreen.isPressed(8192)) {
                        GameScreen.switchScreen(lastScreen);
                    }
                    break;
                }
                // Pause menu over the frozen game, redrawn only when the selection moves or a
                // repaint is pending.
                case 11: {
                    boolean wasSoundOn = soundOn;

                    if (navigateMenu(pauseMenu.length)||repaintNeeded) {
                        repaintNeeded=false;
                        graphics.translate(0, scrollOffset);
                        drawObjects(graphics);
                        graphics.translate(0, -scrollOffset);
                        drawHud(graphics);
                        if (inCutscene)drawPanels();
                        drawSelectedLabel(pauseMenu);
                    }
                    drawSoftKeys(texts[19], texts[17]);
                    handleMenuAction(pauseMenu[menuSelection]);

                    if (wasSoundOn!=soundOn)
                        repaintNeeded=true;
                    lastScreen=11;
                    break;
                }
                // First state after startGame: loads strings and sounds, then starts the intro.
                case 1: {
                    loadStrings();
                    loadSounds();
                    GameScreen.switchScreen(0);
                    GameScreen.stateTick = 0;
                    break;
                }
                default:
                    break;
            }
        }catch (Exception exception) {
        }

        painting = false;
    }


    // Draw a frame of a splash animation sequence; returns true on the last frame.
    private static boolean drawSplashFrame(int animIndex, int frameIndex) throws Exception {
        // Frame values keep the sprite id in bits 6 to 15. Past the last frame, frame 0 is drawn
        // instead and true is returned.
        boolean result = frameIndex >= animations[splashIndex].seqLengths[animIndex] - 1;
        int frameIndex1 = result ? 0 : frameIndex;
        int spriteId = animations[splashIndex].seqFrames[animIndex][frameIndex1] >> 6 & 1023;
        animations[splashIndex].draw(0, spriteId, 64, 80, false);
        return result;
    }


    // Load a table of text strings from the data file.
    private static String[] loadTexts(int n) throws Exception {
        // Opens /t afresh on each call, skips to record n, reads a short count and that many UTF
        // strings, and closes the stream before returning.
        GameScreen.openStream(new DataInputStream("".getClass().getResourceAsStream("/t")));
        GameScreen.readRecordTable();
        GameScreen.skipBytes(recordOffsets[n]);
        short count = GameScreen.readShort();
        String[] string = new String[count];
        int n2 = 0;
        while (n2 < count) {
            string[n2] = GameScreen.dataStream.readUTF();
            ++n2;
        }
        GameScreen.openStream(null);
        return string;
    }

    // Load menu and UI text strings from game data file.
    private static void loadStrings() throws Exception {
        System.gc();
        int n = 0;
        while (n < urlKeys.length) {
            urlValues[n] = GloftOPSS.instance.getAppProperty(GameScreen.urlKeys[n]);
            ++n;
        }
        texts = loadTexts(0);

        // Sizes of the highlighted boxes on the promotion screen
        BannerBox.middleWidth = texts[53].length() * 5 - 10;
        BannerBox.bottomWidth = texts[52].length() * 5 + 2;
        // Centres each box: (128 - width) >> 1, since subtraction binds tighter than the shift.
        // For example, a width of 102 gives a left edge of 13.
        BannerBox.bottomLeft = 128 - BannerBox.bottomWidth >> 1;
        BannerBox.middleLeft = 128 - BannerBox.middleWidth >> 1;

        System.gc();
        String appVersion = GloftOPSS.instance.getAppProperty("MIDlet-Version");

        // Insert the application version into the About text.
        String about = texts[45];
        // The version goes between two copies of the first '|' (code 124) after the "|verz"
        // marker, so it lands on its own line in text split at bars.
        int versionPos = about.indexOf("|verz") + 1;
        versionPos = about.indexOf(124, versionPos);

        String before = about.substring(0, versionPos + 1);
        String after = about.substring(versionPos);

        texts[45] = before + appVersion + after;
        System.gc();
    }


    // Incremental loader of global data; each call performs one step and returns the progress.
    private static int loadStep() {
        try {
            // The first five calls only count up.
            if (loadProgress < 5) {
                loadProgress++;
            } else if (loadProgress < 7) {
                // Global constants from /c, in order: five lookup rows of count bytes, count
                // default ints, five counts, each level's map index and flag byte, three 64-bit
                // masks per level, then the 33 angle entries and the 65 sine and 65 cosine
                // entries.
                openStream(new DataInputStream("".getClass().getResourceAsStream("/c")));
                byte count = readByte();
                for (int i = 0; i < 5; i++) {
                    lookupTables[i] = new byte[count];
                    readFully(lookupTables[i]);
                }
                lookupDefaults = new int[count];
                for (int i = 0; i < count; i++) {
                    lookupDefaults[i] = readIntFromStream();
                }
                animationCount = readByte();
                firstLevelAnimation = readByte();
                firstLevelImage = readByte();
                tileSetCount = readByte();
                levelCount = readByte();
                levelMaps = new byte[levelCount];
                levelFlagTable = new byte[levelCount];
                levelAnimationMasks = new long[levelCount];
                levelImageMasks = new long[levelCount];
                levelTableMasks = new long[levelCount];
                readFully(levelMaps);
                readFully(levelFlagTable);
                for (int i = 0; i < levelCount; i++) {
                    levelAnimationMasks[i] = readLong();
                }
                for (int i = 0; i < levelCount; i++) {
                    levelImageMasks[i] = readLong();
                }
                for (int i = 0; i < levelCount; i++) {
                    levelTableMasks[i] = readLong();
                }
                for (int i = 0; i < 33; i++) {
                    angleTable[i] = readShort();
                }
                for (int i = 0; i < 65; i++) {
                    sineTable[i] = readShort();
                }
                for (int i = 0; i < 65; i++) {
                    cosineTable[i] = readShort();
                }
                openStream(null);
                loadProgress = 7;
            } else if (loadProgress < 8) {
                loadRecord();
                loadProgress = 8;
            } else if (loadProgress < 9) {
                // The font image comes from font.bin after a 4-byte skip and a length, and is
                // built in four palettes, 0 being the stored one. The glyph metrics, four bytes
                // each, come from font.anim.
                fontImages = new Image[4];
                openStream(new DataInputStream("".getClass().getResourceAsStream("/font.bin")));
                skipBytes(4L);
                byte[] data = new byte[readIntFromStream()];
                readFully(data);
                for (int i = 0; i < 4; i++) {
                    fontImages[i] = loadPngWithPalette(data, 0, i);
                }
                openStream(new DataInputStream("".getClass().getResourceAsStream("/font.anim")));
                skipBytes(2L);
                short glyphCount = readShort();
                fontMetrics = new byte[glyphCount * 4];
                readFully(fontMetrics);
                splashIndex = animationCount;
                hudIndex = lookupValue(6, 1);
                animations = new Animation[animationCount + 1];
                levelImages = new Image[animationCount + 1][];
                tileImages = new Image[tileSetCount][];
                openStream(new DataInputStream("".getClass().getResourceAsStream("/ia")));
                readRecordTable();
                loadProgress = 9;
            } else if (loadProgress < 60) {
                // Each call reads the next /ia record into the slot with the same index. Progress
                // moves by the remaining gap divided by the records left, so it reaches 60 exactly
                // on the last record; with 9 and three records: 26, 43, 60.
                loadImageGroup(recordIndex, recordIndex);
                loadProgress += (60 - loadProgress) / (recordTotal - recordIndex++);
            } else if (loadProgress < 61) {
                openStream(null);
                loadProgress = 61;
            } else if (loadProgress < 62) {
                openStream(new DataInputStream("".getClass().getResourceAsStream("/aa")));
                readRecordTable();
                loadProgress = 62;
            } else if (loadProgress < 98) {
                // Animations from /aa load one per call in the same way, with the stream kept open
                // between calls.
                animations[recordIndex] = new Animation();
                animations[recordIndex].load();
                loadProgress += (98 - loadProgress) / (recordTotal - recordIndex++);
            } else if (loadProgress < 100) {
                openStream(null);
                recordIndex = 0;
                loadProgress = 100;
            }
            System.gc();
        } catch (Exception exception) {}
        // An exception leaves loadProgress where it was, so the caller runs the same step again.
        return loadProgress;
    }

    // Incremental loader of one level; each call performs one step and returns the progress.
    private static int loadLevelStep(int index) {
        try {
            if (loadProgress < 1) {
                loadProgress = 1;
            } else if (loadProgress < 2) {
                // Unloads the previous level first. With no per-level animations
                // (firstLevelAnimation equal to animationCount), the image and animation phases
                // are skipped by jumping to 33.
                unloadLevel();
                openStream(new DataInputStream("".getClass().getResourceAsStream("/ib")));
                readRecordTable();
                loadProgress = 2;
                if (firstLevelAnimation == animationCount) {
                    loadProgress = 33;
                }
            } else if (loadProgress < 20) {
                // Only images whose bit is set in this level's mask are read; unneeded records are
                // passed over by skipping from readOffset to the next wanted record's start.
                int i = firstLevelImage + recordIndex;
                if ((levelImageMasks[levelIndex] & 1L << i) != 0L) {
                    skipBytes(recordOffsets[recordIndex] - readOffset);
                    loadImageGroup(i, recordIndex);
                    readOffset = recordOffsets[recordIndex + 1];
                }
                loadProgress += (20 - loadProgress) / (recordTotal - recordIndex++);
            } else if (loadProgress < 21) {
                openStream(null);
                loadProgress = 21;
            } else if (loadProgress < 22) {
                openStream(new DataInputStream("".getClass().getResourceAsStream("/ab")));
                readRecordTable();
                loadProgress = 22;
            } else if (loadProgress < 32) {
                // Animations are chosen the same way, using levelAnimationMasks.
                int i = firstLevelAnimation + recordIndex;
                if ((levelAnimationMasks[levelIndex] & 1L << i) != 0L) {
                    skipBytes(recordOffsets[recordIndex] - readOffset);
                    animations[i] = new Animation();
                    animations[i].load();
                    readOffset = recordOffsets[recordIndex + 1];
                }
                loadProgress += (32 - loadProgress) / (recordTotal - recordIndex++);
            } else if (loadProgress < 33) {
                openStream(null);
                loadProgress = 33;
            } else if (loadProgress < 34) {
                openStream(new DataInputStream("".getClass().getResourceAsStream("/m")));
                readRecordTable();
                // Moves to this level's map record, chosen through levelMaps rather than the level
                // index.
                skipBytes(recordOffsets[levelMaps[index]]);
                loadProgress = 34;
            } else if (loadProgress < 35) {
                // Map layers: count, then per layer tileset, size and tile indices.
                layerCount = readByte();
                layerTypes = new int[layerCount];
                layerWidths = new int[layerCount];
                layerHeights = new int[layerCount];
                layerTiles = new byte[layerCount][];
                mapWidths = new int[layerCount];
                mapHeights = new int[layerCount];
                layerTileSizes = new int[layerCount];
                loadProgress = 35;
                recordIndex = 0;
            } else if (loadProgress < 40) {
                // One layer per call: type, width and height in tiles, then width times height
                // tile bytes; the pixel size is 8 times the tile counts.
                int i = recordIndex;
                layerTypes[i] = readByte();
                layerWidths[i] = readShort();
                layerHeights[i] = readShort();
                mapWidths[i] = layerWidths[i] * 8;
                mapHeights[i] = layerHeights[i] * 8;
                int len = layerWidths[i] * layerHeights[i];
                layerTiles[i] = new byte[len];
                readFully(layerTiles[i]);
                loadProgress += (40 - loadProgress) / (layerCount - recordIndex++);
            } else if (loadProgress < 41) {
                openStream(null);
                loadProgress = 41;
            } else if (loadProgress < 42) {
                recordIndex = 0;
                loadProgress = 42;
            } else if (loadProgress < 61) {
                int i = recordIndex;
                // Layer 2 gets no sheet, matching drawTiles, which never draws it. A tile set
                // shared by several layers is loaded once, and levels 2 and 3 use its first
                // alternative palette.
                if (i != 2) {
                    int type = layerTypes[i];
                    if (tileImages[type] == null) {
                        openStream(new DataInputStream("".getClass().getResourceAsStream("/l" + type)));
                        readByte();
                        skipBytes(4L);
                        byte[] data = new byte[readIntFromStream()];
                        readFully(data);
                        openStream(null);
                        tileImages[type] = new Image[2];
                        if (levelIndex != 2 && levelIndex != 3) {
                            tileImages[type][0] = GameScreen.loadPng(data, 0);
                            tileImages[type][1] = GameScreen.loadMirroredPng(data, 0);
                        } else {
                            tileImages[type][0] = GameScreen.loadPngWithPalette(data, 0, 1);
                            tileImages[type][1] = GameScreen.loadMirroredPngWithPalette(data, 0, 1);
                        }
                    }
                    // Tiles per sheet row, which drawTiles uses to find a tile index's cell.
                    layerTileSizes[i] = tileImages[type][0].getWidth() / 8;
                }
                loadProgress += (61 - loadProgress) / (layerCount - recordIndex++);
            } else if (loadProgress < 65) {
                recordIndex = 0;
                loadProgress = 65;
            } else if (loadProgress < 66) {
                loadConsData();
                loadProgress = 66;
            } else if (loadProgress < 67) {
                openStream(new DataInputStream("".getClass().getResourceAsStream("/s")));
                readRecordTable();
                skipBytes(recordOffsets[index]);
                loadProgress = 67;
            } else if (loadProgress < 73) {
                // The level record in /s holds two shorts that are read and dropped, the message
                // record (negative for none), the object count, then the length and bytes of the
                // object data.
                levelFlags = levelFlagTable[levelIndex];
                readShort();
                readShort();
                messageRecord = readByte();
                objCount = readShort();
                levelData = new byte[readIntFromStream()];
                readFully(levelData);
                loadProgress = 73;
            } else if (loadProgress < 80) {
                // Per zone: a frame limit and an actor count; per actor: its id and a script of
                // steps times 8 bytes.
                zoneCount = readByte();
                zoneTimes = new short[zoneCount];
                zoneLengths = new byte[zoneCount];
                zoneObjects = new short[zoneCount][];
                zoneScripts = new byte[zoneCount][][];
                for (int i = 0; i < zoneCount; ++i) {
                    zoneTimes[i] = readShort();
                    byte length = readByte();
                    zoneLengths[i] = length;
                    zoneObjects[i] = new short[length];
                    zoneScripts[i] = new byte[length][];
                    for (int j = 0; j < length; ++j) {
                        zoneObjects[i][j] = readShort();
                        byte steps = readByte();
                        zoneScripts[i][j] = new byte[steps * 8];
                        readFully(zoneScripts[i][j]);
                    }
                }
                loadProgress = 80;
            } else if (loadProgress < 81) {
                openStream(null);
                loadProgress = 81;
            } else if (loadProgress < 85) {
                if (messageRecord >= 0) {
                    levelMessages = loadTexts(messageRecord);
                }
                loadProgress = 85;
            } else if (loadProgress < 88) {
                int length = levelData.length;
                levelBackup = new byte[length];
                levelOriginal = new byte[length];
                // Keeps a copy of the data as loaded for restoreLevelOriginal; levelBackup
                // receives content only at the first checkpoint.
                System.arraycopy(levelData, 0, levelOriginal, 0, length);
                objOffsets = new short[objCount];
                objSlot = new short[objCount];
                objMask = new long[objCount];
                // Pre-compute the offset of every object entry.
                short offset = 0;
                for (int i = 0; i < objCount; ++i) {
                    objOffsets[i] = offset;
                    int objType = levelData[offset] << 8 | levelData[offset + 1] & 255;
                    int objDataSize = lookupValue(objType, 0);
                    // A record is 18 bytes plus two per field, with the field count taken from
                    // lookup row 0 by object type; a type with 5 fields gives 28 bytes.
                    offset += 18 + objDataSize + objDataSize;
                }
                loadProgress = 88;
            } else if (loadProgress < 100) {
                loadProgress = 100;
            }
            System.gc();
        } catch (Exception exception) {}
        return loadProgress;
    }


    // Release level-specific memory: level data, slot tables, images and object pools.
    private static void unloadLevel() {
        levelData = null;
        objOffsets = null;
        objSlot = null;
        objMask = null;
        levelBackup = null;
        levelOriginal = null;
        zoneTimes = null;
        zoneLengths = null;
        zoneObjects = null;
        zoneScripts = null;
        currentZone = -1;
        zonePhase = -1;
        zoneTriggerId = -1;
        inCutscene = false;
        levelMessages = null;
        pendingText = null;
        GameScreen.resetObjectList();
        int i3 = 0;
        while (i3 < 37) {
            shortTables[i3] = null;
            intTables[i3] = null;
            subTables[i3] = null;
            entryTables[i3] = null;
            ++i3;
        }
        // Clears only the per-level entries from firstLevelAnimation and firstLevelImage up to
        // animationCount - 1, so global entries and the splash slot at animationCount stay loaded.
        i3 = animationCount + -1;
        while (i3 >= firstLevelAnimation) {
            animations[i3] = null;
            --i3;
        }
        i3 = animationCount + -1;
        while (i3 >= firstLevelImage) {
            levelImages[i3] = null;
            --i3;
        }
        clearLevelArrays();
        i3 = tileSetCount + -1;
        while (i3 >= 0) {
            tileImages[i3] = null;
            --i3;
        }
        System.gc();
    }


    // Load an image group: a packed image with its mirrored variants, or a plain image.
    private static void loadImageGroup(int slot, int index) throws Exception {
        // A leading 0 marks packed image data, followed by a 4-byte skip and a length. Any other
        // value means a ready-made image whose bytes fill the rest of the record, one byte less
        // than its length.
        if (GameScreen.readByte() == 0) {
            GameScreen.skipBytes(4L);
            byte[] arrby = new byte[GameScreen.readIntFromStream()];
            GameScreen.readFully(arrby);
            // The two slots at lookup row 1, entries 0 and 1, also get palette-1 copies in [2] and
            // [3]. On levels 2 and 3, the slots at entries 4 and 17 use palette 1 as their normal
            // look.
            if (slot != GameScreen.lookupValue(1, 1) && slot != GameScreen.lookupValue(0, 1)) {
                levelImages[slot] = new Image[2];
            } else {
                levelImages[slot] = new Image[4];
            }
            if (levelIndex != 2 && levelIndex != 3 || slot != GameScreen.lookupValue(17, 1) && slot != GameScreen.lookupValue(4, 1)) {
                levelImages[slot][0] = GameScreen.loadPng(arrby, 0);
                levelImages[slot][1] = GameScreen.loadMirroredPng(arrby, 0);
            } else {
                levelImages[slot][0] = GameScreen.loadPngWithPalette(arrby, 0, 1);
                levelImages[slot][1] = GameScreen.loadMirroredPngWithPalette(arrby, 0, 1);
            }
            if (slot == GameScreen.lookupValue(1, 1) || slot == GameScreen.lookupValue(0, 1)) {
                levelImages[slot][2] = GameScreen.loadPngWithPalette(arrby, 0, 1);
                levelImages[slot][3] = GameScreen.loadMirroredPngWithPalette(arrby, 0, 1);
            }
        } else {
            byte[] arrby = new byte[GameScreen.recordOffsets[index+1]-GameScreen.recordOffsets[index]-1];
            GameScreen.readFully(arrby);
            levelImages[slot] = new Image[1];
            levelImages[slot][0] = Image.createImage(arrby, 0, arrby.length);
        }
    }


    // Load splash screen assets (animation and image).
    private static void loadSplashAssets() throws Exception {
        // Each part is loaded only if missing, so later calls cost nothing until paint state 9
        // releases them.
        if (animations[splashIndex]==null) {
            openStream(new DataInputStream("".getClass().getResourceAsStream("/splash.anim")));
            animations[splashIndex]=new Animation();
            animations[splashIndex].load();
            animations[splashIndex].id=splashIndex;
            openStream(null);
            System.gc();
        }
        if (levelImages[splashIndex]==null) {
            levelImages[splashIndex]=new Image[2];
            levelImages[splashIndex][0]=Image.createImage("/splash.png");
        }
    }


    // Draw the black letterbox bars with their slide animation.
    private static void drawPanels() {
        // slideDir 1 opens the bars by one step per call, -1 closes them by two, and 0 keeps them
        // at step 0. The step is capped at 8: the top bar grows from 32 to 81 pixels and the
        // bottom one from 21 to 81, together covering the screen, with shaded edge lines until
        // closed. At step 4: top 56, bottom 51.
        boolean barsClosed = false;
        boolean fullyClosed = false;
        if (slideDir==1) {
            --GameScreen.slideStep;
            if (GameScreen.slideStep<0) {
                GameScreen.slideStep = 0;
                GameScreen.slideDir = 0;
            }
            GameScreen.slideDone = false;
        }else if (slideDir==-1) {
            GameScreen.slideStep += 2;
            if (GameScreen.slideStep > 8) {
                barsClosed = true;
            }
            if (GameScreen.slideStep > 32) {
                fullyClosed = true;
            }
        } else {
            GameScreen.slideStep = 0;
            GameScreen.slideDone = false;
        }
        int step = GameScreen.slideStep > 8 ? 8 : GameScreen.slideStep;
        int topHeight = 32 + step * 49 / 8;
        int bottomHeight = 21 + step * 60 / 8;
        currentGraphics.setClip(0, 0, 128, 160);
        currentGraphics.setColor(0);
        currentGraphics.fillRect(0, 0, 128, topHeight);
        currentGraphics.fillRect(0, 160 - bottomHeight, 128, bottomHeight);
        if (step != 8) {
            currentGraphics.setColor(4276545);
            currentGraphics.drawLine(0, topHeight, 128, topHeight);
            currentGraphics.drawLine(0, 160 - bottomHeight - 1, 128, 160 - bottomHeight - 1);
            currentGraphics.setColor(6974058);
            currentGraphics.drawLine(0, topHeight + 1, 128, topHeight + 1);
            currentGraphics.drawLine(0, 160 - bottomHeight - 2, 128, 160 - bottomHeight - 2);
        }
        if (GameScreen.slideDone && barsClosed && fullyClosed) {
            GameScreen.drawTextBlock(GameScreen.texts[36], 0, 64, 80, 1, 1, 21, false, 0);
        }
    }

    /**
     * /cons.bin starts with 37 short offsets. A needed entry holds a counted short table, a
     * counted int table, an optional rows-by-columns int table (0 rows means none) and another
     * counted int table. Entries the level does not need are skipped by the gap to the next
     * offset, and a failure leaves the remaining tables null.
     */
    private static void loadConsData() {
        try {
            openStream(new DataInputStream("".getClass().getResourceAsStream("/cons.bin")));
            short[] offsets=new short[37];
            for (int i0=0;i0<37;++i0)
                offsets[i0]= readShort();
            for (int entry=0;entry<37;++entry) {
                if ((levelTableMasks[levelIndex]&(1L<<entry))==0L) {
                    // The last entry is never skipped, since nothing follows it.
                    if (37>entry+1) {
                        skipBytes(offsets[entry+1]-offsets[entry]);
                    }
                    continue;
                }
                short count=readShort();
                shortTables[entry]=new short[count];
                for (int i0=0;i0<count;++i0)
                    shortTables[entry][i0]=readShort();
                count=readShort();
                intTables[entry]=new int[count];
                for (int i0=0;i0<count;++i0)
                    intTables[entry][i0]= readIntFromStream();
                short rows;
                if ((rows=readShort())!=0) {
                    short columns=readShort();
                    subTables[entry]=new int[rows][];
                    for (int i0=0;i0<rows;++i0) {
                        subTables[entry][i0]=new int[columns];
                        for (int i1=0;i1<columns;++i1)
                            subTables[entry][i0][i1]= readIntFromStream();
                    }
                }
                count=readShort();
                entryTables[entry]=new int[count];
                for (int i0=0;i0<count;++i0)
                    entryTables[entry][i0]= readIntFromStream();
            }
            openStream(null);
        }catch (Exception exception) {
        }
    }
}
