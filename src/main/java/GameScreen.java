/*
 * Runs a pocket-billiards level on a fixed 176x208 canvas, with every ball position and velocity
 * held as a 16.16 fixed-point long. startLevel reads the level's ball and move counts, paints the
 * static table once into a shared offscreen image and scatters the balls. render copies that image
 * and draws the balls each frame, and while state is 2 it first calls update to advance the
 * physics one step. The key handlers only set held-key flags and state codes, which update and
 * render read later. The integer state field selects the screen, and subState tracks aiming,
 * launch and rolling during play.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen  {

	
	

	/**
	 * Per-ball [x, y] in 16.16 pixels; the integer part is the pixel used for wall, pocket and
	 * drawing tests.
	 */
	public long[][] positions;
	/**
	 * Per-ball [vx, vy] in 16.16 pixels per update; added to positions each step, then damped.
	 */
	public long[][] velocities;
	public int[] lastHitBall;
	public boolean[] ballDone;
	/**
	 * Time in ms until which a pocketed ball is still drawn at its pocket, one second after it
	 * drops.
	 */
	public long[] doneTime;	
	
	public boolean turningUp, turningDown, turningLeft, turningRight;
	public int ballCount;
	/**
	 * 16.16 angle whose integer part, masked to 0..255, is a step in sin's 256-step turn.
	 */
	public int angle;
	/**
	 * Negative 16.16 launch strength; startLevel sets -20.0 and update keeps it between -45.0 and
	 * -5.0.
	 */
	public int shotPower;
	/**
	 * Per-step growth for held down (accelTicks) and up (accelTicksB), each rising by 6553 (about
	 * 0.1) per step so a longer hold changes power faster; release resets them to 0.
	 */
	public int accelTicks, accelTicksB;
	/**
	 * Spin per step for left (A) and right (B), rising by 6553 each step up to 393216 (6.0 angle
	 * steps).
	 */
	public int spinSpeedA, spinSpeedB;
	/**
	 * Copied from GameController.level when the object is built, then incremented together with it
	 * in nextLevel.
	 */
	public int levelNumber = GameController.level;
	public int state;
	/**
	 * 0 while balls are still and aiming is allowed, 1 once FIRE asks for a launch, 2 while balls
	 * roll.
	 */
	public int subState;
	public int ballsLeftAtShot;
	
	public boolean repaintNeeded = true;
	/**
	 * Toggled every frame on message and pause screens; the hint and pause labels draw only when
	 * it is true, so they flash.
	 */
	public boolean blink;
	
	/**
	 * Shots left; update decrements it only after a shot that pockets nothing.
	 */
	public int movesLeft;
	public int ballsLeft;
	/**
	 * Starts at 0; returnToMenu sets 3 and getStatus exposes it.
	 */
	public int status;
	
	public SpriteSheet backgroundSprite;
	public SpriteSheet ballSprite;
	
	public SpriteSheet[] buttonSprites;

	public SpriteSheet messageSprite;
	public SpriteSheet pocketSprite;
	public SpriteSheet bounceSprite;
	public SpriteSheet digitSprite;
	
	public String levelCompleteText;
	public String hintText;
	public String helpText;
	public String quitText;
	public String levelText;
	public String loadingText;
	public String titleText;
	public String resumeLabel;
	public String menuLabel;
	
	
	/**
	 * Allocates the five two-element vectors that collide reuses on every call, so a collision
	 * allocates nothing, then builds the first level and sets the view to full screen with no
	 * padding.
	 */
	public GameScreen() {
		status = 0;
		
		backgroundSprite = null;
		ballSprite = null;
		buttonSprites = new SpriteSheet[3];
		pocketSprite = null;
		bounceSprite = null;
		digitSprite = null;
		
		normal = new long[2]; 
		tmpVelA = new long[2];
		scratchA = new long[2];
		tmpVelB = new long[2];
		scratchC = new long[2];
		
		startLevel(true);
		GameController.view.setBounds(0, 0, WIDTH, HEIGHT);
		GameController.view.setPadding(0, 0, 0, 0);
		return;
	}
	
	public static final int WIDTH   = 176;
	public static final int HEIGHT  = 208;
	public static final int MID_Y   = HEIGHT >> 1;
	/**
	 * Far-wall limits for a ball's integer coordinate: 157 across and 189 down, matching the
	 * near-wall limit of 19 (12 + 7) used in update.
	 */
	public static final int maxX    = WIDTH - 12 - 7;
	public static final int maxY    = HEIGHT - 12 - 7;
	
	/**
	 * Returns true only when the balls touch and approach, after exchanging their velocity parts
	 * along the line between centers while keeping the parts across it, as for equal masses;
	 * update uses the result to record the pair.
	 */
	public final boolean collide(int firstIndex, int secondIndex) {
		long dx = this.positions[firstIndex][0] - this.positions[secondIndex][0];
		long dy = this.positions[firstIndex][1] - this.positions[secondIndex][1];
		// distSq is in 16.16 squared pixels; BALL_COLLIDE_DIST_SQ is 289 << 16, so centers 17
		// pixels apart or closer count as touching.
		long distSq = fixedMul(dx, dx) + fixedMul(dy, dy);
		
		if (distSq <= BALL_COLLIDE_DIST_SQ) {
			this.normal[0] = this.positions[firstIndex][0] - this.positions[secondIndex][0];
			this.normal[1] = this.positions[firstIndex][1] - this.positions[secondIndex][1];
			
			// normal becomes a 16.16 unit vector pointing from the second ball toward the first.
			normalize(this.normal);
			
			computeBounce(this.velocities[firstIndex], this.normal, this.tmpVelA);
			computeBounce(this.velocities[secondIndex], this.normal, this.tmpVelB);
			
			// The relative speed along the normal is tested. A negative value means the balls
			// already move apart, so no exchange happens and repeated overlap frames do not
			// re-bounce.
			long relativeSpeed = fixedMul(this.tmpVelB[0] - this.tmpVelA[0], this.normal[0])
					+ fixedMul(this.tmpVelB[1] - this.tmpVelA[1], this.normal[1]);
			if (relativeSpeed>=0) {
				// The scratch vectors keep each ball's part across the normal, and each ball then
				// adds the other's normal part; e.g. ball A moving (3, 0) hitting resting ball B
				// head-on along x ends at (0, 0) while B leaves at (3, 0).
				this.scratchA[0] = this.velocities[firstIndex][0] - this.tmpVelA[0];
				this.scratchA[1] = this.velocities[firstIndex][1] - this.tmpVelA[1];
				
				this.scratchC[0] = this.velocities[secondIndex][0] - this.tmpVelB[0];
				this.scratchC[1] = this.velocities[secondIndex][1] - this.tmpVelB[1];
				
				this.velocities[firstIndex][0] = this.scratchA[0]+this.tmpVelB[0];
				this.velocities[firstIndex][1] = this.scratchA[1] + this.tmpVelB[1];
				
				this.velocities[secondIndex][0] = this.scratchC[0]+this.tmpVelA[0];
				this.velocities[secondIndex][1] = this.scratchC[1]+this.tmpVelA[1];
				
				return true;
			}
		}
		
		return false;
	}
	
	public final int cos(int value) {
		// Adds 64 << 16, a quarter of the 256-step turn, so cosine reads the same table as sin.
		return sin(value + 4194304);//0x400000
	}
	
	private static final long fixedDiv(long left, long right) {
		// left is pre-shifted by 16 so the quotient keeps its fraction; e.g. 65536 (1.0) over
		// 131072 (2.0) gives 32768 (0.5).
		return (left << 16) / right;
	}
	

	public final void setStateEnd()
	{
		// State 8 shows quitText; FIRE then moves to 9, where render restarts through
		// startLevel(true).
		state = 8;
		
		return;
	}
	
	/**
	 * One physics step, run by render only in state 2; now is the current time in ms. Order:
	 * launch, held keys, pair collisions, pocket test, wall reflection, move and damp, and
	 * end-of-shot rules once every ball is still.
	 */
	public final void update(long now) {
		int index;
		
		// subState 1 is set by FIRE. Ball 0 is given a velocity from shotPower and the
		// aim angle. Pair memory is cleared so every pair may collide again.
		if (this.subState == 1) {
			this.subState = 2;
			
			// ballsLeftAtShot keeps ballsLeft at launch. It is compared after the shot to tell whether
			// anything was pocketed.
			this.ballsLeftAtShot = this.ballsLeft;
			
			for (index = 0; index < this.ballCount; ++index) {
				this.lastHitBall[index] = 255;
			}
			
			// shotPower is a 16.16 power times a sine of about ±126. The >> 9 brings the result back
			// to the position scale.
			this.velocities[0][0] = ((this.shotPower * this.sin(this.angle)) >> 9);
			
			this.velocities[0][1] = ((this.shotPower * this.cos(this.angle)) >> 9);
			
		}
		
		if (this.turningLeft) {
			// The spin grows by about 0.1 angle step per update up to 6.0, so a tap turns finely
			// and a hold turns fast.
			this.spinSpeedA = Math.min(this.spinSpeedA + 6553, 393216);
			this.angle += this.spinSpeedA;
		}
		
		if (this.turningRight) {
			this.spinSpeedB = Math.min(this.spinSpeedB + 6553, 393216);
			this.angle -= this.spinSpeedB;
		}
		
		if (this.turningUp) {
			this.accelTicksB += 6553;
			// shotPower is negative. Up makes it more negative, meaning stronger, down to a limit of
			// -45.0. Down weakens it to at most -5.0.
			this.shotPower = Math.max(this.shotPower - this.accelTicksB, -2949120);
		}
		
		if (this.turningDown) {
			// accelTicks grows on each held step, so power moves by 0.1, then 0.2 and so on, until
			// it reaches the cap.
			this.accelTicks += 6553;
			this.shotPower = Math.min(this.shotPower + this.accelTicks, -327680);
		}
		
		// Visits each unordered pair once; pocketed balls take no part.
		for (index = 0; index < this.ballCount; ++index) {
			for (int ballIndex = index + 1; ballIndex < this.ballCount; ++ballIndex) {
				if (!this.ballDone[index] && !this.ballDone[ballIndex]) {
					// lastHitBall[i] holds the index of the ball i last hit, or 255 for none. A
					// pair that just collided is skipped until a wall bounce or a new shot clears
					// the memory, so they cannot stick together.
					if ((this.lastHitBall[index] != ballIndex) || this.lastHitBall[ballIndex] != index) {
						if (this.collide(index, ballIndex)) {
							this.lastHitBall[index] = ballIndex;
							this.lastHitBall[ballIndex] = index;
						}
					}
				}
			}
		}
		
		int settledCount = 0;
		
		for (int index1 = 0; index1 < this.ballCount; ++index1) {
			// Pixel coordinates from before this step's move; the wall test below uses them.
			int screenX = (int)(this.positions[index1][0] >> 16);
			int screenY = (int)(this.positions[index1][1] >> 16);
			// holePositions holds six (x, y) pixel pairs, so j steps by two.
			for (int j = 0; j < holePositions.length; j += 2) {
				long dx = this.positions[index1][0] - (holePositions[j] << 16);
				long dy = this.positions[index1][1] - (holePositions[j + 1] << 16);
				long distSq = fixedMul(dx, dx) + fixedMul(dy, dy);
				// BALL_REMOVE_DIST_SQ is 100 << 16, so a ball drops within 10 pixels of a pocket
				// center; the ballDone test keeps a pocketed ball from being counted twice.
				if (this.ballDone[index1] || distSq > BALL_REMOVE_DIST_SQ) continue;
				--this.ballsLeft;
				this.ballDone[index1] = true;
				this.doneTime[index1] = now + 1000;
				// Snapping the ball to the pocket center and zeroing its velocity make it count as
				// settled below.
				this.positions[index1][0] = (long) holePositions[j] << 16;
				this.positions[index1][1] = (long) holePositions[j + 1] << 16;
				this.velocities[index1][0] = 0;
				this.velocities[index1][1] = 0;
				break;
			}
			
			if (!this.ballDone[index1]) {
				// A wall flips a velocity only while the ball moves outward, so a ball still past
				// the limit on the next step is not flipped back into the wall; clearing
				// lastHitBall lets it hit its last partner again.
				if (screenX <= (12+7) && this.velocities[index1][0] < 0L
						|| screenX >= this.maxX && this.velocities[index1][0] > 0L) {
					this.velocities[index1][0] = (0 - this.velocities[index1][0]);
					this.lastHitBall[index1] = 255;
				}
				
				if (screenY <= (12+7) && this.velocities[index1][1] < 0L
						|| screenY >= this.maxY && this.velocities[index1][1] > 0L) {
					this.velocities[index1][1] = (0 - this.velocities[index1][1]);
					this.lastHitBall[index1] = 255;
				}
			}
			
			this.positions[index1][0] += this.velocities[index1][0];
			this.positions[index1][1] += this.velocities[index1][1];

			// Multiplying by 64225 / 65536 keeps about 98 percent of the speed per step.
			this.velocities[index1][0] = fixedMul(this.velocities[index1][0], MOTION_DAMPING_FIXED);//0xFAE1
			this.velocities[index1][1] = fixedMul(this.velocities[index1][1], MOTION_DAMPING_FIXED);
			// Below 6553 (about 0.1 pixel per step) on both axes a ball stops; pocketed balls
			// already have zero velocity, so they count as settled.
			if (Math.abs(this.velocities[index1][0]) < 6553 && Math.abs(this.velocities[index1][1]) < 6553) {
				this.velocities[index1][0] = 0;
				this.velocities[index1][1] = 0;
				++settledCount;
			}
		}
		
		// The shot ends only on a step where every ball, pocketed or not, counts as settled.
		if (this.subState == 2 && settledCount == this.ballCount) {
			this.subState = 0;
			
			if (this.ballsLeftAtShot == this.ballsLeft) {
				--this.movesLeft;
				if (this.movesLeft == 0) {
					this.setStateEnd();
				}
			}
			
			// Advances when no ball is left or only ball 0 is still out; otherwise a pocketed ball
			// 0 ends the game, and on levels with 12 balls so does a pocketed ball 11 while others
			// remain. E.g. with 3 balls and balls 1 and 2 pocketed, ballsLeft is 1 and ball 0 is
			// out, so nextLevel runs.
			if (this.ballsLeft != 0 && (this.ballsLeft != 1 || this.ballDone[0])) {
				if (this.ballDone[0]) {
					this.setStateEnd();
				}
				
				if (11 < this.ballDone.length && this.ballDone[11]) {
					if (this.ballsLeft > 1) {
						this.setStateEnd();
					}
				}
			} else {
				nextLevel();
			}
		}
	}
	
	/**
	 * Restores the delay and state saved when the pause began and resets the full-screen view.
	 */
	public final void resumeGame() {
		GameScreen2.setDelay(pauseToken);
		this.state = this.savedState;
		GameController.view.setBounds(0, 0, WIDTH, HEIGHT);
		GameController.view.setPadding(0, 0, 0, 0);
		this.requestRepaint();
	}

	/**
	 * Restores the saved delay and sets status 3 for getStatus callers; state stays 3.
	 */
	public final void returnToMenu() {
		GameScreen2.setDelay(pauseToken);
		
		this.status = 3;
	}
	
	/**
	 * Builds the level for levelNumber: runs from the constructor and from render in states 6 and
	 * 9, resetting state and input, reloading sheets, repainting the table and placing the balls.
	 */
	public final void startLevel(boolean minLevel) {
		
		
		this.state = 0;
		this.subState = 0;
		
		this.blink = true;
		this.repaintNeeded = true;
		
		// Levels past the end of the tables reuse their last entry; e.g. level 25 gives index 19,
		// so 12 balls and 1 move.
		int levelIndex = Math.min(this.levelNumber - 1, ballCounts.length-1);
		this.ballCount = ballCounts[levelIndex];
		this.movesLeft = moveCounts[levelIndex];
		this.ballsLeft = this.ballCount;
		this.angle = 0;
		this.shotPower = -1310720;
		
		// New arrays are needed because ballCount changes between levels.
		this.positions = new long[this.ballCount][2];
		this.velocities = new long[this.ballCount][2];
		this.lastHitBall = new int[this.ballCount];
		this.ballDone = new boolean[this.ballCount];
		this.doneTime = new long[this.ballCount];
		
		this.turningRight = false;
		this.turningLeft = false;
		this.turningUp = false;
		this.turningDown = false;
		
		this.spinSpeedA = 0;
		this.spinSpeedB = 0;
		this.accelTicksB = 0;
		this.accelTicks = 0;
		
		// messageSprite is dropped before gc and releaseCache so its memory is free before the new
		// sheets load.
		messageSprite = null;
		System.gc();
		GameController.releaseCache();
		
		// nextLevel clears backgroundSprite, so a new level loads a sheet chosen by cycling
		// levelNumber through levelSpriteCount; a restart from state 9 keeps the current one.
		if( backgroundSprite == null )
			backgroundSprite = new SpriteSheet( 2112, 1 + ( levelNumber - 1 ) % levelSpriteCount );
		
		// The offscreen image and its graphics are static, created once and repainted for each
		// level.
		if (GameScreen.bufferImage == null) {
			GameScreen.bufferImage = Image.createImage(WIDTH, HEIGHT);
			GameScreen.bufferGraphics = bufferImage.getGraphics();
		}
		
		// Load all sprite sheets and cache their setup.
		this.ballSprite = SpriteSheet.load("/k20.hex", 0);
		this.pocketSprite = SpriteSheet.load("/k21.hex", 0);
		this.bounceSprite = SpriteSheet.load("/k22.hex", 0);
		this.digitSprite = SpriteSheet.load("/k24.hex", 0);
		this.buttonSprites[0] = SpriteSheet.load("/k23.hex", 0);
		this.buttonSprites[1] = SpriteSheet.load("/k23.hex", 32);
		this.buttonSprites[2] = SpriteSheet.load("/k23.hex", 1024);
		
		// The layout is measured from the loaded sheets: the first button sheet's image width and
		// height, and the pocket sheet's width.
		int spriteFrameX = this.buttonSprites[0].images[0].getWidth();
		int spriteFrameY = this.buttonSprites[0].height;
		int pocketSize = this.pocketSprite.width;
		
		this.backgroundSprite.drawFrame(GameScreen.bufferGraphics, 0, 0, 0);
		
		GameScreen.bufferGraphics.setColor(3820858);
		GameScreen.bufferGraphics.fillRect(spriteFrameX,  0, 2, HEIGHT);
		GameScreen.bufferGraphics.fillRect(0, spriteFrameX, WIDTH, 2);

		
		this.buttonSprites[0].drawFrame( GameScreen.bufferGraphics, 1, pocketSize, 0);
		this.buttonSprites[2].drawFrame( GameScreen.bufferGraphics, 1, WIDTH - spriteFrameY- pocketSize, HEIGHT - spriteFrameX - this.buttonSprites[2].frameHeights[1]);
		
		// Each half of the table is drawn under its own clip so its pieces cannot spill into the
		// other half; the full clip returns before the pockets.
		setClipRect(GameScreen.bufferGraphics, 0, 0, WIDTH, HEIGHT >>1);
		
		this.buttonSprites[0].drawFrame(  GameScreen.bufferGraphics, 0, 0, 0);
		this.buttonSprites[1].drawFrame( GameScreen.bufferGraphics, 0, WIDTH - spriteFrameX - (this.buttonSprites[1].frameWidths[0]&255),pocketSize);
		
		setClipRect(GameScreen.bufferGraphics, 0, HEIGHT >>1, WIDTH, HEIGHT >>1);
		
		this.buttonSprites[0].drawFrame( GameScreen.bufferGraphics, 0, 0, HEIGHT - spriteFrameY);
		this.buttonSprites[1].drawFrame( GameScreen.bufferGraphics, 0, WIDTH - spriteFrameX - (this.buttonSprites[1].frameWidths[0]&255),HEIGHT - spriteFrameY - pocketSize);
		
		setClipRect(GameScreen.bufferGraphics, 0, 0, WIDTH, HEIGHT);
		
		// Six pocket frames at the corners and side midpoints, in the same spots as the pockets in
		// holePositions.
		this.pocketSprite.drawFrame( GameScreen.bufferGraphics, 0, 0, 0);
		this.pocketSprite.drawFrame( GameScreen.bufferGraphics, 1, WIDTH-pocketSize, 0);
		this.pocketSprite.drawFrame( GameScreen.bufferGraphics, 2, 0, (HEIGHT-pocketSize) >> 1);
		this.pocketSprite.drawFrame( GameScreen.bufferGraphics, 3, WIDTH-pocketSize, (HEIGHT-pocketSize) >> 1);
		this.pocketSprite.drawFrame( GameScreen.bufferGraphics, 4, 0, HEIGHT-pocketSize);
		this.pocketSprite.drawFrame( GameScreen.bufferGraphics, 5, WIDTH-pocketSize, HEIGHT-pocketSize);
		for (int i = 0; i < ballCount; ++i) {
			int vx = 1;
			this.velocities[i][0] = 0;
			this.velocities[i][1] = 0;
			
			// Retry random placement until the ball overlaps none of the earlier ones.
			while (vx != 0) {
				this.positions[i][0] = (26 + GameController.random(this.maxX - 19 - 15)) << 16;
				this.positions[i][1] =
						(26 + GameController.random(this.maxY - 19 - 15)) << 16;
				vx = 0;
				
				for (int start = 0; start < i; ++start) {
					long dx = this.positions[i][0] - this.positions[start][0];
					long dy = this.positions[i][1] - this.positions[start][1];
					long distSq = fixedMul(dx, dx) + fixedMul(dy, dy);
					// Any earlier ball within the collide distance forces a new random spot.
					if (distSq > BALL_COLLIDE_DIST_SQ) continue;
					vx = 1;
				}
			}
			
			this.lastHitBall[i] = 255;
			this.ballDone[i] = false;
			this.doneTime[i] = 0L;
		}
		
		// The strings are fetched once, since later calls find them set.
		if( hintText == null ) {
		 loadingText = GameController.getText( 9 );
		resumeLabel = GameController.getText( 0 );
		menuLabel = GameController.getText( 14 );
		 hintText = GameController.getText( 6 );
	}

		if( levelText == null ) {
		 titleText = GameController.getText( 5 );
		 levelCompleteText = GameController.getText( 7 );
		  quitText = GameController.getText( 8 );
		  helpText = GameController.getText( 11 );
		 levelText = GameController.getText( 10 );
		}
		GameScreen2.setDelay(25);
		
		return;
	}
	
	/**
	 * Pause and menu keys act first and are ignored in states 4 and 5; direction actions set held
	 * flags that update reads, and FIRE advances the state machine.
	 */
	public final void onKeyPressed(int keyCode, int action) {
		
		if( isPauseKey( keyCode )) {
			if( state == 4 || state == 5) {} else
			if( state == 3/*S_PAUSED*/ )
				resumeGame();
			else
				enterPause( true );
			return;
		}
		// The menu key leaves for the menu only when already paused; otherwise it pauses.
		if( isMenuKey( keyCode )) {
			if( state == 4 || state == 5)
			{}
			else
			if( state == 3/*S_PAUSED*/ )
				returnToMenu();
			else
				enterPause( false );
			return;
		}
		switch (keyCode)
		{
		case Canvas.KEY_STAR:
			if(LevelGame.cheatEnabled) {
				nextLevel();
			}
			break;
		default:
			switch( action )
			{
			case Canvas.UP:
				turningUp = true;
				break;
			case Canvas.RIGHT:
			this.turningRight = true;
				break;
			case Canvas.LEFT:
				this.turningLeft = true;
				break;
			case Canvas.DOWN:
				this.turningDown = true;
				break;
			case Canvas.FIRE:
				switch( state )
				{
				case 0:
					state = 1;
					break;
				case 2:
					// A launch is accepted only while the balls are still.
					if( subState == 0 )
					{
						subState = 1;
					}
					break;
				case 4:
					// nextLevel has already advanced levelNumber, so levelNumber - 2 picks the
					// sheet index of the level just finished; FIRE again moves on to 7 for
					// loading.
					messageSprite = null;
					System.gc();
					GameController.releaseCache();
					 messageSprite = SpriteSheet.loadByIndex( (1 + ( this.levelNumber - 2) % levelSpriteCount ), 64 );
					state = 5;
					break;
				case 5:
					state = 7;
					break;
				
				case 8:
					state = 9;
					break;
				}
				break;

			}
		}
	
		return;
	}
	
	public final boolean isPauseKey( int keyCode ) {
		return ( keyCode == GameScreen2.KEY_PRIMARY_SOFT );
	}

	public final boolean isMenuKey( int keyCode ) {
		return ( keyCode == GameScreen2.KEY_SECONDARY_SOFT );
	}
	
	/**
	 * Clears the held flag and zeroes its growth counter, so the next press starts slowly again;
	 * soft keys are ignored.
	 */
	public final void onKeyReleased(int keyCode, int action) {
		if( !isPauseKey( keyCode ) && !isMenuKey( keyCode )) {
		switch (keyCode)
		{
		default:
			switch( action )
			{	
			case Canvas.UP:
				this.turningUp = false;
				this.accelTicksB = 0;
				break;
			case Canvas.RIGHT:
				this.turningRight = false;
				this.spinSpeedB = 0;
				break;
			case Canvas.LEFT:
				this.turningLeft = false;
				this.spinSpeedA = 0;
				break;
			case Canvas.DOWN:
				this.turningDown = false;
				this.accelTicks = 0;
				break;
			}
				
		}
		}
	return;
	}

	private static final long fixedMul( long left, long right ) {
		// 16.16 product; e.g. 131072 (2.0) times 98304 (1.5) >> 16 gives 196608 (3.0).
		return left * right >> 16;
	}
	
	private static final void normalize(long[] vec) {
		// Divides both parts by the isqrt magnitude, so the vector ends with length 1.0 (65536).
		long magnitude = isqrt(fixedMul(vec[0], vec[0]) + fixedMul(vec[1], vec[1]));
		vec[0] = fixedDiv(vec[0], magnitude);
		vec[1] = fixedDiv(vec[1], magnitude);
	}
	
	/**
	 * Draws one frame and also drives the game: it steps physics in state 2 and moves the state
	 * machine through the switch at the end.
	 */
	public final void render( Graphics g ) {
		
		// State 7 draws the loading screen and returns; the next frame, in state 6, runs
		// startLevel, so the text is visible during the slow load.
		if( state == 7) {
			messageSprite.drawFrame( g, 0, 0, 0 );
			GameController.drawText(g, loadingText, 10000, (HEIGHT - GameController.messageFont.getHeight() >> 1) - (LevelGame.lineHeight >>1));
			state = 6;
			return;
			
		} else if( state != 6) {
		
			if( state != 5) {
				long now = System.currentTimeMillis();
				if( state == 2 ) {
					update(now);
				}
				
				g.drawImage( GameScreen.bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT );
				// Shadows go first, clipped to the inner table and offset (+2, +7) from each
				// ball's top left, so the balls cover them.
				GameScreen.setClipRect( g, 12, 12, WIDTH - 24, HEIGHT - 24 );
				for (int index = this.ballCount - 1; index >= 0; --index) {
					if(this.ballDone[index]) continue;
					int screenX = ((int) this.positions[index][0] >> 16) - 7;
					int screenY = ((int) this.positions[index][1] >> 16) - 7;
					
					this.bounceSprite.drawFrame( g, 0, screenX + 2, screenY + 7 );
				}
				
				GameScreen.setClipRect(g, 1, 1, WIDTH - 2, HEIGHT-2);
				
				// Reverse order draws ball 0 last, on top of the others.
				for (int b = this.ballCount - 1; b >= 0; --b) {
					if(this.ballDone[b] && (this.doneTime[b] <= now)) continue;
					
					int screenX = ((int) this.positions[b][0] >> 16) - 7;
					int screenY = ((int) this.positions[b][1] >> 16) - 7;

					// The aim line and the moves counter show only for ball 0 while it waits for a
					// shot. The counter displays movesLeft - 1 as two digits. With a 16.16 shotPower
					// the >> 22 shrinks the line to a few pixels.
					if (b == 0 && this.state == 2 && this.subState == 0 && !ballDone[b]) {
						// E.g. movesLeft 11 shows digits 1 and 0; movesLeft 1 shows 0 and 0.
						int moves = this.movesLeft - 1;
						int moves10 = moves / 10;
						moves = moves - (moves/10)*10;
						int digitX =  WIDTH - this.pocketSprite.width - 21;
						int digitY =  HEIGHT   -9;
						this.digitSprite.drawFrame( g, moves10, digitX + 0, digitY );
						this.digitSprite.drawFrame( g, moves ,digitX + (16>>2), digitY );
						this.digitSprite.drawFrame( g, 10,    digitX + (16>>1), digitY );
						this.digitSprite.drawFrame( g, 11,    digitX + (16>>1) + (16>>2), digitY );
					
						int lineEndX = screenX + ( ( this.shotPower * sin(this.angle))>>22 ) + 7;
						int lineEndY = screenY + ( ( this.shotPower * cos(this.angle))>>22 ) + 7;
						g.setColor(0xffffff);
						g.drawLine(screenX + 7, screenY + 7, lineEndX, lineEndY);
						this.bounceSprite.drawFrame(g, 1, lineEndX - 2, lineEndY - 2);
						
						
					}
					
					this.ballSprite.drawFrame( g, b, screenX, screenY );
					
				}
				
			} else {
				messageSprite.drawFrame( g, 0, 0, 0 );
			}
		}
		switch (this.state)
		{
		case 0:// info screen
			GameScreen2.setDelay(200);
			// At the 200 ms delay blink flips every frame, so the hint flashes; the second number
			// is levelNumber + 1 capped at 11.
			drawMessage( g, titleText + " " + this.levelNumber, "" + Math.min( this.levelNumber + 1, 11 ) + " " + levelText, false );
			this.blink = !this.blink;
			this.requestRepaint();
			break;
		case 1:
			
			GameScreen2.setDelay( 25 );
			// Clears any stale pause request so play does not pause on its first frame.
			GameController.pauseRequested = false;
			this.state = 2;
			break;
			
		case 2:
			// A pause asked for through GameController is honored only during play and saves the
			// same values as enterPause.
			if( GameController.pauseRequested ) {
				GameController.pauseRequested = false;
				savedState = this.state;
				pauseToken = GameScreen2.getDelay();
				state = 3 /*S_PAUSED*/;
			}
			break;
		case 3:
			GameScreen2.setDelay( 200 );
			if( this.blink ) {
				GameController.drawText( g, resumeLabel, 1, HEIGHT - LevelGame.lineHeight - 1 );
				GameController.drawText( g, menuLabel, WIDTH - GameController.drawText( null, menuLabel, 0, 0 ) - 1, HEIGHT - LevelGame.lineHeight - 1 );
			}
			this.blink = !this.blink;
			this.requestRepaint();
			break;
		
		case 4:
			GameScreen2.setDelay( 200 );
			drawMessage( g, levelCompleteText, null, false );
			this.blink = !this.blink;
			this.requestRepaint();
			break;
		case 5:
			drawMessage( g, "", null, true);
			this.blink = !this.blink;
			break;
		case 6:
			this.startLevel(false);
			break;
		case 8:
			GameScreen2.setDelay( 200 );
			drawMessage( g, quitText, null, false );
			this.blink = !this.blink;
			this.requestRepaint();
			break;
		case 9:
			this.startLevel(true);
			break;
		}
	}
	
	

	public final void drawMessage( Graphics g, String info, String score, boolean left ) {
		// A full line height plus spacing when there is a score line, half of it without one, so a
		// single info line sits near the middle.
		int offset = ( LevelGame.lineHeight + LevelGame.lineSpacing ) / ( score == null ? 2 : 1 );
		int y = HEIGHT - LevelGame.lineHeight >> 1;
		
		GameController.drawText( g, info, 10000, y - offset );
		
		if( score != null ) {
			GameController.drawText( g, score, 10000, y );
		}
		
		if( blink ) {
			int hintY = y + offset;
			// When left is true the hint moves to the bottom line.
			if( left ) hintY = HEIGHT - LevelGame.lineHeight - 1;
			GameController.drawText( g, hintText, 10000, hintY );
		}
	}

	private static final void computeBounce(long[] velocity, long[] normal, long[] result) {
		// Projects velocity onto the unit normal as (v·n) times n; e.g. v (3, 4) with n (1, 0)
		// gives (3, 0).
		long dot = fixedMul(velocity[0], normal[0]) + fixedMul(velocity[1], normal[1]);
		result[0] = fixedMul(normal[0], dot);
		result[1] = fixedMul(normal[1], dot);
	}

	public final void requestRepaint() {
		repaintNeeded = true;
	}


	public static final void setClipRect(Graphics g, int x, int y, int width, int height) {
		g.setClip(x, y, width, height);

		return;
	}
	
	public final void enterPause(boolean showMessage) {

		// Saves state and the current delay, which resumeGame and returnToMenu restore.
		this.savedState = this.state;
		this.pauseToken = GameScreen2.getDelay();
		
		this.state = 3 /*S_PAUSED*/;
	}
	
	/**
	 * Per-level ball and move counts, indexed by levelNumber - 1 and clamped to the last entry.
	 */
	public static final byte[] ballCounts = new byte[]{3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12};

	public static final byte[] moveCounts = new byte[]{4, 5, 6, 7, 8, 9, 10, 11, 11, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1};
	private static final long BALL_REMOVE_DIST_SQ   = 6553600L;
	private static final long BALL_COLLIDE_DIST_SQ  = 18939904L;
	private static final int MOTION_DAMPING_FIXED   = 64225;
	
	/**
	 * Six pockets as (x, y) pixels: corners 14 in from each edge and side pockets 12 in at
	 * mid-height.
	 */
	public static final int[] holePositions = new int[]{14, 14, 12, MID_Y, 14, HEIGHT - 14, WIDTH - 14, 14, WIDTH - 12, MID_Y, WIDTH - 14, HEIGHT - 14};
	
	/**
	 * Scratch vectors filled and read within one collide call; they hold no state between calls.
	 */
	public long[] normal;
	
	public long[] scratchA;
	
	public long[] tmpVelA;
	
	public long[] scratchC;
	
	public long[] tmpVelB;

	public static final int levelSpriteCount = GameScreen2.backgroundCount;

	public static final byte[] sinTable = new byte[]{0, 0x03, 0x6, 0x9, 0xC, 0xF, 0x12, 0x15, 0x18, 0x1B, 0x1E, 0x21, 0x24, 0x27, 0x2A, 0x2D, 0x30, 0x33, 0x36, 0x39, 0x3B, 0x3E, 0x41, 0x43, 0x46, 0x49, 0x4B, 0x4E, 0x50, 0x52, 0x55, 0x57, 0x59, 0x5B, 0x5E, 0x60, 0x62, 0x64, 0x66, 0x67, 0x69, 0x6B, 0x6C, 0x6E, 0x70, 0x71, 0x72, 0x74, 0x75, 0x76, 0x77, 0x78, 0x79, 0x7A, 0x7B, 0x7B, 0x7C, 0x7D, 0x7D, 0x7E, 0x7E, 0x7E, 0x7E, 0x7E};
	
	public final int sin(int value) {
		// The masked integer part is a 256-step turn: 0..63 read the quarter-wave table forward,
		// 64..127 backward, and 128..255 repeat that half negated. The result is a plain int
		// amplitude, not 16.16.
		int index = value >> 16 & 255;
		if (index < 64) {
			return sinTable[index];
		} else {
			return index < 128 ? sinTable[127 - index] : (index < 192 ? 0 - sinTable[index - 128] : 0 - sinTable[63 - (index - 192)]);
		}
	}
	
	/**
	 * Digit-by-digit root that shifts num left each step instead of shifting result right; the
	 * final >> 8 makes a 16.16 input give a 16.16 root. E.g. 65536 (1.0): at the eighth step num
	 * 2^23 meets bit 2^23, result becomes 2^24, and >> 8 gives 65536.
	 */
	private static final long isqrt( long num ) {
		
		long bit = 0x40000000;
		long result = 0;
		
		while (bit >= 0x100) {
			long candidate;
			if (num >= (candidate = result + bit)) {
				num -= candidate;
				result = candidate + bit;
			}
			
			num <<= 1;
			bit >>= 1;
		}
		
		result >>= 8;
		
		return result;
	}

	
	public static Graphics bufferGraphics;
	public static Image bufferImage;

	public int pauseToken;

	public int savedState;
	
	public final int getStatus() {
		return status;
	}
	
	/**
	 * Advances both level counters, saves progress and shows the level-complete screen; clearing
	 * backgroundSprite makes the next startLevel load a new one.
	 */
	public final void nextLevel() {
		GameController.level++;
		this.levelNumber++;
		GameController.saveProgress();
		state = 4;
		backgroundSprite = null;
	}
}
