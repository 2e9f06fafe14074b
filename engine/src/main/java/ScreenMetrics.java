public final class ScreenMetrics {
    public static int padding = BaseMetrics.spacing;
    /**
     * With panelWidth 26: buttonSize 59, rightEdge 101, centerX 120, centerY 130.
     */
    public static final int buttonSize =  33 + ComponentMetrics.panelWidth;
    public static final int rightEdge = 160 - ScreenMetrics.buttonSize;
    public static final int centerX = ScreenMetrics.rightEdge + (ScreenMetrics.buttonSize - 3 - 18) / 2;
    public static final int centerY = ScreenMetrics.rightEdge + ScreenMetrics.buttonSize / 2;
}
