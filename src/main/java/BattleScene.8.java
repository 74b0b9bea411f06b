import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state is static, so only one battle scene exists at a time, and every method shares these
 * fields.
 */
public final class BattleScene extends BaseScreen
{
   public static byte mode2 = 1;
   public static boolean active2 = true;

   private static final int[] slotWidths = {200, 200, 200, 200, 200, 200, 333, 333, 200, 333, 333, 333, 200};

   public static int currentSlot = 0;

   public static final int screenWidth2 = screenWidth;
   public static final int screenHeight2 = screenHeight;
   public static final int halfWidth = screenWidth2 >> 1;
   public static final int halfHeight = screenHeight2 >> 1;
   public static int cellWidth;
   public static int cellHeight;
   public static int frameCounter;
   public static int currentLevel;
   public static int mapWidth;
   public static int mapHeight;
   public static byte[] mapData;
   public static int targetX;
   public static int targetY;
   public static int frameTimer;
   public static int actionTimer;
   public static int viewCenterX;
   public static int viewCenterY;
   public static int[] entityX = new int[80];
   public static int[] entityY = new int[80];
   public static int openCount;
   public static int[] closedNodes = new int[80];
   public static int closedCount;
   public static int maxLightLevel;
   public static byte[] bitTableA = new byte[256];
   public static int animTick;

   private static byte[][] tileMap;

   /**
    * Rounds up to an even size; for example, 175 becomes 176 and 176 stays 176.
    */
   public static final int cacheWidth = (screenWidth + 1) >> 1 << 1;
   public static final int cacheHeight = (screenHeight + 1) >> 1 << 1;


   public static Image backgroundImage = null;
   public static Graphics backGraphics = null;

   public static int menuIndex = 0;

   public static int energy;
   private static int savedTimerA;
   private static int iconIdA;
   private static int iconIdB;
   private static int activeSlots;

   private static byte[] inventorySlots = new byte[33];
   private static char[][] entryNames;
   private static byte[] eventDone;
   private static boolean bossPhase;
   private static boolean flagJ4;
   private static boolean flagK4;
   private static boolean flagL3;
   private static boolean busy;
   private static boolean flagS3;
   private static boolean flagU3;
   private static boolean caesarArmed;
   private static int akkoTimer;
   private static int akkoIndex;
   private static boolean flagX2;
   private static byte eventTarget;
   private static int lastMessageId;
   private static String[] labelText;
   private static boolean loadPending;
   private static boolean exitRequested;
   private static byte[][] entryActions;
   private static byte[] entryActionCounts;
   private static boolean[] active;
   private static int[] cooldowns2;
   private static byte[] buildingFlags;
   private static boolean[] objectFlagJ;
   private static boolean[] equippedFlags;
   private static boolean[] buildingOwned;
   private static byte[] buildingRange;
   private static boolean[] buildingShielded;
   private static int lastScreenIndex;
   private static boolean[] doorOpenFlags;
   private static int cooldownTimer;
   private static final byte[] levelLimits;
   private static short[] enemyKinds;
   private static short[] enemyLevels;
   public static byte[] bitFlags;
   private static short[] enemyXs;
   private static short[] enemyYs;
   private static int[] enemyTimers;
   private static boolean[] enemyAlerted;
   private static boolean dirty;
   private static int scrollIndex;
   private static int currentIndex;
   private static int contentWidth;
   private static int headerHeight;
   private static int listX;
   private static int listAreaHeight;
   private static int scrollbarWidth;
   private static int contentX;
   private static int contentY;
   private static int contentAreaWidth;
   private static int contentAreaHeight;
   private static final int[] itemIcons;
   private static final short[] itemPrices;
   private static boolean[] tabFlags;
   private static int[] itemCounts;
   private static final short[] digitIcons;
   private static int[] itemDescIds;
   private static InfoPopup popup;
   private static boolean needsPopup;
   private static boolean pendingSaveAction;
   private static boolean lastDirty;
   private static int scrollOffset;
   private static int maxScroll;
   public static int[] particleXs;
   public static int[] particleYs;
   public static int[] particleSizes;
   public static int[] particleDist;
   public static int particleTimer;
   public static short[] markerOffsetX;
   public static short[] markerOffsetY;
   public static short[] markerVariant;
   public static byte[] markerSide;
   public static short[] projTimer;
   public static int projTimerAcc;

   private static void resetEnemies()
   {
      int i = 0;
      while (i < 9)
      {
         enemyAlerted[i] = false;
         enemyTimers[i] = 0;
         ++i;
      }
      // Writes from index 0, so enemyXs and enemyYs must hold one entry per tile of type 124. The
      // (20, 20) offset places each point inside its cell.
      collectCellPositions(0, enemyXs, enemyYs, 124, (short) 20, (short) 20);
   }

   private static int collectCellPositions(int baseIndex, short[] xs, short[] ys, int tileType, short offsetX, short offsetY)
   {
      int mapIdx = 0;
      int count = 0;
      for (int row = 0; row < mapHeight; ++row) {
         for (int col = 0; col < mapWidth; ++col) {
            // Bytes are signed, so they are widened unsigned before comparing with tile types
            // above 127.
            if (toUnsigned(mapData[mapIdx]) == tileType) {
               // The short cast wraps positions above 32767.
               xs[baseIndex + count] = (short) (col * cellWidth + offsetX);
               ys[baseIndex + count] = (short) (row * cellHeight + offsetY);
               ++count;
            }
            ++mapIdx;
         }
      }
      return count;
   }

   private static void updateEnemies(int delta)
   {
      int e = 0;
      while (e < 9)
      {
         if (enemyTimers[e] > 0) {
            enemyTimers[e] -= delta;
         } else if (!active[23 + e]) {
            int dx = targetX - enemyXs[e];
            int dy = targetY - enemyYs[e];
            // the target is within 60 pixels
            if (dx * dx + dy * dy <= 3600) {
               // Rolls only on entering the radius; staying inside never rolls again, and leaving
               // clears the flag.
               if (!enemyAlerted[e]) {
                  enemyAlerted[e] = true;
                  // The unsigned shift makes the value non-negative before the modulo, so the
                  // result stays in 0..99.
                  if ((nextRandom() >>> 1) % 100 < 50) {
                     int kind = (nextRandom() >>> 1) % 3 + 1;
                     // Enemies 3 to 5 are capped at kind 2.
                     if (e >= 3 && e < 6 && kind > 2) {
                        kind = 2;
                     }
                     int cost;
                     // Spawns only when the cost is at least half of energy. For example, with
                     // energy 50 the threshold is 25, so kind 3 (cost 30) spawns and kind 2 (cost
                     // 20) does not.
                     if ((cost = kind * 10) >= energy >> 1) {
                        spawnEnemy(e, (byte) kind, (byte) cost);
                     }
                     // Set whenever the 50% roll succeeds, even if no spawn followed, so the enemy
                     // stays idle for 60000 time units either way.
                     enemyTimers[e] = 60000;
                  }
               }
            } else {
               enemyAlerted[e] = false;
            }
         }
         ++e;
      }
   }

   private static void spawnEnemy(int enemy, byte kind, byte level)
   {
      int slot = 23 + enemy;
      initEnemy(slot, (byte) -1, (byte) -1, enemyXs[enemy], enemyYs[enemy], 2, kind, level, 1);
      cooldowns2[slot] = 30000;
      startAttack(slot);
   }

   private static void drawItemScreen()
   {
      (backGraphics = backGraphics).setColor(0);
      backGraphics.fillRect(0, 0, cacheWidth, cacheHeight);
      updateTabFlags(currentIndex);
      contentWidth = cacheWidth;
      headerHeight = 12;
      backGraphics.setColor(11382189);
      backGraphics.fillRect(0, 1, contentWidth, headerHeight - 1);
      backGraphics.setColor(0);
      backGraphics.fillRect(0, headerHeight - 1, contentWidth, 1);
      int zero = 0;
      // Tiles the header strip across the width, stepping by sprite 288's horizontal size.
      for (int x = 0; x < cacheWidth; x += GfxAssets.getSpriteSize(288, 2)) {
         GfxAssets.drawSprite(x, headerHeight, 288, backGraphics);
      }
      GfxAssets.drawSprite(0, headerHeight, 289, backGraphics);
      GfxAssets.drawSprite(cacheWidth - 1, headerHeight, 290, backGraphics);
      int bottom = headerHeight + GfxAssets.getSpriteSize(288, 3);
      scrollbarWidth = GfxAssets.getSpriteSize(290, 2);
      listX = cacheWidth - scrollbarWidth;
      listAreaHeight = bottom - headerHeight;
      contentX = 3;
      contentY = 5 + headerHeight;
      contentAreaWidth = listX - contentX - 10;
      // Since contentY is headerHeight + 5, this equals listAreaHeight - 15; for example, 60 gives
      // 45.
      contentAreaHeight = listAreaHeight - contentY - 10 + headerHeight;
      backGraphics.setColor(1513493);
      backGraphics.fillRect(contentX, contentY, contentAreaWidth, contentAreaHeight);
      drawPriceTag(listX + (scrollbarWidth >> 1), headerHeight + listAreaHeight * 1 / 3 + 0, 338, iconIdA, -1, backGraphics);
      drawPriceTag(listX + (scrollbarWidth >> 1), headerHeight + listAreaHeight * 2 / 3 - 2, 337, activeSlots, iconIdB, backGraphics);
      int labelIdx = 0;
      // Converts currentIndex into a position among the entries whose bit 0 is clear, because
      // entryNames is indexed that way. For example, flags {0,1,0} with currentIndex 2 give
      // labelIdx 1.
      for (int entry = 0; entry < buildingFlags.length; ++entry) {
         if ((buildingFlags[entry] & 1) == 0) {
            if (entry == currentIndex) {
               break;
            }
            ++labelIdx;
         }
      }
      char[] label;
      drawLabel(label = entryNames[labelIdx], 3, (headerHeight >> 1) - 1, backGraphics);
      int labelX = measureLabel(label) + 3 + 8;
      // Draws one star per point of range, 6 pixels apart.
      for (int star = 0; star < buildingRange[currentIndex]; ++star) {
         GfxAssets.drawSprite(labelX, (headerHeight >> 1) - 1, 233, backGraphics);
         labelX += 6;
      }
      if (buildingShielded[currentIndex]) {
         GfxAssets.drawSprite(labelX, (headerHeight >> 1) - 1, 234, backGraphics);
      }
      // Clips to the list area so rows never draw over the header; full clipping is restored at
      // the end.
      backGraphics.setClip(0, bottom, cacheWidth, cacheHeight - bottom);
      countItemTypes(currentIndex);
      int scrolledUp = 0;
      int scrolledDown = 0;
      int rowY;
      // Rows are 49 pixels apart; selectedY is the top of the selected row, and the row body is 39
      // pixels tall.
      int selectedY = (rowY = headerHeight + listAreaHeight + 10) + scrollIndex * 49;
      // shift the list up until the selected row fits on screen
      while (selectedY + 39 >= cacheHeight) {
         rowY -= 49;
         selectedY -= 49;
         scrolledUp = 1;
      }
      GfxAssets.drawSprite(cacheWidth, rowY - 10, 351, backGraphics);
      for (int idx = 0; idx < itemIcons.length; ++idx) {
         int rowFlag = 0;
         drawItemRow(10, rowY, idx, scrollIndex, backGraphics);
         if (tabFlags[idx]) {
            GfxAssets.drawSprite(42, rowY + 14, 338, backGraphics);
            drawNumberPair(42, rowY + 25, itemPrices[idx], -1, true, backGraphics);
         }
         drawNumberPair(83, rowY + 19 + 1, -1, itemCounts[idx], false, backGraphics);
         rowY += 49;
      }
      // Sets the down arrow when rows continue past the bottom of the buffer.
      if (rowY - 10 > cacheHeight) {
         scrolledDown = 1;
      }
      if (scrolledUp == 1) {
         GfxAssets.drawSprite(cacheWidth >> 1, headerHeight + listAreaHeight + 8, 297, backGraphics);
      }
      if (scrolledDown == 1) {
         GfxAssets.drawSprite(cacheWidth >> 1, cacheHeight - 8, 298, backGraphics);
      }
      // The flag is consumed here, so the popup is rebuilt only once per request, not on every
      // redraw.
      if (needsPopup) {
         needsPopup = false;
         popup = new InfoPopup(GfxAssets.getText(itemDescIds[scrollIndex]), listX);
      }
      backGraphics.setClip(0, 0, cacheWidth, cacheHeight);
   }

   private static void countItemTypes(int slot)
   {
      for (int i = 0; i < itemCounts.length; ++i) {
         itemCounts[i] = 0;
      }
      // The shield always counts as one item of type 6, and inventory value 6 is skipped below, so
      // that count never exceeds 1. Value 0 is an empty slot, and value v goes to index v - 1.
      if (buildingShielded[slot]) {
         itemCounts[5] = 1;
      }
      for (int i = 0; i < 33; ++i) {
         if (inventorySlots[i] != 0 && inventorySlots[i] != 6) {
            ++itemCounts[inventorySlots[i] - 1];
         }
      }
   }

   private static void updateTabFlags(int slot)
   {
      tabFlags[0] = true;
      tabFlags[1] = true;
      tabFlags[2] = true;
      tabFlags[5] = true;
      // Tab 3 shows when either flag is set; tab 4 shows only when the entry is equipped.
      if (!objectFlagJ[slot] && !equippedFlags[slot]) {
         tabFlags[3] = false;
      } else {
         tabFlags[3] = true;
      }
      if (equippedFlags[slot]) {
         tabFlags[4] = true;
         return;
      }
      tabFlags[4] = false;
   }

   private static void drawItemRow(int x, int y, int index, int selected, Graphics gfx)
   {
      int sel = 0;
      sel = 0;
      if (index == selected) {
         GfxAssets.drawSprite(x + 47 + 10, y + 19, 343, gfx);
         GfxAssets.drawSprite(x + 47 + 10 + 6, y + 19, 344, gfx);
      }

      int frame;
      if (index == selected) {
         frame = 324;
      } else {
         frame = 323;
      }

      GfxAssets.drawSprite(x, y, frame, gfx);
      GfxAssets.drawSprite(x + 15, y + 19, itemIcons[index], gfx);
      // Counts are drawn only in the grid view, which passes -1 for no selection.
      if (selected < 0) {
         drawNumberPair(x + 32, y + 25, itemCounts[index], -1, true, gfx);
      }
   }

   private static void drawPriceTag(int x, int y, int iconId, int price, int secondary, Graphics gfx)
   {
      // Measures the widths first by passing a null Graphics, so the tag can be centred on x.
      int totalWidth = drawNumber(0, 0, price, null);
      if (secondary >= 0) {
         totalWidth += GfxAssets.getSpriteSize(336, 2);
         totalWidth += drawNumber(0, 0, secondary, null);
      }
      totalWidth += GfxAssets.getSpriteSize(iconId, 2);
      totalWidth += 0;
      GfxAssets.drawSprite(x - (totalWidth >> 1), y, iconId, gfx);
      int endX = x - (totalWidth >> 1) + GfxAssets.getSpriteSize(iconId, 2);
      endX += 0;
      drawNumberPair(endX, y, price, secondary, false, gfx);
   }

   /**
    * A negative number counts as absent. Both present draws "first, sprite 336, second"; only
    * second present draws sprite 335 plus a 2-pixel gap before it.
    */
   private static void drawNumberPair(int x, int y, int first, int second, boolean center, Graphics gfx)
   {
      int firstWidth = drawNumber(0, 0, first, null);
      int secondWidth = drawNumber(0, 0, second, null);
      int sep = 0;
      if (first >= 0 && second >= 0) {
         sep = GfxAssets.getSpriteSize(336, 2);
      }

      if (first < 0 && second >= 0) {
         sep = GfxAssets.getSpriteSize(335, 2) + 2;
      }

      if (center) {
         // Centres the whole group on x by shifting left half of its measured width.
         x -= (sep + firstWidth + secondWidth) >> 1;
      }

      if (first < 0 && second >= 0) {
         GfxAssets.drawSprite(x, y, 335, gfx);
         x += sep;
      }

      if (first >= 0) {
         x += drawNumber(x, y, first, gfx);
      }

      if (first >= 0 && second >= 0) {
         GfxAssets.drawSprite(x, y, 336, gfx);
         x += sep;
      }

      if (second >= 0) {
         drawNumber(x, y, second, gfx);
      }

   }

   // Draws up to four digits without leading zeros; with a null Graphics it only measures.
   private static int drawNumber(int x, int y, int value, Graphics gfx)
   {
      if (value < 0) {
         return 0;
      } else {
         int[] digits;
         (digits = new int[4])[0] = value / 1000;
         digits[1] = (value - digits[0] * 1000) / 100;
         digits[2] = (value - digits[0] * 1000 - digits[1] * 100) / 10;
         digits[3] = value - digits[0] * 1000 - digits[1] * 100 - digits[2] * 10;
         int width = 0;
         int start = 0;
         if (digits[0] <= 0) {
            ++start;
            if (digits[1] <= 0) {
               ++start;
               if (digits[2] <= 0) {
                  ++start;
               }
            }
         }

         for (; start < 4; ++start) {
            if (gfx != null) {
               GfxAssets.drawSprite(x + width, y, digitIcons[digits[start]], gfx);
            }

            width += GfxAssets.getSpriteSize(digitIcons[digits[start]], 2);
         }

         return width;
      }
   }

   private static void handlePendingEvents(int elapsed)
   {
      String[] names;
      if (cooldownTimer > 0 && (names = findEntryNames(currentIndex))[0].equals("AKKO")) {
         cooldownTimer = 0;
      }

      if (pendingSaveAction) {
         menuFromId(91);
         showTopMenu();
         pendingSaveAction = false;
         lastScreenIndex = currentIndex;
      }

      String[] msg;
      if (flagX2 && eventTarget == currentIndex) {
         flagX2 = false;
         menuFromId(66);
         showTopMenu();
         lastMessageId = 66;
         labelText = null;
         eventDone[12] = 2;
         lastScreenIndex = currentIndex;
      }

      if (flagJ4) {
         menuFromId(37);
         showTopMenu();
         flagJ4 = false;
         flagK4 = true;
         lastScreenIndex = currentIndex;
      }

      // This branch runs after the flagJ4 branch and sets flagJ4, so message 37 only appears on
      // the next call, one call after message 36.
      if (bossPhase) {
         menuFromId(36);
         showTopMenu();
         bossPhase = false;
         flagJ4 = true;
         lastScreenIndex = currentIndex;
      }

      if (flagU3) {
         flagU3 = false;
         caesarArmed = true;
         (msg = new String[1])[0] = GfxAssets.getText(95);
         addMenuEntry(56, msg);
         showTopMenu();
         lastMessageId = 56;
         labelText = msg;
      }

      // Moves event 7 from state 1 to 2 and sends an attack to each entry with bit 32 set, bit 0
      // clear and not owned.
      if (eventDone[7] == 1 && (msg = findEntryNames(currentIndex))[0].equals("TYRE")) {
         (msg = new String[1])[0] = GfxAssets.getText(95);
         addMenuEntry(51, msg);
         showTopMenu();
         lastMessageId = -1;
         labelText = null;
         flagS3 = false;
         eventDone[7] = 2;
         doorOpenFlags[1] = true;
         lastScreenIndex = currentIndex;

         for (int i = 0; i < buildingFlags.length; ++i) {
            if ((buildingFlags[i] & 32) != 0 && (buildingFlags[i] & 1) == 0 && !buildingOwned[i]) {
               sendAttack(i, -1);
            }
         }
      }

      // Clears akkoTimer and marks event 10 done, so this branch fires once per arming.
      if (akkoTimer > 0 && (msg = findEntryNames(currentIndex))[0].equals("AKKO")) {
         (msg = new String[1])[0] = GfxAssets.getText(95);
         addMenuEntry(59, msg);
         showTopMenu();
         lastMessageId = -1;
         labelText = null;
         akkoTimer = 0;
         eventDone[10] = 2;
         lastScreenIndex = currentIndex;
         doorOpenFlags[2] = true;
         addScore(akkoIndex);
         dirty = true;
      }

      savedTimerA = 0;
      // Bits 4 to 6 choose the level limit: 32 gives index 0, 64 gives index 2, and any other
      // value gives 1.
      int tn = buildingFlags[currentIndex] & 112;
      int levelIdx2 = 1;
      if (tn == 32) {
         levelIdx2 = 0;
      } else if (tn == 64) {
         levelIdx2 = 2;
      }

      int i;
      // Finds the first of the nine entries with bit 64 set and an index below the level limit; i
      // ends at 9 when there is none.
      for (i = 0; i < 9 && ((bitFlags[i] & 64) == 0 || i >= levelLimits[levelIdx2]); ++i) {
      }

      // Rolls at most once per change of currentIndex, and lastScreenIndex is updated whether or
      // not the roll succeeds. The event branches above also set lastScreenIndex, so a visit that
      // showed an event gets no random roll.
      if (i == 9 && lastScreenIndex != currentIndex && !busy) {
         int roll;
         int slot;
         // A 30% chance; a negative result from claimSlot means no slot, and nothing is shown.
         if ((roll = (nextRandom() >>> 1) % 100) < 30 && (slot = claimSlot(levelIdx2)) >= 0) {
            addMenuEntry(77, findEntryNames(findNearestUnit(enemyKinds[slot], enemyLevels[slot], true)));
            showTopMenu();
         }

         lastScreenIndex = currentIndex;
      }

      if (loadPending) {
         i = 0;

         while (i < 32) {
            // Reads the element at the count position, so each row of entryActions must be longer
            // than its count.
            if (entryActions[i][entryActionCounts[i]] == 2) {
               retreatEnemy(i);
            }

            ++i;
         }

         flushPending();
         loadPending = false;
      }

   }

   private static void paintOverlay(Graphics graphics)
   {
      // The back buffer is rebuilt only when marked dirty; otherwise the cached image is reused.
      if (dirty) {
         drawItemScreen();
         dirty = false;
      }

      graphics.drawImage(backgroundImage, 0, 0, 0);
      if (popup != null) {
         // The popup is clipped to the content rectangle, then clipping returns to the whole
         // screen.
         graphics.setClip(contentX, contentY, contentAreaWidth, contentAreaHeight);
         graphics.setColor(16777215);
         popup.draw(graphics, contentX, contentY);
         graphics.setClip(0, 0, screenWidth2, screenHeight2);
      }

   }

   private static void drawScrollList()
   {
      (backGraphics = backGraphics).setColor(0);
      backGraphics.fillRect(0, 0, cacheWidth, cacheHeight);
      int pad1 = 0;
      int pad2 = 0;
      int x = 0;
      int y = 0;
      while (x < cacheWidth) {
         GfxAssets.drawSprite(x, 0, 291, backGraphics);
         x += GfxAssets.getSpriteSize(291, 2);
      }
      GfxAssets.drawSprite(0, 0, 292, backGraphics);
      GfxAssets.drawSprite(cacheWidth, 0, 293, backGraphics);
      y = 0 + GfxAssets.getSpriteSize(292, 3);
      x = 0;
      while (x < cacheWidth) {
         GfxAssets.drawSprite(x, y, 294, backGraphics);
         x += GfxAssets.getSpriteSize(294, 2);
      }
      GfxAssets.drawSprite(0, y, 295, backGraphics);
      GfxAssets.drawSprite(cacheWidth, y, 296, backGraphics);
      int bodyY = y + GfxAssets.getSpriteSize(295, 3);
      int ownedCount = 0;
      // The byte counter wraps past 127, so buildingOwned must stay shorter than 128 entries.
      for (byte idx = 0; idx < buildingOwned.length; ++idx) {
         if (buildingOwned[idx]) {
            ++ownedCount;
         }
      }
      int cellWidth2 = cacheWidth >> 2;
      drawPriceTag(cellWidth2 * 1, 11, 338, iconIdA, -1, backGraphics);
      drawPriceTag(cellWidth2 * 2, 11, 337, activeSlots, iconIdB, backGraphics);
      drawPriceTag(cellWidth2 * 3, 11, 339, ownedCount, -1, backGraphics);
      backGraphics.setClip(0, bodyY, cacheWidth, cacheHeight - bodyY);
      int topFlag = 0;
      int bottomFlag = 0;
      // scrollOffset is zero or negative; below zero, content is hidden above, so the up arrow is
      // shown.
      if (scrollOffset < 0) {
         topFlag = 1;
      }

      int rowY = bodyY + scrollOffset + 10;
      countItemTypes(currentIndex);
      int colLeft = (cacheWidth * 1 / 3) - 23;
      int colRight = (cacheWidth * 2 / 3) - 23;
      drawItemRow(colLeft, rowY, 0, -1, backGraphics);
      drawItemRow(colRight, rowY, 1, -1, backGraphics);
      rowY += 49;
      drawItemRow(colLeft, rowY, 2, -1, backGraphics);
      drawItemRow(colRight, rowY, 3, -1, backGraphics);
      rowY += 49;
      drawItemRow(colLeft, rowY, 4, -1, backGraphics);
      rowY += 49;
      int maxY;
      // maxY is the content bottom without scrolling. For example, 250 against cacheHeight 208
      // gives maxScroll 42, so scrollOffset runs from -42 to 0.
      if ((maxY = rowY - scrollOffset) > cacheHeight) {
         maxScroll = maxY - cacheHeight;
      } else {
         maxScroll = 0;
      }

      // The down arrow shows while content lies below.
      if (scrollOffset > -maxScroll) {
         bottomFlag = 1;
      }

      if (topFlag == 1) {
         GfxAssets.drawSprite(cacheWidth >> 1, bodyY + 8, 297, backGraphics);
      }

      if (bottomFlag == 1) {
         GfxAssets.drawSprite(cacheWidth >> 1, cacheHeight - 8, 298, backGraphics);
      }

      backGraphics.setClip(0, 0, cacheWidth, cacheHeight);
   }

   private static void showHintOnce(int ticks)
   {
      // Shown only once, until flagL3 is cleared.
      if (!flagL3) {
         menuFromId(98);
         showTopMenu();
         flagL3 = true;
      }
   }

   private static void paintScrollScreen(Graphics graphics)
   {
      if (lastDirty) {
         drawScrollList();
         lastDirty = false;
      }

      graphics.drawImage(backgroundImage, 0, 0, 0);
   }

   private static void setScreen(int screenIndex, byte newMode)
   {
      resume();
      currentSlot = 0;
      menuIndex = screenIndex;
      mode2 = newMode;
      // Entering mode 3 without an exit request queues the work done under loadPending in
      // handlePendingEvents.
      if (newMode == 3 && !exitRequested) {
         loadPending = true;
      }

      AudioPlayer.setSound(28, null);
      AudioPlayer.setSound(14, null);
      System.gc();
   }

   private static void initParticles()
   {
      int left = (viewCenterX - halfWidth);
      int top = (viewCenterY - halfHeight);

      for (int i = 0; i < 3; ++i) {
         // nextRandom() % n can be negative, so Math.abs keeps the offset in 0..n-1.
         particleYs[i] = top + Math.abs(nextRandom() % screenHeight2);
         particleXs[i] = left + Math.abs(nextRandom() % screenWidth2);
         // The size falls in 30..69.
         particleSizes[i] = 30 + Math.abs(nextRandom() % 40);
      }

      particleTimer = 0;
   }

   private static void updateParticles(int elapsed)
   {
      int minX = (viewCenterX - halfWidth - 30);
      int minY = (viewCenterY - halfHeight - 30);
      int maxX = (viewCenterX + halfWidth + 30);
      int maxY = viewCenterY + halfHeight + 30;
      particleTimer += elapsed;

      // Each 200 units of elapsed time moves every particle one pixel right; leftover time carries
      // into the next call.
      while (particleTimer > 200) {
         for (int p = 0; p < 3; ++p) {
            ++particleXs[p];
            if (particleXs[p] >= minX && particleXs[p] <= maxX && particleYs[p] >= minY && particleYs[p] <= maxY) {
               particleDist[p] = 0;
            } else {
               // The distance to the nearest horizontal edge of the box, which extends 30 pixels
               // beyond the screen; the vertical distance replaces it below when that is smaller.
               particleDist[p] = Math.abs(particleXs[p] - minX) < Math.abs(particleXs[p] - maxX) ? Math.abs(particleXs[p] - minX) : Math.abs(particleXs[p] - maxX);
               int altDist;
               if ((altDist = Math.abs(particleYs[p] - minY) < Math.abs(particleYs[p] - maxY) ? Math.abs(particleYs[p] - minY) : Math.abs(particleYs[p] - maxY)) < particleDist[p]) {
                  particleDist[p] = altDist;
               }

               // far enough off screen: respawn at the left edge
               if (particleDist[p] - particleSizes[p] > 30) {
                  particleYs[p] = minY + nextRandom() % screenHeight2;
                  // Respawns at minX - 29, just inside the left edge of the margin box.
                  particleXs[p] = minX - 30 + 1;
                  particleSizes[p] = 30 + Math.abs(nextRandom() % 40);
               }
            }
         }

         particleTimer -= 200;
      }

   }

   private static void drawParticles(Graphics graphics, boolean useIcon)
   {
      int offX = halfWidth - viewCenterX;
      int offY = halfHeight - viewCenterY;

      for (int p = 0; p < 3; ++p) {
         int x = particleXs[p] + offX;
         int y = particleYs[p] + offY;
         if (useIcon) {
            GfxAssets.drawSprite(x, y, 371, graphics);
         } else {
            // Without the icon, the sprite is raised by its size.
            GfxAssets.drawSprite(x, y - particleSizes[p], 370, graphics);
         }
      }

   }

   private static void initSprite()
   {
      int baseY = (viewCenterY - halfHeight);

      for (int i = 0; i < 1; ++i) {
         markerOffsetY[i] = (short)(baseY + nextRandom() % screenHeight2);
         markerOffsetX[i] = -50;
         markerSide[i] = 1;
         markerVariant[i] = 0;
         projTimer[i] = 0;
      }

      projTimerAcc = 0;
   }

   private static void updateSprite(int elapsed)
   {
      int minY = (viewCenterY - halfHeight - 30);
      int maxY = viewCenterY + halfHeight + 30;
      projTimerAcc += elapsed;

      // A fixed 300-unit step; a large elapsed value runs several steps in one call.
      while (projTimerAcc > 300) {
         for (int s = 0; s < 1; ++s) {
            ++markerVariant[s];
            // The variant cycles 0, 1, 2.
            if (markerVariant[s] == 3) {
               markerVariant[s] = 0;
            }

            // The marker moves right while the tile one cell past its front (x + 22 + cellWidth)
            // has type 8. For example, with cellWidth 16 and x 10, column (10+22+16)/16 = 3 is
            // checked. Otherwise it stops, waits 2000, and then moves left.
            if (markerSide[s] > 0 && tileTypeAt((markerOffsetX[s] + 22 + cellWidth) / cellWidth, markerOffsetY[s] / cellHeight) != 8) {
               markerSide[s] = 0;
               projTimer[s] = 2000;
            } else if (markerSide[s] == 0) {
               projTimer[s] -= elapsed;
               if (projTimer[s] < 0) {
                  markerSide[s] = -1;
               }
            } else {
               markerOffsetX[s] += markerSide[s] * 1;
               // Respawns at x -50, moving right, once it leaves on the left or drifts 50 pixels
               // beyond the vertical band.
               if (markerOffsetX[s] < -50 || markerOffsetY[s] < minY - 50 || markerOffsetY[s] > maxY + 50) {
                  int again = 1;

                  // pick a row that is not too close to another marker
                  while (again != 0) {
                     again = 0;
                     markerOffsetY[s] = (short)(minY + nextRandom() % screenHeight2);

                     for (int other = 0; other < markerOffsetY.length; ++other) {
                        if (other != s && markerOffsetY[s] < markerOffsetY[other] + 10 && markerOffsetY[s] > markerOffsetY[other] - 10) {
                           again = 1;
                           break;
                        }
                     }
                  }

                  markerOffsetX[s] = -50;
                  markerSide[s] = 1;
               }
            }
         }

         projTimerAcc -= 300;
      }

   }

}
