package galnovel;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

// The sound job: the menu's music, its menu item, and the host pausing and resuming the MIDlet.
public class SoundTest {

  @Test
  public void musicFollowsTheSoundItemAndThePause() throws Exception {
    MainPRG game = Emulator.start();
    HorseRaceCanvas canvas = game.raceCanvas;
    Emulator.waitFor(() -> canvas.isPlaying(0));
    Emulator.tap(game, Canvas.KEY_NUM8, 5);
    Emulator.tap(game, Canvas.KEY_NUM5, 1);
    Emulator.waitFor(() -> !canvas.isPlaying(0));
    assertFalse(canvas.soundEnabled);
    Emulator.tap(game, Canvas.KEY_NUM5, 1);
    Emulator.waitFor(() -> canvas.isPlaying(0));
    game.pauseApp();
    assertFalse(canvas.isPlaying(0));
    game.startApp();
    assertTrue(canvas.isPlaying(0));
  }
}
