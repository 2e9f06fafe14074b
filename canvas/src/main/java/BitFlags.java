/**
 * Static bit-mask and flag values.
 */
public final class BitFlags {
    /**
     * Since 256 >> 3 is 32, this is 16384 | 32 = 16416, the same value as maskO.
     */
    public static int maskA = 16384 | 32 | (256 >> 3);
    /**
     * Equals 32768.
     */
    public static int maskB = 16 << 11;
    public static int maskC = 65536;
    public static int maskD = 1028;
    public static int maskE = 2304;
    public static int maskF = 16 | 4096;
    /**
     * 8192 | 64 = 8256, the same value as maskK.
     */
    public static int maskG = (1 << 13) | (16 << (1 << 1));
    public static int maskH = 1028;
    public static int maskI = 2304;
    public static int maskJ = 4112;
    public static int maskK = 8256;
    public static int maskL = 1028;
    public static int flagM = 1 << 1;
    public static int flagN = 8;
    public static int maskO = 16416;
    /**
     * Copied once at class initialization; later writes to the non-final maskH do not reach maskP,
     * nor do writes to maskI reach maskQ.
     */
    public static int maskP = maskH;
    public static int maskQ = maskI;
    public static int flagR = 1;
    public static int flagS = 2;
    public static int flagT = 8;
    public static int maskU = 65536;
    public static int flagV = 32;
    public static int flagW = 1;
}
