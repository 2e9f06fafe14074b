/*
 * Runs the whole game on one Canvas. The constructor starts a thread that loads the packed
 * resource files and plays the splash and intro pages through runFrames. It then enters
 * runMainLoop, which repaints at most once per 83 ms until gameState becomes 0. Each paint goes
 * through renderState, which turns the held key mask into newly pressed bits and dispatches on
 * gameState to the routines for splash, menus, loading, play, pause and the dialog overlay. Nearly
 * all state is static and shared by these routines, the key callbacks and the game objects, and
 * screens change by setting gameState, with pushState and popState keeping a return stack.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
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
 * The main game loop, rendering, and input handling for KIKO.
 *
 * This class runs the frame loop, draws every screen (splash, menus,
 * loading, gameplay and scripted scenes), maps key codes to key masks,
 * loads packed resources, keeps the saved settings and plays sounds via
 * JSR-135.  {@code GameObject} represents individual game entities;
 * {@code Sprite} draws sprites and bitmap text; {@code DialogScreen}
 * shows the dialog overlay.
 */
public final class GameView extends Canvas implements Runnable {

    /** Shows this canvas on the MIDlet's display. */
    public final void showCanvas() {
        Display.getDisplay(GloftKIKO.instance).setCurrent(this);
    }
    /**
     * Non-null only while gameState is 13; renderState passes it one command per frame and drops
     * it once its update reports that it has finished.
     */
    public static DialogScreen dialogScreen = null;
    /**
     * The single instance, set by the constructor; the static routines use it to request and
     * service repaints.
     */
    private static GameView gameView;
    public static Random random = new Random();
    public static String appVersion;
    /**
     * Screen selector read by renderState: 1 splash, 2 intro pages, 4 intro animation, 5 menu over
     * the intro scene, 6 loading, 7 level title, 8 play, 9 pause menu, 11 paged text, 13 dialog; 0
     * makes runMainLoop exit.
     */
    public static int gameState;
    /**
     * Per-screen frame counter. Most screens draw their static parts when it is 0 or below and
     * then set it to 1, so storing 0 or -1 forces a full redraw of that screen.
     */
    public static int stateTick;
    public static boolean paused = false;
    /**
     * Set while paint runs, so a nested paint call returns at once without drawing.
     */
    public static boolean painting = false;
    public static Sprite splashSprite;
    public static Sprite introSprite;
    public static Sprite fontSprite;
    public static Sprite[] sprites = new Sprite[30];
    public static Sprite tileSetSprite;
    public static Sprite tileSetAltSprite;
    public static GameObject player;
    /**
     * 0 while play runs normally, 1 once a failure popup has been requested, 2 once popup type 1
     * is on screen; any non-zero value blocks the pause key in updateGame.
     */
    public static int pendingStateFlag;
    public static int[] keyMasks;
    /**
     * Position reached in keyMasks; a key that does not match the next mask resets it to 0.
     */
    public static int keyComboIndex;
    public static boolean cheatUnlocked;
    /**
     * Set by pauseGame and showNotify, which run outside the game loop; the next paint reacts to
     * it once before rendering and then clears it.
     */
    private boolean repaintRequested;
    static {
        // key sequence that unlocks the cheats on the main menu
        int[] masks = new int[9];
        // Each entry is one keyCodeToMask value, and updateMainMenu expects them in this
        // order.
        masks[0] = 262144;
        masks[1] = 524288;
        masks[2] = 2;
        masks[3] = 512;
        masks[4] = 256;
        masks[5] = 8;
        masks[6] = 4;
        masks[7] = 128;
        masks[8] = 524288;
        keyMasks = masks;
    }
    /**
     * Graphics of the paint in progress. renderState sets it at the start and clears it at the
     * end, so the drawing helpers only work inside a paint.
     */
    public static Graphics screenGraphics;
    /**
     * Objects on layer 0 go into effects (at most 64) and all others into objects (at most 200);
     * objects with type bit 0x80000 or type 8388633 are also listed in bonusObjects or
     * pickupObjects.
     */
    public static GameObject[] effects;
    public static int effectCount;
    public static GameObject[] objects;
    public static int objectCount;
    public static GameObject[] bonusObjects;
    public static int bonusCount;
    public static GameObject[] pickupObjects;
    public static int pickupCount;
    public static byte[] levelLayout;
    /**
     * Source of uids for objects placed from the level layout; it is 0 while loadLevelLayout runs
     * and -1 at all other times, which gives later objects uid -1.
     */
    public static int nextObjectId;
    public static int mapWidth;
    public static int mapHeight;
    /**
     * tileModules maps main-layer tile ids to modules of the tile set sprite and altTileModules
     * maps second-layer ids to modules of the /ts sprite. tileImageIndices and tileLayerIndices give
     * each map cell its id in tileImages and altTileImages.
     */
    public static short[] altTileModules;
    public static byte[] tileLayerIndices;
    public static short[] tileModules;
    public static byte[] tileImageIndices;
    /**
     * One byte per map cell. Bit 0 marks a cell drawn live by drawTileGrid instead of into the
     * back buffer, and bits 1 to 3 hold the value getTileType returns.
     */
    public static byte[] tileFlags;
    public static Image[] tileImages;
    public static Image[] altTileImages;
    /**
     * loadedLevel is the level whose data is in memory (-1 for none), targetLevel the one to load
     * next, lastLevel the level the checkpoint belongs to, maxLevel the highest unlocked level,
     * and savedLevelIndex the level to continue from (negative when there is none).
     */
    public static int loadedLevel;
    public static int levelType;
    public static int targetLevel;
    public static int lastLevel;
    public static int maxLevel;
    public static int savedLevelIndex;
    /**
     * Tables from /d1: sprite lists per level (levelData), object kinds (objectTable) and sprite
     * sources (spriteTable); see loadSprites, loadLevelLayout and freeLevelAssets.
     */
    public static byte[] levelData;
    public static byte[] objectTable;
    public static byte[] spriteTable;
    private static boolean introDone;
    /**
     * Undo log for setTileFlag, holding pairs of old flag byte and cell index pushed in that
     * order, so its 32 slots hold 16 changes; tileUndoTop is -1 when it is empty.
     */
    public static short[] tileUndo;
    public static int tileUndoTop;
    /**
     * Script index that updateGame starts once scriptDelay counts down below 0; -1 means none is
     * queued.
     */
    public static int queuedScript;
    public static int scriptDelay;
    /**
     * Frames the player has spent in the swinging action facing each way; computeCamera ramps a
     * sideways camera lead from them.
     */
    public static int swingLeft;
    public static int swingRight;
    public static int targetCamX;
    public static int targetCamY;
    public static boolean cameraLocked;
    public static boolean cameraFollows;
    public static int shakeCount;
    /**
     * zoomLevel (0 to 15) and tiltLevel (0 to 8) are widths in pixels of the black side bars and
     * of the top and bottom bars; updateCamera adds the rates to them every frame.
     */
    public static int zoomLevel;
    public static int zoomRate;
    public static int tiltLevel;
    public static boolean shakeVertical;
    public static int tiltRate;
    /**
     * Screen rectangle the map is drawn into, recomputed each frame by computeViewport.
     */
    private static int viewX;
    private static int viewY;
    private static int viewW;
    private static int viewH;
    /**
     * Camera offset as the negated top-left world position in 8.8 fixed point, with 16 world units
     * per tile; updateCamera keeps it between 0 and the negative map limit it computes.
     */
    public static int camX;
    public static int camY;
    private static int[] starX;
    private static int[] starY;
    private static int[] starSpeed;
    private static byte[] starBright;
    private static boolean starsActive;
    /**
     * Redraw requests. Bits 1 and 2 are the intro overlay's top and bottom bars, 0x1000 the side
     * borders, 0x10000 the HUD panel, and 0x20000, 0x40000 and 0x80000 the three bars; drawHud
     * clears the upper half every frame.
     */
    public static int dirtyFlags;
    /**
     * Last drawn length of each HUD bar, -1 to force a redraw; each timer counts the flashing
     * frames that follow a change.
     */
    public static int hpValue;
    public static int hpTimer;
    public static int ammoValue;
    public static int ammoTimer;
    public static int bossValue;
    public static int bossTimer;
    /**
     * Text index in set 3 shown in the bottom panel, with hintSub as an optional picture frame; -1
     * in hintIndex means no hint.
     */
    public static int hintIndex;
    public static int hintSub;
    /**
     * Frame of sprite 29 shown as a toast, -1 for none; toastTimer above 1 counts a static display
     * down, while 0 and 1 alternate as animation frames.
     */
    public static int toastId;
    public static int toastTimer;
    /**
     * hudMode picks the small gauge that drawHud draws and updateHudMode steps; hudValue is its
     * remaining count or blink counter, and -1 hides it.
     */
    public static int hudValue;
    public static int hudPhase;
    public static int hudVelocity;
    public static int hudSpeed;
    public static int hudMode;
    /**
     * Tile cell and camera position the back buffer was last brought up to date for; setting
     * prevTileX and prevTileY to -1 forces a full redraw.
     */
    public static int prevTileY;
    public static int prevTileX;
    public static int prevCamY;
    public static int prevCamX;
    /**
     * Ring buffer of 12 by 12 tiles of 11 pixels; each map cell lands at its map position modulo
     * 132.
     */
    public static Image backBuffer;
    public static Graphics backGraphics;
    /**
     * -1 when no bonus phase runs; set by event 200 and restored from the checkpoint.
     */
    public static int bonusState;
    /**
     * popupIndex is the text index of the popup on screen (-1 for none), popupType selects its
     * text set and what closing it does, and popupAnim is its animation frame.
     */
    public static int popupIndex;
    public static int popupType;
    public static int popupAnim;
    public static byte[] scriptData;
    /**
     * True while a script drives the scene. introFrame counts down the letterbox transition, and
     * the script only advances once it is below 12.
     */
    public static boolean introRunning;
    public static int introFrame;
    /**
     * scriptStart and scriptEnd bound the body of the current script, scriptPos is the next
     * command, scriptJump the skip target (negative for none), and scriptWait the frames left to
     * wait.
     */
    public static int scriptCounter;
    public static int scriptStart;
    public static int scriptJump;
    public static int scriptEnd;
    public static int scriptPos;
    public static int scriptOps;
    public static int scriptWait;
    /**
     * When set, the script restarts at its end and the skip key is ignored.
     */
    public static boolean introLoop;
    /**
     * Camera position used while a script runs, eased towards moveTargetX and moveTargetY over
     * moveSteps frames.
     */
    public static int baseCamX;
    public static int baseCamY;
    public static int moveTargetX;
    public static int moveTargetY;
    public static int moveSteps;
    /**
     * Objects addressed by ids 0 to 255 from script commands.
     */
    public static GameObject[] scriptObjects;
    /**
     * captionFrame is the picture frame shown beside the script caption (255 for none),
     * captionText is the caption's text index (-1 for none), and captionTimer counts the frames
     * until the caption is removed.
     */
    public static int captionFrame;
    public static int captionTimer;
    public static int captionText;
    /**
     * Toggled by every type 18 object a script creates, to choose between two position nudges.
     */
    public static boolean secondNudge = false;
    /**
     * Checkpoint data: saved records of selected objects, each beginning with the object's uid,
     * plus the uids removed before the checkpoint and the bonus state.
     */
    public static int[][] savedObjectData;
    public static int savedObjCount;
    public static int savedBonusState;
    /**
     * Player start in 8.8 fixed point; both coordinates stay -1 until the layout or spawnAt sets
     * them. spawnFlag is an event id replayed after the layout loads.
     */
    public static int spawnX;
    public static int spawnY;
    public static boolean spawnLeft;
    public static int spawnFlag;
    public static boolean stateSaved;
    /**
     * Uids of layout objects removed since the level began; saveLevelState copies them into
     * savedRemovedIds.
     */
    public static int removedCount;
    public static int[] removedIds;
    public static int savedRemovedCount;
    public static int[] savedRemovedIds;
    /**
     * menuItems is the menuTable row of menuId. menuSel indexes it, and previousLabel keeps the
     * label shown before a change so the transitions can still draw it.
     */
    public static int menuId;
    public static int menuSel;
    public static int previousLabel;
    public static int[] menuItems;
    /**
     * Number of selectable items without the 0x20000 hidden bit.
     */
    public static int visibleItems;
    /**
     * Above 0 it counts the frames of a selection blink before the action runs; below 0 it steps
     * the seven-frame close and reopen of the label box; 0 means idle.
     */
    public static int scrollPhase;
    public static int pendingItem;
    public static int submitDir;
    /**
     * Frames left in the six-frame slide between two labels, and the slide's direction.
     */
    public static int scrollSteps;
    public static int scrollDir;
    /**
     * X positions of the arrow glyphs either side of the label box, 13 and 115 at rest.
     */
    public static int labelLeft;
    public static int labelRight;
    public static int blinkCounter;
    /**
     * Each row holds a title text id (40 for none), then the selectable items, then the left and
     * right label actions (40 for none). An item's low 16 bits are both its action and its text
     * id, and bit 0x20000 hides it.
     */
    private static int[][] menuTable;
    public static boolean sfxOn;
    public static boolean musicOn;
    /**
     * Return stack for pushState and popState, eight entries deep; stackDepth is -1 when it is
     * empty.
     */
    private static int[] savedScreens;
    private static int[] savedMenuIds;
    private static int[] savedMenuSels;
    private static int stackDepth;
    /**
     * Step of the loading sequence run by updateLoadingScreen, one step per frame.
     */
    public static int loadStep;
    /**
     * True when loading leads into a level, false when it leads back to the intro animation and
     * the main menu.
     */
    public static boolean startingLevel;
    /**
     * Page shown by the paged text screens: entry textId plus textIndex of text set 1, out of
     * textCount pages.
     */
    public static int textIndex;
    public static int textId;
    public static int textCount;
    /**
     * 0 draws a still logo, 1 opens the dividers while the intro script plays, and 3 keeps the
     * opened view.
     */
    public static int introPhase;
    public static int introTick;
    /**
     * Y positions of the two dividers framing the intro view.
     */
    public static int logoTop;
    public static int logoBottom;
    /**
     * Band colours and random line insets for the splash effect, released after the intro.
     */
    public static int[] palette;
    public static int[] noise;
    /**
     * keysHeld is the mask set by the key callbacks, prevKeys its value at the previous frame,
     * keysPressed the bits that appeared since then, and keysReleased holds releases that came
     * before a frame saw the press.
     */
    public static int prevKeys;
    public static int keysPressed;
    public static int keysHeld;
    public static int keysReleased;
    /**
     * Frames during which keyPressed and keyRepeated are ignored; runMainLoop counts it down.
     */
    public static int inputLock;
    /**
     * 3 or 5 after one press of the left or right key group, 4 or 6 after a second press of the
     * same group within 500 ms.
     */
    public static int doubleTapState;
    /**
     * Frame number inside runFrames, starting at -1.
     */
    public static int splashStep;
    public static long lastKeyTime;
    /**
     * Five text sets: their raw bytes and, for each string, the offset just past its end.
     */
    private static byte[][] stringData;
    private static short[][] stringOffsets;
    /**
     * State of the open packed file: its entry offsets, and either every entry cached in
     * resourceData or a stream read forward from resourceCursor.
     */
    public static String resourceName;
    public static int resourceCount;
    public static int resourceCursor;
    public static int[] resourceOffsets;
    public static byte[][] resourceData;
    public static InputStream resourceStream;
    /**
     * Two bytes per sound: the low four bits of the first give the player type (0 none, 2 WAV, any
     * other MIDI), and the second gives its priority.
     */
    public static byte[] musicData;
    /**
     * Index of the sound playing, -1 for none.
     */
    public static int currentMusic = -1;
    public static ByteArrayInputStream[] musicStreams;
    public static Player musicPlayer;
    public static boolean musicLoaded = false;
    /**
     * Position and step of a label wider than the box as it scrolls back and forth.
     */
    public static int labelScrollX = 65;
    public static int labelScrollStep = -1;

    static {
        // 132 pixels is 12 tiles of 11 pixels, one tile more than the 121-pixel view, so the
        // partly shown tiles at both edges fit.
        backBuffer = Image.createImage(132, 132);
        backGraphics = backBuffer.getGraphics();
        menuTable = new int[][]{new int[]{40, 1, 2, 3, 5, 6, 7, 8, 40, 37}, new int[]{40, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 36, 37}, new int[]{3, 20, 22, 36, 37}, new int[]{40, 24, 3, 6, 25, 26, 8, 36, 37}, new int[]{40, 27, 29, 28}, new int[]{40, 33, 35, 34}, new int[]{40, 30, 32, 31}, new int[]{24, 26}};
        savedScreens = new int[8];
        savedMenuIds = new int[8];
        savedMenuSels = new int[8];
        palette = new int[]{3355392, 6697728, 13395456, 16737843, 16777215, 16777215, 16777215, 16777215};
        noise = new int[320];
        stringData = new byte[5][];
        stringOffsets = new short[5][];
    }

    /**
     * Starting the thread here begins the game as soon as the canvas exists; all loading happens
     * on that thread in run.
     */
    public GameView() {
        this.setFullScreenMode(true);
        gameView = this;
        Display.getDisplay(GloftKIKO.instance).setCurrent(this);
        new Thread(this).start();
    }

    /**
     * The order matters: loadResources supplies the font and splash sprites that runIntro draws,
     * and runIntro loads the level tables the main loop needs.
     */
    public final void run() {
        Thread.yield();
        loadResources();
        this.runIntro();
        runMainLoop();
    }

    /**
     * A pending pause or resume is handled once: during play it opens the pause menu unless a
     * failure is pending or a popup shows, and in the pause menu it forces a full redraw.
     * dirtyFlags -1 makes the HUD redraw everything.
     */
    public final void paint(Graphics g) {
        if (painting)
            return;
        painting = true;
        if (this.repaintRequested) {
            stateTick = 0;
            dirtyFlags = -1;
            switch (gameState) {

                // open the pause menu
                case 8:
                    if (pendingStateFlag != 0 || popupIndex >= 0)
                        break;
                    pushState();
                    gameState = 9;
                    setMenu(3, 1);
                    stateTick = -1;
                    break;

                case 9: // pause menu
                    stateTick = -1;
                    break;

                default:
                    break;
            }
            this.repaintRequested = false;
        }
        renderState(g);
        // Only true if pauseGame or showNotify set the flag again while renderState ran; the
        // screen is then cleared to white.
        if (this.repaintRequested) {
            g.setColor(16777215);
            g.fillRect(0, 0, 128, 160);
        }
        painting = false;
    }

    /**
     * The pause takes effect on the next paint, not here.
     */
    public final void pauseGame() {
        this.repaintRequested = true;
        stopMusic();
    }

    /**
     * Stops sound and clears the current displayable; runMainLoop keeps running, since gameState
     * is not changed.
     */
    public static void exit() {
        stopMusic();
        Display.getDisplay(GloftKIKO.instance).setCurrent(null);
    }

    /**
     * Both loops stop drawing while paused, and a dialog on screen is told it was interrupted.
     */
    public final void hideNotify() {
        paused = true;
        if (gameState == 13 && dialogScreen != null)
            dialogScreen.interrupted = true;
        stopMusic();
    }

    /**
     * Locks input for five frames and clears the held keys, so a key pressed before the hide does
     * not act.
     */
    public final void showNotify() {
        setScreenDelay(5);
        paused = false;
        this.repaintRequested = true;
    }

    /**
     * Reads the cached file /d1: entries 3 to 6 are data tables, 0 to 2 sprites, and 7 and 8 text
     * set 2. Any exception ends loading silently and leaves the later fields null.
     */
    private static void loadResources() {
        try {
            Sprite.pixelBuffer[0] = 0;
            GameObject.sharedCache = null;
            System.gc();
            loadResourceFile("/d1", true);
            Sprite.charMap = getResource(3, false);
            levelData = getResource(4, false);
            objectTable = getResource(5, false);
            spriteTable = getResource(6, false);
            splashSprite = new Sprite();
            splashSprite.load(getResource(0, false), 0);
            splashSprite.buildCache(0, 0, -1, -1);
            introSprite = new Sprite();
            introSprite.load(getResource(1, false), 0);
            introSprite.buildCache(0, 0, -1, -1);
            loadStrings(2, getResource(7, false), getResource(8, false));
            fontSprite = new Sprite();
            fontSprite.load(getResource(2, false), 0);
            fontSprite.prepare();
            closeResourceStream();
            DialogScreen.init("KIKO", true, false, true, false);
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Paints count + 1 frames, with splashStep running from -1 to count - 1, at least frameTime ms
     * apart. While paused it spins without advancing, and the elapsed >= 0 test ends the wait if
     * the clock goes backwards.
     */
    private static void runFrames(int count, int frameTime)
    {
        long start = System.currentTimeMillis();
        splashStep = -1;
        while(splashStep < count)
        {
            Thread.yield();
            if(paused)
                continue;
            repaintNow();
            splashStep++;
            long elapsed;
            do {
                Thread.yield();
            } while((elapsed = (System.currentTimeMillis() - start)) < frameTime && elapsed >= 0);
            start = System.currentTimeMillis();
        }
    }

    /**
     * 168 splash frames of 20 ms, then three intro pages lasting 50, 45 and 50 frames, then the
     * level tables load. It ends on menu 5, whose two labels set musicOn, and frees the intro-only
     * sprites and text.
     */
    private void runIntro() {
        gameState = 1;
        runFrames(168, 20);
        gameState = 2;
        textIndex = 0;
        runFrames(50, 100);
        textIndex = 1;
        runFrames(45, 100);
        textIndex = 2;
        runFrames(50, 50);
        loadGameData();
        stateTick = 0;
        gameState = 5;
        introPhase = 0;
        setMenu(5, 1);
        introSprite = null;
        splashSprite = null;
        palette = null;
        noise = null;
        releaseStrings(2);
    }

    /**
     * Opens /d2 cached: entry 0 holds 181 little-endian shorts for GameObject.trigTable, entries 1
     * to 4 text sets 0 and 1, and entry 6 the sound table. It then reads the saved settings and
     * allocates the object lists, which freeLevelAssets needs.
     */
    private static void loadGameData() {
        loadResourceFile("/d2", true);

        GameObject.trigTable = new short[181];
        byte table[] = getResource(0, false);
        for (int pos = 0; pos < 181; pos++)
            GameObject.trigTable[pos] = readShort(table, pos << 1);

        //------- TEXT 0
        loadStrings(0, getResource(1, false), getResource(2, false));
        // releaseResource only drops the cache slot; stringData keeps its own reference, so the
        // text stays available.
        releaseResource(1);
        releaseResource(2);

        //------- TEXT 1
        loadStrings(1, getResource(3, false), getResource(4, false));
        releaseResource(3);
        releaseResource(4);

        // sound type and priority table
        musicData = getResource(6, false);
        closeResourceStream();
        // Reading with write false fills maxLevel, savedLevelIndex and sfxOn, or sets their
        // defaults when no record exists.
        saveSettings(false);
        appVersion = GloftKIKO.instance.getAppProperty("MIDlet-Version");
        effects = new GameObject[64];
        objects = new GameObject[200];
        bonusObjects = new GameObject[200];
        pickupObjects = new GameObject[200];
        removedIds = new int[200];
        savedRemovedIds = new int[200];
        tileUndo = new short[32];
        // tileUndoTop -1 empties the tile undo log, and loadedLevel -1 means no level is in
        // memory, so freeLevelAssets clears everything.
        tileUndoTop = -1;
        loadedLevel = -1;
        clearStateStack();
        freeLevelAssets();
        System.gc();
    }

    /**
     * One frame per pass, at least 83 ms apart; after a pause or resume request the wait is
     * skipped so the next paint comes at once. When a menu sets gameState to 0 the loop ends,
     * settings are saved and the MIDlet is destroyed.
     */
    private static void runMainLoop() {
        while (gameState != 0) {
            Thread.yield();
            if (paused)
                continue;
            // inputLock counts frames, so setScreenDelay(10) blocks keys for ten frames.
            if (inputLock > 0)
                inputLock--;
            long startTime = System.currentTimeMillis();
            repaintNow();
            if (!gameView.repaintRequested) {
                long elapsedTime;
                do {
                    Thread.yield();
                } while (((elapsedTime = System.currentTimeMillis() - startTime) < 83) && (elapsedTime >= 0));
            }
        }
        saveSettings(true);
        GloftKIKO.instance.destroyApp(true);
    }

    /**
     * serviceRepaints blocks until the queued paint has run, so frames never pile up behind the
     * loop.
     */
    private static void repaintNow() {
        gameView.repaint();
        gameView.serviceRepaints();
    }

    /**
     * keysPressed holds only the bits set this frame that were not set last frame: holding 0x10
     * over two frames gives keysPressed 0x10 and then 0.
     */
    private static void renderState(Graphics g) {
        keysPressed = (prevKeys ^ keysHeld) & keysHeld;
        prevKeys = keysHeld;
        screenGraphics = g;
        setClip(0, 0, 128, 160);

        switch (gameState) {
            default:
                break;
            case 1:
                updateSplashScreen();
                break;
            case 2:
                drawIntroText();
                break;
            case 4:
                updateIntroAnimation();
                break;
            case 5:
                updateMainMenu();
                break;
            case 6:
                updateLoadingScreen();
                break;
            case 7:
                updateTitleScreen();
                break;
            case 8:
                updateGame();
                break;
            case 9:
                updatePauseMenu();
                break;
            case 11:
                updateTextScreen();
                break;
            case 13: {
                int command = 0;
                if ((keysPressed & 0x10000) != 0)
                    command = 1;
                // Each command number stands for one group of key masks passed to the dialog.
                // Command 1 is overwritten by any later match, so it stands only when no other
                // group is pressed.
                if ((keysPressed & 0x24020) != 0)
                    command = 7;
                else if ((keysPressed & 0x8000) != 0)
                    command = 2;
                else if ((keysPressed & 0x1010) != 0)
                    command = 3;
                else if ((keysPressed & 0x2040) != 0)
                    command = 4;
                else if ((keysPressed & 0x404) != 0)
                    command = 5;
                else if ((keysPressed & 0x900) != 0)
                    command = 6;
                // When the dialog reports it is done, the state stack is cleared and the main menu
                // is rebuilt with item 4 selected.
                if (dialogScreen.update(g, command)) {
                    setScreenDelay(10);
                    clearStateStack();
                    gameState = 5;
                    dialogScreen = null;
                    setMenu(0, 4);
                }
                break;
            }
        }
        // A release that arrived before the press was seen clears keysHeld only after this frame
        // has used it, so a very short tap still counts once.
        if (keysReleased != 0)
            keysHeld = 0;
        keysReleased = 0;
        screenGraphics = null;
    }

    /**
     * Text id 40 means no label on that side; the left label is anchored at x 2 and the right one
     * at x 126, both on the bottom row.
     */
    private static void drawHintLabels(Graphics g, int left, int right) {
        fontSprite.palette = 0;
        if (left != 40) {
            fontSprite.drawString(g, getText(0, left), 2, 159, 36);
        }
        if (right != 40) {
            fontSprite.drawString(g, getText(0, right), 126, 159, 40);
        }
    }

    /**
     * Linear search; the first match wins, and null means no object carries the tag.
     */
    public static GameObject findObject(int tag) {
        for (int j = 0; j < objectCount; j++)
            if (objects[j].tag == tag)
                return objects[j];

        return null;
    }

    /**
     * Objects added while nextObjectId is 0 or more, which is only during loadLevelLayout, get
     * uids 1, 2, 3 in layout order, so a uid names the same placed object on every reload. Objects
     * added at other times get uid -1. When a list is full the object is dropped silently.
     */
    public static void addObject(GameObject obj) {
        if(nextObjectId >= 0)
        {
            obj.uid = ++nextObjectId;
            // objects removed before the last checkpoint are not spawned again
            for(int i = 0; i < savedRemovedCount; i++)
                if(obj.uid == savedRemovedIds[i])
                    return;

        } else
            obj.uid = -1;
        if(obj.layer == 0)
        {
            if(effectCount < 64)
            {
                effects[effectCount] = obj;
                effectCount++;
            }
            return;
        }
        if(objectCount < 200)
        {
            objects[objectCount] = obj;
            objectCount++;
        }
        else
        {
            return;
        }
        if((obj.type & 0x80000) != 0)
        {
            bonusObjects[bonusCount] = obj;
            bonusCount++;
            return;
        }
        if(obj.type == 8388633)
        {
            pickupObjects[pickupCount] = obj;
            pickupCount++;
        }
    }

    /**
     * Only marks the object with flag 0x1000; updateObjects takes it out of objects at the end of
     * its pass. The uid is recorded for the checkpoint unless it is -1, the player or
     * GameObject.ann.
     */
    public static void removeObject(GameObject obj) {
        if (obj == null)
            return;
        if (obj.uid != -1 && removedCount < removedIds.length && obj != player && obj != GameObject.ann)
            removedIds[removedCount++] = obj.uid;
        if ((obj.type & 0x80000) != 0) {
            for (int i = 0; i < bonusCount; i++)
                if (bonusObjects[i] == obj) {
                    // Swaps in the last entry, so bonusObjects does not keep its order.
                    bonusObjects[i] = bonusObjects[bonusCount - 1];
                    bonusObjects[bonusCount - 1] = null;
                    bonusCount--;
                    break;
                }

            // Flag 0x8000 marks the objects counted in bonusRemaining; removing the last of them
            // starts the queued script 13 frames later.
            if ((obj.flags & 0x8000) != 0)
            {
                GameObject.bonusRemaining--;
                if (GameObject.bonusRemaining <= 0 && queuedScript >= 0)
                    scriptDelay = 13;
            }
        }
        obj.flags |= 0x1000;
    }

    /**
     * Bit 1 resets the checkpoint and clears all objects, 2 places the whole layout, 8 starts
     * play, 0x10 places only objects of type 0x400015, and 0x20 starts the intro animation. The
     * bits run in that order, so 11 (bits 1, 2 and 8) restarts a level from scratch.
     */
    private static void applyLoadFlags(int flags) {
        if ((flags & 1) != 0) {
            resetCheckpoint();
            clearObjects();
        }
        if ((flags & 2) != 0) {
            loadLevelLayout(false);
            GameObject.levelOption = loadedLevel != 1;
        }
        if ((flags & 8) != 0) {
            // Forces a full back buffer redraw, and restoreTileFlags undoes the tile changes
            // logged by setTileFlag.
            prevTileY = -1;
            prevTileX = -1;
            gameState = 8;
            restoreTileFlags();
            if (levelType == 0 || levelType == 2)
                playMusic(1);
            else if (levelType == 1)
                playMusic(2);
            // The opening script 1 runs only when no checkpoint exists.
            if (!stateSaved)
                startIntroScript(1, false);
            setScreenDelay(10);
        }
        if ((flags & 0x10) != 0) {
            loadLevelLayout(true);
            sprites[28].buildCache(0, 0, -1, -1);
        }
        if ((flags & 0x20) != 0) {
            startIntroAnimation();
            introDone = true;
            playMusic(0);
            setScreenDelay(10);
        }
    }

    /**
     * When the target differs from the loaded level it drops every per-level sprite and all tile,
     * star, script and text set 3 data, and sets loadedLevel to -1 so the load steps fetch them
     * again. The checkpoint is reset only when the target differs from the checkpoint's level.
     */
    private static void freeLevelAssets() {
        camX = 0;
        camY = 0;
        targetCamX = 0;
        targetCamY = 0;
        if (loadedLevel != targetLevel) {
            tileUndoTop = -1;
            int index = 0;
            int entry = 0;
            // spriteTable has four bytes per sprite: pack number (negative for the shared /s
            // file), resource index, palette count, and a flag that makes the image cache be built
            // at load.
            while (index < 30) {
                if (spriteTable[entry] >= 0)
                    sprites[index] = null;
                index++;
                entry += 4;
            }
            altTileModules = null;
            tileLayerIndices = null;
            tileModules = null;
            tileImageIndices = null;
            tileImages = null;
            starX = null;
            starY = null;
            starSpeed = null;
            starBright = null;
            tileFlags = null;
            scriptData = null;
            levelLayout = null;
            releaseStrings(3);
            loadedLevel = -1;
        }
        if (lastLevel != targetLevel)
            resetCheckpoint();
        if (sprites[28] != null)
            sprites[28].imageCache = null;
        clearObjects();
    }

    /**
     * Drops every object and every shared object reference and resets the per-level variables; it
     * runs before objects are placed again, since stale list entries would otherwise stay.
     */
    private static void clearObjects() {
        player = null;
        GameObject.sharedCache = null;
        GameObject.kong = null;
        GameObject.boss = null;
        GameObject.scriptedObject = null;
        GameObject.ann = null;
        GameObject.jack = null;
        GameObject.heldObject = null;
        GameObject.grabbedObject = null;
        GameObject.targetObject = null;
        GameObject.lastObject = null;

        for (int i = 0; i < 64; i++)
            effects[i] = null;
        effectCount = 0;
        for (int i = 0; i < 200; i++)
            objects[i] = null;
        objectCount = 0;
        for (int i = 0; i < 200; i++)
            bonusObjects[i] = null;
        bonusCount = 0;
        for (int i = 0; i < 200; i++)
            pickupObjects[i] = null;
        pickupCount = 0;
        resetGameVars();
        System.gc();
    }

    /**
     * The -1 values mean none, and dirtyFlags -1 redraws everything; endScript only acts if a
     * script is running.
     */
    private static void resetGameVars() {
        GameObject.bonusRemaining = 0;
        GameObject.stateCounter = 0;
        pendingStateFlag = 0;
        prevTileX = -1;
        prevTileY = -1;
        prevCamX = -1;
        prevCamY = -1;
        dirtyFlags = -1;
        zoomLevel = 0;
        zoomRate = 0;
        tiltLevel = 0;
        tiltRate = 0;
        shakeCount = 0;
        bonusState = -1;
        queuedScript = -1;
        scriptDelay = -1;
        popupIndex = -1;
        toastId = -1;
        hudValue = -1;
        hintIndex = -1;
        hintSub = -1;
        cameraLocked = false;
        starsActive = true;
        hpValue = -1;
        hpTimer = 0;
        ammoValue = -1;
        ammoTimer = 0;
        bossValue = -1;
        bossTimer = 0;
        endScript();
    }

    /**
     * Each record is a count byte followed by that many signed little-endian shorts: kind, x, y
     * and up to 14 parameters. Missing parameters stay 0, and a record may hold at most 17 values.
     * Coordinates use 11 units per tile and are scaled by 16/11, so x 110 becomes 160.
     */
    private static void loadLevelLayout(boolean playerOnly) {
        nextObjectId = 0;
        int pos = 0;
        byte layout[];
        if((layout = levelLayout) == null)
            return;
        int values[] = new int[17];
        int params[] = new int[14];
        while(pos < layout.length)
        {
            for(int j = 0; j < 17; j++)
                values[j] = 0;

            int count = layout[pos++] & 0xff;
            for(int j = 0; j < count; j++)
            {
                values[j] = (short)((layout[pos++] & 0xff) + ((layout[pos++] & 0xff) << 8));
            }

            int kind = values[0];
            int x = (values[1] * 16) / 11;
            int y = (values[2] * 16) / 11;
            for(int j = 0; j < 14; j++)
                params[j] = values[j + 3];

            // find the object table entry for this kind
            int entry;
            // objectTable holds 37 four-byte entries with the kind in byte 0; an unknown kind runs
            // past the end and its record is skipped.
            for(entry = 0; entry < 148 && kind != (objectTable[entry] & 0xff); entry += 4)
            {
            }
            if(entry < 148)
            {
                // The low three bytes, read as a little-endian int, form the type, so the type's
                // lowest byte equals the kind; byte 3 is passed as objSub.
                int objType = readInt(objectTable, entry) & 0xffffff;
                byte objSub = objectTable[entry + 3];
                // In playerOnly mode only entries of type 0x400015 are created.
                if(playerOnly && objType != 0x400015)
                    continue;
                if((objType & 0x20000) != 0)
                {
                    // The layout position is used only when no checkpoint has set spawnX and
                    // spawnY, so a respawn starts at the checkpoint.
                    if(spawnX == -1 && spawnY == -1)
                    {
                        spawnX = x << 8;
                        spawnY = y << 8;
                        spawnLeft = params[0] != 0;
                    }
                    player = new GameObject(objType, objSub, 0, 0, null);
                    player.place(spawnX, spawnY, spawnLeft);
                    // Snaps the camera onto its target and forces a full tile redraw, instead of
                    // easing in from the old position.
                    computeCamera();
                    camX = targetCamX;
                    camY = targetCamY;
                    prevTileX = -1;
                    prevTileY = -1;
                    continue;
                }
                if(objType == 0x50003)
                {
                    // Placed 16 units to the right of the spawn when spawnLeft is set, otherwise
                    // 16 units to the left.
                    x = (spawnX >> 8) - (spawnLeft ? -16 : 16);
                    y = spawnY >> 8;
                }
                new GameObject(objType, objSub, x, y, params);
            }
        }

        // restoreLevelState then matches saved records to these freshly numbered objects by uid.
        nextObjectId = -1;
        if(levelType == 2)
            GameObject.configure(256);
        else
            GameObject.configure(5);
        restoreLevelState();
        if(spawnFlag != 0 && !playerOnly)
            applyEvent(spawnFlag, 1);
        System.gc();
    }

    /**
     * Byte 2 is the count and the values start at byte 3; bytes 0 and 1 are left to the caller,
     * which reads them as the map size.
     */
    private static short[] readShorts(byte data[]) {
        if (data == null)
            return null;
        short values[] = new short[data[2] & 0xff];
        for (int pos = 3, i = 0; i < values.length; i++)
            values[i] = (short) ((data[pos++] & 0xff) + ((data[pos++]
                    & 0xff)
                    << 8));

        return values;
    }

    /**
     * With loadAll it walks levelData to the loaded level's record (type byte, count byte, then
     * that many sprite indices; a count of 5 moves on by 7), then for each pack 0 to 3 opens /s
     * plus the pack number once and loads that pack's listed sprites. The file is streamed, so
     * within a pack the listed resources must come in rising order. Without loadAll it builds the
     * image cache of every per-level sprite flagged for it and drops the raw data.
     */
    private static void loadSprites(boolean loadAll) {
        if(loadAll)
        {
            int levelPos = 0;
            int level = 0;
            while(level++ < loadedLevel)
                levelPos += 2 + levelData[levelPos + 1];

            levelType = levelData[levelPos++];
            byte spriteCount = levelData[levelPos++];
            for(int pack = 0; pack < 4; pack++)
            {
                int opened = -1;
                int iter = levelPos;
                for(int n = 0; n < spriteCount; n++)
                {
                    byte spriteIndex;
                    int entry = (spriteIndex = levelData[iter++]) << 2;
                    if(pack != spriteTable[entry])
                        continue;
                    if(opened == -1)
                    {
                        opened = 0;
                        loadResourceFile((new StringBuffer()).append("/s").append(spriteTable[entry]).toString(), false);
                    }
                    entry++;
                    sprites[spriteIndex] = new Sprite();
                    sprites[spriteIndex].load(getResource(spriteTable[entry], true), 0);
                    entry++;
                    if(spriteTable[entry] > 0)
                    {
                        // Palette 0 comes from the sprite itself; palette n, for n of 1 or more,
                        // is read from the resource n places after the sprite's own.
                        sprites[spriteIndex].setPaletteData(0, null);
                        for(int paletteIndex = 1; paletteIndex < spriteTable[entry]; paletteIndex++)
                        {
                            byte paletteData[] = getResource(spriteTable[entry - 1] + paletteIndex, false);
                            sprites[spriteIndex].setPaletteData(paletteIndex, paletteData);
                        }
                    }
                }
            }
            closeResourceStream();
            return;
        }
        int index = 0;
        int byteIndex = 3;
        while(index < 30)
        {
            if(spriteTable[byteIndex - 3] >= 0 && sprites[index] != null && spriteTable[byteIndex] > 0)
            {
                for(int paletteIndex = 0; paletteIndex < sprites[index].paletteCount; paletteIndex++)
                    sprites[index].buildCache(paletteIndex, 0, -1, -1);
                sprites[index].rawData = null;
                sprites[index].moduleOffsets = null;
                sprites[index].paletteColors = null;
                System.gc();
            }
            index++;
            byteIndex += 4;
        }
    }

    /**
     * The /l file holds nine entries per level, so level 3 uses entries 27 to 35; they are read in
     * rising order, as the stream requires.
     */
    private static void loadLevelTiles() {
        loadResourceFile("/l", false);
        int i = loadedLevel * 9;
        byte headerA[] = getResource(0 + i, false);
        byte headerB[] = getResource(1 + i, false);
        tileLayerIndices = getResource(2 + i, true);
        tileImageIndices = getResource(3 + i, true);
        tileFlags = getResource(4 + i, true);
        levelLayout = getResource(5 + i, true);
        scriptData = getResource(6 + i, true);
        loadStrings(3, getResource(7 + i, false), getResource(8 + i, false));
        closeResourceStream();
        mapWidth = headerB[0] & 0xff;
        mapHeight = headerB[1] & 0xff;
        altTileModules = readShorts(headerA);
        tileModules = readShorts(headerB);
        System.gc();
        camX = 0;
        camY = 0;
    }

    /**
     * Loads the shared sprites, whose table byte 0 is negative, over load steps 3 to 7: step 0
     * caches /s, steps 1 and 3 handle sprite 0, and step 4 loads all others and closes the file.
     * Step 2 does nothing.
     */
    private static void loadSpritesForStep(int step) {
        switch (step) {
            case 0:
                loadResourceFile("/s", true);
                return;
            case 1:
                if (spriteTable[0] < 0) {
                    getResource(spriteTable[1], true);
                    return;
                }
                break;
            case 3:
                if (spriteTable[0] < 0) {
                    byte resIndex = spriteTable[1];
                    byte[] data = resourceData[resIndex];
                    sprites[0] = new Sprite();
                    sprites[0].load(data, 0);
                    releaseResource(resIndex);
                    if (spriteTable[3] > 0) {
                        sprites[0].buildCache(0, 0, -1, -1);
                        sprites[0].rawData = null;
                        sprites[0].moduleOffsets = null;
                        sprites[0].paletteColors = null;
                        System.gc();
                        return;
                    }
                }
                break;
            case 4: {
                int index = 1;
                int entry = 4;
                while (index < 30) {
                    if (spriteTable[entry] < 0) {
                        sprites[index] = new Sprite();
                        sprites[index].load(getResource(spriteTable[entry + 1], true), 0);
                        releaseResource(spriteTable[entry + 1]);
                        if (spriteTable[entry + 3] > 0) {
                            sprites[index].buildCache(0, 0, -1, -1);
                            sprites[index].rawData = null;
                            sprites[index].moduleOffsets = null;
                            sprites[index].paletteColors = null;
                            System.gc();
                        }
                    }
                    index++;
                    entry += 4;
                }
                closeResourceStream();
                break;
            }
            default:
                break;
        }
    }
    
    /**
     * Steps 8 to 14 in order: tiles and level data, per-level sprites, tile set sprites, sound,
     * image caches, then the tile images of each layer. Each step frees the sprite the next no
     * longer needs.
     */
    private static void runLoadStep(int level, int step)
    {
        switch(step)
        {
        case 8:
            loadedLevel = level;
            loadLevelTiles();
            return;

        case 9:
            loadSprites(true);
            return;

        case 10:
            cameraFollows = levelType != 1;
            tileSetSprite = loadSpriteFile(new StringBuffer().append("/t").append(levelType).toString());
            if(levelType == 2)
                tileSetAltSprite = null;
            else
                tileSetAltSprite = loadSpriteFile("/ts");
            Sprite.probabilities = null;
            return;

        case 11:
            loadMusicData();
            return;

        case 12:
            loadSprites(false);
            return;

        case 13:
            tileImages = buildImages(tileSetSprite, tileModules, 0);
            tileSetSprite = null;
            System.gc();
            return;

        case 14:
            altTileImages = buildImages(tileSetAltSprite, altTileModules, loadedLevel == 2 ? 1 : 0);
            tileSetAltSprite = null;
            System.gc();
            break;

        default:
            break;
        }
    }

    /**
     * Sets bit 0 on a rectangle of cells, so drawTileAt leaves them out of the back buffer and
     * drawTileGrid draws them each frame. There is no bounds check, so the rectangle must lie
     * inside the map.
     */
    public static void markTiles(int left, int top, int width, int height) {
        for (int y = 0; y < height; y++) {
            int i = left + (top + y) * mapWidth;
            for (int x = 0; x < width; x++)
                tileFlags[i++] |= 1;

        }

    }

    /**
     * Loads the first entry of a cached file, unpacked, as a sprite; an exception is swallowed and
     * the sprite is returned as far as it got, or null.
     */
    private static Sprite loadSpriteFile(String fileName) {
        Sprite sprite = null;
        try {
            loadResourceFile(fileName, true);
            sprite = new Sprite();
            sprite.load(getResource(0, true), 0);
            closeResourceStream();
        } catch (Exception exception) {
        }
        return sprite;
    }

    /**
     * One image per tile id; a negative index leaves its slot null, and drawing skips null slots.
     * Exceptions are swallowed, returning the array as far as it was filled.
     */
    private static Image[] buildImages(Sprite sprite, short indices[], int paletteIndex) {
        Image[] frames = null;
        try {
            if (sprite != null) {
                frames = new Image[indices.length];
                sprite.palette = paletteIndex;
                for (int i = 0; i < indices.length; i++)
                    if (indices[i] >= 0)
                        frames[i] = sprite.getModuleImage(indices[i]);

            }
        } catch (Exception exception) {
        }
        return frames;
    }

    /**
     * Bits 1 to 3 of the cell's flag byte, so flags 0x07 give 3; outside the map it returns -1.
     */
    public static int getTileType(int tileX, int tileY) {
        if (tileX >= 0 && tileX < mapWidth && tileY >= 0 && tileY < mapHeight) {
            int i = tileX + tileY * mapWidth;
            return (tileFlags[i] & 0xf) >> 1;
        } else {
            return -1;
        }
    }

    /**
     * Logs the old byte and the index for restoreTileFlags, then replaces bits 1 to 3 with flag,
     * which must already be shifted: flag 4 makes getTileType return 2. The log holds at most 16
     * changes.
     */
    public static void setTileFlag(int tileX, int tileY, int flag) {
        int i = tileX + tileY * mapWidth;
        tileUndo[++tileUndoTop] = tileFlags[i];
        tileUndo[++tileUndoTop] = (short) i;
        tileFlags[i] &= 0xf1;
        tileFlags[i] |= flag;
    }

    /**
     * Pops in reverse order, so a cell changed twice ends at its first value.
     */
    private static void restoreTileFlags() {
        short i;
        while (tileUndoTop >= 0) {
            i = tileUndo[tileUndoTop--];
            tileFlags[i] = (byte) tileUndo[tileUndoTop--];
        }

    }

    /**
     * Dispatches script and object events: 1 to 3 set caption fields, 100 to 199 trigger tagged
     * objects, 200 to 205 control bonus phases, popups and queued scripts, 230 and 232 stars and
     * the scripted object, 248 and 249 failure, 250 sound, 251 starting a script, 253 shake, 254
     * camera lock, and 255 level change. Unknown ids do nothing.
     */
    public static void applyEvent(int id, int param) {

        if (id == 1) {
            captionFrame = param;
            dirtyFlags |= 2;
            return;
        }
        if (id == 2) {
            captionTimer = param;
            return;
        }
        if (id == 3) {
            captionText = param;
            dirtyFlags |= 2;
            return;
        }
        if (id >= 100 && id <= 199) {
            for (int i = 0; i < objectCount; i++)
                if (objects[i].tag == id)
                    objects[i].trigger(param);

            return;
        }
        if (id == 250) {
            playMusic(param);
            return;
        }
        if (id == 249) {
            // Param 100 deals 1000 damage to the player, 0 requests the failure popup through
            // updateGame, and any other value shows failure text param at once.
            if (param != 100) {
                if (param == 0) {
                    pendingStateFlag = 1;
                    return;
                } else {
                    pendingStateFlag = 2;
                    startPopup(1, param);
                    return;
                }
            } else {
                player.hit(1000, 1);
                return;
            }
        }
        if (id == 248) {
            // Only a dead player with no failure already pending raises the request.
            if (pendingStateFlag == 0 && player != null && player.health <= 0) {
                pendingStateFlag = 1;
                return;
            }
        } else {
            if (id == 251) {
                startIntroScript(param, false);
                return;
            }
            if (id == 255) {
                enterLevel(param);
            } else {
                if (id == 253) {
                    setShake(param);
                    return;
                }
                if (id == 254) {
                    if (param == 1)
                        computeCamera();
                    // Param 1 freezes the camera at the target computed now; any other value
                    // releases it.
                    cameraLocked = param == 1;
                    return;
                }
                if (id == 200) {
                    bonusState = param;
                    GameObject.bonusRemaining = 0;
                    if (bonusState == 4)
                        setHudMode(3, 4);
                    return;
                }
                if (id == 201) {
                    if (bonusState == 1 || bonusState == 2 || bonusState == 3)
                        GameObject.ann.state = 4;
                    bonusState = -1;
                    hudValue = -1;
                    return;
                }
                if (id == 203) {
                    startPopup(2, param);
                    return;
                }
                if (id == 204) {
                    // 255 cancels the queued script; any other value queues that script to start
                    // once removeObject sees bonusRemaining reach 0.
                    if (param == 255) {
                        scriptDelay = -1;
                        queuedScript = -1;
                        return;
                    }
                    GameObject.bonusRemaining = 0;
                    queuedScript = param;
                } else {
                    if (id == 205) {
                        setHint(2, -1);
                        setHudMode(1, 6);
                        player.state = 13;
                        player.subState = 4;
                        player.timer = 20;
                        player.setAnimation(56);
                        return;
                    }
                    if (id == 230) {
                        starsActive = param == 1;
                        return;
                    }
                    if (id == 232) {
                        removeObject(GameObject.scriptedObject);
                        GameObject.scriptedObject = null;
                        return;
                    }
                }
            }
        }
    }

    /**
     * 255 ends the game with popup type 3 and sets the continue point to -2. On levels 2 and 4
     * loading starts at once; on other levels popup type 5 shows first and finishPopup starts the
     * load. Either way the checkpoint is dropped, maxLevel may rise, and settings are saved.
     */
    private static void enterLevel(int level) {
        if (level == 255) {
            startPopup(3, 24);
            savedLevelIndex = -2;
            playMusic(4);
        } else {
            if (loadedLevel == 2 || loadedLevel == 4) {
                gameState = 6;
                loadStep = 0;
                stateTick = 0;
                startingLevel = true;
            } else {
                startPopup(5, loadedLevel);
                playMusic(3);
            }
            targetLevel = level;
            lastLevel = -1;
            if (maxLevel < level)
                maxLevel = level;
        }
        saveSettings(true);
    }

    /**
     * Updates the objects not marked removed that are visible or carry flag 0x40000000, then
     * compacts the list in place keeping its order: with removed entries at 1 and 3 of five,
     * entries 0, 2 and 4 move to 0, 1 and 2. An exception skips the rest of the pass, compaction
     * included.
     */
    private static void updateObjects() {
        int i;
        try {
            for (i = 0; i < objectCount; i++)
                if ((objects[i].flags & 0x1000) == 0
                        && ((objects[i].flags & 0x40000000) != 0
                        || objects[i].isVisible(1)))
                    objects[i].update();

            // compact the list, dropping removed objects
            i = 0;
            for (int j = 0; j < objectCount; j++)
                if ((objects[j].flags & 0x1000) != 0) {
                    objects[j] = null;
                } else {
                    if (i != j) {
                        objects[i] = objects[j];
                        objects[j] = null;
                    }
                    i++;
                }

            objectCount = i;
        } catch (Exception exception) {
        }
    }

    /**
     * Same selection as updateObjects, run after the camera and HUD have been drawn.
     */
    private static void updateObjectsLate() {
        for (int i = 0; i < objectCount; i++)
            if ((objects[i].flags & 0x40000000) != 0 || objects[i].isVisible(1))
                objects[i].postUpdate();

    }

    /**
     * Sets targetCamX and targetCamY from the player. The view spans 176 world units (121 pixels
     * times 16/11), so 22528, which is 88 << 8, centres the player, while 14848 (58 << 8) and
     * 29952 (117 << 8) place it about a third in from either side depending on facing. With
     * cameraFollows false the target snaps to whole screens.
     */
    private static void computeCamera() {
        GameObject p = player;
        if (cameraFollows) {
            if (cameraLocked)
                return;
            boolean swinging = p.action == 17;
            if (p.state == 16) {
                int bounds[] = p.linked.getBounds();
                targetCamX = -(bounds[0] + bounds[2]) / 2
                        + ((p.flags & 1) == 0 ? 14848 : 29952);
                targetCamY = -(bounds[1] + bounds[3]) / 2 + 8960;
            } else if (zoomLevel <= 0 && p.state != 13 && !swinging) {
                boolean facing = ((p.flags & 1) == 0) ^ (p.state == 10);
                if (swinging) {
                    targetCamX = -p.x + (facing ? 8960 : 35840);
                } else
                if (p.state != 15 && p.action != 77 && p.action != 76
                        && p.action != 80 && p.action != 79) {
                    targetCamX = -p.x + (facing ? 14848
                            : 29952);
                } else {
                    int bounds[] = p.getBounds();
                    targetCamX = -(bounds[0] + bounds[2]) / 2 + 22528;
                }
                targetCamY = -p.y;
                if ((p.flags & 0x400) != 0)
                    targetCamY += 33792;
                else if ((p.flags & 0x800) != 0)
                    targetCamY += 14848;
                else if (p.state != 10 && p.state != 9)
                    targetCamY = -p.y + 33792;
                else
                    targetCamY += 22528;
            } else {
                int bounds[] = p.getBounds();
                targetCamX = -(bounds[0] + bounds[2]) / 2 + 22528;
                if (zoomLevel == 0)
                    targetCamY = -(bounds[1] + bounds[3]) / 2 + (viewH / 2 << 8);
            }
            // The swing lead ramps over six frames: after 3 frames facing left 12288 * 3 / 6 =
            // 6144 is added, up to a cap of 12288.
            if ((p.params[18] > 4 || swinging) && zoomLevel == 0) {
                if (swinging && (p.flags & 1) != 0)
                    swingLeft++;
                else
                    swingLeft = 0;
                if (swinging && (p.flags & 1) == 0)
                    swingRight++;
                else
                    swingRight = 0;
                targetCamX += swingLeft < 6 ? (12288 * swingLeft) / 6 : 12288;
                targetCamX -= swingRight < 6 ? (12288 * swingRight) / 6 : 12288;
                return;
            }
        } else {
            int bounds[] = p.getBounds();
            targetCamX = -p.x;
            // 0xb000 is 176 << 8, one screen; % keeps the sign, so a negative target rounds
            // towards 0: -50000 becomes -45056.
            targetCamX -= targetCamX % 0xb000;
            targetCamY = -(bounds[1] + bounds[3] >> 1);
            targetCamY -= targetCamY % 0xb000;
        }
    }

    /**
     * Positive amounts shake vertically and negative ones horizontally, by the absolute value; 10
     * or more also plays sound 6.
     */
    public static void setShake(int amount) {
        if (amount > 0) {
            shakeCount = amount;
            shakeVertical = true;
            if (amount >= 10) {
                playMusic(6);
                return;
            }
        } else {
            shakeCount = -amount;
            shakeVertical = false;
        }
    }

    public static void accelerateZoomIn() {
        zoomRate = 2;
    }

    public static void stopZoom() {
        zoomRate = -2;
        tiltRate = -2;
    }

    public static void startTilt() {
        tiltRate = 2;
    }

    public static void stopTilt() {
        tiltRate = -2;
    }

    /**
     * Normally the 121-pixel square at (4, 10); on script frame 0 the band between the letterbox
     * bars (y 21, height 77); a hint panel cuts the height to 110. In states 4 and 5 it is the
     * band between the intro dividers.
     */
    private static void computeViewport() {
        int top;
        int height;
        if (gameState != 4 && gameState != 5) {
            top = 10;
            height = 121;
            if (introRunning && introFrame == 0) {
                top = 21;
                height = 77;
            }
            if (hintIndex >= 0 && height > 120)
                height = 110;
        } else {
            top = logoTop + 2;
            height = logoBottom - logoTop - 3;
        }
        viewX = 4;
        viewY = top;
        viewW = 121;
        viewH = height;
    }

    /**
     * Moves the camera half way to its target each frame (from 0 towards -1000 it gives -500,
     * -750, -875), clamps it to the map and applies shake, zoom and tilt, then draws the back
     * buffer, effects, live tiles, objects, stars and bars. In the pause menu the camera is frozen
     * but the scene is still drawn.
     */
    private static void updateCamera() {
        int shake = 0;
        if (gameState != 9) // not in the pause menu
        {
            // Lowest camera value: a 20-tile map gives -((220 - 121) << 8) * 16 / 11 = -36864,
            // where the view's right edge meets the map's.
            int minX = -(mapWidth * 11 - 121 << 8) * 16 / 11;
            int minY = -(mapHeight * 11 - 121 << 8) * 16 / 11;
            if (introRunning) // scripted scene
            {
                camX = baseCamX;
                camY = baseCamY;
            } else if (cameraFollows) // follow player
            {
                if (targetCamX > 0)
                    targetCamX = 0;
                if (targetCamX < minX)
                    targetCamX = minX;
                if (targetCamY > 0)
                    targetCamY = 0;
                if (targetCamY < minY)
                    targetCamY = minY;
                camY = (camY + targetCamY) / 2;
                camX = (camX + targetCamX) / 2;
            } else
            {
                camX = targetCamX;
                camY = targetCamY;
            }
            if (shakeCount > 0)
            {
                // The amplitude is shakeCount << 7 with alternating sign: counts 4, 3 and 2 give
                // 512, -384 and 256.
                shake = shakeCount << 7;
                if ((shakeCount & 1) != 0)
                    shake = -shake;
                if (shakeVertical)
                    camY += shake;
                else
                    camX += shake;
                shakeCount--;
            }
            // Clamped again after the shake so the view never leaves the map.
            if (camX > 0)
                camX = 0;
            if (camX < minX)
                camX = minX;
            if (camY > 0)
                camY = 0;
            if (camY < minY)
                camY = minY;
            // The rates are added each frame and cleared when a limit is reached, so a single call
            // to accelerateZoomIn or stopZoom moves the bars all the way.
            zoomLevel += zoomRate;
            tiltLevel += tiltRate;
            if (zoomLevel < 0) {
                zoomLevel = 0;
                zoomRate = 0;
            }
            if (zoomLevel > 15) {
                zoomLevel = 15;
                zoomRate = 0;
            }
            if (tiltLevel < 0) {
                tiltLevel = 0;
                tiltRate = 0;
            }
            if (tiltLevel > 8) {
                tiltLevel = 8;
                tiltRate = 0;
            }
        }
        int camTileX = -(camX >> 8);
        int camTileY = -(camY >> 8);
        try {
            // Effects only need new screen positions when the camera moved by a whole unit;
            // objects can move themselves, so they are always updated.
            boolean moved = !(camTileX == prevCamX && camTileY == prevCamY);
            if (moved)
                for (int j1 = 0; j1 < effectCount; j1++)
                    effects[j1].updateScreenPosition();

            for (int k1 = 0; k1 < objectCount; k1++)
                objects[k1].updateScreenPosition();

        } catch (Exception exception) {
        }
        computeViewport();
        try {
            updateTileCursor(camTileX, camTileY);
            drawTiles();
            setClip(viewX, viewY, viewW, viewH);
            for (int k1 = 0; k1 < effectCount; k1++)
                if (effects[k1].isVisible(2))
                    effects[k1].draw(screenGraphics);

            if (levelType == 0)
                drawTileGrid(camTileX, camTileY);
        } catch (Exception exception1) {
        }
        try {
            setClip(viewX, viewY, viewW, viewH);
            // While a script runs past its opening transition, only script objects and type bit
            // 0x800000 objects are drawn. Otherwise layers 2, 3 and 4 are drawn in that order, so
            // higher layers cover lower ones.
            if (introRunning && introFrame < 12) {
                if (introRunning)
                    drawScriptObjects();
            } else {
                for (int layer = 2; layer <= 4; layer++) {
                    for (int n = 0; n < objectCount; n++)
                        if (objects[n].layer == layer
                                && ((objects[n].flags
                                & 0x80000000) != 0
                                || objects[n].isVisible(2)))
                            objects[n].draw(screenGraphics);

                }

            }
        } catch (Exception exception2) {
        }
        if (levelType == 2)
            drawStars();
        if (zoomLevel > 0) {
            setClip(4, 10, 121, 121);
            screenGraphics.setColor(0);
            screenGraphics.fillRect(4, viewY, zoomLevel, viewH);
            screenGraphics.fillRect(125 - zoomLevel, viewY, zoomLevel, viewH);
        }
        if (tiltLevel > 0) {
            setClip(4, 10, 121, 121);
            screenGraphics.setColor(4456448);
            screenGraphics.fillRect(4, 10, 121, tiltLevel);
            screenGraphics.fillRect(4, 131 - tiltLevel, 121, tiltLevel);
        }
        if (!cameraFollows && shake != 0) {
            if (introRunning) {
                setClip(4, 10, 0, 88);
            } else {
                setClip(4, 10, 121, 121);
            }
            screenGraphics.setColor(0);
            screenGraphics.fillRect(4, 10, 121, 2);
            if (hintIndex < 0 && loadedLevel == 1)
                screenGraphics.fillRect(4, 129, 121, 2);
        }
    }

    /**
     * 80 stars over a 121-pixel square; % can give negative starting positions, which drawStars
     * wraps back into range. Horizontal speeds run from -10 to -6.
     */
    private static void initStars()
    {
        starX = new int[80];
        starY = new int[80];
        starSpeed = new int[80];
        starBright = new byte[80];
        for(int i = 0; i < 80; i++)
        {
            starX[i] = (random.nextInt() % 100 * 121) / 100;
            starY[i] = (random.nextInt() % 100 * 121) / 100;
            starSpeed[i] = -10 + Math.abs(random.nextInt() % 5);
            starBright[i] = (byte)(random.nextInt() % 2);
        }

        starsActive = true;
    }

    /**
     * Stars move only outside the pause menu and while starsActive is set, and their positions
     * wrap to 0 to 120 on both axes.
     */
    private static void drawStars()
    {
        for(int i = 0; i < 80; i++)
        {
            if(starsActive && gameState != 9)
            {
                starX[i] += starSpeed[i];
                starY[i] += 2;
            }
            int x = starX[i];
            int y = starY[i];
            for(; x < 0; x += 121);
            for(; x >= 121; x -= 121);
            for(; y < 0; y += 121);
            for(; y >= 121; y -= 121);
            starX[i] = x;
            starY[i] = y;
            screenGraphics.setColor(16777215);
            if(starBright[i] != 0)
                screenGraphics.fillRect(x, y, 2, 2);
            else
                screenGraphics.fillRect(x, y, 1, 1);
        }
    }

    /**
     * Draws the cells with bit 0 set straight to the screen every frame, in front of the back
     * buffer and the effects. camTileX is in world units and the offsets turn its part of a
     * 16-unit tile into pixels: camTileX 40 gives startX 2 and offsetX 4 - (27 % 11) = -1.
     */
    private static void drawTileGrid(int camTileX, int camTileY)
    {
        setClip(viewX, viewY, viewW, viewH);
        int offsetX = 4 - (camTileX * 11 / 16) % 11;
        int offsetY = 10 - (camTileY * 11 / 16) % 11;
        int startX = camTileX >> 4;
        int startY = camTileY >> 4;
        int countX = ((camTileX + 176 - 1) >> 4) - startX;
        int countY = ((camTileY + 176 - 1) >> 4) - startY;
        for(int y1 = 0; y1 <= countY; y1++)
        {
            int tileIdx = startX + (startY + y1) * mapWidth;
            int drawY = offsetY + y1 * 11;
            for(int x1 = 0; x1 <= countX; x1++)
            {
                int drawX = offsetX + x1 * 11;
                int tileType;
                if((tileFlags[tileIdx] & 1) == 0)
                    tileType = -1;
                else
                    tileType = tileImageIndices[tileIdx] & 0xff;
                if(tileType >= 0 && tileImages[tileType] != null)
                    screenGraphics.drawImage(tileImages[tileType], drawX, drawY, Graphics.TOP | Graphics.LEFT);
                tileIdx++;
            }

        }

    }

    /**
     * Marks the whole HUD dirty, so on the next drawHud the hint panel replaces the bars.
     */
    public static void setHint(int id, int sub)
    {
        hintIndex = id;
        hintSub = sub;
        dirtyFlags |= 0xffff0000;
    }

    /**
     * Also blacks out the side strips; because it draws, it needs screenGraphics, which is only
     * set during a paint.
     */
    public static void clearHint()
    {
        hintIndex = -1;
        hintSub = -1;
        dirtyFlags |= 0xffff0000;
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 4, 160);
        screenGraphics.fillRect(125, 0, 3, 160);
    }

    /**
     * A new id replaces the current one only after its static display has run out; ids above 4
     * show statically for 8 frames, and the others animate.
     */
    public static void setToast(int val)
    {
        if(toastTimer <= 1)
            toastId = val;
        if(val > 4)
            toastTimer = 8;
    }

    /**
     * Mode 1 starts the swinging gauge at phase 0, mode 2 the fill gauge at 13, and mode 3 a
     * countdown from 300.
     */
    public static void setHudMode(int mode, int value)
    {
        hudMode = mode;
        hudValue = value;
        switch(hudMode)
        {
        case 1:
            hudPhase = 0;
            hudVelocity = 0;
            hudSpeed = 256;
            return;

        case 2:
            hudPhase = 13;
            hudVelocity = 1;
            return;

        case 3:
            hudPhase = 300;
            break;

        default:
            break;
        }
    }

    /**
     * Mode 1: key presses push the velocity by 512, capped at 1024 and damped by an eighth each
     * frame; the needle speed grows by 1/24 plus a quarter of the velocity, and hudPhase moves by
     * the speed >> 8. At ±60 the phase clamps, the needle stops, hudValue drops by one and true is
     * returned. Mode 2: each press adds 6 up to 26, otherwise it drains by 1, and reaching 0 hides
     * the gauge and returns true.
     */
    public static boolean updateHudMode()
    {
        switch(hudMode)
        {
        case 1:
            if((keysPressed & 0x1010) != 0)
                hudVelocity -= 512;
            if((keysPressed & 0x2040) != 0)
                hudVelocity += 512;
            if(Math.abs(hudVelocity) > 1024)
                if(hudVelocity < 0)
                    hudVelocity = -1024;
                else
                    hudVelocity = 1024;
            // Example: a velocity of 1024 damps to 896; with hudSpeed 256 the next speed is 256 +
            // 10 + 224 = 490, which moves the phase by 1.
            hudVelocity -= hudVelocity / 8;
            hudSpeed = hudSpeed + hudSpeed / 24 + hudVelocity / 4;
            // A speed of exactly 0 is replaced by 64, which the 1/24 term then grows.
            if(hudSpeed > 1024)
                hudSpeed = 1024;
            else
            if(hudSpeed < -1024)
                hudSpeed = -1024;
            else
            if(hudSpeed == 0)
                hudSpeed = 64;
            hudPhase += hudSpeed >> 8;
            if(Math.abs(hudPhase) > 60)
            {
                if(hudPhase < 0)
                    hudPhase = -60;
                else
                    hudPhase = 60;
                hudSpeed = 0;
                hudValue--;
                return true;
            }
            break;

        case 2:
            if(hudPhase < 26)
                setToast(1);
            if((keysPressed & 0x4020) != 0)
            {
                if(hudPhase < 25)
                    hudPhase += 6;
                if(hudPhase > 26)
                    hudPhase = 26;
                break;
            }
            if(hudPhase < 26 && hudPhase > 0)
                hudPhase--;
            if(hudPhase == 0)
            {
                hudValue = -1;
                return true;
            }
            break;

        default:
            break;
        }
        return false;
    }

    /**
     * A 22-pixel bar three rows high: a background in colour back, then length pixels of fill in
     * colour edge on the outer rows and centre on the middle one. Bit 0 of flags overdraws the
     * fill in two other fixed colours, which the HUD timers use for flashing.
     */
    private static void drawBar(int x, int y, int type, int length, int flags)
    {
        int edge, centre, back;
        switch(type)
        {
        case 1:
            edge = 28592;
            centre = 41215;
            back = 470582;
            break;

        case 2:
            edge = 7078145;
            centre = 12058624;
            back = 4002308;
            break;

        default:
            edge = 9699584;
            centre = 0xff0000;
            back = 5838342;
            break;
        }
        screenGraphics.setColor(back);
        screenGraphics.fillRect(x, y, 22, 3);
        screenGraphics.setColor(back);
        screenGraphics.drawLine(x, y + 1, x + 21, y + 1);
        if(length > 0)
        {
            screenGraphics.setColor(edge);
            screenGraphics.drawLine(x, y, x + length, y);
            screenGraphics.drawLine(x, y + 2, x + length, y + 2);
            screenGraphics.setColor(centre);
            screenGraphics.drawLine(x, y + 1, x + length, y + 1);
        }
        if((flags & 1) == 1)
        {
            screenGraphics.setColor(13421772);
            screenGraphics.drawLine(x, y, x + length, y);
            screenGraphics.drawLine(x, y + 2, x + length, y + 2);
            screenGraphics.setColor(16777215);
            screenGraphics.drawLine(x, y + 1, x + length, y + 1);
        }
    }

    /**
     * Scales value out of max to 0 to 21 pixels, so 50 of 100 gives 10. A non-zero value whose
     * share rounds to 0 or below still gets 1, and anything past max is capped at 21.
     */
    private static int barLength(int value, int max)
    {
        if(value == 0)
            return 0;
        int length;
        if((length = (value * 21) / max) <= 0)
            length = 1;
        if(length > 21)
            length = 21;
        return length;
    }

    /**
     * Draws only what dirtyFlags or a changed value asks for, since the screen is not cleared
     * between frames. A changed bar length sets that bar's timer to 5 or 6, so the odd frames of
     * the countdown flash it. It also draws the toast, the gauges and the countdown, and advances
     * them while play is running.
     */
    private static void drawHud()
    {
        int isJack = (player == GameObject.jack) ? 1 : 0;
        int hasAnn = (GameObject.ann != null) ? 1 : 0;
        int hasBoss = (GameObject.boss != null) ? 1 : 0;
        int running = (gameState != 9 && popupIndex < 0) ? 1 : 0;
        int hp = barLength(player.health, 100);
        if(hpValue != hp)
        {
            dirtyFlags |= 0x20000;
            // 6 - (timer & 1) keeps the timer's current parity, so a timer at 3 restarts at 5 and
            // the flashing does not skip a beat.
            if(hpValue >= 0)
                hpTimer = 6 - (hpTimer & 1);
        }
        if(hpTimer > 0)
        {
            hpTimer--;
            dirtyFlags |= 0x20000;
        }
        int ammo;
        if(isJack != 0)
        {
            if(hasAnn != 0)
                ammo = barLength(GameObject.ann.health, 100);
            else
                ammo = 0;
        } else
            ammo = barLength(player.params[14], 50);
        if(ammoValue != ammo)
        {
            dirtyFlags |= 0x40000;
            if(ammoValue >= 0)
                ammoTimer = 6 - (ammoTimer & 1);
        }
        if(ammoTimer > 0)
        {
            ammoTimer--;
            dirtyFlags |= 0x40000;
        }
        int bossBar = bossValue;
        // Boss health is scaled against 500 on level 5 and 700 on every other level.
        if(isJack == 0 && hasBoss != 0)
            bossBar = barLength(GameObject.boss.health, loadedLevel == 5 ? 500 : 700);
        if(bossValue != bossBar)
        {
            dirtyFlags |= 0x80000;
            if(bossValue >= 0)
                bossTimer = 6 - (bossTimer & 1);
        }
        if(bossTimer > 0)
        {
            bossTimer--;
            dirtyFlags |= 0x80000;
        }
        setClip(0, 0, 128, 160);
        Sprite iconSpr = sprites[29];
        if(toastId >= 0)
        {
            if(toastTimer > 1)
            {
                if(hudValue >= 0 && (toastId == 5 || toastId == 13))
                    iconSpr.drawFrame(screenGraphics, toastId, 64, 129, 0, 0, 0);
                else
                if(hudValue >= 0 && (toastId == 7 || toastId == 15))
                    iconSpr.drawFrame(screenGraphics, toastId, 64, 129, 0, 0, 0);
                else
                    iconSpr.drawFrame(screenGraphics, toastId, 64, 129, 0, 0, 0);
                if(running != 0)
                {
                    toastTimer--;
                    if(toastTimer == 1)
                        toastId = -1;
                }
            } else
            {
                int icon = toastId;
                if(hasBoss != 0 && icon == 1 && player.params[23] > 0 && player.params[23] < 4 && player.params[16] != 1)
                    if(player.x < GameObject.boss.x)
                        icon = 2;
                    else
                        icon = 0;
                iconSpr.drawAnimFrame(screenGraphics, icon, toastTimer, 64, 129, 0, 0, 0);
                // Alternates the animation frame between 0 and 1.
                if(running != 0)
                    toastTimer = 1 - toastTimer;
            }
        }
        if(hudValue >= 0)
        {
            switch(hudMode)
            {
            case 1:
                // In its last frames hudValue counts down every running frame, and odd values
                // blink the needle off.
                if(hudValue < 6 && running != 0)
                    hudValue--;
                if((hudValue & 1) == 0)
                {
                    iconSpr.drawFrame(screenGraphics, 16, 64, 119, 0, 0, 0);
                    // The colour shifts with the needle's distance from the centre, and three
                    // lines one step apart make it thicker.
                    screenGraphics.setColor(128 + Math.abs(hudPhase) * 127 / 90, 255 - Math.abs(hudPhase) * 250 / 90, Math.abs(hudPhase) * 64 / 90);
                    screenGraphics.drawLine(64, 119, 64 + (GameObject.cos(hudPhase - 90) * 45 >> 8), 119 + (GameObject.sin(hudPhase - 90) * 45 >> 8));
                    screenGraphics.drawLine(64, 119, 64 + (GameObject.cos((hudPhase - 90) - 1) * 45 >> 8), 119 + (GameObject.sin((hudPhase - 90) - 1) * 45 >> 8));
                    screenGraphics.drawLine(64, 119, 64 + (GameObject.cos((hudPhase - 90) + 1) * 45 >> 8), 119 + (GameObject.sin((hudPhase - 90) + 1) * 45 >> 8));
                }
                break;

            case 2:
                iconSpr.drawFrame(screenGraphics, 17, 64, 99, 0, 0, 0);
                // A full gauge counts hudValue down, hiding the fill on odd values.
                if(hudPhase == 26 && running != 0)
                    hudValue--;
                if((hudValue & 1) == 0)
                {
                    screenGraphics.setColor(Sprite.blendColor(16711680, 255, hudPhase, 26));
                    screenGraphics.fillRect(63, 100 - hudPhase, 3, hudPhase);
                }
                break;

            case 3:
                // countdown timer, hudPhase counts tenths of a second
                screenGraphics.setColor(0);
                screenGraphics.fillRect(50, 10, 28, 11);
                fontSprite.palette = 0;
                // Formats minutes and seconds: hudPhase 95 gives 00: and, because it is under 100,
                // a padding 0, then 9, so 00:09; hudPhase 300 gives 00:30.
                String s = (new StringBuffer()).append("0").append(hudPhase / 600).append(":").toString();
                if(hudPhase < 100)
                    s = (new StringBuffer()).append(s).append("0").toString();
                String text = (new StringBuffer()).append(s).append("").append(hudPhase % 600 / 10).toString();
                if((hudValue & 1) == 0)
                    fontSprite.drawString(screenGraphics, text, 64, 11, 17);
                if(hudPhase > 0)
                {
                    if(running != 0)
                        hudPhase--;
                    break;
                }
                // At 0 each running frame takes one from hudValue, and when it reaches 0 the
                // failure popup opens.
                if(running != 0)
                {
                    hudValue--;
                    if(hudValue == 0)
                    {
                        pendingStateFlag = 2;
                        startPopup(1, 1);
                    }
                }
                break;

            default:
                break;
            }
        }
        if(hintIndex >= 0 && getText(3, hintIndex) != "")
        {
            if((dirtyFlags & 65536) != 0)
            {
                screenGraphics.setColor(2826511);
                screenGraphics.fillRect(0, 120, 128, 40);
                screenGraphics.setColor(6112796);
                screenGraphics.drawLine(0, 121, 128, 121);
                screenGraphics.setColor(0);
                screenGraphics.drawLine(0, 120, 128, 120);
                fontSprite.palette = 0;
                if(hintSub >= 0)
                {
                    screenGraphics.setColor(-8076544);
                    screenGraphics.drawRect(7, 129, 17, 22);
                    sprites[27].drawFrame(screenGraphics, hintSub, 8, 130, 0, 0, 0);
                    fontSprite.drawWrappedString(screenGraphics, getText(3, hintIndex), 80, 140, 3);
                } else
                {
                    fontSprite.drawWrappedString(screenGraphics, getText(3, hintIndex), 64, 141, 3);
                }
                drawHintLabels(screenGraphics, 40, 37);
            }
        } else
        {
            if((dirtyFlags & 65536) != 0)
            {
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 131, 128, 29);
                if(isJack != 0)
                {
                    fontSprite.drawString(screenGraphics, "JACK", 4, 132, 20);
                    if(hasAnn != 0)
                        fontSprite.drawString(screenGraphics, "ANN", 53, 132, 20);
                } else
                {
                    fontSprite.drawString(screenGraphics, "KONG", 4, 132, 20);
                    if(hasBoss != 0)
                        fontSprite.drawString(screenGraphics, "V-REX", 59, 132, 20);
                }
                drawHintLabels(screenGraphics, 40, 37);
            }
            // The side borders are cleared once and the bit is then dropped.
            if((dirtyFlags & 4096) != 0)
            {
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 10, 4, 121);
                screenGraphics.fillRect(125, 10, 7, 121);
                dirtyFlags &= -4097;
            }
            if((dirtyFlags & 131072) != 0)
            {
                if(isJack != 0)
                    drawBar(24, 134, 0, hp, hpTimer);
                else
                    drawBar(26, 132, 0, hp, hpTimer);
                hpValue = hp;
            }
            if((dirtyFlags & 262144) != 0)
            {
                if(isJack != 0)
                {
                    if(hasAnn != 0)
                        drawBar(71, 134, 0, ammo, ammoTimer);
                } else
                {
                    drawBar(26, 136, 1, ammo, ammoTimer);
                }
                ammoValue = ammo;
            }
            if((dirtyFlags & 0x80000) != 0)
            {
                if(hasBoss != 0)
                    drawBar(86, 134, 2, bossBar, bossTimer);
                bossValue = bossBar;
            }
        }
        // Clears the upper half, which belongs to drawHud; the lower bits belong to the intro
        // overlay.
        dirtyFlags &= 65535;
    }

    /**
     * Brings the back buffer up to date for a camera position in world units. If the tile cell has
     * not changed nothing is drawn; after a reset, or a jump of 12 tiles or more, the whole 12 by
     * 12 block is redrawn; otherwise only the newly exposed strips.
     */
    private static void updateTileCursor(int camTileX, int camTileY)
    {
        int cellX = camTileX >> 4;
        int cellY = camTileY >> 4;
        int prevCellX = prevCamX >> 4;
        int prevCellY = prevCamY >> 4;
        if(cellX == prevTileX && cellY == prevTileY)
        {
            prevTileX = cellX;
            prevTileY = cellY;
            prevCamX = camTileX;
            prevCamY = camTileY;
            return;
        }
        if(prevTileX == -1 && prevTileY == -1 || Math.abs(cellX - prevCellX) >= 12 || Math.abs(cellY - prevCellY) >= 12)
        {
            fillTileRegion(cellX, cellY, cellX + 12, cellY + 12);
        } else
        {
            // redraw only the newly exposed columns and rows
            int baseX = camTileX >= prevCamX ? prevCellX : cellX;
            int baseY = camTileY >= prevCamY ? prevCellY : cellY;
            int otherX = cellX + prevCellX - baseX;
            int otherY = cellY + prevCellY - baseY;
            // Example moving right from x 150 to 170: previous cell 9, new cell 10, baseX 9,
            // otherX 10, left 21 and right 22, so only column 21, the new rightmost one, is drawn.
            int left = prevCamX < camTileX ? baseX + 12 : baseX;
            int right = left - baseX + otherX;
            // With no change of column the range is empty, and a move within the tile widens it by
            // one column on the side moved towards.
            if(left == right)
                if(camTileX > prevCamX)
                    left--;
                else
                if(camTileX < prevCamX)
                    right++;
            int top = prevCamY <= camTileY ? otherY : baseY;
            fillTileRegion(left, top, right, top + 12);
            int rowTop = prevCamY < camTileY ? baseY + 12 : baseY;
            int rowBottom = prevCamY < camTileY ? otherY + 12 : otherY;
            if(rowTop == rowBottom)
                if(camTileY > prevCamY)
                    rowTop--;
                else
                if(camTileY < prevCamY)
                    rowBottom++;
            fillTileRegion(otherX, rowTop, baseX + 12, rowBottom);
        }
        prevTileX = cellX;
        prevTileY = cellY;
        prevCamX = camTileX;
        prevCamY = camTileY;
    }

    /**
     * The second layer is drawn first and the main layer over it; cells with bit 0 set are left to
     * drawTileGrid.
     */
    private static void drawTileAt(Graphics g, int tileIndex, int x, int y)
    {
        if(tileLayerIndices != null)
        {
            int type = tileLayerIndices[tileIndex] & 0xff;
            if(altTileImages[type] != null)
                g.drawImage(altTileImages[type], x, y, Graphics.TOP | Graphics.LEFT);
        }
        if((tileFlags[tileIndex] & 1) == 0)
        {
            int type = tileImageIndices[tileIndex] & 0xff;
            if(tileImages[type] != null)
                g.drawImage(tileImages[type], x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * End coordinates are exclusive and clipped to the map. Each cell is drawn at its map position
     * modulo 132, so column 13 lands at pixel 11, over whatever column 1 left there.
     */
    private static void fillTileRegion(int x0, int y0, int x1, int y1)
    {
        if(x1 > mapWidth)
            x1 = mapWidth;
        if(y1 > mapHeight)
            y1 = mapHeight;
        if(x0 != x1 && y0 != y1)
        {
            setBackClip(0, 0, 132, 132);
            for(int x = x0; x < x1; x++)
                for(int y = y0; y < y1; y++)
                {
                    int tileIndex = x + y * mapWidth;
                    int drawX = (x * 11) % 132;
                    int drawY = (y * 11) % 132;
                    drawTileAt(backGraphics, tileIndex, drawX, drawY);
                }
        }
    }

    /**
     * Copies the ring buffer to the view in up to four pieces to undo the wrap: with a buffer
     * offset of 30 across, the first piece shows buffer columns 30 to 131 at the view's left and
     * the second shows columns 0 to 29 after them.
     */
    private static void drawTiles()
    {
        int x = -(camX >> 8);
        int y = -(camY >> 8);
        x = (x * 11) / 16 % 132;
        y = (y * 11) / 16 % 132;
        int w0 = 132 - x;
        int w1 = 132 - w0;
        int h0 = 132 - y;
        int h1 = 132 - h0;
        drawBackgroundPiece(4, 10, w0, h0, 4 - x, 10 - y);
        drawBackgroundPiece(4 + w0, 10, w1, h0, 4 + w0, 10 - y);
        drawBackgroundPiece(4, 10 + h0, w0, h1, 4 - x, 10 + h0);
        drawBackgroundPiece(4 + w0, 10 + h0, w1, h1, 4 + w0, 10 + h0);
    }

    /**
     * Crops the piece to the view rectangle and skips it when nothing is left; MIDP treats anchor
     * 0 as TOP | LEFT.
     */
    private static void drawBackgroundPiece(int clipX, int clipY, int clipW, int clipH, int drawX, int drawY)
    {
        if(clipX < viewX)
        {
            clipW = (clipW - viewX) + clipX;
            clipX = viewX;
        }
        if(clipY < viewY)
        {
            clipH = (clipH - viewY) + clipY;
            clipY = viewY;
        }
        if(clipX + clipW > viewX + viewW)
            clipW = (viewX + viewW) - clipX;
        if(clipY + clipH > viewY + viewH)
            clipH = (viewY + viewH) - clipY;
        if(clipW <= 0 || clipH <= 0)
        {
            return;
        } else
        {
            setClip(clipX, clipY, clipW, clipH);
            screenGraphics.drawImage(backBuffer, drawX, drawY, 0);
            return;
        }
    }

    /**
     * Popups open with bars closing over frames 2 to 6, or jump straight to the text at frame 7
     * while a script runs. Ten frames of input lock keep the key that caused the popup from
     * closing it.
     */
    public static void startPopup(int popupType, int idx)
    {
        popupIndex = idx;
        GameView.popupType = popupType;
        popupAnim = 2;
        dirtyFlags |= 0xffff0000;
        if(introRunning)
            popupAnim = 7;
        zoomRate = 0;
        zoomLevel = 0;
        toastId = -1;
        setScreenDelay(10);
    }

    /**
     * Types 3 and 4 return to the main menu through startNewGame, and type 5 starts loading
     * targetLevel; the HUD and the borders are marked for redraw.
     */
    private static void finishPopup()
    {
        if(popupType == 3 || popupType == 4)
            startNewGame();
        else
        if(popupType == 5)
        {
            gameState = 6;
            loadStep = 0;
            stateTick = 0;
            startingLevel = true;
        }
        popupIndex = -1;
        dirtyFlags |= 0xffff0000;
        dirtyFlags |= 0x1000;
    }

    /**
     * From frame 7 the screen is black with the popup text: type 1 waits for its retry or menu
     * keys, and every other type closes on any held key. Before frame 7, two black bars grow from
     * the top and bottom by 11 pixels per frame.
     */
    private static void drawPopup()
    {
        setClip(0, 0, 128, 160);
        int h;
        int end;
        if(popupAnim >= 7 && popupAnim < 47)
        {
            screenGraphics.setColor(-16777216);
            screenGraphics.fillRect(0, 0, 128, 160);
            fontSprite.palette = 0;
            if(popupType == 1)
            {
                fontSprite.drawWrappedString(screenGraphics, getText(1, 6 + popupIndex), 64, 80, 3);
                drawHintLabels(screenGraphics, 32, 31);
                if((keysPressed & 0x14020) != 0)
                {
                    // Retry: objects are rebuilt from the layout at the checkpoint with their
                    // saved states, and play resumes with the tile changes undone.
                    clearObjects();
                    loadLevelLayout(false);
                    applyLoadFlags(8);
                } else
                if((keysPressed & 0x8000) != 0)
                    runMenuAction(31);
            } else
            {
                if(popupType == 3)
                    fontSprite.drawWrappedString(screenGraphics, getText(1, 24), 64, 80, 3);
                else
                if(popupType == 4)
                    fontSprite.drawWrappedString(screenGraphics, getText(1, popupIndex), 64, 80, 3);
                else
                if(popupType == 5)
                    fontSprite.drawWrappedString(screenGraphics, getText(1, 25), 64, 80, 3);
                else
                    fontSprite.drawWrappedString(screenGraphics, getText(3, popupIndex), 64, 80, 3);
                drawHintLabels(screenGraphics, 40, 37);
                // prevKeys is the mask held this frame, so holding any key closes the popup.
                if(prevKeys != 0)
                {
                    finishPopup();
                    return;
                }
            }
        } else
        {
            if(popupAnim < 7)
                h = popupAnim * 11;
            else
                h = (54 - popupAnim) * 11;
            end = 160 - h;
            screenGraphics.setColor(-16777216);
            screenGraphics.fillRect(0, 0, 128, h);
            screenGraphics.fillRect(0, end, 128, h);
            screenGraphics.setColor(-8076544);
            screenGraphics.drawLine(4, h - 1, 124, h - 1);
            screenGraphics.drawLine(4, end + 1, 124, end + 1);
            screenGraphics.setColor(-16777216);
            if(h < -1)
                screenGraphics.drawLine(4, (h - 1) + 11, 124, (h - 1) + 11);
            if(end > 142)
                screenGraphics.drawLine(4, (end + 1) - 11, 124, (end + 1) - 11);
        }
        if(popupAnim < 7)
            ++popupAnim;
        if(popupAnim > 54)
            finishPopup();
    }


    /**
     * With loop true the script loops from the start of the transition and cannot be skipped;
     * with false it runs once, starting the letterbox transition at frame 25. Script 1 skips the
     * closing half and runs its first step at once.
     */
    public static void startIntroScript(int index, boolean loop)
    {
        introRunning = true;
        if(loop)
        {
            introLoop = true;
            introFrame = 0;
        } else
        {
            introLoop = false;
            introFrame = 25;
        }
        zoomRate = 0;
        zoomLevel = 0;
        tiltLevel = 0;
        toastId = -1;
        prepareScript(index);
        dirtyFlags = -1;
        if(index == 1)
        {
            introFrame = 11;
            updateScript();
        }
    }

    /**
     * Byte 0 of scriptData is not read. Each script then has a 16-bit length; a positive length is
     * followed by a 16-bit skip offset and that many body bytes, so an entry takes length + 4
     * bytes, or 2 bytes when the length is 0 or below. If script 0 has length 10 it starts at 1,
     * so script 1 starts at 15. The skip offset is relative to the body start, and a negative one
     * means skipping ends the script.
     */
    public static void prepareScript(int index)
    {
        scriptCounter = 0;
        scriptStart = 1;
        scriptEnd = readShort(scriptData, 1);
        // skip to the requested script
        while(scriptCounter < index)
        {
            scriptCounter++;

            if(scriptEnd > 0)
                scriptStart += 4 + scriptEnd;
            else
                scriptStart += 2;
            scriptEnd = readShort(scriptData, scriptStart);
        }
        scriptStart += 2;
        if(scriptEnd > 0)
        {
            scriptJump = readShort(scriptData, scriptStart);
            scriptStart += 2;
            if(scriptJump >= 0)
                scriptJump += scriptStart;
        }
        scriptEnd += scriptStart;
        scriptPos = scriptStart;
        scriptOps = 0;
        scriptWait = 0;
        // Starts from the current camera rounded down to whole units.
        baseCamX = camX & ~0xff;
        baseCamY = camY & ~0xff;
        moveTargetX = 0;
        moveTargetY = 0;
        moveSteps = 0;
        captionText = -1;
        captionFrame = 255;
        // A fresh array each time, so the objects of a previous script are no longer reachable.
        scriptObjects = new GameObject[256];
    }

    /**
     * Hands control back to play: unless the player is in state 13 and is not GameObject.jack it
     * leaves its scripted state. The camera snaps to its target, the tiles are redrawn in full and
     * any shake stops.
     */
    public static void endScript()
    {
        if(!introRunning)
            return;
        introRunning = false;
        introLoop = false;
        dirtyFlags |= 0xffff0000;
        if(player != null && (player == GameObject.jack || player.state != 13))
        {
            player.flags &= ~0xc00;
            player.state = 4;
            player.subState = 0;
            computeCamera();
            setScreenDelay(5);
        }
        scriptObjects = null;
        GameObject.releaseAll();
        camX = targetCamX;
        camY = targetCamY;
        prevTileX = -1;
        prevTileY = -1;
        shakeCount = 0;
    }

    public static boolean isScriptDone()
    {
        if(scriptPos == scriptEnd && scriptWait == 0)
            return true;
        return false;
    }

    /**
     * Runs one frame of the active script once the transition is below frame 12: it counts down
     * the caption timer, handles the skip and pause keys, eases the camera, updates objects, then
     * executes commands until a wait.
     */
    private static void updateScript()
    {
        if(introFrame >= 12)
            return;
        if(introFrame == 0 && captionTimer > 0)
        {
            captionTimer--;
            if(captionTimer == 0)
            {
                captionText = -1;
                dirtyFlags |= 2;
            }
        }
        // Skipping needs a started, non-looping script: a key in 0x4020 jumps forward to
        // scriptJump, never backward, or ends a script that has no jump target.
        if(!introLoop && scriptPos > scriptStart)
        {
            if((prevKeys & 0x4020) != 0)
            {
                if(scriptJump < 0)
                {
                    endScript();
                    return;
                }
                if(scriptPos <= scriptJump)
                {
                    scriptPos = scriptJump;
                    scriptWait = 0;
                }
            } else
            if((keysPressed & 0x10000) != 0)
            {
                pushState();
                gameState = 9;
                setMenu(3, 1);
                stateTick = -1;
                return;
            }
        }
        if(moveSteps > 0)
        {
            // Linear easing: four steps from 0 to -1024 give -256, -512, -768 and -1024.
            baseCamX = ((moveSteps - 1) * baseCamX + moveTargetX) / moveSteps;
            baseCamY = ((moveSteps - 1) * baseCamY + moveTargetY) / moveSteps;
            moveSteps--;
        }
        for(int i = 0; i < objectCount; i++)
            if((objects[i].type & 0x800000) != 0 && objects[i].isVisible(2))
                objects[i].postUpdate();

        for(int i = 0; i < 256; i++)
        {
            GameObject obj;
            if((obj = scriptObjects[i]) != null)
            {
                // A script object with flag 0x8000000 whose current action has finished moves on
                // to the next one and stops moving.
                if((obj.flags & 0x8000000) != 0 && obj.actionStep >= 0 && obj.isActionDone())
                {
                    obj.advance();
                    obj.vx = 0;
                    obj.vy = 0;
                }
                obj.updateScreenPosition();
                if((obj.flags & 0x20000000) == 0)
                {
                    // Visible script objects other than the player and GameObject.ann are updated,
                    // and type 0x88022 always is; postUpdate runs for every object without flag
                    // 0x20000000.
                    if(obj.isVisible(2) && obj != player && obj != GameObject.ann || obj.type == 0x88022)
                        obj.update();
                    obj.postUpdate();
                }
            }
        }

        runScript();
    }

    /**
     * Executes commands until one sets a wait or the end is reached. Each command is an opcode
     * byte followed by fixed operands, and an unknown opcode consumes only its own byte, so every
     * opcode in the data has to be handled here. At the end a looping script restarts and any
     * other script ends.
     */
    public static void runScript()
    {
        do
        {
            // A wait of n makes the next n calls return here, one per frame.
            if(scriptWait > 0)
            {
                scriptWait--;
                return;
            }
            if(scriptPos >= scriptEnd)
            {
                if(introLoop)
                {
                    scriptPos = scriptStart;
                    scriptOps = 0;
                    scriptWait = 0;
                } else
                {
                    endScript();
                }
                return;
            }
            byte cmd = scriptData[scriptPos++];
            scriptOps++;
            switch(cmd)
            {

            case 11: { // move camera
                short x = readShort(scriptData, scriptPos);
                scriptPos += 2;
                short y = readShort(scriptData, scriptPos);
                scriptPos += 2;
                int steps = scriptData[scriptPos++] & 0xff;
                // Script coordinates are in world units; they are negated and shifted into camera
                // form.
                moveTargetX = -(x << 8);
                moveTargetY = -(y << 8);
                // With 0 steps the camera jumps at once.
                if(steps == 0)
                {
                    baseCamX = moveTargetX;
                    baseCamY = moveTargetY;
                }
                moveSteps = steps;
                break;
            }

            case 21: { // create object
                // Operands: id, one ignored byte, type, x and y as shorts, then one more ignored
                // byte.
                int objID = scriptData[scriptPos++] & 0xff;
                scriptPos++;
                int type = scriptData[scriptPos++] & 0xff;
                int x2 = readShort(scriptData, scriptPos);
                scriptPos += 2;
                int y2 = readShort(scriptData, scriptPos);
                scriptPos += 2;
                scriptPos++;
                if(type == 6)
                {
                    scriptObjects[objID] = new GameObject(26, type, x2, y2, null);
                } else
                {
                    // Types 20 and 18 get small position nudges, and type 18 alternates between
                    // two of them.
                    if(type == 20)
                    {
                        x2 -= 2;
                        y2--;
                    } else
                    if(type == 18 && !secondNudge)
                    {
                        x2++;
                        y2--;
                        secondNudge = true;
                    } else
                    if(type == 18 && secondNudge)
                    {
                        x2 += 2;
                        y2--;
                        secondNudge = false;
                    }
                    scriptObjects[objID] = new GameObject(type, x2, y2, 4);
                    scriptObjects[objID].state = -1;
                }
                scriptObjects[objID].flags |= 0x8000000;
                break;
            }

            case 22: { // delete object
                int objID = scriptData[scriptPos++] & 0xff;
                scriptObjects[objID] = null;
                break;
            }

            case 23: { // set flags
                int objID = scriptData[scriptPos++] & 0xff;
                int setFlags = readInt(scriptData, scriptPos);
                scriptPos += 4;
                scriptObjects[objID].flags |= setFlags;
                break;
            }

            case 24: { // clear flags
                int objID = scriptData[scriptPos++] & 0xff;
                int clearFlags = readInt(scriptData, scriptPos);
                scriptPos += 4;
                scriptObjects[objID].flags &= ~clearFlags;
                break;
            }

            case 25: {
                int objID = scriptData[scriptPos++] & 0xff;
                int action;
                // 255 stands for -1; when both are -1 the object's action sequence resumes at step
                // 0.
                if((action = scriptData[scriptPos++] & 0xff) == 255)
                    action = -1;
                int nextAction;
                if((nextAction = scriptData[scriptPos++] & 0xff) == 255)
                    nextAction = -1;
                if(action < 0 && nextAction < 0)
                {
                    scriptObjects[objID].actionStep = 0;
                } else
                {
                    scriptObjects[objID].action = action;
                    scriptObjects[objID].nextAction = nextAction;
                    scriptObjects[objID].actionStep = -1;
                }
                break;
            }

            case 26: {
                int objID = scriptData[scriptPos++] & 0xff;
                int anim = scriptData[scriptPos++] & 0xff;
                scriptObjects[objID].setAnimation(anim);
                break;
            }

            case 27: {
                int objID = scriptData[scriptPos++] & 0xff;
                int anim = scriptData[scriptPos++] & 0xff;
                scriptPos++;
                scriptObjects[objID].setAnimation(anim);
                break;
            }

            case 29: {
                int objID = scriptData[scriptPos++] & 0xff;
                scriptObjects[objID].advance();
                break;
            }

            case 30: { // set position
                int objID = scriptData[scriptPos++] & 0xff;
                short sx = readShort(scriptData, scriptPos);
                scriptPos += 2;
                short sy = readShort(scriptData, scriptPos);
                scriptPos += 2;
                scriptObjects[objID].x = sx << 8;
                scriptObjects[objID].y = sy << 8;
                break;
            }

            case 31: { // set target
                int objID = scriptData[scriptPos++] & 0xff;
                short sx = readShort(scriptData, scriptPos);
                scriptPos += 2;
                short sy = readShort(scriptData, scriptPos);
                scriptPos += 2;
                // Type 0x14 keeps its target in params 0 and 1, other types in params 1 and 2,
                // which they must already have.
                if(scriptObjects[objID].type == 0x14)
                {
                    if(scriptObjects[objID].params == null)
                        scriptObjects[objID].params = new int[2];
                    scriptObjects[objID].params[0] = sx << 8;
                    scriptObjects[objID].params[1] = sy << 8;
                } else
                {
                    scriptObjects[objID].params[1] = sx << 8;
                    scriptObjects[objID].params[2] = sy << 8;
                }
                break;
            }

            case 33: {
                int objID = scriptData[scriptPos++] & 0xff;
                int subState = scriptData[scriptPos++] & 0xff;
                scriptObjects[objID].subState = subState;
                break;
            }

            case 34: { // bind an existing level object
                int objID = scriptData[scriptPos++] & 0xff;
                int tag = scriptData[scriptPos++] & 0xff;
                // Binds the first level object carrying this tag, or null if none does.
                scriptObjects[objID] = findObject(tag);
                break;
            }

            case 42: // wait
                scriptWait = scriptData[scriptPos++] & 0xff;
                break;

            case 43: { // event
                int eventId = scriptData[scriptPos++] & 0xff;
                int eventParam = scriptData[scriptPos++] & 0xff;
                applyEvent(eventId, eventParam);
                break;
            }

            default:
                break;
            }
        } while(true);
    }

    /**
     * Draws objects with type bit 0x800000 and every script object; an exception skips the rest of
     * this drawing.
     */
    private static void drawScriptObjects()
    {
        if(introFrame >= 12)
            return;
        try {
            for(int k1 = 0; k1 < objectCount; k1++)
                if((objects[k1].type & 0x800000) != 0 && objects[k1].isVisible(2))
                    objects[k1].draw(screenGraphics);

            for(int k1 = 0; k1 < 256; k1++)
                if(scriptObjects[k1] != null && scriptObjects[k1].isVisible(2))
                    scriptObjects[k1].draw(screenGraphics);

            return;
        }
        catch(Exception exception)
        {
            return;
        }
    }

    /**
     * Shows the script caption in the bottom bar, with picture frame captionFrame beside it when
     * that is below 255.
     */
    private static void drawCaption()
    {
        if(gameState == 9)
            return;
        if(captionText != -1)
        {
            fontSprite.palette = 0;
            if(captionFrame < 255)
            {
                screenGraphics.setColor(-8076544);
                screenGraphics.drawRect(4, 117, 17, 22);
                sprites[27].drawFrame(screenGraphics, captionFrame, 5, 118, 0, 0, 0);
                fontSprite.drawWrappedString(screenGraphics, getText(3, captionText), 24, 129, 6);
                return;
            }
            fontSprite.drawWrappedString(screenGraphics, getText(3, captionText), 64, 129, 3);
        }
    }

    /**
     * Letterbox transition: while introFrame is 12 or more it drops by 2 per frame and the bars
     * grow 10 pixels at a time to 80 each, covering the 160-pixel screen; below 12 they shrink
     * back to 11 at the top and 62 at the bottom. Frame 0 is the resting state with the title
     * text, and it does not advance in the pause menu.
     */
    private static void drawIntroOverlay()
    {
        setClip(0, 0, 128, 160);
        int top = 11;
        int bottom = 62;
        if(introFrame > 1)
        {
            if(gameState != 9)
                introFrame -= 2;
            int h = introFrame >= 12 ? 24 - introFrame : introFrame + 2;
            h *= 10;
            if(h > 80)
                h = 80;
            if(introFrame >= 12)
            {
                top = h;
                bottom = h;
            } else
            {
                if(h > 11)
                    top = h;
                if(h > 62)
                    bottom = h;
            }
            dirtyFlags |= 15;
        } else
        if(introFrame == 1)
        {
            dirtyFlags |= 15;
            introFrame = 0;
        }
        if((dirtyFlags & 1) != 0)
        {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 4, 121);
            screenGraphics.fillRect(125, 0, 125, 121);
            dirtyFlags &= -2;
            screenGraphics.setColor(-16777216);
            screenGraphics.fillRect(4, 0, 121, top + 10);
            screenGraphics.setColor(-8076544);
            screenGraphics.drawLine(4, (10 + top) - 1, 124, (10 + top) - 1);
            if(introFrame == 0)
            {
                fontSprite.palette = 0;
                fontSprite.drawString(screenGraphics, getText(1, 27), 64, 11, 17);
            }
        }
        if((dirtyFlags & 2) != 0)
        {
            dirtyFlags &= -3;
            screenGraphics.setColor(-16777216);
            screenGraphics.fillRect(0, 160 - bottom, 128, bottom);
            screenGraphics.setColor(-8076544);
            screenGraphics.drawLine(4, 160 - bottom, 124, 160 - bottom);
            drawCaption();
            drawHintLabels(screenGraphics, 40, 37);
        }
    }

    /**
     * Forgets the checkpoint: the spawn returns to the layout position, and no saved objects or
     * removals remain.
     */
    private static void resetCheckpoint()
    {
        spawnX = -1;
        spawnY = -1;
        spawnLeft = false;
        spawnFlag = 0;
        savedBonusState = -1;
        savedObjectData = null;
        removedCount = 0;
        savedObjCount = 0;
        savedRemovedCount = 0;
        stateSaved = false;
    }

    /**
     * Records a checkpoint for targetLevel: the states of objects of type 37 or 0x10001 or with
     * type bit 0x200000, the removed uids, and bonusState.
     */
    private static void saveLevelState()
    {
        stateSaved = true;
        lastLevel = targetLevel;
        savedObjCount = 0;
        savedObjectData = new int[200][];
        for(int i = 0; i < objectCount; i++)
            if(objects[i].type == 37 || objects[i].type == 0x10001 || (objects[i].type & 0x200000) != 0)
            {
                savedObjectData[savedObjCount] = objects[i].saveState();
                savedObjCount++;
            }

        for(int j = 0; j < removedCount; j++)
            savedRemovedIds[j] = removedIds[j];

        savedRemovedCount = removedCount;
        savedBonusState = bonusState;
    }

    /**
     * Applies only to the level the checkpoint belongs to; it matches saved records to the freshly
     * placed objects by uid (element 0) and loads each state back. Elsewhere it only forgets the
     * last life's removed uids.
     */
    private static void restoreLevelState()
    {
        if(lastLevel != targetLevel)
        {
            removedCount = 0;
            return;
        }
        for(int j = 0; j < savedRemovedCount; j++)
            removedIds[j] = savedRemovedIds[j];

        removedCount = savedRemovedCount;
        for(int i = 0; i < objectCount; i++)
        {
            for(int j = 0; j < savedObjCount; j++)
                if(savedObjectData[j][0] == objects[i].uid)
                    objects[i].loadState(savedObjectData[j]);

        }

        bonusState = savedBonusState;
    }

    /**
     * Takes whole world units, moves the respawn point there and saves the checkpoint; flag is
     * sent as an event id with param 1 after the next layout load.
     */
    public static void spawnAt(int sx, int sy, boolean facingLeft, int flag)
    {
        spawnX = sx << 8;
        spawnY = sy << 8;
        spawnLeft = facingLeft;
        spawnFlag = flag;
        saveLevelState();
    }

    /**
     * One play frame: cheat keys, the queued-script delay, then either the script, a popup, or
     * normal play. Normal play updates objects, computes and draws the camera view, draws the HUD,
     * runs the late updates, and finally turns a failure request into popup type 1.
     */
    private static void updateGame()
    {
        if(cheatUnlocked)
        {
            if((keysPressed & 0x80) != 0)
            {
                player.health = 100;
                if(player == GameObject.kong)
                    GameObject.kong.params[14] = 50;
            }
            if((keysPressed & 0x200) != 0)
            {
                endScript();
                queuedScript = -1;
                if(loadedLevel < 10)
                    applyEvent(255, loadedLevel + 1);
                else
                    applyEvent(255, 255);
            }
        }
        if(scriptDelay >= 0)
        {
            scriptDelay--;
            // A player in state 1 postpones the script by one frame at a time.
            if(scriptDelay < 0 && player.health > 0 && pendingStateFlag == 0)
                if(player.state != 1)
                {
                    startIntroScript(queuedScript, false);
                    queuedScript = -1;
                } else
                {
                    scriptDelay = 1;
                }
        }
        if(introRunning)
        {
            updateScript();
            if(introRunning)
            {
                updateCamera();
                drawIntroOverlay();
            }
            return;
        }
        if(popupIndex >= 0)
        {
            updateCamera();
            drawHud();
            drawPopup();
            return;
        }
        if(pendingStateFlag == 0 && (keysPressed & 0x10000) != 0)
        {
            pushState();
            gameState = 9;
            setMenu(3, 1);
            stateTick = -1;
            return;
        }
        updateObjects();
        // An object update can start a script or change gameState, and the rest of the frame is
        // then skipped.
        if(gameState != 8 || introRunning)
        {
            return;
        } else
        {
            computeCamera();
            updateCamera();
            drawHud();
            updateObjectsLate();
            if(pendingStateFlag == 1)
            {
                pendingStateFlag = 2;
                startPopup(1, 0);
            }
            return;
        }
    }

    /**
     * Pause menu: on entry (stateTick -1) it redraws the frozen scene once with a diagonal hatch
     * and a frame over it, then draws the items once and the blinking cursor every frame. A
     * confirmed choice runs its action at once and forces a redraw.
     */
    private static void updatePauseMenu()
    {
        stateTick++;
        if(stateTick == 0)
        {
            dirtyFlags = -1;
            updateCamera();
            if(introRunning)
                drawIntroOverlay();
            else
                drawHud();
            setClip(0, 0, 128, 160);
            screenGraphics.setColor(0);
            for(int x = -160; x < 128; x += 2)
                screenGraphics.drawLine(x, 0, x + 160, 160);

            screenGraphics.fillRect(0, 0, 128, 32);
            screenGraphics.fillRect(0, 128, 128, 32);
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 32, 4, 96);
            screenGraphics.fillRect(125, 32, 3, 96);
            drawDividers(32, 128);
            drawHintLabels(screenGraphics, menuItems[menuItems.length - 2], menuItems[menuItems.length - 1]);
            stateTick++;
        }
        setClip(0, 0, 128, 160);
        if(stateTick == 1)
            drawMenuItems(screenGraphics, 64, 79);
        drawMenuCursor(screenGraphics, 64, 79);
        handleMenuInput();
        if(scrollPhase > 0)
        {
            runMenuAction(pendingItem);
            stateTick = -1;
            scrollPhase = 0;
        }
    }

    /**
     * Opens a submenu, remembering the current label for the transition, with scrollPhase at -7
     * for the label box animation.
     */
    private static void startMenu(int menuID)
    {
        previousLabel = menuItems[menuSel] & 0xffff;
        pushState();
        setMenu(menuID, 1);
        scrollPhase = -7;
    }

    /**
     * In menu 1, level items are unlocked up to maxLevel: with maxLevel 2, items 1 to 3 (levels 0
     * to 2) show. A hidden selection moves forward, wrapping to 1; with no visible items it stays
     * as given. The hidden bits are written into menuTable itself, so they persist.
     */
    private static void setMenu(int menuID, int selection)
    {
        menuId = menuID;
        menuSel = selection;
        menuItems = menuTable[menuID];
        visibleItems = 0;
        if(menuID == 1)
        {
            // lock the levels not reached yet
            for(int i = 1; i <= menuItems.length - 3; i++)
                if(i <= maxLevel + 1)
                    menuItems[i] &= ~0x20000;
                else
                    menuItems[i] |= 0x20000;

        }
        for(int i = 1; i <= menuItems.length - 3; i++)
            if((menuItems[i] & 0x20000) == 0)
                visibleItems++;

        if(visibleItems > 0)
        {
            while((menuItems[menuSel] & 0x20000) != 0)
            {
                menuSel++;
                if(menuSel > menuItems.length - 3)
                    menuSel = 1;
            }
        }
        scrollSteps = 0;
        scrollDir = 0;
        scrollPhase = 0;
        pendingItem = -1;
        labelLeft = 13;
        labelRight = 115;
    }

    /**
     * Main menu over the intro scene. It also follows the key sequence in keyMasks, which unlocks
     * every level. The current label sits in a one-line box between arrows; changing items slides
     * the old label out over six frames, and entering a submenu closes and reopens the box over
     * seven.
     */
    private static void updateMainMenu()
    {
        if(menuId == 0 && keysPressed != 0)
        {
            if((keysPressed & keyMasks[keyComboIndex]) != 0)
            {
                keyComboIndex++;
                if(keyComboIndex == keyMasks.length)
                {
                    keyComboIndex = 0;
                    cheatUnlocked = true;
                    maxLevel = 10;
                    startPopup(4, 29);
                }
            } else
            {
                keyComboIndex = 0;
            }
        }
        updateIntroAnimation();
        if(stateTick == 1)
        {
            setClip(0, 0, 128, 160);
            drawHintLabels(screenGraphics, menuItems[menuItems.length - 2], menuItems[menuItems.length - 1]);
            if(visibleItems > 1 || scrollPhase != 0)
            {
                fontSprite.palette = scrollDir > 0 ? 1 : 0;
                fontSprite.drawString(screenGraphics, "b", labelLeft, 128, 10);
                fontSprite.palette = scrollDir < 0 ? 1 : 0;
                fontSprite.drawString(screenGraphics, "a", labelRight, 128, 6);
            }
            stateTick++;
        }
        if(popupIndex >= 0)
        {
            drawPopup();
            return;
        }
        boolean highlighted;
        // The item whose label equals text 5 of set 0 is drawn in palette 2 with a marker above
        // it.
        if(getLabel(menuItems[menuSel] & 0xffff).equals(getText(0, 5)))
        {
            highlighted = true;
            screenGraphics.setColor(0);
            setClip(0, 111, 128, 11);
            screenGraphics.fillRect(0, 111, 128, 11);
            setClip(0, 0, 128, 160);
            DialogScreen.drawMarker(64, 111, 17);
        } else
        {
            highlighted = false;
        }
        if(scrollSteps == 0)
        {
            if(menuId == 5)
            {
                setClip(0, 123, 128, 10);
            } else
            {
                setClip(labelLeft + 2, 123, labelRight - labelLeft - 4, 10);
            }
            // During the selection countdown odd phases draw the label in palette 1, which makes
            // it blink.
            if(highlighted)
                fontSprite.palette = (scrollPhase & 1) == 1 && scrollPhase > 0 && submitDir == 0 ? 1 : 2;
            else
                fontSprite.palette = (scrollPhase & 1) == 1 && scrollPhase > 0 && submitDir == 0 ? 1 : 0;
            if(scrollPhase < -3)
            {
                fontSprite.drawString(screenGraphics, getLabel(previousLabel), 65, 128, 3);
            } else
            if(fontSprite.stringWidth(getLabel(menuItems[menuSel] & 0xffff)) > 98)
            {
                // scroll labels that are wider than the box
                screenGraphics.setClip(15, 123, 98, 12);
                labelScrollX += labelScrollStep;
                fontSprite.drawString(screenGraphics, getLabel(menuItems[menuSel] & 0xffff), labelScrollX, 128, 3);
                // The label bounces: labelScrollStep reverses once it has moved further than the
                // label's overflow beyond 98 pixels.
                if(Math.abs(labelScrollX - 65) > fontSprite.stringWidth(getLabel(menuItems[menuSel] & 0xffff)) - 98)
                    labelScrollStep *= -1;
            } else
            {
                fontSprite.drawString(screenGraphics, getLabel(menuItems[menuSel] & 0xffff), 65, 128, 3);
            }
            if(scrollPhase == 1 || pendingItem != menuItems[menuSel])
            {
                runMenuAction(pendingItem);
                pendingItem = -1;
            }
            if(scrollPhase > 0)
            {
                scrollPhase--;
                return;
            }
            if(scrollPhase >= 0)
            {
                submitDir = 0;
                handleMenuInput();
                return;
            }
            stateTick = 0;
            // Phases -7 to -4 draw the arrows inwards around the old label, and -3 to -1 open them
            // around the new one: -4 puts labelLeft at 13 + 98 * 3 / 6 = 62, and -1 at 29.
            if(scrollPhase < -3)
            {
                labelLeft = 13 + (98 * (7 + scrollPhase)) / 6;
                labelRight = 115 - (98 * (7 + scrollPhase)) / 6;
            } else
            {
                labelLeft = 13 + (98 * -scrollPhase) / 6;
                labelRight = 115 - (98 * -scrollPhase) / 6;
            }
            scrollPhase++;
            if(scrollPhase == 0)
            {
                labelLeft = 13;
                labelRight = 115;
            }
        } else
        {
            screenGraphics.setColor(0);
            setClip(15, 123, 98, 10);
            screenGraphics.fillRect(15, 123, 98, 10);
            if(highlighted)
                fontSprite.palette = 2;
            else
                fontSprite.palette = 0;
            // With scrollDir -1 and 6 steps left the new label is at 163, off screen, and the old
            // one at 65; with 3 steps left they are at 114 and 16.
            int labelX = 65 - (scrollDir * 98 * scrollSteps) / 6;
            fontSprite.drawString(screenGraphics, getLabel(menuItems[menuSel] & 0xffff), labelX, 128, 3);
            int oldLabelX = labelX + 98 * scrollDir;
            fontSprite.palette = 0;
            fontSprite.drawString(screenGraphics, getLabel(previousLabel), oldLabelX, 128, 3);
            scrollSteps--;
            if(scrollSteps == 0)
            {
                stateTick = 0;
                scrollDir = 0;
            }
        }
    }

    private static void drawGradient(Graphics g, int cx, int y, int halfWidth)
    {
        for(int j = 0; j < 16; j++)
        {
            int shade = 15 + (j << 4);
            g.setColor(shade, shade, shade);
            int half = halfWidth - ((j * halfWidth) >> 4);
            g.drawLine(cx - half, y, (cx + half) - 1, y);
        }
    }

    /**
     * Centres the visible items around cy in 10-pixel rows; a title moves the list down by 10.
     */
    private static void drawMenuItems(Graphics g, int cx, int cy)
    {
        clipGraphics(g, 0, 0, 128, 160);
        int y = cy - visibleItems * 10 / 2;
        int item;
        int row = 1;
        if((menuItems[0] & 0xffff) != 40)
        {
            y += 10;
            fontSprite.palette = 0;
            fontSprite.drawString(g, getLabel(menuItems[0] & 0xffff), cx, y - 20, 17);
            drawGradient(g, 65, y - 4, 60);
        }
        y -= 7;
        fontSprite.palette = 0;
        for(int k = 1; k <= menuItems.length - 3; k++)
            if(((item = menuItems[k]) & 0x20000) == 0)
            {
                fontSprite.drawString(g, getLabel(item & 0xffff), cx, y + row * 10, 17);
                row++;
            }
    }

    /**
     * Redraws the selected label in a palette that blinks four frames on and four off; its row is
     * menuSel minus the hidden items before it.
     */
    private static void drawMenuCursor(Graphics g, int x, int y)
    {
        if(visibleItems <= 0)
            return;
        int top = y - visibleItems * 10 / 2 - 7;
        if((menuItems[0] & 0xffff) != 40)
            top += 10;
        int row = menuSel;
        for(int i = 1; i < menuSel; i++)
            if((menuItems[i] & 0x20000) != 0)
                row--;

        fontSprite.palette = blinkCounter % 8 >= 4 ? 0 : 1;
        fontSprite.drawString(g, getLabel(menuItems[menuSel] & 0xffff), x, top + row * 10, 17);
        blinkCounter++;
    }

    /**
     * Items 20 and 22 show the next text id when their setting is off; item 2 shows text 2 while
     * maxLevel is 0 and text 0 after that.
     */
    private static String getLabel(int itemId)
    {
        if(itemId == 20)
            return getText(0, musicOn ? itemId : itemId + 1);
        if(itemId == 22)
            return getText(0, sfxOn ? itemId : itemId + 1);
        if(itemId == 2)
            return getText(0, maxLevel == 0 ? 2 : 0);
        else
            return getText(0, itemId);
    }

    /**
     * 0x1414 (the masks of codes -3, -1 and the 2 and 4 keys) moves back and 0x2940 (-4, -2 and
     * the 6 and 8 keys) moves forward, skipping hidden items and wrapping. 0x8000 and 0x10000 pick
     * the left and right label actions, and 0x4020 the current item. A choice starts a three-frame
     * countdown, and with a single item the action runs at once.
     */
    private static void handleMenuInput()
    {
        if(visibleItems > 1)
        {
            if((keysPressed & 0x1414) != 0)
            {
                playMusic(-2);
                previousLabel = menuItems[menuSel] & 0xffff;
                do
                {
                    menuSel--;
                    if(menuSel <= 0)
                        menuSel = menuItems.length - 3;
                } while((menuItems[menuSel] & 0x20000) != 0);
                blinkCounter = 0;
                stateTick = 0;
                scrollSteps = 6;
                scrollDir = 1;
            } else
            if((keysPressed & 0x2940) != 0)
            {
                playMusic(-2);
                previousLabel = menuItems[menuSel] & 0xffff;
                do
                {
                    menuSel++;
                    if(menuSel > menuItems.length - 3)
                        menuSel = 1;
                } while((menuItems[menuSel] & 0x20000) != 0);
                blinkCounter = 0;
                stateTick = 0;
                scrollSteps = 6;
                scrollDir = -1;
            }
        }
        if((keysPressed & 0x8000) != 0)
        {
            if(menuItems[menuItems.length - 2] != 40)
            {
                pendingItem = menuItems[menuItems.length - 2];
                scrollPhase = 3;
                submitDir = 1;
                if(visibleItems == 1)
                    runMenuAction(pendingItem);
            }
        } else
        if((keysPressed & 0x10000) != 0)
        {
            if(menuItems[menuItems.length - 1] != 40)
            {
                pendingItem = menuItems[menuItems.length - 1];
                scrollPhase = 3;
                if(visibleItems == 1)
                    runMenuAction(pendingItem);
            }
        } else
        if((keysPressed & 0x4020) != 0 && visibleItems > 1)
        {
            pendingItem = menuItems[menuSel];
            scrollPhase = 3;
        }
    }

    /**
     * Runs a menu action by its low 16 bits: 9 to 19 load level mi - 9, 24 resumes play, 25
     * restarts the level, 28 ends the main loop, 29, 32 and 36 go back, 31, 34 and 35 return to
     * the main menu (34 and 35 also setting musicOn), and 37 runs the selected item.
     */
    private static void runMenuAction(int actionType)
    {
        int mi = actionType & 0xFFFF;
        switch (mi) {
            case 1:
                // Continue needs savedLevelIndex to be 0 or more, which updateContinueItem ensures
                // by hiding item 1 otherwise.
                runMenuAction(9 + savedLevelIndex);
                return;

            case 2:
                if (maxLevel == 0) {
                    runMenuAction(9);
                    return;
                }
                startMenu(1);
                return;

            case 3:
                startMenu(2);
                return;

            case 4:
                pushState();
                gameState = 12;
                return;

            case 5:
                gameState = 13;
                dialogScreen = new DialogScreen(128, 160, GloftKIKO.instance, gameView, 3, false, "KIKO", new String[]{
                    "ASP2", "PPTT", "MDPL"
                }, new String[]{
                    getText(1, 0), getText(1, 1), getText(1, 2), getText(1, 3)
                }, getText(1, 4), getText(1, 5));
                return;

            case 6:
                startTextScreen(31, 5);
                return;

            case 7:
                startTextScreen(36, 8);
                return;

            case 8:
                startMenu(4);
                return;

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
            case 19:
                pushState();
                targetLevel = mi - 9;
                lastLevel = -1;
                gameState = 6;
                loadStep = 0;
                stateTick = 0;
                startingLevel = true;
                break;

            case 20:
                // Only sfxOn is written to the record store; musicOn is chosen again on menu 5 at
                // every start.
                musicOn = !musicOn;
                if (!musicOn)
                    stopMusic();
                else if (gameState == 5)
                    playMusic(0);
                stateTick = 0;
                return;

            case 22:
                sfxOn = !sfxOn;
                saveSettings(true);
                stateTick = 0;
                if (!sfxOn) {
                    clearHint();
                    return;
                }
                break;

            case 24:
                setScreenDelay(2);
                popState();
                dirtyFlags = -1;
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 4, 121);
                screenGraphics.fillRect(125, 0, 125, 121);
                return;

            case 25:
                popState();
                // Clears objects and the checkpoint, places the layout and starts play, so the
                // restart begins at the start of the level.
                applyLoadFlags(11);
                return;

            case 26:
                startMenu(6);
                return;

            case 28:
                gameState = 0;
                return;

            case 36:
                // In the pause menu the back label resumes play instead of leaving a submenu.
                if (gameState == 9) {
                    runMenuAction(24);
                    return;
                }
                // falls through
            case 29:
            case 32:
                previousLabel = menuItems[menuSel] & 0xffff;
                popState();
                stateTick = -1;
                scrollPhase = -7;
                return;

            case 34:
            case 35:
                musicOn = mi == 34;
                // falls through
            case 31:
                startNewGame();
                return;

            case 37:
                if (visibleItems > 0) {
                    runMenuAction(menuItems[menuSel]);
                    return;
                }
                break;

            default:
                break;
        }
    }

    /**
     * Resets the screen stack to the main menu, then runs the loading screen with startingLevel
     * false, which ends in the intro animation; its popState returns to the main menu pushed here.
     */
    private static void startNewGame()
    {
        setScreenDelay(10);
        clearStateStack();
        gameState = 5;
        updateContinueItem();
        setMenu(0, 1);
        pushState();
        gameState = 6;
        loadStep = 0;
        stateTick = 0;
        startingLevel = false;
    }

    /**
     * Hides main menu item 1 when there is no level to continue from.
     */
    private static void updateContinueItem()
    {
        if(savedLevelIndex < 0)
        {
            menuTable[0][1] |= 0x20000;
            return;
        }
        menuTable[0][1] &= ~0x20000;
    }

    /**
     * Saves the screen, menu and selection in one of eight slots; the next menu starts on item 1.
     */
    private static void pushState()
    {
        stackDepth++;
        savedScreens[stackDepth] = gameState;
        savedMenuIds[stackDepth] = menuId;
        savedMenuSels[stackDepth] = menuSel;
        menuSel = 1;
        stateTick = 0;
    }

    private static void popState()
    {
        gameState = savedScreens[stackDepth];
        setMenu(savedMenuIds[stackDepth], savedMenuSels[stackDepth]);
        stackDepth--;
        stateTick = 0;
    }

    private static void clearStateStack()
    {
        stackDepth = -1;
        stateTick = 0;
    }

    /**
     * One step per frame: 1 stops sound and saves the continue level, 2 frees the old level, 3 to
     * 7 load the shared sprites until the intro animation has run once, 8 to 14 load the level, 15
     * builds the stars and places objects, and 16 moves on to the level title or the intro
     * animation. The bar fills 59 pixels over 16 steps, so step 8 draws 29.
     */
    private static void updateLoadingScreen() {
        if (stateTick <= 0) {
            setClip(0, 0, 128, 160);
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 128, 160);
            if (startingLevel) {
                fontSprite.palette = 0;
                fontSprite.drawWrappedString(screenGraphics, getText(1, 44 + targetLevel), 64, 46, 3);
            } else {
                drawDividers(74, 77);
            }
            screenGraphics.setColor(4337419);
            screenGraphics.drawRect(32, 152, 64, 7);
            screenGraphics.drawRect(34, 154, 60, 3);
            stateTick = 1;
        }
        fontSprite.palette = 0;
        fontSprite.drawString(screenGraphics, getText(1, 26), 64, 150, 33);
        int progress = (59 * loadStep) / 16;
        screenGraphics.setColor(9204786);
        screenGraphics.fillRect(35, 155, progress, 2);
        if (loadStep != 0) {
            if (loadStep == 1) {
                stopMusic();
                if (startingLevel) {
                    savedLevelIndex = targetLevel;
                    saveSettings(true);
                }
                System.gc();
            } else {
                if (loadStep == 2) {
                    freeLevelAssets();
                } else if ((loadStep >= 3) && (loadStep <= 7)) {
                    if (!introDone) {
                        loadSpritesForStep(loadStep - 3);
                    }
                } else if ((loadStep >= 8) && (loadStep <= 14)) {
                    // the level is already loaded
                    if (((loadStep == 8) && (loadedLevel != -1)) && (loadedLevel == targetLevel)) {
                        // Setting 14 lets the increment below land on 15, skipping steps 9 to 14.
                        loadStep = 14;
                    } else {
                        runLoadStep(targetLevel, loadStep);
                    }
                } else {
                    if (loadStep != 15) {
                        if (startingLevel) {
                            setScreenDelay(5);
                            stateTick = 0;
                            gameState = 7;
                        } else {
                            applyLoadFlags(0x20);
                        }
                        System.gc();
                        return;
                    }
                    if (levelType == 2) {
                        initStars();
                    }
                    if (startingLevel) {
                        applyLoadFlags(2);
                    } else {
                        applyLoadFlags(0x10);
                    }
                }
            }
        }
        loadStep++;
    }

    /**
     * Shows the level name, with a second line unless loadedLevel is 2 or 4, and a prompt that
     * blinks on a 16-frame cycle; any key starts play.
     */
    private static void updateTitleScreen()
    {
        if(stateTick == 0)
        {
            setClip(0, 0, 128, 160);
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 128, 160);
            fontSprite.palette = 0;
            fontSprite.drawString(screenGraphics, getText(1, 13 + targetLevel), 64, 85, 33);
            if(loadedLevel != 2 && loadedLevel != 4)
                fontSprite.drawString(screenGraphics, getText(0, 9 + targetLevel), 64, 77, 33);
        }
        if(stateTick % 16 == 0)
        {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 148, 128, 160);
        } else
        if(stateTick % 16 == 8)
        {
            fontSprite.palette = 1;
            fontSprite.drawWrappedString(screenGraphics, getText(1, 28), 64, 158, 33);
        }
        stateTick++;
        if(keysPressed != 0)
        {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 4, 121);
            screenGraphics.fillRect(125, 0, 125, 121);
            applyLoadFlags(8);
        }
    }

    /**
     * Pages are entries id to id + count - 1 of text set 1, and popState returns to the caller.
     */
    private static void startTextScreen(int id, int count)
    {
        pushState();
        textId = id;
        textCount = count;
        textIndex = 0;
        gameState = 11;
    }

    /**
     * Redraws only when stateTick is 0 or below; 0x1010 pages back, 0x12040 pages forward and
     * 0x8000 leaves, and paging past either end leaves too.
     */
    private static void updateTextScreen()
    {
        if(stateTick <= 0)
        {
            setClip(0, 0, 128, 160);
            screenGraphics.setColor(-16777216);
            screenGraphics.fillRect(0, 0, 128, 160);
            fontSprite.palette = 0;
            String s = getText(1, textId + textIndex);
            // Page 0 of text 36 must contain '*', which is replaced by the MIDlet-Version
            // property.
            if(textId == 36 && textIndex == 0)
            {
                // insert the application version in place of '*'
                int star = s.indexOf("*");
                s = new StringBuffer().append(s.substring(0, star)).append(appVersion).append(s.substring(star + 1)).toString();
            }
            fontSprite.drawWrappedString(screenGraphics, s, 64, 80, 3);
            drawHintLabels(screenGraphics, 38, 39);
            stateTick = 1;
        }
        if((keysPressed & 0x1010) != 0)
        {
            playMusic(-2);
            stateTick = 0;
            textIndex--;
            if(textIndex < 0)
            {
                popState();
                stateTick = -1;
                return;
            }
        } else
        if((keysPressed & 0x12040) != 0)
        {
            playMusic(-2);
            textIndex++;
            stateTick = 0;
            if(textIndex >= textCount)
            {
                popState();
                stateTick = -1;
                return;
            }
        } else
        if((keysPressed & 0x8000) != 0)
        {
            stateTick = 0;
            textIndex = 0;
            popState();
            stateTick = -1;
        }
    }

    private static void startIntroAnimation()
    {
        gameState = 4;
        introTick = 0;
        introPhase = 1;
        stateTick = 0;
        startIntroScript(0, true);
    }

    private static void drawDividers(int y1, int y2)
    {
        screenGraphics.setColor(2630173);
        screenGraphics.fillRect(4, y1 - 1, 121, 3);
        screenGraphics.fillRect(4, y2 - 1, 121, 3);
        screenGraphics.setColor(3878952);
        screenGraphics.drawLine(4, y1, 124, y1);
        screenGraphics.drawLine(4, y2, 124, y2);
    }

    /**
     * Phase 1 runs for 17 ticks: the dividers start at 74 and 77 and open by 5 pixels a tick on
     * ticks 11 to 16, reaching 44 and 107, while the script and camera draw the scene between
     * them. It then moves to phase 3 and pops back to the screen that started the load. Sprite 28
     * supplies the logo frames when loaded.
     */
    private static void updateIntroAnimation()
    {
        Sprite splash;
        boolean hasLogo = (splash = sprites[28]) != null;
        if(stateTick <= 0)
        {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 128, 160);
        }
        switch(introPhase)
        {
        case 0:
            stateTick = 1;
            drawDividers(74, 77);
            if(hasLogo)
            {
                splash.drawFrame(screenGraphics, 0, 64, 77, 0, 0, 0);
                splash.drawFrame(screenGraphics, 1, 64, 125, 0, 0, 0);
            }
            break;

        case 1:
        case 3:
            // open the view between the two dividers
            if(introTick == 0)
            {
                logoTop = 74;
                logoBottom = 77;
            } else
            if(introTick >= 11 && introTick <= 16)
            {
                logoTop -= 5;
                logoBottom += 5;
            }
            updateScript();
            updateCamera();
            if(stateTick <= 0)
            {
                setClip(0, 0, 128, 160);
                drawDividers(logoTop, logoBottom);
                if(hasLogo)
                    splash.drawFrame(screenGraphics, 1, 64, logoBottom + 50, 0, 0, 0);
                stateTick = 1;
            }
            if(hasLogo)
                splash.drawFrame(screenGraphics, 0, 64, logoTop + 2, 0, 0, 0);
            break;

        default:
            break;
        }
        if(introPhase == 1)
        {
            stateTick = 0;
            introTick++;
            if(introTick >= 17)
            {
                introPhase = 3;
                popState();
            }
        }
    }

    /**
     * Page 2 shows the intro picture with pages 2 and 3 of text set 2; other pages centre a single
     * text.
     */
    private static void drawIntroText()
    {
        screenGraphics.setColor(-16777216);
        screenGraphics.fillRect(0, 0, 128, 160);
        fontSprite.palette = 0;
        if(textIndex == 2)
        {
            if(introSprite != null)
                introSprite.drawFrame(screenGraphics, 0, 64, 35, 0, 0, 0);
            fontSprite.drawWrappedString(screenGraphics, getText(2, textIndex), 64, 122, 17);
            fontSprite.drawWrappedString(screenGraphics, getText(2, textIndex + 1), 64, 112, 17);
            return;
        }
        fontSprite.drawWrappedString(screenGraphics, getText(2, textIndex), 64, 80, 3);
    }

    /**
     * Fills noise with 8 bands of 20 rows, two insets per row: a random 0 to 49, plus 20 per band,
     * plus the square of the distance from the band's middle row, so rows near the band edges are
     * shorter.
     */
    private static void initBackground()
    {
        int pos = 0;
        for(int band = 0; band < 8; band++)
        {
            for(int line = 0; line < 20; line++)
            {
                int dist = line - 10;
                if(dist < 0)
                    dist = -dist;
                int curve = dist * dist;
                noise[pos++] = Math.abs(random.nextInt() % 50) + band * 20 + curve;
                noise[pos++] = Math.abs(random.nextInt() % 50) + band * 20 + curve;
            }
        }
    }

    /**
     * Draws the first bands bands over rows 70 to 89, each band over the last; every unit of shift
     * widens each line by 10 pixels on both sides, and lines whose ends cross are skipped.
     */
    private static void noiseLines(int bands, int shift)
    {
        int pos = 0;
        for(int band = 0; band < bands; band++)
        {
            screenGraphics.setColor(palette[band]);
            for(int line = 0; line < 20; line++)
            {
                int left = noise[pos++] - shift * 10;
                int right = 128 - noise[pos++] + shift * 10;
                if(left < right)
                    screenGraphics.drawLine(left, 70 + line, right, 70 + line);
            }
        }
    }

    /**
     * Step 10 clears the screen and builds the noise; steps 11 to 14 draw 2, 4, 6 and 8 bands with
     * shifts 14, 10, 6 and 2; steps 15 to 18 draw them again with shifts 2, 4, 6 and 8; from step
     * 19 the logo sprite is drawn.
     */
    private static void updateSplashScreen()
    {
        if(splashStep == 10 || stateTick == 0)
        {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 128, 160);
            stateTick++;
        }
        if(splashStep == 10)
            initBackground();
        if(splashStep >= 11 && splashStep <= 19)
        {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 60, 128, 40);
        }
        if(splashStep >= 11 && splashStep <= 14)
        {
            int off = (splashStep - 10) * 2;
            noiseLines(off, 2 * (9 - off));
        }
        if(splashStep >= 15 && splashStep <= 18)
        {
            int off = (splashStep - 14) * 2;
            noiseLines(off, off);
        }
        if(splashStep >= 19 && splashSprite != null)
            splashSprite.drawFrame(screenGraphics, 0, 64, 80, 0, 0, 0);
    }
    private static void clipGraphics(Graphics g, int x, int y, int w, int h)
    {
        g.setClip(x, y, w, h);
    }
    private static void setClip(int x, int y, int w, int h)
    {
        screenGraphics.setClip(x, y, w, h);
    }
    private static void setBackClip(int x, int y, int w, int h)
    {
        backGraphics.setClip(x, y, w, h);
    }
    /**
     * Also clears all key state, so a key still held has to be pressed again after the delay.
     */
    public static void setScreenDelay(int delay)
    {
        inputLock = delay;
        prevKeys = 0;
        keysPressed = 0;
        keysHeld = 0;
    }
    /**
     * Replaces keysHeld with this key's mask alone, so only the latest key counts. Presses in
     * 0x1010 and 0x2040 also track double taps.
     */
    public final void keyPressed(int keyCode)
    {
        if(inputLock > 0)
            return;
        keysHeld = keyCodeToMask(keyCode);
        // detect double taps on left and right
        if((keysHeld & 0x1010) != 0)
        {
            long now = System.currentTimeMillis();
            if(doubleTapState == 3 && now - lastKeyTime < 500L)
            {
                doubleTapState = 4;
                lastKeyTime = 0L;
            } else
            {
                doubleTapState = 3;
                lastKeyTime = now;
            }
        }
        if((keysHeld & 0x2040) != 0)
        {
            long now = System.currentTimeMillis();
            if(doubleTapState == 5 && now - lastKeyTime < 500L)
            {
                doubleTapState = 6;
                lastKeyTime = 0L;
                return;
            }
            doubleTapState = 5;
            lastKeyTime = now;
        }
    }
    public final void keyRepeated(int keyCode)
    {
        if(inputLock > 0)
            return;
        keysHeld = keyCodeToMask(keyCode);
    }

    /**
     * If a frame has already seen the key it is cleared now; otherwise it is kept for one frame
     * through keysReleased, so renderState still sees it pressed.
     */
    public final void keyReleased(int keyCode) 
    {
        int mask = keyCodeToMask(keyCode);
        if((prevKeys & mask) != 0)
            keysHeld &= ~mask;
        else
            keysReleased |= mask;
    }

    /**
     * KEY_NUM0 to KEY_NUM9 map to bits 0 to 9, KEY_STAR and KEY_POUND to bits 18 and 19, and the
     * negative codes to bits 10 to 16. Any other code gives 0.
     */
    private static int keyCodeToMask(int keyCode)
    {
        switch(keyCode)
        {
        case -7:
            return 0x10000;

        case -6:
            return 0x8000;

        case -5:
            return 0x4000;

        case -4:
            return 0x2000;

        case -3:
            return 4096;

        case -2:
            return 2048;

        case -1:
            return 1024;

        case KEY_POUND:
            return 524288;

        case KEY_STAR:
            return 262144;

        case KEY_NUM0:
            return 1;

        case KEY_NUM1:
            return 2;

        case KEY_NUM2:
            return 4;

        case KEY_NUM3:
            return 8;

        case KEY_NUM4:
            return 16;

        case KEY_NUM5:
            return 32;

        case KEY_NUM6:
            return 64;

        case KEY_NUM7:
            return 128;

        case KEY_NUM8:
            return 256;

        case KEY_NUM9:
            return 512;

        default:
            return 0;
        }
    }

    /**
     * With a pointer table, its first two bytes are the count, followed by one little-endian
     * offset per string. Without one, each offset is the byte after a zero terminator: the bytes
     * A, B, 0, C, 0 give offsets 3 and 5.
     */
    private static void loadStrings(int id, byte data[], byte pointers[])
    {
        stringData[id] = data;
        if(pointers != null)
        {
            int count = (pointers[0] & 0xff) | ((pointers[1] & 0xff) << 8);
            stringOffsets[id] = new short[count];
            int pos = 2;
            for(int i = 0; i < count; i++)
                stringOffsets[id][i] = (short)((pointers[pos++] & 0xff) + ((pointers[pos++] & 0xff) << 8));

        } else
        {
            // strings are zero terminated
            int count = 0;
            for(int i = 0; i < stringData[id].length; i++)
                if(stringData[id][i] == 0)
                    count++;

            stringOffsets[id] = new short[count];
            int n = 0;
            for(int i = 0; i < stringData[id].length; i++)
                if(stringData[id][i] == 0)
                    stringOffsets[id][n++] = (short)(i + 1);

        }
    }

    private static void releaseStrings(int id)
    {
        stringOffsets[id] = null;
        stringData[id] = null;
    }

    /**
     * A string runs from the previous offset (0 for the first) to one byte before its own, leaving
     * out the terminator: with offsets 3 and 5, index 1 starts at 3 with length 1. An index out of
     * range, or an empty string, gives an empty string.
     */
    private static String getText(int id, int index) {
        if (index < 0 || index >= stringOffsets[id].length)
            return "";
        int length;
        int start = (index == 0 ? 0 : stringOffsets[id][index - 1] & 0xffff);
        if ((length = (stringOffsets[id][index] & 0xffff) - start - 1) == 0)
            return "";
        try {
            return new String(stringData[id], start, length, "US-ASCII");
        } catch (UnsupportedEncodingException unsupportedEncodingException) {
        }
        return null;
    }

    /**
     * Keeps one three-byte record in store KK: maxLevel, savedLevelIndex and sfxOn. Writing
     * replaces the first record or adds one; reading with no record sets 0, -1 and true. The bytes
     * are signed, so -1 reads back as -1. Errors are ignored and an opened store is always closed.
     */
    private static void saveSettings(boolean write) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("KK", true);
            RecordEnumeration re = rs.enumerateRecords(null, null, false);
            if (write) {
                byte buffer[] = new byte[3];
                buffer[0] = (byte) maxLevel;
                buffer[1] = (byte) savedLevelIndex;
                buffer[2] = sfxOn ? (byte) 1 : (byte) 0;
                if (re.hasNextElement())
                    rs.setRecord(re.nextRecordId(), buffer, 0, buffer.length);
                else
                    rs.addRecord(buffer, 0, buffer.length);
            } else if (re.hasNextElement()) {
                byte buffer[] = rs.getRecord(re.nextRecordId());
                maxLevel = buffer[0];
                savedLevelIndex = buffer[1];
                sfxOn = buffer[2] != 0;
            } else {
                maxLevel = 0;
                savedLevelIndex = -1;
                sfxOn = true;
            }
            re.destroy();
        } catch (Exception exception) {
        }
        try {
            if (rs != null)
                rs.closeRecordStore();
        } catch (Exception exception1) {
        }
        System.gc();
    }

    /**
     * Little-endian and sign-extended: bytes 0xFF, 0x7F give 32767 and bytes 0x00, 0x80 give
     * -32768.
     */
    public static short readShort(byte data[], int offset)
    {
        return (short)((data[offset++] & 0xff) | ((data[offset] & 0xff) << 8));
    }

    /**
     * Little-endian 32-bit value starting at offset.
     */
    public static int readInt(byte data[], int offset)
    {
        return (data[offset++] & 0xff) | ((data[offset++] & 0xff) << 8) | ((data[offset++] & 0xff) << 16) | ((data[offset] & 0xff) << 24);
    }

    /**
     * Opens a packed file: after the count come that many 32-bit offsets, then the data, and entry
     * k spans offsets k to k + 1, so only count - 1 entries exist. With cache every entry is read
     * into resourceData and the stream closed; otherwise the stream stays open and entries must be
     * requested in rising order. Errors leave the file partly loaded.
     */
    private static void loadResourceFile(String name, boolean cache)
    {
        closeResourceStream();
        resourceName = name;
        try
        {
            // The names start with '/', so they are looked up from the root of the application's
            // resources.
            resourceStream = "a".getClass().getResourceAsStream(name);
            // entry count, then one offset per entry
            resourceCount = resourceStream.read() & 0xff;
            resourceCount += (resourceStream.read() & 0xff) << 8;

            resourceOffsets = new int[resourceCount];
            for(int i = 0; i < resourceCount; i++) {
                resourceOffsets[i] = (resourceStream.read() & 255);
                resourceOffsets[i] += (resourceStream.read() & 255) << 8;
                resourceOffsets[i] += (resourceStream.read() & 255) << 16;
                resourceOffsets[i] += (resourceStream.read() & 255) << 24;
            }

            if(cache)
            {
                resourceData = new byte[resourceCount][];
                for(int k = 0; k < resourceCount - 1; k++)
                {
                    int size;
                    if((size = resourceOffsets[k + 1] - resourceOffsets[k]) > 0)
                    {
                        resourceData[k] = new byte[size];
                        new DataInputStream(resourceStream).readFully(resourceData[k]);
                    }
                }

                resourceStream.close();
                resourceStream = null;
                System.gc();
            } else
            {
                resourceCursor = 0;
            }
        }
        catch(Exception exception)
        {
        }
        System.gc();
    }

    /**
     * Clears both modes; with resourceCount 0, getResource returns null until another file is
     * opened.
     */
    private static void closeResourceStream()
    {
        if(resourceStream != null)
            try
            {
                resourceStream.close();
                resourceStream = null;
            }
            catch(Exception exception) { }
        resourceName = null;
        resourceOffsets = null;
        resourceData = null;
        resourceCount = 0;
        System.gc();
    }

    /**
     * Only cached entries can be released, and out-of-range indexes are ignored.
     */
    private static void releaseResource(int index)
    {
        if(index < 0 || index >= resourceCount - 1 || resourceData == null)
        {
            return;
        } else
        {
            resourceData[index] = null;
            return;
        }
    }

    /**
     * Returns null for an index outside 0 to count - 2 or for an empty entry. Streaming skips
     * forward from resourceCursor, so an earlier index returns null: with offsets 0, 100, 100,
     * 250, entry 1 is empty, and entry 2 read after entry 0 skips 0 bytes. With unpack in cached
     * mode, the unpacked bytes are stored back, so later reads of that entry return them unpacked.
     */
    private static byte[] getResource(int index, boolean unpack)
    {
        byte bytes[] = null;
        if(index < 0 || index >= resourceCount - 1)
            return null;
        int size;
        if((size = resourceOffsets[index + 1] - resourceOffsets[index]) == 0)
            return null;
        if(resourceData == null)
        {
            try {
                if(index < resourceCursor)
                    return null;
                int delta;
                if((delta = resourceOffsets[index] - resourceOffsets[resourceCursor]) > 0)
                {
                    DataInputStream in = new DataInputStream(resourceStream);
                    // skipBytes can stop short: a byte read then moves on, or ends the stream.
                    while((delta -= in.skipBytes(delta)) > 0)
                    {
                        in.readByte();
                        delta--;
                    }
                }
                bytes = new byte[size];
                new DataInputStream(resourceStream).readFully(bytes);
                resourceCursor = index + 1;
            }
            catch(Exception exception) { }
            System.gc();
        } else
        {
            bytes = resourceData[index];
        }
        if(unpack)
        {
            bytes = Sprite.unpack(bytes);
            if(resourceData != null)
            {
                resourceData[index] = bytes;
                System.gc();
            }
        }
        return bytes;
    }

    private static int getMusicType(int i)
    {
        return musicData[(i << 1) + 0] & 0xf;
    }

    private static int getMusicPriority(int i)
    {
        return musicData[(i << 1) + 1];
    }

    /**
     * Reads the 28 sound entries of /m once per run and wraps each in a stream that playMusic
     * rewinds before every use.
     */
    private static void loadMusicData()
    {
        if(musicLoaded)
            return;
        musicLoaded = true;
        byte sounds[][] = new byte[28][];
        loadResourceFile("/m", false);
        for(int i = 0; i < 28; i++)
            sounds[i] = getResource(i, false);

        closeResourceStream();
        musicStreams = new ByteArrayInputStream[28];
        for(int i = 0; i < 28; i++)
        {
            try
            {
                if(sounds[i] == null)
                    musicStreams[i] = null;
                else
                    musicStreams[i] = new ByteArrayInputStream(sounds[i]);
            }
            catch(Exception exception) { }
            System.gc();
        }

    }

    private static boolean isMusicPlaying() {
        if (currentMusic < 0)
            return false;
        if (getMusicType(currentMusic) == 0) // no player
            return false;
        if (musicPlayer != null) {
            try {
                return musicPlayer.getState() == Player.STARTED;
            }
            catch (Exception exception) {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Negative indexes, music switched off or a type 0 sound do nothing. While a sound plays, a
     * request with a higher priority byte is dropped; otherwise the old player is closed and a new
     * one is built from the rewound stream, as audio/x-wav for type 2 and audio/midi for any other
     * type. Any failure leaves nothing playing.
     */
    public static void playMusic(int i) {
        int type;
        if (i == -1)
            return;
        if (!musicOn)
            return;
        if (i < 0)
            return;
        if ((type = getMusicType(i)) == 0)
            return;
        if (isMusicPlaying() && currentMusic >= 0 && getMusicPriority(i) > getMusicPriority(currentMusic))
            return;
        stopMusic();
        try {
            musicStreams[i].reset();
            musicPlayer = Manager.createPlayer(musicStreams[i],
                    type == 2 ? "audio/x-wav"
                    : "audio/midi");
            musicPlayer.realize();
            musicPlayer.prefetch();
            ((VolumeControl) musicPlayer
                    .getControl("VolumeControl")).setLevel(100);
            musicPlayer.start();
            currentMusic = i;
        } catch (Exception e) {
            // Set first, so that stopMusic closes the player made here.
            currentMusic = i;
            stopMusic();
            currentMusic = -1;
        }
    }

    /**
     * Returns early when nothing plays or the sound is type 0, which never has a player; otherwise
     * it closes the Player and marks nothing playing.
     */
    private static void stopMusic() {
        if (currentMusic < 0)
            return;
        if (getMusicType(currentMusic) == 0)
            return;
        try {
            if (musicPlayer != null) {
                musicPlayer.close();
                musicPlayer = null;
            }
        } catch (Exception exception) {
        }
        currentMusic = -1;
    }

    /**
     * Draws the dialog's background and body between black bands, then the two labels of menuTable
     * row 7, the first in palette 1 when firstSelected and the second otherwise.
     */
    public static void drawConfirmation(Graphics g, boolean firstSelected)
    {
        DialogScreen.drawBackground(g, 0, 255, 0, false, 0, 160);
        g.setColor(0);
        g.fillRect(0, 0, 128, 32);
        g.fillRect(0, 128, 128, 32);
        drawDividers(32, 128);
        g.setClip(0, 0, 128, 160);
        dialogScreen.paintBody();
        if(firstSelected)
        {
            fontSprite.palette = 1;
            fontSprite.drawString(g, getText(0, menuTable[7][0]), 64, 69, 17);
            fontSprite.palette = 0;
            fontSprite.drawString(g, getText(0, menuTable[7][1]), 64, 79, 17);
        } else
        {
            fontSprite.palette = 0;
            fontSprite.drawString(g, getText(0, menuTable[7][0]), 64, 69, 17);
            fontSprite.palette = 1;
            fontSprite.drawString(g, getText(0, menuTable[7][1]), 64, 79, 17);
        }
        fontSprite.palette = 0;
    }
}
