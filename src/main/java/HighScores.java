/*
 * Keeps an eight-entry table of initials and scores, sorted from highest to lowest. It draws
 * either the ranked list or a prompt for a new score's initials. A caller checks qualifies, calls
 * startEntry, edits the initials and cursor through the setters, then calls insertScore, which
 * stores the entry and returns to the table. The dirty and entryChanged flags let paint redraw
 * only the initials box when nothing else changed.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class HighScores extends Widget
{
  private int         state = 0;      // 0 = show table, 1 = entering initials
  private Font        font;
  private String[]    names = new String[8];
  private int[]       scores = new int[8];
  private int         count = 0;
  private int         newScore;
  private String      initials = "AAA";
  private int         cursor = 0;
  private boolean     dirty;
  private boolean     entryChanged;

  public HighScores(int w, int h)
  {
    width = w;
    height = h;
    font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    count = 8;
    for (int i = 0; i < count; i++) { names[i] = "AAA"; scores[i] = 0; }
  }

  /**
   * Reads the last used initials, then count name and score pairs, in the same order write
   * produces.
   */
  public void read(DataInputStream stream) throws Exception
  {
    initials = stream.readUTF();
    count = stream.readInt();
    for (int i = 0; i < count; i++)
    {
        names[i] = stream.readUTF();
        scores[i] = stream.readInt();
    }
  }

  public void write(DataOutputStream stream) throws Exception
  {
    stream.writeUTF(initials);
    stream.writeInt(count);
    for (int i = 0; i < count; i++)
    {
        stream.writeUTF(names[i]);
        stream.writeInt(scores[i]);
    }
  }

  public void startEntry(int score) { state = 1; newScore = score; cursor = 0; }
  public void cancelEntry() { state = 0; }

  public int getState() { return state; }
  public String getInitials() { return initials; }
  /**
   * Sets entryChanged so the next paint redraws only the entry box, not the whole panel.
   */
  public void setInitials(String text) { initials = text; addDirty(entryBox()); entryChanged = true; }
  public int getCursor() { return cursor; }
  public void setCursor(int pos)  { if (cursor != pos)    { cursor = pos; addDirty(entryBox()); entryChanged = true; } }
  public int getCount() { return count; }
  public void onChanged() { dirty = true; }

  public void markDirty() { super.markDirty(); if (enabled) { dirty = true; } }

  /**
   * A positive score qualifies if it beats any entry or the table has a free slot. With the
   * starting table of eight zeros, any positive score does.
   */
  public boolean qualifies(int score)
  {
    if (score <= 0) { return false; }
    for (int i = 0; i < count; i++) { if (score > scores[i]) { return true; } }
    if (count < 8) { return true; }
    return false;
  }

  public void reset()
  {
    markDirty();

    count = 8;
    for (int i = 0; i < count; i++)
    {
      names[i] = "AAA";
      scores[i] = 0;
    }
  }

  public void insertScore()
  {
    int insert = 0;
    // With a full table, a score below the last entry is not stored, and the entry state is left
    // as it is.
    if (count < 8) { count++; } else { if (newScore < scores[7]) { return; } }

    // Entries lower than the new score move down one place, and the bottom one drops off when the
    // table was full. Ties go after the older score: with 50 and 40 at the top, 45 lands at index
    // 1.
    for (int i = count - 1; i > 0; i--)
    {
      if (newScore <= scores[i - 1]) { insert = i; break; }
      scores[i] = scores[i - 1];
      names[i] = names[i - 1];
    }
    names[insert] = initials;
    scores[insert] = newScore;

    cancelEntry();
    markDirty();
  }

  private String formatScore(int score)
  {
    StringBuffer buffer = new StringBuffer();
    // Builds zero-padded groups of three digits from the right, so 1005 becomes 1,005 and 1234567
    // becomes 1,234,567.
    while (score >= 1000)
    {
      int remainder = score % 1000;
      score /= 1000;
      buffer.insert(0, remainder);
      if (remainder < 10) { buffer.insert(0, "00"); }
      else if (remainder < 100) { buffer.insert(0, "0"); }
      buffer.insert(0, ',');
    }
    buffer.insert(0, score);
    return buffer.toString();
  }

  private Rect entryBox()
  {
    int ysize = 15;
    int xpad = 4;

    // Covers the box drawn by drawInitialsBox plus its one-pixel border. The result is written
    // into the shared dirtyRect, so the returned object changes on the next call.
    dirtyRect.setBounds(x + xpad * 2 - 1, y + 70 - 1, width - xpad * 4 + 2, ysize + 2);

    return dirtyRect;
  }

  public void paint(Graphics g)
  {
    if (!visible) { return; }

    int xpad = 4;
    int ypad = 4;

    g.setFont(font);

    // Redraws just the initials box when only the initials or cursor changed since the last full
    // paint.
    if ((state == 1) && ((dirty == false) && (entryChanged == true)))
    {
      drawInitialsBox(g);
    }
    else  // Full render
    {
      g.setColor(0x0000ff);
      g.fillRect(x, y, width, height);
      g.setColor(0xffffcc);
      g.fillRect(x + xpad, y + ypad, width - xpad * 2, height - ypad * 2);

      if (state == 0)
      {
        drawTable(g);
      }
      else if (state == 1)
      {
        drawEntry(g);
      }
    }
    entryChanged = false;
    dirty = false;
  }

  private void drawTable(Graphics g)
  {
    int rank = 1;
    int linesize = 10;
    int lineat = 30;
    int lastScore = 0;

    g.setColor(0xFF0000);
    g.drawString("High Scores", x + width / 2, y + 15, Graphics.HCENTER | Graphics.TOP);
    g.setColor(0x000000);
    for (int i = 0; i < count; i++)
    {
      int score = scores[i];
      // Equal nonzero scores share a rank, so 50, 40, 40, 30 are ranked 1, 2, 2, 4.
      if (score != 0 && score == lastScore)
      {
      }
      else
      {
        rank = i + 1;
      }
      lastScore = score;

      g.drawString(rank + ". " + names[i], x + 8, y + lineat, Graphics.LEFT | Graphics.TOP);
      g.drawString(formatScore(score), x + width - 8, y + lineat, Graphics.RIGHT | Graphics.TOP);
      lineat += linesize;
    }
  }

  private void drawEntry(Graphics g)
  {
    g.setColor(0xFF0000);
    g.drawString("High Score!", x + width / 2, y + 15, Graphics.HCENTER | Graphics.TOP);
    g.setColor(0x0000ff);
    g.drawString(formatScore(newScore), x + width / 2, y + 30, Graphics.HCENTER | Graphics.TOP);
    g.setColor(0x000000);
    g.drawString("Enter your initials", x + width / 2, y + 45, Graphics.HCENTER | Graphics.TOP);
    g.setColor(0x000000);
    g.drawString("using arrow keys", x + width / 2, y + 55, Graphics.HCENTER | Graphics.TOP);

    drawInitialsBox(g);
  }

  private void drawInitialsBox(Graphics g)
  {
    int xpad = 4;
    int ysize = 15;
    int cursorthick = 1;

    g.setColor(0xffffff);
    g.fillRect(x + xpad * 2, y + 70, width - xpad * 4, ysize);
    g.setColor(0x505050);
    g.drawRect(x + xpad * 2 - cursorthick, y + 70 - cursorthick, width - xpad * 4 + cursorthick, ysize + cursorthick);
    // The initials are placed by the width of a fixed three-letter string rather than by their own
    // width.
    int xoffset = font.stringWidth("ABC");

    g.setColor(0x0000ff);
    g.drawString(initials, x + (width - xoffset) / 2, y + 81, Graphics.LEFT | Graphics.BOTTOM);
    int cursorOffset = font.substringWidth(initials, 0, cursor);
    // cursor must index a character of initials; the underline is that character's width.
    int cursorWidth = font.charWidth(initials.charAt(cursor));
    g.fillRect(x + (width - xoffset) / 2 + cursorOffset, y + 83, cursorWidth, cursorthick);
  }

}
