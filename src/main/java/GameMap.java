import javax.microedition.lcdui.Graphics;

public final class GameMap extends GameScreen {
    public static byte mode2 = 1;
    public static boolean active2 = true;
    public static final int screenHeight2 = GameScreen.screenHeight;
    /**
     * Static field read through a typed null reference. Java resolves static access by the
     * declared type, so nothing is dereferenced and no NullPointerException occurs.
     */
    public static final int halfWidth = ((GameMap) null).screenWidth2 >> 1;
    public static final int halfHeight = ((GameMap) null).screenHeight2 >> 1;
    public static int cellWidth;
    public static int cellHeight;
    public static int frameCounter;
    public static int mapWidth;
    public static int mapHeight;
    public static byte[] mapData;
    public static int mapY;
    public static int actionTimer;
    public static int fadeLevel;
    public static int goalY;
    public static int viewCenterX;
    public static int viewCenterY;
    public static int[] entityX = new int[80];
    private static byte[][] tileMap;
    /**
     * Addition binds tighter than the shifts, so this rounds screenHeight up to an even number:
     * 207 gives 208, and 208 stays 208.
     */
    public static final int cacheHeight = GameScreen.screenHeight + 1 >> 1 << 1;
    /**
     * Half the screen width, rounded up. For example, 175 gives 88.
     */
    public static final int centerX = GameScreen.screenWidth + 1 >> 1;
    private static String[] labelText;
    public static short[] markerOffsetX;
    public static short[] markerOffsetY;
    public static short[] markerVariant;
    public static byte[] markerSide;
    private static short[] dotX;
    private static short[] dotY;
    /**
     * -1 means hidden; 0..2 is the blink phase.
     */
    private static byte[] dotState;
    private static int dotTimer;
    private static short[] unitX;
    private static short[] unitY;
    private static short[] unitSize;
    private static short[] unitFrame;
    private static byte[] unitState;
    private static byte[] unitDirection;
    private static int[] stateTimer;
    private static int[] moveTimer;
    private static int moveAccumulator;
    private static int turnBias;
    private static int[] spawnTimers;
    private static int[] spawnX;
    private static int[] spawnY;
    private static int[] spawnHeight;
    private static int[] spawnMaxHeight;
    private static int[] spawnType;
    private static int spawnIndex;
    private static int fadeAccumulator;
    private static short worldWidth;
    private static short worldHeight;
    private static int[] frameIds;
    private static short[] tileX;
    private static short[] tileY;
    private static byte[] tileKind;
    private static final int[] set1Frames;
    private static short[] tileCount;
    /**
     * The leftover sweep amount below the granularity, carried between calls.
     */
    private static int sweepPosition1;
    private static short[] altTileX;
    private static short[] altTileY;
    private static byte[] altTileKind;
    private static final int[] set2Frames;
    private static short[] altTileCount;
    private static int sweepPosition2;

    private static void drawStatus(Graphics g) {
        int baseX = halfWidth - viewCenterX;
        int baseY = halfHeight - viewCenterY;
        // Only marker 0 is drawn.
        for (int i = 0; i < 1; i++) {
            int x = markerOffsetX[i] + baseX;
            int y = markerOffsetY[i] + baseY;
            // A non-negative side draws frames 372 and 377..383 with pieces offset rightwards from
            // x. A negative side draws frames 373, 374..376 and 384..386 with the offsets mirrored
            // leftwards from x+21.
            if (markerSide[i] > -1) {
                int f1 = 377;
                int f2 = 378;
                int f3 = 379;
                int f4 = 380;
                // Variants 1 and 2 rotate the three piece frames and pick another overlay. Any
                // other variant keeps the defaults.
                if (markerVariant[i] == 1) {
                    f1 = 378;
                    f2 = 379;
                    f3 = 377;
                    f4 = 381;
                } else if (markerVariant[i] == 2) {
                    f1 = 379;
                    f2 = 377;
                    f3 = 378;
                    f4 = 382;
                }
                SpriteSheet.drawFrame(x, y, 372, g);
                // Side 1 gets the variant overlay; other non-negative sides get 383.
                if (markerSide[i] == 1) {
                    SpriteSheet.drawFrame(x, y, f4, g);
                } else {
                    SpriteSheet.drawFrame(x, y, 383, g);
                }
                SpriteSheet.drawFrame(x + 1, y + 7, f1, g);
                SpriteSheet.drawFrame(x + 8, y, f2, g);
                SpriteSheet.drawFrame(x + 15, y, f3, g);
                continue;
            }
            int f1 = 374;
            int f2 = 375;
            int f3 = 376;
            int f4 = 384;
            if (markerVariant[i] == 1) {
                f1 = 375;
                f2 = 376;
                f3 = 374;
                f4 = 385;
            } else if (markerVariant[i] == 2) {
                f1 = 376;
                f2 = 374;
                f3 = 375;
                f4 = 386;
            }
            SpriteSheet.drawFrame(x, y, 373, g);
            SpriteSheet.drawFrame(x, y, f4, g);
            SpriteSheet.drawFrame(x + 21, y + 7, f1, g);
            SpriteSheet.drawFrame(x + 14, y, f2, g);
            SpriteSheet.drawFrame(x + 7, y, f3, g);
        }
    }

    private static void buildDots() {
        // Half of data values 2 and 3 of frame 76, added to every dot position.
        int xOfs = SpriteSheet.getFrameData(76, 2) >> 1;
        int yOfs = SpriteSheet.getFrameData(76, 3) >> 1;
        int dindex = 0;
        int tptr = 0;
        for (int y = 0; y < mapHeight; y++) {
            for (int x = 0; x < mapWidth; x++) {
                // Cell 76 yields a dot half the time, 77 up to two, and 78 always one. The dot
                // arrays are not bounds-checked, so they must hold every dot produced.
                if (toUnsigned(mapData[tptr]) == 76) {
                    if (nextRandom() % 2 == 0) {
                        dotX[dindex] = (short) (x * cellWidth + 19 + xOfs);
                        dotY[dindex] = (short) (y * cellHeight + 17 + yOfs);
                        dindex++;
                    }
                } else if (toUnsigned(mapData[tptr]) == 77) {
                    if (nextRandom() % 2 == 0) {
                        dotX[dindex] = (short) (x * cellWidth + 9 + xOfs);
                        dotY[dindex] = (short) (y * cellHeight + 12 + yOfs);
                        dindex++;
                    }
                    if (nextRandom() % 2 == 0) {
                        dotX[dindex] = (short) (x * cellWidth + 11 + xOfs);
                        dotY[dindex] = (short) (y * cellHeight + 22 + yOfs);
                        dindex++;
                    }
                } else if (toUnsigned(mapData[tptr]) == 78) {
                    dotX[dindex] = (short) (x * cellWidth + 2 + xOfs);
                    dotY[dindex] = (short) (y * cellHeight + 16 + yOfs);
                    dindex++;
                }
                tptr++;
            }
        }
        int cycle = 0;
        // Phases are staggered 0, 1, 2 so neighbouring dots blink out of step. Leftover slots
        // become -1, which means hidden.
        for (int i = 0; i < dindex; i++) {
            dotState[i] = (byte) (cycle++ % 3);
        }
        for (int i = dindex; i < dotState.length; i++) {
            dotState[i] = -1;
        }
        dotTimer = 0;
    }

    private static void advanceDots(int elapsed) {
        int limitYMin = viewCenterY - halfHeight - 30;
        int limitYMax = viewCenterY + halfHeight + 30;
        int limitXMin = viewCenterX - halfWidth - 30;
        int limitXMax = viewCenterX + halfWidth + 30;
        dotTimer += elapsed;
        // One blink step runs per 200 ms. For example, 150 left over plus 470 elapsed runs three
        // steps and keeps 20.
        while (dotTimer > 200) {
            for (int i = 0; i < dotState.length; i++) {
                // Dots beyond the view plus a 30-pixel margin are hidden. A hidden dot back in
                // range steps from -1 to 0 and shows again.
                if (dotX[i] < limitXMin || dotX[i] > limitXMax || dotY[i] < limitYMin || dotY[i] > limitYMax) {
                    dotState[i] = -1;
                } else {
                    dotState[i]++;
                    if (dotState[i] == 3) {
                        dotState[i] = 0;
                    }
                }
            }
            dotTimer -= 200;
        }
    }

    private static void drawDots(Graphics g) {
        int baseX = halfWidth - viewCenterX;
        int baseY = halfHeight - viewCenterY;
        for (int i = 0; i < dotState.length; i++) {
            if (dotState[i] <= -1) {
                continue;
            }
            switch (dotState[i]) {
                case 0 -> SpriteSheet.drawFrame(baseX + dotX[i], baseY + dotY[i], 377, g);
                case 1 -> SpriteSheet.drawFrame(baseX + dotX[i], baseY + dotY[i], 378, g);
                case 2 -> SpriteSheet.drawFrame(baseX + dotX[i], baseY + dotY[i], 379, g);
            }
        }
    }

    public static final void initUnits() {
        // Indices 0..23 are head frames, three per direction starting at direction*3. Index 24 is
        // the state 4 head, 25..32 are bodies at 25+direction, and 33 is the body drawn with the
        // state 4 head.
        frameIds = new int[]{
                401, 402, 403, 413, 414, 415,
                404, 405, 406, 416, 417, 418,
                398, 399, 400, 410, 411, 412,
                407, 408, 409, 419, 420, 421,
                430,
                423, 427,
                424, 428,
                422, 426,
                425, 429,
                431
        };
        for (int i = 0; i < 40; i++) {
            if (i == 0) {
                // Unit 0 starts within one half-screen of the view centre. The remainder may be
                // negative, so it can land on either side.
                unitX[i] = (short) (viewCenterX + nextRandom() % halfWidth);
                unitY[i] = (short) (viewCenterY + nextRandom() % halfHeight);
            } else {
                // Other units start anywhere in the world. Math.abs keeps the remainder
                // non-negative.
                unitX[i] = (short) Math.abs(nextRandom() % (cellWidth * mapWidth));
                unitY[i] = (short) Math.abs(nextRandom() % (cellHeight * mapHeight));
            }
            unitDirection[i] = (byte) Math.abs(nextRandom() % 8);
            setUnitState((short) i, new byte[]{0});
            spawnTimers[i] = 0;
            // Starting size is 30..49.
            unitSize[i] = (short) (30 + Math.abs(nextRandom() % 20));
        }
        moveAccumulator = 0;
        fadeAccumulator = 0;
        spawnIndex = 0;
        turnBias = 1;
        // World size is stored as a short, so cellWidth*mapWidth must fit in one.
        worldWidth = (short) (cellWidth * mapWidth);
        worldHeight = (short) (cellHeight * mapHeight);
        for (int i = 0; i < 40; i++) {
            // -1 marks a streak slot as unused, and drawUnits skips it.
            spawnHeight[i] = -1;
        }
    }

    public static final void setUnitState(short statex, byte[] possArray) {
        byte newState = possArray[0];
        // The random draw happens only when there is a choice. A single entry makes no nextRandom
        // call.
        if (possArray.length > 1) {
            int newIdx = Math.abs(nextRandom() % possArray.length);
            newState = possArray[newIdx];
        }
        unitState[statex] = newState;
        switch (newState) {
            case 0:
            case 1:
            case 2:
            case 3:
                // States 0..3 restart at the first frame of the direction row. State 4 uses
                // frameIds[24].
                unitFrame[statex] = (short) (unitDirection[statex] * 3);
                break;
            case 4:
                unitFrame[statex] = 24;
                break;
        }
        // Every state change sets a timer of 2000..3999 ms.
        stateTimer[statex] = 2000 + Math.abs(nextRandom() % 2000);
    }

    public static final void changeDirection(short statex) {
        int turnChance = nextRandom() >>> 1;
        // A 90% chance to turn to an adjacent direction. Directions 0 and 7 wrap to each other.
        if (turnChance % 100 < 90) {
            byte[] dirOptions = new byte[2];
            if (unitDirection[statex] == 0) {
                dirOptions[0] = 7;
                dirOptions[1] = 1;
            } else if (unitDirection[statex] == 7) {
                dirOptions[0] = 0;
                dirOptions[1] = 6;
            } else {
                dirOptions[0] = (byte) (unitDirection[statex] - 1);
                dirOptions[1] = (byte) (unitDirection[statex] + 1);
            }
            int idxOpt = Math.abs(nextRandom() % 2);
            unitDirection[statex] = dirOptions[idxOpt];
            unitFrame[statex] = (short) (unitDirection[statex] * 3);
            turnBias = -1 + nextRandom() % 3;
        }
        // The next turn check comes in 500..2499 ms.
        moveTimer[statex] = 500 + Math.abs(nextRandom() % 2000);
    }

    public static final void tickSpawner(int unitIdx, int elapsed) {
        spawnTimers[unitIdx] += elapsed;
        if (spawnTimers[unitIdx] > 5000) {
            spawnTimers[unitIdx] = 0;
            // The unsigned shift makes the value non-negative, so % 100 gives 0..99 and this is a
            // 50% chance.
            int spawnChance = nextRandom() >>> 1;
            if (spawnChance % 100 < 50) {
                spawnX[spawnIndex] = unitX[unitIdx];
                spawnY[spawnIndex] = unitY[unitIdx];
                spawnHeight[spawnIndex] = unitSize[unitIdx];
                spawnMaxHeight[spawnIndex] = unitSize[unitIdx];
                // Both results, 0 and 1, end as 1.
                spawnType[spawnIndex] = Math.abs(nextRandom() % 2);
                if (spawnType[spawnIndex] == 0) {
                    spawnType[spawnIndex] = 1;
                }
                // A ring buffer of 40 slots, so the 41st spawn overwrites the oldest.
                spawnIndex++;
                if (spawnIndex >= 40) {
                    spawnIndex = 0;
                }
            }
        }
    }

    public static final void moveUnit(int unitIdx, int velX, int velY, int velSize) {
        int moveX = velX;
        int moveY = velY;
        // With unit velocity, direction 0 moves (0,+1), 1 (-1,+1), 2 (-1,0), 3 (-1,-1), 4 (0,-1),
        // 5 (+1,-1), 6 (+1,0) and 7 (+1,+1).
        switch (unitDirection[unitIdx]) {
            case 0 -> moveX = 0;
            case 1 -> moveX *= -1;
            case 2 -> {
                moveX *= -1;
                moveY = 0;
            }
            case 3 -> {
                moveX *= -1;
                moveY *= -1;
            }
            case 4 -> {
                moveY *= -1;
                moveX = 0;
            }
            case 5 -> moveY *= -1;
            case 6 -> moveY = 0;
        }
        unitX[unitIdx] += moveX;
        unitY[unitIdx] += moveY;
        unitSize[unitIdx] += velSize;
        // Size is clamped to 30..50 only when velSize changes it.
        if (velSize != 0) {
            if (unitSize[unitIdx] < 30) {
                unitSize[unitIdx] = 30;
            } else if (unitSize[unitIdx] > 50) {
                unitSize[unitIdx] = 50;
            }
        }
        // Leaving an edge jumps to the opposite one. y wraps over 0..worldHeight+50.
        if (unitX[unitIdx] < 0) {
            unitX[unitIdx] = worldWidth;
        } else if (unitX[unitIdx] > worldWidth) {
            unitX[unitIdx] = 0;
        }
        if (unitY[unitIdx] < 0) {
            unitY[unitIdx] = (short) (worldHeight + 50);
        } else if (unitY[unitIdx] > worldHeight + 50) {
            unitY[unitIdx] = 0;
        }
    }

    public static final void update2(int elapsed) {
        moveAccumulator += elapsed;
        // One behaviour step runs per 150 ms of accumulated time. Several steps run if elapsed is
        // large.
        while (moveAccumulator > 150) {
            for (int j = 0; j < 40; j++) {
                boolean stateExpired = false;
                boolean moveExpired = false;
                moveTimer[j] -= elapsed;
                stateTimer[j] -= elapsed;
                if (stateTimer[j] < 0) {
                    stateExpired = true;
                }
                if (moveTimer[j] < 0) {
                    moveExpired = true;
                }
                // Only the wandering states 0 and 1 turn when their move timer runs out.
                if (moveExpired && unitState[j] < 2) {
                    changeDirection((short) j);
                }
                switch (unitState[j]) {
                    case 0 -> {
                        if (stateExpired) {
                            // Duplicate entries weight the draw: state 1 half the time, states 0
                            // and 2 a quarter each.
                            setUnitState((short) j, new byte[]{0, 1, 1, 2});
                        }
                        moveUnit(j, 1, 1, 0);
                        tickSpawner(j, elapsed);
                    }
                    case 1 -> {
                        if (stateExpired) {
                            setUnitState((short) j, new byte[]{1, 0});
                        }
                        // turnBias is one shared value, so the last unit to turn sets the size
                        // drift of every unit in state 1.
                        moveUnit(j, 1, 1, turnBias * 1);
                        tickSpawner(j, elapsed);
                        // Keeps the direction row and cycles the column 0, 1, 2: frame 7 becomes
                        // 8, and frame 8 becomes 6.
                        unitFrame[j] = (short) (3 * (unitFrame[j] / 3) + (unitFrame[j] + 1) % 3);
                    }
                    case 2 -> {
                        unitFrame[j] = (short) (3 * (unitFrame[j] / 3) + (unitFrame[j] + 1) % 3);
                        moveUnit(j, 1, 1, 0);
                        // This shrink is outside moveUnit's clamp, so the size falls below 30,
                        // down to 0.
                        unitSize[j]--;
                        if (unitSize[j] <= 0) {
                            unitSize[j] = 0;
                            int thisTile = tileTypeAt(unitX[j] / cellWidth, unitY[j] / cellHeight);
                            // The tile under the unit picks the next state. Types 8, 6, 9 and 10
                            // go straight to regrowing; other types rest in state 4 first.
                            if (thisTile == 8 || thisTile == 6 || thisTile == 9 || thisTile == 10) {
                                setUnitState((short) j, new byte[]{3});
                            } else {
                                setUnitState((short) j, new byte[]{4});
                            }
                        }
                    }
                    case 3 -> {
                        moveUnit(j, 1, 1, 0);
                        unitSize[j]++;
                        unitFrame[j] = (short) (3 * (unitFrame[j] / 3) + (unitFrame[j] + 1) % 3);
                        // Growth also bypasses the clamp. Past 30 the unit returns to wandering.
                        if (unitSize[j] > 30) {
                            setUnitState((short) j, new byte[]{0});
                        }
                    }
                    case 4 -> {
                        // State 4 does not move; it waits out its timer, then regrows.
                        if (stateExpired) {
                            setUnitState((short) j, new byte[]{3});
                        }
                    }
                }
            }
            moveAccumulator -= 150;
        }
        fadeAccumulator += elapsed;
        while (fadeAccumulator > 50) {
            for (int i = 0; i < 40; i++) {
                if (spawnHeight[i] > 0) {
                    spawnHeight[i]--;
                    if (spawnHeight[i] < 0) {
                        spawnHeight[i] = 0;
                    }
                }
                if (spawnMaxHeight[i] > 1) {
                    // The maximum lags the falling height by at most spawnType, so the drawn
                    // streak stays short while it falls. With spawnType 1, height 38 and max 40
                    // give a gap of 2, so max drops to 39.
                    if (spawnMaxHeight[i] - spawnHeight[i] > spawnType[i] || spawnMaxHeight[i] <= spawnType[i] || spawnHeight[i] == 0) {
                        spawnMaxHeight[i]--;
                    }
                    // When a streak finishes on tile types 8, 6, 9 or 10, the slot is cleared to
                    // -1. Elsewhere, height 0 and max 1 leave a 1-pixel mark that is drawn until
                    // the slot is reused.
                    if (spawnMaxHeight[i] <= 1) {
                        spawnMaxHeight[i] = 1;
                        int tid = tileTypeAt(spawnX[i] / cellWidth, spawnY[i] / cellHeight);
                        if (tid == 8 || tid == 6 || tid == 9 || tid == 10) {
                            spawnHeight[i] = -1;
                        } else {
                            spawnHeight[i] = 0;
                        }
                    }
                }
            }
            fadeAccumulator -= 50;
        }
    }

    public static final void drawUnits(Graphics g, boolean heads) {
        int baseX = halfWidth - viewCenterX;
        int baseY = halfHeight - viewCenterY;
        // When heads is true, units are drawn with the head raised unitSize pixels above the body.
        // When false, spawn streaks are drawn.
        if (heads) {
            for (int i = 0; i < 40; i++) {
                if (unitFrame[i] > -1) {
                    int bodFrame = 25 + unitDirection[i];
                    if (frameIds[unitFrame[i]] == 430) {
                        bodFrame = 33;
                    }
                    SpriteSheet.drawFrame(baseX + unitX[i], baseY + unitY[i], frameIds[bodFrame], g);
                    SpriteSheet.drawFrame(baseX + unitX[i], baseY + unitY[i] - unitSize[i], frameIds[unitFrame[i]], g);
                }
            }
        } else {
            // 16777215 is 0xFFFFFF, which is white.
            g.setColor(16777215);
            for (int i = 0; i < 40; i++) {
                if (spawnHeight[i] > -1) {
                    // A 1-pixel-wide streak starting at spawnY-spawnMaxHeight and
                    // spawnMaxHeight-spawnHeight pixels tall.
                    g.fillRect(baseX + spawnX[i], baseY + spawnY[i] - spawnMaxHeight[i], 1, spawnMaxHeight[i] - spawnHeight[i]);
                }
            }
        }
    }

    private static void layoutTiles(byte[] ids) {
        int granularity = 300;
        int totalTiles = 100;
        short[] ptx = tileX;
        short[] pty = tileY;
        byte[] ptk = tileKind;
        short[] ptc = tileCount;
        // A first id of 2 selects the alternate set of 25 tiles swept every 150 units. Anything
        // else selects the 100-tile set swept every 300.
        if (ids[0] == 2) {
            granularity = 150;
            totalTiles = 25;
            ptx = altTileX;
            pty = altTileY;
            ptk = altTileKind;
            ptc = altTileCount;
            sweepPosition2 = 0;
        } else {
            sweepPosition1 = 0;
        }
        // Per-row counts of matching cells, used by pickTileIndex. ptc must have at least
        // mapHeight entries.
        for (int y = 0; y < mapHeight; y++) {
            int count = 0;
            for (int x = 0; x < mapWidth; x++) {
                for (int i = 0; i < ids.length; i++) {
                    if (tileTypeAt(x, y) == ids[i]) {
                        count++;
                        break;
                    }
                }
            }
            ptc[y] = (short) count;
        }
        // Every tile is parked at -10 with kind -1 before the first sweep places them.
        for (int i = 0; i < totalTiles; i++) {
            ptx[i] = -10;
            pty[i] = -10;
            ptk[i] = -1;
        }
        // One more than the granularity guarantees at least one sweep, since the sweep position
        // was just reset to 0.
        moveTiles(granularity + 1, ids);
        int counter = 0;
        // Starting kinds are staggered over 0..length-2 so tiles animate out of phase. Ids other
        // than 8 and 2 keep the kinds the sweep left.
        for (int i = 0; i < totalTiles; i++) {
            if (ids[0] == 8) {
                ptk[i] = (byte) (counter++ % (set1Frames.length - 1));
            } else if (ids[0] == 2) {
                ptk[i] = (byte) (counter++ % (set2Frames.length - 1));
            }
        }
    }

    // Places the tile on every density-th matching map cell, scanning rows openRow..closedRow from baseCol.
    private static void placeTile(int tileIdx, int density, int openRow, int closedRow, int baseCol, byte[] tileTypes) {
        short[] ptx = tileX;
        short[] pty = tileY;
        byte[] ptk = tileKind;
        if (tileTypes[0] == 2) {
            ptx = altTileX;
            pty = altTileY;
            ptk = altTileKind;
        }
        int x = baseCol;
        int hits = 0;
        int placeX = 0;
        boolean found = false;
        while (!found) {
            for (int i = 0; i < tileTypes.length; i++) {
                if (tileTypeAt(x, openRow) == tileTypes[i]) {
                    if (++hits % density == 0) {
                        placeX = x * cellWidth + Math.abs(nextRandom()) % cellWidth;
                        found = true;
                        break;
                    }
                    break;
                }
            }
            if (!found) {
                x++;
                if (x >= mapWidth) {
                    // Wrapping returns to baseCol, not 0, so columns left of baseCol are never
                    // scanned. Hits keep counting across rows.
                    x = baseCol;
                    if (++openRow > closedRow) {
                        // If no cell is found up to closedRow, the tile is hidden with kind -1.
                        ptk[tileIdx] = -1;
                        return;
                    }
                }
            }
        }
        ptx[tileIdx] = (short) placeX;
        pty[tileIdx] = (short) (openRow * cellHeight + Math.abs(nextRandom()) % cellHeight);
    }

    // Returns the column of a randomly chosen matching cell in the row, or the drawn count if none is reached.
    private static int pickTileIndex(int row, byte[] tileTypes, short rowCount) {
        int found = 0;
        if (rowCount == 0) {
            return 0;
        }
        // A drawn count of 0 never matches, because found is already 1 at the first comparison, so
        // it returns 0.
        int searchCount = Math.abs(nextRandom() % rowCount);
        for (int x = 0; x < mapWidth; x++) {
            for (int i = 0; i < tileTypes.length; i++) {
                if (tileTypeAt(x, row) == tileTypes[i] && ++found == searchCount) {
                    searchCount = x;
                    break;
                }
            }
        }
        return searchCount;
    }

    private static void moveTiles(int amount, byte[] tileTypes) {
        int granularity = 300;
        int startIndex = sweepPosition1;
        int totalTiles = 100;
        short[] pty = tileY;
        byte[] ptk = tileKind;
        short[] ptc = tileCount;
        if (tileTypes[0] == 2) {
            granularity = 150;
            startIndex = sweepPosition2;
            totalTiles = 25;
            pty = altTileY;
            ptk = altTileKind;
            ptc = altTileCount;
        }
        // The sweep runs once per full granularity. The leftover below it is stored in the sweep
        // position for the next call.
        int accumulated = startIndex + amount;
        int limitYMin = viewCenterY - halfHeight - 30;
        int limitYMax = viewCenterY + halfHeight + 30;
        while (accumulated > granularity) {
            int startCol = (viewCenterX - halfWidth) / cellWidth;
            int startRow = (viewCenterY - halfHeight) / cellHeight;
            int endCol = (viewCenterX + halfWidth) / cellWidth;
            int endRow = (viewCenterY + halfHeight) / cellHeight;
            int count = 0;
            int openRow;
            for (int x = startCol; x <= endCol; x++) {
                for (int y = startRow; y <= endRow; y++) {
                    for (int i = 0; i < tileTypes.length; i++) {
                        if (tileTypeAt(x, y) == tileTypes[i]) {
                            count++;
                            break;
                        }
                    }
                }
            }
            // With no matching cell in view the method returns before saving, so the sweep
            // position keeps its old value and this call's amount is dropped.
            if (count == 0) {
                return;
            }
            // Spreads the tiles over the matching cells in view. With 250 matching cells and 100
            // tiles the density is 3, so a tile goes on every third match.
            int density = (count / totalTiles) + 1;
            int scrollDir = 1;
            if (mapY < actionTimer) {
                scrollDir = -1;
            }
            for (int i = 0; i < totalTiles; i++) {
                if (pty[i] < limitYMin - 1 || pty[i] > limitYMax + 1) {
                    // Tile left the view vertically: respawn it at the edge it scrolls in from.
                    openRow = scrollDir > 0 ? endRow - 1 : startRow;
                    // With scrollDir 1 the tile respawns in the last two visible rows; otherwise
                    // it respawns in the first two.
                    int closedRow = scrollDir > 0 ? endRow : startRow + 1;
                    int baseCol = pickTileIndex(openRow, tileTypes, ptc[openRow]);
                    placeTile(i, density, openRow, closedRow, baseCol, tileTypes);
                } else if ((tileTypes[0] == 8 && (ptk[i] < 0 || ptk[i] == 4 || ptk[i] > set1Frames.length - 2))
                        || (tileTypes[0] == 2 && (ptk[i] < 0 || ptk[i] == 6 || ptk[i] > set2Frames.length - 2))) {
                    // Kinds restart here on reaching 4 in set 1 or 6 in set 2. Set 1 therefore
                    // animates kinds 0..3 or 5 onward, and set 2 kinds 0..5 or 8 onward. This
                    // needs endRow greater than startRow, otherwise the modulo divides by zero.
                    int randy = startRow + Math.abs(nextRandom() % (endRow - startRow));
                    int randx = pickTileIndex(randy, tileTypes, ptc[randy]);
                    placeTile(i, density, randy, endRow, randx, tileTypes);
                    if (tileTypes[0] == 8) {
                        if (nextRandom() % 2 == 0) {
                            ptk[i] = 0;
                        } else {
                            ptk[i] = 5;
                        }
                    } else if (tileTypes[0] == 2) {
                        if (((nextRandom() >>> 1) % 100) < 25) {
                            ptk[i] = 0;
                        } else {
                            ptk[i] = 8;
                        }
                    }
                } else {
                    // Any other kind advances one frame per sweep.
                    ptk[i]++;
                }
            }
            accumulated -= granularity;
        }
        if (tileTypes[0] == 8) {
            sweepPosition1 = accumulated;
        } else {
            sweepPosition2 = accumulated;
        }
    }

    private static void drawTiles(Graphics g, byte layout) {
        int baseX = halfWidth - viewCenterX;
        int baseY = halfHeight - viewCenterY;
        int totalTiles = 100;
        short[] ptx = tileX;
        short[] pty = tileY;
        byte[] ptk = tileKind;
        int[] activeFrames = set1Frames;
        if (layout == 2) {
            totalTiles = 25;
            ptx = altTileX;
            pty = altTileY;
            ptk = altTileKind;
            activeFrames = set2Frames;
        }
        for (int i = 0; i < totalTiles; i++) {
            // Kind -1 is hidden; any other kind indexes the active frame set.
            if (ptk[i] > -1) {
                SpriteSheet.drawFrame(baseX + ptx[i], baseY + pty[i], activeFrames[ptk[i]], g);
            }
        }
    }
}
