/*
 * Draws a menu screen and turns up, down and select input into a selection index from 0 to 7 and a
 * menuState code. menuState 0 is the list. Selecting entry i sets menuState to i + 1. From states
 * 2 to 7, select always returns to 0. In states 1 and 8, select runs the switch again using the
 * current index. paintMenu reads selectedIndex to place the highlight, while the move methods
 * change it or, in state 6, the volume.
 */
package com.cynebex.thermostory;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class MainMenu {
    static Image menuImage;
    private static int selectedIndex;
    static int menuState = 0;

    static void prepareMenu() {
        menuImage.getHeight();
    }

    static void resetSelection() {
        selectedIndex = 0;
    }

    static void paintMenu(Graphics graphics) {
        graphics.setColor(0x9b9b9b);
        graphics.fillRect(-Theme.offsetX, Theme.canvasHeight / 2 - Theme.offsetY, Theme.screenWidth, ScreenRenderer.panelImage.getHeight() / 3);
        graphics.drawImage(menuImage, (Theme.screenHeight) / 2, Theme.screenHeight - menuImage.getHeight(), Graphics.TOP | Graphics.HCENTER);
        graphics.setColor(0xc8c8c8);
        // The highlight rectangle is sized from the menu image height in units of height/200. Row
        // n starts at 10 + 20·(n + 1) units and is 18 units tall. With a 200-pixel image and index
        // 0, it sits 30 pixels below the image top.
        graphics.drawRect(Theme.screenHeight / 4 + 10 * menuImage.getHeight() / 200, Theme.screenHeight - menuImage.getHeight() + (10 + 20 * (selectedIndex + 1)) * menuImage.getHeight() / 200, Theme.screenHeight / 2 - 20 * menuImage.getHeight() / 200, 18 * menuImage.getHeight() / 200);
        // panelImage holds three stacked equal pieces. The middle piece is placed just left of the
        // menu image and the top piece just right of it.
        graphics.drawRegion(ScreenRenderer.panelImage, 0, ScreenRenderer.panelImage.getHeight() / 3, ScreenRenderer.panelImage.getWidth(), ScreenRenderer.panelImage.getHeight() / 3, Sprite.TRANS_NONE, Theme.screenHeight / 2 - menuImage.getWidth() / 2, Theme.canvasHeight / 2 - Theme.offsetY, Graphics.RIGHT | Graphics.TOP);
        graphics.drawRegion(ScreenRenderer.panelImage, 0, 0, ScreenRenderer.panelImage.getWidth(), ScreenRenderer.panelImage.getHeight() / 3, Sprite.TRANS_NONE, Theme.screenHeight / 2 + menuImage.getWidth() / 2, Theme.canvasHeight / 2 - Theme.offsetY, Graphics.LEFT | Graphics.TOP);
    }

    static void moveSelectionUp() {
        // In state 5, up and down are ignored; in state 6, they change the volume, with up passing
        // true.
        if (menuState == 5) {
            return;
        }
        if (menuState == 6) {
            SoundManager.changeVolume(true);
        } else {
            selectedIndex--;
            if (selectedIndex < 0) {
                selectedIndex = 0;
            }
        }
    }

    static void moveSelectionDown() {
        if (menuState == 5) {
            return;
        }
        if (menuState == 6) {
            SoundManager.changeVolume(false);
        } else {
            selectedIndex++;
            if (selectedIndex > 7) {
                selectedIndex = 7;
            }
        }
    }

    static void activateSelection() {
        // Any open sub-screen closes on select, whatever entry is highlighted.
        if (menuState == 2 || menuState == 3 || menuState == 4 || menuState == 5 || menuState == 6 || menuState == 7) {
            menuState = 0;
            return;
        }
        switch (selectedIndex) {
            case 0:
                menuState = 1;
                break;
            case 1:
                menuState = 2;
                break;
            case 2:
                menuState = 3;
                break;
            case 3:
                menuState = 4;
                break;
            case 4:
                menuState = 5;
                break;
            case 5:
                menuState = 6;
                break;
            case 6:
                menuState = 7;
                break;
            case 7:
                menuState = 8;
                break;
            default:
                menuState = 0;
                break;
        }
    }
}
