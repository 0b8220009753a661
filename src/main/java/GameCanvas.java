import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * Game canvas that owns the game thread. It maps keys to action bits, steps the state and phase
 * machine once per tick, and draws each phase on a fixed 128x149 area.
 */
final class GameCanvas extends Canvas implements Runnable {
    public static FifaManager						manager;
    private static boolean							ready;
    private static Thread							gameThread;
    private static byte[]							dataBuffer;
    public static int								flag;
    private static int								frame;
    private static int								frameLimit;
    private static int								nextPhase;
    private static int								phaseArg;
    private static int								sentinel					= -1;
    public static int								busy;
    private static int								state;
    private static int								phase;
    private static boolean							needsRefresh;
    public static boolean							paused;
    private static int								lastState					= -1;
    private static long								lastTickTime;
    public static int								count;
    private static String[]							soundNames					= { "whistle1" };
    private static boolean							menuOpen					= false;
    private static boolean							inGameMenu					= false;
    private static int[]							keyHistory					= new int[10];
    private static final int						KEY_HISTORY_SIZE			= 10;
    private static int								historyPos					= -1;
    private static int								sequenceCount				= -1;
    private static boolean[]						resultsKnown				= null;
    // Cheat key sequences, each terminated by -1; the list ends with { -1 }
    private static int[][]							cellIndex					= new int[][] {
            { 35, 51, 54, 48, 56, 42, 48, 49, -1 }, { 35, 51, 54, 48, 56, 42, 48, 50, -1 },
            { 35, 51, 54, 48, 56, 42, 48, 51, -1 }, { 35, 51, 54, 48, 56, 42, 48, 52, -1 },
            { 35, 51, 54, 48, 56, 42, 48, 53, -1 }, { 35, 51, 54, 48, 56, 42, 48, 54, -1 },
            { 35, 51, 54, 48, 56, 42, 48, 55, -1 }, { 35, 51, 54, 48, 56, 42, 48, 56, -1 },
            { 35, 51, 54, 48, 56, 42, 48, 57, -1 }, { 35, 51, 54, 48, 56, 42, 49, 48, -1 },
            { 35, 51, 54, 48, 56, 42, 49, 49, -1 }, { 35, 51, 54, 48, 56, 42, 49, 50, -1 },
            { 35, 51, 54, 48, 56, 42, 49, 51, -1 }, { 35, 51, 54, 48, 56, 42, 49, 52, -1 }, { -1 } };
    private static boolean							wapAllowed;
    private static long								startTime;
    public static boolean							gameOver;
    private static boolean							paused2;
    private static int								cursor;
    private static int								currentSound;
    private static Player[]							players;
    public static int[]								counters					= new int[32];
    public static byte[]							byteState					= new byte[24];
    public static short[]							cardIds						= new short[5];
    private static long[]							timers						= new long[4];
    private static byte[][]							frameData;
    private static byte[]							charBuffer;
    public static byte[][]							itemRecords;
    private static byte[][]							cardTable;
    public static byte[]							entryBuffer;
    public static byte[][]							flags;
    public static short[][]							buyUris;
    private static short[]							commandBuffer;
    private static short[][]						entries;
    public static short[]							formation;
    private static boolean							loadingDone;
    public static boolean							flagEnabled;
    public static byte[][]							animFrames;
    public static short[][][]						cells;
    public static byte[]							cellCounts;
    private static short[][][]						cellBits;
    public static byte[]							byteBuffer;
    public static short[][][]						dribbleData;
    private static byte[][]							limits;
    public static short[][]							history;
    public static int								currentMatch;
    public static short[][]							codes;
    public static byte								homeTeam;
    public static byte								itemIndex;
    public static byte								currentTeam;
    public static byte								difficulty;
    public static short[][]							cardQueue;
    private static byte								resetFlag					= 0;
    private static byte								cellX;
    private static byte								awayDefault;
    public static short[]							ballTable;
    private static byte[][]							cardTable2;
    private static byte								cameraMode;
    public static short[][]							playerLists;
    private static short[]							roundTypes;
    public static short								awayTeam;
    public static byte								currentLevel;
    public static short[][]							extraTables;
    public static short[][]							playerPositions;
    private static int[]							scoreSteps					= { 1700, 1000, 300 };
    private static int[]							scoreBonus					= { 400, 200, 100 };
    private static byte[]							ballPhysics;
    private static byte[]							drawBonus;
    private static byte[]							daysPerMonth;
    private static byte[]							shotBonus;
    private static short[]							eventCodes					= { 11559, 11591, 11623, 11655, 11304, 11336, 11368,
            11400, 11432, 11464 };
    private static short[]							menuYs;
    private static short[]							iconPositions;
    private static boolean							bonusPending;
    private static short[]							colorTable					= { 29991, 8583, 12328, 1128, 3240 };
    public static byte								halfTime;
    public static byte								extraTime;
    private static int								frameInfo;
    public static int								halfLength					= 50;
    private static int								clockLimit					= 500;
    private static short[][]						fixtures;
    public static byte[][]							teamData;
    public static byte[]							ballPos;
    public static short[]							commands;
    public static byte								currentHalf;
    public static byte								homeTeamIndex;
    public static byte[]							dataTable;
    private static int[]							eventFlags;
    public static int[]								leagueIds;
    private static byte[]							seasonMarks;
    private static byte[]							dribbleTable;
    public static byte[]							shootTable;
    public static short[]							candidates;
    public static byte[][]							ballPaths;
    public static byte[]							seeds;
    public static byte[]							refereeTable;
    private static short[]							eventData;
    private static short[]							defenderTable;
    private static short[][]						nodes;
    private static byte[]							cornerTable;
    public static byte[][]							freeKickTable;
    private static byte[]							lookup						= { 0, 1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 2,
            2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 3, 3, 3, 3, 3, 5, 6, 6, 6, 7, 7, 8, -1, -1, -1, -1, -1,
            -1, -1, -1, -1 };
    private static byte[]							chemistry;
    public static byte[][]							crowdData;
    public static byte[][]							injuryTable;
    public static short[][]							animTable;
    private static short[]							candidates2;
    private static byte[][]							costA						= new byte[][] {
            { 2, 0, 2, 2, 3, 1, 2, 2, 1, 3 }, { 2, 0, 2, 2, 3, 1, -1, 2, 1, -3 },
            { -4, 5, 2, 3, 0, 0, -2, 1, 4, -3 }, { -2, 3, 2, -2, 1, -2, -2, 3, 1, -3 },
            { -5, 4, 2, 3, 0, -1, 0, 3, -2, 2 }, { 5, 2, 2, 1, 5, 4, 3, -3, 0, 3 }, { 1, 2, 2, 3, 2, 1, 0, 1, -3, 1 },
            { 3, 2, 2, 1, 4, 4, 2, 0, -1, -2 }, { 3, 1, 2, -1, 1, 3, -2, -2, 1, 2 },
            { 3, 1, 2, -1, 1, 3, -2, 2, 1, -3 }, { 3, 1, 2, -1, 1, 3, 0, -2, 1, 1 },
            { 1, 1, 2, -2, 1, 1, -4, 3, -1, 1 } };
    private static byte[][]							costB						= new byte[][] {
            { -5, 5, 2, -5, 0, -3, -3, 3, 3, 2 }, { 1, 0, 4, 0, 2, 2, 0, 1, 1, 2 },
            { 3, 3, 2, -3, 0, 3, 3, -3, -2, 2 }, { 3, 2, 2, 4, 2, 0, -3, 2, 1, 3 },
            { 0, 1, 2, 5, 2, 0, -1, -2, 1, 2 }, { -5, 5, 2, -1, 3, -3, 2, 2, 1, -1 } };
    private static int								bias;
    private static byte[][]							layout;
    private static int[][]							angleTable					= new int[][] {
            { 45, 90, 135, 0 }, { 45, 75, 85, 95, 135 }, { 45, 90, 135, 0 }, { 45, 90, 135, 0 },
            { 45, 90, 135, 0 }, { 45, 90, 135, 0 }, { 45, 90, 135, 0 }, { 45, 90, 135, 0 }, { 45, 90, 125, 140 },
            { 45, 90, 125, 140 }, { 45, 90, 115, 135 }, { 45, 90, 115, 135 } };
    private static byte[][]							adjust						= new byte[][] {
            { -20, -20, -20, -20, -20 }, { 0, 0, 0, 0, 0, 0 }, { 20, 20, 20, 20, 20, 20 },
            { -10, -5, 10, 10, 10, 10 }, { 0, 0, 0, 0, 0, 0 }, { 0, 15, 20, 20, 20, 5 } };
    public static byte[]							buffer;
    public static byte[]							foulTable					= { 26, 5, -1, -1, -1, 19, 19, -1, -1,
            -1, 18, 18, 18, 18, 18, -1, -1, -1, -1, -1, 26, 55, -1, -1, -1 };
    private static short							lastTick;
    private static int								dirA;
    private static int								dirB;
    private static int								index						= 0;
    private static Image							backImage;
    private static int								logoIndex;
    private static int								logoTime;

    static {
        (new String[1])[0] = "music";
    }

    public GameCanvas(FifaManager midlet) {
        setFullScreenMode(true);
        manager = midlet;
        ResourceLoader resourceLoader = new ResourceLoader();
        resourceLoader.init(manager);
        // State 1 sets ready, so paint draws, and makes run() perform the one-time start-up.
        setState(1);
        currentSound = -1;
        cursor = 0;

        paused2 = true;
    }

    public final synchronized void startThread() {
        if (gameThread == null) {
            gameThread = new Thread(this);
            gameThread.start();
        }
    }

    public static synchronized void stopThread() {
        gameThread = null;
    }

    /**
     * Only a running game (state 2) is suspended. needsRefresh is cleared first, so hiding again
     * cancels a pending resume from showNotify.
     */
    public final void hideNotify() {
        needsRefresh = false;
        if (state == 2) {
            setState(3);
            paused = true;
            frame = -4;
            stopSound();
        }
    }

    public final void showNotify() {
        startThread();
        flag = 0;
        count = 0;
        GameEngine.state[17] = 10;
        // The run loop sees needsRefresh and moves state 3 back to state 2.
        if (state == 3) {
            needsRefresh = true;
        }
    }

    public static void recordCheatKey(int key) {
        int scratch1 = 0;
        int scratch2 = 0;
        int scratch3 = 0;
        // Counts the sequences once, up to the { -1 } row, and sizes resultsKnown to match. Adding
        // a row needs no other change as long as the terminator row stays last.
        if (sequenceCount == -1) {
            sequenceCount = 0;
            while (cellIndex[sequenceCount][0] != -1) {
                sequenceCount++;
            }
            resultsKnown = new boolean[sequenceCount];
        }
        if (historyPos == -1) {
            historyPos = 0;
            for (int slot = 0; slot < KEY_HISTORY_SIZE; slot++) {
                keyHistory[slot] = -1;
            }
            for (int pattern = 0; pattern < sequenceCount; pattern++) {
                resultsKnown[pattern] = false;
            }
        }
        // Non-positive key codes are dropped only after the lazy setup, so they never enter the
        // history.
        if (key <= 0) {
            return;
        }
        keyHistory[historyPos] = key;
        for (int pattern = 0; pattern < sequenceCount; pattern++) {
            int length;
            for (length = 0; cellIndex[pattern][length] != -1; length++) {
                // empty
            }
            // Start of the window of `length` keys that ends at the key just stored. Adding
            // KEY_HISTORY_SIZE keeps the operand non-negative before the modulo. For example,
            // historyPos 2 and length 8 give (2 - 8 + 1 + 10) % 10 = 5, so slots 5..9, 0, 1, 2 are
            // compared. A sequence must not be longer than KEY_HISTORY_SIZE.
            int pos = (historyPos - length + 1 + KEY_HISTORY_SIZE) % KEY_HISTORY_SIZE;
            int idx;
            // Stops at the first mismatch or at the terminator. Only reaching the -1 terminator
            // counts as a match.
            for (idx = 0; cellIndex[pattern][idx] != -1 && cellIndex[pattern][idx] == keyHistory[pos]; idx++) {
                if (++pos >= KEY_HISTORY_SIZE) {
                    pos = 0;
                }
            }
            if (cellIndex[pattern][idx] == -1) {
                resultsKnown[pattern] = true;
                // The increment at the end of the method turns this into 0, so the next key is
                // written to slot 0. Old history and the resultsKnown flags are kept, because the
                // reset above runs only when historyPos is -1 on entry. Patterns checked later in
                // this same call compute their window from -1.
                historyPos = -1;
            }
        }
        if (++historyPos >= KEY_HISTORY_SIZE) {
            historyPos = 0;
        }
    }

    public final void keyRepeated(int i) {
    }

    public final void keyReleased(int i) {
        flag = 0;
        count = 0;
    }

    public final void keyPressed(int keyCode) {
        count = keyCode;
        // The table has 256 entries, so keyCode & 0xff is always a valid index. Negative device
        // codes map to high slots, for example -2 gives 254 and -22 gives 234. The table is built
        // in run() during state 1, and key handling relies on that having happened.
        flag = dataBuffer[keyCode & 0xff];
        // Undoes sign extension of the stored byte, so the -128 entry becomes bit 128.
        flag &= 0xff;
        if (GameEngine.state[39] == 52) {
            flag = ByteCodec.transformKey(keyCode, flag);
            GameEngine.state[17] = 1;
        }
        if (keyCode == '0') {
            if (counters[2] == 3) {
                if (GameEngine.state[39] == 5) {
                    GameEngine.menuBytes[6] = (byte) GameEngine.state[34];
                    GameEngine.beginSession(36);
                } else if (GameEngine.state[39] == 36) {
                    GameEngine.endSession();
                    GameEngine.loadLevel(5, false);
                }
            } else if (GameEngine.state[39] == 34 ||
                    GameEngine.state[39] == 33 ||
                    GameEngine.state[39] == 35 ||
                    GameEngine.state[39] == 28) {
                // In screen 35 the toggle is ignored when state[10] is 0.
                if (GameEngine.state[39] == 35) {
                    if (GameEngine.state[10] == 0) {
                        return;
                    }
                }
                // Any positive value becomes 0 and anything else becomes 1.
                if (GameEngine.state[34] > 0) {
                    GameEngine.state[34] = 0;
                } else {
                    GameEngine.state[34] = 1;
                }
                GameEngine.state[17] = 1;
            }
        }
        if (keyCode == '9') {
            // Pages forward by state[7], clamped so that a full page remains. For example, with 23
            // entries, a page of 5 and state[9] at 15, the result is 20, clamped to 18.
            if (GameEngine.state[39] == 24 &&
                    (GameEngine.state[10] > GameEngine.state[7])) {
                GameEngine.state[9] += GameEngine.state[7];
                if (GameEngine.state[9] > (GameEngine.state[10] - GameEngine.state[7])) {
                    GameEngine.state[9] = GameEngine.state[10] - GameEngine.state[7];
                }
                GameEngine.state[8] = GameEngine.state[9];
                GameEngine.state[34] = GameEngine.state[26];
                GameEngine.updateEntries();
                GameEngine.state[17] = 1;
                GameEngine.composeText(GameEngine.state[39], 0);
                return;
            }
        } else if (keyCode == '3') {
            if (GameEngine.state[39] == 24) {
                // Pages back by state[7], never below 0.
                GameEngine.state[9] -= GameEngine.state[7];
                if (GameEngine.state[9] < 0) {
                    GameEngine.state[9] = 0;
                }
                GameEngine.state[8] = GameEngine.state[9];
                GameEngine.updateEntries();
                GameEngine.state[17] = 1;
                GameEngine.state[34] = GameEngine.state[26];
                GameEngine.composeText(GameEngine.state[39], 0);
                return;
            }
        }
    }

    public final void run() {
        // The loop ends once stopThread clears gameThread. startThread only creates a thread when
        // none is running.
        while (gameThread != null) {
            Object marker = null;
            if (state == 1) {
                dataBuffer = new byte[255 + 1];
                for (int idx = 0; idx < 255; idx++) {
                    dataBuffer[idx] = 0;
                }
                // Key code to action bit mapping
                dataBuffer[50] = (byte) 4;
                dataBuffer[56] = (byte) 8;
                dataBuffer[52] = (byte) 1;
                dataBuffer[54] = (byte) 2;
                dataBuffer[53] = (byte) 16;
                dataBuffer[48] = (byte) -128;
                dataBuffer[254] = (byte) 1;
                dataBuffer[251] = (byte) 2;
                dataBuffer[255] = (byte) 4;
                dataBuffer[250] = (byte) 8;
                dataBuffer[236] = (byte) 16;
                dataBuffer[235] = (byte) 64;
                dataBuffer[234] = (byte) 32;
                startTime = (long) -739132197;
                // Advances the generator by the low 8 bits of the clock, which is 0 to 255 steps.
                // The assignment below then replaces that state with the clock value truncated to
                // int.
                for (int steps = (int) System.currentTimeMillis() & 0xff; steps > 0; steps--) {
                    nextRandom();
                }
                startTime = (int) System.currentTimeMillis();
                new GameEngine();
                GameEngine.choices = new byte[3];
                GameEngine.labels = new String[3][2];
                wapAllowed = true;
                String implProp;
                String mode;
                // A missing MG_Impl or any value other than static, wap or wapstatic
                // (case-insensitive) disables the feature.
                if ((implProp = ((MIDlet) manager)
                        .getAppProperty("MG_Impl")) == null) {
                    mode = "off";
                } else if ((mode = implProp.toLowerCase()).equals("static") ||
                        mode.equals("wap") ||
                        mode.equals("wapstatic")) {
                    ((MIDlet) manager)
                            .getAppProperty("MoreGames_WAP_URI");
                    mode.equals("wap");
                    // wapAllowed is set true above and assigned nowhere else in this class, so
                    // "wapstatic" is kept as it is. It then ends in the level-0 branch with its
                    // URIs intact.
                    if (mode.equals("wapstatic") && !wapAllowed) {
                        mode = "static";
                    }
                } else {
                    mode = "off";
                }
                if (mode.equals("off")) {
                    GameEngine.currentLevel = -1;
                } else {
                    String productsProp;
                    if ((productsProp = ((MIDlet) manager)
                            .getAppProperty("MG_PRODUCTS")) == null
                            || (productsProp.trim().equals(""))) {
                        GameEngine.currentLevel = -1;
                    } else {
                        int productCount = 0;
                        String productList = productsProp.trim();
                        int start = 0;
                        int scratch = 0;
                        while (start >= 0) {
                            int commaPos;
                            String productName;
                            // Splits on commas. Empty names, such as those between two commas,
                            // match no resource name and are skipped.
                            if ((commaPos = productList.indexOf(',', start)) > 0) {
                                productName = productList.substring(start, commaPos).toLowerCase();
                            } else {
                                productName = productList.substring(start).toLowerCase();
                            }
                            if (commaPos == -1) {
                                start = -1;
                            } else {
                                start = commaPos + 1;
                            }
                            // Each name is compared with the first three resource names. Matches
                            // are stored in order in choices, which holds three entries, so at
                            // most three names may match. labels is indexed by the resource, not
                            // by the match count.
                            for (int productIdx = 0; productIdx < 3; productIdx++) {
                                if (productName.equals(GameEngine.resourceNames[productIdx])) {
                                    GameEngine.choices[productCount] = (byte) productIdx;
                                    String buyUri;
                                    if ((buyUri = ((MIDlet) manager)
                                            .getAppProperty("MG_BUYURI_" + productName.toUpperCase())) == null
                                            || (buyUri
                                                    .trim().equals(""))) {
                                        GameEngine.labels[productIdx][0] = null;
                                    } else {
                                        GameEngine.labels[productIdx][0] = buyUri.trim();
                                    }
                                    String catUri;
                                    if ((catUri = ((MIDlet) manager)
                                            .getAppProperty("MG_CATURI_" + productName.toUpperCase())) == null
                                            || (catUri
                                                    .trim().equals(""))) {
                                        GameEngine.labels[productIdx][1] = null;
                                    } else {
                                        GameEngine.labels[productIdx][1] = catUri.trim();
                                    }
                                    productCount++;
                                }
                            }
                            for (int fill = productCount; fill < 3; fill++) {
                                GameEngine.choices[fill] = -1;
                            }
                        }
                        // currentStage holds how many listed products were recognised.
                        GameEngine.currentStage = (byte) productCount;
                        if (productCount == 0) {
                            GameEngine.currentLevel = -1;
                        } else if (mode.equals("wap")) {
                            GameEngine.currentLevel = 1;
                        } else {
                            if (mode.equals("static")) {
                                for (int productIdx = 0; productIdx < 3; productIdx++) {
                                    GameEngine.labels[productIdx][0] = null;
                                    GameEngine.labels[productIdx][1] = null;
                                }
                            }
                            GameEngine.currentLevel = 0;
                        }
                    }
                }
                loadSounds(soundNames, 1);
                loadGameData();
                System.gc();
                setPhase(2);
                // Set after setPhase(2) so that it is still 1 when the first loading pass starts.
                sentinel = 1;
                setState(2);
            }
            if (state == 6) {
                manager.exitApp();
                stopThread();
            }
            if (state == 3 && needsRefresh) {
                needsRefresh = false;
                setState(2);
            }
            if (state == 2) {
                lastTickTime = System.currentTimeMillis();
                switch (phase) {
                    case 1:
                        int target = -1;
                        int elapsed = (int) System.currentTimeMillis() - logoTime;
                        int scratch = 0;
                        // logoIndex starts at -1 (see setPhase), so the first tick loads logo0 at
                        // once. After that each logo stays for 2000 ms, and after the third the
                        // loading phase 4 begins.
                        if (elapsed > 2000 || logoIndex < 0) {
                            logoIndex++;
                            backImage = null;
                            System.gc();
                            if (logoIndex >= 3) {
                                target = 4;
                            } else {
                                if (logoIndex == 1) {
                                    ResourceLoader.loadImage("/logo3.png");
                                }
                                backImage = ResourceLoader.loadImage("/logo" + logoIndex + ".png");
                            }
                            logoTime = (int) System.currentTimeMillis();
                        }
                        if (target >= 0) {
                            setPhase(target);
                        }
                        break;
                    case 2:
                    case 4:
                    case 6:
                        // setPhase leaves frame at -2, so there is one idle tick, and on the next
                        // tick frame 0 releases resources and clears busy.
                        if (++frame == 0) {
                            GameEngine.releaseAll();
                            busy = 0;
                        }
                        // While something holds busy, the counter is pushed back to -2, so the
                        // release step runs again once busy is cleared.
                        if (busy != 0) {
                            frame = -2;
                            break;
                        }
                        // Switches two frames after the last loading frame. With frameLimit 4,
                        // frames 4 and 5 idle and the switch happens at frame 6. sentinel is set
                        // back to -1, so only the first loading pass after start-up sees 1.
                        if (frame == frameLimit + 2) {
                            sentinel = -1;
                            setPhase(nextPhase);
                            break;
                        }
                        if (frame >= 0 && frame < frameLimit) {
                            // Only frames 0 to 3 do work, passing steps 0 to 3. With frameLimit
                            // 16, frames 4 to 15 only advance the progress bar.
                            switch (frame >> 2) {
                                case 0:
                                    GameEngine.loadStage(phaseArg, frame & 3, sentinel);
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    // Falls through to the input handling of phases 3 and 5.
                    case 9:
                        GameEngine.state[17] = 1;
                    case 3:
                    case 5:
                        try {
                            GameEngine.handleInput(flag);
                            // Input is cleared after each handled tick, so a press acts on one
                            // tick only.
                            count = 0;
                            flag = 0;
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        break;
                    case 7:
                        setPhase(8);
                        break;
                    default:
                        break;
                }
                repaint();
                serviceRepaints();
                System.currentTimeMillis();
                long sleepTime;
                // Phase 8 aims for about 66 ms per tick, which is roughly 15 ticks a second, by
                // subtracting the time the tick took. Other phases sleep 1 ms.
                if (phase == 8) {
                    sleepTime = 66L - (System.currentTimeMillis() - lastTickTime);
                } else {
                    sleepTime = 1L;
                }
                if (sleepTime < 0L) {
                    sleepTime = 0L;
                }
                if (sleepTime > 0L) {
                    try {
                        Thread.sleep(sleepTime);
                    } catch (Exception ex) {
                        // empty
                    }
                }
            }
        }
    }

    public final void paint(Graphics canvasGraphics) {
        GameEngine.graphics = canvasGraphics;
        if (ready) {
            switch (state) {
                case 2:
                    switch (phase) {
                        case 1: {
                            Graphics graphics = canvasGraphics;
                            if (logoIndex == 2) {
                                graphics.setColor(51, 74, 14);
                                graphics.setClip(0, 0, 128, 149);
                                graphics.fillRect(0, 0, 128, 149);
                                if (backImage != null) {
                                    // Anchor 3 is HCENTER | VCENTER, so the image is centred on
                                    // the 128x149 area.
                                    graphics.drawImage(backImage, 64, 74, 3);
                                }
                            } else {
                                graphics.setGrayScale(255);
                                graphics.setClip(0, 0, 128, 149);
                                graphics.fillRect(0, 0, 128, 149);
                                if (backImage != null) {
                                    graphics.drawImage(backImage, 64, 74, 3);
                                }
                            }
                            break;
                        }
                        case 2:
                        case 4:
                        case 6: {
                            Graphics graphics = canvasGraphics;
                            canvasGraphics.setColor(0);
                            graphics.setClip(0, 0, 128, 149);
                            graphics.fillRect(0, 0, 128, 149);
                            GameEngine.drawProgressBar(graphics, frame, frameLimit);
                            break;
                        }
                        case 3:
                        case 5:
                            try {
                                GameEngine.draw(canvasGraphics);
                            } catch (Exception ex) {
                                // empty
                            }
                            break;
                        case 8:
                            GameEngine.drawTile(0, 0, 255, 4);
                            break;
                        case 9:
                            GameEngine.draw(canvasGraphics);
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    canvasGraphics.setColor(0);
                    canvasGraphics.setClip(0, 0, 128, 149);
                    canvasGraphics.fillRect(0, 0, 128, 149);
                    break;
            }
        }
    }

    public static void setState(int newState) {
        // Every state change drops pending input.
        flag = 0;
        count = 0;
        state = newState;
        switch (newState) {
            case 0:
                break;
            case 1:
                ready = true;
                break;
            default:
                break;
        }
    }

    public static void setPhase(int newPhase) {
        flag = 0;
        count = 0;
        phase = newPhase;
        switch (newPhase) {
            case 1:
                logoIndex = -1;
                backImage = null;
                break;
            case 2:
                frame = -2;
                phaseArg = 2;
                frameLimit = 4;
                nextPhase = 3;
                break;
            case 4:
                frame = -2;
                phaseArg = 1;
                frameLimit = 4;
                nextPhase = 5;
                break;
            case 6:
                frame = -2;
                phaseArg = 3;
                frameLimit = 16;
                nextPhase = 7;
                break;
            case 8:
                // Reloads the remembered level only when resuming from a pause and a level was
                // recorded.
                if (paused && lastState != -1) {
                    GameEngine.loadLevel(lastState, false);
                }
                paused = false;
                break;
            case 9:
                break;
            default:
                break;
        }
    }

    public static void vibrate2() {
        // Vibrates for 500 ms only once gameOver is set. Devices that cannot vibrate throw, and
        // that is ignored.
        if (!gameOver) {
            return;
        }
        try {
            Display.getDisplay(manager).vibrate(500);
        } catch (Exception e) {
            // empty
        }
    }

    public static int nextRandom() {
        // A 64-bit linear congruential step using the common 1103515245 / 12345 constants with no
        // modulus. It returns bits 16 and up truncated to int, so results can be negative.
        return (int) ((startTime = startTime * 1103515245L + 12345L) >> 16);
    }

    public static Image loadSpriteImage(byte[] dest, byte[] src, int len, int index) {
        // The header is little-endian. Bytes 4-5 give the chunk size, bytes 0-1 give the
        // destination offset, and chunks start at byte 8. For example, size 100 and index 2 copy
        // from offset 208. The first len bytes of dest are then decoded as the image.
        int size = (src[4] & 0xff) | ((src[5] & 0xff) << 8);
        System.arraycopy(src, 8 + size * index, dest,
                (src[0] & 0xff) | ((src[1] & 0xff) << 8),
                size);
        return Image.createImage(dest, 0, len);
    }

    public static byte[] toBytes(String text) {
        byte[] bytes = new byte[text.length()];
        for (int i = 0; i < text.length(); i++) {
            // Keeps only the low 8 bits of each char.
            bytes[i] = (byte) text.charAt(i);
        }
        return bytes;
    }

    public static void setPaused(boolean value) {
        paused2 = value;
    }

    public static boolean isPaused() {
        return paused2;
    }

}
