import javax.microedition.lcdui.Canvas;

final class GameCanvas extends Canvas implements Runnable {
    private static Thread gameThread;
    public static int flag;
    private static int lastState = -1;
    private static long lastTickTime;
    public static int count;
    private static String[] soundNames = {"whistle1"};
    public static int[] counters;
    public static byte[] byteState;
    public static short[] cardIds;
    private static long[] timers;
    private static byte[][] frameData;
    public static byte[][] itemRecords;
    private static byte[][] cardTable;
    public static short[][] buyUris;
    public static short[] formation;
    public static boolean flagEnabled;
    public static short[][][] cells;
    public static byte[] byteBuffer;
    private static byte[][] limits;
    public static int currentMatch;
    private static byte resetFlag;
    private static byte cellX;
    private static byte awayDefault;
    public static byte currentLevel;
    public static short[][] playerPositions;
    private static int frameInfo;
    private static short[][] fixtures;
    public static byte[][] teamData;
    public static byte[] ballPos;
    public static byte currentHalf;
    public static byte homeTeamIndex;
    private static byte[] dribbleTable;
    private static short[] eventData;
    private static short[] defenderTable;
    private static byte[] penaltyTable;
    private static byte[][] layout;
    private static int index;

    /**
     * Reads a team file and rebuilds teamData, fixtures and limits from it. The first byte is the
     * team count; each team gets a 1482-byte block.
     */
    public static void loadPlayerData(String fileName) {
        int i = 0;
        int j;
        int k;

        byte[] data = ResourceLoader.readAll(fileName);

        byteState[16] = data[i++];
        if (teamData == null) {
            teamData = new byte[byteState[16]][1482];
        }

        // The arrays are only allocated when null, so a later load reuses them; zeroing clears
        // bytes an earlier, longer record may have left behind.
        for (int index = 0; index < byteState[16]; index++) {
            for (int newIndex = 0; newIndex < 1482; newIndex++) {
                teamData[index][newIndex] = 0;
            }
        }

        // Three fixtures of 24 per team, e.g. 20 teams give 1440 rows. Every row starts as -1, -1.
        counters[26] = byteState[16] * 24 * 3;
        if (fixtures == null) {
            fixtures = new short[counters[26]][2];
        }

        for (int index = 0; index < counters[26]; index++) {
            fixtures[index][0] = -1;
            fixtures[index][1] = -1;
        }

        for (int index = 0; index < byteState[16]; index++) {
            j = data[i++];
            System.arraycopy(data, i, teamData[index], 0, j);
            i += j;
            teamData[index][16] = data[i++];
            teamData[index][17] = data[i++];

            k = 18;
            for (int newIndex = 0; newIndex < teamData[index][16]; newIndex++) {
                int single = 0;
                // A length byte above 128 marks a single 8-byte name field; otherwise two name
                // fields follow. The length then drops the flag, e.g. 133 becomes 5.
                if ((j = data[i++] & 255) > 128) {
                    j %= 128;
                    single = 1;
                }

                if (single != 0) {
                    System.arraycopy(data, i, teamData[index], k, j);
                    k += 8;
                    i += j;
                } else {
                    System.arraycopy(data, i, teamData[index], k, j);
                    k += 8;
                    i += j;

                    j = data[i++];
                    System.arraycopy(data, i, teamData[index], k, j);
                    i += j;
                    k += 8;
                }

                // Five attribute bytes, with a constant 17 written in the third position.
                teamData[index][k++] = data[i++];
                teamData[index][k++] = data[i++];
                teamData[index][k++] = 17;
                teamData[index][k++] = data[i++];
                teamData[index][k++] = data[i++];

                // This count minus 17 gives how many two-byte big-endian ids follow after the
                // fixed block. Each id is handed to allocateSlot with owner key (team << 8) |
                // player.
                j = data[i++];

                System.arraycopy(data, i, teamData[index], k, 34);
                i += 34;
                k += 34;

                // Three empty pairs, set to -1 in each byte.
                for (int j2 = 17; j2 < 20; j2++) {
                    teamData[index][k++] = -1;
                    teamData[index][k++] = -1;
                }

                for (int j2 = 17; j2 < j; j2++) {
                    allocateSlot((short) (((byte) data[i++] & 255) << 8 | ((byte) data[i++]) & 255),
                            (short) (((index & 255) << 8) | newIndex & 255));
                }

                // base + 13 is where the 34-byte block copied above starts. The next byte doubles
                // into an offset that picks one of its 17 big-endian shorts, which is appended as
                // a copy. The byte is signed, so it must lie in 0..16.
                int atk = 18 + newIndex * 61 + 13 + (((byte) data[i++]) << 1);
                short atkRaw = (short) (((teamData[index][atk] & 255) << 8) | teamData[index][atk + 1] & 255);
                teamData[index][k++] = (byte) (atkRaw >> 8);
                teamData[index][k++] = (byte) atkRaw;

                atk = 18 + newIndex * 61 + 13 + (((byte) data[i++]) << 1);
                atkRaw = (short) (((teamData[index][atk] & 255) << 8) | teamData[index][atk + 1] & 255);
                teamData[index][k++] = (byte) (atkRaw >> 8);
                teamData[index][k++] = (byte) atkRaw;

                atk = 18 + newIndex * 61 + 13 + (((byte) data[i++]) << 1);
                atkRaw = (short) (((teamData[index][atk] & 255) << 8) | teamData[index][atk + 1] & 255);
                teamData[index][k++] = (byte) (atkRaw >> 8);
                teamData[index][k++] = (byte) atkRaw;

                atk = 18 + newIndex * 61 + 13 + (((byte) data[i++]) << 1);
                atkRaw = (short) (((teamData[index][atk] & 255) << 8) | teamData[index][atk + 1] & 255);
                teamData[index][k++] = (byte) (atkRaw >> 8);
                teamData[index][k++] = (byte) atkRaw;
            }
        }

        limits = new byte[byteState[16]][2];

        // Per team: thresholds at 70% and 30% of the range between lowest and highest value
        for (int index = 0; index < byteState[16]; index++) {
            // max starts at 0 and min at 100. A team with no players gets range -100, which gives
            // limits of 30 and 70.
            int max = 0;
            int min = 100;
            for (int newIndex = 0; newIndex < teamData[index][16]; newIndex++) {
                int value = teamData[index][18 + newIndex * 61 + 12];
                if (value > max) {
                    max = value;
                }

                if (value < min) {
                    min = value;
                }
            }

            int range = max - min;
            // The range is shifted left 16 bits before taking the percentage, then shifted back.
            // With bytes the range is at most 255, and 255 * 65536 * 70 still fits in an int. For
            // example, min 40 and max 90 give a range of 50, so the limits are 40 + 35 = 75 and 40
            // + 15 = 55.
            int scaled = range << 16;
            int step = scaled * 70 / 100;
            step >>= 16;

            limits[index][0] = (byte) (min + step);
            step = scaled * 30 / 100;
            step >>= 16;

            limits[index][1] = (byte) (min + step);
        }

        // Both fields read the team count before the decrement. After it, byteState[16] holds the
        // last team index, not the count.
        currentHalf = byteState[16];
        homeTeamIndex = (byte) (byteState[16] - 1);
        byteState[16]--;
        System.gc();
    }

    private static int nextEvent() {
        // eventData holds 3 header shorts followed by 8-short records; defenderTable[0] bounds the
        // record index. A record fires only when its first short equals counters[16]. Only then is
        // the cursor advanced and 1 returned.
        int i = counters[22];
        if (counters[22] < defenderTable[0]) {
            if (eventData[3 + (i << 3)] == counters[16]) {
                counters[19] = eventData[3 + ((i << 3) + 1)];
                counters[17] = eventData[3 + ((i << 3) + 2)];
                // Two shorts are masked to 16 bits before joining, so a negative low half cannot
                // sign-extend over the high half.
                counters[20] = (eventData[3 + ((i << 3) + 3)] & 65535) << 16 | eventData[3 + ((i << 3) + 4)] & 65535;
                byteState[15] = (byte) eventData[3 + ((i << 3) + 6)];
                counters[21] = eventData[3 + ((i << 3) + 5)];
                frameInfo = eventData[3 + ((i << 3) + 7)];
                counters[22]++;
                return 1;
            }
        }
        return 0;
    }

    /**
     * Always returns 0. State 1 moves to the next stage, rebuilds the path and ends by entering
     * state 2, which stamps the timers.
     */
    public static int changeState(int newState) {
        counters[11] = newState;
        switch (newState) {
            case 0:
                resetPlay();
                if (counters[14] != 1 && counters[14] != 3) {
                    playSound(0);
                } else {
                    playSound(0);
                }
                GameEngine.setMode(26, false);
                runStage(counters[14]);
                break;

            case 1: {
                // Increment first: all following reads of counters[14], including the % 2 passed
                // to buildPath, use the new stage.
                counters[14]++;
                resetPlay();
                playSound(0);
                cellX = 10;
                awayDefault = 10;
                resetFlag = 0;
                byteState[15] = 0;
                counters[16] = 0;
                counters[15] = dribbleTable[counters[14]];
                counters[20] = 0;
                byte homeAttr = teamData[byteState[11]][18 + 61 * byteState[10] + 11];
                byte awayAttr = teamData[byteState[13]][18 + 61 * byteState[12] + 11];
                int pathFlags;
                if (counters[14] == 0) {
                    byteState[15] = 0;
                    pathFlags = 524288;
                    switch (formation[5]) {
                        case 0:
                            pathFlags |= 0x8000000;
                            break;
                        case 1:
                            pathFlags |= 0x200000;
                            switch (evaluateHistory(true)) {
                                case 9:
                                    pathFlags = pathFlags | 0x400000 | 0x2000000;
                                    break;
                                case 10:
                                    pathFlags = pathFlags | 0x800000 | 0x4000000;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 2:
                        case 3:
                            pathFlags |= 0x1000000;
                            break;
                        default:
                            break;
                    }
                } else {
                    byteState[15] = 1;
                    pathFlags = 256;
                }
                eventData = buildPath(getTable(0), getTable(1), (short) 0, pathFlags, (short) (counters[14] % 2), (short) counters[12], homeAttr, awayAttr);
                GameEngine.loadStage(getTable(0), getTable(1), 1);
                resetUsedIds();
                counters[18] = 50;
                counters[17] = 50;
                // The cursor must be 0 before nextEvent runs, so the first record is tested.
                counters[22] = 0;
                if (GameEngine.state[39] == 26) {
                    nextEvent();
                    GameEngine.setMode(26, false);
                }
                changeState(2);
                break;
            }

            case 2:
                timers[1] = System.currentTimeMillis();
                timers[3] = timers[0] = timers[1];
                break;

            default:
                break;
        }
        return 0;
    }

    /**
     * Only stage types 1 and 4 fall through to playSound(-1); the other stages return early.
     */
    private static int runStage(int stageType) {
        switch (stageType) {
        // Type 0 matches a position through compareDates; type 1 uses plain equality.
        case 0:
            if (GameEngine.state[39] == 27 || GameEngine.state[39] == 26 || GameEngine.state[39] == 25) {
                GameEngine.state[6] = GameEngine.state[39];
            }
            switch (formation[5]) {
            case 0:
                for (int i = 0; i < 3; i++) {
                    if (compareDates(playerPositions[i][2], cardIds[4]) == 1) {
                        playerPositions[i][3] = (short) ballPos[0];
                        playerPositions[i][4] = (short) ballPos[1];
                        break;
                    }
                }
                break;
            case 1:
                simulateRound((short) byteState[1], false);
                break;
            case 2:
                if (adjustValue((short) byteState[2], (short) byteState[1], currentLevel)) {
                    updateSlotScores(0, false, 0);
                }
                break;
            }
            return 0;

        case 1:
            if (GameEngine.state[39] == 27 || GameEngine.state[39] == 26 || GameEngine.state[39] == 25) {
                GameEngine.state[6] = GameEngine.state[39];
            }
            switch (formation[5]) {
            case 0:
                for (int i = 0; i < 3; i++) {
                    if (playerPositions[i][2] == cardIds[4]) {
                        playerPositions[i][3] = (short) ballPos[0];
                        playerPositions[i][4] = (short) ballPos[1];
                        break;
                    }
                }
                break;
            case 1:
                simulateRound((short) byteState[1], true);
                break;
            case 2:
                if (adjustValue((short) byteState[2], (short) byteState[1], currentLevel)) {
                    updateSlotScores(0, true, 0);
                    if (ballPos[0] != ballPos[1]) {
                        generateRound(++currentLevel);
                    }
                }
                break;
            }
            short homeValue;
            short awayValue;
            if (formation[3] == byteState[2] && formation[6] == byteState[1]) {
                homeValue = (short) ballPos[0];
                awayValue = (short) ballPos[1];
            } else {
                homeValue = (short) ballPos[1];
                awayValue = (short) ballPos[0];
            }
            break;

        case 2:
            if (formation[5] == 2) {
                updateSlotScores(0, false, 2);
            }
            return 0;

        case 3:
            if (formation[5] == 2) {
                updateSlotScores(0, true, 2);
                if (ballPos[0] != ballPos[1]) {
                    generateRound(++currentLevel);
                }
            }
            return 0;

        case 4:
            if (formation[5] == 2) {
                updateSlotScores(0, true, 2);
                generateRound(++currentLevel);
            }
            break;

        default:
            return 0;
        }
        playSound(-1);
        return 0;
    }

    /**
     * Averages four attributes, each scaled by 50, then reduces the result by sourceType. For
     * example, 2, 3, 4, 3 gives (100 + 150 + 200 + 150) / 4 = 150, and 3/4 of that is 112. A level
     * outside 0..3 returns 0.
     */
    public static int computeRating(byte[] player, int sourceType) {
        int r = 0;
        switch (lookupLevel(player)) {
            case 0:
                r = (player[17] * 50 + player[18] * 50 + player[16] * 50 + player[19] * 50) / 4;
                if (sourceType != 0) {
                    r = r * 3 / 4;
                }
                break;
            case 1:
                r = (player[22] * 50 + player[19] * 50 + player[17] * 50 + player[18] * 50) / 4;
                if (sourceType == 0) {
                    r = r * 3 / 4;
                } else if (sourceType == 2) {
                    r = r * 3 / 4;
                } else if (sourceType == 2) {
                    r = (r << 1) / 4;
                }
                break;
            case 2:
                r = (player[18] * 50 + player[19] * 50 + player[21] * 50 + player[20] * 50) / 4;
                if (sourceType == 0) {
                    r = (r << 1) / 4;
                } else if (sourceType == 1) {
                    r = r * 3 / 4;
                } else if (sourceType == 3) {
                    r = r * 3 / 4;
                }
                break;
            case 3:
                r = (player[22] * 50 + player[16] * 50 + player[21] * 50 + player[20] * 50) / 4;
                if (sourceType == 0) {
                    r = r / 4;
                } else if (sourceType == 1) {
                    r = (r << 1) / 4;
                } else if (sourceType == 2) {
                    r = r * 9 / 10;
                }
                break;
        }
        return r;
    }

    private static void resetUsedIds() {
        // Two sides with 50 id slots each; -1 marks a slot as free.
        for (int p = 0; p < 2; p++) {
            for (int i = 0; i < 50; i++) {
                frameData[p][i] = -1;
            }
        }

    }

    private static boolean isIdUnused(int id, int player) {
        for (int i = 0; i < 50; i++) {
            if (frameData[player][i] == id) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns a cached id when the slot already holds one that is still usable (column 30 is 0).
     * Types 41 and up are never reused this way, so they are chosen again on every call.
     */
    public static int pickSubstitute(int needType, int player, int from) {
        int intel = -1;
        byte b = 0;
        int start = 0;
        int end = 0;
        byte formation = layout[from][0];
        if (frameData[player][needType] != -1 && needType < 41 && (getTable(player)[frameData[player][needType]][30]) == 0) {
            return frameData[player][needType];
        }
        // Only layout types 3, 4 and 5 fill b, start and end. With any other type they stay 0, and
        // the modulo in cases 1 to 3 would throw ArithmeticException.
        if (formation == 3) {
            b = layout[from][1];
            start = layout[from][2];
            end = layout[from][3];
        } else if (formation == 4) {
            b = layout[from][1];
            start = layout[from][2];
            end = layout[from][3] + layout[from][4];
        } else if (formation == 5) {
            b = layout[from][1];
            start = layout[from][2] + layout[from][3] + layout[from][4];
            end = layout[from][5];
        }
        if (needType == 41) {
            intel = index;
        } else if (needType == 48) {
            intel = GameEngine.state[16];
        } else if (needType == 49) {
            intel = GameEngine.state[15];
        } else {
            switch (penaltyTable[needType]) {
                case 0:
                    intel = 0;
                    break;
                case 1: {
                    // The random offset rotates the starting point. Each id in 1..b is still tried
                    // exactly once.
                    int offset = (nextRandom() & 65535) % b;
                    for (int i = 0; i < b; i++) {
                        int id = 1 + (offset + i) % b;
                        if (isIdUnused(id, player) && getTable(player)[id][30] == 0) {
                            intel = id;
                            break;
                        }
                    }
                    break;
                }
                case 2: {
                    int offset = (nextRandom() & 65535) % start;
                    for (int i = 0; i < start; i++) {
                        // Case 2 covers ids b+1..b+start; case 3 covers the ids after those.
                        int id = b + 1 + (offset + i) % start;
                        if (isIdUnused(id, player) && getTable(player)[id][30] == 0) {
                            intel = id;
                            break;
                        }
                    }
                    break;
                }
                case 3: {
                    int offset = (nextRandom() & 65535) % end;
                    for (int i = 0; i < end; i++) {
                        int id = b + 1 + start + (offset + i) % end;
                        if (isIdUnused(id, player) && getTable(player)[id][30] == 0) {
                            intel = id;
                            break;
                        }
                    }
                    break;
                }
                case 5:
                    if (counters[14] == 4) {
                        intel = player == 0 ? cellX : awayDefault;
                    } else {
                        short[] table;

                        if (player == 0) {
                            table = getFormationEntry((short) byteState[11], (short) byteState[10]);
                            intel = findSlotIndex(byteState[11], byteState[10], table[2]);
                        } else {
                            table = getFormationEntry((short) byteState[13], (short) byteState[12]);
                            intel = findSlotIndex(byteState[13], byteState[12], table[2]);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        if (intel < 0) {
            // Fallback over ids 1..10. With offset 3 the order is 5, 6, ..., 10, 1, ..., 4, so
            // each id is tried once.
            int offset = (nextRandom() & 65535) % 10;
            for (int i = 1; i < 11; i++) {
                int id = 1 + (offset + i) % 10;
                if (isIdUnused(id, player) && getTable(player)[id][30] == 0) {
                    intel = id;
                    break;
                }
            }
        }
        // Stored as a byte. If no id was found, -1 is stored, and it counts as a free slot on the
        // next call.
        frameData[player][needType] = (byte) intel;
        return intel;
    }

    public static byte[][] getTable(int player) {
        // && binds tighter than ||. Side 0 gets itemRecords when counters[30] is 1 or its pair
        // matches slots 10/11. Side 1 gets it only when its pair matches slots 12/13. Every other
        // case uses cardTable.
        if (player == 0 && (counters[30] == 1 || byteState[2] == byteState[10] && byteState[1] == byteState[11])
                || player == 1 && byteState[2] == byteState[12] && byteState[1] == byteState[13]) {
            return itemRecords;
        }
        return cardTable;
    }
}
