import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScene extends BaseScreen {

	public static byte mode = 1;

	public static boolean mode2 = true;

	private static final int[] delayTable = { 200, 200, 200, 200, 200, 200, 333, 333, 200, 333, 333, 333, 200 };

	public static int currentSlot = 0;

	public static final int screenWidth2 = BaseScreen.screenWidth;

	public static int cellWidth;

	public static int cellHeight;

	public static int frameCounter;

	public static int endDelay2;

	public static int mapWidth;

	public static int mapHeight;

	public static byte[] mapData;

	public static int targetX;

	public static int targetY;

	public static int mapX;

	public static int mapY;

	public static int scrollX;

	public static int scrollY;

	public static int fadeLevel;

	public static int goalY;

	public static int[] pointX = new int[80];

	public static int[] pointY = new int[80];

	public static byte[] bitTableA = new byte[256];

	public static byte[] bitTableB = new byte[256];

	public static int animTick;

	private static byte[][] tileMap;

	public static Image bufferImage = null;

	public static Graphics bufferGraphics = null;

	private static boolean drawOverlay;

	private static int overlayX;

	private static int overlayY;

	private static boolean cycling = false;

	private static int cursor = 0;

	private static int cursorEnd = 31;

	public static int energy;

	private static int savedTimerA;

	private static boolean energyWarningShown;

	private static int iconIdA;

	private static byte pickupCount;

	private static final byte[] levelValues = {0, 1, 2, 3, 4, 5, 10};

	private static int iconIdB;

	private static int activeSlots;

	private static byte[] inventorySlots = new byte[33];

	private static byte[] slotCounts = new byte[33];

	public static String[][] labelRows = new String[8][];

	public static int[] menuIds = new int[8];

	public static int menuDepth;

	private static byte[] stateFlags;

	private static boolean needsRefresh;

	private static byte bonusCode;

	private static boolean guideActive;

	private static boolean aimReady;

	private static int aimX;

	private static int aimY;

	private static short bonusA;

	private static short bonusB;

	private static int alarmTimer;

	private static boolean busy;

	private static short cursorX;

	private static short cursorY;

	private static boolean wandererActive;

	private static boolean targetFlag;

	private static int colorA;

	private static int colorB;

	private static byte colorIndex;

	private static boolean caesarArmed;

	private static final short[] guideRoute;

	private static final short[] evadeRoute;

	private static int lastMessageId;

	private static String[] labelText;

	private static boolean confirmExit;

	private static byte[][] entryActions;

	private static byte[] entryActionCounts;

	private static byte[] unitType;

	private static boolean[] active;

	private static boolean[] activeBoxes;

	private static boolean[] active3;

	private static boolean[] dying;

	private static byte[] entryParamU;

	private static byte[] entityCount;

	private static byte[] entryParamX;

	private static byte[] entryParamY;

	private static int[] entryDistance;

	private static int[][] pathPoints;

	private static int[] entityPixelX;

	private static int[] entityPixelY;

	private static byte[] entryParamB;

	private static int resultX;

	private static int resultY;

	private static byte[] buildingFlags;

	private static boolean[] buildingBuilt;

	private static short[] buildingX;

	private static short[] buildingY;

	private static boolean[] buildingOwned;

	private static boolean[] buildingTargeted;

	private static int[] buildingCooldown;

	private static byte[] buildingRange;

	private static boolean[] buildingShielded;

	private static boolean[] doorOpenFlags;

	private static byte[] lossCount;

	private static byte capturedBuilding;

	private static short[] enemyKinds;

	private static short[] enemyLevels;

	private static int[] spawnIds;

	public static int lastSpawnId;

	private static boolean[] spawnAvailable;

	private static final int[] rewardTable;

	public static byte[] bitFlags;

	private static void moveTowardPointer(int delta) {
		if (!wandererActive)
			return;

		short x = evadeRoute[(colorIndex * 2) + 0];
		short y = evadeRoute[(colorIndex * 2) + 1];

		int oldX = colorA >> 16;

		moveToward(delta, colorA, colorB, (x << 16), (y << 16), 243);
		colorA = resultX;
		colorB = resultY;

		if (((colorA >> 16) == evadeRoute[(colorIndex * 2) + 0])
				&& (colorB >> 16) == evadeRoute[(colorIndex * 2) + 1]) {
			// A new waypoint is picked only on an exact pixel arrival. evadeRoute holds x,y pairs,
			// so length >> 1 is the pair count.
			colorIndex = (byte) (((nextRandom() >>> 1) % (evadeRoute.length >> 1)));
		}

		// The flag records horizontal direction: true when the last step moved left, false when it
		// moved right, and unchanged when x did not move.
		if ((colorA >> 16) < oldX)
			targetFlag = true;

		if ((colorA >> 16) > oldX)
			targetFlag = false;
	}

	private static void steerGuide(int delta) {
		if (!guideActive)
			return;

		short[] g = guideRoute;
		int target = 1;

		int px = aimX >> 16;
		int py = aimY >> 16;

		// Below the bonus point, the search takes waypoints under the aim (y > py); otherwise it
		// takes waypoints above it. Among those, the one closest in y wins. Waypoint 0 is the
		// default even if it lies the wrong way.
		if (py < bonusB)
			target = 0;

		int route = 0;
		int i;

		for (i = 1; i < (g.length >> 1); i++) {
			if (target == 1) {
				if ((g[(i << 1) + 1] < py)
						&& Math.abs(g[(route << 1) + 1] - py) > Math.abs(g[(i << 1) + 1] - py))
					route = i;
			} else {
				if ((g[(i << 1) + 1] > py)
						&& Math.abs(g[(route << 1) + 1] - py) > Math.abs(g[(i << 1) + 1] - py))
					route = i;
			}
		}

		// waypoint found

		short x = g[(route << 1) + 0];
		short y = g[(route << 1) + 1];

		// A waypoint farther away in y than the bonus point itself is skipped, and the guide heads
		// straight for the bonus.
		if (Math.abs(y - py) > Math.abs(bonusB - py)) {
			x = bonusA;
			y = bonusB;
		}

		// Inside this fixed rectangle the guide heads to one of two fixed points, chosen by which
		// side of x = 460 it is on.
		if ((px > 258) && (px < 569) && (py > 255) && (py < 470)) {
			if (px > 460) {
				x = 460;
				y = 340;
			} else {
				x = 258;
				y = 389;
			}
		}

		moveToward(delta, aimX, aimY, x << 16, y << 16, 243);

		aimX = resultX;
		aimY = resultY;

		if ((aimX >> 16) < px)
			aimReady = true;

		if ((aimX >> 16) > px)
			aimReady = false;
	}

	private static void updateTiles() {
		// Positions are 16.16 fixed point. For example, mapX = 100 << 16 with cellWidth 16 gives
		// targetX 100 and cell 6.
		targetX = mapX >> 16;
		targetY = mapY >> 16;

		fadeLevel = targetX / cellWidth;
		goalY = targetY / cellHeight;
	}

	private static void panScroll(int delta) {
		overlayX += delta * 10000;
		overlayY -= delta * 10000;

		// The overlay is hidden once it passes 50 px beyond the right screen edge.
		if ((overlayX >> 16) > (screenWidth2 + 50)) {
			drawOverlay = false;
		}
	}

	public static final void popMenu() {
		if (menuDepth > 0) {
			menuDepth--;

			int i=0;
			for(i=0; i<menuIds.length; i++){
				// Empty slots hold -1. Both this and showTopMenu act on the lowest-index slot that
				// is in use.
				if(menuIds[i]>=0) break;
			}
			menuIds[i] = -1;
			labelRows[i] = null;
		}
	}

	private static void showTopMenu() {
		if (menuDepth > 0) {
			int i = 0;
			for (i = 0; i < menuIds.length; i++) {
				if (menuIds[i] >= 0)
					break;
			}
			String[] lines = labelRows[i];

			GameController.showMessage(menuIds[i], lines);
		}
	}

	private static String[] menuFromId(int menuId) {
		return buildMenuEntry(menuId, -1, -1, -1);
	}

	private static String[] addMenuEntry(int menuId, String[] text) {
		return pushMenu(menuId, -1, -1, -1, text);
	}

	private static String[] buildMenuEntry(int menuId, int num, int num2, int menuId2) {
		return pushMenu(menuId, num, num2, menuId2, null);
	}

	private static String[] pushMenu(int id, int number, int mode, int id2, String[] text) {
		// Text source priority: a number first, then entry names, then the text for id2. With all
		// of them negative the slot holds null.
		if (text == null) {

			if (number >= 0) {
				text = new String[1];
				text[0] = Integer.toString(number);
			} else if (mode >= 0) {
				text = findEntryNames(mode);
			} else if (id2 >= 0) {
				text = new String[1];
				text[0] = GfxAssets.getText(id2);
			}
		}

		menuIds[menuDepth] = id;
		labelRows[menuDepth] = text;

		// Depth stops at the last slot, so pushes onto a full stack overwrite that slot.
		if (menuDepth < (menuIds.length - 1))
			menuDepth++;

		return text;
	}

	private static void processSpawns(int delta) {
		if (iconIdB < activeSlots) {
			if (!energyWarningShown) {
				pushMenu(100, -1, -1, -1, null);
				energyWarningShown = true;
			}

			// animTick counts milliseconds. One energy is spent for each whole second crossed this
			// frame. For example, animTick 2050 with delta 100 gives s1 = 1 and s2 = 2, so one
			// unit is spent. A long frame can spend several.
			int s1 = (animTick - delta) / 1000;
			int s2 = animTick / 1000;

			while (s1 != s2) {
				spendEnergy(1);
				s1++;
			}

		} else
			energyWarningShown = false;

	}

	private static void updateTension(int delta) {

		if (isNearSpecialTile(fadeLevel, goalY)) {
			savedTimerA -= delta;
			if (savedTimerA < 0)
				savedTimerA = 0;
		} else {
			savedTimerA += delta;
			// Fires only on the frame that crosses 20000. The value is then pinned to 20001, so
			// message 74 is shown once until the timer falls back below the threshold.
			if ((savedTimerA - delta <= 20000) && (savedTimerA > 20000)) {
				savedTimerA = 20001;

				menuFromId(74);
			}
		}

		if (savedTimerA >= 20000) {

			int s1 = (animTick - delta) / 1000;
			int s2 = animTick / 1000;

			while (s1 != s2) {
				spendEnergy(1);
				s1++;
			}
		}
	}

	private static void endGame(boolean victory, int menuId) {
		AudioPlayer.playSound(22, null);

		menuFromId(menuId);
		showTopMenu();

		confirmExit = true;
	}

	private static boolean isNearSpecialTile(int x, int y) {

		for (int dy = -2; dy < 3; dy++) {
			for (int dx = -2; dx < 3; dx++) {
				int type = tileTypeAt(x + dx, y + dy);

				if ((type == 5) || (type == 6) || (type == 9) || (type == 10))
					return true;
			}
		}

		return false;
	}

	private static void addScore(int score) {
		iconIdA += score;

		// Capped at 9999, the largest four-digit value.
		if (iconIdA > 9999)
			iconIdA = 9999;
	}

	/**
	 * Energy is meant to equal the sum of slotCounts (see sumSlotCounts). That keeps activeSlots
	 * non-zero whenever energy is positive, which the modulo below needs.
	 */
	private static void spendEnergy(int count) {
		while ((count > 0) && (energy > 0)) {
			countActiveSlots();

			// The shift clears the sign bit so the modulo is never negative. This picks one random
			// slot among those that still have a count.
			int pick = (nextRandom() >>> 1) % activeSlots;

			int n = 0;
			for (n = 0; n < 33; n++) {
				if (slotCounts[n] > 0) {
					if (pick == 0)
						break;
					pick--;
				}
			}

			slotCounts[n]--;

			if (slotCounts[n] <= 0) {
				inventorySlots[n] = 0;
				slotCounts[n] = 0;
			}

			count--;
			energy--;
		}

		countActiveSlots();
	}

	private static void recountLevelSlots() {
		// Capacity is pickups plus one plus owned buildings. For example, 2 pickups and 3 owned
		// buildings give 6.
		iconIdB = pickupCount + 1;

		for (int i = 0; i < buildingOwned.length; i++) {
			if (buildingOwned[i])
				iconIdB++;
		}
	}

	private static void countActiveSlots() {
		activeSlots = 0;

		for (int i = 0; i < inventorySlots.length; i++) {
			if (slotCounts[i] > 0)
				activeSlots++;

		}
	}

	private static void sumSlotCounts() {
		energy = 0;

		for (int i = 0; i < slotCounts.length; i++)
			energy += slotCounts[i];

	}

	private static void resetSlotCounts() {
		for (int i = 0; i < 33; i++) {
			// Each inventory entry indexes levelValues, so it must be 0 to 6. Level 6 yields a
			// count of 10.
			slotCounts[i] = levelValues[inventorySlots[i]];
		}
		sumSlotCounts();
	}

	private static void handleSelections() {
		if (busy) {
			int dx = cursorX - targetX;
			int dy = cursorY - targetY;

			// Selection zone = 20 pixels
			if (((dx * dx) + (dy * dy)) <= 400) {
				int i = 0;

				// Find the first of the next three points that is not the current one and not yet active
				while (i < 3) {
					if ((cursorX == enemyKinds[3 + i])
							&& (cursorY == enemyLevels[3 + i]))
						i++;
					else if ((bitFlags[3 + i] & 64) != 0)
						i++;
					else
						break;
				}

				labelText = buildMenuEntry(45, -1,
						findNearestUnit(enemyKinds[3 + i], enemyLevels[3 + i], true), -1);

				lastMessageId = 45;

				// 76 is 0x40 | 0x08 | 0x04. The point becomes selectable in the tile loop below
				// and takes the 0x04 pickup branch there.
				bitFlags[3 + i] = 76;

				busy = false;
			}
		}

		if (wandererActive) {

			int dx = (colorA >> 16) - targetX;
			int dy = (colorB >> 16) - targetY;

			// Selection zone = 20 pixels
			if ((dx * dx + dy * dy) <= 400) {
				buildMenuEntry(49, -1, -1, 95);
				lastMessageId = -1;
				labelText = null;

				addScore(50);

				doorOpenFlags[1] = true;

				wandererActive = false;

				stateFlags[6] = 2;
			}

		}

		for (int i = 0; i < 32; i++) {
			if (!active[i] || activeBoxes[i] || dying[i])
				continue;

			int dx = (entityPixelX[i] >> 16) - targetX;
			int dy = (entityPixelY[i] >> 16) - (targetY + 8);

			// Selection zone = 20 pixels
			if ((dx * dx + dy * dy) <= 400) {

				if ((entryParamU[i] * 3) < energy) {
					int coin_reward = computeDamage(-1, i);
					addScore(coin_reward);

					buildMenuEntry(88, coin_reward, -1, -1);

					if (unitType[i] == 3) {

						byte reward_level = unitSlotType(entryParamX[i]);

						// Capturing a type 3 unit lowers that slot's loss count by 4, never below
						// 0.
						lossCount[reward_level] -= 4;

						if (lossCount[reward_level] < 0)
							lossCount[reward_level] = 0;
					}

					active[i] = false;

					return;
				} else {

					if ((bonusCode > 0) && (i == 0)) {
						startLevel(19, -1);
					} else
						startLevel(-1, i);

					return;
				}

			}
		}

		for (int i = 0; i < buildingOwned.length; i++) {
			if ((buildingFlags[i] & 0x01) == 0) {
				int dx = buildingX[i] - targetX;
				int dy = buildingY[i] - targetY;

				// Selection zone = 20 pixels
				if ((dx * dx + dy * dy) <= 400
						&& ((!buildingOwned[i]) || (buildingTargeted[i]))) {

					if (buildingOwned[i]) {
						// Select the unit that is working at this building
						for (int j = 0; j < 23; j++) {
							if (!active[j] || activeBoxes[j])
								continue;

							if (toUnsigned(entryParamB[j]) == i) {

								startLevel(-1, j);

								return;
							}
						}

						// Leaves the building loop, but the tile loop below still runs.
						break;

					} else {

						if (caesarArmed) {
							String[] name = findEntryNames(i);

							if (name[0].equals("CAESAREA")) {
								buildingOwned[i] = true;
								recountLevelSlots();

								capturedBuilding = (byte) i;
								needsRefresh = true;

								doorOpenFlags[2] = true;
								stateFlags[9] = 2;

								menuFromId(57);
								lastMessageId = -1;
								labelText = null;
							} else {
								startLevel(i, -1);
							}

						} else {
							startLevel(i, -1);
						}

						return;
					}
				}
			}
		}

		for (int tileIndex = 0; tileIndex < 9; tileIndex++) {

			if ((bitFlags[tileIndex] & 0x40) == 0)
				continue;

			int tdx = enemyKinds[tileIndex] - targetX;
			int tdy = enemyLevels[tileIndex] - targetY;

			// Selection zone = 20 pixels
			if ((tdx * tdx + tdy * tdy) < 400) {

				// Reward index 0 is the default, 1 if flag 0x10 is set and 2 if flag 0x20 is set.
				if ((bitFlags[tileIndex] & 2) != 0) {
					int reward = 0;

					if ((bitFlags[tileIndex] & 0x10) != 0) {
						reward = 1;
					} else if ((bitFlags[tileIndex] & 0x20) != 0) {
						reward = 2;
					}

					buildMenuEntry(73, rewardTable[reward], -1, -1);
					addScore(rewardTable[reward]);

				} else if ((bitFlags[tileIndex] & 4) != 0) {

					pickupCount++;
					recountLevelSlots();

					int r = (nextRandom() >>> 1) % spawnAvailable.length;
					// The search starts at a random index and advances to the next entry that is
					// still available.
					for (int i = 0; i < spawnAvailable.length; i++) {
						if (!spawnAvailable[r])
							r = (r + 1) % spawnAvailable.length;
					}

					spawnAvailable[r] = false;

					int spawnMsgId = spawnIds[r];
					lastSpawnId = spawnMsgId;

					boolean spawn = false;

					// Only the first pickup gives a random unowned building carrying flag 0x10 and
					// without bit 0.
					if (pickupCount == 1) {
						doorOpenFlags[0] = true;
						stateFlags[4] = 2;

						int recoveryCount = 0;
						for (int i = 0; i < buildingFlags.length; i++) {
							if (((buildingFlags[i] & 0x01) == 0) && (!buildingOwned[i])
									&& ((buildingFlags[i] & 0x10) != 0))
								recoveryCount++;
						}

						if (recoveryCount > 0) {
							int recoveryIndex = (nextRandom() >>> 1) % recoveryCount;

							int i = 0;
							for (i = 0; i < buildingFlags.length; i++) {
								if (((buildingFlags[i] & 0x01) == 0) && (!buildingOwned[i])
										&& ((buildingFlags[i] & 0x10) != 0)) {
									if (recoveryIndex == 0) {
										buildingOwned[i] = true;
										needsRefresh = true;

										recountLevelSlots();
										break;
									} else
										recoveryIndex--;
								}
							}

							spawn = true;

							int points = computeDamage(i, -1);
							if (buildingBuilt[i]) {
								// A building that has been built before pays a random 1 to 3
								// instead: the modulo gives 0 to 3, and 0 is raised to 1.
								points = (nextRandom() >>> 1) % 4;

								if (points <= 0)
									points = 1;
							}

							buildingBuilt[i] = true;

							addScore(points);

							String[] text = new String[4];

							String[] entryName = findEntryNames(i);

							text[0] = GfxAssets.getText(spawnMsgId);
							text[1] = entryName[0];
							text[2] = Integer.toString(points);
							text[3] = GfxAssets.getText(95);

							pushMenu(46, -1, -1, -1, text);
							lastMessageId = -1;
							labelText = null;
						}

					}

					if (!spawn) {
						buildMenuEntry(78, -1, -1, spawnMsgId);
					}

				}
				// Keeps only bits 0x08, 0x10 and 0x20 and sets bit 0. Clearing 0x40 stops this
				// point from being picked again, and clearing 0x02 and 0x04 drops its reward or
				// pickup.
				bitFlags[tileIndex] = (byte) ((bitFlags[tileIndex] & 0x38) | 1);
			}
		}
	}

	private static void updateUnitCombat(int delta) {

		// First clear every building's targeting flag, we'll check again
		for (int i = 0; i < buildingTargeted.length; i++)
			buildingTargeted[i] = false;

		for (int i = 0; i < 23; i++) {
			entryParamB[i] = -1;

			byte building;
			if (active[i] && !activeBoxes[i] && (unitType[i] != 3)
					&& (entryActions[i][entryActionCounts[i]] == 0) && ((building = entryParamX[i]) >= 0)
					&& ((bonusCode != 0) || buildingOwned[building])) {

				int dx = buildingX[building] - (entityPixelX[i] >> 16);
				int dy = buildingY[building] - (entityPixelY[i] >> 16);

				if ((dx * dx + dy * dy) <= 400) {

					// Another unit already holds this building: swap to the alternative one
					if (!active3[i] && (entryParamX[i] == building)) {
						int j;
						for (j = 0; (j < 23)
								&& (!active3[j] || (entryParamX[j] != building) || (entryParamB[j] != building)); j++) {
						}

						if (j < 23) {
							entryParamX[i] = entryParamY[i];
							entryParamY[i] = building;
							continue;
						}
					}

					// A unit below the building's range enters a box. An active shield is consumed
					// to do the same once. Otherwise the unit holds the building, and holding at
					// exactly the range takes twice as long (120000 against 60000).
					if (entityCount[i] < buildingRange[building]) {
						activeBoxes[i] = true;
						entryDistance[i] = 2000;
					} else if (buildingShielded[building]) {
						buildingShielded[building] = false;
						activeBoxes[i] = true;
						entryDistance[i] = 2000;
					} else if (noUnitOfType(buildingFlags[building] & 0x70)) {
						activeBoxes[i] = true;
						entryDistance[i] = 2000;
					} else {
						buildingTargeted[building] = true;
						active3[i] = true;

						int time;
						if (entityCount[i] == buildingRange[building])
							time = 120000;
						else
							time = 60000;

						entryDistance[i] = time;
						entryParamB[i] = building;

						// The cooldown only ever shrinks to the shortest holder time. Untargeted
						// buildings are reset to 180000 below.
						if (buildingCooldown[building] > entryDistance[i]) {
							buildingCooldown[building] = entryDistance[i];

							if (bonusCode == 0)
								buildMenuEntry(75, -1, building, -1);
						}
					}
				}
			}
		}

		for (int i = 0; i < buildingTargeted.length; i++) {
			if (!buildingTargeted[i]) {
				buildingCooldown[i] = 180000;
			} else if (bonusCode <= 0) {
				buildingCooldown[i] -= delta;

				// When the countdown runs out the building is lost, and every unit assigned to it
				// is released from holding it.
				if (buildingCooldown[i] <= 0) {
					buildingTargeted[i] = false;
					buildingOwned[i] = false;
					recountLevelSlots();

					buildMenuEntry(76, -1, i, -1);

					for (int j = 0; j < 23; j++) {
						if (active[j] && !activeBoxes[j] && (entryParamX[j] == i)) {
							active3[j] = false;
							entryParamB[j] = -1;
						}
					}
				}
			}
		}
	}

	private static void cycleUnitSelection() {
		int i = 0;
		int unit = cursor;

		while (true) {
			// Visits at most 32 slots, from cursor up to cursorEnd with wrap-around, and moves one
			// unit per call. Reaching cursorEnd ends the cycle and resets the range to 0..31.
			if (i == 32) {
				unit = cursorEnd;
				break;
			}

			if (active[unit] && (entryActions[unit][entryActionCounts[unit]] == 2)) {

				findPath(entityPixelX[unit] >> 16, entityPixelY[unit] >> 16, targetX,
						targetY + 8);
				addWaypoint(unit, targetX, targetY + 8, true);

				break;
			}

			if (unit == cursorEnd)
				break;

			unit = (unit + 1) % 32;
			i++;
		}

		if (unit == cursorEnd) {
			cycling = false;
			cursor = 0;
			cursorEnd = 31;
		} else {
			cursor = (unit + 1) % 32;
		}
	}

	private static void tickUnitTimers(int delta) {
		int match = alarmTimer;

		for (int i = 0; i < 32; i++) {
			if (active[i]) {

				updateEnemy(delta, i);

				if (!active3[i] && !activeBoxes[i] && (unitType[i] != 3))
					checkEnemyRange(delta, 50, 70, i);

			}
		}

		// If no unit update changed alarmTimer this frame, it is rearmed to 3000.
		if (match == alarmTimer)
			alarmTimer = 3000;
	}

	private static int scoreAtPoint(int px, int py, boolean use20) {
		int score = -1;

		int cx = px / cellWidth;
		int cy = py / cellHeight;

		for (int yy = -1; yy < 2; yy++) {
			for (int xx = -1; (xx < 2) && (score == -1); xx++) {
				int type = tileTypeAt(cx + xx, cy + yy);

				if (type == 6) {
					int flag = getTileFlag((cy + yy) * mapWidth + (cx + xx));

					if (flag >= 0) {
						int g = 0;
						// Each tileMap row holds x1, y1, x2, y2 quadruples relative to the cell's
						// top-left corner.
						int len = tileMap[flag].length;
						int ox = (cx + xx) * cellWidth;
						int oy = (cy + yy) * cellHeight;

						while (g < len) {

							int gx = tileMap[flag][g++] + ox;
							int gy = tileMap[flag][g++] + oy;
							int gx2 = tileMap[flag][g++] + ox;
							int gy2 = tileMap[flag][g++] + oy;

							int dist = pointSegmentDistSq(px, py, gx, gy, gx2, gy2);
							// Squared distance under 16 means within 4 px of a segment.
							if (dist < 16) {
								score = 100;
								break;
							}
						}

					}
				}
			}
		}

		if (score == -1)
			score = terrainScoreAt(px / cellWidth, py / cellHeight, use20);
		else {
			// Scaled like terrain scores: a hit of 100 becomes 9 without use20 and 10 with it.
			if (!use20)
				score = ((score * 9) / 10) / 10;
			else
				score = score / 10;
		}

		return score;
	}

	private static int terrainScoreAt(int cx, int cy, boolean use20) {

		int i, score = 0;

		if ((cx < 0) || (cy < 0) || (cx >= mapWidth)
				|| (cy >= mapHeight))
			return 0;

		i = cy * mapWidth + cx;

		int stuff = toUnsigned(mapData[i]);
		// For example, a table value of 10 gives 60, which scales to 5 without use20 or 6 with it.
		score = toUnsigned(bitTableA[stuff]) * 6;

		if (!use20)
			score = ((score * 9) / 10) / 10;
		else
			score = score / 10;

		return score;
	}

	private static int tileTypeAt(int cellX, int cellY) {
		int type;

		// Off-map cells report type 1, so isNearSpecialTile never matches them.
		if ((cellX < 0) || (cellY < 0) || (cellX >= mapWidth)
				|| (cellY >= mapHeight))
			return 1;

		int cell = cellY * mapWidth + cellX;

		type = toUnsigned(mapData[cell]);

		return bitTableB[type];
	}

	private static boolean isPathBlocked(int cellX, int cellY, int px1, int py1, int px2, int py2) {
		int i, type;

		if ((cellX < 0) || (cellY < 0) || (cellX >= mapWidth)
				|| (cellY >= mapHeight))
			return false;

		type = tileTypeAt(cellX, cellY);

		// Type 6 cells never block.
		if (type == 6) {
			return false;
		}

		int cell = cellY * mapWidth + cellX;

		i = getTileFlag(cell);

		if (i < 0)
			return false;

		int n = 0;
		int len = tileMap[i].length;
		int ox = cellX * cellWidth;
		int oy = cellY * cellHeight;

		while (n < len) {

			int gx = tileMap[i][n++] + ox;
			int gy = tileMap[i][n++] + oy;
			int gx2 = tileMap[i][n++] + ox;
			int gy2 = tileMap[i][n++] + oy;

			// Path ends arrive in 16.16 fixed point; tile segments are in pixels.
			if (segmentCross(gx, gy, gx2, gy2, px1 >> 16, py1 >> 16, px2 >> 16, py2 >> 16))
				return true;
		}

		return false;
	}

}
