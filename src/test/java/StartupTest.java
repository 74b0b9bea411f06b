import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/**
 * The first run, from the start of the MIDlet to the main menu, through the real keys and commands.
 */
public class StartupTest {

    private static MidletHost.Condition menu(final int id) {
        return new MidletHost.Condition() {
            public boolean holds() {
                BaseScreen s = AudioPlayer.getScreen();
                return s instanceof MenuScreen && ((MenuScreen)s).id == id;
            }
        };
    }

    @Test
    public void firstRunReachesTheMainMenu() throws Exception {
        MidletHost.start();
        int fire = AudioPlayer.canvas.getKeyCode(Canvas.FIRE);
        int down = AudioPlayer.canvas.getKeyCode(Canvas.DOWN);

        // No "lang" record yet: the language prompt comes first; its left soft key is OK.
        MidletHost.waitFor("the language prompt", 10000, menu(-1));
        // The emulator has no locale, so no language matches: the first one is taken.
        assertEquals(0, ((MenuScreen)AudioPlayer.getScreen()).selectedIndex);
        MidletHost.press(MidletHost.LEFT_SOFT);

        MidletHost.waitFor("the sound prompt", 20000, menu(3));
        MenuScreen sound = (MenuScreen)AudioPlayer.getScreen();
        MidletHost.press(down);
        assertEquals(1, sound.selectedIndex);
        MidletHost.press(fire);

        // The splash screens advance by themselves.
        MidletHost.waitFor("the main menu", 30000, menu(0));
        assertEquals(1, AudioPlayer.readRecord("lang").length);
        assertFalse(SoundManager.isEnabled());

        // Pausing takes the screen away; resuming puts the same menu back.
        BaseScreen main = AudioPlayer.getScreen();
        MidletHost.pause();
        assertNull(AudioPlayer.getScreen());
        MidletHost.resume();
        assertSame(main, AudioPlayer.getScreen());
    }
}
