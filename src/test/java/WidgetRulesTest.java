/*
 * Unit checks of small widget rules: NumberText's time mode, TextScreen's wrapping and scrolling,
 * AnimatedSprite.copy and Rect. They run after MicroEmulator starts, so Font and Image calls have
 * a device.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** NumberText's time mode, TextScreen's wrapping and scrolling, AnimatedSprite.copy and Rect. */
public class WidgetRulesTest {

	@BeforeClass
	public static void phone() throws Exception {
		Phone.running();
	}

	@Test
	public void timeModeStoresSecondsAsHoursMinutesSeconds() {
		// Mode 3 keeps seconds as hours, minutes and seconds in decimal digits. For example, 3725
		// s is 1 h 2 min 5 s, held as 10205, and getValue turns it back.
		NumberText clock = new NumberText(3);
		clock.setValue(3725);
		assertEquals(10205, Phone.get(clock, "value"));
		assertEquals(3725, clock.getValue());
		clock.setValue(59);
		assertEquals(59, clock.getValue());
	}

	@Test
	public void wrapTextBreaksAtSpacesNewlinesAndInsideLongWords() {
		Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		// A line keeps the space it breaks at, a blank line stays as an empty string, and a word
		// wider than the width is cut at four letters.
		assertEquals(Arrays.asList("one two three ", "four"),
				Arrays.asList(TextScreen.wrapText("one two three four", font, font.stringWidth("one two three"))));
		assertEquals(Arrays.asList("ab", "", "cd"), Arrays.asList(TextScreen.wrapText("ab\n\ncd", font, 121)));
		assertEquals(Arrays.asList("aaaa", "aaaa", "aa"),
				Arrays.asList(TextScreen.wrapText("aaaaaaaaaa", font, font.charWidth('a') * 4)));
	}

	@Test
	public void pageOfFewLinesDoesNotScroll() {
		// Four lines fit on one page, so DOWN leaves scrollTop at 0. The render must still run
		// without error.
		TextScreen page = new TextScreen("Help", "one\ntwo\nthree\nfour");
		page.init();
		page.keyPressed(0, Canvas.DOWN);
		assertEquals(0, Phone.get(page, "scrollTop"));
		page.render(Image.createImage(128, 128).getGraphics(), true);
	}

	@Test
	public void copyAnimatesLikeTheOriginal() {
		// Three frames with ping-pong: four ticks include a bounce, so the copy matches only if it
		// carries frameStep and pingPong too.
		AnimatedSprite sprite = new AnimatedSprite(Image.createImage(3, 1), 3, 1);
		sprite.frameStep = 1;
		sprite.pingPong = true;
		AnimatedSprite copy = (AnimatedSprite) sprite.copy();
		for (int tick = 1; tick <= 4; tick++) {
			sprite.consumePending(tick, new Rect(0, 0, 0, 0));
			copy.consumePending(tick, new Rect(0, 0, 0, 0));
			assertEquals(sprite.getFrame(), copy.getFrame());
		}
	}

	@Test
	public void rectIntersectAndUnion() {
		Rect r = new Rect(0, 0, 10, 10);
		// Overlap of (0,0,10,10) with (5,5,10,10) is (5,5,5,5). A disjoint box leaves the zero
		// rect, and the union reaches right edge 25 and bottom 15.
		r.intersect(5, 5, 10, 10);
		assertEquals(new Rect(5, 5, 5, 5), r);
		r.intersect(20, 20, 5, 5);
		assertEquals(new Rect(0, 0, 0, 0), r);
		r = new Rect(0, 0, 10, 10);
		r.union(new Rect(20, 5, 5, 10));
		assertEquals(new Rect(0, 0, 25, 15), r);
	}
}
