package galnovel;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

// The broker game with one player: a bet, a race, the bet settled, then # ends the game.
public class BrokerTest {

  @Test
  public void betIsSettledAndPoundEndsOnTheFinalResults() throws Exception {
    MainPRG game = Emulator.start();
    Emulator.tap(game, Canvas.KEY_NUM8, 1);
    Emulator.tap(game, Canvas.KEY_NUM5, 1);
    Emulator.waitFor(() -> game.gameMode == 2);
    Emulator.tap(game, Canvas.KEY_NUM2, 1);
    Emulator.tap(game, Canvas.KEY_NUM5, 1);
    // The betting screen clears the keys as it opens: press once it is up.
    Emulator.waitFor(() -> game.currentRound == 1);
    Thread.sleep(150);
    Emulator.tap(game, Canvas.KEY_NUM2, 1);
    Emulator.waitFor(() -> game.chosenHorse[1] == 2);
    Emulator.tap(game, Canvas.KEY_NUM1, 1);
    Emulator.waitFor(() -> game.bidAmounts[1] == 400);
    Emulator.waitFor(() -> game.raceState == 3 && game.bankroll[1] != 2000);
    int expected = game.finishOrder[2] == 1 ? 2000 + 400 * (game.odds[2] - 1) : 1600;
    assertEquals(expected, game.bankroll[1]);

    Emulator.tap(game, Canvas.KEY_NUM5, 1);
    Emulator.waitFor(() -> game.currentRound == 2);
    Thread.sleep(150);
    Emulator.tap(game, Canvas.KEY_NUM1, 2);
    Emulator.waitFor(() -> game.raceState == 1);
    Emulator.tap(game, Canvas.KEY_POUND, 1);
    Emulator.waitFor(() -> game.raceOver && game.currentRound == 4);
    Emulator.tap(game, Canvas.KEY_NUM5, 1);
    Emulator.waitFor(() -> game.currentRound == 5);
  }
}
