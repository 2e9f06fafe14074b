/*
 * Runs the whole game on one canvas. A game thread started by run() shows the title and help
 * pages, loads packed resources, then loops at about one frame per 83 ms asking for repaints.
 * paint() does all per-frame logic and drawing through drawFrame, which dispatches on screenState.
 * Nearly all state is static and shared between the loop thread, the paint callback and the key
 * callbacks: serviceRepaints and the painting flag keep the loop from requesting a frame before
 * the last one is drawn, and keysDown/lastKeys turn key events into per-frame edges. Levels load
 * one step per frame, cutscenes run on a small bytecode interpreter, menus come from menuTable
 * rows plus a screen stack, and progress persists in a three-byte record.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Both the Canvas that receives paint and key callbacks from the system and the Runnable whose
 * run() drives startup and the frame loop on the game thread.
 */
public final class GameCanvas extends Canvas implements Runnable {
  /**
   * Multiplied by 10 to shift menu titles and the pause-screen bands; the code here resets it to 0
   * before HUD and pause drawing.
   */
  public static int scrollStep = 0;
  public static Random random = new Random();
  public static String gameVersion;
  /**
   * Selects the per-frame handler in drawFrame: 1 title, 2 help pages, 4 intro curtain, 5 main
   * menu, 6 loading, 7 level splash, 8 play, 9 pause menu, 11 text pages. Setting 0 ends gameLoop.
   */
  public static int screenState;
  /**
   * Sub-step of the current screen. Most handlers redraw their static background when it is 0 or
   * below and then set it to 1, so writing 0 forces a full redraw next frame. The pause handler
   * pre-increments, so entering it stores -1.
   */
  public static int stateStep;
  /**
   * True while paint runs. paint returns at once if it is already set. Both waitFrames and
   * gameLoop spin on it after repaint(), so a new frame is never requested before the previous one
   * has been drawn.
   */
  public static boolean painting = false;
  /**
   * Set by pause() and hideNotify. While it holds, drawFrame draws nothing and gameLoop skips
   * frames.
   */
  public static boolean paused = false;
  public static Sprite titleSprite;
  public static Sprite backgroundSprite;
  public static Sprite introSprite;
  public static Sprite fontSprite;
  /**
   * Level and shared sprites, indexed like sectionTable's four-byte entries. This class reads
   * fixed slots: 27 for the framed picture beside marker and cutscene text, 28 for the intro
   * frames, 29 for HUD and hint frames.
   */
  public static Sprite[] sprites = new Sprite[30];
  /**
   * Tile sheets loaded during level loading and dropped once they have been cut into tileImages
   * and mainTileImages.
   */
  public static Sprite tileSheetSource;
  public static Sprite tileSheet;
  public static GameObject player;
  public static int pendingAction;
  /**
   * Key bits, as produced by mapKeyCode, that must be newly pressed in exactly this order on the
   * main menu. updateMenuScreen advances cheatIndex on a match, resets it on any other press and
   * sets cheatUnlocked after the last entry.
   */
  public static int[] cheatKeys = { 262144, 524288, 2, 512, 256, 8, 4, 128, 524288 };
  public static int cheatIndex;
  public static boolean cheatUnlocked;
  /**
   * Set when the canvas is hidden or shown again. The next paint then resets stateStep and marks
   * every region dirty so the whole screen is rebuilt; during play it also opens the pause menu.
   */
  private boolean redrawPending;
  /**
   * Graphics of the paint in progress, cleared when drawFrame returns. The static draw helpers
   * that use it only work while a frame is being drawn.
   */
  public static Graphics currentGraphics;
  /**
   * Layer-0 objects, capped at 64. They recompute screen positions only when the view moves a
   * whole world unit, and they are drawn before the flagged tiles.
   */
  public static GameObject[] staticObjects;
  public static int staticCount;
  /**
   * Live objects on any layer except 0, capped at 200 by registerObject. removeDeadObjects
   * compacts out entries flagged 4096, so indexes are not stable across frames.
   */
  public static GameObject[] objects;
  public static int objectCount;
  /**
   * Subset of objects whose type has bit 524288. removeObject fills a gap by swapping in the last
   * entry, so order is not kept.
   */
  public static GameObject[] solidObjects;
  public static int solidCount;
  /**
   * Objects whose type equals 8388633 exactly.
   */
  public static GameObject[] markedObjects;
  public static int markedCount;
  /**
   * Object placement records for the current level. parseLevelData replays them every time the
   * level restarts.
   */
  public static byte[] levelData;
  /**
   * Next uid while parseLevelData runs: it starts at 0, so the first uid is 1. At all other times
   * it is -1, which makes registerObject give later objects uid -1 so they are never recorded or
   * reserved.
   */
  public static int objectIdCounter;
  /**
   * Map size in tiles, read from the first two bytes of the attribute resource. Every per-tile
   * array is row-major with mapWidth columns.
   */
  public static int mapWidth;
  public static int mapHeight;
  public static short[] tileIndices;
  public static byte[] tileImageIndices;
  public static short[] tileAttributes;
  public static byte[] tileFrames;
  /**
   * Per-tile byte. When bit 0 is clear, the overlay image is baked into backBuffer; when set,
   * drawTiles draws it every frame. Bits 1-3 hold the value getTileType returns.
   */
  public static byte[] tileFlags;
  public static Image[] tileImages;
  public static Image[] mainTileImages;
  /**
   * Level whose tiles and sprites are in memory, -1 when none. loadLevel compares it with
   * levelSelected to decide whether to free them.
   */
  public static int levelIndex;
  /**
   * Layout mode 0, 1 or 2 from the level's levelTable record. Mode 1 gets the shorter viewport and
   * the page-snapping camera. Mode 2 adds snow, skips the /ts sheet and raises the spawn limit.
   * Only mode 0 draws flagged tiles each frame.
   */
  public static int layoutMode;
  public static int levelSelected;
  /**
   * Level whose checkpoint snapshot is held. -1 makes the next load start fresh from the level's
   * spawn point.
   */
  public static int checkpointLevel;
  /**
   * Highest level unlocked. Level select hides items past maxLevelReached + 1.
   */
  public static int maxLevelReached;
  /**
   * Persisted with the progress record. It is set to the chosen level when a new game loads, is -1
   * when no record exists and -2 after the last level; a negative value hides the first main-menu
   * item.
   */
  public static int continueLevel;
  public static byte[] levelTable;
  public static byte[] itemData;
  public static byte[] sectionTable;
  private static boolean introShown;
  /**
   * Pairs of (old flag byte, tile index) pushed by setTileFlag. 32 shorts hold 16 changes, and
   * undoTileChanges replays them in reverse.
   */
  public static short[] undoStack;
  public static int undoStackTop;
  /**
   * Script index to start once the enemy count drops to zero, -1 for none. removeObject then sets
   * pendingTimer to 13 frames, and updateGameState starts the script when the timer runs out.
   */
  public static int pendingScript;
  public static int pendingTimer;
  /**
   * Frames spent in animation 17 facing each way. The view shifts linearly, up to 12288 (48 << 8)
   * after 6 frames; for example, 3 frames give 12288 * 3 / 6 = 6144.
   */
  public static int tiltRight;
  public static int tiltLeft;
  /**
   * While set, updateCamera leaves cameraX/Y alone so a script can hold the view.
   */
  public static boolean cameraLocked;
  public static boolean scrollingMap;
  /**
   * Where the camera wants the view: the negated world position of the view's top-left, in 8-bit
   * fixed point. Once clamped the values are 0 or negative.
   */
  public static int cameraX;
  public static int cameraY;
  /**
   * Frames of shake left. drawWorld uses it both as the countdown and as the amplitude.
   */
  public static int shakeAmount;
  public static boolean shakeVertical;
  /**
   * sideBarWidth is the width in pixels of the black side bars (0-15) and redBandHeight the height
   * of the red top and bottom bands (0-8). The Rate fields are added every frame until a limit is
   * reached, which zeroes the rate.
   */
  public static int sideBarWidth;
  public static int sideBarRate;
  public static int redBandHeight;
  public static int redBandRate;
  /**
   * Rectangle the world is clipped to, rebuilt each frame by computeClipRect. x and width are
   * always 5 and 121.
   */
  private static int clipX;
  private static int clipY;
  private static int clipWidth;
  private static int clipHeight;
  /**
   * Scroll actually drawn this frame, in the same units as cameraX.
   */
  public static int viewX;
  public static int viewY;
  /**
   * 80 snowflakes in viewport pixels. snowMoving pauses or resumes their motion.
   */
  private static int[] snowX;
  private static int[] snowY;
  private static int[] snowSpeed;
  private static byte[] snowSize;
  private static boolean snowMoving;
  /**
   * Bits 0 and 1 ask drawCutsceneBars to repaint the top and bottom cutscene bars, bit 12 the side
   * borders, bit 16 the HUD frame and bits 17-19 the three meters. drawHud clears bits 16-31 when
   * done, so 0xFFFF0000 repaints the whole HUD next frame and -1 repaints everything.
   */
  public static int dirtyFlags;
  /**
   * Last drawn length (0-21) of each meter, -1 before the first draw, plus the flash countdown
   * that starts when the length changes.
   */
  public static int hudValue1;
  public static int hudTimer1;
  public static int hudValue2;
  public static int hudTimer2;
  public static int hudValue3;
  public static int hudTimer3;
  /**
   * String id in table 3 shown in the bottom text box in place of the HUD, -1 for none.
   * markedSprite is an optional picture frame from sprites[27].
   */
  public static int markedIndex;
  public static int markedSprite;
  /**
   * HUD hint frame and its timer. Above 1, the frame shows steadily and counts down; at 0 or 1 it
   * blinks by toggling between those two values.
   */
  public static int hintId;
  public static int hintTimer;
  /**
   * Active minigame. minigameType selects the rules, minigameTimer is -1 when none runs, and A to
   * C are its state variables (see setMinigame).
   */
  public static int minigameTimer;
  public static int minigameA;
  public static int minigameB;
  public static int minigameC;
  public static int minigameType;
  /**
   * Tile cell and world position of the backBuffer window at the last refresh. A cell of -1 forces
   * refreshBackBuffer to redraw the whole 12 by 14 tile window.
   */
  public static int bufferCellY;
  public static int bufferCellX;
  public static int bufferY;
  public static int bufferX;
  /**
   * Ring cache of background tiles. Tile (tx, ty) lives at (tx*11 % 132, ty*11 % 154), so 12
   * columns by 14 rows fit, and scrolling only redraws the tiles that come into view.
   */
  public static Image backBuffer = Image.createImage(132, 154);
  public static Graphics backGraphics = backBuffer.getGraphics();
  /**
   * Value from script event 200, -1 when none. It is saved and restored with the checkpoint.
   */
  public static int stateCode;
  /**
   * transitionType is -1 when no card is shown, otherwise the string id the card displays.
   * transitionMode picks what endTransition does, and transitionStep animates the closing bands.
   */
  public static int transitionType;
  public static int transitionMode;
  public static int transitionStep;
  /**
   * Cutscene bytecode for the current level, split into numbered scripts by initScript.
   */
  public static byte[] scriptData;
  /**
   * True while a cutscene script runs. Play then only steps the script and draws; regular object
   * updates stop.
   */
  public static boolean inCutscene;
  /**
   * Letterbox animation counter for drawCutsceneBars, counting down by 2. At 12 or more the bars
   * cover the view and the script does not run.
   */
  public static int fadeTimer;
  /**
   * Interpreter registers: byte offsets into scriptData for the current script's first opcode,
   * skip point and end, plus the program counter, an opcode counter and the frames left to wait.
   */
  public static int scriptIndex;
  public static int scriptStart;
  public static int scriptSkip;
  public static int scriptEnd;
  public static int scriptPc;
  public static int scriptSteps;
  public static int scriptWait;
  public static boolean scriptLoop;
  /**
   * Script-driven scroll. The target moves from its current value to the delta over scrollFrames
   * frames.
   */
  public static int scrollTargetX;
  public static int scrollTargetY;
  public static int scrollDeltaX;
  public static int scrollDeltaY;
  public static int scrollFrames;
  /**
   * 256 script-local object slots, filled by opcodes 21 and 34. Each initScript replaces the array
   * and stopCutscene drops it.
   */
  public static GameObject[] scriptObjects;
  public static int dialogueSpeaker;
  public static int dialogueTimer;
  public static int dialogueText;
  public static boolean altToggle = false;
  /**
   * Checkpoint snapshot: saveState arrays of selected objects, respawn position and facing, an
   * event id to replay, and the uids of removed objects, copied from usedIds into reservedIds.
   */
  public static int[][] savedObjectData;
  public static int savedCount;
  public static int savedStateCode;
  public static int respawnX;
  public static int respawnY;
  public static boolean facingLeft;
  public static int respawnEvent;
  /**
   * True once a checkpoint has been saved for checkpointLevel. Entering play then skips the opening
   * script.
   */
  public static boolean hasCheckpoint;
  public static int savedIdCount;
  public static int[] usedIds;
  public static int savedIdTotal;
  public static int[] reservedIds;
  /**
   * Menu in use: index into menuTable, highlighted row, and the label shown while the box animates
   * or slides.
   */
  public static int menuCurrent;
  public static int menuCursor;
  public static int menuPendingId;
  /**
   * The live menuTable row, not a copy. setMenu and setMenuByState toggle the hidden bit (131072)
   * inside it.
   */
  public static int[] menuItems;
  public static int visibleItemCount;
  /**
   * Positive values count down a 3-frame confirmation blink. -7 to -1 animate the label box
   * closing and reopening after a menu change.
   */
  public static int menuAnimFrames;
  public static int menuTargetItem;
  public static int menuSlideFlag;
  public static int menuSlideSteps;
  public static int menuSlideDir;
  public static int menuBoxLeft;
  public static int menuBoxRight;
  public static int menuDrawnCount;
  /**
   * Menus as rows. Entry 0 is the title label, entries 1 to length-3 are the selectable items, and
   * the last two are the left and right soft-key actions. The low 16 bits hold an item or string
   * id, 39 means none, and bit 131072 hides an item.
   */
  private static int[][] menuTable;
  /**
   * hintsOn is persisted in the progress record; sfxOn gates playSoundCue.
   */
  public static boolean hintsOn;
  public static boolean sfxOn;
  /**
   * Screen stack of screenState, menu and cursor, eight deep. stackDepth is the top index, -1 when
   * empty.
   */
  private static int[] savedScreens;
  private static int[] savedMenus;
  private static int[] savedCursors;
  private static int stackDepth;
  /**
   * Loading step 0-16, one per frame; it also scales the progress bar.
   */
  public static int loadingProgress;
  /**
   * True when loading leads into a level start, false when it rebuilds the intro scene behind the
   * main menu.
   */
  public static boolean newGame;
  /**
   * Page index for help and text screens. textId is the first string id and textCount the number
   * of pages.
   */
  public static int textSubIndex;
  public static int textId;
  public static int textCount;
  /**
   * curtainMode chooses how updateIntro frames the view. curtainStep counts its frames, and
   * curtainTop/curtainBottom are the moving frame lines.
   */
  public static int curtainMode;
  public static int curtainStep;
  public static int curtainTop;
  public static int curtainBottom;
  public static int frameTicks;
  /**
   * keysDown holds the current key bit; there is one key at a time because keyPressed replaces it.
   * lastKeys holds the bits seen last frame, keysJustPressed the bits newly pressed this frame,
   * and keysJustReleased the keys released before any frame saw them.
   */
  public static int lastKeys;
  public static int keysJustPressed;
  public static int keysDown;
  public static int keysJustReleased;
  /**
   * Passes of gameLoop during which key presses are ignored.
   */
  public static int inputLock;
  /**
   * Double-tap detector: 3 or 5 after a first tap in the left or right key group, 4 or 6 after a
   * second tap within 500 ms.
   */
  public static int doubleTapState;
  /**
   * Time of the last key press. gameLoop stops redrawing after 30 s without one.
   */
  public static long lastActivity;
  public static long doubleTapTime;
  /**
   * Up to five string tables, each a byte blob plus the end offset of every string.
   */
  private static byte[][] resourceData;
  private static short[][] resourceOffsets;
  /**
   * State of the open packed file. resourceCache holds every entry when the file is loaded whole;
   * otherwise entries are read from resourceStream in ascending order, and resourceNext is the
   * first index not yet passed.
   */
  public static String resourceName;
  public static int resourceCount;
  public static int resourceNext;
  public static int[] resourceOffsetTable;
  public static byte[][] resourceCache;
  public static InputStream resourceStream;
  /**
   * Two bytes per sound cue. playSoundCue reads the low 4 bits of the first byte to decide whether
   * the cue has a sound.
   */
  public static byte[] soundCues;
  public static MidiPlayer workerThread;

  static {
    // Rows are indexed by the menu id passed to setMenu; their entries are the item ids handled by
    // activateMenuItem.
    menuTable = new int[][] { { 39, 1, 2, 3, 5, 6, 7, 39, 36 }, { 39, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 35, 36 }, { 3, 19, 21, 35, 36 }, { 39, 23, 3, 5, 24, 25, 7, 35, 36 }, { 39, 26, 28, 27 }, { 39, 32, 34, 33 }, { 39, 29, 31, 30 } };

    // Eight levels of screen stack, indexed by stackDepth.
    savedScreens = new int[8];
    savedMenus = new int[8];
    savedCursors = new int[8];

    int[] fadeColors = { 3355392, 6697728, 13395456, 16737843, 16777215, 16777215, 16777215, 16777215 };
    // Starts the idle timer when the class loads.
    lastActivity = System.currentTimeMillis();
    // Five string-table slots; the code fills slots 0 to 3.
    resourceData = new byte[5][];
    resourceOffsets = new short[5][];
    workerThread = null;
  }

  /**
   * Shows the canvas and starts the game thread, as cMIDlet creates it once.
   */
  public GameCanvas() {
    Display.getDisplay(cMIDlet.app).setCurrent(this);
    new Thread(this).start();
  }

  /**
   * Brings the game back after a pause: restores full-screen mode, marks a full redraw through
   * showNotify and asks for a repaint.
   */
  public final void resume() {
    if (paused) {
      paused = false;
      showNotify();
      super.setFullScreenMode(true);
    }
    super.repaint();
  }

  /**
   * Body of the game thread: startup resources, the timed title and help sequence, then the frame
   * loop until the player quits.
   */
  public final void run() {
    super.setFullScreenMode(true);
    Thread.yield();

    loadStartupResources();
    runIntro();
    gameLoop();
  }

  /**
   * All game logic for a frame runs inside paint, and re-entrant calls return at once. After a
   * hide/show, the first paint marks every region dirty; if play is running with no pending action
   * or transition, it pushes the play screen and opens the pause menu (menu 3).
   */
  public final void paint(Graphics g) {
    if (painting)
      return;

    painting = true;
    if (redrawPending) {
      stateStep = 0;

      dirtyFlags = -1;
      switch (screenState) {
      case 9:
        stateStep = -1;
        break;
      case 8:
        if ((pendingAction != 0) || (transitionType >= 0)) {
          break;
        }
        // Saves state 8 on the screen stack so that resuming pops straight back into play.
        pushScreen();
        screenState = 9;
        setMenu(3, 1);
        stateStep = -1;
        break;
      default:
        break;
      }
      redrawPending = false;
    }
    drawFrame(g);

    // pause() on another thread can set redrawPending again while drawFrame runs. In that case the
    // screen is blanked white.
    if (redrawPending) {
      g.setColor(0xFFFFFF);
      g.fillRect(0, 0, 132, 176);
    }
    painting = false;
  }

  /**
   * Stops sound and marks the next paint for a full rebuild.
   */
  public final void pause() {
    paused = true;
    redrawPending = true;
    stopWorker();
  }

  /**
   * Stops all sound, shuts the player down and clears the displayed screen.
   */
  public static void exitGame() {
    stopWorker();
    MidiPlayer.isRunning = false;
    Display.getDisplay(cMIDlet.app).setCurrent(null);
  }

  public final void hideNotify() {
    pause();
  }

  /**
   * Marks the whole screen for a rebuild when the canvas becomes visible again.
   */
  public final void showNotify() {
    paused = false;
    redrawPending = true;

    // Drops presses for five frames so the key used to bring the canvas back does not also act in
    // the game.
    setInputLock(5);
  }

  /**
   * Loads the small /d1 package fully into memory: shared sprite data, menu, item and section
   * tables, title and background pictures, the help strings for slot 2, the intro picture and the
   * font. An exception leaves the remaining fields null.
   */
  private static void loadStartupResources() {
    try {
      Sprite.counters[0] = 0;
      GameObject.cachedObject = null;
      MidiPlayer.currentTrack = -1;

      System.gc();

      openResourceFile("/d1", true);

      Sprite.charMap = loadResource(3);
      levelTable = loadResource(4);
      itemData = loadResource(5);
      sectionTable = loadResource(6);

      titleSprite = new Sprite();
      titleSprite.load(loadResource(0), 0);
      titleSprite.cacheFrame(0, 0, -1, -1);

      backgroundSprite = new Sprite();
      backgroundSprite.load(loadResource(1), 0);
      backgroundSprite.cacheFrame(0, 0, -1, -1);

      setResource(2, loadResource(7), loadResource(8));

      introSprite = new Sprite();
      introSprite.load(loadResource(9), 0);

      fontSprite = new Sprite();
      fontSprite.load(loadResource(2), 0);
      fontSprite.prepare();

      closeResourceFile();
    } catch (Exception exception) {
    }
  }

  /**
   * Repaints frames + 1 times, because frameTicks runs from -1 up to frames. It waits until each
   * repaint is drawn and at least delay ms have passed since the previous one, so waitFrames(50,
   * 100) holds a screen for about 5.1 s. Paused passes skip the increment, so paused time does not
   * count.
   */
  private void waitFrames(int frames, int delay) {
    long elapsed = System.currentTimeMillis();
    for (frameTicks = -1; frameTicks < frames; ) {
      Thread.yield();

      if (paused)
        continue;
      super.repaint();
      super.serviceRepaints();
      if (super.isShown()) {
        while (painting) {
          try {
            Thread.yield();
          } catch (Exception ex) {
          }
        }
      }
      frameTicks++;
      long remaining;
      // The remaining >= 0 test ends the wait early if the clock steps backwards.
      do {
        Thread.yield();
      } while ((remaining = System.currentTimeMillis() - elapsed) < delay &&
          remaining >= 0L);

      elapsed = System.currentTimeMillis();
    }
  }

  /**
   * Shows the title for 169 frames at 20 ms and three help pages, then loads the main data. It
   * switches to the main menu screen with menu 5 and frees the title pictures and help strings,
   * which are not used again.
   */
  private void runIntro() {
    screenState = 1;
    waitFrames(168, 20);
    screenState = 2;
    textSubIndex = 0;
    waitFrames(50, 100);
    textSubIndex = 1;
    waitFrames(45, 100);
    textSubIndex = 2;
    waitFrames(50, 50);

    loadGameData();

    stateStep = 0;
    screenState = 5;

    curtainMode = 0;
    // Menu 5 lists items 34 and 33. Both set sfxOn (33 turns it on) and then call returnToMenu.
    setMenu(5, 1);

    backgroundSprite = null;
    titleSprite = null;

    clearResource(2);
  }

  /**
   * Loads /d2 fully: a 181-entry table of little-endian shorts for GameObject, string slots 0
   * (menu and button labels) and 1 (screen texts), and the sound-cue table. It then starts the
   * sound worker, reads saved progress and allocates the object lists at their fixed capacities.
   * loadLevel at the end finds levelIndex -1, so it only clears level data and resets object
   * state.
   */
  private static void loadGameData() {
    openResourceFile("/d2", true);

    GameObject.trigTable = new short[181];
    byte[] tableData = loadResource(0);
    for (int i = 0; i < 181; ++i)
      GameObject.trigTable[i] = readShort(tableData, i << 1);

    setResource(0, loadResource(1), loadResource(2));
    // Drops the cache's references once setResource holds the bytes, so the string table is their
    // only owner.
    releaseResource(1);
    releaseResource(2);

    setResource(1, loadResource(3), loadResource(4));
    releaseResource(3);
    releaseResource(4);

    soundCues = loadResource(6);
    startWorker();

    closeResourceFile();

    // Loads the progress record; defaults apply when none exists.
    saveProgress(false);

    gameVersion = cMIDlet.app.getAppProperty("MIDlet-Version");

    staticObjects = new GameObject[64];

    objects = new GameObject[200];
    solidObjects = new GameObject[200];
    markedObjects = new GameObject[200];
    usedIds = new int[200];
    reservedIds = new int[200];
    // undoStackTop -1 means empty; levelIndex -1 means no level is loaded.
    undoStack = new short[32];
    undoStackTop = -1;
    levelIndex = -1;

    clearStack();
    loadLevel();

    System.gc();
  }

  /**
   * Frame loop on the game thread. It requests one paint per at least 83 ms and waits for it to
   * finish until screenState becomes 0, then saves progress and destroys the MIDlet.
   */
  private void gameLoop() {
    while (screenState != 0) {
      Thread.yield();

      // Counts down on every pass, including the untimed paused and idle passes.
      if (inputLock > 0)
        --inputLock;
      long elapsed = System.currentTimeMillis();

      if (paused) {
        continue;
      }
      // Without key presses for 30 seconds only loading and cutscenes keep running
      if (elapsed - lastActivity > 30000L &&
          screenState != 6 &&
          (!inCutscene || screenState != 8)) {
        Thread.yield();
        continue;
      }

      // Cutscenes and loading refresh lastActivity themselves, so they never trip the idle stop.
      if (inCutscene && screenState == 8) {
        lastActivity = System.currentTimeMillis();
      }
      if (screenState == 6) {
        lastActivity = System.currentTimeMillis();
      }

      super.repaint();
      super.serviceRepaints();
      if (super.isShown()) {
        while (painting) {
          try {
            Thread.yield();
          } catch (Exception ex) {
          }
        }
      }

      long remaining;
      do {
        Thread.yield();
      } while ((remaining = System.currentTimeMillis() - elapsed) < 83L &&
          remaining >= 0L);
    }

    // Progress is saved once more on the way out.
    saveProgress(true);
    cMIDlet.app.destroyApp(true);
  }

  /**
   * Per-frame entry from paint. It derives keysJustPressed as the bits down now but not last
   * frame: with lastKeys 0 and keysDown 32 it gives 32 once, and the next frame gives 0. It then
   * runs the handler for screenState with the clip reset to the full 132 by 176 screen.
   */
  private static void drawFrame(Graphics g) {
    if (paused) {
      return;
    }
    keysJustPressed = ~lastKeys & keysDown;
    lastKeys = keysDown;

    currentGraphics = g;
    setClip(0, 0, 132, 176);

    switch (screenState) {
    case 1:
      drawTitleScreen();
      break;
    case 6:
      updateLoadingScreen();
      break;
    case 2:
      drawHelpScreen();
      break;
    case 7:
      updateSplash();
      break;
    case 8:
      updateGameState();
      break;
    case 4:
      updateIntro();
      break;
    case 5:
      updateMenuScreen();
      break;
    case 9:
      updatePauseScreen();
      break;
    case 11:
      updateTextScreen();
      break;
    }

    // A key released before any frame saw it stays in keysDown for exactly this frame and then all
    // keys clear, so a quick tap still produces one press.
    if (keysJustReleased != 0)
      keysDown = 0;
    keysJustReleased = 0;
    currentGraphics = null;
  }

  /**
   * Draws the soft-key captions from string slot 0 in the bottom corners, left- and
   * right-anchored; 39 means no caption.
   */
  private static void drawBottomButtons(Graphics g, int leftLabel, int rightLabel) {
    fontSprite.palette = 0;
    if (leftLabel != 39) {
      fontSprite.drawString(g, getString(0, leftLabel), 2, 175, 36);
    }
    if (rightLabel != 39) {
      fontSprite.drawString(g, getString(0, rightLabel), 130, 175, 40);
    }
  }

  /**
   * Linear search of live objects by tag, not uid. The first match wins; null when none.
   */
  public static GameObject findObjectByTag(int tag) {
    for (int i = 0; i < objectCount; i++) {
      if (objects[i].tag == tag) {
        return objects[i];
      }
    }

    return null;
  }

  /**
   * Assigns a uid and files the object into the list for its layer and type. During level parsing,
   * uids count up from 1 in record order, so a record gets the same uid every time the level is
   * parsed. An object whose uid a checkpoint reserved is not listed at all. When a list is full,
   * the object is left out.
   */
  public static void registerObject(GameObject obj) {
    if (objectIdCounter >= 0) {
      obj.uid = ++objectIdCounter;

      for (int i = 0; i < savedIdTotal; i++) {
        if (obj.uid == reservedIds[i]) {
          return;
        }
      }
    } else {
      obj.uid = -1;
    }

    // Layer-0 objects go to the static list, all others to the main list. Those with type bit
    // 524288, or type exactly 8388633, also join one of the two side lists.
    if (obj.layer == 0) {
      if (staticCount < 64) {
        staticObjects[staticCount++] = obj;
      }
    } else {
      if (objectCount < 200) {
        objects[objectCount++] = obj;
        if ((obj.type & 524288) != 0) {
          solidObjects[solidCount++] = obj;
        } else if (obj.type == 8388633) {
          markedObjects[markedCount++] = obj;
        }
      }
    }
  }

  /**
   * Marks an object with flag 4096 so removeDeadObjects purges it. Its uid is remembered in
   * usedIds so a later checkpoint keeps it gone, except for uid -1, the player and the companion.
   * Solid objects leave solidObjects at once, and removing the last one flagged 32768 arms the
   * pending-script countdown.
   */
  public static void removeObject(GameObject obj) {
    if (obj == null) {
      return;
    }
    if ((obj.uid != -1) &&
        (savedIdCount < usedIds.length) &&
        (obj != player) &&
        (obj != GameObject.companion)
        ) {
      usedIds[savedIdCount++] = obj.uid;
    }
    if ((obj.type & 524288) != 0) {
      for (int i = 0; i < solidCount; i++) {
        if (solidObjects[i] == obj) {
          // Swap-with-last removal takes constant time but reorders solidObjects.
          solidObjects[i] = solidObjects[solidCount - 1];
          solidObjects[solidCount - 1] = null;
          solidCount--;
          break;
        }
      }
      if ((obj.flags & 32768) != 0) {
        GameObject.enemyCount--;
        if (GameObject.enemyCount <= 0 && pendingScript >= 0) {
          pendingTimer = 13;
        }
      }
    }
    obj.flags |= 4096;
  }

  /**
   * Runs level (re)start steps selected by bits: 1 wipes the checkpoint and objects, 2 spawns the
   * level from levelData, 8 enters play, 16 spawns only the intro-scene objects, 32 starts the
   * intro curtain. The bits run in that order, so 11 (1|2|8) restarts the level from scratch.
   */
  private static void runStartSteps(int flags) {
    if ((flags & 1) != 0) {
      clearCheckpoint();
      resetObjects();
    }
    if ((flags & 2) != 0) {
      parseLevelData(false);
      GameObject.scrollEnabled = (levelIndex != 1);
    }
    if ((flags & 8) != 0) {
      // Cells of -1 force a full back-buffer refresh, since the camera may have jumped.
      bufferCellY = -1;
      bufferCellX = -1;
      screenState = 8;

      // Reverts tile changes made since the last start, so the restarted level matches its data.
      undoTileChanges();
      if ((layoutMode == 0) || (layoutMode == 2)) {
        playSoundCue(1);
      } else if (layoutMode == 1) {
        playSoundCue(2);
      }

      // The opening script (index 1) runs only when this level has no checkpoint.
      if (!hasCheckpoint)
        startCutscene(1, false);
      setInputLock(5);
    }
    if ((flags & 16) != 0) {
      parseLevelData(true);
      sprites[28].cacheFrame(0, 0, -1, -1);
    }
    if ((flags & 32) != 0) {
      startIntro(introShown);
      // Only the first intro uses the closing-curtain animation; later ones start with the frame
      // already in place.
      introShown = true;
      playSoundCue(0);
      setInputLock(5);
    }
  }

  /**
   * Prepares to load levelSelected. If another level is in memory, it frees every per-level sprite
   * (sectionTable first byte >= 0; negative ones are shared and kept), the tile data, scripts and
   * level strings, and sets levelIndex to -1 so loading steps 8-14 run. A checkpoint survives only
   * when the same level is reloaded.
   */
  private static void loadLevel() {
    viewX = (viewY = 0);
    cameraX = (cameraY = 0);

    if (levelIndex != levelSelected) {
      undoStackTop = -1;
      int sectionOffset = 0;
      int spriteSlot = 0;

      while (spriteSlot < 30) {
        if (sectionTable[sectionOffset] >= 0) {
          sprites[spriteSlot] = null;
        }
        ++spriteSlot;
        sectionOffset += 4;
      }

      tileIndices = null;
      tileImageIndices = null;
      tileAttributes = null;
      tileFrames = null;
      tileImages = null;
      snowX = null;
      snowY = null;
      snowSpeed = null;
      snowSize = null;
      tileFlags = null;
      scriptData = null;
      levelData = null;
      clearResource(3);

      levelIndex = -1;
    }
    if (checkpointLevel != levelSelected)
      clearCheckpoint();
    // The intro sprite's images are freed even when the level stays loaded; runStartSteps(16)
    // recaches frame 0.
    if (sprites[28] != null)
      sprites[28].images = null;
    resetObjects();
  }

  /**
   * Drops every object reference, including GameObject's shared role pointers, empties all lists
   * and resets per-attempt state. Checkpoint data is not touched.
   */
  private static void resetObjects() {
    player = null;
    GameObject.cachedObject = null;
    GameObject.hero = null;
    GameObject.boss = null;
    GameObject.scriptTarget = null;
    GameObject.companion = null;
    GameObject.altHero = null;
    GameObject.target = null;
    GameObject.attacker = null;
    GameObject.projectile = null;
    GameObject.pickup = null;

    for (int i = 0; i < 64; i++) staticObjects[i] = null;
    staticCount = 0;
    for (int i = 0; i < 200; i++) objects[i] = null;
    objectCount = 0;
    for (int i = 0; i < 200; i++) solidObjects[i] = null;
    solidCount = 0;
    for (int i = 0; i < 200; i++) markedObjects[i] = null;
    markedCount = 0;

    resetState();
    System.gc();
  }

  /**
   * Returns HUD, camera, minigame, hint and transition state to idle values (-1 meaning none),
   * sets dirtyFlags to -1 so everything repaints, and ends any running script.
   */
  private static void resetState() {
    GameObject.enemyCount = (GameObject.spawnCount = 0);
    pendingAction = 0;
    bufferCellX = -1;
    bufferCellY = -1;
    bufferX = -1;
    bufferY = -1;
    dirtyFlags = -1;
    sideBarWidth = (sideBarRate = 0);
    redBandHeight = (redBandRate = 0);
    shakeAmount = 0;
    stateCode = -1;
    pendingScript = (pendingTimer = -1);
    transitionType = -1;
    hintId = -1;
    minigameTimer = -1;
    markedIndex = -1;
    markedSprite = -1;
    cameraLocked = false;
    snowMoving = true;
    hudValue1 = -1;
    hudTimer1 = 0;
    hudValue2 = -1;
    hudTimer2 = 0;
    hudValue3 = -1;
    hudTimer3 = 0;
    stopCutscene();
  }

  /**
   * Spawns objects from levelData. Each record is a count byte followed by that many signed 16-bit
   * little-endian values: object id, x, y, then up to 14 arguments. Coordinates are scaled by
   * 16/11 into world units, so x 22 becomes 32. The id is looked up among itemData's 37 four-byte
   * entries, and unknown ids are skipped. With introOnly set, only entry 4194325 is spawned.
   */
  private static void parseLevelData(boolean introOnly) {
    objectIdCounter = 0;
    int offset = 0;
    byte[] data;
    if ((data = levelData) == null) {
      return;
    }
    int[] argBuffer = new int[17];
    int[] objectArgs = new int[14];
    while (offset < data.length) {
      for (int i = 0; i < 17; i++) argBuffer[i] = 0;

      int argCount = data[offset++] & 255;
      for (int i = 0; i < argCount; i++) {
        argBuffer[i] = (short) ((data[offset++] & 255) +
            ((data[offset++] & 255) << 8));
      }

      int objectId = argBuffer[0];
      int x = argBuffer[1] * 16 / 11,
          y = argBuffer[2] * 16 / 11;

      for (int i = 0; i < 14; i++)
        objectArgs[i] = argBuffer[i + 3];

      int typeIndex;
      for (typeIndex = 0; typeIndex < 148 &&
          objectId != (itemData[typeIndex] & 255);
          typeIndex += 4);

      if (typeIndex < 148) {
        // The 24-bit value includes the id byte in its low 8 bits, so the comparisons below with
        // whole constants pick out single entries. Byte 3 goes to GameObject as a second type
        // value.
        int flags = readInt(itemData, typeIndex) & 16777215;
        byte typeId = itemData[typeIndex + 3];

        if (introOnly && flags != 4194325) {
          continue;
        }

        // The first time, with no checkpoint (saved position -1, -1), the player's spawn point and
        // facing become the checkpoint. After that the player is placed at the saved position, so
        // restarts resume from the last checkpoint.
        if ((flags & 131072) != 0) {
          if (respawnX == -1 && respawnY == -1) {
            respawnX = x << 8;
            respawnY = y << 8;
            facingLeft = objectArgs[0] != 0;
          }

          player = new GameObject(flags, typeId, 0, 0, null);
          player.place(respawnX, respawnY, facingLeft);
          // The view snaps to the camera instead of easing, and the -1 cells force a full
          // back-buffer redraw.
          updateCamera();
          viewX = cameraX;
          viewY = cameraY;
          bufferCellY = -1;
          bufferCellX = -1;

          continue;
        }

        // This entry is placed 16 units beside the saved player position, on the side given by
        // facingLeft, instead of at its recorded coordinates. It therefore needs the player record
        // or a checkpoint to have set that position.
        if (flags == 327683) {
          x = (respawnX >> 8) - (facingLeft ? -16 : 16);
          y = (respawnY >> 8);
        }

        new GameObject(flags, typeId, x, y, objectArgs);
      }
    }
    // Objects created from here on get uid -1.
    objectIdCounter = -1;
    GameObject.setSpawnLimit(layoutMode == 2 ? 256 : 5);
    restoreScene();

    // On a normal spawn, the event stored with the checkpoint is replayed with value 1.
    if (respawnEvent != 0 && !introOnly) {
      applyScriptEvent(respawnEvent, 1);
    }

    System.gc();
  }

  /**
   * Reads a table whose count sits in byte 2, followed by count little-endian shorts from byte 3.
   * Bytes 0 and 1 hold other data, such as the map size in the attribute resource, and the table
   * has at most 255 entries. Null in gives null out.
   */
  private static short[] readShortArray(byte[] data) {
    if (data == null) {
      return null;
    }

    int count = data[2] & 255;
    short[] result = new short[count];
    for (int i = 3, j = 0; j < count; j++) {
      result[j] = (short) ((data[i++] & 255) +
                           ((data[i++] & 255) << 8));
    }

    return result;
  }

  /**
   * Sets the viewport for the level's layout mode. Mode 1 starts at y 17 and is 121 high; the
   * others start at y 4 and are 143 high. fullHeight is height * 16 / 11, the view height in world
   * units (176 or 208). HUD and cutscene positions follow; mode 1, for example, puts HudLayout.top
   * at 138.
   */
  private static void applyLayoutMode() {
    if (layoutMode == 1) {
      Viewport.top = 17;
      Viewport.height = 121;
      Viewport.fullHeight = 176;
    } else {
      Viewport.top = 4;
      Viewport.height = 143;
      Viewport.fullHeight = 208;
    }

    HudLayout.top = (Viewport.top + Viewport.height);
    HudLayout.hintY = (HudLayout.top - 2);
    CutsceneLayout.top = Viewport.top;
  }

  /**
   * With load true, walks levelTable to the level's record (layout byte, count byte, sprite
   * ids) and applies its layout. For each section 0-3 it then opens /s<section> for streaming and
   * loads the listed sprites stored there, so within a section the ids must appear in ascending
   * resource order. With false, sprites flagged by sectionTable byte 3 get every frame prerendered
   * and their raw data freed.
   */
  private static void loadLevelSprites(boolean load) {
    if (load) {
      int offset = 0;
      int counter = 0;

      // Each record is 2 + count bytes. With records of 3 and 5 sprites, level 2's record starts
      // at 5 + 7 = 12.
      while (counter++ < levelIndex) {
        offset += 2 + levelTable[offset + 1];
      }

      layoutMode = levelTable[offset++];
      applyLayoutMode();

      byte count = levelTable[offset++];
      for (int sectionIndex = 0; sectionIndex < 4; sectionIndex++) {
        int currentOpen = -1;
        int entry = offset;

        for (int k2 = 0; k2 < count; k2++) {
          byte spriteId = levelTable[entry++];
          int slot = spriteId << 2;

          // Sprites stored in other sections are skipped in this pass.
          if (sectionIndex != sectionTable[slot]) continue;

          if (currentOpen == -1) {
            currentOpen = 0;
            openResourceFile(new StringBuffer().append("/s").
                append((sectionTable[slot])).toString(), false);
          }

          slot++;
          sprites[spriteId] = new Sprite();
          sprites[spriteId].load(loadResource((sectionTable[slot])), 0);
          slot++;
          // Byte 2 of the entry counts frame parts. Part 0 is the sprite's own resource, and parts
          // 1 to n-1 are the resources that follow it.
          if (sectionTable[slot] > 0) {
            sprites[spriteId].setFrameData(0, null);

            for (int frame = 1; frame < sectionTable[slot]; frame++) {
              sprites[spriteId].setFrameData(frame, loadResource(sectionTable[slot - 1] + frame));
            }
          }
        }
      }
      closeResourceFile();
      return;
    }
    // Walks all 30 entries with entry pointing at byte 3; shared sprites (byte 0 negative) were
    // already handled by loadSection.
    int slot = 0;
    int entry = 3;
    while (slot < 30) {
      if (sectionTable[entry - 3] >= 0) {
        if ((sprites[slot] != null) && (sectionTable[entry] > 0)) {
          for (int palette = 0; palette < sprites[slot].paletteCount; palette++)
            sprites[slot].cacheFrame(palette, 0, -1, -1);
          sprites[slot].rawData = null;
          sprites[slot].offsets = null;
          sprites[slot].palettes = null;
          System.gc();
        }
      }
      ++slot;
      entry += 4;
    }
  }

  /**
   * Reads the level's nine consecutive entries from /l in streaming order: two frame-index tables
   * (the second also holding the map size), back-buffer image indices, overlay frames, tile flags,
   * placements, scripts, and a string table for slot 3. The loadResource calls must stay in
   * ascending order.
   */
  private static void loadLevelTiles() {
    openResourceFile("/l", false);
    int offset = levelIndex * 9;

    byte[] indexData = loadResource(offset);
    byte[] attrData = loadResource(1 + offset);
    tileImageIndices = loadResource(2 + offset);
    tileFrames = loadResource(3 + offset);
    tileFlags = loadResource(4 + offset);
    levelData = loadResource(5 + offset);
    scriptData = loadResource(6 + offset);

    setResource(3, loadResource(7 + offset), loadResource(8 + offset));
    closeResourceFile();

    mapWidth = attrData[0] & 255;
    mapHeight = attrData[1] & 255;
    tileIndices = readShortArray(indexData);
    tileAttributes = readShortArray(attrData);
    System.gc();
    viewX = (viewY = 0);
  }

  /**
   * Shared-sprite loading, one part per call with step 0-4. 0 opens /s fully into memory, 1
   * fetches sprite 0's entry, 2 does nothing, 3 builds sprite 0, and 4 builds shared slots 1-29
   * and closes the file.
   */
  private static void loadSection(int step) {
    byte spriteId;
    int slot;
    int entry;
    switch (step) {
    case 0:
      openResourceFile("/s", true);
      return;
    case 1:
      if (sectionTable[0] < 0) {
        loadResource(sectionTable[1]);
      }
      return;
    case 3:
      if (sectionTable[0] < 0) {
        spriteId = sectionTable[1];
        byte[] spriteData = resourceCache[spriteId];
        sprites[0] = new Sprite();
        sprites[0].load(spriteData, 0);
        // Drops the cache's reference so the sprite is the only holder.
        releaseResource(spriteId);

        // When byte 3 is positive, the frame is prerendered and the raw data freed.
        if (sectionTable[3] > 0) {
          sprites[0].cacheFrame(0, 0, -1, -1);

          sprites[0].rawData = null;
          sprites[0].offsets = null;
          sprites[0].palettes = null;
          System.gc();
        }
      }
      return;
    case 4:
      for (slot = 1, entry = 4; slot < 30; ++slot, entry += 4) {
        if (sectionTable[entry] < 0) {
          sprites[slot] = new Sprite();
          sprites[slot].load(loadResource(sectionTable[entry + 1]), 0);
          releaseResource(sectionTable[entry + 1]);

          if (sectionTable[entry + 3] > 0) {
            sprites[slot].cacheFrame(0, 0, -1, -1);

            sprites[slot].rawData = null;
            sprites[slot].offsets = null;
            sprites[slot].palettes = null;
            System.gc();
          }
        }
      }

      closeResourceFile();
      break;
    }
  }

  /**
   * Level-specific loading steps 8-14: 8 tiles and data, 9 sprites, 10 tile sheets by layout mode,
   * 12 prerendering, 13 and 14 cutting the sheets into per-tile images and freeing them. Step 11
   * does nothing.
   */
  private static void dispatchLoadStep(int levelNum, int step) {
    switch (step) {
    case 8:
      levelIndex = levelNum;
      loadLevelTiles();
      break;
    case 9:
      loadLevelSprites(true);
      break;
    case 10:
      scrollingMap = layoutMode != 1;
      tileSheetSource = loadSprite("/t" + layoutMode);
      if (layoutMode == 2) {
        tileSheet = null;
      } else {
        tileSheet = loadSprite("/ts");
      }
      break;
    case 12:
      loadLevelSprites(false);
      break;
    case 13:
      tileImages = loadTileImages(tileSheetSource, tileAttributes, 0);
      tileSheetSource = null;
      System.gc();
      break;
    case 14:
      // Level 2 uses palette 1 for the back-buffer tiles.
      mainTileImages = loadTileImages(tileSheet, tileIndices, (levelIndex == 2) ?
          1 : 0);
      tileSheet = null;
      System.gc();
      break;
    }
  }

  /**
   * Sets bit 0 on a width by height block starting at tile (x, y). This moves those tiles'
   * overlays from the back buffer to per-frame drawing. The block must lie inside the map.
   */
  public static void markTiles(int x, int y, int width, int height) {
    for (int row = 0; row < height; row++) {
      int index = x + (y + row) * mapWidth;
      int col = 0;

      while (col < width) {
        tileFlags[index] =
          (byte) (tileFlags[index] | 1);
        ++col;
        ++index;
      }
    }
  }

  /**
   * Loads entry 0 of a fully cached package as a sprite. Returns null, or a partly loaded sprite,
   * on failure.
   */
  private static Sprite loadSprite(String path) {
    Sprite sprite = null;

    try {
      openResourceFile(path, true);
      (sprite = new Sprite()).load(loadResource(0), 0);
      closeResourceFile();
    } catch (Exception ex) {
    }

    return sprite;
  }

  /**
   * Makes one Image per table entry from the sheet's frames, using the given palette mode.
   * Negative indices leave a null slot; a null sheet gives a null array.
   */
  private static Image[] loadTileImages(Sprite source, short[] indices, int mode) {
    Image[] images = null;

    try {
      if (source != null) {
        images = new Image[indices.length];
        source.palette = mode;
        for (int i = 0; i < indices.length; i++)
          if (indices[i] >= 0)
            images[i] = source.createFrameImage(indices[i]);
      }
    } catch (Exception ex) {
    }

    return images;
  }

  /**
   * Returns bits 1-3 of the tile's flags, or -1 off the map. A flag byte of 0x0B gives (11 & 15)
   * >> 1 = 5.
   */
  public static int getTileType(int x, int y) {
    if ((x < 0) || (x >= mapWidth) ||
        (y < 0) || (y >= mapHeight)) {
      return -1;
    }
    int index = x + y * mapWidth;
    return (tileFlags[index] & 15) >> 1;
  }

  /**
   * Replaces bits 1-3 with flag, which is ORed in as given, so a value t must be passed as t << 1
   * to read back through getTileType. Mask 241 keeps bit 0 and the high nibble. The old byte is
   * pushed first so undoTileChanges can restore it.
   */
  public static void setTileFlag(int x, int y, int flag) {
    int index = x + y * mapWidth;
    undoStack[++undoStackTop] = tileFlags[index];
    undoStack[++undoStackTop] = (short) index;
    tileFlags[index] = (byte) (tileFlags[index] & 241);
    tileFlags[index] = (byte) (tileFlags[index] | flag);
  }

  /**
   * Pops pairs newest first, so a tile changed twice ends with its oldest value.
   */
  private static void undoTileChanges() {
    while (undoStackTop >= 0) {
      short index = undoStack[undoStackTop--];
      tileFlags[index] = (byte) undoStack[undoStackTop--];
    }
  }

  /**
   * Dispatches numbered events from scripts, checkpoints and cheats. 1-3 set the cutscene speaker,
   * text timer and text (repainting the bottom bar), and 100-199 trigger every object with that
   * tag. The 200s control stateCode, the pending script and a fixed player sequence; 230 toggles
   * snow motion and 232 removes the script target. 248-255 cover sound, health checks, scripts,
   * level change, shake and camera lock.
   */
  public static void applyScriptEvent(int eventId, int value) {
    if (eventId == 1) {
      dialogueSpeaker = value;
      dirtyFlags |= 2;
    } else if (eventId == 2) {
      dialogueTimer = value;
    } else if (eventId == 3) {
      dialogueText = value;
      dirtyFlags |= 2;
    } else if ((eventId >= 100) && (eventId <= 199)) {
      for (int i = 0; i < objectCount; i++) {
        if (objects[i].tag == eventId) {
          objects[i].trigger(value);
        }
      }
    } else if (eventId == 250) {
      playSoundCue(value);
    } else if (eventId == 249) {
      // Value 100 deals a 1000 hit to the player. 0 requests the restart card through
      // pendingAction 1, which is shown on the next play frame. Any other value shows that
      // transition card at once.
      if (value == 100) {
        player.hit(1000, 1);
      } else if (value == 0) {
        pendingAction = 1;
      } else {
        pendingAction = 2;
        beginTransition(1, value);
      }
    } else if (eventId == 248) {
      // Requests the restart card only if the player has no health left and nothing is already
      // pending.
      if ((pendingAction == 0) &&
          (player != null) &&
          (player.health <= 0)) {
        pendingAction = 1;
      }
    } else if (eventId == 251) {
      startCutscene(value, false);
    } else if (eventId == 255) {
      startLevel(value);
    } else if (eventId == 253) {
      setShake(value);
    } else if (eventId == 254) {
      if (value == 1) {
        updateCamera();
      }
      cameraLocked = value == 1;
    } else if (eventId == 200) {
      // Sets stateCode and zeroes enemyCount; code 4 also starts countdown minigame type 3 with
      // counter 4.
      stateCode = value;
      GameObject.enemyCount = 0;
      if (stateCode == 4) {
        setMinigame(3, 4);
      }
    } else if (eventId == 201) {
      if ((stateCode == 1) ||
          (stateCode == 2) ||
          (stateCode == 3)) {
        GameObject.companion.state = 4;
      }
      stateCode = -1;
      minigameTimer = -1;
    } else if (eventId == 203) {
      beginTransition(2, value);
    } else if (eventId == 204) {
      // Arms a script to run once the enemies are gone; 255 cancels it.
      if (value == 255) {
        pendingTimer = -1;
        pendingScript = -1;
      } else {
        GameObject.enemyCount = 0;
        pendingScript = value;
      }
    } else if (eventId == 205) {
      // Shows marker text 2 without a picture, starts minigame type 1 with counter 6, and puts the
      // player into state 13 with animation 56.
      setMarker(2, -1);
      setMinigame(1, 6);

      player.state = 13;
      player.subState = 4;
      player.timer = 20;
      player.setAnimation(56);
    } else if (eventId == 230) {
      snowMoving = value == 1;
    } else if (eventId == 232) {
      removeObject(GameObject.scriptTarget);
      GameObject.scriptTarget = null;
    }
  }

  /**
   * Moves to level levelNum. 255 shows the closing card (mode 3, text 18) and sets continueLevel
   * to -2. Other values show a mode-5 card whose end starts loading, except after levels 2 and 4,
   * which go straight to loading. Progress is saved either way.
   */
  private static void startLevel(int levelNum) {
    if (levelNum == 255) {
      beginTransition(3, 18);
      continueLevel = -2;
      playSoundCue(4);
    } else {
      if ((levelIndex != 2) && (levelIndex != 4)) {
        beginTransition(5, levelIndex);
        playSoundCue(3);
      } else {
        screenState = 6;
        loadingProgress = 0;
        stateStep = 0;
        newGame = true;
      }

      levelSelected = levelNum;
      // -1 discards the checkpoint so the new level starts from its spawn.
      checkpointLevel = -1;
      if (maxLevelReached < levelNum) {
        maxLevelReached = levelNum;
      }
    }
    saveProgress(true);
  }

  /**
   * First updates every live object that is visible or flagged 0x40000000, skipping those already
   * flagged 4096. It then compacts out flagged objects, keeping the survivors' order. Objects
   * flagged during the update pass are only dropped in the second pass, so indexes stay valid
   * while updating. An exception ends the pass for this frame.
   */
  private static void removeDeadObjects() {
    try {
      int i;
      for (i = 0; i < objectCount; i++) {
        if ((objects[i].flags & 4096) != 0) {
          continue;
        }
        if (((objects[i].flags & 0x40000000) != 0) ||
            (objects[i].isVisible(1))) {
          objects[i].update();
        }
      }
      // kept is the write index; each survivor moves down to it.
      int kept = 0;
      for (i = 0; i < objectCount; i++) {
        if ((objects[i].flags & 4096) != 0) {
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
      return;
    } catch (Exception ex) {
    }
  }

  /**
   * Advances animations for the same set of objects that removeDeadObjects updates, after drawing.
   */
  private static void animateObjects() {
    for (int i = 0; i < objectCount; i++) {
      if (((objects[i].flags & 0x40000000) != 0) ||
          (objects[i].isVisible(1))) {
        objects[i].animate();
      }
    }
  }

  /**
   * Sets cameraX/Y (negated, 8-bit fixed point) from the player. On scrolling levels, the player
   * is held at a fixed point in the 176 by fullHeight world-unit view, chosen by state, facing and
   * animation. On paged levels, the camera snaps to whole screens. drawWorld later clamps and
   * eases the result.
   */
  private static void updateCamera() {
    GameObject target = player;
    int[] bounds;
    if (scrollingMap) {
      if (cameraLocked) {
        return;
      }
      // vertical is 1 only while the player plays animation 17.
      int vertical = target.animId == 17 ? 1 : 0;
      if (target.state == 16) {
        bounds = target.attached.getBounds();

        // Attached state: centres on the attached object's bounds. The horizontal offset is 14848
        // (58 << 8) or 29952 (117 << 8) by facing bit 0, about one and two thirds across the
        // 176-unit view, and the vertical offset is a fifth of the view height.
        cameraX = ((-(bounds[0] + bounds[2]) / 2) +
                     (((target.flags & 1) == 0) ? 14848 : 29952));
        cameraY = -(bounds[1] + bounds[3]) / 2 + ((Viewport.fullHeight / 5 << 8));
      } else if ((sideBarWidth <= 0) &&
          (target.state != 13) &&
          (vertical == 0)) {
        // directionMask is 1 when facing bit 0 is clear, inverted in state 10; it picks the
        // one-third or two-thirds offset.
        int directionMask = (((target.flags & 1) == 0) ? 1 : 0) ^
          ((target.state == 10) ? 1 : 0);

        if (vertical != 0) {
          cameraX = -target.x +
            ((directionMask != 0) ? 8960 : 35840);
        } else if ((target.state != 15) &&
            (target.animId != 77) &&
            (target.animId != 76) &&
            (target.animId != 80) &&
            (target.animId != 79)) {
          cameraX = -target.x +
              ((directionMask != 0) ? 14848 : 29952);
        } else {
          bounds = target.getBounds();

          // 22528 is 88 << 8, half of the 176-unit view, so these animations centre the player
          // horizontally.
          cameraX = (-(bounds[0] + bounds[2]) / 2) + 22528;
        }
        cameraY = -target.y;

        // Flag bits 1024 and 2048 place the player three quarters or one third down the view.
        // Otherwise the player sits three quarters down, except in states 9 and 10, which centre
        // vertically.
        if ((target.flags & 1024) != 0) {
          cameraY += ((3 * Viewport.fullHeight / 4) << 8);
        } else if ((target.flags & 2048) != 0) {
          cameraY += ((Viewport.fullHeight / 3) << 8);
        } else if ((target.state != 10) &&
            (target.state != 9)) {
          cameraY = -target.y + ((3 * Viewport.fullHeight / 4) << 8);
        } else {
          cameraY += ((Viewport.fullHeight / 2) << 8);
        }
      } else {
        bounds = target.getBounds();

        cameraX =
          ((-(bounds[0] + bounds[2]) / 2) +
              22528);
        if (sideBarWidth == 0) {
          cameraY = -(bounds[1] + bounds[3]) / 2 +
            ((clipHeight / 2) << 8);
        }
      }
      // Look-ahead counters grow only during animation 17 and reset on any other frame. They shift
      // the view up to 12288 to one side over six frames.
      if (((target.params[18] > 4) ||
          (vertical != 0)) && (sideBarWidth == 0)) {
        if ((vertical != 0) && ((target.flags & 1) != 0)) {
          tiltRight++;
        } else {
          tiltRight = 0;
        }
        if ((vertical != 0) && ((target.flags & 1) == 0)) {
          tiltLeft++;
        } else {
          tiltLeft = 0;
        }
        cameraX += ((tiltRight < 6) ?
                (12288 * tiltRight / 6) : 12288);
        cameraX -= ((tiltLeft < 6) ?
                (12288 * tiltLeft / 6) : 12288);
      }
    } else {
      // Paged mode: the camera snaps to multiples of 45056 (176 << 8) horizontally and fullHeight
      // << 8 vertically. For a player at x 200 units, cameraX -51200 has remainder -6144 and
      // becomes -45056, the second page. Java's remainder keeps the sign, so the negative value
      // rounds toward zero.
      bounds = target.getBounds();

      int targetX = target.x;
      int centerY = (bounds[1] + bounds[3]) >> 1;
      cameraX = -targetX;
      cameraX -= cameraX % 45056;
      cameraY = -centerY;
      cameraY -= cameraY % (Viewport.fullHeight << 8);
    }
  }

  /**
   * Positive amounts set shakeVertical; negative ones clear it and use the magnitude.
   */
  public static void setShake(int amount) {
    if (amount > 0) {
      shakeAmount = amount;
      shakeVertical = true;
      if (amount >= 10) {
        playSoundCue(-1);
      }
    } else {
      shakeAmount = -amount;
      shakeVertical = false;
    }
  }

  /**
   * Starts the side bars growing 2 pixels per frame, up to 15.
   */
  public static void growSideBars() {
    sideBarRate = 2;
  }

  /**
   * Shrinks both bar animations back to 0.
   */
  public static void shrinkBars() {
    sideBarRate = (redBandRate = -2);
  }

  public static void growRedBands() {
    redBandRate = 2;
  }

  public static void shrinkRedBands() {
    redBandRate = -2;
  }

  /**
   * World clip. It is the viewport, narrowed during cutscenes with settled bars to the band
   * between CutsceneLayout.top + 11 and CutsceneLayout.bottom, and cut so it ends above y 138
   * while a marker box covers the bottom. On the intro and menu screens it is the gap between the
   * curtain lines instead.
   */
  private static void computeClipRect() {
    int top;
    int height;
    if ((screenState != 4) &&
        (screenState != 5)) {
      top = Viewport.top;
      height = Viewport.height;
      if ((inCutscene) && (fadeTimer == 0)) {
        if (top < CutsceneLayout.top + 11) {
          height -= CutsceneLayout.top + 11 - top;
          top = CutsceneLayout.top + 11;
        }
        if (top + height > CutsceneLayout.bottom) {
          height = CutsceneLayout.bottom - top;
        }
      }
      if ((markedIndex >= 0) && (height > 138)) {
        height = 138 - Viewport.top;
      }
    } else {
      top = curtainTop + 2;
      height = curtainBottom - curtainTop - 3;
    }
    clipX = 5;
    clipY = top;
    clipWidth = 121;
    clipHeight = height;
  }

  /**
   * Renders the play view. It resolves viewX/Y from the script scroll, the eased camera or the
   * snapped camera, applies shake, clamps to the map and advances the bar animations. It then
   * refreshes and blits the back buffer and draws static objects, flagged tiles, layers 2-4 or
   * script objects, snow and the bars. Each drawing stage has its own catch, so one failing stage
   * does not skip the rest.
   */
  private static void drawWorld() {
    int i = 0;
    int shakeOffset = 0;
    if (screenState != 9) {
      // Most negative scroll allowed: the map's pixel width minus the 121-pixel view, in fixed
      // point, converted to world units. A 20-tile map gives (220 - 121) << 8 = 25344, times 16/11
      // = 36864, so cameraX stays within -36864..0.
      int minX = -((mapWidth * 11 - 121) << 8) * 16 / 11;
      int minY = -((mapHeight * 11 - Viewport.height) << 8) * 16 / 11;

      if (inCutscene) {
        viewX = scrollTargetX;
        viewY = scrollTargetY;
      } else if (scrollingMap) {
        if (cameraX > 0) {
          cameraX = 0;
        }
        if (cameraX < minX) {
          cameraX = minX;
        }
        if (cameraY > 0) {
          cameraY = 0;
        }
        if (cameraY < minY) {
          cameraY = minY;
        }
        // Eases halfway toward the camera each frame: a gap of 1024 closes to 512, then 256, then
        // 128.
        viewY = (viewY + cameraY) / 2;
        viewX = (viewX + cameraX) / 2;
      } else {
        viewX = cameraX;
        viewY = cameraY;
      }
      // The offset is shakeAmount << 7, with the sign alternating by the parity of the remaining
      // count. 4 gives +512, then 3 gives -384.
      if (shakeAmount > 0) {
        shakeOffset = shakeAmount << 7;
        if ((shakeAmount & 1) != 0) {
          shakeOffset = -shakeOffset;
        }
        if (shakeVertical) {
          viewY += shakeOffset;
        } else {
          viewX += shakeOffset;
        }
        shakeAmount--;
      }
      if (viewX > 0) {
        viewX = 0;
      }
      if (viewX < minX) {
        viewX = minX;
      }
      if (viewY > 0) {
        viewY = 0;
      }
      if (viewY < minY) {
        viewY = minY;
      }
      sideBarWidth += sideBarRate;
      redBandHeight += redBandRate;

      if (sideBarWidth < 0) {
        sideBarWidth = 0;
        sideBarRate = 0;
      }
      if (sideBarWidth > 15) {
        sideBarWidth = 15;
        sideBarRate = 0;
      }
      if (redBandHeight < 0) {
        redBandHeight = 0;
        redBandRate = 0;
      }
      if (redBandHeight > 8) {
        redBandHeight = 8;
        redBandRate = 0;
      }
    }
    // Scroll position in whole world units, positive to the right and down.
    int scrollX = -(viewX >> 8);
    int scrollY = -(viewY >> 8);

    try {
      int moved;
      // Static objects recompute screen positions only when the view reached a new whole unit
      // since the last back-buffer refresh.
      if ((moved = (scrollX == bufferX) && (scrollY == bufferY) ?
          0 : 1) != 0) {
        for (i = 0; i < staticCount; i++) {
          staticObjects[i].updateScreenPosition();
        }
      }
      for (i = 0; i < objectCount; i++) {
        objects[i].updateScreenPosition();
      }
    } catch (Exception ex) {
    }
    computeClipRect();

    try {
      refreshBackBuffer(scrollX, scrollY);

      drawBackBuffer();
      setClip(clipX, clipY, clipWidth, clipHeight);

      for (i = 0; i < staticCount; i++) {
        if (staticObjects[i].isVisible(2)) {
          staticObjects[i].draw(currentGraphics);
        }
      }
      if (layoutMode == 0) {
        drawTiles(scrollX, scrollY);
      }
    } catch (Exception ex) {
    }
    try {
      setClip(clipX, clipY, clipWidth, clipHeight);

      // During a cutscene with open bars, only script objects and objects with type bit 0x800000
      // are drawn. Otherwise layers 2, 3 and 4 are drawn in that order, so later layers overlap
      // earlier ones; objects flagged 0x80000000 draw even when off screen.
      if ((inCutscene) && (fadeTimer < 12))
      {
        if (inCutscene) {
          drawScriptObjects();
        }
      } else {
        for (int layer = 2; layer <= 4; layer++) {
          for (i = 0; i < objectCount; i++) {
            if ((objects[i].layer == layer) &&
                (((objects[i].flags & 0x80000000) != 0) ||
                    (objects[i].isVisible(2)))) {
              objects[i].draw(currentGraphics);
            }
          }
        }
      }
    } catch (Exception ex) {
    }
    if (layoutMode == 2) {
      drawSnow();
    }

    // The black side bars grow inward from both edges of the viewport by sideBarWidth pixels.
    if (sideBarWidth > 0) {
      setClip(5, Viewport.top, 121, Viewport.height);
      currentGraphics.setColor(0);
      currentGraphics.fillRect(5, clipY, sideBarWidth, clipHeight);
      currentGraphics.fillRect(126 - sideBarWidth, clipY, sideBarWidth, clipHeight);
    }
    // The red bands cover redBandHeight rows at the top and bottom of the viewport.
    if (redBandHeight > 0) {
      setClip(5, Viewport.top, 121, Viewport.height);
      currentGraphics.setColor(4456448);
      currentGraphics.fillRect(5, Viewport.top, 121, redBandHeight);
      currentGraphics.fillRect(5, Viewport.top + Viewport.height - redBandHeight, 121, redBandHeight);
    }
    // On paged levels, a shake frame re-darkens a 2-pixel strip at the top of the view and, on
    // level 1 without a marker, at the bottom.
    if ((scrollingMap) || (shakeOffset == 0)) {
      return;
    }
    if (inCutscene) {
      setClip(5, CutsceneLayout.top, 0, CutsceneLayout.bottom - CutsceneLayout.top);
    } else {
      setClip(5, Viewport.top, 121, Viewport.height);
    }
    currentGraphics.setColor(0);
    currentGraphics.fillRect(5, Viewport.top, 121, 2);
    if ((markedIndex < 0) &&
        (levelIndex == 1)) {
      currentGraphics.fillRect(5, Viewport.top + Viewport.height - 2, 121, 2);
    }
  }

  /**
   * Start positions can be negative, since nextInt() % 100 lies in -99..99; drawSnow wraps them
   * into the view on its first pass. Speeds are -10..-6 pixels per frame sideways, and size is -1,
   * 0 or 1, where any non-zero value draws a 2 by 2 flake.
   */
  private static void initSnow() {
    snowX = new int[80];
    snowY = new int[80];
    snowSpeed = new int[80];
    snowSize = new byte[80];
    for (int i = 0; i < 80; i++) {
      snowX[i] = random.nextInt() % 100 * 121 / 100;
      snowY[i] = random.nextInt() % 100 * Viewport.height / 100;
      snowSpeed[i] = (-10 + Math.abs(random.nextInt() % 5));
      snowSize[i] = (byte) (random.nextInt() % 2);
    }
    snowMoving = true;
  }

  /**
   * Moves flakes 2 pixels down and by their speed sideways each frame, unless snowMoving is off or
   * the pause screen shows. Positions are wrapped into 0..120 by 0..height-1 and stored back.
   */
  private static void drawSnow() {
    for (int i = 0; i < 80; i++) {
      if ((snowMoving) &&
          (screenState != 9)) {
        snowX[i] += snowSpeed[i];
        snowY[i] += 2;
      }
      int x = snowX[i];
      int y = snowY[i];
      while (x < 0) {
        x += 121;
      }
      while (x >= 121) {
        x -= 121;
      }
      while (y < 0) {
        y += Viewport.height;
      }
      while (y >= Viewport.height) {
        y -= Viewport.height;
      }
      snowX[i] = x;
      snowY[i] = y;
      currentGraphics.setColor(16777215);
      if (snowSize[i] != 0) {
        currentGraphics.fillRect(x, y, 2, 2);
      } else {
        currentGraphics.fillRect(x, y, 1, 1);
      }
    }
  }

  /**
   * Draws, every frame, the overlays of tiles whose flag bit 0 is set, across the visible window.
   * startX/Y are the screen pixels of the first visible tile. At scrollX 40, the view is 27 pixels
   * into the map, 5 into tile 2, so column 2 starts at x 0.
   */
  private static void drawTiles(int scrollX, int scrollY) {
    setClip(clipX, clipY, clipWidth, clipHeight);

    int startX = 5 - scrollX * 11 / 16 % 11;
    int startY = Viewport.top - scrollY * 11 / 16 % 11;
    int firstCol = scrollX >> 4;
    int firstRow = scrollY >> 4;
    // The <= in the loops adds one row and column to cover partly visible tiles. Rows use
    // fullHeight, the view height in world units.
    int cols = (scrollX + 176 - 1 >> 4) - firstCol;
    int rows = (scrollY + Viewport.fullHeight - 1 >> 4) - firstRow;
    for (int row = 0; row <= rows; row++) {
      int index = firstCol + (firstRow + row) * mapWidth;
      int py = startY + row * 11;
      for (int col = 0; col <= cols; col++) {
        int px = startX + col * 11;
        int imageIndex;
        if ((tileFlags[index] & 1) == 0)
          imageIndex = -1;
        else
          imageIndex = tileFrames[index] & 255;
        if (imageIndex >= 0)
          if (tileImages[imageIndex] != null) {
            currentGraphics.drawImage(tileImages[imageIndex], px, py, 20);
          }
        ++index;
      }
    }
  }

  /**
   * Shows string index of table 3 in the bottom box, with picture frame sprite (-1 for none), and
   * marks the whole HUD area for a repaint.
   */
  public static void setMarker(int index, int sprite) {
    markedIndex = index;
    markedSprite = sprite;
    dirtyFlags |= 0xFFFF0000;
  }

  /**
   * Also blacks the strips left and right of the viewport at once, so it must be called while a
   * frame is being drawn.
   */
  public static void clearMarker() {
    markedIndex = -1;
    markedSprite = -1;
    dirtyFlags |= 0xFFFF0000;

    currentGraphics.setColor(0);
    currentGraphics.fillRect(0, 0, 5, 176);
    currentGraphics.fillRect(126, 0, 6, 176);
  }

  /**
   * A new hint replaces the current one only while the timer is at its blink stage (1 or less).
   * Ids above 4 restart the timer at 8 even when they did not replace the current hint.
   */
  public static void setHint(int id) {
    if (hintTimer <= 1) {
      hintId = id;
    }
    if (id > 4) {
      hintTimer = 8;
    }
  }

  /**
   * Starts a minigame: type 1 with the needle at 0 and velocity 256, type 2 with the gauge at 13
   * of 26, type 3 with a countdown of 300 ticks.
   */
  public static void setMinigame(int type, int counter) {
    minigameType = type;
    minigameTimer = counter;
    switch (minigameType) {
    case 1:
      minigameA = 0;
      minigameB = 0;
      minigameC = 256;
      return;
    case 2:
      minigameA = 13;
      minigameB = 1;
      return;
    case 3:
      minigameA = 300;
      break;
    }
  }

  /**
   * Advances the minigame one frame from keysJustPressed and returns true when a round ends. Type
   * 1: key group 4112 pushes by -512 and 8256 by +512, clamped to ±1024 and damped by an eighth.
   * The velocity minigameC grows by 1/24 of itself, so the needle drifts unless corrected, and the
   * angle moves by velocity / 256. Passing 60 either way clamps the angle, stops it, takes one
   * from minigameTimer and returns true.
   */
  public static boolean updateMinigame() {
    switch (minigameType) {
    case 1:
      if ((keysJustPressed &
              4112) != 0) {
        minigameB -= 512;
      }
      if ((keysJustPressed &
              8256) != 0) {
        minigameB += 512;
      }
      if (Math.abs(minigameB) > 1024) {
        if (minigameB < 0) {
          minigameB = -1024;
        } else {
          minigameB = 1024;
        }
      }
      minigameB -= (minigameB / 8);

      minigameC = (minigameC + minigameC / 24 + minigameB / 4);
      if (minigameC > 1024) {
        minigameC = 1024;
      } else if (minigameC < -1024) {
        minigameC = -1024;
      } else if (minigameC == 0) {
        // A velocity of exactly zero is replaced by 64 so the needle never comes to rest.
        minigameC = 64;
      }
      minigameA += minigameC >> 8;
      if (Math.abs(minigameA) > 60) {
        if (minigameA < 0) {
          minigameA = -60;
        } else {
          minigameA = 60;
        }
        minigameC = 0;
        minigameTimer--;
        return true;
      }
      break;
    // Type 2: each press of key group 16416 adds 6 while the gauge is below 25, capped at 26.
    // Otherwise it drains 1 per frame until it hits 0, which ends the round and returns true, or
    // it stays once at 26. Example: 13 → 19 → 25; a press at 24 gives 30, capped to 26.
    case 2:
      if (minigameA < 26) {
        setHint(1);
      }
      if ((keysJustPressed &
              16416) != 0) {
        if (minigameA < 25) {
          minigameA += 6;
        }
        if (minigameA > 26) {
          minigameA = 26;
        }
        break;
      }
      if ((minigameA < 26) &&
          (minigameA > 0)) {
        minigameA -= 1;
      }
      if (minigameA == 0) {
        minigameTimer = -1;
        return true;
      }
      break;
    default:
      break;
    }
    return false;
  }

  /**
   * Draws a 21-pixel bar one row below y: the empty colour across, the fill colour over length
   * pixels, and white over the fill when flags is odd. This makes a changed meter flash while its
   * timer counts down.
   */
  private static void drawMeter(int x, int y, int type, int length, int flags) {
    int fillColor;
    int emptyColor;
    switch (type) {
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
    }
    currentGraphics.setColor(emptyColor);
    currentGraphics.drawLine(x, y + 1, x + 21, y + 1);
    if (length > 0) {
      currentGraphics.setColor(fillColor);
      currentGraphics.drawLine(x, y + 1, x + length, y + 1);
    }
    if ((flags & 1) == 1) {
      currentGraphics.setColor(16777215);
      currentGraphics.drawLine(x, y + 1, x + length, y + 1);
    }
  }

  /**
   * Scales value out of max to 0..21 pixels, rounding down but showing at least 1 for any non-zero
   * value, negatives included. 3 of 100 gives 0 and is shown as 1; 50 of 100 gives 10.
   */
  private static int meterValue(int value, int max) {
    if (value == 0) {
      return 0;
    }
    int result;
    if ((result = value * 21 / max) <= 0) {
      result = 1;
    }
    if (result > 21) {
      result = 21;
    }
    return result;
  }

  /**
   * Recomputes the three meter lengths and flags changed ones for repaint. It then draws the hint,
   * the active minigame display, and either the marker box or the HUD frame, borders and meters,
   * each only when its dirty bit is set. With GameObject.altHero in control, the meters show its
   * health and the companion's; otherwise player health, params[14] out of 50, and boss health.
   */
  private static void drawHud() {
    int altHeroHud = (player == GameObject.altHero) ? 1 : 0;

    int hasCompanion = (GameObject.companion != null) ? 1 : 0;
    int hasBoss = (GameObject.boss != null) ? 1 : 0;
    int canHint = (screenState != 9) && (transitionType < 0) ? 1 : 0;
    int hudLeft = 0;
    int hudRight = -1;

    if (altHeroHud != 0) {
      hudLeft = 2;
      if (hasCompanion != 0)
        hudRight = 3;
    } else if (hasBoss != 0)
      hudRight = 1;
    int value1 = meterValue(player.health, 100);
    if (hudValue1 != value1) {
      dirtyFlags |= 131072;
      if (hudValue1 >= 0) {
        // A change starts a 5- or 6-frame flash with the same parity as the running timer, so an
        // ongoing flash keeps its rhythm. The first draw (stored value -1) does not flash.
        hudTimer1 = (6 - (hudTimer1 & 0x1));
      }
    }
    if (hudTimer1 > 0) {
      hudTimer1--;
      dirtyFlags |= 131072;
    }

    int value2;
    if (altHeroHud != 0)
      if (hasCompanion != 0) {
        value2 = meterValue(GameObject.companion.health, 100);
      } else
        value2 = 0;
    else {
      value2 = meterValue(player.params[14], 50);
    }
    if (hudValue2 != value2) {
      dirtyFlags |= 262144;
      if (hudValue2 >= 0) {
        hudTimer2 = (6 - (hudTimer2 & 0x1));
      }
    }
    if (hudTimer2 > 0) {
      hudTimer2--;
      dirtyFlags |= 262144;
    }

    int value3 = hudValue3;
    if ((altHeroHud == 0) &&
        (hasBoss != 0)) {
      // Boss health is scaled against 500 on level 5 and 700 elsewhere.
      value3 = meterValue(GameObject.boss.health, levelIndex == 5 ? 500 : 700);
    }
    if (hudValue3 != value3) {
      dirtyFlags |= 524288;
      if (hudValue3 >= 0) {
        hudTimer3 = (6 - (hudTimer3 & 0x1));
      }
    }
    if (hudTimer3 > 0) {
      hudTimer3--;
      dirtyFlags |= 524288;
    }
    setClip(0, 0, 132, 176);
    Sprite hudSprite = sprites[29];

    if (hintId >= 0) {
      if (hintTimer > 1) {
        if ((minigameTimer >= 0) &&
                ((hintId == 5) || (hintId == 13)))
          hudSprite.drawFrame(currentGraphics, hintId,
            66, HudLayout.hintY, 0, 0, 0);
        else if ((minigameTimer >= 0) &&
                ((hintId == 7) || (hintId == 15)))
          hudSprite.drawFrame(currentGraphics, hintId,
            66, HudLayout.hintY, 0, 0, 0);
        else {
          hudSprite.drawFrame(currentGraphics, hintId,
            66, HudLayout.hintY, 0, 0, 0);
        }
        if (canHint != 0) {
          hintTimer--;
          if (hintTimer == 1)
            hintId = -1;
        }
      } else {
        int hintFrame = 0;
        int hintY = HudLayout.hintY;
        int hintSprite = hintId;

        // At the blink stage, hint 1 changes to frame 2 or 0 depending on which side of the boss
        // the player stands. This applies when a boss exists, params[23] is 1..3 and params[16] is
        // not 1.
        if ((hasBoss != 0) &&
                (hintSprite == 1) &&
                (player.params[23] > 0) &&
                (player.params[23] < 4) &&
                (player.params[16] != 1)) {
          if (player.x < GameObject.boss.x) {
            hintSprite = 2;
          } else
            hintSprite = 0;
        }
        hudSprite.drawSubFrame(currentGraphics, hintSprite, hintTimer,
            66, hintY, 0, 0, 0);
        if (canHint != 0) {
          hintTimer = (1 - hintTimer);
        }
      }
    }
    // Minigame displays. Their counters tick only when canHint is set, outside the pause screen
    // and transitions, so those freeze them.
    if (minigameTimer >= 0) {
      switch (minigameType) {
      case 1:
        // Once the counter is below 6, it keeps counting down here and the dial shows only on even
        // values.
        if ((minigameTimer < 6) &&
            (canHint != 0)) {
          minigameTimer--;
        }
        if ((minigameTimer & 0x1) == 0) {
          hudSprite.drawFrame(currentGraphics, 16,
            66, HudLayout.dialY, 0, 0, 0);

          // The needle colour runs from yellow-green at 0 toward red as the angle grows, and three
          // lines one degree apart thicken it. The cos/sin results are shifted right by 8, so they
          // are treated as 8-bit fixed point.
          currentGraphics.setColor(128 + Math.abs(minigameA) * 127 / 90,
            255 - Math.abs(minigameA) * 250 / 90,
            Math.abs(minigameA) * 64 / 90);
          currentGraphics.drawLine(66, HudLayout.dialY,
            66 + (GameObject.cos(minigameA - 90) * 45 >> 8),
            HudLayout.dialY + (GameObject.sin(minigameA - 90) * 45 >> 8));
          currentGraphics.drawLine(66, HudLayout.dialY,
            66 + (GameObject.cos((minigameA - 90) - 1) * 45 >> 8),
            HudLayout.dialY + (GameObject.sin((minigameA - 90) - 1) * 45 >> 8));
          currentGraphics.drawLine(66, HudLayout.dialY,
            66 + (GameObject.cos((minigameA - 90) + 1) * 45 >> 8),
            HudLayout.dialY + (GameObject.sin((minigameA - 90) + 1) * 45 >> 8));
        }
        break;
      case 2:
        hudSprite.drawFrame(currentGraphics, 17,
          66, HudLayout.gaugeY, 0, 0, 0);

        if ((minigameA == 26) &&
            (canHint != 0)) {
          minigameTimer--;
        }
        if ((minigameTimer & 0x1) == 0) {
          currentGraphics.setColor(Sprite.blendColor(16711680, 255, minigameA, 26));

          currentGraphics.fillRect(65, HudLayout.gaugeY + 1 - minigameA,
              3, minigameA);
        }

        break;
      case 3:
        currentGraphics.setColor(0);
        currentGraphics.fillRect(52, Viewport.top, 28, 11);
        fontSprite.palette = 0;
        // The countdown shows minutes and seconds at ten ticks per second: 300 gives 00:30 and 95
        // gives 00:09.
        String timeText = new StringBuffer().append("0").
                append((minigameA / 600)).append(":").toString();
        if (minigameA < 100) {
          timeText = new StringBuffer().append(timeText).
                                append("0").toString();
        }
        timeText = new StringBuffer().append(timeText).
                                append("").
                                append((minigameA % 600 / 10)).toString();
        if ((minigameTimer & 0x1) == 0) {
          fontSprite.drawString(currentGraphics, timeText, 66,
            Viewport.top +
              1, 17);
        }
        if (minigameA > 0) {
          if (canHint != 0)
            minigameA--;
        } else if (canHint != 0) {
          // After the countdown reaches 0, minigameTimer more frames pass before the mode-1
          // transition card with text 1 appears.
          minigameTimer--;
          if (minigameTimer == 0) {
            pendingAction = 2;
            beginTransition(1, 1);
          }
        }
      }
    }
    // A marker text box replaces the HUD at the bottom; it is drawn only when bit 16 is dirty.
    if ((markedIndex >= 0) && (getString(3, markedIndex) != "")) {
      if ((dirtyFlags & 0x10000) != 0) {
        currentGraphics.setColor(2826511);
        currentGraphics.fillRect(0, 138, 132, 38);
        System.out.println("am gasit");
        System.out.println(getString(3, markedIndex));
        currentGraphics.setColor(6112796);
        currentGraphics.drawLine(0, 139, 132, 139);
        currentGraphics.setColor(0);
        currentGraphics.drawLine(0, 138, 132, 138);

        fontSprite.palette = 0;
        if (markedSprite >= 0) {
          currentGraphics.setColor(-8076544);
          currentGraphics.drawRect(7, 146, 17, 22);

          sprites[27].drawFrame(currentGraphics, markedSprite,
            8, 147, 0, 0, 0);
          fontSprite.drawText(currentGraphics, getString(3, markedIndex), 82,
            157, 3);
        } else {
          fontSprite.drawText(currentGraphics, getString(3, markedIndex), 66,
            158, 3);
        }
        drawBottomButtons(currentGraphics, 39, 36);
      }
    } else {
      if ((dirtyFlags & 0x10000) != 0) {
        currentGraphics.setColor(0);
        currentGraphics.fillRect(0, HudLayout.top, 132, 176 - Viewport.top - Viewport.height);
        hudSprite.drawFrame(currentGraphics, hudLeft, 66,
            HudLayout.top, 0, 0, 0);

        if (hudRight >= 0) {
          hudSprite.drawFrame(currentGraphics, hudRight, 66, HudLayout.top,
              0, 0, 0);
        }

        drawBottomButtons(currentGraphics, 39, 36);
      }

      // Bit 12 repaints the black borders beside the viewport and is cleared right here.
      if ((dirtyFlags & 0x1000) != 0) {
        currentGraphics.setColor(0);
        currentGraphics.fillRect(0, Viewport.top, 5, Viewport.height);

        currentGraphics.fillRect(126, Viewport.top, 11, Viewport.height);

        dirtyFlags &= -4097;
      }
      if ((dirtyFlags & 0x20000) != 0) {
        if (altHeroHud != 0) {
          drawMeter(22, HudLayout.altHealthY, 0, value1, hudTimer1);
        } else {
          drawMeter(27, HudLayout.healthY, 0, value1, hudTimer1);
        }

        // Stored after drawing so the next frame can detect further changes.
        hudValue1 = value1;
      }
      if ((dirtyFlags & 0x40000) != 0) {
        if (altHeroHud != 0) {
          if (hasCompanion != 0) {
            drawMeter(63, HudLayout.companionHealthY, 0, value2, hudTimer2);
          }
        } else {
          drawMeter(27, HudLayout.energyY, 1, value2, hudTimer2);
        }
        hudValue2 = value2;
      }
      if ((dirtyFlags & 0x80000) != 0) {
        if (hasBoss != 0) {
          drawMeter(83, HudLayout.bossHealthY, 2, value3, hudTimer3);
        }
        hudValue3 = value3;
      }
    }
    // Clears bits 16-31. The lower bits belong to drawCutsceneBars and the border pass above.
    dirtyFlags &= 65535;
  }

  /**
   * Keeps backBuffer filled for the 12 by 14 tile window starting at world position (x, y). If the
   * window's cell is unchanged, it only records the position. After a small move it redraws the
   * column band and row band that entered the window. After a large move, or when the cell was
   * reset to -1, it redraws the whole window.
   */
  private static void refreshBackBuffer(int x, int y) {
    int tileX = x >> 4;
    int tileY = y >> 4;
    int lastTileX = bufferX >> 4;
    int lastTileY = bufferY >> 4;
    if ((tileX == bufferCellX) &&
        (tileY == bufferCellY)) {
      bufferCellX = tileX;
      bufferCellY = tileY;
      bufferX = x;
      bufferY = y;
      return;
    }
    if (((bufferCellX != -1) || (bufferCellY != -1)) &&
        (Math.abs(tileX - lastTileX) < 12) &&
        (Math.abs(tileY - lastTileY) < 14)) {
      // Worked case: one tile right, no vertical move, last cell 3, new cell 4. startX is 3 and
      // endX 4, so leftX is 15 and rightX 16. Only column 15, the new right edge of the 4..15
      // window, is redrawn over the window's 14 rows. The row band comes out empty and
      // redrawRegion returns at once.
      int startX = x >= bufferX ? lastTileX : tileX;
      int startY = y >= bufferY ? lastTileY : tileY;
      int endX = (tileX + lastTileX - startX);
      int endY = (tileY + lastTileY - startY);
      int leftX;
      int rightX = ((leftX = bufferX < x ? startX + 12 : startX) -
          startX + endX);
      // A band that came out zero wide is widened by one tile on the side of the motion.
      if (leftX == rightX)
        if (x > bufferX) {
          leftX--;
        } else if (x < bufferX) {
          rightX++;
        }
      int topY;
      int bottomY = (topY = bufferY <= y ? endY : startY);
      redrawRegion(leftX, topY, rightX, bottomY + 14);
      int secondX = endX;
      int secondRight = startX + 12;
      int secondTop = bufferY < y ? startY + 14 : startY;
      int secondBottom = bufferY < y ? endY + 14 : endY;
      if (secondTop == secondBottom) {
        if (y > bufferY) {
          secondTop--;
        } else if (y < bufferY) {
          secondBottom++;
        }
      }
      redrawRegion(secondX, secondTop, secondRight, secondBottom);
    } else {
      redrawRegion(tileX, tileY, tileX + 12, tileY + 14);
    }

    bufferCellX = tileX;
    bufferCellY = tileY;
    bufferX = x;
    bufferY = y;
  }

  /**
   * Paints one map tile into g: the base image from mainTileImages, then the overlay from
   * tileImages unless flag bit 0 hands the overlay to drawTiles.
   */
  private static void drawTile(Graphics g, int index, int x, int y) {
    if (tileImageIndices != null) {
      int imageIndex = tileImageIndices[index] & 255;
      if (mainTileImages[imageIndex] != null) {
        g.drawImage(mainTileImages[imageIndex], x, y, 20);
      }
    }
    if ((tileFlags[index] & 1) == 0) {
      int imageIndex = tileFrames[index] & 255;
      if (tileImages[imageIndex] != null) {
        g.drawImage(tileImages[imageIndex], x, y, 20);
      }
    }
  }

  /**
   * Repaints tiles in [left, right) by [top, bottom) into their wrapped slots in backBuffer. right
   * and bottom are clipped to the map, and an empty range draws nothing.
   */
  private static void redrawRegion(int left, int top, int right, int bottom) {
    if (right > mapWidth) {
      right = mapWidth;
    }
    if (bottom > mapHeight) {
      bottom = mapHeight;
    }
    if ((left == right) || (top == bottom)) {
      return;
    }
    setBackClip(0, 0, 132, 154);

    for (int tx = left; tx < right; tx++) {
      for (int ty = top; ty < bottom; ty++) {
        int index = tx + ty * mapWidth;
        int px = tx * 11 % 132;
        int py = ty * 11 % 154;
        drawTile(backGraphics, index, px, py);
      }
    }
  }

  /**
   * Shows the ring-cached tiles in the viewport. offsetX/Y is where the view's top-left falls
   * inside backBuffer, and the buffer is drawn in up to four pieces to unwrap it. With offsetX 30,
   * buffer columns 30..131 start at screen x 5 and columns 0..29 follow at x 107.
   */
  private static void drawBackBuffer() {
    int offsetX = -(viewX >> 8) * 11 / 16 % 132;
    int offsetY = -(viewY >> 8) * 11 / 16 % 154;
    int w1 = 132 - offsetX;
    int w2 = 132 - w1;
    int h1 = 154 - offsetY;
    int h2 = 154 - h1;
    drawClippedImage(5, Viewport.top, w1, h1, 5 - offsetX, Viewport.top - offsetY);
    drawClippedImage(5 + w1, Viewport.top, w2, h1, 5 + w1, Viewport.top - offsetY);
    drawClippedImage(5, Viewport.top + h1, w1, h2, 5 - offsetX, Viewport.top + h1);
    drawClippedImage(5 + w1, Viewport.top + h1, w2, h2, 5 + w1,
        Viewport.top + h1);
  }

  /**
   * Intersects the target rectangle with the world clip, then draws the whole backBuffer at
   * (imageX, imageY) through that clip so only the matching part shows. An empty intersection
   * draws nothing.
   */
  private static void drawClippedImage(int x, int y, int width, int height, int imageX, int imageY) {
    if (x < clipX) {
      width = width - clipX + x;
      x = clipX;
    }
    if (y < clipY) {
      height = height - clipY + y;
      y = clipY;
    }
    if (x + width > clipX + clipWidth) {
      width = clipX + clipWidth - x;
    }
    if (y + height > clipY + clipHeight) {
      height = clipY + clipHeight - y;
    }
    if ((width <= 0) || (height <= 0)) {
      return;
    }
    setClip(x, y, width, height);
    currentGraphics.drawImage(backBuffer, imageX, imageY, 0);
  }

  /**
   * Starts a full-screen card with text type and end behaviour mode. In cutscenes it begins at
   * step 8, skipping the closing bands. It also resets the side bars and the hint.
   */
  public static void beginTransition(int mode, int type) {
    transitionType = type;
    transitionMode = mode;
    transitionStep = 2;
    dirtyFlags |= 0xFFFF0000;
    if (inCutscene) {
      transitionStep = 8;
    }
    sideBarRate = (sideBarWidth = 0);
    hintId = -1;
    // Locks input for 10 frames and clears key state, so the key that caused the transition does
    // not also end the card.
    setInputLock(10);
  }

  /**
   * Modes 3 and 4 go back to the main menu. Mode 5 starts loading levelSelected as a new game.
   * Other modes return to play. Clearing transitionType hides the card, and the dirty bits repaint
   * the HUD and borders over it.
   */
  private static void endTransition() {
    if ((transitionMode == 3) ||
        (transitionMode == 4)) {
      returnToMenu();
    } else if (transitionMode == 5) {
      screenState = 6;
      loadingProgress = 0;
      stateStep = 0;
      newGame = true;
    }
    transitionType = -1;
    dirtyFlags |= 0xFFFF0000;
    dirtyFlags |= 0x1000;
  }

  /**
   * Steps 0-7 close black bands from top and bottom, 11 pixels per step, so by step 8 each is 88
   * pixels and the screen is covered. From step 8 the card waits for keys. Mode 1 restarts on key
   * group 81952 or takes item 30 (back to the menu) on bit 32768; other modes end on any held key.
   */
  private static void updateTransition() {
    setClip(0, 0, 132, 176);
    if ((transitionStep >= 8) && (transitionStep < 48)) {
      currentGraphics.setColor(-16777216);
      currentGraphics.fillRect(0, 0, 132, 176);
      fontSprite.palette = 0;
      if (transitionMode == 1) {
        fontSprite.drawText(currentGraphics, getString(1, 0 + transitionType), 66,
          88, 3);
        drawBottomButtons(currentGraphics, 31, 30);
        if ((keysJustPressed &
                81952) != 0) {
          // Restart in place: rebuilds objects from levelData and re-enters play; the checkpoint
          // is kept.
          resetObjects();
          parseLevelData(false);
          runStartSteps(8);
        } else if ((keysJustPressed &
                  32768) != 0) {
          activateMenuItem(30);
        }
      } else {
        if (transitionMode == 3) {
          fontSprite.drawText(currentGraphics, getString(1, 18), 66, 88, 3);
        } else if (transitionMode == 4) {
          fontSprite.drawText(currentGraphics, getString(1, transitionType), 66,
            88, 3);
        } else if (transitionMode == 5) {
          fontSprite.drawText(currentGraphics, getString(1, 19), 66, 88, 3);
        }
        else {
          fontSprite.drawText(currentGraphics, getString(3, transitionType), 66,
            88, 3);
        }
        drawBottomButtons(currentGraphics, 39, 36);
        if (lastKeys != 0) {
          endTransition();
          return;
        }
      }
    } else {
      int bandHeight;
      if (transitionStep < 8) {
        bandHeight = transitionStep * 11;
      } else {
        bandHeight = (56 - transitionStep) * 11;
      }
      int bottomBand = 176 - bandHeight;
      currentGraphics.setColor(-16777216);
      currentGraphics.fillRect(0, 0, 132, bandHeight);
      currentGraphics.fillRect(0, bottomBand, 132, bandHeight);
      currentGraphics.setColor(-8076544);
      currentGraphics.drawLine(5, bandHeight - 1, 125, bandHeight - 1);
      currentGraphics.drawLine(5, bottomBand + 1, 125, bottomBand + 1);
      currentGraphics.setColor(-16777216);
      if (bandHeight < Viewport.top - 11) {
        currentGraphics.drawLine(5, bandHeight - 1 + 11, 125, bandHeight -
            1 + 11);
      }
      if (bottomBand > Viewport.top + Viewport.height + 11) {
        currentGraphics.drawLine(5, bottomBand + 1 - 11, 125,
            bottomBand + 1 - 11);
      }
    }
    if (transitionStep < 8) {
      transitionStep++;
    }
    if (transitionStep > 56) {
      endTransition();
    }
  }

  /**
   * Starts cutscene script index. With looping set, the script loops forever and the bars are
   * open at once. Otherwise it runs once behind a bar animation starting at 25. Script 1 jumps to
   * fadeTimer 11 and runs its first step immediately.
   */
  public static void startCutscene(int index, boolean looping) {
    inCutscene = true;

    if (looping) {
      scriptLoop = true;
      fadeTimer = 0;
    } else {
      scriptLoop = false;
      fadeTimer = 25;
    }
    sideBarRate = (sideBarWidth = redBandHeight = 0);
    hintId = -1;
    initScript(index);
    dirtyFlags = -1;

    if (index == 1) {
      fadeTimer = 11;
      stepScript();
    }
  }

  /**
   * Finds script index in scriptData. After one leading byte, each script is a 16-bit length; a
   * positive length is followed by a 16-bit skip offset and length bytes of code, while an empty
   * script is just its 2-byte length. A script 0 of length 5 at offset 1 puts script 1's length at
   * 1 + 4 + 5 = 10. Also resets the interpreter and scroll target and allocates fresh object
   * slots.
   */
  public static void initScript(int index) {
    scriptIndex = 0;
    scriptStart = 1;
    scriptEnd = readShort(scriptData, 1);
    while (scriptIndex < index) {
      scriptIndex++;
      if (scriptEnd > 0) {
        scriptStart += (4 + scriptEnd);
      } else {
        scriptStart += 2;
      }
      scriptEnd = readShort(scriptData, scriptStart);
    }
    scriptStart += 2;
    if (scriptEnd > 0) {
      scriptSkip =
        readShort(scriptData, scriptStart);
      scriptStart += 2;
      // A negative skip offset stays negative, which makes the skip key leave the script.
      if (scriptSkip >= 0) {
        scriptSkip += scriptStart;
      }
    }
    scriptEnd += scriptStart;
    scriptPc = scriptStart;
    scriptSteps = (scriptWait = 0);
    // Masking drops the fractional byte; for these negative values that rounds away from zero.
    scrollTargetX = (viewX & 0xFFFFFF00);
    scrollTargetY = (viewY & 0xFFFFFF00);
    scrollFrames = (scrollDeltaY = scrollDeltaX = 0);
    dialogueText = -1;

    dialogueSpeaker = 255;
    scriptObjects = new GameObject[256];
  }

  /**
   * Ends the running script and hands control back. Unless the player is in state 13 (and is not
   * GameObject.altHero), it loses flag bits 1024 and 2048, gets state 4 and the camera refocuses.
   * The view then jumps to the camera, and the back buffer is fully redrawn.
   */
  public static void stopCutscene() {
    if (!inCutscene) {
      return;
    }
    inCutscene = false;
    scriptLoop = false;
    dirtyFlags |= 0xFFFF0000;
    if ((player != null) &&
        ((player == GameObject.altHero) ||
            (player.state != 13))) {
      player.flags &= 0xFFFFF3FF;
      player.state = 4;
      player.subState = 0;
      updateCamera();
      setInputLock(5);
    }
    scriptObjects = null;
    GameObject.endCutscene();
    viewX = cameraX;
    viewY = cameraY;
    bufferCellY = -1;
    bufferCellX = -1;
    shakeAmount = 0;
  }

  /**
   * True when the program counter has reached the end and no wait is left.
   */
  public static boolean scriptFinished() {
    if ((scriptPc == scriptEnd) &&
        (scriptWait == 0))
      return true;
    return false;
  }

  /**
   * One frame of a cutscene. It counts down the text timer and handles the skip and pause keys for
   * non-looping scripts once they have started. It then advances the scripted scroll, animates and
   * updates script objects, and runs opcodes until a wait.
   */
  private static void stepScript() {
    if (fadeTimer >= 12) {
      return;
    }
    if (fadeTimer == 0) {
      if (dialogueTimer > 0) {
        dialogueTimer--;
        if (dialogueTimer == 0) {
          dialogueText = -1;
          dirtyFlags |= 2;
        }
      }
    }
    if ((!scriptLoop) &&
        (scriptPc > scriptStart)) {
      if ((lastKeys &
              16416) != 0) {
        // Skip jumps to the skip offset, or leaves the script when it has none. Once execution is
        // past that point, the key has no effect.
        if (scriptSkip < 0) {
          stopCutscene();
          return;
        }
        if (scriptPc <= scriptSkip) {
          scriptPc = scriptSkip;
          scriptWait = 0;
        }
      } else if ((keysJustPressed &
                65536) != 0) {
        pushScreen();
        screenState = 9;
        setMenu(3, 1);
        stateStep = -1;
        return;
      }
    }
    if (scrollFrames > 0) {
      // Linear scroll: the target moves 1/scrollFrames of the remaining distance and lands exactly
      // on the delta in the last frame. From 0 to -2560 over 2 frames gives -1280, then -2560.
      scrollTargetX =
        (((scrollFrames - 1) *
              scrollTargetX + scrollDeltaX) /
              scrollFrames);

      scrollTargetY =
        (((scrollFrames - 1) *
              scrollTargetY + scrollDeltaY) /
              scrollFrames);
      scrollFrames--;
    }
    for (int i = 0; i < objectCount; i++) {
      if (((objects[i].type & 0x800000) != 0) &&
          (objects[i].isVisible(2))) {
        objects[i].animate();
      }
    }
    for (int i = 0; i < 256; i++) {
      GameObject obj;
      if ((obj = scriptObjects[i]) == null) {
        continue;
      }
      // Objects created by opcode 21 (flag 0x8000000) with animMode 0 or more move on to their
      // next animation when the current one finishes, and their speed is zeroed.
      if (((obj.flags & 0x8000000) != 0) &&
          (obj.animMode >= 0) && (obj.isAnimationDone())) {
        obj.advanceAnimation();
        obj.speedX = 0;
        obj.speedY = 0;
      }
      obj.updateScreenPosition();

      // Flag 0x20000000 freezes an object. Visible objects other than the player and companion are
      // updated here, and type 557090 always is.
      if ((obj.flags & 0x20000000) == 0) {
        if ((obj.isVisible(2) && (obj != player) && (obj != GameObject.companion)) ||
            (obj.type == 557090)) {
          obj.update();
        }
        obj.animate();
      }
    }
    runScriptOpcodes();
  }

  /**
   * Interprets bytecode from scriptPc until a wait or the end. Each opcode is one byte followed by
   * its operands: object operands are slot indexes into scriptObjects, and positions are signed
   * 16-bit little-endian world units that are shifted into 8-bit fixed point. Unknown opcodes
   * consume only their own byte.
   */
  public static void runScriptOpcodes() {
    while (true) {
      // This frame already takes one off the wait, so after a wait of n the next opcode runs n
      // frames later.
      if (scriptWait > 0) {
        scriptWait--;
        return;
      }
      // At the end, a looping script restarts from its first opcode on the next frame; a one-shot
      // script ends the cutscene.
      if (scriptPc >= scriptEnd) {
        if (scriptLoop) {
          scriptPc = scriptStart;
          scriptSteps = (scriptWait = 0);
          return;
        }
        stopCutscene();
        return;
      }
      byte opcode = scriptData[scriptPc++];
      scriptSteps++;
      int objIndex;
      int flagBits;
      int minValue;
      int maxValue;
      short posX;
      int frames;
      int arg;
      switch (opcode) {
      // Scroll to (x, y) over n frames, or at once when n is 0. The target is the negated
      // position.
      case 11:
        posX = readShort(scriptData, scriptPc);
        scriptPc += 2;
        short posY = readShort(scriptData, scriptPc);
        scriptPc += 2;
        frames = scriptData[scriptPc++] & 255;
        scrollDeltaX = (-(posX << 8));
        scrollDeltaY = (-(posY << 8));
        if (frames == 0) {
          scrollTargetX = scrollDeltaX;
          scrollTargetY = scrollDeltaY;
        }
        scrollFrames = frames;
        break;
      // Advance the slot's animation.
      case 29:
        objIndex = scriptData[scriptPc++] & 255;
        scriptObjects[objIndex].advanceAnimation();
        break;
      // Bind a slot to the live object with the given tag, or to null if there is none.
      case 34:
        objIndex = scriptData[scriptPc++] & 255;
        scriptObjects[objIndex] = findObjectByTag(scriptData[scriptPc++] & 255);
        break;
      // Clear the given 32-bit flag bits.
      case 24:
        objIndex = scriptData[scriptPc++] & 255;
        flagBits = readInt(scriptData, scriptPc);
        scriptPc += 4;
        scriptObjects[objIndex].flags &= (flagBits ^ 0xFFFFFFFF);
        break;
      // Set the given 32-bit flag bits.
      case 23:
        objIndex = scriptData[scriptPc++] & 255;
        flagBits = readInt(scriptData, scriptPc);
        scriptPc += 4;
        scriptObjects[objIndex].flags |= flagBits;
        break;
      // Set the object's subState.
      case 33:
        objIndex = scriptData[scriptPc++] & 255;
        scriptObjects[objIndex].subState = scriptData[scriptPc++] & 255;
        break;
      // Fix the animation range, with 255 standing for -1; two 255s set animMode 0 instead.
      case 25:
        objIndex = scriptData[scriptPc++] & 255;
        minValue = scriptData[scriptPc++] & 255;
        if (minValue == 255)
          minValue = -1;
        maxValue = scriptData[scriptPc++] & 255;
        if (maxValue == 255)
          maxValue = -1;
        if ((minValue < 0) && (maxValue < 0)) {
          scriptObjects[objIndex].animMode = 0;
        } else {
          scriptObjects[objIndex].animId = minValue;
          scriptObjects[objIndex].animNext = maxValue;
          scriptObjects[objIndex].animMode = -1;
        }
        break;
      // Empty the slot; the object itself stays in the world.
      case 22:
        objIndex = scriptData[scriptPc++] & 255;
        scriptObjects[objIndex] = null;
        break;
      // Create an object in a slot. Operands: slot, an ignored byte, type, x, y and another
      // ignored byte. Type 6 uses the five-argument constructor. Others are nudged by fixed
      // amounts, with type 18 alternating between two offsets on successive creations, and start
      // in state -1.
      case 21:
        objIndex = scriptData[scriptPc++] & 255;
        scriptPc++;
        int objType = scriptData[scriptPc++] & 255;
        int posX1 = readShort(scriptData, scriptPc);
        scriptPc += 2;
        int posY1 = readShort(scriptData, scriptPc);
        scriptPc += 2;
        scriptPc++;

        if (objType == 6) {
          scriptObjects[objIndex] =
            new GameObject(26, objType, posX1, posY1, null);
        } else {
          if (objType == 20) {
            posX1 -= 2;
            posY1--;
          } else if ((objType == 18) && (!altToggle)) {
            posX1++;
            posY1--;
            altToggle = true;
          } else if ((objType == 18) && (altToggle)) {
            posX1 += 2;
            posY1--;
            altToggle = false;
          }
          scriptObjects[objIndex] =
            new GameObject(objType, posX1, posY1, 4);
          scriptObjects[objIndex].state = -1;
        }
        scriptObjects[objIndex].flags |= 0x8000000;
        break;
      // Store two 16-bit values as fixed point in params: slots 0 and 1 for type 20, allocating
      // params if needed, and slots 1 and 2 for others, which must already have params.
      case 31:
        objIndex = scriptData[scriptPc++] & 255;
        short valueA = readShort(scriptData, scriptPc);
        scriptPc += 2;
        short valueB = readShort(scriptData, scriptPc);
        scriptPc += 2;
        if (scriptObjects[objIndex].type == 20)
        {
          if (scriptObjects[objIndex].params == null)
            scriptObjects[objIndex].params = new int[2];
          scriptObjects[objIndex].params[0] = (valueA << 8);
          scriptObjects[objIndex].params[1] = (valueB << 8);
        } else {
          scriptObjects[objIndex].params[1] = (valueA << 8);
          scriptObjects[objIndex].params[2] = (valueB << 8);
        }
        break;
      // Place the object at (x, y).
      case 30:
        objIndex = scriptData[scriptPc++] & 255;
        posX = readShort(scriptData, scriptPc);
        scriptPc += 2;
        short posY2 = readShort(scriptData, scriptPc);
        scriptPc += 2;
        scriptObjects[objIndex].x = (posX << 8);
        scriptObjects[objIndex].y = (posY2 << 8);
        break;
      // Wait the given number of frames.
      case 42:
        scriptWait = scriptData[scriptPc++] & 255;
        break;
      // Fire applyScriptEvent with an event id and a value.
      case 43:
        int eventId = scriptData[scriptPc++] & 255;
        arg = scriptData[scriptPc++] & 255;
        applyScriptEvent(eventId, arg);
        break;
      // Set an animation; opcode 27 is the same with one extra ignored byte.
      case 26:
        objIndex = scriptData[scriptPc++] & 255;
        arg = scriptData[scriptPc++] & 255;
        scriptObjects[objIndex].setAnimation(arg);
        break;
      case 27:
        objIndex = scriptData[scriptPc++] & 255;
        arg = scriptData[scriptPc++] & 255;
        scriptPc++;
        scriptObjects[objIndex].setAnimation(arg);
      }
    }
  }

  /**
   * Draws objects with type bit 0x800000, then the script slots in index order, skipping anything
   * off screen. Nothing is drawn while the bars cover the view.
   */
  private static void drawScriptObjects() {
    int i = 0;
    if (fadeTimer >= 12) {
      return;
    }
    try {
      for (i = 0; i < objectCount; i++) {
        if (((objects[i].type & 0x800000) != 0) &&
            (objects[i].isVisible(2))) {
          objects[i].draw(currentGraphics);
        }
      }
      for (i = 0; i < 256; i++) {
        if ((scriptObjects[i] != null) &&
            (scriptObjects[i].isVisible(2))) {
          scriptObjects[i].draw(currentGraphics);
        }
      }
    } catch (Exception ex) {
    }
  }

  /**
   * Draws cutscene text dialogueText in the bottom bar. With a speaker set (below 255), it adds a
   * framed picture from sprites[27] and left-aligns the text; otherwise the text is centred. Not
   * drawn on the pause screen.
   */
  private static void drawDialogue() {
    System.out.println("aci");
    if (screenState == 9) {
      return;
    }
    if (dialogueText != -1) {
      fontSprite.palette = 0;
      if (dialogueSpeaker < 255) {
        currentGraphics.setColor(-8076544);
        currentGraphics.drawRect(7, CutsceneLayout.iconY - 1, 17, 22);
        sprites[27].drawFrame(currentGraphics, dialogueSpeaker, 8,
            CutsceneLayout.iconY, 0, 0, 0);

        fontSprite.drawText(currentGraphics, getString(3, dialogueText), 29,
          CutsceneLayout.labelY, 6);
        return;
      }
      fontSprite.drawText(currentGraphics, getString(3, dialogueText), 65,
        CutsceneLayout.labelY, 3);
    }
  }

  /**
   * Draws the cutscene letterbox bars and runs their animation. While fadeTimer counts down by 2
   * per frame, the bars grow 10 pixels per step up to 88 each, meeting in the middle, then shrink
   * back to their resting size. After the decrement, 23 gives 10 pixels, 15 is capped at 88, and 5
   * gives (5 + 2) * 10 = 70.
   */
  private static void drawCutsceneBars() {
    setClip(0, 0, 132, 176);

    int topHeight = 11;
    int topBoundary = CutsceneLayout.barHeight;
    if (fadeTimer > 1) {
      if (screenState != 9) {
        fadeTimer -= 2;
      }
      int stepY = (fadeTimer >= 12) ? (24 - fadeTimer) : (fadeTimer + 2);
      int targetBoundary = stepY * 10;
      if (targetBoundary > 88) {
        targetBoundary = 88;
      }
      if (fadeTimer >= 12) {
        topHeight = targetBoundary;
        topBoundary = targetBoundary;
      } else {
        if (targetBoundary > 11) {
          topHeight = targetBoundary;
        }
        if (targetBoundary > topBoundary) {
          topBoundary = targetBoundary;
        }
      }
      // Repaints both bars on every animated frame; the frame after reaching 1 repaints them once
      // more at rest.
      dirtyFlags |= 0xF;
    } else if (fadeTimer == 1) {
      dirtyFlags |= 0xF;
      fadeTimer = 0;
    }
    if ((dirtyFlags & 0x1) != 0) {
      currentGraphics.setColor(0);
      currentGraphics.fillRect(0, 0, 5, Viewport.height);
      currentGraphics.fillRect(126, 0, 126, Viewport.height);
      dirtyFlags &= -2;

      currentGraphics.setColor(-16777216);
      currentGraphics.fillRect(5, 0, 121, topHeight + Viewport.top);
      currentGraphics.setColor(-8076544);
      currentGraphics.drawLine(5, CutsceneLayout.top + topHeight - 1,
        125, CutsceneLayout.top + topHeight - 1);
      // The caption appears only once the bars have settled.
      if (fadeTimer == 0) {
        fontSprite.palette = 0;
        fontSprite.drawString(currentGraphics, getString(1, 21), 66,
          Viewport.top + 1, 17);
      }
    }
    if ((dirtyFlags & 0x2) != 0) {
      dirtyFlags &= -3;
      currentGraphics.setColor(-16777216);
      currentGraphics.fillRect(0, CutsceneLayout.bottom + CutsceneLayout.barHeight - topBoundary, 132,
        topBoundary);
      currentGraphics.setColor(-8076544);
      currentGraphics.drawLine(5, CutsceneLayout.bottom + CutsceneLayout.barHeight - topBoundary, 125,
        CutsceneLayout.bottom + CutsceneLayout.barHeight - topBoundary);

      drawDialogue();
      drawBottomButtons(currentGraphics, 39, 36);
    }
  }

  /**
   * Forgets the checkpoint. A saved position of -1, -1 makes parseLevelData use the level's spawn
   * point.
   */
  private static void clearCheckpoint() {
    respawnX = -1;
    respawnY = -1;
    facingLeft = false;
    respawnEvent = 0;
    savedStateCode = -1;
    savedObjectData = null;
    savedIdCount = 0;
    savedCount = 0;
    savedIdTotal = 0;

    hasCheckpoint = false;
  }

  /**
   * Records a checkpoint for levelSelected. It snapshots objects of type 37 or 65537, or with type
   * bit 0x200000, through saveState, and copies removed uids into reservedIds so they stay gone
   * after a respawn.
   */
  private static void saveScene() {
    hasCheckpoint = true;
    checkpointLevel = levelSelected;
    savedCount = 0;

    savedObjectData = new int[200][];
    for (int i = 0; i < objectCount; i++) {
      if ((objects[i].type == 37) ||
          (objects[i].type == 65537) ||
          (objects[i].type & 0x200000) != 0) {
        savedObjectData[savedCount] = objects[i].saveState();
        savedCount++;
      }
    }
    for (int i = 0; i < savedIdCount; i++) {
      reservedIds[i] = usedIds[i];
    }
    savedIdTotal = savedIdCount;
    savedStateCode = stateCode;
  }

  /**
   * Applies the snapshot after a respawn of the same level. It refills usedIds from the reserved
   * list and hands each saved array to the live object whose uid equals element 0. Matching relies
   * on parseLevelData assigning the same uids in the same order each time. Another level's respawn
   * only forgets the removed uids of the last life.
   */
  private static void restoreScene() {
    if (checkpointLevel != levelSelected) {
      savedIdCount = 0;
      return;
    }
    for (int i = 0; i < savedIdTotal; i++) {
      usedIds[i] = reservedIds[i];
    }
    savedIdCount = savedIdTotal;
    for (int i = 0; i < objectCount; i++) {
      for (int j2 = 0; j2 < savedCount; j2++) {
        if (savedObjectData[j2][0] == objects[i].uid) {
          objects[i].restoreState(savedObjectData[j2]);
        }
      }
    }
    stateCode = savedStateCode;
  }

  /**
   * Sets the checkpoint: respawn position (world units, shifted into fixed point), facing, an
   * event id to replay on respawn, and a snapshot of the scene.
   */
  public static void setCheckpoint(int x, int y, boolean flip, int event) {
    respawnX = (x << 8);
    respawnY = (y << 8);
    facingLeft = flip;
    respawnEvent = event;
    saveScene();
  }

  /**
   * One play frame: cheat keys and the delayed script first. Then it runs either the cutscene, a
   * transition card over the frozen scene, the pause menu, or normal play (update, camera, draw,
   * HUD, animate). Last, a pending restart request becomes the card.
   */
  private static void updateGameState() {
    // With the cheat unlocked, key bit 128 refills health (and the hero's params[14]); bit 512
    // skips to the next level, or to the ending from level 10 on.
    if (cheatUnlocked) {
      if ((keysJustPressed &
              128) != 0) {
        player.health = 100;
        if (player == GameObject.hero) {
          GameObject.hero.params[14] = 50;
        }
      }
      if ((keysJustPressed &
              512) != 0) {
        stopCutscene();
        pendingScript = -1;

        if (levelIndex < 10)
          applyScriptEvent(255, levelIndex + 1);
        else
          applyScriptEvent(255, 255);
      }
    }
    // The delayed script waits, retrying each frame, while the player is in state 1. It does not
    // start if the player has no health or an action is pending.
    if (pendingTimer >= 0) {
      pendingTimer--;
      if ((pendingTimer < 0) &&
              (player.health > 0) &&
              (pendingAction == 0)) {
        if (player.state != 1) {
          startCutscene(pendingScript, false);
          pendingScript = -1;
        } else {
          pendingTimer = 1;
        }
      }
    }
    if (inCutscene) {
      stepScript();
      // stepScript may end the script, so inCutscene is checked again before drawing.
      if (inCutscene) {
        drawWorld();
        drawCutsceneBars();
      }
      return;
    }
    scrollStep = 0;

    if (transitionType >= 0) {
      drawWorld();
      drawHud();
      updateTransition();
      return;
    }

    if ((pendingAction == 0) &&
            ((keysJustPressed & 65536) != 0)) {
      pushScreen();
      screenState = 9;
      setMenu(3, 1);
      stateStep = -1;
      return;
    }
    removeDeadObjects();
    // If an update switched away from play or started a script, the rest of this frame is skipped.
    if ((screenState != 8) ||
            (inCutscene)) {
      return;
    }
    updateCamera();
    drawWorld();
    drawHud();
    animateObjects();
    if (pendingAction == 1) {
      pendingAction = 2;
      beginTransition(1, 0);
    }
  }

  private static void updatePauseScreen() {
    stateStep++;
    if (stateStep == 0) {
      dirtyFlags = -1;
      drawWorld();
      if (inCutscene) {
        drawCutsceneBars();
      } else {
        scrollStep = 0;
        drawHud();
      }
      setClip(0, 0, 132, 176);

      currentGraphics.setColor(0);
      // Lines from (x, 0) to (x + 176, 176) every 2 pixels cover the screen in a hatch that
      // darkens the scene.
      for (int x = -176; x < 132; x += 2) {
        currentGraphics.drawLine(x, 0, x + 176, 176 -
            (10 * scrollStep));
      }
      currentGraphics.fillRect(0, 0, 132, 38 -
        (10 * scrollStep));

      currentGraphics.fillRect(0, 138 - (10 * scrollStep), 132, 38 -
          (10 * scrollStep));
      currentGraphics.setColor(0);
      currentGraphics.fillRect(0, 38, 5, 100);
      currentGraphics.fillRect(126, 38, 6, 100);
      drawCurtain(38, 138);
      drawBottomButtons(currentGraphics, menuItems[menuItems.length - 2],
          menuItems[menuItems.length - 1]);

      stateStep++;
    }
    setClip(0, 0, 132, 176);
    if (stateStep == 1) {
      drawMenuItems(currentGraphics, 66, 87);
    }
    drawMenuCursor(currentGraphics, 66, 87);
    handleMenuInput();
    if (menuAnimFrames > 0) {
      activateMenuItem(menuTargetItem);
      stateStep = -1;
      menuAnimFrames = 0;
    }
  }

  /**
   * Opens a submenu on top of the current screen, remembering the old label for the box animation.
   */
  private static void openMenu(int menuId) {
    menuPendingId = (menuItems[menuCursor] & 65535);

    pushScreen();
    setMenu(menuId, 1);

    menuAnimFrames = -7;
  }

  /**
   * Makes menuId current and moves the cursor to the first visible item at or after cursor,
   * wrapping to 1. For level select, items past maxLevelReached + 1 are hidden, so maxLevelReached
   * 2 leaves items 1-3. The search loop runs only when at least one item is visible.
   */
  private static void setMenu(int menuId, int cursor) {
    menuCurrent = menuId;
    menuCursor = cursor;
    menuItems = menuTable[menuId];

    visibleItemCount = 0;
    if (menuId == 1) {
      for (int i = 1; i <= menuItems.length - 3; i++) {
        if (i <= maxLevelReached + 1)
          menuItems[i] &= -131073;
        else
          menuItems[i] |= 131072;
      }
    }
    for (int i = 1; i <= menuItems.length - 3; i++) {
      if ((menuItems[i] & 131072) == 0)
        visibleItemCount++;
    }
    if (visibleItemCount > 0) {
      while ((menuItems[menuCursor] & 131072) != 0) {
        menuCursor++;
        if (menuCursor > menuItems.length - 3) {
          menuCursor = 1;
        }
      }
    }
    menuSlideSteps = (menuSlideDir = 0);
    menuAnimFrames = 0;
    menuTargetItem = -1;
    menuBoxLeft = 13;
    menuBoxRight = 119;
  }

  /**
   * Main menu frame. It checks the cheat sequence and draws the backdrop: the intro picture until
   * the intro scene exists, and after that updateIntro keeps the scene running behind the menu. It
   * adds the soft-key captions and side markers, then either the label box with its blink and
   * open/close animation, or a sliding label pair.
   */
  private static void updateMenuScreen() {
    if ((menuCurrent == 0) &&
        (keysJustPressed != 0)) {
      if ((keysJustPressed & cheatKeys[cheatIndex]) != 0) {
        cheatIndex++;
        if (cheatIndex == cheatKeys.length) {
          cheatIndex = 0;
          cheatUnlocked = true;
          maxLevelReached = 10;
          beginTransition(4, 23);
        }
      } else {
        cheatIndex = 0;
      }
    }
    if (introSprite != null) {
      if (stateStep == 0) {
        currentGraphics.setColor(0);
        currentGraphics.fillRect(0, 0, 132, 176);
        currentGraphics.setClip(5, 0, 121, 176);
        introSprite.drawFrame(currentGraphics, 0, 66, 88,
                0, 0, 0);
        stateStep++;
      }
    } else
      updateIntro();
    if (stateStep == 1) {
      setClip(0, 0, 132, 176);
      drawBottomButtons(
        currentGraphics,
        menuItems[menuItems.length - 2],
        menuItems[menuItems.length - 1]);

      if ((visibleItemCount > 1) ||
        (menuAnimFrames != 0)) {
        fontSprite.palette = menuSlideDir > 0 ? 1 : 0;
        // Glyphs "b" and "a" mark the left and right sides; palette 1 highlights the side matching
        // the current slide.
        fontSprite.drawString(currentGraphics, "b", menuBoxLeft, 146, 10);
        fontSprite.palette = menuSlideDir < 0 ? 1 : 0;
        fontSprite.drawString(currentGraphics, "a", menuBoxRight, 146, 6);
      }
      stateStep++;
    }

    if (transitionType >= 0) {
      updateTransition();
      return;
    }
    if (menuSlideSteps == 0) {
      if (menuCurrent == 5) {
        setClip(0, 137, 132, 18);
      } else {
        setClip(menuBoxLeft + 2, 137,
            menuBoxRight - menuBoxLeft - 4, 18);
      }
      fontSprite.palette = ((menuAnimFrames & 0x1) == 1) &&
        (menuAnimFrames > 0) &&
        (menuSlideFlag == 0) ? 1 : 0;
      if (menuAnimFrames < -3) {
        fontSprite.drawString(currentGraphics,
          menuLabel((menuPendingId)),
          67, 146, 3);
      } else {
        fontSprite.drawString(currentGraphics,
          menuLabel((menuItems[menuCursor] & 65535)),
          67, 146, 3);
      }
      // Activates the target when the blink reaches its last frame, or at once when the target is
      // a soft-key action rather than the highlighted item. With no target (-1), the masked id
      // 65535 matches no case.
      if ((menuAnimFrames == 1) ||
        (menuTargetItem != menuItems[menuCursor])) {
        activateMenuItem(menuTargetItem);
        menuTargetItem = -1;
      }
      if (menuAnimFrames > 0) {
        menuAnimFrames--;
        return;
      }
      if (menuAnimFrames < 0) {
        stateStep = 0;
        // Box animation: frames -7 to -4 narrow the box around the old label (left edge 13, 26,
        // 40, 54), frames -3 to -1 widen it around the new one (54, 40, 26), and 0 restores
        // 13..119.
        if (menuAnimFrames < -3) {
          menuBoxLeft = (13 +
            82 * (7 + menuAnimFrames) / 6);
          menuBoxRight = (119 -
            82 * (7 + menuAnimFrames) / 6);
        } else {
          menuBoxLeft = (13 +
              82 * -menuAnimFrames / 6);
          menuBoxRight = (119 -
              82 * -menuAnimFrames / 6);
        }
        menuAnimFrames++;
        if (menuAnimFrames == 0) {
          menuBoxLeft = 13;
          menuBoxRight = 119;
        }
        return;
      }
      menuSlideFlag = 0;
      handleMenuInput();
    } else {
      currentGraphics.setColor(0);
      setClip(25, 137, 82, 18);
      currentGraphics.fillRect(25, 137, 82, 18);
      fontSprite.palette = 0;
      // Slide over 6 frames: the new label moves in from 82 pixels to the side by 82/6 per frame,
      // while the previous label moves out 82 pixels ahead of it.
      int leftX = 67 -
        menuSlideDir * 82 * menuSlideSteps / 6;
      fontSprite.drawString(currentGraphics,
        menuLabel((menuItems[menuCursor] & 65535)),
        leftX, 146, 3);
      int rightX = leftX + 82 * menuSlideDir;
      fontSprite.drawString(currentGraphics,
        menuLabel((menuPendingId)), rightX, 146, 3);

      menuSlideSteps--;
      if (menuSlideSteps == 0) {
        stateStep = 0;
        menuSlideDir = 0;
      }
    }
  }

  /**
   * Draws 16 lines on the same row, each brighter (15 up to 255) and shorter than the last. The
   * result is a rule, 2 * halfWidth long, bright in the centre and fading toward its ends.
   */
  private static void drawGradient(Graphics g, int centerX, int y, int halfWidth) {
    for (int i = 0; i < 16; i++) {
      int shade = 15 + (i << 4);
      g.setColor(shade, shade, shade);
      int half = halfWidth - (i * halfWidth >> 4);
      g.drawLine(centerX - half, y, centerX + half - 1, y);
    }
  }

  /**
   * Centres the visible items vertically around centerY at 14-pixel spacing, with the optional
   * title and a rule above them.
   */
  private static void drawMenuItems(Graphics g, int centerX, int centerY) {
    setClipGraphics(g, 0, 0, 132, 176);
    int startY = centerY - visibleItemCount * 14 / 2;

    if ((menuItems[0] & 65535) != 39) {
      startY += (10 - (10 * scrollStep));
      fontSprite.palette = 0;
      fontSprite.drawString(g,
        menuLabel((menuItems[0] & 65535)),
        centerX, startY - 20, 17);
      drawGradient(g,
        67, startY - 4, 60);
    }
    startY -= 10;
    fontSprite.palette = 0;
    int row = 1;
    for (int i = 1; i <= menuItems.length - 3; i++) {
      int item;
      if (((item = menuItems[i]) & 131072) == 0) {
        fontSprite.drawString(g,
          menuLabel((item & 65535)), centerX,
          startY + row * 14, 17);
        row++;
      }
    }
  }

  /**
   * Redraws the highlighted item in palette 1 at its row, counting only visible items before it.
   * Cursor 3 with item 2 hidden lands on row 2.
   */
  private static void drawMenuCursor(Graphics g, int centerX, int centerY) {
    if (visibleItemCount <= 0)
      return;
    int startY = centerY - visibleItemCount * 14 / 2 - 10;
    if ((menuItems[0] & 65535) != 39) {
      startY += (10 - (10 * scrollStep));
    }
    int visibleRow = menuCursor;
    for (int i = 1; i < menuCursor; i++) {
      if ((menuItems[i] & 131072) != 0) {
        visibleRow--;
      }
    }
    fontSprite.palette = 1;
    fontSprite.drawString(g,
        menuLabel((menuItems[menuCursor] & 65535)),
          centerX, startY + visibleRow * 14, 17);
    menuDrawnCount++;
  }

  /**
   * Items 19 and 21 show the string for the current setting: their own id when sfxOn or hintsOn is
   * set, id + 1 when not. Item 2 shows string 2 before any progress and string 0 after.
   */
  private static String menuLabel(int id) {
    if (id == 19)
      return getString(0, sfxOn ? id : id + 1);
    if (id == 21)
      return getString(0, hintsOn ? id : id + 1);
    if (id == 2)
      return getString(0, maxLevelReached == 0 ? 2 : 0);
    return getString(0, id);
  }

  /**
   * Key groups 5140 and 10560 step to the previous or next visible item, wrapping around, and
   * start a 6-frame slide. Bit 32768 picks the left caption's action, 65536 the right one's, and
   * group 16416 confirms the highlighted item. In menus with a single item, the soft keys act
   * immediately.
   */
  private static void handleMenuInput() {
    if (visibleItemCount > 1) {
      if ((keysJustPressed &
              5140) != 0) {
        playSoundCue(-2);

        menuPendingId = (menuItems[menuCursor] & 65535);
        do {
          menuCursor--;
          if (menuCursor <= 0) {
            menuCursor = (menuItems.length - 3);
          }
        } while ((menuItems[menuCursor] & 131072) != 0);
        menuDrawnCount = 0;
        stateStep = 0;
        menuSlideSteps = 6;
        menuSlideDir = 1;
      } else if ((keysJustPressed &
              10560) != 0) {
        playSoundCue(-2);

        menuPendingId = (menuItems[menuCursor] & 65535);
        do {
          menuCursor++;
          if (menuCursor > menuItems.length - 3) {
            menuCursor = 1;
          }
        } while ((menuItems[menuCursor] & 131072) != 0);
        menuDrawnCount = 0;
        stateStep = 0;
        menuSlideSteps = 6;
        menuSlideDir = -1;
      }
    }
    if ((keysJustPressed &
            32768) != 0) {
      if (menuItems[menuItems.length - 2] != 39) {
        menuTargetItem = menuItems[menuItems.length - 2];
        menuAnimFrames = 3;
        menuSlideFlag = 1;
        if (visibleItemCount == 1) {
          activateMenuItem(menuTargetItem);
          return;
        }
      }
    } else if ((keysJustPressed &
                65536) != 0) {
      if (menuItems[menuItems.length - 1] != 39) {
        menuTargetItem = menuItems[menuItems.length - 1];
        menuAnimFrames = 3;
        if (visibleItemCount == 1) {
          activateMenuItem(menuTargetItem);
          return;
        }
      }
    } else {
      if ((
              (keysJustPressed & 16416) != 0) &&
              (visibleItemCount > 1)) {
        menuTargetItem = menuItems[menuCursor];
        menuAnimFrames = 3;
      }
    }
  }

  /**
   * Executes a menu item by id (low 16 bits). Several ids forward to others: 36 activates the
   * highlighted item, 1 the level item stored in continueLevel, 2 level 0 before any progress, and
   * 35 on the pause screen acts as 23. Cases that fall through share the exit code below them.
   */
  private static void activateMenuItem(int itemId) {
    int id = itemId & 65535;
    switch (id) {
    case 36:
      if (visibleItemCount > 0) {
        activateMenuItem(menuItems[menuCursor]);
        return;
      }
      break;
    case 1:
      activateMenuItem(8 + continueLevel);
      return;
    case 2:
      if (maxLevelReached == 0) {
        activateMenuItem(8);
        return;
      }
      openMenu(1);
      return;
    case 3:
      openMenu(2);
      return;
    case 7:
      openMenu(4);
      return;
    case 25:
      openMenu(6);
      return;
    case 35:
      if (screenState == 9) {
        activateMenuItem(23);
        return;
      }
    // 28, 31, and 35 outside the pause screen go back one menu with the box animation.
    case 28:
    case 31:
      menuPendingId = (menuItems[menuCursor] & 65535);
      popScreen();

      stateStep = -1;
      menuAnimFrames = -7;
      return;
    case 33:
    case 34:
      // 33 and 34 set sfxOn, then fall into 30's return to the main menu.
      sfxOn = id == 33;
    case 30:
      returnToMenu();
      return;
    case 4:
      pushScreen();
      screenState = 12;
      return;
    case 5:
      openTextScreen(25, 5);
      return;
    case 6:
      openTextScreen(30, 8);
      return;
    // Items 8-18 start level id - 8 as a new game through the loading screen.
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
      pushScreen();
      levelSelected = id - 8;
      checkpointLevel = -1;
      screenState = 6;
      loadingProgress = 0;
      stateStep = 0;
      newGame = true;
      break;
    case 21:
      hintsOn = (!hintsOn);
      saveProgress(true);

      stateStep = 0;
      // Turning hintsOn off also calls clearMarker, which hides any marker text and blacks the
      // side strips.
      if (!hintsOn) {
        clearMarker();
        return;
      }
      break;
    case 19:
      sfxOn = (!sfxOn);

      if (!sfxOn)
        stopWorker();
      else {
        if (screenState == 5) {
          playSoundCue(0);
        } else {
          playSoundCue(16);
        }
      }
      stateStep = 0;
      return;
    // Ends gameLoop, which then saves and destroys the app.
    case 27:
      screenState = 0;
      return;
    // Restarts the level from scratch: wipe, respawn, enter play.
    case 24:
      popScreen();
      runStartSteps(11);
      return;
    // Resumes: pops back to the saved screen and repaints everything.
    case 23:
      setInputLock(2);
      popScreen();
      dirtyFlags = -1;
      currentGraphics.setColor(0);
      currentGraphics.fillRect(0, 0, 5, Viewport.height);
      currentGraphics.fillRect(126, 0, 126, Viewport.height);
      return;
    default:
      break;
    }
  }

  /**
   * Clears the screen stack and pushes the main menu as the screen to return to, then starts a
   * loading pass with newGame false. Its last step starts the intro scene, whose curtain animation
   * pops back to this menu.
   */
  private static void returnToMenu() {
    setInputLock(10);
    clearStack();

    screenState = 5;
    setMenuByState();
    setMenu(0, 1);

    pushScreen();
    screenState = 6;
    loadingProgress = 0;
    stateStep = 0;
    newGame = false;
  }

  /**
   * Hides the main menu's first item (id 1) while continueLevel is negative.
   */
  private static void setMenuByState() {
    if (continueLevel < 0)
      menuTable[0][1] |= 131072;
    else
      menuTable[0][1] &= -131073;
  }

  /**
   * Saves screen, menu and cursor, and resets the cursor to 1 for the new screen. Depth must stay
   * below eight.
   */
  private static void pushScreen() {
    stackDepth++;
    savedScreens[stackDepth] = screenState;

    savedMenus[stackDepth] = menuCurrent;
    savedCursors[stackDepth] = menuCursor;

    menuCursor = 1;
    stateStep = 0;
  }

  /**
   * Restores the top screen, menu and cursor, then drops the entry and forces a redraw.
   */
  private static void popScreen() {
    screenState = savedScreens[stackDepth];
    setMenu(savedMenus[stackDepth],
        savedCursors[stackDepth]);
    stackDepth--;
    stateStep = 0;
  }

  private static void clearStack() {
    stackDepth = -1;
    stateStep = 0;
  }

  /**
   * Performs one loading step per frame so the bar keeps moving. 1 stops sound, and on a new game
   * stores the level in continueLevel and saves; 2 frees the old level; 3-7 load shared sprites
   * once; 8-14 load the level, skipped when it is still in memory. 15 spawns objects, and 16 moves
   * to the level splash or the intro scene. The bar is 59 * progress / 16 pixels (29 at step 8).
   */
  private static void updateLoadingScreen() {
    if (stateStep <= 0) {
      setClip(0, 0, 132, 176);
      currentGraphics.setColor(0);
      currentGraphics.fillRect(0, 0, 132, 176);
      if (introSprite != null) {
        currentGraphics.setColor(0);
        currentGraphics.fillRect(0, 0, 132, 176);
        currentGraphics.setClip(5, 0, 121, 176);
        introSprite.drawFrame(currentGraphics, 0, 66, 88,
                0, 0, 0);
      } else if (newGame) {
        fontSprite.palette = 0;
        fontSprite.drawText(currentGraphics,
          getString(1, 38 + levelSelected), 66, 65, 3);
      } else {
        drawCurtain(MenuLayout.frameTop, MenuLayout.frameBottom);
      }
      currentGraphics.setColor(4337419);
      currentGraphics.drawRect(34, 161, 64, 7);
      currentGraphics.drawRect(36, 163, 60, 3);
      stateStep = 1;
    }
    fontSprite.palette = 0;
    fontSprite.drawString(currentGraphics,
      getString(1, 20), 66, 159, 33);
    int barWidth = 59 * loadingProgress / 16;
    currentGraphics.setColor(9204786);
    currentGraphics.fillRect(37, 164, barWidth, 2);

    if (loadingProgress == 0) {
    } else if (loadingProgress == 1) {
      stopWorker();
      if (newGame) {
        continueLevel = levelSelected;
        saveProgress(true);
      }
      System.gc();
    } else if (loadingProgress == 2) {
      loadLevel();
    } else if ((loadingProgress >= 3) &&
        (loadingProgress <= 7)) {
      // introShown is set after the first intro, so the shared sprites load only once per run.
      if (!introShown) {
        loadSection(loadingProgress - 3);
      }
    } else if ((loadingProgress >= 8) && (loadingProgress <= 14)) {
      if ((loadingProgress == 8) && (levelIndex != -1) &&
          (levelIndex == levelSelected)) {
        // 14 plus the increment below jumps straight to step 15.
        loadingProgress = 14;
      } else {
        dispatchLoadStep(levelSelected, loadingProgress);
      }
      // Cue 16 is requested on every step; playSoundCue lets it through even with sfxOn off.
      playSoundCue(16);
    } else if (loadingProgress == 15) {
      if (layoutMode == 2) {
        initSnow();
      }
      if (newGame) {
        runStartSteps(2);
      } else {
        runStartSteps(16);
      }
    } else {
      if (newGame) {
        setInputLock(5);
        stateStep = 0;
        screenState = 7;
      } else {
        runStartSteps(32);
      }
      System.gc();
      return;
    }
    loadingProgress++;

    playSoundCue(16);
  }

  /**
   * Level splash with the level strings and a prompt; any new key press enters play.
   */
  private static void updateSplash() {
    playSoundCue(16);
    if (stateStep == 0) {
      setClip(0, 0, 132, 176);
      currentGraphics.setColor(0);
      currentGraphics.fillRect(0, 0, 132, 176);

      fontSprite.palette = 0;
      fontSprite.drawString(currentGraphics,
        getString(1, 7 + levelSelected), 66, 95, 33);

      if ((levelIndex != 2) && (levelIndex != 4))
        fontSprite.drawString(currentGraphics,
          getString(0, 8 + levelSelected), 66, 85, 33);
      fontSprite.palette = 1;
      fontSprite.drawText(currentGraphics, getString(1, 22), 66, 174, 33);
    }
    if (keysJustPressed != 0) {
      currentGraphics.setColor(0);
      currentGraphics.fillRect(0, 0, 5, Viewport.height);
      currentGraphics.fillRect(126, 0, 126, Viewport.height);
      runStartSteps(8);
    }
  }

  /**
   * Pushes the current screen and shows countValue pages of screen text, starting at string
   * textIdValue.
   */
  private static void openTextScreen(int textIdValue, int countValue) {
    pushScreen();
    textId = textIdValue;
    textCount = countValue;
    textSubIndex = 0;
    screenState = 11;
  }

  /**
   * Paged text. Group 4112 goes back a page, or leaves from the first page; group 73792 goes
   * forward, or leaves after the last; bit 32768 leaves at once.
   */
  private static void updateTextScreen() {
    if (stateStep <= 0) {
      setClip(0, 0, 132, 176);
      currentGraphics.setColor(-16777216);
      currentGraphics.fillRect(0, 0, 132, 176);
      fontSprite.palette = 0;
      String text = getString(1, textId + textSubIndex);

      // The first page of the about text has a "*" placeholder for the version
      if ((textId == 30) && (textSubIndex == 0)) {
        int starIndex = text.indexOf("*");
        text = new StringBuffer().append(text.substring(0, starIndex)).append(gameVersion).append(text.
                substring(starIndex + 1)).toString();
      }
      fontSprite.drawText(currentGraphics, text, 66,
        88, 3);
      drawBottomButtons(currentGraphics, 37, 38);
      stateStep = 1;
    }
    if ((keysJustPressed &
            4112) != 0) {
      playSoundCue(-2);
      stateStep = 0;
      textSubIndex -= 1;
      if (textSubIndex < 0) {
        popScreen();
        stateStep = -1;
      }
    } else if ((keysJustPressed &
              73792) != 0) {
      playSoundCue(-2);
      textSubIndex += 1;
      stateStep = 0;
      if (textSubIndex >= textCount) {
        popScreen();
        stateStep = -1;
      }
    } else if ((keysJustPressed &
              32768) != 0) {
      stateStep = 0;
      textSubIndex = 0;
      popScreen();
      stateStep = -1;
    }
  }

  /**
   * Switches to the intro screen and starts looping script 0 as the backdrop. frameInPlace selects
   * curtain mode 1, where the frame opens and then returns to the menu; otherwise mode 2, where
   * the frame first closes in.
   */
  private static void startIntro(boolean frameInPlace) {
    screenState = 4;
    curtainStep = 0;
    if (frameInPlace) {
      curtainMode = 1;
      stateStep = 0;
    } else {
      curtainMode = 2;
      stateStep = 1;
    }
    startCutscene(0, true);
  }

  /**
   * Draws the two horizontal frame lines, each 3 pixels thick with a lighter centre line.
   */
  private static void drawCurtain(int top, int bottom) {
    currentGraphics.setColor(2630173);
    currentGraphics.fillRect(5, top - 1, 121, 3);
    currentGraphics.fillRect(5, bottom - 1, 121, 3);
    currentGraphics.setColor(3878952);
    currentGraphics.drawLine(5, top, 125, top);
    currentGraphics.drawLine(5, bottom, 125, bottom);
  }

  /**
   * Draws the menu and intro backdrop by curtainMode. 0 is a still frame with both intro pictures.
   * 2 closes frame lines in from 50 above and 60 below over 10 frames (5 and 6 pixels per frame)
   * and then switches to mode 1. 1 and 3 show the running intro script, with frame lines that open
   * outward over frames 11-16; mode 1 ends at frame 17 by popping back to the saved screen and
   * continuing as mode 3.
   */
  private static void updateIntro() {
    Sprite introImage;
    int hasImage = (introImage = sprites[28]) != null ? 1 : 0;
    if (stateStep <= 0) {
      currentGraphics.setColor(0);
      currentGraphics.fillRect(0, 0, 132, 176);
      if (introSprite != null) {
        currentGraphics.setClip(5, 0, 121, 176);
        introSprite.drawFrame(currentGraphics, 0, 66, 88,
                0, 0, 0);
      }
    }
    switch (curtainMode) {
    case 0:
      stateStep = 1;
      drawCurtain(MenuLayout.frameTop, MenuLayout.frameBottom);
      if (hasImage != 0)
      {
        introImage.drawFrame(currentGraphics,
          0, 66, MenuLayout.logoY + 2,
          0, 0, 0);

        introImage.drawFrame(currentGraphics,
          1, 66, MenuLayout.logoY + 54,
          0, 0, 0);
      }
      break;
    case 2:
      stateStep = 1;
      if (curtainStep == 0) {
        curtainTop = (MenuLayout.frameTop - 50);
        curtainBottom = (MenuLayout.frameBottom + 60);
      } else if ((curtainStep >= 1) && (curtainStep <= 10)) {
        curtainTop += 5;
        curtainBottom -= 6;
      }
      setClip(0, 0, 132, 176);

      currentGraphics.setColor(0);
      currentGraphics.fillRect(0, 0, 132, curtainTop - 1);
      currentGraphics.fillRect(0, curtainBottom + 1, 132,
          176 - curtainBottom - 1);
      drawCurtain(curtainTop, curtainBottom);
      if (hasImage != 0) {
        introImage.drawFrame(currentGraphics,
          1, 66, curtainBottom + 54, 0, 0, 0);

        introImage.drawFrame(currentGraphics,
          0, 66, curtainTop + 2,
          0, 0, 0);
      }
      curtainStep++;
      if (curtainStep >= 11) {
        introSprite = null;
        startIntro(true);
      }
      break;
    case 1:
    case 3:
      if (curtainStep == 0) {
        curtainTop = MenuLayout.frameTop;
        curtainBottom = MenuLayout.frameBottom;
      } else if ((curtainStep >= 11) && (curtainStep <= 16)) {
        curtainTop -= 5;
        curtainBottom += 6;
      }
      stepScript();

      drawWorld();
      if (stateStep <= 0) {
        setClip(0, 0, 132, 176);
        drawCurtain(curtainTop, curtainBottom);
        if (hasImage != 0) {
          introImage.drawFrame(currentGraphics,
            1, 66, curtainBottom + 54,
            0, 0, 0);
        }
        stateStep = 1;
      }
      if (hasImage != 0)
      {
        introImage.drawFrame(currentGraphics,
          0, 66, curtainTop + 2,
          0, 0, 0);
      }
      break;
    }

    if (curtainMode == 1) {
      stateStep = 0;
      curtainStep += 1;
      if (curtainStep >= 17) {
        curtainMode = 3;
        popScreen();
      }
    }
  }

  /**
   * Help page textSubIndex from string slot 2. Page 2 also shows the background picture and two
   * lines, and keeps refreshing lastActivity.
   */
  private static void drawHelpScreen() {
    currentGraphics.setColor(-16777216);
    currentGraphics.fillRect(0, 0, 132, 176);
    fontSprite.palette = 0;
    if (textSubIndex == 2) {
      lastActivity = System.currentTimeMillis();
      if (backgroundSprite != null) {
        backgroundSprite.drawFrame(currentGraphics,
          0, 66, 40, 0, 0, 0);
      }
      fontSprite.drawText(currentGraphics,
        getString(2, textSubIndex), 66,
        130, 17);
      fontSprite.drawText(currentGraphics,
        getString(2, textSubIndex + 1), 66,
        110, 17);
    } else {
      fontSprite.drawText(currentGraphics,
        getString(2, textSubIndex), 66,
        88, 3);
    }
  }

  /**
   * Clears to black, counts frames in stateStep and centres the title picture.
   */
  private static void drawTitleScreen() {
    currentGraphics.setColor(0);
    currentGraphics.fillRect(0, 0, 132, 176);
    stateStep += 1;
    if (titleSprite != null)
      titleSprite.drawFrame(currentGraphics,
        0, 66, 88, 0, 0, 0);
  }

  private static void setClipGraphics(Graphics g, int x, int y, int width, int height) {
    g.setClip(x, y, width, height);
  }

  /**
   * Uses currentGraphics, so it only works while a frame is being drawn.
   */
  private static void setClip(int x, int y, int width, int height) {
    currentGraphics.setClip(x, y, width, height);
  }

  private static void setBackClip(int x, int y, int width, int height) {
    backGraphics.setClip(x, y, width, height);
  }

  /**
   * Ignores presses for the given number of gameLoop passes and clears all key state, so held keys
   * do not carry into the new screen.
   */
  public static void setInputLock(int frames) {
    inputLock = frames;
    lastKeys = (keysDown = (keysJustPressed = 0));
  }

  /**
   * Records the pressed key's bit, replacing any other, and detects double taps of the left group
   * (4112) or right group (8256) within 500 ms. A completed double tap leaves doubleTapState at 4
   * or 6 with the time cleared, so a third tap starts over.
   */
  public final void keyPressed(int keyCode) {
    if (inputLock > 0) {
      return;
    }
    keysDown = mapKeyCode(keyCode);

    if ((keysDown &
            4112) != 0) {
      long now = System.currentTimeMillis();
      if ((doubleTapState == 3) &&
              (now - doubleTapTime < 500L)) {
        doubleTapState = 4;
        doubleTapTime = 0L;
      } else {
        doubleTapState = 3;
        doubleTapTime = now;
      }
    }

    if ((keysDown &
            8256) != 0) {
      long now = System.currentTimeMillis();
      if ((doubleTapState == 5) &&
              (now - doubleTapTime < 500L)) {
        doubleTapState = 6;
        doubleTapTime = 0L;
      } else {
        doubleTapState = 5;
        doubleTapTime = now;
      }
    }
    lastActivity = System.currentTimeMillis();
  }

  public final void keyRepeated(int keyCode) {
    if (inputLock > 0) {
      return;
    }
    keysDown = mapKeyCode(keyCode);
  }

  /**
   * If a frame already saw the key, its bit clears at once. Otherwise it stays held until
   * drawFrame has processed one frame with it.
   */
  public final void keyReleased(int keyCode) {
    int keyBit = mapKeyCode(keyCode);
    if ((lastKeys & keyBit) != 0)
      keysDown &= (keyBit ^ 0xFFFFFFFF);
    else
      keysJustReleased |= keyBit;
  }

  /**
   * Maps keypad digits 0-9 to bits 1-512, * and # to 262144 and 524288, and the listed negative
   * device key codes to single bits. Everything else gives 0 and is ignored.
   */
  private static int mapKeyCode(int keyCode) {
    switch (keyCode) {
      case 48: return 1;
      case 49: return 2;
      case 50: return 4;
      case 51: return 8;
      case 52: return 16;
      case 53: return 32;
      case 54: return 64;
      case 55: return 128;
      case 56: return 256;
      case 57: return 512;
      case -1: return 32768;
      case -4: return 65536;
      case -62: return 8192;
      case -61: return 4096;
      case -60: return 2048;
      case -59: return 1024;
      case -26: return 16384;
      case 42: return 262144;	// *
      case 35: return 524288;	// #
      default: return 0;
    }
  }

  /**
   * Installs string table index. Offsets come either from a table (16-bit count, then 16-bit end
   * offsets) or, when offsets is null, from scanning data for zero terminators. Each stored offset
   * is one past a string's terminator, so "Hi\0Go\0" gives [3, 6].
   */
  private static void setResource(int index, byte[] data, byte[] offsets) {
    resourceData[index] = data;
    int entryCount;

    if (offsets != null) {
      entryCount = offsets[0] & 255 | (offsets[1] & 255) << 8;
      resourceOffsets[index] = new short[entryCount];
      int offset = 2;
      for (int i = 0; i < entryCount; i++) {
        resourceOffsets[index][i] = (short) ((offsets[offset++] & 255) + ((offsets[offset++] & 255) << 8));
      }
    } else {
      int count = 0;
      for (int i = 0; i < resourceData[index].length; i++) {
        if (resourceData[index][i] == 0) {
          count++;
        }
      }
      resourceOffsets[index] = new short[count];
      int out = 0;
      for (int i = 0; i < resourceData[index].length; i++) {
        if (resourceData[index][i] == 0) {
          resourceOffsets[index][out++] = (short) (i + 1);
        }
      }
    }
  }

  private static void clearResource(int index) {
    resourceOffsets[index] = null;
    resourceData[index] = null;
  }

  /**
   * Returns string stringId: it starts at the previous end offset (0 for the first) and excludes
   * the terminator. With [3, 6], string 1 starts at 3 with length 6 - 3 - 1 = 2. Out-of-range ids
   * and empty strings give "". Bytes decode with the platform's default encoding.
   */
  private static String getString(int index, int stringId) {
    if ((stringId < 0) ||
        (stringId >= resourceOffsets[index].length)) {
      return "";
    }
    int start = stringId == 0 ? 0 : resourceOffsets[index][stringId - 1] & 65535;

    int length;
    if ((length = (resourceOffsets[index][stringId] & 65535) - start - 1) == 0) {
      return "";
    }
    return new String(resourceData[index], start, length);
  }

  /**
   * Reads or writes the single progress record: highest level, continueLevel and the hints flag,
   * one byte each. Writing replaces the first record if one exists. Reading with no record sets
   * 0, -1 and true. Failures are ignored and the store is always closed.
   */
  private static void saveProgress(boolean save) {
    RecordStore store = null;

    try {
      RecordEnumeration enumeration = (store =
          RecordStore.openRecordStore("KK", true)).
                  enumerateRecords(null, null, false);
      if (save) {
        byte[] bs = new byte[3];
        bs[0] = (byte) maxLevelReached;
        bs[1] = (byte) continueLevel;
        bs[2] = hintsOn ? (byte) 1 : (byte) 0;
        if (enumeration.hasNextElement())
          store.setRecord(enumeration.nextRecordId(), bs, 0, bs.length);
        else
          store.addRecord(bs, 0, bs.length);
      } else if (enumeration.hasNextElement()) {
        byte[] record = store.getRecord(enumeration.nextRecordId());

        maxLevelReached = record[0];
        continueLevel = record[1];
        hintsOn = record[2] != 0;
      } else {
        maxLevelReached = 0;
        continueLevel = -1;
        hintsOn = true;
      }
      enumeration.destroy();
    } catch (Exception ex) {
    }
    try {
      if (store != null)
        store.closeRecordStore();
    } catch (Exception ex) {
    }
    System.gc();
  }

  /**
   * 16-bit little-endian, sign-extended by the cast: bytes FF 7F give 32767 and 00 80 give -32768.
   */
  public static short readShort(byte[] data, int offset) {
    return (short) ((data[offset++] & 255) | ((data[offset] & 255) << 8));
  }

  /**
   * 32-bit little-endian.
   */
  public static int readInt(byte[] data, int offset) {
    return ((data[offset++] & 255) |
            ((data[offset++] & 255) << 8) |
            ((data[offset++] & 255) << 16) | ((
                    data[offset] & 255) << 24));
  }

  /**
   * Opens a packed file, closing any previous one first. Layout: a 16-bit count, count 32-bit
   * offsets, then the data; entry i spans offsets i to i + 1, so count - 1 entries are usable.
   * loadAll reads every entry into resourceCache and closes the stream. Otherwise entries must be
   * requested in ascending order through loadResource.
   */
  public static void openResourceFile(String path, boolean loadAll) {
    closeResourceFile();
    resourceName = path;
    try {
      // getResourceAsStream on a String's class resolves the absolute path against the
      // application's resources.
      resourceStream = "a".getClass().getResourceAsStream(path);
      resourceCount = resourceStream.read() & 255;
      resourceCount += ((resourceStream.read() & 255) << 8);
      resourceOffsetTable = new int[resourceCount];
      for (int i = 0; i < resourceCount; i++) {
        resourceOffsetTable[i] = resourceStream.read() & 255;
        resourceOffsetTable[i] += ((resourceStream.read() & 255) << 8);
        resourceOffsetTable[i] += ((resourceStream.read() & 255) << 16);
        resourceOffsetTable[i] += ((resourceStream.read() & 255) << 24);
      }
      if (loadAll) {
        resourceCache = new byte[resourceCount][];
        for (int i = 0; i < resourceCount - 1; i++) {
          int size;
          if ((size = resourceOffsetTable[i + 1] - resourceOffsetTable[i]) > 0) {
            resourceCache[i] = new byte[size];
            new DataInputStream(resourceStream).readFully(resourceCache[i]);
          }
        }
        resourceStream.close();
        resourceStream = null;
        System.gc();
      } else {
        resourceNext = 0;
      }
    } catch (Exception ex) {
    }
    System.gc();
  }

  public static void closeResourceFile() {
    if (resourceStream != null) {
      try {
        resourceStream.close();
        resourceStream = null;
      } catch (Exception ex) {
      }
    }
    resourceName = null;
    resourceOffsetTable = null;
    resourceCache = null;
    resourceCount = 0;
    System.gc();
  }

  /**
   * Drops one cached entry; out-of-range indices, and streaming mode, are ignored.
   */
  private static void releaseResource(int index) {
    if ((index < 0) ||
        (index >= resourceCount - 1) ||
        (resourceCache == null)) {
      return;
    }
    resourceCache[index] = null;
  }

  /**
   * Returns entry index, or null for an out-of-range or empty entry. In streaming mode it skips
   * forward from resourceNext's start to the entry and reads it, so after entry 2 a request for
   * entry 5 skips offsets[5] - offsets[3] bytes. An earlier entry returns null because the stream
   * cannot go back.
   */
  public static byte[] loadResource(int index) {
    byte[] data = null;
    if ((index < 0) || (index >= resourceCount - 1)) {
      return null;
    }
    int size;
    if ((size = resourceOffsetTable[index + 1] - resourceOffsetTable[index]) == 0) {
      return null;
    }
    if (resourceCache == null) {
      try {
        if (index < resourceNext) {
          return null;
        }

        int skip;
        if ((skip = resourceOffsetTable[index] -
                resourceOffsetTable[resourceNext]) > 0) {
          DataInputStream in = new DataInputStream(resourceStream);
          // skipBytes can stop short: a byte read then moves on, or ends the stream.
          while ((skip -= in.skipBytes(skip)) > 0) {
            in.readByte();
            skip--;
          }
        }
        data = new byte[size];
        new DataInputStream(resourceStream).readFully(data);
        resourceNext = (index + 1);
      } catch (Exception ex) {
      }
      System.gc();
    } else {
      data = resourceCache[index];
    }
    return data;
  }

  /**
   * Low 4 bits of the first byte of cue id's two-byte soundCues entry.
   */
  private static int getCueSound(int id) {
    return soundCues[(id << 1) + 0] & 15;
  }

  /**
   * Creates the MidiPlayer, initialises it and runs it on its own thread.
   */
  private static void startWorker() {
    workerThread = new MidiPlayer();
    MidiPlayer.loadMidiTracks();
    System.gc();
    new Thread(workerThread).start();
  }

  /**
   * Queues track entry - 1 on the worker when cue's soundCues entry is non-zero. Negative cues
   * never play, and all other cues need sfxOn except 16, which plays regardless.
   */
  public static void playSoundCue(int cue) {
    if (cue == -1) {
      return;
    }
    int soundId;
    if ((cue != 16) &&
            ((!sfxOn) || (cue < 0))) {
      return;
    }
    if ((soundId = getCueSound(cue)) == 0) {
      return;
    }
    if (workerThread != null)
      MidiPlayer.queueTrack(soundId - 1);
  }

  /**
   * Stops all sound, but only once the worker exists.
   */
  private static void stopWorker() {
    if (workerThread != null)
      MidiPlayer.stopTrack();
  }
}
