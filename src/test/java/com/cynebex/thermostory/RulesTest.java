/*
 * Checks the game's rules by calling its static methods directly while the emulated game waits on
 * its title menu. The test order is not fixed, so each test writes every GameState field it reads
 * before making the call. Cell (0,0) serves as the sample for item drawing and cell stepping, and
 * the record stores are read back to check what a save or a high score writes.
 */
package com.cynebex.thermostory;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/** The rules the jobs rest on, called directly while the game waits on its title menu. */
public class RulesTest {
	@BeforeClass
	public static void startGame() {
		// One emulator run serves every test in the class.
		Phone.start();
	}

	/**
	 * Drawing the tile is what re-evaluates the item: the code is made positive when its condition
	 * holds and negative when it does not, and the new code is read back. For example code 4,
	 * 'cell low', comes back as -4 with the cell at 150 and, given as -4, comes back as 4 with the
	 * cell at 50.
	 */
	private static int itemAfterDraw(int code, int cellDelta, int cellTemperature, int playerTemperature) {
		GameState.cellDirections[0][0] = code;
		GameState.deltas[0][0] = cellDelta;
		GameState.grid[0][0] = cellTemperature;
		GameState.energy = playerTemperature;
		HudPainter.drawDirectionTile(Image.createImage(10, 10).getGraphics(), 0, 0);
		return GameState.cellDirections[0][0];
	}

	@Test
	public void itemConditionsFollowTheCellAndThePlayer() {
		// drawDirectionTile draws from this sheet, so it must be loaded first.
		HudPainter.spriteSheet = StorageUtil.loadImage("/TS - Items - ");
		// 1000 ticks keep the cell from flaring, so every condition below is evaluated.
		GameState.cellTicks[0][0] = 1000;
		assertEquals("always", 1, itemAfterDraw(1, 4, 250, 250));
		// A positive delta is a rising cell, so 'falling' fails at +4 and holds at -4, and
		// 'rising' does the reverse.
		assertEquals("cell falling", -2, itemAfterDraw(2, 4, 250, 250));
		assertEquals(2, itemAfterDraw(-2, -4, 250, 250));
		assertEquals("cell rising", -3, itemAfterDraw(3, -4, 250, 250));
		assertEquals(3, itemAfterDraw(-3, 4, 250, 250));
		// With the player at 250, 'cell low' fails at 150 and holds at 50, and 'cell high' fails
		// at 350 and holds at 450.
		assertEquals("cell low", -4, itemAfterDraw(4, 4, 150, 250));
		assertEquals(4, itemAfterDraw(-4, 4, 50, 250));
		assertEquals("cell high", -5, itemAfterDraw(5, 4, 350, 250));
		assertEquals(5, itemAfterDraw(-5, 4, 450, 250));
		// With the cell at 250, 'player low' holds at 150 and 'player high' at 320, but neither
		// holds at 250.
		assertEquals("player low", -6, itemAfterDraw(6, 4, 250, 250));
		assertEquals(6, itemAfterDraw(-6, 4, 250, 150));
		assertEquals("player high", -7, itemAfterDraw(7, 4, 250, 250));
		assertEquals(7, itemAfterDraw(-7, 4, 250, 320));
		// With no ticks left the cell flares, and the same draw that turned 4 into -4 above now
		// keeps 4.
		GameState.cellTicks[0][0] = 0;
		assertEquals("a flaring cell keeps its item as it is", 4, itemAfterDraw(4, 4, 150, 250));
	}

	@Test
	public void aCellStepsByItsSpeedAndFlaresAtTheTopOfTheRange() {
		GameState.baseValue = 7; // steps of 2, 2, 2 and 1
		GameState.grid[0][0] = 497;
		GameState.deltas[0][0] = 1;
		GameState.cellTicks[0][0] = 1000;
		// The first step, 2, takes 497 to 499, the top of the range, so the cell turns to fall
		// with delta -2 and its ticks drop to 0, which makes it flare.
		BoardLogic.animateCell(0, 0, 0);
		assertEquals(499, GameState.grid[0][0]);
		assertEquals(-2, GameState.deltas[0][0]);
		assertEquals(0, GameState.cellTicks[0][0]);
		// With 3 as the last argument the step is the fourth one, 1, so the falling cell goes from
		// 499 to 498.
		BoardLogic.animateCell(0, 0, 3);
		assertEquals(498, GameState.grid[0][0]);
	}

	@Test
	public void movesStayOnTheBoardAndTheExitNeedsRowTwoAndNoItemsLeft() {
		// inPlay false means no slide is running, so each move is taken; a move that starts a
		// slide sets it true.
		GameState.inPlay = false;
		GameState.boardCol = 4;
		GameState.boardRow = 1;
		GameState.savedLevel = 0;
		// Column 4 is the last board column; right goes past it only into the exit, which lies on
		// row 2.
		BoardLogic.moveRight();
		assertEquals(4, GameState.boardCol);
		GameState.boardRow = 2;
		// savedLevel counts the items left; with one left, the exit stays shut even from row 2.
		GameState.savedLevel = 1;
		BoardLogic.moveRight();
		assertEquals(4, GameState.boardCol);
		assertFalse(GameState.inPlay);
		GameState.savedLevel = 0;
		// With none left, right enters the exit at column 5 and starts a slide.
		BoardLogic.moveRight();
		assertEquals(5, GameState.boardCol);
		assertTrue(GameState.inPlay);

		GameState.boardCol = 0;
		// Column 0 is the leftmost a move can reach; the start at -1 is not.
		BoardLogic.moveLeft();
		assertEquals("no way back to the start", 0, GameState.boardCol);
		GameState.boardRow = 0;
		// Rows run from 0 to 4, and up and down stop at the edges.
		BoardLogic.moveUp();
		assertEquals(0, GameState.boardRow);
		GameState.boardRow = 4;
		BoardLogic.moveDown();
		assertEquals(4, GameState.boardRow);
	}

	@Test
	public void aSlideMovesThePlayerOneCellAndEnteringTheBoardClosesTheGate() {
		// The gate flag is cleared first, so only entering the board can set it.
		GameState.hasMatch = false;
		GameState.inPlay = false;
		GameState.pulseX = 0;
		GameState.pulseY = 0;
		GameState.boardCol = -1;
		GameState.boardRow = 2;
		GameState.playerX = 0;
		GameState.playerY = 0;
		// From the start, column -1 of row 2, right starts a slide onto column 0; calling
		// advanceSlide until inPlay goes false does the work of the game's frames.
		BoardLogic.moveRight();
		while (GameState.inPlay) {
			HudPainter.advanceSlide();
		}
		// The player ends exactly one cell width right of where it began.
		assertEquals(Theme.cellWidth, GameState.playerX);
		assertTrue(GameState.hasMatch);

		GameState.hasMatch = false;
		// A move within the board leaves the gate flag alone, and up moves the player one cell
		// height toward negative y.
		BoardLogic.moveUp();
		while (GameState.inPlay) {
			HudPainter.advanceSlide();
		}
		assertEquals(-Theme.cellHeight, GameState.playerY);
		assertEquals(Theme.cellWidth, GameState.playerX);
		assertFalse(GameState.hasMatch);
	}

	@Test
	public void everyThirtyFiveLevelsAddSpeedAndALifeAndTheLastPaysTheAverageSpeed() {
		GameState.difficulty = 0;
		GameState.lives = 2;
		// Every level of the set of 35 gets the speed 4.
		for (int i = 0; i < 35; i++) {
			GameState.stats[i] = 4;
		}
		// stageCleared marks the level as cleared, so resetGame builds the one after levelIndex.
		Phone.screen.stageCleared = true;
		GameState.levelIndex = 33;
		Phone.screen.resetGame();
		assertEquals(34, GameState.levelIndex);
		// Level 34 is the last of the set; with every speed at 4 its gold is 10000, and no life is
		// added yet.
		assertEquals(10000, GameState.gold);
		assertEquals(2, GameState.lives);

		Phone.screen.stageCleared = true;
		// Clearing level 34 starts the next set at 35: the speed goes up to 1 with base value 5, a
		// life is added, and gold is back to 100.
		Phone.screen.resetGame();
		assertEquals(35, GameState.levelIndex);
		assertEquals(1, GameState.difficulty);
		assertEquals(5, GameState.baseValue);
		assertEquals(3, GameState.lives);
		assertEquals(100, GameState.gold);

		// With the speed at 8 and the lives at 9, clearing level 69 raises neither.
		GameState.difficulty = 8;
		GameState.lives = 9;
		GameState.levelIndex = 69;
		Phone.screen.stageCleared = true;
		Phone.screen.resetGame();
		assertEquals(8, GameState.difficulty);
		assertEquals(9, GameState.lives);
	}

	@Test
	public void everyBuildOfALevelPlacesItsItems() {
		// Building level 1 twice shows that a rebuild places its item again: savedLevel, the items
		// left, is 1 each time, and level 1 is marked unlocked.
		for (int build = 0; build < 2; build++) {
			Phone.screen.stageCleared = true;
			GameState.levelIndex = 0;
			Phone.screen.resetGame();
			assertEquals(1, GameState.levelIndex);
			assertEquals(1, GameState.savedLevel);
			assertTrue(GameState.unlocked[1]);
		}
	}

	@Test
	public void aSaveKeepsTheWholeGameOrOnlyTheTotals() throws Exception {
		// Each kept field gets a distinct value, so a field restored into the wrong place shows.
		GameState.lives = 2;
		GameState.levelIndex = 5;
		GameState.score = 1234;
		GameState.gold = 77;
		GameState.energy = 260;
		GameState.difficulty = 3;
		GameState.stats[5] = 7;
		GameState.boardCol = 3;
		GameState.boardRow = 1;
		GameState.grid[2][2] = 123;
		GameState.cellDirections[4][4] = -6;
		// true saves the whole game, board included.
		GameState.saveGame(true);
		GameState.lives = GameState.levelIndex = GameState.score = GameState.gold = GameState.energy = 0;
		GameState.difficulty = GameState.stats[5] = GameState.grid[2][2] = GameState.cellDirections[4][4] = 0;
		GameState.boardCol = -1;
		GameState.boardRow = 2;
		// loadGame returns true for a whole-game record and restores the fields in the order
		// asserted below.
		assertTrue(GameState.loadGame());
		assertArrayEquals(new int[] { 2, 5, 1234, 77, 260, 3, 7, 3, 1, 123, -6 }, new int[] { GameState.lives,
				GameState.levelIndex, GameState.score, GameState.gold, GameState.energy, GameState.difficulty,
				GameState.stats[5], GameState.boardCol, GameState.boardRow, GameState.grid[2][2],
				GameState.cellDirections[4][4] });

		int[][] grid = GameState.grid;
		// With no grid the save cannot write the board, and the record saved before must still
		// load.
		GameState.grid = null;
		GameState.saveGame(true);
		GameState.grid = grid;
		GameState.score = 0;
		assertTrue("a save that fails keeps the one before", GameState.loadGame());
		assertEquals(1234, GameState.score);

		// false saves only the running totals; loadGame then returns false, yet it still restores
		// the score of 1234 and leaves the position at -1.
		GameState.saveGame(false);
		GameState.score = 0;
		GameState.boardCol = -1;
		assertFalse(GameState.loadGame());
		assertEquals(1234, GameState.score);
		assertEquals(-1, GameState.boardCol);
		RecordStore store = RecordStore.openRecordStore("TSGameState", false);
		// A record of the single byte -1 is not taken as a whole game either.
		store.setRecord(1, new byte[] { -1 }, 0, 1);
		store.closeRecordStore();
		assertFalse("the totals alone are not a whole game", GameState.loadGame());

		// After the delete there is nothing to load, and the score stays as it is.
		GameState.deleteSavedGame();
		assertFalse(GameState.hasSavedGame());
		GameState.score = 5;
		assertFalse(GameState.loadGame());
		assertEquals(5, GameState.score);
	}

	@Test
	public void aHigherScoreTakesItsRankAndTheLowestDrops() throws Exception {
		// An equal score takes a rank of its own, and 100 is below the lowest, so the table of
		// five becomes 500, 400, 350, 350, 300.
		HighScores.submitScore(350);
		HighScores.submitScore(350);
		HighScores.submitScore(100);
		assertArrayEquals(new int[] { 500, 400, 350, 350, 300 }, HighScores.getScores());
		RecordStore store = RecordStore.openRecordStore("TSHighScores", false);
		assertEquals(5, store.getNumRecords());
		// Each rank is its own record of decimal text, with the lowest in record 5.
		assertEquals("300", new String(store.getRecord(5)));
		store.closeRecordStore();
	}

	@Test
	public void thePauseMenuKeepsItsSelectionWithinItsEightEntries() {
		// menuState 0 is the pause menu itself; other states are the screens its entries open.
		MainMenu.menuState = 0;
		MainMenu.resetSelection();
		// Up from the reset selection still activates the first entry, resume, as state 1.
		MainMenu.moveSelectionUp();
		MainMenu.activateSelection();
		assertEquals("resume", 1, MainMenu.menuState);
		MainMenu.menuState = 0;
		// Nine downs are more than the menu's entries, so the selection stops on the last one,
		// back to title, state 8.
		for (int i = 0; i < 9; i++) {
			MainMenu.moveSelectionDown();
		}
		MainMenu.activateSelection();
		assertEquals("back to title", 8, MainMenu.menuState);
		// In state 4, a screen the menu opened, fire returns to the menu.
		MainMenu.menuState = 4;
		MainMenu.activateSelection();
		assertEquals("a press closes a screen", 0, MainMenu.menuState);
		// In state 6, up changes the volume instead of the selection.
		MainMenu.menuState = 6;
		int volume = SoundManager.getVolumeLevel();
		MainMenu.moveSelectionUp();
		assertEquals("up raises the volume", volume + 1, SoundManager.getVolumeLevel());
		MainMenu.menuState = 0;
	}
}
