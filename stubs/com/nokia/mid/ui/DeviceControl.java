package com.nokia.mid.ui;

/**
 * Stand-in for the phone's vibrator and backlight (no registry serves Nokia's UI API): it prints
 * what the phone would do.
 */
public class DeviceControl {

	/**
	 * Empty here; Nokia's DeviceControl sets the backlight.
	 */
	public static void setLights(int num, int level) {
	}

	public static void startVibra(int freq, long duration) {
		System.out.println("DeviceControl: vibrate for " + duration + " ms");
	}

	public static void stopVibra() {
	}
}
