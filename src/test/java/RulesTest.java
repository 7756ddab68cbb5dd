/*
 * Checks the rules that the job tests rest on: random ranges, the key history that combos read,
 * hit reach and depth, pak contents, text wrapping, when a TextPanel finishes, the camera's slack
 * and bounds, deferred state changes, taps on buttons and questions, the energy gate on weapons,
 * and drawn pixels. Each test calls Game.start first, so that the emulated MIDlet and its display
 * exist. Most tests call the helpers directly instead of going through key presses.
 */
import static org.junit.jupiter.api.Assertions.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.jupiter.api.Test;

/** The rules the jobs rest on. */
class RulesTest {
  @Test
  void randomRangeIncludesBothEndsInEitherOrder() throws Exception {
    Game.start();
    boolean low = false;
    boolean high = false;
    for (int i = 0; i < 500; i++) {
      // The bounds are given high first; 500 draws must stay in range and hit both ends.
      int value = GameUtil.randomRange(-15, -25);
      assertTrue(value >= -25 && value <= -15, "" + value);
      low |= value == -25;
      high |= value == -15;
    }
    assertTrue(low && high);
  }

  @Test
  void inputHistoryKeepsNewPressesUntilTheKeysRest() throws Exception {
    Game.start();
    byte[] doubleTap = {3, 3};
    // Each case follows four rests that clear the history: tap, rest, tap counts; a held key, four
    // rests or another key between taps breaks it, while three rests do not.
    int[][] cases = {{3, 0, 3}, {3, 3, 3}, {3, 0, 0, 0, 0, 3}, {3, 0, 0, 0, 3}, {3, 4, 3}};
    boolean[] expected = {true, false, false, true, false};
    for (int i = 0; i < cases.length; i++) {
      GameUtil.recordKey(0, 3);
      GameUtil.recordKey(0, 3);
      GameUtil.recordKey(0, 3);
      GameUtil.recordKey(0, 3);
      for (int j = 0; j < cases[i].length; j++) {
        GameUtil.recordKey(cases[i][j], 3);
      }
      assertEquals(expected[i], GameUtil.comboEntered(doubleTap), "case " + i);
    }
  }

  @Test
  void collideFindsTargetsInReachAndDepth() throws Exception {
    Game.start();
    Actor player = Actor.create(4, 100, 200, 2);
    Actor[] targets = {Actor.create(26, 145, 200, 2), Actor.create(26, 160, 200, 2), Actor.create(26, 145, 221, 2),
        Actor.create(26, 60, 200, 2), player};
    // From x 100, the target at 145 is in reach; 160 is too far, depth 221 is 21 off, and 60 is
    // behind.
    byte[] hits = ActorGroups.collide(player, 2, targets, 1, false);
    assertArrayEquals(new byte[] {0}, hits, "reach ahead 36 px, body 12 px, depth within 20");
    assertEquals(0, ActorGroups.collide(player, 1, targets, 1, false).length, "the body alone reaches 24 px");
    // With the target's reach counted, only the one behind at 60 is hit, and the player turns
    // toward it.
    assertArrayEquals(new byte[] {3}, ActorGroups.collide(player, 1, targets, 2, true), "the target's reach counts");
    assertEquals(1, player.facing, "turned to the first target");
    assertTrue(ActorGroups.hitTest(player, 2, targets[3], 1), "the reach is on the side faced");
    assertFalse(ActorGroups.hitTest(player, 2, targets[0], 1));
  }

  @Test
  void paksHoldImagesAndText() throws Exception {
    Game.start();
    // After releasePak an image load throws, and the pak entries split into the lines the jobs
    // use.
    GameUtil.selectPak(3);
    GameUtil.loadPak("/gameImage.pak");
    assertEquals(120, GameUtil.loadImage(0).getWidth());
    assertEquals(19, GameUtil.loadImage(6).getHeight());
    GameUtil.releasePak();
    assertThrows(NullPointerException.class, () -> GameUtil.loadImage(0));
    String[] sms = GameUtil.splitLines(GameUtil.loadPakEntry("/sms/s.pak", 0), '\n');
    assertEquals(4, sms.length);
    assertEquals("2", sms[3]);
    // Talk entry 1 has two lines, the two the pause test reads in the tutorial.
    assertEquals(2, GameUtil.splitLines(GameUtil.loadPakEntry("/talk.pak", 1), '\n').length);
  }

  /** The lowest row of the image with a lit pixel. */
  private static int lowestRow(String text, int wrapWidth) {
    Image image = Image.createImage(100, 100);
    Graphics graphics = image.getGraphics();
    graphics.setColor(0);
    graphics.fillRect(0, 0, 100, 100);
    GameUtil.drawText(graphics, text, 0xffffff, 0xffffff, 0, 0, 100, 100, wrapWidth, 20);
    int[] pixels = new int[100 * 100];
    image.getRGB(pixels, 0, 100, 0, 0, 100, 100);
    int lowest = -1;
    for (int i = 0; i < pixels.length; i++) {
      // Row-major with stride 100, so i / 100 is the row; -1 means nothing was lit.
      if ((pixels[i] & 0xffffff) != 0) lowest = i / 100;
    }
    return lowest;
  }

  @Test
  void drawTextWrapsAtTheWidthAndAtNewLines() throws Exception {
    Game.start();
    // Width 0 gives one line; 25 px or a newline pushes ink more than 5 px lower.
    int oneLine = lowestRow("MMMMMM", 0);
    assertTrue(oneLine > 0);
    assertTrue(lowestRow("MMMMMM", 25) > oneLine + 5, "wrapped");
    assertTrue(lowestRow("MMM\nMMM", 0) > oneLine + 5, "split at new lines");
  }

  @Test
  void textPanelFinishesOnceShownAndAKeyComes() throws Exception {
    Game.start();
    // Clears presses left over from earlier tests, so no key is new.
    GameState.endTick();
    TextPanel typed = new TextPanel(1, 200, 80, 0, 0, 0, 0);
    // At 1000 ms a character, nothing is typed during the test.
    typed.charDelay = 1000;
    typed.setText("abc");
    TextPanel skippable = new TextPanel(1, 200, 80, 0, 0, 0, 0, true);
    skippable.charDelay = 1000;
    skippable.setText("abc");
    TextPanel scrolled = new TextPanel(2, 200, 20, 0, 0, 0, 0);
    scrolled.setText("abc");
    assertFalse(typed.finished());
    GameState.pressKey('7', 0);
    assertFalse(typed.finished(), "still typing");
    // The first call shows the whole text and returns false; the second returns true while the key
    // is still new.
    assertFalse(skippable.finished(), "the key shows the whole line");
    assertTrue(skippable.finished(), "and the next key ends it");
    GameState.endTick();
    assertFalse(skippable.finished());
    boolean out = false;
    // With the key gone, mode 2 ends once scroll reaches 20 plus one line's height, well inside
    // 100 calls.
    for (int i = 0; i < 100 && !out; i++) {
      out = scrolled.finished();
    }
    assertTrue(out, "scrolled out of the box");
  }

  @Test
  void cameraFollowsBeyondTheSlackAndStaysInsideTheLevel() throws Exception {
    Game.start();
    Level level = new Level(11, null);
    level.setView(120, 160, 60, 80);
    level.followTarget(150, 160, 100, 100);
    assertEquals(0, Level.cameraX, "within the slack");
    level.followTarget(400, 160, 50, 100);
    assertEquals(110, Level.cameraX, "half the stray beyond the slack");
    level.followTarget(5000, 5000, 100, 100);
    // Level 11 is 960 wide; the camera stops at its right, top and left edges.
    assertEquals(960 - Level.cameraWidth, Level.cameraX);
    assertEquals(0, Level.cameraY);
    level.followTarget(-5000, 0, 100, 100);
    assertEquals(0, Level.cameraX);
  }

  @Test
  void setStatePreparesAtOnceAndChangeStateAtTheNextTick() throws Exception {
    Game.play(11);
    BitmapFont[] stageButtons = GameState.buttons;
    // changeState leaves the buttons until the next tick, while setState swaps them at once.
    GameState.changeState(9);
    assertSame(stageButtons, GameState.buttons);
    Game.ticks(1);
    assertNotSame(stageButtons, GameState.buttons, "weapon select's buttons");
    GameState.setState(1);
    assertEquals(2, GameState.buttons.length);
    assertNotSame(stageButtons, GameState.buttons);
  }

  @Test
  void tapsPressTheButtonsKeysAndAnswerTheRequest() throws Exception {
    Game.play(11);
    BitmapFont right = GameState.buttons[1];
    // A tap just inside the right button acts as right soft, opening weapon select.
    GameState.touch(right.x + 1, right.y + 1);
    Game.ticks(2);
    assertEquals(9, GameState.state, "the right soft key opens weapon select");
    Game.press(Game.RIGHT_SOFT);
    Game.ticks(1);
    GameState.pendingRequest = "?";
    Game.press('7');
    assertEquals("?", GameState.pendingRequest, "another key keeps the question");
    // With a question pending, a tap at x 200 in the 240-wide screen answers no, and x 20 answers
    // yes.
    GameState.touch(200, 100);
    Game.ticks(1);
    assertNull(GameState.pendingRequest, "the right half says no");
    assertEquals(1, GameState.state);
    GameState.pendingRequest = "?";
    GameState.touch(20, 100);
    Game.ticks(1);
    assertEquals(2, GameState.state, "the left half says yes");
  }

  @Test
  void weaponsNeedFullEnergy() throws Exception {
    Game.play(11);
    Game.chooseWeapon(0, 0);
    // Energy 99 leaves the player in action 0; 100 lets the weapon start.
    StageScreen.player.stats[1] = 99;
    Game.press('*');
    assertEquals(0, StageScreen.player.action);
    StageScreen.player.stats[1] = 100;
    Game.press('*');
    assertEquals(12, StageScreen.player.action);
  }

  /** The canvas's picture of this tick: the pixel at (x, y). */
  private static int pixel(int x, int y) {
    Image image = Image.createImage(GameState.screenWidth, GameState.screenHeight);
    // Paints this tick into an image the screen's size; the mask drops the alpha bits.
    Game.canvas.paint(image.getGraphics());
    int[] rgb = new int[1];
    image.getRGB(rgb, 0, 1, x, y, 1, 1);
    return rgb[0] & 0xffffff;
  }

  @Test
  void healthBarShrinksAndModeFiveWashesTheScreen() throws Exception {
    Game.play(11);
    Game.chooseWeapon(4, 0);
    // The bar starts at x 68 and spans 100 px at full health, so at 50 the pixel at 168 changes
    // while 118 keeps its colour.
    int bar = pixel(68 + 100, 32);
    StageScreen.player.stats[0] = 50;
    assertNotEquals(bar, pixel(68 + 100, 32), "half the bar at half health");
    assertEquals(bar, pixel(68 + 50, 32));
    int ground = pixel(120, 200);
    Game.press('*');
    // Mode 5 tints the ground pixel within twenty ticks, and it returns within 200.
    for (int i = 0; i < 20 && pixel(120, 200) == ground; i++) {
      Game.ticks(1);
    }
    assertNotEquals(ground, pixel(120, 200), "washed");
    for (int i = 0; i < 200 && pixel(120, 200) != ground; i++) {
      Game.ticks(1);
    }
    assertEquals(ground, pixel(120, 200), "the wash ends");
  }
}
