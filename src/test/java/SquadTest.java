/*
 * Checks the squad and tactics screens on the emulated phone, and one rating rule on its own.
 * open() starts a new career at Selby, walks the hub cursor to a tile and waits for that tile's
 * level. The tests then press keys and compare GameEngine's screen counters with Selby's record in
 * teamData[1], where player ids and role holders are stored as two-byte values. The last test
 * plants positionLines and calls computeRating directly, without the emulator.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

/** Jobs 7 and 8: the squad, its players and their roles, and the tactics; the rules they rest on. */
public class SquadTest {
    /**
     * Club records are 61 bytes each after an 18-byte header, so club 2 starts at 140.
     */
    static final int CLUB = 18 + 61 * 2; // Selby's record in its league row

    /** A new career on the hub, then the hub tile opened with fire. */
    static Phone open(int tile, int level) {
        Phone.wipe();
        Phone phone = Phone.start().toMainMenu(true).toNameEntry();
        CareerTest.pickJoeAtSelby(phone);
        // Here state[34] holds the hub cursor's tile; the first loop fixes the column and the
        // second steps in rows of three, so going from tile 0 to tile 3 takes one DOWN.
        int at = phone.state()[34];
        for (; at % 3 != tile % 3; at += at % 3 < tile % 3 ? 1 : -1) {
            phone.press(at % 3 < tile % 3 ? Phone.RIGHT : Phone.LEFT);
        }
        for (; at != tile; at += at < tile ? 3 : -3) {
            phone.press(at < tile ? Phone.DOWN : Phone.UP);
        }
        phone.press(Phone.FIRE);
        phone.waitLevel(level);
        return phone;
    }

    static void down(Phone phone, int rows) {
        for (int i = 0; i < rows; i++) {
            phone.press(Phone.DOWN);
        }
    }

    static byte[] club(Phone phone) {
        return ((byte[][]) Reach.get(phone.canvas, "teamData"))[1];
    }

    /** Player id at a squad place, or in a role slot (53 + 2 * role). */
    static int id(Phone phone, int at) {
        byte[] club = club(phone);
        // Ids are stored high byte first, and masking with 0xff stops negative bytes from
        // sign-extending. Squad places start at 13, two bytes per row, so place(9) is 31; role
        // slots start at 53.
        return (club[CLUB + at] & 0xff) << 8 | club[CLUB + at + 1] & 0xff;
    }

    static int place(int row) {
        return 13 + 2 * row;
    }

    static int[] counters(Phone phone) {
        return (int[]) Reach.get(phone.engine, "counters");
    }

    static String name(Phone phone, int row) {
        return CareerTest.name(((byte[][]) Reach.get(phone.canvas, "ownSquad"))[row]);
    }

    @Test
    public void theSquadListsThePlayersAndOpensOne() {
        Phone phone = open(2, 31);
        assertEquals("Selby", phone.text(255, counters(phone)[222]));
        for (int row = 0; row < 8; row++) {
            assertEquals(name(phone, row), phone.text(255, counters(phone)[6 + row]).trim());
        }
        down(phone, 9);
        assertEquals("the list scrolled", 2, phone.state()[9]);
        // With the list scrolled by 2, visible row 7 is squad row 9, so its marker is counter 171
        // + 7.
        assertEquals("the captain's marker", 1, counters(phone)[171 + 7]);
        phone.press(Phone.LEFT);
        phone.waitLevel(11);
        byte[] player = ((byte[][]) Reach.get(phone.canvas, "ownSquad"))[9];
        assertEquals(CareerTest.name(player), phone.text(255, counters(phone)[3]));
        assertEquals("Selby", phone.text(255, counters(phone)[4]));
        for (int i = 0; i < 7; i++) {
            // Attributes are bytes 16 to 22 of the player row, and the screen must show each one
            // unchanged in counters 210 to 216.
            assertEquals("attribute " + i, player[16 + i], counters(phone)[210 + i]);
        }
        assertEquals("outfield labels", 4, counters(phone)[10]);
        phone.press(Phone.SOFT_RIGHT);
        phone.waitLevel(31);
        phone.close();
    }

    @Test
    public void aSwapExchangesTwoPlayersAndTheSubstituteTakesTheRoles() {
        Phone phone = open(2, 31);
        int captain = id(phone, 53);
        int striker = id(phone, place(9));
        int reserve = id(phone, place(14));
        // The captain starts as the player at place 9, so moving him to the bench shows whether
        // the role passes to his replacement.
        assertEquals(captain, striker);
        down(phone, 9);
        phone.press(Phone.FIRE);
        // FIRE marks row 9, five DOWNs reach row 14, and FIRE swaps the two.
        down(phone, 5);
        phone.press(Phone.FIRE);
        assertEquals(reserve, id(phone, place(9)));
        assertEquals(striker, id(phone, place(14)));
        assertEquals("the captaincy passes on", reserve, id(phone, 53));
        // between two starters the roles stay with their players
        int penalty = id(phone, 55);
        int taker = id(phone, place(10));
        assertEquals(penalty, taker);
        // From row 14, four UPs reach row 10, the penalty taker; FIRE marks him, and UP then FIRE
        // swaps him with row 9.
        phone.press(Phone.UP);
        phone.press(Phone.UP);
        phone.press(Phone.UP);
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        assertEquals(taker, id(phone, place(9)));
        assertEquals(taker, id(phone, 55));
        assertEquals(reserve, id(phone, 53));
        phone.close();
    }

    @Test
    public void anInjuredPlayerIsNeitherPickedNorSwappedIn() {
        Phone phone = open(2, 31);
        ((byte[][]) Reach.get(phone.canvas, "ownSquad"))[1][30] = 1 | 3 << 3;
        byte[] before = club(phone).clone();
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        // The engine's flags[7] holds the marked row, or -1 while none is marked: FIRE on the
        // injured row 1 marks nothing, FIRE on row 2 marks it, and FIRE back on row 1 leaves it
        // waiting.
        assertEquals("not picked", -1, ((byte[]) Reach.get(phone.engine, "flags"))[7]);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        assertEquals("still waiting for a partner", 2, ((byte[]) Reach.get(phone.engine, "flags"))[7]);
        // Neither press changed any byte of the club record.
        assertArrayEquals(before, club(phone));
        phone.close();
    }

    @Test
    public void thePlayerOptionsGiveRolesAndListHimForTransfer() {
        Phone phone = open(2, 31);
        down(phone, 2);
        phone.press(Phone.LEFT);
        phone.waitLevel(11);
        int player = id(phone, place(2));
        phone.press(Phone.SOFT_LEFT);
        phone.waitLevel(13);
        phone.press(Phone.FIRE);
        // FIRE on the first option gives the captaincy; three DOWNs and FIRE give the corners,
        // role slot 59 = 53 + 2 × 3, while penalty slot 55 stays with another player.
        down(phone, 3);
        phone.press(Phone.FIRE);
        assertEquals("captain", player, id(phone, 53));
        assertEquals("corners", player, id(phone, 59));
        assertNotEquals(player, id(phone, 55));
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.press(Phone.SOFT_RIGHT);
        phone.waitLevel(11);
        byte[][] flags = (byte[][]) Reach.get(phone.canvas, "flags");
        // GameCanvas flags, indexed by player id, carry the transfer listing in bit 0; bit 2 is
        // set by hand below to show that unlisting clears bit 0 only.
        assertEquals("listed", 1, flags[player][0] & 1);
        assertEquals("Yes", phone.text(214, counters(phone)[9]));
        flags[player][0] |= 4;
        phone.press(Phone.FIRE);
        phone.waitLevel(13);
        // Four DOWNs from the top reach the listing option again, the same option the earlier
        // three DOWNs and one more reached.
        down(phone, 4);
        phone.press(Phone.FIRE);
        phone.press(Phone.SOFT_RIGHT);
        phone.waitLevel(11);
        assertEquals("taken off the list", 0, flags[player][0] & 1);
        assertEquals("his bid flag stays", 4, flags[player][0] & 4);
        phone.close();
    }

    @Test
    public void theNextMatchPlaysTheChosenFormationAndStyle() {
        Phone phone = open(3, 29);
        // Byte 11 of the club record holds the formation index; the RIGHT, DOWN and LEFT below
        // move it on to the next one.
        int tactic = club(phone)[CLUB + 11];
        phone.press(Phone.RIGHT);
        phone.press(Phone.DOWN);
        phone.press(Phone.LEFT);
        byte[][] points = (byte[][]) Reach.get(phone.canvas, "layoutPoints");
        assertArrayEquals("the pitch shows the new formation",
                (byte[][]) Reach.call(phone.canvas, "fillLayout", tactic + 1, 5, new byte[11][2]), points);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.waitLevel(15);
        phone.press(Phone.RIGHT);
        phone.press(Phone.SOFT_RIGHT);
        phone.waitLevel(29);
        assertArrayEquals("the first instruction steps over the second's", new byte[] {2, 1}, phone.bytes("instructions"));
        phone.press(Phone.SOFT_LEFT);
        phone.waitLevel(5);
        assertEquals(tactic + 1, club(phone)[CLUB + 11]);
        assertEquals(5, phone.bytes("byteState")[19]);
        // menuBytes entries 4 and 5 keep the formation and the style for after the match, so they
        // must match the club record and byteState.
        byte[] menu = (byte[]) Reach.get(phone.engine, "menuBytes");
        assertEquals("kept for after the match", tactic + 1, menu[4]);
        assertEquals(5, menu[5]);
        phone.close();
    }

    @Test
    public void aPlayerOutOfPositionRatesLower() {
        Reach.set(GameCanvas.class, "positionLines", new byte[] {0, 1, 1, 1, 1, 2, 2, 2, 3, 3, 3});
        byte[] back = new byte[31];
        java.util.Arrays.fill(back, 16, 23, (byte) 12);
        back[23] = 2;
        int[] ratings = new int[4];
        for (int line = 0; line < 4; line++) {
            ratings[line] = GameCanvas.computeRating(back, line);
        }
        assertArrayEquals("a centre back in goal, at the back, in midfield, up front",
                new int[] {450, 600, 450, 300}, ratings);
        back[23] = 9;
        assertEquals("a striker at the back", 300, GameCanvas.computeRating(back, 1));
        assertEquals("a striker in goal", 150, GameCanvas.computeRating(back, 0));
    }
}
