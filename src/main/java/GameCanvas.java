/*
 * Owns the single full-screen canvas and the device services around it: tone playback, vibration
 * and backlight. init must run first, since it creates the shared instance and probes which of
 * sound and vibration the device supports, and the other static methods rely on the fields it
 * sets. Drawing is pulled rather than pushed: repaintArea sets needsPaint and flushes the repaint
 * synchronously, and paint then hands the Graphics to the midlet once. Key presses go to the
 * midlet's queue, and showNotify leaves a flag that consumeShown reads and clears.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends FullCanvas implements CommandListener {

	// constants
	public static final Object SOUND_TIME_WARNING = new byte[] { 2, 74, 58, 64, 4, 0, 15,
			28, -125, 20, 73, -118, 40, -99, 64, 0 };
	public static final Object SOUND_ROUND_WON = new byte[] { 2, 74, 58, 64, 4, 0, 29,
			30, 106, 6, 104, 106, 5, -32, 66, 4, -32, 106, 8, 53, 68, -105,
			-94, -119, -64, 0 };
	public static final Object SOUND_WORD_FOUND = new byte[] { 2, 74, 58, 64, 4, 0, 13,
			30, 94, -124, -88, -126, -44, 49, 64, 0 };
	public static final Object SOUND_WRONG_WORD = new byte[] { 2, 74, 58, 64, 4, 0, 21,
			30, 102, 36, -24, 85, -124, -24, 74, -124, 104, -125, -108, 51, 64,
			0 };
	public static final Object SOUND_TILE_MOVE = new byte[] { 2, 74, 58, 64, 4, 0, 7,
			30, -126, -44, 0 };
	public static final Object SOUND_TIME_UP = new byte[] { 2, 74, 58, 64, 4, 0, 55,
			28, -125, -108, 53, 68, -110, -94, 14, 81, 37, 40, -125, -108, 73,
			42, 32, -27, 13, 81, 36, -88, -125, -108, 73, 74, 18, -95, 106, 20,
			-95, 122, 0, 0 };

	public static final Object SOUND_TWIST = new byte[] { 2, 74, 58, 64, 4, 0, 21,
			30, -125, -108, 53, 67, 20, 57, 67, 84, 57, 67, 84, 49, 64, 0 };
	public static final Object SOUND_CONFIRM = new byte[] { 2, 74, 58, 64, 4, 0, 53,
			30, -94, 116, 73, -118, 40, -115, 18, 90, -122, -24, 82, -122, 104,
			74, -122, 40, 70, -123, -88, -125, 116, 73, 74, 32, -51, 18, 74,
			-120, 47, 64, 0 };

	private static GameMidlet midlet;
	private static GameCanvas instance;

	private static Sound sound;
	private static byte[] currentSound;

	/**
	 * Time of the last repaintArea call, read by updateLights for its idle timeout; lastLightOn is
	 * when setLights was last switched on.
	 */
	private static long lastTouch = System.currentTimeMillis();
	private static long lastLightOn = lastTouch;
	private static boolean lightsOn;

	private static boolean soundSupported = false;
	private static boolean vibraSupported = false;

	private static boolean soundEnabled = true;
	private static boolean vibraEnabled = true;

	private boolean needsPaint;
	private boolean shown;

	
	public static void init(GameMidlet m) {
		
		midlet = m;
		instance = new GameCanvas();
		
		soundSupported = false;
		int[] formats = Sound.getSupportedFormats();
		// Stops at the first FORMAT_TONE entry; without one, no Sound is created and the sound
		// calls below are skipped.
		for (int i = 0; !soundSupported && i < formats.length; i++) {
			if (formats[i] == Sound.FORMAT_TONE)
				soundSupported = true;
		}
		
		// Vibration support is probed with a zero-length call, and any exception from it is taken
		// as no vibration.
		try {
			DeviceControl.startVibra(0, 0);
			vibraSupported = true;
		} catch (Exception e) {
			vibraSupported = false;
		}
		
		if (soundSupported) {
			try {
				sound = new Sound(0, 100);
			} catch (Exception e) {		
			}
		}
	}	

	public static void onExit() {
	}
	
	public static Displayable getDisplayable() {
		return instance;
	}
	
	public static boolean isSoundEnabled() {
		return soundEnabled;
	}

	public static boolean isVibraEnabled() {
		return vibraEnabled;
	}

	public static boolean isSoundSupported() {
		return soundSupported;
	}
	
	public static boolean isVibraSupported() {
		return vibraSupported;
	}
	
	public static void setSoundEnabled(boolean b) {
		
		if (b == soundEnabled)
			return;

		soundEnabled = b;

		if (!soundEnabled && soundSupported) {
			try {
				sound.stop();
			} catch (Exception e) {		
			}
		}
	}

	public static void setVibraEnabled(boolean b) {

		if (b == vibraEnabled)
			return;

		vibraEnabled = b;

		if (!vibraEnabled && vibraSupported) {
			try {
				DeviceControl.stopVibra();
			} catch (Exception e) {		
			}
		}
	}	

	public static void vibrate(int ms) {
		if (vibraEnabled && vibraSupported) {
			try {
				DeviceControl.startVibra(100, ms);
			} catch (Exception e) {		
			}
		}
	}	
	
	public static void playSound(Object clip) {
		
		if (clip == null)
			return;
		
		if (soundSupported && soundEnabled) {
			try {
				// The clip is re-initialised only when a different array arrives, so repeating the
				// same clip just plays it once more.
				if (clip != currentSound) {
					currentSound = (byte[]) clip;
					sound.init(currentSound, Sound.FORMAT_TONE);
				} 
				sound.play(1);
			} catch (Exception e) {
			}					
		}

		// These three clips also vibrate for a second, even when sound is disabled or unsupported,
		// since vibrate applies its own checks.
		if (clip == SOUND_TIME_WARNING || clip == SOUND_ROUND_WON || clip == SOUND_TIME_UP)
			vibrate(1000);
	}

	public static void updateLights() {
		long now = System.currentTimeMillis();
		// Lights go off once more than 10000 ms pass with no repaintArea call; this only takes
		// effect when the method is called.
		if (lightsOn && now - lastTouch > 10000) {
			DeviceControl.setLights(0, 0);
			lightsOn = false;
		}
	}
	
	public static void repaintArea(int x, int y, int width, int height) {

		long now = System.currentTimeMillis();
		
		lastTouch = now;
		// Every repaint counts as activity; setLights is re-issued only when the lights are off or
		// were last switched on over 2000 ms ago, so rapid repaints don't call the device each
		// time.
		if (!lightsOn || now - lastLightOn > 2000) {
			lastLightOn = now;
			DeviceControl.setLights(0, 100);
			lightsOn = true;
		} 
		
		// needsPaint lets paint tell this request from a system repaint, and serviceRepaints then
		// blocks until the area is drawn.
		instance.needsPaint = true;
		instance.repaint(x, y, width, height);
		instance.serviceRepaints();
	}
	
	public static void flushRepaint() {
		instance.serviceRepaints();
	}
	
	public static boolean consumeShown() {
		boolean result = instance.shown;
		instance.shown = false;
		return result;
	}
	
	public static void fillTranslucentRect(Graphics g, int x, int y, int width, int height) {
		int savedColor = g.getColor();
		DirectGraphics dg = DirectUtils.getDirectGraphics(g);
		// getColor yields a plain RGB value, so OR-ing in 0x7F gives about half alpha; the colour
		// is restored afterwards because the ARGB call replaced it.
		dg.setARGBColor(0x7F000000 | savedColor);
		g.fillRect(x, y, width, height);
		g.setColor(savedColor);
	}
	
	public void paint(Graphics g) {
		// Repaints not requested through repaintArea draw nothing.
		if (needsPaint) {
			midlet.paint(g);
			needsPaint = false;
		}
	}

	public void keyPressed(int keyCode) {
		midlet.queueKey(keyCode, getGameAction(keyCode));
	}
		
	public void showNotify() {
		shown = true;
	}
	
	public void commandAction(Command command, Displayable displayable) {		
	}

}
