/*
 * Static drawing and utility routines for a 320x240 screen. Text routines wrap strings by a fixed
 * per-character width or split them on '^', then pass each line to drawStyledText, which measures,
 * aligns and draws it glyph by glyph in GameCanvas.labelFont. Fills and gradients share one 320x16
 * int buffer that each call refills and then draws in 16-row strips. Other routines cover
 * table-based trig, random numbers, reading string tables from resources, and keeping one record
 * per record store.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Static helpers drawing for a fixed 320x240 screen: fixed-point trig, text layout and drawing,
 * fills, data tables and single-record storage.
 */
public final class TextRenderer {
    // 256 steps per full turn, fixed point with 256 == 1.0; index 0 holds the peak value.
    private static int[] sineTable = new int[]{256, 255, 255, 255, 254, 254, 253, 252, 251, 249, 248, 246, 244, 243, 241, 238, 236, 234, 231, 228, 225, 222, 219, 216, 212, 209, 205, 201, 197, 193, 189, 185, 181, 176, 171, 167, 162, 157, 152, 147, 142, 136, 131, 126, 120, 115, 109, 103, 97, 92, 86, 80, 74, 68, 62, 56, 49, 43, 37, 31, 25, 18, 12, 6, 0, -6, -12, -18, -25, -31, -37, -43, -49, -56, -62, -68, -74, -80, -86, -92, -97, -103, -109, -115, -120, -126, -131, -136, -142, -147, -152, -157, -162, -167, -171, -176, -181, -185, -189, -193, -197, -201, -205, -209, -212, -216, -219, -222, -225, -228, -231, -234, -236, -238, -241, -243, -244, -246, -248, -249, -251, -252, -253, -254, -254, -255, -255, -255, -256, -255, -255, -255, -254, -254, -253, -252, -251, -249, -248, -246, -244, -243, -241, -238, -236, -234, -231, -228, -225, -222, -219, -216, -212, -209, -205, -201, -197, -193, -189, -185, -181, -176, -171, -167, -162, -157, -152, -147, -142, -136, -131, -126, -120, -115, -109, -103, -97, -92, -86, -80, -74, -68, -62, -56, -49, -43, -37, -31, -25, -18, -12, -6, 0, 6, 12, 18, 25, 31, 37, 43, 49, 56, 62, 68, 74, 80, 86, 92, 97, 103, 109, 115, 120, 126, 131, 136, 142, 147, 152, 157, 162, 167, 171, 176, 181, 185, 189, 193, 197, 201, 205, 209, 212, 216, 219, 222, 225, 228, 231, 234, 236, 238, 241, 243, 244, 246, 248, 249, 251, 252, 253, 254, 254, 255, 255, 255};
    private static Random random = new Random();
    // Length of a screen fade in frames; the fade start sets it, the fade draw divides by it.
    public static int fadeFrames = 10;
    // 320 pixels wide, 16 rows high.
    private static int[] lineBuffer = new int[5120];
    /**
     * Colour of the next glyph while drawStyledText runs; each call resets it to that call's
     * default colour.
     */
    private static int currentColor = 16753920;
    /**
     * Built on the first drawFlash call and then reused, so the per-pixel fill runs only once.
     */
    private static Image gradientImage = null;

    // Called once while loading. Nothing needs setting up: the font and buffers are static.
    public static void init() {
    }

    /**
     * Every character counts as GameCanvas.wideCharWidth, whatever its glyph, and lines break
     * mid-word once the width reaches lineWidth. With spacing 10 and width 185, each line holds 19
     * characters. Empty text gives no lines.
     */
    public static String[] splitLines(String text, int lineWidth) {
        Vector lines = new Vector();
        int textLength = text.length();
        StringBuffer buffer = new StringBuffer();
        int currentWidth = 0;
        for (int i = 0; i < textLength; i++) {
            currentWidth += GameCanvas.wideCharWidth;
            buffer.append(text.charAt(i));
            if (currentWidth >= lineWidth) {
                currentWidth = 0;
                lines.addElement(buffer.toString());
                buffer = new StringBuffer();
            }
        }
        // Keeps the last partial line, so a 40-character text with spacing 10 and width 185 gives
        // lines of 19, 19 and 2 characters.
        if (buffer.length() > 0) {
            lines.addElement(buffer.toString());
        }
        if (lines.size() > 0) {
            String[] result = new String[lines.size()];
            for (int i = 0; i < result.length; i++) {
                result[i] = (String) lines.elementAt(i);
            }
            return result;
        }
        return new String[0];
    }

    /**
     * Splits on each match and keeps empty parts between delimiters but drops a trailing empty
     * part: "a^b" gives {"a","b"}, "a^" gives {"a"} and "^a" gives {"","a"}. Text without the
     * delimiter comes back whole as one element, so the result always has at least one element.
     */
    public static String[] splitString(String text, String delimiter) {
        String remaining = text;
        StringBuffer buffer = null;
        Vector parts = new Vector();
        int position;
        if ((position = remaining.indexOf(delimiter)) >= 0) {
            while (position >= 0) {
                buffer = new StringBuffer();
                buffer.append(remaining.substring(0, position));
                parts.addElement(buffer.toString());
                // Steps one character past the match, so the delimiter is treated as one character
                // long, as '^' is.
                remaining = remaining.substring(position + 1);
                if (((position = remaining.indexOf(delimiter)) < 0) && (remaining != null) && (remaining.length() > 0)) {
                    parts.addElement(remaining);
                }
            }
        } else {
            parts.addElement(text);
        }
        if (parts.size() > 0) {
            String[] result = new String[parts.size()];
            for (int i = 0; i < result.length; i++) {
                result[i] = (String) parts.elementAt(i);
            }
            return result;
        }
        return null;
    }

    /**
     * Maps degrees onto the 256-step table: 90 gives index 64, which holds 0, and 180 gives index
     * 128, which holds -256.
     */
    public static int sin(int degrees) {
        // Adding 360 until the value is non-negative keeps the modulo and the index from going
        // negative, so -90 reads the same entry as 270.
        while (degrees < 0) {
            degrees += 360;
        }
        return sineTable[(degrees % 360 << 8) / 360];
    }

    /**
     * Scans the first quarter of the table for the pair of neighbouring entries that brackets
     * value and returns that step as degrees. Value 256 stops at step 0 and gives 1, and value 0
     * stops at step 63 and gives 90. Values outside 0 to 256 give -1.
     */
    public static int arcSin(int value) {
        if ((value > 256) || (value < 0)) return -1;
        for (int i = 0; i < 64; i++) {
            if ((sineTable[i] >= value) && (sineTable[i + 1] <= value)) {
                return (i + 1) * 90 / 64;
            }
        }
        return -1;
    }

    public static int cos(int degrees) {
        return sin(90 - degrees);
    }

    /**
     * Result lies from min up to but not including max, so randomRange(2, 5) gives 2, 3 or 4.
     * Equal bounds return that bound without drawing a number.
     */
    public static int randomRange(int min, int max) {
        if (max == min) return max;
        int value;
        if ((value = random.nextInt()) < 0) {
            value = -value;
        }
        return min + value % (max - min);
    }

    /**
     * range must be positive, since a modulo by zero throws ArithmeticException.
     */
    public static int randomInt(int range) {
        return Math.abs(random.nextInt()) % range;
    }

    // Approximates sqrt(dx * dx + dy * dy) with shifts only.
    public static int approxDistance(int dx, int dy) {
        if ((dx == 0) && (dy == 0)) return 0;
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        // result holds the smaller of the two absolute distances.
        int result = dx > dy ? dy : dx;
        // Computes larger plus about 3/8 of smaller, through shifts of one half, one quarter and
        // one eighth. For dx 30 and dy 40 this gives 70 - 15 - 7 + 3 = 51, against an exact 50.
        return dx + dy - (result >> 1) - (result >> 2) + (result >> 3);
    }

    /**
     * The shared line buffer is refilled on every call because drawGradient overwrites it. Strips
     * are always 320x16, and the clip trims them to the rectangle.
     */
    // Draws one 16-row strip of lineBuffer cut to the clip rectangle and the screen, since the
    // emulator's drawRGB ignores the clip.
    private static void drawStrip(Graphics g, int x, int yPos, int right, int bottom) {
        int left = Math.max(x, 0);
        int top = Math.max(yPos, 0);
        int w = Math.min(right, 320) - left;
        int h = Math.min(Math.min(bottom, yPos + 16), 240) - top;
        if (w > 0 && h > 0) {
            // The buffer offset skips rows and columns cut off at the top and left. For x = -10
            // and yPos = 0, drawing starts at column 10 of the strip, placed at screen x 0.
            g.drawRGB(lineBuffer, (top - yPos) * 320 + left - x, 320, left, top, w, h, true);
        }
    }

    /**
     * Fills all 16 rows of the shared buffer with one colour, so each strip can be drawn as-is and
     * trimmed by drawStrip.
     */
    public static void fillRectColor(Graphics g, int x, int y, int width, int height, int color) {
        for (int i = 0; i < lineBuffer.length; i++) {
            lineBuffer[i] = color;
        }
        g.setClip(x, y, width, height);
        // Steps down 16 rows at a time. With height 40, strips start at y, y + 16 and y + 32, and
        // drawStrip cuts the last one to 8 rows through the bottom limit.
        for (int yPos = y; yPos < y + height; yPos += 16) {
            drawStrip(g, x, yPos, x + width, y + height);
        }
        // Resets the clip to the full screen, which also drops any clip the caller had set.
        g.setClip(0, 0, 320, 240);
    }

    public static void drawGradient(Graphics g, int x, int y, int width, int height, int startColor, int endColor, int direction) {
        // Unsigned shift keeps the alpha byte between 0 and 255 even when the colour's top bit is
        // set.
        int startAlpha = startColor >>> 24;
        int startRed = startColor >> 16 & 0xFF;
        int startGreen = startColor >> 8 & 0xFF;
        int startBlue = startColor & 0xFF;
        int endAlpha = endColor >>> 24;
        int endRed = endColor >> 16 & 0xFF;
        int endGreen = endColor >> 8 & 0xFF;
        int endBlue = endColor & 0xFF;
        int alpha = 0;
        int red = 0;
        int green = 0;
        int blue = 0;
        g.setClip(x, y, width, height);
        for (int yPos = y; yPos < y + height; yPos += 16) {
            for (int row = 0; (row < 16) && ((height <= 16) || (yPos + 16 <= y + height) || (row <= yPos - y - height));
                 row++) {
                if (row == 0) {
                    for (int col = 0; col < 320; col++) {
                        // Each channel moves linearly from the start value at column 0 to the end
                        // value at column width. For width 100, red 200 falling to 0 is 100 at
                        // column 50. Columns past width go beyond the end value but are trimmed by
                        // the clip and drawStrip.
                        alpha = startAlpha - (startAlpha - endAlpha) * col / width;
                        red = startRed - (startRed - endRed) * col / width;
                        green = startGreen - (startGreen - endGreen) * col / width;
                        blue = startBlue - (startBlue - endBlue) * col / width;
                        lineBuffer[col + row * 320] = (alpha & 0xFF) << 24 | (red & 0xFF) << 16 |
                                (green & 0xFF) << 8 | blue & 0xFF;
                    }
                } else {
                    // Only row 0 is computed; the other rows copy it, since every row of the strip
                    // has the same colours.
                    System.arraycopy(lineBuffer, 0, lineBuffer, row * 320, 320);
                }
            }
            drawStrip(g, x, yPos, x + width, y + height);
        }
        g.setClip(0, 0, 320, 240);
    }

    /**
     * Draws the dark background inset by 2 pixels, then four corners from frame 0 with transforms
     * 0 to 3, then top and bottom tiles from frame 1 and side tiles from frame 2.
     */
    public static void drawPanel(Graphics g, int x, int y, int width, int height) {
        fillRectColor(g, x + 2, y + 2, width - 4, height - 4, -1610612736);
        int cornerWidth = GameCanvas.panelSprite.getWidth(0);
        int edgeWidth = GameCanvas.panelSprite.getWidth(1);
        int centerWidth = GameCanvas.panelSprite.getWidth(2);
        int cornerHeight = GameCanvas.panelSprite.getHeight(0);
        int edgeHeight = GameCanvas.panelSprite.getHeight(1);
        int centerHeight = GameCanvas.panelSprite.getHeight(2);
        GameCanvas.panelSprite.draw(g, 0, x, y, 0);
        GameCanvas.panelSprite.draw(g, 0, x + width - cornerWidth, y, 1);
        GameCanvas.panelSprite.draw(g, 0, x, y + height - cornerHeight, 2);
        GameCanvas.panelSprite.draw(g, 0, x + width - cornerWidth, y + height - cornerHeight, 3);
        // The clip cuts the last top and bottom tiles, which can run past the right corner because
        // width / edgeWidth tiles start after the left corner.
        g.setClip(x, y, width - 2, height);
        int tilesX = width / edgeWidth;
        for (int i = 0; i < tilesX; i++) {
            GameCanvas.panelSprite.draw(g, 1, x + cornerWidth + i * edgeWidth, y, 0);
            GameCanvas.panelSprite.draw(g, 1, x + cornerWidth + i * edgeWidth, y + height - edgeHeight, 0);
        }
        g.setClip(x, y, width, height - 2);
        // Side tiles are counted and clipped in the same way, along the height.
        int tilesY = height / centerHeight;
        for (int i = 0; i < tilesY; i++) {
            GameCanvas.panelSprite.draw(g, 2, x, y + cornerHeight + i * centerHeight, 0);
            GameCanvas.panelSprite.draw(g, 2, x + width - centerWidth, y + cornerHeight + i * centerHeight, 0);
        }
        g.setClip(0, 0, 320, 240);
    }

    /**
     * The position and size arguments are ignored. The whole 320x240 screen is always filled.
     */
    public static void fillScreen(Graphics g, int x, int y, int width, int height, int color) {
        g.setColor(color);
        g.fillRect(0, 0, 320, 240);
    }

    /**
     * Wraps at the fixed width 185, the same width getLineLength uses, so with spacing 10 a
     * 40-character text counts 3 lines.
     */
    public static int countWrappedLines(String text, int lineWidth) {
        String[] lines;
        if ((lines = splitLines(text, 185)) != null) {
            return lines.length;
        }
        return 0;
    }

    /**
     * Allows 18 pixels per '^'-separated line: "a^b" gives 36.
     */
    public static int getTextHeight(String text) {
        String[] lines;
        if ((lines = splitString(text, "^")) != null) {
            return 18 * lines.length;
        }
        return 0;
    }

    public static int getLineLength(String text, int unused1, int startLine, int unused2) {
        String[] lines = splitLines(text, 185);
        int totalLength = 0;
        for (int i = startLine; (i < startLine + 5) && (i < lines.length); i++) {
            totalLength += lines[i].length();
        }
        return totalLength;
    }

    public static void drawTitle(Graphics g, String text, int x, int y, int align) {
        String[] lines = splitLines(text, 210);
        for (int i = 0; i < lines.length; i++) {
            drawStyledText(g, lines[i], x, y + i * 18, 16753920, align);
        }
    }

    /**
     * Wraps at 230 and always centres each line on x = 160. Align 3 sets both the
     * horizontal-centre and vertical-centre bits in drawStyledText.
     */
    public static void drawTextBox(Graphics g, String text, int unused1, int y, int unused2, int align) {
        String[] lines = splitLines(text, 230);
        for (int i = 0; i < lines.length; i++) {
            drawStyledText(g, lines[i], 160, y + i * 18, 16753920, 3);
        }
    }

    public static void drawText(Graphics g, String text, int x, int y, int align) {
        drawStyledText(g, text, x, y, 16753920, align);
    }

    // Numbers, HUD values and the loading percentage are drawn as ordinary text: there is no
    // digit font.
    public static void drawNumber(Graphics g, String text, int x, int y, int align) {
        drawText(g, text, x, y, align);
    }

    public static void drawSmallNumber(Graphics g, String text, int x, int y, int align) {
        drawText(g, text, x, y, align);
    }

    public static void drawSmallText(Graphics g, String text, int x, int y, int align) {
        drawText(g, text, x, y, align);
    }

    public static void drawLabel(Graphics g, String text, int x, int y, int align) {
        drawText(g, text, x, y, align);
    }

    /**
     * Digits get 3 extra pixels and a space is a fixed 3 pixels, so numbers spread out and word
     * gaps stay narrow. splitLines does not use these widths.
     */
    private static int charWidth(char ch) {
        int width = 0;
        if ((ch >= '0') && (ch <= '9')) {
            width = GameCanvas.labelFont.charWidth(ch);
            width += 3;
        } else if (ch == ' ') {
            width = 3;
        } else {
            width = GameCanvas.labelFont.charWidth(ch);
        }
        return width;
    }

    // Text between '{' and '}' is drawn in red; the braces themselves are not drawn.
    public static void drawStyledText(Graphics g, String text, int x, int y, int defaultColor, int align) {
        // Width is measured first without the braces, so the alignment shift matches only the
        // glyphs that are drawn.
        g.setFont(GameCanvas.labelFont);
        int totalWidth = 0;
        for (int i = 0; i < text.length(); i++) {
            char ch;
            if (((ch = text.charAt(i)) == '{') || (ch == '}')) continue;
            totalWidth += charWidth(ch);
        }
        // Align bits follow the MIDP Graphics anchors: 8 (RIGHT) moves left by the full width, and
        // 1 (HCENTER) moves left by half of it.
        if ((align & 0x8) != 0) {
            x -= totalWidth;
        } else if ((align & 0x1) != 0) {
            x -= totalWidth >> 1;
        }
        // 32 (BOTTOM) raises the text by one 18-pixel line height and 2 (VCENTER) by half of it.
        // Other values draw from the top.
        if ((align & 0x20) != 0) {
            y -= 18;
        } else if ((align & 0x2) != 0) {
            y -= 9;
        }
        int xOffset = 0;
        currentColor = defaultColor;
        // Braces do not nest: any '}' returns to the default colour, and the colour is set again
        // before each glyph.
        for (int i = 0; i < text.length(); i++) {
            char ch;
            if ((ch = text.charAt(i)) == '{') {
                currentColor = 16711680;
            } else if (ch == '}') {
                currentColor = defaultColor;
            } else {
                g.setColor(currentColor);
                g.drawChar(ch, x + xOffset, y, 20);
                xOffset += charWidth(ch);
            }
        }
    }

    // The text in color over a one-pixel black outline.
    public static void drawOutlineText(Graphics g, String text, int x, int y, int color, int align) {
        // Four black passes offset by one pixel are drawn first, so the coloured pass drawn last
        // sits on top. Each pass measures the text again.
        drawStyledText(g, text, x - 1, y, 0, align);
        drawStyledText(g, text, x + 1, y, 0, align);
        drawStyledText(g, text, x, y - 1, 0, align);
        drawStyledText(g, text, x, y + 1, 0, align);
        drawStyledText(g, text, x, y, color, align);
    }

    /**
     * Always centres on x = 160, the middle of the 320-pixel screen, and passes the caller's
     * alignment on.
     */
    public static void drawCenteredText(Graphics g, String text, int unused1, int y, int align) {
        drawMultilineText(g, text, 160, y, 16753920, align);
    }

    /**
     * Splits on '^' instead of wrapping by width, with 18 pixels between lines.
     */
    public static void drawMultilineText(Graphics g, String text, int x, int y, int defaultColor, int align) {
        String[] lines = splitString(text, "^");
        for (int i = 0; i < lines.length; i++) {
            drawStyledText(g, lines[i], x, y + i * 18, defaultColor, align);
        }
    }

    public static void drawLines(Graphics g, String[] lines, int x, int y, int defaultColor, int align) {
        for (int i = 0; i < lines.length; i++) {
            // Every line is drawn with alignment 16, which sets none of the bits drawStyledText
            // checks, so each line starts at x and its top is at the line's y.
            drawStyledText(g, lines[i], x, y + i * 18, defaultColor, 16);
        }
    }

    /**
     * Null gives -1; other text gives at least 1, because splitString always returns one element
     * or more.
     */
    public static int countLines(String text) {
        if (text != null) {
            return splitString(text, "^").length;
        }
        return -1;
    }

    public static void drawFlash(Graphics g) {
        // The image is 16 pixels wide and 320 tall, enough for the 320-pixel top and bottom bars
        // once rotated.
        if (gradientImage == null) {
            short alpha = 0;
            short red = 0;
            short green = 0;
            short blue = 0;
            int[] buffer = new int[5120];
            for (int y = 0; y < 320; y++) {
                if (y == 0) {
                    for (int x = 0; x < 16; x++) {
                        // Alpha falls from 255 at column 0 to 255 - 15 * 255 / 16 = 16 at column
                        // 15, in one red tone, so each bar fades away from the screen edge.
                        alpha = (short) (255 - x * 255 / 16);
                        red = (short) (197 - x * 0 / 16);
                        green = (short) (0 - x * 0 / 16);
                        blue = (short) (0 - x * 0 / 16);
                        buffer[x + (y << 4)] = (alpha & 0xFF) << 24 | (red & 0xFF) << 16 |
                                (green & 0xFF) << 8 | blue & 0xFF;
                    }
                } else {
                    // Rows 1 to 319 copy row 0, since every row has the same fade.
                    System.arraycopy(buffer, 0, buffer, y << 4, 16);
                }
            }
            // Passing true keeps the per-pixel alpha, so the bars blend over the scene.
            gradientImage = Image.createRGBImage(buffer, 16, 320, true);
        }
        // Transforms 0, 2, 5 and 7 are none, mirror, rot90 and mirror-rot90, giving left, right,
        // top and bottom bars. Each slides inward as GameCanvas.flashFrames grows.
        g.drawRegion(gradientImage, 0, 0, 16, 240, 0, GameCanvas.flashFrames - 16, 0, 0);
        g.drawRegion(gradientImage, 0, 0, 16, 240, 2, 320 - GameCanvas.flashFrames, 0, 0);
        g.drawRegion(gradientImage, 0, 0, 16, 320, 5, 0, GameCanvas.flashFrames - 16, 0);
        g.drawRegion(gradientImage, 0, 0, 16, 320, 7, 0, 240 - GameCanvas.flashFrames, 0);
    }

    /**
     * Resource layout: a row count and a column count as ints, then rows * columns UTF strings in
     * row order. An IOException gives null.
     */
    public static String[][] loadCharacterData() {
        String fileName = "/character.dat";
        DataInputStream dataStream = new DataInputStream(fileName.getClass().getResourceAsStream(fileName));
        try {
            String[][] data = new String[dataStream.readInt()][dataStream.readInt()];
            for (int i = 0; i < data.length; i++) {
                for (int j = 0; j < data[i].length; j++) {
                    data[i][j] = dataStream.readUTF();
                }
            }
            dataStream.close();
            return data;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reads the same layout as loadCharacterData: two int dimensions, then the UTF strings in row
     * order.
     */
    public static String[][] loadItemData() {
        String fileName = "/items.dat";
        DataInputStream dataStream = new DataInputStream(fileName.getClass().getResourceAsStream(fileName));
        try {
            String[][] data = new String[dataStream.readInt()][dataStream.readInt()];
            for (int i = 0; i < data.length; i++) {
                for (int j = 0; j < data[i].length; j++) {
                    data[i][j] = dataStream.readUTF();
                }
            }
            dataStream.close();
            return data;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static byte[] readRecord(String recordName) {
        try {
            // Passing true creates the store if it is missing, so reading a new name leaves an
            // empty store behind and returns null.
            RecordStore store = RecordStore.openRecordStore(recordName, true);
            if (store.getNumRecords() <= 0) {
                store.closeRecordStore();
                return null;
            } else {
                // Only record 1 is read, matching writeRecord, which keeps everything in that one
                // record.
                byte[] record = store.getRecord(1);
                store.closeRecordStore();
                return record;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static boolean writeRecord(String recordName, byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore(recordName, true);
            // An empty store gets its first record through addRecord; after that record 1 is
            // overwritten. Any exception, such as a full store, gives false.
            if (store.getNumRecords() <= 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
