/*
 * Drives the title menu and the screens it opens through the emulated keys, on one run with the
 * tests in name order. The selection carries over from test to test, so each open counts its downs
 * from where the last test left it. ScreenRenderer.pendingAction holds the screen that is open and
 * is -1 while the menu is idle, which close checks after its fire.
 */
package com.cynebex.thermostory;

import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/** The title menu and the screens it opens, in one run of the game; each test leaves the menu idle. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleTest {
	@BeforeClass
	public static void startGame() {
		Phone.start();
	}

	/**
	 * Moves the title selection down by the given number of entries, then fires it.
	 */
	private static void open(int entryMovesDown) {
		for (int i = 0; i < entryMovesDown; i++) {
			Phone.press(Canvas.DOWN);
		}
		Phone.press(Canvas.FIRE);
	}

	private static void close() {
		Phone.press(Canvas.FIRE);
		// Fire closes any of these screens and leaves no action pending.
		assertEquals(-1, ScreenRenderer.pendingAction);
	}

	@Test
	public void a_startShowsTheTitleScreen() {
		assertEquals(176, Theme.screenHeight);
		// Waits until the fade-in has made this point of the 176-pixel screen white.
		Phone.waitFor("the title to fade in", () -> Phone.pixel(170, 150) == 0xFFFFFF);
		// The intro timer still advancing shows that the title animation runs.
		int timer = Phone.screen.introTimer;
		Phone.sleep(200);
		assertTrue("the hero runs", Phone.screen.introTimer > timer);
	}

	@Test
	public void b_continueIsStruckThroughAndDoesNothingWithoutASave() {
		// The record stores start empty, so there is no save to continue.
		assertFalse(ScreenRenderer.canContinue);
		Phone.press(Canvas.DOWN);
		int tileHeight = ScreenRenderer.tileSheet.getHeight() / 10;
		// The middle of the second tile row, where the Continue entry is drawn struck through in
		// black.
		int y = Theme.offsetY + ScreenRenderer.originY + tileHeight * 3 / 2;
		assertEquals(0x000000, Phone.pixel(Theme.offsetX + ScreenRenderer.originX + 40, y));
		// Fire on Continue without a save opens nothing and stays on the title.
		Phone.press(Canvas.FIRE);
		Phone.sleep(300);
		assertEquals(-1, ScreenRenderer.pendingAction);
		assertEquals(10, ScreenRenderer.frameTimer);
		assertTrue(Phone.screen.onTitleScreen);
	}

	@Test
	public void c_highScoresComeFromTheRecordStore() throws Exception {
		// Five scores are written straight to the store before the screen opens, which must read
		// them back in rank order.
		RecordStore store = RecordStore.openRecordStore("TSHighScores", true);
		for (int score = 900; score > 400; score -= 100) {
			byte[] data = Integer.toString(score).getBytes();
			store.addRecord(data, 0, data.length);
		}
		store.closeRecordStore();
		open(1);
		assertEquals(3, ScreenRenderer.pendingAction);
		Phone.sleep(200);
		assertArrayEquals(new int[] { 900, 800, 700, 600, 500 }, HighScores.getScores());
		close();
	}

	@Test
	public void d_helpScrollsWithinItsHeight() {
		open(1);
		assertEquals(4, ScreenRenderer.pendingAction);
		// Each down scrolls the help text until it reaches its end.
		Phone.press(Canvas.DOWN);
		assertTrue(ScreenRenderer.helpScrollY > 0);
		for (int i = 0; i < 6; i++) {
			Phone.press(Canvas.DOWN);
		}
		// the 352-pixel placeholder on a 176 board with offsetY 22
		assertEquals(352 - 176 - 2 * 22 - 1, ScreenRenderer.helpScrollY);
		// At 131 pixels, the end, canScrollDown is off and further downs change nothing.
		assertFalse(ScreenRenderer.canScrollDown);
		// Six ups bring the scroll back to the top, 0.
		for (int i = 0; i < 6; i++) {
			Phone.press(Canvas.UP);
		}
		assertEquals(0, ScreenRenderer.helpScrollY);
		assertFalse(ScreenRenderer.canScrollUp);
		close();
	}

	@Test
	public void e_soundVolumeStaysWithinZeroToFiveAndIsKept() throws Exception {
		Player music = SoundManager.players[0];
		int[] musicVolume = { -1 };
		// The title music player is swapped for a proxy whose getControl returns the proxy itself,
		// so the volume code gets a VolumeControl whose setLevel records the level; int methods
		// answer 0 and the rest null.
		SoundManager.players[0] = (Player) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { Player.class, VolumeControl.class }, (player, method, args) -> {
					if (method.getName().equals("setLevel")) {
						musicVolume[0] = (Integer) args[0];
					}
					return method.getName().equals("getControl") ? player : method.getReturnType() == int.class ? (Object) 0 : null;
				});
		open(1);
		assertEquals(5, ScreenRenderer.pendingAction);
		// The volume starts at 1 on its scale of 0 to 5.
		assertEquals(1, SoundManager.getVolumeLevel());
		// Six ups would pass 5, so the level stops there; the store keeps 5 and the music is set
		// to 100.
		for (int i = 0; i < 6; i++) {
			Phone.press(Canvas.UP);
		}
		assertEquals(5, SoundManager.getVolumeLevel());
		assertEquals(5, storedVolume());
		assertEquals("the title music too", 100, musicVolume[0]);
		// The real player is put back before the downs; seven downs stop at 0, which is stored
		// too.
		SoundManager.players[0] = music;
		for (int i = 0; i < 7; i++) {
			Phone.press(Canvas.DOWN);
		}
		assertEquals(0, SoundManager.getVolumeLevel());
		assertEquals(0, storedVolume());
		close();
	}

	private static int storedVolume() throws Exception {
		// The level is the first byte of record 1 in its own store.
		RecordStore store = RecordStore.openRecordStore("TSSoundVolume", false);
		int volume = store.getRecord(1)[0];
		store.closeRecordStore();
		return volume;
	}

	@Test
	public void f_aboutShowsTheVersionOfTheDescriptor() {
		open(1);
		assertEquals(6, ScreenRenderer.pendingAction);
		// version comes from the descriptor the emulator was started with.
		assertEquals("1.0.0", ThermoStoryMIDlet.version);
		Phone.sleep(200);
		assertEquals(0x000000, Phone.pixel(2, 2));
		close();
	}

	@Test
	public void g_storeAsksThePlatformToOpenItsLink() {
		// After eight ups the selection is on the store entry, whose fire asks the platform to
		// open a link; the emulator reports it as a message that Phone.requests collects, and no
		// title screen opens.
		for (int i = 0; i < 8; i++) {
			Phone.press(Canvas.UP);
		}
		Phone.press(Canvas.FIRE);
		Phone.waitFor("the store request", () -> Phone.requests.toString().contains("http://store.ovi.com/content/305546"));
		assertEquals(-1, ScreenRenderer.pendingAction);
	}

	@Test
	public void h_exitAsksToConfirmThenQuits() {
		// Nine downs reach the exit entry, which asks for confirmation as action 7.
		open(9);
		assertEquals(7, ScreenRenderer.pendingAction);
		Phone.press(Canvas.UP);
		assertEquals("up cancels", -1, ScreenRenderer.pendingAction);
		// Fire opens the confirmation again, and a second fire quits, ending the game thread.
		Phone.press(Canvas.FIRE);
		Thread game = Phone.screen.gameThread;
		Phone.press(Canvas.FIRE);
		Phone.waitFor("the game to quit", () -> !game.isAlive());
		// No game was running, so quitting leaves no save.
		assertFalse(GameState.hasSavedGame());
	}
}
