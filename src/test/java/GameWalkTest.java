import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import javax.microedition.lcdui.Canvas;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A new game on the map: the arrow and digit keys walk the player, the camera follows, the
 * enemies and animals move by themselves; and the path finding they rest on goes around walls.
 */
public class GameWalkTest {

    /**
     * The game's state is static and the MIDlet starts once per JVM, so every test in this class
     * walks on the same game.
     */
    @BeforeClass
    public static void start() throws Exception {
        GameHost.newGame();
    }

    /** The camera is centred on the player, who starts away from the map edges. */
    private static void assertCameraOnPlayer() {
        // mapX and mapY hold pixels shifted left by 16. The shift right drops the fraction, so
        // 1160 << 16 reads back as 1160.
        assertEquals(BattleScene.mapX >> 16, BattleScene.viewCenterX);
        assertEquals(BattleScene.mapY >> 16, BattleScene.viewCenterY);
    }

    @Test
    public void keysWalkThePlayerAndTheCameraFollows() throws Exception {
        int x = BattleScene.mapX;
        int y = BattleScene.mapY;
        GameHost.hold(GameHost.key(Canvas.UP), 400);
        // Up lowers only y. Keeping x unchanged shows a straight key adds no sideways drift.
        assertTrue(BattleScene.mapY < y);
        assertEquals(x, BattleScene.mapX);
        assertCameraOnPlayer();

        // 1 is up-left: both coordinates go down
        y = BattleScene.mapY;
        // The digit key is passed as a raw key code, unlike the arrow, which goes through
        // GameHost.key.
        GameHost.hold(Canvas.KEY_NUM1, 400);
        assertTrue(BattleScene.mapX < x);
        assertTrue(BattleScene.mapY < y);
        assertCameraOnPlayer();

        // with no key held, the enemy walking to AKKO (unit 0) and the animals still move
        int[] ex = (int[]) GameHost.get("entityPixelX");
        int[] ey = (int[]) GameHost.get("entityPixelY");
        short[] animals = (short[]) GameHost.get("unitX");
        int enemyX = ex[0];
        int enemyY = ey[0];
        // This is a snapshot. The animals array itself is read again after the sleep and compared
        // with it.
        short[] animalsBefore = animals.clone();
        // No key is held for these 600 ms, so any change comes from the game's own movement.
        Thread.sleep(600);
        assertTrue(ex[0] != enemyX);
        assertTrue(ey[0] != enemyY);
        assertFalse(Arrays.equals(animalsBefore, animals));
    }

    @Test
    public void aDiagonalKeyStillMovesOnTheSlowestGround() throws Exception {
        // ground of speed level 2 scores 1, which the diagonal slow-down alone would cut to 0
        int cell = (((BattleScene.mapY >> 16) + 8) / BattleScene.cellHeight) * BattleScene.mapWidth + (BattleScene.mapX >> 16) / BattleScene.cellWidth;
        int ground = BattleScene.mapData[cell] & 0xFF;
        byte level = BattleScene.bitTableA[ground];
        // This is shared static state, so the finally block puts the old level back for the other
        // tests.
        BattleScene.bitTableA[ground] = 2;
        try {
            int x = BattleScene.mapX;
            int y = BattleScene.mapY;
            // 3 is up-right: x grows and y goes down. Both must change even on the slowest ground.
            GameHost.hold(Canvas.KEY_NUM3, 400);
            assertTrue(BattleScene.mapX > x);
            assertTrue(BattleScene.mapY < y);
        } finally {
            BattleScene.bitTableA[ground] = level;
        }
    }

    @Test
    public void pathFindingGoesAroundTheFence() throws Exception {
        // the frame thread uses the same arrays
        GameHost.freeze();
        try {
            // Cells are packed as column << 16 | row. The fence is column 8, rows 44 and 45,
            // between the start in column 7 and the goal in column 9.
            int[] fence = {8 << 16 | 44, 8 << 16 | 45};
            int cell = BattleScene.cellWidth;
            assertTrue(BattleScene.findPath(7 * cell + 16, 44 * cell + 16, 9 * cell + 16, 44 * cell + 16));

            // walk the closed list from the goal back to the start: no fence cell on the way
            int[] nodes = (int[]) GameHost.get("closedNodes");
            int[] parents = (int[]) GameHost.get("closedParents");
            int count = GameHost.getInt("closedCount");
            int node = 9 << 16 | 44;
            for (int steps = 0; node != (7 << 16 | 44); steps++) {
                // On a sound chain each closed node is visited at most once. More steps than
                // closedCount means the parents loop.
                assertTrue("path too long", steps < count);
                int i = 0;
                while (i < count && nodes[i] != node) {
                    i++;
                }
                assertTrue("chain broken at " + Integer.toHexString(node), i < count);
                node = parents[i];
                // Each parent on the way back must avoid both fence cells.
                assertTrue(node != fence[0] && node != fence[1]);
            }

            // a goal inside the fence is never reached
            assertFalse(BattleScene.findPath(7 * cell + 16, 44 * cell + 16, 8 * cell + 16, 44 * cell + 16));
        } finally {
            BattleScene.pause();
        }
    }
}
