/*
 * Plays the arcade mode through the running game, pressing keys through Emulator and reading the
 * game's public fields. The first test runs horse one with key 1 until it finishes, then checks
 * the places and whether the game recorded a win or an elimination. The second test calls
 * initHorse directly for every round and checks the names it draws. Both tests share the MIDlet
 * that Emulator.start keeps, and each ends once currentRound has passed roundCount.
 */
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
  public void horseOneRunsOnKeyOneAndItsPlaceDecides() throws Exception {
    MainPRG game = Emulator.start();
    Emulator.tap(game, Canvas.KEY_NUM5, 1);
    game.raceCanvas.keyPressed(Canvas.KEY_NUM1);
    Emulator.waitFor(() -> game.finished[1]);
    assertTrue(game.distance[1] > game.finishLine);
    // State 3 is the point at which this test and BrokerTest read finishOrder as the race's
    // result.
    Emulator.waitFor(() -> game.raceState == 3);
    game.raceCanvas.keyReleased(Canvas.KEY_NUM1);
    Thread.sleep(300);
    Set<Integer> places = new HashSet<>();
    for (int i = 1; i <= 4; i++) {
      assertTrue(game.finishOrder[i] >= 1 && game.finishOrder[i] <= 4);
      places.add(game.finishOrder[i]);
    }
    // Each of the four places lies in 1 to 4 and all four differ, so each place is held exactly
    // once.
    assertEquals(4, places.size());
    boolean won = game.finishOrder[1] == 1;
    // Winning adds one to winCount; losing sets eliminated and raceOver instead.
    assertEquals(won ? 1 : 0, game.winCount[1]);
    assertEquals(won ? 0 : 1, game.eliminated[1]);
    assertEquals(!won, game.raceOver);

    // 5 on the summary: the next race after a win, else "game over" and the menu.
    Emulator.tap(game, Canvas.KEY_NUM5, 1);
    if (won) {
      Emulator.waitFor(() -> game.currentRound == 2 && game.raceState == 0);
      Emulator.tap(game, Canvas.KEY_POUND, 1);
    }
    Emulator.waitFor(() -> game.currentRound > game.roundCount);
  }

  @Test
  public void everyArcadeRoundSeatsFourDifferentHorses() throws Exception {
    MainPRG game = Emulator.start();
    Emulator.tap(game, Canvas.KEY_NUM5, 1);
    Emulator.waitFor(() -> game.currentRound == 1 && !game.raceOver);
    Emulator.tap(game, Canvas.KEY_POUND, 1);
    Emulator.waitFor(() -> game.raceOver && game.currentRound > game.roundCount);
    for (int round = 1; round <= game.roundCount; round++) {
      // initHorse draws the horses for whichever round currentRound holds, so each round is set
      // here before the draw.
      game.currentRound = round;
      // The draw runs on a daemon thread and is joined for at most 5 seconds. A draw that never
      // ends then fails the assert instead of stalling the run or the JVM.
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
        // Each name index must lie in 40 to 60, and the set must reach four, so no two horses
        // share a name.
        assertTrue(game.horseNameIndex[i] >= 40 && game.horseNameIndex[i] <= 60);
        names.add(game.horseNameIndex[i]);
      }
      assertEquals("round " + round, 4, names.size());
    }
  }
}
