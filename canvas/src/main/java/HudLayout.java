/**
 * Rows of the HUD below the play view (132x176): top is where the view ends (147, or 138 in layout
 * mode 1, set with hintY by GameCanvas.applyLayoutMode); the meters lie on rows inside the
 * HUD in either mode, above the soft-key captions at the bottom. The swing's dial (its needle 45
 * pixels long, pointing up) and the pump's gauge (26 pixels high) stand in the lower view.
 */
public final class HudLayout
{
	public static int top = 147;
	public static int hintY = top - 2;
	public static int healthY = 153;
	public static int energyY = 158;
	public static int altHealthY = 153;
	public static int companionHealthY = 158;
	public static int bossHealthY = 153;
	public static int dialY = 115;
	public static int gaugeY = 115;
}
