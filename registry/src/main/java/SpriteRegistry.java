/*
 * Runs a full-screen game on a MIDP canvas. One background thread loads packed resources and plays
 * an intro, then loops with frames of at least 83 ms. Each frame is painted synchronously through
 * repaint and serviceRepaints, so every game update happens inside paint. sceneState picks the
 * screen for each frame: intro, credits, title transition, menus, a loader spread over 31 frames,
 * level card, play, pause, text pages or ad pages, and a small stack of scene and menu states lets
 * sub-screens return to where they came from. Sprites, strings, sounds, tile maps, entity spawn
 * records and per-level cutscene bytecode come from chunked resource files that are read here and
 * interpreted, while the objects themselves are GameObject instances kept in fixed-size arrays.
 * Key events become bit masks that renderFrame turns into per-frame pressed and held sets, and
 * progress and settings live in a four-byte record-store entry.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Extends FullCanvas so this class draws the whole 176 by 208 screen. Runnable supplies the game
 * thread started in the constructor, and PlayerListener lets sound player 0 report when it reaches
 * its end.
 */
public final class SpriteRegistry extends FullCanvas implements Runnable, PlayerListener 
{
    /**
     * Set by the constructor before the game thread starts; static code uses it to repaint, to
     * call serviceRepaints and to register as a player listener.
     */
    private static SpriteRegistry instance; 
    public static Random random = new Random();
    public static String appVersion;
    /**
     * Credit pages for the intro: drawCreditsScreen shows entry menuCursor alone for pages 0 and
     * 1, and entries 2 and 3 together on page 2.
     */
    private static String[] credits = { "© 2005 EXAMPLESOFT.\nALL RIGHTS RESERVED.\nEXAMPLESOFT\nAND THE EXAMPLESOFT LOGO\nARE TRADEMARKS OF EXAMPLESOFT\nIN THE U.S.\nAND/OR OTHER COUNTRIES.\n\nEXAMPLE PICTURES' KING KONG MOVIE\n© EXAMPLE PICTURES.\nLICENSED BY EXAMPLE\nPICTURES LICENSING LLLP.\nALL RIGHTS RESERVED.", 
                                       "THE EMPIRE STATE BUILDING\nDESIGN IS A TRADEMARK OF\nEMPIRE STATE BUILDING\nCOMPANY L.L.C\nAND IS USED WITH PERMISSION.", 
                                       "ALSO AVAILABLE ON\nCONSOLES AND PC", 
                                       "WWW.GAME.EXAMPLE" };
    /**
     * Chooses what renderFrame runs: 1 intro, 2 credits, 4 title transition, 5 main menu, 6
     * loader, 7 level card, 8 play, 9 pause menu, 11 text pages, 13 ad pages. When it becomes 0,
     * gameLoop ends and the MIDlet is destroyed.
     */
    public static int sceneState;
    /**
     * Per-screen frame counter. Most screens repaint their static parts only when it is 0 or less,
     * so callers set it to 0 (or to -1 where the screen pre-increments it) to force a full redraw.
     */
    public static int sceneFrame;
    /**
     * Set while the canvas is hidden; runFrames and gameLoop spin without painting until
     * showNotify clears it.
     */
    public static boolean paused = false;
    /**
     * Re-entrance guard for paint, because frames come both from the game thread and from system
     * repaint requests.
     */
    public static boolean painting = false;
    public static Sprite introSprite;
    public static Sprite backgroundSprite;
    public static Sprite logoSprite;
    public static Sprite fontSprite;
    /**
     * Thirty sprites, built five per loader step by loadStep. Several slots have fixed uses in
     * this class: 13 draws effects, 27 item pictures, 28 the transition frames and 29 the HUD
     * frames.
     */
    public static Sprite[] sprites = new Sprite[30];
    /**
     * Tile sheets: slots 0 to 2 come from "/t0", "/t1" and "/t2" and are picked by worldIndex;
     * slot 3 comes from "/ts" and feeds the overlay images and the mini map.
     */
    public static Sprite[] tileSprites = new Sprite[4];
    public static GameObject player;
    /**
     * 0 while playing. 1 asks updateGameplay to open a menu of type 1 on the next frame, and 2
     * means such a menu has already been started.
     */
    public static int playerState;
    private static int[] keyMasks;
    /**
     * Position reached in keyMasks; any non-matching key press on the main menu resets it to 0.
     */
    private static int keyIndex;
    /**
     * Set once the full key sequence has been entered; during play it then enables the refill and
     * level-skip keys checked in updateGameplay.
     */
    private static boolean konamiMatched;
    /**
     * Raised by showNotify and resetView; paint consumes it to force a full redraw and, during
     * play, to enter the pause menu.
     */
    private boolean needsRedraw;
    public static int levelIndex;
    public static Graphics gfx;
    /**
     * Eight optional effect slots. renderWorld draws frame 0 of sprites[13] for each slot whose
     * targetY is 0, offset by the scroll.
     */
    public static GameObject[] effects;
    public static int drawCount;
    /**
     * Objects of layer 0, drawn before the tiles; addObject caps the list at 64 entries.
     */
    public static GameObject[] backgroundObjects;
    public static int backgroundCount;
    /**
     * All other objects in spawn order, capped at 200. updateObjectsStep compacts the list every
     * frame, and renderWorld draws it layer by layer, 2 to 4.
     */
    public static GameObject[] objects;
    public static int objectCount;
    /**
     * Subset of objects whose type has bit 0x80000. removeObject swaps entries out, so the order
     * of this list is not kept.
     */
    public static GameObject[] movers;
    public static int moverCount;
    /**
     * Subset of objects whose type is exactly 0x800019.
     */
    public static GameObject[] enemies;
    public static int enemyCount;
    public static byte[][] entityData;
    /**
     * Spawn counter used by addObject. It is 0 or more only while spawnEntities runs, and -1
     * otherwise.
     */
    public static int entityIndex;
    public static int[] mapWidths;
    public static int[] mapHeights;
    public static int mapWidth;
    public static int mapHeight;
    /**
     * Per-level arrays indexed by level number, filled by loadLevelMaps; levels 9 and 10 have no
     * tileMapping or tileIndices.
     */
    public static short[][] tileMapping;
    public static byte[][] tileIndices;
    public static short[][] tileAttributes;
    public static byte[][] tileImageIds;
    /**
     * Per-cell flags of each level map: bit 0 marks a revealed cell (see revealTiles), and bits 1
     * to 3 hold the value that getTileAt returns.
     */
    public static byte[][] tileFlags;
    /**
     * Cleared by loadLevel. While false, renderWorld draws the map from the offscreen cache, and
     * drawTiles draws only cells whose bit 0 is set.
     */
    public static boolean[] levelLoaded;
    public static Image[] tileImages;
    public static Image[] overlayImages;
    /**
     * Level whose map is in use, or -1 after resetLevelState has found that a different level is
     * about to load.
     */
    public static int currentLevel;
    public static int worldIndex;
    /**
     * Level the loader will load next.
     */
    public static int targetLevel;
    /**
     * Level the saved checkpoint belongs to; -1 when there is none to reuse.
     */
    public static int loadedLevel;
    /**
     * Highest level reached, saved by syncSettings; the level menu lists levels 0 to maxLevel.
     */
    public static int maxLevel;
    /**
     * Level that Continue starts, saved by syncSettings; a negative value hides Continue.
     */
    public static int unlockLevel;
    public static byte[] levelTable;
    public static byte[] animTable;
    public static byte[] spriteTable;
    /**
     * False until the first full load. After that, the loader skips its asset steps 3 to 25, and
     * startGame uses the short transition.
     */
    private static boolean loaded;
    /**
     * Pairs of (old flags, cell index) pushed by setTile: 32 shorts, enough for 16 changes.
     * tileUndoTop points at the last short pushed and is -1 when the stack is empty.
     */
    public static short[] tileUndoStack;
    public static int tileUndoTop;
    /**
     * Script number to start once all tracked enemies are removed; -1 when there is none.
     */
    public static int nextLevelTrigger;
    /**
     * Frames left before that script starts; -1 when idle.
     */
    public static int nextLevelCountdown;
    /**
     * Frames the player has faced one side in the vertical camera case; they drive the 6-frame
     * look-ahead ramp in updateCamera.
     */
    public static int stepLeft;
    public static int stepRight;
    public static boolean cutsceneFlag;
    /**
     * Set by loader event 28: true unless worldIndex is 1. When true, the camera eases toward its
     * target; when false, it snaps by whole screens.
     */
    public static boolean followCamera;
    /**
     * Camera target in 8.8 fixed point (pixels shifted left by 8). Values are 0 or negative
     * because they shift the world left and up.
     */
    public static int targetCamX;
    public static int targetCamY;
    /**
     * Frames of shake left; shakeVertical chooses the axis.
     */
    public static int shakeCount;
    public static boolean shakeVertical;
    /**
     * Width in pixels of the black side bars, 0 to 32. renderWorld moves it by barLeftVelocity
     * every frame.
     */
    public static int barLeft;
    public static int barLeftVelocity;
    /**
     * Height of the top and bottom strips, 0 to 8, animated the same way as barLeft.
     */
    public static int barTop;
    public static int barTopVelocity;
    /**
     * Screen rectangle the world is drawn into, set every frame by computeViewport.
     */
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    /**
     * Current scroll in 8.8 fixed point. renderWorld clamps it to lie between the map's far edge
     * and 0.
     */
    public static int scrollX;
    public static int scrollY;
    /**
     * Snow flakes for world 2: position, horizontal speed and size, created by initSnow.
     */
    private static int[] snowX;
    private static int[] snowY;
    private static int[] snowSpeed;
    private static byte[] snowSize;
    private static boolean snowActive;
    /**
     * Redraw requests. Low bits belong to the cutscene bands (1 top, 2 bottom), and high bits to
     * the HUD (0x10000 panel, 0x20000 health bar, 0x40000 second bar, 0x80000 third bar). -1 asks
     * for everything, and drawHud clears the high half every frame.
     */
    public static int dirtyFlags;
    /**
     * Last bar lengths drawn and flash countdowns for the three HUD bars; -1 means nothing has
     * been drawn yet.
     */
    public static int lastHealthValue;
    public static int healthFlash;
    public static int lastSecondValue;
    public static int secondFlash;
    public static int lastThirdValue;
    public static int thirdFlash;
    /**
     * Item whose caption (string table 3) fills the bottom panel, with an optional picture frame;
     * -1 when none.
     */
    public static int selectedItem;
    public static int selectedSubItem;
    /**
     * HUD icon frame of sprites[29] and its timer; see showIcon.
     */
    public static int iconId;
    public static int iconTimer;
    /**
     * aimCounter is -1 when no aim, charge or timer gauge is active. weaponMode picks the gauge,
     * and aimAngle, aimVelocity and aimPower hold its state.
     */
    public static int aimCounter;
    public static int aimAngle;
    public static int aimVelocity;
    public static int aimPower;
    public static int weaponMode;
    /**
     * Tile and pixel position the offscreen cache was last built for; -1 forces a full rebuild in
     * updateTrail.
     */
    public static int lastTileY;
    public static int lastTileX;
    public static int lastPixelY;
    public static int lastPixelX;
    /**
     * A 192 by 192 pixel cache holding 12 by 12 tiles of 16 pixels, one tile more than the
     * 176-pixel view in each direction. Map cells are drawn at their position modulo 192, so the
     * cache wraps around as the view scrolls.
     */
    public static Image offscreenImage;
    public static Graphics offscreenGraphics;
    public static Graphics miniMapGraphics;
    /**
     * Current mission kind, set by command 200; -1 when there is none.
     */
    public static int missionType;
    /**
     * menuAction is the string or action of the in-game message screen (-1 when none is shown),
     * menuType is its kind and fadeStep its animation step.
     */
    public static int menuAction;
    public static int menuType;
    public static int fadeStep;
    /**
     * Per-level cutscene bytecode; startCutscene describes the layout.
     */
    public static byte[][] scriptData;
    /**
     * Cutscene state. barStep animates the black bands, scriptOffset is where the running script's
     * body starts, scriptLength where it ends, scriptPos the next opcode, scriptAlt the position
     * the skip key jumps to, and scriptWait the frames left to wait.
     */
    public static boolean inCutscene;
    public static int barStep;
    public static int scriptCounter;
    public static int scriptOffset;
    public static int scriptAlt;
    public static int scriptLength;
    public static int scriptPos;
    public static int scriptSteps;
    public static int scriptWait;
    public static boolean scriptLoops;
    /**
     * Cutscene camera: scrollTarget moves toward scrollStep over scrollFrames frames.
     */
    public static int scrollTargetX;
    public static int scrollTargetY;
    public static int scrollStepX;
    public static int scrollStepY;
    public static int scrollFrames;
    /**
     * Objects that a cutscene script refers to by slot number, 0 to 255.
     */
    public static GameObject[] scriptObjects;
    /**
     * Caption in the bottom cutscene band. hintId selects a picture (255 means none), pendingHint
     * the string (-1 means none), and hintTimer counts the frames before it clears.
     */
    public static int hintId;
    public static int hintTimer;
    public static int pendingHint;
    /**
     * Checkpoint snapshot made by saveObjects: object states, the mission, and recycledIds copied
     * into savedRecycledIds.
     */
    public static int[][] savedObjects;
    public static int savedObjectCount;
    public static int savedMissionType;
    /**
     * Respawn position in 8.8 fixed point, plus facing. -1 and -1 mean the first player record of
     * the level is used.
     */
    public static int spawnX;
    public static int spawnY;
    public static boolean flipX;
    public static int savedEvent;
    public static boolean checkpointSet;
    /**
     * Spawn ids of objects removed during this life. removeObject appends to the list, and
     * addObject skips the saved ones on respawn.
     */
    public static int recycledCount;
    public static int[] recycledIds;
    public static int savedRecycledCount;
    public static int[] savedRecycledIds;
    /**
     * menuIndex is the row of menuLayouts in use, and menuSelection is the index of the selected
     * entry within it (1 to length-3).
     */
    public static int menuIndex;
    public static int menuSelection;
    /**
     * Label of the entry shown before a slide, so the old label can move out while the new one
     * moves in.
     */
    public static int savedSelection;
    public static int[] menuItems;
    public static int menuItemCount;
    /**
     * Positive: frames until a chosen entry acts while it blinks. Negative: steps of the panel
     * close-and-open animation, which counts up to 0.
     */
    public static int menuAnimTimer;
    public static int menuPending;
    /**
     * Frames left in a sideways label slide, and its direction (+1 or -1).
     */
    public static int slideSteps;
    public static int slideDirection;
    /**
     * x positions of the two markers drawn beside the menu label.
     */
    public static int slideX1;
    public static int slideX2;
    public static int blinkFrame;
    private static int[][] menuLayouts;
    /**
     * musicOn is saved in the record store; soundOn is the switch that playSound checks.
     */
    public static boolean musicOn;
    public static boolean soundOn;
    /**
     * Badge image drawn at menu entry 7 until the ad pages have been opened once (adShown, which
     * is saved).
     */
    public static Image newBadge;
    public static boolean adShown;
    public static int blinkCounter;
    /**
     * Scene stack holding the scene, menu row and selection saved by pushState, eight levels deep.
     */
    private static int[] stackState;
    private static int[] stackMenu;
    private static int[] stackIndex;
    private static int stackDepth;
    /**
     * Loader step, 0 to 31, advanced once per frame by updateLoadScreen.
     */
    public static int loadProgress;
    /**
     * True when the loader is loading a level to play; false when it is rebuilding the title
     * screen after exitToMenu.
     */
    public static boolean enterLevelFlag;
    public static boolean pendingFlag;
    public static Hashtable accentMap;
    /**
     * Ad page shown, 0 to adCount-1; page 3 is a text page without an image.
     */
    public static int adIndex;
    public static int adCount;
    public static Image adImage;
    public static Image arrowImage;
    /**
     * Drive the bouncing arrows on the ad screen; scrollPosition moves between -2 and 4.
     */
    public static int scrollTimer;
    public static int scrollDirection;
    public static int scrollPosition;
    /**
     * Leave-confirmation overlay on the ad screen: whether it is open, which option is
     * highlighted, and whether its dark backdrop has already been drawn.
     */
    public static boolean adOverlayOpen;
    public static boolean adSelectYes;
    public static boolean adOverlayDrawn;
    public static String adTitle;
    public static String[] adPropertyKeys;
    public static String[] adUrls;
    /**
     * menuCursor indexes credit and text pages; menuBase is the first string of a text-page set
     * and menuLimit its page count.
     */
    public static int menuCursor;
    public static int menuBase;
    public static int menuLimit;
    /**
     * Title transition. transitionState picks the animation in drawFadeScreen, transitionStep
     * counts its frames, and the two y values are the inner edges of the black bands.
     */
    public static int transitionState;
    public static int transitionStep;
    public static int transitionTopY;
    public static int transitionBottomY;
    private static byte sceneKind;
    /**
     * Frame index from runFrames, read by drawIntroScreen.
     */
    public static int introPhase;
    /**
     * Colours of the eight intro star bands.
     */
    public static int[] colors;
    public static int[] starField;
    /**
     * Key bits from mapKeyCode. keysHeld is written by key events, keysPressed holds the keys new
     * this frame, keysPrevious the set held last frame, and keysReleased the taps to clear after
     * the frame.
     */
    public static int keysPrevious;
    public static int keysPressed;
    public static int keysHeld;
    public static int keysReleased;
    /**
     * Frames during which keyPressed and keyRepeated are ignored.
     */
    public static int inputLockTime;
    /**
     * Double-tap detector: 3 or 5 after one tap on the left or right keys, 4 or 6 after a second
     * tap within 500 ms.
     */
    public static int tapCount;
    public static long lastTapTime;
    /**
     * String tables: the raw bytes and, for each string, the offset just past its end.
     */
    private static byte[][] stringData;
    private static short[][] stringOffsets;
    /**
     * State of the resource file being read: chunk count and start offsets, plus either the cached
     * chunks or the open stream together with the next chunk it can still read.
     */
    public static String currentPath;
    public static int chunkCount;
    public static int chunkIndex;
    public static int[] chunkOffsets;
    public static byte[][] cachedChunks;
    public static InputStream dataStream;
    /**
     * Player MIME types; chunk 0 of "/m" holds one type index per sound.
     */
    public static String[] mimeTypes;
    public static Player[] players;
    /**
     * Sound started last, -1 before any; playSound uses it to protect sounds 0 to 4.
     */
    public static int lastSoundId;
    /**
     * Set by playerUpdate when sound 0 ends; gameLoop then starts it again.
     */
    public static boolean soundDone;

    static {
        // Cheat key sequence checked on the main menu
        keyMasks = new int[] { 262144, 524288, 2, 512, 256, 8, 4, 128, 524288 };
        levelIndex = 0;
        effects = new GameObject[8];
        levelLoaded = new boolean[11];
        loaded = false;
        // Created once when the class loads and reused for every level.
        offscreenImage = Image.createImage(192, 192);
        offscreenGraphics = offscreenImage.getGraphics();
        // Layout of each row: element 0 is a title id (40 means no title), elements 1..length-3
        // are selectable ids, and the last two are the soft-key actions. The low 16 bits are
        // string/action ids and bit 0x20000 hides an entry. setMenu and updateContinueFlag modify
        // these rows in place, so hidden bits persist.
        menuLayouts = new int[][] { { 40, 1, 2, 3, 5, 6, 7, 8, 40, 37 }, { 40, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 36, 37 },
                { 3, 20, 22, 36, 37 }, { 40, 24, 3, 5, 25, 26, 8, 36, 37 }, { 40, 27, 29, 28 }, { 40, 33, 35, 34 },
                { 40, 30, 32, 31 } };
        adShown = false;
        blinkCounter = 0;
        stackState = new int[8];
        stackMenu = new int[8];
        stackIndex = new int[8];
        pendingFlag = false;
        accentMap = new Hashtable();
        accentMap.put("11", "\u00c8");
        accentMap.put("12", "\u00c9");
        accentMap.put("13", "\u00ca");
        accentMap.put("14", "\u00c7");
        accentMap.put("15", "\u00ce");
        accentMap.put("16", "\u00d4");
        accentMap.put("17", "\u00c2");
        accentMap.put("21", "\u00c0");
        accentMap.put("22", "\u00c8");
        accentMap.put("23", "\u00cc");
        accentMap.put("24", "\u00d2");
        accentMap.put("25", "\u00d9");
        accentMap.put("31", "\u00c4");
        accentMap.put("32", "\u00d6");
        accentMap.put("33", "\u00dc");
        accentMap.put("41", "\u00c1");
        accentMap.put("42", "\u00c9");
        accentMap.put("43", "\u00cd");
        accentMap.put("44", "\u00d1");
        accentMap.put("45", "\u00d3");
        accentMap.put("46", "\u00da");
        accentMap.put("47", "\u00dc");
        accentMap.put("51", "\u00c3");
        accentMap.put("52", "\u00c1");
        accentMap.put("53", "\u00c0");
        accentMap.put("54", "\u00c2");
        accentMap.put("55", "\u00c9");
        accentMap.put("56", "\u00ca");
        accentMap.put("57", "\u00cd");
        accentMap.put("58", "\u00d5");
        accentMap.put("59", "\u00d3");
        accentMap.put("60", "\u00d4");
        accentMap.put("61", "\u00da");
        accentMap.put("62", "\u00c7");
        adCount = 4;
        scrollTimer = 0;
        scrollDirection = 1;
        scrollPosition = 1;
        adOverlayOpen = false;
        adSelectYes = true;
        adOverlayDrawn = false;
        // JAD property names, one per ad page; loadAdPages reads them by the same index as adIndex.
        adPropertyKeys = new String[] { "URL-ASP2", "URL-PPTT", "URL-MDPL", "URL-OPERATOR" };
        // One colour per star band; runIntro drops the array when the intro ends.
        colors = new int[] { 3355392, 6697728, 13395456, 16737843, 16777215, 16777215, 16777215, 16777215 };
        // 8 bands times 20 rows times 2 end offsets.
        starField = new int[320];
        // Fifteen tables: 0 and 1 come from "/d2", 3 is the active level's, and 4 to 14 hold one
        // per level from "/l".
        stringData = new byte[15][];
        stringOffsets = new short[15][];
        // Indexed by each sound's type byte from chunk 0 of "/m".
        mimeTypes = new String[] { "audio/x-tone-seq", "audio/midi", "audio/x-wav" };
        // Indexed by sound id. The players are filled from chunks 1..18 of "/m" in loadSounds.
        players = new Player[18];
        // -1, so the first playSound is not blocked by the rule that protects sounds 0 to 4.
        lastSoundId = -1;
        soundDone = false;
    }

    /**
     * Makes the canvas current and starts the game thread. instance must be set first, because the
     * static code reaches the canvas only through it.
     */
    public SpriteRegistry() 
    {
        instance = this;
        Display.getDisplay(MainMidlet.instance).setCurrent(this);
        new Thread(this).start();
    }

    public final void reclaimDisplay() {
        // Only while hidden: setting the canvas again while it is current (the first startApp, right
        // after the constructor) makes MicroEmulator send hideNotify after showNotify, which would
        // leave the game paused for good. isShown() is still false then, as the first show is queued.
        if (paused) {
            Display.getDisplay(MainMidlet.instance).setCurrent(this);    
        }
    }

    /**
     * Runs once per application: loading and the intro block this thread, then gameLoop runs until
     * sceneState becomes 0.
     */
    public final void run() {
        Thread.yield();
        loadGameData();
        runIntro();
        gameLoop();    
    }

    /**
     * Game logic runs here because renderFrame both updates and draws. The game thread calls
     * serviceRepaints, so one frame finishes before the next begins.
     */
    public final void paint(Graphics graphics) {
        // A repaint that arrives while a frame is still being drawn is dropped.
        if (painting) return;
        painting = true;
        // The first frame after the canvas is shown again redraws everything, and during play it
        // switches to the pause menu.
        if (needsRedraw) {
            sceneFrame = 0;
            dirtyFlags = -1;
            switch (sceneState) {
                case 8 :
                    // Pauses automatically only when no message screen is up and the player is
                    // alive (playerState 0).
                    if (playerState == 0 && menuAction < 0) {
                        pushState();
                        sceneState = 9;
                        setMenu(3, 1);
                        // -1 so that the pre-increment in updatePauseMenu reaches 0 and draws the
                        // full backdrop.
                        sceneFrame = -1;
                    } 
                    break;
                case 9 :
                    sceneFrame = -1;
                    break;
                case 13 :
                    // Returning to the ad screen reopens the leave-confirmation overlay.
                    adOverlayOpen = true;
            }
            needsRedraw = false;
        } 
        renderFrame(graphics);
        // needsRedraw was cleared before rendering, so it is true here only if showNotify or
        // resetView ran during this frame. The screen is then blanked, and the next frame redraws
        // everything.
        if (needsRedraw) {
            graphics.setColor(0xffffff);
            graphics.fillRect(0, 0, 176, 208);
        } 
        painting = false;
    }

    /**
     * Forces a full redraw on the next frame and stops any sound.
     */
    public final void resetView() {
        needsRedraw = true;
        stopSounds();
    }

    /**
     * Stops sound, collects garbage, and takes the canvas off screen by making no displayable
     * current.
     */
    public static void releaseDisplay() {
        stopSounds();
        System.gc();
        Display.getDisplay(MainMidlet.instance).setCurrent(null);
    }

    /**
     * Stops sound; the run loops skip frames until showNotify.
     */
    public final void hideNotify() {
        paused = true;
        stopSounds();
    }

    public final void showNotify() {
        // Clears key state and ignores keys for 5 frames, so the key used to return does not act
        // in the game.
        setBusyTime(5);
        paused = false;
        needsRedraw = true;
    }

    /**
     * Reads "/d1" in cached mode. Chunks 0, 1, 7 and 2 are compressed sprite images (intro,
     * background, logo, font), and chunks 3 to 6 are raw tables. Any exception is swallowed,
     * leaving later fields null.
     */
    private static void loadGameData() {
        try {
            Sprite.pixelBuffer[0] = 0;
            GameObject.backgroundSprite = null;
            System.gc();
            loadResource("/d1", true);
            Sprite.charMap = readChunk(3, false, false);
            levelTable = readChunk(4, false, false);
            animTable = readChunk(5, false, false);
            spriteTable = readChunk(6, false, false);
            introSprite = new Sprite();
            introSprite.load(readChunk(0, true, false), 0);
            backgroundSprite = new Sprite();
            backgroundSprite.load(readChunk(1, true, false), 0);
            logoSprite = new Sprite();
            logoSprite.load(readChunk(7, true, false), 0);
            fontSprite = new Sprite();
            fontSprite.load(readChunk(2, true, false), 0);
            fontSprite.computeLineSpacing();
            // Drops the cached chunks, so only the parsed results stay in memory.
            closeResource();
        }
        catch (Exception ex) { /* Ignore */ }
    }

    /**
     * Paces the intro screens. Each step paints one frame, then waits until frameMs have passed
     * since the step began. introPhase runs from -1 to frames-1, so frames+1 frames are drawn;
     * paused time adds no frames. For example, runFrames(168, 20) paints 169 frames, about 3.4
     * seconds.
     */
    private static void runFrames(int frames, int frameMs) {
        long startTime = System.currentTimeMillis();
        introPhase = -1;
        while (introPhase < frames) {
            Thread.yield();
            if (paused) continue;
            repaintNow();
            introPhase++;
            long elapsed;
            // The elapsed >= 0 test ends the wait if the clock goes backwards.
            do Thread.yield(); while ((elapsed = System.currentTimeMillis() - startTime) < frameMs && elapsed >= 0);
            startTime = System.currentTimeMillis();
        }
    }

    /**
     * Intro order: the animated logo, then three credit pages (menuCursor 0 to 2), with world data
     * loaded while page 1 stays on screen, then initGame and the first menu. Intro-only data (the
     * background sprite, colours and star field) is released at the end.
     */
    private static void runIntro() {
        sceneState = 1;
        runFrames(168, 20);
        sceneState = 2;
        menuCursor = 0;
        runFrames(10, 100);
        menuCursor = 1;
        runFrames(13, 100);
        // No frame is painted while this runs, so credit page 1 stays visible during the load.
        loadWorldData();
        menuCursor = 2;
        runFrames(30, 50);
        initGame();
        sceneFrame = 0;
        sceneKind = 0;
        sceneState = 5;
        transitionState = 0;
        // Layout 5 is the first menu shown. Its items 34 and 35 set soundOn and then start the
        // full asset load through exitToMenu.
        setMenu(5, 1);
        backgroundSprite = null;
        colors = null;
        starField = null;
    }

    /**
     * "/d2" chunk 0 holds 181 little-endian shorts for GameObject.angleTable, and chunks 1 to 4
     * are the data and offset pairs of string tables 0 and 1, each freed once parsed. The sounds
     * are then built from "/m".
     */
    private static void loadWorldData() {
        loadResource("/d2", true);
        GameObject.angleTable = new short[181];
        byte[] angleBytes = readChunk(0, false, false);
        for (int i = 0; i < 181; i++) {
            // Element i is read from bytes 2i and 2i+1.
            GameObject.angleTable[i] = readShortLE(angleBytes, i << 1);
        } 
        setStringTable(0, readChunk(1, false, false), readChunk(2, false, false));
        releaseChunk(1);
        releaseChunk(2);
        setStringTable(1, readChunk(3, false, false), readChunk(4, false, false));
        releaseChunk(3);
        releaseChunk(4);
        closeResource();
        loadResource("/m", true);
        loadSounds();
        closeResource();
        System.gc();
    }

    /**
     * Called by the loader with levels 0 to 11, in order, on successive frames. 0 allocates the
     * per-level arrays and opens "/l" in streamed mode; 1 to 11 read level level-1; 11 also closes
     * the file and frees the decompression buffers. Because "/l" is streamed, the levels must be
     * read in increasing order, and the loader's step order provides that.
     */
    private static void loadLevel(int level) {
        if (level == 0) {
            levelIndex = 0;
            tileIndices = new byte[11][];
            tileImageIds = new byte[11][];
            tileFlags = new byte[11][];
            tileMapping = new short[11][];
            tileAttributes = new short[11][];
            mapWidths = new int[11];
            mapHeights = new int[11];
            entityData = new byte[11][];
            scriptData = new byte[11][];
            loadResource("/l", false);
        } 
        if (level > 0 && level <= 11) {
            levelIndex = level - 1;
            levelLoaded[levelIndex] = false;
            loadLevelMaps();
        } 
        if (level == 11) {
            closeResource();
            Sprite.inputData = null;
            Sprite.outputBuffer = null;
            System.gc();
        } 
    }

    /**
     * One-time game setup after the intro: reads saved settings, records the MIDlet version for
     * the about page, and allocates the fixed-size object, recycled-id and undo arrays.
     */
    private static void initGame() {
        syncSettings(false);
        appVersion = MainMidlet.instance.getAppProperty("MIDlet-Version");
        backgroundObjects = new GameObject[64];
        objects = new GameObject[200];
        movers = new GameObject[200];
        enemies = new GameObject[200];
        recycledIds = new int[200];
        savedRecycledIds = new int[200];
        tileUndoStack = new short[32];
        tileUndoTop = -1;
        // -1 means no level's tiles are in use, so the first resetLevelState frees nothing that
        // matters and the loader runs all level events.
        currentLevel = -1;
        resetMenuStack();
        levelIndex = 0;
        resetLevelState();
        System.gc();
    }

    /**
     * Main loop. Each pass paints one frame synchronously, then waits until 83 ms have passed
     * since painting began, which gives at most about 12 frames per second. The wait is skipped
     * while a full redraw is pending. When sceneState becomes 0, settings are saved and the MIDlet
     * is destroyed.
     */
    private static void gameLoop() {
        while (sceneState != 0) {
            Thread.yield();
            if (paused) continue;
            // playerUpdate sets soundDone when sound 0 ends; restarting it here makes it loop.
            if (soundDone) {
                playSound(0);
                soundDone = false;
            }
            // One frame of input lock ends per pass.
            if (inputLockTime > 0) {
                inputLockTime--;
            }
            long startTime = System.currentTimeMillis();
            repaintNow();
            if (!instance.needsRedraw) {
                long elapsed;
                do Thread.yield(); while ((elapsed = System.currentTimeMillis() - startTime) < 83 && elapsed >= 0);
            } 
            // Below 10 KB of free heap, collects garbage and sleeps 10 ms to give the collector
            // time.
            if (Runtime.getRuntime().freeMemory() < 10240) {
                try {
                    System.gc();
                    Thread.sleep(10);
                }
                catch (Exception ex) {}
            } 
        }
        syncSettings(true);
        MainMidlet.instance.destroyApp(true);
    }

    /**
     * Paints one frame at once instead of waiting for the system to schedule it.
     */
    private static void repaintNow() {
        instance.repaint();
        instance.serviceRepaints();
    }

    private static void renderFrame(Graphics canvasGraphics) {
        // Edge detection: a key held now but not last frame counts as pressed for exactly one
        // frame. With keysPrevious 0 and keysHeld 0x20, keysPressed is 0x20, and on the next
        // frame, still held, it is 0.
        keysPressed = ~keysPrevious & keysHeld;
        keysPrevious = keysHeld;
        // gfx is only valid during renderFrame and is cleared at the end, so drawing helpers must
        // not be called from outside a frame.
        gfx = canvasGraphics;
        clipView(0, 0, 176, 208);
        switch (sceneState) {
            case 1: 
                drawIntroScreen();
                break;
            case 2: 
                drawCreditsScreen();
                break;
            case 4: 
                drawFadeScreen();
                break;
            case 5: 
                if (!adShown && newBadge == null) { try { newBadge = Image.createImage("/new.png"); } catch (Exception ex) { System.out.println("" + ex); } } updateMenu();
                break;
            case 6: 
                updateLoadScreen();
                break;
            case 7: 
                updateLevelCard();
                break;
            case 8: 
                updateGameplay();
                break;
            case 9: 
                updatePauseMenu();
                break;
            case 11: 
                updateTextScreen();
                break;
            case 13: 
                updateAdScreen();
        } 
        // keyReleased keeps a key in keysHeld when no frame has seen it yet, so a short tap still
        // counts once. After that frame, every held key is cleared.
        if (keysReleased != 0) {
            keysHeld = 0;
        } 
        keysReleased = 0;
        gfx = null;
    }

    /**
     * rightKey is drawn in the bottom-right corner and leftKey in the bottom-left, as
     * string-table-0 labels; 40 means no label. 39 on the left shows string 38, and 38 or 36 on
     * the right shows string 39.
     */
    private static void drawButtonHints(Graphics g, int rightKey, int leftKey) {
        fontSprite.currentPalette = 0;
        if (leftKey == 39) leftKey = 38;                
        if (rightKey == 38 || rightKey == 36) rightKey = 39;
        if (rightKey != 40) fontSprite.drawText(g, getString(0, rightKey), 174, 206, 40);
        if (leftKey != 40) fontSprite.drawText(g, getString(0, leftKey), 2, 206, 36);
    }

    /**
     * Returns the first object whose typeId equals the argument, searching objects in list order,
     * or null if none matches. The spawn-order id field is not compared.
     */
    public static GameObject findObjectById(int id) {
        for (int i = 0; i < objectCount; i++) {
            if (objects[i].typeId == id) {
                return objects[i];
            }
        } 
        return null;
    }

    /**
     * While entityIndex is non-negative (only inside spawnEntities), objects get ids 1, 2, 3... in
     * file order. The same level therefore always yields the same ids, which is what lets
     * checkpoint data and recycled ids match after a reload. Objects made at other times get id
     * -1.
     */
    public static void addObject(GameObject obj) {
        // Outside spawnEntities, entityIndex is -1, so the object gets id -1 and can never be
        // recorded as recycled.
        if (entityIndex >= 0) {
            obj.id = ++entityIndex;
            // Objects removed before the checkpoint are not spawned again
            for (int i = 0; i < savedRecycledCount; i++) {
                if (obj.id == savedRecycledIds[i]) {
                    return;
                }
            } 
        } else {
            obj.id = -1;
        } 
        // Layer 0 goes to backgroundObjects and anything else to objects. An object arriving when
        // its list is full is not stored, although it has already taken an id.
        if (obj.layer == 0) {
            if (backgroundCount < 64) {
                backgroundObjects[backgroundCount] = obj;        
                backgroundCount++;
            } 
        } else if (objectCount < 200) {
            objects[objectCount] = obj;
            objectCount++;
            // Type bit 0x80000 adds the object to movers, and a type of exactly 0x800019 adds it
            // to enemies.
            if ((obj.type & 0x80000) != 0) {
                movers[moverCount] = obj;
                moverCount++;
            } else if (obj.type == 0x800019) {
                enemies[enemyCount] = obj;
                enemyCount++;
            } 
        } 
    }

    /**
     * Marks an object for removal with flag 0x1000; updateObjectsStep drops it from objects on its
     * next compaction. Objects with a spawn id are recorded in recycledIds, so that a respawn from
     * the checkpoint does not create them again. The player and the boss are never recorded, and
     * null is ignored.
     */
    public static void removeObject(GameObject obj) {
        if (obj == null) return;
        if (obj.id != -1 && recycledCount < recycledIds.length && obj != player && obj != GameObject.boss) {
            recycledIds[recycledCount++] = obj.id;
        } 
        if ((obj.type & 0x80000) != 0) {
            for (int i = 0; i < moverCount; i++) {
                if (movers[i] == obj) {
                    // The last mover fills the gap, so no shifting is needed.
                    movers[i] = movers[moverCount - 1];
                    movers[moverCount - 1] = null;
                    moverCount--;
                    break;
                } 
            } 
            // Objects flagged 0x8000 count toward remainingEnemies. When the count reaches 0 and a
            // next-level script is set, updateGameplay starts that script 13 frames later.
            if ((obj.flags & 0x8000) != 0) {
                GameObject.remainingEnemies--;
                if (GameObject.remainingEnemies <= 0 && nextLevelTrigger >= 0) {
                    nextLevelCountdown = 13;
                } 
            } 
        } 
        obj.flags |= 0x1000;
    }

    /**
     * Runs level setup stages selected by bits, in this order: 1 forgets the checkpoint and clears
     * objects, 2 spawns all entities, 8 starts play, 0x10 spawns only title entities, and 0x20
     * starts the title transition. handleFlags(11) is therefore a full restart of the level.
     */
    private static void handleFlags(int flagBits) {
        if ((flagBits & 1) != 0) {
            resetLevelFlags();
            clearObjects();
        } 
        if ((flagBits & 2) != 0) {
            spawnEntities(false);
            GameObject.flipWide = currentLevel != 1;
        } 
        if ((flagBits & 8) != 0) {
            lastTileY = -1;
            lastTileX = -1;
            sceneState = 8;
            // Restores every cell changed through setTile since the level was entered, so a retry
            // sees the original map.
            undoTileChanges();
            // Worlds 0 and 2 play sound 1 and world 1 plays sound 2; other worlds play nothing.
            if (worldIndex != 0 && worldIndex != 2) {
                if (worldIndex == 1) {
                    playSound(2);
                } 
            } else {
                playSound(1);
            } 
            // The level-entry script runs only when not resuming at a checkpoint.
            if (!checkpointSet) {
                startScript(1, false);
            } 
            setBusyTime(10);
        } 
        if ((flagBits & 0x10) != 0) {
            spawnEntities(true);
        } 
        if ((flagBits & 0x20) != 0) {
            // The first call passes false, which gives the long closing-then-opening transition;
            // later calls pass true and only open.
            startGame(loaded);
            loaded = true;
            playSound(0);
            setBusyTime(10);
        } 
    }

    /**
     * Frees state of the previous level before a load. Tile images and snow are dropped only when
     * a different level is coming, and the checkpoint is forgotten only when it belongs to another
     * level. Setting currentLevel to -1 makes the loader run its level events; when the same level
     * reloads they are skipped.
     */
    private static void resetLevelState() {
        scrollX = 0;
        scrollY = 0;
        targetCamX = 0;
        targetCamY = 0;
        if (loaded) {
            sprites[1].currentPalette = 0;
        } 
        if (currentLevel != targetLevel) {
            tileUndoTop = -1;
            tileImages = null;
            snowX = null;
            snowY = null;
            snowSpeed = null;
            snowSize = null;
            System.gc();
            currentLevel = -1;
        } 
        if (loadedLevel != targetLevel) {
            resetLevelFlags();
        } 
        if (sprites[28] != null) {
            sprites[28].cachedImages = null;
        } 
        clearObjects();
        System.gc();
    }

    /**
     * Drops every reference to game objects, including the static ones in GameObject, so the
     * collector can reclaim them, then resets the per-life counters.
     */
    private static void clearObjects() {
        player = null;
        GameObject.backgroundSprite = null;
        GameObject.grounded = null;
        GameObject.secondary = null;
        GameObject.heldObject = null;
        GameObject.boss = null;
        GameObject.hero = null;
        GameObject.shadow = null;
        GameObject.marker = null;
        GameObject.anchor = null;
        GameObject.pool = null;
        for (int i = 0; i < 64; i++) {
            backgroundObjects[i] = null;
        } 
        backgroundCount = 0;
        for (int i = 0; i < 200; i++) {
            objects[i] = null;
        } 
        objectCount = 0;
        for (int i = 0; i < 200; i++) {
            movers[i] = null;
        } 
        moverCount = 0;
        for (int i = 0; i < 200; i++) {
            enemies[i] = null;
        } 
        enemyCount = 0;
        resetCounters();
        System.gc();
    }

    /**
     * Per-life reset of HUD caches, camera bars, gauges, mission and message state. Setting the
     * last bar values to -1 makes the first HUD frame draw the bars without flashing.
     */
    private static void resetCounters() {
        GameObject.remainingEnemies = 0;
        GameObject.bonusCounter = 0;
        playerState = 0;
        lastTileX = -1;
        lastTileY = -1;
        lastPixelX = -1;
        lastPixelY = -1;
        dirtyFlags = -1;
        barLeft = 0;
        barLeftVelocity = 0;
        barTop = 0;
        barTopVelocity = 0;
        shakeCount = 0;
        missionType = -1;
        nextLevelTrigger = -1;
        nextLevelCountdown = -1;
        menuAction = -1;
        iconId = -1;
        aimCounter = -1;
        selectedItem = -1;
        selectedSubItem = -1;
        cutsceneFlag = false;
        snowActive = true;
        lastHealthValue = -1;
        healthFlash = 0;
        lastSecondValue = -1;
        secondFlash = 0;
        lastThirdValue = -1;
        thirdFlash = 0;
        // Ends any running cutscene; it returns at once if none is running.
        stopScript();
    }

    /**
     * Spawns the current level's entities. Each record is a count byte, then that many
     * little-endian signed shorts: type id, x, y, then extras. The count must be at most 17 to fit
     * in fields. With titleOnly set, only type flags 0x400015 are spawned.
     */
    private static void spawnEntities(boolean titleOnly) {
        // Turns on spawn-order numbering in addObject, so the first object gets id 1.
        entityIndex = 0;
        int index = 0;
        byte[] data;
        // A level without an entity chunk spawns nothing.
        if ((data = entityData[currentLevel]) == null) return;
        int[] fields = new int[17];
        int[] fieldsExtra = new int[14];
        while (index < data.length) {
            for (int i = 0; i < 17; i++) {
                fields[i] = 0;
            } 
            // Fields beyond the count stay 0 because the array was cleared above.
            int count = data[index++] & 0xFF;
            for (int i = 0; i < count; i++) {
                // Each field is a signed little-endian 16-bit value; for example, the bytes 0x10
                // and 0xFF give -240.
                fields[i] = (short)((data[index++] & 0xFF) + ((data[index++] & 0xFF) << 8));
            } 
            int typeId = fields[0];
            int posX = (fields[1] * 1) / 1;
            int posY = (fields[2] * 1) / 1;
            for (int i = 0; i < 14; i++) {
                fieldsExtra[i] = fields[i + 3];
            } 
            int k;
            // Linear search over the 37 four-byte entries of animTable (148 bytes) for one whose
            // first byte equals the type id; records with unknown types are skipped.
            for (k = 0; k < 148 && typeId != (animTable[k] & 0xFF); k += 4)
                ;
            if (k < 148) {
                // The low three bytes, read little-endian; the low byte is therefore the type id
                // matched above.
                int typeFlags = readIntLE(animTable, k) & 0xFFFFFF;
                byte animByte = animTable[k + 3];
                if (titleOnly && typeFlags != 0x400015) continue;
                if ((typeFlags & 0x20000) != 0) {
                    // The first player record fixes the spawn point, unless setSpawn has already
                    // stored a checkpoint.
                    if (spawnX == -1 && spawnY == -1) {
                        spawnX = posX << 8;
                        spawnY = posY << 8;
                        flipX = fieldsExtra[0] != 0;
                    } 
                    player = new GameObject(typeFlags, animByte, 0, 0, null);
                    // Positions are 8.8 fixed point, so pixel coordinates are shifted left by 8.
                    player.setPosition(spawnX, spawnY, flipX);
                    updateCamera();
                    // The camera jumps straight to the player instead of easing in from the old
                    // view.
                    scrollX = targetCamX;
                    scrollY = targetCamY;
                    // -1 forces updateTrail to rebuild the whole offscreen cache around the new
                    // view.
                    lastTileX = -1;
                    lastTileY = -1;
                } else {
                    if (typeFlags == 0x50003) {
                        // Placed 16 pixels to the right of the spawn point when flipX is set, and
                        // 16 pixels to the left otherwise.
                        posX = (spawnX >> 8) - (flipX ? -16 : 16);
                        posY = spawnY >> 8;
                    } 
                    new GameObject(typeFlags, animByte, posX, posY, fieldsExtra);
                }
            }
        } 
        // Objects created from now on, for example during play, get id -1.
        entityIndex = -1;
        GameObject.setShakeRate(worldIndex == 2 ? 256 : 5);
        // Must come after spawning, because it matches spawned ids against the checkpoint
        // snapshot.
        restoreObjects();
        // The command stored with the checkpoint is replayed with argument 1, so the level state
        // it set up is restored after a respawn.
        if (savedEvent != 0 && !titleOnly) {
            processCommand(savedEvent, 1);
        } 
        System.gc();
    }

    /**
     * Table layout: the count is in byte 2, and little-endian shorts start at byte 3. Bytes 0 and
     * 1 are not read here (for the sizes chunk they hold the map width and height). For example,
     * {w, h, 2, 5, 0, 1, 1} gives {5, 257}.
     */
    private static short[] parseShortTable(byte[] data) {
        if (data == null) return null;
        short[] table = new short[data[2] & 0xFF];
        int offset = 3;
        for (int i = 0; i < table.length; i++) {
            table[i] = (short)((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
        } 
        return table;
    }

    /**
     * levelTable holds, per level, a world byte, a length byte n, then n more bytes. For example,
     * with {0, 1, x, 2, 0} level 0 starts at offset 0, level 1 at offset 3, and level 1's world is
     * 2.
     */
    private static void readWorldIndex() {
        int offset = 0;
        int level = 0;
        while (level++ < currentLevel) {
            offset += 2 + levelTable[offset + 1];
        } 
        worldIndex = levelTable[offset];
    }

    /**
     * Each level uses nine consecutive chunks of "/l", read in increasing order as the stream
     * requires: 0 tile-mapping table, 1 sizes and attribute table, 2 overlay indices, 3 image ids,
     * 4 flags, 5 entities, 6 script, then 7 and 8 the string data and offsets. Levels 9 and 10
     * have no mapping or overlay data, so the stream simply skips past chunk 2.
     */
    private static void loadLevelMaps() {
        new StringBuffer().append("Level Load Maps myIndex: ").append(levelIndex).toString();
        int baseIndex = levelIndex * 9;
        byte[] header = readChunk(0 + baseIndex, false, false);
        byte[] sizes = readChunk(1 + baseIndex, false, false);
        if (levelIndex < 9) {
            // Decompressed chunks are copied out to their exact size, so each level owns its own
            // array.
            tileIndices[levelIndex] = readChunk(2 + baseIndex, true, true);
        } 
        tileImageIds[levelIndex] = readChunk(3 + baseIndex, true, true);
        tileFlags[levelIndex] = readChunk(4 + baseIndex, true, true);
        // Width and height in cells, read unsigned.
        mapWidths[levelIndex] = sizes[0] & 0xFF;
        mapHeights[levelIndex] = sizes[1] & 0xFF;
        if (levelIndex < 9) {
            tileMapping[levelIndex] = parseShortTable(header);
        } 
        tileAttributes[levelIndex] = parseShortTable(sizes);
        System.gc();
        new StringBuffer().append("Level Load Maps myIndex: ").append(levelIndex).toString();
        entityData[levelIndex] = readChunk(5 + baseIndex, true, true);
        new StringBuffer().append("entities [").append(levelIndex).append("] length :").append(entityData[levelIndex].length).toString();
        scriptData[levelIndex] = readChunk(6 + baseIndex, true, true);
        new StringBuffer().append("tasks [").append(levelIndex).append("] length :").append(scriptData[levelIndex].length).toString();
        // Level strings go to table 4 + levelIndex; loader event 26 later copies the entry of the
        // current level into table 3.
        setStringTable(3 + levelIndex + 1, readChunk(7 + baseIndex, false, false), readChunk(8 + baseIndex, false, false));
        scrollX = 0;
        scrollY = 0;
    }

    /**
     * Asset steps 0 to 10 (loadProgress 3 to 13). Steps 0 to 5 each build five sprites from "/s";
     * steps 6 to 8 cache two sprites and load the four tile sheets; later steps load nothing. Any
     * exception ends the step quietly.
     */
    private static void loadStep(int step) {
        new StringBuffer().append("STEP : ").append(step).toString();
        try {
            if (step < 6) {
                if (step == 0) {
                    // "/s" is opened in cached mode at step 0 and stays open until step 5 closes
                    // it, so it is read from storage only once.
                    loadResource("/s", true);
                } 
                // Each sprite has a four-byte entry in spriteTable, 20 bytes per step: byte 1 is
                // its image chunk, and byte 2 its palette count.
                int spriteIndex = step * 5;
                int tableOffset = 20 * step;
                while (spriteIndex < 5 * (step + 1)) {
                    sprites[spriteIndex] = new Sprite();
                    sprites[spriteIndex].load(readChunk(spriteTable[tableOffset + 1], true, false), 0);
                    // Sprites with palettes get palette 0 from their own data and palettes 1
                    // onward from further chunks.
                    if (spriteTable[tableOffset + 2] > 0) {
                        sprites[spriteIndex].loadRemap(0, null);
                        for (int j = 1; j < spriteTable[tableOffset + 2]; j++) {
                            byte[] remap = readChunk(spriteTable[tableOffset + 2 - 1] + j, false, false);
                            sprites[spriteIndex].loadRemap(j, remap);
                        } 
                    } 
                    // The image chunk is dropped from the cache once the sprite is built.
                    releaseChunk(spriteTable[tableOffset + 1]);
                    spriteIndex++;
                    tableOffset += 4;
                } 
                if (step == 5) {
                    closeResource();
                } 
            } 
            if (step >= 6) {
                // Sprites 0 and 7 are pre-rendered into cached frames, then their raw data is
                // dropped to save memory.
                if (step == 6) {
                    sprites[13].paletteData[0][0] = 32767;
                    sprites[0].cacheFrames(0, 0, -1, -1);
                    sprites[0].pixels = null;
                    sprites[0].frameOffsets = null;
                    sprites[0].paletteData = null;
                    sprites[7].cacheFrames(0, 0, -1, -1);
                    sprites[7].pixels = null;
                    sprites[7].frameOffsets = null;
                    sprites[7].paletteData = null;
                } 
                if (step == 6) {
                    loadResource("/t0", true);
                    tileSprites[0] = new Sprite();
                    tileSprites[0].load(readChunk(0, false, false), 0);
                    closeResource();
                } 
                if (step == 7) {
                    loadResource("/t1", true);
                    tileSprites[1] = new Sprite();
                    tileSprites[1].load(readChunk(0, false, false), 0);
                    closeResource();
                } 
                if (step == 7) {
                    loadResource("/t2", true);
                    tileSprites[2] = new Sprite();
                    tileSprites[2].load(readChunk(0, false, false), 0);
                    closeResource();
                } 
                if (step == 8) {
                    loadResource("/ts", true);
                    tileSprites[3] = new Sprite();
                    tileSprites[3].load(readChunk(0, false, false), 0);
                    closeResource();
                } 
            } 
        }
        catch (Exception ex) { /* Ignore */ }
    }

    /**
     * Loader events 26 to 29, run in order on successive frames: 26 makes eventIndex the current
     * level, 27 reads its world, 28 builds tile images for that world, and 29 builds overlay
     * images or the mini map.
     */
    private static void handleEvent(int eventIndex, int eventType) {
        switch (eventType) {
            case 26 : 
                currentLevel = eventIndex;
                // Table 3 is the slot getString(3, ...) reads, so level strings are switched
                // without copying their bytes.
                stringData[3] = stringData[3 + currentLevel + 1];
                stringOffsets[3] = stringOffsets[3 + currentLevel + 1];
                scrollX = 0;
                scrollY = 0;
                mapWidth = mapWidths[currentLevel];
                mapHeight = mapHeights[currentLevel];
                return;
            case 27 : 
                readWorldIndex();
                return;
            case 28 : 
                try {
                    tileImages = null;
                    System.gc();
                    Thread.sleep(10);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
                // The path is passed to loadImages, which only compares it with "/ts"; no file is
                // opened.
                String path = new StringBuffer().append("/t").append(worldIndex).toString();
                followCamera = worldIndex != 1;
                tileImages = loadImages(path, tileAttributes[currentLevel], 0);
                return;
            case 29 : 
                if (levelLoaded[currentLevel]) {
                    renderMiniMap(currentLevel == 2 ? 1 : 0);
                } else {
                    try {
                        overlayImages = null;
                        System.gc();
                        Thread.sleep(10);
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    if (currentLevel < 9) {
                        // Levels 9 and 10 have no mapping table and get no overlay images.
                        overlayImages = loadImages("/ts", tileMapping[currentLevel], currentLevel == 2 ? 1 : 0);
                    } 
                } 
                break;
        } 
    }

    /**
     * Draws the current level's 11 by 11 overlay cells into miniMapGraphics, 16 pixels each.
     * tileIndices is row-major with width 11, and each index is translated through tileMapping to
     * a frame of the "/ts" sheet.
     */
    private static void renderMiniMap(int palette) {
        Sprite sprite;
        (sprite = tileSprites[3]).currentPalette = palette;
        clipGraphics(miniMapGraphics, 0, 0, 192, 192);
        for (int i = 0; i < 11; i++) {
            for (int j = 0; j < 11; j++) {
                int tileIndex = tileIndices[currentLevel][i + j * 11] & 0xFF;
                sprite.drawFrameImage(miniMapGraphics, tileMapping[currentLevel][tileIndex], i * 16, j * 16, 0);
            } 
        } 
        System.gc();
    }

    /**
     * Sets bit 0 of every cell in a w by h rectangle starting at cell (x, y). There are no bounds
     * checks, so callers must stay inside the map.
     */
    public static void revealTiles(int x, int y, int w, int h) {
        for (int row = 0; row < h; row++) {
            int index = x + (y + row) * mapWidth;
            int col = 0;
            while (col < w) {
                tileFlags[currentLevel][index] |= 1;
                col++;
                index++;
            } 
        } 
    }

    /**
     * Builds one Image per entry of tiles from the chosen sheet using the given palette; negative
     * entries leave a null slot. If an exception occurs, the array keeps the images built so far,
     * or is null if it was never allocated.
     */
    private static Image[] loadImages(String path, short[] tiles, int palette) {
        Image[] images = null;
        try {
            Sprite sprite;
            if (path == "/ts") {
                sprite = tileSprites[3];
            } else {
                sprite = tileSprites[worldIndex];
            } 
            images = new Image[tiles.length];
            sprite.currentPalette = palette;
            for (int i = 0; i < tiles.length; i++) {
                if (tiles[i] >= 0) {
                    images[i] = sprite.buildImage(tiles[i]);
                } 
            } 
        }
        catch (Exception ex) { /* Ignore */ }
        System.gc();
        return images;
    }

    /**
     * Returns bits 1 to 3 of a cell's flags, or -1 outside the map. For example, flags 0x0B give
     * (0x0B & 0xF) >> 1 = 5.
     */
    public static int getTileAt(int x, int y) {
        if (x >= 0 && x < mapWidth && y >= 0 && y < mapHeight) {
            int index = x + y * mapWidth;
            return (tileFlags[currentLevel][index] & 0xF) >> 1;
        } 
        return -1;
    }

    /**
     * Writes value into bits 1 to 3 as given, so it must already be shifted left by one: setTile
     * with 4 reads back as 2 from getTileAt. The old flags and the index are pushed first, so
     * undoTileChanges can restore them; the stack holds 16 changes.
     */
    public static void setTile(int x, int y, int value) {
        int index = x + y * mapWidth;
        tileUndoStack[++tileUndoTop] = tileFlags[currentLevel][index];
        tileUndoStack[++tileUndoTop] = (short)index;
        tileFlags[currentLevel][index] &= 0xF1;
        tileFlags[currentLevel][index] |= value;
    }

    /**
     * Pops index first, then the flags, the reverse of setTile's push order; later changes are
     * undone first.
     */
    private static void undoTileChanges() {
        while (tileUndoTop >= 0) {
            short index = tileUndoStack[tileUndoTop--];
            // The pushed value came from a byte, so casting it back restores the exact flags.
            tileFlags[currentLevel][index] = (byte)tileUndoStack[tileUndoTop--];
        } 
    }

    /**
     * Dispatches a numbered command with one argument; cutscene opcode 43 and the checkpoint event
     * replay use it. 1 to 3 set the caption, 100 to 199 reach every object with that typeId, and
     * the 200s control missions, sounds, scripts, camera and level end.
     */
    public static void processCommand(int command, int value) {
        if (command == 1) {
            hintId = value;
            dirtyFlags |= 2;
        } else if (command == 2) {
            hintTimer = value;
        } else if (command == 3) {
            pendingHint = value;
            dirtyFlags |= 2;
        } else if (command >= 100 && command <= 199) {
            for (int i = 0; i < objectCount; i++) {
                if (objects[i].typeId == command) {
                    objects[i].setValue(value);
                } 
            } 
        } else if (command == 250) {
            playSound(value);
        } else if (command == 249) {
            // 100 applies lethal damage, 0 asks for the default death message, and any other value
            // opens message type 1 with string value.
            if (value == 100) {
                player.applyDamage(1000, 1);
            } else if (value == 0) {
                playerState = 1;
            } else {
                playerState = 2;
                startMenu(1, value);
            } 
        } else if (command == 248) {
            // Starts the death message only if the player is alive by state but out of energy.
            if (playerState == 0 && player != null && player.energy <= 0) {
                playerState = 1;
            } 
        } else if (command == 251) {
            startScript(value, false);
        } else if (command == 255) {
            finishLevel(value);
        } else if (command == 253) {
            setShake(value);
        } else if (command == 254) {
            if (value == 1) {
                updateCamera();
            } 
            cutsceneFlag = value == 1;
        } else if (command == 200) {
            missionType = value;
            GameObject.remainingEnemies = 0;
            // Mission 4 starts the countdown gauge: setWeaponMode(3, ...) sets aimAngle to 300,
            // shown as 00:30.
            if (missionType == 4) {
                setWeaponMode(3, 4);
            } 
        } else if (command == 201) {
            if (missionType == 1 || missionType == 2 || missionType == 3) {
                GameObject.boss.mode = 4;
            } 
            missionType = -1;
            aimCounter = -1;
        } else if (command == 203) {
            startMenu(2, value);
        } else if (command == 204) {
            // 255 cancels any pending next-level script; any other value becomes the script that
            // starts once tracked enemies are gone, counted from zero.
            if (value == 255) {
                nextLevelCountdown = -1;
                nextLevelTrigger = -1;
            } else {
                GameObject.remainingEnemies = 0;
                nextLevelTrigger = value;
            } 
        } else if (command == 205) {
            // Shows item 2's caption, starts the swing gauge, and forces the player into mode 13
            // with animation 56.
            setSelectedItem(2, -1);
            setWeaponMode(1, 6);
            player.mode = 13;
            player.subMode = 4;
            player.animParam = 20;
            player.setAnim(56);
        } else if (command == 230) {
            snowActive = value == 1;
        } else if (command == 232) {
            removeObject(GameObject.heldObject);
            GameObject.heldObject = null;
        } 
    }

    /**
     * 255 ends the game: it shows string 18 of table 1, hides Continue by setting unlockLevel to
     * -2, then returns to the menu. Any other value is the next level: after levels 2 and 4
     * loading starts at once, while other levels first show the completion message (type 5), which
     * starts loading when dismissed.
     */
    private static void finishLevel(int nextLevel) {
        if (nextLevel == 255) {
            startMenu(3, 18);
            unlockLevel = -2;
            playSound(4);
        } else {
            if (currentLevel == 2 || currentLevel == 4) {
                sceneState = 6;
                loadProgress = 0;
                sceneFrame = 0;
                enterLevelFlag = true;
            } else {
                startMenu(5, currentLevel);
                playSound(3);
            } 
            targetLevel = nextLevel;
            // -1 so the checkpoint of the finished level is not applied to the next one.
            loadedLevel = -1;
            if (maxLevel < nextLevel) {
                maxLevel = nextLevel;
            } 
        } 
        // Progress (maxLevel, unlockLevel) is saved at once.
        syncSettings(true);
    }

    /**
     * Steps the objects that are active and not yet removed, then compacts the list in place. The
     * order of surviving objects is kept, which keeps the draw order stable.
     */
    private static void updateObjectsStep() {
        for (int i = 0; i < objectCount; i++) {
            // Flag 0x40000000 steps an object even when isActive(1) is false; objects already
            // marked removed are skipped.
            if ((objects[i].flags & 0x1000) == 0 && ((objects[i].flags & 0x40000000) != 0 || objects[i].isActive(1))) {
                objects[i].step();
            } 
        } 
        // Compact the list, dropping objects flagged as removed
        int write = 0;
        for (int read = 0; read < objectCount; read++) {
            if ((objects[read].flags & 0x1000) != 0) {
                objects[read] = null;
            } else {
                if (write != read) {
                    objects[write] = objects[read];
                    objects[read] = null;
                } 
                write++;
            }
        } 
        objectCount = write;
    }

    /**
     * Second per-frame pass, run after rendering, with the same activity test as
     * updateObjectsStep.
     */
    private static void tickObjects() {
        for (int i = 0; i < objectCount; i++) {
            if ((objects[i].flags & 0x40000000) != 0 || objects[i].isActive(1)) {
                objects[i].update();
            } 
        } 
    }

    /**
     * Sets the camera target for the player in 8.8 fixed point; constants are pixel offsets
     * shifted left by 8. In follow mode the player sits 58 or 117 pixels from the left edge (14848
     * or 29952), depending on flag bit 1 inverted in mode 10, or the view centres on its bounds
     * (22528 is 88 << 8, half of 176). Without follow mode, the target snaps to whole 176-pixel
     * screens.
     */
    private static void updateCamera() {
        GameObject focus = player;
        if (followCamera) {
            // During a command-254 camera hold, the target is frozen.
            if (cutsceneFlag) return;
            int vertical = focus.targetX == 17 ? 1 : 0;
            if (focus.mode == 16) {
                int[] bounds;
                // Mode 16 frames the attached object, centred horizontally at 58 or 117 pixels and
                // vertically at 35 pixels (8960).
                targetCamX = -((bounds = focus.attached.getBounds())[0] + bounds[2]) / 2 + ((focus.flags & 1) == 0 ? 14848 : 29952);
                targetCamY = -(bounds[1] + bounds[3]) / 2 + 8960;
            } else if (barLeft <= 0 && focus.mode != 13 && vertical == 0) {
                int side = ((focus.flags & 1) == 0 ? 1 : 0) ^ (focus.mode == 10 ? 1 : 0);
                if (vertical != 0) {
                    targetCamX = -focus.posX + (side != 0 ? 8960 : 35840);
                } else if (focus.mode != 15 && focus.targetX != 77 && focus.targetX != 76 && focus.targetX != 80 && focus.targetX != 79) {
                    targetCamX = -focus.posX + (side != 0 ? 14848 : 29952);
                } else {
                    int[] bounds;
                    targetCamX = -((bounds = focus.getBounds())[0] + bounds[2]) / 2 + 22528;
                }
                // Vertically the player sits 132 pixels down (33792) by default or with flag
                // 0x400, 58 pixels with flag 0x800, and 88 pixels in modes 9 and 10.
                targetCamY = -focus.posY;
                if ((focus.flags & 0x400) != 0) {
                    targetCamY += 33792;
                } else if ((focus.flags & 0x800) != 0) {
                    targetCamY += 14848;
                } else if (focus.mode != 10 && focus.mode != 9) {
                    targetCamY = -focus.posY + 33792;
                } else {
                    targetCamY += 22528;
                }
            } else {
                int[] bounds;
                // Centres the view on the player's bounds; vertically on half the view height, so
                // the cutscene view is handled too.
                targetCamX = -((bounds = focus.getBounds())[0] + bounds[2]) / 2 + 22528;
                targetCamY = -(bounds[1] + bounds[3]) / 2 + ((viewHeight / 2) << 8);
            }
            // Look-ahead ramp: over 6 frames the target slides by up to 48 pixels (12288). For
            // example, stepLeft 3 adds 12288 * 3 / 6 = 6144, that is 24 pixels.
            if ((focus.stats[18] > 4 || vertical != 0) && barLeft == 0) {
                if (vertical != 0 && (focus.flags & 1) != 0) {
                    stepLeft++;
                } else {
                    stepLeft = 0;
                } 
                if (vertical != 0 && (focus.flags & 1) == 0) {
                    stepRight++;
                } else {
                    stepRight = 0;
                } 
                targetCamX += stepLeft < 6 ? (12288 * stepLeft / 6) : 12288;
                targetCamX -= stepRight < 6 ? (12288 * stepRight / 6) : 12288;
            } 
        } else {
            int[] bounds = focus.getBounds();
            int posX = focus.posX;
            int centerY = (bounds[1] + bounds[3]) >> 1;
            targetCamX = -posX;
            // Removing the remainder snaps to a multiple of 45056 (176 << 8). For example, posX
            // 300 pixels gives -76800; -76800 % 45056 = -31744, so the target becomes -45056,
            // exactly one screen.
            targetCamX -= targetCamX % 45056;
            targetCamY = -centerY;
            targetCamY -= targetCamY % 45056;
        }
    }

    /**
     * Positive values shake vertically for that many frames, negative values horizontally for the
     * magnitude, and shakes of 10 or more also play sound 6.
     */
    public static void setShake(int shake) {
        if (shake > 0) {
            shakeCount = shake;
            shakeVertical = true;
            if (shake >= 10) {
                playSound(6);
            } 
        } else {
            shakeCount = -shake;
            shakeVertical = false;
        } 
    }

    /**
     * renderWorld applies the velocities: side bars grow by 4 pixels per frame up to 32, and
     * strips move between 0 and 8.
     */
    public static void openSideBars() {
        barLeftVelocity = 4;
    }

    public static void closeBars() {
        barLeftVelocity = -4;
        barTopVelocity = -4;
    }

    public static void setBarUp() {
        barTopVelocity = 4;
        // Hides the HUD icon while the strips are coming in.
        iconId = -1;
    }

    public static void setBarDown() {
        barTopVelocity = -4;
    }

    /**
     * During play the view is the 176-pixel square above the HUD. In a cutscene whose bands are
     * settled it is y 16 to 128, matching the 16-pixel top band and the 80-pixel bottom band, and
     * a visible item caption cuts it at 160. In the title scenes it is the gap between the
     * transition bands minus 2 pixels on each side: for example, bands at 54 and 154 give y 56 and
     * height 96.
     */
    private static void computeViewport() {
        int viewTop;
        int viewBottom;
        if (sceneState != 4 && sceneState != 5) {
            viewTop = 0;
            viewBottom = 176;
            if (inCutscene && barStep == 0) {
                viewTop = 16;
                viewBottom = 112;
            } 
            if (selectedItem >= 0 && viewBottom > 160) {
                viewBottom = 160;
            } 
        } else {
            viewTop = transitionTopY + 2;
            viewBottom = transitionBottomY - transitionTopY - 4;
        }
        viewX = 0;
        viewY = viewTop;
        viewWidth = 176;
        viewHeight = viewBottom;
    }

    /**
     * Per-frame world draw: moves and clamps the scroll, animates the bars, prepares objects, then
     * draws background objects, tiles, objects by layer, effects, snow and bars, in that order. In
     * the pause menu (state 9) the scroll and bars are frozen.
     */
    private static void renderWorld() {
        int shakeOffset = 0;
        if (sceneState != 9) {
            // Lowest allowed scroll. For example, a 20-cell-wide map gives -((320 - 176) << 8) =
            // -36864.
            int minX = -((mapWidth * 16 - 176) << 8);
            int minY = -((mapHeight * 16 - 176) << 8);
            if (inCutscene) {
                scrollX = scrollTargetX;
                scrollY = scrollTargetY;
            } else if (followCamera) {
                if (targetCamX > 0) {
                    targetCamX = 0;
                } 
                if (targetCamX < minX) {
                    targetCamX = minX;
                } 
                if (targetCamY > 0) {
                    targetCamY = 0;
                } 
                if (targetCamY < minY) {
                    targetCamY = minY;
                } 
                // Eases halfway to the target each frame: from -1000 toward -2000 the scroll goes
                // to -1500, then -1750, and so on.
                scrollY = (scrollY + targetCamY) / 2;
                scrollX = (scrollX + targetCamX) / 2;
            } else {
                scrollX = targetCamX;
                scrollY = targetCamY;
            }
            if (shakeCount > 0) {
                // shakeCount << 7 is half a pixel per count, and the sign alternates with parity:
                // count 5 gives -640, then count 4 gives +512.
                shakeOffset = shakeCount << 7;
                if ((shakeCount & 1) != 0) {
                    shakeOffset = -shakeOffset;
                } 
                if (shakeVertical) {
                    scrollY += shakeOffset;
                } else {
                    scrollX += shakeOffset;
                } 
                shakeCount--;
            } 
            // Shake is added after the target clamp, so the scroll is clamped again here.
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
            barLeft += barLeftVelocity;
            barTop += barTopVelocity;
            if (barLeft < 0) {
                barLeft = 0;
                barLeftVelocity = 0;
            } 
            if (barLeft > 32) {
                barLeft = 32;
                barLeftVelocity = 0;
            } 
            if (barTop < 0) {
                barTop = 0;
                barTopVelocity = 0;
            } 
            if (barTop > 8) {
                barTop = 8;
                barTopVelocity = 0;
            } 
        }
        int tileX = -(scrollX >> 8);
        int tileY = -(scrollY >> 8);
        drawCount = 0;
        // Background objects are prepared only when the pixel position differs from the one the
        // offscreen cache was last built for.
        if (!(tileX == lastPixelX && tileY == lastPixelY)) {
            for (int i = 0; i < backgroundCount; i++) {
                backgroundObjects[i].prepare();
            } 
        } 
        for (int i = 0; i < objectCount; i++) {
            objects[i].prepare();
        } 
        computeViewport();
        if (levelLoaded[currentLevel]) {
            clipView(viewX, viewY, viewWidth, viewHeight);
            for (int i = 0; i < backgroundCount; i++) {
                if (backgroundObjects[i].isActive(2)) {
                    backgroundObjects[i].render(gfx);
                } 
            } 
            drawTiles(tileX, tileY);
        } else {
            // The cache must be updated before drawBackground copies it to the screen.
            updateTrail(tileX, tileY);
            drawBackground();
            clipView(viewX, viewY, viewWidth, viewHeight);
            for (int i = 0; i < backgroundCount; i++) {
                if (backgroundObjects[i].isActive(2)) {
                    backgroundObjects[i].render(gfx);
                } 
            } 
            // World 0 also draws revealed cells directly over the cached map.
            if (worldIndex == 0) drawTiles(tileX, tileY);
        }
        clipView(viewX, viewY, viewWidth, viewHeight);
        // While the cutscene bands are settled (barStep below 12), only cutscene objects are
        // drawn; otherwise layers 2 to 4 are drawn in order.
        if (inCutscene && barStep < 12) {
            if (inCutscene) {
                drawSprites();
            } 
        } else {
            for (int layer = 2; layer <= 4; layer++) {
                for (int i = 0; i < objectCount; i++) {
                    // Flag 0x80000000 draws an object even when isActive(2) is false.
                    if (objects[i].layer == layer && ((objects[i].flags & 0x80000000) != 0 || objects[i].isActive(2))) {
                        objects[i].render(gfx);
                    } 
                } 
            } 
        }
        for (int i = 0; i < 8; i++) {
            if (effects[i] != null && effects[i].targetY == 0) {
                // Effect positions are world 8.8 values; adding the scroll turns them into screen
                // pixels.
                int effectX = 0 + (effects[i].posX >> 8) + (scrollX >> 8);
                int effectY = 0 + (effects[i].posY >> 8) + (scrollY >> 8);
                clipView(viewX, viewY, viewWidth, viewHeight);
                sprites[13].drawFrame(gfx, 0, effectX, effectY, 0, 0, 0);
            } 
        } 
        if (worldIndex == 2) {
            drawSnow();
        } 
        if (barLeft > 0) {
            clipView(0, 0, 176, 176);
            gfx.setColor(0);
            gfx.fillRect(0, viewY, barLeft, viewHeight);
            gfx.fillRect(176 - barLeft, viewY, barLeft, viewHeight);
        } 
        if (barTop > 0) {
            clipView(0, 0, 176, 176);
            gfx.setColor(0x440000);
            gfx.fillRect(0, 0, 176, barTop);
            gfx.fillRect(0, 176 - barTop, 176, barTop);
        } 
        // Without follow mode, a shake uncovers the view edges, so 3-pixel black strips cover the
        // top and bottom.
        if (!followCamera && shakeOffset != 0) {
            clipView(viewX, viewY, viewWidth, viewHeight);
            gfx.setColor(0);
            gfx.fillRect(0, 0, 176, 3);
            gfx.fillRect(0, 173, 176, 3);
        } 
    }

    /**
     * Creates 80 flakes. Random.nextInt() % 100 lies between -99 and 99, so the start positions
     * range from -175 to 175 and drawSnow wraps them into the screen. Horizontal speed is -10 to
     * -6 pixels per frame, and a non-zero size byte (-1 or 1) gives a 2 by 2 flake.
     */
    private static void initSnow() {
        snowX = new int[80];
        snowY = new int[80];
        snowSpeed = new int[80];
        snowSize = new byte[80];
        for (int i = 0; i < 80; i++) {
            snowX[i] = (random.nextInt() % 100) * 176 / 100;
            snowY[i] = (random.nextInt() % 100) * 176 / 100;
            snowSpeed[i] = -10 + Math.abs(random.nextInt() % 5);
            snowSize[i] = (byte)(random.nextInt() % 2);
        } 
        snowActive = true;
    }

    /**
     * Moves each flake by its speed and 2 pixels down unless snow is stopped (command 230) or the
     * pause menu shows, then wraps it into 0 to 175 on both axes.
     */
    private static void drawSnow() {
        for (int i = 0; i < 80; i++) {
            if (snowActive && sceneState != 9) {
                snowX[i] += snowSpeed[i];
                snowY[i] += 2;
            } 
            int x = snowX[i] + 0;
            int y = snowY[i] + 0;
            while (x < 0) x += 176;
            while (x >= 176) x -= 176;
            while (y < 0) y += 176;
            while (y >= 176) y -= 176;
            snowX[i] = x;
            snowY[i] = y;
            gfx.setColor(0xffffff);
            if (snowSize[i] != 0) {
                gfx.fillRect(x, y, 2, 2);
            } else {
                gfx.fillRect(x, y, 1, 1);
            } 
        } 
    }

    /**
     * Draws map cells straight to the screen. startX and startY are pixel positions of the view's
     * top-left; drawing begins at a negative offset within the first cell. For example, startX 20
     * gives tileStartX 1, offsetX -4 and countX ((20 + 175) >> 4) - 1 = 11, so 12 columns are
     * drawn to cover the partial cells.
     */
    private static void drawTiles(int startX, int startY) {
        clipView(viewX, viewY, viewWidth, viewHeight);
        int offsetX = 0 - (startX & 0xF);
        int offsetY = 0 - (startY & 0xF);
        int tileStartX = startX >> 4;
        int tileStartY = startY >> 4;
        int countX = ((startX + 176 - 1) >> 4) - tileStartX;
        int countY = ((startY + 176 - 1) >> 4) - tileStartY;
        for (int row = 0; row <= countY; row++) {
            int index = tileStartX + (tileStartY + row) * mapWidth;
            int drawY = offsetY + row * 16;
            for (int col = 0; col <= countX; col++) {
                int drawX = offsetX + col * 16;
                int imageId;
                // While the level is not marked loaded, unrevealed cells (bit 0 clear) are not
                // drawn here.
                if (!levelLoaded[currentLevel] && (tileFlags[currentLevel][index] & 1) == 0) {
                    imageId = -1;
                } else {
                    imageId = tileImageIds[currentLevel][index] & 0xFF;
                } 
                if (imageId >= 0 && tileImages[imageId] != null) {
                    gfx.drawImage(tileImages[imageId], drawX, drawY, 20);
                } 
                index++;
            } 
        } 
    }

    public static void setSelectedItem(int item, int subItem) {
        selectedItem = item;
        selectedSubItem = subItem;
        // Sets every HUD redraw bit, so the bottom panel is repainted.
        dirtyFlags |= 0xffff0000;
    }

    public static void clearSelectedItem() {
        selectedItem = -1;
        selectedSubItem = -1;
        dirtyFlags |= 0xffff0000;
    }

    /**
     * A new icon is accepted only when the current timer is 0 or 1. Icons above 4 get an 8-frame
     * timer and then clear; lower icons keep iconTimer at 0 or 1, which drawHud flips every frame
     * to animate them.
     */
    public static void showIcon(int icon) {
        if (iconTimer <= 1) {
            iconId = icon;
        } 
        if (icon > 4) {
            iconTimer = 8;
        } 
    }

    /**
     * 1 starts the swing gauge (centred, power 256), 2 the charge gauge (half full at 19), 3 the
     * countdown (300 tenths, 30 seconds); value is the number of rounds or frames kept in
     * aimCounter.
     */
    public static void setWeaponMode(int mode, int value) {
        weaponMode = mode;
        aimCounter = value;
        switch (weaponMode) {
            case 1 : 
                aimAngle = 0;
                aimVelocity = 0;
                aimPower = 256;
                break;
            case 2 : 
                aimAngle = 19;
                aimVelocity = 1;
                break;
            case 3 : 
                aimAngle = 300;
        } 
    }

    /**
     * Advances the swing or charge gauge one frame and returns true when it reaches an end. In
     * mode 1, key bits 0x1010 push the velocity by -512 and 0x2040 by +512, capped at 1024 either
     * way. The velocity then loses an eighth and adds a quarter of itself to the power, which also
     * grows by 1/24, and the angle moves by power >> 8. For example, from power 256 and velocity
     * 0, the power becomes 266 and the angle goes up by 1.
     */
    public static boolean stepWeapon() {
        switch (weaponMode) {
            case 1 : 
                if ((keysPressed & 0x1010) != 0) {
                    aimVelocity -= 512;
                } 
                if ((keysPressed & 0x2040) != 0) {
                    aimVelocity += 512;
                } 
                if (Math.abs(aimVelocity) > 1024) {
                    if (aimVelocity < 0) {
                        aimVelocity = -1024;
                    } else {
                        aimVelocity = 1024;
                    } 
                } 
                aimVelocity -= aimVelocity / 8;
                aimPower += (aimPower / 24) + (aimVelocity / 4);
                if (aimPower > 1024) {
                    aimPower = 1024;
                } else if (aimPower < -1024) {
                    aimPower = -1024;
                } else if (aimPower == 0) {
                    aimPower = 64;
                }
                aimAngle += aimPower >> 8;
                // Hitting ±60 degrees clamps the angle, stops the power and uses up one round.
                if (Math.abs(aimAngle) > 60) {
                    if (aimAngle < 0) {
                        aimAngle = -60;
                    } else {
                        aimAngle = 60;
                    } 
                    aimPower = 0;
                    aimCounter--;
                    return true;
                }
                break;
            case 2 : 
                // Mode 2 charge: key bits 0x4020 add 6 up to 38; otherwise the gauge drains by 1
                // per frame, and reaching 0 ends it and returns true. A full gauge of 38 does not
                // drain.
                if (aimAngle < 38) {
                    showIcon(1);
                } 
                if ((keysPressed & 0x4020) != 0) {
                    if (aimAngle < 37) {
                        aimAngle += 6;
                    }
                    if (aimAngle > 38) {
                        aimAngle = 38;
                    }
                } else {
                    if (aimAngle < 38 && aimAngle > 0) {
                        aimAngle--;
                    }
                    if (aimAngle == 0) {
                        aimCounter = -1;
                        return true;
                    }
                }
                break;
        } 
        return false;
    }        
        
    /**
     * Draws a 32-pixel, 3-row bar: value pixels in the bright colours of kind, the rest up to
     * pixel 31 in the dark ones. When flash is odd, the filled part is redrawn grey and white, so
     * a counting-down flash makes the bar blink.
     */
    private static void drawBar(int x, int y, int kind, int value, int flash) {
        int colorA;
        int colorB;
        int colorC;
        int colorD;
        switch (kind) {
            case 1: 
                colorA = 0x6FB0;
                colorB = 0xA0FF;
                colorC = 0x072E36;
                colorD = 0x083740;
                break;
            case 2: 
                colorA = 0x6C0101;
                colorB = 0xB80000;
                colorC = 0x3D1204;
                colorD = 0x591606;
                break;
            default: 
                colorA = 0x940100;
                colorB = 0xFF0000;
                colorC = 0x591606;
                colorD = 0x661A07;
        } 
        if (value > 0) {
            gfx.setColor(colorA);
            gfx.drawLine(x, y, x + value, y);
            gfx.drawLine(x, y + 2, x + value, y + 2);
            gfx.setColor(colorB);
            gfx.drawLine(x, y + 1, x + value, y + 1);
        } 
        if (value < 31) {
            gfx.setColor(colorC);
            gfx.fillRect(x + value, y, 31 - value + 1, 3);
            gfx.setColor(colorD);
            gfx.drawLine(x + value, y + 1, x + 31, y + 1);
        } 
        if ((flash & 1) == 1) {
            gfx.setColor(0xCCCCCC);
            gfx.drawLine(x, y, x + value, y);
            gfx.drawLine(x, y + 2, x + value, y + 2);
            gfx.setColor(0xFFFFFF);
            gfx.drawLine(x, y + 1, x + value, y + 1);
        } 
    }

    /**
     * Scales value to 0 to 31 pixels: 0 stays 0, any other small value shows at least 1 pixel, and
     * anything over max is capped at 31. For example, 50 of 100 gives 1550 / 100 = 15, and 1 of
     * 100 gives 1.
     */
    private static int barLength(int value, int max) {
        if (value == 0) return 0;
        int length;
        if ((length = (value * 31) / max) <= 0) length = 1;
        if (length > 31) length = 31;
        return length;
    }

    /**
     * Draws the HUD and runs the gauge timers. Bars are redrawn only when their length changes or
     * while they flash, through the dirty bits, and the whole bottom panel only when 0x10000 is
     * set. Gauges count down only while idle, which means not in the pause menu and with no
     * message screen up.
     */
    private static void drawHud() {
        int isHero = player == GameObject.hero ? 1 : 0;
        int hasBoss = GameObject.boss != null ? 1 : 0;
        int hasSecondary = GameObject.secondary != null ? 1 : 0;
        int idle = sceneState != 9 && menuAction < 0 ? 1 : 0;
        int iconBase = 0;
        int overlayIcon = -1;
        if (isHero != 0) {
            iconBase = 2;
            if (hasBoss != 0) {
                overlayIcon = 3;
            } 
        } else if (hasSecondary != 0) {
            overlayIcon = 1;
        } 
        // Health is player energy out of 100.
        int healthBar = barLength(player.energy, 100);
        if (lastHealthValue != healthBar) {
            dirtyFlags |= 0x20000;
            if (lastHealthValue >= 0) {
                // A change restarts the flash countdown at 6 or 5, chosen by the current low bit.
                healthFlash = 6 - (healthFlash & 1);
            } 
        }
        if (healthFlash > 0) {
            healthFlash--;
            dirtyFlags |= 0x20000;
        } 
        int ammoBar;
        if (isHero != 0) {
            if (hasBoss != 0) {
                ammoBar = barLength(GameObject.boss.energy, 100);
            } else {
                ammoBar = 0;
            } 
        } else {
            // When not the hero, the second bar shows player stat 14 out of 50; as the hero it
            // shows the boss's energy out of 100, if there is a boss.
            ammoBar = barLength(player.stats[14], 50);
        } 
        if (lastSecondValue != ammoBar) {
            dirtyFlags |= 0x40000;
            if (lastSecondValue >= 0) {
                secondFlash = 6 - (secondFlash & 1);
            } 
        }
        if (secondFlash > 0) {
            secondFlash--;
            dirtyFlags |= 0x40000;
        } 
        int thirdBar = 0;
        if (isHero == 0 && hasSecondary != 0) {
            // The third bar shows the secondary object's energy out of 500 in level 5 and out of
            // 700 elsewhere.
            thirdBar = barLength(GameObject.secondary.energy, currentLevel == 5 ? 500 : 700);
        } 
        if (lastThirdValue != thirdBar) {
            dirtyFlags |= 0x80000;
            if (lastThirdValue >= 0) {
                thirdFlash = 6 - (thirdFlash & 1);
            } 
        }
        if (thirdFlash > 0) {
            thirdFlash--;
            dirtyFlags |= 0x80000;
        } 
        clipView(0, 0, 176, 208);
        Sprite hudSprite = sprites[29];
        if (iconId >= 0) {
            // Timed icons show one frame until the timer reaches 1, which clears the icon.
            if (iconTimer > 1) {
                if (aimCounter >= 0 && (iconId == 5 || iconId == 13)) {
                    hudSprite.drawFrame(gfx, iconId, 88, 174, 0, 0, 0);
                } else if (aimCounter >= 0 && (iconId == 7 || iconId == 15)) {
                    hudSprite.drawFrame(gfx, iconId, 88, 174, 0, 0, 0);
                } else {
                    hudSprite.drawFrame(gfx, iconId, 88, 174, 0, 0, 0);
                }
                if (idle != 0) {
                    iconTimer--;
                    if (iconTimer == 1) {
                        iconId = -1;
                    } 
                } 
            } else {
                int iconFrame = iconId;
                // Icon 1 turns into frame 2 or 0 to point toward the secondary object, when the
                // player's stats 23 and 16 allow it.
                if (hasSecondary != 0 && iconFrame == 1 && player.stats[23] > 0 && player.stats[23] < 4 && player.stats[16] != 1) {
                    if (player.posX < GameObject.secondary.posX) {
                        iconFrame = 2;
                    } else {
                        iconFrame = 0;
                    } 
                }
                hudSprite.drawKeyframe(gfx, iconFrame, iconTimer, 88, 174, 0, 0, 0);
                if (idle != 0) {
                    iconTimer = 1 - iconTimer;
                } 
            }
        }
        if (aimCounter >= 0) {
            switch (weaponMode) {
                case 1 : 
                    // In its last 6 rounds the swing gauge counts down every idle frame and is
                    // drawn only on even counts, so it blinks out.
                    if (aimCounter < 6 && idle != 0) {
                        aimCounter--;
                    }
                    if ((aimCounter & 1) == 0) {
                        hudSprite.drawFrame(gfx, 16, 88, 166, 0, 0, 0);
                        // The colour moves from (128, 255, 0) at 0 degrees toward red as the angle
                        // grows; at 60 degrees it is (212, 89, 42).
                        gfx.setColor(128 + Math.abs(aimAngle) * 127 / 90, 255 - Math.abs(aimAngle) * 250 / 90, Math.abs(aimAngle) * 64 / 90);
                        // Three 45-pixel lines from (88, 166) at the angle minus 90 degrees, plus
                        // and minus one degree, make a thick needle; the lookups are scaled by
                        // 256, as the >> 8 shows.
                        gfx.drawLine(88, 166, 88 + ((GameObject.cosLookup(aimAngle - 90) * 45) >> 8), 166 + ((GameObject.sinLookup(aimAngle - 90) * 45) >> 8));
                        gfx.drawLine(88, 166, 88 + ((GameObject.cosLookup(aimAngle - 90 - 1) * 45) >> 8), 166 + ((GameObject.sinLookup(aimAngle - 90 - 1) * 45) >> 8));
                        gfx.drawLine(88, 166, 88 + ((GameObject.cosLookup(aimAngle - 90 + 1) * 45) >> 8), 166 + ((GameObject.sinLookup(aimAngle - 90 + 1) * 45) >> 8));
                    } 
                    break;
                case 2 : 
                    // The charge bar grows upward from y 147 by aimAngle pixels, up to 38. Once
                    // full it counts aimCounter down, blinking on odd counts.
                    hudSprite.drawFrame(gfx, 17, 88, 146, 0, 0, 0);
                    if (aimAngle == 38 && idle != 0) {
                        aimCounter--;
                    } 
                    if ((aimCounter & 1) == 0) {
                        gfx.setColor(Sprite.blendColor(0xFF0000, 0xFF, aimAngle, 38));
                        gfx.fillRect(86, 147 - aimAngle, 4, aimAngle);
                    } 
                    break;
                case 3 : 
                    gfx.setColor(0);
                    gfx.fillRect(73, 0, 30, 12);
                    fontSprite.currentPalette = 0;
                    // aimAngle counts tenths of a second. For example, 300 gives "00:" + 30 =
                    // "00:30", and 90 gives "00:" + "0" + 9 = "00:09".
                    String timeText = new StringBuffer().append("0").append(aimAngle / 600).append(":").toString();
                    if (aimAngle < 100) {
                        timeText = new StringBuffer().append(timeText).append("0").toString();
                    }
                    String timeFull = new StringBuffer().append(timeText).append("").append((aimAngle % 600) / 10).toString();
                    if ((aimCounter & 1) == 0) {
                        fontSprite.drawText(gfx, timeFull, 88, 1, 17);
                    } 
                    if (aimAngle > 0) {
                        if (idle != 0) {
                            aimAngle--;
                        }
                    } else {
                        if (idle != 0) {
                            aimCounter--;
                            // When the time runs out and aimCounter reaches 0, the death message
                            // with string 1 opens.
                            if (aimCounter == 0) {
                                playerState = 2;
                                startMenu(1, 1);
                            }
                        }
                    }
                    break;
            } 
        } 
        // An item caption replaces the normal HUD with a 48-pixel panel from y 160. It is redrawn
        // whenever a gauge is active, because the gauges draw over that area.
        if (selectedItem >= 0) {
            if ((dirtyFlags & 0x10000) != 0 || aimCounter >= 0) {
                gfx.setColor(0x2B210F);
                gfx.fillRect(0, 160, 176, 48);
                gfx.setColor(0x5D461C);
                gfx.drawLine(0, 161, 176, 161);
                gfx.setColor(0);
                gfx.drawLine(0, 160, 176, 160);
                fontSprite.currentPalette = 0;
                if (selectedSubItem >= 0) {
                    gfx.setColor(0xFF84C300);
                    gfx.drawRect(11, 168, 25, 31);
                    sprites[27].drawFrame(gfx, selectedSubItem, 12, 169, 0, 0, 0);
                    fontSprite.drawMultilineText(gfx, getString(3, selectedItem), 106, 184, 3);
                } else {
                    fontSprite.drawMultilineText(gfx, getString(3, selectedItem), 88, 184, 3);
                }
                drawButtonHints(gfx, 40, 37);
            }
        } else {
            if ((dirtyFlags & 0x10000) != 0) {
                gfx.setColor(0);
                gfx.fillRect(0, 176, 176, 32);
                hudSprite.drawFrame(gfx, iconBase, 88, 177, 0, 0, 0);
                if (overlayIcon >= 0) {
                    hudSprite.drawFrame(gfx, overlayIcon, 88, 177, 0, 0, 0);
                }
                drawButtonHints(gfx, 40, 37);
            }
            if ((dirtyFlags & 0x20000) != 0) {
                if (isHero != 0) {
                    drawBar(32, 201, 0, healthBar, healthFlash);
                } else {
                    drawBar(38, 195, 0, healthBar, healthFlash);
                } 
                lastHealthValue = healthBar;
            } 
            if ((dirtyFlags & 0x40000) != 0) {
                if (isHero != 0) { 
                    if (hasBoss != 0) {
                        drawBar(92, 201, 0, ammoBar, secondFlash);
                    } 
                } else { 
                    drawBar(38, 201, 1, ammoBar, secondFlash);
                } 
                lastSecondValue = ammoBar;
            }
            if ((dirtyFlags & 0x80000) != 0) {
                if (hasSecondary != 0) {
                    drawBar(113, 195, 2, thirdBar, thirdFlash);
                } 
                lastThirdValue = thirdBar;
            }
        }
        // HUD redraw bits are used up; the low bits belong to the cutscene bands.
        dirtyFlags &= 0xFFFF;
    }

    // Redraws only the tile rows and columns of the offscreen cache that scrolled into view
    private static void updateTrail(int newX, int newY) {
        // Works in cell units over the wrapping 12 by 12 cache. Only columns and rows that newly
        // entered the view are redrawn. A first call (lastTile at -1) or a jump of 12 cells or
        // more redraws the whole 12 by 12 block.
        int tileNewX = newX >> 4;
        int tileNewY = newY >> 4;
        int tileOldX = lastPixelX >> 4;
        int tileOldY = lastPixelY >> 4;
        // Same cell as last time: only the pixel position is recorded.
        if (tileNewX == lastTileX && tileNewY == lastTileY) {
            lastTileX = tileNewX;
            lastTileY = tileNewY;
            lastPixelX = newX;
            lastPixelY = newY;
            return;
        } 
        if ((lastTileX == -1 && lastTileY == -1) || Math.abs(tileNewX - tileOldX) >= 12 || Math.abs(tileNewY - tileOldY) >= 12) {
            redrawTiles(tileNewX, tileNewY, tileNewX + 12, tileNewY + 12);
        } else {
            // minX is the lower of the old and new cell columns and maxX the higher; likewise for
            // rows.
            int minX = newX >= lastPixelX ? tileOldX : tileNewX;
            int minY = newY >= lastPixelY ? tileOldY : tileNewY;
            int maxX = tileNewX + tileOldX - minX;
            int maxY = tileNewY + tileOldY - minY;
            int x1;
            // For example, moving right from column 5 to 6 gives x1 = 5 + 12 = 17 and x2 = 18, so
            // only column 17 is drawn, for the 12 rows starting at the view's row.
            int x2 = (x1 = lastPixelX < newX ? minX + 12 : minX) - minX + maxX;
            // Equal bounds mean the column did not change but the pixel position did; one column
            // at the leading edge is widened in so it is still drawn.
            if (x1 == x2) { 
                if (newX > lastPixelX) { 
                    x1--;
                } else if (newX < lastPixelX) { 
                    x2++;
                } 
            } 
            int y1;
            int y2 = (y1 = lastPixelY <= newY ? maxY : minY);
            redrawTiles(x1, y1, x2, y2 + 12);
            int x3 = maxX;
            int x4 = minX + 12;
            int y3 = lastPixelY < newY ? minY + 12 : minY;
            int y4 = lastPixelY < newY ? maxY + 12 : maxY;
            if (y3 == y4) { 
                if (newY > lastPixelY) { 
                    y3--;
                } else if (newY < lastPixelY) { 
                    y4++;
                } 
            } 
            // The second call redraws the newly entered rows, spanning maxX up to minX + 12; when
            // the row did not change and the pixel row did not move, the range is empty and
            // redrawTiles returns at once.
            redrawTiles(x3, y3, x4, y4);
        }
        lastTileX = tileNewX;
        lastTileY = tileNewY;
        lastPixelX = newX;
        lastPixelY = newY;
    }

    /**
     * Draws one cell into the cache: the overlay image first, when the level has overlay data and
     * is not marked loaded, then the map image unless the cell is revealed (bit 0).
     */
    private static void drawTileAt(Graphics graphics, int index, int x, int y) {
        if (!levelLoaded[currentLevel] && tileIndices[currentLevel] != null) {
            int imageIndex = tileIndices[currentLevel][index] & 0xFF;
            if (overlayImages[imageIndex] != null) {
                graphics.drawImage(overlayImages[imageIndex], x, y, 20);
            } 
        } 
        if ((tileFlags[currentLevel][index] & 1) == 0) {
            int imageIndex = tileImageIds[currentLevel][index] & 0xFF;
            if (tileImages[imageIndex] != null) {
                graphics.drawImage(tileImages[imageIndex], x, y, 20);
            } 
        } 
    }

    /**
     * Redraws cells from startX to endX-1 and startY to endY-1, clamped to the map's far edges,
     * each at its position modulo 192 in the cache. An empty range after clamping does nothing.
     */
    private static void redrawTiles(int startX, int startY, int endX, int endY) {
        if (endX > mapWidth) {
            endX = mapWidth;
        } 
        if (endY > mapHeight) {
            endY = mapHeight;
        } 
        if (startX == endX || startY == endY) return;
        clipOffscreen(0, 0, 192, 192);
        for (int x = startX; x < endX; x++) {
            for (int y = startY; y < endY; y++) {
                int index = x + y * mapWidth;
                int drawX = (x << 4) % 192;
                int drawY = (y << 4) % 192;
                drawTileAt(offscreenGraphics, index, drawX, drawY);
            } 
        } 
    }

    /**
     * Copies the wrapping cache to the screen in four pieces. offX is the view's left pixel modulo
     * 192. For example, a view at x 200 gives offX 8: cache columns 8 to 191 fill the first 184
     * screen pixels, and columns 0 to 7 the last 8.
     */
    private static void drawBackground() {
        int offX = -(scrollX >> 8) % 192;
        int offY = -(scrollY >> 8) % 192;
        int widthA = 192 - offX;
        int widthB = 192 - widthA;
        int heightA = 192 - offY;
        int heightB = 192 - heightA;
        drawBackdrop(0, 0, widthA, heightA, 0 - offX, 0 - offY);
        drawBackdrop(0 + widthA, 0, widthB, heightA, 0 + widthA, 0 - offY);
        drawBackdrop(0, 0 + heightA, widthA, heightB, 0 - offX, 0 + heightA);
        drawBackdrop(0 + widthA, 0 + heightA, widthB, heightB, 0 + widthA, 0 + heightA);
    }

    /**
     * Clips the rectangle to the view, then draws the whole cache image at (srcX, srcY) so that
     * only the wanted part shows through the clip.
     */
    private static void drawBackdrop(int x, int y, int w, int h, int srcX, int srcY) {
        if (x < viewX) {
            w = w - viewX + x;
            x = viewX;
        } 
        if (y < viewY) {
            h = h - viewY + y;
            y = viewY;
        } 
        if (x + w > viewX + viewWidth) {
            w = viewX + viewWidth - x;
        } 
        if (y + h > viewY + viewHeight) {
            h = viewY + viewHeight - y;
        } 
        if (w <= 0 || h <= 0) return;
        clipView(x, y, w, h);
        gfx.drawImage(offscreenImage, srcX, srcY, 0);
    }

    /**
     * Opens the in-game message screen of type with string or action. The black bands close in
     * from fadeStep 2; during a cutscene it starts at 6, showing the message at once. Side bars
     * and the icon are cleared, and input waits 10 frames.
     */
    public static void startMenu(int type, int action) {
        menuAction = action;
        menuType = type;
        fadeStep = 2;
        dirtyFlags |= 0xffff0000;
        if (inCutscene) {
            fadeStep = 6;
        } 
        barLeftVelocity = 0;
        barLeft = 0;
        iconId = -1;
        setBusyTime(10);
    }

    /**
     * Types 3 and 4 return to the main menu, type 5 starts loading targetLevel, and other types
     * just close.
     */
    private static void endMenuTransition() {
        if (menuType == 3 || menuType == 4) {
            exitToMenu();
        } else if (menuType == 5) {
            sceneState = 6;
            loadProgress = 0;
            sceneFrame = 0;
            enterLevelFlag = true;
        } 
        menuAction = -1;
        dirtyFlags |= 0xffff0000;
    }

    /**
     * Steps below 6 draw closing bands; from 6 the message is shown until a key ends it. Type 1
     * (death) offers a retry or a quit to the menu, while the other types close on any held key.
     */
    private static void drawMenuTransition() {
        clipView(0, 0, 176, 208);
        if (fadeStep >= 6 && fadeStep < 46) {
            gfx.setColor(0xFF000000);
            gfx.fillRect(0, 0, 176, 208);
            fontSprite.currentPalette = 0;
            if (menuType == 1) { 
                fontSprite.drawMultilineText(gfx, getString(1, 0 + menuAction), 88, 104, 3);
                drawButtonHints(gfx, 32, 31);
                // Retry keys (bits 0x14020, key codes -6, -5 or 5) respawn from the checkpoint
                // without forgetting it; bit 0x8000 (key code -7) quits through action 31.
                if ((keysPressed & 0x14020) != 0) {
                    clearObjects();
                    spawnEntities(false);
                    handleFlags(8);
                } else if ((keysPressed & 0x8000) != 0) {
                    handleMenuAction(31);
                } 
            } else { 
                if (menuType == 3) {
                    fontSprite.drawMultilineText(gfx, getString(1, 18), 88, 104, 3);
                } else if (menuType == 4) {
                    fontSprite.drawMultilineText(gfx, getString(1, menuAction), 88, 104, 3);
                } else if (menuType == 5) {
                    fontSprite.drawMultilineText(gfx, getString(1, 19), 88, 104, 3);
                } else {
                    fontSprite.drawMultilineText(gfx, getString(3, menuAction), 88, 104, 3);
                } 
                drawButtonHints(gfx, 40, 37);
                // keysPrevious holds the keys down this frame, so a held key also ends the
                // message; the 10-frame input lock from startMenu keeps the key that opened it
                // from doing so.
                if (keysPrevious != 0) {
                    endMenuTransition();
                    return;
                } 
            } 
        } else {
            int bandHeight;
            if (fadeStep < 6) { 
                // Bands grow 16 pixels per step: step 2 gives two 32-pixel bands, and step 5 gives
                // 80-pixel bands.
                bandHeight = fadeStep * 16;
            } else { 
                bandHeight = (52 - fadeStep) * 16;
            } 
            int bottomY = 208 - bandHeight;
            gfx.setColor(0xFF000000);
            gfx.fillRect(0, 0, 176, bandHeight);
            gfx.fillRect(0, bottomY, 176, bandHeight);
            gfx.setColor(0xFF84C300);
            gfx.drawLine(0, bandHeight - 1, 176, bandHeight - 1);
            gfx.drawLine(0, bottomY + 1, 176, bottomY + 1);
        }
        if (fadeStep < 6) {
            fadeStep++;
        } 
        if (fadeStep > 52) {
            endMenuTransition();
        } 
    }

    /**
     * Starts cutscene script number script. When looping is set, it loops behind the title
     * transition with no bars. Otherwise the bars animate in from barStep 25. Script 1 starts with
     * barStep 11 and runs its first step at once.
     */
    public static void startScript(int script, boolean looping) {
        inCutscene = true;
        if (looping) {
            scriptLoops = true;
            barStep = 0;
        } else { 
            scriptLoops = false;
            barStep = 25;
        } 
        barLeftVelocity = 0;
        barLeft = 0;
        barTop = 0;
        iconId = -1;
        startCutscene(script);
        dirtyFlags = -1;
        if (script == 1) {
            barStep = 11;
            runScript();
        } 
    }

    /**
     * Finds the script-th script in the current level's script chunk and resets the cutscene
     * state. Scripts start at byte 1, each with a 16-bit length; a positive length is followed by
     * a 16-bit skip offset and the body, and otherwise nothing follows. For example, with lengths
     * 10 then 0, script 0's body runs from 5 to 15, script 1 sits at 15, and script 2 at 17.
     */
    public static void startCutscene(int script) {
        scriptCounter = 0;
        scriptOffset = 1;
        scriptLength = readShortLE(scriptData[currentLevel], 1);
        while (scriptCounter < script) {
            scriptCounter++;
            if (scriptLength > 0) {
                scriptOffset += 4 + scriptLength;
            } else {
                scriptOffset += 2;
            } 
            scriptLength = readShortLE(scriptData[currentLevel], scriptOffset);
        } 
        scriptOffset += 2;
        if (scriptLength > 0) {
            scriptAlt = readShortLE(scriptData[currentLevel], scriptOffset);
            scriptOffset += 2;
            if (scriptAlt >= 0) {
                // A non-negative skip offset becomes an absolute position; a negative one means
                // the skip key stops the script.
                scriptAlt += scriptOffset;
            } 
        } 
        scriptLength += scriptOffset;
        scriptPos = scriptOffset;
        scriptSteps = 0;
        scriptWait = 0;
        // Targets start at the current scroll rounded to whole pixels.
        scrollTargetX = scrollX & ~0xff;
        scrollTargetY = scrollY & ~0xff;
        scrollStepX = 0;
        scrollStepY = 0;
        scrollFrames = 0;
        pendingHint = -1;
        hintId = 255;
        // A fresh table, so slots from an earlier script are not reused.
        scriptObjects = new GameObject[256];
    }

    /**
     * Ends the cutscene and hands control back. The player returns to mode 4 unless it is in mode
     * 13 and is not the hero, and the camera jumps to its new target. The cache is rebuilt and the
     * HUD redrawn.
     */
    public static void stopScript() {
        if (!inCutscene) return;
        inCutscene = false;
        scriptLoops = false;
        dirtyFlags |= 0xffff0000;
        if (player != null && (player == GameObject.hero || player.mode != 13)) {
            player.flags &= ~(0x400 | 0x800);
            player.mode = 4;
            player.subMode = 0;
            updateCamera();
            setBusyTime(5);
        } 
        scriptObjects = null;
        GameObject.releaseAll();
        scrollX = targetCamX;
        scrollY = targetCamY;
        lastTileX = -1;
        lastTileY = -1;
        shakeCount = 0;
    }

    /**
     * True only when the script has run to its end with no wait left.
     */
    public static boolean isScriptDone() {
        if (scriptPos == scriptLength && scriptWait == 0) {
            return true;
        } 
        return false;
    }

    /**
     * Runs one cutscene frame, once the band animation has settled. It handles the skip and pause
     * keys, eases the camera, updates cutscene objects, then executes opcodes until the next wait.
     */
    private static void runScript() {
        if (barStep >= 12) return;
        if (barStep == 0 && hintTimer > 0) {
            hintTimer--;
            if (hintTimer == 0) {
                pendingHint = -1;
                dirtyFlags |= 0x2;
            } 
        } 
        // Skip and pause are ignored in looping title scripts and before the first opcode has run.
        if (!scriptLoops && scriptPos > scriptOffset) {
            // Skip keys (bits 0x4020) jump once to scriptAlt, or stop the script when there is no
            // skip point.
            if ((keysPrevious & 0x4020) != 0) {
                if (scriptAlt < 0) {
                    stopScript();
                    return;
                } 
                if (scriptPos <= scriptAlt) {
                    scriptPos = scriptAlt;
                    scriptWait = 0;
                } 
            } else if ((keysPressed & 0x10000) != 0) {
                playSound(-2);
                pushState();
                sceneState = 9;
                setMenu(3, 1);
                sceneFrame = -1;
                return;
            } 
        } 
        if (scrollFrames > 0) {
            // Linear approach: the target moves a 1/scrollFrames share of the remaining distance.
            // With 2 frames left it moves halfway, and with 1 left it lands on scrollStep.
            scrollTargetX = (((scrollFrames - 1) * scrollTargetX) + scrollStepX) / scrollFrames;
            scrollTargetY = (((scrollFrames - 1) * scrollTargetY) + scrollStepY) / scrollFrames;
            scrollFrames--;
        } 
        for (int i = 0; i < objectCount; i++) {
            if ((objects[i].type & 0x800000) != 0 && objects[i].isActive(2)) {
                objects[i].update();
            } 
        } 
        for (int i = 0; i < 256; i++) {
            GameObject script;
            if ((script = scriptObjects[i]) != null) {
                // A script-created object whose move has finished is reset and stopped.
                if ((script.flags & 0x8000000) != 0 && script.moveState >= 0 && script.isFinished()) {
                    script.reset();
                    script.velX = 0;
                    script.velY = 0;
                } 
                script.prepare();
                if ((script.flags & 0x20000000) == 0) { 
                    // Cutscene objects step when active and not the player or boss, and type
                    // 0x88022 always steps; flag 0x20000000 freezes an object entirely.
                    if (script.isActive(2) && script != player && script != GameObject.boss || script.type == 0x88022) {
                        script.step();
                    } 
                    script.update();
                } 
            } 
        } 
        executeScript();
    }

    // Interprets cutscene opcodes until a wait or the end of the script
    public static void executeScript() {
        // Each opcode byte is followed by fixed-size operands, and slot bytes index scriptObjects.
        // An unknown opcode takes no operands.
        while (true) {
            // A wait of n set by opcode 42 makes the next n calls return here, pausing the script
            // for n frames.
            if (scriptWait > 0) {
                scriptWait--;
                return;
            } 
            // At the end a looping script restarts from its body; any other script stops.
            if (scriptPos >= scriptLength) {
                if (scriptLoops) {
                    scriptPos = scriptOffset;
                    scriptSteps = 0;
                    scriptWait = 0;
                    return;
                } 
                stopScript();
                return;
            } 
            byte opcode = scriptData[currentLevel][scriptPos++];
            scriptSteps++;
            switch (opcode) {
                case 11: {
                    short sx = readShortLE(scriptData[currentLevel], scriptPos);
                    scriptPos += 2;
                    short sy = readShortLE(scriptData[currentLevel], scriptPos);
                    scriptPos += 2;
                    int frames = scriptData[currentLevel][scriptPos++] & 0xFF;
                    // A point given in pixels becomes a scroll value; for example, sx 100 gives
                    // -25600, which puts the view's left edge at pixel 100. A frame count of 0
                    // jumps there at once.
                    scrollStepX = -(sx << 8);
                    scrollStepY = -(sy << 8);
                    if (frames == 0) {
                        scrollTargetX = scrollStepX;
                        scrollTargetY = scrollStepY;
                    } 
                    scrollFrames = frames;
                    continue;
                }
                case 21: {
                    // Operands: slot, one unused byte, kind, x and y as shorts, then one more
                    // unused byte, 8 bytes in all.
                    int slot = scriptData[currentLevel][scriptPos++] & 0xFF;
                    scriptPos++;
                    int kind = scriptData[currentLevel][scriptPos++] & 0xFF;
                    short px = readShortLE(scriptData[currentLevel], scriptPos);
                    scriptPos += 2;
                    short py = readShortLE(scriptData[currentLevel], scriptPos);
                    scriptPos += 2;
                    scriptPos++;
                    if (kind == 6) {
                        scriptObjects[slot] = new GameObject(26, kind, px, py, null);
                    } else {
                        scriptObjects[slot] = new GameObject(kind, px, py, 4);
                        scriptObjects[slot].mode = -1;
                    } 
                    scriptObjects[slot].flags |= 0x8000000;
                    continue;
                }
                case 22: {
                    int slot = scriptData[currentLevel][scriptPos++] & 0xFF;
                    // Only the slot is cleared; the object itself is not removed from the object
                    // lists.
                    scriptObjects[slot] = null;
                    continue;
                }
                case 23: {
                    // Opcodes 23 and 24 set or clear flag bits given as a 4-byte little-endian
                    // mask.
                    int slot = scriptData[currentLevel][scriptPos++] & 0xFF;
                    int flagValue = readIntLE(scriptData[currentLevel], scriptPos);
                    scriptPos += 4;
                    scriptObjects[slot].flags |= flagValue;
                    continue;
                }
                case 24: {
                    int slot = scriptData[currentLevel][scriptPos++] & 0xFF;
                    int flagValue = readIntLE(scriptData[currentLevel], scriptPos);
                    scriptPos += 4;
                    scriptObjects[slot].flags &= ~flagValue;
                    continue;
                }
                case 25: {
                    int slot = scriptData[currentLevel][scriptPos++] & 0xFF;
                    int targetX;
                    // 255 means no target on that axis; with no target on either axis the object's
                    // moveState becomes 0, and otherwise it is given the targets and moveState -1.
                    if ((targetX = scriptData[currentLevel][scriptPos++] & 0xFF) == 255) {
                        targetX = -1;
                    } 
                    int targetY;
                    if ((targetY = scriptData[currentLevel][scriptPos++] & 0xFF) == 255) {
                        targetY = -1;
                    } 
                    if (targetX < 0 && targetY < 0) {
                        scriptObjects[slot].moveState = 0;
                        continue;
                    } 
                    scriptObjects[slot].targetX = targetX;
                    scriptObjects[slot].targetY = targetY;
                    scriptObjects[slot].moveState = -1;
                    continue;
                }
                case 26: {
                    int slot = scriptData[currentLevel][scriptPos++] & 0xFF;
                    int anim = scriptData[currentLevel][scriptPos++] & 0xFF;
                    scriptObjects[slot].setAnim(anim);
                    continue;
                }
                case 27: {
                    int slot = scriptData[currentLevel][scriptPos++] & 0xFF;
                    int anim = scriptData[currentLevel][scriptPos++] & 0xFF;
                    // Opcode 27 is opcode 26 with one extra unused byte.
                    scriptPos++;
                    scriptObjects[slot].setAnim(anim);
                    continue;
                }
                case 29: {
                    int slot = scriptData[currentLevel][scriptPos++] & 0xFF;
                    scriptObjects[slot].reset();
                    continue;
                }
                case 30: {
                    int slot = scriptData[currentLevel][scriptPos++] & 0xFF;
                    short vx = readShortLE(scriptData[currentLevel], scriptPos);
                    scriptPos += 2;
                    short vy = readShortLE(scriptData[currentLevel], scriptPos);
                    scriptPos += 2;
                    // Position operands are pixels, stored as 8.8 fixed point.
                    scriptObjects[slot].posX = vx << 8;
                    scriptObjects[slot].posY = vy << 8;
                    continue;
                }
                case 31: {
                    int slot = scriptData[currentLevel][scriptPos++] & 0xFF;
                    short v1 = readShortLE(scriptData[currentLevel], scriptPos);
                    scriptPos += 2;
                    short v2 = readShortLE(scriptData[currentLevel], scriptPos);
                    scriptPos += 2;
                    // Type 20 objects keep the pair in stats 0 and 1, allocating stats if needed;
                    // other types use stats 1 and 2, which must already exist.
                    if (scriptObjects[slot].type == 20) {
                        if (scriptObjects[slot].stats == null) {
                            scriptObjects[slot].stats = new int[2];
                        } 
                        scriptObjects[slot].stats[0] = v1 << 8;
                        scriptObjects[slot].stats[1] = v2 << 8;
                        continue;
                    } 
                    scriptObjects[slot].stats[1] = v1 << 8;
                    scriptObjects[slot].stats[2] = v2 << 8;
                    continue;
                }
                case 33: {
                    int slot = scriptData[currentLevel][scriptPos++] & 0xFF;
                    int level = scriptData[currentLevel][scriptPos++] & 0xFF;
                    scriptObjects[slot].subMode = level;
                    continue;
                }
                case 34: {
                    int slot = scriptData[currentLevel][scriptPos++] & 0xFF;
                    int id = scriptData[currentLevel][scriptPos++] & 0xFF;
                    // Binds a slot to the first live object with that typeId; the slot is null if
                    // there is none.
                    scriptObjects[slot] = findObjectById(id);
                    continue;
                }
                case 42: {
                    scriptWait = scriptData[currentLevel][scriptPos++] & 0xFF;
                    continue;
                }
                case 43:
                    // Java evaluates arguments left to right, so the first byte is the command and
                    // the second its value.
                    processCommand(scriptData[currentLevel][scriptPos++] & 0xFF, scriptData[currentLevel][scriptPos++] & 0xFF);
                    continue;
                default:
                    continue;
            } 
        } 
    }

    /**
     * During a cutscene, draws the cutscene-flagged objects, then script objects in slot order,
     * once the bands have settled.
     */
    private static void drawSprites() {
        if (barStep >= 12) return;
        for (int i = 0; i < objectCount; i++) {
            if ((objects[i].type & 0x800000) != 0 && objects[i].isActive(2)) {
                objects[i].render(gfx);
            } 
        } 
        for (int i = 0; i < 256; i++) {
            if (scriptObjects[i] != null && scriptObjects[i].isActive(2)) {
                scriptObjects[i].render(gfx);
            } 
        } 
    }

    /**
     * Draws the cutscene caption in the bottom band: with a picture, framed at the left with the
     * text beside it, and without one, centred. Nothing is drawn in the pause menu.
     */
    private static void drawPendingIcon() {
        if (sceneState == 9) return;
        if (pendingHint != -1) { 
            fontSprite.currentPalette = 0;
            if (hintId < 255) { 
                gfx.setColor(0xFF84C300);
                gfx.drawRect(11, 152, 25, 31);
                sprites[27].drawFrame(gfx, hintId, 12, 153, 0, 0, 0);
                fontSprite.drawMultilineText(gfx, getString(3, pendingHint), 48, 168, 6);
            } else { 
                fontSprite.drawMultilineText(gfx, getString(3, pendingHint), 88, 168, 3);
            } 
        } 
    }

    /**
     * Draws the cutscene bands and animates them. barStep falls by 2 per frame from 25: at 12 or
     * more both bands grow from 10 pixels toward half the screen (capped at 104), and below 12
     * they open back to the 16-pixel top and 80-pixel bottom sizes. For example, barStep 23 gives
     * 10-pixel bands, and 3 gives a 30-pixel top band with the bottom band at 80.
     */
    private static void drawDialogBars() {
        clipView(0, 0, 176, 208);
        int topHeight = 16;
        int bottomHeight = 80;
        if (barStep > 1) { 
            if (sceneState != 9) {
                barStep -= 2;
            } 
            int bandLimit;
            if ((bandLimit = (barStep >= 12 ? (24 - barStep) : (barStep + 2)) * 10) > 104) {
                bandLimit = 104;
            } 
            if (barStep >= 12) {
                topHeight = bandLimit;
                bottomHeight = bandLimit;
            } else {
                if (bandLimit > 16) {
                    topHeight = bandLimit;
                } 
                if (bandLimit > 80) {
                    bottomHeight = bandLimit;
                } 
            } 
            dirtyFlags |= 0xf;
        } else if (barStep == 1) {
            dirtyFlags |= 0xf;
            barStep = 0;
        } 
        // The top band shows string 21 of table 1 once the animation has finished.
        if ((dirtyFlags & 1) != 0) {
            dirtyFlags &= ~1;
            gfx.setColor(0xFF000000);
            gfx.fillRect(0, 0, 176, 0 + topHeight);
            gfx.setColor(0xFF84C300);
            gfx.drawLine(0, 0 + topHeight - 1, 175, 0 + topHeight - 1);
            if (barStep == 0) {
                fontSprite.currentPalette = 0;
                fontSprite.drawText(gfx, getString(1, 21), 88, 2, 17);
            } 
        } 
        if ((dirtyFlags & 2) != 0) {
            dirtyFlags &= ~2;
            gfx.setColor(0xFF000000);
            gfx.fillRect(0, 208 - bottomHeight, 176, bottomHeight);
            gfx.setColor(0xFF84C300);
            gfx.drawLine(0, 208 - bottomHeight, 175, 208 - bottomHeight);
            drawPendingIcon();
            drawButtonHints(gfx, 40, 37);
        } 
    }

    /**
     * Forgets the checkpoint: the spawn point goes back to the level file, and no saved objects,
     * event or recycled ids remain.
     */
    private static void resetLevelFlags() {
        spawnX = -1;
        spawnY = -1;
        flipX = false;
        savedEvent = 0;
        savedMissionType = -1;
        savedObjects = null;
        recycledCount = 0;
        savedObjectCount = 0;
        savedRecycledCount = 0;
        checkpointSet = false;
    }

    /**
     * Snapshots the current life for setSpawn. It stores objects of type 0x25 or 0x10001 or with
     * type bit 0x200000, plus the recycled ids and the mission, and ties the checkpoint to
     * targetLevel.
     */
    private static void saveObjects() {
        checkpointSet = true;
        loadedLevel = targetLevel;
        savedObjectCount = 0;
        savedObjects = new int[200][];
        for (int i = 0; i < objectCount; i++) {
            if (objects[i].type == 0x25 || objects[i].type == 0x10001 || (objects[i].type & 0x200000) != 0) {
                savedObjects[savedObjectCount] = objects[i].saveState();
                savedObjectCount++;
            } 
        } 
        for (int i = 0; i < recycledCount; i++) {
            savedRecycledIds[i] = recycledIds[i];
        } 
        savedRecycledCount = recycledCount;
        savedMissionType = missionType;
    }

    /**
     * Only restores when the checkpoint belongs to the level being entered; otherwise the last life's
     * recycled ids are forgotten. Matching relies on the spawn-order ids from addObject.
     */
    private static void restoreObjects() {
        if (loadedLevel != targetLevel) {
            recycledCount = 0;
            return;
        }
        for (int i = 0; i < savedRecycledCount; i++) {
            recycledIds[i] = savedRecycledIds[i];
        } 
        recycledCount = savedRecycledCount;
        // Element 0 of each saved state is compared with the object's spawn id.
        for (int i = 0; i < objectCount; i++) {
            for (int j = 0; j < savedObjectCount; j++) {
                if (savedObjects[j][0] == objects[i].id) {
                    objects[i].restoreState(savedObjects[j]);
                } 
            } 
        } 
        missionType = savedMissionType;
    }

    /**
     * Positions arrive in pixels. event is replayed as a command on respawn.
     */
    public static void setSpawn(int x, int y, boolean flip, int event) {
        spawnX = x << 8;
        spawnY = y << 8;
        flipX = flip;
        savedEvent = event;
        saveObjects();
    }

    /**
     * One play frame. It applies the cheat keys, counts down to a next-level script, runs a
     * cutscene or message screen if one is up, handles the pause key, then steps objects, moves
     * the camera, draws the world and HUD, and updates objects.
     */
    private static void updateGameplay() {
        if (konamiMatched) {
            // With the cheat active, KEY_NUM7 (bit 0x80) refills energy, and KEY_NUM9 (bit 0x200)
            // ends the level, going to the next one or to the ending after level 10.
            if ((keysPressed & 0x80) != 0) {
                player.energy = 100;
                if (player == GameObject.grounded) {
                    GameObject.grounded.stats[14] = 50;
                } 
            } 
            if ((keysPressed & 0x200) != 0) {
                stopScript();
                nextLevelTrigger = -1;
                if (currentLevel < 10) {
                    processCommand(255, currentLevel + 1);
                } else { 
                    processCommand(255, 255);
                } 
            } 
        } 
        if (nextLevelCountdown >= 0) {
            nextLevelCountdown--;
            if (nextLevelCountdown < 0 && player.energy > 0 && playerState == 0) {
                // The script waits while the player is in mode 1, retrying every frame.
                if (player.mode != 1) {
                    startScript(nextLevelTrigger, false);
                    nextLevelTrigger = -1;
                } else {
                    nextLevelCountdown = 1;
                } 
            } 
        } 
        if (inCutscene) {
            runScript();
            if (inCutscene) {
                renderWorld();
                drawDialogBars();
            } 
            return;
        } 
        if (menuAction >= 0) {
            renderWorld();
            drawHud();
            drawMenuTransition();
            return;
        } 
        // Key code -6 (bit 0x10000) opens the pause menu.
        if (playerState == 0 && (keysPressed & 0x10000) != 0) {
            playSound(-2);
            pushState();
            sceneState = 9;
            setMenu(3, 1);
            sceneFrame = -1;
            return;
        } 
        updateObjectsStep();
        if (sceneState == 8 && !inCutscene) {
            updateCamera();
            renderWorld();
            drawHud();
            tickObjects();
            // A death request from processCommand or an object opens the death message on the next
            // frame.
            if (playerState == 1) {
                playerState = 2;
                startMenu(1, 0);
            } 
        } 
    }

    /**
     * The frame after entry (sceneFrame 0) draws the frozen scene, shades it with diagonal lines,
     * darkens the top and bottom 45 pixels and adds labels; later frames only redraw the panel and
     * cursor. A chosen action runs at once here, then -1 forces a full redraw for the next state.
     */
    private static void updatePauseMenu() {
        sceneFrame++;
        if (sceneFrame == 0) {
            dirtyFlags = -1;
            renderWorld();
            if (inCutscene) {
                drawDialogBars();
            } else {
                drawHud();
            }
            clipView(0, 0, 176, 208);
            gfx.setColor(0);
            // Black lines every 2 pixels across the whole screen shade the scene behind the menu.
            for (int x = -208; x < 176; x += 2) {
                gfx.drawLine(x, 0, x + 208, 208);
            } 
            gfx.fillRect(0, 0, 176, 45);
            gfx.fillRect(0, 163, 176, 45);
            drawBorderLines(45, 163);
            drawButtonHints(gfx, menuItems[menuItems.length - 2], menuItems[menuItems.length - 1]);
            sceneFrame++;
        } 
        clipView(0, 0, 176, 208);
        if (sceneFrame == 1) { 
            drawMenuPanel(gfx, 88, 104);
        } 
        drawMenuCursor(gfx, 88, 104);
        handleMenuInput();
        if (menuAnimTimer > 0) {
            handleMenuAction(menuPending);
            sceneFrame = -1;
            menuAnimTimer = 0;
        } 
    }

    /**
     * Opens a sub-menu, remembering the old label for the panel animation; menuAnimTimer -7 starts
     * the close-and-open slide.
     */
    private static void enterMenu(int menu) {
        savedSelection = menuItems[menuSelection] & 0xFFFF;
        pushState();
        setMenu(menu, 1);
        menuAnimTimer = -7;
    }

    /**
     * Switches to menu row menu and selects entry selection, moving forward past hidden entries
     * with wrap-around. If every entry is hidden, the selection is left as given.
     */
    private static void setMenu(int menu, int selection) {
        menuIndex = menu;
        menuSelection = selection;
        menuItems = menuLayouts[menu];
        menuItemCount = 0;
        if (menu == 1) {
            // Level select: hide levels above the highest one reached
            for (int i = 1; i <= menuItems.length - 3; i++) {
                // Entries 1 to 11 of the level menu are levels 0 to 10, so entry i shows while i -
                // 1 <= maxLevel.
                if (i <= maxLevel + 1) {
                    menuItems[i] &= ~0x20000;
                } else {
                    menuItems[i] |= 0x20000;
                } 
            } 
        } 
        for (int i = 1; i <= menuItems.length - 3; i++) {
            if ((menuItems[i] & 0x20000) == 0) {
                menuItemCount++;
            } 
        } 
        if (menuItemCount > 0) {
            while ((menuItems[menuSelection] & 0x20000) != 0) {
                menuSelection++;
                if (menuSelection > menuItems.length - 3) {
                    menuSelection = 1;
                } 
            } 
        } 
        slideSteps = 0;
        slideDirection = 0;
        menuAnimTimer = 0;
        menuPending = -1;
        slideX1 = 0x26;
        slideX2 = 0x8f;
    }

    /**
     * Main-menu frame. It checks the cheat sequence, draws the logo or the title scene, the
     * soft-key labels and markers, blinks the new badge, then either runs the message screen,
     * animates the label, or handles input.
     */
    private static void updateMenu() {
        if (menuIndex == 0 && keysPressed != 0) {
            if ((keysPressed & keyMasks[keyIndex]) != 0) {
                keyIndex++;
                if (keyIndex == keyMasks.length) {
                    keyIndex = 0;
                    konamiMatched = true;
                    maxLevel = 10;
                    // Shows string 23 of table 1, then returns to the main menu with every level
                    // listed.
                    startMenu(4, 23);
                } 
            } else {
                keyIndex = 0;
            } 
        } 
        if (logoSprite != null) {
            if (sceneFrame == 0) {
                gfx.setColor(0);
                gfx.fillRect(0, 0, 176, 208);
                logoSprite.drawFrame(gfx, 0, 88, 104, 0, 0, 0);
                sceneFrame++;
            } 
        } else { 
            drawFadeScreen();
        } 
        if (sceneFrame == 1) {
            clipView(0, 0, 176, 208);
            drawButtonHints(gfx, menuItems[menuItems.length - 2], menuItems[menuItems.length - 1]);
            if (menuItemCount > 1 || menuAnimTimer != 0) {
                fontSprite.currentPalette = slideDirection > 0 ? 1 : 0;
                fontSprite.drawText(gfx, "b", slideX1, 174, 10);
                fontSprite.currentPalette = slideDirection < 0 ? 1 : 0;
                fontSprite.drawText(gfx, "a", slideX2, 174, 6);
            }
            sceneFrame++;
        }
        int blinkX;
        // The badge blinks over entry 7 while the sliding label is near the centre: after the
        // counter's increment, counts 5 to 10 draw it and counts 1 to 4 blank it, so it is on 6
        // frames and off 4.
        if (!adShown && menuItems[menuSelection] == 7 && (blinkX = 90 - slideDirection * 101 * slideSteps / 6) >= 70 && blinkX <= 110) {
            clipView(slideX1 + 2, 158, slideX2 - slideX1 - 4, 23);
            blinkCounter++;
            if (blinkCounter > 4) 
            { 
                gfx.drawImage(newBadge, 90, 164, 3);
            } else 
            { 
                gfx.setColor(0);
                gfx.fillRect(70, 144, 40, 40);
            } 
            if (blinkCounter == 10) 
            { 
                blinkCounter = 0;
            } 
        }
        if (menuAction >= 0) 
        { 
            drawMenuTransition();
        } else if (slideSteps == 0) {
            clipView(slideX1 + 2, 168, slideX2 - slideX1 - 4, 13);
            if (menuItems[menuSelection] == 7) {
                // Entry 7 uses palette 2; the chosen entry flashes palette 1 on odd countdown
                // frames.
                fontSprite.currentPalette = (menuAnimTimer & 1) == 1 && menuAnimTimer > 0 ? 1 : 2;
                if (menuAnimTimer < -3) {
                    fontSprite.drawText(gfx, menuLabel(savedSelection), 90, 174, 3);
                } else { 
                    fontSprite.drawText(gfx, menuLabel(menuItems[menuSelection] & 0xFFFF), 90, 174, 3);
                } 
            } else {
                fontSprite.currentPalette = (menuAnimTimer & 1) == 1 && menuAnimTimer > 0 ? 1 : 0;
                if (menuAnimTimer < -3) {
                    fontSprite.drawText(gfx, menuLabel(savedSelection), 90, 174, 3);
                } else { 
                    fontSprite.drawText(gfx, menuLabel(menuItems[menuSelection] & 0xFFFF), 90, 174, 3);
                } 
            }
            // Soft-key actions differ from the selected entry and run at once, while a selected
            // entry waits until its blink countdown reaches 1. With nothing pending, -1 masks to
            // 0xFFFF, which matches no action.
            if (menuAnimTimer == 1 || menuPending != menuItems[menuSelection]) {
                handleMenuAction(menuPending);
                menuPending = -1;
            }
            if (menuAnimTimer > 0) {
                menuAnimTimer--;
            } else if (menuAnimTimer >= 0) {
                handleMenuInput();
            } else {
                sceneFrame = 0;
                // Panel slide over 7 frames: the markers close 101 * k / 6 pixels and then reopen.
                // For example, menuAnimTimer -5 puts slideX1 at 38 + 101 * 2 / 6 = 71. The old
                // label shows while closing, below -3.
                if (menuAnimTimer < -3) 
                { 
                    slideX1 = 0x26 + (101 * (7 + menuAnimTimer) / 6);
                    slideX2 = 0x8f - (101 * (7 + menuAnimTimer) / 6);
                } else 
                { 
                    slideX1 = 0x26 + (101 * -menuAnimTimer / 6);
                    slideX2 = 0x8f - (101 * -menuAnimTimer / 6);
                } 
                menuAnimTimer++;
                if (menuAnimTimer == 0) {
                    slideX1 = 0x26;
                    slideX2 = 0x8f;
                }
            }
        } else {
            gfx.setColor(0);
            clipView(0x28, 0xa8, 0x65, 0xd);
            gfx.fillRect(0x28, 0xa8, 0x65, 0xd);
            if (menuItems[menuSelection] == 7) {
                fontSprite.currentPalette = 2;
            } else {
                fontSprite.currentPalette = 0;
            }
            // For example, direction -1 with 6 steps puts the new label at 90 + 101 = 191 (off
            // screen), and with 3 steps at 140; the old label stays 101 pixels to its left.
            int slideX = 90 - slideDirection * 101 * slideSteps / 6;
            fontSprite.drawText(gfx, menuLabel(menuItems[menuSelection] & 0xFFFF), slideX, 0xae, 3);
            int slideX3 = slideX + 101 * slideDirection;
            if (savedSelection == 7) {
                fontSprite.currentPalette = 2;
            } else {
                fontSprite.currentPalette = 0;
            }
            fontSprite.drawText(gfx, menuLabel(savedSelection), slideX3, 0xae, 3);
            slideSteps--;
            if (slideSteps == 0) {
                sceneFrame = 0;
                slideDirection = 0;
            }
        }
    }

    /**
     * Draws 16 overlapping lines at the same y, each shorter and brighter, so the line fades from
     * white at the centre to dark at the ends.
     */
    private static void drawShadeLine(Graphics graphics, int centerX, int centerY, int height) {
        for (int i = 0; i < 16; i++) {
            int shade = 0xf + (i << 4);
            graphics.setColor(shade, shade, shade);
            int half = height - ((i * height) >> 4);
            graphics.drawLine(centerX - half, centerY, centerX + half - 1, centerY);
        } 
    }

    /**
     * Lists the visible entries 16 pixels apart, centred on centerY, with an optional title and
     * shaded line above. For example, 3 entries and no title give top 104 - 24 - 13 = 67, and rows
     * at 83, 99 and 115.
     */
    private static void drawMenuPanel(Graphics graphics, int centerX, int centerY) {
        clipGraphics(graphics, 0, 0, 176, 208);
        int top = centerY - (menuItemCount * 16) / 2;
        if ((menuItems[0] & 0xFFFF) != 40) { 
            top += 10;
            fontSprite.currentPalette = 0;
            fontSprite.drawText(graphics, menuLabel(menuItems[0] & 0xFFFF), centerX, top - 20, 0x11);
            drawShadeLine(graphics, 90, top - 4, 60);
        } 
        top -= 13;
        fontSprite.currentPalette = 0;
        int row = 1;
        for (int i = 1; i <= menuItems.length - 3; i++) 
        { 
            int item;
            if (((item = menuItems[i]) & 0x20000) == 0) {
                fontSprite.drawText(graphics, menuLabel(item & 0xFFFF), centerX, top + row * 16, 0x11);
                row++;
            }
        } 
    }

    private static void drawMenuCursor(Graphics graphics, int centerX, int centerY) {
        if (menuItemCount <= 0) return;
        int top = centerY - (menuItemCount * 16) / 2 - 13;
        if ((menuItems[0] & 0xFFFF) != 40) { 
            top += 10;
        } 
        int visibleIndex = menuSelection;
        // Hidden entries before the selection take no row, so they are subtracted to find its
        // screen row.
        for (int i = 1; i < menuSelection; i++) 
        { 
            if ((menuItems[i] & 0x20000) != 0) {
                visibleIndex--;
            }
        } 
        // The cursor label blinks: palette 1 for 4 frames, palette 0 for 4.
        fontSprite.currentPalette = blinkFrame % 8 < 4 ? 1 : 0;
        fontSprite.drawText(graphics, menuLabel(menuItems[menuSelection] & 0xFFFF), centerX, top + visibleIndex * 16, 0x11);
        blinkFrame++;
    }

    /**
     * Entries 20 and 22 show the next string when their switch is off, and entry 2 shows string 2
     * before any level beyond 0 is reached and string 0 after.
     */
    private static String menuLabel(int item) {
        if (item == 20) {
            return getString(0, soundOn ? item : item + 1);
        } 
        if (item == 22) {
            return getString(0, musicOn ? item : item + 1);
        } 
        if (item == 2) {
            return getString(0, maxLevel == 0 ? 2 : 0);
        } 
        return getString(0, item);
    }

    /**
     * With more than one visible entry, key bits 0x1414 (key codes -3, -1, 4, 2) select the
     * previous entry and 0x2940 (key codes -4, -2, 8, 6) the next, wrapping and skipping hidden
     * ones and starting a 6-frame slide. Key code -7 triggers the right soft-key action, -6 the
     * left one, and 0x4020 (key code -5 or 5) the selected entry.
     */
    private static void handleMenuInput() {
        if (menuItemCount > 1) {
            if ((keysPressed & 0x1414) != 0) {
                playSound(-2);
                savedSelection = menuItems[menuSelection] & 0xFFFF;
                do {
                    menuSelection--;
                    if (menuSelection <= 0) {
                        menuSelection = menuItems.length - 3;
                    } 
                } while ((menuItems[menuSelection] & 0x20000) != 0);
                blinkFrame = 0;
                sceneFrame = 0;
                slideSteps = 6;
                slideDirection = 1;
            } else if ((keysPressed & 0x2940) != 0) {
                playSound(-2);
                savedSelection = menuItems[menuSelection] & 0xFFFF;
                do {
                    menuSelection++;
                    if (menuSelection > menuItems.length - 3) {
                        menuSelection = 1;
                    } 
                } while ((menuItems[menuSelection] & 0x20000) != 0);
                blinkFrame = 0;
                sceneFrame = 0;
                slideSteps = 6;
                slideDirection = -1;
            }
        }
        if ((keysPressed & 0x8000) != 0) {
            if (menuItems[menuItems.length - 2] != 40) {
                playSound(-2);
                menuPending = menuItems[menuItems.length - 2];
                menuAnimTimer = 3;
                // With a single entry there is no blink delay.
                if (menuItemCount == 1) {
                    handleMenuAction(menuPending);
                }
            }
        } else if ((keysPressed & 0x10000) != 0) { 
            if (menuItems[menuItems.length - 1] != 40) {
                playSound(-2);
                menuPending = menuItems[menuItems.length - 1];
                menuAnimTimer = 3;
                if (menuItemCount == 1) {
                    handleMenuAction(menuPending);
                }
            }
        } else if ((keysPressed & 0x4020) != 0 && menuItemCount > 1) { 
            playSound(-2);
            menuPending = menuItems[menuSelection];
            menuAnimTimer = 3;
        }
    }

    /**
     * Runs a menu or soft-key action; the low 16 bits are the action id. 9 to 19 start levels 0 to
     * 10, 20 and 22 toggle sound and music, 24 and 36 go back, 29 and 32 go back with a slide, 31,
     * 34 and 35 return to the main menu, 28 quits and 37 acts on the selected entry.
     */
    private static void handleMenuAction(int action) {
        int actionId;
        switch (actionId = action & 0xFFFF) {
            case 1: 
                // Continue: updateContinueFlag hides it while unlockLevel is negative, so this
                // maps to the level actions 9 to 19.
                handleMenuAction(9 + unlockLevel);
                return;
            case 2: 
                // Before any progress, the level entry starts level 0 directly instead of opening
                // the level menu.
                if (maxLevel == 0) {
                    handleMenuAction(9);
                    return;
                } 
                enterMenu(1);
                return;
            case 3: 
                enterMenu(2);
                return;
            case 4: 
                pushState();
                sceneState = 12;
                return;
            case 5: 
                // Text pages from string table 1: 5 pages from 25, or from 30 when sceneKind is 3.
                showTextPages(sceneKind == 3 ? 30 : 25, 5);
                return;
            case 6: 
                // 10 pages from 35; page 35 shows the version.
                showTextPages(35, 10);
                return;
            case 7: 
                pushState();
                adIndex = 0;
                // Opening the ads marks adShown and saves it, so the badge is no longer shown.
                loadAdPages(true);
                sceneState = 13;
                return;
            case 8: 
                enterMenu(4);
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
                // Level actions are numbered 9 upward, so action 9 is level 0.
                targetLevel = actionId - 9;
                loadedLevel = -1;
                sceneState = 6;
                loadProgress = 0;
                sceneFrame = 0;
                enterLevelFlag = true;
                break;
            case 20: 
                soundOn = !soundOn;
                if (!soundOn) { 
                    stopSounds();
                } else if (sceneState == 5) { 
                    playSound(0);
                } 
                sceneFrame = 0;
                return;
            case 22: 
                musicOn = !musicOn;
                syncSettings(true);
                sceneFrame = 0;
                if (!musicOn) 
                { 
                    clearSelectedItem();
                    return;
                } 
                break;
            case 24: 
                setBusyTime(2);
                popState();
                dirtyFlags = -1;
                return;
            case 25: 
                popState();
                // Returns from pause, then restarts the current level from scratch.
                handleFlags(11);
                return;
            case 26: 
                enterMenu(6);
                return;
            case 28: 
                sceneState = 0;
                return;
            case 36: 
                if (sceneState == 9) { 
                    handleMenuAction(24);
                    return;
                } 
                // falls through
            case 29: 
            case 32: 
                savedSelection = menuItems[menuSelection] & 0xFFFF;
                popState();
                sceneFrame = -1;
                menuAnimTimer = -7;
                return;
            case 34: 
            case 35: 
                // The first menu's two answers set soundOn before the full load starts.
                soundOn = actionId == 34;
                // falls through
            case 31: 
                exitToMenu();
                return;
            case 37: 
                if (menuItemCount > 0) {
                    handleMenuAction(menuItems[menuSelection]);
                    return;
                } 
                break;
            default: 
                break;
        } 
    }

    /**
     * Sets up main menu 0 as the state to return to, pushes it, and shows the loader with
     * enterLevelFlag false. The loader then rebuilds the title scene, and the title transition's
     * popState lands on this menu.
     */
    private static void exitToMenu() {
        setBusyTime(10);
        resetMenuStack();
        sceneState = 5;
        updateContinueFlag();
        setMenu(0, 1);
        pushState();
        sceneState = 6;
        loadProgress = 0;
        sceneFrame = 0;
        enterLevelFlag = false;
    }

    /**
     * Entry 1 of menu 0 (action 1, Continue) is hidden while unlockLevel is negative.
     */
    private static void updateContinueFlag() {
        if (unlockLevel < 0) { 
            menuLayouts[0][1] |= 0x20000;
            return;
        } 
        menuLayouts[0][1] &= ~0x20000;
    }

    /**
     * Saves the scene, menu row and selection, then starts the caller's screen with selection 1
     * and a full redraw. The stack holds 8 entries; stackDepth is -1 when empty.
     */
    private static void pushState() {
        stackDepth++;
        stackState[stackDepth] = sceneState;
        stackMenu[stackDepth] = menuIndex;
        stackIndex[stackDepth] = menuSelection;
        menuSelection = 1;
        sceneFrame = 0;
    }

    /**
     * Restores the scene and menu, with its row's hidden entries recomputed by setMenu.
     */
    private static void popState() {
        sceneState = stackState[stackDepth];
        setMenu(stackMenu[stackDepth], stackIndex[stackDepth]);
        stackDepth--;
        sceneFrame = 0;
    }

    private static void resetMenuStack() {
        stackDepth = -1;
        sceneFrame = 0;
    }

    /**
     * Runs one loader step per frame. Step 1 stops sound and saves unlockLevel for a level load; 2
     * frees the previous level's state; 3 to 13 load assets and 14 to 25 level files, both only on
     * the first load. Steps 26 to 29 are level events, skipped when the same level is already
     * current; 30 creates snow and spawns; 31 shows the level card or starts the title transition.
     */
    private static void updateLoadScreen() {
        if (sceneFrame <= 0) {
            drawCount = 0;
            clipView(0, 0, 176, 208);
            gfx.setColor(0);
            gfx.fillRect(0, 0, 176, 208);
            if (logoSprite != null) {
                gfx.setColor(0);
                gfx.fillRect(0, 0, 176, 208);
                logoSprite.drawFrame(gfx, 0, 88, 104, 0, 0, 0);
            } else if (enterLevelFlag) {
                if (enterLevelFlag) { 
                    pendingFlag = true;
                } 
                fontSprite.currentPalette = 0;
                fontSprite.drawMultilineText(gfx, getString(1, 45 + targetLevel), 88, 74, 3);
            } else {
                drawBorderLines(0x66, 0x6a);
            }
            gfx.setColor(0x422F0B);
            gfx.drawRect(56, 188, 64, 6);
            gfx.drawRect(58, 190, 60, 2);
            sceneFrame = 1;
        }
        fontSprite.currentPalette = 0;
        fontSprite.drawText(gfx, getString(1, 20), 88, 186, 0x21);
        // The bar fills 60 pixels over the 31 steps: for example, step 15 gives 60 * 15 / 31 = 29
        // pixels.
        int barWidth = (60 * loadProgress) / 31;
        gfx.setColor(0x8C7432);
        gfx.fillRect(58, 190, barWidth, 2);
        // Loading is spread over frames; each step does one part of the work
        if (loadProgress != 0) { 
            if (loadProgress == 1) {
                stopSounds();
                if (enterLevelFlag) {
                    if (pendingFlag) { 
                        pendingFlag = false;
                    }
                    unlockLevel = targetLevel;
                    syncSettings(true);
                }
                System.gc();
            } else if (loadProgress == 2) {
                System.gc();
                resetLevelState();
            } else if (loadProgress >= 3 && loadProgress <= 25) {
                if (!loaded) {
                    if (loadProgress >= 14) {
                        loadLevel(loadProgress - 14);
                    } else {
                        loadStep(loadProgress - 3);
                    }
                }
            } else if (loadProgress >= 26 && loadProgress <= 29) {
                System.gc();
                if (loadProgress == 26 && currentLevel != -1 && currentLevel == targetLevel) { 
                    // Jumping to 29 is followed by the increment below, so the next frame runs
                    // step 30 and no event runs.
                    loadProgress = 29;
                } else { 
                    handleEvent(targetLevel, loadProgress);
                } 
            } else {
                // Step 31: a level load shows the level card; otherwise the logo is dropped and
                // the title transition starts.
                if (loadProgress != 30) { 
                    if (enterLevelFlag) { 
                        setBusyTime(5);
                        sceneFrame = 0;
                        sceneState = 7;
                    } else { 
                        logoSprite = null;
                        handleFlags(32);
                    } 
                    System.gc();
                    return;
                } 
                if (worldIndex == 2) { 
                    initSnow();
                } 
                if (enterLevelFlag) { 
                    handleFlags(2);
                } else { 
                    handleFlags(16);
                } 
            }
        }
        loadProgress++;
    }

    /**
     * Shows the level name (string 7 + targetLevel of table 1) and, except in levels 2 and 4, the
     * subtitle; a prompt blinks every 16 frames. Any key but key code -10 starts play.
     */
    private static void updateLevelCard() {
        if (sceneFrame == 0) {
            clipView(0, 0, 176, 208);
            gfx.setColor(0);
            gfx.fillRect(0, 0, 176, 208);
            fontSprite.currentPalette = 0;
            fontSprite.drawText(gfx, getString(1, 7 + targetLevel), 88, 0x5e, 0x21);
            if (currentLevel != 2 && currentLevel != 4) {
                fontSprite.drawText(gfx, getString(0, 9 + targetLevel), 88, 0x6a, 0x21);
            }
        }
        if (sceneFrame % 16 == 0) { 
            gfx.setColor(0);
            gfx.fillRect(0, 196, 176, 208);
        } else if (sceneFrame % 16 == 8) {
            fontSprite.currentPalette = 1;
            fontSprite.drawMultilineText(gfx, getString(1, 22), 88, 206, 0x21);
        }
        sceneFrame++;
        if (keysPressed != 0 && (keysPressed & 0x100000) == 0) {
            handleFlags(8);
        } 
    }

    /**
     * With load true, loads the arrow and page images and the ad URLs from the JAD properties,
     * marks adShown and saves it; with false, releases them.
     */
    private static void loadAdPages(boolean load) {
        if (load) 
        { 
            try { 
                arrowImage = Image.createImage("/arrows.png");
                adImage = Image.createImage(new StringBuffer().append("/gameadd").append(adIndex).append(".png").toString());
                adUrls = new String[4];
                for (int i = 0; i < 4; i++) 
                { 
                    adUrls[i] = MainMidlet.instance.getAppProperty(adPropertyKeys[i]);
                    if (adUrls[i] == null) {
                        adUrls[i] = "";
                    }
                    // A missing property, "no" in any case, or blank text all become the empty
                    // string, which disables the link for that page.
                    if (adUrls[i].toLowerCase().compareTo("no") == 0 || adUrls[i].trim().compareTo("") == 0) {
                        adUrls[i] = "";
                    }
                    System.out.println(adUrls[i]);
                } 
            }
            catch (Exception ex) {
                System.out.println(new StringBuffer().append("").append(ex).toString());
            }
            adShown = true;
            syncSettings(true);
        } else { 
            arrowImage = null;
            adImage = null;
            adUrls = null;
            System.gc();
        } 
    }

    /**
     * Draws the current ad page when sceneFrame is 0 or less, then animates the arrows, turns
     * pages with the side keys, opens the leave confirmation with key code -6, and opens the
     * page's link with the select keys.
     */
    private static void updateAdScreen() {
        if (sceneFrame <= 0) {
            clipView(0, 0, 176, 208);
            drawGradientBands();
            if (adIndex != 3) {
                gfx.drawImage(adImage, 88, 89, 3);
                fontSprite.currentPalette = 1;
                fontSprite.drawMultilineText(gfx, getString(1, 56 + adIndex), 88, 193, 3);
                // The link label shows only while the arrows move left (scrollDirection negative),
                // so it blinks with their bounce.
                if (scrollDirection < 0 && !adOverlayOpen && adUrls[adIndex] != "") {
                    adTitle = getString(1, 61);
                    int titleWidth = 4 * adTitle.length();
                    gfx.setColor(0xFFFF0000);
                    gfx.fillRect(88 - (titleWidth / 2) - 3, 97, titleWidth + 6, 16);
                    fontSprite.currentPalette = 1;
                    fontSprite.drawMultilineText(gfx, adTitle, 88, 104, 3);
                }
            } else {
                introSprite.drawFrame(gfx, 0, 88, 25, 0, 0, 0);
                fontSprite.currentPalette = 1;
                fontSprite.drawMultilineText(gfx, getString(1, 59), 88, 104, 3);
                if (scrollDirection < 0 && !adOverlayOpen && adUrls[adIndex] != "") {
                    adTitle = getString(1, 60);
                    int titleWidth = 4 * adTitle.length();
                    gfx.setColor(0xFFFF0000);
                    gfx.fillRect(88 - (titleWidth / 2) - 2, 127, titleWidth + 4, 16);
                    fontSprite.currentPalette = 1;
                    fontSprite.drawMultilineText(gfx, adTitle, 88, 134, 3);
                }
            }
            gfx.drawRegion(arrowImage, 0, 0, 16, 27, 0, 164 + scrollPosition, 104, 3);
            gfx.drawRegion(arrowImage, 17, 0, 16, 27, 0, 12 - scrollPosition, 104, 3);
            drawButtonHints(gfx, 40, 37);
            sceneFrame = 1;
        }
        if (adOverlayOpen) {
            updateLeaveConfirm();
            return;
        }
        scrollTimer++;
        // The threshold of 1 moves the arrows and repaints the page every frame.
        if (scrollTimer >= 1) {
            scrollTimer = 0;
            sceneFrame = 0;
            scrollPosition += scrollDirection;
            // Starting at 1 and moving up, the arrows turn back after 4 and after -2, so they
            // bounce between -2 and 4.
            if (scrollPosition > 3 || scrollPosition < -1) 
            { 
                scrollDirection *= -1;
            } 
        }
        if ((keysPressed & 0x1010) != 0) {
            gfx.drawRegion(arrowImage, 17, 28, 16, 27, 0, 12 - scrollPosition, 104, 3);
            playSound(-2);
            sceneFrame = 0;
            adIndex--;
            if (adIndex < 0) {
                adIndex = adCount - 1;
                sceneFrame = -1;
            }
            if (adIndex != 3) 
            { 
                try {
                    adImage = Image.createImage(new StringBuffer().append("/gameadd").append(adIndex).append(".png").toString());
                }
                catch (Exception ex) {
                    System.out.println(ex);
                }
            } 
        } else if ((keysPressed & 0x2040) != 0) 
        { 
            gfx.drawRegion(arrowImage, 0, 28, 16, 27, 0, 164 + scrollPosition, 104, 3);
            playSound(-2);
            adIndex++;
            sceneFrame = 0;
            if (adIndex >= adCount) {
                adIndex = 0;
                sceneFrame = -1;
            }
            if (adIndex != 3) 
            { 
                try {
                    adImage = Image.createImage(new StringBuffer().append("/gameadd").append(adIndex).append(".png").toString());
                }
                catch (Exception ex) {
                    System.out.println(ex);
                }
            } 
        } else if ((keysPressed & 0x10000) != 0) { 
            adOverlayOpen = true;
            adSelectYes = true;
            adOverlayDrawn = false;
            sceneFrame = -1;
        } else if ((keysPressed & 0x4020) != 0) { 
            try { 
                if (adUrls[adIndex] != "") {
                    // Opening a link ends the game loop by setting sceneState to 0.
                    MainMidlet.instance.platformRequest(adUrls[adIndex]);
                    sceneState = 0;
                }
            }
            catch (Exception ex) {
                System.out.println(new StringBuffer().append("").append(ex).toString());
            }
        }
    }

    /**
     * Leave confirmation: two options from string table 0, the selected one blinking with
     * scrollTimer. The up or down keys (bits 0xd04) switch between them, and the select or left
     * soft keys confirm. The first option closes the overlay and stays; the second leaves the ad
     * pages and frees their images.
     */
    private static void updateLeaveConfirm() {
        if (!adOverlayDrawn) {
            // Darken the screen with a translucent 2x2 tile
            Image image = Image.createRGBImage(new int[] { 0x90000000, 0x90000000, 0x90000000, 0x90000000 }, 2, 2, 
                                               true);
            for (int x = 0; x < 176; x += 2) {
                for (int y = 0; y < 208; y += 2) {
                    gfx.drawImage(image, x, y, 0);
                } 
            } 
            adOverlayDrawn = true;
        }
        gfx.setColor(0);
        for (int x = -208; x < 176; x += 2) {
            gfx.drawLine(x, 0, x + 208, 208);
        } 
        gfx.fillRect(0, 0, 176, 45);
        gfx.fillRect(0, 163, 176, 45);
        drawBorderLines(45, 163);
        fontSprite.currentPalette = 0;
        fontSprite.drawText(gfx, getString(0, 24), 88, 97, 3);
        fontSprite.drawText(gfx, getString(0, 26), 88, 0x6f, 3);
        fontSprite.currentPalette = 1;
        // The highlight shows on 5 of every 11 frames of scrollTimer.
        if (scrollTimer > 5) {
            if (adSelectYes) {
                fontSprite.drawText(gfx, getString(0, 24), 88, 97, 3);
            } else {
                fontSprite.drawText(gfx, getString(0, 26), 88, 0x6f, 3);
            }
        }
        drawButtonHints(gfx, 40, 37);
        scrollTimer++;
        if (scrollTimer > 10) {
            scrollTimer = 0;
        }
        if ((keysPressed & 0xd04) != 0) {
            playSound(-2);
            sceneFrame = 0;
            adSelectYes = !adSelectYes;
            adOverlayDrawn = false;
        } else if ((keysPressed & 0x14020) != 0) 
        { 
            sceneFrame = 0;
            adOverlayDrawn = false;
            if (adSelectYes) {
                adOverlayOpen = false;
            } else {
                adOverlayOpen = false;
                loadAdPages(false);
                popState();
            }
        }
    }

    /**
     * Fills the screen with 16 pairs of 14-pixel bands spreading out from y 104; the blue level
     * falls by 15 per pair from 255.
     */
    private static void drawGradientBands() {
        int shade = 0xff;
        for (int i = 0; i < 16; i++) {
            gfx.setColor(0 | shade);
            gfx.fillRect(0, 0x68 + (0x68 * i) / 16, 176, 0xe);
            gfx.fillRect(0, 0x68 - (0x68 * (i + 1)) / 16, 176, 0xe);
            shade -= 0xf;
        } 
    }

    /**
     * Opens page firstPage of string table 1; pages run to firstPage + pageCount - 1.
     */
    private static void showTextPages(int firstPage, int pageCount) {
        pushState();
        menuBase = firstPage;
        menuLimit = pageCount;
        menuCursor = 0;
        sceneState = 11;
    }

    /**
     * Draws the current page when sceneFrame is 0 or less. Key bits 0x1010 go back one page and
     * 0xa040 forward, and either leaves at the ends; key code -6 leaves at once.
     */
    private static void updateTextScreen() {
        if (sceneFrame <= 0) {
            clipView(0, 0, 176, 208);
            gfx.setColor(0xFF000000);
            gfx.fillRect(0, 0, 176, 208);
            fontSprite.currentPalette = 0;
            String text = getString(1, menuBase + menuCursor);
            if (menuBase == 35 && menuCursor == 0) {
                // Insert the application version at the '*' placeholder
                int star = text.indexOf("*");
                // Text before the first '*' and after it are kept; the page string must contain
                // '*', or indexOf returns -1 and substring fails.
                text = new StringBuffer().append(text.substring(0, star)).append(appVersion).append(text.substring(star + 1)).toString();
            }
            fontSprite.drawMultilineText(gfx, text, 88, 104, 3);
            drawButtonHints(gfx, 38, 39);
            sceneFrame = 1;
        }
        if ((keysPressed & 0x1010) != 0) {
            playSound(-2);
            sceneFrame = 0;
            menuCursor--;
            if (menuCursor < 0) {
                popState();
                sceneFrame = -1;
                return;
            }
        } else if ((keysPressed & 0xa040) != 0) 
        { 
            playSound(-2);
            menuCursor++;
            sceneFrame = 0;
            if (menuCursor >= menuLimit) {
                popState();
                sceneFrame = -1;
                return;
            }
        } else if ((keysPressed & 0x10000) != 0) { 
            sceneFrame = 0;
            menuCursor = menuBase;
            popState();
            sceneFrame = -1;
        }
    }

    /**
     * Enters the title transition (sceneState 4) with the title script looping behind it. true
     * opens the bands from the middle; false first closes them from the edges (state 2), which
     * then calls this with true.
     */
    private static void startGame(boolean flag) {
        sceneState = 4;
        transitionStep = 0;
        if (flag) { 
            transitionState = 1;
            sceneFrame = 0;
        } else { 
            transitionState = 2;
            sceneFrame = 1;
        } 
        startScript(0, true);
    }

    private static void drawBorderLines(int top, int bottom) {
        gfx.setColor(0x28221D);
        gfx.fillRect(0, top - 1, 176, 3);
        gfx.fillRect(0, bottom - 1, 176, 3);
        gfx.setColor(0x3B3028);
        gfx.drawLine(0, top, 176, top);
        gfx.drawLine(0, bottom, 176, bottom);
    }

    /**
     * Draws the title transition; the world is drawn between the bands. State 2 moves the bands
     * from 22 and 186 inward by 8 per step to 102 and 106. State 1 holds them there, then from
     * step 11 to 16 moves them apart to 54 and 154, and at step 17 switches to state 3 and pops
     * back to the menu. State 3 keeps the title scene running behind the menu.
     */
    private static void drawFadeScreen() {
        Sprite fadeSprite;
        int hasFade = (fadeSprite = sprites[28]) != null ? 1 : 0;
        if (sceneFrame <= 0) {
            gfx.setColor(0);
            gfx.fillRect(0, 0, 176, 208);
            if (logoSprite != null) {
                logoSprite.drawFrame(gfx, 0, 88, 104, 0, 0, 0);
            }
        }
        switch (transitionState) {
            case 0: 
                sceneFrame = 1;
                drawBorderLines(0x66, 0x6a);
                if (hasFade != 0) { 
                    fadeSprite.drawFrame(gfx, 0, 88, 0x6a, 0, 0, 0);
                    fadeSprite.drawFrame(gfx, 1, 88, 0x9e, 0, 0, 0);
                } 
                break;
            case 1: 
            case 3: 
                if (transitionStep == 0) 
                { 
                    transitionTopY = 0x66;
                    transitionBottomY = 0x6a;
                } else if (transitionStep >= 11 && transitionStep <= 16) {
                    transitionTopY -= 8;
                    transitionBottomY += 8;
                }
                runScript();
                renderWorld();
                if (sceneFrame <= 0) {
                    clipView(0, 0, 176, 208);
                    drawBorderLines(transitionTopY, transitionBottomY);
                    if (hasFade != 0) {
                        fadeSprite.drawFrame(gfx, 1, 88, transitionBottomY + 54, 0, 0, 0);
                    }
                    sceneFrame = 1;
                }
                if (hasFade != 0) {
                    fadeSprite.drawFrame(gfx, 0, 88, transitionTopY + 2, 0, 0, 0);
                }
                break;
            case 2: 
                sceneFrame = 1;
                if (transitionStep == 0) 
                { 
                    transitionTopY = 22;
                    transitionBottomY = 186;
                } else if (transitionStep >= 1 && transitionStep <= 10) {
                    transitionTopY += 8;
                    transitionBottomY -= 8;
                }
                clipView(0, 0, 176, 208);
                gfx.setColor(0);
                gfx.fillRect(0, 0, 176, transitionTopY - 1);
                gfx.fillRect(0, transitionBottomY + 1, 176, 208 - transitionBottomY - 1);
                drawBorderLines(transitionTopY, transitionBottomY);
                if (hasFade != 0) {
                    fadeSprite.drawFrame(gfx, 1, 88, transitionBottomY + 54, 0, 0, 0);
                    fadeSprite.drawFrame(gfx, 0, 88, transitionTopY + 2, 0, 0, 0);
                }
                transitionStep++;
                if (transitionStep >= 11) {
                    startGame(true);
                }
                break;
        } 
        if (transitionState == 1) {
            sceneFrame = 0;
            transitionStep++;
            if (transitionStep >= 17) {
                transitionState = 3;
                popState();
            }
        }
    }

    /**
     * Draws one credit page; page 2 adds the background image, two credit entries and string 20 of
     * table 1.
     */
    private static void drawCreditsScreen() {
        gfx.setColor(0xFF000000);
        gfx.fillRect(0, 0, 176, 208);
        fontSprite.currentPalette = 0;
        if (menuCursor == 2) {
            if (backgroundSprite != null) {
                backgroundSprite.drawFrame(gfx, 0, 88, 104, 0, 0, 0);
            }
            fontSprite.drawMultilineText(gfx, credits[menuCursor + 0], 88, 58, 0x21);
            fontSprite.drawMultilineText(gfx, credits[menuCursor + 1], 88, 136, 0x11);
            fontSprite.drawText(gfx, getString(1, 20), 88, 150, 1);
            return;
        }
        fontSprite.drawMultilineText(gfx, credits[menuCursor], 88, 104, 3);
    }

    /**
     * Precomputes the end offsets of each intro star row: 8 bands of 20 rows, each a random 0 to
     * 49 plus 20 per band plus the square of the row's distance from row 10, so the rows curve.
     */
    private static void initStarfield() {
        int index = 0;
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 20; j++) {
                int offset;
                if ((offset = j - 10) < 0) {
                    offset = -offset;
                }
                int sq = offset * offset;
                starField[index++] = Math.abs(random.nextInt() % 50) + i * 20 + sq;
                starField[index++] = Math.abs(random.nextInt() % 50) + i * 20 + sq;
            } 
        } 
    }

    /**
     * Draws count bands of 20 rows from y 94. Each row runs from its left offset to 176 minus its
     * right offset, widened by phase * 10 pixels at both ends, and rows whose ends cross are
     * skipped.
     */
    private static void drawStars(int count, int phase) {
        int index = 0;
        for (int i = 0; i < count; i++) {
            gfx.setColor(colors[i]);
            for (int j = 0; j < 20; j++) 
            {
                int x1 = starField[index++] - (phase * 10);
                int x2 = 176 - starField[index++] + (phase * 10);
                if (x1 < x2) {
                    gfx.drawLine(x1, 0x5e + j, x2, 0x5e + j);
                }
            } 
        } 
    }

    /**
     * Intro logo: phase 10 clears the screen and seeds the star rows. Phases 11 to 14 add bands
     * while narrowing them, and 15 to 18 widen them again, each frame clearing the strip first.
     * From phase 19 the intro sprite is drawn.
     */
    private static void drawIntroScreen() {
        if (introPhase == 10 || sceneFrame == 0) {
            gfx.setColor(0);
            gfx.fillRect(0, 0, 176, 208);
            sceneFrame++;
        }
        if (introPhase == 10) {
            initStarfield();
        }
        if (introPhase >= 11 && introPhase <= 19) {
            gfx.setColor(0);
            gfx.fillRect(0, 0x54, 176, 0x28);
        }
        if (introPhase >= 11 && introPhase <= 14) {
            int phase;
            drawStars(phase = (introPhase - 10) * 2, 2 * (9 - phase));
        }
        if (introPhase >= 15 && introPhase <= 18) {
            int phase;
            drawStars(phase = (introPhase - 14) * 2, phase);
        }
        if (introPhase >= 19 && introSprite != null) 
        { 
            introSprite.drawFrame(gfx, 0, 88, 0x68, 0, 0, 0);
        } 
    }

    /**
     * Resets the clip to the whole surface before intersecting, because clipRect can only narrow
     * the current clip: 192 square for the offscreen cache, 176 by 208 for the screen.
     */
    private static final void clipGraphics(Graphics graphics, int x, int y, int w, int h) {
        if (graphics == offscreenGraphics) {
            graphics.setClip(0, 0, 192, 192);
        } else {
            graphics.setClip(0, 0, 176, 208);
        }
        graphics.clipRect(x, y, w, h);
    }

    private static final void clipView(int x, int y, int w, int h) {
        gfx.setClip(0, 0, 176, 208);
        gfx.clipRect(x, y, w, h);
    }

    private static final void clipOffscreen(int x, int y, int w, int h) {
        offscreenGraphics.setClip(0, 0, 192, 192);
        offscreenGraphics.clipRect(x, y, w, h);
    }

    /**
     * Ignores keys for time frames and forgets all key state, so a key held across a scene change
     * does not act twice.
     */
    public static void setBusyTime(int time) {
        inputLockTime = time;
        keysPrevious = 0;
        keysPressed = 0;
        keysHeld = 0;
    }

    public final void keyPressed(int keyCode) {
        if (inputLockTime > 0) return;
        // Replaces rather than adds to the held set, so only the last key pressed counts as held.
        keysHeld = mapKeyCode(keyCode);
        // Detect double taps on left and right
        if ((keysHeld & 0x1010) != 0) { 
            long now = System.currentTimeMillis();
            // A second tap on key bits 0x1010 within 500 ms makes tapCount 4; the first tap sets
            // 3.
            if (tapCount == 3 && now - lastTapTime < 500) {
                tapCount = 4;
                lastTapTime = 0;
            } else { 
                tapCount = 3;
                lastTapTime = now;
            } 
        } 
        if ((keysHeld & 0x2040) != 0) {
            long now = System.currentTimeMillis();
            if (tapCount == 5 && now - lastTapTime < 500) 
            { 
                tapCount = 6;
                lastTapTime = 0;
                return;
            } 
            tapCount = 5;
            lastTapTime = now;
        }
    }

    public final void keyRepeated(int keyCode) {
        if (inputLockTime > 0) return;
        keysHeld = mapKeyCode(keyCode);
    }

    public final void keyReleased(int keyCode) {
        // A key already seen by a frame is cleared now; one no frame has seen is only marked, so
        // renderFrame can count it once.
        int mapped = mapKeyCode(keyCode);
        if ((keysPrevious & mapped) != 0) {
            keysHeld &= ~mapped;
        } else 
        { 
            keysReleased |= mapped;
        } 
    }

    /**
     * Gives each key its own bit; unknown codes give 0 and do nothing.
     */
    private static int mapKeyCode(int keyCode) {
        switch (keyCode) {
            case -11: 
                return 0x200000;
            case -10: 
                return 0x100000;
            case -7: 
                return 0x8000;
            case -6: 
                return 0x10000;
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
                return 0x80000;
            case KEY_STAR: 
                return 0x40000;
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
     * With an offset table, the first two bytes are a little-endian count followed by that many
     * little-endian end offsets. Without one, every zero byte ends a string and its end offset is
     * the index after it. For example, the bytes "AB\0C\0" give offsets {3, 5}.
     */
    private static void setStringTable(int index, byte[] data, byte[] offsets) {
        stringData[index] = data;
        if (offsets != null) {
            int count = (offsets[0] & 0xFF) | ((offsets[1] & 0xFF) << 8);
            stringOffsets[index] = new short[count];
            int pos = 2;
            for (int i = 0; i < count; i++) {
                stringOffsets[index][i] = (short)((offsets[pos++] & 0xFF) + ((offsets[pos++] & 0xFF) << 8));
            } 
        } else { 
            // Without an offset table, strings are separated by zero bytes
            int count = 0;
            for (int i = 0; i < stringData[index].length; i++) {
                if (stringData[index][i] == 0) {
                    count++;
                } 
            } 
            stringOffsets[index] = new short[count];
            int pos = 0;
            for (int i = 0; i < stringData[index].length; i++) {
                if (stringData[index][i] == 0) {
                    stringOffsets[index][pos++] = (short)(i + 1);
                } 
            } 
        } 
    }

    /**
     * Item i runs from the previous end offset (0 for item 0) up to its own end minus one
     * terminator byte. For example, offsets {3, 5} give item 1 as 1 byte from position 3.
     * Out-of-range items give the empty string.
     */
    private static String getString(int table, int item) {
        if (item >= 0 && item < stringOffsets[table].length) {
            int start = item == 0 ? 0 : stringOffsets[table][item - 1] & 0xFFFF;
            int len;
            if ((len = (stringOffsets[table][item] & 0xFFFF) - start - 1) == 0) {
                return "";
            }
            return new String(stringData[table], start, len);
        } 
        return "";
    }

    // Loads (save == false) or stores (save == true) progress and settings
    private static void syncSettings(boolean save) {
        RecordStore store = null;
        try {
            // Uses the first record of the store "KK", creating the store if needed: byte 0
            // maxLevel, 1 unlockLevel, 2 musicOn, 3 adShown.
            RecordEnumeration enumeration = (store = RecordStore.openRecordStore("KK", true))
                    .enumerateRecords(null, null, false);
            if (save) {
                byte[] data;
                (data = new byte[4])[0] = (byte) maxLevel;
                data[1] = (byte) unlockLevel;
                data[2] = musicOn ? (byte) 1 : (byte) 0;
                data[3] = adShown ? (byte) 1 : (byte) 0;
                if (enumeration.hasNextElement()) {
                    store.setRecord(enumeration.nextRecordId(), data, 0, data.length);
                } else {
                    store.addRecord(data, 0, data.length);
                }
            } else if (enumeration.hasNextElement()) {
                byte[] record;
                // Bytes are signed, so a stored unlockLevel of -1 or -2 reads back as negative.
                maxLevel = (record = store.getRecord(enumeration.nextRecordId()))[0];
                unlockLevel = record[1];
                musicOn = record[2] != 0;
                adShown = record[3] != 0;
            } else {
                // With no saved record: no progress, Continue hidden, music on.
                maxLevel = 0;
                unlockLevel = -1;
                musicOn = true;
            }
            enumeration.destroy();
        } catch (Exception ex) {}
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception ex) {}
        System.gc();
    }

    public static short readShortLE(byte[] data, int pos) {
        // Example: bytes 0x34 then 0x12 give 0x1234, and 0xFF 0xFF give -1.
        return (short)((data[pos++] & 0xFF) | ((data[pos] & 0xFF) << 8));
    }

    public static int readIntLE(byte[] data, int pos) {
        return (data[pos++] & 0xFF) | ((data[pos++] & 0xFF) << 8) | ((data[pos++] & 0xFF) << 16) | ((data[pos] & 0xFF) << 24);
    }

    // Opens a packed resource file; when cacheAll is set all chunks are read into memory
    private static void loadResource(String path, boolean cacheAll) {
        // Any previously open file is closed first, since only one file is read at a time.
        closeResource();
        currentPath = path;
        try { 
            dataStream = "a".getClass().getResourceAsStream(path);
            // Header: a 2-byte little-endian count, then count 4-byte little-endian offsets
            // measured from the end of the header. Chunk i spans offsets i to i+1, so there are
            // count-1 chunks.
            chunkCount = dataStream.read() & 0xFF;
            chunkCount += (dataStream.read() & 0xFF) << 8;
            chunkOffsets = new int[chunkCount];
            for (int i = 0; i < chunkCount; i++) {
                chunkOffsets[i] = dataStream.read() & 0xFF;
                chunkOffsets[i] += (dataStream.read() & 0xFF) << 8;
                chunkOffsets[i] += (dataStream.read() & 0xFF) << 16;
                chunkOffsets[i] += (dataStream.read() & 0xFF) << 24;
            } 
            if (cacheAll) { 
                cachedChunks = new byte[chunkCount][];
                // Chunks are read back to back, so the data must follow the header in chunk order;
                // empty chunks stay null.
                for (int i = 0; i < chunkCount - 1; i++) {
                    int size;
                    if ((size = chunkOffsets[i + 1] - chunkOffsets[i]) > 0) {
                        cachedChunks[i] = new byte[size];
                        for (int j = 0; j < size; j++) {
                            cachedChunks[i][j] = (byte)dataStream.read();
                        } 
                    } 
                } 
                dataStream.close();
                dataStream = null;
                System.gc();
            } else {
                // Streamed mode: the stream sits at the start of chunk 0.
                chunkIndex = 0;
            }
        }
        catch (Exception ex) { /* Ignore */ }
        System.gc();
    }

    /**
     * Releases the stream and every cached chunk; chunkCount 0 makes readChunk return null until
     * the next loadResource.
     */
    private static void closeResource() {
        if (dataStream != null) {
            try {
                dataStream.close();
                dataStream = null;
            }
            catch (Exception ex) { /* Ignore */ }
        }
        currentPath = null;
        chunkOffsets = null;
        cachedChunks = null;
        chunkCount = 0;
        System.gc();
    }

    /**
     * Only cached chunks can be released; in streamed mode nothing is kept.
     */
    private static void releaseChunk(int index) {
        if (index >= 0 && index < chunkCount - 1 && cachedChunks != null) {
            cachedChunks[index] = null;
            return;
        }
    }

    /**
     * Returns chunk index, or null when the index is out of range or the chunk is empty. In
     * streamed mode chunks must be read in increasing order: an earlier chunk returns null, and a
     * later one skips the bytes in between. With decompressChunk set, the bytes go through
     * Sprite.decompress; copyOut then returns a new array of exactly Sprite.outputSize bytes,
     * while otherwise in cached mode the result replaces the cached chunk.
     */
    private static byte[] readChunk(int index, boolean decompressChunk, boolean copyOut) {
        byte[] data = null;
        if (index >= 0 && index < chunkCount - 1) {
            int size;
            if ((size = chunkOffsets[index + 1] - chunkOffsets[index]) == 0) {
                return null;
            }
            if (cachedChunks == null) {
                // Streamed mode: chunks can only be read in increasing order
                try {
                    // chunkIndex is the chunk the stream is positioned at, so smaller indices have
                    // already been passed.
                    if (index < chunkIndex) {
                        return null;
                    }
                    int skip;
                    if ((skip = chunkOffsets[index] - chunkOffsets[chunkIndex]) > 0) {
                        DataInputStream in = new DataInputStream(dataStream);
                        // skipBytes can stop short: a byte read then moves on, or ends the stream.
                        while ((skip -= in.skipBytes(skip)) > 0) {
                            in.readByte();
                            skip--;
                        }
                    }
                    data = new byte[size];
                    for (int i = 0; i < size; i++) {
                        data[i] = (byte)dataStream.read();
                    } 
                    // The stream now sits at the start of the next chunk.
                    chunkIndex = index + 1;
                }
                catch (Exception ex) { /* Ignore */ }
                System.gc();
            } else {
                data = cachedChunks[index];
            }
            if (decompressChunk) {
                data = Sprite.decompress(data);
                if (copyOut) {
                    byte[] copy = new byte[Sprite.outputSize];
                    System.arraycopy(data, 0, copy, 0, Sprite.outputSize);
                    return copy;
                }
                if (cachedChunks != null) {
                    cachedChunks[index] = data;
                    System.gc();
                }
            }
            return data;
        }
        return null;
    }

    /**
     * Builds up to 18 players from chunks 1 to 18 of "/m", each with the MIME type given by its
     * byte in chunk 0, realized, prefetched and set to volume 45. Only sound 0 gets the listener
     * that makes it loop, and a sound that fails stays null.
     */
    private static void loadSounds() {
        byte[] types = readChunk(0, false, false);
        for (int i = 0; i < 18; i++) {
            try { 
                byte[] soundData;
                if ((soundData = readChunk(1 + i, false, false)) != null) {
                    new StringBuffer().append("index=").append(i).append(" type=").append(types[i]).toString();
                    players[i] = Manager.createPlayer(new ByteArrayInputStream(soundData), mimeTypes[types[i]]);
                    if (i == 0) {
                        players[i].addPlayerListener(instance);
                    }
                    players[i].realize();
                    players[i].prefetch();
                    ((VolumeControl)players[i].getControl("VolumeControl")).setLevel(45);
                }
            }
            catch (Exception ex) { /* Ignore */ }
        } 
    }

    /**
     * True if any player is running; an exception counts as not playing.
     */
    private static boolean isSoundPlaying() {
        try {
            for (int i = 0; i < 18; i++) {
                if (players[i] != null && players[i].getState() == Player.STARTED) {
                    new StringBuffer().append("Sound playing index = ").append(i).toString();
                    return true;
                } 
            } 
            return false;
        }
        catch (Exception ex) {
            return false;
        }
    }

    /**
     * Plays sound soundId if sound is on. Negative ids do nothing. While a sound 0 to 4 was the
     * last started and anything still plays, the request is dropped; otherwise every running
     * player is stopped first, so one sound plays at a time.
     */
    public static void playSound(int soundId) {
        new StringBuffer().append("Sound_Play(").append(soundId).append(")").toString();
        if (!soundOn || soundId < 0) {
            return;
        }
        if (lastSoundId >= 0 && lastSoundId <= 4 && isSoundPlaying()) 
        { 
            return;
        } 
        stopSounds();
        try {
            if (players[soundId] != null) {
                players[soundId].start();
                ((VolumeControl)players[soundId].getControl("VolumeControl")).setLevel(45);
                lastSoundId = soundId;
            } else 
            { 
                new StringBuffer().append("Error: _player[").append(soundId).append("] == null").toString();
            } 
        }
        catch (Exception ex) { /* Ignore */ }
    }

    /**
     * Stops every running player; errors are ignored.
     */
    private static void stopSounds() {
        try {
            for (int i = 0; i < 18; i++) {
                if (players[i] != null && players[i].getState() == Player.STARTED) {
                    players[i].stop();
                } 
            } 
        }
        catch (Exception ex) { /* Ignore */ }
    }

    public final void playerUpdate(Player source, String event, Object data) {
        // Compared by reference with a literal; the platform constant for end of media is the same
        // interned string.
        if (event == "endOfMedia") {
            // Only the end of sound 0 is reported, and gameLoop restarts it.
            if (lastSoundId == 0) {
                soundDone = true;
            }
            System.out.println("END_OF_MEDIA");
        }
    }
}
