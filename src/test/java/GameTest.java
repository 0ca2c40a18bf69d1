/*
 * Tests the game end to end inside MicroEmulator: each test boots the MIDlet without a window,
 * stops its frame thread and then drives it only through key, pointer and paint calls. Each paint
 * into the offscreen image advances the game by one frame. The tests read and set private fields
 * of GameScreen2 through reflection to get at the menu and game objects, and they set ball
 * positions and speeds directly in 16.16 fixed point. They then check the state numbers, counters
 * and pixels that result.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Each test starts the MIDlet afresh in MicroEmulator without a window, stops its frame loop and
 * steps frames by painting into an offscreen image.
 */
public class GameTest {

    /**
     * The running canvas of the MIDlet under test.
     */
    private GameScreen2 view;
    /**
     * An offscreen image the size of the emulated device, so that frames can be painted and their
     * pixels read back.
     */
    private Image canvas;
    private Graphics screen;

    @Before
    public void start() throws Exception {
        // Clearing view makes startApp take its first-start path again.
        GameController.view = null;
        // The MIDlet runs in the test's own class loader, so the GameController statics read here
        // are the ones it uses, on a 240 by 320 device.
        Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320", "GameController"});
        this.view = GameController.view;
        // The game's own thread must not paint, or frame counts in the tests would drift.
        this.stopLoop();
        this.canvas = Image.createImage(240, 320);
        this.screen = this.canvas.getGraphics();
        // One frame builds and draws the menu before any test begins.
        this.frames(1);
    }

    @After
    public void end() {
        // Ending the MIDlet after each test lets the next @Before start from nothing.
        GameController.exit();
    }

    private void stopLoop() throws Exception {
        // The thread is read before stop so that it can still be joined afterwards.
        final Thread loop = (Thread) field("thread").get(this.view);
        this.view.stop();
        loop.join();
        // Showing the canvas is queued and ends in a repaint: wait for both, so that from here on
        // only the test paints.
        final CountDownLatch shown = new CountDownLatch(1);
        // callSerially runs after the events already queued, the showing of the canvas among them.
        Display.getDisplay(GameController.midlet).callSerially(new Runnable() {
            public void run() {
                shown.countDown();
            }
        });
        shown.await();
        this.view.serviceRepaints();
    }

    /** A new start of the MIDlet, as after the program is run again. */
    private void restart() throws Exception {
        GameController.view = null;
        // startApp is called directly, so it reads the saved level from the record store as a real
        // launch would.
        GameController.midlet.startApp();
        this.view = GameController.view;
        this.stopLoop();
    }

    private static Field field(final String name) throws Exception {
        // getDeclaredField finds only fields declared by GameScreen2 itself.
        final Field field = GameScreen2.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private GameScreen game() throws Exception {
        return (GameScreen) field("gameScreen").get(this.view);
    }

    private LevelGame menu() throws Exception {
        return (LevelGame) field("levelGame").get(this.view);
    }

    private void frames(final int count) {
        for (int i = 0; i < count; ++i) {
            // One paint is one game frame.
            this.view.paint(this.screen);
        }
    }

    private void key(final int keyCode) {
        this.view.keyPressed(keyCode);
        this.view.keyReleased(keyCode);
    }

    private void press(final int action) {
        // getKeyCode maps a game action to this device's key code.
        this.key(this.view.getKeyCode(action));
    }

    private static void place(final GameScreen game, final int ball, final int x, final int y) {
        // Pixels become 16.16 fixed point, so x 88 is stored as 88 << 16 = 5767168.
        game.positions[ball][0] = (long) x << 16;
        game.positions[ball][1] = (long) y << 16;
    }

    private static int rgb(final Image image, final int x, final int y) {
        final int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, x, y, 1, 1);
        // The mask drops alpha, leaving 0xRRGGBB.
        return pixel[0] & 0xffffff;
    }

    /** From the menu into play at level 1: the cue ball mid-table aimed up, the others below. */
    private GameScreen play() throws Exception {
        // The first FIRE picks Play on the menu and the frame builds the game; the second FIRE
        // leaves the level info, moving state from 0 to 2.
        this.press(Canvas.FIRE);
        this.frames(1);
        this.press(Canvas.FIRE);
        this.frames(1);
        final GameScreen game = this.game();
        // Ball 0 is the cue ball, placed at mid-table; balls 1 and 2 sit well below it.
        place(game, 0, 88, 104);
        place(game, 1, 40, 170);
        place(game, 2, 136, 170);
        return game;
    }

    /** FIRE, then frames until the shot is judged. */
    private void shoot(final GameScreen game) {
        this.press(Canvas.FIRE);
        // subState 0 means the shot has been judged; the cap of 3000 frames keeps a shot that
        // never settles from hanging the test.
        for (int i = 0; i < 3000 && game.subState != 0; ++i) {
            this.frames(1);
        }
    }

    @Test
    public void startsOnTheMenuWithItsTextsAndSheets() throws Exception {
        assertNotNull(this.menu());
        assertNull(this.game());
        assertEquals("Play", GameController.getText(2));
        assertTrue(this.view.compactCorners);
        assertEquals(10, this.view.buttonSprites.images.length);
        this.frames(1);
        // A pixel two pixels inside the view's top-left corner shows the menu's background colour.
        assertEquals(0x103018, rgb(this.canvas, this.view.offsetX + 2, this.view.offsetY + 2));
    }

    @Test
    public void menuPlayBuildsTheTableAtTheLevelReachedPastTheLevelTables() throws Exception {
        // Level 25 is set before Play, so the game is built at that level.
        GameController.level = 25;
        this.press(Canvas.FIRE);
        this.frames(1);
        assertNull(this.menu());
        assertEquals(25, this.game().levelNumber);
        assertEquals(12, this.game().ballCount);
        assertEquals(1, this.game().movesLeft);
    }

    @Test
    public void menuExitEndsTheMidlet() throws Exception {
        this.press(Canvas.DOWN);
        this.press(Canvas.FIRE);
        assertNotSame(GameController.midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void fireLeavesTheLevelInfoForPlay() throws Exception {
        this.press(Canvas.FIRE);
        this.frames(2);
        // Two frames pass without leaving state 0; only FIRE starts play.
        assertEquals(0, this.game().state);
        this.press(Canvas.FIRE);
        this.frames(1);
        assertEquals(2, this.game().state);
    }

    @Test
    public void heldKeysTurnTheAimWithARampAndMoveThePowerWithinItsLimits() throws Exception {
        final GameScreen game = this.play();
        final int left = this.view.getKeyCode(Canvas.LEFT);
        this.view.keyPressed(left);
        this.frames(3);
        // Three held frames turn the aim by six steps of 6553, and releasing the key zeroes the
        // turn speed, so the next frame leaves the angle as it is.
        assertEquals(6553 * 6, game.angle);
        this.view.keyReleased(left);
        assertEquals(0, game.spinSpeedA);
        this.frames(1);
        assertEquals(6553 * 6, game.angle);
        this.view.keyPressed(this.view.getKeyCode(Canvas.RIGHT));
        this.frames(1);
        // One frame of right gives back a single step, 6 - 1 = 5.
        assertEquals(6553 * 5, game.angle);
        this.view.keyReleased(this.view.getKeyCode(Canvas.RIGHT));
        this.view.keyPressed(this.view.getKeyCode(Canvas.UP));
        this.frames(40);
        // Forty frames of up stop at -2949120, which is -45 << 16, and forty of down stop at
        // -327680, which is -5 << 16.
        assertEquals(-2949120, game.shotPower);
        this.view.keyReleased(this.view.getKeyCode(Canvas.UP));
        this.view.keyPressed(this.view.getKeyCode(Canvas.DOWN));
        this.frames(40);
        assertEquals(-327680, game.shotPower);
    }

    @Test
    public void fireLaunchesTheCueBallAndAMissSpendsAMove() throws Exception {
        final GameScreen game = this.play();
        this.press(Canvas.FIRE);
        this.frames(1);
        // Angle 0 and power -20.0 give 0 across and -1310720 * 126 >> 9 = -322560 down the table.
        assertEquals(88L << 16, game.positions[0][0]);
        assertEquals((104L << 16) - 322560, game.positions[0][1]);
        this.shoot(game);
        for (int i = 0; i < game.ballCount; ++i) {
            assertEquals(0, game.velocities[i][0]);
            assertEquals(0, game.velocities[i][1]);
        }
        // Play starts with 4 moves, and a miss with no ball pocketed leaves 3.
        assertEquals(3, game.movesLeft);
        assertEquals(2, game.state);
    }

    @Test
    public void aPocketedBallSparesTheMoveAndAPocketedCueBallEndsTheGame() throws Exception {
        final GameScreen game = this.play();
        // 14,14 is a pocket, so ball 1 drops in, and the move is not spent.
        place(game, 1, 14, 14);
        this.shoot(game);
        assertTrue(game.ballDone[1]);
        assertEquals(4, game.movesLeft);
        assertEquals(2, game.state);
        // A cue ball at 164,104 ends up pocketed, which moves the game to state 8.
        place(game, 0, 164, 104);
        this.shoot(game);
        assertEquals(8, game.state);
    }

    @Test
    public void theLastMissEndsTheGameAndFireRestartsTheLevel() throws Exception {
        final GameScreen game = this.play();
        // With one move left, a miss ends the game, and FIRE restarts level 1 with its 4 moves.
        game.movesLeft = 1;
        this.shoot(game);
        assertEquals(8, game.state);
        this.press(Canvas.FIRE);
        this.frames(1);
        assertEquals(0, game.state);
        assertEquals(1, game.levelNumber);
        assertEquals(4, game.movesLeft);
    }

    @Test
    public void theLastBallPocketedCompletesTheLevelSavesItAndLeadsToTheNext() throws Exception {
        final GameScreen game = this.play();
        place(game, 1, 14, 14);
        // Both object balls sit on pockets, so one shot clears the table, and the level reached is
        // saved as 2.
        place(game, 2, 14, 194);
        this.shoot(game);
        assertEquals(4, game.state);
        assertEquals(2, GameController.level);
        // FIRE goes from state 4 to 5 and then to 7, and two frames go through 6 to 0 on level 2,
        // which has 4 balls and a new background.
        this.press(Canvas.FIRE);
        assertEquals(5, game.state);
        this.press(Canvas.FIRE);
        assertEquals(7, game.state);
        this.frames(1);
        assertEquals(6, game.state);
        this.frames(1);
        assertEquals(0, game.state);
        assertEquals(4, game.ballCount);
        assertEquals(0x1e4e7a, rgb(game.backgroundSprite.images[0], 0, 0));
        // A fresh start reads the saved level back as 2.
        this.restart();
        assertEquals(2, GameController.level);
    }

    @Test
    public void softKeysHideNotifyAndAHeldUpFrameLoopPause() throws Exception {
        final GameScreen game = this.play();
        // The primary soft key pauses play (state 3) at a 200 ms delay, and pressing it again
        // resumes play at 25 ms.
        this.key(GameScreen2.KEY_PRIMARY_SOFT);
        this.frames(1);
        assertEquals(3, game.state);
        assertEquals(200, GameScreen2.getDelay());
        this.key(GameScreen2.KEY_PRIMARY_SOFT);
        assertEquals(2, game.state);
        assertEquals(25, GameScreen2.getDelay());
        // hideNotify pauses on the next frame.
        this.view.hideNotify();
        this.frames(1);
        assertEquals(3, game.state);
        this.key(GameScreen2.KEY_PRIMARY_SOFT);
        // Backdating the last frame start by 5 s makes the running loop pause by itself; the test
        // waits up to 100 × 20 ms for it.
        field("lastFrameStart").setLong(this.view, System.currentTimeMillis() - 5000L);
        this.view.start();
        for (int i = 0; i < 100 && game.state != 3; ++i) {
            Thread.sleep(20L);
        }
        this.stopLoop();
        assertEquals(3, game.state);
        // After resuming, the secondary soft key pauses; pressed again while paused, it returns to
        // the menu on the next frame.
        this.key(GameScreen2.KEY_PRIMARY_SOFT);
        this.key(GameScreen2.KEY_SECONDARY_SOFT);
        assertEquals(3, game.state);
        this.key(GameScreen2.KEY_SECONDARY_SOFT);
        this.frames(1);
        assertNotNull(this.menu());
    }

    @Test
    public void tapsPressTheTouchBarButtonsAndTheSoftKeys() throws Exception {
        final GameScreen game = this.play();
        final int x = this.view.offsetX;
        final int y = this.view.offsetY;
        // Taps are given relative to the view's offset: 16,237 is the left-turn button, held until
        // release; 10,205 is the primary soft key; 170,205 is the secondary soft key.
        this.view.pointerPressed(x + 16, y + 237);
        assertTrue(game.turningLeft);
        this.view.pointerReleased(x + 16, y + 237);
        assertFalse(game.turningLeft);
        this.view.pointerPressed(x + 10, y + 205);
        assertEquals(3, game.state);
        this.view.pointerPressed(x + 170, y + 205);
        this.frames(1);
        assertNotNull(this.menu());
    }

    @Test
    public void starSkipsTheLevelOnlyWithTheCheatByteOn() throws Exception {
        final GameScreen game = this.play();
        // The settings used here turn the cheat off, so star is ignored; try/finally turns the
        // cheat off again for the other tests.
        assertFalse(LevelGame.cheatEnabled);
        this.view.keyPressed(Canvas.KEY_STAR);
        assertEquals(2, game.state);
        LevelGame.cheatEnabled = true;
        try {
            this.view.keyPressed(Canvas.KEY_STAR);
        }
        finally {
            LevelGame.cheatEnabled = false;
        }
        // With the cheat on, star completes the level and saves level 2.
        assertEquals(4, game.state);
        assertEquals(2, GameController.level);
    }

    @Test
    public void collideExchangesTheNormalPartsOfApproachingBallsOnce() throws Exception {
        final GameScreen game = this.play();
        place(game, 0, 50, 100);
        place(game, 1, 60, 100);
        game.velocities[0][0] = 65536;
        // Equal balls meeting head on swap their speeds along the line between them: the cue ball
        // stops and ball 1 takes 65536. A second call finds them separating and changes nothing.
        assertTrue(game.collide(0, 1));
        assertEquals(0, game.velocities[0][0]);
        assertEquals(65536, game.velocities[1][0]);
        assertFalse(game.collide(0, 1));
        assertEquals(65536, game.velocities[1][0]);
        place(game, 1, 80, 100);
        game.velocities[0][0] = 65536;
        game.velocities[1][0] = 0;
        // At 30 pixels apart, the balls do not collide.
        assertFalse(game.collide(0, 1));
        // A pair one above the other, moving apart, keeps its speeds.
        place(game, 1, 50, 110);
        game.velocities[0][0] = 0;
        game.velocities[0][1] = -65536;
        assertFalse(game.collide(0, 1));
        assertEquals(-65536, game.velocities[0][1]);
        game.velocities[0][0] = 65536;
        game.velocities[0][1] = 0;
        // A pair that has just hit is not tested again in a step.
        place(game, 1, 60, 100);
        // Balls 0 and 1 are marked as having just hit each other, so the update leaves ball 1
        // still.
        game.lastHitBall[0] = 1;
        game.lastHitBall[1] = 0;
        game.update(0L);
        assertEquals(0, game.velocities[1][0]);
    }

    @Test
    public void wallsReverseOnlyOutwardSpeedAndClearThePairMemory() throws Exception {
        final GameScreen game = this.play();
        // A ball at x 19 moving left bounces, and its pair memory resets to 255. At x 15, already
        // moving right, it keeps its positive speed.
        place(game, 0, 19, 60);
        game.velocities[0][0] = -65536;
        game.lastHitBall[0] = 1;
        game.update(0L);
        assertTrue(game.velocities[0][0] > 0);
        assertEquals(255, game.lastHitBall[0]);
        place(game, 0, 15, 60);
        game.update(0L);
        assertTrue(game.velocities[0][0] > 0);
    }

    @Test
    public void ballsWithinTenPixelsOfAPocketAreCapturedAndSnapped() throws Exception {
        final GameScreen game = this.play();
        // 24,14 is 10 pixels from the pocket at 14,14, so the ball is captured and snapped onto
        // it; 25,194 is 11 pixels from 14,194, so that ball stays in play.
        place(game, 1, 24, 14);
        place(game, 2, 25, 194);
        game.update(0L);
        assertTrue(game.ballDone[1]);
        assertEquals(14L << 16, game.positions[1][0]);
        assertFalse(game.ballDone[2]);
        assertEquals(2, game.ballsLeft);
    }

    @Test
    public void sinAndCosReadTheQuarterTableInEachQuadrant() throws Exception {
        final GameScreen game = this.play();
        // Angles run 256 to a turn in 16.16, with a table peak of 126: 32, an eighth of a turn,
        // gives 89, and half a turn gives a cos of -126.
        assertEquals(89, game.sin(32 << 16));
        assertEquals(87, game.sin(96 << 16));
        assertEquals(-89, game.sin(160 << 16));
        assertEquals(-87, game.sin(224 << 16));
        assertEquals(126, game.cos(0));
        assertEquals(-126, game.cos(128 << 16));
    }

    @Test
    public void spriteSheetCutsFramesAndMirrorsThem() throws Exception {
        // The test sheet has two frames, 2 and 1 pixels wide. Flag 32 mirrors, 1024 flips, 1056
        // does both, and 2112 = 2048 + 64 sets neither bit, so the frame is unchanged.
        final SpriteSheet sheet = SpriteSheet.load("/mirror.hex");
        assertEquals(2, sheet.width);
        assertEquals(1, sheet.images[1].getWidth());
        assertEquals(0xffff00, rgb(sheet.images[1], 0, 0));
        assertEquals(0xff0000, rgb(sheet.images[0], 0, 0));
        assertEquals(0x00ff00, rgb(SpriteSheet.load("/mirror.hex", 32).images[0], 0, 0));
        assertEquals(0x0000ff, rgb(SpriteSheet.load("/mirror.hex", 1024).images[0], 0, 0));
        assertEquals(0xffffff, rgb(SpriteSheet.load("/mirror.hex", 1056).images[0], 0, 0));
        assertEquals(0xff0000, rgb(SpriteSheet.load("/mirror.hex", 2112).images[0], 0, 0));
    }
}
