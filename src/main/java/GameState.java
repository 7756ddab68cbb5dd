import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * State, the menu of state 2, input, on-screen buttons, saves, the yes/no request and the lines
 * drawn over the screen. Static only: it cannot be the Canvas, whose keyPressed would clash.
 */
public final class GameState {
  public static final int screenX = 0;
  public static final int screenY = 0;
  public static final int screenWidth = 240;
  public static final int screenHeight = 320;
  public static int state;
  /** The screen whose update() prepares each state; the canvas sets it. */
  public static Updatable screen;
  /** Set by changeState: the canvas runs the update at the start of the next tick. */
  public static boolean updateOwed;
  private static int menuPage;
  // The state the menu was opened from: the pause menu's continue goes back to it
  private static int pausedState;
  private static int menuItem;
  private static final String[][] menuItems = {{"\u7ee7\u7eed\u6e38\u620f", "\u8fd4\u56de\u4e3b\u83dc\u5355"},
      {"\u5f00\u59cb\u6e38\u620f"}};
  /** Keys down now. */
  public static int keyState;
  // Keys and game actions newly pressed this tick
  private static int keysNew;
  private static int actionsNew;
  public static int touchX;
  public static int touchY;
  public static boolean waitingKey;
  public static BitmapFont[] buttons = new BitmapFont[0];
  private static final int[] stages = new int[2];
  private static final int[] flags = new int[4];
  private static final int[] savedFlags = new int[4];
  public static String pendingRequest;
  public static boolean showGenuineNotice;
  static final Vector lines = new Vector();

  public static void setState(int newState) {
    state = newState;
    screen.update();
  }

  public static void changeState(int newState) {
    state = newState;
    updateOwed = true;
  }

  public static void openMenu(int newState, int page, int item) {
    pausedState = state;
    menuPage = page;
    menuItem = item;
    setState(newState);
  }

  public static void enterMenu(int newState) {
    openMenu(newState, 1, 0);
  }

  public static void leaveStage(int newState) {
    pendingRequest = null;
    SceneController.clear();
    enterMenu(newState);
  }

  // The menu's keys, read each tick of state 2
  static void updateMenu() {
    if (keyHeld(0x1004) && menuItem > 0) menuItem--;
    if (keyHeld(0x2100) && menuItem < menuItems[menuPage].length - 1) menuItem++;
    if (!keyHeld(0x40020) && !keyHeld(0x10000)) return;
    if (menuPage == 1) {
      setState(0);
    } else if (menuItem == 0) {
      setState(pausedState);
    } else {
      pendingRequest = "\u662f\u5426\u8fd4\u56de\u4e3b\u83dc\u5355?";
      setState(1);
    }
  }

  static void drawMenu(Graphics graphics) {
    fillScreen(graphics, 0xff000000);
    for (int i = 0; i < menuItems[menuPage].length; i++) {
      GameUtil.drawText(graphics, menuItems[menuPage][i], i == menuItem ? 0xffff00 : 0xffffff, 0x000080, screenX,
          screenY + screenHeight / 2 - 20 + i * 40, screenWidth, 20, 0, 3);
    }
  }

  // Bit of a key: digits 0-9 their own bit, then '#', '*', the arrows, the soft keys and FIRE
  private static int keyBit(int keyCode, int action) {
    if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) return 1 << (keyCode - Canvas.KEY_NUM0);
    if (keyCode == Canvas.KEY_POUND) return 0x400;
    if (keyCode == Canvas.KEY_STAR) return 0x800;
    if (keyCode == -6) return 0x10000;
    if (keyCode == -7) return 0x20000;
    if (keyCode == -5 || action == Canvas.FIRE) return 0x40000;
    if (action == Canvas.UP) return 0x1000;
    if (action == Canvas.DOWN) return 0x2000;
    if (action == Canvas.LEFT) return 0x4000;
    if (action == Canvas.RIGHT) return 0x8000;
    return 0;
  }

  /** The canvas's keyPressed: keyCode and its MIDP game action (0 for none). */
  public static void pressKey(int keyCode, int action) {
    int bit = keyBit(keyCode, action);
    keyState |= bit;
    keysNew |= bit;
    if (action > 0) actionsNew |= 1 << action;
  }

  public static void releaseKey(int keyCode, int action) {
    keyState &= ~keyBit(keyCode, action);
  }

  /** The canvas's pointerPressed: a touch, and a tap on any button under it. */
  public static void touch(int x, int y) {
    touchX = x;
    touchY = y;
    keysNew |= 0x8000000;
    for (int i = 0; i < buttons.length; i++) {
      BitmapFont button = buttons[i];
      if (x >= button.x && x < button.x + button.image.getWidth() && y >= button.y && y < button.y + button.image.getHeight()) {
        if (button.key == BitmapFont.KEY_SOFT) {
          keysNew |= button.x + button.image.getWidth() / 2 < screenWidth / 2 ? 0x10000 : 0x20000;
        } else {
          actionsNew |= 1 << button.key;
        }
      }
    }
  }

  /**
   * The canvas's hideNotify: during play the game waits for a key, and the music stops. Keys down
   * now are forgotten, as their release will not come.
   */
  public static void hide() {
    keyState = 0;
    if (state != 2) {
      waitingKey = true;
      SceneController.clear();
    }
  }

  public static boolean keyDown(int mask) {
    return (keyState & mask) != 0;
  }

  // Any of mask newly pressed this tick; -1 any key or touch
  public static boolean keyHeld(int mask) {
    if (mask == -1) return keysNew != 0 || actionsNew != 0;
    return (keysNew & mask) != 0;
  }

  public static boolean keyPressed(int action) {
    return (actionsNew & (1 << action)) != 0;
  }

  // The end of a tick: its new presses are forgotten
  static void endTick() {
    keysNew = 0;
    actionsNew = 0;
  }

  public static void clearKeys() {
    keyState = 0;
    endTick();
    buttons = new BitmapFont[0];
  }

  // Places a w x h button inside the rectangle by the anchor
  public static void addButton(BitmapFont button, int w, int h, int x, int y, int width, int height, int anchor) {
    button.x = GameUtil.alignX(x, width, w, anchor);
    button.y = GameUtil.alignY(y, height, h, anchor);
    BitmapFont[] grown = new BitmapFont[buttons.length + 1];
    System.arraycopy(buttons, 0, grown, 0, buttons.length);
    grown[buttons.length] = button;
    buttons = grown;
  }

  static void drawButtons(Graphics graphics) {
    BitmapFont[] shown = buttons;
    for (int i = 0; i < shown.length; i++) {
      graphics.drawImage(shown[i].image, shown[i].x, shown[i].y, Graphics.TOP | Graphics.LEFT);
    }
  }

  // Reads the saves once at start; a new store starts at zeros
  static void load() {
    try {
      RecordStore store = RecordStore.openRecordStore("save", true);
      if (store.getNumRecords() == 0) {
        store.addRecord(new byte[8], 0, 8);
        store.addRecord(new byte[16], 0, 16);
      }
      readInts(store.getRecord(1), stages);
      readInts(store.getRecord(2), savedFlags);
      store.closeRecordStore();
    } catch (Exception e) {
      e.printStackTrace();
    }
    clearFlags();
  }

  private static void readInts(byte[] record, int[] values) throws java.io.IOException {
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
    for (int i = 0; i < values.length; i++) {
      values[i] = in.readInt();
    }
  }

  public static int readStage(int slot) {
    return stages[slot];
  }

  public static void writeStage(int slot, int value) {
    stages[slot] = value;
  }

  public static int readFlags(int slot) {
    return flags[slot];
  }

  public static void writeFlags(int slot, int value) {
    flags[slot] = value;
  }

  // 1 writes the stages record, 0 the flags record
  public static void saveProgress(int which) {
    int[] values = which == 1 ? stages : flags;
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      for (int i = 0; i < values.length; i++) {
        out.writeInt(values[i]);
      }
      RecordStore store = RecordStore.openRecordStore("save", true);
      store.setRecord(which == 1 ? 1 : 2, bytes.toByteArray(), 0, bytes.size());
      store.closeRecordStore();
      if (which == 0) System.arraycopy(flags, 0, savedFlags, 0, flags.length);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  // Puts back the saved flags, dropping changes not saved
  public static void clearFlags() {
    System.arraycopy(savedFlags, 0, flags, 0, flags.length);
  }

  /**
   * This tick's answer to the request: 1 for the left soft key, OK or a touch on the left half, 0
   * for the right soft key or a touch on the right half, -2 for another key, -1 for nothing.
   */
  public static int requestAnswer() {
    if (keyHeld(0x10000) || keyPressed(Canvas.FIRE)) return 1;
    if (keyHeld(0x20000)) return 0;
    if (keyHeld(0x8000000)) return touchX < screenX + screenWidth / 2 ? 1 : 0;
    if (keyHeld(-1)) return -2;
    return -1;
  }

  public static void clearRequest() {
    clearKeys();
  }

  public static void drawRequest(Graphics graphics) {
    GameUtil.drawText(graphics, pendingRequest, 0xffffff, 0x000000, screenX, screenY, screenWidth, screenHeight, screenWidth - 20, 3);
    // Above the buttons in the bottom corners
    GameUtil.drawText(graphics, "\u662f", 0xffffff, 0x000000, screenX + 12, screenY, screenWidth - 24, screenHeight - 24, 0, 36);
    GameUtil.drawText(graphics, "\u5426", 0xffffff, 0x000000, screenX + 12, screenY, screenWidth - 24, screenHeight - 24, 0, 40);
  }

  public static void addLine(int[] line) {
    lines.addElement(line);
  }

  // Each line {kind, width, x1, y1, x2, y2, color}, width px thick
  static void drawLines(Graphics graphics) {
    for (int i = 0; i < lines.size(); i++) {
      int[] line = (int[]) lines.elementAt(i);
      graphics.setColor(line[6]);
      for (int j = 0; j < line[1]; j++) {
        graphics.drawLine(line[2], line[3] + j, line[4], line[5] + j);
      }
    }
  }

  public static void fillScreen(Graphics graphics, int color) {
    graphics.setColor(color);
    graphics.fillRect(screenX, screenY, screenWidth, screenHeight);
  }
}
