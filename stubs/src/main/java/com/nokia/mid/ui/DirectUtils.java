// Stand-in for the handset maker's UI API (com.nokia.mid.ui), which no registry serves: only the
// members the programs call, with the behaviour they rely on.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils
{
	private static DirectGraphics last;

	/**
	 * The DirectGraphics that draws on g. The last one is kept, since callers ask again for every
	 * frame they draw.
	 */
	public static DirectGraphics getDirectGraphics(Graphics g)
	{
		if (last == null || last.graphics != g) last = new DirectGraphics(g);
		return last;
	}
}
