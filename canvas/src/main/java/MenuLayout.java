/**
 * The frame lines of the menu and intro screens (132x176): closed at frameTop and frameBottom, they
 * open to 30 pixels above and 36 below, which keeps the view clear of the menu label's row (137);
 * the intro pictures stand at logoY.
 */
public final class MenuLayout
{
	public static int frameTop = 87;
	public static int frameBottom = 90;
	public static int logoY = 87;
}
