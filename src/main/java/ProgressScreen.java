import javax.microedition.lcdui.Graphics;

/**
 * The loading screen, and the logo and splash screens that post nextEvent once after their
 * duration when autoAdvance is set.
 */
public class ProgressScreen extends BaseScreen {

    public int nextEvent = -1;
    public boolean autoAdvance;
    private int imageId = -1;
    private int color;
    private boolean loading;
    private int duration;
    private int elapsed;
    private boolean posted;

    private ProgressScreen(int imageId, int rgb) {
        this.imageId = imageId;
        color = rgb;
    }

    /**
     * -1 is the loading screen; it needs no strings, only a colour and a moving block.
     */
    public static ProgressScreen create(int id) {
        ProgressScreen s = new ProgressScreen(-1, 0x000000);
        s.loading = true;
        return s;
    }

    public static ProgressScreen createLogo(int imageId, int rgb) {
        return new ProgressScreen(imageId, rgb);
    }

    public static ProgressScreen createSplash(int imageId, int rgb) {
        return new ProgressScreen(imageId, rgb);
    }

    public void setDuration(int ms) {
        duration = ms;
    }

    /**
     * Called every frame with the milliseconds since the last one.
     */
    public void onMenuSelect(int elapsedMs) {
        elapsed += elapsedMs;
        // elapsed keeps growing after duration, so this calls advance on every later frame; only
        // the first call posts.
        if (autoAdvance && elapsed >= duration) {
            advance();
        }
    }

    public void onKeyPressed(int keyCode) {
        // a key skips an auto-advancing splash
        if (autoAdvance) {
            advance();
        }
    }

    private void advance() {
        // posted makes nextEvent go out at most once, even when a key and the duration both
        // trigger advance.
        if (posted) {
            return;
        }
        posted = true;
        // A negative nextEvent, the default -1, posts nothing, but the screen still counts as
        // advanced.
        if (nextEvent >= 0) {
            AudioPlayer.postEvent(nextEvent, this);
        }
    }

    public void paint(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(color);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (imageId >= 0) {
            GfxAssets.drawSprite(screenWidth >> 1, screenHeight >> 1, imageId, g);
        }
        if (loading) {
            // a 48x6 frame with a block moving across it
            int x = (screenWidth - 48) >> 1;
            int y = (screenHeight - 6) >> 1;
            g.setColor(0xFFFFFF);
            g.drawRect(x, y, 47, 5);
            // The offset steps one pixel per 100 ms and wraps at 36, so the 8-wide block stays
            // inside the 48-wide frame. Example: 3700 ms gives 37 % 36 = 1.
            g.fillRect(x + 2 + (elapsed / 100) % 36, y + 2, 8, 2);
        }
    }
}
