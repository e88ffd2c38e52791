/*
 * Drives App.main as a command line: --render with an output path and two more arguments writes
 * the panel to a PNG, --render alone fails with a usage message, and a window request fails
 * without a display.
 */
package atlas.sokoban;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Starting the program: the offscreen render, and the window's refusal without a display. */
class AppTest {
  @Test
  void rendersTheWholePanelIntoANewFolder(@TempDir Path folder) throws Exception {
    // The missing folder does not exist yet, so the render has to create parent directories before
    // writing.
    var out = folder.resolve("missing/shot.png");
    App.main(new String[] {"--render", out.toString(), "en", "1"});
    var image = ImageIO.read(out.toFile());
    assertEquals(1100, image.getWidth());
    assertEquals(820, image.getHeight());
    var usage = assertThrows(IllegalArgumentException.class, () -> App.main(new String[] {"--render"}));
    assertTrue(usage.getMessage().contains("output.png"));
  }

  @Test
  void windowRefusesWithoutADisplay() {
    var refusal = assertThrows(IllegalStateException.class, () -> App.main(new String[] {"--en"}));
    assertTrue(refusal.getMessage().contains("--render"));
  }
}
