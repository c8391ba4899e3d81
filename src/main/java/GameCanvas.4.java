import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A Canvas that renders from static game state: map tiles into a buffer, then actors, HUD and
 * overlays onto the screen.
 */
final class GameCanvas extends Canvas implements Runnable {
    public static Sprite mainSprites;
    public static Sprite hudSprite;
    private static Sprite bodySprite;
    private static Sprite bgSprite;
    private static Sprite cursorSpriteA;
    public static Actor ghostActor;
    private static Sprite loadingBar;
    public static Sprite iconSprite;
    public static Sprite cursorSprite2;
    private static Sprite[] equipSprites = new Sprite[2];
    public static Sprite[] sprites;
    public static Graphics graphics;
    private static int hintCount = 2;
    private static int state;
    private static int mode;
    public static int frameCounter;
    public static int cameraX;
    public static int cameraY;
    public static int offsetX;
    public static int frameCount;
    public static int minY;
    public static int tickCounter;
    public static int[] counters2 = new int[4];
    public static Actor currentActor;
    public static Actor activePlayer;
    private static int currentSlot = -1;
    public static boolean inputLocked;
    private static Image bufferImage;
    private static Graphics bufferGraphics = null;
    public static boolean busy2;
    public static byte currentAction;
    private static int cameraShift;
    public static Actor[] actors = null;
    private static int[] counters = new int[4];
    private static int animSequence = -1;
    private static int animFrame = 0;
    private static int animTick = 0;
    private static int scrollOffset = 0;
    private static String[] stringTable;
    public static int screenState = 0;
    private static int menuCursor;
    public static boolean debugMode;
    private static int[] savedScreens;
    private static int[] savedSubStates;
    private static int[] savedLocals;
    private static int stackDepth;
    public static int letterboxTarget;
    private static int letterbox;
    public static int animTimer;
    public static int coinCount;
    public static int currentLevel;
    private static int[] cursorStyles;
    public static Actor player;
    public static int spawnCount;
    public static Actor[] actorPool;
    public static int actorCount;
    private static Actor[] sortedActors;
    private static int sortedActorCount;
    private static Actor[] scriptActors;
    private static int scriptActorCount;
    public static byte[] actorSlots;
    private static Sprite backgroundSprite;
    private static int mapWidth;
    private static int mapPixelWidth;
    private static byte[][] layerA;
    private static byte[][] layerB;
    private static int mapLevelWidth;
    private static String[][] textTable;
    public static byte[] metaBytes;
    private static int dialogMode;
    private static boolean fadeActive;
    private static int fadeRemaining;
    private static int fadeColor;
    private static int fadeMode;
    public static Item[] activeHeroes;
    private static boolean hasSkillA;
    private static boolean hasSkillB;

    private void renderScene() {
        Graphics g;
        // The off-screen buffer is created once, at screen size, and reused every frame.
        if (bufferImage == null || bufferGraphics == null) {
            bufferImage = Image.createImage(320, 240);
            bufferGraphics = bufferImage.getGraphics();
        }
        g = bufferGraphics;
        // Until the tile loop ends, the static graphics field points at the off-screen buffer. It
        // is put back before the buffer is copied to the screen.
        Graphics g2 = graphics;
        graphics = g;
        // parallax: the background moves across its own width while the camera crosses the map
        cameraShift = -((mapLevelWidth - 320) * cameraX) / (mapPixelWidth - 320);
        g.setClip(0, 0, 320, 240);
        if (backgroundSprite != null) {
            backgroundSprite.drawScrolled(g, 0, true, cameraShift, 0, 0);
        }
        int camX = cameraX;
        int camY = cameraY;
        int loopStartX = camX;
        int loopStartY = camY;
        // Integer division rounds toward zero, so a negative camera Y is pulled down one tile to
        // get the floor row. cameraY -10 starts at row -1, not row 0.
        if (loopStartY < 0) {
            loopStartY -= 24;
        }
        int tileStartX = loopStartX / 24;
        int tileStartY = loopStartY / 24;
        int tileEndX = (loopStartX + 320 - 1) / 24;
        int tileEndY = (loopStartY + 240 - 1) / 24;
        resetClip(0, 0, 320, 240);
        if (loopStartY < 0) {
            loopStartY += 24;
        }
        // Screen x of the first column, zero or negative when the camera is mid-tile. cameraX 50
        // gives column 2 at x -2.
        int tx = tileStartX * 24 - loopStartX;

        for (int col = tileStartX; col <= tileEndX; col++) {
            int ty = tileStartY * 24 - loopStartY;
            for (int row = tileStartY; row <= tileEndY; row++) {
                int idx = col + row * mapWidth;
                int px = tx;
                int py = ty;
                Graphics g3 = g;
                int tz = idx;
                int drawX = px;
                int drawY = py;
                for (int layer = 0; layer < 2; layer++) {
                    // 255 marks an empty cell. The range check skips rows above the map, whose
                    // index is negative.
                    if (tz >= 0 && tz < layerA[layer].length && (layerA[layer][tz] & 0xFF) != 255) {
                        int flip = 0;
                        int tile = layerA[layer][tz] & 0xFF;
                        // two flip bits per tile, four tiles per byte
                        int b = layerB[layer][tz >> 2] & 0xFF;
                        // The first tile of each byte sits in the top two bits. For tz 5 this
                        // reads byte 1 with shift 2, so bits 4 and 5.
                        int shift = 3 - (tz & 3);
                        int flipBits = (b >> (shift << 1) & 3);
                        if (flipBits != 0) {
                            // These are MIDP Sprite transforms: bit 0 gives TRANS_MIRROR (2), bit
                            // 1 gives TRANS_MIRROR_ROT180 (1), and both together give TRANS_ROT180
                            // (3).
                            if ((flipBits & 1) != 0) flip = 2;
                            if ((flipBits & 2) != 0) flip |= 1;
                        }
                        Sprite src = equipSprites[layer];
                        // Anchor 20 is TOP|LEFT. Layer 1 is drawn after layer 0, so it covers it.
                        g3.drawRegion(src.images[src.imageSet][tile], 0, 0, 24, 24, flip, drawX, drawY, 20);
                    }
                }
                ty += 24;
            }
            tx += 24;
        }
        graphics = g2;
        // Everything after this draws straight onto the screen over the finished map.
        g2.drawImage(bufferImage, 0, 0, 0);
        sortedActorCount = 0;
        for (int idx = 0; idx < actorCount; idx++) {
            Actor monster;
            if (actorPool[idx] != null) {
                monster = actorPool[idx];
                if (monster.isActive() || (monster.flags & 0x10) != 0 || (monster.flags & 0x100) != 0) {
                    insertActorSorted(monster);
                }
            }
        }

        if (hasActiveScript()) {
            for (int idx = 0; idx < scriptActorCount; idx++) {
                if (scriptActors[idx] != null) {
                    Actor hud = scriptActors[idx];
                    if (hud.isActive() && (hud.flags & 0x80) == 0) {
                        insertActorSorted(hud);
                    }
                }
            }
        }
        // The player joins the sorted list too, so both passes skip it by equals and draw it
        // between them.
        if ((player.flags & 0x80) == 0) insertActorSorted(player);
        resetClip(0, 0, 320, 240);
        // actors behind the player
        for (int idx = 0; idx < sortedActorCount; idx++) {
            // During a fade these actors are left out here and drawn above the overlay instead.
            if (fadeActive && sortedActors[idx].fadeLayer <= -1) {
                continue;
            }
            Actor monster = sortedActors[idx];
            // Actors level with the player go in this pass, so the player covers them. Types 100
            // and 75 are drawn in the HUD pass instead. Type 72 always goes in the front pass.
            if (monster.type == 100 || monster.type == 75 || monster.posY > player.posY || monster.equals(player) || monster.type == 72) {
                continue;
            }
            monster.draw();
            if (monster.attached != null && monster.attached.isActive() && (monster.attached.flags & 0x80) == 0) {
                monster.attached.draw();
            }
        }
        player.draw();
        if (player.attached != null && player.attached.isActive() && (player.attached.flags & 0x80) == 0) {
            player.attached.draw();
        }
        // Player actions 90 to 95 show the ghost on top of the player with animation action-90.
        // For example, action 92 gives animation 2.
        if (player.action == 90 || player.action == 91 || player.action == 92 || player.action == 93 || player.action == 94 || player.action == 95) {
            ghostActor.direction = player.direction;
            ghostActor.posX = player.posX;
            ghostActor.posY = player.posY;
            ghostActor.flags = player.flags;
            ghostActor.resetAnimation();
            ghostActor.setAnimation(player.action - 90);
            ghostActor.draw();
        }
        // actors in front of the player
        for (int idx = 0; idx < sortedActorCount; idx++) {
            if (fadeActive && sortedActors[idx].fadeLayer <= -1) {
                continue;
            }
            Actor monster = sortedActors[idx];
            if (monster.type == 100 || monster.type == 75 || (monster.type != 72 && monster.posY <= player.posY) || (monster.type != 72 && monster.equals(player))) {
                continue;
            }
            monster.draw();
            if (monster.attached != null && monster.attached.isActive() && (monster.attached.flags & 0x80) == 0) {
                monster.attached.draw();
            }
        }
        if (fadeActive) {
            int col = 0;
            // The alpha goes in the top byte. A positive count runs down, so the overlay thins
            // from opaque. A negative count runs up toward zero, so it thickens. With fadeLength
            // 20, a count of 5 gives alpha 63 and -5 gives 191. fadeLength must be nonzero.
            if (fadeRemaining >= 0) col = fadeRemaining * 255 / TextRenderer.fadeLength << 24;
            else col = (TextRenderer.fadeLength + fadeRemaining) * 255 / TextRenderer.fadeLength << 24;
            col |= fadeColor;
            // Fade mode -1 ignores the countdown and covers the scene fully.
            if (fadeMode == -1) col = 0xFF000000 | fadeColor;
            TextRenderer.fillTranslucentRect(graphics, 0, 0, 320, 240, col);
            if (fadeRemaining > 0) {
                fadeRemaining--;
            } else if (fadeRemaining < 0) {
                fadeRemaining++;
            }
            // While fadeActive stays set, stopTrack runs on every frame that ends with the count
            // at zero.
            if (fadeRemaining == 0) stopTrack();
            // these actors stay visible above the fade
            for (int idx = 0; idx < sortedActorCount; idx++) {
                if (sortedActors[idx].fadeLayer <= -1 || sortedActors[idx].type == 84 || sortedActors[idx].type == 90 || sortedActors[idx].type == 91 || sortedActors[idx].type == 87 || sortedActors[idx].type == 93 || sortedActors[idx].type == 94 || sortedActors[idx].type == 95 || sortedActors[idx].type == 46 || sortedActors[idx].type == 47 || sortedActors[idx].type == 48 || sortedActors[idx].type == 61 || sortedActors[idx].type == 72) {
                    Actor monster = sortedActors[idx];
                    monster.draw();
                    if (monster.attached != null && monster.attached.isActive() && (monster.attached.flags & 0x80) == 0) {
                        monster.attached.draw();
                    }
                }
            }
            player.draw();
            if (player.attached != null && player.attached.isActive() && (player.attached.flags & 0x80) == 0) {
                player.attached.draw();
            }
        }
        // HUD pass: types 100 and 75 are drawn here above everything. Type 47 shows a bar only
        // while active, and types 61 and 72 only with showsHealthBar.
        for (int idx = 0; idx < actorCount; idx++) {
            if (actorPool[idx] != null) {
                Actor hud = actorPool[idx];
                if (hud.type == 100 || hud.type == 75) {
                    hud.draw();
                    continue;
                }
                if ((hud.type == 47 && hud.isActive() || hud.type == 61 || hud.type == 72) && hud.getHp() > 0) {
                    int width = 0;
                    int height = 0;
                    int x = 0;
                    int maxValue = 0;
                    int y = 0;
                    if (hud.type == 47) {
                        width = 200;
                        height = 5;
                        x = 60;
                        maxValue = hud.getMaxHp();
                        y = 175;
                    } else if (hud.type == 61) {
                        if (hud.showsHealthBar) {
                            width = 200;
                            height = 5;
                            x = 60;
                            maxValue = hud.getMaxHp();
                            y = 175;
                        } else {
                            continue;
                        }
                    } else if (hud.type == 72) {
                        if (hud.showsHealthBar) {
                            width = 200;
                            height = 5;
                            x = 60;
                            maxValue = hud.getMaxHp();
                            y = 175;
                        } else {
                            continue;
                        }
                    }
                    graphics.setColor(0xffffff);
                    graphics.drawRect(x, y, width + 1, height);
                    // below half health the bar blinks
                    if (hud.getHp() > (maxValue >> 1)) {
                        graphics.setColor(0xff00);
                    } else if (frameCounter % 2 == 0) {
                        graphics.setColor(0xff0000);
                    } else {
                        graphics.setColor(0xffffff);
                    }
                    // The bar width is proportional to HP: 30 of 120 gives 50 px. getMaxHp must be
                    // positive.
                    int w = hud.getHp() * width / maxValue;
                    // A living boss keeps at least 1 px. HP 1 of 500 would otherwise round to 0.
                    if (w == 0 && hud.getHp() > 0) {
                        w = 1;
                    }
                    graphics.fillRect(x + 1, y + 1, w, height - 1);
                }
            }
        }
        if (Actor.hintVisible) {
            int height = 0;
            String text = textTable[3][0];
            // 18 px per line plus 10 px padding: two lines make a 46 px box starting at y 194.
            // Integer.MIN_VALUE is black at half alpha.
            height = TextRenderer.countLines(text, 280) * 18 + 10;
            TextRenderer.fillTranslucentRect(graphics, 0, 240 - height, 320, height, Integer.MIN_VALUE);
            // Anchor 3 is HCENTER|VCENTER, which centres the text in the box.
            TextRenderer.drawWrapped(graphics, text, 160, 240 - height / 2, 280, 3);
            graphics.setColor(0x3274c2);
            graphics.fillRect(0, 240 - height - 2, 320, 1);
            graphics.setColor(0x4dd3ea);
            graphics.fillRect(0, 240 - height - 1, 320, 1);
        }
        Actor.drawEffects();
        if (actors != null) {
            for (int i = 0; i < actors.length; i++) {
                if (actors[i] != null) {
                    actors[i].drawOverlay(cameraX, cameraY);
                }
            }
        }
        Sprite spr = cursorSpriteA;
        // currentSlot starts at -1 and must be set to a valid slot before the first frame, or this
        // index and the level caption index fail. Any other style keeps cursorSpriteA.
        if (cursorStyles[currentSlot] == 0) {
            spr = cursorSpriteA;
        } else if (cursorStyles[currentSlot] == 1) {
            spr = bgSprite;
        } else if (cursorStyles[currentSlot] == 2) {
            spr = bodySprite;
        }
        animateSprites(spr);
        if (!hasActiveScript() || !inputLocked) {
            if (state != 20 || dialogMode != 2) {
                if (player != null && player.width > 0 && player.height > 0) {
                    graphics.setClip(0, 0, 320, 240);
                    hudSprite.drawFrame(graphics, 0, 0, 0, 1, 0, 0, 0);
                    // The HUD frame holds a full bar, and the black rect hides the missing part of
                    // its 103 px. HP 60 of 100 covers x 137 with width 41. While animTimer is
                    // positive, the shown value starts animTimer lower and catches up by one each
                    // frame. getMaxHp must be positive.
                    if (animTimer <= 0) {
                        graphics.setColor(0);
                        graphics.fillRect(76 + (103 * player.getHp()) / player.getMaxHp(), 28, (103 * (player.getMaxHp() - player.getHp())) / player.getMaxHp(), 4);
                    } else {
                        graphics.setColor(0);
                        graphics.fillRect(76 + (103 * (player.getHp() - animTimer)) / player.getMaxHp(), 28, (103 * (player.getMaxHp() - (player.getHp() - animTimer))) / player.getMaxHp(), 4);
                        animTimer--;
                    }
                    // The MP bar works the same way, 102 px wide from x 68, with coinCount as the
                    // catch-up count. getMaxMp must be positive.
                    if (coinCount <= 0) {
                        graphics.setColor(0);
                        graphics.fillRect(68 + (102 * player.getMp()) / player.getMaxMp(), 44, (102 * (player.getMaxMp() - player.getMp())) / player.getMaxMp(), 4);
                    } else {
                        graphics.setColor(0);
                        graphics.fillRect(68 + (102 * (player.getMp() - coinCount)) / player.getMaxMp(), 44, (102 * (player.getMaxMp() - (player.getMp() - coinCount))) / player.getMaxMp(), 4);
                        coinCount--;
                    }
                    hudSprite.drawFrame(graphics, 19, 0, 40, 193, 0, 0, 0);
                    int itemStartX = 25;
                    int itemStartY = 24;
                    hasSkillA = false;
                    hasSkillB = false;
                    // hasSkillA means some hero has id 24 and hasSkillB means id 25. Frames 20 and
                    // 21 are drawn for whichever is absent.
                    for (int i = 0; i < activeHeroes.length; i++) {
                        if (activeHeroes[i] != null && activeHeroes[i].getId() >= 0) {
                            if (!hasSkillA && activeHeroes[i].getId() == itemStartY) {
                                hasSkillA = true;
                            }
                            if (!hasSkillB && activeHeroes[i].getId() == itemStartX) {
                                hasSkillB = true;
                            }
                        }
                    }
                    if (!hasSkillA) {
                        hudSprite.drawFrame(graphics, 20, 0, 40, 193, 0, 0, 0);
                    }
                    if (!hasSkillB) {
                        hudSprite.drawFrame(graphics, 21, 0, 40, 193, 0, 0, 0);
                    }
                    graphics.setColor(0);
                    graphics.fillRect(65 + (108 * player.getStrength()) / player.getMaxStrength(), 311, (108 * (player.getMaxStrength() - player.getStrength())) / player.getMaxStrength(), 4);
                    TextRenderer.drawSmallText(graphics, "" + player.getStrength() + "/" + player.getMaxStrength(), 120, 316, 1);
                    //HP
                    TextRenderer.drawSmallText(graphics, "" + player.getHp() + "/" + player.getMaxHp(), 122, 32, 1);
                    //MP
                    TextRenderer.drawSmallText(graphics, "" + player.getMp() + "/" + player.getMaxMp(), 122, 49, 1);
                    // Anchor 24 is TOP|RIGHT, against the right edge. The level number is shown
                    // starting from 1.
                    TextRenderer.drawText(graphics, String.valueOf(textTable[0][10]) + " " + (currentLevel + 1) + textTable[2][currentSlot + 0], 320, 0, 24);
                }
            }
        }
        // letterbox bars move toward their target height in steps of 20
        if (letterboxTarget != letterbox) {
            int step = letterboxTarget - letterbox;
            // Within 20 of the target, snap to it so the bars never overshoot. Going from 0 to 50
            // takes 20, 40, 50.
            if (step > -20 && step < 20) {
                letterbox = letterboxTarget;
            } else {
                letterbox += step > 0 ? 20 : -20;
            }
        }
        graphics.setClip(0, 0, 320, 240);
        if (letterbox > 0) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 320, letterbox);
            graphics.fillRect(0, 240 - letterbox, 320, letterbox);
        }
        if (hasActiveScript() && inputLocked) {
            String message = textTable[0][20];
            drawMessage(message, "", false, false);
        }
        // currentAction counts down the frames of the flash.
        if (currentAction > 0) {
            TextRenderer.drawFlash(graphics);
            currentAction--;
        }
    }

    /**
     * index must be 0 to 3, the length of counters.
     */
    public static void incrementCounter(int index) {
        counters[index]++;
    }

    private static void resetCounters() {
        for (int i = 0; i < 4; i++) {
            counters[i] = 0;
        }
    }

    private static void drawLoadingBar(int current, int maxValue) {
        // Anchor 17 is TOP|HCENTER. maxValue must be nonzero. 31 of 62 shows 50% and slides the
        // bar by 160 px.
        TextRenderer.drawLabel(graphics, new StringBuffer().append((current * 100) / maxValue).append("%").toString(), 160, 215, 17);
        graphics.setClip(0, 0, 320, 240);
        if (loadingBar != null) {
            loadingBar.drawScrolled(graphics, 0, true, (current * 320) / maxValue, 185, 0);
        }
    }

    private static void drawScrollingText() {
        graphics.setClip(0, 0, 320, 240);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 320, 240);
        hudSprite.drawFrame(graphics, 4, 0, 0, 0, 0, 0, 0);
        // frameCounter timeline: frames 0 to 62 show loading, 65 to 84 the sprite walks in, and
        // from 85 it idles and the prompt blinks for 5 of every 10 frames.
        if (frameCounter <= 62) {
            drawLoadingBar(frameCounter, 62);
        } else if (frameCounter > 85 && frameCounter % 10 < 5) {
            TextRenderer.drawText(graphics, textTable[0][9], 148, 200, 17);
        }
        graphics.setClip(0, 0, 320, 240);
        if (frameCounter < 65) {
            animSequence = -1;
            animFrame = 0;
            animTick = 0;
        } else if (frameCounter < 85) {
            // The walk-in goes from x 350 at frame 65 to x 170 at frame 84.
            int offsetX = 350 - (190 * (frameCounter - 65)) / 20;
            int offsetY = 0;
            if (animSequence == -1 || animFrame >= sprites[0].frameCount(animSequence)) {
                animSequence = 2;
                animFrame = 0;
                animTick = 0;
            }
            sprites[0].drawFrame(graphics, animSequence, animFrame, offsetX, 190, 1, 0, 0);
            animTick++;
            if (animTick >= sprites[0].frameDuration(animSequence, animFrame)) {
                animFrame++;
                animTick = 0;
            }
            // Clearing the sequence here makes frame 85 start a fresh idle sequence at 162 plus
            // TextRenderer.random(0, 3).
            if (frameCounter == 84) {
                animSequence = -1;
                animFrame = 0;
                animTick = 0;
            }
        } else {
            if (animSequence == -1 || animFrame >= sprites[0].frameCount(animSequence)) {
                animSequence = 162 + TextRenderer.random(0, 3);
                animFrame = 0;
                animTick = 0;
            }
            sprites[0].drawFrame(graphics, animSequence, animFrame, 160, 190, 1, 0, 0);
            animTick++;
            if (animTick >= sprites[0].frameDuration(animSequence, animFrame)) {
                animFrame++;
                animTick = 0;
            }
        }
        TextRenderer.drawColoredText(graphics, new StringBuffer().append(textTable[0][10]).append(" ").append(currentLevel + 1).toString(), 160, 20, 0xff0000, 17);
        TextRenderer.drawText(graphics, textTable[2][0 + currentSlot], 160, 40, 17);
        String content = textTable[2][12 + currentSlot];
        // The split lines are cached. A later call with another currentSlot reuses them unless
        // stringTable is cleared.
        if (stringTable == null) {
            stringTable = TextRenderer.splitLines(content, 270);
        }
        int lineCount = stringTable.length;
        int blockHeight = lineCount * 18;
        // Clip to the text block so lines draw only inside it.
        graphics.setClip(0, 75, 320, blockHeight);
        for (int i = 0; i < lineCount; i++) {
            TextRenderer.drawColoredText(graphics, stringTable[i], 160, 75 + i * 18, 0xffa500, 17);
        }
        if (frameCounter > 62 && blockHeight > 108) {
            scrollOffset++;
        }
        if (scrollOffset > blockHeight + 108) {
            scrollOffset = 0;
        }
        graphics.setClip(0, 0, 320, 240);
    }

    private static void pushState() {
        // Pre-increment leaves slot 0 unused. The saved arrays need room for the deepest push plus
        // one.
        stackDepth++;
        savedScreens[stackDepth] = state;
        savedSubStates[stackDepth] = screenState;
        savedLocals[stackDepth] = menuCursor;
        // A pushed screen starts with its cursor at 0.
        menuCursor = 0;
    }

    private static void popState() {
        state = savedScreens[stackDepth];
        screenState = savedSubStates[stackDepth];
        menuCursor = savedLocals[stackDepth];
        stackDepth--;
        // The restored screen restarts its frame count, and busy2 is recomputed for it.
        frameCounter = 0;
        updateScreenFlags();
    }

    private static void updateScreenFlags() {
        busy2 = false;
        // busy2 is true only for states 14 to 17 and 20.
        if (state == 20 || state == 15 || state == 14 || state == 17 || state == 16) {
            busy2 = true;
        }
    }

}
