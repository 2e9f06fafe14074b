/*
 * Runs a full-screen MIDP game on one Canvas whose own thread loads packed resources, plays a
 * timed intro, then repaints at a fixed pace until screenState becomes 0. All game logic runs
 * inside paint: paintScreen turns the key bits gathered by the key callbacks into pressedKeys,
 * then dispatches on screenState to the intro, menu, loading, level intro, gameplay, pause, text
 * page or transition update. These updates share static state: the tile map and its wrapped
 * backdrop buffer, the object lists, the camera, the HUD, a byte-code cutscene interpreter, a
 * small menu state stack and the sound players. Levels load one step per frame through
 * loadProgress. Resources come from offset-indexed packed files through openResourceFile and
 * readResource, and progress is kept in a three-byte record store.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Canvas that is also the Runnable of its own game thread; the single instance is kept in instance
 * so the static code can repaint it and read needsRedraw.
 */
public final class GameEngine extends Canvas implements Runnable
{

    /**
     * Set once by the constructor; repaintNow and runGameLoop depend on it being non-null.
     */
    private static GameEngine instance;
    /**
     * Pause-overlay offset; gameplay and updatePauseMenu set it to 0, and the pause geometry
     * subtracts 10 times its value from band heights and line ends.
     */
    public static int slideOffset = 0;
    /**
     * Shared generator for star positions and curtain seeds; no fixed seed, so each run differs.
     */
    public static Random random = new Random();
    public static String appVersion;
    /**
     * Selects the per-frame update in paintScreen: 1 curtain intro, 2 intro pages, 4 transition, 5
     * main menu, 6 loading, 7 level intro, 8 gameplay, 9 pause menu, 11 text page; 0 ends
     * runGameLoop, and any value with no case paints nothing.
     */
    public static int screenState;
    /**
     * Per-screen frame counter; most screens treat 0 (or below) as "repaint the static
     * background", and setting it to -1 makes the next increment land on 0.
     */
    public static int frameTick;
    public static boolean paused = false;
    /**
     * Re-entrancy guard: a paint call arriving while one is running returns at once instead of
     * running game logic twice.
     */
    public static boolean painting = false;
    public static SpriteSheet titleArt;
    public static SpriteSheet menuBackdrop;
    public static SpriteSheet fadeArt;
    public static SpriteSheet fontSprite;
    /**
     * Indexed by sprite id; spriteRecords holds four bytes per slot (group, base resource, frame
     * count, release flag), and a negative group marks a sprite loaded once by loadSpriteGroup and
     * kept across levels.
     */
    public static SpriteSheet[] sprites = new SpriteSheet[30];
    public static SpriteSheet levelTiles;
    public static SpriteSheet levelDecor;
    public static GameObject player;
    /**
     * 0 while playing, 1 when a failure was reported but not yet shown (updateGameplay turns it
     * into message type 1 next frame), 2 once that message is up; the pause key is ignored unless
     * it is 0.
     */
    public static int eventState;
    /**
     * Key masks from mapKeyCode that must be pressed in this order on menu 0, for example 262144
     * is 0x40000, the '*' key; a wrong key restarts at index 0.
     */
    public static int[] cheatKeys = {262144, 524288, 2, 512, 256, 8, 4, 128, 524288};
    public static int cheatIndex;
    public static boolean cheatUnlocked;
    /**
     * Set by showNotify or requestRedraw; paint uses it to force a full redraw and runGameLoop
     * skips its frame delay while it is set.
     */
    private boolean needsRedraw;
    public static Graphics currentGraphics;
    /**
     * Layer-0 objects, at most 64; registerObject drops extras without notice.
     */
    public static GameObject[] effects;
    public static int effectCount;
    public static GameObject[] objects;
    public static int objectCount;
    /**
     * Subset of objects whose type has bit 0x80000; removeObject keeps it in step by
     * swap-removing, so its order is not stable.
     */
    public static GameObject[] solidObjects;
    public static int solidCount;
    /**
     * Objects whose type is exactly 8388633; filled by registerObject and never shrunk by
     * removeObject.
     */
    public static GameObject[] triggerObjects;
    public static int triggerCount;
    /**
     * Level object records read by loadLevelObjects: a field count byte followed by that many
     * little-endian 16-bit fields.
     */
    public static byte[] objectData;
    /**
     * Running serial handed out while a level's object records load (1, 2, 3 in file order) so the
     * same record gets the same serial on every reload; -1 at other times marks objects that are
     * never tracked as cleared.
     */
    public static int nextSerial;
    public static int mapWidth;
    public static int mapHeight;
    public static short[] decorTileIds;
    public static byte[] decorMap;
    public static short[] tileIds;
    public static byte[] tileMap;
    /**
     * One byte per map cell: bit 0 means the cell's tile is drawn live by drawTileLayer instead of
     * into the backdrop buffer, bits 1 to 3 hold the tile type read by getTileType.
     */
    public static byte[] cullingData;
    public static Image[] tileImages;
    public static Image[] decorImages;
    /**
     * Level whose map data is loaded, or -1 when none; unloadLevel compares it with selectedSlot
     * to decide whether to keep the data.
     */
    public static int levelIndex;
    public static int stageVariant;
    public static int selectedSlot;
    /**
     * Slot whose checkpoint snapshot is held; it differs from selectedSlot (for example -1) when
     * the snapshot must be discarded.
     */
    public static int loadedSlot;
    /**
     * Highest slot the player may pick; openMenu shows level rows up to maxUnlocked + 1 and it is
     * stored as byte 0 of the save record.
     */
    public static int maxUnlocked;
    /**
     * Slot for the continue option (action 1); -1 when none, -2 after the ending, and
     * updateMenuAccess hides continue while it is negative.
     */
    public static int lastLevel;
    public static byte[] levelTable;
    public static byte[] objectTypes;
    public static byte[] spriteRecords;
    private static boolean unlockCheckPassed;
    /**
     * Undo log of tile edits, two shorts per edit (old cell byte, then cell index), so 32 entries
     * hold 16 edits; undoTop is -1 when empty.
     */
    public static short[] undoStack;
    public static int undoTop;
    /**
     * Script id of a cutscene to start once transitionTimer runs out; -1 when none.
     */
    public static int pendingTarget;
    public static int transitionTimer;
    /**
     * Frames the look-ahead has run in each direction; updateCamera ramps the horizontal offset
     * over 6 frames.
     */
    public static int lookRightTicks;
    public static int lookLeftTicks;
    public static boolean freeCamera;
    public static boolean cameraFollows;
    public static int targetX;
    public static int targetY;
    public static int shakeCount;
    public static boolean shakeVertical;
    public static int sideVignette;
    public static int sideVignetteDelta;
    public static int vignetteVertical;
    public static int vignetteVerticalDelta;
    /**
     * World view rectangle computed each frame by computeClipRect and used by renderWorld,
     * drawTileLayer and drawBackdropTile.
     */
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    /**
     * Scroll position in map units with 8 fraction bits, stored negated, so 0 is the top-left and
     * more negative values look further right or down.
     */
    public static int scrollX;
    public static int scrollY;
    private static int[] starX;
    private static int[] starY;
    private static int[] starSpeed;
    private static byte[] starSize;
    private static boolean starsActive;
    /**
     * Redraw request bits: 1 letterbox top, 2 letterbox bottom, 0x1000 side borders, 0x10000 HUD
     * panel, 0x20000, 0x40000 and 0x80000 the three meters; drawHud clears the upper 16 bits after
     * each frame, and -1 asks for everything.
     */
    public static int redrawFlags;
    /**
     * Last drawn meter length (-1 until first drawn) and the remaining flash frames for each of
     * the three HUD meters.
     */
    public static int hudLastSideBar;
    public static int hudFlashSideBar;
    public static int hudLastBottomBar;
    public static int hudFlashBottomBar;
    public static int hudLastTopBar;
    public static int hudFlashTopBar;
    public static int hintIndex;
    public static int hintIcon;
    public static int pickupIcon;
    public static int pickupBlink;
    /**
     * Mini-game state: toolType picks the game, toolTimer counts its remaining tries or frames (-1
     * when none), toolValue, toolVelocity and toolAngle are its working values.
     */
    public static int toolTimer;
    public static int toolValue;
    public static int toolVelocity;
    public static int toolAngle;
    public static int toolType;
    /**
     * Camera cell and pixel from the previous frame; updateDirtyCells compares against them, and
     * -1 forces a full backdrop redraw.
     */
    public static int lastCellY;
    public static int lastCellX;
    public static int lastPixelY;
    public static int lastPixelX;
    /**
     * Wrapped backdrop of 12 by 13 cells at 11 pixels each (132 by 143); cells land at their map
     * position modulo the buffer size, so scrolling redraws only newly exposed strips.
     */
    public static Image mapBuffer = Image.createImage(132, 143);
    public static Graphics mapGraphics = mapBuffer.getGraphics();
    /**
     * Bonus stage state set by command 200 and cleared to -1 by command 201; saved with
     * checkpoints.
     */
    public static int bonusState;
    /**
     * Current full-screen message: messageId is a text index (-1 none), messageType picks its
     * handling, messageTimer drives the band animation.
     */
    public static int messageId;
    public static int messageType;
    public static int messageTimer;
    /**
     * Cutscene byte code for the loaded level; the script* fields below hold the interpreter's
     * bounds, position, wait counter and camera slide.
     */
    public static byte[] scriptData;
    public static boolean cutsceneActive;
    public static int letterboxStep;
    public static int scriptCounter;
    public static int scriptStart;
    public static int scriptSkipTarget;
    public static int scriptEnd;
    public static int scriptPos;
    public static int scriptOpCount;
    public static int scriptWait;
    public static boolean cutsceneLoops;
    public static int scriptCamX;
    public static int scriptCamY;
    public static int scriptTargetX;
    public static int scriptTargetY;
    public static int scriptSlideSteps;
    /**
     * Script-addressed object slots; operands are single bytes, so 256 slots cover every id.
     */
    public static GameObject[] cutsceneObjects;
    public static int pickupTextIcon;
    public static int pickupTextTimer;
    public static int pickupTextId;
    /**
     * Toggles between two position nudges for consecutive script-spawned objects of type 18.
     */
    public static boolean spriteFlip = false;
    /**
     * Checkpoint snapshot: per-object state arrays, bonus state, spawn point, a command to replay,
     * and the serials of objects removed before the checkpoint.
     */
    public static int[][] savedObjects;
    public static int savedObjectCount;
    public static int savedBonusState;
    public static int spawnX;
    public static int spawnY;
    public static boolean spawnFacingLeft;
    /**
     * Command id replayed through applyCommand(id, 1) after the level's objects reload; 0 means
     * none.
     */
    public static int checkpointCommand;
    public static boolean levelSaved;
    public static int clearedCount;
    public static int[] clearedIds;
    public static int savedClearedCount;
    public static int[] savedClearedIds;
    /**
     * Active menu: menuId indexes menuTable, menuCursor is the selected row, menuRows aliases the
     * table row itself.
     */
    public static int menuId;
    public static int menuCursor;
    public static int menuSavedCursor;
    /**
     * Row layout: entry 0 is the title text (39 for none), entries 1 to length-3 are options,
     * length-2 and length-1 are the two soft-key actions; bit 0x20000 hides a row and the low 16
     * bits are both label id and action.
     */
    public static int[] menuRows;
    public static int menuOptionCount;
    public static int menuSlideSteps;
    public static int menuPendingAction;
    public static int menuFlip;
    public static int menuFadeSteps;
    public static int menuFadeDir;
    public static int menuLeftEdge;
    public static int menuRightEdge;
    public static int menuAnimTick;
    /**
     * Edited in place: openMenu and updateMenuAccess set and clear the 0x20000 hide bit directly
     * in these rows.
     */
    private static int[][] menuTable = {{39, 1, 2, 3, 5, 6, 7, 39, 36},
            {39, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 35, 36}, {3, 19, 21, 35, 36},
            {39, 23, 3, 5, 24, 25, 7, 35, 36}, {39, 26, 28, 27}, {39, 32, 34, 33}, {39, 29, 31, 30}};
    public static boolean sfxOn;
    public static boolean musicOn;
    /**
     * Parallel stacks of eight saved (screenState, menuId, cursor) entries; stackTop is -1 when
     * empty.
     */
    private static int[] stateStack = new int[8];
    private static int[] menuStack = new int[8];
    private static int[] cursorStack = new int[8];
    private static int stackTop;
    /**
     * Loading step counter advanced once per frame by updateLoadScreen; 16 steps fill the progress
     * bar.
     */
    public static int loadProgress;
    public static boolean newGameFlag;
    public static int pageIndex;
    public static int pageTextId;
    public static int pageCount;
    /**
     * Transition style (0 static, 1 opening, 2 closing, 3 open) with its step and the panel's top
     * and bottom edges, which computeClipRect uses for screens 4 and 5.
     */
    public static int transitionKind;
    public static int transitionStep;
    public static int transitionTop;
    public static int transitionBottom;
    /**
     * Step counter driven by runFramesTimed, starting at -1 for the first painted frame.
     */
    public static int introStep;
    /**
     * One color per curtain layer, drawn in index order by drawCurtain.
     */
    public static int[] curtainColors = {3355392, 6697728, 13395456, 16737843, 16777215, 16777215, 16777215, 16777215};
    /**
     * 8 layers by 20 rows by 2 edge insets, filled by initBackdropSeeds.
     */
    public static int[] backdropSeeds = new int[320];
    /**
     * Key state as bit masks from mapKeyCode: heldKeys is written by the key callbacks, prevKeys
     * is last frame's held set, pressedKeys holds the bits new this frame.
     */
    public static int prevKeys;
    public static int pressedKeys;
    public static int heldKeys;
    /**
     * Keys released before any frame saw them as held; paintScreen clears heldKeys after such a
     * frame so a quick tap still registers as one press.
     */
    public static int releasedKeys;
    /**
     * Frames left during which keyPressed and keyRepeated ignore input.
     */
    public static int inputLock;
    /**
     * Double-tap state: 3 or 5 after a first tap in the 0x1010 or 0x2040 group, 4 or 6 after a
     * second tap within 500 ms.
     */
    public static int tapState;
    public static long lastTapTime;
    /**
     * Five string tables: 0 menu labels, 1 messages and titles, 2 intro pages, 3 level text; each
     * string's end offset is in textOffsets.
     */
    private static byte[][] textData = new byte[5][];
    private static short[][] textOffsets = new short[5][];
    public static String resourcePath;
    public static int resourceCount;
    public static int resourceReadIndex;
    /**
     * Entry start offsets from the open pack's header; entry i spans offsets[i] to offsets[i + 1].
     */
    public static int[] resourceOffsets;
    /**
     * Whole-file cache when the pack was opened with loadAll, or null while the pack is streamed
     * forward.
     */
    public static byte[][] resourceCache;
    public static InputStream resourceStream;
    /**
     * Two bytes per sound: low nibble of the first is the type (0 none, 2 wav, otherwise midi),
     * the second is a priority compared in playMusic.
     */
    public static byte[] soundTable;
    /**
     * Sound now playing, or -1.
     */
    public static int musicIndex = -1;
    public static ByteArrayInputStream[] soundStreams;
    public static Player musicPlayer;
    public static boolean musicLoaded = false;

    /**
     * Shows the canvas and starts the game thread; all later loading and drawing happen on that
     * thread through run.
     */
    public GameEngine()
    {
        setFullScreenMode(true);
        instance = this;
        Display.getDisplay(GameMidlet.instance).setCurrent(this);
        new Thread(this).start();
    }

    public final void restoreDisplay()
    {
        Display.getDisplay(GameMidlet.instance).setCurrent(this);
    }

    /**
     * The order matters: the intro needs the font and title art from the boot pack, the intro ends
     * by loading the core pack and opening the first menu, and only then does the fixed-pace loop
     * start.
     */
    public final void run()
    {
        Thread.yield();
        loadBootResources();
        runIntro();
        runGameLoop();
    }

    /**
     * Every frame's logic runs here through paintScreen, called synchronously via serviceRepaints
     * from the game thread.
     */
    public final void paint(Graphics graphics)
    {
        if (painting)
        {
            return;
        }
        painting = true;
        // After an interruption, gameplay with no event or message is switched to the pause menu,
        // and frameTick -1 makes updatePauseMenu redraw everything on its first tick.
        if (needsRedraw)
        {
            frameTick = 0;
            redrawFlags = -1;
            switch (screenState)
            {
            case 8:
                if (eventState == 0 && messageId < 0)
                {
                    pushMenuState();
                    screenState = 9;
                    openMenu(3, 1);
                    frameTick = -1;
                }
                break;

            case 9:
                frameTick = -1;
                break;

            default:
                break;
            }
            needsRedraw = false;
        }
        paintScreen(graphics);
        // Only true when showNotify or requestRedraw ran while this frame was drawing; the screen
        // is then blanked until the next frame redraws it fully.
        if (needsRedraw)
        {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, 128, 160);
        }
        painting = false;
    }

    public final void requestRedraw()
    {
        needsRedraw = true;
        stopMusic();
    }

    public static void releaseDisplay()
    {
        stopMusic();
        Display.getDisplay(GameMidlet.instance).setCurrent(null);
    }

    public final void hideNotify()
    {
        paused = true;
        stopMusic();
    }

    /**
     * The 5-frame input lock clears any key held across the interruption so it does not act as a
     * fresh press.
     */
    public final void showNotify()
    {
        setInputLock(5);
        paused = false;
        needsRedraw = true;
    }

    /**
     * Loads the boot pack fully into the cache and builds the palette, level table, object type
     * table, sprite records, title and backdrop art, the intro text table, the fade art and the
     * font; any exception leaves the remaining fields null.
     */
    private static void loadBootResources()
    {
        try
        {
            SpriteSheet.pixelBuffer[0] = 0;
            GameObject.lastSelected = null;
            System.gc();
            openResourceFile("/d1", true);
            SpriteSheet.charMap = readResource(3, false);
            levelTable = readResource(4, false);
            objectTypes = readResource(5, false);
            spriteRecords = readResource(6, false);
            titleArt = new SpriteSheet();
            titleArt.load(readResource(0, false), 0);
            titleArt.cacheModules(0, 0, -1, -1);
            menuBackdrop = new SpriteSheet();
            menuBackdrop.load(readResource(1, false), 0);
            menuBackdrop.cacheModules(0, 0, -1, -1);
            loadTextTable(2, readResource(7, false), readResource(8, false));
            fadeArt = new SpriteSheet();
            fadeArt.load(readResource(9, false), 0);
            fontSprite = new SpriteSheet();
            fontSprite.load(readResource(2, false), 0);
            fontSprite.finish();
            // Drops the cache; the sheets and tables keep references to the arrays they need.
            closeResourceStream();
        }
        catch (Exception exception)
        {
        }
    }

    /**
     * Paints frames + 1 frames, with introStep running from -1 to frames - 1, each lasting at
     * least delayMs; for example 168 frames at 20 ms is about 3.4 s. While paused it spins without
     * painting or advancing.
     */
    private static void runFramesTimed(int frames, int delayMs)
    {
        long startTime = System.currentTimeMillis();
        introStep = -1;
        while (introStep < frames)
        {
            Thread.yield();
            if (paused)
            {
                continue;
            }
            repaintNow();
            introStep++;
            long elapsed;
            // Busy-waits until delayMs has passed since the previous frame's start; the elapsed >=
            // 0 test stops the wait if the clock steps backwards.
            do
            {
                Thread.yield();
            }
            while ((elapsed = System.currentTimeMillis() - startTime) < delayMs && elapsed >= 0L);
            startTime = System.currentTimeMillis();
        }
    }

    /**
     * Timeline: 169 curtain frames, then three intro text pages, then core loading, then the first
     * menu over a static transition panel; intro-only assets are released at the end.
     */
    private void runIntro()
    {
        screenState = 1;
        runFramesTimed(168, 20);
        screenState = 2;
        pageIndex = 0;
        runFramesTimed(50, 100);
        pageIndex = 1;
        runFramesTimed(45, 100);
        pageIndex = 2;
        runFramesTimed(50, 50);
        // Loads the sine table, text tables, sound table, save record and object arrays before the
        // first menu can use them.
        loadCoreResources();
        frameTick = 0;
        screenState = 5;
        transitionKind = 0;
        // Menu 5 has a single row (32) and soft-key actions 34 and 33; triggerMenuAction turns
        // music on for 33 and off for 34, then returns to the main menu.
        openMenu(5, 1);
        // The intro art and curtain data are unreferenced from here on, so clearing them lets the
        // collector reclaim them.
        menuBackdrop = null;
        titleArt = null;
        curtainColors = null;
        backdropSeeds = null;
        releaseTextTable(2);
    }

    /**
     * Reads the core pack fully into the cache; entry 0 holds 181 little-endian shorts for
     * GameObject.sineTable, entries 1 to 4 two text tables, entry 6 the sound table.
     */
    private static void loadCoreResources()
    {
        openResourceFile("/d2", true);
        GameObject.sineTable = new short[181];
        byte[] sineData = readResource(0, false);
        for (int i = 0; i < 181; i++)
        {
            GameObject.sineTable[i] = readShortAt(sineData, i << 1);
        }

        // loadTextTable keeps the string bytes in textData, so dropping the cache entries right
        // after only frees the cache's references.
        loadTextTable(0, readResource(1, false), readResource(2, false));
        discardCachedResource(1);
        discardCachedResource(2);
        loadTextTable(1, readResource(3, false), readResource(4, false));
        discardCachedResource(3);
        discardCachedResource(4);
        soundTable = readResource(6, false);
        closeResourceStream();
        // Reads maxUnlocked, lastLevel and sfxOn from storage, or defaults when no record exists.
        loadSaveRecord(false);
        appVersion = GameMidlet.instance.getAppProperty("MIDlet-Version");
        effects = new GameObject[64];
        objects = new GameObject[200];
        solidObjects = new GameObject[200];
        triggerObjects = new GameObject[200];
        clearedIds = new int[200];
        savedClearedIds = new int[200];
        // 32 shorts give room for 16 tile edits; undoTop -1 means nothing to restore.
        undoStack = new short[32];
        undoTop = -1;
        // -1 differs from any selectedSlot, so unloadLevel below takes its full release branch.
        levelIndex = -1;
        resetMenuStack();
        // Must follow the array allocations: unloadLevel calls clearObjects, which walks all 64
        // effect and 200 object slots.
        unloadLevel();
        System.gc();
    }

    /**
     * Fixed-step loop of at least 83 ms per frame (about 12 frames per second) until a menu action
     * sets screenState to 0; the progress record is then saved and the MIDlet destroyed.
     */
    private static void runGameLoop()
    {
        while (screenState != 0)
        {
            Thread.yield();
            if (paused)
            {
                continue;
            }
            // Counts the lock down once per frame, so setInputLock(10) blocks keys for ten frames.
            if (inputLock > 0)
            {
                inputLock--;
            }
            long startTime = System.currentTimeMillis();
            repaintNow();
            // A redraw request skips the wait so the recovery frame comes at once.
            if (!instance.needsRedraw)
            {
                long elapsed;
                do
                {
                    Thread.yield();
                }
                while ((elapsed = System.currentTimeMillis() - startTime) < 83L && elapsed >= 0L);
            }
        }
        loadSaveRecord(true);
        GameMidlet.instance.destroyApp(true);
    }

    /**
     * serviceRepaints blocks until paint finishes, so each frame's logic completes before the loop
     * measures its delay.
     */
    private static void repaintNow()
    {
        instance.repaint();
        instance.serviceRepaints();
    }

    /**
     * Entry point of each frame's logic; currentGraphics is only valid during this call, so
     * helpers that draw directly must run from here.
     */
    private static void paintScreen(Graphics graphics)
    {
        // Bits down now but not last frame; for example prevKeys 0x10 and heldKeys 0x30 give
        // pressedKeys 0x20.
        pressedKeys = ~prevKeys & heldKeys;
        prevKeys = heldKeys;
        currentGraphics = graphics;
        setClip(0, 0, 128, 160);
        switch (screenState)
        {
        case 1:
            updateIntroCurtain();
            break;

        case 2:
            drawIntroText();
            break;

        case 4:
            updateTransition();
            break;

        case 5:
            updateMainMenu();
            break;

        case 6:
            updateLoadScreen();
            break;

        case 7:
            updateLevelIntro();
            break;

        case 8:
            updateGameplay();
            break;

        case 9:
            updatePauseMenu();
            break;

        case 11:
            updateTextPage();
            break;

        default:
            break;
        }
        // A key pressed and released between two frames was kept held for this one frame; clearing
        // heldKeys here stops it from looking held on the next.
        if (releasedKeys != 0)
        {
            heldKeys = 0;
        }
        releasedKeys = 0;
        currentGraphics = null;
    }

    /**
     * Draws the two soft-key labels from table 0 along the bottom edge, left at x 2 and right at x
     * 126; id 39 leaves that side blank.
     */
    private static void drawPromptIcons(Graphics graphics, int leftIcon, int rightIcon)
    {
        fontSprite.highlight = 0;
        if (leftIcon != 39)
        {
            fontSprite.drawString(graphics, getText(0, leftIcon), 2, 159, 36);
        }
        if (rightIcon != 39)
        {
            fontSprite.drawString(graphics, getText(0, rightIcon), 126, 159, 40);
        }
    }

    /**
     * Linear search of the main list only (effects are not searched); returns the first match or
     * null.
     */
    public static GameObject findObject(int id)
    {
        for (int i = 0; i < objectCount; i++)
        {
            if (objects[i].id == id)
            {
                return objects[i];
            }
        }

        return null;
    }

    /**
     * Files an object in the effect or main list and, during level loading, gives it a stable
     * serial used by the checkpoint code.
     */
    public static void registerObject(GameObject object)
    {
        // The serial is consumed even when the object is skipped below, so later records keep the
        // numbers they had on the first load.
        if (nextSerial >= 0)
        {
            object.serial = ++nextSerial;
            // objects removed before the checkpoint are not registered again
            for (int i = 0; i < savedClearedCount; i++)
            {
                if (object.serial == savedClearedIds[i])
                {
                    return;
                }
            }
        }
        else
        {
            object.serial = -1;
        }
        // Layer 0 goes to the effect list; past 64 entries the object is not listed at all.
        if (object.layer == 0)
        {
            if (effectCount < 64)
            {
                effects[effectCount] = object;
                effectCount++;
                return;
            }
            return;
        }
        // At most 200 main objects; the solid and trigger lists are subsets, so they cannot
        // outgrow their 200 slots.
        if (objectCount < 200)
        {
            objects[objectCount] = object;
            objectCount++;
            // A solid object is never also filed as a trigger object because of the early return.
            if ((object.type & 0x80000) != 0)
            {
                solidObjects[solidCount] = object;
                solidCount++;
                return;
            }
            if (object.type == 8388633)
            {
                triggerObjects[triggerCount] = object;
                triggerCount++;
            }
        }
    }

    /**
     * Marks an object for removal (bit 0x1000), records its serial for checkpoints, and updates
     * the solid list and lock count; the main list is compacted later by updateObjects.
     */
    public static void removeObject(GameObject object)
    {
        if (object == null)
        {
            return;
        }
        // Objects without a serial, the player and the partner are never recorded, so a checkpoint
        // reload always recreates them.
        if (object.serial != -1 && clearedCount < clearedIds.length && object != player && object != GameObject.partnerObject)
        {
            clearedIds[clearedCount++] = object.serial;
        }
        if ((object.type & 0x80000) != 0)
        {
            for (int i = 0; i < solidCount; i++)
            {
                if (solidObjects[i] == object)
                {
                    // Swap with the last entry and shrink; order in the solid list is not kept.
                    solidObjects[i] = solidObjects[solidCount - 1];
                    solidObjects[solidCount - 1] = null;
                    solidCount--;
                    break;
                }
            }

            // Objects with flag 0x8000 hold a lock; when the last one goes and a cutscene is
            // pending, transitionTimer starts a 13-frame delay before updateGameplay launches it.
            if ((object.stateFlags & 0x8000) != 0)
            {
                GameObject.lockCount--;
                if (GameObject.lockCount <= 0 && pendingTarget >= 0)
                {
                    transitionTimer = 13;
                }
            }
        }
        object.stateFlags |= 0x1000;
    }

    /**
     * Bit flags run the level start phases in a fixed order: 1 resets checkpoint data and clears
     * objects, 2 loads objects, 8 enters gameplay, 0x10 restores only type 4194325 objects, 0x20
     * runs the menu transition; startLevel(11) is 1, 2 and 8 together.
     */
    private static void startLevel(int flags)
    {
        if ((flags & 1) != 0)
        {
            resetLevelSaveState();
            clearObjects();
        }
        if ((flags & 2) != 0)
        {
            loadLevelObjects(false);
            // The flag is false only on level 1.
            GameObject.levelFlag = levelIndex != 1;
        }
        if ((flags & 8) != 0)
        {
            lastCellY = -1;
            lastCellX = -1;
            screenState = 8;
            restoreTiles();
            // Variants 0 and 2 start sound 1, variant 1 sound 2, any other variant none.
            if (stageVariant != 0 && stageVariant != 2)
            {
                if (stageVariant == 1)
                {
                    playMusic(2);
                }
            }
            else
            {
                playMusic(1);
            }
            // The opening cutscene (script 1) plays only when no checkpoint snapshot exists for
            // this slot.
            if (!levelSaved)
            {
                startCutscene(1, false);
            }
            setInputLock(10);
        }
        // Used when returning to the menu: only the objects of type 4194325 are rebuilt so the
        // transition backdrop has them, then sprite 28 is prepared.
        if ((flags & 0x10) != 0)
        {
            loadLevelObjects(true);
            sprites[28].cacheModules(0, 0, -1, -1);
        }
        // The first call passes false (closing panel, kind 2), later calls true (opening panel,
        // kind 1); unlockCheckPassed also stops loadSpriteGroup from reloading the kept sprites.
        if ((flags & 0x20) != 0)
        {
            startTransition(unlockCheckPassed);
            unlockCheckPassed = true;
            playMusic(0);
            setInputLock(10);
        }
    }

    /**
     * Resets the camera and objects; level data and level sprites are released only when a
     * different slot was selected, and checkpoint data only when it belongs to another slot.
     */
    private static void unloadLevel()
    {
        scrollX = 0;
        scrollY = 0;
        targetX = 0;
        targetY = 0;
        // The undo log is reset only here; for the same slot it is kept, so startLevel(8) can roll
        // tile edits back with restoreTiles.
        if (levelIndex != selectedSlot)
        {
            undoTop = -1;
            int spriteIndex = 0;
            int recordIndex = 0;
            while (spriteIndex < 30)
            {
                // A non-negative group byte marks a level sprite; negative ones are the kept
                // sprites and stay loaded.
                if (spriteRecords[recordIndex] >= 0)
                {
                    sprites[spriteIndex] = null;
                }
                spriteIndex++;
                recordIndex += 4;
            }

            decorTileIds = null;
            decorMap = null;
            tileIds = null;
            tileMap = null;
            tileImages = null;
            starX = null;
            starY = null;
            starSpeed = null;
            starSize = null;
            cullingData = null;
            scriptData = null;
            objectData = null;
            releaseTextTable(3);
            levelIndex = -1;
        }
        if (loadedSlot != selectedSlot)
        {
            resetLevelSaveState();
        }
        if (sprites[28] != null)
        {
            sprites[28].cachedImages = null;
        }
        clearObjects();
    }

    /**
     * Drops every object reference, global and listed, so the collector can free the level's
     * objects, then resets per-level state.
     */
    private static void clearObjects()
    {
        player = null;
        GameObject.lastSelected = null;
        GameObject.mainTarget = null;
        GameObject.secondaryObject = null;
        GameObject.pendingRemoval = null;
        GameObject.partnerObject = null;
        GameObject.controlledObject = null;
        GameObject.linkedObject = null;
        GameObject.extraObjectA = null;
        GameObject.extraObjectB = null;
        GameObject.pool = null;
        for (int i = 0; i < 64; i++)
        {
            effects[i] = null;
        }

        effectCount = 0;
        for (int i = 0; i < 200; i++)
        {
            objects[i] = null;
        }

        objectCount = 0;
        for (int i = 0; i < 200; i++)
        {
            solidObjects[i] = null;
        }

        solidCount = 0;
        for (int i = 0; i < 200; i++)
        {
            triggerObjects[i] = null;
        }

        triggerCount = 0;
        resetLevelState();
        System.gc();
    }

    /**
     * Sets every per-level flag to its idle value, mostly -1 for "none"; lastCell -1 forces a full
     * backdrop redraw and redrawFlags -1 a full HUD.
     */
    private static void resetLevelState()
    {
        GameObject.lockCount = 0;
        GameObject.activeCount = 0;
        eventState = 0;
        lastCellX = -1;
        lastCellY = -1;
        lastPixelX = -1;
        lastPixelY = -1;
        redrawFlags = -1;
        sideVignette = 0;
        sideVignetteDelta = 0;
        vignetteVertical = 0;
        vignetteVerticalDelta = 0;
        shakeCount = 0;
        bonusState = -1;
        pendingTarget = -1;
        transitionTimer = -1;
        messageId = -1;
        pickupIcon = -1;
        toolTimer = -1;
        hintIndex = -1;
        hintIcon = -1;
        freeCamera = false;
        starsActive = true;
        hudLastSideBar = -1;
        hudFlashSideBar = 0;
        hudLastBottomBar = -1;
        hudFlashBottomBar = 0;
        hudLastTopBar = -1;
        hudFlashTopBar = 0;
        endCutscene();
    }

    /**
     * Parses objectData and creates the level's objects, placing the player at the checkpoint
     * spawn when one is set; restoreOnly creates only type 4194325 and skips the checkpoint
     * command.
     */
    private static void loadLevelObjects(boolean restoreOnly)
    {
        // Serials are numbered from 1 while this runs; registerObject reads nextSerial.
        nextSerial = 0;
        int pos = 0;
        byte[] data;
        if ((data = objectData) == null)
        {
            return;
        }
        int[] fields = new int[17];
        int[] attributes = new int[14];

        while (pos < data.length)
        {
            for (int i = 0; i < 17; i++)
            {
                fields[i] = 0;
            }

            // Each record is a count byte followed by that many signed little-endian shorts: id,
            // x, y, then up to 14 attributes; missing fields stay 0.
            int fieldCount = data[pos++] & 0xff;

            for (int i = 0; i < fieldCount; i++)
            {
                fields[i] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
            }

            int id = fields[0];
            // Records store positions in 11-unit cells while the game uses 16 units per cell; for
            // example x 22 becomes 32.
            int xpos = fields[1] * 16 / 11;
            int ypos = fields[2] * 16 / 11;

            for (int i = 0; i < 14; i++)
            {
                attributes[i] = fields[i + 3];
            }

            int typeIndex;
            // objectTypes has 37 four-byte entries (148 bytes); byte 0 of each is the record id,
            // so an unknown id leaves typeIndex at 148 and the record is skipped.
            for (typeIndex = 0; typeIndex < 148 && id != (objectTypes[typeIndex] & 0xff); typeIndex += 4)
            {
            }

            if (typeIndex < 148)
            {
                // The low 24 bits of the entry read little-endian, so the type's low byte equals
                // the id byte; byte 3 is the variant.
                int objectType = readIntAt(objectTypes, typeIndex) & 0xffffff;
                byte variant = objectTypes[typeIndex + 3];

                if (restoreOnly && objectType != 4194325)
                {
                    continue;
                }

                // Player records: the first load takes the spawn from the record, later loads
                // reuse the checkpoint spawn, and the camera is snapped to it so nothing eases in.
                if ((objectType & 0x20000) != 0)
                {
                    if (spawnX == -1 && spawnY == -1)
                    {
                        spawnX = xpos << 8;
                        spawnY = ypos << 8;
                        spawnFacingLeft = attributes[0] != 0;
                    }
                    player = new GameObject(objectType, variant, 0, 0, null);
                    player.placeAt(spawnX, spawnY, spawnFacingLeft);
                    updateCamera();
                    scrollX = targetX;
                    scrollY = targetY;
                    lastCellY = -1;
                    lastCellX = -1;
                    continue;
                }

                if (objectType == 327683)
                {
                    // Type 327683 starts 16 units behind the spawn: +16 when facing left, -16 when
                    // facing right.
                    xpos = (spawnX >> 8) - (spawnFacingLeft ? -16 : 16);
                    ypos = spawnY >> 8;
                }

                new GameObject(objectType, variant, xpos, ypos, attributes);
            }
        }

        // Ends serial numbering before theme objects or the snapshot restore can register
        // anything.
        nextSerial = -1;
        GameObject.applyLevelTheme(stageVariant == 2 ? 256 : 5);
        restoreLevelState();
        // Replays the command stored with the checkpoint, such as a pickup for ids 100 to 199.
        if (checkpointCommand != 0 && !restoreOnly)
        {
            applyCommand(checkpointCommand, 1);
        }
        System.gc();
    }

    /**
     * Byte 2 is the count and 16-bit little-endian values follow from byte 3 (bytes 0 and 1 are
     * read elsewhere as map width and height); null in gives null out.
     */
    private static short[] readShortArray(byte data[])
    {
        if (data == null)
        {
            return null;
        }
        int count = data[2] & 0xff;
        short[] result = new short[count];
        int pos = 3;
        for (int i = 0; i < count; i++)
        {
            result[i] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
        }
        return result;
    }

    /**
     * Variant 1 gets a view 121 pixels tall starting at y 13; the others 132 pixels from y 2.
     * BaseMetrics.pixelHeight is the view's height in pixels and BaseMetrics.height the map-unit
     * height used by the camera and tile code.
     */
    private static void applyScreenLayout()
    {
        switch (stageVariant)
        {
        case 1:
            BaseMetrics.spacing = 13;
            BaseMetrics.pixelHeight = 121;
            BaseMetrics.height = 176;
            break;

        default:
            BaseMetrics.spacing = 2;
            BaseMetrics.pixelHeight = 132;
            BaseMetrics.height = 192;
            break;
        }
        // Bottom of the view, for example 2 + 132 = 134, where the HUD panel starts.
        ComponentMetrics.panelTop = BaseMetrics.spacing + BaseMetrics.pixelHeight;
        ComponentMetrics.offsetY = ComponentMetrics.panelTop - 2;
        ScreenMetrics.padding = BaseMetrics.spacing;
    }

    /**
     * With load true, reads the level's sprites from their group packs; with load false,
     * pre-renders the regions of level sprites whose release flag is set and drops their decode
     * caches.
     */
    private static void loadLevelSprites(boolean load)
    {
        if (load)
        {
            int pos = 0;
            int level = 0;
            // levelTable holds per level a variant byte, a count byte and that many sprite ids, so
            // each earlier level is skipped by 2 + count bytes.
            while (level++ < levelIndex)
            {
                pos += 2 + levelTable[pos + 1];
            }
            stageVariant = levelTable[pos++];
            applyScreenLayout();
            byte spriteCount = levelTable[pos++];
            // sprites are grouped by resource file, one file per group
            for (int group = 0; group < 4; group++)
            {
                int opened = -1;
                int entry = pos;
                for (int i = 0; i < spriteCount; i++)
                {
                    byte spriteId;
                    // Each sprite's four-byte record starts at id * 4; group packs are streamed,
                    // so within a group the listed sprites must have ascending resource indices or
                    // readResource returns null.
                    int record = (spriteId = levelTable[entry++]) << 2;
                    if (group == spriteRecords[record])
                    {
                        // Each group's pack is opened once, on its first sprite.
                        if (opened == -1)
                        {
                            opened = 0;
                            openResourceFile((new StringBuffer()).append("/s").append(spriteRecords[record]).toString(), false);
                        }
                        record++;
                        sprites[spriteId] = new SpriteSheet();
                        sprites[spriteId].load(readResource(spriteRecords[record], true), 0);
                        record++;
                        // Frame 0 comes from the base resource; frames 1 to count-1 come from the
                        // entries that follow it, base + frame.
                        if (spriteRecords[record] > 0)
                        {
                            sprites[spriteId].setFrameData(0, null);
                            for (int frame = 1; frame < spriteRecords[record]; frame++)
                            {
                                byte data[] = readResource(spriteRecords[record - 1] + frame, false);
                                sprites[spriteId].setFrameData(frame, data);
                            }
                        }
                    }
                }
            }

            closeResourceStream();
            return;
        }
        int spriteIndex = 0;
        int recordIndex = 3;
        while (spriteIndex < 30)
        {
            if (spriteRecords[recordIndex - 3] >= 0 && sprites[spriteIndex] != null && spriteRecords[recordIndex] > 0)
            {
                for (int palette = 0; palette < sprites[spriteIndex].numPalettes; palette++)
                {
                    sprites[spriteIndex].cacheModules(palette, 0, -1, -1);
                }

                sprites[spriteIndex].pixels = null;
                sprites[spriteIndex].palettes = null;
                sprites[spriteIndex].moduleOffsets = null;
                System.gc();
            }
            spriteIndex++;
            recordIndex += 4;
        }
    }

    /**
     * The level pack holds nine entries per level, for example indices 18 to 26 for level 2, read
     * in ascending order because the pack is streamed.
     */
    private static void loadLevelResources()
    {
        openResourceFile("/l", false);
        int base = levelIndex * 9;
        byte decorHeader[] = readResource(0 + base, false);
        byte tileHeader[] = readResource(1 + base, false);
        decorMap = readResource(2 + base, true);
        tileMap = readResource(3 + base, true);
        cullingData = readResource(4 + base, true);
        objectData = readResource(5 + base, true);
        scriptData = readResource(6 + base, true);
        loadTextTable(3, readResource(7 + base, false), readResource(8 + base, false));
        closeResourceStream();
        // The tile header's first two bytes are the map width and height in cells; readShortArray
        // reads the tile id list after them.
        mapWidth = tileHeader[0] & 0xff;
        mapHeight = tileHeader[1] & 0xff;
        decorTileIds = readShortArray(decorHeader);
        tileIds = readShortArray(tileHeader);
        System.gc();
        scrollX = 0;
        scrollY = 0;
    }

    /**
     * Loads the kept sprites over loading steps 3 to 7 (ids 0 to 4) so each frame does a small
     * part: open the pack, decode sprite 0's data, build sprite 0, then build every other kept
     * sprite.
     */
    private static void loadSpriteGroup(int id)
    {
        switch (id)
        {
            case 0:
                openResourceFile("/s", true);
                return;

            // Decoding stores the result back in the cache, so step 3 can build the sheet from
            // resourceCache without decoding again.
            case 1:
                if (spriteRecords[0] < 0)
                {
                    readResource(spriteRecords[1], true);
                    return;
                }
                break;

            case 3:
                if (spriteRecords[0] < 0)
                {
                    byte resourceId = spriteRecords[1];
                    byte data[] = resourceCache[resourceId];
                    sprites[0] = new SpriteSheet();
                    sprites[0].load(data, 0);
                    discardCachedResource(resourceId);
                    if (spriteRecords[3] > 0)
                    {
                        sprites[0].cacheModules(0, 0, -1, -1);
                        sprites[0].pixels = null;
                        sprites[0].palettes = null;
                        sprites[0].moduleOffsets = null;
                        System.gc();
                        return;
                    }
                }
                break;

            // Walks records 1 to 29; a negative group byte marks a kept sprite, and the pack is
            // closed once all are built.
            case 4:
                {
                    int spriteIndex = 1;
                    int recordIndex = 4;
                    while (spriteIndex < 30)
                    {
                        if (spriteRecords[recordIndex] < 0)
                        {
                            sprites[spriteIndex] = new SpriteSheet();
                            sprites[spriteIndex].load(readResource(spriteRecords[recordIndex + 1], true), 0);
                            discardCachedResource(spriteRecords[recordIndex + 1]);
                            if (spriteRecords[recordIndex + 3] > 0)
                            {
                                sprites[spriteIndex].cacheModules(0, 0, -1, -1);
                                sprites[spriteIndex].pixels = null;
                                sprites[spriteIndex].palettes = null;
                                sprites[spriteIndex].moduleOffsets = null;
                                System.gc();
                            }
                        }
                        spriteIndex++;
                        recordIndex += 4;
                    }

                    closeResourceStream();
                    break;
                }

            default:
                break;
        }
    }

    /**
     * Loading steps 8 to 14: level data, level sprites, tile and decor sheets, sounds, sprite
     * pre-rendering, tile images, decor images; each step runs on its own frame.
     */
    private static void handleLoadStep(int slot, int step)
    {
        switch (step)
        {
        case 8:
            levelIndex = slot;
            loadLevelResources();
            return;

        case 9:
            loadLevelSprites(true);
            return;

        // A following camera is used except in variant 1, where updateCamera pages the view
        // instead.
        case 10:
            cameraFollows = stageVariant != 1;
            levelTiles = loadSpriteFromResource((new StringBuffer()).append("/t").append(stageVariant).toString());
            if (stageVariant == 2)
            {
                levelDecor = null;
            }
            else
            {
                levelDecor = loadSpriteFromResource("/ts");
            }
            SpriteSheet.cache = null;
            return;

        case 11:
            loadMusicStreams();
            return;

        case 12:
            loadLevelSprites(false);
            return;

        // Tile images are cut from the sheet once, then the sheet is released since only the
        // images are drawn.
        case 13:
            tileImages = loadImageTable(levelTiles, tileIds, 0);
            levelTiles = null;
            System.gc();
            return;

        case 14:
            decorImages = loadImageTable(levelDecor, decorTileIds, levelIndex == 2 ? 1 : 0);
            levelDecor = null;
            System.gc();
            break;

        default:
            break;
        }
    }

    /**
     * Sets bit 0 on every cell of a width by height block at (xPos, yPos), handing those cells to
     * drawTileLayer; there is no bounds check, so the block must lie inside the map.
     */
    public static void markTileFlags(int xPos, int yPos, int width, int height)
    {
        for (int currentHeight = 0; currentHeight < height; currentHeight++)
        {
            int startingPoint = xPos + (yPos + currentHeight) * mapWidth;
            for (int currentWidth = 0; currentWidth < width; currentWidth++)
            {
                cullingData[startingPoint++] |= 1;
            }

        }
    }

    /**
     * Opens the pack fully and loads entry 0 as a sheet; on an exception the result may be null or
     * partly loaded.
     */
    private static SpriteSheet loadSpriteFromResource(String path)
    {
        SpriteSheet sheet = null;
        try
        {
            openResourceFile(path, true);
            sheet = new SpriteSheet();
            sheet.load(readResource(0, true), 0);
            closeResourceStream();
        }
        catch (Exception exception)
        {
        }
        return sheet;
    }

    /**
     * Builds one image per tile id, leaving null where the id is negative; a null sheet gives a
     * null array.
     */
    private static Image[] loadImageTable(SpriteSheet spritesheet, short ids[], int highlight)
    {
        Image images[] = null;
        try
        {
            if (spritesheet != null)
            {
                images = new Image[ids.length];
                spritesheet.highlight = highlight;
                for (int j = 0; j < ids.length; j++)
                {
                    if (ids[j] >= 0)
                    {
                        images[j] = spritesheet.getImage(ids[j]);
                    }
                }

            }
        }
        catch (Exception exception)
        {
        }
        return images;
    }

    /**
     * Returns the 3-bit type of a cell, or -1 outside the map.
     */
    public static int getTileType(int x, int y)
    {
        if (x >= 0 && x < mapWidth && y >= 0 && y < mapHeight)
        {
            int index = x + y * mapWidth;
            // For example a cell byte 0x0B gives 0x0B & 0xF = 11, then 11 >> 1 = 5.
            return (cullingData[index] & 0xf) >> 1;
        }
        return -1;
    }

    /**
     * Writes a tile type into bits 1 to 3 of a cell, so type must already be shifted left by one:
     * setTileType(x, y, 6) makes getTileType return 3.
     */
    public static void setTileType(int x, int y, int type)
    {
        int index = x + y * mapWidth;
        // remember the old value so the level can be restored
        undoStack[++undoTop] = cullingData[index];
        undoStack[++undoTop] = (short) index;
        // 0xf1 clears only bits 1 to 3, keeping the draw bit and the upper nibble.
        cullingData[index] &= 0xf1;
        cullingData[index] |= type;
    }

    /**
     * Pops the log newest first, so a cell edited twice ends at its first saved value.
     */
    private static void restoreTiles()
    {
        while (undoTop >= 0)
        {
            short index = undoStack[undoTop--];
            cullingData[index] = (byte) undoStack[undoTop--];
        }
    }

    /**
     * Runs one command from a cutscene script (opcode 43) or a checkpoint replay; ids 1 to 3 set
     * the pickup caption, 100 to 199 give pickups to objects with that id, and the switch covers
     * the sound, event, camera, bonus and tool commands.
     */
    public static void applyCommand(int id, int param)
    {
        if (id == 1)
        {
            pickupTextIcon = param;
            redrawFlags |= 2;
            return;
        }
        if (id == 2)
        {
            pickupTextTimer = param;
            return;
        }
        if (id == 3)
        {
            pickupTextId = param;
            redrawFlags |= 2;
            return;
        }
        // Every object whose id matches gets the pickup, not only the first.
        if (id >= 100 && id <= 199)
        {
            for (int i = 0; i < objectCount; i++)
            {
                if (objects[i].id == id)
                {
                    objects[i].setPickup(param);
                }
            }

            return;
        }
        switch (id)
        {
        case 250:
            playMusic(param);
            return;

        // Param 100 kills the player outright, 0 flags a failure that updateGameplay shows next
        // frame, any other value shows message type 1 with that text at once.
        case 249:
            if (param == 100)
            {
                player.applyDamage(1000, 1);
                return;
            }
            if (param == 0)
            {
                eventState = 1;
                return;
            }
            eventState = 2;
            startMessage(1, param);
            return;

        // Reports a failure only when nothing else is in progress and the player has no health
        // left.
        case 248:
            if (eventState == 0 && player != null && player.health <= 0)
            {
                eventState = 1;
            }
            return;

        case 251:
            startCutscene(param, false);
            return;

        case 255:
            handleLevelExit(param);
            return;

        case 253:
            shakeCamera(param);
            return;

        // Param 1 samples the camera target once and freezes it there; updateCamera returns early
        // while freeCamera is set.
        case 254:
            if (param == 1)
            {
                updateCamera();
            }
            freeCamera = param == 1;
            return;

        // Bonus 4 also starts the timer tool with 4 tries.
        case 200:
            bonusState = param;
            GameObject.lockCount = 0;
            if (bonusState == 4)
            {
                setToolType(3, 4);
            }
            return;

        // For bonus states 1 to 3 a partner object must exist, since its state is set without a
        // null check.
        case 201:
            if (bonusState == 1 || bonusState == 2 || bonusState == 3)
            {
                GameObject.partnerObject.state = 4;
            }
            bonusState = -1;
            toolTimer = -1;
            return;

        case 203:
            startMessage(2, param);
            return;

        // Param 255 cancels a pending cutscene; otherwise the cutscene starts once removeObject
        // drops the lock count to zero or below.
        case 204:
            if (param == 255)
            {
                transitionTimer = -1;
                pendingTarget = -1;
                return;
            }
            GameObject.lockCount = 0;
            pendingTarget = param;
            return;

        // Starts the swing tool (6 tries) and puts the player into state 13 with a 20-frame timer
        // and animation 56.
        case 205:
            setHint(2, -1);
            setToolType(1, 6);
            player.state = 13;
            player.subState = 4;
            player.timer = 20;
            player.setAnimation(56);
            return;

        case 230:
            starsActive = param == 1;
            return;

        case 232:
            removeObject(GameObject.pendingRemoval);
            GameObject.pendingRemoval = null;
            return;

        default:
            break;
        }
    }

    /**
     * Exit code 255 finishes the game and shows the ending message; any other code is the next
     * slot, reached through message type 5 or, after levels 2 and 4, directly through the loader.
     * Progress is saved either way.
     */
    private static void handleLevelExit(int exitCode)
    {
        // lastLevel -2 hides the continue option through updateMenuAccess.
        if (exitCode == 255)
        {
            startMessage(3, 18);
            lastLevel = -2;
            playMusic(4);
        }
        else
        {
            // Levels 2 and 4 skip the level-complete message and load the next slot at once.
            if (levelIndex != 2 && levelIndex != 4)
            {
                startMessage(5, levelIndex);
                playMusic(3);
            }
            else
            {
                screenState = 6;
                loadProgress = 0;
                frameTick = 0;
                newGameFlag = true;
            }
            selectedSlot = exitCode;
            loadedSlot = -1;
            // Unlocks the next slot for the level-select menu.
            if (maxUnlocked < exitCode)
            {
                maxUnlocked = exitCode;
            }
        }
        loadSaveRecord(true);
    }

    /**
     * Runs interact on active objects, then compacts out those marked removed (bit 0x1000) while
     * keeping the order of the rest.
     */
    private static void updateObjects()
    {
        try
        {
            for (int i = 0; i < objectCount; i++)
            {
                // Active means flagged always-on (0x40000000) or in phase 1 of isPhase; objects
                // already marked removed are skipped.
                if ((objects[i].stateFlags & 0x1000) == 0 && ((objects[i].stateFlags & 0x40000000) != 0 || objects[i].isPhase(1)))
                {
                    objects[i].interact();
                }
            }

            // compact the list, dropping removed objects
            int j = 0;
            // For example [A, B removed, C] becomes [A, C] with objectCount 2; removal done during
            // interact is compacted in the same pass.
            for (int i = 0; i < objectCount; i++)
            {
                if ((objects[i].stateFlags & 0x1000) != 0)
                {
                    objects[i] = null;
                }
                else
                {
                    if (j != i)
                    {
                        objects[j] = objects[i];
                        objects[i] = null;
                    }
                    j++;
                }
            }

            objectCount = j;
        }
        catch (Exception exception)
        {
        }
    }

    /**
     * Runs update after the frame is drawn, using the same activity test as updateObjects.
     */
    private static void tickObjects()
    {
        for (int i = 0; i < objectCount; i++)
        {
            if ((objects[i].stateFlags & 0x40000000) != 0 || objects[i].isPhase(1))
            {
                objects[i].update();
            }
        }

    }

    /**
     * Sets targetX and targetY, the negated fixed-point scroll the camera eases toward in
     * renderWorld; with a following camera the player is framed by state and facing, otherwise the
     * view snaps to screen-sized pages.
     */
    private static void updateCamera()
    {
        GameObject hero = player;
        if (cameraFollows)
        {
            if (freeCamera)
            {
                return;
            }
            // Animation 17 counts as riding, which selects the centered framing and the look-ahead
            // below.
            int riding = hero.animId == 17 ? 1 : 0;
            // State 16 frames the sprite bounds 58 units (14848 = 58 << 8) or 117 units (29952)
            // from the left edge, depending on flag bit 0.
            if (hero.state == 16)
            {
                int bounds[];
                targetX = -((bounds = hero.sprite.getBounds())[0] + bounds[2]) / 2 + ((hero.stateFlags & 1) == 0 ? 14848 : 29952);
                targetY = -(bounds[1] + bounds[3]) / 2 + (BaseMetrics.height / 5 << 8);
            }
            else if (sideVignette <= 0 && hero.state != 13 && riding == 0)
            {
                // Facing is flag bit 0 clear, reversed in state 10; a facing value of 1 keeps the
                // player 58 units from the left edge, 0 keeps them 117 units from it.
                int facing = ((hero.stateFlags & 1) == 0 ? 1 : 0) ^ (hero.state == 10 ? 1 : 0);
                if (riding != 0)
                {
                    targetX = -hero.posX + (facing != 0 ? 8960 : 35840);
                }
                else if (hero.state != 15 && hero.animId != 77 && hero.animId != 76 && hero.animId != 80 && hero.animId != 79)
                {
                    targetX = -hero.posX + (facing != 0 ? 14848 : 29952);
                }
                else
                {
                    int bounds[];
                    // For state 15 and animations 76, 77, 79 and 80 the player's bounds are
                    // centered at 88 units (22528 = 88 << 8).
                    targetX = -((bounds = hero.getBounds())[0] + bounds[2]) / 2 + 22528;
                }
                targetY = -hero.posY;
                // Vertical framing: flag 0x400 puts the player at 3/4 of the map-unit height,
                // 0x800 at 1/3, states 9 and 10 at 1/2, anything else at 3/4; with height 192, 3/4
                // is 144 units.
                if ((hero.stateFlags & 0x400) != 0)
                {
                    targetY += 3 * BaseMetrics.height / 4 << 8;
                }
                else if ((hero.stateFlags & 0x800) != 0)
                {
                    targetY += BaseMetrics.height / 3 << 8;
                }
                else if (hero.state != 10 && hero.state != 9)
                {
                    targetY = -hero.posY + (3 * BaseMetrics.height / 4 << 8);
                }
                else
                {
                    targetY += BaseMetrics.height / 2 << 8;
                }
            }
            else
            {
                // During a side vignette, state 13 or riding, the bounds are centered
                // horizontally; vertically only when no side vignette is active.
                int bounds[];
                targetX = -((bounds = hero.getBounds())[0] + bounds[2]) / 2 + 22528;
                if (sideVignette == 0)
                {
                    targetY = -(bounds[1] + bounds[3]) / 2 + (clipHeight / 2 << 8);
                }
            }
            // Look-ahead adds up to 48 units (12288 = 48 << 8) over 6 frames, for example 3 frames
            // gives 6144; the counters grow only while riding, so otherwise both reset and add
            // nothing.
            if ((hero.attributes[18] > 4 || riding != 0) && sideVignette == 0)
            {
                // look ahead while moving in one direction
                if (riding != 0 && (hero.stateFlags & 1) != 0)
                {
                    lookRightTicks++;
                }
                else
                {
                    lookRightTicks = 0;
                }
                if (riding != 0 && (hero.stateFlags & 1) == 0)
                {
                    lookLeftTicks++;
                }
                else
                {
                    lookLeftTicks = 0;
                }
                targetX += lookRightTicks < 6 ? 12288 * lookRightTicks / 6 : 12288;
                targetX -= lookLeftTicks < 6 ? 12288 * lookLeftTicks / 6 : 12288;
                return;
            }
        }
        else
        {
            // Paged camera: the target snaps to multiples of 176 units horizontally (45056 = 176
            // << 8) and one view height vertically.
            int bounds[] = hero.getBounds();
            int posX = hero.posX;
            int centerY = bounds[1] + bounds[3] >> 1;
            targetX = -posX;
            // Java's remainder keeps the sign, so with posX 50000 the target -50000 loses -4944
            // and becomes -45056, the page holding the player.
            targetX -= targetX % 45056;
            targetY = -centerY;
            targetY -= targetY % (BaseMetrics.height << 8);
        }
    }

    /**
     * A positive value shakes vertically for that many frames, a negative one horizontally for its
     * magnitude; 10 or more also plays sound 6.
     */
    public static void shakeCamera(int value)
    {
        if (value > 0)
        {
            shakeCount = value;
            shakeVertical = true;
            if (value >= 10)
            {
                playMusic(6);
                return;
            }
        }
        else
        {
            shakeCount = -value;
            shakeVertical = false;
        }
    }

    /**
     * The vignette helpers only set a per-frame delta of 2; renderWorld applies it and clamps the
     * side bars to 0..15 and the top and bottom bars to 0..8, so a full fade takes 8 frames.
     */
    public static void fadeVignetteIn()
    {
        sideVignetteDelta = 2;
    }

    public static void fadeVignetteOut()
    {
        sideVignetteDelta = -2;
        vignetteVerticalDelta = -2;
    }

    public static void openVerticalVignette()
    {
        vignetteVerticalDelta = 2;
    }

    public static void closeVerticalVignette()
    {
        vignetteVerticalDelta = -2;
    }

    /**
     * Computes the world view clip: for screens 4 and 5 the inside of the transition panel,
     * otherwise the full view trimmed for letterbox bars and hint panel.
     */
    private static void computeClipRect()
    {
        int clipTop;
        int height;
        // With the panel at 79 and 82 the clip is y 81 with height 0, so nothing of the world
        // shows until it opens.
        if (screenState != 4 && screenState != 5)
        {
            clipTop = BaseMetrics.spacing;
            height = BaseMetrics.pixelHeight;
            // Once the letterbox settles (step 0) the view keeps clear of the 11-pixel top bar and
            // of the bottom bar edge at ScreenMetrics.barTop.
            if (cutsceneActive && letterboxStep == 0)
            {
                if (clipTop < ScreenMetrics.padding + 11)
                {
                    height -= ScreenMetrics.padding + 11 - clipTop;
                    clipTop = ScreenMetrics.padding + 11;
                }
                if (clipTop + height > ScreenMetrics.barTop)
                {
                    height = ScreenMetrics.barTop - clipTop;
                }
            }
            // A hint panel covers the screen from y 122, so a taller view is cut short above it.
            if (hintIndex >= 0 && height > 122)
            {
                height = 122 - BaseMetrics.spacing;
            }
        }
        else
        {
            clipTop = transitionTop + 2;
            height = transitionBottom - transitionTop - 3;
        }
        clipX = 4;
        clipY = clipTop;
        clipWidth = 121;
        clipHeight = height;
    }

    /**
     * Draws one world frame: advances scroll, shake and vignettes (frozen in the pause menu),
     * animates objects, refreshes the wrapped backdrop, then draws effects, live tiles, objects by
     * layer, stars and overlays; each drawing stage catches its own exceptions.
     */
    private static void renderWorld()
    {
        int shakeOffset = 0;
        if (screenState != 9)
        {
            // Lowest allowed scroll: map pixel width minus the 121-pixel view, converted to
            // 16-unit cells; mapWidth 20 gives (220 - 121) << 8 * 16 / 11 = 36864, so -36864.
            int minX = -(mapWidth * 11 - 121 << 8) * 16 / 11;
            int minY = -(mapHeight * 11 - BaseMetrics.pixelHeight << 8) * 16 / 11;
            if (cutsceneActive)
            {
                scrollX = scriptCamX;
                scrollY = scriptCamY;
            }
            else if (cameraFollows)
            {
                if (targetX > 0)
                {
                    targetX = 0;
                }
                if (targetX < minX)
                {
                    targetX = minX;
                }
                if (targetY > 0)
                {
                    targetY = 0;
                }
                if (targetY < minY)
                {
                    targetY = minY;
                }
                // Eases halfway to the target each frame: from 0 toward -1000 the scroll goes
                // -500, -750, -875.
                scrollY = (scrollY + targetY) / 2;
                scrollX = (scrollX + targetX) / 2;
            }
            else
            {
                scrollX = targetX;
                scrollY = targetY;
            }
            // The shake offset alternates sign on odd counts and shrinks as the count falls: count
            // 5 gives -640, count 4 gives +512.
            if (shakeCount > 0)
            {
                shakeOffset = shakeCount << 7;
                if ((shakeCount & 1) != 0)
                {
                    shakeOffset = -shakeOffset;
                }
                if (shakeVertical)
                {
                    scrollY += shakeOffset;
                }
                else
                {
                    scrollX += shakeOffset;
                }
                shakeCount--;
            }
            // Clamped again after the shake so the view never leaves the map.
            if (scrollX > 0)
            {
                scrollX = 0;
            }
            if (scrollX < minX)
            {
                scrollX = minX;
            }
            if (scrollY > 0)
            {
                scrollY = 0;
            }
            if (scrollY < minY)
            {
                scrollY = minY;
            }
            // Applies the vignette deltas; hitting either limit also zeroes the delta, so each
            // fade stops by itself.
            sideVignette += sideVignetteDelta;
            vignetteVertical += vignetteVerticalDelta;
            if (sideVignette < 0)
            {
                sideVignette = 0;
                sideVignetteDelta = 0;
            }
            if (sideVignette > 15)
            {
                sideVignette = 15;
                sideVignetteDelta = 0;
            }
            if (vignetteVertical < 0)
            {
                vignetteVertical = 0;
                vignetteVerticalDelta = 0;
            }
            if (vignetteVertical > 8)
            {
                vignetteVertical = 8;
                vignetteVerticalDelta = 0;
            }
        }
        // Camera position in whole map units, which the tile and dirty-cell code work in.
        int cameraX = -(scrollX >> 8);
        int cameraY = -(scrollY >> 8);
        try
        {
            // Effects animate only on frames where the camera moved; main objects animate every
            // frame.
            boolean moved = cameraX != lastPixelX || cameraY != lastPixelY;
            if (moved)
            {
                for (int j1 = 0; j1 < effectCount; j1++)
                {
                    effects[j1].animate();
                }

            }
            for (int k1 = 0; k1 < objectCount; k1++)
            {
                objects[k1].animate();
            }

        }
        catch (Exception exception) { }

        computeClipRect();

        try
        {
            // The backdrop buffer is refreshed before it is blitted so newly exposed cells show on
            // the same frame.
            updateDirtyCells(cameraX, cameraY);
            drawScrollBackground();
            setClip(clipX, clipY, clipWidth, clipHeight);
            for (int l1 = 0; l1 < effectCount; l1++)
            {
                if (effects[l1].isPhase(2))
                {
                    effects[l1].draw(currentGraphics);
                }
            }

            if (stageVariant == 0)
            {
                drawTileLayer(cameraX, cameraY);
            }
        }
        catch (Exception exception) { }

        try
        {
            setClip(clipX, clipY, clipWidth, clipHeight);
            // While a cutscene's letterbox is still closing or covering (step below 12), only
            // cutscene objects are drawn; otherwise main objects draw by layer 2, 3, then 4.
            if (cutsceneActive && letterboxStep < 12)
            {
                if (cutsceneActive)
                {
                    drawCutsceneObjects();
                }
            }
            else
            {
                for (int layer = 2; layer <= 4; layer++)
                {
                    for (int j2 = 0; j2 < objectCount; j2++)
                    {
                        if (objects[j2].layer == layer && ((objects[j2].stateFlags & 0x80000000) != 0 || objects[j2].isPhase(2)))
                        {
                            objects[j2].draw(currentGraphics);
                        }
                    }

                }

            }
        }
        catch (Exception exception) { }
        // Stars draw over everything in variant 2, the only variant that calls initStars.
        if (stageVariant == 2)
        {
            drawStars();
        }
        if (sideVignette > 0)
        {
            setClip(4, BaseMetrics.spacing, 121, BaseMetrics.pixelHeight);
            currentGraphics.setColor(0);
            currentGraphics.fillRect(4, clipY, sideVignette, clipHeight);
            currentGraphics.fillRect(125 - sideVignette, clipY, sideVignette, clipHeight);
        }
        if (vignetteVertical > 0)
        {
            setClip(4, BaseMetrics.spacing, 121, BaseMetrics.pixelHeight);
            currentGraphics.setColor(4456448);
            currentGraphics.fillRect(4, BaseMetrics.spacing, 121, vignetteVertical);
            currentGraphics.fillRect(4, BaseMetrics.spacing + BaseMetrics.pixelHeight - vignetteVertical, 121, vignetteVertical);
        }
        // A paged camera has no margin for shaking, so a 2-pixel bar covers the top edge, and on
        // level 1 without a hint also the bottom edge.
        if (!cameraFollows && shakeOffset != 0)
        {
            if (cutsceneActive)
            {
                setClip(4, ScreenMetrics.padding, 0, ScreenMetrics.barTop - ScreenMetrics.padding);
            }
            else
            {
                setClip(4, BaseMetrics.spacing, 121, BaseMetrics.pixelHeight);
            }
            currentGraphics.setColor(0);
            currentGraphics.fillRect(4, BaseMetrics.spacing, 121, 2);
            if (hintIndex < 0 && levelIndex == 1)
            {
                currentGraphics.fillRect(4, BaseMetrics.spacing + BaseMetrics.pixelHeight - 2, 121, 2);
            }
        }
    }

    /**
     * Creates 80 stars; nextInt() % 100 lies in -99..99, so x starts in -119..119, and drawStars
     * wraps it into the view.
     */
    private static void initStars()
    {
        starX = new int[80];
        starY = new int[80];
        starSpeed = new int[80];
        starSize = new byte[80];

        for (int i = 0; i < 80; i++)
        {
            starX[i] = random.nextInt() % 100 * 121 / 100;
            starY[i] = random.nextInt() % 100 * BaseMetrics.pixelHeight / 100;
            // Every star drifts left by 6 to 10 pixels a frame.
            starSpeed[i] = -10 + Math.abs(random.nextInt() % 5);
            // nextInt() % 2 is -1, 0 or 1; any nonzero value draws a 2 by 2 star.
            starSize[i] = (byte) (random.nextInt() % 2);
        }

        starsActive = true;
    }

    /**
     * Moves and wraps the stars, then draws each as a 1 or 2 pixel square.
     */
    private static void drawStars()
    {
        for (int i = 0; i < 80; i++)
        {
            // Stars stop in the pause menu and when command 230 turns them off.
            if (starsActive && screenState != 9)
            {
                starX[i] += starSpeed[i];
                starY[i] += 2;
            }
            int x = starX[i] + 0;
            int y = starY[i] + 0;
            // wrap around the view
            while (x < 0)
            {
                x += 121;
            }
            while (x >= 121)
            {
                x -= 121;
            }
            while (y < 0)
            {
                y += BaseMetrics.pixelHeight;
            }
            while (y >= BaseMetrics.pixelHeight)
            {
                y -= BaseMetrics.pixelHeight;
            }
            starX[i] = x;
            starY[i] = y;

            currentGraphics.setColor(16777215);
            if (starSize[i] != 0)
            {
                currentGraphics.fillRect(x, y, 2, 2);
            }
            else
            {
                currentGraphics.fillRect(x, y, 1, 1);
            }
        }
    }

    /**
     * Draws cells with bit 0 set straight to the screen, over the backdrop.
     */
    private static void drawTileLayer(int cameraX, int cameraY)
    {
        setClip(clipX, clipY, clipWidth, clipHeight);

        // map cells are 16 units wide and drawn 11 pixels wide
        int x = 4 - cameraX * 11 / 16 % 11;
        int y = BaseMetrics.spacing - cameraY * 11 / 16 % 11;

        // Cells are 16 units and 11 pixels: camera 40 units gives first cell 2 at x 4 - (27 % 11)
        // = -1, and (40 + 175) >> 4 = 13 gives 12 columns, cells 2 to 13.
        int cellXMin = cameraX >> 4;
        int cellYMin = cameraY >> 4;
        int cellXMax = (cameraX + 176 - 1 >> 4) - cellXMin;
        int cellYMax = (cameraY + BaseMetrics.height - 1 >> 4) - cellYMin;

        for (int i = 0; i <= cellYMax; i++)
        {
            int mapIndex = cellXMin + (cellYMin + i) * mapWidth;
            int refY = y + i * 11;
            for (int j = 0; j <= cellXMax; j++)
            {
                int refX = x + j * 11;
                int imgId;
                // Cells without bit 0 are baked into the backdrop buffer by drawTileAt and skipped
                // here.
                if ((cullingData[mapIndex] & 1) == 0)
                {
                    imgId = -1;
                }
                else
                {
                    imgId = tileMap[mapIndex] & 0xff;
                }
                if (imgId >= 0 && tileImages[imgId] != null)
                {
                    currentGraphics.drawImage(tileImages[imgId], refX, refY, 20);
                }
                mapIndex++;
            }

        }

    }

    /**
     * Shows text index of table 3 in the hint panel with icon (negative for none); the high redraw
     * bits repaint the whole HUD.
     */
    public static void setHint(int index, int icon)
    {
        hintIndex = index;
        hintIcon = icon;
        redrawFlags |= 0xffff0000;
    }

    /**
     * Paints the side borders at once, so it needs currentGraphics and must run during a frame.
     */
    public static void clearHint()
    {
        hintIndex = -1;
        hintIcon = -1;
        redrawFlags |= 0xffff0000;
        currentGraphics.setColor(0);
        currentGraphics.fillRect(0, 0, 4, 160);
        currentGraphics.fillRect(125, 0, 3, 160);
    }

    /**
     * A blinking icon is not replaced until its blink ends; icons above 4 start an 8-frame blink.
     */
    public static void setPickupIcon(int icon)
    {
        if (pickupBlink <= 1)
        {
            pickupIcon = icon;
        }
        if (icon > 4)
        {
            pickupBlink = 8;
        }
    }

    /**
     * Starts a mini-game: 1 swing (value 0, angle 256), 2 pump (value 13), 3 countdown (value
     * 300); timer is its tries or frames.
     */
    public static void setToolType(int type, int timer)
    {
        toolType = type;
        toolTimer = timer;
        switch (toolType)
        {
        case 1:
            toolValue = 0;
            toolVelocity = 0;
            toolAngle = 256;
            return;

        case 2:
            toolValue = 13;
            toolVelocity = 1;
            return;

        case 3:
            toolValue = 300;
            break;

        default:
            break;
        }
    }

    /**
     * Advances the swing or pump game from this frame's keys; returns true when the swing falls
     * past 60 or the pump runs empty.
     */
    public static boolean updateTool()
    {
        switch (toolType)
        {
        case 1:
            // 0x1010 is '4' or code -3 and pushes left; 0x2040 is '6' or code -4 and pushes right,
            // each by 512 up to ±1024.
            if ((pressedKeys & 0x1010) != 0)
            {
                toolVelocity -= 512;
            }
            if ((pressedKeys & 0x2040) != 0)
            {
                toolVelocity += 512;
            }
            if (Math.abs(toolVelocity) > 1024)
            {
                if (toolVelocity < 0)
                {
                    toolVelocity = -1024;
                }
                else
                {
                    toolVelocity = 1024;
                }
            }
            // Velocity decays by 1/8 per frame while the angle grows by 1/24 of itself, so it
            // drifts away from balance unless pushed back.
            toolVelocity -= toolVelocity / 8;
            // From angle 256 with no velocity: 256 + 10 = 266, and toolValue gains 266 >> 8 = 1.
            toolAngle = toolAngle + toolAngle / 24 + toolVelocity / 4;
            if (toolAngle > 1024)
            {
                toolAngle = 1024;
            }
            else if (toolAngle < -1024)
            {
                toolAngle = -1024;
            }
            else if (toolAngle == 0)
            {
                // An angle of exactly 0 is nudged to 64 so the swing never rests in balance.
                toolAngle = 64;
            }
            toolValue += toolAngle >> 8;
            // Past ±60 the swing is held at the limit, the angle is reset and one try is used.
            if (Math.abs(toolValue) > 60)
            {
                if (toolValue < 0)
                {
                    toolValue = -60;
                }
                else
                {
                    toolValue = 60;
                }
                toolAngle = 0;
                toolTimer--;
                return true;
            }
            break;

        // Pump game: '5' or code -5 (0x4020) adds 6 while the value is below 25, capped at 26;
        // otherwise it leaks 1 per frame, and reaching 0 ends the game.
        case 2:
            if (toolValue < 26)
            {
                setPickupIcon(1);
            }
            if ((pressedKeys & 0x4020) != 0)
            {
                if (toolValue < 25)
                {
                    toolValue += 6;
                }
                if (toolValue > 26)
                {
                    toolValue = 26;
                }
                break;
            }
            if (toolValue < 26 && toolValue > 0)
            {
                toolValue--;
            }
            if (toolValue == 0)
            {
                toolTimer = -1;
                return true;
            }
            break;

        default:
            break;
        }
        return false;
    }

    /**
     * Draws a 21-pixel meter on line y + 1: the empty color over the whole track, the fill color
     * over length pixels, and white-over-fill on odd flash counts; kind picks the color pair (1
     * energy, 2 boss, any other value health).
     */
    private static void drawMeter(int x, int y, int kind, int length, int flash)
    {
        int fillColor;
        int emptyColor;
        switch (kind)
        {
        case 1:
            fillColor = 41215;
            emptyColor = 470582;
            break;
        case 2:
            fillColor = 12058624;
            emptyColor = 4002308;
            break;
        default:
            fillColor = 16711680;
            emptyColor = 5838342;
            break;
        }
        currentGraphics.setColor(emptyColor);
        currentGraphics.drawLine(x, y + 1, x + 21, y + 1);
        if (length > 0)
        {
            currentGraphics.setColor(fillColor);
            currentGraphics.drawLine(x, y + 1, x + length, y + 1);
        }
        if ((flash & 1) == 1)
        {
            currentGraphics.setColor(16777215);
            currentGraphics.drawLine(x, y + 1, x + length, y + 1);
        }
    }

    /**
     * Scales a value to 0..21 pixels, keeping any nonzero value visible: 3 of 100 gives 0 and is
     * raised to 1, 150 of 100 is capped at 21.
     */
    private static int meterLength(int currentValue, int maxValue)
    {
        if (currentValue == 0)
        {
            return 0;
        }
        int length = currentValue * 21 / maxValue;
        if (length <= 0)
        {
            length = 1;
        }
        if (length > 21)
        {
            length = 21;
        }
        return length;
    }

    /**
     * Draws the HUD: works out the three meter lengths and their flashes, the pickup icon and its
     * blink, the active mini-game, then either the hint panel or the parts named in redrawFlags.
     */
    private static void drawHud()
    {
        boolean controllingAlt = player == GameObject.controlledObject;
        boolean hasPartner = GameObject.partnerObject != null;
        boolean hasSecondary = GameObject.secondaryObject != null;
        boolean showPickup = screenState != 9 && messageId < 0;
        int panelIcon = 0;
        int extraIcon = -1;
        // Controlling the alternate object shows icons 2 and 3 (3 only with a partner); otherwise
        // icon 0, plus icon 1 when a secondary object exists.
        if (controllingAlt)
        {
            panelIcon = 2;
            if (hasPartner)
            {
                extraIcon = 3;
            }
        }
        else if (hasSecondary)
        {
            extraIcon = 1;
        }
        // A changed length repaints the meter; except on its first draw (last length -1) it also
        // starts a flash.
        int hudSide = meterLength(player.health, 100);
        if (hudLastSideBar != hudSide)
        {
            redrawFlags |= 0x20000;
            if (hudLastSideBar >= 0)
            {
                // 6 - (flash & 1) restarts at 6 or 5, keeping the current odd or even phase so the
                // blink does not skip.
                hudFlashSideBar = 6 - (hudFlashSideBar & 1);
            }
        }
        if (hudFlashSideBar > 0)
        {
            hudFlashSideBar--;
            redrawFlags |= 0x20000;
        }
        int hudBottom;
        if (controllingAlt)
        {
            if (hasPartner)
            {
                hudBottom = meterLength(GameObject.partnerObject.health, 100);
            }
            else
            {
                hudBottom = 0;
            }
        }
        else
        {
            hudBottom = meterLength(player.attributes[14], 50);
        }
        if (hudLastBottomBar != hudBottom)
        {
            redrawFlags |= 0x40000;
            if (hudLastBottomBar >= 0)
            {
                hudFlashBottomBar = 6 - (hudFlashBottomBar & 1);
            }
        }
        if (hudFlashBottomBar > 0)
        {
            hudFlashBottomBar--;
            redrawFlags |= 0x40000;
        }
        int hudTop = hudLastTopBar;
        if (!controllingAlt && hasSecondary)
        {
            // The secondary object's meter is scaled to 500 on level 5 and 700 elsewhere; it keeps
            // its last length while controlling the alternate object.
            hudTop = meterLength(GameObject.secondaryObject.health, levelIndex == 5 ? 500 : 700);
        }
        if (hudLastTopBar != hudTop)
        {
            redrawFlags |= 0x80000;
            if (hudLastTopBar >= 0)
            {
                hudFlashTopBar = 6 - (hudFlashTopBar & 1);
            }
        }
        if (hudFlashTopBar > 0)
        {
            hudFlashTopBar--;
            redrawFlags |= 0x80000;
        }
        setClip(0, 0, 128, 160);
        SpriteSheet icons = sprites[29];
        if (pickupIcon >= 0)
        {
            // Above 1 the icon is drawn solid and counts down to 1, then clears; at 0 or 1 it
            // toggles between the two and is passed as the keyframe argument.
            if (pickupBlink > 1)
            {
                if (toolTimer >= 0 && (pickupIcon == 5 || pickupIcon == 13))
                {
                    icons.drawFrame(currentGraphics, pickupIcon, 64, ComponentMetrics.offsetY, 0, 0, 0);
                }
                else if (toolTimer >= 0 && (pickupIcon == 7 || pickupIcon == 15))
                {
                    icons.drawFrame(currentGraphics, pickupIcon, 64, ComponentMetrics.offsetY, 0, 0, 0);
                }
                else
                {
                    icons.drawFrame(currentGraphics, pickupIcon, 64, ComponentMetrics.offsetY, 0, 0, 0);
                }
                if (showPickup)
                {
                    pickupBlink--;
                    if (pickupBlink == 1)
                    {
                        pickupIcon = -1;
                    }
                }
            }
            else
            {
                int value = pickupIcon;
                // With a secondary object, icon 1 is drawn as frame 2 when the player is left of
                // it and frame 0 otherwise, under the player attribute conditions shown.
                if (hasSecondary && value == 1 && player.attributes[23] > 0 && player.attributes[23] < 4 && player.attributes[16] != 1)
                {
                    if (player.posX < GameObject.secondaryObject.posX)
                    {
                        value = 2;
                    }
                    else
                    {
                        value = 0;
                    }
                }
                icons.drawKeyframe(currentGraphics, value, pickupBlink, 64, ComponentMetrics.offsetY, 0, 0, 0);
                if (showPickup)
                {
                    pickupBlink = 1 - pickupBlink;
                }
            }
        }
        // Timers and counters below change only while showPickup holds, so they freeze in the
        // pause menu and during messages.
        if (toolTimer >= 0)
        {
            switch (toolType)
            {
            case 1:
                // Below 6 the swing's tries count down each frame; the even-count test makes the
                // needle blink and it disappears once toolTimer reaches -1.
                if (toolTimer < 6 && showPickup)
                {
                    toolTimer--;
                }
                if ((toolTimer & 1) == 0)
                {
                    icons.drawFrame(currentGraphics, 16, 64, ComponentMetrics.dialY, 0, 0, 0);
                    // The needle is 45 pixels long at toolValue - 90 degrees, drawn three times
                    // one degree apart for thickness, and shifts color with |toolValue| over 90.
                    currentGraphics.setColor(128 + Math.abs(toolValue) * 127 / 90, 255 - Math.abs(toolValue) * 250 / 90, Math.abs(toolValue) * 64 / 90);
                    currentGraphics.drawLine(64, ComponentMetrics.dialY,
                            64 + (GameObject.cosDeg(toolValue - 90) * 45 >> 8),
                            ComponentMetrics.dialY + (GameObject.sinDeg(toolValue - 90) * 45 >> 8));
                    currentGraphics.drawLine(64, ComponentMetrics.dialY,
                            64 + (GameObject.cosDeg(toolValue - 90 - 1) * 45 >> 8),
                            ComponentMetrics.dialY + (GameObject.sinDeg(toolValue - 90 - 1) * 45 >> 8));
                    currentGraphics.drawLine(64, ComponentMetrics.dialY,
                            64 + (GameObject.cosDeg(toolValue - 90 + 1) * 45 >> 8),
                            ComponentMetrics.dialY + (GameObject.sinDeg(toolValue - 90 + 1) * 45 >> 8));
                }
                break;

            // The pump bar grows upward from gaugeY + 1 by toolValue pixels; while full (26) the
            // timer counts down and the bar blinks.
            case 2:
                icons.drawFrame(currentGraphics, 17, 64, ComponentMetrics.gaugeY, 0, 0, 0);
                if (toolValue == 26 && showPickup)
                {
                    toolTimer--;
                }
                if ((toolTimer & 1) == 0)
                {
                    currentGraphics.setColor(SpriteSheet.lerpColor(16711680, 255, toolValue, 26));
                    currentGraphics.fillRect(63, ComponentMetrics.gaugeY + 1 - toolValue, 3, toolValue);
                }
                break;

            // Countdown: toolValue drops one per frame and shows as "0m:ss" with m = value / 600
            // and ss = value % 600 / 10, so 300 shows "00:30" and 90 shows "00:09" with the
            // padding zero.
            case 3:
                {
                    currentGraphics.setColor(0);
                    currentGraphics.fillRect(50, BaseMetrics.spacing, 28, 11);
                    fontSprite.highlight = 0;
                    String timerValue = (new StringBuffer()).append("0").append(toolValue / 600).append(":").toString();
                    if (toolValue < 100)
                    {
                        timerValue = (new StringBuffer()).append(timerValue).append("0").toString();
                    }
                    String timerText = (new StringBuffer()).append(timerValue).append("").append(toolValue % 600 / 10).toString();
                    if ((toolTimer & 1) == 0)
                    {
                        fontSprite.drawString(currentGraphics, timerText, 64, BaseMetrics.spacing + 1, 17);
                    }
                    if (toolValue > 0)
                    {
                        if (showPickup)
                        {
                            toolValue--;
                        }
                        break;
                    }
                    // Once the time is up, toolTimer counts down and reaching 0 fails the attempt
                    // with message type 1, text 1.
                    if (showPickup)
                    {
                        toolTimer--;
                        if (toolTimer == 0)
                        {
                            eventState = 2;
                            startMessage(1, 1);
                        }
                    }
                    break;
                }

            default:
                break;
            }
        }
        if (hintIndex >= 0 && getText(3, hintIndex) != "")
        {
            currentGraphics.setColor(2826511);
            currentGraphics.fillRect(0, 122, 128, 38);
            System.out.println("am gasit");
            System.out.println(getText(3, hintIndex));
            currentGraphics.setColor(6112796);
            currentGraphics.drawLine(0, 123, 128, 123);
            currentGraphics.setColor(0);
            currentGraphics.drawLine(0, 122, 128, 122);
            fontSprite.highlight = 0;
            if (hintIcon >= 0)
            {
                currentGraphics.setColor(-8076544);
                currentGraphics.drawRect(7, 130, 17, 22);
                sprites[27].drawFrame(currentGraphics, hintIcon, 8, 131, 0, 0, 0);
                fontSprite.drawStringCentered(currentGraphics, getText(3, hintIndex), 80, 141, 3);
            }
            else
            {
                fontSprite.drawStringCentered(currentGraphics, getText(3, hintIndex), 64, 142, 3);
            }
            drawPromptIcons(currentGraphics, 36, 39);
        }
        else
        {
            // Without a hint, only the parts flagged in redrawFlags are repainted; 0x10000 clears
            // the panel below the view and redraws its icons.
            if ((redrawFlags & 0x10000) != 0)
            {
                currentGraphics.setColor(0);
                currentGraphics.fillRect(0, ComponentMetrics.panelTop, 128, 160 - BaseMetrics.spacing - BaseMetrics.pixelHeight);
                icons.drawFrame(currentGraphics, panelIcon, 64, ComponentMetrics.panelTop, 0, 0, 0);
                if (extraIcon >= 0)
                {
                    icons.drawFrame(currentGraphics, extraIcon, 64, ComponentMetrics.panelTop, 0, 0, 0);
                }
                drawPromptIcons(currentGraphics, 36, 39);
            }
            if ((redrawFlags & 0x1000) != 0)
            {
                currentGraphics.setColor(0);
                currentGraphics.fillRect(0, BaseMetrics.spacing, 4, BaseMetrics.pixelHeight);
                currentGraphics.fillRect(125, BaseMetrics.spacing, 7, BaseMetrics.pixelHeight);
                redrawFlags &= ~0x1000;
            }
            if ((redrawFlags & 0x20000) != 0)
            {
                if (controllingAlt)
                {
                    drawMeter(20, ComponentMetrics.altPlayerBarY, 0, hudSide, hudFlashSideBar);
                }
                else
                {
                    drawMeter(25, ComponentMetrics.playerBarY, 0, hudSide, hudFlashSideBar);
                }
                hudLastSideBar = hudSide;
            }
            if ((redrawFlags & 0x40000) != 0)
            {
                if (controllingAlt)
                {
                    if (hasPartner)
                    {
                        drawMeter(61, ComponentMetrics.partnerBarY, 0, hudBottom, hudFlashBottomBar);
                    }
                }
                else
                {
                    drawMeter(25, ComponentMetrics.energyBarY, 1, hudBottom, hudFlashBottomBar);
                }
                hudLastBottomBar = hudBottom;
            }
            if ((redrawFlags & 0x80000) != 0)
            {
                if (hasSecondary)
                {
                    drawMeter(81, ComponentMetrics.bossBarY, 2, hudTop, hudFlashTopBar);
                }
                hudLastTopBar = hudTop;
            }
        }
        // Clears the one-frame high bits; the letterbox bits and 0x1000 stay until their handlers
        // clear them.
        redrawFlags &= 0xffff;
    }

    /**
     * Keeps the wrapped backdrop in step with the camera: nothing is drawn when the cell is
     * unchanged, everything on the first frame or after a jump of a whole screen, otherwise only
     * the newly exposed column and row strips.
     */
    private static void updateDirtyCells(int camX, int camY)
    {
        int newCellX = camX >> 4;
        int newCellY = camY >> 4;
        int oldCellX = lastPixelX >> 4;
        int oldCellY = lastPixelY >> 4;
        // The pixel position is still recorded so the next frame's direction tests compare against
        // the latest position.
        if (newCellX == lastCellX && newCellY == lastCellY)
        {
            lastCellX = newCellX;
            lastCellY = newCellY;
            lastPixelX = camX;
            lastPixelY = camY;
            return;
        }
        // A jump of 12 or more columns or 13 or more rows leaves nothing reusable in the buffer.
        if (lastCellX == -1 && lastCellY == -1 || Math.abs(newCellX - oldCellX) >= 12 || Math.abs(newCellY - oldCellY) >= 13)
        {
            redrawRegion(newCellX, newCellY, newCellX + 12, newCellY + 13);
        }
        else
        {
            // redraw the newly exposed column strip, then the row strip
            int startX = camX >= lastPixelX ? oldCellX : newCellX;
            int startY = camY >= lastPixelY ? oldCellY : newCellY;
            int endX = newCellX + oldCellX - startX;
            int endY = newCellY + oldCellY - startY;
            // Moving right one cell, from cell 2 to 3, gives columnLeft 2 + 12 = 14 and
            // columnRight 15, so only column 14, the new right edge, is drawn.
            int columnLeft = lastPixelX < camX ? startX + 12 : startX;
            int columnRight = columnLeft - startX + endX;
            // When the column did not change, one edge column is still drawn on the side the
            // camera moved toward: columnLeft steps back when moving right, columnRight steps on
            // when moving left.
            if (columnLeft == columnRight)
            {
                if (camX > lastPixelX)
                {
                    columnLeft--;
                }
                else if (camX < lastPixelX)
                {
                    columnRight++;
                }
            }
            // The column strip covers 13 rows starting at the row the buffer will hold after the
            // move.
            int columnTop = lastPixelY <= camY ? endY : startY;
            redrawRegion(columnLeft, columnTop, columnRight, columnTop + 13);
            int rowLeft = endX;
            int rowRight = startX + 12;
            int rowTop = lastPixelY < camY ? startY + 13 : startY;
            int rowBottom = lastPixelY < camY ? endY + 13 : endY;
            // The row strip gets the same one-row widening when the row did not change but the
            // pixel position did; without vertical motion it stays empty and redrawRegion skips
            // it.
            if (rowTop == rowBottom)
            {
                if (camY > lastPixelY)
                {
                    rowTop--;
                }
                else if (camY < lastPixelY)
                {
                    rowBottom++;
                }
            }
            redrawRegion(rowLeft, rowTop, rowRight, rowBottom);
        }
        lastCellX = newCellX;
        lastCellY = newCellY;
        lastPixelX = camX;
        lastPixelY = camY;
    }

    /**
     * Draws one cell into the buffer: decor first, then the tile when bit 0 is clear, since bit-0
     * tiles are drawn live by drawTileLayer.
     */
    private static void drawTileAt(Graphics graphics, int index, int x, int y)
    {
        if (decorMap != null)
        {
            int decorId = decorMap[index] & 0xff;
            if (decorImages[decorId] != null)
            {
                graphics.drawImage(decorImages[decorId], x, y, 20);
            }
        }
        if ((cullingData[index] & 1) == 0)
        {
            int tileId = tileMap[index] & 0xff;
            if (tileImages[tileId] != null)
            {
                graphics.drawImage(tileImages[tileId], x, y, 20);
            }
        }
    }

    /**
     * The rectangle is clipped to the view, then the whole buffer is drawn at (imageX, imageY)
     * inside it.
     */
    private static void drawBackdropTile(int xStart, int yStart, int width, int height, int imageX, int imageY)
    {
        // Trimming the left edge shrinks the width by the same amount: x 2 with width 10 and clipX
        // 4 becomes x 4 with width 8.
        if (xStart < clipX)
        {
            width = width - clipX + xStart;
            xStart = clipX;
        }
        if (yStart < clipY)
        {
            height = height - clipY + yStart;
            yStart = clipY;
        }
        if (xStart + width > clipX + clipWidth)
        {
            width = clipX + clipWidth - xStart;
        }
        if (yStart + height > clipY + clipHeight)
        {
            height = clipY + clipHeight - yStart;
        }
        if (width > 0 && height > 0)
        {
            setClip(xStart, yStart, width, height);
            currentGraphics.drawImage(mapBuffer, imageX, imageY, 0);
        }
    }

    /**
     * Redraws the cells from start up to but not including end into the buffer; end is clamped to
     * the map size and an empty range draws nothing.
     */
    private static void redrawRegion(int cellStartX, int cellStartY, int cellEndX, int cellEndY)
    {
        if (cellEndX > mapWidth)
        {
            cellEndX = mapWidth;
        }
        if (cellEndY > mapHeight)
        {
            cellEndY = mapHeight;
        }
        if (cellStartX != cellEndX && cellStartY != cellEndY)
        {
            setMapClip(0, 0, 132, 143);
            for (int x = cellStartX; x < cellEndX; x++)
            {
                for (int y = cellStartY; y < cellEndY; y++)
                {
                    int tileIndex = x + y * mapWidth;
                    // Cells wrap in the buffer: column 13 lands at 143 % 132 = 11.
                    int dstX = x * 11 % 132;
                    int dstY = y * 11 % 143;
                    drawTileAt(mapGraphics, tileIndex, dstX, dstY);
                }

            }
        }
    }

    private static void drawScrollBackground()
    {
        // the map buffer wraps around, so it is drawn in four parts
        int offsetX = -(scrollX >> 8) * 11 / 16 % 132;
        int offsetY = -(scrollY >> 8) * 11 / 16 % 143;
        // The buffer splits at offsetX: with scroll 160 units, 110 pixels, the first part
        // shows buffer columns 110 to 131 at x 4 (22 wide) and the second shows columns from 0
        // onward at x 26.
        int widthAlpha = 132 - offsetX;
        int widthBeta = 132 - widthAlpha;
        int heightAlpha = 143 - offsetY;
        int heightBeta = 143 - heightAlpha;
        // Four blits cover the four quadrants where the buffer wraps in each direction.
        drawBackdropTile(4, BaseMetrics.spacing, widthAlpha, heightAlpha, 4 - offsetX, BaseMetrics.spacing - offsetY);
        drawBackdropTile(4 + widthAlpha, BaseMetrics.spacing, widthBeta, heightAlpha, 4 + widthAlpha, BaseMetrics.spacing - offsetY);
        drawBackdropTile(4, BaseMetrics.spacing + heightAlpha, widthAlpha, heightBeta, 4 - offsetX, BaseMetrics.spacing + heightAlpha);
        drawBackdropTile(4 + widthAlpha, BaseMetrics.spacing + heightAlpha, widthBeta, heightBeta, 4 + widthAlpha, BaseMetrics.spacing + heightAlpha);
    }

    /**
     * Shows a full-screen message of the given type; the bands open over five frames, or at once
     * during a cutscene.
     */
    public static void startMessage(int type, int param)
    {
        messageId = param;
        messageType = type;
        messageTimer = 2;
        redrawFlags |= 0xffff0000;
        // Timer 7 skips the band animation and shows the text on the next frame.
        if (cutsceneActive)
        {
            messageTimer = 7;
        }
        sideVignetteDelta = 0;
        sideVignette = 0;
        pickupIcon = -1;
        setInputLock(10);
    }

    /**
     * Types 3 and 4 return to the main menu, type 5 loads the newly selected slot, other types
     * just close.
     */
    private static void endMessage()
    {
        if (messageType != 3 && messageType != 4)
        {
            if (messageType == 5)
            {
                screenState = 6;
                loadProgress = 0;
                frameTick = 0;
                newGameFlag = true;
            }
        }
        else
        {
            returnToMainMenu();
        }
        messageId = -1;
        redrawFlags |= 0xffff0000;
        redrawFlags |= 0x1000;
    }

    /**
     * Draws the message: timers 2 to 6 grow black bands 11 pixels per frame from top and bottom,
     * and from 7 the text fills the screen; the timer then stays at 7 until the message is
     * answered.
     */
    private static void updateMessageBanner()
    {
        setClip(0, 0, 128, 160);
        if (messageTimer >= 7 && messageTimer < 47)
        {
            currentGraphics.setColor(-16777216);
            currentGraphics.fillRect(0, 0, 128, 160);
            fontSprite.highlight = 0;
            if (messageType == 1)
            {
                fontSprite.drawStringCentered(currentGraphics, getText(1, messageId), 64, 80, 3);
                drawPromptIcons(currentGraphics, 30, 31);
                // Message type 1 offers a retry on '5', code -5 or code -6 (0xc020), which
                // rebuilds the objects and re-enters the level, or a return to the menu on code
                // -7.
                if ((pressedKeys & 0xc020) != 0)
                {
                    clearObjects();
                    loadLevelObjects(false);
                    startLevel(8);
                }
                else if ((pressedKeys & 0x10000) != 0)
                {
                    triggerMenuAction(30);
                }
            }
            else
            {
                if (messageType == 3)
                {
                    fontSprite.drawStringCentered(currentGraphics, getText(1, 18), 64, 80, 3);
                }
                else if (messageType == 4)
                {
                    fontSprite.drawStringCentered(currentGraphics, getText(1, messageId), 64, 80, 3);
                }
                else if (messageType == 5)
                {
                    fontSprite.drawStringCentered(currentGraphics, getText(1, 19), 64, 80, 3);
                }
                else
                {
                    fontSprite.drawStringCentered(currentGraphics, getText(3, messageId), 64, 80, 3);
                }
                drawPromptIcons(currentGraphics, 36, 39);
                // Other messages close on any held key; startMessage cleared the key state, so it
                // must be a new press.
                if (prevKeys != 0)
                {
                    endMessage();
                    return;
                }
            }
        }
        else
        {
            // Band height is timer times 11, for example 33 pixels at timer 3.
            int bandTop;
            if (messageTimer < 7)
            {
                bandTop = messageTimer * 11;
            }
            else
            {
                bandTop = (54 - messageTimer) * 11;
            }
            int bandBottom = 160 - bandTop;
            currentGraphics.setColor(-16777216);
            currentGraphics.fillRect(0, 0, 128, bandTop);
            currentGraphics.fillRect(0, bandBottom, 128, bandTop);
            currentGraphics.setColor(-8076544);
            currentGraphics.drawLine(4, bandTop - 1, 124, bandTop - 1);
            currentGraphics.drawLine(4, bandBottom + 1, 124, bandBottom + 1);
            currentGraphics.setColor(-16777216);
            if (bandTop < BaseMetrics.spacing - 11)
            {
                currentGraphics.drawLine(4, bandTop - 1 + 11, 124, bandTop - 1 + 11);
            }
            if (bandBottom > BaseMetrics.spacing + BaseMetrics.pixelHeight + 11)
            {
                currentGraphics.drawLine(4, bandBottom + 1 - 11, 124, bandBottom + 1 - 11);
            }
        }
        if (messageTimer < 7)
        {
            messageTimer++;
        }
        if (messageTimer > 54)
        {
            endMessage();
        }
    }

    /**
     * Starts a cutscene script: a looping one has its letterbox already settled, a one-shot one
     * starts the bar animation from step 25.
     */
    public static void startCutscene(int scriptId, boolean loops)
    {
        cutsceneActive = true;
        if (loops)
        {
            cutsceneLoops = true;
            letterboxStep = 0;
        }
        else
        {
            cutsceneLoops = false;
            letterboxStep = 25;
        }
        sideVignetteDelta = 0;
        sideVignette = 0;
        vignetteVertical = 0;
        pickupIcon = -1;
        loadScript(scriptId);
        redrawFlags = -1;
        // The level opening (script 1) starts with the bars nearly closed and runs one update at
        // once so its first frame shows the script's setup.
        if (scriptId == 1)
        {
            letterboxStep = 11;
            updateCutscene();
        }
    }

    /**
     * Finds script scriptId in scriptData and resets the interpreter; starting at offset 1 each
     * script has a 2-byte length L, and when L is above 0 a 2-byte skip offset and L body bytes
     * follow, so a script takes 4 + L bytes, or 2 when L is 0 or less.
     */
    public static void loadScript(int scriptId)
    {
        scriptCounter = 0;
        scriptStart = 1;
        scriptEnd = readShortAt(scriptData, 1);
        // skip the preceding scripts
        while (scriptCounter < scriptId)
        {
            scriptCounter++;
            if (scriptEnd > 0)
            {
                scriptStart += 4 + scriptEnd;
            }
            else
            {
                scriptStart += 2;
            }
            scriptEnd = readShortAt(scriptData, scriptStart);
        }
        // The skip offset is relative to the body start; a negative one means skipping ends the
        // cutscene.
        scriptStart += 2;
        if (scriptEnd > 0)
        {
            scriptSkipTarget = readShortAt(scriptData, scriptStart);
            scriptStart += 2;
            if (scriptSkipTarget >= 0)
            {
                scriptSkipTarget += scriptStart;
            }
        }
        // scriptEnd becomes an absolute offset, one past the body.
        scriptEnd += scriptStart;
        scriptPos = scriptStart;
        scriptOpCount = 0;
        scriptWait = 0;
        // The script camera starts at the current scroll with its fraction bits cleared.
        scriptCamX = scrollX & ~0xff;
        scriptCamY = scrollY & ~0xff;
        scriptTargetX = 0;
        scriptTargetY = 0;
        scriptSlideSteps = 0;
        pickupTextId = -1;
        pickupTextIcon = 255;
        cutsceneObjects = new GameObject[256];
    }

    /**
     * Ends the cutscene, gives control back to the player unless they are in state 13 and not the
     * controlled object, and snaps the view with a full backdrop redraw.
     */
    public static void endCutscene()
    {
        if (!cutsceneActive)
        {
            return;
        }
        cutsceneActive = false;
        cutsceneLoops = false;
        redrawFlags |= 0xffff0000;
        if (player != null && (player == GameObject.controlledObject || player.state != 13))
        {
            player.stateFlags &= ~0xc00;
            player.state = 4;
            player.subState = 0;
            updateCamera();
            setInputLock(5);
        }
        cutsceneObjects = null;
        GameObject.resetCutscene();
        scrollX = targetX;
        scrollY = targetY;
        lastCellY = -1;
        lastCellX = -1;
        shakeCount = 0;
    }

    /**
     * True once every byte has run and no wait is pending.
     */
    public static boolean isScriptFinished()
    {
        if (scriptPos == scriptEnd && scriptWait == 0)
        {
            return true;
        }
        return false;
    }

    /**
     * Advances one cutscene frame: input for skipping and pausing, the camera slide, cutscene
     * objects, then the script.
     */
    private static void updateCutscene()
    {
        // Nothing runs while the letterbox is still closing (step 12 or more).
        if (letterboxStep >= 12)
        {
            return;
        }
        if (letterboxStep == 0 && pickupTextTimer > 0)
        {
            pickupTextTimer--;
            if (pickupTextTimer == 0)
            {
                pickupTextId = -1;
                redrawFlags |= 2;
            }
        }
        // Skipping works only for one-shot scripts that have started: holding '5' or code -5 jumps
        // to the skip offset, or ends the cutscene when there is none.
        if (!cutsceneLoops && scriptPos > scriptStart)
        {
            if ((prevKeys & 0x4020) != 0)
            {
                if (scriptSkipTarget < 0)
                {
                    endCutscene();
                    return;
                }
                if (scriptPos <= scriptSkipTarget)
                {
                    scriptPos = scriptSkipTarget;
                    scriptWait = 0;
                }
            }
            else if ((pressedKeys & 0x208000) != 0)
            {
                // Code -6 (0x8000) or bit 0x200000 opens the pause menu, with frameTick -1 forcing
                // its full redraw.
                pushMenuState();
                screenState = 9;
                openMenu(3, 1);
                frameTick = -1;
                return;
            }
        }

        // Moves 1/steps of the remaining distance each frame and arrives exactly when steps
        // reaches 1: from 0 to 300 in 3 steps gives 100, 200, 300.
        if (scriptSlideSteps > 0)
        {
            scriptCamX = ((scriptSlideSteps - 1) * scriptCamX + scriptTargetX) / scriptSlideSteps;
            scriptCamY = ((scriptSlideSteps - 1) * scriptCamY + scriptTargetY) / scriptSlideSteps;
            scriptSlideSteps--;
        }
        // Main objects of type bit 0x800000 keep updating during the cutscene.
        for (int i = 0; i < objectCount; i++)
        {
            if ((objects[i].type & 0x800000) != 0 && objects[i].isPhase(2))
            {
                objects[i].update();
            }
        }

        for (int k = 0; k < 256; k++)
        {
            GameObject gameobject;
            if ((gameobject = cutsceneObjects[k]) != null)
            {
                // A script-spawned object (flag 0x8000000) with automatic animation that has
                // finished is reset and stopped.
                if ((gameobject.stateFlags & 0x8000000) != 0 && gameobject.animMode >= 0 && gameobject.isDone())
                {
                    gameobject.reset();
                    gameobject.velX = 0;
                    gameobject.velY = 0;
                }
                gameobject.animate();
                // Flag 0x20000000 freezes an object's logic while it still animates and draws.
                if ((gameobject.stateFlags & 0x20000000) == 0)
                {
                    if (gameobject.isPhase(2) && gameobject != player && gameobject != GameObject.partnerObject || gameobject.type == 557090)
                    {
                        gameobject.interact();
                    }
                    gameobject.update();
                }
            }
        }

        runScript();
    }

    /**
     * Runs opcodes until a wait or the end; each opcode is one byte followed by its operands, and
     * an unknown opcode consumes only its own byte.
     */
    public static void runScript()
    {
        while (true)
        {
            // A wait of n returns on this call and the next n - 1, then runs on the following one;
            // waiting 3 resumes on the fourth frame.
            if (scriptWait > 0)
            {
                scriptWait--;
                return;
            }
            // A looping script restarts from its first byte; a one-shot script ends the cutscene.
            if (scriptPos >= scriptEnd)
            {
                if (cutsceneLoops)
                {
                    scriptPos = scriptStart;
                    scriptOpCount = 0;
                    scriptWait = 0;
                    return;
                }
                endCutscene();
                return;
            }
            byte opcode = scriptData[scriptPos++];
            scriptOpCount++;
            switch (opcode)
            {
            // Camera move: x and y as shorts and a step count; the target is the negated position
            // in fixed point, and 0 steps jumps.
            case 11:
                {
                    short x = readShortAt(scriptData, scriptPos);
                    scriptPos += 2;
                    short y = readShortAt(scriptData, scriptPos);
                    scriptPos += 2;
                    int steps = scriptData[scriptPos++] & 0xff;
                    scriptTargetX = -(x << 8);
                    scriptTargetY = -(y << 8);
                    if (steps == 0)
                    {
                        scriptCamX = scriptTargetX;
                        scriptCamY = scriptTargetY;
                    }
                    scriptSlideSteps = steps;
                    continue;
                }

            // Spawn: slot, an ignored byte, object type, x, y, another ignored byte; type 6 is
            // built through the five-argument constructor, others through the four-argument one
            // with state -1.
            case 21:
                {
                    int slotId = scriptData[scriptPos++] & 0xff;
                    scriptPos++;
                    int objectType = scriptData[scriptPos++] & 0xff;
                    int x = readShortAt(scriptData, scriptPos);
                    scriptPos += 2;
                    int y = readShortAt(scriptData, scriptPos);
                    scriptPos += 2;
                    scriptPos++;
                    if (objectType == 6)
                    {
                        cutsceneObjects[slotId] = new GameObject(26, objectType, x, y, null);
                    }
                    else
                    {
                        // Type 20 is nudged by (-2, -1); consecutive type 18 spawns alternate
                        // between (+1, -1) and (+2, -1) through spriteFlip.
                        if (objectType == 20)
                        {
                            x -= 2;
                            y--;
                        }
                        else if (objectType == 18 && !spriteFlip)
                        {
                            x++;
                            y--;
                            spriteFlip = true;
                        }
                        else if (objectType == 18 && spriteFlip)
                        {
                            x += 2;
                            y--;
                            spriteFlip = false;
                        }
                        cutsceneObjects[slotId] = new GameObject(objectType, x, y, 4);
                        cutsceneObjects[slotId].state = -1;
                    }
                    // Marks the object as script-spawned so updateCutscene may reset it.
                    cutsceneObjects[slotId].stateFlags |= 0x8000000;
                    continue;
                }

            // Empties a slot; the object is not removed from the main list.
            case 22:
                {
                    int slot = scriptData[scriptPos++] & 0xff;
                    cutsceneObjects[slot] = null;
                    continue;
                }

            // Opcodes 23 and 24 set or clear state flags given as a 4-byte little-endian mask.
            case 23:
                {
                    int slot = scriptData[scriptPos++] & 0xff;
                    int flags = readIntAt(scriptData, scriptPos);
                    scriptPos += 4;
                    cutsceneObjects[slot].stateFlags |= flags;
                    continue;
                }

            case 24:
                {
                    int slot = scriptData[scriptPos++] & 0xff;
                    int flags = readIntAt(scriptData, scriptPos);
                    scriptPos += 4;
                    cutsceneObjects[slot].stateFlags &= ~flags;
                    continue;
                }

            // Goal x and y as bytes, 255 standing for -1; both -1 switch the object to animation
            // mode 0, otherwise they become animId and animParam with mode -1.
            case 25:
                {
                    int slot = scriptData[scriptPos++] & 0xff;
                    int goalX;
                    if ((goalX = scriptData[scriptPos++] & 0xff) == 255)
                    {
                        goalX = -1;
                    }
                    int goalY;
                    if ((goalY = scriptData[scriptPos++] & 0xff) == 255)
                    {
                        goalY = -1;
                    }
                    if (goalX < 0 && goalY < 0)
                    {
                        cutsceneObjects[slot].animMode = 0;
                        continue;
                    }
                    cutsceneObjects[slot].animId = goalX;
                    cutsceneObjects[slot].animParam = goalY;
                    cutsceneObjects[slot].animMode = -1;
                    continue;
                }

            case 26:
                {
                    int slot = scriptData[scriptPos++] & 0xff;
                    int animation = scriptData[scriptPos++] & 0xff;
                    cutsceneObjects[slot].setAnimation(animation);
                    continue;
                }

            // Like opcode 26 but with one extra operand byte, skipped.
            case 27:
                {
                    int slot = scriptData[scriptPos++] & 0xff;
                    int animation = scriptData[scriptPos++] & 0xff;
                    scriptPos++;
                    cutsceneObjects[slot].setAnimation(animation);
                    continue;
                }

            case 29:
                {
                    int slot = scriptData[scriptPos++] & 0xff;
                    cutsceneObjects[slot].reset();
                    continue;
                }

            // Places the object at whole-unit coordinates, stored with 8 fraction bits.
            case 30:
                {
                    int slot = scriptData[scriptPos++] & 0xff;
                    short x = readShortAt(scriptData, scriptPos);
                    scriptPos += 2;
                    short y = readShortAt(scriptData, scriptPos);
                    scriptPos += 2;
                    cutsceneObjects[slot].posX = x << 8;
                    cutsceneObjects[slot].posY = y << 8;
                    continue;
                }

            case 31:
                {
                    int slot = scriptData[scriptPos++] & 0xff;
                    short x = readShortAt(scriptData, scriptPos);
                    scriptPos += 2;
                    short y = readShortAt(scriptData, scriptPos);
                    scriptPos += 2;
                    // Sets a move target: type 20 keeps it in attributes 0 and 1, creating the
                    // array if needed; other types use attributes 1 and 2 of their existing array.
                    if (cutsceneObjects[slot].type == 20)
                    {
                        if (cutsceneObjects[slot].attributes == null)
                        {
                            cutsceneObjects[slot].attributes = new int[2];
                        }
                        cutsceneObjects[slot].attributes[0] = x << 8;
                        cutsceneObjects[slot].attributes[1] = y << 8;
                        continue;
                    }
                    cutsceneObjects[slot].attributes[1] = x << 8;
                    cutsceneObjects[slot].attributes[2] = y << 8;
                    continue;
                }

            case 33:
                {
                    int slot = scriptData[scriptPos++] & 0xff;
                    int value = scriptData[scriptPos++] & 0xff;
                    cutsceneObjects[slot].subState = value;
                    continue;
                }

            // Binds an existing level object by id into a slot, or null when none matches.
            case 34:
                {
                    int slot = scriptData[scriptPos++] & 0xff;
                    int objectId = scriptData[scriptPos++] & 0xff;
                    cutsceneObjects[slot] = findObject(objectId);
                    continue;
                }

            // Pauses the script for the given number of frames.
            case 42:
                scriptWait = scriptData[scriptPos++] & 0xff;
                continue;

            // Runs applyCommand with a one-byte id and a one-byte parameter.
            case 43:
                applyCommand(scriptData[scriptPos++] & 0xff, scriptData[scriptPos++] & 0xff);
                continue;

            default:
                continue;
            }
        }
    }

    /**
     * Draws main objects of type bit 0x800000 and every slot object in phase 2; nothing while the
     * letterbox is closing.
     */
    private static void drawCutsceneObjects()
    {
        if (letterboxStep >= 12)
        {
            return;
        }
        try
        {
            for (int i = 0; i < objectCount; i++)
            {
                if ((objects[i].type & 0x800000) != 0 && objects[i].isPhase(2))
                {
                    objects[i].draw(currentGraphics);
                }
            }

            for (int j = 0; j < 256; j++)
            {
                if (cutsceneObjects[j] != null && cutsceneObjects[j].isPhase(2))
                {
                    cutsceneObjects[j].draw(currentGraphics);
                }
            }
        }
        catch (Exception exception) { }
    }

    private static void drawPickupText()
    {
        System.out.println("aci");
        if (screenState == 9)
        {
            return;
        }
        if (pickupTextId != -1)
        {
            fontSprite.highlight = 0;
            // An icon below 255 draws icon frame and text side by side; 255, set by loadScript,
            // means text only.
            if (pickupTextIcon < 255)
            {
                currentGraphics.setColor(-8076544);
                currentGraphics.drawRect(4, ScreenMetrics.iconY - 1, 17, 22);
                sprites[27].drawFrame(currentGraphics, pickupTextIcon, 5, ScreenMetrics.iconY, 0, 0, 0);
                fontSprite.drawStringCentered(currentGraphics, getText(3, pickupTextId), 24, ScreenMetrics.centerY, 6);
                return;
            }
            fontSprite.drawStringCentered(currentGraphics, getText(3, pickupTextId), 64, ScreenMetrics.centerY, 3);
        }
    }

    /**
     * Animates and draws the cutscene bars: steps fall by 2 per frame (not while paused), heights
     * come from the step, and flag bits 1 and 2 select which bar to repaint.
     */
    private static void drawLetterbox()
    {
        setClip(0, 0, 128, 160);
        int topBarHeight = 11;
        int bottomBarHeight = ScreenMetrics.barHeight;
        if (letterboxStep > 1)
        {
            if (screenState != 9)
            {
                letterboxStep -= 2;
            }
            // From 25 the bars grow 10 pixels a step to a cap of 80 (step 23 gives 10); below 12
            // they shrink from 80 toward 30, never below the resting 11-pixel top and
            // ScreenMetrics.barHeight bottom.
            int barHeight = (letterboxStep >= 12 ? 24 - letterboxStep : letterboxStep + 2) * 10;
            if (barHeight > 80)
            {
                barHeight = 80;
            }
            if (letterboxStep >= 12)
            {
                topBarHeight = barHeight;
                bottomBarHeight = barHeight;
            }
            else
            {
                if (barHeight > 11)
                {
                    topBarHeight = barHeight;
                }
                if (barHeight > bottomBarHeight)
                {
                    bottomBarHeight = barHeight;
                }
            }
            redrawFlags |= 0xf;
        }
        else if (letterboxStep == 1)
        {
            // Step 1 becomes 0, the settled state that computeClipRect and the skip and caption
            // code test for.
            redrawFlags |= 0xf;
            letterboxStep = 0;
        }
        // Once settled, the top bar carries label 21 from table 1.
        if ((redrawFlags & 1) != 0)
        {
            currentGraphics.setColor(0);
            currentGraphics.fillRect(0, 0, 4, BaseMetrics.pixelHeight);
            currentGraphics.fillRect(125, 0, 125, BaseMetrics.pixelHeight);
            redrawFlags &= ~1;
            currentGraphics.setColor(-16777216);
            currentGraphics.fillRect(4, 0, 121, topBarHeight + BaseMetrics.spacing);
            currentGraphics.setColor(-8076544);
            currentGraphics.drawLine(4, ScreenMetrics.padding + topBarHeight - 1, 124, ScreenMetrics.padding + topBarHeight - 1);
            if (letterboxStep == 0)
            {
                fontSprite.highlight = 0;
                fontSprite.drawString(currentGraphics, getText(1, 21), 64, BaseMetrics.spacing + 1, 17);
            }
        }
        // The bottom bar also holds the pickup caption and the soft-key prompt.
        if ((redrawFlags & 2) != 0)
        {
            redrawFlags &= ~2;
            currentGraphics.setColor(-16777216);
            currentGraphics.fillRect(0, ScreenMetrics.barTop + ScreenMetrics.barHeight - bottomBarHeight, 128, bottomBarHeight);
            currentGraphics.setColor(-8076544);
            currentGraphics.drawLine(4, ScreenMetrics.barTop + ScreenMetrics.barHeight - bottomBarHeight, 124, ScreenMetrics.barTop + ScreenMetrics.barHeight - bottomBarHeight);
            drawPickupText();
            drawPromptIcons(currentGraphics, 36, 39);
        }
    }

    /**
     * Spawn -1 tells loadLevelObjects to take the spawn from the level's player record.
     */
    private static void resetLevelSaveState()
    {
        spawnX = -1;
        spawnY = -1;
        spawnFacingLeft = false;
        checkpointCommand = 0;
        savedBonusState = -1;
        savedObjects = null;
        clearedCount = 0;
        savedObjectCount = 0;
        savedClearedCount = 0;
        levelSaved = false;
    }

    /**
     * Takes the checkpoint snapshot: state of objects of type 37, 65537 or with type bit 0x200000,
     * plus the removed serials and the bonus state.
     */
    private static void saveLevelState()
    {
        levelSaved = true;
        loadedSlot = selectedSlot;
        savedObjectCount = 0;
        savedObjects = new int[200][];
        for (int i = 0; i < objectCount; i++)
        {
            // Element 0 of each saved array must be the object's serial, since restoreLevelState
            // matches on it.
            if (objects[i].type == 37 || objects[i].type == 65537 || (objects[i].type & 0x200000) != 0)
            {
                savedObjects[savedObjectCount] = objects[i].saveState();
                savedObjectCount++;
            }
        }

        for (int j = 0; j < clearedCount; j++)
        {
            savedClearedIds[j] = clearedIds[j];
        }

        savedClearedCount = clearedCount;
        savedBonusState = bonusState;
    }

    /**
     * Reapplies the snapshot after objects reload, but only when it belongs to the selected slot;
     * otherwise the last life's removed serials are forgotten.
     */
    private static void restoreLevelState()
    {
        if (loadedSlot != selectedSlot)
        {
            clearedCount = 0;
            return;
        }
        for (int i = 0; i < savedClearedCount; i++)
        {
            clearedIds[i] = savedClearedIds[i];
        }

        clearedCount = savedClearedCount;
        for (int j = 0; j < objectCount; j++)
        {
            for (int k = 0; k < savedObjectCount; k++)
            {
                // Matching by serial works because nextSerial numbers the records in the same file
                // order every time.
                if (savedObjects[k][0] == objects[j].serial)
                {
                    objects[j].restoreState(savedObjects[k]);
                }
            }

        }

        bonusState = savedBonusState;
    }

    /**
     * xTile and yTile are whole map units; the spawn is kept with 8 fraction bits and pickupId is
     * replayed after a reload.
     */
    public static void loadCheckpoint(int xTile, int yTile, boolean facingLeft, int pickupId)
    {
        spawnX = xTile << 8;
        spawnY = yTile << 8;
        spawnFacingLeft = facingLeft;
        checkpointCommand = pickupId;
        saveLevelState();
    }

    /**
     * One gameplay frame: debug keys, the delayed cutscene start, then the cutscene, message,
     * pause or normal path; each path draws the whole frame and returns.
     */
    private static void updateGameplay()
    {
        // After the key sequence: '7' (0x80) refills health and energy, '9' (0x200) ends the level
        // and moves on to the next slot, or to the ending past slot 9.
        if (cheatUnlocked)
        {
            if ((pressedKeys & 0x80) != 0)
            {
                player.health = 100;
                if (player == GameObject.mainTarget)
                {
                    GameObject.mainTarget.attributes[14] = 50;
                }
            }
            if ((pressedKeys & 0x200) != 0)
            {
                endCutscene();
                pendingTarget = -1;
                if (levelIndex < 10)
                {
                    applyCommand(255, levelIndex + 1);
                }
                else
                {
                    applyCommand(255, 255);
                }
            }
        }
        if (transitionTimer >= 0)
        {
            transitionTimer--;
            if (transitionTimer < 0 && player.health > 0 && eventState == 0)
            {
                // The cutscene waits while the player is in state 1, retrying every frame.
                if (player.state != 1)
                {
                    startCutscene(pendingTarget, false);
                    pendingTarget = -1;
                }
                else
                {
                    transitionTimer = 1;
                }
            }
        }
        if (cutsceneActive)
        {
            updateCutscene();
            // The cutscene may end during its own update, in which case this frame draws nothing.
            if (cutsceneActive)
            {
                renderWorld();
                drawLetterbox();
            }
            return;
        }
        slideOffset = 0;
        if (messageId >= 0)
        {
            renderWorld();
            drawHud();
            updateMessageBanner();
            return;
        }
        if (eventState == 0 && (pressedKeys & 0x208000) != 0)
        {
            pushMenuState();
            screenState = 9;
            openMenu(3, 1);
            frameTick = -1;
            return;
        }
        // Interact runs before the camera and drawing and update after them, both on the compacted
        // list.
        updateObjects();
        if (screenState == 8 && !cutsceneActive)
        {
            updateCamera();
            renderWorld();
            drawHud();
            tickObjects();
            // A failure flagged during this frame becomes message type 1 only after the frame is
            // drawn.
            if (eventState == 1)
            {
                eventState = 2;
                startMessage(1, 0);
            }
        }
    }

    /**
     * Draws the pause menu over a frozen world: a full redraw on the first tick, the option list
     * once, then only the blinking cursor; chosen actions run on the same frame.
     */
    private static void updatePauseMenu()
    {
        frameTick++;
        // Entered with frameTick -1, so this is the first tick.
        if (frameTick == 0)
        {
            redrawFlags = -1;
            renderWorld();
            if (cutsceneActive)
            {
                drawLetterbox();
            }
            else
            {
                slideOffset = 0;
                drawHud();
            }
            setClip(0, 0, 128, 160);
            currentGraphics.setColor(0);
            // Diagonal lines every 2 pixels darken the world behind the menu.
            for (int k = -160; k < 128; k += 2)
            {
                currentGraphics.drawLine(k, 0, k + 160, 160 - 10 * slideOffset);
            }

            currentGraphics.fillRect(0, 0, 128, 38 - 10 * slideOffset);
            currentGraphics.fillRect(0, 122 - 10 * slideOffset, 128, 38 - 10 * slideOffset);
            currentGraphics.setColor(0);
            currentGraphics.fillRect(0, 38, 4, 84);
            currentGraphics.fillRect(125, 38, 3, 84);
            drawPanelBorders(38, 122);
            drawPromptIcons(currentGraphics, menuRows[menuRows.length - 1], menuRows[menuRows.length - 2]);
            frameTick++;
        }
        setClip(0, 0, 128, 160);
        // The list is drawn only once; later frames redraw just the cursor row.
        if (frameTick == 1)
        {
            drawMenuList(currentGraphics, 64, 79);
        }
        drawMenuCursor(currentGraphics, 64, 79);
        handleMenuInput();
        // The pause menu has no confirm animation, so a chosen action fires at once and the next
        // frame redraws fully.
        if (menuSlideSteps > 0)
        {
            triggerMenuAction(menuPendingAction);
            frameTick = -1;
            menuSlideSteps = 0;
        }
    }

    /**
     * Opens a submenu over the current one, keeping the current row's label for the slide-in that
     * menuSlideSteps -7 starts in updateMainMenu.
     */
    private static void openSubMenu(int menu)
    {
        menuSavedCursor = menuRows[menuCursor] & 0xffff;
        pushMenuState();
        openMenu(menu, 1);
        menuSlideSteps = -7;
    }

    /**
     * Loads a menu row from menuTable, hides level rows that are still locked, counts the visible
     * options and moves the cursor off any hidden row.
     */
    private static void openMenu(int menu, int cursorPos)
    {
        menuId = menu;
        menuCursor = cursorPos;
        menuRows = menuTable[menu];
        menuOptionCount = 0;
        // For menu 1 a row is shown when its index is at most maxUnlocked + 1: with maxUnlocked 2,
        // rows 1 to 3 (slots 0 to 2) are shown.
        if (menu == 1)
        {
            // hide levels that are not unlocked yet
            for (int i = 1; i <= menuRows.length - 3; i++)
            {
                if (i <= maxUnlocked + 1)
                {
                    menuRows[i] &= ~0x20000;
                }
                else
                {
                    menuRows[i] |= 0x20000;
                }
            }

        }
        for (int j = 1; j <= menuRows.length - 3; j++)
        {
            if ((menuRows[j] & 0x20000) == 0)
            {
                menuOptionCount++;
            }
        }

        // The cursor moves forward with wrap to the first visible row; with no visible options it
        // is left as given.
        if (menuOptionCount > 0)
        {
            while ((menuRows[menuCursor] & 0x20000) != 0)
            {
                menuCursor++;
                if (menuCursor > menuRows.length - 3)
                {
                    menuCursor = 1;
                }
            }
        }
        menuFadeSteps = 0;
        menuFadeDir = 0;
        menuSlideSteps = 0;
        menuPendingAction = -1;
        menuLeftEdge = 12;
        menuRightEdge = 116;
    }

    /**
     * Main menu frame: the key-sequence check, the backdrop, the prompts, then either the label
     * fade between rows or the confirm and slide animations.
     */
    private static void updateMainMenu()
    {
        // Only on menu 0: each key must match the next entry, and completing the sequence unlocks
        // every slot and shows message 23.
        if (menuId == 0 && pressedKeys != 0)
        {
            if ((pressedKeys & cheatKeys[cheatIndex]) != 0)
            {
                cheatIndex++;
                if (cheatIndex == cheatKeys.length)
                {
                    cheatIndex = 0;
                    cheatUnlocked = true;
                    maxUnlocked = 10;
                    startMessage(4, 23);
                }
            }
            else
            {
                cheatIndex = 0;
            }
        }
        // While fadeArt exists it is drawn once as the backdrop; afterwards the transition panel
        // serves as the backdrop.
        if (fadeArt != null)
        {
            if (frameTick == 0)
            {
                currentGraphics.setColor(0);
                currentGraphics.fillRect(0, 0, 128, 160);
                currentGraphics.setClip(4, 0, 121, 160);
                fadeArt.drawFrame(currentGraphics, 0, 64, 80, 0, 0, 0);
                frameTick++;
            }
        }
        else
        {
            updateTransition();
        }
        // Drawn once per backdrop redraw: soft-key labels and, when there is more than one option,
        // the arrow glyphs lit toward the fade direction.
        if (frameTick == 1)
        {
            setClip(0, 0, 128, 160);
            drawPromptIcons(currentGraphics, menuRows[menuRows.length - 1], menuRows[menuRows.length - 2]);
            if (menuOptionCount > 1 || menuSlideSteps != 0)
            {
                fontSprite.highlight = menuFadeDir > 0 ? 1 : 0;
                fontSprite.drawString(currentGraphics, "b", menuLeftEdge, 130, 10);
                fontSprite.highlight = menuFadeDir < 0 ? 1 : 0;
                fontSprite.drawString(currentGraphics, "a", menuRightEdge, 130, 6);
            }
            frameTick++;
        }
        if (messageId >= 0)
        {
            updateMessageBanner();
            return;
        }
        // With no fade running the label area shows either the current row or, during a slide-in,
        // the saved row's label.
        if (menuFadeSteps == 0)
        {
            if (menuId == 5)
            {
                setClip(0, 121, 128, 18);
            }
            else
            {
                setClip(menuLeftEdge + 2, 121, menuRightEdge - menuLeftEdge - 4, 18);
            }
            // During a confirm the label blinks on odd steps, unless the confirm came from soft
            // key -7 (menuFlip 1).
            fontSprite.highlight = (menuSlideSteps & 1) == 1 && menuSlideSteps > 0 && menuFlip == 0 ? 1 : 0;
            if (menuSlideSteps < -3)
            {
                fontSprite.drawString(currentGraphics, menuLabel(menuSavedCursor), 65, 130, 3);
            }
            else
            {
                fontSprite.drawString(currentGraphics, menuLabel(menuRows[menuCursor] & 0xffff), 65, 130, 3);
            }
            // A soft-key action differs from the current row and fires at once; a selected row
            // matches it and fires only when the confirm count reaches 1; -1 does nothing.
            if (menuSlideSteps == 1 || menuPendingAction != menuRows[menuCursor])
            {
                triggerMenuAction(menuPendingAction);
                menuPendingAction = -1;
            }
            if (menuSlideSteps > 0)
            {
                menuSlideSteps--;
                return;
            }
            if (menuSlideSteps >= 0)
            {
                menuFlip = 0;
                handleMenuInput();
                return;
            }
            frameTick = 0;
            // Slide from -7: the label window closes over steps -6 to -4 (left edge 25, 38, 52)
            // showing the old label, then opens over -3 to -1 (52, 38, 25) with the new one, and 0
            // restores 12 and 116.
            if (menuSlideSteps < -3)
            {
                menuLeftEdge = 12 + 80 * (7 + menuSlideSteps) / 6;
                menuRightEdge = 116 - 80 * (7 + menuSlideSteps) / 6;
            }
            else
            {
                menuLeftEdge = 12 + 80 * -menuSlideSteps / 6;
                menuRightEdge = 116 - 80 * -menuSlideSteps / 6;
            }
            menuSlideSteps++;
            if (menuSlideSteps == 0)
            {
                menuLeftEdge = 12;
                menuRightEdge = 116;
                return;
            }
        }
        else
        {
            // Fade branch: the new label slides in from one side and the old one out the other, 80
            // pixels over 6 frames.
            currentGraphics.setColor(0);
            setClip(24, 121, 80, 18);
            currentGraphics.fillRect(24, 121, 80, 18);
            fontSprite.highlight = 0;
            // With direction 1 and 6 steps left the new label is at x -15 and the old at 65; at 3
            // steps they are at 25 and 105.
            int labelX = 65 - menuFadeDir * 80 * menuFadeSteps / 6;
            fontSprite.drawString(currentGraphics, menuLabel(menuRows[menuCursor] & 0xffff), labelX, 130, 3);
            int previousX = labelX + 80 * menuFadeDir;
            fontSprite.drawString(currentGraphics, menuLabel(menuSavedCursor), previousX, 130, 3);
            menuFadeSteps--;
            if (menuFadeSteps == 0)
            {
                frameTick = 0;
                menuFadeDir = 0;
            }
        }
    }

    /**
     * Sixteen lines at the same y, each narrower and lighter than the last, so the center is
     * brightest: with halfWidth 60 the first is 120 pixels at shade 15 and the last 8 pixels at
     * shade 255.
     */
    private static void drawGradientBar(Graphics g, int centerX, int y, int halfWidth)
    {
        for (int i = 0; i < 16; i++)
        {
            int shade = 15 + (i << 4);
            g.setColor(shade, shade, shade);
            int half = halfWidth - (i * halfWidth >> 4);
            g.drawLine(centerX - half, y, centerX + half - 1, y);
        }
    }

    /**
     * Centers the visible options 12 pixels apart around centerY, with the title and its bar above
     * when the menu has one.
     */
    private static void drawMenuList(Graphics g, int centerX, int centerY)
    {
        setGraphicsClip(g, 0, 0, 128, 160);
        int top = centerY - menuOptionCount * 12 / 2;
        if ((menuRows[0] & 0xffff) != 39)
        {
            top += 10 - 10 * slideOffset;
            fontSprite.highlight = 0;
            fontSprite.drawString(g, menuLabel(menuRows[0] & 0xffff), centerX, top - 20, 17);
            drawGradientBar(g, 65, top - 4, 60);
        }
        top -= 8;
        fontSprite.highlight = 0;
        int i = 1;
        for (int j = 1; j <= menuRows.length - 3; j++)
        {
            int k;
            if (((k = menuRows[j]) & 0x20000) == 0)
            {
                fontSprite.drawString(g, menuLabel(k & 0xffff), centerX, top + i * 12, 17);
                i++;
            }
        }

    }

    /**
     * Redraws the current row's label over the list, blinking every 4 ticks.
     */
    private static void drawMenuCursor(Graphics graphics, int centerX, int centerY)
    {
        if (menuOptionCount <= 0)
        {
            return;
        }
        int contentTop = centerY - menuOptionCount * 12 / 2 - 8;
        if ((menuRows[0] & 0xffff) != 39)
        {
            contentTop += 10 - 10 * slideOffset;
        }
        // The row's screen position counts only the visible rows before it.
        int cursorIndex = menuCursor;
        for (int i = 1; i < menuCursor; i++)
        {
            if ((menuRows[i] & 0x20000) != 0)
            {
                cursorIndex--;
            }
        }
        fontSprite.highlight = menuAnimTick % 8 < 4 ? 1 : 0;
        fontSprite.drawString(graphics, menuLabel(menuRows[menuCursor] & 0xffff), centerX, contentTop + cursorIndex * 12, 17);
        menuAnimTick++;
    }

    /**
     * Picks the label for a row: 19 and 21 show the on or off variant (id or id + 1) of the music
     * and sound settings, and 2 shows text 2 before any slot is unlocked and text 0 after.
     */
    private static String menuLabel(int textId)
    {
        if (textId == 19)
        {
            return getText(0, musicOn ? textId : textId + 1);
        }
        if (textId == 21)
        {
            return getText(0, sfxOn ? textId : textId + 1);
        }
        if (textId == 2)
        {
            return getText(0, maxUnlocked == 0 ? 2 : 0);
        }
        return getText(0, textId);
    }

    /**
     * Reads this frame's keys for the menu: moves the cursor, runs a soft-key action, confirms the
     * current row, or handles bit 0x200000.
     */
    private static void handleMenuInput()
    {
        if (menuOptionCount > 1)
        {
            // 0x1414 is '2', '4', code -1 or code -3 and moves back; 0x2940 is '6', '8', code -2
            // or code -4 and moves forward.
            if ((pressedKeys & 0x1414) != 0)
            {
                playMusic(-2);
                menuSavedCursor = menuRows[menuCursor] & 0xffff;
                // Steps backward skipping hidden rows, wrapping from row 1 to the last option row.
                do
                {
                    menuCursor--;
                    if (menuCursor <= 0)
                    {
                        menuCursor = menuRows.length - 3;
                    }
                }
                while ((menuRows[menuCursor] & 0x20000) != 0);
                menuAnimTick = 0;
                frameTick = 0;
                menuFadeSteps = 6;
                menuFadeDir = 1;
            }
            else if ((pressedKeys & 0x2940) != 0)
            {
                playMusic(-2);
                menuSavedCursor = menuRows[menuCursor] & 0xffff;
                do
                {
                    menuCursor++;
                    if (menuCursor > menuRows.length - 3)
                    {
                        menuCursor = 1;
                    }
                }
                while ((menuRows[menuCursor] & 0x20000) != 0);
                menuAnimTick = 0;
                frameTick = 0;
                menuFadeSteps = 6;
                menuFadeDir = -1;
            }
        }
        // Code -7 runs the row at length-2 and code -6 the row at length-1, unless it is 39; in a
        // single-option menu they act at once.
        if ((pressedKeys & 0x10000) != 0)
        {
            if (menuRows[menuRows.length - 2] != 39)
            {
                menuPendingAction = menuRows[menuRows.length - 2];
                menuSlideSteps = 3;
                menuFlip = 1;
                if (menuOptionCount == 1)
                {
                    triggerMenuAction(menuPendingAction);
                    return;
                }
            }
        }
        else if ((pressedKeys & 0x8000) != 0)
        {
            if (menuRows[menuRows.length - 1] != 39)
            {
                menuPendingAction = menuRows[menuRows.length - 1];
                menuSlideSteps = 3;
                if (menuOptionCount == 1)
                {
                    triggerMenuAction(menuPendingAction);
                    return;
                }
            }
        }
        else if ((pressedKeys & 0x4020) != 0)
        {
            // '5' or code -5 confirms the current row with a 3-frame blink in menus with more than
            // one option.
            if (menuOptionCount > 1)
            {
                menuPendingAction = menuRows[menuCursor];
                menuSlideSteps = 3;
                return;
            }
        }
        else if ((pressedKeys & 0x200000) != 0)
        {
            // Bit 0x200000 opens the quit prompt from the main menu; elsewhere it runs action 29.
            if (screenState == 5)
            {
                triggerMenuAction(7);
                return;
            }
            triggerMenuAction(29);
        }
    }

    /**
     * Runs a menu action by its low 16 bits: opening menus and text pages, starting slots,
     * toggling sound, resuming, restarting, going back, and quitting.
     */
    private static void triggerMenuAction(int action)
    {
        int menuAction;
        switch (menuAction = action & 0xffff)
        {
        // Continue starts lastLevel's slot through the slot actions 8 to 18.
        case 1:
            triggerMenuAction(8 + lastLevel);
            return;
        // Before anything is unlocked, new game starts slot 0 directly instead of opening level
        // select.
        case 2:
            if (maxUnlocked == 0)
            {
                triggerMenuAction(8);
                return;
            }
            openSubMenu(1);
            return;
        case 3:
            openSubMenu(2);
            return;
        // Screen 12 has no case in paintScreen.
        case 4:
            pushMenuState();
            screenState = 12;
            return;
        // Text pages: 5 pages from text 25 of table 1, or 8 pages from text 30, whose first page
        // receives the version.
        case 5:
            startTextPage(25, 5);
            return;
        case 6:
            startTextPage(30, 8);
            return;
        // Menu 4 has row 26 and soft-key actions 28 (back) and 27 (quit).
        case 7:
            openSubMenu(4);
            return;
        // Starts slot action - 8 from scratch: loadedSlot -1 drops any checkpoint, and the loader
        // takes over from its first step.
        case 8:
        case 9:
        case 10:
        case 11:
        case 12:
        case 13:
        case 14:
        case 15:
        case 16:
        case 17:
        case 18:
            pushMenuState();
            selectedSlot = menuAction - 8;
            loadedSlot = -1;
            screenState = 6;
            loadProgress = 0;
            frameTick = 0;
            newGameFlag = true;
            break;
        // Turning music on while on the main menu restarts sound 0 at once.
        case 19:
            musicOn = !musicOn;
            if (!musicOn)
            {
                stopMusic();
            }
            else if (screenState == 5)
            {
                playMusic(0);
            }
            frameTick = 0;
            return;
        // The sound setting is saved immediately; turning it off also clears any hint.
        case 21:
            sfxOn = !sfxOn;
            loadSaveRecord(true);
            frameTick = 0;
            if (!sfxOn)
            {
                clearHint();
                return;
            }
            break;
        // Resume: the two-frame lock keeps the confirm key from reaching gameplay, and redrawFlags
        // -1 repaints the whole HUD.
        case 23:
            setInputLock(2);
            popMenuState();
            redrawFlags = -1;
            currentGraphics.setColor(0);
            currentGraphics.fillRect(0, 0, 4, BaseMetrics.pixelHeight);
            currentGraphics.fillRect(125, 0, 125, BaseMetrics.pixelHeight);
            return;
        // Restart: reloads the level's objects and re-enters it, keeping the checkpoint when it
        // belongs to this slot.
        case 24:
            popMenuState();
            startLevel(11);
            return;
        // Menu 6 has row 29 and soft-key actions 31 (back) and 30 (to the main menu).
        case 25:
            openSubMenu(6);
            return;
        case 27:
            screenState = 0;
            return;
        // In the pause menu "back" resumes play; elsewhere it falls through to the back-with-slide
        // actions.
        case 35:
            if (screenState == 9)
            {
                triggerMenuAction(23);
                return;
            }
            // fall through
        case 28:
        // Back: returns to the previous menu with the slide-in animation.
        case 31:
            menuSavedCursor = menuRows[menuCursor] & 0xffff;
            popMenuState();
            frameTick = -1;
            menuSlideSteps = -7;
            return;
        // The sound prompt's answer sets music on (33) or off (34) before going to the main menu.
        case 33:
        case 34:
            musicOn = menuAction == 33;
            // fall through
        case 30:
            returnToMainMenu();
            return;
        // Runs the current row's action, as a soft key for "select".
        case 36:
            if (menuOptionCount > 0)
            {
                triggerMenuAction(menuRows[menuCursor]);
                return;
            }
            break;
        default:
            break;
        }
    }

    /**
     * Resets the stack and pushes main menu 0, then runs the loader in menu mode; it ends with
     * startLevel(16) and startLevel(32), and the transition then pops back to this saved state.
     */
    private static void returnToMainMenu()
    {
        setInputLock(10);
        resetMenuStack();
        screenState = 5;
        // Must run before openMenu so the continue row's hide bit is already set.
        updateMenuAccess();
        openMenu(0, 1);
        pushMenuState();
        screenState = 6;
        loadProgress = 0;
        frameTick = 0;
        newGameFlag = false;
    }

    /**
     * Hides the continue row (menu 0, row 1) while lastLevel is negative and shows it otherwise.
     */
    private static void updateMenuAccess()
    {
        if (lastLevel < 0)
        {
            menuTable[0][1] |= 0x20000;
            return;
        }
        menuTable[0][1] &= ~0x20000;
    }

    /**
     * Saves the screen, menu and cursor so popMenuState can restore them; the stack holds at most
     * 8 entries.
     */
    private static void pushMenuState()
    {
        stackTop++;
        stateStack[stackTop] = screenState;
        menuStack[stackTop] = menuId;
        cursorStack[stackTop] = menuCursor;
        menuCursor = 1;
        frameTick = 0;
    }

    /**
     * Reopens the saved menu through openMenu so the hide bits and option count are recomputed.
     */
    private static void popMenuState()
    {
        screenState = stateStack[stackTop];
        openMenu(menuStack[stackTop], cursorStack[stackTop]);
        stackTop--;
        frameTick = 0;
    }

    private static void resetMenuStack()
    {
        stackTop = -1;
        frameTick = 0;
    }

    /**
     * Loading screen: the frame is drawn when frameTick is 0 or less, then one loading step runs
     * per frame as loadProgress counts from 0 to 16.
     */
    private static void updateLoadScreen()
    {
        if (frameTick <= 0)
        {
            setClip(0, 0, 128, 160);
            currentGraphics.setColor(0);
            currentGraphics.fillRect(0, 0, 128, 160);
            if (fadeArt != null)
            {
                currentGraphics.setColor(0);
                currentGraphics.fillRect(0, 0, 128, 160);
                currentGraphics.setClip(4, 0, 121, 160);
                fadeArt.drawFrame(currentGraphics, 0, 64, 80, 0, 0, 0);
            }
            else if (newGameFlag)
            {
                fontSprite.highlight = 0;
                fontSprite.drawStringCentered(currentGraphics, getText(1, 38 + selectedSlot), 64, 65, 3);
            }
            else
            {
                drawPanelBorders(79, 82);
            }
            currentGraphics.setColor(4337419);
            currentGraphics.drawRect(32, 145, 64, 7);
            currentGraphics.drawRect(34, 147, 60, 3);
            frameTick = 1;
        }
        fontSprite.highlight = 0;
        fontSprite.drawString(currentGraphics, getText(1, 20), 64, 143, 33);
        // The bar fills 59 pixels over 16 steps: step 8 gives 29.
        int barWidth = 59 * loadProgress / 16;
        currentGraphics.setColor(9204786);
        currentGraphics.fillRect(35, 148, barWidth, 2);
        // one loading step per frame
        if (loadProgress != 0)
        {
            // Step 1 stops sound and, when a level is starting, records it as the continue slot
            // and saves.
            if (loadProgress == 1)
            {
                stopMusic();
                if (newGameFlag)
                {
                    lastLevel = selectedSlot;
                    loadSaveRecord(true);
                }
                System.gc();
            }
            else if (loadProgress == 2)
            {
                // Step 2 releases the old level.
                unloadLevel();
            }
            else if (loadProgress >= 3 && loadProgress <= 7)
            {
                // Steps 3 to 7 load the kept sprites, only before the first transition has run.
                if (!unlockCheckPassed)
                {
                    loadSpriteGroup(loadProgress - 3);
                }
            }
            else if (loadProgress >= 8 && loadProgress <= 14)
            {
                handleLoadStep(selectedSlot, loadProgress);
            }
            else
            {
                // Step 16 ends loading: level intro screen for a new level, otherwise the menu
                // transition.
                if (loadProgress != 15)
                {
                    if (newGameFlag)
                    {
                        setInputLock(5);
                        frameTick = 0;
                        screenState = 7;
                    }
                    else
                    {
                        startLevel(32);
                    }
                    System.gc();
                    return;
                }
                // Step 15 prepares stars for variant 2, then loads all objects for a level or only
                // the menu backdrop's objects.
                if (stageVariant == 2)
                {
                    initStars();
                }
                if (newGameFlag)
                {
                    startLevel(2);
                }
                else
                {
                    startLevel(16);
                }
            }
        }
        loadProgress++;
    }

    /**
     * Shows the level title, a blinking prompt every 8 frames and waits for any key to enter
     * gameplay.
     */
    private static void updateLevelIntro()
    {
        if (frameTick == 0)
        {
            setClip(0, 0, 128, 160);
            currentGraphics.setColor(0);
            currentGraphics.fillRect(0, 0, 128, 160);
            fontSprite.highlight = 0;
            fontSprite.drawString(currentGraphics, getText(1, 7 + selectedSlot), 64, 87, 33);
            // Levels 2 and 4 show no subtitle.
            if (levelIndex != 2 && levelIndex != 4)
            {
                fontSprite.drawString(currentGraphics, getText(0, 8 + selectedSlot), 64, 77, 33);
            }
        }
        if (frameTick % 16 == 0)
        {
            currentGraphics.setColor(0);
            currentGraphics.fillRect(0, 148, 128, 160);
        }
        else if (frameTick % 16 == 8)
        {
            fontSprite.highlight = 1;
            fontSprite.drawStringCentered(currentGraphics, getText(1, 22), 64, 158, 33);
        }
        frameTick++;
        if (pressedKeys != 0)
        {
            currentGraphics.setColor(0);
            currentGraphics.fillRect(0, 0, 4, BaseMetrics.pixelHeight);
            currentGraphics.fillRect(125, 0, 125, BaseMetrics.pixelHeight);
            startLevel(8);
        }
    }

    /**
     * Opens a paged text screen of pageNum pages starting at text textId of table 1; the caller's
     * screen is pushed so closing returns to it.
     */
    private static void startTextPage(int textId, int pageNum)
    {
        pushMenuState();
        pageTextId = textId;
        pageCount = pageNum;
        pageIndex = 0;
        screenState = 11;
    }

    /**
     * Draws the current page once per change and pages with the keys; leaving either end, or
     * pressing code -7, returns to the saved screen.
     */
    private static void updateTextPage()
    {
        if (frameTick <= 0)
        {
            setClip(0, 0, 128, 160);
            currentGraphics.setColor(-16777216);
            currentGraphics.fillRect(0, 0, 128, 160);
            fontSprite.highlight = 0;
            String s = getText(1, pageTextId + pageIndex);
            // The first page of the text starting at 30 has its '*' replaced by the MIDlet-Version
            // property.
            if (pageTextId == 30 && pageIndex == 0)
            {
                // '*' marks where the version number goes
                int starIndex = s.indexOf("*");
                s = (new StringBuffer()).append(s.substring(0, starIndex)).append(appVersion).append(s.substring(starIndex + 1)).toString();
            }
            fontSprite.drawStringCentered(currentGraphics, s, 64, 80, 3);
            drawPromptIcons(currentGraphics, 37, 38);
            frameTick = 1;
        }
        // '4' or code -3 pages back; before the first page it leaves.
        if ((pressedKeys & 0x1010) != 0)
        {
            playMusic(-2);
            frameTick = 0;
            pageIndex--;
            if (pageIndex < 0)
            {
                popMenuState();
                frameTick = -1;
                return;
            }
        }
        else if ((pressedKeys & 0xa040) != 0)
        {
            // 0xa040 is '6', code -4 or code -6 and pages forward; past the last page it leaves.
            playMusic(-2);
            pageIndex++;
            frameTick = 0;
            if (pageIndex >= pageCount)
            {
                popMenuState();
                frameTick = -1;
                return;
            }
        }
        else if ((pressedKeys & 0x10000) != 0)
        {
            frameTick = 0;
            pageIndex = 0;
            popMenuState();
            frameTick = -1;
        }
    }

    /**
     * Switches to the transition screen and runs looping script 0 as its moving backdrop.
     */
    private static void startTransition(boolean kind)
    {
        screenState = 4;
        transitionStep = 0;
        // Kind 1 starts with a full redraw (frameTick 0); kind 2 starts at 1 and clears only
        // around the closing panel itself.
        if (kind)
        {
            transitionKind = 1;
            frameTick = 0;
        }
        else
        {
            transitionKind = 2;
            frameTick = 1;
        }
        startCutscene(0, true);
    }

    /**
     * Draws the panel's top and bottom rules at the given y values.
     */
    private static void drawPanelBorders(int topY, int bottomY)
    {
        currentGraphics.setColor(2630173);
        currentGraphics.fillRect(4, topY - 1, 121, 3);
        currentGraphics.fillRect(4, bottomY - 1, 121, 3);
        currentGraphics.setColor(3878952);
        currentGraphics.drawLine(4, topY, 124, topY);
        currentGraphics.drawLine(4, bottomY, 124, bottomY);
    }

    /**
     * Draws the panel transition: kind 0 a static closed panel, kind 2 closes it over 10 steps and
     * switches to kind 1, kind 1 runs the cutscene and opens it from step 11, kind 3 keeps the
     * opened panel as the menu backdrop.
     */
    private static void updateTransition()
    {
        SpriteSheet spritesheet;
        boolean hasPanelArt = (spritesheet = sprites[28]) != null;
        // frameTick 0 or below clears the screen and redraws the fade art if it still exists.
        if (frameTick <= 0)
        {
            currentGraphics.setColor(0);
            currentGraphics.fillRect(0, 0, 128, 160);
            if (fadeArt != null)
            {
                currentGraphics.setClip(4, 0, 121, 160);
                fadeArt.drawFrame(currentGraphics, 0, 64, 80, 0, 0, 0);
            }
        }
        switch (transitionKind)
        {
        case 0:
            frameTick = 1;
            drawPanelBorders(79, 82);
            if (hasPanelArt)
            {
                spritesheet.drawFrame(currentGraphics, 0, 64, 82, 0, 0, 0);
                spritesheet.drawFrame(currentGraphics, 1, 64, 123, 0, 0, 0);
            }
            break;

        case 1:
        case 3:
            // Kind 1 holds closed at 79 and 82 until step 11, then opens 5 pixels per side for 6
            // steps to 49 and 112.
            if (transitionStep == 0)
            {
                transitionTop = 79;
                transitionBottom = 82;
            }
            else if (transitionStep >= 11 && transitionStep <= 16)
            {
                transitionTop -= 5;
                transitionBottom += 5;
            }
            updateCutscene();
            renderWorld();
            if (frameTick <= 0)
            {
                setClip(0, 0, 128, 160);
                drawPanelBorders(transitionTop, transitionBottom);
                if (hasPanelArt)
                {
                    spritesheet.drawFrame(currentGraphics, 1, 64, transitionBottom + 43, 0, 0, 0);
                }
                frameTick = 1;
            }
            if (hasPanelArt)
            {
                spritesheet.drawFrame(currentGraphics, 0, 64, transitionTop + 2, 0, 0, 0);
            }
            break;

        // Kind 2 starts open at 29 and 132 and closes 5 pixels per side for 10 steps to 79 and 82,
        // where kind 1 begins.
        case 2:
            frameTick = 1;
            if (transitionStep == 0)
            {
                transitionTop = 29;
                transitionBottom = 132;
            }
            else if (transitionStep >= 1 && transitionStep <= 10)
            {
                transitionTop += 5;
                transitionBottom -= 5;
            }
            setClip(0, 0, 128, 160);
            currentGraphics.setColor(0);
            currentGraphics.fillRect(0, 0, 128, transitionTop - 1);
            currentGraphics.fillRect(0, transitionBottom + 1, 128, 160 - transitionBottom - 1);
            drawPanelBorders(transitionTop, transitionBottom);
            if (hasPanelArt)
            {
                spritesheet.drawFrame(currentGraphics, 1, 64, transitionBottom + 43, 0, 0, 0);
                spritesheet.drawFrame(currentGraphics, 0, 64, transitionTop + 2, 0, 0, 0);
            }
            transitionStep++;
            if (transitionStep >= 11)
            {
                fadeArt = null;
                startTransition(true);
            }
            break;

        default:
            break;
        }
        // Kind 1 redraws fully every step; at step 17 it becomes kind 3 and pops back to the saved
        // menu.
        if (transitionKind == 1)
        {
            frameTick = 0;
            transitionStep++;
            if (transitionStep >= 17)
            {
                transitionKind = 3;
                popMenuState();
            }
        }
    }

    /**
     * Draws an intro page from table 2; page 2 also shows the backdrop art with texts 2 and 3
     * below it.
     */
    private static void drawIntroText()
    {
        currentGraphics.setColor(-16777216);
        currentGraphics.fillRect(0, 0, 128, 160);
        fontSprite.highlight = 0;
        if (pageIndex == 2)
        {
            if (menuBackdrop != null)
            {
                menuBackdrop.drawFrame(currentGraphics, 0, 64, 35, 0, 0, 0);
            }
            fontSprite.drawStringCentered(currentGraphics, getText(2, pageIndex), 64, 122, 17);
            fontSprite.drawStringCentered(currentGraphics, getText(2, pageIndex + 1), 64, 105, 17);
            return;
        }
        fontSprite.drawStringCentered(currentGraphics, getText(2, pageIndex), 64, 80, 3);
    }

    /**
     * Fills the curtain insets: for layer i and row k each end gets a random 0..49 plus 20 * i
     * plus (k - 10) squared, so middle rows reach furthest and each layer is narrower.
     */
    private static void initBackdropSeeds()
    {
        int backdropSeedIndex = 0;
        for (int i = 0; i < 8; i++)
        {
            for (int k = 0; k < 20; k++)
            {
                int distance = k - 10;
                if (distance < 0)
                {
                    distance = -distance;
                }
                int curve = distance * distance;
                // For example layer 0, row 0 gives 100 plus the random part, row 10 only the
                // random part.
                backdropSeeds[backdropSeedIndex++] = Math.abs(random.nextInt() % 50) + i * 20 + curve;
                backdropSeeds[backdropSeedIndex++] = Math.abs(random.nextInt() % 50) + i * 20 + curve;
            }

        }

    }

    /**
     * Draws layerCount layers of 20 horizontal lines from y 70, each line widened by spread * 10
     * on both sides; a line whose ends cross is skipped.
     */
    private static void drawCurtain(int layerCount, int spread)
    {
        int seedIndex = 0;
        for (int layer = 0; layer < layerCount; layer++)
        {
            currentGraphics.setColor(curtainColors[layer]);
            for (int row = 0; row < 20; row++)
            {
                int startX = backdropSeeds[seedIndex++] - spread * 10;
                int endX = 128 - backdropSeeds[seedIndex++] + spread * 10;
                if (startX < endX)
                {
                    currentGraphics.drawLine(startX, 70 + row, endX, 70 + row);
                }
            }

        }

    }

    /**
     * Curtain intro by introStep: clear the screen at the start and at step 10, grow layers 2 to 8
     * with narrowing spread over steps 11 to 14, redraw up to 8 layers with widening spread over
     * 15 to 18, then show the title art.
     */
    private static void updateIntroCurtain()
    {
        if (introStep == 10 || frameTick == 0)
        {
            currentGraphics.setColor(0);
            currentGraphics.fillRect(0, 0, 128, 160);
            frameTick++;
        }
        if (introStep == 10)
        {
            initBackdropSeeds();
        }
        if (introStep >= 11 && introStep <= 19)
        {
            currentGraphics.setColor(0);
            currentGraphics.fillRect(0, 60, 128, 40);
        }
        // Layer counts 2, 4, 6, 8 give spread 14, 10, 6, 2.
        if (introStep >= 11 && introStep <= 14)
        {
            int layers = (introStep - 10) * 2;
            drawCurtain(layers, 2 * (9 - layers));
        }
        if (introStep >= 15 && introStep <= 18)
        {
            int layers = (introStep - 14) * 2;
            drawCurtain(layers, layers);
        }
        if (introStep >= 19 && titleArt != null)
        {
            titleArt.drawFrame(currentGraphics, 0, 64, 80, 0, 0, 0);
        }
    }

    private static void setGraphicsClip(Graphics p_gp, int p_x, int p_y, int p_width, int p_height)
    {
        p_gp.setClip(p_x, p_y, p_width, p_height);
    }

    private static void setClip(int p_x, int p_y, int p_width, int p_height)
    {
        currentGraphics.setClip(p_x, p_y, p_width, p_height);
    }

    private static void setMapClip(int p_x, int p_y, int p_width, int p_height)
    {
        mapGraphics.setClip(p_x, p_y, p_width, p_height);
    }

    /**
     * Clears all key state so keys held now do not count as presses once the lock ends.
     */
    public static void setInputLock(int lockFrames)
    {
        inputLock = lockFrames;
        prevKeys = 0;
        pressedKeys = 0;
        heldKeys = 0;
    }

    /**
     * Records a key press, ignored while input is locked, and tracks double taps in the two
     * side-key groups.
     */
    public final void keyPressed(int p_key)
    {
        if (inputLock > 0)
        {
            return;
        }
        // Replaces rather than adds, so only the most recent key counts as held.
        heldKeys = mapKeyCode(p_key);
        // detect double taps on left and right
        if ((heldKeys & 0x1010) != 0)
        {
            long t = System.currentTimeMillis();
            // A second tap within 500 ms moves from 3 to 4; any other tap restarts at 3.
            if (tapState == 3 && t - lastTapTime < 500L)
            {
                tapState = 4;
                lastTapTime = 0L;
            }
            else
            {
                tapState = 3;
                lastTapTime = t;
            }
        }
        if ((heldKeys & 0x2040) != 0)
        {
            long t = System.currentTimeMillis();
            if (tapState == 5 && t - lastTapTime < 500L)
            {
                tapState = 6;
                lastTapTime = 0L;
                return;
            }
            tapState = 5;
            lastTapTime = t;
        }
    }

    public final void keyRepeated(int p_key)
    {
        if (inputLock > 0)
        {
            return;
        }
        heldKeys = mapKeyCode(p_key);
    }

    /**
     * A key the frame already saw as held is cleared now; one it never saw stays held for one
     * frame and is cleared afterwards by paintScreen.
     */
    public final void keyReleased(int p_key)
    {
        int _key = mapKeyCode(p_key);
        if ((prevKeys & _key) != 0)
        {
            heldKeys &= ~_key;
            return;
        }
        releasedKeys |= _key;
    }

    /**
     * Maps digits 0 to 9 to bits 0 to 9, codes -1 to -7 to bits 10 to 16, '#' to 0x80000 and '*'
     * to 0x40000; any other key gives 0.
     */
    private static int mapKeyCode(int p_key)
    {
        switch (p_key)
        {
        case 48: // '0'
            return 0x00000001;

        case 49: // '1'
            return 0x00000002;

        case 50: // '2'
            return 0x00000004;

        case 51: // '3'
            return 0x00000008;

        case 52: // '4'
            return 0x00000010;

        case 53: // '5'
            return 0x00000020;

        case 54: // '6'
            return 0x00000040;

        case 55: // '7'
            return 0x00000080;

        case 56: // '8'
            return 0x00000100;

        case 57: // '9'
            return 0x00000200;

        case -1:
            return 0x00000400;

        case -2:
            return 0x00000800;

        case -3:
            return 0x00001000;

        case -4:
            return 0x00002000;

        case -5:
            return 0x00004000;

        case -6:
            return 0x00008000;

        case -7:
            return 0x00010000;

        case 35: // '#'
            return 0x00080000;

        case 42: // '*'
            return 0x00040000;
        }
        return 0;
    }

    /**
     * Stores a string table: with an offset resource the first two bytes are a count and the rest
     * are little-endian end offsets; without one, each string ends at a zero byte and its end
     * offset is the byte after it.
     */
    private static void loadTextTable(int resourceId, byte buffer[], byte offsets[])
    {
        textData[resourceId] = buffer;
        if (offsets != null)
        {
            int numEntries = offsets[0] & 0xff | (offsets[1] & 0xff) << 8;
            textOffsets[resourceId] = new short[numEntries];
            int pos = 2;
            for (int j = 0; j < numEntries; j++)
            {
                textOffsets[resourceId][j] = (short) ((offsets[pos++] & 0xff) + ((offsets[pos++] & 0xff) << 8));
            }

        }
        else
        {
            // strings are zero terminated; each entry stores the end offset
            int nullCount = 0;
            // Two passes: count the zero bytes to size the array, then store each end offset.
            for (int i = 0; i < textData[resourceId].length; i++)
            {
                if (textData[resourceId][i] == 0)
                {
                    nullCount++;
                }
            }

            textOffsets[resourceId] = new short[nullCount];
            int index = 0;
            for (int i = 0; i < textData[resourceId].length; i++)
            {
                if (textData[resourceId][i] == 0)
                {
                    textOffsets[resourceId][index++] = (short) (i + 1);
                }
            }

        }
    }

    private static void releaseTextTable(int resourceId)
    {
        textOffsets[resourceId] = null;
        textData[resourceId] = null;
    }

    /**
     * Returns string index of a table, or "" when out of range or empty; the start is the previous
     * string's end offset.
     */
    private static String getText(int resourceId, int index)
    {
        if (index < 0 || index >= textOffsets[resourceId].length)
        {
            return "";
        }
        // For "AB\0C\0" the offsets are 3 and 5; index 1 starts at 3 with length 5 - 3 - 1 = 1,
        // giving "C".
        int start = (index == 0 ? 0 : textOffsets[resourceId][index - 1] & 0xffff);
        int length = (textOffsets[resourceId][index] & 0xffff) - start - 1;
        if (length == 0)
        {
            return "";
        }
        else
        {
            return new String(textData[resourceId], start, length);
        }
    }

    /**
     * Saves or loads three bytes (maxUnlocked, lastLevel, sfxOn) in the first record of store
     * "KK"; with no record, loading sets defaults 0, -1 and true. Errors are swallowed and the
     * store is closed either way.
     */
    private static void loadSaveRecord(boolean save)
    {
        RecordStore recordStore = null;
        try
        {
            recordStore = RecordStore.openRecordStore("KK", true);
            RecordEnumeration records = recordStore.enumerateRecords(null, null, false);
            if (save)
            {
                byte data[] = new byte[3];
                data[0] = (byte) maxUnlocked;
                data[1] = (byte) lastLevel;
                data[2] = (byte) (sfxOn ? 1 : 0);
                // An existing record is overwritten, so the store never holds more than one.
                if (records.hasNextElement())
                {
                    recordStore.setRecord(records.nextRecordId(), data, 0, data.length);
                }
                else
                {
                    recordStore.addRecord(data, 0, data.length);
                }
            }
            else if (records.hasNextElement())
            {
                byte data[] = recordStore.getRecord(records.nextRecordId());
                maxUnlocked = data[0];
                lastLevel = data[1];
                sfxOn = data[2] != 0;
            }
            else
            {
                maxUnlocked = 0;
                lastLevel = -1;
                sfxOn = true;
            }
            records.destroy();
        }
        catch (Exception recordstoreexception) { }
        try
        {
            if (recordStore != null)
            {
                recordStore.closeRecordStore();
            }
        }
        catch (Exception e) { }
        System.gc();
    }

    /**
     * Reads a signed 16-bit little-endian value: bytes 0xFF, 0x7F give 32767 and 0x00, 0x80 give
     * -32768.
     */
    public static short readShortAt(byte data[], int pos)
    {
        return (short) (data[pos++] & 0xff | (data[pos] & 0xff) << 8);
    }

    /**
     * Reads a 32-bit little-endian value.
     */
    public static int readIntAt(byte data[], int pos)
    {
        return data[pos++] & 0xff | (data[pos++] & 0xff) << 8 | (data[pos++] & 0xff) << 16 | (data[pos] & 0xff) << 24;
    }

    // resource helpers
    private static void openResourceFile(String path, boolean loadAll)
    {
        // Opens a pack whose header is a 2-byte count and that many 4-byte little-endian offsets;
        // entry i runs to offsets[i + 1], so the last offset only marks the end and count - 1
        // entries are readable.
        closeResourceStream();
        resourcePath = path;
        try
        {
            resourceStream = "a".getClass().getResourceAsStream(path);
            resourceCount = resourceStream.read() & 0xff;
            resourceCount += (resourceStream.read() & 0xff) << 8;
            resourceOffsets = new int[resourceCount];
            for (int i = 0; i < resourceCount; i++)
            {
                resourceOffsets[i] = resourceStream.read() & 0xff;
                resourceOffsets[i] += (resourceStream.read() & 0xff) << 8;
                resourceOffsets[i] += (resourceStream.read() & 0xff) << 16;
                resourceOffsets[i] += (resourceStream.read() & 0xff) << 24;
            }

            // loadAll reads every entry into the cache in order and closes the stream; otherwise
            // the stream stays open for forward reads by readResource.
            if (loadAll)
            {
                resourceCache = new byte[resourceCount][];
                // Entries are read back to back from just after the header, so offsets[0] is taken
                // as the start of the data.
                for (int i = 0; i < resourceCount - 1; i++)
                {
                    int size = resourceOffsets[i + 1] - resourceOffsets[i];
                    if (size > 0)
                    {
                        resourceCache[i] = new byte[size];
                        new DataInputStream(resourceStream).readFully(resourceCache[i]);
                    }
                }

                resourceStream.close();
                resourceStream = null;
                System.gc();
            }
            else
            {
                resourceReadIndex = 0;
            }
        }
        catch (Exception exception) { }
        System.gc();
    }

    /**
     * Closes any stream and forgets the open pack, including the cache.
     */
    private static void closeResourceStream()
    {
        if (resourceStream != null)
        {
            try
            {
                resourceStream.close();
                resourceStream = null;
            }
            catch (Exception exception) { }
        }
        resourcePath = null;
        resourceOffsets = null;
        resourceCache = null;
        resourceCount = 0;
        System.gc();
    }

    /**
     * Frees one cache slot; ignored for bad ids or when the pack is streamed.
     */
    private static void discardCachedResource(int resourceId)
    {
        if (resourceId >= 0 && resourceId < resourceCount - 1 && resourceCache != null)
        {
            resourceCache[resourceId] = null;
        }
    }

    /**
     * Returns the bytes of one entry of the open pack, optionally passed through
     * SpriteSheet.decode; null for a bad index, an empty entry, or a streamed entry already
     * passed.
     */
    private static byte[] readResource(int resourceIndex, boolean decodeSprite)
    {
        byte data[] = null;
        if (resourceIndex < 0 || resourceIndex >= resourceCount - 1)
        {
            return null;
        }
        // Size comes from consecutive offsets; a zero size returns null.
        int size = resourceOffsets[resourceIndex + 1] - resourceOffsets[resourceIndex];
        if (size == 0)
        {
            return null;
        }
        if (resourceCache == null)
        {
            // streamed files can only be read forward
            try
            {
                // A streamed pack cannot go back, so an entry before the read position gives null.
                if (resourceIndex < resourceReadIndex)
                {
                    return null;
                }
                // Skips from the first unread entry to this one: read index 2, wanting 5, skips
                // offsets[5] - offsets[2] bytes.
                int skip = resourceOffsets[resourceIndex] - resourceOffsets[resourceReadIndex];
                if (skip > 0)
                {
                    DataInputStream in = new DataInputStream(resourceStream);
                    // skipBytes can stop short: a byte read then moves on, or ends the stream.
                    while ((skip -= in.skipBytes(skip)) > 0)
                    {
                        in.readByte();
                        skip--;
                    }
                }
                data = new byte[size];
                new DataInputStream(resourceStream).readFully(data);
                resourceReadIndex = resourceIndex + 1;
            }
            catch (Exception exception) { }
            System.gc();
        }
        else
        {
            data = resourceCache[resourceIndex];
        }
        // The decoded data replaces the cached bytes, so a later read of a cached entry returns
        // decoded data and must not decode again.
        if (decodeSprite)
        {
            data = SpriteSheet.decode(data);
            if (resourceCache != null)
            {
                resourceCache[resourceIndex] = data;
                System.gc();
            }
        }
        return data;
    }

    /**
     * Low nibble of the sound's first table byte: 0 none, 2 wav, otherwise midi.
     */
    private static int getMusicType(int index)
    {
        return soundTable[(index << 1) + 0] & 0xf;
    }

    /**
     * Priority byte used by playMusic; a higher value cannot interrupt a playing sound.
     */
    private static int getMusicPriority(int index)
    {
        return soundTable[(index << 1) + 1];
    }

    /**
     * Reads all 28 sound entries once per run into reusable in-memory streams; missing entries
     * stay null.
     */
    private static void loadMusicStreams()
    {
        if (musicLoaded)
        {
            return;
        }
        musicLoaded = true;
        byte musicData[][] = new byte[28][];
        openResourceFile("/m", false);
        for (int i = 0; i < 28; i++)
        {
            musicData[i] = readResource(0 + i, false);
        }

        closeResourceStream();
        soundStreams = new ByteArrayInputStream[28];
        for (int i = 0; i < 28; i++)
        {
            try
            {
                if (musicData[i] == null)
                {
                    soundStreams[i] = null;
                }
                else
                {
                    soundStreams[i] = new ByteArrayInputStream(musicData[i]);
                }
            }
            catch (Exception exception) { }
            System.gc();
        }

    }

    private static boolean isMusicPlaying()
    {
        if (musicIndex < 0)
        {
            return false;
        }
        if (getMusicType(musicIndex) == 0)
        {
            return false;
        }
        if (musicPlayer != null)
        {
            try
            {
                // 400 is Player.STARTED, so only a sound that is actually running counts.
                if (musicPlayer.getState() == 400)
                {
                    return true;
                }
            }
            catch (Exception exception) { }
        }
        return false;
    }

    /**
     * Plays sound index when music is on: -1 and other negative values do nothing, type 0 entries
     * are silent, and a sound whose priority value is above the playing one's is refused.
     */
    public static void playMusic(int index)
    {
        if (index == -1)
        {
            return;
        }

        if (!musicOn || index < 0)
        {
            return;
        }
        int type = getMusicType(index);
        if (type == 0)
        {
            return;
        }
        // a playing sound is not interrupted by one of higher priority value
        if (isMusicPlaying() && musicIndex >= 0 && getMusicPriority(index) > getMusicPriority(musicIndex))
        {
            return;
        }
        // The previous player is closed before a new one is made, so at most one plays.
        stopMusic();
        try
        {
            // The stored stream is reused, so it is rewound to the start first.
            soundStreams[index].reset();
            // Type 2 plays as wav, any other nonzero type as midi; volume is set to 100, and any
            // failure leaves no sound recorded as playing.
            musicPlayer = Manager.createPlayer(soundStreams[index], type == 2 ? "audio/x-wav" : "audio/midi");
            musicPlayer.realize();
            musicPlayer.prefetch();
            ((VolumeControl) musicPlayer.getControl("VolumeControl")).setLevel(100);
            musicPlayer.start();
            musicIndex = index;
        }
        catch (Exception exception)
        {
            // Set first, so that stopMusic closes the player made here.
            musicIndex = index;
            stopMusic();
            musicIndex = -1;
        }
    }

    /**
     * Closes the current player and clears musicIndex; with no sound recorded, or a type 0 entry,
     * it returns without closing anything.
     */
    private static void stopMusic()
    {
        if (musicIndex < 0)
        {
            return;
        }
        if (getMusicType(musicIndex) == 0)
        {
            return;
        }
        try
        {
            if (musicPlayer != null)
            {
                musicPlayer.close();
                musicPlayer = null;
            }
        }
        catch (Exception exception) { }
        musicIndex = -1;
    }

}
