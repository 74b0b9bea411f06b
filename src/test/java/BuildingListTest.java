import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The list of towns (mode 4): fire away from the towns opens it, with its hint the first time;
 * it scrolls within its bounds; fire or the right soft key go back to the map, or, right after
 * a capture, to the captured town's market.
 */
public class BuildingListTest {

    @BeforeClass
    public static void start() throws Exception {
        GameHost.newGame();
    }

    /** The text of the message on screen; its lines are wrapped at spaces. */
    private static String message() {
        StringBuilder text = new StringBuilder();
        for (String line : MenuScreenTest.texts(AudioPlayer.getScreen()).keySet()) {
            // Lines are joined with single spaces, which undoes the wrapping so the text compares
            // with the whole string.
            text.append(text.length() == 0 ? "" : " ").append(line);
        }
        return text.toString();
    }

    @Test
    public void fireAwayFromTownsOpensTheList() throws Exception {
        int fire = GameHost.key(Canvas.FIRE);
        // no town is owned at the start, so fire opens the list, with its hint
        MidletHost.press(fire);
        MidletHost.waitFor("the hint", 10000, GameHost.MESSAGE);
        assertEquals(GfxAssets.getString(98), message());
        // This press dismisses the hint, and the list opens.
        MidletHost.press(fire);
        GameHost.waitMode(4, 10000);

        // scrolling stays within [-maxScroll, 0]
        MidletHost.press(GameHost.key(Canvas.UP));
        assertEquals(0, GameHost.getInt("scrollOffset"));
        // Three presses are expected to reach the bottom, where the offset must stop at
        // -maxScroll.
        for (int i = 0; i < 3; i++) {
            MidletHost.press(GameHost.key(Canvas.DOWN));
        }
        assertEquals(-GameHost.getInt("maxScroll"), GameHost.getInt("scrollOffset"));

        // fire goes back to the map; the list opens again without the hint, and the right soft
        // key goes back too
        MidletHost.press(fire);
        MidletHost.waitFor("the map", 10000, GameHost.mode(1));
        MidletHost.press(fire);
        MidletHost.waitFor("the list", 10000, GameHost.mode(4));
        // The wait gives a hint time to appear; the screen must still be the scene.
        Thread.sleep(400);
        assertTrue(AudioPlayer.getScreen() instanceof BattleScene);
        MidletHost.press(MidletHost.RIGHT_SOFT);
        MidletHost.waitFor("the map", 10000, GameHost.mode(1));
    }
}
