/*
 * Loads MIDI and WAV clips from the /sfx/ resources into a fixed array of eight players, with slot
 * 0 for the title music and slots 1 to 7 for effects. One volume level from 0 to 5 is shared by
 * all of them. It is stored as a single byte in record 1 of the TSSoundVolume store and multiplied
 * by 20 for VolumeControl, so level 3 becomes 60. The level is read once when the class loads and
 * reapplied to every loaded player after each load or change.
 */
package com.cynebex.thermostory;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class SoundManager {
  public static final Player[] players = new Player[8];
  private static VolumeControl volumeControl;
  private static int volumeLevel;
  private static int volumeScale = 20;
  
  static {
    // Runs at class load, before any player exists; with no stored record the level starts at 1.
    volumeLevel = loadVolume();
  }
  
  public final void loadTitleMusic() {
  	players[0] = loadPlayer("TSTitleMusic.mid", "audio/midi");
    applyVolumes();
  }
  
  public final void loadSoundEffects() {
  	players[1] = loadPlayer("startLevel.wav", "audio/x-wav");
  	players[2] = loadPlayer("moveStep.wav", "audio/x-wav");
  	players[3] = loadPlayer("gotItem.wav", "audio/x-wav");
  	players[4] = loadPlayer("lostLife.wav", "audio/x-wav");
  	players[5] = loadPlayer("levelComplete.wav", "audio/x-wav");
  	players[6] = loadPlayer("closingEntranceGate.wav", "audio/x-wav");
  	players[7] = loadPlayer("openingExitGate.wav", "audio/x-wav");
  	
  	applyVolumes();
  }

  /**
   * Returns null when the resource or the player cannot be created; that null is stored in the
   * slot and applyVolumes skips it.
   */
  private Player loadPlayer(String fileName, String mime) {
  	Player player = null;
    try {
      InputStream audioStream = getClass().getResourceAsStream("/sfx/" + fileName);
      player = Manager.createPlayer(audioStream, mime);
      player.prefetch();
    } catch (Exception exception) {}
    return player;
  }

  public static void closeAll() {
  	for (int i = 0; i < players.length; i++) {
  		if (players[i] != null) {
  			players[i].close();
  		}
  		players[i] = null;
  	}
    volumeControl = null;
  }

  public static void playFromStart(Player player) {
    // Skipped only when the level is 0 and slot 0 is empty; a null player or a player error is
    // swallowed by the catch.
    if (volumeLevel > 0 || players[0] != null) {
      try {
        // Stopping and rewinding first makes a clip that is already playing restart from its
        // beginning.
        player.stop();
        player.setMediaTime(0);
        player.start();
      } catch (Exception exception) {}
    }
  }

  public static void stopPlayer(Player player) {
    try {
      player.stop();
    } catch (Exception exception) {}
  }

  public static void changeVolume(boolean increase) {
    if (increase) {
      volumeLevel++;
      if (volumeLevel > 5) volumeLevel = 5;
    } else {
      volumeLevel--;
      if (volumeLevel < 0) volumeLevel = 0;
    }
    
    int volume = volumeLevel;
    // With create true the store is made on first use, so record 1 is added once and overwritten
    // after that.
    RecordStore store = StorageUtil.openRecordStore("TSSoundVolume", true);
    byte[] volumes = new byte[1];
    volumes[0] = (byte)volume;
    try {
      if (store.getNumRecords() == 0) {
        store.addRecord(volumes, 0, 1);
      } else {
        store.setRecord(1, volumes, 0, 1);
      }
    } catch (Exception exception1) {}
    StorageUtil.closeRecordStore(store);

    applyVolumes();
  }

  private static void applyVolume(Player player, int volume) {
    if (player != null) {
      // The control is kept in a shared field; a player without one sets it to null, so nothing is
      // changed.
      volumeControl = (VolumeControl)player.getControl("VolumeControl");
    }
    if (volumeControl != null) {
      volumeControl.setLevel(volume);
    }
  }

  private static void applyVolumes() {
    for (int i = 0; i < players.length; i++) {
    	if (players[i] != null) {
    		applyVolume(players[i], volumeLevel * volumeScale);
    	}
    }
    applyVolume(players[0], volumeLevel * volumeScale);
  }

  static int getVolumeLevel() {
    return volumeLevel;
  }

  private static int loadVolume() {
    int volume = 1;
    RecordStore store = StorageUtil.openRecordStore("TSSoundVolume", false);
    try {
      // A missing or empty store keeps the default of 1.
      if (store != null && store.getNumRecords() > 0) {
        byte[] volumes = store.getRecord(1);
        volume = volumes[0];
      }
    } catch (Exception exception) {}
    StorageUtil.closeRecordStore(store);
    return volume;
  }
}
