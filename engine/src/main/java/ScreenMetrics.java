/**
 * Lays out a bar anchored to the bottom of a 160-pixel area, sized from
 * ComponentMetrics.panelHeight.
 */
public final class ScreenMetrics {
    /**
     * Copies spacing (2) once, at initialization; later changes to BaseMetrics.spacing do not
     * reach it.
     */
    public static int padding = BaseMetrics.spacing;
    /**
     * With panelHeight 26: barHeight 59, barTop 101, iconY 120, centerY 130.
     */
    public static final int barHeight =  33 + ComponentMetrics.panelHeight;
    public static final int barTop = 160 - ScreenMetrics.barHeight;
    public static final int iconY = ScreenMetrics.barTop + (ScreenMetrics.barHeight - 3 - 18) / 2;
    public static final int centerY = ScreenMetrics.barTop + ScreenMetrics.barHeight / 2;
}
