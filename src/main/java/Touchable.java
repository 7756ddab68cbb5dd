/**
 * MainCanvas.step calls handleInput on each tick outside state 2.
 */
public interface Touchable {
  void handleInput();
}
