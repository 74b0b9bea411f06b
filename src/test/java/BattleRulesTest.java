import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The battle's end checks (updateBattle): a side is beaten by its power or troops running out,
 * or by a lane pushed to the far end; a loss wins over a win on the same frame.
 */
public class BattleRulesTest {

    @BeforeClass
    public static void start() throws Exception {
        GameHost.newGame();
    }

    @Test
    public void winAndLossChecks() throws Exception {
        // Frozen so that only the reflective calls below run updateBattle and change the state
        // under test.
        GameHost.freeze();
        java.lang.reflect.Method update = BattleScene.class.getDeclaredMethod("updateBattle", int.class);
        update.setAccessible(true);
        int[] levels = (int[]) GameHost.get("laneLevel");
        int[] bottom = (int[]) GameHost.get("laneBottom");
        int[] top = (int[]) GameHost.get("laneTop");
        int laneY0 = (Integer) GameHost.call("laneY", new Class<?>[] {int.class}, 0);
        int laneY19 = (Integer) GameHost.call("laneY", new Class<?>[] {int.class}, 19);
        GameHost.set("currentUnit", 0);
        GameHost.set("battleUnit", -1);
        for (int i = 0; i < 3; i++) {
            levels[i] = 10;
            // Lane positions are stored as pixels shifted left by 16.
            bottom[i] = laneY0 << 16;
            top[i] = laneY19 << 16;
        }
        GameHost.set("delayTimer", 1000);

        // neither side beaten: the battle goes on
        GameHost.set("enemyPower", 5);
        GameHost.army(1);
        // Each check starts with both flags cleared so it sees only what its own call set.
        GameHost.set("battleWon", false);
        GameHost.set("battleLost", false);
        // Each call passes 10 ms of elapsed time.
        update.invoke(null, 10);
        assertFalse((Boolean) GameHost.get("battleWon") || (Boolean) GameHost.get("battleLost"));

        // a lane pushed to level 0 wins, and so does an enemy without power
        levels[1] = 0;
        // The level and the lane's position are changed together, 6 pixels past lane 0's y.
        bottom[1] = (laneY0 - 6) << 16;
        update.invoke(null, 10);
        assertTrue((Boolean) GameHost.get("battleWon"));
        assertTrue(GameHost.queued(70));
        // The lane is restored so that only the enemy's power decides the next check.
        levels[1] = 10;
        GameHost.set("battleWon", false);
        GameHost.set("enemyPower", 0);
        update.invoke(null, 10);
        assertTrue((Boolean) GameHost.get("battleWon"));

        // a lane pushed to level 19 loses, and so does an army without troops, even when the
        // enemy is beaten on the same frame
        GameHost.set("battleWon", false);
        GameHost.set("enemyPower", 5);
        levels[2] = 19;
        // The level and the top position are changed together, 6 pixels past lane 19's y.
        top[2] = (laneY19 + 6) << 16;
        update.invoke(null, 10);
        assertTrue((Boolean) GameHost.get("battleLost"));
        assertTrue(GameHost.queued(72));
        levels[2] = 10;
        GameHost.set("battleLost", false);
        // enemyPower 0 alone set battleWon above; combined with no troops, only battleLost may be
        // set.
        GameHost.set("enemyPower", 0);
        GameHost.army(0);
        update.invoke(null, 10);
        assertTrue((Boolean) GameHost.get("battleLost"));
        assertFalse((Boolean) GameHost.get("battleWon"));
    }
}
