/*
 * Pauses, saves and continues a game through the emulated keys and pointer, on one run with the
 * tests in name order. Setup starts a new game at its first level and steps onto column 0, so each
 * test has a game on the board. Pausing saves the game, resuming deletes the save, and going back
 * to the title keeps the save for Continue.
 */
package com.cynebex.thermostory;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/** The pause menu, and a game saved by pausing or quitting and continued from the title. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {
	@BeforeClass
	public static void startGameAndEnterTheBoard() {
		Phone.start();
		Phone.press(Canvas.FIRE);
		Phone.waitFor("the level info", () -> !Phone.screen.onTitleScreen && Phone.flag("gameReady"));
		PlayTest.play();
		PlayTest.calm();
		PlayTest.move(Canvas.RIGHT, 0);
	}

	private static void choose(int entry) {
		// Seven ups bring the selection to the first of the eight entries from wherever it was, so
		// the downs count from there.
		for (int i = 0; i < 7; i++) {
			Phone.press(Canvas.UP);
		}
		for (int i = 0; i < entry; i++) {
			Phone.press(Canvas.DOWN);
		}
		Phone.press(Canvas.FIRE);
	}

	@Test
	public void a_aTapOnTheTopRowPausesAndSavesAndResumeGoesOn() {
		Phone.tap(Phone.screen.getWidth() / 2, Theme.offsetY + 2); // arms the pointer
		Phone.tap(Phone.screen.getWidth() / 2, Theme.offsetY + 2);
		assertTrue(Phone.screen.paused);
		Phone.waitFor("the pause to save the game", GameState::hasSavedGame);
		// Entry 3 opens the level info, state 4, and fire closes it back to the menu.
		choose(3);
		assertEquals("level info", 4, MainMenu.menuState);
		Phone.press(Canvas.FIRE);
		assertEquals(0, MainMenu.menuState);
		// Resuming drops the save that the pause made.
		choose(0);
		assertFalse(Phone.screen.paused);
		assertFalse(GameState.hasSavedGame());
	}

	@Test
	public void b_continueRestoresTheGamePausedBeforeGoingBackToTheTitle() {
		PlayTest.calm();
		PlayTest.move(Canvas.RIGHT, 1);
		GameState.score = 321;
		// Fire on the board pauses the game and saves it, with the score of 321 set above.
		Phone.press(Canvas.FIRE);
		assertTrue(Phone.screen.paused);
		Phone.waitFor("the pause to save the game", GameState::hasSavedGame);
		// A copy of the board, to compare with the one the continued game loads.
		int[][] grid = new int[5][];
		for (int x = 0; x < 5; x++) {
			grid[x] = GameState.grid[x].clone();
		}

		// The last entry goes back to the title, which clears the score but keeps the save for
		// Continue.
		choose(7);
		Phone.waitFor("the title", () -> Phone.screen.onTitleScreen && !Phone.flag("needsLoad"));
		assertEquals(0, GameState.score);
		assertTrue(ScreenRenderer.canContinue);
		// Fire now continues the saved game, which opens in its pause menu with the level, lives
		// and position it had.
		Phone.press(Canvas.FIRE);
		Phone.waitFor("the pause menu of the continued game", () -> !Phone.screen.onTitleScreen && Phone.screen.paused);
		assertEquals(321, GameState.score);
		assertEquals(3, GameState.lives);
		assertEquals(0, GameState.levelIndex);
		assertEquals(1, GameState.boardCol);
		assertEquals(2, GameState.boardRow);
		for (int x = 0; x < 5; x++) {
			for (int y = 0; y < 5; y++) {
				// one frame of play may pass before the pause menu shows
				assertEquals(grid[x][y], GameState.grid[x][y], 12);
			}
		}
		assertFalse("a continued game is not kept twice", GameState.hasSavedGame());
	}

	@Test
	public void c_quittingMidGameSavesIt() {
		// Closing the app while a game runs saves that game.
		Phone.midlet.closeApp();
		assertTrue(GameState.hasSavedGame());
	}
}
