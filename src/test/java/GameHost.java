import java.lang.reflect.Field;
import java.lang.reflect.Method;
import javax.microedition.lcdui.Canvas;

/**
 * Plays the game in the headless host: starts a new game from the main menu, presses and holds
 * keys, dismisses messages, fights lane battles, and reads or sets BattleScene's static state.
 */
final class GameHost {

    private GameHost() {
    }

    static final MidletHost.Condition MESSAGE = new MidletHost.Condition() {
        public boolean holds() {
            return AudioPlayer.getScreen() instanceof MessageScreen;
        }
    };

    static MidletHost.Condition mode(final int mode) {
        return new MidletHost.Condition() {
            public boolean holds() {
                return AudioPlayer.getScreen() instanceof BattleScene && BattleScene.mode2 == mode && !BattleScene.active2;
            }
        };
    }

    /** Waits for a mode of the scene, dismissing the messages shown on the way. */
    static void waitMode(int mode, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!mode(mode).holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for mode " + mode + "; screen: " + AudioPlayer.getScreen() + " mode " + BattleScene.mode2);
            }
            // A message would hold the scene back from the mode, so fire dismisses it while
            // waiting.
            if (AudioPlayer.getScreen() instanceof MessageScreen) {
                MidletHost.press(key(Canvas.FIRE));
            }
            Thread.sleep(20);
        }
    }

    static int key(int gameAction) {
        return AudioPlayer.canvas.getKeyCode(gameAction);
    }

    /** Starts the MIDlet, takes New game and dismisses the opening messages. */
    static void newGame() throws Exception {
        MenuScreenTest.toMainMenu();
        MidletHost.press(key(Canvas.FIRE));
        MidletHost.waitFor("the first message", 20000, MESSAGE);
        waitMode(1, 10000);
    }

    /** Dismisses messages until none has shown for a while. */
    static void dismissMessages() throws Exception {
        // Each dismissal restarts the 400 ms quiet window, so a chain of messages is cleared
        // before returning.
        long quiet = System.currentTimeMillis() + 400;
        while (System.currentTimeMillis() < quiet) {
            if (AudioPlayer.getScreen() instanceof MessageScreen) {
                MidletHost.press(key(Canvas.FIRE));
                quiet = System.currentTimeMillis() + 400;
            }
            Thread.sleep(20);
        }
    }

    static void hold(int keyCode, int ms) throws Exception {
        MidletHost.display().keyPressed(keyCode);
        Thread.sleep(ms);
        MidletHost.display().keyReleased(keyCode);
        // The 60 ms pause after the release gives the frame loop time to see it before the next
        // key.
        Thread.sleep(60);
    }

    /**
     * Plays a lane battle until it ends or time runs out: the cursor goes to the lane an enemy
     * attack comes down, which blocks it.
     */
    static void fight(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            if (AudioPlayer.getScreen() instanceof MessageScreen) {
                MidletHost.press(key(Canvas.FIRE));
            } else if (!mode(2).holds()) {
                return;
            }
            byte[] lanes = (byte[]) get("laneState");
            int cursor = ((Integer) get("activeLane")).intValue();
            for (int lane = 0; lane < 3; lane++) {
                // Each pass moves the cursor one step toward the first lane in state 5; later
                // passes repeat until the cursor is there.
                if (lanes[lane] == 5 && lane != cursor) {
                    MidletHost.press(key(lane < cursor ? Canvas.LEFT : Canvas.RIGHT));
                    break;
                }
            }
            Thread.sleep(20);
        }
    }

    /** Stops the scene's updates (BattleScene.resume freezes it, pause lets it run). */
    static void freeze() throws Exception {
        BattleScene.resume();
        // The 100 ms wait lets a running frame finish before the test changes state.
        Thread.sleep(100);
    }

    /** Puts the player at (x, y) as walking there would. */
    static void moveTo(int x, int y) throws Exception {
        // Map positions are pixels shifted left by 16.
        BattleScene.mapX = x << 16;
        BattleScene.mapY = y << 16;
        call("updateTiles");
        BattleScene.backgroundImage = null;
    }

    static int building(String name) throws Exception {
        for (int i = 0; i < ((short[]) get("buildingX")).length; i++) {
            // Entries with flag bit 1 set are skipped, and the first matching name wins; returns
            // -1 when no entry matches.
            if ((((byte[]) get("buildingFlags"))[i] & 1) == 0 && name(i).equals(name)) {
                return i;
            }
        }
        return -1;
    }

    static String name(int building) throws Exception {
        // Only the first of the entry's names is compared.
        return ((String[]) call("findEntryNames", new Class<?>[] {int.class}, building))[0];
    }

    /** Fills the army: count slots holding item 6, which counts 10 troops each. */
    static void army(int slots) throws Exception {
        byte[] inventory = (byte[]) get("inventorySlots");
        for (int i = 0; i < inventory.length; i++) {
            // Slots past the count are emptied, so the army is exactly slots × 10 troops: army(1)
            // gives 10.
            inventory[i] = (byte) (i < slots ? 6 : 0);
        }
        call("resetSlotCounts");
    }

    static Object get(String field) throws Exception {
        Field f = BattleScene.class.getDeclaredField(field);
        f.setAccessible(true);
        // A null target means only static fields of BattleScene can be read.
        return f.get(null);
    }

    static int getInt(String field) throws Exception {
        return ((Number) get(field)).intValue();
    }

    static void set(String field, Object value) throws Exception {
        Field f = BattleScene.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    static Object call(String method) throws Exception {
        return call(method, new Class<?>[0]);
    }

    static Object call(String method, Class<?>[] types, Object... args) throws Exception {
        // The types must match the declared parameters exactly, since getDeclaredMethod does no
        // widening.
        Method m = BattleScene.class.getDeclaredMethod(method, types);
        m.setAccessible(true);
        return m.invoke(null, args);
    }

    /** True when the record store holds a saved game. */
    static boolean hasSave() {
        try {
            // Any exception, including a missing record, counts as no save.
            AudioPlayer.readRecord("game");
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** True when the message with this id waits to be shown. */
    static boolean queued(int messageId) {
        // Only the first menuDepth entries of menuIds are searched.
        for (int i = 0; i < BattleScene.menuDepth; i++) {
            if (BattleScene.menuIds[i] == messageId) {
                return true;
            }
        }
        return false;
    }
}
