import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

final class GameCanvas extends Canvas implements Runnable {
    private int mode2;

    private static SpriteSet bgSprite;
    private static SpriteSet cursorSpriteA;
    public static SpriteSet spriteCollection;
    public static SpriteSet[] sprites;
    public static Graphics graphics;

    public static int frameCounter;
    public static int animStep;
    public static int frameTick;
    private static int scrollDeltaY;
    public static int offsetX;
    public static Actor currentActor;
    public static Actor[] actors = null;

    public static int[] frameData;
    public static int[] enemyData;
    public static int[] angles;
    public static int screenState = 0;

    public static int[] itemCounts;
    public static boolean debugMode;

    public static int countJ;

    private static String[][] textTable;
    private static int[][] posX;
    private static int[][] posY;
    /**
     * Per layer, five blocks of n entries (n = 12 for bgSprite, 25 otherwise): type 0..7, current
     * frame, frame count, tick counter, ticks per frame. Values are bytes, so anything above 127
     * wraps negative.
     */
    private static byte[][] spriteData;
    private static byte[][] soundData;
    private static Player[] player;
    private static boolean hudVisible;
    private static int currentTrack;
    private static int pendingTrack;
    private static boolean trackChanged;
    private static boolean trackPending;
    private static int dialogMode;
    private static int dialogIndex;
    private static int dialogMax;
    private static String[] dialogText;
    private static int[] dialogKinds;
    private static int dialogTick;
    private static int dialogProgress;
    private static byte[] rangeInput;
    private static int rangeInputLength;
    private static long rangeRange;
    private static long rangeCode;
    private static byte[] lzmaOutput;
    private static int rangeInputPos;
    private static short[] probs;
    private static boolean fadeActive;
    private static int fadeRemaining;
    private static int fadeColor;
    private static int fadeMode;
    private static Item[] heroList;
    private static int playerCount;
    public static Item[] activeHeroes;

    private static SpriteSet defaultSprite;
    public static int slotIndexA;
    public static int activeIndex;

    /**
     * Layer 0 is cursorSpriteA, 1 is bgSprite, 2 any other set. Sprites are scattered over a
     * spread x count grid with random jitter inside each cell, so a 3-column layer has cells 106
     * pixels wide.
     */
    private static void scatterSprites(SpriteSet source) {
        int sourceIndex = 0;
        if (source == bgSprite) {
            sourceIndex = 1;
        } else if (source == cursorSpriteA) {
            sourceIndex = 0;
        } else {
            sourceIndex = 2;
        }
        int spread = source == bgSprite ? 3 : 5;
        int count = source == bgSprite ? 4 : 5;

        for (int x = 0; x < spread; x++) {
            for (int y = 0; y < count; y++) {
                posX[sourceIndex][x * count + y] = (x * 320) / spread + Utils.randomInRange(0, 320 / spread);
                posY[sourceIndex][x * count + y] = (y * 240) / count + Utils.randomInRange(0, 240 / count);

                spriteData[sourceIndex][x * count + y] = (byte) Utils.randomInRange(0, 7);

                spriteData[sourceIndex][x * count + y + spread * count] = 0;
                spriteData[sourceIndex][x * count + y + (spread * count << 1)] = (byte) source.pickFrame(spriteData[sourceIndex][x * count + y]);
                spriteData[sourceIndex][x * count + y + spread * count * 3] = 0;
                spriteData[sourceIndex][x * count + y + (spread * count << 2)] = (byte) source.pickFrame(spriteData[sourceIndex][x * count + y], spriteData[sourceIndex][x * count + y + spread * count]);
            }
        }
    }

    private static void animateSprites(SpriteSet source) {
        int sourceIndex = 0;
        int spread = 0;
        int count = 0;

        int sourceIndex2 = 0;
        int spread2 = 0;
        int count2 = 0;

        if (source == bgSprite) {
            sourceIndex = 1;
        } else if (source == cursorSpriteA) {
            sourceIndex = 0;
        } else {
            sourceIndex = 2;
        }

        spread = source == bgSprite ? 3 : 5;
        count = source == bgSprite ? 4 : 5;

        for (int x = 0; x < spread; x++) {
            for (int y = 0; y < count; y++) {
                // Moves at 7/10 of the frame scroll for parallax, plus a 1-pixel upward drift each
                // frame.
                posX[sourceIndex][x * count + y] -= (frameTick * 7) / 10;
                posY[sourceIndex][x * count + y] -= (scrollDeltaY * 7) / 10;
                posY[sourceIndex][x * count + y]--;

                // Java % keeps the sign, so positions stay in -319..319 and -239..239; drawing
                // again at +320 and +240 covers the gap.
                posX[sourceIndex][x * count + y] %= 320;
                posY[sourceIndex][x * count + y] %= 240;

                spriteData[sourceIndex][x * count + y + spread * count * 3]++;

                // The tick counter advances the frame once it reaches ticks-per-frame. The frame
                // then wraps to 0 at the frame count, and stays 0 when the count is 0 or less.
                if (spriteData[sourceIndex][x * count + y + spread * count * 3] >= spriteData[sourceIndex][x * count + y + (spread * count << 2)]) {
                    spriteData[sourceIndex][x * count + y + spread * count * 3] = 0;
                    spriteData[sourceIndex][x * count + y + spread * count]++;
                }

                if (spriteData[sourceIndex][x * count + y + spread * count] >= spriteData[sourceIndex][x * count + y + (spread * count << 1)]) {
                    spriteData[sourceIndex][x * count + y + spread * count] = 0;
                }
            }
        }

        SpriteSet prevSprite = source;

        if (prevSprite == bgSprite) {
            sourceIndex2 = 1;
        } else if (prevSprite == cursorSpriteA) {
            sourceIndex2 = 0;
        } else {
            sourceIndex2 = 2;
        }

        spread2 = prevSprite == bgSprite ? 3 : 5;
        count2 = prevSprite == bgSprite ? 4 : 5;

        // Full-screen clip so a clip left by earlier drawing does not cut the layer.
        graphics.setClip(0, 0, 320, 240);

        // Draw the layer tiled 2x2 so wrapped positions still cover the screen
        for (int u = 0; u < 2; u++) {
            for (int v = 0; v < 2; v++) {
                for (int i1 = 0; i1 < spread2 * count2; i1++) {
                    prevSprite.draw(graphics, spriteData[sourceIndex2][i1], spriteData[sourceIndex2][i1 + spread2 * count2], posX[sourceIndex2][i1] + u * 320, posY[sourceIndex2][i1] + v * 240, 0, 0, 0);
                }
            }
        }
    }

    /**
     * Any exception while reading stops loading the rest; entries already read are kept. soundData
     * and player need 16 slots.
     */
    private static void loadSounds() {

        try {
            openResource("/20");

            for (int i = 0; i < 16; i++) {

                soundData[i] = loadSoundBytes(i);
            }

            closeResource();
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        System.gc();

        for (int i = 0; i < soundData.length; i++) {
            try {

                // Each entry fails on its own: data shorter than 4 bytes, or a create/realize
                // error, is logged and skipped. A player created but not realized stays in
                // player[i].
                if (soundData[i] == null || soundData[i].length <= 0) {
                    continue;
                }

                // Pick the content type from the file signature ("RIFF" / "MThd")
                if (soundData[i][0] == 0x52 && soundData[i][1] == 0x49 && soundData[i][2] == 0x46 && soundData[i][3] == 0x46) {
                    player[i] = Manager.createPlayer(new ByteArrayInputStream(soundData[i]), "audio/x-wav");
                } else if (soundData[i][0] == 0x4d && soundData[i][1] == 0x54 && soundData[i][2] == 0x68 && soundData[i][3] == 0x64) {
                    player[i] = Manager.createPlayer(new ByteArrayInputStream(soundData[i]), "audio/midi");
                } else {
                    player[i] = Manager.createPlayer(new ByteArrayInputStream(soundData[i]), "audio/amr");
                }

                player[i].realize();
                // After realize the bytes are dropped, so only the Player holds the sound.
                soundData[i] = null;
            } catch (Exception exception2) {
                exception2.printStackTrace();
            }
        }
    }

    /**
     * Only records the request while hudVisible is set; a negative track, a slot with no player,
     * or the current track is ignored. A track past the player array throws.
     */
    private static void queueMusic(int track) {
        if (!hudVisible) {
            return;
        }

        if ((track < 0) || (player[track] == null)) {
            return;
        }

        if (track == currentTrack) {
            return;
        }

        pendingTrack = track;
        trackChanged = true;
        trackPending = true;
    }

    private static void stopMusic() {
        if (currentTrack >= 0) {
            try {
                player[currentTrack].stop();
                // Rewinds so the next start plays from the beginning. currentTrack becomes -1 even
                // on failure, so a broken player is not stopped again.
                player[currentTrack].setMediaTime(0L);
                currentTrack = -1;
            } catch (Exception exception) {
                currentTrack = -1;
                exception.printStackTrace();
            }
        }
    }

    /**
     * start == -1 means no text: returns false and leaves dialog state untouched. Kinds 0, 4, 5, 7
     * show the line at start, kind 8 the lines at start and end, and other kinds the whole range.
     */
    public static boolean loadText(int kind, int x, int start, int end) {
        if (start == -1) {
            return false;
        }

        dialogMode = kind;

        if ((kind != 0) && (kind != 4) && (kind != 5) && (kind != 7)) {
            if (kind != 8) {
                // An inverted range shows one line. dialogText and dialogKinds must hold end -
                // start + 1 entries.
                if (end < start) {
                    end = start;
                }
                dialogMax = end - start + 1;

                // Each line starts with a digit giving its kind
                for (int j = 0; j < dialogMax; j++) {
                    String str = textTable[x][start + j];
                    // 0x30 is '0': "3Hello" gives kind 3 and text "Hello". An empty line throws
                    // here.
                    dialogKinds[j] = str.charAt(0) - 0x30;
                    dialogText[j] = str.substring(1, str.length()).trim();
                }

                dialogIndex = 0;

            } else {
                dialogText[0] = textTable[x][start];
                dialogText[1] = textTable[x][end];

            }
        } else {
            dialogText[0] = textTable[x][start];

        }

        dialogTick = 0;

        dialogProgress = 1;
        // Zeroing the scroll deltas stops the layer parallax in animateSprites.
        frameTick = 0;
        scrollDeltaY = 0;

        return true;
    }

    private static void drawStrip(int x, int y, int w, int h) {
        // Always spans the full 320-pixel width from x 0; only y and h are passed on.
        Utils.drawRows(graphics, 0, y, 320, h);
    }

    private static int readRangeByte() {
        // Past the end of the input this returns 0xFF instead of throwing, so a truncated payload
        // keeps decoding into wrong bytes without an exception.
        return rangeInputPos != rangeInputLength ? rangeInput[rangeInputPos++] & 0xFF : 0xFF;
    }

    // Range decoder: decodes one bit with the adaptive probability at the given index
    private static int decodeBit(int index) {
        // Probabilities are 11-bit (out of 2048). With prob 1024 and range 0xFFFFFFFF the bound is
        // 2097151 * 1024 = 2147482624, about half the range. A 0 bit raises the prob by 1/32 of
        // its distance to 2048; a 1 bit lowers it by 1/32 of itself.
        long r = (rangeRange >> 11) * probs[index];

        if (rangeCode < r) {
            rangeRange = r;
            int diff = 2048 - probs[index];
            probs[index] += (short) (diff >> 5);

            // Once the range drops below 2^24, shift in another input byte so the top byte of the
            // range stays filled.
            if (rangeRange < 16777216L) {
                rangeCode = rangeCode << 8 | readRangeByte();
                rangeRange <<= 8;
            }

            return 0;
        }

        rangeRange -= r;
        rangeCode -= r;
        probs[index] -= (short) (probs[index] >> 5);

        if (rangeRange < 16777216L) {
            rangeCode = rangeCode << 8 | readRangeByte();
            rangeRange <<= 8;
        }

        return 1;

    }

    /**
     * m starts at 1, so the tree uses slots base+1 .. base+2^numBits-1; subtracting the leading 1
     * gives the value. With 3 bits m ends in 8..15 and the result is 0..7.
     */
    private static int decodeBitTree(int base, int numBits) {
        int m = 1;

        for (int i = numBits; i > 0; i--) {
            m = (m << 1) + decodeBit(base + m);
        }

        return m - (1 << numBits);
    }

    /**
     * Returns the match length minus 2. Low lengths 0-7 use 8 probabilities per posState from
     * base+2, mid 8-15 use base+130, high 16-271 use 8 bits at base+258. The caller adds the 2
     * back.
     */
    private static int decodeLength(int base, int state) {
        if (decodeBit(base) == 0) {
            return decodeBitTree(base + 2 + (state << 3), 3);
        }

        if (decodeBit(base + 1) == 0) {
            return 8 + decodeBitTree(base + 130 + (state << 3), 3);
        }

        return 16 + decodeBitTree(base + 258, 8);

    }

    /**
     * Bits arrive least significant first: decoding 1 then 0 for 2 bits gives symbol 1.
     */
    private static int decodeReverseBits(int base, int numBits) {
        int m = 1;
        int symbol = 0;

        for (int i = 0; i < numBits; i++) {
            int bit = decodeBit(base + m);
            m = (m << 1) + bit;
            symbol |= bit << i;
        }

        return symbol;

    }

    /**
     * Decodes a classic LZMA stream (13-byte header, then range-coded data) into lzmaOutput.
     * Probability slots in probs start at 0 (is-match), 192 (is-rep), 204/216/228 (rep choices),
     * 240 (short rep), 432 (position slots), 688 (special distances), 802 (align bits), 818 (match
     * lengths), 1332 (rep lengths) and 1846 (literals). Decoder state is static, so only one
     * decompression can run at a time.
     */
    private static void decompressLzma(byte[] data) {
        byte[] header = new byte[13];
        // Input shorter than 13 bytes makes this size negative and throws.
        byte[] payload = new byte[data.length - 13];

        System.arraycopy(data, 0, header, 0, 13);
        System.arraycopy(data, 13, payload, 0, payload.length);

        int[] props = new int[5];

        for (int i = 0; i < 5; i++) {
            props[i] = header[i] & 0xFF;
        }

        int outSize = 0;

        // Output size is bytes 5..8, little-endian. If the top byte is 0x80 or more the int goes
        // negative and the allocation below throws.
        for (int i = 0; i < 4; i++) {
            int v = header[i + 5] & 0xFF;
            outSize += v << (i << 3);
        }

        // props[0] packs (pb * 5 + lp) * 9 + lc
        int remaining = props[0];
        int pbBits = 0;

        // Example: 93 = 2*45 + 0*9 + 3 gives pb 2, lp 0, lc 3.
        for (; remaining >= 45; remaining -= 45) {
            pbBits++;
        }

        int lpBits = 0;

        for (; remaining >= 9; remaining -= 9) {
            lpBits++;
        }

        int lcBits = remaining;
        // 768 literal probabilities per context. With lc 3 and lp 0 this is 1846 + 768*8 = 7990.
        int probBase = 1846 + (768 << lcBits + lpBits);
        lzmaOutput = new byte[outSize];
        probs = new short[probBase];
        int outPos = 0;

        int outLimit = lzmaOutput.length;
        int byteCount = payload.length;
        int probsLength = probBase << 1;
        int offset = 1846 + (768 << lcBits + lpBits);

        short[] probsLocal = probs;

        // m is the 0..11 state and rep1 the last output byte. rep3 holds the newest match
        // distance, then rep2, rep4 and rep0 in age order. Distances are stored plus one, so the
        // initial 1 means one byte back.
        int m = 0;
        int rep1 = 0;
        int rep2 = 1;
        int rep0 = 1;
        int rep3 = 1;
        int rep4 = 1;
        int afterMatch = 0;
        int posState = (1 << pbBits) - 1;
        int literalMask = (1 << lpBits) - 1;

        if (probsLength >= offset << 1) {
            for (int i = 0; i < offset; i++) {
                probsLocal[i] = 0;
                // 1024 is half of 2048, i.e. probability 0.5 for every slot before decoding.
                probsLocal[i] += 1024;
            }

            rangeInput = payload;
            rangeInputLength = byteCount;
            rangeInputPos = 0;
            rangeCode = 0L;
            rangeRange = 4294967295L;

            // The range code starts with the first five payload bytes.
            for (int i = 0; i < 5; i++) {
                int ix = readRangeByte();
                rangeCode = rangeCode << 8 | ix;
            }

            while (outPos < outLimit) {
                int j = outPos & posState;

                // 16 is-match slots per state, indexed by the low pb bits of the position.
                if (decodeBit(0 + (m << 4) + j) == 0) {
                    // The literal table is picked by the low lp bits of the position and the top
                    // lc bits of the previous byte; with lc 3, a previous byte 0xE5 selects
                    // context 7.
                    int idx = 1846 + 768 * (((outPos & literalMask) << lcBits) + ((rep1 & 0xFF) >> (8 - lcBits)));

                    if (afterMatch != 0) {
                        // Literal after a match: decode against the byte at the last distance
                        int prevByte = lzmaOutput[outPos - rep3];
                        int symbol = 1;

                        do {
                            int matchBit = prevByte >> 7 & 1;
                            prevByte <<= 1;
                            // (1 + matchBit) << 8 selects one of two 256-entry sub-tables; after
                            // the first mismatch the plain table at idx is used.
                            int bit = decodeBit(idx + (1 + matchBit << 8) + symbol);
                            symbol = symbol << 1 | bit;

                            if (matchBit != bit) {
                                while (symbol < 256) {
                                    symbol = symbol << 1 | decodeBit(idx + symbol);
                                }

                                break;
                            }
                        } while (symbol < 256);

                        rep1 = symbol & 0xFF;
                        afterMatch = 0;
                    } else {
                        int symbol = 1;

                        do {
                            int bit = decodeBit(idx + symbol);
                            symbol = symbol << 1 | bit;
                        } while (symbol < 256);

                        rep1 = symbol & 0xFF;
                    }

                    lzmaOutput[outPos++] = (byte) rep1;
                    // After a literal, states 0-3 drop to 0, 4-9 to m-3, and 10-11 to m-6.
                    m = m < 4 ? 0 : (m < 10 ? m - 3 : m - 6);
                } else {
                    afterMatch = 1;
                    int k;

                    if (decodeBit(192 + m) == 1) {

                        if (decodeBit(204 + m) == 0) {

                            // Short rep: copies one byte from the newest distance with no length
                            // decoded.
                            if (decodeBit(240 + (m << 4) + j) == 0) {
                                m = m < 7 ? 9 : 11;
                                rep1 = lzmaOutput[outPos - rep3] & 0xFF;
                                lzmaOutput[outPos++] = (byte) rep1;
                                continue;
                            }

                        } else {
                            int dist;
                            if (decodeBit(216 + m) == 0) {
                                dist = rep2;
                            } else {
                                if (decodeBit(228 + m) == 0) {
                                    dist = rep4;
                                } else {
                                    dist = rep0;
                                    rep0 = rep4;
                                }

                                // Reached only when a distance older than rep2 was picked; each
                                // picked distance moves to the front.
                                rep4 = rep2;
                            }

                            rep2 = rep3;
                            rep3 = dist;
                        }

                        k = decodeLength(1332, j);
                        m = m < 7 ? 8 : 11;
                    } else {
                        rep0 = rep4;
                        rep4 = rep2;
                        rep2 = rep3;
                        m = m < 7 ? 7 : 10;
                        k = decodeLength(818, j);
                        int lenState = k < 4 ? k : 3;
                        int posSlot = decodeBitTree(432 + (lenState << 6), 6);

                        if (posSlot >= 4) {
                            // Example: posSlot 9 gives 3 extra bits over a base of 3 << 3 = 24, so
                            // distances 24..31 before the +1.
                            int distBits = (posSlot >> 1) - 1;
                            rep3 = (2 | posSlot & 1) << distBits;

                            if (posSlot < 14) {
                                int idx = 688 - posSlot - 1 + rep3;
                                rep3 = rep3 + decodeReverseBits(idx, distBits);
                            } else {
                                // Direct bits are read without probabilities
                                int rem = distBits - 4;
                                long range = rangeRange;
                                long code = rangeCode;
                                int dist = 0;

                                for (int rd = rem; rd > 0; rd--) {
                                    range >>= 1;
                                    dist <<= 1;

                                    if (code >= range) {
                                        code -= range;
                                        dist |= 1;
                                    }

                                    if (range < 16777216L) {
                                        range <<= 8;
                                        code = code << 8 | readRangeByte();
                                    }
                                }

                                rangeRange = range;
                                rangeCode = code;
                                // Direct bits give everything above the low 4 bits; the align
                                // table at 802 supplies those 4. posSlot 14 has 6 extra bits: 2
                                // direct and 4 aligned.
                                rep3 += dist << 4;
                                rep3 += decodeReverseBits(802, 4);
                            }
                        } else {
                            rep3 = posSlot;
                        }

                        rep3++;
                    }

                    // Minimum match length is 2. The copy loop stops at outLimit, so a match
                    // running past the declared size is cut short.
                    k += 2;

                    do {
                        // A distance larger than what has been written makes this index negative
                        // and throws; openCompressedResource then returns null.
                        rep1 = lzmaOutput[outPos - rep3] & 0xFF;
                        lzmaOutput[outPos++] = (byte) rep1;

                        if (--k <= 0) {
                            break;
                        }
                    } while (outPos < outLimit);
                }
            }
        }

        // lzmaOutput is kept for the caller, who must take it before the next call overwrites it.
        probs = null;
        rangeInput = null;
        System.gc();
    }

    /**
     * Returns null on any failure: missing resource, short read or bad data.
     */
    private static InputStream openCompressedResource(String filename) {
        InputStream lzmaStream = null;

        try {
            // Resource layout: 4-byte length, then the LZMA data
            DataInputStream dis = new DataInputStream(filename.getClass().getResourceAsStream(filename));
            int size = dis.readInt();
            byte[] compressedData = new byte[size];
            dis.readFully(compressedData);
            dis.close();
            decompressLzma(compressedData);
            lzmaStream = new ByteArrayInputStream(lzmaOutput);
            // Drops the static reference; the returned stream is the only holder of the data.
            lzmaOutput = null;
        } catch (Exception ignored) {
            return null;
        }

        return lzmaStream;
    }

    static void playTrack(int value, int i, int j) {
        fadeActive = true;
        fadeRemaining = value;
        Utils.fadeAmount = value;

        fadeColor = j;

        fadeMode = i;

        // fadeMode 1 stores the remaining amount negated, while Utils.fadeAmount keeps the value
        // as given.
        if (fadeMode == 1) {
            fadeRemaining = -fadeRemaining;
        }
    }

    private static void stopTrack() {
        fadeActive = false;
        fadeRemaining = 0;
    }

    /**
     * First match wins and a new Item built from it is returned, not the list entry itself; null
     * when none matches. Every heroList entry must be non-null.
     */
    public static Item findSlotByName(String s) {
        for (int i = 0; i < heroList.length; i++) {
            Item item = heroList[i];
            if (item.getName().equals(s)) {
                return new Item(item);
            }
        }

        return null;
    }

    public static Item findSlotById(int i) {
        for (int j = 0; j < heroList.length; j++) {
            Item item = heroList[j];
            if (item.getId() == i) {
                return new Item(item);
            }
        }

        return null;
    }

    /**
     * Needs at least two names and playerCount of 2 or more. Slots 0 and 1 take names[0] and
     * names[1]; the rest stay placeholders with id -1. A name that is not found leaves its slot
     * null, and both null and a negative id count as empty elsewhere.
     */
    public static void initSlots(String[] names) {
        if (defaultSprite == null) {
            defaultSprite = sprites[17];
        }
        activeHeroes = null;
        activeHeroes = new Item[playerCount];

        for (int i = 0; i < activeHeroes.length; i++) {
            activeHeroes[i] = new Item();
            activeHeroes[i].setId(-1);
            activeHeroes[i].reset();
        }

        slotIndexA = 0;
        activeIndex = 1;

        String s = names[0];
        String s1 = names[activeIndex];

        activeHeroes[0] = null;
        activeHeroes[activeIndex] = null;
        activeHeroes[0] = findSlotByName(s);
        activeHeroes[activeIndex] = findSlotByName(s1);

        if ((activeHeroes[0] != null) && (activeHeroes[0].getId() >= 0)) {
            activeHeroes[0].setActive(true);
        }

        if ((activeHeroes[activeIndex] != null) && (activeHeroes[activeIndex].getId() >= 0)) {
            activeHeroes[activeIndex].setActive(true);
        }
    }

    /**
     * Fills the first empty slot (null or negative id); false when every slot is taken.
     */
    public static boolean addSlot(Item item) {
        for (int i = 0; i < activeHeroes.length; i++) {
            if ((activeHeroes[i] == null) || (activeHeroes[i].getId() < 0)) {
                activeHeroes[i] = new Item(item);
                return true;
            }
        }

        return false;
    }

    /**
     * Clears only the first slot with a matching id.
     */
    private static boolean removeSlot(Item item) {
        for (int i = 0; i < activeHeroes.length; i++) {
            if ((activeHeroes[i] != null) && (activeHeroes[i].getId() >= 0)) {
                if (activeHeroes[i].getId() == item.getId()) {
                    activeHeroes[i] = null;
                    return true;
                }
            }
        }

        return false;
    }

    private static boolean clearSlot(int index) {
        // A negative index throws.
        if (index < activeHeroes.length) {
            activeHeroes[index] = null;
            return true;
        }

        return false;
    }

    private static boolean swapSlots(int first, int second) {
        // Swaps only when both indexes are in range and both slots are occupied; the first entry
        // goes in as a new Item built from it.
        if (first < activeHeroes.length && second < activeHeroes.length
                && activeHeroes[first] != null && activeHeroes[first].getId() >= 0
                && activeHeroes[second] != null && activeHeroes[second].getId() >= 0) {
            Item swap = new Item(activeHeroes[first]);
            activeHeroes[first] = activeHeroes[second];
            activeHeroes[second] = swap;
        }

        return false;
    }

    public static boolean removeSlotWithId(int i) {
        for (int j = 0; j < activeHeroes.length; j++) {
            if ((activeHeroes[j] != null) && (activeHeroes[j].getId() >= 0)) {
                if (activeHeroes[j].getId() == i) {
                    activeHeroes[j] = null;
                    return true;
                }
            }
        }

        return false;
    }

    private static boolean removeSlotPair(int[] ids) {
        // Short-circuits: if the first id is missing the second is left alone. If only the second
        // is missing, the first stays removed and the result is false.
        if (removeSlotWithId(ids[0]) && removeSlotWithId(ids[1])) {
            return true;
        }

        return false;
    }

    // Returns the ids of the two heroes the given mode needs, -1 where missing
    private int[] pairsForMode(int mode) {
        int[] result = {-1, -1};

        mode2 = mode;

        // Only occupied slots count. pair[0] gets the first id of the mode and pair[1] the second;
        // an unknown mode returns {-1, -1}.
        switch (mode2) {
            case 0: {
                int[] pair;
                int count;

                pair = new int[2];
                pair[0] = -1;
                pair[1] = -1;
                count = activeHeroes.length;

                for (int j = 0; j < count; j++) {
                    Item hero = activeHeroes[j];
                    if ((hero == null) || (hero.getId() < 0)) {
                        continue;
                    }

                    if (hero.getId() == 36) {
                        pair[0] = 36;
                        continue;
                    }

                    if (hero.getId() == 26) {
                        pair[1] = 26;
                    }
                }

                return pair;
            }

            case 1: {
                int[] pair;
                int count;

                pair = new int[2];
                pair[0] = -1;
                pair[1] = -1;
                count = activeHeroes.length;

                for (int j = 0; j < count; j++) {
                    Item hero = activeHeroes[j];

                    if ((hero == null) || (hero.getId() < 0)) {
                        continue;
                    }

                    if (hero.getId() == 38) {
                        pair[0] = 38;
                        continue;
                    }

                    if (hero.getId() == 28) {
                        pair[1] = 28;
                    }
                }

                return pair;
            }

            case 2: {
                int[] pair;
                int count;

                pair = new int[2];
                pair[0] = -1;
                pair[1] = -1;
                count = activeHeroes.length;

                for (int j = 0; j < count; j++) {
                    Item hero = activeHeroes[j];

                    if ((hero == null) || (hero.getId() < 0)) {
                        continue;
                    }

                    if (hero.getId() == 40) {
                        pair[0] = 40;
                        continue;
                    }

                    if (hero.getId() == 29) {
                        pair[1] = 29;
                    }
                }

                return pair;
            }

            case 3: {
                int[] pair;
                int count;

                pair = new int[2];
                pair[0] = -1;
                pair[1] = -1;
                count = activeHeroes.length;

                for (int j = 0; j < count; j++) {
                    Item hero = activeHeroes[j];

                    if ((hero == null) || (hero.getId() < 0)) {
                        continue;
                    }

                    if (hero.getId() == 40) {
                        pair[0] = 40;
                        continue;
                    }

                    if (hero.getId() == 31) {
                        pair[1] = 31;
                    }
                }

                return pair;
            }

            case 4: {
                int[] pair;
                int count;

                pair = new int[2];
                pair[0] = -1;
                pair[1] = -1;
                count = activeHeroes.length;

                for (int j = 0; j < count; j++) {
                    Item hero = activeHeroes[j];

                    if ((hero == null) || (hero.getId() < 0)) {
                        continue;
                    }

                    if (hero.getId() == 38) {
                        pair[0] = 38;
                        continue;
                    }

                    if (hero.getId() == 32) {
                        pair[1] = 32;
                    }
                }

                return pair;
            }

            case 5: {
                int[] pair;
                int count;

                pair = new int[2];
                pair[0] = -1;
                pair[1] = -1;
                count = activeHeroes.length;

                for (int j = 0; j < count; j++) {
                    Item hero = activeHeroes[j];

                    if ((hero == null) || (hero.getId() < 0)) {
                        continue;
                    }

                    if (hero.getId() == 36) {
                        pair[0] = 36;
                        continue;
                    }

                    if (hero.getId() == 35) {
                        pair[1] = 35;
                    }
                }

                return pair;
            }

            default:
                break;
        }

        return result;

    }

}
