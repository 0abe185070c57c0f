/*
 * Contract for one game state that GameMidlet drives: init on entry, then keys, update and
 * drawing, and hide before leaving.
 */
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public interface Screen {

	Displayable getDisplayable();

	void init() throws Exception;

	void hide();

	void keyPressed(int keyCode, int keyAction);

	void update(long deltaTime);

	boolean drawRegion(Rect dirtyRect);

	void render(Graphics g, boolean repaint);

	boolean hasPendingTransition();
}
