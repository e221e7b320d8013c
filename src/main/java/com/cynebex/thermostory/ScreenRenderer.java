/*
 * Draws a vertically scrolling menu built from rows of tileSheet, framed by pieces of panelImage.
 * It animates moves between entries and, once an entry is confirmed, paints and runs that entry's
 * screen. Input methods only change the state fields. paintState, called each frame, draws and
 * carries out the pending work. state is 0 when idle, 1 while scrolling and 4 while an entry is
 * open; level is the highlighted entry, from 0 to 7. initLayout must run after tileSheet is
 * assigned and before the first paint, since every row offset comes from it.
 */
package com.cynebex.thermostory;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class ScreenRenderer {

	static boolean exitRequested = false;
	
	/**
	 * 0 idle, 1 scrolling between entries, 4 entry open; paintState ignores any other value.
	 */
	private static int state;

	static Image tileSheet;
	static Image panelImage;
	private static Image exitImage;
	private static Image soundImage;
	private static Image helpImage;

	static int helpScrollY;

	static int originX;
	static int originY;

	static int tileDrawHeight;
	private static int tileRow;
	private static int tileSrcX;
	private static int tileHeight;

	/**
	 * Highlighted entry, kept within 0 to 7 by moveNext and movePrevious.
	 */
	private static int level;

	/**
	 * Entry being run while state is 4, or -1 when none.
	 */
	static int pendingAction;
	private static int scrollOffset;
	private static int scrollStep;
	private static int scrollDelta;

	static int frameTimer;

	private static int helpHeight;
	static boolean canContinue;
	static boolean canScrollDown;
	static boolean canScrollUp;

	static void paintState(Graphics graphics, GameScreen gameScreen, ThermoStoryMIDlet midlet) {
		switch (state) {
			case 0:
				scrollDelta = 0;
				graphics.drawRegion(panelImage, 0, panelImage.getHeight() / 3, panelImage.getWidth(), panelImage.getHeight() / 3, Sprite.TRANS_NONE, originX + 3, originY, Graphics.LEFT | Graphics.TOP);

				// Entry n is sheet row n + 1. The rows above and below are drawn from the left
				// half, and the highlighted row from the right half (tileSrcX). With tileHeight 20
				// and level 3, the three rows start at y = 60, 80 and 100. The upper row is
				// skipped at level 0 and the lower one at level 7.
				scrollOffset = level * tileHeight;
				if (level > 0) {
					graphics.drawRegion(tileSheet, 0, scrollOffset, tileSheet.getWidth() / 2, tileHeight, Sprite.TRANS_NONE, originX + panelImage.getWidth(), originY, Graphics.LEFT | Graphics.TOP);
				}

				graphics.drawRegion(tileSheet, tileSrcX, scrollOffset + tileHeight, tileSheet.getWidth() / 2, tileHeight, Sprite.TRANS_NONE, originX + panelImage.getWidth(), originY + tileHeight, Graphics.LEFT | Graphics.TOP);
				// Without canContinue, entry 2 is struck through by a line across its middle.
				if (level == 2 && !canContinue) {
					graphics.setColor(0x000000);
					graphics.drawLine(originX + panelImage.getWidth() * 12 / 10, originY + tileHeight + tileHeight / 2, originX + panelImage.getWidth() * 8 / 10 + tileSheet.getWidth() / 2, originY + tileHeight + tileHeight / 2);
				}

				if (level < 7) {
					graphics.drawRegion(tileSheet, 0, scrollOffset + 2 * tileHeight, tileSheet.getWidth() / 2, tileHeight, Sprite.TRANS_NONE, originX + panelImage.getWidth(), originY + 2 * tileHeight, Graphics.LEFT | Graphics.TOP);
				}
				graphics.drawRegion(panelImage, 0, 0, panelImage.getWidth(), panelImage.getHeight() / 3, Sprite.TRANS_NONE, originX + panelImage.getWidth() * 5 / 4 + tileSheet.getWidth() / 2, originY, Graphics.LEFT | Graphics.TOP);
				break;
			case 1:
				// slide the menu strip until a full row has passed
				if (scrollOffset > level * tileHeight) {
					scrollDelta -= scrollStep;
					if (scrollDelta < -tileHeight) {
						scrollOffset = level * tileHeight;
						state = 0x0;
						scrollDelta = 0;
					}
				} else {
					scrollDelta += scrollStep;
					if (scrollDelta > tileHeight) {
						scrollOffset = level * tileHeight;
						state = 0x0;
						scrollDelta = 0;
					}
				}
				graphics.drawRegion(panelImage, 0, panelImage.getHeight() / 3, panelImage.getWidth(), panelImage.getHeight() / 3, Sprite.TRANS_NONE, originX, originY, Graphics.LEFT | Graphics.TOP);
				graphics.drawRegion(tileSheet, 0, scrollOffset + scrollDelta, tileSheet.getWidth() / 2, tileDrawHeight, Sprite.TRANS_NONE, originX + panelImage.getWidth(), originY, Graphics.LEFT | Graphics.TOP);
				graphics.drawRegion(panelImage, 0, 0, panelImage.getWidth(), panelImage.getHeight() / 3, Sprite.TRANS_NONE, originX + panelImage.getWidth() * 5 / 4 + tileSheet.getWidth() / 2, originY, Graphics.LEFT | Graphics.TOP);
				break;
			case 4:
				scrollDelta = 0;
				graphics.drawRegion(panelImage, 0, panelImage.getHeight() / 3, panelImage.getWidth(), panelImage.getHeight() / 3, Sprite.TRANS_NONE, originX + 5, originY, Graphics.LEFT | Graphics.TOP);
				scrollOffset = level * tileHeight;
				if (level > 0) {
					graphics.drawRegion(tileSheet, 0, scrollOffset, tileSheet.getWidth() / 2, tileHeight, Sprite.TRANS_NONE, originX + panelImage.getWidth(), originY, Graphics.LEFT | Graphics.TOP);
				}
				graphics.drawRegion(tileSheet, tileSrcX, scrollOffset + tileHeight, tileSheet.getWidth() / 2, tileHeight, Sprite.TRANS_NONE, originX + panelImage.getWidth(), originY + tileHeight, Graphics.LEFT | Graphics.TOP);
				if (level < 7) {
					graphics.drawRegion(tileSheet, 0, scrollOffset + 2 * tileHeight, tileSheet.getWidth() / 2, tileHeight, Sprite.TRANS_NONE, originX + panelImage.getWidth(), originY + 2 * tileHeight, Graphics.LEFT | Graphics.TOP);
				}
				// The bottom piece of panelImage is laid over the menu while an entry is open.
				graphics.drawRegion(panelImage, 0, panelImage.getHeight() * 2 / 3, panelImage.getWidth(), panelImage.getHeight() / 3, Sprite.TRANS_NONE, originX + panelImage.getWidth() / 2 + tileSheet.getWidth() / 2, originY, Graphics.LEFT | Graphics.TOP);
				graphics.drawRegion(panelImage, 0, 0, panelImage.getWidth(), panelImage.getHeight() / 3, Sprite.TRANS_NONE, originX + panelImage.getWidth() * 5 / 4 + tileSheet.getWidth() / 2, originY, Graphics.LEFT | Graphics.TOP);
				switch (pendingAction) {
					case 0:
						// The store opens once and the menu goes straight back to idle.
						gameScreen.openStore();
						pendingAction = -0x1;
						state = 0x0;
						break;
					case 1:
						frameTimer--;
						break;
					case 2:
						if (canContinue) {
							frameTimer--;
							// This block runs only while GameState.dirty is false, and setting
							// dirty afterwards stops it from running again. The first loadGame
							// reports whether a save exists. After resetGame, loadGame runs again
							// only in that case. The save is then deleted, and the player sprite
							// is moved to the loaded position.
							if (!GameState.dirty) {
								boolean hasSave = GameState.loadGame();
								gameScreen.resetGame();
								if (hasSave) {
									GameState.loadGame();
									gameScreen.alertSoundPlayed = true;
								}
								GameState.dirty = true;
								GameState.deleteSavedGame();
								midlet.pauseHandled = true;
								gameScreen.playerSprite.setPosition(GameState.playerX, GameState.playerY);
							}
						} else {
							// Without canContinue, entry 2 only returns to idle.
							pendingAction = -0x1;
							state = 0x0;
						}
						break;
					case 3:
						HudPainter.drawHighScores(graphics);
						break;
					case 4:
						paintHelp(graphics);
						break;
					case 5:
						paintSoundSettings(graphics);
						break;
					case 6:
						paintAbout(graphics);
						break;
					case 7:
						// The exit image is dropped after each frame and loaded again on the next.
						if (exitImage == null) {
							exitImage = StorageUtil.loadImage("/TS - ConfirmExit - ");
						}
						graphics.drawImage(exitImage, originX, originY, Graphics.LEFT | Graphics.TOP);
						exitImage = null;
				}
				break;
		}
	}

	static void paintHelp(Graphics graphics) {
		graphics.setColor(0x000000);
		graphics.fillRect(-Theme.offsetX, -Theme.offsetY, Theme.screenHeight * 2, Theme.boardSide * 2);

		if (helpImage == null) {
			helpImage = StorageUtil.loadImage("/TS - Help - ");
		}

		// helpHeight is the value scrollHelpDown clamps against, so it is only valid after a help
		// frame has been painted.
		helpHeight = helpImage.getHeight();
		graphics.drawImage(helpImage, (Theme.screenHeight) / 2, -Theme.offsetY - helpScrollY, Graphics.TOP | Graphics.HCENTER);
		helpImage = null;

		// The up marker is the top sixth of panelImage, and the down marker the second sixth,
		// drawn over grey bars at the screen edges.
		if (canScrollUp) {
			graphics.setColor(0x787878);
			graphics.fillRect((Theme.screenHeight) / 2 - panelImage.getWidth() / 2, -Theme.offsetY, panelImage.getWidth(), panelImage.getHeight() / 6);
			graphics.drawRegion(panelImage, 0, 0, panelImage.getWidth(), panelImage.getHeight() / 6, Sprite.TRANS_NONE, (Theme.screenHeight) / 2 - panelImage.getWidth() / 4, -Theme.offsetY + 2, Graphics.LEFT | Graphics.TOP);
		}
		if (canScrollDown) {
			graphics.setColor(0x787878);
			graphics.fillRect((Theme.screenHeight) / 2 - panelImage.getWidth() / 2, -Theme.offsetY + Theme.canvasHeight - panelImage.getHeight() / 6, panelImage.getWidth(), panelImage.getHeight() / 6);
			graphics.drawRegion(panelImage, 0, panelImage.getHeight() / 6, panelImage.getWidth(), panelImage.getHeight() / 6, Sprite.TRANS_NONE, (Theme.screenHeight) / 2 - panelImage.getWidth() / 4, -Theme.offsetY + Theme.canvasHeight - panelImage.getHeight() / 6 - 2, Graphics.LEFT | Graphics.TOP);
		}
	}

	static void paintSoundSettings(Graphics graphics) {
		if (soundImage == null) {
			soundImage = StorageUtil.loadImage("/TS - SoundSettings - ");
		}

		graphics.drawImage(soundImage, originX, originY, Graphics.LEFT | Graphics.TOP);

		int currentLevel = SoundManager.getVolumeLevel();
		int digitWidth = GameScreen.digitsImage.getWidth();
		// digitsImage is read as ten equal rows, and the volume level picks the row, so level 3 is
		// drawn from y = 3·digitHeight.
		int digitHeight = GameScreen.digitsImage.getHeight() / 10;
		graphics.setColor(0x000000);
		// The black box covers the digit from the previous frame before the new one is drawn.
		graphics.fillRect(originX + soundImage.getWidth(), originY + soundImage.getHeight() / 3, digitWidth + 1, digitHeight);
		graphics.drawRegion(GameScreen.digitsImage, 0, currentLevel * digitHeight, digitWidth, digitHeight, Sprite.TRANS_NONE, originX + soundImage.getWidth(), originY + soundImage.getHeight() / 3, Graphics.LEFT | Graphics.TOP);
		soundImage = null;
	}

	static void initLayout() {
		// The sheet is read as ten equal rows. scrollStep is half a row, so a move between entries
		// always takes two steps; a 200-pixel sheet gives rows of 20 and a step of 10.
		tileHeight = tileSheet.getHeight() / 10;
		tileRow = 0;
		tileSrcX = tileSheet.getWidth() / 2;
		scrollStep = tileHeight / 2;
		resetState();
	}

	static void resetState() {
		// The starting entry is 2 with canContinue and 1 without it.
		if (canContinue) {
			level = 2;
		} else {
			level = 1;
		}

		pendingAction = -1;
		state = 0;
		scrollDelta = 0;
		frameTimer = 10;
	}

	static void pressSelect() {
		// Confirming also works while a scroll is in progress, since only state 4 is treated as
		// "entry open".
		if (state != 4) {
			pendingAction = level;
			state = 4;
		} else {
			// Entries 3 to 6 close on select, 7 requests exit, and 0 to 2 ignore select.
			switch (pendingAction) {
				case 3:
					pendingAction = -1;
					state = 0;
					break;
				case 4:
					pendingAction = -1;
					state = 0;
					break;
				case 5:
					pendingAction = -1;
					state = 0;
					break;
				case 6:
					pendingAction = -1;
					state = 0;
					break;
				case 7:
					exitRequested = true;
					break;
			}
		}
	}

	static void moveNext() {
		if (state != 4) {
			// At the last entry the level is clamped and no scroll starts; in other cases the
			// scroll animation runs.
			level++;
			if (level > 7) {
				level = 7;
			} else {
				state = 1;
			}
		} else {
			// Inside an open entry, this key lowers the volume on entry 5 and cancels the exit
			// prompt on entry 7.
			if (pendingAction == 5) {
				SoundManager.changeVolume(false);
			} else if (pendingAction == 7) {
				pendingAction = -1;
				state = 0;
			}
		}
	}

	static void movePrevious() {
		if (state != 4) {
			level--;
			if (level < 0) {
				level = 0;
			} else {
				state = 1;
			}
		} else {
			if (pendingAction == 5) {
				SoundManager.changeVolume(true);
			} else if (pendingAction == 7) {
				pendingAction = -1;
				state = 0;
			}
		}
	}

	static void scrollHelpDown() {
		// Each press moves 30 pixels, and the lower bound of the image is kept on screen. With
		// helpHeight 400, boardSide 240 and offsetY 10, the limit is 139, so moving from 120 stops
		// at 139 and hides the down marker.
		helpScrollY += 30;
		canScrollUp = canScrollDown = true;
		if (helpScrollY > helpHeight - Theme.boardSide - 2 * Theme.offsetY - 1) {
			helpScrollY = helpHeight - Theme.boardSide - 2 * Theme.offsetY - 1;
			canScrollDown = false;
		}
	}

	static void scrollHelpUp() {
		helpScrollY -= 30;
		canScrollDown = canScrollUp = true;
		// Scrolling back past the top clamps to 0 and hides the up marker.
		if (helpScrollY < 0) {
			helpScrollY = 0;
			canScrollUp = false;
		}
	}

	static void paintAbout(Graphics graphics) {
		graphics.setColor(0x000000);
		// The fill starts one screen size to the left and above and spans three in each direction,
		// so it covers any translation of the canvas origin.
		graphics.fillRect(-Theme.screenHeight, -Theme.boardSide, Theme.screenHeight * 3, Theme.boardSide * 3);
		int currentY = -Theme.offsetY;
		graphics.setColor(0x787878);
		graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE));
		graphics.drawString("About us", -Theme.offsetX + Theme.screenHeight / 2, currentY, Graphics.TOP | Graphics.HCENTER);
		graphics.setColor(0xf0f0f0);
		// line spacing of the large font is used for every line below
		int lineHeight = graphics.getFont().getHeight();
		currentY += lineHeight;
		graphics.drawString("ThermoStory", -Theme.offsetX + Theme.screenHeight / 2, currentY, Graphics.TOP | Graphics.HCENTER);
		graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		currentY += lineHeight;
		graphics.drawString("Free Full Ad-Supported", -Theme.offsetX + Theme.screenHeight / 2, currentY, Graphics.TOP | Graphics.HCENTER);
		currentY += lineHeight;
		graphics.drawString("Version " + ThermoStoryMIDlet.version, -Theme.offsetX + Theme.screenHeight / 2, currentY, Graphics.TOP | Graphics.HCENTER);
		// An extra half-line gap separates this block of lines from the one above.
		currentY += lineHeight / 2;
		currentY += lineHeight;
		graphics.drawString("Developed by ", -Theme.offsetX + Theme.screenHeight / 2, currentY, Graphics.TOP | Graphics.HCENTER);
		currentY += lineHeight;
		graphics.drawString("Alex Marlow ", -Theme.offsetX + Theme.screenHeight / 2, currentY, Graphics.TOP | Graphics.HCENTER);
		currentY += lineHeight;
		graphics.drawString("www.studio.example ", -Theme.offsetX + Theme.screenHeight / 2, currentY, Graphics.TOP | Graphics.HCENTER);
		currentY += lineHeight;
		graphics.drawString("©2012 Alex Marlow", -Theme.offsetX + Theme.screenHeight / 2, currentY, Graphics.TOP | Graphics.HCENTER);
		graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE));
		currentY += lineHeight / 2;
		currentY += lineHeight;
		graphics.drawString("- Press Fire/tap to exit -", -Theme.offsetX + Theme.screenHeight / 2, currentY, Graphics.TOP | Graphics.HCENTER);
	}
}
