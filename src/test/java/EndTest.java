/*
 * Plays the running game to its endings. GameHost sets BattleScene's static state by reflection,
 * and MidletHost presses the keys. All three tests share the one game started in start. Each test
 * first waits for map mode 1 and finishes back in it, so they can run in any order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * How a game ends: an army without troops ends in game over (retry or menu), taking the final
 * city with 23 towns owned ends in victory; and the cheat key sequences.
 */
public class EndTest {

    @BeforeClass
    public static void start() throws Exception {
        GameHost.newGame();
    }

    @Test
    public void noTroopsLeftEndsTheGameWithRetryOrMenu() throws Exception {
        GameHost.waitMode(1, 10000);
        GameHost.set("energy", 0);
        gameOver();
        MidletHost.press(GameHost.key(Canvas.FIRE));
        GameHost.waitMode(1, 10000);
        // A retry puts the game back on the map with energy 4.
        assertEquals(4, BattleScene.energy);

        GameHost.set("energy", 0);
        gameOver();
        // Item 1 of the game over menu leads to menu 0, where fire starts a game again.
        MenuScreenTest.choose(1);
        MenuScreenTest.waitMenu(0);
        // back into the game for the other tests
        MidletHost.press(GameHost.key(Canvas.FIRE));
        GameHost.waitMode(1, 10000);
    }

    @Test
    public void takingTheFinalCityWinsAndEndsTheSavedGame() throws Exception {
        GameHost.waitMode(1, 10000);
        GameHost.freeze();
        int last = GameHost.building("SALEM");
        byte[] flags = (byte[]) GameHost.get("buildingFlags");
        // Bit 8 of the flags marks SALEM as the final city.
        assertTrue((flags[last] & 8) != 0);
        boolean[] owned = (boolean[]) GameHost.get("buildingOwned");
        byte[] events = (byte[]) GameHost.get("eventDone");
        for (int i = 0; i < owned.length; i++) {
            owned[i] = i != last;
        }
        for (int i = 0; i < 13; i++) {
            events[i] = 2;
        }
        ((boolean[]) GameHost.get("doorOpenFlags"))[2] = true;
        GameHost.army(5);
        // The save is written before the battle, so the check at the end shows that the victory
        // removes it.
        GameHost.call("buildSave");
        // Standing just below the city and letting the scene run starts the battle with it, as in
        // BattleTest.
        GameHost.moveTo(((short[]) GameHost.get("buildingX"))[last], ((short[]) GameHost.get("buildingY"))[last] + 10);
        BattleScene.pause();
        GameHost.waitMode(2, 10000);
        assertEquals(last, GameHost.getInt("currentUnit"));
        // the city's power is 40; one blow is left, for a short test
        GameHost.set("enemyPower", 1);
        GameHost.set("bossWarned", true);
        long end = System.currentTimeMillis() + 60000;
        // The battle is fought in half-second turns until menu 6, the victory menu, shows, and the
        // test fails after a minute.
        while (!MenuScreenTest.menu(6).holds()) {
            assertTrue("no victory; screen " + AudioPlayer.getScreen(), System.currentTimeMillis() < end);
            GameHost.fight(500);
            Thread.sleep(20);
        }
        MenuScreenTest.drainEvents();
        assertFalse("the won game is still saved", GameHost.hasSave());
        MidletHost.press(GameHost.key(Canvas.FIRE));
        MenuScreenTest.waitMenu(0);
        MidletHost.press(GameHost.key(Canvas.FIRE));
        GameHost.waitMode(1, 10000);
    }

    @Test
    public void cheatSequences() throws Exception {
        GameHost.waitMode(1, 10000);
        int money = GameHost.getInt("iconIdA");
        // The sequence 7299 adds 500 to the money.
        press(Canvas.KEY_NUM7, Canvas.KEY_NUM2, Canvas.KEY_NUM9, Canvas.KEY_NUM9);
        assertEquals(money + 500, GameHost.getInt("iconIdA"));

        boolean[] active = (boolean[]) GameHost.get("active");
        assertTrue(active[0]);
        // The sequence 263366 clears every active flag.
        press(Canvas.KEY_NUM2, Canvas.KEY_NUM6, Canvas.KEY_NUM3, Canvas.KEY_NUM3, Canvas.KEY_NUM6, Canvas.KEY_NUM6);
        for (int i = 0; i < active.length; i++) {
            assertFalse(active[i]);
        }

        // This sequence sets the first inventory slot to 5 and the energy to 5.
        press(Canvas.KEY_NUM4, Canvas.KEY_NUM7, Canvas.KEY_NUM7, Canvas.KEY_NUM7, Canvas.KEY_NUM7,
                Canvas.KEY_NUM8, Canvas.KEY_NUM8, Canvas.KEY_NUM7, Canvas.KEY_NUM7, Canvas.KEY_NUM7, Canvas.KEY_NUM7);
        assertEquals(5, ((byte[]) GameHost.get("inventorySlots"))[0]);
        assertEquals(5, BattleScene.energy);
    }

    /** Dismisses the message that tells why, then waits for the game over menu. */
    static void gameOver() throws Exception {
        // Messages keep being dismissed until menu 7 shows, and the test fails after ten seconds.
        long end = System.currentTimeMillis() + 10000;
        while (!MenuScreenTest.menu(7).holds()) {
            assertTrue("no game over; screen " + AudioPlayer.getScreen(), System.currentTimeMillis() < end);
            GameHost.dismissMessages();
        }
    }

    static void press(int... keys) throws Exception {
        for (int i = 0; i < keys.length; i++) {
            MidletHost.press(keys[i]);
        }
    }
}
