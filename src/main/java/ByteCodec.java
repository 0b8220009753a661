/*
 * Keypad name entry of the manager-name screen (menu level 52). editBytes binds one of the three
 * name fields (Latin-1 bytes, zero-terminated, measured by GameEngine.stringLength). While level 52
 * is shown, transformKey types the keys '0'..'9' into that field by multi-tap
 * (2 = ABC2 ... 9 = WXYZ9) and passes only the navigation and soft-key bits on. A letter is written
 * at once; a second press of the same key before the timeout replaces it with the next one in its
 * group, and tick ends that after the timeout. process(0, n) deletes n characters (event 24). set
 * fills the alt buffer that level 52 draws for the selected field: the field's text plus a '_'
 * cursor when no letter is pending.
 */
final class ByteCodec {
    /**
     * A second press of the same key within this many milliseconds cycles the pending letter.
     * After it, tick ends the letter and the next press starts a new one.
     */
    private static final long TIMEOUT = 1000L;
    /**
     * Each group ends with its digit, and tapIndex wraps modulo the group's length. On "ABC2",
     * presses give A, B, C, 2, then A again.
     */
    private static final String[] KEYS = {
        " 0", ".-'1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9"
    };

    private static byte[] buf;          // field being edited, null before the first editBytes
    private static int off;
    private static int len;             // current length; the cursor is always at the end
    private static int max;
    private static boolean letters;     // mode 1: multi-tap letters, otherwise plain digits
    private static int tapKey = -1;     // digit of the pending letter, -1 when none is pending
    private static int tapIndex;
    private static long tapTime;
    private static byte[] source;       // buffer named by the last set(..., false)
    private static int sourceOff;

    // Binds b[o..o+maxLength) with `length` bytes of text in it; editing continues at the end.
    static void editBytes(byte[] b, int o, int length, int mode, int maxLength) {
        buf = b;
        off = o;
        max = maxLength;
        // Clamped into 0..maxLength, so an out-of-range length cannot move the cursor outside the
        // field. For example, 12 with maxLength 8 gives 8.
        len = length < 0 ? 0 : (length > maxLength ? maxLength : length);
        letters = mode == 1;
        tapKey = -1;
    }

    // Returns the action bits the game should still see for this key on level 52.
    static int transformKey(int keyCode, int flag) {
        if (keyCode >= '0' && keyCode <= '9') {
            typeKey(keyCode - '0');
            return 0;
        }
        if (keyCode == '*' || keyCode == -8 || flag == 1) {
            // '*', the clear key (-8) and left delete the last character.
            process(0, 1);
            return 0;
        }
        // Any other key ends the pending letter. '#' and right do only that; up, down, fire and
        // the soft keys keep their bits (field change, OK, and event 24 on level 52).
        tapKey = -1;
        if (keyCode == '#' || flag == 2) {
            return 0;
        }
        return flag;
    }

    // Ends the pending letter once the timeout has passed, so the cursor shows again.
    static void tick() {
        if (tapKey >= 0 && System.currentTimeMillis() - tapTime >= TIMEOUT) {
            tapKey = -1;
            GameEngine.state[17] = 1;
        }
    }

    // ch 0 deletes `count` characters before the cursor; any other ch is appended count times.
    static void process(int ch, int count) {
        if (buf == null) {
            return;
        }
        // A deletion or typed digit ends the pending letter, so the next press of that key starts
        // a new letter instead of rewriting this one.
        tapKey = -1;
        for (; count > 0; count--) {
            if (ch == 0) {
                if (len > 0) {
                    // The freed byte is zeroed so the text stays zero-terminated.
                    buf[off + --len] = 0;
                }
            } else if (len < max) {
                buf[off + len++] = (byte) ch;
                // A full field of max bytes has no terminator inside b[o..o+max), so readers must
                // stop at max.
                if (len < max) {
                    buf[off + len] = 0;
                }
            }
        }
    }

    // set(field, o, false) names the field about to be drawn; set(alt, o, true) then fills alt
    // with that field's text, plus the cursor when it is the field being edited.
    static void set(byte[] b, int o, boolean alt) {
        if (!alt) {
            source = b;
            sourceOff = o;
            return;
        }
        if (source == null) {
            return;
        }
        int room = b.length - o - 1;    // one byte is kept for the terminator
        int n = 0;
        while (n < room && sourceOff + n < source.length && source[sourceOff + n] != 0
                && (source != buf || n < len)) {
            b[o + n] = source[sourceOff + n];
            n++;
        }
        // The cursor is drawn only for the bound field at its own offset, with no letter pending
        // and room for one more character.
        if (source == buf && sourceOff == off && tapKey < 0 && len < max && n < room) {
            b[o + n++] = (byte) '_';
        }
        b[o + n] = 0;
    }

    private static void typeKey(int digit) {
        if (buf == null) {
            return;
        }
        if (!letters) {
            process('0' + digit, 1);
            return;
        }
        String group = KEYS[digit];
        long now = System.currentTimeMillis();
        // len > 0 guarantees a last byte to replace.
        if (tapKey == digit && now - tapTime < TIMEOUT && len > 0) {
            tapIndex = (tapIndex + 1) % group.length();
            buf[off + len - 1] = (byte) group.charAt(tapIndex);
        } else {
            // A press on a full field is dropped and leaves no letter pending, so it cannot cycle
            // the last letter either.
            if (len >= max) {
                tapKey = -1;
                return;
            }
            // process clears tapKey, so the pending state is set only after it returns.
            process(group.charAt(0), 1);
            tapIndex = 0;
            tapKey = digit;
        }
        // Every press restarts the timeout, so a quick run of presses keeps cycling.
        tapTime = now;
    }
}
