/*
 * Keeps a five-entry high-score list in descending order. It is read from a record store on first
 * use and written back whenever a new score enters. Record i holds entry i-1 as a decimal string.
 * The values 500 to 100 stand until a load replaces them. The load runs at most once, even when
 * the store is missing or unreadable.
 */
package com.cynebex.thermostory;

import javax.microedition.rms.RecordStore;

public final class HighScores {
	
	private static final int[] scores = { 500, 400, 300, 200, 100 };
	private static boolean scoresLoaded = false;
	private static String storeName;

	/**
	 * Returns the live array, not a copy, so a caller's change to it alters the list that
	 * submitScore later writes back.
	 */
	public static int[] getScores() {
		if (!scoresLoaded) {
			// loadScores also sets storeName, which submitScore needs before it opens the store.
			scoresLoaded = loadScores();
		}
		return scores;
	}

	public static void submitScore(int newScore) {
		if (!scoresLoaded) {
			scoresLoaded = loadScores();
		}

		boolean found = false;
		int index = 0;
		// The first entry strictly below newScore is replaced, so a tie ranks under the existing
		// score. With 350 the list becomes {500, 400, 350, 300, 200} and 100 drops off.
		for (index = 0; index < scores.length; index++) {
			if (newScore > scores[index]) {
				found = true;
				break;
			}
		}
		
		if (found) {
			for (int i = scores.length - 1; i > index; i--) {
				scores[i] = scores[i - 1];
			}
			scores[index] = newScore;

			RecordStore store = StorageUtil.openRecordStore(storeName, true);
			for (int i = 1; i <= scores.length; i++) {
				byte[] data = Integer.toString(scores[i - 1]).getBytes();
				try {
					// Existing record ids are overwritten and missing ones appended. A failed
					// write is skipped, and the loop goes on to the remaining entries.
					if (store.getNumRecords() >= i) {
						store.setRecord(i, data, 0, data.length);
					} else {
						store.addRecord(data, 0, data.length);
					}
				} catch (Exception e) {
				}
			}
			StorageUtil.closeRecordStore(store);
		}
	}

	private static boolean loadScores() {
		storeName = "TSHighScores";
		RecordStore store = StorageUtil.openRecordStore(storeName, false);
		if (store != null) {
			try {
				for (int i = 1; i <= store.getNumRecords(); i++) {
					byte[] data = new byte[store.getRecordSize(i)];
					int len = store.getRecord(i, data, 0);
					// Any read or parse failure ends the loop, leaving the later entries at their
					// previous values.
					scores[i - 1] = Integer.parseInt(new String(data, 0, len));
				}
			} catch (Exception e) {
			}
		}
		StorageUtil.closeRecordStore(store);
		return true;
	}
}
