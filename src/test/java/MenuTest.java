/*
 * Drives the main menu through the Game helper with simulated key presses, then checks the
 * resulting state values and the saved record. Each test reopens the main menu first, but the save
 * record carries over from test to test. NAME_ASCENDING runs the tests by name, so s07 runs before
 * s08 even though it is written last. The later tests push a screen onto the menu stack and check
 * that back restores the screen below it with its own cursor, leaving the stack depth at -1 once
 * it is empty.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The main menu's screens, then the menu stack and the key flags they rest on. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    @BeforeClass
    public static void start() throws Exception {
        Game.menu();
    }

    @AfterClass
    public static void stop() throws Exception {
        Game.stop();
    }

    @Test
    public void s01_mainMenuWrapsItsCursorAndHasNoBackKey() throws Exception {
        Game.menu();
        assertEquals(0, Game.i("menuCursor"));
        Game.press(Game.UP);
        // The main menu has seven rows, 0 to 6: up from row 0 lands on row 6, and down from there
        // returns to 0.
        assertEquals("up from the first row wraps to 'more games'", 6, Game.i("menuCursor"));
        Game.press(Game.DOWN);
        assertEquals(0, Game.i("menuCursor"));
        // The right soft key is back on other screens; on the main menu it must leave the state,
        // the menu and the empty stack (-1) unchanged.
        Game.press(Game.RSK);
        assertEquals(5, Game.i("state"));
        assertEquals(0, Game.i("currentMenu"));
        assertEquals(-1, Game.i("stackDepth"));
    }

    @Test
    public void s02_newGameAsksFirstThenStartsChapterOne() throws Exception {
        Game.menu();
        Game.cursorTo(0);
        Game.press(Game.FIRE);
        // 'New game' first opens a yes/no question instead of starting; the right soft key answers
        // no, and after FIRE reopens it, the left soft key answers yes.
        assertTrue("the 'deletes the old save' question", Game.b("confirmOpen") && Game.b("newGamePending"));
        Game.press(Game.RSK);
        assertFalse("no closes it", Game.b("confirmOpen"));
        assertEquals(5, Game.i("state"));
        Game.press(Game.FIRE);
        Game.press(Game.LSK);
        assertEquals("the chapter intro", 11, Game.i("state"));
        assertEquals(0, Game.i("currentLevel"));
        assertEquals(0, Game.i("levelId"));
        // The record is written as soon as yes is pressed: 2048 bytes with first byte 1, while s03
        // below looks for 2 there.
        byte[] rec = Game.record("GOH");
        assertEquals("a fresh record is written at once", 2048, rec.length);
        assertEquals(1, rec[0]);
        Game.toPlay();
    }

    @Test
    public void s03_continueListsTheStartedChaptersAndReplaysOne() throws Exception {
        // Continue only offers chapters from a started save, so a missing record, or one whose
        // first byte is not 2, is replaced by a new game first.
        if (Game.record("GOH") == null || Game.record("GOH")[0] != 2) {
            Game.newGame();
        }
        Game.menu();
        Game.cursorTo(1);
        Game.press(Game.FIRE);
        assertEquals("the chapter list", 2, Game.i("currentMenu"));
        // Opening the chapter list pushes the main menu, so the depth goes from -1 to 0.
        assertEquals(0, Game.i("stackDepth"));
        assertEquals("nothing cleared yet", 0, Game.i("clearedLevels"));
        Game.press(Game.DOWN);
        // With nothing cleared, the list holds one chapter, so down stays on row 0 rather than
        // wrapping.
        assertEquals("the list ends at the first chapter", 0, Game.i("menuCursor"));
        Game.press(Game.RSK);
        assertEquals(0, Game.i("currentMenu"));
        // Back pops the main menu with the row it had when the list was opened.
        assertEquals("back on 'continue'", 1, Game.i("menuCursor"));
        // The first FIRE reopens the list and the second picks its only chapter.
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        assertEquals(11, Game.i("state"));
        assertTrue("restores the save when play starts", Game.b("restoreSave"));
        assertEquals(-1, Game.i("stackDepth"));
        Game.toPlay();
        assertFalse(Game.b("restoreSave"));
        // Continue replays from the chapter's opening x of 48, not from where the last run
        // stopped.
        assertEquals("the chapter starts from its beginning", 48, Game.i("player.posX"));
    }

    @Test
    public void s04_optionsToggleSoundAndDeleteTheSave() throws Exception {
        Game.menu();
        Game.cursorTo(3);
        Game.press(Game.FIRE);
        assertEquals("options", 4, Game.i("currentMenu"));
        // The starting value is kept so that two toggles can be checked to bring it back;
        // musicEnabled and soundOn flip together.
        boolean sound = Game.b("musicEnabled");
        Game.press(Game.FIRE);
        assertEquals(!sound, Game.b("musicEnabled"));
        assertEquals(!sound, Game.b("soundOn"));
        Game.press(Game.FIRE);
        assertEquals(sound, Game.b("musicEnabled"));
        Game.press(Game.DOWN);
        // Row 1 of options asks before deleting; yes rewrites the record with byte 0 back to 1 and
        // byte 1 at 0, and the screen stays in options.
        Game.press(Game.FIRE);
        assertTrue("delete the save?", Game.b("confirmOpen"));
        Game.press(Game.LSK);
        byte[] rec = Game.record("GOH");
        assertEquals("the save starts over", 1, rec[0]);
        assertEquals(0, rec[1]);
        assertEquals("still in options", 4, Game.i("currentMenu"));
        Game.press(Game.RSK);
        assertEquals(0, Game.i("currentMenu"));
        assertEquals(3, Game.i("menuCursor"));
    }

    @Test
    public void s05_helpPagesTurnBothWaysAndBackReturns() throws Exception {
        Game.menu();
        Game.cursorTo(4);
        Game.press(Game.FIRE);
        assertEquals("help", 7, Game.i("state"));
        assertEquals(0, Game.i("menuCursor"));
        Game.press(Game.LEFT);
        // Help has 11 pages on menuCursor 0 to 10: left from 0 wraps to 10, and two rights go 10 →
        // 0 → 1.
        assertEquals("left from page 1 wraps to 11", 10, Game.i("menuCursor"));
        Game.press(Game.RIGHT);
        Game.press(Game.RIGHT);
        assertEquals(1, Game.i("menuCursor"));
        Game.press(Game.RSK);
        assertEquals(5, Game.i("state"));
        assertEquals(4, Game.i("menuCursor"));
    }

    @Test
    public void s06_aboutShowsItsTextAndBackReturns() throws Exception {
        Game.menu();
        Game.cursorTo(5);
        Game.press(Game.FIRE);
        assertEquals("about", 8, Game.i("state"));
        Game.frames(5);
        assertEquals("the text stands below the clip's top", 10, Game.i("aboutTextY"));
        // The left soft key is ignored in about; only back leaves it, and the main menu is back on
        // row 5.
        Game.press(Game.LSK);
        assertEquals(8, Game.i("state"));
        Game.press(Game.RSK);
        assertEquals(5, Game.i("state"));
        assertEquals(5, Game.i("menuCursor"));
    }

    @Test
    public void s08_menuStackReturnsEachScreenWithItsCursor() throws Exception {
        Game.menu();
        Game.cursorTo(3);
        Game.press(Game.FIRE);
        // Down only moves the cursor inside options; back must restore the main menu's own saved
        // row 3.
        Game.press(Game.DOWN);
        Game.press(Game.RSK);
        assertEquals(5, Game.i("state"));
        assertEquals(0, Game.i("currentMenu"));
        assertEquals(3, Game.i("menuCursor"));
        assertEquals(-1, Game.i("stackDepth"));
        // The same stack over play: continue chapter 0, open the left play menu (state 17, menu
        // 1), and pick help on row 2.
        Game.continueGame(0);
        Game.press(Game.LSK);
        Game.cursorTo(2);
        Game.press(Game.FIRE);
        assertEquals("help over the paused play", 7, Game.i("state"));
        assertEquals(0, Game.i("stackDepth"));
        Game.press(Game.RSK);
        assertEquals(17, Game.i("state"));
        assertEquals(1, Game.i("currentMenu"));
        assertEquals(2, Game.i("menuCursor"));
        Game.cursorTo(1);
        Game.press(Game.FIRE);
        assertEquals("options in the play menu", 5, Game.i("currentMenu"));
        Game.press(Game.RSK);
        assertEquals(17, Game.i("state"));
        assertEquals(1, Game.i("currentMenu"));
        assertEquals(1, Game.i("menuCursor"));
        assertEquals(-1, Game.i("stackDepth"));
        // With the stack empty again, back closes the play menu and play (state 10) resumes.
        Game.press(Game.RSK);
        assertEquals(10, Game.i("state"));
    }

    @Test
    public void s07_keyFlagsLastOneFrameAndTheNumberPadWorks() throws Exception {
        Game.menu();
        Game.cursorTo(0);
        Game.press('b');
        assertEquals("8 is down", 1, Game.i("menuCursor"));
        Game.press('t');
        assertEquals("2 is up", 0, Game.i("menuCursor"));
        // Down held for 8 frames moves the cursor only one row, because the key flag lasts one
        // frame per press rather than every frame the key is held.
        Game.down(Game.DOWN);
        Game.frames(8);
        Game.up(Game.DOWN);
        Game.frames(2);
        assertEquals("a held key moves once", 1, Game.i("menuCursor"));
        // '#' and 0 map to no action, so the cursor stays on row 1.
        Game.press('#');
        Game.press(Game.ZERO);
        assertEquals("unmapped keys do nothing", 1, Game.i("menuCursor"));
        Game.cursorTo(4);
        // On the help row, both the left soft key and 5 act like FIRE; back in between returns to
        // the main menu.
        Game.press(Game.LSK);
        assertEquals("the left soft key confirms", 7, Game.i("state"));
        Game.press(Game.RSK);
        Game.press(Game.FIVE);
        assertEquals("5 confirms", 7, Game.i("state"));
        Game.press(Game.RSK);
        assertEquals(5, Game.i("state"));
    }
}
