import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScene extends BaseScreen {

    public static byte mode = 1;
    public static boolean running = true;
    private static final int[] frameDurations = {200, 200, 200, 200, 200, 200, 333, 333, 200, 333, 333, 333, 200};
    /** Frame counter; bit 1 makes the lane cursor blink. */
    public static int currentSlot = 0;
    /** Bottom limit of the scrolling lane rows. */
    public static final int screenHeight2 = BaseScreen.screenHeight;
    /**
     * Half of baseSize rounded down. For example, 25 gives 12.
     */
    public static final int halfBaseSize = baseSize >> 1;
    public static int cellWidth;
    public static int cellHeight;
    public static int viewState;
    public static int targetX;
    public static int targetY;
    public static int mapX;
    public static int mapY;
    public static int frameTimer;
    public static int actionTimer;
    public static int viewX;
    public static int viewY;
    public static int viewLeft;
    public static int viewTop;
    public static int viewRight;
    public static int viewBottom;
    public static int[] workInts = new int[80];
    public static byte[] scratchBytes = new byte[256];
    public static byte[] lookupBytes = new byte[256];
    /** Screen width rounded up to an even number. */
    public static final int cacheWidth = BaseScreen.screenWidth + 1 >> 1 << 1;
    /** Screen height rounded up to an even number. */
    public static final int cacheHeight = BaseScreen.screenHeight + 1 >> 1 << 1;
    /**
     * Additive operators bind tighter than shifts, so this is (screenWidth + 1) >> 1, half the
     * width rounded up. For example, 175 gives 88.
     */
    public static final int centerX = BaseScreen.screenWidth + 1 >> 1;
    public static Image backgroundImage = null;
    public static Graphics backGraphics = null;

    // --- Level parameters ------------------------------------------------

    private static byte levelIndex;
    /** Fill of the left HUD bar. */
    public static int energy;
    /** Base value per attack kind. */
    private static byte[] baseCost = new byte[11];
    /** Per-level increment per attack kind. */
    private static byte[] costPerLevel = new byte[11];
    /** Base damage per damage class. */
    private static byte[] damageTable = new byte[11];

    // --- Per-map state ----------------------------------------------------

    /** Cheat switches; [0] unlocks group 0 for an entry named "AKKO". */
    private static byte[] cheatFlags;
    /** When set, menu 35 is opened on the next update. */
    private static boolean bossActive;
    private static short bonusB;
    private static boolean flagOn;
    /** Set once the "IBELIM" entry has been met. */
    private static boolean specialUnlocked;
    /** Set when the capture that ends the map has happened. */
    private static boolean allCaptured;
    /** Id of the last menu opened for a special entry. */
    private static int lastMessageId;
    private static String[] labelText;
    private static boolean confirmExit;
    /** Set when the player confirmed leaving the battle. */
    private static boolean exitRequested;

    private static long randomSeed;

    // --- Attackers ----------------------------------------------------------

    /** Kind of each attacker slot. */
    private static byte[] unitType;
    /** Per-slot "in use" flag. */
    private static boolean[] active;
    /** Per-slot damage multiplier. */
    private static byte[] bodyType;
    private static byte[] entryParamX;
    private static byte[] entryParamY;
    private static int[][] pathPoints;

    // --- Player-side state ------------------------------------------------

    /** Index of the building being resolved. */
    private static int currentUnit;
    /** Attacker slot being resolved, or -1 when a building is resolved. */
    private static int currentSlot2;
    /** True while the exit prompt is being resolved. */
    private static boolean quitPending;
    /** True while an attack result is being resolved. */
    private static boolean lost;
    /** Fill of the right HUD bar. */
    private static int budget;
    /** Full value of both HUD bars. */
    private static int budgetCap;

    // --- HUD rendering ----------------------------------------------------

    /** Lane under the cursor (0..2). */
    private static int activeLane;

    private static final int cursorSprite;
    private static final int cursorActiveSprite;
    private static int[] laneRows;
    /** Per-lane scroll of the lower rows, 16.16 fixed point. */
    private static int[] laneScrollY;
    /** Per-lane scroll of the upper rows, 16.16 fixed point. */
    private static int[] laneScrollX;
    /** Per-lane type; picks frame sets and markers. */
    private static byte[] laneType;
    /** Per-lane tile phase offsets of the lower rows. */
    private static short[][] laneTilesB;
    /** Per-lane tile phase offsets of the upper rows. */
    private static short[][] laneTilesA;

    /** Sprite ids of the lower lane rows. */
    private static final int[] tileSetA;

    /** Sprite ids of the upper lane rows. */
    private static final int[] tileSetB;
    /** Per-lane starting mirror state of the lower and upper rows. */
    private static boolean[] flipX;
    private static boolean[] flipY;
    /** Elapsed time; drives the tile animation. */
    private static int animTicks;

    /** Screen x of each lane. */
    private static int[] laneX;
    /** When set, {@link #laneX} is recomputed before the next paint. */
    private static boolean laneLayoutDirty;

    // --- Spawn effect rendering --------------------------------------------

    /** Particle frames of ordinary lanes; each frame lasts 100 ms. */
    private static final int[][] unitFrames;
    /** Particle frames of lanes of type 1 and 5; each frame lasts 100 ms. */
    private static final int[][] bossFrames;
    /** Per-lane x of the particle origin. */
    private static int[] frameStart;
    /** Per-lane y of the particle origin. */
    private static int[] anchor;
    /** Per-lane vertical spread of the particles on lanes of type 1 and 5. */
    private static int[] anchorY;
    /** Per-lane time since the effect started; the effect ends at 1800 ms. */
    private static int[] holdTimer;
    private static final int[] spawnTilesA;
    private static final int[] spawnTilesB;
    private static final int[] spawnTilesC;
    /** Per-lane marker timer; markers show during the first 600 ms. */
    private static int[] cooldown;

    /** Marker sprites shown in 200 ms steps. */
    private static final int[] explosionFrames;
    private static int[] deathTimer;
    private static int[] deathDuration;

    private static byte[][] extraDx;

    private static byte[][] extraDy;
    /** Per-particle time; negative while the particle is waiting. */
    private static int[][] extraIndex;

    private static int delayTimer;

    // --- Buildings on the map ---------------------------------------------

    /** Per-building attribute bits. */
    private static byte[] buildingFlags;
    private static boolean[] equippedFlags;
    /** Per-building x position. */
    private static short[] buildingX;
    /** Per-building y position. */
    private static short[] buildingY;
    /** Per-building neighbour list; -1 marks an empty entry. */
    private static byte[][] objectFrames;
    /** Per-building "owned by the player" flag. */
    private static boolean[] buildingOwned;
    private static boolean[] buildingTargeted;
    /** Per-building attack timers; an attack is considered at 0 or above. */
    private static int[] objectTimers;

    // --- Map progression --------------------------------------------------

    /** Per-building level. */
    private static byte[] levelBonus;
    /** Per-group "may be captured" flag. */
    private static boolean[] doorOpenFlags;
    /** Time left before building timers run again. */
    private static int cooldownTimer;
    /** Per-group chance in percent of a strong attack. */
    private static byte[] retreatChance;
    /** Last building captured by the player. */
    private static byte lastCaptured;

    // --- Spawn points -------------------------------------------------------

    /** Number of spawn points per lane. */
    private static final byte[] laneSlotCounts;
    private static short[] enemyKinds;
    private static short[] enemyLevels;
    /** Lane bit of each lane's spawn points. */
    private static final byte[] laneFlagBits;
    /** Per-spawn-point bits: lane bit, 2 = usable, 4 = marked, 0x40 = used. */
    public static byte[] bitFlags;

    // --- Capture prompt -----------------------------------------------------
    private static boolean pendingSaveAction;
    /** Building captured in the last resolved attack, or -1. */
    private static int lastSelected;

    /** Advances the battle state by the elapsed time. */
    private static void advance(int elapsedMillis) {
        // This runs before the prompt checks, so the menu opens even on a frame that resolves one.
        if (bossActive) {
            menuFromId(35);
            showTopMenu();
            bossActive = false;
        }

        // Resolve the exit prompt.
        if (quitPending) {
            // Each branch returns, so a frame that resolves a prompt or a result advances neither
            // the wave, spawns, lanes nor animTicks.
            if (!confirmExit) {
                exitRequested = true;
                setScreen(2, (byte) 3);
                return;
            }
            confirmExit = false;
            resume();
            currentSlot = 0;
            AudioPlayer.play(28, null);
            AudioPlayer.play(20, null);
            return;
        }

        // Resolve the result of an attack.
        if (lost) {
            lastSelected = -1;
            // A resolved attacker only frees its slot. The rest of this branch concerns a
            // building.
            if (currentSlot2 >= 0) {
                active[currentSlot2] = false;
            } else {
                int walkerAlive = 1;
                byte slotType = unitSlotType(currentUnit);
                if ((buildingFlags[currentUnit] & 8) != 0) {
                    // This building can only be taken once 23 buildings are owned;
                    // taking it then ends the map.
                    int captured = 0;
                    for (int i = 0; i < buildingOwned.length; i++) {
                        if (buildingOwned[i]) {
                            captured++;
                        }
                    }
                    if (captured < 23) {
                        walkerAlive = 0;
                    } else {
                        allCaptured = true;
                    }
                }
                // With cheat flag 0 set, the entry named "AKKO" unlocks group 0.
                String[] names;
                // findEntryNames is called only while the cheat flag is set, and its first name
                // must not be null.
                if (cheatFlags[0] == 1 && (names = findEntryNames(currentUnit))[0].equals("AKKO")) {
                    doorOpenFlags[0] = true;
                }

                // Capture also needs the building's group to be open. walkerAlive stays 0 for the
                // end building until 23 buildings are owned.
                if (walkerAlive != 0 && doorOpenFlags[slotType]) {
                    // Capture the building and let its neighbours react.
                    buildingOwned[currentUnit] = true;
                    lastCaptured = (byte) currentUnit;
                    // Runs after the ownership flag is set.
                    recountLevelSlots();
                    // Passing the building itself as the origin skips any self-reference in its
                    // neighbour list.
                    notifyNeighbors(currentUnit, currentUnit);
                    lastSelected = currentUnit;
                    if (equippedFlags[currentUnit]) {
                        pendingSaveAction = true;
                    }
                } else {
                    // Capture failed.
                    resetCamera(currentUnit, -1);
                    // Exactly one of the two checks holds. Menu 55 opens at most once, since
                    // flagOn is cleared along with it.
                    if (!flagOn) {
                        menuFromId(90);
                    }
                    if (flagOn) {
                        String[] names1;
                        if ((names1 = findEntryNames(currentUnit))[0].equals("IBELIM")) {
                            flagOn = false;
                            specialUnlocked = true;
                            menuFromId(55);
                            lastMessageId = 55;
                            labelText = null;
                        } else {
                            menuFromId(90);
                        }
                    }
                }
            }

            // Taking the end building calls resume with sounds 28 and 19 instead of switching to
            // screen 3.
            if (allCaptured) {
                allCaptured = false;
                resume();
                currentSlot = 0;
                AudioPlayer.play(28, null);
                AudioPlayer.play(19, null);
                return;
            }

            setScreen(3, (byte) 4);
            return;
        }

        // The wave waits while delayTimer is positive. The update that brings it to 0 or below
        // still skips the wave.
        if (delayTimer > 0) {
            delayTimer -= elapsedMillis;
        } else {
            updateWave(elapsedMillis);
        }

        // Spawns and lanes keep running during the delay.
        updateSpawns(elapsedMillis);
        updateLanes(elapsedMillis);
        animTicks += elapsedMillis;
    }

    /**
     * Advances the particles of every lane effect. A particle that has run 300 ms
     * gets a new delay and offset, or stops once the effect is 1500 ms old.
     */
    private static void updateSpawns(int elapsedMillis) {
        for (int lane = 0; lane < 3; lane++) {
            // Skip lanes without a running effect.
            if (holdTimer[lane] < 0 || holdTimer[lane] >= 1800) {
                continue;
            }
            // spawnUnit resets this to 0. Once it reaches 1800, the lane is skipped here and in
            // paintUnits until the next spawn.
            holdTimer[lane] += elapsedMillis;
            for (int j = 0; j < 50; j++) {
                extraIndex[lane][j] += elapsedMillis;
                int spare = 0;
                if (extraIndex[lane][j] >= 300) {
                    if (holdTimer[lane] >= 1500) {
                        extraIndex[lane][j] = -1;
                    } else {
                        int rangeA;
                        int rangeB;
                        if (laneType[lane] == 5 || laneType[lane] == 1) {
                            rangeA = 25;
                            // For lanes of type 1 and 5, anchorY must be non-zero, since it is the
                            // divisor below.
                            rangeB = anchorY[lane];
                        } else {
                            rangeA = 20;
                            rangeB = 20;
                        }
                        // Restart after a random delay of 1..300 ms at a new offset.
                        extraIndex[lane][j] = -((nextRandom() >>> 1) % 300) - 1;
                        // A plain % keeps the sign of the random value, so offsets lie strictly
                        // between -range and range.
                        extraDx[lane][j] = (byte) (nextRandom() % rangeA);
                        extraDy[lane][j] = (byte) (nextRandom() % rangeB);
                    }
                }
            }
        }
    }

    // --- Frame assembly --------------------------------------------------

    /** Paints the tiled background into the back buffer, with side borders while a building is selected. */
    private static void drawGrid() {
        Graphics g;
        (g = backGraphics).setColor(0xFF0000);
        g.fillRect(0, 0, cacheWidth, cacheHeight);
        // cellWidth and cellHeight must be positive, or these loops never end.
        for (int y = 0; y < cacheHeight; y += cellHeight) {
            for (int x = 0; x < cacheWidth; x += cellWidth) {
                SpriteSheet.draw(x, y, 249, g);
            }
        }
        if (currentUnit >= 0) {
            // Left and right borders.
            for (int y = 0; y < cacheHeight; y += SpriteSheet.getValue(247, 3)) {
                SpriteSheet.draw(0, y, 247, g);
                SpriteSheet.draw(cacheWidth - 1, y, 248, g);
            }
        }
    }

    /** Places the three lanes 40 px apart around the centre, closer if the screen is narrow. */
    private static void layoutLanes() {
        int offset = 40;
        int spare = 0;
        // Keeps the right lane plus 25 px within cacheWidth - cellWidth + 6. Example: with
        // cacheWidth 176, cellWidth 30 and centerX 88, 153 exceeds 152, so the offset becomes 39
        // and the lanes sit at 49, 88 and 127.
        if (centerX + 40 + 25 > cacheWidth - cellWidth + 6) {
            offset = 40 + (cacheWidth - cellWidth + 6 - (centerX + 40 + 25));
        }
        laneX[0] = centerX - offset;
        laneX[1] = centerX;
        laneX[2] = centerX + offset;
        laneLayoutDirty = false;
    }

    /** Full-screen paint: background, lane rows, effects, HUD, cursor and markers. */
    private static void paintScene(Graphics g) {
        if (laneLayoutDirty) {
            layoutLanes();
        }
        g.drawImage(backgroundImage, 0, 0, 0);
        int[] tiles = tileSetB;
        int spareA = 0;
        int spareB = 0;
        for (int lane = 0; lane < 3; lane++) {
            // Upper rows are painted first, then lower rows, units, HUD, cursor and markers, each
            // over the earlier ones. The scroll values are 16.16 fixed point, so >> 16 yields
            // whole pixels.
            paintScrollingRow(laneX[lane], 0, laneScrollX[lane] >> 16,
                    flipY[lane], laneTilesA[lane], tiles, 3, 3, g);
        }
        int[] tilesTop = tileSetA;
        for (int lane = 0; lane < 3; lane++) {
            paintScrollingRow(laneX[lane], laneScrollY[lane] >> 16, screenHeight2,
                    flipX[lane], laneTilesB[lane], tilesTop, 3, 3, g);
        }
        paintUnits(g);
        paintHud(g);
        // Bit 1 flips every two counts, so the cursor alternates between two y positions. Both
        // cursor fields serve as the y of sprite 275.
        if ((currentSlot & 2) != 0) {
            SpriteSheet.draw(laneX[activeLane], cursorActiveSprite, 275, g);
        } else {
            SpriteSheet.draw(laneX[activeLane], cursorSprite, 275, g);
        }
        paintLaneMarkers(g);
    }

    /**
     * Paints up to three markers, 12 px apart, on lanes of type 1, 5 and 9: a
     * growing row while {@code deathTimer} runs, or a three-step animation
     * during the first 600 ms of {@code cooldown}.
     */
    private static void paintLaneMarkers(Graphics g) {
        for (int lane = 0; lane < 3; lane++) {
            int sprite = 0;
            int repeats = 0;
            if (laneType[lane] == 5 || laneType[lane] == 1 || laneType[lane] == 9) {
                if (deathTimer[lane] >= 0 && deathTimer[lane] < deathDuration[lane]) {
                    // Example: a duration of 800 gives steps of 200 ms, so the row shows 1 marker,
                    // then 2, then 3 from 400 ms on. The duration must be at least 4, since the
                    // step is the divisor.
                    repeats = deathTimer[lane] / (deathDuration[lane] / 4);
                    if (++repeats > 3) {
                        repeats = 3;
                    }
                    sprite = 280;
                    if (laneType[lane] == 5) {
                        sprite = 276;
                    }
                }
                // Checked after the death row, so a running cooldown replaces its sprite and
                // count.
                if (cooldown[lane] >= 0 && cooldown[lane] < 600) {
                    // Three stages of 200 ms each.
                    int tier;
                    if ((tier = cooldown[lane] / 200) > 2) {
                        tier = 2;
                    }
                    sprite = explosionFrames[tier];
                    repeats = 3;
                }
                if (repeats > 0) {
                    int x = laneX[lane];
                    int y = laneCenter(laneRows[lane]);
                    // Centres the row, so three markers sit at x - 12, x and x + 12.
                    int start = x - ((repeats - 1) * 12 >> 1);
                    for (int k = 0; k < repeats; k++) {
                        SpriteSheet.draw(start, y, sprite, g);
                        start += 12;
                    }
                }
            }
        }
    }

    /**
     * Paints the particles of every running lane effect, one frame per 100 ms,
     * at the lane's origin plus the particle's offset.
     */
    private static void paintUnits(Graphics g) {
        for (int lane = 0; lane < 3; lane++) {
            if (holdTimer[lane] < 0 || holdTimer[lane] >= 1800) {
                continue;
            }
            for (int j = 0; j < 50; j++) {
                int spare = 0;
                int[][] frames;
                if (laneType[lane] == 5 || laneType[lane] == 1) {
                    frames = bossFrames;
                } else {
                    frames = unitFrames;
                }
                int[] is = frames[0];
                int idx;
                // Integer division truncates toward zero, so a waiting time of -99..-1 gives frame
                // 0 and the particle already shows during the last 99 ms of its wait.
                if ((idx = extraIndex[lane][j] / 100) >= 0 && idx < is.length) {
                    SpriteSheet.draw(frameStart[lane] + extraDx[lane][j],
                            anchor[lane] + extraDy[lane][j],
                            is[idx], g);
                }
            }
        }
    }

    /**
     * Paints one lane column of 26 px tiles from {@code y} down to the bottom
     * limit. With {@code y == 0} the column ends at {@code scrollBase} instead and
     * the tile index counts down. Every other tile uses the alternate frame set
     * at {@code altOffset}; frames advance every 300 ms.
     */
    private static void paintScrollingRow(int x, int y, int scrollBase, boolean flip,
                                          short[] offsets, int[] frames, int altOffset,
                                          int frameCount, Graphics g) {
        int count = 0;
        int step = 1;
        if (y == 0) {
            // Count the tiles above scrollBase and start at the partial one.
            int remaining = scrollBase;
            // Example: scrollBase 60 leaves remaining at -18 after 3 steps, so drawing starts 18
            // px above the top with count 3 and walks down to index 0.
            while (remaining > 0) {
                remaining -= 26;
                count++;
            }
            y = remaining;
            // Inverting the start state for an even count ties each tile's frame set to its index,
            // so the alternation does not jump as the row scrolls.
            if ((count & 1) == 0) {
                if (flip) {
                    flip = false;
                } else {
                    flip = true;
                }
            }
            step = -1;
        }
        while (y < screenHeight2) {
            // This check comes before the draw, so a negative count never reaches the index below,
            // where % would give a negative remainder.
            if (step == -1 && count < 0) {
                break;
            }
            int offset = 0;
            if (flip) {
                offset = altOffset;
                flip = false;
            } else {
                flip = true;
            }
            SpriteSheet.draw(x, y,
                    frames[offset + (offsets[count % offsets.length] + animTicks) / 300 % frameCount],
                    g);
            count += step;
            y += 26;
        }
    }

    /**
     * Draws the energy bar (left half) and the budget bar (right half), both
     * scaled against {@code budgetCap}.
     */
    private static void paintProgressBars(Graphics g) {
        int width = SpriteSheet.getValue(281, 2) + SpriteSheet.getValue(287, 2);
        int barWidth = cacheWidth - width;
        int y = SpriteSheet.getValue(286, 3) >> 1;
        int half = barWidth >> 1;
        int spare = 0;
        int fillA = SpriteSheet.getValue(282, 2);
        int fillB = SpriteSheet.getValue(284, 2);
        int leftFill;
        // budgetCap must be non-zero. Example: with half 60 and a cap of 100, energy 50 fills 30
        // px.
        if ((leftFill = energy * half / budgetCap) > 0) {
            // The clip cuts the end sprite and body tiles to the filled width. Body tiles step
            // back from the end every fillB px, so fillB must be positive.
            g.setClip(centerX - half, 0, leftFill, cacheHeight);
            SpriteSheet.draw(centerX - half + leftFill, y, 282, g);
            for (int pos = leftFill - fillA; pos > 0; pos -= fillB) {
                SpriteSheet.draw(centerX - half + pos, y, 284, g);
            }
        }
        int rightFill;
        if ((rightFill = budget * half / budgetCap) > 0) {
            // This mirrors the left bar: the fill grows from the right inner edge toward the
            // centre.
            g.setClip(centerX + half - rightFill, 0, rightFill, cacheHeight);
            SpriteSheet.draw(centerX + half - rightFill, y, 283, g);
            for (int pos2 = rightFill - fillA; pos2 > 0; pos2 -= fillB) {
                SpriteSheet.draw(centerX + half - pos2, y, 285, g);
            }
        }
        // Restores the full clip so that later drawing on g is not cut to the right bar.
        g.setClip(0, 0, cacheWidth, cacheHeight);
    }

    /** Draws the HUD strip: frame, icons and both bars. */
    private static void paintHud(Graphics g) {
        int spare = 0;
        for (int x = 0; x < cacheWidth; x += SpriteSheet.getValue(286, 2)) {
            SpriteSheet.draw(x, 0, 286, g);
        }
        int a1 = SpriteSheet.getValue(281, 2);
        int a2 = SpriteSheet.getValue(287, 2);
        int a3 = SpriteSheet.getValue(281, 3);
        SpriteSheet.draw(0, 0, 281, g);
        SpriteSheet.draw(cacheWidth - 1, 0, 287, g);
        SpriteSheet.draw(a1 >> 1, a3 >> 1, 226, g);
        SpriteSheet.draw(a1 >> 1, a3 >> 1, 220, g);
        SpriteSheet.draw(a1 >> 1, a3 >> 1, 221, g);
        // Right icon: 224 by default, otherwise chosen by the attacker kind or the building flags.
        int sprite = 224;
        if (currentSlot2 >= 0) {
            if (unitType[currentSlot2] == 0) {
                sprite = 225;
            } else if (unitType[currentSlot2] == 1) {
                sprite = 223;
            } else if (unitType[currentSlot2] == 3) {
                sprite = 222;
            }
        } else if ((buildingFlags[currentUnit] & 32) != 0) {
            sprite = 223;
        } else if ((buildingFlags[currentUnit] & 64) != 0) {
            sprite = 225;
        }
        int a4 = SpriteSheet.getValue(sprite, 5);
        int a5 = SpriteSheet.getValue(sprite, 3);
        SpriteSheet.draw(cacheWidth - (a2 >> 1) - 1, (a3 >> 1) + a4 - (a5 >> 1), sprite, g);
        paintProgressBars(g);
    }

    /** Draws a burst into the back buffer at a lane and starts the lane's particle effect. */
    private static void spawnUnit(int lane, int extra, boolean flag) {
        Graphics g;
        // Without a back buffer nothing is drawn, and the lane effect does not start either.
        if ((g = backGraphics) == null) {
            return;
        }
        int x = laneX[lane];
        int y = laneCenter(laneRows[lane]);
        // 2..4 dust sprites within 10 px of the lane centre.
        for (int n = (nextRandom() >>> 1) % 3 + 2; n > 0; n--) {
            // A plain % keeps the sign of the random value, so each dust sprite lands within -9..9
            // px of the centre on both axes.
            SpriteSheet.draw(x + nextRandom() % 10, y + nextRandom() % 10, 250, g);
        }
        drawSparks(x, y, 2, 4, spawnTilesA);
        if (flag) {
            drawSparks(x, y, 2, 4, spawnTilesB);
        } else {
            drawSparks(x, y, 2, 4, spawnTilesC);
        }
        // Setting holdTimer to 0 starts the effect that updateSpawns and paintUnits run for 1800
        // ms.
        holdTimer[lane] = 0;
        frameStart[lane] = x;
        anchor[lane] = y;
        for (int j = 0; j < 50; j++) {
            extraIndex[lane][j] = -((nextRandom() >>> 1) % 300) - 1;
            extraDx[lane][j] = (byte) (nextRandom() % 20);
            extraDy[lane][j] = (byte) (nextRandom() % 20);
        }
    }

    /** Draws between {@code min} and {@code max} random sprites from {@code tiles} near a point. */
    private static void drawSparks(int x, int y, int min, int max, int[] tiles) {
        // Example: min 2 and max 4 give a remainder of 0..2, so 2..4 sprites are drawn.
        for (int n = (nextRandom() >>> 1) % (max - min + 1) + min; n > 0; n--) {
            SpriteSheet.draw(x + nextRandom() % 10, y + nextRandom() % 10,
                    tiles[(nextRandom() >>> 1) % tiles.length], backGraphics);
        }
    }

    /**
     * Both arguments are ignored. The map position is restored from frameTimer and actionTimer
     * before the tiles and the camera are updated.
     */
    private static void resetCamera(int ignoredX, int ignoredY) {
        mapX = frameTimer;
        mapY = actionTimer;
        updateTiles();
        setCamera(targetX, targetY);
    }

    /**
     * Rolls the damage of a building (index >= 0) or of an attacker slot: base
     * damage of its class times its multiplier, plus a random part of up to 10%.
     * Never less than 1.
     */
    private static int rollDamage(int building, int slot) {
        int spareA = 0;
        int spareB = 0;
        int index;
        byte multiplier;
        if (building >= 0) {
            index = damageIndex(building);
            multiplier = levelBonus[building];
        } else {
            // Maps the attacker kind onto the same table index that launchAttack uses for its
            // cost.
            if (unitType[slot] == 2) {
                index = 0;
            } else if (unitType[slot] == 0) {
                index = 2;
            } else if (unitType[slot] == 1) {
                index = 1;
            } else {
                index = 3;
            }
            multiplier = bodyType[slot];
        }
        int damage;
        int jitter;
        // Below 10 damage the jitter is 0 and the result is fixed. Example: 36 damage gives a
        // jitter of 3. A plain % keeps the sign of the random value, so up to 2 is added or taken
        // away.
        if ((jitter = (damage = statValue(damageTable[index]) * multiplier) * 10 / 100) > 0) {
            damage += nextRandom() % jitter;
        }
        // Covers a zero or negative multiplier.
        if (damage <= 0) {
            damage = 1;
        }
        return damage;
    }

    /**
     * Lets the neighbours of a building react to its capture: linked buildings
     * (flag 1) pass it on, others attack it, those with flag 2 only half of the time.
     */
    private static void notifyNeighbors(int building, int from) {
        for (int i = 0; i < objectFrames[building].length; i++) {
            byte next;
            // Only the building the chain came from is excluded, so unowned linked buildings (flag
            // 1) must not form a cycle of three or more, or the recursion never ends.
            if ((next = objectFrames[building][i]) >= 0 && next != from && !buildingOwned[next]) {
                if ((buildingFlags[next] & 1) != 0) {
                    notifyNeighbors(next, building);
                } else {
                    int chance = 100;
                    if ((buildingFlags[next] & 2) != 0) {
                        chance = 50;
                    }
                    // The remainder is 0..99, so a chance of 50 passes half of the rolls and 100
                    // passes all of them.
                    if ((nextRandom() >>> 1) % 100 < chance) {
                        launchAttack(next, building);
                    }
                }
            }
        }
    }

    /**
     * Returns the building nearest to a point, or -1. Unless {@code any} is set,
     * only owned buildings that are not targeted count.
     */
    private static int findNearestBuilding(int x, int y, boolean any) {
        int best = -1;
        int bestDist = 10000000;
        for (int i = 0; i < buildingFlags.length; i++) {
            // Linked buildings (flag 1) never count. A strict < keeps the lower index on a tie,
            // and squared distances of 10,000,000 or more are never found.
            if ((buildingFlags[i] & 1) == 0 && (any || buildingOwned[i]) && (any || !buildingTargeted[i])) {
                int dx = x - buildingX[i];
                int dy = y - buildingY[i];
                if (dx * dx + dy * dy < bestDist) {
                    bestDist = dx * dx + dy * dy;
                    best = i;
                }
            }
        }
        return best;
    }

    /** Damage class (4..10) of a building, from its attribute bits. */
    private static int damageIndex(int building) {
        int index;
        // Flag 8 wins over all others, and 0x10 is checked before 0x20.
        if ((buildingFlags[building] & 8) != 0) {
            index = 10;
        } else if ((buildingFlags[building] & 2) != 0) {
            if ((buildingFlags[building] & 0x10) != 0) {
                index = 4;
            } else if ((buildingFlags[building] & 0x20) != 0) {
                index = 5;
            } else {
                index = 6;
            }
        } else if ((buildingFlags[building] & 0x10) != 0) {
            index = 7;
        } else if ((buildingFlags[building] & 0x20) != 0) {
            index = 8;
        } else {
            index = 9;
        }
        return index;
    }

    /** Group of a building: 1 for flag 0x20, 2 for flag 0x40, else 0. */
    private static byte unitSlotType(int building) {
        int group = 0;
        // 0x20 wins when both bits are set.
        if ((buildingFlags[building] & 0x20) != 0) {
            group = 1;
        } else if ((buildingFlags[building] & 0x40) != 0) {
            group = 2;
        }
        return (byte) group;
    }

    /**
     * Runs the building timers. A building whose timer is due attacks in one
     * case of five, if it is at least 30 units away from the target point.
     */
    private static void updateBuildingTimers(int elapsedMillis) {
        // The update that ends the cooldown does not run the timers. They resume on the following
        // one.
        if (cooldownTimer > 0) {
            cooldownTimer -= elapsedMillis;
            if (cooldownTimer < 0) {
                cooldownTimer = 0;
            }
            return;
        }
        for (int i = 0; i < objectTimers.length; i++) {
            if ((buildingFlags[i] & 1) == 0) {
                objectTimers[i] += elapsedMillis;
                // A due building whose roll passes but that stands closer than 30 units keeps its
                // timer at 0 or above, so it rolls again on the next update.
                if (objectTimers[i] >= 0) {
                    // Remainders 21..99, 79 of 100 rolls, push the timer back 10 s. Only 0..20 go
                    // on to the distance check.
                    if ((nextRandom() >>> 1) % 100 > 20) {
                        objectTimers[i] -= 10000;
                    } else {
                        int dx = buildingX[i] - targetX;
                        int dy = buildingY[i] - targetY;
                        // 900 is 30 squared, so the distance is compared without a square root.
                        if (dx * dx + dy * dy >= 900) {
                            objectTimers[i] -= 60000;
                            launchAttack(i, -1);
                        }
                    }
                }
            }
        }
    }

    /** Returns a random neighbour of a building other than {@code exclude}, or {@code exclude} if there is none. */
    private static int pickNeighbor(int building, int exclude, int kind) {
        int spare = 0;
        int count = 0;
        for (int i = 0; i < objectFrames[building].length; i++) {
            byte next;
            if ((next = objectFrames[building][i]) != -1 && next != exclude) {
                count++;
            }
        }
        if (count <= 0) {
            return exclude;
        }
        int pick = (nextRandom() >>> 1) % count;
        int seen = 0;
        for (int i = 0; i < objectFrames[building].length; i++) {
            byte next;
            if ((next = objectFrames[building][i]) != -1 && next != exclude) {
                if (seen == pick) {
                    return next;
                }
                seen++;
            }
        }
        return pick;
    }

    /**
     * Sends an attack from a building to {@code target}, or to a random
     * neighbour when {@code target} is -1. Owned buildings only send strong
     * attacks; the same attack is never sent twice at once.
     */
    private static void launchAttack(int building, int target) {
        byte group = unitSlotType(building);
        byte chance = retreatChance[group];
        // Flag 4 zeroes the chance, and an owned building with flag 4 never attacks at all.
        if ((buildingFlags[building] & 4) != 0) {
            chance = 0;
            if (buildingOwned[building]) {
                return;
            }
        }
        // An attack with a given target, as sent by notifyNeighbors, is never strong unless the
        // building is owned, because ownership restores the group's chance.
        if (target != -1) {
            chance = 0;
        }
        if (buildingOwned[building]) {
            chance = retreatChance[group];
        }
        int strong;
        if ((nextRandom() >>> 1) % 100 < chance) {
            strong = 1;
        } else {
            strong = 0;
        }
        // Owned buildings send strong attacks only.
        if (buildingOwned[building] && strong == 0) {
            return;
        }
        byte level = levelBonus[building];
        int kind;
        int costIndex;
        // The table index per kind matches rollDamage: kind 2 uses 0, kind 1 uses 1, kind 0 uses
        // 2, and a strong attack uses 3. Keep both in step.
        if (strong != 0) {
            kind = 3;
            costIndex = 3;
        } else if ((buildingFlags[building] & 0x10) != 0) {
            kind = 2;
            costIndex = 0;
        } else if ((buildingFlags[building] & 0x20) != 0) {
            kind = 1;
            costIndex = 1;
        } else {
            kind = 0;
            costIndex = 2;
        }
        // The byte cast in addAttacker keeps only the low 8 bits of this sum.
        int cost = statValue(baseCost[costIndex]) + level * statValue(costPerLevel[costIndex]);
        // With an exclude of -2, pickNeighbor returns -2 exactly when the building has no
        // neighbour, and the attack is dropped.
        if (target == -1 && (target = pickNeighbor(building, -2, kind)) == -2) {
            return;
        }
        // An attack counts as a duplicate when an active slot holds the same target in entryParamX
        // and the same source in entryParamY.
        for (int i = 0; i < 23; i++) {
            if (active[i] && entryParamX[i] == target && entryParamY[i] == building) {
                return;
            }
        }
        addAttacker((byte) building, (byte) target, kind, level, (byte) cost);
    }

    /** Starts an attacker in the first free slot, at the source building's position. */
    private static void addAttacker(byte source, byte target, int kind, byte level, byte power) {
        // With all 23 slots in use, the attack is dropped without notice.
        for (int i = 0; i < 23; i++) {
            if (!active[i]) {
                initAttacker(i, source, target, buildingX[source], buildingY[source], kind, level, power, 0);
                return;
            }
        }
    }

    /** True when no unowned, unlinked building of the given kind bits (0x70) is left. */
    private static boolean isKindCleared(int kind) {
        int i;
        // Stops at the first unowned, unlinked building whose 0x70 bits equal kind. An empty list
        // counts as cleared.
        for (i = 0; i < buildingFlags.length && ((buildingFlags[i] & 0x70) != kind || buildingOwned[i] || (buildingFlags[i] & 1) != 0); i++) {}
        if (i == buildingFlags.length) {
            return true;
        }
        return false;
    }

    /** Sets up the spawn points and marks one random point on the left and right lanes. */
    private static void setupSpawnPoints() {
        initSpawnPoints(0, enemyKinds, enemyLevels, 60, (short) 20, (short) 20);
        int base = 0;
        for (int lane = 0; lane < 3; lane++) {
            for (int j = 0; j < laneSlotCounts[lane]; j++) {
                // A lane's spawn points sit next to each other in bitFlags, lane 0 first. Each
                // count must be positive for the % below.
                bitFlags[base + j] = (byte) (laneFlagBits[lane] | 2);
            }
            if (lane != 1) {
                int pick = (nextRandom() >>> 1) % laneSlotCounts[lane];
                // The marked point loses bit 2, so it is marked but not usable. The centre lane
                // gets no marked point.
                bitFlags[base + pick] = (byte) (laneFlagBits[lane] | 4);
            }
            base += laneSlotCounts[lane];
        }
    }

    /**
     * Picks a spawn point of a lane and flags it as used. A marked point is
     * taken when no usable one is left, or in one case of five; returns -1 if
     * none is found.
     */
    private static int pickSpawnPoint(int lane) {
        int preferMarked = 0;
        // The remainder is 0..19 in 20 of 100 rolls, and those rolls prefer a marked point.
        if ((nextRandom() >>> 1) % 100 < 20) {
            preferMarked = 1;
        }
        int start;
        // Finds the lane's first point among the first 9 entries, which relies on the lane's
        // points being consecutive.
        for (start = 0; start < 9 && (bitFlags[start] & laneFlagBits[lane]) == 0; start++) {}
        int marked = -1;
        int plain = -1;
        int offset = (nextRandom() >>> 1) % laneSlotCounts[lane];
        // Visits every point of the lane once from a random offset, keeping the last marked and
        // the last usable point met.
        for (int i = 0; i < laneSlotCounts[lane]; i++) {
            if ((bitFlags[start + offset] & 4) != 0) {
                marked = start + offset;
            } else if ((bitFlags[start + offset] & 2) != 0) {
                plain = start + offset;
            }
            offset = (offset + 1) % laneSlotCounts[lane];
        }
        // A marked point is taken when no usable one is found or when the roll prefers it.
        if (plain == -1 && marked != -1 || preferMarked == 1 && marked != -1) {
            bitFlags[marked] |= 0x40;
            return marked;
        }
        if (plain != -1) {
            bitFlags[plain] |= 0x40;
            return plain;
        }
        return -1;
    }
}
