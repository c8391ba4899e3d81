/*
 * Plays chapter 1 through the Game helper and checks play, the intro, dialogs, the play menus and
 * the camera against state values, screen pixels and the saved record. NAME_ASCENDING runs the
 * tests by name, so the camera tests s01 and s02 and the continue test s03 run before the intro
 * test s04, which is written first. Later tests lean on what earlier ones left: s05 reads the save
 * of the running game, and s08 reuses the dialog s07 opened if it is still showing. figures() and
 * Game.bag() take snapshots that are compared against the save and against each other.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Play in chapter 1, then the rules play rests on: the camera's clamps and the save
 * read back by "continue".
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    @BeforeClass
    public static void start() throws Exception {
        Game.menu();
    }

    @AfterClass
    public static void stop() throws Exception {
        Game.stop();
    }

    // The hero's figures that the save holds.
    private static final String[] FIGURES = {"hitPoints", "maxHp", "mp", "maxMp", "experience", "nextExperience", "level",
        "baseAttack", "baseDefense", "minAttack", "maxAttack", "defense", "agility", "gold", "kills", "strength", "vitality",
        "dexterity", "intellect", "freePoints", "statPoints[0]", "statPoints[1]", "statPoints[2]", "statPoints[3]"};

    /**
     * Reads the hero's values in FIGURES order, so two snapshots compare cell by cell with their
     * names.
     */
    private static int[] figures() {
        int[] v = new int[FIGURES.length];
        for (int n = 0; n < v.length; n++) {
            v[n] = Game.i("player." + FIGURES[n]);
        }
        return v;
    }

    /** Walks up to the enemy and strikes it until it falls. */
    private static void defeatEnemy() throws Exception {
        // Actor 1 is the chapter's enemy; the walk stops once the enemy is less than 44 px to the
        // right.
        final String enemy = Game.actor(1);
        assertNotNull("the chapter's enemy", enemy);
        Game.walk(Game.RIGHT, "the enemy in reach", () -> Game.i(enemy + ".posX") - Game.i("player.posX") < 44);
        Game.until("the enemy to fall", () -> {
            if (Game.get(enemy) == null || Game.i(enemy + ".hitPoints") <= 0) {
                return true;
            }
            // FIRE is pressed only while the hero's action is 0 or 2; in any other action the loop
            // just lets the frame pass. It gives up after 300 rounds.
            if (Game.i("player.action") == 0 || Game.i("player.action") == 2) {
                Game.press(Game.FIRE);
            }
            return false;
        }, 300);
        // After its hit points reach 0, the enemy is allowed up to 60 rounds to be removed, so
        // later lookups of actor 1 do not find it.
        Game.until("the enemy to leave the field", () -> Game.get(enemy) == null, 60);
    }

    private static void rightMenuItem(int row) throws Exception {
        Game.play();
        // The right soft key opens the right play menu (state 16), whose given row is then chosen
        // with FIRE.
        Game.press(Game.RSK);
        Game.cursorTo(row);
        Game.press(Game.FIRE);
    }

    // The rows of the intro's text window (y 75-182) that hold description text (orange), and
    // whether any row below it, above the prompt, does.
    private static boolean[] descriptionRows() {
        // Rows 0-107 stand for y 75-182; every row from 183 down to 198 is folded into cell 108.
        // For example, orange at y 190 sets rows[108].
        boolean[] rows = new boolean[109];
        for (int y = 75; y < 199; y++) {
            for (int x = 0; x < 320; x++) {
                if (Game.pixel(x, y) == 0xFFA500) {
                    rows[Math.min(y - 75, 108)] = true;
                    break;
                }
            }
        }
        return rows;
    }

    @Test
    public void s04_chapterIntroLoadsTheChapterThenWaitsForFive() throws Exception {
        Game.menu();
        String[] scenes = (String[]) Game.get("textTable[2]");
        String description = scenes[12];
        // A description of ten lines, taller than the text window: a line breaks once its
        // characters, each wideCharWidth wide, reach 270 px, whatever the phone's font.
        int charWidth = Game.i("wideCharWidth");
        // Rounds 270 / charWidth up so that each line reaches 270 px. With an 11 px character:
        // (270 + 10) / 11 = 25 characters, 275 px.
        int perLine = (270 + charWidth - 1) / charWidth;
        // A char array starts as '\0', so the replace turns it into 10 * perLine 'x' characters.
        scenes[12] = new String(new char[10 * perLine]).replace('\0', 'x');
        Game.cursorTo(0);
        Game.press(Game.FIRE);
        Game.press(Game.LSK);
        assertEquals(11, Game.i("state"));
        // The description is checked once the frame counter passes 66, and again 6 frames later;
        // the two row patterns must differ for the text to count as scrolling.
        Game.until("the walk-in", () -> Game.i("frameCounter") >= 66, 100);
        boolean[] rows = descriptionRows();
        assertFalse("the description stays inside its window", rows[108]);
        Game.frames(6);
        assertFalse("the description scrolls", java.util.Arrays.equals(rows, descriptionRows()));
        // The chapter text table is shared with later tests, so the real description is put back
        // before the rest of the checks.
        scenes[12] = description;
        // 5 does nothing until the frame counter passes 86, where the prompt appears.
        Game.press(Game.FIVE);
        assertEquals("5 waits for the prompt", 11, Game.i("state"));
        Game.until("the prompt", () -> Game.i("frameCounter") > 86, 40);
        assertArrayEquals("the chapter's dialog lines", new String[] {"1t4.0", "2t4.1"}, (String[]) Game.get("textTable[4]"));
        // 960 x 240 px over 40 x 10 tiles makes each tile 24 px square.
        assertEquals("a 40 x 10 tile map", 960, Game.i("mapPixelWidth"));
        assertEquals(240, Game.i("mapPixelHeight"));
        assertArrayEquals("its two scripts", new short[] {1, 2}, (short[]) Game.get("scriptIds"));
        assertEquals("trigger, enemy, trigger", 3, Game.i("actorCount"));
        assertEquals(48, Game.i("player.posX"));
        assertEquals(192, Game.i("player.posY"));
        assertNotNull("the hero's sheet", Game.get("sprites[0]"));
        assertNotNull("the enemy's sheet", Game.get("sprites[7]"));
        assertNotNull(Game.get("backgroundSprite"));
        Game.toPlay();
        // A chapter with an empty description loads and plays all the same.
        Game.menu();
        // The finally block puts the description back even if loading the empty text throws.
        scenes[12] = "";
        try {
            Game.newGame();
        } finally {
            scenes[12] = description;
        }
    }

    @Test
    public void s05_startingAGameSavesTheChapterAndTheHero() throws Exception {
        // Reuses the game if it is already in play (state 10); otherwise a new game is started.
        if (Game.i("state") != 10) {
            Game.newGame();
        }
        byte[] rec = Game.record("GOH");
        assertEquals("started", 2, rec[0]);
        assertEquals("cleared", 0, rec[1]);
        assertEquals("chapter", 0, rec[2]);
        // The hero's values sit little-endian at 23 plus a field offset: hp at +14, max hp at +18,
        // level at +38, gold at +82.
        assertEquals("hp", Game.i("player.hitPoints"), Game.le32(rec, 23 + 14));
        assertEquals("max hp", Game.i("player.maxHp"), Game.le32(rec, 23 + 18));
        assertEquals("level", 1, Game.le32(rec, 23 + 38));
        assertEquals("gold", 0, Game.le32(rec, 23 + 82));
        int[] bag = Game.bag();
        // 42 bag cells of 32 bytes each start at 23 + 126; cell 41 begins at 23 + 126 + 1312 =
        // 1461.
        for (int n = 0; n < 42; n++) {
            assertEquals("bag cell " + n, bag[n], Game.le32(rec, 23 + 126 + 32 * n));
        }
        assertEquals("the starting weapon and armour", 0, bag[0]);
        assertEquals(9, bag[1]);
    }

    @Test
    public void s06_heroWalksUpToTheEnemyAndDefeatsIt() throws Exception {
        Game.play();
        defeatEnemy();
        // One enemy gives 25 gold and 40 experience, which WorldTest relies on when it sets gold
        // directly.
        assertEquals("its gold", 25, Game.i("player.gold"));
        assertEquals("its experience", 40, Game.i("player.experience"));
        assertEquals(1, Game.i("player.kills"));
        assertTrue(Game.i("player.hitPoints") > 0);
    }

    @Test
    public void s07_triggerStartsTheSceneThatOpensTheDialog() throws Exception {
        Game.chapterStart();
        String trigger = Game.actor(2);
        // Actor 2 is the trigger; while script is 1 it starts script 1 when the hero walks into
        // it.
        assertEquals("the start-dialog trigger is armed", 1, Game.i(trigger + ".script"));
        Game.down(Game.RIGHT);
        Game.until("the dialog", () -> Game.i("state") == 20, 20);
        Game.up(Game.RIGHT);
        assertEquals("the trigger fires once", 0, Game.i(trigger + ".script"));
        // The index is found through findScriptIndex rather than assumed to be 0, and -2 in
        // scriptStates marks a finished script.
        assertEquals("script 1 ran to its end", -2, Game.i("scriptStates[" + Game.call("findScriptIndex", Integer.valueOf(1)) + "]"));
        assertEquals("portrait dialogue", 2, Game.i("dialogMode"));
        assertEquals(2, Game.i("dialogMax"));
        assertEquals("t4.0", Game.s("dialogText[0]"));
        assertEquals("t4.1", Game.s("dialogText[1]"));
        // Kind 1 draws the line in the bottom strip and kind 2 in the top strip.
        assertEquals("line 1 at the bottom", 1, Game.i("dialogKinds[0]"));
        assertEquals("line 2 at the top", 2, Game.i("dialogKinds[1]"));
    }

    @Test
    public void s08_dialogTurnsItsLinesAndReturnsToPlay() throws Exception {
        if (Game.i("state") != 20) {
            Game.chapterStart();
            Game.down(Game.RIGHT);
            Game.until("the dialog", () -> Game.i("state") == 20, 20);
            Game.up(Game.RIGHT);
        }
        assertEquals(0, Game.i("dialogIndex"));
        Game.frames(2);
        // The portrait sits 50 px above its strip's y: 125 - 50 = 75 for the bottom strip, and 10
        // - 50 = -40 for the top.
        assertEquals("the bottom strip's portrait", 125 - 50, Game.i("portraitActor.posY"));
        Game.press(Game.FIRE);
        assertEquals(1, Game.i("dialogIndex"));
        assertEquals(20, Game.i("state"));
        Game.frames(2);
        assertEquals("the top strip's portrait", 10 - 50, Game.i("portraitActor.posY"));
        Game.press(Game.FIRE);
        // FIRE on the last of the two lines closes the dialog and returns to play.
        assertEquals("play goes on", 10, Game.i("state"));
    }

    @Test
    public void s09_leftMenuResumesOrQuitsWithoutSaving() throws Exception {
        Game.play();
        Game.press(Game.LSK);
        assertEquals(17, Game.i("state"));
        assertEquals(1, Game.i("currentMenu"));
        // FIRE is pressed only after the panel has slid to at least 95, within 10 rounds.
        Game.until("the panel to slide in", () -> Game.i("panelSlide") >= 95, 10);
        Game.press(Game.FIRE);
        assertEquals("resume", 10, Game.i("state"));
        Game.press(Game.LSK);
        Game.cursorTo(3);
        Game.press(Game.FIRE);
        // The record is copied before quitting, so it can be shown byte for byte unchanged
        // afterwards.
        byte[] before = Game.record("GOH");
        Game.press(Game.LSK);
        assertEquals("the main menu", 5, Game.i("state"));
        assertNull("the chapter is dropped", Game.get("player"));
        assertArrayEquals("nothing is saved", before, Game.record("GOH"));
    }

    @Test
    public void s10_rightMenuOpensOverThePlayAndCloses() throws Exception {
        Game.play();
        Game.press(Game.RSK);
        assertEquals(16, Game.i("state"));
        assertEquals(7, Game.i("currentMenu"));
        Game.press(Game.UP);
        // The right menu has seven rows, 0 to 6, and wraps like the main menu.
        assertEquals("up wraps to the last row", 6, Game.i("menuCursor"));
        Game.press(Game.RSK);
        assertEquals(10, Game.i("state"));
    }

    @Test
    public void s11_statusShowsTheEquipmentAndBackReturns() throws Exception {
        rightMenuItem(0);
        assertEquals("status", 25, Game.i("state"));
        // Three more frames must not close the status screen; only back does, returning to row 0
        // of the right menu with the stack empty.
        Game.frames(3);
        assertEquals(25, Game.i("state"));
        Game.press(Game.RSK);
        assertEquals(16, Game.i("state"));
        assertEquals(0, Game.i("menuCursor"));
        assertEquals(-1, Game.i("stackDepth"));
        Game.press(Game.RSK);
    }

    @Test
    public void s12_statPointsGoToTheChosenStat() throws Exception {
        Game.play();
        // A hero with points to spend: he earns 3 a level, and a level takes several chapters here.
        Game.set("player.freePoints", Integer.valueOf(2));
        int vit = Game.i("player.vitality");
        int maxHp = Game.i("player.maxHp");
        int intel = Game.i("player.intellect");
        int maxMp = Game.i("player.maxMp");
        rightMenuItem(1);
        assertEquals("stat points", 26, Game.i("state"));
        // Row 1 is vitality: one right spends one point, and vitality and max hp each gain 1.
        Game.press(Game.DOWN);
        Game.press(Game.RIGHT);
        assertEquals(1, Game.i("player.freePoints"));
        assertEquals(1, Game.i("player.statPoints[1]"));
        assertEquals(vit + 1, Game.i("player.vitality"));
        assertEquals(maxHp + 1, Game.i("player.maxHp"));
        Game.press(Game.UP);
        // Two ups from row 1 go to 0 and then wrap to 3, the last of four stats.
        Game.press(Game.UP);
        assertEquals("up from the first stat wraps to the last", 3, Game.i("InfunGOH.canvas.statCursor"));
        Game.press(Game.RIGHT);
        Game.press(Game.RIGHT);
        Game.press(Game.LEFT);
        // After the second right on row 3, no points are left; the intellect and max mp gained by
        // the first right are all that changed.
        assertEquals(0, Game.i("player.freePoints"));
        assertEquals(intel + 1, Game.i("player.intellect"));
        assertEquals(maxMp + 1, Game.i("player.maxMp"));
        Game.press(Game.RSK);
        assertEquals(16, Game.i("state"));
        Game.press(Game.RSK);
    }

    @Test
    public void s13_paidBoostsAreRefusedAndChangeNothing() throws Exception {
        Game.play();
        int[] before = figures();
        byte[] saved = Game.record("GOH");
        Game.press(Game.RSK);
        // Rows 3 to 6 are paid boosts; in the tests they are refused, so the menu stays and
        // neither the hero, his flags nor the record may change.
        for (int row = 3; row <= 6; row++) {
            Game.cursorTo(row);
            Game.press(Game.FIRE);
            assertEquals("the menu stays", 16, Game.i("state"));
        }
        assertArrayEquals(before, figures());
        assertTrue(Game.b("player.levelCapped"));
        assertTrue(!Game.b("player.doubleExp"));
        assertArrayEquals(saved, Game.record("GOH"));
        Game.press(Game.RSK);
    }

    @Test
    public void s02_cameraStaysInsideTheMap() throws Exception {
        Game.play();
        Game.walkTo(60);
        Game.frames(20);
        assertEquals(0, Game.i("cameraX"));
        // The camera's x is kept between 0 and the map width minus the 320 px view: 960 - 320 =
        // 640.
        final int right = Game.i("mapPixelWidth") - 320;
        Game.walk(Game.RIGHT, "the far end, short of the clear trigger", () -> {
            assertTrue("camera x " + Game.i("cameraX"), Game.i("cameraX") >= 0 && Game.i("cameraX") <= right);
            assertEquals(0, Game.i("cameraY"));
            // The walk stops at x 852, short of the clear trigger at 900, so the chapter does not
            // end.
            return Game.i("player.posX") >= 852;
        });
        Game.frames(12);
        assertEquals("held at the right edge", right, Game.i("cameraX"));
        // The view rectangle spans the camera's x and y plus the 320 x 240 view: {640, 0, 960,
        // 240}.
        assertArrayEquals("the view", new int[] {right, 0, right + 320, 240}, (int[]) Game.get("viewRect"));
        Game.press(Game.UP);
        // The jump is seen once the hero's y drops below 170 from its ground y of 192; the
        // camera's y must still be 0.
        Game.until("the jump", () -> Game.i("player.posY") < 170, 10);
        assertEquals("a jump does not lift the view off the map", 0, Game.i("cameraY"));
        Game.walkTo(60);
        Game.frames(30);
        assertEquals("back at the left edge", 0, Game.i("cameraX"));
    }

    @Test
    public void s01_cameraCentresAStrikeAndAShakenViewKeepsTheBottomRow() throws Exception {
        Game.play();
        Game.frames(10);
        Game.press(Game.FIRE);
        // During a strike (action 30), targetX is the hero's x minus 160, half of the 320 px
        // width, which centres him.
        Game.until("the strike centred in the view", () -> Game.i("player.action") == 30 && Game.i("targetX") == Game.i("player.posX") - 160, 6);
        // A shake that lifts the view 12 px above the map still draws its last row (brown tile 0)
        // at the screen's bottom.
        Game.call("setShake", Integer.valueOf(12), Boolean.TRUE);
        try {
            Game.frames(2);
            // At y 236, the last 4 px of the screen, brown from the map's bottom row must still
            // show at x 180 or x 240.
            Game.until("the bottom row drawn while lifted", () -> Game.pixel(180, 236) == 0x604020 || Game.pixel(240, 236) == 0x604020, 20);
        } finally {
            Game.call("setShake", Integer.valueOf(0), Boolean.FALSE);
        }
    }

    @Test
    public void s14_theHeroCannotWalkOffTheMap() throws Exception {
        Game.play();
        // Past the clear trigger at x 900, by the map's right edge at 960.
        Game.set("player.posX", Integer.valueOf(930));
        Game.down(Game.RIGHT);
        try {
            // Right is held for 30 frames and released in finally so a failure cannot leave it
            // held; x must stay below the map's 960 px width.
            Game.frames(30);
        } finally {
            Game.up(Game.RIGHT);
        }
        assertTrue("x " + Game.i("player.posX"), Game.i("player.posX") < 960);
    }

    @Test
    public void s03_continueRestoresTheFiguresOfTheLastSave() throws Exception {
        Game.newGame();
        int[] saved = figures();
        int[] bag = Game.bag();
        // The enemy's gold and experience change the hero's values but are not saved, so continue
        // must bring back the snapshot taken right after the new game.
        defeatEnemy();
        Game.menu();
        Game.continueGame(0);
        int[] now = figures();
        for (int n = 0; n < FIGURES.length; n++) {
            assertEquals(FIGURES[n], saved[n], now[n]);
        }
        assertArrayEquals("the bag", bag, Game.bag());
    }
}
