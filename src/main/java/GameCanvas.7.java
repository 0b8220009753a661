import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

final class GameCanvas extends Canvas implements Runnable {
    private static byte[] bt;
    private static int button;
    private static int lastButton;
    private static int pointerX;
    private static int pointerY;
    private static int selectedIndex = -1;
    public static int count;
    private static int[] intData;
    private static Player[] soundPlayers;
    public static int[] counters;
    public static byte[] byteState;
    public static short[] cardIds;
    private static long[] timers;
    public static byte[][] itemRecords;
    public static byte[] entryBuffer;
    public static byte[][] flags;
    public static short[][] buyUris;
    private static short[] commandBuffer;
    private static short[][] entries;
    public static short[] formation;
    public static boolean flagEnabled;
    public static byte[][] animFrames;
    public static short[][][] cells;
    public static byte[] cellCounts;
    private static short[][][] cellBits;
    public static byte[] byteBuffer;
    public static short[][][] dribbleData;
    public static short[][] history;
    public static int currentMatch;
    public static short[][] codes;
    public static byte homeTeam;
    public static byte itemIndex;
    public static byte currentTeam;
    public static byte difficulty;
    public static short[][] cardQueue;
    private static byte[][] cardTable2;
    private static byte cameraMode;
    public static short[][] playerLists;
    private static short[] roundTypes;
    public static short awayTeam;
    public static byte currentLevel;
    public static short[][] extraTables;
    public static short[][] playerPositions;
    private static short[][] fixtures;
    public static byte[][] teamData;
    public static byte[] seeds;
    private static byte[] lookup;
    public static short[][] animTable;
    private static byte[][] costA;
    private static byte[][] costB;
    private static int bias;
    private static byte[][] layout;
    private static int[][] angleTable;
    private static byte[][] adjust;
    public static byte[] buffer;

    /**
     * Claims the first of counters[26] fixtures whose id is 0xFFFF. Returns its index, or -1 when
     * all are taken.
     */
    private static int allocateSlot(short id, short location) {
        for (int slot = 0; slot < counters[26]; slot++) {
            if ((fixtures[slot][0] & 0xFFFF) == 65535) {
                fixtures[slot][0] = id;
                fixtures[slot][1] = location;
                return slot;
            }
        }
        return -1;
    }

    /**
     * Quicksort that orders values from largest to smallest between x and y inclusive. Every swap
     * is mirrored on the two-byte ids stored from offset 13 of the given 61-byte slot record, so
     * values[k] stays paired with the id at 13 + 2*k. Example: values {3, 7} become {7, 3} and the
     * first two ids trade places.
     */
    private static void sortRecords(byte[] records, int slot, short[] values, int x, int y) {
        int i = x;
        int j = y;
        short midValue = values[(x + y) / 2];
        do {
            while (values[i] > midValue) i++;
            while (values[j] < midValue) j--;
            if (i <= j) {
                short temp = values[i];
                values[i] = values[j];
                values[j] = temp;

                // keep the two-byte entries in the record in step with the sorted values
                int first = 18 + slot * 61 + (13 + (i << 1));
                int second = 18 + slot * 61 + (13 + (j << 1));
                byte high = records[first];
                records[first] = records[second];
                records[second] = high;
                byte low = records[first + 1];
                records[first + 1] = records[second + 1];
                records[second + 1] = low;

                i++;
                j--;
            }
        } while (i <= j);
        if (x < j) sortRecords(records, slot, values, x, j);
        if (i < y) sortRecords(records, slot, values, i, y);
    }

    /**
     * Sets points[0] to (45, 2), then one point per entry, row by row. layout[layoutIndex][0] is
     * the row count and each following byte a row size, which must not be 0. x spreads the row
     * evenly across 90, or across 105 shifted by -7 when adjustIndex is 4. Example: a row of 4
     * gives 11, 33, 55, 77, or 6, 32, 58, 84.
     */
    public static byte[][] fillLayout(int layoutIndex, int adjustIndex, byte[][] points) {
        int i = 1;
        int count = 0;
        byte num = layout[layoutIndex][count];

        points[0][0] = 45;
        points[0][1] = 2;
        count++;

        for (; count < num + 1; count++) {
            int rowSize = layout[layoutIndex][count];
            for (int col = 0; col < rowSize; col++) {
                if (adjustIndex == 4) {
                    points[i][0] = (byte) (col * (105 / rowSize) + 105 / (rowSize << 1) - 7);
                    points[i][1] = (byte) angleTable[layoutIndex][count - 1];
                } else {
                    points[i][0] = (byte) (col * (90 / rowSize) + 90 / (rowSize << 1));
                    points[i][1] = (byte) angleTable[layoutIndex][count - 1];
                }
                // y is the row's angleTable value plus its adjust value, truncated to a byte.
                points[i][1] = (byte) (points[i][1] + adjust[adjustIndex][count - 1]);
                // The first and last points of row 2, or of row 3 for layout 1 (overwriting row
                // 2), are kept unsigned in animTable[0] and animTable[1].
                if (count == 2 || (layoutIndex == 1 && count == 3)) {
                    if (col == 0) {
                        animTable[0][0] = (short) (points[i][0] & 0xFF);
                        animTable[0][1] = (short) (points[i][1] & 0xFF);
                    }
                    if (col == rowSize - 1) {
                        animTable[1][0] = (short) (points[i][0] & 0xFF);
                        animTable[1][1] = (short) (points[i][1] & 0xFF);
                    }
                }
                i++;
            }
        }
        return points;
    }

    /**
     * Returns the row holding the given position, counting positions from 1 across rows 1 to rows
     * - 1. Position 0 gives 0, above 10 gives 4, and a position not found gives 3. Example: with
     * row sizes 4, 4, 2, position 5 is in row 2 and position 9 gives 3.
     */
    public static int findLayoutIndex(int layoutIndex, int position) {
        int i = 1;
        byte rows = layout[layoutIndex][0];

        if (position == 0) return 0;
        if (position > 10) return 4;

        for (int row = 1; row < rows; row++) {
            int rowSize = layout[layoutIndex][row];
            for (int col = 0; col < rowSize; col++) {
                if (i == position) return row;
                i++;
            }
        }
        return 3;
    }

    /**
     * A null record gives 4. Otherwise record[23] indexes lookup and must not be negative.
     */
    private static int lookupLevel(byte[] record) {
        if (record != null)
            return lookup[record[23]];
        return 4;
    }

    /**
     * bias sums costA for the byte at offset 11 of the current record and costB for byteState[19],
     * each taken at both seeds.
     */
    private static void computeTotals() {
        int offset = 18 + byteState[2] * 61 + 11;
        byte costRow = teamData[byteState[1]][offset];

        bias = 0;
        bias += costA[costRow][seeds[0]];
        bias += costA[costRow][seeds[1]];

        bias += costB[byteState[19]][seeds[0]];
        bias += costB[byteState[19]][seeds[1]];
    }

    /**
     * Big-endian: bytes 00 00 01 2C give 300.
     */
    private static int readInt() {
        return (readByte() & 0xFF) << 24 | (readByte() & 0xFF) << 16 | (readByte() & 0xFF) << 8 | readByte() & 0xFF;
    }

    private static short readShort() {
        return (short) ((readByte() & 0xFF) << 8 | readByte() & 0xFF);
    }

    private static void readShorts(short[] target, int length) {
        for (int n = 0; n < length; n++) {
            target[n] = readShort();
        }
    }

    private static void readBytes(byte[] target, int length) {
        for (int n = 0; n < length; n++) {
            target[n] = readByte();
        }
    }

    /**
     * Reads from a 6144-byte buffer; once the index reaches 6144, GameEngine.loadSave is called
     * for more data before the read.
     */
    private static byte readByte() {
        if (counters[31] < 6144) {
            return buffer[counters[31]++];
        }
        GameEngine.loadSave();
        return buffer[counters[31]++];
    }

    /**
     * Reads fields in exactly the order save writes them; a field added, removed or resized on one
     * side must be matched on the other, or every later field is misread.
     */
    public static void load() {
        // Resets the buffer index and byteState[23] before the first loadSave, so reading starts
        // at byte 0.
        counters[31] = 0;
        byteState[23] = 0;

        GameEngine.loadSave();

        readBytes(GameEngine.layerA, 8);
        readBytes(GameEngine.labelBytes, 8);
        readBytes(GameEngine.codeBytes, 11);

        for (int n = 0; n < 5; n++) {
            readBytes(animFrames[n], 3);
        }
        for (int team = 0; team < byteState[16]; team++) {
            for (int k = 0; k < byteBuffer[team]; k++) {
                readShorts(cellBits[team][k], 2);
            }
        }
        readBytes(byteBuffer, byteState[16]);

        currentMatch = readByte();

        for (int n = 0; n < 5; n++) {
            readShorts(history[n], 5);
        }
        for (int n = 0; n < 20; n++) {
            readShorts(codes[n], 12);
        }
        byteState[0] = readByte();
        byteState[1] = readByte();
        // byteState[3] and byteState[4] start as copies of the team and slot read here, and are
        // not saved themselves.
        byteState[3] = byteState[1];
        byteState[2] = readByte();
        byteState[4] = byteState[2];
        cardIds[0] = readShort();

        // The count comes from byteBuffer for the current team, which is read just above, so this
        // loop must follow it.
        for (int n = 0; n < byteBuffer[byteState[1]]; n++) {
            readShorts(cardQueue[n], 9);
        }
        for (int team = 0; team < byteState[16]; team++) {
            for (int k = 0; k < cellCounts[team]; k++) {
                readShorts(cells[team][k], 9);
            }
        }
        for (int team = 0; team < byteState[16]; team++) {
            for (int k = 0; k < teamData[team][16]; k++) {
                for (int m = 0; m < 6; m++) {
                    dribbleData[team][k][m] = readByte();
                }
            }
        }
        byteState[5] = readByte();

        for (int n = 0; n < 3; n++) {
            readShorts(playerPositions[n], 9);
        }

        counters[4] = readInt();
        counters[5] = readInt();
        counters[6] = readInt();
        counters[7] = readInt();
        counters[8] = readInt();
        counters[9] = readInt();
        // counters[3] is not stored; it is rebuilt as counters[4] to counters[7] minus counters[8]
        // and counters[9]. Example: 100, 200, 300, 400, 50, 25 give 925.
        counters[3] = counters[4] + counters[5] + counters[6] + counters[7] - counters[9] - counters[8];

        seeds[0] = readByte();
        seeds[1] = readByte();

        cardIds[4] = readShort();

        int base = 18 + byteState[2] * 61;

        teamData[byteState[1]][base + 10] = readByte();
        // Twenty big-endian ids go into the current slot record at offset 13 + 2*n. A flags byte
        // follows only for ids other than 0xFFFF, matching save.
        for (int n = 0; n < 20; n++) {
            byte high = readByte();
            byte low = readByte();
            short id = (short) ((high & 0xFF) << 8 | low & 0xFF);

            teamData[byteState[1]][base + 13 + (n << 1)] = high;
            teamData[byteState[1]][base + 13 + (n << 1) + 1] = low;

            if ((id & 0xFFFF) != 65535) {
                flags[id][0] = readByte();
            }
        }
        teamData[byteState[1]][base + 11] = readByte();

        byteState[19] = readByte();

        teamData[byteState[1]][base + 12] = readByte();
        teamData[byteState[1]][base + 53] = readByte();
        teamData[byteState[1]][base + 54] = readByte();
        teamData[byteState[1]][base + 55] = readByte();
        teamData[byteState[1]][base + 56] = readByte();
        teamData[byteState[1]][base + 57] = readByte();
        teamData[byteState[1]][base + 58] = readByte();
        teamData[byteState[1]][base + 59] = readByte();
        teamData[byteState[1]][base + 60] = readByte();

        // Only a stored 1 turns the flag on; any other byte reads as false.
        if (readByte() == 1) {
            flagEnabled = true;
        } else {
            flagEnabled = false;
        }
        readShorts(formation, 8);

        // Each entry is its type short followed by itemSize(type) - 1 more shorts. commandBuffer
        // is reused for every entry.
        short entryCount = readShort();
        for (int n = 0; n < entryCount; n++) {
            short id = readShort();
            byte size = itemSize(id);
            short[] values = commandBuffer;
            values[0] = id;
            for (int k = 1; k < size; k++) {
                values[k] = readShort();
            }
            addSlot(values, false);
        }

        awayTeam = (short) readByte();
        GameEngine.currentCard = currentLevel = readByte();
        // currentLevel must already be read, since it decides how many player lists follow. Each
        // list gets a new 9-short array.
        byte listOffset = levelOffset(currentLevel);
        byte listSize = levelSize(currentLevel);

        for (int n = 0; n < listOffset + listSize; n++) {
            playerLists[n] = new short[9];
            readShorts(playerLists[n], 9);
        }
        readShorts(roundTypes, 5);
        // An awayTeam of -1 means no extra tables; otherwise awayTeam + 1 tables of 9 shorts
        // follow. It passes through one byte, so values outside -128..127 do not survive save and
        // load.
        if (awayTeam != -1) {
            for (int n = 0; n < awayTeam + 1; n++) {
                extraTables[n] = new short[9];
                readShorts(extraTables[n], 9);
            }
        }

        // moved entries: id, team, slot and position in the slot
        short movedCount = readShort();
        int recordBase = 0;
        for (int n = 0; n < movedCount; n++) {
            short id = readShort();
            byte team = readByte();
            byte slot = readByte();
            byte position = readByte();

            // Entries with a negative position, or a team or slot of -1, are skipped. Otherwise
            // the id replaces whatever sat at that position.
            if (position >= 0 && team != -1 && slot != -1) {
                recordBase = 18 + slot * 61;
                short previous = (short) ((teamData[team][recordBase + 13 + (position << 1)] & 0xFF) << 8
                        | teamData[team][recordBase + 13 + (position << 1) + 1] & 0xFF);
                // An occupied position's previous id, if not already held in fixtures, is flagged
                // with 0x4 and parked in a free fixture, keyed by team in the high byte and slot
                // in the low byte.
                if (previous != -1) {
                    boolean found = false;
                    for (int k = 0; k < counters[26]; k++) {
                        if (previous == fixtures[k][0]) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        short location = (short) ((team & 0xFF) << 8 | slot & 0xFF);
                        flags[previous][0] |= 0x4;
                        allocateSlot(previous, location);
                    }
                }

                teamData[team][recordBase + 13 + (position << 1)] = (byte) (id >> 8);
                teamData[team][recordBase + 13 + (position << 1) + 1] = (byte) id;

                flags[id][0] |= 0x4;
            }
            // Positions of 17 and up in a record other than the current team's current slot raise
            // that record's count at offset 10.
            if (position >= 17 && (byteState[1] != team || byteState[2] != slot)) {
                teamData[team][recordBase + 10]++;
            }
        }

        base = 18 + byteState[2] * 61;
        for (int n = 0; n < teamData[byteState[1]][base + 10]; n++) {
            itemRecords[n][27] = readByte();
            itemRecords[n][28] = readByte();
            itemRecords[n][29] = readByte();
            itemRecords[n][30] = readByte();
        }
        cameraMode = readByte();
        // cameraMode counts stored pairs of team and slot records to exchange. Swaps apply in
        // stored order, and save writes the table back, so the same swaps are applied on every
        // load.
        for (int n = 0; n < cameraMode; n++) {
            cardTable2[n][0] = readByte();
            cardTable2[n][1] = readByte();
            cardTable2[n][2] = readByte();
            cardTable2[n][3] = readByte();

            byte firstTeam = cardTable2[n][0];
            byte firstSlot = cardTable2[n][1];
            byte secondTeam = cardTable2[n][2];
            byte secondSlot = cardTable2[n][3];

            int firstBase = 18 + firstSlot * 61;
            int secondBase = 18 + secondSlot * 61;

            // swap the two 61-byte slot records
            byte[] temp = new byte[61];
            // The first record goes to temp before being overwritten; without it, the first team's
            // record would be lost before reaching the second team.
            System.arraycopy(teamData[firstTeam], firstBase, temp, 0, 61);
            System.arraycopy(teamData[secondTeam], secondBase, teamData[firstTeam], firstBase, 61);
            System.arraycopy(temp, 0, teamData[secondTeam], secondBase, 61);

            System.gc();
        }
    }

    private static void writeShorts(short[] source, int length) {
        for (int n = 0; n < length; n++) {
            writeShort(source[n]);
        }
    }

    private static void writeBytes(byte[] source, int length, boolean cast) {
        for (int n = 0; n < length; n++) {
            if (cast) writeByte((byte) source[n]);
            else
                writeByte(source[n]);
        }
    }

    private static void writeInt(int value) {
        writeByte((byte) (value >> 24));
        writeByte((byte) (value >> 16));
        writeByte((byte) (value >> 8));
        writeByte((byte) value);
    }

    private static void writeShort(short value) {
        writeByte((byte) (value >> 8));
        writeByte((byte) value);
    }

    /**
     * Mirror of readByte: once 6144 bytes are buffered, GameEngine.writeSave is called before the
     * next byte is stored.
     */
    private static void writeByte(byte value) {
        if (counters[31] < 6144) {
            buffer[counters[31]++] = value;
            return;
        }
        GameEngine.writeSave();
        buffer[counters[31]++] = value;
    }

    public static void save() {
        counters[31] = 0;
        byteState[23] = 0;

        // Stored slots are cleared before the first block is written.
        GameEngine.deleteSaveSlots();

        writeBytes(GameEngine.layerA, 8, true);
        writeBytes(GameEngine.labelBytes, 8, true);
        writeBytes(GameEngine.codeBytes, 11, true);

        for (int n = 0; n < 5; n++) {
            writeBytes(animFrames[n], 3, false);
        }
        for (int team = 0; team < byteState[16]; team++) {
            for (int k = 0; k < byteBuffer[team]; k++) {
                writeShorts(cellBits[team][k], 2);
            }
        }
        for (int team = 0; team < byteState[16]; team++) {
            writeByte(byteBuffer[team]);
        }

        writeByte((byte) currentMatch);

        for (int n = 0; n < 5; n++) {
            writeShorts(history[n], 5);
        }
        for (int n = 0; n < 20; n++) {
            writeShorts(codes[n], 12);
        }
        writeByte(byteState[0]);
        writeByte(byteState[1]);
        writeByte(byteState[2]);
        writeShort(cardIds[0]);

        for (int n = 0; n < byteBuffer[byteState[1]]; n++) {
            writeShorts(cardQueue[n], 9);
        }
        for (int team = 0; team < byteState[16]; team++) {
            for (int k = 0; k < cellCounts[team]; k++) {
                writeShorts(cells[team][k], 9);
            }
        }
        for (int team = 0; team < byteState[16]; team++) {
            for (int k = 0; k < teamData[team][16]; k++) {
                for (int m = 0; m < 6; m++) {
                    writeByte((byte) dribbleData[team][k][m]);
                }
            }
        }
        writeByte(byteState[5]);

        for (int n = 0; n < 3; n++) {
            writeShorts(playerPositions[n], 9);
        }

        writeInt(counters[4]);
        writeInt(counters[5]);
        writeInt(counters[6]);
        writeInt(counters[7]);
        writeInt(counters[8]);
        writeInt(counters[9]);

        writeByte(seeds[0]);
        writeByte(seeds[1]);

        writeShort(cardIds[4]);

        int base = 18 + byteState[2] * 61;

        writeByte(teamData[byteState[1]][base + 10]);
        for (int n = 0; n < 20; n++) {
            short id = (short) ((teamData[byteState[1]][base + 13 + (n << 1)] & 0xFF) << 8
                    | teamData[byteState[1]][base + 13 + (n << 1) + 1] & 0xFF);
            writeShort(id);
            if ((id & 0xFFFF) != 65535) {
                writeByte(flags[id][0]);
            }
        }
        writeByte(teamData[byteState[1]][base + 11]);

        writeByte(byteState[19]);

        writeByte(teamData[byteState[1]][base + 12]);
        writeByte(teamData[byteState[1]][base + 53]);
        writeByte(teamData[byteState[1]][base + 54]);
        writeByte(teamData[byteState[1]][base + 55]);
        writeByte(teamData[byteState[1]][base + 56]);
        writeByte(teamData[byteState[1]][base + 57]);
        writeByte(teamData[byteState[1]][base + 58]);
        writeByte(teamData[byteState[1]][base + 59]);
        writeByte(teamData[byteState[1]][base + 60]);

        if (flagEnabled) writeByte((byte) 1);
        else
            writeByte((byte) 0);
        writeShorts(formation, 8);

        short entryCount = 0;
        // The count of entries with a nonzero type among the 296 is written first, because load
        // needs it before the entries.
        for (int n = 0; n < 296; n++) {
            if (entries[n][0] != 0) entryCount++;
        }
        writeShort(entryCount);
        for (int n = 0; n < 296; n++) {
            if (entries[n][0] != 0) {
                byte size = itemSize(entries[n][0]);
                writeShorts(entries[n], size);
            }
        }

        writeByte((byte) awayTeam);
        writeByte(currentLevel);

        byte listOffset = levelOffset(currentLevel);
        byte listSize = levelSize(currentLevel);

        for (int n = 0; n < listOffset + listSize; n++) {
            writeShorts(playerLists[n], 9);
        }
        writeShorts(roundTypes, 5);
        if (awayTeam != -1) {
            for (int n = 0; n < awayTeam + 1; n++) {
                writeShorts(extraTables[n], 9);
            }
        }

        int movedCount = 0;
        // Every id below cardIds[2] whose flags carry bit 0x4 is counted, and the count precedes
        // their entries.
        for (int n = 0; n < cardIds[2]; n++) {
            if ((flags[n][0] & 0x4) == 4) movedCount++;
        }
        writeShort((short) movedCount);

        for (int n = 0; n < cardIds[2]; n++) {
            if ((flags[n][0] & 0x4) == 4) {
                int location = findLocation(n);
                byte team = (byte) location;
                byte slot = (byte) (location >> 8);
                if (slot != -1 && team != -1) {
                    writeShort((short) n);
                    writeByte(team);
                    writeByte(slot);

                    int slotBase = 18 + slot * 61;
                    for (int k = 0; k < teamData[team][slotBase + 10]; k++) {
                        if ((short) ((teamData[team][slotBase + 13 + (k << 1)] & 0xFF) << 8
                                | teamData[team][slotBase + 13 + (k << 1) + 1] & 0xFF) == n) {
                            writeByte((byte) k);
                            break;
                        }
                    }
                }
            }
        }

        base = 18 + byteState[2] * 61;
        for (int n = 0; n < teamData[byteState[1]][base + 10]; n++) {
            writeByte(itemRecords[n][27]);
            writeByte(itemRecords[n][28]);
            writeByte(itemRecords[n][29]);
            writeByte(itemRecords[n][30]);
        }
        writeByte(cameraMode);
        for (int n = 0; n < cameraMode; n++) {
            writeByte(cardTable2[n][0]);
            writeByte(cardTable2[n][1]);
            writeByte(cardTable2[n][2]);
            writeByte(cardTable2[n][3]);
        }
        // Bytes after the last full 6144-byte block reach GameEngine.writeSave only through this
        // call.
        GameEngine.writeSave();
    }

    /**
     * Length in shorts of an entry of the given type, counting the type itself. Type 0 and unknown
     * types give -1, for which readShorts and writeShorts do nothing.
     */
    private static byte itemSize(short type) {
        switch (type) {
            case 0:
                return -1;
            case 1:
                return 12;
            case 2:
                return 8;
            case 3:
                return 9;
            case 4:
                return 5;
            case 5:
                return 6;
            case 6:
                return 5;
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
                return 3;
            default:
                return -1;
        }
    }

    /**
     * When counters[2] is 1 and this is the current team's current slot, rowIndex is first mapped
     * through buyUris[rowIndex][0] to the stored position. Otherwise it is the position itself.
     */
    public static short getSlotValue(int teamIndex, int slotIndex, int rowIndex) {
        int base = 18 + slotIndex * 61 + 13;

        if (teamIndex == byteState[1] && slotIndex == byteState[2] && counters[2] == 1) {
            short row = buyUris[rowIndex][0];
            return (short) ((teamData[teamIndex][base + (row << 1)] & 0xFF) << 8 | teamData[teamIndex][base + (row << 1) + 1] & 0xFF);
        }

        return (short) ((teamData[teamIndex][base + (rowIndex << 1)] & 0xFF) << 8 | teamData[teamIndex][base + (rowIndex << 1) + 1] & 0xFF);
    }

    /**
     * Returns the row index n, not the stored position, of the first id equal to targetValue, or
     * -1. Ids compare unsigned, so an empty entry matches 65535, never -1.
     */
    public static int findSlotIndex(int teamIndex, int slotIndex, int targetValue) {
        int base = 18 + slotIndex * 61;

        if (teamIndex == byteState[1] && slotIndex == byteState[2] && counters[2] == 1) {
            for (int n = 0; n < teamData[teamIndex][base + 10]; n++) {
                short row = buyUris[n][0];
                if (((teamData[teamIndex][base + 13 + (row << 1)] & 0xFF) << 8 | teamData[teamIndex][base + 13 + (row << 1) + 1] & 0xFF) == targetValue) {
                    return n;
                }
            }
        } else {
            for (int n = 0; n < teamData[teamIndex][base + 10]; n++) {
                if (((teamData[teamIndex][base + 13 + (n << 1)] & 0xFF) << 8 | teamData[teamIndex][base + 13 + (n << 1) + 1] & 0xFF) == targetValue) {
                    return n;
                }
            }
        }
        return -1;
    }

    /**
     * Steps difficulty with wrap-around over teamData[currentTeam][16] entries, only when the home
     * team is current and difficulty equals itemIndex. Example with 5: 4 forward gives 0, and 0
     * back gives 4.
     */
    public static void adjustSelection(boolean forward) {
        if (homeTeam == currentTeam && difficulty == itemIndex) {
            if (forward) difficulty++;
            else {
                difficulty--;
            }
            if (difficulty < 0) {
                difficulty = (byte) (teamData[currentTeam][16] - 1);
            }
            difficulty = (byte) ((difficulty & 0xFF) % teamData[currentTeam][16]);
        }
    }
}
