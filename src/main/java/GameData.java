import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

final class GameData {
    private static byte[] buffer;
    private static int[] tempInts = new int[10];
    public static int[] counters;
    private static int[] slots = new int[8];
    private static byte[][] outputBlocks;
    private static byte[] scratch = new byte[2];
    private static char[] charBuffer;
    private static byte[] flags = new byte[21];
    public static int[] state = new int[41];

    /**
     * Only the magnitude is printed, since a negative value is flipped before formatting. Example:
     * 1234567 with ',' gives "1,234,567", and 0 gives "0" because the loop always runs once.
     */
    private static String formatWithGrouping(int value, char[] sep) {
        // Format a number with a custom separator (e.g. thousands separator)
        String sepStr = new String(sep);
        String result = new String("");
        int digitCount = 0;
        if (value < 0) {
            value = -value;
        }
        // Generate digits in reverse order, inserting separator every 3 digits
        do {
            int digit = value % 10;
            result = new String(new StringBuffer().append("").append(digit).toString()).concat(result);
            value /= 10;
            // A separator goes in only while more digits remain, so 123 gives "123" with no
            // leading separator.
            if (++digitCount == 3 && value > 0) {
                digitCount = 0;
                result = sepStr.concat(result);
            }
        } while (value > 0);
        return result;
    }

    /**
     * Layout is a 2-byte little-endian count, then the bytes. Example: count 300 is written as 44,
     * 1. The return value is the next free position in the block.
     */
    private static int writeBytesToBlock(byte[] src, int srcStart, int count, int destPos, int block) {
        // Write raw bytes to the output buffer with 2-byte count prefix
        outputBlocks[block][0]++; // increment record count for this block
        outputBlocks[block][destPos++] = (byte)count;
        outputBlocks[block][destPos++] = (byte)(count >> 8);
        for (int i = 0; i < count; i++) {
            outputBlocks[block][destPos++] = src[srcStart + i];
        }
        return destPos;
    }

    private static int encodeTextWithDictionary(byte[] text, int pos, int length, int copyTo, int block) {
        // Encode a raw text buffer into block 0. Words are matched against a
        // dictionary table; matched words are replaced by a marker (123 = {)
        // followed by an encoded substitution value.
        int origCopyTo = copyTo;
        outputBlocks[0][0]++;
        // The length is a placeholder and is patched at the end. Substitutions change the output
        // size, so the final length is only known after encoding.
        outputBlocks[0][copyTo++] = (byte)length;
        outputBlocks[0][copyTo++] = (byte)(length >> 8);
        // Every byte offset not consumed by a match is tried as a word start.
        for (int in = 0; in < length; in++) {
            int wordStart = pos + in; // start position of current word
            int wordLen = 0;
            int hasPercent = 0; // variant selector used for the substitution
            // Scan to end of word (space, punctuation, null terminator)
            do {
                // The first byte always counts toward the word. The scan then stops at space, ',',
                // '.', '!', quote, '?', byte 160, NUL, LF or CR, or at the end of the text.
                wordLen++;
            } while (wordStart + wordLen - pos < length && (
                (text[wordStart + wordLen]) & 0xFF) != 32  && (text[wordStart + wordLen] & 0xFF) != 44 && (text[wordStart + wordLen] & 0xFF) != 46
                && (text[wordStart + wordLen] & 0xFF) != 33  && (text[wordStart + wordLen] & 0xFF) != 39 && (
                        text[wordStart + wordLen] & 0xFF) != 63
                && (text[wordStart + wordLen] & 0xFF) != 160 && (text[wordStart + wordLen] & 0xFF) != 0 && (text[wordStart + wordLen] & 0xFF) != 10
                && (text[wordStart + wordLen] & 0xFF) != 13  );
            int wordLenInner;
            // Check for a "<digit>-" prefix (byte 45 = '-') that selects the variant
            if (in + 1 < length && (text[pos + in] & 0xFF) >= 48 && (text[pos + in] & 0xFF) <= 57 && (
                    text[pos + in + 1] & 0xFF) == 45) {
                // The variant is (digit - 1) XOR byteState[15]. Example: "2-" with byteState[15] =
                // 0 gives variant 1. The two prefix bytes are left out of the dictionary
                // comparison.
                hasPercent = text[wordStart] - 48 - 1 ^ c.byteState[15];
                wordStart += 2;
                wordLenInner = wordLen - 2;
            } else {
                hasPercent = c.byteState[15];
                wordLenInner = wordLen;
            }
            int found = 0;
            // Check word against each dictionary entry
            for (int key = 0; key < c.halfLength; key++) {
                byte[] dictWord = c.freeKickTable[key];
                int dictLen = c.freeKickTable[key].length;
                byte[] contentWord = text;
                byte[] dictBuf2 = dictWord;
                int cmpResult;
                // Entries of a different length are rejected without comparing bytes.
                if (wordLenInner == dictLen) {
                    int c_pos = 0;
                    do {
                        if (c_pos >= wordLenInner) {
                            cmpResult = 0;
                            break;
                        }
                        if (contentWord[c_pos + wordStart] != dictBuf2[c_pos]) {
                            cmpResult = -1;
                            break;
                        }
                        c_pos++;
                    } while (true);
                } else {
                    cmpResult = -1;
                }
                if (cmpResult == 0) {
                    // Match found; some entries override the variant selector
                    if (key == 41 || key == 44) {
                        hasPercent = c.byteState[15] ^ 1;
                    } else if (key == 48 || key == 49) {
                        // For these keys the variant is 1 when either pair, [10]/[2] or [11]/[1],
                        // differs.
                        hasPercent = c.byteState[10] != c.byteState[2] || c.byteState[11] != c.byteState[1] ? 1 : 0;
                    }
                    found = 1;
                    // Emit substitution marker: 123 ({) + 3, then the encoded substitution value
                    outputBlocks[0][copyTo++] = 123;
                    outputBlocks[0][copyTo++] = 3;
                    int substituteValue = c.pickSubstitute(key, hasPercent, hasPercent != 0 ? (int)c.halfTime : (int)c.extraTime);
                    // The code byte is 1 + variant * 20 + substitute. Example: variant 1 with
                    // substitute 5 gives 26.
                    outputBlocks[0][copyTo++] = (byte)(1 + hasPercent * 20 + substituteValue);
                    in += wordLen - 1;
                }
            }
            if (found == 0) {
                // An unmatched position copies a single byte, and the scan resumes at the next
                // byte.
                outputBlocks[0][copyTo++] = text[pos + in];
            }
        }
        // Patch record length into the 2-byte field at the start
        int recordLen = copyTo - origCopyTo - 2;
        outputBlocks[0][origCopyTo] = (byte)recordLen;
        outputBlocks[0][origCopyTo + 1] = (byte)(recordLen >> 8);
        return copyTo;
    }

    private static int writeCharBuffer(int lookahead, int startPos, int destPos) {
        // Decode characters and write to output block
        outputBlocks[0][0]++; // increment record count for block 0
        int decoded = decodeTextChars(charBuffer, 0, lookahead, startPos);
        outputBlocks[0][destPos++] = (byte)decoded;
        outputBlocks[0][destPos++] = (byte)(decoded >> 8);
        for (int i = 0; i < decoded; i++) {
            // Only the low byte of each char is stored.
            outputBlocks[0][destPos++] = (byte)charBuffer[i];
        }
        return destPos;
    }

    private static int writeString(String str, int startPos, int block) {
        // Write a string to a block with 2-byte length prefix
        outputBlocks[block][0]++; // increment record count
        byte[] src = c.toBytes(str);
        // The length prefix is the character count of str.
        int len = str.length();
        outputBlocks[block][startPos++] = (byte)len;
        outputBlocks[block][startPos++] = (byte)(len >> 8);
        for (int i = 0; i < len; i++) {
            outputBlocks[block][startPos++] = src[i];
        }
        return startPos;
    }

    private static void adjustLayout(short[][] offsets) {
        // Adjust box offsets and flags according to the mode in counters[7]
        switch (counters[7]) {
            case 0:
                counters[30] = 0;
                counters[31] = 0;
                counters[33] = 1;
                counters[34] = 1;
                // Mode 0 spreads the two corners apart horizontally by (width / 2 - 3) and raises
                // them by half the height. Example: width 20 moves offsets[0][0] left by 7 and
                // offsets[1][0] right by 7.
                offsets[0][0] = (short)((int)offsets[0][0] - (getMetaNextByte(2, 0) / 2 - 3));
                offsets[0][1] = (short)((int)offsets[0][1] - getMetaByte(2, 0) / 2);
                offsets[1][0] = (short)((int)offsets[1][0] + (getMetaNextByte(2, 0) / 2 - 3));
                offsets[1][1] = (short)((int)offsets[1][1] - getMetaByte(2, 0) / 2);
                return;
            case 1:
                counters[33] = 0;
                counters[34] = 0;
                return;
            case 2:
                counters[30] = 1;
                counters[31] = 1;
                counters[33] = 1;
                counters[34] = 1;
                // In modes 2 to 4, the meta index matches the value stored in counters[30], and
                // the box drops by the height plus 6.
                offsets[0][0] = (short)((int)offsets[0][0] - (getMetaNextByte(2, 1) / 2 - 3));
                offsets[0][1] = (short)((int)offsets[0][1] + (getMetaByte(2, 1) + 6));
                offsets[1][0] = (short)((int)offsets[1][0] + (getMetaNextByte(2, 1) / 2 - 3));
                offsets[1][1] = (short)((int)offsets[1][1] + (getMetaByte(2, 1) + 6));
                return;
            case 3:
                counters[30] = 3;
                counters[31] = 3;
                counters[33] = 1;
                counters[34] = 1;
                offsets[0][0] = (short)((int)offsets[0][0] - (getMetaNextByte(2, 3) / 2 - 3));
                offsets[0][1] = (short)((int)offsets[0][1] + (getMetaByte(2, 3) + 6));
                offsets[1][0] = (short)((int)offsets[1][0] + (getMetaNextByte(2, 3) / 2 + 3));
                offsets[1][1] = (short)((int)offsets[1][1] + (getMetaByte(2, 3) + 6));
                return;
            case 4:
                counters[30] = 2;
                counters[31] = 2;
                counters[33] = 1;
                counters[34] = 1;
                offsets[0][0] = (short)((int)offsets[0][0] - (getMetaNextByte(2, 2) / 2 - 3));
                offsets[0][1] = (short)((int)offsets[0][1] + (getMetaByte(2, 2) + 6));
                offsets[1][0] = (short)((int)offsets[1][0] + (getMetaNextByte(2, 2) / 2 + 3));
                offsets[1][1] = (short)((int)offsets[1][1] + (getMetaByte(2, 2) + 6));
                return;
            case 5:
                counters[33] = 0;
                counters[34] = 0;
                return;
            default:
                return;
        }
    }

    // ===== Static Helper Functions =====

    public static void updateEntries() {
        // Update each listed entry with its current value
        for (int i = 0; i < state[7]; i++) {
            // Entries are read from candidates starting at index state[9], and state[7] entries
            // are handled.
            int flags = c.countFlags(c.candidates[state[9] + i], c.entryBuffer);
            c.getSlotValue(flags, c.candidates[state[9] + i], i);
        }
    }

    public static void deleteSaveSlots() {
        // Delete all saved games from RMS
        try {
            for (int i = 0; i < 4; i++) {
                RecordStore.deleteRecordStore(new StringBuffer().append("game").append(i).toString());
            }
        } catch (Exception _ex) {
        }
    }

    public static void loadSave() {
        // Load a saved game from RMS
        RecordStore rs = null;
        try {
            // Open the record store at the selected slot index
            rs = RecordStore.openRecordStore(new StringBuffer().append("game").append(c.byteState[23]).toString(), false);
            System.gc();
            RecordEnumeration re = rs.enumerateRecords(null, null, false);
            // Read the first record into the main save buffer
            rs.getRecord(re.nextRecordId(), c.buffer, 0);
            c.counters[31] = 0; // reset load position pointer
            c.byteState[23]++; // advance to next slot
        } catch (Exception _ex) {
        }
        // Closing is kept apart from loading so the store is closed even when reading fails.
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception _ex) {
        }
        System.gc();
    }

    public static void writeSave() {
        // Write current game state to RMS
        RecordStore rs = null;
        try {
            // Delete existing save in this slot
            RecordStore.deleteRecordStore(new StringBuffer().append("game").append(c.byteState[23]).toString());
        } catch (Exception _ex) {
        }
        try {
            // Create a new record store for this slot
            rs = RecordStore.openRecordStore(new StringBuffer().append("game").append(c.byteState[23]).toString(), true);
            // counters[31] is the number of bytes of c.buffer to save.
            rs.addRecord(c.buffer, 0, c.counters[31]);
            c.counters[31] = 0; // reset save position pointer
            c.byteState[23]++; // advance to next slot
        } catch (Exception _ex) {
        }
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception _ex) {
        }
        System.gc();
    }
}
