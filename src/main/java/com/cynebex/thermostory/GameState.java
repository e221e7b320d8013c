package com.cynebex.thermostory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class GameState {
	static boolean firstRun;
	static boolean hasSound;
	static boolean[] unlocked = new boolean[8];
	static boolean sawHelp = false;
	static boolean dirty = false;
	static int[] stats = new int[35];
	static int savedStage;
	static int stageCount;
	static int selectedLevel;
	static int savedLevel;
	static int savedBonus;
	static int level;
	static int[][] cells;
	static int[][] grid;
	static int[][] hits;
	static int[][] marks;
	static int gridW;
	static int gridH;
	static int playerX;
	static int playerY;
	static int direction;
	static int lives;
	static int bonus;
	static int time;
	static int timerLeft;
	static int timerRight;
	static int stepsLeft;
	static int stepsTaken;
	static int moves;
	static int pendingMoves;
	static int collected;
	static int scoreLeft;
	static int scoreRight;
	static int keys;
	static long savedTime;
	static String saveLabel = "";
	static boolean isNew = false;
	static boolean gameOver = false;

	/**
	 * The store ends up holding exactly two records. Record 1 is a flag byte: -1 means the full
	 * game state follows, 0 means only the stats follow. Record 2 is the data stream. The order of
	 * writes here must match the order of reads in loadGame.
	 */
	static void saveGame(boolean keepState) {
		// Deleting first means the new store gives the two records IDs 1 and 2, which loadGame
		// reads by number.
		deleteSavedGame();
		RecordStore recordStore = StorageUtil.openRecordStore("TSGameState", true);
		byte[] hasState = new byte[1];
		if (keepState) {
			hasState[0] = -1;
		}
		else {
			hasState[0] = 0;
		}
		try
		{
			recordStore.addRecord(hasState, 0, 1);
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			DataOutputStream dataStream = new DataOutputStream(byteStream);
			dataStream.writeInt(lives);
			dataStream.writeInt(level);
			dataStream.writeInt(time);
			dataStream.writeInt(bonus);
			dataStream.writeInt(moves);
			dataStream.writeInt(stageCount);
			for (int i = 0; i < 35; i++)
				dataStream.writeInt(stats[i]);
			// Everything from here on is written only with the -1 flag, and loadGame reads it only
			// when it sees that flag.
			if (keepState) {
				dataStream.writeInt(savedLevel);
				dataStream.writeInt(savedBonus);
				dataStream.writeInt(savedStage);
				dataStream.writeInt(selectedLevel);
				dataStream.writeInt(playerX);
				dataStream.writeInt(playerY);
				dataStream.writeInt(direction);
				dataStream.writeInt(pendingMoves);
				dataStream.writeInt(collected);
				dataStream.writeInt(keys);
				dataStream.writeInt(gridW);
				dataStream.writeInt(gridH);
				dataStream.writeInt(scoreLeft);
				dataStream.writeInt(scoreRight);
				dataStream.writeInt(timerLeft);
				dataStream.writeInt(timerRight);
				dataStream.writeInt(stepsLeft);
				dataStream.writeInt(stepsTaken);
				dataStream.writeLong(savedTime);
				dataStream.writeUTF(saveLabel);
				dataStream.writeBoolean(hasSound);
				dataStream.writeBoolean(sawHelp);
				dataStream.writeBoolean(firstRun);
				dataStream.writeBoolean(gameOver);
				dataStream.writeBoolean(isNew);
				for (int i = 0; i < unlocked.length; i++) {
					dataStream.writeBoolean(unlocked[i]);
				}
				// loadGame reads back 25 values for each of these four arrays, so they must be 5
				// by 5 for the stream to stay aligned.
				for (int i = 0; i < cells.length; i++) {
					for (int j = 0; j < cells[i].length; j++) {
						dataStream.writeInt(cells[i][j]);
					}
				}
				for (int i = 0; i < grid.length; i++) {
					for (int j = 0; j < grid[i].length; j++) {
						dataStream.writeInt(grid[i][j]);
					}
				}
				for (int i = 0; i < hits.length; i++) {
					for (int j = 0; j < hits[i].length; j++) {
						dataStream.writeInt(hits[i][j]);
					}
				}
				for (int i = 0; i < marks.length; i++) {
					for (int j = 0; j < marks[i].length; j++) {
						dataStream.writeInt(marks[i][j]);
					}
				}
			}
			byte[] record = byteStream.toByteArray();
			recordStore.addRecord(record, 0, record.length);
		}
		catch (Exception localException)
		{}
		StorageUtil.closeRecordStore(recordStore);
	}

	/**
	 * Returns true only when record 1 holds the -1 flag. Lives, level, time, bonus, moves,
	 * stageCount and stats are restored for either flag. If the store does not exist, nothing
	 * changes and the result is false.
	 */
	static boolean loadGame() {
		boolean hasState = false;
		RecordStore recordStore;
		if ((recordStore = StorageUtil.openRecordStore("TSGameState", false)) != null) {
			try
			{
				byte[] hasStateRecord = recordStore.getRecord(1);
				if (hasStateRecord[0] == -1)
					hasState = true;
				byte[] record = recordStore.getRecord(2);
				ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
				DataInputStream dataStream = new DataInputStream(byteStream);
				lives = dataStream.readInt();
				level = dataStream.readInt();
				time = dataStream.readInt();
				bonus = dataStream.readInt();
				moves = dataStream.readInt();
				stageCount = dataStream.readInt();
				// A new array, so a short record cannot leave values from the previous stats mixed
				// in.
				stats = new int[35];
				for (int i = 0; i < 35; i++) {
					stats[i] = dataStream.readInt();
				}
				if (hasState) {
					savedLevel = dataStream.readInt();
					savedBonus = dataStream.readInt();
					savedStage = dataStream.readInt();
					selectedLevel = dataStream.readInt();
					playerX = dataStream.readInt();
					playerY = dataStream.readInt();
					direction = dataStream.readInt();
					pendingMoves = dataStream.readInt();
					collected = dataStream.readInt();
					keys = dataStream.readInt();
					gridW = dataStream.readInt();
					gridH = dataStream.readInt();
					scoreLeft = dataStream.readInt();
					scoreRight = dataStream.readInt();
					timerLeft = dataStream.readInt();
					timerRight = dataStream.readInt();
					stepsLeft = dataStream.readInt();
					stepsTaken = dataStream.readInt();
					savedTime = dataStream.readLong();
					saveLabel = dataStream.readUTF();
					hasSound = dataStream.readBoolean();
					sawHelp = dataStream.readBoolean();
					firstRun = dataStream.readBoolean();
					gameOver = dataStream.readBoolean();
					isNew = dataStream.readBoolean();
					unlocked = new boolean[8];
					for (int i = 0; i < unlocked.length; i++) {
						unlocked[i] = dataStream.readBoolean();
					}
					cells = new int[5][5];
					for (int i = 0; i < 5; i++) {
						for (int j = 0; j < 5; j++) {
							cells[i][j] = dataStream.readInt();
						}
					}
					grid = new int[5][5];
					for (int i = 0; i < 5; i++) {
						for (int j = 0; j < 5; j++) {
							grid[i][j] = dataStream.readInt();
						}
					}
					hits = new int[5][5];
					for (int i = 0; i < 5; i++) {
						for (int j = 0; j < 5; j++) {
							hits[i][j] = dataStream.readInt();
						}
					}
					marks = new int[5][5];
					for (int i = 0; i < 5; i++) {
						for (int j = 0; j < 5; j++) {
							marks[i][j] = dataStream.readInt();
						}
					}
				}
			}
			catch (Exception localException)
			{}
			StorageUtil.closeRecordStore(recordStore);
		}
		return hasState;
	}

	static boolean hasSavedGame() {
		RecordStore recordStore;
		// True whenever the store exists, even if it holds only stats without the full game state.
		boolean exists = ((recordStore = StorageUtil.openRecordStore("TSGameState", false)) != null);
		StorageUtil.closeRecordStore(recordStore);
		return exists;
	}

	static void deleteSavedGame() {
		try
		{
			// Throws when no store exists; that exception is ignored.
			RecordStore.deleteRecordStore("TSGameState");
		}
		catch (Exception localException)
		{}
	}

	/**
	 * Zeroes the array in place, so its length stays 35.
	 */
	static void clearStats() {
		for (int i = 0; i < stats.length; i++)
			stats[i] = 0;
	}
}
