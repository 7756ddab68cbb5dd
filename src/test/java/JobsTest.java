import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** One test a job, from the real start. */
class JobsTest {
  @Test
  void mainMenuStartsTheSavedStage() throws Exception {
    Game.menu(11, 0);
    assertEquals(2, GameState.state);
    Game.press(Game.OK);
    StageScreen screen = (StageScreen) GameState.screen;
    assertEquals(1, GameState.state);
    assertEquals(11, screen.stageNumber);
    assertNotNull(StageScreen.player);
  }

  @Test
  void unpaidStageZeroAsksAndTheRefusedMessageChangesNothing() throws Exception {
    Game.menu(0, 0);
    Game.press(Game.OK);
    assertEquals(18, GameState.state);
    assertEquals(2, StageScreen.smsTotal);
    Game.press(Game.LEFT_SOFT);
    Game.ticks(1);
    assertEquals(18, GameState.state);
    assertEquals(0, GameState.readFlags(3));
    assertEquals(0, org.microemu.cldc.sms.Connection.delivered.size());
    Game.press(Game.RIGHT_SOFT);
    assertEquals(20, GameState.state);
    Game.press('7');
    assertEquals(2, GameState.state);
  }
}
