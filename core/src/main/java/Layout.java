/**
 * Holds the horizontal placement of the top and bottom areas. The hint positions are computed once
 * from the bottom values.
 */
public final class Layout {

	public static int topWidth = ScreenConstants.width;
	public static int topX = ScreenConstants.origin;
	public static int bottomWidth = ScreenConstants.width;
	public static int bottomX = ScreenConstants.origin;
	
	public static final int hintCenterX = bottomX + bottomWidth / 2;
	public static final int hintTextX = bottomX + 24 + 24;	
};
