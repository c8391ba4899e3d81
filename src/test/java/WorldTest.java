/*
 * Follows one game past the end of chapter 1 through the Game helper: the clear and its save, the
 * world map, buying, selling, forging, locked chapters, the bag, death and the paid revive, and a
 * platform message. NAME_ASCENDING runs the tests by name, and each one builds on the gold, bag
 * and save the earlier ones left behind. worldMap() and shop() reach the map and its shops from
 * wherever the game stands, and gridIs() checks the 6-column grid shared by the shop and the bag.
 * ConfirmDialog.paid decides whether paid offers are accepted; s11 is the only test that sets it,
 * and the cleanup sets it back.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Between chapters and after: the chapter clear, the world map, the shops, the locked cleared
 * chapter, the bag, game over, the paid revive, a platform message; and the grid
 * arithmetic of the shop and the bag. The tests follow one game, in the order of their names.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldTest {
    @BeforeClass
    public static void start() throws Exception {
        Game.menu();
    }

    @AfterClass
    public static void stop() throws Exception {
        // The paid flag is cleared before stopping so that no accepted payment carries into
        // another test class.
        Game.set("ConfirmDialog.paid", Boolean.FALSE);
        Game.stop();
    }

    /** Plays chapter 1 to its end, which opens the world map. */
    private static void worldMap() throws Exception {
        // State 18 is the world map, so an earlier test's map is reused instead of replaying the
        // chapter.
        if (Game.i("state") == 18) {
            return;
        }
        Game.chapterStart();
        Game.walk(Game.RIGHT, "the chapter's end", () -> Game.i("state") == 18);
    }

    /** Opens shop row 0 buy, 1 sell, 2 forge from the world map. */
    private static void shop(int row) throws Exception {
        worldMap();
        // While the chapter row is chosen, one down moves to the shop rows before walking to the
        // wanted row.
        if (Game.b("choosingChapter")) {
            Game.press(Game.DOWN);
        }
        while (Game.i("worldRow") != row) {
            Game.press(Game.i("worldRow") < row ? Game.DOWN : Game.UP);
        }
        Game.press(Game.FIRE);
        // The shop states follow the rows: 21 buy, 22 sell, 23 forge.
        assertEquals(21 + row, Game.i("state"));
    }

    // The scroll offset always matches the first row in view.
    private static void gridIs(int cell, int scrollRow) {
        assertEquals("cell", cell, Game.i("selectedCell"));
        assertEquals("first row in view", scrollRow, Game.i("scrollRow"));
        // Rows are 28 px tall, so scroll row 4 puts the grid at -112.
        assertEquals("row offset", -28 * scrollRow, Game.i("gridOffsetY"));
    }

    private static void dieAtTheEnemy() throws Exception {
        Game.play();
        // A hero on his last hit point (the enemy would need some twenty blows otherwise).
        Game.set("player.hitPoints", Integer.valueOf(1));
        final String enemy = Game.actor(1);
        // The walk also stops if the hero dies on the way (state 14), so the wait below does not
        // start too late.
        Game.walk(Game.RIGHT, "the enemy in reach", () -> Game.i("state") == 14 || Game.i(enemy + ".posX") - Game.i("player.posX") < 36);
        Game.until("the hero to fall", () -> Game.i("state") == 14, 200);
    }

    @Test
    public void s01_reachingTheEndClearsTheChapterAndSaves() throws Exception {
        Game.newGame();
        Game.walk(Game.RIGHT, "the chapter's end", () -> Game.i("state") == 18);
        // Reaching the end clears chapter 1: clearedLevels and record byte 1 become 1, while byte
        // 2 still holds chapter index 0.
        assertEquals("one chapter cleared", 1, Game.i("clearedLevels"));
        byte[] rec = Game.record("GOH");
        assertEquals(1, rec[1]);
        assertEquals("chapter 1 played", 0, rec[2]);
        assertEquals("the gold is saved", Game.i("player.gold"), Game.le32(rec, 23 + 82));
        assertTrue("the map opens on the chapters", Game.b("choosingChapter"));
        assertEquals("at the newest chapter", 1, Game.i("chapterCursor"));
        assertFalse(Game.b("Actor.running"));
    }

    @Test
    public void s02_shopGridWrapsInItsRowsAndScrollsThreeRowsAtATime() throws Exception {
        shop(0);
        assertEquals(0, Game.i("stackDepth"));
        gridIs(0, 0);
        Game.press(Game.LEFT);
        // Six columns: left from cell 0 wraps to 5 in the same row, and right wraps back.
        gridIs(5, 0);
        Game.press(Game.RIGHT);
        gridIs(0, 0);
        Game.press(Game.DOWN, 3);
        // Three rows show at a time: three downs reach row 3 (cell 18) and the view scrolls to
        // start at row 1.
        gridIs(18, 1);
        Game.press(Game.DOWN, 4);
        // The grid has 7 rows, 0 to 6, for 42 cells; down stops at row 6 (cell 36), with rows 4 to
        // 6 in view.
        gridIs(36, 4);
        Game.press(Game.RIGHT, 5);
        gridIs(41, 4);
        Game.press(Game.RIGHT);
        // Right from the row's last cell, 41, wraps to its first, 36.
        gridIs(36, 4);
        Game.press(Game.UP, 3);
        // Up to row 3 moves the view so row 3 is the first row shown.
        gridIs(18, 3);
        Game.press(Game.FIRE);
        // Cell 18 of the shop is empty, so FIRE leaves the grid menu (8) open.
        assertEquals("an empty cell opens no menu", 8, Game.i("currentMenu"));
        Game.press(Game.RSK);
        assertEquals("back on the map", 18, Game.i("state"));
        assertEquals(-1, Game.i("stackDepth"));
        Game.press(Game.FIRE);
        // Reopening the shop starts again at cell 0 with no scroll.
        gridIs(0, 0);
        Game.press(Game.RSK);
    }

    @Test
    public void s03_buyingTakesGoldWhilePaidItemsAreRefused() throws Exception {
        worldMap();
        // Gold saved up over chapters (an enemy gives 25).
        Game.set("player.gold", Integer.valueOf(500));
        shop(0);
        Game.press(Game.RIGHT);
        Game.press(Game.FIRE);
        assertEquals("the buy menu", 9, Game.i("currentMenu"));
        // The message is cleared first so the one read afterwards comes from this purchase.
        Game.noMessage();
        Game.press(Game.FIRE);
        assertEquals("购买成功", Game.message(10));
        // The first item costs 60 (500 → 440) and lands in cell 2, after the weapon and armour in
        // cells 0 and 1; the gold is saved at once.
        assertEquals(440, Game.i("player.gold"));
        assertEquals("i1 in the first free cell", 1, Game.bag()[2]);
        assertEquals("saved", 440, Game.le32(Game.record("GOH"), 23 + 82));
        assertEquals(8, Game.i("currentMenu"));
        Game.press(Game.RIGHT);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        // The second item costs 70 (440 → 370) and goes into cell 3.
        assertEquals(370, Game.i("player.gold"));
        assertEquals(2, Game.bag()[3]);
        Game.press(Game.DOWN);
        Game.press(Game.RIGHT, 2);
        assertEquals("the paid sword, id 6", 6, ((Number) Game.call("shopItems[" + Game.i("selectedCell") + "].getId")).intValue());
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        Game.press(Game.LEFT, 2);
        assertEquals("the potion pack, id 24", 24, ((Number) Game.call("shopItems[" + Game.i("selectedCell") + "].getId")).intValue());
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        int[] bag = Game.bag();
        // Neither paid item (ids 6 and 24) is added: cell 4 stays -1 and the gold stays at 370.
        assertArrayEquals("refused payments give nothing", new int[] {0, 9, 1, 2, -1}, java.util.Arrays.copyOf(bag, 5));
        assertEquals(370, Game.i("player.gold"));
        Game.press(Game.RSK);
        assertEquals(18, Game.i("state"));
    }

    @Test
    public void s04_sellingPaysHalfExceptForTheEquippedCells() throws Exception {
        shop(1);
        int gold = Game.i("player.gold");
        Game.press(Game.FIRE);
        assertEquals("the sell menu", 10, Game.i("currentMenu"));
        Game.noMessage();
        Game.press(Game.FIRE);
        // Cell 0 holds the equipped weapon, which cannot be sold.
        assertEquals(Game.s("textTable[0][92]"), Game.message(10));
        assertEquals("the weapon stays", 0, Game.bag()[0]);
        Game.press(Game.RIGHT, 3);
        Game.noMessage();
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        // Cell 3 holds the item bought for 70, which sells for 35, half its price, and its cell
        // becomes -1.
        assertEquals(Game.s("textTable[0][89]") + ":35", Game.message(10));
        assertEquals("half of 70", gold + 35, Game.i("player.gold"));
        assertEquals(-1, Game.bag()[3]);
        Game.press(Game.RSK);
        assertEquals(18, Game.i("state"));
    }

    @Test
    public void s05_forgingNeedsTheIngredientsAndSucceedsAtNormalOdds() throws Exception {
        shop(2);
        Game.press(Game.FIRE);
        assertEquals("the weapon recipes", 11, Game.i("currentMenu"));
        Game.press(Game.FIRE);
        // Recipe 0 needs ids 36 and 26; since neither is in the bag, both ingredient slots are -1.
        assertArrayEquals("recipe 0 needs ids 36 and 26, not in the bag", new int[] {-1, -1}, (int[]) Game.get("InfunGOH.canvas.selectedIngredients"));
        int gold = Game.i("player.gold");
        Game.noMessage();
        Game.press(Game.FIRE);
        assertEquals(Game.s("textTable[0][88]"), Game.message(10));
        assertEquals("no forge level won", 0, ((Number) Game.call("bagItems[0].getForgeLevel")).intValue());
        // The fee may or may not be charged on a failed forge, so both 100 less and unchanged gold
        // pass.
        assertTrue("gold " + Game.i("player.gold"), Game.i("player.gold") == gold || Game.i("player.gold") == gold - 100);
        // With the ingredients in the bag, the refused 100% offer leaves the normal odds.
        String forged = Game.s("textTable[0][87]");
        String msg = null;
        // A forge at normal odds can fail, so it is retried up to 20 times; each round adds the
        // two ingredients and sets the gold back to 1000.
        for (int n = 0; n < 20 && !forged.equals(msg); n++) {
            Game.call("addSlot", Game.get("itemCatalogue[36]"));
            Game.call("addSlot", Game.get("itemCatalogue[26]"));
            Game.set("player.gold", Integer.valueOf(1000));
            Game.press(Game.FIRE);
            Game.press(Game.FIRE);
            Game.noMessage();
            Game.press(Game.FIRE);
            msg = Game.message(10);
        }
        assertEquals(forged, msg);
        assertEquals("one forge level won", 1, ((Number) Game.call("bagItems[0].getForgeLevel")).intValue());
        // The 100% offer is refused, so guaranteedSuccess stays off and success comes from the
        // normal odds only.
        assertFalse(Game.b("Item.guaranteedSuccess"));
        // The armour's recipe 3 (ids 40 and 31) is not in the bag: whatever the roll, the forge
        // fails and no gold is won.
        Game.press(Game.RIGHT);
        for (int n = 0; n < 5; n++) {
            Game.set("player.gold", Integer.valueOf(1000));
            Game.press(Game.FIRE);
            assertEquals("the armour recipes", 12, Game.i("currentMenu"));
            Game.press(Game.FIRE);
            Game.noMessage();
            Game.press(Game.FIRE);
            assertEquals(Game.s("textTable[0][88]"), Game.message(10));
            // The armour forge fails on every one of the 5 tries, and the gold must never exceed
            // the 1000 it was set to.
            assertTrue("gold " + Game.i("player.gold"), Game.i("player.gold") <= 1000);
        }
        assertEquals(0, ((Number) Game.call("bagItems[1].getForgeLevel")).intValue());
        Game.press(Game.RSK);
        assertEquals(18, Game.i("state"));
    }

    @Test
    public void s06_worldMapMovesOverChaptersAndRowsAndLocksChapterTwo() throws Exception {
        worldMap();
        if (!Game.b("choosingChapter")) {
            // From a shop row, one up per row plus one more returns to the chapter row.
            Game.press(Game.UP, Game.i("worldRow") + 1);
        }
        assertTrue(Game.b("choosingChapter"));
        while (Game.i("chapterCursor") != 1) {
            Game.press(Game.LEFT);
        }
        Game.press(Game.LEFT);
        // Two chapters exist, 0 and 1: left from 1 goes to 0, and right from 0 wraps to 1.
        assertEquals("left passes the newest chapter and wraps", 0, Game.i("chapterCursor"));
        Game.press(Game.RIGHT);
        assertEquals("right from the first wraps to the newest", 1, Game.i("chapterCursor"));
        Game.press(Game.DOWN);
        assertFalse("down goes to the shop rows", Game.b("choosingChapter"));
        // Down past the three shop rows stops at the forge row, 2, and three ups return to the
        // chapter row.
        Game.press(Game.DOWN, 3);
        assertEquals("the forge row is the last", 2, Game.i("worldRow"));
        Game.press(Game.UP, 3);
        assertTrue(Game.b("choosingChapter"));
        Game.press(Game.FIRE);
        // Entering chapter 2 without payment goes back to the main menu, loads no hero and leaves
        // currentLevel at 0.
        assertEquals("chapter 2 is not paid for: the main menu", 5, Game.i("state"));
        assertNull("nothing is loaded", Game.get("player"));
        assertEquals(0, Game.i("currentLevel"));
    }

    @Test
    public void s07_theClearedChapterInTheListIsLockedToo() throws Exception {
        Game.menu();
        Game.cursorTo(1);
        Game.press(Game.FIRE);
        Game.press(Game.DOWN, 2);
        // Down twice stops at row 1, the last of the list's two chapters.
        assertEquals("the list holds the cleared chapter and the next", 1, Game.i("menuCursor"));
        Game.press(Game.FIRE);
        // Choosing that row is refused as well: the main menu returns with the stack empty and no
        // hero.
        assertEquals("refused: the main menu", 5, Game.i("state"));
        assertEquals(0, Game.i("currentMenu"));
        assertEquals(-1, Game.i("stackDepth"));
        assertNull(Game.get("player"));
    }

    @Test
    public void s08_bagEquipsAndDiscardsItems() throws Exception {
        Game.play();
        int[] bag = Game.bag();
        // Play resumes from the save, which has the two bought items in cells 2 and 3.
        assertArrayEquals("the bag of the last save", new int[] {0, 9, 1, 2}, java.util.Arrays.copyOf(bag, 4));
        int attack = Game.i("player.minAttack");
        Game.press(Game.RSK);
        Game.cursorTo(2);
        Game.press(Game.FIRE);
        assertEquals("the bag", 27, Game.i("state"));
        Game.press(Game.RIGHT, 2);
        Game.press(Game.FIRE);
        assertEquals("the item's actions", 13, Game.i("currentMenu"));
        // The action menu has four rows; the first, use, is enabled only for potions, so it is off
        // here.
        assertArrayEquals("use only for potions", new boolean[] {false, true, true, true}, (boolean[]) Game.get("actionFlags"));
        Game.noMessage();
        // Use on a non-potion shows message 92 and returns to the bag (menu 7).
        Game.press(Game.FIRE);
        assertEquals(Game.s("textTable[0][92]"), Game.message(10));
        assertEquals(7, Game.i("currentMenu"));
        Game.noMessage();
        Game.press(Game.FIRE);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertEquals(Game.s("textTable[0][91]"), Game.message(10));
        // The second action equips: i1 swaps into cell 0, the old weapon i0 moves to cell 2, and
        // min attack rises by 1.
        assertEquals("i1 is the weapon now", 1, Game.bag()[0]);
        assertEquals(0, Game.bag()[2]);
        assertTrue((Boolean) Game.call("bagItems[0].isEquipped"));
        assertFalse((Boolean) Game.call("bagItems[2].isEquipped"));
        assertEquals("i1 hits 1 harder than i0", attack + 1, Game.i("player.minAttack"));
        Game.noMessage();
        Game.press(Game.FIRE);
        Game.press(Game.DOWN, 2);
        // The third action discards the item in cell 2, leaving it -1.
        Game.press(Game.FIRE);
        assertEquals(Game.s("textTable[0][91]"), Game.message(10));
        assertEquals("discarded", -1, Game.bag()[2]);
        Game.press(Game.RSK);
        assertEquals(16, Game.i("state"));
        Game.press(Game.RSK);
    }

    @Test
    public void s09_bagGridWrapsInItsRowsAndScrollsThreeRowsAtATime() throws Exception {
        Game.play();
        Game.press(Game.RSK);
        Game.cursorTo(2);
        Game.press(Game.FIRE);
        gridIs(0, 0);
        Game.press(Game.LEFT);
        gridIs(5, 0);
        Game.press(Game.RIGHT);
        gridIs(0, 0);
        // In the bag, seven downs stop at row 6 (cell 36) with the view at row 4, and six ups go
        // straight back to cell 0 with no scroll.
        Game.press(Game.DOWN, 7);
        gridIs(36, 4);
        Game.press(Game.UP, 6);
        gridIs(0, 0);
        Game.press(Game.DOWN, 4);
        // Four downs reach row 4 (cell 24), and the view starts at row 2.
        gridIs(24, 2);
        Game.press(Game.RSK);
        // Back and FIRE reopen the bag at cell 0 with no scroll; two backs then return to play.
        Game.press(Game.FIRE);
        gridIs(0, 0);
        Game.press(Game.RSK);
        Game.press(Game.RSK);
        assertEquals(10, Game.i("state"));
    }

    @Test
    public void s10_deathShowsGameOverAndRefusingTheReviveEndsThePlay() throws Exception {
        dieAtTheEnemy();
        assertEquals(14, Game.i("state"));
        assertEquals(0, Game.i("player.hitPoints"));
        // With paid off, the revive offer is refused: the main menu opens and the hero is dropped.
        Game.press(Game.LSK);
        assertEquals("not paid: the main menu", 5, Game.i("state"));
        assertNull(Game.get("player"));
    }

    @Test
    public void s11_paidReviveRestoresTheHeroAndResumesPlay() throws Exception {
        Game.set("ConfirmDialog.paid", Boolean.TRUE);
        try {
            dieAtTheEnemy();
            Game.press(Game.LSK);
            // An accepted revive restores hit points to max hp and puts play behind the pause
            // screen (state 12); 0 resumes it.
            assertEquals("revived behind the pause screen", 12, Game.i("state"));
            assertEquals(Game.i("player.maxHp"), Game.i("player.hitPoints"));
            assertTrue(Game.b("Actor.running"));
            Game.press(Game.ZERO);
            assertEquals("play resumes", 10, Game.i("state"));
        } finally {
            // The flag is cleared here so that tests after this one see a refused payment again.
            Game.set("ConfirmDialog.paid", Boolean.FALSE);
        }
    }

    @Test
    public void s12_aPlatformMessageWaitsOverTheScreenUntilBack() throws Exception {
        Game.play();
        Vector messages = (Vector) Game.get("MessageQueue.messages");
        // A message added to the queue opens the message screen (state 29) within 5 frames, with
        // play pushed on the stack.
        messages.addElement("a reply from the platform");
        Game.until("the message screen", () -> Game.i("state") == 29, 5);
        assertEquals("the play is kept on the stack", 0, Game.i("stackDepth"));
        // The queue is emptied before back, so that no element is left in it when play returns
        // with the stack empty.
        messages.removeAllElements();
        Game.press(Game.RSK);
        assertEquals(10, Game.i("state"));
        assertEquals(-1, Game.i("stackDepth"));
    }
}
