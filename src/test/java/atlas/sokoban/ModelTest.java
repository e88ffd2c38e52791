/*
 * Checks Model's parsing and board rules on small text boards. Cells are numbered row-major, index
 * = row × width + column, and move, solved and deadlocked each take a level and a State.
 */
package atlas.sokoban;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** The board rules that moves, feedback and the search rest on. */
class ModelTest {
  private final Model.Level first = Model.levels().get(0);

  @Test
  void parsesCellsIntoRowMajorIndices() {
    assertEquals(3, Model.levels().size());
    assertEquals(new Model.State(18, List.of(20)), first.initial());
    assertEquals(Set.of(22), first.goals());
    // On this 5-wide board '+' is the player on a goal and '*' a box on a goal, so index 6 counts
    // as player and goal, 7 as box and goal, and 8 as a bare goal.
    var onGoals = Model.parse("g", "#####", "#+*.#", "#$$ #", "#####");
    assertEquals(6, onGoals.initial().player());
    assertEquals(Set.of(6, 7, 8), onGoals.goals());
    assertEquals(List.of(7, 11, 12), onGoals.initial().boxes());
  }

  @Test
  void rejectsBadBoards() {
    // The boards, in order: no box or goal, rows of unequal width, an unknown character, two
    // players, a box without a goal, and no player.
    for (String[] rows :
        new String[][] {
          {"###", "#@#"},
          {"#####", "#@$.#", "####"},
          {"#####", "#@$x#", "#####"},
          {"######", "#@$.@#", "######"},
          {"#####", "#@$ #", "#####"},
          {"#####", "# $.#", "#####"}
        })
      assertThrows(IllegalArgumentException.class, () -> Model.parse("bad", rows), String.join("/", rows));
  }

  @Test
  void walksPushesAndIsBlocked() {
    var start = first.initial();
    // The first level is 8 cells wide: UP from 18 lands on 10, and a second RIGHT pushes the box
    // from 20 to 21.
    assertEquals(new Model.State(10, List.of(20)), Model.move(first, start, Model.Direction.UP));
    var beside = Model.move(first, start, Model.Direction.RIGHT);
    assertEquals(new Model.State(20, List.of(21)), Model.move(first, beside, Model.Direction.RIGHT));
    assertNull(Model.move(first, new Model.State(9, List.of(20)), Model.Direction.UP));
    // A box cannot be pushed into another box.
    assertNull(Model.move(first, new Model.State(19, List.of(20, 21)), Model.Direction.RIGHT));
    assertNull(Model.move(first, new Model.State(21, List.of(22)), Model.Direction.RIGHT), "box pushed into a wall");
    // The board edge stands for a wall even where no '#' is drawn, and a row does not wrap.
    var open = Model.parse("open", "@$ ", "   ", "  .");
    // Index 3 is row 1, column 0; a wrapped step left would land on index 2 at the end of row 0.
    assertNull(Model.move(open, new Model.State(3, List.of(1)), Model.Direction.LEFT));
  }

  @Test
  void solvedAndCornerDeadlock() {
    assertFalse(Model.solved(first, first.initial()));
    assertTrue(Model.solved(first, new Model.State(21, List.of(22))));
    assertFalse(Model.deadlocked(first, first.initial()));
    // Index 12 lies on row 1 of the 8-wide board, touching the top wall only.
    assertFalse(Model.deadlocked(first, new Model.State(18, List.of(12))), "against one wall only");
    assertTrue(Model.deadlocked(first, new Model.State(18, List.of(14))));
    var goalCorner = Model.parse("c", "#####", "#* @#", "#####");
    // A cornered box already on its goal does not count as deadlocked.
    assertFalse(Model.deadlocked(goalCorner, goalCorner.initial()), "a cornered box on a goal");
  }
}
