/*
 * Drives a Phone through the high-score and trophy screens and checks the text their layout shows,
 * the records each view writes, and how the left and right keys step and wrap through the four
 * mode tables and the ten trophies.
 */
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The high-score tables and the trophies. */
public class BoardsTest extends PhoneTest {
    String[] strings(Phone p) {
        return (String[]) p.get("strings");
    }

    @Test
    public void highScoresShowOneDefaultTablePerModeSwitchedWithLeftAndRight() throws Exception {
        final Phone p = phone = Phone.toMainMenu(false);
        // No table record exists before the screen is first opened; opening it writes the record
        // for mode 0, and each step right writes the next, 4201 to 4203.
        assertNull(Phone.record("4200"));
        p.choose(6, "the high scores", () -> p.menu() == 9);
        assertNotNull("written on first view", Phone.record("4200"));
        assertTrue(((String) p.get("layoutString")).contains("1. ---"));
        for (int mode = 1; mode < 4; mode++) {
            final int next = mode;
            p.pressUntil(Phone.RIGHT, "mode " + mode, () -> p.getInt("difficulty") == next);
            assertNotNull(Phone.record("420" + mode));
        }
        assertTrue("survival's best default is 40000", ((String) p.get("layoutString")).contains("40000"));
        p.pressUntil(Phone.RIGHT, "a wrap to the first mode", () -> p.getInt("difficulty") == 0);
        p.pressUntil(Phone.LEFT, "a wrap to the last mode", () -> p.getInt("difficulty") == 3);
        p.pressUntil(Phone.SOFT_RIGHT, "the main menu", () -> p.menu() == 0);
    }

    @Test
    public void trophiesCycleAndShowTheirHintOrTheirText() throws Exception {
        Phone p = phone = new Phone();
        p.close();
        // Only the second of the ten trophy bytes is set, so trophy 1 is unlocked and every other
        // trophy is locked.
        Phone.writeRecord("trophies", new byte[] {0, 1, 0, 0, 0, 0, 0, 0, 0, 0});
        final Phone q = phone = Phone.toMainMenu(false, true);
        q.choose(23, "the trophies", () -> q.menu() == 10);
        // A locked trophy shows the hint at 39 plus its index, which is why the wrap to trophy 9
        // ends on string 48.
        assertTrue("locked: the hint", ((String) q.get("layoutString")).endsWith(strings(q)[39]));
        q.pressUntil(Phone.RIGHT, "the second trophy", () -> q.getInt("selectedTrophy") == 1);
        assertTrue("unlocked: the text", ((String) q.get("layoutString")).endsWith(strings(q)[50]));
        q.pressUntil(Phone.LEFT, "the first trophy", () -> q.getInt("selectedTrophy") == 0);
        q.pressUntil(Phone.LEFT, "a wrap to the last trophy", () -> q.getInt("selectedTrophy") == 9);
        assertTrue(((String) q.get("layoutString")).endsWith(strings(q)[48]));
    }
}
