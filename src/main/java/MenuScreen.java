/*
 * Shows a list menu: create(id) fills a MenuScreen with Item rows, lets the controller adjust them
 * and then settles the selection. Key codes from GameCanvas.toCode reach onKeyPressed; move
 * scrolls or changes the selection, while activate and softKey resolve to run, which posts a
 * command to AudioPlayer's event queue, opens a freshly created menu, or both. Rows are stacked by
 * rowHeight between areaTop and areaBottom and shifted up by scrollY, and paint clips to that
 * band. fixSelection runs after each change that can leave selectedIndex on a row that cannot be
 * chosen.
 */
import java.util.Vector;
import javax.microedition.lcdui.Graphics;

/**
 * A list menu: title, items, two soft-key commands and a status line. create(id) builds the
 * game's menus, then GameController.buildMenu adjusts them.
 */
public class MenuScreen extends BaseScreen {

    private static final int BG_COLOR = 0x000000;
    private static final int TITLE_COLOR = 0xFFCC00;
    private static final int TEXT_COLOR = 0xFFFFFF;
    private static final int DISABLED_COLOR = 0x808080;
    private static final int SELECTED_COLOR = 0x3050A0;
    // space above and below each item
    private static final int PAD = 2;

    /**
     * Set before menus are created; while null, create skips buildMenu and paint draws no scene.
     */
    private static GameController controller;
    // up and down arrows, drawn when the list scrolls
    public static int backgroundImageId = -1;
    public static int cursorImageId = -1;

    public final int id;
    public int itemWidth;
    /**
     * -1 when no row can be chosen.
     */
    public int selectedIndex = -1;

    private InfoPopup title;
    private InfoPopup status;
    private Vector items = new Vector();
    // per soft key: command and menu to open; both -1 = activate the selected item
    private int[] softCmd = { -1, -1 };
    private int[] softMenu = { -1, -1 };
    /**
     * Marks slots given a command; softKey ignores other slots, while a set slot with both values
     * -1 activates the selected row.
     */
    private boolean[] softSet = new boolean[2];
    /**
     * Pixels of the list hidden above areaTop; 0 shows the first row at the top.
     */
    private int scrollY;

    private static class Item {
        InfoPopup popup;
        int cmd;
        int menuId;
        // -1 = no on/off value, else 0 off / 1 on
        int value = -1;
        boolean enabled = true;
        // false for text blocks such as the help paragraph
        boolean selectable;
    }

    public static void setController(GameController c) {
        controller = c;
    }

    public MenuScreen(String title, int id) {
        this.id = id;
        // Leaves 8 px at each side; BaseScreen.screenWidth must be set before the first menu,
        // which AudioPlayer.startApp does.
        itemWidth = screenWidth - 16;
        if (title != null) {
            this.title = new InfoPopup(title, itemWidth, 3);
        }
    }

    /**
     * Builds menu id, then lets GameController remove, add or enable its items.
     */
    public static MenuScreen create(int id) {
        MenuScreen m;
        switch (id) {
            case 0:
                m = new MenuScreen(GfxAssets.getString(1), id);
                // add takes the string id, the command to post and the menu to open, -1 meaning
                // none.
                m.add(4, 12, -1);
                m.add(5, 14, -1);
                m.add(6, -1, 1);
                m.add(7, 27, -1);
                m.add(8, -1, 10);
                m.add(10, 9, -1);
                // With command and menu both -1, the left soft key activates the selected row.
                m.addCommand(0, GfxAssets.getString(0), -1, -1);
                break;
            case 1:
                m = new MenuScreen(GfxAssets.getString(6), id);
                m.add(11, 13, -1);
                m.add(12, 2, -1);
                // Makes row 1 an on/off row, starting off.
                m.setItemValue(1, 0);
                m.addCommand(0, GfxAssets.getString(0), -1, -1);
                // The right soft key opens menu 0.
                m.addCommand(1, GfxAssets.getString(2), -1, 0);
                break;
            case 3:
                m = new MenuScreen(GfxAssets.getString(13), id);
                m.add(14, 6, -1);
                m.add(15, 7, -1);
                m.addCommand(0, GfxAssets.getString(0), -1, -1);
                break;
            case 4:
                m = new MenuScreen(GfxAssets.getString(7), id);
                m.addText(GfxAssets.getString(16));
                // No left soft key is set here, so fire with only a text row does nothing.
                m.addCommand(1, GfxAssets.getString(2), -1, 0);
                break;
            case 5:
                m = new MenuScreen(null, id);
                m.addText(GfxAssets.getString(17));
                m.add(4, 12, -1);
                m.addCommand(0, GfxAssets.getString(0), -1, -1);
                break;
            case 6:
                m = new MenuScreen(null, id);
                m.addText(GfxAssets.getString(18));
                // The text row cannot be chosen, so fire falls through to this key and opens menu
                // 0.
                m.addCommand(0, GfxAssets.getString(0), -1, 0);
                break;
            case 7:
                m = new MenuScreen(null, id);
                m.addText(GfxAssets.getString(19));
                m.add(21, 12, -1);
                m.add(1, -1, 0);
                m.addCommand(0, GfxAssets.getString(0), -1, -1);
                break;
            case 9:
                // the credits scene is drawn by GameController.paintScene
                m = new MenuScreen(null, id);
                m.addCommand(1, GfxAssets.getString(2), -1, 10);
                break;
            case 10:
                m = new MenuScreen(GfxAssets.getString(8), id);
                // replaced by the version text in buildMenu
                m.addText("");
                m.add(31, 11, -1);
                m.addCommand(1, GfxAssets.getString(2), -1, 0);
                break;
            default:
                // 2 and 8 are unused
                m = new MenuScreen(null, id);
                m.addCommand(1, GfxAssets.getString(2), -1, 0);
                break;
        }
        if (controller != null) {
            controller.buildMenu(m, id);
        }
        // Run after buildMenu, since it may have removed or disabled the first choosable row.
        m.fixSelection();
        return m;
    }

    private void add(int strId, int cmd, int menuId) {
        // Rows from add are centred and choosable; rows from addText are left-aligned paragraphs
        // that cannot be chosen.
        addItem(new InfoPopup(GfxAssets.getString(strId), itemWidth, 3), cmd, menuId, true);
    }

    private void addText(String text) {
        addItem(new InfoPopup(text, itemWidth, 2), -1, -1, false);
    }

    private void addItem(InfoPopup popup, int cmd, int menuId, boolean selectable) {
        Item it = new Item();
        it.popup = popup;
        it.cmd = cmd;
        it.menuId = menuId;
        it.selectable = selectable;
        items.addElement(it);
    }

    private Item item(int i) {
        return (Item) items.elementAt(i);
    }

    /**
     * Pressing soft key slot posts cmd if cmd >= 0 and opens menu menuId if menuId >= 0.
     */
    public void addCommand(int slot, String label, int cmd, int menuId) {
        softSet[slot] = true;
        softCmd[slot] = cmd;
        softMenu[slot] = menuId;
        setLabel(label, slot);
    }

    /**
     * cmd is posted when the item is activated; -1 = the left soft key's command.
     */
    public void addItem(InfoPopup item, int cmd) {
        // Rows added by the controller open no menu.
        addItem(item, cmd, -1, true);
        fixSelection();
    }

    public void select(int index) {
        selectedIndex = index;
        fixSelection();
        // Scrolls the chosen row into view unless nothing could be chosen.
        if (selectedIndex >= 0) {
            showItem(selectedIndex);
        }
    }

    public void removeItem(int index) {
        items.removeElementAt(index);
        // Keeps the same row selected when an earlier one goes; removing the selected row leaves
        // the index on the next row, or fixSelection moves it.
        if (selectedIndex > index) {
            selectedIndex--;
        }
        fixSelection();
    }

    public void setItem(int index, InfoPopup item) {
        // The new popup's height is used from the next layout, and the selection is not changed.
        item(index).popup = item;
    }

    public void setItemEnabled(int index, boolean enabled) {
        item(index).enabled = enabled;
        fixSelection();
    }

    public void setItemValue(int index, int value) {
        // Any row can become an on/off row; -1 turns the toggle off again.
        item(index).value = value;
    }

    public int getItemValue(int index) {
        return item(index).value;
    }

    /**
     * ("", -1) = no status line.
     */
    public void setStatus(String text, int iconId) {
        // An empty text with an icon still makes a status line, holding only the icon.
        if ((text == null || text.length() == 0) && iconId < 0) {
            status = null;
        } else {
            status = new InfoPopup(text, itemWidth, 3, iconId);
        }
    }

    private boolean selectable(int i) {
        Item it = item(i);
        return it.selectable && it.enabled;
    }

    /**
     * Keeps the selection on a selectable item: the first one if it is not; -1 if there is none.
     */
    private void fixSelection() {
        if (selectedIndex >= 0 && selectedIndex < items.size() && selectable(selectedIndex)) {
            return;
        }
        for (int i = 0; i < items.size(); i++) {
            if (selectable(i)) {
                selectedIndex = i;
                return;
            }
        }
        selectedIndex = -1;
    }

    private int areaTop() {
        int y = 2;
        // paintScene draws the title image at the top for these ids
        if (id != 5 && id != 6 && id != 9) {
            // The height of image 300 is capped at a quarter of the screen: with a 320 px screen
            // and a 100 px image it adds 80, so the list starts at 82 plus the title.
            y += Math.min(GfxAssets.getSpriteSize(300, 3), screenHeight >> 2);
        }
        if (title != null) {
            y += title.height + 4;
        }
        return y;
    }

    private int areaBottom() {
        // room for the soft key labels
        int y = screenHeight - InfoPopup.font.getHeight() - 4;
        if (status != null) {
            y -= status.height + 2;
        }
        return y;
    }

    private int rowHeight(int i) {
        Item it = item(i);
        int h = it.popup.height;
        // On/off rows are at least one text line tall, so the "On"/"Off" text fits.
        if (it.value >= 0) {
            h = Math.max(h, InfoPopup.font.getHeight());
        }
        return h + 2 * PAD;
    }

    private int itemTop(int index) {
        // Offset from the top of the list before scrolling, summed over the earlier rows.
        int y = 0;
        for (int i = 0; i < index; i++) {
            y += rowHeight(i);
        }
        return y;
    }

    private void showItem(int i) {
        int top = itemTop(i);
        int h = areaBottom() - areaTop();
        // A row above the view is aligned to its top; one below is scrolled up until its bottom
        // fits, but min keeps the top visible if the row is taller than the view. With a 100 px
        // view, a 40 px row at 150 gives 90; a 130 px row at 150 gives 150.
        if (top < scrollY) {
            scrollY = top;
        } else if (top + rowHeight(i) > scrollY + h) {
            scrollY = Math.min(top, top + rowHeight(i) - h);
        }
    }

    /**
     * Selects the next selectable item in direction dir once it is in view; until then scrolls
     * by a line, so long text can be read.
     */
    private void move(int dir) {
        int h = areaBottom() - areaTop();
        int total = itemTop(items.size());
        int n = selectedIndex;
        // Skips rows that cannot be chosen; n ends at -1 or items.size() if there is none.
        do {
            n += dir;
        } while (n >= 0 && n < items.size() && !selectable(n));
        boolean found = n >= 0 && n < items.size();
        // Going down, the row's top must be above the bottom of the view; going up, its bottom
        // must be below the top of the view.
        boolean inView = found && ((dir > 0) ? itemTop(n) < scrollY + h : itemTop(n) + rowHeight(n) > scrollY);
        int line = InfoPopup.font.getHeight();
        if (found && inView) {
            selectedIndex = n;
            showItem(n);
        } else if (dir > 0 && scrollY + h < total) {
            scrollY = Math.min(scrollY + line, total - h);
        } else if (dir < 0 && scrollY > 0) {
            scrollY = Math.max(scrollY - line, 0);
        } else if (found) {
            selectedIndex = n;
            showItem(n);
        }
    }

    private void run(int cmd, int menuId) {
        if (cmd >= 0) {
            // The command runs later on the event thread, with this menu as the source, so the
            // menu opened below may already be shown when it runs.
            AudioPlayer.postEvent(cmd, this);
        }
        if (menuId >= 0) {
            // Each call builds a new menu, so row values and scrolling start from create and
            // buildMenu again.
            AudioPlayer.setScreen(create(menuId));
        }
    }

    /**
     * An on/off item is toggled, then its command posted. An item without command or menu
     * uses the left soft key's command (the language list posts 4).
     */
    private void activate() {
        Item it = (selectedIndex < 0) ? null : item(selectedIndex);
        if (it != null && it.value >= 0) {
            // Toggled before the command is posted, so the controller reads the new value: 0
            // becomes 1.
            it.value = 1 - it.value;
        }
        // With nothing to choose (a text such as the victory one) fire acts as the left soft key.
        if (it == null || it.cmd < 0 && it.menuId < 0) {
            // A left key with nothing to run is skipped, so fire then does nothing.
            if (softSet[0] && (softCmd[0] >= 0 || softMenu[0] >= 0)) {
                run(softCmd[0], softMenu[0]);
            }
            return;
        }
        run(it.cmd, it.menuId);
    }

    private void softKey(int slot) {
        if (!softSet[slot]) {
            return;
        }
        // Both -1 means the key activates the selected row.
        if (softCmd[slot] < 0 && softMenu[slot] < 0) {
            activate();
        } else {
            run(softCmd[slot], softMenu[slot]);
        }
    }

    public void onKeyPressed(int keyCode) {
        // Codes from GameCanvas.toCode: 1 to 4 are the directions, 5 and 6 the soft keys, 7 fire,
        // and digit keys give 10 plus the digit, so 12, 18 and 15 are keys 2, 8 and 5.
        switch (keyCode) {
            case 1:
            case 12:
                move(-1);
                return;
            case 2:
            case 18:
                move(1);
                return;
            case 3:
            case 4:
                // Left and right only toggle on/off rows.
                if (selectedIndex >= 0 && item(selectedIndex).value >= 0) {
                    activate();
                }
                return;
            case 7:
            case 15:
                activate();
                return;
            case 5:
                softKey(0);
                return;
            case 6:
                softKey(1);
                return;
        }
    }

    public void paint(Graphics g) {
        int w = screenWidth;
        g.setClip(0, 0, w, screenHeight);
        g.setColor(BG_COLOR);
        g.fillRect(0, 0, w, screenHeight);
        if (controller != null) {
            // The scene is drawn over the background and under the title and the rows.
            controller.paintScene(g, id);
        }
        int top = areaTop();
        int bottom = areaBottom();
        if (title != null) {
            g.setColor(TITLE_COLOR);
            // Placed in the space areaTop reserves for the title, 4 px above the list.
            title.draw(g, (w - title.width) >> 1, top - title.height - 4);
        }
        // Left edge of the item column: 8 px in, since itemWidth is screenWidth - 16.
        int x0 = (w - itemWidth) >> 1;
        g.setClip(0, top, w, bottom - top);
        int y = top - scrollY;
        for (int i = 0; i < items.size(); i++) {
            Item it = item(i);
            int h = rowHeight(i);
            // Rows wholly outside the band are skipped; partly visible ones are drawn and clipped.
            if (y + h > top && y < bottom) {
                if (i == selectedIndex) {
                    g.setColor(SELECTED_COLOR);
                    // The highlight reaches 2 px past the column on each side.
                    g.fillRect(x0 - 2, y, itemWidth + 4, h);
                }
                g.setColor(it.enabled ? TEXT_COLOR : DISABLED_COLOR);
                if (it.value >= 0) {
                    // label at the left, "On"/"Off" at the right
                    it.popup.draw(g, x0, y + PAD);
                    g.setFont(InfoPopup.font);
                    // String 33 when on and 32 when off, right-aligned at the column's right edge.
                    g.drawString(GfxAssets.getString((it.value == 1) ? 33 : 32), x0 + itemWidth, y + PAD, Graphics.TOP | Graphics.RIGHT);
                } else if (it.selectable) {
                    // Choosable rows are centred by their own width; text rows keep the column's
                    // left edge.
                    it.popup.draw(g, (w - it.popup.width) >> 1, y + PAD);
                } else {
                    it.popup.draw(g, x0, y + PAD);
                }
            }
            y += h;
        }
        // The full-screen clip lets the arrows and the status line be drawn outside the list.
        g.setClip(0, 0, w, screenHeight);
        // the arrows sit just outside the list
        if (scrollY > 0) {
            GfxAssets.drawSprite(w >> 1, top - 2, backgroundImageId, g);
        }
        // More rows lie below the view.
        if (scrollY + bottom - top < itemTop(items.size())) {
            GfxAssets.drawSprite(w >> 1, bottom + 2, cursorImageId, g);
        }
        if (status != null) {
            g.setColor(TEXT_COLOR);
            // Uses the space areaBottom leaves below the list.
            status.draw(g, (w - status.width) >> 1, bottom + 2);
        }
    }
}
