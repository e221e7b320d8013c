/*
 * Holds the game's state in static fields and saves or restores it through a record store named
 * TSGameState. saveGame writes two records: a one-byte flag, then a data record. loadGame reads
 * them back as record IDs 1 and 2 in the same field order, so a field added to one method must be
 * added at the same place in the other. The flag is -1 when the data record also carries the
 * board, position, timer and grid fields. It is 0 when it carries only lives, level, score, gold,
 * energy, difficulty and the 35 stats.
 */
package com.cynebex.thermostory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class GameState {
	static boolean animating;
	static boolean pulseUp;
	/**
	 * Eight flags, saved and read as exactly eight booleans.
	 */
	static boolean[] unlocked = new boolean[8];
	static boolean warned = false;
	static boolean dirty = false;
	/**
	 * Saved and read as exactly 35 ints, so it must keep at least 35 entries; loadGame replaces it
	 * with a new array of that size.
	 */
	static int[] stats = new int[35];
	static int pulseValue;
	static int difficulty;
	static int matchCount;
	static int savedLevel;
	static int baseValue;
	static int levelIndex;
	/**
	 * The four grids below are written row by row at whatever size they have, but loadGame reads
	 * each as 5 by 5, so a save only reads back in step when all four are 5 by 5. A null grid
	 * makes a keepState save fail before the store is touched, so the old save stays as it was.
	 */
	static int[][] cellDirections;
	static int[][] grid;
	static int[][] deltas;
	static int[][] cellTicks;
	static int boardCol;
	static int boardRow;
	static int playerX;
	static int playerY;
	static int pulseRate;
	static int lives;
	static int gold;
	static int score;
	static int pulseX;
	static int pulseY;
	static int clearW;
	static int clearH;
	static int energy;
	static int timeLeft;
	static int popupScore;
	static int clearX;
	static int clearY;
	static int clearPad;
	static long savedTime;
	/**
	 * Starts empty rather than null because writeUTF cannot write a null string.
	 */
	static String saveLabel = "";
	static boolean inPlay = false;
	static boolean hasMatch = false;

	static void saveGame(boolean keepState) {
		RecordStore recordStore = null;
		// Flag byte for record 1; -1 tells loadGame that the full state follows the base fields.
		byte[] hasState = new byte[1];
		if (keepState) {
			hasState[0] = -1;
		}
		else {
			hasState[0] = 0;
		}
		try
		{
			// The whole record is built in memory first, so a failure while writing fields leaves
			// the stored save untouched.
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			DataOutputStream dataStream = new DataOutputStream(byteStream);
			dataStream.writeInt(lives);
			dataStream.writeInt(levelIndex);
			dataStream.writeInt(score);
			dataStream.writeInt(gold);
			dataStream.writeInt(energy);
			dataStream.writeInt(difficulty);
			// Always 35 ints regardless of stats.length, matching the fixed count loadGame reads.
			for (int i = 0; i < 35; i++)
				dataStream.writeInt(stats[i]);
			// The extra fields come only after the stats, so a record saved with flag 0 matches
			// the start of the full layout.
			if (keepState) {
				dataStream.writeInt(savedLevel);
				dataStream.writeInt(baseValue);
				dataStream.writeInt(pulseValue);
				dataStream.writeInt(matchCount);
				dataStream.writeInt(playerX);
				dataStream.writeInt(playerY);
				dataStream.writeInt(pulseRate);
				dataStream.writeInt(timeLeft);
				dataStream.writeInt(popupScore);
				dataStream.writeInt(clearPad);
				dataStream.writeInt(boardCol);
				dataStream.writeInt(boardRow);
				dataStream.writeInt(clearX);
				dataStream.writeInt(clearY);
				dataStream.writeInt(pulseX);
				dataStream.writeInt(pulseY);
				dataStream.writeInt(clearW);
				dataStream.writeInt(clearH);
				dataStream.writeLong(savedTime);
				dataStream.writeUTF(saveLabel);
				dataStream.writeBoolean(pulseUp);
				dataStream.writeBoolean(warned);
				dataStream.writeBoolean(animating);
				dataStream.writeBoolean(hasMatch);
				dataStream.writeBoolean(inPlay);
				for (int i = 0; i < unlocked.length; i++) {
					dataStream.writeBoolean(unlocked[i]);
				}
				// Each grid goes out in row order; a 5 by 5 grid is 25 ints, so four such grids
				// add 100 ints.
				for (int i = 0; i < cellDirections.length; i++) {
					for (int j = 0; j < cellDirections[i].length; j++) {
						dataStream.writeInt(cellDirections[i][j]);
					}
				}
				for (int i = 0; i < grid.length; i++) {
					for (int j = 0; j < grid[i].length; j++) {
						dataStream.writeInt(grid[i][j]);
					}
				}
				for (int i = 0; i < deltas.length; i++) {
					for (int j = 0; j < deltas[i].length; j++) {
						dataStream.writeInt(deltas[i][j]);
					}
				}
				for (int i = 0; i < cellTicks.length; i++) {
					for (int j = 0; j < cellTicks[i].length; j++) {
						dataStream.writeInt(cellTicks[i][j]);
					}
				}
			}
			byte[] record = byteStream.toByteArray();
			// The old save goes only once the new one is written out. Deleting it then means the new
			// store gives the two records IDs 1 and 2, which loadGame reads by number.
			deleteSavedGame();
			recordStore = StorageUtil.openRecordStore("TSGameState", true);
			// Record 1 must be added before record 2 so that the IDs match what loadGame reads.
			recordStore.addRecord(hasState, 0, 1);
			recordStore.addRecord(record, 0, record.length);
		}
		catch (Exception localException)
		{
			// A store left without its data record would read as a save, so it goes too.
			if (recordStore != null) {
				StorageUtil.closeRecordStore(recordStore);
				recordStore = null;
				deleteSavedGame();
			}
		}
		// After a failure recordStore is already null here, so this close does nothing.
		StorageUtil.closeRecordStore(recordStore);
	}

	/**
	 * Returns true only when record 1 holds the -1 flag and the whole game state is read. Lives,
	 * levelIndex, score, gold, energy, difficulty and stats are restored for either flag. If the
	 * store does not exist, nothing changes and the result is false.
	 */
	static boolean loadGame() {
		boolean hasState = false;
		RecordStore recordStore;
		// A null store means no save exists, and every field keeps its current value.
		if ((recordStore = StorageUtil.openRecordStore("TSGameState", false)) != null) {
			try
			{
				byte[] hasStateRecord = recordStore.getRecord(1);
				// Any byte other than -1, including 0, loads only the base fields.
				if (hasStateRecord[0] == -1)
					hasState = true;
				byte[] record = recordStore.getRecord(2);
				ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
				DataInputStream dataStream = new DataInputStream(byteStream);
				lives = dataStream.readInt();
				levelIndex = dataStream.readInt();
				score = dataStream.readInt();
				gold = dataStream.readInt();
				energy = dataStream.readInt();
				difficulty = dataStream.readInt();
				// Fields are assigned as they are read, so a failure partway leaves the earlier
				// ones changed even though the result becomes false.
				stats = new int[35];
				for (int i = 0; i < 35; i++) {
					stats[i] = dataStream.readInt();
				}
				if (hasState) {
					savedLevel = dataStream.readInt();
					baseValue = dataStream.readInt();
					pulseValue = dataStream.readInt();
					matchCount = dataStream.readInt();
					playerX = dataStream.readInt();
					playerY = dataStream.readInt();
					pulseRate = dataStream.readInt();
					timeLeft = dataStream.readInt();
					popupScore = dataStream.readInt();
					clearPad = dataStream.readInt();
					boardCol = dataStream.readInt();
					boardRow = dataStream.readInt();
					clearX = dataStream.readInt();
					clearY = dataStream.readInt();
					pulseX = dataStream.readInt();
					pulseY = dataStream.readInt();
					clearW = dataStream.readInt();
					clearH = dataStream.readInt();
					savedTime = dataStream.readLong();
					saveLabel = dataStream.readUTF();
					pulseUp = dataStream.readBoolean();
					warned = dataStream.readBoolean();
					animating = dataStream.readBoolean();
					hasMatch = dataStream.readBoolean();
					inPlay = dataStream.readBoolean();
					unlocked = new boolean[8];
					for (int i = 0; i < unlocked.length; i++) {
						unlocked[i] = dataStream.readBoolean();
					}
					// Grids are rebuilt at a fixed 5 by 5, matching 25 ints each in the record.
					cellDirections = new int[5][5];
					for (int i = 0; i < 5; i++) {
						for (int j = 0; j < 5; j++) {
							cellDirections[i][j] = dataStream.readInt();
						}
					}
					grid = new int[5][5];
					for (int i = 0; i < 5; i++) {
						for (int j = 0; j < 5; j++) {
							grid[i][j] = dataStream.readInt();
						}
					}
					deltas = new int[5][5];
					for (int i = 0; i < 5; i++) {
						for (int j = 0; j < 5; j++) {
							deltas[i][j] = dataStream.readInt();
						}
					}
					cellTicks = new int[5][5];
					for (int i = 0; i < 5; i++) {
						for (int j = 0; j < 5; j++) {
							cellTicks[i][j] = dataStream.readInt();
						}
					}
				}
			}
			catch (Exception localException)
			{
				// A missing or short data record does not hold the whole game.
				hasState = false;
			}
			StorageUtil.closeRecordStore(recordStore);
		}
		return hasState;
	}

	static boolean hasSavedGame() {
		RecordStore recordStore;
		// True for any existing store, including one saved with keepState false, so it does not
		// promise that loadGame returns true.
		boolean exists = ((recordStore = StorageUtil.openRecordStore("TSGameState", false)) != null);
		StorageUtil.closeRecordStore(recordStore);
		return exists;
	}

	static void deleteSavedGame() {
		try
		{
			// Any failure, such as no store with this name, is ignored, so this can be called
			// whether or not a save exists.
			RecordStore.deleteRecordStore("TSGameState");
		}
		catch (Exception localException)
		{}
	}

	static void clearStats() {
		// Zeros the existing array in place rather than replacing it.
		for (int i = 0; i < stats.length; i++)
			stats[i] = 0;
	}
}
