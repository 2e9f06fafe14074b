/*
 * Runs the front-end menu on a 128x160 screen: menu pages, a one-line label carousel between two
 * arrows, the intro stripe splash, paged text screens and the bar transition. setStage loads a
 * page of itemTable and resets the carousel. update runs every frame and draws; when idle it calls
 * moveCursor, which queues pendingItem and starts timer, and runAction executes the queued item on
 * a later frame. All state is static and shared with GameCanvas: stateTimer 0 asks for a full
 * redraw, and the screenState and screen pushes and pops set here decide what GameCanvas shows
 * next.
 */
import javax.microedition.lcdui.Graphics;

public final class MenuScreen {


    /**
     * Index into itemTable of the page currently shown.
     */
    public static int stage;

    /**
     * Index into items of the selected entry; kept between 1 and items.length - 3, on an entry
     * without the hidden flag whenever visibleCount > 0.
     */
    public static int cursor;

    /**
     * Label id (low 16 bits) of the previously shown entry, drawn as the outgoing label while
     * scrolling and during the first half of the open/close animation.
     */
    public static int lastItem;

    /**
     * The live row of itemTable, not a copy, so hidden flags set through it persist in the table.
     */
    public static int[] items;

    public static int visibleCount;

    /**
     * Positive: blink frames after a selection, and the queued action runs when it reaches 1.
     * Zero: idle and reading input. Negative: counts up from -7 through the label open/close
     * animation.
     */
    public static int timer;

    /**
     * Action id queued by moveCursor; -1 when nothing is queued.
     */
    public static int pendingItem;

    /**
     * Frames left in the sliding-label animation; each cursor move starts 6.
     */
    public static int scrollSteps;

    /**
     * +1 or -1 while labels slide after a cursor move, 0 otherwise; it also picks which arrow is
     * drawn highlighted.
     */
    public static int scrollDirection;

    /**
     * x of the left arrow; 22 at rest and moved inward during the open/close animation, with
     * rightEdge mirroring it from 106.
     */
    public static int leftEdge;

    public static int rightEdge;

    /**
     * Frame counter for the cursor highlight in drawCursor, reset on each cursor move so the
     * highlight restarts in its on phase.
     */
    public static int blinkCounter;

    // Menu pages: entry 0 is the title (39 = none), the last two entries are the soft-key actions,
    // the entries in between are the list items; 0x20000 marks an item as hidden.
    public static int[][] itemTable = {
            { 39, 1, 2, 3, 5, 6, 7, 39, 36 },
            { 39, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 35, 36 },
            { 3, 19, 21, 35, 36 },
            { 39, 23, 3, 5, 24, 25, 7, 35, 36 },
            { 39, 26, 28, 27 },
            { 39, 32, 34, 33 },
            { 39, 29, 31, 30 }
    };

    /**
     * Splash frame number, set by playFrames and read by drawSplash.
     */
    public static int introStep;

    /**
     * One colour per stripe group drawn by drawStars, indexed by group number 0..7.
     */
    public static int[] palette = {
            3355392, 6697728, 13395456, 16737843, 16777215, 16777215, 16777215, 16777215
    };


    /**
     * 8 groups x 20 rows x 2 values: the left inset, then the right inset, of each row.
     */
    public static int[] starPositions = new int[320];

    /**
     * Current page within the message group; drawCredits reads it too.
     */
    public static int messageIndex;

    /**
     * Text id in table 1 of the group's first page.
     */
    public static int messageGroup;

    public static int messageCount;

    /**
     * 0 draws the bars closed and still, 1 opens them over the running scene, 2 closes them, 3
     * holds them open after phase 1 ends.
     */
    public static int introPhase;

    /**
     * Frames spent in the current phase; the bar offsets are keyed to particular step ranges.
     */
    public static int transitionStep;

    /**
     * y of the upper bar; barBottom is the lower bar.
     */
    public static int barTop;

    public static int barBottom;


    /**
     * Remembers the current label for the opening animation and pushes the current screen so a
     * back action can pop to it. It then loads page index with the cursor on the first list entry.
     * timer -7 starts the animation: frames -7..-4 close the arrows over lastItem, then -3..-1
     * open them over the new label.
     */
    private static void openItem(int index) {
        lastItem = items[cursor] & 0xffff;
        GameCanvas.pushScreen();
        setStage(index, 1);
        timer = -7;
    }


    /**
     * List entries are indices 1..items.length-3; index 0 is the title and the last two are soft
     * keys. On page 1 the hidden flags come from progress: with bestLevel 2, indices 1..3 (ids 8,
     * 9, 10, levels 0..2) are shown and the rest hidden.
     */
    public static void setStage(int id, int selection) {
        stage = id;
        cursor = selection;
        items = itemTable[id];
        visibleCount = 0;
        if (id == 1) {
            for (int i = 1; i <= items.length - 3; i++) {
                if (i <= GameCanvas.bestLevel + 1) {
                    items[i] &= ~0x20000;
                } else {
                    items[i] |= 0x20000;
                }
            }
        }
        // Counting only list entries, so the title and soft keys never count as visible.
        for (int i = 1; i <= items.length - 3; i++) {
            if ((items[i] & 0x20000) == 0) {
                visibleCount++;
            }
        }
        // Without this check the search below would loop forever on a page whose entries are all
        // hidden. It moves forward and wraps to 1 until it lands on a visible entry.
        if (visibleCount > 0) {
            while ((items[cursor] & 0x20000) != 0) {
                cursor++;
                if (cursor > items.length - 3) {
                    cursor = 1;
                }
            }
        }
        scrollSteps = 0;
        scrollDirection = 0;
        timer = 0;
        pendingItem = -1;
        leftEdge = 22;
        rightEdge = 106;
    }

    // Checks the cheat key sequence on the main page, redraws the background, soft keys and
    // arrows, then animates the label of the selected item.
    public static void update() {
        // hitMasks lists one key mask per step of a sequence; fontStyle is used as the step
        // counter and goes back to 0 on any other key. Completing the sequence sets bestLevel 10,
        // so setStage unlocks all 11 level entries of page 1 (bestLevel + 1 = 11), and shows
        // message 4/23.
        if (stage == 0 && GameCanvas.keysPressed != 0) {
            if ((GameCanvas.keysPressed & GameCanvas.hitMasks[GameCanvas.fontStyle]) != 0) {
                GameCanvas.fontStyle++;
                if (GameCanvas.fontStyle == GameCanvas.hitMasks.length) {
                    GameCanvas.fontStyle = 0;
                    GameCanvas.inputEnabled = true;
                    GameCanvas.bestLevel = 10;
                    GameCanvas.startMessage(4, 23);
                }
            } else {
                GameCanvas.fontStyle = 0;
            }
        }
        // While introSprite exists the background is drawn once and stateTimer moves to 1;
        // otherwise updateTransition draws the background and bars.
        if (GameCanvas.introSprite != null) {
            if (GameCanvas.stateTimer == 0) {
                GameCanvas.currentGraphics.setColor(0);
                GameCanvas.currentGraphics.fillRect(0, 0, 128, 160);
                GameCanvas.currentGraphics.setClip(4, 0, 121, 160);
                GameCanvas.introSprite.drawFrame(GameCanvas.currentGraphics, 0, 64, 80, 0, 0, 0);
                GameCanvas.stateTimer++;
            }
        } else {
            updateTransition();
        }
        // stateTimer 1 means the background is done but the soft keys and arrows are not; drawing
        // them once and moving to 2 leaves later frames redrawing only the label strip.
        if (GameCanvas.stateTimer == 1) {
            GameCanvas.setClipArea(0, 0, 128, 160);
            GameCanvas.drawSoftKeys(GameCanvas.currentGraphics, items[items.length - 1], items[items.length - 2]);
            // Arrows are hidden when only one entry is visible, except during the open/close
            // animation.
            if (visibleCount > 1 || timer != 0) {
                // After moving the cursor back (scrollDirection +1) the left arrow is highlighted;
                // after moving forward, the right one.
                GameCanvas.fontSprite.style = scrollDirection > 0 ? 1 : 0;
                GameCanvas.fontSprite.drawString(GameCanvas.currentGraphics, "b", leftEdge, 130, 10);
                GameCanvas.fontSprite.style = scrollDirection < 0 ? 1 : 0;
                GameCanvas.fontSprite.drawString(GameCanvas.currentGraphics, "a", rightEdge, 130, 6);
            }
            GameCanvas.stateTimer++;
        }
        // A shown message takes the frame, and menu input waits until it ends.
        if (GameCanvas.messageId >= 0) {
            GameCanvas.drawMessage();
            return;
        }
        if (scrollSteps == 0) {
            if (stage == 5) {
                GameCanvas.setClipArea(0, 121, 128, 18);
            } else {
                // Clips the label to the space between the arrows with a 2-pixel margin, so the
                // arrows survive the redraw; page 5 uses the full width.
                GameCanvas.setClipArea(leftEdge + 2, 121, (rightEdge - leftEdge) - 4, 18);
            }
            // Blink during selection: timer 3 and 1 use style 1, timer 2 uses style 0.
            GameCanvas.fontSprite.style = ((timer & 1) == 1 && timer > 0) ? 1 : 0;
            if (timer < -3) {
                GameCanvas.fontSprite.drawString(GameCanvas.currentGraphics, itemLabel(lastItem), 65, 130, 3);
            } else {
                GameCanvas.fontSprite.drawString(GameCanvas.currentGraphics, itemLabel(items[cursor] & 0xffff), 65, 130, 3);
            }
            // Runs the queued item when the blink reaches 1. A soft-key action never equals the
            // cursor entry, so it runs on the very next frame without the blink. With nothing
            // queued, -1 masks to 65535, which runAction ignores.
            if (timer == 1 || pendingItem != items[cursor]) {
                runAction(pendingItem);
                pendingItem = -1;
            }
            if (timer > 0) {
                timer--;
                return;
            } else if (timer >= 0) {
                moveCursor();
                return;
            } else {
                // Every animation frame needs a full redraw, because the arrows move.
                GameCanvas.stateTimer = 0;
                if (timer < -3) {
                    // Arrows close in the first half and open in the second: timer -7 gives
                    // 22/106, -4 gives 22 + 40 = 62 and 66, -3 stays at 62/66, -1 gives 35/93, and
                    // 0 restores 22/106.
                    leftEdge = 22 + ((80 * (7 + timer)) / 6);
                    rightEdge = 106 - ((80 * (7 + timer)) / 6);
                } else {
                    leftEdge = 22 + ((80 * (-timer)) / 6);
                    rightEdge = 106 - ((80 * (-timer)) / 6);
                }
                timer++;
                if (timer == 0) {
                    leftEdge = 22;
                    rightEdge = 106;
                }
                return;
            }
        } else {
            // Sliding labels: both are drawn 80 pixels apart inside a cleared 80-pixel strip. With
            // direction +1 the new label starts at 65 - 80 = -15 and reaches 52 at the last step,
            // while the old one moves right from 65.
            GameCanvas.currentGraphics.setColor(0);
            GameCanvas.setClipArea(24, 121, 80, 18);
            GameCanvas.currentGraphics.fillRect(24, 121, 80, 18);
            GameCanvas.fontSprite.style = 0;
            int dx = 65 - (((scrollDirection * 80) * scrollSteps) / 6);
            GameCanvas.fontSprite.drawString(GameCanvas.currentGraphics, itemLabel(items[cursor] & 0xffff), dx, 130, 3);
            dx += 80 * scrollDirection;
            GameCanvas.fontSprite.drawString(GameCanvas.currentGraphics, itemLabel(lastItem), dx, 130, 3);
            scrollSteps--;
            if (scrollSteps == 0) {
                // The end of the slide forces a full redraw so the arrows lose their highlight.
                GameCanvas.stateTimer = 0;
                scrollDirection = 0;
                return;
            }
            return;
        }
    }

    /**
     * Draws 16 overlapping lines on row y, each narrower and brighter than the last, giving a rule
     * that fades from the centre. With halfW 60 the first line spans 120 pixels at shade 15, and
     * the last spans 8 pixels at shade 255.
     */
    private static void drawGradientBar(Graphics g, int cx, int y, int halfW) {
        for (int i = 0; i < 16; i++) {
            int shade = 15 + (i << 4);
            g.setColor(shade, shade, shade);
            int x = halfW - ((i * halfW) >> 4);
            g.drawLine(cx - x, y, (cx + x) - 1, y);
        }
    }

    /**
     * Centres visibleCount rows of 10 pixels on cy; a title shifts the list down 10 and is drawn
     * 20 above it, with the gradient rule 4 above. Hidden entries take no row, so slot, not i,
     * gives the y.
     */
    public static void drawItems(Graphics g, int cx, int cy) {
        GameCanvas.setClipRect(g, 0, 0, 128, 160);
        int ty = cy - ((visibleCount * 10) >> 1);
        if ((items[0] & 0xffff) != 39) {
            ty += 10;
            GameCanvas.fontSprite.style = 0;
            GameCanvas.fontSprite.drawString(g, itemLabel(items[0] & 0xffff), cx, ty - 20, 17);
            drawGradientBar(g, 65, ty - 4, 60);
        }
        ty -= 7;
        GameCanvas.fontSprite.style = 0;
        int slot = 1;
        for (int i = 1; i <= items.length - 3; i++) {
            int item = items[i];
            if ((item & 0x20000) == 0) {
                GameCanvas.fontSprite.drawString(g, itemLabel(item & 0xffff), cx, ty + (slot * 10), 17);
                slot++;
            }
        }
    }

    /**
     * Must repeat drawItems' y arithmetic so the highlighted label lands exactly on its row. row
     * is cursor minus the hidden entries before it: with cursor 4 and entry 2 hidden, the
     * highlight goes to row 3.
     */
    public static void drawCursor(Graphics g, int cx, int cy) {
        if (visibleCount > 0) {
            int ty = cy - ((visibleCount * 10) >> 1);
            ty -= 7;
            if ((items[0] & 0xffff) != 39) {
                ty += 10;
            }
            int row = cursor;
            for (int i = 1; i < cursor; i++) {
                if ((items[i] & 0x20000) != 0) {
                    row--;
                }
            }
            // Highlight on for 4 of every 8 frames.
            GameCanvas.fontSprite.style = ((blinkCounter % 8) < 4) ? 1 : 0;
            GameCanvas.fontSprite.drawString(g, itemLabel(items[cursor] & 0xffff), cx, ty + (row * 10), 17);
            blinkCounter++;
        }
    }

    /**
     * Entries 19 and 21 show their next text id when their setting is off, so each has an on and
     * an off label. Entry 2 shows text 2 while bestLevel is 0, matching runAction, which then
     * starts level 0 instead of opening the level list.
     */
    private static String itemLabel(int item) {
        if (item == 19) {
            return GameCanvas.getText(0, GameCanvas.soundEnabled ? item : item + 1);
        }
        if (item == 21) {
            return GameCanvas.getText(0, GameCanvas.soundOn ? item : item + 1);
        }
        if (item == 2) {
            return GameCanvas.getText(0, (GameCanvas.bestLevel == 0) ? 2 : 0);
        }
        return GameCanvas.getText(0, item);
    }

    // Handles input: scrolls the cursor, or queues the selected item or a soft-key action.
    public static void moveCursor() {
        // Scrolling needs at least two visible entries; each branch steps over hidden entries,
        // wraps between 1 and items.length-3, and starts a 6-frame slide.
        if (visibleCount > 1) {
            if ((GameCanvas.keysPressed & 5140) != 0) {
                lastItem = items[cursor] & 0xffff;
                do {
                    cursor--;
                    if (cursor <= 0) {
                        cursor = items.length - 3;
                    }
                } while ((items[cursor] & 0x20000) != 0);
                blinkCounter = 0;
                GameCanvas.stateTimer = 0;
                scrollSteps = 6;
                scrollDirection = 1;
            } else if ((GameCanvas.keysPressed & 10560) != 0) {
                lastItem = items[cursor] & 0xffff;
                do {
                    cursor++;
                    if (cursor > items.length - 3) {
                        cursor = 1;
                    }
                } while ((items[cursor] & 0x20000) != 0);
                blinkCounter = 0;
                GameCanvas.stateTimer = 0;
                scrollSteps = 6;
                scrollDirection = -1;
            }
        }
        // The two soft-key masks take the two last entries of the page; id 39 marks an empty soft
        // key and does nothing. With one visible entry the action runs immediately instead of
        // waiting for the blink.
        if ((GameCanvas.keysPressed & 0x10000) != 0) {
            if (items[items.length - 2] != 39) {
                pendingItem = items[items.length - 2];
                timer = 3;
                if (visibleCount == 1) {
                    runAction(pendingItem);
                    return;
                }
                return;
            }
            return;
        } else if ((GameCanvas.keysPressed & 0x8000) != 0) {
            if (items[items.length - 1] != 39) {
                pendingItem = items[items.length - 1];
                timer = 3;
                if (visibleCount == 1) {
                    runAction(pendingItem);
                    return;
                }
                return;
            }
            return;
        } else if ((GameCanvas.keysPressed & 16416) != 0 && visibleCount > 1) {
            pendingItem = items[cursor];
            timer = 3;
            return;
        } else {
            return;
        }
    }

    // Performs the action of a menu item id.
    public static void runAction(int action) {
        int item = action & 65535;
        switch (item) {
            case 1:
                // Continue: savedLevel 0 maps to id 8, the first level entry.
                runAction(8 + GameCanvas.savedLevel);
                break;
            case 2:
                // With no level completed there is nothing to choose from, so level 0 starts
                // directly; otherwise the level list (page 1) opens.
                if (GameCanvas.bestLevel == 0) {
                    runAction(8);
                    break;
                } else {
                    openItem(1);
                    break;
                }
            case 3:
                openItem(2);
                break;
            case 4:
                GameCanvas.pushScreen();
                GameCanvas.screenState = 12;
                break;
            case 5:
                openMessage(25, 5);
                break;
            case 6:
                openMessage(30, 8);
                break;
            case 7:
                openItem(4);
                break;
            // Level entries ids 8..18 map to levels 0..10 and switch to screenState 6 with
            // introDone set, unlike confirmOption.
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
                GameCanvas.pushScreen();
                GameCanvas.selectedLevel = item - 8;
                GameCanvas.lastLevel = -1;
                GameCanvas.screenState = 6;
                GameCanvas.menuTimer = 0;
                GameCanvas.stateTimer = 0;
                GameCanvas.introDone = true;
                break;
            case 19:

                // Redraw so itemLabel picks the on/off text for the new value.
                GameCanvas.soundEnabled = !GameCanvas.soundEnabled;
                if (!GameCanvas.soundEnabled) {
                    GameCanvas.stopSound();
                    GameCanvas.stateTimer = 0;
                    break;
                } else {
                    GameCanvas.stateTimer = 0;
                    break;
                }
            case 21:
                GameCanvas.soundOn = !GameCanvas.soundOn;
                // This setting is saved at once, unlike soundEnabled.
                GameCanvas.saveSettings(true);
                GameCanvas.stateTimer = 0;
                if (!GameCanvas.soundOn) {
                    GameCanvas.clearHint();
                }
                break;
            case 23:
                // Closes the menu back to the screen below it and repaints the 4-pixel side
                // borders black.
                GameCanvas.setIdleDelay(2);
                GameCanvas.popScreen();
                GameCanvas.dirtyFlags = -1;
                GameCanvas.currentGraphics.setColor(0);
                GameCanvas.currentGraphics.fillRect(0, 0, 4, 121);
                GameCanvas.currentGraphics.fillRect(125, 0, 125, 121);
                break;
            case 24:
                GameCanvas.popScreen();
                GameCanvas.applyUpdateFlags(11);
                break;
            case 25:
                openItem(6);
                break;
            case 27:
                GameCanvas.screenState = 0;
                break;
            case 35:
                // On screenState 9 the back key behaves like 23; elsewhere it falls into the
                // normal back handling.
                if (GameCanvas.screenState == 9) {
                    runAction(23);
                    break;
                }
                // falls through to go back
            case 28:
            case 31:
                // Back: pops to the previous page, asks for a full redraw (-1), and plays the
                // close/open animation starting from the current label.
                lastItem = items[cursor] & 0xffff;
                GameCanvas.popScreen();
                GameCanvas.stateTimer = -1;
                timer = -7;
                break;
            case 33:
            case 34:
                // 33 turns soundEnabled on and 34 turns it off, then both continue as 30.
                GameCanvas.soundEnabled = item == 33;
                // falls through
            case 30:
                confirmOption();
                break;
            case 36:
                // The select soft key runs the cursor entry; list entries are never 36, so this
                // recursion stops after one level.
                if (visibleCount > 0) {
                    runAction(items[cursor]);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Rebuilds the main page before leaving: the continue entry gets the hidden flag (131072 is
     * 0x20000) when savedLevel is negative, and the flag is cleared otherwise. It then resets the
     * screen stack, pushes state 5, and switches to level state 6 with introDone false for the
     * current selectedLevel.
     */
    public static void confirmOption() {
        GameCanvas.setIdleDelay(10);
        GameCanvas.resetStack();
        GameCanvas.screenState = 5;
        if (GameCanvas.savedLevel < 0) {
            itemTable[0][1] |= 131072;
        } else {
            itemTable[0][1] &= 0xfffdffff;
        }
        setStage(0, 1);
        GameCanvas.pushScreen();
        GameCanvas.screenState = 6;
        GameCanvas.menuTimer = 0;
        GameCanvas.stateTimer = 0;
        GameCanvas.introDone = false;
    }

    /**
     * For each of 8 groups and 20 rows, both insets are d*d + group*20 + 0..49 random, with d the
     * distance from row 10. Middle rows reach furthest, and later groups are narrower.
     */
    private static void initStars() {
        int s = 0;
        for (int i = 0; i < 8; i++) {
            for (int row = 0; row < 20; row++) {
                int d = row - 10;
                if (d < 0) {
                    d = -d;
                }
                int h = d * d;
                starPositions[s++] = h + (i * 20) + Math.abs(GameCanvas.random.nextInt() % 50);
                starPositions[s++] = h + (i * 20) + Math.abs(GameCanvas.random.nextInt() % 50);
            }
        }
    }

    /**
     * Draws n groups in order, each narrower one over the previous; squeeze * 10 widens every row
     * on both sides, and a row whose ends cross is skipped. Rows sit at y 70..89.
     */
    private static void drawStars(int n, int squeeze) {
        int s = 0;
        for (int i = 0; i < n; i++) {
            GameCanvas.currentGraphics.setColor(palette[i]);
            for (int row = 0; row < 20; row++) {
                int l = starPositions[s++] - (squeeze * 10);
                int r = 128 - starPositions[s++] + (squeeze * 10);
                if (l < r) {
                    GameCanvas.currentGraphics.drawLine(l, 70 + row, r, 70 + row);
                }
            }
        }
    }

    public static void drawSplash() {
        if (introStep == 10) {
            GameCanvas.currentGraphics.setColor(0);
            GameCanvas.currentGraphics.fillRect(0, 0, 128, 160);
        }
        if (introStep == 10) {
            initStars();
        }
        // The band is cleared every step so narrower stripes leave no old pixels behind.
        if (introStep >= 11 && introStep <= 19) {
            GameCanvas.currentGraphics.setColor(0);
            GameCanvas.currentGraphics.fillRect(0, 60, 128, 40);
        }
        // Step 11 draws 2 groups widened by 140, about full width; step 14 draws all 8 widened by
        // only 20. Steps 15..18 draw 2..8 groups with squeeze 2..8.
        if (introStep >= 11 && introStep <= 14) {
            int n = introStep - 10;
            drawStars(n + n, 2 * (9 - (n + n)));
        }
        if (introStep >= 15 && introStep <= 18) {
            int n2 = introStep - 14;
            drawStars(n2 + n2, n2 + n2);
        }
        if (introStep == 19) {
            if (GameCanvas.menuSprite != null) {
                GameCanvas.menuSprite.drawFrame(GameCanvas.currentGraphics, 0, 64, 80, 0, 0, 0);
            }
        }
    }

    /**
     * Renders n + 1 frames, with drawSplash seeing introStep -1 through n-1. Each frame waits by
     * yielding until msPerFrame ms have passed since the previous wait ended, so render time
     * counts toward the frame. A negative dt, from the clock going back, ends the wait. While
     * hidden it only yields and does not advance.
     */
    public static void playFrames(int n, int msPerFrame) {
        long t0 = System.currentTimeMillis();
        introStep = -1;
        while (introStep < n) {
            Thread.yield();
            if (!GameCanvas.hidden) {
                GameCanvas.renderFrame();
                introStep++;
                long dt;
                while (true) {
                    Thread.yield();
                    dt = System.currentTimeMillis() - t0;
                    if (dt >= msPerFrame || dt < 0) {
                        break;
                    }
                }
                t0 = System.currentTimeMillis();
            }
        }
    }

    public static void drawTitle() {
        if (GameCanvas.stateTimer == 0) {
            GameCanvas.setClipArea(0, 0, 128, 160);
            GameCanvas.currentGraphics.setColor(0);
            GameCanvas.currentGraphics.fillRect(0, 0, 128, 160);
            GameCanvas.fontSprite.style = 0;
            // The second line uses text 0, 8 + level, the same text as that level's menu entry;
            // level indices 2 and 4 omit it.
            GameCanvas.fontSprite.drawString(GameCanvas.currentGraphics, GameCanvas.getText(1, 7 + GameCanvas.selectedLevel), 64, 85, 33);
            if (GameCanvas.levelIndex != 2 && GameCanvas.levelIndex != 4) {
                GameCanvas.fontSprite.drawString(GameCanvas.currentGraphics, GameCanvas.getText(0, 8 + GameCanvas.selectedLevel), 64, 77, 33);
            }
        }
        // Blinking prompt: cleared at stateTimer 0, 16, 32…, drawn at 8, 24…, so it shows for 8
        // frames of every 16.
        if (GameCanvas.stateTimer % 16 == 0) {
            GameCanvas.currentGraphics.setColor(0);
            GameCanvas.currentGraphics.fillRect(0, 148, 128, 160);
        } else if (GameCanvas.stateTimer % 16 == 8 ) {
            GameCanvas.fontSprite.style = 1;
            GameCanvas.fontSprite.drawWrappedString(GameCanvas.currentGraphics, GameCanvas.getText(1, 22), 64, 158, 33);
        }
        GameCanvas.stateTimer++;
        // Any key repaints the side borders black and hands over through applyUpdateFlags(8).
        if (GameCanvas.keysPressed != 0) {
            GameCanvas.currentGraphics.setColor(0);
            GameCanvas.currentGraphics.fillRect(0, 0, 4, 121);
            GameCanvas.currentGraphics.fillRect(125, 0, 125, 121);
            GameCanvas.applyUpdateFlags(8);
        }
    }

    /**
     * Pushes the current screen so closing the message can pop back to it, then shows count pages
     * of text table 1 starting at id group, under screenState 11.
     */
    private static void openMessage(int group, int count) {
        GameCanvas.pushScreen();
        messageGroup = group;
        messageCount = count;
        messageIndex = 0;
        GameCanvas.screenState = 11;
    }

    public static void updateMessage() {
        // The page is redrawn only when stateTimer is 0 or less; setting it to 1 keeps the page
        // until a key changes it.
        if (GameCanvas.stateTimer <= 0) {
            GameCanvas.setClipArea(0, 0, 128, 160);
            GameCanvas.currentGraphics.setColor(-16777216);
            GameCanvas.currentGraphics.fillRect(0, 0, 128, 160);
            GameCanvas.fontSprite.style = 0;
            String text = GameCanvas.getText(1, messageGroup + messageIndex);
            // Page 0 of group 30 gets appVersion in place of its first '*'.
            if (messageGroup == 30 && messageIndex == 0) {
                int p = text.indexOf("*");
                text = text.substring(0, p) + GameCanvas.appVersion + text.substring(p + 1);
            }
            GameCanvas.fontSprite.drawWrappedString(GameCanvas.currentGraphics, text, 64, 80, 3);
            GameCanvas.drawSoftKeys(GameCanvas.currentGraphics, 37, 38);
            GameCanvas.stateTimer = 1;
        }
        // Going back from page 0, or forward from the last page, closes the screen. The third mask
        // closes it at once. After each pop stateTimer -1 makes the screen underneath redraw
        // fully.
        if ((GameCanvas.keysPressed & 4112) != 0) {
            GameCanvas.stateTimer = 0;
            messageIndex--;
            if (messageIndex < 0) {
                GameCanvas.popScreen();
                GameCanvas.stateTimer = -1;
            }
        } else if ((GameCanvas.keysPressed & 41024) != 0) {
            messageIndex++;
            GameCanvas.stateTimer = 0;
            if (messageIndex >= messageCount) {
                GameCanvas.popScreen();
                GameCanvas.stateTimer = -1;
            }
        } else if ((GameCanvas.keysPressed & 0x10000) != 0) {
            GameCanvas.stateTimer = 0;
            messageIndex = 0;
            GameCanvas.popScreen();
            GameCanvas.stateTimer = -1;
        }
    }

    // Draws page messageIndex of text group 2; page 2 also shows an image and a second line.
    public static void drawCredits() {
        GameCanvas.currentGraphics.setColor(-16777216);
        GameCanvas.currentGraphics.fillRect(0, 0, 128, 160);
        GameCanvas.fontSprite.style = 0;
        if (messageIndex == 2) {
            if (GameCanvas.hudSprite != null) {
                GameCanvas.hudSprite.drawFrame(GameCanvas.currentGraphics, 0, 64, 35, 0, 0, 0);
            }
            GameCanvas.fontSprite.drawWrappedString(GameCanvas.currentGraphics, GameCanvas.getText(2, messageIndex), 64, 122, 17);
            GameCanvas.fontSprite.drawWrappedString(GameCanvas.currentGraphics, GameCanvas.getText(2, messageIndex + 1), 64, 105, 17);
            return;
        }
        GameCanvas.fontSprite.drawWrappedString(GameCanvas.currentGraphics, GameCanvas.getText(2, messageIndex), 64, 80, 3);
    }

    /**
     * full starts phase 1 with a full redraw, so the bars open over the scene. Otherwise phase 2
     * closes the bars first and, when done, calls this again with true. Both load level 0, whose
     * scene phases 1 and 3 update and draw.
     */
    public static void setMenuMode(boolean full) {
        GameCanvas.screenState = 4;
        transitionStep = 0;
        if (full) {
            introPhase = 1;
            GameCanvas.stateTimer = 0;
        } else {
            introPhase = 2;
            GameCanvas.stateTimer = 1;
        }
        GameCanvas.startLevel(0, true);
    }

    /**
     * Each bar is a 3-pixel dark band with a lighter 1-pixel line in its middle, spanning x
     * 4..124.
     */
    public static void drawBars(int top, int bottom) {
        GameCanvas.currentGraphics.setColor(2630173);
        GameCanvas.currentGraphics.fillRect(4, top - 1, 121, 3);
        GameCanvas.currentGraphics.fillRect(4, bottom - 1, 121, 3);
        GameCanvas.currentGraphics.setColor(3878952);
        GameCanvas.currentGraphics.drawLine(4, top, 124, top);
        GameCanvas.currentGraphics.drawLine(4, bottom, 124, bottom);
    }

    // Animates the two horizontal bars opening and closing over the background.
    public static void updateTransition() {
        // Frames 0 and 1 of this sprite are drawn on the top and bottom bars when it is present.
        BitmapFont barSprite = GameCanvas.layerSprites[28];
        // stateTimer 0 or less asks for a fresh background before the phase draws.
        if (GameCanvas.stateTimer <= 0) {
            GameCanvas.currentGraphics.setColor(0);
            GameCanvas.currentGraphics.fillRect(0, 0, 128, 160);
            if (GameCanvas.introSprite != null) {
                GameCanvas.currentGraphics.setClip(4, 0, 121, 160);
                GameCanvas.introSprite.drawFrame(GameCanvas.currentGraphics, 0, 64, 80, 0, 0, 0);
            }
        }
        switch (introPhase) {
            // Phase 0 keeps the bars closed at 79/82 and marks the frame drawn.
            case 0: {
                GameCanvas.stateTimer = 1;
                drawBars(79, 82);
                if (barSprite != null) {
                    barSprite.drawFrame(GameCanvas.currentGraphics, 0, 64, 82, 0, 0, 0);
                    barSprite.drawFrame(GameCanvas.currentGraphics, 1, 64, 123, 0, 0, 0);
                }
                break;
            }
            case 1:
            case 3: {
                // Bars stay closed for steps 0..10, then open 5 pixels a frame for steps 11..16:
                // from 79/82 to 49/112.
                if (transitionStep == 0) {
                    barTop = 79;
                    barBottom = 82;
                } else if (transitionStep >= 11 && transitionStep <= 16) {
                    barTop -= 5;
                    barBottom += 5;
                }
                GameCanvas.updateCutscene();
                GameCanvas.updateAndDrawScene();
                // The bars and the bottom frame are drawn only on a full-redraw frame. Phase 1
                // forces one every frame (see below); phase 3 draws them once and then only the
                // top frame.
                if (GameCanvas.stateTimer <= 0) {
                    GameCanvas.setClipArea(0, 0, 128, 160);
                    drawBars(barTop, barBottom);
                    if (barSprite != null) {
                        barSprite.drawFrame(GameCanvas.currentGraphics, 1, 64, barBottom + 43, 0, 0, 0);
                    }
                    GameCanvas.stateTimer = 1;
                }
                if (barSprite != null) {
                    barSprite.drawFrame(GameCanvas.currentGraphics, 0, 64, barTop + 2, 0, 0, 0);
                }
                break;
            }
            case 2: {
                GameCanvas.stateTimer = 1;
                // Closing: from 29/132 the bars move 5 pixels a frame for steps 1..10 to 79/82,
                // with black outside them.
                if (transitionStep == 0) {
                    barTop = 29;
                    barBottom = 132;
                } else if (transitionStep >= 1 && transitionStep <= 10) {
                    barTop += 5;
                    barBottom -= 5;
                }
                GameCanvas.setClipArea(0, 0, 128, 160);
                GameCanvas.currentGraphics.setColor(0);
                GameCanvas.currentGraphics.fillRect(0, 0, 128, barTop - 1);
                GameCanvas.currentGraphics.fillRect(0, barBottom + 1, 128, (160 - barBottom) - 1);
                drawBars(barTop, barBottom);
                if (barSprite != null) {
                    barSprite.drawFrame(GameCanvas.currentGraphics, 1, 64, barBottom + 43, 0, 0, 0);
                    barSprite.drawFrame(GameCanvas.currentGraphics, 0, 64, barTop + 2, 0, 0, 0);
                }
                transitionStep++;
                // Once closed, the intro image is dropped and the opening sequence starts in phase
                // 1 from step 0.
                if (transitionStep >= 11) {
                    GameCanvas.introSprite = null;
                    setMenuMode(true);
                }
                break;
            }
            default:
                break;
        }
        // Phase 1 keeps forcing full redraws. At step 17, one frame after the last bar move, the
        // bars stay open in phase 3 and the previous screen is popped.
        if (introPhase == 1) {
            GameCanvas.stateTimer = 0;
            transitionStep++;
            if (transitionStep >= 17) {
                introPhase = 3;
                GameCanvas.popScreen();
            }
        }
    }
}
