import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Pause: the left soft key, or pausing the MIDlet, leaves the game for the main menu, whose
 * Continue goes back to the same game.
 */
public class PauseTest {

    @BeforeClass
    public static void start() throws Exception {
        GameHost.newGame();
    }

    /** Waits for the main menu, checks it offers Continue and takes it back to the map. */
    private static void continueGame(int x, int y) throws Exception {
        MenuScreen menu = MenuScreenTest.waitMenu(0);
        assertTrue(MenuScreenTest.texts(menu).containsKey(GfxAssets.getString(4)));
        // The selection starts on Continue.
        MidletHost.press(GameHost.key(Canvas.FIRE));
        // Mode 1 is the map.
        GameHost.waitMode(1, 10000);
        // the same game: a new one would start back at 150,1160
        assertEquals(x, BattleScene.mapX);
        assertEquals(y, BattleScene.mapY);
    }

    @Test
    public void pauseGoesToTheMenuAndContinueReturnsToTheGame() throws Exception {
        // walk away from the start first
        GameHost.hold(GameHost.key(Canvas.UP), 300);
        int x = BattleScene.mapX;
        int y = BattleScene.mapY;
        // 1160 << 16 is the starting y in fixed point, so this shows the walk moved the player.
        assertTrue(y < 1160 << 16);

        // The left soft key pauses the game into the main menu.
        MidletHost.press(MidletHost.LEFT_SOFT);
        continueGame(x, y);

        // the MIDlet paused: no screen while paused, the main menu once resumed
        MidletHost.pause();
        assertNull(AudioPlayer.getScreen());
        // Still no screen after 300 ms: nothing appears until the MIDlet is resumed.
        Thread.sleep(300);
        assertNull(AudioPlayer.getScreen());
        // On resume the main menu comes back, and Continue must return to the same position.
        MidletHost.resume();
        continueGame(x, y);
    }
}
