package com.cynebex.thermostory;

public final class BoardLogic {
	
	private static int cachedKey = 0;
	private static int[] cachedValues = new int[4];
	
	/**
	 * Division comes first, so size is cut to a multiple of 4. Size 10 with spacing 2 gives 2 * 6
	 * = 12.
	 */
	public static int scaledSize(int size) {
		return size / 4 * (4 + GameState.spacing);
	}

	public static double averageValue() {
		int sum = 0;
		for (int i = 0; i < GameState.stats.length; i++) {
			sum += GameState.stats[i];
		}
		// Returns the mean of stats divided by 4. Empty stats give 0.0 / 0, which is NaN.
		return (double) sum / GameState.stats.length / 4.0;
	}

	static void addScore(int step) {
		int value = scaledSize(Theme.stepOffsets[step]);
		GameState.score += value;
		GameState.cells[GameState.col][GameState.row] = 0;
		// Once savedLevel drops to 0 or below, moveRight lets row 2 pass column 4.
		GameState.savedLevel--;

		GameState.redraw = true;
		GameState.popupScore = value;
		GameState.popupOffset = Theme.blockSize;
		GameState.popupX = Theme.levelScores[GameState.col] + Theme.selectedIndex / 2;
		GameState.popupY = Theme.levelTimes[GameState.row + 1] + Theme.menuIndex / 2;
		StringBuffer buffer = new StringBuffer("+ ");
		buffer.append(GameState.popupScore);
		GameState.saveLabel = buffer.toString();
	}

	static void moveLeft() {
		if (GameState.col > 0) {
			GameState.col--;
			GameState.slideDx = -Theme.cellSize;
			GameState.slideDir = -1;
			GameState.slideSpeed = Theme.selectedIndex;
			GameState.moving = true;
		}
	}

	static void moveRight() {
		// Column 5 is reachable only from row 2, column 4.
		if (GameState.col < 4 || (GameState.row == 2 && GameState.col == 4 && GameState.savedLevel <= 0)) {
			GameState.col++;
			GameState.slideDx = Theme.cellSize;
			GameState.slideDir = 1;
			GameState.slideSpeed = Theme.selectedIndex;
			GameState.moving = true;
		}
	}

	static void moveUp() {
		if (GameState.row > 0) {
			GameState.row--;
			GameState.slideDy = -Theme.cellSize;
			GameState.slideDir = -1;
			GameState.slideSpeed = Theme.menuIndex;
			GameState.moving = true;
		}
	}

	static void moveDown() {
		if (GameState.row < 4) {
			GameState.row++;
			GameState.slideDy = Theme.cellSize;
			GameState.slideDir = 1;
			GameState.slideSpeed = Theme.menuIndex;
			GameState.moving = true;
		}
	}

	static void animateCell(int x, int y, int direction) {
		if (cachedKey != GameState.keyValue) {
			// split the key into four steps, spreading the remainder over slots 0, 2, 1
			int base = GameState.keyValue / 4;
			int remainder = GameState.keyValue % 4;
			int remaining = remainder;
			int[] extras = new int[4];
			if (remaining > 0) {
				extras[0] = 1;
				remaining--;
			}
			if (remaining > 0) {
				extras[2] = 1;
				remaining--;
			}
			if (remaining > 0) {
				extras[1] = 1;
			}
			
			int[] values = new int[4];
			for (int i = 0; i < 4; i++) {
				values[i] = base + extras[i];
			}
			cachedValues = values;
			cachedKey = GameState.keyValue;
		}
		
		// direction must be non-negative, since a negative remainder is not a valid index.
		int index = direction % 4;
		// Keeps the previous sign; a zero delta counts as negative.
		if (GameState.deltas[x][y] > 0) {
			GameState.deltas[x][y] = cachedValues[index];
		} else {
			GameState.deltas[x][y] = -cachedValues[index];
		}
		GameState.grid[x][y] += GameState.deltas[x][y];

		// bounce at the ends of the 0..499 range
		if ((GameState.grid[x][y] <= 0) && (GameState.counters[x][y] > Theme.animLimit)) {
			GameState.grid[x][y] = 0;
			GameState.deltas[x][y] = -GameState.deltas[x][y];
			GameState.counters[x][y] = 0;
		} else if ((GameState.grid[x][y] >= 499) && (GameState.counters[x][y] > Theme.animLimit)) {
			GameState.grid[x][y] = 499;
			GameState.deltas[x][y] = -GameState.deltas[x][y];
			GameState.counters[x][y] = 0;
		}
	}
}
