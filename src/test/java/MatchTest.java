/*
 * Plays match days through Phone and checks the live match, its commentary and its bookkeeping by
 * reading canvas and engine fields through Reach. career builds a new career on the hub with a
 * match of the chosen type due. kickOff and start pass through the preview and the pause session
 * to the live level 26, where periodEnd waits for a period to end while gathering commentary. hold
 * stops the game thread so a test can change state or call game code alone, screen restarts it,
 * and planned combines career with hold for the tests that call the match planner directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 12, 20 and 21: match day, the cheat codes, pause and resume; the rules they rest on. */
public class MatchTest {
    static int[] game(Phone phone) {
        return (int[]) Reach.get(phone.canvas, "counters");
    }

    static int[] script(Phone phone) {
        return (int[]) Reach.get(phone.engine, "counters");
    }

    static byte[] score(Phone phone) {
        return phone.bytes("matchStats");
    }

    /** Presses the key until the level shows (a busy machine may miss a press). */
    static void go(Phone phone, int key, int level) {
        // A press that the level ignores leaves the inner wait to run out its three seconds. Up to
        // three presses are made, and none at all when the level is already shown; waitLevel
        // decides in the end if all three missed.
        int from = phone.level();
        for (int i = 0; i < 3 && phone.level() != level; i++) {
            phone.press(key);
            long end = System.currentTimeMillis() + 3000;
            while (phone.level() == from && System.currentTimeMillis() < end) {
                Phone.sleep(20);
            }
        }
        phone.waitLevel(level);
    }

    /**
     * A new career with the default names at the first club (Ashford), on the hub on the day of its
     * first queued match of the type (0 friendly, 1 league, 2 cup), which Play has made due.
     */
    static Phone career(int type) {
        Phone.wipe();
        Phone phone = Phone.start().toMainMenu(true);
        go(phone, Phone.FIRE, 3);
        go(phone, Phone.FIRE, 52);
        go(phone, Phone.FIRE, 21);
        go(phone, Phone.FIRE, 5);
        // Entries with 2 in column 0 are the queued matches searched here, and column 5 holds the
        // type being compared. The first hit copies its column 1 into cardIds[4], the date
        // CareerTest also reads, before Play is pressed.
        short[][] entries = (short[][]) Reach.get(phone.canvas, "entries");
        for (short[] entry : entries) {
            if (entry[0] == 2 && entry[5] == type) {
                ((short[]) Reach.get(phone.canvas, "cardIds"))[4] = entry[1];
                phone.press(Phone.FIRE);
                // The match counts as due when canvas counter 2 reads 3 and matchPending is set.
                SeasonTest.until("a match is due", () -> game(phone)[2] == 3 && (Boolean) Reach.get(phone.canvas, "matchPending"));
                assertEquals("the day's match", type, ((short[]) Reach.get(phone.canvas, "nextMatch"))[5]);
                return phone;
            }
        }
        throw new AssertionError("no match of type " + type);
    }

    /** Play on the hub, the preview, kick-off; the pause session sets the fast speed. */
    static void kickOff(Phone phone) {
        go(phone, Phone.FIRE, 53);
        start(phone);
    }

    static void start(Phone phone) {
        go(phone, Phone.FIRE, 26);
        go(phone, Phone.FIRE, 38);
        // This loop has no bound: it alternates DOWN and RIGHT on level 38 until engine counter 3
        // reads 2, the fast speed.
        while (script(phone)[3] != 2) {
            phone.press(Phone.DOWN);
            phone.press(Phone.RIGHT);
        }
        go(phone, Phone.FIRE, 26);
    }

    /** Waits on the live match for the end of period `stage`, collecting the commentary shown. */
    static void periodEnd(Phone phone, int stage, StringBuilder commentary) {
        long end = System.currentTimeMillis() + 90000;
        String last = "";
        // A period is over when canvas counter 11 is 0, counter 14 equals stage and level 26 is
        // shown. Stages 0 and 1 are the halves; in the cup test, 2 and 3 are extra time and 4 the
        // penalties. Only lines seen on level 26 that differ from the last one are appended, so a
        // line that stays on screen is recorded once.
        while (!(game(phone)[11] == 0 && game(phone)[14] == stage && phone.level() == 26)) {
            assertTrue("period " + stage + " ends", System.currentTimeMillis() < end);
            String text = phone.text(255, script(phone)[5]);
            if (phone.level() == 26 && !text.equals(last)) {
                commentary.append(text).append('\n');
                last = text;
            }
            Phone.sleep(20);
        }
        Phone.sleep(100);
    }

    /** The side the club plays on: 0 at home. */
    static int own(Phone phone) {
        short[] match = (short[]) Reach.get(phone.canvas, "nextMatch");
        byte[] state = phone.bytes("byteState");
        // Example: nextMatch[6] 1 and nextMatch[3] 2 against byteState[1] 1 and byteState[2] 2
        // give 0, and any mismatch in club or league gives 1.
        return match[3] == state[2] && match[6] == state[1] ? 0 : 1;
    }

    /** Stops the game thread, so that the test alone acts on the game. */
    static void hold(Phone phone) {
        try {
            Thread thread = (Thread) Reach.get(phone.canvas, "gameThread");
            Reach.call(phone.canvas, "stopThread");
            thread.join(5000);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the event as a key on the level would, with the game thread held meanwhile. */
    static void event(Phone phone, int event, Runnable after) {
        hold(phone);
        // The level is read while the thread is held, so it cannot change before the call. after
        // runs before startThread, while nothing else moves.
        Reach.call(phone.engine, "handleCommand", 1, phone.level(), 0, event);
        after.run();
        screen(phone, "startThread");
    }

    /** Calls an instance method of the canvas, as the phone does. */
    static void screen(Phone phone, String method) {
        try {
            // phone.canvas is a Class here, so the instance to call on is taken from the MIDlet
            // class's static field screen. Any reflective failure becomes an AssertionError.
            java.lang.reflect.Method m = phone.canvas.getMethod(method);
            m.setAccessible(true);
            m.invoke(phone.midlet.getClass().getField("screen").get(null));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void aLeagueMatchIsPlayedWithCommentaryAndBookedInTheTable() {
        Phone phone = career(1);
        go(phone, Phone.FIRE, 53);
        int[] c = script(phone);
        int own = own(phone);
        assertEquals("League match", phone.text(227, c[12]));
        assertEquals("Ashford", phone.text(255, c[10 + own]));
        assertTrue(phone.text(236, 0).startsWith("Gate money: "));
        go(phone, Phone.SOFT_RIGHT, 5);
        assertTrue("left for later, still due", (Boolean) Reach.get(phone.canvas, "matchPending"));
        kickOff(phone);
        StringBuilder commentary = new StringBuilder();
        periodEnd(phone, 0, commentary);
        assertTrue(phone.text(237, script(phone)[16]).endsWith("' Half time"));
        go(phone, Phone.FIRE, 19);
        // level 19 (the round at half time) goes on with event 58 when its left soft key is not OK
        ((byte[]) Reach.get(phone.engine, "softKeyLabels"))[0] = 0;
        event(phone, 58, () -> { });
        phone.waitLevel(26);
        periodEnd(phone, 1, commentary);
        byte[] goals = score(phone).clone();
        assertTrue(commentary.toString(), commentary.indexOf("break") > 0 && commentary.indexOf("final whistle") > 0);
        assertFalse("every placeholder names a player", commentary.toString().matches("(?s).*P\\d.*"));
        go(phone, Phone.FIRE, 19);
        // the club's row of the table (slot 0) holds the result
        short[] row = null;
        // The last row of table 0 whose slot is 0 is kept. Its columns 1, 2, 3 and 5 are checked
        // below as played, won, drawn and goal difference.
        for (short[] r : ((short[][][]) Reach.get(phone.canvas, "leagueTables"))[0]) {
            row = r[0] == 0 ? r : row;
        }
        // Example: with own at 1 and goals holding 1 and 3, the margin is 3 - 1 = 2, so the row
        // must show 1 played, 1 win, 0 draws and a difference of 2.
        int margin = goals[own] - goals[1 - own];
        assertEquals(1, row[1]);
        assertEquals(margin > 0 ? 1 : 0, row[2]);
        assertEquals(margin == 0 ? 1 : 0, row[3]);
        assertEquals(margin, row[5]);
        phone.close();
    }

    @Test
    public void aSubstituteComesOnAndTheCommentarySaysSo() {
        Phone phone = career(0);
        kickOff(phone);
        for (int level : new int[] {25, 27, 35, 34, 33}) {
            go(phone, Phone.RIGHT, level);
        }
        byte[][] squad = (byte[][]) Reach.get(phone.canvas, "ownSquad");
        byte[] picked = (byte[]) Reach.get(phone.engine, "flags");
        // State 8 is the highlighted row, and state 34 must be non-zero before a pick. Row 1 is
        // chosen with FIRE, repeated until flags[7] records the pick, and then the cursor moves on
        // to row 11.
        while (phone.state()[34] == 0 || phone.state()[8] < 1) {
            phone.press(Phone.DOWN);
        }
        while (picked[7] != 1) {
            phone.press(Phone.FIRE);
        }
        while (phone.state()[8] < 11) {
            phone.press(Phone.DOWN);
        }
        go(phone, Phone.FIRE, 39);
        assertEquals(CareerTest.name(squad[11]) + " comes on for " + CareerTest.name(squad[1]) + "?", phone.text(236, 3));
        go(phone, Phone.FIRE, 33);
        short[][] lineup = (short[][]) Reach.get(phone.canvas, "playerStats");
        assertEquals("the substitute plays in place 1", 11, lineup[1][0]);
        assertEquals(1, phone.bytes("byteState")[6]);
        short[] log = (short[]) Reach.get(phone.canvas, "matchEvents");
        // Canvas counter 23 counts the logged match events, at five shorts each, so the last two
        // entries begin at (logged - 2) * 5 and (logged - 1) * 5. With 4 logged, the off record
        // starts at 10 and the on record at 15.
        int logged = game(phone)[23];
        assertEquals("off", 3, log[logged * 5 - 10]);
        assertEquals("on", 4, log[logged * 5 - 5]);
        go(phone, Phone.SOFT_RIGHT, 26);
        StringBuilder commentary = new StringBuilder();
        for (int i = 0; i < 20; i++) {
            commentary.append(phone.text(255, script(phone)[5])).append('\n');
            Phone.sleep(30);
        }
        // The first two characters of each squad name are dropped, because the commentary line
        // prints only the rest.
        String change = CareerTest.name(squad[11]).substring(2) + " comes on for " + CareerTest.name(squad[1]).substring(2) + ".";
        assertTrue(commentary.toString(), commentary.indexOf(change) >= 0);
        phone.close();
    }

    @Test
    public void aCupTieLevelAfterExtraTimeIsDecidedOnPenalties() {
        Phone phone = career(2);
        go(phone, Phone.FIRE, 53);
        assertEquals("Cup tie", phone.text(227, script(phone)[12]));
        start(phone);
        StringBuilder commentary = new StringBuilder();
        byte[] goals = score(phone);
        short[] plan = (short[]) Reach.get(phone.canvas, "eventData");
        for (int stage = 0; stage < 4; stage++) {
            periodEnd(phone, stage, commentary);
            go(phone, Phone.FIRE, 18);
            // the score is held level for the test: from half time on, the planned goals are dropped
            goals[1] = goals[0];
            go(phone, Phone.FIRE, 26);
            assertEquals("next period", stage + 1, game(phone)[14]);
            if (stage < 3) {
                hold(phone);
                // eventData holds plan[0] events of eight shorts from index 3. Clearing bits 0xC
                // in short 4 of each event runs while the thread is held, so no event plays
                // halfway through the change, and it is skipped before the shoot-out.
                for (int i = 0; i < plan[0]; i++) {
                    plan[3 + i * 8 + 4] &= ~0xC;
                }
                screen(phone, "startThread");
            }
        }
        periodEnd(phone, 4, commentary);
        assertTrue(commentary.toString(), commentary.indexOf("spot") > 0 || commentary.indexOf("penalty") > 0);
        assertNotEquals("the shoot-out has a winner", goals[0], goals[1]);
        go(phone, Phone.FIRE, 18);
        go(phone, Phone.FIRE, 5);
        short[][] round = (short[][]) Reach.get(phone.canvas, "cupTies");
        for (int i = 0; i < 16; i++) {
            // A row matches when columns 0 and 6 are both 0, or columns 1 and 7 are. Its columns 3
            // and 4 must then hold the final score, shoot-out goals included.
            if (round[i][0] == 0 && round[i][6] == 0 || round[i][1] == 0 && round[i][7] == 0) {
                assertEquals("the tie's score", goals[0], round[i][3]);
                assertEquals(goals[1], round[i][4]);
            }
        }
        // Play is repeated until the next match falls due, and tile 0 then opens its preview at
        // level 53.
        while (!(Boolean) Reach.get(phone.canvas, "matchPending")) {
            SeasonTest.play(phone);
        }
        SeasonTest.tile(phone, 0);
        phone.waitLevel(53);
        phone.close();
    }

    @Test
    public void theCheatCodeWinsTheLiveMatch() {
        Phone phone = career(0);
        kickOff(phone);
        for (int i = 0; i < 3 && phone.level() != 5; i++) {
            phone.type("#3608*01");
            Phone.sleep(1000);
        }
        phone.waitLevel(5);
        byte[] goals = score(phone);
        assertEquals(3, goals[own(phone)]);
        assertEquals(0, goals[1 - own(phone)]);
        assertEquals("W", phone.text(255, 16));
        phone.close();
    }

    @Test
    public void hidingThePhoneDuringTheMatchPausesIt() {
        Phone phone = career(0);
        kickOff(phone);
        // hideNotify and showNotify are called as the phone would when it loses and regains the
        // display. Coming back opens the pause session at level 38 instead of resuming play.
        screen(phone, "hideNotify");
        int minute = game(phone)[16];
        Phone.sleep(500);
        screen(phone, "showNotify");
        phone.waitLevel(38);
        Phone.sleep(1000);
        assertEquals("the clock stands", minute, game(phone)[16]);
        go(phone, Phone.FIRE, 26);
        Phone.sleep(1000);
        assertTrue("the clock runs", game(phone)[16] > minute);
        phone.close();
    }

    /** A career with its first friendly kicked off but not shown, and the game thread stopped. */
    static Phone planned() {
        Phone phone = career(0);
        hold(phone);
        Reach.call(phone.canvas, "changeState2", 1);
        return phone;
    }

    @Test
    public void everyMaskFindsARootAndEveryShootOutHasAWinner() {
        Phone phone = planned();
        int[] asked = {0x20, 0x40, 0x100, 0x200, 0x400, 0x800, 0x20000, 0x40000, 0x80000, 0x10000000, 0x20000000,
                0x40000000, 0x80000000};
        int[] next = (int[]) Reach.get(phone.canvas, "eventFlags");
        byte[][] home = (byte[][]) Reach.call(phone.canvas, "getTable", 0);
        byte[][] away = (byte[][]) Reach.call(phone.canvas, "getTable", 1);
        for (int i = 0; i < asked.length + 18; i++) {
            // The first 13 masks come from asked, then 18 more from the even slots of eventFlags:
            // i = 13 reads eventFlags[0] and i = 30 reads eventFlags[34].
            int mask = i < asked.length ? asked[i] : next[(i - asked.length) * 2];
            int then = (Integer) Reach.call(phone.canvas, "expandNode", new short[560], home, away, mask, 0, 0);
            assertNotEquals("after mask " + Integer.toHexString(mask), 0, then);
        }
        byte[] goals = score(phone);
        for (int n = 0; n < 40; n++) {
            // Each round sets counter 14 to 3 with the score at 1-1, so changeState(1) ends the
            // last period level and leaves a shoot-out in eventData.
            game(phone)[14] = 3;
            goals[0] = goals[1] = 1;
            Reach.call(phone.canvas, "changeState", 1);
            short[] kicks = (short[]) Reach.get(phone.canvas, "eventData");
            // Kick i sits at 3 + i * 8. Its short 1 is the text, where 27 counts as scored, and
            // its short 6 is the side. eventData[0] counts one entry more than the kicks checked.
            int count = kicks[0] - 1;
            int[] scored = new int[2];
            int[] before = new int[2];
            assertTrue("five each at least", count >= 10 && count % 2 == 0);
            for (int i = 0; i < count; i++) {
                assertEquals("sides alternate", i % 2, kicks[3 + i * 8 + 6]);
                int text = kicks[3 + i * 8 + 1];
                assertTrue("a kick: " + text, text >= 27 && text <= 29);
                scored[i % 2] += text == 27 ? 1 : 0;
                before[i % 2] += text == 27 && i < count - 2 ? 1 : 0;
            }
            assertNotEquals(scored[0], scored[1]);
            // Past ten kicks the shoot-out goes on in pairs, so a longer one must have been level
            // before its last pair. For example, 12 kicks with 4-4 after ten and 5-4 after twelve
            // passes.
            assertTrue("sudden death stops at the first difference", count == 10 || before[0] == before[1]);
        }
        phone.close();
    }

    @Test
    public void aBetterShooterScoresMoreOften() {
        Phone phone = planned();
        double[] rate = new double[2];
        for (int strong = 0; strong < 2; strong++) {
            for (byte[][] squad : new byte[][][] {(byte[][]) Reach.get(phone.canvas, "ownSquad"),
                    (byte[][]) Reach.get(phone.canvas, "opponentSquad")}) {
                for (byte[] player : squad) {
                    player[16] = (byte) (strong == 1 ? 20 : 10);
                }
            }
            for (int n = 0; n < 300; n++) {
                // cheat 06's chance: P30 clean through, then his shot (goal, save or wide)
                Reach.call(phone.canvas, "planRoute", 0x200);
                short[] plan = (short[]) Reach.get(phone.canvas, "eventData");
                // planRoute uses the same layout: plan[4] is the text of event 0 (3 + 0 * 8 + 1)
                // and plan[12] is the text of event 1 (3 + 1 * 8 + 1), which is counted when it is
                // 22.
                assertEquals(26, plan[4]);
                rate[strong] += plan[12] == 22 ? 1 / 300.0 : 0;
            }
        }
        assertTrue(rate[0] + " then " + rate[1], rate[1] > rate[0] + 0.15);
        phone.close();
    }

    @Test
    public void cardsBecomeBansAndABannedStarterMakesWay() {
        Phone phone = planned();
        byte[][] squad = (byte[][]) Reach.get(phone.canvas, "ownSquad");
        byte[] sentOff = squad[3];
        byte[] sixth = squad[12];
        byte[] booked = squad[5];
        sentOff[29] = 4;
        // Byte 29 keeps a count in bits 3 to 5 (mask 0x38) above the card in the low bits. sentOff
        // has 4 in the low bits, sixth has card 1 on a count of 5, and booked has card 1 on a
        // count of 0.
        sixth[29] = 5 << 3 | 1;
        booked[29] = 1;
        Reach.call(phone.canvas, "changeState2", 6);
        // Byte 30 has 2 in the low bits and the matches left from bit 3 up: 2 | 3 << 3 = 26 for
        // three matches, and 2 | 1 << 3 = 10 for one.
        assertEquals("three matches", 2 | 3 << 3, sentOff[30]);
        assertEquals("one match", 2 | 1 << 3, sixth[30]);
        assertEquals("the count starts again", 0, sixth[29] & 0x38);
        assertEquals("a card counted", 1 << 3, booked[29]);
        assertEquals(0, booked[30]);
        for (int i = 0; i < 11; i++) {
            assertNotEquals("the banned player is left out", sentOff, squad[i]);
        }
        Reach.call(phone.canvas, "changeState2", 1);
        // Running changeState2 with 1 and then 6 again takes each ban down by one match: sentOff
        // reaches 2 | 2 << 3 = 18, and sixth's ban is cleared.
        Reach.call(phone.canvas, "changeState2", 6);
        assertEquals("two to go", 2 | 2 << 3, sentOff[30]);
        assertEquals("served", 0, sixth[30] | sixth[29]);
        phone.close();
    }
}
