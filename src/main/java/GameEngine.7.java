import javax.microedition.rms.RecordStore;

final class GameEngine {

    /**
     * Indices up to 39 are used. state[8]/[9] hold the current selection, state[15]/[16] a pending
     * pair, state[34] an option 0..2 and state[39] the loaded level.
     */
    public static int[] state = new int[41];
    /**
     * Element 7 holds a picked position, with -1 meaning none; element 20 is set after a stat swap
     * and element 19 after a transfer.
     */
    private static byte[] flags = new byte[21];
    private static byte[] markers = new byte[2];
    private static byte[] extraBytes;
    private static boolean active;
    private static char[] textChars;
    private static char[] inputChars;
    public static byte[] menuState;
    public static int[] counters;
    private static boolean levelLoaded;
    private static int[] regScratch = new int[10];
    public static byte dualMode = 0;
    public static byte[] slotOrder;
    public static String[][] levelNames;
    private static byte currentMenuIndex;
    /**
     * Rows are filled elsewhere; event 48 reads columns 0, 1, 6 and 7 of the row at state[8].
     */
    private static short[][] menuContext = new short[60][];
    public static byte[] inputA;
    public static byte[] inputB;
    private static byte[] savedA;
    private static byte[] savedB;
    public static byte[] inputC;
    private static byte[] savedC;
    private static byte selectedFixture;
    private static short cursor;
    private static short[] cell;
    private static int selectedIndex;
    private static int scrollOffset = 0;

    // Team records in GameCanvas.teamData start at 18 + team * 61; player ids are stored at +13,
    // the four special role player ids at +53..+60.
    private static void handleCommand(int val, int val2, int val3, int eventType) {
        switch (val) {
            case 1:
                switch (eventType) {
                    case 2:
                        if (GameCanvas.menuBytes[11] == 2) {
                            beginSession(38);
                        } else if (GameCanvas.menuBytes[11] == 0) {
                            short aiType = GameCanvas.formation[5];
                            // foulTable is laid out in rows of 5 per aiType, indexed by
                            // menuBytes[14]. For aiType 4 and menuBytes[14] = 1 the index is 21.
                            // The mask reads the byte as 0..255.
                            int resultCode = GameCanvas.foulTable[aiType * 5 + GameCanvas.menuBytes[14]] & 0xFF;
                            int bonusId;
                            if (aiType == 1) {
                                // menuState[17] is the level loaded later by event 95 when
                                // markers[1] is 48; event 104 sets it to 51.
                                menuState[17] = 5;
                                if (GameCanvas.menuBytes[14] == 1) {
                                    bonusId = 6;
                                    GameCanvas.changeState2(bonusId);
                                }
                            } else if (aiType == 4 || aiType == 0) {
                                if (GameCanvas.menuBytes[14] == 0) {
                                    GameCanvas.changeState(1);
                                } else if (GameCanvas.menuBytes[14] == 1 && aiType == 0) {
                                    // Only reached with aiType 0, because of the condition above,
                                    // so bonusId is always 6 here.
                                    bonusId = (aiType == 0) ? 6 : 3;
                                    GameCanvas.changeState2(bonusId);
                                }
                            }
                            // The level from foulTable is loaded for every aiType, after any state
                            // change above.
                            loadLevel(resultCode, false);
                        }
                        // This test runs whatever menuBytes[11] held. One of the listed values is
                        // remembered in state[6] and ends the command.
                        if (val2 == 27 || val2 == 26 || val2 == 35 || val2 == 34 || val2 == 33
                                || val2 == 28 || val2 == 25) {
                            state[6] = val2;
                            return;
                        }
                        break;
                    case 5:
                    case 9:
                    case 18:
                    case 36:
                    case 61:
                    case 90:
                        // Events 5, 9, 18, 36, 61 and 90 share this path: the snapshot is swapped
                        // and the level flag cleared before the level in state[39] is loaded
                        // again. Event 102 does the same without reloading.
                        swapSnapshot();
                        levelLoaded = false;
                        loadLevel(state[39], false);
                        return;
                    case 6:
                        loadLevel(26, false);
                        return;
                    case 7:
                        GameCanvas.shootTable[0] = (byte) counters[87];
                        GameCanvas.shootTable[1] = (byte) counters[88];
                        GameCanvas.shootTable[2] = (byte) counters[9];
                        // counters[10] is set to 0, 1 or 2 by events 100, 101 and 108, so on those
                        // paths entry 3 holds 1 to 3. flags[13] and flags[14] keep the unadjusted
                        // values.
                        GameCanvas.shootTable[3] = (byte) (counters[10] + 1);
                        flags[11] = GameCanvas.byteState[3];
                        flags[12] = GameCanvas.byteState[4];
                        flags[13] = (byte) counters[9];
                        flags[14] = (byte) counters[10];
                        // The selection indices are reset before candidates are collected, so
                        // event 21 starts from a fresh list.
                        state[13] = 0;
                        state[14] = 0;
                        GameCanvas.collectCandidates(GameCanvas.shootTable, GameCanvas.cardIds[2]);
                        // A positive cardIds[3] after collecting leads to level 24; otherwise
                        // session 43 starts.
                        if (GameCanvas.cardIds[3] > 0) {
                            loadLevel(24, false);
                            return;
                        }
                        beginSession(43);
                        return;
                    case 8:
                        composeText(state[39], 0);
                        state[17] = 2;
                        break;
                    case 10:
                        if (GameCanvas.menuBytes[2] == 3) {
                            if (GameCanvas.flagEnabled) {
                                loadLevel(53, false);
                                return;
                            }
                            GameCanvas.changeState2(2);
                            return;
                        }
                        break;
                    case 11: {
                        GameCanvas.changeState2(3);
                        GameCanvas.flagEnabled = false;
                        // changeState2(3) and the flag reset have already happened when
                        // formation[5] is 4 and the remaining setup is skipped.
                        if (GameCanvas.formation[5] == 4) {
                            loadLevel(0, false);
                            return;
                        }
                        if (GameCanvas.formation[5] == 1) {
                            // Fields 3 and 4 of every card under byteState[1] are reset to -1. For
                            // formation[5] = 2 the same reset covers the playerLists range given
                            // for the current level.
                            for (int i = 0; i < GameCanvas.cellCounts[GameCanvas.byteState[1]]; i++) {
                                GameCanvas.cards[GameCanvas.byteState[1]][i][3] = -1;
                                GameCanvas.cards[GameCanvas.byteState[1]][i][4] = -1;
                            }
                        } else if (GameCanvas.formation[5] == 2) {
                            byte teamIdx = GameCanvas.levelOffset(GameCanvas.currentLevel);
                            byte teamSz = GameCanvas.levelSize(GameCanvas.currentLevel);
                            for (int i = teamIdx; i < teamIdx + teamSz; i++) {
                                GameCanvas.playerLists[i][3] = -1;
                                GameCanvas.playerLists[i][4] = -1;
                            }
                        }
                        GameCanvas.addSlot(GameCanvas.formation, true);
                        GameCanvas.byteState[19] = menuState[5];
                        // Tactic byte at teamBase + 11. For byteState[2] = 1 the offset is 18 + 61
                        // + 11 = 90. Event 91 reads the rating factor from this byte.
                        int tacticOffset = 18 + GameCanvas.byteState[2] * 61 + 11;
                        GameCanvas.teamData[GameCanvas.byteState[1]][tacticOffset] = menuState[4];
                        loadLevel(5, false);
                        return;
                    }
                    case 19:
                        beginSession(40);
                        return;
                    case 20:
                        transferRecords(true);
                        return;
                    case 21:
                        // cursor is set to the chosen candidate inside the call. Events 22, 35, 37
                        // to 40, 47 and 94 act on this cursor.
                        GameCanvas.stadiumCap = GameCanvas.decodeEntry(cursor = GameCanvas.candidates[state[8]], GameCanvas.stadiumCap);
                        state[13] = state[8];
                        state[14] = state[9];
                        return;
                    case 22: {
                        int spare = 0;
                        GameCanvas.moveEntry(cursor, GameCanvas.byteState[1], GameCanvas.byteState[2], counters[21], flags[0]);
                        return;
                    }
                    case 23:
                        // Positions whose record has any of the low three bits of byte 30 set
                        // cannot be picked or swapped; the command returns without redrawing.
                        if ((GameCanvas.itemRecords[state[8]][30] & 7) != 0) {
                            return;
                        }
                        // flags[7] holds the first picked position, with -1 meaning none. A first
                        // pick stores it, picking the same position again clears it, and a
                        // different position completes the swap.
                        if (flags[7] == -1) {
                            flags[7] = (byte) state[8];
                            markers[0] = 3;
                        } else {
                            if (flags[7] == state[8]) {
                                flags[7] = -1;
                            } else {
                                int first = flags[7];
                                int second = state[8];
                                // order the two positions so that first < second
                                if (first > second) {
                                    // Three XORs exchange the two ints without a temporary. For
                                    // first = 14 and second = 3: mix = 13, second becomes 3 ^ 13 =
                                    // 14, and first becomes 13 ^ 14 = 3.
                                    int mix = first ^ second;
                                    second ^= mix;
                                    first = mix ^ second;
                                }
                                // a starter swapped with a substitute: move special roles to the incoming player
                                if (first < 11 && second >= 11) {
                                    int teamBase = 18 + GameCanvas.byteState[2] * 61;
                                    // All four role ids are read into locals before any of them is
                                    // rewritten. Each role is therefore matched against its
                                    // original holder, and one player holding several roles hands
                                    // all of them over.
                                    int roleFirst = (GameCanvas.teamData[GameCanvas.byteState[1]][teamBase + 53] & 0xff) << 8 | GameCanvas.teamData[GameCanvas.byteState[1]][teamBase + 54] & 0xff;
                                    int roleThird = (GameCanvas.teamData[GameCanvas.byteState[1]][teamBase + 57] & 0xff) << 8 | GameCanvas.teamData[GameCanvas.byteState[1]][teamBase + 58] & 0xff;
                                    int roleSecond = (GameCanvas.teamData[GameCanvas.byteState[1]][teamBase + 55] & 0xff) << 8 | GameCanvas.teamData[GameCanvas.byteState[1]][teamBase + 56] & 0xff;
                                    int roleFourth = (GameCanvas.teamData[GameCanvas.byteState[1]][teamBase + 59] & 0xff) << 8 | GameCanvas.teamData[GameCanvas.byteState[1]][teamBase + 60] & 0xff;
                                    // This runs before the id bytes are exchanged below, so both
                                    // ids are fetched while the two positions still hold their
                                    // pre-swap contents.
                                    short outgoingId = GameCanvas.getSlotValue(GameCanvas.byteState[1], GameCanvas.byteState[2], first);
                                    short incomingId = GameCanvas.getSlotValue(GameCanvas.byteState[1], GameCanvas.byteState[2], second);
                                    if (outgoingId == roleFirst) {
                                        GameCanvas.teamData[GameCanvas.byteState[1]][teamBase + 53] = (byte) (incomingId >> 8);
                                        GameCanvas.teamData[GameCanvas.byteState[1]][teamBase + 54] = (byte) incomingId;
                                    }
                                    if (outgoingId == roleThird) {
                                        GameCanvas.teamData[GameCanvas.byteState[1]][teamBase + 57] = (byte) (incomingId >> 8);
                                        GameCanvas.teamData[GameCanvas.byteState[1]][teamBase + 58] = (byte) incomingId;
                                    }
                                    if (outgoingId == roleSecond) {
                                        GameCanvas.teamData[GameCanvas.byteState[1]][teamBase + 55] = (byte) (incomingId >> 8);
                                        GameCanvas.teamData[GameCanvas.byteState[1]][teamBase + 56] = (byte) incomingId;
                                    }
                                    if (outgoingId == roleFourth) {
                                        GameCanvas.teamData[GameCanvas.byteState[1]][teamBase + 59] = (byte) (incomingId >> 8);
                                        GameCanvas.teamData[GameCanvas.byteState[1]][teamBase + 60] = (byte) incomingId;
                                    }
                                }
                                int teamBase = 18 + 61 * GameCanvas.byteState[2];
                                // XOR-swaps the two-byte player ids at teamBase + 13 + 2 *
                                // position, high byte first, then low byte at +14. For team 1 and
                                // positions 3 and 12 that is bytes 98/99 against 116/117. An
                                // in-place XOR swap zeroes a slot swapped with itself; that cannot
                                // happen here because picking the same position twice is handled
                                // above.
                                GameCanvas.teamData[GameCanvas.byteState[1]][teamBase + 13 + (first << 1)] ^= GameCanvas.teamData[GameCanvas.byteState[1]][teamBase + 13 + (second << 1)];
                                GameCanvas.teamData[GameCanvas.byteState[1]][teamBase + 13 + (second << 1)] ^= GameCanvas.teamData[GameCanvas.byteState[1]][teamBase + 13 + (first << 1)];
                                GameCanvas.teamData[GameCanvas.byteState[1]][teamBase + 13 + (first << 1)] ^= GameCanvas.teamData[GameCanvas.byteState[1]][teamBase + 13 + (second << 1)];
                                GameCanvas.teamData[GameCanvas.byteState[1]][teamBase + 14 + (first << 1)] ^= GameCanvas.teamData[GameCanvas.byteState[1]][teamBase + 14 + (second << 1)];
                                GameCanvas.teamData[GameCanvas.byteState[1]][teamBase + 14 + (second << 1)] ^= GameCanvas.teamData[GameCanvas.byteState[1]][teamBase + 14 + (first << 1)];
                                GameCanvas.teamData[GameCanvas.byteState[1]][teamBase + 14 + (first << 1)] ^= GameCanvas.teamData[GameCanvas.byteState[1]][teamBase + 14 + (second << 1)];
                                // The record array is swapped together with the id bytes, so
                                // itemRecords[i] keeps describing the player in slot i.
                                byte[] record = GameCanvas.itemRecords[first];
                                GameCanvas.itemRecords[first] = GameCanvas.itemRecords[second];
                                GameCanvas.itemRecords[second] = record;
                                flags[7] = -1;
                            }
                            markers[0] = 71;
                        }
                        composeText(state[39], 0);
                        return;
                    case 24:
                        if (state[39] == 52) {
                            ByteCodec.process(0, 1);
                            return;
                        }
                        break;
                    case 25:
                        GameCanvas.menuBytes[30] = 1;
                        // menuBytes[30] is 1 after event 25 and 0 after events 27 and 70. Events
                        // 35, 44, 78, 79, 80 and 103 choose their level by it.
                        GameCanvas.loadPlayerData("/leagueandteamdata.bin");
                        // The current indices are set before fillSlots, which receives them as
                        // arguments.
                        GameCanvas.byteState[2] = GameCanvas.itemIndex;
                        GameCanvas.byteState[1] = GameCanvas.homeTeam;
                        GameCanvas.fillSlots(GameCanvas.itemRecords, GameCanvas.teamData, GameCanvas.byteState[1], GameCanvas.byteState[2]);
                        return;
                    case 26: {
                        boolean hasSave = false;
                        // listRecordStores returns null when the application owns no record
                        // stores, so the null check is needed before scanning for "game0".
                        String[] stores = RecordStore.listRecordStores();
                        if (stores != null) {
                            for (int i = 0; i < stores.length; i++) {
                                if (stores[i].equals("game0")) {
                                    hasSave = true;
                                    break;
                                }
                            }
                        }
                        if (hasSave) {
                            loadLevel(4, false);
                            return;
                        }
                        loadLevel(3, false);
                        return;
                    }
                    case 27:
                        GameCanvas.menuBytes[30] = 0;
                        GameCanvas.startMatch();
                        return;
                    case 35: {
                        // No return after these sessions. The next test needs flags[5] to be 7, so
                        // it cannot also fire.
                        if (flags[5] == 31) {
                            if (GameCanvas.menuBytes[30] == 1) {
                                beginSession(12);
                            } else {
                                beginSession(13);
                            }
                        }
                        int location;
                        if (flags[5] == 7
                                && ((byte) (location = GameCanvas.findLocation(cursor)) == GameCanvas.byteState[1] && (byte) (location >> 8) == GameCanvas.byteState[2])) {
                            if (GameCanvas.teamData[GameCanvas.byteState[1]][18 + GameCanvas.byteState[2] * 61 + 10] > 17
                                    && GameCanvas.getSlotValue(GameCanvas.cardIds[1], GameCanvas.byteState[8], GameCanvas.byteState[9]) == 0) {
                                GameCanvas.menuBytes[7] += GameCanvas.menuBytes[10] * 1000000;
                            }
                            // These fields are cleared whether or not the amount was added, so a
                            // repeat of the command cannot add it twice. Event 47 repeats this
                            // block without the flags[5] test.
                            GameCanvas.cardIds[1] = 0;
                            GameCanvas.byteState[8] = 0;
                            GameCanvas.byteState[9] = 0;
                            GameCanvas.menuBytes[10] = 0;
                            loadLevel(5, false);
                            return;
                        }
                        break;
                    }
                    case 37: {
                        int roleOffset = 18 + GameCanvas.byteState[2] * 61 + 53;
                        // Events 37, 38, 39 and 40 store cursor big-endian as the role id at +53,
                        // +55, +57 and +59, each raising its own counter (79, 81, 83, 85).
                        GameCanvas.teamData[GameCanvas.byteState[1]][roleOffset] = (byte) (cursor >> 8);
                        GameCanvas.teamData[GameCanvas.byteState[1]][roleOffset + 1] = (byte) cursor;
                        state[17] = 1;
                        counters[79] = 1;
                        return;
                    }
                    case 38: {
                        int roleOffset = 18 + GameCanvas.byteState[2] * 61 + 55;
                        GameCanvas.teamData[GameCanvas.byteState[1]][roleOffset] = (byte) (cursor >> 8);
                        GameCanvas.teamData[GameCanvas.byteState[1]][roleOffset + 1] = (byte) cursor;
                        state[17] = 1;
                        counters[81] = 1;
                        return;
                    }
                    case 39: {
                        int roleOffset = 18 + GameCanvas.byteState[2] * 61 + 57;
                        GameCanvas.teamData[GameCanvas.byteState[1]][roleOffset] = (byte) (cursor >> 8);
                        GameCanvas.teamData[GameCanvas.byteState[1]][roleOffset + 1] = (byte) cursor;
                        state[17] = 1;
                        counters[83] = 1;
                        return;
                    }
                    case 40: {
                        int roleOffset = 18 + GameCanvas.byteState[2] * 61 + 59;
                        GameCanvas.teamData[GameCanvas.byteState[1]][roleOffset] = (byte) (cursor >> 8);
                        GameCanvas.teamData[GameCanvas.byteState[1]][roleOffset + 1] = (byte) cursor;
                        state[17] = 1;
                        counters[85] = 1;
                        return;
                    }
                    case 42:
                        loadLevel(11, false);
                        return;
                    case 43:
                        GameCanvas.byteState[3] = GameCanvas.byteState[1];
                        GameCanvas.byteState[4] = GameCanvas.byteState[2];
                        return;
                    case 44:
                        loadLevel(GameCanvas.menuBytes[30] == 1 ? 29 : (int) flags[2], false);
                        return;
                    case 45:
                        loadLevel(flags[3], false);
                        return;
                    case 46:
                        if (cell[11] == 2 && (cell[10] & 0xff) != 0) {
                            loadLevel(cell[10] & 0xff, false);
                            return;
                        }
                        break;
                    case 47: {
                        int location;
                        if ((byte) (location = GameCanvas.findLocation(cursor)) == GameCanvas.byteState[1] && (byte) (location >> 8) == GameCanvas.byteState[2]) {
                            if (GameCanvas.teamData[GameCanvas.byteState[1]][18 + GameCanvas.byteState[2] * 61 + 10] > 17
                                    && GameCanvas.getSlotValue(GameCanvas.cardIds[1], GameCanvas.byteState[8], GameCanvas.byteState[9]) == 0) {
                                GameCanvas.menuBytes[7] += GameCanvas.menuBytes[10] * 1000000;
                            }
                            GameCanvas.cardIds[1] = 0;
                            GameCanvas.byteState[8] = 0;
                            GameCanvas.byteState[9] = 0;
                            GameCanvas.menuBytes[10] = 0;
                            loadLevel(5, false);
                            return;
                        }
                        break;
                    }
                    case 48:
                        // If the fixture row's first side (columns 0 and 6) is the current team,
                        // the opponent comes from columns 7 and 1; otherwise from columns 6 and 0.
                        // Either way byteState[3]/[4] end up naming the other side, and each row
                        // needs at least 8 entries.
                        if (menuContext[state[8]][0] == GameCanvas.byteState[2] && menuContext[state[8]][6] == GameCanvas.byteState[1]) {
                            GameCanvas.byteState[3] = (byte) menuContext[state[8]][7];
                            GameCanvas.byteState[4] = (byte) menuContext[state[8]][1];
                            selectedFixture = (byte) state[8];
                            return;
                        }
                        GameCanvas.byteState[3] = (byte) menuContext[state[8]][6];
                        GameCanvas.byteState[4] = (byte) menuContext[state[8]][0];
                        selectedFixture = (byte) state[8];
                        return;
                    case 49:
                        loadLevel(flags[4], false);
                        return;
                    case 50:
                        loadLevel(26, false);
                        menuState[11] = menuState[4];
                        menuState[12] = menuState[4];
                        GameCanvas.changeState2(1);
                        return;
                    case 54:
                        loadLevel(flags[6], false);
                        return;
                    case 57:
                        return;
                    case 58:
                        // The mask reads the byte as 0..255. markers[0] is set to 3 or 71 by
                        // events 23 and 60.
                        if ((markers[0] & 0xff) != 40) {
                            if (GameCanvas.menuBytes[14] != 1 && GameCanvas.menuBytes[2] == 1) {
                                loadLevel(26, false);
                                GameCanvas.changeState(1);
                                return;
                            }
                            loadLevel(5, false);
                            return;
                        }
                        break;
                    case 60: {
                        boolean alreadyListed = false;
                        int spare = 0;
                        if ((GameCanvas.itemRecords[state[8]][30] & 7) != 0) {
                            return;
                        }
                        // Compares the selected player's id against the first byteState[7] entries
                        // of transferList. byteState[7] is the list size limit and byteState[6]
                        // the number of entries used, as counted up by event 91.
                        for (int i = 0; i < GameCanvas.byteState[7]; i++) {
                            if (GameCanvas.getSlotValue(GameCanvas.byteState[1], GameCanvas.byteState[2], state[8]) == GameCanvas.transferList[i]) {
                                alreadyListed = true;
                            }
                        }
                        if (flags[7] == -1) {
                            // A first pick is taken only for a player not yet listed, and only
                            // while the list still has room.
                            if (!alreadyListed && GameCanvas.byteState[6] < GameCanvas.byteState[7]) {
                                flags[7] = (byte) state[8];
                                markers[0] = 3;
                            }
                        } else if (state[8] == flags[7]) {
                            flags[7] = -1;
                        } else if (!alreadyListed) {
                            state[15] = flags[7];
                            state[16] = state[8];
                            // order the two positions so that state[15] >= state[16]
                            if (state[15] < state[16]) {
                                // The indices are distinct array cells, so this XOR swap is sound
                                // even for equal values. Afterwards state[15] holds the larger
                                // position and state[16] the smaller.
                                state[15] ^= state[16];
                                state[16] ^= state[15];
                                state[15] ^= state[16];
                            }
                            // A substitute (position 11 or above) paired with a starter is not
                            // swapped here. It opens session 39 instead, and only if the list has
                            // room; without room, the pick stays selected.
                            if (state[15] >= 11 && state[16] < 11) {
                                if (GameCanvas.byteState[6] < GameCanvas.byteState[7]) {
                                    flags[7] = -1;
                                    beginSession(39);
                                }
                            } else {
                                // Swaps stat columns 0, 3, 4, 1 and 2 of the two positions in
                                // place. The XOR trick needs two distinct rows; equal positions
                                // were caught by the branch above, so the rows differ here.
                                GameCanvas.playerStats[flags[7]][0] ^= GameCanvas.playerStats[state[8]][0];
                                GameCanvas.playerStats[state[8]][0] ^= GameCanvas.playerStats[flags[7]][0];
                                GameCanvas.playerStats[flags[7]][0] ^= GameCanvas.playerStats[state[8]][0];
                                GameCanvas.playerStats[flags[7]][3] ^= GameCanvas.playerStats[state[8]][3];
                                GameCanvas.playerStats[state[8]][3] ^= GameCanvas.playerStats[flags[7]][3];
                                GameCanvas.playerStats[flags[7]][3] ^= GameCanvas.playerStats[state[8]][3];
                                GameCanvas.playerStats[flags[7]][4] ^= GameCanvas.playerStats[state[8]][4];
                                GameCanvas.playerStats[state[8]][4] ^= GameCanvas.playerStats[flags[7]][4];
                                GameCanvas.playerStats[flags[7]][4] ^= GameCanvas.playerStats[state[8]][4];
                                GameCanvas.playerStats[flags[7]][1] ^= GameCanvas.playerStats[state[8]][1];
                                GameCanvas.playerStats[state[8]][1] ^= GameCanvas.playerStats[flags[7]][1];
                                GameCanvas.playerStats[flags[7]][1] ^= GameCanvas.playerStats[state[8]][1];
                                GameCanvas.playerStats[flags[7]][2] ^= GameCanvas.playerStats[state[8]][2];
                                GameCanvas.playerStats[state[8]][2] ^= GameCanvas.playerStats[flags[7]][2];
                                GameCanvas.playerStats[flags[7]][2] ^= GameCanvas.playerStats[state[8]][2];
                                flags[7] = -1;
                                flags[20] = 1;
                            }
                        }
                        composeText(state[39], 0);
                        return;
                    }
                    case 68:
                        GameCanvas.byteState[3] = GameCanvas.byteState[1];
                        GameCanvas.byteState[4] = GameCanvas.byteState[2];
                        selectedIndex = GameCanvas.findPlayerIndex() - 1;
                        return;
                    case 69:
                        GameCanvas.resumeCareer();
                        return;
                    case 70:
                        scrollOffset = 0;
                        GameCanvas.menuBytes[2] = 3;
                        GameCanvas.loadPlayerData("/leagueandteamdata.bin");
                        // Data are reloaded before the league and teams are reset, and slots are
                        // refilled last from the fresh data.
                        GameCanvas.resetLeague();
                        GameCanvas.resetTeams();
                        GameCanvas.fillSlots(GameCanvas.itemRecords, GameCanvas.teamData, GameCanvas.byteState[1], GameCanvas.byteState[2]);
                        GameCanvas.menuBytes[30] = 0;
                        return;
                    case 72:
                        flags[1] = (byte) state[34];
                        return;
                    case 76:
                        if (GameCanvas.menuBytes[2] == 1) {
                            boolean canReturnMainMenu = false;
                            switch (GameCanvas.menuBytes[14]) {
                                case 1:
                                case 3:
                                    // For modes 1 and 3 this path is taken only when the two
                                    // ballPos entries differ; mode 4 always takes it.
                                    if (GameCanvas.ballPos[0] != GameCanvas.ballPos[1]) {
                                        canReturnMainMenu = true;
                                    }
                                    break;
                                case 4:
                                    canReturnMainMenu = true;
                                    break;
                                default:
                                    break;
                            }
                            if (canReturnMainMenu) {
                                GameCanvas.changeState2(6);
                                loadLevel(5, false);
                                return;
                            }
                            loadLevel(26, false);
                            GameCanvas.changeState(1);
                            return;
                        }
                        loadLevel(51, false);
                        return;
                    case 77:
                        scrollOffset = 0;
                        GameCanvas.byteState[3] = 0;
                        GameCanvas.byteState[4] = 0;
                        GameCanvas.loadPlayerData("/leagueandteamdata.bin");
                        GameCanvas.resetLeague();
                        return;
                    case 78:
                        loadLevel(GameCanvas.menuBytes[30] == 1 ? 31 : 5, false);
                        return;
                    case 79:
                        if (GameCanvas.menuBytes[30] == 1) {
                            loadLevel(54, false);
                            return;
                        }
                        break;
                    case 80:
                        if (GameCanvas.menuBytes[30] == 1) {
                            if (state[34] == 0) {
                                loadLevel(29, false);
                                return;
                            }
                            if (state[34] == 1) {
                                loadLevel(22, false);
                                return;
                            }
                            // With menuBytes[30] set, a state[34] of 2 loads nothing.
                            break;
                        }
                        if (state[34] == 0) {
                            loadLevel(5, false);
                            return;
                        }
                        if (state[34] == 1) {
                            loadLevel(5, false);
                            return;
                        }
                        break;
                    case 81:
                        loadLevel(31, false);
                        return;
                    case 82:
                        resetSession();
                        return;
                    case 83:
                        GameCanvas.stopSound();
                        GameCanvas.playSound(0);
                        return;
                    case 84:
                        GameCanvas.stopSound();
                        GameCanvas.playSound(0);
                        return;
                    case 85:
                        GameCanvas.stopSound();
                        GameCanvas.playSound(-1);
                        return;
                    case 86:
                        GameCanvas.stopSound();
                        GameCanvas.playSound(-1);
                        return;
                    case 87:
                        GameCanvas.stopSound();
                        GameCanvas.playSound(-1);
                        GameCanvas.refreshSettings();
                        return;
                    case 88:
                        GameCanvas.playSound(-1);
                        return;
                    case 89:
                        GameCanvas.stopSound();
                        GameCanvas.playSound(-1);
                        return;
                    case 91: {
                        // append the outgoing player to the first free entry of the transfer list
                        int slot;
                        // Scans for the first negative entry of transferList. A negative entry
                        // must exist, or the index runs past the end and throws.
                        for (slot = 0; GameCanvas.transferList[slot] >= 0; slot++) {}
                        // The starter at the lower position state[16] is the one recorded as
                        // leaving, and the fill count byteState[6] grows by one.
                        GameCanvas.transferList[slot] = GameCanvas.getSlotValue(GameCanvas.byteState[1], GameCanvas.byteState[2], state[16]);
                        GameCanvas.byteState[6]++;
                        int side;
                        short leavingId;
                        short enteringId;
                        // Side 0 is used when byteState[10]/[11] name the current team
                        // (byteState[2]/[1]); otherwise the ids come from the team in
                        // byteState[12]/[13] and side 1 is logged.
                        if (GameCanvas.byteState[10] == GameCanvas.byteState[2] && GameCanvas.byteState[11] == GameCanvas.byteState[1]) {
                            side = 0;
                            byte team = GameCanvas.byteState[10];
                            int leavingPos = state[16];
                            // playersBase points at the first id byte. For team 2 it is 18 + 122 +
                            // 13 = 153, so position 4 reads bytes 161 and 162 as one big-endian
                            // short.
                            int playersBase = 18 + team * 61 + 13;
                            leavingId = (short) ((GameCanvas.teamData[GameCanvas.byteState[11]][playersBase + (leavingPos << 1)] & 0xff) << 8
                                    | GameCanvas.teamData[GameCanvas.byteState[11]][playersBase + (leavingPos << 1) + 1] & 0xff);
                            int enteringPos = state[15];
                            enteringId = (short) ((GameCanvas.teamData[GameCanvas.byteState[11]][playersBase + (enteringPos << 1)] & 0xff) << 8
                                    | GameCanvas.teamData[GameCanvas.byteState[11]][playersBase + (enteringPos << 1) + 1] & 0xff);
                        } else {
                            side = 1;
                            byte team = GameCanvas.byteState[12];
                            int leavingPos = state[16];
                            int playersBase = 18 + team * 61 + 13;
                            leavingId = (short) ((GameCanvas.teamData[GameCanvas.byteState[13]][playersBase + (leavingPos << 1)] & 0xff) << 8
                                    | GameCanvas.teamData[GameCanvas.byteState[13]][playersBase + (leavingPos << 1) + 1] & 0xff);
                            int enteringPos = state[15];
                            enteringId = (short) ((GameCanvas.teamData[GameCanvas.byteState[13]][playersBase + (enteringPos << 1)] & 0xff) << 8
                                    | GameCanvas.teamData[GameCanvas.byteState[13]][playersBase + (enteringPos << 1) + 1] & 0xff);
                        }
                        // Both events get the same side and the same fourth argument
                        // (menuBytes[15] + menuBytes[16]), so the leaving and entering entries
                        // pair up.
                        GameCanvas.logEvent(3, leavingId, side, GameCanvas.menuBytes[15] + GameCanvas.menuBytes[16]);
                        GameCanvas.logEvent(4, enteringId, side, GameCanvas.menuBytes[15] + GameCanvas.menuBytes[16]);
                        // A negative rating in column 2 means none has been computed for the
                        // entering player yet. It is filled from the tactic byte at teamBase + 11,
                        // the same byte event 11 writes, with the position factor of the slot
                        // being entered (state[16]). Column 1 is set to 600.
                        if (GameCanvas.playerStats[state[15]][2] < 0) {
                            int tacticOffset = 18 + GameCanvas.byteState[4] * 61 + 11;
                            byte tactic = GameCanvas.teamData[GameCanvas.byteState[3]][tacticOffset];
                            GameCanvas.playerStats[state[15]][2] = (short) GameCanvas.computeRating(GameCanvas.itemRecords[state[15]], GameCanvas.positionFactor(tactic, state[16]));
                            GameCanvas.playerStats[state[15]][1] = 600;
                        }
                        // hand the leaving player's special roles to the entering player
                        int teamBase = 18 + GameCanvas.byteState[2] * 61;
                        int roleFirst = (GameCanvas.teamData[GameCanvas.byteState[1]][teamBase + 53] & 0xff) << 8 | GameCanvas.teamData[GameCanvas.byteState[1]][teamBase + 54] & 0xff;
                        int roleThird = (GameCanvas.teamData[GameCanvas.byteState[1]][teamBase + 57] & 0xff) << 8 | GameCanvas.teamData[GameCanvas.byteState[1]][teamBase + 58] & 0xff;
                        int roleSecond = (GameCanvas.teamData[GameCanvas.byteState[1]][teamBase + 55] & 0xff) << 8 | GameCanvas.teamData[GameCanvas.byteState[1]][teamBase + 56] & 0xff;
                        int roleFourth = (GameCanvas.teamData[GameCanvas.byteState[1]][teamBase + 59] & 0xff) << 8 | GameCanvas.teamData[GameCanvas.byteState[1]][teamBase + 60] & 0xff;
                        short outgoingId = GameCanvas.getSlotValue(GameCanvas.byteState[1], GameCanvas.byteState[2], state[16]);
                        short incomingId = GameCanvas.getSlotValue(GameCanvas.byteState[1], GameCanvas.byteState[2], state[15]);
                        if (outgoingId == roleFirst) {
                            GameCanvas.teamData[GameCanvas.byteState[1]][teamBase + 53] = (byte) (incomingId >> 8);
                            GameCanvas.teamData[GameCanvas.byteState[1]][teamBase + 54] = (byte) incomingId;
                        }
                        if (outgoingId == roleThird) {
                            GameCanvas.teamData[GameCanvas.byteState[1]][teamBase + 57] = (byte) (incomingId >> 8);
                            GameCanvas.teamData[GameCanvas.byteState[1]][teamBase + 58] = (byte) incomingId;
                        }
                        if (outgoingId == roleSecond) {
                            GameCanvas.teamData[GameCanvas.byteState[1]][teamBase + 55] = (byte) (incomingId >> 8);
                            GameCanvas.teamData[GameCanvas.byteState[1]][teamBase + 56] = (byte) incomingId;
                        }
                        if (outgoingId == roleFourth) {
                            GameCanvas.teamData[GameCanvas.byteState[1]][teamBase + 59] = (byte) (incomingId >> 8);
                            GameCanvas.teamData[GameCanvas.byteState[1]][teamBase + 60] = (byte) incomingId;
                        }
                        flags[19] = 1;
                        // After this swap, the rating computed above for state[15] sits in row
                        // state[16], the position the entering player takes.
                        GameCanvas.playerStats[state[15]][0] ^= GameCanvas.playerStats[state[16]][0];
                        GameCanvas.playerStats[state[16]][0] ^= GameCanvas.playerStats[state[15]][0];
                        GameCanvas.playerStats[state[15]][0] ^= GameCanvas.playerStats[state[16]][0];
                        GameCanvas.playerStats[state[15]][3] ^= GameCanvas.playerStats[state[16]][3];
                        GameCanvas.playerStats[state[16]][3] ^= GameCanvas.playerStats[state[15]][3];
                        GameCanvas.playerStats[state[15]][3] ^= GameCanvas.playerStats[state[16]][3];
                        GameCanvas.playerStats[state[15]][4] ^= GameCanvas.playerStats[state[16]][4];
                        GameCanvas.playerStats[state[16]][4] ^= GameCanvas.playerStats[state[15]][4];
                        GameCanvas.playerStats[state[15]][4] ^= GameCanvas.playerStats[state[16]][4];
                        GameCanvas.playerStats[state[15]][1] ^= GameCanvas.playerStats[state[16]][1];
                        GameCanvas.playerStats[state[16]][1] ^= GameCanvas.playerStats[state[15]][1];
                        GameCanvas.playerStats[state[15]][1] ^= GameCanvas.playerStats[state[16]][1];
                        GameCanvas.playerStats[state[15]][2] ^= GameCanvas.playerStats[state[16]][2];
                        GameCanvas.playerStats[state[16]][2] ^= GameCanvas.playerStats[state[15]][2];
                        GameCanvas.playerStats[state[15]][2] ^= GameCanvas.playerStats[state[16]][2];
                        return;
                    }
                    case 93:
                        loadLevel(flags[5], false);
                        return;
                    case 94:
                        if (GameCanvas.findLocation(cursor) != -1) {
                            loadLevel(9, false);
                            return;
                        }
                        break;
                    case 95:
                        // The mask is needed here: 192 is stored in a byte as -64, so an unmasked
                        // comparison would never match.
                        if ((markers[1] & 0xff) == 192) {
                            if (GameCanvas.menuBytes[14] == 1) {
                                // Runs event 68 first, which copies the current team into
                                // byteState[3]/[4] and sets selectedIndex before level 23 is
                                // loaded.
                                handleCommand(val, val2, val3, 68);
                                loadLevel(23, false);
                                return;
                            }
                            break;
                        }
                        if ((markers[1] & 0xff) == 48) {
                            loadLevel(menuState[17], false);
                            return;
                        }
                        break;
                    case 96:
                        if (state[38] != 19) {
                            selectedIndex = state[8];
                            GameCanvas.byteState[4] = (byte) GameCanvas.fixtures[GameCanvas.byteState[3]][state[8]][0];
                            // flags[4] = 23 makes a later event 49 load level 23.
                            flags[4] = 23;
                            loadLevel(30, false);
                            return;
                        }
                        break;
                    case 97:
                        if (state[38] == 19) {
                            loadLevel(19, false);
                            return;
                        }
                        loadLevel(51, false);
                        return;
                    case 98:
                        if (GameCanvas.menuBytes[2] != 1 && GameCanvas.menuBytes[2] != 6) {
                            loadLevel(0, false);
                            return;
                        }
                        loadLevel(26, false);
                        beginSession(38);
                        return;
                    case 99:
                        beginSession(41);
                        return;
                    case 100:
                    case 101:
                    case 108:
                        if (state[39] == 52) {
                            // Checked in order B, A, C. The first array whose summed bytes are
                            // zero starts session 42, and its index 0, 1 or 2 is left in
                            // counters[10] for event 7.
                            if (byteSum(inputB, 0, 8) == 0) {
                                GameCanvas.pressedKey = 0;
                                beginSession(42);
                                counters[10] = 0;
                                return;
                            }
                            if (byteSum(inputA, 0, 8) == 0) {
                                GameCanvas.pressedKey = 0;
                                beginSession(42);
                                counters[10] = 1;
                                return;
                            }
                            if (byteSum(inputC, 0, 11) == 0) {
                                GameCanvas.pressedKey = 0;
                                beginSession(42);
                                counters[10] = 2;
                                return;
                            }
                            int previousOption = state[34];
                            if (eventType == 100) {
                                // state[34] cycles through 0..2 with wrap-around: moving back from
                                // 0 gives 2, and moving forward from 2 gives 0.
                                state[34]--;
                                if (state[34] < 0) {
                                    state[34] = 2;
                                }
                                animateOption(state[18], state[39], previousOption, state[34], 4);
                                return;
                            }
                            if (eventType == 101) {
                                state[34]++;
                                if (state[34] > 2) {
                                    state[34] = 0;
                                }
                                animateOption(state[18], state[39], previousOption, state[34], 8);
                                return;
                            }
                            if (eventType == 108) {
                                loadLevel(21, false);
                                return;
                            }
                        }
                        break;
                    case 102:
                        swapSnapshot();
                        levelLoaded = false;
                        return;
                    case 103:
                        if (GameCanvas.menuBytes[30] == 1) {
                            loadLevel(29, false);
                            return;
                        }
                        loadLevel(5, false);
                        return;
                    case 104:
                        menuState[17] = 51;
                        return;
                    case 105:
                        if (GameCanvas.menuBytes[2] == 3) {
                            loadLevel(47, false);
                            return;
                        }
                        break;
                    case 106:
                        if (GameCanvas.menuBytes[11] == 0) {
                            if (GameCanvas.menuBytes[14] != 0 && GameCanvas.menuBytes[14] != 2) {
                                loadLevel(25, false);
                                return;
                            }
                            loadLevel(33, false);
                            return;
                        }
                        loadLevel(33, false);
                        return;
                    case 107:
                        if (GameCanvas.menuBytes[11] == 0) {
                            if (GameCanvas.menuBytes[14] != 0 && GameCanvas.menuBytes[14] != 2) {
                                loadLevel(26, false);
                                return;
                            }
                            loadLevel(28, false);
                            return;
                        }
                        loadLevel(28, false);
                        return;
                    case 109: {
                        // Each input array and its saved copy are filled with the same fourth
                        // argument: 0 for A, 1 for B and 2 for C. Level 52 then enables events 24,
                        // 100, 101 and 108.
                        loadBytes(inputA, 0, 187, 0);
                        loadBytes(savedA, 0, 187, 0);
                        loadBytes(inputB, 0, 187, 1);
                        loadBytes(savedB, 0, 187, 1);
                        loadBytes(inputC, 0, 187, 2);
                        loadBytes(savedC, 0, 187, 2);
                        loadLevel(52, false);
                        return;
                    }
                    case 111: {
                        counters[241] = slotOrder[currentMenuIndex];
                        int missingFirst = 0;
                        int missingSecond = 0;
                        // The second name is only required when dualMode is 1. With dualMode 0 the
                        // result is 57, or 58 if the first name is missing.
                        if (levelNames[counters[241]][0] == null) {
                            missingFirst = 1;
                        }
                        if (dualMode == 1 && levelNames[counters[241]][1] == null) {
                            missingSecond = 1;
                        }
                        int nextLevel;
                        if (missingFirst == 0 && missingSecond == 0) {
                            // Level 57 when both names are present, 59 when only the second is
                            // missing, 60 when both are missing, and 58 when only the first is
                            // missing.
                            nextLevel = 57;
                        } else if (missingFirst == 0) {
                            nextLevel = 59;
                        } else if (missingSecond != 0) {
                            nextLevel = 60;
                        } else {
                            nextLevel = 58;
                        }
                        loadLevel(nextLevel, false);
                        return;
                    }
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

}
