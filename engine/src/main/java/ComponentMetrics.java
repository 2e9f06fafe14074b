public final class ComponentMetrics {
    /**
     * Computed once at class initialization (2 + 132 = 134); later changes to BaseMetrics fields
     * do not update these values.
     */
    public static int baseUnit = BaseMetrics.spacing + BaseMetrics.pixelHeight;
    /**
     * 160 - 134 = 26.
     */
    public static final int panelWidth = 160 - ComponentMetrics.baseUnit;
    public static final int playerBarY = ComponentMetrics.baseUnit + 11;
    public static final int altPlayerBarY = ComponentMetrics.baseUnit + 15;
    public static final int partnerBarY = ComponentMetrics.baseUnit + 15;
    public static final int energyBarY = ComponentMetrics.baseUnit + 15;
    public static final int bossBarY = ComponentMetrics.baseUnit + 11;

    public static int offsetY = ComponentMetrics.baseUnit - 2;
    public static final int dialY = ComponentMetrics.baseUnit - 32;
    public static final int gaugeY = ComponentMetrics.baseUnit - 32;
}
