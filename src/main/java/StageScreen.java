/*
 * Runs one stage of a side-view action game and the screens around it. update() loads what the
 * newly entered GameState state needs, handleInput() advances one tick of that state, and draw()
 * paints it. In states 1, 3 and 8 each tick moves the camera, spawns map entities that come near
 * it and then runs updateAll. Each per-group updater turns an actor's action into a bit (1 <<
 * action) to pick its behaviour; setActorState takes velocities from frameTable, and
 * applyAnimation uses animTable to chain one action into the next. Damage and pickup contacts go
 * through hitTarget, which dispatches on target and attacker kind, while weapons keep running
 * across ticks through actionActive, attackMode and the per-mode counters. Static fields such as
 * player, actors, tick and the orbit coordinates are shared with the static helpers, and stage
 * numbers and purchase flags are saved through GameState.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StageScreen implements Drawable, Updatable, Touchable {
  /**
   * Rebuilt by enterStage for every stage. Besides background and camera work, it supplies the
   * margin, width and bottom that moveActor and placeEnemy clamp actors to.
   */
  public Level level;
  /**
   * A new instance is made per stage and is used here only for removeSprite. Adding, removing by
   * index and hit tests go through static ActorGroups members. Their lists hold group 0 (portals
   * and decorations), 1 (breakables), 2 (pickups), 3 (the player), 5 (enemies), 6 (enemy shots), 9
   * (player shots and effects) and 10 (organs).
   */
  public ActorGroups groups;
  /**
   * The single player actor, shared statically. addPlayer sets it, the end of the dying action
   * sets it to null, and respawnPlayer sets it again. Static helpers such as turnPlayer act on it
   * directly.
   */
  public static Actor player;
  /**
   * Screen bounds copied from GameState when the class loads; HUD, dialog and overlay positions
   * are all computed from these four values.
   */
  public static final int screenX = GameState.screenX;
  public static final int screenY = GameState.screenY;
  public static final int screenWidth = GameState.screenWidth;
  public static final int screenHeight = GameState.screenHeight;
  /**
   * Stage being played. enterStage reads it from save slot 1, and entering a portal overwrites it
   * with the portal's target. Stage 0 runs the tutorial, and stages 10, 20, 21 and up, 27 and 28
   * trigger special cases further down.
   */
  public int stageNumber;
  /**
   * Furthest stage reached, kept in save slot 0 and raised only when a portal leads past it.
   */
  public int maxStage;
  /**
   * While true, handleMapEntity still reports an entity in range but neither spawns nor removes
   * it. updateMapEntities then clears the flag and rescans from the last entry.
   */
  private boolean eventPending;
  /**
   * gameImages holds the five HUD images of gameImage.pak; keyImages and weaponImages hold slices
   * cut from two more images of that pak. All three are rebuilt on each stage entry.
   */
  private ImageSet gameImages;
  private ImageSet keyImages;
  private ImageSet weaponImages;
  /**
   * Static list of scenery built by addActor (kinds 11, 13, 17 and 18), updated by updateActors
   * and painted by drawActors.
   */
  public static Actor[] actors;
  /**
   * Equals actors.length after each addActor, and is the index at which the next actor is
   * inserted.
   */
  private int actorCount;
  // Per kind and action: flag bits, followed by the values those bits consume
  public int[][][] frameTable = {null, null, null, null,
      {{13, 0, 0}, {13, 0, 0}, {13, 0, 0}, {13, 0, 0}, {12, 0, 0}, {12, 0, 0}, {12, 0, 0}, {8, 0}, {12, 0, 0},
      {13, 0, 0}, {13, 0, 0}, {13, 0, 0}, {13, 0, 0}, {12, 0, 0}}, null, null, null,
      null, null, null, null, null, null,
      null, null, null, null, null, null,
      null, null, null, null, null, null,
      {{48, 0, 0}, {48, 0, 0}, {48, 0, 0}, {48, 0, 0}, {48, 0, 0}, {48, 0, 0}, {32, 0, 0}, {48, 0, 0}, {48, 0, 0}},
      {{48, 0, 0}, {48, 0, 0}, {48, 0, 0}, {48, 0, 0}, {48, 0, 0}, {48, 0, 0}, {32, 0, 0}, {48, 0, 0}, {48, 0, 0}},
      {{48, 0, 0}, {48, 0, 0}, {48, 0, 0}, {48, 0, 0}, {48, 0, 0}, {48, 0, 0}, {32, 0, 0}, {48, 0, 0}, {48, 0, 0}},
      {{48, 0, 0}, {48, 0, 0}, {48, 0, 0}, {48, 0, 0}, {48, 0, 0}, {48, 0, 0}, {32, 0, 0}, {48, 0, 0}, {48, 0, 0}},
      {{48, 0, 0}, {48, 0, 0}, {48, 0, 0}, {48, 0, 0}, {48, 0, 0}, {48, 0, 0}, {32, 0, 0}, {48, 0, 0}, {48, 0, 0},
      {48, 0, 0}},
      {{48, 0, 0}, {48, 0, 0}, {48, 0, 0}, {48, 0, 0}, {48, 0, 0}, {48, 0, 0}, {32, 0, 0}, {48, 0, 0}, {48, 0, 0},
      {48, 0, 0}, {48, 0, 0}, {48, 0, 0}}, null, null, null, null,
      null, null,
      {{48, 0, 0}, {48, 0, 0}, {48, 0, 0}, {48, 0, 0}, {48, 0, 0}, {48, 0, 0}, {48, 0, 0}, {48, 0, 0}, {48, 0, 0},
      {48, 0, 0}}};
  // Per kind and action: flag bits and the action that follows
  public final int[][][] animTable = {null, null, null, null,
      {{4}, {4}, {3, 0}, {3, 0}, {3, 5}, {3, 6}, {3, 7}, {3, 0}, {4}, {3, 0}, {3, 0}, {3, 0}, {3, 13}, {4}},
      null, null, null, null, null, null,
      null, null, null, null, null, null,
      null, null, null, null, null, null,
      null, null, null,
      {{4}, {4}, {3, 0}, {3, 4}, {3, 5}, {3, 6}, {3, 0}, {4}, {3, 0}},
      {{4}, {4}, {3, 0}, {3, 4}, {3, 5}, {3, 6}, {3, 0}, {4}, {3, 0}},
      {{4}, {4}, {3, 0}, {3, 4}, {3, 5}, {3, 6}, {3, 0}, {4}, {3, 0}},
      {{4}, {4}, {3, 0}, {3, 4}, {3, 5}, {3, 6}, {3, 0}, {4}, {3, 0}},
      {{4}, {4}, {3, 0}, {3, 4}, {3, 5}, {3, 6}, {3, 0}, {4}, {3, 0}, {3, 0}},
      {{4}, {4}, {3, 0}, {3, 4}, {3, 5}, {3, 6}, {3, 0}, {4}, {3, 0}, {3, 10}, {4}, {3, 0}}, null,
      null, null, null, null, null,
      {{4}, {4}, {3, 3}, {3, 4}, {3, 0}, {4}, {3, 7}, {3, 8}, {3, 0}, {4}}};
  /**
   * Incremented once per handleInput call. Every "tick % n" cadence in this class (AI rolls,
   * blinking, weapon waves, spawn drops) counts from it.
   */
  public static int tick;
  /**
   * Tutorial state for stage 0. triggerKind is the lesson from 0 to 4, and triggerStep stays -1
   * until that lesson's talk has been shown. triggerTimer is the wait afterwards, triggerHit
   * records whether the asked action was seen, and triggerDone marks the end, which lets portals
   * appear.
   */
  private int triggerStep;
  private int triggerKind;
  private int triggerTimer;
  private boolean triggerHit;
  private boolean triggerDone;
  /**
   * Dash pattern that tryDash matches against the codes recorded from dirCode. Two 3s mean a
   * horizontal key toward the facing side pressed twice.
   */
  public byte[][] keyCombo = {{3, 3}};
  /**
   * Set when a player combo hit lands on an enemy or an organ. checkAttackKeys and chainCombo
   * allow the next combo hit only after it is set.
   */
  private boolean enemyHit;
  /**
   * Maps a weapon icon index (0 to 5) to the attack mode that fireWeapon and startAction run. Mode
   * 2 appears in no entry.
   */
  public final int[] weaponModes = {0, 1, 3, 4, 5, 6};
  /**
   * One row per difficulty. Columns 0 and 1 bound the ticks until the next movement-mode pick. A
   * roll from 0 to 99 picks mode 0 within [col 2, col 3], mode 1 within (col 4, col 5], mode 3
   * within (col 6, col 7], and mode 2 otherwise. Example with difficulty 0: 0 to 50 stands still,
   * 51 to 70 wanders, 71 to 90 picks mode 3, and 91 to 99 picks mode 2.
   */
  private int[][] aiTable = {{60, 79, 0, 50, 50, 70, 70, 90}, {25, 30, 0, 20, 20, 70, 70, 80},
      {15, 20, 0, 20, 20, 30, 30, 59}};
  /**
   * 0 before stage 10, 2 on stages 10 and 27, and 1 elsewhere. It selects the aiTable row, the
   * enemy attack cooldown and the chase speed boost.
   */
  private int difficulty;
  /**
   * One row per enemy kind, in kind order from 25, so row = kind - 25; enemyStrike relies on this.
   * Columns are kind, max x speed, max y speed, x offset from the player for chase mode 3, the
   * same for mode 2, damage, and stun ticks. An offset of -35 stops the enemy 35 px left of the
   * player.
   */
  private final int[][] enemyTable = {{25, 3, 3, -35, 43, 1, 1}, {26, 2, 2, -35, 43, 8, 2}, {27, 2, 2, -100, 125, 12, 2},
      {28, 2, 2, -35, 43, 30, 18}, {29, 3, 2, -55, 55, 5, 2}, {30, 4, 3, -55, 55, 15, 18},
      {31, 1, 1, -100, 125, 15, 18}};
  /**
   * With spawnCount, makes updateSpawns drop kind 33 markers every 10 ticks. setupSpawnTimer turns
   * it on after the last boss's burst.
   */
  private boolean spawnPending;
  private int spawnCount;
  /**
   * Scratch angle and coordinates shared by updateOrbit and updateRing. The angle is in degrees,
   * stepped by 15 or 14 per tick and wrapped to 0 at 360.
   */
  public static int orbitAngle;
  public static int orbitX1;
  public static int orbitY1;
  public static int orbitX2;
  public static int orbitY2;
  public static int orbitX3;
  public static int orbitY3;
  /**
   * Radius of the mode 4 orbit. It grows by 6 px per tick up to 100 while orbitGrow is set, then
   * shrinks by 6, and reaching 0 ends the weapon.
   */
  public int orbitRadius = 0;
  public boolean orbitGrow;
  /**
   * Set by startFallingShots for stages 21 and up. While set, updateFallingShots drops stones from
   * the top of the view.
   */
  private boolean shotsFalling;
  /**
   * Mode of the weapon being run, chosen in fireWeapon. updateAttack, updatePlayerState (the cast
   * action) and the action 13 shot effect read it.
   */
  private byte attackMode;
  /**
   * Remaining mode 0 meteor spawns. It starts at 20, so 21 meteors fall before the weapon ends.
   */
  private byte attackTimer;
  /**
   * Per-mode counters set in startAction: shotsLeft for mode 1 pillar waves and shotCount for mode
   * 2 shots. spreadCount gives the mode 3 directions and is bounded by the eight rows of
   * dirVectors. ballCount is the number of mode 4 balls, strikeCount the number of mode 5 strikes,
   * and ringSize the number of mode 6 balls.
   */
  private byte shotsLeft;
  private byte shotCount;
  private byte spreadCount;
  private byte ballCount;
  private byte strikeCount;
  private byte ringSize;
  /**
   * True while a weapon is running. It blocks firing another weapon, makes updateAttack do its
   * work, and holds the player in action 13 until cleared.
   */
  private boolean actionActive;
  /**
   * Eight velocity pairs of 15 px per tick, clockwise from straight up (y grows downward). Spread
   * shot i takes pair i and action 5 + i.
   */
  private int[][] dirVectors = {{0, -15}, {15, -15}, {15, 0}, {15, 15}, {0, 15}, {-15, 15}, {-15, 0}, {-15, -15}};
  /**
   * Offsets from the player's position where mode 5 places its four strikes.
   */
  private int[][] hitOffsets = {{-38, 41}, {87, 10}, {22, -45}, {-84, -12}};
  /**
   * Balls of mode 4, created by the action 13 cast effect and moved each tick by updateOrbit. It
   * is null when no orbit exists.
   */
  private Actor[] orbitBalls;
  /**
   * Balls of mode 6, created in startAction and moved by updateRing. They are removed from group 9
   * when ringTimer runs out.
   */
  private Actor[] ringBalls;
  /**
   * Mode 6 duration. updateAttack tests it before decrementing it, so the ring is removed on the
   * 62nd call after being set to 60.
   */
  private int ringTimer;
  public boolean drawExtras = true;
  /**
   * Layout values computed in enterStage once the HUD images load. drawHud uses them to place the
   * three weapon slots.
   */
  private int hudX;
  private int hudIconWidth;
  private int hudSlotGap;
  private int hudGap;
  /**
   * Text panel shared by the talk pages of state 8 and the closing text of state 7. It is rebuilt
   * whenever either state is entered.
   */
  private TextPanel dialog;
  /**
   * Index into dialogLines of the page on screen.
   */
  private short dialogIndex;
  /**
   * talk.pak entry of the running talk. When its last page closes, entries 10, 12 and 14 jump to
   * stages 11, 21 and 28.
   */
  private int talkEntry;
  private String[] dialogLines;
  private ImageSet dialogImages;
  /**
   * Talk box width, leaving 20 px at each side of the screen.
   */
  public static final int dialogWidth = screenWidth - 40;
  /**
   * Game-over images loaded from deadNum.pak. update() releases them when play resumes in state 1.
   */
  private ImageSet deadImages;
  /**
   * Game-over counter, starting at 10. It also chooses the digit image, and reaching 0 leaves the
   * stage.
   */
  private byte countdown;
  /**
   * Position where the player finished dying, where respawnPlayer places the new player.
   */
  private int respawnX;
  private int respawnY;
  /**
   * Weapon screen images, loaded in enterWeaponSelect and released when update() enters state 1.
   */
  private ImageSet weaponUi;
  private ImageSet weaponIcons;
  /**
   * Positions relative to the slot panel corner (15, panelY). Rows 0, 2 and 4 place the three slot
   * frames, and rows 1, 3 and 5 place the icons inside them.
   */
  private int[][] slotOffsets = {{10, 18}, {26, 6}, {69, 16}, {90, 6}, {134, 16}, {160, 6}};
  /**
   * Two icon rows, each given as x, y and the amount taken off screenWidth for the row's width.
   * Icons 0 to 2 use row 0 and icons 3 to 5 use row 1.
   */
  private int[][] gridRows = {{40, 110, 80}, {40, 160, 80}};
  /**
   * Graphics anchors for the three icon columns: TOP | LEFT (20), TOP | HCENTER (17) and TOP |
   * RIGHT (24). cursor % 3 selects one.
   */
  private int[] anchors = {20, 17, 24};
  /**
   * Icon under the cursor, clamped to 0 to 5 in updateWeaponSelect.
   */
  private byte cursor;
  /**
   * Slot under the cursor, clamped to 0 to 2. Unlike cursor, it is not reset when the screen
   * opens.
   */
  private byte slotCursor;
  /**
   * False while picking an icon, true while picking the slot to put it in; each confirm toggles
   * it.
   */
  private boolean choosingSlot;
  /**
   * Icon index stored in each of the three slots, or -1 for an empty slot. update() empties all
   * slots in state 0 but keeps them across portal reloads in state 4.
   */
  private int[] weaponSelected = new int[3];
  /**
   * Messages sent so far and messages needed. The sent count is saved in flag word 3 above its low
   * four bits.
   */
  public static int smsSent;
  public static int smsTotal;
  public static String smsCommand;
  public static String smsNumber;
  /**
   * The SMS screen's panel, lines and flags are static so that the static helpers startPurchase,
   * loadSms, updateSms and drawSms can share them.
   */
  public static TextPanel smsPanel;
  public static ImageSet smsImages;
  public static String[] smsLines;
  /**
   * Set by a confirm in updateSms; the send itself happens on the next call.
   */
  public static boolean smsSending;

  // Spawns the map entity at index once it comes near the camera and removes it from the list
  private boolean handleMapEntity(int index) {
    // An entity counts as near when it lies at most 60 px outside any camera edge. Example:
    // cameraX 200 and cameraWidth 240 accept x from 140 to 500 inclusive.
    if (Level.entities[index].x >= Level.cameraX - 60 && Level.entities[index].x <= Level.cameraX + Level.cameraWidth + 60
        && Level.entities[index].y >= Level.cameraY - 60 && Level.entities[index].y <= Level.cameraY + Level.cameraHeight + 60) {
      if (!eventPending) {
        // A "dailog" entity opens talk entry param and is then removed like the others, so it
        // fires only once while this entity list lives.
        if (Level.entities[index].name.equals("dailog")) startTalk(Level.entities[index].param);
        // Map facing 8 becomes flip 0 and any other value becomes flip 1. param is the health byte
        // that spawnEnemy multiplies by 10.
        if (Level.entities[index].name.equals("enemy2")) spawnEnemy(26, Level.entities[index].x, Level.entities[index].y, Level.entities[index].facing == 8 ? (byte) 0 : (byte) 1, Level.entities[index].param, (byte) 2);
        else if (Level.entities[index].name.equals("enemy3")) spawnEnemy(27, Level.entities[index].x, Level.entities[index].y, Level.entities[index].facing == 8 ? (byte) 0 : (byte) 1, Level.entities[index].param, (byte) 2);
        else if (Level.entities[index].name.equals("enemy4")) spawnEnemy(28, Level.entities[index].x, Level.entities[index].y, Level.entities[index].facing == 8 ? (byte) 0 : (byte) 1, Level.entities[index].param, (byte) 2);
        else if (Level.entities[index].name.equals("enemy5")) spawnEnemy(29, Level.entities[index].x, Level.entities[index].y, Level.entities[index].facing == 8 ? (byte) 0 : (byte) 1, Level.entities[index].param, (byte) 2);
        else if (Level.entities[index].name.equals("boss1")) spawnEnemy(30, Level.entities[index].x, Level.entities[index].y, Level.entities[index].facing == 8 ? (byte) 0 : (byte) 1, Level.entities[index].param, (byte) 2);
        else if (Level.entities[index].name.equals("boss2")) spawnEnemy(31, Level.entities[index].x, Level.entities[index].y, Level.entities[index].facing == 8 ? (byte) 0 : (byte) 1, Level.entities[index].param, (byte) 2);
        else if (Level.entities[index].name.equals("mapting_wine")) addBreakable(34, Level.entities[index].x, Level.entities[index].y, (byte) 2, Level.entities[index].facing == 8 ? (byte) 0 : (byte) 1, 0);
        else if (Level.entities[index].name.equals("mapthing_bucket")) addBreakable(35, Level.entities[index].x, Level.entities[index].y, (byte) 2, Level.entities[index].facing == 8 ? (byte) 0 : (byte) 1, 0);
        else if (Level.entities[index].name.equals("organ_hands")) addOrgan(37, Level.entities[index].x, Level.entities[index].y, 0, 0, 0, Level.entities[index].facing == 8 ? (byte) 0 : (byte) 1, (byte) 2);
        else if (Level.entities[index].name.equals("organ_fire")) addOrgan(38, Level.entities[index].x, Level.entities[index].y, 0, 0, Level.entities[index].param, Level.entities[index].facing == 8 ? (byte) 0 : (byte) 1, (byte) 2);
        // Removing entry index shifts only later entries, which updateMapEntities has already
        // visited.
        Level.entities = Level.resizeEntities(Level.entities, index, -1);
      }
      // Returns true for any entity in range, including one kept in place because eventPending was
      // set; the caller ignores the result.
      return true;
    }
    return false;
  }

  private void updateMapEntities() {
    // Walks backwards so that removing entry i leaves the entries still to be checked at their
    // indexes.
    for (int i = Level.entities.length - 1; i >= 0; i--) {
      handleMapEntity(i);
      if (eventPending) {
        eventPending = false;
        i = Level.entities.length - 1;
      }
    }
  }

  // Prepares the resources of the state that was just entered
  public final void update() {
    // Each state entry starts with no stale key presses and no pending key wait.
    GameState.clearKeys();
    GameState.waitingKey = false;
    switch (GameState.state) {
      // State 0 starts play from the menu. All three weapon slots are emptied first, and any
      // exception raised while building the stage is printed and not rethrown.
      case 0: {
        for (int i = 0; i < weaponSelected.length; i++) {
          weaponSelected[i] = -1;
        }
        try {
          enterStage();
          return;
        } catch (Exception e) {
          e.printStackTrace();
          return;
        }
      }
      case 1: {
        // Returning to play drops cached resources and the game-over and weapon-screen images,
        // then re-adds the two soft buttons built from gameImages.
        GameUtil.releaseAll();
        releaseDeadImages();
        addStageButtons();
        releaseWeaponImages();
        return;
      }
      case 3: {
        enterGameOver();
        return;
      }
      // State 4 rebuilds the stage after a portal, a boss talk or jumpToStage. Unlike state 0 it
      // keeps the weapon slots, so the player's choices carry into the next stage.
      case 4: {
        enterStage();
        return;
      }
      case 5:
        return;
      case 6:
        return;
      case 7: {
        // State 7 shows talk.pak entry 8 over the whole screen; handleInput opens menu 2 once its
        // text has finished.
        dialog = new TextPanel(2, screenWidth - 8, screenHeight, -1, -65536, 0, 1);
        dialog.setText(GameUtil.toText(GameUtil.loadPakEntry("/talk.pak", 8)));
        dialog.setColors(-65536, -1, 495);
        return;
      }
      case 8: {
        // Talk resources are built only while dialogImages is null. handleInput releases and nulls
        // them after the last page, so the next startTalk loads the lines of its own talkEntry.
        if (dialogImages == null) {
          GameUtil.loadPak("/talk.pak");
          dialogImages = new ImageSet();
          for (int i = 0; i < 1; i++) {
            dialogImages.add(GameUtil.loadImage(i));
            new StringBuffer().append("dailogImage:   ").append(i).toString();
          }
          // The talk.pak entry holds one line per page.
          dialogLines = GameUtil.splitLines(GameUtil.loadPakEntry("/talk.pak", talkEntry), '\n');
          GameUtil.releasePak();
          // Stage 0 builds the panel with an extra true argument; other stages use the
          // seven-argument constructor.
          if (stageNumber == 0) {
            dialog = new TextPanel(1, dialogWidth, 80, 0, 0, 0, 0, true);
          } else {
            dialog = new TextPanel(1, dialogWidth, 80, 0, 0, 0, 0);
          }
          dialog.charDelay = 8;
          dialog.setColors(-1, -16777216, 170);
          dialogIndex = 0;
          dialog.setText(dialogLines[dialogIndex]);
          // Puts every enemy in group 5 back to action 0 as the talk opens. updateEnemy keeps them
          // there for as long as the state stays 8.
          int i = ActorGroups.lists[5].length;
          while (--i >= 0) {
            setActorState(ActorGroups.lists[5][i], 0, 0, 0);
          }
          return;
        }
        break;
      }
      case 9: {
        // State 9 is the weapon slot screen; handleInput sends every tick there to
        // updateWeaponSelect.
        enterWeaponSelect();
        break;
      }
      default:
        break;
    }
  }

  /**
   * Clearing these references makes the null check in enterStage reload gameImage.pak on every
   * stage entry.
   */
  private final void releaseStageImages() {
    if (this.gameImages != null) this.gameImages = null;
    if (this.keyImages != null) this.keyImages = null;
    if (this.weaponImages != null) this.weaponImages = null;
  }

  /**
   * Called from enterStage after stageNumber is read. Stage 0 arms the tutorial at lesson 0, and
   * stages 21 and up get falling stones. Difficulty becomes 2 on stages 10 and 27, 0 below stage
   * 10 and 1 elsewhere; for example stage 12 gives 1 and stage 5 gives 0.
   */
  private final void updateDifficulty() {
    if (this.stageNumber == 0) this.resetTriggers(0);
    // Cancels any marker drops scheduled on the previous stage.
    this.spawnPending = false;
    if (this.stageNumber >= 21) this.startFallingShots();
    if (this.stageNumber == 10 || this.stageNumber == 27) this.difficulty = 2;
    else if (this.stageNumber < 10) this.difficulty = 0;
    else this.difficulty = 1;
  }

  /**
   * Loads the saved stage, builds its Level and actors, and moves to play. The order matters:
   * images and HUD sizes come first, then the Level, whose entity list spawnMapObjects reads to
   * create the player that the first camera target needs.
   */
  private final void enterStage() {
    GameUtil.selectPak(8);
    // Save slot 1 holds the stage to play and slot 0 holds the furthest stage reached.
    this.stageNumber = GameState.readStage(1);
    this.maxStage = GameState.readStage(0);
    this.difficulty = 1;
    this.clearActors();
    // Stage 28 builds no level. Instead, 27 is stored as the current stage and saved, and state 7
    // shows the closing text.
    if (28 == this.stageNumber) {
      GameState.writeStage(1, 27);
      GameState.saveProgress(1);
      GameState.setState(7);
      return;
    }
    GameState.clearFlags();
    this.releaseStageImages();
    this.updateDifficulty();
    if (this.gameImages == null) {
      GameUtil.loadPak("/gameImage.pak");
      this.gameImages = new ImageSet();
      for (int i = 0; i <= 4; i++) {
        this.gameImages.add(GameUtil.loadImage(i));
        new StringBuffer().append("gameUIImage:   ").append(i).toString();
      }
      this.keyImages = new ImageSet();
      for (int i = 0; i < 3; i++) {
        // Cuts three 9 x 11 key images side by side from pak image 5, at x = 0, 9 and 18.
        this.keyImages.add(Image.createImage(GameUtil.loadImage(5), i * 9, 0, 9, 11, 0));
        new StringBuffer().append("uikeyImage:   ").append(i).toString();
      }
      this.weaponImages = new ImageSet();
      for (int i = 0; i < 6; i++) {
        // Cuts six 25 x 19 icons from pak image 6. The icon index stored in a weapon slot selects
        // one of them on the HUD.
        this.weaponImages.add(Image.createImage(GameUtil.loadImage(6), i * 25, 0, 25, 19, 0));
        new StringBuffer().append("uiWeaponImage:   ").append(i).toString();
      }
      GameUtil.releasePak();
      // hudSlotGap is a third of the width left after a hudX margin on each side. hudGap halves
      // whatever remains of a slot after one key image and one icon, since the shift applies to
      // the whole difference. Example: screenWidth 240 and hudX 40 give (240 - 80) / 3 = 53, and
      // then (53 - 9 - 25) >> 1 = 9.
      this.hudX = this.gameImages.width(3);
      this.hudIconWidth = this.weaponImages.width(0);
      this.hudSlotGap = (screenWidth - (this.hudX << 1)) / 3;
      this.hudGap = this.hudSlotGap - this.keyImages.width(0) - this.weaponImages.width(0) >> 1;
    }
    if (this.level != null) this.level = null;
    this.level = new Level(this.stageNumber, this);
    this.level.setView(screenWidth >> 1, screenHeight >> 1, screenWidth >> 2, screenHeight >> 2);
    this.groups = new ActorGroups();
    // A running weapon's effects went with the old groups, so none runs on entering a stage.
    this.actionActive = false;
    // player is cleared so that only a "firPlayer" entity of the new map sets it through
    // addPlayer. The followTarget call just below dereferences it, so every map needs one.
    player = null;
    this.spawnMapObjects();
    // The first camera target lies one eighth of the screen width ahead of the player. Facing 1
    // moves toward smaller x, so the target is placed left of the player. Example: width 240,
    // player.x 500 and facing 0 give 530.
    this.level.followTarget(player.facing == 1 ? player.x - screenWidth / 8 : player.x + screenWidth / 8, player.y, 100, 100);
    GameUtil.releaseAll();
    Level.clampCamera();
    GameState.changeState(1);
    // Runs the near-camera check once before play, so entities already in view are spawned for the
    // first frame.
    this.updateMapEntities();
    changeScene(1);
    // On stage 0, zero in the low four bits of flag word 3 means the unlock from the SMS flow has
    // not been recorded, so the purchase screen opens at once.
    if (0 == this.stageNumber && (GameState.readFlags(3) & 0xf) == 0) {
      startPurchase(0);
      return;
    }
  }

  /**
   * Empties the static scenery list; addActor then grows it one slot per call.
   */
  private final void clearActors() {
    actors = new Actor[0];
    this.actorCount = 0;
  }

  /**
   * Appends one scenery actor to the static list. frame is one-based: 0 or 1 select action 0 and 3
   * selects action 2. The action <= 0 test also catches negative bytes.
   */
  private final void addActor(int kind, int x, int y, byte frame, byte flip, byte layer) {
    actors = resizeActors(actors, this.actorCount, 1);
    Actor actor = Actor.create(kind, x, y, layer);
    actors[this.actorCount] = actor;
    byte action = (byte) (frame - 1);
    actor.setFrame(action <= 0 ? 0 : action, 0);
    if (flip == 1) actor.flip(1);
    ++this.actorCount;
  }

  /**
   * Visibility is recomputed every tick with a 120 px horizontal and 60 px vertical margin. Kind
   * 18 is moved to the camera origin each tick, so it stays fixed on screen.
   */
  private final void updateActors() {
    if (null == actors) return;
    for (int i = 0; i < actors.length; i++) {
      hideOutsideView(actors[i], 120, 60);
      actors[i].animate();
      switch (actors[i].kind) {
        case 18:
          actors[i].move(Level.cameraX, Level.cameraY);
          break;
        default:
          break;
      }
    }
  }

  /**
   * A swap pass compares depth over every pair of entries. Drawing then runs from the last index
   * down to 0, so whatever the pass leaves at the end is painted first.
   */
  private static void drawActors(Graphics graphics) {
    if (null == actors) return;
    for (int i = 0; i < actors.length - 1; i++) {
      for (int j = 0; j < actors.length; j++) {
        if (actors[i].depth >= actors[j].depth) {
          Actor swap = actors[i];
          actors[i] = actors[j];
          actors[j] = swap;
        }
      }
    }
    int i = actors.length;
    while (--i >= 0) {
      actors[i].draw(graphics);
    }
  }

  /**
   * Reads every Level entity once when the stage is built. Portals ("stage") and the player share
   * an if-else; the later tests are separate ifs, so each name is compared against every kind.
   * addActor puts objects in the static list and addMapObject puts them in group 0, and both flip
   * unless the map facing is 8.
   */
  private final void spawnMapObjects() {
    for (int i = Level.entities.length - 1; i >= 0; i--) {
      new StringBuffer().append("+++++++++++++++ : ").append(Level.entities[i].name).toString();
      // param carries the stage number that the portal leads to.
      if (Level.entities[i].name.equals("stage")) this.addPortalStage(Level.entities[i].x, Level.entities[i].y, Level.entities[i].param);
      else if (Level.entities[i].name.equals("firPlayer")) this.addPlayer(4, Level.entities[i].x, Level.entities[i].y, Level.entities[i].facing == 8 ? (byte) 0 : (byte) 1, (byte) 2);
      if (Level.entities[i].name.equals("mapobject_background")) this.addActor(11, Level.entities[i].x, Level.entities[i].y, (byte) 0, Level.entities[i].facing == 8 ? (byte) 0 : (byte) 1, (byte) 0);
      if (Level.entities[i].name.equals("mapobject_decorate")) this.addMapObject(12, Level.entities[i].x, Level.entities[i].y, Level.entities[i].param, Level.entities[i].facing == 8 ? (byte) 0 : (byte) 1, (byte) 2);
      if (Level.entities[i].name.equals("mapobject_tree")) this.addActor(13, Level.entities[i].x, Level.entities[i].y, Level.entities[i].param, Level.entities[i].facing == 8 ? (byte) 0 : (byte) 1, (byte) 2);
      if (Level.entities[i].name.equals("mapobject_box")) this.addMapObject(14, Level.entities[i].x, Level.entities[i].y, Level.entities[i].param, Level.entities[i].facing == 8 ? (byte) 0 : (byte) 1, (byte) 2);
      if (Level.entities[i].name.equals("mapobject_house")) this.addMapObject(15, Level.entities[i].x, Level.entities[i].y, Level.entities[i].param, Level.entities[i].facing == 8 ? (byte) 0 : (byte) 1, (byte) 2);
      if (Level.entities[i].name.equals("mapobject_railing")) this.addMapObject(16, Level.entities[i].x, Level.entities[i].y, Level.entities[i].param, Level.entities[i].facing == 8 ? (byte) 0 : (byte) 1, (byte) 2);
      if (Level.entities[i].name.equals("mapobject_water")) this.addActor(17, Level.entities[i].x, Level.entities[i].y, Level.entities[i].param, Level.entities[i].facing == 8 ? (byte) 0 : (byte) 1, (byte) 1);
      if (Level.entities[i].name.equals("mapobject_flag")) this.addMapObject(19, Level.entities[i].x, Level.entities[i].y, Level.entities[i].param, Level.entities[i].facing == 8 ? (byte) 0 : (byte) 1, (byte) 2);
      // Lights always start in action 0, whatever param says.
      if (Level.entities[i].name.equals("mapobject_light")) this.addMapObject(20, Level.entities[i].x, Level.entities[i].y, (byte) 0, Level.entities[i].facing == 8 ? (byte) 0 : (byte) 1, (byte) 2);
      if (Level.entities[i].name.equals("mapobject_back1")) this.addActor(18, Level.entities[i].x, Level.entities[i].y, (byte) 0, Level.entities[i].facing == 8 ? (byte) 0 : (byte) 1, (byte) 0);
      if (Level.entities[i].name.equals("mapobject_statue")) this.addMapObject(21, Level.entities[i].x, Level.entities[i].y, Level.entities[i].param, Level.entities[i].facing == 8 ? (byte) 0 : (byte) 1, (byte) 2);
      if (Level.entities[i].name.equals("mapobject_skeleton")) this.addMapObject(22, Level.entities[i].x, Level.entities[i].y, Level.entities[i].param, Level.entities[i].facing == 8 ? (byte) 0 : (byte) 1, (byte) 2);
      if (Level.entities[i].name.equals("mapobject_stone")) this.addMapObject(23, Level.entities[i].x, Level.entities[i].y, Level.entities[i].param, Level.entities[i].facing == 8 ? (byte) 0 : (byte) 1, (byte) 2);
      if (Level.entities[i].name.equals("mapobject_mountain")) this.addMapObject(24, Level.entities[i].x, Level.entities[i].y, Level.entities[i].param, Level.entities[i].facing == 8 ? (byte) 0 : (byte) 1, (byte) 2);
    }
  }

  // Inserts (delta > 0) or removes (delta < 0) slots at the given index
  private static Actor[] resizeActors(Actor[] source, int index, int delta) {
    int length = source.length;
    Actor[] result = new Actor[length + delta];
    System.arraycopy(source, 0, result, 0, index);
    if (delta > 0) {
      // Insertion example: length 3, index 1 and delta 1 give length 4, with source[1..2] moved to
      // result[2..3] and result[1] left null. addActor always inserts at the end.
      System.arraycopy(source, index, result, index + delta, length - index);
    } else {
      // Removal example: length 3, index 1 and delta -1 copy source[2] into result[1], dropping
      // the entry that was at index 1.
      System.arraycopy(source, index - delta, result, index, length + delta - index);
    }
    return result;
  }

  /**
   * Clears SceneController and switches it to scene. enterStage uses scene 1, and the key-wait
   * exit in handleInput switches to scene 1 as well.
   */
  private static void changeScene(int scene) {
    SceneController.clear();
    SceneController.switchTo(scene);
  }

  /**
   * The camera follows the player only in state 1, using 25, 25 instead of the 100, 100 used at
   * stage start. In states 3 and 8 it stays put, but near entities still spawn.
   */
  private final void updateCamera() {
    if (player == null) return;
    if (GameState.state == 1) this.level.followTarget(player.x, player.y, 25, 25);
    this.updateMapEntities();
  }

  /**
   * Restarts actor at frame 0 of action and applies that action's frameTable row. Each set bit
   * consumes the next value, in the order 1, 2 or 4, 8, 16, 32, 64. Example: player action 0 {13,
   * 0, 0} has bits 1, 4 and 8, so it turns toward dx and sets vx = dx * 0 and vy = dy * 0; enemy
   * rows {48, 0, 0} set vx and vy to 0 outright. A row is needed for actor.kind, and frameTable
   * has rows for kinds 4, 26 to 31 and 38.
   */
  private final boolean setActorState(Actor actor, int action, int dx, int dy) {
    actor.frame = 0;
    actor.setFrame(action, 0);
    int[] entry = this.frameTable[actor.kind][action];
    int flags = entry[0];
    int offset = 1;
    // Bit 1 always turns the static player, and only kind 4 rows set it.
    if (GameUtil.hasBit(flags, 1)) turnPlayer(dx);
    if (GameUtil.hasBit(flags, 2)) {
      actor.vx = (actor.facing == 0 ? 1 : -1) * entry[offset++];
    } else if (GameUtil.hasBit(flags, 4)) {
      actor.vx = dx * entry[offset++];
    }
    if (GameUtil.hasBit(flags, 8)) {
      actor.vy = dy * entry[offset++];
    }
    if (GameUtil.hasBit(flags, 16)) {
      actor.vx = entry[offset++];
    }
    if (GameUtil.hasBit(flags, 32)) {
      actor.vy = entry[offset++];
    }
    if (GameUtil.hasBit(flags, 64)) {
      actor.mode = entry[offset];
    }
    return true;
  }

  /**
   * Chains actions through animTable. Bit 1 switches to entry[1] once the last frame is reached;
   * bit 16 does so on frame 0 and is read only when bit 1 is clear. Bit 2 calls isAnimDone and bit
   * 4 calls animate. Example: player rows {3, 5}, {3, 6}, {3, 7} and {3, 0} make actions 4, 5, 6
   * and 7 play in turn and return to idle, while {4} rows just loop.
   */
  private final void applyAnimation(Actor actor, int dx, int dy) {
    int[] entry = this.animTable[actor.kind][actor.action];
    int flags = entry[0];
    if (GameUtil.hasBit(flags, 1)) {
      if (actor.frame == actor.frames.length - 1) {
        this.setActorState(actor, entry[1], dx, dy);
      }
    } else if (GameUtil.hasBit(flags, 16) && actor.frame == 0) {
      this.setActorState(actor, entry[1], dx, dy);
    }
    if (GameUtil.hasBit(flags, 2)) {
      actor.isAnimDone();
    }
    if (GameUtil.hasBit(flags, 4)) {
      actor.animate();
    }
  }

  /**
   * Runs one tick of the current state and is the only place tick increases. A pending yes/no
   * request or a pending key wait is handled first and ends the tick; otherwise the state picks
   * the work, and states 1, 3 and 8 run the whole simulation.
   */
  public final void handleInput() {
    ++tick;
    if (GameState.pendingRequest != null) {
      // Answers -2 and 0 clear the request and re-add the stage buttons. Answer 1 leaves the stage
      // with leaveStage(2), and any other answer keeps waiting.
      switch (GameState.requestAnswer()) {
        case -2:
          GameState.clearRequest();
          break;
        case 0:
          GameState.clearRequest();
          GameState.pendingRequest = null;
          break;
        case 1:
          GameState.leaveStage(2);
          return;
        default:
          return;
      }
      this.addStageButtons();
      return;
    }
    // While a key wait is pending, any key (mask -1) or the OK button ends it and re-enters scene
    // 1; nothing else runs that tick.
    if (GameState.waitingKey) {
      if (GameState.keyHeld(-1) || GameState.keyPressed(BitmapFont.KEY_OK)) {
        GameState.waitingKey = false;
        if (GameState.state == 1) this.addStageButtons();
        SceneController.switchTo(1);
        return;
      }
    } else {
      switch (GameState.state) {
        case 1:
        case 3:
        case 8: {
          // && binds before ||, so the B button opens menu 2 in states 1, 3 and 8 while key mask
          // 65536 does so only in state 1. The weapon-screen test below follows the same pattern
          // with the A button and mask 131072.
          if (GameState.state == 1 && GameState.keyHeld(65536) || GameState.keyPressed(BitmapFont.KEY_B)) {
            GameState.openMenu(2, 0, 0);
            return;
          }
          if (GameState.state == 1 && GameState.keyHeld(131072) || GameState.keyPressed(BitmapFont.KEY_A)) {
            GameState.changeState(9);
          }
          // The fixed order each tick is: screen shake, camera and entity spawning, shared timers
          // and frames, line list reset, all actor groups, the running weapon, and then the
          // tutorial trigger.
          this.level.updateShake();
          this.updateCamera();
          GameUtil.updateTimers();
          GameUtil.updateFrames();
          GameUtil.clearLines();
          this.updateAll();
          this.updateAttack();
          this.updateTrigger();
          // In state 8 each finished page advances to the next. After the last page the talk
          // resources are released; talk 10 jumps to stage 11, 12 to stage 21 and 14 to stage 28,
          // and any other talk returns to play.
          if (8 == GameState.state) {
            if (this.dialog.finished()) {
              if (this.dialogIndex >= this.dialogLines.length - 1) {
                this.dialogIndex = 0;
                this.dialog.release();
                this.dialog = null;
                this.dialogLines = null;
                this.dialogImages.release();
                this.dialogImages = null;
                if (this.talkEntry == 10) {
                  jumpToStage(11);
                  return;
                }
                if (this.talkEntry == 12) {
                  jumpToStage(21);
                  return;
                }
                if (this.talkEntry == 14) {
                  jumpToStage(28);
                  return;
                }
                GameState.setState(1);
                return;
              }
              this.dialog.setText(this.dialogLines[this.dialogIndex + 1]);
              this.dialogIndex++;
              return;
            }
            break;
          }
          // Game over still runs the simulation for the tick and then adds the countdown logic.
          if (3 == GameState.state) {
            this.updateGameOver();
            return;
          }
          break;
        }
        case 6:
          return;
        case 7: {
          // The closing text of state 7 opens menu 2 once its panel has finished.
          if (this.dialog.finished()) {
            GameState.enterMenu(2);
            return;
          }
          break;
        }
        case 9: {
          this.updateWeaponSelect();
          return;
        }
        // State 18 is the SMS purchase screen. updateSms returns 1 for a sent message and 2 for a
        // refusal; each success raises smsSent, and until smsTotal is reached the count is saved
        // and the screen waits for the next confirm.
        case 18: {
          try {
            int result;
            if ((result = updateSms()) == 1) {
              // With more than one message needed, the panel shows the running count as smsSent +
              // 1 out of smsTotal.
              if (smsPanel != null && smsTotal != 1) {
                smsPanel.setText(new StringBuffer()
                    .append("\u53d1\u9001\u77ed\u4fe1\u6210\u529f\n\u53d1\u9001\u6761\u6570:")
                    .append(smsSent + 1).append("/").append(smsTotal).toString());
              }
              GameState.waitingKey = false;
              // The count is kept in bits 4 and up of flag word 3, with the low unlock bits left
              // as they were. Example: the second message of three with low bits 0 stores 2 << 4 =
              // 32.
              if (++smsSent < smsTotal) {
                try {
                  int unlocked = GameState.readFlags(3) & 0xf;
                  int sent = smsSent << 4;
                  Thread.sleep(200L);
                  GameState.writeFlags(3, sent | unlocked);
                  Thread.sleep(200L);
                  GameState.saveProgress(0);
                  Thread.sleep(200L);
                  break;
                } catch (Exception e) {
                  e.printStackTrace();
                  break;
                }
              }
              if (smsPanel != null) {
                smsPanel.setText("\u53d1\u9001\u6210\u529f,\u5df2\u8d2d\u4e70\u5173\u5361\u5f00\u901a");
              }
              try {
                Thread.sleep(1000L);
              } catch (InterruptedException e) {}
              // After the last message the count is stored together with low bit 1, which
              // enterStage reads as unlocked, and state 19 follows.
              GameState.writeFlags(3, smsSent << 4 | 1);
              GameState.saveProgress(0);
              GameState.setState(19);
              break;
            }
            // A refusal resets smsSent only in memory, shows a fixed message for a second and
            // moves to state 20.
            if (result == 2) {
              smsSent = 0;
              if (smsPanel != null) {
                smsPanel.setText("\u672a\u53d1\u9001\u77ed\u4fe1");
              }
              try {
                Thread.sleep(1000L);
              } catch (InterruptedException e) {}
              GameState.waitingKey = false;
              GameState.setState(20);
            }
            return;
          } catch (Exception e) {
            e.printStackTrace();
            return;
          }
        }
        case 19: {
          // States 19, 20 and 21 move on after any key or whenever frameCounter is a multiple of
          // 60. They lead to play, to menu 2 and to leaving the stage respectively.
          if (!GameState.keyHeld(-1) && GameUtil.frameCounter % 60 != 0) break;
          GameState.changeState(1);
          return;
        }
        case 20: {
          if (!GameState.keyHeld(-1) && GameUtil.frameCounter % 60 != 0) break;
          GameState.enterMenu(2);
          return;
        }
        case 21: {
          if (!GameState.keyHeld(-1) && GameUtil.frameCounter % 60 != 0) break;
          GameState.leaveStage(2);
          break;
        }
        default:
          break;
      }
    }
  }

  /**
   * Runs the scenery list, falling stones and scheduled drops, then the groups in the order 0, 1,
   * 5, 3, 6, 9, 2, 10. An actor state changed by an earlier group is what later groups see in the
   * same tick.
   */
  private final void updateAll() {
    this.updateActors();
    this.updateFallingShots();
    this.updateSpawns();
    GameUtil.updateTimers();
    this.updateGroup0();
    this.updateGroup1();
    this.updateGroup5();
    this.updateGroup3();
    this.updateGroup6();
    this.updateGroup9();
    this.updateGroup2();
    this.updateGroup10();
  }

  /**
   * Saves stage as the current stage and switches to state 4, whose update() rebuilds the level
   * through enterStage.
   */
  private static void jumpToStage(int stage) {
    GameState.writeStage(1, stage);
    GameState.changeState(4);
    GameState.saveProgress(1);
  }

  /**
   * triggerStep -1 means the talk for lesson kind has not been shown yet; the timer starts at 60
   * for the wait that follows it.
   */
  private final void resetTriggers(int kind) {
    this.triggerStep = -1;
    this.triggerKind = kind;
    this.triggerTimer = 60;
    this.triggerHit = false;
    this.triggerDone = false;
  }

  // Tutorial on the first stage: shows a talk, then waits for the player to perform the matching action
  private final void updateTrigger() {
    // Runs only in state 1. While a talk is open in state 8 it returns early, so the wait starts
    // only after the talk closes.
    if (GameState.state != 1 || this.triggerDone) return;
    if (this.stageNumber == 0) {
      // Opens talk entry triggerKind + 1 once for each lesson; the waiting switch below runs on
      // later ticks.
      if (this.triggerStep == -1) {
        switch (this.triggerKind) {
          case 0:
            this.startTalk(1);
            break;
          case 1:
            this.startTalk(2);
            break;
          case 2:
            this.startTalk(3);
            break;
          case 3:
            this.startTalk(4);
            break;
          case 4:
            this.startTalk(5);
            break;
          default:
            break;
        }
        this.triggerStep = 0;
        return;
      }
      // Steps 0 to 2 wait for the player to walk (1), start a combo (9) and dash (2). The
      // post-decrement gives 61 ticks. If the action was seen the next step follows, otherwise the
      // same talk repeats. Steps 3 and 4 advance at once, and step 4 sets triggerDone, which lets
      // stage portals appear.
      switch (this.triggerKind) {
        case 0: {
          if (this.triggerTimer-- <= 0) {
            if (this.triggerHit) {
              this.resetTriggers(1);
              return;
            }
            this.resetTriggers(0);
            return;
          }
          // A single tick of walking during the wait is enough to pass, even if the player stops
          // again.
          if (player.action == 1) {
            this.triggerHit = true;
            return;
          }
          break;
        }
        case 1: {
          if (this.triggerTimer-- <= 0) {
            if (this.triggerHit) {
              this.resetTriggers(2);
              return;
            }
            this.resetTriggers(1);
            return;
          }
          if (player.action == 9) {
            this.triggerHit = true;
            return;
          }
          break;
        }
        case 2: {
          if (this.triggerTimer-- <= 0) {
            if (this.triggerHit) {
              this.resetTriggers(3);
              return;
            }
            this.resetTriggers(2);
            return;
          }
          if (player.action == 2) {
            this.triggerHit = true;
            return;
          }
          break;
        }
        case 3: {
          this.resetTriggers(4);
          return;
        }
        case 4: {
          this.triggerDone = true;
          break;
        }
        default:
          break;
      }
    }
  }

  /**
   * Adds a decoration to group 0 using the same one-based frame rule as addActor; updateScenery
   * animates it while it is near the camera.
   */
  private final void addMapObject(int kind, int x, int y, byte frame, byte flip, byte layer) {
    Actor actor = Actor.create(kind, x, y, layer);
    byte action = (byte) (frame - 1);
    actor.setFrame(action <= 0 ? 0 : action, 0);
    if (flip == 1) actor.flip(1);
    ActorGroups.addActor(0, actor);
  }

  /**
   * Portals are kind 0 in group 0 and start hidden. timer holds the target stage that
   * updateScenery saves when the player enters.
   */
  private final void addPortalStage(int x, int y, int target) {
    Actor actor = Actor.create(0, x, y, (byte) 0);
    actor.timer = target;
    actor.setFrame(0, 0);
    actor.visible = false;
    ActorGroups.addActor(0, actor);
  }

  private final void updateScenery(Actor actor) {
    switch (actor.kind) {
      case 0: {
        // Portals more than a screen width from the view are skipped entirely.
        if (this.isOutsideView(actor, screenWidth, screenWidth)) return;
        // && binds before ||. Portals appear on stages above 0 once group 5 holds no enemies, and
        // on stage 0 once the tutorial has set triggerDone.
        if (this.stageNumber > 0 && ActorGroups.lists[5].length <= 0 || this.stageNumber == 0 && this.triggerDone) {
          actor.visible = true;
          if (!actor.visible && actor.action == 0) {
            actor.setFrame(0, 0);
          }
        }
        if (!actor.visible) return;
        // Action 0 plays once as the opening and then switches to action 1, the looping state in
        // which the portal can be entered.
        if (actor.action == 0) {
          if (actor.isAnimDone()) {
            actor.setFrame(1, 0);
            return;
          }
          break;
        }
        if (actor.action == 1) {
          actor.animate();
          // Entering needs box 2 of the portal to touch box 1 of the player while the player
          // idles, walks or dashes (actions 0 to 2). The target becomes the saved current stage
          // and raises the furthest stage when larger, and state 4 rebuilds the level.
          if (player != null && ActorGroups.hitTest(actor, 2, player, 1) && (player.action == 1 || player.action == 0 || player.action == 2)) {
            new StringBuffer().append("curStageNumber: ").append(this.stageNumber).toString();
            this.stageNumber = actor.timer;
            GameState.writeStage(1, this.stageNumber);
            new StringBuffer().append("\u5b58\u5165\u5f53\u524d\u5173\u5361: ").append(this.stageNumber).toString();
            if (this.stageNumber > this.maxStage) {
              this.maxStage = this.stageNumber;
              GameState.writeStage(0, this.maxStage);
              new StringBuffer().append("\u5b58\u5165\u6700\u8fdc\u5173\u5361\u53f7: ").append(this.maxStage).toString();
            }
            GameState.changeState(4);
            GameState.saveProgress(1);
          }
        }
        break;
      }
      case 12:
      case 14:
      case 15:
      case 16:
      case 17:
      case 19:
      case 20:
      case 21:
      case 22:
      case 23:
      case 24: {
        // Decorations hide beyond a screen width sideways or 120 px vertically, and stop animating
        // beyond a screen width or 240 px.
        this.hideOutsideView(actor, screenWidth, 120);
        if (this.isOutsideView(actor, screenWidth, 240)) return;
        actor.animate();
        return;
      }
      case 18: {
        actor.animate();
        actor.move(Level.cameraX, Level.cameraY);
        return;
      }
      default:
        break;
    }
  }

  /**
   * Breakables go to group 1 and start in the given action; every caller here passes 0.
   */
  private final void addBreakable(int kind, int x, int y, byte layer, byte flip, int action) {
    Actor actor = Actor.create(kind, x, y, layer);
    if (flip == 1) actor.flip(1);
    actor.setFrame(action, 0);
    ActorGroups.addActor(1, actor);
  }

  private final void updateBreakable(Actor actor, int index) {
    if (player == null) return;
    switch (actor.kind) {
      case 34:
      case 35: {
        if (actor.action == 0) {
          // Breaks on touch alone. hitTarget reports true when box 1 touches box 2 of the player,
          // even though it applies nothing for kinds 34 and 35. It reports false while the player
          // is dying or invulnerable.
          if (this.hitTarget(actor, 1, 3, 2, true, (byte) 0, (short) 0)) {
            this.addShot(5, actor.x, GameUtil.randomRange(actor.y - 5, actor.y - 15), 0, 0, GameUtil.randomRange(0, 1), actor.facing, (byte) 3, null);
            actor.setFrame(1, 0);
            // The drop's action is drawn from 0 to 8. hitTarget turns actions 3 to 8 into health
            // or energy and gives nothing for 0 to 2.
            this.addPickup(36, actor.x, actor.y, GameUtil.randomRange(0, 8), 0, 0, (byte) 0, (byte) 2);
            return;
          }
          break;
        }
        // Action 1 is the broken state, and the object is removed from group 1 once that animation
        // ends.
        if (actor.isAnimDone()) ActorGroups.removeActor(1, index);
        break;
      }
      default:
        break;
    }
  }

  /**
   * Pickups go to group 2; every caller here passes zero speeds and flip 0.
   */
  private final void addPickup(int kind, int x, int y, int action, int speedX, int speedY, byte flip, byte layer) {
    Actor actor = Actor.create(kind, x, y, layer);
    actor.vx = actor.facing == 0 ? speedX : -speedX;
    actor.vy = speedY;
    actor.setFrame(action, 0);
    actor.timer = 50;
    if (flip == 1) actor.flip(1);
    ActorGroups.addActor(2, actor);
  }

  private final void updatePickup(Actor actor, int index) {
    switch (actor.kind) {
      case 36: {
        // Removed as soon as it touches the player and hitTarget has applied its effect. It stays
        // while the player is dying or invulnerable, because hitTarget then returns false.
        if (this.hitPlayer(actor, false, (byte) 0, (short) 0)) ActorGroups.removeActor(2, index);
        break;
      }
      default:
        break;
    }
  }

  /**
   * counters[1] is the stun countdown. stats[0] is health and stats[1] energy, both starting at
   * 100, and stats[2] is the invulnerability countdown.
   */
  private final void addPlayer(int kind, int x, int y, byte flip, byte layer) {
    Actor actor = Actor.create(kind, x, y, layer);
    player = actor;
    if (flip == 1) actor.flip(1);
    actor.counters = new byte[2];
    actor.stats = new int[3];
    actor.stats[0] = 100;
    actor.stats[1] = 100;
    ActorGroups.addActor(3, actor);
  }

  private final void updatePlayer(Actor actor, int index) {
    // Records this tick's direction code into the history that tryDash checks against keyCombo.
    GameUtil.recordKey(dirCode(GameState.keyState, player.facing), 3);
    // stats[2] counts down the blinking invulnerability after a respawn
    if (--player.stats[2] > 0) {
      player.visible = tick % 2 == 0;
    } else {
      player.stats[2] = 0;
      player.visible = true;
    }
    // While setHitStun's countdown lasts, the rest of the tick is skipped: no input, no animation
    // and no movement.
    if (--player.counters[1] > 0) return;
    player.counters[1] = 0;
    int dx = 0;
    int dy = 0;
    if (GameState.state == 1) {
      // Key masks 16400 and 32832 give dx -1 and +1, and 4100 and 8448 give dy -1 and +1; opposite
      // keys cancel to 0. Outside state 1 both stay 0, so the player only animates.
      dx = (GameState.keyDown(16400) ? -1 : 0) + (GameState.keyDown(32832) ? 1 : 0);
      dy = (GameState.keyDown(4100) ? -1 : 0) + (GameState.keyDown(8448) ? 1 : 0);
      // A matched dash pattern takes the whole tick; attack keys are read only when tryDash
      // returns false.
      if (!this.tryDash(player, dx, dy)) {
        this.checkAttackKeys(actor, dx, dy);
      }
    }
    // Animation chaining runs before the per-action logic, so that logic already sees any action
    // animTable switched to this tick.
    this.applyAnimation(actor, dx, dy);
    this.updatePlayerState(actor, index, dx, dy);
  }

  /**
   * Dispatches on 1 << action. Example: action 1 gives bit 2, walking at 6 px per tick sideways
   * and 4 vertically until no direction is held, when it drops back to idle.
   */
  private final void updatePlayerState(Actor actor, int index, int dx, int dy) {
    int bit = 1 << actor.action;
    if (GameUtil.hasBit(bit, 1)) {
      actor.vx = 0;
      actor.vy = 0;
      if (dx != 0 || dy != 0) {
        this.setActorState(actor, 1, dx, dy);
      }
    } else if (GameUtil.hasBit(bit, 2)) {
      actor.vx = dx * 6;
      actor.vy = dy * 4;
      if (dx == 0 && dy == 0) {
        this.setActorState(actor, 0, dx, dy);
      }
    } else if (GameUtil.hasBit(bit, 4)) {
      actor.vx = actor.facing == 0 ? 16 : -16;
    } else if (!GameUtil.hasBit(bit, 8)) {
      if (GameUtil.hasBit(bit, 16)) {
        actor.vx = actor.facing == 0 ? -6 : 6;
      } else if (GameUtil.hasBit(bit, 32)) {
        actor.vx = actor.facing == 0 ? -6 : 6;
      } else if (GameUtil.hasBit(bit, 64)) {
        actor.vx = actor.facing == 0 ? -5 : 5;
      } else if (GameUtil.hasBit(bit, 128)) {
        // Action 7 slows by 1 px per tick. At its second-last frame, zero health ends any running
        // weapon and starts action 8, so a hit that empties health plays actions 4 to 7 before the
        // player dies.
        actor.vx = approach(actor.vx, 1);
        if (actor.frame == actor.frames.length - 2 && actor.stats[0] <= 0) {
          this.actionActive = false;
          // updateAttack stops at the cleared flag, so the orbit's and the ring's balls go here.
          if (this.orbitBalls != null) {
            for (int i = 0; i < this.ballCount; i++) {
              this.groups.removeSprite(9, this.orbitBalls[i]);
            }
            this.orbitBalls = null;
          }
          if (this.ringBalls != null) {
            for (int i = 0; i < this.ringSize; i++) {
              this.groups.removeSprite(9, this.ringBalls[i]);
            }
            this.ringBalls = null;
          }
          this.setActorState(actor, 8, dx, dy);
        }
      } else if (GameUtil.hasBit(bit, 256)) {
        // Dying blinks on even ticks. At the last frame the position is kept for respawnPlayer,
        // the player leaves group 3, player becomes null and game-over state 3 begins.
        actor.visible = tick % 2 == 0;
        if (actor.frame == actor.frames.length - 1) {
          this.respawnX = actor.x;
          this.respawnY = actor.y;
          ActorGroups.removeActor(3, index);
          player = null;
          GameState.setState(3);
        }
      } else if (GameUtil.hasBit(bit, 512)) {
        // Combo hits test enemies (group 5) and organs (group 10) on every tick of the action. Hit
        // 1 stuns for 3 and deals 2, hit 2 stuns for 4 and deals 4, and hit 3 stuns for 5 and
        // deals 8.
        this.hitTarget(actor, 2, 5, 1, false, (byte) 3, (short) 2);
        this.hitTarget(actor, 2, 10, 1, false, (byte) 3, (short) 2);
      } else if (GameUtil.hasBit(bit, 1024)) {
        this.hitTarget(actor, 2, 5, 1, false, (byte) 4, (short) 4);
        this.hitTarget(actor, 2, 10, 1, false, (byte) 4, (short) 4);
      } else if (GameUtil.hasBit(bit, 2048)) {
        // The third hit reaches enemies only on frame 9, while organs are tested on every frame.
        if (9 == actor.frame) {
          this.hitTarget(actor, 2, 5, 1, false, (byte) 5, (short) 8);
        }
        this.hitTarget(actor, 2, 10, 1, false, (byte) 5, (short) 8);
      } else if (GameUtil.hasBit(bit, 4096)) {
        // The weapon starts once, on the first tick of the cast action's second-last frame;
        // animTable then moves the player to action 13.
        if (actor.frame == actor.frames.length - 2 && actor.frameTick == 0) {
          this.startAction(this.attackMode);
        }
      } else if (GameUtil.hasBit(bit, 8192)) {
        // Action 13 holds the player until the weapon clears actionActive, draining 1 energy per
        // tick down to 0.
        if (!this.actionActive) {
          this.setActorState(actor, 0, dx, dy);
        } else if (actor.stats[1]-- <= 0) {
          actor.stats[1] = 0;
        }
      }
    }
    this.placePlayer(actor, dx, dy, true);
  }

  // Moves value towards zero by step without crossing it
  private static int approach(int value, int step) {
    // Examples: approach(5, 2) is 3; approach(1, 2) would cross to -1 and returns 0; approach(0,
    // n) returns 0.
    int result = value + (value > 0 ? -1 : 1) * step;
    if (value > 0 && result >= 0 || value < 0 && result <= 0) return result;
    return 0;
  }

  /**
   * Turns held keys into the code stored for combos. It returns 1 for the dy -1 mask, 2 for dy +1,
   * 3 for a horizontal key toward the facing side, 4 for one away from it, 5 for the attack mask
   * 262176 (0x40020) and 0 for none. Earlier tests win when several keys are held, and facing 0
   * moves toward larger x.
   */
  private static int dirCode(int keys, int facing) {
    boolean facingRight = facing == 0;
    if ((keys & 0x1004) != 0) return 1;
    if ((keys & 0x2100) != 0) return 2;
    if ((keys & 0x4010) != 0) return facingRight ? 4 : 3;
    if ((keys & 0x8040) != 0) return facingRight ? 3 : 4;
    if ((keys & 0x40020) != 0) return 5;
    return 0;
  }

  /**
   * While the input history ends with keyCombo[0] this returns true, which skips checkAttackKeys
   * for that tick. The dash itself (action 2 and a kind 8 effect) starts only from idle or walk.
   */
  private final boolean tryDash(Actor actor, int dx, int dy) {
    int bit = 1 << actor.action;
    if (GameUtil.comboEntered(this.keyCombo[0])) {
      if (GameUtil.hasBit(bit, 1) || GameUtil.hasBit(bit, 2)) {
        this.setActorState(actor, 2, dx, dy);
        // The dash adds a kind 8 effect at the player's position; updateShotState removes it after
        // one animation.
        this.addShot(8, player.x, player.y, 0, 0, 0, player.facing, (byte) 3, null);
      }
      return true;
    }
    return false;
  }

  private final void checkAttackKeys(Actor actor, int dx, int dy) {
    // The attack mask starts hit 1 (action 9) from idle or walk and clears enemyHit. During hits 1
    // and 2 the next hit is queued only after a landed hit, and chainCombo waits for the
    // second-last frame.
    if (GameState.keyDown(262176)) {
      switch (actor.action) {
        case 0:
        case 1:
          this.enemyHit = false;
          this.setActorState(actor, 9, dx, dy);
          break;
        case 9:
          if (this.enemyHit) this.chainCombo(actor, 10);
          break;
        case 10:
          if (this.enemyHit) this.chainCombo(actor, 11);
          break;
        default:
          break;
      }
    }
    // Weapons need full energy (100). Key masks 2048, 1 and 1024 fire the weapon in slot 0, 1 or
    // 2, only from idle or walk and only with no weapon running.
    if (actor.stats[1] >= 100) {
      if (GameState.keyHeld(2048) && !this.actionActive) {
        switch (actor.action) {
          case 0:
          case 1:
            // weaponModes turns the icon index stored in the slot into an attack mode; for
            // example, icon 2 gives mode 3.
            if (this.weaponSelected[0] != -1) this.fireWeapon(this.weaponModes[this.weaponSelected[0]]);
            break;
          default:
            break;
        }
      }
      if (GameState.keyHeld(1) && !this.actionActive) {
        switch (actor.action) {
          case 0:
          case 1:
            if (this.weaponSelected[1] != -1) this.fireWeapon(this.weaponModes[this.weaponSelected[1]]);
            break;
          default:
            break;
        }
      }
      if (GameState.keyHeld(1024) && !this.actionActive) {
        switch (actor.action) {
          case 0:
          case 1:
            if (this.weaponSelected[2] != -1) this.fireWeapon(this.weaponModes[this.weaponSelected[2]]);
            break;
          default:
            break;
        }
      }
    }
  }

  // Chains to the next combo action near the end of the current one
  private final void chainCombo(Actor actor, int action) {
    // Chains only while the current hit is on its second-last frame, so the key must be down on
    // that frame. enemyHit is cleared so that the next link needs a new hit.
    if (actor.frame == actor.frames.length - 2) {
      this.setActorState(actor, action, 0, 0);
      this.enemyHit = false;
    }
  }

  // Turns the player towards the pressed direction
  private static boolean turnPlayer(int dx) {
    // Flips the static player when it faces 0 and dx is negative, or faces 1 and dx is positive,
    // and reports whether it flipped; dx 0 leaves it as it is.
    if (player != null && player.facing == 0 && dx < 0 || player.facing == 1 && dx > 0) {
      player.flip(1);
      return true;
    }
    return false;
  }

  /**
   * Forwards to moveActor with place set to true, so the Level positions the player before the
   * bounds clamp.
   */
  private final boolean placePlayer(Actor actor, int dx, int dy, boolean turn) {
    return this.moveActor(actor, dx, turn, true);
  }

  /**
   * Turns toward dx only in idle or walk (bits 1 and 2, actions 0 and 1). It places the actor
   * through the level, then clamps it the same way placeEnemy does.
   */
  private final boolean moveActor(Actor actor, int dx, boolean turn, boolean place) {
    int bit = 1 << actor.action;
    if (turn && (bit & 3) != 0) {
      turnPlayer(dx);
    }
    if (place) {
      this.level.placeActor(actor);
    }
    if (GameState.state == 1) {
      // Example: margin 10, x 14 and vx -6 give 8 <= 11, so the actor is moved to x 11.
      if (actor.x + actor.vx <= this.level.margin + 1) {
        actor.move(this.level.margin + 1, actor.y);
      }
      if (actor.x + actor.vx >= this.level.width - (this.level.margin + 1)) {
        actor.move(this.level.width - (this.level.margin + 1), actor.y);
      }
      if (actor.y + actor.vy <= 15) actor.move(actor.x, 15);
      if (actor.y + actor.vy >= this.level.bottom) {
        actor.move(actor.x, this.level.bottom);
      }
    }
    return true;
  }

  /**
   * Enemies go to group 5 with six counters: 1 is stun, 2 the movement mode, 3 the mode timer and
   * 4 the attack cooldown. Of the six points, 2 and 3 are chase offsets and 4 and 5 a wander
   * target. Health is the map byte times 10, so param 5 gives 50.
   */
  private final void spawnEnemy(int kind, int x, int y, byte flip, byte health, byte layer) {
    Actor actor = Actor.create(kind, x, y, layer);
    if (1 == flip) actor.flip(1);
    actor.counters = new byte[6];
    actor.points = new short[6];
    actor.stats = new int[1];
    actor.stats[0] = health * 10;
    // Kind 31 starts in mode 0, the single charge; startEnemyBurst switches it to mode 1.
    if (kind == 31) {
      actor.mode = 0;
    }
    ActorGroups.addActor(5, actor);
  }

  private final void updateEnemy(Actor actor, int index) {
    // Enemies hide beyond 60 px of the view but keep updating.
    this.hideOutsideView(actor, 60, 60);
    // While stunned by setHitStun the enemy skips animation, state logic and movement.
    if (--actor.counters[1] > 0) return;
    actor.counters[1] = 0;
    this.applyAnimation(actor, 0, 0);
    this.updateEnemyState(actor, index);
    // During a talk any enemy that left idle is put straight back into action 0.
    if (GameState.state == 8 && actor.action != 0) {
      this.setActorState(actor, 0, 0, 0);
    }
  }

  /**
   * Runs the branch of every set bit of 1 << action, then places the enemy. Actions 0 and 1 think
   * and attack, 2 reacts to a hit, 3 to 5 slide against their facing at 8 px per tick, 6 slows
   * down and then dies or counters, and 7 blinks out. Actions 8 to 11 run the kind-specific
   * strike, heavy attack, charge and brake.
   */
  private final void updateEnemyState(Actor actor, int index) {
    int bit = 1 << actor.action;
    if (GameUtil.hasBit(bit, 1)) {
      this.updateEnemyAi(actor);
      this.updateEnemyAttack(actor);
      // Kind 30 may start moving on frame 1 of idle on a coin roll. Kind 31 starts moving every 15
      // ticks, and on frame 1 a roll of 5 or more from 0 to 8 makes it attack when within 50 px
      // vertically: a burst at 400 health or less, otherwise heavy action 9.
      if (actor.kind == 30 && actor.frame == 1 && GameUtil.randomRange(0, 1) == 0) {
        this.setActorState(actor, 1, 0, 0);
      } else if (actor.kind == 31) {
        if (tick % 15 == 0) this.setActorState(actor, 1, 0, 0);
        if (player != null && actor.frame == 1 && actor.frameTick == 0 && GameUtil.randomRange(0, 8) >= 5) {
          if (Math.abs(player.y - actor.y) <= 50) {
            if (actor.stats[0] <= 400) this.startEnemyBurst(actor);
            else this.setActorState(actor, 9, 0, 0);
          } else {
            this.setActorState(actor, 1, 0, 0);
          }
        }
      }
    }
    if (GameUtil.hasBit(bit, 2)) {
      this.updateEnemyAi(actor);
      this.updateEnemyAttack(actor);
    }
    if (GameUtil.hasBit(bit, 4)) {
      // After the hit reaction's second-last frame, kind 30 may counter with action 8 or 9 and
      // kind 31 with action 8.
      if (actor.kind == 30 && actor.frame == actor.frames.length - 2 && actor.frameTick == 0 && GameUtil.randomRange(0, 1) == 0) {
        this.setActorState(actor, GameUtil.randomRange(0, 1) == 0 ? 9 : 8, 0, 0);
      } else if (actor.kind == 31 && actor.frame == actor.frames.length - 2 && actor.frameTick == 0 && GameUtil.randomRange(0, 1) == 0) {
        this.setActorState(actor, 8, 0, 0);
      }
    }
    if (GameUtil.hasBit(bit, 8)) {
      actor.vx = (actor.facing == 0 ? -8 : 8);
    }
    if (GameUtil.hasBit(bit, 16)) {
      actor.vx = (actor.facing == 0 ? -8 : 8);
    }
    if (GameUtil.hasBit(bit, 32)) {
      actor.vx = (actor.facing == 0 ? -8 : 8);
    }
    // Action 6 slows by 2 px per tick. Zero health moves it on to action 7; otherwise a coin roll
    // at the second-last frame counters with action 8.
    if (GameUtil.hasBit(bit, 64)) {
      actor.vx = approach(actor.vx, 2);
      if (actor.stats[0] <= 0) {
        this.setActorState(actor, 7, 0, 0);
      }
      if (actor.frame == actor.frames.length - 2 && actor.frameTick == 0 && GameUtil.randomRange(0, 1) == 0) {
        this.setActorState(actor, 8, 0, 0);
      }
    }
    // Dying blinks on odd frameCounter values. At the last frame a roll of 10 or less from 0 to 99
    // drops a pickup, and the enemy is removed. Kind 30 then opens talk 10 on stage 10 or talk 12
    // on stage 20, and kind 31 opens talk 14; handleInput turns these talks into stage jumps.
    if (GameUtil.hasBit(bit, 128)) {
      actor.visible = GameUtil.frameCounter % 2 != 0;
      if (actor.frame == actor.frames.length - 1) {
        if (GameUtil.randomRange(0, 99) <= 10) {
          this.addPickup(36, actor.x, actor.y, GameUtil.randomRange(0, 8), 0, 0, (byte) 0, (byte) 2);
        }
        ActorGroups.removeActor(5, index);
        if (actor.kind == 30) {
          if (this.stageNumber == 10) {
            this.startTalk(10);
          } else if (this.stageNumber == 20) {
            this.startTalk(12);
          }
        } else if (actor.kind == 31) {
          this.startTalk(14);
        }
      }
    }
    if (GameUtil.hasBit(bit, 256)) {
      this.enemyStrike(actor);
    }
    if (GameUtil.hasBit(bit, 512)) {
      this.enemyHeavyAttack(actor);
    }
    if (GameUtil.hasBit(bit, 1024)) {
      this.enemyCharge(actor);
    }
    if (GameUtil.hasBit(bit, 2048)) {
      this.enemyBrake(actor);
    }
    this.placeEnemy(actor, true, bit);
  }

  /**
   * Acts only during play with a player present and health left. It re-rolls the movement mode
   * whenever counters[3] runs out, and while the enemy is not idle it steers toward the player or
   * a wander point using the speeds in enemyTable.
   */
  private final void updateEnemyAi(Actor actor) {
    if (GameState.state != 8 && player != null) {
      if (actor.stats[0] <= 0) return;
      // Every 12 ticks, a result of 3 from randomRange(0, 3) starts moving even an idle enemy.
      if (tick % 12 == 0 && GameUtil.randomRange(0, 3) == 3) {
        this.setActorState(actor, 1, 0, 0);
      }
      // counters[3] times the next pick of a movement mode stored in counters[2]
      if (actor.counters[3]-- < 0) {
        // Difficulty 0 waits 60 to 79 ticks between picks. Example: a roll of 60 on difficulty 0
        // falls in (50, 70] and picks wander mode 1, with a target up to 100 px sideways and 50 px
        // vertically from the current spot.
        actor.counters[3] = (byte) GameUtil.randomRange(this.aiTable[this.difficulty][0], this.aiTable[this.difficulty][1]);
        int roll;
        if ((roll = GameUtil.randomRange(0, 99)) >= this.aiTable[this.difficulty][2] && roll <= this.aiTable[this.difficulty][3]) {
          actor.counters[2] = 0;
        } else if (roll > this.aiTable[this.difficulty][4] && roll <= this.aiTable[this.difficulty][5]) {
          actor.counters[2] = 1;
          actor.points[4] = (short) (actor.x + GameUtil.randomRange(-100, 100));
          actor.points[5] = (short) (actor.y + GameUtil.randomRange(-50, 50));
        } else if (roll > this.aiTable[this.difficulty][6] && roll <= this.aiTable[this.difficulty][7]) {
          actor.counters[2] = 3;
        } else {
          actor.counters[2] = 2;
        }
      }
      // Difficulties 1 and 2 add 1 px per tick to both chase speed caps.
      int boost = this.difficulty > 0 ? 1 : 0;
      if (actor.action != 0) {
        switch (actor.kind) {
          case 26:
          case 27:
          case 28:
          case 29:
          case 30:
          case 31: {
            // Reloads speeds and offsets by kind every tick, setting vx and vy to the caps before
            // the chase sets the real velocity.
            for (int i = 0; i < this.enemyTable.length; i++) {
              if (this.enemyTable[i][0] == actor.kind) {
                actor.vx = this.enemyTable[i][1];
                actor.vy = this.enemyTable[i][2];
                actor.points[2] = (short) this.enemyTable[i][3];
                actor.points[3] = (short) this.enemyTable[i][4];
              }
            }
            if (actor.counters[2] == 3) {
              // Mode 3 stops at points[2] px from the player and mode 2 at points[3]; reaching
              // that x returns the enemy to idle. Example: kind 26 in mode 3 aims 35 px to the
              // player's left.
              if (chaseTarget(player, actor, actor.points[2], -2, actor.vx + boost, actor.vy + boost)) {
                this.setActorState(actor, 0, 0, 0);
              }
              break;
            }
            if (actor.counters[2] == 2) {
              if (chaseTarget(player, actor, actor.points[3], -2, actor.vx + boost, actor.vy + boost)) {
                this.setActorState(actor, 0, 0, 0);
              }
              break;
            }
            // Wander mode 1 heads for points[4], points[5] and stays in mode 1 until the next
            // pick.
            if (actor.counters[2] == 1) {
              moveToward(actor.points[4], actor.points[5], actor, actor.vx, actor.vy);
              break;
            }
            // Mode 0 means stand still.
            this.setActorState(actor, 0, 0, 0);
            break;
          }
          default:
            break;
        }
        // On difficulty 1 an extra roll every 20 ticks makes a moving enemy pause.
        if (this.difficulty == 1 && tick % 20 == 0 && GameUtil.randomRange(0, 2) == 0) {
          this.setActorState(actor, 0, 0, 0);
        }
      }
      return;
    }
    // During a talk, or with no player, every enemy falls back to idle.
    if (actor.action != 0) {
      this.setActorState(actor, 0, 0, 0);
    }
  }

  /**
   * Sets vx and vy toward the target plus the offsets, capped at maxX and maxY, and reports only
   * whether the x distance fits in one step. Example: target.x 300, actor.x 200 and offset -35
   * give 65, so vx becomes 3 with cap 3 and the result is false; at a distance of 2 it returns
   * true with vx = 2.
   */
  private static boolean chaseTarget(Actor target, Actor actor, int offsetX, int offsetY, int maxX, int maxY) {
    boolean reached;
    int distX = target.x - actor.x + offsetX;
    if (Math.abs(distX) < maxX) {
      actor.vx = distX;
      reached = true;
    } else {
      actor.vx = distX > 0 ? maxX : -maxX;
      reached = false;
    }
    int distY = target.y - actor.y + offsetY;
    if (Math.abs(distY) < maxY) {
      actor.vy = distY;
    } else {
      actor.vy = distY > 0 ? maxY : -maxY;
    }
    return reached;
  }

  /**
   * Like chaseTarget but toward a fixed point, and it reports true only when both axes fit in one
   * step.
   */
  private static boolean moveToward(int targetX, int targetY, Actor actor, int maxX, int maxY) {
    boolean reachedX;
    boolean reachedY;
    int distX = targetX - actor.x;
    if (Math.abs(distX) < maxX) {
      actor.vx = distX;
      reachedX = true;
    } else {
      actor.vx = distX > 0 ? maxX : -maxX;
      reachedX = false;
    }
    int distY = targetY - actor.y;
    if (Math.abs(distY) < maxY) {
      actor.vy = distY;
      reachedY = true;
    } else {
      actor.vy = distY > 0 ? maxY : -maxY;
      reachedY = false;
    }
    // Standing within 10 px sideways with both steps at zero sets action 0 directly through
    // setFrame, without reading frameTable.
    if (actor.vx == 0 && actor.vy == 0 && Math.abs(targetX - actor.x) <= 10) {
      actor.setFrame(0, 0);
    }
    return reachedX && reachedY;
  }

  /**
   * Counts counters[4] down; when it runs out it is reloaded with 120, 40 or 20 ticks by
   * difficulty and an attack may start. A result of 3 from randomRange(0, 3) picks movement
   * instead of the strike.
   */
  private final void updateEnemyAttack(Actor actor) {
    if (GameState.state == 8) return;
    if (actor.counters[4]-- <= 0) {
      actor.counters[4] = this.difficulty == 0 ? (byte) 120 : this.difficulty == 1 ? (byte) 40 : (byte) 20;
      switch (actor.kind) {
        case 26:
        case 28:
        case 29: {
          // hitPlayer serves as a touch test here. In action 0 or 1 the enemy lacks the 0xf00
          // attack bits, so hitTarget reports the overlap without dealing damage.
          if (this.hitPlayer(actor, (byte) 0, (short) 0)) {
            this.setActorState(actor, GameUtil.randomRange(0, 3) <= 2 ? 8 : 1, 0, 0);
            return;
          }
          break;
        }
        // Kind 27 attacks when within 20 px of the player vertically, with no touch needed,
        // because its strike is a shot.
        case 27: {
          if (player != null && Math.abs(player.y - actor.y) <= 20) {
            this.setActorState(actor, GameUtil.randomRange(0, 3) <= 2 ? 8 : 1, 0, 0);
            return;
          }
          break;
        }
        case 30: {
          if (this.hitPlayer(actor, (byte) 0, (short) 0)) {
            // Kind 30 picks action 8 on even ticks and 9 on odd ones.
            this.setActorState(actor, GameUtil.randomRange(0, 3) <= 2 ? tick % 2 == 0 ? 8 : 9 : 1, 0, 0);
            return;
          }
          break;
        }
        case 31: {
          if (this.hitPlayer(actor, (byte) 0, (short) 0)) {
            this.setActorState(actor, 8, 0, 0);
          }
          break;
        }
        default:
          break;
      }
    }
  }

  /**
   * Applies the action 8 strike using the stun and damage columns of enemyTable row kind - 25.
   * Kinds 26 and 28 hit on the first tick of frame 2, kind 27 fires a kind 32 shot at 15 px per
   * tick instead, 29 and 30 hit on the first tick of every frame, and 31 on frames 4 and 5.
   * Example: kind 28 uses row 3, giving 30 damage and 18 stun ticks.
   */
  private void enemyStrike(Actor actor) {
    switch (actor.kind) {
      case 26: {
        if (actor.frame == 2 && actor.frameTick == 0) {
          this.hitPlayer(actor, (byte) this.enemyTable[1][6], (short) this.enemyTable[1][5]);
          return;
        }
        break;
      }
      case 27: {
        if (2 == actor.frame && 0 == actor.frameTick) {
          this.addEnemyShot(32, actor.x, actor.y, 15, 0, actor.facing, (byte) 2);
          return;
        }
        break;
      }
      case 28: {
        if (actor.frame == 2 && actor.frameTick == 0) {
          this.hitPlayer(actor, (byte) this.enemyTable[3][6], (short) this.enemyTable[3][5]);
          return;
        }
        break;
      }
      case 29: {
        if (actor.frameTick == 0) {
          this.hitPlayer(actor, (byte) this.enemyTable[4][6], (short) this.enemyTable[4][5]);
          return;
        }
        break;
      }
      case 30: {
        if (actor.frameTick == 0) {
          this.hitPlayer(actor, (byte) this.enemyTable[5][6], (short) this.enemyTable[5][5]);
          return;
        }
        break;
      }
      case 31: {
        if (actor.frame >= 4 && actor.frame <= 5 && actor.frameTick == 0) {
          this.hitPlayer(actor, (byte) this.enemyTable[6][6], (short) this.enemyTable[6][5]);
        }
        break;
      }
      default:
        break;
    }
  }

  /**
   * Heavy action 9. Kind 30 deals contact damage on frames 2 to 6 and shakes the screen on every
   * tick of frame 2.
   */
  private final void enemyHeavyAttack(Actor actor) {
    switch (actor.kind) {
      case 30: {
        if (actor.frame >= 2 && actor.frame <= 6) {
          this.hitPlayer(actor, (byte) this.enemyTable[5][6], (short) this.enemyTable[5][5]);
        }
        if (2 == actor.frame) {
          this.shakeScreen((byte) 8, (byte) 8);
          return;
        }
        break;
      }
      case 31: {
        actor.vx = 0;
        actor.vy = 0;
        // For kind 31, action 9 is the wind-up: it stands still and sets the charge length, 15
        // ticks in mode 0 and 40 in burst mode. animTable then moves it to action 10.
        if (actor.mode == 0) {
          actor.timer = 15;
        } else if (actor.mode == 1) {
          actor.timer = 40;
        }
        break;
      }
      default:
        break;
    }
  }

  /**
   * Charges at 12 px per tick with contact damage from enemyTable row 6 (15 damage, 18 stun). In
   * mode 0 the timer ends the run, moving to brake action 11.
   */
  private final void enemyCharge(Actor actor) {
    switch (actor.kind) {
      case 31: {
        this.hitPlayer(actor, (byte) this.enemyTable[6][6], (short) this.enemyTable[6][5]);
        if (actor.mode == 0) {
          if (actor.timer-- <= 0) {
            this.setActorState(actor, 11, 0, 0);
            return;
          }
          actor.vx = actor.facing == 0 ? 12 : -12;
          return;
        }
        if (actor.mode == 1) {
          actor.vx = actor.facing == 0 ? 12 : -12;
          // Burst mode first runs toward smaller x until x <= 30, then turns and replays the
          // wind-up, whose timer then limits the run back.
          if (actor.facing == 1) {
            if (actor.x <= 30) {
              actor.flip(1);
              this.setActorState(actor, 9, 0, 0);
              return;
            }
            break;
          }
          if (actor.timer-- <= 0) {
            this.setActorState(actor, 11, 0, 0);
          }
        }
        break;
      }
      default:
        break;
    }
  }

  /**
   * Action 11 keeps full speed on frames 0 and 1, then brakes by 1 per tick. In burst mode it
   * plays three kind 33 actors in action 0 at x = width - 2 * margin and y = bottom / 2 + 0, 60
   * and 120. It also adds one strike on the player and schedules six random ones. Mode
   * returns to 0, so this happens once per burst.
   */
  private final void enemyBrake(Actor actor) {
    switch (actor.kind) {
      case 31: {
        this.hitPlayer(actor, (byte) this.enemyTable[6][6], (short) this.enemyTable[6][5]);
        if (actor.frame <= 1) {
          actor.vx = actor.facing == 0 ? 12 : -12;
        } else {
          actor.vx = approach(actor.vx, 1);
        }
        if (actor.mode == 1) {
          for (int i = 0; i < 3; i++) {
            this.addEnemyShot(33, this.level.width - (this.level.margin << 1), (this.level.bottom >> 1) + i * 60, 0, 0, (byte) 0, (byte) 4);
          }
          if (player != null) {
            this.addEnemyShot(33, player.x, player.y, 0, 1, (byte) 0, (byte) 0);
            this.setupSpawnTimer();
          }
          this.shakeScreen((byte) 8, (byte) 8);
          actor.mode = 0;
        }
        break;
      }
      default:
        break;
    }
  }

  /**
   * Mode 1 turns kind 31 to face 1 and starts the wind-up. The boss then charges toward smaller x,
   * turns at x <= 30, winds up again, charges back for 41 ticks and brakes in action 11, where
   * enemyBrake fires the burst and resets mode to 0.
   */
  private final void startEnemyBurst(Actor actor) {
    if (actor.kind == 31) {
      actor.mode = 1;
      if (actor.facing == 0) {
        actor.flip(1);
      }
      this.setActorState(actor, 9, 0, 0);
    }
  }

  /**
   * Both overloads test box 2 of actor against box 1 of group 3, the player.
   */
  private boolean hitPlayer(Actor actor, boolean turn, byte stun, short damage) {
    return this.hitTarget(actor, 2, 3, 1, turn, stun, damage);
  }

  private boolean hitPlayer(Actor actor, byte stun, short damage) {
    return this.hitTarget(actor, 2, 3, 1, false, stun, damage);
  }

  /**
   * Turns actor toward target unless its action is 2, 3, 8 or 9 (mask 0x30c). It flips when facing
   * 0 with the target at smaller x, or facing 1 with the target at larger x.
   */
  private static void checkFacing(Actor target, Actor actor, int bits) {
    if ((bits & 0x30c) == 0 && (target.x < actor.x && actor.facing == 0 || target.x > actor.x && actor.facing == 1)) {
      actor.flip(1);
    }
  }

  private final void placeEnemy(Actor actor, boolean face, int bits) {
    // Mask 0xff8 allows turning only in actions 0 to 2, and checkFacing also excludes 2, so
    // enemies face the player only while idle or moving.
    if ((bits & 0xff8) == 0 && face && player != null) {
      checkFacing(player, actor, bits);
    }
    this.level.placeActor(actor);
    // A moving enemy (action 1) whose velocity is zero after placement goes idle.
    if (actor.vx == 0 && actor.vy == 0 && (bits & 2) != 0) {
      this.setActorState(actor, 0, 0, 0);
    }
    if (GameState.state == 1) {
      // Keeps the actor inside the level, margin + 1 px from both ends, and y between 15 and
      // bottom. The test uses the next position (x + vx), but the clamp moves the actor onto the
      // limit itself.
      if (actor.x + actor.vx <= this.level.margin + 1) {
        actor.move(this.level.margin + 1, actor.y);
      }
      if (actor.x + actor.vx >= this.level.width - (this.level.margin + 1)) {
        actor.move(this.level.width - (this.level.margin + 1), actor.y);
      }
      if (actor.y + actor.vy <= 15) actor.move(actor.x, 15);
      if (actor.y + actor.vy >= this.level.bottom) {
        actor.move(actor.x, this.level.bottom);
      }
    }
  }

  /**
   * Enemy shots go to group 6, and vx takes speed with the sign of facing. Kind 33 gets a 30-tick
   * timer, and in action 1 it records x and y as the landing point of its drop.
   */
  private final void addEnemyShot(int kind, int x, int y, int speed, int action, byte flip, byte layer) {
    Actor actor = Actor.create(kind, x, y, layer);
    actor.setFrame(action, 0);
    if (flip == 1) actor.flip(1);
    actor.vx = (actor.facing == 0 ? speed : -speed);
    if (kind == 33) {
      actor.timer = 30;
      if (action == 1) {
        actor.stats = new int[2];
        actor.stats[0] = x;
        actor.stats[1] = y;
      }
    }
    ActorGroups.addActor(6, actor);
  }

  private final void updateEnemyShot(Actor actor, int index) {
    switch (actor.kind) {
      case 32: {
        // Kind 32 flies straight and is removed 60 px outside the view or when it touches the
        // player, dealing 5.
        if (this.isOutsideView(actor, 60, 60)) {
          ActorGroups.removeActor(6, index);
          return;
        }
        actor.animate();
        actor.applyVelocity();
        if (this.hitTarget(actor, 2, 3, 1, true, (byte) 0, (short) 5)) {
          ActorGroups.removeActor(6, index);
          return;
        }
        break;
      }
      // Kind 33 runs in stages. Action 0 plays once and is removed. Action 1 marks the spot for 31
      // ticks, then restarts as action 2 at y 0 above stats[0], falling 16 px per tick. Reaching
      // stats[1] shakes the screen, and action 3 then deals 10 on touch until its animation ends.
      case 33: {
        switch (actor.action) {
          case 0: {
            if (actor.isAnimDone()) {
              ActorGroups.removeActor(6, index);
              return;
            }
            break;
          }
          case 1: {
            actor.animate();
            if (actor.timer-- <= 0) {
              actor.setFrame(2, 0);
              actor.vy = 16;
              actor.move(actor.stats[0], 0);
              actor.depth = 2;
              actor.visible = true;
              return;
            }
            break;
          }
          case 2: {
            actor.applyVelocity();
            if (actor.y >= actor.stats[1]) {
              this.shakeScreen((byte) 8, (byte) 8);
              actor.setFrame(3, 0);
              return;
            }
            break;
          }
          case 3: {
            if (actor.isAnimDone()) {
              ActorGroups.removeActor(6, index);
              return;
            }
            this.hitPlayer(actor, (byte) 0, (short) 10);
            break;
          }
          default:
            break;
        }
        break;
      }
      default:
        break;
    }
  }

  /**
   * Schedules six marker drops: updateSpawns tests spawnCount before decrementing it, so counts 5
   * down to 0 each drop one.
   */
  private final void setupSpawnTimer() {
    this.spawnPending = true;
    this.spawnCount = 5;
  }

  private final void updateSpawns() {
    // Every 10 ticks while pending, a kind 33 marker appears at a random x across the view and a
    // random y in its lower half.
    if (this.spawnPending && tick % 10 == 0) {
      this.addEnemyShot(33, GameUtil.randomRange(Level.cameraX, Level.cameraX + Level.cameraWidth),
          GameUtil.randomRange(Level.cameraY + (Level.cameraHeight >> 1), Level.cameraY + Level.cameraHeight), 0, 1, (byte) 0, (byte) 0);
      if (this.spawnCount-- <= 0) this.spawnPending = false;
    }
  }

  /**
   * Player shots and effects all go to group 9, and the new actor is returned so that the orbit
   * and ring code can keep it.
   */
  private Actor addShot(int kind, int x, int y, int speedX, int speedY, int action, byte flip, byte layer, Actor owner) {
    Actor actor = Actor.create(kind, x, y, layer);
    if (flip == 1) actor.flip(1);
    actor.setFrame(action, 0);
    actor.vx = speedX;
    actor.vy = speedY;
    // Kind 10 stones fall for 7 to 28 ticks before breaking.
    if (kind == 10) {
      actor.timer = GameUtil.randomRange(7, 28);
    }
    // Kind 9 timers depend on the action: 5 to 20 ticks for meteors (0), 50 for mode 2 shots (3),
    // 15 for spread shots (5 to 12) and 40 for mode 5 strikes (16). Pillars (2) are shifted 50 px
    // toward their facing instead.
    if (kind == 9) {
      if (action == 0) {
        actor.timer = GameUtil.randomRange(5, 20);
      } else if (action == 2) {
        actor.move(x + (actor.facing == 0 ? 50 : -50), y);
      } else if (action == 3) {
        actor.timer = 50;
      } else if (action >= 5 && action <= 12) {
        actor.timer = 15;
      } else if (action == 16) {
        actor.timer = 40;
      }
    }
    ActorGroups.addActor(9, actor);
    return actor;
  }

  /**
   * Updates group 9 by kind and action. Many branches remove the actor by the index passed in,
   * which is why updateGroup9 walks the list backwards.
   */
  private final void updateShotState(Actor actor, int index) {
    this.hideOutsideView(actor, 60, 60);
    switch (actor.kind) {
      case 5:
      case 6:
      // Kinds 5, 6 and 8 are one-shot effects removed when their animation ends.
      case 8: {
        if (actor.isAnimDone()) {
          ActorGroups.removeActor(9, index);
          return;
        }
        break;
      }
      // Kind 7 particles fly for their 4 to 8 tick timer, gaining 3 px per tick of downward speed.
      case 7: {
        if (actor.timer-- <= 0) {
          ActorGroups.removeActor(9, index);
          return;
        }
        actor.applyVelocity();
        actor.vy += 3;
        return;
      }
      case 9: {
        // Mode 0 meteors fly and animate while their timer lasts, then turn into explosion action
        // 1 with a screen shake.
        if (actor.action == 0) {
          if (--actor.timer >= 0) {
            actor.animate();
          } else {
            actor.setFrame(1, 0);
            this.shakeScreen((byte) 4, (byte) 6);
          }
          actor.applyVelocity();
          return;
        }
        // The explosion stands still and deals 8 to touched enemies until its animation ends.
        if (actor.action == 1) {
          if (actor.isAnimDone()) {
            ActorGroups.removeActor(9, index);
            return;
          }
          this.hitTarget(actor, 2, 5, 1, false, (byte) 0, (short) 8);
          return;
        }
        // Each mode 1 pillar that ends decrements shotsLeft. While the result is 0 or more it
        // raises six more pillars, one facing each way at 120 px above, 70 px above and level with
        // the finished one; once it drops below 0 the weapon ends. A living pillar deals 25.
        if (actor.action == 2) {
          if (actor.isAnimDone()) {
            ActorGroups.removeActor(9, index);
            if (--this.shotsLeft >= 0) {
              this.shakeScreen((byte) 4, (byte) 6);
              for (int i = 0; i < 2; i++) {
                this.addShot(9, actor.x, actor.y - 120, 0, 0, 2, i == 0 ? (byte) 0 : (byte) 1, (byte) 2, null);
              }
              for (int i = 0; i < 2; i++) {
                this.addShot(9, actor.x, actor.y - 70, 0, 0, 2, i == 0 ? (byte) 0 : (byte) 1, (byte) 2, null);
              }
              for (int i = 0; i < 2; i++) {
                this.addShot(9, actor.x, actor.y, 0, 0, 2, i == 0 ? (byte) 0 : (byte) 1, (byte) 2, null);
              }
              return;
            }
            this.actionActive = false;
            return;
          }
          this.hitTarget(actor, 2, 5, 1, false, (byte) 0, (short) 25);
          return;
        }
        // Mode 2 shots move and animate for 50 ticks and then vanish; this branch runs no hit
        // test.
        if (actor.action == 3) {
          if (--actor.timer > 0) {
            actor.animate();
            actor.applyVelocity();
            return;
          }
          ActorGroups.removeActor(9, index);
          return;
        }
        // The spread core releases spreadCount shots along dirVectors, with shot i taking action 5
        // + i. The weapon ends as soon as they are released.
        if (actor.action == 4) {
          if (actor.isAnimDone()) {
            ActorGroups.removeActor(9, index);
            for (int i = 0; i < this.spreadCount; ++i) {
              this.addShot(9, actor.x, actor.y - 20, this.dirVectors[i][0], this.dirVectors[i][1], 5 + i, (byte) 0, (byte) 4, null);
            }
            this.actionActive = false;
            this.shakeScreen((byte) 4, (byte) 6);
            return;
          }
          break;
        }
        // Spread shots move 16 times before removal and deal 5 on touch.
        if (actor.action >= 5 && actor.action <= 12) {
          actor.applyVelocity();
          if (actor.timer-- <= 0) {
            ActorGroups.removeActor(9, index);
            return;
          }
          this.hitTarget(actor, 2, 5, 1, false, (byte) 0, (short) 5);
          return;
        }
        // Action 13 is the cast effect used by modes 1 and 4. In mode 1 it raises the first six
        // pillars around the player and drops shotsLeft from 3 to 2; in any other mode it creates
        // ballCount orbit balls for updateOrbit.
        if (actor.action == 13) {
          if (actor.isAnimDone()) {
            if (this.attackMode == 1) {
              if (this.shotsLeft == 3) {
                this.shotsLeft--;
                for (int i = 0; i < 2; i++) {
                  this.addShot(9, player.x, player.y, 0, 0, 2, i == 0 ? (byte) 0 : (byte) 1, (byte) 2, null);
                }
                for (int i = 0; i < 2; i++) {
                  this.addShot(9, player.x, player.y - 80, 0, 0, 2, i == 0 ? (byte) 0 : (byte) 1, (byte) 2, null);
                }
                for (int i = 0; i < 2; i++) {
                  this.addShot(9, player.x, player.y + 80, 0, 0, 2, i == 0 ? (byte) 0 : (byte) 1, (byte) 2, null);
                }
                this.shakeScreen((byte) 4, (byte) 6);
              }
            } else {
              this.orbitBalls = new Actor[this.ballCount];
              for (int i = 0; i < this.ballCount; i++) {
                this.orbitBalls[i] = this.addShot(9, player.x, player.y, 0, 0, 14, (byte) 0, (byte) 3, null);
              }
            }
            ActorGroups.removeActor(9, index);
            return;
          }
          break;
        }
        // Orbit balls animate and deal 10 to touched enemies every tick; updateOrbit moves them.
        if (actor.action == 14) {
          actor.animate();
          this.hitTarget(actor, 2, 5, 1, false, (byte) 0, (short) 10);
          return;
        }
        // The mode 5 core draws a full-screen effect while it animates. At its end it places
        // strikeCount action 16 strikes at hitOffsets around the player.
        if (actor.action == 15) {
          if (actor.isAnimDone()) {
            // Indexes hitOffsets, so strikeCount may not exceed its four rows.
            for (int i = 0; i < this.strikeCount; i++) {
              this.addShot(9, player.x + this.hitOffsets[i][0], player.y + this.hitOffsets[i][1], 0, 0, 16, (byte) 0, (byte) 2, null);
            }
            ActorGroups.removeActor(9, index);
            return;
          }
          GameUtil.drawSpecial(10, screenX, screenY, screenWidth, screenHeight, new int[] {-1334412683, -1335400091});
          return;
        }
        // Each strike lasts 41 ticks, deals 8 on touch, flashes and shakes on even ticks, and
        // clears actionActive when it expires.
        if (actor.action == 16) {
          if (actor.timer-- <= 0) {
            ActorGroups.removeActor(9, index);
            this.actionActive = false;
            return;
          }
          actor.animate();
          this.hitTarget(actor, 2, 5, 1, false, (byte) 0, (short) 8);
          if (tick % 2 == 0) {
            GameUtil.drawSpecial(10, screenX, screenY, screenWidth, screenHeight, new int[] {-1334412683, -1335400091});
            this.shakeScreen((byte) 4, (byte) 6);
            return;
          }
          break;
        }
        // Ring balls (actions 17 to 22) deal 4 only while on frame 0, so touching enemies are hit
        // once per animation loop.
        if (actor.action >= 17 && actor.action <= 22) {
          actor.animate();
          if (actor.frame == 0) {
            this.hitTarget(actor, 2, 5, 1, false, (byte) 0, (short) 4);
          }
        }
        break;
      }
      // Stones fly while their timer lasts, then stop and break, and are removed when the break
      // animation ends.
      case 10: {
        if (actor.action == 0) {
          actor.applyVelocity();
          if (actor.timer-- < 0) {
            actor.setFrame(1, 0);
            return;
          }
          break;
        }
        actor.vx = 0;
        actor.vy = 0;
        if (actor.isAnimDone()) {
          ActorGroups.removeActor(9, index);
          return;
        }
        break;
      }
      default:
        break;
    }
  }

  // Six balls circle the player, each tethered to it by a line
  private final void updateOrbit() {
    // Runs only while balls exist. The angle advances 15 degrees per tick, and the radius grows 6
    // px per tick to 100 and then shrinks by 6. Reaching 0 ends the weapon, and updateAttack then
    // removes the balls.
    if (this.orbitBalls != null && player != null) {
      GameUtil.drawSpecial(10, screenX, screenY, screenWidth, screenHeight, new int[] {-1325400065, -1325465600});
      int centerX = player.x;
      int centerY = player.y - 24;
      if ((orbitAngle += 15) >= 360) {
        orbitAngle = 0;
      }
      if (this.orbitGrow) {
        if ((this.orbitRadius += 6) >= 100) {
          this.orbitRadius = 100;
          this.orbitGrow = false;
        }
      } else if ((this.orbitRadius -= 6) <= 0) {
        this.orbitRadius = 0;
        this.orbitGrow = false;
        this.actionActive = false;
      }
      // Balls 0 to 2 sit at angle, +120 and +240 degrees around a point 24 px above the player.
      // Example: angle 0, radius 100 and the player at (300, 200) put ball 0 at (400, 176).
      orbitX1 = (int) (centerX + Math.cos(Math.toRadians(orbitAngle)) * this.orbitRadius);
      orbitY1 = (int) (centerY + Math.sin(Math.toRadians(orbitAngle)) * this.orbitRadius);
      orbitX2 = (int) (centerX + Math.cos(Math.toRadians(orbitAngle + 120)) * this.orbitRadius);
      orbitY2 = (int) (centerY + Math.sin(Math.toRadians(orbitAngle + 120)) * this.orbitRadius);
      orbitX3 = (int) (centerX + Math.cos(Math.toRadians(orbitAngle + 240)) * this.orbitRadius);
      orbitY3 = (int) (centerY + Math.sin(Math.toRadians(orbitAngle + 240)) * this.orbitRadius);
      this.orbitBalls[0].move(orbitX1, orbitY1);
      this.orbitBalls[1].move(orbitX2, orbitY2);
      this.orbitBalls[2].move(orbitX3, orbitY3);
      // Lines to the player are queued only from radius 10 up, and their colour switches on every
      // fourth tick.
      if (this.orbitRadius >= 10) {
        for (int i = 0; i < 3; i++) {
          GameState.addLine(new int[] {1, 1, this.orbitBalls[i].x - Level.cameraX, this.orbitBalls[i].y - Level.cameraY,
              player.x - Level.cameraX, player.y - Level.cameraY, tick % 4 == 0 ? -1 : -14548238});
        }
      }
      // Balls 3 to 5 fill the gaps at +180, +300 and +60 degrees, giving six evenly spaced balls.
      orbitX1 = (int) (centerX + Math.cos(Math.toRadians(orbitAngle + 60)) * this.orbitRadius);
      orbitY1 = (int) (centerY + Math.sin(Math.toRadians(orbitAngle + 60)) * this.orbitRadius);
      orbitX2 = (int) (centerX + Math.cos(Math.toRadians(orbitAngle + 180)) * this.orbitRadius);
      orbitY2 = (int) (centerY + Math.sin(Math.toRadians(orbitAngle + 180)) * this.orbitRadius);
      orbitX3 = (int) (centerX + Math.cos(Math.toRadians(orbitAngle + 300)) * this.orbitRadius);
      orbitY3 = (int) (centerY + Math.sin(Math.toRadians(orbitAngle + 300)) * this.orbitRadius);
      this.orbitBalls[3].move(orbitX2, orbitY2);
      this.orbitBalls[4].move(orbitX3, orbitY3);
      this.orbitBalls[5].move(orbitX1, orbitY1);
      if (this.orbitRadius >= 10) {
        for (int i = 3; i < 6; i++) {
          GameState.addLine(new int[] {1, 1, this.orbitBalls[i].x - Level.cameraX, this.orbitBalls[i].y - Level.cameraY,
              player.x - Level.cameraX, player.y - Level.cameraY, tick % 4 == 0 ? -1 : -14548238});
        }
      }
      return;
    }
  }

  // Six balls circle the player on a flat ellipse
  private final void updateRing() {
    if (this.ringBalls != null && player != null) {
      int centerX = player.x;
      int centerY = player.y;
      // Shares orbitAngle with updateOrbit and advances it 14 degrees per tick. The ellipse is 70
      // px wide and 20 px tall around the player's position.
      if ((orbitAngle += 14) >= 360) {
        orbitAngle = 0;
      }
      // The -70 factor mirrors x, so at angle 0 ball 0 is 70 px left of the player.
      orbitX1 = (int) (centerX + Math.cos(Math.toRadians(orbitAngle)) * -70.0);
      orbitY1 = (int) (centerY + Math.sin(Math.toRadians(orbitAngle)) * 20.0);
      orbitX2 = (int) (centerX + Math.cos(Math.toRadians(orbitAngle + 120)) * -70.0);
      orbitY2 = (int) (centerY + Math.sin(Math.toRadians(orbitAngle + 120)) * 20.0);
      orbitX3 = (int) (centerX + Math.cos(Math.toRadians(orbitAngle + 240)) * -70.0);
      orbitY3 = (int) (centerY + Math.sin(Math.toRadians(orbitAngle + 240)) * 20.0);
      this.ringBalls[0].move(orbitX1, orbitY1);
      this.ringBalls[1].move(orbitX2, orbitY2);
      this.ringBalls[2].move(orbitX3, orbitY3);
      orbitX1 = (int) (centerX + Math.cos(Math.toRadians(orbitAngle + 60)) * -70.0);
      orbitY1 = (int) (centerY + Math.sin(Math.toRadians(orbitAngle + 60)) * 20.0);
      orbitX2 = (int) (centerX + Math.cos(Math.toRadians(orbitAngle + 180)) * -70.0);
      orbitY2 = (int) (centerY + Math.sin(Math.toRadians(orbitAngle + 180)) * 20.0);
      orbitX3 = (int) (centerX + Math.cos(Math.toRadians(orbitAngle + 300)) * -70.0);
      orbitY3 = (int) (centerY + Math.sin(Math.toRadians(orbitAngle + 300)) * 20.0);
      this.ringBalls[3].move(orbitX2, orbitY2);
      this.ringBalls[4].move(orbitX3, orbitY3);
      this.ringBalls[5].move(orbitX1, orbitY1);
      return;
    }
  }

  private final void startFallingShots() {
    this.shotsFalling = true;
  }

  private final void updateFallingShots() {
    // On ticks divisible by a number freshly drawn from 5 to 35, drops kind 10 stones from the top
    // of the view at random x, falling 12 px per tick. The loop bound is drawn again on every
    // pass.
    if (this.shotsFalling && tick % GameUtil.randomRange(5, 35) == 0) {
      for (int i = 0; i < GameUtil.randomRange(0, 3); i++) {
        this.addShot(10, Level.cameraX + GameUtil.randomRange(0, Level.cameraWidth), Level.cameraY, 0, 12, 0, (byte) 0, (byte) 2, null);
      }
    }
  }

  // side 0 scatters both ways, 1 to the left, anything else to the right
  private final void scatterParticles(int x, int y, int count, int side) {
    for (int i = 0; i < count; i++) {
      int min;
      int max;
      if (side == 0) {
        min = -7;
        max = 7;
      } else if (side == 1) {
        min = -7;
        max = -1;
      } else {
        min = 1;
        max = 7;
      }
      // Particles take a random action from 0 to 2 and rise at 15 to 25 px per tick until
      // updateShotState's added downward speed pulls them back.
      this.addParticle(7, 0, 2, x, y, GameUtil.randomRange(min, max), GameUtil.randomRange(-15, -25));
    }
  }

  /**
   * Particles go to group 9 on layer 3 with a 4 to 8 tick lifetime.
   */
  private final void addParticle(int kind, int minAction, int maxAction, int x, int y, int speedX, int speedY) {
    Actor actor = Actor.create(kind, x, y, (byte) 3);
    actor.setFrame(GameUtil.randomRange(minAction, maxAction), 0);
    actor.timer = GameUtil.randomRange(4, 8);
    actor.vx = speedX;
    actor.vy = speedY;
    ActorGroups.addActor(9, actor);
  }

  /**
   * Modes other than 6 play cast action 12, whose second-last frame calls startAction, and they
   * drain energy during the hold in action 13. Mode 6 starts at once and costs 50 energy outright.
   */
  private final void fireWeapon(int mode) {
    this.attackMode = (byte) mode;
    if (6 != mode) {
      this.setActorState(player, 12, 0, 0);
      return;
    }
    this.startAction(this.attackMode);
    if ((player.stats[1] -= 50) <= 0) {
      player.stats[1] = 0;
    }
  }

  /**
   * Sets actionActive and prepares one mode. Modes 1, 3, 4 and 5 spawn a core shot whose own logic
   * carries on in updateShotState; modes 0, 2 and 6 are driven from updateAttack.
   */
  private final void startAction(int mode) {
    this.actionActive = true;
    switch (mode) {
      case 0: {
        this.attackTimer = 20;
        return;
      }
      case 1: {
        this.shotsLeft = 3;
        // The mode 1 core is the action 13 cast effect, 20 px above the player.
        this.addShot(9, player.x, player.y - 20, 0, 0, 13, (byte) 0, (byte) 4, null);
        return;
      }
      case 2: {
        // Mode 2 places all four shots in updateAttack on the next call, and the weapon ends
        // there.
        this.shotCount = 4;
        return;
      }
      case 3: {
        this.spreadCount = 8;
        this.addShot(9, player.x, player.y - 20, 0, 0, 4, (byte) 0, (byte) 4, null);
        return;
      }
      case 4: {
        // Mode 4 reuses the action 13 cast effect; when it ends it creates the six orbit balls,
        // and orbitGrow starts the radius growing.
        this.addShot(9, player.x, player.y - 30, 0, 0, 13, (byte) 0, (byte) 4, null);
        this.orbitGrow = true;
        this.ballCount = 6;
        return;
      }
      case 5: {
        this.strikeCount = 4;
        this.addShot(9, player.x, player.y, 0, 0, 15, (byte) 0, (byte) 1, null);
        return;
      }
      case 6: {
        this.ringSize = 6;
        this.ringTimer = 60;
        this.ringBalls = new Actor[this.ringSize];
        for (int i = 0; i < this.ringSize; i++) {
          this.ringBalls[i] = this.addShot(9, player.x, player.y, 0, 0, 17 + i, (byte) 0, (byte) 2, null);
        }
        break;
      }
      default:
        break;
    }
  }

  /**
   * Does the per-tick work of the running weapon and clears actionActive when a mode finishes.
   * Modes 1, 3 and 5 return at once, because their shots end the weapon themselves.
   */
  private final void updateAttack() {
    if (!this.actionActive) return;
    switch (this.attackMode) {
      case 0: {
        // Spawns one meteor every 5 ticks at x cameraX + 15 to 60 and y between cameraY - 75 and
        // cameraY + 60, moving 12 right and 15 down per tick. attackTimer is tested before
        // decrementing, so 20 gives 21 meteors and the weapon ends on the tick of the last one.
        if (tick % 5 == 0 && this.attackTimer-- >= 0) {
          this.addShot(9, Level.cameraX - GameUtil.randomRange(-60, -15), Level.cameraY - GameUtil.randomRange(-60, 75), 12, 15, 0, (byte) 0, (byte) 2, null);
        }
        if (this.attackTimer < 0) {
          break;
        }
        return;
      }
      case 1:
        return;
      case 2: {
        for (int i = 0; i < this.shotCount; i++) {
          // The four shots land at player offsets (-40, 0), (40, 0), (40, 80) and (20, 80) for i =
          // 0 to 3.
          this.addShot(9, player.x + (i > 2 ? 20 : i == 0 ? -40 : 40), player.y + (i < 2 ? 0 : i == 1 ? -80 : 80), 0, 0, 3,
              (byte) 0, (byte) 2, null);
        }
        break;
      }
      case 3:
        return;
      case 4: {
        if (this.actionActive) {
          this.updateOrbit();
        }
        if (!this.actionActive) {
          // Once updateOrbit has cleared actionActive, the balls leave group 9 and the array is
          // dropped. The return skips the shared reset below, since the flag is already false.
          for (int i = 0; i < this.ballCount; i++) {
            this.groups.removeSprite(9, this.orbitBalls[i]);
          }
          this.orbitBalls = null;
          return;
        }
        return;
      }
      case 5:
        return;
      case 6: {
        if (this.actionActive) {
          this.updateRing();
        }
        // When the timer runs out the ring balls leave group 9, and the break reaches the shared
        // reset.
        if (this.ringTimer-- < 0) {
          for (int i = 0; i < this.ringSize; i++) {
            this.groups.removeSprite(9, this.ringBalls[i]);
          }
          this.ringBalls = null;
          break;
        }
        return;
      }
      default:
        return;
    }
    // Modes that break out of the switch end here: mode 0 after its last meteor, mode 2 after
    // placing its shots and mode 6 when its timer expires.
    this.actionActive = false;
  }

  /**
   * Organs go to group 10. Kind 37 starts in the action given by mode; kind 38 keeps mode to
   * choose its cycle and gets a 30-tick timer and 50 health.
   */
  private final void addOrgan(int kind, int x, int y, int speedX, int speedY, int mode, byte flip, byte layer) {
    Actor actor = Actor.create(kind, x, y, layer);
    if (flip == 1) actor.flip(1);
    actor.vx = speedX;
    actor.vy = speedY;
    if (kind != 38) {
      actor.setFrame(mode, 0);
    } else {
      actor.mode = mode;
      actor.timer = 30;
      actor.stats = new int[1];
      actor.stats[0] = 50;
    }
    ActorGroups.addActor(10, actor);
  }

  private final void updateOrganAction(Actor actor, int index) {
    // Organs hide and are skipped entirely beyond a screen width sideways or 60 px vertically.
    this.hideOutsideView(actor, screenWidth, 60);
    if (this.isOutsideView(actor, screenWidth, 60)) return;
    // Among organs only kind 38 has animTable rows, so only it chains actions through
    // applyAnimation.
    if (actor.kind == 38) this.applyAnimation(actor, 0, 0);
    switch (actor.kind) {
      // Kind 37 animates and deals 10 on every touch with the player.
      case 37: {
        actor.animate();
        this.hitPlayer(actor, (byte) 0, (short) 10);
        return;
      }
      case 38: {
        int bit = 1 << actor.action;
        // Kind 38 cycles through its actions. Idle action 0 waits 31 ticks, then moves to action 1
        // in mode 0 or 5 otherwise, which waits 31 ticks and moves to 2 or 6; animTable then plays
        // 3 and 4, or 7 and 8, and returns to 0. Actions 3 and 7 deal 10 on touch, 4 and 8 reset
        // the timer, and 9, set at zero health, removes the organ after its last frame.
        if (GameUtil.hasBit(bit, 1)) {
          if (actor.timer-- <= 0) {
            this.setActorState(actor, actor.mode == 0 ? 1 : 5, 0, 0);
            actor.timer = 30;
            return;
          }
          break;
        }
        if (!GameUtil.hasBit(bit, 2) && !GameUtil.hasBit(bit, 32)) {
          if (!GameUtil.hasBit(bit, 8) && !GameUtil.hasBit(bit, 128)) {
            if (!GameUtil.hasBit(bit, 16) && !GameUtil.hasBit(bit, 256)) {
              if (GameUtil.hasBit(bit, 512) && actor.frame == actor.frames.length - 1) {
                ActorGroups.removeActor(10, index);
              }
              break;
            }
            actor.timer = 30;
            return;
          }
          this.hitPlayer(actor, (byte) 0, (short) 10);
          return;
        }
        if (actor.timer-- <= 0) {
          this.setActorState(actor, actor.mode == 0 ? 2 : 6, 0, 0);
          return;
        }
        break;
      }
      default:
        break;
    }
  }

  // Checks actor against the given group and applies hits; returns whether anything was touched
  private final boolean hitTarget(Actor actor, int box, int group, int targetBox, boolean turn, byte stun, short damage) {
    // collide returns indexes into lists[group] whose targetBox overlaps actor's box, and they are
    // walked backwards. hit becomes true on the first overlap even when the rules below then skip
    // that target, so callers can use the result as a touch test.
    byte[] hits = ActorGroups.collide(actor, box, ActorGroups.lists[group], targetBox, turn);
    boolean hit = false;
    if (hits.length > 0) {
      for (int i = hits.length - 1; i >= 0; i--) {
        Actor target = ActorGroups.lists[group][hits[i]];
        hit = true;
        int actorBit = 1 << actor.action;
        int targetBit = 1 << target.action;
        switch (target.kind) {
          case 4: {
            // A dying player (action 8), or one with invulnerability ticks left, makes the whole
            // call return false at once, even when other overlaps remain.
            if (player.action != 8 && player.stats[2] <= 0) {
              switch (actor.kind) {
                case 26:
                case 28:
                case 29:
                case 30:
                case 31:
                  // Mask 0xf00 requires the enemy to be in actions 8 to 11, and 0x31f0 requires
                  // the player to be outside actions 4 to 8, 12 and 13. A hit also turns the
                  // player to face the attacker. Example: an enemy in action 8 touching a walking
                  // player deals damage, while the same enemy in action 1 does not.
                  if ((actorBit & 0xf00) != 0 && (targetBit & 0x31f0) == 0) {
                    if (actor.facing == target.facing) {
                      target.flip(1);
                    }
                    this.damagePlayer(actor, actorBit, target, stun, damage);
                    break;
                  }
                  continue;
                // Kind 32 shots need no attacking action of their own, only a player outside
                // actions 4 to 8, 12 and 13.
                case 32:
                  if ((targetBit & 0x31f0) == 0) {
                    if (actor.facing == target.facing) {
                      target.flip(1);
                    }
                    this.damagePlayer(actor, actorBit, target, stun, damage);
                    break;
                  }
                  continue;
                // Drop impacts and organs (kinds 33, 37 and 38) damage without turning the player
                // around.
                case 33:
                case 37:
                case 38:
                  if ((targetBit & 0x31f0) == 0) {
                    this.damagePlayer(actor, actorBit, target, stun, damage);
                    break;
                  }
                  continue;
                // Pickups apply by their action: 3 to 5 restore 100, 40 or 20 health, and 6 to 8
                // the same amounts of energy. Actions 0 to 2 give nothing, but hit is still true,
                // so updatePickup removes them.
                case 36:
                  switch (actor.action) {
                    case 3:
                      addHealth(target, 100);
                      continue;
                    case 4:
                      addHealth(target, 40);
                      continue;
                    case 5:
                      addHealth(target, 20);
                      continue;
                    case 6:
                      addEnergy(target, 100);
                      continue;
                    case 7:
                      addEnergy(target, 40);
                      continue;
                    case 8:
                      addEnergy(target, 20);
                      continue;
                    default:
                      continue;
                  }
                default:
                  continue;
              }
              break;
            }
            // Reached only for a dying or invulnerable player.
            return false;
          }
          case 25:
          case 26:
          case 27:
          case 28:
          case 29:
          case 30:
          case 31: {
            switch (actor.kind) {
              case 4:
                // Player melee counts only in combo actions 9 to 11 (mask 0xe00) and only on
                // enemies outside actions 3 to 7 and 9 to 11 (mask 0xef8). A landed hit sets
                // enemyHit for chaining and turns the enemy to face the player.
                if ((actorBit & 0xe00) != 0 && (targetBit & 0xef8) == 0) {
                  this.enemyHit = true;
                  if (actor.facing == target.facing) {
                    target.flip(1);
                  }
                  this.damageEnemy(actor, actorBit, target, targetBit, stun, damage);
                  break;
                }
                continue;
              // Player shots (kind 9) damage any enemy they touch, whatever either actor's action.
              case 9:
                this.damageEnemy(actor, actorBit, target, targetBit, stun, damage);
                break;
              default:
                continue;
            }
            break;
          }
          // An organ takes damage from any attacker kind that tests group 10. At zero health it
          // enters action 9, which updateOrganAction removes after its last frame.
          case 38: {
            this.enemyHit = true;
            this.addShot(5, GameUtil.randomRange(target.leftEdge(1), target.rightEdge(1)), GameUtil.randomRange(target.y - 15, target.y - 25), 0, 0, GameUtil.randomRange(0, 1), target.facing, (byte) 3,
                null);
            this.addShot(6, GameUtil.randomRange(target.leftEdge(1), target.rightEdge(1)), GameUtil.randomRange(target.y - 15, target.y - 25), 0, 0, 0, target.facing, (byte) 3, null);
            int edgeX;
            int minOffset;
            int maxOffset;
            if (actor.x <= target.x) {
              edgeX = target.leftEdge(1);
              minOffset = 5;
              maxOffset = 10;
            } else {
              edgeX = target.rightEdge(1);
              minOffset = -5;
              maxOffset = -10;
            }
            this.scatterParticles(edgeX + GameUtil.randomRange(minOffset, maxOffset), GameUtil.randomRange(target.y - 15, target.y - 25), GameUtil.randomRange(5, 15),
                GameUtil.randomRange(0, 2) <= 1 ? actor.x <= target.x ? 2 : 1 : 0);
            if ((target.stats[0] -= damage) <= 0) {
              this.setActorState(target, 9, 0, 0);
            }
            break;
          }
          default:
            break;
        }
      }
    }
    return hit;
  }

  /**
   * Clamps at 100, so health 90 plus 40 becomes 100; a null actor is skipped.
   */
  private static void addHealth(Actor actor, int amount) {
    if (actor != null && (actor.stats[0] += amount) >= 100) {
      actor.stats[0] = 100;
    }
  }

  /**
   * Same clamp as addHealth, applied to energy in stats[1].
   */
  private static void addEnergy(Actor actor, int amount) {
    if (actor != null && (actor.stats[1] += amount) >= 100) {
      actor.stats[1] = 100;
    }
  }

  /**
   * Freezes attacker and target for stun ticks, but only when the attacker is not already frozen,
   * so one contact cannot keep re-freezing them. updatePlayer and updateEnemy skip their logic
   * while counters[1] is above 0.
   */
  private static void setHitStun(Actor attacker, Actor target, byte stun) {
    if (attacker.counters[1] <= 0) {
      attacker.counters[1] = stun;
      target.counters[1] = stun;
    }
  }

  /**
   * Subtracts damage, adds hit effects and particles on the side facing the attacker, and picks
   * the player's reaction. Zero health, a kind 32 shot, a drop impact or an organ always knock the
   * player into action 4, whose chain through action 7 then decides death.
   */
  private final void damagePlayer(Actor attacker, int attackBit, Actor target, byte stun, short damage) {
    target.stats[0] -= damage;
    this.addShot(5, GameUtil.randomRange(target.leftEdge(1), target.rightEdge(1)), GameUtil.randomRange(target.y - 15, target.y - 25), 0, 0, GameUtil.randomRange(0, 1), target.facing, (byte) 3, null);
    this.addShot(6, GameUtil.randomRange(target.leftEdge(1), target.rightEdge(1)), GameUtil.randomRange(target.y - 15, target.y - 25), 0, 0, 0, target.facing, (byte) 3, null);
    int edgeX;
    int minOffset;
    int maxOffset;
    if (attacker.x <= target.x) {
      edgeX = target.leftEdge(1);
      minOffset = 5;
      maxOffset = 10;
    } else {
      edgeX = target.rightEdge(1);
      minOffset = -5;
      maxOffset = -10;
    }
    // Particles scatter away from the attacker two times in three, otherwise both ways: an
    // attacker to the left sends them right.
    this.scatterParticles(edgeX + GameUtil.randomRange(minOffset, maxOffset), GameUtil.randomRange(target.y - 15, target.y - 25), GameUtil.randomRange(5, 15), GameUtil.randomRange(0, 2) <= 1 ? attacker.x <= target.x ? 2 : 1 : 0);
    if (target.stats[0] <= 0) {
      this.setActorState(target, 4, 0, 0);
      return;
    }
    if (attacker.kind == 32) {
      this.setActorState(target, 4, 0, 0);
      return;
    }
    if (attacker.kind != 33 && attacker.kind != 37 && attacker.kind != 38) {
      setHitStun(attacker, target, stun);
      // Strike and heavy attacks (actions 8 and 9, mask 0x300) by kinds other than 28, 30 and 31
      // knock the player into action 3 or 4 at random. Those three kinds shake the screen and
      // always use action 4, as do charge and brake (actions 10 and 11).
      if ((attackBit & 0x300) != 0) {
        if (attacker.kind != 28 && attacker.kind != 30 && attacker.kind != 31) {
          this.setActorState(target, GameUtil.randomRange(0, 2) <= 1 ? 3 : 4, 0, 0);
          return;
        }
        this.shakeScreen((byte) 8, (byte) 8);
        this.setActorState(target, 4, 0, 0);
        return;
      }
      if ((attackBit & 0xc00) != 0) {
        this.shakeScreen((byte) 8, (byte) 8);
        this.setActorState(target, 4, 0, 0);
      }
      return;
    }
    this.setActorState(target, 4, 0, 0);
  }

  /**
   * Subtracts damage, adds effects and picks the enemy's reaction. A killing blow goes straight to
   * knockback action 3, whose animTable chain ends in action 6, where zero health starts the
   * death.
   */
  private final void damageEnemy(Actor attacker, int attackBit, Actor target, int targetBit, byte stun, short damage) {
    target.stats[0] -= damage;
    this.addShot(5, GameUtil.randomRange(target.leftEdge(1), target.rightEdge(1)), GameUtil.randomRange(target.y - 15, target.y - 25), 0, 0, 0, target.facing, (byte) 3, null);
    if (target.stats[0] <= 0) {
      this.setActorState(target, 3, 0, 0);
      return;
    }
    this.addShot(6, GameUtil.randomRange(target.leftEdge(1), target.rightEdge(1)), GameUtil.randomRange(target.y - 15, target.y - 25), 0, 0, 0, target.facing, (byte) 3, null);
    int edgeX;
    int minOffset;
    int maxOffset;
    if (attacker.x <= target.x) {
      edgeX = target.leftEdge(1);
      minOffset = 5;
      maxOffset = 10;
    } else {
      edgeX = target.rightEdge(1);
      minOffset = -5;
      maxOffset = -10;
    }
    this.scatterParticles(edgeX + GameUtil.randomRange(minOffset, maxOffset), GameUtil.randomRange(target.y - 15, target.y - 25), GameUtil.randomRange(5, 15), GameUtil.randomRange(0, 2) <= 1 ? attacker.x <= target.x ? 2 : 1 : 0);
    if (attacker.kind == 4) {
      // Every melee hit gives the player 0 to 3 energy, capped at 100.
      if ((attacker.stats[1] += GameUtil.randomRange(0, 3)) >= 100) {
        attacker.stats[1] = 100;
      }
      if (attacker.action == 9) {
        // Combo hits 1, 2 and 3 add a matching impact effect, using kind 5 actions 1, 2 and 3.
        this.addShot(5, GameUtil.randomRange(target.leftEdge(1), target.rightEdge(1)), GameUtil.randomRange(target.y - 15, target.y - 25), 0, 0, 1, target.facing, (byte) 3, null);
      } else if (attacker.action == 10) {
        this.addShot(5, GameUtil.randomRange(target.leftEdge(1), target.rightEdge(1)), GameUtil.randomRange(target.y - 15, target.y - 25), 0, 0, 2, target.facing, (byte) 3, null);
      } else if (attacker.action == 11) {
        this.addShot(5, GameUtil.randomRange(target.leftEdge(1), target.rightEdge(1)), GameUtil.randomRange(target.y - 15, target.y - 25), 0, 0, 3, target.facing, (byte) 3, null);
      }
      setHitStun(attacker, target, stun);
      if (target.stats[0] <= 0) {
        this.setActorState(target, 3, 0, 0);
        return;
      }
      // Hits 1 and 2 (mask 0x600) make the enemy react with action 2 unless it is already in
      // action 3 or 4. Kind 31 reacts only on a 0 from randomRange(0, 4).
      if ((attackBit & 0x600) != 0) {
        if ((targetBit & 0x18) == 0) {
          if (target.kind != 31) {
            this.setActorState(target, 2, 0, 0);
            return;
          }
          if (GameUtil.randomRange(0, 4) <= 0) {
            this.setActorState(target, 2, 0, 0);
            return;
          }
        }
      } else if ((attackBit & 0x800) != 0 && (targetBit & 0x18) == 0) {
        this.setActorState(target, 3, 0, 0);
        return;
      }
    } else if (attacker.kind == 9 && (targetBit & 0x78) == 0) {
      if (attacker.action == 1 || attacker.action == 2 || attacker.action >= 5 && attacker.action <= 12) {
        this.setActorState(target, 3, 0, 0);
        return;
      }
      this.setActorState(target, GameUtil.randomRange(0, 4) <= 3 ? 2 : 3, 0, 0);
    }
  }

  /**
   * Forwards to Level.shake. Weapon effects pass 4 and 6, and heavy enemy hits, burst and drop
   * impacts pass 8 and 8.
   */
  private void shakeScreen(byte amountX, byte amountY) {
    this.level.shake(false, true, amountX, amountY);
  }

  /**
   * Each group updater walks its list from the end, so that removing entry i leaves the entries
   * still to be visited at their indexes.
   */
  private final void updateGroup3() {
    int i = ActorGroups.lists[3].length;
    while (--i >= 0) {
      this.updatePlayer(ActorGroups.lists[3][i], i);
    }
  }

  /**
   * Enemies update before the player in updateAll, so a stun or knockback applied here is in place
   * when updatePlayer runs.
   */
  private final void updateGroup5() {
    int i = ActorGroups.lists[5].length;
    while (--i >= 0) {
      this.updateEnemy(ActorGroups.lists[5][i], i);
    }
  }

  /**
   * Enemy shots; kind 32 and kind 33 remove themselves when finished.
   */
  private final void updateGroup6() {
    int i = ActorGroups.lists[6].length;
    while (--i >= 0) {
      this.updateEnemyShot(ActorGroups.lists[6][i], i);
    }
  }

  /**
   * Player shots, effects and particles, handled by updateShotState.
   */
  private final void updateGroup9() {
    int i = ActorGroups.lists[9].length;
    while (--i >= 0) {
      this.updateShotState(ActorGroups.lists[9][i], i);
    }
  }

  /**
   * Portals and decorations; updateScenery removes nothing, so no index is passed.
   */
  private final void updateGroup0() {
    int i = ActorGroups.lists[0].length;
    while (--i >= 0) {
      this.updateScenery(ActorGroups.lists[0][i]);
    }
  }

  /**
   * Breakables, which remove themselves after their break animation.
   */
  private void updateGroup1() {
    int i = ActorGroups.lists[1].length;
    while (--i >= 0) {
      this.updateBreakable(ActorGroups.lists[1][i], i);
    }
  }

  /**
   * Pickups, which remove themselves once touched.
   */
  private final void updateGroup2() {
    int i = ActorGroups.lists[2].length;
    while (--i >= 0) {
      this.updatePickup(ActorGroups.lists[2][i], i);
    }
  }

  /**
   * Organs; kind 38 removes itself after its action 9 animation.
   */
  private final void updateGroup10() {
    int i = ActorGroups.lists[10].length;
    while (--i >= 0) {
      this.updateOrganAction(ActorGroups.lists[10][i], i);
    }
  }

  /**
   * Visible exactly when the actor lies inside the camera area widened by the margins.
   */
  private final void hideOutsideView(Actor actor, int marginX, int marginY) {
    actor.visible = !this.isOutsideView(actor, marginX, marginY);
  }

  // True when the actor is outside the camera area widened by the margins
  private final boolean isOutsideView(Actor actor, int marginX, int marginY) {
    // Bounds are strict. Example: cameraX 100, cameraWidth 240 and margin 60 keep x from 41 to 399
    // inside.
    if (actor.x < Level.cameraX + Level.cameraWidth + marginX && actor.x > Level.cameraX - marginX
        && actor.y > Level.cameraY - marginY && actor.y < Level.cameraY + Level.cameraHeight + marginY) {
      return false;
    }
    return true;
  }

  /**
   * Clears to black and draws the current state's screen. In states 1, 3 and 8 the order is
   * background, scenery list, foreground, HUD, talk box and then the game-over overlay, so later
   * layers cover earlier ones.
   */
  public final void draw(Graphics graphics) {
    GameState.fillScreen(graphics, -16777216);
    switch (GameState.state) {
      case 1:
      case 3:
      case 8: {
        this.level.drawBackground(graphics);
        drawActors(graphics);
        this.level.drawForeground(graphics);
        this.drawHud(graphics);
        this.drawDialog(graphics);
        if (3 == GameState.state) {
          this.drawGameOver(graphics);
        }
        if (this.drawExtras) {}
        break;
      }
      case 7: {
        if (this.dialog != null) {
          this.dialog.draw(graphics, screenX + 4, screenY, screenWidth - 8, screenHeight, 3);
        }
        break;
      }
      case 9: {
        this.drawWeaponSelect(graphics);
        break;
      }
      case 18:
      case 19:
      case 20: {
        drawSms(graphics);
        break;
      }
      default:
        break;
    }
    // These overlays are drawn over any state: a darkened request dialog, and when
    // showGenuineNotice is set, a framed full-screen fixed message.
    if (GameState.pendingRequest != null) {
      GameUtil.fillRect(graphics, screenX, screenY, screenWidth, screenHeight, -1610612736);
      GameState.drawRequest(graphics);
    }
    if (GameState.showGenuineNotice) {
      GameUtil.fillRect(graphics, screenX, screenY, screenWidth, screenHeight, -14995262);
      GameUtil.drawFrame(graphics, screenX, screenY, screenWidth, screenHeight, 4, -1);
      GameUtil.drawText(graphics, "\u611f\u8c22\u5bf9\u6211\u4eec\u7684\u652f\u6301\uff0c\u8bf7\u4f7f\u7528\u6b63\u7248",
          -65536, -15584170, screenX, screenY, screenWidth, screenHeight, 170, 3);
    }
  }

  /**
   * Draws the HUD frame, then health and energy bars clipped to their share of 100. Example:
   * health 50 and a 120 px bar image draw 60 px. Each filled slot draws its key image and icon at
   * one, two or three hudSlotGap widths, with the key one icon width further left.
   */
  private final void drawHud(Graphics graphics) {
    if (this.weaponImages != null && player != null) {
      this.gameImages.drawAligned(graphics, 2, screenX, screenY, screenWidth, screenHeight, 0, 20);
      int healthWidth = player.stats[0] * this.gameImages.width(0) / 100;
      GameUtil.drawClipped(graphics, this.gameImages.images[0], screenX + 68, screenY + 28, healthWidth, this.gameImages.height(0), 0);
      int energyWidth = player.stats[1] * this.gameImages.width(1) / 100;
      GameUtil.drawClipped(graphics, this.gameImages.images[1], screenX + 68, screenY + 52, energyWidth, this.gameImages.height(1), 0);
      if (this.weaponSelected != null) {
        if (this.weaponSelected[0] != -1) {
          this.keyImages.drawAligned(graphics, 0, this.hudX - this.hudGap, screenY, this.hudSlotGap - this.hudIconWidth, screenHeight, 0, 40);
          this.weaponImages.drawAligned(graphics, this.weaponSelected[0], this.hudX - this.hudGap, screenY, this.hudSlotGap, screenHeight, 0, 40);
        }
        if (this.weaponSelected[1] != -1) {
          this.keyImages.drawAligned(graphics, 1, this.hudX - this.hudGap, screenY, (this.hudSlotGap << 1) - this.hudIconWidth, screenHeight, 0, 40);
          this.weaponImages.drawAligned(graphics, this.weaponSelected[1], this.hudX - this.hudGap, screenY, this.hudSlotGap << 1, screenHeight, 0, 40);
        }
        if (this.weaponSelected[2] != -1) {
          this.keyImages.drawAligned(graphics, 2, this.hudX - this.hudGap, screenY, this.hudSlotGap * 3 - this.hudIconWidth, screenHeight, 0, 40);
          this.weaponImages.drawAligned(graphics, this.weaponSelected[2], this.hudX - this.hudGap, screenY, this.hudSlotGap * 3, screenHeight, 0, 40);
        }
      }
    }
  }

  /**
   * Stores the entry and enters state 8, whose update() loads that entry's lines and opens the
   * talk box.
   */
  private final void startTalk(int talkEntry) {
    this.talkEntry = talkEntry;
    GameState.setState(8);
  }

  /**
   * The talk box is dialogWidth wide and 80 px tall, 20 px from the left edge and 5 px above the
   * bottom, over talk image 0.
   */
  private final void drawDialog(Graphics graphics) {
    if (8 == GameState.state) {
      if (this.dialogImages != null) {
        this.dialogImages.drawAligned(graphics, 0, screenX, screenY, screenWidth, screenHeight, 0, 33);
      }
      if (this.dialog != null) {
        this.dialog.draw(graphics, screenX + 20, screenY + (screenHeight - 80) - 5, dialogWidth, 80, 20);
      }
    }
  }

  /**
   * The countdown starts at 10. The 13 images from deadNum.pak are built only once and kept until
   * update() releases them on returning to play; images 11 and 12 become the two game-over
   * buttons.
   */
  private final void enterGameOver() {
    this.countdown = 10;
    if (this.deadImages == null) {
      GameUtil.loadPak("/deadNum.pak");
      this.deadImages = new ImageSet();
      for (int i = 0; i < 13; i++) {
        this.deadImages.add(GameUtil.loadImage(i));
        new StringBuffer().append("deadNum:   ").append(i).toString();
      }
      GameUtil.releasePak();
    }
    this.addGameOverButtons();
  }

  private final void releaseDeadImages() {
    if (this.deadImages != null) {
      this.deadImages.release();
      this.deadImages = null;
    }
  }

  private final void updateGameOver() {
    // The countdown drops every 17 ticks, or on every tick key mask 131072 is held; at 0 the stage
    // is left. Example: starting at 10 with no key, it takes about 170 ticks.
    if ((tick % 17 == 0 || GameState.keyHeld(131072)) && --this.countdown <= 0) {
      this.countdown = 0;
      GameState.leaveStage(2);
    }
    // Key mask 327712 respawns while the countdown is 0 to 9, so not before its first drop.
    if (GameState.keyHeld(327712) && this.countdown >= 0 && this.countdown <= 9) {
      this.respawnPlayer();
    }
  }

  private final void drawGameOver(Graphics graphics) {
    if (this.deadImages != null) {
      this.deadImages.drawAligned(graphics, 10, screenX, screenY - 20, screenWidth, screenHeight, 0, 3);
      // Image 10 is drawn above the number, and countdown 10 shows image 9 like countdown 9.
      this.deadImages.drawAligned(graphics, this.countdown >= 10 ? 9 : this.countdown, screenX, screenY + 40, screenWidth, screenHeight, 0, 3);
    }
  }

  /**
   * A new player appears where the old one finished dying, with full health and energy, 60 ticks
   * of blinking invulnerability and the weapon slots unchanged.
   */
  private final void respawnPlayer() {
    this.addPlayer(4, this.respawnX, this.respawnY, (byte) 0, (byte) 2);
    player.stats[2] = 60;
    this.setActorState(player, 0, 0, 0);
    GameState.setState(1);
  }

  /**
   * Two soft buttons made from HUD images 3 and 4, placed with the values 36 and 40; the game-over
   * and weapon screens build their pairs the same way.
   */
  private final void addStageButtons() {
    int buttonWidth = this.gameImages.width(3);
    int buttonHeight = this.gameImages.height(3);
    int width = GameState.screenWidth;
    int height = GameState.screenHeight;
    GameState.addButton(new BitmapFont(BitmapFont.KEY_SOFT, this.gameImages.images[3]), buttonWidth, buttonHeight, 0, 0, width, height, 36);
    GameState.addButton(new BitmapFont(BitmapFont.KEY_SOFT, this.gameImages.images[4]), buttonWidth, buttonHeight, 0, 0, width, height, 40);
  }

  private final void addGameOverButtons() {
    int buttonWidth = this.deadImages.width(11);
    int buttonHeight = this.deadImages.height(11);
    int width = GameState.screenWidth - 2;
    int height = GameState.screenHeight - 6;
    GameState.addButton(new BitmapFont(BitmapFont.KEY_SOFT, this.deadImages.images[11]), buttonWidth, buttonHeight, 2, 2, width, height, 36);
    GameState.addButton(new BitmapFont(BitmapFont.KEY_A, this.deadImages.images[12]), buttonWidth, buttonHeight, 2, 2, width, height, 40);
  }

  /**
   * Loads eight screen images and cuts the icons. cursor restarts at 0 and picking starts in icon
   * mode, while slotCursor keeps its last value.
   */
  private final void enterWeaponSelect() {
    GameUtil.loadPak("/weapon_ui.pak");
    this.weaponUi = new ImageSet();
    for (int i = 0; i < 8; i++) {
      this.weaponUi.add(GameUtil.loadImage(i));
      System.out.println(new StringBuffer().append("weaponUIImage:   ").append(i).toString());
    }
    this.weaponIcons = new ImageSet();
    Image image = GameUtil.loadImage(8);
    // Cuts a 4 x 3 grid of 41 px icons from pak image 8 row by row, so index = row * 4 + column;
    // the screen draws and stores indexes 0 to 5.
    for (int row = 0; row < 3; row++) {
      for (int column = 0; column < 4; column++) {
        this.weaponIcons.add(Image.createImage(image, column * 41, row * 41, 41, 41, 0));
      }
    }
    GameUtil.releasePak();
    this.cursor = 0;
    this.choosingSlot = false;
    this.addWeaponButtons();
  }

  private final void releaseWeaponImages() {
    if (this.weaponUi != null) {
      this.weaponUi.release();
      this.weaponUi = null;
      this.weaponIcons.release();
      this.weaponIcons = null;
    }
  }

  private final void updateWeaponSelect() {
    // The confirm mask 262176 toggles between picking an icon and picking a slot, and confirming
    // in slot mode stores the icon. Example: cursor 2, confirm, slot 1, confirm puts icon 2 in
    // slot 1, which weaponModes turns into attack mode 3.
    if (GameState.keyHeld(262176)) {
      if (this.choosingSlot) {
        this.weaponSelected[this.slotCursor] = this.cursor;
      }
      this.choosingSlot = !this.choosingSlot;
    }
    // Masks 16400 and 32832 move the cursor down or up, clamped to 0 to 5 for icons and 0 to 2 for
    // slots.
    if (GameState.keyHeld(16400)) {
      if (!this.choosingSlot) {
        this.cursor = --this.cursor <= 0 ? 0 : this.cursor;
      } else {
        this.slotCursor = --this.slotCursor <= 0 ? 0 : this.slotCursor;
      }
    }
    if (GameState.keyHeld(32832)) {
      if (!this.choosingSlot) {
        this.cursor = ++this.cursor >= 5 ? 5 : this.cursor;
      } else {
        this.slotCursor = ++this.slotCursor >= 2 ? 2 : this.slotCursor;
      }
    }
    // Mask 131072 returns to play, where update() for state 1 releases this screen's images.
    if (GameState.keyHeld(131072)) {
      GameState.changeState(1);
    }
  }

  private final void drawWeaponSelect(Graphics graphics) {
    if (this.weaponUi != null) {
      this.weaponUi.drawAligned(graphics, 0, screenX, screenY, screenWidth, screenHeight, 0, 0);
      // The slot panel (image 1) sits at x 15, two of its heights plus 4 above the bottom. Slot
      // frames and icons are then placed by slotOffsets from that corner.
      int panelY = screenHeight - (this.weaponUi.height(1) << 1) - 4;
      this.weaponUi.draw(graphics, 1, 15, panelY);
      int iconHeight = this.weaponIcons.height(0);
      // Icons 0 to 2 form the first row and 3 to 5 the second, each row placed by gridRows and
      // aligned left, centre and right.
      this.weaponIcons.drawAligned(graphics, 0, screenX + this.gridRows[0][0], screenY + this.gridRows[0][1], screenWidth - this.gridRows[0][2], iconHeight, 0, 20);
      this.weaponIcons.drawAligned(graphics, 1, screenX + this.gridRows[0][0], screenY + this.gridRows[0][1], screenWidth - this.gridRows[0][2], iconHeight, 0, 17);
      this.weaponIcons.drawAligned(graphics, 2, screenX + this.gridRows[0][0], screenY + this.gridRows[0][1], screenWidth - this.gridRows[0][2], iconHeight, 0, 24);
      this.weaponIcons.drawAligned(graphics, 3, screenX + this.gridRows[1][0], screenY + this.gridRows[1][1], screenWidth - this.gridRows[1][2], iconHeight, 0, 20);
      this.weaponIcons.drawAligned(graphics, 4, screenX + this.gridRows[1][0], screenY + this.gridRows[1][1], screenWidth - this.gridRows[1][2], iconHeight, 0, 17);
      this.weaponIcons.drawAligned(graphics, 5, screenX + this.gridRows[1][0], screenY + this.gridRows[1][1], screenWidth - this.gridRows[1][2], iconHeight, 0, 24);
      // The cursor frame (image 2) blinks by skipping every third tick. cursor >= 3 picks the row
      // and cursor % 3 the column anchor.
      if (!this.choosingSlot && tick % 3 != 0) {
        this.weaponUi.drawAligned(graphics, 2, screenX + this.gridRows[this.cursor >= 3 ? 1 : 0][0], screenY + this.gridRows[this.cursor >= 3 ? 1 : 0][1],
            screenWidth - this.gridRows[this.cursor >= 3 ? 1 : 0][2], iconHeight, 0, this.anchors[this.cursor % 3]);
      }
      this.weaponUi.draw(graphics, 3, 15 + this.slotOffsets[0][0], panelY + this.slotOffsets[0][1]);
      if (this.weaponSelected != null && this.weaponSelected[0] != -1) {
        this.weaponIcons.draw(graphics, this.weaponSelected[0], 15 + this.slotOffsets[1][0], panelY + this.slotOffsets[1][1]);
      }
      // In slot mode the same blinking frame marks the slot under slotCursor.
      if (this.choosingSlot && tick % 3 != 0 && this.slotCursor == 0) {
        this.weaponUi.draw(graphics, 2, 15 + this.slotOffsets[1][0], panelY + this.slotOffsets[1][1]);
      }
      this.weaponUi.draw(graphics, 5, 15 + this.slotOffsets[2][0], panelY + this.slotOffsets[2][1]);
      if (this.weaponSelected != null && this.weaponSelected[1] != -1) {
        this.weaponIcons.draw(graphics, this.weaponSelected[1], 15 + this.slotOffsets[3][0], panelY + this.slotOffsets[3][1]);
      }
      if (this.choosingSlot && tick % 3 != 0 && this.slotCursor == 1) {
        this.weaponUi.draw(graphics, 2, 15 + this.slotOffsets[3][0], panelY + this.slotOffsets[3][1]);
      }
      this.weaponUi.draw(graphics, 4, 15 + this.slotOffsets[4][0], panelY + this.slotOffsets[4][1]);
      if (this.weaponSelected != null && this.weaponSelected[2] != -1) {
        this.weaponIcons.draw(graphics, this.weaponSelected[2], 15 + this.slotOffsets[5][0], panelY + this.slotOffsets[5][1]);
      }
      if (this.choosingSlot && tick % 3 != 0 && this.slotCursor == 2) {
        this.weaponUi.draw(graphics, 2, 15 + this.slotOffsets[5][0], panelY + this.slotOffsets[5][1]);
      }
    }
  }

  /**
   * Two buttons made from weapon UI images 6 and 7, inset 5 px sideways and 2 px from the bottom
   * of a smaller area.
   */
  private final void addWeaponButtons() {
    int buttonWidth = this.weaponUi.width(6);
    int buttonHeight = this.weaponUi.height(6);
    int width = GameState.screenWidth - 10;
    int height = GameState.screenHeight - 23;
    GameState.addButton(new BitmapFont(BitmapFont.KEY_SOFT, this.weaponUi.images[6]), buttonWidth, buttonHeight, 5, 2, width, height, 36);
    GameState.addButton(new BitmapFont(BitmapFont.KEY_A, this.weaponUi.images[7]), buttonWidth, buttonHeight, 5, 2, width, height, 40);
  }

  /**
   * Only item 0 exists. It loads entry 0 of the SMS pak and opens state 18 with the count already
   * sent, read from above the low four bits of flag word 3.
   */
  private static void startPurchase(int item) {
    resetSms();
    switch (item) {
      case 0:
        loadSms(0, 18, GameState.readFlags(3) >> 4);
        break;
      default:
        break;
    }
  }

  private static void loadSms(int entry, int state, int sent) {
    GameUtil.releasePak();
    smsLines = null;
    smsLines = GameUtil.splitLines(GameUtil.loadPakEntry("/sms/s.pak", entry), '\n');
    smsCommand = smsLines[1];
    smsNumber = smsLines[2];
    new StringBuffer().append("smsCommand: ").append(smsCommand).toString();
    new StringBuffer().append("smsNo: ").append(smsNumber).toString();
    smsTotal = Integer.parseInt(smsLines[3]);
    new StringBuffer().append("smsTimesCom: ").append(smsTotal).toString();
    smsSent = sent;
    new StringBuffer().append("smsTimes:  ").append(smsSent).toString();
    if (smsPanel != null) {
      smsPanel.release();
      smsPanel = null;
    }
    smsPanel = new TextPanel(0, screenWidth - 8, screenHeight, -1, 0, 0, 2);
    smsPanel.setText(new StringBuffer().append(smsLines[0]).append("\u60a8\u5df2\u53d1\u9001").append(smsSent)
        .append("\u6761\u77ed\u4fe1,\u8fd8\u9700\u53d1\u9001").append(smsTotal - smsSent).append("\u6761\u77ed\u4fe1\u3002")
        .toString());
    GameState.setState(state);
  }

  /**
   * Clears the sending flag and the panel, command and number references before loadSms fills them
   * again.
   */
  private static void resetSms() {
    smsSending = false;
    smsPanel = null;
    smsCommand = null;
    smsNumber = null;
    if (smsImages != null) {
      smsImages = null;
    }
  }

  // Returns 1 once a message was sent, 2 when the player declined, otherwise 0
  private static int updateSms() {
    if (smsPanel != null) {
      smsPanel.finished();
    }
    // Sending runs on the call after a confirm, so the panel shows the sending text for at least
    // one frame. The button array is saved before sendSms and put back only when the send does not
    // return 1.
    if (smsSending) {
      smsSending = false;
      BitmapFont[] buttons = GameState.buttons;
      GameState.clearKeys();
      if (GameUtil.sendSms(smsCommand, smsNumber) == 1) {
        return 1;
      }
      GameState.buttons = buttons;
      smsSending = false;
      try {
        if (smsPanel != null) {
          smsPanel.setText("\u77ed\u4fe1\u5df2\u53d6\u6d88,\u662f\u5426\u7ee7\u7eed\u53d1\u9001\uff1f");
        }
        Thread.sleep(20L);
      } catch (InterruptedException e) {}
    }
    // Confirm is key mask 65536 or a touch (134217728) in the left half, and refuse is mask 131072
    // or a touch in the right half. The single | evaluates both sides.
    if (!GameState.keyHeld(65536) && (!GameState.keyHeld(134217728) || !isTouchIn(screenX, screenY, screenWidth >> 1, screenHeight))) {
      if (GameState.keyHeld(131072) | (GameState.keyHeld(134217728) && isTouchIn(screenX + (screenWidth >> 1), screenY, screenWidth >> 1, screenHeight))) {
        return 2;
      }
    } else {
      smsSending = true;
      try {
        if (smsPanel != null) {
          smsPanel.setText("\u77ed\u4fe1\u6b63\u5728\u53d1\u9001\u4e2d");
        }
        Thread.sleep(20L);
      } catch (InterruptedException e) {}
    }
    return 0;
  }

  /**
   * Draws only from state 18 up with a panel present: a black fill, a framed panel and two fixed
   * labels, one placed with 36 and the other with 40. Exceptions are printed and the frame ends.
   */
  private static void drawSms(Graphics graphics) {
    if (GameState.state >= 18 && smsPanel != null) {
      GameState.fillScreen(graphics, -16777216);
      try {
        GameUtil.drawFrame(graphics, screenX, screenY, screenWidth, screenHeight, 4, -16768257);
        smsPanel.draw(graphics, screenX + 4, screenY, screenWidth - 4, screenHeight, 3);
        GameUtil.drawText(graphics, "\u786e \u5b9a", -65536, -65536, screenX + 6, screenY, screenWidth - 12, screenHeight - 6, 0, 36);
        GameUtil.drawText(graphics, "\u8fd4 \u56de", -1, -65536, screenX + 6, screenY, screenWidth - 12, screenHeight - 6, 0, 40);
        return;
      } catch (Exception e) {
        e.printStackTrace();
        return;
      }
    }
  }

  /**
   * Edges count as inside the rectangle.
   */
  private static boolean isTouchIn(int x, int y, int width, int height) {
    if (GameState.touchX >= x && GameState.touchX <= x + width && GameState.touchY >= y && GameState.touchY <= y + height) {
      return true;
    }
    return false;
  }
}
