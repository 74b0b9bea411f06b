/*
 * Paints the screen it covers, then a centred white box with a black border, and stacks the popups
 * inside it, each centred across. The box is 8 pixels narrower than the screen on each side.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A message box over another screen. Dismissing it pops BattleScene's message and returns to
 * that screen.
 */
public class MessageScreen extends BaseScreen {

    private InfoPopup[] items;
    private int contentH;
    private BaseScreen back;

    public MessageScreen(InfoPopup[] items, int contentH, BaseScreen back, String label) {
        this.items = items;
        this.contentH = contentH;
        this.back = back;
        setLabel(label, 1);
    }

    public void onKeyPressed(int keyCode) {
        // In the codes GameCanvasTest expects, these are fire, the 5 key and the two soft keys;
        // any other key leaves the box open.
        if (keyCode != 7 && keyCode != 15 && keyCode != 5 && keyCode != 6) {
            return;
        }
        BattleScene.popMenu();
        AudioPlayer.setScreen(back);
    }

    public void paint(Graphics g) {
        back.paint(g);
        g.setClip(0, 0, screenWidth, screenHeight);
        int w = screenWidth - 16;
        // The box grows with the content but never past the screen: with contentH 100 and
        // screenHeight 80, h is 80 and y is 0.
        int h = Math.min(contentH + 8, screenHeight);
        int x = 8;
        int y = (screenHeight - h) >> 1;
        g.setColor(0xFFFFFF);
        g.fillRect(x, y, w, h);
        g.setColor(0x000000);
        g.drawRect(x, y, w - 1, h - 1);
        // The clip cuts off popups that run past the box's lower edge.
        g.setClip(x, y, w, h);
        int ty = y + 4;
        for (int i = 0; i < items.length; i++) {
            items[i].draw(g, x + ((w - items[i].width) >> 1), ty);
            ty += items[i].height;
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }
}
