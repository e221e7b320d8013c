/*
 * Builds a fixed 35-by-8 table of counts in the constructor and leaves every other cell zero. Rows
 * form seven groups of five. Each group brings in one more column, in the order 1, 3, 2, 6, 7, 4,
 * 5, and ends with a single 25 in that column. The middle rows of each group fill the columns
 * brought in so far.
 */
package com.cynebex.thermostory;

public final class ScoreTable {

	/**
	 * Each instance builds its own copy; column 0 and rows 0, 5, 10 and so on up to 30 have at
	 * most one non-zero cell.
	 */
	int[][] scoreTable = new int[35][8];

	public ScoreTable() {
		// Group 0 uses only column 1, with rows 1 to 4 rising 1, 4, 10, 25.
		scoreTable[1][1] = 1;
		scoreTable[2][1] = 4;
		scoreTable[3][1] = 10;
		scoreTable[4][1] = 25;

		// From this group on, the first row marks only the new column, and the following two rows
		// repeat values across the older columns. The last row of the group sets only the new
		// column.
		scoreTable[5][3] = 1;
		scoreTable[6][1] = 1;
		scoreTable[6][3] = 1;
		scoreTable[7][1] = 4;
		scoreTable[7][3] = 4;
		scoreTable[8][1] = 10;
		scoreTable[8][3] = 10;
		scoreTable[9][3] = 25;

		scoreTable[10][2] = 1;
		scoreTable[11][1] = 1;
		scoreTable[11][3] = 1;
		scoreTable[11][2] = 1;
		scoreTable[12][1] = 4;
		scoreTable[12][3] = 4;
		scoreTable[12][2] = 4;
		scoreTable[13][1] = 5;
		scoreTable[13][3] = 10;
		scoreTable[13][2] = 10;
		scoreTable[14][2] = 25;

		scoreTable[15][6] = 1;
		scoreTable[16][1] = 1;
		scoreTable[16][3] = 1;
		scoreTable[16][2] = 1;
		scoreTable[16][6] = 1;
		scoreTable[17][1] = 4;
		scoreTable[17][3] = 4;
		scoreTable[17][2] = 4;
		scoreTable[17][6] = 4;
		scoreTable[18][1] = 1;
		scoreTable[18][3] = 7;
		scoreTable[18][2] = 7;
		scoreTable[18][6] = 10;
		scoreTable[19][6] = 25;

		scoreTable[20][7] = 1;
		scoreTable[21][1] = 1;
		scoreTable[21][3] = 1;
		scoreTable[21][2] = 1;
		scoreTable[21][6] = 1;
		scoreTable[21][7] = 1;
		scoreTable[22][1] = 4;
		scoreTable[22][3] = 4;
		scoreTable[22][2] = 4;
		scoreTable[22][6] = 4;
		scoreTable[22][7] = 4;
		scoreTable[23][3] = 3;
		scoreTable[23][2] = 4;
		scoreTable[23][6] = 8;
		scoreTable[23][7] = 10;
		scoreTable[24][7] = 25;

		scoreTable[25][4] = 1;
		scoreTable[26][1] = 1;
		scoreTable[26][3] = 1;
		scoreTable[26][2] = 1;
		scoreTable[26][6] = 1;
		scoreTable[26][7] = 1;
		scoreTable[26][4] = 1;
		scoreTable[27][1] = 4;
		scoreTable[27][3] = 4;
		scoreTable[27][2] = 4;
		scoreTable[27][6] = 4;
		scoreTable[27][7] = 4;
		scoreTable[27][4] = 4;
		scoreTable[28][3] = 2;
		scoreTable[28][2] = 2;
		scoreTable[28][6] = 5;
		scoreTable[28][7] = 6;
		scoreTable[28][4] = 10;
		scoreTable[29][4] = 25;

		scoreTable[30][5] = 1;
		scoreTable[31][1] = 1;
		scoreTable[31][3] = 1;
		scoreTable[31][2] = 1;
		scoreTable[31][6] = 1;
		scoreTable[31][7] = 1;
		scoreTable[31][4] = 1;
		scoreTable[31][5] = 1;
		scoreTable[32][1] = 1;
		scoreTable[32][3] = 4;
		scoreTable[32][2] = 4;
		scoreTable[32][6] = 4;
		scoreTable[32][7] = 4;
		scoreTable[32][4] = 4;
		scoreTable[32][5] = 4;
		scoreTable[33][3] = 1;
		scoreTable[33][2] = 2;
		scoreTable[33][6] = 3;
		scoreTable[33][7] = 3;
		scoreTable[33][4] = 6;
		scoreTable[33][5] = 10;
		scoreTable[34][5] = 25;
	}
}
