import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class GameCanvas extends Canvas implements Runnable {
    public static Sprite mainSprites;

    public static Sprite hudSprite;

    private static Sprite auraSprite;

    public static Sprite iconSprite;

    public static Sprite cursorSprite;

    private static Sprite[] equipSprites = new Sprite[2];

    public static Sprite[] sprites;

    public static Graphics graphics;

    public static int frameCounter, animStep, frameTick;

    private static int scrollDeltaY;

    public static int offsetX, frameCount, minX, maxX, minY;

    public static int tickCounter;

    public static int[] counters2 = new int[4];

    public static int cameraFlag = 2;

    public static Actor currentActor, activePlayer;

    private static int currentBlock = -1;

    private static int blockState;

    private static int clearedLevels;

    public static boolean inputLocked, busy2;

    public static byte currentAction;

    public static boolean busy;

    public static Actor[] actors = null;

    public static int[] frameData;

    private static int[] counters = new int[4];

    private static String[] stringTable;

    private static int menuCursor;

    private static int[][] menuItems;

    public static int[] itemCounts;

    public static int animTimer, coinCount;

    public static int flagC, currentLevel;

    public static byte[] idMap;

    public static Actor player;

    public static Actor lastActor;

    public static int sortedCount, actorCount;

    private static Actor[] sortedActors;

    public static byte[] actorRecords;

    private static byte[] levelData;

    private static Sprite backgroundSprite;

    private static String[] levelNames;

    private static int mapWidth, mapHeight2, mapPixelWidth, mapHeight;

    private static byte[][] layerA, layerB;

    private static byte[] tileData;

    private static String[][] textTable;

    private static String resourceName;

    private static InputStream resourceStream;

    private static int streamPos;

    private static short indexBase;

    private static int[] offsets;

    private static short blockTotal;

    private static short[] blockStarts;

    private static int currentBlockIdx;

    private static byte[] skipBuffer;

    private static boolean isReady, loadedFlag;

    private static byte[][][] scriptTable;

    private static short[] scriptIds, scriptStates;

    private static int[][] mapIndex;

    private static int pendingTarget;

    public static byte[] metaBytes;

    private static boolean hudVisible;

    private static int playerCount;

    private static byte[] playerBytes;

    public static Hero[] activeHeroes;

    public static int activeIndex;

    private static byte[] headerBytes;

    private static boolean[] actionFlags;

    private static int selectedCell;
    /**
     * playerBytes holds, per hero, a 4-byte id, a 4-byte level and then its slots in pairs of
     * 4-byte ints, all little-endian. loadPlayers reads them back in this order, so both must
     * change together.
     */
    public static void save() {
        int n = 0;
        for (int i = 0; i < activeHeroes.length; i++) {
            Hero hero = activeHeroes[i];
            // An empty seat is written as a placeholder with id -1 so every record keeps the same
            // size; loadPlayers does not activate heroes with a negative id.
            if (hero == null) {
                hero = new Hero();
                hero.setId(-1);
                hero.setLevel(0);
                hero.init();
            }
            writeInt(playerBytes, n, hero.getId());
            n += 4;
            writeInt(playerBytes, n, hero.getLevel());
            n += 4;
            // Pairs stop at slots.length - 1, so with an odd length the last slot is not saved,
            // matching the slots.length >> 1 pairs loadPlayers reads.
            for (int i2 = 0; i2 < hero.slots.length - 1; i2 += 2) {
                writeInt(playerBytes, n, hero.slots[i2]);
                n += 4;
                writeInt(playerBytes, n, hero.slots[i2 + 1]);
                n += 4;
            }
        }
        // Without a player the header keeps its previous bytes and is still copied into metaBytes
        // below.
        if (player != null) {
            short s = (short) player.kind;
            writeShort(headerBytes, 0, s);
            writeShort(headerBytes, 2, (short) player.x);
            writeShort(headerBytes, 4, (short) player.y);
            writeShort(headerBytes, 6, (short) player.facing);
            writeShort(headerBytes, 8, (short) (player.flipped ? 1 : 0));
            // Shorts keep only the low 16 bits of each value.
            writeShort(headerBytes, 10, (short) counters[0]);
            // Stored in thousands, truncated: 125400 is written as 125.
            s = (short) (counters[2] / 1000);
            writeShort(headerBytes, 12, s);
            // From offset 14 each value takes 4 bytes, up to the four equipment ids at 110 to 125.
            // The hero records follow at 126, so headerBytes must hold at least 126 +
            // playerBytes.length bytes.
            int n2 = 14;
            writeInt(headerBytes, n2, player.getHp());
            n2 = 18;
            writeInt(headerBytes, n2, player.getMaxHp());
            n2 = 22;
            writeInt(headerBytes, n2, player.getMp());
            n2 = 26;
            writeInt(headerBytes, n2, player.getMaxMp());
            n2 = 30;
            writeInt(headerBytes, n2, player.getAttack());
            n2 = 34;
            writeInt(headerBytes, n2, player.getDefense());
            n2 = 38;
            writeInt(headerBytes, n2, player.getMagic());
            n2 = 42;
            writeInt(headerBytes, n2, player.getMagicDefense());
            n2 = 46;
            writeInt(headerBytes, n2, player.getSpeed());
            n2 = 50;
            writeInt(headerBytes, n2, player.getLuck());
            n2 = 54;
            writeInt(headerBytes, n2, player.getLevel());
            n2 = 58;
            writeInt(headerBytes, n2, player.getExperience());
            n2 = 62;
            writeInt(headerBytes, n2, player.getNextExperience());
            n2 = 66;
            writeInt(headerBytes, n2, player.getGold());
            n2 = 70;
            writeInt(headerBytes, n2, player.getStrength());
            n2 = 74;
            writeInt(headerBytes, n2, player.getAgility());
            n2 = 78;
            writeInt(headerBytes, n2, player.getVitality());
            n2 = 82;
            writeInt(headerBytes, n2, player.getIntelligence());
            n2 = 86;
            writeInt(headerBytes, n2, player.getCritical());
            n2 = 90;
            writeInt(headerBytes, n2, player.getEvasion());
            n2 = 94;
            writeInt(headerBytes, n2, player.getAccuracy());
            n2 = 98;
            writeInt(headerBytes, n2, player.getFireResist());
            n2 = 102;
            writeInt(headerBytes, n2, player.getIceResist());
            n2 = 106;
            writeInt(headerBytes, n2, player.getThunderResist());
            n2 = 110;
            writeInt(headerBytes, n2, player.equipment[0]);
            n2 = 114;
            writeInt(headerBytes, n2, player.equipment[1]);
            n2 = 118;
            writeInt(headerBytes, n2, player.equipment[2]);
            n2 = 122;
            writeInt(headerBytes, n2, player.equipment[3]);
            writeBytes(headerBytes, 126, playerBytes);
        }
        // The level menu reads this count back through metaBytes[1]. The header goes in from
        // offset 23.
        writeByte(metaBytes, 1, clearedLevels);
        writeByte(metaBytes, 2, currentLevel);

        writeBytes(metaBytes, 23, headerBytes);
        Storage.write("GOH", metaBytes);
    }

    private static void loadPlayers() {
        int n = 0;
        activeHeroes = null;
        activeHeroes = new Hero[playerCount];
        for (int i = 0; i < activeHeroes.length; i++) {
            // Reads the records save() wrote; playerBytes must hold playerCount of them.
            int id = readInt2(playerBytes, n);
            n += 4;
            int level = readInt2(playerBytes, n);
            n += 4;
            // A hero found by the same id is reused, otherwise a new one is made.
            activeHeroes[i] = findSlotById(id);
            if (activeHeroes[i] == null) {
                activeHeroes[i] = new Hero();
            }
            activeHeroes[i].setId(id);
            activeHeroes[i].setLevel(level);
            activeHeroes[i].init();
            // Slots are applied after init(), in the pair order save() wrote them.
            for (int i2 = 0; i2 < activeHeroes[i].slots.length >> 1; i2++) {
                int[] array;
                (array = new int[2])[0] = readInt2(playerBytes, n);
                n += 4;
                array[1] = readInt2(playerBytes, n);
                n += 4;
                activeHeroes[i].setSlot(i2, array);
            }
        }
        // Both the first hero and the one at activeIndex are activated, so activeIndex must be
        // below playerCount. Placeholders with a negative id stay inactive.
        if (activeHeroes[0] != null && activeHeroes[0].getId() >= 0) {
            activeHeroes[0].setActive(true);
        }
        if (activeHeroes[activeIndex] != null && activeHeroes[activeIndex].getId() >= 0) {
            activeHeroes[activeIndex].setActive(true);
        }
    }

    private static void reset() {
        Actor.resetAll();
        clearActors();
        levelData = null;
        Actor.releaseAll();
        scriptTable = null;
        scriptIds = null;
        scriptStates = null;
        mapIndex = null;
        loadedFlag = false;
        clearLayers();
        currentAction = 0;
        blockState = 0;
        Actor.focus = null;
        activePlayer = null;
        frameCount = 0;
        offsetX = 0;
        flagC = 0;
        pendingTarget = -1;
        minX = 0;
        maxX = 0;
        minY = 0;
        tickCounter = 0;
        Actor.effectActive = false;
        Actor.effectX = 0;
        Actor.effectY = 0;
        Actor.effectWidth = 0;
        Actor.effectHeight = 0;
        if (backgroundSprite != null) {
            backgroundSprite = null;
        }
        equipSprites[0] = (equipSprites[1] = null);
        // Assumes sprites has at least 27 slots.
        for (int i = 0; i < 27; i++) {
            if (sprites[i] != null) {
                sprites[i] = null;
            }
        }
        frameTick = 0;
        scrollDeltaY = 0;
        for (int i2 = 0; i2 < sortedCount; i2++) {
            if (sortedActors[i2] != null) {
                sortedActors[i2].sprite = null;
                sortedActors[i2] = null;
            }
        }
        // Tables 0 to 3 stay loaded; the menus read tables 0 and 2.
        for (int i = 4; i < 16; i++) {
            textTable[i] = null;
        }
        if (currentActor != null) {
            currentActor.sprite = null;
        }
        currentActor = null;
        lastActor = null;
        stringTable = null;
        if (actors != null) {
            for (int k = 0; k < actors.length; k++) {
                actors[k] = null;
            }
            actors = null;
        }
    }

    private static void clearCounters() {
        animTimer = 0;
        coinCount = 0;
    }
    // Reads an entry followed by the map size stored in the next entry.
    private static byte[] readBlock(final int idx) {
        final byte[] chunk = readChunk(idx);
        seekBlock(idx + 1);
        // Each call overwrites the size, so after loadLevel it holds the one read with the last
        // layer.
        mapWidth = readUnsignedShort();
        mapHeight2 = readUnsignedShort();
        return chunk;
    }

    private static void loadLevel(final int idx) {
        openResource(levelNames[idx]);
        // Entries 2, 5 and 8 are the size records read by readBlock.
        tileData = readBlock(1);
        layerA[0] = readBlock(4);
        layerB[0] = readChunk(6);
        layerA[1] = readBlock(7);
        layerB[1] = readChunk(9);
        // Tiles are 24 pixels: a 40-tile-wide map is 960 pixels.
        mapPixelWidth = mapWidth * 24;
        mapHeight = mapHeight2 * 24;
        closeResource();
        // Tile -1 becomes 0, which isPassable treats as open.
        for (int i = 0; i < tileData.length; i++) {
            if (tileData[i] == -1) {
                tileData[i] = 0;
            }
        }
        currentBlock = -1;
    }

    private static void clearLayers() {
        layerA[0] = null;
        layerA[1] = null;
        layerB[0] = null;
        layerB[1] = null;
        tileData = null;
    }

    public static boolean isPassable(final int n, final int n2) {
        final int tileAt;
        // Pixel coordinates are divided by 24; tile 0 and tiles 12 to 33 are walkable. Integer
        // division rounds toward zero, so x from -23 to -1 still lands in column 0.
        if ((tileAt = tileAt(n / 24, n2 / 24)) == 0 || (tileAt >= 12 && tileAt < 34)) {
            return true;
        }
        return false;
    }

    // Tiles outside the map count as tile 20.
    public static int tileAt(final int n, final int n2) {
        // 20 is outside the walkable range, so the map edge blocks movement. tileData bytes are
        // signed, so values above 127 come back negative.
        if (n < 0 || n >= mapWidth || n2 >= mapHeight2) {
            return 20;
        }
        if (n2 < 0) {
            return 20;
        }
        // Row-major, mapWidth tiles per row.
        return tileData[n + n2 * mapWidth];
    }
    static Sprite loadSprite(final int n) {
        final Sprite sprite = new Sprite();
        sprite.load(readChunk(n), 0);
        return sprite;
    }

    public static Sprite getSprite(int n) {
        return sprites[n];
    }

    // An entry holds a count, a table of lengths and then the UTF-8 text of each string.
    private static void loadStrings(final int n) {
        openResource("/17");
        final byte[] chunk = readChunk(n);
        closeResource();
        if (chunk != null) {
            try {
                InputStream is = new ByteArrayInputStream(chunk);
                DataInputStream in = new DataInputStream(is);
                DataInputStream in2 = null;
                // The count is a 4-byte little-endian int and each length a 2-byte little-endian
                // value.
                final int n3 = in.read() & 0xFF | (in.read() & 0xFF) << 8
                        | ((in.read() & 0xFF) << 16 | (in.read() & 0xFF) << 24);
                final short[] array2 = new short[n3];
                for (int i = 0; i < n3; ++i) {
                    array2[i] = (short) (in.read() & 0xFF | (in.read() & 0xFF) << 8);
                }
                textTable[n] = new String[n3];
                for (int j = 0; j < n3; ++j) {
                    final short n4;
                    // A length above 32767 turns negative as a short and fails here; the exception
                    // is caught and printed, leaving textTable[n] partly filled.
                    final byte[] array3 = new byte[n4 = array2[j]];
                    final byte[] array4 = new byte[n4 + 2];
                    in.read(array3, 0, n4);
                    // readUTF expects a 2-byte big-endian length before the bytes, so one is built
                    // in front of each string; the text is decoded as Java's modified UTF-8.
                    array4[0] = (byte) (array3.length >> 8);
                    array4[1] = (byte) array3.length;
                    System.arraycopy(array3, 0, array4, 2, array3.length);
                    is = new ByteArrayInputStream(array4);
                    in2 = new DataInputStream(is);
                    textTable[n][j] = in2.readUTF();
                }
                in.close();
                is.close();
                in2.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    static String getString(final int n, final int n2) {
        return textTable[n][n2];
    }

    private static int writeByte(final byte[] array, int n, final int n2) {
        array[n++] = (byte) n2;
        return n;
    }

    /**
     * Little-endian, low byte first; returns the offset just past the written bytes.
     */
    private static int writeShort(final byte[] array, int n, final short n2) {
        array[n++] = (byte) n2;
        array[n++] = (byte) (n2 >>> 8);
        return n;
    }

    /**
     * writeInt(a, 0, 0x01020304) stores 04 03 02 01 and returns 4.
     */
    private static int writeInt(final byte[] array, int n, final int n2) {
        array[n++] = (byte) n2;
        array[n++] = (byte) (n2 >>> 8);
        array[n++] = (byte) (n2 >>> 16);
        array[n++] = (byte) (n2 >>> 24);
        return n;
    }

    private static int writeBytes(final byte[] array, int n, final byte[] array2) {
        System.arraycopy(array2, 0, array, n, array2.length);
        return n + array2.length;
    }

    static byte readByte(final byte[] array, final int n) {
        return array[n];
    }

    private static short readShort(final byte[] array, int n) {
        return (short) (array[n++] & 0xFF | (array[n] & 0xFF) << 8);
    }

    /**
     * Each byte is masked with 0xFF so sign extension does not spill into the higher bytes.
     */
    private static int readInt2(final byte[] array, int n) {
        return (array[n++] & 0xFF | ((array[n++] & 0xFF) << 8) | ((array[n++] & 0xFF) << 16) | ((array[n] & 0xFF) << 24));
    }

    private static int readBytes(final byte[] array, int n, final byte[] array2) {
        System.arraycopy(array, n, array2, 0, array2.length);
        return n + array2.length;
    }

    static void openResource(final String obj) {
        // The same name is not reopened, so stream position and block state carry over between
        // calls.
        if (resourceName != null && obj.compareTo(resourceName) == 0) {
            return;
        }
        if (resourceStream != null) {
            closeResource();
        }
        resourceName = obj;
        resourceStream = openCompressedResource(resourceName);
        indexBase = (short) readUnsignedShort();
        blockStarts = new short[blockTotal = (short) readUnsignedShort()];
        for (int i = 0; i < blockTotal; ++i) {
            blockStarts[i] = (short) readUnsignedShort();
        }
        currentBlockIdx = 0;
        loadBlockOffsets();
    }

    private static void loadBlockOffsets() {
        // Entry count of the current block; the last block runs up to indexBase. With blockStarts
        // {0, 50} and indexBase 80, block 0 holds 50 entries and block 1 holds 30. n + 1 offsets
        // are read so the last entry also has an end.
        final int n;
        if (currentBlockIdx == blockTotal - 1) {
            n = (indexBase - blockStarts[currentBlockIdx]);
        } else {
            n = (blockStarts[currentBlockIdx + 1] - blockStarts[currentBlockIdx]);
        }
        offsets = new int[n + 1];
        for (int i = 0; i < n + 1; ++i) {
            offsets[i] = readIntValue();
        }
    }

    /**
     * Keeps resourceName, blockStarts and offsets. A later openResource with the same name returns
     * at once with no stream, and seekBlock then reopens the current block's file from byte 0
     * through its resourceStream == null branch.
     */
    static void closeResource() {
        try {
            if (resourceStream != null) {
                resourceStream.close();
                resourceStream = null;
            }
            streamPos = 0;
            System.gc();
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Moves the stream to the start of entry n, switching to the file of its block if needed,
    // and returns the entry's length.
    static int seekBlock(final int n) {
        // Picks the last block whose first entry is at or below n; blockStarts must be ascending
        // for this to hold.
        int n2;
        for (n2 = blockTotal - 1; n2 >= 0 && blockStarts[n2] > n; --n2) {
        }
        if (currentBlockIdx != n2) {
            currentBlockIdx = n2;
            closeResource();
            if (currentBlockIdx == 0) {
                // Block 0 is the named file itself and starts with the header, so its 2 + 2 + 2 *
                // blockTotal header bytes are read off before loadBlockOffsets reads the offset
                // table. The other blocks live in files named with "." and the block number, and
                // begin directly with their table.
                resourceStream = openCompressedResource(resourceName);
                readUnsignedShort();
                readUnsignedShort();
                for (int i = 0; i < blockTotal; ++i) {
                    readUnsignedShort();
                }
            } else {
                resourceStream = openCompressedResource(resourceName + "." + currentBlockIdx);
            }
            loadBlockOffsets();
        } else if (resourceStream == null) {
            if (currentBlockIdx == 0) {
                resourceStream = openCompressedResource(resourceName);
            } else {
                resourceStream = openCompressedResource(resourceName + "." + currentBlockIdx);
            }
        }
        // Offsets are byte positions counted from the start of the block's file, header and table
        // included, which is why streamPos goes back to 0 whenever a file is reopened.
        final int n3 = n - blockStarts[currentBlockIdx];
        final int n4 = offsets[n3];
        // Each entry starts with one byte that is read and dropped below, so the payload is one
        // shorter than the gap: offsets 120 and 130 give a 9-byte entry. Equal offsets give -1,
        // which readChunk turns into null.
        final int len = offsets[n3 + 1] - offsets[n3] - 1;
        final int n5 = n4;
        if (streamPos != n5) {
            int n6 = 0;
            // A stream cannot go back, so a target behind the current position means reopening the
            // file and skipping from 0.
            if (streamPos > n5) {
                closeResource();
                if (currentBlockIdx != 0) {
                    resourceStream = openCompressedResource(resourceName + "." + currentBlockIdx);
                } else {
                    resourceStream = openCompressedResource(resourceName);
                }
                n6 = n5;
            } else {
                n6 = n5 - streamPos;
            }
            skipBytes(n6);
        }
        readRawByte();
        return len;
    }

    private static byte[] readChunk(final int n) {
        final int seekBlock;
        // A negative length marks an empty entry; callers get null, not an empty array.
        if ((seekBlock = seekBlock(n)) < 0) {
            return null;
        }
        final byte[] fully = new byte[seekBlock];
        readFully(fully, 0, fully.length);
        return fully;
    }

    /**
     * Skips by reading into a reused 256-byte buffer, so streamPos, which readFully advances,
     * stays in step with the stream.
     */
    private static void skipBytes(int n) {
        if (n == 0) {
            return;
        }
        if (skipBuffer == null) {
            skipBuffer = new byte[256];
        }
        while (n > 256) {
            readFully(skipBuffer, 0, 256);
            n -= 256;
        }
        if (n > 0) {
            readFully(skipBuffer, 0, n);
        }
    }

    /**
     * streamPos counts only bytes really read. At end of stream -1 comes back, which
     * readUnsignedShort masks into 0xFFFF and readIntValue into -1.
     */
    private static int readRawByte() {
        try {
            final int read;
            if ((read = resourceStream.read()) >= 0) {
                ++streamPos;
            }
            return read;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private static int readUnsignedShort() {
        return (readRawByte() & 0xFF | ((readRawByte() & 0xFF) << 8));
    }

    static int readIntValue() {
        return (readRawByte() & 0xFF | ((readRawByte() & 0xFF) << 8) | ((readRawByte() & 0xFF) << 16) | ((readRawByte() & 0xFF) << 24));
    }

    // Reads len bytes into b, always starting at index 0.
    private static int readFully(final byte[] b, final int off, final int len) {
        try {
            int n = 0;
            int i = len;
            while (i > 0) {
                final int read = resourceStream.read(b, n, i);
                i -= read;
                n += read;
            }
            streamPos += len;
            return len;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private static String lookupText(final int n, final int n2) {
        final int n3 = menuItems[n][n2];
        return textTable[0][n3];
    }

    /**
     * n selects the menu in menuItems; rows are 21 pixels apart.
     */
    private static void drawMenu(int n, int extra) {
        if (itemCounts[n] != -1 && n != 0) {
            if (n == 4 || n == 5) {
                auraSprite.draw(graphics, 17, 0, 160, 38, 0, 0, 0);
            } else if (n == 6) {
                auraSprite.draw(graphics, 18, 0, 160, 38, 0, 0, 0);
            } else {
                final Graphics g = graphics;
                final int n2 = itemCounts[n];
                Draw.drawColoredString(g, textTable[0][n2], 160, 13, 16711680, 17);
            }
        }
        // Centres the list on y 120 with a 15-pixel shift: four items give 120 - 42 + 15 = 93. The
        // level menu counts clearedLevels + 1 rows, but stays at 10 once ten levels are cleared.
        int top = 120 - ((n == 2) ? ((clearedLevels >= 10) ? clearedLevels : (clearedLevels + 1)) : menuItems[n].length) * 21 / 2 + 15;
        if (n == 2) {
            top += 10;
        }
        if (n == 0) {
            if (hudSprite.playAnimation(graphics, 5, false, 0, 0, 0)) {
                // The cursor appears only after the aura animation of an earlier frame finished
                // and set isReady.
                if (isReady) {
                    drawCursorAt(top, menuCursor);
                }
                isReady = auraSprite.playAnimation(graphics, 7, false, 160, top + 10, 0);
            }
        } else if (n == 2) {
            // up to three levels are listed above and below the selected one
            int rowsAbove = menuCursor < 3 ? menuCursor : 3;
            // Level indexes stop at 9.
            int lastLevel = clearedLevels >= 10 ? 9 : clearedLevels;
            int rowsBelow = lastLevel - menuCursor < 3 ? lastLevel - menuCursor : 3;
            drawHighlightBar(149);
            final String s3 = lookupText(n, 0) + " " + (menuCursor + 1);
            Draw.drawString(graphics, s3, 160, 149, 3);
            Draw.fillGradient(graphics, 60, 158, 100, 34, 0, -1442840576, 0);
            Draw.fillGradient(graphics, 160, 158, 100, 34, -1442840576, 0, 0);
            final int n12 = idMap[menuCursor];
            Draw.drawString(graphics, textTable[2][n12], 160, 167, 3);
            final byte b = metaBytes[1];
            // Uses text 134 for levels at or past the saved cleared count, unless all ten are
            // cleared, and 133 otherwise.
            final int cleared = (menuCursor >= b && b != 10) ? 1 : 0;
            Draw.drawString(graphics, textTable[0][133 + cleared], 80, 182, 3);
            Draw.fillGradient(graphics, 160, 192, 100, 1, -1427721419, 15119157, 0);
            Draw.fillGradient(graphics, 60, 192, 100, 1, 15119157, -1427721419, 0);
            int level = menuCursor - 1;
            while (rowsAbove > 0) {
                final String s9 = lookupText(n, 0) + " " + (level + 1);
                // The row just above the selection sits at y 107, leaving room for the up arrow at
                // 128. Rows below start at 227, under the down arrow at 206.
                Draw.drawString(graphics, s9, 160, 149 - 21 * (menuCursor - level + 1), 3);
                --rowsAbove;
                --level;
            }
            level = menuCursor + 1;
            while (rowsBelow > 0) {
                final String s13 = lookupText(n, 0) + " " + (level + 1);
                Draw.drawString(graphics, s13, 160, 206 + 21 * (level - menuCursor), 3);
                --rowsBelow;
                ++level;
            }
            if (menuCursor > 0) {
                hudSprite.draw(graphics, 10, frameCounter % hudSprite.frameCount(10), 160, 128, 0, 0, 0);
            }
            if (menuCursor < clearedLevels - 1) {
                hudSprite.draw(graphics, 11, frameCounter % hudSprite.frameCount(11), 160, 206, 0, 0, 0);
            }
        } else {
            int panelTop = top - 18 - 45;
            if (n == 9 || n == 10 || n == 11 || n == 12 || n == 13) {
                if (n == 11 || n == 12) {
                    // Menus 11 and 12 place their rows 16 pixels below the panel top instead of at
                    // the centred top.
                    top = panelTop + 16;
                    Draw.drawPanel(graphics, 0, panelTop, 320, menuItems[n].length * 23);
                } else if (n == 13) {
                    Draw.drawPanel(graphics, 0, top - 18, 320, menuItems[n].length * 24);
                } else {
                    Draw.drawPanel(graphics, 0, top - 18, 320, menuItems[n].length * 28);
                }
            }
            int i5 = 0;
            for (int j = 0; j < menuItems[n].length; ++j) {
                if (menuCursor == j) {
                    drawCursorAt(top, j);
                }
                final String lookupText = lookupText(n, j);
                // Item text 24 is a toggle that shows text 22 or 23 depending on hudVisible.
                if (menuItems[n][j] == 24) {
                    final String s17 = hudVisible ? textTable[0][22] : textTable[0][23];
                    Draw.drawString(graphics, lookupText + ": " + s17, 160, i5 * 21 + top, 3);
                } else if (n == 11) {
                    final Hero hero;
                    if ((hero = activeHeroes[selectedCell]) != null && hero.getId() >= 0) {
                        final int rowTop = panelTop + 16;
                        // Menu 11 covers hero.unlocked 0 to 2 and menu 12 covers 3 to 5; rows from
                        // the fourth on always get the second colour. With no hero in the cell the
                        // row is not drawn, but i5 still advances.
                        if (!hero.unlocked[j] && j < 3) {
                            Draw.drawColoredString(graphics, lookupText, 160, i5 * 21 + rowTop, 8421504, 3);
                        } else {
                            Draw.drawColoredString(graphics, lookupText, 160, i5 * 21 + rowTop, 16753920, 3);
                        }
                    }
                } else if (n == 12) {
                    final Hero hero;
                    if ((hero = activeHeroes[selectedCell]) != null && hero.getId() >= 0) {
                        if (j < 3 && !hero.unlocked[j + 3]) {
                            Draw.drawColoredString(graphics, lookupText, 160, i5 * 21 + top, 8421504, 3);
                        } else {
                            Draw.drawColoredString(graphics, lookupText, 160, i5 * 21 + top, 16753920, 3);
                        }
                    }
                } else if (n == 13) {
                    final Hero hero;
                    if ((hero = activeHeroes[selectedCell]) != null && hero.getId() >= 0) {
                        if (!actionFlags[j]) {
                            Draw.drawColoredString(graphics, lookupText, 160, i5 * 21 + top, 8421504, 3);
                        } else {
                            Draw.drawColoredString(graphics, lookupText, 160, i5 * 21 + top, 16753920, 3);
                        }
                    }
                } else if (n == 10) {
                    // Read with no null check, so activeHeroes[selectedCell] must be set before
                    // this menu is shown.
                    final Hero hero = activeHeroes[selectedCell];
                    if (j == 0 && hero.isLocked()) {
                        Draw.drawColoredString(graphics, lookupText, 160, i5 * 21 + top, 8421504, 3);
                    } else {
                        Draw.drawColoredString(graphics, lookupText, 160, i5 * 21 + top, 16753920, 3);
                    }
                } else {
                    Draw.drawColoredString(graphics, lookupText, 160, i5 * 21 + top, 16753920, 3);
                }
                ++i5;
            }
            // Texts 110 to 112 describe menu 11 and 113 to 115 menu 12, matching the unlocked
            // flags.
            if ((n == 11 || n == 12) && menuCursor < 3) {
                String str;
                if (n == 11) {
                    str = textTable[0][110 + menuCursor];
                } else {
                    str = textTable[0][110 + menuCursor + 3];
                }
                final int lines = Draw.lineCount(str);
                Draw.drawPanel(graphics, 0, 150, 320, lines * 28);
                Draw.drawWrappedText(graphics, str, 160, 170, 255, 3);
            }
        }
        String s33 = "";
        if (n == 2) {
            s33 = textTable[0][18];
        } else if (n == 4 || n == 5) {
            // In menus 4 and 5 the first two rows show their own message and return, skipping the
            // footer below.
            if (menuCursor < 2) {
                showMessage(textTable[0][18], textTable[0][19]);
                return;
            }
            s33 = textTable[0][18];
        } else if (n == 1 || n == 7 || n == 6 || n == 4 || n == 5 || n == 9 || n == 10 || n == 11 || n == 12
                || n == 13) {
            s33 = textTable[0][18];
        }
        showMessage(s33, textTable[0][135]);
    }
}
