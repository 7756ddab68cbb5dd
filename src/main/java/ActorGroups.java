/**
 * The actors by group: 0 scenery and portals, 1 breakables, 2 pickups, 3 player, 5 enemies, 6
 * enemy shots, 9 player effects, 10 organs.
 */
public final class ActorGroups {
  public static Actor[][] lists = new Actor[11][0];

  public ActorGroups() {
    lists = new Actor[11][0];
  }

  public static void addActor(int group, Actor actor) {
    Actor[] list = lists[group];
    Actor[] grown = new Actor[list.length + 1];
    System.arraycopy(list, 0, grown, 0, list.length);
    grown[list.length] = actor;
    lists[group] = grown;
  }

  public static void removeActor(int group, int index) {
    Actor[] list = lists[group];
    Actor[] shrunk = new Actor[list.length - 1];
    System.arraycopy(list, 0, shrunk, 0, index);
    System.arraycopy(list, index + 1, shrunk, index, list.length - index - 1);
    lists[group] = shrunk;
  }

  // Removes the actor itself, wherever it stands in the group
  public static void removeSprite(int group, Actor actor) {
    for (int i = lists[group].length - 1; i >= 0; i--) {
      if (lists[group][i] == actor) {
        removeActor(group, i);
        return;
      }
    }
  }

  /**
   * The ascending indices of the targets, other than actor, whose targetBox overlaps actor's box
   * across and whose y is within 20 px of actor's. With turn the actor faces the first one.
   */
  public static byte[] collide(Actor actor, int box, Actor[] targets, int targetBox, boolean turn) {
    byte[] found = new byte[targets.length];
    int count = 0;
    for (int i = 0; i < targets.length; i++) {
      if (targets[i] != actor && hitTest(actor, box, targets[i], targetBox)) {
        found[count++] = (byte) i;
      }
    }
    if (turn && count > 0) {
      Actor first = targets[found[0]];
      if (first.x < actor.x && actor.facing == 0 || first.x > actor.x && actor.facing == 1) actor.flip(1);
    }
    byte[] result = new byte[count];
    System.arraycopy(found, 0, result, 0, count);
    return result;
  }

  public static boolean hitTest(Actor a, int boxA, Actor b, int boxB) {
    return a.leftEdge(boxA) <= b.rightEdge(boxB) && b.leftEdge(boxB) <= a.rightEdge(boxA) && Math.abs(a.y - b.y) <= 20;
  }
}
