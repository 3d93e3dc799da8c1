package galnovel;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

// RaceCanvas, the engine's canvas from another version, built beside the running game.
public class RaceCanvasTest {

  static RaceCanvas canvas;

  @BeforeClass
  public static void startGame() throws Exception {
    Emulator.start();
    canvas = new RaceCanvas();
    canvas.palette = new int[128 * 128];
    canvas.initBuffers();
  }

  // Fills a quad on a white 320x200 image.
  static Image fill(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
    Image image = Image.createImage(320, 200);
    canvas.graphics = image.getGraphics();
    canvas.fillPalettedQuad(x1, y1, x2, y2, x3, y3, x4, y4);
    return image;
  }

  static boolean drawn(Image image, int x, int y) {
    int[] pixel = new int[1];
    image.getRGB(pixel, 0, 1, x, y, 1, 1);
    return (pixel[0] & 0xffffff) != 0xffffff;
  }

  @Test
  public void palettedQuadTurnsAtEachVertexOnEitherSide() {
    // The right side bends at (100,60); the left lies off screen, at x -50.
    Image image = fill(-50, 10, 50, 10, 100, 60, -50, 110);
    assertTrue(drawn(image, 74, 35));
    assertFalse(drawn(image, 75, 35));
    assertTrue(drawn(image, 24, 85));
    assertFalse(drawn(image, 25, 85));
    // The left side bends at (100,60); the right runs down x 250.
    image = fill(250, 10, 150, 10, 100, 60, 250, 110);
    assertFalse(drawn(image, 124, 35));
    assertTrue(drawn(image, 125, 35));
    assertFalse(drawn(image, 174, 85));
    assertTrue(drawn(image, 175, 85));
  }

  @Test
  public void loadedSoundIsPrefetchedWhenNotPlaying() {
    canvas.loadSound(0, "/sound/music.mid");
    assertTrue(canvas.isPrefetched(0));
    canvas.playSound(0);
    assertFalse(canvas.isPrefetched(0));
    canvas.stopSound(0);
    assertTrue(canvas.isPrefetched(0));
    canvas.players[0].close();
  }
}
