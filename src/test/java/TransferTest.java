/*
 * Tests drive the transfer screens from the season hub that SeasonTest sets up, pressing keys and
 * then reading the game's arrays by reflection. A purchase goes from the search filter to the
 * candidate list, the offer screen and the bid, then days are played until the answer message
 * arrives. A sale goes from a listed player through the incoming offer to the accept and sell
 * screens.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 9 and 10: buying through the search, selling a listed player; the rules they rest on. */
public class TransferTest {
    static byte[] state(Phone phone) {
        return phone.bytes("byteState");
    }

    static byte[] player(Phone phone, int id) {
        return (byte[]) Reach.call(phone.canvas, "decodeEntry", id, new byte[31]);
    }

    /** The own squad (Selby: league 1, club 2). */
    static java.util.List<Short> squad(Phone phone) {
        // Collects all 20 slot values of club 2 in league 1 without skipping any, so contains()
        // checks see whatever each slot holds.
        java.util.List<Short> ids = new java.util.ArrayList<>();
        for (int i = 0; i < 20; i++) {
            ids.add((Short) Reach.call(phone.canvas, "getSlotValue", 1, 2, i));
        }
        return ids;
    }

    /** On the offer screen: sets the fee and bids, back on the list. */
    static void bid(Phone phone, int millions) {
        phone.waitLevel(9);
        // Raises the fee one step per RIGHT press until the fee text reads the wanted amount with
        // grouping, e.g. 10 gives "10,000,000"; after 99 presses it stops and bids whatever is
        // shown.
        for (int i = 0; i < 99 && !phone.text(255, 19).equals(String.format("%,d", millions * 1000000)); i++) {
            phone.press(Phone.RIGHT);
        }
        phone.press(Phone.FIRE);
        phone.waitLevel(24);
        // the bid's message sets the days going until the next stop
        SeasonTest.until("the days stop", () -> SeasonTest.career(phone)[2] == 3);
    }

    /** The newest message from table `table`, or null. */
    static short[] message(Phone phone, int table) {
        // Looks back through at most the 20 newest messages, newest first, and returns the first
        // whose index 5 equals the table.
        for (int back = 0; back < 20; back++) {
            if (SeasonTest.newest(phone, back)[5] == table) {
                return SeasonTest.newest(phone, back);
            }
        }
        return null;
    }

    @Test
    public void aBidFromTheSearchBringsThePlayerIntoTheSquadAWeekLater() {
        Phone phone = SeasonTest.hub();
        SeasonTest.tile(phone, 4);
        phone.waitLevel(14);
        phone.press(Phone.RIGHT);
        phone.press(Phone.RIGHT);
        phone.press(Phone.DOWN);
        phone.press(Phone.LEFT);
        phone.press(Phone.LEFT);
        assertEquals("First Division", phone.text(255, SeasonTest.screen(phone)[87]));
        assertEquals("Hexham", phone.text(255, SeasonTest.screen(phone)[88]));
        phone.press(Phone.FIRE);
        phone.waitLevel(24);
        short id = ((short[]) Reach.get(phone.canvas, "candidates"))[0];
        assertTrue(phone.text(255, SeasonTest.screen(phone)[2]).startsWith("Hexham"));
        phone.press(Phone.FIRE);
        bid(phone, 10);
        assertEquals("the offer is sent", 0, message(phone, 22)[6]);
        phone.press(Phone.SOFT_RIGHT);
        phone.waitLevel(14);
        phone.press(Phone.SOFT_RIGHT);
        SeasonTest.playUntil(phone, () -> message(phone, 148) != null);
        short[] answer = message(phone, 148);
        assertEquals("accepted", 0, answer[6]);
        // Bits 10 to 14 of the answer's second word are checked here; the resource tool's date
        // words put their first field in these same bits.
        assertEquals("a week later", 29, answer[1] >> 10 & 31);
        assertTrue("in the squad", squad(phone).contains(id));
        // Byte 18 + 61 × 2 + 10 = 150 of league 1's team data must read 18 once the new player has
        // joined.
        assertEquals(18, ((byte[][]) Reach.get(phone.canvas, "teamData"))[1][18 + 61 * 2 + 10]);
        assertEquals("the fee is paid", 10000000, SeasonTest.career(phone)[9]);
        phone.close();
    }

    @Test
    public void aClubsOfferForAListedPlayerIsAcceptedAndTheFeeBooked() {
        Phone phone = SeasonTest.hub();
        // an 18th player, as an accepted bid brings him (clubs bid only for a squad over 17), listed
        Reach.call(phone.canvas, "swapInEntry", Reach.call(phone.canvas, "getSlotValue", 1, 15, 16));
        short id = squad(phone).get(17);
        ((byte[][]) Reach.get(phone.canvas, "flags"))[id][0] |= 1;
        SeasonTest.playUntil(phone, () -> message(phone, 155) != null);
        int row = 0;
        // Finds the row of the first recent message whose index 11 is 2; that row count is then
        // pressed DOWN to select the message in the list.
        while (SeasonTest.newest(phone, row)[11] != 2) {
            row++;
        }
        short[] offer = SeasonTest.newest(phone, row);
        assertEquals(155, offer[5]);
        assertEquals(id, offer[8]);
        SeasonTest.tile(phone, 1);
        phone.waitLevel(6);
        for (int i = 0; i < row; i++) {
            phone.press(Phone.DOWN);
        }
        phone.press(Phone.FIRE);
        phone.waitLevel(7);
        assertEquals("Accept", phone.text(156, 0));
        assertEquals(156, ((byte[]) Reach.get(phone.engine, "softKeyLabels"))[0] & 0xff);
        // The offer packs the fee in millions in bits 8 to 15 of index 10: a value of 0x0500 gives
        // 5 and the text "5,000,000".
        int price = offer[10] >> 8 & 255;
        assertEquals(String.format("%,d", price * 1000000), phone.text(255, 11));
        phone.press(Phone.FIRE);
        phone.waitLevel(11);
        assertEquals("Sell", phone.text(((byte[]) Reach.get(phone.engine, "softKeyLabels"))[0] & 0xff, 0));
        phone.press(Phone.FIRE);
        phone.waitLevel(5);
        assertFalse("sold", squad(phone).contains(id));
        int buyer = (Integer) Reach.call(phone.canvas, "findLocation", (int) id);
        // The buyer's two bytes are stored swapped: offer[9]'s high byte must match the location's
        // low byte, and its low byte the byte above that.
        assertEquals(offer[9] >> 8 & 255, buyer & 255);
        assertEquals(offer[9] & 255, buyer >> 8 & 255);
        assertEquals("the fee is booked", price * 1000000, SeasonTest.career(phone)[7]);
        phone.close();
    }

    @Test
    public void theFilterHoldsAndBidsAreRefusedWithoutMoneyOrRoomOrForTooLowAFee() {
        Phone phone = SeasonTest.hub();
        SeasonTest.tile(phone, 4);
        phone.waitLevel(14);
        phone.press(Phone.RIGHT);
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        for (int i = 0; i < 3; i++) {
            phone.press(Phone.RIGHT);
        }
        phone.press(Phone.DOWN);
        phone.press(Phone.LEFT);
        phone.press(Phone.LEFT);
        assertEquals("Ashford", phone.text(255, SeasonTest.screen(phone)[88]));
        assertEquals("Forward", phone.text(61, SeasonTest.screen(phone)[9]));
        assertEquals("8,000,000", phone.text(255, 6));
        phone.press(Phone.FIRE);
        phone.waitLevel(24);
        short[] found = (short[]) Reach.get(phone.canvas, "candidates");
        int count = ((short[]) Reach.get(phone.canvas, "cardIds"))[3];
        assertTrue(count > 1);
        for (int i = 0; i < count; i++) {
            byte[] p = player(phone, found[i]);
            assertEquals("Ashford's", 0, (int) (Integer) Reach.call(phone.canvas, "findLocation", (int) found[i]));
            assertTrue("a forward", p[23] >= 8);
            assertTrue("at most 8 millions", p[26] <= 8);
            assertTrue("dearest first", i == 0 || p[26] <= player(phone, found[i - 1])[26]);
        }
        phone.press(Phone.SOFT_RIGHT);
        phone.waitLevel(14);
        assertEquals("the filter is kept", 3, SeasonTest.screen(phone)[9]);
        assertEquals(7, SeasonTest.screen(phone)[10]);
        phone.press(Phone.FIRE);
        phone.waitLevel(24);

        short id = found[0];
        phone.press(Phone.FIRE);
        bid(phone, 20);
        // Twenty millions is more than can be paid, so the answer holds code 2 or 3, and bit 1 of
        // the player's flags stays clear.
        assertTrue("no money", message(phone, 148)[6] == 2 || message(phone, 148)[6] == 3);
        assertEquals("no bid", 0, ((byte[][]) Reach.get(phone.canvas, "flags"))[id][0] & 2);
        phone.press(Phone.FIRE);
        bid(phone, 1);
        assertEquals(0, message(phone, 22)[6]);
        phone.press(Phone.SOFT_RIGHT);
        phone.waitLevel(14);
        phone.press(Phone.SOFT_RIGHT);
        // Days are played until an answer with code 0 or 1 arrives, passing over the earlier
        // refusal with its higher code.
        SeasonTest.playUntil(phone, () -> message(phone, 148)[6] < 2);
        assertEquals("Ashford want more than 1 million", 1, message(phone, 148)[6]);
        assertFalse(squad(phone).contains(id));

        byte[] selby = ((byte[][]) Reach.get(phone.canvas, "teamData"))[1];
        for (int slot = 17; slot < 20; slot++) {
            // Writes 0 into the byte at 18 + 122 + 13 + 2 × slot for slots 17 to 19; a bid made
            // after that is refused with code 4.
            selby[18 + 61 * 2 + 13 + 2 * slot] = 0;
        }
        SeasonTest.tile(phone, 4);
        phone.waitLevel(14);
        phone.press(Phone.FIRE);
        phone.waitLevel(24);
        phone.press(Phone.FIRE);
        bid(phone, 2);
        assertEquals("no room", 4, message(phone, 148)[6]);
        phone.close();
    }
}
