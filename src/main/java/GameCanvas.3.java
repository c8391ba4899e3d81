import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class GameCanvas extends Canvas implements Runnable {

    public static Sprite mainSprites;
    public static Sprite hudSprite;
    public static Sprite iconSprite;
    public static Sprite effectSprite;
    public static Graphics graphics;

    private static int paintCount = 0;

    private static int state;
    public static int frameCounter;

    public static int cameraX;
    public static int cameraY;
    public static int animStep;
    public static int targetY;
    public static int frameTick;
    private static int scrollDeltaY;
    public static int offsetX;

    public static int frameCount;

    public static int minX;
    public static int maxX;
    public static int minY;
    public static int tickCounter;

    private static int speedLimitX;
    private static int lastTargetId;
    private static boolean cameraLocked;

    public static int[] counters2 = new int[4];

    private static int defaultFlags = 1;
    public static int cameraFlag = 2;
    private static int keepFlag = 4;

    public static Actor currentActor;

    private static int snapTimer;
    public static Actor activePlayer;

    private static int[] undoStack = new int[500];
    private static int currentBlock = -1;
    private static int blockState;
    private static boolean shakeAlternate;

    private static boolean keyHeld;

    private static Sprite activeMenu;

    public static boolean inputLocked;

    public static boolean busy;

    public static Actor[] actors = null;
    public static int[] frameData;
    public static int[] enemyData;
    public static int[] angles;

    public static int screenState = 0;

    private static int menuCursor;

    private static int[][] menuItems;

    private static boolean cancelPending;

    public static int countJ;

    public static byte[] idMap;

    public static Actor player;

    public static Actor lastActor;

    public static int resultIndex;

    public static Actor[] actorPool;
    public static int actorCount;

    private static Actor[] sortedActors;
    private static int sortedActorCount;

    private static int mapWidth;
    private static int mapPixelWidth;
    private static int mapHeight;

    private static byte[] tileData;

    private static String[][] textTable;

    private static boolean restartPending;

    public static Item[] activeHeroes;

    public static final Font labelFont;

    private static void resetClip(int left, int top, int width, int height) {
        graphics.setClip(0, 0, 320, 240);
    }

    private static void resetCamera() {
        animStep = cameraY = cameraX = targetY = scrollDeltaY = 0;
        speedLimitX = frameTick = 0;
        cameraLocked = false;
        // Passing cameraFlag snaps the camera straight to its target instead of easing toward it.
        updateCamera(cameraFlag);
    }

    public static void updateCamera(int flags) {
        if ((flags & cameraFlag) != 0) {
            player.updateBoxes();
            activePlayer = null;
            frameCount = offsetX = 0;
        }
        currentActor = player;
        int speedLimitY = 28;
        if (!cameraLocked) {
            int followBox = 0;
            int lockedX = 0;
            int specialY = 0;
            if (activePlayer != null && activePlayer.attackBox != null) {
                switch (activePlayer.focusMode) {
                    case 0:
                        animStep = currentActor.posX - (activePlayer.attackBox[2] - activePlayer.posX);
                        targetY = currentActor.posY - (activePlayer.attackBox[3] - activePlayer.posY);
                        followBox = 1;
                        specialY = 1;
                        lockedX = 1;
                        break;
                    case 2: {
                        int dx = activePlayer.attackBox[2] - activePlayer.posX;
                        int dy = activePlayer.attackBox[3] - activePlayer.posY;
                        if (dx == 1) {
                            lockedX = 1;
                        } else if (dx > 1) {
                            animStep = currentActor.posX - dx;
                            lockedX = 1;
                        }
                        if (dy == 1) {
                            specialY = 1;
                        } else if (dy > 1) {
                            targetY = currentActor.posY - dy;
                            specialY = 1;
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
            // offsetX and frameCount are one-shot overrides. They are used once and then cleared.
            if (offsetX != 0) {
                animStep = offsetX;
                offsetX = 0;
            } else if (lockedX == 0) {
                if (currentActor == player
                        && ((currentActor.action == 30) || (currentActor.action == 31)
                        || (currentActor.action == 32) || (currentActor.action >= 56 && currentActor.action <= 63) || (currentActor.action >= 71 && currentActor.action <= 78) || (currentActor.action >= 139 && currentActor.action <= 142)
                        || (currentActor.action == 144) || (currentActor.action == 135) || (currentActor.action == 136) || (currentActor.action == 65) || (currentActor.action == 37) || (currentActor.action == 38)
                        || (currentActor.action == 130) || (currentActor.action == 177))) {
                    animStep = currentActor.posX - 160;
                }
                // When facing left the actor sits 240 px from the left edge, and when facing right
                // 80 px from it, so more of the view lies ahead of the actor.
                animStep = currentActor.facingLeft ? (currentActor.posX - 240) : (currentActor.posX - 80);
            }
            if (frameCount != 0) {
                targetY = frameCount;
                frameCount = 0;
                if (currentActor == player
                        && currentActor.velocityY == 0) {
                    // After a forced vertical target, vertical scrolling is capped at 7 px per
                    // call for the next 10 calls.
                    snapTimer = 10;
                }

            } else if (specialY == 0) {
                // The air state is only updated off the ground, and not while a script holds
                // input.
                if (!(currentActor.onGround || (hasActiveScript() && inputLocked))) {
                    currentActor.updateAirState();
                }
                if (currentActor.action == 52) {
                    targetY = currentActor.posY - 120;
                } else if ((currentActor.action == 114)
                        || (currentActor.action == 115)
                        || (currentActor.action == 12)
                        || (currentActor.action >= 7 && currentActor.action <= 11)) {
                    targetY = currentActor.posY - 160;
                } else if ((currentActor.action >= 71 && currentActor.action <= 78)
                        || (currentActor.action >= 139 && currentActor.action <= 142)
                        || (currentActor.action == 144) || (currentActor.action == 135) || (currentActor.action == 136)) {
                    targetY = currentActor.posY - 120;
                } else if (currentActor == player && ((currentActor.action == 166)
                        || (currentActor.action == 167))) {
                    // keep the actor's vertical extent inside a 96 pixel margin
                    if (currentActor.extentBox[1] < targetY + 96) {
                        targetY = currentActor.extentBox[1] - 96;
                    } else if (currentActor.extentBox[3] > targetY + 240 - 96) {
                        targetY = currentActor.extentBox[3] + 96 - 240;
                    }
                } else if (currentActor.onGround || (flags & cameraFlag) != 0) {
                    // When grounded, the actor sits 150 px below the top of the view.
                    targetY = currentActor.posY - 150;
                }
            }
            if (activePlayer != null && activePlayer.bodyBox != null &&
                    activePlayer.focusMode == 1) {
                int left = activePlayer.bodyBox[0];
                int up = activePlayer.bodyBox[1];
                int right = activePlayer.bodyBox[2];
                int down = activePlayer.bodyBox[3];
                if (animStep < left) {
                    animStep = left;
                } else if (animStep + 320 > right) {
                    animStep = right - 320;
                }
                if (targetY < up) {
                    targetY = up;
                } else if (targetY + 240 > down) {
                    targetY = down - 240;
                }
            }
            // On a call where the followed actor's id differs from the last one, the horizontal
            // cap grows by one up to 28. Otherwise it is reset to 14.
            if (lastTargetId != currentActor.id) {
                if (speedLimitX < 28) {
                    speedLimitX++;
                }
            } else {
                speedLimitX = 14;
            }
            if (player.action == 60 || player.action == 57 || player.action == 58 || player.action == 59 || player.action == 62 ||
                    player.action == 63 || player.action == 56 || player.action == 61) {
                speedLimitX = 15;
            }
            lastTargetId = currentActor.id;
            // With cameraFlag set, the camera jumps straight to the target and clears all four
            // scroll bounds.
            if ((flags & cameraFlag) != 0) {
                cameraX = animStep;
                cameraY = targetY;
                scrollDeltaY = frameTick = 0;
                minY = tickCounter = 0;
                maxX = minX = 0;
            } else {
                // Horizontal follow stops while the actor has no horizontal speed, unless keepFlag
                // is set or a focus box is being followed.
                if (currentActor.velocityX == 0
                        && (flags & keepFlag) == 0
                        && followBox == 0) {
                    frameTick = 0;
                } else {
                    frameTick = clampSpeed(animStep - cameraX, speedLimitX);
                }
                if (snapTimer > 0) {
                    speedLimitY = 7;
                    snapTimer--;
                }
                scrollDeltaY = clampSpeed(targetY - cameraY, speedLimitY);
                cameraX += frameTick;
                cameraY += scrollDeltaY;
            }
        }
        if (Actor.centerCamera) {
            cameraX = currentActor.posX - 160;
            cameraY = currentActor.posY - 120;
        }
        // Clamps the view to the map, whose pixel width and height must be at least 320 and 240.
        if (cameraX < 0) {
            frameTick = cameraX = 0;
        } else if (cameraX > mapPixelWidth - 320) {
            frameTick = 0;
            cameraX = mapPixelWidth - 320;
        }
        if (cameraY < 0) {
            scrollDeltaY = cameraY = 0;
        } else if (cameraY > mapHeight - 240) {
            cameraY = mapHeight - 240;
            scrollDeltaY = 0;
        }
        // Scroll bounds apply only when no script is running. A bound of 0 means there is none.
        if (!hasActiveScript()) {
            if (minX > 0 && cameraX < minX) {
                frameTick = 0;
                cameraX = minX;
            } else if (maxX > 0 && cameraX >
                    maxX - 320) {
                cameraX = maxX - 320;
                frameTick = 0;
            }
            if (minY > 0 && cameraY < minY) {
                cameraY = minY;
                scrollDeltaY = 0;
            } else if (tickCounter > 0 && cameraY >
                    tickCounter - 240) {
                cameraY = tickCounter - 240;
                scrollDeltaY = 0;
            }
        }
        // In state 20 the position is kept, but the per-frame scroll deltas read as zero.
        if (state == 20) {
            scrollDeltaY = frameTick = 0;
        }
        // The shake is applied after the map and bound clamps, so it can push the view briefly
        // past the map edge.
        if (blockState > 0) {
            if (shakeAlternate) {
                if (frameCounter % 2 >= 1) {
                    cameraY += blockState;
                } else {
                    cameraY -= blockState;
                }
            } else {
                // The amplitude's parity picks the direction, and the amplitude drops by one on
                // each call. A shake of 4 moves the view +4, -3, +2, -1 and then stops. Alternate
                // mode flips on frameCounter parity and never decays, so it runs until setShake
                // changes it.
                int shake = blockState & 1 << 0;
                if (shake != 0) {
                    shake = -blockState;
                } else {
                    shake = blockState;
                }
                cameraY += shake;
                blockState--;
            }
        }
        // The visible rectangle as left, top, right, bottom in world pixels on a 320x240 screen.
        counters2[0] = cameraX;
        counters2[1] = cameraY;
        counters2[2] = cameraX + 320;
        counters2[3] = cameraY + 240;
    }

    private static int clampSpeed(int delta, int maxSpeed) {
        int result;
        // Moves half the remaining distance, capped at maxSpeed. Integer division truncates toward
        // zero, so a gap of 100 gives 28 with a cap of 28, and a gap of 1 gives 0, which leaves
        // the camera one pixel short.
        if ((result = delta / 2) > maxSpeed) {
            result = maxSpeed;
        } else if (result < -maxSpeed) {
            result = -maxSpeed;
        }
        return result;
    }

    public static void setFocusTarget(Actor target) {
        activePlayer = target;
        if (target.focusMode == 1) {
            // Body box pixels are turned into tile units by dividing by 24, so a box edge at x=48
            // is column 2. The loops below write value 20 in a two-tile-thick band on each side of
            // the box.
            int left = activePlayer.bodyBox[0] / 24;
            int up = activePlayer.bodyBox[1] / 24;
            int right = activePlayer.bodyBox[2] / 24;
            int down = activePlayer.bodyBox[3] / 24;
            if (left != 0 && right != 0) {
                for (int row = up; row < down; row++) {
                    markTile(left, row, 20);
                    markTile(left - 1, row, 20);
                    markTile(right, row, 20);
                    markTile(right + 1, row, 20);
                }
            }
            if (up != 0 && down != 0) {
                for (int col = left; col < right; col++) {
                    markTile(col, up, 20);
                    markTile(col, up - 1, 20);
                    markTile(col, down, 20);
                    markTile(col, down + 1, 20);
                }
            }
        }
    }

    public static void clearFocus() {
        // Tiles were only marked for focusMode 1, so they are only restored for that mode.
        // activePlayer must not be null when this is called.
        if (activePlayer.focusMode == 1) {
            restoreTiles();
        }
        activePlayer = null;
    }

    private static void markTile(int x, int y, int value) {
        int idx;
        if ((idx = x + y * mapWidth) >= tileData.length) {
            return;
        }
        // Each mark pushes two ints, the old tile value and then its index. restoreTiles pops them
        // in reverse order, index first, so the two push orders must stay matched. The 500-int
        // stack holds 250 marks.
        undoStack[++currentBlock] = tileData[idx];
        undoStack[++currentBlock] = idx;
        tileData[idx] = 20;
    }

    private static void restoreTiles() {
        // Pops pairs until currentBlock is back at -1, which undoes every mark since the last
        // restore and puts each old tile value back.
        while (currentBlock > 0) {
            int idx = undoStack[currentBlock--];
            tileData[idx] = (byte) undoStack[currentBlock--];
        }
    }

    static void setShake(int amount, boolean alternate) {
        shakeAlternate = alternate;
        // A negative amount gives the same shake as its magnitude.
        blockState = Math.abs(amount);
    }

    public static void showMessage(String first, String second) {
        drawMessage(first, second, true, false);
    }

    private static void drawMessage(String rightText, String leftText, boolean frame, boolean sanitize) {
        // While keyHeld is set, labels are skipped unless sanitize forces them. The delete dialog
        // always forces them.
        if (keyHeld && !sanitize) {
            return;
        }
        if (leftText != null && leftText != "") {
            if (frame) {
                hudSprite.drawFrame(graphics, 6, 0, 0,
                        240, 0, 0, 0);
            }
            TextRenderer.drawString(graphics, leftText,
                    4,
                    238,
                    36);
        }

        if (rightText != null && rightText != "") {
            if (frame) {
                hudSprite.drawFrame(graphics, 7, 0, 320,
                        240, 0, 0, 0);
            }
            TextRenderer.drawString(graphics, rightText,
                    320,
                    238,
                    40);
        }
    }

    private static void drawDeleteDialog() {
        String s;
        if (cancelPending) {
            s = "\u4f1a\u5220\u9664\u539f\u5148\u5b58\u6863\uff0c\u786e\u5b9a\u4e48\uff1f";
        } else {
            s = textTable[0][14];
        }
        if (menuItems[screenState][menuCursor] == 13) {
            s = textTable[0][27];
        } else if (menuItems[screenState][menuCursor] == 131) {
            s = textTable[0][116];
        }
        int len;
        if ((len = TextRenderer.lineCount(s)) > 2) {
            // The panel grows by 18 px for each line beyond two and stays centred near y=120. With
            // 4 lines, height is 36, top is 71 and the panel is 96 tall.
            int height = (len - 2) * 18;
            int top = 90 - height / 2 - 1;
            TextRenderer.drawPanel(graphics, 40, top,
                    240,
                    height + 60);
        } else {
            TextRenderer.drawPanel(graphics, 40, 90,
                    240,
                    60);
        }
        TextRenderer.drawWrapped(graphics, s, 160,
                120, 310,
                3);
        // The clip is narrowed to the bottom 40 px strip before the soft key labels are drawn
        // there.
        graphics.setClip(0, 200, 320, 40);
        drawMessage(textTable[0][16], textTable[0][15], true, true);
    }

    private static void loadResources(int flags) {
        try {
            openResource("/1");
            activeMenu = loadSprite(6);
            frameSprite = loadSprite(7);
            activeMenu.loadFrames(0, 0, -1, -1);
            activeMenu.finishLoading();
            frameSprite.loadFrames(0, 0, -1, -1);
            frameSprite.finishLoading();
            closeResource();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static void insertActorSorted(Actor actor) {
        int i;
        // Equal depths go after existing entries, so the insertion order among them is kept. The
        // array must have room for one more entry.
        for (i = 0; i < sortedActorCount && sortedActors[i].depth <= actor.depth; i++);
        for (int j = sortedActorCount; j > i; j--) {
            sortedActors[j] = sortedActors[j - 1];
        }
        sortedActors[i] = actor;
        sortedActorCount++;
    }

    private static void updateEntities() {
        for (int i = 0; i < actorCount; i++) {
            // An actor is skipped when flag 256 is set. Otherwise it needs kind below 2 without
            // flag 32, or flag 16. Even then, only type 75 is updated here.
            if (actorPool[i] != null && (actorPool[i].flags & 256) == 0 &&
                    ((actorPool[i].kind < 2 && (actorPool[i].flags & 32) == 0) || (actorPool[i].flags & 16) != 0))
                if (actorPool[i] != null && actorPool[i].typeId == 75) {
                    actorPool[i].update();
                }
        }
        Actor.flushUpdates();
    }

    public static void triggerNearby(int flags) {
        for (int i = 0; i < actorCount; i++) {
            final Actor item = actorPool[i];
            if (item != null &&
                    item.isActive() &&
                    (item.typeId == 84 || item.typeId == 90 ||
                            item.typeId == 91 || item.typeId == 87 || item.typeId ==
                            93 || item.typeId == 94 || item.typeId == 95 ||
                            item.typeId == 46 || item.typeId == 47 || item.typeId == 48 || item.
                            typeId == 61 || item.typeId == 72)) {
                item.changeAction(55);
            }
        }
    }

    private void runFrame() {
        try {
            busy = false;

            // Scripts run before any actor moves, so their changes are seen in this frame's
            // update.
            if (hasActiveScript()) {
                runScripts();
            }
            if (!inputLocked) {
                player.update();
                if (player.linkedActor != null) {
                    player.linkedActor.update();
                }
                if (player.childActor != null) {
                    player.childActor.update();
                }
                for (int i = 0; i < actorCount; i++) {
                    if (actorPool[i] != null &&
                            (actorPool[i].flags & 0x100) == 0 &&
                            ((actorPool[i].kind < 2 && (actorPool[i].flags & 0x20) == 0) ||
                                    (actorPool[i].flags & 0x10) != 0)) {
                        actorPool[i].update();
                        if (actorPool[i] != null && actorPool[i].childActor != null) {
                            actorPool[i].childActor.update();
                        }
                    }
                }
                if (actors != null) {
                    for (int i = 0; i < actors.length; i++) {
                        if (actors[i] != null) {
                            if (actors[i].action == 0) {
                                actors[i].posX += actors[i].velocityX;

                                // height along the thrown path, rounded half away from zero
                                int dx = 2 * (actors[i].posX - frameData[i]) *
                                        TextRenderer.sin(angles[i]) / TextRenderer.cos(angles[i]);
                                int moveY = actors[i].velocityX;
                                int rise;
                                if (dx >= 0) {
                                    rise = dx + 1 >> 1;
                                } else {
                                    rise = dx - 1 >> 1;
                                }
                                actors[i].posY = enemyData[i] - rise;

                                actors[i].updateBoxes();
                                if (Actor.intersects(player.bodyBox, actors[i].bodyBox)) {
                                    if (TextRenderer.random(2) == 0) {
                                        actors[i].setPhase(1);
                                    } else {
                                        actors[i].setPhase(2);
                                    }
                                    actors[i].velocityX = 0;
                                    actors[i].velocityY = 0;
                                    // Only the first live projectile is handled when it is in
                                    // flight (action 0). The loop ends after it either way.
                                    break;
                                }

                                if (!actors[i].isActive()) {
                                    removeActor(actors[i]);
                                    actors[i] = null;
                                    // The break right after this is required: actors is now null,
                                    // so running the loop condition again would dereference it and
                                    // throw.
                                    actors = null;
                                    Actor.projectileOwner.setPhase(0);
                                }
                                break;
                            }
                            if (actors[i].action == 1) {
                                if (actors[i].isFinished()) {
                                    removeActor(actors[i]);
                                    actors[i] = null;
                                    // As above, the loop must break here because actors has just
                                    // been set to null.
                                    actors = null;
                                    Actor.projectileOwner.setPhase(0);
                                    break;
                                }
                            } else if (actors[i].action == 2) {
                                if (actors[i].isFinished()) {
                                    removeActor(actors[i]);
                                    actors[i] = null;
                                    actors = null;
                                    Actor.projectileOwner.setPhase(0);
                                    break;
                                }
                            } else if (actors[i].action == 3 &&
                                    actors[i].isFinished()) {
                                removeActor(actors[i]);
                                actors[i] = null;
                                actors = null;
                                Actor.projectileOwner.setPhase(0);
                                break;
                            }
                            actors[i].updateBoxes();
                            if (actors[i].attackBox[0] != actors[i].attackBox[2] &&
                                    Actor.intersects(player.bodyBox,
                                            actors[i].attackBox) && player.action != 196) {
                                // The first argument of receiveHit is 20 for special actions, 34
                                // for action 101 against a piercing shot, and 4 otherwise.
                                if (Actor.isSpecialAction(player.action)) {
                                    player.receiveHit(20, 0, 0, Actor.projectileOwner);
                                } else if (player.action == 101
                                        && actors[i].isPiercing()) {
                                    player.receiveHit(34, 0, 0, Actor.projectileOwner);
                                } else {
                                    player.receiveHit(4, 0, 0, Actor.projectileOwner);
                                }
                            }
                        }
                    }
                }
                Actor.tickCount++;
            } else {
                updateEntities();
            }
            Actor.flushUpdates();
            if (restartPending) {
                // Scripts and entities are stepped repeatedly within one frame, with no drawing,
                // until the scripts end or the restart is cleared.
                while (hasActiveScript() && restartPending) {
                    runScripts();
                    updateEntities();
                }
                restartPending = false;
                resetInput();
            }

            // The camera is updated after all movement so the scene is drawn from the final
            // positions.
            updateCamera(defaultFlags);
            renderScene();
            // The state change takes effect after this frame has been rendered.
            if (isKeyDown(262144) && !inputLocked) {
                setState(16);
                return;
            }
            if (isKeyDown(131072) && !inputLocked) {
                setState(17);
                return;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static Sprite frameSprite;

}
