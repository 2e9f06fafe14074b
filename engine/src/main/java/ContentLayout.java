/**
 * Holds constants describing text and element offsets.
 */
public final class ContentLayout {

    public static int contentX = ScreenLayout.offsetX;
    /**
     * With screenWidth 132, mirroredBaseX is 28, so this is 61 and its mirror 99.
     */
    public static int secondaryX = 33 + ButtonLayout.mirroredBaseX;
    public static int mirroredSecondaryX =  160 - secondaryX;

    // Midpoint of the span from mirroredSecondaryX to 160, plus one.
    public static final int labelCenterX = mirroredSecondaryX + (secondaryX / 2) + 1;
}
