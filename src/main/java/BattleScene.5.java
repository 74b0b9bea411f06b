import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScene extends BaseScreen {

    public static byte mode2 = 1;
    public static boolean active2 = true;

    /**
     * Frame time per tile type for the player's walk cycle, indexed by the value from tileTypeAt.
     */
    private static final int[] tileWidths = { 200, 200, 200, 200, 200, 200, 333, 333, 200, 333, 333, 333, 200 };

    public static int currentSlot = 0;
    public static final int screenWidth2 = BaseScreen.screenWidth;
    public static final int screenHeight2 = BaseScreen.screenHeight;
    /**
     * The static field is reached through a null cast. No instance is dereferenced, so this cannot
     * throw. Odd widths truncate, for example 175 gives 87.
     */
    public static final int halfWidth = ((BattleScene)null).screenWidth2 >> 1;
    public static final int halfHeight = ((BattleScene)null).screenHeight2 >> 1;
    public static int cellWidth;
    public static int cellHeight;
    public static int frameCounter;
    public static int cursorY2;

    public static int mapWidth;
    public static int mapHeight;
    public static byte[] mapData;

    public static int targetX;
    public static int targetY;
    public static int mapX;
    public static int mapY;
    public static int frameTimer;
    public static int actionTimer;
    public static int fadeLevel;
    public static int goalY;
    public static int lastGoalX;
    public static int lastGoalY;
    public static int viewCenterX;
    public static int viewCenterY;

    public static int[] entityX = new int[80];
    public static int[] entityY = new int[80];

    public static int animTick;
    private static int hitX;
    private static int hitY;
    private static byte[][] tileMap;
    private static byte[] tileLookup = new byte[256];

    /**
     * The cache size is the screen size rounded up to even, for example 175 becomes 176.
     */
    public static final int cacheWidth = (BaseScreen.screenWidth + 1 >> 1) << 1;
    public static final int cacheHeight = (BaseScreen.screenHeight + 1 >> 1) << 1;
    public static final int centerX = BaseScreen.screenWidth + 1 >> 1;
    public static final int halfCacheHeight = BaseScreen.screenHeight + 1 >> 1;
    public static Image backImage = null;
    public static Graphics backGraphics = null;
    public static boolean dirty2 = false;
    /**
     * One label per cooldown slot. The two arrays must keep the same length.
     */
    private static final char[][] labelChars = {{ 'H', 'S', 'U', 'S' }, { 'A', 'M', 'E', 'N' }, { 'P', 'A', 'H' } };

    private static int[] cooldowns = new int[3];
    private static boolean overlayEnabled;
    private static int overlayX;
    private static int overlayY;
    private static boolean cycling = false;
    private static int cursor = 0;
    /**
     * cursor and cursorEnd index a ring of 32 entries (0..31).
     */
    private static int cursorEnd = 31;
    public static int energy;
    private static int defaultDir = 0;
    private static int downDir = 1;
    private static int leftDir = 2;
    private static int rightDir = 3;
    /**
     * Each table has four entries. The overlay tables are read with the same step as the left and
     * right frames, so the lengths must match.
     */
    private static final int[] idleFrames = { 193, 194, 195, 196 };
    private static final int[] downFrames = { 197, 198, 199, 200 };
    private static final int[] leftFrames = { 183, 185, 187, 185 };
    private static final int[] rightFrames = { 221, 190, 192, 190 };
    private static final int[] leftOverlay = { 184, 186, 188, 186 };
    private static final int[] rightOverlay = { 220, 189, 191, 189 };
    private static int currentFrame;
    private static int currentDir;
    private static final int[] glyphIndex;

    private static char[][] entryNames;
    private static boolean aimVisible;
    private static boolean aimReady;
    private static int aimX;
    private static int aimY;
    private static int alarmTimer;
    private static boolean busy;
    private static short cursorX;
    private static short cursorY;
    private static boolean markerVisible;
    private static boolean targetFlag;
    private static int colorA;
    private static int colorB;
    private static byte[] unitType;
    private static boolean[] active;
    private static boolean[] activeBoxes;
    private static boolean[] activeCars;
    private static boolean[] attacking;
    private static byte[] entityCount;
    private static boolean[] entityFacing;
    private static int[] entityPixelX;
    private static int[] entityPixelY;
    private static int[][] cloudX;
    private static byte[][] cloudTypes;
    private static byte[][] cloudSpeeds;
    private static int resultX;
    private static int resultY;

    private static final int[][] spriteFrames;

    private static byte[][] extraDx;
    private static byte[][] extraDy;
    private static int[][] extraIndex;
    private static byte[] buildingFlags;
    private static short[] buildingX;
    private static short[] buildingY;
    private static boolean[] buildingVisible;
    private static boolean[] buildingOwned;
    private static boolean[] buildingTargeted;
    private static byte[] buildingRange;
    private static boolean[] buildingShielded;

    private static void stepEntity(int dir) {
        // collisions are tested at the feet, 8 pixels below the position
        int footOffset = 524288;
        int curX = mapX;
        int curY = mapY + footOffset;
        int newX = curX;
        int newY = curY;
        int speed;
        // A score of 0 is raised to 1 so that a held key always moves at least one step.
        if ((speed = scoreAtPoint(targetX, curY >> 16, true)) == 0) {
           ++speed;
        }

        int dirCount = 0;
        if ((currentSlot & 4) != 0) {
           ++dirCount;
        }

        if ((currentSlot & 8) != 0) {
           ++dirCount;
        }

        if ((currentSlot & 1) != 0) {
           ++dirCount;
        }

        if ((currentSlot & 2) != 0) {
           ++dirCount;
        }

        // diagonal movement is slowed down by sqrt(2)
        if (dirCount > 1) {
           // Example: speed 5 becomes 3 when two direction bits are held, since 5000 / 1414
           // truncates to 3.
           speed = (speed * 1000) / 1414;
        }

        // Left wins over right and up over down when both bits of a pair are set.
        if ((currentSlot & 4) != 0) {
           newX -= (dir << 4) * speed;
        } else if ((currentSlot & 8) != 0) {
           newX += (dir << 4) * speed;
        }

        if ((currentSlot & 1) != 0) {
           newY -= (dir << 4) * speed;
        } else if ((currentSlot & 2) != 0) {
           newY += (dir << 4) * speed;
        }

        int clampedX = clampCoord(newX, true);
        int clampedY = clampCoord(newY, false);
        int oldCol = curX / cellWidth >> 16;
        int oldRow = curY / cellHeight >> 16;
        int newCol = clampedX / cellWidth >> 16;
        int newRow = clampedY / cellHeight >> 16;
        // A destination cell whose tile type is 0 refuses the whole move.
        if (tileTypeAt(newCol, newRow) == 0) {
           return;
        }

        boolean blocked = false;

        // Every cell in the 3x3 block around the old cell is checked against the movement segment.
        for (int rowOffset = -1; rowOffset < 2; ++rowOffset) {
           for (int colOffset = -1; colOffset < 2; ++colOffset) {
              if (isPathBlocked(oldCol + colOffset, oldRow + rowOffset, curX, curY, clampedX, clampedY)) {
                 blocked = true;
                 break;
              }
           }
        }

        if (blocked) {
           return;
        }

        // If only one axis leads onto passable terrain, movement slides along that axis. The other
        // axis is applied only when the diagonal target cell is also passable.
        if (terrainScoreAt(oldCol, newRow, true) > 0) {
           if (terrainScoreAt(newCol, newRow, true) > 0) {
              curX = clampedX;
           }

           curY = clampedY;
        } else {
           if (terrainScoreAt(newCol, oldRow, true) <= 0) {
              return;
           }

           if (terrainScoreAt(newCol, newRow, true) > 0) {
              curY = clampedY;
           }

           curX = clampedX;
        }

        int finalCol = curX / cellWidth >> 16;
        int finalRow = curY / cellHeight >> 16;
        if (oldCol == finalCol && oldRow == finalRow) {
           mapX = curX;
           mapY = curY - footOffset;
           updateTiles();
           moveCamera(targetX, targetY);
        } else {
           mapX = curX;
           mapY = curY - footOffset;
           updateTiles();
           // Only a cell change with a new fadeLevel/goalY pair restarts cycling. cursorEnd is set
           // to the entry before cursor in the 32-entry ring, so 0 wraps to 31.
           if (lastGoalX != fadeLevel || lastGoalY != goalY) {
              cycling = true;
              cursorEnd = cursor - 1;
              if (cursorEnd < 0) {
                 cursorEnd = 31;
              }

              lastGoalX = fadeLevel;
              lastGoalY = goalY;
           }

           moveCamera(targetX, targetY);
        }
     }

    private static int clampCoord(int value, boolean horizontal) {
        if (horizontal) {
           // The lower limits are 8 pixels horizontally and 12 pixels vertically, in 16.16.
           if (value < 524288) {
              value = 524288;
           }

           // Subtraction binds tighter than the shift, so the whole pixel limit is converted to
           // fixed point. For example, 20 cells of 16 pixels allow at most 311 pixels.
           if (value > ((mapWidth * cellWidth) - 8) - 1 << 16) {
              value = ((mapWidth * cellWidth) - 8) - 1 << 16;
           }
        } else {
           if (value < 786432) {
              value = 786432;
           }

           if (value > ((mapHeight * cellHeight) - 6) - 1 << 16) {
              value = ((mapHeight * cellHeight) - 6) - 1 << 16;
           }
        }

        return value;
     }

     public static final int getTileFlag(int index) {
        // The byte is read as 0..255 so that it always indexes the 256-entry lookup.
        int tile = toUnsigned(mapData[index]);
        return tileLookup[tile] != -1 ? tileLookup[tile] : -1;
     }

     private static void setCamera(int camX, int camY) {
        // The view centre is kept at least half a cache away from each map edge, so the view never
        // shows beyond the map.
        if (camX < centerX) {
           camX = centerX;
        } else if (camX >= (mapWidth * cellWidth) - centerX) {
           camX = (mapWidth * cellWidth) - centerX;
        }

        if (camY < halfCacheHeight) {
           camY = halfCacheHeight;
        } else if (camY >= (mapHeight * cellHeight) - halfCacheHeight) {
           camY = (mapHeight * cellHeight) - halfCacheHeight;
        }

        viewCenterX = camX;
        viewCenterY = camY;
     }

     private static void moveCamera(int camX, int camY) {
        int oldX = viewCenterX;
        int oldY = viewCenterY;
        setCamera(camX, camY);
        int newX = viewCenterX;
        int newY = viewCenterY;
        // updateViewport receives both the old and new centres, and only when the centre actually
        // moved.
        if (oldX != newX || oldY != newY) {
           updateViewport(oldX, oldY, newX, newY);
        }

     }

     private static void updateVisibility() {
        // A 30-pixel margin around the screen keeps things just off screen marked visible. Entity
        // positions are 16.16, while building positions are plain pixels.
        int left = viewCenterX - halfWidth - 30;
        int top = viewCenterY - halfHeight - 30;
        int right = viewCenterX + halfWidth + 30;
        int bottom = viewCenterY + halfHeight + 30;

        int i;
        // Only the first 32 entity slots are considered.
        for (i = 0; i < 32; ++i) {
           if (entityPixelX[i] >> 16 >= left && entityPixelX[i] >> 16 <= right && entityPixelY[i] >> 16 >= top && entityPixelY[i] >> 16 <= bottom) {
              activeCars[i] = true;
           } else {
              activeCars[i] = false;
           }
        }

        for (i = 0; i < buildingVisible.length; ++i) {
           if (buildingX[i] >= left && buildingX[i] <= right && buildingY[i] >= top && buildingY[i] <= bottom) {
              buildingVisible[i] = true;
           } else {
              buildingVisible[i] = false;
           }
        }

     }

     private static void drawEntities(Graphics graphics) {
        int originX = viewCenterX - halfWidth;
        int originY = viewCenterY - halfHeight;

        int i;
        for (i = 0; i < 32; ++i) {
           if (active[i] && activeCars[i]) {
              boolean facing = entityFacing[i];
              int spriteId = -1;
              switch (unitType[i]) {
                 case 0:
                    spriteId = facing ? 225 : 205;
                    break;
                 case 1:
                    spriteId = 223;
                    break;
                 case 2:
                    spriteId = 224;
                    break;
                 case 3:
                    spriteId = facing ? 222 : 204;
              }

              int screenX = (entityPixelX[i] >> 16) - originX;
              int screenY = (entityPixelY[i] >> 16) - originY;
              Sprites.draw(screenX, screenY, spriteId, graphics);
              if (attacking[i]) {
                 Sprites.draw(screenX + 0, screenY - 26, 219, graphics);
              }
           }
        }

        if (aimVisible) {
           i = 204;
           if (aimReady) {
              i = 222;
           }

           Sprites.draw((aimX >> 16) - originX, (aimY >> 16) - originY, i, graphics);
        }
     }

     private static void drawTrails(Graphics graphics) {
        int offsetX = -viewCenterX + halfWidth + 8;
        int offsetY = -viewCenterY + halfHeight + 2;

        for (int i = 0; i < 32; ++i) {
           if (active[i] && activeCars[i]) {
              int x = (entityPixelX[i] >> 16) + offsetX;
              int y = (entityPixelY[i] >> 16) + offsetY;

              for (int n = 0; n < entityCount[i]; ++n) {
                 Sprites.draw(x, y, 203, graphics);
                 x -= 6;
                 y += 0;
              }
           }
        }

     }

     private static void drawPlayer(Graphics graphics) {
        int screenX = targetX - viewCenterX + halfWidth;
        int screenY = targetY - viewCenterY + halfHeight;
        int frame = currentFrame;
        int dir = currentDir;
        int step = 0;
        // While no direction is held, the previous frame and direction are kept, and the overlay
        // uses its first entry. Up alone uses the idle frames.
        if (currentSlot != 0) {
           int[] frames = idleFrames;
           int newDir = defaultDir;
           if ((currentSlot & 4) != 0) {
              frames = leftFrames;
              newDir = leftDir;
           } else if ((currentSlot & 8) != 0) {
              frames = rightFrames;
              newDir = rightDir;
           } else if ((currentSlot & 2) != 0) {
              frames = downFrames;
              newDir = downDir;
           }

           // The row is sampled at the feet, 8 pixels below targetY. The result indexes
           // tileWidths, so it must lie in 0..12.
           int tileType = tileTypeAt(fadeLevel, (targetY + 8) / cellHeight);
           int frameTime = tileWidths[tileType];
           // Example: animTick 650 with a 200 frame time gives step 3. A 333 tile slows the cycle.
           step = animTick / frameTime % frames.length;
           frame = frames[step];
           dir = newDir;
           currentFrame = frame;
           currentDir = newDir;
        }

        Sprites.draw(screenX, screenY, frame, graphics);
        if (dir == leftDir) {
           Sprites.draw(screenX, screenY, 206, graphics);
           Sprites.draw(screenX, screenY, leftOverlay[step], graphics);
        } else if (dir == rightDir) {
           Sprites.draw(screenX, screenY, 226, graphics);
           Sprites.draw(screenX, screenY, rightOverlay[step], graphics);
        }

     }

    private static void drawPellets(Graphics graphics) {
        int originX = viewCenterX - halfWidth;
        int originY = viewCenterY - halfHeight;

        for (int i = 0; i < buildingFlags.length; ++i) {
           // Buildings with flag bit 0 set are neither drawn nor labelled.
           if ((buildingFlags[i] & 1) == 0) {
              int x = buildingX[i];
              int y = buildingY[i];
              int spriteId = 201;
              if (buildingOwned[i]) {
                 spriteId = 202;
              }

              Sprites.draw(x - originX - 24, y - originY - 17, spriteId, graphics);
              x += 10;
              y += 34;
              if (buildingShielded[i]) {
                 Sprites.draw(x - -6 - originX, y - originY, 234, graphics);
              }

              spriteId = 203;
              if (buildingOwned[i]) {
                 spriteId = 233;
              }

              for (int n = 0; n < buildingRange[i]; ++n) {
                 Sprites.draw(x - originX, y - originY, spriteId, graphics);
                 x -= 6;
                 y += 0;
              }
           }
        }

     }

    private static void drawLabels(Graphics graphics) {
        int originX = viewCenterX - halfWidth;
        int originY = viewCenterY - halfHeight;
        int left = viewCenterX - halfWidth - 30;
        int top = viewCenterY - halfHeight - 30;
        int right = viewCenterX + halfWidth + 30;
        int bottom = viewCenterY + halfHeight + 30;
        int count = 0;

        for (int i = 0; i < buildingFlags.length; ++i) {
           if ((buildingFlags[i] & 1) == 0) {
              int labelX = buildingX[i];
              int labelY = buildingY[i];
              ++count;
              if (labelX >= left && labelX <= right && labelY >= top && labelY <= bottom) {
                 labelX += 0;
                 labelY += 24;
                 // count advances for every building with flag bit 0 clear, on screen or not.
                 // entryNames must hold one name per such building, in array order.
                 char[] name = entryNames[count - 1];
                 int width = measureLabel(name);
                 labelX -= width >> 1;
                 int screenX = labelX - originX;
                 int screenY = labelY - originY;
                 int capWidth = Sprites.frameValue(215, 2);
                 int midWidth = Sprites.frameValue(216, 2);
                 // Example: width 40, cap 6 and middle 8 start the fill at 34, so middle tiles are
                 // drawn while 34, 26, 18, 10 and 2 remain, five in all.
                 int tileX = screenX + (capWidth >> 1) - 1;
                 // fill the label background between the two end caps
                 for (int remaining = width - midWidth - (capWidth >> 1) + 5; remaining > 0; remaining -= midWidth) {
                    Sprites.draw(tileX, screenY, 216, graphics);
                    tileX += midWidth;
                 }

                 Sprites.draw(screenX - 2, screenY, 215, graphics);
                 Sprites.draw(screenX + width - (capWidth >> 1), screenY, 217, graphics);
                 drawLabel(name, screenX, screenY, graphics);
              }
           }
        }

     }

    private static int measureLabel(char[] cs) {
        int width = 0;
        for (int i = 0; i < cs.length; i++) {
            // Only uppercase letters are valid, because glyphIndex is indexed by character minus
            // 'A'. Glyphs are separated by one pixel.
            width += Sprites.frameValue(glyphIndex[cs[i] - 65], 2);
            ++width;
        }

        // The trailing gap is removed. An empty name gives -1.
        return width - 1;
    }

    private static void drawLabel(char[] cs, int x, int y, Graphics graphics) {
        for (int i = 0; i < cs.length; ++i) {
           Sprites.draw(x, y, glyphIndex[cs[i] - 65], graphics);
           x += Sprites.frameValue(glyphIndex[cs[i] - 65], 2) + 1;
        }

     }

    private static void drawLives(Graphics graphics) {
        int x = targetX - viewCenterX + halfWidth + 7;
        int y = targetY - viewCenterY + halfHeight + 18;
        int lives = 3;
        // At least one marker is always shown, even at zero or negative energy.
        if (energy < 20) {
           lives = 1;
        } else if (energy < 40) {
           lives = 2;
        }

        for (int i = 0; i < lives; ++i) {
           Sprites.draw(x, y, 233, graphics);
           x -= 6;
           y += 0;
        }

     }

    public final void paint(Graphics graphics) {
        // Nothing is drawn while mode2 is 0 or active2 is set. resume() sets active2, and pause()
        // clears it and marks the scene dirty.
        if (mode2 == 0 || active2) {
           return;
        }

        // The cache is rebuilt first. If backGraphics is still null afterwards, the frame is
        // skipped.
        rebuildCache();
        if (backGraphics == null) {
           return;
        }

        graphics.setClip(0, 0, screenWidth2, screenHeight2);
        // When the cache size differs from 176x208, the whole screen is blacked first so the area
        // outside the cache is cleared.
        if (cacheWidth != 176 || cacheHeight != 208) {
           graphics.setColor(0);
           graphics.fillRect(0, 0, screenWidth2, screenHeight2);
        }

        graphics.setClip(0, 0, cacheWidth, cacheHeight);
        if (mode2 == 2) {
           paintScene(graphics);
        } else if (mode2 == 3) {
           paintOverlay(graphics);
        } else if (mode2 == 4) {
           paintScrollScreen(graphics);
        } else {
           drawGame(graphics);
        }

        // Messages and the HUD are drawn over every mode.
        drawMessages(graphics);
        drawHud(graphics);
     }

    private static void drawMessages(Graphics graphics) {
        int y = 8;
        // Only active cooldowns get a line, 6 pixels apart, with no gap left for inactive ones.
        for (int i = 0; i < cooldowns.length; i++) {
            if (cooldowns[i] > 0) {
                drawLabel(labelChars[i], 8, y, graphics);
                y += 6;
            }
        }
     }

     private void drawHud(Graphics graphics) {
        // The HUD is drawn only while this screen is the current one.
        if (ScreenManager.current() == this) {
           int y = screenHeight2 - 8;
           int offsetX = 0;
           int offsetY = 0;
           Sprites.draw(8, y, 298, graphics);
        }

     }

    private static void drawGame(Graphics graphics) {
        // Order is significant: later layers cover earlier ones. Tile layers 8 and 2 go over units
        // and entities, and the aim arrow and particles are last.
        drawWrapped(graphics, viewCenterX, viewCenterY);
        Sprites.draw(452 - (viewCenterX - halfWidth), 1522 - (viewCenterY - halfHeight), 218, graphics);
        drawUnits(graphics, false);
        drawPellets(graphics);
        drawLabels(graphics);
        drawEntities(graphics);
        if (busy) {
           Sprites.draw(cursorX - (viewCenterX - halfWidth), cursorY - (viewCenterY - halfHeight), 224, graphics);
        }

        if (markerVisible) {
           int spriteId = 205;
           if (targetFlag) {
              spriteId = 225;
           }

           Sprites.draw((colorA >> 16) - (viewCenterX - halfWidth), (colorB >> 16) - (viewCenterY - halfHeight), spriteId, graphics);
        }

        drawTrails(graphics);
        drawTiles(graphics, (byte)8);
        drawTiles(graphics, (byte)2);
        drawStatus(graphics);
        drawDots(graphics);
        drawPlayer(graphics);
        drawLives(graphics);
        drawSprites(spriteFrames[0], activeBoxes, activeCars, 8, cloudX, cloudTypes, cloudSpeeds, null, null, entityPixelX, entityPixelY, graphics);
        drawSprites(spriteFrames[0], buildingTargeted, buildingVisible, 20, extraIndex, extraDx, extraDy, buildingX, buildingY, null, null, graphics);
        // Single-element arrays let drawSprites draw one object at the aim point. It is raised by
        // half the height of frame 222, converted to 16.16.
        if (alarmTimer < 3000) {
           boolean[] flags = new boolean[1];
           int[] posX = new int[1];
           int[] posY = new int[1];
           flags[0] = true;
           posX[0] = aimX;
           posY[0] = aimY;
           posY[0] -= Sprites.frameValue(222, 3) >> 1 << 16;
           drawSprites(spriteFrames[0], flags, flags, 8, cloudX, cloudTypes, cloudSpeeds, null, null, posX, posY, graphics);
        }

        if (overlayEnabled) {
           drawOverlay(graphics);
        }

        drawAim(graphics);
        drawUnits(graphics, true);
        drawParticles(graphics, true);
        drawParticles(graphics, false);
     }

    private static void drawSprites(int[] frames, boolean[] flags, boolean[] visible, int count, int[][] indices, byte[][] offX, byte[][] offY, short[] worldX, short[] worldY, int[] pixX, int[] pixY, Graphics graphics) {
        int slot = 0;

        // slot counts only objects that are both flagged and visible. Offsets and indices are
        // therefore read by draw order, not by the array index i.
        for (int i = 0; i < flags.length; ++i) {
           if (flags[i] && visible[i]) {
              for (int part = 0; part < count; ++part) {
                 int frameIndex;
                 // Negative entries and entries of 300 or more are skipped. For example, 150
                 // selects frames[1] and 320 draws nothing.
                 if (indices[slot][part] >= 0 && (frameIndex = indices[slot][part] / 100) < 3) {
                    int baseX;
                    int baseY;
                    if (worldX != null) {
                       baseX = worldX[i];
                       baseY = worldY[i];
                    } else {
                       baseX = pixX[i] >> 16;
                       baseY = pixY[i] >> 16;
                    }

                    Sprites.draw(baseX + offX[slot][part] - (viewCenterX - halfWidth), baseY + offY[slot][part] - (viewCenterY - halfHeight), frames[frameIndex], graphics);
                 }
              }

              // at most three objects are drawn
              if (++slot == 3) {
                 return;
              }
           }
        }

     }

     private static void drawOverlay(Graphics graphics) {
        graphics.setColor(0);
        int offsetX = (overlayX >> 16) - 40;
        int offsetY = (overlayY >> 16) - 25;

        // overlayLines is read in groups of four (x1, y1, x2, y2), relative to 40 pixels left of
        // and 25 above the overlay position. Its length must be a multiple of 4.
        for (int i = 0; i < overlayLines.length; i += 4) {
           graphics.drawLine(overlayLines[i + 0] + offsetX, overlayLines[i + 1] + offsetY, overlayLines[i + 2] + offsetX, overlayLines[i + 3] + offsetY);
        }

     }

     private static void drawAim(Graphics graphics) {
        short nearestX = -1;
        short nearestY = -1;
        // Targets whose squared distance is 1,000,000 or more (1000 pixels away) never become the
        // nearest target. Then nearestX stays -1 and no arrow is drawn.
        int bestDistance = 1000000;

        for (int i = 0; i < buildingTargeted.length; ++i) {
           if (buildingTargeted[i]) {
              int dx = targetX - buildingX[i];
              int dy = targetY - buildingY[i];
              if (dx * dx + dy * dy < bestDistance) {
                 bestDistance = dx * dx + dy * dy;
                 nearestX = buildingX[i];
                 nearestY = buildingY[i];
              }
           }
        }

        if (nearestX != -1) {
           // The test box is inset 4 pixels from the screen edges. Edges are tried left, right,
           // top, bottom, and the first crossing sets hitX and hitY.
           int left = viewCenterX - halfWidth + 4;
           int right = viewCenterX + halfWidth - 4;
           int top = viewCenterY - halfHeight + 4;
           int bottom = viewCenterY + halfHeight - 4;
           // the arrow is drawn where the line to the target leaves the screen
           if (segmentCross(targetX, targetY, nearestX, nearestY, left, top, left, bottom)) {
              drawCursor(graphics);
           } else if (segmentCross(targetX, targetY, nearestX, nearestY, right, top, right, bottom)) {
              drawCursor(graphics);
           } else if (segmentCross(targetX, targetY, nearestX, nearestY, left, top, right, top)) {
              drawCursor(graphics);
           } else if (segmentCross(targetX, targetY, nearestX, nearestY, left, bottom, right, bottom)) {
              drawCursor(graphics);
           }

        }
     }

     private static void drawCursor(Graphics graphics) {
        int x = hitX - (viewCenterX - halfWidth);
        int y = hitY - (viewCenterY - halfHeight);
        // The outer quarter of each axis counts as a corner or side band. For example, a width of
        // 176 gives a margin of 44.
        int marginX = screenWidth2 * 25 / 100;
        int marginY = screenHeight2 * 25 / 100;
        int arrow = 207;
        if (x > marginX && x < screenWidth2 - marginX) {
           if (y < halfWidth) {
              arrow = 208;
           }
        } else if (y > marginY && y < screenHeight2 - marginY) {
           arrow = x < halfWidth ? 209 : 210;
        } else if (x < marginX) {
           arrow = y < halfWidth ? 211 : 212;
        } else {
           arrow = y < halfWidth ? 213 : 214;
        }

        Sprites.draw(x, y, arrow, graphics);
     }

    // integer square root, one result bit per step
    private static int isqrt(int value) {
        // Returns the floor of the square root, for example 50 gives 7. A negative input gives 0
        // because every trial value is positive.
        int root = 0;
        int bit = 32768;
        int shift = 15;

        int currentShift;
        do {
           currentShift = shift--;
           int trial;
           if (value >= (trial = (root << 1) + bit << currentShift)) {
              root += bit;
              value -= trial;
           }

           bit >>= 1;
        } while(bit != 0);

        return root;
     }

    // intersection of segments AB and CD in 8-bit fixed point; the point on AB is stored in hitX/hitY
    private static boolean segmentCross(int ax, int ay, int bx, int by, int cx, int cy, int dx, int dy) {
        int denominator;
        if ((denominator = ax * (dy - cy) + bx * (cy - dy) + dx * (by - ay) + cx * (ay - by)) == 0) {
            return false;
        } else {
           // s and t are positions along AB and CD scaled so that 256 is the far end. For A(0,0)
           // B(100,0) C(50,-10) D(50,10) the denominator is -2000, s and t are both 128, and the
           // hit is (50,0).
           int s = (ax * (dy - cy) + cx * (ay - dy) + dx * (cy - ay) << 8) / denominator;
           int t = -(ax * (cy - by) + bx * (ay - cy) + cx * (by - ay) << 8) / denominator;
           // hitX and hitY are written whenever the lines are not parallel, even when the crossing
           // lies outside a segment and false is returned.
           hitX = ax + (s * (bx - ax) >> 8);
           hitY = ay + (s * (by - ay) >> 8);
           return 0 <= s && s <= 256 && 0 <= t && t <= 256;
        }
     }

    public static final void resume() {
        active2 = true;
     }

     public static final void pause() {
        active2 = false;
        dirty2 = true;
     }

     private static void moveToward(int speed, int curX, int curY, int destX, int destY, int scale) {
        int dx = destX - curX >> 16;
        int dy = destY - curY >> 16;
        int distance;
        // dx and dy are whole pixels. Each axis moves by its delta times the same factor, so the
        // direction is kept; for example, 30 and 40 give a distance of 50.
        if ((distance = isqrt(dx * dx + dy * dy)) > 0) {
           int score = scoreAtPoint(curX >> 16, curY >> 16, false);
           int step;
           // The step is raised to 1 so that a zero score still moves.
           if ((step = score * scale * 6 / 10 >> 8) == 0) {
              ++step;
           }

           int factor = (speed << 4) * step / distance;
           int nextX = curX + dx * factor;
           int nextY = curY + dy * factor;
           // The next position is clamped so it never passes the destination on either axis.
           if (curX < destX && nextX > destX) {
              nextX = destX;
           }

           if (curY < destY && nextY > destY) {
              nextY = destY;
           }

           if (curX > destX && nextX < destX) {
              nextX = destX;
           }

           if (curY > destY && nextY < destY) {
              nextY = destY;
           }

           resultX = nextX;
           resultY = nextY;
        } else {
           // A zero distance snaps straight to the destination.
           resultX = destX;
           resultY = destY;
        }

     }
}
