import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

final class GameCanvas extends Canvas implements Runnable {
    public static FifaManager manager;
    private static Thread gameThread;
    public static int flag;

    private static int frame;
    private static int frameLimit;
    private static int nextPhase;

    private static int state;
    private static boolean needsRefresh;
    public static int count;
    private static String[] soundNames = {"whistle1"};

    private static boolean paused2;

    // ── Sound ─────────────────────────────────────────────────────────────────
    private static int cursor;
    private static int currentSound;
    private static Player[] players;

    public static int[] counters;
    public static byte[] byteState;
    public static short[] cardIds;
    private static long[] timers;
    private static byte[][] frameData;
    public static byte[][] itemRecords;
    private static byte[][] cardTable;
    public static byte[] entryBuffer;
    public static byte[][] flags;
    public static short[][] buyUris;
    private static short[] commandBuffer;
    private static short[][] entries;
    public static short[] formation;
    private static boolean loadingDone;
    public static boolean flagEnabled;
    public static byte[][] animFrames;
    public static short[][][] cells;
    public static byte[] cellCounts;
    private static short[][][] cellBits;
    public static byte[] byteBuffer;
    public static short[][][] dribbleData;
    private static byte[][] limits;
    public static short[][] history;
    public static int currentMatch;
    public static short[][] codes;
    public static byte homeTeam;
    public static short[][] cardQueue;
    public static short[] ballTable;
    private static byte[][] cardTable2;
    private static byte cameraMode;
    public static short[][] playerLists;
    private static short[] roundTypes;
    public static short awayTeam;
    public static byte currentLevel;
    public static short[][] extraTables;
    public static short[][] playerPositions;
    private static byte[] ballPhysics;
    private static byte[] drawBonus;
    private static byte[] daysPerMonth;
    private static byte[] shotBonus;
    private static short[] eventCodes;
    private static short[] menuYs;
    private static short[] iconPositions;
    private static boolean bonusPending;
    private static short[] colorTable;
    public static byte[][] teamData;
    public static byte[] ballPos;
    public static short[] commands;
    public static byte currentHalf;
    public static byte homeTeamIndex;
    private static int[] eventFlags;
    public static int[] leagueIds;
    private static byte[] seasonMarks;
    private static byte[] dribbleTable;
    public static short[] candidates;
    public static byte[][] ballPaths;
    public static byte[] seeds;
    private static short[] defenderTable;
    private static short[][] nodes;
    private static byte[] cornerTable;
    public static byte[][] freeKickTable;
    private static byte[] lookup;
    public static byte[][] crowdData;
    public static byte[][] injuryTable;
    public static short[][] animTable;
    private static short[] candidates2;
    private static byte[][] layout;
    public static byte[] buffer;


    
    // ── loadSounds() ──────────────────────────────────────────────────────────
    private static void loadSounds(String[] names, int count) {
        try {
            int i;
            players = new Player[1];
            for (i = 0; i < 1; i++) {
                // Exactly one player is created, from names[0].
                players[0] = Manager.createPlayer(
                    manager.getClass().getResourceAsStream("/" + names[0] + ".wav"),
                    "audio/x-wav");
            }
            // cursor is set only after the player is created. If creation fails it stays 0, and
            // playSound and closeSounds do nothing.
            cursor = 1;
        } catch (Exception e) {}
    }

    // ── playSound() ───────────────────────────────────────────────────────────
    public static void playSound(int idx) {
        if (idx < 0) return;
        if (idx >= cursor) return;
        // Sound plays only while paused2 is set.
        if (!paused2) return;
        if (players[idx] == null) return;
        try {
            // A request made while the current sound is still STARTED is dropped, not queued. The
            // old player is released before the new one is prefetched.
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
            // -1 marks that no player is owned, and it is set even when nothing was playing.
            currentSound = -1;
        } catch (Exception e) {}
    }

    // ── closeSounds() ─────────────────────────────────────────────────────────
    public static void closeSounds() {
        try {
            int i = 0;
            while (i < cursor) { players[i].stop(); players[i].close(); i++; }
        } catch (Exception e) {}
    }

    // Loads league, tree and misc data from the jar resources and allocates the game tables.
    private static void loadGameData() {
        int pos = 0;
        int packed;
        counters[1] = -1;
        byte[] coachData = loadPageData(0);
        // These are big-endian 16-bit values. cardIds[2] sizes flags and candidates below, so it
        // must be set first.
        cardIds[2] = (short)(((coachData[0] & 0xFF) << 8)  | (coachData[1] & 0xFF));
        counters[0] = ((coachData[2] & 0xFF) << 8) | (coachData[3] & 0xFF);
        entryBuffer = new byte[31];
        itemRecords = new byte[20][31];
        for (int a = 0; a < 20; a++)
            for (int b = 0; b < 31; b++) itemRecords[a][b] = 0;
        cardTable = new byte[20][31];
        flags = new byte[cardIds[2]][1];
        ballPaths = new byte[9][20];
        candidates = new short[cardIds[2]];
        System.gc();

        loadPlayerData("/leagueandteamdata.bin");

        String tMap = "/treedata.fmx";
        pos = 0;
        byte[] tdata = ResourceLoader.readResource(tMap);
        // treedata.fmx is little-endian, so byte 3 is the most significant. misc.bin below is read
        // big-endian.
        counters[27] = ((tdata[3]&0xFF)<<24)|((tdata[2]&0xFF)<<16)|((tdata[1]&0xFF)<<8)|(tdata[0]&0xFF); pos += 4;
        counters[28] = ((tdata[7]&0xFF)<<24)|((tdata[6]&0xFF)<<16)|((tdata[5]&0xFF)<<8)|(tdata[4]&0xFF); pos += 4;
        nodes = new short[counters[27]][12];
        for (int i = 0; i < counters[27]; i++) {
            packed = ((tdata[pos+3]&0xFF)<<24)|((tdata[pos+2]&0xFF)<<16)|((tdata[pos+1]&0xFF)<<8)|(tdata[pos]&0xFF); pos += 4;
            // The high bit picks the node layout. Kind 1 reads 8 bytes; kind 0 reads 10 bytes
            // (4+4+2). pos must advance by exactly that much or every later node is misread.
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
                // These sentinels only apply to kind 0 nodes; 1023 in field 5 and 63 in fields 10
                // and 11 become -1.
                if (nodes[i][5] == 1023) nodes[i][5] = -1;
                if (nodes[i][10] == 63)   nodes[i][10] = -1;
                if (nodes[i][11] == 63)   nodes[i][11] = -1;
            }
            // In both layouts a 10-bit field of all ones (1023) means "none" and is stored as -1.
            if (nodes[i][2] == 1023) nodes[i][2] = -1;
            if (nodes[i][1] == 1023) nodes[i][1] = -1;
        }
        System.gc();

        String mMap = "/misc.bin";
        pos = 0;
        byte[] mdata = ResourceLoader.readResource(mMap);

        menuYs = new short[3];
        // Java evaluates the operands left to right, so the first pos++ supplies the high byte.
        for (int i = 0; i < 3; i++) { menuYs[i] = (short)(((mdata[pos++]&0xFF)<<8)|(mdata[pos++]&0xFF)); }

        iconPositions = new short[46];
        for (int i = 0; i < 46; i++) { iconPositions[i] = (short)(((mdata[pos++]&0xFF)<<8)|(mdata[pos++]&0xFF)); }

        // Each copy's return value becomes the next read position, so these reads must keep file
        // order.
        pos = copyBytes(ballPhysics  = new byte[3],   mdata, pos, 3);
        pos = copyBytes(drawBonus   = new byte[3],   mdata, pos, 3);
        pos = copyBytes(daysPerMonth = new byte[12],  mdata, pos, 12);
        pos = copyBytes(shotBonus   = new byte[10],  mdata, pos, 10);

        leagueIds = new int[13];
        for (int i = 0; i < 13; i++) {
            leagueIds[i] = ((mdata[pos++]&0xFF)<<24)|((mdata[pos++]&0xFF)<<16)|((mdata[pos++]&0xFF)<<8)|(mdata[pos++]&0xFF);
        }

        pos = copyBytes(seasonMarks  = new byte[5],   mdata, pos, 5);
        pos = copyBytes(dribbleTable = new byte[5],   mdata, pos, 5);
        pos = copyBytes(cornerTable  = new byte[54],  mdata, pos, 54);
        pos = copyBytes(lookup       = new byte[11],  mdata, pos, 11);

        crowdData = new byte[12][20];
        for (int i = 0; i < 12; i++)
            for (int j = 0; j < 20; j++) {
                // Only 11 bytes per row come from the file. Columns 11..19 are filled with 10 and
                // consume no input.
                if (j < 11) crowdData[i][j] = mdata[pos++];
                else        crowdData[i][j] = (byte)10;
            }

        layout = new byte[12][6];
        for (int i = 0; i < 12; i++) pos = copyBytes(layout[i], mdata, pos, 6);

        freeKickTable = new byte[50][];
        for (int i = 0; i < 50; i++) {
            // The length prefix is a signed byte. A prefix above 127 turns negative, and the
            // allocation then throws NegativeArraySizeException.
            byte len = mdata[pos++];
            freeKickTable[i] = new byte[len];
            pos = copyBytes(freeKickTable[i], mdata, pos, len);
        }

        eventFlags = new int[36];
        for (int i = 0; i < 18; i++) {
            packed = ((mdata[pos++]&0xFF)<<24)|((mdata[pos++]&0xFF)<<16)|((mdata[pos++]&0xFF)<<8)|(mdata[pos++]&0xFF);
            // Each of the 18 words gives two entries: the low 31 bits at the even index and the
            // top bit at the odd index. For example, 0x80000005 gives 5 and 1.
            eventFlags[i<<1]     = packed & 0x7FFFFFFF;
            eventFlags[(i<<1)+1] = (packed >> 31) & 1;
        }
        System.gc();

        injuryTable          = new byte[11][2];
        animTable            = new short[3][2];
        ballTable        = new short[5];

        candidates2 = new short[100];
        cardIds[4] = 0x54E7;
        defenderTable = new short[560];
        commands   = new short[125];
        frameData           = new byte[2][50];
        counters[23] = 0;
        count = 0;
        awayTeam = -1;
        currentLevel = -1;
        seeds      = new byte[2];
        ballPos   = new byte[20];
        entries     = new short[296][12];
        commandBuffer = new short[12];
        history   = new short[5][5];
        codes     = new short[20][12];
        formation    = new short[12];
        buyUris     = new short[20][5];
        buffer   = new byte[6 * 1024];
        counters[31] = 0;
        byteState[23] = 0;
        for (int i = 0; i < 20; i++) buyUris[i][0] = (short)i;
        animFrames      = new byte[5][3];

        // byteState[16] and teamData must be filled before this point. For n = teamData[i][16],
        // byteBuffer gets 2n-2 and cellCounts gets n>>1; for example, n=20 gives 38 and 10. 2n-2
        // stays a positive byte only for n up to 64.
        byteBuffer  = new byte[byteState[16]];
        cellBits     = new short[byteState[16]][][];
        for (int i = 0; i < byteState[16]; i++) {
            byteBuffer[i] = (byte)((teamData[i][16]<<1)-2);
            cellBits[i]    = new short[byteBuffer[i]][2];
        }
        dribbleData = new short[byteState[16]][][];
        for (int i = 0; i < byteState[16]; i++)
            dribbleData[i] = new short[teamData[i][16]][6];

        cellCounts = new byte[byteState[16]];
        cells      = new short[byteState[16]][][];
        for (int i = 0; i < byteState[16]; i++) {
            cellCounts[i] = (byte)(teamData[i][16] >> 1);
            cells[i]       = new short[cellCounts[i]][9];
        }

        playerPositions = new short[3][9];
        cardTable2        = new byte[75][4];
        for (int i = 0; i < 75; i++)
            for (int j = 0; j < 4; j++) cardTable2[i][j] = -1;
        cameraMode = 0;
        playerLists = new short[31][];
        extraTables  = new short[5][];
        roundTypes = new short[5];
        cardQueue = new short[46][9];

        resetState();
    }

    // ── resetState() ──────────────────────────────────────────────────────────
    public static void resetState() {
        int i;
        loadingDone = false;
        byteState[5] = 0; byteState[19] = 0;
        for (i = 0; i < cardIds[2]; i++) flags[i][0] = 0;
        for (i = 0; i < 5; i++)
            for (int j = 0; j < 5; j++) history[i][j] = -1;
        currentMatch = 0;
        for (i = 0; i < 20; i++)
            for (int j = 0; j < 12; j++) codes[i][j] = -1;
        byteState[0] = 0; seeds[0] = 0; seeds[1] = 1;
        for (i = 0; i < 5; i++) history[i][4] = -1;
        currentMatch = 0;
        bonusPending = false; timers[2] = System.currentTimeMillis();
        // 0x54E7 is the same base value that startMatch passes to buildMatch as its date.
        cardIds[4] = 0x54E7; cardIds[0] = 0x50C8;
        flagEnabled = false;
        cardIds[4] = addDays(cardIds[4], 1);
        changeState2(3);
        for (i = 0; i < 5; i++) for (int j = 0; j < 3; j++) animFrames[i][j] = -1;
        for (i = 0; i < 75; i++) for (int j = 0; j < 4; j++) cardTable2[i][j] = -1;
        cameraMode = 0;
        for (i = 0; i < 296; i++) for (int j = 0; j < 12; j++) entries[i][j] = 0;
        System.gc();
    }

    // ── initSeason() ──────────────────────────────────────────────────────────
    public static void initSeason() {
        int i;
        for (i = 0; i < 20; i++) {
            buyUris[i][0] = (short)i; buyUris[i][1] = 600;
            // These byte fields hold 1000/10 = 100 and 600/100 = 6, both within byte range.
            buyUris[i][3] = 1000; itemRecords[i][27] = (byte)(buyUris[i][3]/10);
            itemRecords[i][28] = (byte)(buyUris[i][1]/100);
            itemRecords[i][29] = 0; itemRecords[i][30] = 0;
        }
        for (i = 0; i < cardIds[2]; i++) flags[i][0] = 0;
        byteState[19] = 0; changeState2(3); byteState[7] = 5;
    }

    // ── startMatch() ──────────────────────────────────────────────────────────
    public static void startMatch() {
        // The pair is copied into slots 1 and 2 before fillSlots, which is given them.
        byteState[1] = byteState[3]; byteState[2] = byteState[4];
        fillSlots(itemRecords, teamData, byteState[1], byteState[2]);
        for (int i = 0; i < 20; i++) {
            buyUris[i][0] = (short)i; buyUris[i][1] = 600;
            buyUris[i][3] = 1000; itemRecords[i][27] = (byte)(buyUris[i][3]/10);
            itemRecords[i][28] = (byte)(buyUris[i][1]/100);
        }
        for (int i = 0; i < cardIds[2]; i++) flags[i][0] = 0;
        queueCommand(8, 0, 24, 0, cardIds[4], (short)0,(short)0,(short)0,(short)0);
        // The bonus argument is always true on this path.
        buildMatch((short)0x54E7, true);
        // This is set only after buildMatch has queued all of its commands.
        loadingDone = true;
    }

    // ── buildMatch() ──────────────────────────────────────────────────────────
    private static void buildMatch(short date, boolean bonusPending) {
        int i, j, k, ri, found, halfSize;
        byte    strength;
        short rnd, date2;
        short idx, oppIdx, half2;
        short pidx, par;
        short[] ps;
        short[][] ws;
        int offset;

        // Each entry is 61 bytes after an 18-byte header. For example, byteState[2]=2 gives offset
        // 140, so strength is read at byte 152.
        offset   = 18 + byteState[2] * 61;
        strength = teamData[byteState[1]][offset + 12];
        for (i = 0; i < byteState[16]; i++)
            for (j = 0; j < teamData[i][16]; j++) {
                dribbleData[i][j][2] = 0; dribbleData[i][j][0] = (short)j;
                dribbleData[i][j][1] = 0; dribbleData[i][j][4] = 0;
                dribbleData[i][j][3] = 0; dribbleData[i][j][5] = 0;
            }
        byteState[3] = byteState[1];
        // fill the three playerPositions entries, each with a team and a random player index
        for (i = 0; i < 3; i++) {
            // This repacks the three 5-bit fields of menuYs[i] and adds byteState[5] to the low
            // field only. That sum is not masked, so it can carry into bit 5. For example, fields
            // 3,2,3 with byteState[5]=1 give 3072+64+4 = 3140.
            par = (short)(((byte)((menuYs[i] >> 10) & 0x1f) << 10)
                        + ((byte)((menuYs[i] >>  5) & 0x1f) << 5)
                        +  (byte)((menuYs[i] & 0x1f) + byteState[5]));
            // retry while the team is the player's own and there is more than one team
            while (true) {
                if (i == 0) {
                    oppIdx = (short)homeTeamIndex;
                } else {
                    // The & 0xffff keeps the operand non-negative, so the index lands in
                    // 0..currentHalf-1. currentHalf must be above zero.
                    oppIdx = (short)((nextRandom() & 0xffff) % currentHalf);
                }
                pidx = (short)((nextRandom() & 0xffff) % teamData[oppIdx][16]);
                if (oppIdx == byteState[1] && currentHalf > 1) continue;
                break;
            }
            ps = playerPositions[i];
            ps[0] = (short)byteState[2]; ps[1] = pidx;
            ps[2] = par; ps[3] = -1; ps[4] = -1;
            rnd = (short)((nextRandom() & 0xffff) % 20);
            // The team's value at offset+9 is scaled to 80..99 percent, since rnd is 0..19. For
            // example, 70 with rnd=10 gives 70*90/100 = 63. For any byte value the shifted product
            // still fits in an int.
            ps[5] = (short)(((teamData[byteState[1]][18 + byteState[2] * 61 + 9] * (rnd + 80)) << 16) / 100 >> 16);
            ps[6] = (short)byteState[1]; ps[7] = oppIdx;
            ps[8] = 0;
            queueShortCommand(ps, 0);
            playerPositions[i] = ps;
        }
        // generate formation slot assignments + commandBuffer[0]=6 for each slot
        for (i = 0; i < byteState[16]; i++) {
            half2 = (short)i;
            halfSize = byteBuffer[half2] >> 1;
            k = 0; j = 0;
            ws = cellBits[half2];
            for (j = 0; j < byteBuffer[half2]; j++) ws[j][0] = -1;
            // This draws a random permutation of 0..n-1 by rejecting repeats. Because k uses only
            // the low 8 bits, n must stay at or below 256. When n is 0 the loop does not run, so
            // the modulus by zero is never reached.
            for (j = 0; j < byteBuffer[half2]; j++) {
                while (true) {
                    k   = (nextRandom() & 0xff) % byteBuffer[half2];
                    found = 0;
                    for (ri = 0; ri < j; ri++) if (k == ws[ri][0]) { found = 1; break; }
                    if (found == 0) break;
                }
                ws[j][0] = (short)k;
            }
            // This shifts the permutation to 1..n.
            for (j = 0; j < byteBuffer[half2]; j++) ws[j][0]++;
            for (j = 0; j < byteBuffer[half2]; j++) {
                ws[j][1] = (short)(((byte)((iconPositions[j] >> 10) & 0x1f) << 10)
                                 + ((byte)((iconPositions[j] >>  5) & 0x1f) << 5)
                                 +  (byte)((iconPositions[j] & 0x1f) + byteState[5]));
                // After the +1 shift the values are 1..n. Values above halfSize become negative,
                // so the result is 0..halfSize-1 for the first half and -1..-halfSize for the
                // rest, each once. For example, with n=38 and halfSize=19: 5 gives 4, 25 gives
                // -(25%19)-1 = -7, and 38 gives -1.
                if (ws[j][0] >= halfSize + 1) ws[j][0] = (short)(-(ws[j][0] % halfSize));
                ws[j][0] = (short)(ws[j][0] - 1);
                // commandBuffer is shared by every enqueue. Fields not written here keep whatever
                // the previous command left in them.
                commandBuffer[0] = 6; commandBuffer[1] = ws[j][1];
                commandBuffer[2] = 0; commandBuffer[3] = ws[j][0];
                commandBuffer[4] = half2;
                enqueueCommand(commandBuffer, false);
            }
        }
        for (i = 0; i < 5; i++) {
            pidx = (short)(((byte)((colorTable[i] >> 10) & 0x1f) << 10)
                           + ((byte)((colorTable[i] >>  5) & 0x1f) << 5)
                           +  (byte)((colorTable[i] & 0x1f) + byteState[5]));
            roundTypes[i] = pidx;
        }
        // cardQueue has 46 rows, so byteBuffer for the chosen team must not exceed 46.
        for (i = 0; i < byteBuffer[byteState[1]]; i++) { cardQueue[i][3]=-1; cardQueue[i][4]=-1; }
        for (i = 0; i < byteBuffer[byteState[1]]; i++)
            buildFormationEntry((short)byteState[1], cellBits[byteState[1]][i][0],
                teamData[byteState[1]][16], cellBits[byteState[1]][i][1], i);
        for (idx = 0; idx < byteBuffer[byteState[1]]; idx++) {
            queueShortCommand(cardQueue[idx], 1);
            commandBuffer[0]=5;
            // The first entry uses the base date passed through addDays instead of its own
            // cellBits value.
            if (idx == 0) commandBuffer[1]=addDays((short)0x54E7,1);
            else          commandBuffer[1]=cellBits[byteState[1]][idx][1];
            commandBuffer[2]=1; commandBuffer[3]=cellBits[byteState[1]][idx][0];
            commandBuffer[4]=cellBits[byteState[1]][idx][1]; commandBuffer[5]=(short)byteState[1];
            enqueueCommand(commandBuffer, false);
        }
        checkStage(0); MatchSim.stage = 0;
        commandBuffer[0]=7; commandBuffer[1]=cardIds[0]; commandBuffer[2]=0;
        enqueueCommand(commandBuffer, false);
        for (int idx2 = 0; idx2 < eventCodes.length; idx2++) {
            commandBuffer[0]=13; commandBuffer[1]=eventCodes[idx2];
            enqueueCommand(commandBuffer, false);
        }
        // 0x4f is 79 and 0x45 is 69, so strength 80 and up uses entry 0, 70..79 uses entry 1, and
        // the rest use entry 2. The product i*strength is an int, so it stays exact only while the
        // table value times strength is below 2148. For example, 5 and 75 give 3,750,000.
        if      (strength > 0x4f) i = drawBonus[0]*1000000;
        else if (strength > 0x45) i = drawBonus[1]*1000000;
        else                      i = drawBonus[2]*1000000;
        counters[5]=0; counters[6]=(i*strength)/100; counters[7]=0; counters[8]=0; counters[9]=0;
        // This reads the parameter, which hides the static bonusPending field.
        if (bonusPending) {
            if      (strength > 0x4f) i = ballPhysics[0]*1000000;
            else if (strength > 0x45) i = ballPhysics[1]*1000000;
            else                      i = ballPhysics[2]*1000000;
            counters[4] = (i*strength)/100;
        } else { counters[4] = counters[3]; }
        counters[3] = counters[4] + counters[6];
        date2 = addDays(date, 1);
        i = 0;
        // i ends as 0 when strength is above limits[..][0], 1 when it is in (limits[..][1],
        // limits[..][0]], and 2 when it is at or below limits[..][1].
        if (teamData[byteState[1]][offset+12] <= limits[byteState[1]][0])
            i = teamData[byteState[1]][offset+12] > limits[byteState[1]][1] ? i+1 : i+2;
        queueCommand(0, 0, 147, i, date2, (short)0,(short)0,(short)0,(short)0);
        // The offset is 0..13 days.
        date2 = addDays(date, (nextRandom() & 0xff) % 14);
        commandBuffer[0]=8; commandBuffer[1]=date2; commandBuffer[2]=0;
        enqueueCommand(commandBuffer, false);
        date2 = addDays(date, 21);
        commandBuffer[0]=9; commandBuffer[1]=date2; commandBuffer[2]=0;
        enqueueCommand(commandBuffer, false);
    }
}
