/*
 * Plays a career on the emulated phone from a new start at Selby and checks the season loop from
 * the outside: it steps the hub cursor and sends keys through Phone, waits on levels and counters,
 * and reads the game's arrays through Reach. Each test calls hub() first, and the record stores
 * are wiped before the start so the career is fresh. The helpers play, winMatch and fastSeason
 * then move the calendar on, and the tests compare dates, tables, cup ties and messages against
 * the rules.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 5, 6, 11, 13, 14 and 15: the hub's days, the inbox, the money, results, table, cup, season end and history. */
public class SeasonTest {
    /** A new career as J.Morgan at Selby (First Division), on the hub. */
    static Phone hub() {
        // Without the wipe, the memory record store that is shared across starts would bring back
        // the last test's career.
        Phone.wipe();
        Phone phone = Phone.start().toMainMenu(false).toNameEntry();
        CareerTest.pickJoeAtSelby(phone);
        return phone;
    }

    static int[] career(Phone phone) {
        // The career counters live in GameCanvas; screen() reads GameEngine's field of the same
        // name, which holds the current screen's values.
        return (int[]) Reach.get(phone.canvas, "counters");
    }

    static int[] screen(Phone phone) {
        return (int[]) Reach.get(phone.engine, "counters");
    }

    static short date(Phone phone) {
        // Entry 4 of cardIds holds the current date, packed as in date(day, month, year) below.
        return ((short[]) Reach.get(phone.canvas, "cardIds"))[4];
    }

    static void until(String what, java.util.function.BooleanSupplier done) {
        // Polls every 20 ms for up to 30 s, then waits another 100 ms once the condition holds.
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out: " + what);
            }
            Phone.sleep(20);
        }
        Phone.sleep(100);
    }

    /** Selects hub tile n (0..8, three a row) and presses it. */
    static void tile(Phone phone, int n) {
        phone.waitLevel(5);
        // Two UPs and two LEFTs put the cursor on tile 0 from anywhere on the three-by-three grid;
        // for n = 5 the loops below then press RIGHT twice and DOWN once.
        for (int key : new int[] {Phone.UP, Phone.UP, Phone.LEFT, Phone.LEFT}) {
            phone.press(key);
        }
        for (int i = 0; i < n % 3; i++) {
            phone.press(Phone.RIGHT);
        }
        for (int i = 0; i < n / 3; i++) {
            phone.press(Phone.DOWN);
        }
        phone.press(Phone.FIRE);
    }

    /** Lets the days pass from the hub until the queue stops them. */
    static void play(Phone phone) {
        // The date is taken before the press, so a loop that already stands at career[2] == 3 does
        // not satisfy the wait; at least one day must pass.
        short from = date(phone);
        tile(phone, 0);
        until("the days stop", () -> career(phone)[2] == 3 && date(phone) != from);
    }

    /** Lets the days pass, winning the matches on the way, until `done` holds. */
    static void playUntil(Phone phone, java.util.function.BooleanSupplier done) {
        while (!done.getAsBoolean()) {
            // While a match is pending, tile 0 opens the match preview instead of letting days
            // pass, so the match is played first.
            if ((Boolean) Reach.get(phone.canvas, "matchPending")) {
                winMatch(phone);
            } else {
                play(phone);
            }
        }
    }

    /** Plays the pending match: the preview's kick-off (event 50), then the cheat for a 3-0 win. */
    static void winMatch(Phone phone) {
        tile(phone, 0);
        // Level 53 is the preview and level 26 the match; after the cheat the game returns to the
        // hub, level 5.
        phone.waitLevel(53);
        phone.press(Phone.FIRE);
        phone.waitLevel(26);
        phone.type("#3608*01");
        phone.waitLevel(5);
        until("the match is over", () -> career(phone)[2] == 3);
    }

    /** Types the fast-forward cheat (own matches won) and waits for the season's end (case 7). */
    static void fastSeason(Phone phone) {
        phone.type("#3608*12");
        byte[][] seasons = (byte[][]) Reach.get(phone.canvas, "seasonRecords");
        // The season's row in seasonRecords, chosen by byteState[5], gets a first byte other than
        // -1 once the season ends; career[2] == 3 also waits for the day loop to stop.
        until("the season ends", () -> career(phone)[2] == 3 && seasons[phone.bytes("byteState")[5]][0] != -1);
    }

    /** The message `back` places before the newest in the ring of 20. */
    static short[] newest(Phone phone, int back) {
        short[][] messages = (short[][]) Reach.get(phone.canvas, "messages");
        // byteState[0] is the slot after the newest message: with 2 messages, back 0 gives (2 +
        // 19) % 20 = 1 and back 1 gives 0. Adding 19 instead of subtracting 1 keeps the index
        // non-negative when byteState[0] is 0.
        return messages[(phone.bytes("byteState")[0] + 19 - back) % 20];
    }

    static short date(int day, int month, int year) {
        return (short) ((day << 10) + (month << 5) + year);
    }

    @Test
    public void daysPassOnTheHubUntilAMatchStopsThemAndTheMoneyAddsUp() {
        Phone phone = hub();
        assertEquals("the welcome and the board's aim", 2, phone.bytes("byteState")[0]);
        play(phone);
        assertEquals("the first friendly is due", date(25, 7, 7), date(phone));
        assertTrue((Boolean) Reach.get(phone.canvas, "matchPending"));
        assertEquals(0, ((short[]) Reach.get(phone.canvas, "nextMatch"))[5]);
        assertEquals("Play the next match", phone.text(194, screen(phone)[18]));
        phone.type("0");
        phone.waitLevel(36);
        phone.press(Phone.SOFT_RIGHT);
        phone.waitLevel(5);
        tile(phone, 5);
        phone.waitLevel(16);
        int[] m = career(phone);
        // The total on the finance screen must equal counters 4 to 7 less counters 8 and 9.
        assertEquals("the balance", m[4] + m[5] + m[6] + m[7] - m[8] - m[9], m[3]);
        assertEquals("10,500,000", phone.text(255, 23));
        assertEquals("the board's budget", "3,500,000", phone.text(255, 25));
        phone.press(Phone.SOFT_RIGHT);
        // With the friendly still pending, tile 0 leads to the match preview, level 53, rather
        // than passing days.
        tile(phone, 0);
        phone.waitLevel(53);
        phone.close();
    }

    @Test
    public void theInboxListsMessagesNewestFirstAndOpensOne() {
        Phone phone = hub();
        tile(phone, 1);
        phone.waitLevel(6);
        assertEquals(2, phone.state()[10]);
        // The list runs newest first, so the marked row 1 is the older welcome message; opening it
        // marks newest(phone, 1) as read.
        assertEquals("the second message's row is marked", 1, screen(phone)[37]);
        assertEquals("unread", 1, screen(phone)[0]);
        assertEquals("Board", phone.text(255, screen(phone)[1]));
        assertEquals("22/7", phone.text(255, screen(phone)[2]));
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.waitLevel(7);
        int[] c = screen(phone);
        assertEquals(24, c[12]);
        assertTrue(phone.text(c[12], c[13]).startsWith("Welcome to Selby, J.Morgan."));
        assertEquals("read", 0, newest(phone, 1)[7]);
        phone.press(Phone.SOFT_RIGHT);
        phone.waitLevel(6);
        assertEquals(0, screen(phone)[4]);
        assertEquals(1, screen(phone)[0]);
        phone.close();
    }

    @Test
    public void resultsAndTableChangeAfterAPlayedMatchday() {
        Phone phone = hub();
        short[] match = (short[]) Reach.get(phone.canvas, "nextMatch");
        // Friendlies on the way are won too; the loop stops once a pending match has nextMatch[5]
        // equal to 1, where the first friendly had 0.
        playUntil(phone, () -> (Boolean) Reach.get(phone.canvas, "matchPending") && match[5] == 1);
        winMatch(phone);
        tile(phone, 7);
        phone.waitLevel(23);
        int[] c = screen(phone);
        assertEquals("First Division", phone.text(255, c[0]));
        int row = 0;
        // Each table row takes two counters from counter 1 (name, then outline) and seven from
        // counter 103, with played first and points five places further on.
        while (!phone.text(255, c[1 + 2 * row]).startsWith("Selby")) {
            row++;
        }
        assertEquals("own club outlined", 3, c[2 + 2 * row]);
        assertEquals("played", 1, c[103 + 7 * row]);
        assertEquals("points", 3, c[108 + 7 * row]);
        int played = 0;
        for (short[] club : ((short[][][]) Reach.get(phone.canvas, "leagueTables"))[1]) {
            played += club[1];
        }
        // The 16 clubs of league 1 have each played one match after the first matchday, so the
        // played column sums to 16.
        assertEquals("every club has played once", 16, played);
        phone.press(Phone.LEFT);
        assertEquals("Premier League", phone.text(255, screen(phone)[0]));
        phone.press(Phone.SOFT_RIGHT);
        phone.waitLevel(5);

        // The results screen, level 19, is opened directly through loadLevel. Each of its rows
        // takes six counters: home name, away name, home score text, away score text, and at
        // offset 4 the value 3 when Selby is the home side.
        Reach.call(phone.engine, "loadLevel", 19, false);
        phone.waitLevel(19);
        c = screen(phone);
        row = 0;
        while (!phone.text(255, c[row * 6]).equals("Selby") && !phone.text(255, c[row * 6 + 1]).equals("Selby")) {
            row++;
        }
        boolean home = c[row * 6 + 4] == 3;
        assertEquals(home ? "3 -" : "0 -", phone.text(255, c[row * 6 + 2]));
        assertEquals(home ? "0" : "3", phone.text(255, c[row * 6 + 3]));
        // (row + 1) % 8 picks another of the round's 8 matches, wrapping from the last row to the
        // first.
        assertTrue("the other matches have scores", phone.text(255, c[(row + 1) % 8 * 6 + 3]).matches("[0-9]"));
        phone.press(Phone.SOFT_RIGHT);
        phone.waitLevel(5);
        phone.close();
    }

    @Test
    public void theCupDrawsBothLeaguesClubsAndItsWinnersGoOn() {
        Phone phone = hub();
        short[][] ties = (short[][]) Reach.get(phone.canvas, "cupTies");
        boolean[][] drawn = new boolean[2][16];
        // The 16 ties give 32 places for the 2 × 16 clubs, so if every flag is set, each club was
        // drawn exactly once.
        for (int i = 0; i < 16; i++) {
            drawn[ties[i][6]][ties[i][0]] = true;
            drawn[ties[i][7]][ties[i][1]] = true;
        }
        for (boolean[] league : drawn) {
            for (boolean club : league) {
                assertTrue("every club once", club);
            }
        }
        fastSeason(phone);
        assertEquals("the final was played", (byte) 4, Reach.get(phone.canvas, "cupRound"));
        int first = 0;
        for (int round = 0; round < 4; round++) {
            int size = 16 >> round;
            java.util.Set<Integer> winners = new java.util.HashSet<>();
            for (int i = first; i < first + size; i++) {
                short[] t = ties[i];
                // Our own tie is the one with club 2 of league 1 on either side, and only that tie
                // may end level.
                boolean own = t[6] == 1 && t[0] == 2 || t[7] == 1 && t[1] == 2;
                assertTrue("no draw but the own tie", own || t[3] != t[4]);
                // Clubs are keyed as league << 8 | club; the next round's rows, which follow this
                // round's block, must use up every winner exactly once.
                winners.add(t[3] > t[4] ? t[6] << 8 | t[0] : t[7] << 8 | t[1]);
            }
            first += size;
            for (int i = first; i < first + size / 2; i++) {
                assertTrue(winners.remove(ties[i][6] << 8 | ties[i][0]));
                assertTrue(winners.remove(ties[i][7] << 8 | ties[i][1]));
            }
        }
        tile(phone, 8);
        phone.waitLevel(18);
        // Text table 31 names the cup rounds, and the list opens on the first round's 16 ties.
        assertEquals("Last 32", phone.text(31, screen(phone)[57]));
        assertEquals(16, phone.state()[10]);
        for (int i = 0; i < 15; i++) {
            phone.press(Phone.DOWN);
        }
        // After 15 DOWNs the cursor is on the 16th tie and the scroll offset, state[9], stands at
        // 8.
        assertEquals("the list scrolls on to the last tie", 8, phone.state()[9]);
        for (int i = 0; i < 4; i++) {
            // Each RIGHT moves on one round and reloads level 18: from Last 32 to the Final in
            // four steps.
            phone.press(Phone.RIGHT);
            phone.waitLevel(18);
        }
        assertEquals("Final", phone.text(31, screen(phone)[57]));
        assertEquals(1, phone.state()[10]);
        assertTrue(phone.text(255, screen(phone)[2]).matches("[0-9]+ -"));
        MatchTest.go(phone, Phone.FIRE, 51);
        MatchTest.go(phone, Phone.FIRE, 5);
        phone.close();
    }

    @Test
    public void aSeasonEndsWithThePrizeAndTheHistoryAndTheNextPromotesTheTopThree() {
        Phone phone = hub();
        byte[][] clubs = (byte[][]) Reach.get(phone.canvas, "teamData");
        short[][][] tables = (short[][][]) Reach.get(phone.canvas, "leagueTables");
        fastSeason(phone);
        assertEquals("the season ends on 20 June", date(20, 6, 8), date(phone));
        assertEquals("Selby won every match", 2, tables[1][0][0]);
        short[] prize = newest(phone, 0);
        assertEquals(26, prize[5]);
        assertEquals("1st", 1, prize[10]);
        byte[][] limits = (byte[][]) Reach.get(phone.canvas, "limits");
        // The prize amount spans two shorts, with the high half in entry 8 and the low half in
        // entry 9; the & 0xffff stops a low half of 0x8000 or more from sign-extending over the
        // high bits.
        assertEquals("a half prize in the First Division", 16 * limits[1][0] * 2000, prize[8] << 16 | prize[9] & 0xffff);
        phone.type("0");
        phone.waitLevel(36);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.waitLevel(17);
        int[] c = screen(phone);
        assertEquals("J.Morgan", phone.text(255, c[0]));
        assertEquals("2007/08", phone.text(199, c[3]));
        assertEquals("the history", "1st", phone.text(198, c[4]));
        byte round = ((byte[][]) Reach.get(phone.canvas, "seasonRecords"))[0][1];
        assertEquals(phone.text(31, round), phone.text(255, c[5]));
        phone.press(Phone.SOFT_RIGHT);
        phone.waitLevel(5);
        String[] down = new String[3];
        for (int i = 0; i < 3; i++) {
            // Club names are 8 bytes at 18 + 61 × club in the league's team data; rows 13 to 15 of
            // the Premier League table are its bottom three, which must turn up in the second
            // league next season.
            down[i] = new String(clubs[0], 18 + 61 * tables[0][13 + i][0], 8).trim();
        }
        // byteState[5] stays 0 until the next season has started.
        while (phone.bytes("byteState")[5] == 0) {
            play(phone);
        }
        assertEquals("the next season starts on 21 July", date(21, 7, 8), date(phone));
        assertEquals("promoted", 0, phone.bytes("byteState")[1]);
        assertEquals("Selby", new String(clubs[0], 18 + 61 * phone.bytes("byteState")[2], 5));
        boolean told = false;
        // The promotion message, kind 18, must be among the four newest messages.
        for (int back = 0; back < 4; back++) {
            told |= newest(phone, back)[5] == 18;
        }
        assertTrue("the promotion message", told);
        java.util.List<String> second = new java.util.ArrayList<>();
        for (int club = 0; club < 16; club++) {
            second.add(new String(clubs[1], 18 + 61 * club, 8).trim());
        }
        assertTrue("relegated: " + java.util.Arrays.toString(down), second.containsAll(java.util.Arrays.asList(down)));
        for (short[] row : tables[0]) {
            assertEquals("a new table", 0, row[1]);
        }
        phone.type("0");
        phone.waitLevel(36);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.waitLevel(17);
        assertEquals("1st", phone.text(198, screen(phone)[4]));
        // The history has one row per season; the new 2008/09 row has no place yet.
        phone.press(Phone.DOWN);
        assertEquals("2008/09", phone.text(199, screen(phone)[3]));
        assertEquals("not over yet", "-", phone.text(198, screen(phone)[4]));
        phone.close();
    }

}
