package galnovel;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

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
    // The emulator closes the music's player after its last loop; the menu still answers keys.
    canvas.players[0].close();
    Emulator.waitFor(() -> canvas.players[0].getState() == Player.CLOSED);
    Emulator.tap(game, Canvas.KEY_NUM2, 4);
    Emulator.tap(game, Canvas.KEY_NUM5, 1);
    Emulator.waitFor(() -> game.gameMode == 2);
  }
}
