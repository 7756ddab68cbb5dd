import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A box of text. Mode 0 shows the text at once, 1 types it one character per charDelay ms, 2
 * scrolls it up through the box 1 px a tick.
 */
public final class TextPanel {
  private final int mode;
  private final int width;
  private final int height;
  private int color;
  private int outlineColor;
  private final int indent;
  private final int lineGap;
  private final boolean skippable;
  private int wrapWidth;
  public int charDelay = 50;
  private String text = "";
  private int shown;
  private long typeStart;
  private int scroll;

  public TextPanel(int mode, int width, int height, int color, int outlineColor, int indent, int lineGap) {
    this(mode, width, height, color, outlineColor, indent, lineGap, false);
  }

  public TextPanel(int mode, int width, int height, int color, int outlineColor, int indent, int lineGap, boolean skippable) {
    this.mode = mode;
    this.width = width;
    this.height = height;
    this.color = color;
    this.outlineColor = outlineColor;
    this.indent = indent;
    this.lineGap = lineGap;
    this.skippable = skippable;
    this.wrapWidth = width - indent;
  }

  public void setText(String text) {
    this.text = text;
    shown = mode == 1 ? 0 : text.length();
    typeStart = System.currentTimeMillis();
    scroll = 0;
  }

  public void setColors(int color, int outlineColor, int wrapWidth) {
    this.color = color;
    this.outlineColor = outlineColor;
    this.wrapWidth = wrapWidth;
  }

  private String[] lines() {
    return GameUtil.wrap(text.substring(0, shown), Font.getDefaultFont(), wrapWidth);
  }

  private int textHeight() {
    return lines().length * (Font.getDefaultFont().getHeight() + lineGap);
  }

  /**
   * One tick on. True once the whole text is shown and a key is newly pressed, and in mode 2 also
   * once the text has scrolled out of the box.
   */
  public boolean finished() {
    if (shown < text.length()) {
      if (skippable && GameState.keyHeld(-1)) {
        shown = text.length();
      } else {
        shown = (int) Math.min(text.length(), (System.currentTimeMillis() - typeStart) / Math.max(1, charDelay));
      }
      return false;
    }
    if (mode != 2) return GameState.keyHeld(-1);
    int textHeight = textHeight();
    return ++scroll >= height + textHeight || GameState.keyHeld(-1) && scroll >= textHeight;
  }

  // The width x height box placed in the rectangle by the anchor
  public void draw(Graphics graphics, int x, int y, int w, int h, int anchor) {
    int boxX = GameUtil.alignX(x, w, width, anchor);
    int boxY = GameUtil.alignY(y, h, height, anchor);
    int lineY = boxY + (mode == 2 ? height - scroll : 0);
    String[] lines = lines();
    graphics.setClip(boxX, boxY, width, height);
    for (int i = 0; i < lines.length; i++) {
      GameUtil.drawText(graphics, lines[i], color, outlineColor, boxX + indent, lineY, width - indent, 0, 0, 20);
      lineY += Font.getDefaultFont().getHeight() + lineGap;
    }
    graphics.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
  }

  public void release() {
    text = "";
    shown = 0;
  }
}
