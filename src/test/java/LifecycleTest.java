/*
 * Tests run in name order against one emulator started for the class, so each test inherits the
 * screen the previous one left and, where it needs another, reaches it through Game's own flows
 * (boot, menu, play). The first two tests rely on running right after start, while the splash is
 * still up. exitBy drives the two exits, which end the MIDlet; the next Game.menu then finds the
 * game not alive and starts a fresh emulator with fresh statics and an empty memory record store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Start, splash, loading, the sound question, the title, minimizing the window, and the two ways out. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LifecycleTest {
    /**
     * Game.start returns at once while the game is alive, so the later calls to boot and menu
     * reuse this emulator instead of restarting it.
     */
    @BeforeClass
    public static void start() throws Exception {
        Game.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        // Does nothing when the MIDlet has already exited, as after s08.
        Game.stop();
    }

    // Confirms the menu row; the game asks the device to open url and exits (no frames follow).
    private static void exitBy(String url) throws Exception {
        // Raw down and up instead of Game.press, because press waits for frames and none are
        // painted once the game exits.
        Game.down(Game.FIRE);
        Game.up(Game.FIRE);
        long end = System.currentTimeMillis() + 5000;
        // Loops while the instance is still set or the url has not reached the message listener,
        // for at most 5 seconds; it never fails by itself, so the caller's asserts report a
        // timeout.
        while ((Game.get("InfunGOH.instance") != null || !Game.urls.contains(url)) && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
    }

    @Test
    public void s01_midletMakesOneFullScreenCanvasWithItsSprites() throws Exception {
        assertSame(Game.midlet, Game.get("InfunGOH.instance"));
        assertSame("the canvas is on the display", Game.canvas, org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent());
        assertEquals(320, ((Canvas) Game.canvas).getWidth());
        assertEquals(240, ((Canvas) Game.canvas).getHeight());
        String[] fromPack1 = {"mainSprites", "labelSprite", "iconSprite", "panelSprite", "cursorSprite", "loadingBar"};
        for (int n = 0; n < fromPack1.length; n++) {
            assertNotNull(fromPack1[n] + " from /1", Game.get(fromPack1[n]));
        }
        assertEquals(27, ((Object[]) Game.get("sprites")).length);
        // Holds only if this test runs before the three-second splash ends.
        assertEquals("the splash", 2, Game.i("state"));
        assertEquals("logo0.png, the jar's one logo", 1, ((Vector) Game.get("InfunGOH.canvas.logoImages")).size());
    }

    @Test
    public void s02_splashShowsTheLogoOnWhiteForThreeSeconds() throws Exception {
        Game.until("the splash to paint", () -> Game.frame() > 2, 50);
        // On a slow start the splash may already be over, so the white corner is checked only
        // while state is still 2.
        if (Game.i("state") == 2) {
            assertEquals("white around the logo", 0xFFFFFF, Game.pixel(4, 4));
        }
        // The splash counts time, not frames (a frame that takes no time is not padded to 66 ms).
        Game.until("the splash to end", () -> Game.i("state") != 2, 2000);
        // Game.started is taken just before the MIDlet is made, so the elapsed time also counts
        // the emulator's own start-up.
        assertTrue("three seconds a logo", Game.i("InfunGOH.canvas.logoIndex") == 1 && System.currentTimeMillis() - Game.started >= 3000);
        assertTrue("the logos are dropped", ((Vector) Game.get("InfunGOH.canvas.logoImages")).isEmpty());
        // A splash with no logo loaded (as when no logo file is found) ends at once.
        Game.set("InfunGOH.canvas.logoIndex", Integer.valueOf(0));
        // With logoIndex 0 and state set back to 2, the splash has nothing to show and must leave
        // within 10 frames.
        Game.set("state", Integer.valueOf(2));
        Game.until("a splash with no logo to end", () -> Game.i("state") != 2, 10);
    }

    @Test
    public void s03_loadingReadsTheSaveAndTablesThenAsksAboutSound() throws Exception {
        // boot accepts any state from 3 up; the next line pins it to exactly 3, the sound
        // question.
        Game.boot();
        assertEquals(3, Game.i("state"));
        byte[] meta = (byte[]) Game.get("saveRecord");
        assertEquals(2048, meta.length);
        assertEquals("no record yet: a new one, byte 0 = 1", 1, meta[0]);
        // The record store lives in memory, so a fresh emulator has no GOH store and record
        // returns null.
        assertNull("loading writes nothing", Game.record("GOH"));
        int[] shop = {0, 1, 2, 3, 9, 10, 11, 12, 24, 25, 6, 7, 8, 15, 16};
        for (int n = 0; n < shop.length; n++) {
            assertEquals("shop item " + n, shop[n], ((Number) Game.call("shopItems[" + n + "].getId")).intValue());
        }
        for (int t = 0; t < 4; t++) {
            assertNotNull("text table " + t, Game.get("textTable[" + t + "]"));
        }
        String[] fromPack2 = {"hudSprite", "worldSprite", "particleSprite0", "particleSprite1", "particleSprite2", "portraitActor"};
        for (int n = 0; n < fromPack2.length; n++) {
            assertNotNull(fromPack2[n], Game.get(fromPack2[n]));
        }
        // i() goes through intValue, so this is a plain signed int compare.
        assertEquals(0xC0000000, Game.i("dialogHp[100]"));
        // pixel masks off the alpha, so black reads as 0.
        assertEquals("the question is drawn on black", 0, Game.pixel(160, 20));
    }

    @Test
    public void s04_soundQuestionYesTurnsSoundAndMusicOn() throws Exception {
        Game.boot();
        Game.press(Game.LSK);
        assertEquals("the title", 4, Game.i("state"));
        assertTrue(Game.b("musicEnabled") && Game.b("soundOn"));
        // Either check passes: within the three frames press waits, the track may still be pending
        // or already current.
        assertTrue("music 0 is asked for", Game.i("pendingTrack") == 0 || Game.i("currentTrack") == 0);
    }

    @Test
    public void s05_titlePlaysItsIntroAndGoesOnWithFiveOnly() throws Exception {
        // Below state 4 the sound question is still ahead, so it is answered with the right soft
        // key.
        if (Game.i("state") < 4) {
            Game.boot();
            Game.press(Game.RSK);
        }
        Game.until("the intro to end", () -> Game.b("introDone"), 200);
        assertNotNull("the title sprites", Game.get("titleSprite"));
        Game.press(Game.FIRE);
        Game.press(Game.LSK);
        assertEquals("fire and the soft key do nothing here", 4, Game.i("state"));
        Game.press(Game.FIVE);
        assertEquals("the main menu", 5, Game.i("state"));
        assertEquals(0, Game.i("currentMenu"));
        assertEquals(0, Game.i("menuCursor"));
    }

    @Test
    public void s06_minimizingPausesPlayOnlyAndAKeyResumesIt() throws Exception {
        // Minimizing in the menu must not pause it, which the cursor move below proves.
        Game.menu();
        Game.minimize(true);
        Game.minimize(false);
        int row = Game.i("menuCursor");
        Game.press(Game.DOWN);
        assertTrue("the menu still takes keys", Game.i("menuCursor") != row);
        Game.play();
        Game.minimize(true);
        assertTrue(Game.b("paused"));
        // The first sleep lets a frame already under way finish, hence the one-frame allowance
        // below.
        Thread.sleep(300);
        int f = Game.frame();
        Thread.sleep(500);
        assertTrue("no frames while minimized", Game.frame() <= f + 1);
        Game.minimize(false);
        // Restoring leads to the pause screen, not straight back to play.
        assertEquals("the pause screen", 12, Game.i("state"));
        Game.frames(3);
        Game.press(Game.ZERO);
        assertEquals("back in play", 10, Game.i("state"));
        assertFalse(Game.b("paused"));
    }

    @Test
    public void s07_moreGamesOpensTheSiteAndExits() throws Exception {
        Game.menu();
        Game.cursorTo(6);
        exitBy("http://g.uc.cn");
        assertTrue("asked the device to open the site", Game.urls.contains("http://g.uc.cn"));
        assertNull("the MIDlet exited", Game.get("InfunGOH.instance"));
        assertFalse(Game.alive());
        // The classes stay loaded after the exit, so state can still be read.
        assertEquals("state 13 (exit) is overwritten by 9", 9, Game.i("state"));
    }

    @Test
    public void s08_extraOpensTheHomePageAndExits() throws Exception {
        // The MIDlet exited in s07, so menu starts a fresh emulator.
        Game.menu();
        Game.cursorTo(2);
        exitBy("http://games.example");
        assertTrue("asked the device to open the home page", Game.urls.contains("http://games.example"));
        assertNull("the MIDlet exited", Game.get("InfunGOH.instance"));
    }
}
