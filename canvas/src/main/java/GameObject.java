import javax.microedition.lcdui.Graphics;

/**
 * An object of a GameCanvas level: the player, an enemy, a pickup, an exit, a checkpoint, a
 * decoration or a cut-scene actor. Positions are 8.8 fixed-point world units (16 to an 11-pixel
 * tile) at the object's foot point, where its sprite, GameCanvas.sprites[typeId], is anchored.
 * The type's low byte is the kind (1 player, 2 pickup, 4 checkpoint, 5 enemy, 6 exit); the bits
 * GameCanvas reads are 0x20000 player, 0x80000 solid (enemies), 0x200000 saved at checkpoints and
 * 0x800000 drawn in cut-scenes. A level record's arguments are 0 facing left when non-zero, 1 tag
 * (100-199, for script events) and 2 a value (patrol range, pickup kind, next level).
 */
public final class GameObject
{
	/** sin(0..180 degrees) x 256, from /d2 entry 0. */
	public static short[] trigTable;
	public static GameObject hero;
	public static GameObject altHero;
	public static GameObject companion;
	public static GameObject boss;
	public static GameObject scriptTarget;
	public static GameObject target;
	public static GameObject attacker;
	public static GameObject projectile;
	public static GameObject pickup;
	public static GameObject cachedObject;
	/** Counted enemies (flag 32768) registered; GameCanvas.removeObject counts them down. */
	public static int enemyCount;
	public static int spawnCount;
	/** Most objects a spawn may add at once: 5, or 256 in snow levels. */
	public static int spawnLimit;
	public static boolean scrollEnabled;

	public int uid;
	public int layer;
	public int type;
	public int flags;
	public int tag;
	public int state;
	public int subState;
	public int timer;
	public int health;
	public int x;
	public int y;
	public int speedX;
	public int speedY;
	public int animId;
	public int animNext;
	/** -1 holds animations animId..animNext that a script fixed; 0 or more plays animId on. */
	public int animMode;
	public GameObject attached;
	/** 0 value (patrol range, pickup kind, next level), 1-2 script move, 3 spawn x, 14 energy (of 50), 18 walk frames. */
	public int[] params = new int[24];

	private int typeId;
	private int keyframe;
	private int keyTime;
	private boolean animDone;
	private int screenX;
	private int screenY;
	private int visible;
	private int[] bounds = new int[4];

	/** A level object at world position (x, y) in whole units, filed with the canvas. */
	public GameObject(int type24, int typeId, int x, int y, int[] args)
	{
		type = type24;
		this.typeId = typeId;
		this.x = x << 8;
		this.y = y << 8;
		health = 100;
		state = 4;
		animNext = -1;
		layer = (type & 0x20000) != 0 ? 4 : (type & 0x80000) != 0 ? 3 : 2;
		if (args != null)
		{
			if (args[0] != 0) flags |= 1;
			tag = args[1];
			params[0] = args[2];
		}
		params[3] = this.x;
		if ((type & 0x20000) != 0)
		{
			flags |= 0x40000000 | 0x80000000;
			params[14] = 50;
			hero = this;
		}
		else if ((type & 0x80000) != 0)
		{
			flags |= 32768;
		}
		else if (type == 327683)
		{
			companion = this;
		}
		GameCanvas.registerObject(this);
		// registerObject leaves out objects a checkpoint removed; only those it kept count.
		if ((flags & 32768) != 0 && GameCanvas.objectCount > 0 && GameCanvas.objects[GameCanvas.objectCount - 1] == this)
		{
			enemyCount++;
		}
	}

	/** A cut-scene actor of kind typeId, held in the script's slots only (layer 4 draws it above). */
	public GameObject(int typeId, int x, int y, int layer)
	{
		type = typeId;
		this.typeId = typeId;
		this.x = x << 8;
		this.y = y << 8;
		this.layer = layer;
		health = 100;
		animNext = -1;
	}

	public static int sin(int deg)
	{
		deg %= 360;
		if (deg < 0) deg += 360;
		return deg <= 180 ? trigTable[deg] : -trigTable[deg - 180];
	}

	public static int cos(int deg)
	{
		return sin(deg + 90);
	}

	public static void setSpawnLimit(int limit)
	{
		spawnLimit = limit;
	}

	/** After a cut-scene: removes the objects the script made and stops their moves. */
	public static void endCutscene()
	{
		for (int i = 0; i < GameCanvas.objectCount; i++)
		{
			GameObject o = GameCanvas.objects[i];
			if ((o.flags & 0x8000000) != 0) GameCanvas.removeObject(o);
			o.speedX = 0;
			o.speedY = 0;
		}
	}

	public final void place(int x, int y, boolean facingLeft)
	{
		this.x = x;
		this.y = y;
		flags = facingLeft ? flags | 1 : flags & ~1;
	}

	public final void setAnimation(int a)
	{
		animId = a;
		keyframe = 0;
		keyTime = 0;
		animDone = false;
	}

	/** The next animation: animNext when a script set one, else animId + 1 (0 past the last). */
	public final void advanceAnimation()
	{
		int next = animNext >= 0 ? animNext : animId + 1;
		animNext = -1;
		setAnimation(next < GameCanvas.sprites[typeId].keyframeCounts.length ? next : 0);
	}

	/** True once the animation has played through since it was set. */
	public final boolean isAnimationDone()
	{
		return animDone;
	}

	/** Script events 100-199 set the health of tagged objects; 0 makes them die their own way. */
	public final void trigger(int value)
	{
		health = value;
	}

	/** kind 1 is a fatal hit that ignores the blink after an earlier hit, e.g. (1000, 1). */
	public final void hit(int damage, int kind)
	{
		if (health <= 0 || (timer > 0 && kind == 0)) return;
		health -= damage;
		if (health < 0) health = 0;
		timer = 8;
	}

	public final int[] saveState()
	{
		return new int[] { uid, x, y, health, flags, state, subState, animId };
	}

	public final void restoreState(int[] saved)
	{
		x = saved[1];
		y = saved[2];
		health = saved[3];
		flags = saved[4];
		state = saved[5];
		subState = saved[6];
		setAnimation(saved[7]);
	}

	/** The current keyframe's box in 8.8 world units: left, top, right, bottom. */
	public final int[] getBounds()
	{
		GameCanvas.sprites[typeId].fillKeyframe(bounds, animId, keyframe, 0, 0, flags & 1);
		for (int i = 0; i < 4; i++)
		{
			bounds[i] = bounds[i] * 16 / 11 + ((i & 1) == 0 ? x : y);
		}
		return bounds;
	}

	/** Screen position in pixels, and the visibility bits: 1 within half a view of it, 2 on it. */
	public final void updateScreenPosition()
	{
		int[] b = getBounds();
		int vx = GameCanvas.viewX;
		int vy = GameCanvas.viewY;
		screenX = 5 + ((x + vx) >> 8) * 11 / 16;
		screenY = Viewport.top + ((y + vy) >> 8) * 11 / 16;
		int left = (b[0] + vx) >> 8;
		int top = (b[1] + vy) >> 8;
		int right = (b[2] + vx) >> 8;
		int bottom = (b[3] + vy) >> 8;
		int h = Viewport.fullHeight;
		visible = 0;
		if (right > -88 && left < 176 + 88 && bottom > -h / 2 && top < h + h / 2) visible = 1;
		if (right > 0 && left < 176 && bottom > 0 && top < h) visible |= 2;
	}

	public final boolean isVisible(int what)
	{
		return (visible & what) != 0;
	}

	/** Blinks while hurt; on the swing the player leans with the needle. */
	public final void draw(Graphics g)
	{
		if (health > 0 && (timer & 1) != 0) return;
		int lean = state == 13 && GameCanvas.minigameTimer >= 0 ? GameCanvas.minigameA / 6 : 0;
		GameCanvas.sprites[typeId].drawSubFrame(g, animId, keyframe, screenX + lean, screenY, flags & 1, 0, 0);
	}

	/** Steps the keyframe by its duration; animDone once the last has run. */
	public final void animate()
	{
		Sprite s = GameCanvas.sprites[typeId];
		if (keyframe >= s.getKeyframeCount(animId) || ++keyTime >= s.getKeyframeDuration(animId, keyframe))
		{
			keyTime = 0;
			if (++keyframe >= s.getKeyframeCount(animId))
			{
				keyframe = 0;
				animDone = true;
			}
		}
	}

	/** The behaviour and motion of one frame. */
	public final void update()
	{
		if (state == -1 || (flags & 0x8000000) != 0)
		{
			// A script actor moves by the speed opcode 31 set (params 0-1 for kind 20, else 1-2)
			// until its animation ends.
			int p = type == 20 ? 0 : 1;
			if (params[p] != 0 || params[p + 1] != 0)
			{
				speedX = params[p];
				speedY = params[p + 1];
				params[p] = 0;
				params[p + 1] = 0;
			}
			x += speedX;
			y += speedY;
			return;
		}
		GameObject p = GameCanvas.player;
		boolean touched = p != null && p != this && p.health > 0 && touches(p);
		switch (type & 0xFF)
		{
			case 1:
				stepPlayer();
				break;
			case 2:
				if (touched)
				{
					if (params[0] == 0)
					{
						p.health = Math.min(100, p.health + 25);
					}
					else
					{
						p.params[14] = Math.min(50, p.params[14] + 10);
					}
					pickup = this;
					GameCanvas.setHint(5 + params[0]);
					GameCanvas.playSoundCue(5);
					GameCanvas.removeObject(this);
				}
				break;
			case 6:
				// params[0] is the next level, 255 the ending.
				if (touched && subState == 0 && p.state == 4)
				{
					subState = 1;
					GameCanvas.applyScriptEvent(255, params[0]);
				}
				break;
			case 4:
				if (touched && subState == 0)
				{
					subState = 1;
					setAnimation(1);
					GameCanvas.setCheckpoint(x >> 8, y >> 8, (p.flags & 1) != 0, 0);
					// With hints on, level text 1 shows in the bottom box.
					if (GameCanvas.hintsOn) GameCanvas.setMarker(1, -1);
				}
				break;
			case 5:
				stepEnemy(p, touched);
				break;
		}
	}

	private void stepPlayer()
	{
		if (timer > 0) timer--;
		int keys = GameCanvas.keysDown;
		int pressed = GameCanvas.keysJustPressed;
		if (GameCanvas.markedIndex >= 0 && pressed != 0) GameCanvas.clearMarker();
		int[] b = getBounds();
		if (GameCanvas.getTileType(x >> 12, (b[3] + 255) >> 12) == 3) hit(10, 0);
		if (b[1] >> 12 >= GameCanvas.mapHeight) hit(1000, 1);
		// Dying: the canvas's failure path starts when the fall-over ends.
		if (health <= 0)
		{
			if (state != 15)
			{
				state = 15;
				timer = 12;
				speedX = 0;
				setAnimation(5);
			}
			else if (timer == 0)
			{
				GameCanvas.applyScriptEvent(248, 0);
			}
			move();
			return;
		}
		if (state == 13)
		{
			// On the swing (command 205): 4/6 push against the drift; a fall past 60 drops the
			// player with the falling it has, and the end of the tool hands control back.
			if (GameCanvas.minigameTimer < 0)
			{
				state = 4;
				setAnimation(0);
			}
			else if (GameCanvas.updateMinigame())
			{
				state = 1;
				setAnimation(2);
			}
			return;
		}
		if (state != 4 && state != 1) return;
		// Left/right walk (a double tap runs), 2 or up jumps, 5 or select attacks; in the air the
		// player keeps its speed.
		if (state == 4) speedX = 0;
		if ((keys & 4112) != 0)
		{
			flags |= 1;
			speedX = -((GameCanvas.doubleTapState == 4 ? 5 : 3) << 8);
		}
		else if ((keys & 8256) != 0)
		{
			flags &= ~1;
			speedX = (GameCanvas.doubleTapState == 6 ? 5 : 3) << 8;
		}
		params[18] = speedX != 0 ? params[18] + 1 : 0;
		if ((pressed & 1028) != 0 && state == 4)
		{
			speedY = -(9 << 8);
			state = 1;
			GameCanvas.playSoundCue(6);
		}
		if (subState > 0)
		{
			subState--;
		}
		else if ((pressed & 16416) != 0)
		{
			attack();
		}
		move();
		setAnimationOnce(subState > 0 ? 3 : timer > 0 ? 4 : state == 1 ? 2 : speedX != 0 ? 1 : 0);
	}

	private void setAnimationOnce(int a)
	{
		if (a != animId) setAnimation(a);
	}

	/** Hits every counted enemy within 16 units in front. */
	private void attack()
	{
		subState = 3;
		GameCanvas.playSoundCue(7);
		int[] b = getBounds();
		int x1 = (flags & 1) != 0 ? b[0] - (16 << 8) : b[2];
		int x2 = x1 + (16 << 8);
		for (int i = 0; i < GameCanvas.objectCount; i++)
		{
			GameObject o = GameCanvas.objects[i];
			if ((o.flags & 32768) != 0 && o.health > 0 && o.overlaps(x1, b[1], x2, b[3]))
			{
				o.hit(34, 0);
				attacker = this;
				target = o;
			}
		}
	}

	/** Patrols params[0] units either side of its spawn, turning at walls and ledges, and hurts on contact. */
	private void stepEnemy(GameObject p, boolean touched)
	{
		if (timer > 0) timer--;
		if (health <= 0)
		{
			if (state != 15)
			{
				state = 15;
				timer = 6;
				speedX = 0;
				setAnimation(1);
			}
			else if (timer == 0)
			{
				GameCanvas.removeObject(this);
			}
			return;
		}
		int[] b = getBounds();
		// Hazard tiles hurt every walker standing on them.
		if (GameCanvas.getTileType(x >> 12, (b[3] + 255) >> 12) == 3) hit(10, 0);
		if (state != 4) return;
		int ahead = (flags & 1) != 0 ? b[0] - 256 : b[2];
		int below = GameCanvas.getTileType(ahead >> 12, (b[3] + 255) >> 12);
		if (below < 1 || below > 3 || ((flags & 1) != 0 ? x <= params[3] - (params[0] << 8) : x >= params[3] + (params[0] << 8)))
		{
			flags ^= 1;
		}
		speedX = (flags & 1) != 0 ? -(3 << 7) : 3 << 7;
		if (touched) p.hit(20, 0);
		move();
		setAnimationOnce(timer > 0 ? 1 : 0);
	}

	/** Gravity against the tiles: 1 solid, 2 platform (solid from above), 3 hazard (a solid floor that hurts). */
	private void move()
	{
		speedY += 1 << 8;
		if (speedY > 12 << 8) speedY = 12 << 8;
		int[] b = getBounds();
		if (speedX != 0)
		{
			int tx = (speedX > 0 ? b[2] - 1 + speedX : b[0] + speedX) >> 12;
			if (blocked(tx, tx, b[1] >> 12, (b[3] - 1) >> 12, false))
			{
				x += speedX > 0 ? (tx << 12) - b[2] : ((tx + 1) << 12) - b[0];
				speedX = 0;
			}
			else
			{
				x += speedX;
			}
			b = getBounds();
		}
		boolean landed = false;
		if (speedY > 0)
		{
			int ty = (b[3] - 1 + speedY) >> 12;
			if (ty > (b[3] - 1) >> 12 && blocked(b[0] >> 12, (b[2] - 1) >> 12, ty, ty, true))
			{
				y += (ty << 12) - b[3];
				speedY = 0;
				landed = true;
			}
		}
		else if (speedY < 0)
		{
			int ty = (b[1] + speedY) >> 12;
			if (blocked(b[0] >> 12, (b[2] - 1) >> 12, ty, ty, false))
			{
				y += ((ty + 1) << 12) - b[1];
				speedY = 0;
			}
		}
		y += speedY;
		if (landed && state == 1) state = 4;
		if (!landed && speedY > 0 && state == 4) state = 1;
	}

	private static boolean blocked(int x1, int x2, int y1, int y2, boolean fromAbove)
	{
		for (int ty = y1; ty <= y2; ty++)
		{
			for (int tx = x1; tx <= x2; tx++)
			{
				int t = GameCanvas.getTileType(tx, ty);
				if (t == 1 || t == 3 || (fromAbove && t == 2)) return true;
			}
		}
		return false;
	}

	private boolean overlaps(int left, int top, int right, int bottom)
	{
		int[] b = getBounds();
		return b[0] < right && left < b[2] && b[1] < bottom && top < b[3];
	}

	private boolean touches(GameObject o)
	{
		int[] b = o.getBounds();
		return overlaps(b[0], b[1], b[2], b[3]);
	}
}
