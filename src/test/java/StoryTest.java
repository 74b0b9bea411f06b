import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/**
 * The story: the events start when enough towns are owned, each with its message, and key 0
 * shows the last message again.
 */
public class StoryTest {

    private static BaseScreen lastMessage;

    /** Waits for the next message screen and returns its text (its lines are wrapped at spaces). */
    private static String nextMessage() throws Exception {
        MidletHost.waitFor("a new message", 10000, new MidletHost.Condition() {
            public boolean holds() {
                return AudioPlayer.getScreen() instanceof MessageScreen && AudioPlayer.getScreen() != lastMessage;
            }
        });
        lastMessage = AudioPlayer.getScreen();
        StringBuilder text = new StringBuilder();
        for (String line : MenuScreenTest.texts(lastMessage).keySet()) {
            text.append(text.length() == 0 ? "" : " ").append(line);
        }
        return text.toString();
    }

    @Test
    public void eventsStartAtTheirThresholdsWithTheirMessages() throws Exception {
        // New game: the opening event (no town owned) shows 38, then 34
        MenuScreenTest.toMainMenu();
        int fire = GameHost.key(Canvas.FIRE);
        MidletHost.press(fire);
        assertEquals(GfxAssets.getString(38), nextMessage());
        MidletHost.press(fire);
        assertEquals(GfxAssets.getString(34), nextMessage());
        MidletHost.press(fire);
        GameHost.waitMode(1, 10000);

        // key 0 repeats the last message
        MidletHost.press(Canvas.KEY_NUM0);
        assertEquals(GfxAssets.getString(34), nextMessage());
        MidletHost.press(fire);
        GameHost.waitMode(1, 10000);

        // two towns owned, as after a capture of TORMES: event 2 starts, its guide leaves TORMES
        int akko = GameHost.building("AKKO");
        int tormes = GameHost.building("TORMES");
        assertEquals(0, ((byte[]) GameHost.get("eventDone"))[2]);
        GameHost.freeze();
        boolean[] owned = (boolean[]) GameHost.get("buildingOwned");
        owned[GameHost.building("BARNA")] = true;
        owned[tormes] = true;
        GameHost.set("guideStart", (byte) tormes);
        GameHost.call("recountLevelSlots");
        GameHost.set("needsRefresh", true);
        BattleScene.pause();
        // event 1 (one town) starts first: its message 77 names a town near a treasure
        String news = GfxAssets.getString(77);
        assertTrue(nextMessage().startsWith(news.substring(0, news.indexOf("%0"))));
        MidletHost.press(fire);
        assertEquals(GfxAssets.formatString(40, new String[] {"TORMES"}), nextMessage());
        byte[] done = (byte[]) GameHost.get("eventDone");
        assertEquals(1, done[2]);
        // event 3 waits for four towns
        assertEquals(0, done[3]);

        // the guide walks from TORMES toward AKKO, which lies up and to the left of it
        short[] x = (short[]) GameHost.get("buildingX");
        short[] y = (short[]) GameHost.get("buildingY");
        assertEquals(x[akko], GameHost.getInt("bonusA"));
        assertEquals(y[akko], GameHost.getInt("bonusB"));
        MidletHost.press(fire);
        GameHost.waitMode(1, 10000);
        Thread.sleep(1000);
        assertTrue(GameHost.getInt("aimX") >> 16 < x[tormes]);
        assertTrue(GameHost.getInt("aimY") >> 16 < y[tormes]);
    }
}
