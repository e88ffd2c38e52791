/*
 * Builds a Swing Sokoban screen where the player moves a robot with keys or buttons, and a BFS or
 * A* search can give a one-step hint or replay a whole plan. Every action updates the shared
 * fields (level, state, move and push counts, history, search results) and then calls refresh,
 * which rewrites all text, enables or disables the controls and repaints the board. Searches run
 * in a SwingWorker and plans replay on a Swing Timer. Both check a generation counter, so work
 * started before the latest stop, reset or new request is dropped. The inner Board paints straight
 * from the same fields.
 */
package atlas.sokoban;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.LayoutManager;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.util.ArrayDeque;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CancellationException;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingWorker;
import javax.swing.Timer;

/**
 * Listeners, the Timer and SwingWorker.done all run on the event thread, so the fields are read
 * and written there; only doInBackground runs elsewhere, on level and state references captured
 * before it starts.
 */
public final class GamePanel extends JPanel {
    private static final Color BACKGROUND = new Color(16, 24, 40);
    private static final Color SURFACE = new Color(29, 41, 57);
    private static final Color TEXT = new Color(241, 245, 249);
    private static final Color MUTED_TEXT = new Color(164, 179, 197);
    private static final Color ACCENT = new Color(45, 212, 191);

    /**
     * The panel always opens on the first entry of this list; resetLevel swaps in others by index.
     */
    private final List<Model.Level> levels = Model.levels();
    private final Board board = new Board();
    private Model.Level level = levels.get(0);
    private Model.State state = level.initial();
    /**
     * Snapshot taken before each applied move, holding the prior state and both counters, so one
     * pop fully restores them.
     */
    private record History(Model.State state, int moves, int pushes) {}

    /**
     * Used as a stack through push and pop, newest move first; cleared only by resetLevel.
     */
    private final ArrayDeque<History> history = new ArrayDeque<>();
    private int moves;
    private int pushes;
    // Incremented to invalidate running searches and animations.
    private int generation;
    private boolean english;
    /**
     * True from requestSearch until the worker's done runs for the current generation, or until
     * stop.
     */
    private boolean searching;
    /**
     * Set while refresh rebuilds the combo box items; those rebuilds fire action events, and the
     * selector listeners skip their work while this is true.
     */
    private boolean updatingLabels;
    /**
     * result is dropped by every move or undo, while lastSearch survives them so the stats keep
     * showing the last run; only a reset or an algorithm change clears lastSearch.
     */
    private Search.Result result;
    private Search.Result lastSearch;
    /**
     * First direction of the current solved path, drawn as an arrow on the board and described in
     * the side text.
     */
    private Model.Direction hint;
    private SwingWorker<Search.Result, Void> worker;
    private Timer animation;

    private final JLabel title = new JLabel();
    private final JLabel subtitle = new JLabel();
    private final JLabel counter = new JLabel();
    private final JLabel stats = new JLabel();
    private final JLabel aiTitle = new JLabel();
    private final JLabel keyboard = new JLabel();
    private final JTextArea explanation = new JTextArea();
    private final JComboBox<String> levelSelector = new JComboBox<>();
    private final JComboBox<String> algorithmSelector = new JComboBox<>();
    private final JComboBox<String> languageSelector = new JComboBox<>(new String[]{"Español", "English"});
    private final JButton hintButton = button("");
    private final JButton solveButton = button("");
    private final JButton stopButton = button("");
    private final JButton undoButton = button("");
    private final JButton resetButton = button("");
    /**
     * Indexed by Direction ordinal, so slot i must hold the button for the direction whose ordinal
     * is i.
     */
    private final JButton[] directionButtons = new JButton[4];

    /**
     * The whole layout is built first and listeners are attached afterwards, so the single refresh
     * at the end fills every label and sets every enabled flag.
     */
    public GamePanel(boolean english) {
        this.english = english;
        setLayout(new BorderLayout(18, 18));
        setBackground(BACKGROUND);
        setBorder(BorderFactory.createEmptyBorder(20, 24, 20, 24));
        setPreferredSize(new Dimension(1100, 820));

        JPanel header = panel(BACKGROUND, new BorderLayout(10, 10));
        JPanel top = panel(BACKGROUND, new BorderLayout());
        title.setFont(new Font("SansSerif", Font.BOLD, 30));
        title.setForeground(TEXT);
        subtitle.setFont(new Font("SansSerif", Font.PLAIN, 14));
        subtitle.setForeground(MUTED_TEXT);
        JPanel titles = panel(BACKGROUND, new GridLayout(2, 1, 0, 5));
        titles.add(title); titles.add(subtitle);
        JPanel languagePanel = panel(BACKGROUND, new FlowLayout(FlowLayout.RIGHT, 0, 8));
        languageSelector.setPreferredSize(new Dimension(110, 30));
        languagePanel.add(languageSelector);
        top.add(titles, BorderLayout.CENTER); top.add(languagePanel, BorderLayout.EAST);
        header.add(top, BorderLayout.NORTH);
        JPanel controls = panel(BACKGROUND, new FlowLayout(FlowLayout.LEFT, 12, 8));
        controls.add(levelSelector); controls.add(algorithmSelector); controls.add(resetButton); controls.add(undoButton);
        header.add(controls, BorderLayout.SOUTH);
        add(header, BorderLayout.NORTH);

        JPanel center = panel(BACKGROUND, new BorderLayout(18, 0));
        board.setPreferredSize(new Dimension(660, 490));
        center.add(board, BorderLayout.CENTER);

        JPanel sidePanel = panel(SURFACE, null);
        sidePanel.setLayout(new BoxLayout(sidePanel, BoxLayout.Y_AXIS));
        sidePanel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
        sidePanel.setPreferredSize(new Dimension(310, 490));
        for (JLabel label : new JLabel[]{aiTitle, counter, stats}) {
            label.setForeground(TEXT); label.setAlignmentX(0f);
        }
        aiTitle.setFont(new Font("SansSerif", Font.BOLD, 22));
        sidePanel.add(aiTitle); sidePanel.add(Box.createVerticalStrut(20));
        sidePanel.add(counter); sidePanel.add(Box.createVerticalStrut(16));
        sidePanel.add(stats); sidePanel.add(Box.createVerticalStrut(18));
        explanation.setEditable(false); explanation.setLineWrap(true); explanation.setWrapStyleWord(true);
        explanation.setFont(new Font("SansSerif", Font.PLAIN, 14));
        explanation.setForeground(TEXT); explanation.setBackground(SURFACE);
        JScrollPane explanationScroll = new JScrollPane(explanation);
        explanationScroll.setBorder(BorderFactory.createEmptyBorder());
        explanationScroll.getViewport().setBackground(SURFACE);
        explanationScroll.setAlignmentX(0f);
        explanationScroll.setPreferredSize(new Dimension(270, 250));
        explanationScroll.setMinimumSize(new Dimension(270, 110));
        explanationScroll.setMaximumSize(new Dimension(280, 500));
        sidePanel.add(explanationScroll); sidePanel.add(Box.createVerticalStrut(18));
        for (JButton button : new JButton[]{hintButton, solveButton, stopButton}) {
            button.setAlignmentX(0f); button.setMaximumSize(new Dimension(280, 42));
            sidePanel.add(button); sidePanel.add(Box.createVerticalStrut(10));
        }
        center.add(sidePanel, BorderLayout.EAST);
        add(center, BorderLayout.CENTER);

        JPanel bottom = panel(BACKGROUND, new BorderLayout(20, 0));
        keyboard.setForeground(MUTED_TEXT); keyboard.setFont(new Font("SansSerif", Font.PLAIN, 14));
        bottom.add(keyboard, BorderLayout.CENTER);
        JPanel pad = panel(BACKGROUND, new GridLayout(2, 3, 5, 5));
        pad.add(new JLabel()); directionButtons[0] = button("↑"); pad.add(directionButtons[0]); pad.add(new JLabel());
        // Slots 0 to 3 get up, right, down and left, which lines up with ordinal lookups only if
        // Direction declares UP, RIGHT, DOWN, LEFT in that order.
        directionButtons[3] = button("←"); pad.add(directionButtons[3]); directionButtons[2] = button("↓"); pad.add(directionButtons[2]); directionButtons[1] = button("→"); pad.add(directionButtons[1]);
        bottom.add(pad, BorderLayout.EAST); add(bottom, BorderLayout.SOUTH);

        // Each direction gets its button listener plus two key bindings: its own name (UP, RIGHT,
        // DOWN, LEFT, which KeyStroke reads as the arrow keys) and its WASD letter.
        // WHEN_IN_FOCUSED_WINDOW makes the keys work whichever child has focus; the selectors and
        // the explanation would take the move keys first, so they never hold the focus.
        for (JComponent component : new JComponent[]{levelSelector, algorithmSelector, languageSelector, explanation}) component.setFocusable(false);
        for (Model.Direction direction : Model.Direction.values()) {
            directionButtons[direction.ordinal()].addActionListener(event -> makeMove(direction));
            for (String key : new String[]{direction.name(), switch (direction) { case UP -> "W"; case RIGHT -> "D"; case DOWN -> "S"; case LEFT -> "A";}}) {
                getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(key), key);
                // The key string is both the input-map value and the action-map key, which links
                // each keystroke to its action.
                getActionMap().put(key, new AbstractAction() { public void actionPerformed(ActionEvent event) { makeMove(direction); }});
            }
        }
        hintButton.addActionListener(event -> requestSearch(false));
        solveButton.addActionListener(event -> requestSearch(true));
        stopButton.addActionListener(event -> stop());
        undoButton.addActionListener(event -> undoMove());
        // Restart reloads whatever level the selector shows, so it also acts as a level change.
        resetButton.addActionListener(event -> resetLevel(levelSelector.getSelectedIndex()));
        levelSelector.addActionListener(event -> { if (!updatingLabels) resetLevel(levelSelector.getSelectedIndex()); });
        // A new algorithm drops any running search and all old results, because the stats and text
        // would otherwise describe the other algorithm.
        algorithmSelector.addActionListener(event -> { if (!updatingLabels) { stop(); result = null; lastSearch = null; hint = null; refresh(); } });
        // Set before the listener below is added, so choosing the initial language does not run
        // refresh while the panel is still being built.
        languageSelector.setSelectedIndex(english ? 1 : 0);
        languageSelector.addActionListener(event -> { this.english = languageSelector.getSelectedIndex() == 1; refresh(); });
        refresh();
    }

    private static JPanel panel(Color background, LayoutManager layout) { JPanel panel = new JPanel(layout); panel.setBackground(background); return panel; }
    private static JButton button(String text) {
        JButton button = new JButton(text); button.setFont(new Font("SansSerif", Font.BOLD, 13));
        button.setBackground(new Color(51, 65, 85)); button.setForeground(TEXT); button.setFocusPainted(true);
        button.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(new Color(80, 100, 125)), BorderFactory.createEmptyBorder(9, 13, 9, 13)));
        return button;
    }
    /**
     * Picks the Spanish or English text based on the current language flag; every visible string
     * goes through this helper.
     */
    private String t(String es, String en) { return english ? en : es; }
    /**
     * Index 0 is BFS; any other index, including -1 for an empty selector, means A*.
     */
    private Search.Algorithm algorithm() { return algorithmSelector.getSelectedIndex() == 0 ? Search.Algorithm.BFS : Search.Algorithm.ASTAR; }
    /**
     * A running search or a running replay timer blocks manual moves, undo, new searches and the
     * level and algorithm selectors.
     */
    private boolean busy() { return searching || animation != null && animation.isRunning(); }
    Model.State currentState() { return state; }
    int moveCount() { return moves; }
    int pushCount() { return pushes; }

    /**
     * Manual moves are ignored while busy; the replay timer calls applyMove directly so it is not
     * blocked by its own running state.
     */
    void makeMove(Model.Direction direction) { if (!busy()) applyMove(direction); }
    private void applyMove(Model.Direction direction) {
        // Model.move returns null for a move that is not allowed, and then nothing changes: no
        // history entry and no count.
        Model.State next = Model.move(level, state, direction); if (next == null) return;
        history.push(new History(state, moves, pushes));
        // A move counts as a push only when the box set changed, which the code finds by comparing
        // the sets before and after the move.
        if (!next.boxes().equals(state.boxes())) pushes++;
        // Any move makes the old plan stale, so the hint and result are cleared; lastSearch is
        // kept for the stats.
        state = next; moves++; hint = null; result = null; refresh();
    }
    void undoMove() {
        if (busy() || history.isEmpty()) return;
        History item = history.pop(); state = item.state(); moves = item.moves(); pushes = item.pushes(); result = null; hint = null; refresh();
    }
    void resetLevel(int index) {
        // Math.max guards against a selector index of -1, which falls back to the first level.
        // stop runs first so no old worker or timer can touch the new level.
        stop(); level = levels.get(Math.max(0, index)); state = level.initial(); moves = 0; pushes = 0;
        history.clear(); result = null; lastSearch = null; hint = null; refresh();
    }
    /**
     * Bumping generation makes any pending done or timer tick see that it is stale even if
     * cancellation comes too late. cancel(true) also interrupts the worker thread.
     */
    private void stop() { generation++; if (worker != null) worker.cancel(true); if (animation != null) animation.stop(); searching = false; refresh(); }

    /**
     * With animate false only the first step is kept as a hint; with animate true the whole path
     * is replayed after the search.
     */
    private void requestSearch(boolean animate) {
        if (busy() || Model.solved(level, state)) return;
        // request holds this search's generation; any stop, reset or newer request changes
        // generation and orphans this worker.
        searching = true; result = null; hint = null; int request = ++generation;
        // Level, state and algorithm are read here on the event thread, so the background solve
        // never reads the live fields or the combo box.
        Model.State start = state; Model.Level current = level; Search.Algorithm algorithm = algorithm();
        refresh();
        worker = new SwingWorker<>() {
            @Override protected Search.Result doInBackground() { return Search.solve(current, start, algorithm); }
            @Override protected void done() {
                // Stale or cancelled workers return without touching any fields; stop has already
                // reset searching and refreshed.
                if (request != generation || isCancelled()) return;
                searching = false;
                try {
                    result = get(); lastSearch = result;
                    // A solved result whose path is empty leaves the hint null, so the board shows
                    // no arrow and no replay starts.
                    if (result.solved() && !result.path().isEmpty()) {
                        hint = result.path().get(0);
                        if (animate) animate(result.path(), request);
                    }
                } catch (CancellationException ignored) { return; }
                catch (Exception failure) { refresh(); explanation.setText(t("No se pudo completar la búsqueda.", "Search could not finish.")); return; }
                refresh();
            }
        };
        worker.execute();
    }
    /**
     * Replays the path one step every 420 ms through applyMove, so each step adds history and
     * updates the counts just like a manual move, and can be undone afterwards.
     */
    private void animate(List<Model.Direction> path, int owner) {
        // A one-element array gives the lambda a mutable step counter.
        int[] index = {0};
        animation = new Timer(420, event -> {
            // A stop or reset changes generation, so the next tick halts the timer instead of
            // applying a move to the wrong board.
            if (owner != generation || index[0] >= path.size()) { animation.stop(); refresh(); return; }
            applyMove(path.get(index[0]++));
            // After the last step the timer stops and refresh runs again, so busy turns false and
            // the controls come back; e.g. a three-move path applies steps 0, 1 and 2 on three
            // ticks and stops on the third.
            if (index[0] >= path.size()) animation.stop(); refresh();
        });
        animation.start();
    }

    /**
     * Runs the A* search on the calling thread. The selector is switched before result is
     * assigned, because the selector listener clears result, hint and lastSearch when the
     * selection changes.
     */
    void demonstrate(int levelIndex) { resetLevel(levelIndex); algorithmSelector.setSelectedIndex(1); result = Search.solve(level, state, Search.Algorithm.ASTAR); lastSearch = result; hint = result.path().isEmpty() ? null : result.path().get(0); refresh(); }

    /**
     * Rebuilds the selector items in the current language on every call, inside the updatingLabels
     * guard, then picks the explanation text in priority order: solved, busy, hint, failed search,
     * deadlock, default help.
     */
    private void refresh() {
        updatingLabels = true;
        // getSelectedIndex is -1 when the list is empty, so it is clamped to 0. On the very first
        // call the level list is still empty too, which selects A* (index 1) as the default.
        int selectedAlgorithm = Math.max(0, algorithmSelector.getSelectedIndex());
        if (levelSelector.getItemCount() == 0) selectedAlgorithm = 1;
        levelSelector.removeAllItems(); algorithmSelector.removeAllItems();
        for (String name : english ? new String[]{"1 · First push", "2 · Plan the turn", "3 · Two boxes"} : new String[]{"1 · Primer empuje", "2 · Planificar el giro", "3 · Dos cajas"}) levelSelector.addItem(name);
        // Level names must be decimal numbers starting at 1; e.g. name "2" selects item index 1.
        levelSelector.setSelectedIndex(Integer.parseInt(level.name()) - 1);
        algorithmSelector.addItem(t("BFS · Por niveles", "BFS · Breadth first")); algorithmSelector.addItem(t("A* · Con heurística", "A* · With heuristic")); algorithmSelector.setSelectedIndex(selectedAlgorithm);
        updatingLabels = false;
        title.setText("Sokoban IA"); subtitle.setText(t("Laboratorio de búsqueda · Example Labs · Java 17+", "Search laboratory · Example Labs · Java 17+"));
        aiTitle.setText(t("¿Qué decide la IA?", "What does AI decide?"));
        counter.setText(t("Movimientos: ", "Moves: ") + moves + t("   Empujes: ", "   Pushes: ") + pushes);
        // The heuristic is only shown when no search has run since the last reset or algorithm
        // change.
        if (lastSearch != null) {
            stats.setText("<html>" + t("Última búsqueda", "Last search") + "<br>" + t("Explorados: ", "Expanded: ") + lastSearch.expanded() + "<br>" + t("Generados: ", "Generated: ") + lastSearch.generated() + "<br>" + t("Frontera máxima: ", "Peak frontier: ") + lastSearch.frontierPeak() + "<br>" + String.format(Locale.ROOT, "%.2f ms", lastSearch.millis()) + "</html>");
        } else stats.setText(t("Distancia estimada h = ", "Estimated distance h = ") + Search.heuristic(level, state));

        if (Model.solved(level, state)) explanation.setText(t("¡Nivel resuelto! Todas las cajas están en su destino. Compara ahora BFS y A* desde el mismo tablero inicial.", "Level solved! Every box is on its target. Now compare BFS and A* from the same initial board."));
        else if (busy()) explanation.setText(searching ? t("Explorando estados… La interfaz sigue activa. Puedes detener la búsqueda.", "Exploring states… The interface stays responsive. You can stop the search.") : t("Ejecutando el plan, un movimiento cada 420 ms. Puedes detenerlo y continuar tú.", "Executing the plan, one move every 420 ms. You can stop it and continue yourself."));
        else if (result != null && result.solved() && hint != null) {
            // Runs the hint move on a copy and compares box sets to label the step as a push or a
            // walk.
            boolean push = !Model.move(level, state, hint).boxes().equals(state.boxes());
            explanation.setText(t("Siguiente acción: ", "Next action: ") + hint.label(english) + (push ? t(" (empujar).", " (push).") : t(" (caminar).", " (walk).")) + "\n\n" + t("Forma parte de una ruta mínima de ", "It belongs to a shortest path of ") + result.path().size() + t(" movimientos desde tu posición actual.", " moves from your current position.") + "\n\n" + (algorithm() == Search.Algorithm.ASTAR ? t("A* usa f = g + h. h suma distancias Manhattan con asignación mínima de cajas a metas, ignorando muros. Es una cota inferior, no una promesa de camino libre.", "A* uses f = g + h. h sums Manhattan distances with minimum box-to-target matching, ignoring walls. It is a lower bound, not a guarantee of a clear path.") : t("BFS usa una cola FIFO y explora por profundidad. Todas las acciones cuestan 1; por eso minimiza movimientos.", "BFS uses a FIFO queue and explores by depth. Every action costs 1, so it minimizes moves.")));
        }
        else if (result != null && !result.solved()) explanation.setText(switch (result.status()) {
            case LIMIT, TIMEOUT -> t("Se alcanzó el límite de búsqueda. Esto no demuestra que el tablero sea imposible.", "The search limit was reached. This does not prove the board is impossible.");
            case DEADLOCK -> t("Caja bloqueada en una esquina sin meta. Deshaz el empuje o reinicia el nivel.", "A box is stuck in a non-target corner. Undo the push or restart the level.");
            case CANCELLED -> t("Búsqueda detenida.", "Search stopped.");
            default -> t("No hay solución desde este estado dentro del grafo explorado completamente. Deshaz o reinicia.", "There is no solution from this state after exhausting the reachable graph. Undo or restart.");
        });
        else if (Model.deadlocked(level, state)) explanation.setText(t("Cuidado: una caja quedó en una esquina sin meta. Deshaz el movimiento para recuperar una posición solucionable.", "A box is in a non-target corner. Undo to recover a solvable position."));
        else explanation.setText(t("Lleva las cajas doradas a los destinos verdes. Solo puedes empujar, nunca tirar.\n\nPide una pista o deja que la IA ejecute su plan. Cada pista se calcula desde el estado actual.\n\nPrueba ambos algoritmos desde el mismo nivel y compara estados explorados; el tiempo depende del equipo.", "Push the gold boxes onto the green targets. You can push, never pull.\n\nAsk for a hint or let AI execute its plan. Every hint is calculated from the current state.\n\nTry both algorithms from the same level and compare expanded states; timing depends on your computer."));
        // setText leaves the caret at the end, which would scroll the first lines out of view.
        explanation.setCaretPosition(0);

        hintButton.setText(t("Pista IA", "AI hint")); solveButton.setText(t("Resolver paso a paso", "Solve step by step")); stopButton.setText(t("Detener", "Stop")); undoButton.setText(t("Deshacer", "Undo")); resetButton.setText(t("Reiniciar", "Restart"));
        keyboard.setText("<html>" + t("Flechas o WASD para moverte.\nDorado: caja · Verde: destino · Turquesa: robot.", "Arrow keys or WASD to move.\nGold: box · Green: target · Teal: robot.").replace("\n", "<br>") + "</html>");
        // Solve shares the hint button's rule; stop is enabled exactly when something is running.
        hintButton.setEnabled(!busy() && !Model.solved(level, state)); solveButton.setEnabled(hintButton.isEnabled()); stopButton.setEnabled(busy());
        undoButton.setEnabled(!busy() && !history.isEmpty()); levelSelector.setEnabled(!busy()); algorithmSelector.setEnabled(!busy()); for (Model.Direction direction : Model.Direction.values()) { directionButtons[direction.ordinal()].setEnabled(!busy()); directionButtons[direction.ordinal()].getAccessibleContext().setAccessibleName(direction.label(english)); }
        levelSelector.getAccessibleContext().setAccessibleName(t("Nivel", "Level")); algorithmSelector.getAccessibleContext().setAccessibleName(t("Algoritmo", "Algorithm")); languageSelector.getAccessibleContext().setAccessibleName(t("Idioma", "Language"));
        board.repaint();
    }

    /**
     * Inner class, so painting reads the panel's current level, state and hint directly and always
     * shows the latest move.
     */
    private final class Board extends JPanel {
        Board() { setBackground(SURFACE); getAccessibleContext().setAccessibleName("Sokoban board"); }
        @Override protected void paintComponent(Graphics graphics) {
            // Drawing uses a copy of the Graphics object, so antialiasing and stroke changes stay
            // off the shared Graphics; the copy is disposed at the end.
            super.paintComponent(graphics); Graphics2D g = (Graphics2D) graphics.create(); g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // Cells are square, sized to fit the width less 30 px and the height less 55 px,
            // capped at 70; e.g. a 660×490 board with an 8×6 level gives min(70, 78, 72) = 70.
            int cell = Math.min(70, Math.min((getWidth() - 30) / level.width(), (getHeight() - 55) / level.height()));
            // The grid is centred; with the example above left = (660 − 560) / 2 = 50 and top =
            // (490 − 420) / 2 − 8 = 27, moved up to leave room for the footer text.
            int left = (getWidth() - cell * level.width()) / 2; int top = (getHeight() - cell * level.height()) / 2 - 8;
            for (int row = 0; row < level.height(); row++) for (int column = 0; column < level.width(); column++) {
                // Cells are numbered row by row, which matches how walls, goals, boxes and the
                // player are stored as single integers.
                int index = row * level.width() + column; int x = left + column * cell; int y = top + row * cell;
                g.setColor(level.walls().contains(index) ? new Color(71, 85, 105) : new Color(23, 33, 49)); g.fillRoundRect(x + 2, y + 2, cell - 4, cell - 4, 8, 8);
                if (level.goals().contains(index)) { g.setColor(new Color(74, 222, 128)); g.setStroke(new BasicStroke(3)); g.drawOval(x + cell / 4, y + cell / 4, cell / 2, cell / 2); }
                // A box on a goal is drawn green instead of gold, so finished boxes stand out; the
                // goal ring is drawn first and lies under the box.
                if (state.boxes().contains(index)) { g.setColor(level.goals().contains(index) ? new Color(74, 222, 128) : new Color(251, 191, 36)); g.fillRoundRect(x + 9, y + 9, cell - 18, cell - 18, 8, 8); g.setColor(new Color(120, 80, 10)); g.setStroke(new BasicStroke(2)); g.drawLine(x + 14, y + 14, x + cell - 14, y + cell - 14); g.drawLine(x + cell - 14, y + 14, x + 14, y + cell - 14); }
                if (state.player() == index) { g.setColor(ACCENT); g.fillRoundRect(x + 11, y + 11, cell - 22, cell - 22, 14, 14); g.setColor(BACKGROUND); g.fillOval(x + cell / 3, y + cell / 3, 6, 6); g.fillOval(x + cell * 2 / 3 - 6, y + cell / 3, 6, 6); g.drawLine(x + cell / 3, y + cell * 2 / 3, x + cell * 2 / 3, y + cell * 2 / 3); }
            }
            // The arrow runs from the player's cell centre one cell along the hint's dx and dy.
            // Each barb goes 10 px back along the direction and 8 px to the side; e.g. dx = 1, dy
            // = 0 gives barbs ending at (tx − 10, ty − 8) and (tx − 10, ty + 8). It is hidden
            // while busy.
            if (hint != null && !busy()) { int player = state.player(); int cx = left + player % level.width() * cell + cell / 2; int cy = top + player / level.width() * cell + cell / 2; int tx = cx + hint.dx * cell; int ty = cy + hint.dy * cell; g.setColor(Color.WHITE); g.setStroke(new BasicStroke(4, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)); g.drawLine(cx, cy, tx, ty); g.drawLine(tx, ty, tx - hint.dx * 10 + hint.dy * 8, ty - hint.dy * 10 - hint.dx * 8); g.drawLine(tx, ty, tx - hint.dx * 10 - hint.dy * 8, ty - hint.dy * 10 + hint.dx * 8); }
            // The footer is drawn 16 px above the bottom edge, inside the 55 px kept free by the
            // cell-size formula.
            g.setColor(MUTED_TEXT); g.setFont(new Font("SansSerif", Font.PLAIN, 13)); g.drawString(t("Empuja una caja por vez. Las cajas no atraviesan muros.", "Push one box at a time. Boxes cannot pass through walls."), 18, getHeight() - 16); g.dispose();
        }
    }
}
