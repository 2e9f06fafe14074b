/**
 * Grid dimensions derived from the screen width, using 11-pixel cells.
 */
public final class GridLayout {

    /**
     * Rounds screenWidth/11 up, then adds one spare column: 132 gives 12 + 1 = 13.
     */
    public static int columnCount = (ScreenLayout.screenWidth + 11 - 1) / 11 + 1;
    public static int gridWidth = columnCount * 11;
    public static int tileCount = ScreenLayout.screenWidth / 11;
    public static int tileAreaWidth = tileCount * 11;
    public static int coveredColumnCount = (ScreenLayout.screenWidth + 11 - 1) / 11 + 0;
}
