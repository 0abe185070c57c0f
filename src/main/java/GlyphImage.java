/*
 * Loads a 4-bit palettized picture from a resource and draws it through the com.nokia.mid.ui
 * DirectGraphics interface. The stream holds width and height as shorts, then a color count byte,
 * then that many 16-bit palette entries. The pixels follow two per byte, with each row padded to a
 * whole byte.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class GlyphImage
{
  /**
   * One row buffer is shared by all instances, so a visible row can be at most 128 pixels wide.
   */
  private static short[] buffer = new short[128];

  public short width;
  public short height;
  private short[] palette;
  private byte[] pixels;

  public GlyphImage(String filename) throws IOException
  {
    DataInputStream data = new DataInputStream(getClass().getResourceAsStream(filename));
    int colors;
    palette = new short[16];
   
    width = data.readShort();
    height = data.readShort();
    colors = data.read();
    for (int i = 0; i < colors; i++) {
      palette[i] = data.readShort();
    }
    pixels = new byte[((width+1)>>1)*height];
    data.readFully(pixels);
    data.close();
  }

  public void draw(Graphics g, int x, int y)
  {
    int cx = g.getClipX();
    int cy = g.getClipY();
    int cw = g.getClipWidth();
    int ch = g.getClipHeight();
    int sx = 0, sy = 0;
    int w = width, h = height;
    
    if (x < cx) { w -= cx - x; sx += cx - x; x = cx; }
    if (y < cy) { h -= cy - y; sy += cy - y; y = cy; }
    if (w > 0 && w > cx + cw - x) { w = cx + cw - x; }
    if (h > 0 && h > cy + ch - y) { h = cy + ch - y; }

    if (w <= 0 || h <= 0) { return; }
    
    int dw = (width+1)>>1;
    int index = (sx >> 1) + sy*dw;
       
    DirectGraphics direct = DirectUtils.getDirectGraphics(g); 
    
    for (int j = 0; j < h; j++) {
      int i = index;
      int n = 0;
      int e;
      // Two 4-bit pixels per byte, high nibble first
      if ((sx&1) == 1) {
          // An odd start column begins on a low nibble: sx 3 reads the low half of byte 1, and
          // whole byte pairs follow.
          buffer[n++] = palette[pixels[i++] & 0x0f];
          e = i + ((w-1)>>1);
      } else
          e = i + (w>>1);
      while (i < e) {
          int c = pixels[i++] & 0xff;
          buffer[n++] = palette[c >> 4];
          buffer[n++] = palette[c & 0x0f];
      }
      if (n < w) {
          buffer[n] = palette[(pixels[i] & 0xf0) >> 4];
      }

      direct.drawPixels(buffer, true, 0, w, x, y + j, w, 1, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
      index += dw; 
    }    
  }

}
