/*
 * Builds a GamePanel on the Swing event thread and works it only through its buttons, selectors,
 * key bindings and public accessors, with every call routed through onEdt. Controls are found by
 * walking the component tree and matching a button's text or a selector's accessible name, so
 * those strings double as lookups. Searches and replays finish asynchronously, so await polls the
 * event thread until Stop is disabled or a count changes.
 */
package atlas.sokoban;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** The player's jobs on the panel, driven through its own controls on the event thread. */
class GamePanelTest {
  /**
   * Loaded once for the class; tests compare the panel's state with these levels' initial states.
   */
  private static final List<Model.Level> LEVELS = Model.levels();
  /**
   * Replaced by each open call; every helper below searches this current panel.
   */
  private GamePanel panel;

  /**
   * Runs work on the event thread and blocks until it ends; the AtomicReference carries the result
   * back to the test thread, and checked exceptions are wrapped because the Runnable given to
   * invokeAndWait cannot throw them.
   */
  private static <T> T onEdt(Callable<T> work) throws Exception {
    var value = new AtomicReference<T>();
    SwingUtilities.invokeAndWait(() -> {
      try {
        value.set(work.call());
      } catch (Exception error) {
        // invokeAndWait rethrows this as an InvocationTargetException, so a failure inside work
        // fails the test.
        throw new RuntimeException(error);
      }
    });
    return value.get();
  }

  private static void run(Runnable work) throws Exception {
    onEdt(() -> { work.run(); return null; });
  }

  /**
   * Depth-first walk of the whole tree: a matching component that is also a Container is both
   * collected and searched, so controls nested in inner panels are found.
   */
  private static <T extends Component> List<T> all(Container root, Class<T> type) {
    var found = new ArrayList<T>();
    for (Component child : root.getComponents()) {
      if (type.isInstance(child)) found.add(type.cast(child));
      if (child instanceof Container nested) found.addAll(all(nested, type));
    }
    return found;
  }

  private AbstractButton button(String text) {
    // Takes the first button whose text matches exactly; orElseThrow turns a missing control into
    // a test failure, which the language test uses to check that labels exist.
    return all(panel, AbstractButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().orElseThrow();
  }

  /**
   * Matched by accessible name, which follows the panel's language, as Level and Idioma show.
   */
  private JComboBox<?> selector(String accessibleName) {
    return all(panel, JComboBox.class).stream()
        .filter(c -> accessibleName.equals(c.getAccessibleContext().getAccessibleName())).findFirst().orElseThrow();
  }

  /**
   * The first text area in the tree is taken as the explanation.
   */
  private String explanation() { return all(panel, JTextArea.class).get(0).getText(); }

  private String labels() {
    // Labels without text are dropped so the joined string holds only shown text.
    return String.join("\n", all(panel, JLabel.class).stream().map(JLabel::getText).filter(t -> t != null).toList());
  }

  private void open(boolean english, int level) throws Exception {
    // Both steps run in one event-thread task, so no other event sees the new panel before its
    // level is set.
    run(() -> { panel = new GamePanel(english); panel.resetLevel(level); });
  }

  /** Polls a condition on the event thread, failing after 20 seconds instead of hanging. */
  private static void await(Callable<Boolean> condition) throws Exception {
    long until = System.currentTimeMillis() + 20_000;
    while (!onEdt(condition)) {
      // The deadline is checked only after a false result, so a condition that already holds
      // returns at once.
      assertTrue(System.currentTimeMillis() < until, "waited in vain");
      Thread.sleep(20);
    }
  }

  /** Clicks a button and waits until neither a search nor a replay is running. */
  private void clickAndSettle(String text) throws Exception {
    run(() -> button(text).doClick());
    await(() -> !button("Stop").isEnabled());
  }

  @Test
  void keysAndArrowButtonsMoveTheRobot() throws Exception {
    open(true, 0);
    // Each key is simulated by looking its stroke up in the window-level input map and firing the
    // bound action directly, which needs no real window or focus.
    run(() -> {
      var keys = panel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
      for (String key : new String[] {"DOWN", "W"})
        panel.getActionMap().get(keys.get(KeyStroke.getKeyStroke(key))).actionPerformed(new ActionEvent(panel, 0, key));
      button("→").doClick();
      button("→").doClick();
    });
    // Trace from cell 18 on the 8-wide board: DOWN to 26, W back to 18, right to 19, then right
    // again pushes the box from 20 to 21; four moves, one push.
    assertEquals(new Model.State(20, List.of(21)), onEdt(panel::currentState));
    assertEquals(4, onEdt(panel::moveCount));
    assertEquals(1, onEdt(panel::pushCount));
    run(() -> { button("↑").doClick(); button("↑").doClick(); });
    // From 20 the first step up reaches 12; the second meets a wall, so only one move is added.
    assertEquals(5, onEdt(panel::moveCount), "the wall stops the second step");
    // The window's bindings only see a key that no child able to hold the focus takes for itself;
    // as in Swing's focus policy, those are the focusable selectors and the children with keys of their own.
    for (var component : all(panel, JComponent.class)) {
      var own = component.getInputMap(JComponent.WHEN_FOCUSED).allKeys();
      // Only focusable selectors and components with focused bindings of their own can take a key
      // before the window does; the rest are skipped.
      if (!component.isFocusable() || !(component instanceof JComboBox) && (own == null || own.length == 0)) continue;
      for (String key : new String[] {"UP", "DOWN", "LEFT", "RIGHT", "W", "A", "S", "D"})
        for (Component owner = component; owner != panel; owner = owner.getParent()) {
          // Every ancestor below the panel must be a JComponent, or this cast fails.
          var taker = (JComponent) owner;
          var stroke = KeyStroke.getKeyStroke(key);
          var message = taker.getClass().getSimpleName() + " takes " + key;
          assertNull(taker.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).get(stroke), message);
          // Focused bindings count only on the component holding the focus; its ancestors could
          // take keys only through their ancestor-of-focused maps.
          if (taker == component) assertNull(taker.getInputMap(JComponent.WHEN_FOCUSED).get(stroke), message);
        }
    }
  }

  @Test
  void undoRestoresPositionAndCounters() throws Exception {
    open(true, 0);
    // Disabled at the start because no move has been made yet.
    assertFalse(onEdt(() -> button("Undo").isEnabled()));
    run(() -> { panel.makeMove(Model.Direction.RIGHT); panel.makeMove(Model.Direction.RIGHT); });
    run(() -> button("Undo").doClick());
    // One undo reverses the push: player back to 19, box back to 20, leaving one move and no
    // pushes.
    assertEquals(new Model.State(19, List.of(20)), onEdt(panel::currentState));
    assertEquals(List.of(1, 0), onEdt(() -> List.of(panel.moveCount(), panel.pushCount())));
    run(() -> button("Undo").doClick());
    // The second undo empties the history, so the button disables again.
    assertFalse(onEdt(() -> button("Undo").isEnabled()));
  }

  @Test
  void levelSelectorAndRestartReloadTheLevel() throws Exception {
    open(true, 0);
    // Choosing index 2 discards the move just made and loads that level's initial state.
    run(() -> { panel.makeMove(Model.Direction.UP); selector("Level").setSelectedIndex(2); });
    assertEquals(LEVELS.get(2).initial(), onEdt(panel::currentState));
    run(() -> { panel.makeMove(Model.Direction.UP); button("Restart").doClick(); });
    assertEquals(LEVELS.get(2).initial(), onEdt(panel::currentState));
    // Restart clears the counters and the undo history along with the board.
    assertEquals(0, onEdt(panel::moveCount));
    assertFalse(onEdt(() -> button("Undo").isEnabled()));
  }

  @Test
  void hintAndAlgorithmChange() throws Exception {
    open(true, 0);
    clickAndSettle("AI hint");
    assertTrue(explanation().startsWith("Next action: Right (walk)."), explanation());
    // The hint reports the first level's three-move shortest plan and names A*, while the expanded
    // count appears in a label.
    assertTrue(explanation().contains("shortest path of 3 moves") && explanation().contains("A* uses"), explanation());
    assertTrue(onEdt(this::labels).contains("Expanded: 6"), labels());
    assertEquals(0, onEdt(() -> all(panel, JTextArea.class).get(0).getCaretPosition()), "shown from its first line");
    assertEquals(LEVELS.get(0).initial(), onEdt(panel::currentState), "a hint does not move");
    run(() -> selector("Algorithm").setSelectedIndex(0));
    // After the algorithm switch the labels show h = 2, the same estimate SearchTest checks for
    // this start, and the hint text is gone.
    assertTrue(onEdt(this::labels).contains("Estimated distance h = 2"), labels());
    assertFalse(explanation().contains("Next action"));
  }

  @Test
  void solveReplaysUndoableMovesAndStopHaltsIt() throws Exception {
    open(true, 0);
    clickAndSettle("Solve step by step");
    assertTrue(Model.solved(LEVELS.get(0), onEdt(panel::currentState)));
    // The replay follows the three-move plan, two of whose moves push the box, and counts them
    // like player moves.
    assertEquals(List.of(3, 2), onEdt(() -> List.of(panel.moveCount(), panel.pushCount())));
    assertTrue(explanation().startsWith("Level solved!"));
    // Hints are disabled once the level is solved, yet undo still takes back the last replayed
    // move.
    assertFalse(onEdt(() -> button("AI hint").isEnabled()));
    run(() -> button("Undo").doClick());
    assertEquals(2, onEdt(panel::moveCount));

    // Level index 2 needs a nine-move plan, which leaves room to stop the replay part-way.
    open(true, 2);
    run(() -> button("Solve step by step").doClick());
    await(() -> panel.moveCount() > 0);
    run(() -> button("Stop").doClick());
    int stopped = onEdt(panel::moveCount);
    Thread.sleep(1_000);
    // After a second the count is unchanged, so no replayed move arrived after Stop.
    assertEquals(stopped, onEdt(panel::moveCount));
    // Stopping restores the controls: hints and arrows enabled, Stop disabled.
    assertTrue(onEdt(() -> button("AI hint").isEnabled() && button("↓").isEnabled() && !button("Stop").isEnabled()));
  }

  @Test
  void warnsOfACorneredBoxAndExplainsTheFailedSearch() throws Exception {
    open(true, 0);
    // The box goes up against the wall, then right into the corner.
    run(() -> { for (var d : new Model.Direction[] {Model.Direction.DOWN, Model.Direction.RIGHT, Model.Direction.RIGHT, Model.Direction.UP, Model.Direction.LEFT, Model.Direction.UP, Model.Direction.RIGHT, Model.Direction.RIGHT}) panel.makeMove(d); });
    // The move itself triggers the corner warning, before any search runs; the last two pushes
    // carry the box from 12 to 14.
    assertTrue(explanation().startsWith("A box is in a non-target corner."), explanation());
    clickAndSettle("AI hint");
    // A hint on the cornered board reports the stuck box instead of a plan, in wording that
    // differs from the move warning.
    assertTrue(explanation().startsWith("A box is stuck in a non-target corner."), explanation());
  }

  @Test
  void languageSelectorSwitchesEveryText() throws Exception {
    // false opens the panel in Spanish, as the Deshacer button and the explanation show.
    open(false, 0);
    onEdt(() -> button("Deshacer"));
    assertTrue(explanation().startsWith("Lleva las cajas"));
    // Index 1 of the language selector is English.
    run(() -> selector("Idioma").setSelectedIndex(1));
    assertTrue(explanation().startsWith("Push the gold boxes"));
    assertTrue(onEdt(this::labels).contains("Moves: 0   Pushes: 0"));
    // Level entries join the one-based number with the level's title.
    assertEquals("3 · Two boxes", onEdt(() -> selector("Level").getItemAt(2)));
    // Arrow buttons show only an arrow, so their accessible names carry the translated direction.
    assertEquals("Down", onEdt(() -> button("↓").getAccessibleContext().getAccessibleName()));
    // Each lookup throws if a translated button text is missing.
    for (String text : new String[] {"Undo", "Restart", "AI hint", "Solve step by step", "Stop"}) onEdt(() -> button(text));
  }
}
