/**
 * Holds constants that define the runtime screen metrics used by the UI.
 */
public final class ScreenLayout {

    public static int screenWidth = 132;
    public static int offsetX = 0;
    public static int gridSize = 12;
    public static int panelWidth = 192;
    public static int panelX = 0;
    public static int panelY = 160;
    /**
     * Evaluated once at class load, so with gridSize 12 this stays false.
     */
    public static final boolean isGridSizeEleven = gridSize == 11;
}
