package galnovel;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

// The main menu: the marker wraps round, and mode, players and race type cycle.
public class MenuTest {

  @Test
  public void markerWrapsAndItemsCycle() throws Exception {
    MainPRG game = Emulator.start();
    // Up from "start game" wraps to "exit game"; one more up is "sound".
    Emulator.tap(game, Canvas.KEY_NUM2, 2);
    Emulator.tap(game, Canvas.KEY_NUM5, 1);
    Emulator.waitFor(() -> !game.raceCanvas.soundEnabled);
    // Down from "exit game" wraps to "start game"; one more down is "mode".
    Emulator.tap(game, Canvas.KEY_NUM8, 3);
    Emulator.tap(game, Canvas.KEY_NUM5, 1);
    Emulator.waitFor(() -> game.gameMode == 2);
    Emulator.tap(game, Canvas.KEY_NUM8, 1);
    for (int players : new int[] {2, 3, 4, 1, 2}) {
      Emulator.tap(game, Canvas.KEY_NUM5, 1);
      Emulator.waitFor(() -> game.playerCount == players);
    }
    Emulator.tap(game, Canvas.KEY_NUM2, 1);
    Emulator.tap(game, Canvas.KEY_NUM5, 1);
    Emulator.waitFor(() -> game.gameMode == 1 && game.playerCount == 1);
    Emulator.tap(game, Canvas.KEY_NUM8, 1);
    Emulator.tap(game, Canvas.KEY_NUM5, 1);
    Thread.sleep(300);
    Emulator.waitFor(() -> game.playerCount == 1);
    Emulator.tap(game, Canvas.KEY_NUM8, 1);
    for (int raceType : new int[] {2, 3, 1}) {
      Emulator.tap(game, Canvas.KEY_NUM5, 1);
      Emulator.waitFor(() -> game.difficulty == raceType);
    }
  }
}
