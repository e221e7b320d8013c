/*
 * Holds drawing values shared across the game as static fields. The static initializer fills the
 * final ones. It reads back the device's pixel value for white, builds a 500-row RGB colour ramp,
 * sets itemPoints to eight values and popupFrames to 8, and creates the shared random generator.
 * The screen, grid, font-size and image fields are not set here and keep their defaults until
 * assigned.
 */
package com.cynebex.thermostory;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Theme {
  static final int[][] colorGradient;
  static final int white;
  static Image imageTitle;
  static Image imageHud;
  static Image imageTiles;
  static Image imageCharacters;
  static Image imageItems;
  static Image imageBackground;
  static int canvasHeight;
  static int halfCell;
  static int screenWidth;
  static int screenHeight;
  static final Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
  private static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  static int minScore;
  static int maxScore;
  static final int[] itemPoints;
  static int offsetX;
  static int offsetY;
  static int gridSize;
  static int popupFrames;
  static int[] tileX;
  static int[] tileY;
  static int tempLimit6;
  static int boardSide;
  static int[] offsetTable;
  static int cellLimit4;
  static int cellLimit5;
  static int cellWidth;
  static int pulseStep;
  static int animLimit;
  static int cellHeight;
  static int[] rowY;
  static int[] columnX;
  static boolean oddGridSize;
  static Random random;
  static int tempLimit7;

  static {
    String[] itemConditions = {"EMPTY FIGURE - not now",
                                       "Always",
                                       "...is decreasing",
                                       "...is increasing",
                                       "...is low",
                                       "...is high", 
                                       "...is low",
                                       "...is high"};
    // Read back a white pixel to get the device's own value for white
    Image image = Image.createImage(10, 10);
    Graphics graphics = image.getGraphics();
    graphics.setColor(255, 255, 255);
    graphics.fillRect(0, 0, 10, 10);
    int[] rgb = new int[image.getWidth() * image.getHeight()];
    image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
    white = rgb[0];
    
    // Build the RGB colour ramp, one entry per step
    int[][] gradient = new int[500][3];
    // Each pass stores the current colour, then steps it: red rises by 1 to 255, and green rises
    // with it while blue is still 255. Once red is 255, blue falls by 1 per row, and green falls
    // by 1 per row once blue is under 157. Row 0 is (29, 69, 255), row 226 is (255, 255, 254) and
    // row 499 is (255, 79, 0).
    int counter = 0;
    int red = 29;
    int green = 69;
    int blue = 255;
    while (true) {
      gradient[counter][0] = red;
      gradient[counter][1] = green;
      gradient[counter][2] = blue;

      if (red < 255) red++;

      if (green < 255 && blue == 255) green++;

      if (red == 255) blue--;

      if (blue < 157) green--;

      if (green < 52) { 
        green = 0;
        counter = 500;
      }
      // Blue reaches 0 at row 480 and is held there for the remaining rows.
      if (blue < 0) blue = 0;

      counter++;
      if (counter >= 500) break; 
   }

    colorGradient = gradient;

    Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    largeFont.getHeight();
    smallFont.getHeight();

    // Eight values for indexes 0 to 7, rising in steps of 4, with indexes 2 and 3, 4 and 5, and 6
    // and 7 sharing a value.
    itemPoints = new int[] {0, 4, 8, 8, 12, 12, 16, 16};
    popupFrames = 8;
    random = new Random();
  }
}
