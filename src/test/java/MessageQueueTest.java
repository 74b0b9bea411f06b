import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;
import org.junit.Test;

/**
 * The game's messages wait in BattleScene's queue and are shown first in, first out: showTopMenu
 * shows the lowest slot in use and a dismissal (popMenu) removes it.
 */
public class MessageQueueTest {

    static void push(int id) throws Exception {
        // pushMenu is private, hence reflection. The three -1s and the one-string array are the
        // other arguments.
        Method m = BattleScene.class.getDeclaredMethod("pushMenu", int.class, int.class, int.class, int.class, String[].class);
        m.setAccessible(true);
        m.invoke(null, id, -1, -1, -1, new String[] {"x"});
    }

    static int shown() {
        int i = 0;
        // -1 marks a free slot. If every slot is free, this runs past the end of the array and
        // throws.
        while (BattleScene.menuIds[i] < 0) {
            i++;
        }
        return BattleScene.menuIds[i];
    }

    @Test
    public void messagesPushedAfterADismissalKeepTheirTurn() throws Exception {
        // Every slot is cleared so only this test's pushes are in the queue.
        for (int i = 0; i < BattleScene.menuIds.length; i++) {
            BattleScene.menuIds[i] = -1;
        }
        BattleScene.menuDepth = 0;
        push(38);
        push(34);
        assertEquals(38, shown());
        BattleScene.popMenu();
        // Pushed after a pop, 77 must queue behind 34 rather than take the freed lower slot ahead
        // of it.
        push(77);
        assertEquals(34, shown());
        BattleScene.popMenu();
        assertEquals(77, shown());
        BattleScene.popMenu();
        assertEquals(0, BattleScene.menuDepth);
    }
}
