/*
 * Starts the game on fresh Phones to check the order of the start screens and the options set at
 * start. It then restarts on the records left behind to check that a saved volume is kept and that
 * a short ropt record falls back to full volume.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Start-up: the loading screen, the sound prompt, the splash, and the options read at start. */
public class StartTest extends PhoneTest {
    /**
     * saveData is the game's in-memory copy of the options: byte 0 is the sound flag and byte 1
     * the volume.
     */
    static byte[] options(Phone p) {
        return (byte[]) p.get("saveData");
    }

    @Test
    public void startShowsSoundPromptThenSplashThenMainMenuWithText() throws Exception {
        final Phone p = phone = new Phone();
        p.await("the sound prompt", 30, () -> p.is("commandPending") && p.is("splashActive"));
        p.await("the prompt's text", 10, () -> p.litPixels(0, 100, Phone.WIDTH, 120) > 100);
        p.pressUntil(Phone.SOFT_LEFT, "the splash", () -> p.is("splashReady") && !p.is("commandPending"));
        assertEquals("yes turns the sound on", 1, options(p)[0]);
        assertEquals("at full volume when none was saved", 64, options(p)[1]);
        p.pressUntil(Phone.FIRE, "the main menu", () -> p.menu() == 0 && !p.is("splashActive"));
        p.await("the menu's text", 10, () -> p.litPixels(0, 148, Phone.WIDTH, 100) > 300);
        p.await("the title", 10, () -> p.litPixels(0, 0, Phone.WIDTH, 40) > 20);
    }

    @Test
    public void noLeavesTheSoundOff() throws Exception {
        final Phone p = phone = Phone.toMainMenu(false);
        assertEquals(0, options(p)[0]);
        assertEquals(-1, p.getInt("playingSound"));
    }

    @Test
    public void splashEndsByItselfAfterTheLastLogo() throws Exception {
        final Phone p = phone = new Phone();
        p.await("the sound prompt", 30, () -> p.is("commandPending"));
        p.pressUntil(Phone.SOFT_RIGHT, "the splash", () -> p.is("splashReady") && !p.is("commandPending"));
        // The splash is still active at the last logo's frame, and the main menu then appears
        // without any key press.
        p.await("the last logo", 20, () -> p.getInt("animFrame") == 1212);
        assertTrue(p.is("splashActive"));
        p.await("the main menu", 15, () -> p.menu() == 0 && !p.is("splashActive"));
    }

    @Test
    public void savedVolumeIsReadAtStartAndABadRecordGivesTheDefaults() throws Exception {
        Phone p = phone = Phone.toMainMenu(true);
        p.choose(2, "the options", () -> phone.menu() == 4);
        final Phone options = p;
        p.pressUntil(Phone.LEFT, "a step down", () -> options(options)[1] == 56);
        // Closing ends this MIDlet, and passing true as toMainMenu's keep flag starts the next one
        // on the same record files.
        p.close();
        assertEquals("volume 56 saved", 56, Phone.record("ropt")[1]);

        p = phone = Phone.toMainMenu(true, true);
        assertEquals("yes takes the saved volume", 56, options(p)[1]);
        p.close();

        // A restart on this three-byte record must read volume 64, not the 8 it holds.
        Phone.writeRecord("ropt", new byte[] {1, 8, 0});
        p = phone = Phone.toMainMenu(true, true);
        assertEquals("a record of 3 bytes gives the default volume", 64, options(p)[1]);
    }
}
