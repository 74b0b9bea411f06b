/**
 * Battle screen whose state is all static. mode2 picks the key table: 0 ignores input entirely,
 * and in every other mode active2 blocks all input.
 */
public final class BattleScene extends BaseScreen {
	public static byte mode2 = 1;
	public static boolean active2 = true;
	private static final int[] tileWidths = {
		200, 200, 200, 200, 200, 200, 333, 333, 200, 333, 333, 333, 200
	};
	public static int currentSlot = 0;
	public static final int screenWidth2 = BaseScreen.screenWidth;
	public static final int screenHeight2 = BaseScreen.screenHeight;
	public static final int halfWidth = screenWidth2 >> 1;
	public static int cellWidth;
	public static int frameCounter;
	public static int cursorY2;
	public static int targetX;
	public static int targetY;
	public static int mapX;
	public static int mapY;
	public static int frameTimer;
	public static int actionTimer;
	public static int fadeLevel;
	public static int goalY;
	public static int lastGoalX;
	public static int viewCenterX;
	public static int viewCenterY;
	public static int[] itemIds = new int[80];
	public static int[] entityX = new int[80];
	public static int[] hintCount = new int[80];
	public static int maxLightLevel;
	public static byte[] bitTableA = new byte[256];
	public static int animTick;
	public static final int cacheWidth = BaseScreen.screenWidth + 1 >> 1 << 1;
	public static final int cacheHeight = BaseScreen.screenHeight + 1 >> 1 << 1;
	public static final int centerX = BaseScreen.screenWidth + 1 >> 1;

	private static byte sequenceStep1;

	private static byte levelIndex;

	private static byte sequenceStep3;

	private static final byte[] sequence1 = {14, 17, 17, 17, 17, 18, 18, 17, 17, 17, 17};
	private static final byte[] sequence2 = {12, 16, 13, 13, 16, 16};
	private static final byte[] sequence3 = {17, 12, 19, 19};

	private static int[] cooldowns = new int[3];

	private static boolean drawOverlay;

	private static int overlayX;

	private static int overlayY;
	private static boolean cycling = false;
	public static int energy;
	private static int iconIdA;
	private static final byte[] itemCosts = {0, 1, 2, 3, 4, 5, 10};

	private static int iconIdB;
	private static int activeSlots;
	private static byte[] inventorySlots = new byte[33];
	private static byte[] slotCounts = new byte[33];
	private static char[][] entryNames;
	private static byte[] eventDone;
	private static final byte[] eventThresholds;
	private static boolean needsRefresh;
	private static boolean bossActive;
	private static boolean bossPhase;
	private static boolean introPending;
	private static byte bonusCode;
	private static boolean guiding;
	private static int aimX;
	private static int aimY;
	private static short bonusA;
	private static short bonusB;
	private static int alarmTimer;
	private static int moneyGoal;
	private static boolean busy;
	private static short cursorX;
	private static short cursorY;
	private static boolean pointerActive;
	private static int colorA;
	private static int colorB;
	private static byte colorIndex;
	private static boolean drainActive;
	private static boolean flagOn;
	private static int akkoTimer;
	private static int akkoIndex;
	private static boolean rewardPending;
	private static boolean targetMarked;
	private static byte eventTarget;
	private static boolean lastEventSeen;
	private static int lastMessageId;
	private static String[] labelText;
	private static boolean confirmExit;
	private static boolean menuWanted;
	private static boolean loadPending;
	private static boolean exitRequested;
	private static boolean cloudsInit;
	private static boolean[] active;
	private static boolean[] activeBoxes;
	private static boolean[] activeCars;
	private static int[][] cloudX;
	private static byte[][] cloudTypes;
	private static byte[][] cloudSpeeds;
	private static int activeLane;
	private static byte[][] extraDx;
	private static byte[][] extraDy;
	private static int[][] extraIndex;
	private static byte[] buildingFlags;
	private static short[] buildingX;
	private static short[] buildingY;
	private static boolean[] objectFlags;
	private static boolean[] buildingOwned;
	private static boolean[] buildingTargeted;
	private static boolean[] buildingShielded;
	private static boolean[] doorOpenFlags;
	private static byte guideStart;
	private static short[] enemyKinds;
	private static short[] enemyLevels;
	public static byte[] bitFlags;
	private static boolean dirty;
	private static int scrollIndex;
	private static int currentIndex;
	private static final int[] itemIcons;
	private static final short[] itemPrices;
	private static boolean[] tabFlags;
	private static boolean needsPopup;
	private static boolean lastDirty;
	private static int scrollOffset;
	private static int maxScroll;
	private static int lastSelected;

	/**
	 * currentSlot is a bitmask of held direction keys (bits 1, 2, 4 and 8, one per key pair), and
	 * onKeyReleased clears the same bits. Screens 2, 3 and 4 also dispatch sound 10 when key 5
	 * resumes play.
	 */
	public final void onKeyPressed(final int key) {
		if (mode2 != 0) {
			if (active2) {
				return;
			}

			if (mode2 == 2) {
				switch (key) {
					case 1:
					case 12: {
						currentSlot |= 1;
					}
					break;

					case 2:
					case 18: {
						currentSlot |= 2;

						activeLane = 1;
					}
					break;

					case 3:
					case 11:
					case 14:
					case 17: {
						// The lane changes only while bit 2 is not held, and activeLane is clamped
						// to 0..2.
						if ((currentSlot & 2) == 0) {
							--activeLane;
							if (activeLane < 0) {
								activeLane = 0;

								break;
							}
							break;
						}
						break;
					}

					case 4:
					case 13:
					case 16:
					case 19: {
						if ((currentSlot & 2) == 0) {
							++activeLane;
							if (activeLane > 2) {
								activeLane = 2;

								break;
							}
							break;
						}
					}
					break;

					case 5: {
						currentSlot = 0;
						resume();

						AudioPlayer.dispatch(10, this);
					}
					break;
				}

			} else if (mode2 == 1) {
				switch (key) {
					case 7:
					case 15: {
						// Picks the first owned building without flag bit 1 within 20 units of the
						// target (400 is 20 squared). If k reaches the array length, no building
						// matched.
						int k = 0;
						for (; k < buildingOwned.length; k++) {
							if ((buildingFlags[k] & 1) != 0 || !buildingOwned[k]) {
								continue;
							}
							int dx = buildingX[k] - targetX;
							int dy = buildingY[k] - targetY;
							if (dx * dx + dy * dy <= 400) {
								currentIndex = k;

								setScreen(2, (byte) 3);

								break;
							}
						}
						if (k == buildingOwned.length) {
							setScreen(3, (byte) 4);
						}
					}
					break;

					case 1:
					case 12: {
						currentSlot |= 1;
					}
					break;

					case 2:
					case 18: {
						currentSlot |= 2;
					}
					break;

					case 3:
					case 14: {
						currentSlot |= 4;
					}
					break;

					case 4:
					case 16: {
						currentSlot |= 8;
					}
					break;

					case 10: {
						if (lastMessageId >= 0) {
							pushMenu(lastMessageId, -1, -1, -1, labelText);
						}

					}
					break;

					// Diagonal keys set two bits at once: 5 = 1|4, 9 = 1|8, 6 = 2|4, 10 = 2|8. The
					// matching release masks clear both bits.
					case 11: {
						currentSlot |= 5;
					}
					break;

					case 13: {
						currentSlot |= 9;
					}
					break;

					case 17: {
						currentSlot |= 6;
					}
					break;

					case 19: {
						currentSlot |= 10;
					}
					break;

					case 5: {
						currentSlot = 0;
						resume();

						AudioPlayer.dispatch(10, this);
					}
					break;
				}

			} else if (mode2 == 3) {
				switch (key) {
					case 1:
					case 12: {
						currentSlot |= 1;

						if (scrollIndex > 0) {
							--scrollIndex;
						}
						needsPopup = true;

					}
					break;

					case 2:
					case 18: {
						currentSlot |= 2;

						if (scrollIndex < itemIcons.length - 1) {
							++scrollIndex;
						}
						needsPopup = true;

					}
					break;

					case 3:
					case 14: {
						currentSlot |= 4;
						// Item 5 is a per-building shield rather than a slot item. Selling refunds
						// half the price rounded down, so a price of 15 gives 7.
						if (scrollIndex == 5) {
							buildingShielded[currentIndex] = false;
							addScore(itemPrices[scrollIndex] >> 1);

							break;
						}
						// Slots hold the item index + 1, with 0 meaning empty. Only the first
						// matching slot is sold.
						int k = 0;
						do {
							if (k >= 33) {
								break;
							}
							if (inventorySlots[k] == scrollIndex + 1) {
								inventorySlots[k] = 0;
								slotCounts[k] = 0;
								--activeSlots;
								sumSlotCounts();

								addScore(itemPrices[scrollIndex] >> 1);
								break;
							}
							k++;
						} while (true);
						break;
					}

					case 4:
					case 16: {
						currentSlot |= 8;

						if (scrollIndex == 5) {
							if (iconIdA >= itemPrices[scrollIndex] && !buildingShielded[currentIndex]) {
								buildingShielded[currentIndex] = true;
								iconIdA -= itemPrices[scrollIndex];
							}
							break;
						}
						// A purchase needs the tab enabled, enough iconIdA and fewer active slots
						// than the iconIdB cap.
						if (!tabFlags[scrollIndex] || iconIdA < itemPrices[scrollIndex]
								|| activeSlots >= iconIdB) {
							break;
						}
						for (int i = 0; i < 33; i++) {
							if (inventorySlots[i] == 0) {
								iconIdA -= itemPrices[scrollIndex];
								inventorySlots[i] = (byte) (scrollIndex + 1);
								slotCounts[i] = itemCosts[scrollIndex + 1];
								++activeSlots;
								sumSlotCounts();
								break;
							}
						}
					}
					break;

					case 5: {
						currentSlot = 0;
						resume();

						AudioPlayer.dispatch(10, this);
					}
					break;

					case 6: {
						resetSlotCounts();
						setScreen(0, (byte) 1);
						needsRefresh = true;

						// When the shop is left with no energy, slot 0 gets item 1 and energy
						// becomes itemCosts[1] = 1. Otherwise the energy check in onMenuSelect
						// would end the game on the next update.
						if (energy <= 0) {
							inventorySlots[0] = 1;
							slotCounts[0] = itemCosts[inventorySlots[0]];
							energy = slotCounts[0];
							activeSlots = 1;
						}
						loadPending = true;

					}
					break;
				}

				dirty = true;
			} else if (mode2 == 4) {
				switch (key) {
					case 1:
					case 12: {
						currentSlot |= 1;
						// scrollOffset stays within [-maxScroll, 0] and moves 10 per key press.
						scrollOffset += 10;
						if (scrollOffset > 0) {
							scrollOffset = 0;
						}
					}
					break;

					case 2:
					case 18: {
						currentSlot |= 2;
						scrollOffset -= 10;
						if (scrollOffset < -maxScroll) {
							scrollOffset = -maxScroll;
						}
					}
					break;

					case 5: {
						currentSlot = 0;
						resume();

						AudioPlayer.dispatch(10, this);
					}
					break;

					case 6:
					case 7:
					case 15: {
						if (lastSelected >= 0) {
							currentIndex = lastSelected;
							lastSelected = -1;

							setScreen(2, (byte) 3);
						} else {
							setScreen(0, (byte) 1);
						}
					}
					break;
				}

				lastDirty = true;
			}
			// Cheat key sequences, each one tracked by its own step counter.
			if (sequence1[sequenceStep1] == key) {
				sequenceStep1++;
				if (sequenceStep1 == sequence1.length) {
					for (int i = 0; i < 33; i++) {
						if (i < activeSlots) {
							inventorySlots[i] = 5;
							continue;
						}
						inventorySlots[i] = 0;
					}
					resetSlotCounts();
					sequenceStep1 = 0;
					drawOverlay = true;
					// c is the shorter screen side and d the longer. overlayY is 16.16 fixed
					// point, so 240x320 gives ((320 - 240) / 2 + 240) << 16 = 280 << 16.
					int c = screenWidth2;
					int d = screenHeight2;

					if (screenWidth2 > screenHeight2) {
						c = screenHeight2;
						d = screenWidth2;
					}
					overlayX = 0;
					overlayY = (d - c >> 1) + c << 16;

					// Cooldowns count down by dt in onMenuSelect.
					cooldowns[0] = 5000;
				}
			} else {
				sequenceStep1 = 0;
			}
			if (sequence2[levelIndex] == key) {
				levelIndex++;
				if (levelIndex == sequence2.length) {
					for (int j = 0; j < 32; j++) {
						active[j] = false;
					}
					levelIndex = 0;
					cooldowns[1] = 5000;
				}
			} else {
				levelIndex = 0;
			}
			if (sequence3[sequenceStep3] == key) {
				sequenceStep3++;
				if (sequenceStep3 == sequence3.length) {
					addScore(500);
					sequenceStep3 = 0;
					cooldowns[2] = 5000;
				}
			} else {
				sequenceStep3 = 0;
			}
		}
	}

	public final void onKeyReleased(final int key) {
		if (mode2 != 0) {
			if (active2) {
				return;
			}
			if (mode2 == 2) {
				switch (key) {
					case 1:
					case 12: {
						currentSlot &= -2;
						break;
					}
					case 2:
					case 18: {
						currentSlot &= -3;
						break;
					}
					case 3:
					case 14: {
						currentSlot &= -5;
						break;
					}
					case 4:
					case 16: {
						currentSlot &= -9;
					}
					break;
				}

			} else if (mode2 == 1) {
				switch (key) {
					case 1:
					case 12: {
						currentSlot &= -2;
						break;
					}
					case 2:
					case 18: {
						currentSlot &= -3;
						break;
					}
					case 3:
					case 14: {
						currentSlot &= -5;
						break;
					}
					case 4:
					case 16: {
						currentSlot &= -9;
						break;
					}
					case 11: {
						currentSlot &= -6;
						break;
					}
					case 13: {
						currentSlot &= -10;
						break;
					}
					case 17: {
						currentSlot &= -7;
						break;
					}
					case 19: {
						currentSlot &= -11;
					}
					break;
				}

			} else if (mode2 == 3) {
				switch (key) {
					case 1:
					case 12: {
						currentSlot &= -2;
						break;
					}
					case 2:
					case 18: {
						currentSlot &= -3;
						break;
					}
					case 3:
					case 14: {
						currentSlot &= -5;
						break;
					}
					case 4:
					case 16: {
						currentSlot &= -9;
					}
					break;
				}

			}
		}
	}

	/**
	 * Scrolls up to three rows of 20 extras and up to three rows of 8 clouds by delta. Entries are
	 * created on the first call and recycled once they reach 300.
	 */
	private static void scrollBackground(final int delta) {
		int ndx, side, base;
		if (!cloudsInit) {
			for (int i = 0; i < 3; i++) {
				for (int j = 0; j < 20; j++) {
					// The >>> 1 clears the sign bit, so the modulo gives 0..299 and every entry
					// restarts between -300 and -1.
					extraIndex[i][j] = -((nextRandom() >>> 1) % 300) - 1;
					extraDx[i][j] = (byte) (nextRandom() % 16);
					extraDy[i][j] = (byte) (nextRandom() % 16);
				}
			}

			for (int k = 0; k < 3; k++) {
				for (int l = 0; l < 8; l++) {
					cloudX[k][l] = -((nextRandom() >>> 1) % 300) - 1;
					cloudTypes[k][l] = (byte) (nextRandom() % 8);
					cloudSpeeds[k][l] = (byte) (nextRandom() % 8);
				}
			}
			cloudsInit = true;
		}
		// Advance at most three rows, one per matching entry.
		ndx = 0;
		for (int idx1 = 0; idx1 < buildingTargeted.length; idx1++) {
			if (buildingTargeted[idx1] && objectFlags[idx1]) {
				for (int j = 0; j < 20; j++) {
					extraIndex[ndx][j] += delta;
					if (extraIndex[ndx][j] >= 300) {
						extraIndex[ndx][j] = -((nextRandom() >>> 1) % 300) - 1;
						extraDx[ndx][j] = (byte) (nextRandom() % 16);
						extraDy[ndx][j] = (byte) (nextRandom() % 16);
					}
				}

				if (++ndx == 3) {
					break;
				}
			}
		}

		// While alarmTimer is below 3000, row 0 always advances. idx2-- then re-examines the same
		// box for the next row, so no box is skipped.
		side = 0;
		base = 0;
		if (alarmTimer < 3000) {
			base = 1;
		}
		for (int idx2 = 0; idx2 < activeBoxes.length; idx2++) {
			if (base != 0 || activeBoxes[idx2] && activeCars[idx2]) {
				for (int l = 0; l < 8; l++) {
					cloudX[side][l] += delta;
					if (cloudX[side][l] >= 300) {
						cloudX[side][l] = -((nextRandom() >>> 1) % 300) - 1;
						cloudTypes[side][l] = (byte) (nextRandom() % 8);
						cloudSpeeds[side][l] = (byte) (nextRandom() % 8);
					}
				}

				if (base == 1) {
					base = 0;
					idx2--;
				}
				if (++side == 3) {
					break;
				}
			}
		}
	}

	/**
	 * Per-frame update. dt is at least 1, so cooldowns always decrease. The branches are exclusive
	 * and in priority order: pending reward, exit confirmation, menu request, then the
	 * mode-specific update.
	 */
	public final void onMenuSelect(final int delta) {
		if (mode2 != 0) {
			if (active2) {
				return;
			}
			int dt = delta;
			if (dt <= 0) {
				dt = 1;
			}
			for (int i = 0; i < cooldowns.length; i++) {
				cooldowns[i] -= dt;
			}
			if (mode2 == 1 && rewardPending) {
				rewardPending = false;

				resume();
				currentSlot = 0;

				AudioPlayer.dispatch(28, null);
				AudioPlayer.dispatch(17, null);
			} else if (mode2 == 1 && confirmExit) {
				confirmExit = false;

				resume();

				currentSlot = 0;

				AudioPlayer.dispatch(28, null);
				AudioPlayer.dispatch(20, null);
			} else if (menuWanted) {
				menuWanted = false;

				setScreen(2, (byte) 3);
			} else if (mode2 == 2) {
				advance(dt);
			} else if (mode2 == 3) {
				handlePendingEvents(dt);
			} else if (mode2 == 4) {
				showHintOnce(dt);
			} else {
				if (loadPending) {
					if (!exitRequested) {
						resetLevel();
					}
					exitRequested = false;

					loadPending = false;
				}
				// The intro shows its menus and returns before any world update, marking event 0
				// as finished.
				if (introPending) {
					menuFromId(92);
					menuFromId(96);

					lastMessageId = 38;
					labelText = null;

					introPending = false;

					eventDone[0] = 2;
					return;
				}
				updateCooldowns(dt);
				updateEnemies(dt);
				updateVisibility();
				scrollBackground(dt);
				if (cycling) {
					cycleUnitSelection();
				}
				updateUnitCombat(dt);

				handleSelections();
				int oldX = mapX;
				int oldY = mapY;
				stepEntity(dt);
				// frameTimer and actionTimer take the previous map position only on frames where
				// the position changed.
				if (oldX != mapX || oldY != mapY) {
					frameTimer = oldX;

					actionTimer = oldY;
				}
				if (drawOverlay) {
					panScroll(dt);
				}
				tickUnitTimers(dt);

				updateEvents(dt);

				updateTension(dt);

				processSpawns(dt);

				updateParticles(dt);

				updateSprite(dt);

				advanceDots(dt);

				moveTiles(dt, new byte[]{8});
				moveTiles(dt, new byte[]{2, 7});

				update2(dt);

				// mode2 is tested again because the updates above can switch screens.
				if (mode2 == 1 && energy <= 0) {
					endGame(true, 89);
				}
				if (mode2 == 1) {
					showTopMenu();
				}

				animTick += dt;
			}
		}
	}

	/**
	 * eventDone holds 0 for not started, 1 for running and 2 for finished. A started event runs
	 * its per-frame part below until it sets 2.
	 */
	private static void updateEvents(final int delta) {
		// Start every event whose threshold of owned buildings has been reached.
		if (needsRefresh) {
			needsRefresh = false;

			int i = 0;
			for (int k = 0; k < buildingOwned.length; k++) {
				if (buildingOwned[k]) {
					i++;
				}
			}
			for (int l = 0; l < eventThresholds.length; l++) {
				if (eventThresholds[l] <= i && eventDone[l] == 0) {
					eventDone[l] = 1;
					int messageId = -1;
					switch (l) {
						case 0: {
							menuFromId(38);

							messageId = 34;
							lastMessageId = 34;
							labelText = null;

							bossActive = true;

							bossPhase = true;

							bonusCode = 4;
						}
						break;

						case 1: {
							final int slot = claimSlot(1);
							if (slot >= 0) {
								buildMenuEntry(77, -1, findNearestUnit(enemyKinds[slot], enemyLevels[slot], true), -1);
							}
							eventDone[l] = 2;
						}
						break;

						case 2: {
							labelText = buildMenuEntry(40, -1, guideStart, -1);

							lastMessageId = 40;

							// Aim coordinates are 16.16 fixed point, and the guide moves them
							// toward the bonus coordinates.
							aimX = buildingX[guideStart] << 16;
							aimY = buildingY[guideStart] << 16;
							// entryNames only covers buildings without flag bit 1, so nameIndex
							// counts those buildings, not the building index.
							int nameIndex = 0;
							for (int building = 0; building < buildingFlags.length; building++) {
								if ((buildingFlags[building] & 1) != 0) {
									continue;
								}
								final String s = new String(entryNames[nameIndex++]);
								if (s.equals("AKKO")) {
									bonusA = buildingX[building];
									bonusB = buildingY[building];
									break;
								}
							}
							guiding = true;

							doorOpenFlags[0] = false;
							spawnAt((short) 183, (short) 1062);
						}
						break;

						case 3: {
							// The goal is always 20 above the iconIdA held when the event starts.
							moneyGoal = iconIdA + 20;
							final String[] args = {Integer.toString(moneyGoal)};
							pushMenu(42, -1, -1, -1, args);

							lastMessageId = 42;
							labelText = args;

							doorOpenFlags[0] = false;
						}
						break;

						case 8: {
							messageId = 52;
							lastMessageId = 52;
							labelText = null;

							aimX = buildingX[guideStart] << 16;
							aimY = buildingY[guideStart] << 16;
							int nameIndex = 0;
							for (int building = 0; building < buildingFlags.length; building++) {
								if ((buildingFlags[building] & 1) != 0) {
									continue;
								}
								final String s2 = new String(entryNames[nameIndex++]);
								if (s2.equals("TYRE")) {
									bonusA = buildingX[building];
									bonusB = buildingY[building];
									break;
								}
							}
							guiding = true;

							spawnAt((short) 151, (short) 812);
							spawnAt((short) 209, (short) 711);
							spawnAt((short) 186, (short) 475);
							spawnAt((short) 146, (short) 282);

							doorOpenFlags[1] = false;
						}
						break;

						case 9: {
							messageId = 54;
							lastMessageId = 54;
							labelText = null;

							flagOn = true;
						}
						break;

						case 12: {
							int building;
							// Finds the first building that is not owned and has neither flag bit
							// 1 nor bit 8.
							for (building = 0;
									building < buildingOwned.length
											&& ((buildingFlags[building] & 1) != 0 || buildingOwned[building]
													|| (buildingFlags[building] & 8) != 0);
									building++) {
							}

							labelText = buildMenuEntry(65, -1, building, -1);

							lastMessageId = 65;

							targetMarked = true;

							eventTarget = (byte) building;
						}
						break;

						case 11: {
							rewardPending = true;
							lastMessageId = -1;
							labelText = null;
							// The reward item is granted only if a slot is free under the iconIdB
							// cap; the event still finishes either way.
							if (activeSlots < iconIdB) {
								for (int slot = 0; slot < 33; slot++) {
									if (inventorySlots[slot] == 0) {
										inventorySlots[slot] = 5;
										slotCounts[slot] = itemCosts[5];
										activeSlots++;
										sumSlotCounts();
										break;
									}
								}
							}
							eventDone[l] = 2;
						}
						break;

						case 13: {
							messageId = 67;
							lastMessageId = -1;
							labelText = null;
							lastEventSeen = true;
							eventDone[l] = 2;
						}
						break;

						case 10: {
							messageId = 58;
							lastMessageId = 58;
							labelText = null;

							// Half of iconIdA, rounded down, moves into akkoIndex plus 200, so 51
							// leaves iconIdA at 26 and sets akkoIndex to 225.
							akkoIndex = (iconIdA >> 1) + 200;
							iconIdA -= iconIdA >> 1;
							doorOpenFlags[2] = false;
						}
						break;

						case 5: {
							messageId = 47;
							lastMessageId = -1;
							labelText = null;

							doorOpenFlags[1] = true;

							eventDone[l] = 2;
						}
						break;

						case 7: {
							messageId = 50;
							lastMessageId = 50;
							labelText = null;

							doorOpenFlags[1] = false;

							drainActive = true;
						}
						break;

						case 6: {
							messageId = 48;
							lastMessageId = 48;
							labelText = null;

							colorA = 38010880;
							colorB = 12910592;
							colorIndex = 0;

							pointerActive = true;

							doorOpenFlags[1] = false;
						}
						break;

						case 4: {
							final short c = enemyKinds[3];
							final short c2 = enemyLevels[3];
							final short c3 = enemyKinds[4];
							final short c4 = enemyLevels[4];
							// Bit 64 of bitFlags[3] selects the coordinates of enemy 4 instead of
							// enemy 3.
							if ((bitFlags[3] & 64) == 0) {
								cursorX = c;

								cursorY = c2;
							} else {
								cursorX = c3;

								cursorY = c4;
							}

							labelText = buildMenuEntry(44, -1, findNearestUnit(cursorX, cursorY, true), -1);

							lastMessageId = 44;

							doorOpenFlags[0] = false;
							busy = true;
						}
						break;
					}
					// -1 means this event shows no menu here.
					if (messageId != -1) {
						menuFromId(messageId);
					}
				}
			}
		}
		// Drive the events that are still running.
		for (int j = 0; j < eventThresholds.length; j++) {
			if (eventDone[j] == 1) {
				switch (j) {
					case 2:
					case 8: {
						steerGuide(delta);
						// The event ends only when the integer parts of the aim equal the bonus
						// coordinates exactly.
						if (aimX >> 16 != bonusA || aimY >> 16 != bonusB) {
							break;
						}
						guiding = false;
						eventDone[j] = 2;
						if (j == 2) {
							buildMenuEntry(41, -1, -1, 95);

							lastMessageId = -1;
							labelText = null;
							addScore(25);

							doorOpenFlags[0] = true;
							break;
						}
						buildMenuEntry(53, -1, -1, 95);

						lastMessageId = -1;
						labelText = null;

						doorOpenFlags[1] = true;
					}
					break;

					case 3: {
						if (iconIdA >= moneyGoal) {
							buildMenuEntry(43, -1, -1, 95);

							lastMessageId = -1;
							labelText = null;

							eventDone[j] = 2;

							doorOpenFlags[0] = true;
						}
						continue;
					}

					case 6: {
						moveTowardPointer(delta);
					}
					break;

					case 7: {
						// Spends 1 energy per 4000-unit boundary crossed during delta. With
						// animTick 8010 and delta 20, from is 1 and to is 2, so 1 energy is spent.
						int from = (animTick - delta) / 4000;
						for (int to = animTick / 4000; from != to; from++) {
							spendEnergy(1);
						}
					}
					break;

					case 10: {
						akkoTimer += delta;
						// The message appears once 120000 units of delta have accumulated, and the
						// timer then resets to 0.
						if (akkoTimer >= 120000) {
							menuFromId(60);

							lastMessageId = 60;
							labelText = null;

							eventDone[j] = 2;

							akkoTimer = 0;
						}
					}
					break;
				}

			}
		}
	}

}
