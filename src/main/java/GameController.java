/*
 * Acts as the MIDlet entry point and keeps the state the other classes share in static fields: the
 * MIDlet, the level reached, the view and a pause request. The first startApp reads the level back
 * from the record store, builds a GameScreen2 and shows it, and saveProgress writes the level back
 * to the same record. The text, drawing and resource helpers work only after that first start,
 * because exit needs midlet and centred drawText needs view. getText splits a UTF-8 resource into
 * lines once, and readResource loads any jar resource as bytes.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameController extends MIDlet {

    /**
     * Set by the first startApp; exit relies on it.
     */
    public static GameController       midlet;
    public static int                  level;
    public static GameScreen2          view;
    /**
     * SetPaused only ever sets this to true; nothing in this class clears it.
     */
    public static boolean              pauseRequested;
    public static final Font           messageFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    private static final Random        randomizer = new Random();
    /**
     * Stays null until the first getText call; after that it holds one string per line of the
     * texts resource.
     */
    private static Vector              texts;
    // The record store that keeps the level reached
    private static final String        PROGRESS_STORE = "progress";

    /**
     * The first start reads the saved level (1 when nothing is saved) and shows the menu; a later
     * start, after pauseApp, only restarts the frame loop.
     */
    protected final void startApp() {
        if (GameController.view == null) {
            GameController.midlet = this;
            GameController.level = 1;
            try {
                final RecordStore store = RecordStore.openRecordStore(PROGRESS_STORE, true);
                if (store.getNumRecords() > 0) {
                    // Record 1 holds the level as decimal text, as saveProgress writes it, so the
                    // bytes of "12" give level 12.
                    GameController.level = Integer.parseInt(new String(store.getRecord(1)));
                }
                store.closeRecordStore();
            }
            catch (Exception ex) {}
            GameController.view = new GameScreen2(3);
            Display.getDisplay(this).setCurrent(GameController.view);
        }
        // Runs on every start, the first one included.
        GameController.view.start();
    }

    protected final void pauseApp() {
        // The pause request is raised before the frame loop stops.
        SetPaused();
        GameController.view.stop();
    }

    protected final void destroyApp(final boolean unconditional) {
        GameController.view.stop();
    }

    /**
     * Leaves the game from the menu.
     */
    public static final void exit() {
        // destroyApp stops the frame loop before the platform is told the MIDlet has ended.
        GameController.midlet.destroyApp(true);
        GameController.midlet.notifyDestroyed();
    }

    public static final void saveProgress() {
        try {
            final RecordStore store = RecordStore.openRecordStore(PROGRESS_STORE, true);
            final byte[] data = String.valueOf(GameController.level).getBytes();
            // The first save adds the only record, which is record 1 in a new store, so later
            // saves and startApp find it at ID 1.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            }
            else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        }
        catch (Exception ex) {}
    }

    public static final void SetPaused() {
        GameController.pauseRequested = true;
    }

    public static final int random(final int n) {
        // Returns a value from 0 to n - 1; n must be positive.
        return GameController.randomizer.nextInt(n);
    }

    /**
     * Line index of the UTF-8 text resource, read once.
     */
    public static final String getText(final int index) {
        if (GameController.texts == null) {
            GameController.texts = new Vector();
            try {
                final String all = new String(readResource("/texts.txt"), "UTF-8");
                // Each '\n' ends a line, so "a\n\nb" gives "a", "" and "b", and a final newline
                // adds no empty line, because the loop stops once start reaches the length.
                for (int start = 0, end; start < all.length(); start = end + 1) {
                    end = all.indexOf('\n', start);
                    if (end < 0) {
                        end = all.length();
                    }
                    GameController.texts.addElement(all.substring(start, end));
                }
            }
            catch (IOException ex) {}
        }
        // Index 0 is the first line; an index past the last line throws.
        return (String) GameController.texts.elementAt(index);
    }

    /**
     * Draws text in messageFont with its top-left at x,y, or centred across the view's text area
     * when x is 10000, and returns its width. A null graphics only measures.
     */
    public static final int drawText(final Graphics graphics, final String text, int x, final int y) {
        // The width is measured even when graphics is null, so callers can use this to lay text
        // out before drawing it.
        final int width = GameController.messageFont.stringWidth(text);
        if (graphics != null) {
            if (x == 10000) {
                final GameScreen2 area = GameController.view;
                // With textAreaX 0, no padding, a text area 240 wide and a text 40 wide, x is (240
                // - 40) / 2 = 100.
                x = area.textAreaX + area.paddingLeft + (area.textAreaWidth - area.paddingLeft - area.paddingRight - width) / 2;
            }
            graphics.setFont(GameController.messageFont);
            graphics.setColor(0xffffff);
            graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
        }
        return width;
    }

    public static final byte[] loadSettings() {
        return readResource("/settings.bin");
    }

    public static final void releaseCache() {
        // Sheets that are already built keep their frames; only later loads decode their PNG
        // again.
        SpriteSheet.cache.clear();
    }

    /**
     * All bytes of a resource in the application's jar.
     */
    public static final byte[] readResource(final String path) {
        try {
            final InputStream in = GameController.class.getResourceAsStream(path);
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[1024];
            // The loop stops at end of stream, where read returns -1.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        }
        catch (IOException ex) {
            // The IOException is turned into an unchecked exception whose message is the resource
            // path.
            throw new RuntimeException(path);
        }
    }
}
