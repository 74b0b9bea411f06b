import javax.microedition.lcdui.Graphics;

public final class BattleScene extends BaseScreen {
    public static byte battleState2 = 1;
    public static boolean gameOver2 = true;
    private static final int[] ORIG_TILE_W = {200, 200, 200, 200, 200, 200, 333, 333, 200, 333, 333, 333, 200};
    public static int battleKeys = 0;
    public static final int SCREEN_W = BaseScreen.screenWidth;
    public static final int SCREEN_H = BaseScreen.screenHeight;
    public static int tickCount;
    public static int playerX;
    public static int playerY;
    public static int mapOffsetX;
    public static int mapOffsetY;
    public static int mapWidth;
    public static int mapHeight;
    public static byte[] keyDown = new byte[256];
    public static byte[] keyHit = new byte[256];
    // screen height rounded up to an even value
    public static final int SCREEN_H_EVEN = BaseScreen.screenHeight + 1 >> 1 << 1;
    public static Graphics graphics = null;
    private static byte cursorStep;
    private static final char[][] CODE_WORDS = {{'H', 'S', 'U', 'S'}, {'A', 'M', 'E', 'N'}, {'P', 'A', 'H'}};
    public static int playerPower;
    private static byte[] regionBasePower = new byte[11];
    private static byte[] regionPowerFactor = new byte[11];
    public static String[][] textCache = new String[8][];
    private static boolean laneTipShown;
    private static byte savedEnemyPower;
    private static int preyX;
    private static int preyY;
    private static short markerX;
    private static short markerY;
    private static int escapeTime;
    private static boolean caught;
    private static boolean battleFinishing;
    private static long lastTime;
    private static byte[][] behaviorStack;
    private static byte[] behaviorTop;
    private static byte[] unitKind;
    private static boolean[] unitActive;
    private static boolean[] unitDying;
    private static boolean[] unitCooldown;
    private static boolean[] unitHit;
    private static boolean[] unitAlerted;
    private static boolean[] unitBlinking;
    public static byte chasingCount;
    private static byte[] unitPower;
    private static byte[] unitLook;
    private static byte[] unitRank;
    private static boolean[] unitFacingLeft;
    private static byte[] unitNode;
    private static byte[] unitPrevNode;
    private static int[] unitTimer;
    // path points packed as (x << 16) | y
    private static int[][] unitPath;
    private static byte[] pathIndex;
    private static byte[] pathLength;
    private static short[] unitHomeX;
    private static short[] unitHomeY;
    // unit positions in 16.16 fixed point
    private static int[] unitX;
    private static int[] unitY;
    private static int[] unitChaseTimer;
    private static byte[] unitTarget;
    private static int stepX;
    private static int stepY;
    private static int battleNode;
    private static int battleUnit;
    private static boolean battleLost;
    private static boolean battleWon;
    private static int enemyPower;
    private static int maxPower;
    private static int playerLane;
    private static int[] laneLevel;
    private static int[] laneDamage;
    private static int[] laneTop;
    private static int[] laneBottom;
    private static int[] laneTopTarget;
    private static int[] laneBottomTarget;
    private static byte[] laneState;
    private static short[][] laneDecorX;
    private static short[][] laneDecorY;
    private static boolean[] laneTopFlip;
    private static boolean[] laneBottomFlip;
    private static int fleeHoldTime;
    private static int waveClock;
    private static int pendingAttacks;
    private static int[] laneAnimStart;
    private static boolean laneIntro;
    private static int[] laneAnim;
    private static int[] laneParticleY;
    private static int[] laneParticleRange;
    private static int[] laneEffectTime;
    private static byte[][] particleSpeed;
    private static byte[][] particleX;
    private static int[][] particleDelay;
    private static int[] laneFlashTime;
    private static int[] laneMoveTime;
    private static int[] laneMoveDuration;
    private static int attackStreak;
    private static int attackBonus;
    private static int waveInterval;
    private static int attackCount;
    private static int attackLane;
    private static byte[] nodeFlags;
    private static boolean[] nodeVisited;
    private static short[] nodeX;
    private static short[] nodeY;
    private static boolean[] nodeCaptured;
    private static byte[] nodeLevel;
    private static byte[] groupMorale;

    // Behaviours on the stack: 0 walk to node, 1 walk home, 2 chase player, 3 follow path, 4 hunt prey.
    private static void updateUnit(int dt, int unit) {
        // A cooling unit stands still until its timer runs out, then stops blinking.
        if (unitCooldown[unit]) {
            // dt is cut to a short here.
            unitTimer[unit] -= (short) dt;
            if (unitTimer[unit] > 0) {
                return;
            }
            unitTimer[unit] = 0;
            unitCooldown[unit] = false;
            unitBlinking[unit] = false;
        }
        // A dying unit waits out its timer before it is deactivated.
        if (unitDying[unit]) {
            unitTimer[unit] -= (short) dt;
            if (unitTimer[unit] > 0) {
                return;
            }
            unitActive[unit] = false;
            unitDying[unit] = false;
        }
        byte behavior;
        int targetX;
        int targetY;
        if ((behavior = behaviorStack[unit][behaviorTop[unit]]) == 0) {
            targetX = nodeX[unitNode[unit]] << 16;
            targetY = nodeY[unitNode[unit]] << 16;
        } else if (behavior != 3 && behavior != 2) {
            if (behavior != 4) {
                return;
            }
            int dx = preyX - unitX[unit] >> 16;
            int dy = preyY - unitY[unit] >> 16;
            // 2500 is 50 pixels squared. Beyond that a hunter drops its alert and stops.
            if (dx * dx + dy * dy > 2500) {
                unitAlerted[unit] = false;
                return;
            }
            targetX = preyX;
            targetY = preyY;
            unitAlerted[unit] = true;
        } else {
            // Packed points hold x in the high half and y in the low half. Masking keeps x already
            // in 16.16, and shifting left pushes x out so y becomes 16.16. Both have a zero
            // fraction.
            targetX = unitPath[unit][pathIndex[unit]] & ~0xffff;
            targetY = unitPath[unit][pathIndex[unit]] << 16;
        }
        int oldX = unitX[unit];
        moveToward(dt, unitX[unit], unitY[unit], targetX, targetY, 230);
        unitX[unit] = stepX;
        unitY[unit] = stepY;
        // Facing changes only on horizontal movement.
        if (unitX[unit] < oldX) {
            unitFacingLeft[unit] = true;
        } else if (unitX[unit] > oldX) {
            unitFacingLeft[unit] = false;
        }
        if (behavior == 4) {
            int dx = preyX - unitX[unit] >> 16;
            int dy = preyY - unitY[unit] >> 16;
            // Within 20 pixels the escape time drains, and once it goes below zero the prey is
            // caught.
            if (dx * dx + dy * dy <= 400) {
                escapeTime -= dt;
                if (escapeTime < 0) {
                    loadMessage(72);
                    showMessage();
                    caught = true;
                }
            }
            return;
        }
        // Arrival needs an exact match, so it relies on the step landing exactly on the target.
        if (unitX[unit] == targetX && unitY[unit] == targetY) {
            if (behavior == 3 || behavior == 2) {
                pathIndex[unit]++;
                if (pathIndex[unit] >= pathLength[unit]) {
                    int destX = playerX;
                    int destY = playerY;
                    // A chase keeps its stack entry and only gets a fresh path. A finished
                    // path-follow is popped, and if the goal below it is still away, a new
                    // path-follow entry is pushed for it.
                    if (behavior != 2) {
                        behaviorTop[unit]--;
                        if ((behavior = behaviorStack[unit][behaviorTop[unit]]) == 0) {
                            // Node and home coordinates are whole pixels, compared below against
                            // the position shifted out of 16.16.
                            destX = nodeX[unitNode[unit]];
                            destY = nodeY[unitNode[unit]];
                        } else if (behavior == 1) {
                            destX = unitHomeX[unit];
                            destY = unitHomeY[unit];
                        }
                    }
                    if (destX != unitX[unit] >> 16 || destY != unitY[unit] >> 16) {
                        findPath(unitX[unit] >> 16, unitY[unit] >> 16, destX, destY);
                        followPath(unit, destX, destY, false);
                        if (behavior != 2) {
                            behaviorStack[unit][++behaviorTop[unit]] = 3;
                        }
                    }
                }
            }
            byte current;
            if ((current = behaviorStack[unit][behaviorTop[unit]]) == 0) {
                // Bit 1 clear ends the route and the unit leaves. A kind-3 unit ending on a
                // captured node pays 30%, so a reward of 50 becomes 15.
                if ((nodeFlags[unitNode[unit]] & 1) == 0) {
                    if (unitKind[unit] == 3 && nodeCaptured[unitNode[unit]]) {
                        int reward;
                        gainReward(reward = computeReward(-1, unit) * 30 / 100);
                        String[] args = new String[2];
                        args[0] = locationTexts(unitNode[unit])[0];
                        args[1] = Integer.toString(reward);
                        pushNotice(97, -1, -1, -1, args);
                    }
                    unitActive[unit] = false;
                    return;
                }
                byte node = unitNode[unit];
                // The old node is kept as the previous one after nextNode has used it.
                unitNode[unit] = (byte) nextNode(unitNode[unit], unitPrevNode[unit], unitKind[unit]);
                unitPrevNode[unit] = node;
                return;
            }
            // A unit back at its home leaves the map.
            if (current == 1) {
                unitActive[unit] = false;
            }
        }
    }

    private static void checkPursuit(int dt, int sightRange, int loseRange, int unit) {
        byte behavior;
        // Hunters never switch to chasing the player.
        if ((behavior = behaviorStack[unit][behaviorTop[unit]]) == 4) {
            return;
        }
        int dx = playerX - (unitX[unit] >> 16);
        int dy = playerY - (unitY[unit] >> 16);
        int distSq = dx * dx + dy * dy;
        // Slots 23 and up lose chase time on every update whatever the distance. Lower slots count
        // down only while farther than loseRange and are refilled to 5000 ms in range, so they
        // give up 5 seconds after losing the player.
        if (unit >= 23) {
            unitChaseTimer[unit] -= dt;
        }
        if (behavior == 2) {
            if (distSq > loseRange * loseRange) {
                if (unit < 23) {
                    unitChaseTimer[unit] -= dt;
                }
                if (unitChaseTimer[unit] > 0) {
                    return;
                }
                stopChase(unit);
                return;
            }
            if (unit < 23) {
                unitChaseTimer[unit] = 5000;
            }
            return;
        }
        if (distSq < sightRange * sightRange) {
            startChase(unit);
            if (unit < 23) {
                unitChaseTimer[unit] = 5000;
            }
        }
    }

    private static void startChase(int unit) {
        // This pairs with stopChase, which pops the entry and lowers chasingCount again. The path
        // aims 8 pixels below the player.
        behaviorStack[unit][++behaviorTop[unit]] = 2;
        unitAlerted[unit] = true;
        chasingCount++;
        findPath(unitX[unit] >> 16, unitY[unit] >> 16, playerX, playerY + 8);
        followPath(unit, playerX, playerY + 8, true);
    }

    private static void stopChase(int unit) {
        int x = unitX[unit] >> 16;
        int y = unitY[unit] >> 16;
        short destX = 0;
        short destY = 0;
        unitAlerted[unit] = false;
        chasingCount--;
        behaviorTop[unit]--;
        byte behavior;
        // This pops the path-follow entries left under the chase to reach the real goal.
        for (behavior = behaviorStack[unit][behaviorTop[unit]]; behavior == 3; behavior = behaviorStack[unit][behaviorTop[unit]]) {
            behaviorTop[unit]--;
        }
        // The cooldown keeps the unit standing in updateUnit for 3000 ms before it walks off.
        unitCooldown[unit] = true;
        unitTimer[unit] = 3000;
        if (behavior == 0) {
            // head for the nearest free node of the same group
            byte nearest = unitNode[unit];
            int best = 100000000;
            for (byte node = 0; node < nodeX.length; node++) {
                if (!nodeCaptured[node] && (nodeFlags[node] & 0x70) == (nodeFlags[nearest] & 0x70)) {
                    int dx = nodeX[node] - x;
                    int dy = nodeY[node] - y;
                    int d;
                    if ((d = dx * dx + dy * dy) < best) {
                        best = d;
                        nearest = node;
                    }
                }
            }
            unitNode[unit] = nearest;
            unitPrevNode[unit] = nearest;
            destX = nodeX[nearest];
            destY = nodeY[nearest];
        } else if (behavior == 1) {
            destX = unitHomeX[unit];
            destY = unitHomeY[unit];
        }
        findPath(x, y, destX, destY);
        followPath(unit, destX, destY, false);
        behaviorStack[unit][++behaviorTop[unit]] = 3;
    }

    private static void spawnHunter(short x, short y) {
        // Hunters use only slots 0 to 22. If all are active, nothing spawns.
        for (int slot = 0; slot < 23; slot++) {
            if (!unitActive[slot]) {
                initUnit(slot, (byte) 0, (byte) 0, x, y, 2, (byte) 1, (byte) 1, 4);
                return;
            }
        }
    }

    private static void initUnit(int slot, byte prevNode, byte node, short x, short y, int kind, byte look, byte power, int behavior) {
        int rank;
        // Power 0 to 15 is rank 1, 16 to 45 rank 2, and 46 and up rank 3. A negative byte power
        // falls in rank 1.
        if (power < 16) {
            rank = 1;
        } else if (power < 46) {
            rank = 2;
        } else {
            rank = 3;
        }
        unitKind[slot] = (byte) kind;
        behaviorTop[slot] = 0;
        behaviorStack[slot][0] = (byte) behavior;
        unitActive[slot] = true;
        unitDying[slot] = false;
        unitCooldown[slot] = false;
        unitHit[slot] = false;
        unitAlerted[slot] = false;
        unitPower[slot] = power;
        unitRank[slot] = (byte) rank;
        unitLook[slot] = look;
        unitFacingLeft[slot] = false;
        unitNode[slot] = node;
        unitPrevNode[slot] = prevNode;
        unitTimer[slot] = 0;
        pathLength[slot] = 0;
        unitHomeX[slot] = x;
        unitHomeY[slot] = y;
        // Home stays in pixels, while the position becomes 16.16.
        unitX[slot] = x << 16;
        unitY[slot] = y << 16;
        unitBlinking[slot] = false;
        unitTarget[slot] = -1;
    }

    private static int distSq(int x1, int y1, int x2, int y2) {
        int dx = x1 - x2;
        int dy = y1 - y2;
        return dx * dx + dy * dy;
    }

    // squared distance from (px, py) to the segment (x1, y1)-(x2, y2)
    private static int segmentDistSq(int px, int py, int x1, int y1, int x2, int y2) {
        int sx = x2 - x1;
        int sy = y2 - y1;
        int dot;
        // At or before the start point the start is nearest, and once dot reaches lenSq the end
        // is.
        if ((dot = (px - x1) * sx + (py - y1) * sy) <= 0) {
            return distSq(px, py, x1, y1);
        }
        int lenSq;
        if ((lenSq = sx * sx + sy * sy) <= dot) {
            return distSq(px, py, x2, y2);
        }
        // t is the projection as a 16.16 fraction of the segment. For segment (0,0)-(10,0) and
        // point (4,3), dot is 40, lenSq 100 and t 26214. The foot x truncates to 3, giving 10
        // rather than 9. dot << 16 stays exact only while dot is below 32768.
        int t = (dot << 16) / lenSq;
        return distSq(px, py, x1 + (sx * t >> 16), y1 + (sy * t >> 16));
    }

    public static final void startBattle(int node, int unit) {
        battleNode = node;
        battleUnit = unit;
        playerLane = 1;
        fleeHoldTime = 0;
        waveClock = 0;
        pendingAttacks = 0;
        laneIntro = true;
        battleLost = false;
        battleWon = false;
        attackStreak = 1;
        attackBonus = 0;
        attackCount = -1;
        waveInterval = 1000;
        battleKeys = 0;
        laneEffectTime[0] = -1;
        laneEffectTime[1] = -1;
        laneEffectTime[2] = -1;
        battleFinishing = false;
        laneMoveTime[0] = -1;
        laneMoveTime[1] = -1;
        laneMoveTime[2] = -1;
        laneFlashTime[0] = -1;
        laneFlashTime[1] = -1;
        laneFlashTime[2] = -1;
        for (int lane = 0; lane < 3; lane++) {
            if ((nextRandom() & 1) == 0) {
                laneTopFlip[lane] = false;
            } else {
                laneTopFlip[lane] = true;
            }
            if ((nextRandom() & 1) == 0) {
                laneBottomFlip[lane] = false;
            } else {
                laneBottomFlip[lane] = true;
            }
        }
        for (int lane = 0; lane < 3; lane++) {
            for (int i = 0; i < 10; i++) {
                // The unsigned shift keeps the remainder in 0 to 899.
                laneDecorX[lane][i] = (short) ((nextRandom() >>> 1) % 900);
                laneDecorY[lane][i] = (short) ((nextRandom() >>> 1) % 900);
            }
        }
        laneLevel[0] = 10;
        laneLevel[1] = 10;
        laneLevel[2] = 10;
        laneState[0] = 0;
        laneState[1] = 0;
        laneState[2] = 0;
        for (int lane = 0; lane < 3; lane++) {
            int y = laneY(laneLevel[lane]);
            // The bottom edge sits 6 pixels above the lane line and the top edge 6 below, both in
            // 16.16, so laneTop holds the larger y.
            laneBottom[lane] = y - 6 << 16;
            laneTop[lane] = y + 6 << 16;
        }
        if (unit < 0) {
            int region = regionOf(node);
            // Node battles use base power plus node level times a region factor, with both bytes
            // read as unsigned.
            enemyPower = toUnsigned(regionBasePower[region]) + nodeLevel[node] * toUnsigned(regionPowerFactor[region]);
            if (savedEnemyPower > 0 && locationTexts(battleNode)[0].equals("AKKO")) {
                enemyPower = savedEnemyPower;
                savedEnemyPower = 0;
                unitActive[0] = false;
            }
        } else {
            enemyPower = unitPower[unit];
        }
        maxPower = playerPower;
        if (maxPower < enemyPower) {
            maxPower = enemyPower;
        }
        // maxPower is the larger of the two powers and never below 1.
        if (maxPower <= 0) {
            maxPower = 1;
        }
        switchMode(1, (byte) 2);
    }

    // screen y of a lane level from 0 to 19
    private static int laneY(int level) {
        // Levels 0 to 19 run from y 64 to about SCREEN_H_EVEN - 20. At height 208, span is 124 and
        // the step is (124 << 8) / 19 = 1670. Level 10 lands at 129, and level 19 at 187, one
        // short of 188 through truncation.
        int span = SCREEN_H_EVEN - 44 - 40;
        return 64 + ((span << 8) / 19 * level >> 8);
    }

    private static void updateBattle(int dt) {
        int lost = 0;
        if (playerPower <= 0) {
            lost = 1;
        }
        for (int lane = 0; lane < 3; lane++) {
            // The battle is lost once a lane at level 19 has its top edge fully slid there.
            if (laneTop[lane] >> 16 >= laneY(19) + 6 && laneLevel[lane] >= 19) {
                lost = 1;
            }
        }
        // Loss is checked before victory, so a frame where both hold ends as a loss.
        if (lost == 1) {
            showResult(false, 72);
            battleLost = true;
            return;
        }
        int won = 0;
        if (enemyPower <= 0) {
            won = 1;
        }
        for (int lane = 0; lane < 3; lane++) {
            // The battle is won once a lane at level 0 has its bottom edge fully slid there.
            if (laneBottom[lane] >> 16 <= laneY(0) - 6 && laneLevel[lane] <= 0) {
                won = 1;
            }
        }
        if (won == 1) {
            int reward = computeReward(battleNode, battleUnit);
            if (battleNode >= 0) {
                // a node that was already won pays only a small random amount
                if (nodeVisited[battleNode] && (reward = (nextRandom() >>> 1) % 4) <= 0) {
                    reward = 1;
                }
                nodeVisited[battleNode] = true;
            }
            if (battleUnit >= 0 && unitKind[battleUnit] == 3) {
                byte group = groupOf(unitNode[battleUnit]);
                // Beating a kind-3 unit costs its group 4 morale, never below 0.
                groupMorale[group] -= 4;
                if (groupMorale[group] < 0) {
                    groupMorale[group] = 0;
                }
            }
            gainReward(reward);
            finishVictory();
            int showReward = 1;
            if (battleNode >= 0 && (nodeFlags[battleNode] & 8) != 0) {
                int captured = 0;
                for (int i = 0; i < nodeCaptured.length; i++) {
                    if (nodeCaptured[i]) {
                        captured++;
                    }
                }
                // With 23 or more nodes captured, a node with flag 8 shows message 67 instead of
                // the reward.
                if (captured >= 23) {
                    showReward = 0;
                    loadMessage(67);
                    showMessage();
                }
            }
            if (showReward == 1) {
                String[] args;
                (args = new String[1])[0] = Integer.toString(reward);
                formatMessage(70, args);
                showMessage();
            }
            Sound.play(21, null);
            battleWon = true;
            return;
        }
        spawn: {
            int ticks;
            // This counts the 300 ms boundaries crossed this frame: clock 250 with dt 100 gives
            // 350/300 - 250/300 = 1. However many are crossed, at most one attack starts.
            if ((ticks = (waveClock + dt) / 300 - waveClock / 300) > 0) {
                // A streak of 0 means every enemy attack of the last wave was blocked, since each
                // block in updateLanes counts the streak up from the negative wave size. That
                // earns one free player attack.
                if (pendingAttacks == 0 && attackStreak == 0) {
                    pendingAttacks = 1;
                    attackStreak = 1;
                }
                if (pendingAttacks == 0) {
                    // positive: attacks for the player, negative: attacks by the enemy
                    int bias = (65536 - (enemyPower << 16) / playerPower) * 5 >> 16;
                    // This sums two draws from 1 to 10, giving 2 to 20. The unsigned shift keeps
                    // each remainder non-negative.
                    int roll = (nextRandom() >>> 1) % 10 + 1 + ((nextRandom() >>> 1) % 10 + 1);
                    // Without bias this gives -4 to 5, with division truncating toward zero. Roll
                    // 11 with bias 2 gives 1.
                    pendingAttacks = (roll + bias - 10) / 2;
                    attackLane = playerLane;
                    attackCount = 0;
                    pendingAttacks += attackBonus;
                    // A zero result becomes one player attack, so every wave does something.
                    if (pendingAttacks == 0) {
                        pendingAttacks = 1;
                    }
                    // Each player wave lowers the bonus, which may go negative and shrink later
                    // player waves. An enemy wave clears it.
                    if (pendingAttacks > 0) {
                        attackBonus--;
                    } else {
                        attackBonus = 0;
                    }
                    if (pendingAttacks < 0) {
                        attackStreak = pendingAttacks;
                    } else {
                        attackStreak = 1;
                    }
                }
                int lane;
                if (pendingAttacks > 0) {
                    lane = playerLane;
                } else {
                    lane = (nextRandom() >>> 1) % 3;
                }
                // A busy lane starts nothing, and the pending attacks stay queued.
                if (laneState[lane] == 0) {
                    int range;
                    if (pendingAttacks > 0) {
                        // Player attacks spread over half the space below the lane, and enemy
                        // attacks over half the space above it.
                        range = SCREEN_H_EVEN - laneY(laneLevel[lane]) >> 1;
                        laneParticleY[lane] = range + laneY(laneLevel[lane]);
                    } else {
                        if (pendingAttacks >= 0) {
                            break spawn;
                        }
                        range = laneY(laneLevel[lane]) >> 1;
                        laneParticleY[lane] = range;
                    }
                    laneParticleRange[lane] = range;
                    for (int i = 0; i < 50; i++) {
                        // Delays start negative, from -300 to -1.
                        particleDelay[lane][i] = -((nextRandom() >>> 1) % 300) - 1;
                        // Without the unsigned shift these remainders can be negative: speed spans
                        // -24 to 24, and x lies strictly between -range and range.
                        particleSpeed[lane][i] = (byte) (nextRandom() % 25);
                        particleX[lane][i] = (byte) (nextRandom() % range);
                    }
                    if (pendingAttacks < 0) {
                        laneState[lane] = 5;
                        laneDamage[lane] = 1;
                        if (laneLevel[lane] > 10) {
                            int next = (lane + 1) % 3;
                            int prev;
                            if ((prev = lane - 1) < 0) {
                                prev = 2;
                            }
                            // A lane whose level is above 10 and at least 3 above both neighbours
                            // takes double damage.
                            if (laneLevel[next] + 3 <= laneLevel[lane] && laneLevel[prev] + 3 <= laneLevel[lane]) {
                                laneDamage[lane] = 2;
                            }
                        }
                        laneBottomTarget[lane] = laneY(laneLevel[lane] + 1) << 16;
                        laneTopTarget[lane] = laneTop[lane];
                        pendingAttacks++;
                    } else {
                        if (pendingAttacks <= 0) {
                            break spawn;
                        }
                        attackCount++;
                        // From the second attack on, staying in the first lane costs an extra
                        // pending attack. Moving to another lane sets attackLane to -1, which no
                        // lane matches, so the extra cost ends.
                        if (attackCount > 1) {
                            if (lane == attackLane) {
                                pendingAttacks--;
                            } else {
                                attackLane = -1;
                            }
                        }
                        // The extra charge above can use up the last pending attack, and then
                        // nothing is launched.
                        if (pendingAttacks > 0) {
                            laneState[lane] = 1;
                            laneDamage[lane] = 1;
                            laneTopTarget[lane] = laneY(laneLevel[lane] - 1) << 16;
                            laneBottomTarget[lane] = laneBottom[lane];
                            pendingAttacks--;
                        }
                    }
                    if (laneState[lane] == 5 || laneState[lane] == 1) {
                        laneMoveDuration[lane] = 1300;
                        laneMoveTime[lane] = 0;
                        laneEffectTime[lane] = 0;
                        laneAnim[lane] = laneAnimStart[lane];
                    }
                }
            }
        }
        // holding the flee key long enough ends the battle
        if ((battleKeys & 2) != 0) {
            fleeHoldTime += dt;
            // The key must stay held for 5000 ms in a row, since any frame without it resets the
            // count.
            if (fleeHoldTime >= 5000) {
                fleeBattle(battleNode, battleUnit);
                // The opponent unit gets at least 3000 ms of blinking cooldown, during which
                // updateUnit leaves it standing. A longer timer is kept.
                if (battleUnit >= 0 && unitTimer[battleUnit] < 3000) {
                    unitTimer[battleUnit] = 3000;
                    unitCooldown[battleUnit] = true;
                    unitBlinking[battleUnit] = true;
                }
                switchMode(0, (byte) 1);
                return;
            }
        } else {
            fleeHoldTime = 0;
        }
    }

    private static void updateLanes(int dt) {
        for (int lane = 0; lane < 3; lane++) {
            if (laneState[lane] != 0) {
                switch (laneState[lane]) {
                    // States are 0 idle, 1 and 5 attack travelling, 2 and 6 edges moving to the
                    // new level, 3 and 7 hit effect, 4 and 8 edges settling, and 9 blocked flash.
                    case 1:
                    case 5:
                        laneMoveTime[lane] += dt;
                        if (laneMoveTime[lane] >= laneMoveDuration[lane]) {
                            laneEffectTime[lane] = -1;
                            laneMoveTime[lane] = -1;
                            // Blocking is decided when the attack arrives, so the player can still
                            // move into the lane during the 1300 ms.
                            if (laneState[lane] == 5) {
                                if (playerLane != lane) {
                                    laneState[lane] = 6;
                                    laneLevel[lane]++;
                                    break;
                                }
                                // enemy attack blocked in the player's lane
                                laneState[lane] = 9;
                                laneFlashTime[lane] = 0;
                                // Counting blocks up toward 0 is what grants the free attack in
                                // updateBattle.
                                attackStreak++;
                                if (!laneTipShown) {
                                    loadMessage(99);
                                    showMessage();
                                    laneTipShown = true;
                                }
                                break;
                            }
                            laneState[lane] = 2;
                            laneLevel[lane]--;
                        }
                        break;
                    case 2:
                    case 4:
                    case 6:
                    case 8:
                        {
                            int bottomDir = 1;
                            int arrived = 0;
                            if (laneBottom[lane] > laneBottomTarget[lane]) {
                                bottomDir = -1;
                            }
                            // Edges slide 2000 units of 16.16 per millisecond, about 30 pixels per
                            // second. Each edge snaps to its target once it passes it, and the
                            // state changes only when both have arrived.
                            laneBottom[lane] += bottomDir * dt * 2000;
                            if (bottomDir == 1 && laneBottom[lane] >= laneBottomTarget[lane] || bottomDir == -1 && laneBottom[lane] <= laneBottomTarget[lane]) {
                                laneBottom[lane] = laneBottomTarget[lane];
                                arrived++;
                            }
                            int topDir = 1;
                            if (laneTop[lane] > laneTopTarget[lane]) {
                                topDir = -1;
                            }
                            laneTop[lane] += topDir * dt * 2000;
                            if (topDir == 1 && laneTop[lane] >= laneTopTarget[lane] || topDir == -1 && laneTop[lane] <= laneTopTarget[lane]) {
                                laneTop[lane] = laneTopTarget[lane];
                                arrived++;
                            }
                            if (arrived == 2) {
                                if (laneState[lane] == 2) {
                                    laneState[lane] = 3;
                                    laneEffectTime[lane] = -1;
                                    laneParticleY[lane] = laneY(laneLevel[lane]);
                                    break;
                                }
                                if (laneState[lane] == 6) {
                                    laneState[lane] = 7;
                                    laneEffectTime[lane] = -1;
                                    laneParticleY[lane] = laneY(laneLevel[lane]);
                                    break;
                                }
                                laneState[lane] = 0;
                            }
                            break;
                        }
                    case 3:
                        if (laneEffectTime[lane] < 0) {
                            startLaneEffect(lane, laneBottom[lane] >> 16, false);
                            break;
                        }
                        if (laneEffectTime[lane] > 1500) {
                            // 1703936 is 26 << 16, so the bottom edge jumps 26 pixels up, then
                            // settles 6 pixels above the lane line in state 4.
                            laneBottom[lane] -= 1703936;
                            if (!laneBottomFlip[lane]) {
                                laneBottomFlip[lane] = true;
                            } else {
                                laneBottomFlip[lane] = false;
                            }
                            laneBottomTarget[lane] = laneY(laneLevel[lane]) - 6 << 16;
                            enemyPower -= laneDamage[lane];
                            laneState[lane] = 4;
                        }
                        break;
                    case 7:
                        if (laneEffectTime[lane] < 0) {
                            startLaneEffect(lane, laneTop[lane] >> 16, true);
                            break;
                        }
                        if (laneEffectTime[lane] > 1500) {
                            // The top edge jumps 26 pixels down and then settles 6 pixels below
                            // the lane line.
                            laneTop[lane] += 1703936;
                            if (!laneTopFlip[lane]) {
                                laneTopFlip[lane] = true;
                            } else {
                                laneTopFlip[lane] = false;
                            }
                            laneTopTarget[lane] = laneY(laneLevel[lane]) + 6 << 16;
                            damagePlayer(laneDamage[lane]);
                            laneState[lane] = 8;
                        }
                        break;
                    case 9:
                        laneFlashTime[lane] += dt;
                        if (laneFlashTime[lane] >= 600) {
                            laneState[lane] = 0;
                            laneFlashTime[lane] = -1;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
