import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * BattleScene's own loaders read the shipped map (resource 31) and objects (resource 32), and
 * the data holds what the rest of the class assumes of it.
 */
public class WorldDataTest {

    @BeforeClass
    public static void load() {
        BattleScene.loadMap();
        BattleScene.loadObjects();
    }

    static Object field(String name) throws Exception {
        Field f = BattleScene.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static int call(String name, Class<?>[] types, Object... args) throws Exception {
        Method m = BattleScene.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return (Integer) m.invoke(null, args);
    }

    static int type(int x, int y) throws Exception {
        return call("tileTypeAt", new Class<?>[] {int.class, int.class}, x / BattleScene.cellWidth, y / BattleScene.cellHeight);
    }

    static int speed(int x, int y) throws Exception {
        return call("terrainScoreAt", new Class<?>[] {int.class, int.class, boolean.class}, x / BattleScene.cellWidth, y / BattleScene.cellHeight, true);
    }

    @Test
    public void fixedCoordinatesAreWalkable() throws Exception {
        int[] points = {
            150, 1168, // the start, at the feet
            183, 1062, 151, 812, 209, 711, 186, 475, 146, 282, // hunters
            326, 184, 297, 120, 211, 91, 155, 131, 235, 192, 227, 150 // the thief's route
        };
        for (int i = 0; i < points.length; i += 2) {
            String at = points[i] + "," + points[i + 1];
            assertTrue(at, type(points[i], points[i + 1]) != 0);
            assertTrue(at, speed(points[i], points[i + 1]) > 0);
        }
        short[] route = (short[]) field("patrolRoute");
        for (int i = 2; i < route.length; i += 2) {
            assertTrue(speed(route[i], route[i + 1]) > 0);
        }
        short[] x = (short[]) field("buildingX");
        short[] y = (short[]) field("buildingY");
        for (int i = 0; i < x.length; i++) {
            assertTrue("building " + i, speed(x[i], y[i]) > 0);
        }
    }

    @Test
    public void objectsHoldTheNamesFlagsAndLinksTheCodeUses() throws Exception {
        byte[] flags = (byte[]) field("buildingFlags");
        char[][] names = (char[][]) field("entryNames");
        int named = 0;
        String all = "";
        for (int i = 0; i < flags.length; i++) {
            if ((flags[i] & 1) == 0) {
                String name = new String(names[named++]);
                all += name + " ";
                for (int c = 0; c < name.length(); c++) {
                    assertTrue(name, ((int[]) field("glyphIndex"))[name.charAt(c) - 'A'] >= 0);
                }
            }
        }
        assertEquals(24, named);
        assertTrue(all.startsWith(new String(names[0])) && (flags[0] & 1) == 0);
        for (String name : new String[] {"AKKO", "TYRE", "CAESAREA", "IBELIM"}) {
            assertTrue(name, all.indexOf(name + " ") >= 0);
        }
        // node 19 is the boss the first enemy walks to, and the first capture opens region 0
        assertEquals("AKKO", new String(names[19]));
        assertEquals(16, flags[19] & 0x70);
        int finalCities = 0;
        for (int i = 0; i < flags.length; i++) {
            if ((flags[i] & 8) != 0) {
                finalCities++;
            }
        }
        assertEquals(1, finalCities);
        // node 19 can be reached from node 17 over the neighbour links
        byte[][] links = (byte[][]) field("objectFrames");
        boolean[] seen = new boolean[flags.length];
        int[] queue = new int[flags.length];
        int head = 0;
        int tail = 0;
        queue[tail++] = 17;
        seen[17] = true;
        while (head < tail) {
            int node = queue[head++];
            for (int k = 0; k < links[node].length; k++) {
                int next = links[node][k];
                if (next >= 0 && !seen[next]) {
                    seen[next] = true;
                    queue[tail++] = next;
                }
            }
        }
        assertTrue(seen[19]);
    }

    @Test
    public void specialCellsAreWhereTheTablesExpectThem() throws Exception {
        int pickups = 0;
        int camps = 0;
        for (int i = 0; i < BattleScene.mapData.length; i++) {
            int value = BattleScene.mapData[i] & 0xFF;
            if (value == 60) {
                pickups++;
            } else if (value == 124) {
                camps++;
            }
        }
        assertEquals(9, pickups);
        assertEquals(9, camps);
    }
}
