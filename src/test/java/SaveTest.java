import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import javax.microedition.lcdui.Canvas;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Saving and continuing: the saved game comes back, position, money, army, towns and events,
 * when the game starts again and Continue is taken; Delete saved game in the settings removes it.
 */
public class SaveTest {

    @BeforeClass
    public static void start() throws Exception {
        GameHost.newGame();
    }

    static void setControllerFlag(String name, boolean value) throws Exception {
        Field f = GameController.class.getDeclaredField(name);
        f.setAccessible(true);
        // The flag is a private static field, so it is set on null.
        f.set(null, value);
    }

    @Test
    public void continueRestoresTheSavedGameAndDeleteRemovesIt() throws Exception {
        // The frame thread uses the same arrays.
        GameHost.freeze();
        // two towns owned, with the events of up to two towns over
        byte[] events = (byte[]) GameHost.get("eventDone");
        events[0] = 2;
        events[1] = 2;
        events[2] = 2;
        boolean[] owned = (boolean[]) GameHost.get("buildingOwned");
        owned[2] = true;
        owned[5] = true;
        GameHost.army(2);
        GameHost.set("iconIdA", 321);
        GameHost.moveTo(200, 700);
        // buildSave writes the record "game" from the state set above.
        GameHost.call("buildSave");

        // the player goes on and loses it all, then quits
        GameHost.set("iconIdA", 0);
        GameHost.army(0);
        owned[2] = false;
        events[1] = 0;
        GameHost.moveTo(150, 1160);
        BattleScene.pause();

        // Started again, the controller starts the level afresh, and the saved game is read in.
        setControllerFlag("freshStart", true);
        MidletHost.press(MidletHost.LEFT_SOFT);
        MenuScreenTest.waitMenu(0);
        assertTrue(MenuScreenTest.texts(AudioPlayer.getScreen()).containsKey(GfxAssets.getString(4)));
        MidletHost.press(GameHost.key(Canvas.FIRE));
        GameHost.waitMode(1, 10000);
        // The saved position (200, 700) comes back, not (150, 1160) where the player was moved
        // afterwards.
        assertEquals(200, BattleScene.mapX >> 16);
        assertEquals(700, BattleScene.mapY >> 16);
        assertEquals(321, GameHost.getInt("iconIdA"));
        // The army saved by army(2) reads back as energy 20.
        assertEquals(20, BattleScene.energy);
        owned = (boolean[]) GameHost.get("buildingOwned");
        assertTrue(owned[2] && owned[5]);
        // Event 1 was reset to 0 after the save, so the 2 here comes from the record.
        assertEquals(2, ((byte[]) GameHost.get("eventDone"))[1]);

        // Settings, Delete saved game
        MidletHost.press(MidletHost.LEFT_SOFT);
        MenuScreenTest.waitMenu(0);
        MenuScreenTest.choose(1);
        MenuScreenTest.waitMenu(1);
        // With a save present Delete saved game is enabled, so two presses up now reach it.
        MidletHost.press(GameHost.key(Canvas.UP));
        MidletHost.press(GameHost.key(Canvas.UP));
        MidletHost.press(GameHost.key(Canvas.FIRE));
        MenuScreenTest.waitMenu(1);
        // Command 13 is handled before the record is checked.
        MenuScreenTest.drainEvents();
        assertFalse("the saved game is still there", GameHost.hasSave());
        MidletHost.press(MidletHost.RIGHT_SOFT);
        MenuScreenTest.waitMenu(0);
        // With the save gone, the menu offers New game again.
        assertTrue(MenuScreenTest.texts(AudioPlayer.getScreen()).containsKey(GfxAssets.getString(5)));
    }

    @Test
    public void nothingIsSavedWhileAnEventRuns() throws Exception {
        GameHost.freeze();
        byte[] events = (byte[]) GameHost.get("eventDone");
        byte[] before = events.clone();
        // The record is removed first, so hasSave reflects only this test's buildSave calls.
        AudioPlayer.deleteRecord("game");
        events[0] = 2;
        // Event 3 set to 1 is running; the value 2 marks an event as over.
        events[3] = 1;
        GameHost.call("buildSave");
        assertFalse("saved while event 3 runs", GameHost.hasSave());
        events[3] = 2;
        GameHost.call("buildSave");
        byte[] saved = AudioPlayer.readRecord("game");
        byte[] savedEvents = new byte[events.length];
        // The event bytes start at offset 9 of the record.
        System.arraycopy(saved, 9, savedEvents, 0, events.length);
        assertArrayEquals(events, savedEvents);
        // The events are put back for the other tests.
        System.arraycopy(before, 0, events, 0, events.length);
        BattleScene.pause();
    }
}
