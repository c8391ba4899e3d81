/*
 * Build-time generator of the placeholder resources the game loads from its jar: the LZMA packs
 * /1 to /18 and /20, /logo0.png, /character.dat and /items.dat. Maven runs it in generate-resources
 * as "java -cp <xz> ResourceGenerator.java <output dir>". The art is one-colour modules and every
 * string is its table and index ("t0.12").
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;
import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.LZMAOutputStream;

public class ResourceGenerator {
    static File dir;

    // Little-endian writer.
    static class Out extends ByteArrayOutputStream {
        Out u8(int v) { write(v); return this; }
        Out u16(int v) { write(v); write(v >> 8); return this; }
        Out u32(int v) { return u16(v).u16(v >> 16); }
        Out add(byte[] b) { write(b, 0, b.length); return this; }
    }

    public static void main(String[] args) throws IOException {
        dir = new File(args[0]);
        dir.mkdirs();

        // /1: panel sprites (#0, #2-#4: corner, edges), labels, loading bar, title, logo.
        byte[] panel = ui(3, 0, new int[][] {{0, 1, 8, 8, 0, 0, 0xFFC0C0C0}, {1, 1, 8, 8, 0, 0, 0xFF808080}, {2, 1, 8, 8, 0, 0, 0xFF909090}});
        pack("1", new byte[][] {panel,
                ui(27, 0xFFE0C060, new int[][] {{7, 6, 160, 16, -80, -8, 0x60FFFFFF}, {17, 1, 160, 24, -80, -12, 0xFF604020},
                        {18, 1, 160, 24, -80, -12, 0xFF604020}, {25, 1, 120, 20, -60, -10, 0xFF604020}}),
                panel, panel, panel,
                ui(1, 0, new int[][] {{0, 1, 320, 6, -320, 0, 0xFF40C040}}),
                ui(4, 0, new int[][] {{0, 1, 320, 240, 0, 0, 0xFF102040}, {1, 15, 200, 60, 60, 90, 0xFF4060A0},
                        {2, 10, 200, 60, 60, 90, 0xFF6080C0}, {3, 1, 320, 240, 0, 0, 0xFF203050}}),
                ui(1, 0, new int[][] {{0, 10, 80, 40, 0, 20, 0xFFC0A040}})});

        // /2: hud, world map, three particle sprites each followed by its frame data.
        int[][] rain = new int[8][];
        for (int i = 0; i < 8; i++) {
            rain[i] = new int[] {0, 3};
        }
        byte[] drops = block(new int[][] {{0, 0, 0}}, rain);
        pack("2", new byte[][] {
                ui(22, 0xFFE0E0E0, new int[][] {{0, 1, 103, 4, 76, 27, 0xFFD03030, 102, 4, 68, 43, 0xFF3050D0},
                        {3, 1, 40, 40, -20, -40, 0xFF806040}, {4, 1, 320, 240, 0, 0, 0x40000000}, {5, 5, 320, 4, 0, 0, 0x80FFFFFF},
                        {6, 1, 60, 18, 0, -18, 0x80000000}, {7, 1, 60, 18, -60, -18, 0x80000000},
                        {12, 1, 320, 240, 0, 0, 0xFF202830}, {13, 1, 320, 240, 0, 0, 0xFF202830}, {14, 1, 320, 240, 0, 0, 0xFF202830},
                        {15, 1, 320, 240, 0, 0, 0xFF202830}, {18, 1, 320, 240, 0, 0, 0xFF204020},
                        {19, 1, 56, 28, 0, 0, 0x80404040}, {20, 1, 24, 24, 2, 2, 0x80000000}, {21, 1, 24, 24, 30, 2, 0x80000000}}),
                ui(15, 0x00FFFFFF, new int[][] {{0, 4, 320, 24, 0, 0, 0x80203040}, {1, 4, 320, 24, 0, 0, 0x80402030},
                        {2, 1, 10, 10, -5, -5, 0xFFFF4040}, {3, 4, 120, 96, 0, 0, 0x80000000}, {4, 1, 120, 30, 0, 0, 0x60FFFFFF}}),
                sprite(new int[][] {{4, 4, 0xA0FFFFFF}}, new int[0][], new int[0][]), drops,
                sprite(new int[][] {{3, 3, 0xA0A0C0FF}}, new int[0][], new int[0][]), drops,
                sprite(new int[][] {{2, 6, 0xA080A0FF}}, new int[0][], new int[0][]), drops});

        // /3: 27 actor sheets of 200 two-frame animations, art anchored at the bottom centre (the icons of #17 at the top left).
        byte[][] sheets = new byte[27][];
        int[][] anims = new int[200][];
        for (int i = 0; i < 200; i++) {
            anims[i] = new int[] {0, 3, 1, 3};
        }
        for (int i = 0; i < 27; i++) {
            int w = i == 7 ? 32 : i == 17 ? 22 : 24, h = i == 0 ? 48 : i == 7 ? 40 : i == 17 ? 22 : 24;
            int c = i == 0 ? 0xFF3060E0 : i == 7 ? 0xFFD03030 : 0xFFC0A040;
            // #17 is the item-icon set, drawn from a grid cell's top-left corner.
            int dx = i == 17 ? 0 : -w / 2, dy = i == 17 ? 0 : -h;
            sheets[i] = sprite(new int[][] {{w, h, c}, {w, h, c ^ 0x303030}}, new int[][] {{0, dx, dy}, {1, dx, dy}}, anims);
        }
        pack("3", sheets);

        // /4: three 320x240 backgrounds with image sets 0 and 1.
        byte[] sky = sprite(new int[][] {{320, 240, 0xFF6090C0, 0xFF303060}}, new int[][] {{0, 0, 0}}, new int[][] {{0, 1}});
        pack("4", new byte[][] {sky, sky, sky});

        // /5-/16: 40x10 maps, rows 8-9 solid; player, start-dialog trigger, enemy, chapter-clear trigger.
        int w = 40, h = 10;
        byte[] solid = new byte[w * h], layer0 = new byte[w * h], layer1 = new byte[w * h], flips = new byte[(w * h + 3) / 4];
        for (int i = 0; i < w * h; i++) {
            int y = i / w;
            solid[i] = (byte) (y >= 8 ? 1 : 0);
            layer0[i] = (byte) (y == 8 ? 1 : y == 9 ? 0 : 0xFF);
            layer1[i] = (byte) (y == 7 && i % 4 == 2 ? 2 : 0xFF);
        }
        byte[] size = new Out().u16(w).u16(h).toByteArray();
        Out actors = new Out();
        int[][] records = {{0, 0, 48, 192, 1, 0, 1, 0, 0}, {2, 1, 72, 192, 10, 0, 1, 0, 1},
                {1, 1, 400, 192, 11, 0, 1, 0, 0}, {2, 1, 900, 192, 12, 0, 1, 0, 2}};
        for (int[] r : records) {
            actors.u8(r.length);
            for (int v : r) {
                actors.u16(v);
            }
        }
        // Script 1: one lane, dialog lines 0-1 of the level's table at frame 1. Script 2: completeLevel.
        Out scripts = new Out().u8(2);
        scripts.u16(1).u8(1).u16(0).u8(0).u8(0).u16(1).u16(1).u8(1).u8(105).u16(2).u16(0).u16(1);
        scripts.u16(2).u8(1).u16(0).u8(0).u8(0).u16(1).u16(1).u8(1).u8(38).u16(3).u16(0);
        for (int i = 5; i <= 16; i++) {
            pack("" + i, new byte[][] {actors.toByteArray(), solid, size, new byte[0], layer0, size, flips, layer1, size, flips,
                    scripts.toByteArray()});
        }

        // /17: string tables 0-15; tables 4-15 hold the two dialog lines of script 1.
        byte[][] tables = new byte[16][];
        int[] counts = {141, 1, 24, 1};
        for (int t = 0; t < 16; t++) {
            String[] s = new String[t < 4 ? counts[t] : 2];
            for (int i = 0; i < s.length; i++) {
                s[i] = (t < 4 ? "" : "" + (i + 1)) + "t" + t + "." + i;
            }
            tables[t] = strings(s);
        }
        pack("17", tables);

        // /18: six tile sets of four 24x24 tiles with image sets 0 and 1.
        byte[] tiles = sprite(new int[][] {{24, 24, 0xFF604020, 0xFF403040}, {24, 24, 0xFF40A040, 0xFF606080},
                {24, 24, 0xFF208020, 0xFF404060}, {24, 24, 0xFF808080, 0xFF505050}}, new int[0][], new int[0][]);
        pack("18", new byte[][] {tiles, tiles, tiles, tiles, tiles, tiles});

        // /20: sixteen half-second silent MIDI files.
        byte[] midi = new Out().add("MThd".getBytes()).add(new byte[] {0, 0, 0, 6, 0, 0, 0, 1, 0, 0x60}).add("MTrk".getBytes())
                .add(new byte[] {0, 0, 0, 4, 0x60, (byte) 0xFF, 0x2F, 0}).toByteArray();
        byte[][] sounds = new byte[16][];
        for (int i = 0; i < 16; i++) {
            sounds[i] = midi;
        }
        pack("20", sounds);

        ImageIO.write(new BufferedImage(160, 60, BufferedImage.TYPE_INT_ARGB), "png", new File(dir, "logo0.png"));
        // character.dat row 0: the starting weapon and armour the new player is equipped with.
        table("character.dat", new String[][] {{"i0", "i9"}});
        // items.dat: ids 0-8 weapons, 9-16 armour, 17-23 accessories, 24/25 HP/MP potions, 26-40 materials.
        // Columns as Item.load reads them: name, type, min/max attack, defence, three accessory bonuses,
        // HP %, MP %, price, description, three attribute pairs (kind -1 = none).
        String[][] items = new String[41][];
        for (int i = 0; i < 41; i++) {
            int t = i < 9 ? 1 : i < 17 ? 2 : i < 24 ? 3 : i < 26 ? 4 : 5;
            int[] v = {t, t == 1 ? 5 + i : 0, t == 1 ? 10 + i : 0, t == 2 ? i - 6 : 0, t == 3 ? 2 : 0, t == 3 ? 2 : 0,
                    t == 3 ? 1 : 0, i == 24 ? 30 : 0, i == 25 ? 30 : 0, 50 + 10 * i};
            items[i] = new String[18];
            items[i][0] = "i" + i;
            items[i][11] = "d" + i;
            for (int c = 0; c < 10; c++) {
                items[i][c + 1] = "" + v[c];
            }
            for (int c = 12; c < 18; c++) {
                items[i][c] = (c & 1) == 0 ? "-1" : "0";
            }
        }
        table("items.dat", items);
    }

    // Container: u32 BE length, LZMA-alone (real size in the header) of: u16 K, u16 1 block, u16 0,
    // u32 offsets[K + 1] from the start of the data, then each entry behind one dropped byte (null = empty).
    static void pack(String name, byte[][] e) throws IOException {
        int pos = 4 * e.length + 10;
        Out d = new Out().u16(e.length).u16(1).u16(0);
        for (int i = 0; i <= e.length; i++) {
            d.u32(pos);
            if (i < e.length && e[i] != null) {
                pos += 1 + e[i].length;
            }
        }
        for (byte[] b : e) {
            if (b != null) {
                d.u8(0).add(b);
            }
        }
        ByteArrayOutputStream c = new ByteArrayOutputStream();
        LZMAOutputStream z = new LZMAOutputStream(c, new LZMA2Options(), d.size());
        d.writeTo(z);
        z.close();
        DataOutputStream f = new DataOutputStream(new FileOutputStream(new File(dir, name)));
        f.writeInt(c.size());
        c.writeTo(f);
        f.close();
    }

    // Sprite entry: u8 sets, u16 M, modules {u16 w, u16 h, u8 0, sets x u32 ARGB}, then a block.
    // Module rows are {w, h, argb of each set}.
    static byte[] sprite(int[][] mods, int[][] frames, int[][] anims) {
        Out o = new Out().u8(mods[0].length - 2).u16(mods.length);
        for (int[] m : mods) {
            o.u16(m[0]).u16(m[1]).u8(0);
            for (int i = 2; i < m.length; i++) {
                o.u32(m[i]);
            }
        }
        return o.add(block(frames, anims)).toByteArray();
    }

    // Block: u16 F, frames {u8 P, P x (u16 module, s16 dx, s16 dy)}, u16 A, anims {u8 N, N x (u16 frame, u8 ticks)}.
    // Frame rows are {module, dx, dy, ...}; anim rows {frame, ticks, ...}.
    static byte[] block(int[][] frames, int[][] anims) {
        Out o = new Out().u16(frames.length);
        for (int[] f : frames) {
            o.u8(f.length / 3);
            for (int v : f) {
                o.u16(v);
            }
        }
        o.u16(anims.length);
        for (int[] a : anims) {
            o.u8(a.length / 2);
            for (int i = 0; i < a.length; i += 2) {
                o.u16(a[i]).u8(a[i + 1]);
            }
        }
        return o.toByteArray();
    }

    // n one-frame animations, each a 16x16 box of colour argb centred on the anchor, except the rows
    // {anim, ticks, then w, h, dx, dy, argb per part}. Equal boxes share one module.
    static byte[] ui(int n, int argb, int[][] rows) {
        int[][] spec = new int[n][];
        for (int i = 0; i < n; i++) {
            spec[i] = new int[] {i, 1, 16, 16, -8, -8, argb};
        }
        for (int[] r : rows) {
            spec[r[0]] = r;
        }
        int[][] mods = new int[n * 2][], frames = new int[n][], anims = new int[n][];
        int m = 0;
        for (int i = 0; i < n; i++) {
            int[] r = spec[i];
            frames[i] = new int[(r.length - 2) / 5 * 3];
            for (int p = 2, q = 0; p < r.length; p += 5, q += 3) {
                int k = 0;
                while (k < m && (mods[k][0] != r[p] || mods[k][1] != r[p + 1] || mods[k][2] != r[p + 4])) {
                    k++;
                }
                if (k == m) {
                    mods[m++] = new int[] {r[p], r[p + 1], r[p + 4]};
                }
                frames[i][q] = k;
                frames[i][q + 1] = r[p + 2];
                frames[i][q + 2] = r[p + 3];
            }
            anims[i] = new int[] {i, r[1]};
        }
        int[][] used = new int[m][];
        System.arraycopy(mods, 0, used, 0, m);
        return sprite(used, frames, anims);
    }

    // String table entry: u32 count, u16 lengths, then the modified UTF-8 bytes without their prefix.
    static byte[] strings(String[] s) throws IOException {
        Out o = new Out().u32(s.length);
        byte[][] b = new byte[s.length][];
        for (int i = 0; i < s.length; i++) {
            Out u = new Out();
            new DataOutputStream(u).writeUTF(s[i]);
            b[i] = u.toByteArray();
            o.u16(b[i].length - 2);
        }
        for (byte[] x : b) {
            o.write(x, 2, x.length - 2);
        }
        return o.toByteArray();
    }

    // DataInputStream table: s32 rows, s32 columns, then each cell as writeUTF, row by row.
    static void table(String name, String[][] rows) throws IOException {
        DataOutputStream f = new DataOutputStream(new FileOutputStream(new File(dir, name)));
        f.writeInt(rows.length);
        f.writeInt(rows.length == 0 ? 0 : rows[0].length);
        for (String[] r : rows) {
            for (String s : r) {
                f.writeUTF(s);
            }
        }
        f.close();
    }
}
