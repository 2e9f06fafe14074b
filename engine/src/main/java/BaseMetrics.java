public final class BaseMetrics {
    public static int width = 132;
    public static int spacing = 2;
    /**
     * Static access through a null cast never throws; 132 * 16 / 11 = 192.
     */
    public static int height = ((BaseMetrics)null).width * 16 / 11;
}
