/*
 * Runs the whole game on one full-screen MIDP canvas. run() is queued with callSerially, does one
 * frame through frameTick and queues itself again; when gameState reaches 0 it saves progress and
 * destroys the MIDlet instead. Each frame, paint() calls renderFrame, which turns raw key state
 * into edge-triggered presses and dispatches on gameState to a renderer that both draws and
 * advances that state's logic, so drawing and updating happen in one pass. Almost all state is
 * static and shared between these renderers, the object lists, the cutscene interpreter, the menu
 * state stack and the loaders. Assets come from packed resource libraries read through openLibrary
 * and loadEntry. A level is loaded across many frames by renderLoadingScreen, so a progress bar
 * can be drawn between steps.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameCore extends FullCanvas implements Runnable {
    /**
     * The single canvas, kept so static code can repaint it; loadSounds also hands it to
     * SoundPlayer.
     */
    private static GameCore gameInstance;
    public static Random random = new Random();
    public static String appVersion;
    /**
     * Picks the renderer in renderFrame: 1 renderTitleScreen, 2 renderSplashScreen, 4
     * renderTransitionScreen, 5 renderMainMenu, 6 renderLoadingScreen, 7 renderLevelIntro, 8
     * paintLevel, 9 paintPauseMenu, 11 renderTextScreen. 0 makes run() write the record store and
     * destroy the MIDlet.
     */
    public static int gameState;
    /**
     * Per-state frame counter. Most renderers treat 0 or less as "repaint the whole background"
     * and then set it positive, so later frames redraw only what changes; this is why state
     * changes reset it to 0 or -1.
     */
    public static int stateTimer;
    public static boolean appHidden = false;
    /**
     * Set for the duration of paint, so a nested paint call returns at once.
     */
    public static boolean painting = false;
    public static Sprite titleSprite;
    public static Sprite menuSprite;
    public static Sprite introSprite;
    public static Sprite fontSprite;
    public static Sprite[] sprites = new Sprite[30];
    public static Sprite tileset;
    public static Sprite tileSheet;
    public static GameObject hero;
    public static int levelPhase;
    // key sequence on the main menu that unlocks the cheat keys
    private static int[] keyMasks = {262144, 524288, 2, 512, 256, 8, 4, 128, 524288};
    /**
     * Position reached in keyMasks. renderMainMenu advances it on each matching press and resets
     * it to 0 on any other key.
     */
    private static int keyComboIndex;
    /**
     * Set once the whole sequence has been entered. paintLevel then honours the extra keys for
     * full health and for jumping to the next level.
     */
    private static boolean keyComboDone;
    public static boolean resetCounter = false;
    public static boolean initialized = false;
    /**
     * Set by hideNotify, showNotify and markRepaint. The next paint clears it after forcing a full
     * redraw and, during play, opening the pause menu.
     */
    private boolean redrawPending;
    public static long frameStartTime;
    public static long frameElapsed;
    public static Graphics currentGraphics;
    /**
     * Layer-0 objects, at most 64. They are drawn before the front tiles and re-updated only when
     * the view moves.
     */
    public static GameObject[] topObjects;
    public static int topCount;
    /**
     * All other level objects, at most 200, kept in creation order. updateObjects compacts out
     * removed entries after each tick pass.
     */
    public static GameObject[] objects;
    public static int objectCount;
    /**
     * Subset of objects whose kind has bit 0x80000. removeObject takes them out by swapping with
     * the last entry, so their order is not kept.
     */
    public static GameObject[] layerObjects;
    public static int layerCount;
    /**
     * Subset of objects of kind 8388633, filled by addObject.
     */
    public static GameObject[] specialObjects;
    public static int specialCount;
    /**
     * Raw object script of the current level, parsed by loadLevelObjects.
     */
    public static byte[] levelScript;
    /**
     * Source of uids. It counts up from 0 while loadLevelObjects runs, so each scripted object
     * gets the same uid on every reload. Otherwise it is -1, so objects created later get uid -1
     * and are never recorded in removedIds.
     */
    public static int objectIdCounter;
    public static int mapWidth;
    public static int mapHeight;
    /**
     * Short ids into tileSheet for the background layer, indexed by tileGrid entries.
     */
    public static short[] tileSheetIds;
    /**
     * Background tile numbers. Normally there is one per map cell; in altTileMode it is a 13 by 11
     * grid drawn once by drawBackgroundTiles.
     */
    public static byte[] tileGrid;
    /**
     * Short ids into the level tileset, turned into tileImages at load step 13.
     */
    public static short[] tileImageIds;
    /**
     * Per map cell, an index into tileImages, row-major with mapWidth columns.
     */
    public static byte[] tileImageIndex;
    /**
     * Per map cell flags. Bit 0 marks a cell drawn by drawTileMap instead of being baked into the
     * scrolling buffer; bits 1 to 3 hold the type read by getTileType.
     */
    public static byte[] tileFlags;
    /**
     * Set by loadLevel when the level uses a fixed 208 by 176 background instead of the scrolling
     * buffer.
     */
    public static boolean altTileMode;
    public static Image[] tileImages;
    public static Image[] sheetImages;
    /**
     * Level whose assets are in memory, -1 when none. resetLevel drops the assets whenever it
     * differs from targetLevel.
     */
    public static int currentLevel;
    /**
     * Read from levelTable. 1 narrows the view to 176 pixels and snaps the camera by whole
     * screens; 2 adds the particle field.
     */
    public static int levelType;
    /**
     * Level the loader should bring in next.
     */
    public static int targetLevel;
    /**
     * Level the checkpoint belongs to. It is -1 after a new level is selected, so
     * restoreCheckpoint does nothing.
     */
    public static int checkpointLevel;
    /**
     * Highest level unlocked. It is saved in the record store and decides which level-select
     * entries are enabled.
     */
    public static int highestLevel;
    /**
     * Level that menu action 1 loads, saved in the record store. A negative value hides item 1 of
     * row 0: -1 when nothing is saved, -2 after the final level.
     */
    public static int savedLevel;
    /**
     * Per-level records of [type, count, count sprite ids], walked by loadLevelSprites.
     */
    public static byte[] levelTable;
    /**
     * 37 records of 4 bytes, matched against script types in loadLevelObjects.
     */
    public static byte[] objectTable;
    /**
     * 30 records of 4 bytes, one per sprite slot. Byte 0 is the /s library pack, negative for
     * sprites loaded once and kept across levels; byte 1 is the entry in that library.
     */
    public static byte[] spriteTable;
    /**
     * False until the first level load finishes. While it is false, load steps 3 to 7 build the
     * shared sprites; applyActions also uses it to choose the closing or the opening transition.
     */
    private static boolean introPlayed;
    /**
     * Pairs of (old flags, cell index) pushed by setTileType and popped by undoTileChanges when
     * play restarts; 32 shorts hold 16 changes.
     */
    public static short[] tileUndoStack;
    public static int undoTop;
    /**
     * Cutscene to start once the count of objects with state bit 0x8000 falls to zero; -1 for
     * none.
     */
    public static int pendingCutscene;
    /**
     * Frames left before pendingCutscene starts, counted down in paintLevel; -1 when idle.
     */
    public static int cutsceneDelay;
    /**
     * Frames the sideways shift has been ramping one way in updateCamera. Reaching 6 gives the
     * full 48-pixel shift.
     */
    public static int scrollCountA;
    public static int scrollCountB;
    /**
     * While set, updateCamera leaves the target where it was.
     */
    public static boolean lockCamera;
    /**
     * False for levelType 1, where the camera jumps by whole screens instead of easing.
     */
    public static boolean followCamera;
    /**
     * Camera target in 8.8 fixed point, stored as the negated top-left of the view. Values range
     * from 0 down to minus the scrollable size.
     */
    public static int cameraTargetX;
    public static int cameraTargetY;
    /**
     * Remaining shake frames. Each frame renderLevel offsets the view by half a pixel per
     * remaining frame, with alternating sign.
     */
    public static int shakeFrames;
    public static boolean shakeVertical;
    /**
     * Width in pixels of the black side bars, eased by barSpeed between 0 and 32.
     */
    public static int barWidth;
    public static int barSpeed;
    /**
     * Height of the top and bottom tint strips, eased by tintSpeed between 0 and 8.
     */
    public static int tintSize;
    public static int tintSpeed;
    /**
     * Playfield clip rectangle, set by computeClip and reused by all level drawing.
     */
    private static int clipX;
    private static int clipY;
    private static int clipW;
    private static int clipH;
    /**
     * Current view, in the same negated 8.8 form as cameraTargetX. renderLevel clamps it to the
     * map.
     */
    public static int scrollX;
    public static int scrollY;
    /**
     * Particle field for levelType 2: 80 screen positions, horizontal speeds and a size flag,
     * wrapped to the playfield each frame.
     */
    private static int[] particleX;
    private static int[] particleY;
    private static int[] particleSpeed;
    private static byte[] particleBig;
    /**
     * Cleared by trigger 230, which freezes particles in place while still drawing them.
     */
    private static boolean particlesActive;
    /**
     * Redraw requests. Bits 1 and 2 repaint the top and bottom cutscene bars, 0x10000 the HUD
     * panel, and 0x20000, 0x40000 and 0x80000 the three bars. renderHud clears the upper 16 bits
     * after drawing, and -1 requests everything.
     */
    public static int dirtyFlags;
    /**
     * Last drawn length of each HUD bar and its remaining blink frames. A length of -1 forces a
     * redraw without blinking.
     */
    public static int lastBarA;
    public static int barBlinkA;
    public static int lastBarB;
    public static int barBlinkB;
    public static int lastBarC;
    public static int barBlinkC;
    /**
     * String index in table 3 shown in the bottom hint box, -1 for none; hintIcon picks the
     * portrait frame from sprites[27].
     */
    public static int hintText;
    public static int hintIcon;
    /**
     * HUD frame shown at the bottom centre. A hudIconTimer above 1 counts down to hide it; 0 and 1
     * alternate between two frames.
     */
    public static int hudIcon;
    public static int hudIconTimer;
    /**
     * Frames or blinks left for the active HUD widget, -1 when none. hudKind picks the widget, and
     * hudValue, hudVelocity and hudSpeed hold its state.
     */
    public static int hudTimer;
    public static int hudValue;
    public static int hudVelocity;
    public static int hudSpeed;
    public static int hudKind;
    /**
     * Tile and pixel view position last drawn into the scrolling buffer; -1 forces a full redraw
     * of it.
     */
    public static int lastTileY;
    public static int lastTileX;
    public static int lastScrollY;
    public static int lastScrollX;
    /**
     * Scrolling background buffer of 14 by 12 tiles, one tile more each way than the 13 by 11
     * visible. It is used as a ring: a cell lands at (col*16 mod 224, row*16 mod 192).
     */
    public static Image offscreenImage = Image.createImage(224, 192);
    public static Graphics offscreenGraphics = offscreenImage.getGraphics();
    /**
     * The same image and graphics under a second name, used by drawBackgroundTiles and
     * paintLevelBackground for the fixed altTileMode background.
     */
    public static Image offscreenImageCopy = offscreenImage;
    public static Graphics offscreenGraphicsCopy = offscreenGraphics;
    /**
     * Value set by trigger 200 and reset to -1 by trigger 201. It is saved and restored with the
     * checkpoint, and 4 starts a 300-count HUD timer.
     */
    public static int bossMode;
    /**
     * Active overlay message, -1 for none. messageType picks where its text comes from and what
     * finishMessage does; messageTimer drives the closing bars.
     */
    public static int messageId;
    public static int messageType;
    public static int messageTimer;
    public static boolean messageFlag = false;
    /**
     * Current level's cutscene block: a leading byte, then per cutscene a 2-byte length, a 2-byte
     * skip offset when the length is positive, and the script bytes.
     */
    public static byte[] cutsceneData;
    /**
     * True while a scripted sequence owns the frame; paintLevel then runs updateCutscene instead
     * of the object updates.
     */
    public static boolean inCutscene;
    /**
     * Letterbox animation counter. 12 and above close the screen while the script is paused, 2 to
     * 11 reopen it, and 0 shows the final 16- and 80-pixel bars; looping cutscenes start at 0.
     */
    public static int cutsceneCounter;
    public static int cutsceneIndex;
    /**
     * Byte range of the running script, the skip target (negative for no skip) and the read
     * position.
     */
    public static int cutsceneStart;
    public static int cutsceneSkipPos;
    public static int cutsceneEnd;
    public static int cutscenePos;
    /**
     * Commands executed so far; cutsceneWait is the number of frames left before the next command.
     */
    public static int cutsceneTicks;
    public static int cutsceneWait;
    /**
     * When set, the script restarts at cutsceneStart instead of ending; startTransition uses this
     * for the menu backdrop.
     */
    public static boolean cutsceneLoops;
    /**
     * Camera position while a cutscene runs, eased toward tweenTarget over tweenFrames frames.
     */
    public static int cameraTweenX;
    public static int cameraTweenY;
    public static int tweenTargetX;
    public static int tweenTargetY;
    public static int tweenFrames;
    /**
     * 256 slots addressed by the script's slot byte. Command 21 creates objects in them and
     * command 34 binds existing ones.
     */
    public static GameObject[] animObjects;
    /**
     * Portrait frame for the cutscene hint line, 255 for none. hintTimer hides the hint after that
     * many letterboxed frames, and hintIndex is its string, -1 for none.
     */
    public static int hintSlot;
    public static int hintTimer;
    public static int hintIndex;
    /**
     * Per-object state arrays saved at the checkpoint, each starting with the object's uid.
     */
    public static int[][] savedStates;
    public static int savedStateCount;
    public static int savedBossMode;
    /**
     * Hero start in 8.8 fixed point. It is -1,-1 when the script position should be used, and
     * setCheckpoint sets it.
     */
    public static int startX;
    public static int startY;
    public static boolean startFlipped;
    /**
     * Trigger code replayed with value 1 after objects are reloaded from a checkpoint; 0 for none.
     */
    public static int pendingAction;
    public static boolean checkpointSet;
    /**
     * Count of uids in removedIds of level objects removed so far this life. savedRemovedIds is
     * the copy taken at the checkpoint, and addObject refuses to recreate any uid in it.
     */
    public static int removedCount;
    public static int[] removedIds;
    public static int savedRemovedCount;
    public static int[] savedRemovedIds;
    /**
     * Row of menuTable on screen, and the highlighted position in it.
     */
    public static int menuSet;
    public static int menuIndex;
    /**
     * Text id of the previously shown item, drawn while the next one slides or opens in.
     */
    public static int menuItem;
    /**
     * The active menuTable row. Entry 0 is a title id (39 for none). Entries 1 to length-3 are
     * items whose low 16 bits are action ids and whose bit 0x20000 hides them. The last two are
     * the soft key actions.
     */
    public static int[] menuItems;
    /**
     * Number of visible items, recounted by setMenu.
     */
    public static int menuCount;
    /**
     * Menu animation counter. 3 down to 1 blinks a chosen item before its action runs; -7 up to -1
     * closes and reopens the item frame.
     */
    public static int menuPending;
    /**
     * Action waiting to run once the blink finishes, -1 for none.
     */
    public static int menuAction;
    public static int menuFlag;
    /**
     * Frames left in the sideways item slide. menuDir is its direction, and menuX1 and menuX2 are
     * the frame edges.
     */
    public static int menuSlideTicks;
    public static int menuDir;
    public static int menuX1;
    public static int menuX2;
    public static int menuBlink;
    /**
     * Shared and changed in place. setMenu rewrites the hide bit of the level-select row, and
     * updateContinueItem rewrites that of item 1 in row 0.
     */
    private static int[][] menuTable = {{39, 1, 2, 3, 5, 6, 7, 39, 36},
            {39, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 35, 36}, {3, 19, 21, 35, 36},
            {39, 23, 3, 5, 24, 25, 7, 35, 36}, {39, 26, 28, 27}, {39, 32, 34, 33}, {39, 29, 31, 30}};
    /**
     * Saved in the record store.
     */
    public static boolean hintsEnabled;
    /**
     * Not saved. runMenuAction toggles it, and playSfx ignores every request while it is false.
     */
    public static boolean soundEnabled;
    /**
     * Up to 8 saved (gameState, menuSet, menuIndex) entries. stateStackIndex is the top, -1 when
     * empty.
     */
    private static int[] stateStackGame = new int[8];
    private static int[] stateStackMenu = new int[8];
    private static int[] stateStackIndexes = new int[8];
    private static int stateStackIndex;
    /**
     * Stage of renderLoadingScreen, advanced once per frame from 0 up to 16.
     */
    public static int loadStep;
    /**
     * True when the load ends in the level intro state 7; false when it ends in the menu
     * transition.
     */
    public static boolean textPending;
    public static long loadStartTime = 0L;
    /**
     * Minimum time from load step 0 before the level intro appears.
     */
    public static int loadDelayMs = 3000;
    /**
     * Page shown by renderTextScreen and renderSplashScreen. textId is the first string and
     * textCount the number of pages.
     */
    public static int textIndex;
    public static int textId;
    public static int textCount;
    /**
     * Bar animation mode for renderTransitionScreen: 0 still, 1 opening, 2 closing then opening, 3
     * finished and open.
     */
    public static int transitionMode;
    public static int transitionStep;
    /**
     * Inner edges of the two transition bars, also used by computeClip in states 4 and 5.
     */
    public static int transitionTop;
    public static int transitionBottom;
    /**
     * Frame index set by waitFrames and read by renderTitleScreen to time its animation.
     */
    public static int introStep;
    /**
     * Colours of up to 8 title rings, released after the loading screens.
     */
    public static int[] ringColors = {3355392, 6697728, 13395456, 16737843, 16777215, 16777215, 16777215, 16777215};
    /**
     * Left and right insets for 8 rings by 20 rows, filled by initRingPoints.
     */
    public static int[] ringPoints = new int[320];
    /**
     * Input words built from the bits of mapKeyCode. keysNow is written by key events, keysHeld is
     * its value at the previous frame, and keysPressed holds the bits that went down since then.
     * keysReleased remembers releases of keys no frame has seen yet.
     */
    public static int keysHeld;
    public static int keysPressed;
    public static int keysNow;
    public static int keysReleased;
    /**
     * Frames during which key events are dropped, counted down by frameTick.
     */
    public static int inputLock;
    /**
     * Double-tap detector. It holds 3 or 5 after a first press of either key group, and 4 or 6
     * after a second press within 500 ms.
     */
    public static int tapState;
    public static long lastTapTime;
    /**
     * Five string tables, each raw bytes plus one end offset per string. Table 2 is freed when the
     * splash pages end, and table 3 when the level changes.
     */
    private static byte[][] stringBytes = new byte[5][];
    private static short[][] stringOffsets = new short[5][];
    /**
     * The open library: its name for error reports, entry count and byte offsets. Entries are
     * either all read into libData, or read from a forward-only stream positioned before entry
     * libNextEntry.
     */
    public static String libName;
    public static int libEntryCount;
    public static int libNextEntry;
    public static int[] libOffsets;
    public static byte[][] libData;
    public static InputStream libStream;
    /**
     * Raw entry 7 of /d2.
     */
    public static byte[] soundInfo;
    public static String[] mimeTypes = {"audio/x-tone-seq", "audio/midi", "audio/x-wav", "audio/amr", "audio/vnd.qcelp"};
    /**
     * Created by loadSounds; run() queues it with callSerially after each frame.
     */
    public static SoundPlayer soundPlayer;
    public static ByteArrayInputStream[] soundStreams;

    /**
     * Makes this the displayed canvas and queues the first run(), which performs all
     * initialisation on the event thread.
     */
    public GameCore() {
        gameInstance = this;
        Display.getDisplay(GameMidlet.instance).setCurrent(this);
        Display.getDisplay(GameMidlet.instance).callSerially(this);
    }

    public final void showCanvas() {
        Display.getDisplay(GameMidlet.instance).setCurrent(this);
    }

    /**
     * Runs one frame per call and keeps the loop going by queueing itself again. The first call
     * also blocks through initGame and the whole title and splash sequence before any normal
     * frame.
     */
    public final void run() {
        Thread.yield();
        if (!initialized) {
            initGame();
            runLoadingScreens();
            initialized = true;
        }
        frameTick();
        // The run is not queued again once gameState is 0, so this is the only exit path; progress
        // is written before the MIDlet is destroyed.
        if (gameState != 0) {
            Display.getDisplay(GameMidlet.instance).callSerially(this);
            // The sound player is queued behind the next run, so both execute in turn on the same
            // serial queue.
            if (soundPlayer != null) {
                Display.getDisplay(GameMidlet.instance).callSerially(soundPlayer);
                return;
            }
        } else {
            readWriteRecordStore(true);
            GameMidlet.instance.destroyApp(true);
        }
    }

    /**
     * Entry point for every repaint. It handles a pending full redraw, then draws the current
     * state through renderFrame.
     */
    public final void paint(Graphics graphics) {
        if (painting) {
            return;
        }
        painting = true;
        // A redraw request sets every dirty bit and restarts the state timer, so renderers repaint
        // their full background instead of only the changed parts.
        if (redrawPending) {
            stateTimer = 0;
            dirtyFlags = -1;
            switch (gameState) {
                case 8:
                    // Returning to free play while nothing else is showing opens the pause menu.
                    // The state is pushed so that resuming can pop it, and stateTimer -1 becomes 0
                    // at paintPauseMenu's first increment, the value that paints the frozen scene
                    // behind the menu.
                    if (levelPhase == 0 && messageId < 0) {
                        pushState();
                        gameState = 9;
                        setMenu(3, 1);
                        stateTimer = -1;
                    }
                    break;
                case 9:
                    // Already paused, so only the full repaint is needed.
                    stateTimer = -1;
                    break;
                default:
                    break;
            }
            redrawPending = false;
        }
        renderFrame(graphics);
        // Still set only if hideNotify or markRepaint fired during renderFrame; the half-drawn
        // frame is then covered with white.
        if (redrawPending) {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, 208, 208);
        }
        painting = false;
    }

    /**
     * Requests a full repaint on the next paint and stops sound.
     */
    public final void markRepaint() {
        redrawPending = true;
        stopAudio();
    }

    public static void hideCanvas() {
        stopAudio();
        Display.getDisplay(GameMidlet.instance).setCurrent(null);
    }

    /**
     * Called when the canvas is obscured. It stops sound and marks the next paint for a full
     * redraw; appHidden also stops waitFrames from painting.
     */
    public final void hideNotify() {
        redrawPending = true;
        appHidden = true;
        stopAudio();
    }

    /**
     * Input is locked for 5 frames, so the key that brought the canvas back is not taken as a game
     * key.
     */
    public final void showNotify() {
        appHidden = false;
        setInputLock(5);
        redrawPending = true;
    }

    /**
     * Loads /d1. Entries 5 to 8 are Sprite.charMap and the level, object and sprite tables; 2, 3,
     * 9 and 4 are sprites; 0 and 1 form string table 2.
     */
    private static void initGame() {
        try {
            Sprite.pixelBuffer[0] = 0;
            GameObject.cachedImages = null;
            SoundPlayer.pendingSound = -1;
            System.gc();
            // /d1 is read whole, so its entries can be fetched in any order.
            openLibrary("/d1", true);
            Sprite.charMap = loadEntry(5, false);
            levelTable = loadEntry(6, false);
            objectTable = loadEntry(7, false);
            spriteTable = loadEntry(8, false);
            titleSprite = new Sprite();
            titleSprite.load(loadEntry(2, false), 0);
            titleSprite.resetFrame(0, 0, -1, -1);
            menuSprite = new Sprite();
            menuSprite.load(loadEntry(3, false), 0);
            menuSprite.resetFrame(0, 0, -1, -1);
            introSprite = new Sprite();
            introSprite.load(loadEntry(9, false), 0);
            introSprite.resetFrame(0, 0, -1, -1);
            // The string table now holds the text bytes, so the library's references to entries 0
            // and 1 are dropped.
            loadStringTable(2, loadEntry(0, false), loadEntry(1, false));
            clearLibEntry(0);
            clearLibEntry(1);
            fontSprite = new Sprite();
            fontSprite.load(loadEntry(4, false), 0);
            fontSprite.finish();
            closeLibrary();
        } catch (Exception e) {
            Debug.recordError(e, "Game_Init()");
        }
    }

    /**
     * Paints frames at a fixed pace outside the normal loop. introStep runs from 0 up to frames,
     * one painted frame each, and each frame waits delayMs after the previous one; waitFrames(168,
     * 20) paints for about 168 × 20 ms, roughly 3.4 s. While appHidden is set no frame is painted
     * and introStep does not advance, so the sequence resumes where it stopped.
     */
    private static void waitFrames(int frames, int delayMs) {
        long startMillis = System.currentTimeMillis();
        introStep = -1;
        while (introStep < frames) {
            Thread.yield();
            if (appHidden) {
                continue;
            }
            repaintNow();
            introStep++;
            long elapsed;
            do {
                Thread.yield();
            } while ((elapsed = System.currentTimeMillis() - startMillis) < delayMs && elapsed >= 0L);
            startMillis = System.currentTimeMillis();
        }
    }

    /**
     * Plays the start-up sequence, each stage painted by waitFrames through renderFrame. It shows
     * 168 title frames at 20 ms, then splash pages 0, 1 and 2 for about 1 s, 1.3 s and 1.5 s, then
     * loads the rest and opens the main menu.
     */
    private static void runLoadingScreens() {
        gameState = 1;
        waitFrames(168, 20);
        gameState = 2;
        textIndex = 0;
        waitFrames(10, 100);
        textIndex = 1;
        waitFrames(13, 100);
        textIndex = 2;
        waitFrames(30, 50);
        loadTilesetData();
        stateTimer = 0;
        gameState = 5;
        // Mode 0 shows the transition bars still, and setMenu(5, 1) puts row 5 on screen.
        transitionMode = 0;
        setMenu(5, 1);
        // Title-only assets and the splash strings are released once the splash pages are done.
        menuSprite = null;
        titleSprite = null;
        ringColors = null;
        ringPoints = null;
        clearStringTable(2);
    }

    /**
     * Loads the second library and the rest of the start-up data, then allocates the level object
     * pools and resets level state, leaving the game ready for the main menu.
     */
    private static void loadTilesetData() {
        openLibrary("/d2", true);
        // Entry 0 is 181 little-endian shorts, read two bytes at a time.
        GameObject.angleTable = new short[181];
        byte[] angleBytes = loadEntry(0, false);
        for (int i = 0; i < 181; i++) {
            GameObject.angleTable[i] = readShort(angleBytes, i << 1);
        }
        loadStringTable(0, loadEntry(1, false), loadEntry(2, false));
        clearLibEntry(1);
        clearLibEntry(2);
        loadStringTable(1, loadEntry(3, false), loadEntry(4, false));
        clearLibEntry(3);
        clearLibEntry(4);
        soundInfo = loadEntry(7, false);
        closeLibrary();
        // The background tile sheet stays loaded for all levels; per-level tilesets are loaded at
        // step 10.
        tileSheet = loadTileset("/ts");
        // Reads saved progress before any menu is built from it.
        readWriteRecordStore(false);
        appVersion = GameMidlet.instance.getAppProperty("MIDlet-Version");
        topObjects = new GameObject[64];
        objects = new GameObject[200];
        layerObjects = new GameObject[200];
        specialObjects = new GameObject[200];
        removedIds = new int[200];
        savedRemovedIds = new int[200];
        tileUndoStack = new short[32];
        // -1 means nothing is loaded, so the first resetLevel and the loader treat every level as
        // new.
        undoTop = -1;
        currentLevel = -1;
        clearStateStack();
        resetLevel();
        System.gc();
    }

    /**
     * Paints one frame synchronously, then pads it to at least 90 ms from its start, giving at
     * most about 11 frames per second.
     */
    private static void frameTick() {
        Thread.yield();
        if (inputLock > 0) {
            inputLock--;
        }
        frameStartTime = System.currentTimeMillis();
        repaintNow();
        // If a hide or repaint request arrived during the frame, the pacing wait is skipped and
        // the recovery frame follows at once.
        if (!gameInstance.redrawPending) {
            do {
                Thread.yield();
                frameElapsed = System.currentTimeMillis() - frameStartTime;
            } while (frameElapsed < 90 && frameElapsed >= 0L);
            return;
        }
    }

    /**
     * Forces the repaint to happen now, so paint runs inside this call rather than later.
     */
    private static void repaintNow() {
        gameInstance.repaint();
        gameInstance.serviceRepaints();
    }

    /**
     * Per-frame input and dispatch: it computes pressed edges, draws the current state, then
     * resets one-frame input.
     */
    private static void renderFrame(Graphics graphics) {
        // Bits set now but not at the previous frame: keysHeld 0x20 and keysNow 0x24 give
        // keysPressed 0x04.
        keysPressed = ~keysHeld & keysNow;
        keysHeld = keysNow;
        currentGraphics = graphics;
        // Every state starts with the full 208 by 208 screen as the clip.
        setClip(0, 0, 208, 208);
        switch (gameState) {
            case 1:
                renderTitleScreen();
                break;
            case 2:
                renderSplashScreen();
                break;
            case 4:
                renderTransitionScreen();
                break;
            case 5:
                renderMainMenu();
                break;
            case 6:
                renderLoadingScreen();
                break;
            case 7:
                renderLevelIntro();
                break;
            case 8:
                paintLevel();
                break;
            case 9:
                paintPauseMenu();
                break;
            case 11:
                renderTextScreen();
                break;
            default:
                break;
        }
        Debug.drawOverlay(graphics, keysPressed);
        // A key released before any frame saw it stays in keysNow for exactly this frame and is
        // cleared here, so very short taps still register once.
        if (keysReleased != 0) {
            keysNow = 0;
        }
        keysReleased = 0;
        // currentGraphics is valid only for the duration of renderFrame.
        currentGraphics = null;
    }

    /**
     * Draws the two soft-key labels from string table 0 in the bottom corners. 39 means no label,
     * matching the 39 placeholders in menuTable.
     */
    private static void drawSoftKeys(Graphics graphics, int right, int left) {
        fontSprite.palette = 0;
        if (right != 39) {
            fontSprite.drawText(graphics, readString(0, right), 206, 206, 40);
        }
        if (left != 39) {
            fontSprite.drawText(graphics, readString(0, left), 2, 206, 36);
        }
    }

    /**
     * Linear search of the main list by script id. It returns the first match or null, and does
     * not search topObjects.
     */
    public static GameObject findObject(int id) {
        for (int i = 0; i < objectCount; i++) {
            if (objects[i].id == id) {
                return objects[i];
            }
        }
        return null;
    }

    /**
     * Registers a new object and decides which lists hold it.
     */
    public static void addObject(GameObject obj) {
        // During loadLevelObjects every object takes the next uid before the check. Skipped
        // objects still use up their number, so the same scripted object keeps the same uid on
        // each reload, which savedRemovedIds and the saved states rely on.
        if (objectIdCounter >= 0) {
            obj.uid = ++objectIdCounter;
            // Objects removed before the last checkpoint are not registered again.
            for (int i = 0; i < savedRemovedCount; i++) {
                if (obj.uid == savedRemovedIds[i]) {
                    return;
                }
            }
        } else {
            obj.uid = -1;
        }
        // Layer 0 goes only to topObjects; once 64 are held, further ones are dropped.
        if (obj.layer == 0) {
            if (topCount < 64) {
                topObjects[topCount] = obj;
                topCount++;
                return;
            }
            return;
        }
        // Objects past the 200 limit are not registered at all.
        if (objectCount < 200) {
            objects[objectCount] = obj;
            objectCount++;
            if ((obj.kind & 0x80000) != 0) {
                layerObjects[layerCount] = obj;
                layerCount++;
                return;
            }
            if (obj.kind == 8388633) {
                specialObjects[specialCount] = obj;
                specialCount++;
            }
        }
    }

    /**
     * Marks an object for removal. The main list drops it at the end of the next updateObjects
     * pass, while its layerObjects entry goes at once.
     */
    public static void removeObject(GameObject obj) {
        if (obj == null) {
            return;
        }
        // Only scripted objects are remembered, so a checkpoint restart does not respawn them;
        // hero and GameObject.playerObject are never recorded.
        if (obj.uid != -1 && removedCount < removedIds.length && obj != hero && obj != GameObject.playerObject) {
            removedIds[removedCount++] = obj.uid;
        }
        if ((obj.kind & 0x80000) != 0) {
            for (int i = 0; i < layerCount; i++) {
                if (layerObjects[i] == obj) {
                    // Swap-remove: the last entry fills the hole, so the subset keeps no order.
                    layerObjects[i] = layerObjects[layerCount - 1];
                    layerObjects[layerCount - 1] = null;
                    layerCount--;
                    break;
                }
            }
            // Objects with state bit 0x8000 are counted in GameObject.activeCount. When the last
            // one goes and trigger 204 has queued a cutscene, the cutscene starts 13 frames later
            // through paintLevel.
            if ((obj.state & 0x8000) != 0) {
                GameObject.activeCount--;
                if (GameObject.activeCount <= 0 && pendingCutscene >= 0) {
                    cutsceneDelay = 13;
                }
            }
        }
        obj.state |= 0x1000;
    }

    /**
     * Runs level actions selected by bits, always in this order: 1 clears objects and checkpoint,
     * 2 loads all objects, 8 starts play, 0x10 reloads only kind 4194325, 0x20 starts the menu
     * transition. For example, applyActions(11) is 1+2+8, the full restart from the script used by
     * menu action 24.
     */
    private static void applyActions(int flags) {
        if ((flags & 1) != 0) {
            clearCheckpoint();
            clearLevelObjects();
        }
        if ((flags & 2) != 0) {
            loadLevelObjects(false);
            GameObject.visibleFlag = currentLevel != 1;
        }
        // Starting play forces a full redraw of the scrolling buffer and reverts tile changes made
        // since the level was loaded.
        if ((flags & 8) != 0) {
            lastTileY = -1;
            lastTileX = -1;
            gameState = 8;
            undoTileChanges();
            // Levels of type 0 or 2 queue sound 1, and type 1 queues sound 2.
            if (levelType != 0 && levelType != 2) {
                if (levelType == 1) {
                    playSfx(2);
                }
            } else {
                playSfx(1);
            }
            // Cutscene 1 of the level plays at the start, but not when restarting from a
            // checkpoint.
            if (!checkpointSet) {
                startCutscene(1, false);
            }
            setInputLock(10);
        }
        // resetLevel cleared this sprite's image cache, so its first frame is rebuilt here.
        if ((flags & 0x10) != 0) {
            loadLevelObjects(true);
            sprites[28].resetFrame(0, 0, -1, -1);
        }
        // introPlayed selects the opening-only transition from the second time on; the first time,
        // the bars close first.
        if ((flags & 0x20) != 0) {
            startTransition(introPlayed);
            introPlayed = true;
            playSfx(0);
            setInputLock(10);
        }
    }

    /**
     * Clears level state before a load. Assets are released only when the level changes, so
     * reloading the same level keeps them.
     */
    private static void resetLevel() {
        scrollX = 0;
        scrollY = 0;
        cameraTargetX = 0;
        cameraTargetY = 0;
        if (currentLevel != targetLevel) {
            undoTop = -1;
            int i = 0;
            int entry = 0;
            // Only per-level sprites are released, those whose spriteTable byte 0 is not negative;
            // shared ones built by runLoadSub stay.
            while (i < 30) {
                if (spriteTable[entry] >= 0) {
                    sprites[i] = null;
                }
                i++;
                entry += 4;
            }
            tileSheetIds = null;
            tileGrid = null;
            tileImageIds = null;
            tileImageIndex = null;
            tileImages = null;
            particleX = null;
            particleY = null;
            particleSpeed = null;
            particleBig = null;
            tileFlags = null;
            cutsceneData = null;
            levelScript = null;
            clearStringTable(3);
            currentLevel = -1;
        }
        // A checkpoint survives only while reloading the level it belongs to.
        if (checkpointLevel != targetLevel) {
            clearCheckpoint();
        }
        if (sprites[28] != null) {
            sprites[28].imageCache = null;
        }
        clearLevelObjects();
    }

    /**
     * Drops every reference to the level's objects and cached object images so the garbage
     * collector can reclaim them, then resets per-level counters.
     */
    private static void clearLevelObjects() {
        hero = null;
        GameObject.cachedImages = null;
        GameObject.altHero = null;
        GameObject.targetObject = null;
        GameObject.specialObject = null;
        GameObject.playerObject = null;
        GameObject.vehicleObject = null;
        GameObject.smokeImages = null;
        GameObject.explosionImages = null;
        GameObject.debrisImages = null;
        GameObject.tempImages = null;
        for (int i = 0; i < 64; i++) {
            topObjects[i] = null;
        }
        topCount = 0;
        for (int i = 0; i < 200; i++) {
            objects[i] = null;
        }
        objectCount = 0;
        for (int i = 0; i < 200; i++) {
            layerObjects[i] = null;
        }
        layerCount = 0;
        for (int i = 0; i < 200; i++) {
            specialObjects[i] = null;
        }
        specialCount = 0;
        clearLevelVars();
        System.gc();
    }

    /**
     * Resets per-level flags. -1 marks each optional feature as inactive, and dirtyFlags -1
     * requests a full repaint.
     */
    private static void clearLevelVars() {
        GameObject.activeCount = 0;
        GameObject.pickupCount = 0;
        levelPhase = 0;
        lastTileX = -1;
        lastTileY = -1;
        lastScrollX = -1;
        lastScrollY = -1;
        dirtyFlags = -1;
        barWidth = 0;
        barSpeed = 0;
        tintSize = 0;
        tintSpeed = 0;
        shakeFrames = 0;
        bossMode = -1;
        pendingCutscene = -1;
        cutsceneDelay = -1;
        messageId = -1;
        hudIcon = -1;
        hudTimer = -1;
        hintText = -1;
        hintIcon = -1;
        lockCamera = false;
        particlesActive = true;
        lastBarA = -1;
        barBlinkA = 0;
        lastBarB = -1;
        barBlinkB = 0;
        lastBarC = -1;
        barBlinkC = 0;
        // Also leaves any running cutscene, which restores hero control.
        endCutscene();
    }

    /**
     * Creates the level's objects from levelScript, then restores checkpoint state and replays the
     * checkpoint's trigger. The script is a list of records: a count byte, then that many
     * little-endian signed shorts giving type, x, y and up to 14 arguments; missing values read as
     * 0.
     */
    private static void loadLevelObjects(boolean heroOnly) {
        objectIdCounter = 0;
        int pos = 0;
        byte[] data;
        if ((data = levelScript) == null) {
            return;
        }
        int[] values = new int[17];
        int[] args = new int[14];
        while (pos < data.length) {
            for (int i = 0; i < 17; i++) {
                values[i] = 0;
            }
            int count = data[pos++] & 0xff;
            for (int i = 0; i < count; i++) {
                values[i] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
            }
            int type = values[0];
            int x = values[1];
            int y = values[2];
            for (int i = 0; i < 14; i++) {
                args[i] = values[i + 3];
            }
            int entry;
            // Each 4-byte objectTable record starts with the type byte it matches. 148 bytes is 37
            // records, and an unknown type creates nothing.
            for (entry = 0; entry < 148 && type != (objectTable[entry] & 0xff); entry += 4) {}
            if (entry < 148) {
                // The kind is the record's first three bytes read as a little-endian number, type
                // byte included; the fourth byte is the variant.
                int kind = readInt(objectTable, entry) & 0xffffff;
                byte variant = objectTable[entry + 3];
                if (heroOnly && kind != 4194325) {
                    continue;
                }
                // Kinds with bit 0x20000 make the hero. A checkpoint start wins over the script
                // position, which is used only while startX and startY are still -1; either way
                // the view jumps to the hero without easing.
                if ((kind & 0x20000) != 0) {
                    if (startX == -1 && startY == -1) {
                        startX = x << 8;
                        startY = y << 8;
                        startFlipped = args[0] != 0;
                    }
                    hero = new GameObject(kind, variant, 0, 0, null);
                    hero.place(startX, startY, startFlipped);
                    updateCamera();
                    scrollX = cameraTargetX;
                    scrollY = cameraTargetY;
                    lastTileX = -1;
                    lastTileY = -1;
                    continue;
                }
                // This kind is placed at the start y and 16 pixels left of the start x when
                // startFlipped is false, 16 pixels right when it is true: a start x of 100 gives
                // 84 or 116.
                if (kind == 327683) {
                    x = (startX >> 8) - (startFlipped ? -16 : 16);
                    y = startY >> 8;
                }
                // The created object is not kept here.
                new GameObject(kind, variant, x, y, args);
            }
        }
        // From here on, new objects get uid -1.
        objectIdCounter = -1;
        GameObject.setGlobalAlpha(levelType == 2 ? 256 : 5);
        restoreCheckpoint();
        // pendingAction is the trigger given to setCheckpoint, so its effect is applied again
        // after a restart from the checkpoint.
        if (pendingAction != 0 && !heroOnly) {
            runTrigger(pendingAction, 1);
        }
        System.gc();
    }

    /**
     * Reads a short list whose count is byte 2 and whose values start at byte 3, two bytes each,
     * little-endian. Bytes 0 and 1 are not used here; loadLevel reads them as the map size. Null
     * gives null.
     */
    private static short[] readShortArray(byte[] data) {
        if (data == null) {
            return null;
        }
        int count;
        short[] result = new short[count = data[2] & 0xff];
        int pos = 3;
        for (int i = 0; i < count; i++) {
            result[i] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
        }
        return result;
    }

    /**
     * levelType 1 uses a 176-pixel view starting at x 16, leaving 16-pixel margins that
     * drawSideBorders blacks out; other types use the full 208. The cutscene bar layout follows
     * the same width.
     */
    private static void updateViewport() {
        if (levelType == 1) {
            ScreenConstants.origin = 16;
            ScreenConstants.width = 176;
            ScreenConstants.viewWidth = 176;
        } else {
            ScreenConstants.origin = 0;
            ScreenConstants.width = 208;
            ScreenConstants.viewWidth = 208;
        }
        Layout.topWidth = ScreenConstants.width;
        Layout.topX = ScreenConstants.origin;
        Layout.bottomWidth = ScreenConstants.width;
        Layout.bottomX = ScreenConstants.origin;
    }

    /**
     * With load true, builds the current level's sprites from the /s<pack> libraries. With load
     * false, frees the source data of those sprites after their frames are reset.
     */
    private static void loadLevelSprites(boolean load) {
        if (load) {
            int pos = 0;
            int level = 0;
            // Skips earlier levels' records, each 2 bytes plus its sprite count: record sizes 5
            // and 7 put level 2 at byte 12.
            while (level++ < currentLevel) {
                pos += 2 + levelTable[pos + 1];
            }
            levelType = levelTable[pos++];
            updateViewport();
            byte count = levelTable[pos++];
            // Sprites are loaded pack by pack, so each library is opened at most once, and
            // openLibrary closes the previous one. The libraries are streamed, so within a pack
            // entries must be requested in rising order or loadEntry returns null.
            for (int pack = 0; pack < 4; pack++) {
                int opened = -1;
                int entry = pos;
                for (int n = 0; n < count; n++) {
                    byte spriteId;
                    int t = (spriteId = levelTable[entry++]) << 2;
                    if (pack == spriteTable[t]) {
                        if (opened == -1) {
                            opened = 0;
                            openLibrary(new StringBuffer().append("/s").append(spriteTable[t]).toString(), false);
                        }
                        t++;
                        sprites[spriteId] = new Sprite();
                        sprites[spriteId].load(loadEntry(spriteTable[t], true), 0);
                        t++;
                        // Byte 2 of the record gives the frame count. Frame 0 comes from the
                        // sprite's own data, and frame n from the entry n places after byte 1's.
                        if (spriteTable[t] > 0) {
                            sprites[spriteId].loadFrame(0, null);
                            for (int frame = 1; frame < spriteTable[t]; frame++) {
                                sprites[spriteId].loadFrame(frame, loadEntry(spriteTable[t - 1] + frame, false));
                            }
                        }
                    }
                }
            }
            closeLibrary();
            return;
        }
        // Release pass over all 30 slots, for per-level sprites whose record byte 3 is positive.
        int i = 0;
        int t = 3;
        while (i < 30) {
            if (spriteTable[t - 3] >= 0 && sprites[i] != null && spriteTable[t] > 0) {
                for (int frame = 0; frame < sprites[i].frameCount; frame++) {
                    sprites[i].resetFrame(frame, 0, -1, -1);
                }
                sprites[i].frameData = null;
                sprites[i].frameIndexes = null;
                sprites[i].framePixels = null;
                System.gc();
            }
            i++;
            t += 4;
        }
    }

    /**
     * Reads the level's 9 entries from /l as a stream, so in rising order: sheet ids, map header
     * and tile ids, background grid, cell tile indices, cell flags, object script, cutscene data
     * and string table 3. Level 3 uses entries 27 to 35.
     */
    private static void loadLevel() {
        openLibrary("/l", false);
        int base = currentLevel * 9;
        byte[] sheetData = loadEntry(0 + base, false);
        byte[] mapData = loadEntry(1 + base, false);
        tileGrid = loadEntry(2 + base, false);
        tileImageIndex = loadEntry(3 + base, false);
        tileFlags = loadEntry(4 + base, false);
        levelScript = loadEntry(5 + base, false);
        cutsceneData = loadEntry(6 + base, false);
        loadStringTable(3, loadEntry(7 + base, false), loadEntry(8 + base, false));
        altTileMode = false;
        // Levels below 9 whose sheet data starts with 0 use the shared fixed background in entries
        // 99 and 100. These lie past entry 80, the last any such level reads, so the forward-only
        // stream can still reach them.
        if (currentLevel < 9 && sheetData[0] == 0) {
            altTileMode = true;
            sheetData = loadEntry(99, false);
            tileGrid = loadEntry(100, false);
        }
        closeLibrary();
        // The map size in cells comes from the first two bytes of the map entry.
        mapWidth = mapData[0] & 0xff;
        mapHeight = mapData[1] & 0xff;
        tileSheetIds = readShortArray(sheetData);
        tileImageIds = readShortArray(mapData);
        System.gc();
        scrollX = 0;
        scrollY = 0;
    }

    /**
     * Load steps 3 to 7 build the shared sprites, those whose spriteTable byte 0 is negative, from
     * the fully read /s library. They run only before the first level is shown; step 2 (load step
     * 5) does nothing.
     */
    private static void runLoadSub(int step) {
        switch (step) {
            case 0:
                openLibrary("/s", true);
                return;
            case 1:
                if (spriteTable[0] < 0) {
                    // Step 1 only inflates sprite 0's entry. loadEntry stores the inflated bytes
                    // back into libData, where step 3 picks them up two frames later.
                    loadEntry(spriteTable[1], true);
                    return;
                }
                break;
            case 3:
                if (spriteTable[0] < 0) {
                    byte entry = spriteTable[1];
                    byte[] data = libData[entry];
                    sprites[0] = new Sprite();
                    sprites[0].load(data, 0);
                    // Once sprite 0 holds the data, the library copy is dropped.
                    clearLibEntry(entry);
                    // When the record's byte 3 is positive, frame 0 is prepared now and the frame
                    // source data dropped.
                    if (spriteTable[3] > 0) {
                        sprites[0].resetFrame(0, 0, -1, -1);
                        sprites[0].frameData = null;
                        sprites[0].frameIndexes = null;
                        sprites[0].framePixels = null;
                        System.gc();
                        return;
                    }
                }
                break;
            case 4:
                {
                    // Step 4 handles the remaining 29 slots in one frame, then closes the library.
                    int i = 1;
                    int t = 4;
                    while (i < 30) {
                        if (spriteTable[t] < 0) {
                            sprites[i] = new Sprite();
                            sprites[i].load(loadEntry(spriteTable[t + 1], true), 0);
                            clearLibEntry(spriteTable[t + 1]);
                            if (spriteTable[t + 3] > 0) {
                                sprites[i].resetFrame(0, 0, -1, -1);
                                sprites[i].frameData = null;
                                sprites[i].frameIndexes = null;
                                sprites[i].framePixels = null;
                                System.gc();
                            }
                        }
                        i++;
                        t += 4;
                    }
                    closeLibrary();
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Load steps 8 to 14 for one level, one step per frame.
     */
    private static void runLoadStep(int level, int step) {
        switch (step) {
            case 8:
                // currentLevel is set before loadLevel because loadLevel and loadLevelSprites read
                // it to find their data.
                currentLevel = level;
                loadLevel();
                return;
            case 9:
                loadLevelSprites(true);
                return;
            case 10:
                // levelType was set by step 9, so step 10 already sees the new level's type.
                followCamera = levelType != 1;
                tileset = loadTileset(new StringBuffer().append("/t").append(levelType).toString());
                // Sprite.tileCache is cleared.
                Sprite.tileCache = null;
                return;
            case 11:
                loadSounds();
                return;
            case 12:
                loadLevelSprites(false);
                return;
            case 13:
                // The tileset is only needed to build images, so it is freed right after.
                tileImages = loadImages(tileset, tileImageIds, 0);
                tileset = null;
                System.gc();
                return;
            case 14:
                // In altTileMode the fixed background is drawn once into the buffer; otherwise
                // images for the sheet ids are built for the scrolling buffer. Level 2 uses
                // palette 1 either way.
                if (altTileMode) {
                    drawBackgroundTiles(currentLevel == 2 ? 1 : 0);
                    return;
                }
                sheetImages = loadImages(tileSheet, tileSheetIds, currentLevel == 2 ? 1 : 0);
                break;
            default:
                break;
        }
    }

    /**
     * Paints the fixed background, 13 columns by 11 rows from tileGrid, into the offscreen image,
     * which renderLevel then only blits in altTileMode.
     */
    private static void drawBackgroundTiles(int palette) {
        tileSheet.palette = palette;
        setClipGraphics(offscreenGraphicsCopy, 0, 0, 224, 192);
        for (int col = 0; col < 13; col++) {
            for (int row = 0; row < 11; row++) {
                int tile = tileGrid[col + row * 13] & 0xff;
                tileSheet.drawTile(offscreenGraphicsCopy, tileSheetIds[tile], col * 16, row * 16, 0);
            }
        }
    }

    /**
     * Sets bit 0 on a w by h block of cells starting at cell (x, y). drawTileMap then draws those
     * cells, and drawTileAt leaves them out of the buffer.
     */
    public static void revealTiles(int x, int y, int w, int h) {
        for (int row = 0; row < h; row++) {
            int index = x + (y + row) * mapWidth;
            int col = 0;
            while (col < w) {
                tileFlags[index] |= 1;
                col++;
                index++;
            }
        }
    }

    /**
     * Reads entry 0 of a fully read library and inflates it into a new Sprite. On failure the
     * error is recorded and the sprite may be null or half loaded.
     */
    private static Sprite loadTileset(String name) {
        Sprite sprite = null;
        try {
            openLibrary(name, true);
            (sprite = new Sprite()).load(loadEntry(0, true), 0);
            closeLibrary();
        } catch (Exception e) {
            Debug.recordError(e, "LoadTilesetBK()");
        }
        return sprite;
    }

    /**
     * Builds one image per id with the given palette. Negative ids leave null slots, which tile
     * drawing skips; a null sprite gives null.
     */
    private static Image[] loadImages(Sprite sprite, short[] ids, int palette) {
        Image[] images = null;
        try {
            if (sprite != null) {
                images = new Image[ids.length];
                sprite.palette = palette;
                for (int i = 0; i < ids.length; i++) {
                    if (ids[i] >= 0) {
                        images[i] = sprite.getImage(ids[i]);
                    }
                }
            }
        } catch (Exception e) {
            Debug.recordError(e, "LoadTilesetBK()");
        }
        return images;
    }

    /**
     * Returns bits 1 to 3 of the cell's flags, so flags 0x0b give 5; cells outside the map give
     * -1.
     */
    public static int getTileType(int x, int y) {
        if (x >= 0 && x < mapWidth && y >= 0 && y < mapHeight) {
            int index = x + y * mapWidth;
            return (tileFlags[index] & 0xf) >> 1;
        }
        return -1;
    }

    /**
     * Sets a cell's type bits and records the old flags for undoTileChanges. type is ORed in
     * unshifted, so it must already sit in bits 1 to 3: type 6 makes getTileType return 3. Bit 0
     * and the high bits are kept.
     */
    public static void setTileType(int x, int y, int type) {
        int index = x + y * mapWidth;
        tileUndoStack[++undoTop] = tileFlags[index];
        tileUndoStack[++undoTop] = (short) index;
        tileFlags[index] &= 0xf1;
        tileFlags[index] |= type;
    }

    /**
     * Pops (index, flags) pairs newest first, so a cell changed twice ends up with the flags it
     * had before the first change.
     */
    private static void undoTileChanges() {
        while (undoTop >= 0) {
            short index = tileUndoStack[undoTop--];
            tileFlags[index] = (byte) tileUndoStack[undoTop--];
        }
    }

    /**
     * Dispatches a trigger code with one value; cutscene command 43 and loadLevelObjects call it.
     * Codes 1 to 3 set the cutscene hint portrait, timer and text, and 100 to 199 set a flag on
     * objects with that id.
     */
    public static void runTrigger(int trigger, int value) {
        if (trigger == 1) {
            hintSlot = value;
            dirtyFlags |= 2;
            return;
        }
        if (trigger == 2) {
            hintTimer = value;
            return;
        }
        if (trigger == 3) {
            hintIndex = value;
            dirtyFlags |= 2;
            return;
        }
        // Every object with a matching id is affected, not only the first.
        if (trigger >= 100 && trigger <= 199) {
            for (int i = 0; i < objectCount; i++) {
                if (objects[i].id == trigger) {
                    objects[i].setFlag(value);
                }
            }
        } else {
            if (trigger == 250) {
                playSfx(value);
                return;
            }
            // 249 ends the attempt. Value 100 calls hero.applyDamage(1000, 1); 0 sets levelPhase
            // 1, so paintLevel shows message 0; any other value shows a type 1 message with that
            // value at once.
            if (trigger == 249) {
                if (value == 100) {
                    hero.applyDamage(1000, 1);
                    return;
                }
                if (value == 0) {
                    levelPhase = 1;
                    return;
                }
                levelPhase = 2;
                startMessage(1, value);
                return;
            }
            // 248 reacts only while levelPhase is 0 and the hero's health is gone.
            if (trigger == 248) {
                if (levelPhase == 0 && hero != null && hero.health <= 0) {
                    levelPhase = 1;
                    return;
                }
            } else {
                if (trigger == 251) {
                    startCutscene(value, false);
                    return;
                }
                if (trigger == 255) {
                    selectLevel(value);
                    return;
                }
                if (trigger == 253) {
                    setShake(value);
                    return;
                }
                // For 254 with value 1 the target is recomputed first, so the camera locks where
                // the hero is now.
                if (trigger == 254) {
                    if (value == 1) {
                        updateCamera();
                    }
                    lockCamera = value == 1;
                    return;
                }
                // 200 resets GameObject.activeCount, so objects counted later start from zero.
                // Value 4 also starts the HUD kind 3 timer.
                if (trigger == 200) {
                    bossMode = value;
                    GameObject.activeCount = 0;
                    if (bossMode == 4) {
                        setHud(3, 4);
                        return;
                    }
                } else {
                    // 201 sets GameObject.playerObject's phase to 4 for values 1 to 3 and hides
                    // the HUD widget.
                    if (trigger == 201) {
                        if (bossMode == 1 || bossMode == 2 || bossMode == 3) {
                            GameObject.playerObject.phase = 4;
                        }
                        bossMode = -1;
                        hudTimer = -1;
                        return;
                    }
                    if (trigger == 203) {
                        startMessage(2, value);
                        return;
                    }
                    // 204 queues a cutscene that removeObject starts when activeCount next reaches
                    // zero; 255 cancels any queued one.
                    if (trigger == 204) {
                        if (value == 255) {
                            cutsceneDelay = -1;
                            pendingCutscene = -1;
                            return;
                        }
                        GameObject.activeCount = 0;
                        pendingCutscene = value;
                        return;
                    }
                    // 205 clears the hint, starts the HUD kind 1 gauge with 6 counts, and forces
                    // the hero into phase 13 with animation 56.
                    if (trigger == 205) {
                        setHint(2, -1);
                        setHud(1, 6);
                        hero.phase = 13;
                        hero.phaseStep = 4;
                        hero.timer = 20;
                        hero.setAnim(56);
                        return;
                    }
                    if (trigger == 230) {
                        particlesActive = value == 1;
                        return;
                    }
                    // 232 removes GameObject.specialObject and forgets it.
                    if (trigger == 232) {
                        removeObject(GameObject.specialObject);
                        GameObject.specialObject = null;
                    }
                }
            }
        }
    }

    /**
     * Handles the end of a level. Level 255 ends the game with a type 3 message and a savedLevel
     * of -2, which hides item 1 of row 0.
     */
    private static void selectLevel(int level) {
        if (level == 255) {
            startMessage(3, 18);
            savedLevel = -2;
            playSfx(4);
        } else {
            // After levels 2 and 4 loading starts at once. After the others a type 5 message is
            // shown first, and finishMessage starts the load when it closes.
            if (currentLevel != 2 && currentLevel != 4) {
                startMessage(5, currentLevel);
                playSfx(3);
            } else {
                gameState = 6;
                loadStep = 0;
                stateTimer = 0;
                textPending = true;
            }
            // checkpointLevel -1 discards the checkpoint of the finished level.
            targetLevel = level;
            checkpointLevel = -1;
            if (highestLevel < level) {
                highestLevel = level;
            }
        }
        // Progress is saved right away.
        readWriteRecordStore(true);
    }

    /**
     * Ticks every object that has state bit 0x40000000 or flag 1, then compacts the list in place,
     * dropping entries marked with 0x1000 while keeping their order: [A, B removed, C] becomes [A,
     * C] with objectCount 2. Removal during ticks only marks, so the index loop stays valid.
     */
    private static void updateObjects() {
        try {
            for (int i = 0; i < objectCount; i++) {
                if ((objects[i].state & 0x1000) == 0 && ((objects[i].state & 0x40000000) != 0 || objects[i].hasFlag(1))) {
                    objects[i].tick();
                }
            }
            int kept = 0;
            for (int i = 0; i < objectCount; i++) {
                if ((objects[i].state & 0x1000) != 0) {
                    objects[i] = null;
                } else {
                    if (kept != i) {
                        objects[kept] = objects[i];
                        objects[i] = null;
                    }
                    kept++;
                }
            }
            objectCount = kept;
        } catch (Exception e) {
            Debug.recordError(e, "Level_Update()");
        }
    }

    /**
     * Second pass after drawing, for the same objects updateObjects ticks, without the removal
     * check.
     */
    private static void updateObjectsLate() {
        for (int i = 0; i < objectCount; i++) {
            if ((objects[i].state & 0x40000000) != 0 || objects[i].hasFlag(1)) {
                objects[i].lateUpdate();
            }
        }
    }

    /**
     * Computes cameraTargetX and cameraTargetY from the hero as negated top-left view positions in
     * 8.8 fixed point; renderLevel then clamps the target and eases toward it.
     */
    private static void updateCamera() {
        GameObject player = hero;
        if (followCamera) {
            if (lockCamera) {
                return;
            }
            int autoScroll = player.action == 17 ? 1 : 0;
            // Phase 16 centres on the sprite's bounds box instead of the position, with the box
            // centre 35 pixels (8960 = 35 << 8) from the top.
            if (player.phase == 16) {
                int[] bounds;
                cameraTargetX = -((bounds = player.sprite.getBounds())[0] + bounds[2]) / 2
                        + ((player.state & 1) == 0 ? ScreenConstants.viewWidth / 3 << 8 : 2 * ScreenConstants.viewWidth / 3 << 8);
                cameraTargetY = -(bounds[1] + bounds[3]) / 2 + 8960;
            } else if (barWidth <= 0 && player.phase != 13 && autoScroll == 0) {
                // Normally the hero is placed at a third or two thirds of the view width, chosen
                // by state bit 0 XOR phase 10: on a 208-pixel view that is 69 or 138 pixels from
                // the left.
                int lookAhead = ((player.state & 1) == 0 ? 1 : 0) ^ (player.phase == 10 ? 1 : 0);
                if (autoScroll != 0) {
                    cameraTargetX = -player.posX
                            + (lookAhead != 0 ? ScreenConstants.viewWidth / 5 << 8 : 4 * ScreenConstants.viewWidth / 5 << 8);
                } else if (player.phase != 15 && player.action != 77 && player.action != 76 && player.action != 80
                        && player.action != 79) {
                    cameraTargetX = -player.posX
                            + (lookAhead != 0 ? ScreenConstants.viewWidth / 3 << 8 : 2 * ScreenConstants.viewWidth / 3 << 8);
                } else {
                    int[] bounds;
                    cameraTargetX = -((bounds = player.getBounds())[0] + bounds[2]) / 2 + (ScreenConstants.viewWidth / 2 << 8);
                }
                // Vertical offsets put the hero 132 pixels from the top (33792) normally and with
                // bit 0x400, 58 pixels (14848) with bit 0x800, and 88 pixels (22528) in phases 9
                // and 10.
                cameraTargetY = -player.posY;
                if ((player.state & 0x400) != 0) {
                    cameraTargetY += 33792;
                } else if ((player.state & 0x800) != 0) {
                    cameraTargetY += 14848;
                } else if (player.phase != 10 && player.phase != 9) {
                    cameraTargetY = -player.posY + 33792;
                } else {
                    cameraTargetY += 22528;
                }
            } else {
                // With side bars shown, in phase 13 or during action 17, the hero's bounds box is
                // centred in both directions.
                int[] bounds;
                cameraTargetX = -((bounds = player.getBounds())[0] + bounds[2]) / 2 + (ScreenConstants.viewWidth / 2 << 8);
                cameraTargetY = -(bounds[1] + bounds[3]) / 2 + (clipH / 2 << 8);
            }
            // scrollCountA counts frames of action 17 with state bit 0 set, and scrollCountB
            // frames with it clear. The target gains 12288·A/6 and loses 12288·B/6, each capped at
            // 12288 (48 pixels); 3 frames give 6144. Without action 17 both counts reset to 0.
            if ((player.timerValues[18] > 4 || autoScroll != 0) && barWidth == 0) {
                if (autoScroll != 0 && (player.state & 1) != 0) {
                    scrollCountA++;
                } else {
                    scrollCountA = 0;
                }
                if (autoScroll != 0 && (player.state & 1) == 0) {
                    scrollCountB++;
                } else {
                    scrollCountB = 0;
                }
                cameraTargetX += scrollCountA < 6 ? 12288 * scrollCountA / 6 : 12288;
                cameraTargetX -= scrollCountB < 6 ? 12288 * scrollCountB / 6 : 12288;
                return;
            }
        } else {
            // levelType 1 snaps to whole screens. For x, -posX is rounded toward zero to a
            // multiple of the view width: with a 208 view and the hero at 300 pixels, -300 becomes
            // -300 - (-92) = -208. Vertical screens are 176 pixels (45056).
            int[] bounds = player.getBounds();
            int posX = player.posX;
            int centerY = bounds[1] + bounds[3] >> 1;
            cameraTargetX = -posX;
            cameraTargetX -= cameraTargetX % (ScreenConstants.viewWidth << 8);
            cameraTargetY = -centerY;
            cameraTargetY -= cameraTargetY % 45056;
        }
    }

    /**
     * Positive amounts shake vertically for that many frames, negative ones horizontally for the
     * magnitude. Amounts of 10 or more also play sound 6.
     */
    public static void setShake(int amount) {
        if (amount > 0) {
            shakeFrames = amount;
            shakeVertical = true;
            if (amount >= 10) {
                playSfx(6);
                return;
            }
        } else {
            shakeFrames = -amount;
            shakeVertical = false;
        }
    }

    /**
     * The side bars grow or shrink 4 pixels per frame in renderLevel until they are clamped.
     */
    public static void barSlideIn() {
        barSpeed = 4;
    }

    public static void barSlideOut() {
        barSpeed = -4;
        tintSpeed = -4;
    }

    public static void barTintIn() {
        tintSpeed = 4;
        hudIcon = -1;
    }

    public static void barTintOut() {
        tintSpeed = -4;
    }

    /**
     * Picks this frame's playfield rectangle: 176 pixels high above the HUD, y 16 to 128 once a
     * cutscene letterbox has settled, 160 high while a hint box shows, or between the transition
     * bars with a 2-pixel inset in states 4 and 5.
     */
    private static void computeClip() {
        int x;
        int y;
        int w;
        int h;
        if (gameState != 4 && gameState != 5) {
            x = ScreenConstants.origin;
            y = 0;
            w = ScreenConstants.width;
            h = 176;
            if (inCutscene && cutsceneCounter == 0) {
                y = 16;
                h = 112;
            }
            if (hintText >= 0 && h > 160) {
                h = 160;
            }
        } else {
            x = ScreenConstants.origin;
            y = transitionTop + 2;
            w = ScreenConstants.width;
            h = transitionBottom - transitionTop - 4;
        }
        clipX = x;
        clipY = y;
        clipW = w;
        clipH = h;
    }

    /**
     * Draws one frame of the level: camera and shake, visibility update, background, objects by
     * layer, particles and overlays. In the pause state the camera is frozen and only drawing
     * happens.
     */
    private static void renderLevel() {
        int shake = 0;
        if (gameState != 9) {
            // Lowest allowed scroll. A 40-cell-wide map on a 208 view gives -(640 - 208) << 8, so
            // the view can move right by 432 pixels.
            int minX = -(mapWidth * 16 - ScreenConstants.width << 8);
            int minY = -(mapHeight * 16 - 176 << 8);
            if (inCutscene) {
                scrollX = cameraTweenX;
                scrollY = cameraTweenY;
            } else if (followCamera) {
                if (cameraTargetX > 0) {
                    cameraTargetX = 0;
                }
                if (cameraTargetX < minX) {
                    cameraTargetX = minX;
                }
                if (cameraTargetY > 0) {
                    cameraTargetY = 0;
                }
                if (cameraTargetY < minY) {
                    cameraTargetY = minY;
                }
                // Easing halves the remaining distance each frame: 100 pixels away becomes 50,
                // then 25.
                scrollY = (scrollY + cameraTargetY) / 2;
                scrollX = (scrollX + cameraTargetX) / 2;
            } else {
                scrollX = cameraTargetX;
                scrollY = cameraTargetY;
            }
            // The amplitude is half a pixel per remaining frame with alternating sign: 6 frames
            // left give +3 pixels, then -2.5. The clamp below keeps the shaken view inside the
            // map.
            if (shakeFrames > 0) {
                shake = shakeFrames << 7;
                if ((shakeFrames & 1) != 0) {
                    shake = -shake;
                }
                if (shakeVertical) {
                    scrollY += shake;
                } else {
                    scrollX += shake;
                }
                shakeFrames--;
            }
            if (scrollX > 0) {
                scrollX = 0;
            }
            if (scrollX < minX) {
                scrollX = minX;
            }
            if (scrollY > 0) {
                scrollY = 0;
            }
            if (scrollY < minY) {
                scrollY = minY;
            }
            barWidth += barSpeed;
            tintSize += tintSpeed;
            if (barWidth < 0) {
                barWidth = 0;
                barSpeed = 0;
            }
            if (barWidth > 32) {
                barWidth = 32;
                barSpeed = 0;
            }
            if (tintSize < 0) {
                tintSize = 0;
                tintSpeed = 0;
            }
            if (tintSize > 8) {
                tintSize = 8;
                tintSpeed = 0;
            }
        }
        // Pixel view position, positive from here on.
        int viewX = -(scrollX >> 8);
        int viewY = -(scrollY >> 8);
        try {
            // Layer-0 objects are updated again only when the view has moved.
            if (viewX != lastScrollX || viewY != lastScrollY) {
                for (int i = 0; i < topCount; i++) {
                    topObjects[i].update();
                }
            }
            for (int i = 0; i < objectCount; i++) {
                objects[i].update();
            }
        } catch (Exception e) {
            Debug.recordError(e, "Update visibility flags");
        }
        computeClip();
        try {
            // In altTileMode the fixed background is drawn and the level tile of every visible
            // cell is drawn over the layer-0 objects. Otherwise the scrolling buffer is brought up
            // to date and blitted, and for levelType 0 only cells with bit 0 set are drawn in
            // front.
            if (altTileMode) {
                setClip(clipX, clipY, clipW, clipH);
                paintLevelBackground();
                for (int i = 0; i < topCount; i++) {
                    if (topObjects[i].hasFlag(2)) {
                        topObjects[i].draw(currentGraphics);
                    }
                }
                drawTileMap(viewX, viewY);
            } else {
                updateOffscreen(viewX, viewY);
                drawOffscreen();
                setClip(clipX, clipY, clipW, clipH);
                for (int i = 0; i < topCount; i++) {
                    if (topObjects[i].hasFlag(2)) {
                        topObjects[i].draw(currentGraphics);
                    }
                }
                if (levelType == 0) {
                    drawTileMap(viewX, viewY);
                }
            }
        } catch (Exception e) {
            Debug.recordError(e, "PaintLevel(BB)");
        }
        try {
            setClip(clipX, clipY, clipW, clipH - 1);
            // During a cutscene, script objects are drawn only once the letterbox is reopening.
            // Otherwise layers 2, 3 and 4 are drawn in that order, so higher layers cover lower
            // ones.
            if (inCutscene && cutsceneCounter < 12) {
                if (inCutscene) {
                    paintCutsceneObjects();
                }
            } else {
                for (int layer = 2; layer <= 4; layer++) {
                    for (int i = 0; i < objectCount; i++) {
                        if (objects[i].layer == layer && ((objects[i].state & 0x80000000) != 0 || objects[i].hasFlag(2))) {
                            objects[i].draw(currentGraphics);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Debug.recordError(e, "PaintLevel(objs)");
        }
        if (levelType == 2) {
            paintParticles();
        }
        // The side bars and tint strips cover the playfield edges. In flip-screen levels a shaking
        // view also gets 3-pixel black strips at top and bottom.
        if (barWidth > 0) {
            setClip(ScreenConstants.origin, 0, ScreenConstants.width, 176);
            currentGraphics.setColor(0);
            currentGraphics.fillRect(ScreenConstants.origin, clipY, barWidth, clipH);
            currentGraphics.fillRect(ScreenConstants.origin + ScreenConstants.width - barWidth, clipY, barWidth, clipH);
        }
        if (tintSize > 0) {
            setClip(ScreenConstants.origin, 0, ScreenConstants.width, 176);
            currentGraphics.setColor(4456448);
            currentGraphics.fillRect(ScreenConstants.origin, 0, ScreenConstants.width, tintSize);
            currentGraphics.fillRect(ScreenConstants.origin, 176 - tintSize, ScreenConstants.width, tintSize);
        }
        if (!followCamera && shake != 0) {
            setClip(clipX, clipY, clipW, clipH);
            currentGraphics.setColor(0);
            currentGraphics.fillRect(ScreenConstants.origin, 0, ScreenConstants.width, 3);
            currentGraphics.fillRect(ScreenConstants.origin, 173, ScreenConstants.width, 3);
        }
    }

    /**
     * Places 80 particles at random. nextInt() % 100 lies between -99 and 99, so starting
     * positions may be negative until paintParticles wraps them. Speeds are -10 to -6, and the
     * size flag is -1, 0 or 1, where any non-zero value means 2 by 2.
     */
    private static void initParticles() {
        particleX = new int[80];
        particleY = new int[80];
        particleSpeed = new int[80];
        particleBig = new byte[80];
        for (int i = 0; i < 80; i++) {
            particleX[i] = random.nextInt() % 100 * ScreenConstants.width / 100;
            particleY[i] = random.nextInt() % 100 * 176 / 100;
            particleSpeed[i] = -10 + Math.abs(random.nextInt() % 5);
            particleBig[i] = (byte) (random.nextInt() % 2);
        }
        particlesActive = true;
    }

    /**
     * Moves each particle by its speed and 2 pixels down unless frozen or paused, then wraps it
     * into the view-width by 176 area.
     */
    private static void paintParticles() {
        for (int i = 0; i < 80; i++) {
            if (particlesActive && gameState != 9) {
                particleX[i] += particleSpeed[i];
                particleY[i] += 2;
            }
            int x = particleX[i];
            int y = particleY[i];
            for (; x < 0; x += ScreenConstants.width) {}
            for (; x >= ScreenConstants.width; x -= ScreenConstants.width) {}
            for (; y < 0; y += 176) {}
            for (; y >= 176; y -= 176) {}
            particleX[i] = x;
            particleY[i] = y;
            currentGraphics.setColor(16777215);
            if (particleBig[i] != 0) {
                currentGraphics.fillRect(x, y, 2, 2);
            } else {
                currentGraphics.fillRect(x, y, 1, 1);
            }
        }
    }

    private static void paintLevelBackground() {
        currentGraphics.drawImage(offscreenImageCopy, ScreenConstants.origin, 0, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Draws the cells covering the view straight to the screen. The sub-tile offset shifts the
     * grid: viewX 37 starts at column 2, drawn 5 pixels left of the view edge, and cols is 13, so
     * 14 columns cover the partial tiles at both sides.
     */
    private static void drawTileMap(int viewX, int viewY) {
        setClip(clipX, clipY, clipW, clipH);
        int originX = ScreenConstants.origin - (viewX & 0xf);
        int originY = 0 - (viewY & 0xf);
        int firstCol = viewX >> 4;
        int firstRow = viewY >> 4;
        int cols = (viewX + ScreenConstants.viewWidth - 1 >> 4) - firstCol;
        int rows = (viewY + 176 - 1 >> 4) - firstRow;
        for (int row = 0; row <= rows; row++) {
            int index = firstCol + (firstRow + row) * mapWidth;
            int drawY = originY + row * 16;
            for (int col = 0; col <= cols; col++) {
                int drawX = originX + col * 16;
                int tile;
                if (!altTileMode && (tileFlags[index] & 1) == 0) {
                    tile = -1;
                } else {
                    tile = tileImageIndex[index] & 0xff;
                }
                if (tile >= 0 && tileImages[tile] != null) {
                    currentGraphics.drawImage(tileImages[tile], drawX, drawY, Graphics.LEFT | Graphics.TOP);
                }
                index++;
            }
        }
    }

    public static void setHint(int text, int icon) {
        hintText = text;
        hintIcon = icon;
        // All HUD bits are set, so the panel or hint box is repainted next frame.
        dirtyFlags |= 0xffff0000;
    }

    public static void clearHint() {
        hintText = -1;
        hintIcon = -1;
        dirtyFlags |= 0xffff0000;
    }

    /**
     * The icon changes only while hudIconTimer is 1 or less; icons above 4 are then shown for 8
     * frames.
     */
    public static void setHudIcon(int icon) {
        if (hudIconTimer <= 1) {
            hudIcon = icon;
        }
        if (icon > 4) {
            hudIconTimer = 8;
        }
    }

    /**
     * Starts a HUD widget: kind 1 a needle gauge at value 0 with speed 256, kind 2 a meter at 19,
     * kind 3 a countdown from 300, shown as 00:30.
     */
    public static void setHud(int kind, int timer) {
        hudKind = kind;
        hudTimer = timer;
        switch (hudKind) {
            case 1:
                hudValue = 0;
                hudVelocity = 0;
                hudSpeed = 256;
                return;
            case 2:
                hudValue = 19;
                hudVelocity = 1;
                return;
            case 3:
                hudValue = 300;
                break;
            default:
                break;
        }
    }

    /**
     * Advances the active widget by one frame and returns true when it reaches its end.
     */
    public static boolean updateHud() {
        switch (hudKind) {
            case 1:
                // Each press pushes the gauge velocity by 512, capped at ±1024, and velocity
                // decays by an eighth each frame. Speed feeds on itself, growing by 1/24 of its
                // value plus a quarter of the velocity, so drift grows unless countered; zero
                // speed is nudged to 64. With speed 256 and no key, the next speed is 266 and the
                // value moves by 1.
                if ((keysPressed & 0x1010) != 0) {
                    hudVelocity -= 512;
                }
                if ((keysPressed & 0x2040) != 0) {
                    hudVelocity += 512;
                }
                if (Math.abs(hudVelocity) > 1024) {
                    if (hudVelocity < 0) {
                        hudVelocity = -1024;
                    } else {
                        hudVelocity = 1024;
                    }
                }
                hudVelocity -= hudVelocity / 8;
                hudSpeed = hudSpeed + hudSpeed / 24 + hudVelocity / 4;
                if (hudSpeed > 1024) {
                    hudSpeed = 1024;
                } else if (hudSpeed < -1024) {
                    hudSpeed = -1024;
                } else if (hudSpeed == 0) {
                    hudSpeed = 64;
                }
                hudValue += hudSpeed >> 8;
                // Past 60 either way the gauge stops there, uses up one hudTimer count and reports
                // the end.
                if (Math.abs(hudValue) > 60) {
                    if (hudValue < 0) {
                        hudValue = -60;
                    } else {
                        hudValue = 60;
                    }
                    hudSpeed = 0;
                    hudTimer--;
                    return true;
                }
                break;
            case 2:
                // Each press adds 6, capped at 38, so 36 becomes 38. Without a press the value
                // sinks by one per frame, and reaching 0 ends the widget with true. While the
                // value is below 38, HUD icon 1 is requested.
                if (hudValue < 38) {
                    setHudIcon(1);
                }
                if ((keysPressed & 0x4020) != 0) {
                    if (hudValue < 37) {
                        hudValue += 6;
                    }
                    if (hudValue > 38) {
                        hudValue = 38;
                    }
                    break;
                }
                if (hudValue < 38 && hudValue > 0) {
                    hudValue--;
                }
                if (hudValue == 0) {
                    hudTimer = -1;
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Draws a 32-pixel, 3-line bar. The first length pixels are filled in the style's colours and
     * the rest in its empty colours; on odd blink values the filled part is redrawn light.
     */
    private static void drawBar(int x, int y, int style, int length, int blink) {
        int edgeColor;
        int fillColor;
        int emptyColor;
        int emptyLineColor;
        switch (style) {
            case 1:
                edgeColor = 28592;
                fillColor = 41215;
                emptyColor = 470582;
                emptyLineColor = 538432;
                break;
            case 2:
                edgeColor = 7078145;
                fillColor = 12058624;
                emptyColor = 4002308;
                emptyLineColor = 5838342;
                break;
            default:
                edgeColor = 9699584;
                fillColor = 16711680;
                emptyColor = 5838342;
                emptyLineColor = 6691335;
                break;
        }
        if (length > 0) {
            currentGraphics.setColor(edgeColor);
            currentGraphics.drawLine(x, y, x + length, y);
            currentGraphics.drawLine(x, y + 2, x + length, y + 2);
            currentGraphics.setColor(fillColor);
            currentGraphics.drawLine(x, y + 1, x + length, y + 1);
        }
        if (length < 31) {
            currentGraphics.setColor(emptyColor);
            currentGraphics.fillRect(x + length, y, 31 - length + 1, 3);
            currentGraphics.setColor(emptyLineColor);
            currentGraphics.drawLine(x + length, y + 1, x + 31, y + 1);
        }
        if ((blink & 1) == 1) {
            currentGraphics.setColor(13421772);
            currentGraphics.drawLine(x, y, x + length, y);
            currentGraphics.drawLine(x, y + 2, x + length, y + 2);
            currentGraphics.setColor(16777215);
            currentGraphics.drawLine(x, y + 1, x + length, y + 1);
        }
    }

    /**
     * Scales value to 0..31 pixels, showing at least one pixel for any non-zero value: health 2 of
     * 100 gives 0, raised to 1, and 50 of 100 gives 15.
     */
    private static int toBarLength(int value, int max) {
        if (value == 0) {
            return 0;
        }
        int length;
        if ((length = value * 31 / max) <= 0) {
            length = 1;
        }
        if (length > 31) {
            length = 31;
        }
        return length;
    }

    /**
     * Draws the bottom HUD, the bars and the active widget, redrawing each part only when its
     * dirtyFlags bit is set.
     */
    private static void renderHud() {
        int inVehicle = hero == GameObject.vehicleObject ? 1 : 0;
        int hasPartner = GameObject.playerObject != null ? 1 : 0;
        int hasTarget = GameObject.targetObject != null ? 1 : 0;
        int advancing = gameState != 9 && messageId < 0 ? 1 : 0;
        int panel = 0;
        int extraPanel = -1;
        if (inVehicle != 0) {
            panel = 2;
            if (hasPartner != 0) {
                extraPanel = 3;
            }
        } else if (hasTarget != 0) {
            extraPanel = 1;
        }
        // A changed length requests a redraw and, except on the first draw after a reset, starts 5
        // or 6 blink frames. The blink keeps its current parity, so the bar keeps alternating
        // evenly if it changes again mid-blink.
        int healthBar = toBarLength(hero.health, 100);
        if (lastBarA != healthBar) {
            dirtyFlags |= 0x20000;
            if (lastBarA >= 0) {
                barBlinkA = 6 - (barBlinkA & 1);
            }
        }
        if (barBlinkA > 0) {
            barBlinkA--;
            dirtyFlags |= 0x20000;
        }
        int secondBar;
        // When the hero is GameObject.vehicleObject, the second bar shows
        // GameObject.playerObject's health out of 100, or nothing without it; otherwise it shows
        // hero timer 14 out of 50.
        if (inVehicle != 0) {
            if (hasPartner != 0) {
                secondBar = toBarLength(GameObject.playerObject.health, 100);
            } else {
                secondBar = 0;
            }
        } else {
            secondBar = toBarLength(hero.timerValues[14], 50);
        }
        if (lastBarB != secondBar) {
            dirtyFlags |= 0x40000;
            if (lastBarB >= 0) {
                barBlinkB = 6 - (barBlinkB & 1);
            }
        }
        if (barBlinkB > 0) {
            barBlinkB--;
            dirtyFlags |= 0x40000;
        }
        // The target bar keeps its last value when there is no target. Its scale is 500 on level 5
        // and 700 otherwise.
        int targetBar = lastBarC;
        if (inVehicle == 0 && hasTarget != 0) {
            targetBar = toBarLength(GameObject.targetObject.health, currentLevel == 5 ? 500 : 700);
        }
        if (lastBarC != targetBar) {
            dirtyFlags |= 0x80000;
            if (lastBarC >= 0) {
                barBlinkC = 6 - (barBlinkC & 1);
            }
        }
        if (barBlinkC > 0) {
            barBlinkC--;
            dirtyFlags |= 0x80000;
        }
        setClip(0, 0, 208, 208);
        Sprite hud = sprites[29];
        // A hudIconTimer above 1 counts down once per live frame and hides the icon when it
        // reaches 1; at 0 or 1 it toggles each live frame, choosing one of two frames to draw.
        // Nothing advances while paused or while a message shows.
        if (hudIcon >= 0) {
            if (hudIconTimer > 1) {
                if (hudTimer >= 0 && (hudIcon == 5 || hudIcon == 13)) {
                    hud.draw(currentGraphics, hudIcon, 104, 174, 0, 0, 0);
                } else if (hudTimer >= 0 && (hudIcon == 7 || hudIcon == 15)) {
                    hud.draw(currentGraphics, hudIcon, 104, 174, 0, 0, 0);
                } else {
                    hud.draw(currentGraphics, hudIcon, 104, 174, 0, 0, 0);
                }
                if (advancing != 0) {
                    hudIconTimer--;
                    if (hudIconTimer == 1) {
                        hudIcon = -1;
                    }
                }
            } else {
                int icon = hudIcon;
                // Icon 1 is swapped for 2 or 0, depending on which side of the target the hero is
                // on, when hero timer 23 is 1 to 3 and timer 16 is not 1.
                if (hasTarget != 0 && icon == 1 && hero.timerValues[23] > 0 && hero.timerValues[23] < 4
                        && hero.timerValues[16] != 1) {
                    if (hero.posX < GameObject.targetObject.posX) {
                        icon = 2;
                    } else {
                        icon = 0;
                    }
                }
                hud.drawWithFrame(currentGraphics, icon, hudIconTimer, 104, 174, 0, 0, 0);
                if (advancing != 0) {
                    hudIconTimer = 1 - hudIconTimer;
                }
            }
        }
        if (hudTimer >= 0) {
            switch (hudKind) {
                case 1:
                    // The gauge blinks only during its last 6 counts, drawing on even counts.
                    if (hudTimer < 6 && advancing != 0) {
                        hudTimer--;
                    }
                    if ((hudTimer & 1) == 0) {
                        hud.draw(currentGraphics, 16, 104, 166, 0, 0, 0);
                        // The colour moves from (128, 255, 0) at value 0 toward red as the value
                        // grows; at 60 it is (212, 89, 42).
                        currentGraphics.setColor(128 + Math.abs(hudValue) * 127 / 90, 255 - Math.abs(hudValue) * 250 / 90,
                                Math.abs(hudValue) * 64 / 90);
                        // The needle is three 45-pixel lines from (104, 166), at hudValue - 90 and
                        // one unit either side, which thickens it. The >> 8 undoes the scaling of
                        // cosScaled and sinScaled.
                        currentGraphics.drawLine(104, 166, 104 + (GameObject.cosScaled(hudValue - 90) * 45 >> 8),
                                166 + (GameObject.sinScaled(hudValue - 90) * 45 >> 8));
                        currentGraphics.drawLine(104, 166, 104 + (GameObject.cosScaled(hudValue - 90 - 1) * 45 >> 8),
                                166 + (GameObject.sinScaled(hudValue - 90 - 1) * 45 >> 8));
                        currentGraphics.drawLine(104, 166, 104 + (GameObject.cosScaled(hudValue - 90 + 1) * 45 >> 8),
                                166 + (GameObject.sinScaled(hudValue - 90 + 1) * 45 >> 8));
                    }
                    break;
                case 2:
                    hud.draw(currentGraphics, 17, 104, 146, 0, 0, 0);
                    // The meter counts hudTimer down only while full at 38, and blinks by drawing
                    // on even counts. The fill is hudValue pixels high, growing up from y 147.
                    if (hudValue == 38 && advancing != 0) {
                        hudTimer--;
                    }
                    if ((hudTimer & 1) == 0) {
                        currentGraphics.setColor(Sprite.blendColor(16711680, 255, hudValue, 38));
                        currentGraphics.fillRect(102, 147 - hudValue, 4, hudValue);
                    }
                    break;
                case 3:
                    {
                        currentGraphics.setColor(0);
                        currentGraphics.fillRect(89, 0, 30, 12);
                        fontSprite.palette = 0;
                        // Formats hudValue as minutes from /600 and seconds from the remainder
                        // /10: 300 gives "00:30", and 95 gives "00:09" after the padding zero.
                        String minutes = new StringBuffer().append("0").append(hudValue / 600).append(":").toString();
                        if (hudValue < 100) {
                            minutes = new StringBuffer().append(minutes).append("0").toString();
                        }
                        String clock = new StringBuffer().append(minutes).append("").append(hudValue % 600 / 10).toString();
                        if ((hudTimer & 1) == 0) {
                            fontSprite.drawText(currentGraphics, clock, 104, 1, 17);
                        }
                        // The value counts down only on live frames. At zero, hudTimer counts the
                        // remaining blinks, and the last one ends the attempt with message 1.
                        if (hudValue > 0) {
                            if (advancing != 0) {
                                hudValue--;
                            }
                            break;
                        }
                        if (advancing != 0) {
                            hudTimer--;
                            if (hudTimer == 0) {
                                levelPhase = 2;
                                startMessage(1, 1);
                            }
                        }
                        break;
                    }
                default:
                    break;
            }
        }
        // The hint box takes the bottom 48 pixels in place of the panel. It is repainted only on
        // request or while a widget is active.
        if (hintText >= 0) {
            if ((dirtyFlags & 0x10000) != 0 || hudTimer >= 0) {
                currentGraphics.setColor(2826511);
                currentGraphics.fillRect(0, 160, 208, 48);
                currentGraphics.setColor(6112796);
                currentGraphics.drawLine(0, 161, 208, 161);
                currentGraphics.setColor(0);
                currentGraphics.drawLine(0, 160, 208, 160);
                fontSprite.palette = 0;
                if (hintIcon >= 0) {
                    currentGraphics.setColor(-8076544);
                    currentGraphics.drawRect(11, 168, 25, 31);
                    sprites[27].draw(currentGraphics, hintIcon, 12, 169, 0, 0, 0);
                    fontSprite.drawLabel(currentGraphics, readString(3, hintText), 122, 184, 3);
                } else {
                    fontSprite.drawLabel(currentGraphics, readString(3, hintText), 104, 184, 3);
                }
                drawSoftKeys(currentGraphics, 39, 36);
            }
        } else {
            // Panel frames 2 and 3 are drawn when the hero is the vehicle object, and frame 1,
            // shifted 10 pixels, when there is a target.
            if ((dirtyFlags & 0x10000) != 0) {
                currentGraphics.setColor(0);
                currentGraphics.fillRect(0, 176, 208, 32);
                hud.draw(currentGraphics, panel, 99, 177, 0, 0, 0);
                if (extraPanel >= 0) {
                    if (extraPanel == 1) {
                        hud.draw(currentGraphics, extraPanel, 109, 177, 0, 0, 0);
                    } else {
                        hud.draw(currentGraphics, extraPanel, 99, 177, 0, 0, 0);
                    }
                }
                drawSoftKeys(currentGraphics, 39, 36);
            }
            if ((dirtyFlags & 0x20000) != 0) {
                if (inVehicle != 0) {
                    drawBar(33, 201, 0, healthBar, barBlinkA);
                } else if (!resetCounter) {
                    drawBar(39, 195, 0, healthBar, barBlinkA);
                } else {
                    barBlinkA = 0;
                    drawBar(39, 195, 0, healthBar, barBlinkA);
                    resetCounter = false;
                }
                lastBarA = healthBar;
            }
            if ((dirtyFlags & 0x40000) != 0) {
                if (inVehicle != 0) {
                    if (hasPartner != 0) {
                        drawBar(93, 201, 0, secondBar, barBlinkB);
                    }
                } else {
                    drawBar(39, 201, 1, secondBar, barBlinkB);
                }
                lastBarB = secondBar;
            }
            if ((dirtyFlags & 0x80000) != 0) {
                if (hasTarget != 0) {
                    drawBar(134, 195, 2, targetBar, barBlinkC);
                }
                lastBarC = targetBar;
            }
        }
        // Only the upper HUD bits are consumed; the low bits belong to paintCutsceneBars.
        dirtyFlags &= 0xffff;
    }

    // redraws the strips of the wrapped offscreen buffer uncovered by scrolling
    private static void updateOffscreen(int viewX, int viewY) {
        // The buffer holds the 14 by 12 cells starting at the view's top-left cell. When the view
        // crosses a cell boundary, only the column strip and row strip that came into view are
        // drawn, each at its wrapped position.
        int tileX = viewX >> 4;
        int tileY = viewY >> 4;
        int oldTileX = lastScrollX >> 4;
        int oldTileY = lastScrollY >> 4;
        // Still on the same cell, so only the pixel position is remembered.
        if (tileX == lastTileX && tileY == lastTileY) {
            lastTileX = tileX;
            lastTileY = tileY;
            lastScrollX = viewX;
            lastScrollY = viewY;
            return;
        }
        // On the first draw, or after a jump of a whole buffer width or height, the full window is
        // redrawn.
        if (lastTileX == -1 && lastTileY == -1 || Math.abs(tileX - oldTileX) >= 14 || Math.abs(tileY - oldTileY) >= 12) {
            redrawRegion(tileX, tileY, tileX + 14, tileY + 12);
        } else {
            // Trace for scrolling right one cell with no vertical move, from old column 0 to new
            // column 1: colFrom is 14 and colTo 15, so column 14 of rows tileY to tileY+12 is
            // drawn. The row strip has equal top and bottom and draws nothing.
            int left = viewX >= lastScrollX ? oldTileX : tileX;
            int top = viewY >= lastScrollY ? oldTileY : tileY;
            int right = tileX + oldTileX - left;
            int bottom = tileY + oldTileY - top;
            int colFrom;
            int colTo = (colFrom = lastScrollX < viewX ? left + 14 : left) - left + right;
            // When the cell column is unchanged but the pixel position moved, one column at the
            // window edge on the side of the movement is still redrawn.
            if (colFrom == colTo) {
                if (viewX > lastScrollX) {
                    colFrom--;
                } else if (viewX < lastScrollX) {
                    colTo++;
                }
            }
            int rowFrom = lastScrollY <= viewY ? bottom : top;
            redrawRegion(colFrom, rowFrom, colTo, rowFrom + 12);
            int stripLeft = right;
            int stripRight = left + 14;
            int stripTop = lastScrollY < viewY ? top + 12 : top;
            int stripBottom = lastScrollY < viewY ? bottom + 12 : bottom;
            if (stripTop == stripBottom) {
                if (viewY > lastScrollY) {
                    stripTop--;
                } else if (viewY < lastScrollY) {
                    stripBottom++;
                }
            }
            redrawRegion(stripLeft, stripTop, stripRight, stripBottom);
        }
        lastTileX = tileX;
        lastTileY = tileY;
        lastScrollX = viewX;
        lastScrollY = viewY;
    }

    /**
     * Draws one map cell into the buffer: the background sheet tile first, then the level tile on
     * top unless bit 0 hands the cell to drawTileMap.
     */
    private static void drawTileAt(Graphics graphics, int index, int x, int y) {
        if (!altTileMode && tileGrid != null) {
            int tile = tileGrid[index] & 0xff;
            if (sheetImages[tile] != null) {
                graphics.drawImage(sheetImages[tile], x, y, Graphics.LEFT | Graphics.TOP);
            }
        }
        if ((tileFlags[index] & 1) == 0) {
            int tile = tileImageIndex[index] & 0xff;
            if (tileImages[tile] != null) {
                graphics.drawImage(tileImages[tile], x, y, Graphics.LEFT | Graphics.TOP);
            }
        }
    }

    /**
     * Draws cells [fromX, toX) by [fromY, toY), clamped to the map, each at its wrapped buffer
     * position; cell (15, 3) lands at x 16, y 48.
     */
    private static void redrawRegion(int fromX, int fromY, int toX, int toY) {
        if (toX > mapWidth) {
            toX = mapWidth;
        }
        if (toY > mapHeight) {
            toY = mapHeight;
        }
        if (fromX != toX && fromY != toY) {
            setClipBuffer(0, 0, 224, 192);
            for (int col = fromX; col < toX; col++) {
                for (int row = fromY; row < toY; row++) {
                    int index = col + row * mapWidth;
                    int x = (col << 4) % 224;
                    int y = (row << 4) % 192;
                    drawTileAt(offscreenGraphics, index, x, y);
                }
            }
            return;
        }
    }

    /**
     * Shows the wrapped buffer as up to four blits. The view's offset inside the buffer splits the
     * screen into the part from the offset to the buffer's edge and the part from the buffer's
     * start: with viewX 100, the left 124 columns show buffer x 100 to 223 and the rest shows x 0
     * onward.
     */
    private static void drawOffscreen() {
        int offsetX = -(scrollX >> 8) % 224;
        int offsetY = -(scrollY >> 8) % 192;
        int leftWidth = 224 - offsetX;
        int rightWidth = 224 - leftWidth;
        int topHeight = 192 - offsetY;
        int bottomHeight = 192 - topHeight;
        drawOffscreenPart(ScreenConstants.origin, 0, leftWidth, topHeight, ScreenConstants.origin - offsetX, 0 - offsetY);
        drawOffscreenPart(ScreenConstants.origin + leftWidth, 0, rightWidth, topHeight, ScreenConstants.origin + leftWidth,
                0 - offsetY);
        drawOffscreenPart(ScreenConstants.origin, 0 + topHeight, leftWidth, bottomHeight, ScreenConstants.origin - offsetX,
                0 + topHeight);
        drawOffscreenPart(ScreenConstants.origin + leftWidth, 0 + topHeight, rightWidth, bottomHeight,
                ScreenConstants.origin + leftWidth, 0 + topHeight);
    }

    /**
     * Intersects the part with the playfield clip and draws the whole image under that clip,
     * placed so the wanted region lands at (x, y). In MIDP, anchor 0 means top-left.
     */
    private static void drawOffscreenPart(int x, int y, int w, int h, int imageX, int imageY) {
        if (x < clipX) {
            w = w - clipX + x;
            x = clipX;
        }
        if (y < clipY) {
            h = h - clipY + y;
            y = clipY;
        }
        if (x + w > clipX + clipW) {
            w = clipX + clipW - x;
        }
        if (y + h > clipY + clipH) {
            h = clipY + clipH - y;
        }
        if (w > 0 && h > 0) {
            setClip(x, y, w, h);
            currentGraphics.drawImage(offscreenImage, imageX, imageY, 0);
            return;
        }
    }

    /**
     * Opens an overlay message. Outside a cutscene the closing bars start at step 2 and any queued
     * cutscene is cancelled; inside one the message appears at once with timer 6. The side bars
     * and HUD icon are reset, and input is locked for 10 frames.
     */
    public static void startMessage(int type, int id) {
        messageId = id;
        messageType = type;
        messageTimer = 2;
        dirtyFlags |= 0xffff0000;
        if (inCutscene) {
            messageTimer = 6;
        } else {
            pendingCutscene = -1;
            cutsceneDelay = -1;
        }
        messageFlag = false;
        barSpeed = 0;
        barWidth = 0;
        hudIcon = -1;
        setInputLock(10);
    }

    /**
     * Types 3 and 4 return to the main menu, type 5 starts loading targetLevel with textPending
     * set, and the others simply close.
     */
    private static void finishMessage() {
        if (messageType != 3 && messageType != 4) {
            if (messageType == 5) {
                gameState = 6;
                loadStep = 0;
                stateTimer = 0;
                textPending = true;
            }
        } else {
            returnToMainMenu();
        }
        messageId = -1;
        dirtyFlags |= 0xffff0000;
    }

    /**
     * Draws the message overlay and handles its keys.
     */
    private static void renderMessage() {
        setClip(0, 0, 208, 208);
        // From timer 6 the screen is black with the text. The timer stops increasing there, so the
        // message stays until it is dismissed.
        if (messageTimer >= 6 && messageTimer < 46) {
            currentGraphics.setColor(-16777216);
            currentGraphics.fillRect(0, 0, 208, 208);
            fontSprite.palette = 0;
            if (messageType == 1) {
                fontSprite.drawLabel(currentGraphics, readString(1, 0 + messageId), 104, 104, 3);
                drawSoftKeys(currentGraphics, 31, 30);
                // Type 1 retries with any key in 0x14020 and quits to the menu with 0x8000.
                if ((keysPressed & 0x14020) != 0) {
                    // Levels 6 and 7 forget removed objects, so everything respawns on retry.
                    if (currentLevel == 6 || currentLevel == 7) {
                        removedCount = 0;
                        savedRemovedCount = 0;
                    }
                    if (currentLevel == 1) {
                        for (int i = 0; i < objectCount; i++) {
                            if (objects[i] != null && objects[i].kind == 37 && objects[i].phase != 0) {
                                objects[i].phase = 2;
                                objects[i].timer = 18;
                            }
                        }
                    }
                    // Retry rebuilds objects from the script and checkpoint and restarts play
                    // without reloading assets.
                    clearLevelObjects();
                    loadLevelObjects(false);
                    applyActions(8);
                } else if ((keysPressed & 0x8000) != 0) {
                    runMenuAction(30);
                }
            } else {
                if (messageType == 3) {
                    fontSprite.drawLabel(currentGraphics, readString(1, 18), 104, 104, 3);
                } else if (messageType == 4) {
                    fontSprite.drawLabel(currentGraphics, readString(1, messageId), 104, 104, 3);
                } else if (messageType == 5) {
                    fontSprite.drawLabel(currentGraphics, readString(1, 19), 104, 104, 3);
                } else {
                    fontSprite.drawLabel(currentGraphics, readString(3, messageId), 104, 104, 3);
                }
                drawSoftKeys(currentGraphics, 39, 36);
                // Other messages close on any held key; the input lock from startMessage cleared
                // the keys, so only a new press counts.
                if (keysHeld != 0) {
                    finishMessage();
                    return;
                }
            }
        } else {
            // Before that, the bars close in by 16 pixels per frame from both edges: timer 2 gives
            // 32-pixel bars, and 5 gives 80.
            int barHeight;
            if (messageTimer < 6) {
                barHeight = messageTimer * 16;
            } else {
                barHeight = (52 - messageTimer) * 16;
            }
            int bottomY = 208 - barHeight;
            currentGraphics.setColor(-16777216);
            currentGraphics.fillRect(0, 0, 208, barHeight);
            currentGraphics.fillRect(0, bottomY, 208, barHeight);
            currentGraphics.setColor(-8076544);
            currentGraphics.drawLine(0, barHeight - 1, 208, barHeight - 1);
            currentGraphics.drawLine(0, bottomY + 1, 208, bottomY + 1);
        }
        if (messageTimer < 6) {
            messageTimer++;
        }
        if (messageTimer > 52) {
            finishMessage();
        }
    }

    /**
     * Starts cutscene index. A looping one shows with no letterbox animation, and a one-shot
     * closes the screen from counter 25. Cutscene 1 starts at 11, skipping the closing half, and
     * its script runs once immediately.
     */
    public static void startCutscene(int index, boolean loop) {
        inCutscene = true;
        if (loop) {
            cutsceneLoops = true;
            cutsceneCounter = 0;
        } else {
            cutsceneLoops = false;
            cutsceneCounter = 25;
        }
        barSpeed = 0;
        barWidth = 0;
        tintSize = 0;
        hudIcon = -1;
        prepareCutscene(index);
        dirtyFlags = -1;
        if (index == 1) {
            cutsceneCounter = 11;
            updateCutscene();
        }
    }

    /**
     * Finds cutscene index by walking the length-prefixed records from byte 1, then resets the
     * script, camera tween and hint state. Records with length 0 take only their 2 length bytes.
     */
    public static void prepareCutscene(int index) {
        cutsceneIndex = 0;
        cutsceneStart = 1;
        cutsceneEnd = readShort(cutsceneData, 1);
        while (cutsceneIndex < index) {
            cutsceneIndex++;
            if (cutsceneEnd > 0) {
                cutsceneStart += 4 + cutsceneEnd;
            } else {
                cutsceneStart += 2;
            }
            cutsceneEnd = readShort(cutsceneData, cutsceneStart);
        }
        cutsceneStart += 2;
        if (cutsceneEnd > 0) {
            cutsceneSkipPos = readShort(cutsceneData, cutsceneStart);
            cutsceneStart += 2;
            // The skip offset is stored relative to the script start; a negative one means the
            // cutscene cannot be skipped to a point, only ended.
            if (cutsceneSkipPos >= 0) {
                cutsceneSkipPos += cutsceneStart;
            }
        }
        cutsceneEnd += cutsceneStart;
        cutscenePos = cutsceneStart;
        cutsceneTicks = 0;
        cutsceneWait = 0;
        // The tween starts from the current scroll rounded to whole pixels.
        cameraTweenX = scrollX & ~0xff;
        cameraTweenY = scrollY & ~0xff;
        tweenTargetX = 0;
        tweenTargetY = 0;
        tweenFrames = 0;
        hintIndex = -1;
        hintSlot = 255;
        // A fresh slot table each time, so slots never carry over from a previous cutscene.
        animObjects = new GameObject[256];
    }

    /**
     * Returns control to play. The hero leaves its scripted state unless it is in phase 13 and is
     * not the vehicle object; slot objects are released, and the camera snaps to the target with a
     * full buffer redraw.
     */
    public static void endCutscene() {
        if (!inCutscene) {
            return;
        }
        inCutscene = false;
        cutsceneLoops = false;
        dirtyFlags |= 0xffff0000;
        if (hero != null && (hero == GameObject.vehicleObject || hero.phase != 13)) {
            hero.state &= ~0xc00;
            hero.phase = 4;
            hero.phaseStep = 0;
            updateCamera();
            setInputLock(5);
        }
        animObjects = null;
        GameObject.releaseAll();
        scrollX = cameraTargetX;
        scrollY = cameraTargetY;
        lastTileX = -1;
        lastTileY = -1;
        shakeFrames = 0;
    }

    /**
     * True when the script is at its end and no wait is pending.
     */
    public static boolean cutsceneDone() {
        if (cutscenePos == cutsceneEnd && cutsceneWait == 0) {
            return true;
        }
        return false;
    }

    /**
     * One frame of the running cutscene: hint timer, skip and pause keys, camera tween, object
     * updates, then script commands.
     */
    private static void updateCutscene() {
        // While the letterbox is still closing, nothing moves.
        if (cutsceneCounter >= 12) {
            return;
        }
        if (cutsceneCounter == 0 && hintTimer > 0) {
            hintTimer--;
            if (hintTimer == 0) {
                hintIndex = -1;
                dirtyFlags |= 2;
            }
        }
        // Skipping is ignored for looping cutscenes and before the first command has run. The skip
        // keys jump to the skip point if it lies ahead, or end the cutscene when there is none;
        // the pause key opens the pause menu with the cutscene kept.
        if (!cutsceneLoops && cutscenePos > cutsceneStart) {
            if ((keysHeld & 0x4020) != 0) {
                if (cutsceneSkipPos < 0) {
                    endCutscene();
                    return;
                }
                if (cutscenePos <= cutsceneSkipPos) {
                    cutscenePos = cutsceneSkipPos;
                    cutsceneWait = 0;
                }
            } else if ((keysPressed & 0x10000) != 0) {
                playSfx(-2);
                pushState();
                gameState = 9;
                setMenu(3, 1);
                stateTimer = -1;
                return;
            }
        }
        if (tweenFrames > 0) {
            // Each frame covers 1/frames of the remaining distance, arriving exactly when frames
            // reaches 0: from 0 to -1000 in 4 frames gives -250, -500, -750, -1000.
            cameraTweenX = ((tweenFrames - 1) * cameraTweenX + tweenTargetX) / tweenFrames;
            cameraTweenY = ((tweenFrames - 1) * cameraTweenY + tweenTargetY) / tweenFrames;
            tweenFrames--;
        }
        for (int i = 0; i < objectCount; i++) {
            if ((objects[i].kind & 0x800000) != 0 && objects[i].hasFlag(2)) {
                objects[i].lateUpdate();
            }
        }
        // Script-created objects (state bit 0x8000000) with a non-negative actionTimer are reset
        // to animation frame 0 when canRevive allows.
        for (int i = 0; i < 256; i++) {
            GameObject obj;
            if ((obj = animObjects[i]) != null) {
                if ((obj.state & 0x8000000) != 0 && obj.actionTimer >= 0 && obj.canRevive()) {
                    obj.reset();
                    obj.animFrame = 0;
                    obj.animTimer = 0;
                }
                obj.update();
                // Objects with state bit 0x20000000 are updated but not ticked. The others are
                // ticked only when they have flag 2 and are neither hero nor
                // GameObject.playerObject, or when they are of kind 557090.
                if ((obj.state & 0x20000000) == 0) {
                    if (obj.hasFlag(2) && obj != hero && obj != GameObject.playerObject || obj.kind == 557090) {
                        obj.tick();
                    }
                    obj.lateUpdate();
                }
            }
        }
        runCutsceneScript();
    }

    /**
     * Executes script commands until one waits or the script ends, so one call can run many
     * commands in a frame. Operands are little-endian, and positions are pixels converted to 8.8
     * fixed point.
     */
    public static void runCutsceneScript() {
        while (true) {
            // A wait uses up one frame per call, so command 42 with 3 pauses the script for 3
            // frames.
            if (cutsceneWait > 0) {
                cutsceneWait--;
                return;
            }
            // Looping scripts restart; one-shot scripts end the cutscene.
            if (cutscenePos >= cutsceneEnd) {
                if (cutsceneLoops) {
                    cutscenePos = cutsceneStart;
                    cutsceneTicks = 0;
                    cutsceneWait = 0;
                    return;
                }
                endCutscene();
                return;
            }
            byte command = cutsceneData[cutscenePos++];
            cutsceneTicks++;
            switch (command) {
                // 11 takes x, y and frames. Tween targets are negated like scrollX, and 0 frames
                // jumps at once.
                case 11:
                    {
                        short x = readShort(cutsceneData, cutscenePos);
                        cutscenePos += 2;
                        short y = readShort(cutsceneData, cutscenePos);
                        cutscenePos += 2;
                        int frames = cutsceneData[cutscenePos++] & 0xff;
                        tweenTargetX = -(x << 8);
                        tweenTargetY = -(y << 8);
                        if (frames == 0) {
                            cameraTweenX = tweenTargetX;
                            cameraTweenY = tweenTargetY;
                        }
                        tweenFrames = frames;
                        continue;
                    }
                // 21 takes slot, an unused byte, type, x, y and another unused byte. Type 6 builds
                // kind 26 with variant 6; other types use the four-argument constructor.
                case 21:
                    {
                        int slot = cutsceneData[cutscenePos++] & 0xff;
                        cutscenePos++;
                        int type = cutsceneData[cutscenePos++] & 0xff;
                        short x = readShort(cutsceneData, cutscenePos);
                        cutscenePos += 2;
                        short y = readShort(cutsceneData, cutscenePos);
                        cutscenePos += 2;
                        cutscenePos++;
                        if (type == 6) {
                            animObjects[slot] = new GameObject(26, type, x, y, null);
                        } else {
                            animObjects[slot] = new GameObject(type, x, y, 4);
                            animObjects[slot].phase = -1;
                        }
                        animObjects[slot].state |= 0x8000000;
                        continue;
                    }
                case 22:
                    {
                        int slot = cutsceneData[cutscenePos++] & 0xff;
                        animObjects[slot] = null;
                        continue;
                    }
                // 23 and 24 set and clear state bits from a 4-byte mask.
                case 23:
                    {
                        int slot = cutsceneData[cutscenePos++] & 0xff;
                        int flags = readInt(cutsceneData, cutscenePos);
                        cutscenePos += 4;
                        animObjects[slot].state |= flags;
                        continue;
                    }
                case 24:
                    {
                        int slot = cutsceneData[cutscenePos++] & 0xff;
                        int flags = readInt(cutsceneData, cutscenePos);
                        cutscenePos += 4;
                        animObjects[slot].state &= ~flags;
                        continue;
                    }
                // In 25, 255 stands for -1. When both are -1 only actionTimer is set to 0;
                // otherwise both actions are set with actionTimer -1.
                case 25:
                    {
                        int slot = cutsceneData[cutscenePos++] & 0xff;
                        int action;
                        if ((action = cutsceneData[cutscenePos++] & 0xff) == 255) {
                            action = -1;
                        }
                        int nextAction;
                        if ((nextAction = cutsceneData[cutscenePos++] & 0xff) == 255) {
                            nextAction = -1;
                        }
                        if (action < 0 && nextAction < 0) {
                            animObjects[slot].actionTimer = 0;
                            continue;
                        }
                        animObjects[slot].action = action;
                        animObjects[slot].nextAction = nextAction;
                        animObjects[slot].actionTimer = -1;
                        continue;
                    }
                case 26:
                    {
                        int slot = cutsceneData[cutscenePos++] & 0xff;
                        int anim = cutsceneData[cutscenePos++] & 0xff;
                        animObjects[slot].setAnim(anim);
                        continue;
                    }
                // 27 is 26 with one extra ignored byte.
                case 27:
                    {
                        int slot = cutsceneData[cutscenePos++] & 0xff;
                        int anim = cutsceneData[cutscenePos++] & 0xff;
                        cutscenePos++;
                        animObjects[slot].setAnim(anim);
                        continue;
                    }
                case 29:
                    {
                        int slot = cutsceneData[cutscenePos++] & 0xff;
                        animObjects[slot].reset();
                        continue;
                    }
                case 30:
                    {
                        int slot = cutsceneData[cutscenePos++] & 0xff;
                        short x = readShort(cutsceneData, cutscenePos);
                        cutscenePos += 2;
                        short y = readShort(cutsceneData, cutscenePos);
                        cutscenePos += 2;
                        animObjects[slot].posX = x << 8;
                        animObjects[slot].posY = y << 8;
                        continue;
                    }
                // In 31, kind 20 keeps its target in timerValues 0 and 1, allocating them when
                // needed; other kinds use entries 1 and 2 of their existing array.
                case 31:
                    {
                        int slot = cutsceneData[cutscenePos++] & 0xff;
                        short x = readShort(cutsceneData, cutscenePos);
                        cutscenePos += 2;
                        short y = readShort(cutsceneData, cutscenePos);
                        cutscenePos += 2;
                        if (animObjects[slot].kind == 20) {
                            if (animObjects[slot].timerValues == null) {
                                animObjects[slot].timerValues = new int[2];
                            }
                            animObjects[slot].timerValues[0] = x << 8;
                            animObjects[slot].timerValues[1] = y << 8;
                            continue;
                        }
                        animObjects[slot].timerValues[1] = x << 8;
                        animObjects[slot].timerValues[2] = y << 8;
                        continue;
                    }
                case 33:
                    {
                        int slot = cutsceneData[cutscenePos++] & 0xff;
                        int step = cutsceneData[cutscenePos++] & 0xff;
                        animObjects[slot].phaseStep = step;
                        continue;
                    }
                // 34 points the slot at an existing object by script id, or at null if no object
                // has that id.
                case 34:
                    {
                        int slot = cutsceneData[cutscenePos++] & 0xff;
                        int id = cutsceneData[cutscenePos++] & 0xff;
                        animObjects[slot] = findObject(id);
                        continue;
                    }
                case 42:
                    {
                        cutsceneWait = cutsceneData[cutscenePos++] & 0xff;
                        continue;
                    }
                // 43 runs runTrigger with code then value, since Java evaluates the arguments left
                // to right.
                case 43:
                    runTrigger(cutsceneData[cutscenePos++] & 0xff, cutsceneData[cutscenePos++] & 0xff);
                    continue;
                // Any other opcode is taken as a single byte with no operands.
                default:
                    continue;
            }
        }
    }

    /**
     * Draws objects with kind bit 0x800000, then the script's slot objects, once the letterbox has
     * begun reopening. The index in error reports is the loop entry that failed.
     */
    private static void paintCutsceneObjects() {
        int i = 0;
        if (cutsceneCounter >= 12) {
            return;
        }
        try {
            for (i = 0; i < objectCount; i++) {
                if ((objects[i].kind & 0x800000) != 0 && objects[i].hasFlag(2)) {
                    objects[i].draw(currentGraphics);
                }
            }
            for (i = 0; i < 256; i++) {
                if (animObjects[i] != null && animObjects[i].hasFlag(2)) {
                    animObjects[i].draw(currentGraphics);
                }
            }
        } catch (Exception e) {
            Debug.recordFormattedError(e, "LevelTask_PaintObjects(%d)", "", i);
        }
    }

    /**
     * Draws the cutscene hint in the bottom bar, with portrait hintSlot when it is below 255;
     * nothing is drawn while paused.
     */
    private static void paintHint() {
        if (gameState == 9) {
            return;
        }
        if (hintIndex != -1) {
            fontSprite.palette = 0;
            if (hintSlot < 255) {
                currentGraphics.setColor(-8076544);
                currentGraphics.drawRect(11, 152, 25, 31);
                sprites[27].draw(currentGraphics, hintSlot, 12, 153, 0, 0, 0);
                fontSprite.drawLabel(currentGraphics, readString(3, hintIndex), Layout.hintTextX, 168, 6);
                return;
            }
            fontSprite.drawLabel(currentGraphics, readString(3, hintIndex), Layout.hintCenterX, 168, 3);
        }
    }

    /**
     * Draws the letterbox bars. While the counter is 2 or more it drops by 2 per live frame. From
     * 25 both bars grow by 10 pixels a step until they meet at 104 and cover the screen; below 12
     * they shrink back, the top to 16 and the bottom to 80; at 1 the counter settles at 0 and the
     * top title text is drawn.
     */
    private static void paintCutsceneBars() {
        setClip(0, 0, 208, 208);
        int top = 16;
        int bottom = 80;
        if (cutsceneCounter > 1) {
            if (gameState != 9) {
                cutsceneCounter -= 2;
            }
            int step;
            int size;
            if ((size = (step = cutsceneCounter >= 12 ? 24 - cutsceneCounter : cutsceneCounter + 2) * 10) > 104) {
                size = 104;
            }
            if (cutsceneCounter >= 12) {
                top = size;
                bottom = size;
            } else {
                // In the reopening half, each bar stops at its final size: 16 at the top and 80 at
                // the bottom.
                if (size > 16) {
                    top = size;
                }
                if (size > 80) {
                    bottom = size;
                }
            }
            dirtyFlags |= 0xf;
        } else if (cutsceneCounter == 1) {
            dirtyFlags |= 0xf;
            cutsceneCounter = 0;
        }
        // Bars are repainted only when requested, so the hint line and title are not redrawn every
        // frame.
        if ((dirtyFlags & 1) != 0) {
            dirtyFlags &= ~1;
            currentGraphics.setColor(-16777216);
            currentGraphics.fillRect(Layout.topX, 0, Layout.topWidth, 0 + top);
            currentGraphics.setColor(-8076544);
            currentGraphics.drawLine(Layout.topX, 0 + top - 1, Layout.topX + Layout.topWidth - 1, 0 + top - 1);
            if (cutsceneCounter == 0) {
                fontSprite.palette = 0;
                fontSprite.drawText(currentGraphics, readString(1, 21), 104, 3, 17);
            }
        }
        if ((dirtyFlags & 2) != 0) {
            dirtyFlags &= ~2;
            currentGraphics.setColor(-16777216);
            if (levelType == 1) {
                currentGraphics.fillRect(0, 208 - bottom, 208, bottom);
            } else {
                currentGraphics.fillRect(Layout.bottomX, 208 - bottom, Layout.bottomWidth, bottom);
            }
            currentGraphics.setColor(-8076544);
            currentGraphics.drawLine(Layout.bottomX, 208 - bottom, Layout.bottomX + Layout.bottomWidth - 1, 208 - bottom);
            paintHint();
            drawSoftKeys(currentGraphics, 39, 36);
        }
    }

    /**
     * Forgets the checkpoint, so the next load starts from the script.
     */
    private static void clearCheckpoint() {
        startX = -1;
        startY = -1;
        startFlipped = false;
        pendingAction = 0;
        savedBossMode = -1;
        savedStates = null;
        removedCount = 0;
        savedStateCount = 0;
        savedRemovedCount = 0;
        checkpointSet = false;
    }

    /**
     * Records the checkpoint. Objects of kind 37 or 65537, or with kind bit 0x200000, save their
     * state arrays; the removed-object list and bossMode are copied too.
     */
    private static void saveCheckpoint() {
        checkpointSet = true;
        checkpointLevel = targetLevel;
        savedStateCount = 0;
        savedStates = new int[200][];
        for (int i = 0; i < objectCount; i++) {
            if (objects[i].kind == 37 || objects[i].kind == 65537 || (objects[i].kind & 0x200000) != 0) {
                savedStates[savedStateCount] = objects[i].saveState();
                savedStateCount++;
            }
        }
        for (int i = 0; i < removedCount; i++) {
            savedRemovedIds[i] = removedIds[i];
        }
        savedRemovedCount = removedCount;
        savedBossMode = bossMode;
    }

    /**
     * Applies the checkpoint after objects are created, matching saved arrays to objects by uid.
     * Unless the checkpoint belongs to targetLevel, it only forgets the last life's removals.
     */
    private static void restoreCheckpoint() {
        if (checkpointLevel != targetLevel) {
            removedCount = 0;
            return;
        }
        for (int i = 0; i < savedRemovedCount; i++) {
            removedIds[i] = savedRemovedIds[i];
        }
        removedCount = savedRemovedCount;
        for (int i = 0; i < objectCount; i++) {
            for (int j = 0; j < savedStateCount; j++) {
                if (savedStates[j][0] == objects[i].uid) {
                    objects[i].restoreState(savedStates[j]);
                }
            }
        }
        bossMode = savedBossMode;
    }

    /**
     * Coordinates are in pixels and stored as 8.8; action is replayed on restart.
     */
    public static void setCheckpoint(int x, int y, boolean flipped, int action) {
        startX = x << 8;
        startY = y << 8;
        startFlipped = flipped;
        pendingAction = action;
        saveCheckpoint();
    }

    /**
     * Blacks out the 16-pixel margins of levelType 1, with heights matching the playfield: 176
     * pixels, 112 pixels from y 16 during a cutscene, or 160 with a hint.
     */
    private static void drawSideBorders(int width) {
        if (levelType == 1 && hintText < 0 && !inCutscene) {
            currentGraphics.setColor(0);
            currentGraphics.fillRect(0, 0, width, 176);
            currentGraphics.fillRect(208 - width, 0, width, 176);
        }
        if (levelType == 1 && inCutscene) {
            currentGraphics.setColor(0);
            currentGraphics.fillRect(0, 16, width, 112);
            currentGraphics.fillRect(208 - width, 16, width, 112);
        }
        if (levelType == 1 && hintText >= 0) {
            currentGraphics.setColor(0);
            currentGraphics.fillRect(0, 0, width, 160);
            currentGraphics.fillRect(208 - width, 0, width, 160);
        }
    }

    /**
     * One frame of play, where the order matters: cheats and the delayed cutscene start come
     * first. Then the frame is a cutscene frame, a message frame, the pause menu, or a normal
     * frame in which objects tick, the camera follows, drawing happens and the late pass runs.
     */
    private static void paintLevel() {
        // Once unlocked, key 0x80 refills health, and timer 14 when the hero is
        // GameObject.altHero. Key 0x200 ends any cutscene and jumps to the next level, or ends the
        // game after level 10.
        if (keyComboDone) {
            if ((keysPressed & 0x80) != 0) {
                hero.health = 100;
                if (hero == GameObject.altHero) {
                    GameObject.altHero.timerValues[14] = 50;
                }
            }
            if ((keysPressed & 0x200) != 0) {
                endCutscene();
                pendingCutscene = -1;
                if (currentLevel < 10) {
                    runTrigger(255, currentLevel + 1);
                } else {
                    runTrigger(255, 255);
                }
            }
        }
        // The queued cutscene starts when the delay runs out, unless the hero is dead or
        // levelPhase is not 0; in hero phase 1 it waits one more frame each time.
        if (cutsceneDelay >= 0) {
            cutsceneDelay--;
            if (cutsceneDelay < 0 && hero.health > 0 && levelPhase == 0) {
                if (hero.phase != 1) {
                    startCutscene(pendingCutscene, false);
                    pendingCutscene = -1;
                } else {
                    cutsceneDelay = 1;
                }
            }
        }
        drawSideBorders(16);
        if (inCutscene) {
            updateCutscene();
            if (inCutscene) {
                renderLevel();
                paintCutsceneBars();
            }
            return;
        }
        // While a message shows, the level is drawn but objects do not move.
        if (messageId >= 0) {
            renderLevel();
            renderHud();
            renderMessage();
            return;
        }
        if (levelPhase == 0 && (keysPressed & 0x10000) != 0) {
            playSfx(-2);
            pushState();
            gameState = 9;
            setMenu(3, 1);
            stateTimer = -1;
            return;
        }
        updateObjects();
        if (gameState == 8 && !inCutscene) {
            updateCamera();
            renderLevel();
            renderHud();
            updateObjectsLate();
            // levelPhase 1 is set by triggers 248 and 249. Here it becomes 2 and shows message 0
            // of type 1 after the frame.
            if (levelPhase == 1) {
                levelPhase = 2;
                startMessage(1, 0);
            }
            return;
        }
    }

    /**
     * Draws the pause menu over the frozen scene. stateTimer -1 becomes 0 on entry: the scene is
     * drawn once, darkened by black lines on every second column, and framed by bars. At 1 the
     * item list is drawn once, and later frames only redraw the blinking cursor.
     */
    private static void paintPauseMenu() {
        stateTimer++;
        if (stateTimer == 0) {
            drawSideBorders(16);
            dirtyFlags = -1;
            renderLevel();
            if (inCutscene) {
                paintCutsceneBars();
            } else {
                renderHud();
            }
            setClip(0, 0, 208, 208);
            currentGraphics.setColor(0);
            for (int x = 0; x < 208; x += 2) {
                currentGraphics.drawLine(x, 0, x, 208);
            }
            currentGraphics.fillRect(0, 0, 208, 50);
            currentGraphics.fillRect(0, 168, 208, 40);
            drawTransitionBars(50, 168);
            drawSoftKeys(currentGraphics, menuItems[menuItems.length - 2], menuItems[menuItems.length - 1]);
            stateTimer++;
        }
        setClip(0, 0, 208, 208);
        if (stateTimer == 1) {
            drawMenuItems(currentGraphics, 104, 104);
        }
        drawMenuCursor(currentGraphics, 104, 104);
        updateMenuInput();
        // A chosen item runs at once, and stateTimer -1 rebuilds the whole screen next frame.
        if (menuPending > 0) {
            runMenuAction(menuAction);
            stateTimer = -1;
            menuPending = 0;
        }
    }

    /**
     * Enters a submenu, remembering the current item's text and starting the frame close-and-open
     * animation at -7.
     */
    private static void openSubMenu(int set) {
        menuItem = menuItems[menuIndex] & 0xffff;
        pushState();
        setMenu(set, 1);
        menuPending = -7;
    }

    /**
     * Puts menu row set on screen with index as the starting item, moving forward to a visible
     * one.
     */
    private static void setMenu(int set, int index) {
        menuSet = set;
        menuIndex = index;
        menuItems = menuTable[set];
        menuCount = 0;
        if (set == 1) {
            // level select: only levels up to the highest reached are enabled
            for (int i = 1; i <= menuItems.length - 3; i++) {
                // For example, highestLevel 2 shows items 1 to 3, actions 8 to 10, which load
                // levels 0 to 2.
                if (i <= highestLevel + 1) {
                    menuItems[i] &= ~0x20000;
                } else {
                    menuItems[i] |= 0x20000;
                }
            }
        }
        for (int i = 1; i <= menuItems.length - 3; i++) {
            if ((menuItems[i] & 0x20000) == 0) {
                menuCount++;
            }
        }
        // With no visible item the index stays as given, and item drawing and the cursor skip it.
        if (menuCount > 0) {
            while ((menuItems[menuIndex] & 0x20000) != 0) {
                menuIndex++;
                if (menuIndex > menuItems.length - 3) {
                    menuIndex = 1;
                }
            }
        }
        menuSlideTicks = 0;
        menuDir = 0;
        menuPending = 0;
        menuAction = -1;
        menuX1 = 48;
        menuX2 = 160;
    }

    /**
     * Main menu frame: cheat sequence, backdrop, soft keys and arrows, then the item frame
     * animation, the current item, or the sideways slide.
     */
    private static void renderMainMenu() {
        if (menuSet == 0 && keysPressed != 0) {
            // A key that does not match the next mask restarts the sequence, even if it matches
            // the first mask.
            if ((keysPressed & keyMasks[keyComboIndex]) != 0) {
                keyComboIndex++;
                if (keyComboIndex == keyMasks.length) {
                    keyComboIndex = 0;
                    keyComboDone = true;
                    highestLevel = 10;
                    startMessage(4, 23);
                }
            } else {
                keyComboIndex = 0;
            }
        }
        // Until the transition clears introSprite, the intro image is a still backdrop; after that
        // the level backdrop runs behind the menu through renderTransitionScreen.
        if (introSprite != null) {
            if (stateTimer == 0) {
                currentGraphics.setColor(0);
                currentGraphics.fillRect(0, 0, 208, 208);
                introSprite.draw(currentGraphics, 0, 104, 104, 0, 0, 0);
                stateTimer++;
            }
        } else {
            renderTransitionScreen();
        }
        if (stateTimer == 1) {
            setClip(0, 0, 208, 208);
            drawSoftKeys(currentGraphics, menuItems[menuItems.length - 2], menuItems[menuItems.length - 1]);
            if (menuCount > 1 || menuPending != 0) {
                fontSprite.palette = menuDir > 0 ? 1 : 0;
                fontSprite.drawText(currentGraphics, "b", menuX1, 174, 10);
                fontSprite.palette = menuDir < 0 ? 1 : 0;
                fontSprite.drawText(currentGraphics, "a", menuX2, 174, 6);
            }
            stateTimer++;
        }
        if (messageId >= 0) {
            renderMessage();
            return;
        }
        if (menuSlideTicks == 0) {
            setClip(menuX1 + 2, 168, menuX2 - menuX1 - 4, 13);
            // Chosen items blink, using palette 1 on the odd menuPending counts 3 and 1.
            fontSprite.palette = (menuPending & 1) == 1 && menuPending > 0 && menuFlag == 0 ? 1 : 0;
            if (menuPending < -3) {
                fontSprite.drawText(currentGraphics, menuText(menuItem), 104, 174, 3);
            } else if (menuSet == 5) {
                setClip(menuX1 + 2, 178, menuX2 - menuX1 - 4, 26);
                fontSprite.drawText(currentGraphics, menuText(menuItems[menuIndex] & 0xffff), 104, 191, 3);
            } else {
                fontSprite.drawText(currentGraphics, menuText(menuItems[menuIndex] & 0xffff), 104, 174, 3);
            }
            // A soft-key action differs from the highlighted item and runs at once; the select
            // key's action equals it and waits until the blink reaches 1. With menuAction -1 the
            // call does nothing.
            if (menuPending == 1 || menuAction != menuItems[menuIndex]) {
                runMenuAction(menuAction);
                menuAction = -1;
            }
            if (menuPending > 0) {
                menuPending--;
                return;
            }
            if (menuPending >= 0) {
                menuFlag = 0;
                updateMenuInput();
                return;
            }
            stateTimer = 0;
            // The frame closes toward the centre while the old item shows (-7 to -4) and opens
            // again for the new one (-3 to -1): menuX1 goes 48, 66, 84, 102, then 102, 84, 66, and
            // back to 48.
            if (menuPending < -3) {
                menuX1 = 48 + 108 * (7 + menuPending) / 6;
                menuX2 = 160 - 108 * (7 + menuPending) / 6;
            } else {
                menuX1 = 48 + 108 * -menuPending / 6;
                menuX2 = 160 - 108 * -menuPending / 6;
            }
            menuPending++;
            if (menuPending == 0) {
                menuX1 = 48;
                menuX2 = 160;
                return;
            }
        } else {
            currentGraphics.setColor(0);
            setClip(50, 168, 108, 13);
            currentGraphics.fillRect(50, 168, 108, 13);
            fontSprite.palette = 0;
            // Over 6 frames the new item moves in and the old one moves out, 108 pixels apart.
            // With menuDir -1 the new item starts at x 212, off the right side, and the old one at
            // 104.
            int x = 104 - menuDir * 108 * menuSlideTicks / 6;
            fontSprite.drawText(currentGraphics, menuText(menuItems[menuIndex] & 0xffff), x, 174, 3);
            int previousX = x + 108 * menuDir;
            fontSprite.drawText(currentGraphics, menuText(menuItem), previousX, 174, 3);
            menuSlideTicks--;
            if (menuSlideTicks == 0) {
                stateTimer = 0;
                menuDir = 0;
            }
        }
    }

    /**
     * Draws a horizontal line that fades toward its ends by stacking 16 lines on one row, each
     * narrower and brighter than the last. For halfWidth 60 the half-width runs from 60 down to 4,
     * and the shade from 15 to 255.
     */
    private static void drawFadeLine(Graphics graphics, int x, int y, int halfWidth) {
        for (int i = 0; i < 16; i++) {
            int shade = 15 + (i << 4);
            graphics.setColor(shade, shade, shade);
            int half = halfWidth - (i * halfWidth >> 4);
            graphics.drawLine(x - half, y, x + half - 1, y);
        }
    }

    /**
     * Lists visible items 16 pixels apart, centred on centerY. When entry 0 is not 39, the list
     * moves 10 pixels down and the title is drawn above it with a fade line under it.
     */
    private static void drawMenuItems(Graphics graphics, int x, int centerY) {
        setClipGraphics(graphics, 0, 0, 208, 208);
        int y = centerY - menuCount * 16 / 2;
        if ((menuItems[0] & 0xffff) != 39) {
            y += 10;
            fontSprite.palette = 0;
            fontSprite.drawText(graphics, menuText(menuItems[0] & 0xffff), x, y - 20, 17);
            drawFadeLine(graphics, 104, y - 4, 60);
        }
        y -= 13;
        fontSprite.palette = 0;
        int row = 1;
        for (int i = 1; i <= menuItems.length - 3; i++) {
            int item;
            if (((item = menuItems[i]) & 0x20000) == 0) {
                fontSprite.drawText(graphics, menuText(item & 0xffff), x, y + row * 16, 17);
                row++;
            }
        }
    }

    /**
     * Redraws the highlighted item in the blinking palette, counting only visible items above it
     * to find its row; the blink is 4 frames on and 4 off.
     */
    private static void drawMenuCursor(Graphics graphics, int x, int centerY) {
        if (menuCount <= 0) {
            return;
        }
        int y = centerY - menuCount * 16 / 2 - 13;
        if ((menuItems[0] & 0xffff) != 39) {
            y += 10;
        }
        int row = menuIndex;
        for (int i = 1; i < menuIndex; i++) {
            if ((menuItems[i] & 0x20000) != 0) {
                row--;
            }
        }
        fontSprite.palette = menuBlink % 8 < 4 ? 1 : 0;
        fontSprite.drawText(graphics, menuText(menuItems[menuIndex] & 0xffff), x, y + row * 16, 17);
        menuBlink++;
    }

    /**
     * Toggle items show string id or id+1 depending on the setting. Id 2 shows string 0 instead
     * once highestLevel is above 0.
     */
    private static String menuText(int id) {
        if (id == 19) {
            return readString(0, soundEnabled ? id : id + 1);
        }
        if (id == 21) {
            return readString(0, hintsEnabled ? id : id + 1);
        }
        if (id == 2) {
            return readString(0, highestLevel == 0 ? 2 : 0);
        }
        return readString(0, id);
    }

    /**
     * Handles menu keys. Masks 0x1414 and 0x2940 move to the previous or next visible item, with
     * wrap-around, and start a 6-frame slide. Soft keys take the last two row entries unless they
     * are 39, and the select mask takes the highlighted item. Actions wait 3 frames for the blink,
     * except when only one item is visible.
     */
    private static void updateMenuInput() {
        if (menuCount > 1) {
            if ((keysPressed & 0x1414) != 0) {
                playSfx(28);
                menuItem = menuItems[menuIndex] & 0xffff;
                do {
                    menuIndex--;
                    if (menuIndex <= 0) {
                        menuIndex = menuItems.length - 3;
                    }
                } while ((menuItems[menuIndex] & 0x20000) != 0);
                menuBlink = 0;
                stateTimer = 0;
                menuSlideTicks = 6;
                menuDir = 1;
            } else if ((keysPressed & 0x2940) != 0) {
                playSfx(28);
                menuItem = menuItems[menuIndex] & 0xffff;
                do {
                    menuIndex++;
                    if (menuIndex > menuItems.length - 3) {
                        menuIndex = 1;
                    }
                } while ((menuItems[menuIndex] & 0x20000) != 0);
                menuBlink = 0;
                stateTimer = 0;
                menuSlideTicks = 6;
                menuDir = -1;
            }
        }
        if ((keysPressed & 0x8000) != 0) {
            if (menuItems[menuItems.length - 2] != 39) {
                playSfx(-2);
                menuAction = menuItems[menuItems.length - 2];
                menuPending = 3;
                menuFlag = 1;
                if (menuCount == 1) {
                    runMenuAction(menuAction);
                    return;
                }
            }
        } else if ((keysPressed & 0x10000) != 0) {
            if (menuItems[menuItems.length - 1] != 39) {
                playSfx(-2);
                menuAction = menuItems[menuItems.length - 1];
                menuPending = 3;
                if (menuCount == 1) {
                    runMenuAction(menuAction);
                    return;
                }
            }
        } else if ((keysPressed & 0x4020) != 0 && menuCount > 1) {
            playSfx(-2);
            menuAction = menuItems[menuIndex];
            menuPending = 3;
        }
    }

    /**
     * Runs the menu action whose id is the low 16 bits.
     */
    private static void runMenuAction(int action) {
        int id;
        switch (id = action & 0xffff) {
            case 1:
                // Loads level savedLevel through actions 8 to 18.
                runMenuAction(8 + savedLevel);
                return;
            // With nothing unlocked, the level list is skipped and level 0 starts.
            case 2:
                if (highestLevel == 0) {
                    runMenuAction(8);
                    return;
                }
                openSubMenu(1);
                return;
            case 3:
                openSubMenu(2);
                return;
            case 4:
                pushState();
                gameState = 12;
                return;
            case 5:
                startText(25, 5);
                return;
            case 6:
                startText(30, 9);
                return;
            case 7:
                Debug.clearError();
                openSubMenu(4);
                return;
            // Pushes the menu state, then starts loading level id - 8 with textPending set; action
            // 10 loads level 2.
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
                pushState();
                targetLevel = id - 8;
                checkpointLevel = -1;
                gameState = 6;
                loadStep = 0;
                stateTimer = 0;
                textPending = true;
                break;
            case 19:
                soundEnabled = !soundEnabled;
                if (!soundEnabled) {
                    stopAudio();
                } else if (gameState == 5) {
                    playSfx(0);
                }
                stateTimer = 0;
                return;
            case 21:
                hintsEnabled = !hintsEnabled;
                readWriteRecordStore(true);
                stateTimer = 0;
                if (!hintsEnabled) {
                    clearHint();
                    return;
                }
                break;
            // Pops back to the paused state with a full repaint and a short input lock.
            case 23:
                setInputLock(2);
                popState();
                dirtyFlags = -1;
                return;
            // Clears objects and checkpoint, reloads the script and restarts play.
            case 24:
                popState();
                applyActions(11);
                return;
            case 25:
                openSubMenu(6);
                return;
            case 27:
                gameState = 0;
                return;
            // 35 resumes when paused, and otherwise falls through to go back one menu level.
            case 35:
                if (gameState == 9) {
                    runMenuAction(23);
                    return;
                }
            // Pops the menu and plays the frame animation with the previous item's text.
            case 28:
            case 31:
                menuItem = menuItems[menuIndex] & 0xffff;
                popState();
                stateTimer = -1;
                menuPending = -7;
                return;
            // 33 and 34 turn sound on or off and fall through to the main menu.
            case 33:
            case 34:
                soundEnabled = id == 33;
            case 30:
                returnToMainMenu();
                return;
            // 36 selects the highlighted item.
            case 36:
                if (menuCount > 0) {
                    runMenuAction(menuItems[menuIndex]);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Leaves play for the main menu. The stack is cleared and the menu state pushed, then the
     * loader runs with textPending false, so it ends by starting the backdrop transition, whose
     * end pops back to the menu.
     */
    private static void returnToMainMenu() {
        setInputLock(10);
        clearStateStack();
        gameState = 5;
        updateContinueItem();
        setMenu(0, 1);
        pushState();
        gameState = 6;
        loadStep = 0;
        stateTimer = 0;
        textPending = false;
    }

    /**
     * Hides item 1 of row 0 when savedLevel is negative.
     */
    private static void updateContinueItem() {
        if (savedLevel < 0) {
            menuTable[0][1] |= 0x20000;
            return;
        }
        menuTable[0][1] &= ~0x20000;
    }

    /**
     * Saves the current state and menu before switching; up to 8 levels of nesting are available.
     */
    private static void pushState() {
        stateStackIndex++;
        stateStackGame[stateStackIndex] = gameState;
        stateStackMenu[stateStackIndex] = menuSet;
        stateStackIndexes[stateStackIndex] = menuIndex;
        menuIndex = 1;
        stateTimer = 0;
    }

    /**
     * Returns to the saved state, restoring its menu and highlighted item.
     */
    private static void popState() {
        gameState = stateStackGame[stateStackIndex];
        setMenu(stateStackMenu[stateStackIndex], stateStackIndexes[stateStackIndex]);
        stateStackIndex--;
        stateTimer = 0;
    }

    private static void clearStateStack() {
        stateStackIndex = -1;
        stateTimer = 0;
    }

    /**
     * Loads a level one step per frame and draws a 60-pixel progress bar; step 8 of 16 fills 30
     * pixels.
     */
    private static void renderLoadingScreen() {
        Debug.drawCounter(currentGraphics, loadStep);
        // First frame: a black background with the intro image, string 39 + targetLevel of table 1
        // when textPending is set, or the transition bars, plus the bar outline.
        if (stateTimer <= 0) {
            setClip(0, 0, 208, 208);
            currentGraphics.setColor(0);
            currentGraphics.fillRect(0, 0, 208, 208);
            if (introSprite != null) {
                currentGraphics.setColor(0);
                currentGraphics.fillRect(0, 0, 208, 208);
                introSprite.draw(currentGraphics, 0, 104, 104, 0, 0, 0);
            } else if (textPending) {
                fontSprite.palette = 0;
                fontSprite.drawLabel(currentGraphics, readString(1, 39 + targetLevel), 104, 74, 3);
            } else {
                drawTransitionBars(102, 106);
            }
            currentGraphics.setColor(4337419);
            currentGraphics.drawRect(72, 188, 64, 6);
            currentGraphics.drawRect(74, 190, 60, 2);
            stateTimer = 1;
        }
        fontSprite.palette = 0;
        fontSprite.drawText(currentGraphics, readString(1, 20), 104, 186, 33);
        int progress = 60 * loadStep / 16;
        currentGraphics.setColor(9204786);
        currentGraphics.fillRect(74, 190, progress, 2);
        if (loadStep == 0) {
            loadStartTime = System.currentTimeMillis();
        } else if (loadStep == 1) {
            stopAudio();
            if (textPending) {
                savedLevel = targetLevel;
                readWriteRecordStore(true);
            }
            System.gc();
        } else if (loadStep == 2) {
            resetLevel();
        } else if (loadStep >= 3 && loadStep <= 7) {
            if (!introPlayed) {
                runLoadSub(loadStep - 3);
            }
        } else if (loadStep >= 8 && loadStep <= 14) {
            // When the level is already in memory, steps 8 to 14 are skipped: loadStep is set to
            // 14, and the increment below makes it 15.
            if (loadStep == 8 && currentLevel != -1 && currentLevel == targetLevel) {
                loadStep = 14;
            } else {
                runLoadStep(targetLevel, loadStep);
            }
        } else {
            // Step 16 is final. With textPending, it waits until loadDelayMs has passed since step
            // 0 and shows the level intro; otherwise it starts the menu transition. loadStep is
            // not advanced, and the state changes.
            if (loadStep != 15) {
                if (textPending) {
                    setInputLock(5);
                    stateTimer = 0;
                    long elapsed;
                    do {
                        Thread.yield();
                    } while ((elapsed = System.currentTimeMillis() - loadStartTime) < loadDelayMs && elapsed >= 0L);
                    gameState = 7;
                } else {
                    applyActions(32);
                }
                System.gc();
                return;
            }
            // Step 15 creates objects: all of them for play, or only kind 4194325 for the menu
            // backdrop.
            if (levelType == 2) {
                initParticles();
            }
            if (textPending) {
                applyActions(2);
            } else {
                applyActions(16);
            }
        }
        loadStep++;
    }

    /**
     * Shows string 7 + targetLevel of table 1 and, except on levels 2 and 4, string 8 +
     * targetLevel of table 0. A prompt blinks every 16 frames, drawn at 8 and erased at 0, and any
     * key starts play.
     */
    private static void renderLevelIntro() {
        if (stateTimer == 0) {
            setClip(0, 0, 208, 208);
            currentGraphics.setColor(0);
            currentGraphics.fillRect(0, 0, 208, 208);
            fontSprite.palette = 0;
            fontSprite.drawText(currentGraphics, readString(1, 7 + targetLevel), 104, 94, 33);
            if (currentLevel != 2 && currentLevel != 4) {
                fontSprite.drawText(currentGraphics, readString(0, 8 + targetLevel), 104, 106, 33);
            }
        }
        if (stateTimer % 16 == 0) {
            currentGraphics.setColor(0);
            currentGraphics.fillRect(0, 195, 208, 208);
        } else if (stateTimer % 16 == 8) {
            fontSprite.palette = 1;
            fontSprite.drawLabel(currentGraphics, readString(1, 22), 104, 206, 33);
        }
        stateTimer++;
        if (keysPressed != 0) {
            applyActions(8);
        }
    }

    /**
     * Shows count text pages from string table 1, starting at id, as a state of their own.
     */
    private static void startText(int id, int count) {
        pushState();
        textId = id;
        textCount = count;
        textIndex = 0;
        gameState = 11;
    }

    /**
     * Pages back and forward. Going before the first page or past the last, or pressing 0x8000,
     * returns to the previous state.
     */
    private static void renderTextScreen() {
        if (stateTimer <= 0) {
            setClip(0, 0, 208, 208);
            currentGraphics.setColor(-16777216);
            currentGraphics.fillRect(0, 0, 208, 208);
            fontSprite.palette = 0;
            String text = readString(1, textId + textIndex);
            if (textId == 30 && textIndex == 0) {
                // "*" in the first about page is replaced by the MIDlet version
                int marker = text.indexOf("*");
                text = new StringBuffer().append(text.substring(0, marker)).append(appVersion)
                        .append(text.substring(marker + 1)).toString();
            }
            fontSprite.drawLabel(currentGraphics, text, 104, 104, 3);
            drawSoftKeys(currentGraphics, 37, 38);
            stateTimer = 1;
        }
        if ((keysPressed & 0x1010) != 0) {
            playSfx(28);
            stateTimer = 0;
            textIndex--;
            if (textIndex < 0) {
                popState();
                stateTimer = -1;
                return;
            }
        } else if ((keysPressed & 0x12040) != 0) {
            playSfx(28);
            textIndex++;
            stateTimer = 0;
            if (textIndex >= textCount) {
                popState();
                stateTimer = -1;
                return;
            }
        } else if ((keysPressed & 0x8000) != 0) {
            stateTimer = 0;
            textIndex = 0;
            popState();
            stateTimer = -1;
        }
    }

    /**
     * Starts the menu backdrop. With opening the bars only move apart; otherwise they first close
     * over the current screen. Either way, cutscene 0 of the loaded level loops behind them.
     */
    private static void startTransition(boolean opening) {
        gameState = 4;
        transitionStep = 0;
        if (opening) {
            transitionMode = 1;
            stateTimer = 0;
        } else {
            transitionMode = 2;
            stateTimer = 1;
        }
        startCutscene(0, true);
    }

    private static void drawTransitionBars(int top, int bottom) {
        currentGraphics.setColor(2630173);
        currentGraphics.fillRect(0, top - 1, 208, 3);
        currentGraphics.fillRect(0, bottom - 1, 208, 3);
        currentGraphics.setColor(3878952);
        currentGraphics.drawLine(0, top, 208, top);
        currentGraphics.drawLine(0, bottom, 208, bottom);
    }

    /**
     * Draws the transition for gameState 4 and the menu backdrop for gameState 5.
     */
    private static void renderTransitionScreen() {
        Sprite logo;
        int hasLogo = (logo = sprites[28]) != null ? 1 : 0;
        if (stateTimer <= 0) {
            currentGraphics.setColor(0);
            currentGraphics.fillRect(0, 0, 208, 208);
            if (introSprite != null) {
                introSprite.draw(currentGraphics, 0, 104, 104, 0, 0, 0);
            }
        }
        switch (transitionMode) {
            case 0:
                stateTimer = 1;
                drawTransitionBars(102, 106);
                if (hasLogo != 0) {
                    logo.draw(currentGraphics, 0, 104, 106, 0, 0, 0);
                    logo.draw(currentGraphics, 1, 103, 158, 0, 0, 0);
                }
                break;
            case 1:
            case 3:
                // Opening: the bars start 4 pixels apart at 102 and 106, and from step 11 to 16
                // move 8 pixels each way, ending at 54 and 154 with the looping cutscene between
                // them.
                if (transitionStep == 0) {
                    transitionTop = 102;
                    transitionBottom = 106;
                } else if (transitionStep >= 11 && transitionStep <= 16) {
                    transitionTop -= 8;
                    transitionBottom += 8;
                }
                updateCutscene();
                renderLevel();
                if (stateTimer <= 0) {
                    setClip(0, 0, 208, 208);
                    drawTransitionBars(transitionTop, transitionBottom);
                    if (hasLogo != 0) {
                        logo.draw(currentGraphics, 1, 103, transitionBottom + 54, 0, 0, 0);
                    }
                    stateTimer = 1;
                }
                if (hasLogo != 0) {
                    logo.draw(currentGraphics, 0, 104, transitionTop + 2, 0, 0, 0);
                }
                break;
            case 2:
                stateTimer = 1;
                // Closing: the bars move 8 pixels inward from 22 and 186 over steps 1 to 10,
                // reaching 102 and 106; then the opening starts and the intro image is dropped.
                if (transitionStep == 0) {
                    transitionTop = 22;
                    transitionBottom = 186;
                } else if (transitionStep >= 1 && transitionStep <= 10) {
                    transitionTop += 8;
                    transitionBottom -= 8;
                }
                setClip(0, 0, 208, 208);
                currentGraphics.setColor(0);
                currentGraphics.fillRect(0, 0, 208, transitionTop - 1);
                currentGraphics.fillRect(0, transitionBottom + 1, 208, 208 - transitionBottom - 1);
                drawTransitionBars(transitionTop, transitionBottom);
                if (hasLogo != 0) {
                    logo.draw(currentGraphics, 1, 104, transitionBottom + 54, 0, 0, 0);
                    logo.draw(currentGraphics, 0, 104, transitionTop + 2, 0, 0, 0);
                }
                transitionStep++;
                if (transitionStep >= 11) {
                    introSprite = null;
                    startTransition(true);
                }
                break;
            default:
                break;
        }
        // After 17 opening steps, mode 3 keeps the bars open and the menu state pushed by
        // returnToMainMenu is restored.
        if (transitionMode == 1) {
            stateTimer = 0;
            transitionStep++;
            if (transitionStep >= 17) {
                transitionMode = 3;
                popState();
            }
        }
    }

    /**
     * Shows splash page textIndex from string table 2. Page 2 shows strings 2 and 3, above and
     * below the menu sprite.
     */
    private static void renderSplashScreen() {
        currentGraphics.setColor(-16777216);
        currentGraphics.fillRect(0, 0, 208, 208);
        fontSprite.palette = 0;
        if (textIndex == 2) {
            if (menuSprite != null) {
                menuSprite.draw(currentGraphics, 0, 104, 104, 0, 0, 0);
            }
            fontSprite.drawLabel(currentGraphics, readString(2, textIndex), 104, 58, 33);
            fontSprite.drawLabel(currentGraphics, readString(2, textIndex + 1), 104, 136, 17);
            return;
        }
        fontSprite.drawLabel(currentGraphics, readString(2, textIndex), 104, 104, 3);
    }

    /**
     * Fills each ring's row insets with a random value from 0 to 49, plus 20 per ring, plus the
     * square of the row's distance from row 10, so rows away from the middle are shorter: row 0 of
     * ring 0 is inset by 100 plus noise.
     */
    private static void initRingPoints() {
        int pos = 0;
        for (int ring = 0; ring < 8; ring++) {
            for (int row = 0; row < 20; row++) {
                int distance;
                if ((distance = row - 10) < 0) {
                    distance = -distance;
                }
                int curve = distance * distance;
                ringPoints[pos++] = Math.abs(random.nextInt() % 50) + ring * 20 + curve;
                ringPoints[pos++] = Math.abs(random.nextInt() % 50) + ring * 20 + curve;
            }
        }
    }

    /**
     * Draws count rings as horizontal lines on rows 94 to 113; each unit of shrink widens every
     * line by 10 pixels on each side.
     */
    private static void drawRings(int count, int shrink) {
        int pos = 0;
        for (int ring = 0; ring < count; ring++) {
            currentGraphics.setColor(ringColors[ring]);
            for (int row = 0; row < 20; row++) {
                int left = ringPoints[pos++] - shrink * 10;
                int right = 208 - ringPoints[pos++] + shrink * 10;
                if (left < right) {
                    currentGraphics.drawLine(left, 94 + row, right, 94 + row);
                }
            }
        }
    }

    /**
     * Title animation timed by introStep. At 10 the screen is cleared and the rings created; 11 to
     * 14 show 2 to 8 rings widened by 14 down to 2 units; 15 to 18 show 2 to 8 rings again widened
     * by 2 to 8 units; from 19 the title image is drawn.
     */
    private static void renderTitleScreen() {
        if (introStep == 10 || stateTimer == 0) {
            currentGraphics.setColor(0);
            currentGraphics.fillRect(0, 0, 208, 208);
            stateTimer++;
        }
        if (introStep == 10) {
            initRingPoints();
        }
        if (introStep >= 11 && introStep <= 19) {
            currentGraphics.setColor(0);
            currentGraphics.fillRect(0, 84, 208, 40);
        }
        if (introStep >= 11 && introStep <= 14) {
            int count;
            drawRings(count = (introStep - 10) * 2, 2 * (9 - count));
        }
        if (introStep >= 15 && introStep <= 18) {
            int count;
            drawRings(count = (introStep - 14) * 2, count);
        }
        if (introStep >= 19 && titleSprite != null) {
            titleSprite.draw(currentGraphics, 0, 104, 104, 0, 0, 0);
        }
    }

    private static final void setClipGraphics(Graphics graphics, int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
    }

    private static final void setClip(int x, int y, int w, int h) {
        currentGraphics.setClip(x, y, w, h);
    }

    private static final void setClipBuffer(int x, int y, int w, int h) {
        offscreenGraphics.setClip(x, y, w, h);
    }

    /**
     * Drops key events for the given number of frames and clears all key state, so a key held down
     * during the lock is not seen as pressed.
     */
    public static void setInputLock(int frames) {
        inputLock = frames;
        keysHeld = 0;
        keysPressed = 0;
        keysNow = 0;
    }

    /**
     * Replaces keysNow with the key's bit, so only one key is tracked at a time, and detects
     * double taps on the 0x1010 and 0x2040 groups within 500 ms.
     */
    public final void keyPressed(int keyCode) {
        if (inputLock > 0) {
            return;
        }
        keysNow = mapKeyCode(keyCode);
        if ((keysNow & 0x1010) != 0) {
            long now = System.currentTimeMillis();
            // After a double tap the time is reset to 0, so a third tap starts over.
            if (tapState == 3 && now - lastTapTime < 500L) {
                tapState = 4;
                lastTapTime = 0L;
            } else {
                tapState = 3;
                lastTapTime = now;
            }
        }
        if ((keysNow & 0x2040) != 0) {
            long now = System.currentTimeMillis();
            if (tapState == 5 && now - lastTapTime < 500L) {
                tapState = 6;
                lastTapTime = 0L;
                return;
            }
            tapState = 5;
            lastTapTime = now;
        }
    }

    public final void keyRepeated(int keyCode) {
        if (inputLock > 0) {
            return;
        }
        keysNow = mapKeyCode(keyCode);
    }

    /**
     * Releasing a key that a frame has already seen clears it now; otherwise renderFrame clears it
     * after the next frame, so the press is not lost.
     */
    public final void keyReleased(int keyCode) {
        int mask = mapKeyCode(keyCode);
        if ((keysHeld & mask) != 0) {
            keysNow &= ~mask;
            return;
        }
        keysReleased |= mask;
    }

    /**
     * Maps each key code to one bit, and unknown codes to 0. Combined masks elsewhere are unions
     * of these bits; 0x1010, for example, is key code -3 together with '4'.
     */
    private static int mapKeyCode(int keyCode) {
        switch (keyCode) {
            case -7:
                return 32768;
            case -6:
                return 65536;
            case -5:
                return 16384;
            case -4:
                return 8192;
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
     * Builds string table table either from an offsets entry (a 2-byte count, then one 2-byte end
     * offset per string) or, when there is none, by scanning for zero bytes, each offset being the
     * position after a terminator.
     */
    private static void loadStringTable(int table, byte[] text, byte[] offsets) {
        stringBytes[table] = text;
        if (offsets != null) {
            int count = offsets[0] & 0xff | (offsets[1] & 0xff) << 8;
            stringOffsets[table] = new short[count];
            int pos = 2;
            for (int i = 0; i < count; i++) {
                stringOffsets[table][i] = (short) ((offsets[pos++] & 0xff) + ((offsets[pos++] & 0xff) << 8));
            }
        } else {
            int count = 0;
            for (int i = 0; i < stringBytes[table].length; i++) {
                if (stringBytes[table][i] == 0) {
                    count++;
                }
            }
            stringOffsets[table] = new short[count];
            int n = 0;
            for (int i = 0; i < stringBytes[table].length; i++) {
                if (stringBytes[table][i] == 0) {
                    stringOffsets[table][n++] = (short) (i + 1);
                }
            }
        }
    }

    private static void clearStringTable(int table) {
        stringOffsets[table] = null;
        stringBytes[table] = null;
    }

    /**
     * Returns string index as the bytes from the previous end offset up to this one, minus its
     * terminator: for "AB\0C\0" with offsets 3 and 5, index 1 is "C". Out-of-range indexes and
     * empty strings give "".
     */
    private static String readString(int table, int index) {
        if (index >= 0 && index < stringOffsets[table].length) {
            int start = index == 0 ? 0 : stringOffsets[table][index - 1] & 0xffff;
            int length;
            if ((length = (stringOffsets[table][index] & 0xffff) - start - 1) == 0) {
                return "";
            }
            return new String(stringBytes[table], start, length);
        }
        return "";
    }

    /**
     * Saves or loads the 3-byte progress record of store "KK": highestLevel, savedLevel and
     * hintsEnabled. Values are stored as signed bytes, so -1 and -2 survive. When no record
     * exists, loading sets highestLevel 0, savedLevel -1 and hints on.
     */
    private static void readWriteRecordStore(boolean write) {
        RecordStore store = null;
        try {
            RecordEnumeration records = (store = RecordStore.openRecordStore("KK", true))
                    .enumerateRecords(null, null, false);
            if (write) {
                byte[] data;
                (data = new byte[3])[0] = (byte) highestLevel;
                data[1] = (byte) savedLevel;
                data[2] = hintsEnabled ? (byte) 1 : (byte) 0;
                if (records.hasNextElement()) {
                    store.setRecord(records.nextRecordId(), data, 0, data.length);
                } else {
                    store.addRecord(data, 0, data.length);
                }
            } else if (records.hasNextElement()) {
                byte[] record;
                highestLevel = (record = store.getRecord(records.nextRecordId()))[0];
                savedLevel = record[1];
                hintsEnabled = record[2] != 0;
            } else {
                highestLevel = 0;
                savedLevel = -1;
                hintsEnabled = true;
            }
            records.destroy();
        } catch (Exception e) {
            Debug.recordError(e, "Read/Write RecordStore()");
        }
        // The store is closed even when reading or writing failed.
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            Debug.recordError(e, "CloseRecordStore()");
        }
        System.gc();
    }

    /**
     * Little-endian signed 16-bit value at pos.
     */
    public static short readShort(byte[] data, int pos) {
        return (short) (data[pos++] & 0xff | (data[pos] & 0xff) << 8);
    }

    /**
     * Little-endian 32-bit value at pos.
     */
    public static int readInt(byte[] data, int pos) {
        return data[pos++] & 0xff | (data[pos++] & 0xff) << 8 | (data[pos++] & 0xff) << 16 | (data[pos] & 0xff) << 24;
    }

    /**
     * Opens a resource library: a 2-byte entry count, then that many 4-byte offsets. Entry i spans
     * from offset i to offset i+1, so the last offset only marks the end and count - 1 entries
     * exist. With readAll every entry is read and the stream closed; otherwise the stream stays
     * open and loadEntry reads forward.
     */
    private static void openLibrary(String name, boolean readAll) {
        closeLibrary();
        libName = name;
        try {
            // Absolute resource names resolve from the archive root, so any class can be used to
            // load them.
            libStream = "a".getClass().getResourceAsStream(name);
            libEntryCount = libStream.read() & 0xff;
            libEntryCount += (libStream.read() & 0xff) << 8;
            libOffsets = new int[libEntryCount];
            for (int i = 0; i < libEntryCount; i++) {
                libOffsets[i] = libStream.read() & 0xff;
                libOffsets[i] += (libStream.read() & 0xff) << 8;
                libOffsets[i] += (libStream.read() & 0xff) << 16;
                libOffsets[i] += (libStream.read() & 0xff) << 24;
            }
            if (readAll) {
                libData = new byte[libEntryCount][];
                for (int i = 0; i < libEntryCount - 1; i++) {
                    int size;
                    if ((size = libOffsets[i + 1] - libOffsets[i]) > 0) {
                        libData[i] = new byte[size];
                        new DataInputStream(libStream).readFully(libData[i]);
                    }
                }
                libStream.close();
                libStream = null;
                System.gc();
            } else {
                libNextEntry = 0;
            }
        } catch (Exception e) {
            Debug.recordErrorWithSuffix(e, "Lib_Open() - ", name);
        }
        System.gc();
    }

    private static void closeLibrary() {
        if (libStream != null) {
            try {
                libStream.close();
                libStream = null;
            } catch (Exception e) {
                Debug.recordError(e, "Lib_Close()");
            }
        }
        libName = null;
        libOffsets = null;
        libData = null;
        libEntryCount = 0;
        System.gc();
    }

    private static void clearLibEntry(int entry) {
        // Drops only the cached copy, and has no effect on streamed libraries.
        if (entry >= 0 && entry < libEntryCount - 1 && libData != null) {
            libData[entry] = null;
            return;
        }
    }

    /**
     * Returns an entry's bytes, optionally inflated through Sprite.inflate, or null for an empty
     * or out-of-range entry.
     */
    private static byte[] loadEntry(int entry, boolean inflate) {
        byte[] data = null;
        if (entry >= 0 && entry < libEntryCount - 1) {
            int size;
            if ((size = libOffsets[entry + 1] - libOffsets[entry]) == 0) {
                return null;
            }
            if (libData == null) {
                try {
                    // streamed libraries can only be read forward
                    if (entry < libNextEntry) {
                        return null;
                    }
                    int skip;
                    // Skips from the end of the last entry read: after entry 2, asking for entry 5
                    // skips offset 5 minus offset 3 bytes.
                    if ((skip = libOffsets[entry] - libOffsets[libNextEntry]) > 0) {
                        DataInputStream in = new DataInputStream(libStream);
                        // skipBytes can stop short: a byte read then moves on, or ends the stream.
                        while ((skip -= in.skipBytes(skip)) > 0) {
                            in.readByte();
                            skip--;
                        }
                    }
                    data = new byte[size];
                    new DataInputStream(libStream).readFully(data);
                    libNextEntry = entry + 1;
                } catch (Exception e) {
                    Debug.recordFormattedError(e, "Lib_GetData(%d) - ", libName, entry);
                }
                System.gc();
            } else {
                data = libData[entry];
            }
            if (inflate) {
                data = Sprite.inflate(data);
                // Inflated data replaces the cached raw bytes, so a later loadEntry without
                // inflate returns it ready to use.
                if (libData != null) {
                    libData[entry] = data;
                    System.gc();
                }
            }
            return data;
        }
        return null;
    }

    /**
     * Reads the 29 entries of /m as in-memory streams and hands them to a new SoundPlayer; empty
     * entries stay null.
     */
    private static void loadSounds() {
        soundStreams = new ByteArrayInputStream[29];
        openLibrary("/m", false);
        for (int i = 0; i < 29; i++) {
            try {
                byte[] data;
                if ((data = loadEntry(0 + i, false)) == null) {
                    soundStreams[i] = null;
                } else {
                    soundStreams[i] = new ByteArrayInputStream(data);
                }
            } catch (Exception e) {
                Debug.recordFormattedError(e, "LoadSound(%d", "", i);
            }
            System.gc();
        }
        closeLibrary();
        soundPlayer = new SoundPlayer();
        SoundPlayer.game = gameInstance;
        SoundPlayer.setSoundData(soundStreams);
        soundStreams = null;
        System.gc();
    }

    /**
     * Queues a sound only when sound is on and a player exists. Negative ids, such as the -2 used
     * by menu keys, play nothing.
     */
    public static void playSfx(int id) {
        if (id == -1) {
            return;
        }
        if (soundEnabled && id >= 0) {
            if (soundPlayer != null) {
                SoundPlayer.queueSound(id);
            }
            return;
        }
    }

    /**
     * Stops the sound player if one exists; it is called on hide and when sound is turned off.
     */
    private static void stopAudio() {
        if (soundPlayer != null) {
            SoundPlayer.stopSound();
        }
    }
}
