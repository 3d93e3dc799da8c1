package galnovel;

import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts the game as MicroEmulator does, with no window, and presses its keys.
final class Emulator {

  // MicroEmulator keeps one current MIDlet per JVM: the first call starts it, later ones reuse it.
  static MainPRG start() throws Exception {
    if (MIDletBridge.getCurrentMIDlet() instanceof MainPRG) {
      return (MainPRG) MIDletBridge.getCurrentMIDlet();
    }
    Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "galnovel.MainPRG"});
    MainPRG game = (MainPRG) MIDletBridge.getCurrentMIDlet();
    waitFor(() -> game.loadingProgress == 7 && game.animFrame > 0);
    return game;
  }

  static void waitFor(BooleanSupplier condition) throws InterruptedException {
    long end = System.currentTimeMillis() + 60000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out");
      }
      Thread.sleep(20);
    }
  }

  // Holds each key for two frames, then leaves one frame before the next press.
  static void tap(MainPRG game, int key, int times) throws InterruptedException {
    for (int i = 0; i < times; i++) {
      game.raceCanvas.keyPressed(key);
      Thread.sleep(300);
      game.raceCanvas.keyReleased(key);
      Thread.sleep(150);
    }
  }
}
