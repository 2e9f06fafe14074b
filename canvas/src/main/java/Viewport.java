/**
 * The play view on the 132x176 screen: its top row and height in pixels, and its height in world
 * units (16 units per 11-pixel tile). GameCanvas.applyLayoutMode sets them per level layout
 * mode (mode 1: 17, 121, 176); these are the other modes' values.
 */
public final class Viewport
{
	public static int top = 4;
	public static int height = 143;
	public static int fullHeight = 208;
}
