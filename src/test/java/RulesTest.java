/*
 * Checks single game rules directly on GameCanvas and GameEngine, with no emulator running: each
 * test plants the static arrays a rule reads through Reach, calls the rule and checks its output.
 * The state is static and shared between tests, so each test sets every field its rule depends on.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Rules the jobs rest on that need no resource files. */
public class RulesTest {
    /**
     * Packs the day into bits 10 and up, the month into bits 5 to 9 and the year into the low five
     * bits; date(30, 1, 7) is 30720 + 32 + 7 = 30759.
     */
    private static short date(int day, int month, int year) {
        return (short) ((day << 10) + (month << 5) + year);
    }

    private static boolean[] typeCheat(String keys) {
        // Setting the history position back to -1 before each sequence keeps keys from an earlier
        // call out of the match.
        Reach.set(GameCanvas.class, "historyPos", -1);
        for (int i = 0; i < keys.length(); i++) {
            GameCanvas.recordCheatKey(keys.charAt(i));
        }
        return (boolean[]) Reach.get(GameCanvas.class, "cheatTriggered");
    }

    @Test
    public void cheatSequencesMatchOnlyWhenTypedWhole() {
        // The two trailing digits select the entry: "14" sets index 13 and the later "01" sets
        // index 0, and the leading "12" before the hash does not stop the match.
        boolean[] known = typeCheat("12#3608*14");
        assertTrue(known[13]);
        assertFalse(known[0]);
        known = typeCheat("#3608*0");
        GameCanvas.recordCheatKey(-6); // navigation keys never enter the history
        GameCanvas.recordCheatKey('1');
        assertTrue(known[0]);
        // A stray 5 inside the prefix breaks the sequence, so the "02" entry, index 1, stays
        // unset.
        known = typeCheat("#36508*02");
        assertFalse(known[1]);
    }

    @Test
    public void datesRollOverMonthsYearsAndLeapFebruary() {
        // February holds 28 here, yet the checks expect 29 February in year 8 and 1 March after 28
        // February in year 7, so leap years are handled in addDays. 30 January plus 5 days runs to
        // 31 January, then 1 to 4 February.
        Reach.set(GameCanvas.class, "daysPerMonth", new byte[] {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31});
        assertEquals(date(4, 2, 7), Reach.call(GameCanvas.class, "addDays", date(30, 1, 7), 5));
        assertEquals(date(1, 1, 8), Reach.call(GameCanvas.class, "addDays", date(31, 12, 7), 1));
        assertEquals(date(29, 2, 8), Reach.call(GameCanvas.class, "addDays", date(28, 2, 8), 1));
        assertEquals(date(1, 3, 7), Reach.call(GameCanvas.class, "addDays", date(28, 2, 7), 1));
        // compareDates answers 2 when the first date is later, 0 when it is earlier and 1 when
        // both are equal.
        assertEquals(2, GameCanvas.compareDates(date(1, 1, 8), date(31, 12, 7)));
        assertEquals(0, GameCanvas.compareDates(date(31, 5, 7), date(1, 6, 7)));
        assertEquals(1, GameCanvas.compareDates(date(9, 9, 9), date(9, 9, 9)));
    }

    @Test
    public void standingsOrderByPointsThenGoalDifference() {
        byte[][] teamData = new byte[1][18];
        teamData[0][16] = 4;
        short[][][] table = new short[1][4][6];
        for (short i = 0; i < 4; i++) {
            table[0][i][0] = i;
        }
        // club 0 beats 1 by 1, club 2 beats 3 by 3: both winners get 3 points, 2 has the better
        // goal difference; the losers follow, 1 (-1) before 3 (-3).
        short[][][] matches = {{{0, 1, 0, 1, 0}, {2, 3, 0, 3, 0}}};
        Reach.set(GameCanvas.class, "teamData", teamData);
        Reach.set(GameCanvas.class, "leagueTables", table);
        Reach.set(GameCanvas.class, "roundMatches", matches);
        Reach.set(GameCanvas.class, "matchesPerRound", new byte[] {2});
        Reach.call(GameCanvas.class, "computeStandings", (short) 0);
        short[] order = new short[4];
        for (int i = 0; i < 4; i++) {
            order[i] = table[0][i][0];
        }
        assertArrayEquals(new short[] {2, 0, 1, 3}, order);
        // Table rows read club, played, won, drawn, lost and goal difference; in the match rows,
        // entries 3 and 4 are the home and away goals.
        assertArrayEquals(new short[] {2, 1, 1, 0, 0, 3}, table[0][0]);
        assertArrayEquals(new short[] {3, 1, 0, 0, 1, -3}, table[0][3]);
    }

    @Test
    public void formReadsTheLastFiveResultsFromTheClubsOwnSide() {
        // A cup final away at the other league's club in our slot, lost 1-3 by the home side.
        Reach.set(GameCanvas.class, "cupRound", (byte) 4);
        // The 31 slots hold the cup's 16 + 8 + 4 + 2 + 1 ties, so slot 30 is the final, matching
        // cupRound 4.
        short[][] rows = new short[31][];
        rows[30] = new short[] {2, 2, 0, 0, 0, 0, 1, 0, 2};
        Reach.set(GameCanvas.class, "cupTies", rows);
        // Our club is club 2 of league 0, the away side of this tie (entries 7 and 1), so the 1-3
        // score in matchStats is recorded as 3 for and 1 against.
        GameCanvas.byteState[1] = 0;
        GameCanvas.byteState[2] = 2;
        GameCanvas.byteState[20] = 0;
        GameCanvas.matchStats = new byte[] {1, 3};
        GameCanvas.history = new short[5][5];
        GameCanvas.nextResultSlot = 0;
        Reach.call(GameCanvas.class, "updateSlotScores", 30, true, 2);
        assertArrayEquals("an away win", new short[] {3, 1, 2, 1, 1}, GameCanvas.history[0]);
        for (int i = 0; i < 5; i++) {
            GameCanvas.history[i] = new short[] {0, 1, 0, 0, 0};
        }
        assertEquals("five losses are bad form", 10, GameCanvas.evaluateHistory(true));
    }

    @Test
    public void moneyIsGroupedByThousands() {
        char[] sep = {','};
        assertEquals("1,234,567", Reach.call(GameEngine.class, "formatWithGrouping", 1234567, sep));
        assertEquals("123", Reach.call(GameEngine.class, "formatWithGrouping", 123, sep));
        assertEquals("0", Reach.call(GameEngine.class, "formatWithGrouping", 0, sep));
        // A negative amount is expected without its sign.
        assertEquals("1,000", Reach.call(GameEngine.class, "formatWithGrouping", -1000, sep));
    }
}
