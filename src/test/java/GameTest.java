/*
 * Plays whole games through a Phone and checks the game's fields, read by name, and its records
 * after each step. Most tests start with newGame, passing the option id of a round count or mode
 * and a player count, then loop answer and finishTurn, where finishTurn returns the mode that
 * follows: 5 for the next turn, 9 for the scoreboard. The player helpers read fields of the
 * menuEntries array by reflection, and tapAnswer mixes key scrolling with a tap at a computed row.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/** Playing: set-up, turns, scores, the scoreboard, pause, quit and continue. */
public class GameTest extends PhoneTest {
    /** A field of player i of the current game. */
    static Object player(Phone p, int i, String field) throws Exception {
        // The field is looked up on the entry's own class, so the name must match a MenuEntry
        // field such as score, lives or name; any other name throws NoSuchFieldException.
        Object entry = Array.get(p.get("menuEntries"), i);
        Field f = entry.getClass().getDeclaredField(field);
        f.setAccessible(true);
        return f.get(entry);
    }

    static int score(Phone p, int i) throws Exception {
        return ((Integer) player(p, i, "score")).intValue();
    }

    @Test
    public void classicGameScoresRanksAndRecordsTheHighScore() throws Exception {
        final Phone p = phone = Phone.toMainMenu(false);
        // Option 18 gives five rounds, so two players take ten turns and roundNumber is turn / 2:
        // turns 0 and 1 are round 0, and turns 8 and 9 are round 4.
        p.newGame(18, 2);
        assertEquals(2, p.getInt("playerCount"));
        assertEquals(5, p.getInt("roundLimit"));
        int mode = 5;
        for (int turn = 0; turn < 10; turn++) {
            assertEquals(turn / 2, p.getInt("roundNumber"));
            assertEquals("turn " + turn, 5, mode);
            int before = score(p, turn % 2);
            // Even turns belong to player 0, who always answers right; player 1 always answers
            // wrong, so gains nothing.
            p.answer(turn % 2 == 0);
            int gain = score(p, turn % 2) - before;
            if (turn % 2 == 0) assertTrue("a right answer scores 1000 to 3000: " + gain, gain >= 1000 && gain <= 3000);
            else assertEquals(0, gain);
            mode = p.finishTurn();
            // The last turn is skipped because the end of the game deletes the save, as checked
            // below.
            if (turn < 9) assertNotNull("saved after the turn", Phone.record("savegame"));
        }
        assertEquals("the scoreboard at the end", 9, mode);
        assertEquals("the first player ranks first", 0, Array.getInt(p.get("sortOrder"), 0));
        assertNull("the saved game is deleted", Phone.record("savegame"));
        assertEquals(0, Phone.record("ropt")[5]);
        p.press(Phone.FIRE);
        p.pressUntil(Phone.FIRE, "the main menu", () -> !p.is("inGame") && p.menu() == 0);
        p.choose(6, "the high scores", () -> p.menu() == 9);
        assertTrue((String) p.get("layoutString"), ((String) p.get("layoutString")).contains("1. Alex\u0015" + score(p, 0)));
    }

    @Test
    public void scoreboardAfterTheFifthRoundThenTheGameGoesOn() throws Exception {
        final Phone p = phone = Phone.toMainMenu(false);
        // Option 19 gives ten rounds, so ten turns of two players finish only five: the scoreboard
        // shows, roundNumber is 5, and the fire presses lead into the sixth round, not the main
        // menu.
        p.newGame(19, 2);
        int mode = 5;
        for (int turn = 0; turn < 10; turn++) {
            assertEquals(5, mode);
            p.answer(false);
            mode = p.finishTurn();
        }
        assertEquals(9, mode);
        assertEquals(5, p.getInt("roundNumber"));
        p.press(Phone.FIRE);
        p.pressUntil(Phone.FIRE, "the sixth round", () -> p.getInt("gameMode") == 5);
        assertTrue(p.is("gameRunning"));
    }

    @Test
    public void survivalLosesALifeOnAWrongAnswerOrATimeOutAndEndsWithNone() throws Exception {
        final Phone p = phone = Phone.toMainMenu(false);
        p.newGame(21, 1);
        assertEquals(1, p.getInt("playerCount"));
        for (int i = 0; i < 3; i++) {
            p.answer(true);
            p.finishTurn();
        }
        // The right answers cost no life, and the streak of three unlocks trophy 0.
        assertEquals(3, player(p, 0, "lives"));
        assertEquals("three in a row unlocks the first trophy", 1, Phone.record("trophies")[0]);

        // the time bar runs out on the question and then on the answers
        p.pressUntil(Phone.FIRE, "the question", () -> p.getInt("gameMode") == 6);
        // With no key pressed, the time bar runs out first on the question and then on the
        // answers, so the result, mode 8, comes as a loss that takes lives from 3 to 2.
        p.await("the time-out", 60, () -> p.getInt("gameMode") == 8);
        assertFalse(p.is("isWin"));
        assertEquals(2, player(p, 0, "lives"));
        p.finishTurn();

        p.answer(false);
        assertEquals(1, player(p, 0, "lives"));
        p.finishTurn();
        p.answer(false);
        assertEquals(0, player(p, 0, "lives"));
        // Two wrong answers take lives to 1 and then to 0, and with none left finishTurn goes to
        // the scoreboard.
        assertEquals("game over", 9, p.finishTurn());
        int best = score(p, 0);
        // Up to three rounds of fire presses cover the screens after the scoreboard; the loop
        // stops once inGame is false.
        for (int i = 0; i < 3 && p.is("inGame"); i++) p.pressUntil(Phone.FIRE, "the main menu", () -> !p.is("inGame") && p.menu() == 0);
        p.choose(6, "the high scores", () -> p.menu() == 9);
        while (p.getInt("difficulty") != 3) {
            final int next = p.getInt("difficulty") + 1;
            p.pressUntil(Phone.RIGHT, "the next table", () -> p.getInt("difficulty") == next);
        }
        assertTrue(((String) p.get("layoutString")).contains("Alex\u0015" + best));
    }

    @Test
    public void playerNamesAreTypedOrSteppedAndKept() throws Exception {
        final Phone p = phone = Phone.toMainMenu(false);
        p.choose(1, "the game modes", () -> p.menu() == 8);
        p.choose(22, "the round counts", () -> p.menu() == 12);
        p.choose(18, "the player counts", () -> p.menu() == 13);
        p.choose(25, "the player setup", () -> p.menu() == 14);
        // In the player setup the start entry has sprite id 1000 and the name entries 1001 and
        // 1002, reached by moving the focus down.
        p.pressUntil(Phone.DOWN, "the first name", () -> idOfFocus(p) == 1001);
        type(p, "Zed");
        assertEquals("Zed", Array.get(p.get("entryLabels"), 0));
        p.pressUntil(Phone.DOWN, "the second name", () -> idOfFocus(p) == 1002);
        p.pressUntil(Phone.RIGHT, "the next default name", () -> ((String[]) p.get("strings"))[64].equals(Array.get(p.get("entryLabels"), 1)));
        type(p, "");
        assertEquals("an empty answer keeps the name", ((String[]) p.get("strings"))[64], Array.get(p.get("entryLabels"), 1));
        p.pressUntil(Phone.UP, "the start entry", () -> idOfFocus(p) == 1000);
        p.pressUntil(Phone.FIRE, "the first turn", () -> p.is("gameRunning") && p.getInt("gameMode") == 5);
        assertEquals("Zed", player(p, 0, "name"));
        assertEquals("Kim", player(p, 1, "name"));
        // Byte 4 of the options record marks an edited name, and the names record keeps the typed
        // name as UTF-8 text.
        assertEquals("the edited name is marked", 1, Phone.record("ropt")[4]);
        assertTrue(new String(Phone.record("names"), "UTF-8").contains("Zed"));
    }

    /** The id of the focused sprite of the player setup. */
    static int idOfFocus(Phone p) throws Exception {
        Object sprite = Array.get(p.get("sprites"), p.getInt("focusSprite"));
        Field id = sprite.getClass().getDeclaredField("id");
        id.setAccessible(true);
        return id.getInt(sprite);
    }

    /** Opens the name box of the focused player and answers it. */
    static void type(final Phone p, String name) throws Exception {
        // The name box takes the display's place; the answer goes through the exitCommand field,
        // and the sleep after inputOpen clears gives the canvas time to return.
        p.pressUntil(Phone.FIRE, "the name box", () -> p.display().getCurrent() instanceof TextBox);
        TextBox box = (TextBox) p.display().getCurrent();
        box.setString(name);
        p.display().commandAction((Command) p.get("exitCommand"), box);
        p.await("the setup again", 5, () -> !p.is("inputOpen"));
        Thread.sleep(200);
    }

    @Test
    public void pauseResumesTheSameTurnAndQuitKeepsTheSave() throws Exception {
        final Phone p = phone = Phone.toMainMenu(false);
        p.newGame(18, 2);
        p.answer(true);
        p.finishTurn();
        p.pressUntil(Phone.SOFT_RIGHT, "the pause menu", () -> p.menu() == 2);
        assertFalse(p.is("gameRunning"));
        // Resume must return to mode 5 with player 1 active, so the finished turn of player 0 is
        // not replayed.
        p.choose(10, "the game", () -> p.is("gameRunning"));
        assertEquals(5, p.getInt("gameMode"));
        assertEquals(1, p.getInt("activePlayer"));

        // A tap near the bottom-right corner is queued as code 113, which the back-and-pause key
        // list holds, so it opens the pause menu as the soft key did.
        p.tapUntil(Phone.WIDTH - 10, Phone.HEIGHT - 10, "the pause menu", () -> p.menu() == 2);
        // Quit is option 11, whose param of 1 makes it ask first; the left soft key answers yes.
        p.choose(11, "quit asks first", () -> p.is("commandPending"));
        p.pressUntil(Phone.SOFT_LEFT, "the main menu", () -> !p.is("inGame") && p.menu() == 0);
        assertNotNull(Phone.record("savegame"));
        assertEquals(1, Phone.record("ropt")[5]);
        assertEquals(0, Phone.record("ropt")[6]);
    }

    @Test
    public void continueResumesTheSavedGameByMenuAndAtTheNextStart() throws Exception {
        Phone p = phone = Phone.toMainMenu(false);
        p.newGame(18, 2);
        p.answer(true);
        p.finishTurn();
        int first = score(p, 0);
        // Closing mid-game keeps the save and sets byte 6; a new Phone on the same records asks
        // about sound, and the right soft key leads straight into the saved game.
        p.close();
        assertEquals("a game was running", 1, Phone.record("ropt")[6]);

        final Phone q = phone = new Phone(true);
        q.await("the sound prompt", 30, () -> q.is("commandPending"));
        q.pressUntil(Phone.SOFT_RIGHT, "the resumed game", () -> q.is("gameRunning"));
        assertEquals(first, score(q, 0));
        assertEquals(1, q.getInt("activePlayer"));
        assertEquals(2, q.getInt("playerCount"));

        q.pressUntil(Phone.SOFT_RIGHT, "the pause menu", () -> q.menu() == 2);
        q.choose(11, "quit asks first", () -> q.is("commandPending"));
        q.pressUntil(Phone.SOFT_LEFT, "the main menu", () -> !q.is("inGame") && q.menu() == 0);
        // With a save present, play first offers menu 7, where option 16 continues; score, active
        // player and round 0 must match the state saved after the first turn.
        q.choose(1, "continue or new game", () -> q.menu() == 7);
        q.choose(16, "the continued game", () -> q.is("gameRunning") && q.getInt("gameMode") == 5);
        assertEquals(first, score(q, 0));
        assertEquals(1, q.getInt("activePlayer"));
        assertEquals(0, q.getInt("roundNumber"));
    }

    @Test
    public void aPictureQuestionShowsItsPictureWithACountdownThenTheQuestion() throws Exception {
        final Phone p = phone = Phone.toMainMenu(false);
        p.newGame(21, 1);
        // Each turn is answered right by a tap, so survival loses no life while up to 30 turns are
        // searched for a picture question.
        for (int turn = 0; turn < 30; turn++) {
            p.pressUntil(Phone.FIRE, "the question", () -> p.getInt("gameMode") == 6);
            if (p.is("introPlaying")) {
                assertTrue(p.getInt("currentCode") >= 339);
                assertTrue(p.getInt("pictureIndex") >= 0);
                // The picture comes 3 s after the mode starts and the question 8 s after it; the
                // wait limits leave slack over those marks.
                p.await("the picture after 3 s", 5, () -> p.getInt("accumulatedTime") - p.getInt("modeStartTime") >= 3000);
                p.await("the question after 8 s", 7, () -> !p.is("introPlaying"));
                assertEquals(6, p.getInt("gameMode"));
                // The question shown is the first of its code's five strings, at 128 + 5 × code.
                assertEquals(((String[]) p.get("strings"))[128 + 5 * p.getInt("currentCode")], p.get("layoutString"));
                return;
            }
            p.pressUntil(Phone.FIRE, "the answers", () -> p.getInt("gameMode") == 7);
            tapAnswer(p, p.getInt("correctSlot"));
            assertTrue("a tap on the right answer wins", p.is("isWin"));
            p.finishTurn();
        }
        throw new AssertionError("no picture question came up");
    }

    /**
     * Scrolls the answer list to an answer with the keys, then taps its row right of the middle,
     * where the taps on the scroll arrows are not taken, up to the result.
     */
    static void tapAnswer(final Phone p, int slot) throws Exception {
        p.moveToAnswer(slot);
        Thread.sleep(300);
        // Each answer block takes three entries of blockRuns, the second being its top in the
        // list, and scrollPos keeps ten fraction bits, so >> 10 gives pixels: with textY 100,
        // scrollPos 37888 and top 37, y is 100 - 37 + 37 + 4 = 104, four pixels into the row.
        short top = Array.getShort(p.get("blockRuns"), slot * 3 + 1);
        int y = p.getInt("textY") - (p.getInt("scrollPos") >> 10) + top + 4;
        p.tapUntil(Phone.WIDTH / 2 + 70, y, "the result", () -> p.getInt("gameMode") == 8);
    }
}
