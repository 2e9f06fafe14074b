public final class Layout {

	public static int originX = ScreenConstants.width;
	public static int originY = ScreenConstants.origin;
	public static int endX = ScreenConstants.width;
	public static int endY = ScreenConstants.origin;
	
	/**
	 * Computed once when the class loads. With the defaults this is 0 + 208 / 2 = 104.
	 */
	public static final int centerY = endY + endX / 2;
	/**
	 * With the defaults this is 0 + 24 + 24 = 48.
	 */
	public static final int bottomY = endY + 24 + 24;	
};
