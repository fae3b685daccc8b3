import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The help and about pages. */
public class PagesTest extends PhoneTest {
    @Test
    public void helpScrollsWithKeysAndDraggingAndBackReturns() throws Exception {
        final Phone p = phone = Phone.toMainMenu(false);
        p.choose(3);
        p.await("the help page", 5, () -> p.menu() == 3);
        assertTrue("its closing line is added", ((String) p.get("layoutString")).endsWith("\n\n" + ((String[]) p.get("strings"))[87]));
        assertTrue("the page shows", p.litPixels(0, 93, Phone.WIDTH, 150) > 500);
        p.press(Phone.DOWN);
        p.await("a line down", 3, () -> p.getInt("scrollPos") > 0);
        p.press(Phone.UP);
        p.await("back at the top", 3, () -> p.getInt("scrollPos") == 0);

        p.display().pointerPressed(120, 200);
        Thread.sleep(100);
        for (int y = 190; y >= 150; y -= 10) {
            p.display().pointerDragged(120, y);
            Thread.sleep(60);
        }
        p.display().pointerReleased(120, 150);
        p.await("the drag to scroll the page", 3, () -> p.getInt("scrollPos") >= 40 << 10);

        p.press(Phone.SOFT_RIGHT);
        p.await("the main menu", 3, () -> p.menu() == 0);
    }

    @Test
    public void aboutClosesOnSelect() throws Exception {
        final Phone p = phone = Phone.toMainMenu(false);
        p.choose(4);
        p.await("the about page", 5, () -> p.menu() == 6);
        p.press(Phone.FIRE);
        p.await("the main menu", 3, () -> p.menu() == 0);
        assertEquals(0, p.getInt("menuDepth"));
    }
}
