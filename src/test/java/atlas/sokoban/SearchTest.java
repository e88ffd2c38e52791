/*
 * Runs Search.solve with BFS and A* on the three levels and on small crafted boards. It checks
 * that both find plans of the same shortest length, that the A* plan replayed through Model.move
 * solves the level, and that each way of stopping maps to its Status.
 */
package atlas.sokoban;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Shortest plans from both algorithms and every way a search can end. */
class SearchTest {
  private final Model.Level first = Model.levels().get(0);

  @Test
  void bfsAndAStarAgreeOnShortestPlans() {
    // 2 equals the two columns between the box at 20 and the goal at 22.
    assertEquals(2, Search.heuristic(first, first.initial()));
    var shortest = new int[] {3, 7, 9};
    for (var level : Model.levels()) {
      var bfs = Search.solve(level, level.initial(), Search.Algorithm.BFS);
      var astar = Search.solve(level, level.initial(), Search.Algorithm.ASTAR);
      assertTrue(bfs.solved() && astar.solved(), level.name());
      // Level names run 1 to 3, so the name minus one indexes the expected length.
      assertEquals(shortest[Integer.parseInt(level.name()) - 1], bfs.path().size(), level.name());
      assertEquals(bfs.path().size(), astar.path().size(), level.name());
      var state = level.initial();
      for (var direction : astar.path()) state = Model.move(level, state, direction);
      assertTrue(Model.solved(level, state), level.name());
    }
    var done = Search.solve(first, new Model.State(21, List.of(22)), Search.Algorithm.ASTAR);
    // An already solved state yields success with an empty plan.
    assertTrue(done.solved() && done.path().isEmpty());
  }

  @Test
  void reportsEachWayASearchStops() {
    var start = first.initial();
    // A third argument of 1 ends in LIMIT, and a fourth argument of 0 below ends in TIMEOUT.
    assertEquals(Search.Status.LIMIT, Search.solve(first, start, Search.Algorithm.ASTAR, 1, 5_000).status());
    assertEquals(Search.Status.TIMEOUT, Search.solve(first, start, Search.Algorithm.BFS, 100_000, 0).status());
    // The interrupt flag is set before the search starts; the finally clears it so later tests on
    // this thread are unaffected.
    Thread.currentThread().interrupt();
    try {
      assertEquals(Search.Status.CANCELLED, Search.solve(first, start, Search.Algorithm.BFS).status());
    } finally {
      Thread.interrupted();
    }
    var cornered = Model.parse("d", "######", "#$  .#", "#   @#", "######");
    // The box starts in the top-left corner off its goal, so the start itself is deadlocked.
    assertEquals(Search.Status.DEADLOCK, Search.solve(cornered, cornered.initial(), Search.Algorithm.ASTAR).status());
    // The box can only slide along the top wall, never down to its goal.
    var stuck = Model.parse("u", "######", "# $  #", "#   .#", "#@   #", "######");
    var result = Search.solve(stuck, stuck.initial(), Search.Algorithm.BFS);
    assertEquals(Search.Status.UNSOLVABLE, result.status());
    // UNSOLVABLE comes only after exploring: nodes were expanded, yet no plan exists.
    assertTrue(result.path().isEmpty() && result.expanded() > 0);
  }
}
