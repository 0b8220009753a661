import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

final class GameCanvas extends Canvas implements Runnable {

    public static FifaManager manager;
    private static Thread gameThread;
    private static int frame;
    private static int sentinel = -1;
    private static boolean needsRefresh;
    public static boolean paused;
    private static int lastState = -1;

    public static int currentMatch;
    public static int count;
    private static String[] soundNames = {"whistle1"};
    private static boolean menuOpen;
    private static boolean inGameMenu;
    private static boolean loadingDone;
    private static boolean[] resultsKnown;
    private static long lastTime;
    private static Player[] players;

    public static int[] leagueIds;
    public static short[][] codes;
    public static byte[][] itemRecords;
    public static byte[][] teamData;
    private static byte[][] limits;
    public static byte[] entryBuffer;
    public static byte[][] flags;
    public static short[][][] dribbleData;
    public static short[][] history;
    public static short[][] playerPositions;

    public static short[] cardIds;
    private static long[] timers;
    private static int clockLimit;
    private static int index;

    public static int[] counters;
    public static byte[] byteState;
    public static short[] formation;
    private static short[] commandBuffer;
    private static short[][] entries;
    public static byte[] ballPos;
    public static short[][] buyUris;

    private static byte cellX;
    public static byte awayDefault;
    private static byte cameraMode;
    private static byte[][] cardTable2;
    private static byte swapCount;
    public static short awayTeam;
    public static byte currentLevel;
    private static int[] scoreSteps;
    private static int[] scoreBonus;
    public static byte halfTime;
    public static byte extraTime;
    private static int frameInfo;
    public static byte[][] animFrames;
    public static byte[] byteBuffer;

    /**
     * Called once per frame and dispatched on the phase in counters[2]. Phase 1 runs the live
     * match, 2 advances the calendar, 3 saves once after loading, and 6 waits until counters[12]
     * is not 1. Input flags in resultsKnown are consumed afterwards.
     */
    public static void update(long now) {
        switch (counters[2]) {
            case 1:
                if (GameEngine.state[39] == 26) {
                    long currentTimeMillis = System.currentTimeMillis();
                    long j1 = scoreSteps[GameEngine.counters[3]];
                    long j2 = scoreBonus[GameEngine.counters[3]];
                    if ((counters[20] & 0xC) != 0) {
                        // Bits 0x4 and 0x8 shorten the wait before the next event to 2000 ms.
                        j1 = 2000L;
                    }
                    // Player records are 61 bytes each, starting at byte 18 of teamData[team], so
                    // record i starts at 18 + 61*i; these read byte 11 of each side's record.
                    halfTime = teamData[byteState[11]][18 + 61 * byteState[10] + 11];
                    extraTime = teamData[byteState[13]][18 + 61 * byteState[12] + 11];
                    // move counters[18] an eighth of the way towards counters[17]
                    int step;
                    // The ±4 bias rounds the eighth-step. A gap of 12 gives 16 >> 3 = 2. A
                    // positive gap of 1 to 3 gives 0, so the value can stay up to 3 below target.
                    // A gap of -1 gives -5 >> 3 = -1, because the shift floors, so from above it
                    // always reaches the target.
                    if ((step = counters[17] - counters[18]) < 0) {
                        step -= 4;
                    } else {
                        step += 4;
                    }
                    counters[18] += step >> 3;
                    switch (counters[11]) {
                        case 2:
                            // Events are spaced by j1 ms, taken per counters[3] from scoreSteps;
                            // minute ticks are spaced by j2 from scoreBonus.
                            if (currentTimeMillis - timers[1] > j1) {
                                int eventType = nextEvent();
                                if (eventType > 0) {
                                    GameEngine.loadLevel(GameEngine.state[39], false);
                                    if (counters[20] > 0) {
                                        int x = counters[20];
                                        int teamIdxA = counters[21] & 0xFF;
                                        int teamIdxB = counters[21] >> 8 & 0xFF;
                                        int playerA = pickSubstitute(teamIdxA, byteState[15], byteState[15] == 0 ? halfTime : extraTime);
                                        int playerB = pickSubstitute(teamIdxB, byteState[15] ^ 1, (byteState[15] ^ 1) == 0 ? halfTime : extraTime);
                                        if ((x & 0x00000002) != 0) {
                                            changeState(0);
                                        }
                                        if ((x & 0x00000004) != 0) {
                                            ballPos[0]++;
                                            int assist = 0;
                                            // When counters[30] is 1, only side 0 is checked,
                                            // without the team and slot comparison.
                                            if (counters[30] != 1) {
                                                if (byteState[10] == byteState[2] && byteState[11] == byteState[1] && byteState[15] == 0
                                                        || byteState[12] == byteState[2] && byteState[13] == byteState[1] && byteState[15] == 1) {
                                                    // Raises both values by 150 and clamps at 1000, so
                                                    // 900 becomes 1000.
                                                    buyUris[playerA][2] += 150;
                                                    buyUris[playerA][1] += 150;
                                                    if (buyUris[playerA][2] > 1000) {
                                                        buyUris[playerA][2] = 1000;
                                                    }
                                                    if (buyUris[playerA][1] > 1000) {
                                                        buyUris[playerA][1] = 1000;
                                                    }
                                                }
                                            } else if (byteState[15] == 0) {
                                                buyUris[playerA][2] += 150;
                                                buyUris[playerA][1] += 150;
                                                if (buyUris[playerA][2] > 1000) {
                                                    buyUris[playerA][2] = 1000;
                                                }
                                                if (buyUris[playerA][1] > 1000) {
                                                    buyUris[playerA][1] = 1000;
                                                }
                                            }
                                            short assistantId;
                                            // Bit 0x200000 takes the id from the other side's
                                            // record through playerB and flips the side passed to
                                            // appendCommand.
                                            if ((x & 0x00200000) == 0) {
                                                int base = 18 + byteState[10] * 61 + 13;
                                                // Big-endian 16-bit id read from the two bytes at
                                                // offset 13 + 2*player of the side's 61-byte record.
                                                assistantId = (short) ((teamData[byteState[11]][base + (playerA << 1)] & 255) << 8
                                                        | teamData[byteState[11]][base + (playerA << 1) + 1] & 255);
                                            } else {
                                                int base = 18 + byteState[12] * 61 + 13;
                                                assist = 1;
                                                assistantId = (short) ((teamData[byteState[13]][base + (playerB << 1)] & 255) << 8
                                                        | teamData[byteState[13]][base + (playerB << 1) + 1] & 255);
                                            }
                                            appendCommand(0, assistantId, assist, counters[15] + counters[16]);
                                            playSound(-1);
                                        }
                                        if ((x & 0x00000008) != 0) {
                                            ballPos[1]++;
                                            int assist = 1;
                                            if (counters[30] != 1) {
                                                if (byteState[10] == byteState[2] && byteState[11] == byteState[1] && byteState[15] == 0
                                                        || byteState[12] == byteState[2] && byteState[13] == byteState[1] && byteState[15] == 1) {
                                                    buyUris[byteState[15]][2] += 150;
                                                    buyUris[byteState[15]][1] += 150;
                                                    if (buyUris[byteState[15]][2] > 1000) {
                                                        buyUris[byteState[15]][2] = 1000;
                                                    }
                                                    if (buyUris[byteState[15]][1] > 1000) {
                                                        buyUris[byteState[15]][1] = 1000;
                                                    }
                                                }
                                            } else if (byteState[15] == 1) {
                                                buyUris[byteState[15]][2] += 150;
                                                buyUris[byteState[15]][1] += 150;
                                                if (buyUris[byteState[15]][2] > 1000) {
                                                    buyUris[byteState[15]][2] = 1000;
                                                }
                                                if (buyUris[byteState[15]][1] > 1000) {
                                                    buyUris[byteState[15]][1] = 1000;
                                                }
                                            }
                                            short assistantId;
                                            if ((x & 0x00200000) == 0) {
                                                int base = 18 + byteState[12] * 61 + 13;
                                                assistantId = (short) ((teamData[byteState[13]][base + (playerA << 1)] & 255) << 8
                                                        | teamData[byteState[13]][base + (playerA << 1) + 1] & 255);
                                            } else {
                                                int base = 18 + byteState[10] * 61 + 13;
                                                assist = 0;
                                                assistantId = (short) ((teamData[byteState[11]][base + (playerB << 1)] & 255) << 8
                                                        | teamData[byteState[11]][base + (playerB << 1) + 1] & 255);
                                            }
                                            appendCommand(0, assistantId, assist, counters[15] + counters[16]);
                                            playSound(-1);
                                        }
                                        if ((x & 0x00002000) != 0) {
                                            // ballPos keeps per-side pairs, indexed base + side,
                                            // where side is byteState[15] (0 or 1) or its
                                            // opposite.
                                            ballPos[2 + byteState[15]]++;
                                        }
                                        if ((x & 0x00000800) != 0) {
                                            ballPos[4 + byteState[15]]++;
                                        }
                                        if ((x & 0x00008000) != 0) {
                                            playSound(0);
                                            ballPos[18 + byteState[15]]++;
                                        }
                                        if ((x & 0x00000200) != 0) {
                                            ballPos[8 + (byteState[15] ^ 1)]++;
                                        }
                                        if ((x & 0x00010000) != 0) {
                                            // index is set only when bit 0x10000 is present. The
                                            // 0x20000 and 0x40000 blocks below read it, so without
                                            // this bit they act on whatever index held before, and
                                            // this block must stay ahead of them.
                                            index = playerB;
                                            GameEngine.state[17] = 1;
                                        }
                                        if ((x & 0x00020000) != 0) {
                                            if (counters[30] != 1) {
                                                if (byteState[10] == byteState[2] && byteState[11] == byteState[1] && (byteState[15] ^ 1) == 0
                                                        || byteState[12] == byteState[2] && byteState[13] == byteState[1]
                                                        && (byteState[15] ^ 1) == 1) {
                                                    // Lowers both values by 150 with a floor of 400.
                                                    buyUris[playerA][2] -= 150;
                                                    buyUris[playerA][1] -= 150;
                                                    if (buyUris[playerA][2] < 400) {
                                                        buyUris[playerA][2] = 400;
                                                    }
                                                    if (buyUris[playerA][1] < 400) {
                                                        buyUris[playerA][1] = 400;
                                                    }
                                                }
                                            } else if (byteState[15] == 1) {
                                                buyUris[playerA][2] -= 150;
                                                buyUris[playerA][1] -= 150;
                                                if (buyUris[playerA][2] < 400) {
                                                    buyUris[playerA][2] = 400;
                                                }
                                                if (buyUris[playerA][1] < 400) {
                                                    buyUris[playerA][1] = 400;
                                                }
                                            }
                                            byte loc;
                                            byte teamIdx;
                                            byte teamIdx2;
                                            if ((loc = (byte) (byteState[15] ^ 1)) == 0) {
                                                teamIdx = byteState[11];
                                                teamIdx2 = byteState[10];
                                            } else {
                                                teamIdx = byteState[13];
                                                teamIdx2 = byteState[12];
                                            }
                                            // The first such event only sets bit 0 of byte 29 and
                                            // queues command type 1. A second one on the same row
                                            // overwrites byte 29 with 4, sets byte 30 to 3, and
                                            // queues type 2.
                                            if ((getTable(loc)[index][29] & 0x00000001) != 0) {
                                                getTable(loc)[index][29] = 4;
                                                getTable(loc)[index][30] = 3;
                                                appendCommand(2, getSlotValue(teamIdx, teamIdx2, index), loc, counters[15] + counters[16]);
                                            } else {
                                                getTable(loc)[index][29] |= 0x00000001;
                                                appendCommand(1, getSlotValue(teamIdx, teamIdx2, index), loc, counters[15] + counters[16]);
                                            }
                                        }
                                        if ((x & 0x00040000) != 0) {
                                            byte loc;
                                            byte teamIdx;
                                            byte teamIdx2;
                                            if ((loc = (byte) (byteState[15] ^ 1)) == 0) {
                                                teamIdx = byteState[11];
                                                teamIdx2 = byteState[10];
                                            } else {
                                                teamIdx = byteState[13];
                                                teamIdx2 = byteState[12];
                                            }
                                            // Bit 0x40000 skips the bit-0 stage and goes straight
                                            // to the type-2 outcome.
                                            getTable(loc)[index][29] |= 0x00000004;
                                            getTable(loc)[index][30] = 3;
                                            appendCommand(2, getSlotValue(teamIdx, teamIdx2, index), loc, counters[15] + counters[16]);
                                        }
                                        if ((x & 0x00004000) != 0) {
                                            playSound(0);
                                            ballPos[6 + (byteState[15] ^ 1)]++;
                                        }
                                        if ((x & 0x00001000) != 0) {
                                            ballPos[10 + byteState[15]]++;
                                        }
                                        if ((x & 0x00080000) != 0) {
                                            resetUsedIds();
                                        }
                                        if ((x & 0x00100000) != 0) {
                                            // frameInfo's low byte goes to cellX and its next byte
                                            // to cameraMode.
                                            cellX = (byte) frameInfo;
                                            cameraMode = (byte) (frameInfo >> 8);
                                        }
                                    }
                                    // Both timers are updated only on their own branch, so events
                                    // and minute ticks keep separate clocks.
                                    timers[1] = currentTimeMillis;
                                    GameEngine.state[17] = 1;
                                } else if (currentTimeMillis - timers[0] > j2) {
                                    // Thresholds at 33 and 66 sort each tick into one of three
                                    // counters for the current side.
                                    if (counters[18] < 33) {
                                        ballPos[12 + byteState[15]]++;
                                    } else if (counters[18] < 66) {
                                        ballPos[14 + byteState[15]]++;
                                    } else {
                                        ballPos[16 + byteState[15]]++;
                                    }
                                    for (int i2 = 0; i2 < 11; i2++) {
                                        // Fixed-point step with eight fractional bits that moves
                                        // [1] about 1/90 of the gap toward [2]. For example, 500
                                        // toward 1000 gives (128000 + 1422) >> 8 = 505. The
                                        // fraction is dropped each tick, so an upward gap under 90
                                        // never closes, while any downward gap moves at least 1.
                                        buyUris[i2][1] = (short) ((buyUris[i2][1] << 8)
                                                + (buyUris[i2][2] - buyUris[i2][1] << 8) / 90 >> 8);
                                        // Byte [3] drops by 2 every tick with no lower bound here.
                                        buyUris[i2][3] -= 2;
                                    }
                                    counters[16]++;
                                    timers[0] = currentTimeMillis;
                                    GameEngine.state[17] = 1;
                                }
                            }
                            // While bit 0x100 is set, byteState[14] flips every 300 ms; otherwise
                            // it is held at 0.
                            if ((counters[20] & 0x00000100) != 0) {
                                if (currentTimeMillis - timers[3] > 300L) {
                                    byteState[14] ^= 1;
                                    timers[3] = currentTimeMillis;
                                }
                            } else {
                                byteState[14] = 0;
                            }
                            // In mode 4 the shown time excludes counters[16].
                            if (counters[14] == 4) {
                                GameEngine.matchInfo[167] = counters[15];
                            } else {
                                GameEngine.matchInfo[167] = counters[15] + counters[16];
                            }
                            break;
                        default:
                            break;
                    }
                }
                GameEngine.matchInfo[220] = ballPos[0];
                GameEngine.matchInfo[221] = ballPos[1];
                break;
            case 2:
                // run today's entries; after each one that ends the pass, change state and scan again
                while (true) {
                    boolean exit1 = false;
                    for (int i = 0; i < 296; i++) {
                        if (entries[i][0] != 0) {
                            if (entries[i][1] == cardIds[4]) {
                                short[] command = entries[i];
                                // 0 keep, 1 clear and end the pass, 2 clear and go on
                                int remove;
                                switch (command[0]) {
                                    case 1: {
                                        GameEngine.elapsed = GameEngine.startTime = System.currentTimeMillis();
                                        playSound(-1);
                                        vibrate2();
                                        // codes is used as a ring of 20 rows. The modulo keeps the
                                        // write index in 0..19 before it is incremented.
                                        byteState[0] = (byte) (byteState[0] % 20);
                                        for (int i2 = 0; i2 < 12; i2++) {
                                            codes[byteState[0]][i2] = command[i2];
                                        }
                                        byteState[0]++;
                                        GameEngine.updateSelectionFlag();
                                        // The entry ends the pass only when command[2] is not 1
                                        // and byteState[20] is 0. While byteState[20] is non-zero,
                                        // every matching entry is cleared and the scan goes on.
                                        remove = command[2] != 1 && byteState[20] == 0 ? 1 : 2;
                                        break;
                                    }
                                    case 2: {
                                        flagEnabled = true;
                                        for (int i2 = 0; i2 < 8; i2++) {
                                            formation[i2] = command[i2];
                                        }
                                        if (formation[5] == 0 && byteState[20] != 0) {
                                            for (int i2 = 0; i2 < 3; i2++) {
                                                if (compareDates(playerPositions[i2][2], cardIds[4]) == 1) {
                                                    // Masking to 16 bits keeps the operand non-negative,
                                                    // so the result stays in 0..2; only the first
                                                    // matching row is changed.
                                                    playerPositions[i2][3] = (short) ((nextRandom() & 0xFFFF) % 3);
                                                    playerPositions[i2][4] = (short) ((nextRandom() & 0xFFFF) % 3);
                                                    break;
                                                }
                                            }
                                        }
                                        remove = command[2] != 1 && byteState[20] == 0 ? 1 : 2;
                                        break;
                                    }
                                    case 3: {
                                        int location;
                                        byte sum;
                                        // findLocation packs the team in the low byte and the
                                        // record slot in the high byte; -1 means not found and
                                        // gives a zero difference.
                                        if ((location = findLocation(command[3])) != -1) {
                                            sum = (byte) (teamData[location & 255][18 + (location >> 8 & 255) * 61 + 12]
                                                    - teamData[command[5]][18 + command[4] * 61 + 12]);
                                        } else {
                                            sum = 0;
                                        }
                                        decodeEntry(command[3], entryBuffer);
                                        int minWeeks;
                                        // minWeeks is at least 1, even when the skill difference
                                        // is negative.
                                        if ((minWeeks = entryBuffer[26] + sum + nextRandom() % 4) < 1) {
                                            minWeeks = 1;
                                        }
                                        int status;
                                        if (!hasFreeSlot((short) byteState[1], (short) byteState[2])) {
                                            status = 4;
                                        } else if (menuOpen) {
                                            status = 0;
                                            swapInEntry(command[3]);
                                            counters[9] = counters[9];
                                        } else if (!inGameMenu && command[6] >= minWeeks && command[6] <= counters[3]) {
                                            status = 0;
                                            swapInEntry(command[3]);
                                            // command[6] adds in units of 1000000 to counters[9];
                                            // the menuOpen branch accepts without adding anything.
                                            counters[9] += command[6] * 1000000;
                                        } else {
                                            status = 1;
                                        }
                                        queueCommand(1, 0, 0x00000094, status, cardIds[4], (short) 1, command[3],
                                                (short) ((command[5] & 255) << 8 | command[4] & 255), command[6]);
                                        // Toggles bit 1 of the entry's flags on every outcome,
                                        // accepted or not.
                                        flags[command[3]][0] ^= 2;
                                        remove = command[2] != 1 && byteState[20] == 0 ? 1 : 2;
                                        break;
                                    }
                                    case 5: {
                                        createMatchSchedule(command[5], command[4]);
                                        remove = command[2] != 1 && byteState[20] == 0 ? 1 : 2;
                                        break;
                                    }
                                    case 6: {
                                        // Keeping the entry (remove 0) leaves it in place
                                        // untouched for the controlled league while byteState[20]
                                        // is 0.
                                        if (command[4] == byteState[1] && byteState[20] == 0) {
                                            remove = 0;
                                            break;
                                        }
                                        createMatchSchedule(command[4], command[1]);
                                        simulateRound(command[4], false);
                                        simulateRound(command[4], true);
                                        computeStandings(command[4]);
                                        remove = command[2] != 1 && byteState[20] == 0 ? 1 : 2;
                                        break;
                                    }
                                    case 7: {
                                        byteState[20] = 0;
                                        clockLimit = 500;
                                        flagEnabled = false;
                                        animFrames[byteState[5]][0] = (byte) (findPlayerIndex() - 1);
                                        animFrames[byteState[5]][1] = (byte) awayTeam;
                                        byte teamCount = teamData[byteState[1]][16];
                                        int reward;
                                        if ((teamData[byteState[1]][17] & 15) == 0) {
                                            // Reward grows with how far from the bottom the
                                            // position is. With 20 teams, position 3 and limits 2:
                                            // 18 * 2 * 4000 = 144000. It is halved when the low
                                            // nibble of byte 17 is non-zero.
                                            reward = (teamCount + 1 - findPlayerIndex()) * limits[byteState[1]][0] * 4000;
                                        } else {
                                            reward = (teamCount + 1 - findPlayerIndex()) * limits[byteState[1]][0] * 2000;
                                        }
                                        counters[4] += reward;
                                        // The int reward is split into high and low 16-bit halves
                                        // so it fits the short arguments.
                                        queueCommand(7, 0, 0x0000001A, 0, cardIds[4], (short) 7, (short) (reward >> 16), (short) reward,
                                                (short) findPlayerIndex());
                                        // Only the low five bits of the current date are kept and
                                        // added to fixed bases.
                                        short date2 = (short) (0x54E0 + (cardIds[4] & 31));
                                        cardIds[0] = (short) (0x50C0 + ((cardIds[4] & 31) + 1));
                                        commandBuffer[0] = 10;
                                        commandBuffer[1] = date2;
                                        addSlot(commandBuffer, false);
                                        remove = command[2] != 1 && byteState[20] == 0 ? 1 : 2;
                                        break;
                                    }
                                    case 8: {
                                        byte skill = teamData[byteState[1]][18 + byteState[2] * 61 + 12];
                                        short team;
                                        short player;
                                        byte rating;
                                        // Rejection sampling that loops until a team and player
                                        // pass all three tests. If no record in the first
                                        // byteState[16] teams qualifies, this never ends.
                                        do {
                                            team = (short) ((nextRandom() & 255) % byteState[16]);
                                            player = (short) ((nextRandom() & 255) % teamData[team][16]);
                                            rating = teamData[team][18 + player * 61 + 10];
                                        } while (skill >= teamData[team][18 + player * 61 + 12] + 5
                                                || team == byteState[1] && player == byteState[2]
                                                || rating == 20);
                                        short[] playerIds = new short[20];
                                        int id = 0;
                                        int i7 = 18 + byteState[2] * 61 + 13;
                                        for (int i8 = 0; i8 < 20; i8++) {
                                            int i9 = 18 + byteState[2] * 61 + 13 + (i8 << 1);
                                            short squadPlayerId;
                                            // Squad slots hold big-endian 16-bit ids from record
                                            // offset 13 on. 0xFFFF marks an empty slot, and only
                                            // ids whose flags bit 0 is set are collected, up to 20
                                            // of them.
                                            if (((squadPlayerId = (short) ((teamData[byteState[1]][i9] & 255) << 8
                                                    | teamData[byteState[1]][i9 + 1] & 255)) & 65535) != 65535
                                                    && (flags[squadPlayerId][0] & 0x00000001) == 1) {
                                                playerIds[id] = (short) ((teamData[byteState[1]][i7 + (i8 << 1)] & 255) << 8
                                                        | teamData[byteState[1]][i7 + (i8 << 1) + 1] & 255);
                                                id++;
                                            }
                                        }
                                        short declined;
                                        if (id != 0 && teamData[byteState[1]][18 + 61 * byteState[2] + 10] > 17) {
                                            short picked;
                                            entryBuffer = decodeEntry(picked = playerIds[(nextRandom() & 65535) % id], entryBuffer);
                                            int i14 = (nextRandom() & 255) % 60;
                                            // Scales entryBuffer[26] by 100..159 percent in 16.16
                                            // fixed point. For example, 10 with i14 = 30 gives
                                            // (1300 << 16) / 100 = 851968, whose high half is 13.
                                            // That value goes in the high byte of the third
                                            // argument, with 0xB in the low byte.
                                            int i15 = (entryBuffer[26] * (i14 + 100) << 16) / 100;
                                            queueCommand(2, 0, 0x0000009B, 0, cardIds[4], (short) 2, picked,
                                                    (short) ((team & 255) << 8 | player & 255),
                                                    (short) ((i15 >> 16 & 255) << 8 | 0xB));
                                            declined = 0;
                                        } else {
                                            declined = 1;
                                        }
                                        // Writing command[2] steers the removal below: 1 when no
                                        // offer was made (clear and go on), 0 when one was queued
                                        // (clear and end the pass, if byteState[20] is 0).
                                        command[2] = declined;
                                        // Reschedules itself 0 to 13 days ahead, possibly on the
                                        // same day.
                                        int i6 = (nextRandom() & 255) % 14;
                                        short date3 = addDays(cardIds[4], i6);
                                        commandBuffer[0] = 8;
                                        commandBuffer[1] = date3;
                                        commandBuffer[2] = 0;
                                        addSlot(commandBuffer, false);
                                        remove = command[2] != 1 && byteState[20] == 0 ? 1 : 2;
                                        break;
                                    }
                                    case 9: {
                                        boolean flash = false;
                                        if (entries != null) {
                                            for (int i21 = 0; i21 < 296; i21++) {
                                                if (entries[i21][0] != 0 && entries[i21][0] == 2) {
                                                    flash = true;
                                                    break;
                                                }
                                            }
                                        }
                                        if (flash) {
                                            int i19 = 0;
                                            for (int i20 = 0; i20 < 5; i20++) {
                                                if (history[i20][4] != -1) {
                                                    int delta;
                                                    // Net tally over the last five results, skipping
                                                    // rows whose [4] is -1. The total lies in -5..5 and
                                                    // maps to commandBuffer[6], with 5 for -1..1.
                                                    if ((delta = history[i20][0] - history[i20][1]) > 0) {
                                                        i19++;
                                                    } else if (delta < 0) {
                                                        i19--;
                                                    }
                                                }
                                            }
                                            // commandBuffer is shared by every addSlot call here,
                                            // so fields not written before a call keep the
                                            // previous values.
                                            commandBuffer[0] = 1;
                                            commandBuffer[1] = cardIds[4];
                                            commandBuffer[3] = 5;
                                            commandBuffer[4] = 0;
                                            commandBuffer[5] = 150;
                                            commandBuffer[7] = 1;
                                            commandBuffer[11] = 5;
                                            switch (i19) {
                                                case -5:
                                                case -4:
                                                    commandBuffer[6] = 7;
                                                    break;
                                                case -3:
                                                case -2:
                                                    commandBuffer[6] = 6;
                                                    break;
                                                case 2:
                                                case 3:
                                                    commandBuffer[6] = 4;
                                                    break;
                                                case 4:
                                                    commandBuffer[6] = 3;
                                                    break;
                                                case 5:
                                                    commandBuffer[6] = 2;
                                                    break;
                                                default:
                                                    commandBuffer[6] = 5;
                                                    break;
                                            }
                                            addSlot(commandBuffer, true);
                                        }
                                        int i22 = (nextRandom() & 255) % 3;
                                        // Reschedules itself 7, 14 or 21 days ahead.
                                        short date4 = addDays(cardIds[4], (i22 + 1) * 7);
                                        commandBuffer[0] = 9;
                                        commandBuffer[1] = date4;
                                        commandBuffer[2] = 0;
                                        addSlot(commandBuffer, false);
                                        remove = command[2] != 1 && byteState[20] == 0 ? 1 : 2;
                                        break;
                                    }
                                    case 10: {
                                        if (decideAction() != 2) {
                                            GameEngine.loadLevel(37, false);
                                        } else {
                                            byteState[5]++;
                                            int homeNew = 0;
                                            byte[] sideA = new byte[3];
                                            byte[] sideB = new byte[3];
                                            for (int i5 = 0; i5 < byteState[16]; i5 += 2) {
                                                // Teams are taken in adjacent pairs and swapped only
                                                // when the high nibbles of byte 17 match. The last
                                                // three rows of team a's dribbleData are exchanged
                                                // with the first three of team b's.
                                                if ((byte) (teamData[i5][17] >> 4) == (byte) (teamData[i5 + 1][17] >> 4)) {
                                                    byte a = (byte) i5;
                                                    byte b = (byte) (i5 + 1);
                                                    byte teamA = teamData[a][16];
                                                    int mA = 0;
                                                    for (int i4 = teamA - 3; mA < 3; i4++) {
                                                        sideA[mA] = (byte) dribbleData[a][i4][0];
                                                        mA++;
                                                    }
                                                    for (int i4 = 0; i4 < 3; i4++) {
                                                        sideB[i4] = (byte) dribbleData[b][i4][0];
                                                    }
                                                    for (int i4 = 0; i4 < 3; i4++) {
                                                        int i25 = 18 + 61 * sideB[i4];
                                                        int i26 = 18 + 61 * sideA[i4];
                                                        // When the controlled player is one of the swapped
                                                        // records, byteState[1] and [2] follow him to his
                                                        // new team and slot, and homeNew records which
                                                        // direction he moved.
                                                        if (sideB[i4] == byteState[2] && b == byteState[1]) {
                                                            byteState[1] = a;
                                                            byteState[2] = sideA[i4];
                                                            homeNew = 2;
                                                        } else if (sideA[i4] == byteState[2] && a == byteState[1]) {
                                                            byteState[1] = b;
                                                            byteState[2] = sideB[i4];
                                                            homeNew = 1;
                                                        }
                                                        // Three arraycopy calls through a temporary buffer
                                                        // swap the two 61-byte records in place.
                                                        byte[] tableC = new byte[61];
                                                        System.arraycopy(teamData[a], i26, tableC, 0, 61);
                                                        System.arraycopy(teamData[b], i25, teamData[a], i26, 61);
                                                        System.arraycopy(tableC, 0, teamData[b], i25, 61);
                                                        // Each swap is logged in cardTable2 and swapCount
                                                        // grows by one per swap, with no reset here.
                                                        cardTable2[swapCount][0] = a;
                                                        cardTable2[swapCount][1] = sideA[i4];
                                                        cardTable2[swapCount][2] = b;
                                                        cardTable2[swapCount][3] = sideB[i4];
                                                        swapCount++;
                                                    }
                                                }
                                            }
                                            if (homeNew == 1) {
                                                queueCommand(5, 0, 0x00000011, 0, cardIds[4], (short) 0, (short) 0, (short) 0, (short) 0);
                                            } else if (homeNew == 2) {
                                                queueCommand(5, 0, 0x00000012, 0, cardIds[4], (short) 0, (short) 0, (short) 0, (short) 0);
                                            }
                                            short date5 = (short) ((byte) (7 + byteState[5]) + 0x54E0);
                                            buildMatch(date5, false);
                                        }
                                        remove = command[2] != 1 && byteState[20] == 0 ? 1 : 2;
                                        break;
                                    }
                                    case 11: {
                                        if (!containsPair((short) byteState[2], (short) byteState[1], currentLevel) || byteState[20] != 0) {
                                            if (byteState[20] != 0) {
                                                updateSlotScores(0, false, 0);
                                                updateSlotScores(0, true, 0);
                                            } else {
                                                updateSlotScores(0, false, 1);
                                                updateSlotScores(0, true, 1);
                                            }
                                            currentLevel++;
                                            generateRound(currentLevel);
                                        }
                                        remove = command[2] != 1 && byteState[20] == 0 ? 1 : 2;
                                        break;
                                    }
                                    case 13: {
                                        // Clearing command[2] forces this entry to end the pass
                                        // whenever byteState[20] is 0.
                                        command[2] = 0;
                                        short date = command[1];
                                        int points = 0;
                                        for (int i5 = 0; i5 < 5; i5++) {
                                            short[] result;
                                            // Three points per win, one per draw over five
                                            // results, so more than 9 needs at least 10, for
                                            // example three wins and a draw.
                                            if ((result = history[i5])[0] > result[1]) {
                                                points += 3;
                                            } else if (result[0] == result[1]) {
                                                points++;
                                            }
                                        }
                                        if (points > 9) {
                                            queueCommand(5, 0, 0x00000092, 0, date, (short) 0, (short) 0, (short) 0, (short) 0);
                                        }
                                        remove = command[2] != 1 && byteState[20] == 0 ? 1 : 2;
                                        break;
                                    }
                                    // Unknown entry types are kept and never cleared here.
                                    default:
                                        remove = 0;
                                        break;
                                }
                                if (remove == 1) {
                                    for (int i27 = 0; i27 < 12; i27++) {
                                        entries[i][i27] = 0;
                                    }
                                    exit1 = true;
                                    break;
                                } else if (remove == 2) {
                                    entries[i][0] = 0;
                                    for (int i33 = 0; i33 < 12; i33++) {
                                        entries[i][i33] = 0;
                                    }
                                }
                            }
                        }
                    }
                    // After changeState2(3) the scan restarts from row 0. Rows already cleared are
                    // skipped, so the loop ends once a full scan finds nothing that ends the pass.
                    if (exit1) {
                        changeState2(3);
                        continue;
                    }
                    // The day advances only after clockLimit ms: 500 in normal play, 10 after a
                    // fast-forward choice. The comparison uses the caller's now, but a fresh
                    // reading is stored.
                    if (counters[2] == 2 && now - timers[2] > clockLimit) {
                        cardIds[4] = addDays(cardIds[4], 1);
                        timers[2] = System.currentTimeMillis();
                        GameEngine.loadDisplayInfo();
                        // The loop bound is byte 10 of the controlled player's record, used as a
                        // count of itemRecords rows.
                        for (int i9 = 0; i9 < teamData[byteState[1]][18 + byteState[2] * 61 + 10]; i9++) {
                            byte level = itemRecords[i9][25];
                            int gain;
                            // Rows with byte 25 under 30 gain 4 a day, others 3, and byte 27 is
                            // capped at 100 (at most 104 before the cap, within byte range).
                            if (level < 30) {
                                gain = 4;
                            } else {
                                gain = 3;
                            }
                            itemRecords[i9][27] += gain;
                            if (itemRecords[i9][27] > 100) {
                                itemRecords[i9][27] = 100;
                            }
                        }
                    }
                    // At most one day is added per call; with remove 1 the day waits until a later
                    // call.
                    break;
                }
                break;
            // Saves once per loadingDone, clearing the flag so later frames skip it.
            case 3:
                if (loadingDone) {
                    save();
                    loadingDone = false;
                }
                break;
            case 6:
                if (counters[12] != 1) {
                    changeState2(3);
                }
                break;
            default:
                break;
        }
        if (counters[2] == 1) {
            int teamIdx2 = 0;
            int btnIdx2 = 1;
            // Picks which ballPos slot is the controlled side's, so the forced scores below go the
            // right way.
            if (formation[4] == byteState[2] && formation[7] == byteState[1]) {
                teamIdx2 = 1;
                btnIdx2 = 0;
            }
            // Forced results: flag 0 gives 3-0 to the controlled side, 1 gives 0-3, and 2 gives
            // 1-1; each then runs both stages and leaves for state 5.
            if (resultsKnown[0]) {
                ballPos[teamIdx2] = 3;
                ballPos[btnIdx2] = 0;
                resultsKnown[0] = false;
                runStage(0);
                runStage(1);
                changeState2(6);
                GameEngine.loadLevel(5, false);
            }
            if (resultsKnown[1]) {
                ballPos[teamIdx2] = 0;
                ballPos[btnIdx2] = 3;
                resultsKnown[1] = false;
                runStage(0);
                runStage(1);
                changeState2(6);
                GameEngine.loadLevel(5, false);
            }
            if (resultsKnown[2]) {
                ballPos[teamIdx2] = 1;
                ballPos[btnIdx2] = 1;
                resultsKnown[2] = false;
                runStage(0);
                runStage(1);
                changeState2(6);
                GameEngine.loadLevel(5, false);
            }
            if (resultsKnown[5]) {
                planRoute(512);
                resultsKnown[5] = false;
            }
            if (resultsKnown[6]) {
                int saved = index = pickSubstitute(counters[21] >> 8 & 255, byteState[15] ^ 1, (byteState[15] ^ 1) == 0 ? halfTime : extraTime);
                planRoute(1024);
                index = saved;
                resultsKnown[6] = false;
            }
            if (resultsKnown[7]) {
                planRoute(1024);
                resultsKnown[7] = false;
            }
            if (resultsKnown[8]) {
                int saved = index = pickSubstitute(counters[21] >> 8 & 255, byteState[15] ^ 1, (byteState[15] ^ 1) == 0 ? halfTime : extraTime);
                planRoute(2048);
                index = saved;
                resultsKnown[8] = false;
                return;
            }
        } else if (counters[2] == 3) {
            if ((GameEngine.state[39] == 5) || (GameEngine.state[39] == 36)) {
                if (resultsKnown[9]) {
                    resultsKnown[9] = false;
                    // Flags 9 and 10 toggle their menu and close the other, so at most one is
                    // open.
                    menuOpen = !menuOpen;
                    inGameMenu = false;
                }
                if (resultsKnown[10]) {
                    resultsKnown[10] = false;
                    inGameMenu = !inGameMenu;
                    menuOpen = false;
                }
                // Flags 11 to 13 start fast-forward with a distinct byteState[20] value and a 10
                // ms day; this also makes entries clear without ending the pass.
                if (resultsKnown[11]) {
                    resultsKnown[11] = false;
                    byteState[20] = 1;
                    clockLimit = 10;
                    counters[2] = 2;
                    if (GameEngine.state[39] == 36) {
                        GameEngine.endSession();
                    }
                }
                if (resultsKnown[12]) {
                    resultsKnown[12] = false;
                    byteState[20] = 2;
                    clockLimit = 10;
                    counters[2] = 2;
                    if (GameEngine.state[39] == 36) {
                        GameEngine.endSession();
                    }
                }
                if (resultsKnown[13]) {
                    resultsKnown[13] = false;
                    byteState[20] = 3;
                    clockLimit = 10;
                    counters[2] = 2;
                    if (GameEngine.state[39] == 36) {
                        GameEngine.endSession();
                    }
                }
            }
        }
    }

    /**
     * Set by entry type 2 and cleared by type 7.
     */
    public static boolean flagEnabled;
}
