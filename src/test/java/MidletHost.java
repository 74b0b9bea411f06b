import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game's MIDlet in the emulator's headless host, inside the test's JVM, and presses its keys.
 * The MIDlet's state is static, so one start per JVM (surefire forks one per test class).
 */
final class MidletHost {

    /** Key codes of the emulator's default device. */
    static final int LEFT_SOFT = -6;
    /**
     * These values are the emulator default device's codes, not codes from the canvas.
     */
    static final int RIGHT_SOFT = -7;

    interface Condition {
        boolean holds();
    }

    private MidletHost() {
    }

    /**
     * Starts AudioPlayer on a 176x208 screen with in-memory record stores and waits for its canvas.
     */
    static void start() throws InterruptedException {
        // The system class loader makes the MIDlet's classes the ones this test sees.
        Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "176", "208", "--rms", "memory", "--quiet", "AudioPlayer"});
        waitFor("the canvas", 10000, new Condition() {
            public boolean holds() {
                // Keys go to the display's current screen, so the canvas must be both created and
                // shown before any press.
                return AudioPlayer.canvas != null && MidletHost.display().getCurrent() == AudioPlayer.canvas;
            }
        });
    }

    static void pause() {
        MIDletBridge.getMIDletAccess().pauseApp();
    }

    static void resume() throws Exception {
        MIDletBridge.getMIDletAccess().startApp();
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Presses and releases a key through the emulator's display, as its keypad does. */
    static void press(int keyCode) throws InterruptedException {
        display().keyPressed(keyCode);
        // The 50 ms gaps give the MIDlet's threads time to handle the press and then the release.
        Thread.sleep(50);
        display().keyReleased(keyCode);
        Thread.sleep(50);
    }

    static void waitFor(String what, long timeoutMs, Condition condition) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.holds()) {
            // The condition is checked before the deadline, so one that holds just at the timeout
            // still passes.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + "; screen: " + AudioPlayer.getScreen());
            }
            // Polls every 20 ms.
            Thread.sleep(20);
        }
    }
}
