/*
 * Runs the front-end menus, a byte-coded cut-scene player and several enemy behaviours, all
 * through static state shared with GameCanvas. A menu screen is one row of menuLayouts, and
 * pushState/popState keep a small stack of (game state, layout, cursor) entries so submenus and
 * pop-ups can return to where they were opened. A cut-scene is one section of scriptData:
 * seekScriptSection positions the pointers, updateScene ticks the actors each frame and then calls
 * runScript, which decodes opcodes until it reaches a wait or the end of the section. The enemy
 * methods are called once per actor per tick and switch on actor.state, using actor.params as
 * per-type data; positions are fixed-point with 8 fractional bits, so a shift by 8 turns them into
 * pixels.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class Behavior {
	/**
	 * Colour of each band drawn by drawSlices; only the first numSlices entries are used, at most
	 * 8.
	 */
	public static int[] sliceColors={0x333300,0x663300,0xCC6600,0xFF6633,0xFFFFFF,0xFFFFFF,0xFFFFFF,0xFFFFFF,};
	/**
	 * 8 bands × 20 rows × 2 edges; each pair holds the left and right inset of one row and is
	 * filled by initSliceEdges.
	 */
	public static int[] sliceEdges=new int[320];
	public static int currentLevelID;	// menu id
	/**
	 * Index into activeLayout, kept between 1 and length-3 (the selectable part of the row).
	 */
	public static int cursorIndex;
	/**
	 * Item id (low 16 bits) that was under the cursor before the last move; it is drawn during the
	 * slide and zoom animations.
	 */
	public static int lastItem;
	/**
	 * Aliases a row of menuLayouts rather than copying it, so hide bits set through it stay in
	 * the table.
	 */
	public static int[] activeLayout;
	
	/**
	 * Number of entries between the title and the two soft keys that do not have bit 0x20000 set.
	 */
	public static int selectableCount;
	/**
	 * Positive values count down a confirm blink before performAction runs; -7..-1 drives the
	 * arrow zoom after entering or leaving a submenu; 0 means idle and accepting input.
	 */
	public static int scrollTimer;
	/**
	 * Item waiting for performAction, or -1 for none.
	 */
	public static int pendingItem;
	/**
	 * Set when the left soft key queued the action; it stops the label from blinking.
	 */
	public static int pendingFlag;
	/**
	 * Frames left of a label slide; handleInput starts it at 6.
	 */
	public static int slideRemaining;
	/**
	 * +1 or -1 during a slide, 0 otherwise; it also decides which arrow is highlighted.
	 */
	public static int slideDirection;
	/**
	 * Arrow x positions; they rest at 38 and 138 and are animated by the negative scrollTimer
	 * phase.
	 */
	public static int leftX;
	public static int rightX;
	public static int blinkTicks;
	///////////////////////////////////////////////////////////////////////////////////
	
	public static int sectionIndex;
	/**
	 * Offset of the first opcode of the current section.
	 */
	public static int scriptStart;
	/**
	 * Absolute offset the skip key jumps to; a negative value makes skipping end the script.
	 */
	public static int altScriptStart;
	/**
	 * Absolute offset one past the last opcode of the section, once seekScriptSection has run.
	 */
	public static int scriptEnd;
	public static int scriptPointer;
	/**
	 * Page index in the text pager that openMenu starts.
	 */
	public static int selectedItem;
	/**
	 * String id of the pager's first page in table 1.
	 */
	public static int baseTextId;
	public static int itemCount;
	/**
	 * Each row: [0] is a title item, or 39 for none; [1..length-3] are items; [length-2] and
	 * [length-1] are the left and right soft-key actions, where 39 also means none. Bit 0x20000
	 * hides an item and is set at runtime.
	 */
	private static int[][] menuLayouts={{39,1,2,3,5,6,7,39,36},{39,8,9,10,11,12,13,14,15,16,17,18,35,36},{3,19,21,35,36},{39,23,3,5,24,25,7,35,36},{39,26,28,27},{39,32,34,33},{39,29,31,30},};
	public static boolean hintsEnabled;
	public static boolean vibrateEnabled;
	/**
	 * Stack entries are written at index stateDepth after it is incremented, so after
	 * clearStateStack the first entry goes to slot 0.
	 */
	private static int[] savedStates=new int[8];
	private static int[] savedLayoutIds=new int[8];
	private static int[] savedCursors=new int[8];
	private static int stateDepth;
	/**
	 * Draws the level name once on tick 0, then blinks a prompt: the band is cleared on ticks 0,
	 * 16, 32… and the text is drawn on ticks 8, 24…. Any new key press moves on to state 8.
	 */
	public static void drawLoadingScreen() {
		if (GameCanvas.stateTick==0) {
			GameCanvas.setScreenClip(0,0,176,220);
			GameCanvas.screenGraphics.setColor(0);
			GameCanvas.screenGraphics.fillRect(0,0,176,220);
			GameCanvas.font.fontStyle=0;
			GameCanvas.font.drawText(GameCanvas.screenGraphics,GameCanvas.getString(1,7+GameCanvas.reachedLevel),88,100,33);
			// The second line is left out for load modes 2 and 4.
			if (GameCanvas.loadMode!=2&&GameCanvas.loadMode!=4) {
				GameCanvas.font.drawText(GameCanvas.screenGraphics,GameCanvas.getString(0,8+GameCanvas.reachedLevel),88,112,33);
			}
		}
		// blinking prompt at the bottom of the screen
		if (GameCanvas.stateTick%16==0) {
			GameCanvas.screenGraphics.setColor(0);
			GameCanvas.screenGraphics.fillRect(0,208,176,220);
		} else if (GameCanvas.stateTick%16==8) {
			GameCanvas.font.fontStyle=1;
			GameCanvas.font.drawTextAligned(GameCanvas.screenGraphics,GameCanvas.getString(1,22),88,218,33);
		}
		GameCanvas.stateTick++;
		if (GameCanvas.keysPressedNow!=0) {
			GameCanvas.switchState(8);
		}
	}
	/**
	 * Pushes the current screen first so that popState in updateMenu can return to it; state 11 is
	 * the pager run by updateMenu.
	 */
	private static void openMenu(int textId,int count) {
		pushState();
		baseTextId=textId;
		itemCount=count;
		selectedItem=0;
		GameCanvas.gameState=11;
	}
	/**
	 * Redraws only while stateTick <= 0 and then sets it to 1, so later ticks only poll keys. One
	 * key mask steps back and another steps forward; going below page 0 or past itemCount-1 closes
	 * the pager, and so does key 0x8000.
	 */
	public static void updateMenu() {
		String text;
		if (GameCanvas.stateTick<=0) {
			GameCanvas.setScreenClip(0,0,176,220);
			// clear screen 
			GameCanvas.screenGraphics.setColor(0xFF000000);
			GameCanvas.screenGraphics.fillRect(0,0,176,220);
			GameCanvas.font.fontStyle=0;
			text=GameCanvas.getString(1,baseTextId+selectedItem);
			if (baseTextId==30&&selectedItem==0) {
				// the '*' placeholder is replaced by the version string
				int star=text.indexOf("*");
				text=new StringBuffer().append(text.substring(0,star)).append(GameCanvas.appVersion).append(text.substring(star+1)).toString();
			}
			GameCanvas.font.drawTextAligned(GameCanvas.screenGraphics,text,88,110,3);
			GameCanvas.drawSoftKeys(GameCanvas.screenGraphics,37,38);
			GameCanvas.stateTick=1;
		}
		if ((GameCanvas.keysPressedNow&0x1010)!=0) {
			GameCanvas.playSound(-2);
		    GameCanvas.stateTick=0;
		    selectedItem--;
		    if (selectedItem<0) {
		    	popState();
		    	// -1 replaces the 0 that popState left: checks such as stateTick==0 in paintLevel
		    	// do not fire, while checks of stateTick<=0 still do.
		    	GameCanvas.stateTick=-1;
		        return;
		    } 
		} else if ((GameCanvas.keysPressedNow&0x12040)!=0) {
			GameCanvas.playSound(-2);
		    selectedItem++;
		    GameCanvas.stateTick=0;
		    if (selectedItem>=itemCount) {
		    	popState();
		    	GameCanvas.stateTick=-1;
		        return;
		    }
		} else if ((GameCanvas.keysPressedNow&0x8000)!=0) {
		    GameCanvas.stateTick=0;
		    selectedItem=0;
		    popState();
		    GameCanvas.stateTick=-1;
		    return;
		}
	}
	/**
	 * Drives updateSliceEffect: 10 clears and reseeds, 11–18 animate, 19 and above show
	 * menuScreen.
	 */
	public static int phase;
	/**
	 * loadResource picks screenState 1 (bars opening over the running scene, stateTick 0);
	 * otherwise it picks screenState 2 (bars closing over the splash, stateTick 1). Either way
	 * script section 0 then starts looping.
	 */
	public static void startIntro(boolean loadResource) {
		GameCanvas.gameState=4;
		stepCounter=0;
		if (loadResource) {
			screenState=1;
		    GameCanvas.stateTick=0;
		} else {
			screenState=2;
		    GameCanvas.stateTick=1;
		}
		startScript(0,true);
	}
	
	
	/**
	 * 0 draws static bars, 2 closes bars over the splash, 1 opens them over the scene, and 3 holds
	 * the opened position.
	 */
	public static int screenState;
	public static int stepCounter;
	public static int topY;
	public static int bottomY;
	/**
	 * Draws a 3-pixel dark bar centred on each y, with a lighter 1-pixel line on the exact row.
	 */
	public static void drawDividers(int topBand,int bottomBand) {
		GameCanvas.screenGraphics.setColor(0x28221D);
		GameCanvas.screenGraphics.fillRect(0,topBand-1,176,3);
		GameCanvas.screenGraphics.fillRect(0,bottomBand-1,176,3);
		GameCanvas.screenGraphics.setColor(0x3B3028);
		GameCanvas.screenGraphics.drawLine(0,topBand,176,topBand);
		GameCanvas.screenGraphics.drawLine(0,bottomBand,176,bottomBand);
	}
	public static void paintTransition(javax.microedition.lcdui.Graphics g) {
		Sprite barSprite=GameCanvas.hudSprites[28];
		boolean spriteExists= (barSprite!=null);
		if (GameCanvas.stateTick<=0) {
			g.setColor(0);
			g.fillRect(0,0,176,220);
			if (GameCanvas.splashSprite!=null) {
				GameCanvas.splashSprite.drawFrame(g,0,88,110,0,0,0);
			}
		}
		switch (screenState) {
		case 0:
			GameCanvas.stateTick=1;
			drawDividers(108,112);
			if (spriteExists) {
				barSprite.drawFrame(g,0,88,112,0,0,0);
				barSprite.drawFrame(g,1,88,170,0,0,0);
			}
			break;
		case 2:
			GameCanvas.stateTick=1;
			// The bars start at 28 and 192 and move 8 pixels toward each other for steps 1–10,
			// ending at 108 and 112 (28+80, 192-80); step 11 drops the splash and restarts as
			// screenState 1.
			if (stepCounter==0) {
				topY=28;
				bottomY=192;
			} else if (stepCounter>=1&&stepCounter<=10) {
				topY+=8;
				bottomY-=8;
			}
			GameCanvas.setScreenClip(0,0,176,220);
			g.setColor(0);
			// Blacks out everything outside the two bars, leaving the splash visible between them.
			g.fillRect(0,0,176,topY-1);
			g.fillRect(0,bottomY+1,176,220-bottomY-1);
			drawDividers(topY,bottomY);
			if (spriteExists) {
				barSprite.drawFrame(g,1,88,bottomY+60,0,0,0);
				barSprite.drawFrame(g,0,88,topY+2,0,0,0);
			}
			stepCounter++;
			if (stepCounter>=11) {
				GameCanvas.splashSprite=null;
				startIntro(true);
			}
			break;
		case 1:
		case 3:
			// Reverses the close: steps 11–16 move each bar 8 pixels outward, from 108/112 to
			// 60/160. Steps 1–10 keep them shut while the scene behind is drawn.
			if (stepCounter==0) {
				topY=108;
				bottomY=112;
			} else if (stepCounter>=6+5&&stepCounter<=6+10) {
					topY-=8;
					bottomY+=8;
			}
			// The scene is updated and redrawn every frame underneath the bars.
			updateScene();
			GameCanvas.updateCameraAndDraw();
			if (GameCanvas.stateTick<=0) {
				GameCanvas.setScreenClip(0,0,176,220);
				drawDividers(topY,bottomY);
				if (spriteExists) barSprite.drawFrame(g,1,88,bottomY+60,0,0,0);
				GameCanvas.stateTick=1;
			}
			if (spriteExists)	barSprite.drawFrame(g,0,88,topY+2,0,0,0);
			break;
		default:
			break;
		}
		// Only state 1 counts steps. At step 17 it becomes state 3, which no longer advances
		// stepCounter, so the bars stay at 60/160, and the screen that was pushed earlier is
		// popped.
		if (screenState==1) {
			GameCanvas.stateTick=0;
			stepCounter++;
			if (stepCounter>=6+10+1) {
				screenState=3;
				popState();
			}
		}
	}
	/**
	 * Page 2 shows the levelScreen picture with two lines of table 2 text; every other page shows
	 * one centred string.
	 */
	public static void paintMenu(javax.microedition.lcdui.Graphics g) {
		g.setColor(0xFF000000);
		g.fillRect(0,0,176,220);
		GameCanvas.font.fontStyle=0;
		if (selectedItem==2) {
			if (GameCanvas.levelScreen!=null) {
				GameCanvas.levelScreen.drawFrame(g,0,88,110,0,0,0);
			}
			GameCanvas.font.drawTextAligned(g,GameCanvas.getString(2,selectedItem),176/2,64,33);
			GameCanvas.font.drawTextAligned(g,GameCanvas.getString(2,selectedItem+1),176/2,71*2,33-16);
		} else {
			GameCanvas.font.drawTextAligned(g,GameCanvas.getString(2,selectedItem),176/2,110,33-30);
		}
	}
	
	/**
	 * Each inset is random 0..49, plus 20 per band, plus (i-10)². For example row 0 of band 0 has
	 * at least 100 while row 10 has only the random part, so every band is widest at its middle
	 * row and later bands are narrower.
	 */
	private static void initSliceEdges() {
		int k=0;
		int j;
		for (int f=0;f<8;f++) {
			for (int i=0;i<20;i++) {
				j=Math.abs(i-10);
				sliceEdges[k++]=Math.abs(GameCanvas.random.nextInt()%50)+f*20+j*j;
				sliceEdges[k++]=Math.abs(GameCanvas.random.nextInt()%50)+f*20+j*j;
			}
		}
	}
	/**
	 * Draws rows y=100..119 for each band in order, so narrower later bands paint over wider
	 * earlier ones. xShift*10 pulls both edges outward; a row whose edges cross is skipped, e.g.
	 * inset 100 on both sides with xShift 0 gives left 100 and right 76.
	 */
	private static void drawSlices(int numSlices,int xShift) {
		int k=0;
		for (int f=0;f<numSlices;f++) {
			GameCanvas.screenGraphics.setColor(sliceColors[f]);
			for (int i=0;i<20;i++) {
				int left=sliceEdges[k++];
				int right=sliceEdges[k++];
				left-=(xShift*10);
				right-=(xShift*10);
				right=176-right;
				if (left<right) {
					GameCanvas.screenGraphics.drawLine(left,100+i,right,100+i);
				}
			}
		}		
	}
	/**
	 * Phases 11–14 draw 2, 4, 6 and 8 bands with shifts 14, 10, 6 and 2 (2*(9-2n)), so bands
	 * appear while shrinking. Phases 15–18 draw 2–8 bands again with shifts 2, 4, 6 and 8.
	 */
	public static void updateSliceEffect() {
		if (phase==10||GameCanvas.stateTick==0) {
			GameCanvas.screenGraphics.setColor(0);
			GameCanvas.screenGraphics.fillRect(0,0,176,220);
			GameCanvas.stateTick++;
		}
		if (phase==10) {	
			initSliceEdges();
		}			
		if (phase>=11&&phase<=19) {
			GameCanvas.screenGraphics.setColor(0);
			// Clears the strip y=90..129 before each frame of bands.
			GameCanvas.screenGraphics.fillRect(0,110-20,176,(20+20));
		}
		if (phase>=11&&phase<=14) {			
			int n=(phase-10);
			drawSlices(n+n,2*(9-(n+n)));
		}
		if (phase>=15&&phase<=18) {
			int n=(phase-14);
			drawSlices(n+n,n+n);
		}
		if (phase>=19) {
			if (GameCanvas.menuScreen!=null) {
				GameCanvas.menuScreen.drawFrame(GameCanvas.screenGraphics,0,88,110,0,0,0);
			}
		}
	}
	/**
	 * Keeps one 3-byte record in store "KK": saved level, saved difficulty, hints flag. Saving
	 * overwrites the first record found or adds one. Loading with no record falls back to level 0,
	 * difficulty -1 and hints on. Values go through signed bytes, so difficulty -1 round-trips as
	 * -1.
	 */
	public static void persistSettings(boolean save) {
			RecordEnumeration records=null;			
			RecordStore rs=null;
			int id;
			try {
				boolean shouldCreate=true;
				rs=RecordStore.openRecordStore("KK",shouldCreate);
				records=rs.enumerateRecords  (null,null,false);
				if (save) {
					byte[] data=new byte[3];
					data[0]=(byte)GameCanvas.savedLevel;
					data[1]=(byte)GameCanvas.savedDifficulty;
					data[2]=hintsEnabled?(byte)1:(byte)0; 
					if (records.hasNextElement()) {
						id=records.nextRecordId();
			            rs.setRecord(id,data,0,data.length);
					} else {
						rs.addRecord(data,0,data.length);
					}
				} else {
					if (records.hasNextElement()) {
						id=records.nextRecordId();
						byte[] data=rs.getRecord(id);
						GameCanvas.savedLevel=data[0];
						GameCanvas.savedDifficulty=data[1];
						hintsEnabled=data[2]!=0;
					} else {
						GameCanvas.savedLevel=0;
						GameCanvas.savedDifficulty=-1;
						hintsEnabled=true;
					}
				}
				records.destroy();
				records=null;
			} catch (Exception e) {}
			// The close sits in its own try so it still runs when the block above threw partway.
			try {
				if (rs!=null)
					rs.closeRecordStore();
			} catch (Exception e) {}
		    System.gc();
	}
	/**
	 * Stores the current label for the zoom animation, saves the screen, shows submenu menuId and
	 * starts the arrow zoom at -7.
	 */
	private static void openSubmenu(int menuId) {
		lastItem=activeLayout[cursorIndex]&0xffff;
		pushState();
		setLayout(menuId,1);
		scrollTimer=-7;
	}
	/**
	 * For menu 1 the items are unlocked by progress: with savedLevel 2, items 1..3 are shown and
	 * the rest are hidden. The cursor then moves forward, wrapping to 1, until it rests on a
	 * visible item. If every item is hidden it stays where it was given.
	 */
	public static void setLayout(int menuId,int pos) {

		currentLevelID=menuId;
		cursorIndex=pos;
		activeLayout=menuLayouts[menuId];

		selectableCount=0;
		if (menuId==1) {
			for (int i=1;i<=activeLayout.length-3;i++) {
				if (i<=GameCanvas.savedLevel+1) {
					activeLayout[i]&=~0x20000;
				} else {
					activeLayout[i]|=0x20000;
				}
			}
		}
		for (int i=1;i<=activeLayout.length-3;i++) if ((activeLayout[i]&0x20000)==0) selectableCount++;
		if (selectableCount>0) {
			// This loop ends only because selectableCount > 0 guarantees a visible item.
			while ((activeLayout[cursorIndex]&0x20000)!=0) {
				cursorIndex++;
				if (cursorIndex>activeLayout.length-3) cursorIndex=1;
			}
		}
		slideRemaining=0;
		slideDirection=0;
		scrollTimer=0;
		pendingItem=-1;
		leftX=38;
		rightX=138;
	}
	/**
	 * Per-tick handler for layout menus: main-menu key sequence, background, chrome on stateTick
	 * 1, and then exactly one of three cases: a running GameCanvas transition, the
	 * idle/confirm/zoom label, or a label slide.
	 */
	public static void paintLevel(Graphics g) {
		if (currentLevelID==0) {
			if (GameCanvas.keysPressedNow!=0) {
				// secret key sequence on the main menu
				if ((GameCanvas.keysPressedNow&GameCanvas.tileFlags[GameCanvas.fontStyle])!=0) {
					GameCanvas.fontStyle++;
					if (GameCanvas.fontStyle==GameCanvas.tileFlags.length) {
						GameCanvas.fontStyle=0;
						GameCanvas.rewardPending=true;
						GameCanvas.savedLevel=10;
						GameCanvas.startLevelTransition(4,23);
					}					
				} else {
					GameCanvas.fontStyle=0;
				}
			}	
		}
		if (GameCanvas.splashSprite!=null) {
			if (GameCanvas.stateTick==0) {
				g.setColor(0);
				g.fillRect(0,0,176,220);
				GameCanvas.splashSprite.drawFrame(g,0,88,110,0,0,0);
			
				GameCanvas.stateTick++;
			}
		} else {
			paintTransition(g);
		}
		// Soft keys and arrows are drawn once per full redraw; stateTick then moves on to 2 so
		// they are not repeated.
		if (GameCanvas.stateTick==1) {
			GameCanvas.setScreenClip(0,0,176,220);
			GameCanvas.drawSoftKeys(g,activeLayout[activeLayout.length-2],activeLayout[activeLayout.length-1]);
			if (selectableCount>1||scrollTimer!=0) {
				// The arrow on the side the label slides toward is drawn in style 1.
				GameCanvas.font.fontStyle=(slideDirection>0)?1:0;
				GameCanvas.font.drawText(g,"b",leftX,220-34,10);
				GameCanvas.font.fontStyle=(slideDirection<0)?1:0;
				GameCanvas.font.drawText(g,"a",rightX,220-34,6);
			}
			GameCanvas.stateTick++;
		}
		if (GameCanvas.activeTransition>=0) {
			GameCanvas.drawTransition();
		} else if (slideRemaining==0) {
			// Clips to the label area between the arrows.
			GameCanvas.setScreenClip(leftX+2,184-2-2,rightX-leftX-4,13);
			// Blinks on odd countdown ticks of a confirm, except when the left soft key queued it.
			GameCanvas.font.fontStyle=((scrollTimer&1)==1&&scrollTimer>0&&pendingFlag==0)?1:0;
			// While the zoom is between -7 and -4 the previous label is still shown; from -3 on
			// the new one is.
			if (scrollTimer<-3) {
				GameCanvas.font.drawText(g,itemLabel(lastItem),176/2,220-34,3);
			} else {
				GameCanvas.font.drawText(g,itemLabel(activeLayout[cursorIndex]&0xffff),176/2,220-34,3);
			}
			// Runs when the confirm countdown reaches 1, and also at once whenever pendingItem
			// differs from the item under the cursor, e.g. a queued soft-key action. An idle -1
			// reaches performAction as 0xffff, which matches no case.
			if (scrollTimer==1||pendingItem!=activeLayout[cursorIndex]) {
				performAction(pendingItem);
				pendingItem=-1;
			}
			if (scrollTimer>0) {
				scrollTimer--;
			} else if (scrollTimer>=0) {
				pendingFlag=0;
				handleInput();
			} else {
				GameCanvas.stateTick=0;
				if (scrollTimer<-3) {
					leftX=38+96*(7+scrollTimer)/6;
					rightX=138-96*(7+scrollTimer)/6;
				} else {
					leftX=38+96*(-scrollTimer)/6;
					rightX=138-96*(-scrollTimer)/6;
				}
				scrollTimer++;
				if (scrollTimer==0) {
					leftX=38;
					rightX=138;
				}
			}
		} else {
			// Draws both labels 96 pixels apart. With direction +1 and 6 frames left the new label
			// is at -8 and the old one at 88, and both move 16 pixels per frame.
			g.setColor(0);
			GameCanvas.setScreenClip(176/2-48,184-2-2,96,13);
			g.fillRect(176/2-48,184-2-2,96,13);
			GameCanvas.font.fontStyle=0;
			int textX=176/2-slideDirection*96*slideRemaining/6;
			GameCanvas.font.drawText(g,itemLabel(activeLayout[cursorIndex]&0xffff),textX,220-34,3);
			textX+=(slideDirection)*96;
			GameCanvas.font.drawText(g,itemLabel(lastItem),textX,220-34,3);
			slideRemaining--;
			if (slideRemaining==0) {
				GameCanvas.stateTick=0;
				slideDirection=0;
			}
		}
		
	}
	/**
	 * Draws 16 overlapping lines on one row, each brighter and narrower. With maxHalf 60, band 0
	 * is grey 15 and 120 wide, and band 15 is grey 255 with half-width 4 (60 - (900>>4)), leaving
	 * a bright centre.
	 */
	private static void drawGradientBar(Graphics g,int cx,int cy,int maxHalf) {
		for (int band=0;band<16;band++) {
			int brightness=15+(band<<4);
			g.setColor(brightness,brightness,brightness);
			int half=maxHalf-((band*maxHalf)>>4);
			g.drawLine(cx-half,cy,cx+half-1,cy);
		}
	}
	/**
	 * Centres the visible items on cy: it shifts up by count*8 and places rows 16 pixels apart
	 * from cy-13+16. With 4 items, no title and cy 110, the rows land at 81, 97, 113 and 129.
	 * drawCursor has to repeat the same arithmetic.
	 */
	public static void drawLayoutMenu(Graphics g,int cx,int cy) {
		GameCanvas.setGraphicsClip(g,0,0,176,220);
		cy=cy-(selectableCount<<4>>1);
		if ((activeLayout[0]&0xFFFF)!=39) {
			cy+=10;
			GameCanvas.font.fontStyle=0;
			GameCanvas.font.drawText(g,itemLabel(activeLayout[0]&0xffff),cx,cy-20,17);		
			drawGradientBar(g,88,cy-4,60);
		}
		cy-=13;
		GameCanvas.font.fontStyle=0;
		int row=1;
		for (int i=1;i<=activeLayout.length-3;i++) {
			int item=activeLayout[i];
			if ((item&0x20000)==0) {
				GameCanvas.font.drawText(g,itemLabel(item&0xffff),cx,cy+(row<<4),17);
				row++;
			}
		}
	}
	public static void drawCursor(Graphics g,int cx,int cy) {
		if (selectableCount>0) {
			cy=cy-(selectableCount<<4>>1);
			cy-=13;
			if ((activeLayout[0]&0xFFFF)!=39) cy+=10;
			int row=cursorIndex;
			// Turns cursorIndex into a visible row number by not counting hidden entries before
			// it.
			for (int i=1;i<cursorIndex;i++) if ((activeLayout[i]&0x20000)!=0) row--;
			// The cursor label switches style every 4 ticks.
			GameCanvas.font.fontStyle=((blinkTicks%8)<4)?1:0;
			GameCanvas.font.drawText(g,itemLabel(activeLayout[cursorIndex]&0xffff),cx,cy+(row<<4),17);
			blinkTicks++;
		}
	}
	/**
	 * Items 19 and 21 show their own string when the flag is on and the next id when it is off;
	 * item 2 shows string 2 while savedLevel is 0 and string 0 otherwise.
	 */
	private static String itemLabel(int itemId) {
		if (itemId==19) return GameCanvas.getString(0,vibrateEnabled?itemId:itemId+1);
		if (itemId==21) return GameCanvas.getString(0,hintsEnabled?itemId:itemId+1);
		if (itemId==2) return GameCanvas.getString(0,GameCanvas.savedLevel==0?2:0);
		return GameCanvas.getString(0,itemId);
	}
	/**
	 * Moving the cursor wraps, skips hidden items and starts a 6-frame slide. Soft keys queue
	 * their action with a 3-tick confirm, or act at once when only one item is visible. The select
	 * mask only queues the cursor item when more than one item is visible.
	 */
	public static void handleInput() {
		if (selectableCount>1) {
			if ((GameCanvas.keysPressedNow&0x1414)!=0) {
				GameCanvas.playSound(-2);
				lastItem=activeLayout[cursorIndex]&0xffff;
				// The do-while always moves at least once, so it never settles on the starting
				// entry; it ends because more than one item is visible.
				do { cursorIndex--;if (cursorIndex<=0) cursorIndex=activeLayout.length-3; } while ((activeLayout[cursorIndex]&0x20000)!=0);
				blinkTicks=0;
				GameCanvas.stateTick=0;
				slideRemaining=6;
				slideDirection=1;
			} else if ((GameCanvas.keysPressedNow&0x2940)!=0) {
				GameCanvas.playSound(-2);
				lastItem=activeLayout[cursorIndex]&0xffff;
				do { cursorIndex++;if (cursorIndex>activeLayout.length-3) cursorIndex=1; } while ((activeLayout[cursorIndex]&0x20000)!=0);
				blinkTicks=0;
				GameCanvas.stateTick=0;
				slideRemaining=6;
				slideDirection=-1;
			}
		}
		if ((GameCanvas.keysPressedNow&0x8000)!=0) {
			if (activeLayout[activeLayout.length-2]!=39) {
				GameCanvas.playSound(-2);
				pendingItem=activeLayout[activeLayout.length-2];
				scrollTimer=3;
				pendingFlag=1;
				if (selectableCount==1) {
					performAction(pendingItem);
					return;
				}
			}
		} else if ((GameCanvas.keysPressedNow&0x10000)!=0) {
			if (activeLayout[activeLayout.length-1]!=39) {
				GameCanvas.playSound(-2);
				pendingItem=activeLayout[activeLayout.length-1];
				scrollTimer=3;
				if (selectableCount==1) {
					performAction(pendingItem);
					return;
				}
			}
		} else if ((GameCanvas.keysPressedNow&0x4020)!=0) {
			if (selectableCount>1) {
				GameCanvas.playSound(-2);
				pendingItem=activeLayout[cursorIndex];
				scrollTimer=3;
			}
		}
	}
	/**
	 * Dispatches on the low 16 bits of an item id. Some cases forward to others: 1 to
	 * 8+savedDifficulty, 2 to 8 when there is no progress, 35 to 23 in state 9, and 36 to the item
	 * under the cursor.
	 */
	public static void performAction(int itemId) {
		int itemType=itemId&0xffff;
		switch (itemType) {
		case 1:
			performAction(8+GameCanvas.savedDifficulty);
			return;
		case 2:
			if (GameCanvas.savedLevel==0) {
				performAction(8);
				return;
			} else {
				openSubmenu(1);
			}
			return;
		case 3:
			openSubmenu(2);
			return;
		case 4:
			pushState();
			GameCanvas.gameState=12;
			return;
		case 5:
			openMenu(25,5);
			break;
		case 6:
			openMenu(30,9);
			break;
		case 7:
			openSubmenu(4);
			return;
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
			// Items 8–18 map to reachedLevel 0–10, e.g. item 11 gives 3. The screen is pushed
			// first so it can be popped later.
			GameCanvas.reachedLevel=itemType-8;
			GameCanvas.selectedSlot=-1;
			GameCanvas.gameState=6;
			GameCanvas.transitionStep=0;
			GameCanvas.stateTick=0;
			GameCanvas.inputLocked=true;
			return;
		case 19:
			// Switching it off stops sounds; switching it on replays sound 0 only in state 5.
			vibrateEnabled=!vibrateEnabled;
			if (!vibrateEnabled) { 
				GameCanvas.stopSounds();
			} else {
				if (GameCanvas.gameState==5) {
					GameCanvas.playSound(0);
				}
			}
			GameCanvas.stateTick=0;
			return;
		case 21:
			hintsEnabled=!hintsEnabled;
			// Written to the record store at once; flag 19 is not part of the stored record.
			persistSettings(true);
			GameCanvas.stateTick=0;
			if (!hintsEnabled) {
				GameCanvas.clearCursor();
			}
			return;
		case 23:
			// Leaves the state-9 layout that updateScene pushed; dirtyFlags -1 forces every region
			// to redraw.
			GameCanvas.resetInput(2);
			popState();
			GameCanvas.dirtyFlags=-1;
			return;
		case 24:
			popState();
			GameCanvas.switchState(11);
			return;
		case 25:
			openSubmenu(6);
			return;
		case 27:
			GameCanvas.gameState=0;
			return;
		case 35:
			if (GameCanvas.gameState==9) {
				performAction(23);
				return;
			}
			// falls through
		case 28:
		case 31:		
			// Goes back one screen and starts the arrow zoom with the label being left.
			lastItem=activeLayout[cursorIndex]&0xffff;
			popState();
			GameCanvas.stateTick=-1;
			scrollTimer=-7;
			return;
		case 33:
		case 34:
			// 33 sets the flag and 34 clears it, and both then restart like 30.
			vibrateEnabled=itemType==33;
			// falls through
		case 30:
			restartGame();
			return;
		case 36:
			if (selectableCount>0) {
				performAction(activeLayout[cursorIndex]);
			}
			return;
		}
	}
	/**
	 * gameState is set to 5 before pushState, so the entry pushed for layout 0 returns to state 5
	 * once the state-6 screen shown afterwards is popped.
	 */
	public static void restartGame() {
		// back to main menu
		GameCanvas.resetInput(10);
		clearStateStack();		
		GameCanvas.gameState=5;
		
		updateLockFlag();
		setLayout(0,1);
		pushState();
		
		GameCanvas.gameState=6;
		GameCanvas.transitionStep=0;
		GameCanvas.stateTick=0;
		GameCanvas.inputLocked=false;
	}
	/**
	 * Main-menu item 1 is hidden while savedDifficulty is negative, which is the value
	 * persistSettings loads when no record exists.
	 */
	private static void updateLockFlag() {
		if (GameCanvas.savedDifficulty<0) {
			menuLayouts[0][1]|=0x20000;
		} else {
			menuLayouts[0][1]&=~0x20000;
		}
	}
	public static void pushState() {
		stateDepth++;
		savedStates[stateDepth]=GameCanvas.gameState;
		savedLayoutIds[stateDepth]=currentLevelID;
		savedCursors[stateDepth]=cursorIndex;
		// The new screen starts on its first entry; setLayout moves it on if that entry is hidden.
		cursorIndex=1;
		GameCanvas.stateTick=0;
	}
	private static void popState() {
		GameCanvas.gameState=savedStates[stateDepth];
		// Restores through setLayout, so hide bits and selectableCount are recomputed and the
		// cursor lands on a visible item.
		setLayout(savedLayoutIds[stateDepth],savedCursors[stateDepth]);
		stateDepth--;
		GameCanvas.stateTick=0;
	}
	public static void clearStateStack() {
		stateDepth=-1;GameCanvas.stateTick=0;		
	}
	public static boolean needsReload;
	public static int transitionPhaseTimer;
	
	public static byte[] scriptData;
	public static Actor[] spriteSlots;
	/**
	 * reload makes the section loop with the banner already open (timer 0). Otherwise it plays
	 * once with timer 25, so updateScene waits about 7 frames while drawBanner counts it below 12.
	 * Section 1 starts at 11 and runs its first tick immediately.
	 */
	public static void startScript(int section,boolean reload) {
		needsReload=true;
		if (reload) {
			loopScript=true;
			transitionPhaseTimer=0;
		} else {
			loopScript=false;
			transitionPhaseTimer=25;
		}
		GameCanvas.sceneTicks=0;
		GameCanvas.sceneFrame=0;
		GameCanvas.sceneStep=0;
		GameCanvas.sceneMark=-1;
		seekScriptSection(section);
		GameCanvas.dirtyFlags=-1;		
		if (section==1) {			
			transitionPhaseTimer=11;
			updateScene();
		}
	}
	public static boolean loopScript;
	/**
	 * Byte 0 is skipped; after it come sections, each starting with a 16-bit length. A positive
	 * length is followed by a 16-bit alt offset and then that many bytes; any other length takes
	 * just its 2 bytes. Example: a length of 10 at offset 1 puts the body at 5–14 and the next
	 * header at 15.
	 */
	public static void seekScriptSection(int target) {
		sectionIndex=0;
		scriptStart=1;
		scriptEnd=GameCanvas.readShort(scriptData,scriptStart);
		while (sectionIndex<target) {
			sectionIndex++;
			if (scriptEnd>0) {
				scriptStart+=4+scriptEnd;
			} else {
				scriptStart+=2;
			}
			scriptEnd=GameCanvas.readShort(scriptData,scriptStart);
		}
		scriptStart+=2;
		if (scriptEnd>0) {
			altScriptStart=GameCanvas.readShort(scriptData,scriptStart);
			scriptStart+=2;
			// The alt offset is relative to the body start; a negative one is kept as a marker.
			if (altScriptStart>=0) altScriptStart+=scriptStart;
		}
		scriptEnd+=scriptStart;
		scriptPointer=scriptStart;
		opsExecuted=0;
		waitTicks=0;
		// Clearing the low 8 bits snaps the eased camera to whole pixels.
		cameraX=GameCanvas.cameraX&0xFFFFFF00;
		cameraY=GameCanvas.cameraY&0xFFFFFF00;
		targetX=0;
		targetY=0;
		easeFrames=0;
		hintIndex=-1;	// -1 means no hint is shown
		fadeAlpha=255;
		// A fresh slot table each time, indexed by the unsigned byte ids in the script (0..255).
		spriteSlots=new Actor[256];
	}
	/**
	 * needsReload makes the restore run once per startScript: control returns to the player,
	 * pooled actors are released and the camera jumps to its game target.
	 */
	public static void endScript() {
		if (needsReload) {
			needsReload=false;
			loopScript=false;
			GameCanvas.dirtyFlags|=0xffff0000;
			// The player is reset unless it is in state 13 and is not the companion.
			if (GameCanvas.player!=null&&(GameCanvas.player==Actor.companion||GameCanvas.player.state!=13)) {
				GameCanvas.player.flags&=~0xc00;
				GameCanvas.player.state=4;
				GameCanvas.player.auxValue=0;
				GameCanvas.updateCamera();
				GameCanvas.resetInput(5);
			}			
			spriteSlots=null;		
			Actor.releasePool();
			GameCanvas.cameraX=GameCanvas.targetCameraX;
			GameCanvas.cameraY=GameCanvas.targetCameraY;			
			GameCanvas.focusSprite=-1;
			GameCanvas.focusTarget=-1;
			GameCanvas.shakeAmount=0;
		}
	}
	public static boolean isScriptDone() {
		if (scriptPointer==scriptEnd&&waitTicks==0) {
			return true;		
		}
		return false;
	}
	public static int opsExecuted;
	public static int waitTicks;
	public static int cameraX;
	public static int cameraY;
	public static int targetX;
	public static int targetY;
	public static int easeFrames;
	public static int fadeAlpha;
	/**
	 * Nothing runs until the banner timer drops below 12. Skip and pause input is only checked for
	 * non-looping scripts once the first opcode has been read. The hint countdown runs only while
	 * the timer is 0.
	 */
	public static void updateScene() {
		if (transitionPhaseTimer>=12) {
			return;
		}
		if (transitionPhaseTimer==0&&countdown>0) {
			countdown--;
			if (countdown==0) {
				hintIndex=-1;
				GameCanvas.dirtyFlags|=2;
			}
		}
		if (!loopScript&&scriptPointer>scriptStart) {
			if ((GameCanvas.heldKeys&0x4020)!=0) {
				// skip ahead to the alternative start, or end the script
				if (altScriptStart<0) {
					endScript();
					return;
				} else if (scriptPointer<=altScriptStart) {
					scriptPointer=altScriptStart;
					waitTicks=0;
				}
			} else if ((GameCanvas.keysPressedNow&0x10000)!=0) {
					GameCanvas.playSound(-2);
				pushState();
				GameCanvas.gameState=9;
				setLayout(3,1);
				GameCanvas.stateTick=-1;
				return;
			}
		}
		if (easeFrames>0) {
				// Each frame covers 1/easeFrames of the remaining distance and lands exactly on
				// the target: from 0 toward 300 in 3 frames gives 100, 200, 300.
				cameraX=((easeFrames-1)*cameraX+targetX)/easeFrames;
				cameraY=((easeFrames-1)*cameraY+targetY)/easeFrames;
			easeFrames--;
		}
		for (int i=0;i<GameCanvas.spriteCount;i++) {
				// Map sprites with bit 0x800000 and visibility flag 2 keep updating during the
				// scene.
				if ((GameCanvas.sprites[i].typeId&0x800000)!=0&&GameCanvas.sprites[i].hasVisibilityFlag(2)) GameCanvas.sprites[i].update();
			}
		
		for (int i=0;i<256;i++) {
			Actor actor=spriteSlots[i];
			if (actor!=null) {	
				// Script-spawned actors (opcode 21 sets 0x8000000) that are not frozen (frameTick
				// >= 0) take a step each time their animation finishes, and the step is then
				// cleared.
				if ((actor.flags&0x8000000)!=0) {
					if (actor.frameTick>=0) {
						if (actor.isAnimationDone()) {
							actor.move();
							actor.stepX=0;
							actor.stepY=0;
						}
					}
				}
				actor.animate();
				// Bit 0x20000000 holds an actor out of physics and update while it still animates.
				if ((actor.flags&0x20000000)==0) {
					if (actor.hasVisibilityFlag(2)&&actor!=GameCanvas.player&&actor!=Actor.partner) {
						actor.applyPhysics();
					} else if (actor.typeId==557090) {
						actor.applyPhysics();
					}
					actor.update();
				}
			}
		}				
		runScript();
	}
	/**
	 * Executes opcodes until a wait or the section end. The call that reads a wait of 5 uses one
	 * tick of it, so execution resumes on the sixth call. An opcode with no case consumes only its
	 * own byte.
	 */
	public static void runScript() {
		while (true) {
			if (waitTicks>0) {
				waitTicks--;
				return;
			}
			if (scriptPointer>=scriptEnd) {
				// A looping section rewinds instead of ending the script.
				if (loopScript) {
					scriptPointer=scriptStart;
					opsExecuted=0;
					waitTicks=0;
					return;
				}
				endScript();
				return;
			}
			byte opcode=scriptData[scriptPointer++];
			opsExecuted++;
			switch (opcode) {
			// Operands: x (2 bytes), y (2 bytes), frames (1 byte). The target is stored negated in
			// fixed point; frames 0 jumps there at once.
			case 11: {
				int targetX=GameCanvas.readShort(scriptData,scriptPointer);
				scriptPointer+=2;
				int targetY=GameCanvas.readShort(scriptData,scriptPointer);
				scriptPointer+=2;
				int frames=scriptData[scriptPointer++]&0xFF;
				Behavior.targetX=-(targetX<<8);
				Behavior.targetY=-(targetY<<8);
				if (frames==0) {
					cameraX=Behavior.targetX;
					cameraY=Behavior.targetY;
				}
				easeFrames=frames;
				break;
			}
			// Operands take 8 bytes: slot, skipped byte, type, x, y, skipped byte. Type 6 uses a
			// different constructor; every other type starts in state -1.
			case 21: {
				int id=scriptData[scriptPointer++]&0xFF;
				scriptPointer++;	// skip one byte
				int typeId=scriptData[scriptPointer++]&0xFF;
				int posX=GameCanvas.readShort(scriptData,scriptPointer);
				scriptPointer+=2;
				int posY=GameCanvas.readShort(scriptData,scriptPointer);
				scriptPointer+=2;
				scriptPointer++;	// skip one byte
				if (typeId==6) {
					spriteSlots[id]=new Actor(26,typeId,posX,posY,null);
				} else {
					spriteSlots[id]=new Actor(typeId,posX,posY,4);
					spriteSlots[id].state=-1;
				}
				spriteSlots[id].flags|=0x8000000;
				break;
			}
			case 22: {
				int id=scriptData[scriptPointer++]&0xFF;
				spriteSlots[id]=null;
				break;
			}
			// 0xFF reads as -1. Two -1 values let the animation run again; otherwise the animation
			// and frame are pinned and frameTick -1 freezes them, which also stops the step in
			// updateScene.
			case 25: {
				int id=scriptData[scriptPointer++]&0xFF;
				int anim=scriptData[scriptPointer++]&0xFF;
				if (anim==0xFF) anim=-1;
				int frame=scriptData[scriptPointer++]&0xFF;
				if (frame==0xFF) frame=-1;
				if (anim<0&&frame<0) {
					spriteSlots[id].frameTick=0;
				} else {
					spriteSlots[id].animation=anim;
					spriteSlots[id].frame=frame;
					spriteSlots[id].frameTick=-1;
				}
				break;
			}
			// Slot, animation, then one unused byte.
			case 27: {
				int id=scriptData[scriptPointer++]&0xFF;
				int anim=scriptData[scriptPointer++]&0xFF;
				scriptPointer++;	// skip one byte
				spriteSlots[id].setAnimation(anim);
				break;
			}
			case 29: {
				int id=scriptData[scriptPointer++]&0xFF;
				spriteSlots[id].move();
				break;
			}
			// Opcodes 23 and 24 set or clear a 32-bit flag mask on the slot.
			case 23: {
				int id=scriptData[scriptPointer++]&0xFF;
				int flag=GameCanvas.readInt(scriptData,scriptPointer);
				scriptPointer+=4;
				spriteSlots[id].flags|=flag;
				break;
			}
			case 24: {
				int id=scriptData[scriptPointer++]&0xFF;
				int flag=GameCanvas.readInt(scriptData,scriptPointer);
				scriptPointer+=4;
				spriteSlots[id].flags&=~flag;
				break;
			}
			case 26: {
				int id=scriptData[scriptPointer++]&0xFF;
				int anim=scriptData[scriptPointer++]&0xFF;
				spriteSlots[id].setAnimation(anim);
				break;
			}
			case 30: {
				int id=scriptData[scriptPointer++]&0xFF;
				int posX=GameCanvas.readShort(scriptData,scriptPointer);
				scriptPointer+=2;
				int posY=GameCanvas.readShort(scriptData,scriptPointer);
				scriptPointer+=2;
				spriteSlots[id].posX=posX<<8;
				spriteSlots[id].posY=posY<<8;
				break;
			}
			// Type 20 stores the two coordinates in params[0..1] and creates the array if it is
			// missing; other types write params[1] and params[2] of the existing array.
			case 31: {
				int id=scriptData[scriptPointer++]&0xFF;
				int xl=GameCanvas.readShort(scriptData,scriptPointer);
				scriptPointer+=2;
				int xr=GameCanvas.readShort(scriptData,scriptPointer);
				scriptPointer+=2;
				if (spriteSlots[id].typeId==20) {
					if (spriteSlots[id].params==null) {
						spriteSlots[id].params=new int[2];
					}
					spriteSlots[id].params[0]=xl<<8;
					spriteSlots[id].params[1]=xr<<8;
				} else {
					spriteSlots[id].params[1]=xl<<8;
					spriteSlots[id].params[2]=xr<<8;
				}					
				break;
			}
			case 33: {
				int id=scriptData[scriptPointer++]&0xFF;
				int state=scriptData[scriptPointer++]&0xFF;
				spriteSlots[id].auxValue=state;
				break;
			}
			// Binds a slot to an existing map sprite found by type instead of creating one.
			case 34: {
				int spawnIdx=scriptData[scriptPointer++]&0xFF;
				int spawnType=scriptData[scriptPointer++]&0xFF;
				spriteSlots[spawnIdx]=GameCanvas.findSpriteByType(spawnType);
				break;
			}
			case 42:
				waitTicks=scriptData[scriptPointer++]&0xFF;	
				break;
			case 43: {
				// Passes a command byte and an argument byte on to GameCanvas.
				int command=scriptData[scriptPointer++]&0xFF;
				int argument=scriptData[scriptPointer++]&0xFF;
				GameCanvas.applyScriptCommand(command,argument);
				break;
			}
			} 
		}
	}
	public static void drawScene() {
		// Paints map sprites first and then the slots in index order; an exception drops the
		// remaining sprites for that frame only.
		if (transitionPhaseTimer<12) {
			try {
				for (int i=0;i<GameCanvas.spriteCount;i++) {
					if ((GameCanvas.sprites[i].typeId&0x800000)!=0&&GameCanvas.sprites[i].hasVisibilityFlag(2)) GameCanvas.sprites[i].paint(GameCanvas.screenGraphics);
				}
				for (int i=0;i<256;i++) {
					Actor actor=spriteSlots[i];
					if (actor!=null&&actor.hasVisibilityFlag(2)) actor.paint(GameCanvas.screenGraphics);
				}
			} catch (Exception e) {
			}
		}
	}

	// hint
	public static int hintIndex;
	/**
	 * Frames the current hint stays up; reaching 0 hides it and marks the bottom panel (bit 2) for
	 * redraw.
	 */
	public static int countdown;
	/**
	 * While fadeAlpha is below 255 it is used as the frame index of a framed portrait, and the
	 * text is drawn to its right; at 255 the text is centred.
	 */
	private static void drawHint(Graphics g) { 
		if (GameCanvas.gameState==9) {
			return;
		}
		if (hintIndex==-1) return;
		GameCanvas.font.fontStyle=0;
		if (fadeAlpha<255) {
			g.setColor(0xFF84C300);
			g.drawRect(11,158,25,31);
			GameCanvas.hudSprites[27].drawFrame(g,fadeAlpha,12,159,0,0,0);
			GameCanvas.font.drawTextAligned(g,GameCanvas.getString(3,hintIndex),48,220-46,6);
		} else {	
			GameCanvas.font.drawTextAligned(g,GameCanvas.getString(3,hintIndex),176/2,220-46,3);
		}
	}
	public static int panelTop;

	/**
	 * The timer drops by 2 per call except in state 9. From 25 the bars grow 10 pixels per call,
	 * reaching 110 each (the full 220) at timer 13; below 12 the height is (timer+2)*10, shrinking
	 * back until the rest sizes 16 and 92 take over. Timer 1 forces a last redraw and ends at 0.
	 */
	public static void drawBanner(Graphics g) {
		GameCanvas.setScreenClip(0,0,176,220);	
		int topBandHeight=16;
		int bottomBandHeight=92;
		if (transitionPhaseTimer>1) {
			// the bands stay where they are while paused
			if (GameCanvas.gameState!=9) {
				transitionPhaseTimer-=2;
			}
			int bandHeight;
			if (transitionPhaseTimer>=12) {
				bandHeight=24-transitionPhaseTimer;
			} else {
				bandHeight=(transitionPhaseTimer+2);
			}
			bandHeight*=10;
			if (bandHeight>110) bandHeight=110;
			if (transitionPhaseTimer>=12) {
				topBandHeight=bandHeight;
				bottomBandHeight=bandHeight;
			} else {
				if (bandHeight>16) topBandHeight=bandHeight;
				if (bandHeight>92) bottomBandHeight=bandHeight;
			}
			// Dirty bits 0–3 are set every animated frame so both bars repaint.
			GameCanvas.dirtyFlags|=0xf;
		} else if (transitionPhaseTimer==1) {
			GameCanvas.dirtyFlags|=0xf;
			transitionPhaseTimer=0;
		}
		
		if ((GameCanvas.dirtyFlags&(0x1))!=0) {
			GameCanvas.dirtyFlags&=~(0x1);
			g.setColor(0xFF000000);
			g.fillRect(0,0,176,topBandHeight);
			g.setColor(0xFF84C300);
			g.drawLine(0,topBandHeight-1,175,topBandHeight-1);
			// The title is drawn only once the animation has finished.
			if (transitionPhaseTimer==0) {
				GameCanvas.font.fontStyle=0;
				GameCanvas.font.drawText(g,GameCanvas.getString(1,21),176/2,2,17);
			}		
		}
		if ((GameCanvas.dirtyFlags&(0x2))!=0) {
			GameCanvas.dirtyFlags&=~(0x2);
			g.setColor(0xFF000000);
			g.fillRect(0,220-bottomBandHeight,176,bottomBandHeight);
			g.setColor(0xFF84C300);
			g.drawLine(0,220-bottomBandHeight,175,220-bottomBandHeight);
			panelTop=220-bottomBandHeight;
			// hint
			drawHint(g);
			GameCanvas.drawSoftKeys(g,39,36);
		}
	}
	/**
	 * Returns 0..99.
	 */
	private static final int randomPercent() {
		return Math.abs(GameCanvas.random.nextInt())%100;
	}
	/**
	 * Fires only while the player stands inside the actor's bounds and the reload timer has run
	 * out. Shot strength is params[4] plus up to 99% of params[5] (10 and 20 with a roll of 50
	 * give 20); the last shot also carries params[7..8]. Health counts shots, and 0 health stops
	 * firing through state 0.
	 */
	public static void tryFire(Actor actor) {
		if (actor.state!=0) {
			int[] bounds=actor.computeBounds();
			if (Actor.containsPoint(Actor.player.posX,Actor.player.posY,bounds)) {
				if (actor.timer<=0) {
					int strength=actor.params[4]+randomPercent()*actor.params[5]/100;
					int left=(randomPercent()&1);
					int[] vars={0,left,strength,-1,0,};
					if (actor.health==1) {
						vars[3]=actor.params[7];
						vars[4]=actor.params[8];
					}
					actor.child=new Actor(557090,9,0,0,vars);
					actor.child.timer=15;
					actor.health--;
					actor.timer=actor.params[2]+randomPercent()*actor.params[3]/100;
					if (actor.health<=0) {
						actor.state=0;
					}
				}
			}
		}
	}
	/**
	 * Same end state as leaving view in updateEnemy, plus a type-5 copy spawned at the actor.
	 */
	public static void markDead(Actor actor) {
		actor.state=3;
		actor.timer=10;
		actor.flags|=0x800000;
		Actor.spawnCopyOf(5,actor);
	}
	/**
	 * State 0 waits hidden (bit 0x80000000) until its timer reaches 0, then enters at the screen
	 * edge. States 1 and 2 alternate on 6- and 7-tick timers while walking 5 pixels (1280) per
	 * tick, and state 2 fires on its second frame. Leaving view leads to state 3, which issues a
	 * script command once and then removes the actor.
	 */
	public static void updateEnemy(Actor actor) {
		switch (actor.state) {
		case 0:
			actor.flags|=0x80000000;
			if (actor.timer==0) {
				actor.flags&=0x7fffffff;
				actor.posX=-GameCanvas.cameraX;
				if (actor.params[0]==0) {
					// 45056 is 176<<8, the screen width used by the drawing code, so params[0] ==
					// 0 enters at the right edge and walks left.
					actor.posX+=45056;
				}
				actor.flags|=actor.params[0];
				actor.posY=actor.params[3];
				actor.state=1;
				actor.timer=6;
			}
			break;
		case 1:
			if (!actor.hasVisibilityFlag(1)) {
				actor.state=3;
				actor.timer=10;
				actor.flags|=0x800000;
				return;
			}
			actor.setAnimation(0);
			if (actor.params[0]==0) {
				actor.posX-=1280;
			} else {
				actor.posX+=1280;
			}
			if (actor.timer<0) {
				actor.state=2;
				actor.timer=7;
			}
			break;
		case 2:
			actor.setAnimation(1);
			if (actor.params[0]==0) {
				actor.posX-=1280;
			} else {
				actor.posX+=1280;
			}
			if (actor.timer<0) {
				actor.state=1;
				actor.timer=6;
			}
			if (actor.frame==1&&actor.frameTick==0) {
				int x=(actor.posX>>8)+((actor.flags&1)==0?-5:5);
				int y=actor.posY>>8;
				int[] params={x,y,Actor.sinScaled(0),0,0,0,3,0,};
				new Actor(40,14,x,y,params).flags|=actor.flags&1;
			}
			break;
		case 3:
			if (actor.timer<=0&&actor.params[4]>0&&Actor.player2.health>0) {
				GameCanvas.applyScriptCommand(actor.params[4],actor.params[5]);
				GameCanvas.pendingCue=2;
				// Marking params[4] as -1 keeps the command from being issued twice.
				actor.params[4]=-1;
			}
		
			if (actor.params[4]==-1) {
				GameCanvas.removeActor(actor);
			}

			break;
		case 4:
			actor.setAnimation(0);
			actor.posX+=actor.params[1];
			actor.posY+=actor.params[2];
			break;
		}
	}
	/**
	 * Creates the bar once, 9 pixels above the actor; later calls keep the existing child.
	 */
	public static void ensureHealthBar(Actor actor) {
		if (actor.child==null) {
			int[] params={11,-1,-1,0,0,9,};
			actor.child=new Actor(8388618,-1,actor.posX>>8,(actor.posY>>8)-9,params);
		}
	}
	/**
	 * Skips everything when actor.runState() returns true.
	 */
	public final void updateHunter(Actor actor) {
		if (actor.runState()) {
			return;
		}
		switch (actor.state) {
		case 4:
			actor.setAnimation(2);
			break;
		case 5:
			actor.setAnimation(3);
			if (actor.health<=0) {
				Actor.releaseChain(actor.child);
				actor.child=null;
				// On death the child chain is released and the actor moves to state 3 with timer
				// -1.
				actor.params[12]=31;
				actor.state=3;
				actor.timer=-1;
			} else {
				ensureHealthBar(actor);
			}
			break;
		case 6:
			actor.setAnimation(7);
			break;
		case 7:
			actor.setAnimation(actor.params[15]);
			// On the first tick of frame 6, and only once, it damages the first intact type-524334
			// platform within 8 pixels vertically and 128 horizontally that the player faces.
			// params[14] records the hit and decides whether the actor later returns to state 5 or
			// removes itself.
			if (actor.params[14]==0&&actor.frame==6&&actor.frameTick==0) {
				int x=Actor.player.posX;
				int y=Actor.player.posY;
				for (int i=0;i<GameCanvas.platformCount;i++) {
					Actor p=GameCanvas.platformSprites[i];
					if (p.typeId==524334&&(p.flags&0x800000)==0) {
						if (Math.abs(y-p.posY)<=256*8&&Math.abs(x-p.posX)<=256*128&&Actor.player.isFacing(p)) {
							p.takeDamage(1000,13);
							actor.params[14]=1;
							break;
						}
					}
				}
			}
			if (actor.isAnimationDone()) {
				if (actor.params[14]==0) {
					actor.state=5;
					ensureHealthBar(actor);
				} else {
					GameCanvas.removeActor(actor);
				}
			}
			break;
		}
	}

	public static void markAlert(Actor actor) {
			// Health 13 is left as it is.
			if (actor.health!=13) {
				actor.health=1;
			}
	}

	/**
	 * When the player is within 48 pixels vertically and closer than distance horizontally, the
	 * player is pushed out to exactly distance on the side they were already on.
	 */
	private static void clampPlayerX(Actor actor,int distance) {
		if (Math.abs(Actor.player.posY-actor.posY)<=256*48&&Math.abs(Actor.player.posX-actor.posX)<distance) {
			if (Actor.player.posX<actor.posX) {
				Actor.player.posX=actor.posX-distance;
			} else {
				Actor.player.posX=actor.posX+distance;
			}
		}
	}

	/**
	 * params is reused, with params[3] changed between the three children placed at (-8,-15), (+8,-15)
	 * and (+1,-22) pixels.
	 */
	public static void spawnDebris(Actor actor) {
		int[] params={11,-1,-1,0,0,1,};
		actor.appendTo(new Actor(8388618,-1,(actor.posX>>8)-8,(actor.posY>>8)-15,params));
		params[3]=4;
		actor.appendTo(new Actor(8388618,-1,(actor.posX>>8)+8,(actor.posY>>8)-15,params));
		params[3]=3;
		actor.appendTo(new Actor(8388618,-1,(actor.posX>>8)+1,(actor.posY>>8)-22,params));
	}
	public final void updateGuard(Actor actor) {
		switch (actor.state) {
		case 0:
			actor.setAnimation(24);
			// Holds the player 48 pixels away while idle.
			clampPlayerX(actor,256*48);
			break;
		case 1:
			actor.setAnimation(25);
			// Spawns two type-8 effects 16 pixels to either side on the first tick of the last
			// frame; when the animation ends the actor moves to state 2.
			if (actor.frame==actor.sprite.getFrameCount(actor.animation)-1&&actor.frameTick==0) {
				Actor.spawnAt(actor.posX-256*16,actor.posY-256*6,8);
				Actor.spawnAt(actor.posX+256*16,actor.posY-256*6,8);
			}
			if (actor.isAnimationDone()) {
				actor.state=2;
			}
			break;
		case 2:
			actor.setAnimation(32);
			break;
		}
	}

	public static void handleEvent(Actor actor,int type) {
		if (type==13) {
			actor.health=0;
			Actor.spawnAt(actor.posX,actor.posY-16*256,5);
			Actor.releaseChain(actor.child);
			actor.child=null;
			actor.state=1;
		}
	}

	/**
	 * == binds before ^, so the test is facingRight ^ ((flags&1)==0). With bit 0 clear, true
	 * checks room toward params[14] and false checks toward params[15]; with bit 0 set the two are
	 * swapped.
	 */
	private static boolean isClear(Actor actor,int distance,boolean facingRight) {
		if (facingRight^(actor.flags&1)==0) {
			if (actor.params[15]-actor.posX>=distance) {
				return true;
			}
		} else if (actor.posX-actor.params[14]>=distance) {
			return true;
		}
		return false;
	}

	private static boolean canSeePlayer(Actor actor,int maxDistance,boolean inFront) {
		if (Actor.player.health<=0) {
			return false;
		}
		if (Math.abs(Actor.player.posY-actor.posY)>256*32) {
			return false;
		}
		if (Math.abs(Actor.player.posX-actor.posX)>maxDistance) {
			return false;
		}
		// inFront true requires the actor to face the player; false requires it to face away.
		return (!inFront^actor.isFacing(Actor.player));
	}

	/**
	 * The hold distance is 48–63 pixels, or 72–95 when the player faces the actor. A close, facing
	 * player triggers a dodge stored in params[16] (1 or 2, with 2 only when there is room) that
	 * maps to state 8 or 5. A far player leads to state 5, or 4 when blocked. In between the actor
	 * holds in state 6, then fires in state 7.
	 */
	private void updateApproach(Actor actor) {
		boolean front=Actor.player.isFacing(actor);
		int distance=Math.abs(Actor.player.posX-actor.posX);
		int slack=256*48+256*16*randomPercent()/100;
		if (front) {
			slack=256*72+256*24*randomPercent()/100;
		}
		if (canSeePlayer(actor,256*192,true)) {
			if (distance<=256*56&&front) {
				if (actor.params[16]==0) {
					actor.params[16]=(randomPercent()<50)?1:2;
					if (actor.params[16]==2) {
						if (!isClear(actor,256*48+distance,true)) {
							actor.params[16]=1;
						}
					}
				}
				if (actor.params[16]==1) {
					if (isClear(actor,256*16,false)) {
						actor.state=8;
					} else {
						actor.params[16]=0;
					}
				} else {
					if (isClear(actor,256*16,true)) {
						actor.state=5;
					} else {
						actor.params[16]=0;
					}
				}
			} else if (distance>slack) {
				actor.params[16]=0;
				if (isClear(actor,256*16,true)) {
					actor.state=5;
				} else {
					actor.state=4;
				}
			} else {
				actor.params[16]=0;
				if (actor.state!=6) {
					actor.state=6;
					actor.timer=4;
				} else if (actor.timer<0&&Actor.player.child==null) {
					// The next shot waits while the player already has a child.
					actor.state=7;
				}
			}
		} else if (actor.params[16]==2) {
			// A dodge-through ends by turning around once the player is 16 pixels away.
			if (distance>=256*16) {
				actor.flags^=1;
				actor.initAt(29,4,0);
				actor.params[16]=0;
			}
		} else {
			actor.state=4;
		}
	}

	/**
	 * Projectile starts 16 pixels ahead in the facing given by flag bit 0 and 15 pixels up, and
	 * copies that bit.
	 */
	private static void spawnMuzzle(Actor actor) {
		int x=(actor.posX>>8)+((actor.flags&1)!=0?16:-16);
		int y=(actor.posY>>8)-15;
		int[] params={x,y,Actor.sinScaled(0),0,0,0,5,0,};
		new Actor(40,14,x,y,params).flags|=actor.flags&1;
	}

	private static void alertNearby(Actor actor) {
		if (actor.health>0) {
			// Deals 10 damage of type 14 to this actor when the player is within 20 pixels
			// horizontally and 32 vertically and plays animation 1 or 12.
			if (Math.abs(actor.posY-Actor.player.posY)<256*32&&Math.abs(actor.posX-Actor.player.posX)<20*256) {
				if (Actor.player.animation==1||Actor.player.animation==12) {
					actor.takeDamage(10,14);
				}
			}
		}
	}

	public final void updateChaser(Actor actor) {
		if (actor.runState()) {
			return;
		}
		alertNearby(actor);
		switch (actor.state) {
		case 4:
			// In state 4 an actor that sees the player behind it turns around before anything
			// else.
			if (canSeePlayer(actor,256*192,false)) {
				actor.flags^=1;
				actor.initAt(29,4,0);
			} else {
				actor.setAnimation(26);
				updateApproach(actor);
			}
			break;
		case 5:
			actor.setAnimation(27);
			updateApproach(actor);
			break;
		case 6:
			actor.setAnimation(26);
			updateApproach(actor);
			break;
		case 7:
			actor.setAnimation(28);
			if (actor.isAnimationDone()) {
				// Fires when the animation ends and then re-evaluates.
				spawnMuzzle(actor);
				updateApproach(actor);
			}
			break;
		case 10:
			actor.setAnimation(33);
			if (actor.timer<0) {
				actor.setAnimation(26);
				updateApproach(actor);
			}
			break;
		case 8:
			actor.setAnimation(33);
			updateApproach(actor);
			break;
		}
	}

	public final void scanTarget(Actor actor,boolean close) {
		// The roll is 0..99 and passes when it is <= params[17], so 0 gives a 1% chance and 99
		// always passes.
		if (randomPercent()<=actor.params[17]) { // scan chance
			if (close) {
				if (actor.isFacing(Actor.player)) {
					if (isClear(actor,256*32,false)) {
						actor.state=10;
						actor.timer=4;
					}
				} else if (isClear(actor,256*32,true)) {
					actor.flags^=1;
					actor.initAt(29,4,0);
				}
			} else {
				int distance=Math.abs(Actor.player.posX-actor.posX);
				if (distance<256*52&&isClear(actor,256*48+distance,true)) {
					actor.params[16]=2;
					updateApproach(actor);
				} else if (isClear(actor,256*64,false)) {
					actor.state=10;
					actor.timer=8;
				} else if (isClear(actor,256*32,false)) {
					actor.state=10;
					actor.timer=4;
				}
			}
		}
	}

	/**
	 * Type 14 spawns an effect 4 pixels up and starts motion 31; any other type leaves health 1.
	 */
	public static void handleHit(Actor actor,int type) {
		if (type==14) {
			Actor.spawnAt(actor.posX,actor.posY-256*4,8);
			actor.startMoving(31,31,-1);
			return;
		}
		actor.health=1;
	}

	/**
	 * Spawns 2 effects for rolls 0–49 and 3 for 50–99 around the player's box shrunk by 4 pixels
	 * on each side. Radius rx is auxValue minus up to 10 pixels and ry spans ±auxValue; axes are
	 * randomly negated and swapped. mark is the percent chance of animation 8. Hits only count
	 * while actor.timer < 0, at 15 damage each, followed by a 20-tick cooldown.
	 */
	private static void spawnWave(Actor actor,int mark) {
		int[] box=Actor.player.computeBounds();
		box[0]+=256*4;
		box[1]+=256*4;
		box[2]-=256*4;
		box[3]-=256*4;
		int hitDamage=0;
		int cx=(box[0]+box[2])>>1;
		int cy=(box[1]+box[3])>>1;
		int count=2+2*randomPercent()/100;
		for (int i=0;i<count;i++) {
			Actor fx=Actor.acquire();
			// Stops early when the pool is empty.
			if (fx==null) break;
			int rx=actor.auxValue-10*256*randomPercent()/100;
			int ry=(actor.auxValue*2)*randomPercent()/100-actor.auxValue;
			if (randomPercent()<50) rx=-rx;
			fx.sprite=Actor.getSprite(25);
			fx.state=0;
			if (randomPercent()<mark) {
				fx.setAnimation(8);
			}
			else {
				fx.setAnimation(7);
			}
			if (randomPercent()<50)
				fx.flags|=1;
			else
				fx.flags&=~1;
			if (randomPercent()<50) {
				fx.posX=cx+rx;
				fx.posY=cy+ry;
			} else {
				fx.posX=cx+ry;
				fx.posY=cy+rx;
			}
			if (actor.timer<0) {
				if (Actor.containsPoint(fx.posX,fx.posY,box)) {
					hitDamage+=15;
				}
			}
		}
		if (hitDamage>0) {
			Actor.player.takeDamage(hitDamage,15);
			actor.timer=20;
		}
	}

	public final void updateSpawner(Actor actor) {
		if (actor.state==1) {
			boolean b=false;
			int mark=0;
			// b is true for player state 10 with animation 29, or state 15 with auxValue 0.
			if ((Actor.player.state==10&&Actor.player.animation==29)||(Actor.player.state==15&&Actor.player.auxValue==0)) b=true;
			if (b) {
				if (actor.auxValue>10*256) {
					actor.auxValue-=1*256;
					// The radius shrinks 1 pixel per tick from 80 toward 10 pixels and mark grows
					// with it: after one tick (20480-20224)>>7 = 2, at the 10-pixel minimum 140.
					// Once the radius is at 2560 mark stays 0.
					mark+=(20*1024-actor.auxValue)>>7;
				}
			} else {
				actor.auxValue=20*1024;
			}
			spawnWave(actor,mark);
		} else if (actor.state==2) {
			// Health 22 starts a burst at a 45-pixel radius; each later tick shrinks the radius by
			// 2 pixels down to 10 and spends 1 health, giving 21 waves unless the player enters
			// state 1.
			if (actor.health==22) {
				actor.auxValue=45*256;
				actor.timer=10;
			}
			if (actor.health>1&&Actor.player.state!=1) {
				if (actor.auxValue>10*256) actor.auxValue-=2*256;
				spawnWave(actor,50);
				actor.health--;
			} else {
				actor.state=0;
				if (Actor.player.state==15) {
					Actor.player.params[27]=0;
				}
			}
		}
	}

	private static boolean hitsPlayer(Actor actor) {
		// The actor box is ±10 units, not shifted pixels, and is tested against player2's bounds
		// shrunk by 4 pixels on each side.
		actor.box[0]=actor.posX-10;
		actor.box[1]=actor.posY-10;
		actor.box[2]=actor.posX+10;
		actor.box[3]=actor.posY+10;
		int[] box=Actor.player2.computeBounds();
		box[0]+=256*4;
		box[1]+=256*4;
		box[2]-=256*4;
		box[3]-=256*4;
		if (Actor.overlaps(actor.box,box)) {
			return true;
		}
		return false;
	}

	public final void updatePatrol(Actor actor) {
		if (actor.state==0) {
			return;
		}
		// params[5] == 0 switches the shared script to looping and runs one step of it.
		if (actor.params[5]==0) {
			loopScript=true;
			runScript();
		}
		switch (actor.state) {
		case 1:
			actor.posX+=actor.params[1];
			actor.posY+=actor.params[2];
			// Contact starts a 4-tick grace period with a flickering frame; leaving in time
			// resumes movement.
			if (hitsPlayer(actor)) {
				actor.state=2;
				actor.timer=4;
			}
			break;
		case 2:
			if (!hitsPlayer(actor)) {
				actor.frame=0;
				actor.state=1;
			} else if (actor.timer==0) {
				actor.state=3;
				GameCanvas.applyScriptCommand(actor.params[0],0x2);
				Actor.player.params[27]=1;
				actor.timer=30;
				actor.frame=0;
			} else {
				if ((actor.timer&1)==0) {
					actor.frame=0;
				} else {
					actor.frame=-1;
				}
			}
			break;
		case 3:
			// For the first 15 ticks of the hold the actor follows the centre of player2's bounds
			// and flickers; once the timer is negative it clears bit 0x800000 and resumes moving.
			if (actor.timer>15) {
				int[] box=Actor.player2.computeBounds();
				actor.posX=(box[0]+box[2])>>1;
				actor.posY=(box[1]+box[3])>>1;
				if ((actor.timer&1)==0) {
					actor.frame=0;
				} else {
					actor.frame=-1;
				}				
			} else {
				actor.frame=0;
			}
			if (actor.timer<0) {
				actor.flags&=~(0x800000);
				actor.state=1;
			}
			break;
		}
	}
	
}
