/*
 * Runs the game's full-screen canvas and frame loop. A thread started by start() repaints at a
 * fixed frame interval until stop() clears the thread field. Each paint asks the active LevelGame
 * or GameScreen for a status and swaps screens when it is non-zero, then draws the background, the
 * touch buttons and the active screen inside a centred play area. Key and pointer events go to
 * whichever of the two screens is set: taps in the soft-label areas become soft-key press/release
 * pairs, and taps on touch buttons become game-action presses held until the pointer lifts.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameScreen2 extends Canvas implements Runnable {

    /**
     * The run loop keeps going only while this field holds the running thread, so stop() ends it
     * at the next check and a second start() makes the older thread exit as well.
     */
    private volatile Thread            thread;
    /**
     * Key codes come from settings bytes 20, 21, 29 and 30, read in the static initializer.
     */
    public static final int            KEY_PRIMARY_SOFT;
    public static final int            KEY_SECONDARY_SOFT;
    public static final int            KEY_PRIMARY_ALT;
    public static final int            KEY_SECONDARY_ALT;
    // The number of level background sheets shipped, /k1.hex to /k4.hex
    public static final int            backgroundCount = 4;
    private LevelGame                  levelGame;
    private GameScreen                 gameScreen;
    private long                       frameStart;
    /**
     * Zero means no frame has run yet, so run() skips the stall check on the first frame.
     */
    private long                       lastFrameStart;
    /**
     * Screen size and corner sprites are read in the first paint rather than in the constructor.
     */
    private boolean                    firstPaint;
    private int                        screenWidth;
    private int                        screenHeight;
    private int                        screenId;
    private int                        backgroundColor;
    /**
     * While positive, each paint fills the whole screen and redraws the corners, then decrements
     * it; starting at 1 makes the first paint clear the screen.
     */
    public  int                        backgroundRedraws;
    /**
     * Screen position of the play area's top-left corner; pointer coordinates are shifted by these
     * so they match drawing coordinates.
     */
    public  int                        offsetX;
    public  int                        offsetY;
    public  int                        pointerX;
    public  int                        pointerY;
    public  int                        primaryAreaX;
    public  int                        primaryAreaY;
    public  int                        primaryAreaWidth;
    public  int                        primaryAreaHeight;
    public  int                        secondaryAreaX;
    public  int                        secondaryAreaY;
    public  int                        secondaryAreaWidth;
    public  int                        secondaryAreaHeight;
    /**
     * Game action of the touch button currently held, or 0 when none; paint draws that button's
     * highlighted frame.
     */
    public  int                        touchedKey;
    /**
     * True when /k81.hex yields fewer than 3 images; each corner then draws frames 0 and 1 from
     * its own sheet instead of its own pair of frames from one sheet.
     */
    public  boolean                    compactCorners;
    public  boolean                    pointerDown;
    /**
     * Set on every pointer release and never cleared in this class.
     */
    public  boolean                    pointerWasReleased;
    // The text area that GameController.drawText centres in: its bounds and left and right padding
    public  int                        textAreaX;
    public  int                        textAreaWidth;
    public  int                        paddingLeft;
    public  int                        paddingRight;
    public  SpriteSheet                cornerTopLeft;
    public  SpriteSheet                cornerTopRight;
    public  SpriteSheet                cornerBottomLeft;
    public  SpriteSheet                cornerBottomRight;
    public  SpriteSheet                buttonSprites;
    // Touch buttons below the play area, five values each: x, y, width, height, key
    private static final int[]         TOUCH_BUTTONS;
    /**
     * Loaded on first use by getResourceByte, so it is already filled when the static initializer
     * reads the key codes.
     */
    public  static byte[]              settings;
    private static int                 frameInterval;

    /**
     * Returns the byte sign-extended to int. An index beyond the settings array throws
     * ArrayIndexOutOfBoundsException.
     */
    public static final int getResourceByte(final int i) {
        if (settings == null) {
            settings = GameController.loadSettings();
        }
        return settings[i];
    }

    /**
     * Milliseconds the run loop aims to spend per frame; switchScreen resets it to 25.
     */
    public static final int getDelay() {
        return GameScreen2.frameInterval;
    }

    public static final void setDelay(final int length) {
        GameScreen2.frameInterval = length;
    }

    public final void run() {
        try {
            while (Thread.currentThread() == this.thread) {
                this.frameStart = System.currentTimeMillis();
                // More than 3000 ms since the previous frame started means the program was held up
                // (suspended without hideNotify), so the game pauses.
                if (this.lastFrameStart != 0L && this.frameStart - this.lastFrameStart > 3000L) {
                    GameController.SetPaused();
                }
                this.lastFrameStart = this.frameStart;
                // Checked again because stop() may have cleared the thread after the loop
                // condition ran.
                if (this.thread != null) {
                    this.repaint();
                    this.serviceRepaints();
                }
                // Time left in this frame. With an interval of 25, a 10 ms frame waits 15 ms; a 30
                // ms frame gives -5, so the loop waits 2 ms and still yields to other threads.
                long millis = this.frameStart + GameScreen2.frameInterval - System.currentTimeMillis();
                if (millis <= 0L) {
                    millis = 2L;
                }
                // wait() needs this object's monitor. Nothing here calls notify, so each wait
                // lasts its full timeout.
                synchronized (this) {
                    this.wait(millis);
                }
            }
        }
        catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }

    public final synchronized void stop() {
        this.thread = null;
    }

    public final synchronized void start() {
        (this.thread = new Thread(this)).start();
    }

    /**
     * getGameAction can throw for a key code with no mapping, so the action stays 0 in that case.
     * The raw code and its action go to both screens if both are set.
     */
    private void dispatchKey(final boolean pressed, final int keyCode) {
        int gameAction = 0;
        try {
            gameAction = this.getGameAction(keyCode);
        }
        catch (Exception ex) {}
        if (this.gameScreen != null) {
            if (pressed) {
                this.gameScreen.onKeyPressed(keyCode, gameAction);
            }
            else {
                this.gameScreen.onKeyReleased(keyCode, gameAction);
            }
        }
        if (this.levelGame != null) {
            if (pressed) {
                this.levelGame.onKeyPressed(keyCode, gameAction);
            }
            else {
                this.levelGame.onKeyReleased(keyCode, gameAction);
            }
        }
    }

    protected final void keyPressed(final int n) {
        this.dispatchKey(true, n);
    }

    protected final void keyReleased(final int n) {
        this.dispatchKey(false, n);
    }

    /**
     * Needs the sheets that paint creates on its first call. Positions are relative to the
     * translated play area, so the corners hang outside it at the screen edges.
     */
    public final void drawCorners(final Graphics graphics) {
        if (this.cornerTopLeft.images != null) {
            this.cornerTopLeft.drawFrame(graphics, 0, -32, -56);
            this.cornerTopLeft.drawFrame(graphics, 1, -32, -56);
            this.cornerTopRight.drawFrame(graphics, this.compactCorners ? 0 : 2, 88, -56);
            this.cornerTopRight.drawFrame(graphics, this.compactCorners ? 1 : 3, 88, -56);
            this.cornerBottomLeft.drawFrame(graphics, this.compactCorners ? 0 : 4, -32, 104);
            this.cornerBottomLeft.drawFrame(graphics, this.compactCorners ? 1 : 5, -32, 104);
            this.cornerBottomRight.drawFrame(graphics, this.compactCorners ? 0 : 6, 88, 104);
            this.cornerBottomRight.drawFrame(graphics, this.compactCorners ? 1 : 7, 88, 104);
        }
    }

    /**
     * Only records the screen id. The first screen object is built in the first paint, once the
     * canvas size is known.
     */
    public GameScreen2(final int screenId) {
        this.levelGame = null;
        this.gameScreen = null;
        this.frameStart = 0L;
        this.lastFrameStart = 0L;
        this.firstPaint = true;
        this.screenWidth = 0;
        this.screenHeight = 0;
        this.backgroundColor = 0;
        this.backgroundRedraws = 1;
        this.offsetX = 0;
        this.offsetY = 0;
        this.pointerX = 0;
        this.pointerY = 0;
        this.primaryAreaX = 0;
        this.primaryAreaY = 0;
        this.primaryAreaWidth = 0;
        this.primaryAreaHeight = 0;
        this.secondaryAreaX = 0;
        this.secondaryAreaY = 0;
        this.secondaryAreaWidth = 0;
        this.secondaryAreaHeight = 0;
        this.touchedKey = 0;
        this.pointerDown = false;
        this.pointerWasReleased = false;
        this.screenId = screenId;
        this.setFullScreenMode(true);
        this.buttonSprites = SpriteSheet.load("/k82.hex");
    }

    protected final void setPrimaryArea(final int x, final int y, final int width, final int height) {
        this.primaryAreaX = x;
        this.primaryAreaY = y;
        this.primaryAreaWidth = width;
        this.primaryAreaHeight = height;
    }

    protected final void setSecondaryArea(final int x, final int y, final int width, final int height) {
        this.secondaryAreaX = x;
        this.secondaryAreaY = y;
        this.secondaryAreaWidth = width;
        this.secondaryAreaHeight = height;
    }

    /**
     * Only x and width are stored; y and height are ignored.
     */
    public final void setBounds(final int x, final int y, final int width, final int height) {
        this.textAreaX = x;
        this.textAreaWidth = width;
    }

    /**
     * Only the left and right padding are stored.
     */
    public final void setPadding(final int left, final int top, final int right, final int bottom) {
        this.paddingLeft = left;
        this.paddingRight = right;
    }

    protected final void paint(final Graphics graphics) {
        if (this.firstPaint) {
            this.firstPaint = false;
            this.screenWidth = this.getWidth();
            this.screenHeight = this.getHeight();
            this.cornerTopLeft = new SpriteSheet(0, "/k81.hex");
            // The top-left sheet is loaded first so its image count can pick the loading offsets
            // for the other three corners.
            this.compactCorners = this.cornerTopLeft.images.length < 3;
            this.cornerTopRight = new SpriteSheet(this.compactCorners ? 32 : 0, "/k81.hex");
            this.cornerBottomLeft = new SpriteSheet(this.compactCorners ? 1024 : 0, "/k81.hex");
            this.cornerBottomRight = new SpriteSheet(this.compactCorners ? 1056 : 0, "/k81.hex");
            // Builds the first screen from the constructor's id; an id of 0 builds none.
            this.switchScreen(this.screenId);
            // Center the 176x208 play area on the screen
            this.offsetX = this.screenWidth - GameScreen.WIDTH >> 1;
            this.offsetY = this.screenHeight - GameScreen.HEIGHT >> 1;
            // Taps on the pause screen's soft labels, bottom left and right, send the soft keys.
            this.setPrimaryArea(0, 206 - LevelGame.lineHeight, 88, LevelGame.lineHeight + 2);
            this.setSecondaryArea(88, 206 - LevelGame.lineHeight, 88, LevelGame.lineHeight + 2);
        }
        graphics.translate(this.offsetX, this.offsetY);
        try {
            // A status of 0 keeps the current screen. switchScreen leaves only one screen set, so
            // at most one status is read here.
            int n = 0;
            if (this.levelGame != null) {
                this.levelGame.frameCount++;
            }
            if (this.levelGame != null) {
                n = this.levelGame.getStatus();
            }
            if (this.gameScreen != null) {
                n = this.gameScreen.getStatus();
            }
            this.switchScreen(n);
            if (this.backgroundRedraws > 0) {
                --this.backgroundRedraws;
                // Clip to the full screen in translated coordinates so the fill can reach the
                // margins outside the play area.
                graphics.setClip(-this.offsetX, -this.offsetY, this.screenWidth, this.screenHeight);
                graphics.setColor(this.backgroundColor);
                graphics.fillRect(-this.offsetX, -this.offsetY, this.screenWidth + 64 + 64, this.screenHeight + 64 + 64);
                this.drawCorners(graphics);
            }
            // Five buttons drawn side by side from x -7, each shifted right by one sprite width.
            // Frame i is the normal image and frame i+5 the pressed one, chosen by matching
            // touchedKey against each button's key entry.
            for (int i = 0, n2 = -7; i < 5; ++i) {
                this.buttonSprites.drawFrame(graphics, i + ((this.touchedKey == GameScreen2.TOUCH_BUTTONS[4 + i * 5]) ? 5 : 0), n2, 224);
                n2 += this.buttonSprites.width;
            }
            // Limits screen rendering to the play area.
            graphics.setClip(0, 0, GameScreen.WIDTH, GameScreen.HEIGHT);
            if (this.levelGame != null) {
                this.levelGame.render(graphics);
            }
            if (this.gameScreen != null) {
                this.gameScreen.render(graphics);
            }
        }
        catch (Exception ex) {}
        graphics.setClip(0, 0, GameScreen.WIDTH, 260);
        graphics.translate(-this.offsetX, -this.offsetY);
    }

    /**
     * Id 0 means no change. Any other id discards both screens and the cache before building the
     * new one, so the old screen can be collected first. Id 5 makes a GameScreen; every other id
     * makes a LevelGame. frameStart is reset so the new screen's frame timing starts now.
     */
    protected final void switchScreen(final int id) {
        if (id != 0) {
            GameController.releaseCache();
            this.gameScreen = null;
            this.levelGame = null;
            System.gc();
            setDelay(25);
            this.screenId = id;
            if (this.screenId == 5) {
                this.gameScreen = new GameScreen();
            }
            else {
                this.levelGame = new LevelGame(this.screenId);
            }
            this.frameStart = System.currentTimeMillis();
        }
    }

    protected final void hideNotify() {
        GameController.SetPaused();
    }

    protected final void pointerDragged(final int x, final int y) {
        this.pointerX = x - this.offsetX;
        this.pointerY = y - this.offsetY;
    }

    /**
     * Converts to play-area coordinates before hit testing, because the areas and buttons are
     * given in play-area coordinates.
     */
    protected final void pointerPressed(final int x, final int y) {
        this.pointerX = x - this.offsetX;
        this.pointerY = y - this.offsetY;
        // Bounds are exclusive on all sides. A tap on a soft-label area sends a press and an
        // immediate release, since these areas keep no held state.
        if (this.pointerX > this.primaryAreaX && this.pointerY > this.primaryAreaY && this.pointerX < this.primaryAreaX + this.primaryAreaWidth && this.pointerY < this.primaryAreaY + this.primaryAreaHeight) {
            this.keyPressed(GameScreen2.KEY_PRIMARY_SOFT);
            this.keyReleased(GameScreen2.KEY_PRIMARY_SOFT);
        }
        if (this.pointerX > this.secondaryAreaX && this.pointerY > this.secondaryAreaY && this.pointerX < this.secondaryAreaX + this.secondaryAreaWidth && this.pointerY < this.secondaryAreaY + this.secondaryAreaHeight) {
            this.keyPressed(GameScreen2.KEY_SECONDARY_SOFT);
            this.keyReleased(GameScreen2.KEY_SECONDARY_SOFT);
        }
        // The five buttons do not overlap, so at most one matches. The first spans x 6 to 26 and y
        // 226 to 248, so a tap at (10, 230) sets touchedKey to 2. The key code passed is 0 and the
        // button's value goes as the game action.
        for (int i = 0; i < GameScreen2.TOUCH_BUTTONS.length; i += 5) {
            if (this.pointerX > GameScreen2.TOUCH_BUTTONS[i] && this.pointerY > GameScreen2.TOUCH_BUTTONS[i + 1] && this.pointerX < GameScreen2.TOUCH_BUTTONS[i] + GameScreen2.TOUCH_BUTTONS[i + 2] && this.pointerY < GameScreen2.TOUCH_BUTTONS[i + 1] + GameScreen2.TOUCH_BUTTONS[i + 3]) {
                this.touchedKey = GameScreen2.TOUCH_BUTTONS[i + 4];
                if (this.gameScreen != null) {
                    this.gameScreen.onKeyPressed(0, this.touchedKey);
                }
                if (this.levelGame != null) {
                    this.levelGame.onKeyPressed(0, this.touchedKey);
                }
            }
        }
        this.pointerDown = true;
    }

    protected final void pointerReleased(final int x, final int y) {
        this.pointerX = x - this.offsetX;
        this.pointerY = y - this.offsetY;
        // Sends the release to the screens only when a touch button was held, then clears it so
        // the pressed frame is no longer drawn.
        if (this.touchedKey != 0) {
            if (this.gameScreen != null) {
                this.gameScreen.onKeyReleased(0, this.touchedKey);
            }
            if (this.levelGame != null) {
                this.levelGame.onKeyReleased(0, this.touchedKey);
            }
            this.touchedKey = 0;
        }
        this.pointerDown = false;
        this.pointerWasReleased = true;
    }

    static {
        KEY_PRIMARY_SOFT = getResourceByte(20);
        KEY_SECONDARY_SOFT = getResourceByte(21);
        KEY_PRIMARY_ALT = getResourceByte(29);
        KEY_SECONDARY_ALT = getResourceByte(30);
        // Each group of five entries is x, y, width, height and game action, in the order the
        // buttons are drawn.
        TOUCH_BUTTONS = new int[] { 6, 226, 20, 22, 2, 39, 226, 20, 22, 1, 78, 226, 20, 22, 8, 118, 226, 20, 22, 6, 153, 226, 20, 22, 5 };
        GameScreen2.frameInterval = 25;
    }
}
