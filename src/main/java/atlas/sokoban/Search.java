/*
 * Solves a Sokoban level with breadth-first search or A*, where each player step costs one and
 * pushes count the same as walks. Both share one loop that differs only in its frontier (a FIFO
 * deque or a priority queue on g + h) and a map of the cheapest known depth per State, so obsolete
 * queue entries are dropped when popped. The loop stops on goal, cancellation, time or expansion
 * limits, and result() rebuilds the move list by following parent links. The heuristic matches
 * each box to a distinct goal by exhaustive search over Manhattan distances.
 */
package atlas.sokoban;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.PriorityQueue;

/** Uninformed and admissible informed search for a player plus up to three boxes. */
public final class Search {
  private Search() {}

  public enum Algorithm {
    BFS,
    ASTAR
  }

  public enum Status {
    SOLVED,
    UNSOLVABLE,
    DEADLOCK,
    LIMIT,
    TIMEOUT,
    CANCELLED
  }

  /** Solution and search metrics: expansions, generations, frontier peak, and time. */
  public record Result(
      Status status,
      List<Model.Direction> path,
      int expanded,
      int generated,
      int frontierPeak,
      long nanos) {
    public Result {
      // The unmodifiable copy means a Result stays fixed after the solver returns.
      path = List.copyOf(path);
    }

    public boolean solved() {
      return status == Status.SOLVED;
    }

    public double millis() {
      return nanos / 1_000_000.0;
    }
  }

  /**
   * order is an increasing creation counter, used to break f ties in favour of the
   * earlier-generated node.
   */
  private record Node(Model.State state, Node parent, Model.Direction direction, int g, int h, long order) {}

  /** Optimal min-cost assignment of boxes to goals by Manhattan distance; never overestimates. */
  public static int heuristic(Model.Level level, Model.State state) {
    // A fresh used array for each call keeps matching's backtracking self-contained.
    return matching(level, state.boxes(), new ArrayList<>(level.goals()), 0, new boolean[level.goals().size()]);
  }

  /**
   * Tries each unused goal for box number index and recurses, restoring used after each try, so it
   * examines at most 3! = 6 assignments. Example: level 1's box at 20 and goal at 22 on width 8
   * give |4 - 6| + |2 - 2| = 2.
   */
  private static int matching(
      Model.Level level, List<Integer> boxes, List<Integer> goals, int index, boolean[] used) {
    if (index == boxes.size()) return 0;
    int best = Integer.MAX_VALUE;
    int box = boxes.get(index);
    for (int choice = 0; choice < goals.size(); choice++) {
      if (used[choice]) continue;
      int goal = goals.get(choice);
      int distance =
          Math.abs(box % level.width() - goal % level.width())
              + Math.abs(box / level.width() - goal / level.width());
      used[choice] = true;
      best = Math.min(best, distance + matching(level, boxes, goals, index + 1, used));
      used[choice] = false;
    }
    return best;
  }

  public static Result solve(Model.Level level, Model.State initial, Algorithm algorithm) {
    // Defaults to 100,000 expansions and five seconds.
    return solve(level, initial, algorithm, 100_000, 5_000L);
  }

  public static Result solve(
      Model.Level level,
      Model.State initial,
      Algorithm algorithm,
      int expansionLimit,
      long limitMilliseconds) {
    long started = System.nanoTime();
    long order = 0;
    int expanded = 0;
    // Starts at 1 because the start node is counted as generated.
    int generated = 1;
    int frontierPeak = 1;
    ArrayDeque<Node> fifo = new ArrayDeque<>();
    PriorityQueue<Node> priority =
        new PriorityQueue<>(Comparator.comparingInt((Node n) -> n.g() + n.h()).thenComparingLong(Node::order));
    // Maps each State to the cheapest depth found so far; a queued node whose g no longer matches
    // its entry is obsolete.
    var best = new HashMap<Model.State, Integer>();
    // BFS keeps h at 0, so its nodes carry pure depth.
    int firstH = algorithm == Algorithm.ASTAR ? heuristic(level, initial) : 0;
    var start = new Node(initial, null, null, 0, firstH, order++);
    if (algorithm == Algorithm.BFS) fifo.add(start);
    else priority.add(start);
    best.put(initial, 0);
    while (algorithm == Algorithm.BFS ? !fifo.isEmpty() : !priority.isEmpty()) {
      // Interruption and time are checked once per pop, so one expansion always finishes before
      // the search stops.
      if (Thread.currentThread().isInterrupted())
        return result(Status.CANCELLED, null, expanded, generated, frontierPeak, started);
      if (System.nanoTime() - started >= limitMilliseconds * 1_000_000L)
        return result(Status.TIMEOUT, null, expanded, generated, frontierPeak, started);
      var node = algorithm == Algorithm.BFS ? fifo.removeFirst() : priority.remove();
      // Skip stale entries superseded by a cheaper path to the same state.
      if (node.g() != best.get(node.state())) continue;
      // Testing for the goal when a node is popped, not when it is generated, keeps A* with this
      // non-overestimating heuristic returning a shortest move sequence.
      if (Model.solved(level, node.state()))
        return result(Status.SOLVED, node, expanded, generated, frontierPeak, started);
      // Children are already filtered for deadlock at generation, so in practice this only
      // discards a deadlocked start state.
      if (Model.deadlocked(level, node.state())) continue;
      // The limit is checked after the goal test, so a solution popped exactly at the limit is
      // still returned.
      if (expanded >= expansionLimit)
        return result(Status.LIMIT, null, expanded, generated, frontierPeak, started);
      expanded++;
      for (var direction : Model.Direction.values()) {
        var next = Model.move(level, node.state(), direction);
        if (next == null || Model.deadlocked(level, next)) continue;
        int g = node.g() + 1;
        // Only strictly shorter paths are recorded; an equal or longer rediscovery is dropped
        // without being counted.
        if (g >= best.getOrDefault(next, Integer.MAX_VALUE)) continue;
        best.put(next, g);
        generated++;
        int h = algorithm == Algorithm.ASTAR ? heuristic(level, next) : 0;
        var child = new Node(next, node, direction, g, h, order++);
        if (algorithm == Algorithm.BFS) fifo.addLast(child);
        else priority.add(child);
      }
      // Measured once per expansion after children are added, so the peak reflects queue sizes
      // between pops.
      frontierPeak = Math.max(frontierPeak, algorithm == Algorithm.BFS ? fifo.size() : priority.size());
    }
    // An exhausted frontier means no solution within the rules; it is reported as DEADLOCK only
    // when the start itself was cornered and skipped.
    var terminal = Model.deadlocked(level, initial) ? Status.DEADLOCK : Status.UNSOLVABLE;
    return result(terminal, null, expanded, generated, frontierPeak, started);
  }

  /**
   * Walks parent links from the terminal node; the root has no direction and is excluded, and a
   * null terminal gives an empty path.
   */
  private static Result result(
      Status status, Node terminal, int expanded, int generated, int frontierPeak, long started) {
    var path = new ArrayList<Model.Direction>();
    for (var node = terminal; node != null && node.parent() != null; node = node.parent())
      path.add(node.direction());
    // Links were followed goal-to-start, so reversing yields moves in playing order.
    Collections.reverse(path);
    return new Result(status, path, expanded, generated, frontierPeak, System.nanoTime() - started);
  }
}
