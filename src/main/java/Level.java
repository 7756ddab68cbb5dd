import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;

/**
 * The stage's map, the camera and the shake. The map resource /map/<stage>.txt has a first line
 * "width height margin bottom", then one entity a line: "name x y facing param".
 */
public final class Level {
  /** One entity of the map. facing 8 is unflipped. */
  public static final class Entity {
    public String name;
    public int x;
    public int y;
    public int facing;
    public byte param;
  }

  public static Entity[] entities = new Entity[0];
  public static int cameraX;
  public static int cameraY;
  public static int cameraWidth = GameState.screenWidth;
  public static int cameraHeight = GameState.screenHeight;
  private static int levelWidth = GameState.screenWidth;
  private static int levelHeight = GameState.screenHeight;
  /** The drawing offset of the shake. */
  static int shakeX;
  static int shakeY;
  private int shakeAmountX;
  private int shakeAmountY;
  /** The level's width, its side margin and the lowest y. */
  public int width;
  public int margin;
  public int bottom;
  private int anchorX;
  private int anchorY;
  private int slackX;
  private int slackY;

  public Level(int stage, StageScreen screen) {
    String[] lines = GameUtil.splitLines(readMap(stage), '\n');
    int[] size = numbers(lines[0], 0, 4);
    width = levelWidth = size[0];
    levelHeight = size[1];
    margin = size[2];
    bottom = size[3];
    cameraX = 0;
    cameraY = 0;
    shakeX = 0;
    shakeY = 0;
    entities = new Entity[0];
    for (int i = 1; i < lines.length; i++) {
      String line = lines[i].trim();
      if (line.length() == 0) continue;
      int space = line.indexOf(' ');
      int[] values = numbers(line, space + 1, 4);
      Entity entity = new Entity();
      entity.name = line.substring(0, space);
      entity.x = values[0];
      entity.y = values[1];
      entity.facing = values[2];
      entity.param = (byte) values[3];
      entities = resizeEntities(entities, entities.length, 1);
      entities[entities.length - 1] = entity;
    }
  }

  private static byte[] readMap(int stage) {
    String name = "/map/" + stage + ".txt";
    try {
      InputStream in = Level.class.getResourceAsStream(name);
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      int b;
      while ((b = in.read()) >= 0) {
        bytes.write(b);
      }
      in.close();
      return bytes.toByteArray();
    } catch (Exception e) {
      throw new RuntimeException("no map " + name);
    }
  }

  // count numbers separated by spaces, from index start of line
  private static int[] numbers(String line, int start, int count) {
    int[] values = new int[count];
    for (int i = 0; i < count; i++) {
      int end = line.indexOf(' ', start);
      values[i] = Integer.parseInt(line.substring(start, end < 0 ? line.length() : end).trim());
      start = end + 1;
    }
    return values;
  }

  // Inserts (delta > 0) or removes (delta < 0) slots at the given index
  public static Entity[] resizeEntities(Entity[] source, int index, int delta) {
    int length = source.length;
    Entity[] result = new Entity[length + delta];
    System.arraycopy(source, 0, result, 0, index);
    if (delta > 0) {
      System.arraycopy(source, index, result, index + delta, length - index);
    } else {
      System.arraycopy(source, index - delta, result, index, length + delta - index);
    }
    return result;
  }

  // Keeps the camera inside the level
  public static void clampCamera() {
    cameraX = Math.max(0, Math.min(cameraX, levelWidth - cameraWidth));
    cameraY = Math.max(0, Math.min(cameraY, levelHeight - cameraHeight));
  }

  // Where the followed point sits on screen, and how far it may stray before the camera moves
  public void setView(int anchorX, int anchorY, int slackX, int slackY) {
    this.anchorX = anchorX;
    this.anchorY = anchorY;
    this.slackX = slackX;
    this.slackY = slackY;
  }

  // The camera moves that percent of the stray beyond the slack
  public void followTarget(int x, int y, int percentX, int percentY) {
    cameraX += beyondSlack(x - anchorX - cameraX, slackX) * percentX / 100;
    cameraY += beyondSlack(y - anchorY - cameraY, slackY) * percentY / 100;
    clampCamera();
  }

  private static int beyondSlack(int stray, int slack) {
    if (stray > slack) return stray - slack;
    if (stray < -slack) return stray + slack;
    return 0;
  }

  public void placeActor(Actor actor) {
    actor.applyVelocity();
  }

  // The drawing offset swings by the amount on the chosen axes, one less each tick
  public void shake(boolean alongX, boolean alongY, int amountX, int amountY) {
    if (alongX) shakeAmountX = amountX;
    if (alongY) shakeAmountY = amountY;
  }

  public void updateShake() {
    shakeX = shakeAmountX % 2 == 0 ? shakeAmountX : -shakeAmountX;
    shakeY = shakeAmountY % 2 == 0 ? shakeAmountY : -shakeAmountY;
    if (shakeAmountX > 0) shakeAmountX--;
    if (shakeAmountY > 0) shakeAmountY--;
  }

  // Placeholder art: the sky, the floor band from y 15 to the bottom, a mark every 64 px of x
  public void drawBackground(Graphics graphics) {
    graphics.setColor(0x203050);
    graphics.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
    graphics.setColor(0x505030);
    graphics.fillRect(0, 15 - cameraY + shakeY, GameState.screenWidth, bottom - 15);
    graphics.setColor(0x808060);
    for (int x = -(cameraX % 64); x < GameState.screenWidth; x += 64) {
      graphics.drawLine(x + shakeX, bottom - cameraY + shakeY, x + shakeX, bottom - cameraY + shakeY + 8);
    }
  }

  // Every actor of ActorGroups, by depth and then by y
  public void drawForeground(Graphics graphics) {
    Actor[] all = new Actor[0];
    for (int i = 0; i < ActorGroups.lists.length; i++) {
      Actor[] list = ActorGroups.lists[i];
      Actor[] grown = new Actor[all.length + list.length];
      System.arraycopy(all, 0, grown, 0, all.length);
      System.arraycopy(list, 0, grown, all.length, list.length);
      all = grown;
    }
    for (int i = 1; i < all.length; i++) {
      Actor actor = all[i];
      int j = i - 1;
      while (j >= 0 && (all[j].depth > actor.depth || all[j].depth == actor.depth && all[j].y > actor.y)) {
        all[j + 1] = all[j];
        j--;
      }
      all[j + 1] = actor;
    }
    for (int i = 0; i < all.length; i++) {
      all[i].draw(graphics);
    }
  }
}
