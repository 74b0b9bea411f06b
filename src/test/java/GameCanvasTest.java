/*
 * Checks how the canvas drives its current screen. Once the first-run language prompt shows, start
 * swaps in a Recorder, which logs the key codes and frame calls the canvas hands it. The tests
 * then check the key mapping, the per-frame update and tick calls, and how soft-key labels are
 * drawn in an image painted offscreen. The key callbacks arrive on a thread other than the test's,
 * so the key lists are read and written under the recorder's lock and the counters are volatile.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

public class GameCanvasTest {

    /** A white screen that records what the canvas hands it. */
    static final class Recorder extends BaseScreen {
        final List<Integer> pressed = new ArrayList<Integer>();
        final List<Integer> released = new ArrayList<Integer>();
        volatile int updates;
        volatile int ticks;
        /**
         * Starting at -1 shows whether any update has arrived yet.
         */
        volatile int maxElapsed = -1;

        public void onKeyPressed(int code) {
            synchronized (this) {
                pressed.add(code);
            }
        }

        public void onKeyReleased(int code) {
            synchronized (this) {
                released.add(code);
            }
        }

        /**
         * Called once per frame with the milliseconds since the last frame, before tick.
         */
        public void onMenuSelect(int elapsedMs) {
            maxElapsed = Math.max(maxElapsed, elapsedMs);
            updates++;
        }

        public void tick() {
            ticks++;
        }

        public void paint(Graphics g) {
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, screenWidth, screenHeight);
        }
    }

    static final Recorder screen = new Recorder();

    @BeforeClass
    public static void start() throws Exception {
        MidletHost.start();
        // Once the first-run prompt is up, nothing else changes the screen until a key is pressed.
        MidletHost.waitFor("the language prompt", 10000, new MidletHost.Condition() {
            public boolean holds() {
                return AudioPlayer.getScreen() instanceof MenuScreen;
            }
        });
        // From here on, every key and frame reaches the recorder and not the prompt.
        AudioPlayer.setScreen(screen);
    }

    @Test
    public void keysBecomeTheCodesTheScreensTest() throws Exception {
        Canvas c = AudioPlayer.canvas;
        int[] keys = {
            Canvas.KEY_NUM0, Canvas.KEY_NUM1, Canvas.KEY_NUM2, Canvas.KEY_NUM3, Canvas.KEY_NUM4,
            Canvas.KEY_NUM5, Canvas.KEY_NUM6, Canvas.KEY_NUM7, Canvas.KEY_NUM8, Canvas.KEY_NUM9,
            MidletHost.LEFT_SOFT, MidletHost.RIGHT_SOFT,
            c.getKeyCode(Canvas.UP), c.getKeyCode(Canvas.DOWN), c.getKeyCode(Canvas.LEFT),
            c.getKeyCode(Canvas.RIGHT), c.getKeyCode(Canvas.FIRE),
            // A key the game does not use (clear on many phones): ignored.
            -8
        };
        for (int i = 0; i < keys.length; i++) {
            MidletHost.press(keys[i]);
        }
        // Digits 0 to 9 map to 10 to 19, the left and right soft keys to 5 and 6, up, down, left
        // and right to 1 to 4, and fire to 7. The unused key -8 never arrives, so 18 presses yield
        // 17 codes.
        List<Integer> expected = Arrays.asList(10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 5, 6, 1, 2, 3, 4, 7);
        MidletHost.waitFor("the key releases", 5000, new MidletHost.Condition() {
            public boolean holds() {
                synchronized (screen) {
                    // Releases are waited for because they follow the presses; the count is 17,
                    // not 18, because -8 is dropped.
                    return screen.released.size() >= 17;
                }
            }
        });
        synchronized (screen) {
            assertEquals(expected, screen.pressed);
            assertEquals(expected, screen.released);
        }
    }

    @Test
    public void eachFrameUpdatesAndTicksTheScreen() throws Exception {
        final int start = screen.ticks;
        MidletHost.waitFor("ten frames", 5000, new MidletHost.Condition() {
            public boolean holds() {
                return screen.ticks >= start + 10;
            }
        });
        // The two counters are read at different moments, so updates may trail ticks by at most
        // one frame.
        assertTrue(screen.updates >= screen.ticks - 1);
        // A value of at least 0 proves that updates arrived, and no frame may report more than 100
        // ms.
        assertTrue(screen.maxElapsed >= 0 && screen.maxElapsed <= 100);
    }

    @Test
    public void softKeyLabelsAreDrawnInTheBottomCorners() throws Exception {
        int w = AudioPlayer.canvas.getWidth();
        int h = AudioPlayer.canvas.getHeight();
        // The "OK" label in slot 0 darkens the bottom-left corner, while null in slot 1 leaves the
        // bottom-right corner as the recorder's white.
        screen.setLabel("OK", 0);
        screen.setLabel(null, 1);
        int[] px = paint();
        assertEquals(0xFFFFFF, px[0] & 0xFFFFFF);
        assertEquals(0x000000, px[(h - 1) * w] & 0xFFFFFF);
        assertEquals(0xFFFFFF, px[(h - 1) * w + w - 1] & 0xFFFFFF);

        // An empty label draws nothing, so the bottom-left corner turns white again, and "Back" in
        // slot 1 darkens the bottom-right corner.
        screen.setLabel("", 0);
        screen.setLabel("Back", 1);
        px = paint();
        assertEquals(0xFFFFFF, px[(h - 1) * w] & 0xFFFFFF);
        assertEquals(0x000000, px[(h - 1) * w + w - 1] & 0xFFFFFF);
    }

    /** The canvas painted into an image; the frame loop has made the recorder its screen by then. */
    private static int[] paint() throws Exception {
        int w = AudioPlayer.canvas.getWidth();
        int h = AudioPlayer.canvas.getHeight();
        // The wait for a fresh tick means the frame loop has run since the labels were set.
        final int start = screen.ticks;
        MidletHost.waitFor("a frame", 5000, new MidletHost.Condition() {
            public boolean holds() {
                return screen.ticks > start;
            }
        });
        Image image = Image.createImage(w, h);
        AudioPlayer.canvas.paint(image.getGraphics());
        int[] px = new int[w * h];
        // The pixels come back row by row, so pixel (x, y) is at y * w + x; on a 176 by 208
        // canvas, the bottom-left pixel is at 207 * 176 = 36432.
        image.getRGB(px, 0, w, 0, 0, w, h);
        return px;
    }
}
