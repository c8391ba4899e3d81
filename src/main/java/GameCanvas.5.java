import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class GameCanvas extends Canvas implements Runnable {
    public static Sprite mainSprite;
    private static Sprite bodySprite;
    private static Sprite bgSprite;
    private static Sprite cursorSpriteA;
    private static Sprite shieldSprite;
    public static Actor ghostActor;
    public static Sprite iconSprite;
    private static Sprite overlaySprite;
    private static Sprite loadingBar;
    public static Sprite cursorSprite;
    public static Sprite cursorSprite2;
    private static Sprite menuBackground;
    private static Sprite[] equipSprites = new Sprite[2];
    public static Sprite[] sprites;
    public static Graphics graphics;
    private static int hintCount = 2;
    private static int state;
    public static int frameCounter;
    public static int score;
    public static int offsetX;
    public static int frameCount;
    public static int minX;
    public static int maxX;
    public static int boundY;
    public static int tickCounter;
    public static int[] inputFlags = new int[4];
    public static int stepSize = 2;
    public static Actor focusActor;
    public static Actor activePlayer;
    private static int blockState;

    // ---- Input ----
    private static boolean keyHeld;
    private static Sprite activeMenu;
    private static int currentSlot = -1;
    private static int clearedLevels;
    public static boolean busy;
    public static boolean inputLocked;
    public static byte currentAction;
    public static Actor[] actors = null;
    public static int[] valueTable;
    private static String[] stringTable;
    public static int screenState = 0;
    private static int menuCursor;
    private static int[][] menuItems;
    public static int[] markerTable;
    private static boolean awaitingConfirm;
    private static boolean cancelPending;
    public static int pendingCount;
    public static int bonus;
    public static int statusFlag;
    public static int currentLevel;
    public static byte[] slotLevels;
    private static byte[] bodyIndices;
    private static int[] cursorStyles;
    private static byte[] hatIndices;
    public static Actor player;
    public static Actor lastActor;
    public static int actorCapacity;
    public static Actor[] actorPool;
    public static int actorCount;
    private static int[] freeSlots;
    private static int freeCount;
    public static byte[] actorRecords;
    public static byte[] actorSlots;
    private static byte[] levelData;
    private static Sprite backgroundSprite;
    private static String[] levelFiles;
    private static int[] loadedFlags;
    private static boolean isReady;
    private static byte[][][] scriptTable;
    private static short[] scriptIds;
    private static short[] scriptStates;
    private static int[][] mapIndex;
    private static int selectedTarget;
    public static byte[] saveData;
    static int loadProgress;
    private static boolean hudHidden;
    private static boolean hudVisible;
    private static int currentTrack;
    private static int[] slotTable;
    private static int slotCursor;
    private static int lastSlot;
    private static int previousSlot;
    private static int bufferSize;
    private static byte[] extraData;
    private static byte[] progressData;
    private static int pageIndex;
    private static int itemIndex;
    private static int scrollOffset;
    private static int levelScroll;
    private static int pendingTarget;
    private static boolean itemMode;
    public static final Font font;

    /**
     * key selects the menu row of menuItems. keyHeld means a confirmation is open, and in that
     * state one mask cancels, another confirms and other keys are ignored.
     */
    private void handleKey(int key) {
        int i;
        if (keyHeld) {
            if (isKeyPressed(262144)) {
                keyHeld = false;
                frameCounter = 0;
                cancelPending = false;
                return;
            } else if (isKeyPressed(131072)) {
                keyHeld = false;
                // Set by item 1. Byte 0 is set to 1 before loadSaveSlot(0), so slot 0 starts as a
                // new game.
                if (cancelPending) {
                    cancelPending = false;
                    if (!isReady) {
                        return;
                    }
                    menuCursor = 0;
                    screenState = 0;
                    awaitingConfirm = false;
                    writeByte(saveData, 0, 1);
                    loadSaveSlot(0);
                    return;
                }
                if (menuItems[key][menuCursor] == 8) {
                    state = 13;
                    return;
                } else if (menuItems[key][menuCursor] == 13) {
                    hintCount = 2;
                    stopMusic();
                    clearActors();
                    rebuildActors(false);
                    clearLayers();
                    // Runs between teardown and reload so old level data can be freed first.
                    System.gc();
                    try {
                        loadLevel(currentSlot);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    resetCounters();
                    writeShort(progressData, 0, (short) 0);
                    resetKeys();
                    Actor.flashing = false;
                    Actor.flashTimer = 0;
                    Actor.shakeX = 0;
                    Actor.shakeY = 0;
                    Actor.shakeTimer = 0;
                    minX = 0;
                    maxX = 0;
                    boundY = 0;
                    tickCounter = 0;
                    resetTextState();
                    resetCamera();
                    stopTrack();
                    currentAction = 0;
                    blockState = 0;
                    Actor.focus = null;
                    activePlayer = null;
                    frameCount = 0;
                    offsetX = 0;
                    statusFlag = 0;
                    selectedTarget = -1;
                    Actor.resetStatics();
                    pendingCount = 0;
                    lastActor = null;
                    stringTable = null;
                    if (actors != null) {
                        for (i = 0; i < actors.length; i++) {
                            actors[i] = null;
                        }
                        actors = null;
                    }
                    setState(10);
                    chooseTrack();
                    return;
                } else if (menuItems[key][menuCursor] == 0) {
                    reset();
                    setState(5);
                    return;
                } else if (menuItems[key][menuCursor] == 131) {
                    initSaveData();
                    return;
                }
            } else {
                return;
            }
        } else if (isKeyPressed(262144)) {
            // These screens return through popState. Screens 1 and 7 go to state 10 instead.
            if (key == 2 || key == 6 || key == 4 || key == 5 || key == 8 || key == 14) {
                popState();
                if (key == 4) {
                    screenState = 0;
                    return;
                }
                return;
            } else if (key == 1 || key == 7) {
                setState(10);
                return;
            } else {
                return;
            }
        } else if (isKeyPressed(196640)) {
            if (key == 2) {
                // menuCursor is read before popState runs.
                int slot = menuCursor;
                popState();
                // Slot 1 needs a successful payment; a refusal goes back to state 5 without
                // loading.
                if (slot == 1) {
                    if (!Billing.pay(InfunGOH.instance, this, "正版激活，只需4元！",
                            "212", "01", "14", "01", 40)) {
                        reset();
                        setState(5);
                        return;
                    }
                }
                loadSaveSlot(slot);
                awaitingConfirm = true;
                return;
            }
            switch (menuItems[key][menuCursor]) {
                case 0:
                    keyHeld = true;
                    return;
                case 1:
                    keyHeld = true;
                    cancelPending = true;
                    return;
                case 2:
                    // Items 2, 3, 4, 6, 7 and 136 do nothing until isReady is set.
                    if (!isReady) {
                        return;
                    }
                    pushState();
                    menuCursor = 0;
                    screenState = 2;
                    clearedLevels = saveData[1];
                    return;
                case 3:
                    if (!isReady) {
                        return;
                    }
                    pushState();
                    awaitingConfirm = true;
                    clearedLevels = saveData[1];
                    // Capped so the level list shows at most 9.
                    if (clearedLevels > 9) {
                        clearedLevels = 9;
                    }
                    menuCursor = 0;
                    screenState = 2;
                    return;
                case 4:
                    if (!isReady) {
                        return;
                    }
                    pushState();
                    menuCursor = 0;
                    if (state == 17) {
                        screenState = 5;
                        return;
                    } else {
                        screenState = 4;
                        return;
                    }
                case 6:
                    if (!isReady) {
                        return;
                    }
                    pushState();
                    menuCursor = 0;
                    screenState = 6;
                    setState(7);
                    return;
                case 7:
                    if (!isReady) {
                        return;
                    }
                    pushState();
                    setState(8);
                    return;
                case 8:
                    pushState();
                    setState(9);
                    return;
                case 12:
                    setState(10);
                    return;
                case 13:
                    keyHeld = true;
                    return;
                case 24:
                    // Both flags flip together, so they always stay opposite.
                    hudVisible = !hudVisible;
                    hudHidden = !hudHidden;
                    frameCounter = 0;
                    if (!hudVisible) {
                        stopMusic();
                        currentTrack = -1;
                        return;
                    } else if (state == 5) {
                        queueMusic(0);
                        return;
                    } else {
                        chooseTrack();
                        return;
                    }
                case 28:
                    pushState();
                    setState(25);
                    return;
                case 29:
                    pushState();
                    menuCursor = 0;
                    pageIndex = 0;
                    itemIndex = 0;
                    scrollOffset = 0;
                    setState(27);
                    return;
                case 30:
                    pushState();
                    menuCursor = 0;
                    screenState = 14;
                    setState(28);
                    return;
                case 33:
                    pushState();
                    menuCursor = 0;
                    pageIndex = 0;
                    itemIndex = 0;
                    scrollOffset = 0;
                    setState(21);
                    return;
                case 34:
                    pushState();
                    menuCursor = 0;
                    pageIndex = 0;
                    itemIndex = 0;
                    scrollOffset = 0;
                    setState(22);
                    return;
                case 35:
                    pushState();
                    menuCursor = 0;
                    pageIndex = 0;
                    itemIndex = 0;
                    scrollOffset = 0;
                    setState(23);
                    return;
                case 101:
                    pushState();
                    setState(26);
                    return;
                case 131:
                    keyHeld = true;
                    return;
                case 136:
                    if (!isReady) {
                        return;
                    }
                    InfunGOH.showExtraMenu();
                    return;
                case 137:
                    if (Billing.pay(InfunGOH.instance, this, "购买升1级，只需2元！",
                            "212", "01", "09", "01", 20)) {
                        // Changes happen only after a successful payment. Items 137 and 140 also
                        // save and report; 138 and 139 only refresh stats here.
                        player.experience = 0;
                        player.gainLevel();
                        save();
                        Billing.report("09", 0);
                        return;
                    }
                    return;
                case 138:
                    // When levelCapped is already false, the already-bought message is shown and
                    // no payment starts.
                    if (!player.levelCapped) {
                        MessageBox msg = new MessageBox();
                        msg.show("您已购买", 8, true);
                        return;
                    }
                    if (Billing.pay(InfunGOH.instance, this, "想要突破10级的限制吗，只需4元！",
                            "212", "01", "10", "01", 40)) {
                        player.levelCapped = false;
                        player.refreshStats();
                        return;
                    }
                    return;
                case 139:
                    if (player.doubleExp) {
                        MessageBox msg = new MessageBox();
                        msg.show("您已购买", 8, true);
                        return;
                    }
                    if (Billing.pay(InfunGOH.instance, this, "购买双倍经验，只需2元！",
                            "212", "01", "12", "01", 20)) {
                        player.doubleExp = true;
                        player.refreshStats();
                        return;
                    }
                    return;
                case 140:
                    if (Billing.pay(InfunGOH.instance, this, "购买10000金币，只需2元！",
                            "212", "01", "13", "01", 20)) {
                        player.addGold(10000);
                        save();
                        Billing.report("13", 0);
                        return;
                    }
                    return;
                default:
                    return;
            }
        } else {
            return;
        }
    }

    // ---- Save/slot initialization for new game ----
    private static void initSaveData() {
        // Old buffers are dropped before the new ones are made. The 2048-byte save starts with
        // byte 0 set to 1 and is written at once under "GOH".
        clearedLevels = 0;
        currentLevel = 0;
        progressData = null;
        progressData = new byte[1500];
        extraData = null;
        extraData = new byte[bufferSize];
        saveData = null;
        writeByte(saveData = new byte[2048], 0, 1);
        RecordStorage.save("GOH", saveData);
    }

    // ---- Load/select save slot ----
    private static void loadSaveSlot(int slot) {
        activeMenu = null;
        menuBackground = null;
        currentLevel = slot;
        // The level comes from slotLevels, so the menu slot and currentSlot can differ.
        currentSlot = slotLevels[slot];
        // Byte 0 equal to 1 starts a fresh game. Otherwise progress is read from offset 23 of the
        // save, and extraData from offset 126 of progress.
        boolean isNew = saveData[0] == 1;
        if (isNew) {
            initSaveData();
            writeByte(saveData, 0, 1);
            writeByte(saveData, 2, currentLevel);
        } else {
            readBlock(saveData, 23, progressData);
            readBlock(progressData, 126, extraData);
            clearedLevels = saveData[1];
            writeByte(saveData, 2, currentLevel);
            RecordStorage.save("GOH", saveData);
        }
        setState(11);
    }

    // ---- Level cleared: unlock the next level, persist and switch to state 18 ----
    public static void levelUp() {
        // A level unlocks only when the level just played (byte 2) equals the highest one unlocked
        // (byte 1), and fewer than 10 are cleared. Replaying an earlier level unlocks nothing.
        stopMusic();
        if (saveData[2] == saveData[1] && clearedLevels < 10) {
            clearedLevels++;
            writeByte(saveData, 1, clearedLevels);
        }
        save();
        levelScroll = 0;
        pendingTarget = clearedLevels;
        // pendingTarget stays in 0..9 even when all 10 levels are cleared.
        if (pendingTarget >= 10) {
            pendingTarget = 9;
        }
        itemMode = true;
        Actor.running = false;
        setState(18);
    }

    // ---- Actor lifecycle ----
    public static void addActor(Actor actor) {
        // -98: actor has no record slot yet
        actor.slot = -98;
        // Freed indices are reused first, in last-freed order. Once none are free and the pool is
        // full, the actor is not stored.
        if (freeCount > 0) {
            actorPool[freeSlots[--freeCount]] = actor;
            return;
        }
        if (actorCount >= actorCapacity) {
            return;
        }
        actorPool[actorCount++] = actor;
    }

    /**
     * Only the first actorCount entries are searched, and an actor not found is ignored. The freed
     * index goes to freeSlots, and actorCount never shrinks.
     */
    public static void removeActor(Actor actor) {
        if (actor == null) {
            return;
        }
        for (int i = 0; i < actorCount; i++) {
            if (actorPool[i] == actor) {
                if (actor.slot != -98) {
                    // -99 marks the record slot as removed
                    actorSlots[actor.slot] = -99;
                }
                actorPool[i].dispose();
                actorPool[i] = null;
                freeSlots[freeCount++] = i;
                return;
            }
        }
    }

    public static Actor findActorById(int id) {
        // player is checked before the pool, so it wins when an id is shared. Empty pool entries
        // are skipped.
        if (player != null && player.id == id) {
            return player;
        }
        for (int i = 0; i < actorCount; i++) {
            if (actorPool[i] != null && actorPool[i].id == id) {
                return actorPool[i];
            }
        }
        return null;
    }

    /**
     * Records are 14 bytes: kind at 0, variant at 1, x at 2, y at 4, hitPoints at 6, flags at 10.
     * Slot 3 starts at byte 42. x and y are cut to 16 bits.
     */
    public static void writeActorRecord(Actor actor, int slot) {
        actorRecords[slot * 14] = (byte) actor.kind;
        actorRecords[slot * 14 + 1] = (byte) actor.variant;
        writeShort(actorRecords, slot * 14 + 2, (short) actor.x);
        writeShort(actorRecords, slot * 14 + 4, (short) actor.y);
        writeInt(actorRecords, slot * 14 + 6, actor.hitPoints);
        writeInt(actorRecords, slot * 14 + 10, actor.flags);
    }

    /**
     * Rebuilds the pool from levelData. Each record whose category is not 0 takes the next record
     * slot, and its 14-byte record is written. A category 0 record creates ghostActor once, placed
     * one z above the player, so player must already be set.
     */
    private static void rebuildActors(boolean createChild) {
        Actor.spawnCount = 0;
        short[] sArr = new short[20];
        int pos = 0;
        Actor.resetRegistry();
        int i = 0;
        // Clears every removal mark in actorSlots before the slots are handed out again.
        while (i < actorCapacity) {
            actorSlots[i] = 0;
            i++;
        }
        int sIdx = 0;
        while (pos < levelData.length) {
            byte argCnt = levelData[pos];
            pos++;
            int i2 = 0;
            while (i2 < argCnt) {
                // Little-endian 16-bit value. The cast to short drops the sign-extended bits of
                // the unmasked high byte. A record may hold at most 20 values, the size of sArr.
                sArr[i2] = (short) ((levelData[pos] & 255) + (levelData[pos + 1] << 8));
                pos += 2;
                i2++;
            }
            Actor actor = null;
            try {
                actor = new Actor(sArr);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (actor.category != 0) {
                actor.slot = sIdx;
                sIdx++;
                writeActorRecord(actor, sIdx - 1);
            }
            if (actor.category == 0) {
                if (ghostActor == null) {
                    ghostActor = new Actor();
                    ghostActor.id = -1;
                    ghostActor.animState = 0;
                    ghostActor.category = 100;
                    ghostActor.sprite = shieldSprite;
                    ghostActor.setAction(0);
                    ghostActor.lifetime = 200;
                    ghostActor.x = player.x;
                    ghostActor.y = player.y;
                    ghostActor.z = player.z + 1;
                    ghostActor.layer = player.layer;
                    ghostActor.activate();
                }
            } else {
                addActor(actor);
                // addActor overwrites slot with -98, so the record slot is set again here.
                actorPool[actorCount - 1].slot = sIdx - 1;
            }
        }
        // slotTable holds 40 pairs, and only the first value of each pair is reset to -1.
        if (slotTable == null) {
            slotTable = new int[80];
        }
        int i3 = 0;
        while (i3 < 40) {
            slotTable[i3 << 1] = -1;
            i3++;
        }
        slotCursor = 0;
        lastSlot = -1;
        previousSlot = -1;
    }

    /**
     * Disposes every pooled actor and empties both the pool and the free list. The player
     * references are dropped with it.
     */
    private static void clearActors() {
        int i = 0;
        while (i < actorCount) {
            if (actorPool[i] != null) {
                actorPool[i].dispose();
                actorPool[i] = null;
            }
            i++;
        }
        actorCount = 0;
        freeCount = 0;
        player = null;
        activePlayer = null;
        restoreTiles();
    }

    // ---- Asset loading state machine ----
    // Returns true once the step index is past the last loading step.
    private static boolean runLoadStep(int i) {
        int i2;
        // One call does one loading step, so a caller can advance the index between frames. Any
        // exception is printed and the step returns false, like an ordinary unfinished step.
        try {
            if (i == 11) {
                loadStrings(4 + currentSlot);
                return false;
            } else if (i == 13) {
                loadLevel(currentSlot);
                return false;
            } else if (i < 18 && i >= 14) {
                i2 = i - 14;
                i = currentSlot;
                if (i2 == 0) {
                    openResource("/18");
                    equipSprites[0] = loadSprite(bodyIndices[i * 3]);
                    equipSprites[1] = loadSprite(bodyIndices[(i * 3) + 1]);
                } else if (i2 == 1) {
                    closeResource();
                } else if (i2 == 2) {
                    i2 = hatIndices[i * 3];
                    // A negative hat index, or a slot whose cursor style is 2, leaves that sprite
                    // without palette or images.
                    if (i2 >= 0 && cursorStyles[currentSlot] != 2) {
                        equipSprites[0].setPalette(i2);
                        equipSprites[0].loadImages(i2, 0, -1, -1);
                        equipSprites[0].finishLoading();
                    }
                    i2 = hatIndices[(i * 3) + 1];
                    if (i2 >= 0 && cursorStyles[currentSlot] != 2) {
                        equipSprites[1].setPalette(i2);
                        equipSprites[1].loadImages(i2, 0, -1, -1);
                        equipSprites[1].finishLoading();
                    }
                }
                return false;
            } else if (i == 18) {
                i = currentSlot;
                openResource(levelFiles[i]);
                byte[] level = readSection(0);
                byte[] ainfo = readSection(10);
                closeResource();
                levelData = level;
                // Without section 10, levelData is still replaced, but the script arrays keep what
                // they held before.
                if (ainfo == null) {
                    return false;
                }
                // Section 10 starts with a script count byte. Each script has a 16-bit
                // little-endian id, an entry count byte and two skipped bytes, then its entries.
                int pos = 1;
                byte scriptCount = ainfo[0];
                scriptTable = new byte[scriptCount][][];
                scriptIds = new short[scriptCount];
                mapIndex = new int[scriptCount][];
                int i3 = 0;
                while (i3 < scriptCount) {
                    scriptIds[i3] = (short) ((ainfo[pos] & 255) + ((ainfo[pos + 1] & 255) << 8));
                    pos += 2;
                    byte b = ainfo[pos];
                    pos++;
                    pos += 2;
                    scriptTable[i3] = new byte[b][];
                    mapIndex[i3] = new int[b];
                    // Each entry is a variant byte, one skipped byte, two more bytes for variant 2
                    // or 3, then a 16-bit command count. Each command is 2 bytes, an argument
                    // count, then the arguments. This walk only measures the entry; its bytes are
                    // copied unchanged.
                    for (int i4 = 0; i4 < b; i4++) {
                        int i5 = pos;
                        byte variant = ainfo[pos];
                        pos++;
                        pos++;
                        switch (variant) {
                            case 2:
                                pos += 2;
                                break;
                            case 3:
                                pos += 2;
                                break;
                            default:
                                break;
                        }
                        short count = (short) ((ainfo[pos] & 255) + ((ainfo[pos + 1] & 255) << 8));
                        pos += 2;
                        int codeStart = pos;
                        for (int j = 0; j < count; j++) {
                            pos += 2;
                            byte argCnt = ainfo[pos];
                            pos++;
                            for (int argIdx = 0; argIdx < argCnt; argIdx++) {
                                byte opcode = ainfo[pos];
                                pos++;
                                // Operand sizes for opcodes of 100 and up come from argSize. Below
                                // 100 they are fixed by this switch, and any opcode not listed has
                                // no operand bytes. A wrong size here shifts every later entry of
                                // the section.
                                if (opcode >= 100) {
                                    pos += argSize(opcode);
                                } else {
                                    switch (opcode) {
                                        case 11:
                                        case 12:
                                        case 21:
                                        case 31:
                                        case 41:
                                            pos += 2;
                                            pos += 2;
                                            break;
                                        case 22:
                                            pos += 2;
                                            break;
                                        case 23:
                                        case 24:
                                        case 43:
                                        case 44:
                                            pos += 4;
                                            break;
                                        case 25:
                                            pos += 2;
                                            break;
                                        case 32:
                                        case 42:
                                            pos++;
                                            break;
                                        case 34:
                                        case 35:
                                        case 36:
                                            // Opcodes 34, 35 and 36 skip (n % 3 + 1) * 2 + 2
                                            // bytes, where n = opcode - 34: 4, 6 and 8 bytes.
                                            pos += ((((opcode - 34) % 3) + 1) << 1) + 2;
                                            break;
                                        case 37:
                                        case 38:
                                        case 39:
                                            // Opcodes 37, 38 and 39 skip (n % 3 + 1) * 2 bytes,
                                            // where n = opcode - 34: 2, 4 and 6 bytes, since (37 -
                                            // 34) % 3 is 0.
                                            pos += (((opcode - 34) % 3) + 1) << 1;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                        }
                        int length = pos - i5;
                        // Two spare bytes hold the command offset, so only its low 16 bits travel
                        // with the copy.
                        scriptTable[i3][i4] = new byte[length + 2];
                        // Offset of the command list from the entry start. With variant 2 or 3 it
                        // is 1 + 1 + 2 + 2 = 6, otherwise 4.
                        mapIndex[i3][i4] = codeStart - i5;
                        System.arraycopy(ainfo, i5, scriptTable[i3][i4], 0, length);
                        // code offset is appended little-endian after the copied block
                        scriptTable[i3][i4][length] = (byte) mapIndex[i3][i4];
                        scriptTable[i3][i4][length + 1] = (byte) (mapIndex[i3][i4] >> 8);
                    }
                    i3++;
                }
                scriptStates = new short[scriptCount];
                resetTextState();
                return false;
            } else if (i == 19) {
                openResource("/3");
                i2 = 0;
                while (i2 < 27) {
                    loadedFlags[i2] = 0;
                    i2++;
                }
                short[] arr = new short[20];
                int i3 = 0;
                while (i3 < levelData.length) {
                    int b = levelData[i3];
                    i3++;
                    int count = 0;
                    while (count < b) {
                        // The same record layout as in rebuildActors. arr[0] is the actor type of
                        // the record.
                        arr[count] = (short) ((levelData[i3] & 255) + (levelData[i3 + 1] << 8));
                        i3 += 2;
                        count++;
                    }
                    // Types beyond typeToSprite, or mapped to -1, mark no sprite.
                    if (arr[0] < Actor.typeToSprite.length && Actor.typeToSprite[arr[0]] != -1) {
                        loadedFlags[Actor.typeToSprite[arr[0]]] = 1;
                    }
                }
                return false;
            } else if (i < 47 && i >= 20) {
                i2 = i - 20;
                if (i2 == 6) {
                    Actor.loadShared();
                } else if (loadedFlags[i2] == 1) {
                    sprites[i2] = loadSprite(i2);
                    if (i2 == 0 || i2 == 16) {
                        sprites[i2].loadImages(0, 0, -1, -1);
                        sprites[i2].finishLoading();
                    } else if (i2 == 25 || i2 == 26 || i2 == 7 || i2 == 8 || i2 == 9 || i2 == 10 || i2 == 11 || i2 == 17
                            || i2 == 19 || i2 == 21 || i2 == 22 || i2 == 18 || i2 == 20 || i2 == 23 || i2 == 24) {
                        sprites[i2].loadImages(0, 0, -1, -1);
                        sprites[i2].finishLoading();
                    }
                }
                return false;
            } else if (i == 47) {
                if (shieldSprite == null) {
                    shieldSprite = loadSprite(15);
                    shieldSprite.loadImages(0, 0, -1, -1);
                    shieldSprite.finishLoading();
                }
                return false;
            } else if (i == 48) {
                if (sprites[14] != null) {
                    sprites[14].loadImages(0, 0, -1, -1);
                    sprites[14].finishLoading();
                }
                return false;
            } else if (i == 49) {
                if (sprites[12] == null) {
                    sprites[12] = loadSprite(12);
                    sprites[12].loadImages(0, 0, -1, -1);
                    sprites[12].finishLoading();
                }
                if (currentSlot == 5 && sprites[13] == null) {
                    sprites[13] = loadSprite(13);
                    sprites[13].loadImages(0, 0, -1, -1);
                    sprites[13].finishLoading();
                }
                return false;
            } else if (i == 50) {
                if (sprites[4] != null) {
                    sprites[4].loadImages(0, 0, -1, -1);
                    sprites[4].finishLoading();
                }
                return false;
            } else if (i == 51) {
                if (sprites[3] != null) {
                    sprites[3].loadImages(0, 0, -1, -1);
                    sprites[3].finishLoading();
                }
                return false;
            } else if (i == 52 || i == 53) {
                return false;
            } else if (i == 54) {
                closeResource();
                return false;
            } else if (i == 55) {
                openResource("/4");
                // Cursor style 1 picks sprite 1, style 2 picks sprite 2, and any other value picks
                // 0.
                i2 = cursorStyles[currentSlot] == 1 ? 1 : cursorStyles[currentSlot] == 2 ? 2 : 0;
                backgroundSprite = loadSprite(i2);
                if (backgroundSprite != null) {
                    // Slot 3 uses image set and palette 1; every other slot uses 0.
                    i = currentSlot == 3 ? 1 : 0;
                    backgroundSprite.loadImages(i, 0, -1, -1);
                    backgroundSprite.finishLoading();
                    backgroundSprite.setPalette(i);
                }
                closeResource();
                return false;
            } else if (i == 56 || i == 57) {
                return false;
            } else if (i == 58) {
                if (sprites[5] != null) {
                    sprites[5].loadImages(0, 0, -1, -1);
                    sprites[5].finishLoading();
                }
                return false;
            } else if (i == 59) {
                if (cursorStyles[currentSlot] == 0) {
                    scatterSprites(cursorSpriteA);
                } else if (cursorStyles[currentSlot] == 1) {
                    scatterSprites(bgSprite);
                } else {
                    scatterSprites(bodySprite);
                }
                return false;
            } else if (i == 60) {
                return false;
            } else if (i == 61) {
                // Builds actors from levelData, so steps 18 and 19 must already have run. Spawning
                // the ghost also needs shieldSprite from step 47.
                rebuildActors(false);
                return false;
            } else if (i <= 61) {
                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

}
