// Stand-in for the handset maker's UI API (com.nokia.mid.ui), which no registry serves: only the
// members the programs call, with the behaviour they rely on.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * A Canvas that covers the whole screen and has no commands, so every key, the soft keys
 * included, reaches keyPressed as its raw code (-1..-4 arrows, -5 select, -6/-7 soft keys).
 */
public abstract class FullCanvas extends Canvas
{
	protected FullCanvas()
	{
		setFullScreenMode(true);
	}
}
