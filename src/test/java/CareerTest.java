/*
 * Drives the career screens through Phone key presses and checks the results by reading engine and
 * canvas fields through Reach. pickJoeAtSelby is the shared path from name entry to the hub, and
 * the other tests either use it or work the keypad directly. Each test starts from Phone.wipe and
 * ends with close.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Jobs 3 and 4: a new career, and saving and continuing it; the rules they rest on. */
public class CareerTest {
    /** From the name screen: first name JOE, the First Division club at slot 2, then the hub. */
    static void pickJoeAtSelby(Phone phone) {
        // Each soft-right press on level 52 deletes one character, as the keypad test also shows.
        // Four presses therefore empty the four-letter default first name that the keypad test
        // finds in front of its own letters.
        phone.press(Phone.SOFT_RIGHT);
        phone.press(Phone.SOFT_RIGHT);
        phone.press(Phone.SOFT_RIGHT);
        phone.press(Phone.SOFT_RIGHT);
        // Multi-tap trace: 5 gives J and '#' ends it; 666 steps through M, N and O; 33 steps
        // through D and E; the last '#' ends E, leaving JOE.
        phone.type("5#666#33#");
        phone.press(Phone.FIRE);
        phone.waitLevel(21);
        // The moves on the club screen are checked only by their outcome, which the first test
        // asserts as league 1 and club 2.
        phone.press(Phone.RIGHT);
        phone.press(Phone.DOWN);
        phone.press(Phone.RIGHT);
        phone.press(Phone.RIGHT);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.waitLevel(5);
    }

    static String name(byte[] field) {
        int n = 0;
        // Fields are zero-terminated, and a field with no zero byte is read to its end.
        while (n < field.length && field[n] != 0) {
            n++;
        }
        return new String(field, 0, n);
    }

    @Test
    public void aNewCareerTakesTheTypedNameAndTheChosenClubToTheHub() {
        Phone.wipe();
        Phone phone = Phone.start().toMainMenu(true).toNameEntry();
        pickJoeAtSelby(phone);
        byte[] state = phone.bytes("byteState");
        assertEquals("league", 1, state[1]);
        assertEquals("club", 2, state[2]);
        assertEquals("Selby", phone.text(255, 2));
        assertEquals("J.Morgan", phone.text(255, 8));
        assertEquals("JOE", name((byte[]) Reach.get(phone.engine, "firstName")));
        phone.close();
    }

    @Test
    public void aSavedCareerComesBackAfterARestart() throws Exception {
        Phone.wipe();
        Phone phone = Phone.start().toMainMenu(true).toNameEntry();
        pickJoeAtSelby(phone);
        Phone.sleep(300);
        // With createIfNecessary set to false, openRecordStore throws when no record store named
        // game0 exists, so this line fails the test unless the career was saved.
        RecordStore.openRecordStore("game0", false).closeRecordStore();
        short date = ((short[]) Reach.get(phone.canvas, "cardIds"))[4];
        int[] money = ((int[]) Reach.get(phone.canvas, "counters")).clone();
        byte[] club = ((byte[][]) Reach.get(phone.canvas, "teamData"))[1].clone();
        byte[][] squad = ((byte[][]) Reach.get(phone.canvas, "ownSquad")).clone();
        phone.close();

        // The second start takes the continue path: FIRE on the main menu leads to level 4, and
        // FIRE again leads to the hub.
        phone = Phone.start().toMainMenu(true);
        phone.press(Phone.FIRE);
        phone.waitLevel(4);
        phone.press(Phone.FIRE);
        phone.waitLevel(5);
        assertEquals(1, phone.bytes("byteState")[1]);
        assertEquals(2, phone.bytes("byteState")[2]);
        assertEquals(date, ((short[]) Reach.get(phone.canvas, "cardIds"))[4]);
        int[] now = (int[]) Reach.get(phone.canvas, "counters");
        for (int i = 3; i <= 9; i++) {
            assertEquals("money " + i, money[i], now[i]);
        }
        assertArrayEquals(club, ((byte[][]) Reach.get(phone.canvas, "teamData"))[1]);
        byte[][] players = (byte[][]) Reach.get(phone.canvas, "ownSquad");
        for (int i = 0; i < 17; i++) {
            assertArrayEquals("player " + i, squad[i], players[i]);
        }
        assertEquals("J.Morgan", phone.text(255, 8));
        phone.close();
    }

    @Test
    public void theKeypadCyclesLettersEndsThemOnTimeAndDeletes() {
        Phone.wipe();
        Phone phone = Phone.start().toMainMenu(true).toNameEntry();
        byte[] first = (byte[]) Reach.get(phone.engine, "firstName");
        phone.type("222");
        assertEquals("AlexC", name(first));
        // 1200 ms is longer than the 1000 ms timeout, so the next 2 starts a new letter instead of
        // replacing C.
        Phone.sleep(1200);
        phone.type("2");
        assertEquals("a pause ends the letter", "AlexCA", name(first));
        phone.press(Phone.SOFT_RIGHT);
        phone.press(Phone.LEFT);
        assertEquals("Alex", name(first));
        phone.type("9999#9");
        assertEquals("AlexZW", name(first));
        phone.type("2222");
        assertEquals("a fourth press reaches the digit", "AlexZW2", name(first));
        // After AlexZW2A the field holds eight bytes, so the 3 finds it full and is dropped.
        phone.type("#2#3#");
        assertEquals("eight letters at most", "AlexZW2A", name(first));
        phone.close();
    }

    @Test
    public void anEmptyFieldIsRefusedWithItsMessage() {
        Phone.wipe();
        Phone phone = Phone.start().toMainMenu(true).toNameEntry();
        phone.press(Phone.DOWN);
        for (int i = 0; i < 6; i++) {
            phone.press(Phone.SOFT_RIGHT);
        }
        phone.press(Phone.FIRE);
        phone.waitLevel(42);
        assertEquals("the surname is missing", 0, ((int[]) Reach.get(phone.engine, "counters"))[10]);
        assertEquals("Please enter a surname.", phone.text(15, 0));
        phone.press(Phone.FIRE);
        phone.waitLevel(52);
        phone.type("6#");
        phone.press(Phone.FIRE);
        phone.waitLevel(21);
        phone.close();
    }
}
