/*
 * setText sizes the label to its text, and paint draws either a prebuilt image or the text at the
 * spot getBounds gives. The one-pixel shadow offset is added to both the width and the height.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Single-line text widget, drawn in colorDark over a shadow or background fill in shadowColor.
 */
public class Label extends Widget
{  
  // Items
  public String text;
  public Font   font;
  public int    shadowColor, colorDark;
  public boolean   shadow;
  public boolean   background;
  private int   align;
  
  public Label(Font newFont, int newShadowColor, int newColorDark, boolean textShadow, boolean fillBackground)
  {
    font = newFont;
    shadowColor = newShadowColor;
    colorDark = newColorDark;
    shadow = textShadow;
    background = fillBackground;
    align = 0;
  }

  public void setText(String newText)
  {
    // The label is marked dirty both before and after the size changes, once with the old size and
    // once with the new.
    markDirty();
    text = newText;
    width = font.stringWidth(newText) + ((shadow) ? 1 : 0);
    height = font.getHeight() + ((shadow) ? 1 : 0);
    layout();
    markDirty();
  }

  public void layout()
  {
  }

  public void paint(Graphics g)
  {
    drawText(g, getBounds(), colorDark, shadowColor);
  }

  public void drawText(Graphics g, Rect dirtyRect, int colorDark, int colorLight)
  {
    if (!visible) { return; }
    if (text.length() == 0) { return; }
    int x = dirtyRect.x;
    int y = dirtyRect.y;

    if (image != null)
    {
      g.drawImage(image, x, y, Graphics.LEFT | Graphics.TOP);
    }
    else
    {
      g.setFont(font);
      // A shadow takes precedence over the background fill, so only one of the two is drawn.
      if (shadow)
      {
        g.setColor(colorLight);
        g.drawString(text, x + 1, y + 1, Graphics.LEFT | Graphics.TOP);
      }
      else if (background)
      {
        g.setColor(colorLight);
        g.fillRect(x, y, dirtyRect.width, dirtyRect.height);
      }
      g.setColor(colorDark);
      g.drawString(text, x, y, Graphics.LEFT | Graphics.TOP);
    }
  }

  public Rect getBounds()
  {
    // align 1 centers the text on x and align 2 ends it at x; any other value starts it at x.
    // Empty or null text gives a zero-sized box.
    if (text == null || text.length() == 0)
    {
      dirtyRect.setBounds(x, y, 0, 0);
    }
    else if (align == 1) { dirtyRect.setBounds(x - width / 2, y, width, height); }
    else if (align == 2) { dirtyRect.setBounds(x - width, y, width, height); }
    else { dirtyRect.setBounds(x, y, width, height); }
    return dirtyRect;
  }

  public void clearContent()
  {
    // Without an image, drawText falls back to drawing the text.
    image = null;
  }

}
