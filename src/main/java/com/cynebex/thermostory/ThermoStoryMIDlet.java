/*
 * Lifecycle entry point. startApp creates the full-screen GameScreen once and gives it the
 * display's alpha levels; pauseApp marks the canvas paused and saves a game in progress; closeApp
 * saves, stops and releases the canvas, then ends the MIDlet. savedIntroTimer carries the intro
 * timer across a pause.
 */
package com.cynebex.thermostory;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class ThermoStoryMIDlet extends MIDlet {

    private GameScreen canvas;
    static String version;
    private int savedIntroTimer = 0;
    /**
     * Set by the first save in pauseApp so that later pauses skip saving; nothing in this class
     * clears it.
     */
    boolean pauseHandled = false;

    public void startApp() {
        version = getAppProperty("MIDlet-Version");
        if (canvas == null) {
            Display display = Display.getDisplay(this);
            canvas = new GameScreen();
            canvas.midlet = this;
            canvas.alphaLevels = display.numAlphaLevels();
            canvas.setFullScreenMode(true);
            display.setCurrent(canvas);
            canvas.initLayout();
        }
        // Restores the timer captured at pause; clearing savedIntroTimer lets the next pause record a
        // fresh value.
        canvas.introTimer = savedIntroTimer;
        savedIntroTimer = 0;
    }

    public void pauseApp() {
        if (canvas != null) {
            canvas.paused = true;
            // Only the first pause after a resume records introTimer, so repeated pause calls keep
            // the earlier value.
            if (savedIntroTimer == 0) {
                savedIntroTimer = canvas.introTimer;
            }
            if (!canvas.gameOver && !pauseHandled && !canvas.onTitleScreen) {
                pauseHandled = true;

                if (!canvas.stageCleared && GameState.boardCol != -1) {
                    GameState.saveGame(true);
                } else {
                    GameState.saveGame(false);
                }
                return;
            }
        }
    }

    public void destroyApp(boolean unconditional) {
    }

    public void closeApp() {
        if (canvas != null) {
            if (!canvas.gameOver && !canvas.onTitleScreen) {
                GameState.saveGame(true);
            }
            canvas.stopGame();
            canvas.gameThread = null;
            canvas = null;
        }
        destroyApp(true);
        notifyDestroyed();
    }
}
