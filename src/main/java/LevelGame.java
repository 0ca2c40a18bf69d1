import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The menu screen (id 3): the title and two items, play and exit. Play makes getStatus() return 5,
 * the game screen; exit ends the MIDlet.
 */
public final class LevelGame {

    public static final int            lineHeight = GameController.messageFont.getHeight();
    public static final int            lineSpacing = 4;
    // Settings byte 31: 0 turns the star key's level skip off
    public static boolean              cheatEnabled = GameScreen2.getResourceByte(31) != 0;
    public  int                        frameCount;
    private int                        selected;
    private int                        status;

    /**
     * Clears the screen's bounds and padding, so drawText centres across the full width.
     */
    public LevelGame(final int screenId) {
        GameController.view.setBounds(0, 0, GameScreen.WIDTH, GameScreen.HEIGHT);
        GameController.view.setPadding(0, 0, 0, 0);
    }

    public final int getStatus() {
        return this.status;
    }

    /**
     * Texts 1 to 3 are the title, play and exit; the selected item blinks.
     */
    public final void render(final Graphics graphics) {
        graphics.setColor(0x103018);
        graphics.fillRect(0, 0, GameScreen.WIDTH, GameScreen.HEIGHT);
        final int y = GameScreen.HEIGHT - LevelGame.lineHeight >> 1;
        GameController.drawText(graphics, GameController.getText(1), 10000, y - 2 * (LevelGame.lineHeight + LevelGame.lineSpacing));
        for (int i = 0; i < 2; ++i) {
            // The selected item is hidden while bit 3 of frameCount is set, so a count rising by
            // one each frame shows it 8 frames and hides it 8.
            if (i != this.selected || (this.frameCount & 8) == 0) {
                GameController.drawText(graphics, GameController.getText(2 + i), 10000, y + i * (LevelGame.lineHeight + LevelGame.lineSpacing));
            }
        }
    }

    public final void onKeyPressed(final int keyCode, final int action) {
        // With two items, UP and DOWN pick one directly rather than stepping or wrapping.
        if (action == Canvas.UP) {
            this.selected = 0;
        }
        else if (action == Canvas.DOWN) {
            this.selected = 1;
        }
        else if (action == Canvas.FIRE) {
            if (this.selected == 0) {
                this.status = 5;
            }
            else {
                GameController.exit();
            }
        }
    }

    public final void onKeyReleased(final int keyCode, final int action) {
    }
}
