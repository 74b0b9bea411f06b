import java.lang.reflect.Field;
import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/**
 * The prompts answered before the start-up thread reaches stage 4, as on a slow phone: the
 * splash screens still follow and end at the main menu.
 */
public class StartupEarlyAnswerTest {

    @Test
    public void soundAnsweredBeforeStageFourStillReachesTheMainMenu() throws Exception {
        Field field = GameController.class.getDeclaredField("stateLock");
        field.setAccessible(true);
        // Holding the lock keeps the start-up thread short of stage 4; meanwhile this thread
        // answers the prompts as the event thread would.
        synchronized (field.get(null)) {
            MidletHost.start();
            GameController controller = new GameController();
            controller.onCommand(4, MenuScreenTest.waitMenu(-1));
            controller.onCommand(7, MenuScreenTest.waitMenu(3));
        }
        long end = System.currentTimeMillis() + 20000;
        while (!MenuScreenTest.menu(0).holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no main menu; screen: " + AudioPlayer.getScreen());
            }
            if (AudioPlayer.getScreen() instanceof ProgressScreen) {
                MidletHost.press(Canvas.KEY_NUM0);
            }
            Thread.sleep(20);
        }
    }
}
