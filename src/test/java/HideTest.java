/*
 * Covers the game's canvas with a plain Form, as an incoming call would, then makes the canvas
 * current again, and checks the sound and game state in the canvas's static fields.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** What happens when the phone hides the game and shows it again. */
public class HideTest extends PhoneTest {
    @Test
    public void hidingStopsTheSoundAndShowingStartsTheMenuMusic() throws Exception {
        final Phone p = phone = Phone.toMainMenu(true);
        // The canvas is kept before the Form replaces it, so that it can be made current again.
        Displayable canvas = (Displayable) p.get("instance");
        p.display().setCurrent(new Form("call"));
        p.await("the sound to stop", 5, () -> p.is("isHidden"));
        assertEquals(-1, p.getInt("playingSound"));
        p.display().setCurrent(canvas);
        p.await("the menu music", 5, () -> p.getInt("playingSound") == 4);
        assertEquals(4, p.getInt("currentSound"));
    }

    @Test
    public void hidingARunningGamePausesIt() throws Exception {
        final Phone p = phone = Phone.toMainMenu(true);
        p.newGame(18, 2);
        p.display().setCurrent(new Form("call"));
        // The pause shows as gameRunning going false; showing the canvas again opens the pause
        // menu (2) rather than resuming.
        p.await("the pause", 5, () -> !p.is("gameRunning"));
        assertEquals(-1, p.getInt("playingSound"));
        p.display().setCurrent((Displayable) p.get("instance"));
        p.await("the pause menu", 5, () -> p.menu() == 2);
        assertFalse(p.is("gameRunning"));
    }
}
