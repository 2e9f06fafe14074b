public final class BaseMetrics {
    public static int width = 132;
    public static int spacing = 2;
    /**
     * 132 * 16 / 11 = 192.
     */
    public static int height = width * 16 / 11;
}
