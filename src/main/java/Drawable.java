/*
 * A drawing contract: implementers paint themselves onto the given MIDP graphics.
 */
import javax.microedition.lcdui.Graphics;

public interface Drawable {
  void draw(Graphics graphics);
}
