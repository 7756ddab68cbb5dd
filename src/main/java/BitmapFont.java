import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * An on-screen button: its image, the key a tap on it presses, and its place, which
 * GameState.addButton sets.
 */
public final class BitmapFont {
  public static final int KEY_SOFT = 0;
  public static final int KEY_OK = Canvas.FIRE;
  public static final int KEY_A = Canvas.GAME_A;
  public static final int KEY_B = Canvas.GAME_B;
  public final int key;
  public final Image image;
  public int x;
  public int y;

  public BitmapFont(int key, Image image) {
    this.key = key;
    this.image = image;
  }
}
