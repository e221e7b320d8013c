/*
 * Plays one game through the emulated keys, from the title to the game over, with JUnit running
 * the tests in name order so that each test starts where the one before left the game. Each step
 * presses a key and then polls GameState fields or private screen flags, because the game changes
 * them on its own thread a little later. Where a case would be slow or random to reach, the tests
 * write GameState directly: a cell's temperature, the player's temperature or the lives left.
 */
package com.cynebex.thermostory;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/** One game from the title to the game over: speed, crossing, items, the exit, the sponsor, the table. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
	@BeforeClass
	public static void startGame() {
		// Started once for the class, so the game and its static GameState carry over from test to
		// test.
		Phone.start();
	}

	/** Sets every cell to a safe temperature, not just flared, so that no random cell takes a life. */
	static void calm() {
		// The second pass, after a pause, writes the 5 by 5 cells again in case a game frame
		// changed one while the first pass ran.
		for (int pass = 0; pass < 2; pass++) {
			for (int x = 0; x < 5; x++) {
				for (int y = 0; y < 5; y++) {
					GameState.grid[x][y] = 250;
					GameState.cellTicks[x][y] = 1000;
				}
			}
			Phone.sleep(60);
		}
	}

	static void move(int gameAction, int column) {
		Phone.press(gameAction);
		// A press only starts a slide; the player has arrived once boardCol shows the column and
		// inPlay is false again.
		Phone.waitFor("the player to reach column " + column, () -> GameState.boardCol == column && !GameState.inPlay);
	}

	/** From the level info through the speed panel, unchanged, to play. */
	static void play() {
		Phone.press(Canvas.FIRE);
		Phone.waitFor("the speed panel", () -> Phone.flag("levelUpMenu"));
		// The second fire accepts the speed panel as it stands.
		Phone.press(Canvas.FIRE);
		Phone.waitFor("play", () -> !Phone.flag("gameReady") && !Phone.flag("levelUpMenu"));
	}

	/** Red while items are left, green when the exit is open. */
	private static boolean exitArrowIsGreen() {
		// Samples a point two pixels into Theme's column index 6, halfway down Theme's row 4.
		int rgb = Phone.pixel(Theme.offsetX + Theme.columnX[6] + 2, Theme.offsetY + Theme.rowY[4] + Theme.cellHeight / 2);
		// No red and some green: 0x00FF00 counts, while 0xFF0000 and 0xFFFF00 do not.
		return (rgb & 0xFF0000) == 0 && (rgb & 0x00FF00) != 0;
	}

	private static void dieAndComeBack(int livesLeft) {
		// boardCol -1 is the start, left of column 0, where a lost life puts the player back.
		Phone.waitFor("a life to go", () -> GameState.lives == livesLeft && GameState.boardCol == -1);
		// After a life is lost, the gate is open again and the player's temperature is back at
		// 250.
		assertFalse(GameState.hasMatch);
		assertEquals(250, GameState.energy);
	}

	@Test
	public void a_newGameShowsLevelInfoThenTheSpeedPanel() {
		// Fire on the title starts a new game at its level info, and a second fire opens the speed
		// panel.
		Phone.press(Canvas.FIRE);
		Phone.waitFor("the level info", () -> !Phone.screen.onTitleScreen && Phone.flag("gameReady"));
		Phone.press(Canvas.FIRE);
		Phone.waitFor("the speed panel", () -> Phone.flag("levelUpMenu"));
		// Up raises the speed from 0 to 1, which gives a base value of 5; leaving the panel
		// records that speed for level 0 in stats[0].
		Phone.press(Canvas.UP);
		assertEquals(1, GameState.difficulty);
		assertEquals(5, GameState.baseValue);
		Phone.press(Canvas.FIRE);
		Phone.waitFor("the level info with the new points", () -> Phone.flag("gameReady"));
		assertEquals(5, GameState.stats[0]);
		assertTrue(GameState.gold > 100);
		play();
		assertEquals(3, GameState.lives);
	}

	@Test
	public void b_crossingClosesTheGateAndLeavingTheSafeBandCostsALife() {
		calm();
		// Stepping from the start onto column 0 of row 2 closes the gate behind the player.
		move(Canvas.RIGHT, 0);
		assertTrue(GameState.hasMatch);
		// Heating the cell under the player pulls the player's temperature up from 250 to past
		// 260.
		GameState.grid[0][2] = 320;
		Phone.waitFor("the player's temperature to follow the cell", () -> GameState.energy > 260);
		Phone.waitFor("the entrance bar to fill red", () -> Phone.pixel(Theme.offsetX + Theme.cellWidth - 8,
				Theme.offsetY + Theme.rowY[4] + Theme.cellHeight / 2) == 0xFF0000);

		// 100 is outside the safe band, so the game takes a life and sends the player back to the
		// start.
		GameState.energy = 100;
		dieAndComeBack(2);

		calm();
		move(Canvas.RIGHT, 0);
		// A cell with no ticks left flares, and a flare under the player takes the second life.
		GameState.cellTicks[0][2] = 0;
		dieAndComeBack(1);
	}

	@Test
	public void c_onlyItemsWhoseConditionHoldsAreTakenAndTheLastOpensTheExit() {
		// Puts back the lives the previous test took.
		GameState.lives = 3;
		calm();
		// In row 2, column 1 gets a 'cell is low' item whose condition does not hold, hence
		// negative, and column 2 an 'always' item; savedLevel 1 counts one item left, which keeps
		// the exit shut.
		GameState.cellDirections[1][2] = -4;
		GameState.cellDirections[2][2] = 1;
		GameState.savedLevel = 1;
		Phone.waitFor("the exit arrow to turn red", () -> !exitArrowIsGreen());
		int score = GameState.score;
		move(Canvas.RIGHT, 0);
		move(Canvas.RIGHT, 1);
		// Gives the game frames in which it could take the item at column 1 before the checks.
		Phone.sleep(100);
		assertEquals("a cell that is not low keeps its 'is low' item", -4, GameState.cellDirections[1][2]);
		assertEquals(score, GameState.score);
		move(Canvas.RIGHT, 2);
		Phone.waitFor("the item to be taken", () -> GameState.cellDirections[2][2] == 0);
		// The 'always' item pays 5 points, shows '+ 5' and brings the items left to 0, which opens
		// the exit.
		assertEquals(score + 5, GameState.score);
		assertEquals("+ 5", GameState.saveLabel);
		assertEquals(0, GameState.savedLevel);
		Phone.waitFor("the exit arrow to turn green", PlayTest::exitArrowIsGreen);
	}

	@Test
	public void d_theExitPaysTheGoldThenTheSponsorThenTheNextLevel() throws Exception {
		calm();
		move(Canvas.RIGHT, 3);
		move(Canvas.RIGHT, 4);
		// From column 4 of row 2 with no items left, right enters the exit.
		Phone.press(Canvas.RIGHT);
		Phone.waitFor("the level to clear", () -> Phone.screen.stageCleared && !GameState.inPlay);
		Phone.sleep(100); // fire is held off while the player slides into the exit
		int gold = GameState.gold;
		int score = GameState.score;
		// The first fire pays all of the level's gold into the score, leaving gold at 0.
		Phone.press(Canvas.FIRE);
		Phone.waitFor("the gold to be paid", () -> GameState.gold == 0);
		assertEquals(score + gold, GameState.score);

		Phone.press(Canvas.FIRE);
		Phone.waitFor("the sponsor screen", () -> Phone.flag("sponsorActive"));
		// Up leaves the sponsor screen for the next level's info.
		Phone.press(Canvas.UP);
		Phone.waitFor("the next level's info", () -> !Phone.flag("sponsorActive") && Phone.flag("gameReady"));
		assertEquals(1, GameState.levelIndex);
		assertEquals("level 2 has its item", 1, GameState.savedLevel);
		assertEquals(score + gold, GameState.score);
		// Between levels the save record's first byte is 0, the totals-only save that loadGame
		// does not take as a whole game.
		RecordStore store = RecordStore.openRecordStore("TSGameState", false);
		assertEquals("only the running totals are saved", 0, store.getRecord(1)[0]);
		store.closeRecordStore();
	}

	@Test
	public void e_gameOverEntersTheScoreThenTheSponsorLinkOpensThenTheTitle() throws Exception {
		// Fire on the level info that the previous test reached, then on the speed panel, starts
		// level 2.
		play();
		calm();
		move(Canvas.RIGHT, 0);
		// With one life left, a temperature of 500 is out of the safe band and ends the game, and
		// 9999 becomes the top high score.
		GameState.lives = 1;
		GameState.score = 9999;
		GameState.energy = 500;
		Phone.waitFor("the game over", () -> Phone.screen.gameOver);
		assertEquals(9999, HighScores.getScores()[0]);
		RecordStore store = RecordStore.openRecordStore("TSHighScores", false);
		// High scores are kept as decimal text, one record per rank, the top one in record 1.
		assertEquals("9999", new String(store.getRecord(1)));
		store.closeRecordStore();

		// Two fires lead on from the game over to the sponsor screen, where fire asks the platform
		// to open the sponsor link, which Phone.requests collects.
		Phone.press(Canvas.FIRE);
		Phone.press(Canvas.FIRE);
		Phone.waitFor("the sponsor screen", () -> Phone.flag("sponsorActive"));
		Phone.press(Canvas.FIRE);
		Phone.waitFor("the sponsor link", () -> Phone.requests.toString().contains("http://localhost/"));
		Phone.waitFor("the title", () -> Phone.screen.onTitleScreen);
		// Back at the title, the score is cleared for a new game.
		assertEquals(0, GameState.score);
	}
}
