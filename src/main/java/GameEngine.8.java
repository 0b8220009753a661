final class GameEngine {
    public static int[] state = new int[41];
    private static byte[] scratch = new byte[2];
    private static byte[] data;
    private static boolean active;
    private static char[] charBuffer;
    private static byte[][] outputBlocks;
    public static int[] counters;
    private static int[] tempInts = new int[10];
    private static int[] slots = new int[8];
    private static boolean dirty;
    public static byte[] layerA;
    public static byte[] labelBytes;
    public static byte[] codeBytes;
    private static short[] cell;

    private static int handleScroll(int mode, int screen, int cursor, int selection, int keys) {
        // Both direction bits can be set together; the later test wins, so 8 overrides 4 and 2
        // overrides 1.
        if ((keys & 4) != 0) state[4] = -1;
        if ((keys & 8) != 0) state[4] = 1;
        if ((keys & 1) != 0) state[3] = -1;
        if ((keys & 2) != 0) state[3] = 1;

        if ((keys != 0) && (mode == 1)) {
            if (screen == 52) {
                if (selection == 0) {
                    int r = stringLength(layerA, 0, 8);
                    ByteCodec.editBytes(layerA, 0, r, 1, 8);
                }

                if (selection == 1) {
                    int r = stringLength(labelBytes, 0, 8);
                    ByteCodec.editBytes(labelBytes, 0, r, 1, 8);
                }

                if (selection == 2) {
                    int r = stringLength(codeBytes, 0, 11);
                    ByteCodec.editBytes(codeBytes, 0, r, 1, 11);
                }

                GameEngine.composeText(state[39], 0);
            }

            if (screen == 5) {
                if (((keys & 1) != 0) || ((keys & 2) != 0) || ((keys & 4) != 0) || ((keys & 8) != 0)) {
                    handleCommand(mode, screen, keys, 88);
                }

                // In this state the selection follows the cursor.
                if (GameCanvas.counters[2] == 2) {
                    selection = cursor;
                }
            }
        }

        if ((screen == 24) || (screen == 6) || (screen == 20) || (screen == 23) || (screen == 30) || (screen == 18) || (screen == 19) || (screen == 31) ||
                (screen == 34) || (screen == 35) || (screen == 33)) {
            // Only bits 4 and 8 move the list, and only while the cursor lies within
            // state[26]..state[27].
            if ((cursor >= state[26]) && (cursor <= state[27]) && ((keys & 12) != 0)) {

                if ((keys & 8) != 0) {
                    state[8]++;

                    if (selection >= state[7] + state[26]) {
                        if (state[12] == 1) {
                            if (state[10] > state[7]) {

                                state[9] += state[7];
                                // Paging forward keeps the window start no later than the last
                                // full page. For example, with 25 entries, a page of 10 and a
                                // start of 10, the start becomes 20 and is clamped to 15.
                                if (state[9] > state[10] - state[7]) state[9] =
                                        state[10] - state[7];
                                state[8] = state[9];
                                state[34] = state[26];
                                selection = state[34];
                                updateEntries();
                            }
                        } else {
                            state[9]++;
                            selection = state[26] + state[7] - 1;
                        }

                        if (state[8] >= state[10]) {
                            state[8] = state[10] - 1;
                            state[9] = state[10] - state[7];
                            state[34] = state[27] - 1;

                            // read the little-endian entry word at the target offset
                            int entry = findTarget(state[34]);
                            // findTarget must return an offset with four readable bytes after it
                            // in data.
                            entry = data[entry] & 0xFF | (data[entry + 1] & 0xFF) << 8 | (data[entry + 2] & 0xFF) << 16 | (data[entry + 3] & 0xFF) << 24;

                            // The shift pair takes bits 6 to 11 of the entry word as a signed
                            // 6-bit value from -32 to 31. For example, 0x00000FC0 gives -1, and
                            // 0x00000040 gives 1.
                            selection = state[34] += entry << 20 >> 26;

                            if ((entry << 20 >> 26) == 0) {
                                selection = state[26] + state[7] - 1;
                            } else {
                                state[8] = state[9] = 0;
                            }

                            state[17] = 1;
                        }
                    }

                    if (state[10] < state[7]) {
                        if (state[8] >= state[10]) {
                            state[8] = state[10] - 1;
                            state[34] = state[27] - 1;

                            int entry = findTarget(state[34]);
                            entry = data[entry] & 0xFF | (data[entry + 1] & 0xFF) << 8 | (data[entry + 2] & 0xFF) << 16 | (data[entry + 3] & 0xFF) << 24;

                            selection = state[34] += entry << 20 >> 26;

                            if ((entry << 20 >> 26) == 0) {
                                selection = state[26] + state[7] - 1;
                                state[8] = state[7] - 1;
                            } else {
                                state[9] = state[8] = 0;
                            }

                            state[17] = 1;
                        } else {
                            if (state[8] > state[10] - 1) state[8] = state[10] - 1;
                            selection = state[26] + state[8];
                        }
                    }

                    // Keep the selection on the last entry of the list.
                    if (selection >= state[26] + state[10]) {
                        state[8] = selection = state[26] + state[10] - 1;
                    }
                } else if ((keys & 4) != 0) {
                    state[8]--;

                    if (state[8] < state[9]) {
                        state[34] = state[26];
                        selection = state[34];
                        if (state[12] == 1) {
                            state[9] -= state[7];

                            if (state[9] < 0) state[9] = 0;

                            state[8] = state[9];
                            updateEntries();
                        } else {
                            state[9]--;

                            if (state[9] < 0) state[9] = 0;
                        }
                    }

                    if (state[8] < 0) {
                        state[8] = state[9] = 0;
                        state[34] = state[26];

                        int entry = findTarget(state[34]);
                        entry = data[entry] & 0xFF | (data[entry + 1] & 0xFF) << 8 | (data[entry + 2] & 0xFF) << 16 | (data[entry + 3] & 0xFF) << 24;

                        // Moving up uses the low 6 bits as a signed step instead. For example,
                        // 0x3F gives -1 and 0x05 gives 5.
                        state[34] += entry << 26 >> 26;
                        selection = 0;

                        state[17] = 1;
                    }
                }

                // counters[253] is 1 when not on the first entry and counters[254] is 1 when not
                // on the last; short lists clear both.
                if (state[10] > state[7] - 1) {
                    if (state[8] == 0) {
                        counters[253] = 0;
                    } else {
                        counters[253] = 1;
                    }

                    if (state[8] == (state[10] - 1)) {
                        counters[254] = 0;
                    } else {
                        counters[254] = 1;
                    }

                    if (state[10] == 0) {
                        counters[253] = counters[254] = 0;
                    }
                } else {
                    counters[253] = 0;
                    counters[254] = 0;
                }

                composeText(state[39], 0);
            }

            // Marked dirty for every listed screen, even when no key moved the list.
            dirty = true;
        }
        if ((screen == 29) || (screen == 28)) {
            GameCanvas.fillLayout(counters[6], counters[7], GameCanvas.injuryTable);

            adjustLayout(GameCanvas.animTable);
        }

        // On screen 35 an empty list cannot keep selection 1.
        if ((screen == 35) && (state[10] == 0) && (selection == 1)) {
            selection = 0;
        }

        return selection;
    }

    public static void loadDisplayInfo() {
        composeText(state[39], 0);
        // cardIds[4] packs three 5-bit fields. For example, 0x2C45 gives 1, 11 and 2005.
        counters[248] = ((GameCanvas.cardIds[4] >> 5) & 0x1F) - 1;
        counters[230] = (GameCanvas.cardIds[4] >> 10) & 0x1F;
        counters[231] = 2000 + (GameCanvas.cardIds[4] & 0x1F);
        state[17] = 1;
    }

    public static void updateSelectionFlag() {
        boolean foundActive = false;
        // Only the first 20 codes are checked; counters[249] is 1 if any has field 7 set to 1.
        for (int i = 0; i < 20; i++) {
            if (GameCanvas.codes[i][7] == 1) {
                foundActive = true;
                break;
            }
        }
        counters[249] = foundActive ? 1 : 0;
    }

    public static void measureRows(byte[][] leftRows, byte[][] rightRows, int layoutMode) {
        int rowIndex = 1;
        // Reset before the null check, so the block is cleared even when nothing is measured.
        outputBlocks[1][0] = 0;

        if (GameCanvas.teamData == null) return;

        for (int i = 0; i < 20; i++) {
            // itemRecords is read in the order given by buyUris; other row sets are read by index.
            int slot = (leftRows == GameCanvas.itemRecords) ? GameCanvas.buyUris[i][0] : i;

            if (leftRows[slot] != null) {
                int byteLength = stringLength(leftRows[slot], 0, 16);

                // A '.' in the second byte marks a two-byte prefix that is left out of the text.
                if (leftRows[slot][1] == '.') {
                    rowIndex = encodeTextWithDictionary(leftRows[slot], 2, byteLength - 2, rowIndex, 1);
                } else {
                    rowIndex = encodeTextWithDictionary(leftRows[slot], 0, byteLength, rowIndex, 1);
                }
            } else {
                // An empty slot still writes one row, so each side always yields 20 rows.
                rowIndex = writeString(" ", rowIndex, 1);
            }
        }

        for (int i = 0; i < 20; i++) {
            int slot = (rightRows == GameCanvas.itemRecords) ? GameCanvas.buyUris[i][0] : i;

            if (rightRows[slot] != null) {
                int byteLength = stringLength(rightRows[slot], 0, 16);

                if (rightRows[slot][1] == '.') {
                    rowIndex = encodeTextWithDictionary(rightRows[slot], 2, byteLength - 2, rowIndex, 1);
                } else {
                    rowIndex = encodeTextWithDictionary(rightRows[slot], 0, byteLength, rowIndex, 1);
                }
            } else {
                rowIndex = writeString(" ", rowIndex, 1);
            }
        }

    }

    /**
     * Counts bytes up to the first zero, stopping at maxLength, so a full buffer with no
     * terminator returns maxLength.
     */
    private static int stringLength(byte[] bytes, int offset, int maxLength) {
        int len = 0;

        while ((len < maxLength) && (bytes[offset + len] != 0)) {
            len++;
        }

        return len;
    }

}
