/*
 * Holds a growing list of images and draws one by index, either at its top-left or placed inside a
 * rectangle by an anchor.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageSet {
  public Image[] images = new Image[0];

  public void add(Image image) {
    // Each add copies into an array one longer, so indices keep insertion order.
    Image[] grown = new Image[images.length + 1];
    System.arraycopy(images, 0, grown, 0, images.length);
    grown[images.length] = image;
    images = grown;
  }

  public int width(int i) {
    return images[i].getWidth();
  }

  public int height(int i) {
    return images[i].getHeight();
  }

  public void draw(Graphics graphics, int i, int x, int y) {
    graphics.drawImage(images[i], x, y, Graphics.TOP | Graphics.LEFT);
  }

  // Places image i inside the rectangle by the MIDP anchor; transforms 4 to 7 swap its sides
  public void drawAligned(Graphics graphics, int i, int x, int y, int w, int h, int transform, int anchor) {
    Image image = images[i];
    // Example: a 20x10 image, transform 5, HCENTER in width 100 counts as 10 wide, so it lands at
    // x + 45.
    int imageWidth = transform >= 4 ? image.getHeight() : image.getWidth();
    int imageHeight = transform >= 4 ? image.getWidth() : image.getHeight();
    graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform,
        GameUtil.alignX(x, w, imageWidth, anchor), GameUtil.alignY(y, h, imageHeight, anchor), Graphics.TOP | Graphics.LEFT);
  }

  public void release() {
    // Later adds start again from index 0.
    images = new Image[0];
  }
}
