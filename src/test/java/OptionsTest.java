/*
 * Enters the options menu (menu 4) and checks the sound flag and volume in saveData, the "ropt"
 * record they are saved to, and the music that plays. The reset tests plant records first, so that
 * their removal can be seen. One test follows the reset with a full game to see which high score
 * table it fills.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Array;

import org.junit.Test;

/** The options menu: music volume, sound on or off, and resetting all data. */
public class OptionsTest extends PhoneTest {
    /**
     * Byte 1 of the game's saveData holds the music volume, which the tests move in steps of 8
     * between 0 and 64.
     */
    static int volume(Phone p) {
        return ((byte[]) p.get("saveData"))[1];
    }

    Phone toOptions() throws Exception {
        final Phone p = phone = Phone.toMainMenu(true);
        p.choose(2, "the options", () -> p.menu() == 4);
        return p;
    }

    @Test
    public void volumeStepsByEightTogglesOnFireAndFollowsATap() throws Exception {
        final Phone p = toOptions();
        assertEquals(8, p.selectedOption());
        p.pressUntil(Phone.LEFT, "a step down", () -> volume(p) == 56);
        assertEquals("saved", 56, Phone.record("ropt")[1]);
        p.pressUntil(Phone.RIGHT, "a step up", () -> volume(p) == 64);
        p.pressUntil(Phone.RIGHT, "past 64 it wraps to 0", () -> volume(p) == 0);
        assertEquals("the music stops at 0", -1, p.getInt("playingSound"));
        p.pressUntil(Phone.FIRE, "fire toggles 0 to 64", () -> volume(p) == 64);
        assertEquals(64, Phone.record("ropt")[1]);
        assertEquals("the music plays again", 4, p.getInt("playingSound"));
        p.pressUntil(Phone.FIRE, "fire toggles 64 to 0", () -> volume(p) == 0);

        // a tap 15 px into the 80 px bar gives the second of its eight steps
        String label = ((String[]) p.get("strings"))[28] + " : ";
        int labelWidth = measure(p, label);
        // The label and the 80 px bar are centred together on the 240 px screen, and the bar
        // starts after the label: for a label of width L it starts at 120 - (L + 80) / 2 + L. Its
        // eight steps are 10 px wide, so a tap 15 px in falls in the second step, a volume of 2 ×
        // 8 = 16.
        int barX = Phone.WIDTH / 2 - (labelWidth + 80) / 2 + labelWidth;
        p.tap(barX + 15, 100);
        assertEquals(16, volume(p));
    }

    /**
     * Loads GameScreen through the MIDlet's own class loader, as Phone.get does, and calls its
     * private static measureText reflectively, with 6 as its first argument.
     */
    static int measure(Phone p, String text) throws Exception {
        java.lang.reflect.Method m = p.midlet.getClass().getClassLoader().loadClass("GameScreen")
            .getDeclaredMethod("measureText", int.class, String.class);
        m.setAccessible(true);
        return ((Integer) m.invoke(null, 6, text)).intValue();
    }

    @Test
    public void soundToggleIsSavedAndStopsOrStartsTheMusic() throws Exception {
        final Phone p = toOptions();
        // Option 24 toggles the sound; byte 0 of ropt holds the flag, 0 for off and 1 for on.
        p.choose(24, "the sound off", () -> Phone.record("ropt")[0] == 0);
        assertEquals(-1, p.getInt("playingSound"));
        p.pressUntil(Phone.FIRE, "the sound on", () -> Phone.record("ropt")[0] == 1);
        assertEquals(4, p.getInt("playingSound"));
    }

    @Test
    public void resetAsksFirstAndYesClearsScoresSaveTrophiesAndNames() throws Exception {
        final Phone p = toOptions();
        // Each store gets a record before the reset, so that afterwards its removal, or for 4200
        // its rewrite, can be seen.
        Phone.writeRecord("savegame", new byte[] {0, 0, 0, 8});
        Phone.writeRecord("trophies", new byte[] {1, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        Phone.writeRecord("names", new byte[] {0, 0, 0, 1, 0, 1, 'Z'});
        Phone.writeRecord("4200", new byte[] {1});
        p.choose(7, "a question first", () -> p.is("commandPending"));
        // Soft right answers no, and both the saved game and the one-byte 4200 record must survive
        // it.
        p.pressUntil(Phone.SOFT_RIGHT, "the answer no", () -> !p.is("commandPending"));
        assertNotNull("no keeps the saved game", Phone.record("savegame"));
        assertEquals(1, Phone.record("4200").length);

        p.pressUntil(Phone.FIRE, "the question", () -> p.is("commandPending"));
        p.pressUntil(Phone.SOFT_LEFT, "the answer yes", () -> !p.is("commandPending"));
        assertNull(Phone.record("savegame"));
        assertNull(Phone.record("trophies"));
        assertNull(Phone.record("names"));
        // The reset rewrites 4200 with a default table rather than deleting it, 50 × 4 + 10 × 5 +
        // 10 × 2 = 270 bytes long.
        assertEquals("the default table", 50 * 4 + 10 * 5 + 10 * 2, Phone.record("4200").length);
        assertEquals(0, Phone.record("ropt")[5]);
    }

    @Test
    public void aGameAfterTheResetRanksInItsOwnModesTable() throws Exception {
        final Phone p = phone = Phone.toMainMenu(false);
        p.choose(6, "the high scores", () -> p.menu() == 9);
        p.pressUntil(Phone.SOFT_RIGHT, "the main menu", () -> p.menu() == 0);
        p.choose(2, "the options", () -> p.menu() == 4);
        p.choose(7, "a question first", () -> p.is("commandPending"));
        p.pressUntil(Phone.SOFT_LEFT, "the answer yes", () -> !p.is("commandPending"));
        p.pressUntil(Phone.SOFT_RIGHT, "the main menu", () -> p.menu() == 0);
        // After the reset, ten turns of mode 18 are played by two players, with right and wrong
        // answers taking turns.
        p.newGame(18, 2);
        for (int turn = 0; turn < 10; turn++) {
            p.answer(turn % 2 == 0);
            p.finishTurn();
        }
        // the classic table of 10000 down to 1000, not the survival one of 40000 down to 4000
        int score = GameTest.score(p, 0);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(Phone.record("4200")));
        // The first int of 4200 is the top entry: the game's score when it beats 10000, otherwise
        // the default 10000.
        assertEquals(Math.max(score, 10000), in.readInt());
    }

    @Test
    public void resetIsHiddenInTheOptionsOfThePauseMenu() throws Exception {
        final Phone p = phone = Phone.toMainMenu(true);
        p.newGame(18, 2);
        p.pressUntil(Phone.SOFT_RIGHT, "the pause menu", () -> p.menu() == 2);
        p.choose(2, "the options", () -> p.menu() == 4);
        // Only two rows remain in the pause menu's options, and none of them is the reset option
        // 7.
        for (int i = 0; i < p.getInt("menuItemCount"); i++)
            assertTrue(Array.getInt(p.get("menuItems"), i) != 7);
        assertEquals(2, p.getInt("menuItemCount"));
    }
}
