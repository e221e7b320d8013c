/*
 * Runs a temperature maze game on a square play area centred in the canvas. initLayout sizes
 * everything from the screen, loads the shared images, builds the first level through resetGame
 * and starts run on its own thread. run fades a logo in or out, then loops at about 40 ms a frame
 * through three modes chosen by onTitleScreen and paused: the title menu, the pause menu and play.
 * In play it reads polled keys and the one-shot flags set by pointerPressed, moves the player
 * through BoardLogic, pulls the player's energy toward the cell value, and repaints either the
 * whole screen or only dirty regions. Most state is shared through static fields of Theme,
 * GameState, HudPainter, ScreenRenderer and MainMenu.
 */
package com.cynebex.thermostory;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

import unnamed.SponsorLoader;

/**
 * A canvas driven by its own thread. Key input is polled with getKeyStates inside run, and the
 * pointer callbacks mostly set boolean request flags that the loop reads on its next frame, so
 * input and drawing meet in one place.
 */
public final class GameScreen extends GameCanvas implements Runnable {

    private ScoreTable scoreTable = new ScoreTable();
    private HudPainter boardRenderer = new HudPainter();
    private SoundManager soundPlayer = new SoundManager();
    /**
     * Started at the end of initLayout and runs run until stopRequested is seen at the top of a
     * loop pass.
     */
    Thread gameThread;
    private Graphics graphics;
    public int alphaLevels;
    private boolean stopRequested;
    /**
     * Milliseconds slept at the end of each loop pass. It is adjusted every pass so that the work
     * time plus the sleep stays near frameTime, and it never goes below 0.
     */
    private long frameLag;
    private long startTime;
    /**
     * Static frame count cycling from 0 to 100. Blinking, the sun animation, sprite flicker and
     * cell animation all take it modulo some period, and each wrap back to 0 forces a full redraw.
     */
    static int frameCounter;
    private long defaultFrameTime;
    private long frameTime;
    private long lastFrameTime;
    private long frameTimeSum;
    boolean gameOver;
    boolean stageCleared;
    Sprite playerSprite;
    private int playerFrame;
    /**
     * Per-key latches: a latch is set when its key is seen released and cleared when a press is
     * acted on, so holding a key down produces a single action instead of one per frame.
     */
    private boolean leftKeyReady = false;
    private boolean rightKeyReady = false;
    private boolean upKeyReady = false;
    private boolean downKeyReady = false;
    private boolean selectKeyReady = false;
    /**
     * Gates pointerPressed: a press does anything beyond the tapped and sponsor handling only
     * while this is true. pointerReleased sets it while the player is not moving, and each handled
     * branch clears it again.
     */
    private boolean pointerDown = false;
    /**
     * One-shot requests set either by taps or by latched key presses. Whoever acts on a request
     * clears it, usually together with the other direction flags so no stale request carries into
     * the next screen.
     */
    private boolean upPressed = false;
    private boolean downPressed = false;
    private boolean leftPressed = false;
    private boolean rightPressed = false;
    private boolean firePressed = false;
    /**
     * gameReady shows the level info dialog and levelUpMenu the speed panel; fire moves from the
     * info dialog to the speed panel and from there into play.
     */
    private boolean gameReady = false;
    private boolean levelUpMenu = false;
    /**
     * Set when the speed was raised on the speed panel; on confirm it sends the flow back through
     * the level info dialog with the new speed stored for the level.
     */
    private static boolean needUpgrade = false;
    /**
     * Make the stage-cleared and alert sounds play at most once per level; resetGame clears both
     * flags.
     */
    private boolean stageSoundPlayed;
    boolean alertSoundPlayed;
    /**
     * redrawNeeded clears the whole screen and flushes all of it. Without it only the regions
     * named by partialRedraw, fullRedraw, infoRedraw and clearNeeded, plus the board and
     * thermometer column, are flushed.
     */
    private boolean redrawNeeded;
    private boolean partialRedraw;
    private boolean fullRedraw;
    private boolean infoRedraw;
    private boolean clearNeeded;
    public boolean paused;
    /**
     * While true, fire in play mode does not open the pause menu; resetGame and the end-of-level
     * paths set it.
     */
    private boolean resetNeeded;
    boolean onTitleScreen;
    /**
     * Horizontal position and per-frame step of the running hero on the title screen.
     */
    private int heroX;
    private int heroStep;
    /**
     * Title animation clock, advanced once per title frame; ranges of it select the hero's
     * movement and pose, and it restarts at 0 from 180.
     */
    public int introTimer;
    /**
     * Width and height of one frame in the title hero sheet, chosen by the size class in
     * initLayout.
     */
    private int spriteSize;
    /**
     * Frames left of the blinking game over message; resetGame sets 58, and a fire press while it
     * is above 0 only zeroes it.
     */
    private int countdown;
    /**
     * True while the title assets still have to be loaded; the first title frame clears it and
     * leaving the title sets it again so the next visit reloads.
     */
    private boolean needsLoad = true;
    /**
     * Alpha of the black overlay that fades the title in; it starts at 255 on each title entry.
     */
    private int fadeAlpha;
    /**
     * Set on resume from the pause menu so the next game frame sleeps one second before play
     * continues.
     */
    private boolean delayPending;
    /**
     * Whether the next paused frame must capture the screen as the pause background; resume and
     * quit set it again.
     */
    private boolean snapshotNeeded = true;
    /**
     * Gold moved into the score per frame while the end-of-level bonus is counted.
     */
    private int bonusPerTick;
    private boolean bonusPending;
    /**
     * Frames the treasure panel stays after the bonus is fully counted on the last level of a
     * block.
     */
    private int goldFlashTimer;
    private Image titleImage;
    private Image sunImage;
    private Image heroImage;
    private Image fieldMaskImage;
    private Image playerImage;
    private Image scoreLabel;
    private Image levelLabel;
    private Image xLabel;
    private Image gameOverImage;
    private Image speedLabel;
    static Image goldLabel;
    private Image goldbarBlinkImage;
    private Image goldbarPanelImage;
    private Image treasureImage;
    private Image treasurePanelImage;
    private Image speedPanelImage;
    private Image levelBuildingImage;
    /**
     * Copy of the screen taken on the first paused frame and drawn under the menu on every later
     * one.
     */
    private Image pauseSnapshot;
    static Image digitsImage;
    /**
     * Static, true only while showSponsorScreen waits, so pointerPressed maps taps onto its two
     * buttons.
     */
    private static boolean sponsorActive = false;
    /**
     * Set by any tap or key during the logo fade to end it early; set unconditionally once the
     * fade is over.
     */
    private boolean tapped = false;
    ThermoStoryMIDlet midlet;

    public GameScreen() {
        // Passing true suppresses key events for the game keys, so keys are read only by polling
        // getKeyStates in run.
        super(true);
    }

    /**
     * Must run before anything else: it fills Theme's layout values, loads the shared images and
     * the player sprite, builds the first level through resetGame and only then starts the thread,
     * since run reads all of these from its first line.
     */
    public final void initLayout() {

        Theme.screenWidth = getWidth();
        Theme.canvasHeight = getHeight();

        // Width and height are each snapped down to a supported side (352, 240, 208, 176 or 128)
        // and the smaller one is kept for both, so the play area is square. Example for a 240x320
        // canvas: width gives 240, height gives 240, both stay 240, offsetX is 0 and offsetY is
        // (320 - 240) / 2 = 40.
        if (Theme.screenWidth >= 352) {
            Theme.screenHeight = 352;
        } else if (Theme.screenWidth >= 240) {
            Theme.screenHeight = 240;
        } else if (Theme.screenWidth >= 208) {
            Theme.screenHeight = 208;
        } else if (Theme.screenWidth >= 176) {
            Theme.screenHeight = 176;
        } else {
            Theme.screenHeight = 128;
        }

        if (Theme.canvasHeight >= 352) {
            Theme.boardSide = 352;
        } else if (Theme.canvasHeight >= 240) {
            Theme.boardSide = 240;
        } else if (Theme.canvasHeight >= 208) {
            Theme.boardSide = 208;
        } else if (Theme.canvasHeight >= 176) {
            Theme.boardSide = 176;
        } else {

            Theme.boardSide = 128;
        }

        if (Theme.screenHeight > Theme.boardSide) {
            Theme.screenHeight = Theme.boardSide;
        } else {
            Theme.boardSide = Theme.screenHeight;
        }

        Theme.offsetX = (Theme.screenWidth - Theme.screenHeight) / 2;
        Theme.offsetY = (Theme.canvasHeight - Theme.boardSide) / 2;

        // The board spans 8 cells across and 7 down, and the smaller quotient is used for both so
        // cells are square. For a 240 side, 240 / 8 = 30 and 240 / 7 = 34, so cells become 30 px.
        Theme.cellWidth = Theme.screenHeight / 8;
        Theme.cellHeight = Theme.boardSide / 7;

        if (Theme.cellWidth < Theme.cellHeight) {
            Theme.cellHeight = Theme.cellWidth;
        } else {
            Theme.cellWidth = Theme.cellHeight;
        }

        Theme.pulseStep = Theme.cellWidth / 10 + 1;

        // A 352 side gives 352 / 8 = 44, which is raised to 45 so it falls into the largest size
        // class below. A cell under 16 px matches no class and keeps its computed size and the
        // previous gridSize.
        if (Theme.cellWidth == 44) {
           Theme.cellWidth = 45;
        }

        // snap the cell size to one of the supported sizes
        if (Theme.cellWidth >= 45) {
            Theme.cellWidth = 45;
            Theme.cellHeight = 45;
            Theme.gridSize = 9;
        } else if (Theme.cellWidth >= 30) {
            Theme.cellWidth = 30;
            Theme.cellHeight = 30;
            Theme.gridSize = 6;
        } else if (Theme.cellWidth >= 26) {
            Theme.cellWidth = 26;
            Theme.cellHeight = 26;
            Theme.gridSize = 5;
        } else if (Theme.cellWidth >= 22) {
            Theme.cellWidth = 22;
            Theme.cellHeight = 22;
            Theme.gridSize = 4;
        } else if (Theme.cellWidth >= 16) {
            Theme.cellWidth = 16;
            Theme.cellHeight = 16;
            Theme.gridSize = 3;
        }

        // pulseStep is recomputed from gridSize, replacing the value taken from cellWidth above:
        // gridSize 9 gives 4, 6 gives 3, 5 and 4 give 2, and 3 gives 1.
        Theme.pulseStep = Theme.gridSize / 2;

        // Theme.oddGridSize is true for the odd grid sizes 9, 5 and 3, and gates the pulse
        // stepping while the player moves.
        if ((Theme.gridSize % 2) != 0) {
            Theme.oddGridSize = true;
        } else {
            Theme.oddGridSize = false;
        }

        // column offsets
        Theme.columnX = new int[10];

        // columnX holds column x offsets. Board cells use columns 1..5, the start position
        // column 0 and the exit column 6, matching boardCol + 1 for boardCol -1..5.
        for (int v = 0; v < 10; v++) {
            Theme.columnX[v] = v * Theme.cellWidth;
        }

        // row offsets
        Theme.rowY = new int[10];

        // rowY holds row y offsets. The board uses rows 2..6 (boardRow + 2), and row 4
        // carries the HUD elements that are flushed alone.
        for (int v = 0; v < 10; v++) {
            Theme.rowY[v] = v * Theme.cellHeight;
        }

        // player starting from left
        GameState.boardCol = -1;
        // Column -1 is the start square left of the board: isOnBoard rejects it, and while the
        // player stands there playerX comes from columnX[0].
        GameState.boardRow = 2;
        GameState.energy = 250;

        // The safe band: energy must stay within minScore..maxScore (150..350) and the cell's
        // timer above animLimit (40), or play mode counts the player as dying.
        Theme.minScore = 150;
        Theme.maxScore = 350;
        GameState.savedTime = 0L;

        Theme.animLimit = 40;

        GameState.pulseValue = 51;
        GameState.pulseUp = true;

        digitsImage = StorageUtil.loadImage("/TS - Digits - ");
        ScreenRenderer.panelImage = StorageUtil.loadImage("/TS - MainMenu Arrows - ");

        // The player sheet is cut into 4 columns and 6 rows, 24 frames: choosePlayerFrame yields
        // 0..3, the movement direction adds 4, 8, 12 or 16, and the dying pose adds 20.
        playerImage = StorageUtil.loadImage("/TS - PlayerImage - ");
        // sprite sheet for hero
        playerSprite = new Sprite(playerImage, playerImage.getWidth() / 4, playerImage.getHeight() / 6);
        playerFrame = 0;

        // The title hero frame size and the menu origin and tile height used by ScreenRenderer and
        // by pointerPressed's hit tests scale with the side chosen above.
        if (Theme.screenHeight < 176) {
            spriteSize = 55;
            ScreenRenderer.originX = 10;
            ScreenRenderer.originY = 86;
            ScreenRenderer.tileDrawHeight = 30;

        } else if (Theme.screenHeight < 208) {
            spriteSize = 75;
            ScreenRenderer.originX = 14;
            ScreenRenderer.originY = 118;
            ScreenRenderer.tileDrawHeight = 42;

        } else if (Theme.screenHeight < 240) {
            spriteSize = 86;
            ScreenRenderer.originX = 17;
            ScreenRenderer.originY = 144;

        } else if (Theme.screenHeight < 352) {
            ScreenRenderer.originX = 20;
            ScreenRenderer.originY = 160;
            ScreenRenderer.tileDrawHeight = 60;
            spriteSize = 100;

        } else {
            spriteSize = 150;
            ScreenRenderer.originX = 30;
            ScreenRenderer.originY = 240;
            ScreenRenderer.tileDrawHeight = 90;

        }

        // Pre calculate frequently used offsets
        Theme.halfCell = Theme.cellWidth / 2;
        // offsetTable holds multiples of halfCell: indexes 1..7 give 0, 1, 3, 5, 7, 9 and 11 half
        // cells and indexes 9..14 give 12, 10, 8, 6, 4 and 2; indexes 0, 8 and 15 stay 0. With 30
        // px cells halfCell is 15, so index 5 is 7 * 15 = 105.
        int x2 = Theme.halfCell;
        int[] checkCord = new int[16];
        checkCord[1] = 0;
        checkCord[2] = x2;
        checkCord[14] = x2 << 1;
        checkCord[3] = x2 * 3;
        checkCord[13] = x2 << 2;
        checkCord[4] = x2 * 5;
        checkCord[12] = x2 * 6;
        checkCord[5] = x2 * 7;
        checkCord[11] = x2 << 3;
        checkCord[6] = x2 * 9;
        checkCord[10] = x2 * 10;
        checkCord[7] = x2 * 11;
        checkCord[9] = x2 * 12;
        Theme.offsetTable = checkCord;

        Theme.cellLimit4 = 100;
        Theme.cellLimit5 = 400;
        Theme.tempLimit6 = 200;
        Theme.tempLimit7 = 300;

        stageSoundPlayed = false;
        alertSoundPlayed = false;
        GameState.warned = false;

        // initialize the timer
        defaultFrameTime = 40;
        // The target frame length is 40 ms, about 25 frames a second; frameLag starts at 0 and is
        // tuned at the end of every loop pass.
        frameTime = defaultFrameTime;
        frameLag = 0;
        frameCounter = 0;
        startTime = System.currentTimeMillis();
        lastFrameTime = startTime;

        // Row 4 is where partial frames flush the two HUD cells on their own.
        HudPainter.hudTop = Theme.rowY[4];

        HudPainter.spriteSize = Theme.cellWidth / 2;

        // Every redraw flag starts set so the first game frame clears and flushes the whole
        // screen.
        redrawNeeded = true;
        partialRedraw = true;
        fullRedraw = true;

        infoRedraw = true;
        clearNeeded = true;
        paused = false;
        resetNeeded = true;
        onTitleScreen = true;
        fadeAlpha = 255;
        // The hero starts at 1/16 of the side and moves 1/30 of it per frame; for a 240 side that
        // is 15 px and 8 px.
        heroX = Theme.screenHeight / 16;
        heroStep = Theme.screenHeight / 30;
        introTimer = 0;

        // build level
        resetGame();
        // Must be false before the thread starts, as run checks it at the top of every pass.
        stopRequested = false;

        // start animation thread
        gameThread = new Thread(this);

        gameThread.start();

    }

    /**
     * Clean up resources
     */
    public final void stopGame() {

        // The loop sees stopRequested only at the top of its next pass, so the current frame still
        // finishes before run calls midlet.closeApp.
        SoundManager.closeAll();
        stopRequested = true;

    }

    /**
     * Thread body. It takes the canvas graphics once and translates it by the centring offsets, so
     * board coordinates start at the square's corner; drawing that must cover the whole canvas
     * uses -offsetX and -offsetY. After the logo it loops until stopRequested and then closes the
     * application.
     */
    public final void run() {

        graphics = getGraphics();

        graphics.translate(Theme.offsetX, Theme.offsetY);

        Graphics pane = graphics;
        GameScreen canvas = this;
        Image logo;
        int alpha;

        // The logo is drawn a third of the way down the board on a black screen.
        fillScreen(pane, 0x000000);
        logo = StorageUtil.loadImage("/cynebex logo - ");

        pane.drawImage(logo, 0, Theme.boardSide / 3, Graphics.TOP | Graphics.LEFT);

        canvas.flushGraphics();

        // fade the logo out
        if (canvas.alphaLevels <= 2) {

            // With few alpha levels the fade darkens pixels instead: at step alpha each of red,
            // green and blue is multiplied by alpha / 100 while the pixel's alpha byte is kept, so
            // a channel of 200 becomes 100 at alpha 50. Each step copies the unchanged logo
            // afresh, with alpha running from 99 down to 1.
            sleep(1000);

            for (alpha = 99; alpha > 0; alpha--) {

                Image logoCopy = Image.createImage(logo);
                int width = logoCopy.getWidth();
                int height = logoCopy.getHeight();
                int[] rgb = new int[width * height];
                logoCopy.getRGB(rgb, 0, width, 0, 0, width, height);

                for (int y = 0; y < height; ++y) {
                    for (int x = 0; x < width; ++x) {

                        rgb[y * width + x] = (rgb[y * width + x] & 0xFF000000)
                                + (((rgb[y * width + x] >>> 16) & 0xFF) * alpha / 100 << 16)
                                + (((rgb[y * width + x] >>> 8) & 0xFF) * alpha / 100 << 8)
                                + (rgb[y * width + x] & 0xFF) * alpha / 100;

                    }
                }

                pane.drawImage(Image.createRGBImage(rgb, width, height, true), 0, Theme.boardSide / 3, Graphics.TOP | Graphics.LEFT);

                canvas.flushGraphics();

                // getKeyStates also reports keys pressed since the last call, so any key during
                // the fade ends it; a tap ends it through pointerPressed setting tapped.
                if (canvas.getKeyStates() != 0) {
                    canvas.tapped = true;
                }

                if (canvas.tapped) {
                    break;
                }

            }

        } else {
            // Where the display blends alpha, the logo is drawn fresh each step under a black
            // overlay of rising alpha. Any key, or more than 6 seconds, ends the fade.
            sleep(1000);

            long startTimeStamp;
            startTimeStamp = System.currentTimeMillis();

            for (alpha = 0; alpha < 256; alpha++) {
                try {

                    // The overlay alpha rises by one each step over a freshly drawn logo, so at
                    // step a the logo shows through at about (255 - a) / 255. An exception while
                    // creating the overlay skips that step only.
                    int argb = alpha << 24;
                    Image trans = createSolidImage(Theme.screenWidth, Theme.canvasHeight, argb);

                    pane.drawImage(logo, 0, Theme.boardSide / 3, Graphics.TOP | Graphics.LEFT);
                    pane.drawImage(trans, 0, 0, Graphics.TOP | Graphics.LEFT);

                    canvas.flushGraphics();

                    if (canvas.getKeyStates() != 0) {
                        canvas.tapped = true;
                    }

                    if (canvas.tapped) {
                        break;
                    }

                    long timeElapsed = System.currentTimeMillis() - startTimeStamp;

                    if (timeElapsed > 6000) {
                        break;
                    }

                } catch (Exception ex) {
                }

            }

        }

        // Set however the fade ended, so later code never sees it false.
        canvas.tapped = true;

        // Game loop
        while (!stopRequested) {

            // -----------------------------------------
            // Title screen
            // -----------------------------------------
            if (onTitleScreen && !paused) {
                // load assets for main menu once
                if (needsLoad) {

                    // free the game screen images
                    HudPainter.barBackground = null;
                    // The game-screen images are dropped before the title images load, so the two
                    // sets are not held together; they are rebuilt when the title is left.
                    HudPainter.barFullImage = null;
                    Theme.imageHud = null;
                    HudPainter.tempIcon = null;
                    Theme.imageTitle = null;
                    Theme.imageBackground = null;
                    Theme.imageItems = null;
                    Theme.imageCharacters = null;
                    Theme.imageTiles = null;
                    MainMenu.menuImage = null;
                    canvas.scoreLabel = null;
                    canvas.levelLabel = null;
                    canvas.xLabel = null;
                    HudPainter.spriteSheet = null;
                    canvas.speedLabel = null;
                    goldLabel = null;
                    canvas.levelBuildingImage = null;

                    sunImage = StorageUtil.loadImage("/TS - Sun animation - ");
                    canvas.titleImage = StorageUtil.loadImage("/TS - Title - ");
                    canvas.heroImage = StorageUtil.loadImage("/TS - Hero - all - ");
                    ScreenRenderer.tileSheet = StorageUtil.loadImage("/TS - MainMenu - ");

                    ScreenRenderer.initLayout();

                    // Closing every player before loading the title music replaces the game's
                    // sound effects.
                    SoundManager.closeAll();
                    soundPlayer.loadTitleMusic();

                }

                pane = graphics;
                canvas = this;
                int heroFrame;

                if (Theme.screenHeight > 360) {
                    pane.drawImage(Image.createImage(Theme.screenWidth, Theme.canvasHeight), -Theme.offsetX, -Theme.offsetY, Graphics.TOP | Graphics.LEFT);
                }

                // backgrounds
                fillScreen(pane, 0xFFFFFF);
                // The title image is drawn once at the top; then its lower part, starting 5 px
                // below its middle, is tiled downward until the canvas height is filled.
                pane.drawImage(canvas.titleImage, 0, -Theme.offsetY, Graphics.TOP | Graphics.LEFT);
                for (int y = canvas.titleImage.getHeight(); y < Theme.canvasHeight; y += (canvas.titleImage.getHeight() / 2 + 5)) {

                    pane.drawRegion(canvas.titleImage, 0, canvas.titleImage.getHeight() / 2 + 5, canvas.titleImage.getWidth(), canvas.titleImage.getHeight() / 2 - 5, 0, 0, -Theme.offsetY + y,
                            Graphics.TOP | Graphics.LEFT);

                }
                // The sun sheet holds 5 frames side by side; frameCounter % 5 picks one, so the
                // sun changes frame every frame.
                pane.drawRegion(canvas.sunImage, frameCounter % 5 * canvas.sunImage.getWidth() / 5, 0, canvas.sunImage.getWidth() / 5, canvas.sunImage.getHeight(), 0, 0, -Theme.offsetY, Graphics.TOP | Graphics.LEFT);

                // hero runs in and back out
                if (canvas.introTimer >= 40) {

                    if (canvas.introTimer < 80) {

                        // Run-in phase for timer 40..79: heroX grows by heroStep until it passes
                        // 9/16 of the side, then is clamped and the timer jumps to 80. For a 240
                        // side, 15 + 8 * 16 = 143 exceeds 135 on the 16th step, at timer 55, so
                        // the hero stops at 135.
                        canvas.heroX += canvas.heroStep;
                        if (canvas.heroX > Theme.screenHeight * 9 / 16) {
                            canvas.heroX = (Theme.screenHeight * 9 / 16);
                            canvas.introTimer = 80;
                        }
                    } else if (canvas.introTimer >= 130) {

                        if (canvas.introTimer < 170) {
                            // Run-back phase for timer 130..169 mirrors it, stopping at 1/16 of
                            // the side and jumping to 170; from timer 180 the whole cycle restarts
                            // at 0.
                            canvas.heroX -= canvas.heroStep;
                            if (canvas.heroX < Theme.screenHeight / 16) {
                                canvas.heroX = (Theme.screenHeight / 16);
                                canvas.introTimer = 170;
                            }
                        } else if (canvas.introTimer >= 180) {
                            canvas.introTimer = 0;
                        }
                    }
                }

                // heroFrame is a column index 0..4 into the hero sheet, chosen by the intro
                // timer.
                if (canvas.introTimer < 10) {
                    heroFrame = 0;
                } else if (canvas.introTimer < 20) {
                    heroFrame = 1;
                } else if (canvas.introTimer < 30) {
                    heroFrame = 2;
                } else if (canvas.introTimer < 35) {
                    heroFrame = 1;
                } else if (canvas.introTimer < 80) {
                    heroFrame = 2;
                } else if (canvas.introTimer < 90) {
                    heroFrame = 1;
                } else if (canvas.introTimer < 100) {
                    heroFrame = 0;
                } else if (canvas.introTimer >= 110) {
                    // run back
                    if (canvas.introTimer < 120) {
                        heroFrame = 4;
                    } else if (canvas.introTimer >= 125 && canvas.introTimer < 170) {
                        heroFrame = 4;
                    } else {
                        heroFrame = 3;
                    }
                } else {
                    heroFrame = 3;
                }

                // The hero gets a random 0 or 1 px horizontal jitter and drops 1 px on odd timer
                // values, so it appears to bob.
                pane.drawRegion(canvas.heroImage, heroFrame * canvas.spriteSize, 0, canvas.spriteSize, canvas.spriteSize, 0, canvas.heroX + Theme.random.nextInt(2), Theme.screenHeight / 3 + canvas.introTimer % 2 - Theme.offsetY,
                        Graphics.TOP | Graphics.LEFT);

                pane.setColor(0x0000FF);
                pane.setFont(Theme.largeFont);

                String fullAdVersion = "FULL AD-SUPPORTED";
                String reqInternet = "*Requires Internet!";
                pane.drawString(fullAdVersion, Theme.screenHeight - Theme.offsetX, -Theme.offsetY, Graphics.TOP | Graphics.RIGHT);
                pane.drawString(reqInternet, -Theme.offsetX, -Theme.offsetY + Theme.canvasHeight, Graphics.BOTTOM | Graphics.LEFT);

                // intro
                canvas.introTimer++;

                // snow
                for (int x = Theme.screenHeight / 2; x < Theme.screenHeight; x++) {
                    // Each frame every pixel of the right half of the square, from the top of the
                    // canvas down to two thirds of the side, becomes a near-white dot with a
                    // chance of 1 in 12.
                    for (int y = -Theme.offsetY; y < (Theme.screenHeight * 2) / 3 - Theme.offsetY; y++) {
                        if (Theme.random.nextInt(12) == 0 && y < (Theme.screenHeight * 2) / 3) {
                            pane.setColor(250, 250, 250);
                            pane.drawLine(x, y, x, y);
                        }
                    }
                }

                // main menu controls
                int keys = canvas.getKeyStates();

                // Latches are refreshed before the checks below, so a key released on this frame
                // is ready for its next press.
                updateKeyLatches(keys);

                // scroll the help screen when it is active
                if (ScreenRenderer.pendingAction == 4) {
                    // Help scrolling repeats on every frame while the key or the tap is held;
                    // pointerReleased clears the tap flags to end it.
                    if ((keys & UP_PRESSED) != 0 || canvas.upPressed) {
                        ScreenRenderer.scrollHelpUp();
                    } else if ((keys & DOWN_PRESSED) != 0 || canvas.downPressed) {
                        ScreenRenderer.scrollHelpDown();
                    }
                }

                // Menu moves act once per press: a key needs its latch ready, a tap flag counts
                // unless help is open, and both are cleared after use.
                if (((keys & UP_PRESSED) != 0 && canvas.upKeyReady) || (canvas.upPressed && ScreenRenderer.pendingAction != 4)) {
                    ScreenRenderer.movePrevious();
                    canvas.upKeyReady = false;
                    canvas.upPressed = false;
                }
                if (((keys & DOWN_PRESSED) != 0 && canvas.downKeyReady) || (canvas.downPressed && ScreenRenderer.pendingAction != 4)) {
                    ScreenRenderer.moveNext();
                    canvas.downKeyReady = false;
                    canvas.downPressed = false;
                }
                // Help scrolling is set back to the top before pressSelect, so a help page opened
                // by this selection starts unscrolled.
                if (((keys & FIRE_PRESSED) != 0 && canvas.selectKeyReady) || canvas.firePressed) {
                    canvas.selectKeyReady = false;
                    canvas.firePressed = false;

                    ScreenRenderer.helpScrollY = 0;
                    ScreenRenderer.canScrollUp = false;
                    ScreenRenderer.canScrollDown = true;

                    ScreenRenderer.pressSelect();
                }

                // Exiting from the title menu only requests the stop; this frame still paints and
                // flushes.
                if (ScreenRenderer.exitRequested) {
                    canvas.stopGame();
                }
                // Second part of the load: it runs after the menu input on the first title frame,
                // checks for a saved game, resets the menu state, clears needsLoad so neither
                // block runs again until it is set, and restarts the title music. fadeAlpha goes
                // back to 255 for the fade-in below.
                if (needsLoad) {

                    ScreenRenderer.canContinue = GameState.hasSavedGame();

                    ScreenRenderer.resetState();

                    canvas.needsLoad = false;
                    canvas.fadeAlpha = 255;

                    SoundManager.playFromStart(SoundManager.players[0]);

                }
                ScreenRenderer.paintState(graphics, canvas, midlet);


                // A negative frameTimer from ScreenRenderer signals leaving the title. needsLoad
                // is set again for the next visit, the title images are dropped, and every image
                // the game screen needs is built here, before the first game frame.
                if (ScreenRenderer.frameTimer < 0) {

                    canvas.onTitleScreen = false;
                    canvas.needsLoad = true;
                    SoundManager.stopPlayer(SoundManager.players[0]); // stop sound

                    canvas.sunImage = null;
                    canvas.titleImage = null;
                    canvas.heroImage = null;
                    ScreenRenderer.tileSheet = null;

                    GameScreen myCanvas = this;
                    int maskH;
                    int maskW;

                    // load assets  game
                    myCanvas.fieldMaskImage = StorageUtil.loadImage("/TS - Field mask - ");

                    // create dirt image for PROGRESSION BAR
                    maskW = Theme.cellWidth;
                    maskH = Theme.cellHeight;

                    // Progress bar tile: a black cell with white vertical lines every 2 px,
                    // reaching from cellHeight / 10 + 4 to 4/5 of the height, and grey and light
                    // grey rules 2 and 4 px from the top and the bottom.
                    Image dirtImage = Image.createImage(maskW, maskH);

                    pane = dirtImage.getGraphics();

                    pane.setColor(0x000000);
                    pane.fillRect(0, 0, maskW, maskH);

                    for (int i = 0; i < Theme.cellWidth; i++) {
                        pane.setColor(255, 255, 255);
                        pane.drawLine(i * 2, Theme.cellHeight / 10 + 4, i * 2, Theme.cellHeight * 4 / 5 - 1);
                    }

                    pane.setColor(0x808080);
                    pane.drawLine(0, 2, Theme.cellWidth, 2);
                    pane.drawLine(0, Theme.cellHeight - 2, Theme.cellWidth, Theme.cellHeight - 2);

                    pane.setColor(0xC0C0C0);
                    pane.drawLine(0, 4, Theme.cellWidth, 4);
                    pane.drawLine(0, Theme.cellHeight - 4, Theme.cellWidth, Theme.cellHeight - 4);

                    HudPainter.barBackground = dirtImage;

                    // create dirt image for COMPLETE
                    maskW = Theme.cellWidth;
                    maskH = Theme.cellHeight;

                    Image fullImage = Image.createImage(maskW, maskH);
                    pane = fullImage.getGraphics();

                    pane.setColor(0x000000);
                    pane.fillRect(0, 0, maskW, maskH);

                    for (int y = 0; y < Theme.cellWidth; y++) {
                        pane.setColor(255, 255, 255);
                        pane.drawLine(y * 2, Theme.cellHeight / 10 + 4, y * 2, Theme.cellHeight * 4 / 5 - 1);
                    }

                    pane.setColor(0x808080);
                    pane.drawLine(0, 2, Theme.cellWidth, 2);
                    pane.drawLine(0, Theme.cellHeight - 2, Theme.cellWidth, Theme.cellHeight - 2);

                    pane.setColor(0xC0C0C0);
                    pane.drawLine(0, 4, Theme.cellWidth, 4);
                    pane.drawLine(0, Theme.cellHeight - 4, Theme.cellWidth, Theme.cellHeight - 4);

                    // The full-bar tile repeats that pattern and adds a red block with a grey
                    // frame along its right edge.
                    pane.setColor(0xFF0000);
                    pane.fillRect(Theme.cellWidth - 9, 2, 8, Theme.cellHeight - 4);

                    pane.setColor(0x808080);
                    pane.drawRect(Theme.cellWidth - 9, 2, 8, Theme.cellHeight - 4);

                    HudPainter.barFullImage = fullImage;

                    // create dirt image for THERMOMETER
                    maskW = Theme.cellWidth;
                    maskH = Theme.cellHeight;

                    Image tempImage = Image.createImage(maskW, maskH);
                    pane = tempImage.getGraphics();

                    pane.setColor(0x000000);
                    pane.fillRect(0, 0, maskW, maskH);

                    // Thermometer mask: white vertical lines at x = 2, 4, 6 and so on, each 1 px
                    // shorter at both ends than the one before, forming a narrowing wedge on
                    // black.
                    pane.setColor(Theme.white);

                    for (int i = 0; i < Theme.cellWidth / 2 - 3; i++) {
                        pane.drawLine(i * 2 + 2, Theme.cellHeight / 10 + 1 + i, i * 2 + 2, Theme.cellHeight * 9 / 10 - i);
                    }

                    // create actual thermometer image with alpha channel
                    int[] rgb = new int[tempImage.getWidth() * tempImage.getHeight()];
                    tempImage.getRGB(rgb, 0, tempImage.getWidth(), 0, 0, tempImage.getWidth(), tempImage.getHeight());

                    // Pixels read back equal to Theme.white lose their alpha byte and become fully
                    // transparent, so the wedge turns into a see-through window in an otherwise
                    // opaque black image.
                    for (int i = 0; i < rgb.length; ++i) {
                        if (rgb[i] == Theme.white) {
                            rgb[i] &= 0x00FFFFFF;
                        }
                    }

                    Theme.imageHud = Image.createRGBImage(rgb, tempImage.getWidth(), tempImage.getHeight(), true);

                    // create thermometer scale
                    maskW = Theme.cellWidth / 2;
                    // The scale is half a cell wide and 5 cells plus 1 px tall, filled one row at
                    // a time with colours walked backward through the gradient table.
                    maskH = 5 * Theme.cellHeight + 1;
                    int[][] colorScheme = Theme.colorGradient;

                    Image scaleImage = Image.createImage(maskW, maskH);
                    Graphics scaleGraphics = scaleImage.getGraphics();

                    // vertical gradient, walking the color scheme backwards
                    int skipIndex = -colorScheme.length / maskH;
                    int colorIndex = colorScheme.length - 1 + skipIndex;

                    for (int i = 0; i < maskH; i++) {

                        colorIndex += skipIndex;

                        scaleGraphics.setColor(colorScheme[colorIndex][0], colorScheme[colorIndex][1], colorScheme[colorIndex][2]);
                        scaleGraphics.drawLine(0, i, maskW - 1, i);
                    }

                    HudPainter.tempIcon = scaleImage;

                    // dirt background for GAME MODE
                    Image backgroundImages = Image.createImage(Theme.cellWidth << 4, Theme.cellHeight << 5);
                    pane = backgroundImages.getGraphics();

                    // Atlas of 16 columns and up to 32 rows of cells: gradient entry i fills cell
                    // (i % 16, i / 16) and gets the field mask drawn on top. A row stops at the
                    // first index past the table's end; every later row starts past it as well, so
                    // each breaks at once.
                    for (int y = 0; y < 32; y++) {
                        for (int x = 0; x < 16; x++) {
                            int arrayIndex = x + (y << 4);

                            if (arrayIndex >= colorScheme.length) {
                                break;
                            }

                            pane.setColor(colorScheme[arrayIndex][0], colorScheme[arrayIndex][1], colorScheme[arrayIndex][2]);
                            pane.fillRect(x * Theme.cellWidth, y * Theme.cellHeight, Theme.cellWidth, Theme.cellHeight);
                            pane.drawImage(myCanvas.fieldMaskImage, x * Theme.cellWidth, y * Theme.cellHeight, Graphics.TOP | Graphics.LEFT);

                        }
                    }

                    Theme.imageTitle = backgroundImages;

                    // tile offsets for image above
                    Theme.tileX = new int[colorScheme.length];
                    Theme.tileY = new int[colorScheme.length];

                    // tileX and tileY locate entry i in that atlas: entry 37 sits in column 5, row
                    // 2, at (5 * cellWidth, 2 * cellHeight).
                    for (int i = 0; i < colorScheme.length; ++i) {
                        Theme.tileX[i] = (i % 16) * Theme.cellWidth;
                        Theme.tileY[i] = (i / 16) * Theme.cellHeight;
                    }

                    // Background for TILES

                    Image plainImage = Image.createImage(Theme.cellWidth * 5, Theme.cellHeight);
                    pane = plainImage.getGraphics();

                    // Tile strip: 5 cells wide, every pixel coloured from a random gradient entry
                    // in 400..499, then the mask drawn on each cell; the gradient table must
                    // therefore hold at least 500 entries.
                    for (int x = 0; x < Theme.cellWidth * 5 - 1; x++) {
                        for (int y = 0; y < Theme.cellHeight; y++) {

                            int[] c = colorScheme[Theme.random.nextInt(100) + 400];

                            pane.setColor(c[0], c[1], c[2]);
                            pane.drawLine(x, y, x + 1, y);
                        }
                    }

                    for (int x = 0; x < 5; ++x) {

                        pane.drawImage(myCanvas.fieldMaskImage, x * Theme.cellWidth, 0, Graphics.TOP | Graphics.LEFT);
                    }

                    Theme.imageBackground = plainImage;

                    // Background for ITEMS
                    Image itemBackgroundImage = Image.createImage(Theme.cellWidth * 5, Theme.cellHeight);
                    pane = itemBackgroundImage.getGraphics();

                    // The item strip is built the same way but from gradient entries 0..99.
                    for (int x = 0; x < Theme.cellWidth * 5 - 1; x++) {
                        for (int y = 0; y < Theme.cellHeight; y++) {

                            int[] c = colorScheme[Theme.random.nextInt(100)];

                            pane.setColor(c[0], c[1], c[2]);
                            pane.drawLine(x, y, x + 1, y);
                        }
                    }

                    for (int x = 0; x < 5; ++x) {
                        pane.drawImage(myCanvas.fieldMaskImage, x * Theme.cellWidth, 0, Graphics.TOP | Graphics.LEFT);
                    }

                    Theme.imageItems = itemBackgroundImage;

                    // clear tempImages
                    myCanvas.fieldMaskImage = null;

                    // mask image for items
                    maskW = 4;
                    // A 4 px wide black strip 5 cells tall; frames without a full redraw stamp it
                    // at column 6, row 2.
                    maskH = Theme.cellHeight * 5;

                    Image cave = Image.createImage(maskW, maskH);
                    pane = cave.getGraphics();
                    pane.setColor(0, 0, 0);
                    pane.fillRect(0, 0, maskW, maskH);

                    Theme.imageCharacters = cave;

                    // SHAFT
                    maskW = Theme.cellWidth * 6;
                    // A strip 6 cells wide and 4 px tall; frames without a full redraw stamp it at
                    // column 1, row 7.
                    maskH = 4;

                    Image mine = Image.createImage(maskW, maskH);
                    pane = mine.getGraphics();
                    pane.setColor(0, 0, 0);

                    pane.fillRect(0, 0, maskW, maskH);

                    Theme.imageTiles = mine;

                    // -----------------------------------------
                    // non essential game screen images
                    // -----------------------------------------

                    MainMenu.menuImage = StorageUtil.loadImage("/TS - PauseMenu - ");
                    myCanvas.scoreLabel = StorageUtil.loadImage("/TS - Score - ");
                    myCanvas.levelLabel = StorageUtil.loadImage("/TS - Level - ");
                    myCanvas.xLabel = StorageUtil.loadImage("/TX - x - ");
                    HudPainter.spriteSheet = StorageUtil.loadImage("/TS - Items - ");
                    myCanvas.speedLabel = StorageUtil.loadImage("/TS - Speed - ");
                    goldLabel = StorageUtil.loadImage("/TS - Gold - ");

                    myCanvas.levelBuildingImage = StorageUtil.loadImage("/TS - Level building - ");

                    MainMenu.prepareMenu();

                    // The title music is closed and replaced by the game sound effects that play
                    // mode picks by index from SoundManager.players.
                    SoundManager.closeAll();
                    soundPlayer.loadSoundEffects();

                }

                // On leaving the title screen, where the display blends alpha, 14 layers of black
                // at alpha 0x32 darken the screen, one flush each.
                if (!onTitleScreen && alphaLevels > 2) {
                    // darken the screen for a moment while the level is loading
                    for (int y = 0; y < 40; y += 3) {
                        try {
                            // Each overlay is drawn over the one before, so every pass darkens the
                            // screen further; sleep(1) yields briefly between flushes.
                            Image trans = createSolidImage(Theme.screenWidth, Theme.canvasHeight, 0x32000000);
                            graphics.drawImage(trans, -Theme.offsetX, -Theme.offsetY, Graphics.TOP | Graphics.LEFT);

                        } catch (Exception ex) {
                        }

                        flushGraphics();
                        sleep(1);

                    }

                } else {
                    // fade in the title screen
                    if (alphaLevels > 2 && canvas.fadeAlpha > 0) {
                        // fadeAlpha drops by 20 each frame from 255, so the overlay is drawn on 13
                        // frames, from 255 down to 15, and stops once the value turns negative.
                        try {
                            int argb = canvas.fadeAlpha << 24;
                            Image trans = createSolidImage(Theme.screenWidth, Theme.canvasHeight, argb);
                            graphics.drawImage(trans, -Theme.offsetX, -Theme.offsetY, Graphics.TOP | Graphics.LEFT);
                            canvas.fadeAlpha = canvas.fadeAlpha - 20;
                        } catch (Exception ex) {
                        }

                    }
                    flushGraphics();
                }

                // Ensures the first game frame after this branch clears and flushes the whole
                // screen.
                redrawNeeded = true;

            } else if (paused && !onTitleScreen) {
                // Paused
                // paint in-game menu

                if (snapshotNeeded) {
                    // capture background for pause overlay

                    snapshotNeeded = false;
                    Image snapshot;

                    // paint copies the canvas's off-screen buffer into the snapshot, once per
                    // pause; it is then drawn on each paused frame under the menu.
                    snapshot = Image.createImage(Theme.screenWidth, Theme.canvasHeight);
                    paint(snapshot.getGraphics());
                    pauseSnapshot = snapshot;

                }

                if (pauseSnapshot != null) {

                    graphics.drawImage(pauseSnapshot, -Theme.offsetX, -Theme.offsetY, Graphics.TOP | Graphics.LEFT);
                }

                pane = graphics;
                pane.setColor(0x000000);
                pane.fillRect(2, 2, Theme.cellWidth - 2, Theme.cellHeight - 2);
                pane.setColor(0x505050);
                pane.drawRect(0, 0, Theme.cellWidth - 2, Theme.cellHeight - 2);

                // The top-left cell shows a play triangle instead of the pause icon, made of
                // vertical lines that shorten by 1 px at both ends per step.
                for (int v = 0; v < Theme.cellWidth / 3 + 1; v++) {
                    pane.drawLine(Theme.cellWidth / 3 + v, Theme.cellHeight / 6 + v, Theme.cellWidth / 3 + v, Theme.cellHeight * 5 / 6 - v);
                }

                MainMenu.paintMenu(graphics);
                // Called on every paused frame, not only on entering the pause.
                midlet.pauseApp();

                // handle keys for pause menu
                int keys = getKeyStates();

                updateKeyLatches(keys);

                // scroll the help screen inside the menu
                if (MainMenu.menuState == 5) {
                    if ((keys & UP_PRESSED) != 0 || upPressed) {
                        ScreenRenderer.scrollHelpUp();
                    } else if ((keys & DOWN_PRESSED) != 0 || downPressed) {
                        ScreenRenderer.scrollHelpDown();
                    }
                }

                if (((keys & UP_PRESSED) != 0 && upKeyReady) || (upPressed && MainMenu.menuState != 5)) {
                    MainMenu.moveSelectionUp();
                    upKeyReady = false;
                    upPressed = false;
                }
                if (((keys & DOWN_PRESSED) != 0 && downKeyReady) || (downPressed && MainMenu.menuState != 5)) {
                    MainMenu.moveSelectionDown();
                    downKeyReady = false;
                    downPressed = false;
                }
                if (((keys & FIRE_PRESSED) != 0 && selectKeyReady) || firePressed) {
                    selectKeyReady = false;
                    firePressed = false;
                    MainMenu.activateSelection();
                }

                // menuState is set by MainMenu.activateSelection or by a tap: 1 resumes, 2 opens
                // the store, 3 to 7 paint their screen over the menu on every frame, and 8 returns
                // to the title. States 1, 2 and 8 are reset to 0 once handled.
                if (MainMenu.menuState == 1) {
                    // resume
                    MainMenu.menuState = 0;
                    // Resuming deletes the saved game, asks for a new snapshot on the next pause,
                    // and sets delayPending so the next game frame waits one second before play
                    // goes on.
                    delayPending = true;
                    paused = false;
                    midlet.pauseHandled = false;
                    GameState.deleteSavedGame();
                    snapshotNeeded = true;

                } else if (MainMenu.menuState == 2) {

                    MainMenu.menuState = 0;
                    openStore();

                } else if (MainMenu.menuState == 3) {

                    HudPainter.drawHighScores(graphics);

                } else if (MainMenu.menuState == 4) {

                    boardRenderer.drawLevelInfo(graphics);

                } else if (MainMenu.menuState == 5) {

                    ScreenRenderer.paintHelp(graphics);

                } else if (MainMenu.menuState == 6) {

                    ScreenRenderer.paintSoundSettings(graphics);

                } else if (MainMenu.menuState == 7) {

                    ScreenRenderer.paintAbout(graphics);

                } else if (MainMenu.menuState == 8) {
                    // back to the title screen

                    MainMenu.menuState = 0;

                    onTitleScreen = true;
                    paused = false;
                    resetNeeded = true;
                    ScreenRenderer.resetState();
                    MainMenu.resetSelection();

                    // Quitting to the title: levelIndex is set to 0, loseLife takes a life
                    // (submitting the score if none is left), and resetGame, seeing level 0 with
                    // stageCleared false, restores 3 lives and score 0 and keeps onTitleScreen
                    // set.
                    GameState.levelIndex = 0;
                    loseLife();
                    resetGame();
                    snapshotNeeded = true;
                }

                flushGraphics();

                // force redraw of background after resume from pause
                redrawNeeded = true;

                // slow down event loop while paused
                sleep(1);

            } else if (!onTitleScreen) {

                // Normal game flow
                if (GameState.dirty) {
                    // the game state requested the pause menu

                    GameState.dirty = false;
                    // GameState.dirty is how other code asks for the pause menu; the level dialogs
                    // are dropped so that resuming goes straight back into play.
                    paused = true;
                    resetNeeded = false;
                    gameReady = false;
                    levelUpMenu = false;
                    redrawNeeded = true;
                }

                pane = graphics;

                int keys;
                canvas = this;

                // Each of these sounds plays at most once per level: its flag is set on the first
                // play and cleared by resetGame.
                if (canvas.stageCleared && !canvas.stageSoundPlayed) {

                    canvas.stageSoundPlayed = true;
                    SoundManager.playFromStart(SoundManager.players[5]);
                }

                if (GameState.hasMatch && !canvas.alertSoundPlayed) {
                    canvas.alertSoundPlayed = true;
                    SoundManager.playFromStart(SoundManager.players[6]);

                }

                // savedLevel is set by resetGame to the number of occupied cells; players[7]
                // sounds once when it reaches zero or below.
                if (GameState.savedLevel <= 0 && !GameState.warned) {
                    GameState.warned = true;
                    SoundManager.playFromStart(SoundManager.players[7]);

                }

                keys = canvas.getKeyStates();

                // Fire and up are latched here before the mode checks, and without
                // updateKeyLatches, so the dialogs below receive them as single presses.
                if ((keys & FIRE_PRESSED) == 0) {
                    canvas.selectKeyReady = true;
                } else if ((keys & FIRE_PRESSED) != 0 && canvas.selectKeyReady) {
                    canvas.selectKeyReady = false;
                    canvas.firePressed = true;
                }

                if ((keys & UP_PRESSED) == 0) {
                    canvas.upKeyReady = true;
                } else if ((keys & UP_PRESSED) != 0 && canvas.upKeyReady) {
                    canvas.upKeyReady = false;
                    canvas.upPressed = true;
                }

                // while the bonus is being counted, fire is ignored
                if (bonusPending) {
                    firePressed = false;
                }

                // level speed menu active
                if (levelUpMenu) {

                    paused = false;

                    // Confirming the speed panel: with no speed change play begins; after a
                    // change, needUpgrade sends the flow back to the level info dialog, stores the
                    // new speed for this level and resets BoardLogic.cachedKey. In both cases gold
                    // is passed through BoardLogic.scaledSize.
                    if (firePressed) {
                        firePressed = false;
                        rightPressed = false;
                        leftPressed = false;
                        upPressed = false;
                        downPressed = false;
                        levelUpMenu = false;
                        SoundManager.playFromStart(SoundManager.players[1]);

                        resetNeeded = false;
                        if (needUpgrade) {
                            gameReady = true;
                            needUpgrade = false;
                            BoardLogic.cachedKey = -1;

                            GameState.stats[GameState.levelIndex % 35] = 4 + GameState.difficulty;
                        }
                        GameState.gold = BoardLogic.scaledSize(GameState.gold);
                        redrawNeeded = true;

                    } else if (upPressed) {
                        firePressed = false;
                        rightPressed = false;
                        leftPressed = false;
                        upPressed = false;
                        downPressed = false;

                        // Each up press raises difficulty by one up to 8, so baseValue runs 4..12
                        // and the speed digit, baseValue - 3, shows 1..9.
                        if (GameState.difficulty < 8) {
                            GameState.difficulty++;
                            GameState.baseValue = 4 + GameState.difficulty;
                            needUpgrade = true;
                        }
                        redrawNeeded = true;
                    }

                    // level info is shown before the level starts
                } else if (gameReady) {

                    paused = false;

                    if (firePressed) {
                        firePressed = false;
                        rightPressed = false;
                        leftPressed = false;
                        upPressed = false;
                        downPressed = false;

                        // Fire on the level info dialog always leads to the speed panel, never
                        // straight into play.
                        gameReady = false;
                        levelUpMenu = true;

                        redrawNeeded = true;
                    }

                } else if ((!gameOver && !stageCleared) || bonusPending) {

                    // open the pause menu
                    if (!resetNeeded && !paused && !gameOver && !gameReady && !levelUpMenu && firePressed) {
                        firePressed = false;
                        rightPressed = false;
                        leftPressed = false;
                        upPressed = false;
                        downPressed = false;
                        selectKeyReady = false;
                        paused = true;
                    }

                    // player is standing still on the board
                    if (!GameState.inPlay && isOnBoard()) {
                        // The player stands on a cell holding an item: cellDirections is read at
                        // [boardCol][boardRow], its value goes to BoardLogic.addScore and a sound
                        // plays. A cell in column 0 or row 0 also flags the hint rectangle for
                        // clearing.
                        int cellValue = GameState.cellDirections[GameState.boardCol][GameState.boardRow];

                        // (>0 means player is on non-empty square)
                        if (cellValue > 0) {
                            canvas.infoRedraw = true;
                            BoardLogic.addScore(cellValue);

                            if (GameState.boardCol == 0 || GameState.boardRow == 0) {
                                canvas.clearNeeded = true;
                            }

                            SoundManager.playFromStart(SoundManager.players[3]);
                        }
                    }

                    // In play mode, all five latches are refreshed only here.
                    canvas.updateKeyLatches(keys);

                    // player is not moving, read the direction keys
                    if (!GameState.inPlay && (GameState.savedTime += 1L) > 2L) {

                        // Keys are read only while the player stands still and savedTime has
                        // passed 2, so from the third still frame after savedTime was last zeroed.
                        // One move is taken per frame, left before right before up before down,
                        // and up or down need boardCol >= 0, so from the start square only
                        // sideways moves are possible.
                        if (((keys & LEFT_PRESSED) != 0 && leftKeyReady)) {
                            leftKeyReady = false;
                            leftPressed = true;
                        } else if (((keys & RIGHT_PRESSED) != 0 && rightKeyReady)) {
                            rightKeyReady = false;
                            rightPressed = true;
                        } else if (((keys & UP_PRESSED) != 0 && upKeyReady)) {
                            upKeyReady = false;
                            upPressed = true;
                        } else if (((keys & DOWN_PRESSED) != 0 && downKeyReady)) {
                            downKeyReady = false;
                            downPressed = true;
                        }

                        if (leftPressed) {
                            leftPressed = false;
                            firePressed = false;

                            BoardLogic.moveLeft();
                        } else if (rightPressed) {
                            rightPressed = false;
                            firePressed = false;

                            BoardLogic.moveRight();
                        } else if (upPressed && GameState.boardCol >= 0) {
                            upPressed = false;
                            firePressed = false;

                            BoardLogic.moveUp();
                        } else if (downPressed && GameState.boardCol >= 0) {
                            downPressed = false;
                            firePressed = false;

                            BoardLogic.moveDown();
                        }
                        if (GameState.inPlay) {
                            SoundManager.playFromStart(SoundManager.players[2]);
                        }

                    }

                    // player is on the board outside the safe temperature
                    boolean dying = isOnBoard() && !(GameState.energy >= Theme.minScore && GameState.energy <= Theme.maxScore
                            && GameState.cellTicks[GameState.boardCol][GameState.boardRow] > Theme.animLimit);

                    // Example: energy 140 is below minScore 150, so the player dies even on a cell
                    // whose timer is still 1000. On death the matching pose from the last sheet
                    // row is flushed, the thread sleeps one second, and both timestamps move
                    // forward 1000 ms so frame pacing ignores the pause.
                    if (dying) {

                        redrawNeeded = true;

                        // play player dying sound
                        SoundManager.playFromStart(SoundManager.players[4]);
                        GameState.deleteSavedGame();

                        playerFrame = choosePlayerFrame();
                        playerFrame += 20;

                        drawPlayer(pane, playerFrame);

                        flushGraphics();
                        sleep(1000);

                        lastFrameTime += 1000;
                        startTime += 1000;
                        rightKeyReady = false;

                        loseLife();

                    }

                } else {

                    // Reached on game over or a cleared level with no bonus being counted; the
                    // title menu state is reset every frame and fire decides what follows.
                    ScreenRenderer.resetState();
                    resetNeeded = true;
                    paused = false;

                    // continue after game over or level cleared
                    if (firePressed) {
                        firePressed = false;
                        rightPressed = false;
                        leftPressed = false;
                        upPressed = false;
                        downPressed = false;

                        // A cleared level with gold left first starts the bonus count; since
                        // bonusPending sends the loop back to the play branch, the next level
                        // waits until the gold is counted.
                        if (stageCleared && GameState.gold > 0) {
                            bonusPending = true;
                        }

                        // countdown acts as a first-press skip: while it is above 0, a press only
                        // zeroes it, ending the blinking game over message or, on a cleared level,
                        // using up the press that started the bonus. The next press builds the
                        // following level or the new game.
                        if (countdown > 0) {
                            countdown = 0;
                        } else {

                            resetGame();
                            midlet.pauseApp();

                            // resetGame above advances the level when stageCleared is set. If the
                            // sponsor screen shows nothing, the game goes back to level 0, and
                            // resetGame, seeing level 0 with stageCleared false, restores 3 lives
                            // and score 0 and sets onTitleScreen.
                            if (!showSponsorScreen()) {

                                GameState.levelIndex = 0;
                                stageCleared = false;
                                gameOver = true;
                                paused = false;
                                GameState.deleteSavedGame();
                                resetGame();

                            }
                            paused = false;
                        }
                    }
                }

                pane = graphics;

                canvas = this;

                // A full redraw clears everything. Otherwise only the hint rectangle, when
                // flagged, is cleared and the two black strips are stamped, and the board parts
                // below are painted over the old frame.
                if (canvas.redrawNeeded) {

                    fillScreen(pane, 0x000000);

                } else {

                    // blank hint rectangle needs to be cleared
                    if (canvas.clearNeeded) {
                        pane.setColor(0x000000);
                        pane.fillRect(GameState.clearX - 2, GameState.clearY, GameState.clearW + GameState.clearPad, GameState.clearH + GameState.clearPad);
                    }

                    pane.drawImage(Theme.imageCharacters, Theme.columnX[6], Theme.rowY[2], Graphics.TOP | Graphics.LEFT);
                    pane.drawImage(Theme.imageTiles, Theme.columnX[1], Theme.rowY[7], Graphics.TOP | Graphics.LEFT);

                }

                // decide if the match bar is also to be repainted
                if (canvas.redrawNeeded || !GameState.hasMatch || canvas.clearNeeded || (GameState.hasMatch && GameState.matchCount < Theme.cellHeight - 4)) {
                    // The match bar is skipped only when a match exists, its count has reached
                    // cellHeight - 4 and nothing forces a redraw or a clear.
                    HudPainter.drawProgressBar(pane);
                    canvas.partialRedraw = true;
                } else {
                    canvas.partialRedraw = false;
                }

                HudPainter.drawPulsingBar(pane);

                // Paint the nodes
                for (int x = 0; x < 5; x++) {
                    for (int y = 0; y < 5; y++) {
                        // Each cell is animated with the shared frameCounter, so its animation
                        // follows the same 0..100 cycle.
                        BoardLogic.animateCell(x, y, frameCounter);

                        HudPainter.drawCell(pane, x, y);

                        // With a chance of 1 in 70 per cell and frame the direction tile is left
                        // out, so tiles flicker.
                        if (Theme.random.nextInt(70) != 0) {
                            HudPainter.drawDirectionTile(pane, x, y);
                        }

                    }
                }

                // While moving, playerX and playerY are read back from the sprite rather than
                // computed from the grid position.
                if (GameState.inPlay) {

                    // player position follows the sprite while moving
                    GameState.playerX = canvas.playerSprite.getX();
                    GameState.playerY = canvas.playerSprite.getY();

                    if (Theme.oddGridSize) {
                        // For odd grid sizes the active pulse axis grows by pulseRate on even
                        // frames while timeLeft exceeds the pulse times pulseRate; otherwise it is
                        // set to pulseStep * pulseRate.
                        if (GameState.pulseX != 0) {

                            if (GameState.timeLeft > GameState.pulseX * GameState.pulseRate && frameCounter % 2 == 0) {
                                GameState.pulseX += GameState.pulseRate;
                            } else {
                                GameState.pulseX = Theme.pulseStep * GameState.pulseRate;
                            }
                        } else if (GameState.pulseY != 0) {

                            if (GameState.timeLeft > GameState.pulseY * GameState.pulseRate && (frameCounter % 2) == 0) {
                                GameState.pulseY += GameState.pulseRate;
                            } else {
                                GameState.pulseY = Theme.pulseStep * GameState.pulseRate;
                            }
                        }
                    }

                    HudPainter.advanceSlide();

                    // Row 2, column 5 is the exit square right of the board. bonusPerTick splits
                    // the gold into about 30 payouts below 1000 and 100 payouts from 1000 on: gold
                    // 100 pays 3 per frame and gold 5000 pays 50.
                    if (GameState.boardRow == 2 && GameState.boardCol == 5) {

                        // player reached the exit: level cleared
                        selectKeyReady = false;
                        paused = false;
                        resetNeeded = true;

                        if (!stageCleared) {

                            if (GameState.gold < 1000) {
                                bonusPerTick = GameState.gold / 30;
                            } else {
                                bonusPerTick = GameState.gold / 100;
                            }

                            canvas.infoRedraw = true;
                            canvas.redrawNeeded = true;
                            canvas.stageCleared = true;

                        }

                    }

                } else {
                    // When still, the position comes from the grid with column + 1 and row + 2, so
                    // the start column -1 maps to columnX[0] and row 2 to rowY[4].
                    GameState.playerX = Theme.columnX[GameState.boardCol + 1];
                    GameState.playerY = Theme.rowY[GameState.boardRow + 2];
                }

                canvas.playerFrame = canvas.choosePlayerFrame();

                // character orientation
                if (GameState.inPlay) {

                    // Vertical movement takes precedence: positive pulseY adds 4, negative 8, then
                    // positive pulseX adds 12 and negative 16, choosing the sheet row for the
                    // direction.
                    if (GameState.pulseY > 0) {
                        canvas.playerFrame += 4;
                    } else if (GameState.pulseY < 0) {
                        canvas.playerFrame += 8;
                    } else if (GameState.pulseX > 0) {
                        canvas.playerFrame += 12;
                    } else if (GameState.pulseX < 0) {
                        canvas.playerFrame += 16;
                    }

                }

                if (!canvas.gameOver) {
                    canvas.drawPlayer(pane, canvas.playerFrame);

                }

                // clearNeeded stays set while GameState.animating, so the hint area keeps being
                // cleared and flushed until the message is over.
                if (!GameState.animating) {

                    canvas.clearNeeded = false;
                }

                if (GameState.animating) {
                    HudPainter.drawMessage(pane);
                }

                // move player energy toward the cell temperature
                if (!canvas.gameOver && !canvas.stageCleared && GameState.boardCol >= 0) {
                    // Energy moves toward the cell value by 1 plus 1% of the gap each frame:
                    // energy 250 on a 450 cell gains (450 - 250) / 100 + 1 = 3 and becomes 253.
                    int cellValue = GameState.grid[GameState.boardCol][GameState.boardRow];

                    if (GameState.energy > cellValue) {
                        GameState.energy = GameState.energy - ((GameState.energy - cellValue) / 100) - 1;

                    } else if (GameState.energy < cellValue) {
                        GameState.energy = GameState.energy + ((cellValue - GameState.energy) / 100) + 1;

                    }

                }

                // Only one digit is drawn, so lives above 9 show as 9.
                String lives = "" + GameState.lives;

                if (lives.length() > 1) {
                    lives = "9";

                }

                // The digit sheet stacks 0..9 vertically; digit d is the strip at y = d *
                // digitHeight.
                int digitW = digitsImage.getWidth();
                int digitHeight = digitsImage.getHeight() / 10;
                String digits;
                int len;

                // render hud
                // draw player icon
                pane.drawRegion(canvas.playerImage, Theme.cellWidth, 0, Theme.cellWidth, Theme.cellHeight, 0, Theme.cellWidth * 11 / 2, 0, Graphics.TOP | Graphics.LEFT);
                // draw x
                pane.drawImage(canvas.xLabel, Theme.screenHeight - digitW - 4 - canvas.xLabel.getWidth() / 2, 0, Graphics.TOP | Graphics.HCENTER);
                // draw remaining lives
                pane.drawRegion(digitsImage, 0, Integer.parseInt(lives.substring(0, 1)) * digitHeight, digitW,
                        digitHeight, 0, Theme.screenHeight - digitW - 4, Theme.cellHeight / 6, Graphics.TOP | Graphics.HCENTER);

                // The score row is cleared and redrawn only when infoRedraw or a full redraw is
                // pending; the digits are centred near the middle of the side with the gold icon
                // one digit to their left.
                if (canvas.infoRedraw || canvas.redrawNeeded) {
                    pane.setColor(0x000000);
                    pane.fillRect(0, Theme.cellHeight, Theme.screenHeight, Theme.cellHeight);

                    pane.drawImage(canvas.scoreLabel, Theme.screenHeight / 2 - Theme.cellWidth / 2, Theme.cellHeight / 3, Graphics.TOP | Graphics.HCENTER);

                    // score counter
                    digits = "" + GameState.score;
                    len = digits.length();

                    for (int v = 0; v < len; v++) {
                        pane.drawRegion(digitsImage, 0, Integer.parseInt(digits.substring(v, v + 1)) * digitHeight, digitW,
                                digitHeight, 0, Theme.screenHeight / 2 - Theme.cellWidth / 3 - len * digitW / 2 + v * digitW + goldLabel.getWidth() / 2, Theme.cellHeight, Graphics.TOP | Graphics.HCENTER);

                    }
                    pane.drawImage(goldLabel, Theme.screenHeight / 2 - Theme.cellWidth / 3 - len * digitW / 2 - digitW
                            + goldLabel.getWidth() / 2, Theme.cellHeight, Graphics.TOP | Graphics.HCENTER);

                }

                // current speed
                pane.drawImage(canvas.speedLabel, Theme.cellWidth / 2, Theme.cellHeight * 5 + Theme.cellHeight * 2 / 3, Graphics.TOP | Graphics.HCENTER);
                // The speed digit is baseValue - 3: difficulty 0 gives baseValue 4 and shows 1.
                pane.drawRegion(digitsImage, 0, (GameState.baseValue - 3) * digitHeight, digitW,
                        digitHeight, 0, Theme.cellWidth / 2, Theme.cellHeight * 6 + Theme.cellHeight / 4, Graphics.TOP | Graphics.HCENTER);

                // draw level information on full redraw
                if (canvas.redrawNeeded) {
                    // Levels come in blocks of 35: level index 36 shows level 36 % 35 + 1 = 2 in
                    // building 36 / 35 + 1 = 2.
                    pane.drawImage(canvas.levelLabel, Theme.cellWidth, Theme.boardSide - Theme.cellHeight * 3 / 5, Graphics.TOP | Graphics.LEFT);

                    // level number inside the building
                    digits = "" + (GameState.levelIndex % 35 + 1);
                    len = digits.length();

                    for (int v = 0; v < len; v++) {
                        pane.drawRegion(digitsImage, 0, Integer.parseInt(digits.substring(v, v + 1)) * digitHeight, digitW,
                                digitHeight, 0, Theme.cellWidth + canvas.levelLabel.getWidth() + v * digitW + digitW / 2, Theme.boardSide - Theme.cellHeight * 3 / 5, Graphics.TOP | Graphics.LEFT);
                    }

                    pane.drawImage(canvas.levelBuildingImage, Theme.cellWidth + canvas.levelLabel.getWidth() + (len + 2) * digitW, Theme.boardSide - Theme.cellHeight * 4 / 5, Graphics.TOP | Graphics.LEFT);

                    // building number
                    String buildingDigits = "" + (GameState.levelIndex / 35 + 1);
                    int buildingLen = buildingDigits.length();

                    for (int v = 0; v < buildingLen; v++) {
                        pane.drawRegion(digitsImage, 0, Integer.parseInt(buildingDigits.substring(v, v + 1)) * digitHeight, digitW,
                                digitHeight, 0, Theme.cellWidth + canvas.levelLabel.getWidth() + (len + 2) * digitW + canvas.levelBuildingImage.getWidth() - buildingLen * digitW / 2 + v * digitW + digitW / 2, Theme.boardSide - Theme.cellHeight * 3 / 5, Graphics.TOP | Graphics.LEFT);
                    }
                }

                HudPainter.drawThermometer(pane);
                HudPainter.drawTempIcon(pane);

                // draw pause icon
                pane.setColor(0x505050);
                pane.drawRect(0, 0, Theme.cellWidth - 2, Theme.cellHeight - 2);

                pane.fillRect(Theme.cellWidth / 4, Theme.cellHeight / 6, Theme.cellWidth / 6, Theme.cellHeight * 2 / 3);
                pane.fillRect(Theme.cellWidth * 7 / 12, Theme.cellHeight / 6, Theme.cellWidth / 6, Theme.cellHeight * 2 / 3);

                // ------------------------------------------
                // level cleared, render screen with extra info
                // ------------------------------------------
                if (canvas.stageCleared && !GameState.inPlay) {

                    // remaining gold is gradually added to score
                    if (bonusPending) {

                        // Gold 100 with bonusPerTick 3: 33 frames move 3 each, leaving 1, which
                        // the next frame moves whole before ending bonusPending and starting
                        // goldFlashTimer at 30.
                        if (GameState.gold > bonusPerTick) {
                            GameState.score += bonusPerTick;
                            GameState.gold -= bonusPerTick;
                        } else if (GameState.gold > 0) {
                            GameState.score += GameState.gold;
                            GameState.gold = 0;
                            bonusPending = false;
                            canvas.goldFlashTimer = 30;
                        }
                    }

                    // between building cleared, show this dialog...
                    if (GameState.levelIndex % 35 != 34) {

                        // Each panel image is loaded, drawn and set back to null in the same
                        // frame, so it is read from storage again on every frame it shows.
                        if (canvas.goldbarPanelImage == null) {
                            canvas.goldbarPanelImage = StorageUtil.loadImage("/TS - Goldbar panel - ");
                        }

                        pane.drawImage(canvas.goldbarPanelImage, Theme.screenHeight / 2, Theme.boardSide / 4, Graphics.TOP | Graphics.HCENTER);
                        canvas.goldbarPanelImage = null;

                        if (canvas.goldbarBlinkImage == null) {
                            canvas.goldbarBlinkImage = StorageUtil.loadImage("/TS - Goldbar 2 - ");
                        }
                        // frameCounter % 20 above 10 shows the image on 9 of every 20 frames,
                        // which makes it blink.
                        if (frameCounter % 20 > 10) {
                            pane.drawImage(canvas.goldbarBlinkImage, Theme.screenHeight / 2, Theme.boardSide / 2 - Theme.cellHeight / 3, Graphics.TOP | Graphics.HCENTER);

                        }
                        canvas.goldbarBlinkImage = null;

                        // total coins
                        digits = "" + GameState.gold;
                        len = digits.length();

                        for (int goldCount = 0; goldCount < len; goldCount++) {
                            pane.drawRegion(digitsImage, 0, Integer.parseInt(digits.substring(goldCount, goldCount + 1)) * digitHeight, digitW,
                                    digitHeight, 0, Theme.screenHeight / 2 + Theme.cellWidth * 4 / 3 - len * digitW / 2 + goldCount * digitW + goldLabel.getWidth() / 2, Theme.boardSide / 2 + Theme.cellHeight, Graphics.TOP | Graphics.LEFT);

                        }
                        pane.drawImage(goldLabel, Theme.screenHeight / 2 + Theme.cellWidth * 4 / 3 - len * digitW / 2 - digitW
                                + goldLabel.getWidth() / 2, Theme.boardSide / 2 + Theme.cellHeight, Graphics.TOP | Graphics.LEFT);

                    } else if (GameState.gold <= 0 && canvas.goldFlashTimer <= 0) {

                        // On the last level of a block, once the gold is spent and goldFlashTimer
                        // has run out, the speed and life panel replaces the treasure panel.
                        if (canvas.speedPanelImage == null) {
                            canvas.speedPanelImage = StorageUtil.loadImage("/TS - Speed and life info panel - ");
                        }
                        pane.drawImage(canvas.speedPanelImage, Theme.screenHeight / 2, Theme.boardSide / 4, Graphics.TOP | Graphics.HCENTER);
                        canvas.speedPanelImage = null;

                    } else {

                        // goldFlashTimer counts down only after the gold reaches 0, so the
                        // treasure panel stays for 30 frames after the bonus.
                        if (GameState.gold == 0) {
                            canvas.goldFlashTimer--;
                        }

                        if (canvas.treasurePanelImage == null) {
                            canvas.treasurePanelImage = StorageUtil.loadImage("/TS - Treasure panel - ");
                        }
                        pane.drawImage(canvas.treasurePanelImage, Theme.screenHeight / 2, Theme.boardSide / 4, Graphics.TOP | Graphics.HCENTER);
                        canvas.treasurePanelImage = null;

                        if (frameCounter % 20 > 10) {

                            if (canvas.treasureImage == null) {
                                canvas.treasureImage = StorageUtil.loadImage("/TS - Treasure - ");
                            }
                            pane.drawImage(canvas.treasureImage, Theme.screenHeight / 2, Theme.boardSide / 2 + Theme.cellHeight / 2, Graphics.TOP | Graphics.HCENTER);
                            canvas.treasureImage = null;

                        }

                        // total coins
                        digits = "" + GameState.gold;
                        len = digits.length();

                        for (int u = 0; u < len; u++) {
                            pane.drawRegion(digitsImage, 0, Integer.parseInt(digits.substring(u, u + 1)) * digitHeight, digitW,
                                    digitHeight, 0, Theme.screenHeight / 2 + Theme.cellWidth * 4 / 3 - len * digitW / 2 + u * digitW - goldLabel.getWidth() / 2, Theme.boardSide * 3 / 4 + Theme.cellHeight * 2 / 3, Graphics.TOP | Graphics.LEFT);

                        }
                        pane.drawImage(goldLabel, Theme.screenHeight / 2 + Theme.cellWidth * 4 / 3 - len * digitW / 2 - digitW
                                - goldLabel.getWidth() / 2, Theme.boardSide * 3 / 4 + Theme.cellHeight * 2 / 3, Graphics.TOP | Graphics.LEFT);

                    }

                    // The cleared-level screen is repainted fully on every frame it shows.
                    canvas.redrawNeeded = true;
                    canvas.infoRedraw = true;
                }

                // show level info before the level starts
                if (canvas.gameReady) {
                    boardRenderer.drawLevelInfo(pane);
                }

                // allow speed change
                if (canvas.levelUpMenu) {
                    HudPainter.drawSpeedPanel(pane);
                }

                // show game over info
                if (canvas.gameOver) {

                    if (canvas.gameOverImage == null) {
                        canvas.gameOverImage = StorageUtil.loadImage("/TS - GameOver - ");
                    }
                    // Game over repaints fully every frame. While countdown, 58 from resetGame,
                    // runs down, the message shows when countdown % 20 < 10; afterwards the high
                    // score list is drawn instead.
                    canvas.redrawNeeded = true;
                    GameState.inPlay = false;

                    // blink gameover message
                    if (canvas.countdown > 0) {

                        canvas.countdown--;
                        if (canvas.countdown % 20 < 10) {

                            pane.drawImage(canvas.gameOverImage, Theme.screenHeight / 2, Theme.screenHeight / 4, Graphics.TOP | Graphics.HCENTER);
                        }

                    } else {
                        HudPainter.drawHighScoreList(pane, GameState.score, frameCounter);
                    }
                    canvas.gameOverImage = null;
                }

                // ------------------------------------------
                // Render canvas
                if (canvas.redrawNeeded) {
                    canvas.flushGraphics();
                    canvas.redrawNeeded = false;
                    canvas.partialRedraw = true;
                    canvas.fullRedraw = true;
                } else {

                    // Partial frames flush only the changed regions: the row 4 cells of columns 0
                    // and 6, the 5x5 board plus 4 px, the hint rectangle, the score row and the
                    // thermometer column. flushGraphics takes canvas coordinates without the
                    // translation, so each region adds offsetX and offsetY itself.
                    if (canvas.partialRedraw || GameState.animating) {
                        canvas.flushGraphics(Theme.columnX[0] + Theme.offsetX, Theme.rowY[4] + Theme.offsetY, Theme.cellWidth, Theme.cellHeight);
                        canvas.partialRedraw = false;
                    }
                    if (canvas.fullRedraw) {
                        canvas.flushGraphics(Theme.columnX[6] + Theme.offsetX, Theme.rowY[4] + Theme.offsetY, Theme.cellWidth, Theme.cellHeight);
                    }

                    // paint blocks
                    canvas.flushGraphics(Theme.columnX[1] + Theme.offsetX, Theme.rowY[2] + Theme.offsetY, Theme.cellWidth * 5 + 4, Theme.cellHeight * 5 + 4);

                    // paint hint area
                    if (canvas.clearNeeded) {
                        canvas.flushGraphics(GameState.clearX - 2 + Theme.offsetX, GameState.clearY + Theme.offsetY, GameState.clearW + GameState.clearPad, GameState.clearH + GameState.clearPad);
                    }

                    if (canvas.infoRedraw) {
                        canvas.flushGraphics(Theme.screenHeight / 4 + Theme.offsetX, Theme.cellHeight + Theme.offsetY, Theme.screenHeight / 2, Theme.cellHeight * 2);
                        canvas.infoRedraw = false;
                    }

                    // repaint thermometer column
                    canvas.flushGraphics(Theme.cellWidth * 7 + Theme.offsetX, Theme.cellHeight * 2 + Theme.offsetY, Theme.cellWidth / 2, Theme.cellHeight * 5);

                }

                // The resume delay also shifts both timestamps by 1000 ms, so frame pacing does
                // not treat the second as a slow frame.
                if (canvas.delayPending) {
                    canvas.delayPending = false;

                    sleep(1000);
                    canvas.lastFrameTime += 1000;
                    canvas.startTime += 1000;

                }

            }

            // ------------------------------------------
            // sleep until the next frame
            lastFrameTime = System.currentTimeMillis() - lastFrameTime;

            // lastFrameTime briefly holds the time of this pass, which includes the last sleep.
            // With frameTime 40: work of 25 ms and lag 0 gives lag 15; the next pass takes 25 + 15
            // = 40 and lag stays 15; if work grows to 35 ms, 50 > 40 cuts lag to 5. Lag never
            // drops below 0, so slow frames are not made up.
            if (lastFrameTime > frameTime) {
                frameLag = frameLag - (lastFrameTime - frameTime);

            } else {
                frameLag = (frameLag + (frameTime - lastFrameTime));
            }

            if (frameLag < 0) {
                frameLag = 0;
            }
            lastFrameTime = System.currentTimeMillis();

            frameTimeSum += frameLag;

            // Every 101 passes the counter wraps to 0 and a full redraw is forced.
            if (frameCounter >= 100) {
                frameTimeSum = frameTimeSum / 100;

                frameCounter = 0;
                redrawNeeded = true;
            } else {
                frameCounter++;
            }

            if (frameLag > 0) {
                sleep(frameLag);
            }

        }

        // Reached only after stopRequested ends the loop.
        midlet.closeApp();
    }

    /**
     * Builds the level for GameState.levelIndex: resets the per-level flags, starts a new game or
     * advances the level, then fills the 5x5 board with random values and places the level's
     * items. With stageCleared set it advances; with levelIndex 0 and stageCleared false it starts
     * a new game and returns to the title.
     */
    void resetGame() {

        stageSoundPlayed = false;
        alertSoundPlayed = false;
        GameState.warned = false;
        redrawNeeded = true;
        resetNeeded = true;
        // Frames the game over message blinks before the high score list replaces it.
        countdown = 58;
        bonusPending = false;

        // reset player state only on the very first level of a new game
        if (GameState.levelIndex <= 0 && !stageCleared) {

            GameState.lives = 3;
            GameState.score = 0;
            onTitleScreen = true;

            GameState.difficulty = 0;

            GameState.clearStats();
        }

        // advance to next level
        if (stageCleared) {
            // Every 35th level raises difficulty up to 8 and grants a life up to 9; moving from
            // index 34 to 35 does both.
            GameState.levelIndex++;

            if (GameState.levelIndex > 0 && GameState.levelIndex % 35 == 0) {
                if (GameState.difficulty < 8) {
                    GameState.difficulty++;
                }
                if (GameState.lives < 9) {
                    GameState.lives++;
                }
            }

        }

        stageCleared = false;

        // The speed used for the level is stored in its slot within the block of 35.
        GameState.stats[GameState.levelIndex % 35] = 4 + GameState.difficulty;

        // The last level of each block, index 34, 69 and so on, starts with gold from
        // BoardLogic.averageValue times 10000; every other level starts with 100.
        if (GameState.levelIndex > 0 && GameState.levelIndex % 35 == 34) {
            GameState.gold = (int) (10000.0 * BoardLogic.averageValue());
        } else {
            GameState.gold = 100;
        }

        gameOver = false;
        GameState.hasMatch = false;
        GameState.matchCount = 0;
        GameState.boardCol = -1;
        GameState.boardRow = 2;

        GameState.pulseX = 0;
        GameState.pulseY = 0;
        GameState.energy = 250;
        GameState.baseValue = 4 + GameState.difficulty;

        int row;
        int col;
        int value;

        // Seeding with the clock makes each build of a level different.
        Theme.random.setSeed(System.currentTimeMillis());

        // board is 5x5
        GameState.grid = new int[5][5];
        GameState.deltas = new int[5][5];
        GameState.cellTicks = new int[5][5];

        // random temperatures and speeds for the board
        for (row = 0; row < 5; row++) {
            for (col = 0; col < 5; col++) {

                GameState.grid[row][col] = Theme.random.nextInt(500);
                // nextInt(6) - 3 yields -3..2, and only 1 and 2 count as positive, so a cell rises
                // by baseValue with chance 2 in 6 and falls by it with chance 4 in 6.
                GameState.deltas[row][col] = Theme.random.nextInt(6) - 3;

                if (GameState.deltas[row][col] > 0) {
                    GameState.deltas[row][col] = GameState.baseValue;
                } else {
                    GameState.deltas[row][col] = -GameState.baseValue;
                }

                // Timers start at 1000, far above animLimit.
                GameState.cellTicks[row][col] = 1000;
            }
        }

        // Item counts repeat every 35 levels: index 40 uses row 5.
        int levelRow = GameState.levelIndex;

        if (levelRow >= 35) {
            levelRow %= 35;
        }

        // A copy: placing the items counts it down, and every build of the level reads the table.
        int[] counts = new int[8];
        System.arraycopy(scoreTable.scoreTable[levelRow], 0, counts, 0, 8);

        int[][] pattern = new int[5][5];

        // place the level's items on random free cells
        for (int itemType = 7; itemType > 0; itemType--) {

            // Types 7 down to 1 are placed on random empty cells, retrying until a free one turns
            // up, so the counts for types 1..7 must total at most 25. Entry 0 of the row is never
            // placed.
            while (counts[itemType] > 0) {

                row = Theme.random.nextInt(5);
                col = Theme.random.nextInt(5);

                if (pattern[row][col] == 0) {
                    pattern[row][col] = itemType;
                    counts[itemType]--;
                }

            }

        }

        GameState.cellDirections = pattern;

        value = 0;

        // savedLevel becomes the number of cells holding an item.
        for (int i = 0; i < pattern.length; ++i) {
            for (col = 0; col < pattern[i].length; col++) {

                if (pattern[i][col] > 0) {
                    value++;
                }
            }
        }

        GameState.savedLevel = value;

        gameReady = true;

        // unlocked marks each item type present on the board; it is indexed by type, so it needs
        // at least 8 entries.
        for (int i = 0; i < GameState.unlocked.length; ++i) {
            GameState.unlocked[i] = false;
        }

        for (row = 0; row < 5; row++) {
            for (col = 0; col < 5; col++) {
                value = GameState.cellDirections[row][col];

                if (value > 0) {
                    GameState.unlocked[value] = true;
                }

            }
        }

    }

    /**
     * Turns a tap into the same request flags keys produce, chosen by the current mode; the loop
     * acts on them next frame. The sponsor mapping runs before and regardless of pointerDown.
     */
    public final void pointerPressed(int x, int y) {

        if (!tapped) {
            tapped = true;
        }

        // Sponsor screen
        if (sponsorActive) {
            if (y < Theme.canvasHeight * 3 / 4) {
                firePressed = true;
                upPressed = false;
            } else {
                firePressed = false;
                upPressed = true;
            }
        }

        // pointerDown stays false until pointerReleased runs while the player is not moving, so
        // the very first press only sets tapped and the sponsor flags.
        if (pointerDown) {

            // The player's centre in board coordinates; tap positions are compared after
            // subtracting offsetX and offsetY.
            int newPlayerX = GameState.playerX + Theme.cellWidth / 2;
            int newPlayerY = GameState.playerY + Theme.cellHeight / 2;

            System.out.println("x= " + x + " , y = " + y);

            if (onTitleScreen && !paused) {

                // While a title sub-screen is open, pendingAction routes the tap: 0 splits the
                // canvas into upper and lower halves for up and down, 4 uses a third of the panel
                // height at the top and bottom for scrolling, 5 and 7 compare against the menu
                // origin and tile height, and any other value selects.
                if (ScreenRenderer.pendingAction >= 0) {
                    if (ScreenRenderer.pendingAction == 0) {
                        if (y < Theme.canvasHeight / 2) {
                            upPressed = true;
                            downPressed = false;
                        } else {
                            upPressed = false;
                            downPressed = true;
                        }
                    } else if (ScreenRenderer.pendingAction == 4) {

                        if (y < ScreenRenderer.panelImage.getHeight() / 3) {
                            upPressed = true;
                            downPressed = false;
                        } else if (y > Theme.canvasHeight - ScreenRenderer.panelImage.getHeight() / 3) {
                            downPressed = true;
                            upPressed = false;
                        } else {
                            firePressed = true;
                        }
                    } else if (ScreenRenderer.pendingAction == 5) {

                        if (y - Theme.offsetY < ScreenRenderer.originY) {
                            upPressed = true;

                        } else if ((y - Theme.offsetY) > ScreenRenderer.originY + ScreenRenderer.tileDrawHeight) {
                            downPressed = true;

                        } else {
                            firePressed = true;
                        }
                    } else if (ScreenRenderer.pendingAction == 7) {

                        if ((y - Theme.offsetY) < ScreenRenderer.originY) {
                            upPressed = true;

                        } else if ((y - Theme.offsetY) > ScreenRenderer.originY + ScreenRenderer.tileDrawHeight) {
                            downPressed = true;

                        } else {
                            firePressed = true;
                        }
                    } else {
                        firePressed = true;
                    }

                    pointerDown = false;

                    return;
                }

                // tap on the selected menu button
                if ((y - Theme.offsetY) > ScreenRenderer.originY && (y - Theme.offsetY) < ScreenRenderer.originY + ScreenRenderer.panelImage.getHeight() / 3 && (x - Theme.offsetX) > ScreenRenderer.originX && (x - Theme.offsetX) < ScreenRenderer.originX + ScreenRenderer.panelImage.getWidth()) {

                    // Reached when the tap lies inside the panel width and the first third of its
                    // height, counted from the menu origin; any other tap clears fire.
                    firePressed = true;
                } else {
                    firePressed = false;
                }

                // tap on the arrows
                if ((x - Theme.offsetX) > ScreenRenderer.originX + ScreenRenderer.panelImage.getWidth() + ScreenRenderer.tileSheet.getWidth() / 2) {
                    // To the right of the panel plus half the tile sheet, the top sixth of the
                    // panel height means up and the next sixth down.
                    if ((y - Theme.offsetY) > ScreenRenderer.originY && (y - Theme.offsetY) < ScreenRenderer.originY + ScreenRenderer.panelImage.getHeight() / 6) {
                        upPressed = true;
                    } else {
                        upPressed = false;
                    }
                    if ((y - Theme.offsetY) > ScreenRenderer.originY + ScreenRenderer.panelImage.getHeight() / 6 && (y - Theme.offsetY) < ScreenRenderer.originY + ScreenRenderer.panelImage.getHeight() / 3) {
                        downPressed = true;
                    } else {
                        downPressed = false;
                    }

                }

                pointerDown = false;

            } else if (paused) {

                // On the main pause menu a tap in the top cell row resumes through menuState 1;
                // below it the left half selects and the right half moves up or down around the
                // canvas middle shifted by a sixth of the menu image.
                if (MainMenu.menuState == 0) {

                    if (y >= Theme.cellHeight + Theme.offsetY) {
                        if (x < Theme.screenWidth / 2) {
                            firePressed = true;
                        } else {
                            if (y < Theme.canvasHeight / 2 + MainMenu.menuImage.getHeight() / 6) {
                                upPressed = true;
                            } else {
                                downPressed = true;
                            }
                        }
                    } else {

                        MainMenu.menuState = 1;
                    }
                } else if (MainMenu.menuState == 7) {

                    // Screens 3, 4, 7 and 8 close on any tap through activateSelection.
                    MainMenu.activateSelection();
                } else if (MainMenu.menuState == 3) {

                    MainMenu.activateSelection();
                } else if (MainMenu.menuState == 4) {

                    MainMenu.activateSelection();
                } else if (MainMenu.menuState == 8) {

                    MainMenu.activateSelection();
                } else if (MainMenu.menuState == 5) {

                    if (y < ScreenRenderer.panelImage.getHeight() / 3) {
                        upPressed = true;
                        downPressed = false;
                    } else if (y > Theme.canvasHeight - ScreenRenderer.panelImage.getHeight() / 3) {
                        downPressed = true;
                        upPressed = false;

                    } else {
                        firePressed = true;
                    }
                } else if (MainMenu.menuState == 6) {

                    if (y - Theme.offsetY < ScreenRenderer.originY) {
                        upPressed = true;

                    } else if ((y - Theme.offsetY) > ScreenRenderer.originY + ScreenRenderer.tileDrawHeight) {
                        downPressed = true;

                    } else {
                        firePressed = true;
                    }
                }

            } else {

                // In play a tap in the top cell row pauses. The direction comes from the axis
                // farther from the player's centre: centre (75, 105) and tap (80, 160) give 55
                // against 5, so down.
                if (y < Theme.cellHeight + Theme.offsetY) {
                    paused = true;
                    pointerDown = false;
                    redrawNeeded = true;
                } else if (!GameState.inPlay) {
                    pointerDown = true;
                }

                // diagonal movement disabled
                if (Math.abs((y - Theme.offsetY) - newPlayerY) > Math.abs((x - Theme.offsetX) - newPlayerX)) {
                    if ((y - Theme.offsetY) < newPlayerY) {
                        upPressed = true;
                    } else {
                        downPressed = true;
                    }
                    pointerDown = false;
                } else {
                    if ((x - Theme.offsetX) < newPlayerX) {
                        leftPressed = true;
                    } else {
                        rightPressed = true;
                    }
                    pointerDown = false;
                }
            }

            // any tap continues on dialogs
            if (!onTitleScreen && (gameOver || stageCleared || gameReady || levelUpMenu)) {
                // On any game dialog a tap continues, as fire would.
                firePressed = true;

                // On the speed panel the lower-left quarter raises the speed instead of
                // confirming.
                if (levelUpMenu && x < Theme.screenWidth / 2 && y > Theme.canvasHeight / 2) {
                    upPressed = true;
                    firePressed = false;
                }

                pointerDown = false;

            }

        }
    }

    /**
     * Re-arms taps and ends hold-to-scroll.
     */
    public final void pointerReleased(int x, int y) {

        // Only re-armed while the player is not moving, so taps made during a move are dropped.
        if (!GameState.inPlay) {
            pointerDown = true;
        }
        // title screen controls
        if (onTitleScreen && !paused) {

            upPressed = false;
            downPressed = false;
        }

        if (MainMenu.menuState == 5) {
            upPressed = false;
            downPressed = false;
        }

    }

    /**
     * When the canvas becomes visible again: on the title the menu music restarts from the
     * beginning, and a bonus still being counted is credited in one step.
     */
    protected final void showNotify() {

        if (onTitleScreen) {
            paused = false;

            SoundManager.playFromStart(SoundManager.players[0]);
            midlet.pauseHandled = false;

        }
        // The remaining gold goes into the score at once instead of over later frames.
        if (bonusPending) {
            GameState.score += GameState.gold;
            GameState.gold = 0;
            bonusPending = false;
        }

    }

    /**
     * On the title the music stops; in every mode midlet.pauseApp is called.
     */
    protected final void hideNotify() {

        if (onTitleScreen) {
            SoundManager.stopPlayer(SoundManager.players[0]);

        }
        midlet.pauseApp();

    }

    /**
     * Paint the screen filled with only one color
     */
    private static void fillScreen(Graphics pane, int rgbColor) {

        // The rectangle starts one canvas size up and left and spans three, so it covers the whole
        // canvas whatever translation is in effect.
        pane.setColor(rgbColor);
        pane.fillRect(-Theme.screenWidth, -Theme.canvasHeight, 3 * Theme.screenWidth, 3 * Theme.canvasHeight);
    }

    /**
     * An interrupt ends the sleep early and is ignored.
     */
    private static void sleep(long time) {
        try {

            Thread.sleep(time);
        } catch (InterruptedException ex) {
        }
    }

    // creates a solid image with specified argb color
    private static Image createSolidImage(int screenWidth, int canvasHeight, int value) {

        // One int per pixel: a 240x320 canvas needs 76,800. Callers create a fresh image for each
        // overlay step.
        int[] intArray = new int[screenWidth * canvasHeight];
        int y;
        int x;

        for (y = 0; y < canvasHeight; ++y) {
            for (x = 0; x < screenWidth; x++) {

                intArray[y * screenWidth + x] = value;

            }
        }

        return Image.createRGBImage(intArray, screenWidth, canvasHeight, true);
    }

    private static boolean isOnBoard() {

        // The start column -1 and the exit column 5 are both off the board.
        return GameState.boardCol >= 0 && GameState.boardCol < 5;
    }

    // method to decide which sprite to draw based on current temperature
    private int choosePlayerFrame() {

        // Energy within 180..320 always shows its pose; outside it the pose shows on even frames
        // and frame 3 on odd ones. Below 200 is frame 0, below 300 frame 1, otherwise 2, so energy
        // 340 alternates between 2 and 3. The result is also stored in playerFrame.
        if ((GameState.energy >= 180 && GameState.energy <= 320) || (frameCounter % 2 == 0)) {

            if (GameState.energy < 200) {
                playerFrame = 0;
            } else if (GameState.energy < 300) {
                playerFrame = 1;
            } else {
                playerFrame = 2;
            }
        } else {
            // blinking pose when too cold or too hot
            playerFrame = 3;
        }

        return playerFrame;
    }

    private void drawPlayer(Graphics pane, int frame) {

        playerSprite.setPosition(GameState.playerX, GameState.playerY);
        playerSprite.setFrame(frame);
        playerSprite.setVisible(true);
        playerSprite.paint(pane);
    }

    /**
     * Only re-arms latches for keys that are up; acting on presses is left to the caller.
     */
    private void updateKeyLatches(int keys) {

        if ((keys & LEFT_PRESSED) == 0) {
            leftKeyReady = true;
        }
        if ((keys & RIGHT_PRESSED) == 0) {
            rightKeyReady = true;
        }
        if ((keys & UP_PRESSED) == 0) {
            upKeyReady = true;
        }
        if ((keys & DOWN_PRESSED) == 0) {
            downKeyReady = true;
        }
        if ((keys & FIRE_PRESSED) == 0) {
            selectKeyReady = true;
        }

    }

    /**
     * Takes one life. Stops the message animation and clears the hint padding first.
     */
    private void loseLife() {

        GameState.animating = false;
        GameState.clearPad = 0;

        // On the last life the player's position is left as it is and the score submitted;
        // otherwise the player returns to the start square with energy 250 and the match state
        // cleared.
        if (--GameState.lives <= 0) {

            gameOver = true;
            redrawNeeded = true;
            GameState.levelIndex = 0;
            HighScores.submitScore(GameState.score);
            return;

        }

        GameState.hasMatch = false;
        GameState.matchCount = 0;
        GameState.boardCol = -1;
        GameState.boardRow = 2;
        GameState.inPlay = false;
        GameState.energy = 250;
    }

    /**
     * Only the centring offsets follow the new size; the snapped side and cell sizes from
     * initLayout stay. A new Graphics is taken and translated, since run draws through this field.
     */
    public final void sizeChanged(int w, int h) {

        Theme.screenWidth = getWidth();
        Theme.canvasHeight = getHeight();
        Theme.offsetX = (Theme.screenWidth - Theme.screenHeight) / 2;
        Theme.offsetY = (Theme.canvasHeight - Theme.boardSide) / 2;

        graphics = getGraphics();

        graphics.translate(Theme.offsetX, Theme.offsetY);

        redrawNeeded = true;

    }

    final void openStore() {

        openUrl("http://store.ovi.com/content/305546");
    }

    /**
     * Shows a banner from SponsorLoader and blocks the game thread until a key or tap. Returns
     * true only if an image was shown; a null image or any exception returns false, and the caller
     * then starts over at level 0.
     */
    private boolean showSponsorScreen() {
        boolean shown = false;
        sponsorActive = true;

        try {
            Vector sponsorOfLevel = SponsorLoader.load(midlet);

            int t;
            // The loaded Vector holds the banner image at index 0 and its URL at index 1.
            Image sponsorImage = (Image) sponsorOfLevel.elementAt(0);
            String sponsorURL = (String) sponsorOfLevel.elementAt(1);

            if (sponsorImage != null) {
                fillScreen(graphics, 0x000000);

                // Text
                if (Theme.screenHeight < 240) {
                    graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                } else {
                    graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE));
                }

                // Text is laid out in rows of the font height from the top of the canvas: three
                // lines, the banner from row 5, two lines under it, and a framed skip box over the
                // bottom quarter with two lines.
                t = graphics.getFont().getHeight();

                int p;
                int m;
                m = Theme.screenHeight / 2;

                graphics.setColor(0xF0F0F0);

                p = -Theme.offsetY;
                int n = -Theme.offsetX;
                graphics.drawString("Please support us", n + m, p + t, Graphics.TOP | Graphics.HCENTER);
                graphics.drawString("by visiting", n + m, p + t * 2, Graphics.TOP | Graphics.HCENTER);
                graphics.drawString("our sponsors!", n + m, p + t * 3, Graphics.TOP | Graphics.HCENTER);

                // Banner
                graphics.drawImage(sponsorImage, -Theme.offsetX + Theme.screenWidth / 2, p + t * 5, Graphics.TOP | Graphics.HCENTER);

                // Text
                graphics.drawString("Tap here or", n + m, p + t * 5 + sponsorImage.getHeight(), Graphics.TOP | Graphics.HCENTER);
                graphics.drawString("press FIRE key", n + m, p + t * 6 + sponsorImage.getHeight(), Graphics.TOP | Graphics.HCENTER);

                // Skip area
                graphics.setColor(0xD7C8C8);

                graphics.drawRect(-Theme.offsetX, -Theme.offsetY + Theme.canvasHeight * 3 / 4, Theme.screenWidth - 1, Theme.canvasHeight / 4 - 1);
                p = -Theme.offsetY + Theme.canvasHeight;

                graphics.drawString("Skip - Tap here", n + m, p - t * 2, Graphics.TOP | Graphics.HCENTER);
                graphics.drawString("or press UP key", n + m, p - t, Graphics.TOP | Graphics.HCENTER);

                flushGraphics();
                sleep(500);

                int keys;

                // wait for skip or fire
                do {
                    // Polls until a key or tap flag: up, or a tap in the bottom quarter, skips;
                    // fire, or a tap above it, opens the sponsor URL. Either way the loop ends.
                    keys = getKeyStates();

                    if (((keys & UP_PRESSED) != 0) || upPressed) {

                        upPressed = false;
                        break;
                    }

                    if (((keys & FIRE_PRESSED) != 0) || firePressed) {
                        firePressed = false;

                        openUrl(sponsorURL);

                    }
                } while (keys == 0 && !upPressed && !firePressed);

                upPressed = false;
                firePressed = false;
                shown = true;

            }

        } catch (Exception ex) {
        }
        sponsorActive = false;

        return shown;
    }

    /**
     * Hands a URL to the platform.
     */
    private void openUrl(String url) {

        boolean connected;

        try {
            // platformRequest returns true when the request can only be served after the
            // application exits, so the application is closed.
            connected = midlet.platformRequest(url);

            if (connected) {
                midlet.closeApp();
            }
        } catch (Exception ex) {

            // If the request throws, a connection message fills the screen and the game thread
            // sleeps for 5 seconds.
            graphics.setColor(0x000000);
            graphics.fillRect(-Theme.screenHeight, -Theme.boardSide, Theme.screenHeight * 3, Theme.boardSide * 3);

            graphics.setColor(0xF0F0F0);
            graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE));

            int t = graphics.getFont().getHeight();
            int y = -Theme.offsetY + t * 2;
            graphics.drawString("Can't connect", -Theme.offsetX + Theme.screenHeight / 2, y, Graphics.TOP | Graphics.HCENTER);

            y = y + t * 2;
            graphics.drawString("to Internet.", -Theme.offsetX + Theme.screenHeight / 2, y, Graphics.TOP | Graphics.HCENTER);

            y = y + t * 3;
            graphics.drawString("Check your", -Theme.offsetX + Theme.screenHeight / 2, y, Graphics.TOP | Graphics.HCENTER);

            y = y + t * 2;
            graphics.drawString("Internet connection", -Theme.offsetX + Theme.screenHeight / 2, y, Graphics.TOP | Graphics.HCENTER);

            y = y + t * 2;
            graphics.drawString("and try again.", -Theme.offsetX + Theme.screenHeight / 2, y, Graphics.TOP | Graphics.HCENTER);

            flushGraphics();
            sleep(5000);

        }

    }
}
