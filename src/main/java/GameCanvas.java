import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas implements Runnable {

    /**
     * Target frame length: 40 ms is 25 frames per second.
     */
    private static final int FRAME_MS = 40;

    public int labelMode;
    private final String[] labels = new String[2];
    // The screen updated by the last frame; paint draws this one.
    private volatile BaseScreen frameScreen;

    GameCanvas() {
        setFullScreenMode(true);
    }

    /**
     * slot 0 is the left soft key, 1 the right one. null and "" draw nothing.
     */
    void showLabel(String label, int slot) {
        labels[slot] = label;
    }

    /**
     * The frame loop: updates the current screen, then paints it.
     */
    public void run() {
        long last = System.currentTimeMillis();
        while (AudioPlayer.running) {
            long now = System.currentTimeMillis();
            // Caps the step at 100 ms, so a 2000 ms gap after a pause advances the screen by only
            // 100 ms.
            int elapsed = (int)Math.min(now - last, 100L);
            last = now;
            BaseScreen cur = AudioPlayer.getScreen();
            if (cur != null) {
                // BattleScene's per-frame update.
                cur.onMenuSelect(elapsed);
                cur.tick();
            }
            // paint draws the screen just updated, even if setScreen switches screens during the
            // frame.
            frameScreen = cur;
            repaint();
            // Blocks until paint has finished, so the next update never overlaps a paint.
            serviceRepaints();
            // Sleeps only for what is left of the frame: 15 ms of work gives a 25 ms sleep, and 40
            // ms or more gives none.
            long rest = FRAME_MS - (System.currentTimeMillis() - now);
            if (rest > 0) {
                try {
                    Thread.sleep(rest);
                } catch (InterruptedException ignored) {}
            }
        }
    }

    protected void paint(Graphics g) {
        BaseScreen cur = frameScreen;
        if (cur == null) {
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
            return;
        }
        cur.paint(g);
        // The screen may leave a translation or a clip behind.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, getWidth(), getHeight());
        // Labels always use the default font, whatever font the screen left set.
        g.setFont(Font.getDefaultFont());
        drawLabel(g, labels[0], false);
        drawLabel(g, labels[1], true);
    }

    private void drawLabel(Graphics g, String label, boolean right) {
        if (label == null || label.length() == 0) {
            return;
        }
        Font font = g.getFont();
        // 2 px padding left and right, 1 px above and below; the right label is flush with the
        // right edge.
        int w = font.stringWidth(label) + 4;
        int h = font.getHeight() + 2;
        int x = right ? getWidth() - w : 0;
        int y = getHeight() - h;
        g.setColor(0);
        g.fillRect(x, y, w, h);
        g.setColor(0xFFFFFF);
        g.drawString(label, x + 2, y + 1, Graphics.TOP | Graphics.LEFT);
    }

    protected void keyPressed(int keyCode) {
        int code = toCode(keyCode);
        BaseScreen cur = AudioPlayer.getScreen();
        if (code != 0 && cur != null) {
            cur.onKeyPressed(code);
        }
    }

    protected void keyReleased(int keyCode) {
        int code = toCode(keyCode);
        BaseScreen cur = AudioPlayer.getScreen();
        if (code != 0 && cur != null) {
            cur.onKeyReleased(code);
        }
    }

    /**
     * Turns a phone key into the code the screens test, or 0 for a key they do not use.
     */
    private int toCode(int keyCode) {
        // Digits first: getGameAction also maps 2, 4, 5, 6 and 8.
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            // Digits become 10 to 19: KEY_NUM2 gives 12, KEY_NUM5 gives 15 and KEY_NUM8 gives 18,
            // which MenuScreen treats as up, fire and down.
            return keyCode - KEY_NUM0 + 10;
        }
        // The soft keys have no standard code; these are the emulator's default device.
        if (keyCode == -6) {
            return 5;
        }
        if (keyCode == -7) {
            return 6;
        }
        int action;
        try {
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            // getGameAction throws for a code that is not a valid key code; such a key is ignored.
            return 0;
        }
        switch (action) {
            case UP:
                return 1;
            case DOWN:
                return 2;
            case LEFT:
                return 3;
            case RIGHT:
                return 4;
            case FIRE:
                return 7;
        }
        return 0;
    }
}
