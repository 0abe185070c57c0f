/*
 * Runs a boot splash as a state machine: update drives time, advance does per-step work and
 * loading, and render draws and moves states on. State 1 fades in groups of rectangles and then
 * shows a first logo, state 2 holds for 20 steps, state 3 shows a second logo, state 4 starts a
 * thread that initialises the next screen, and state 5 waits for both a 1500 ms delay and that
 * thread. State 0 means done, which hasPendingTransition reports; init sets state 1 and the
 * rectangle data.
 */
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashScreen implements Screen, Runnable {

	private int state;
	private int frame;
	private Image logo1;
	private Image logo2;
	private boolean ready;
	private long elapsed;
	private long delay;
	private Screen nextScreen;
	
	private int[] frames1;
	private int[] frames2;
	private int[] frames3;
	private int[] frames4;
	

	public SplashScreen(Screen next) {
		nextScreen = next;
	}

	public Displayable getDisplayable() {
		return GameCanvas.getDisplayable();
	}

	
	public void update(long delta) {

		if (state == 5) {
			delay -= delta;
			// State 0 is reached only once the loader thread has cleared nextScreen and the delay
			// has run out.
			if (delay <= 0 && nextScreen == null)
				state = 0;
		}
		
		elapsed += delta;
		// delta is reused as a fixed 40 ms step, and leftover time is capped at 25 ms, so one
		// update advances at most once. Example: 30 ms stored plus 50 ms gives 80, one advance,
		// then 25 carried.
		delta = 40;
		if (elapsed >= delta) {
			elapsed = Math.min(elapsed - delta, 25);
			advance();
		}
	}
	
	
	public void advance() {

		// ready tells drawRegion that a frame should be rendered; only states 1 and 3 set it, and
		// render clears it.
		ready = false;
		
		switch (state) {
			case 1:
				// The first logo is loaded from frame 50 on, the step where render draws it; a
				// load failure leaves it null and render skips it.
				if (frame >= 50 && logo1 == null) {
					try {
						logo1 = Image.createImage("/Splash1.png");
					} catch (Exception e) {
					}
				}
				ready = true;
				break;
				
			case 2:
				if (frame++ >= 20) {
					frame = 40;
					state = 3;
				}
				break;
				
			case 3:
				if (logo2 == null) {
					try {
						logo2 = Image.createImage("/Splash2.png");
					} catch (Exception e) {
					}
				}
				ready = true;
				break;
				
			case 4:
				if (nextScreen != null) {
					state = 5;
					// Next-screen initialisation runs on its own thread so the splash keeps
					// drawing; run() clears nextScreen when it finishes.
					new Thread(this).start();
				}
				break;
		}
		
	}


	public boolean drawRegion(Rect dirtyRect) {
		return ready;
	}


	public void render(Graphics g, boolean clearBackground) {
		
		ready = false;
		
		if (clearBackground) {
			// A full redraw in state 5 reloads the second logo instead of clearing, so case 5
			// below draws it again.
			if (state == 5 && logo2 == null) {
				try {
					logo2 = Image.createImage("/Splash2.png");
				} catch (Exception e) {
				}
			} else {
				g.setColor(0);
				g.fillRect(0, 0, 128, 128);
			}
		}
		
		switch (state) {
			case 1:
				// Frame 0 blacks the screen; frames 10-15, 20-25, 30-35 and 40-45 each fade in one
				// rectangle group over six steps.
				if (frame == 0) {
					g.setColor(0);
					g.fillRect(0, 0, 128, 128);
				}					
				
				else if (frame >= 10 && frame <= 15)
					drawLetters(g, frames1, 150, 152, 155, frame - 10, false);
					
				else if (frame >= 20 && frame <= 25)
					drawLetters(g, frames2, 56, 68, 146, frame - 20, true);
				
				else if (frame >= 30 && frame <= 35)
					drawLetters(g, frames3, 108, 110, 173, frame - 30, true);
				
				else if (frame >= 40 && frame <= 45)
					drawLetters(g, frames4, 168, 167, 208, frame - 40, true);
				
				// At frame 50 the first logo is drawn and dropped, and the machine moves to state
				// 2.
				if (frame++ >= 50) {
					if (logo1 != null)
						g.drawImage(logo1, 64, 108, Graphics.HCENTER | Graphics.TOP);
					state = 2;
					logo1 = null;
					frame = 0;
				}
				break;
				
			case 2:
				// handled in advance
				break;
				
			case 3:
				if (logo2 != null) {
					g.drawImage(logo2, 0, 0, Graphics.LEFT | Graphics.TOP);
					logo2 = null;
				}
				// The 1500 ms hold counted down in update starts when the second logo appears.
				delay = 1500;
				state = 4;
				break;
				
			case 5:
				if (logo2 != null) {
					g.drawImage(logo2, 0, 0, Graphics.LEFT | Graphics.TOP);
					logo2 = null;
				}
		}
	}

	
	private void drawLetters(Graphics g, int[] letters, int r0, int g0, int b0, int shade, boolean white) {
		// Each channel runs from black at shade 0 to the given value at shade 5. Example: r0 150
		// with shade 3 gives -300/5 + 150 = 90.
		int r =  ((5 - shade) * (0 - r0) / 5 + r0) & 0xFF;
		int gg = ((5 - shade) * (0 - g0) / 5 + g0) & 0xFF;
		int b =  ((5 - shade) * (0 - b0) / 5 + b0) & 0xFF;
		g.setColor(r << 16 | gg << 8 | b);

		// The flag shifts the origin 40 right and 35 up. Each entry packs x offset, y offset,
		// width and height into its bytes, lowest byte first.
		int x0 = 7 + (white ? 40 : 0);
		int y0 = 60 + (white ? -35 : 0);
		for (int i = 0; i < letters.length; i++) {
			int data = letters[i];
			int x = x0 + (data & 0xFF);
			int y = y0 + ((data & 0xFF00) >> 8);
			int w = (data & 0xFF0000) >> 16;
			int h = (data & 0xFF000000) >> 24;
			g.fillRect(x, y, w, h);
		}
	}


	public void hide() {
		
		logo1 = null;
		logo2 = null;
		
		frames1 = null;
		frames2 = null;
		frames3 = null;
		frames4 = null;
	}

	public boolean hasPendingTransition() {
		return state == 0;
	}

	
	public void keyPressed(int keyCode, int action) {
		// A key in the first two states skips to the second logo, and in state 5 ends the hold so
		// only the loader thread is awaited.
		if (state == 1 || state == 2) {
			frame = 0;
			state = 3;
		} else if (state == 5) {
			delay = 0;
		}
	}

	public void init() {
		
		state = 1;
		frame = 0;
		
		frames1 = new int[] {
			34344193,
			16845835, 235077643, 218300944, 33751313, 34406418, 33751325,
			34277139, 218300958, 235077923, 16973860, 16908582, 50528806, 50529575,
			33753128, 50661929, 33754410, 33753132, 50529581, 50528814, 16908591,
			16973872, 235077937, 251854902, 34144313, 33751360, 33751617, 34278713,
			16845889, 184746818, 218300999, 33751368, 34406473, 33751380, 218301013,
			34277194, 34668634, 218301025, 17039469, 17040749, 67174764, 67174769,
			67174766, 16843119, 16843631, 16843376, 16843888, 17109574, 33624902,
			33624904, 33624906, 16847692, 17044045, 17044557, 16847697, 83955795,
			17044052, 17044564, 16847704, 16846938, 50401882, 83955804, 16847965,
			33624672, 16979041, 16847459, 50467169
		};

		frames2 = new int[] {
			33627140, 100735493, 134682886, 16914440, 100735501, 33627150, 17113351
		};
		
		frames3 = new int[] {
			100732929, 134287106, 151588355, 17239300, 16976902, 134287116, 100732941, 17045251, 16848900, 16848651
		};

		frames4 = new int[] {
			67176197, 83952902, 100729863, 117506824, 151061001, 167837962, 184680715, 218169357, 234946574, 268501007, 285344016, 251789842, 218170132, 184615957, 117507606
		};
		
	}

	public void run() {
		try {
			// Failures in the next screen's init are ignored; nextScreen is cleared in every case,
			// and that is the completion signal update polls.
			nextScreen.init();
		} catch (Exception e) {
		}
		nextScreen = null;
	}

}
