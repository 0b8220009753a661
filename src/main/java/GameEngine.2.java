import java.util.Random;
import javax.microedition.midlet.MIDlet;

/**
 * All state is static and shared. Its array slots are addressed by fixed indices throughout this
 * class.
 */
final class GameEngine {
    public static int[] state = new int[41];
    private static byte[] flags = new byte[21];
    private static Random random;
    private static int currentIndex = -1;
    private static int mode = 0;
    private static byte[] scratch = new byte[2];
    private static byte[] data;
    private static boolean active;
    private static char[] charBuffer;
    private static char[] chars;
    private static byte[][] outputBlocks;
    public static byte[] menuBytes;
    public static int[] counters;
    private static byte[] limits;
    private static int[][] tables;
    private static boolean active2;
    private static int altCode;
    private static int[] tempInts = new int[10];
    private static String keyName;
    public static byte[] choices;
    public static String[][] labels;
    private static byte choiceIndex;
    private static boolean dirty;
    public static long startTime = 0L;
    public static long elapsed = 0L;
    private static byte blinkState;
    private static byte blinkToggle;
    private static long lastTick;
    private static long flashTime;
    private static short cursor;
    private static int[] counts;
    private static int scroll;
    public static byte cursor2;
    private static byte count;
    private static int frameIndex = 0;
    private static int gameTime;
    private static long elapsed2;

    /**
     * The input is a key bitmask. For the current screen it is matched against the byte entries
     * starting at data[state[36]], then drives control codes, selection movement, scrolling and
     * timers.
     */
    public static void handleInput(int input) {
        // One random value is drawn on every call, so the sequence depends on how many input
        // events have occurred.
        random.nextInt();

        // key 0x10 also sets 0x40
        if ((input & 0x10) != 0) {
            // Any entry bound to key bit 6 also reacts to bit 4.
            input |= 0x40;
        }

        int keys = input;
        int[] targets = {-1, -1, -1, -1, -1, -1, -1, -1, -1};
        int targetCount = 0;

        process: {
            if (!active2 || state[39] == tables[0][5]) {
                if (state[36] > 0) {
                    state[20] = state[36];
                    int runFlag = 0;
                    int runArg = 0;
                    int nextScreen = -1;
                    int usedKeys = 0;
                    int op = (data[state[20]] & 0xFF) | ((data[state[20] + 1] & 0xFF) << 8)
                            | ((data[state[20] + 2] & 0xFF) << 16) | ((data[state[20] + 3] & 0xFF) << 24);
                    state[20] += 4;
                    // packed per-key selection deltas, control code in the top byte
                    int moveDeltas = op;
                    int control = op >>> 24;
                    // The first byte counts how many bytes of key entries follow. Each entry costs
                    // two, the conditional form two more, and actions 7-9 one more. Every
                    // decrement of op must match a byte actually read, or the following entries
                    // are parsed from the wrong offsets.
                    op = readAltByte();
                    while (op > 0) {
                        int b1 = readAltByte();
                        int b2 = readAltByte();
                        int argExtra = 0;
                        int handledKey;
                        int arg = b2;

                        // if high bit set, the argument depends on a counter
                        if ((b1 & 0x80) != 0) {
                            int idx = readAltByte();
                            argExtra = readAltByte();
                            op -= 2;
                            if (counters[idx] == 0) {
                                arg = argExtra;
                            } else {
                                arg = b2;
                            }
                        }

                        // Entry layout: the low nibble is the action, bits 4-6 are the key bit
                        // (0..7) the entry reacts to, and bit 7 marks the conditional form.
                        handledKey = b1 & 0xF;
                        int cmd = (b1 >> 4) & 0x07;

                        // some commands consume extra byte
                        if (handledKey == 7 || handledKey == 9 || handledKey == 8) {
                            // This overwrites argExtra, so for a conditional entry with action 7-9
                            // the store index is this later byte, not the alternate argument.
                            argExtra = readAltByte();
                            op--;
                        }

                        // Entries are tested against the keys as they were on entry to the loop.
                        // Several entries may fire for one key, and every fired key is collected
                        // in usedKeys.
                        if ((keys & (1 << cmd)) != 0) {
                            switch (handledKey) {
                                case 0:
                                    // Transfers records and then falls into the jump, so both
                                    // happen on one key.
                                    transferRecords(true);
                                    // fallthrough
                                case 1: // remember current screen, go to arg
                                    // The current screen is remembered so that actions 2 and 3 can
                                    // return to it.
                                    state[38] = state[39];
                                    nextScreen = arg;
                                    break;
                                case 2:
                                    transferRecords(true);
                                    // fallthrough
                                case 3: // go back to remembered screen
                                    nextScreen = state[38];
                                    break;
                                case 4: // increment cyclic counter
                                    counters[arg]++;
                                    // The limit byte keeps the value count in bits 0-5 and a wrap
                                    // flag in bit 7. With 0x85, the counter goes 4 -> 5 -> 0. With
                                    // 0x05 it clamps: 4 -> 5 -> 4.
                                    if (counters[arg] >= (limits[arg] & 0x3F)) {
                                        if ((limits[arg] & 0x80) == 0) {
                                            counters[arg] = (limits[arg] & 0x3F) - 1;
                                        } else {
                                            counters[arg] -= limits[arg] & 0x3F;
                                        }
                                    }
                                    state[17] = 1;
                                    composeText(state[39], 0);
                                    break;
                                case 5: // decrement cyclic counter
                                    counters[arg]--;
                                    if (counters[arg] < 0) {
                                        // Without the wrap flag the counter stops at 0; with it,
                                        // it wraps to the highest value.
                                        if ((limits[arg] & 0x80) == 0) {
                                            counters[arg] = 0;
                                        } else {
                                            counters[arg] = (limits[arg] & 0x3F) - 1;
                                        }
                                    }
                                    state[17] = 1;
                                    composeText(state[39], 0);
                                    break;
                                case 6: // run action
                                    runFlag = 1;
                                    runArg = arg;
                                    transferRecords(true);
                                    break;
                                case 7: // store byte
                                case 8:
                                case 9:
                                    menuBytes[argExtra] = (byte) arg;
                                    break;
                                case 10: // queue command target
                                    targets[targetCount++] = arg;
                                    break;
                                default:
                                    break;
                            }
                            usedKeys |= 1 << cmd;
                        }
                        op -= 2;
                    }

                    // dispatch targets
                    if (targetCount > 0) {
                        // The screen is read once, so every queued command sees the same screen
                        // even if an earlier one changes state[39]. Commands run after the whole
                        // entry list is parsed, in queue order.
                        int screen = state[39];
                        for (int i = 0; i < targetCount; i++) {
                            handleCommand(state[18], screen, keys, targets[i]);
                        }
                    }

                    // process control codes
                    if (control != 255) {
                        int localScreen = state[18];
                        int localState = state[39];
                        int localCtrl = control;
                        int localKeys = keys;
                        controlSwitch: switch (localScreen) {
                            case 1:
                                switch (localCtrl) {
                                    case 28:
                                        if ((localKeys & 1) != 0) {
                                            GameCanvas.selection[3]--;
                                            if (GameCanvas.selection[3] < 0) {
                                                GameCanvas.selection[3] = (byte) (GameCanvas.selection[16] - 1);
                                            }
                                            // flags[4] is set only when stepping back.
                                            flags[4] = 23;
                                            // The modulo keeps the selection within
                                            // 0..selection[16]-1. The byte is masked first, so the
                                            // modulo never sees a negative value.
                                            GameCanvas.selection[3] = (byte) ((GameCanvas.selection[3] & 0xFF) % GameCanvas.selection[16]);
                                            scroll = 0;
                                            refreshScreen(localScreen, localState);
                                            state[17] = 1;
                                        } else if ((localKeys & 2) != 0) {
                                            GameCanvas.selection[3]++;
                                            GameCanvas.selection[3] = (byte) ((GameCanvas.selection[3] & 0xFF) % GameCanvas.selection[16]);
                                            scroll = 0;
                                            refreshScreen(localScreen, localState);
                                        }
                                        break controlSwitch;
                                    case 29:
                                        if ((localKeys & 1) != 0) {
                                            GameCanvas.selection[4] = 0;
                                            GameCanvas.selection[3]--;
                                            if (GameCanvas.selection[3] < 0) {
                                                GameCanvas.selection[3] = (byte) (GameCanvas.selection[16] - 1);
                                            }
                                            GameCanvas.selection[3] = (byte) ((GameCanvas.selection[3] & 0xFF) % GameCanvas.selection[16]);
                                            composeText(localState, 0);
                                        } else if ((localKeys & 2) != 0) {
                                            GameCanvas.selection[4] = 0;
                                            GameCanvas.selection[3]++;
                                            GameCanvas.selection[3] = (byte) ((GameCanvas.selection[3] & 0xFF) % GameCanvas.selection[16]);
                                            composeText(localState, 0);
                                        }
                                        break controlSwitch;
                                    case 30:
                                        if ((localKeys & 1) != 0) {
                                            int len = (short) GameCanvas.teamData[GameCanvas.selection[3]][16];
                                            GameCanvas.selection[4]--;
                                            if (GameCanvas.selection[4] < 0) {
                                                GameCanvas.selection[4] = (byte) (len - 1);
                                            }
                                            GameCanvas.selection[4] = (byte) ((GameCanvas.selection[4] & 0xFF) % len);
                                            composeText(localState, 0);
                                        } else if ((localKeys & 2) != 0) {
                                            int len = (short) GameCanvas.teamData[GameCanvas.selection[3]][16];
                                            GameCanvas.selection[4]++;
                                            GameCanvas.selection[4] = (byte) ((GameCanvas.selection[4] & 0xFF) % len);
                                            composeText(localState, 0);
                                        }
                                        break controlSwitch;
                                    case 31:
                                        if ((localKeys & 1) != 0) {
                                            GameCanvas.selection[3]--;
                                            if (GameCanvas.selection[3] < 0) {
                                                // This range is 0..selection[16] inclusive, one slot
                                                // more than in control code 28.
                                                GameCanvas.selection[3] = GameCanvas.selection[16];
                                            }
                                            GameCanvas.selection[4] = 0;
                                            composeText(localState, 0);
                                        } else if ((localKeys & 2) != 0) {
                                            GameCanvas.selection[3]++;
                                            GameCanvas.selection[3] = (byte) ((GameCanvas.selection[3] & 0xFF) % (GameCanvas.selection[16] + 1));
                                            // When the selection lands on the position held in
                                            // selection[1] and selection[2] with selection[2] at
                                            // 0, the second index starts at 1, so that position is
                                            // skipped.
                                            if (GameCanvas.selection[1] == GameCanvas.selection[3] && GameCanvas.selection[2] == 0) {
                                                GameCanvas.selection[4] = 1;
                                            } else {
                                                GameCanvas.selection[4] = 0;
                                            }
                                            composeText(localState, 0);
                                        }
                                        break controlSwitch;
                                    case 32:
                                        // Nothing moves while the last slot, selection[16], is
                                        // selected.
                                        if (GameCanvas.selection[3] != (GameCanvas.selection[16] + 1) - 1) {
                                            if ((localKeys & 1) != 0) {
                                                int len = (short) GameCanvas.teamData[GameCanvas.selection[3]][16];
                                                GameCanvas.selection[4]--;
                                                if (GameCanvas.selection[1] == GameCanvas.selection[3]
                                                        && GameCanvas.selection[2] == GameCanvas.selection[4]) {
                                                    // The position equal to (selection[1], selection[2])
                                                    // is skipped in both directions. The range here is
                                                    // 0..len inclusive.
                                                    GameCanvas.selection[4]--;
                                                }
                                                if (GameCanvas.selection[4] < 0) {
                                                    GameCanvas.selection[4] = (byte) len;
                                                }
                                                composeText(localState, 0);
                                            } else if ((localKeys & 2) != 0) {
                                                int len = (short) GameCanvas.teamData[GameCanvas.selection[3]][16];
                                                GameCanvas.selection[4]++;
                                                GameCanvas.selection[4] = (byte) ((GameCanvas.selection[4] & 0xFF) % (len + 1));
                                                if (GameCanvas.selection[1] == GameCanvas.selection[3]
                                                        && GameCanvas.selection[2] == GameCanvas.selection[4]) {
                                                    GameCanvas.selection[4]++;
                                                }
                                                composeText(localState, 0);
                                            }
                                        }
                                        break controlSwitch;
                                    case 34:
                                        // This acts only on key bit 0, and only when tempInts[0]
                                        // is zero.
                                        if ((localKeys & 1) != 0 && tempInts[0] == 0) {
                                            if (GameCanvas.options[2] == 1) {
                                                flags[5] = (byte) state[39];
                                                // The encoded position is pushed onto history and
                                                // also kept in cursor before the level loads.
                                                GameCanvas.history = GameCanvas.pushEntry(cursor = GameCanvas.encodePosition(
                                                        GameCanvas.selection[1], GameCanvas.selection[2], state[8]), GameCanvas.history);
                                                loadLevel(11, false);
                                            } else if ((GameCanvas.options[30] == 1 && GameCanvas.options[2] != 1)
                                                    || (GameCanvas.selection[3] == GameCanvas.selection[1]
                                                    && GameCanvas.selection[4] == GameCanvas.selection[2])) {
                                                flags[5] = (byte) state[39];
                                                GameCanvas.history = GameCanvas.pushEntry(cursor = GameCanvas.encodePosition(
                                                        GameCanvas.selection[1], GameCanvas.selection[2], state[8]), GameCanvas.history);
                                                loadLevel(11, false);
                                            } else {
                                                flags[5] = (byte) state[39];
                                                GameCanvas.history = GameCanvas.pushEntry(cursor = GameCanvas.encodePosition(
                                                        GameCanvas.selection[3], GameCanvas.selection[4], state[8]), GameCanvas.history);
                                                loadLevel(10, false);
                                            }
                                        }
                                        break controlSwitch;
                                    case 39:
                                        if ((localKeys & 4) != 0) {
                                            count--;
                                            counters[253] = 1;
                                            // count stays within 0..min(selection[5], 4).
                                            // counters[253] and [254] report whether it can still
                                            // go down or up.
                                            if (count <= 0) {
                                                counters[253] = 0;
                                                count = 0;
                                            }
                                            if (GameCanvas.selection[5] > 0) {
                                                counters[254] = 1;
                                            }
                                            composeText(localState, 0);
                                        } else if ((localKeys & 8) != 0) {
                                            count++;
                                            counters[254] = 1;
                                            if (count >= GameCanvas.selection[5]) {
                                                counters[254] = 0;
                                                count = GameCanvas.selection[5];
                                            } else if (count >= 4) {
                                                counters[254] = 0;
                                                count = 4;
                                            }
                                            if (GameCanvas.selection[5] > 0) {
                                                counters[253] = 1;
                                            }
                                            composeText(localState, 0);
                                        }
                                        break controlSwitch;
                                    case 51:
                                        // the two digits must differ
                                        if ((localKeys & 1) != 0) {
                                            // The do-while always moves at least one step and
                                            // skips the value held by the other digit. With 3 and
                                            // 4, incrementing the first gives 5. Ten values and
                                            // one excluded always leave a stop.
                                            do {
                                                counters[50]--;
                                                if (counters[50] < 0) {
                                                    counters[50] = 9;
                                                }
                                                counters[50] = counters[50] % 10;
                                            } while (counters[50] == counters[51]);
                                        } else if ((localKeys & 2) != 0) {
                                            do {
                                                counters[50]++;
                                                counters[50] = counters[50] % 10;
                                            } while (counters[50] == counters[51]);
                                        }
                                        break controlSwitch;
                                    case 52:
                                        if ((localKeys & 1) != 0) {
                                            do {
                                                counters[51]--;
                                                if (counters[51] < 0) {
                                                    counters[51] = 9;
                                                }
                                                counters[51] = counters[51] % 10;
                                            } while (counters[50] == counters[51]);
                                        } else if ((localKeys & 2) != 0) {
                                            do {
                                                counters[51]++;
                                                counters[51] = counters[51] % 10;
                                            } while (counters[50] == counters[51]);
                                        }
                                        break controlSwitch;
                                    case 55:
                                        if ((localKeys & 3) != 0) {
                                            if (counters[241] == 0) {
                                                GameCanvas.setPaused(true);
                                                GameCanvas.playSound(0);
                                            } else {
                                                GameCanvas.setPaused(false);
                                                GameCanvas.stopSound();
                                            }
                                        }
                                        break controlSwitch;
                                    case 56:
                                        if ((localKeys & 3) != 0) {
                                            if (counters[242] == 0) {
                                                GameCanvas.gameOver = true;
                                                GameCanvas.vibrate2();
                                            } else {
                                                GameCanvas.gameOver = false;
                                            }
                                        }
                                        break controlSwitch;
                                    case 63:
                                    case 64:
                                        break;
                                    case 65:
                                        // On every screen except 60 this advances the selection,
                                        // then continues into the choice cycling below.
                                        if (localState != 60) {
                                            state[34]++;
                                        }
                                        break;
                                    case 66: {
                                        byte old = cursor2;
                                        if ((localKeys & 1) != 0) {
                                            cursor2--;
                                            if (cursor2 < 0) {
                                                cursor2 = GameCanvas.currentLevel;
                                            }
                                            // The level reloads only when the cursor actually
                                            // moved.
                                            if (old != cursor2) {
                                                loadLevel(18, false);
                                            }
                                        } else if ((localKeys & 2) != 0) {
                                            cursor2++;
                                            // cursor2 cycles through 0..currentLevel inclusive.
                                            cursor2 = (byte) ((cursor2 & 0xFF) % (GameCanvas.currentLevel + 1));
                                            if (old != cursor2) {
                                                loadLevel(18, false);
                                            }
                                        }
                                        break controlSwitch;
                                    }
                                    case 72:
                                        if ((localKeys & 1) != 0) {
                                            GameCanvas.itemIndex = 0;
                                            GameCanvas.homeTeam--;
                                            if (GameCanvas.homeTeam < 0) {
                                                GameCanvas.homeTeam = (byte) (GameCanvas.currentHalf - 1);
                                            }
                                            GameCanvas.advanceItem(true);
                                            composeText(localState, 0);
                                        } else if ((localKeys & 2) != 0) {
                                            GameCanvas.itemIndex = 0;
                                            GameCanvas.homeTeam++;
                                            GameCanvas.homeTeam = (byte) (GameCanvas.homeTeam % GameCanvas.currentHalf);
                                            GameCanvas.advanceItem(true);
                                            composeText(localState, 0);
                                        }
                                        break controlSwitch;
                                    case 73:
                                        if ((localKeys & 1) != 0) {
                                            int cnt = (short) GameCanvas.teamData[GameCanvas.homeTeam][16];
                                            GameCanvas.itemIndex--;
                                            if (GameCanvas.itemIndex < 0) {
                                                GameCanvas.itemIndex = (byte) (cnt - 1);
                                            }
                                            GameCanvas.itemIndex = (byte) ((GameCanvas.itemIndex & 0xFF) % cnt);
                                            GameCanvas.advanceItem(false);
                                            composeText(localState, 0);
                                        } else if ((localKeys & 2) != 0) {
                                            int cnt = (short) GameCanvas.teamData[GameCanvas.homeTeam][16];
                                            GameCanvas.itemIndex++;
                                            // Unlike the other decrements, stepping back still
                                            // calls advanceItem with false.
                                            GameCanvas.itemIndex = (byte) (GameCanvas.itemIndex % cnt);
                                            GameCanvas.advanceItem(true);
                                            composeText(localState, 0);
                                        }
                                        break controlSwitch;
                                    case 74:
                                        if ((localKeys & 1) != 0) {
                                            GameCanvas.difficulty = 0;
                                            GameCanvas.currentTeam--;
                                            if (GameCanvas.currentTeam < 0) {
                                                GameCanvas.currentTeam = (byte) (GameCanvas.currentHalf - 1);
                                            }
                                            GameCanvas.advanceTeamItem(true);
                                            composeText(localState, 0);
                                        } else if ((localKeys & 2) != 0) {
                                            GameCanvas.difficulty = 0;
                                            GameCanvas.currentTeam++;
                                            GameCanvas.currentTeam = (byte) (GameCanvas.currentTeam % GameCanvas.currentHalf);
                                            GameCanvas.advanceTeamItem(true);
                                            composeText(localState, 0);
                                        }
                                        break controlSwitch;
                                    case 75:
                                        if ((localKeys & 1) != 0) {
                                            int cnt = (short) GameCanvas.teamData[GameCanvas.currentTeam][16];
                                            GameCanvas.difficulty--;
                                            if (GameCanvas.difficulty < 0) {
                                                GameCanvas.difficulty = (byte) (cnt - 1);
                                            }
                                            GameCanvas.difficulty = (byte) ((GameCanvas.difficulty & 0xFF) % cnt);
                                            GameCanvas.advanceTeamItem(false);
                                            composeText(localState, 0);
                                        } else if ((localKeys & 2) != 0) {
                                            int cnt = (short) GameCanvas.teamData[GameCanvas.currentTeam][16];
                                            GameCanvas.difficulty++;
                                            GameCanvas.difficulty = (byte) (GameCanvas.difficulty % cnt);
                                            GameCanvas.advanceTeamItem(true);
                                            composeText(localState, 0);
                                        }
                                        break controlSwitch;
                                    default:
                                        break controlSwitch;
                                }
                                // codes 63, 64 and 65: cycle through the available choices
                                state[17] = 1;
                                // The three choice slots hold a choice value, or a negative number
                                // for an unused slot. Stepping back from slot 0 lands on the last
                                // non-negative slot. Stepping forward onto slot 3 or an unused
                                // slot returns to 0.
                                if ((localKeys & 1) != 0) {
                                    choiceIndex--;
                                    if (choiceIndex < 0) {
                                        choiceIndex = 2;
                                        while (choices[choiceIndex] < 0) {
                                            choiceIndex--;
                                        }
                                    }
                                    // The consumed key bit is cleared so the selection movement
                                    // below does not also act on it.
                                    localKeys &= 0xFFFFFFFE;
                                }
                                if ((localKeys & 2) != 0) {
                                    choiceIndex++;
                                    if (choiceIndex >= 3 || choices[choiceIndex] < 0) {
                                        choiceIndex = 0;
                                    }
                                    localKeys &= 0xFFFFFFFD;
                                }
                                // counters[241] holds the chosen value. keyName takes column 0 or
                                // 1 of its label for codes 63 and 64, and run action 2 on screen 1
                                // passes keyName to platformRequest.
                                counters[241] = choices[choiceIndex];
                                if (localCtrl == 63) {
                                    keyName = labels[counters[241]][0];
                                } else if (localCtrl == 64) {
                                    keyName = labels[counters[241]][1];
                                } else {
                                    keyName = null;
                                }
                                if (keyName != null) {
                                    // counters[242] records whether a label was found, which
                                    // control code 56 then reads.
                                    counters[242] = 1;
                                } else {
                                    counters[242] = 0;
                                }
                                break;
                            default:
                                break;
                        }
                        keys = localKeys;
                    }

                    // clear used keys
                    keys &= ~usedKeys;

                    // The screen change is applied only after all entries and control codes have
                    // run on the old screen.
                    if (nextScreen >= 0) {
                        loadLevel(nextScreen, false);
                    }

                    // actions for run
                    if (runFlag != 0) {
                        int screen = state[18];
                        int act = runArg;
                        switch (screen) {
                            case 1:
                                switch (act) {
                                    case 1:
                                        GameCanvas.setState(6);
                                        break;
                                    case 2:
                                        try {
                                            Thread.sleep(2L);
                                            Thread.yield();
                                            ((MIDlet) GameCanvas.manager).platformRequest(keyName);
                                            Thread.sleep(2L);
                                            Thread.yield();
                                        } catch (Exception ioe) {
                                            // ignore
                                        }
                                        ((MIDlet) GameCanvas.manager).notifyDestroyed();
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 2:
                                switch (act) {
                                    case 0:
                                        // menuBytes[1] and [2] were set by store actions 7-9. A
                                        // zero byte selects paused, or gameOver, respectively.
                                        if (menuBytes[1] == 0) {
                                            GameCanvas.setPaused(true);
                                            mode = 1;
                                        } else {
                                            GameCanvas.setPaused(false);
                                            mode = 0;
                                        }
                                        if (menuBytes[2] == 0) {
                                            GameCanvas.gameOver = true;
                                        } else {
                                            GameCanvas.gameOver = false;
                                        }
                                        GameCanvas.setPhase(1);
                                        // Settings are saved after the phase change, so the values
                                        // chosen above are what get stored.
                                        saveSettings();
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            default:
                                break;
                        }
                        // A run action ends table handling: the selection movement and list
                        // scrolling are skipped, but the timers after the block still run.
                        break process;
                    }

                    // move the selection by the deltas packed for each direction key
                    int oldSelection = state[34];
                    if (state[35] != 0) {
                        if ((keys & 1) != 0) {
                            // Each direction key reads its own signed 6-bit field from the packed
                            // word: key bit 0 uses bits 12-17, bit 1 uses bits 18-23, bit 2 uses
                            // bits 0-5 and bit 3 uses bits 6-11. Each step is -32..31, so a field
                            // of 0x3F moves the selection by -1. The fields never reach the
                            // control code held in bits 24-31.
                            state[34] += moveDeltas << 14 >> 26;
                        }
                        if ((keys & 2) != 0) {
                            state[34] += moveDeltas << 8 >> 26;
                        }
                        if ((keys & 4) != 0) {
                            state[34] += moveDeltas << 26 >> 26;
                        }
                        if ((keys & 8) != 0) {
                            state[34] += moveDeltas << 20 >> 26;
                        }
                        // If dirty is still false after adjustSelection, the visible window is
                        // brought to the new selection.
                        dirty = false;
                        state[34] = adjustSelection(state[18], state[39], oldSelection, state[34], keys);
                        // keep the selected line inside the visible part of the list
                        if (!dirty && tempInts[7] > 0 && state[34] >= state[26] && state[34] < state[27]) {
                            // tempInts[9] points at a table of 16-bit little-endian line
                            // positions. tempInts[5] is the top line index, tempInts[6] is its
                            // position, tempInts[8] is the visible height, and tempInts[7] is the
                            // highest top index. The check applies only to selections in
                            // [state[26], state[27]).
                            int linePos = data[tempInts[9] + ((state[34] - state[26]) << 1)] & 0xFF
                                    | (data[tempInts[9] + ((state[34] - state[26]) << 1) + 1] & 0xFF) << 8;
                            // Scroll up one line at a time until the selected line is not above
                            // the top.
                            while (linePos < tempInts[6] && tempInts[5] > 0) {
                                tempInts[5]--;
                                tempInts[6] = data[tempInts[9] + (tempInts[5] << 1)] & 0xFF
                                        | (data[tempInts[9] + (tempInts[5] << 1) + 1] & 0xFF) << 8;
                            }
                            // Scroll down until the selected line fits within the visible height,
                            // stopping at the last top index.
                            while (linePos > tempInts[6] + tempInts[8] && tempInts[5] < tempInts[7]) {
                                tempInts[5]++;
                                tempInts[6] = data[tempInts[9] + (tempInts[5] << 1)] & 0xFF
                                        | (data[tempInts[9] + (tempInts[5] << 1) + 1] & 0xFF) << 8;
                            }
                        }
                    }
                }

                // A negative tempInts[7] means there is no line table. state[30] is then a page
                // offset moved by state[31] within a total of state[29]. It never goes below 0,
                // and it advances only while a further page start is still inside the total.
                if (tempInts[7] < 0) {
                    if ((keys & 4) != 0) {
                        state[30] -= state[31];
                        if (state[30] < 0) {
                            state[30] = 0;
                        }
                    }
                    if ((keys & 8) != 0 && state[30] + state[31] < state[29]) {
                        state[30] += state[31];
                    }
                    // counters[253] and [254] show whether a move up or down is still possible;
                    // they are not updated on screen 17.
                    if ((keys & 0xC) != 0 && state[39] != 17) {
                        if (state[31] != 0 && state[30] > 0) {
                            counters[253] = 1;
                        } else {
                            counters[253] = 0;
                        }
                        if (state[31] != 0 && state[30] + state[31] < state[29]) {
                            counters[254] = 1;
                        } else {
                            counters[254] = 0;
                        }
                    }
                }
                scrollList(keys, 1, 0);
                if (tempInts[0] == 0) {
                    counters[251] = 0;
                } else {
                    counters[251] = 1;
                }
                if (tempInts[0] != tempInts[2] && tempInts[2] != -1) {
                    counters[252] = 1;
                } else {
                    counters[252] = 0;
                }
                if (tempInts[0] == 0 && state[35] == 0) {
                    scrollList(keys, 4, 5);
                }
                if (state[39] == 11 || state[39] == 10 || state[39] == 25 || state[39] == 16) {
                    if (tempInts[5] == 0) {
                        counters[253] = 0;
                    } else {
                        counters[253] = 1;
                    }
                    if (tempInts[5] != tempInts[7] && tempInts[7] != -1) {
                        counters[254] = 1;
                    } else {
                        counters[254] = 0;
                    }
                }
            }
        }

        // Any input sets state[17], the same flag set after every visible change in this method.
        if (input != 0) {
            state[17] = 1;
        }
        int hover = state[39];
        // The paused flag is consumed once; screen 26 also starts session 38 at that moment.
        if (GameCanvas.paused) {
            GameCanvas.paused = false;
            if (state[39] == 26) {
                beginSession(38);
            }
        }
        long cur = System.currentTimeMillis();
        GameCanvas.recordCheatKey(GameCanvas.count);
        GameCanvas.recordCheatKey(cur);
        // The count is recorded with the time and then reset on every call.
        GameCanvas.count = 0;
        ByteCodec.tick();

        if (hover == 5) {
            if (cur - flashTime > 1000L) {
                flashTime = cur;
                blinkToggle = (byte) (blinkToggle ^ 1);
                state[17] = 1;
            }
            counters[16] = state[34];
            // counts holds two values per selection index. state[1] and state[2] change, and
            // state[17] is set, only when they differ.
            int v1 = counts[state[34] << 1];
            int v2 = counts[(state[34] << 1) + 1];
            if (state[1] != v1) {
                state[1] = v1;
                state[17] = 1;
            }
            if (state[2] != v2) {
                state[2] = v2;
                state[17] = 1;
            }
            if (hover == 5) {
                // Selection 0 is reported as 14 while GameCanvas.dirty is false.
                if (state[34] == 0 && !GameCanvas.dirty) {
                    counters[18] = 14;
                } else {
                    counters[18] = state[34];
                }
            }
        }

        // flags[18] is a one-shot request. For 10 s after startTime, counters[239] toggles at most
        // once a second; after that it is cleared.
        if (flags[18] == 1) {
            flags[18] = 0;
            if (cur - startTime < 10000L) {
                if (cur - elapsed > 1000L) {
                    elapsed = cur;
                    counters[239] = counters[239] ^ 1;
                    state[17] = 1;
                }
            } else {
                counters[239] = 0;
                state[17] = 1;
            }
        }

        if (state[39] == 26 || state[39] == 35 || state[39] == 27
                || state[39] == 25 || state[39] == 33 || state[39] == 28
                || state[39] == 34) {
            if (GameCanvas.options[11] == 0) {
                if (GameCanvas.options[14] == 0) {
                    scratch[1] = 0;
                } else {
                    scratch[1] = -71;
                }
            }
            // Screen 26 resets the blink to on and sets fixed values chosen by selection[14]. The
            // other screens in this group toggle blinkState every 750 ms.
            if (state[39] == 26) {
                blinkState = 1;
                lastTick = (int) cur;
                counters[6] = GameCanvas.selection[14] == 0 ? 2 : 3;
                counters[7] = GameCanvas.selection[14] == 0 ? 2708765 : 5259296;
                state[17] = 1;
            } else if (cur - lastTick > 750L) {
                lastTick = cur;
                blinkState = (byte) (blinkState ^ 1);
                state[17] = 1;
            }
        }

        if (flags[17] == 1) {
            if (GameCanvas.options[30] == 0) {
                // frameIndex steps through 0..5 every 3 s. With options[2] equal to 2 it goes
                // straight to 0, and with options[30] set it is fixed at 6. state[17] is set only
                // when the frame changes.
                if (cur - elapsed2 > 3000L || GameCanvas.options[2] == 2) {
                    if (GameCanvas.options[2] == 2) {
                        gameTime = 0;
                    } else {
                        gameTime = frameIndex + 1;
                        if (gameTime > 5) {
                            gameTime = 0;
                        }
                    }
                    if (frameIndex == gameTime) {
                        elapsed2 = cur;
                    } else {
                        frameIndex = gameTime;
                        elapsed2 = cur;
                        state[17] = 1;
                    }
                }
            } else {
                frameIndex = 6;
            }
        }

        // colors for screens 31, 33, 30
        if (state[39] == 31 || state[39] == 33 || state[39] == 30) {
            if (tempInts[0] == 0) {
                counters[251] = 1;
            }
            // Whether state[8] equals flags[7] selects 4 with 0xFF0000, or 3 with 0xFFFF00.
            if (state[8] == flags[7]) {
                counters[204] = 4;
                counters[205] = 16711680;
            } else {
                counters[204] = 3;
                counters[205] = 16776960;
            }
        }
    }
}
