import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas driven by its own thread. run() is a state machine with one switch case per screen, and
 * the loop ends when state becomes 13.
 */
final class GameCanvas extends Canvas implements Runnable
{
    public static Sprite sprite;
    public static Sprite uiSprite;
    private static Sprite sceneSprite;
    private static Sprite particleSprite;
    private static Sprite tileSprite;
    private static Sprite labelSprite;
    public static Sprite extraSprite;
    public static Sprite overlaySprite;
    private static Sprite logoSprite;
    public static Sprite[] sprites;
    public static Graphics graphics;
    private static int skipFrames = 2;
    private static boolean painted;
    private static int state;
    private static int resumeState;
    public static int tick;
    private static long frameStart;
    private static long frameTime;
    private static boolean paused;
    public static int offsetX;
    public static int offsetY;
    public static int areaWidth;
    public static int areaHeight;
    public static int scrollX;
    public static int scrollY;
    public static int[] bounds = new int[4];
    public static int speed = 2;
    public static Actor focusActor;
    public static Actor cameraActor;
    private static boolean confirmOpen;
    private static Sprite titleSprite;
    private static boolean titleIntroDone = false;
    private static boolean titleShown = false;
    private static long titleStartTime = 0L;
    private static int chapterId = -1;
    private static int progress;
    public static boolean clockPaused;
    public static boolean busy;
    public static byte mode;
    public static boolean active;
    public static Actor[] actors = null;
    public static int[] mapData;
    public static int[] layerData;
    public static int[] objectData;
    private static int[] stats = new int[4];
    public static int menuId = 0;
    private static int pageIndex;
    private static int[][] menus;
    public static int[] flags;
    public static boolean enabled;
    private static boolean continueGame;
    public static int letterboxHeight;
    private static int cameraOffset;
    public static int mapWidth;
    public static int mapHeight;
    public static int tileSize;
    public static int chapter;
    public static byte[] chapterScenes;
    public static Actor player;
    public static Actor partner;
    public static int score;
    public static byte[] buffer;
    private static Sprite mapSprite;
    private static int mapPixelWidth;
    private static String[][] texts;
    public static byte[] saveData;
    private static int creditsY;
    private static Image splashImage;
    private static boolean soundEnabled;
    private static boolean musicEnabled;
    private static int pendingTrack;
    private static boolean muted;
    private static Actor portrait;
    private static int dialogType;
    private static int dialogLine;
    private static int dialogLastLine;
    private static String[] dialogLines;
    private static int[] dialogPositions;
    private static int[] dialogMarks;
    private static int dialogStep;
    private static int dialogTyped;
    static int skipKey;
    private static boolean fading;
    private static int fadeCount;
    private static int fadeColor;
    private static int fadeMode;
    private static Item[] items;
    private static Item[] shopItems;
    private static byte[] inventoryData;
    public static Item[] equipment;
    public static int equipIndex;
    private static byte[] headerBytes;
    private int statCursor;
    private static int shopCursor;
    private static int shopScroll;
    private static int shopCount;
    private static Sprite worldSprite;
    private static int worldRow;
    private static int chapterCursor;
    private static boolean choosingChapter;
    private static int[] chapterPoints;
    private static boolean loadChapter;
    public static String[][] tables;

    /**
     * Each pass draws one frame for the current state and calls repaint(). It then waits for
     * painted to become true and pads the frame to at least 66 ms. While paused is true, a pass
     * does nothing at all.
     */
    public final void run()
    {
        // Full-screen mode is set once, before the first frame; every screen below clips and fills
        // a 320x240 area.
        setFullScreenMode(true);
        // State 13 ends the loop and quits. Only case 9 sets it here, by assigning state directly
        // rather than through setState().
        while (state != 13)
        {
            if (!paused)
            {
                // frameStart is the base for both the 66 ms frame padding and the play-time
                // counter at the end of the pass.
                frameStart = System.currentTimeMillis();
                // Cleared before drawing. The wait after repaint() spins until it is true again.
                painted = false;
                try
                {
                    switch (state)
                    {
                        case 0:
                            setState(1);
                            break;

                        // Loading runs one chunk per tick, and the bar shows tick out of 13. The
                        // order matters: the resource opened at tick 8 is read at ticks 8–10 and
                        // closed at tick 11. Frame data must be attached at tick 10 before the
                        // sprites are scattered or built at tick 11. Tick 4 loads nothing.
                        case 1:
                            graphics.setClip(0, 0, 320, 240);

                            graphics.setColor(0);
                            graphics.fillRect(0, 0, 320, 240);

                            drawLoadingBar(tick, 13);

                            if (tick == 1)
                            {
                                // With no stored record, a fresh 2048-byte record is made and byte
                                // 0 is set to 1. State 11 reads byte 0 == 1 as a new game.
                                saveData = SaveStore.load("GOH");
                                if (saveData == null)
                                {
                                    writeByte(saveData = new byte[2048], 0, 1);
                                }
                                else
                                {
                                    // The header block starts at offset 23 of the save record, and
                                    // the inventory starts at offset 126 of the header. State 11
                                    // repeats these two copies when a game is restored.
                                    copyBytes(saveData, 23, headerBytes);

                                    copyBytes(headerBytes, 126, inventoryData);
                                }
                            }
                            else if (tick == 2)
                            {
                                tables = DataLoader.loadTables();
                            }
                            else if (tick == 3)
                            {
                                String[][] sa = DataLoader.loadItems();
                                // Items are indexed by position, and setId(i) makes each id equal
                                // to that index.
                                items = new Item[sa.length];
                                for (int i = 0; i < sa.length; i++)
                                {
                                    items[i] = new Item();

                                    items[i].load(sa[i]);
                                    items[i].setId(i);
                                }

                                // Fixed shop list of 15 item ids in display order; the ids are not
                                // sequential. Adding an entry means growing the array as well.
                                shopItems = new Item[15];
                                shopItems[0] = findSlotById(0);
                                shopItems[1] = findSlotById(1);
                                shopItems[2] = findSlotById(2);
                                shopItems[3] = findSlotById(3);
                                shopItems[4] = findSlotById(9);
                                shopItems[5] = findSlotById(10);
                                shopItems[6] = findSlotById(11);
                                shopItems[7] = findSlotById(12);
                                shopItems[8] = findSlotById(24);
                                shopItems[9] = findSlotById(25);
                                shopItems[10] = findSlotById(6);
                                shopItems[11] = findSlotById(7);
                                shopItems[12] = findSlotById(8);
                                shopItems[13] = findSlotById(15);
                                shopItems[14] = findSlotById(16);
                            }

                            else if (tick == 5)
                            {
                                loadSounds();
                            }
                            else if (tick == 6)
                            {
                                TextRenderer.init();
                            }
                            else if (tick == 7)
                            {
                                loadStrings(0);
                                loadStrings(1);
                                loadStrings(2);
                                loadStrings(3);
                            }
                            else if (tick == 8)
                            {

                                // Resource "/2" stays open across ticks 8 to 11. The loadSprite()
                                // and readSection() calls depend on it being open, so keep them
                                // between this line and closeResource().
                                openResource("/2");
                                uiSprite = loadSprite(0);
                                worldSprite = loadSprite(1);
                            }
                            else if (tick == 9)
                            {
                                tileSprite = loadSprite(2);
                                particleSprite = loadSprite(4);
                                sceneSprite = loadSprite(6);
                            }
                            else if (tick == 10)
                            {
                                // Sections 3, 5 and 7 carry the frame data for the sprites loaded
                                // from sections 2, 4 and 6.
                                byte[] offsets = readSection(3);
                                tileSprite.setFrameData(offsets);

                                offsets = readSection(5);
                                particleSprite.setFrameData(offsets);

                                offsets = readSection(7);
                                sceneSprite.setFrameData(offsets);
                            }
                            else if (tick == 11)
                            {
                                // Particles are scattered only after their frame data was set at
                                // tick 10. The resource is closed after the last read.
                                scatterSprites(particleSprite);
                                closeResource();

                                // The ui and world sprites get no frame-data section; their frames
                                // are built here, after the resource is closed.
                                uiSprite.prepareFrames(0, 0, -1, -1);
                                uiSprite.buildFrames();
                                worldSprite.prepareFrames(0, 0, -1, -1);
                                worldSprite.buildFrames();
                            }
                            else if (tick == 12)
                            {
                                portrait = new Actor();
                                portrait.sprite = uiSprite;
                                portrait.posX = 0;
                                // Every dialog mark is reset to the same value, 0xC0000000.
                                for (int i = 0; i < dialogMarks.length; i++)
                                {
                                    dialogMarks[i] = -1073741824;
                                }
                            }
                            else if (tick >= 13)
                            {
                                // Compared with >= rather than ==, so a tick that skips past 13
                                // still leaves loading.
                                setState(3);
                            }
                            break;

                        // One yes/no question. Both answers go to the title state 4. One turns
                        // sound and music off; the other turns them on and queues track 0.
                        case 3:
                            graphics.setClip(0, 0, 320, 240);

                            graphics.setColor(0);
                            graphics.fillRect(0, 0, 320, 240);

                            TextRenderer.drawText(graphics, texts[0][21], 160, 120, 3);

                            showMessage(texts[0][16], texts[0][15], true, false);

                            if (isKeyDown(262144))
                            {
                                soundEnabled = musicEnabled = false;
                                setState(4);
                            }
                            else if (isKeyDown(131072))
                            {
                                soundEnabled = musicEnabled = true;
                                setState(4);

                                queueMusic(0);
                            }
                            break;

                        case 4:
                            graphics.setClip(0, 0, 320, 240);

                            // The title sprite is loaded only on the first tick, and only if an
                            // earlier visit did not already load it.
                            if (tick == 1 && titleSprite == null)
                            {
                                loadResources(0);

                                playTrack(10, 1, 0);
                            }

                            if (!fading)
                            {
                                if (!titleIntroDone)
                                {
                                    titleSprite.drawAnimation(graphics, 0, true, 0, 0, 0);
                                    // The start time is taken on the first intro frame drawn, not
                                    // when the state was entered.
                                    if (titleStartTime == 0L)
                                    {
                                        titleStartTime = System.currentTimeMillis();
                                    }

                                    // Because of short-circuit evaluation, animation 1 is not
                                    // drawn at all until a full second has passed. Once it reports
                                    // done, the intro moves on to animation 2.
                                    if (System.currentTimeMillis() - titleStartTime > 1000L && titleSprite.drawAnimation(graphics, 1, false, 0, 0, 0))
                                    {
                                        titleIntroDone = true;
                                    }

                                }
                                else if (!titleShown && titleSprite.drawAnimation(graphics, 2, false, 0, 0, 0))
                                {
                                    titleShown = true;
                                }

                            }

                            if (titleShown)
                            {
                                titleSprite.drawFrame(graphics, 3, 0, 0, 0, 0, 0, 0);

                                logoSprite.drawAnimation(graphics, 0, false, 120, 0, 0);

                                animateSprites(particleSprite);
                                drawCursorAt(129, 0);

                                // blinking "press key" prompt
                                if (tick % 10 < 5)
                                {
                                    // Visible on 5 of every 10 ticks. At 66 ms or more per frame,
                                    // that is at least about 0.33 s on and 0.33 s off.
                                    TextRenderer.drawText(graphics, texts[0][9], 160, 120, 17);
                                }

                                if (isKeyDown(32))
                                {
                                    setState(5);
                                }
                            }

                            // fadeCount moves one step toward zero per frame from either side. A
                            // positive count gives falling opacity: with fadeFrames 10, a count of
                            // 10 gives alpha 255 and 5 gives 127. A negative count gives rising
                            // opacity: -10 gives 0 and -5 gives 127.
                            if (fading)
                            {
                                int alpha = 0;
                                if (fadeCount >= 0)
                                {
                                    alpha = fadeCount * 255 / TextRenderer.fadeFrames;
                                    alpha = alpha << 24;
                                }
                                else
                                {
                                    alpha = (TextRenderer.fadeFrames + fadeCount) * 255 / TextRenderer.fadeFrames;
                                    alpha = alpha << 24;
                                }

                                // Alpha sits in the top byte and fadeColor supplies the RGB bits.
                                // fadeMode -1 overrides the count and draws fully opaque.
                                alpha |= fadeColor;
                                if (fadeMode == -1)
                                {
                                    alpha = 0xff000000 | fadeColor;
                                }

                                TextRenderer.fillAlpha(graphics, 0, 0, 320, 240, alpha);

                                if (fadeCount > 0)
                                {
                                    fadeCount--;
                                }
                                else if (fadeCount < 0)
                                {
                                    fadeCount++;
                                }

                                // fading is not cleared here, so stopTrack() runs on every frame
                                // this block is reached with the count at zero.
                                if (fadeCount == 0)
                                {
                                    stopTrack();
                                }
                            }
                            break;

                        case 5:
                            graphics.setClip(0, 0, 320, 240);

                            // The title sprite is reloaded if this menu is entered without it, for
                            // instance after reset().
                            if (titleSprite == null)
                            {
                                loadResources(0);
                            }

                            if (titleSprite != null)
                            {
                                titleSprite.drawFrame(graphics, 3, 0, 0, 0, 0, 0, 0);
                            }

                            animateSprites(particleSprite);
                            if (menuId == 0)
                            {
                                logoSprite.drawAnimation(graphics, 0, false, 120, 0, 0);

                                TextRenderer.fillAlpha(graphics, 0, 0, 320, 240, 0xa0000000);
                            }
                            else
                            {
                                uiSprite.drawFrame(graphics, 15, 0, 0, 0, 0, 0, 0);

                                uiSprite.drawFrame(graphics, 4, 0, 0, 0, 0, 0, 0);
                            }

                            drawMenu(menuId, 160);

                            // While the delete dialog is open the selection does not move, but
                            // handleKey() still runs for the menu.
                            if (confirmOpen)
                            {
                                drawDeleteDialog();
                            }
                            else
                            {
                                int menuLen = menus[menuId].length;
                                if (menuId == 2)
                                {
                                    // Menu 2 shows one entry beyond progress until progress
                                    // reaches 10. Progress 3 gives 4 entries; progress 10 gives
                                    // 10.
                                    menuLen = progress >= 10 ? progress : progress + 1;
                                }

                                moveSelection(menuLen);
                            }

                            handleKey(menuId);
                            break;

                        // Help pages: 11 tips taken from texts[0][120] to texts[0][130], with
                        // pageIndex wrapping at both ends.
                        case 7:
                        {
                            int ix = 120 + pageIndex;
                            String tip = texts[0][ix];

                            graphics.setClip(0, 0, 320, 240);

                            uiSprite.drawFrame(graphics, 15, 0, 0, 0, 0, 0, 0);
                            uiSprite.drawFrame(graphics, 4, 0, 0, 0, 0, 0, 0);
                            labelSprite.drawFrame(graphics, 18, 0, 160, 38, 0, 0, 0);

                            int width = TextRenderer.countLines(tip);
                            // width holds the tip's line count. tipH is half the panel height
                            // above centre and tipW is the full panel height. With 2 lines, tipH =
                            // 27 and tipW = 67, so the panel spans y 88 to 154.
                            int tipH = (width + 1) * 18 / 2;
                            int tipW = width * 18 + 31;

                            TextRenderer.fillAlpha(graphics, 0, 120 - tipH - 5, 320, tipW, 0x80000000);

                            // Two-pixel rules in two colours: one above the panel, one under the
                            // heading, one at the bottom. With 2 lines they sit at y 86–87,
                            // 106–107 and 154–155.
                            graphics.setColor(3306690);
                            graphics.fillRect(0, (120 - tipH) - 7, 320, 1);

                            graphics.setColor(5100522);
                            graphics.fillRect(0, (120 - tipH) - 6, 320, 1);

                            graphics.setColor(3306690);
                            graphics.fillRect(0, (120 - tipH) + 13, 320, 1);

                            graphics.setColor(5100522);
                            graphics.fillRect(0, (120 - tipH) + 14, 320, 1);

                            graphics.setColor(5100522);
                            graphics.fillRect(0, (120 - tipH) + tipW - 6, 320, 1);

                            graphics.setColor(3306690);
                            graphics.fillRect(0, (120 - tipH) + tipW - 5, 320, 1);

                            TextRenderer.drawTitle(graphics, texts[0][118], 160, (120 - tipH) - 1 - 3, 17);
                            TextRenderer.drawColorText(graphics, tip, 160, (120 - tipH) + 21, 0xffa500, 17);

                            // The page number is shown 1-based: pageIndex 0 is drawn as "1/11".
                            TextRenderer.drawNumber(graphics, (pageIndex + 1) + "/" + 11, 165, 200, 1);
                            uiSprite.drawFrame(graphics, 8, tick % uiSprite.getFrameCount(8), 115, 195, 0, 0, 0);
                            uiSprite.drawFrame(graphics, 9, tick % uiSprite.getFrameCount(9), 205, 195, 0, 0, 0);

                            showMessage(texts[0][18], "", true, false);

                            if (isKeyDown(262144))
                            {
                                popState();
                            }
                            else if (isKeyDown(4112))
                            {
                                if (--pageIndex < 0)
                                {
                                    pageIndex = 10;
                                }
                            }
                            else if (isKeyDown(8256) && ++pageIndex >= 11)
                            {
                                pageIndex = 0;
                            }
                            break;
                        }

                        // States 8 and 19 share one text screen. State 8 shows texts[1][0] over
                        // the dimmed title image; state 19 shows an empty string. Only state 19
                        // can go on to state 11.
                        case 8:
                        case 19:
                        {
                            graphics.setClip(0, 0, 320, 240);

                            graphics.setColor(0);
                            graphics.fillRect(0, 0, 320, 240);

                            if (state == 8 && titleSprite != null)
                            {
                                if (titleSprite != null)
                                {
                                    titleSprite.drawFrame(graphics, 3, 0, 0, 0, 0, 0, 0);
                                }

                                TextRenderer.fillAlpha(graphics, 0, 0, 320, 240, 0xd0000000);
                            }
                            // The text is clipped to rows 10 to 209, and the full clip is restored
                            // before the footer is drawn.
                            graphics.setClip(0, 10, 320, 200);
                            String omsg = "";
                            if (state == 8)
                            {
                                omsg = texts[1][0];
                            }
                            TextRenderer.drawParagraph(graphics, omsg, 160, creditsY, 17);
                            creditsY = 10;
                            if (TextRenderer.measureHeight(omsg) + creditsY < -6)
                            {
                                creditsY = 200;
                            }

                            graphics.setClip(0, 0, 320, 240);

                            showMessage(texts[0][18], "", true, false);
                            // The state test comes after the key test, so in state 8 this key
                            // falls through to the check below.
                            if (isKeyDown(131072) && state == 19)
                            {
                                setState(11);
                                break;
                            }
                            if (isKeyDown(262144))
                            {
                                popState();
                            }
                            break;
                        }

                        // Both keys are ignored until splashImage has been set. One key starts a
                        // LoaderTask thread and sleeps 100 ms; the other ends the main loop.
                        case 9:
                            if (splashImage != null)
                            {
                                graphics.drawImage(splashImage, 0, 0, 0);
                            }

                            if (isKeyDown(131072) && splashImage != null)
                            {
                                new Thread(new LoaderTask()).start();
                                try
                                {
                                    Thread.sleep(100L);
                                }
                                catch (InterruptedException _ex)
                                {
                                }
                            }

                            if (isKeyDown(262144) && splashImage != null)
                            {
                                state = 13;
                            }
                            break;

                        case 10:
                            // For the first skipFrames frames, resetInput() runs before
                            // runFrame(). State 11 sets skipFrames to 2 just before switching
                            // here.
                            if (skipFrames > 0)
                            {
                                resetInput();
                            }

                            runFrame();
                            if (skipFrames > 0)
                            {
                                skipFrames--;
                            }
                            break;

                        case 11:
                        {
                            handleKey2();

                            // runLoadStep() is called on every frame. The key and the tick > 85
                            // test are only checked once it returns true. At 66 ms or more per
                            // frame, that is at least about 5.7 s.
                            if (runLoadStep(tick) && isKeyDown(32) && tick > 85)
                            {
                                // Save byte 0 is 1 for a new record and 2 once a game has started.
                                // Byte 1 holds progress and byte 2 holds the chapter.
                                boolean isNew = saveData[0] == 1;
                                if (!isNew)
                                {
                                    if (continueGame || loadChapter)
                                    {
                                        player.resetStats();

                                        progress = saveData[1];
                                        chapter = saveData[2];

                                        copyBytes(saveData, 23, headerBytes);

                                        if (!loadChapter && !continueGame)
                                        {
                                            player.mapId = readShort(headerBytes, 0);
                                            player.posX = readShort(headerBytes, 2);
                                            player.posY = readShort(headerBytes, 4);
                                            player.direction = readShort(headerBytes, 6);
                                            player.flipped = readShort(headerBytes, 8) == 1;

                                            stats[0] = readShort(headerBytes, 10);
                                            stats[2] = readShort(headerBytes, 12) * 1000;
                                        }

                                        loadChapter = false;

                                        // Header integers are 4 bytes apart. hp is at 14,
                                        // skillPoints at 106, the four statPoints at 110 to 122,
                                        // and the inventory starts at 126. This order must match
                                        // the layout the header is written in.
                                        player.hp = readInt(headerBytes, 14);
                                        player.maxHp = readInt(headerBytes, 18);
                                        player.mp = readInt(headerBytes, 22);
                                        player.maxMp = readInt(headerBytes, 26);
                                        player.exp = readInt(headerBytes, 30);
                                        player.nextExp = readInt(headerBytes, 34);
                                        player.level = readInt(headerBytes, 38);

                                        player.baseAttack = readInt(headerBytes, 42);
                                        player.baseDefense = readInt(headerBytes, 46);
                                        player.baseAgility = readInt(headerBytes, 50);
                                        player.baseLuck = readInt(headerBytes, 54);
                                        player.minAttack = readInt(headerBytes, 58);
                                        player.maxAttack = readInt(headerBytes, 62);
                                        player.defense = readInt(headerBytes, 66);
                                        player.agility = readInt(headerBytes, 70);
                                        player.hitRate = readInt(headerBytes, 74);
                                        player.dodgeRate = readInt(headerBytes, 78);
                                        player.money = readInt(headerBytes, 82);
                                        player.kills = readInt(headerBytes, 86);
                                        player.strength = readInt(headerBytes, 90);
                                        player.vitality = readInt(headerBytes, 94);
                                        player.dexterity = readInt(headerBytes, 98);
                                        player.intellect = readInt(headerBytes, 102);
                                        player.skillPoints = readInt(headerBytes, 106);

                                        player.statPoints[0] = readInt(headerBytes, 110);
                                        player.statPoints[1] = readInt(headerBytes, 114);
                                        player.statPoints[2] = readInt(headerBytes, 118);
                                        player.statPoints[3] = readInt(headerBytes, 122);

                                        copyBytes(headerBytes, 126, inventoryData);
                                        loadPlayers();
                                    }
                                    // In both branches the current map id goes into header offset
                                    // 0, and save byte 0 becomes 2, so the next load is not
                                    // treated as new. Only the new-game branch calls save()
                                    // immediately.
                                    writeShort(headerBytes, 0, (short) player.mapId);

                                    writeByte(saveData, 0, 2);
                                }
                                else
                                {
                                    writeShort(headerBytes, 0, (short) player.mapId);

                                    writeByte(saveData, 0, 2);
                                    save();
                                }

                                continueGame = false;
                                clearFocus();
                                resetCamera();
                                stopTrack();

                                playTrack(15, 0, 0);

                                // Every entry into play starts with camera offset 120 and no
                                // letterbox.
                                cameraOffset = 120;
                                letterboxHeight = 0;

                                int[] areas = new int[4];

                                mapSprite.getBounds(areas, 0, 0, -1, 0, 0, 0);
                                // Map pixel width is the right bound minus the left bound. Bounds
                                // 0 and 640 give 640.
                                mapPixelWidth = areas[2] - areas[0];

                                skipFrames = 2;
                                setState(10);
                            }
                            break;
                        }

                        // Pause screen: any key returns to resumeState. chapterId -1 means no
                        // chapter is active, so menu track 0 is queued instead of chooseTrack().
                        case 12:
                            TextRenderer.fillPanel(graphics, 0, 0, 320, 240, 0);

                            graphics.setColor(0xffffff);
                            TextRenderer.drawText(graphics, "按任意键继续游戏", 160, 120, 3);

                            if (anyKeyDown())
                            {
                                setState(resumeState);

                                if (musicEnabled)
                                {
                                    if (chapterId != -1)
                                    {
                                        chooseTrack();
                                    }
                                    else
                                    {
                                        queueMusic(0);
                                    }
                                }
                                // The pending track is queued unless muted, then cleared to -1 so
                                // it is not queued again on the next resume.
                                if (!muted)
                                {
                                    queueMusic(pendingTrack);
                                }

                                pendingTrack = -1;
                            }
                            break;

                        // Game over. Declining, or a confirm that returns false, resets the game
                        // and goes back to menu state 5. Only an accepted confirm revives the
                        // player in place.
                        case 14:
                        case 15:
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, 320, 240);

                            TextRenderer.drawText(graphics, texts[0][117], 160, 60, 3);
                            TextRenderer.drawTitle(graphics, texts[0][27], 160, 120, 3);

                            showMessage(texts[0][16], texts[0][15], true, false);
                            if (isKeyDown(262144))
                            {
                                reset();
                                setState(5);
                            }
                            else if (isKeyDown(131072))
                            {
                                // ConfirmDialog.confirm() runs inside the game thread, so no frame
                                // is drawn until it returns.
                                boolean confirm = ConfirmDialog.confirm(InfunGOH.instance, this, "原地复活，只需2元！", "212", "01", "01", "01", 20);

                                if (confirm)
                                {
                                    ConfirmDialog.record("01", 0);
                                    player.revive();

                                    hideNotify();
                                    showNotify();
                                }
                                else
                                {
                                    reset();
                                    setState(5);
                                }
                            }
                            break;

                        case 16:
                            renderScene();
                            renderSideOptionList(menuId, 0);
                            if (confirmOpen)
                            {
                                drawDeleteDialog();
                            }
                            // Any key resets tick to 0.
                            if (anyKeyDown())
                            {
                                tick = 0;
                            }
                            if (!confirmOpen)
                            {
                                moveSelection(menus[menuId].length);
                            }
                            handleKey(menuId);
                            break;

                        case 17:
                            renderOptionList(menuId, 0);
                            if (confirmOpen)
                            {
                                drawDeleteDialog();
                            }
                            if (anyKeyDown())
                            {
                                tick = 0;
                            }
                            if (!confirmOpen)
                            {
                                moveSelection(menus[menuId].length);
                            }
                            handleKey(menuId);
                            break;

                        // World screen. worldRow 0 to 2 are drawn 32 px apart from y 127. Moving
                        // up from row 0 switches to chapter selection, and moving down from the
                        // chapter list returns to row 0.
                        case 18:
                        {
                            uiSprite.drawFrame(graphics, 18, 0, 0, 0, 0, 0, 0);
                            worldSprite.drawAnimation(graphics, 3, false, 51, 127, 0);
                            if (progress == 10)
                            {
                                TextRenderer.drawOutlineText(graphics, "您已经通关!", 160, 145, 0xff0000, 1);
                            }

                            if (!choosingChapter)
                            {
                                worldSprite.drawAnimation(graphics, 0, false, 0, 0, 0);
                                worldSprite.drawAnimation(graphics, 4, true, 51, 127 + (worldRow << 5), 0);
                                uiSprite.drawAnimation(graphics, 10, true, 50, 145, 0);
                                if (worldRow < 2)
                                {
                                    uiSprite.drawAnimation(graphics, 11, true, 50, 205, 0);
                                }
                            }
                            else
                            {
                                worldSprite.drawAnimation(graphics, 1, false, 0, 0, 0);
                                // chapterPoints holds x,y pairs, so chapter n uses indices 2n and
                                // 2n+1.
                                worldSprite.drawAnimation(graphics, 2, true, chapterPoints[chapterCursor << 1], chapterPoints[(chapterCursor << 1) + 1], 0);

                                // Progress is capped at 9 for drawing, so only animations 5 to 14
                                // are used.
                                int shown = progress;
                                if (shown >= 10)
                                {
                                    shown = 9;
                                }
                                worldSprite.drawAnimation(graphics, shown + 5, false, 0, 0, 0);

                                uiSprite.drawAnimation(graphics, 8, true, 80, 40, 0);
                                uiSprite.drawAnimation(graphics, 9, true, 235, 40, 0);

                                // Title text is texts[0][10] plus the 1-based chapter number and
                                // the scene name. Chapter cursor 0 shows "1:".
                                String title = texts[0][10] + (chapterCursor + 1) + ":" + texts[2][chapterScenes[chapterCursor]];
                                TextRenderer.drawText(graphics, title, 145, 5, 1);
                            }

                            TextRenderer.drawSmallNumber(graphics, "" + player.getMoney(), 240, 180, 1);

                            showMessage("", texts[0][135], true, false);

                            if (choosingChapter)
                            {
                                if (isKeyDown(4112))
                                {
                                    // The cursor cycles through 0 to progress, never beyond 9.
                                    // With progress 3 it goes 0,1,2,3,0; with progress 10 it goes
                                    // 0 to 9.
                                    if (++chapterCursor > progress || chapterCursor >= 10)
                                    {
                                        chapterCursor = 0;
                                    }
                                }
                                else if (isKeyDown(8256))
                                {
                                    // Moving left from 0 jumps to progress, capped at 9.
                                    if (--chapterCursor < 0 && (chapterCursor = progress) >= 10)
                                    {
                                        chapterCursor = 9;
                                    }
                                }
                                else if (isKeyDown(196640))
                                {
                                    // the second chapter has to be bought first
                                    if (chapterCursor == 1 && !ConfirmDialog.confirm(InfunGOH.instance, this, "正版激活，只需4元！", "212", "01", "14", "01", 40))
                                    {
                                        reset();
                                        setState(5);
                                    }
                                    else
                                    {
                                        // chapter and chapterId are set before the progress check,
                                        // so they change even when nothing is loaded.
                                        chapter = chapterCursor;
                                        chapterId = chapterScenes[chapter];
                                        // A reachable chapter is written to save byte 2 and saved.
                                        // State 11 then restores stats with loadChapter set.
                                        if (chapter <= progress)
                                        {
                                            writeByte(saveData, 2, chapter);
                                            save();
                                            loadChapter = true;
                                            reset();
                                            setState(11);
                                        }
                                    }
                                }
                                else if (isKeyDown(33024))
                                {
                                    choosingChapter = false;
                                    worldRow = 0;
                                }
                            }
                            else if (isKeyDown(16388))
                            {
                                if (worldRow > 0)
                                {
                                    worldRow--;
                                }
                                else if (worldRow == 0)
                                {
                                    choosingChapter = true;
                                }
                            }
                            else if (isKeyDown(33024))
                            {
                                if (++worldRow > 2)
                                {
                                    worldRow = 2;
                                }
                            }
                            else if (isKeyDown(196640))
                            {
                                // All three rows reset the same shop fields and use menu 8. Row 0
                                // goes to state 21, row 1 to 22 and row 2 to 23.
                                switch (worldRow)
                                {
                                    case 0:
                                        openShop();
                                        pageIndex = 0;
                                        shopCursor = 0;
                                        shopScroll = 0;
                                        shopCount = 0;
                                        menuId = 8;
                                        setState(21);
                                        break;

                                    case 1:
                                        openShop();
                                        pageIndex = 0;
                                        shopCursor = 0;
                                        shopScroll = 0;
                                        shopCount = 0;
                                        menuId = 8;
                                        setState(22);
                                        break;

                                    case 2:
                                        openShop();
                                        pageIndex = 0;
                                        shopCursor = 0;
                                        shopScroll = 0;
                                        shopCount = 0;
                                        menuId = 8;
                                        setState(23);
                                        break;

                                    default:
                                        break;
                                }
                            }
                            break;
                        }

                        case 20:
                            graphics.setClip(0, 0, 320, 240);

                            renderScene();

                            switch (dialogType)
                            {
                                case 8:
                                {
                                    // Intro caption type. The letterbox is 70 while it shows and
                                    // drops to 35 when the player leaves.
                                    letterboxHeight = 70;

                                    int topX = -160;
                                    int bottomX = 480;
                                    // Steps 1 to 8 flash a white band on even steps (2, 4, 6, 8).
                                    // Steps 9 to 16 slide the top line in: step 9 gives x -120 and
                                    // step 16 gives 160. Steps 17 to 24 slide the bottom line:
                                    // step 17 gives 440 and step 24 gives 160.
                                    if (dialogStep < 8)
                                    {
                                        dialogStep++;
                                        if (dialogStep % 2 < 1)
                                        {
                                            graphics.setColor(0xffffff);
                                            graphics.fillRect(0, 70, 320, 100);
                                        }
                                    }
                                    else if (dialogStep < 16)
                                    {
                                        dialogStep++;
                                        topX = -160 + (dialogStep - 8) * 40;
                                    }
                                    else if (dialogStep < 24)
                                    {
                                        topX = 160;
                                        dialogStep++;
                                        bottomX = 480 - (dialogStep - 16) * 40;
                                    }
                                    else
                                    {
                                        bottomX = 160;
                                        topX = 160;
                                    }

                                    TextRenderer.drawTitle(graphics, dialogLines[0], topX, 35, 3);
                                    TextRenderer.drawTitle(graphics, dialogLines[1], bottomX, 205, 3);

                                    graphics.setColor(0);
                                    graphics.fillRect(0, 216, 320, 24);

                                    showMessage(texts[0][2], "", false, false);

                                    if (isKeyDown(262144))
                                    {
                                        letterboxHeight = 35;
                                        setState(10);
                                    }
                                    break;
                                }

                                case 4:
                                case 5:
                                case 0:
                                {
                                    int dlgY;

                                    // Types 4 and 5 start at y 60, and the others at 240, just off
                                    // the bottom.
                                    if (dialogType == 4 || dialogType == 5)
                                    {
                                        dlgY = 60;
                                    }
                                    else
                                    {
                                        dlgY = 240;
                                    }

                                    int len = TextRenderer.measureHeight(dialogLines[0]);
                                    int dlgH = len;

                                    // The box is at least 60 px tall and is pushed up so its
                                    // bottom stays at 237 or above. For type 0 with 40 px of text:
                                    // dlgH is 60, dlgY is 177, and the text is drawn at 177 +
                                    // (60-40)/2 = 187.
                                    if (dlgH < 60)
                                    {
                                        dlgH = 60;
                                    }

                                    if (dlgY + dlgH > 237)
                                    {
                                        dlgY = 237 - dlgH;
                                    }

                                    if (dialogType != 4 && dialogType != 5)
                                    {
                                        drawStrip(0, dlgY, 320, dlgH);

                                        uiSprite.drawFrame(graphics, 16, tick % uiSprite.getFrameCount(16), 312, (dlgY + dlgH) - 8, 0, 0, 0);
                                    }
                                    else
                                    {
                                        drawStrip(0, dlgY, 320, 240);
                                    }

                                    if (dialogType != 4 && dialogType != 5)
                                    {
                                        TextRenderer.drawParagraph(graphics, dialogLines[0], 160, dlgY + (dlgH - len >> 1), 1);
                                    }
                                    else
                                    {
                                        TextRenderer.drawTextBox(graphics, dialogLines[0], 160, 120 + dlgY, 160 * 2 - 10, 3);
                                    }

                                    // For type 5, levelUp() replaces the return to play; the break
                                    // skips setState(10).
                                    if (isKeyDown(65568) || isKeyHeld(skipKey))
                                    {
                                        if (dialogType == 5)
                                        {
                                            levelUp();
                                            break;

                                        }
                                        setState(10);
                                    }

                                    break;
                                }

                                case 1:
                                case 2:
                                case 3:
                                {
                                    graphics.setClip(0, 0, 320, 240);

                                    int fustY = 0;
                                    // Position 1 puts the strip at the bottom (y 125), and 2 or 3
                                    // put it at the top (y 10). Any other value leaves it at y 0
                                    // without changing the portrait action.
                                    if (dialogPositions[dialogLine] == 1)
                                    {
                                        fustY = 125;

                                        portrait.setAction(3);
                                    }
                                    else if (dialogPositions[dialogLine] == 2)
                                    {
                                        fustY = 10;

                                        portrait.setAction(3);
                                    }
                                    else if (dialogPositions[dialogLine] == 3)
                                    {
                                        fustY = 10;

                                        portrait.setAction(3);
                                    }

                                    drawStrip(0, fustY, 320, 80);

                                    // The portrait is drawn 50 px above the top of the strip.
                                    portrait.posY = fustY - 50;
                                    portrait.draw(0, 0);

                                    TextRenderer.drawColorText(graphics, dialogLines[dialogLine], 110, fustY + 4, 0xffa500, 16);

                                    String tips_c = texts[0][20];
                                    String tips_b = texts[0][17];

                                    showMessage(tips_c, tips_b, false, false);

                                    if (isKeyDown(196640))
                                    {
                                        // first finish typing the page, then turn the page, then go to the next line
                                        boolean pageDone = false;
                                        boolean lineDone = false;

                                        // Text is typed 3 characters per frame up to the current
                                        // page's length. The first press completes the page; the
                                        // next press turns it.
                                        int pix = TextRenderer.pageLength(dialogLines[dialogLine], 185, dialogStep, 5);
                                        if (dialogTyped < pix)
                                        {
                                            dialogTyped = pix;
                                        }
                                        else
                                        {
                                            pageDone = true;
                                        }

                                        if (pageDone)
                                        {
                                            // dialogStep counts wrapped lines shown, 5 per page.
                                            dialogStep += 5;

                                            int strLines = TextRenderer.countWrappedLines(dialogLines[dialogLine], 185);

                                            // Page count is the line count rounded up by 5. 12
                                            // lines give 3 pages, so dialogStep passes 5 and 10,
                                            // and the line is done when it reaches 15.
                                            if (strLines <= 5 || dialogStep / 5 > (strLines + 5 - 1) / 5 - 1)
                                            {
                                                lineDone = true;
                                            }
                                        }

                                        if (lineDone)
                                        {
                                            // Advancing stops at the last line. The step and typed
                                            // count restart for the new line.
                                            if (dialogLine < dialogLastLine)
                                            {
                                                dialogLine++;
                                            }

                                            dialogStep = 0;

                                            dialogTyped = 1;
                                        }
                                    }
                                    else if (isKeyDown(262144))
                                    {

                                        // This key skips straight to the last line, which triggers
                                        // the ending action below on this same frame.
                                        dialogLine = dialogLastLine;
                                    }
                                    else
                                    {
                                        if (dialogTyped < TextRenderer.pageLength(dialogLines[dialogLine], 185, dialogStep, 5))
                                        {
                                            dialogTyped += 3;
                                        }

                                    }

                                    if (dialogLine == dialogLastLine)
                                    {
                                        if (dialogType == 1)
                                        {
                                            // Finishing the ending dialog in chapter 10 sends the
                                            // game back to chapter 0 and the main menu.
                                            if (chapter == 10)
                                            {
                                                chapter = 0;
                                                chapterId = chapterScenes[chapter];
                                                reset();
                                                setState(5);
                                            }
                                            else
                                            {
                                                setState(10);
                                            }
                                        }
                                        else if (dialogType == 3)
                                        {
                                            levelUp();
                                        }
                                        else
                                        {
                                            setState(10);
                                        }
                                    }
                                    break;
                                }

                                default:
                                    break;
                            }

                            break;

                        case 21:
                            paintBuyScreen();
                            break;

                        case 22:
                            paintSellScreen();
                            break;

                        case 23:
                            drawForgeScreen();
                            break;

                        // Equipment comparison: slot 0 against the slot at equipIndex.
                        case 25:
                        {
                            graphics.setClip(0, 0, 320, 240);

                            uiSprite.drawFrame(graphics, 12, 0, 0, 0, 0, 0, 0);

                            Item attacker = equipment[0];
                            Item defender = equipment[equipIndex];

                            TextRenderer.drawSmallNumber(graphics, player.getLevel() + "", 98, 25, 0);

                            StringBuffer sb = new StringBuffer();

                            // Grades 1 to 3 add the name prefixes texts[0][69] to texts[0][71].
                            // Other grades show the bare name.
                            if (attacker.getGrade() == 1)
                            {
                                sb.append(texts[0][69] + attacker.getName());
                            }
                            else if (attacker.getGrade() == 2)
                            {
                                sb.append(texts[0][70] + attacker.getName());
                            }
                            else if (attacker.getGrade() == 3)
                            {
                                sb.append(texts[0][71] + attacker.getName());
                            }
                            else
                            {
                                sb.append(attacker.getName());
                            }

                            sb.append("^" + texts[0][104] + ":" + attacker.getMinAttack() + "-" + attacker.getMaxAttack());
                            sb.append("^" + texts[0][45] + ":" + attacker.getPrice());

                            TextRenderer.drawColorText(graphics, sb.toString(), 20, 156, 0xffa500, 0);

                            sb = new StringBuffer();
                            if (defender.getGrade() == 1)
                            {
                                sb.append(texts[0][69] + defender.getName());
                            }
                            else if (defender.getGrade() == 2)
                            {
                                sb.append(texts[0][70] + defender.getName());
                            }
                            else if (defender.getGrade() == 3)
                            {
                                sb.append(texts[0][71] + defender.getName());
                            }
                            else
                            {
                                sb.append(defender.getName());
                            }

                            sb.append("^" + texts[0][77] + ":" + defender.getDefense());
                            sb.append("^" + texts[0][45] + ":" + defender.getPrice());

                            TextRenderer.drawColorText(graphics, sb.toString(), 170, 156, 0xffa500, 0);

                            TextRenderer.drawSmallNumber(graphics, String.valueOf(player.getMaxHp()), 178, 49, 4);
                            TextRenderer.drawSmallNumber(graphics, String.valueOf(player.getMaxMp()), 178, 72, 4);
                            TextRenderer.drawSmallNumber(graphics, String.valueOf(player.getMinAttack() + "-" + player.getMaxAttack()), 178, 95, 4);
                            TextRenderer.drawSmallNumber(graphics, String.valueOf(player.getDefense()), 178, 118, 4);
                            TextRenderer.drawSmallNumber(graphics, String.valueOf(player.getAgility()), 178, 141, 4);

                            showMessage(texts[0][18], "", true, false);
                            if (isKeyDown(262144))
                            {
                                popState();
                            }
                            break;
                        }

                        case 26:
                        {
                            graphics.setClip(0, 0, 320, 240);

                            uiSprite.drawFrame(graphics, 13, 0, 0, 0, 0, 0, 0);

                            TextRenderer.drawSmallNumber(graphics, player.getLevel() + "", 98, 25, 0);

                            labelSprite.drawFrame(graphics, 25, 0, 160, 50, 0, 0, 0);
                            labelSprite.drawFrame(graphics, 21, 0, 140, 80, 0, 0, 0);
                            labelSprite.drawFrame(graphics, 22, 0, 140, 100, 0, 0, 0);
                            labelSprite.drawFrame(graphics, 23, 0, 140, 120, 0, 0, 0);
                            labelSprite.drawFrame(graphics, 24, 0, 140, 140, 0, 0, 0);
                            labelSprite.drawFrame(graphics, 26, 0, 90, 220, 0, 0, 0);

                            TextRenderer.drawNumber(graphics, player.getFreePoints() + "", 140, 220, 0);

                            TextRenderer.drawNumber(graphics, player.statPoints[0] + "", 200, 80, 1);
                            TextRenderer.drawNumber(graphics, player.statPoints[1] + "", 200, 100, 1);
                            TextRenderer.drawNumber(graphics, player.statPoints[2] + "", 200, 120, 1);
                            TextRenderer.drawNumber(graphics, player.statPoints[3] + "", 200, 140, 1);

                            // Stat rows are 20 px apart from y 72, and the cursor wraps within 0
                            // to 3.
                            uiSprite.drawAnimation(graphics, 9, true, 220, 72 + statCursor * 20, 0);

                            // The tips for the four stats are texts[0][105] to texts[0][108].
                            int ix = 105 + statCursor;
                            String tip = texts[0][ix];
                            TextRenderer.drawText(graphics, tip, 25, 170, 0);

                            showMessage(texts[0][18], "", true, false);
                            if (isKeyDown(262144))
                            {
                                popState();
                            }
                            else if (isKeyDown(33024))
                            {
                                statCursor++;
                                if (statCursor > 3)
                                {
                                    statCursor = 0;
                                }
                            }
                            else if (isKeyDown(16388))
                            {
                                statCursor--;
                                if (statCursor < 0)
                                {
                                    statCursor = 3;
                                }
                            }
                            else if (isKeyDown(4112))
                            {
                                if (player.getFreePoints() > 0)
                                {
                                }
                            }
                            else if (isKeyDown(8256) && player.getFreePoints() > 0)
                            {
                                // spend one free point on the selected stat
                                player.addFreePoints(-1);
                                player.statPoints[statCursor]++;

                                // Strength and dexterity recompute derived stats through
                                // updateStats(). Vitality and intellect instead add 1 to max HP or
                                // max MP.
                                if (statCursor == 0)
                                {
                                    player.addStrength(1);
                                    player.updateStats();
                                }
                                else if (statCursor == 1)
                                {
                                    player.addVitality(1);
                                    player.addMaxHp(1);
                                }
                                else if (statCursor == 2)
                                {
                                    player.addDexterity(1);
                                    player.updateStats();
                                }
                                else if (statCursor == 3)
                                {
                                    player.addIntellect(1);
                                    player.addMaxMp(1);
                                }
                            }

                            break;
                        }

                        case 27:
                            drawPartyGrid();
                            break;

                        case 28:
                        {
                            graphics.setClip(0, 0, 320, 240);

                            uiSprite.drawFrame(graphics, 15, 0, 0, 0, 0, 0, 0);

                            TextRenderer.drawOutlineText(graphics, texts[0][30], 160, 13, 0xff0000, 1);

                            drawMenu(menuId, 160);

                            showMessage(texts[0][18], texts[0][135], true, false);

                            handleKey(menuId);

                            // pageIndex wraps over the entries of menus[14], not over the current
                            // menuId.
                            if (isKeyDown(16388))
                            {
                                if (--pageIndex < 0)
                                {
                                    pageIndex = menus[14].length - 1;
                                }
                            }
                            else if (isKeyDown(33024))
                            {
                                if (++pageIndex >= menus[14].length)
                                {
                                    pageIndex = 0;
                                }
                            }
                            else if (isKeyDown(196640))
                            {
                                // Six entries are appended as one group, in this order: index 0,
                                // product id, goods string, parameters, count 1 and type 0.
                                int i = 0;
                                int j = 1;
                                String spanid = "flag";
                                String productId = "10000000000";
                                int type = 0;

                                String parameters[] = MessageQueue.getParams(0);
                                // In detailed mode, goods is built by joining code, "BY", the
                                // model, a space, the platform, "513", the version and spanid.
                                // Otherwise it is just PlayerInfo.code.
                                String goods = PlayerInfo.detailed ? (new StringBuffer(String.valueOf(PlayerInfo.code))).append("BY").append(PlayerInfo.getModel()).append(" ").append(PlayerInfo.platform).append("513").append(PlayerInfo.version).append(spanid).toString() : PlayerInfo.code;

                                MessageQueue.queue.addElement(new Integer(i));
                                MessageQueue.queue.addElement(productId);
                                MessageQueue.queue.addElement(goods);
                                MessageQueue.queue.addElement(parameters);
                                MessageQueue.queue.addElement(new Integer(j));
                                MessageQueue.queue.addElement(new Integer(type));
                            }
                            break;
                        }

                        case 29:
                            if (isKeyDown(262144))
                            {
                                popState();
                            }
                            break;

                        default:
                            break;
                    }

                }
                catch (Exception exception)
                {
                    // Any exception thrown while running a state is printed and swallowed. The
                    // frame is still repainted and the loop carries on in the same state.
                    exception.printStackTrace();
                }

                repaint();

                // wait until paint() has drawn this frame
                while (!painted)
                {
                    try
                    {
                        // Waits in 60 ms sleeps for paint() to mark the frame as drawn.
                        Thread.sleep(60L);
                    }
                    catch (Exception _ex)
                    {
                    }

                }

                frameTime = System.currentTimeMillis() - frameStart;
                // Padding applies only when the measured time is between 1 and 65 ms. It yields
                // rather than sleeps until 66 ms have passed since frameStart.
                while (frameTime > 0L && frameTime < 66L)
                {
                    Thread.yield();
                    frameTime = System.currentTimeMillis() - frameStart;
                }

                // play time only counts while in game
                long now = System.currentTimeMillis();
                // Only in-game frames count toward play time. A gap of 1000 ms or more adds
                // nothing.
                if (state == 10 && !clockPaused && now > frameStart && now - frameStart < 1000L)
                {
                    // stats[2] holds play time in milliseconds; a 70 ms frame adds 70.
                    stats[2] += now - frameStart;
                }
            }
        }

        // Reached only after state becomes 13.
        InfunGOH.quit();
    }
}
