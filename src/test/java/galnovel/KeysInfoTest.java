package galnovel;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

// Keys infos: the item opens its screen, and # brings back the menu.
public class KeysInfoTest {

  @Test
  public void keysInfosOpensAndPoundReturnsToTheMenu() throws Exception {
    MainPRG game = Emulator.start();
    Emulator.tap(game, Canvas.KEY_NUM8, 4);
    Emulator.tap(game, Canvas.KEY_NUM5, 1);
    // The menu moves animFrame every frame; the keys infos screen leaves it alone.
    int frame = game.animFrame;
    Thread.sleep(600);
    assertEquals(frame, game.animFrame);
    Emulator.tap(game, Canvas.KEY_POUND, 1);
    Emulator.waitFor(() -> game.animFrame != frame);
    // Back on "keys infos": up three times is "mode".
    Emulator.tap(game, Canvas.KEY_NUM2, 3);
    Emulator.tap(game, Canvas.KEY_NUM5, 1);
    Emulator.waitFor(() -> game.gameMode == 2);
  }
}
