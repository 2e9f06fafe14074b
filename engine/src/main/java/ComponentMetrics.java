/**
 * Derives the vertical positions of a bottom panel from BaseMetrics. panelTop sits one spacing
 * below the base pixel height, and every other value here is derived from it once, when the class
 * initializes.
 */
public final class ComponentMetrics {
    /**
     * Computed once at class initialization (2 + 132 = 134); later changes to BaseMetrics fields
     * do not update these values.
     */
    public static int panelTop = BaseMetrics.spacing + BaseMetrics.pixelHeight;
    /**
     * 160 - 134 = 26.
     */
    public static final int panelHeight = 160 - ComponentMetrics.panelTop;
    /**
     * The bars sit 11 or 15 pixels below panelTop: 145 for the player and boss bars, 149 for the
     * others.
     */
    public static final int playerBarY = ComponentMetrics.panelTop + 11;
    public static final int altPlayerBarY = ComponentMetrics.panelTop + 15;
    public static final int partnerBarY = ComponentMetrics.panelTop + 15;
    public static final int energyBarY = ComponentMetrics.panelTop + 15;
    public static final int bossBarY = ComponentMetrics.panelTop + 11;

    /**
     * Evaluates to 132 and is not final, so unlike the bar positions it can be reassigned at
     * runtime.
     */
    public static int offsetY = ComponentMetrics.panelTop - 2;
    /**
     * 32 pixels above panelTop, giving 102 for both the dial and the gauge.
     */
    public static final int dialY = ComponentMetrics.panelTop - 32;
    public static final int gaugeY = ComponentMetrics.panelTop - 32;
}
