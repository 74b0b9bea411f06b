import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The lane battle: meeting the first enemy, who holds AKKO, opens it; the player moves between
 * the lanes; winning captures the town, pays with a message and opens the list of towns, from
 * which fire goes to the captured town's market.
 */
public class BattleTest {

    @BeforeClass
    public static void start() throws Exception {
        GameHost.newGame();
    }

    @Test
    public void meetingTheEnemyOpensTheBattleAndWinningCapturesTheTown() throws Exception {
        final int akko = GameHost.building("AKKO");
        GameHost.freeze();
        // ten troops: too many to lose, too few to rout the enemy (power 4) without a battle
        GameHost.army(1);
        // the hint shown at the first blocked attack would take the lane keys below
        GameHost.set("bossWarned", true);
        // the enemy walks to AKKO; the player meets it on the way
        GameHost.moveTo(((int[]) GameHost.get("entityPixelX"))[0] >> 16, (((int[]) GameHost.get("entityPixelY"))[0] >> 16) - 8);
        // pause lets the frozen scene run again so that the encounter can happen.
        BattleScene.pause();
        GameHost.waitMode(2, 10000);
        GameHost.dismissMessages();
        assertEquals(akko, GameHost.getInt("currentUnit"));

        int lane = GameHost.getInt("activeLane");
        MidletHost.press(GameHost.key(Canvas.LEFT));
        // The test expects the start lane to be the middle of the three, so one step each way
        // stays in range.
        assertEquals(lane - 1, GameHost.getInt("activeLane"));
        MidletHost.press(GameHost.key(Canvas.RIGHT));
        MidletHost.press(GameHost.key(Canvas.RIGHT));
        assertEquals(lane + 1, GameHost.getInt("activeLane"));

        // The payment for the capture must raise iconIdA.
        int money = GameHost.getInt("iconIdA");
        GameHost.fight(60000);
        GameHost.waitMode(4, 10000);
        assertTrue(((boolean[]) GameHost.get("buildingOwned"))[akko]);
        assertTrue(GameHost.getInt("iconIdA") > money);
        assertEquals(akko, GameHost.getInt("lastSelected"));

        // Right after the capture, fire on the list leads to the market of lastSelected, the
        // captured town.
        MidletHost.press(GameHost.key(Canvas.FIRE));
        GameHost.waitMode(3, 10000);
        assertEquals(akko, GameHost.getInt("currentIndex"));
    }
}
