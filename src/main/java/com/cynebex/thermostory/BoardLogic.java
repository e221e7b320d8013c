/*
 * Updates the shared static game state in GameState, using layout values from Theme, for a 5-by-5
 * board with a movable cursor. Four jobs share that state: scoring the item under the cursor with
 * a difficulty factor, moving the cursor one cell with a slide set-up, averaging the stats array,
 * and stepping each cell's value back and forth. The only state kept here is a cache of four
 * per-frame step sizes, tied to the GameState.baseValue they were built from. The move methods
 * change boardCol or boardRow, which addScore then reads to place its popup and clear its cell.
 */
package com.cynebex.thermostory;

public final class BoardLogic {
	
	/**
	 * Holds the baseValue that cachedValues was built from; a mismatch triggers a rebuild in
	 * animateCell.
	 */
	static int cachedKey = 0;
	private static int[] cachedValues = new int[4];
	
	/**
	 * Division comes first, so size is cut to a multiple of 4. Size 10 with difficulty 2 gives 2 * 6
	 * = 12.
	 */
	public static int scaledSize(int size) {
		return size / 4 * (4 + GameState.difficulty);
	}

	/**
	 * Averages the stats array and then divides by 4, so stats {8, 4} give 12 / 2 / 4 = 1.5; the
	 * division is done in double, so an empty array yields NaN instead of an exception.
	 */
	public static double averageValue() {
		int sum = 0;
		for (int i = 0; i < GameState.stats.length; i++) {
			sum += GameState.stats[i];
		}
		return (double) sum / GameState.stats.length / 4.0;
	}

	/**
	 * Scores the item under the cursor and sets up the popup. The popup is centred on the cursor's
	 * cell but reads rowY at boardRow + 1, so rowY needs one more entry than there are rows. With
	 * itemPoints[item] = 10 and difficulty 2, the score grows by 12 and the label becomes "+ 12".
	 */
	static void addScore(int item) {
		int value = scaledSize(Theme.itemPoints[item]);
		GameState.score += value;
		GameState.cellDirections[GameState.boardCol][GameState.boardRow] = 0;
		// savedLevel counts down once per scored item; moveRight reads it to open the extra
		// column.
		GameState.savedLevel--;

		GameState.animating = true;
		GameState.popupScore = value;
		GameState.clearPad = Theme.popupFrames;
		GameState.clearX = Theme.columnX[GameState.boardCol] + Theme.cellWidth / 2;
		GameState.clearY = Theme.rowY[GameState.boardRow + 1] + Theme.cellHeight / 2;
		StringBuffer buffer = new StringBuffer("+ ");
		buffer.append(GameState.popupScore);
		GameState.saveLabel = buffer.toString();
	}

	/**
	 * Each move acts only inside the board bounds; a refused move leaves every field unchanged, so
	 * no slide starts.
	 */
	static void moveLeft() {
		if (GameState.boardCol > 0) {
			GameState.boardCol--;
			GameState.pulseX = -Theme.gridSize;
			GameState.pulseRate = -1;
			GameState.timeLeft = Theme.cellWidth;
			GameState.inPlay = true;
		}
	}

	static void moveRight() {
		// Columns normally stop at 4; column 5 can be entered only from row 2, column 4, once
		// addScore has brought savedLevel down to zero or below.
		if (GameState.boardCol < 4 || (GameState.boardRow == 2 && GameState.boardCol == 4 && GameState.savedLevel <= 0)) {
			GameState.boardCol++;
			GameState.pulseX = Theme.gridSize;
			GameState.pulseRate = 1;
			GameState.timeLeft = Theme.cellWidth;
			GameState.inPlay = true;
		}
	}

	static void moveUp() {
		if (GameState.boardRow > 0) {
			GameState.boardRow--;
			GameState.pulseY = -Theme.gridSize;
			GameState.pulseRate = -1;
			GameState.timeLeft = Theme.cellHeight;
			GameState.inPlay = true;
		}
	}

	static void moveDown() {
		if (GameState.boardRow < 4) {
			GameState.boardRow++;
			GameState.pulseY = Theme.gridSize;
			GameState.pulseRate = 1;
			GameState.timeLeft = Theme.cellHeight;
			GameState.inPlay = true;
		}
	}

	static void animateCell(int x, int y, int frame) {
		if (cachedKey != GameState.baseValue) {
			// split the key into four steps, spreading the remainder over slots 0, 2, 1
			int base = GameState.baseValue / 4;
			int remainder = GameState.baseValue % 4;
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
			cachedKey = GameState.baseValue;
		}
		
		// frame must be non-negative, since a negative remainder is not a valid index.
		int index = frame % 4;
		// Only the sign of the old delta is kept: positive keeps rising, and zero or negative
		// takes the negative step, so a cell with delta 0 starts downward.
		if (GameState.deltas[x][y] > 0) {
			GameState.deltas[x][y] = cachedValues[index];
		} else {
			GameState.deltas[x][y] = -cachedValues[index];
		}
		GameState.grid[x][y] += GameState.deltas[x][y];

		// bounce at the ends of the 0..499 range
		if ((GameState.grid[x][y] <= 0) && (GameState.cellTicks[x][y] > Theme.animLimit)) {
			GameState.grid[x][y] = 0;
			GameState.deltas[x][y] = -GameState.deltas[x][y];
			GameState.cellTicks[x][y] = 0;
		} else if ((GameState.grid[x][y] >= 499) && (GameState.cellTicks[x][y] > Theme.animLimit)) {
			GameState.grid[x][y] = 499;
			GameState.deltas[x][y] = -GameState.deltas[x][y];
			GameState.cellTicks[x][y] = 0;
		}
	}
}
