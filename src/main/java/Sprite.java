import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's sprite: solid-colour modules, frames placing modules, timed animations of frames.
 * Entry (little-endian): u8 S image sets, u16 M, M x (u16 w, u16 h, u8 kind 0, S x u32 ARGB),
 * then a block: u16 F, F x (u8 P, P x (u16 module, s16 dx, s16 dy)), u16 A, A x (u8 N,
 * N x (u16 frame, u8 ticks)). dx,dy are relative to the draw anchor; a setFrameData entry is one
 * bare block. Flags: bit0 flips X, bit1 flips Y.
 */
public class Sprite {
    // [image set][module]; renderScene reads images[imageSet][tile] directly.
    public Image[][] images;
    public int imageSet;
    // The angle a script last gave an actor drawing this sprite (set together, never read back).
    public int rotation, offset;
    private int[] widths;
    private int[] heights;
    // [module][image set]
    private int[][] colors;
    // [frame] = (module, dx, dy) triples
    private int[][] frames;
    // [anim] = (frame, ticks) pairs
    private int[][] anims;
    // Playback of drawAnimation, per anim: current aframe (count = finished) and ticks shown.
    private int[] animPos;
    private int[] animTick;
    private byte[] data;
    private int pos;

    private int u8() {
        return data[pos++] & 0xFF;
    }

    private int u16() {
        return u8() | u8() << 8;
    }

    /** Parses one entry and builds the images of every set; null gives an empty sprite. */
    public void load(byte[] d, int off) {
        data = d;
        pos = off;
        int sets = d == null ? 1 : u8();
        int count = d == null ? 0 : u16();
        widths = new int[count];
        heights = new int[count];
        colors = new int[count][sets];
        for (int i = 0; i < count; i++) {
            widths[i] = u16();
            heights[i] = u16();
            u8();
            for (int s = 0; s < sets; s++) {
                colors[i][s] = u8() | u8() << 8 | u8() << 16 | u8() << 24;
            }
        }
        readBlock();
        images = new Image[sets][count];
        for (int s = 0; s < sets; s++) {
            loadImages(s, 0, -1, -1);
        }
    }

    public void setFrameData(byte[] d) {
        data = d;
        pos = 0;
        readBlock();
    }

    private void readBlock() {
        frames = new int[data == null ? 0 : u16()][];
        for (int i = 0; i < frames.length; i++) {
            int[] f = frames[i] = new int[u8() * 3];
            for (int j = 0; j < f.length; j += 3) {
                f[j] = u16();
                f[j + 1] = (short) u16();
                f[j + 2] = (short) u16();
            }
        }
        anims = new int[data == null ? 0 : u16()][];
        for (int i = 0; i < anims.length; i++) {
            int[] a = anims[i] = new int[u8() * 2];
            for (int j = 0; j < a.length; j += 2) {
                a[j] = u16();
                a[j + 1] = u8();
            }
        }
        data = null;
        finishLoading();
    }

    /** Builds the missing images first..last (-1 = all) of one set; callers always pass copy -1. */
    public void loadImages(int set, int first, int last, int copy) {
        if (set < 0 || set >= images.length) {
            return;
        }
        Image[] row = images[set];
        for (int i = first; i >= 0 && i < row.length && (last < 0 || i <= last); i++) {
            if (row[i] == null) {
                int[] px = new int[widths[i] * heights[i]];
                for (int p = 0; p < px.length; p++) {
                    px[p] = colors[i][set];
                }
                row[i] = Image.createRGBImage(px, widths[i], heights[i], true);
            }
        }
    }

    /** Restarts every animation's playback. */
    public void finishLoading() {
        animPos = new int[anims.length];
        animTick = new int[anims.length];
    }

    public void setPalette(int set) {
        if (set >= 0 && set < images.length) {
            imageSet = set;
        }
    }

    public int getFrameCount(int anim) {
        return anim < 0 || anim >= anims.length ? 0 : anims[anim].length / 2;
    }

    /** Ticks (game frames) that aframe shows; 1 when out of range. */
    public int frameDuration(int anim, int aframe) {
        return aframe < 0 || aframe >= getFrameCount(anim) ? 1 : anims[anim][aframe * 2 + 1];
    }

    public int getWidth(int module) {
        return module < 0 || module >= widths.length ? 0 : widths[module];
    }

    public int getHeight(int module) {
        return module < 0 || module >= heights.length ? 0 : heights[module];
    }

    /** Draws one module with its top-left corner at x,y, flipped in place per flags. */
    public void draw(Graphics g, int module, int x, int y, int flags) {
        if (module >= 0 && module < widths.length) {
            // Flip X is TRANS_MIRROR (2), flip Y TRANS_MIRROR_ROT180 (1), both TRANS_ROT180 (3).
            g.drawRegion(images[imageSet][module], 0, 0, widths[module], heights[module],
                    (flags & 1) << 1 | (flags & 2) >> 1, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** r = {left, top, right, bottom} of the aframe's parts (part -1 = all), as drawn at x,y. */
    public void getBounds(int[] r, int anim, int aframe, int part, int x, int y, int flags) {
        r[0] = r[1] = Integer.MAX_VALUE;
        r[2] = r[3] = Integer.MIN_VALUE;
        parts(null, r, anim, aframe, part, x, y, flags);
        if (r[0] > r[2]) {
            r[0] = r[2] = x;
            r[1] = r[3] = y;
        }
    }

    /** The last two ints are 0 at every call and unused. */
    public void drawFrame(Graphics g, int anim, int aframe, int x, int y, int flags, int unused1, int unused2) {
        parts(g, null, anim, aframe, -1, x, y, flags);
    }

    // Draws the parts with g, or else widens r around them; out-of-range indices are skipped.
    private void parts(Graphics g, int[] r, int anim, int aframe, int part, int x, int y, int flags) {
        if (aframe < 0 || aframe >= getFrameCount(anim) || anims[anim][aframe * 2] >= frames.length) {
            return;
        }
        int[] f = frames[anims[anim][aframe * 2]];
        for (int j = 0; j < f.length; j += 3) {
            int m = f[j];
            if (m >= widths.length || part >= 0 && part != j / 3) {
                continue;
            }
            int px = (flags & 1) != 0 ? x - f[j + 1] - widths[m] : x + f[j + 1];
            int py = (flags & 2) != 0 ? y - f[j + 2] - heights[m] : y + f[j + 2];
            if (g != null) {
                draw(g, m, px, py, flags);
            } else {
                r[0] = Math.min(r[0], px);
                r[1] = Math.min(r[1], py);
                r[2] = Math.max(r[2], px + widths[m]);
                r[3] = Math.max(r[3], py + heights[m]);
            }
        }
    }

    /**
     * Draws anim's current aframe and advances it by one tick. A looping anim wraps and returns
     * true on the wrap; a one-shot anim holds its last aframe and returns true once finished.
     */
    public boolean drawAnimation(Graphics g, int anim, boolean loop, int x, int y, int flags) {
        int n = getFrameCount(anim);
        if (n == 0) {
            return true;
        }
        int p = animPos[anim];
        drawFrame(g, anim, p < n ? p : n - 1, x, y, flags, 0, 0);
        if (p >= n) {
            return true;
        }
        if (++animTick[anim] < frameDuration(anim, p)) {
            return false;
        }
        animTick[anim] = 0;
        animPos[anim] = ++p < n ? p : loop ? 0 : n;
        return p >= n;
    }
}
