/**
 * Holds the mutable screen size, origin and view width.
 */
public final class ScreenConstants {
	
	public static int width = 208;
	public static int origin = 0;
	public static int height = 208;
	public static int viewWidth = 208;
}
