/*
 * Checks the menu entry with option id 15, which is listed only when X-Mrg-GMG-URL is set, by
 * wrapping the emulator in a proxy that records each platformRequest URL. The entry is selected
 * twice: first the phone answers that the MIDlet need not exit, then that it must, and the test
 * watches whether the MIDlet ends.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/** The "more games" link, which the JAD property X-Mrg-GMG-URL turns on. */
public class MoreGamesTest extends PhoneTest {
    final List<String> requested = new ArrayList<String>();

    /**
     * Reads the live menu through reflection; only the first menuItemCount entries count as listed
     * rows.
     */
    boolean listed(Phone p) {
        for (int i = 0; i < p.getInt("menuItemCount"); i++)
            if (java.lang.reflect.Array.getInt(p.get("menuItems"), i) == 15) return true;
        return false;
    }

    /** The phone answers platformRequest with mustExit, and notes each URL. */
    void phoneAnswers(final boolean mustExit) {
        // Every call but platformRequest goes on to the emulator that was in place. A second call
        // to phoneAnswers wraps the earlier proxy, whose platformRequest is then never reached.
        final MicroEmulator real = MIDletBridge.getMicroEmulator();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class[] {MicroEmulator.class}, new InvocationHandler() {
                public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
                    if (m.getName().equals("platformRequest")) {
                        requested.add((String) args[0]);
                        return Boolean.valueOf(mustExit);
                    }
                    return m.invoke(real, args);
                }
            }));
    }

    @Test
    public void hiddenWithoutTheProperty() throws Exception {
        phone = Phone.toMainMenu(false);
        assertFalse(listed(phone));
    }

    @Test
    public void selectingItOpensTheUrlAndExitsWhenThePhoneAsks() throws Exception {
        final Phone p = phone = new Phone("X-Mrg-GMG-URL", "http://localhost:8080/more");
        p.await("the sound prompt", 30, () -> p.is("commandPending"));
        p.pressUntil(Phone.SOFT_RIGHT, "the splash", () -> p.is("splashReady") && !p.is("commandPending"));
        p.pressUntil(Phone.FIRE, "the main menu", () -> p.menu() == 0);
        assertTrue(listed(p));
        phoneAnswers(false);
        p.choose(15, "the phone asked", () -> requested.size() == 1);
        assertEquals("[http://localhost:8080/more]", requested.toString());
        assertFalse("no exit when the phone can open it alongside", p.destroyed());
        // The selection is still on entry 15, so fire alone selects it again, and this time the
        // phone's answer must end the MIDlet.
        phoneAnswers(true);
        p.pressUntil(Phone.FIRE, "the end", () -> p.destroyed());
        assertEquals(2, requested.size());
    }
}
