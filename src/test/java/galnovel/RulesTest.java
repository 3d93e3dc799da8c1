/*
 * Calls the race rules straight on the shared game while it waits at its menu. Each test first
 * sets the arrays the rule reads, then checks what the rule writes. The rules covered are ranking,
 * placement sorting, bet settling and one horse's update step. Every array is indexed from 1, and
 * slot 0 is unused.
 */
package galnovel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

// The rules the races rest on, called on the game while it waits at its menu.
public class RulesTest {

  static MainPRG game;

  @BeforeClass
  public static void startGame() throws Exception {
    game = Emulator.start();
  }

  @Test
  public void rankingCountsHorsesAheadAndFinishedHorsesFirst() {
    game.finished = new boolean[5];
    game.distance = new long[] {0, 5000, 7000, 5000, 9000};
    game.computeRanking();
    // Rank is one plus the number of horses strictly ahead. Horse 4 at 9000 is first and horse 2
    // at 7000 is second. Horses 1 and 3 both sit at 5000, so both get 3. rankOrder[1] names the
    // horse in first place.
    assertArrayEquals(new int[] {0, 3, 2, 3, 1}, game.rank);
    assertEquals(4, game.rankOrder[1]);
    // Horse 2 crossed the line first; horse 4 passes it after the line, still running.
    game.finished[2] = true;
    // Horse 4 has run 500 further, yet finished horse 2 still ranks first.
    game.distance = new long[] {0, 5000, 130000, 5000, 130500};
    game.computeRanking();
    assertEquals(1, game.rank[2]);
    assertEquals(2, game.rank[4]);
  }

  @Test
  public void placementsFollowBankrollsInBrokerMode() {
    game.gameMode = 2;
    game.playerCount = 3;
    game.bankroll = new int[] {0, 2400, 1600, 2800, 0};
    // The bankrolls 2400, 1600 and 2800 give players 1, 2 and 3 the places 2, 3 and 1.
    game.sortPlacements();
    assertArrayEquals(new int[] {2, 3, 1}, new int[] {game.placement[1], game.placement[2], game.placement[3]});
    // With equal bankrolls the players keep their own order.
    game.bankroll = new int[] {0, 2000, 2000, 2000, 0};
    game.sortPlacements();
    assertArrayEquals(new int[] {1, 2, 3}, new int[] {game.placement[1], game.placement[2], game.placement[3]});
    // In mode 1 sortPlacements leaves placement as it was.
    game.gameMode = 1;
    game.placement[1] = 3;
    game.sortPlacements();
    assertEquals(3, game.placement[1]);
  }

  @Test
  public void betsAreSettledOnTheWinnersOdds() {
    game.gameMode = 2;
    game.playerCount = 2;
    game.bankroll = new int[] {0, 2000, 2000, 0, 0};
    game.finishOrder = new int[] {0, 2, 4, 1, 3};
    game.odds = new int[] {0, 12, 3, 7, 5};
    game.chosenHorse = new int[] {0, 3, 1, 0, 0};
    game.bidAmounts = new int[] {0, 400, 800, 0, 0};
    // Player 1 backed horse 3, which finished first at odds 7, and gains 400 times 6. Player 2
    // backed horse 1, which placed second, and loses the 800 stake.
    game.settleBets();
    assertEquals(2000 + 400 * 6, game.bankroll[1]);
    assertEquals(2000 - 800, game.bankroll[2]);
  }

  @Test
  public void humanHorseTiresWhileRunningAndRecoversAtRest() {
    HorseRaceCanvas canvas = game.raceCanvas;
    game.isComputer[1] = 0;
    game.finished[1] = false;
    game.raceState = 1;
    game.speed[1] = 0;
    game.fatigue[1] = 2490;
    canvas.keyPressed(Canvas.KEY_NUM1);
    game.updateHorse(1, Canvas.KEY_NUM1);
    // Fatigue caps at 2500, which takes 39 off the gain of 100 to 150; then friction.
    assertEquals(2500, game.fatigue[1]);
    assertTrue("speed " + game.speed[1], game.speed[1] >= 53 && game.speed[1] <= 97);
    int running = game.speed[1];
    canvas.keyReleased(Canvas.KEY_NUM1);
    game.updateHorse(1, Canvas.KEY_NUM1);
    // Releasing the key halves fatigue from 2500 to 1250. Speed loses an eighth of itself plus
    // one.
    assertEquals(1250, game.fatigue[1]);
    assertEquals(running - (running >> 3) - 1, game.speed[1]);
    // A horse past the line no longer answers its key.
    game.finished[1] = true;
    canvas.keyPressed(Canvas.KEY_NUM1);
    game.updateHorse(1, Canvas.KEY_NUM1);
    canvas.keyReleased(Canvas.KEY_NUM1);
    // Fatigue halves again to 625 even though the key is held, since a finished horse no longer
    // runs.
    assertEquals(625, game.fatigue[1]);
  }
}
