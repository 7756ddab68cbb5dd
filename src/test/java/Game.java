import javax.microedition.lcdui.Display;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.cldc.sms.Connection;

/**
 * Starts the MIDlet once in MicroEmulator's Headless mode (240 x 320, RMS in memory), stops its
 * loop, and then steps the loop's own tick while giving keys through the canvas.
 */
final class Game {
  static final int LEFT_SOFT = -6;
  static final int RIGHT_SOFT = -7;
  static final int UP = -1;
  static final int DOWN = -2;
  static final int LEFT = -3;
  static final int RIGHT = -4;
  static final int OK = -5;
  static MainCanvas canvas;

  static synchronized MainCanvas start() throws Exception {
    if (canvas == null) {
      Headless.main(new String[] {"--resizableDevice", "240", "320", "--rms", "memory", "--appclassloader", "system", "GameMidlet"});
      for (int i = 0; i < 100 && canvas == null; i++) {
        Thread.sleep(50);
        canvas = (MainCanvas) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
      }
      canvas.running = false;
      Thread.sleep(300);
    }
    return canvas;
  }

  /** Buys stage 0 through the SMS stand-in, which only this call lets deliver. */
  static void buy() throws Exception {
    Connection.setDelivering(true);
    try {
      unpaid(0);
      press(OK);
      ticks(1);
      press(LEFT_SOFT);
      ticks(1);
      press(LEFT_SOFT);
      ticks(1);
    } finally {
      Connection.setDelivering(false);
      Connection.delivered.removeAllElements();
    }
  }

  /** Nothing bought, and the main menu open on the saved stage. */
  static void unpaid(int stage) throws Exception {
    GameState.writeFlags(3, 0);
    GameState.saveProgress(0);
    menu(stage);
  }

  /** Saves the current and furthest stage, then opens the main menu, behind the purchase. */
  static MainCanvas menu(int stage) throws Exception {
    start();
    if ((GameState.readFlags(3) & 0xf) == 0 && stage > 0) buy();
    GameState.writeStage(1, stage);
    GameState.writeStage(0, stage);
    GameState.saveProgress(1);
    GameState.leaveStage(2);
    GameState.updateOwed = false;
    return canvas;
  }

  /** From the main menu into the saved stage. */
  static StageScreen play(int stage) throws Exception {
    menu(stage);
    press(OK);
    ticks(1);
    return (StageScreen) GameState.screen;
  }

  static void ticks(int n) {
    for (int i = 0; i < n; i++) {
      canvas.step();
    }
  }

  static void press(int keyCode) {
    canvas.keyPressed(keyCode);
    canvas.step();
    canvas.keyReleased(keyCode);
  }

  static void hold(int keyCode, int n) {
    canvas.keyPressed(keyCode);
    ticks(n);
    canvas.keyReleased(keyCode);
  }

  /** Weapon select: the icon into the slot, then back to play. */
  static void chooseWeapon(int icon, int slot) {
    press('1');
    ticks(1);
    for (int i = 0; i < 5 + icon; i++) {
      press(i < 5 ? LEFT : RIGHT);
    }
    press('5');
    for (int i = 0; i < 2 + slot; i++) {
      press(i < 2 ? LEFT : RIGHT);
    }
    press('5');
    press(RIGHT_SOFT);
    ticks(1);
  }

  static Actor first(int group, int kind) {
    Actor[] list = ActorGroups.lists[group];
    for (int i = 0; i < list.length; i++) {
      if (list[i].kind == kind) return list[i];
    }
    return null;
  }
}
