import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

final class GameEngine {

    public static int[] state = new int[41];
    private static byte[] flags = new byte[21];
    private static int currentIndex = -1;
    private static int mode = 0;
    private static byte[] buffer;
    private static byte[] scratch = new byte[2];
    private static byte[] data;
    private static byte[] scratch2;
    private static boolean active;
    private static byte[] data2;
    private static char[] chars;
    private static byte[][] outputBlocks;
    public static byte[] menuBytes;
    public static int[] counters;
    private static byte[] limits;
    private static int[][] tables;
    private static boolean active2;
    private static int altCode;
    private static int[] tempInts = new int[10];
    private static int[] slots = new int[8];
    public static byte[] choices;
    public static long startTime = 0L;
    private static long flashTime;
    private static short cursor;
    public static byte cursor2;


    private static void transferRecords(boolean write) {
        if (state[24] >= 0) {
            int startRow = state[19];
            state[19] = state[24];
            state[19] += 7;
            // Each entry is six bytes: key, flags, and a four-byte little-endian value.
            int count = readByte() / 6;
            for (int i = 0; i < count; i++) {
                int key = readByte();
                int flagsByte = readByte();
                limits[key] = (byte) flagsByte;
                int value = data[state[19]] & 255 | (data[state[19] + 1] & 255) << 8 | (data[state[19] + 2] & 255) << 16 | (data[state[19] + 3] & 255) << 24;
                state[19] += 4;
                // With bit 64 set, the value indexes menuBytes and the counter is copied in the
                // direction chosen by write; without it, the value is a literal loaded only on
                // read.
                if ((flagsByte & 64) != 0) {
                    if (write) {
                        menuBytes[value] = (byte) counters[key];
                    } else {
                        counters[key] = menuBytes[value];
                    }
                } else if (!write) {
                    counters[key] = value;
                }
            }
            // The caller's read position is put back, so this pass leaves state[19] unchanged.
            state[19] = startRow;
        }
    }

    private static void setPair(int hi, int lo) {
        scratch[0] = (byte) hi;
        scratch[1] = (byte) lo;
    }

    /*-----------------------------------------------------------------
    Enter a nested segment, saving the current execution state once.
    -----------------------------------------------------------------*/
    public static void beginSession(int endPos) {
        // Only the first nested entry saves a snapshot, so nested entries without an endSession
        // between them keep the outermost state.
        if (!active2) {
            altCode = state[39];
            active2 = true;
            swapSnapshot();
        }
        loadLevel(endPos, true);
    }

    /*-----------------------------------------------------------------
    Leave the nested segment, restoring the saved execution state.
    -----------------------------------------------------------------*/
    public static void endSession() {
        // Swapping again brings back the row saved by beginSession.
        swapSnapshot();
        active2 = false;
    }

    /*-----------------------------------------------------------------
    Save or restore execution state.
    -----------------------------------------------------------------*/
    private static void swapSnapshot() {
        // Save into the row that state[32] does not name, then load from the row it does.
        state[32] ^= 1;
        tables[state[32]][0] = state[30];
        tables[state[32]][1] = state[31];
        tables[state[32]][2] = state[34];
        if (active) {
            tables[state[32]][3] = 1;
        } else {
            tables[state[32]][3] = 0;
        }

        tables[state[32]][4] = state[36];
        tables[state[32]][5] = state[39];
        tables[state[32]][6] = state[21];
        tables[state[32]][7] = state[22];
        tables[state[32]][8] = state[23];
        tables[state[32]][9] = state[20];
        tables[state[32]][10] = state[24];
        tables[state[32]][11] = state[35];
        tables[state[32]][12] = state[29];
        tables[state[32]][13] = scratch[0];
        tables[state[32]][14] = scratch[1];
        for (int i = 0; i < 10; i++) {
            // A row needs at least 25 ints: fields 0 to 14 plus the ten scanner ints.
            tables[state[32]][i + 15] = tempInts[i];
        }
        state[32] ^= 1;
        state[30] = tables[state[32]][0];
        state[31] = tables[state[32]][1];
        state[34] = tables[state[32]][2];
        if (tables[state[32]][3] == 1) {
            active = true;
        } else {
            active = false;
        }

        state[36] = tables[state[32]][4];
        state[39] = tables[state[32]][5];
        state[21] = tables[state[32]][6];
        state[22] = tables[state[32]][7];
        state[23] = tables[state[32]][8];
        state[20] = tables[state[32]][9];
        state[24] = tables[state[32]][10];
        state[35] = tables[state[32]][11];
        state[29] = tables[state[32]][12];
        scratch[0] = (byte) tables[state[32]][13];
        scratch[1] = (byte) tables[state[32]][14];
        for (int i = 0; i < 10; i++) {
            tempInts[i] = tables[state[32]][i + 15];
        }
        state[28] = -1;
        // The three toggles of state[32] leave it naming the row just saved, so the next call
        // saves into the row this call loaded and loads the row this call saved; two calls
        // therefore swap back.
        state[32] ^= 1;
    }

    /*-----------------------------------------------------------------
    Move execution to a predefined segment.
    -----------------------------------------------------------------*/
    public static void loadLevel(int actionId, boolean keepState) {
        int i;
        // The exit hook below keys on the outgoing state[18] and state[39], so it must run before
        // state[39] is overwritten.
        if (!keepState) {
            state[32] = 0;
            active2 = false;
            switch (state[18]) {
                case 1:
                    switch (state[39]) {
                        case 5:
                            state[13] = 0;
                            state[14] = 0;
                            menuBytes[13] = (byte) state[34];
                            break;
                        case 6:
                        case 19:
                        case 51:
                            state[38] = state[39];
                            break;
                        case 9:
                            flags[0] = (byte) (counters[7] + 1);
                            break;
                        case 13:
                            if (Game.options[2] == 1) {
                                triggerEvent(Game.getCoordinate(0), Game.getCoordinate(1), 1);
                            }
                            if ((counters[77] & 1) == 0) {
                                Game.itemFlags[cursor][0] &= (byte) (counters[77] & 1);
                                break;
                            }
                            Game.itemFlags[cursor][0] |= (byte) (counters[77] & 1);
                            break;
                        case 15:
                            Game.pairValues[0] = (byte) counters[50];
                            Game.pairValues[1] = (byte) counters[51];
                            break;
                        case 22:
                            Game.commandBuffer[0] = 2;
                            Game.commandBuffer[1] = 0;
                            Game.commandBuffer[3] = (short) Game.originX;
                            Game.commandBuffer[4] = (short) Game.originY;
                            Game.commandBuffer[5] = 4;
                            Game.commandBuffer[6] = (short) Game.targetX;
                            Game.commandBuffer[7] = (short) Game.targetY;
                            Game.sendCommand();
                            break;
                        case 28:
                            {
                                // With profile[2] equal to 2, this is 18 + 122 + 11 = 151.
                                int offset = 18 + Game.profile[2] * 61 + 11;
                                // Each comparison runs before the matching store, so a flag is
                                // raised only when the value really changes.
                                if (Game.profile[19] != counters[7]) {
                                    Game.setFlag(131072);
                                }
                                if ((Game.saveSlots[Game.profile[1]][offset] & 0xff) != counters[6]) {
                                    Game.setFlag(262144);
                                }
                                Game.profile[19] = (byte) counters[7];
                                Game.saveSlots[Game.profile[1]][offset] = (byte) counters[6];
                                break;
                            }
                        case 29:
                            {
                                Game.profile[19] = (byte) counters[7];
                                int offset = 18 + Game.profile[2] * 61 + 11;
                                Game.saveSlots[Game.profile[1]][offset] = (byte) counters[6];
                                break;
                            }
                        case 30:
                        case 31:
                            menuBytes[14] = (byte) state[8];
                            menuBytes[15] = (byte) state[9];
                            menuBytes[16] = (byte) state[34];
                            break;
                        case 33:
                            if (flags[19] == 1) {
                                flags[19] = 0;
                                triggerEvent(Game.getCoordinate(0), Game.getCoordinate(1), 1);
                                Game.setFlag(64);
                            } else if (flags[20] == 1) {
                                flags[20] = 0;
                                triggerEvent(Game.getCoordinate(0), Game.getCoordinate(1), 1);
                            }
                            menuBytes[14] = (byte) state[8];
                            menuBytes[15] = (byte) state[9];
                            menuBytes[16] = (byte) state[34];
                            break;
                        case 44:
                            saveSettings();
                            break;
                        case 52:
                            menuBytes[18] = (byte) state[34];
                            break;
                        case 55:
                            Game.enterState(3);
                            break;
                        default:
                            break;
                    }
                    break;
                case 2:
                    if (state[39] == 0) {
                        currentIndex = state[34];
                        triggerEvent(state[18], 1, -1);
                    }
                    break;
                default:
                    break;
            }
        }
        state[30] = 0;
        state[31] = 0;
        // state[33] keeps the previous value of state[34].
        state[33] = state[34];
        state[34] = 0;
        active = false;
        state[36] = -1;
        state[28] = -1;
        state[39] = actionId;
        state[17] = 1;
        // Header fields are 16-bit little-endian values at bytes 2 to 9 of data.
        state[21] = data[4] & 255 | (data[5] & 255) << 8;
        state[22] = data[6] & 255 | (data[7] & 255) << 8;
        state[23] = data[8] & 255 | (data[9] & 255) << 8;
        state[20] = data[2] & 255 | (data[3] & 255) << 8;

        // An action id at or beyond the segment count leaves state[24] at -1, which makes
        // transferRecords do nothing.
        if (state[39] < (data[state[20]] & 255)) {
            state[20]++;
            // The segment table starts one byte after its count byte and holds two-byte
            // little-endian offsets; action 3 reads bytes table+7 and table+8.
            state[20] = state[24] = data[state[20] + (state[39] << 1)] & 255 | (data[state[20] + (state[39] << 1) + 1] & 255) << 8;
            state[20] += 6;
            state[35] = readAltByte();
            int dCount = readAltByte();
            state[20] += dCount;
            state[26] = readAltByte();
            state[27] = readAltByte();
            setPair(data[state[24] + 2], data[state[24] + 3]);
            int rowIndex = 0;
            int scanIndex = 0;

            // Two scanners of five ints each fill tempInts 0 to 4 and 5 to 9: position, current
            // value, max or -1 when absent, a 16-bit value, and the offset of the value list.
            while (rowIndex < 2) {
                tempInts[scanIndex] = 0;
                tempInts[scanIndex + 1] = 0;
                tempInts[scanIndex + 2] = -1;

                int blockSize;
                if ((blockSize = readAltByte()) > 0) {
                    tempInts[scanIndex + 2] = readAltByte();
                    int[] tempArray = tempInts;
                    int tempValue = data[state[20]] & 255 | (data[state[20] + 1] & 255) << 8;
                    state[20] += 2;
                    tempArray[scanIndex + 3] = tempValue;
                    tempInts[scanIndex + 4] = state[20];
                    // The block size counts the max byte and the 16-bit value just read, so only
                    // the rest of the block is skipped here.
                    state[20] += blockSize - 3;
                }
                rowIndex++;
                scanIndex += 5;
            }
        } else {
            state[24] = -1;
        }

        // Counters are cleared before transferRecords(false) runs so the segment's values are not
        // wiped; a nested load keeps the caller's counters.
        if (!keepState) {
            for (i = 0; i < 256; i++) {
                counters[i] = 0;
                limits[i] = 0;
            }
        }

        transferRecords(false);
        handleCommand(state[18], state[39]);
    }

    /*-----------------------------------------------------------------
    Update scanner counter from key state.
    -----------------------------------------------------------------*/
    private static void updateCounter(int keyState, int decKey, int sc) {
        // A max of 0 or -1 leaves the scanner untouched.
        if (tempInts[sc + 2] > 0) {
            if ((keyState & decKey) != 0) {
                tempInts[sc]--;
                if (tempInts[sc] < 0) {
                    tempInts[sc] = 0;
                }
            }

            // The increase key is the bit above decKey when decKey is a single bit; the position
            // stays between 0 and max.
            if ((keyState & (decKey + decKey)) != 0) {
                tempInts[sc]++;
                if (tempInts[sc] > tempInts[sc + 2]) {
                    tempInts[sc] = tempInts[sc + 2];
                }
            }
            // The value is the two-byte entry at the list offset plus position times 2.
            tempInts[sc + 1] = data[tempInts[sc + 4] + (tempInts[sc] << 1)] & 255 | (data[tempInts[sc + 4] + (tempInts[sc] << 1) + 1] & 255) << 8;
        }
    }

    /*-----------------------------------------------------------------
    Load settings from the record store.
    -----------------------------------------------------------------*/
    private static int loadSettings(int list) {
        int errno;
        RecordStore rStore = null;
        // The parameter is ignored and overwritten.
        list = 0;
        errno = 0;
        try {
            // The name built here is "menu1", the store saveSettings writes.
            rStore = RecordStore.openRecordStore(new StringBuffer().append("menu").append(1).toString(), false);
            System.gc();
            byte[] buf = new byte[22];
            RecordEnumeration enumeration = rStore.enumerateRecords(null, null, false);
            Object tempRecord = null;
            rStore.getRecord(enumeration.nextRecordId(), buf, 0);
            currentIndex = buf[0];
            mode = buf[1];
            int i = 0;
            int j = 0;
            while (i < 20) {
                menuBytes[i] = (byte) buf[j];
                i++;
                j++;
            }
        } catch (Exception e) {
            // Returns 0 on success, 1 when opening or reading fails, and 2 when closing fails.
            errno = 1;
        }

        System.gc();
        if (rStore != null) {
            try {
                rStore.closeRecordStore();
            } catch (Exception e) {
                errno = 2;
            }
        }
        return errno;
    }

    /*-----------------------------------------------------------------
    Save settings to the record store.
    -----------------------------------------------------------------*/
    public static int saveSettings() {
        int errno;
        RecordStore rStore = null;
        errno = 0;
        System.gc();
        byte[] buf = new byte[22];
        buf[0] = (byte) currentIndex;
        buf[1] = (byte) mode;
        int k = 0;
        for (int i = 0; i < 20; i++, k++) {
            buf[k] = (byte) menuBytes[i];
        }

        try {
            // Deleting first leaves the new record as the only one; a missing store sets 1 but the
            // save still goes on.
            RecordStore.deleteRecordStore("menu1");
        } catch (Exception e) {
            errno = 1;
        }

        try {
            rStore = RecordStore.openRecordStore("menu1", true);
            // Only the first 20 bytes of buf are stored; a later failure code replaces an earlier
            // one.
            rStore.addRecord(buf, 0, 20);
        } catch (Exception e) {
            errno = 2;
        }

        if (rStore != null) {
            try {
                rStore.closeRecordStore();
            } catch (Exception e) {
                errno = 3;
            }
        }
        return errno;
    }

    /*-----------------------------------------------------------------
    Draw progress bar.
    -----------------------------------------------------------------*/
    public static void drawProgressBar(Graphics gContext, int current, int max) {
        int x;
        state[40] = 0;
        // With state[40] forced to 0, the bar sits at y = (149 - 8) / 2 = 70.
        x = (149 - (state[40] + 8)) / 2;

        gContext.setClip(0, 0, 128, 149);
        gContext.setGrayScale(255);
        gContext.drawRect(30, x + 2 + state[40], 67, 5);

        if (current > 0) {
            if (current > max) {
                current = max;
            }
            // The fill is at most 64 pixels inside the 67-pixel outline; current 30 of max 60
            // gives 32 pixels, and max must be positive whenever current is.
            int barWidth = (current << 6) / max;
            gContext.fillRect(32, x + 4 + state[40], barWidth, 2);
        }
    }

    /*-----------------------------------------------------------------
    Derive state[7] from the second scanner's offsets and the step
    value stored in its block.
    -----------------------------------------------------------------*/
    private static void computeRatio() {
        int general;
        // This is the second scanner's list entry at index 1; general must not be zero.
        general = data[tempInts[9] + 2] & 255 | (data[tempInts[9] + 2 + 1] & 255) << 8;
        int total = tempInts[6] + tempInts[8];
        // Total 250 with general 100 gives 1 + 2 = 3.
        state[7] = 1 + total / general;
    }
}
