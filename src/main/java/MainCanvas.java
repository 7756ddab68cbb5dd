import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The full-screen canvas: it forwards keys, touches and hiding to GameState, runs the loop and
 * draws the screen.
 */
public final class MainCanvas extends Canvas implements Runnable {
  private final Drawable drawable;
  private final Touchable touchable;
  volatile boolean running = true;

  public MainCanvas() {
    setFullScreenMode(true);
    StageScreen stage = new StageScreen();
    drawable = stage;
    touchable = stage;
    GameState.screen = stage;
    GameState.enterMenu(2);
  }

  // One tick about every 66 ms
  public void run() {
    while (running) {
      long start = System.currentTimeMillis();
      step();
      repaint();
      serviceRepaints();
      try {
        Thread.sleep(Math.max(1, 66 - (System.currentTimeMillis() - start)));
      } catch (InterruptedException e) {
        return;
      }
    }
  }

  /**
   * One tick: the update owed by changeState, then the menu's keys in state 2 or the screen's
   * input, then this tick's new presses are forgotten.
   */
  synchronized void step() {
    if (GameState.updateOwed) {
      GameState.updateOwed = false;
      GameState.screen.update();
    }
    if (GameState.state == 2) {
      GameState.updateMenu();
    } else {
      touchable.handleInput();
    }
    GameState.endTick();
  }

  protected void paint(Graphics graphics) {
    if (GameState.state == 2) {
      GameState.drawMenu(graphics);
    } else {
      drawable.draw(graphics);
    }
    GameState.drawLines(graphics);
    GameUtil.drawEffect(graphics);
    GameState.drawButtons(graphics);
    if (GameState.waitingKey) {
      GameUtil.drawText(graphics, "\u6309\u4efb\u610f\u952e\u7ee7\u7eed", 0xffffff, 0x000000, GameState.screenX, GameState.screenY,
          GameState.screenWidth, GameState.screenHeight, 0, 3);
    }
  }

  private int actionOf(int keyCode) {
    try {
      return getGameAction(keyCode);
    } catch (IllegalArgumentException e) {
      return 0;
    }
  }

  protected synchronized void keyPressed(int keyCode) {
    GameState.pressKey(keyCode, actionOf(keyCode));
  }

  protected synchronized void keyReleased(int keyCode) {
    GameState.releaseKey(keyCode, actionOf(keyCode));
  }

  protected synchronized void pointerPressed(int x, int y) {
    GameState.touch(x, y);
  }

  protected void hideNotify() {
    GameState.hide();
  }
}
