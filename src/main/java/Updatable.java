/**
 * One update step, taking no arguments and returning nothing.
 */
public interface Updatable {
  void update();
}
