import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Vector;
import javax.microedition.rms.RecordStore;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * The test harness: runs the real MIDlet InfunGOH in MicroEmulator's headless device (320x240) and
 * plays it as a phone user would. Keys go in through the emulator's display, time is counted in the
 * frames the game paints, and what the game holds is read from the classes the emulator loaded.
 * The emulator loads them with its MIDlet class loader, as the README's start command does; only
 * through that loader does the game's "".getClass().getResourceAsStream(...) find the jar's packs
 * (under the system class loader Java 9+ looks in java.base). So the game's members are reached by
 * name: get("player.hitPoints"), get("textTable[0][21]"), call("save"), set("Actor.running", ...).
 */
final class Game {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7, FIVE = 'g', ZERO = 'm';
    /** The URLs the game asked the device to open (platformRequest). */
    static final Vector urls = new Vector();
    static Object midlet, canvas;
    /** When the last emulator was started (just before the MIDlet was made). */
    static long started;
    private static ClassLoader loader;
    private static DisplayAccess display;
    private static boolean listening;

    private Game() {
    }

    /** Starts a fresh emulator (fresh classes, statics and memory RMS) unless the game runs. */
    static void start() throws Exception {
        if (alive()) {
            return;
        }
        if (!listening) {
            listening = true;
            Message.addListener(new MessageListener() {
                public void showMessage(int level, String title, String text, Throwable t) {
                    int at = text == null ? -1 : text.indexOf("URL: ");
                    if (at >= 0) {
                        urls.addElement(text.substring(at + 5).trim());
                    }
                }
            });
        }
        started = System.currentTimeMillis();
        Headless.main(new String[] {"--resizableDevice", "320", "240", "--rms", "memory", "InfunGOH"});
        long end = System.currentTimeMillis() + 20000;
        Object m;
        while ((m = MIDletBridge.getCurrentMIDlet()) == null || !m.getClass().getName().equals("InfunGOH") || m == midlet) {
            if (System.currentTimeMillis() > end) {
                fail("MicroEmulator did not start InfunGOH");
            }
            Thread.sleep(10);
        }
        midlet = m;
        loader = m.getClass().getClassLoader();
        display = MIDletBridge.getMIDletAccess((javax.microedition.midlet.MIDlet) m).getDisplayAccess();
        canvas = get("InfunGOH.canvas");
        assertNotNull("the MIDlet made its canvas", canvas);
        // The game thread starts in the MIDlet's constructor, before the canvas is current, and its
        // loop waits for a paint without asking again; when that first repaint is dropped the game
        // hangs on a black screen (reported). Here the device repaints its screen once.
        end = System.currentTimeMillis() + 1500;
        while (frame() == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        if (frame() == 0) {
            display.repaint();
        }
    }

    /** Adds a folder to the MIDlet's jar path, so the game finds the resources put there. */
    static void addResources(java.io.File dir) throws Exception {
        ((org.microemu.app.classloader.MIDletClassLoader) loader).addURL(dir.toURI().toURL());
    }

    /** The game's MIDlet is the emulator's current one and has not exited. */
    static boolean alive() {
        return midlet != null && MIDletBridge.getCurrentMIDlet() == midlet && get("InfunGOH.instance") != null;
    }

    /** Ends the game the way its loop ends (state 13), which exits the MIDlet. */
    static void stop() throws Exception {
        if (alive()) {
            set("state", Integer.valueOf(13));
            long end = System.currentTimeMillis() + 5000;
            while (alive() && System.currentTimeMillis() < end) {
                Thread.sleep(10);
            }
        }
    }

    // ---- reaching the game's members by name ----

    static Class cls(String name) {
        try {
            return Class.forName(name, true, loader);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Class c, String name) {
        for (Class k = c; k != null; k = k.getSuperclass()) {
            try {
                Field f = k.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new AssertionError("no field " + name + " in " + c.getName());
    }

    // Resolves every part but the last: {owner or null for a static, owner class, last part}.
    private static Object[] owner(String path) {
        String[] parts = path.split("\\.");
        Object cur = null;
        Class c = cls("GameCanvas");
        int k = 0;
        if (parts.length > 1 && Character.isUpperCase(parts[0].charAt(0))) {
            c = cls(parts[0]);
            k = 1;
        }
        for (; k < parts.length - 1; k++) {
            cur = value(cur, c, parts[k]);
            if (cur == null) {
                throw new AssertionError(parts[k] + " is null in " + path);
            }
            c = cur.getClass();
        }
        return new Object[] {cur, c, parts[parts.length - 1]};
    }

    // One part: a field name with optional [index] suffixes.
    private static Object value(Object owner, Class c, String part) {
        int b = part.indexOf('[');
        try {
            Object v = field(c, b < 0 ? part : part.substring(0, b)).get(owner);
            while (b >= 0) {
                int e = part.indexOf(']', b);
                v = Array.get(v, Integer.parseInt(part.substring(b + 1, e)));
                b = part.indexOf('[', e);
            }
            return v;
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /** "state", "player.posX", "textTable[0][21]", "Actor.running": a capitalised first part is a class, else GameCanvas. */
    static Object get(String path) {
        Object[] o = owner(path);
        return value(o[0], (Class) o[1], (String) o[2]);
    }

    static int i(String path) {
        Object v = get(path);
        return v instanceof Boolean ? (((Boolean) v).booleanValue() ? 1 : 0) : ((Number) v).intValue();
    }

    static boolean b(String path) {
        return ((Boolean) get(path)).booleanValue();
    }

    static String s(String path) {
        return (String) get(path);
    }

    static void set(String path, Object v) {
        Object[] o = owner(path);
        try {
            field((Class) o[1], (String) o[2]).set(o[0], v);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Calls a method by name and argument count: "save", "player.getGold", "TextRenderer.readRecord".
     * A method handle, not Method.invoke: after a few calls Java 17 would make an accessor class in
     * the MIDlet class loader, which cannot see the JDK's internal superclass.
     */
    static Object call(String path, Object... args) {
        Object[] o = owner(path);
        for (Class k = (Class) o[1]; k != null; k = k.getSuperclass()) {
            Method[] ms = k.getDeclaredMethods();
            for (int i = 0; i < ms.length; i++) {
                if (ms[i].getName().equals(o[2]) && ms[i].getParameterTypes().length == args.length) {
                    ms[i].setAccessible(true);
                    Object[] all = args;
                    if (!Modifier.isStatic(ms[i].getModifiers())) {
                        all = new Object[args.length + 1];
                        all[0] = o[0];
                        System.arraycopy(args, 0, all, 1, args.length);
                    }
                    try {
                        return MethodHandles.lookup().unreflect(ms[i]).invokeWithArguments(all);
                    } catch (Throwable t) {
                        throw new AssertionError(o[2] + " threw " + t, t);
                    }
                }
            }
        }
        throw new AssertionError("no method " + path);
    }

    // ---- time and keys ----

    /** Frames painted so far (the game's own paint counter). */
    static int frame() {
        return i("paintCount");
    }

    interface Cond {
        boolean ok() throws Exception;
    }

    /** Waits until cond holds; fails after maxFrames painted frames, or if frames stop coming. */
    static void until(String what, Cond cond, int maxFrames) throws Exception {
        int last = frame();
        int left = maxFrames;
        long stall = System.currentTimeMillis();
        while (!cond.ok()) {
            int f = frame();
            if (f != last) {
                left -= f - last;
                last = f;
                stall = System.currentTimeMillis();
            }
            if (left < 0 || System.currentTimeMillis() - stall > 5000) {
                fail("not reached within " + maxFrames + " frames: " + what + " (state " + i("state") + ")");
            }
            Thread.sleep(3);
        }
    }

    static void frames(int n) throws Exception {
        final int end = frame() + n;
        until(n + " frames", () -> frame() >= end, n + 1);
    }

    static void down(int key) {
        display.keyPressed(key);
    }

    static void up(int key) {
        display.keyReleased(key);
    }

    /** One press and release; returns once a game frame has read it (the press is latched by the next paint). */
    static void press(int key) throws Exception {
        down(key);
        up(key);
        frames(3);
    }

    static void press(int key, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    /** Minimizes (true) or restores the emulator's window: its listener calls the MIDlet's pauseApp() or startApp(). */
    static void minimize(boolean minimized) throws Exception {
        MIDletAccess access = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet());
        if (minimized) {
            access.pauseApp();
        } else {
            access.startApp();
        }
    }

    // ---- what the game shows and stores ----

    /** The RGB of a pixel of the emulated screen. */
    static int pixel(int x, int y) {
        J2SEMutableImage img = (J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        return ((BufferedImage) img.getImage()).getRGB(x, y) & 0xFFFFFF;
    }

    /** The text of the pop-up the game shows next (MessageBox), waiting up to maxFrames. */
    static String message(int maxFrames) throws Exception {
        until("a pop-up message", () -> ((Vector) get("messageQueue")).size() > 0, maxFrames);
        Object box = ((Vector) get("messageQueue")).elementAt(0);
        return (String) field(box.getClass(), "text").get(box);
    }

    /** Waits until no pop-up is shown. */
    static void noMessage() throws Exception {
        until("the pop-ups to close", () -> ((Vector) get("messageQueue")).isEmpty(), 60);
    }

    /** Record 1 of the record store, or null when the store or record does not exist. */
    static byte[] record(String name) throws Exception {
        String[] names = RecordStore.listRecordStores();
        if (names == null || !java.util.Arrays.asList(names).contains(name)) {
            return null;
        }
        RecordStore rs = RecordStore.openRecordStore(name, false);
        try {
            return rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
        } finally {
            rs.closeRecordStore();
        }
    }

    static int le32(byte[] b, int at) {
        return b[at] & 0xFF | (b[at + 1] & 0xFF) << 8 | (b[at + 2] & 0xFF) << 16 | b[at + 3] << 24;
    }

    /** The item ids of the 42 bag cells, -1 for an empty one. */
    static int[] bag() {
        Object[] cells = (Object[]) get("bagItems");
        int[] ids = new int[cells.length];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = cells[i] == null ? -1 : ((Number) call("bagItems[" + i + "].getId")).intValue();
        }
        return ids;
    }

    // ---- getting to a screen through the game's own flows ----

    /** Boots (splash, loading) up to the sound question. */
    static void boot() throws Exception {
        start();
        until("the sound question (state 3)", () -> i("state") >= 3, 2000);
    }

    /** Moves the menu cursor to row index (the menu wraps; the chapter list does not). */
    static void cursorTo(int index) throws Exception {
        for (int n = 0; i("menuCursor") != index; n++) {
            if (n > 12) {
                fail("menu cursor stuck at " + i("menuCursor"));
            }
            press(i("menuCursor") < index ? DOWN : UP);
        }
    }

    /** Brings the game from wherever it is to the ready main menu (state 5, screen 0), as a player would. */
    static void menu() throws Exception {
        start();
        for (int n = 0; n < 60; n++) {
            int st = i("state");
            if (st == 5 && i("currentMenu") == 0 && !b("confirmOpen")) {
                until("the main menu cursor (mainMenuReady)", () -> b("mainMenuReady"), 120);
                return;
            }
            switch (st) {
                case 0: case 1: case 2:
                    boot();
                    break;
                case 3:
                    press(RSK);
                    break;
                case 4:
                    until("the title intro to end", () -> b("introDone"), 200);
                    press(FIVE);
                    break;
                case 10:
                    press(LSK);
                    break;
                case 11:
                    toPlay();
                    break;
                case 12:
                    press(ZERO);
                    break;
                case 17:
                    if (b("confirmOpen")) {
                        press(LSK);
                    } else {
                        cursorTo(3);
                        press(FIRE);
                    }
                    break;
                case 18:
                    if (b("choosingChapter")) {
                        while (i("chapterCursor") != 0) {
                            press(LEFT);
                        }
                    } else {
                        press(UP, i("worldRow") + 1);
                    }
                    press(FIRE);
                    break;
                case 20:
                    press(i("dialogMode") == 0 || i("dialogMode") == 4 || i("dialogMode") == 5 ? FIRE : RSK);
                    break;
                case 9: case 13:
                    start();
                    break;
                default:
                    press(RSK);
            }
        }
        fail("could not get to the main menu (state " + i("state") + ")");
    }

    /** From the chapter intro (state 11): waits for the loading and the prompt, presses 5, and plays. */
    static void toPlay() throws Exception {
        until("the chapter to load", () -> i("state") == 11 && i("frameCounter") > 86, 200);
        press(FIVE);
        // The first two frames of play drop the keys (keyDropFrames).
        until("play (state 10) to take keys", () -> i("state") == 10 && i("keyDropFrames") == 0, 12);
    }

    /** Starts a new game from the main menu and plays chapter 1 from its start. */
    static void newGame() throws Exception {
        menu();
        cursorTo(0);
        press(FIRE);
        press(LSK);
        toPlay();
    }

    /** Continues the saved game from the main menu with the given chapter (0 = chapter 1). */
    static void continueGame(int chapter) throws Exception {
        menu();
        cursorTo(1);
        press(FIRE);
        cursorTo(chapter);
        press(FIRE);
        toPlay();
    }

    /** Plays chapter 1 from its start: "continue" once a game was started, else a new game. */
    static void chapterStart() throws Exception {
        byte[] rec = record("GOH");
        if (rec != null && rec[0] == 2) {
            continueGame(0);
        } else {
            newGame();
        }
    }

    /** Makes sure the game is in play (state 10). */
    static void play() throws Exception {
        if (i("state") != 10) {
            chapterStart();
        }
    }

    /** Holds key (the hero walks) until done holds; a dialog on the way is skipped with the right soft key. */
    static void walk(final int key, String what, final Cond done) throws Exception {
        until("play to take keys", () -> i("state") != 10 || i("keyDropFrames") == 0, 5);
        down(key);
        try {
            until(what, () -> {
                if (i("state") == 20) {
                    up(key);
                    press(RSK);
                    down(key);
                }
                return done.ok();
            }, 400);
        } finally {
            up(key);
        }
    }

    /** Walks the hero until his x passes x (either way). */
    static void walkTo(final int x) throws Exception {
        final boolean right = i("player.posX") < x;
        walk(right ? RIGHT : LEFT, "the hero to walk to x " + x, () -> right ? i("player.posX") >= x : i("player.posX") <= x);
    }

    /** The path ("actorPool[n]") of the first pooled actor of the given type (1 enemy, 2 trigger), or null. */
    static String actor(int type) {
        for (int n = 0; n < i("actorCount"); n++) {
            if (get("actorPool[" + n + "]") != null && i("actorPool[" + n + "].type") == type) {
                return "actorPool[" + n + "]";
            }
        }
        return null;
    }
}
