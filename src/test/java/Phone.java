import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Array;
import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs the game's MIDlet in MicroEmulator with no window, as a phone of 240 x 320 would, and
 * presses its keys and taps its screen. Record stores are kept in files under target/rms, so a
 * second start in the same JVM sees what the first one wrote.
 */
class Phone {
    // MIDP key codes of the emulated phone.
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    /**
     * These are passed to the resizable device, so the canvas is 240 x 320.
     */
    static final int WIDTH = 240, HEIGHT = 320;

    MIDlet midlet;

    /** Starts the MIDlet; the JAD properties given as name, value pairs are added to its own. */
    Phone(String... jadProperties) throws Exception {
        this(false, jadProperties);
    }

    /** Starts the MIDlet again, on the records that the earlier start left, when keep is true. */
    Phone(boolean keep, String... jadProperties) throws Exception {
        // A fresh file for each start, so the JAD properties of one test do not carry into the
        // next.
        File jad = new File("target/test-jad/" + System.nanoTime() + ".jad");
        jad.getParentFile().mkdirs();
        FileWriter w = new FileWriter(jad);
        // MIDlet-1 names AppHost, the class that Headless is told to start below.
        w.write("MIDlet-1: Quiz,,AppHost\nMIDlet-Name: Quiz\nMIDlet-Vendor: Quiz\nMIDlet-Version: 1.0.0\n");
        for (int i = 0; i < jadProperties.length; i += 2) w.write(jadProperties[i] + ": " + jadProperties[i + 1] + "\n");
        w.close();
        // This is cleared before the emulator starts, so the MIDlet finds earlier records only
        // when keep is true.
        if (!keep) clearRecords();
        // The file RMS chosen below stores its files under user.home, so it is pointed at
        // target/rms, the folder that clearRecords deletes.
        System.setProperty("user.home", new File("target/rms").getAbsolutePath());
        // A MIDlet from an earlier start in this JVM may still be current; waiting for a different
        // one keeps it from being taken for the new one.
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--rms", "file", "--resizableDevice", "" + WIDTH, "" + HEIGHT,
            "--appclasspath", new File("target/classes").getAbsolutePath(),
            "--propertiesjad", jad.getAbsolutePath(), "AppHost"});
        long end = System.currentTimeMillis() + 20000;
        while ((midlet = MIDletBridge.getCurrentMIDlet()) == before || midlet == null) {
            if (System.currentTimeMillis() > end) throw new AssertionError("the MIDlet did not start");
            Thread.sleep(20);
        }
    }

    /** Ends the MIDlet as the phone does when it is switched off. */
    void close() throws Exception {
        // A MIDlet that has already ended is not destroyed a second time.
        if (!destroyed()) MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
    }

    /** Whether the MIDlet has ended. */
    boolean destroyed() {
        // Once the MIDlet ends, or another one starts, the current MIDlet is no longer this one.
        return MIDletBridge.getCurrentMIDlet() != midlet;
    }

    /** Deletes every record store, so that a test starts as a new phone. */
    static void clearRecords() {
        deleteDir(new File("target/rms"));
    }

    private static void deleteDir(File f) {
        File[] list = f.listFiles();
        // Children are deleted first, because File.delete removes only an empty directory; a
        // missing folder lists null and is skipped.
        if (list != null) for (File c : list) deleteDir(c);
        f.delete();
    }

    DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    void press(int key) throws InterruptedException {
        display().keyPressed(key);
        // The pauses let the game's thread see the press and the release as separate events.
        Thread.sleep(60);
        // A press that ended the MIDlet leaves no display to release the key on.
        if (!destroyed()) display().keyReleased(key);
        Thread.sleep(120);
    }

    void tap(int x, int y) throws InterruptedException {
        display().pointerPressed(x, y);
        Thread.sleep(120);
        if (!destroyed()) display().pointerReleased(x, y);
        Thread.sleep(150);
    }

    /** A static field of the game's canvas, read through the MIDlet's own class loader. */
    Object get(String name) {
        try {
            // The game's classes live in the MIDlet's loader; the test's own loader would give
            // another GameScreen, or none at all.
            Field f = midlet.getClass().getClassLoader().loadClass("GameScreen").getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    int getInt(String name) {
        // This goes through Number, so byte, short and int fields all work.
        return ((Number) get(name)).intValue();
    }

    boolean is(String name) {
        return ((Boolean) get(name)).booleanValue();
    }

    /** The menu on top of the menu stack, or -1 when none is open. */
    int menu() {
        int depth = getInt("menuDepth");
        // menuStack is indexed by menuDepth; a closed menu or a negative depth gives -1.
        return is("menuOpen") && depth >= 0 ? Array.getInt(get("menuStack"), depth) : -1;
    }

    /**
     * Waits until the condition holds, failing after the given seconds, and then a little more:
     * the game clears its key queue once it has set up a new screen.
     */
    void await(String what, int seconds, Check check) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(50);
        }
        Thread.sleep(250);
    }

    interface Check {
        boolean holds() throws Exception;
    }

    /** What the screen shows now. */
    BufferedImage screen() {
        return (BufferedImage) ((J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage()).getImage();
    }

    /**
     * Number of pixels in the rectangle that are not black. The game draws each frame into the
     * shown image, so the most of several looks is taken.
     */
    int litPixels(int x, int y, int w, int h) throws InterruptedException {
        int most = 0;
        for (int look = 0; look < 8; look++) {
            BufferedImage img = screen();
            int n = 0;
            for (int j = y; j < y + h; j++)
                for (int i = x; i < x + w; i++)
                    if ((img.getRGB(i, j) & 0xffffff) != 0) n++;
            most = Math.max(most, n);
            Thread.sleep(40);
        }
        return most;
    }

    /** The bytes of record 1 of a store, or null when the store does not exist. */
    static byte[] record(String name) {
        try {
            // Opening with false throws when the store is missing, and the catch turns this, like
            // any other failure, into null.
            RecordStore rs = MIDletBridge.getMicroEmulator().getRecordStoreManager().openRecordStore(name, false);
            byte[] data = rs.getRecord(1);
            rs.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    /** Writes record 1 of a store, as the game's own writeRecord does. */
    static void writeRecord(String name, byte[] data) throws Exception {
        RecordStore rs = MIDletBridge.getMicroEmulator().getRecordStoreManager().openRecordStore(name, true);
        // A new store has no record yet, and its first added record gets ID 1.
        if (rs.getNumRecords() == 0) rs.addRecord(data, 0, data.length);
        else rs.setRecord(1, data, 0, data.length);
        rs.closeRecordStore();
    }

    /** Starts the game and answers the sound prompt, then skips the splash: the main menu. */
    static Phone toMainMenu(boolean sound) throws Exception {
        return toMainMenu(sound, false);
    }

    static Phone toMainMenu(boolean sound, boolean keep) throws Exception {
        final Phone p = new Phone(keep);
        p.await("the sound prompt", 30, () -> p.is("commandPending"));
        p.pressUntil(sound ? SOFT_LEFT : SOFT_RIGHT, "the splash", () -> p.is("splashReady") && !p.is("commandPending"));
        p.pressUntil(FIRE, "the main menu", () -> p.menu() == 0);
        return p;
    }

    /**
     * Presses the key until the check holds, three times at the most: the game drops a key
     * that arrives while it empties its key queue.
     */
    void pressUntil(int key, String what, Check check) throws Exception {
        actUntil(Integer.valueOf(key), 0, 0, what, check);
    }

    /** Taps the screen until the check holds, three times at the most, as pressUntil does. */
    void tapUntil(int x, int y, String what, Check check) throws Exception {
        actUntil(null, x, y, what, check);
    }

    private void actUntil(Integer key, int x, int y, String what, Check check) throws Exception {
        for (int i = 0; i < 3; i++) {
            if (key != null) press(key.intValue());
            else tap(x, y);
            // Each try gets 3 seconds before the key is pressed again.
            long end = System.currentTimeMillis() + 3000;
            while (System.currentTimeMillis() < end) {
                if (check.holds()) {
                    // The same settling pause as in await, for the key queue the game clears.
                    Thread.sleep(250);
                    return;
                }
                Thread.sleep(50);
            }
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /**
     * The option id of the selected row of the open list menu. Drawing the main menu sets the
     * selection to each row in turn while it measures them, so a value counts once two looks agree.
     */
    int selectedOption() throws InterruptedException {
        int seen = -1, now;
        // The loop stops once two looks 50 ms apart agree.
        while ((now = Array.getInt(get("menuItems"), getInt("selectedIndex"))) != seen) {
            seen = now;
            Thread.sleep(50);
        }
        return seen;
    }

    /**
     * Moves the selection of the open list menu down to the option and selects it. Each step waits
     * for its row, so a press that the game handles late does not move past the option.
     */
    void choose(int option, String what, Check then) throws Exception {
        int row = selectedOption();
        // The search gives up after 20 steps, so a missing option fails instead of looping.
        for (int i = 0; i < 20 && row != option; i++) {
            final int from = row;
            pressUntil(DOWN, "the next row", () -> selectedOption() != from);
            row = selectedOption();
        }
        if (row != option) throw new AssertionError("no option " + option + " in menu " + menu());
        pressUntil(FIRE, what, then);
    }

    /** From the main menu, starts a new game of a mode (option 18, 19, 20 or 21) for players 1..4. */
    void newGame(int mode, final int players) throws Exception {
        choose(1, "the game modes", () -> menu() == 7 || menu() == 8);
        // Menu 7 leads to the modes through option 17; otherwise menu 8 is already open.
        if (menu() == 7) choose(17, "the game modes", () -> menu() == 8);
        // Mode 21 skips the round and player counts and goes straight to the setup.
        if (mode == 21) {
            choose(21, "the player setup", () -> menu() == 14);
        } else {
            choose(22, "the round counts", () -> menu() == 12);
            choose(mode, "the player counts", () -> menu() == 13);
            // The player options run from 24 to 27 for 1 to 4 players.
            choose(23 + players, "the player setup", () -> menu() == 14);
        }
        pressUntil(FIRE, "the first turn", () -> is("gameRunning") && getInt("gameMode") == 5);
    }

    /**
     * Plays one turn from the "next player" screen: the question, then the right answer or a
     * wrong one, up to the result (mode 8).
     */
    void answer(boolean right) throws Exception {
        // At difficulty 3 there is no round caption to pass.
        if (getInt("difficulty") != 3) {
            pressUntil(FIRE, "the round caption", () -> getInt("gameMode") == 10);
        }
        pressUntil(FIRE, "the question", () -> getInt("gameMode") == 6);
        while (is("introPlaying")) press(FIRE);
        pressUntil(FIRE, "the answers", () -> getInt("gameMode") == 7);
        // A wrong answer is the slot after the right one, wrapping around, so a right answer in
        // slot 3 gives slot 0.
        moveToAnswer(right ? getInt("correctSlot") : (getInt("correctSlot") + 1) % 4);
        pressUntil(FIRE, "the result", () -> getInt("gameMode") == 8);
    }

    /** Moves the answer cursor to an answer (0..3) with the up and down keys. */
    void moveToAnswer(int slot) throws InterruptedException {
        // At most 20 presses, so a cursor that does not move cannot hang the test.
        for (int i = 0; i < 20 && getInt("selectedSlot") != slot; i++) press(getInt("selectedSlot") < slot ? DOWN : UP);
    }

    /** From the result, presses fire until the next turn's screen (5) or the scoreboard (9). */
    int finishTurn() throws Exception {
        for (int i = 0; i < 15; i++) {
            press(FIRE);
            int mode = getInt("gameMode");
            if (mode == 5 || mode == 9) return mode;
        }
        throw new AssertionError("the turn did not end");
    }
}
