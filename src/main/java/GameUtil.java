import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Paks, text, drawing, random numbers, the input history, the tick counters and SMS. A pak is
 * big-endian: a short count n, n int lengths, then the entries' bytes in order.
 */
public final class GameUtil {
  private static final byte[][][] paks = new byte[10][][];
  private static int pakSlot;
  private static final Random random = new Random();
  private static final int[] history = new int[8];
  private static int historyLength;
  private static int lastCode;
  private static int idleTicks;
  public static int frameCounter;
  private static int specialTicks;
  private static int[] specialArea;
  private static int[] specialColors;

  public static void selectPak(int slot) {
    pakSlot = slot;
  }

  public static void loadPak(String name) {
    paks[pakSlot] = readPak(name);
  }

  public static Image loadImage(int i) {
    byte[] entry = paks[pakSlot][i];
    return Image.createImage(entry, 0, entry.length);
  }

  public static void releasePak() {
    paks[pakSlot] = null;
  }

  public static void releaseAll() {
    for (int i = 0; i < paks.length; i++) {
      paks[i] = null;
    }
    System.gc();
  }

  public static byte[] loadPakEntry(String name, int i) {
    return readPak(name)[i];
  }

  private static byte[][] readPak(String name) {
    InputStream in = GameUtil.class.getResourceAsStream(name);
    if (in == null) throw new RuntimeException("no resource " + name);
    try {
      DataInputStream data = new DataInputStream(in);
      byte[][] entries = new byte[data.readShort()][];
      for (int i = 0; i < entries.length; i++) {
        entries[i] = new byte[data.readInt()];
      }
      for (int i = 0; i < entries.length; i++) {
        data.readFully(entries[i]);
      }
      data.close();
      return entries;
    } catch (IOException e) {
      throw new RuntimeException(name + ": " + e);
    }
  }

  public static String toText(byte[] bytes) {
    try {
      return new String(bytes, "UTF-8");
    } catch (IOException e) {
      return new String(bytes);
    }
  }

  public static String[] splitLines(byte[] bytes, char separator) {
    return split(toText(bytes), separator);
  }

  private static String[] split(String text, char separator) {
    Vector parts = new Vector();
    int start = 0;
    int end;
    while ((end = text.indexOf(separator, start)) >= 0) {
      parts.addElement(text.substring(start, end));
      start = end + 1;
    }
    parts.addElement(text.substring(start));
    String[] result = new String[parts.size()];
    parts.copyInto(result);
    return result;
  }

  public static boolean hasBit(int value, int bit) {
    return (value & bit) != 0;
  }

  // Both ends included, in either order
  public static int randomRange(int a, int b) {
    int min = Math.min(a, b);
    return min + random.nextInt(Math.abs(a - b) + 1);
  }

  /**
   * Records a new press of code (0 none, 1 up, 2 down, 3 forward, 4 back, 5 fire). After more than
   * maxIdle calls in a row with no key the history is emptied.
   */
  public static void recordKey(int code, int maxIdle) {
    if (code == 0) {
      if (++idleTicks > maxIdle) historyLength = 0;
    } else {
      idleTicks = 0;
      if (code != lastCode) {
        if (historyLength == history.length) {
          System.arraycopy(history, 1, history, 0, --historyLength);
        }
        history[historyLength++] = code;
      }
    }
    lastCode = code;
  }

  // True when the input history ends with combo
  public static boolean comboEntered(byte[] combo) {
    if (historyLength < combo.length) return false;
    for (int i = 0; i < combo.length; i++) {
      if (history[historyLength - combo.length + i] != combo[i]) return false;
    }
    return true;
  }

  public static void updateFrames() {
    frameCounter++;
  }

  public static void updateTimers() {
    if (specialTicks > 0) specialTicks--;
  }

  public static void clearLines() {
    GameState.lines.removeAllElements();
  }

  // x of a w px wide thing placed in the width px from x by the MIDP anchor
  static int alignX(int x, int width, int w, int anchor) {
    if ((anchor & Graphics.RIGHT) != 0) return x + width - w;
    if ((anchor & Graphics.HCENTER) != 0) return x + (width - w) / 2;
    return x;
  }

  static int alignY(int y, int height, int h, int anchor) {
    if ((anchor & Graphics.BOTTOM) != 0) return y + height - h;
    if ((anchor & Graphics.VCENTER) != 0) return y + (height - h) / 2;
    return y;
  }

  // Translucent fill: argb's alpha blends it over what is drawn
  public static void fillRect(Graphics graphics, int x, int y, int w, int h, int argb) {
    if (w <= 0 || h <= 0) return;
    int[] row = new int[w];
    for (int i = 0; i < w; i++) {
      row[i] = argb;
    }
    for (int i = 0; i < h; i++) {
      graphics.drawRGB(row, 0, w, x, y + i, w, 1, true);
    }
  }

  public static void drawFrame(Graphics graphics, int x, int y, int w, int h, int thickness, int color) {
    graphics.setColor(color);
    for (int i = 0; i < thickness; i++) {
      graphics.drawRect(x + i, y + i, w - 1 - 2 * i, h - 1 - 2 * i);
    }
  }

  /**
   * The text split at '\n', each line wrapped at wrapWidth px (0 = no wrapping), as far as whole
   * characters fit.
   */
  static String[] wrap(String text, Font font, int wrapWidth) {
    String[] lines = split(text, '\n');
    if (wrapWidth <= 0) return lines;
    Vector wrapped = new Vector();
    for (int i = 0; i < lines.length; i++) {
      String line = lines[i];
      int start = 0;
      int width = 0;
      for (int j = 0; j < line.length(); j++) {
        int charWidth = font.charWidth(line.charAt(j));
        if (width + charWidth > wrapWidth && j > start) {
          wrapped.addElement(line.substring(start, j));
          start = j;
          width = 0;
        }
        width += charWidth;
      }
      wrapped.addElement(line.substring(start));
    }
    String[] result = new String[wrapped.size()];
    wrapped.copyInto(result);
    return result;
  }

  /**
   * Draws the wrapped lines as one block placed in the rectangle by the anchor (3 centres it),
   * each run first 1 px around in outlineColor.
   */
  public static void drawText(Graphics graphics, String text, int color, int outlineColor, int x, int y, int w, int h,
      int wrapWidth, int anchor) {
    Font font = Font.getDefaultFont();
    graphics.setFont(font);
    String[] lines = wrap(text, font, wrapWidth);
    int lineY = alignY(y, h, lines.length * font.getHeight(), anchor);
    for (int i = 0; i < lines.length; i++) {
      int lineX = alignX(x, w, font.stringWidth(lines[i]), anchor);
      graphics.setColor(outlineColor);
      for (int dx = -1; dx <= 1; dx++) {
        for (int dy = -1; dy <= 1; dy++) {
          if (dx != 0 || dy != 0) graphics.drawString(lines[i], lineX + dx, lineY + dy, Graphics.TOP | Graphics.LEFT);
        }
      }
      graphics.setColor(color);
      graphics.drawString(lines[i], lineX, lineY, Graphics.TOP | Graphics.LEFT);
      lineY += font.getHeight();
    }
  }

  // The image's top-left w x h at (x, y); w is clamped to the image
  public static void drawClipped(Graphics graphics, Image image, int x, int y, int w, int h, int transform) {
    w = Math.min(w, image.getWidth());
    h = Math.min(h, image.getHeight());
    if (w <= 0 || h <= 0) return;
    graphics.drawRegion(image, 0, 0, w, h, transform, x, y, Graphics.TOP | Graphics.LEFT);
  }

  // For ticks ticks the rectangle is washed in colors[0] and colors[1] by turns
  public static void drawSpecial(int ticks, int x, int y, int w, int h, int[] colors) {
    specialTicks = ticks;
    specialArea = new int[] {x, y, w, h};
    specialColors = colors;
  }

  // The canvas draws the special effect over the screen
  static void drawEffect(Graphics graphics) {
    if (specialTicks > 0) {
      fillRect(graphics, specialArea[0], specialArea[1], specialArea[2], specialArea[3], specialColors[specialTicks % 2]);
    }
  }

  // 1 when the message was sent, 0 when anything failed or was refused
  public static int sendSms(String command, String number) {
    MessageConnection connection = null;
    try {
      connection = (MessageConnection) Connector.open("sms://" + number);
      TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
      message.setPayloadText(command);
      connection.send(message);
      return 1;
    } catch (Exception e) {
      e.printStackTrace();
      return 0;
    } finally {
      if (connection != null) {
        try {
          connection.close();
        } catch (IOException e) {}
      }
    }
  }
}
