import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;
import org.junit.Test;

/**
 * Without a saved game the main menu offers New game, whose command 14 starts the game; the
 * game opens with story messages that a key dismisses one by one.
 */
public class MenuNewGameTest {

    @Test
    public void newGameStartsTheGameAndItsMessagesAreDismissed() throws Exception {
        MenuScreenTest.toMainMenu();
        Map<String, Integer> shown = MenuScreenTest.texts(AudioPlayer.getScreen());
        // With no save, New game (string 5) is offered and Continue (string 4) is not.
        assertTrue(shown.containsKey(GfxAssets.getString(5)));
        assertFalse(shown.containsKey(GfxAssets.getString(4)));
        // The selection starts on New game.
        MidletHost.press(MenuScreenTest.fire);
        MidletHost.waitFor("the first message", 20000, GameHost.MESSAGE);
        // Each dismissal pops one message; without the pop the game shows the same one again.
        for (int n = BattleScene.menuDepth; n > 0; n--) {
            MidletHost.waitFor("a message", 5000, GameHost.MESSAGE);
            final BaseScreen message = AudioPlayer.getScreen();
            MidletHost.press(MenuScreenTest.fire);
            // The next message is a new screen object. A change of identity shows this press was
            // handled.
            MidletHost.waitFor("the next screen", 5000, new MidletHost.Condition() {
                public boolean holds() {
                    return AudioPlayer.getScreen() != message;
                }
            });
        }
        // Every queued message has been popped.
        assertEquals(0, BattleScene.menuDepth);
        MidletHost.waitFor("the game", 5000, new MidletHost.Condition() {
            public boolean holds() {
                return AudioPlayer.getScreen() instanceof BattleScene;
            }
        });
    }
}
