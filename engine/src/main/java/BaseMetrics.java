/**
 * Holds the base pixel sizes; height scales pixelHeight by 16/11 using integer division.
 */
public final class BaseMetrics {
    public static int pixelHeight = 132;
    public static int spacing = 2;
    /**
     * 132 * 16 / 11 = 192.
     */
    public static int height = pixelHeight * 16 / 11;
}
