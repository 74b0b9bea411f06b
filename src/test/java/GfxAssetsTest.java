import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * GfxAssets reads the shipped files: the strings of the chosen language with their arguments,
 * the images of a group while it is loaded, and the ids of a pack.
 */
public class GfxAssetsTest {

    @BeforeClass
    public static void start() throws Exception {
        // Images need the emulator's device. The start-up loads its groups before it waits at
        // the language prompt, and loads nothing more until the prompt is answered.
        MidletHost.start();
        MidletHost.waitFor("the language prompt", 10000, MenuScreenTest.menu(-1));
        // Half a second lets the start-up settle while it waits at the prompt.
        Thread.sleep(500);
    }

    @Test
    public void stringsFillTheirArgumentsAndComeAndGoWithGroupZero() {
        GfxAssets.setLanguage(0);
        GfxAssets.loadGroup(0);
        assertEquals("English;en", GfxAssets.getLanguages()[0]);
        assertEquals("Version v1.18", GfxAssets.formatString(20, new String[] {"v1.18"}));
        // An id past the string table yields an empty string, not an exception.
        assertEquals("", GfxAssets.getString(5000));
        GfxAssets.unloadGroup(0);
        // Unloading group 0 takes its strings with it. Lookups then give an empty string until the
        // group is loaded again.
        assertEquals("", GfxAssets.getString(0));
        GfxAssets.loadGroup(0);
        assertEquals("OK", GfxAssets.getString(0));
    }

    @Test
    public void imagesAreDrawnAtTheirAnchorWhileTheirGroupIsLoaded() {
        Image screen = Image.createImage(40, 40);
        Graphics g = screen.getGraphics();
        int[] pixel = new int[1];
        // the player (16x24, anchor 8,16) drawn at (20, 20) covers (12, 4) to (27, 27)
        GfxAssets.unloadGroup(8);
        GfxAssets.drawSprite(20, 20, 183, g);
        screen.getRGB(pixel, 0, 1, 12, 4, 1, 1);
        assertEquals(0xFFFFFF, pixel[0] & 0xFFFFFF);
        GfxAssets.loadGroup(8);
        assertEquals(24, GfxAssets.getSpriteSize(183, 3));
        GfxAssets.drawSprite(20, 20, 183, g);
        screen.getRGB(pixel, 0, 1, 12, 4, 1, 1);
        assertEquals(0x2040E0, pixel[0] & 0xFFFFFF);
        // Worked bounds: 20 - 8 = 12 and 20 - 16 = 4, so x 11 lies just left of the sprite and
        // stays white.
        screen.getRGB(pixel, 0, 1, 11, 4, 1, 1);
        assertEquals(0xFFFFFF, pixel[0] & 0xFFFFFF);
        // Pack 1 holds the six consecutive ids 25 to 30.
        assertArrayEquals(new short[] {25, 26, 27, 28, 29, 30}, GfxAssets.getResourceIds(1));
    }
}
