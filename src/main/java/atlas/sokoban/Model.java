/*
 * Holds Sokoban boards as flattened cell indices (y * width + x) and implements the game rules as
 * pure functions over immutable records. Levels are parsed from text rows into wall, goal and box
 * sets plus a start State, and move, solved and deadlocked read a Level together with a State
 * without changing either. Since the State constructor sorts its boxes, equal positions compare
 * equal whatever order the boxes were listed in, which lets the search key its maps and queues
 * directly on State.
 */
package atlas.sokoban;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Immutable board model and Sokoban transition rules. */
public final class Model {
  private Model() {}

  /** Movement direction with Spanish and English labels. */
  public enum Direction {
    UP(0, -1, "Arriba", "Up"),
    RIGHT(1, 0, "Derecha", "Right"),
    DOWN(0, 1, "Abajo", "Down"),
    LEFT(-1, 0, "Izquierda", "Left");
    final int dx;
    final int dy;
    final String es;
    final String en;

    Direction(int dx, int dy, String es, String en) {
      this.dx = dx;
      this.dy = dy;
      this.es = es;
      this.en = en;
    }

    public String label(boolean english) {
      return english ? en : es;
    }
  }

  /** Player and sorted box positions. */
  public record State(int player, List<Integer> boxes) {
    /**
     * Sorting makes box order irrelevant: State(5, [12, 9]) equals and hashes like State(5, [9,
     * 12]), which merges duplicate positions during search.
     */
    public State {
      var sorted = new ArrayList<>(boxes);
      Collections.sort(sorted);
      boxes = List.copyOf(sorted);
    }
  }

  /** Static board topology and a canonical initial state. */
  public record Level(
      String name,
      int width,
      int height,
      Set<Integer> walls,
      Set<Integer> goals,
      State initial) {
    /**
     * Defensive copies keep the sets unmodifiable even when the caller passes mutable HashSets.
     */
    public Level {
      walls = Set.copyOf(walls);
      goals = Set.copyOf(goals);
    }
  }

  /** Parses rows using '#', ' ', '.', '$', '@', '+' (player on goal) and '*' (box on goal). */
  public static Level parse(String name, String... rows) {
    // Width comes from the first row, and every later row must match it exactly.
    if (rows.length < 3 || rows[0].length() < 3) throw new IllegalArgumentException("Board too small");
    int width = rows[0].length();
    int player = -1;
    var walls = new HashSet<Integer>();
    var goals = new HashSet<Integer>();
    var boxes = new ArrayList<Integer>();
    for (int y = 0; y < rows.length; y++) {
      if (rows[y].length() != width) throw new IllegalArgumentException("Rows must have equal width");
      for (int x = 0; x < width; x++) {
        char type = rows[y].charAt(x);
        // Example from level 1: the '@' in row 2, column 2 of an 8-wide board becomes index 2 * 8
        // + 2 = 18, its '$' 20 and its '.' 22.
        int index = y * width + x;
        if (type == '#') walls.add(index);
        else if (" .$@+*".indexOf(type) < 0) throw new IllegalArgumentException("Unknown cell");
        if (type == '.' || type == '+' || type == '*') goals.add(index);
        if (type == '$' || type == '*') boxes.add(index);
        if (type == '@' || type == '+') {
          if (player != -1) throw new IllegalArgumentException("Exactly one player required");
          player = index;
        }
      }
    }
    // Goal and box counts must agree, which is what lets solved() only test boxes; the cap of
    // three keeps the search's brute-force goal matching small.
    if (player < 0 || boxes.isEmpty() || boxes.size() != goals.size() || boxes.size() > 3)
      throw new IllegalArgumentException("Need one player and 1\u20133 boxes with matching goals");
    return new Level(name, width, rows.length, walls, goals, new State(player, boxes));
  }

  /**
   * Works on column and row separately so that a step off an edge returns -1 instead of wrapping:
   * index 16 (column 0) moving LEFT gives x = -1 and thus -1, not 15.
   */
  static int adjacent(Level level, int index, Direction direction) {
    int x = index % level.width() + direction.dx;
    int y = index / level.width() + direction.dy;
    return x < 0 || x >= level.width() || y < 0 || y >= level.height()
        ? -1
        : y * level.width() + x;
  }

  /**
   * Treats -1, meaning off the board, as a wall, so callers never need a separate bounds check.
   */
  static boolean wall(Level level, int index) {
    return index < 0 || level.walls().contains(index);
  }

  /** Applies one player move when empty floor or a pushable box is reached; {@code null} if illegal. */
  public static State move(Level level, State state, Direction direction) {
    int target = adjacent(level, state.player(), direction);
    if (wall(level, target)) return null;
    if (!state.boxes().contains(target)) return new State(target, state.boxes());
    int destination = adjacent(level, target, direction);
    if (wall(level, destination) || state.boxes().contains(destination)) return null;
    var boxes = new ArrayList<>(state.boxes());
    // Only the pushed entry is changed; the new State re-sorts the list.
    boxes.set(boxes.indexOf(target), destination);
    return new State(target, boxes);
  }

  /**
   * As box and goal counts are equal and boxes occupy distinct cells, every box sitting on a goal
   * means every goal is covered.
   */
  public static boolean solved(Level level, State state) {
    return state.boxes().stream().allMatch(level.goals()::contains);
  }

  /**
   * A box in a cell blocked on both axes cannot ever be pushed again, except when it already
   * occupies a goal.
   */
  public static boolean deadlocked(Level level, State state) {
    for (int box : state.boxes()) {
      if (level.goals().contains(box)) continue;
      boolean vertical = wall(level, adjacent(level, box, Direction.UP)) || wall(level, adjacent(level, box, Direction.DOWN));
      boolean horizontal =
          wall(level, adjacent(level, box, Direction.LEFT)) || wall(level, adjacent(level, box, Direction.RIGHT));
      if (vertical && horizontal) return true;
    }
    return false;
  }

  /** Concrete fixed levels. */
  public static List<Level> levels() {
    // Parses freshly on each call and returns an unmodifiable list, so callers get new but equal
    // Level objects every time.
    return List.of(
        parse(
            "1",
            "########",
            "#      #",
            "# @ $ .#",
            "#      #",
            "########"),
        parse(
            "2",
            "########",
            "#    . #",
            "#  #   #",
            "#  $   #",
            "# @    #",
            "########"),
        parse(
            "3",
            "#########",
            "# .   . #",
            "# $   $ #",
            "#   @   #",
            "#       #",
            "#########"));
  }
}
