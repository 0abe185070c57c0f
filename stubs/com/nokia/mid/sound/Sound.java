package com.nokia.mid.sound;

/**
 * Stand-in for the phone's speaker (no registry serves Nokia's UI API): it prints what the phone
 * would play.
 */
public class Sound {

	public static final int FORMAT_TONE = 1;

	private byte[] tone;

	/**
	 * Empty here; Nokia's Sound makes a tone of this frequency and duration.
	 */
	public Sound(int freq, long duration) {
	}

	public static int[] getSupportedFormats() {
		return new int[] { FORMAT_TONE };
	}

	public void init(byte[] data, int type) {
		tone = data;
	}

	public void play(int loop) {
		System.out.println("Sound: play the " + tone.length + "-byte tone");
	}

	public void stop() {
	}
}
