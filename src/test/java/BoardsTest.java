import static org.junit.Assert.assertEquals;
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
        assertNull(Phone.record("4200"));
        p.choose(6);
        p.await("the high scores", 5, () -> p.menu() == 9);
        assertNotNull("written on first view", Phone.record("4200"));
        assertTrue(((String) p.get("layoutString")).contains("1. ---"));
        for (int mode = 1; mode < 4; mode++) {
            p.press(Phone.RIGHT);
            assertEquals(mode, p.getInt("difficulty"));
            assertNotNull(Phone.record("420" + mode));
        }
        assertTrue("survival's best default is 40000", ((String) p.get("layoutString")).contains("40000"));
        p.press(Phone.RIGHT);
        assertEquals("wraps to the first mode", 0, p.getInt("difficulty"));
        p.press(Phone.LEFT);
        assertEquals(3, p.getInt("difficulty"));
        p.press(Phone.SOFT_RIGHT);
        p.await("the main menu", 3, () -> p.menu() == 0);
    }

    @Test
    public void trophiesCycleAndShowTheirHintOrTheirText() throws Exception {
        Phone p = phone = new Phone();
        p.close();
        Phone.writeRecord("trophies", new byte[] {0, 1, 0, 0, 0, 0, 0, 0, 0, 0});
        final Phone q = phone = Phone.toMainMenu(false, true);
        q.choose(23);
        q.await("the trophies", 5, () -> q.menu() == 10);
        assertTrue("locked: the hint", ((String) q.get("layoutString")).endsWith(strings(q)[39]));
        q.press(Phone.RIGHT);
        assertEquals(1, q.getInt("selectedOption"));
        assertTrue("unlocked: the text", ((String) q.get("layoutString")).endsWith(strings(q)[50]));
        q.press(Phone.LEFT);
        q.press(Phone.LEFT);
        assertEquals("wraps to the last", 9, q.getInt("selectedOption"));
        assertTrue(((String) q.get("layoutString")).endsWith(strings(q)[48]));
    }
}
