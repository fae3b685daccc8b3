/*
 * Checks both ways out of the main menu, the exit option and the back key with no paused game;
 * each ends the MIDlet with the options record written.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Leaving the game from the main menu. */
public class ExitTest extends PhoneTest {
    @Test
    public void exitOptionSavesTheOptionsAndEnds() throws Exception {
        final Phone p = phone = Phone.toMainMenu(true);
        p.choose(5, "the end", () -> p.destroyed());
        byte[] options = Phone.record("ropt");
        // toMainMenu(true) leaves the sound on, as the first byte of the seven-byte options record
        // shows.
        assertEquals(7, options.length);
        assertEquals("sound on", 1, options[0]);
        assertEquals(64, options[1]);
    }

    @Test
    public void backAtTheMainMenuEndsWhenNoGameIsPaused() throws Exception {
        final Phone p = phone = Phone.toMainMenu(false);
        p.pressUntil(Phone.SOFT_RIGHT, "the end", () -> p.destroyed());
        assertTrue(Phone.record("ropt") != null);
    }
}
