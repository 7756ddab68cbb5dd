/*
 * Loads the saves and starts the canvas thread once, then shows the canvas each time the app
 * starts.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMidlet extends MIDlet {
  private MainCanvas canvas;

  protected void startApp() {
    // startApp runs again on resume; this guard keeps a single canvas and thread.
    if (canvas == null) {
      GameState.load();
      canvas = new MainCanvas();
      new Thread(canvas).start();
    }
    Display.getDisplay(this).setCurrent(canvas);
  }

  protected void pauseApp() {
  }

  protected void destroyApp(boolean unconditional) {
    if (canvas != null) canvas.running = false;
    SceneController.clear();
  }
}
