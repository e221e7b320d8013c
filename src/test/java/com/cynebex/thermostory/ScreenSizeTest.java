/*
 * Starts the emulator on a resizable 352 by 416 screen and checks the sizes Theme derives and the
 * art chosen for them, then that the game thread survives drawing the level info.
 */
package com.cynebex.thermostory;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.*;

public class ScreenSizeTest {
	@Test
	public void aLargeScreenGetsTheLargestBoardAndItsOwnArt() {
		Phone.start("--resizableDevice", "352", "416");
		assertEquals(352, Theme.screenHeight);
		assertEquals(352, Theme.boardSide);
		// The square board is centred on the taller side: (416 - 352) / 2 = 32.
		assertEquals((416 - 352) / 2, Theme.offsetY);
		assertEquals(45, Theme.cellWidth);
		assertEquals(45, Theme.cellHeight);
		assertEquals(9, Theme.gridSize);
		assertEquals(90 / 3, ScreenRenderer.tileSheet.getHeight() / 10);
		Phone.press(Canvas.FIRE);
		Phone.waitFor("the board", () -> !Phone.screen.onTitleScreen && HudPainter.spriteSheet != null);
		assertEquals("the items of the 360 set", 13 * 22, HudPainter.spriteSheet.getWidth());
		Phone.sleep(300);
		assertTrue("the level info draws", Phone.screen.gameThread.isAlive());
	}
}
