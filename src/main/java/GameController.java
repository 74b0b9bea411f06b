/*
 * Runs the application's lifecycle: startup loading, menus and the switch into the battle scene,
 * driven by numeric lifecycle events and command codes posted through AudioPlayer. Startup runs
 * inside onLifecycleEvent(1) and blocks, while onCommand handles the language, sound and splash
 * steps. The two sides meet on stateLock: loadStage records how far the loader has got and
 * loadState how far the user-facing steps have got, and each side waits for or notifies the other.
 * screenState records whether a menu (2) or the game (3) is showing, and that decides how pause
 * (event 2) and resume (event 3) save and restore screens. buildMenu and paintScene set up and
 * draw menu screens by id, including the animated scrolling screen 9.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class GameController
 {

    /**
     * Builds the language picker. curIdx -1 means no language is stored yet: the title and OK use
     * fixed English text, no second command is added, and the entry whose locale part starts with
     * the device locale prefix is preselected. Otherwise localized strings are used, a second
     * command is added and entry curIdx is selected.
     */
    private MenuScreen buildLanguageMenu(int curIdx) {
        int i;
        MenuScreen menu = new MenuScreen((curIdx == -1) ? "Language" : GfxAssets.getString(9), -1);
        menu.addCommand(0, (curIdx == -1) ? "OK" : GfxAssets.getString(0), 4, -1);
        if (curIdx >= 0) {
            menu.addCommand(1, GfxAssets.getString(2), 1, 1);
            menu.setStatus("", -1);
        }
        String[] langs = GfxAssets.getLanguages();
        String curLoc = System.getProperty("microedition.locale");
        if (curLoc != null) {
            // Only the two-letter prefix is kept, so "en-US" becomes "en".
            curLoc = curLoc.substring(0, 2);
        }
        for (i = 0; i < langs.length; i++) {
            // each entry is "name;locale"
            int s = langs[i].indexOf(';');
            // An entry without ';' has no locale part; the whole string becomes the name, and such
            // an entry can be preselected only by index.
            if (s == -1) {
                s = langs[i].length();
            }
            menu.addItem(new InfoPopup(langs[i].substring(0, s), menu.itemWidth, 3), -1);
            // Setting curIdx to i after an automatic match stops any later entry from matching,
            // because curIdx is no longer -1. With locale "en" and entries "English;en" and
            // "English UK;en_GB", only the first is selected.
            if (i == curIdx || (s < langs[i].length() && curIdx == -1 && curLoc != null && langs[i].substring(s + 1).startsWith(curLoc))) {
                menu.select(i);
                curIdx = i;
            }
        }
        return menu;
    }

    /**
     * Language index read from the "lang" record; -1 when none could be read, which sends startup
     * to the language picker.
     */
    private static int languageIndex = -1;
    /**
     * Progress of the startup thread: 4 once pack 0 is open, 5 once sound data is handled and it
     * is waiting for the splashes to end.
     */
    private static int loadStage = 1;
    /**
     * Progress of the user-facing startup steps: 4 after the language step, 5 after the sound
     * choice, 6 while splashes show and 7 when they are done. The startup thread's waits on
     * stateLock test this value.
     */
    private static int loadState = 1;
    private static Object stateLock = new Object();
    /**
     * Index of the splash shown by command 8. Each call increments it first, so starting at -1
     * shows phase 0 and starting at 0 shows phase 1.
     */
    private static int loadPhase = -1;
    /**
     * Set when a pause arrives while screenState is 1. The resume then stops early, and the
     * interrupted flow checks the flag itself, as startLevel does.
     */
    private boolean resumePending = false;
    /**
     * False between pause (event 2) and resume (event 3). showScreen and startLevel post sound
     * events only while it is true.
     */
    private boolean active = true;
    /**
     * Sound trigger held back while paused; resume plays it at level 100. -1 means none is held.
     */
    private int pendingCommand = -1;
    /**
     * Menu screen captured at pause so that showScreen can put it back.
     */
    private BaseScreen savedScreen = null;
    /**
     * 1 while loading or switching, 2 while a menu is shown, 3 while the battle scene is shown.
     */
    public int screenState = 1;
    public boolean hasSavedGame = false;
    private static BattleScene gameMenu = null;
    private boolean resourcesLoaded = false;
    /**
     * True until startLevel has restarted gameMenu; while it is true, an existing save is not
     * resumed.
     */
    private static boolean freshStart = true;
    /**
     * Set by command 18. The next command 12 or 14 then posts 10 instead of starting a level.
     */
    private static boolean restartRequested = false;
    private static boolean animating = false;
    private static InfoPopup[] menuItems;
    private static int scrollY;
    private static int scrollMin;
    private static int cloudX;
    /**
     * X position past which the clouds jump back: 176 + 44 + 22 = 242 at the default width.
     */
    private static final int cloudWrap = BaseScreen.screenWidth + (BaseScreen.screenWidth >> 2) + (BaseScreen.screenWidth >> 3);
    private static int panelTop;
    /**
     * Random offsets for each tile of sprite 352 drawn across screen 9, filled by buildMenu.
     */
    private static int[] wobbleY;
    private static int[] wobbleX;
    private static long lastFrameTime;
    private static int elapsedMs;
    private static int nextScreenId = 0;

    /**
     * Event 1 is startup and blocks until the splashes have finished, so it needs a thread other
     * than the one that delivers onCommand. Event 2 pauses, 3 resumes and 4 stops sound.
     */
    public final void onLifecycleEvent(int eventType) {
        switch (eventType) {
            case 1:

                // Sound stays off until the user's choice turns it on.
                SoundManager.setEnabled(false);
                try {
                    // The first byte of the "lang" record is the saved index; a missing record or
                    // any read error leaves -1.
                    languageIndex = AudioPlayer.readRecord("lang")[0];
                } catch (Exception e) {
                    languageIndex = -1;
                }
                // Event 3 opens the language picker; event 5 applies the saved language directly.
                AudioPlayer.postEvent((languageIndex == -1) ? 3 : 5, this);
                GfxAssets.openPack(0);
                // Whichever side reaches this point second posts 8. Here that happens if the sound
                // choice already came (loadState at least 5). Otherwise cases 6/7 see loadStage 4
                // and start loadPhase at 0 themselves.
                synchronized (stateLock) {
                    loadStage = 4;
                    // The answer's fall-through into case 8 may already have set loadState to 6.
                    if (loadState >= 5) {
                        AudioPlayer.postEvent(8, this);
                    }
                }
                GfxAssets.loadGroup(8);


                MenuScreen.setController(this);
                MenuScreen.backgroundImageId = 297;
                MenuScreen.cursorImageId = 298;
                loadSaveFlag();
                startAnimations();
                synchronized (stateLock) {
                    // Waits for the sound choice: cases 6 and 7 set loadState to 5 and notify,
                    // while the language step only brings it to 4.
                    while (loadState <= 4) {
                        try {
                            stateLock.wait();
                        } catch (InterruptedException ignored) {}
                    }
                }
                // Sound data is loaded only if the user turned sound on.
                if (SoundManager.isEnabled()) {
                    loadResources();
                }
    
                // Stage 5 tells case 8 that this thread may be waiting and must be notified. The
                // loop then waits for the last splash to finish (loadState 7).
                synchronized (stateLock) {
                    loadStage = 5;
                    while (loadState < 7) {
                        try {
                            stateLock.wait();
                        } catch (InterruptedException ignored) {}
                    }
                    // After the menu is requested, this polls every 50 ms until a MenuScreen is
                    // current, and only then closes pack 0.
                    showScreen();
                    while (!(AudioPlayer.getScreen() instanceof MenuScreen)) {
                        try {
                            Thread.sleep(50L);
                        } catch (InterruptedException ignored) {}
                    }
                    GfxAssets.closePack(0);
                }
                return;
    
            // Pausing. During screenState 1 only resumePending is set. In the game,
            // BattleScene.resume() is called and no screen is saved, so resume goes back through
            // command 10. In a menu, the current screen is kept in savedScreen.
            case 2:
                BattleScene.currentSlot = 0;
                active = false;
                if (screenState == 1) {
                    resumePending = true;
                    return;
                }
                resumePending = false;
                if (screenState == 3) {
                    BattleScene.resume();
                    savedScreen = null;
                } else {
                    savedScreen = AudioPlayer.getScreen();
                }
                AudioPlayer.setScreen(null);
                SoundManager.pause();
                return;
    
            // Any held-back sound is played first. If the pause came mid-switch, nothing else is
            // done because that flow carries on by itself. From the game, command 10 rebuilds the
            // menu; otherwise showScreen restores savedScreen.
            case 3:
                active = true;
                if (pendingCommand != -1) {
                    setVolume(pendingCommand, 100);
                }
                if (resumePending) {
                    return;
                }
                if (screenState == 3) {
                    AudioPlayer.postEvent(10, this);
                } else {
                    showScreen();
                }
                if (BattleScene.mode2 != 1) {
                    BattleScene.popMenu();
                }
                return;
    
            case 4:
                SoundManager.stop();
                return;
        }
    }

    /**
     * Handles command codes from menus and other screens; source is the sending screen and is used
     * as a MenuScreen when it is one. Some cases fall through: 4 into 5, 6 and 7 into 8, and 18
     * into 20.
     */
    public final void onCommand(int cmd, Object source) {
        MenuScreen menu = null;
        if (source instanceof MenuScreen) {
            menu = (MenuScreen)source;
        }
        switch (cmd) {
    
            case 2:
                // A selected item value of 1 means sound on. With sound off nothing more happens
                // and the current screen stays.
                SoundManager.setEnabled((menu.getItemValue(menu.selectedIndex) == 1));
                if (SoundManager.isEnabled()) {
                    if (!resourcesLoaded) {
                        // The progress screen is shown only while sound data still needs loading.
                        AudioPlayer.setScreen(ProgressScreen.create(-1));
                    }
                    loadResources();
                    AudioPlayer.postEvent(23, this);
                    AudioPlayer.setScreen(menu);
                }
                return;
    
            case 3:
                AudioPlayer.setScreen(buildLanguageMenu(languageIndex));
                return;
    
            case 4:
                // Stores the pick and saves it as a one-byte "lang" record, ignoring write errors,
                // then continues into case 5 to apply it.
                languageIndex = menu.selectedIndex;
                try {
                    AudioPlayer.writeRecord(new byte[] {(byte)languageIndex}, "lang");
                } catch (Exception ignored) {}
    
            // Reloads group 0 for the chosen language. After startup (loadStage 5) menu 1 is shown
            // next; during startup menu 3 is shown, and loadState marks the language step as done.
            case 5:
                AudioPlayer.setScreen(ProgressScreen.create(-1));
                GfxAssets.setLanguage(languageIndex);
                GfxAssets.unloadGroup(0);
                GfxAssets.loadGroup(0);
                if (loadStage == 5) {
                    AudioPlayer.setScreen(MenuScreen.create(1));
                    return;
                }
                synchronized (stateLock) {
                    loadState = 3;
                    loadState = 4;
                    AudioPlayer.setScreen(MenuScreen.create(3));
                }
                return;
    
            // The sound answer: 6 turns sound on and 7 turns it off. Setting loadState to 5 and
            // notifying wakes the startup thread at its first wait. Starting loadPhase at 0 when
            // the loader is already at stage 4 skips the untimed phase 0.
            case 6:
            case 7:
                synchronized (stateLock) {
                    SoundManager.setEnabled((cmd == 6));
                    loadState = 5;
                    stateLock.notify();
                    loadPhase = (loadStage == 4) ? 0 : -1;
                }
    
            // Each call advances one splash. Phase 0 has no timer and is left only when the
            // startup thread posts 8 after opening pack 0. Phases 1 and 2 get durations 3000 and
            // 6000 and post 8 themselves when they end.
            case 8:
                // show the splash screens one after another, then release the loader thread
                if (loadPhase < 2) {
                    loadState = 6;
                    loadPhase++;
                    int[] titleKeys = { -1, 302, 303 };
                    int[] tips = { 16777215, 16777215, 0 };
                    int[] msTimes = { 0, 3000, 6000 };
                    ProgressScreen progress = (loadPhase == 1) ? ProgressScreen.createLogo(titleKeys[loadPhase], tips[loadPhase]) : ProgressScreen.createSplash(titleKeys[loadPhase], tips[loadPhase]);
                    if (loadPhase > 0) {
                        progress.nextEvent = 8;
                        progress.autoAdvance = true;
                        progress.setDuration(msTimes[loadPhase]);
                    }
                    AudioPlayer.setScreen(progress);
                    return;
                }
                // Clears nextEvent on a splash that is still showing, so it does not post 8 again.
                if (AudioPlayer.getScreen() instanceof ProgressScreen) {
                    ((ProgressScreen)AudioPlayer.getScreen()).nextEvent = -1;
                }
                // loadState 7 releases the startup thread. A notify is needed only once that
                // thread has reached stage 5 and may be waiting; before that, its loop sees 7 and
                // never waits.
                synchronized (stateLock) {
                    loadState = 7;
                    if (loadStage == 5) {
                        stateLock.notify();
                    }
                }
                return;
    
            case 9:
                AudioPlayer.quit();
                return;
    
            // Returns from the game to a menu. It shows a progress screen, stops sound, waits
            // until that screen is current, drops the battle background, reloads the menu
            // graphics, and then shows savedScreen or menu nextScreenId.
            case 10:
                screenState = 1;
                AudioPlayer.setScreen(ProgressScreen.create(-1));
                SoundManager.stop();
                while (!(AudioPlayer.getScreen() instanceof ProgressScreen)) {
                    try {
                        Thread.sleep(50L);
                    } catch (InterruptedException ignored) {}
                }
                releaseCaches();
                startAnimations();
                showScreen();
                return;
    
            // Starts or resumes a game. With no save, or after a new-game reset, level 0 in mode 1
            // is used; otherwise BattleScene's current menuIndex and mode2 are kept.
            case 12:
            case 14:
                screenState = 1;
                savedScreen = null;
                nextScreenId = 0;
                if (restartRequested) {
                    restartRequested = false;
                    AudioPlayer.postEvent(10, null);
                    return;
                }
                if (freshStart || !hasSavedGame) {
                    BattleScene.menuIndex = 0;
                    BattleScene.mode2 = 1;
                }
                {
                    int lvl = BattleScene.menuIndex;
                    initGameMenu(lvl);
                    startLevel(lvl);
                }
                // Both soft labels are cleared first. Label 1 then gets string 3 in modes 3 and 4,
                // and label 0 is set to an empty string.
                gameMenu.setLabel(null, 0);
                gameMenu.setLabel(null, 1);
                if (BattleScene.mode2 == 3) {
                    gameMenu.setLabel(GfxAssets.getString(3), 1);
                }
                if (BattleScene.mode2 == 4) {
                    gameMenu.setLabel(GfxAssets.getString(3), 1);
                }
                gameMenu.setLabel("", 0);
                return;
    
            // Deletes the save and returns to menu 1.
            case 13:
                AudioPlayer.setScreen(ProgressScreen.create(-1));
                hasSavedGame = false;
                AudioPlayer.deleteRecord("game");
                AudioPlayer.setScreen(MenuScreen.create(1));
                return;
    
            // Deletes the save, resets to level 0 and goes back through command 10, where
            // showScreen opens menu 6 and ignores savedScreen.
            case 19:
                freshStart = true;
                BattleScene.menuIndex = 0;
                BattleScene.mode2 = 1;
                hasSavedGame = false;
                AudioPlayer.deleteRecord("game");
                nextScreenId = 6;
                AudioPlayer.postEvent(10, null);
                return;
    
            // Flags a restart and then shares case 20's reset. After returning to menu 7 via
            // command 10, the next 12 or 14 posts 10 again instead of starting a level.
            case 18:
                restartRequested = true;
    
            case 20:
                freshStart = true;
                BattleScene.menuIndex = 0;
                BattleScene.mode2 = 1;
                nextScreenId = 7;
                AudioPlayer.postEvent(10, null);
                return;
    
            case 17:
                nextScreenId = 5;
                AudioPlayer.postEvent(10, null);
                return;
    
            case 27:
                screenState = 1;
                AudioPlayer.setScreen(ProgressScreen.create(-1));
                AudioPlayer.setScreen(MenuScreen.create(4));
                return;
    
            // Commands 21 to 26 only play a sound trigger: 21 and 22 at level 1, and the others at
            // level 100.
            case 25:
                setVolume(28, 100);
                return;
    
            // Leaves the game without showing a screen: sound stops and the battle background is
            // released.
            case 28:
                screenState = 1;
                SoundManager.stop();
                releaseCaches();
                return;
    
            case 11:
                AudioPlayer.setScreen(MenuScreen.create(9));
                return;
    
            case 21:
                setVolume(30, 1);
                return;
    
            case 22:
                setVolume(29, 1);
                return;
    
            case 23:
                setVolume(25, 100);
                return;
    
            case 24:
                setVolume(26, 100);
                return;
    
            case 26:
                setVolume(27, 100);
                return;
    
            case 15:
            default:
                return;
        }
    }

    /**
     * Adjusts a generic menu screen by id. It always resets nextScreenId to 0, so a later return
     * through command 10 opens menu 0 unless some command sets another id.
     */
    public final void buildMenu(MenuScreen screen, int id) {
        nextScreenId = 0;
        screen.setStatus("", -1);
        // Menu 0 keeps only one of its first two items. Without a save, item 0 is removed and old
        // item 1 moves to index 0; with a save, item 1 is removed.
        if (id == 0) {
            if (!hasSavedGame) {
                screen.removeItem(0);
            } else {
                screen.removeItem(1);
            }
            screen.select(0);
        }
        if (id == 1) {
            // Item 1 shows the sound setting as 1 or 0, a language entry is inserted at position
            // 3, and item 0 is enabled only when a save exists.
            screen.setItemValue(1, SoundManager.isEnabled() ? 1 : 0);
            screen.addItem(new InfoPopup(GfxAssets.getString(9), screen.itemWidth, 3), 3);
            if (hasSavedGame) {
                screen.setItemEnabled(0, true);
            } else {
                screen.setItemEnabled(0, false);
            }
        }
        // Builds the scrolling text from ten popups whose total height gives scrollMin. Starting
        // scrollY at scrollMin makes the first animation step wrap it to the start position near
        // the bottom.
        if (id == 9) {
            panelTop = 0;
            menuItems = new InfoPopup[10];
            menuItems[0] = new InfoPopup(GfxAssets.formatString(20, new String[] { "v1.18" }), screen.itemWidth, 2);
            menuItems[1] = new InfoPopup(GfxAssets.getString(22), screen.itemWidth, 2);
            menuItems[2] = new InfoPopup(GfxAssets.getString(23), screen.itemWidth, 2);
            menuItems[3] = new InfoPopup(GfxAssets.getString(24), screen.itemWidth, 2);
            menuItems[4] = new InfoPopup(GfxAssets.getString(25), screen.itemWidth, 2);
            menuItems[5] = new InfoPopup(GfxAssets.getString(26), screen.itemWidth, 2);
            menuItems[6] = new InfoPopup(GfxAssets.getString(30), screen.itemWidth, 2);
            menuItems[7] = new InfoPopup(GfxAssets.getString(28), screen.itemWidth, 2);
            menuItems[8] = new InfoPopup(GfxAssets.getString(27), screen.itemWidth, 2);
            menuItems[9] = new InfoPopup(GfxAssets.getString(29), screen.itemWidth, 2);
            scrollMin = 0;
            for (int n = 0; n < menuItems.length; n++) {
                scrollMin -= menuItems[n].height;
            }
            scrollY = scrollMin;
            cloudX = BaseScreen.screenWidth >> 1;
            int ySpread = GfxAssets.getSpriteSize(352, 3);
            int xSpread = GfxAssets.getSpriteSize(352, 2) >> 2;
            // One tile per sprite-352 width across the screen, plus one to cover the remainder; a
            // width of 40 gives 176 / 40 + 1 = 5.
            wobbleY = new int[BaseScreen.screenWidth / GfxAssets.getSpriteSize(352, 2) + 1];
            wobbleX = new int[BaseScreen.screenWidth / GfxAssets.getSpriteSize(352, 2) + 1];
            for (int n = 0; n < wobbleY.length; n++) {
                // The vertical offset lies in 0 to ySpread-1. The horizontal offset keeps
                // nextRandom's sign, so it can be negative but stays under a quarter tile width in
                // size.
                wobbleY[n] = Math.abs(BattleScene.nextRandom()) % ySpread;
                wobbleX[n] = BattleScene.nextRandom() % xSpread;
            }
            elapsedMs = 0;
            lastFrameTime = System.currentTimeMillis();
        } else if (id == 10) {
            screen.setItem(0, new InfoPopup(GfxAssets.formatString(20, new String[] { "v1.18" }), screen.itemWidth, 2));
        }
    }


    /**
     * Draws extras for each menu: the animated screen 9; sprite 301 centred on menu 6 once startup
     * is far enough; and sprite 300 at the top of other menus except 5 while the menu graphics are
     * loaded.
     */
    public final void paintScene(Graphics g, int id) {
        if (id == 9) {
            int spacing = GfxAssets.getSpriteSize(357, 3);
            int cloudXOffset = GfxAssets.getSpriteSize(357, 2);
            // The animation steps only after more than 200 ms since the last step. Each step moves
            // the text 4 px up and the clouds 2 px right, so the speed does not depend on the
            // frame rate.
            elapsedMs = (int)(System.currentTimeMillis() - lastFrameTime);
            if (elapsedMs > 200) {
                scrollY -= 4;
                if (scrollY < scrollMin) {
                    // The wrap position is 7/8 of the panel height (1/2 + 1/4 + 1/8 by shifts)
                    // minus one tile height. With panelTop 0 and height 208 that is 104 + 52 + 26
                    // = 182, minus spacing.
                    scrollY = (BaseScreen.screenHeight - panelTop >> 1) + (BaseScreen.screenHeight - panelTop >> 2) + (BaseScreen.screenHeight - panelTop >> 3) - spacing;
                }
                cloudX += 2;
                if (cloudX > cloudWrap) {
                    // This parses as (-176) >> 1 = -88, which restarts the clouds left of the
                    // screen.
                    cloudX = -BaseScreen.screenWidth >> 1;
                }
                lastFrameTime = System.currentTimeMillis();
            }
            int padX = BaseScreen.screenWidth >> 2;
            int contentH = BaseScreen.screenHeight - panelTop;
            // skyTop is 7/8 of the content height and is used as the fill height below panelTop.
            int skyTop = (contentH >> 1) + (contentH >> 2) + (contentH >> 3);
            g.setColor(8370175);
            g.fillRect(0, panelTop, BaseScreen.screenWidth, skyTop);
            GfxAssets.drawSprite(cloudX - padX, panelTop + (contentH >> 2) + (contentH >> 3), 354, g);
            GfxAssets.drawSprite(cloudX + padX, panelTop + (contentH >> 2), 354, g);
            g.setColor(0);
            int accY = 0;
            for (int m = 0; m < menuItems.length; m++) {
                // Each popup is centred horizontally and stacked below the previous one from the
                // scroll offset. It is drawn before the bands and sprites below, so those cover
                // text that scrolls past them.
                menuItems[m].draw(g, BaseScreen.screenWidth - menuItems[m].width >> 1, panelTop + scrollY + accY);
                accY += menuItems[m].height;
            }
            // The band height is 1/32 of the content height (208 >> 3 >> 2 = 6); four bands are
            // stacked upward from the bottom edge.
            int bandH = BaseScreen.screenHeight - panelTop >> 3 >> 2;
            int baseY = BaseScreen.screenHeight - bandH;
            g.setColor(5080350);
            g.fillRect(0, baseY, BaseScreen.screenWidth, bandH);
            baseY -= bandH;
            g.setColor(4355098);
            g.fillRect(0, baseY, BaseScreen.screenWidth, bandH);
            baseY -= bandH;
            g.setColor(3499532);
            g.fillRect(0, baseY, BaseScreen.screenWidth, bandH);
            baseY -= bandH;
            g.setColor(2573837);
            g.fillRect(0, baseY, BaseScreen.screenWidth, bandH);
            // The top of the first tile row is 7/8 of the height minus one tile height and 6 more
            // pixels, for example 182 - spacing - 6 at the default size.
            int hillTop = ((BaseScreen.screenHeight - panelTop >> 1) + (BaseScreen.screenHeight - panelTop >> 2) + (BaseScreen.screenHeight - panelTop >> 3)) - spacing + panelTop;
            hillTop -= 6;
            int xx = GfxAssets.getSpriteSize(352, 2);
            int posX = xx >> 1;
            int n;
            for (n = 0; n < wobbleY.length; n++) {
                GfxAssets.drawSprite(posX + wobbleX[n], hillTop + wobbleY[n], 352, g);
                posX += xx;
            }
            // The second row starts half a tile height above the 7/8 line, and is tiled every
            // cloudXOffset pixels from x 0.
            hillTop = (BaseScreen.screenHeight - panelTop >> 1) + (BaseScreen.screenHeight - panelTop >> 2) + (BaseScreen.screenHeight - panelTop >> 3) - (spacing >> 1);
            hillTop += panelTop;
            int cloudY = hillTop + 2;
            posX = 0;
            for (n = 0; n < BaseScreen.screenWidth / cloudXOffset + 1; n++) {
                GfxAssets.drawSprite(posX, cloudY, 357, g);
                posX += cloudXOffset;
            }
            // Sprite pairs sit on a base 3 px above the 7/8 line, and bushY2 puts some an eighth
            // of a tile lower. In each pair, sprite 355 is drawn first at the same point, under
            // the second sprite.
            int bushY = ((BaseScreen.screenHeight - panelTop >> 1) + (BaseScreen.screenHeight - panelTop >> 2) + (BaseScreen.screenHeight - panelTop >> 3)) + panelTop;
            bushY -= 3;
            int bushX = BaseScreen.screenWidth >> 3;
            int bushY2 = bushY + (spacing >> 3);
            GfxAssets.drawSprite(bushX, bushY2, 355, g);
            GfxAssets.drawSprite(bushX, bushY2, 345, g);
            int rightX = BaseScreen.screenWidth >> 2;
            GfxAssets.drawSprite(rightX, bushY, 355, g);
            GfxAssets.drawSprite(rightX, bushY, 347, g);
            rightX += BaseScreen.screenWidth >> 3;
            GfxAssets.drawSprite(rightX, bushY2, 355, g);
            GfxAssets.drawSprite(rightX, bushY2, 348, g);
            int midX = BaseScreen.screenWidth >> 1;
            int treeY = bushY;
            GfxAssets.drawSprite(midX, treeY + 2, 355, g);
            GfxAssets.drawSprite(midX, treeY + 2, 353, g);
            GfxAssets.drawSprite(midX + 1, treeY, 356, g);
            int rightGroupX = midX + (BaseScreen.screenWidth >> 3) + (BaseScreen.screenWidth >> 4);
            GfxAssets.drawSprite(rightGroupX, treeY, 355, g);
            GfxAssets.drawSprite(rightGroupX, treeY, 346, g);
            GfxAssets.drawSprite(rightGroupX + 5, treeY - 9, 356, g);
            int farX = (BaseScreen.screenWidth >> 1) + (BaseScreen.screenWidth >> 2) + (BaseScreen.screenWidth >> 3);
            GfxAssets.drawSprite(farX, bushY2, 355, g);
            GfxAssets.drawSprite(farX, bushY2, 349, g);
            GfxAssets.drawSprite(farX - 6, bushY2 - 5, 356, g);
            return;
        }
        // Menu 6 draws sprite 301 as soon as either the splashes are finished (loadState 7) or the
        // loader has reached stage 5.
        if (id == 6) {
            if (loadState < 7 && loadStage < 5) {
                return;
            }
            GfxAssets.drawSprite(BaseScreen.screenWidth >> 1, BaseScreen.screenHeight >> 1, 301, g);
        } else if (id != 5 && (animating && (loadState >= 7 || loadStage >= 5))) {
            GfxAssets.drawSprite(BaseScreen.screenWidth >> 1, GfxAssets.getSpriteSize(300, 3) >> 1, 300, g);
        }
    }


    /**
     * Loads every sound in pack 1 into SoundManager. resourcesLoaded makes later calls do nothing,
     * so both the startup thread and command 2 can call it.
     */
    private void loadResources() {
        if (resourcesLoaded) {
            return;
        }
        resourcesLoaded = true;
        GfxAssets.openPack(1);
        short[] sounds = GfxAssets.getResourceIds(1);
        for (int i = 0; i < sounds.length; i++) {
            SoundManager.loadSound((byte[])GfxAssets.getResource(sounds[i]), sounds[i]);
        }
        GfxAssets.closePack(1);
    }

    /**
     * hasSavedGame depends only on whether the "game" record store opens without being created;
     * its content is not read.
     */
    private void loadSaveFlag() {
        RecordStore store = null;
        hasSavedGame = false;
        try {
            // opening without creating fails when no save exists
            if ((store = RecordStore.openRecordStore("game", false)) != null) {
                hasSavedGame = true;
            }
        } catch (Exception ignored) {}
        finally {
            try {
                store.closeRecordStore();
            } catch (Exception ignored) {}
        }
    }

    /**
     * When active, menu sound event 23 is posted now. When paused, trigger 25, the one command 23
     * plays, is held for the resume instead. savedScreen is shown unless the target is menu 6,
     * which the reset in command 19 asks for.
     */
    private void showScreen() {
        if (active) {
            pendingCommand = -1;
            AudioPlayer.postEvent(23, this);
        } else {
            pendingCommand = 25;
        }
        if (savedScreen != null && nextScreenId != 6) {
            AudioPlayer.setScreen(savedScreen);
            savedScreen = null;
        } else {
            AudioPlayer.setScreen(MenuScreen.create(nextScreenId));
        }
        screenState = 2;
        resumePending = false;
    }

    /**
     * A pause during the switch sends control back to the menu through command 10. With a save
     * that has not been started over, BattleScene.pause() is called and the stored state is kept;
     * otherwise the scene restarts at index and counts as saved from then on. Sound events 24 to
     * 26 for levels 0 to 2 are posted only while active.
     */
    private void startLevel(int index) {
        if (resumePending) {
            AudioPlayer.postEvent(10, this);
            return;
        }
        if (hasSavedGame && !freshStart) {
            BattleScene.pause();
        } else {
            gameMenu.restart(index);
            hasSavedGame = true;
            freshStart = false;
        }
        if (active) {
            if (index == 0) {
                AudioPlayer.postEvent(24, this);
            } else if (index == 1) {
                AudioPlayer.postEvent(25, this);
            } else if (index == 2) {
                AudioPlayer.postEvent(26, this);
            }
        }
        AudioPlayer.setScreen(gameMenu);
        screenState = 3;
    }

    private void startAnimations() {
        GfxAssets.loadGroup(9);
        GfxAssets.loadGroup(10);
        animating = true;
        GfxAssets.loadGroup(17);
        GfxAssets.loadGroup(14);
        GfxAssets.loadGroup(15);
    }

    /**
     * The flag is cleared before the groups are unloaded, so paintScene stops drawing sprite 300
     * first; group 9 stays loaded.
     */
    private void stopAnimations() {
        animating = false;
        GfxAssets.unloadGroup(10);
        GfxAssets.unloadGroup(17);
        GfxAssets.unloadGroup(14);
        GfxAssets.unloadGroup(15);
    }

    /**
     * Loads the graphics groups each level index needs; any other index loads nothing.
     */
    private void preloadLevel(int index) {
        if (index == 0) {
            GfxAssets.loadGroup(1);
            GfxAssets.loadGroup(2);
            GfxAssets.loadGroup(3);
            GfxAssets.loadGroup(13);
            GfxAssets.loadGroup(4);
            GfxAssets.loadGroup(5);
            GfxAssets.loadGroup(20);
            GfxAssets.loadGroup(21);
            GfxAssets.loadGroup(22);
            GfxAssets.loadGroup(23);
            GfxAssets.loadGroup(24);
            GfxAssets.loadGroup(18);
            GfxAssets.loadGroup(19);
        } else if (index == 1) {
            GfxAssets.loadGroup(3);
            GfxAssets.loadGroup(6);
            GfxAssets.loadGroup(4);
            GfxAssets.loadGroup(7);
        } else if (index == 2) {
            GfxAssets.loadGroup(14);
            GfxAssets.loadGroup(15);
            GfxAssets.loadGroup(16);
            GfxAssets.loadGroup(7);
            GfxAssets.loadGroup(13);
            GfxAssets.loadGroup(5);
        } else if (index == 3) {
            GfxAssets.loadGroup(14);
            GfxAssets.loadGroup(15);
            GfxAssets.loadGroup(7);
        }
    }

    /**
     * Drops BattleScene's background image and graphics and asks for garbage collection before the
     * menu graphics are reloaded.
     */
    private void releaseCaches() {
        BattleScene.backgroundImage = null;
        BattleScene.backGraphics = null;
        System.gc();
    }

    /**
     * Menu graphics are unloaded only after the progress screen is current, so a menu cannot paint
     * them after they are gone. The BattleScene is created once and reused.
     */
    private void initGameMenu(int index) {
        AudioPlayer.setScreen(ProgressScreen.create(-1));
        SoundManager.stop();
        while (!(AudioPlayer.getScreen() instanceof ProgressScreen)) {
            try {
                Thread.sleep(50L);
            } catch (InterruptedException ignored) {}
        }
        stopAnimations();

        if (gameMenu == null) {
            gameMenu = new BattleScene();
        }
        preloadLevel(index);
    }

    /**
     * Shows a message over the battle scene. The text is string id, formatted with the
     * placeholders when they are given, and some ids get an icon. The popup is 16 px narrower than
     * screenWidth2, and gameMenu is passed to the MessageScreen.
     */
    public static final void showMessage(int id, String[] placeholders) {
        String text = (placeholders == null) ? GfxAssets.getString(id) : GfxAssets.formatString(id, placeholders);
        int iconId = -1;

        // Each check is separate; ids not listed keep -1, which selects the popup constructor
        // without an icon.
        if (id == 34)
            iconId = 366;
        if (id == 35)
            iconId = 362;
        if (id == 36)
            iconId = 362;
        if (id == 37)
            iconId = 362;
        if (id == 38)
            iconId = 362;
        if (id == 51)
            iconId = 362;
        if (id == 59)
            iconId = 362;
        if (id == 67)
            iconId = 362;
        if (id == 68)
            iconId = 362;
        if (id == 69)
            iconId = 362;
        if (id == 40)
            iconId = 364;
        if (id == 41)
            iconId = 364;
        if (id == 52)
            iconId = 364;
        if (id == 53)
            iconId = 364;
        if (id == 65)
            iconId = 364;
        if (id == 66)
            iconId = 364;
        if (id == 72)
            iconId = 364;
        if (id == 90)
            iconId = 364;
        if (id == 42)
            iconId = 368;
        if (id == 43)
            iconId = 368;
        if (id == 64)
            iconId = 368;
        if (id == 64)
            iconId = 368;
        if (id == 54)
            iconId = 367;
        if (id == 55)
            iconId = 367;
        if (id == 56)
            iconId = 367;
        if (id == 61)
            iconId = 367;
        if (id == 62)
            iconId = 367;
        if (id == 63)
            iconId = 367;
        if (id == 44)
            iconId = 369;
        if (id == 45)
            iconId = 369;
        if (id == 91)
            iconId = 369;
        if (id == 47)
            iconId = 361;
        if (id == 49)
            iconId = 361;
        if (id == 50)
            iconId = 361;
        if (id == 48)
            iconId = 365;
        if (id == 57)
            iconId = 365;
        if (id == 71)
            iconId = 365;
        if (id == 58)
            iconId = 363;
        if (id == 60)
            iconId = 363;
        // For ids 46 and 78 the icon depends on BattleScene.lastSpawnId (79, 80 or 81); any other
        // value leaves -1.
        if (id == 46 || id == 78) {
            if (BattleScene.lastSpawnId == 79)
                iconId = 358;
            if (BattleScene.lastSpawnId == 80)
                iconId = 359;
            if (BattleScene.lastSpawnId == 81)
                iconId = 360;
        }

        InfoPopup[] popups = new InfoPopup[1];
        if (iconId == -1) {
            popups[0] = new InfoPopup(text, BattleScene.screenWidth2 - 16, 2);
        } else {
            popups[0] = new InfoPopup(text, BattleScene.screenWidth2 - 16, 2, iconId);
        }

        AudioPlayer.setScreen(new MessageScreen(popups, popups[0].height, gameMenu, GfxAssets.getString(3)));
        BattleScene.currentSlot = 0;
    }

    /**
     * Every sound trigger in this class goes through here to SoundManager.play.
     */
    private void setVolume(int trigger, int level) {
        SoundManager.play(trigger, level);
    }

}
