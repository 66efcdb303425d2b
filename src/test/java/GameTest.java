/*
 * Starts MicroEmulator's headless host once for the class, and before each test restarts the app
 * so that a fresh GameCanvas waits at the menu. Key presses and the status command go through the
 * host's display access. After each one, sync returns only once the host has handled that event.
 * The game's timer runs on its own thread, so timed checks poll canvas fields with waitFor. Later
 * tests set grid, spark and enemy fields directly and call canvas methods from the test thread.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Runs JonixMidlet in MicroEmulator's headless host and drives it through the host's event queue,
// while the game's own timer ticks.
public class GameTest
{
	// Claimed cells of a fresh grid: the border, two cells thick.
	static final int BORDER = 62 * 48 - 58 * 44;

	/**
	 * Static because the host starts only once; each test then takes a new canvas from it.
	 */
	static JonixMidlet midlet;
	GameCanvas c;

	@BeforeClass
	public static void startHost() throws Exception
	{
		Headless.main(new String[] { "--appclassloader", "system", "JonixMidlet" });
		// Starting the host does not guarantee that the MIDlet exists yet, so the test polls for
		// it.
		waitFor("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() != null);
		midlet = (JonixMidlet) MIDletBridge.getCurrentMIDlet();
	}

	@Before
	public void atMenu() throws Exception
	{
		// Each test starts on a new canvas at the menu.
		midlet.canvas = null;
		// With the canvas cleared, startApp builds a new one; job9 shows it keeps an existing
		// canvas otherwise.
		MIDletBridge.getMIDletAccess().startApp();
		c = midlet.canvas;
		waitFor("the menu", () -> c.state == GameCanvas.MENU);
	}

	/**
	 * Polls every 2 ms and fails with the given description once 20 seconds pass without the
	 * condition holding.
	 */
	static void waitFor(String what, BooleanSupplier condition) throws InterruptedException
	{
		long deadline = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean())
		{
			assertTrue("waiting for " + what, System.currentTimeMillis() < deadline);
			Thread.sleep(2);
		}
	}

	static DisplayAccess host()
	{
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	// Returns once the host has handled every event queued before it.
	static void sync() throws InterruptedException
	{
		CountDownLatch done = new CountDownLatch(1);
		// callSerially runs the callback after the events already queued, so the latch opens only
		// once those events are handled.
		host().getDisplay().callSerially(done::countDown);
		assertTrue(done.await(20, TimeUnit.SECONDS));
	}

	void press(int action) throws InterruptedException
	{
		// Key codes come from the canvas's own mapping of game actions, not from fixed device
		// keys.
		host().keyPressed(c.getKeyCode(action));
		sync();
	}

	void release(int action) throws InterruptedException
	{
		host().keyReleased(c.getKeyCode(action));
		sync();
	}

	void status() throws InterruptedException
	{
		host().commandAction(c.statusCommand, c);
		sync();
	}

	// Lets the timer tick n times.
	void ticks(int n) throws InterruptedException
	{
		for (int i = 0; i < n; i++)
		{
			// Any change of the byte counts, not only a larger value, so a wrap still counts as a
			// tick.
			final byte t = c.tick;
			waitFor("a tick", () -> c.tick != t);
		}
	}

	// Starts a game and pauses it. The open field becomes a pocket above row pocketEnd holding
	// every spark, claimed rows down to bandEnd, and an open strip above the bottom border.
	void pausedGame(int pocketEnd, int bandEnd) throws InterruptedException
	{
		press(Canvas.FIRE);
		release(Canvas.FIRE);
		waitFor("play", () -> c.state == GameCanvas.GAME);
		// The status command pauses play, so the field can be rewritten without the timer moving
		// anything.
		status();
		assertEquals(GameCanvas.CONTINUE, c.state);
		// Columns 2 to 59 form the open interior. For example, pausedGame(30, 41) claims rows 31
		// to 41, which leaves rows 2 to 30 as the pocket and rows 42 to 45 as the strip.
		for (int x = 2; x < 60; x++)
			for (int y = pocketEnd + 1; y <= bandEnd; y++)
				c.grid[x][y] = 1;
		for (int i = 0; i < c.sparkCount; i++)
		{
			c.sparkX[i] = 10;
			c.sparkY[i] = 3;
		}
		// With no enemies, nothing on claimed ground can kill the player.
		c.enemyCount = 0;
	}

	// UP until the player is on open ground, where it keeps going after the release.
	void leaveClaimedGround() throws InterruptedException
	{
		press(Canvas.UP);
		waitFor("the trail", () -> c.drawing);
		release(Canvas.UP);
	}

	int cells(int value)
	{
		int n = 0;
		// Counts the whole grid, borders included, so a fresh grid gives BORDER for value 1.
		for (int x = 0; x < c.gridCols; x++)
			for (int y = 0; y < c.gridRows; y++)
				if (c.grid[x][y] == value)
					n++;
		return n;
	}

	@Test
	public void job1StartShowsMenuOnAFittingGrid()
	{
		assertSame(c, host().getCurrent());
		assertEquals("0% 0", c.statusCommand.getLabel());
		assertEquals(62, c.gridCols);
		assertEquals(48, c.gridRows);
		// The cell size is the largest whole pixel count that fits 62 columns and 48 rows, and the
		// offsets centre the leftover pixels.
		assertEquals(Math.min(c.getWidth() / 62, c.getHeight() / 48), c.cellSize);
		assertEquals((c.getWidth() - 62 * c.cellSize) / 2, c.offsetX);
		assertEquals((c.getHeight() - 48 * c.cellSize) / 2, c.offsetY);
	}

	@Test
	public void job2SpeedStepsAndStopsAtTheEnds() throws Exception
	{
		assertEquals(1, c.speed);
		press(Canvas.UP);
		press(Canvas.UP);
		// Speed stops at 0 after two UPs and at 2 after three DOWNs.
		assertEquals(0, c.speed);
		for (int i = 0; i < 3; i++)
			press(Canvas.DOWN);
		assertEquals(2, c.speed);
	}

	@Test
	public void job3StatusCommandStartsANewGame() throws Exception
	{
		status();
		waitFor("play", () -> c.state == GameCanvas.GAME);
		assertEquals(3, c.lives);
		assertEquals(0, c.level);
		assertEquals(0, c.score);
		assertEquals(BORDER, cells(1));
		// The enemy starts on claimed ground and every spark on open ground, while the player
		// starts mid-bottom on the border.
		assertEquals(1, c.grid[c.enemyX[0]][c.enemyY[0]]);
		for (int i = 0; i < c.sparkCount; i++)
			assertEquals(0, c.grid[c.sparkX[i]][c.sparkY[i]]);
		assertEquals(31, c.playerX);
		assertEquals(47, c.playerY);
	}

	@Test
	public void job4TrailCapturesTheRegionsWithNoSpark() throws Exception
	{
		pausedGame(30, 41);
		press(Canvas.LEFT);
		// Twelve ticks without motion after the release show that the player stops on claimed
		// ground.
		waitFor("a step on claimed ground", () -> c.playerX < 31);
		release(Canvas.LEFT);
		final int x = c.playerX;
		ticks(12);
		assertEquals(x, c.playerX);

		// From row 47 the player climbs through the strip until it meets the band at row 41. This
		// cuts off the strip, which holds no spark.
		leaveClaimedGround();
		waitFor("the capture", () -> c.percentClaimed > 0);
		waitFor("play", () -> c.state == GameCanvas.GAME);
		assertEquals(1, c.grid[x][43]);
		assertEquals(1, c.grid[2][45]);
		assertEquals(1, c.grid[59][42]);
		// Only the 58 by 29 pocket holding the sparks stays open.
		assertEquals(58 * 29, cells(0));
		assertEquals(43, c.percentClaimed);
		assertEquals(232 + 29 * 29, c.score);
		// The label shows the percentage and the score divided by ten, so 1073 becomes 107.
		assertEquals("43% 107", c.statusCommand.getLabel());
	}

	@Test
	public void job5StatusCommandPausesUntilAKey() throws Exception
	{
		press(Canvas.FIRE);
		waitFor("play", () -> c.state == GameCanvas.GAME);
		status();
		assertEquals(GameCanvas.CONTINUE, c.state);
		final int y = c.enemyY[0];
		final int sx = c.sparkX[0];
		// While the game is paused, neither the enemy nor the sparks move.
		ticks(12);
		assertEquals(y, c.enemyY[0]);
		assertEquals(sx, c.sparkX[0]);
		press(Canvas.LEFT);
		// Any key resumes play, as the state already shows right after the press is handled.
		assertEquals(GameCanvas.GAME, c.state);
		waitFor("the enemy", () -> c.enemyY[0] != y);
	}

	// Crosses the own trail: UP onto open ground, then DOWN back onto it.
	void dieOnTheTrail() throws InterruptedException
	{
		leaveClaimedGround();
		press(Canvas.DOWN);
		// Stepping back down onto the trail kills the player, and the flash shows as DELAYED.
		waitFor("the flash", () -> c.state == GameCanvas.DELAYED);
		release(Canvas.DOWN);
	}

	@Test
	public void job6DeathCostsALifeAndResetsTheRound() throws Exception
	{
		pausedGame(9, 20);
		dieOnTheTrail();
		waitFor("play", () -> c.state == GameCanvas.GAME);
		assertEquals(2, c.lives);
		// The trail is gone, the single enemy is back on the left border, the player is back at
		// its start, and the sparks are still in the pocket.
		assertEquals(0, cells(2));
		assertEquals(1, c.enemyCount);
		assertTrue(c.enemyX[0] < 3);
		assertEquals(31, c.playerX);
		assertEquals(47, c.playerY);
		for (int i = 0; i < c.sparkCount; i++)
			assertTrue(c.sparkY[i] < 10);
	}

	@Test
	public void job7LastDeathEndsTheGame() throws Exception
	{
		pausedGame(9, 20);
		c.lives = 1;
		dieOnTheTrail();
		waitFor("game over", () -> c.state == GameCanvas.GAMEOVER);
		assertEquals(0, c.lives);
		// At game over any key returns to the menu, with the grid reset to just the border.
		press(Canvas.LEFT);
		waitFor("the menu", () -> c.state == GameCanvas.MENU);
		assertEquals(BORDER, cells(1));
	}

	@Test
	public void job8RoundClearLeadsToTheNextLevel() throws Exception
	{
		// A four-row pocket means that closing off the strip claims 92 percent, which ends the
		// round.
		pausedGame(5, 41);
		leaveClaimedGround();
		waitFor("round over", () -> c.state == GameCanvas.ROUNDCLEAR);
		assertEquals(92, c.percentClaimed);
		press(Canvas.FIRE);
		assertEquals(1, c.level);
		// FIRE raises the level, adds the 49500 bonus and resets the claim for level 1. The new
		// score, 50573, shows as 5057.
		assertEquals(1073 + 49500, c.score);
		assertEquals("0% 5057", c.statusCommand.getLabel());
		assertEquals(3, c.sparkCount);
		assertEquals(BORDER, cells(1));
	}

	@Test
	public void job9ResumeGoesBackToTheGame() throws Exception
	{
		press(Canvas.FIRE);
		waitFor("play", () -> c.state == GameCanvas.GAME);
		MIDletBridge.getMIDletAccess().pauseApp();
		MIDletBridge.getMIDletAccess().startApp();
		assertSame(c, midlet.canvas);
		assertSame(c, host().getCurrent());
	}

	// The rules below call the canvas directly while it sits at the menu, where painting leaves the
	// game's fields alone.

	@Test
	public void captureFillKeepsEveryRegionWithASparkOpen()
	{
		// Level 0 gives the two sparks placed below.
		c.setupLevel(0);
		// A trail across the field from top to bottom with a spark on each side, and a second
		// trail closing off the top right corner, which holds none.
		for (int y = 2; y < 46; y++)
			c.grid[30][y] = 2;
		for (int x = 31; x < 60; x++)
			c.grid[x][10] = 2;
		c.sparkX[0] = 5;
		c.sparkY[0] = 44;
		c.sparkX[1] = 50;
		c.sparkY[1] = 44;
		c.resolveRound(false);
		assertEquals(0, c.grid[2][2]);
		assertEquals(0, c.grid[59][11]);
		// The trail is claimed, 44 cells down column 30 and 29 along row 10, together with the 29
		// by 8 corner above it. The two regions holding sparks stay open.
		assertEquals(BORDER + 44 + 29 + 29 * 8, cells(1));
		assertEquals(24, c.percentClaimed);
	}

	@Test
	public void roundTargetGrowsWithTheLevel() throws Exception
	{
		pausedGame(9, 41);
		c.level = 5;
		leaveClaimedGround();
		waitFor("the capture", () -> c.percentClaimed > 0);
		// The test polls for either state and then requires play to continue, since 84 percent is
		// short of the level-5 target.
		waitFor("the capture's end", () -> c.state == GameCanvas.GAME || c.state == GameCanvas.ROUNDCLEAR);
		assertEquals(GameCanvas.GAME, c.state);
		assertEquals(84, c.percentClaimed);
	}

	@Test
	public void levelStopsAtTenAndTheBonusNeedsOver80()
	{
		c.level = 10;
		c.percentClaimed = 80;
		c.state = GameCanvas.ROUNDCLEAR;
		// At exactly 80 percent no bonus is added, and at level 10 FIRE leaves the level
		// unchanged.
		c.keyPressed(c.getKeyCode(Canvas.FIRE));
		assertEquals(10, c.level);
		assertEquals(0, c.score);
	}

	@Test
	public void enemyAndSparkCountsGrowToTheirCaps()
	{
		int[] levels = { 0, 1, 2, 5, 8 };
		int[] enemies = new int[5], sparks = new int[5];
		for (int i = 0; i < 5; i++)
		{
			c.setupLevel(levels[i]);
			enemies[i] = c.enemyCount;
			sparks[i] = c.sparkCount;
			for (int e = 0; e < c.enemyCount; e++)
				assertEquals(1, c.grid[c.enemyX[e]][c.enemyY[e]]);
		}
		assertArrayEquals(new int[] { 1, 1, 2, 3, 4 }, enemies);
		assertArrayEquals(new int[] { 2, 3, 3, 5, 5 }, sparks);
	}

	@Test
	public void sparksKillTheDrawingPlayerAndEnemiesTheOneOnClaimedGround()
	{
		c.setupLevel(0);
		c.sparkX[0] = c.sparkX[1] = 20;
		c.sparkY[0] = c.sparkY[1] = 20;
		// A spark diagonal to the player kills it only while the player is drawing.
		c.playerX = 21;
		c.playerY = 21;
		c.moveEnemies();
		assertFalse(c.dead);
		c.drawing = true;
		c.sparkX[0] = c.sparkX[1] = 20;
		c.sparkY[0] = c.sparkY[1] = 20;
		c.moveEnemies();
		assertTrue(c.dead);

		c.dead = false;
		c.sparkX[0] = c.sparkX[1] = 40;
		c.sparkY[0] = c.sparkY[1] = 20;
		// A spark moving right from (40, 20) meets the trail at (41, 20), which kills the player
		// even though the player is far away.
		c.sparkMovingRight[0] = c.sparkMovingRight[1] = true;
		c.grid[41][20] = 2;
		c.moveEnemies();
		assertTrue(c.dead);

		c.dead = false;
		c.grid[41][20] = 0;
		c.sparkX[0] = c.sparkX[1] = 40;
		c.playerX = 2;
		c.playerY = 20;
		// An enemy beside the player kills it only once the player is off the trail.
		c.enemyX[0] = 1;
		c.enemyY[0] = 20;
		c.moveEnemies();
		assertFalse(c.dead);
		c.drawing = false;
		c.enemyX[0] = 1;
		c.enemyY[0] = 20;
		c.moveEnemies();
		assertTrue(c.dead);
	}
}
