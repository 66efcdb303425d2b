import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// This is the main Canvas class that does the drawing, input and game logic.
// It implements Runnable so it can be updated regularly.
public final class GameCanvas extends Canvas implements Runnable, CommandListener
{
	public final static byte
		MENU = 0,		//title screen and menu
		GAMEOVER = 1,		//game over screen
		GAME = 2,		//normal game state
		CLEAR = 3,		//clears the screen, then switches to nextState
		REDRAW = 4,		//redraws the whole grid, then switches to nextState
		ANIMATED = 5,		//set while the captured area is being resolved
		DELAYED = 6,		//player flashes after being killed
		CHANGELEVEL = 7,	//after a death: clears the trail and resets the enemies
		ROUNDCLEAR = 8,		//screen shown after completing a level
		CONTINUE = 9;		//game paused by the status command; any key resumes it

	public int
		lastAction,
		cellSize,
		offsetX,
		offsetY,
		gridRows,
		gridCols;

	public byte[][]
		grid;		//grid containing game map

	public int
		state,		//current state of the game
		nextState,	//state to change to next
		direction;	//game action of the key currently held

	public boolean 
		upHeld,
		downHeld,
		leftHeld,
		rightHeld;

	public int
		level,		//current level
		lives,		//lives remaining
		score,		//current score
		percentClaimed;	//percentage of the area claimed

	public boolean
		drawing,	//true if the player is outside the drawn-on area
		dead;		//true if some enemy has touched the player and killed him

	public byte
		tick = 0,	//since Java doesn't have unsigned values, make sure
		flashFrame;     //these values are always positive

	public int
		speed;

	public int[]         //enemy states
		enemyX,
		enemyY;
	public int[]
		prevEnemyX,
		prevEnemyY;
	public boolean[]
		enemyMovingRight,
		enemyMovingDown;
	public int
		enemyCount;

	public int[]         //spark states
		sparkX,
		sparkY;
	public int[]
		prevSparkX,
		prevSparkY;
	public boolean[]
		sparkMovingRight,
		sparkMovingDown;
	public int
		sparkCount;

	public int           //player position
		playerX,
		playerY;
	public ModuloRandom random;   //random number generator
	public Command          statusCommand;

	/**
	 * During play the status command pauses the game. In every other state it acts like FIRE.
	 */
	public void commandAction(Command command, Displayable displayable)
	{
		switch (state)
		{
			case GAME:
				nextState = GAME;
				state = CONTINUE;
				break;
			default:
				keyPressed(getKeyCode(FIRE));
				break;
		}
	}

	public GameCanvas()
	{
		setCommandListener(this);
		score = 0;
		updateStatus();
		upHeld = downHeld = leftHeld = rightHeld = false;
		random = new ModuloRandom();   //initialise the RNG
		direction = 0;
		lastAction = 0;
		state = CLEAR;
		nextState = MENU;
		speed = 1;

		int h = getHeight();
		int w = getWidth();
		int tempCell;

		// Both orientations are tried and the one giving larger cells wins. For example, a 176x208
		// screen gives 2 for 62x48 and 3 for 48x62, so it uses 48 columns, 62 rows, cells of 3 and
		// offsets 16 and 11.
		cellSize = h / 48;			//cell size for a 62x48 grid
		if ((tempCell = w / 62) < cellSize)
			cellSize = tempCell;

		int portraitCell = h / 62;		//cell size for a 48x62 grid
		if ((tempCell = w / 48) < portraitCell)
			portraitCell = tempCell;

		if (portraitCell > cellSize)
		{
			cellSize = portraitCell;
			gridRows = 62;
			gridCols = 48;
		}
		else
		{
			gridRows = 48;
			gridCols = 62;
		}

		offsetX = (w - gridCols * cellSize) >> 1;		//find the horizontal offset
		offsetY = (h - gridRows * cellSize) >> 1;	//find the vertical offset

		// Indexed grid[x][y], column first. Cell values are 0 empty, 1 claimed, 2 trail, and 4
		// only while resolveRound fills.
		grid = new byte[gridCols][];	//grid of bytes
		for (int i = 0; i < gridCols; i++)
			grid[i] = new byte[gridRows];
		resetGrid();
		// Started last, because each tick repaints and painting needs the grid and cell size
		// ready.
		new GameTimer(25, this);			//start 40fps timer
	}

	/**
	 * Sets a border two cells thick. It keeps spark coordinates in range, since sparks bounce off
	 * claimed cells before reaching the edge.
	 */
	public void resetGrid()
	{
		for (int y = 0; y < gridRows; y++)
			for (int x = 0; x < gridCols; x++)
				grid[x][y] = 0;

		for (int x = 0; x < gridCols; x++)   //set the borders to 1
		{
			grid[x][0] = 1;
			grid[x][1] = 1;
			grid[x][gridRows - 1] = 1;
			grid[x][gridRows - 2] = 1;
		}
		for (int y = 0; y < gridRows; y++)
		{
			grid[0][y] = 1;
			grid[1][y] = 1;
			grid[gridCols - 1][y] = 1;
			grid[gridCols - 2][y] = 1;
		}
	}

	public void paint(Graphics g)        //paints canvas
	{
		boolean doStep;
		int origX, origY;

		switch (state)
		{
			case MENU:
				drawTitle(g, (tick & 8) == 0);
				drawMenu(g);
				break;
			case GAMEOVER://game is over
				drawGameOver(g);
				nextState = MENU;
				break;
			case GAME:
				doStep = false;
				// Tick is 25 ms. Slow steps on 1 tick in 4, average on 1 in 2, fast on 3 in 4.
				switch (speed)
				{
					case 0:
						if ((tick & 3) == 0)
							doStep = true;
						break;
					case 1:
						if ((tick & 1) == 0)
							doStep = true;
						break;
					case 2:
						if ((tick & 3) != 0)
							doStep = true;
						break;
				}
				if (doStep)
				{
					boolean skipMove = false;
					int i;

					// Enemies sit on claimed cells, so their old spot is redrawn in claimed
					// colour. Sparks sit on empty cells, so theirs is redrawn black.
					g.setColor(0x7F00CF);
					for (i = 0; i < enemyCount; i++)
						g.drawRect(offsetX + (prevEnemyX[i] * cellSize), offsetY + (prevEnemyY[i] * cellSize), cellSize - 1, cellSize - 1);
					g.setColor(0x000000);
					for (i = 0; i < sparkCount; i++)
						g.drawRect(offsetX + (prevSparkX[i] * cellSize), offsetY + (prevSparkY[i] * cellSize), cellSize - 1, cellSize - 1);

					moveEnemies();

					g.setColor(0x00FF00);
					for (i = 0; i < enemyCount; i++)
						g.drawRect(offsetX + (enemyX[i] * cellSize), offsetY + (enemyY[i] * cellSize), cellSize - 1, cellSize - 1);
					g.setColor(0xFFFF7F);
					for (i = 0; i < sparkCount; i++)
						g.drawRect(offsetX + (sparkX[i] * cellSize), offsetY + (sparkY[i] * cellSize), cellSize - 1, cellSize - 1);

					switch (grid[playerX][playerY])
					{
						case 0:                 //empty cell: extend the trail
							g.setColor(0x00CF00);
							g.fillRect(offsetX + (playerX * cellSize), offsetY + (playerY * cellSize), cellSize, cellSize);
							grid[playerX][playerY] = 2;
							drawing = true;
							break;
						case 1:                 //back on the claimed area
							if (drawing)
							{
								if (!dead)
								{
									lastAction = 0;
									// This must come before the state change below, because
									// resolveRound overwrites state and nextState.
									resolveRound(false);
									updateStatus();
									// Skip moving this step so the redraw happens with the player
									// on the capture's end cell.
									skipMove = true;
									nextState = GAME;
									state = REDRAW;
									// Level 0 needs 80%. The cap at level 10 makes 90% the highest
									// target.
									if (percentClaimed >= (80 + level))
									{
										drawRoundOver(g);
										state = ROUNDCLEAR;
									}
								}
							}
							drawing = false;
							g.setColor(0x7F00CF);
							g.drawRect(offsetX + (playerX * cellSize), offsetY + (playerY * cellSize), cellSize - 1, cellSize - 1);
							break;
						case 2:                 //player crossed his own trail
							dead = true;
							break;
					}

					origX = playerX;
					origY = playerY;
					if ((!skipMove) && (!dead))
						movePlayer();
					if (drawing)
					{
						//player stood still: clear the cell so it isn't taken for the trail next step
						if ((origX == playerX) && (origY == playerY))
							grid[playerX][playerY] = 0;
					}

					g.setColor(0xFFFFFF);
					g.drawRect(offsetX + (playerX * cellSize), offsetY + (playerY * cellSize), cellSize - 1, cellSize - 1);
				}
				break;
			case CLEAR:
				clearScreen(g);
				state = nextState;
				break;
			case REDRAW:
				drawGrid(g);
				state = nextState;
				break;
			case DELAYED:
				// Cleared at once so run() does not take another life on every tick of the flash.
				dead = false;
				flashFrame++;
				g.setColor(random.nextModulo(0xFFFFFF));
				g.fillRect(offsetX + (cellSize * (playerX - 1)), offsetY + (cellSize * (playerY - 1)), cellSize * 3, cellSize * 3);
				// 20 frames at 25 ms is about half a second of flashing over the 3x3 block around
				// the player.
				if (flashFrame >= 20)
				{
					g.setColor(0x000000);
					g.fillRect(offsetX + (cellSize * (playerX - 1)), offsetY + (cellSize * (playerY - 1)), cellSize * 3, cellSize * 3);
					if (lives > 0)
						state = CHANGELEVEL;
					else
						state = GAMEOVER;
				}
				break;
			case CHANGELEVEL:
				// After a death the trail is wiped and enemies and player are reset, but sparks
				// keep their positions.
				resolveRound(true);
				setupEnemies(level);
				nextState = GAME;
				state = REDRAW;
				break;
		}
	}

	public void clearScreen(Graphics g)
	{
		g.setColor(0x000000);
		g.fillRect(0, 0, getWidth(), getHeight());
	}

	public void drawGrid(Graphics g)      //draws current game state
	{
		for (int y = 0; y < gridRows; y++)
			for (int x = 0; x < gridCols; x++)
				switch (grid[x][y])
				{
					case 0:
						g.setColor(0x000000);
						g.fillRect((x * cellSize) + offsetX, (y * cellSize) + offsetY, cellSize, cellSize);
						break;
					case 1:
						g.setColor(0x7F00CF);
						g.fillRect((x * cellSize) + offsetX, (y * cellSize) + offsetY, cellSize, cellSize);
						break;
				}
	}

	public void drawTitle(Graphics g, boolean flash)
	{
		// Eight one-pixel offsets draw the word around its centre, giving an outline. The centre
		// colour toggles every 8 ticks.
		final byte[] outline = { -1, -1, 0, -1, 1, -1, -1, 0, 1, 0, -1, 1, 0, 1, 1, 1 };
		int x, y;
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE));
		x = getWidth() >> 1;
		y = getHeight() >> 1;
		g.setColor(0x00FF00);
		for (int i = 0; i < 16; i += 2)
			g.drawString("Jonix", x + outline[i], y + outline[i + 1] - 25, Graphics.HCENTER | Graphics.BASELINE);
		if (flash)
			g.setColor(0x00CF00);
		else
			g.setColor(0x000000);
		g.drawString("Jonix", x, y - 25, Graphics.HCENTER | Graphics.BASELINE);
	}

	public void drawGameOver(Graphics g)
	{
		final byte[] outline = { -1, -1, 0, -1, 1, -1, -1, 0, 1, 0, -1, 1, 0, 1, 1, 1 };
		int x, y;
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE));
		x = getWidth() >> 1;
		y = getHeight() >> 1;
		g.setColor(0x00FF00);
		for (int i = 0; i < 16; i += 2)
			g.drawString("GAME OVER", x + outline[i], y + outline[i + 1] - 25, Graphics.HCENTER | Graphics.BASELINE);
		g.setColor(0x00CF00);
		g.drawString("GAME OVER", x, y - 25, Graphics.HCENTER | Graphics.BASELINE);
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
		// Score is kept ten times larger than shown.
		g.drawString("Score:" + Integer.toString(score / 10), x, y, Graphics.HCENTER | Graphics.BASELINE);
	}

	public void drawRoundOver(Graphics g)
	{
		final byte[] outline = { -1, -1, 0, -1, 1, -1, -1, 0, 1, 0, -1, 1, 0, 1, 1, 1 };
		int x, y;
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE));
		x = getWidth() >> 1;
		y = getHeight() >> 1;
		g.setColor(0x00FF00);
		for (int i = 0; i < 16; i += 2)
			g.drawString("ROUND OVER", x + outline[i], y + outline[i + 1] - 25, Graphics.HCENTER | Graphics.BASELINE);
		g.setColor(0x00CF00);
		g.drawString("ROUND OVER", x, y - 25, Graphics.HCENTER | Graphics.BASELINE);
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
		g.drawString("Completed " + Integer.toString(percentClaimed) + "%", x, y, Graphics.HCENTER | Graphics.BASELINE);
	}

	public void drawMenu(Graphics g)
	{
		int x, y;
		x = getWidth() >> 1;
		y = getHeight() >> 1;
		
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		String s = "";
		switch (speed)
		{
			case 0:
				s = "Slow";
				break;
			case 1:
				s = "Average";
				break;
			case 2:
				s = "Fast";
				break;
		}
		g.setColor(0x000000);
		// The menu screen is never cleared while shown, so the old speed label is blanked before
		// redrawing.
		g.fillRect(x - 30, y + 20, 60, 18);
		g.setColor(0xFFFFFF);
		g.drawString(s, x, y + 30, Graphics.HCENTER | Graphics.BASELINE);
		
		g.drawString("Game speed", x, y + 15, Graphics.HCENTER | Graphics.BASELINE);
		
		g.setColor(0xFFFF7F);
		g.drawString("A XoniX clone for MIDP", x, y - 5, Graphics.HCENTER | Graphics.BASELINE);
	}

	public void setupEnemies(int level)
	{
		int i, j;
		updateStatus();                        //update score and percentage displayed

		drawing = false;
		dead = false;

		playerX = gridCols >> 1;
		playerY = gridRows - 1;

		// Level 0 has 1 enemy and level 2 has 2. From level 6 on there are 4.
		enemyCount = 1 + (level >> 1);                //one more enemy every two levels
		if (enemyCount > 4)
			enemyCount = 4;
		enemyMovingRight = new boolean[enemyCount];   //initialise all the enemy movement direction flags
		enemyMovingDown = new boolean[enemyCount];
		enemyX = new int[enemyCount];
		enemyY = new int[enemyCount];
		prevEnemyX = new int[enemyCount];
		prevEnemyY = new int[enemyCount];
		// The switch falls through on purpose: case i sets enemy i and every lower one down to 1.
		// Enemies start on the claimed border, and the player starts on the bottom border row.
		for (i = (enemyCount - 1); i > 0; i--)
		{
			switch (i)
			{
				case 3:
					enemyX[3] = gridCols - 1;
					enemyY[3] = 3;
					enemyMovingRight[3] = false;
					enemyMovingDown[3] = true;
				case 2:
					enemyX[2] = 1;
					enemyY[2] = 3;
					enemyMovingRight[2] = false;
					enemyMovingDown[2] = true;
				case 1:
					enemyX[1] = gridCols - 1;
					enemyY[1] = gridRows - 3;
					enemyMovingRight[1] = false;
					enemyMovingDown[1] = false;
			}
		}
		enemyX[0] = 1;
		enemyY[0] = gridRows - 3;
		enemyMovingRight[0] = false;
		enemyMovingDown[0] = false;
		for (j = 0; j < enemyCount; j++)          //previous positions start at the current ones
		{
			prevEnemyX[j] = enemyX[j];
			prevEnemyY[j] = enemyY[j];
		}
	}

	public void setupLevel(int level)   //prepares the required arrays for a level
	{
		setupEnemies(level);
		// Level 0 gives 2 sparks and level 1 gives 3. From level 5 on there are 5.
		sparkCount = 2 + ((level + 1) >> 1);          //and set the spark count
		if (sparkCount > 5)
			sparkCount = 5;
		sparkMovingRight = new boolean[sparkCount];   //initialise all the spark movement direction flags
		sparkMovingDown = new boolean[sparkCount];
		sparkX = new int[sparkCount];
		sparkY = new int[sparkCount];
		prevSparkX = new int[sparkCount];
		prevSparkY = new int[sparkCount];
		for (int j = 0; j < sparkCount; j++)          //set sparks to their starting positions
		{
			sparkMovingRight[j] = ((random.nextInt() & 1) == 0);
			sparkMovingDown[j] = ((random.nextInt() & 1) == 0);
			sparkX[j] = 3 + random.nextModulo(gridCols - 6);
			sparkY[j] = 3 + random.nextModulo(gridRows - 6);
			prevSparkX[j] = 3 + random.nextModulo(gridCols - 6);
			prevSparkY[j] = 3 + random.nextModulo(gridRows - 6);
		}
	}

	public void moveEnemies()     //update positions for all enemies - dumb movement (only changing direction
	{				//if it hits a wall, not changing when it will meet the player).
		int i;

		for (i = 0; i < sparkCount; i++)
		{
			prevSparkX[i] = sparkX[i];
			prevSparkY[i] = sparkY[i];

			// Checked before moving. Within one cell in both axes, a spark kills only while the
			// player is drawing, and an enemy kills only while the player is not.
			if ((Math.abs(playerX - sparkX[i]) < 2) && (Math.abs(playerY - sparkY[i]) < 2))
				if (drawing)
					dead = true;

			// X and y move separately, so a spark bounces off a claimed wall on one axis and keeps
			// going on the other.
			if (sparkMovingRight[i])		//update x position of spark
			{
				if (grid[++sparkX[i]][sparkY[i]] == 1)        //hit the claimed area: bounce
				{
					sparkX[i]--;
					sparkMovingRight[i] = false;
				}
				else if (grid[sparkX[i]][sparkY[i]] == 2)     //spark touched the trail
					dead = true;
			}
			else
			{
				if (grid[--sparkX[i]][sparkY[i]] == 1)        //hit the claimed area: bounce
				{
					sparkX[i]++;
					sparkMovingRight[i] = true;
				}
				else if (grid[sparkX[i]][sparkY[i]] == 2)     //spark touched the trail
					dead = true;
			}

			if (sparkMovingDown[i])		//update y position of spark
			{
				if (grid[sparkX[i]][++sparkY[i]] == 1)        //hit the claimed area: bounce
				{
					sparkY[i]--;
					sparkMovingDown[i] = false;
				}
				else if (grid[sparkX[i]][sparkY[i]] == 2)     //spark touched the trail
					dead = true;
			}
			else
			{
				if (grid[sparkX[i]][--sparkY[i]] == 1)        //hit the claimed area: bounce
				{
					sparkY[i]++;
					sparkMovingDown[i] = true;
				}
				else if (grid[sparkX[i]][sparkY[i]] == 2)     //spark touched the trail
					dead = true;
			}
		}

		for (i = 0; i < enemyCount; i++)
		{
			prevEnemyX[i] = enemyX[i];
			prevEnemyY[i] = enemyY[i];

			if ((Math.abs(playerX - enemyX[i]) < 2) && (Math.abs(playerY - enemyY[i]) < 2))
				if (!drawing)
					dead = true;

			if (enemyMovingRight[i])		//enemy is moving RIGHT
			{
				enemyX[i]++;
				// Enemies stay on claimed cells. They reverse when the next cell is unclaimed or
				// off the grid; the bounds test is needed because enemies can be on the outer rows
				// and columns.
				if (enemyX[i] < gridCols)		//  and the area ...
				{
					if (grid[enemyX[i]][enemyY[i]] != 1)	//  currently to RIGHT
					{					//  is not claimed
						enemyX[i]--;			//  if it isn't, make
						enemyMovingRight[i] = false;	//  it move left
					}
				}
				else
				{
					enemyX[i]--;
					enemyMovingRight[i] = false;
				}
			}
			else					//enemy is moving LEFT
			{
				enemyX[i]--;
				if (enemyX[i] >= 0)			//  and the area ...
				{
					if (grid[enemyX[i]][enemyY[i]] != 1)	//  currently to LEFT
					{					//  is not claimed
						enemyX[i]++;			//  if it isn't, make
						enemyMovingRight[i] = true;	//  it move right
					}
				}
				else
				{
					enemyX[i]++;
					enemyMovingRight[i] = true;
				}
			}

			if (enemyMovingDown[i])			//enemy is moving DOWN
			{
				enemyY[i]++;
				if (enemyY[i] < gridRows)			//  and the area ...
				{
					if (grid[enemyX[i]][enemyY[i]] != 1)	//  currently below
					{					//  is not claimed,
						enemyY[i]--;			//  if it isn't, make
						enemyMovingDown[i] = false;	//  it move up
					}
				}
				else
				{
					enemyY[i]--;
					enemyMovingDown[i] = false;
				}
			}
			else					//enemy is moving UP
			{
				enemyY[i]--;
				if (enemyY[i] >= 0)			//  and the area ...
				{
					if (grid[enemyX[i]][enemyY[i]] != 1)	//  currently above
					{					//  is not claimed,
						enemyY[i]++;			//  if it isn't, make
						enemyMovingDown[i] = true;	//  it move down
					}
				}
				else
				{
					enemyY[i]++;
					enemyMovingDown[i] = true;
				}
			}
		}
	}

	public void resolveRound(boolean onDeath)   //add in the extra area
	{
		int i, x, y;
		int originalCaptured = 0;
		int newCaptured = 0;

		// Callers overwrite state and nextState right after this returns; ANIMATED is only held
		// during the call.
		nextState = state;
		state = ANIMATED;

		// Here x runs over rows and y over columns, so grid[y][x] is still [column][row].
		for (x = 0; x < gridRows; x++)
			for (y = 0; y < gridCols; y++)
			{
				if (grid[y][x] == 2)
				{
					if (onDeath)          //if she died, just reset the drawn on area
						grid[y][x] = 0;
					else            //if she didn't, just capture all the temp area
						grid[y][x] = 1;
				}
				else if (grid[y][x] == 1)
					originalCaptured++;     //add this to the claimed area
			}

		if (!onDeath)
		{
			for (i = 0; i < sparkCount; i++)      //add the current spark position to fill
				grid[sparkX[i]][sparkY[i]] = 4; //~ value

			boolean done = false;
			// Sparks seed the fill with 4 and it spreads into neighbouring 0 cells. Each pass
			// sweeps in four scan orders so the fill travels quickly in every direction. Passes
			// repeat until one adds nothing.
			while (!done)   //repeatedly scan the grid until we don't find any zeroes, but if we find one
			{                       //that is adjacent to a ~, set it to a ~.
				done = true;

				for (y = 0; y < gridRows; y++)
					for (x = 0; x < gridCols; x++)
					{
						if (grid[x][y] == 4)
						{
							if (x > 0)
								if (grid[x - 1][y] == 0)
								{
									done = false;
									grid[x - 1][y] = 4;
								}
							if (x < (gridCols - 1))
								if (grid[x + 1][y] == 0)
								{
									done = false;
									grid[x + 1][y] = 4;
								}
							if (y > 0)
								if (grid[x][y - 1] == 0)
								{
									done = false;
									grid[x][y - 1] = 4;
								}
							if (y < (gridRows - 1))
								if (grid[x][y + 1] == 0)
								{
									done = false;
									grid[x][y + 1] = 4;
								}
						}
					}

				for (y = (gridRows - 1); y >= 0; y--)
					for (x = (gridCols - 1); x >= 0; x--)
					{
						if (grid[x][y] == 4)
						{
							if (x > 0)
								if (grid[x - 1][y] == 0)
								{
									done = false;
									grid[x - 1][y] = 4;
								}
							if (x < (gridCols - 1))
								if (grid[x + 1][y] == 0)
								{
									done = false;
									grid[x + 1][y] = 4;
								}
							if (y > 0)
								if (grid[x][y - 1] == 0)
								{
									done = false;
									grid[x][y - 1] = 4;
								}
							if (y < (gridRows - 1))
								if (grid[x][y + 1] == 0)
								{
									done = false;
									grid[x][y + 1] = 4;
								}
						}
					}

				for (y = 0; y < gridRows; y++)
					for (x = (gridCols - 1); x >= 0; x--)
					{
						if (grid[x][y] == 4)
						{
							if (x > 0)
								if (grid[x - 1][y] == 0)
								{
									done = false;
									grid[x - 1][y] = 4;
								}
							if (x < (gridCols - 1))
								if (grid[x + 1][y] == 0)
								{
									done = false;
									grid[x + 1][y] = 4;
								}
							if (y > 0)
								if (grid[x][y - 1] == 0)
								{
									done = false;
									grid[x][y - 1] = 4;
								}
							if (y < (gridRows - 1))
								if (grid[x][y + 1] == 0)
								{
									done = false;
									grid[x][y + 1] = 4;
								}
						}
					}

				for (y = (gridRows - 1); y >= 0; y--)
					for (x = 0; x < gridCols; x++)
					{
						if (grid[x][y] == 4)
						{
							if (x > 0)
								if (grid[x - 1][y] == 0)
								{
									done = false;
									grid[x - 1][y] = 4;
								}
							if (x < (gridCols - 1))
								if (grid[x + 1][y] == 0)
								{
									done = false;
									grid[x + 1][y] = 4;
								}
							if (y > 0)
								if (grid[x][y - 1] == 0)
								{
									done = false;
									grid[x][y - 1] = 4;
								}
							if (y < (gridRows - 1))
								if (grid[x][y + 1] == 0)
								{
									done = false;
									grid[x][y + 1] = 4;
								}
						}
					}
			}
			// Zeros the fill never reached are enclosed with no spark inside, so they become
			// claimed. Cells marked 4 return to empty. Border and earlier claims are counted too,
			// so a fresh 62x48 grid already counts 424 of 2976 cells, or 14%.
			for (x = 0; x < gridRows; x++)        //count the spaces we have left that are 0 we fill
				for (y = 0; y < gridCols; y++)
				{
					switch (grid[y][x])
					{
						case 0:
							grid[y][x] = 1;
							newCaptured++;
							break;
						case 1:
							newCaptured++;
							break;
						case 4:
							grid[y][x] = 0;     //area reachable from a spark stays empty
							break;
					}
				}
			percentClaimed = (newCaptured * 100) / (gridCols * gridRows);
			int change = newCaptured - originalCaptured;   //work out the area claimed during this frame
			// Large captures pay more than in proportion. For example, 80 new cells score 80 +
			// 10*10 = 180, which is shown as 18.
			score += (change + ((change >> 3) * (change >> 3)));    //add this to the score
		}
	}

	public void movePlayer()      //move player and add to drawn area
	{
		int oldDirection = direction;

		// While drawing, the last pressed action keeps the player moving after release. On claimed
		// ground the player moves only while a key is held, because keyReleased zeroes direction.
		if (drawing)
			if (lastAction != 0)
				direction = lastAction;
		switch (direction)
		{
			case UP:
				if (playerY > 0)
					playerY--;              //bound check for top
				break;
			case LEFT:
				if (playerX > 0)
					playerX--;              //bound check for left
				break;
			case RIGHT:
				if (playerX < (gridCols - 1))
					playerX++;   //bound check for right
				break;
			case DOWN:
				if (playerY < (gridRows - 1))
					playerY++;   //bound check for bottom
				break;
		}
		// Restore direction so a lastAction substituted while drawing does not persist.
		direction = oldDirection;
	}

	public void run()        //called by the timer every 25 ms
	{
		// Wraps after 64, so the byte never goes negative.
		if (tick < 64)  //tick counter used for animation and game speed
			tick++;
		else
			tick = 0;

		// Lives drop once per death because the DELAYED paint clears dead. With 3 lives, the third
		// death leaves 0 and ends the game.
		if (dead)
		{
			lives--;
			flashFrame = 0;
			state = DELAYED;
		}

		repaint();
	}

	public void keyPressed(int keyCode)       //pressing a key
	{
		int action = getGameAction(keyCode);
		// Any game action, FIRE included, replaces direction. movePlayer ignores values that are
		// not arrows.
		direction = action;
		lastAction = action;

		switch (action)
		{
			case UP:
				upHeld = true;
				break;
			case LEFT:
				leftHeld = true;
				break;
			case RIGHT:
				rightHeld = true;
				break;
			case DOWN:
				downHeld = true;
				break;
		}

		switch (state)
		{
			case GAMEOVER:
				resetGrid();
				nextState = MENU;
				state = CLEAR;
				break;
			case MENU:
				switch (action)
				{
					case FIRE:
						lives = 3;
						level = 0;
						score = 0;
						percentClaimed = 0;
						setupLevel(level);
						nextState = GAME;
						state = REDRAW;
						break;
					case UP:
						if (speed > 0)
							speed--;
						break;
					case DOWN:
						if (speed < 2)
							speed++;
						break;
				}
				break;
			case ROUNDCLEAR:
				// The level is capped before setupLevel, so enemy and spark counts and the round
				// target stop growing after level 10.
				level++;
				if (level > 10)
					level = 10;   //max level 10
				resetGrid();
				// Cases fall through, so bonuses add up. For example, 83% earns 1500 + 1000 + 500
				// = 3000, and values outside 81..99 add nothing.
				switch (percentClaimed)
				{                  //points bonus for completing above 80
					case 99:
						score += 100000;
					case 98:
						score += 50000;
					case 97:
						score += 30000;
					case 96:
						score += 25000;
					case 95:
						score += 20000;
					case 94:
						score += 15000;
					case 93:
						score += 10000;
					case 92:
						score += 9000;
					case 91:
						score += 8000;
					case 90:
						score += 7000;
					case 89:
						score += 6000;
					case 88:
						score += 5000;
					case 87:
						score += 4000;
					case 86:
						score += 3000;
					case 85:
						score += 2500;
					case 84:
						score += 2000;
					case 83:
						score += 1500;
					case 82:
						score += 1000;
					case 81:
						score += 500;
						break;
				}
				percentClaimed = 0;
				setupLevel(level);
				updateStatus();
				nextState = GAME;
				state = REDRAW;
				break;
			case CONTINUE:
				state = GAME;
				break;
		}
	}

	public void keyRepeated(int keyCode)
	{
	}

	public void keyReleased(int keyCode)      //key released
	{
		switch (getGameAction(keyCode))
		{
			case UP:
				upHeld = false;
				break;
			case LEFT:
				leftHeld = false;
				break;
			case RIGHT:
				rightHeld = false;
				break;
			case DOWN:
				downHeld = false;
				break;
		}
		if ( !(upHeld || downHeld || leftHeld || rightHeld))
			direction = 0;
	}

	public void updateStatus()    //updates score and percentage shown as the command label
	{
		try
		{
			// A Command's label cannot change, so the old command is removed and a new one added.
			// Failures are ignored so the status line never stops the game.
			String s = Integer.toString(percentClaimed) + "% ";
			s += Integer.toString(score / 10);
			if (statusCommand != null)
				try
				{
					removeCommand(statusCommand);
				}
				catch (Exception ex)
				{

				}
			statusCommand = new Command(s, Command.OK, 1);
			try
			{
				addCommand(statusCommand);
			}
			catch (Exception e)
			{
			}
		}
		catch (Exception e)
		{
		}
	}
}
