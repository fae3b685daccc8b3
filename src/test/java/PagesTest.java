/*
 * Opens the help page (menu 3) and the about page (menu 6) from the main menu, and checks the help
 * page's closing line, its scrolling and the way back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The help and about pages. */
public class PagesTest extends PhoneTest {
    @Test
    public void helpScrollsWithKeysAndDraggingAndBackReturns() throws Exception {
        final Phone p = phone = Phone.toMainMenu(false);
        p.choose(3, "the help page", () -> p.menu() == 3);
        // The help text is the layout string, and string 87 must follow its last blank line.
        assertTrue("its closing line is added", ((String) p.get("layoutString")).endsWith("\n\n" + ((String[]) p.get("strings"))[87]));
        p.await("the page", 10, () -> p.litPixels(0, 93, Phone.WIDTH, 150) > 500);
        p.pressUntil(Phone.DOWN, "a line down", () -> p.getInt("scrollPos") > 0);
        p.pressUntil(Phone.UP, "back at the top", () -> p.getInt("scrollPos") == 0);

        p.display().pointerPressed(120, 200);
        Thread.sleep(100);
        for (int y = 190; y >= 150; y -= 10) {
            p.display().pointerDragged(120, y);
            Thread.sleep(60);
        }
        p.display().pointerReleased(120, 150);
        // The drag moves 40 px, from y 190 up to 150, and must move scrollPos by at least 40 << 10
        // = 40960, which reads the position as pixels scaled by 1024.
        p.await("the drag to scroll the page", 3, () -> p.getInt("scrollPos") >= 40 << 10);

        p.pressUntil(Phone.SOFT_RIGHT, "the main menu", () -> p.menu() == 0);
    }

    @Test
    public void aboutClosesOnSelect() throws Exception {
        final Phone p = phone = Phone.toMainMenu(false);
        p.choose(4, "the about page", () -> p.menu() == 6);
        p.pressUntil(Phone.FIRE, "the main menu", () -> p.menu() == 0);
        assertEquals(0, p.getInt("menuDepth"));
    }
}
