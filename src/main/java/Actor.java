import javax.microedition.lcdui.Graphics;

/**
 * One sprite. Its art is a blank placeholder: an outlined rectangle of its kind's size.
 */
public final class Actor {
  /**
   * Per kind: width, height, reach, then for each action its frame count and ticks per frame.
   * Scenery (11 to 24) has one still frame.
   */
  private static final int[][] kindTable = {
      {40, 60, 0, 4, 2, 4, 2}, null, null, null,
      // 4, the player: idle, walk, dash, hurt, knocked down, down, getting up, rising, dying, combo
      // 1 to 3, weapon cast, weapon hold
      {24, 48, 24, 4, 3, 4, 2, 4, 1, 3, 2, 4, 2, 3, 3, 3, 2, 4, 2, 6, 2, 4, 1, 4, 1, 10, 1, 4, 2, 2, 2},
      {12, 12, 0, 3, 1, 3, 1, 3, 1, 3, 1}, {16, 16, 0, 3, 1}, {4, 4, 0, 2, 1, 2, 1, 2, 1}, {30, 30, 0, 4, 1},
      // 9, the weapon effects, actions 0 to 22
      {24, 24, 0, 4, 1, 4, 1, 6, 2, 4, 1, 4, 2, 2, 1, 2, 1, 2, 1, 2, 1, 2, 1, 2, 1, 2, 1, 2, 1, 4, 2, 4, 1, 6, 2, 4, 1,
          4, 1, 4, 1, 4, 1, 4, 1, 4, 1, 4, 1},
      {8, 16, 0, 4, 1, 4, 1},
      {240, 100, 0, 1, 1}, {40, 30, 0, 1, 1}, {40, 90, 0, 1, 1}, {30, 30, 0, 1, 1}, {90, 80, 0, 1, 1}, {80, 20, 0, 1, 1},
      {100, 10, 0, 1, 1}, {240, 40, 0, 1, 1}, {20, 60, 0, 1, 1}, {10, 70, 0, 1, 1}, {30, 70, 0, 1, 1}, {40, 20, 0, 1, 1},
      {30, 20, 0, 1, 1}, {200, 120, 0, 1, 1},
      null,
      // 26 to 29, the enemies: idle, walk, staggered, knocked down, down, getting up, sliding, dying,
      // attack
      {24, 46, 24, 4, 3, 4, 2, 3, 2, 4, 2, 3, 2, 3, 3, 3, 2, 6, 2, 4, 2},
      {24, 46, 24, 4, 3, 4, 2, 3, 2, 4, 2, 3, 2, 3, 3, 3, 2, 6, 2, 4, 2},
      {28, 50, 26, 4, 3, 4, 2, 3, 2, 4, 2, 3, 2, 3, 3, 3, 2, 6, 2, 4, 2},
      {24, 46, 24, 4, 3, 4, 2, 3, 2, 4, 2, 3, 2, 3, 3, 3, 2, 6, 2, 4, 2},
      // 30, boss1: action 9 the slam
      {40, 64, 30, 4, 3, 4, 2, 3, 2, 4, 2, 3, 2, 3, 3, 3, 2, 6, 2, 4, 2, 7, 2},
      // 31, boss2: action 8 the strike, 9 the wind-up, 10 the charge, 11 the brake
      {44, 70, 30, 4, 3, 4, 2, 3, 2, 4, 2, 3, 2, 3, 3, 3, 2, 6, 2, 6, 2, 4, 2, 2, 1, 4, 2},
      // 32 the enemy shot, 33 the strike from above
      {12, 8, 0, 2, 2}, {40, 30, 0, 4, 2, 2, 2, 2, 1, 4, 2},
      // 34 and 35 the breakables, 36 the pickups
      {30, 30, 0, 1, 1, 4, 2}, {30, 40, 0, 1, 1, 4, 2},
      {14, 14, 0, 2, 4, 2, 4, 2, 4, 2, 4, 2, 4, 2, 4, 2, 4, 2, 4, 2, 4},
      // 37 the hands organ, 38 the fire organ
      {30, 30, 0, 4, 2}, {36, 40, 20, 2, 3, 2, 3, 3, 2, 4, 2, 2, 2, 2, 3, 3, 2, 4, 2, 2, 2, 4, 2}};
  public int kind;
  public int x;
  public int y;
  public int vx;
  public int vy;
  /** 0 faces right, 1 left. */
  public byte facing;
  public int action;
  public int frame;
  /** Ticks of the current action's frames, one entry a frame. */
  public int[] frames;
  /** Ticks this frame has been shown, 0 on its first. */
  public int frameTick;
  public int mode;
  public int timer;
  public int[] stats;
  public byte[] counters;
  public short[] points;
  public boolean visible;
  public int depth;

  public static Actor create(int kind, int x, int y, int layer) {
    Actor actor = new Actor();
    actor.kind = kind;
    actor.x = x;
    actor.y = y;
    actor.depth = layer;
    actor.visible = true;
    actor.setFrame(0, 0);
    return actor;
  }

  public void setFrame(int action, int frame) {
    int[] row = kindTable[kind];
    this.action = action;
    this.frames = new int[row[3 + action * 2]];
    for (int i = 0; i < frames.length; i++) {
      frames[i] = row[4 + action * 2];
    }
    this.frame = frame;
    this.frameTick = 0;
  }

  public void flip(int mirror) {
    facing ^= mirror;
  }

  // One tick on, looping
  public void animate() {
    if (++frameTick >= frames[frame]) {
      frameTick = 0;
      frame = (frame + 1) % frames.length;
    }
  }

  // One tick on without looping; true once the last frame has had its ticks
  public boolean isAnimDone() {
    if (++frameTick < frames[frame]) return false;
    if (frame < frames.length - 1) {
      frame++;
      frameTick = 0;
      return false;
    }
    frameTick = frames[frame];
    return true;
  }

  public void move(int x, int y) {
    this.x = x;
    this.y = y;
  }

  public void applyVelocity() {
    x += vx;
    y += vy;
  }

  // Box 1 is the body, centred on x; box 2 adds the reach on the side faced
  public int leftEdge(int box) {
    return x - kindTable[kind][0] / 2 - (box == 2 && facing == 1 ? kindTable[kind][2] : 0);
  }

  public int rightEdge(int box) {
    return x + kindTable[kind][0] / 2 + (box == 2 && facing == 0 ? kindTable[kind][2] : 0);
  }

  public void draw(Graphics graphics) {
    if (!visible) return;
    int width = kindTable[kind][0];
    int height = kindTable[kind][1];
    int left = x - width / 2 - Level.cameraX + Level.shakeX;
    int top = y - height - Level.cameraY + Level.shakeY;
    graphics.setColor(0x404040 | kind * 0x9e3779 & 0xffffff);
    graphics.drawRect(left, top, width - 1, height - 1);
    // A tick on the side faced
    graphics.drawLine(facing == 0 ? left + width - 1 : left, top + height / 3, x - Level.cameraX + Level.shakeX, top + height / 3);
  }
}
