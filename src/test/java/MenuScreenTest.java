/*
 * Drives the running MIDlet through its menus by key presses and checks which screen AudioPlayer
 * shows after each step. toMainMenu starts the MIDlet once for the class and stores the key codes
 * the tests press, and each test then begins on a freshly created main menu. The helpers poll:
 * menu and waitMenu wait for a MenuScreen of a given id, and drainEvents waits for a marker event
 * so that a check cannot run before an earlier command is handled. texts paints a screen into a
 * recording Graphics to find which strings it draws and in which colour.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The menus as the running MIDlet joins them: keys go to the current screen, its commands go
 * through AudioPlayer's event queue to GameController, which shows the next screen. No saved
 * game, sound off.
 */
public class MenuScreenTest {

    /**
     * Key codes of the canvas's game actions, read in toMainMenu; they stay 0 until it has run, so
     * every helper that presses them needs the MIDlet started first.
     */
    static int fire;
    static int up;
    static int down;
    static int left;
    static int right;

    @BeforeClass
    public static void startMidlet() throws Exception {
        toMainMenu();
    }

    /**
     * Starts the MIDlet and answers the first-run prompts (language OK, sound No); key 0 skips
     * the splashes, and does nothing in a menu.
     */
    static void toMainMenu() throws Exception {
        MidletHost.start();
        fire = AudioPlayer.canvas.getKeyCode(Canvas.FIRE);
        up = AudioPlayer.canvas.getKeyCode(Canvas.UP);
        down = AudioPlayer.canvas.getKeyCode(Canvas.DOWN);
        left = AudioPlayer.canvas.getKeyCode(Canvas.LEFT);
        right = AudioPlayer.canvas.getKeyCode(Canvas.RIGHT);
        waitMenu(-1);
        MidletHost.press(MidletHost.LEFT_SOFT);
        waitMenu(3);
        // Down then fire answers the sound prompt, menu 3, with its second item.
        MidletHost.press(down);
        MidletHost.press(fire);
        long end = System.currentTimeMillis() + 20000;
        // Splashes come between the prompts and the main menu: key 0 is pressed only while one is
        // shown, and the loop fails after 20 seconds with the current screen in the message.
        while (!menu(0).holds()) {
            assertTrue("no main menu; screen: " + AudioPlayer.getScreen(), System.currentTimeMillis() < end);
            if (AudioPlayer.getScreen() instanceof ProgressScreen) {
                MidletHost.press(Canvas.KEY_NUM0);
            }
            Thread.sleep(20);
        }
    }

    @Before
    public void showMainMenu() {
        // Every test starts on the first item of a new main menu, whatever screen the previous
        // test left.
        AudioPlayer.setScreen(MenuScreen.create(0));
    }

    static MidletHost.Condition menu(final int id) {
        return new MidletHost.Condition() {
            public boolean holds() {
                BaseScreen s = AudioPlayer.getScreen();
                return s instanceof MenuScreen && ((MenuScreen)s).id == id;
            }
        };
    }

    static MenuScreen waitMenu(int id) throws InterruptedException {
        MidletHost.waitFor("menu " + id, 10000, menu(id));
        return (MenuScreen)AudioPlayer.getScreen();
    }

    /** Moves down n times in the current menu, then presses fire. */
    static void choose(int n) throws InterruptedException {
        for (int i = 0; i < n; i++) {
            MidletHost.press(down);
        }
        MidletHost.press(fire);
    }

    /** The texts a screen draws, each with the colour it is drawn in. */
    static Map<String, Integer> texts(BaseScreen screen) {
        // The LinkedHashMap keeps strings in drawing order, which the help test relies on; a
        // string drawn twice keeps its first place and its last colour.
        final Map<String, Integer> drawn = new LinkedHashMap<String, Integer>();
        final Graphics real = Image.createImage(BaseScreen.screenWidth, BaseScreen.screenHeight).getGraphics();
        screen.paint(new Graphics() {
            public void setColor(int rgb) { real.setColor(rgb); }
            public int getColor() { return real.getColor(); }
            public void setFont(Font f) { real.setFont(f); }
            public Font getFont() { return real.getFont(); }
            public void setClip(int x, int y, int w, int h) { real.setClip(x, y, w, h); }
            public int getClipX() { return real.getClipX(); }
            public int getClipY() { return real.getClipY(); }
            public int getClipWidth() { return real.getClipWidth(); }
            public int getClipHeight() { return real.getClipHeight(); }
            public void fillRect(int x, int y, int w, int h) { real.fillRect(x, y, w, h); }
            public void drawRect(int x, int y, int w, int h) { real.drawRect(x, y, w, h); }
            public void drawImage(Image i, int x, int y, int a) { real.drawImage(i, x, y, a); }
            // Text is recorded, not drawn, with the colour set last, so a greyed item shows up as
            // a different colour value.
            public void drawString(String s, int x, int y, int a) {
                drawn.put(s, real.getColor());
            }
        });
        return drawn;
    }

    /** Waits until GameController has handled everything posted before. */
    static void drainEvents() throws InterruptedException {
        final AtomicBoolean seen = new AtomicBoolean();
        // Command 2 reads the sound item of its menu; 0 leaves the sound off.
        AudioPlayer.postEvent(2, new MenuScreen("marker", -1) {
            public int getItemValue(int index) {
                seen.set(true);
                return 0;
            }
        });
        MidletHost.waitFor("the marker event", 10000, new MidletHost.Condition() {
            public boolean holds() {
                return seen.get();
            }
        });
    }

    @Test
    public void soundItemSwitchesTheSound() throws Exception {
        choose(1);
        final MenuScreen settings = waitMenu(1);
        // Delete saved game is disabled, so the selection starts on Sound.
        assertEquals(1, settings.selectedIndex);
        MidletHost.press(right);
        // The screen check makes sure the settings menu itself is still shown after the switch.
        MidletHost.waitFor("sound on", 10000, new MidletHost.Condition() {
            public boolean holds() {
                return SoundManager.isEnabled() && AudioPlayer.getScreen() == settings;
            }
        });
        assertTrue(texts(settings).containsKey(GfxAssets.getString(33)));
        MidletHost.press(left);
        MidletHost.waitFor("sound off", 10000, new MidletHost.Condition() {
            public boolean holds() {
                return !SoundManager.isEnabled();
            }
        });
    }

    @Test
    public void deleteSavedGameCannotBeChosenWithoutASave() throws Exception {
        choose(1);
        MenuScreen settings = waitMenu(1);
        Map<String, Integer> t = texts(settings);
        // The disabled item's string 12 must be drawn in a different colour from string 11.
        assertNotEquals("greyed", t.get(GfxAssets.getString(12)), t.get(GfxAssets.getString(11)));
        // A save written now would be deleted by command 13.
        AudioPlayer.writeRecord(new byte[] {1}, "game");
        // Two presses up must leave the selection on Sound, index 1, because the disabled item
        // above it is skipped; fire then switches the sound instead of deleting the save.
        MidletHost.press(up);
        MidletHost.press(up);
        assertEquals(1, settings.selectedIndex);
        final boolean before = SoundManager.isEnabled();
        MidletHost.press(fire);
        MidletHost.waitFor("the sound switched", 10000, new MidletHost.Condition() {
            public boolean holds() {
                return SoundManager.isEnabled() != before;
            }
        });
        // Draining the queue makes sure no delete command is still pending when the record is
        // checked; deleting the record afterwards leaves later tests with no save.
        drainEvents();
        assertEquals(1, AudioPlayer.readRecord("game").length);
        AudioPlayer.deleteRecord("game");
    }

    @Test
    public void languageItemOpensTheLanguageMenu() throws Exception {
        choose(1);
        waitMenu(1);
        // Sound, then the Language item GameController appends
        choose(1);
        waitMenu(-1);
        // The right soft key leaves the language menu for the settings menu, id 1.
        MidletHost.press(MidletHost.RIGHT_SOFT);
        waitMenu(1);
    }

    @Test
    public void helpShowsTheWholeHelpText() throws Exception {
        choose(2);
        MenuScreen help = waitMenu(4);
        StringBuilder shown = new StringBuilder();
        // The help lines, joined with single spaces, must rebuild string 16 exactly, so the
        // wrapping may drop nothing but the spaces it breaks at; string 7 is left out of the join.
        for (String line : texts(help).keySet()) {
            if (!line.equals(GfxAssets.getString(7))) {
                shown.append(shown.length() == 0 ? "" : " ").append(line);
            }
        }
        assertEquals(GfxAssets.getString(16), shown.toString());
        MidletHost.press(MidletHost.RIGHT_SOFT);
        waitMenu(0);
    }

    @Test
    public void aboutShowsTheVersionAndOpensTheCredits() throws Exception {
        choose(3);
        MenuScreen about = waitMenu(10);
        assertTrue(texts(about).containsKey(GfxAssets.formatString(20, new String[] {"v1.18"})));
        // the version line cannot be selected: fire goes to Credits (command 11)
        MidletHost.press(fire);
        waitMenu(9);
        MidletHost.press(MidletHost.RIGHT_SOFT);
        waitMenu(10);
    }

    @Test
    public void progressScreenPostsItsEventOnceAfterItsDuration() throws Exception {
        BaseScreen start = AudioPlayer.getScreen();
        ProgressScreen splash = ProgressScreen.createSplash(-1, 0);
        // 11 opens the credits
        splash.nextEvent = 11;
        splash.autoAdvance = true;
        splash.setDuration(1000);
        // One call of 600 against a duration of 1000 posts nothing yet, and drainEvents shows that
        // the screen is unchanged.
        splash.onMenuSelect(600);
        drainEvents();
        assertSame(start, AudioPlayer.getScreen());
        // A second 600 brings the total to 1200, past 1000, so event 11 is posted and the credits,
        // menu 9, open.
        splash.onMenuSelect(600);
        BaseScreen credits = waitMenu(9);
        // A later call and a key press post nothing more: the same credits screen stays, so the
        // event goes out only once.
        splash.onMenuSelect(600);
        splash.onKeyPressed(7);
        drainEvents();
        assertSame(credits, AudioPlayer.getScreen());
    }
}
