import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The market of a town the player owns: fire beside the town opens it, right buys the item under
 * the cursor and left sells it, the last row is the town's shield, and leaving saves the game.
 */
public class ShopTest {

    static int akko;

    @BeforeClass
    public static void start() throws Exception {
        GameHost.newGame();
        akko = GameHost.building("AKKO");
    }

    /** Owns AKKO with the opening event over, and opens its market from beside it. */
    static void enterMarket() throws Exception {
        // Mode 3 is the market. Test order is not fixed, so both tests call this, and the second
        // reuses an open market.
        if (GameHost.mode(3).holds()) {
            return;
        }
        GameHost.freeze();
        ((boolean[]) GameHost.get("buildingOwned"))[akko] = true;
        GameHost.call("recountLevelSlots");
        ((byte[]) GameHost.get("eventDone"))[0] = 2;
        // the first enemy walks to AKKO; meeting it there would open a battle instead
        ((boolean[]) GameHost.get("active"))[0] = false;
        // The player stands 10 pixels below the town, close enough for fire to open it.
        GameHost.moveTo(((short[]) GameHost.get("buildingX"))[akko], ((short[]) GameHost.get("buildingY"))[akko] + 10);
        BattleScene.pause();
        MidletHost.press(GameHost.key(Canvas.FIRE));
        GameHost.waitMode(3, 10000);
        // Messages shown on entering the market are dismissed first.
        GameHost.dismissMessages();
        assertEquals(akko, GameHost.getInt("currentIndex"));
    }

    static void select(int row) throws Exception {
        // The row must be reachable by the cursor, or this loop never ends.
        while (GameHost.getInt("scrollIndex") < row) {
            MidletHost.press(GameHost.key(Canvas.DOWN));
        }
        while (GameHost.getInt("scrollIndex") > row) {
            MidletHost.press(GameHost.key(Canvas.UP));
        }
    }

    @Test
    public void buyAndSellTroopsAndTheShieldThenLeavingSaves() throws Exception {
        enterMarket();
        select(0);
        int money = GameHost.getInt("iconIdA");
        int army = BattleScene.energy;
        MidletHost.press(GameHost.key(Canvas.RIGHT));
        // A troop costs 10 and sells back for 5, so one buy and one sale leave money - 5.
        assertEquals(money - 10, GameHost.getInt("iconIdA"));
        assertEquals(army + 1, BattleScene.energy);
        MidletHost.press(GameHost.key(Canvas.LEFT));
        assertEquals(money - 5, GameHost.getInt("iconIdA"));
        assertEquals(army, BattleScene.energy);

        select(5);
        MidletHost.press(GameHost.key(Canvas.RIGHT));
        assertTrue(((boolean[]) GameHost.get("buildingShielded"))[akko]);
        // The shield costs 50: money - 5 - 50 = money - 55.
        assertEquals(money - 55, GameHost.getInt("iconIdA"));

        // The record is deleted first, so the record read below is the one written on leaving.
        AudioPlayer.deleteRecord("game");
        MidletHost.press(MidletHost.RIGHT_SOFT);
        GameHost.waitMode(1, 10000);
        byte[] saved = AudioPlayer.readRecord("game");
        // Bytes 1 to 4 hold mapX, big-endian. For example, 150 << 16 = 0x00960000 is stored as 00
        // 96 00 00.
        assertEquals(BattleScene.mapX, (saved[1] & 0xFF) << 24 | (saved[2] & 0xFF) << 16 | (saved[3] & 0xFF) << 8 | (saved[4] & 0xFF));
    }

    @Test
    public void pricesAndSlotRules() throws Exception {
        enterMarket();
        GameHost.set("iconIdA", 100);

        // a full army can't take more troops
        select(0);
        // Setting iconIdB to activeSlots makes the army full, so the buy is refused.
        GameHost.set("iconIdB", GameHost.getInt("activeSlots"));
        MidletHost.press(GameHost.key(Canvas.RIGHT));
        assertEquals(100, GameHost.getInt("iconIdA"));
        // This leaves room again for the rest of the test.
        GameHost.set("iconIdB", GameHost.getInt("activeSlots") + 5);

        // an item dearer than the money held can't be bought
        select(2);
        // Row 2's price is above 49.
        GameHost.set("iconIdA", 49);
        MidletHost.press(GameHost.key(Canvas.RIGHT));
        assertEquals(49, GameHost.getInt("iconIdA"));

        // row 3 is sold only in towns with its tab, which AKKO hasn't
        select(3);
        GameHost.set("iconIdA", 500);
        MidletHost.press(GameHost.key(Canvas.RIGHT));
        assertEquals(500, GameHost.getInt("iconIdA"));

        // selling what isn't held gives nothing; selling pays half the price
        select(1);
        MidletHost.press(GameHost.key(Canvas.LEFT));
        assertEquals(500, GameHost.getInt("iconIdA"));
        MidletHost.press(GameHost.key(Canvas.RIGHT));
        MidletHost.press(GameHost.key(Canvas.LEFT));
        // Row 1 costs 24 and sells for 12: 500 → 476 → 488.
        assertEquals(500 - 24 + 12, GameHost.getInt("iconIdA"));

        // the shield is bought once per town
        select(5);
        ((boolean[]) GameHost.get("buildingShielded"))[akko] = false;
        MidletHost.press(GameHost.key(Canvas.RIGHT));
        MidletHost.press(GameHost.key(Canvas.RIGHT));
        // Two presses buy only once: 488 - 50 = 438.
        assertEquals(488 - 50, GameHost.getInt("iconIdA"));
        MidletHost.press(GameHost.key(Canvas.LEFT));
        assertFalse(((boolean[]) GameHost.get("buildingShielded"))[akko]);
        // The sale refunds 25: 438 + 25 = 463.
        assertEquals(488 - 25, GameHost.getInt("iconIdA"));
        // a shield no longer held can't be sold again
        MidletHost.press(GameHost.key(Canvas.LEFT));
        assertEquals(488 - 25, GameHost.getInt("iconIdA"));
    }
}
