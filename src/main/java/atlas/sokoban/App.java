/*
 * Builds the Sokoban window for interactive play or, with --render, paints the same GamePanel
 * offscreen into a PNG file. In render mode the optional third argument "en" selects English, the
 * fourth picks a one-based level, and all Swing work runs synchronously on the event thread before
 * the program exits. Otherwise it refuses to start without a display and opens a packed, centred
 * frame whose language is chosen by a leading "--en".
 */
package atlas.sokoban;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/** Launches the playable desktop interface or exports an offscreen Swing render. */
public final class App {
  private App() {}

  public static void main(String[] args) throws Exception {
    UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
    if (args.length > 0 && args[0].equals("--render")) {
      if (args.length < 2) throw new IllegalArgumentException("--render output.png [en] [level 1-3]");
      var out = Path.of(args[1]);
      // Creates any missing parent folders so that ImageIO can open the output file.
      Files.createDirectories(out.toAbsolutePath().getParent());
      var english = args.length > 2 && args[2].equals("en");
      // The argument is one-based and converted to zero-based: "1" becomes 0, and when it is
      // absent the default 2 selects the third level.
      var levelIndex = args.length > 3 ? Integer.parseInt(args[3]) - 1 : 2;
      // invokeAndWait blocks until painting and writing finish, so the message below only prints
      // after the PNG exists.
      SwingUtilities.invokeAndWait(
          () -> {
            try {
              var panel = new GamePanel(english);
              panel.demonstrate(levelIndex);
              panel.setSize(panel.getPreferredSize());
              // A panel that is never shown gets no layout from the toolkit, so bounds are
              // assigned by hand through the whole component tree, repeated three times before
              // painting.
              layout(panel);
              layout(panel);
              layout(panel);
              var image = new BufferedImage(panel.getWidth(), panel.getHeight(), BufferedImage.TYPE_INT_RGB);
              Graphics2D graphics = image.createGraphics();
              panel.printAll(graphics);
              graphics.dispose();
              ImageIO.write(image, "png", out.toFile());
            } catch (Exception error) {
              // Runnable cannot throw checked exceptions, so failures are wrapped here, and
              // invokeAndWait then reports them to main as an InvocationTargetException.
              throw new RuntimeException(error);
            }
          });
      System.out.println("Rendered actual Swing interface: " + out);
      return;
    }
    if (GraphicsEnvironment.isHeadless())
      throw new IllegalStateException("Desktop graphics required. Use --render for an offscreen interface export.");
    // Interactive mode looks for "--en" as the first argument, unlike render mode, which expects a
    // bare "en" in third position.
    var english = args.length > 0 && args[0].equals("--en");
    SwingUtilities.invokeLater(
        () -> {
          var frame = new JFrame("Sokoban IA \u2014 Atlas Libraries");
          frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
          frame.setContentPane(new GamePanel(english));
          frame.pack();
          frame.setMinimumSize(new Dimension(1000, 720));
          frame.setLocationRelativeTo(null);
          frame.setVisible(true);
        });
  }

  /**
   * Calls doLayout on the container and then recurses into every nested Container, parents before
   * children.
   */
  private static void layout(Container container) {
    container.doLayout();
    for (Component child : container.getComponents()) if (child instanceof Container nested) layout(nested);
  }
}
