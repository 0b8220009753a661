/*
 * Runs a league-and-cup management game on a fixed 128x149 MIDP canvas. A thread that showNotify
 * starts loops through run: one setup pass (key table, random seed, application properties, sound,
 * data files), then each tick either advances a loading phase through GameEngine.loadStage or
 * passes key bits to GameEngine.handleInput, and then repaints synchronously. Nearly all game
 * state lives in static arrays shared with GameEngine, chiefly teamData (per team row, an 18-byte
 * header and then one 61-byte record per club), the decoded squads and the 296-row entries queue
 * of dated commands. update, dispatched on counters[2], either replays an event path that
 * buildPath grew from the nodes tree during a match, or runs each entry dated today and then
 * advances the packed calendar date; entries in turn queue more entries through addSlot. save
 * writes the career into a 6144-byte buffer and load reads it back block by block, so both need
 * the tables that loadGameData allocates.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

final class GameCanvas extends Canvas implements Runnable {
    /**
     * Set once by the constructor. run reads application properties through it, vibrateIfEnabled
     * hands it to Display.getDisplay, loadSounds opens resources through its class, and state 6
     * calls its quit method.
     */
    public static FifaManager						manager;
    /**
     * Becomes true in setState(1), which the constructor calls. Until then paint draws nothing at
     * all, not even the black fill.
     */
    private static boolean							ready;
    /**
     * run keeps looping while this is non-null, so stopThread ends the loop at its next check
     * rather than interrupting it. startThread creates a thread only while this is null.
     */
    private static Thread							gameThread;
    /**
     * Built during run's setup pass: 256 entries indexed by the low byte of a key code, each
     * holding action bits. It is null before setup, so keyPressed needs setup to have run.
     */
    private static byte[]							keyActions;
    /**
     * Action bits of the last pressed key, masked to 0..255. Cleared on key release, by setState
     * and setPhase, and after each input tick in which GameEngine.handleInput returns without
     * throwing.
     */
    public static int								actionBits;
    /**
     * Tick counter of the loading phases. setPhase sets it to -2, so two ticks pass before frame
     * 0, where GameEngine.releaseAll runs; hideNotify sets -4. paint hands it to drawProgressBar
     * together with frameLimit.
     */
    private static int								frame;
    /**
     * Loading ticks allowed to call GameEngine.loadStage; setPhase chooses 4 or 16.
     */
    private static int								frameLimit;
    /**
     * Phase entered once the loading phase reaches frame frameLimit + 2.
     */
    private static int								nextPhase;
    /**
     * Stage number passed to GameEngine.loadStage during the current loading phase.
     */
    private static int								stageToLoad;
    /**
     * Level argument for loadStage: 1 during the first loading pass after setup, -1 afterwards.
     */
    private static int								startLevel					= -1;
    public static int								busy;
    private static volatile int						state;
    private static int								phase;
    private static volatile boolean					needsRefresh;
    public static boolean							paused;
    private static int								lastState					= -1;
    private static long								lastTickTime;
    public static int								pressedKey;
    private static String[]							soundNames					= { "whistle1" };
    private static boolean							alwaysAcceptBids					= false;
    private static boolean							neverAcceptBids					= false;
    private static int[]							keyHistory					= new int[GameCanvas.KEY_HISTORY_SIZE];
    private static final int						KEY_HISTORY_SIZE			= 10;
    private static int								historyPos					= -1;
    private static int								sequenceCount				= -1;
    private static boolean[]						cheatTriggered				= null;
    // Cheat key sequences, each terminated by -1; the list ends with { -1 }
    private static int[][]							cheatSequences					= new int[][] {
            { 35, 51, 54, 48, 56, 42, 48, 49, -1 }, { 35, 51, 54, 48, 56, 42, 48, 50, -1 },
            { 35, 51, 54, 48, 56, 42, 48, 51, -1 }, { 35, 51, 54, 48, 56, 42, 48, 52, -1 },
            { 35, 51, 54, 48, 56, 42, 48, 53, -1 }, { 35, 51, 54, 48, 56, 42, 48, 54, -1 },
            { 35, 51, 54, 48, 56, 42, 48, 55, -1 }, { 35, 51, 54, 48, 56, 42, 48, 56, -1 },
            { 35, 51, 54, 48, 56, 42, 48, 57, -1 }, { 35, 51, 54, 48, 56, 42, 49, 48, -1 },
            { 35, 51, 54, 48, 56, 42, 49, 49, -1 }, { 35, 51, 54, 48, 56, 42, 49, 50, -1 },
            { 35, 51, 54, 48, 56, 42, 49, 51, -1 }, { 35, 51, 54, 48, 56, 42, 49, 52, -1 }, { -1 } };
    private static boolean							wapAllowed;
    private static long								randomState;
    public static boolean							vibrationOn;
    private static boolean							soundOn;

    // ── Sound ─────────────────────────────────────────────────────────────────
    private static int								soundCount;
    private static int								currentSound;
    private static Player[]							players;
    public static int[]								counters					= new int[32];
    public static byte[]							byteState					= new byte[24];
    public static short[]							cardIds						= new short[5];
    private static long[]							timers						= new long[4];
    private static byte[][]							usedIds;
    private static byte[]							pageData;
    public static byte[][]							ownSquad;
    private static byte[][]							opponentSquad;
    public static byte[]							entryBuffer;
    public static byte[][]							flags;
    public static short[][]							playerStats;
    public static short[]							commandBuffer;
    private static short[][]						entries;
    public static short[]							nextMatch;
    private static boolean							savePending;

    public static boolean							matchPending;
    public static byte[][]							seasonRecords;
    public static short[][][]						roundMatches;
    public static byte[]							matchesPerRound;
    private static short[][][]						roundSchedule;
    public static byte[]							roundCounts;
    public static short[][][]						leagueTables;
    private static byte[][]							limits;
    public static short[][]							history;
    public static int								nextResultSlot;
    public static short[][]							messages;
    public static byte								homeTeam;
    public static byte								homeSlot;
    public static byte								guestTeam;
    public static byte								guestSlot;
    public static short[][]							ownFixtures;
    private static byte								kickCount					= 0;
    private static byte								homeKicker;
    private static byte								awayKicker;
    public static short[]							subbedOff;
    private static byte[][]							swapLog;
    private static byte								swapCount;
    public static short[][]							cupTies;
    private static short[]							cupRoundDates;
    public static short								ownCupRound;
    public static byte								cupRound;
    public static short[][]							ownCupTies;
    public static short[][]							friendlies;
    private static int[]							eventIntervals					= { 1700, 1000, 300 };
    private static int[]							minuteIntervals					= { 400, 200, 100 };
    private static byte[]							startFunds;
    private static byte[]							seasonFunds;
    private static byte[]							daysPerMonth;
    private static byte[]							ordinalSuffixes;
    private static short[]							eventCodes					= { 11559, 11591, 11623, 11655, 11304, 11336, 11368,
            11400, 11432, 11464 };
    private static short[]							friendlyDates;
    private static short[]							matchdayDates;
    private static boolean							bonusPending;
    private static short[]							cupDates					= { 29991, 8583, 12328, 1128, 3240 };
    public static byte								homeTactic;
    public static byte								awayTactic;
    private static int								frameInfo;
    public static int								placeholderCount					= 50;
    private static int								clockLimit					= 500;
    private static short[][]						sparePlayers;


	public static byte[][]							teamData;
    public static byte[]							matchStats;
    public static short[]							matchEvents;
    public static byte								teamRowCount;
    public static byte								builtInRow;
    public static byte[]							countryNames;
    private static int[]							eventFlags;
    public static int[]								kitColors;
    private static byte[]							stageMinutes;
    private static byte[]							stageStartMinutes;
    public static byte[]							searchFilter;
    public static short[]							candidates;
    public static byte[][]							resultRows;
    public static byte[]							instructions;
    public static byte[]							commentaryData;
    private static short[]							eventData;
    private static short[]							eventPath;
    private static short[][]						nodes;
    private static byte[]							eventTicks;
    public static byte[][]							placeholderWords;
    private static byte[]							lookup						= { 0, 1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 2,
            2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 3, 3, 3, 3, 3, 5, 6, 6, 6, 7, 7, 8, -1, -1, -1, -1, -1,
            -1, -1, -1, -1 };
    private static byte[]							positionLines;
    public static byte[][]							crowdData;
    public static byte[][]							layoutPoints;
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
    private static int[][]							rowYs					= new int[][] {
            { 45, 90, 135, 0 }, { 45, 75, 85, 95, 135 }, { 45, 90, 135, 0 }, { 45, 90, 135, 0 },
            { 45, 90, 135, 0 }, { 45, 90, 135, 0 }, { 45, 90, 135, 0 }, { 45, 90, 135, 0 }, { 45, 90, 125, 140 },
            { 45, 90, 125, 140 }, { 45, 90, 115, 135 }, { 45, 90, 115, 135 } };
    private static byte[][]							adjust						= new byte[][] {
            { -20, -20, -20, -20, -20 }, { 0, 0, 0, 0, 0, 0 }, { 20, 20, 20, 20, 20, 20 },
            { -10, -5, 10, 10, 10, 10 }, { 0, 0, 0, 0, 0, 0 }, { 0, 15, 20, 20, 20, 5 } };
    public static byte[]							saveBuffer;
    public static byte[]							stageEndLevels					= { 26, 5, -1, -1, -1, 19, 19, -1, -1,
            -1, 18, 18, 18, 18, 18, -1, -1, -1, -1, -1, 26, 55, -1, -1, -1 };
    private static short							lastTick;
    private static int								dirA;
    private static int								dirB;
    private static int								index						= 0;
    private static Image							backImage;
    private static int								logoIndex;
    private static int								logoTime;

    public GameCanvas(FifaManager midlet) {
        setFullScreenMode(true);
        manager = midlet;
        ResourceLoader resourceLoader = new ResourceLoader();
        resourceLoader.init(manager);
        setState(1);
        currentSound = -1;
        soundCount = 0;

        soundOn = true;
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
        actionBits = 0;
        pressedKey = 0;
        GameEngine.state[17] = 10;
        if (state == 3) {
            needsRefresh = true;
        }
    }

    public static void recordCheatKey(int key) {
        // Counts the sequences once, up to the { -1 } row, and sizes cheatTriggered to match. Adding
        // a row needs no other change as long as the terminator row stays last.
        if (sequenceCount == -1) {
            sequenceCount = 0;
            while (cheatSequences[sequenceCount][0] != -1) {
                sequenceCount++;
            }
            cheatTriggered = new boolean[sequenceCount];
        }
        if (historyPos == -1) {
            historyPos = 0;
            for (int slot = 0; slot < KEY_HISTORY_SIZE; slot++) {
                keyHistory[slot] = -1;
            }
            for (int pattern = 0; pattern < sequenceCount; pattern++) {
                cheatTriggered[pattern] = false;
            }
        }
        if (key <= 0) {
            return;
        }
        keyHistory[historyPos] = key;
        for (int pattern = 0; pattern < sequenceCount; pattern++) {
            int length;
            for (length = 0; cheatSequences[pattern][length] != -1; length++) {
                // empty
            }
            int pos = (historyPos - length + 1 + KEY_HISTORY_SIZE) % KEY_HISTORY_SIZE;
            int idx;
            for (idx = 0; cheatSequences[pattern][idx] != -1 && cheatSequences[pattern][idx] == keyHistory[pos]; idx++) {
                if (++pos >= KEY_HISTORY_SIZE) {
                    pos = 0;
                }
            }
            if (cheatSequences[pattern][idx] == -1) {
                cheatTriggered[pattern] = true;
                // The increment at the end of the method turns this into 0, so the next key is
                // written to slot 0. Old history and the cheatTriggered flags are kept, because the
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
        actionBits = 0;
        pressedKey = 0;
    }

    public final void keyPressed(int keyCode) {
        pressedKey = keyCode;
        actionBits = keyActions[keyCode & 0xff];
        actionBits &= 0xff;
        if (GameEngine.state[39] == 52) {
            actionBits = ByteCodec.transformKey(keyCode, actionBits);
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
                if (GameEngine.state[39] == 35) {
                    if (GameEngine.state[10] == 0) {
                        return;
                    }
                }
                if (GameEngine.state[34] > 0) {
                    GameEngine.state[34] = 0;
                } else {
                    GameEngine.state[34] = 1;
                }
                GameEngine.state[17] = 1;
            }
        }
        if (keyCode == '9') {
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
        while (gameThread != null) {
            if (state == 1) {
                keyActions = new byte[255 + 1];
                for (int idx = 0; idx < 255; idx++) {
                    keyActions[idx] = 0;
                }
                // Key code to action bit mapping
                keyActions[50] = 4;
                keyActions[56] = 8;
                keyActions[52] = 1;
                keyActions[54] = 2;
                keyActions[53] = 16;
                keyActions[48] = -128;
                keyActions[254] = 1;
                keyActions[251] = 2;
                keyActions[255] = 4;
                keyActions[250] = 8;
                keyActions[236] = 16;
                keyActions[235] = 64;
                keyActions[234] = 32;
                randomState = -739132197;
                for (int steps = (int) System.currentTimeMillis() & 0xff; steps > 0; steps--) {
                    nextRandom();
                }
                randomState = (int) System.currentTimeMillis();
                new GameEngine();
                GameEngine.productChoices = new byte[3];
                GameEngine.productUris = new String[3][2];
                wapAllowed = true;
                String implProp;
                String mode;
                if ((implProp = manager.getAppProperty("MG_Impl")) == null) {
                    mode = "off";
                } else if ((mode = implProp.toLowerCase()).equals("static") ||
                        mode.equals("wap") ||
                        mode.equals("wapstatic")) {
                    manager.getAppProperty("MoreGames_WAP_URI");
                    if (mode.equals("wapstatic") && !wapAllowed) {
                        mode = "static";
                    }
                } else {
                    mode = "off";
                }
                if (mode.equals("off")) {
                    GameEngine.moreGamesMode = -1;
                } else {
                    String productsProp;
                    if ((productsProp = manager.getAppProperty("MG_PRODUCTS")) == null
                            || (productsProp.trim().equals(""))) {
                        GameEngine.moreGamesMode = -1;
                    } else {
                        int productCount = 0;
                        String productList = productsProp.trim();
                        int start = 0;
                        while (start >= 0) {
                            int commaPos;
                            String productName;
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
                            // Each name is compared with the three product names. Matches are
                            // stored in order in productChoices, which holds three entries, so at
                            // most three names may match. productUris is indexed by the product,
                            // not by the match count.
                            for (int productIdx = 0; productIdx < 3; productIdx++) {
                                if (productName.equals(GameEngine.productNames[productIdx])) {
                                    GameEngine.productChoices[productCount] = (byte) productIdx;
                                    String buyUri;
                                    if ((buyUri = manager
                                            .getAppProperty("MG_BUYURI_" + productName.toUpperCase())) == null
                                            || (buyUri
                                                    .trim().equals(""))) {
                                        GameEngine.productUris[productIdx][0] = null;
                                    } else {
                                        GameEngine.productUris[productIdx][0] = buyUri.trim();
                                    }
                                    String catUri;
                                    if ((catUri = manager
                                            .getAppProperty("MG_CATURI_" + productName.toUpperCase())) == null
                                            || (catUri
                                                    .trim().equals(""))) {
                                        GameEngine.productUris[productIdx][1] = null;
                                    } else {
                                        GameEngine.productUris[productIdx][1] = catUri.trim();
                                    }
                                    productCount++;
                                }
                            }
                            for (int fill = productCount; fill < 3; fill++) {
                                GameEngine.productChoices[fill] = -1;
                            }
                        }
                        // moreGamesCount holds how many listed products were recognised.
                        GameEngine.moreGamesCount = (byte) productCount;
                        if (productCount == 0) {
                            GameEngine.moreGamesMode = -1;
                        } else if (mode.equals("wap")) {
                            GameEngine.moreGamesMode = 1;
                        } else {
                            if (mode.equals("static")) {
                                for (int productIdx = 0; productIdx < 3; productIdx++) {
                                    GameEngine.productUris[productIdx][0] = null;
                                    GameEngine.productUris[productIdx][1] = null;
                                }
                            }
                            GameEngine.moreGamesMode = 0;
                        }
                    }
                }
                loadSounds(soundNames, 1);
                loadGameData();
                System.gc();
                setPhase(2);
                startLevel = 1;
                setState(2);
            }
            if (state == 6) {
                manager.quit();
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
                        if (++frame == 0) {
                            GameEngine.releaseAll();
                            busy = 0;
                        }
                        if (busy != 0) {
                            frame = -2;
                            break;
                        }
                        // Switches two frames after the last loading frame. With frameLimit 4,
                        // frames 4 and 5 idle and the switch happens at frame 6. startLevel is set
                        // back to -1, so only the first loading pass after start-up sees 1.
                        if (frame == frameLimit + 2) {
                            startLevel = -1;
                            setPhase(nextPhase);
                            break;
                        }
                        if (frame >= 0 && frame < frameLimit) {
                            switch (frame >> 2) {
                                case 0:
                                    GameEngine.loadStage(stageToLoad, frame & 3, startLevel);
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    case 9:
                        GameEngine.state[17] = 1;
                    case 3:
                    case 5:
                        try {
                            GameEngine.handleInput(actionBits);
                            pressedKey = 0;
                            actionBits = 0;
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
                long sleepTime;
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
                            if (logoIndex == 2) {
                                canvasGraphics.setColor(51, 74, 14);
                                canvasGraphics.setClip(0, 0, 128, 149);
                                canvasGraphics.fillRect(0, 0, 128, 149);
                                if (backImage != null) {
                                    canvasGraphics.drawImage(backImage, 64, 74, 3);
                                }
                            } else {
                                canvasGraphics.setGrayScale(255);
                                canvasGraphics.setClip(0, 0, 128, 149);
                                canvasGraphics.fillRect(0, 0, 128, 149);
                                if (backImage != null) {
                                    canvasGraphics.drawImage(backImage, 64, 74, 3);
                                }
                            }
                            break;
                        }
                        case 2:
                        case 4:
                        case 6: {
                            canvasGraphics.setColor(0);
                            canvasGraphics.setClip(0, 0, 128, 149);
                            canvasGraphics.fillRect(0, 0, 128, 149);
                            GameEngine.drawProgressBar(canvasGraphics, frame, frameLimit);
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
                            GameEngine.drawSoftKeys(0, 0, 255, 4);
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
        actionBits = 0;
        pressedKey = 0;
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
        actionBits = 0;
        pressedKey = 0;
        phase = newPhase;
        switch (newPhase) {
            case 1:
                logoIndex = -1;
                backImage = null;
                break;
            case 2:
                frame = -2;
                stageToLoad = 2;
                frameLimit = 4;
                nextPhase = 3;
                break;
            case 4:
                frame = -2;
                stageToLoad = 1;
                frameLimit = 4;
                nextPhase = 5;
                break;
            case 6:
                frame = -2;
                stageToLoad = 3;
                frameLimit = 16;
                nextPhase = 7;
                break;
            case 8:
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

    public static void vibrateIfEnabled() {
        // Vibrates for 500 ms only once vibrationOn is set. Devices that cannot vibrate throw, and
        // that is ignored.
        if (!vibrationOn) {
            return;
        }
        try {
            Display.getDisplay(manager).vibrate(500);
        } catch (Exception e) {
            // empty
        }
    }

    public static int nextRandom() {
        return (int) ((randomState = randomState * 1103515245L + 12345L) >> 16);
    }

    public static Image loadSpriteImage(byte[] dest, byte[] src, int len, int index) {
        int size = (src[4] & 0xff) | ((src[5] & 0xff) << 8);
        System.arraycopy(src, 8 + size * index, dest,
                (src[0] & 0xff) | ((src[1] & 0xff) << 8),
                size);
        return Image.createImage(dest, 0, len);
    }

    public static byte[] toBytes(String text) {
        byte[] bytes = new byte[text.length()];
        for (int i = 0; i < text.length(); i++) {
            bytes[i] = (byte) text.charAt(i);
        }
        return bytes;
    }

    public static void setSoundOn(boolean value) {
        soundOn = value;
    }

    public static boolean isSoundOn() {
        return soundOn;
    }




    
    // ── loadSounds() ──────────────────────────────────────────────────────────
    private static void loadSounds(String[] names, int count) {
        try {
            int i;
            players = new Player[1];
            for (i = 0; i < 1; i++) {
                players[0] = Manager.createPlayer(
                    manager.getClass().getResourceAsStream("/" + names[0] + ".wav"),
                    "audio/x-wav");
            }
            // soundCount is set only after the player is created. If creation fails it stays 0, and
            // playSound and closeSounds do nothing.
            soundCount = 1;
        } catch (Exception e) {}
    }

    // ── playSound() ───────────────────────────────────────────────────────────
    public static void playSound(int idx) {
        if (idx < 0) return;
        if (idx >= soundCount) return;
        // Sound plays only while soundOn is set.
        if (!soundOn) return;
        if (players[idx] == null) return;
        try {
            if (currentSound < 0 ||
                players[currentSound].getState() != Player.STARTED) {
                if (currentSound >= 0) players[currentSound].deallocate();
                players[idx].prefetch();
                players[idx].setLoopCount(1);
                players[idx].start();
                currentSound = idx;
            }
        } catch (Exception e) {}
    }

    // ── stopSound() ───────────────────────────────────────────────────────────
    public static void stopSound() {
        try {
            if (currentSound >= 0) {
                players[currentSound].stop();
                players[currentSound].deallocate();
            }
            currentSound = -1;
        } catch (Exception e) {}
    }

    // ── closeSounds() ─────────────────────────────────────────────────────────
    public static void closeSounds() {
        try {
            int i = 0;
            while (i < soundCount) { players[i].stop(); players[i].close(); i++; }
        } catch (Exception e) {}
    }

    // Loads league, tree and misc data from the jar resources and allocates the game tables.
    private static void loadGameData() {
        int pos = 0;
        int packed;
        counters[1] = -1;
        byte[] coachData = loadPageData(0);
        cardIds[2] = (short)(((coachData[0] & 0xFF) << 8)  | (coachData[1] & 0xFF));
        counters[0] = ((coachData[2] & 0xFF) << 8) | (coachData[3] & 0xFF);
        entryBuffer = new byte[31];
        ownSquad = new byte[20][31];
        for (int a = 0; a < 20; a++)
            for (int b = 0; b < 31; b++) ownSquad[a][b] = 0;
        opponentSquad = new byte[20][31];
        flags = new byte[cardIds[2]][1];
        resultRows = new byte[9][20];
        candidates = new short[cardIds[2]];
        System.gc();

        loadTeamData("/leagueandteamdata.bin");

        pos = 0;
        byte[] tdata = ResourceLoader.readResource("/treedata.fmx");
        counters[27] = ((tdata[3]&0xFF)<<24)|((tdata[2]&0xFF)<<16)|((tdata[1]&0xFF)<<8)|(tdata[0]&0xFF); pos += 4;
        counters[28] = ((tdata[7]&0xFF)<<24)|((tdata[6]&0xFF)<<16)|((tdata[5]&0xFF)<<8)|(tdata[4]&0xFF); pos += 4;
        nodes = new short[counters[27]][12];
        for (int i = 0; i < counters[27]; i++) {
            packed = ((tdata[pos+3]&0xFF)<<24)|((tdata[pos+2]&0xFF)<<16)|((tdata[pos+1]&0xFF)<<8)|(tdata[pos]&0xFF); pos += 4;
            if ((packed & 0x80000000) != 0) {
                nodes[i][0] = 1;
                nodes[i][2] = (short)(packed & 0x3FF);
                nodes[i][1] = (short)((packed >> 10) & 0x3FF);
                nodes[i][3] = (short)((packed >> 20) & 0x3F);
                packed = ((tdata[pos+3]&0xFF)<<24)|((tdata[pos+2]&0xFF)<<16)|((tdata[pos+1]&0xFF)<<8)|(tdata[pos]&0xFF); pos += 4;
                nodes[i][4] = (short)(packed);
                nodes[i][5] = (short)(packed >> 16);
            } else {
                nodes[i][0] = 0;
                nodes[i][4] = (short)(packed & 0x3F);
                nodes[i][9] = (short)((packed >> 6) & 0x7F);
                nodes[i][7] = (short)((packed >> 13) & 0x1F);
                nodes[i][10] = (short)((packed >> 18) & 0x3F);
                nodes[i][11] = (short)((packed >> 24) & 0x3F);
                packed = ((tdata[pos+3]&0xFF)<<24)|((tdata[pos+2]&0xFF)<<16)|((tdata[pos+1]&0xFF)<<8)|(tdata[pos]&0xFF); pos += 4;
                nodes[i][2] = (short)(packed & 0x3FF);
                nodes[i][1] = (short)((packed >> 10) & 0x3FF);
                nodes[i][5] = (short)((packed >> 20) & 0xFFF);
                packed = ((tdata[pos+1]&0xFF)<<8)|(tdata[pos]&0xFF); pos += 2;
                nodes[i][8] = (short)(packed & 0x1F);
                nodes[i][6] = (short)((packed >> 5) & 0x1F);
                nodes[i][3] = (short)((packed >> 10) & 0x3);
                if (nodes[i][5] == 1023) nodes[i][5] = -1;
                if (nodes[i][10] == 63)   nodes[i][10] = -1;
                if (nodes[i][11] == 63)   nodes[i][11] = -1;
            }
            if (nodes[i][2] == 1023) nodes[i][2] = -1;
            if (nodes[i][1] == 1023) nodes[i][1] = -1;
        }
        System.gc();

        pos = 0;
        byte[] mdata = ResourceLoader.readResource("/misc.bin");

        friendlyDates = new short[3];
        for (int i = 0; i < 3; i++) { friendlyDates[i] = (short)(((mdata[pos++]&0xFF)<<8)|(mdata[pos++]&0xFF)); }

        matchdayDates = new short[46];
        for (int i = 0; i < 46; i++) { matchdayDates[i] = (short)(((mdata[pos++]&0xFF)<<8)|(mdata[pos++]&0xFF)); }

        pos = copyBytes(startFunds  = new byte[3],   mdata, pos, 3);
        pos = copyBytes(seasonFunds   = new byte[3],   mdata, pos, 3);
        pos = copyBytes(daysPerMonth = new byte[12],  mdata, pos, 12);
        pos = copyBytes(ordinalSuffixes   = new byte[10],  mdata, pos, 10);

        kitColors = new int[13];
        for (int i = 0; i < 13; i++) {
            kitColors[i] = ((mdata[pos++]&0xFF)<<24)|((mdata[pos++]&0xFF)<<16)|((mdata[pos++]&0xFF)<<8)|(mdata[pos++]&0xFF);
        }

        pos = copyBytes(stageMinutes  = new byte[5],   mdata, pos, 5);
        pos = copyBytes(stageStartMinutes = new byte[5],   mdata, pos, 5);
        pos = copyBytes(eventTicks  = new byte[54],  mdata, pos, 54);
        pos = copyBytes(positionLines       = new byte[11],  mdata, pos, 11);

        crowdData = new byte[12][20];
        for (int i = 0; i < 12; i++)
            for (int j = 0; j < 20; j++) {
                if (j < 11) crowdData[i][j] = mdata[pos++];
                else        crowdData[i][j] = 10;
            }

        layout = new byte[12][6];
        for (int i = 0; i < 12; i++) pos = copyBytes(layout[i], mdata, pos, 6);

        placeholderWords = new byte[50][];
        for (int i = 0; i < 50; i++) {
            byte len = mdata[pos++];
            placeholderWords[i] = new byte[len];
            pos = copyBytes(placeholderWords[i], mdata, pos, len);
        }

        eventFlags = new int[36];
        for (int i = 0; i < 18; i++) {
            packed = ((mdata[pos++]&0xFF)<<24)|((mdata[pos++]&0xFF)<<16)|((mdata[pos++]&0xFF)<<8)|(mdata[pos++]&0xFF);
            eventFlags[i<<1]     = packed & 0x7FFFFFFF;
            eventFlags[(i<<1)+1] = (packed >> 31) & 1;
        }
        System.gc();

        layoutPoints          = new byte[11][2];
        animTable            = new short[3][2];
        subbedOff        = new short[5];

        candidates2 = new short[100];
        cardIds[4] = 0x54E7;
        eventPath = new short[560];
        matchEvents   = new short[125];
        usedIds           = new byte[2][50];
        counters[23] = 0;
        pressedKey = 0;
        ownCupRound = -1;
        cupRound = -1;
        instructions      = new byte[2];
        matchStats   = new byte[20];
        entries     = new short[296][12];
        commandBuffer = new short[12];
        history   = new short[5][5];
        messages     = new short[20][12];
        nextMatch    = new short[12];
        playerStats     = new short[20][5];
        saveBuffer   = new byte[6 * 1024];
        counters[31] = 0;
        byteState[23] = 0;
        for (int i = 0; i < 20; i++) playerStats[i][0] = (short)i;
        seasonRecords      = new byte[5][3];

        // byteState[16] and teamData must be filled before this point. For n = teamData[i][16],
        // roundCounts gets 2n-2 and matchesPerRound gets n>>1; for example, n=20 gives 38 and 10. 2n-2
        // stays a positive byte only for n up to 64.
        roundCounts  = new byte[byteState[16]];
        roundSchedule     = new short[byteState[16]][][];
        for (int i = 0; i < byteState[16]; i++) {
            roundCounts[i] = (byte)((teamData[i][16]<<1)-2);
            roundSchedule[i]    = new short[roundCounts[i]][2];
        }
        leagueTables = new short[byteState[16]][][];
        for (int i = 0; i < byteState[16]; i++)
            leagueTables[i] = new short[teamData[i][16]][6];

        matchesPerRound = new byte[byteState[16]];
        roundMatches      = new short[byteState[16]][][];
        for (int i = 0; i < byteState[16]; i++) {
            matchesPerRound[i] = (byte)(teamData[i][16] >> 1);
            roundMatches[i]       = new short[matchesPerRound[i]][9];
        }

        friendlies = new short[3][9];
        swapLog        = new byte[75][4];
        for (int i = 0; i < 75; i++)
            for (int j = 0; j < 4; j++) swapLog[i][j] = -1;
        swapCount = 0;
        cupTies = new short[31][];
        ownCupTies  = new short[5][];
        cupRoundDates = new short[5];
        ownFixtures = new short[46][9];

        resetState();
    }

    // ── resetState() ──────────────────────────────────────────────────────────
    public static void resetState() {
        int i;
        savePending = false;
        byteState[5] = 0; byteState[19] = 0;
        for (i = 0; i < cardIds[2]; i++) flags[i][0] = 0;
        for (i = 0; i < 5; i++)
            for (int j = 0; j < 5; j++) history[i][j] = -1;
        nextResultSlot = 0;
        for (i = 0; i < 20; i++)
            for (int j = 0; j < 12; j++) messages[i][j] = -1;
        byteState[0] = 0; instructions[0] = 0; instructions[1] = 1;
        bonusPending = false; timers[2] = System.currentTimeMillis();
        // 0x54E7 is the same base value that startCareer passes to buildSeason as its date.
        cardIds[4] = 0x54E7; cardIds[0] = 0x50C8;
        matchPending = false;
        cardIds[4] = addDays(cardIds[4], 1);
        changeState2(3);
        for (i = 0; i < 5; i++) for (int j = 0; j < 3; j++) seasonRecords[i][j] = -1;
        for (i = 0; i < 75; i++) for (int j = 0; j < 4; j++) swapLog[i][j] = -1;
        swapCount = 0;
        for (i = 0; i < 296; i++) for (int j = 0; j < 12; j++) entries[i][j] = 0;
        System.gc();
    }

    // ── initSeason() ──────────────────────────────────────────────────────────
    public static void initSeason() {
        int i;
        for (i = 0; i < 20; i++) {
            playerStats[i][0] = (short)i; playerStats[i][1] = 600;
            playerStats[i][3] = 1000; ownSquad[i][27] = (byte)(playerStats[i][3]/10);
            ownSquad[i][28] = (byte)(playerStats[i][1]/100);
            ownSquad[i][29] = 0; ownSquad[i][30] = 0;
        }
        for (i = 0; i < cardIds[2]; i++) flags[i][0] = 0;
        byteState[19] = 0; changeState2(3); byteState[7] = 5;
    }

    // ── startCareer() ─────────────────────────────────────────────────────────
    public static void startCareer() {
        byteState[1] = byteState[3]; byteState[2] = byteState[4];
        fillSlots(ownSquad, teamData, byteState[1], byteState[2]);
        for (int i = 0; i < 20; i++) {
            playerStats[i][0] = (short)i; playerStats[i][1] = 600;
            playerStats[i][3] = 1000; ownSquad[i][27] = (byte)(playerStats[i][3]/10);
            ownSquad[i][28] = (byte)(playerStats[i][1]/100);
        }
        for (int i = 0; i < cardIds[2]; i++) flags[i][0] = 0;
        queueMessage(8, 0, 24, 0, cardIds[4], (short)0,(short)0,(short)0,(short)0);
        // The firstSeason argument is always true on this path.
        buildSeason((short)0x54E7, true);
        // This is set only after buildSeason has queued all of its commands.
        savePending = true;
    }

    // ── buildSeason() ─────────────────────────────────────────────────────────
    private static void buildSeason(short date, boolean firstSeason) {
        int i, j, k, ri, found, halfSize;
        byte    strength;
        short rnd, date2;
        short idx, oppLeague, leagueIdx;
        short pidx, friendlyDate;
        short[] friendly;
        short[][] matchdays;
        int offset;

        offset   = 18 + byteState[2] * 61;
        strength = teamData[byteState[1]][offset + 12];
        for (i = 0; i < byteState[16]; i++)
            for (j = 0; j < teamData[i][16]; j++) {
                leagueTables[i][j][2] = 0; leagueTables[i][j][0] = (short)j;
                leagueTables[i][j][1] = 0; leagueTables[i][j][4] = 0;
                leagueTables[i][j][3] = 0; leagueTables[i][j][5] = 0;
            }
        byteState[3] = byteState[1];
        // fill the three friendlies entries, each with a team and a random player index
        for (i = 0; i < 3; i++) {
            // This repacks the three 5-bit fields of friendlyDates[i] and adds byteState[5] to the low
            // field only. That sum is not masked, so it can carry into bit 5. For example, fields
            // 3,2,3 with byteState[5]=1 give 3072+64+4 = 3140.
            friendlyDate = (short)(((byte)((friendlyDates[i] >> 10) & 0x1f) << 10)
                        + ((byte)((friendlyDates[i] >>  5) & 0x1f) << 5)
                        +  (byte)((friendlyDates[i] & 0x1f) + byteState[5]));
            // retry while the team is the player's own and there is more than one team
            while (true) {
                if (i == 0) {
                    oppLeague = builtInRow;
                } else {
                    // The & 0xffff keeps the operand non-negative, so the index lands in
                    // 0..teamRowCount-1. teamRowCount must be above zero.
                    oppLeague = (short)((nextRandom() & 0xffff) % teamRowCount);
                }
                pidx = (short)((nextRandom() & 0xffff) % teamData[oppLeague][16]);
                if (oppLeague == byteState[1] && teamRowCount > 1) continue;
                break;
            }
            friendly = friendlies[i];
            friendly[0] = byteState[2]; friendly[1] = pidx;
            friendly[2] = friendlyDate; friendly[3] = -1; friendly[4] = -1;
            rnd = (short)((nextRandom() & 0xffff) % 20);
            friendly[5] = (short)(((teamData[byteState[1]][18 + byteState[2] * 61 + 9] * (rnd + 80)) << 16) / 100 >> 16);
            friendly[6] = byteState[1]; friendly[7] = oppLeague;
            friendly[8] = 0;
            queueMatch(friendly, 0);
        }
        // shuffle and date each league's matchdays (roundSchedule) and queue a type-6 entry for each
        for (i = 0; i < byteState[16]; i++) {
            leagueIdx = (short)i;
            halfSize = roundCounts[leagueIdx] >> 1;
            matchdays = roundSchedule[leagueIdx];
            for (j = 0; j < roundCounts[leagueIdx]; j++) matchdays[j][0] = -1;
            for (j = 0; j < roundCounts[leagueIdx]; j++) {
                while (true) {
                    k   = (nextRandom() & 0xff) % roundCounts[leagueIdx];
                    found = 0;
                    for (ri = 0; ri < j; ri++) if (k == matchdays[ri][0]) { found = 1; break; }
                    if (found == 0) break;
                }
                matchdays[j][0] = (short)k;
            }
            for (j = 0; j < roundCounts[leagueIdx]; j++) matchdays[j][0]++;
            for (j = 0; j < roundCounts[leagueIdx]; j++) {
                matchdays[j][1] = (short)(((byte)((matchdayDates[j] >> 10) & 0x1f) << 10)
                                 + ((byte)((matchdayDates[j] >>  5) & 0x1f) << 5)
                                 +  (byte)((matchdayDates[j] & 0x1f) + byteState[5]));
                if (matchdays[j][0] >= halfSize + 1) matchdays[j][0] = (short)(-(matchdays[j][0] % halfSize));
                matchdays[j][0] = (short)(matchdays[j][0] - 1);
                commandBuffer[0] = 6; commandBuffer[1] = matchdays[j][1];
                commandBuffer[2] = 0; commandBuffer[3] = matchdays[j][0];
                commandBuffer[4] = leagueIdx;
                addSlot(commandBuffer, false);
            }
        }
        for (i = 0; i < 5; i++) {
            pidx = (short)(((byte)((cupDates[i] >> 10) & 0x1f) << 10)
                           + ((byte)((cupDates[i] >>  5) & 0x1f) << 5)
                           +  (byte)((cupDates[i] & 0x1f) + byteState[5]));
            cupRoundDates[i] = pidx;
        }
        // ownFixtures has 46 rows, so roundCounts for the chosen team must not exceed 46.
        for (i = 0; i < roundCounts[byteState[1]]; i++) { ownFixtures[i][3]=-1; ownFixtures[i][4]=-1; }
        for (i = 0; i < roundCounts[byteState[1]]; i++)
            generatePairings(byteState[1], roundSchedule[byteState[1]][i][0],
                teamData[byteState[1]][16], roundSchedule[byteState[1]][i][1], i);
        for (idx = 0; idx < roundCounts[byteState[1]]; idx++) {
            queueMatch(ownFixtures[idx], 1);
            commandBuffer[0]=5;
            // The first entry uses the base date passed through addDays instead of its own
            // roundSchedule value.
            if (idx == 0) commandBuffer[1]=addDays((short)0x54E7,1);
            else          commandBuffer[1]=roundSchedule[byteState[1]][idx][1];
            commandBuffer[2]=1; commandBuffer[3]=roundSchedule[byteState[1]][idx][0];
            commandBuffer[4]=roundSchedule[byteState[1]][idx][1]; commandBuffer[5]=byteState[1];
            addSlot(commandBuffer, false);
        }
        generateRound(0); GameEngine.viewedCupRound = 0;
        commandBuffer[0]=7; commandBuffer[1]=cardIds[0]; commandBuffer[2]=0;
        addSlot(commandBuffer, false);
        for (int idx2 = 0; idx2 < eventCodes.length; idx2++) {
            commandBuffer[0]=13; commandBuffer[1]=eventCodes[idx2];
            addSlot(commandBuffer, false);
        }
        if      (strength > 0x4f) i = seasonFunds[0]*1000000;
        else if (strength > 0x45) i = seasonFunds[1]*1000000;
        else                      i = seasonFunds[2]*1000000;
        counters[5]=0; counters[6]=(i*strength)/100; counters[7]=0; counters[8]=0; counters[9]=0;
        if (firstSeason) {
            if      (strength > 0x4f) i = startFunds[0]*1000000;
            else if (strength > 0x45) i = startFunds[1]*1000000;
            else                      i = startFunds[2]*1000000;
            counters[4] = (i*strength)/100;
        } else { counters[4] = counters[3]; }
        counters[3] = counters[4] + counters[6];
        date2 = addDays(date, 1);
        i = 0;
        if (teamData[byteState[1]][offset+12] <= limits[byteState[1]][0])
            i = teamData[byteState[1]][offset+12] > limits[byteState[1]][1] ? i+1 : i+2;
        queueMessage(0, 0, 147, i, date2, (short)0,(short)0,(short)0,(short)0);
        date2 = addDays(date, (nextRandom() & 0xff) % 14);
        commandBuffer[0]=8; commandBuffer[1]=date2; commandBuffer[2]=0;
        addSlot(commandBuffer, false);
        date2 = addDays(date, 21);
        commandBuffer[0]=9; commandBuffer[1]=date2; commandBuffer[2]=0;
        addSlot(commandBuffer, false);
    }
	private static boolean is_paused;
	public static int XXY_pos;

	/**
	 * Fills the shared buffer commandBuffer and queues it with type tag 1. Slot 2 and any slots past
	 * 11 are never written here, so they keep whatever the previous event left.
	 */
	private static void queueMessage(int sender, int category, int bodyTable, int bodyEntry,
	short deliveryDate, short payloadKind, short payload1, short payload2, short payload3) {

		short[] messageRow = commandBuffer;

		messageRow[0] = 1;

		messageRow[1] = deliveryDate;
		messageRow[3] = (short) sender;
		messageRow[4] = (short) category;
		messageRow[5] = (short) bodyTable;
		messageRow[6] = (short) bodyEntry;
		messageRow[7] = 1;

		messageRow[11] = payloadKind;
		messageRow[8] = payload1;
		messageRow[9] = payload2;
		messageRow[10] = payload3;

		addSlot(messageRow, true);
	}

	/**
	 * Re-queues an existing event vector with type tag 2, moving its fields: 2 to 1, 0 to 3, 1 to
	 * 4, and 6 and 7 unchanged. Slot 2 is 0, so the match ends the day's pass (a cup tie queued
	 * after a round's entry, whose slot 2 is 1, was passed by); slots 8 to 11 keep the values left
	 * by the previous event.
	 */
	private static void queueMatch(short[] fixtureRow, int competition) {

		short[] matchRow = commandBuffer;

		matchRow[0] = 2;

		matchRow[1] = fixtureRow[2];
		matchRow[2] = 0;
		matchRow[3] = fixtureRow[0];
		matchRow[4] = fixtureRow[1];
		matchRow[5] = (short) competition;
		matchRow[6] = fixtureRow[6];
		matchRow[7] = fixtureRow[7];

		addSlot(matchRow, false);
	}

	public static void changeState2(int type) {
		counters[2] = type;

		switch (type) {
			case 1: {
				// The cast to int happens before widening to long, so randomState keeps only the low
				// 32 bits of the clock.
				randomState = (int) System.currentTimeMillis();
				resetUsedIds();

				counters[14] = -1;
				counters[18] = 0;
				counters[17] = 0;
				counters[19] = 0;
				counters[22] = 0;
				byteState[15] = 0;
				counters[23] = 0;
				byteState[14] = 0;

				counters[12] = nextMatch[5];
				counters[24] = 0;
				counters[25] = 0;
				byteState[7] = 3;
				if (counters[12] == 0 || counters[12] == 4) {
					byteState[7] = 5;
				}
				byteState[6] = 0;

				for (int i = 0; i < 20; i++) {
					matchStats[i] = 0;
				}
				for (int i = 0; i < byteState[7]; i++) {
					subbedOff[i] = -1;
				}

				// A team record is an 18-byte header followed by one 61-byte block per index.
				// Offset 11 in a block holds the tactic, so byteState[2] = 2 gives 18 + 122 + 11
				// = 151.
				int tactic_index = 18 + byteState[2] * 61 + 11;
				byte tactic = teamData[byteState[1]][tactic_index];
				for (int i = 0; i < 20; i++) {
					playerStats[i][0] = (short) i;
					if (i < 11) {
						playerStats[i][2] = (short) computeRating(ownSquad[i], findLayoutRow(tactic, i));
						playerStats[i][1] = 600;
					} else {
						playerStats[i][2] = -1;
						playerStats[i][1] = -1;
					}

					playerStats[i][3] = (short) (ownSquad[i][27] * 10);

					short[] stats = playerStats[i];
					final byte playerRecord[] = ownSquad[i];
					int slotRow = findLayoutRow(tactic, i);
					int buff2 = 0;

					// strength is reduced when the player is placed off his usual position
					switch (lookupLevel(playerRecord)) {
						case 0:
							buff2 = ((playerRecord[17] * 50) + (playerRecord[18] * 50)) / 2;

							if (slotRow != 0) {
								buff2 = (buff2 * 7) / 8;
							}
							break;

						case 1:
							buff2 = ((playerRecord[22] * 50) + (playerRecord[19] * 50)) / 2;
							if (slotRow == 0) {
								buff2 = (buff2 * 5) / 6;
							} else if (slotRow == 4 || slotRow == 5 || slotRow == 6) {
								buff2 = (buff2 << 1) / 3;
							} else if (slotRow == 7 || slotRow == 8 || slotRow == 9) {
								buff2 = (buff2 << 1) / 3;
							}
							break;

						case 2:
							buff2 = ((playerRecord[22] * 50) + (playerRecord[19] * 50)) / 2;
							if (slotRow == 0) {
								buff2 = (buff2 * 5) / 6;
							} else if (slotRow == 1 || slotRow == 2 || slotRow == 3) {
								buff2 = (buff2 * 5) / 6;
							} else if (slotRow == 7 || slotRow == 8 || slotRow == 9) {
								buff2 = (buff2 * 5) / 6;
							}
							break;

						case 3:
							buff2 = ((playerRecord[22] * 50) + (playerRecord[16] * 50)) / 2;
							if (slotRow == 0) {
								buff2 = (buff2 * 5) / 6;
							} else if (slotRow == 1 || slotRow == 2 || slotRow == 3) {
								buff2 = (buff2 * 3) / 4;
							} else if (slotRow == 4 || slotRow == 5 || slotRow == 6) {
								buff2 = (buff2 * 3) / 4;
							}
							break;

						default:
							break;
					}

					stats[4] = (short) buff2;
				}

				byteState[11] = (byte) nextMatch[6];
				byteState[10] = (byte) nextMatch[3];
				byteState[13] = (byte) nextMatch[7];
				byteState[12] = (byte) nextMatch[4];

				if (byteState[10] == byteState[2] && byteState[11] == byteState[1]) {
					fillSlots(opponentSquad, teamData, byteState[13], byteState[12]);
				} else {
					fillSlots(opponentSquad, teamData, byteState[11], byteState[10]);
				}

				byte enemy_team = teamData[byteState[11]][18 + byteState[10] * 61 + 8];
				byte enemy_id = teamData[byteState[13]][18 + byteState[12] * 61 + 8];

				// pick two kit colours that differ from each other
				if ((enemy_team & 0xF) != ((enemy_id >> 4) & 0xF)) {

					byteState[17] = (byte) (enemy_team & 0xF);
					byteState[18] = (byte) ((enemy_id >> 4) & 0xF);

				} else if ((enemy_team & 0xF) != (enemy_id & 0xF)) {

					byteState[17] = (byte) (enemy_team & 0xF);
					byteState[18] = (byte) (enemy_id & 0xF);

				} else if (((enemy_team >> 4) & 0xF) != (enemy_id & 0xF)) {

					byteState[17] = (byte) ((enemy_team >> 4) & 0xF);
					byteState[18] = (byte) (enemy_id & 0xF);

				} else if (((enemy_team >> 4) & 0xF) != ((enemy_team >> 4) & 0xF)) {

					byteState[17] = (byte) ((enemy_team >> 4) & 0xF);
					byteState[18] = (byte) ((enemy_id >> 4) & 0xF);

				} else {

					byteState[17] = (byte) (enemy_team & 0xF);
					int j;
					// Picks the smallest j that differs from byteState[17]: 1 when byteState[17]
					// is 0, otherwise 0.
					for (j = 0; byteState[17] == j; j++) {
					}

					byteState[18] = (byte) j;
				}

				changeState(1);
				return;
			}
			case 6: {
				for (int j = 0; j < 20; j++) {
					ownSquad[playerStats[j][0]][27] = (byte) (playerStats[j][3] / 10);
					if (playerStats[j][1] > 0) {
						ownSquad[playerStats[j][0]][28] += (byte) ((playerStats[j][1] + 50) / 100);
						ownSquad[playerStats[j][0]][28] /= 2;
					}
				}

				int ownSide, rivalSide;

				// Chooses which matchStats slot belongs to the user's team. buff2 is then the
				// goal difference seen from that side.
				if (nextMatch[3] == byteState[2] && nextMatch[6] == byteState[1]) {
					ownSide = 0;
					rivalSide = 1;
				} else {
					ownSide = 1;
					rivalSide = 0;
				}

				short ownGoals = matchStats[ownSide];
				short rivalGoals = matchStats[rivalSide];
				short buff2 = (short) (ownGoals - rivalGoals);
				short ownTicks = (short) (matchStats[ownSide + 12] + matchStats[ownSide + 14] + matchStats[ownSide + 16]);
				short enemy_team = (short) (matchStats[rivalSide + 12] + matchStats[rivalSide + 14] + matchStats[rivalSide + 16]);
				if (ownTicks == 0 && enemy_team == 0) {
					enemy_team = 50;
					ownTicks = 50;
				}

				short possession = (short) (ownTicks * 100 / (ownTicks + enemy_team));
				short possession_diff = (short) (possession - (short) (100 - possession));
				short attack_value = (short) ((short) (matchStats[4] + ownSide) - (short) (matchStats[2] + ownSide) / 2);

				int battle_pattern_number;
				if (attack_value <= 0) {
					if (possession_diff <= -10) {
						if (buff2 < 0) {
							battle_pattern_number = 4;
						} else if (buff2 > 0) {
							battle_pattern_number = 5;
						} else {
							battle_pattern_number = 10;
						}
					} else if (buff2 < 0) {
						battle_pattern_number = 1;
					} else if (buff2 > 0) {
						battle_pattern_number = 2;
					} else {
						battle_pattern_number = 9;
					}
				} else if (possession_diff <= -10) {
					if (buff2 < 0) {
						battle_pattern_number = 7;
					} else if (buff2 > 0) {
						battle_pattern_number = 3;
					} else {
						battle_pattern_number = 8;
					}
				} else if (buff2 < 0) {
					battle_pattern_number = 0;
				} else if (buff2 > 0) {
					battle_pattern_number = 6;
				} else {
					battle_pattern_number = 11;
				}
				queueMessage(6, 1, 110, battle_pattern_number, cardIds[4], (short) 0, (short) 0, (short) 0, (short) 0);

				if (nextMatch[5] != 0) {
					switch (buff2) {
						case -5:
						case -4:
						case -3:
						case -2:
							commandBuffer[0] = 1;
							commandBuffer[1] = cardIds[4];
							commandBuffer[3] = 5;
							commandBuffer[4] = 0;
							commandBuffer[5] = 150;
							commandBuffer[6] = 1;
							commandBuffer[7] = 1;
							commandBuffer[11] = 5;
							addSlot(commandBuffer, true);
							break;
						case 2:
						case 3:
						case 4:
						case 5:
							commandBuffer[0] = 1;
							commandBuffer[1] = cardIds[4];
							commandBuffer[3] = 5;
							commandBuffer[4] = 0;
							commandBuffer[5] = 150;
							commandBuffer[6] = 0;
							commandBuffer[7] = 1;
							commandBuffer[11] = 5;
							addSlot(commandBuffer, true);
							break;
						default:
							break;
					}
				}

				if (nextMatch[5] == 1) {
					for (int j = 0; j < roundCounts[byteState[1]]; j++) {
						if (ownFixtures[j][2] == cardIds[4]) {
							short[] entry = ownFixtures[j];
							entry[3] = matchStats[0];
							entry[4] = matchStats[1];
							break;
						}
					}
					computeStandings(byteState[1]);
				} else if (nextMatch[5] == 0) {
					short[] resultRecord = new short[5];

					if (byteState[2] == nextMatch[3] && byteState[1] == nextMatch[6]
					|| byteState[2] == nextMatch[4] && byteState[1] == nextMatch[7]) {
						resultRecord[0] = ownGoals;
						resultRecord[1] = rivalGoals;
						resultRecord[2] = 0;
						resultRecord[3] = 0;
						resultRecord[4] = 3;
					}

					pushHistory(resultRecord);
				} else if (nextMatch[5] == 2) {
					for (int j = 0; j < 5; j++) {
						if (ownCupTies[j][2] == cardIds[4]) {
							short[] entry = ownCupTies[j];
							entry[3] = matchStats[0];
							entry[4] = matchStats[1];
							break;
						}
					}
				}

				if (nextMatch[3] == byteState[2] && nextMatch[6] == byteState[1] && nextMatch[5] != 0) {
					counters[5] += teamData[byteState[1]][18 + byteState[2] * 61 + 9] * 1000 * teamData[byteState[1]][18 + byteState[2] * 61 + 12]
					* 60 / 100;
				}

				if (nextMatch[5] == 1) {
					if (buff2 > 0) {
						adjustValue(byteState[1], byteState[2], 1);
					} else if (buff2 < 0) {
						adjustValue(byteState[1], byteState[2], -1);
					}
				}
				if (nextMatch[5] == 2) {
					// The bonusPending branch is reached whenever bonusPending is set, whatever ownCupRound
					// is, and it runs only once because it clears the flag.
					if (ownCupRound < 5 && !bonusPending) {
						if (buff2 > 0) {
							adjustValue(byteState[1], byteState[2], 1);

							// The prize runs from 500000 at ownCupRound 0 up to 2500000 at
							// ownCupRound 4.
							int prize = (ownCupRound + 1) * 500000;
							counters[4] += prize;

							queueMessage(9, 0, 26, 1, cardIds[4], (short) 7, (short) (prize >> 16), (short) prize, (short) 0);
						} else if (buff2 < 0) {
							adjustValue(byteState[1], byteState[2], -1);
						}
					} else if (bonusPending) {
						bonusPending = false;

						if (buff2 < 0) {
							queueMessage(9, 0, 32, (nextRandom() & 0xFF) % 2 + 2, cardIds[4], (short) 7, (short) 0, (short) 0, (short) 0);
						} else if (buff2 > 0) {
							int variant = (nextRandom() & 0xFF) % 2;
							int prize = (ownCupRound + 1) * 500000;
							counters[4] += prize;

							queueMessage(9, 0, 32, variant, cardIds[4], (short) 7, (short) (prize >> 16), (short) prize, (short) 0);
						}
					}
				}

				int rowOffset = 18 + byteState[2] * 61;
				for (int j = 0; j < teamData[byteState[1]][rowOffset + 10]; j++) {
					int wage = ownSquad[j][26] * 100000 * 5 / 100;
					counters[8] += wage;
				}

				matchPending = false;

				// count down suspensions and injuries, turn cards into suspensions
				int players_index = 18 + 61 * byteState[2] + 10;
				for (int j = 0; j < teamData[byteState[1]][players_index]; j++) {
					if ((ownSquad[j][30] & 7) == 1) {
						int turns = ownSquad[j][30] >> 3 & 7;
						if (--turns <= 0) {
							ownSquad[j][30] = 0;
						} else {
							ownSquad[j][30] = (byte) ((turns & 7) << 3 | 1);
						}
					} else if ((ownSquad[j][30] & 7) == 2) {
						int turns = (byte) (ownSquad[j][30] >> 3 & 7);
						if (--turns <= 0) {
							ownSquad[j][30] = 0;
							ownSquad[j][29] = 0;
						} else {
							ownSquad[j][30] = (byte) ((turns & 7) << 3 | 2);
						}
					}

					if ((ownSquad[j][29] & 4) != 0) {
						if ((ownSquad[j][29] & 2) != 0) {
							ownSquad[j][30] = 2;
							ownSquad[j][30] |= 8;
							ownSquad[j][29] = 0;
						} else {
							ownSquad[j][30] = 2;
							ownSquad[j][30] |= 0x18;
							ownSquad[j][29] = 0;
						}
					} else if ((ownSquad[j][29] & 1) != 0) {
						int cards = ownSquad[j][29] >> 3 & 7;
						if (++cards > 5) {
							ownSquad[j][30] = 2;
							ownSquad[j][30] |= 8;
							ownSquad[j][29] = (byte) (ownSquad[j][29] & ~0x38);
						} else {
							ownSquad[j][29] = (byte) ((cards & 7) << 3);
						}
					}
				}

				// find the first available substitute
				rowOffset = 18 + 61 * byteState[2];
				int enemy_id = 11;
				boolean found = false;
				do {
					if ((ownSquad[enemy_id][30] & 7) == 0 && ownSquad[enemy_id][23] != 0) {
						found = true;
					} else {
						enemy_id++;
					}
				} while (!found && enemy_id < 20);

				// swap unavailable starters with the substitute
				for (int j = 0; j < 11; j++) {
					if ((ownSquad[j][30] & 7) != 0) {
						teamData[byteState[1]][rowOffset + 13 + (enemy_id << 1)] ^= teamData[byteState[1]][rowOffset + 13 + (j << 1)];
						teamData[byteState[1]][rowOffset + 13 + (j << 1)] ^= teamData[byteState[1]][rowOffset + 13 + (enemy_id << 1)];
						teamData[byteState[1]][rowOffset + 13 + (enemy_id << 1)] ^= teamData[byteState[1]][rowOffset + 13 + (j << 1)];

						teamData[byteState[1]][rowOffset + 13 + (enemy_id << 1) + 1] ^= teamData[byteState[1]][rowOffset + 13 + (j << 1) + 1];
						teamData[byteState[1]][rowOffset + 13 + (j << 1) + 1] ^= teamData[byteState[1]][rowOffset + 13 + (enemy_id << 1) + 1];
						teamData[byteState[1]][rowOffset + 13 + (enemy_id << 1) + 1] ^= teamData[byteState[1]][rowOffset + 13 + (j << 1) + 1];

						byte[] swapRecord = ownSquad[j];
						ownSquad[j] = ownSquad[enemy_id];
						ownSquad[enemy_id] = swapRecord;
					}
				}

				byteState[19] = GameEngine.menuBytes[5];

				rowOffset = 18 + byteState[2] * 61 + 11;
				teamData[byteState[1]][rowOffset] = GameEngine.menuBytes[4];
				break;
			}
			case 9:
				return;
			default:
				break;
		}
	}
    private static long lastTime;

    /**
     * Called once per frame and dispatched on the phase in counters[2]. Phase 1 runs the live
     * match, 2 advances the calendar, 3 saves once after loading, and 6 waits until counters[12]
     * is not 1. Input flags in cheatTriggered are consumed afterwards.
     */
    public static void update(long now) {
        switch (counters[2]) {
            case 1:
                if (GameEngine.state[39] == 26) {
                    long currentTimeMillis = System.currentTimeMillis();
                    long eventInterval = eventIntervals[GameEngine.counters[3]];
                    long tickInterval = minuteIntervals[GameEngine.counters[3]];
                    if ((counters[20] & 0xC) != 0) {
                        eventInterval = 2000L;
                    }
                    // Club records are 61 bytes each, starting at byte 18 of a league row of
                    // teamData, so club i starts at 18 + 61*i; these read the tactic (byte 11) of
                    // each side's club.
                    homeTactic = teamData[byteState[11]][18 + 61 * byteState[10] + 11];
                    awayTactic = teamData[byteState[13]][18 + 61 * byteState[12] + 11];
                    // move counters[18] an eighth of the way towards counters[17]
                    int step;
                    if ((step = counters[17] - counters[18]) < 0) {
                        step -= 4;
                    } else {
                        step += 4;
                    }
                    counters[18] += step >> 3;
                    switch (counters[11]) {
                        case 2:
                            // Events are spaced by eventInterval ms, taken per GameEngine.counters[3]
                            // from eventIntervals; minute ticks are spaced by tickInterval from
                            // minuteIntervals.
                            if (currentTimeMillis - timers[1] > eventInterval) {
                                int eventType = nextEvent();
                                if (eventType > 0) {
                                    GameEngine.loadLevel(GameEngine.state[39], false);
                                    if (counters[20] > 0) {
                                        int eventBits = counters[20];
                                        int needTypeA = counters[21] & 0xFF;
                                        int needTypeB = counters[21] >> 8 & 0xFF;
                                        int playerA = pickEventPlayer(needTypeA, byteState[15], byteState[15] == 0 ? homeTactic : awayTactic);
                                        int playerB = pickEventPlayer(needTypeB, byteState[15] ^ 1, (byteState[15] ^ 1) == 0 ? homeTactic : awayTactic);
                                        if ((eventBits & 0x00000002) != 0) {
                                            changeState(0);
                                        }
                                        if ((eventBits & 0x00000004) != 0) {
                                            matchStats[0]++;
                                            int scorerSide = 0;
                                            if (counters[30] != 1) {
                                                if (byteState[10] == byteState[2] && byteState[11] == byteState[1] && byteState[15] == 0
                                                        || byteState[12] == byteState[2] && byteState[13] == byteState[1] && byteState[15] == 1) {
                                                    playerStats[playerA][2] += 150;
                                                    playerStats[playerA][1] += 150;
                                                    if (playerStats[playerA][2] > 1000) {
                                                        playerStats[playerA][2] = 1000;
                                                    }
                                                    if (playerStats[playerA][1] > 1000) {
                                                        playerStats[playerA][1] = 1000;
                                                    }
                                                }
                                            } else if (byteState[15] == 0) {
                                                playerStats[playerA][2] += 150;
                                                playerStats[playerA][1] += 150;
                                                if (playerStats[playerA][2] > 1000) {
                                                    playerStats[playerA][2] = 1000;
                                                }
                                                if (playerStats[playerA][1] > 1000) {
                                                    playerStats[playerA][1] = 1000;
                                                }
                                            }
                                            short scorerId;
                                            // Bit 0x200000 takes the id from the other side's
                                            // record through playerB and flips the side passed to
                                            // logMatchEvent.
                                            if ((eventBits & 0x00200000) == 0) {
                                                int base = 18 + byteState[10] * 61 + 13;
                                                scorerId = (short) ((teamData[byteState[11]][base + (playerA << 1)] & 255) << 8
                                                        | teamData[byteState[11]][base + (playerA << 1) + 1] & 255);
                                            } else {
                                                int base = 18 + byteState[12] * 61 + 13;
                                                scorerSide = 1;
                                                scorerId = (short) ((teamData[byteState[13]][base + (playerB << 1)] & 255) << 8
                                                        | teamData[byteState[13]][base + (playerB << 1) + 1] & 255);
                                            }
                                            logMatchEvent(0, scorerId, scorerSide, counters[15] + counters[16]);
                                            playSound(-1);
                                        }
                                        if ((eventBits & 0x00000008) != 0) {
                                            matchStats[1]++;
                                            int scorerSide = 1;
                                            if (counters[30] != 1) {
                                                if (byteState[10] == byteState[2] && byteState[11] == byteState[1] && byteState[15] == 0
                                                        || byteState[12] == byteState[2] && byteState[13] == byteState[1] && byteState[15] == 1) {
                                                    playerStats[playerA][2] += 150;
                                                    playerStats[playerA][1] += 150;
                                                    if (playerStats[playerA][2] > 1000) {
                                                        playerStats[playerA][2] = 1000;
                                                    }
                                                    if (playerStats[playerA][1] > 1000) {
                                                        playerStats[playerA][1] = 1000;
                                                    }
                                                }
                                            } else if (byteState[15] == 1) {
                                                playerStats[playerA][2] += 150;
                                                playerStats[playerA][1] += 150;
                                                if (playerStats[playerA][2] > 1000) {
                                                    playerStats[playerA][2] = 1000;
                                                }
                                                if (playerStats[playerA][1] > 1000) {
                                                    playerStats[playerA][1] = 1000;
                                                }
                                            }
                                            short scorerId;
                                            if ((eventBits & 0x00200000) == 0) {
                                                int base = 18 + byteState[12] * 61 + 13;
                                                scorerId = (short) ((teamData[byteState[13]][base + (playerA << 1)] & 255) << 8
                                                        | teamData[byteState[13]][base + (playerA << 1) + 1] & 255);
                                            } else {
                                                int base = 18 + byteState[10] * 61 + 13;
                                                scorerSide = 0;
                                                scorerId = (short) ((teamData[byteState[11]][base + (playerB << 1)] & 255) << 8
                                                        | teamData[byteState[11]][base + (playerB << 1) + 1] & 255);
                                            }
                                            logMatchEvent(0, scorerId, scorerSide, counters[15] + counters[16]);
                                            playSound(-1);
                                        }
                                        if ((eventBits & 0x00002000) != 0) {
                                            // matchStats keeps per-side pairs, indexed base + side,
                                            // where side is byteState[15] (0 or 1) or its
                                            // opposite.
                                            matchStats[2 + byteState[15]]++;
                                        }
                                        if ((eventBits & 0x00000800) != 0) {
                                            matchStats[4 + byteState[15]]++;
                                        }
                                        if ((eventBits & 0x00008000) != 0) {
                                            playSound(0);
                                            matchStats[18 + byteState[15]]++;
                                        }
                                        if ((eventBits & 0x00000200) != 0) {
                                            matchStats[8 + (byteState[15] ^ 1)]++;
                                        }
                                        if ((eventBits & 0x00010000) != 0) {
                                            index = playerB;
                                            GameEngine.state[17] = 1;
                                        }
                                        if ((eventBits & 0x00020000) != 0) {
                                            if (counters[30] != 1) {
                                                if (byteState[10] == byteState[2] && byteState[11] == byteState[1] && (byteState[15] ^ 1) == 0
                                                        || byteState[12] == byteState[2] && byteState[13] == byteState[1]
                                                        && (byteState[15] ^ 1) == 1) {
                                                    playerStats[playerA][2] -= 150;
                                                    playerStats[playerA][1] -= 150;
                                                    if (playerStats[playerA][2] < 400) {
                                                        playerStats[playerA][2] = 400;
                                                    }
                                                    if (playerStats[playerA][1] < 400) {
                                                        playerStats[playerA][1] = 400;
                                                    }
                                                }
                                            } else if (byteState[15] == 1) {
                                                playerStats[playerA][2] -= 150;
                                                playerStats[playerA][1] -= 150;
                                                if (playerStats[playerA][2] < 400) {
                                                    playerStats[playerA][2] = 400;
                                                }
                                                if (playerStats[playerA][1] < 400) {
                                                    playerStats[playerA][1] = 400;
                                                }
                                            }
                                            byte bookedSide;
                                            byte teamIdx;
                                            byte teamIdx2;
                                            if ((bookedSide = (byte) (byteState[15] ^ 1)) == 0) {
                                                teamIdx = byteState[11];
                                                teamIdx2 = byteState[10];
                                            } else {
                                                teamIdx = byteState[13];
                                                teamIdx2 = byteState[12];
                                            }
                                            if ((getTable(bookedSide)[index][29] & 0x00000001) != 0) {
                                                getTable(bookedSide)[index][29] = 4;
                                                getTable(bookedSide)[index][30] = 3;
                                                logMatchEvent(2, getSlotValue(teamIdx, teamIdx2, index), bookedSide, counters[15] + counters[16]);
                                            } else {
                                                getTable(bookedSide)[index][29] |= 0x00000001;
                                                logMatchEvent(1, getSlotValue(teamIdx, teamIdx2, index), bookedSide, counters[15] + counters[16]);
                                            }
                                        }
                                        if ((eventBits & 0x00040000) != 0) {
                                            byte bookedSide;
                                            byte teamIdx;
                                            byte teamIdx2;
                                            if ((bookedSide = (byte) (byteState[15] ^ 1)) == 0) {
                                                teamIdx = byteState[11];
                                                teamIdx2 = byteState[10];
                                            } else {
                                                teamIdx = byteState[13];
                                                teamIdx2 = byteState[12];
                                            }
                                            getTable(bookedSide)[index][29] |= 0x00000004;
                                            getTable(bookedSide)[index][30] = 3;
                                            logMatchEvent(2, getSlotValue(teamIdx, teamIdx2, index), bookedSide, counters[15] + counters[16]);
                                        }
                                        if ((eventBits & 0x00004000) != 0) {
                                            playSound(0);
                                            matchStats[6 + (byteState[15] ^ 1)]++;
                                        }
                                        if ((eventBits & 0x00001000) != 0) {
                                            matchStats[10 + byteState[15]]++;
                                        }
                                        if ((eventBits & 0x00080000) != 0) {
                                            resetUsedIds();
                                        }
                                        if ((eventBits & 0x00100000) != 0) {
                                            // frameInfo's low byte goes to homeKicker and its next byte
                                            // to awayKicker.
                                            homeKicker = (byte) frameInfo;
                                            awayKicker = (byte) (frameInfo >> 8);
                                        }
                                    }
                                    timers[1] = currentTimeMillis;
                                    GameEngine.state[17] = 1;
                                } else if (currentTimeMillis - timers[0] > tickInterval) {
                                    if (counters[18] < 33) {
                                        matchStats[12 + byteState[15]]++;
                                    } else if (counters[18] < 66) {
                                        matchStats[14 + byteState[15]]++;
                                    } else {
                                        matchStats[16 + byteState[15]]++;
                                    }
                                    for (int i2 = 0; i2 < 11; i2++) {
                                        playerStats[i2][1] = (short) ((playerStats[i2][1] << 8)
                                                + (playerStats[i2][2] - playerStats[i2][1] << 8) / 90 >> 8);
                                        playerStats[i2][3] -= 2;
                                    }
                                    counters[16]++;
                                    timers[0] = currentTimeMillis;
                                    GameEngine.state[17] = 1;
                                }
                            }
                            if ((counters[20] & 0x00000100) != 0) {
                                if (currentTimeMillis - timers[3] > 300L) {
                                    byteState[14] ^= 1;
                                    timers[3] = currentTimeMillis;
                                }
                            } else {
                                byteState[14] = 0;
                            }
                            if (counters[14] == 4) {
                                GameEngine.counters[167] = counters[15];
                            } else {
                                GameEngine.counters[167] = counters[15] + counters[16];
                            }
                            break;
                        default:
                            break;
                    }
                }
                GameEngine.counters[220] = matchStats[0];
                GameEngine.counters[221] = matchStats[1];
                break;
            case 2:
                // run today's entries; after each one that ends the pass, change state and scan again
                while (true) {
                    boolean passEnded = false;
                    for (int i = 0; i < 296; i++) {
                        if (entries[i][0] != 0) {
                            if (entries[i][1] == cardIds[4]) {
                                short[] command = entries[i];
                                // 0 keep, 1 clear and end the pass, 2 clear and go on
                                int remove;
                                switch (command[0]) {
                                    case 1: {
                                        GameEngine.messageBlinkTime = GameEngine.messageTime = System.currentTimeMillis();
                                        playSound(-1);
                                        vibrateIfEnabled();
                                        // messages is used as a ring of 20 rows. The modulo keeps the
                                        // write index in 0..19 before it is incremented.
                                        byteState[0] = (byte) (byteState[0] % 20);
                                        for (int i2 = 0; i2 < 12; i2++) {
                                            messages[byteState[0]][i2] = command[i2];
                                        }
                                        byteState[0]++;
                                        GameEngine.updateUnreadFlag();
                                        remove = command[2] != 1 && byteState[20] == 0 ? 1 : 2;
                                        break;
                                    }
                                    case 2: {
                                        matchPending = true;
                                        for (int i2 = 0; i2 < 8; i2++) {
                                            nextMatch[i2] = command[i2];
                                        }
                                        if (nextMatch[5] == 0 && byteState[20] != 0) {
                                            for (int i2 = 0; i2 < 3; i2++) {
                                                if (compareDates(friendlies[i2][2], cardIds[4]) == 1) {
                                                    friendlies[i2][3] = (short) ((nextRandom() & 0xFFFF) % 3);
                                                    friendlies[i2][4] = (short) ((nextRandom() & 0xFFFF) % 3);
                                                    break;
                                                }
                                            }
                                        }
                                        remove = command[2] != 1 && byteState[20] == 0 ? 1 : 2;
                                        break;
                                    }
                                    case 3: {
                                        int location;
                                        byte skillGap;
                                        if ((location = findLocation(command[3])) != -1) {
                                            skillGap = (byte) (teamData[location & 255][18 + (location >> 8 & 255) * 61 + 12]
                                                    - teamData[command[5]][18 + command[4] * 61 + 12]);
                                        } else {
                                            skillGap = 0;
                                        }
                                        decodeEntry(command[3], entryBuffer);
                                        int askingPrice;
                                        // askingPrice is at least 1, even when the skill difference
                                        // is negative.
                                        if ((askingPrice = entryBuffer[26] + skillGap + nextRandom() % 4) < 1) {
                                            askingPrice = 1;
                                        }
                                        int status;
                                        if (!hasFreeSlot(byteState[1], byteState[2])) {
                                            status = 4;
                                        } else if (alwaysAcceptBids) {
                                            status = 0;
                                            swapInEntry(command[3]);
                                        } else if (!neverAcceptBids && command[6] >= askingPrice && command[6] <= counters[3]) {
                                            status = 0;
                                            swapInEntry(command[3]);
                                            // command[6] adds in units of 1000000 to counters[9];
                                            // the alwaysAcceptBids branch accepts without adding anything.
                                            counters[9] += command[6] * 1000000;
                                        } else {
                                            status = 1;
                                        }
                                        queueMessage(1, 0, 0x00000094, status, cardIds[4], (short) 1, command[3],
                                                (short) ((command[5] & 255) << 8 | command[4] & 255), command[6]);
                                        flags[command[3]][0] ^= 2;
                                        remove = command[2] != 1 && byteState[20] == 0 ? 1 : 2;
                                        break;
                                    }
                                    case 5: {
                                        buildMatchday(command[5], command[4]);
                                        remove = command[2] != 1 && byteState[20] == 0 ? 1 : 2;
                                        break;
                                    }
                                    case 6: {
                                        if (command[4] == byteState[1] && byteState[20] == 0) {
                                            remove = 0;
                                            break;
                                        }
                                        buildMatchday(command[4], command[1]);
                                        simulateRound(command[4], false);
                                        simulateRound(command[4], true);
                                        computeStandings(command[4]);
                                        remove = command[2] != 1 && byteState[20] == 0 ? 1 : 2;
                                        break;
                                    }
                                    case 7: {
                                        byteState[20] = 0;
                                        clockLimit = 500;
                                        matchPending = false;
                                        seasonRecords[byteState[5]][0] = (byte) (findLeaguePosition() - 1);
                                        seasonRecords[byteState[5]][1] = (byte) ownCupRound;
                                        byte teamCount = teamData[byteState[1]][16];
                                        int reward;
                                        if ((teamData[byteState[1]][17] & 15) == 0) {
                                            reward = (teamCount + 1 - findLeaguePosition()) * limits[byteState[1]][0] * 4000;
                                        } else {
                                            reward = (teamCount + 1 - findLeaguePosition()) * limits[byteState[1]][0] * 2000;
                                        }
                                        counters[4] += reward;
                                        queueMessage(7, 0, 0x0000001A, 0, cardIds[4], (short) 7, (short) (reward >> 16), (short) reward,
                                                (short) findLeaguePosition());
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
                                        short clubSlot;
                                        byte squadSize;
                                        // Rejection sampling that loops until a team and clubSlot
                                        // pass all three tests. If no record in the first
                                        // byteState[16] teams qualifies, this never ends.
                                        do {
                                            team = (short) ((nextRandom() & 255) % byteState[16]);
                                            clubSlot = (short) ((nextRandom() & 255) % teamData[team][16]);
                                            squadSize = teamData[team][18 + clubSlot * 61 + 10];
                                        } while (skill >= teamData[team][18 + clubSlot * 61 + 12] + 5
                                                || team == byteState[1] && clubSlot == byteState[2]
                                                || squadSize == 20);
                                        short[] playerIds = new short[20];
                                        int listedCount = 0;
                                        int squadOffset = 18 + byteState[2] * 61 + 13;
                                        for (int i8 = 0; i8 < 20; i8++) {
                                            int i9 = 18 + byteState[2] * 61 + 13 + (i8 << 1);
                                            short squadPlayerId;
                                            if (((squadPlayerId = (short) ((teamData[byteState[1]][i9] & 255) << 8
                                                    | teamData[byteState[1]][i9 + 1] & 255)) & 65535) != 65535
                                                    && (flags[squadPlayerId][0] & 0x00000001) == 1) {
                                                playerIds[listedCount] = (short) ((teamData[byteState[1]][squadOffset + (i8 << 1)] & 255) << 8
                                                        | teamData[byteState[1]][squadOffset + (i8 << 1) + 1] & 255);
                                                listedCount++;
                                            }
                                        }
                                        short declined;
                                        if (listedCount != 0 && teamData[byteState[1]][18 + 61 * byteState[2] + 10] > 17) {
                                            short picked;
                                            entryBuffer = decodeEntry(picked = playerIds[(nextRandom() & 65535) % listedCount], entryBuffer);
                                            int markup = (nextRandom() & 255) % 60;
                                            // Scales entryBuffer[26] by 100..159 percent in 16.16
                                            // fixed point. For example, 10 with markup = 30 gives
                                            // (1300 << 16) / 100 = 851968, whose high half is 13.
                                            // That value goes in the high byte of the third
                                            // argument, with 0xB in the low byte.
                                            int scaledValue = (entryBuffer[26] * (markup + 100) << 16) / 100;
                                            queueMessage(2, 0, 0x0000009B, 0, cardIds[4], (short) 2, picked,
                                                    (short) ((team & 255) << 8 | clubSlot & 255),
                                                    (short) ((scaledValue >> 16 & 255) << 8 | 0xB));
                                            declined = 0;
                                        } else {
                                            declined = 1;
                                        }
                                        command[2] = declined;
                                        int daysAhead = (nextRandom() & 255) % 14;
                                        short date3 = addDays(cardIds[4], daysAhead);
                                        commandBuffer[0] = 8;
                                        commandBuffer[1] = date3;
                                        commandBuffer[2] = 0;
                                        addSlot(commandBuffer, false);
                                        remove = command[2] != 1 && byteState[20] == 0 ? 1 : 2;
                                        break;
                                    }
                                    case 9: {
                                        boolean matchQueued = false;
                                        if (entries != null) {
                                            for (int i21 = 0; i21 < 296; i21++) {
                                                if (entries[i21][0] != 0 && entries[i21][0] == 2) {
                                                    matchQueued = true;
                                                    break;
                                                }
                                            }
                                        }
                                        if (matchQueued) {
                                            int formTally = 0;
                                            for (int i20 = 0; i20 < 5; i20++) {
                                                if (history[i20][4] != -1) {
                                                    int delta;
                                                    if ((delta = history[i20][0] - history[i20][1]) > 0) {
                                                        formTally++;
                                                    } else if (delta < 0) {
                                                        formTally--;
                                                    }
                                                }
                                            }
                                            commandBuffer[0] = 1;
                                            commandBuffer[1] = cardIds[4];
                                            commandBuffer[3] = 5;
                                            commandBuffer[4] = 0;
                                            commandBuffer[5] = 150;
                                            commandBuffer[7] = 1;
                                            commandBuffer[11] = 5;
                                            switch (formTally) {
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
                                                // three rows of team a's leagueTables are exchanged
                                                // with the first three of team b's.
                                                if ((byte) (teamData[i5][17] >> 4) == (byte) (teamData[i5 + 1][17] >> 4)) {
                                                    byte a = (byte) i5;
                                                    byte b = (byte) (i5 + 1);
                                                    byte clubCountA = teamData[a][16];
                                                    int mA = 0;
                                                    for (int i4 = clubCountA - 3; mA < 3; i4++) {
                                                        sideA[mA] = (byte) leagueTables[a][i4][0];
                                                        mA++;
                                                    }
                                                    for (int i4 = 0; i4 < 3; i4++) {
                                                        sideB[i4] = (byte) leagueTables[b][i4][0];
                                                    }
                                                    for (int i4 = 0; i4 < 3; i4++) {
                                                        int offsetB = 18 + 61 * sideB[i4];
                                                        int offsetA = 18 + 61 * sideA[i4];
                                                        if (sideB[i4] == byteState[2] && b == byteState[1]) {
                                                            byteState[1] = a;
                                                            byteState[2] = sideA[i4];
                                                            homeNew = 2;
                                                        } else if (sideA[i4] == byteState[2] && a == byteState[1]) {
                                                            byteState[1] = b;
                                                            byteState[2] = sideB[i4];
                                                            homeNew = 1;
                                                        }
                                                        byte[] swapBuffer = new byte[61];
                                                        System.arraycopy(teamData[a], offsetA, swapBuffer, 0, 61);
                                                        System.arraycopy(teamData[b], offsetB, teamData[a], offsetA, 61);
                                                        System.arraycopy(swapBuffer, 0, teamData[b], offsetB, 61);
                                                        // Each swap is logged in swapLog and swapCount
                                                        // grows by one per swap, with no reset here.
                                                        swapLog[swapCount][0] = a;
                                                        swapLog[swapCount][1] = sideA[i4];
                                                        swapLog[swapCount][2] = b;
                                                        swapLog[swapCount][3] = sideB[i4];
                                                        swapCount++;
                                                    }
                                                }
                                            }
                                            if (homeNew == 1) {
                                                queueMessage(5, 0, 0x00000011, 0, cardIds[4], (short) 0, (short) 0, (short) 0, (short) 0);
                                            } else if (homeNew == 2) {
                                                queueMessage(5, 0, 0x00000012, 0, cardIds[4], (short) 0, (short) 0, (short) 0, (short) 0);
                                            }
                                            short date5 = (short) ((byte) (7 + byteState[5]) + 0x54E0);
                                            buildSeason(date5, false);
                                        }
                                        remove = command[2] != 1 && byteState[20] == 0 ? 1 : 2;
                                        break;
                                    }
                                    case 11: {
                                        if (!containsPair(byteState[2], byteState[1], cupRound) || byteState[20] != 0) {
                                            if (byteState[20] != 0) {
                                                updateSlotScores(0, false, 0);
                                                updateSlotScores(0, true, 0);
                                            } else {
                                                updateSlotScores(0, false, 1);
                                                updateSlotScores(0, true, 1);
                                            }
                                            cupRound++;
                                            generateRound(cupRound);
                                        }
                                        remove = command[2] != 1 && byteState[20] == 0 ? 1 : 2;
                                        break;
                                    }
                                    case 13: {
                                        command[2] = 0;
                                        short date = command[1];
                                        int points = 0;
                                        for (int i5 = 0; i5 < 5; i5++) {
                                            short[] result;
                                            if ((result = history[i5])[0] > result[1]) {
                                                points += 3;
                                            } else if (result[0] == result[1]) {
                                                points++;
                                            }
                                        }
                                        if (points > 9) {
                                            queueMessage(5, 0, 0x00000092, 0, date, (short) 0, (short) 0, (short) 0, (short) 0);
                                        }
                                        remove = command[2] != 1 && byteState[20] == 0 ? 1 : 2;
                                        break;
                                    }
                                    default:
                                        remove = 0;
                                        break;
                                }
                                if (remove == 1) {
                                    for (int i27 = 0; i27 < 12; i27++) {
                                        entries[i][i27] = 0;
                                    }
                                    passEnded = true;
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
                    if (passEnded) {
                        changeState2(3);
                        continue;
                    }
                    if (counters[2] == 2 && now - timers[2] > clockLimit) {
                        cardIds[4] = addDays(cardIds[4], 1);
                        timers[2] = System.currentTimeMillis();
                        GameEngine.refreshDate();
                        // The loop bound is byte 10 of the controlled player's record, used as a
                        // count of ownSquad rows.
                        for (int i9 = 0; i9 < teamData[byteState[1]][18 + byteState[2] * 61 + 10]; i9++) {
                            byte age = ownSquad[i9][25];
                            int gain;
                            if (age < 30) {
                                gain = 4;
                            } else {
                                gain = 3;
                            }
                            ownSquad[i9][27] += gain;
                            if (ownSquad[i9][27] > 100) {
                                ownSquad[i9][27] = 100;
                            }
                        }
                    }
                    break;
                }
                break;
            // Saves once per savePending, clearing the flag so later frames skip it.
            case 3:
                if (savePending) {
                    save();
                    savePending = false;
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
            // Picks which matchStats slot is the controlled side's, so the forced scores below go the
            // right way.
            if (nextMatch[4] == byteState[2] && nextMatch[7] == byteState[1]) {
                teamIdx2 = 1;
                btnIdx2 = 0;
            }
            if (cheatTriggered[0]) {
                matchStats[teamIdx2] = 3;
                matchStats[btnIdx2] = 0;
                cheatTriggered[0] = false;
                finishStage(0);
                finishStage(1);
                changeState2(6);
                GameEngine.loadLevel(5, false);
            }
            if (cheatTriggered[1]) {
                matchStats[teamIdx2] = 0;
                matchStats[btnIdx2] = 3;
                cheatTriggered[1] = false;
                finishStage(0);
                finishStage(1);
                changeState2(6);
                GameEngine.loadLevel(5, false);
            }
            if (cheatTriggered[2]) {
                matchStats[teamIdx2] = 1;
                matchStats[btnIdx2] = 1;
                cheatTriggered[2] = false;
                finishStage(0);
                finishStage(1);
                changeState2(6);
                GameEngine.loadLevel(5, false);
            }
            if (cheatTriggered[5]) {
                planRoute(512);
                cheatTriggered[5] = false;
            }
            if (cheatTriggered[6]) {
                int saved = index = pickEventPlayer(counters[21] >> 8 & 255, byteState[15] ^ 1, (byteState[15] ^ 1) == 0 ? homeTactic : awayTactic);
                planRoute(1024);
                index = saved;
                cheatTriggered[6] = false;
            }
            if (cheatTriggered[7]) {
                planRoute(1024);
                cheatTriggered[7] = false;
            }
            if (cheatTriggered[8]) {
                int saved = index = pickEventPlayer(counters[21] >> 8 & 255, byteState[15] ^ 1, (byteState[15] ^ 1) == 0 ? homeTactic : awayTactic);
                planRoute(2048);
                index = saved;
                cheatTriggered[8] = false;
                return;
            }
        } else if (counters[2] == 3) {
            if ((GameEngine.state[39] == 5) || (GameEngine.state[39] == 36)) {
                if (cheatTriggered[9]) {
                    cheatTriggered[9] = false;
                    // Flags 9 and 10 toggle their bid cheat and clear the other, so at most one is
                    // on.
                    alwaysAcceptBids = !alwaysAcceptBids;
                    neverAcceptBids = false;
                }
                if (cheatTriggered[10]) {
                    cheatTriggered[10] = false;
                    neverAcceptBids = !neverAcceptBids;
                    alwaysAcceptBids = false;
                }
                if (cheatTriggered[11]) {
                    cheatTriggered[11] = false;
                    byteState[20] = 1;
                    clockLimit = 10;
                    counters[2] = 2;
                    if (GameEngine.state[39] == 36) {
                        GameEngine.endSession();
                    }
                }
                if (cheatTriggered[12]) {
                    cheatTriggered[12] = false;
                    byteState[20] = 2;
                    clockLimit = 10;
                    counters[2] = 2;
                    if (GameEngine.state[39] == 36) {
                        GameEngine.endSession();
                    }
                }
                if (cheatTriggered[13]) {
                    cheatTriggered[13] = false;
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

	public static int addSlot(short[] slot, boolean notify) {
		int added = 0;
		for (int i = 0; i < 296; i++)
			if (entries[i][0] == 0) {
				for (int idx = 0; idx < itemSize(slot[0]); idx++)
					entries[i][idx] = slot[idx];
				if (notify)
					changeState2(2);
				added = 1;
				break;
			}

		return added;
	}

	/**
	 * Makes the match record prepared in commandBuffer (type 2) the pending match at once, as a
	 * queued type-2 entry does when its date comes.
	 */
	public static void sendCommand() {
		matchPending = true;
		for (int i = 0; i < 8; i++) {
			nextMatch[i] = commandBuffer[i];
		}
	}

	public static byte decideAction() {
		// Returns 0 once byteState[5] reaches 4, 1 when the league position misses the club's
		// target and 2 otherwise.
		if (byteState[5] + 1 >= 5)
			return 0;

		boolean targetMissed = false;
		int rowOffset = 18 + byteState[2] * 61;
		int tablePosition = findLeaguePosition();
		byte clubCount = teamData[byteState[1]][16];
		if ((teamData[byteState[1]][17] & 0xf) != 0)
			targetMissed = (tablePosition > clubCount - 3);
		else if (teamData[byteState[1]][rowOffset + 12] > limits[byteState[1]][0])
			targetMissed = (tablePosition > 3);
		else if ((teamData[byteState[1]][rowOffset + 12] > limits[byteState[1]][1])
				&& (tablePosition > clubCount - 8))
			targetMissed = true;

		if (targetMissed)
			return 1;

		return 2;
	}

	/**
	 * Returns the 1-based league table position of the current club (byteState[2] in league
	 * byteState[1]), or 1 if it can't be found.
	 */
	public static int findLeaguePosition() {
		if ((teamData == null) || (teamData[byteState[1]] == null)
				|| (leagueTables == null))
			return 1;

		for (int i = 0; i < teamData[byteState[1]][16]; i++) {
			if (leagueTables[byteState[1]][i][0] == byteState[2])
				return i + 1;
		}
		return 1;
	}

	// Dates are packed as (day << 10) + (month << 5) + year.
	private static short addDays(short packedDate, int days) {
		byte day = (byte) (packedDate >> 10 & 0x1f);
		byte month = (byte) (packedDate >> 5 & 0x1f);
		byte year = (byte) (packedDate & 0x1f);
		day = (byte) (day + days);
		int monthLength = daysPerMonth[month - 1];
		if ((month == 2) && (year % 4 == 0)) {
			monthLength += 1;
		}
		while (day > monthLength) {
			day = (byte) (day - monthLength);
			month = (byte) (month + 1);
			if (month > 12) {
				month = 1;
				year = (byte) (year + 1);
			}

			monthLength = daysPerMonth[month - 1];
			if ((month == 2) && (year % 4 == 0)) {
				monthLength += 1;
			}
		}

		return (short) ((day << 10) + (month << 5) + year);
	}

	public static int compareDates(short date1, short date2) {
		int day1 = date1 >> 10 & 0x1f;
		int month1 = date1 >> 5 & 0x1f;
		int year1 = date1 & 0x1f;
		int day2 = date2 >> 10 & 0x1f;
		int month2 = date2 >> 5 & 0x1f;
		int year2 = date2 & 0x1f;

		if (year1 > year2)
			return 2;
		if (year1 < year2)
			return 0;
		if (month1 > month2)
			return 2;
		if (month1 < month2)
			return 0;
		if (day1 > day2)
			return 2;
		if (day1 < day2)
			return 0;
		return 1;
	}

	/**
	 * Ring buffer of the last five results. nextResultSlot is the next slot to overwrite.
	 */
	private static void pushHistory(short[] record) {
		history[nextResultSlot] = record;
		nextResultSlot = ((nextResultSlot + 1) % 5);
	}

	public static int evaluateHistory(boolean override) {
		int formResult = 0;
		// All five history rows must be filled. Wins count +1 and losses -1, so at least three
		// more wins than losses returns 9, and three more losses than wins 10.
		for (int hist = 0; hist < 5; hist++) {
			short[] h = history[hist];
			if (h[0] > h[1])
				formResult += 1;
			else if (h[0] < h[1]) {
				formResult -= 1;
			}
		}
		if (formResult >= 3)
			return 9;
		if (formResult <= -3)
			return 10;
		return 11;
	}

	public static boolean hasResult() {
		boolean result = false;
		if (roundMatches[byteState[1]][0][3] != -1)
			result = true;

		return result;
	}

	private static boolean generateRound(int stage) {
		int matchIdx = 0;
		int matchCount = 0;
		// Stages 0..4 fill cupTies rows 0-15, 16-23, 24-27, 28-29 and 30. Stage 5 or higher
		// ends the cup.
		if (stage < 5) {
			cupRound = (byte) stage;
			switch (stage) {
			case 0:
				matchCount = 16;
				ownCupRound = (byte) stage;
				break;
			case 1:
				matchIdx = 16;
				matchCount = 8;
				break;
			case 2:
				matchIdx = 24;
				matchCount = 4;
				break;
			case 3:
				matchIdx = 28;
				matchCount = 2;
				break;
			case 4:
				matchIdx = 30;
				matchCount = 1;
			}

			short[] slot = new short[matchCount << 2];
			int idx = 0;
			int prevStart = 0;
			if (stage == 0) {
				short otherTeam = -1;
				int j = 0;
				for (j = 0; j < byteState[16]; j++) {
					if ((j != byteState[1])
							&& ((byte) (teamData[byteState[1]][17] >> 4) == (byte) (teamData[j][17] >> 4))) {
						otherTeam = (short) j;
						break;
					}
				}

				short[] usedSlots = new short[teamData[byteState[1]][16]];

				for (j = 0; j < teamData[byteState[1]][16]; j++) {
					usedSlots[j] = (short) j;
				}
				short[] otherUsed = null;
				if (otherTeam != -1) {
					otherUsed = new short[teamData[otherTeam][16]];
					for (j = 0; j < teamData[otherTeam][16]; j++)
						otherUsed[j] = (short) j;
				}
				if (otherTeam != -1) {
					idx = 0;
					for (int match = 0; match < 16; match++) {
						int myIdx = 0;
						if (match == 0) {
							myIdx = byteState[2];
						} else {
							do {
								myIdx = (nextRandom() & 0xFF)
										% teamData[byteState[1]][16];
							} while ((usedSlots[myIdx] == -1)
									|| (myIdx == byteState[2]));
						}
						slot[(idx++)] = byteState[1];
						slot[(idx++)] = usedSlots[myIdx];
						usedSlots[myIdx] = -1;
						int otherIdx = 0;
						do {
							otherIdx = (nextRandom() & 0xFF)
									% teamData[otherTeam][16];
						} while (otherUsed[otherIdx] == -1);

						slot[(idx++)] = otherTeam;
						slot[(idx++)] = otherUsed[otherIdx];
						otherUsed[otherIdx] = -1;
					}
				} else {
					idx = 0;
					for (int match = 0; match < 32; match++)
						if (match < teamData[byteState[1]][16]) {
							slot[(idx++)] = byteState[1];
							slot[(idx++)] = usedSlots[match];
							usedSlots[match] = -1;
						} else {
							slot[(idx++)] = byteState[1];
							slot[(idx++)] = -1;
						}
				}
			} else {
				switch (stage) {
				case 1:
					prevStart = 0;
					idx = 16;
					break;
				case 2:
					prevStart = 16;
					idx = 8;
					break;
				case 3:
					prevStart = 24;
					idx = 4;
					break;
				case 4:
					prevStart = 28;
					idx = 2;
				}

				int nIdx = 0;
				for (int match = 0; match < idx; match++) {
					short[] prevMatch = cupTies[(prevStart + match)];
					if (prevMatch[0] != -1)
						if (prevMatch[1] == -1) {
							slot[(nIdx++)] = prevMatch[6];
							slot[(nIdx++)] = prevMatch[0];
						}
					else if (prevMatch[3] > prevMatch[4]) {
						slot[(nIdx++)] = prevMatch[6];
						slot[(nIdx++)] = prevMatch[0];
					} else {
						slot[(nIdx++)] = prevMatch[7];
						slot[(nIdx++)] = prevMatch[1];
					}
					else {
						slot[(nIdx++)] = prevMatch[7];
						slot[(nIdx++)] = prevMatch[1];
					}
				}
			}

			for (int match = 0; match < matchCount << 1; match++) {
				int pos1 = 0;
				int pos2 = 0;
				do {
					pos1 = (nextRandom() & 0xFF) % (matchCount << 1);
					pos2 = (nextRandom() & 0xFF) % (matchCount << 1);
				} while (pos1 == pos2);
				int temp1 = slot[(pos1 << 1)];
				int temp2 = slot[((pos1 << 1) + 1)];
				slot[(pos1 << 1)] = slot[(pos2 << 1)];
				slot[((pos1 << 1) + 1)] = slot[((pos2
						<< 1) + 1)];
				slot[(pos2 << 1)] = (short) temp1;
				slot[((pos2 << 1) + 1)] = (short) temp2;
			}
			for (int match = 0; match < matchCount; match++) {
				short[] added = new short[9];
				added[6] = slot[(match << 2)];
				added[0] = slot[((match << 2) + 1)];
				added[7] = slot[((match << 2) + 2)];
				added[1] = slot[((match << 2) + 3)];
				added[8] = 2;
				added[2] = cupRoundDates[stage];
				added[3] = -1;
				added[4] = -1;
				added[5] = teamData[added[6]][(18 + added[0] * 61 + 9)];
				cupTies[(matchIdx + match)] = added;
				if (((added[6] != byteState[1]) || (added[0] != byteState[2]))
						&& ((added[7] != byteState[1]) || (added[1] != byteState[2])))
					continue;
				queueMatch(added, 2);
				ownCupTies[stage] = added;
			}

			commandBuffer[0] = 11;
			commandBuffer[1] = cupRoundDates[stage];
			commandBuffer[2] = 1;

			addSlot(commandBuffer, false);
			return true;
		}
		bonusPending = true;
		cupRound = 4;
		return false;
	}

	/**
	 * In-place quicksort of the inclusive range l..r in descending key order. Each swap of sortKeys
	 * is mirrored in pairedIds so the two arrays stay paired.
	 */
	private static void sortByKey(short[] pairedIds, byte[] sortKeys, int l, int r) {
		int in = l;
		int jn = r;
		byte pivot = sortKeys[((l + r) / 2)];
		for (;;) {
			while (sortKeys[in] > pivot) {
				in++;
			}
			while (sortKeys[jn] < pivot) {
				jn--;
			}
			if (in <= jn) {
				int v = sortKeys[in];
				sortKeys[in] = sortKeys[jn];
				sortKeys[jn] = ((byte) v);
				int u = pairedIds[in];
				pairedIds[in] = pairedIds[jn];
				pairedIds[jn] = ((short) u);
				in++;
				jn--;
			}
			if (in > jn)
				break;
		}
		if (l < jn) {
			sortByKey(pairedIds, sortKeys, l, jn);
		}
		if (in < r)
			sortByKey(pairedIds, sortKeys, in, r);
	}

	private static void sortPaired(short[][] pairedRows, short[] sortKeys, int l, int r) {
		int in = l;
		int jn = r;

		short pivot = sortKeys[((l + r) / 2)];
		short[] swap = null;
		for (;;) {
			while (sortKeys[in] > pivot) {
				in++;
			}
			while (sortKeys[jn] < pivot) {
				jn--;
			}
			if (in <= jn) {
				short v = sortKeys[in];
				sortKeys[in] = sortKeys[jn];
				sortKeys[jn] = v;
				swap = pairedRows[in];
				pairedRows[in] = pairedRows[jn];
				pairedRows[jn] = swap;
				in++;
				jn--;
			}
			if (in > jn)
				break;
		}
		if (l < jn) {
			sortPaired(pairedRows, sortKeys, l, jn);
		}
		if (in < r)
			sortPaired(pairedRows, sortKeys, in, r);
	}

	private static int buildMatchday(short leagueIdx, short matchDate) {
		int found = 0;

		for (int m = 0; m < matchesPerRound[leagueIdx]; m++) {
			roundMatches[leagueIdx][m][3] = -1;
			roundMatches[leagueIdx][m][4] = -1;
		}

		// Looks for the matchday whose date equals matchDate and rebuilds its pairings. It then
		// bubble-sorts the matches of ownLeague ascending by the first 8 bytes of the home
		// player's record.
		for (int i = 0; i < roundCounts[leagueIdx]; i++) {
			if (roundSchedule[leagueIdx][i][1] == matchDate) {
				generatePairings(leagueIdx, roundSchedule[leagueIdx][i][0],
						teamData[leagueIdx][16], matchDate, -1);

				byte ownLeague = byteState[1];

				short[] tq = null;
				for (int n = 0; n < matchesPerRound[ownLeague] - 1; n++)
					for (int r = 0; r < matchesPerRound[ownLeague] - 1
							- n; r++) {
						byte a = (byte) roundMatches[ownLeague][r][0];
						byte b = (byte) roundMatches[ownLeague][(r + 1)][0];
						int result = 0;
						for (int s = 0; s < 8; s++)
							if ((result = teamData[ownLeague][(18 + a
									* 61 + s)] - teamData[ownLeague][(18 + b
									* 61 + s)]) != 0)
								break;
						if (result <= 0)
							continue;
						tq = roundMatches[ownLeague][r];
						roundMatches[ownLeague][r] = roundMatches[ownLeague][(r + 1)];
						roundMatches[ownLeague][(r + 1)] = tq;
					}

				found = 1;
				break;
			}
		}

		return found;
	}

	private static void computeStandings(short leagueIdx) {
		for (int r = 0; r < matchesPerRound[leagueIdx]; r++) {
			int homePoints = 0;
			int awayPoints = 0;
			short[] match = roundMatches[leagueIdx][r];
			int result = 0;
			int score = match[3];
			int result2 = 0;
			int score2 = match[4];

			if (score > score2) {
				homePoints = 3;
				awayPoints = 0;
			} else if (score < score2) {
				homePoints = 0;
				awayPoints = 3;
			} else {
				homePoints = 1;
				awayPoints = 1;
			}

			result = score - score2;
			result2 = score2 - score;

			updateStanding(leagueIdx, match[0], (short) homePoints,
					(short) result);

			updateStanding(leagueIdx, match[1], (short) awayPoints,
					(short) result2);
		}

		short[][] tableRows = leagueTables[leagueIdx];
		short slotCount = teamData[leagueIdx][16];
		short[] sortKeys = new short[slotCount];
		for (int i = 0; i < slotCount; i++) {
			short[] res = tableRows[i];
			sortKeys[i] = ((short) (res[2] * 3 + res[3]));
		}
		sortPaired(tableRows, sortKeys, 0, slotCount - 1);

		// sortKeys has already been permuted with tableRows, so it is refilled from the sorted
		// rows: index 5 holds the goal difference.
		for (int i = 0; i < slotCount; i++) {
			short[] res = tableRows[i];

			sortKeys[i] = res[5];
		}

		// Within each run of equal points, order by goal difference.
		int r = 0;
		int k = 1;
		do {
			if (tableRows[r][2] * 3 + tableRows[r][3] == tableRows[k][2] * 3
					+ tableRows[k][3]) {
				if (k == slotCount - 1) {
					sortPaired(tableRows, sortKeys, r, k);
					k++;
					k++;
					r = k;
				} else {
					k++;
				}
			} else {
				sortPaired(tableRows, sortKeys, r, k - 1);
				r = k;
				k++;
			}
		} while (k < slotCount);
	}

	private static void updateStanding(short leagueIdx, short slotId,
			short pointsChange, short scoreChange) {
		for (int j = 0; j < teamData[leagueIdx][16]; j++)
			if (slotId == leagueTables[leagueIdx][j][0]) {
				leagueTables[leagueIdx][j][1]++;
				switch (pointsChange) {
				case 3:
					leagueTables[leagueIdx][j][2]++;
					break;
				case 1:
					leagueTables[leagueIdx][j][3]++;
					break;
				case 0:
					leagueTables[leagueIdx][j][4]++;
				}

				leagueTables[leagueIdx][j][5] += scoreChange;
				break;
			}
	}

	private static byte[] randomGoals(byte homeLeague, byte homeClubSlot, byte awayLeague,
			byte awayClubSlot) {
		byte[] out = new byte[2];

		byte homeStrength = teamData[homeLeague][(18 + homeClubSlot * 61 + 12)];

		byte awayStrength = teamData[awayLeague][(18 + awayClubSlot * 61 + 12)];

		// The +1 favours side 1. It gets up to 2 goals once its strength leads by 3, while side
		// 2 needs a lead of 4. Example: 10 against 7 gives t1 = 1 and t2 = 0.
		byte t1 = (byte) ((homeStrength - awayStrength + 1) / 4);
		byte t2 = (byte) ((awayStrength - homeStrength) / 4);

		int g1 = 0;
		int g2 = 0;

		if (t1 > 0) {
			g1 = 3;
		} else {
			g1 = 2;
		}
		if (t2 > 0) {
			g2 = 3;
		} else {
			g2 = 2;
		}

		out[0] = ((byte) ((nextRandom() & 0xFF) % g1));
		out[1] = ((byte) ((nextRandom() & 0xFF) % g2));

		return out;
	}

	private static void simulateRound(short teamId, boolean secondHalf) {
		byte homeGoals;
		byte awayGoals;
		// When secondHalf is false the scores start fresh; otherwise random goals are added to the
		// stored ones.
		if (!secondHalf) {
			for (int m = 0; m < matchesPerRound[teamId]; m++) {

				byte[] res = randomGoals(
						(byte) teamId,
						(byte) roundMatches[teamId][m][0],
						(byte) teamId,
						(byte) roundMatches[teamId][m][1]);

				homeGoals = res[0];
				awayGoals = res[1];
				roundMatches[teamId][m][3] = homeGoals;
				roundMatches[teamId][m][4] = awayGoals;

				if ((teamId == byteState[1])
						&& ((byteState[2] == roundMatches[teamId][m][0]) || (byteState[2] == roundMatches[teamId][m][1]))) {
					// The player's own match always takes the score held in matchStats rather than
					// the random one.
					roundMatches[teamId][m][3] = matchStats[0];
					roundMatches[teamId][m][4] = matchStats[1];
				}

			}

		} else {
			for (int m = 0; m < matchesPerRound[teamId]; m++) {
				byte[] res = randomGoals(
						(byte) teamId,
						(byte) roundMatches[teamId][m][0],
						(byte) teamId,
						(byte) roundMatches[teamId][m][1]);

				homeGoals = res[0];
				awayGoals = res[1];

				roundMatches[teamId][m][3] = ((short) (roundMatches[teamId][m][3] + homeGoals));
				roundMatches[teamId][m][4] = ((short) (roundMatches[teamId][m][4] + awayGoals));

				if ((teamId == byteState[1])
						&& ((byteState[2] == roundMatches[teamId][m][0]) || (byteState[2] == roundMatches[teamId][m][1]))) {
					roundMatches[teamId][m][3] = matchStats[0];
					roundMatches[teamId][m][4] = matchStats[1];
					switch (byteState[20]) {
					case 1:
						if (byteState[2] == roundMatches[teamId][m][0]) {
							roundMatches[teamId][m][3] = 2;
							roundMatches[teamId][m][4] = 0;
						} else {
							roundMatches[teamId][m][3] = 0;
							roundMatches[teamId][m][4] = 2;
						}
						break;
					case 2:
						if (byteState[2] == roundMatches[teamId][m][0]) {
							roundMatches[teamId][m][3] = 0;
							roundMatches[teamId][m][4] = 1;
						} else {
							roundMatches[teamId][m][3] = 1;
							roundMatches[teamId][m][4] = 0;
						}
						break;
					case 3:
						if (m < matchesPerRound[teamId] / 2) {
							roundMatches[teamId][m][3] = 0;
							roundMatches[teamId][m][4] = 1;
						} else {
							roundMatches[teamId][m][3] = 1;
							roundMatches[teamId][m][4] = 0;
						}
						break;
					}

					short[] history = new short[5];
					if (byteState[2] == roundMatches[teamId][m][0]) {
						history[0] = roundMatches[teamId][m][3];
						history[1] = roundMatches[teamId][m][4];
						history[2] = roundMatches[teamId][m][1];
						history[3] = 0;
						history[4] = 0;
					} else {
						history[0] = roundMatches[teamId][m][4];
						history[1] = roundMatches[teamId][m][3];
						history[2] = roundMatches[teamId][m][0];
						history[3] = 1;
						history[4] = 0;
					}
					pushHistory(history);

					short date = roundMatches[teamId][m][2];
					short[] entry = null;
					for (int i = 0; i < roundCounts[byteState[1]]; i++) {
						if (compareDates(date, ownFixtures[i][2]) == 1) {
							entry = ownFixtures[i];
							break;
						}
					}
					if (entry == null)
						continue;
					entry[3] = roundMatches[teamId][m][3];
					entry[4] = roundMatches[teamId][m][4];
				}

			}

		}

	}

	// Round-robin pairings for one matchday; a negative offset swaps home and away.
	private static void generatePairings(short teamIdx, int offset, int teams,
			short date, int idx) {
		int dayIndex = offset;

		if (offset < 0) {
			dayIndex = -dayIndex - 1;
		}

		int matches = teams / 2;
		int rotation = 0;
		int cellRow = 0;
		if ((dayIndex & 1) == 0) {
			rotation = dayIndex / 2;
		} else {
			rotation = (teams - 1) / 2;
			rotation += dayIndex / 2;
			rotation++;
		}

		// Circle method: team teams-1 stays fixed and the rest rotate. With 4 teams, dayIndex 0
		// gives 0-3, 1-2 and dayIndex 1 gives 3-2, 0-1. teams is assumed even.
		for (int i = 0; i < matches; i++) {
			int a = (rotation + i) % (teams - 1);
			int b = 0;

			if (i == 0) {
				if ((dayIndex & 1) != 0) {
					b = a;
					a = teams - 1;
				} else {
					b = teams - 1;
				}
			} else {
				b = (teams - 1 - i + rotation) % (teams - 1);
			}

			if (offset < 0) {
				roundMatches[teamIdx][cellRow][0] = ((short) b);
				roundMatches[teamIdx][cellRow][1] = ((short) a);
			} else {
				roundMatches[teamIdx][cellRow][0] = ((short) a);
				roundMatches[teamIdx][cellRow][1] = ((short) b);
			}
			roundMatches[teamIdx][cellRow][2] = date;
			roundMatches[teamIdx][cellRow][6] = teamIdx;
			roundMatches[teamIdx][cellRow][7] = teamIdx;

			if ((teamIdx == byteState[1])
					&& ((roundMatches[teamIdx][cellRow][0] == byteState[2]) || (roundMatches[teamIdx][cellRow][1] == byteState[2]))) {
				int field = 18 + roundMatches[teamIdx][cellRow][0] * 61 + 9;

				int rnd = (nextRandom() & 0xFFFF) % 20;

				int val = (teamData[teamIdx][field] * (rnd + 80) << 16) / 100 >> 16;
				roundMatches[teamIdx][cellRow][5] = ((short) val);
			}

			// An idx of -1 means the caller wants only the roundMatches rows, not an ownFixtures entry.
			if ((idx != -1) && (teamIdx == byteState[1])
					&& ((byteState[2] == a) || (byteState[2] == b))) {
				ownFixtures[idx][0] = roundMatches[teamIdx][cellRow][0];
				ownFixtures[idx][1] = roundMatches[teamIdx][cellRow][1];
				ownFixtures[idx][6] = byteState[1];
				ownFixtures[idx][7] = byteState[1];
				ownFixtures[idx][8] = 1;
				ownFixtures[idx][2] = date;
			}
			cellRow++;
		}
	}

	public static byte ordinalSuffix(int n) {
		int nn = n;
		if (nn < 0)
			nn = -nn;
		byte suffix = ordinalSuffixes[(nn % 10)];
		if (nn > 10) {
			nn %= 100;
			if (nn == 11)
				suffix = 3;
			else if (nn == 12)
				suffix = 3;
			else if (nn == 13)
				suffix = 3;
		}
		return suffix;
	}


	public static void collectCandidates( byte[] criteria, int flags )
	{
	   int			i = 0					;
	   int			idBase = 0					;
	   int			k = 0					;
	   short 	slotCount 				;
	   short 	entry 				;

			cardIds[3]	= 0		;
			byte[]	sortKeys=null;

			if ( byteState[3] <	byteState[16] )
			{
				 slotCount	=	teamData			[	byteState[3]				][16]							;
				if ( byteState[4]	<	slotCount )
				{
   				sortKeys		=	new	byte[20]									;
          idBase 			= 18  + 61		*	byteState[4]  +	13		;
         	for ( i = 0 ; i	< 20			; 	i++	)
         	{
                entry 	=	(short)	( (teamData[	byteState[3]	][	idBase	+	(i<<1)		] & 0xff ) << 8		|		teamData[	byteState[3]	][	idBase	+	(i<<1) + 1		] & 0xff )		;
             if ((!containsInList	( entry ))	&&	isCandidate(	criteria ,	entry 	) )
             {
                 			candidates[cardIds[3]] =	entry				;
             	sortKeys[cardIds[ 3	]] =	decodeEntry	(	entry	, entryBuffer	)[26]			;
                 			cardIds[3]++;
	}
	}
	}	 else	{
               				sortKeys		=	new	byte[200]										;
                    for ( k	=	0	;	k	<	slotCount	;	k	++	) {
                        idBase = 18  + k*61   + 13		;
                				for ( i	= 0	;	i	< 20		;	i++	)
                				{
                        entry 	=	(short)	( (teamData[	byteState[3]	][	idBase	+	(i<<1)		] & 0xff ) << 8		|		teamData[	byteState[3]	][	idBase	+	(i<<1) + 1		] & 0xff )		;
                             if ((!containsInList	( entry ))	&&	isCandidate(	criteria ,	entry 	) && entry != (short)0xffff)
                             {
                                 			candidates[cardIds[3]] =	entry				;
                             	sortKeys	[	cardIds[ 3	]]=decodeEntry( entry, entryBuffer )[ 26 ];
                             	cardIds [ 3 ] ++;
                             }
                          }
                      }
				}
	}
	else
	{
               				sortKeys		=	new	byte[1500]								;

		for ( k=0;k < byteState[16] ; k++ )
		{
			slotCount=teamData[ k ][ 16 ];
			for ( i=0;i < slotCount;i++ )
				{
				for (int l=0;l < 20;l++)
				{
					idBase = 18  + i*61   + 13		;
					entry =	(short)	( (teamData[	k	][	idBase	+	(l<<1)	] & 0xff ) << 8 | teamData[k	][	idBase	+	(l<<1) + 1	] & 0xff );
					if ( isCandidate( criteria, entry ) && entry!=(short)0xffff )
					{
						// skip entries of the own team slot
						if ( ( byteState[	2	] != i )||( byteState [ 1 ] != k ) )
						{
							candidates[ cardIds[3] ] = entry;
							sortKeys[cardIds[3]] = decodeEntry( entry, entryBuffer )[26];
							cardIds[3]++;
						}

					}
				}
			}
         }
         }

		if ( candidates != null )
		{
                     // Candidates are ordered by decoded byte 26, which sortKeys holds in step
                     // with them. cardIds[3] is the count.
                     if ( cardIds[3] > 0 ) sortByKey(candidates, sortKeys, 0, cardIds[3]);

		}
   }

   private static boolean isCandidate(byte[] criteria,short entryId )
   {
      boolean bRet = true;
      if (entryId == (short)0xffff) return false;
      byte[] entry = decodeEntry(entryId, entryBuffer);
      if (((flags[entryId][0] & 2) != 0)) bRet=false;
      if (entry[26] > criteria[3]) bRet = false;
      if (lookupLevel(entry) != criteria[2]) bRet = false;
      // criteria[4] to criteria[10] are minimums for entry[16] to entry[22], and a threshold of
      // zero or less is ignored. For i = 16, entry[16] is compared with criteria[4].
      for (int i = 16; i <= 22; i++) {
         if ((entry[i] >= criteria[i+4-16])||(criteria[i+4-16]<=0)) {
         } else {
            bRet = false;
         }
      }

      return bRet;
   }

   public static void storeRecord(byte[] bytes, int entryId, int index)
   {
      System.arraycopy(bytes, 0, resultRows[index], 0, 16);
      resultRows[index][16] = bytes[26];
      resultRows[index][17] = (byte)(entryId >> 8);
      resultRows[index][18] = (byte)(entryId);
      int locationKey = findLocation(entryId);
      resultRows[index][18] = (byte)(locationKey >> 8);
      resultRows[index][19] = (byte)(locationKey);
   }
	private	static boolean containsInList(short entryId		)
	{
      int j=18+61*(byteState[2]);
      for (int i=0;i<(teamData[byteState[1]][j + 10]);i++)
      {
               if (   (short)( (teamData[byteState[1]][j + 13+(i<<1)]&0xff) << 8 | teamData[byteState[1]][j + 13+(i<<1)+1] & 0xff ) == entryId )
                   return true;

      }
		return false	;

	}

   // returns the slot in the high byte and the team in the low byte, or -1
   public static int findLocation( int entryId ) {
      int i = 0;
      for (int k = 0; k < byteState[16]; k++) {
         for (int l = 0; l < teamData[k][16]; l++) {
            i = 18 + (l) * 61 + 13;
            for (int i1=0;i1 < 20;i1++)
			  {
					if (   ( (teamData[k][i]&0xff) << 8 | teamData[k][i+1] & 0xff ) == entryId )
					{
						return ((byte)l&0xff)<<8|((byte)k&0xff);
					}
               i += 2;
		}
         }
      }
      return -1;
   }
	private	static 	void	updateSlotScores( int	slotIndex	,	boolean	settle	,	int	phase	)
	{
		short[]		  row	= 	null	           			;
		int				i		= 	0			                	;
		byte		   	firstRow	=	levelOffset(	cupRound	)	;
		byte			rowCount	=	levelSize(	cupRound	)	;
      byte[]         newGoals     =null;
      short[]        leg          =null;

		if ( !settle )
		{
			for ( i = 0 ; i < rowCount ; i++  )
			{
				row = cupTies[ i	+	firstRow ]		;

				if (phase	 == 0 || phase	 == 1)
				{
						newGoals	=	randomGoals(	(byte)row[6]	,	(byte)row[0]	,	(byte)row[7]	,	(byte)row[1]	)	;
					row[3]			=	newGoals[0]	;
					row[4]			=	newGoals[1]	;
				}

				if (	( row[0]	==	byteState[2]	&&	row[6]	==	byteState[1]	)	||
						( row[1]	==	byteState[2]	&&	row[7]	==	byteState[1]	))
				{
					if (	byteState[20]	== 0	)
					{
						if (	( phase	== 0 )	|| ( phase	== 2 )	)
						{
							row[3]	=	matchStats[0]	;
							row[4]	=	matchStats[1]	;
						}
					} else if	(	byteState[20]	== 1	)
					{
						if (	row[0]	==	byteState[2]	&&	row[6]	==	byteState[1]	)
						{
							row[3]	=	3		;
							row[4]	=	0		;
						} else {
							row[3]	=	0		;
							row[4]	=	3		;
						}
					}
				}
			}
		} else
		{
			for ( i = 0 ; i < rowCount ; i++  )
			{
				row			=	cupTies[	i	+	firstRow	]			;
				if ( phase	== 0	||	phase	== 1 )
				{
					// draws are not allowed here
					while (	true	)
					{
							newGoals	=	randomGoals(	(byte)row[6]	,	(byte)row[0]	,	(byte)row[7]	,	(byte)row[1]	)	;
						row[3]	+=	newGoals[0]	;
						row[4]	+=	newGoals[1]	;
						if (	row[3]	!= row[4]	)
						{
							break 	;
						}
					}
				}

				if (	( phase	== 0 )	||	( phase	==	2 ))
				{
					if (	row[0]	==	byteState[2]	&&	row[6]	==	byteState[1]	)
					{
						row[3]	=	matchStats[0]	;
						row[4]	=	matchStats[1]	;
						if (	row[3]	>	row[4]	&&
								row[8]	== 2		)
						{
							// ownCupRound counts own wins in rows with row[8] == 2 and never exceeds
							// 4.
							ownCupRound++	;
							if ( ownCupRound >=	5	) ownCupRound	= 4;
						}
					} else if	(	row[1]	==	byteState[2]	&& row[7]	==	byteState[1]	)
					{
						row[3]	=	matchStats[0]			;
						row[4]	=	matchStats[1]			;
						if (	row[4]	>	row[3]	&&
								row[8]	== 2		)
						{
							ownCupRound++	;
							if ( ownCupRound >=	5	) ownCupRound	= 4;
						}
					}
				}
				if (	(	( phase	== 0 )	||	( phase	== 2	)	)&&
					(	( row[0]	==	byteState[2]	&& row[6]	==	byteState[1]	)					||
						( row[1]	==	byteState[2]	&& row[7]	==	byteState[1] ))			)
				{
					if ( byteState[20]	== 0 )
					{
								row[3]			=	matchStats[0]	;
						  			row[4]			=	matchStats[1]	;
					}
					leg	=	new	short[5]		;
					if ( byteState[2]	==	row[0]	&& row[6]	==	byteState[1]	)
					{
						leg[0]	= row[3]	;
						leg[1]	= row[4]	;
						leg[2]	= row[1]	;
						leg[3]	= 0x00	;
					} else	{
						leg[0]	= row[4]	;
						leg[1]	= row[3]	;
						leg[2]	= row[0]	;
						leg[3]	= 0x01	;
					}
					leg[4]	=	0x01		;
					pushHistory(	leg	)	;
				}
			}
		}
	}

	/**
	 * True when pairSlot as slot and pairLeague as team appear on either side of any row of the
	 * level.
	 */
	public	static 	boolean	containsPair(	short	pairSlot	,	short	pairLeague	,byte	level	)
	{
				int		i		=	0					;
				byte	firstRow	=	levelOffset(	level	)	;
				byte	rowCount	=	levelSize(	level	)	;
		for ( 	i	=	0	;	i	<	rowCount	;	i++	)
		{
			if ( cupTies[	i	+	firstRow	][	0	]	==	pairSlot	&&
					cupTies[	i	+	firstRow	][	6	]	==	pairLeague		)
			{
				return true		;
			}
			if ( cupTies[	i	+	firstRow	][	1	]	==	pairSlot	&&
					cupTies[	i	+	firstRow	][	7	]	==	pairLeague		)
			{
				return true		;
			}
		}
		return false		;

	}

	 /**
	  * Levels share cupTies: each level's rows start where the previous level's end, 16 + 8 +
	  * 4 + 2 + 1 rows in all. Level 2 uses rows 24 to 27. An unknown level gives -1 here and in
	  * levelSize, so loops bounded by levelSize run zero times.
	  */
	 public	static byte	levelOffset(	byte level	)
	{
		switch	(	level	)
		{
			case	0	:
				return	0	;
			case	1	:
				return 16	;
			case	2	:
				return 24	;
			case	3	:
				return 28	;
			case	4	:
				return 30	;
			default	:
				return -1	;
		}
	}

		public static byte levelSize(	byte level	)
	{
		switch (	level	)
		{
			case	0	:
				return	16	;
			case	1	:
				return 8	;
			case	2	:
				return 4	;
			case	3	:
				return 2	;
			case	4	:
				return 1	;
			default	:
				return -1	;
		}
	}

	private	static	void	adjustValue(	short team	,	short slot	,	int delta	)
	{
		teamData[team][18 + slot*61 + 12] += delta;
		if (teamData[team][18 + slot*61 + 12] > limits[team][0])
		{
			teamData[team][18 + slot*61 + 12] = limits[team][0];
		}
		else if (teamData[team][18 + slot*61 + 12] < limits[team][1])
		{
			teamData[team][18 + slot*61 + 12] =	limits[team][1]	;
		}
	}

	public	static void attemptPurchase(int id, int buyerLeague, int buyerSlot, int z, int offerMillions)
	{
      int result = 0x94;
      short reasonCode = 0x04;

		if (!hasFreeSlot(byteState[1], byteState[2])) {
         // no free slot
         result = 0x94;
         reasonCode = 0x04;
      } else {
         // Price in millions: an offerMillions of 3 needs counters[3] of at least 3000000.
         if ( offerMillions * 1000000 <= counters[3]) {
            // affordable
            result = 0x16;
            reasonCode = 0x00;
				flags[id][0] |= 2;
				short dueDate = addDays(cardIds[4], 7)				;
				(commandBuffer)[ 0 ] = 3						;
				(commandBuffer)[ 1 ] = dueDate		;
				(commandBuffer)[ 2 ] = 1						;
				(commandBuffer)[ 3 ] = (short)id			;
				(commandBuffer)[ 4 ] = (short)(buyerSlot)	;
				(commandBuffer)[ 5 ] = (short)(buyerLeague)	;
				(commandBuffer)[ 6 ] = (short)(offerMillions)	;
				(commandBuffer)[ 7 ] = (short)(z)	;
				(commandBuffer)[ 8 ] = 0					;
				addSlot(commandBuffer, false)		;
         } else {
            // not affordable
            int x1 = nextRandom()&0xffff;
            int y1 = x1%2;
            result = 0x94;
            reasonCode = (short)(2+y1);
         }
      }
      // The reply is queued for every outcome. buyerLeague goes in the high byte and buyerSlot in
      // the low byte of one short.
      queueMessage(1, 0, result, reasonCode, cardIds[4], (short)1, (short)id, (short)(((byte)buyerLeague&0xff)<<8|((byte)buyerSlot&0xff)), (short)offerMillions);

	}

   private static int findEntrySlot( byte leagueIdx, byte slotId, short entryId) {
      for (int i=0;i < 20;i++) {
         short entry = (short)( ( teamData[leagueIdx][(18+slotId*61)+13+(i<<1)] & 0xff ) << 8 | teamData[leagueIdx][(18+slotId*61)+13+(i<<1)+1]&0xff );
         if ( entry == entryId && entry != -1 )
               return i;
      }
      return -1;
   }

   private static int swapInEntry(short entryId) {
      int i1=0;
      int v = findLocation(entryId);
      byte leagueIdx = (byte)(v);
      byte slotId = (byte)(v>>8);
      short replacementId = -1;
      short reserveId = -1;
      int k = 0;
      byte score = 0;
      // Returns -1 when entryId is in no team, otherwise 0.
      if (v == -1) return -1;
	  int i = findEntrySlot(leagueIdx, slotId, entryId);
	  score = decodeEntry( entryId, entryBuffer )[23];
	  if (i < 11) {
		for (i1=11;i1 < 20;i1++) {
			k = 18+(slotId)*61+13+(i1<<1);
			reserveId = (short)( ( ( teamData[leagueIdx][k]&0xff ) << 8 | teamData[leagueIdx][k+1]&0xff ));
			if ((reserveId!=-1)&&(score==decodeEntry( reserveId, entryBuffer )[23])) {
				teamData[leagueIdx][k]=(byte)(entryId>>8);
				teamData[leagueIdx][k+1]=(byte)(entryId);
				k = 18+(slotId)*61+13+(i<<1);
				teamData[leagueIdx][k]=(byte)(reserveId>>8);
				teamData[leagueIdx][k+1]=(byte)(reserveId);
				flags[reserveId][0] |= 4;
				break;
			}
		}
	  }
      i=findEntrySlot(leagueIdx, slotId, entryId);
      short posIndex=slotId;
      short teamIndex=leagueIdx;
      score = decodeEntry( entryId, entryBuffer )[23];
      // replacement: same place and type first, then same type, then same place, then any
      for (i1=0;i1 < counters[26];i1++) {
         // Each pass takes the first matching spare player, flags it with bit 4 and clears it to -1
         // so it cannot be picked twice. If no pass finds one, replacementId stays -1 and the
         // references below that held entryId become 0xffff.
         if ((sparePlayers[i1][0]&0xffff)!=0xffff) {
            short temp3=sparePlayers[i1][0];
            decodeEntry(temp3, entryBuffer);
            if (sparePlayers[i1][1]==(short)( ((short)( teamIndex&0xff )) << 8 | ((byte)( posIndex ))&0xff ) && entryBuffer[23]==score) {
               replacementId=temp3;
               flags[replacementId][0] |= 4;
               sparePlayers[i1][0]=-1;
               break;
            }
         }
      }
      if (replacementId==-1) {
         for (i1=0;i1 < counters[26];i1++) {
            if ((sparePlayers[i1][0]&0xffff)!=0xffff) {
               decodeEntry(sparePlayers[i1][0], entryBuffer);
               if (entryBuffer[23]==score) {
                  replacementId=(sparePlayers[i1][0]);
                  flags[replacementId][0] |= 4;
                  sparePlayers[i1][0]=-1;
                  break;
               }
            }
         }
      }
      if (replacementId==-1) {
         for (i1=0;i1 < counters[26];i1++) {
            if ((sparePlayers[i1][0]&0xffff)!=0xffff) {
               if (sparePlayers[i1][1]==(short)( ((short)( teamIndex&0xff )) << 8 | ((byte)( posIndex ))&0xff )) {
                  replacementId=sparePlayers[i1][0];
                  flags[replacementId][0] |= 4;
                  sparePlayers[i1][0]=-1;
                  break;
               }
            }
         }
      }
      if (replacementId==-1) {
         for (i1=0;i1 < counters[26];i1++) {
            if ((sparePlayers[i1][0]&0xffff)!=0xffff) {
               replacementId=sparePlayers[i1][0];
               flags[replacementId][0] |= 4;
               sparePlayers[i1][0]=-1;
               break;
            }
         }
      }
      if (replacementId!=-1) {
			teamData[leagueIdx][(18+slotId*61)+13+(i<<1)]=(byte)(replacementId>>8);
			teamData[leagueIdx][(18+slotId*61)+13+(i<<1)+1]=(byte)(replacementId);
		  }
		  k = 18+(slotId)*61+53;
		  if ((short)( ( ( teamData[leagueIdx][k]&0xff ) << 8 | teamData[leagueIdx][k+1]&0xff )) == entryId) {
			teamData[leagueIdx][k]=(byte)(replacementId>>8);
			teamData[leagueIdx][k+1]=(byte)(replacementId);
		   }
		  k = 18+(slotId)*61+55;
		  if ((short)( ( ( teamData[leagueIdx][k]&0xff ) << 8 | teamData[leagueIdx][k+1]&0xff )) == entryId) {
			teamData[leagueIdx][k]=(byte)(replacementId>>8);
			teamData[leagueIdx][k+1]=(byte)(replacementId);
		   }
		  k = 18+(slotId)*61+57;
		  if ((short)( ( ( teamData[leagueIdx][k]&0xff ) << 8 | teamData[leagueIdx][k+1]&0xff )) == entryId) {
			teamData[leagueIdx][k]=(byte)(replacementId>>8);
			teamData[leagueIdx][k+1]=(byte)(replacementId);
		   }
		  k = 18+(slotId)*61+59;
		  if ((short)( ( ( teamData[leagueIdx][k]&0xff ) << 8 | teamData[leagueIdx][k+1]&0xff )) == entryId) {
			teamData[leagueIdx][k]=(byte)(replacementId>>8);
			teamData[leagueIdx][k+1]=(byte)(replacementId);
		   }

		  // entryId then takes the first empty position of the own slot and raises its count at
		  // +10. If that slot has no empty position, nothing is added.
		  for (i1=0;i1 < 20;i1++) {
			v=18+61*byteState[2]+13+(i1<<1);
			if ((((short)( ( ( teamData[byteState[1]][v] & 0xff ) << 8 | teamData[byteState[1]][v+1] & 0xff )))&0xffff)==0xffff) {
			teamData[byteState[1]][v]=(byte)(entryId>>8);
			teamData[byteState[1]][v+1]=(byte)(entryId);
		  teamData[byteState[1]][18+61*byteState[2]+10]++;
		  flags[entryId][0] |= 4;
		  ownSquad[i1][27]=100;
                  ownSquad[i1][28]=6;
                  fillSlots(ownSquad, teamData, byteState[1], byteState[2]);


		  break;
		  }
		}

		  return 0;
   }

	/**
	 * targetLeague and targetSlot select the target team and slot. Returns 2 when the own slot
	 * holds fewer than 17 entries, else 0.
	 */
	public	static	int		moveEntry(	short  entryId   		,	byte    targetLeague   		,	byte        	targetSlot        		)
	{
		int listPos=0;
		int i					=	0				;
		byte ownLeague=byteState[1];
		byte ownSlot=byteState[2];
		short card=-1;
		boolean replaced = false;
		byte oldCount						;
		// oldCount keeps the count from before the removal, so oldCount - 1 is the last position
		// used by the fallback below.
		if ((oldCount=teamData[ownLeague][( (18+61*ownSlot)+10)]) < 17)
		{
			return 2;
		}
		i = findEntrySlot( ownLeague,ownSlot,entryId );
		for (listPos=0;listPos < 20;listPos++) {
			if ((card = (short)( ( teamData[ownLeague][(18+61*ownSlot)+13+(listPos<<1)] & 0xff ) << 8 | teamData[ownLeague][(18+61*ownSlot)+13+(listPos<<1)+1]&0xff )) == entryId) {
				teamData[ownLeague][(18+61*ownSlot)+13+(listPos<<1)] =(byte) 0xff;
				teamData[ownLeague][(18+61*ownSlot)+13+(listPos<<1)+1] =(byte) 0xff;
				break;
			}
		}
		if (i < 11) {
			// fill the freed place with a reserve of the same type, else with the last entry
			for (listPos=11;listPos < 20;listPos++) {
				card = (short)( ( teamData[ownLeague][(18+61*ownSlot)+13+(listPos<<1)] & 0xff ) << 8 | teamData[ownLeague][(18+61*ownSlot)+13+(listPos<<1)+1]&0xff );
				int entryType = decodeEntry( entryId, entryBuffer )[23];

				if (card != -1 && entryType == decodeEntry( card, entryBuffer )[23]) {
					teamData[ownLeague][(18+61*ownSlot)+13+(listPos<<1)]=(byte)0xff;
					teamData[ownLeague][(18+61*ownSlot)+13+(listPos<<1)+1]=(byte)0xff;
					teamData[ownLeague][(18+61*ownSlot)+13+(i<<1)]=(byte)(card>>8);
					teamData[ownLeague][(18+61*ownSlot)+13+(i<<1)+1]=(byte)(card);
					replaced=true;
					break;
				}
			}
			if (!replaced) {
				card=(short)( ( teamData[ownLeague][(18+61*ownSlot)+13+((oldCount-1)<<1)] & 0xff ) << 8 | teamData[ownLeague][(18+61*ownSlot)+13+((oldCount-1)<<1)+1]&0xff );
				teamData[ownLeague][(18+61*ownSlot)+13+((oldCount-1)<<1)]=(byte)0xff;
				teamData[ownLeague][(18+61*ownSlot)+13+((oldCount-1)<<1)+1]=(byte)0xff;
				teamData[ownLeague][(18+61*ownSlot)+13+(i<<1)]=(byte)(card>>8);
				teamData[ownLeague][(18+61*ownSlot)+13+(i<<1)+1]=(byte)(card);
			}
			if ( (short)( (teamData[ownLeague][(18+61*ownSlot)+53]&0xff) << 8 | teamData[ownLeague][(18+61*ownSlot)+53+1]&0xff ) == entryId)
			{
				teamData[ownLeague][(18+61*ownSlot)+53]=(byte)(card>>8);
				teamData[ownLeague][(18+61*ownSlot)+53+1]=(byte)(card);
			}
			if ( (short)( (teamData[ownLeague][(18+61*ownSlot)+55]&0xff) << 8 | teamData[ownLeague][(18+61*ownSlot)+55+1]&0xff ) == entryId)
			{
				teamData[ownLeague][(18+61*ownSlot)+55]=(byte)(card>>8);
				teamData[ownLeague][(18+61*ownSlot)+55+1]=(byte)(card);
			}
			if ( (short)( (teamData[ownLeague][(18+61*ownSlot)+57]&0xff) << 8 | teamData[ownLeague][(18+61*ownSlot)+57+1]&0xff ) == entryId)
			{
				teamData[ownLeague][(18+61*ownSlot)+57]=(byte)(card>>8);
				teamData[ownLeague][(18+61*ownSlot)+57+1]=(byte)(card);
			}
			if ( (short)( (teamData[ownLeague][(18+61*ownSlot)+59]&0xff) << 8 | teamData[ownLeague][(18+61*ownSlot)+59+1]&0xff ) == entryId)
			{
				teamData[ownLeague][(18+61*ownSlot)+59]=(byte)(card>>8);
				teamData[ownLeague][(18+61*ownSlot)+59+1]=(byte)(card);
			}
		}
		teamData[ownLeague][(18+61*ownSlot)+10]--;
		short posIndex=ownSlot;
		short teamIndex=ownLeague;
		{
		short[] shorts=new short[20];
			for (int index=11;index < 20;index++)
			{
				i=18+(posIndex*61) + (13+(index<<1));
	           shorts[index]=(short)( ( ( teamData[(teamIndex)][i] & 0xff ) << 8 | teamData[(teamIndex)][i+1] & 0xff ) );
			}
			sortRecords(teamData[(teamIndex)], posIndex, shorts, 11, 19);
           fillSlots(ownSquad, teamData, ownLeague, ownSlot);
		}
		{
			// put the entry in place of one of the same type in the target slot
			byte entryType=decodeEntry			(entryId			,entryBuffer)[23];
			card=entryId;
			for (listPos=0;listPos < 20;listPos++) {
				short entry=(short)( ( teamData[targetLeague][(18+61*targetSlot)+13+(listPos<<1)] & 0xff ) << 8 | teamData[targetLeague][(18+61*targetSlot)+13+(listPos<<1)+1]&0xff );
				if (entry != -1 && decodeEntry			(entry,entryBuffer)[23] == entryType)
				{
					card = entry;
					teamData[targetLeague][(18+61*targetSlot)+13+(listPos<<1)]=(byte)(entryId>>8);
					teamData[targetLeague][(18+61*targetSlot)+13+(listPos<<1)+1]=(byte)(entryId);

					flags[entryId		][0] |= 4;
					break;
				}
			}
		}
		// card, the entry displaced above (or the entry itself where none of its type was there),
		// goes into the target slot's first empty position and raises that slot's count.
		for (listPos=0;listPos < 20;listPos++) {
				if ((((short)( ( teamData[targetLeague][(18+61*targetSlot)+13+(listPos<<1)] & 0xff ) << 8 | teamData[targetLeague][(18+61*targetSlot)+13+(listPos<<1)+1]&0xff ))&0xffff)==0xffff) {
					teamData[targetLeague][(18+61*targetSlot)+13+(listPos<<1)]=(byte)(card>>8);
					teamData[targetLeague][(18+61*targetSlot)+13+(listPos<<1)+1]=(byte)(card);

					teamData[targetLeague][18+targetSlot*61+10]++;
					flags[card][0] |= 4;
					break;
				}

				}

		return 0;

	}
	private	static boolean	hasFreeSlot	(	short leagueIdx	,	short slotId	)
	{
        for (int i=0;i < 20;i++)
        {
           int j=18+61*(slotId)+13+(i<<1);
           if (((short)( ( teamData[leagueIdx][j] & 0xff ) << 8 | teamData[leagueIdx][j+1] & 0xff ) & 0xffff)==0xffff)
					return	true	;

        }

		return false	;

	}
    private static byte[] bt;
    private static int button;
    private static int lastButton;
    private static int pointerX;
    private static int pointerY;
    private static int selectedIndex = -1;
    private static int[] intData;
    private static Player[] soundPlayers;

    /**
     * Claims the first of counters[26] sparePlayers rows whose id is 0xFFFF. Returns its index, or -1 when
     * all are taken.
     */
    private static int allocateSlot(short id, short location) {
        for (int slot = 0; slot < counters[26]; slot++) {
            if ((sparePlayers[slot][0] & 0xFFFF) == 65535) {
                sparePlayers[slot][0] = id;
                sparePlayers[slot][1] = location;
                return slot;
            }
        }
        return -1;
    }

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

    public static byte[][] fillLayout(int layoutIndex, int adjustIndex, byte[][] points) {
        int i = 1;
        int layoutRow = 0;
        byte rowCount = layout[layoutIndex][layoutRow];

        points[0][0] = 45;
        points[0][1] = 2;
        layoutRow++;

        for (; layoutRow < rowCount + 1; layoutRow++) {
            int rowSize = layout[layoutIndex][layoutRow];
            for (int col = 0; col < rowSize; col++) {
                if (adjustIndex == 4) {
                    points[i][0] = (byte) (col * (105 / rowSize) + 105 / (rowSize << 1) - 7);
                    points[i][1] = (byte) rowYs[layoutIndex][layoutRow - 1];
                } else {
                    points[i][0] = (byte) (col * (90 / rowSize) + 90 / (rowSize << 1));
                    points[i][1] = (byte) rowYs[layoutIndex][layoutRow - 1];
                }
                // y is the row's rowYs value plus its adjust value, truncated to a byte.
                points[i][1] = (byte) (points[i][1] + adjust[adjustIndex][layoutRow - 1]);
                if (layoutRow == 2 || (layoutIndex == 1 && layoutRow == 3)) {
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

    public static int findLayoutRow(int layoutIndex, int position) {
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
     * A null record gives 4. Otherwise record[23] indexes positionLines and must not be negative.
     */
    private static int lookupLevel(byte[] record) {
        if (record != null)
            return positionLines[record[23]];
        return 4;
    }

    /**
     * bias sums costA for the byte at offset 11 of the current record and costB for byteState[19],
     * each taken at both instructions.
     */
    private static void computeTotals() {
        int offset = 18 + byteState[2] * 61 + 11;
        byte costRow = teamData[byteState[1]][offset];

        bias = 0;
        bias += costA[costRow][instructions[0]];
        bias += costA[costRow][instructions[1]];

        bias += costB[byteState[19]][instructions[0]];
        bias += costB[byteState[19]][instructions[1]];
    }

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

    private static byte readByte() {
        if (counters[31] < 6144) {
            return saveBuffer[counters[31]++];
        }
        GameEngine.loadSave();
        return saveBuffer[counters[31]++];
    }

    public static void load() {
        counters[31] = 0;
        byteState[23] = 0;

        GameEngine.loadSave();

        readBytes(GameEngine.firstName, 8);
        readBytes(GameEngine.surname, 8);
        readBytes(GameEngine.nickname, 11);

        for (int n = 0; n < 5; n++) {
            readBytes(seasonRecords[n], 3);
        }
        for (int team = 0; team < byteState[16]; team++) {
            for (int k = 0; k < roundCounts[team]; k++) {
                readShorts(roundSchedule[team][k], 2);
            }
        }
        readBytes(roundCounts, byteState[16]);

        nextResultSlot = readByte();

        for (int n = 0; n < 5; n++) {
            readShorts(history[n], 5);
        }
        for (int n = 0; n < 20; n++) {
            readShorts(messages[n], 12);
        }
        byteState[0] = readByte();
        byteState[1] = readByte();
        byteState[3] = byteState[1];
        byteState[2] = readByte();
        byteState[4] = byteState[2];
        cardIds[0] = readShort();

        // The count comes from roundCounts for the current team, which is read just above, so this
        // loop must follow it.
        for (int n = 0; n < roundCounts[byteState[1]]; n++) {
            readShorts(ownFixtures[n], 9);
        }
        for (int team = 0; team < byteState[16]; team++) {
            for (int k = 0; k < matchesPerRound[team]; k++) {
                readShorts(roundMatches[team][k], 9);
            }
        }
        for (int team = 0; team < byteState[16]; team++) {
            for (int k = 0; k < teamData[team][16]; k++) {
                for (int m = 0; m < 6; m++) {
                    leagueTables[team][k][m] = readByte();
                }
            }
        }
        byteState[5] = readByte();

        for (int n = 0; n < 3; n++) {
            readShorts(friendlies[n], 9);
        }

        counters[4] = readInt();
        counters[5] = readInt();
        counters[6] = readInt();
        counters[7] = readInt();
        counters[8] = readInt();
        counters[9] = readInt();
        counters[3] = counters[4] + counters[5] + counters[6] + counters[7] - counters[9] - counters[8];

        instructions[0] = readByte();
        instructions[1] = readByte();

        cardIds[4] = readShort();

        int base = 18 + byteState[2] * 61;

        teamData[byteState[1]][base + 10] = readByte();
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

        if (readByte() == 1) {
            matchPending = true;
        } else {
            matchPending = false;
        }
        readShorts(nextMatch, 8);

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

        ownCupRound = readByte();
        GameEngine.viewedCupRound = cupRound = readByte();
        // cupRound must already be read, since it decides how many cupTies rows follow. Each
        // list gets a new 9-short array.
        byte listOffset = levelOffset(cupRound);
        byte listSize = levelSize(cupRound);

        for (int n = 0; n < listOffset + listSize; n++) {
            cupTies[n] = new short[9];
            readShorts(cupTies[n], 9);
        }
        readShorts(cupRoundDates, 5);
        // An ownCupRound of -1 means no ownCupTies; otherwise ownCupRound + 1 ties of 9 shorts
        // follow. It passes through one byte, so values outside -128..127 do not survive save and
        // load.
        if (ownCupRound != -1) {
            for (int n = 0; n < ownCupRound + 1; n++) {
                ownCupTies[n] = new short[9];
                readShorts(ownCupTies[n], 9);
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

            if (position >= 0 && team != -1 && slot != -1) {
                recordBase = 18 + slot * 61;
                short previous = (short) ((teamData[team][recordBase + 13 + (position << 1)] & 0xFF) << 8
                        | teamData[team][recordBase + 13 + (position << 1) + 1] & 0xFF);
                // An occupied position's previous id, if not already held in sparePlayers, is flagged
                // with 0x4 and parked in a free row, keyed by team in the high byte and slot
                // in the low byte.
                if (previous != -1) {
                    boolean found = false;
                    for (int k = 0; k < counters[26]; k++) {
                        if (previous == sparePlayers[k][0]) {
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
            if (position >= 17 && (byteState[1] != team || byteState[2] != slot)) {
                teamData[team][recordBase + 10]++;
            }
        }

        base = 18 + byteState[2] * 61;
        for (int n = 0; n < teamData[byteState[1]][base + 10]; n++) {
            ownSquad[n][27] = readByte();
            ownSquad[n][28] = readByte();
            ownSquad[n][29] = readByte();
            ownSquad[n][30] = readByte();
        }
        swapCount = readByte();
        // swapCount counts stored pairs of team and slot records to exchange. Swaps apply in
        // stored order, and save writes the table back, so the same swaps are applied on every
        // load.
        for (int n = 0; n < swapCount; n++) {
            swapLog[n][0] = readByte();
            swapLog[n][1] = readByte();
            swapLog[n][2] = readByte();
            swapLog[n][3] = readByte();

            byte firstTeam = swapLog[n][0];
            byte firstSlot = swapLog[n][1];
            byte secondTeam = swapLog[n][2];
            byte secondSlot = swapLog[n][3];

            int firstBase = 18 + firstSlot * 61;
            int secondBase = 18 + secondSlot * 61;

            // swap the two 61-byte slot records
            byte[] temp = new byte[61];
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
            if (cast) writeByte(source[n]);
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

    private static void writeByte(byte value) {
        if (counters[31] < 6144) {
            saveBuffer[counters[31]++] = value;
            return;
        }
        GameEngine.writeSave();
        saveBuffer[counters[31]++] = value;
    }

    public static void save() {
        counters[31] = 0;
        byteState[23] = 0;

        GameEngine.deleteSaveSlots();

        writeBytes(GameEngine.firstName, 8, true);
        writeBytes(GameEngine.surname, 8, true);
        writeBytes(GameEngine.nickname, 11, true);

        for (int n = 0; n < 5; n++) {
            writeBytes(seasonRecords[n], 3, false);
        }
        for (int team = 0; team < byteState[16]; team++) {
            for (int k = 0; k < roundCounts[team]; k++) {
                writeShorts(roundSchedule[team][k], 2);
            }
        }
        for (int team = 0; team < byteState[16]; team++) {
            writeByte(roundCounts[team]);
        }

        writeByte((byte) nextResultSlot);

        for (int n = 0; n < 5; n++) {
            writeShorts(history[n], 5);
        }
        for (int n = 0; n < 20; n++) {
            writeShorts(messages[n], 12);
        }
        writeByte(byteState[0]);
        writeByte(byteState[1]);
        writeByte(byteState[2]);
        writeShort(cardIds[0]);

        for (int n = 0; n < roundCounts[byteState[1]]; n++) {
            writeShorts(ownFixtures[n], 9);
        }
        for (int team = 0; team < byteState[16]; team++) {
            for (int k = 0; k < matchesPerRound[team]; k++) {
                writeShorts(roundMatches[team][k], 9);
            }
        }
        for (int team = 0; team < byteState[16]; team++) {
            for (int k = 0; k < teamData[team][16]; k++) {
                for (int m = 0; m < 6; m++) {
                    writeByte((byte) leagueTables[team][k][m]);
                }
            }
        }
        writeByte(byteState[5]);

        for (int n = 0; n < 3; n++) {
            writeShorts(friendlies[n], 9);
        }

        writeInt(counters[4]);
        writeInt(counters[5]);
        writeInt(counters[6]);
        writeInt(counters[7]);
        writeInt(counters[8]);
        writeInt(counters[9]);

        writeByte(instructions[0]);
        writeByte(instructions[1]);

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

        if (matchPending) writeByte((byte) 1);
        else
            writeByte((byte) 0);
        writeShorts(nextMatch, 8);

        short entryCount = 0;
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

        writeByte((byte) ownCupRound);
        writeByte(cupRound);

        byte listOffset = levelOffset(cupRound);
        byte listSize = levelSize(cupRound);

        for (int n = 0; n < listOffset + listSize; n++) {
            writeShorts(cupTies[n], 9);
        }
        writeShorts(cupRoundDates, 5);
        if (ownCupRound != -1) {
            for (int n = 0; n < ownCupRound + 1; n++) {
                writeShorts(ownCupTies[n], 9);
            }
        }

        int movedCount = 0;
        for (int n = 0; n < cardIds[2]; n++) {
            if ((flags[n][0] & 0x4) == 4 && findLocation(n) != -1) movedCount++;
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
            writeByte(ownSquad[n][27]);
            writeByte(ownSquad[n][28]);
            writeByte(ownSquad[n][29]);
            writeByte(ownSquad[n][30]);
        }
        writeByte(swapCount);
        for (int n = 0; n < swapCount; n++) {
            writeByte(swapLog[n][0]);
            writeByte(swapLog[n][1]);
            writeByte(swapLog[n][2]);
            writeByte(swapLog[n][3]);
        }
        GameEngine.writeSave();
    }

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
     * through playerStats[rowIndex][0] to the stored position. Otherwise it is the position itself.
     */
    public static short getSlotValue(int teamIndex, int slotIndex, int rowIndex) {
        int base = 18 + slotIndex * 61 + 13;

        if (teamIndex == byteState[1] && slotIndex == byteState[2] && counters[2] == 1) {
            short row = playerStats[rowIndex][0];
            return (short) ((teamData[teamIndex][base + (row << 1)] & 0xFF) << 8 | teamData[teamIndex][base + (row << 1) + 1] & 0xFF);
        }

        return (short) ((teamData[teamIndex][base + (rowIndex << 1)] & 0xFF) << 8 | teamData[teamIndex][base + (rowIndex << 1) + 1] & 0xFF);
    }

    public static int findSlotIndex(int teamIndex, int slotIndex, int targetValue) {
        int base = 18 + slotIndex * 61;

        if (teamIndex == byteState[1] && slotIndex == byteState[2] && counters[2] == 1) {
            for (int n = 0; n < teamData[teamIndex][base + 10]; n++) {
                short row = playerStats[n][0];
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
     * Steps guestSlot with wrap-around over teamData[guestTeam][16] entries, only when homeTeam
     * equals guestTeam and guestSlot equals homeSlot. Example with 5: 4 forward gives 0, and 0
     * back gives 4.
     */
    public static void stepGuestPastHome(boolean forward) {
        if (homeTeam == guestTeam && guestSlot == homeSlot) {
            if (forward) guestSlot++;
            else {
                guestSlot--;
            }
            if (guestSlot < 0) {
                guestSlot = (byte) (teamData[guestTeam][16] - 1);
            }
            guestSlot = (byte) ((guestSlot & 0xFF) % teamData[guestTeam][16]);
        }
    }

	public static void stepHomePastGuest(final boolean forward) {
		if (GameCanvas.homeTeam == GameCanvas.guestTeam && GameCanvas.guestSlot == GameCanvas.homeSlot) {
			if (forward) {
				GameCanvas.homeSlot = (byte)(GameCanvas.homeSlot + 1);
			}
			else {
				GameCanvas.homeSlot = (byte)(GameCanvas.homeSlot - 1);
			}
			if (GameCanvas.homeSlot < 0) {
				GameCanvas.homeSlot = (byte)(GameCanvas.teamData[GameCanvas.homeTeam][16] - 1);
			}
			GameCanvas.homeSlot = (byte)((GameCanvas.homeSlot & 0xFF) % GameCanvas.teamData[GameCanvas.homeTeam][16]);
		}
	}

	public static void logMatchEvent(final int eventKind, final int eventPlayerId, final int eventSide, final int matchMinute) {
		// Each event takes 5 slots. Values are stored as sign-extended bytes, so readers must
		// mask with 0xFF. For example, eventPlayerId 300 becomes 1 and 44.
		final int offset = GameCanvas.counters[23] * 5;
		GameCanvas.matchEvents[offset] = (byte)eventKind;
		GameCanvas.matchEvents[offset + 1] = (byte)(eventPlayerId >> 8);
		GameCanvas.matchEvents[offset + 2] = (byte)eventPlayerId;
		GameCanvas.matchEvents[offset + 3] = (byte)eventSide;
		GameCanvas.matchEvents[offset + 4] = (byte)matchMinute;
		GameCanvas.counters[23]++;
	}

	private static short[] buildPath(final byte[][] homeTables, final byte[][] awayTables, final short startMinute, final int mask, final short startSide, final short matchKind, final int homeTacticIndex, final int awayTacticIndex) {
		computeTotals();
		final short target = GameCanvas.stageMinutes[GameCanvas.counters[14]];
		// The limit is the stage's target plus 0 to 2.
		final short limit = (short)(target + (nextRandom() & 0xFF) % 3);
		GameCanvas.eventPath[0] = 0;
		GameCanvas.eventPath[1] = startMinute;
		GameCanvas.eventPath[2] = startSide;
		final byte[][] order = { { 10, 9, 8, 7, 6, 5, 4, 3, 2, 1, 0 }, { 10, 9, 8, 7, 6, 5, 4, 3, 2, 1, 0 } };
		int slot;
		// Stage 4 alternates both sides for five steps. It then keeps adding pairs until the side
		// counts differ, so the result never ends level.
		if (GameCanvas.counters[14] == 4) {
			final byte[] initialCounts = { 0, 0 };
			for (byte step = 0; step < 5; ++step) {
				if (GameCanvas.byteState[10] == GameCanvas.byteState[2] && GameCanvas.byteState[11] == GameCanvas.byteState[1]) {
					// When byteState[10] and [11] match byteState[2] and [1], order values are
					// remapped through playerStats. The first loop indexes order without a modulo, so
					// kickCount must be at most 6 on entry.
					GameCanvas.homeKicker = (byte)GameCanvas.playerStats[order[0][GameCanvas.kickCount]][0];
				}
				else {
					GameCanvas.homeKicker = order[0][GameCanvas.kickCount];
				}
				if (GameCanvas.byteState[10] == GameCanvas.byteState[2] && GameCanvas.byteState[11] == GameCanvas.byteState[1]) {
					GameCanvas.awayKicker = (byte)GameCanvas.playerStats[order[1][GameCanvas.kickCount]][0];
				}
				else {
					GameCanvas.awayKicker = order[1][GameCanvas.kickCount];
				}
				if ((slot = GameCanvas.eventPath[0]) > 0) {
					--slot;
				}
				slot = 3 + (slot << 3);
				GameCanvas.eventPath[2] = 0;
				expandNode(GameCanvas.eventPath, homeTables, awayTables, 32, homeTacticIndex, awayTacticIndex);
				GameCanvas.eventPath[2] = 1;
				expandNode(GameCanvas.eventPath, homeTables, awayTables, 32, homeTacticIndex, awayTacticIndex);
				// Field +3 is the high flag half, so 0x18 sets bits 0x180000 of the flag word.
				// Field +7 carries the two kickers.
				GameCanvas.eventPath[slot + 3] |= 0x18;
				GameCanvas.eventPath[slot + 3 + 4] = (short)(GameCanvas.awayKicker << 8 | GameCanvas.homeKicker);
				++GameCanvas.kickCount;
			}
			byte[] counts;
			if ((counts = countGoals(GameCanvas.eventPath, initialCounts))[0] == counts[1]) {
				do {
					GameCanvas.homeKicker = order[0][GameCanvas.kickCount % 11];
					GameCanvas.awayKicker = order[1][GameCanvas.kickCount % 11];
					if ((slot = GameCanvas.eventPath[0]) > 0) {
						--slot;
					}
					slot = 3 + (slot << 3);
					GameCanvas.eventPath[2] = 0;
					expandNode(GameCanvas.eventPath, homeTables, awayTables, 32, homeTacticIndex, awayTacticIndex);
					GameCanvas.eventPath[2] = 1;
					expandNode(GameCanvas.eventPath, homeTables, awayTables, 32, homeTacticIndex, awayTacticIndex);
					GameCanvas.eventPath[slot + 3] |= 0x18;
					GameCanvas.eventPath[slot + 3 + 4] = (short)(GameCanvas.awayKicker << 8 | GameCanvas.homeKicker);
					counts = countGoals(GameCanvas.eventPath, counts);
					++GameCanvas.kickCount;
				} while (counts[0] == counts[1]);
			}
			if (GameCanvas.byteState[10] == GameCanvas.byteState[2] && GameCanvas.byteState[11] == GameCanvas.byteState[1]) {
				GameCanvas.homeKicker = (byte)GameCanvas.playerStats[order[0][0]][0];
			}
			else {
				GameCanvas.homeKicker = order[0][0];
			}
			if (GameCanvas.byteState[10] == GameCanvas.byteState[2] && GameCanvas.byteState[11] == GameCanvas.byteState[1]) {
				GameCanvas.awayKicker = (byte)GameCanvas.playerStats[order[1][0]][0];
			}
			else {
				GameCanvas.awayKicker = order[1][0];
			}
		}
		else {
			int nextMask = mask;
			do {
				nextMask = expandNode(GameCanvas.eventPath, homeTables, awayTables, nextMask, homeTacticIndex, awayTacticIndex);
			} while (GameCanvas.eventPath[1] < target);
		}
		if (GameCanvas.counters[14] != 4) {
			final short[] table = GameCanvas.eventPath;
			final byte[] ballCounts = { GameCanvas.matchStats[0], GameCanvas.matchStats[1] };
			int finalMask = 0;
			final byte[] counts = countGoals(table, ballCounts);
			if (GameCanvas.counters[14] == 0 || GameCanvas.counters[14] == 2) {
				finalMask = 268435456;
			}
			else if (GameCanvas.counters[14] == 1) {
				finalMask = 536870912;
				if ((matchKind == 2 || matchKind == 3) && counts[0] == counts[1]) {
					finalMask = 1073741824;
				}
			}
			else if (GameCanvas.counters[14] == 3) {
				if (counts[0] == counts[1]) {
					finalMask = Integer.MIN_VALUE;
				}
				else {
					finalMask = 536870912;
				}
			}
			else if (GameCanvas.counters[14] == 4) {
				finalMask = Integer.MIN_VALUE;
			}
			expandNode(table, homeTables, awayTables, finalMask, homeTacticIndex, awayTacticIndex);
		}
		if (limit <= GameCanvas.eventPath[1]) {
			GameCanvas.eventPath[1]++;
		}
		else {
			GameCanvas.eventPath[1] = limit;
		}
		GameCanvas.eventPath[3 + (GameCanvas.eventPath[0] << 3)] = GameCanvas.eventPath[1];
		GameCanvas.eventPath[3 + (GameCanvas.eventPath[0] << 3) + 3] = 0;
		GameCanvas.eventPath[3 + (GameCanvas.eventPath[0] << 3) + 4] = 2;
		GameCanvas.eventPath[3 + (GameCanvas.eventPath[0] << 3) + 1] = GameCanvas.eventPath[3 + (GameCanvas.eventPath[0] << 3) + 1 - 8];
		GameCanvas.eventPath[3 + (GameCanvas.eventPath[0] << 3) + 2] = 50;
		GameCanvas.eventPath[0]++;
		GameCanvas.counters[19] = GameCanvas.eventPath[4];
		GameCanvas.counters[21] = GameCanvas.eventPath[8];
		resetUsedIds();
		return GameCanvas.eventPath;
	}

	private static byte[] countGoals(final short[] pathTable, final byte[] counts) {
		counts[0] = GameCanvas.matchStats[0];
		counts[1] = GameCanvas.matchStats[1];
		for (int i = 0; i < pathTable[0]; ++i) {
			final int entryFlags;
			// Each record is 8 shorts from index 3: +0 running total, +1 node field 5, +2 tick, +3
			// and +4 the high and low halves of a 32-bit flag word, +5 dirA in the low byte and
			// dirB in the high byte, +6 side. Bit 0x4 counts for side 0 and bit 0x8 for side 1, on
			// top of matchStats.
			if (((entryFlags = ((pathTable[3 + (i << 3) + 3] & 0xFFFF) << 16 | (pathTable[3 + (i << 3) + 4] & 0xFFFF))) & 0x4) != 0x0) {
				++counts[0];
			}
			else if ((entryFlags & 0x8) != 0x0) {
				++counts[1];
			}
		}
		return counts;
	}

	private static int expandNode(final short[] pathTable, final byte[][] homeTables, final byte[][] awayTables, int mask, final int homeTacticIndex, final int awayTacticIndex) {
		short count = pathTable[0];
		// counters[29] holds the acting side during expansion and is written back to pathTable[2]
		// at the end.
		GameCanvas.counters[29] = pathTable[2];
		short total = pathTable[1];
		int node = GameCanvas.counters[28];
		final int[] starts = new int[40];
		int startCount = 0;
		while (node >= 0) {
			if ((((GameCanvas.nodes[node][5] & 0xFFFF) << 16 | (GameCanvas.nodes[node][4] & 0xFFFF)) & mask) != 0x0 && GameCanvas.nodes[node][2] >= 0) {
				starts[startCount++] = node;
			}
			node = GameCanvas.nodes[node][1];
		}
		short current = (short)starts[(nextRandom() & 0xFFFF) % startCount];
		do {
			byte[] table;
			int ownTacticIndex;
			int otherTacticIndex;
			if (GameCanvas.counters[29] == 0) {
				table = homeTables[GameCanvas.counters[24]];
				ownTacticIndex = homeTacticIndex;
				otherTacticIndex = awayTacticIndex;
			}
			else {
				table = awayTables[GameCanvas.counters[24]];
				ownTacticIndex = awayTacticIndex;
				otherTacticIndex = homeTacticIndex;
			}
			if (GameCanvas.nodes[current][2] >= 0) {
				short child = GameCanvas.nodes[current][2];
				short weightTotal = 0;
				for (short i = 0; i < 100; ++i) {
					GameCanvas.candidates2[i] = 0;
				}
				// Each child gets a number of slots weighted by its rating, then one slot is drawn at random
				do {
					short weight = 5;
					final short rating = (short)(table[16 + GameCanvas.nodes[child][8]] * 5);
					short position;
					if ((position = GameCanvas.nodes[child][7]) > 5) {
						short base;
						if (rating >= 80) {
							base = (short)(5 + (rating >> 1) / 10);
						}
						else {
							base = (short)(5 - (rating >> 1) / 10);
						}
						if (GameCanvas.bias <= 0) {
							weight = (short)(base - GameCanvas.bias);
						}
						else {
							weight = (short)(base + GameCanvas.bias);
						}
					}
					else if (position < 5) {
						short base;
						if (rating >= 80) {
							base = (short)(5 - (rating >> 1) / 10);
						}
						else {
							base = (short)(5 + (rating >> 1) / 10);
						}
						if (GameCanvas.bias > 0) {
							weight = (short)(base - GameCanvas.bias);
						}
						else {
							weight = (short)(base + GameCanvas.bias);
						}
					}
					if (weight < 2) {
						weight = 2;
					}
					for (short k = 0; k < weight; ++k) {
						GameCanvas.candidates2[weightTotal] = child;
						++weightTotal;
					}
				} while ((child = GameCanvas.nodes[child][1]) >= 0);
				final int pick = (nextRandom() & 0xFFFF) % weightTotal;
				current = GameCanvas.candidates2[pick];
				pathTable[3 + (count << 3)] = total;
				pathTable[3 + (count << 3) + 1] = GameCanvas.nodes[current][5];
				final short tick = GameCanvas.eventTicks[GameCanvas.nodes[current][9]];
				pathTable[3 + (count << 3) + 2] = tick;
				GameCanvas.lastTick = tick;
				pathTable[3 + (count << 3) + 5] = 0;
				pathTable[3 + (count << 3) + 6] = (short)GameCanvas.counters[29];
				final short kind = GameCanvas.nodes[current][4];
				final int side = GameCanvas.counters[29];
				int mirrored = 0;
				int flagBits = 0;
				switch (kind) {
					case 0: {
						int sideBit;
						if (side == 0) {
							sideBit = 4;
						}
						else {
							sideBit = 8;
						}
						flagBits = (sideBit | 0x800 | 0x80000);
						mirrored = 1;
						break;
					}
					case 1: {
						int sideBit;
						if (side == 0) {
							sideBit = 4;
						}
						else {
							sideBit = 8;
						}
						mirrored = 1;
						flagBits = (sideBit | 0x80000 | 0x200000);
						break;
					}
					case 2: {
						flagBits = (0x2800 | 0x80000);
						mirrored = 1;
						break;
					}
					case 3: {
						mirrored = 1;
						flagBits = 0x80000;
						break;
					}
					case 5: {
						flagBits = 0x20;
						break;
					}
					case 6: {
						flagBits = (0x4000 | 0x10000);
						break;
					}
					case 7: {
						flagBits = 0x4000;
						mirrored = 1;
						break;
					}
					case 8: {
						mirrored = 1;
						flagBits = 0x80000;
						break;
					}
					case 9: {
						flagBits = (0x1000 | 0x80000);
						break;
					}
					case 12: {
						mirrored = 1;
						flagBits = 0x80000;
						break;
					}
					case 13: {
						flagBits = 0x2000;
						break;
					}
					case 14: {
						flagBits = (0x8000 | 0x80000);
						mirrored = 1;
						break;
					}
					case 15: {
						flagBits = (0x200 | 0x20000 | 0x10000);
						break;
					}
					case 16: {
						flagBits = (0x200 | 0x40000 | 0x10000);
						break;
					}
					default:
						break;
				}
				// Mirrored kinds mark side 0 with 0x80 and side 1 with 0x40. Below, outside stage
				// 4, these bits flip counters[29] to the other side for the next expansion.
				if (mirrored != 0) {
					if (side == 0) {
						flagBits |= 0x80;
					}
					else {
						flagBits |= 0x40;
					}
				}
				int entryFlags = flagBits;
				total += GameCanvas.nodes[current][6];
				if (GameCanvas.nodes[current][3] != 0) {
					entryFlags |= 0x100;
				}
				pathTable[3 + (count << 3) + 3] = (short)(entryFlags >> 16);
				pathTable[3 + (count << 3) + 4] = (short)entryFlags;
				if (GameCanvas.nodes[current][10] >= 0) {
					GameCanvas.dirA = GameCanvas.nodes[current][10];
					GameCanvas.counters[24] = pickEventPlayer(GameCanvas.nodes[current][10] & 0xFF, GameCanvas.counters[29], ownTacticIndex);
				}
				if (GameCanvas.nodes[current][11] >= 0) {
					GameCanvas.dirB = GameCanvas.nodes[current][11];
					GameCanvas.counters[25] = pickEventPlayer(GameCanvas.nodes[current][11] & 0xFF, GameCanvas.counters[29], otherTacticIndex);
				}
				pathTable[3 + (count << 3) + 5] |= (short)(GameCanvas.dirA & 0xFF);
				pathTable[3 + (count << 3) + 5] |= (short)((GameCanvas.dirB & 0xFF) << 8);
				if (GameCanvas.counters[29] == 1) {
					pathTable[3 + (count << 3) + 2] = (short)(100 - pathTable[3 + (count << 3) + 2]);
				}
				if (GameCanvas.counters[14] != 4) {
					if ((entryFlags & 0x40) != 0x0) {
						GameCanvas.counters[29] = 0;
					}
					else if ((entryFlags & 0x80) != 0x0) {
						GameCanvas.counters[29] = 1;
					}
				}
				final short action = GameCanvas.nodes[current][4];
				int nextMask = GameCanvas.eventFlags[action << 1];
				if (action == 6) {
					if (GameCanvas.lastTick > 80) {
						nextMask = 32;
					}
					else if ((nextRandom() & 0xFF) % 100 < 60) {
						final byte otherTeam = (byte)(GameCanvas.byteState[15] ^ 0x1);
						nextMask = 1024;
						if ((getTable(otherTeam)[GameCanvas.index][29] & 0x1) != 0x0) {
							nextMask = 2048;
						}
					}
					else if (GameCanvas.counters[30] == 1 || GameCanvas.nextMatch[5] == 0) {
						nextMask = 1024;
					}
					else {
						nextMask = 2048;
					}
				}
				if ((GameCanvas.eventFlags[(action << 1) + 1] & 0x1) != 0x0) {
					resetUsedIds();
				}
				mask = nextMask;
				++count;
			}
			else {
				current = GameCanvas.nodes[current][2];
			}
		} while (current >= 0);
		pathTable[0] = count;
		pathTable[1] = total;
		pathTable[2] = (short)GameCanvas.counters[29];
		return mask;
	}

	public static void planRoute(final int mask) {
		final int homeTacticIndex = GameCanvas.teamData[GameCanvas.byteState[11]][18 + 61 * GameCanvas.byteState[10] + 11];
		final int awayTacticIndex = GameCanvas.teamData[GameCanvas.byteState[13]][18 + 61 * GameCanvas.byteState[12] + 11];
		GameCanvas.eventData = buildPath(getTable(0), getTable(1), (short)GameCanvas.counters[16], mask, GameCanvas.byteState[15], (short)GameCanvas.counters[12], homeTacticIndex, awayTacticIndex);
		GameCanvas.counters[22] = 0;
	}

	private static short[] readRoleIds(final short team, final short slot) {
		final short[] roleIds = new short[4];
		final int base = 18 + slot * 61;
		roleIds[0] = (short)((GameCanvas.teamData[team][base + 53] & 0xFF) << 8 | (GameCanvas.teamData[team][base + 53 + 1] & 0xFF));
		roleIds[1] = (short)((GameCanvas.teamData[team][base + 55] & 0xFF) << 8 | (GameCanvas.teamData[team][base + 55 + 1] & 0xFF));
		roleIds[2] = (short)((GameCanvas.teamData[team][base + 57] & 0xFF) << 8 | (GameCanvas.teamData[team][base + 57 + 1] & 0xFF));
		roleIds[3] = (short)((GameCanvas.teamData[team][base + 59] & 0xFF) << 8 | (GameCanvas.teamData[team][base + 59 + 1] & 0xFF));
		return roleIds;
	}

	public static void fillSlots(final byte[][] squadRecords, final byte[][] source, final int team, final int slot) {
		int pos = 18 + slot * 61 + 13;
		for (int i = 0; i < 20; ++i) {
			final short id;
			if ((id = (short)((source[team][pos] & 0xFF) << 8 | (source[team][pos + 1] & 0xFF))) >= 0) {
				squadRecords[i] = decodeEntry(id, squadRecords[i]);
			}
			pos += 2;
		}
	}

	public static byte[] decodeEntry(final int id, final byte[] entry) {
		final int page = id / GameCanvas.counters[0];
		final int entryIndex = id % GameCanvas.counters[0];
		final byte[] data = loadPageData(page);
		if (entry != null) {
			for (int i = 0; i < 27; ++i) {
				entry[i] = 0;
			}
			int pos = 4;
			// Skip the records that come before the wanted one
			for (int j = 0; j < entryIndex; ++j) {
				final byte header = data[pos++];
				pos += (header & 0x1F);
				pos += 4;
				++pos;
				++pos;
				++pos;
			}
			final byte nameHeader = data[pos++];
			int nameLength = nameHeader & 0x1F;
			for (int k = 0; k < nameLength; ++k) {
				if (k == 1 && (nameHeader & 0x20) != 0x0) {
					entry[k] = 46;
					nameLength++;
				}
				else {
					entry[k] = data[pos++];
				}
				// Capitalise the first letter of each word
				if (entry[k] >= 97 && entry[k] <= 122 && (k == 0 || entry[k - 1] == 32 || entry[k - 1] == 46 || entry[k - 1] == 45)) {
					entry[k] -= 32;
				}
			}
			final int packedA = data[pos++] & 0xFF;
			entry[16] = (byte)((packedA & 0xF) + 5);
			entry[17] = (byte)((packedA >> 4 & 0xF) + 5);
			final int packedB = data[pos++] & 0xFF;
			entry[18] = (byte)((packedB & 0xF) + 5);
			entry[19] = (byte)((packedB >> 4 & 0xF) + 5);
			final int packedC = data[pos++] & 0xFF;
			entry[20] = (byte)((packedC & 0xF) + 5);
			entry[21] = (byte)((packedC >> 4 & 0xF) + 5);
			final int packedD = data[pos++] & 0xFF;
			entry[22] = (byte)((packedD & 0xF) + 5);
			entry[23] = (byte)(packedD >> 4 & 0xF);
			entry[24] = data[pos++];
			entry[25] = data[pos++];
			entry[26] = data[pos];
		}
		return entry;
	}

	private static byte[] loadPageData(final int page) {
		if (GameCanvas.counters[1] != page) {
			GameCanvas.pageData = null;
			System.gc();
			GameCanvas.counters[1] = page;
			GameCanvas.pageData = ResourceLoader.readResource("/pd" + page + ".bin");
		}
		return GameCanvas.pageData;
	}

	private static int copyBytes(final byte[] dest, final byte[] src, final int offset, final int length) {
		for (int i = 0; i < length; ++i) {
			dest[i] = src[offset + i];
		}
		return offset + length;
	}

	public static void loadDictionary(final String path) {
		final byte[] raw = ResourceLoader.readResource(path);
		GameCanvas.countryNames = new byte[603];
		System.arraycopy(raw, 1, GameCanvas.countryNames, 0, 603);
		System.gc();
	}

	public static int offsetOf(final int count) {
		int offset = 0;
		for (int i = 0; i < count; ++i) {
			offset += GameCanvas.countryNames[offset] + 1;
		}
		return offset;
	}

    /**
     * Reads a team file and rebuilds teamData, sparePlayers and limits from it. The first byte is the
     * team count; each team gets a 1482-byte block.
     */
    public static void loadTeamData(String fileName) {
        int readPos = 0;
        int j;
        int writePos;

        byte[] data = ResourceLoader.readResource(fileName);

        byteState[16] = data[readPos++];
        if (teamData == null) {
            teamData = new byte[byteState[16]][1482];
        }

        for (int index = 0; index < byteState[16]; index++) {
            for (int newIndex = 0; newIndex < 1482; newIndex++) {
                teamData[index][newIndex] = 0;
            }
        }

        // 72 sparePlayers rows per team, e.g. 20 teams give 1440 rows. Every row starts as -1, -1.
        counters[26] = byteState[16] * 24 * 3;
        if (sparePlayers == null) {
            sparePlayers = new short[counters[26]][2];
        }

        for (int index = 0; index < counters[26]; index++) {
            sparePlayers[index][0] = -1;
            sparePlayers[index][1] = -1;
        }

        for (int index = 0; index < byteState[16]; index++) {
            j = data[readPos++];
            System.arraycopy(data, readPos, teamData[index], 0, j);
            readPos += j;
            teamData[index][16] = data[readPos++];
            teamData[index][17] = data[readPos++];

            writePos = 18;
            for (int newIndex = 0; newIndex < teamData[index][16]; newIndex++) {
                int single = 0;
                if ((j = data[readPos++] & 255) > 128) {
                    j %= 128;
                    single = 1;
                }

                if (single != 0) {
                    System.arraycopy(data, readPos, teamData[index], writePos, j);
                    writePos += 8;
                    readPos += j;
                } else {
                    System.arraycopy(data, readPos, teamData[index], writePos, j);
                    writePos += 8;
                    readPos += j;

                    j = data[readPos++];
                    System.arraycopy(data, readPos, teamData[index], writePos, j);
                    readPos += j;
                    writePos += 8;
                }

                teamData[index][writePos++] = data[readPos++];
                teamData[index][writePos++] = data[readPos++];
                teamData[index][writePos++] = 17;
                teamData[index][writePos++] = data[readPos++];
                teamData[index][writePos++] = data[readPos++];

                // This count minus 17 gives how many two-byte big-endian ids follow after the
                // fixed block. Each id is handed to allocateSlot with owner key (team << 8) |
                // slot.
                j = data[readPos++];

                System.arraycopy(data, readPos, teamData[index], writePos, 34);
                readPos += 34;
                writePos += 34;

                for (int j2 = 17; j2 < 20; j2++) {
                    teamData[index][writePos++] = -1;
                    teamData[index][writePos++] = -1;
                }

                for (int j2 = 17; j2 < j; j2++) {
                    allocateSlot((short) ((data[readPos++] & 255) << 8 | data[readPos++] & 255),
                            (short) (((index & 255) << 8) | newIndex & 255));
                }

                // Offset 13 of the slot record is where the 34-byte block copied above starts. The
                // next byte doubles into an offset that picks one of its 17 big-endian shorts,
                // which is appended as a copy. The byte is signed, so it must lie in 0..16.
                int squadIdOffset = 18 + newIndex * 61 + 13 + (data[readPos++] << 1);
                short roleId = (short) (((teamData[index][squadIdOffset] & 255) << 8) | teamData[index][squadIdOffset + 1] & 255);
                teamData[index][writePos++] = (byte) (roleId >> 8);
                teamData[index][writePos++] = (byte) roleId;

                squadIdOffset = 18 + newIndex * 61 + 13 + (data[readPos++] << 1);
                roleId = (short) (((teamData[index][squadIdOffset] & 255) << 8) | teamData[index][squadIdOffset + 1] & 255);
                teamData[index][writePos++] = (byte) (roleId >> 8);
                teamData[index][writePos++] = (byte) roleId;

                squadIdOffset = 18 + newIndex * 61 + 13 + (data[readPos++] << 1);
                roleId = (short) (((teamData[index][squadIdOffset] & 255) << 8) | teamData[index][squadIdOffset + 1] & 255);
                teamData[index][writePos++] = (byte) (roleId >> 8);
                teamData[index][writePos++] = (byte) roleId;

                squadIdOffset = 18 + newIndex * 61 + 13 + (data[readPos++] << 1);
                roleId = (short) (((teamData[index][squadIdOffset] & 255) << 8) | teamData[index][squadIdOffset + 1] & 255);
                teamData[index][writePos++] = (byte) (roleId >> 8);
                teamData[index][writePos++] = (byte) roleId;
            }
        }

        limits = new byte[byteState[16]][2];

        // Per team: thresholds at 70% and 30% of the range between lowest and highest value
        for (int index = 0; index < byteState[16]; index++) {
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
            int scaled = range << 16;
            int step = scaled * 70 / 100;
            step >>= 16;

            limits[index][0] = (byte) (min + step);
            step = scaled * 30 / 100;
            step >>= 16;

            limits[index][1] = (byte) (min + step);
        }

        teamRowCount = byteState[16];
        builtInRow = (byte) (byteState[16] - 1);
        byteState[16]--;
        System.gc();
    }

    private static int nextEvent() {
        // eventData holds 3 header shorts followed by 8-short records; eventPath[0] bounds the
        // record index. A record fires only when its first short equals counters[16]. Only then is
        // the cursor advanced and 1 returned.
        int i = counters[22];
        if (counters[22] < eventPath[0]) {
            if (eventData[3 + (i << 3)] == counters[16]) {
                counters[19] = eventData[3 + ((i << 3) + 1)];
                counters[17] = eventData[3 + ((i << 3) + 2)];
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

    public static int changeState(int newState) {
        counters[11] = newState;
        switch (newState) {
            case 0:
                stopSound();
                playSound(0);
                GameEngine.loadLevel(26, false);
                finishStage(counters[14]);
                break;

            case 1: {
                counters[14]++;
                stopSound();
                playSound(0);
                homeKicker = 10;
                awayKicker = 10;
                kickCount = 0;
                byteState[15] = 0;
                counters[16] = 0;
                counters[15] = stageStartMinutes[counters[14]];
                counters[20] = 0;
                byte homeTacticIndex = teamData[byteState[11]][18 + 61 * byteState[10] + 11];
                byte awayTacticIndex = teamData[byteState[13]][18 + 61 * byteState[12] + 11];
                int pathFlags;
                if (counters[14] == 0) {
                    byteState[15] = 0;
                    pathFlags = 524288;
                    switch (nextMatch[5]) {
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
                eventData = buildPath(getTable(0), getTable(1), (short) 0, pathFlags, (short) (counters[14] % 2), (short) counters[12], homeTacticIndex, awayTacticIndex);
                GameEngine.writeSquadNames(getTable(0), getTable(1), 1);
                resetUsedIds();
                counters[18] = 50;
                counters[17] = 50;
                // The cursor starts at the first record, which update plays with the others, so
                // its goal counts (a shoot-out's first kick).
                counters[22] = 0;
                if (GameEngine.state[39] == 26) {
                    GameEngine.loadLevel(26, false);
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

    private static int finishStage(int stageType) {
        switch (stageType) {
        case 0:
            if (GameEngine.state[39] == 27 || GameEngine.state[39] == 26 || GameEngine.state[39] == 25) {
                GameEngine.state[6] = GameEngine.state[39];
            }
            switch (nextMatch[5]) {
            case 0:
                for (int i = 0; i < 3; i++) {
                    if (compareDates(friendlies[i][2], cardIds[4]) == 1) {
                        friendlies[i][3] = matchStats[0];
                        friendlies[i][4] = matchStats[1];
                        break;
                    }
                }
                break;
            case 1:
                simulateRound(byteState[1], false);
                break;
            case 2:
                if (containsPair(byteState[2], byteState[1], cupRound)) {
                    updateSlotScores(0, false, 0);
                }
                break;
            }
            return 0;

        case 1:
            if (GameEngine.state[39] == 27 || GameEngine.state[39] == 26 || GameEngine.state[39] == 25) {
                GameEngine.state[6] = GameEngine.state[39];
            }
            switch (nextMatch[5]) {
            case 0:
                for (int i = 0; i < 3; i++) {
                    if (friendlies[i][2] == cardIds[4]) {
                        friendlies[i][3] = matchStats[0];
                        friendlies[i][4] = matchStats[1];
                        break;
                    }
                }
                break;
            case 1:
                simulateRound(byteState[1], true);
                break;
            case 2:
                if (containsPair(byteState[2], byteState[1], cupRound)) {
                    updateSlotScores(0, true, 0);
                    if (matchStats[0] != matchStats[1]) {
                        generateRound(++cupRound);
                    }
                }
                break;
            }
            break;

        case 2:
            if (nextMatch[5] == 2) {
                updateSlotScores(0, false, 2);
            }
            return 0;

        case 3:
            if (nextMatch[5] == 2) {
                updateSlotScores(0, true, 2);
                if (matchStats[0] != matchStats[1]) {
                    generateRound(++cupRound);
                }
            }
            return 0;

        case 4:
            if (nextMatch[5] == 2) {
                updateSlotScores(0, true, 2);
                generateRound(++cupRound);
            }
            break;

        default:
            return 0;
        }
        playSound(-1);
        return 0;
    }

    /**
     * Averages four attributes, each scaled by 50, then reduces the result according to
     * playedLine, the line the player is lined up in. For example, 2, 3, 4, 3 gives (100 + 150 +
     * 200 + 150) / 4 = 150, and 3/4 of that is 112. A level outside 0..3 returns 0.
     */
    public static int computeRating(byte[] player, int playedLine) {
        int r = 0;
        switch (lookupLevel(player)) {
            case 0:
                r = (player[17] * 50 + player[18] * 50 + player[16] * 50 + player[19] * 50) / 4;
                if (playedLine != 0) {
                    r = r * 3 / 4;
                }
                break;
            case 1:
                r = (player[22] * 50 + player[19] * 50 + player[17] * 50 + player[18] * 50) / 4;
                if (playedLine == 0) {
                    r = r * 3 / 4;
                } else if (playedLine == 2) {
                    r = r * 3 / 4;
                } else if (playedLine == 3) {
                    r = (r << 1) / 4;
                }
                break;
            case 2:
                r = (player[18] * 50 + player[19] * 50 + player[21] * 50 + player[20] * 50) / 4;
                if (playedLine == 0) {
                    r = (r << 1) / 4;
                } else if (playedLine == 1) {
                    r = r * 3 / 4;
                } else if (playedLine == 3) {
                    r = r * 3 / 4;
                }
                break;
            case 3:
                r = (player[22] * 50 + player[16] * 50 + player[21] * 50 + player[20] * 50) / 4;
                if (playedLine == 0) {
                    r = r / 4;
                } else if (playedLine == 1) {
                    r = (r << 1) / 4;
                } else if (playedLine == 2) {
                    r = r * 9 / 10;
                }
                break;
        }
        return r;
    }

    private static void resetUsedIds() {
        for (int p = 0; p < 2; p++) {
            for (int i = 0; i < 50; i++) {
                usedIds[p][i] = -1;
            }
        }

    }

    private static boolean isIdUnused(int id, int sideIndex) {
        for (int i = 0; i < 50; i++) {
            if (usedIds[sideIndex][i] == id) {
                return false;
            }
        }
        return true;
    }

    public static int pickEventPlayer(int needType, int sideIndex, int tacticIndex) {
        int pickedId = -1;
        byte defenderCount = 0;
        int midfieldCount = 0;
        int attackCount = 0;
        byte layoutLines = layout[tacticIndex][0];
        if (usedIds[sideIndex][needType] != -1 && needType < 41 && (getTable(sideIndex)[usedIds[sideIndex][needType]][30]) == 0) {
            return usedIds[sideIndex][needType];
        }
        // Only line counts 3, 4 and 5 fill defenderCount, midfieldCount and attackCount. With any
        // other count they stay 0, and the modulo in cases 1 to 3 would throw ArithmeticException.
        if (layoutLines == 3) {
            defenderCount = layout[tacticIndex][1];
            midfieldCount = layout[tacticIndex][2];
            attackCount = layout[tacticIndex][3];
        } else if (layoutLines == 4) {
            defenderCount = layout[tacticIndex][1];
            midfieldCount = layout[tacticIndex][2];
            attackCount = layout[tacticIndex][3] + layout[tacticIndex][4];
        } else if (layoutLines == 5) {
            defenderCount = layout[tacticIndex][1];
            midfieldCount = layout[tacticIndex][2] + layout[tacticIndex][3] + layout[tacticIndex][4];
            attackCount = layout[tacticIndex][5];
        }
        if (needType == 41) {
            pickedId = index;
        } else if (needType == 48) {
            pickedId = GameEngine.state[16];
        } else if (needType == 49) {
            pickedId = GameEngine.state[15];
        } else {
            switch (lookup[needType]) {
                case 0:
                    pickedId = 0;
                    break;
                case 1: {
                    // The random offset rotates the starting point. Each id in 1..defenderCount is
                    // still tried exactly once.
                    int offset = (nextRandom() & 65535) % defenderCount;
                    for (int i = 0; i < defenderCount; i++) {
                        int id = 1 + (offset + i) % defenderCount;
                        if (isIdUnused(id, sideIndex) && getTable(sideIndex)[id][30] == 0) {
                            pickedId = id;
                            break;
                        }
                    }
                    break;
                }
                case 2: {
                    int offset = (nextRandom() & 65535) % midfieldCount;
                    for (int i = 0; i < midfieldCount; i++) {
                        // Case 2 covers ids defenderCount+1..defenderCount+midfieldCount; case 3
                        // covers the ids after those.
                        int id = defenderCount + 1 + (offset + i) % midfieldCount;
                        if (isIdUnused(id, sideIndex) && getTable(sideIndex)[id][30] == 0) {
                            pickedId = id;
                            break;
                        }
                    }
                    break;
                }
                case 3: {
                    int offset = (nextRandom() & 65535) % attackCount;
                    for (int i = 0; i < attackCount; i++) {
                        int id = defenderCount + 1 + midfieldCount + (offset + i) % attackCount;
                        if (isIdUnused(id, sideIndex) && getTable(sideIndex)[id][30] == 0) {
                            pickedId = id;
                            break;
                        }
                    }
                    break;
                }
                case 5:
                    if (counters[14] == 4) {
                        pickedId = sideIndex == 0 ? homeKicker : awayKicker;
                    } else {
                        short[] roleIds;

                        if (sideIndex == 0) {
                            roleIds = readRoleIds(byteState[11], byteState[10]);
                            pickedId = findSlotIndex(byteState[11], byteState[10], roleIds[2]);
                        } else {
                            roleIds = readRoleIds(byteState[13], byteState[12]);
                            pickedId = findSlotIndex(byteState[13], byteState[12], roleIds[2]);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        if (pickedId < 0) {
            int offset = (nextRandom() & 65535) % 10;
            for (int i = 1; i < 11; i++) {
                int id = 1 + (offset + i) % 10;
                if (isIdUnused(id, sideIndex) && getTable(sideIndex)[id][30] == 0) {
                    pickedId = id;
                    break;
                }
            }
        }
        usedIds[sideIndex][needType] = (byte) pickedId;
        return pickedId;
    }

    public static byte[][] getTable(int sideIndex) {
        // && binds tighter than ||. Side 0 gets ownSquad when counters[30] is 1 or its pair
        // matches slots 10/11. Side 1 gets it only when its pair matches slots 12/13. Every other
        // case uses opponentSquad.
        if (sideIndex == 0 && (counters[30] == 1 || byteState[2] == byteState[10] && byteState[1] == byteState[11])
                || sideIndex == 1 && byteState[2] == byteState[12] && byteState[1] == byteState[13]) {
            return ownSquad;
        }
        return opponentSquad;
    }
}
