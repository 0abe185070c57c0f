/*
 * Animates one cell of a sprite sheet, which can be an Image or a GlyphImage. The sheet is cut
 * into a grid of equal cells numbered row by row, and frame picks the cell to show. Each call to
 * consumePending with a tick counter steps the frame through firstFrame..lastFrame and moves x,y
 * toward targetX,targetY. paint clips to a single cell and draws the whole sheet offset so that
 * cell lands at x,y.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AnimatedSprite extends Widget
{
  // Settings
  public int   frameCount;
  public int   columns;
  public int   rows;
  public int   targetX;
  public int   targetY;
  public int   frame;
  public int   frameStep;
  public int   frameDelay;
  public int   pauseFrames;
  public int   repeatsLeft;
  public int   delayCounter;
  public int   firstFrame;
  public int   lastFrame;
  public boolean  looping = true;
  public boolean  pingPong = false;
  public int   slideSteps;

  // Items
  public boolean  moving = false;

  public AnimatedSprite()
  {
  }

  public AnimatedSprite(Image sprite, int xFrames, int yFrames)
  {
    setImage(sprite, xFrames, yFrames);
  }

  public AnimatedSprite(GlyphImage sprite, int xFrames, int yFrames)
  {
    setImage(sprite, xFrames, yFrames);
  }

  public Widget copy()
  {
    AnimatedSprite clone = new AnimatedSprite();
    copyTo(clone);
    return clone;
  }

  public void copyTo(AnimatedSprite object)
  {
    super.copyTo(object);
    object.rows = rows;
    object.columns = columns;
    object.slideSteps = slideSteps;
    object.targetX = targetX;
    object.targetY = targetY;
    object.frame = frame;
    object.frameDelay = frameDelay;
    object.frameStep = frameStep;
    object.frameCount = frameCount;
    object.firstFrame = firstFrame;
    object.lastFrame = lastFrame;
    object.delayCounter = delayCounter;
    object.looping = looping;
    object.moving = moving;
    object.pingPong = pingPong;
    object.pauseFrames = pauseFrames;
    object.repeatsLeft = repeatsLeft;
  }

  /**
   * Cell size is the sheet size divided by the grid, and counts of zero or less are treated as 1.
   * For example, a 64x96 image split 1 by 6 gives 64x16 cells, frameCount 6 and lastFrame 5.
   */
  public void setImage(Image sprite, int xFrames, int yFrames)
  {
    super.setImage(sprite);

    if (sprite == null)
    {
      width = 0; height = 0;
      return;
    }
    if (xFrames <= 0) { xFrames = 1; }
    if (yFrames <= 0) { yFrames = 1; }
    frameCount = xFrames * yFrames;
    lastFrame = frameCount - 1;
    width = sprite.getWidth() / xFrames;
    height = sprite.getHeight() / yFrames;
    rows = yFrames;
    columns = xFrames;
  }

  public void setImage(GlyphImage sprite, int xFrames, int yFrames)
  {
    super.setSprite(sprite);

    if (sprite == null)
    {
      width = 0; height = 0;
      return;
    }
    if (xFrames <= 0) { xFrames = 1; }
    if (yFrames <= 0) { yFrames = 1; }
    frameCount = xFrames * yFrames;
    lastFrame = frameCount - 1;
    width = sprite.width / xFrames;
    height = sprite.height / yFrames;
    rows = yFrames;
    columns = xFrames;
  }

  public boolean isMoving() { return moving; }
  public int getFrame() { return frame; }

  public void setFrame(int newFrame)
  {
    // Only the upper end is clamped; a negative frame is kept, and paint then draws nothing.
    if (newFrame >= (rows * columns)) { newFrame = (rows * columns) - 1; }
    if (frame != newFrame)
    {
      frame = newFrame;
      markDirty();
    }
  }

  public void setPosition(int newX, int newY)
  {
    super.setPosition(newX, newY);
    targetX = newX;
    targetY = newY;
  }

  /**
   * speed is the number of ticks the slide takes, and the last of them lands exactly on the
   * target.
   */
  public void slideTo(int newX, int newY, int speed)
  {
    moving = true;
    targetX = newX;
    targetY = newY;
    slideSteps = speed;
  }

  public boolean consumePending(int tick, Rect region)
  {
    boolean animating = false;
    boolean motion = false;
    boolean fstep = false;
    // The frame advances on ticks that are multiples of frameDelay plus delayCounter, or on every
    // tick when frameDelay is 0.
    if (frameStep != 0 && (frameDelay == 0 || tick % (frameDelay + delayCounter) == 0)) { fstep = true; }
    if (fstep || (x != targetX) || (y != targetY) || slideSteps > 0) { motion = true; }
    if (motion)
    {
      markDirty();
      if (fstep)
      {
        frame += frameStep;
        // Past lastFrame, ping-pong reverses the step, looping wraps, and otherwise the run stops
        // on the last frame by clearing frameStep. repeatsLeft counts passes, with 0 meaning no
        // limit: starting at 2, the first overflow wraps and sets it to 1, and the second stops.
        if (frame > lastFrame)
        {
          if (repeatsLeft == 1) { looping = false; }
          if (pingPong)
          {
            frame -= frameStep;
            frameStep = -frameStep;
          }
          else
          {
            if (looping)
            {
              if (pauseFrames == 0 || tick % pauseFrames == 0)
              {
                if (repeatsLeft > 0) { repeatsLeft--; }
                // Wraps by the range length: with firstFrame 2, lastFrame 5 and frame reaching 7,
                // the result is 2 + 5 % 4 = 3.
                frame = firstFrame + (frame - firstFrame) % (lastFrame - firstFrame + 1);
              }
              else
              {
                frame -= frameStep;
              }
            }
            else
            {
              frame -= frameStep;
              frameStep = 0;
            }
          }
        }
        // Mirror of the case above, for negative steps that run below firstFrame.
        if (frame < firstFrame)
        {
          if (repeatsLeft == 1) { looping = false; }
          if (pingPong)
          {
            frame -= frameStep;
            frameStep = -frameStep;
          }
          else
          {
            if (looping)
            {
              if (pauseFrames == 0 || tick % pauseFrames == 0)
              {
                if (repeatsLeft > 0) { repeatsLeft--; }
                frame += (lastFrame - firstFrame + 1);
              }
              else
              {
                frame -= frameStep;
              }
            }
            else
            {
              frame -= frameStep;
              frameStep = 0;
            }
          }
        }
        setFrame(frame);
      }
    }
    // Only a finite run that is still stepping counts as animating; endless loops and ping-pong do
    // not.
    if ((looping == false) || (repeatsLeft > 0)) { if (frameStep != 0 && pingPong == false) { animating = true; } }
    if (motion)
    {
      // Each step covers an equal share of the remaining distance, and the last step snaps to the
      // target. From x 0 to 10 in 3 steps gives 3, 6, then 10.
      if (slideSteps == 1) { x = targetX; y = targetY; slideSteps = 0; }
      else if (slideSteps > 0)
      {
        int xInc = (targetX - x) / slideSteps;
        int yInc = (targetY - y) / slideSteps;
        x += xInc;
        y += yInc;
        slideSteps--;
        animating = true;
      }
      markDirty();
    }
    boolean result = super.consumePending(tick, region);

    if (animating == false)
    {
      if (moving) { moving = false; }
    }
    return result;
  }

  public void paint(Graphics g)

  {
    if (image == null && sprite == null) { return; } if (!visible) { return; }
    if (frame < 0) { return; }
    // Row-major cell lookup: with 4 columns, frame 6 is column 2 of row 1.
    int frx = frame % columns;
    int fry = frame / columns;
    int px = frx * width;
    int py = fry * height;
        
    int cx = g.getClipX();
    int cy = g.getClipY();
    int cw = g.getClipWidth();
    int ch = g.getClipHeight();

    g.clipRect(x, y, width, height);
    if (clip != null) { g.clipRect(clip.x, clip.y, clip.width, clip.height); }
    if (image != null) { g.drawImage(image, x - px, y - py, Graphics.LEFT | Graphics.TOP); }
    else { sprite.draw(g, x - px, y - py); }
    paintFrame(g);
    g.setClip(cx, cy, cw, ch);
  }

  public void paintFrame(Graphics g)
  {
  }
}
