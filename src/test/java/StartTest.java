import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Start-up: the loading screen, the sound prompt, the splash and the main menu. */
public class StartTest {
    Phone phone;

    @After
    public void close() throws Exception {
        if (phone != null) phone.close();
    }

    @Test
    public void startShowsSoundPromptThenSplashThenMainMenuWithText() throws Exception {
        phone = new Phone();
        final Phone p = phone;
        p.await("the sound prompt", 30, () -> p.is("commandPending") && p.is("splashActive"));
        Thread.sleep(300);
        assertTrue("the prompt's text shows", p.litPixels(0, 100, Phone.WIDTH, 120) > 100);
        p.press(Phone.SOFT_LEFT);
        p.await("the splash", 10, () -> p.is("splashReady") && !p.is("commandPending"));
        assertEquals("yes turns the sound on", 1, ((byte[]) p.get("saveData"))[0]);
        assertEquals("at full volume when none was saved", 64, ((byte[]) p.get("saveData"))[1]);
        p.press(Phone.FIRE);
        p.await("the main menu", 10, () -> p.menu() == 0 && !p.is("splashActive"));
        Thread.sleep(300);
        assertTrue("the menu's text shows", p.litPixels(0, 148, Phone.WIDTH, 100) > 300);
        assertTrue("the title shows", p.litPixels(0, 0, Phone.WIDTH, 40) > 20);
    }
}
