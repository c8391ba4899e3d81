/*
 * Checks the resource layer with test files built here: the pack reader over block files, the LZMA
 * decoder on streams from a standard encoder, and the string tables already loaded at boot. Packs
 * are written into a temporary directory handed to Game.addResources, each block as an LZMA-alone
 * stream prefixed with its length. The tests set no run order and each builds or reads only its
 * own data.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Random;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.LZMAOutputStream;

/**
 * The rules every resource rests on: the pack reader (entries, blocks in their own files, seeking
 * back), the LZMA decoder, and the string tables. The game waits at its sound question meanwhile,
 * where it reads no resource.
 */
public class ResourceTest {
    @BeforeClass
    public static void start() throws Exception {
        Game.boot();
    }

    @AfterClass
    public static void stop() throws Exception {
        Game.stop();
    }

    // An LZMA-alone stream of data, as the packs hold it.
    private static byte[] lzma(byte[] data, int lc, int lp, int pb) throws Exception {
        LZMA2Options o = new LZMA2Options();
        // LZMA2Options requires lc + lp to be at most 4, which holds for every property set used
        // below.
        o.setLcLp(lc, lp);
        o.setPb(pb);
        ByteArrayOutputStream c = new ByteArrayOutputStream();
        // Giving the input length makes the stream carry its uncompressed size in its header.
        LZMAOutputStream z = new LZMAOutputStream(c, o, data.length);
        z.write(data);
        z.close();
        return c.toByteArray();
    }

    private static void le(ByteArrayOutputStream o, int v, int bytes) {
        for (int i = 0; i < bytes; i++) {
            // Writes the low byte first; write(int) keeps only the low 8 bits. For example, v
            // 0x0102 over two bytes gives 02 01.
            o.write(v >> 8 * i);
        }
    }

    // One block file: [header], the offset table (from the start of the file), then each entry behind one dropped byte.
    private static void writeBlock(File f, byte[] header, byte[][] entries) throws Exception {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(header);
        // Offsets count from the start of the block, so the first entry starts after the header
        // and the n + 1 table slots. For example, an 8-byte header with 3 entries gives a first
        // offset of 8 + 16 = 24.
        int pos = header.length + 4 * (entries.length + 1);
        for (int i = 0; i <= entries.length; i++) {
            le(o, pos, 4);
            // A null entry does not advance pos, so its offset equals the next one, which makes it
            // empty. The extra last slot marks where the final entry ends.
            if (i < entries.length && entries[i] != null) {
                pos += 1 + entries[i].length;
            }
        }
        for (int i = 0; i < entries.length; i++) {
            if (entries[i] != null) {
                // Each offset points at this 0x7E byte, so an entry's length is the next offset
                // minus its own, minus 1: 300 bytes starting at 24 give a next offset of 325.
                o.write(0x7E);
                o.write(entries[i]);
            }
        }
        byte[] packed = lzma(o.toByteArray(), 3, 0, 2);
        DataOutputStream out = new DataOutputStream(new FileOutputStream(f));
        // writeInt stores the packed length as four bytes, big-endian, before the stream.
        out.writeInt(packed.length);
        out.write(packed);
        out.close();
    }

    private static byte[] bytes(Random r, int n) {
        byte[] b = new byte[n];
        r.nextBytes(b);
        return b;
    }

    @Test
    public void packReaderFindsEveryEntryInAnyOrderAcrossBlockFiles() throws Exception {
        Random r = new Random(3);
        byte[][] e = {bytes(r, 300), null, bytes(r, 5000), bytes(r, 70), bytes(r, 1200)};
        // Entries 0-2 in block 0 (the named file, behind its header), 3-4 in block 1 ("name.1").
        File dir = java.nio.file.Files.createTempDirectory("packs").toFile();
        Game.addResources(dir);
        ByteArrayOutputStream h = new ByteArrayOutputStream();
        // The four 16-bit values 5, 2, 0 and 3 match the five entries, the two block files, and
        // the first entry of each (0 and 3).
        le(h, 5, 2);
        le(h, 2, 2);
        le(h, 0, 2);
        le(h, 3, 2);
        writeBlock(new File(dir, "tpack"), h.toByteArray(), new byte[][] {e[0], e[1], e[2]});
        writeBlock(new File(dir, "tpack.1"), new byte[0], new byte[][] {e[3], e[4]});
        Game.call("openResource", "/tpack");
        try {
            // The reads jump between the two block files and back, and repeat entries, so each
            // entry must be found no matter what was read before it; entry 1 must come back as
            // null.
            int[] order = {4, 0, 2, 1, 3, 2, 0, 4};
            for (int k = 0; k < order.length; k++) {
                byte[] got = (byte[]) Game.call("readChunk", Integer.valueOf(order[k]));
                if (e[order[k]] == null) {
                    assertNull("entry " + order[k] + " is empty", got);
                } else {
                    assertArrayEquals("entry " + order[k] + " (read " + k + ")", e[order[k]], got);
                }
            }
        } finally {
            // The resource is closed before the files are deleted, even when an assertion fails.
            Game.call("closeResource");
            new File(dir, "tpack").delete();
            new File(dir, "tpack.1").delete();
            dir.delete();
        }
    }

    @Test
    public void lzmaDecoderRestoresWhatAStandardEncoderPacked() throws Exception {
        Random r = new Random(11);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // The input mixes repeated words, random noise, a 15000-byte copy of earlier data, a run
        // of 0x55, a 3-byte pattern with one random byte, and the noise again, so literals, short
        // and long matches, and repeats all occur.
        String[] words = {"sword ", "shield ", "the ", "dragon ", "gold ", "potion\n", "level 10 "};
        for (int i = 0; i < 6000; i++) {
            b.write(words[r.nextInt(words.length)].getBytes("UTF-8"));
        }
        byte[] noise = bytes(r, 20000);
        b.write(noise);
        byte[] soFar = b.toByteArray();
        b.write(soFar, 1000, 15000);
        for (int i = 0; i < 2000; i++) {
            b.write(0x55);
        }
        for (int i = 0; i < 3000; i++) {
            b.write(i % 3 == 2 ? r.nextInt(4) : i % 3);
        }
        b.write(noise, 0, 8000);
        byte[] data = b.toByteArray();
        // Each set gives lc, lp and pb; lp and pb of 2 to 4 make the decoder's position bits
        // matter.
        int[][] props = {{3, 0, 2}, {0, 2, 0}, {4, 0, 4}, {1, 3, 1}};
        for (int p = 0; p < props.length; p++) {
            Game.call("decompressLzma", (Object) lzma(data, props[p][0], props[p][1], props[p][2]));
            assertArrayEquals("lc " + props[p][0] + " lp " + props[p][1] + " pb " + props[p][2], data, (byte[]) Game.get("lzmaOutput"));
        }
    }

    @Test
    public void stringTablesHoldEveryStringOfTheirPack() throws Exception {
        // Tables 0 to 3 hold 141, 1, 24 and 1 strings, and each string is "t<table>.<index>", so a
        // shifted or missing string fails at its own index.
        int[] counts = {141, 1, 24, 1};
        for (int t = 0; t < 4; t++) {
            String[] table = (String[]) Game.get("textTable[" + t + "]");
            assertEquals("table " + t, counts[t], table.length);
            for (int i = 0; i < table.length; i++) {
                assertEquals("t" + t + "." + i, table[i]);
            }
        }
        for (int t = 4; t < 16; t++) {
            // Tables 4 to 15 stay null until a chapter loads; PlayTest sees table 4 filled once
            // chapter 1 starts.
            assertNull("chapter table " + t + " waits for its chapter", Game.get("textTable[" + t + "]"));
        }
    }
}
