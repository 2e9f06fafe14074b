/*
 * The dialog overlay of GameView's gameState 13: pages of text, one per address key, turned with
 * left and right. Select opens the page's address (the JAD property URL-<key>) through the MIDlet's
 * platformRequest; back opens the confirmation that GameView.drawConfirmation draws, whose second
 * choice leaves the dialog. GameView passes one command per frame to update and drops the dialog
 * once update returns true.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class DialogScreen
{
    /**
     * Set by init: whether the main menu marks the dialog's item.
     */
    private static boolean markerShown;
    /**
     * Set by GameView.hideNotify; the next update redraws the whole screen.
     */
    public boolean interrupted;

    private MIDlet midlet;
    private int width;
    private int height;
    private int pageCount;
    private String[] keys;
    private String[] texts;
    private String hint;
    private String question;
    /**
     * Page shown; while confirming, choice 0 stays and choice 1 leaves.
     */
    private int page;
    private boolean confirming;
    private int choice;
    private boolean dirty = true;
    /**
     * Graphics of the update in progress, which paintBody draws on.
     */
    private Graphics graphics;

    public static void init(String code, boolean marker, boolean b, boolean c, boolean d)
    {
        markerShown = marker;
    }

    /**
     * texts[0] heads every page and texts[1 + i] is the body of page i, whose address is the
     * property URL-keys[i]; hint is shown under the pages and question over the confirmation.
     */
    public DialogScreen(int width, int height, MIDlet midlet, Canvas canvas, int pageCount, boolean wrap, String code, String[] keys, String[] texts, String hint, String question)
    {
        this.width = width;
        this.height = height;
        this.midlet = midlet;
        this.pageCount = pageCount;
        this.keys = keys;
        this.texts = texts;
        this.hint = hint;
        this.question = question;
    }

    /**
     * Commands: 1 right soft, 2 left soft (back), 3 left, 4 right, 5 up, 6 down, 7 select.
     * Returns true once the dialog is done.
     */
    public boolean update(Graphics g, int cmd)
    {
        graphics = g;
        if (interrupted)
        {
            interrupted = false;
            dirty = true;
        }
        if (confirming)
        {
            if (cmd >= 3 && cmd <= 6)
            {
                choice = 1 - choice;
                dirty = true;
            }
            else if (cmd == 7 || cmd == 1)
            {
                if (choice == 1)
                {
                    return true;
                }
                confirming = false;
                dirty = true;
            }
            else if (cmd == 2)
            {
                confirming = false;
                dirty = true;
            }
        }
        else if (cmd == 3 || cmd == 4)
        {
            page = (page + (cmd == 3 ? pageCount - 1 : 1)) % pageCount;
            dirty = true;
        }
        else if (cmd == 7 || cmd == 1)
        {
            String url = midlet.getAppProperty("URL-" + keys[page]);
            if (url != null)
            {
                try
                {
                    midlet.platformRequest(url);
                }
                catch (Exception e)
                {
                }
                return true;
            }
        }
        else if (cmd == 2)
        {
            confirming = true;
            choice = 0;
            dirty = true;
        }
        if (dirty)
        {
            dirty = false;
            g.setClip(0, 0, width, height);
            if (confirming)
            {
                GameView.drawConfirmation(g, choice == 0);
            }
            else
            {
                drawPage(g);
            }
        }
        return false;
    }

    private void drawPage(Graphics g)
    {
        drawBackground(g, 0, 255, 0, false, 0, height);
        Sprite font = GameView.fontSprite;
        font.palette = 1;
        font.drawString(g, texts[0], width >> 1, 14, 17);
        font.palette = 0;
        font.drawWrappedString(g, texts[1 + page % (texts.length - 1)], width >> 1, height >> 1, 3);
        font.drawString(g, "b " + (page + 1) + "/" + pageCount + " a", width >> 1, height - 28, 17);
        font.drawString(g, hint, width >> 1, height - 14, 17);
    }

    /**
     * The confirmation's question, on the Graphics of the current update.
     */
    public void paintBody()
    {
        GameView.fontSprite.palette = 0;
        GameView.fontSprite.drawWrappedString(graphics, question, width >> 1, 48, 3);
    }

    /**
     * A small downward arrow with its anchor point at x, y (Graphics anchors: 1 centre, 8 right,
     * 16 top, 32 bottom), drawn on the paint in progress.
     */
    public static void drawMarker(int x, int y, int anchor)
    {
        Graphics g = GameView.screenGraphics;
        if (!markerShown || g == null)
        {
            return;
        }
        if ((anchor & 1) == 0)
        {
            x += (anchor & 8) != 0 ? -4 : 4;
        }
        if ((anchor & 32) != 0)
        {
            y -= 5;
        }
        g.setColor(0xffc020);
        g.fillTriangle(x - 4, y, x + 5, y, x, y + 5);
    }

    /**
     * Fills rows y to y + height - 1 with a dim blue shade stepping from brightness from to to;
     * dither leaves every other row alone.
     */
    public static void drawBackground(Graphics g, int from, int to, int x, boolean dither, int y, int height)
    {
        for (int row = 0; row < height; row += dither ? 2 : 1)
        {
            int v = from + (to - from) * row / height;
            g.setColor(v >> 3, v >> 3, v >> 2);
            g.fillRect(x, y + row, 128 - x, 1);
        }
    }
}
