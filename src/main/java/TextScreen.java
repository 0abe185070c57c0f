/*
 * Shows a titled page of text on a 128 by 128 layout, wrapped to 121 pixels. The up and down keys
 * scroll it two lines at a time. init wraps the text and loads the soft-key sprite. render
 * repaints everything whenever dirty is set, and key code -6 sets the flag that
 * hasPendingTransition reports.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TextScreen implements Screen
{
  // Settings
  private String title;
  public String text;

  // Items
  private static final Font   font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  private String[] lines;
  private AnimatedSprite scrollBar;
  private boolean finished, dirty;
  private int scrollTop;

  public TextScreen(String screenTitle, String pageText)
  {
    title = screenTitle;
    text = pageText;
  }

  public Displayable getDisplayable() { return GameCanvas.getDisplayable(); }

  public void init()
  {
    finished = false;
    dirty = true;
    lines = wrapText(text, font, 121);
    try {
        // The sheet is cut into six frames in one column, and only frame 0 is shown here.
        scrollBar = new AnimatedSprite(Image.createImage("/Soft.png"), 1, 6);
        scrollBar.setFrame(0);
        scrollBar.setPosition(2, 121);
        scrollBar.setEnabled(true);
    } catch (Exception e) {
        scrollBar = null;
    }
  }

  public void hide()
  {
    lines = null;
    scrollBar = null;
  }

  public void keyPressed(int keyCode, int gameAction)
  {
    if (keyCode == -6) { finished = true; }
    else if (gameAction == Canvas.UP)
    {
      scrollTop = Math.max(0, scrollTop - 2);
      dirty = true;
    }
    else if (gameAction == Canvas.DOWN)
    {
      // Limits scrolling to an even offset, never below 0. For example, 13 lines gives a maximum of
      // ((13-8)/2+1)*2 = 6.
      scrollTop = Math.max(0, Math.min(((lines.length - 8) / 2 + 1) * 2, scrollTop + 2));
      dirty = true;
    }
  }

  public void update(long deltaMs)
  {
  }

  public boolean drawRegion(Rect dirtyRect)
  {
    // The region is ignored; any change repaints the whole screen.
    return dirty;
  }

  public void render(Graphics g, boolean everything)
  {
      g.setFont (font);
      int voffset = 24;

      g.setColor(0xFFFFFF);
      g.fillRect(0, voffset -1, 128, 128 - voffset + 1);

      g.setColor (0x0000D0);
      g.fillRect (0, 0, 128, voffset - 1);

      g.setColor (0xFFFFFF);
      g.drawString(title, 2, voffset * 3 / 5, Graphics.LEFT | Graphics.BOTTOM);

      scrollBar.paint(g);

      int y = voffset;
      int start = scrollTop;
      // Nine lines starting at scrollTop are drawn at 11-pixel spacing below the title bar.
      int last = Math.min(lines.length - 1, scrollTop + 8);

      for (int i = start; i <= last; i++)
      {
          boolean heading = false;
          String line = lines[i];
          // A line at the start of the text or after a blank line, with no lowercase letters, is
          // drawn as a heading in the title color.
          if (i == 0 || lines[i - 1].length() == 0)
          {
              heading = true;
              for (int j = 0; j < line.length(); j++)
              {
                  if (Character.isLowerCase(line.charAt(j)))
                  {
                      heading = false;
                      break;
                  }
              }
          }
          if (heading)
          {
              g.setColor(0x0000D0);
          }
          else
          {
              g.setColor(0x000000);
          }
          g.drawString(line, 2, y, Graphics.LEFT | Graphics.TOP);
          y += 11;
      }

      if (lines.length > 8)
      {
          g.setColor(0x000000);

          int barTop = 24;
          int barX = 127;
          int barHeight = 128 - barTop - 7 - 1;
          // Slider size and position come from the page count. With 13 lines, pageCount is 4 and
          // the usable height is 96 - 8 = 88, so the slider is 22 pixels tall. At scrollTop 6 it
          // sits 88 * 3 / 4 = 66 pixels down.
          int pageCount = (lines.length - 8) / 2 + 2;
          int intervalHeight = (barHeight - 8) / pageCount;
          int offsetPos = (barHeight - 8) * (scrollTop / 2) / pageCount;
          // Top arrow
          g.drawLine(barX - 3, barTop    , barX - 3, barTop);
          g.drawLine(barX - 4, barTop + 1, barX - 2, barTop + 1);
          g.drawLine(barX - 5, barTop + 2, barX - 1, barTop + 2);
          // Bottom arrow
          g.drawLine(barX - 3, barTop + barHeight - 1, barX - 3, barTop + barHeight - 1);
          g.drawLine(barX - 4, barTop + barHeight - 2, barX - 2, barTop + barHeight - 2);
          g.drawLine(barX - 5, barTop + barHeight - 3, barX - 1, barTop + barHeight - 3);
          // Slider
          g.fillRect(barX - 5, barTop + 4 + offsetPos, 5, intervalHeight);
      }

    dirty = false;
  }

  public boolean hasPendingTransition() { return finished; }

  /**
   * Once a character pushes the width past maxlen, the line breaks after the last space or tab,
   * which stays at the end of the line. With no space, the overflowing character starts the next
   * line, unless it is the only one on its line. A newline always ends a line, and null text
   * returns null.
   */
  public static String[] wrapText(String text, Font font, int maxlen)
  {
    if (text == null) { return null; }
    Vector lines = new Vector();
    int lineStart = 0;
    int lastValid = -1;
    int width = 0;

    for (int i = 0; i < text.length(); i++)
    {
      char c = text.charAt(i);

      if (c == ' ' || c == '\t')
      {
        lastValid = i;
        width += font.charWidth(c);
      }
      else if (c == '\n')
      {
        lines.addElement(text.substring(lineStart, i));
        lineStart = i + 1;
        width = 0; lastValid = -1;
      }
      else
      {
        width += font.charWidth(c);
        
        if (width > maxlen)
        {
          if (lastValid != -1) { i = lastValid; }
          else { if (lineStart < i) { i--; } }
          lines.addElement(text.substring(lineStart, i + 1));
          lineStart = i + 1;
          width = 0; lastValid = -1;
        }
      }
    }
    // A trailing newline adds no empty last line.
    if (lineStart < text.length()) { lines.addElement(text.substring(lineStart)); }

    String[] returnLines = new String[lines.size()];
    lines.copyInto(returnLines);
    return returnLines;
  }
}
