/*
 * End-to-end jobs that drive the whole MIDlet through the Game helpers. Each test feeds keys and
 * touches, steps ticks by hand, and asserts on the shared statics of GameState, StageScreen and
 * ActorGroups. Those statics carry over from test to test, so each test starts by resetting them
 * through Game.menu, play, unpaid or buy, directly or through meetEnemy or fall. The helpers pin
 * random or moving actors to fixed spots before a check. Loops that wait for a change are bounded,
 * so a rule that never fires ends in a failed assertion.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** One test a job, from the real start. */
class JobsTest {
  @Test
  void mainMenuStartsTheSavedStage() throws Exception {
    // Saves 11 as both stages and opens the main menu, buying first when flags 3 show no purchase.
    Game.menu(11);
    assertEquals(2, GameState.state);
    // press steps one tick while '5' is down, and that tick alone builds the stage and enters
    // state 1.
    Game.press('5');
    StageScreen screen = (StageScreen) GameState.screen;
    assertEquals(1, GameState.state);
    assertEquals(11, screen.stageNumber);
    assertNotNull(StageScreen.player);
  }

  @Test
  void unpaidStageZeroAsksAndTheRefusedMessageChangesNothing() throws Exception {
    // With nothing bought, OK on stage 0 and one more tick open state 18, which counts two
    // messages.
    Game.unpaid(0);
    Game.press(Game.OK);
    Game.ticks(1);
    assertEquals(18, GameState.state);
    assertEquals(2, StageScreen.smsTotal);
    // Left soft only marks a send; the next tick tries it, and with delivery off it fails,
    // changing nothing.
    Game.press(Game.LEFT_SOFT);
    assertTrue(StageScreen.smsSending);
    Game.ticks(1);
    assertFalse(StageScreen.smsSending);
    assertEquals(18, GameState.state);
    assertEquals(0, GameState.readFlags(3));
    assertEquals(0, org.microemu.cldc.sms.Connection.delivered.size());
    // Right soft leads to state 20, and '7' there returns to the main menu.
    Game.press(Game.RIGHT_SOFT);
    assertEquals(20, GameState.state);
    Game.press('7');
    assertEquals(2, GameState.state);
  }

  @Test
  void paidMessagesAreCountedSavedAndUnlockStageZero() throws Exception {
    // The finally block turns delivery off and empties the delivered list, so later tests start
    // with none.
    org.microemu.cldc.sms.Connection.setDelivering(true);
    try {
      Game.unpaid(0);
      Game.press(Game.OK);
      Game.ticks(1);
      Game.press(Game.LEFT_SOFT);
      // After the first message flags 3 read 0x10; its low four bits are 0, so Game.menu would
      // still count the game as unbought.
      Game.ticks(1);
      assertEquals(18, GameState.state);
      assertEquals(0x10, GameState.readFlags(3));
      Game.press(Game.LEFT_SOFT);
      Game.ticks(1);
      // The second message gives 0x21, whose low bits are 1, and moves to state 19.
      assertEquals(19, GameState.state);
      assertEquals(0x21, GameState.readFlags(3));
      // Reading 0x21 after clearing the flags in memory shows the value was written to storage.
      GameState.clearFlags();
      assertEquals(0x21, GameState.readFlags(3), "saved");
      assertEquals(2, org.microemu.cldc.sms.Connection.delivered.size());
      // Each delivered entry holds the address first and the text second.
      String[] message = (String[]) org.microemu.cldc.sms.Connection.delivered.elementAt(0);
      assertEquals("1065000000", message[0]);
      assertEquals("KT01", message[1]);
      Game.press('7');
      Game.ticks(1);
      assertEquals(8, GameState.state, "play starts with the tutorial's first talk");
      assertNotNull(StageScreen.player);
    } finally {
      org.microemu.cldc.sms.Connection.setDelivering(false);
      org.microemu.cldc.sms.Connection.delivered.removeAllElements();
    }
  }

  @Test
  void stageLoadsItsMapAndEnemiesWaitForTheCamera() throws Exception {
    Game.play(1);
    // Stage 1 starts the player at (60, 250), and the kind 0 actor of group 0 holds its target
    // stage in its timer.
    assertEquals(60, StageScreen.player.x);
    assertEquals(250, StageScreen.player.y);
    assertEquals(10, Game.first(0, 0).timer, "portal to stage 10");
    assertEquals(2, ActorGroups.lists[1].length, "wine and bucket near the start");
    assertEquals(0, ActorGroups.lists[5].length);
    // Group 5 fills only after the camera follows the player to x 400, so enemies enter by camera
    // distance rather than at load.
    StageScreen.player.move(400, 250);
    Game.ticks(20);
    assertEquals(26, ActorGroups.lists[5][0].kind, "enemy2 once the camera nears it");
  }

  @Test
  void walkingScrollsTheCameraInsideTheLevel() throws Exception {
    Game.play(11);
    Game.hold(Game.UP, 70);
    assertEquals(15, StageScreen.player.y);
    // Thirty ticks at 6 px take x from 60 to 240, far enough for the camera to leave 0.
    Game.hold(Game.RIGHT, 30);
    assertEquals(60 + 30 * 6, StageScreen.player.x);
    assertTrue(Level.cameraX > 0);
    // At the level's right end the player stops 21 px short of 960 and the camera at 960 minus its
    // width.
    Game.hold(Game.RIGHT, 200);
    assertEquals(960 - 21, StageScreen.player.x);
    assertEquals(960 - Level.cameraWidth, Level.cameraX);
    Game.hold(Game.DOWN, 100);
    assertEquals(300, StageScreen.player.y);
  }

  @Test
  void doubleTapForwardDashes() throws Exception {
    Game.play(11);
    // Two presses one tick apart make the double tap: dash action 2 plus a kind 8 effect in group
    // 9.
    Game.press(Game.RIGHT);
    Game.ticks(1);
    Game.press(Game.RIGHT);
    assertEquals(2, StageScreen.player.action);
    assertNotNull(Game.first(9, 8), "the dash effect");
    int x = StageScreen.player.x;
    Game.ticks(1);
    // A dash tick moves 16 px, against 6 for walking.
    assertEquals(x + 16, StageScreen.player.x);
  }

  /**
   * The stage's first enemy, once the camera brings it in, idle and facing the player, who stands
   * close enough to strike it.
   */
  private static Actor meetEnemy(int stage, int x) throws Exception {
    Game.play(stage);
    // Moving to x for twenty ticks lets the camera bring group 5's first enemy in.
    StageScreen.player.move(x, 250);
    Game.ticks(20);
    Actor enemy = ActorGroups.lists[5][0];
    enemy.setFrame(0, 0);
    enemy.vx = 0;
    enemy.vy = 0;
    // Back at its spot on the map, wherever a random walk in these ticks took it
    enemy.move(460, 240);
    // Counters 1, 3 and 4 get fixed values so each call leaves the enemy in the same state.
    enemy.counters[1] = 0;
    enemy.counters[3] = 100;
    enemy.counters[4] = 100;
    // Facing 1 is left, as the collide rule test shows, so the enemy turns toward the player
    // placed on its left.
    if (enemy.facing == 0) enemy.flip(1);
    StageScreen.player.setFrame(0, 0);
    StageScreen.player.counters[1] = 0;
    // Health 100 makes later checks exact, such as 92 after one enemy hit.
    StageScreen.player.stats[0] = 100;
    StageScreen.player.move(enemy.x - 30, enemy.y);
    if (StageScreen.player.facing == 1) StageScreen.player.flip(1);
    return enemy;
  }

  @Test
  void comboHurtsStaggersAndFellsAnEnemy() throws Exception {
    Actor enemy = meetEnemy(1, 400);
    // '5' stays held until after the loop; one tick gives action 9, leaves the enemy at 28 health
    // and staggers it into action 2.
    Game.canvas.keyPressed('5');
    Game.ticks(1);
    assertEquals(9, StageScreen.player.action);
    assertEquals(28, enemy.stats[0]);
    assertEquals(2, enemy.action);
    boolean blinked = false;
    // Up to 600 ticks until the enemy leaves the head of group 5, noting a hidden sprite in action
    // 7.
    for (int i = 0; i < 600 && ActorGroups.lists[5][0] == enemy; i++) {
      // The player follows the enemy it knocks back, and blinks so that it is not hurt.
      StageScreen.player.stats[2] = 10;
      StageScreen.player.move(enemy.x - 30, enemy.y);
      Game.ticks(1);
      blinked |= enemy.action == 7 && !enemy.visible;
    }
    Game.canvas.keyReleased('5');
    assertTrue(blinked);
    // Comparing with the new head, or null for an empty group, passes both when the group empties
    // and when another enemy moves up.
    assertNotSame(enemy, ActorGroups.lists[5].length > 0 ? ActorGroups.lists[5][0] : null, "removed");
  }

  @Test
  void enemyAttackHurtsAndKnocksBackThePlayer() throws Exception {
    Actor enemy = meetEnemy(1, 400);
    // Frame 8 starts the enemy's attack; up to ten ticks wait for the blow, expected to cost 8.
    enemy.setFrame(8, 0);
    for (int i = 0; i < 10 && StageScreen.player.stats[0] == 100; i++) {
      Game.ticks(1);
    }
    assertEquals(92, StageScreen.player.stats[0]);
    Actor player = StageScreen.player;
    assertTrue(player.action == 3 || player.action == 4, "hurt or knocked down");
    Game.ticks(3);
    // Three ticks on, the player is still hurt or has been pushed left of its spot.
    assertTrue(player.action == 3 || player.x < enemy.x - 30, "knocked back");
  }

  @Test
  void weaponSelectFillsASlotThatItsKeyFires() throws Exception {
    Game.play(11);
    Game.press('1');
    Game.ticks(1);
    assertEquals(9, GameState.state);
    // As Game.chooseWeapon(1, 1) but with no LEFT run on the icons, so the icon cursor is expected
    // to start at 0; two LEFTs then one RIGHT reach slot 1.
    Game.press(Game.RIGHT);
    Game.press('5');
    Game.press(Game.LEFT);
    Game.press(Game.LEFT);
    Game.press(Game.RIGHT);
    Game.press('5');
    Game.press(Game.RIGHT_SOFT);
    Game.ticks(1);
    assertEquals(1, GameState.state);
    // '*' fires slot 0 and '0' fires slot 1; action 12 lasts some ticks before the weapon runs as
    // action 13.
    Game.press('*');
    assertEquals(0, StageScreen.player.action, "slot 0 is empty");
    Game.press('0');
    assertEquals(12, StageScreen.player.action, "slot 1 holds weapon 1");
    for (int i = 0; i < 30 && StageScreen.player.action == 12; i++) {
      Game.ticks(1);
    }
    assertEquals(13, StageScreen.player.action, "the weapon runs");
    // Back to the main menu while it runs, into the stage again, and the weapon once more
    Game.press(Game.LEFT_SOFT);
    // Down, OK and left soft answer yes to leaving, and OK on the main menu starts the stage
    // again.
    Game.press(Game.DOWN);
    Game.press(Game.OK);
    Game.press(Game.LEFT_SOFT);
    Game.press(Game.OK);
    Game.ticks(1);
    Game.chooseWeapon(1, 1);
    Game.press('0');
    // Action 12, not 13, shows the run left behind did not carry into the new stage.
    assertEquals(12, StageScreen.player.action, "no weapon runs on entering the stage");
    for (int i = 0; i < 300 && StageScreen.player.action != 0; i++) {
      Game.ticks(1);
    }
    assertEquals(0, StageScreen.player.action, "the weapon has ended");
  }

  @Test
  void weaponModeFourCirclesBallsOnTethers() throws Exception {
    Game.play(11);
    // Weapon 3 fires from slot 0; up to forty ticks wait for its first tethers in GameState.lines.
    Game.chooseWeapon(3, 0);
    Game.press('*');
    int balls = 0;
    for (int i = 0; i < 40 && GameState.lines.size() == 0; i++) {
      Game.ticks(1);
    }
    for (int i = 0; i < ActorGroups.lists[9].length; i++) {
      if (ActorGroups.lists[9][i].action == 14) balls++;
    }
    // Six balls of action 14, each with one tether line.
    assertEquals(6, balls);
    assertEquals(6, GameState.lines.size());
    Game.ticks(60);
    assertEquals(0, ActorGroups.lists[9].length, "the balls go when the radius is back at 0");
  }

  @Test
  void wineJarBreaksAndItsPickupRestoresHealth() throws Exception {
    // A pickup's effect is random and a third of them give nothing, so jars are broken until one does.
    int health = 50;
    int energy = 50;
    // Up to thirty fresh stages, until a pickup changes health or energy from 50.
    for (int i = 0; i < 30 && health == 50 && energy == 50; i++) {
      Game.play(1);
      Actor wine = Game.first(1, 34);
      StageScreen.player.stats[0] = 50;
      StageScreen.player.stats[1] = 50;
      // From 60 px left, eleven ticks at 6 px cover 66 px, carrying the player over the jar, which
      // breaks while its pickup is taken.
      StageScreen.player.move(wine.x - 60, wine.y);
      Game.hold(Game.RIGHT, 11);
      assertEquals(1, wine.action);
      assertEquals(0, ActorGroups.lists[2].length, "the pickup is taken");
      health = StageScreen.player.stats[0];
      energy = StageScreen.player.stats[1];
      Game.ticks(20);
      assertNull(Game.first(1, 34), "the broken jar plays out and goes");
    }
    // One stat rises to 70, 90 or 100 while the other stays at 50; thirty empty tries fail here
    // with both values shown.
    assertTrue(energy == 50 && (health == 100 || health == 90 || health == 70)
        || health == 50 && (energy == 100 || energy == 90 || energy == 70), health + " " + energy);
  }

  @Test
  void fireOrganHurtsThePlayerAndCanBeDestroyed() throws Exception {
    Game.play(1);
    // Twenty ticks at (480, 280) let the camera bring in group 10, where the fire organ is kind
    // 38.
    StageScreen.player.move(480, 280);
    Game.ticks(20);
    Actor organ = Game.first(10, 38);
    StageScreen.player.move(organ.x - 30, organ.y);
    // Up to 120 ticks beside it for the organ's first hit, expected to cost 10.
    for (int i = 0; i < 120 && StageScreen.player.stats[0] == 100; i++) {
      Game.ticks(1);
    }
    assertEquals(90, StageScreen.player.stats[0]);
    Game.ticks(40);
    organ.timer = 1000;
    organ.setFrame(0, 0);
    StageScreen.player.move(organ.x - 30, organ.y);
    // Blinking, so that the enemy nearby cannot knock the player down while hitting.
    StageScreen.player.stats[2] = 200;
    // Sixty ticks holding '5', then thirty more, leave no kind 38 actor in group 10.
    Game.canvas.keyPressed('5');
    Game.ticks(60);
    Game.canvas.keyReleased('5');
    Game.ticks(30);
    assertNull(Game.first(10, 38));
  }

  @Test
  void portalSavesTheStagesForTheNextStartAndLoadsTheNext() throws Exception {
    StageScreen screen = Game.play(11);
    // Setting both to 11 first lets the portal's own save show as a change.
    GameState.writeStage(0, 11);
    screen.maxStage = 11;
    // Walking right reaches the portal, which saves 20 as both stages; the new stage loads one
    // tick later.
    Game.hold(Game.RIGHT, 200);
    assertEquals(20, GameState.readStage(1));
    assertEquals(20, GameState.readStage(0));
    Game.ticks(1);
    assertEquals(20, screen.stageNumber);
    assertNull(Game.first(0, 0), "stage 20 has no portal");
    // Writing 5 over both and calling load brings back 20, so the save reached storage.
    GameState.writeStage(1, 5);
    GameState.writeStage(0, 5);
    GameState.load();
    assertEquals(20, GameState.readStage(1), "read back at the next start");
    assertEquals(20, GameState.readStage(0));
  }

  /** Shows each line of the talk in turn, waiting for the typing, until the state changes. */
  private static void readTalk() throws Exception {
    // Typing follows the wall clock, so each round sleeps 400 ms before '7' ends the line.
    for (int i = 0; i < 20 && GameState.state == 8; i++) {
      Thread.sleep(400);
      Game.press('7');
    }
  }

  @Test
  void tutorialStepsShowTheirTalksAndOpenThePortal() throws Exception {
    Game.buy();
    // After buy the main menu sits on stage 0, so '7' and a tick start the tutorial in its first
    // talk.
    Game.press('7');
    Game.ticks(1);
    Actor portal = Game.first(0, 0);
    assertEquals(8, GameState.state);
    readTalk();
    assertEquals(1, GameState.state);
    // Each step ends in the next talk: walking, holding '5', then a double tap, with the portal
    // hidden until the last.
    Game.hold(Game.RIGHT, 70);
    assertEquals(8, GameState.state, "the combo talk after walking");
    readTalk();
    Game.hold('5', 70);
    assertEquals(8, GameState.state, "the dash talk after the combo");
    readTalk();
    Game.press(Game.RIGHT);
    Game.ticks(1);
    Game.press(Game.RIGHT);
    for (int i = 0; i < 70 && GameState.state == 1; i++) {
      Game.ticks(1);
    }
    assertEquals(8, GameState.state, "the weapon talk after the dash");
    assertFalse(portal.visible);
    readTalk();
    // Two ticks after the weapon talk the portal talk opens, and walking right afterwards shows
    // the portal.
    Game.ticks(2);
    assertEquals(8, GameState.state, "the portal talk");
    readTalk();
    Game.hold(Game.RIGHT, 60);
    assertTrue(portal.visible);
  }

  @Test
  void dailogEntityStartsItsTalk() throws Exception {
    Game.play(1);
    StageScreen.player.move(1250, 250);
    for (int i = 0; i < 60 && GameState.state == 1; i++) {
      // Blinking each tick keeps the enemies on the way from hurting the player.
      StageScreen.player.stats[2] = 10;
      Game.ticks(1);
    }
    assertEquals(8, GameState.state);
    // On stage 1 a key while typing does not end the talk.
    Game.press('7');
    assertEquals(8, GameState.state, "a key while typing does not skip after stage 0");
    readTalk();
    assertEquals(1, GameState.state);
  }

  @Test
  void fellingBossOneOpensItsTalkAndThenTheNextStage() throws Exception {
    Actor boss = meetEnemy(10, 560);
    StageScreen screen = (StageScreen) GameState.screen;
    // With 1 health the boss falls to one '5' tap; its talk leads to state 4, which saves 11 and
    // loads it a tick later.
    boss.stats[0] = 1;
    Game.canvas.keyPressed('5');
    Game.ticks(1);
    Game.canvas.keyReleased('5');
    for (int i = 0; i < 200 && GameState.state == 1; i++) {
      Game.ticks(1);
    }
    assertEquals(8, GameState.state);
    readTalk();
    assertEquals(4, GameState.state);
    assertEquals(11, GameState.readStage(1));
    Game.ticks(1);
    assertEquals(11, screen.stageNumber);
  }

  @Test
  void endingTextScrollsBackToTheMenu() throws Exception {
    // Stage 28 opens straight into state 7 and saves 27 as the current stage.
    Game.play(28);
    assertEquals(7, GameState.state);
    assertEquals(27, GameState.readStage(1));
    // Still scrolling after 100 ticks, back at the main menu within 600 more.
    Game.ticks(100);
    assertEquals(7, GameState.state);
    Game.ticks(600);
    assertEquals(2, GameState.state);
  }

  /**
   * The enemy strikes a player with 5 health, who falls and leaves game over behind. Each tick is
   * tick 1, so the enemy does not wander off and the count does not fall on the tick the player
   * vanishes.
   */
  private static void fall() throws Exception {
    Actor enemy = meetEnemy(1, 400);
    StageScreen.player.stats[0] = 5;
    enemy.setFrame(8, 0);
    for (int i = 0; i < 200 && GameState.state == 1; i++) {
      StageScreen.tick = 0;
      Game.ticks(1);
    }
  }

  /** Mode 6's balls, actions 17 to 22 of group 9. */
  private static int ringBalls() {
    int balls = 0;
    for (int i = 0; i < ActorGroups.lists[9].length; i++) {
      if (ActorGroups.lists[9][i].action >= 17) balls++;
    }
    return balls;
  }

  @Test
  void gameOverRespawnsOrCountsDownToTheMenu() throws Exception {
    fall();
    assertEquals(3, GameState.state);
    assertNull(StageScreen.player);
    assertEquals(2, GameState.buttons.length);
    // With tick at 0, '5' is refused; seventeen ticks later it respawns the player at 100 health,
    // blinking for 60.
    StageScreen.tick = 0;
    Game.press('5');
    assertEquals(3, GameState.state, "not before the count first falls");
    Game.ticks(17);
    Game.press('5');
    assertEquals(1, GameState.state);
    assertEquals(100, StageScreen.player.stats[0]);
    assertEquals(60, StageScreen.player.stats[2], "blinking");
    // Felled by the fire organ while the ring (mode 6) runs, which its balls cannot hurt
    meetEnemy(1, 480);
    Actor organ = Game.first(10, 38);
    StageScreen.player.move(organ.x - 30, organ.y);
    // meetEnemy restarts stage 1 near the organ; weapon 5 in slot 0 then starts a ring of six
    // balls.
    Game.chooseWeapon(5, 0);
    Game.press('*');
    assertEquals(6, ringBalls());
    // 5 health and organ frame 3 let the organ's next hit fell the player within sixty ticks.
    StageScreen.player.stats[0] = 5;
    organ.setFrame(3, 0);
    for (int i = 0; i < 60 && GameState.state == 1; i++) {
      StageScreen.tick = 0;
      Game.ticks(1);
    }
    assertEquals(3, GameState.state);
    assertEquals(0, ringBalls(), "the ring's balls go with the player");
    // Ten right soft presses in state 3 reach the main menu.
    for (int i = 0; i < 10; i++) {
      Game.press(Game.RIGHT_SOFT);
    }
    assertEquals(2, GameState.state);
  }

  @Test
  void pauseMenuResumesOrAsksBeforeReturningToTheMainMenu() throws Exception {
    Game.play(11);
    Game.press(Game.LEFT_SOFT);
    assertEquals(2, GameState.state);
    Game.press(Game.OK);
    assertEquals(1, GameState.state, "continue");
    // '3' also pauses; Down and OK ask the question in state 1, and right soft answers no,
    // restoring two buttons.
    Game.press('3');
    Game.press(Game.DOWN);
    Game.press(Game.OK);
    assertEquals(1, GameState.state);
    assertNotNull(GameState.pendingRequest);
    Game.press(Game.RIGHT_SOFT);
    assertNull(GameState.pendingRequest, "no");
    assertEquals(2, GameState.buttons.length);
    Game.press(Game.LEFT_SOFT);
    Game.press(Game.DOWN);
    Game.press(Game.OK);
    Game.press(Game.LEFT_SOFT);
    assertEquals(2, GameState.state, "yes");
    assertNull(GameState.pendingRequest);
    Game.press(Game.OK);
    assertEquals(1, GameState.state, "the main menu starts the stage again");
    // The tutorial's first talk, paused at its second line
    Game.buy();
    Game.press('7');
    Game.ticks(1);
    Thread.sleep(400);
    Game.ticks(1);
    Game.press('7');
    Game.press('3');
    Game.press(Game.OK);
    assertEquals(8, GameState.state, "continue goes back to the talk");
    Thread.sleep(400);
    Game.ticks(1);
    Game.press('7');
    assertEquals(1, GameState.state, "at its second and last line");
    // After a fall, pause and continue return to game over with its two buttons.
    fall();
    Game.press('3');
    Game.press(Game.OK);
    assertEquals(3, GameState.state, "continue goes back to game over");
    assertEquals(2, GameState.buttons.length);
    Game.press(Game.RIGHT_SOFT);
    Game.press('5');
    assertEquals(1, GameState.state, "5 respawns once the count falls");
  }

  @Test
  void hiddenGameWaitsForAKey() throws Exception {
    Game.play(11);
    // While waiting for a key, ten ticks at speed 6 leave the player at x 60; any key ends the
    // wait.
    Game.canvas.hideNotify();
    assertTrue(GameState.waitingKey);
    StageScreen.player.vx = 6;
    Game.ticks(10);
    assertEquals(60, StageScreen.player.x, "nothing moves");
    Game.press('7');
    assertFalse(GameState.waitingKey);
    Game.hold(Game.RIGHT, 10);
    assertTrue(StageScreen.player.x > 100);
  }
}
