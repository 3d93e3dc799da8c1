package galnovel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

// The arcade game, started from the menu as a player starts it.
public class ArcadeTest {

  @Test
  public void everyArcadeRoundSeatsFourDifferentHorses() throws Exception {
    MainPRG game = Emulator.start();
    Emulator.tap(game, Canvas.KEY_NUM5, 1);
    Emulator.tap(game, Canvas.KEY_POUND, 1);
    Emulator.waitFor(() -> game.raceOver && game.currentRound > game.roundCount);
    for (int round = 1; round <= game.roundCount; round++) {
      game.currentRound = round;
      Thread draw = new Thread(() -> {
        for (int i = 1; i <= 4; i++) {
          game.initHorse(i);
        }
      });
      draw.setDaemon(true);
      draw.start();
      draw.join(5000);
      assertFalse("round " + round + " hangs", draw.isAlive());
      Set<Integer> names = new HashSet<>();
      for (int i = 1; i <= 4; i++) {
        assertTrue(game.horseNameIndex[i] >= 40 && game.horseNameIndex[i] <= 60);
        names.add(game.horseNameIndex[i]);
      }
      assertEquals("round " + round, 4, names.size());
    }
  }
}
