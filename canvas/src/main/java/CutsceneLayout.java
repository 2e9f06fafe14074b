/**
 * Cut-scene letterbox on the 132x176 screen: the top bar ends 11 pixels below top (the view's top,
 * set by GameCanvas.applyLayoutMode), the bottom bar of barHeight pixels starts at bottom and
 * reaches the screen's foot (bottom + barHeight = 176); the speaker's picture (iconY) and the
 * text (labelY, its centre) stand in that bar.
 */
public final class CutsceneLayout
{
	public static int top = 4;
	public static int barHeight = 62;
	public static int bottom = 114;
	public static int iconY = 134;
	public static int labelY = 145;
}
