/*
 * One level object of GameView: the player, a patrolling enemy, a pickup, the level exit, a
 * checkpoint, the menu backdrop walker, and the actors that cut-scene scripts spawn. GameView
 * lists the objects, runs update before drawing and postUpdate after it, and reads the fields and
 * statics below; positions are world units (16 per tile) with 8 fraction bits, x the centre and
 * y the feet.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Params: 0 record parameter (player: starts facing left; enemy: nonzero holds a lock; pickup:
 * amount; exit: next level, 255 for the ending), 1 tag, 2 patrol range in world units, 3 patrol
 * home; a script actor's move target is 1 and 2 (0 and 1 for type 20, as the interpreter writes
 * it). Player: 14 energy (0 to 50), 15 pickups collected, 17 energy refill ticks, 18 frames moved
 * in one direction; 19 is every object's blink after a hit.
 */
public final class GameObject
{
    /**
     * 181 values of sin 0..180 degrees times 256, loaded from /d2 by GameView.
     */
    public static short[] trigTable;
    /**
     * Partner whose health the HUD shows while the player is jack; none in these levels.
     */
    public static GameObject ann;
    /**
     * Boss whose health the HUD shows; none in these levels.
     */
    public static GameObject boss;
    /**
     * When it is the player the HUD shows the partner's meters.
     */
    public static GameObject jack;
    /**
     * The hero; the refill cheat sets its energy.
     */
    public static GameObject kong;
    /**
     * Removed by event 232.
     */
    public static GameObject scriptedObject;
    public static GameObject heldObject;
    public static GameObject grabbedObject;
    public static GameObject targetObject;
    public static GameObject lastObject;
    public static GameObject[] sharedCache;
    /**
     * Objects holding flag 0x8000 that are still alive; removeObject counts it down and starts the
     * queued script at 0.
     */
    public static int bonusRemaining;
    public static int stateCounter;
    /**
     * False only on level 1.
     */
    public static boolean levelOption;
    /**
     * Frames per energy point refilled, set per level by configure.
     */
    private static int energyRate = 5;

    /**
     * Sprite slot, width and height in world units, frame count and layer per role: 0 script
     * actor, 1 player, 2 enemy, 3 pickup, 4 exit, 5 checkpoint, 6 menu walker.
     */
    private static final int[] SLOTS = {7, 1, 2, 3, 4, 5, 6};
    private static final int[] WIDTHS = {12, 12, 14, 8, 16, 8, 12};
    private static final int[] HEIGHTS = {20, 20, 14, 8, 32, 24, 20};
    private static final int[] FRAMES = {4, 6, 2, 1, 1, 2, 2};
    private static final int[] LAYERS = {4, 3, 3, 2, 2, 2, 2};

    /**
     * Serial given by addObject while a level loads, -1 otherwise.
     */
    public int uid;
    /**
     * Tag addressed by events 100 to 199 and script command 34 (params[1]).
     */
    public int tag;
    /**
     * 0 effect list; 2 to 4 draw order.
     */
    public int layer;
    public int type;
    /**
     * 1 facing left, 0x400/0x800 camera framing, 0x1000 removed, 0x8000 holds a lock, 0x8000000
     * spawned by a script, 0x20000000 frozen, 0x40000000 always updated, 0x80000000 always drawn.
     */
    public int flags;
    /**
     * Player: 4 in control, 1 knocked back, 9 dying, 13 on the swing; enemy 9 dying; exit and
     * checkpoint 1 used; -1 script actor.
     */
    public int state;
    /**
     * Player: 3 while attacking.
     */
    public int subState;
    public int timer;
    public int health;
    public int[] params;
    public int x;
    public int y;
    public int vx;
    public int vy;
    /**
     * Animation (the frame drawn), the one that follows it, and its tick while it plays once (-1
     * while it loops or is held).
     */
    public int action;
    public int nextAction = -1;
    public int actionStep = -1;
    /**
     * Object the player rides in state 16; none in these levels.
     */
    public GameObject linked;
    private int role;
    private int ticks;
    private int screenX;
    private int screenY;

    /**
     * Level objects and the player: x, y in world units; attrs (the loader's reused buffer) is
     * copied.
     */
    public GameObject(int type, int sub, int x, int y, int[] attrs)
    {
        init(type, x, y, attrs);
        GameView.addObject(this);
    }

    /**
     * Script actors: the interpreter then sets state -1 and flag 0x8000000.
     */
    public GameObject(int type, int x, int y, int layer)
    {
        init(type, x, y, null);
        this.layer = layer;
        GameView.addObject(this);
    }

    private void init(int type, int px, int py, int[] attrs)
    {
        this.type = type;
        x = px << 8;
        y = py << 8;
        params = new int[24];
        if (attrs != null)
        {
            System.arraycopy(attrs, 0, params, 0, attrs.length);
        }
        tag = params[1];
        health = 100;
        if ((type & 0x20000) != 0)
        {
            role = 1;
            state = 4;
            flags = 0xc0000000;
            params[14] = 50;
            kong = this;
        }
        else
        {
            switch (type & 0xff)
            {
            case 11:
                role = 2;
                health = 60;
                break;

            case 25:
                role = 3;
                break;

            case 13:
                role = 4;
                break;

            case 14:
                role = 5;
                break;

            case 21:
                role = 6;
                break;

            default:
                role = 0;
                break;
            }
        }
        layer = LAYERS[role];
        params[3] = x;
        // An object a script makes stands still until the script gives it a target.
        if (attrs == null && role != 1)
        {
            params[type == 20 ? 0 : 1] = x;
            params[type == 20 ? 1 : 2] = y;
        }
    }

    public static int sin(int angle)
    {
        angle %= 360;
        if (angle < 0)
        {
            angle += 360;
        }
        return angle <= 180 ? trigTable[angle] : -trigTable[angle - 180];
    }

    public static int cos(int angle)
    {
        return sin(angle + 90);
    }

    /**
     * 5 on most levels, 256 on the star levels, where energy barely refills.
     */
    public static void configure(int rate)
    {
        energyRate = rate;
    }

    /**
     * Called when a script ends: the actors it spawned leave the object list.
     */
    public static void releaseAll()
    {
        for (int i = 0; i < GameView.objectCount; i++)
        {
            if ((GameView.objects[i].flags & 0x8000000) != 0)
            {
                GameView.removeObject(GameView.objects[i]);
            }
        }
    }

    /**
     * x, y with fraction bits.
     */
    public void place(int px, int py, boolean left)
    {
        x = px;
        y = py;
        vx = 0;
        vy = 0;
        if (left)
        {
            flags |= 1;
        }
        else
        {
            flags &= ~1;
        }
    }

    /**
     * Left, top, right, bottom with fraction bits.
     */
    public int[] getBounds()
    {
        int half = WIDTHS[role] << 7;
        return new int[] {x - half, y - (HEIGHTS[role] << 8), x + half, y};
    }

    private boolean overlaps(GameObject other)
    {
        int[] a = getBounds();
        int[] b = other.getBounds();
        return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
    }

    /**
     * Phase 1 (active): within a screen of the view; phase 2 (visible): on it. The view is 176
     * world units square.
     */
    public boolean isVisible(int phase)
    {
        int margin = phase == 1 ? 176 << 8 : 16 << 8;
        int left = -GameView.camX - margin;
        int top = -GameView.camY - margin;
        int[] b = getBounds();
        return b[2] > left && b[0] < left + (176 << 8) + 2 * margin && b[3] > top && b[1] < top + (176 << 8) + 2 * margin;
    }

    /**
     * Adds collected pickups; events 100 to 199 call it on objects with that tag.
     */
    public void trigger(int count)
    {
        params[15] += count;
        GameView.setToast(5);
    }

    /**
     * Kind 1 hits even while blinking from the last hit; (1000, 1) always kills. A hit does not
     * knock the player off the swing.
     */
    public void hit(int damage, int kind)
    {
        if (health <= 0 || kind == 0 && params[19] > 0)
        {
            return;
        }
        health -= damage;
        params[19] = role == 1 ? 12 : 4;
        if (health <= 0)
        {
            health = 0;
            state = 9;
            timer = 8;
            vx = 0;
            if (role == 1)
            {
                GameView.accelerateZoomIn();
            }
            return;
        }
        if (role == 1 && state != 13)
        {
            state = 1;
            timer = 6;
            vy = -0x500;
            GameView.setShake(3);
        }
    }

    /**
     * Contacts with the player: enemies hurt, pickups are collected, the exit ends the level, a
     * checkpoint saves.
     */
    private void interact()
    {
        GameObject hero = GameView.player;
        if (state == -1 || hero == null || hero.health <= 0)
        {
            return;
        }
        switch (role)
        {
        case 2:
            if (state == 9)
            {
                return;
            }
            // A locking enemy takes its lock when it first becomes active, after the opening
            // script's event 204 has reset the count.
            if (params[0] != 0 && (flags & 0x8000) == 0)
            {
                flags |= 0x8000;
                bonusRemaining++;
            }
            // A hit knocks the player back; while it still blinks the enemy just blocks the way.
            if (overlaps(hero))
            {
                int side = hero.x < x ? -1 : 1;
                if (hero.params[19] == 0)
                {
                    hero.hit(25, 0);
                    if (hero.state != 13)
                    {
                        hero.vx = side * 0x600;
                    }
                }
                else if (hero.state != 13)
                {
                    hero.x = x + side * (WIDTHS[role] + WIDTHS[hero.role] << 7);
                }
            }
            return;

        case 3:
            if (overlaps(hero))
            {
                hero.trigger(params[0] > 0 ? params[0] : 1);
                GameView.removeObject(this);
            }
            return;

        case 4:
            if (state == 0 && hero.state == 4 && overlaps(hero))
            {
                state = 1;
                GameView.applyEvent(255, params[0]);
            }
            return;

        case 5:
            if (state == 0 && overlaps(hero))
            {
                state = 1;
                hero.health = 100;
                GameView.spawnAt(x >> 8, y >> 8, (hero.flags & 1) != 0, 0);
            }
            return;

        default:
            return;
        }
    }

    public void update()
    {
        interact();
        if (params[19] > 0)
        {
            params[19]--;
        }
        if (timer > 0)
        {
            timer--;
        }
        if (state == -1 || role == 0)
        {
            // Script actors walk straight to the target the interpreter set.
            int targetX = params[type == 20 ? 0 : 1];
            int targetY = params[type == 20 ? 1 : 2];
            vx = Math.max(-0x300, Math.min(0x300, targetX - x));
            vy = Math.max(-0x300, Math.min(0x300, targetY - y));
            x += vx;
            y += vy;
            if (vx < 0)
            {
                flags |= 1;
            }
            else if (vx > 0)
            {
                flags &= ~1;
            }
            return;
        }
        switch (role)
        {
        case 1:
            updatePlayer();
            return;

        case 2:
        case 6:
            updatePatrol();
            return;

        default:
            return;
        }
    }

    /**
     * Keys: '4', code -3 left and '6', code -4 right (a double tap runs); '2', code -1 jump, '1'
     * and '3' jump left and right; '5', code -5 attack for 10 energy. Scripts take the keys away.
     * On the swing (state 13, event 205) GameView's updateHudMode plays it each frame, 4 and 6
     * pushing against the drift: a fall drops the player with the falling it has, and once the
     * gauge has ended (hudValue below 0, after a fall or event 201) control comes back.
     */
    private void updatePlayer()
    {
        if (params[14] < 50 && ++params[17] >= energyRate)
        {
            params[17] = 0;
            params[14]++;
        }
        int held = GameView.introRunning ? 0 : GameView.keysHeld;
        int pressed = GameView.introRunning ? 0 : GameView.keysPressed;
        switch (state)
        {
        case 4:
            if (timer == 0)
            {
                subState = 0;
            }
            int dir = 0;
            if ((held & 0x1012) != 0)
            {
                dir = -1;
                flags |= 1;
            }
            else if ((held & 0x2048) != 0)
            {
                dir = 1;
                flags &= ~1;
            }
            vx = dir * (dir < 0 && GameView.doubleTapState == 4 || dir > 0 && GameView.doubleTapState == 6 ? 0x900 : 0x600);
            params[18] = dir == 0 ? 0 : params[18] + 1;
            if ((pressed & 0x40e) != 0 && onGround())
            {
                vy = -0xc00;
            }
            if ((pressed & 0x4020) != 0 && subState != 3 && params[14] >= 10)
            {
                attack();
            }
            break;

        case 13:
            vx = 0;
            params[18] = 0;
            if (timer == 0)
            {
                subState = 0;
            }
            if ((pressed & 0x4020) != 0 && subState != 3 && params[14] >= 10)
            {
                attack();
            }
            if (GameView.hudValue < 0)
            {
                state = 4;
            }
            else if (GameView.updateHudMode())
            {
                state = 4;
            }
            else
            {
                show(2);
                return;
            }
            GameView.clearHint();
            break;

        case 1:
            if (timer == 0)
            {
                state = 4;
            }
            break;

        case 9:
            vx = 0;
            if (health > 0)
            {
                state = 4;
            }
            else if (timer == 0)
            {
                // GameView's own failure path: the popup comes up at the end of this frame.
                GameView.applyEvent(248, 0);
            }
            break;

        default:
            break;
        }
        move();
        if (state != 9)
        {
            if (y - (HEIGHTS[role] << 8) >> 12 >= GameView.mapHeight)
            {
                hit(1000, 1);
            }
            else if (touchesHazard())
            {
                hit(25, 0);
                vy = -0x800;
            }
        }
        if (state == 9)
        {
            show(5);
        }
        else if (state == 1)
        {
            show(4);
        }
        else if (subState == 3)
        {
            show(3);
        }
        else if (!onGround())
        {
            show(2);
        }
        else
        {
            show(vx != 0 ? 1 : 0);
        }
    }

    /**
     * Hits every enemy within 16 units in front of the player.
     */
    private void attack()
    {
        subState = 3;
        timer = 4;
        params[14] -= 10;
        int[] b = getBounds();
        int left = (flags & 1) != 0 ? b[0] - (16 << 8) : b[2];
        for (int i = 0; i < GameView.bonusCount; i++)
        {
            GameObject target = GameView.bonusObjects[i];
            if (target.role == 2 && target.state != -1)
            {
                int[] t = target.getBounds();
                if (t[0] < left + (16 << 8) && t[2] > left && t[1] < b[3] && t[3] > b[1])
                {
                    target.hit(40, 0);
                }
            }
        }
    }

    /**
     * Enemies and the menu walker pace between walls, ledges and param 2's range around their
     * start; a beaten enemy leaves the level after its dying frames.
     */
    private void updatePatrol()
    {
        if (state == 9)
        {
            show(1);
            if (timer == 0 && (flags & 0x1000) == 0)
            {
                GameView.removeObject(this);
            }
            return;
        }
        int dir = (flags & 1) != 0 ? -1 : 1;
        vx = dir << 9;
        move();
        if (vx == 0 || params[2] > 0 && (x - params[3]) * dir >= params[2] << 8
                || onGround() && !solidAt(x + dir * ((WIDTHS[role] << 7) + 256) >> 12, y >> 12, true))
        {
            flags ^= 1;
        }
        show(params[19] > 0 ? 1 : 0);
    }

    private void show(int animation)
    {
        if (action != animation || actionStep >= 0)
        {
            action = animation;
            actionStep = -1;
        }
    }

    /**
     * Type 1 cells are solid, type 2 platforms only from above; the map's sides and top are
     * walls and below it is open.
     */
    private static boolean solidAt(int cellX, int cellY, boolean landing)
    {
        int tile = GameView.getTileType(cellX, cellY);
        if (tile == -1)
        {
            return cellY < GameView.mapHeight;
        }
        return tile == 1 || landing && tile == 2;
    }

    private boolean rowSolid(int row, boolean landing)
    {
        int half = WIDTHS[role] << 7;
        for (int cellX = x - half >> 12; cellX <= x + half - 1 >> 12; cellX++)
        {
            if (solidAt(cellX, row, landing))
            {
                return true;
            }
        }
        return false;
    }

    private boolean onGround()
    {
        return (y & 0xfff) == 0 && rowSolid(y >> 12, true);
    }

    private boolean touchesHazard()
    {
        int half = WIDTHS[role] << 7;
        for (int cellY = y - (HEIGHTS[role] << 8) >> 12; cellY <= y - 1 >> 12; cellY++)
        {
            for (int cellX = x - half >> 12; cellX <= x + half - 1 >> 12; cellX++)
            {
                if (GameView.getTileType(cellX, cellY) == 3)
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Moves by vx, then falls under gravity by vy, stopping at walls, floors and ceilings; both
     * steps stay under one cell per frame.
     */
    private void move()
    {
        int half = WIDTHS[role] << 7;
        int height = HEIGHTS[role] << 8;
        if (vx != 0)
        {
            int nx = x + vx;
            int column = (vx > 0 ? nx + half - 1 : nx - half) >> 12;
            for (int row = y - height >> 12; row <= y - 1 >> 12; row++)
            {
                if (solidAt(column, row, false))
                {
                    nx = vx > 0 ? (column << 12) - half : (column + 1 << 12) + half;
                    vx = 0;
                    break;
                }
            }
            x = nx;
        }
        vy += 0x180;
        if (vy > 0xc00)
        {
            vy = 0xc00;
        }
        int ny = y + vy;
        if (vy > 0)
        {
            // Lands only on entering a row from above, so platforms can be jumped through.
            int row = ny - 1 >> 12;
            if (row != y - 1 >> 12 && rowSolid(row, true))
            {
                ny = row << 12;
                vy = 0;
            }
        }
        else
        {
            int row = ny - height >> 12;
            if (row != y - height >> 12 && rowSolid(row, false))
            {
                ny = (row + 1 << 12) + height;
                vy = 0;
            }
        }
        y = ny;
    }

    /**
     * Runs after drawing: the animation ticks.
     */
    public void postUpdate()
    {
        ticks++;
        if (actionStep >= 0)
        {
            actionStep++;
        }
    }

    /**
     * An animation played once has run its 8 ticks.
     */
    public boolean isActionDone()
    {
        return actionStep >= 8;
    }

    /**
     * Moves on to the next animation, or holds the current one when none follows.
     */
    public void advance()
    {
        if (nextAction >= 0)
        {
            setAnimation(nextAction);
            nextAction = -1;
        }
        else
        {
            actionStep = -1;
        }
    }

    /**
     * Plays an animation once (scripts, and the swing event on the player).
     */
    public void setAnimation(int animation)
    {
        action = animation;
        actionStep = 0;
    }

    /**
     * Screen position of the foot point: the 121-pixel view at (4, 10) shows 176 world units.
     */
    public void updateScreenPosition()
    {
        screenX = 4 + ((x >> 8) + (GameView.camX >> 8)) * 11 / 16;
        screenY = 10 + ((y >> 8) + (GameView.camY >> 8)) * 11 / 16;
    }

    /**
     * Draws the frame with its foot point at the screen position; an object blinks after a hit,
     * a pickup bobs and the player on the swing hangs from a rope, swung by the gauge's phase.
     */
    public void draw(Graphics g)
    {
        if ((params[19] & 2) != 0)
        {
            return;
        }
        int sx = screenX;
        int sy = screenY;
        if (role == 3)
        {
            sy += sin(ticks * 30) * 2 >> 8;
        }
        int frame = role == 5 ? state : action;
        if (frame < 0 || frame >= FRAMES[role])
        {
            frame = 0;
        }
        if (role == 1 && state == 13)
        {
            // The rope hangs 16 pixels from a pivot 30 above the feet, at the gauge's angle.
            sx += sin(GameView.hudPhase) * 16 >> 8;
            sy += (cos(GameView.hudPhase) * 16 >> 8) - 16;
            g.setColor(0xc0a060);
            g.drawLine(screenX, screenY - 30, sx, sy - 14);
        }
        GameView.sprites[SLOTS[role]].drawFrame(g, frame, sx, sy, flags & 1, 0, 0);
    }

    /**
     * Checkpoint snapshot; element 0 is the uid restoreLevelState matches on.
     */
    public int[] saveState()
    {
        return new int[] {uid, state, health, x, y, params[14], params[15], flags & 1};
    }

    public void loadState(int[] saved)
    {
        state = saved[1];
        health = saved[2];
        x = saved[3];
        y = saved[4];
        params[14] = saved[5];
        params[15] = saved[6];
        flags = flags & ~1 | saved[7];
    }
}
