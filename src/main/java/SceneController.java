/*
 * Plays one looping MIDI track per scene. switchTo first closes the current player through clear,
 * then loads "/music<scene>.mid" from the class path and starts it with endless looping. If any
 * step fails, no player is kept and the game runs silently.
 */
import java.io.InputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The scene's background music.
 */
public final class SceneController {
  private static Player player;

  public static void switchTo(int scene) {
    clear();
    try {
      InputStream in = SceneController.class.getResourceAsStream("/music" + scene + ".mid");
      player = Manager.createPlayer(in, "audio/midi");
      player.setLoopCount(-1);
      player.start();
    } catch (Exception e) {
      // No sound device: the game goes on without music.
      System.out.println("no music: " + e);
      player = null;
    }
  }

  public static void clear() {
    if (player != null) {
      try {
        player.stop();
      } catch (Exception e) {
        e.printStackTrace();
      }
      player.close();
      player = null;
    }
  }
}
