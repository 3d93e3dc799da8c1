package galnovel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

// The start job: the emulator loads the MIDlet, which registers its product and reaches the menu.
public class StartTest {

  @Test
  public void startsRegistersAndExitsFromTheMenu() throws Exception {
    MainPRG game = Emulator.start();
    String appCode = game.raceCanvas.readAppCode();
    assertTrue(appCode, appCode.matches("003[0-9]{4}"));
    assertEquals("exit game", game.messages[8]);
    Emulator.tap(game, Canvas.KEY_NUM8, 6);
    Emulator.tap(game, Canvas.KEY_NUM5, 1);
    Emulator.waitFor(() -> MIDletBridge.getCurrentMIDlet() != game);
    assertNotSame(game, MIDletBridge.getCurrentMIDlet());
  }
}
