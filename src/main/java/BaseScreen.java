/*
 * Base for screens: stores two soft-key labels and a label mode, and gives subclasses empty paint,
 * key, tick and menu hooks to override.
 */
import javax.microedition.lcdui.Graphics;

public class BaseScreen {

    public static int screenWidth = 176;
    public static int screenHeight = 208;

    public String[] labels = new String[2];
    public int mode = 1;

    /**
     * The label is stored even when this screen is not shown, and is sent to the canvas only if it
     * is AudioPlayer.currentScreen. Nothing is stored while no canvas exists.
     */
    public final void setLabel(String label, int slot) {
        if (AudioPlayer.canvas == null) {
            return;
        }
        labels[slot] = label;
        if (this == AudioPlayer.currentScreen) {
            AudioPlayer.canvas.showLabel(label, slot);
        }
    }

    public final void setMode(int newMode) {
        if (AudioPlayer.canvas == null) {
            return;
        }
        mode = newMode;
        if (this == AudioPlayer.currentScreen) {
            AudioPlayer.canvas.labelMode = newMode;
        }
    }

    public void paint(Graphics g) {
    }

    public void onKeyPressed(int keyCode) {
    }

    public void onKeyReleased(int keyCode) {
    }

    public void onCharTyped(int keyCode, int unused, char charCode) {
    }

    public void tick() {
    }

    public void onMenuSelect(int menuId) {
    }
}
