package com.cynebex.thermostory;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

import static org.junit.Assert.fail;

/**
 * Starts ThermoStoryMIDlet in MicroEmulator headless, with record stores in memory, and plays it
 * through the canvas's key and pointer events.
 */
final class Phone {
	static ThermoStoryMIDlet midlet;
	static GameScreen screen;
	/** What the MIDlet asked the platform to open, as the emulator reports it. */
	static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	static void start(String... deviceArgs) {
		Message.addListener((level, title, text, throwable) -> requests.add(text));
		List<String> args = new ArrayList<String>(Arrays.asList(deviceArgs));
		args.addAll(Arrays.asList("--appclassloader", "system", "--propertiesjad", "target/ThermoStory.jad",
				ThermoStoryMIDlet.class.getName()));
		Headless.main(args.toArray(new String[0]));
		waitFor("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() instanceof ThermoStoryMIDlet);
		midlet = (ThermoStoryMIDlet) MIDletBridge.getCurrentMIDlet();
		waitFor("the canvas", () -> Display.getDisplay(midlet).getCurrent() instanceof GameScreen);
		screen = (GameScreen) Display.getDisplay(midlet).getCurrent();
		waitFor("the title menu", () -> screen.onTitleScreen && !flag("needsLoad"));
	}

	private static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	/** Presses and releases the key of a game action (Canvas.UP, Canvas.FIRE, ...). */
	static void press(int gameAction) {
		int code = screen.getKeyCode(gameAction);
		DisplayAccess display = display();
		display.keyPressed(code);
		sleep(160);
		display.keyReleased(code);
		sleep(160);
	}

	static void tap(int x, int y) {
		DisplayAccess display = display();
		display.pointerPressed(x, y);
		display.pointerReleased(x, y);
		sleep(160);
	}

	/** The colour shown at a point of the canvas. */
	static int pixel(int x, int y) {
		Image shot = Image.createImage(screen.getWidth(), screen.getHeight());
		screen.paint(shot.getGraphics());
		int[] rgb = new int[1];
		shot.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	/** A private field of the game screen, for waiting on the panel that shows. */
	static boolean flag(String name) {
		try {
			Field field = GameScreen.class.getDeclaredField(name);
			field.setAccessible(true);
			return field.getBoolean(screen);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			sleep(20);
		}
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}
}
