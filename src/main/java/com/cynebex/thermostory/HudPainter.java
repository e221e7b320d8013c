/*
 * Static helpers paint the game HUD onto a caller-supplied Graphics: the entrance progress bar, a
 * pulsing highlight cell, animated board cells with their code sprites, the thermometer, a
 * blinking message, and the level-info, speed and high-score panels. Most draw methods also
 * advance shared GameState counters (matchCount, pulseValue, cellTicks, cellDirections, clearPad),
 * so each call is one animation step and two calls in one frame double the speed. advanceSlide
 * draws nothing; it moves the player, and the end of a horizontal slide sets hasMatch, which
 * switches drawProgressBar from its empty bar to its growing one. Panel images are loaded on
 * demand and dropped after each draw.
 */
package com.cynebex.thermostory;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class HudPainter {

    // Board / progress-bar / thermometer drawing
    public static int hudTop;
    /**
     * Used as both width and height of the square source region that drawDirectionTile cuts from
     * spriteSheet.
     */
    public static int spriteSize; // item sprite size
    static int cachedLevel = -1;
    /**
     * Composited level-info panel; drawLevelInfo sets it back to null after drawing, so every call
     * rebuilds it and the cache check never reuses it.
     */
    private Image levelInfoImage;

    private static final int anchor = Graphics.TOP | Graphics.LEFT;

    static Image tempIcon;    // icon drawn beside the thermometer bar
    static Image spriteSheet; // item sprite strip
    static Image barBackground; // progress bar background
    static Image barFullImage;  // background with the bar fully filled
    private static Image levelInfoSource; // level info source image, released after use

    /**
     * Until hasMatch is set, only the empty background is drawn and matchCount is left alone, so
     * growth starts on the first frame after a horizontal slide ends.
     */
    static void drawProgressBar(Graphics g) {
        if (!GameState.hasMatch) {
            g.drawImage(barBackground, 0, hudTop, anchor);
            return;
        }
        // matchCount grows by 5 per draw up to cellHeight-4; with cellHeight 40, 0 reaches the cap of
        // 36 on the eighth draw. After that the pre-filled image replaces the drawn bar.
        if (GameState.matchCount >= Theme.cellHeight - 4) {
            g.drawImage(barFullImage, 0, hudTop, anchor);
            return;
        }
        g.drawImage(barBackground, 0, hudTop, anchor);
        GameState.matchCount += 5;
        // The clamp matters when cellHeight-4 is not a multiple of 5, for example 35+5=40 cut back
        // to 36.
        if (GameState.matchCount > Theme.cellHeight - 4) {
            GameState.matchCount = Theme.cellHeight - 4;
        }
        // The 8 px column sits just inside the right edge of a cell-wide bar, 2 px below hudTop:
        // red fill first, then a grey outline of the same rectangle.
        g.setColor(255, 0, 0);
        g.fillRect(Theme.cellWidth - 9, hudTop + 2, 8, GameState.matchCount);
        g.setColor(128, 128, 128);
        g.drawRect(Theme.cellWidth - 9, hudTop + 2, 8, GameState.matchCount);
    }

    /**
     * Each call steps pulseValue by 7, reversing direction when the value before the step is at or
     * past 50 or 245; rising to 245, the next call flips and gives 238. The value is the red
     * channel when savedLevel is above 0, otherwise green, and fills the cell at column 6, row 4
     * beneath imageHud.
     */
    static void drawPulsingBar(Graphics g) {
        if (GameState.pulseValue <= 50 || GameState.pulseValue >= 245) {
            GameState.pulseUp = !GameState.pulseUp;
        }
        if (GameState.pulseUp) {
            GameState.pulseValue += 7;
        } else {
            GameState.pulseValue -= 7;
        }
        if (GameState.savedLevel > 0) {
            g.setColor(GameState.pulseValue, 0, 0);
        } else {
            g.setColor(0, GameState.pulseValue, 0);
        }

        g.fillRect(Theme.columnX[6], Theme.rowY[4], Theme.cellWidth, Theme.cellHeight);
        g.drawImage(Theme.imageHud, Theme.columnX[6], Theme.rowY[4], anchor);
    }

    /**
     * Draws board cell (gx, gy) at screen column gx+1, row gy+2. While cellTicks is at or below
     * animLimit, each call counts one tick and draws a shaking frame. After that the cell shows a
     * static tile from imageTitle, found through tileX/tileY, so every grid value must be a valid
     * index into those tables.
     */
    static void drawCell(Graphics g, int gx, int gy) {
        if (GameState.cellTicks[gx][gy] <= Theme.animLimit) {
            GameState.cellTicks[gx][gy]++;
            // Values below 100 use item frame value % 4 and shift right 0-3 px with the tick.
            // Values from 100 up use background frame tick % 4, shifted tick % 2 across and tick %
            // 4 down; tick 6 gives frame 2 at offsets 0 and 2.
            if (GameState.grid[gx][gy] < 100) {
                g.drawRegion(
                        Theme.imageItems,
                        GameState.grid[gx][gy] % 4 * Theme.cellWidth,
                        0,
                        Theme.cellWidth,
                        Theme.cellHeight,
                        0, Theme.columnX[gx + 1] + GameState.cellTicks[gx][gy] % 4,
                        Theme.rowY[gy + 2], anchor);
            } else {
                g.drawRegion(
                        Theme.imageBackground,
                        GameState.cellTicks[gx][gy] % 4 * Theme.cellWidth,
                        0,
                        Theme.cellWidth,
                        Theme.cellHeight,
                        0, Theme.columnX[gx + 1] + GameState.cellTicks[gx][gy] % 2,
                        Theme.rowY[gy + 2] + GameState.cellTicks[gx][gy] % 4, anchor);
            }
        } else {
            g.drawRegion(
                    Theme.imageTitle,
                    Theme.tileX[GameState.grid[gx][gy]],
                    Theme.tileY[GameState.grid[gx][gy]],
                    Theme.cellWidth,
                    Theme.cellHeight,
                    0,
                    Theme.columnX[gx + 1],
                    Theme.rowY[gy + 2],
                    anchor);
        }
    }

    /**
     * sig keeps the code read before the flips below, so a flip only changes what later calls
     * draw; this call still draws the old code.
     */
    static void drawDirectionTile(Graphics g, int gx, int gy) {
        int sig = GameState.cellDirections[gx][gy];
        // The item sprite is drawn only once the cell's animation has finished, and never for
        // code 0.
        if (sig == 0 || GameState.cellTicks[gx][gy] <= Theme.animLimit) {
            return;
        }
        // flip the sign of the code when its condition changes
        if (sig == 2 && GameState.deltas[gx][gy] > 0) {
            GameState.cellDirections[gx][gy] = -2;
        } else if (sig == -2 && GameState.deltas[gx][gy] < 0) {
            GameState.cellDirections[gx][gy] = 2;
        }
        if (sig == 3 && GameState.deltas[gx][gy] < 0) {
            GameState.cellDirections[gx][gy] = -3;
        } else if (sig == -3 && GameState.deltas[gx][gy] > 0) {
            GameState.cellDirections[gx][gy] = 3;
        }
        if (sig == 4 && GameState.grid[gx][gy] > Theme.cellLimit4) {
            GameState.cellDirections[gx][gy] = -4;
        } else if (sig == -4 && GameState.grid[gx][gy] < Theme.cellLimit4) {
            GameState.cellDirections[gx][gy] = 4;
        }
        if (sig == 5 && GameState.grid[gx][gy] < Theme.cellLimit5) {
            GameState.cellDirections[gx][gy] = -5;
        } else if (sig == -5 && GameState.grid[gx][gy] > Theme.cellLimit5) {
            GameState.cellDirections[gx][gy] = 5;
        }
        if (sig == 6 && GameState.energy > Theme.tempLimit6) {
            GameState.cellDirections[gx][gy] = -6;
        } else if (sig == -6 && GameState.energy < Theme.tempLimit6) {
            GameState.cellDirections[gx][gy] = 6;
        }
        if (sig == 7 && GameState.energy < Theme.tempLimit7) {
            GameState.cellDirections[gx][gy] = -7;
        } else if (sig == -7 && GameState.energy > Theme.tempLimit7) {
            GameState.cellDirections[gx][gy] = 7;
        }
        if (sig < 0) {
            // Example: -3 becomes 13, so offsetTable needs at least 16 entries for codes -7..7.
            sig += 16; // negative codes index the second half of the strip
        }
        // offsetTable gives the sprite's x in spriteSheet. The sprite sits a quarter cell inside
        // the cell's top-left corner, placed by multiples of cellWidth and cellHeight rather than
        // by columnX and rowY.
        int strip = Theme.offsetTable[sig];
        g.drawRegion(
                spriteSheet,
                strip,
                0,
                spriteSize,
                spriteSize,
                0,
                (gx + 1) * Theme.cellWidth + Theme.cellWidth / 4,
                (gy + 2) * Theme.cellHeight + Theme.cellHeight / 4,
                anchor);
    }

    /**
     * Each tick adds pulseX (or pulseY) to the player position and charges that step times
     * pulseRate against timeLeft. The step is first recomputed when timeLeft is below its cost.
     * Once timeLeft reaches 0 or below, the slide stops, inPlay is cleared and savedTime is reset.
     */
    static void advanceSlide() {
        // A horizontal slide takes precedence: only one is applied per tick.
        if (GameState.pulseX != 0) {
            if (GameState.timeLeft < GameState.pulseX * GameState.pulseRate) {
                GameState.pulseX = GameState.timeLeft * GameState.pulseRate;
            }
            GameState.playerX += GameState.pulseX;
            GameState.timeLeft -= GameState.pulseX * GameState.pulseRate;
            // When no pixels are left the slide stops, and only the end of a horizontal slide
            // starts the entrance bar.
            if (GameState.timeLeft <= 0) {
                GameState.pulseX = 0;
                GameState.inPlay = false;
                GameState.savedTime = 0;
                GameState.hasMatch = true;
            }
        } else if (GameState.pulseY != 0) {
            if (GameState.timeLeft < GameState.pulseY * GameState.pulseRate) {
                GameState.pulseY = GameState.timeLeft * GameState.pulseRate;
            }
            GameState.playerY += GameState.pulseY;
            GameState.timeLeft -= GameState.pulseY * GameState.pulseRate;
            if (GameState.timeLeft <= 0) {
                GameState.pulseY = 0;
                GameState.inPlay = false;
                GameState.savedTime = 0;
            }
        }
    }

    /**
     * The column is half a cell wide and five cells tall, at column 7 from row 2: black with a
     * white outline, then a fill rising from the bottom whose height and colour both follow energy
     * between minScore and maxScore.
     */
    static void drawThermometer(Graphics g) {
        g.setColor(0, 0, 0);
        g.fillRect(7 * Theme.cellWidth,
                2 * Theme.cellHeight,
                Theme.cellWidth / 2,
                5 * Theme.cellHeight);
        g.setColor(255, 255, 255);
        g.drawRect(7 * Theme.cellWidth,
                2 * Theme.cellHeight,
                Theme.cellWidth / 2,
                5 * Theme.cellHeight);
        // maxScore must differ from minScore. Example: cellHeight 20 gives a 100 px column, and
        // energy 50 on a 0..100 scale gives 50 px. Height is clamped only at the top.
        int heightPx = 5 * Theme.cellHeight * (GameState.energy - Theme.minScore)
                / (Theme.maxScore - Theme.minScore);
        if (heightPx > 5 * Theme.cellHeight) {
            heightPx = 5 * Theme.cellHeight;
        }
        // Colour uses the same proportion on 0..499 and is clamped at both ends, so colorGradient
        // needs 500 RGB entries. Energy 50 on a 0..100 scale picks entry 249 (499*50/100).
        int colorIndex = 499 * (GameState.energy - Theme.minScore)
                / (Theme.maxScore - Theme.minScore);
        if (colorIndex < 0) {
            colorIndex = 0;
        } else if (colorIndex > 499) {
            colorIndex = 499;
        }
        int[] rgb = Theme.colorGradient[colorIndex];
        g.setColor(rgb[0], rgb[1], rgb[2]);
        // The fill's top is the column bottom minus heightPx. The extra pixel makes it reach the
        // outline's bottom edge, since drawRect covers one pixel past its height and fillRect does
        // not.
        g.fillRect(7 * Theme.cellWidth,
                2 * Theme.cellHeight + 5 * Theme.cellHeight - heightPx,
                Theme.cellWidth / 2,
                heightPx + 1);
    }

    /**
     * 7.5 cells puts tempIcon against the column's right edge, level with its top.
     */
    static void drawTempIcon(Graphics g) {
        g.drawImage(tempIcon,
                7 * Theme.cellWidth + Theme.cellWidth / 2,
                2 * Theme.cellHeight,
                anchor);
    }

    /**
     * clearPad is decremented before drawing, and once it reaches 0 animating is cleared, but the
     * label is still drawn this frame. clearW and clearH record the label's size. The label is
     * black when clearPad is a multiple of 7 and white otherwise, so it blinks: 14 is black, 13 is
     * white.
     */
    static void drawMessage(Graphics g) {
        if (--GameState.clearPad <= 0) {
            GameState.animating = false;
        }
        g.setFont(Theme.largeFont);
        // The offset shrinks with the timer, so the text slides up-left toward clearX-2,
        // clearY-2.
        int textX = GameState.clearX + GameState.clearPad - 2;
        int textY = GameState.clearY + GameState.clearPad - 2;
        GameState.clearW = Theme.largeFont.stringWidth(GameState.saveLabel);
        GameState.clearH = Theme.largeFont.getHeight();
        if (GameState.clearPad % 7 == 0) {
            g.setColor(0, 0, 0);
            g.drawString(GameState.saveLabel, textX, textY, anchor);
        } else {
            g.setColor(255, 255, 255);
            g.drawString(GameState.saveLabel, textX, textY, anchor);
        }
    }

    /**
     * Right-aligns value so the last digit's right edge is at x, using a vertical 0-9 glyph strip,
     * then draws goldLabel ending where the first digit starts. For 305 with 8 px digits and x
     * 100, the digits end at 84, 92 and 100 and the label at 76. A negative value makes
     * Integer.parseInt throw on the minus sign.
     */
    private static void drawNumber(int value, int x, int y, Graphics g) {
        int digitWidth = GameScreen.digitsImage.getWidth();
        int digitHeight = GameScreen.digitsImage.getHeight() / 10;
        String digits = "" + value;
        int numDigits = digits.length();
        for (int d = 0; d < numDigits; d++) {
            g.drawRegion(
                    GameScreen.digitsImage,
                    0,
                    Integer.parseInt(digits.substring(d, d + 1))
                    * digitHeight,
                    digitWidth,
                    digitHeight,
                    0,
                    x - (numDigits - d - 1) * digitWidth,
                    y,
                    Graphics.TOP | Graphics.RIGHT);
        }
        g.drawImage(
                GameScreen.goldLabel,
                x - numDigits * digitWidth,
                y,
                Graphics.TOP | Graphics.RIGHT);
    }

    /**
     * Cuts the source into 12 equal bands and draws the result centred vertically on boardSide/2.
     * Band 0 always comes first and band 11 with a number last. Between them is band 1 at full
     * height when savedLevel is 0; otherwise band 2, one row per unlocked item 1-7 (bands 3-9)
     * with its scaled points, and band 10.
     */
    final void drawLevelInfo(Graphics g) {
        if (levelInfoImage == null || cachedLevel != GameState.levelIndex) {
            if (levelInfoSource == null) {
                levelInfoSource = StorageUtil.loadImage("/TS - Level info - ");
            }
            cachedLevel = GameState.levelIndex;

            int imageWidth = levelInfoSource.getWidth();
            int imageHeight = levelInfoSource.getHeight();
            int headerHeight = imageHeight / 12;
            int rowHeight = headerHeight;
            // Body rows use only the top two thirds of their band: a 240 px source gives 20 px
            // bands and 13 px body rows (40/3).
            int bodyHeight = (rowHeight << 1) / 3;

            levelInfoImage = Image.createImage(imageWidth, imageHeight);
            Graphics layer = levelInfoImage.getGraphics();

            int rowY = 0;
            layer.drawRegion(
                    levelInfoSource,
                    0,
                    rowY,
                    imageWidth,
                    headerHeight,
                    0,
                    0,
                    rowY,
                    anchor);
            rowY += headerHeight;

            if (GameState.savedLevel == 0) {
                layer.drawRegion(
                        levelInfoSource,
                        0,
                        rowHeight,
                        imageWidth,
                        rowHeight,
                        0,
                        0,
                        rowY,
                        anchor);
                rowY += rowHeight;
            } else {
                layer.drawRegion(
                        levelInfoSource,
                        0,
                        rowHeight << 1,
                        imageWidth, bodyHeight, 0, 0, rowY,
                        anchor);
                rowY += bodyHeight;

                // Unlocked rows are stacked in order with no gap for locked items. Each number is
                // right-aligned at 95% of the width, level with the top of its row.
                if (GameState.unlocked[1]) {
                    layer.drawRegion(levelInfoSource, 0,
                            rowHeight * 3, imageWidth, bodyHeight,
                            0, 0, rowY, anchor);
                    drawNumber(BoardLogic.scaledSize(Theme.itemPoints[1]),
                            imageWidth * 95 / 100,
                            rowY, layer);
                    rowY += bodyHeight;
                }
                if (GameState.unlocked[2]) {
                    layer.drawRegion(levelInfoSource, 0,
                            rowHeight << 2,
                            imageWidth, bodyHeight,
                            0, 0, rowY, anchor);
                    drawNumber(BoardLogic.scaledSize(Theme.itemPoints[2]),
                            imageWidth * 95 / 100,
                            rowY, layer);
                    rowY += bodyHeight;
                }
                if (GameState.unlocked[3]) {
                    layer.drawRegion(levelInfoSource, 0,
                            rowHeight * 5,
                            imageWidth, bodyHeight,
                            0, 0, rowY, anchor);
                    drawNumber(BoardLogic.scaledSize(Theme.itemPoints[3]),
                            imageWidth * 95 / 100,
                            rowY, layer);
                    rowY += bodyHeight;
                }
                if (GameState.unlocked[4]) {
                    layer.drawRegion(levelInfoSource, 0,
                            rowHeight * 6,
                            imageWidth, bodyHeight,
                            0, 0, rowY, anchor);
                    drawNumber(BoardLogic.scaledSize(Theme.itemPoints[4]),
                            imageWidth * 95 / 100,
                            rowY, layer);
                    rowY += bodyHeight;
                }
                if (GameState.unlocked[5]) {
                    layer.drawRegion(levelInfoSource, 0,
                            rowHeight * 7,
                            imageWidth, bodyHeight,
                            0, 0, rowY, anchor);
                    drawNumber(BoardLogic.scaledSize(Theme.itemPoints[5]),
                            imageWidth * 95 / 100, rowY, layer);
                    rowY += bodyHeight;
                }
                if (GameState.unlocked[6]) {
                    layer.drawRegion(levelInfoSource, 0,
                            rowHeight << 3,
                            imageWidth, bodyHeight,
                            0, 0, rowY, anchor);
                    drawNumber(BoardLogic.scaledSize(Theme.itemPoints[6]),
                            imageWidth * 95 / 100, rowY, layer);
                    rowY += bodyHeight;
                }
                if (GameState.unlocked[7]) {
                    layer.drawRegion(levelInfoSource, 0,
                            rowHeight * 9,
                            imageWidth, bodyHeight, 0, 0, rowY, anchor);
                    drawNumber(BoardLogic.scaledSize(Theme.itemPoints[7]),
                            imageWidth * 95 / 100,
                            rowY, layer);
                    rowY += bodyHeight;
                }
                layer.drawRegion(levelInfoSource, 0,
                        rowHeight * 10,
                        imageWidth, bodyHeight,
                        0, 0, rowY, anchor);
                rowY += bodyHeight;
            }
            layer.drawRegion(levelInfoSource, 0,
                    rowHeight * 11,
                    imageWidth, rowHeight,
                    0, 0, rowY, anchor);

            int numberValue;
            // Indexes 34, 69, 104 and so on (index % 35 == 34) show 10000 times the board average
            // instead of the scaled 100. The number sits a fifth of a band below the footer's top.
            if (GameState.levelIndex > 0 && GameState.levelIndex % 35 == 34) {
                numberValue = (int) (10000.0 * BoardLogic.averageValue());
            } else {
                numberValue = BoardLogic.scaledSize(100);
            }
            drawNumber(numberValue, imageWidth * 95 / 100, rowY + rowHeight / 5, layer);
            rowY += rowHeight;

            levelInfoSource = null;
            // The canvas was allocated at full source height, and this crop keeps only the rowY
            // pixels actually filled.
            levelInfoImage = Image.createImage(levelInfoImage, 0, 0, imageWidth, rowY, 0);
        }
        g.drawImage(levelInfoImage, 0, Theme.boardSide / 2
                - levelInfoImage.getHeight() / 2, anchor);
        levelInfoImage = null;
    }

    private static Image speedPanelImage;
    private static Image highScoreTitleImage;

    /**
     * The panel is loaded on every call, drawn left-aligned and vertically centred on boardSide/2,
     * then released.
     */
    static void drawSpeedPanel(Graphics g) {
        if (speedPanelImage == null) {
            speedPanelImage = StorageUtil.loadImage("/TS - Choosing speed panel - ");
        }
        g.drawImage(speedPanelImage, 0, Theme.boardSide / 2,
                Graphics.VCENTER | Graphics.LEFT);
        speedPanelImage = null;
        // The digit shows for 11 of every 20 frames. difficulty+1 must be a single digit, since
        // the whole string indexes the glyph strip.
        if (GameScreen.frameCounter % 20 < 11) {
            int digitWidth = GameScreen.digitsImage.getWidth();
            int digitHeight = GameScreen.digitsImage.getHeight() / 10;
            String digits = "" + (GameState.difficulty + 1);
            g.drawRegion(
                    GameScreen.digitsImage,
                    0,
                    Integer.parseInt(digits) * digitHeight,
                    digitWidth,
                    digitHeight,
                    0,
                    Theme.screenHeight / 2 - digitWidth / 2,
                    Theme.boardSide / 2 - digitHeight / 4,
                    anchor);
        }
    }

    /**
     * currentScore 0 fails the positive check, so all five rows are drawn on every frame with no
     * highlight.
     */
    public static void drawHighScores(Graphics g) {
        drawHighScoreList(g, 0, -1);
    }

    /**
     * The title's bottom sits on screenHeight. Row k of the five entries is (k+3.5) digit heights
     * below the title's top, centred digit by digit, and the scores array must hold at least five
     * entries. An entry equal to a positive currentScore blinks: it is drawn only when frameTimer
     * % 16 is 0-7, giving 8 frames on and 8 off for a non-negative timer.
     */
    public static void drawHighScoreList(Graphics g, int currentScore, int frameTimer) {
        int[] scores = HighScores.getScores();
        if (highScoreTitleImage == null) {
            highScoreTitleImage = StorageUtil.loadImage("/TS - HighScores - ");
        }
        g.drawImage(highScoreTitleImage, Theme.screenHeight / 2,
                Theme.screenHeight - highScoreTitleImage.getHeight(), Graphics.TOP | Graphics.HCENTER);
        int digitWidth = GameScreen.digitsImage.getWidth();
        int digitHeight = GameScreen.digitsImage.getHeight() / 10;
        for (int k = 0; k < 5; k++) {
            if (currentScore != scores[k]
                    || currentScore <= 0
                    || frameTimer % 16 <= 7) {
                String digits = "" + scores[k];
                int numDigits = digits.length();
                for (int d = 0; d < numDigits; d++) {
                    g.drawRegion(
                            GameScreen.digitsImage,
                            0,
                            Integer.parseInt(digits.substring(d, d + 1)) * digitHeight,
                            digitWidth,
                            digitHeight,
                            0,
                            Theme.screenHeight / 2 - numDigits * digitWidth / 2
                            + d * digitWidth + digitWidth / 2,
                            Theme.screenHeight - highScoreTitleImage.getHeight()
                            + digitHeight * (k + 3) + digitHeight / 2,
                            Graphics.TOP | Graphics.HCENTER);
                }
            }
        }
        highScoreTitleImage = null;
    }
}
