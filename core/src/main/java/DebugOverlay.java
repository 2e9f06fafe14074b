/*
 * Keeps the first reported exception and its message in static fields and, when debugEnabled is
 * set, draws them with the free heap and a caller-supplied counter value onto a Graphics. The
 * recordError overloads build the message, using formatMessage for %d and %h substitution, and
 * store it only while no error is held. clearError empties that slot, and drawErrorOverlay can
 * call it after drawing. Nothing is drawn unless overlayOn has been switched on through the flags.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class DebugOverlay {
    private static boolean overlayOn = false;
    private static boolean counterOn = true;
    private static final boolean debugEnabled;
    private static Exception lastException;
    private static String lastMessage;

    static {
        debugEnabled = false;
    }

    /**
     * Replaces each %d with the next value in decimal and each %h with it in hex, left to right. A
     * % is copied as is when no value is left, when it ends the template, or when another letter
     * follows it. For example "x=%d y=%h" with {10, 255} gives "x=10 y=ff".
     */
    private static final String formatMessage(String template, int[] values) {
        StringBuffer buffer = new StringBuffer();
        int argIndex = 0;
        int length = template.length();

        for (int pos = 0; pos < length; pos++) {
            if (pos < length - 1 && template.charAt(pos) == '%' && argIndex < values.length) {
                if (template.charAt(pos + 1) == 'd') {
                    buffer.append(values[argIndex]);
                    argIndex++;
                    pos++;
                    continue;
                }

                if (template.charAt(pos + 1) == 'h') {
                    buffer.append(Integer.toHexString(values[argIndex]));
                    argIndex++;
                    pos++;
                    continue;
                }
            }

            buffer.append(template.charAt(pos));
        }

        return buffer.toString();
    }

    public static final void recordError(Exception error, String message) {
        // Only the first error is kept, and later calls are ignored until clearError empties the
        // slot.
        if (lastException == null) {
            lastException = error;
            lastMessage = message;
        }
    }

    public static final void recordError(Exception error, String prefix, String suffix) {
        recordError(error, new StringBuffer().append(prefix).append(suffix).toString());
    }

    public static final void recordError(Exception error, String template, String suffix, int value) {
        int[] values = { value };
        recordError(error, new StringBuffer().append(formatMessage(template, values)).append(suffix).toString());
    }

    public static final void clearError() {
        if (debugEnabled) {
            lastException = null;
            lastMessage = null;
        }
    }

    public static final void drawErrorOverlay(Graphics graphics, int flags) {
        if (debugEnabled) {
            // Each call with bit 0x80000 set flips overlayOn, and when it ends up off nothing is
            // drawn.
            if ((flags & 0x80000) != 0) {
                overlayOn = !overlayOn;
            }

            if (!overlayOn) {
                return;
            }

            // Resets font and clip so earlier drawing cannot hide the overlay.
            graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
            graphics.setClip(0, 0, 176, 220);

            long freeKb = Runtime.getRuntime().freeMemory() / 1024L;
            graphics.setColor(0);
            graphics.fillRect(0, 18, 30, 18);
            graphics.setColor(16744192);
            graphics.drawString(new StringBuffer().append("").append(freeKb).append("K").toString(), 0, 19, Graphics.LEFT | Graphics.TOP);

            // The message is drawn left-aligned, and the exception's string form is drawn
            // right-aligned in brackets below it.
            if (lastMessage != null || lastException != null) {
                graphics.setColor(-65536);
                graphics.drawString(lastMessage, 5, 54, Graphics.LEFT | Graphics.TOP);
                graphics.drawString(new StringBuffer().append("[").append(lastException).append("]").toString(), 171, 72, Graphics.RIGHT | Graphics.TOP);
            }

            // Bit 1 clears the stored error after it has been shown, so the next recordError call
            // is kept.
            if ((flags & 1) != 0) {
                clearError();
            }
        }
    }

    public static final void drawCounter(Graphics graphics, int value) {
        if (debugEnabled) {
            graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
            graphics.setClip(0, 0, 176, 220);

            if (counterOn) {
                graphics.setColor(0);
                graphics.fillRect(100, 18, 30, 18);
                graphics.setColor(16744192);
                graphics.drawString(new StringBuffer().append("").append(value).toString(), 100, 19, Graphics.LEFT | Graphics.TOP);
            }
        }
    }
}
