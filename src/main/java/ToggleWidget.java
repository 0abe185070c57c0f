/*
 * Shows one of three states as a sprite frame, with slots mapping each state to a frame and -1
 * disabling the widget. It overlays a translucent blue tint in state 0 and a double white border
 * in state 2.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ToggleWidget extends AnimatedSprite
{
  // Items
  public int slots[] = new int[3];
  public int state = 0;

  public ToggleWidget()
  {
    slots[2] = slots[1] = slots[0] = 0;
    visible = false;
    enabled = false;
  }

  public ToggleWidget(Image sprite, int columns, int rows, int state0, int state1, int state2)
  {
    super(sprite, columns, rows);
    slots[2] = state2;
    slots[1] = state1;
    slots[0] = state0;
    visible = false;
    enabled = false;
  }

  public void setState(int newState)
  {
    // state starts at 0, so setState(0) before any other call returns here without applying
    // slots[0]. newState must be 0 to 2.
    if (state == newState) { return; }
    int fcode = slots[newState];
    if (fcode == -1) { setEnabled(false); }
    else
    {
      setFrame(fcode);
      if (!isEnabled()) { setEnabled(true); }
    }
    state = newState;
    markDirty();
  }

  public int getState() { return state; }
  public boolean isOn() { return (state != 0); }
  public void setOn(boolean on) { setState((on) ? 1 : 0); }

  public void paintFrame(Graphics g)
  {
    if (state == 0)
    {
        g.setColor(0x00B9FF);
        GameCanvas.fillTranslucentRect(g, x, y, width, height);
    }
    else if (state == 2)
    {
        g.setColor(0xffffff);
        g.drawRect(x, y, width - 1, height - 1);
        g.drawRect(x + 1, y + 1, width - 3, height - 3);
    }
  }
}
