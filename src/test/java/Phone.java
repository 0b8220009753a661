import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.util.JadProperties;

/**
 * The suite run as MicroEmulator runs it, without a window: each start loads the game's classes
 * afresh (so no state survives but the record stores), and keys go to the canvas as the phone
 * sends them. Game state is read through the started classes.
 */
final class Phone {
    /**
     * Key codes the canvas receives for the navigation and soft keys; keypad keys go as their char
     * codes (see type).
     */
    static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, FIRE = -20, SOFT_LEFT = -21, SOFT_RIGHT = -22;

    /**
     * Kept for the whole run, so the "--rms memory" choice of the first start holds for later
     * starts; wipe does nothing before it exists.
     */
    private static Common emulator;
    final Object midlet;
    final Class<?> canvas;
    final Class<?> engine;

    private Phone(Object midlet) throws Exception {
        this.midlet = midlet;
        canvas = midlet.getClass().getClassLoader().loadClass("GameCanvas");
        engine = midlet.getClass().getClassLoader().loadClass("GameEngine");
    }

    /** Starts the suite; the record stores of earlier starts are kept. Extra arguments (such as
     * "--propertiesjad FILE") follow the MIDlet class on the emulator's command line. */
    static Phone start(String... emulatorArgs) {
        try {
            List<String> args = new ArrayList<>();
            if (emulator == null) {
                Field f = Headless.class.getDeclaredField("emulator");
                f.setAccessible(true);
                // The emulator is the one a Headless instance holds in its private field.
                emulator = (Common) f.get(new Headless());
                // one record store manager for the whole run, so stores outlive a restart
                args.addAll(Arrays.asList("--rms", "memory"));
            }
            // suite properties of an earlier start are forgotten
            for (String name : new String[] {"propertiesJad", "jad"}) {
                // Both fields are reset on every start, so a "--propertiesjad" given once does not
                // carry over to a later start without it.
                Field f = Common.class.getDeclaredField(name);
                f.setAccessible(true);
                // "jad" gets empty properties, not null; "propertiesJad" is cleared to null.
                f.set(emulator, name.equals("jad") ? new JadProperties() : null);
            }
            args.addAll(Arrays.asList("--appclasspath", "target/classes", "FifaManager"));
            args.addAll(Arrays.asList(emulatorArgs));
            emulator.initParams(args, new DeviceEntry("Default device", null,
                    "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
            emulator.initMIDlet(true);
            return new Phone(MIDletBridge.getCurrentMIDlet());
        } catch (Exception e) {
            // Any reflective or start-up failure fails the test at once.
            throw new AssertionError(e);
        }
    }

    /** Forgets every record store, as a new phone would have none. */
    static void wipe() {
        if (emulator != null) {
            emulator.getRecordStoreManager().deleteStores();
        }
    }

    /** Closes the suite as the phone does: destroyApp, then the MIDlet is gone. */
    void close() {
        try {
            // A MIDlet without a context is already destroyed, so a second close does nothing.
            if (MIDletBridge.getMIDletContext((javax.microedition.midlet.MIDlet) midlet) == null) {
                return;
            }
            MIDletBridge.getMIDletAccess((javax.microedition.midlet.MIDlet) midlet).destroyApp(true);
            // Pauses 100 ms after destroyApp before the next start.
            Thread.sleep(100);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Entry `entry` of text table `table` as the screens show it (255 and 254: composed texts). */
    String text(int table, int entry) {
        // Room for 1024 chars; only the first `length` of them, as the decoder returns it, form
        // the text.
        char[] chars = new char[1024];
        int length = (Integer) Reach.call(engine, "decodeTextChars", chars, 0, table, entry);
        return new String(chars, 0, length);
    }

    byte[] bytes(String field) {
        return (byte[]) Reach.get(canvas, field);
    }

    int[] state() {
        return (int[]) Reach.get(engine, "state");
    }

    int stage() {
        return state()[18];
    }

    int level() {
        return state()[39];
    }

    /** Waits until the suite shows the level (in stage 1 unless said), or fails. */
    void waitLevel(int level) {
        waitLevel(1, level);
    }

    void waitLevel(int stage, int level) {
        // Gives the suite 20 seconds to reach the level.
        long end = System.currentTimeMillis() + 20000;
        // Besides stage and level, state()[36] must be positive before the level counts as shown.
        while (!(stage() == stage && level() == level && state()[36] > 0)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("stage " + stage() + " level " + level() + ", wanted " + stage + "/" + level);
            }
            sleep(20);
        }
        // A further 80 ms after that before the caller goes on.
        sleep(80);
    }

    /** Presses and releases a key, leaving the game thread time to act on it. */
    void press(int keyCode) {
        try {
            Object screen = midlet.getClass().getField("screen").get(null);
            Method pressed = canvas.getMethod("keyPressed", int.class);
            Method released = canvas.getMethod("keyReleased", int.class);
            pressed.setAccessible(true);
            released.setAccessible(true);
            // A key that arrives while a tick runs can be dropped by that tick (as on the phone), so
            // keys are sent while the game thread sleeps or waits for its paint between ticks.
            Thread game = (Thread) Reach.get(canvas, "gameThread");
            // Waits at most one second for the game thread to leave RUNNABLE; then the key is sent
            // anyway. With no game thread it is sent at once.
            long idle = System.currentTimeMillis() + 1000;
            while (game != null && game.getState() == Thread.State.RUNNABLE && System.currentTimeMillis() < idle) {
                Thread.yield();
            }
            pressed.invoke(screen, keyCode);
            // the game thread consumes the key on its next input tick
            long end = System.currentTimeMillis() + 3000;
            // pressedKey back at 0 means the game thread took the key; after 3 seconds the key is
            // released regardless.
            while (((Integer) Reach.get(canvas, "pressedKey")) != 0 && System.currentTimeMillis() < end) {
                sleep(5);
            }
            released.invoke(screen, keyCode);
            // 60 ms after the release, before any next key.
            sleep(60);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Keys as typed on the keypad; '#' ends a letter at once. */
    void type(String keys) {
        for (char c : keys.toCharArray()) {
            // Each char goes as its code: '0' as 48, '#' as 35, '*' as 42.
            press(c);
        }
    }

    /** Main menu -> Career -> new career, on the name screen with the default names. */
    Phone toNameEntry() {
        press(FIRE);
        waitLevel(3);
        press(FIRE);
        waitLevel(52);
        return this;
    }

    /** From a fresh start: answers the sound prompt (Yes or No) and waits for the main menu. */
    Phone toMainMenu(boolean sound) {
        waitLevel(2, 1);
        // state()[34] == 0 stands for the Yes choice here; a key is pressed only when the other
        // answer is selected.
        if (sound != (state()[34] == 0)) {
            press(sound ? UP : DOWN);
        }
        press(FIRE);
        waitLevel(0);
        return this;
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // An interrupted wait fails the test.
            throw new AssertionError(e);
        }
    }
}
