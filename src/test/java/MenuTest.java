/*
 * Walks the main-menu branches other than the career through Phone key presses: options, help,
 * more games, quit and the quick match. Results are checked through fields read with Reach.
 * startWith lets a test supply the suite properties that the more-games entry reads, and the local
 * toMainMenu waits for level 2 before pressing FIRE.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** Jobs 16-19 and 22: quick-match set-up, options, help, "more games" and quit. */
public class MenuTest {
    /** Starts with the given suite properties (lines "Name: value"), as from a JAD. */
    private static Phone startWith(String properties) throws Exception {
        // The properties go into a temporary file, written as ISO-8859-1 and deleted when the JVM
        // exits, and Phone.start receives its path after --propertiesjad.
        File jad = File.createTempFile("suite", ".jad");
        jad.deleteOnExit();
        Files.write(jad.toPath(), properties.getBytes("ISO-8859-1"));
        return Phone.start("--propertiesjad", jad.getPath());
    }

    private static Phone toMainMenu(Phone phone) {
        phone.waitLevel(2, 1);
        phone.press(Phone.FIRE);
        return phone;
    }

    @Test
    public void optionsAreStoredWhenLeftAndOfferedAtTheNextStart() throws Exception {
        Phone.wipe();
        Phone phone = Phone.start().toMainMenu(true);
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.waitLevel(44);
        phone.press(Phone.RIGHT);
        assertEquals("sound off", false, Reach.call(phone.canvas, "isSoundOn"));
        phone.press(Phone.LEFT);
        assertEquals("sound on again", true, Reach.call(phone.canvas, "isSoundOn"));
        phone.press(Phone.RIGHT);
        phone.press(Phone.DOWN);
        phone.press(Phone.RIGHT);
        assertEquals("vibration off", false, Reach.get(phone.canvas, "vibrationOn"));
        // Soft-right leaves the options for level 0, and the settings record then holds 1 at bytes
        // 1 and 2 for the two settings turned off.
        phone.press(Phone.SOFT_RIGHT);
        phone.waitLevel(0);
        byte[] stored = StartTest.settingsRecord();
        assertEquals(1, stored[1]);
        assertEquals(1, stored[2]);
        phone.close();
        phone = Phone.start();
        phone.waitLevel(2, 1);
        // Level 2 offers the stored setting, so state 34 reads 1, the No choice.
        assertEquals("the stored No is offered", 1, phone.state()[34]);
        phone.close();
    }

    @Test
    public void helpShowsTheChosenTopic() {
        Phone phone = Phone.start().toMainMenu(true);
        for (int i = 0; i < 3; i++) {
            phone.press(Phone.DOWN);
        }
        phone.press(Phone.FIRE);
        phone.waitLevel(49);
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.waitLevel(50);
        int[] counters = (int[]) Reach.get(phone.engine, "counters");
        // Engine counter 8 picks the topic title from text table 240, and counter 10 picks its
        // body, here text 12 of the same table.
        assertEquals("Transfers", phone.text(240, counters[8]));
        assertEquals(phone.text(240, 12), phone.text(240, counters[10]));
        phone.press(Phone.SOFT_RIGHT);
        phone.waitLevel(49);
        phone.close();
    }

    @Test
    public void moreGamesListsOnlyRecognisedProductsAndOpensTheirLink() throws Exception {
        Phone phone = toMainMenu(Phone.start());
        phone.waitLevel(0);
        // Without MG_ properties no product is counted, and the FIRE press leads to level 0.
        assertEquals("no products: no more games", 0, (byte) Reach.get(phone.engine, "moreGamesCount"));
        phone.close();

        phone = toMainMenu(startWith("MG_Impl: WAP\nMG_PRODUCTS: Tet, chess ,pro\n"
                + "MG_BUYURI_PRO: http://localhost/buy-pro\nMG_CATURI_PRO: http://localhost/pro\n"
                + "MG_BUYURI_TET:  \n"));
        phone.waitLevel(2);
        // MG_PRODUCTS is split on commas, with spaces trimmed and case ignored. Tet and pro are
        // recognised as choices 2 and 1, in the order they are listed, chess is left out, and -1
        // ends the list.
        assertArrayEquals("tet and pro, the unknown name left out", new byte[] {2, 1, -1},
                (byte[]) Reach.get(phone.engine, "productChoices"));
        assertEquals(2, (byte) Reach.get(phone.engine, "moreGamesCount"));
        // MG_BUYURI_TET holds only spaces, so choice 2 keeps a null buy link.
        assertNull("a blank link counts as none", ((String[][]) Reach.get(phone.engine, "productUris"))[2][0]);
        for (int i = 0; i < 4; i++) {
            phone.press(Phone.DOWN);
        }
        phone.press(Phone.FIRE);
        // The first product offered, Puzzle, has no link and gets level 60.
        phone.waitLevel(60);
        assertEquals("Puzzle has no link", "Puzzle", phone.text(241, ((int[]) Reach.get(phone.engine, "counters"))[241]));
        phone.press(Phone.RIGHT);
        phone.press(Phone.SOFT_RIGHT);
        phone.waitLevel(2);
        for (int i = 0; i < 4; i++) {
            phone.press(Phone.DOWN);
        }
        // After RIGHT on level 60, the same menu entry opens level 57 for Tennis. FIRE there opens
        // its buy link, and the MIDlet's private destroyed flag, read by reflection, shows that
        // the game has ended.
        phone.press(Phone.FIRE);
        phone.waitLevel(57);
        assertEquals("Tennis", phone.text(241, ((int[]) Reach.get(phone.engine, "counters"))[241]));
        phone.press(Phone.FIRE);
        Phone.sleep(300);
        assertEquals("http://localhost/buy-pro", Reach.get(phone.engine, "chosenUri"));
        java.lang.reflect.Field destroyed = javax.microedition.midlet.MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        assertEquals("the game ends after opening the link", true, destroyed.get(phone.midlet));
        phone.close();

        phone = toMainMenu(startWith("MG_Impl: static\nMG_PRODUCTS: pro\nMG_BUYURI_PRO: http://localhost/buy\n"));
        phone.waitLevel(2);
        // In static mode the link from MG_BUYURI_PRO is dropped.
        assertNull("static mode drops the links", ((String[][]) Reach.get(phone.engine, "productUris"))[1][0]);
        phone.close();
    }

    @Test
    public void quitEndsTheGame() {
        Phone phone = Phone.start().toMainMenu(true);
        for (int i = 0; i < 4; i++) {
            phone.press(Phone.DOWN);
        }
        phone.press(Phone.FIRE);
        Phone.sleep(300);
        // 300 ms after choosing quit, the canvas's gameThread field is null.
        assertNull(Reach.get(phone.canvas, "gameThread"));
    }

    @Test
    public void aQuickMatchIsPlayedBetweenTheTwoPickedClubs() {
        Phone phone = Phone.start().toMainMenu(true);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.waitLevel(22);
        phone.press(Phone.RIGHT);
        phone.press(Phone.DOWN);
        phone.press(Phone.RIGHT);
        phone.press(Phone.RIGHT);
        // The two clubs chosen on level 22 are read back from nextMatch in the assertion below.
        MatchTest.go(phone, Phone.FIRE, 31);
        MatchTest.go(phone, Phone.SOFT_RIGHT, 29);
        MatchTest.go(phone, Phone.FIRE, 54);
        short[] match = (short[]) Reach.get(phone.canvas, "nextMatch");
        assertArrayEquals("Selby (league 1, club 2) at home to Bramley, a quick match (type 4)",
                new short[] {1, 2, 4, 0, 1}, new short[] {match[6], match[3], match[5], match[7], match[4]});
        assertEquals("Selby", phone.text(255, ((int[]) Reach.get(phone.engine, "counters"))[10]));
        MatchTest.start(phone);
        StringBuilder commentary = new StringBuilder();
        MatchTest.periodEnd(phone, 0, commentary);
        // FIRE is pressed up to three times, 500 ms apart, while counter 14 still reads 0, to
        // leave half time for the second half.
        for (int i = 0; i < 3 && MatchTest.game(phone)[14] == 0; i++) {
            phone.press(Phone.FIRE);
            Phone.sleep(500);
        }
        MatchTest.periodEnd(phone, 1, commentary);
        MatchTest.go(phone, Phone.FIRE, 55);
        byte[] score = phone.bytes("matchStats");
        // Result codes are 0 for a home win, 1 for a draw and 2 for an away win, so 3-1 gives 0
        // and 2-2 gives 1.
        int result = score[0] > score[1] ? 0 : score[0] == score[1] ? 1 : 2;
        assertEquals(result, ((int[]) Reach.get(phone.engine, "counters"))[15]);
        MatchTest.go(phone, Phone.FIRE, 0);
        assertEquals("the canvas waits again", 3, ((int[]) Reach.get(phone.canvas, "counters"))[2]);
        phone.close();
    }

    @Test
    public void theSameClubCannotPlayItself() {
        Phone phone = Phone.start().toMainMenu(true);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.waitLevel(22);
        assertEquals("Ashford", phone.text(255, ((int[]) Reach.get(phone.engine, "counters"))[1]));
        assertEquals("Bramley", phone.text(255, ((int[]) Reach.get(phone.engine, "counters"))[3]));
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        // Three DOWN presses reach the second club, and LEFT steps it back from Bramley. The club
        // before it is Ashford, already the home club, so the picker shows Penrith instead.
        phone.press(Phone.LEFT);
        assertEquals("Ashford is skipped", "Penrith", phone.text(255, ((int[]) Reach.get(phone.engine, "counters"))[3]));
        phone.close();
    }
}
