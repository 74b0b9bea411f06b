public final class BattleScene extends BaseScreen {

	public static byte mode2 = 1;

	public static boolean active2 = true;

	public static int currentSlot = 0;

	public static final int screenWidth2 = BaseScreen.screenWidth;

	// Tile dimensions
	public static int cellWidth;
	public static int cellHeight;

	// Half tile dimensions
	public static int frameCounter;
	public static int cursorY2;

	// Map dimensions (in cells)
	public static int mapWidth;
	public static int mapHeight;

	public static byte[] mapData;

	public static int targetX;
	public static int mapX;
	public static int mapY;

	public static int[] entityX = new int[80];
	public static int[] entityY = new int[80];

	public static boolean loaded = false;

	public static int maxLightLevel;

	public static byte[] bitTableA = new byte[256];
	public static byte[] bitTableB = new byte[256];

	private static byte[][] tileMap;

	private static byte[] tileLookup = new byte[256];
	private static byte levelIndex;

	private static int savedTimerA;

	private static boolean flagF4;

	private static int iconIdA;

	private static byte extraByteF5;

	private static byte[] inventorySlots = new byte[33],
			slotCounts = new byte[33];
	private static byte[] baseCost = new byte[11],
			costPerLevel = new byte[11], damageTable = new byte[11];
	private static char[][] entryNames;

	private static byte[] eventDone;

	private static final byte[] eventThresholds;

	private static boolean bossActive, bossPhase, flagJ4, flagK4, flagL3,
			bossWarned;

	private static byte bonusCode;
	private static boolean flagN4;

	private static int aimX, aimY;
	private static short bonusA, bonusB;
	private static int moneyGoal;

	private static boolean busy;

	private static short cursorX, cursorY;
	private static boolean flagQ4;

	private static int colorA, colorB;
	private static byte colorIndex;
	private static boolean flagS3, flagOn, flagU3, caesarArmed;
	private static int akkoTimer, akkoIndex;
	private static boolean flagW2, flagX2;
	private static byte eventTarget;
	private static boolean flagY2;
	private static int lastMessageId;

	private static byte[][] entryActions;

	private static byte[] entryActionCounts;

	private static byte[] unitType;
	private static boolean[] active, activeBoxes, active3, attacking, dying;
	public static byte activeCount;

	private static byte[] entryParamU, bodyType, entityCount;
	private static boolean[] entityFacing;
	private static byte[] entryParamX, entryParamY;

	private static int[] entryDistance;

	private static int[][] pathPoints;

	private static byte[] entryStateZ;

	private static byte[] pathLength;

	private static short[] entryMinX, entryMinY;

	private static int[] entityPixelX, entityPixelY, cooldowns2;

	private static byte[] entryParamB;

	private static byte[] buildingFlags;
	private static boolean[] objectFlagJ, equippedFlags, buildingBuilt;

	private static short[] buildingX, buildingY;

	private static boolean[] objectFlagM;

	private static byte[][] objectFrames;

	private static boolean[] buildingOwned, buildingTargeted;
	private static int[] buildingCooldown, objectTimers;
	private static byte[] levelBonus, buildingRange;

	private static boolean[] buildingShielded;

	private static short objectCount;

	private static byte frameCount;

	private static boolean[] doorOpenFlags;

	private static int cooldownTimer;

	private static byte extraByteK6;

	private static boolean[] flagsR5;

	public static byte[] bitFlags;

	private static void buildSave() {
		// Nothing is saved once any event has been marked done
		int idx = 0;
		while (idx < eventThresholds.length && eventDone[idx] != 1) {
			idx++;
		}
		if (idx < eventThresholds.length)
			return;

		byte flagsA;
		byte flagsC;

		// The record is always a fixed 1024 bytes; everything written must fit, and the unused
		// tail is stored as zeros.
		byte[] data = new byte[1024];
		int pos = 1;

		pos = writeInt(data, pos, mapX);
		pos = writeInt(data, pos, mapY);
		for (int i = 0; i < eventDone.length; i++)
			data[pos++] = eventDone[i];
		flagsA = 0;
		if (bossActive)
			flagsA = 1;
		if (bossPhase)
			flagsA |= 0x2;
		if (flagJ4)
			flagsA |= 0x4;
		if (flagK4)
			flagsA |= 0x8;
		if (flagS3)
			flagsA |= 0x10;
		if (flagW2)
			flagsA |= 0x20;
		if (flagY2)
			flagsA |= 0x40;
		if (busy)
			flagsA |= 0x80;
		data[pos++] = flagsA;
		flagsA = 0;
		if (flagOn)
			flagsA = 1;
		if (flagU3)
			flagsA |= 0x2;
		if (caesarArmed)
			flagsA |= 0x4;
		if (flagN4)
			flagsA |= 0x8;
		if (flagQ4)
			flagsA |= 0x10;
		if (flagX2)
			flagsA |= 0x20;
		if (flagF4)
			flagsA |= 0x40;
		if (flagL3)
			flagsA |= 0x80;
		data[pos++] = flagsA;
		flagsC = 0;
		if (bossWarned)
			flagsC = 1;
		data[pos++] = (byte) flagsC;

		data[pos++] = bonusCode;

		pos = writeInt(data, pos, akkoTimer);
		pos = writeInt(data, pos, akkoIndex);
		// This slot is read back into lastMessageId on load.
		pos = writeInt(data, pos, -1);
		pos = writeInt(data, pos, moneyGoal);

		data[pos++] = eventTarget;

		pos = writeShort(data, pos, cursorX);
		pos = writeShort(data, pos, cursorY);
		pos = writeInt(data, pos, colorA);
		pos = writeInt(data, pos, colorB);
		data[pos++] = colorIndex;

		pos = writeInt(data, pos, aimX);
		pos = writeInt(data, pos, aimY);
		pos = writeShort(data, pos, bonusA);
		pos = writeShort(data, pos, bonusB);

		data[pos++] = extraByteK6;
		data[pos++] = extraByteF5;
		// Stored as one byte and read back unsigned, so at most 255 objects survive a round trip.
		data[pos++] = (byte) objectCount;
		for (int i = 0; i < objectCount; i++) {
			flagsC = 0;
			if (buildingOwned[i])
				flagsC = 1;
			if (buildingShielded[i])
				flagsC |= 0x2;
			if (buildingBuilt[i])
				flagsC |= 0x4;
			if (buildingTargeted[i])
				flagsC |= 0x8;
			data[pos++] = flagsC;
			// The cooldown follows only when the targeted bit (0x8) is set; the reader checks the
			// same bit before consuming four bytes.
			if (buildingTargeted[i])
				pos = writeInt(data, pos, buildingCooldown[i]);
		}
		pos = writeInt(data, pos, savedTimerA);
		pos = writeInt(data, pos, iconIdA);
		pos = writeInt(data, pos, cooldownTimer);
		// Count prefix for the bitFlags block; the reader loops on this value, not on the array
		// length.
		data[pos++] = 9;

		for (int i = 0; i < 9; i++)
			data[pos++] = bitFlags[i];
		flagsC = 0;
		if (flagsR5[0])
			flagsC = 1;
		if (flagsR5[1])
			flagsC |= 0x2;
		if (flagsR5[2])
			flagsC |= 0x4;
		// Door bits are stored inverted: a set bit means the door is not open.
		if (!doorOpenFlags[0])
			flagsC |= 0x8;
		if (!doorOpenFlags[1])
			flagsC |= 0x10;
		if (!doorOpenFlags[2])
			flagsC |= 0x20;
		data[pos++] = flagsC;
		byte cnt = 0;
		for (int i = 0; i < inventorySlots.length; i++)
			if (inventorySlots[i] != 0)
				cnt++;
		// Only non-empty slots are stored, so on load they are packed into indices 0..count-1.
		data[pos++] = cnt;
		for (int i = 0; i < inventorySlots.length; i++)
			if (inventorySlots[i] != 0) {
				data[pos++] = inventorySlots[i];
				data[pos++] = slotCounts[i];
			}
		cnt = 0;
		for (int i = 0; i < active.length; i++)
			if (active[i])
				cnt++;
		// Only active entities are stored; on load they occupy indices 0..count-1 whatever slots
		// they held before.
		data[pos++] = cnt;
		for (int i = 0; i < active.length; i++)
			if (active[i]) {
				pos = writeInt(data, pos, entityPixelX[i]);
				pos = writeInt(data, pos, entityPixelY[i]);
				data[pos++] = unitType[i];
				flagsC = 0;
				if (active3[i])
					flagsC = 1;
				if (attacking[i])
					flagsC |= 0x2;
				if (entityFacing[i])
					flagsC |= 0x4;
				if (activeBoxes[i])
					flagsC |= 0x8;
				if (dying[i])
					flagsC |= 0x10;
				data[pos++] = flagsC;
				data[pos++] = entryParamU[i];
				data[pos++] = entityCount[i];
				data[pos++] = bodyType[i];

				// Written as 16 bits and read back unsigned, so values outside 0..65535 change,
				// e.g. -1 reloads as 65535.
				pos = writeShort(data, pos, entryDistance[i]);
				pos = writeShort(data, pos, cooldowns2[i]);
				data[pos++] = entryParamB[i];
				data[pos++] = entryParamX[i];
				data[pos++] = entryParamY[i];
				pos = writeShort(data, pos, entryMinX[i]);
				pos = writeShort(data, pos, entryMinY[i]);

				data[pos++] = entryActionCounts[i];
				// Writes count + 1 action bytes; the reader uses the same <= bound.
				for (int j = 0; j <= entryActionCounts[i]; j++)
					data[pos++] = entryActions[i][j];
			}
		try {
			AudioPlayer.writeRecord(data, "game");
		} catch (Exception ex) {
		}
	}

	/**
	 * Restores state from the "game" record in the order buildSave writes it. Any exception ends
	 * the load silently, leaving whatever was read so far.
	 */
	private static void saveGame() {
		try {
			byte flagsC;
			byte[] data = AudioPlayer.readRecord("game");

			int pos = 1;

			active[0] = false;
			mapX = toUnsigned(data[pos++]) << 24
					| toUnsigned(data[pos++]) << 16
					| toUnsigned(data[pos++]) << 8 | toUnsigned(data[pos++]);
			mapY = toUnsigned(data[pos++]) << 24
					| toUnsigned(data[pos++]) << 16
					| toUnsigned(data[pos++]) << 8 | toUnsigned(data[pos++]);
			// Tiles are refreshed as soon as the map position is known, before the rest of the
			// record is read.
			updateTiles();
			for (int i = 0; i < eventDone.length; i++)
				eventDone[i] = data[pos++];
			// Global flags are only ever set here, never cleared, so a flag already true stays
			// true whatever the record holds.
			if (((flagsC = data[pos++]) & 0x1) != 0)
				bossActive = true;
			if ((flagsC & 0x2) != 0)
				bossPhase = true;
			if ((flagsC & 0x4) != 0)
				flagJ4 = true;
			if ((flagsC & 0x8) != 0)
				flagK4 = true;
			if ((flagsC & 0x10) != 0)
				flagS3 = true;
			if ((flagsC & 0x20) != 0)
				flagW2 = true;
			if ((flagsC & 0x40) != 0)
				flagY2 = true;
			if ((flagsC & 0x80) != 0)
				busy = true;
			if (((flagsC = data[pos++]) & 0x1) != 0)
				flagOn = true;
			if ((flagsC & 0x2) != 0)
				flagU3 = true;
			if ((flagsC & 0x4) != 0)
				caesarArmed = true;
			if ((flagsC & 0x8) != 0)
				flagN4 = true;
			if ((flagsC & 0x10) != 0)
				flagQ4 = true;
			if ((flagsC & 0x20) != 0)
				flagX2 = true;
			if ((flagsC & 0x40) != 0)
				flagF4 = true;
			if ((flagsC & 0x80) != 0)
				flagL3 = true;
			if (((flagsC = data[pos++]) & 0x1) != 0)
				bossWarned = true;

			bonusCode = data[pos++];

			akkoTimer = toUnsigned(data[pos++]) << 24
					| toUnsigned(data[pos++]) << 16
					| toUnsigned(data[pos++]) << 8 | toUnsigned(data[pos++]);
			akkoIndex = toUnsigned(data[pos++]) << 24
					| toUnsigned(data[pos++]) << 16
					| toUnsigned(data[pos++]) << 8 | toUnsigned(data[pos++]);
			lastMessageId = toUnsigned(data[pos++]) << 24
					| toUnsigned(data[pos++]) << 16
					| toUnsigned(data[pos++]) << 8 | toUnsigned(data[pos++]);
			moneyGoal = toUnsigned(data[pos++]) << 24
					| toUnsigned(data[pos++]) << 16
					| toUnsigned(data[pos++]) << 8 | toUnsigned(data[pos++]);

			eventTarget = data[pos++];

			cursorX = (short) (toUnsigned(data[pos++]) << 8 | toUnsigned(data[pos++]));
			cursorY = (short) (toUnsigned(data[pos++]) << 8 | toUnsigned(data[pos++]));
			colorA = toUnsigned(data[pos++]) << 24
					| toUnsigned(data[pos++]) << 16
					| toUnsigned(data[pos++]) << 8 | toUnsigned(data[pos++]);
			colorB = toUnsigned(data[pos++]) << 24
					| toUnsigned(data[pos++]) << 16
					| toUnsigned(data[pos++]) << 8 | toUnsigned(data[pos++]);
			colorIndex = data[pos++];

			aimX = toUnsigned(data[pos++]) << 24
					| toUnsigned(data[pos++]) << 16
					| toUnsigned(data[pos++]) << 8 | toUnsigned(data[pos++]);
			aimY = toUnsigned(data[pos++]) << 24
					| toUnsigned(data[pos++]) << 16
					| toUnsigned(data[pos++]) << 8 | toUnsigned(data[pos++]);
			bonusA = (short) (toUnsigned(data[pos++]) << 8 | toUnsigned(data[pos++]));
			bonusB = (short) (toUnsigned(data[pos++]) << 8 | toUnsigned(data[pos++]));

			extraByteK6 = data[pos++];
			extraByteF5 = data[pos++];
			int cnt = toUnsigned(data[pos++]);
			for (int i = 0; i < cnt; i++) {
				if (((flagsC = data[pos++]) & 0x1) != 0) {
					buildingOwned[i] = true;
				} else
					buildingOwned[i] = false;
				if ((flagsC & 0x2) != 0) {
					buildingShielded[i] = true;
				} else
					buildingShielded[i] = false;
				if ((flagsC & 0x4) != 0) {
					buildingBuilt[i] = true;
				} else {
					buildingBuilt[i] = false;
				}
				if ((flagsC & 0x8) != 0) {
					buildingTargeted[i] = true;
				} else
					buildingTargeted[i] = false;
				if (buildingTargeted[i])
					buildingCooldown[i] = toUnsigned(data[pos++]) << 24
							| toUnsigned(data[pos++]) << 16
							| toUnsigned(data[pos++]) << 8
							| toUnsigned(data[pos++]);
			}
			savedTimerA = toUnsigned(data[pos++]) << 24
					| toUnsigned(data[pos++]) << 16
					| toUnsigned(data[pos++]) << 8 | toUnsigned(data[pos++]);
			iconIdA = toUnsigned(data[pos++]) << 24
					| toUnsigned(data[pos++]) << 16
					| toUnsigned(data[pos++]) << 8 | toUnsigned(data[pos++]);
			cooldownTimer = toUnsigned(data[pos++]) << 24
					| toUnsigned(data[pos++]) << 16
					| toUnsigned(data[pos++]) << 8 | toUnsigned(data[pos++]);

			cnt = toUnsigned(data[pos++]);
			for (int i = 0; i < cnt; i++)
				bitFlags[i] = data[pos++];
			flagsC = data[pos++];
			int i = 0;
			for (; i < 3; i++)
				if ((flagsC & (1 << i)) != 0) {
					flagsR5[i] = true;
				} else
					flagsR5[i] = false;
			for (; i < 6; i++)
				if ((flagsC & (1 << i)) != 0) {
					doorOpenFlags[i - 3] = false;
				} else {
					doorOpenFlags[i - 3] = true;
				}
			cnt = data[pos++];
			for (i = 0; i < cnt; i++) {
				inventorySlots[i] = data[pos++];
				slotCounts[i] = data[pos++];
			}
			cnt = data[pos++];
			for (i = 0; i < cnt; i++) {
				active[i] = true;
				entityPixelX[i] = toUnsigned(data[pos++]) << 24
						| toUnsigned(data[pos++]) << 16
						| toUnsigned(data[pos++]) << 8 | toUnsigned(data[pos++]);

				entityPixelY[i] = toUnsigned(data[pos++]) << 24
						| toUnsigned(data[pos++]) << 16
						| toUnsigned(data[pos++]) << 8 | toUnsigned(data[pos++]);

				unitType[i] = data[pos++];
				if (((flagsC = data[pos++]) & 0x1) != 0) {
					active3[i] = true;
				} else
					active3[i] = false;
				if ((flagsC & 0x2) != 0) {
					attacking[i] = true;
					// activeCount is added to, not reset, so it counts attacking entities on top
					// of its current value.
					activeCount++;
				} else
					attacking[i] = false;
				if ((flagsC & 0x4) != 0) {
					entityFacing[i] = true;
				} else
					entityFacing[i] = false;
				if ((flagsC & 0x8) != 0) {
					activeBoxes[i] = true;
				} else
					activeBoxes[i] = false;
				if ((flagsC & 0x10) != 0) {
					dying[i] = true;
				} else
					dying[i] = false;
				entryParamU[i] = data[pos++];
				entityCount[i] = data[pos++];
				bodyType[i] = data[pos++];

				entryDistance[i] = toUnsigned(data[pos++]) << 8
						| toUnsigned(data[pos++]);
				cooldowns2[i] = toUnsigned(data[pos++]) << 8
						| toUnsigned(data[pos++]);
				entryParamB[i] = data[pos++];
				entryParamX[i] = data[pos++];
				entryParamY[i] = data[pos++];
				entryMinX[i] = (short) (toUnsigned(data[pos++]) << 8 | toUnsigned(data[pos++]));
				entryMinY[i] = (short) (toUnsigned(data[pos++]) << 8 | toUnsigned(data[pos++]));
				entryActionCounts[i] = data[pos++];
				for (int j = 0; j <= entryActionCounts[i]; j++)
					entryActions[i][j] = data[pos++];
				entryStateZ[i] = 0;
				pathLength[i] = 0;
				// Packs the integer parts of the 16.16 positions into one int, X high and Y low;
				// e.g. X 0x00050000 and Y 0x00030000 give 0x00050003.
				pathPoints[i][0] = entityPixelX[i] & 0xffff0000
						| entityPixelY[i] >> 16 & 0xffff;
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Maps a signed byte to 0..255, e.g. -1 becomes 255.
	 */
	public static final int toUnsigned(byte value) {
		return value & 0xFF;
	}

	public static final void loadObjects() {

		GfxAssets.loadResource(32);
		byte[] object = (byte[]) GfxAssets.getResource(32);
		int i = 0;
		// Read signed, so the stored count must be 0..127 or the array allocations below fail.
		objectCount = (short) object[i++];
		frameCount = object[i++];

		buildingFlags = new byte[objectCount];
		buildingX = new short[objectCount];
		buildingY = new short[objectCount];
		objectFrames = new byte[objectCount][frameCount];
		buildingOwned = new boolean[objectCount];
		objectFlagJ = new boolean[objectCount];
		equippedFlags = new boolean[objectCount];
		buildingBuilt = new boolean[objectCount];
		objectTimers = new int[objectCount];
		buildingCooldown = new int[objectCount];
		buildingTargeted = new boolean[objectCount];
		levelBonus = new byte[objectCount];
		buildingRange = new byte[objectCount];
		buildingShielded = new boolean[objectCount];

		objectFlagM = new boolean[objectCount];

		for (int m = 0; m < objectCount; m++) {

			// Shifting right unsigned keeps the value non-negative, so each timer starts between 0
			// and -59999 and objects do not all fire together.
			objectTimers[m] = -((nextRandom() >>> 1) % 60000);
			buildingCooldown[m] = 180000;
			buildingTargeted[m] = false;
			levelBonus[m] = 0;
			buildingRange[m] = 0;
			buildingShielded[m] = false;
			buildingBuilt[m] = false;

		}

		byte m = 16;
		int n = 0;
		int texType = 0;

		for (int p = 0; p < 3; p++) {
			for (int tilesUsed = toUnsigned(object[i++]); tilesUsed > 0; tilesUsed--) {
				buildingX[n] = (short) (toUnsigned(object[i++]) << 8 | toUnsigned(object[i++]));
				buildingY[n] = (short) (toUnsigned(object[i++]) << 8 | toUnsigned(object[i++]));
				// The low 4 bits come from the data; bit 16, 32 or 64 marks which of the three
				// groups the entry came from.
				buildingFlags[n] = (byte) ((object[i] & 0xF) | m);
				if ((object[i] & 0x10) != 0) {
					objectFlagJ[n] = true;
				} else {
					objectFlagJ[n] = false;
				}
				if ((object[i] & 0x20) != 0) {
					equippedFlags[n] = true;
				} else {
					equippedFlags[n] = false;
				}
				i++;
				levelBonus[n] = object[i++];
				// Must not exceed frameCount or the frame row overflows.
				byte frameTotal = object[i++];
				int fn = 0;
				while (fn < frameTotal) {
					objectFrames[n][fn++] = object[i++];
				}
				// Unused frame slots are marked empty
				while (fn < frameCount) {
					objectFrames[n][fn++] = -1;
				}

				// Only entries with bit 0 clear carry a name, stored in entry order; entryNames
				// must already be allocated large enough.
				if ((buildingFlags[n] & 1) == 0) {
					byte charCount = object[i++];
					byte[] elementBytes = new byte[1];
					entryNames[texType] = new char[charCount];
					for (int charIndex = 0; charIndex < charCount; charIndex++) {
						// Each name byte becomes one char through the platform default charset.
						elementBytes[0] = object[i++];
						String elementString = new String(elementBytes);
						entryNames[texType][charIndex] = elementString.charAt(0);

					}
					texType++;
				}
				n++;
			}
			m <<= 1;
		}

		// Eleven triples of base cost, cost per level and damage.
		for (int mapType = 0; mapType < 11; mapType++) {
			baseCost[mapType] = object[i++];
			costPerLevel[mapType] = object[i++];
			damageTable[mapType] = object[i++];
		}

		for (int b = 0; b < buildingFlags.length; b++) {
			int q = unitClassIndex(b);
			// e.g. base 10, level bonus 2, 8 per level gives 26, so range 2; below 16 gives 1, 46
			// and above gives 3.
			int unit = toUnsigned(baseCost[q]) + levelBonus[b]
					* toUnsigned(costPerLevel[q]);

			buildingRange[b] = unit < 16 ? (byte) 1
					: unit < 46 ? (byte) 2 : (byte) 3;
		}

		GfxAssets.releaseResource(32);

	}

	/**
	 * Returns the name of the last named entry at or before entryIndex; if none precedes it, m
	 * stays -1 and the lookup throws.
	 */
	private static java.lang.String[] findEntryNames(int entryIndex) {
		int m = -1;
		String[] name = new String[1];
		for (int n = 0; n <= entryIndex; n++) {
			if ((buildingFlags[n] & 1) == 0)
				m++;
		}
		name[0] = new String(entryNames[m]);
		return name;
	}

	public static final void loadMap() {
		GfxAssets.loadResource(31);
		byte[] tiles = (byte[]) GfxAssets.getResource(31);
		int i = 0;

		// One byte gives square cells; the half size goes to frameCounter and cursorY2, e.g. 16
		// gives 8.
		cursorY2 = frameCounter = (cellHeight = cellWidth = toUnsigned(tiles[i++])) >> 1;

		mapWidth = toUnsigned(tiles[i++]);
		mapHeight = toUnsigned(tiles[i++]);
		mapData = new byte[mapHeight * mapWidth];
		for (int m = 0; m < mapHeight * mapWidth; m++)
			mapData[m] = tiles[i++];
		int tilesUsed = toUnsigned(tiles[i++]);
		// tileMap and tileLookup are built only on the first load, so later maps must not use more
		// tiles than the first, and lookup entries from earlier maps remain.
		if (tileMap == null) {
			tileMap = new byte[tilesUsed][];
			for (int n = 0; n < 256; n++) {
				tileLookup[n] = -1;
			}
		}
		// The index is a byte, so at most 128 tiles can be listed.
		for (byte m = 0; tilesUsed > 0; m++) {
			int n = toUnsigned(tiles[i++]);
			tileLookup[n] = m;
			// Read signed: each tile holds up to 127 groups of four bytes.
			int p = tiles[i++];
			tileMap[m] = new byte[p << 2];
			for (int k = 0; p > 0; p--) {
				tileMap[m][k++] = tiles[i++];
				tileMap[m][k++] = tiles[i++];
				tileMap[m][k++] = tiles[i++];
				tileMap[m][k++] = tiles[i++];
			}
			tilesUsed--;
		}
		tilesUsed = toUnsigned(tiles[i++]);
		byte groupIndex = 0;
		// Stays -1 when the map lists no light groups.
		maxLightLevel = -1;
		for (; tilesUsed > 0; groupIndex++) {
			byte p = tiles[i++];
			for (int n = toUnsigned(tiles[i++]); n > 0; n--) {
				int k = toUnsigned(tiles[i++]);
				// bitTableA holds the level of each listed id, bitTableB the index of the group
				// that listed it.
				bitTableA[k] = p;
				bitTableB[k] = groupIndex;
				if (maxLightLevel < p)
					maxLightLevel = p;
			}
			tilesUsed--;
		}

		GfxAssets.releaseResource(31);
	}

}
