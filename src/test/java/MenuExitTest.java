import org.junit.Test;

/**
 * Exit, the last main-menu entry, posts command 9, which quits the MIDlet.
 */
public class MenuExitTest {

    @Test
    public void exitQuits() throws Exception {
        MenuScreenTest.toMainMenu();
        // New game, Settings, Help, About, Exit
        MenuScreenTest.choose(4);
        MidletHost.waitFor("the MIDlet to end", 10000, new MidletHost.Condition() {
            public boolean holds() {
                // Command 9 is handled asynchronously, so the test polls until running has turned
                // false.
                return !AudioPlayer.running;
            }
        });
    }
}
