/*
 * Each test starts the game on a simulated phone, drives it by key presses and reads its internals
 * by reflection through Reach. The first two wipe stored data, answer the settings prompt and
 * check both the in-memory flags and the record left in the menu1 record store, which survives a
 * close and restart within one test. The last two check how frame-record sizes follow from data
 * lengths and how the resource loader reads files.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Job 1, the start-up, and the loading rules it rests on. */
public class StartTest {
    /**
     * Opens the store without creating it, so it throws if nothing has been saved yet, and reads
     * the first id an unfiltered, unsorted enumeration yields; the finally closes the store even
     * when the read fails.
     */
    static byte[] settingsRecord() throws Exception {
        RecordStore store = RecordStore.openRecordStore("menu1", false);
        try {
            return store.getRecord(store.enumerateRecords(null, null, false).nextRecordId());
        } finally {
            store.closeRecordStore();
        }
    }

    @Test
    public void startUpAnswersThePromptAndReachesTheMainMenu() throws Exception {
        Phone.wipe();
        Phone phone = Phone.start();
        phone.waitLevel(2, 1);
        assertEquals("no settings yet: the prompt offers Yes", 0, phone.state()[34]);
        phone.press(Phone.FIRE);
        phone.waitLevel(1, 0);
        // The prompt was left on Yes, so both flags come up on and the saved record holds 0 in its
        // sound and vibration bytes.
        assertEquals(true, Reach.call(phone.canvas, "isSoundOn"));
        assertEquals(true, Reach.get(phone.canvas, "vibrationOn"));
        byte[] record = settingsRecord();
        assertEquals(20, record.length);
        assertEquals("sound on", 0, record[1]);
        assertEquals("vibration on", 0, record[2]);
        phone.close();
    }

    @Test
    public void theStoredAnswerIsOfferedAtTheNextStart() throws Exception {
        Phone.wipe();
        Phone phone = Phone.start().toMainMenu(false);
        assertEquals(false, Reach.call(phone.canvas, "isSoundOn"));
        phone.close();
        phone = Phone.start();
        phone.waitLevel(2, 1);
        // Before the prompt is answered, the engine already holds the sound byte, 1, stored by the
        // previous run.
        assertEquals(1, ((byte[]) Reach.get(phone.engine, "menuBytes"))[1]);
        assertEquals("the prompt offers the stored No", 1, phone.state()[34]);
        phone.press(Phone.FIRE);
        phone.waitLevel(1, 0);
        assertEquals(1, settingsRecord()[1]);
        phone.close();
    }

    @Test
    public void frameRecordsAreFourBytesOnlyWhenEveryRectangleFits() {
        Phone phone = Phone.start().toMainMenu(true);
        byte[] strides = (byte[]) Reach.get(phone.engine, "metaStrides");
        assertEquals("12 bytes of rectangles inside their 36x12 sheet", 4, strides[0]);
        assertEquals("54 bytes divide only by 6", 6, strides[4]);
        // The resource tool writes the font meta as 256 + 6 × 107 glyph records = 898 bytes, which
        // leaves 2 over 4 and 4 over 6, so the stride falls back to 4.
        assertEquals("a length dividing by neither (the font) reads as 4", 4, strides[1]);
        phone.close();
    }

    @Test
    public void resourcesAreReadWholeAndMissingOnesFailOrGiveNoImage() throws Exception {
        Phone phone = Phone.start();
        phone.waitLevel(2, 1);
        Class<?> loader = phone.midlet.getClass().getClassLoader().loadClass("ResourceLoader");
        byte[] players = (byte[]) Reach.call(loader, "readResource", "/pd0.bin");
        assertArrayEquals(Files.readAllBytes(new File("target/classes/pd0.bin").toPath()), players);
        assertNull(Reach.call(loader, "loadImage", "/missing.png"));
        try {
            Reach.call(loader, "readResource", "/missing.bin");
            fail("a missing resource must stop the loading");
        } catch (AssertionError expected) {
            assertTrue(expected.getCause() instanceof RuntimeException);
        }
        phone.close();
    }
}
