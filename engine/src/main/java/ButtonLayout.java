/**
 * Button and content positions.
 */
public final class ButtonLayout {

    /**
     * With the default screen values, baseX is 0 + 132 = 132 and mirroredBaseX is 28. The final
     * fields below are fixed from baseX when the class loads, so topRowY is 149.
     */
    public static int baseX = ScreenLayout.offsetX + ScreenLayout.screenWidth;
    public static int mirroredBaseX = 160 - baseX;

    // Coordinates derived from baseX.
    public static final int topRowY = baseX + 10 + 7;
    public static final int bottomRowY = baseX + 15 + 7;
    public static final int iconY = baseX + 17;
    public static final int iconLabelY = baseX + 17;
    public static final int footerY = baseX - 2;
    public static final int menuX = baseX - 40;
    public static final int menuY = baseX - 30;
}
