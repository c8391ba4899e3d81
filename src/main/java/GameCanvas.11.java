import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class GameCanvas extends Canvas implements Runnable{

    public static Sprite mainSprites;
    public static Sprite hudSprite;
    public static Sprite[] sprites;
    public static Graphics graphics;                      //画笔
    public static int frameCounter;
    public static int animStep;
    public static int frameTick;
    public static int offsetX;
    public static int frameCount;
    public static int minY;
    public static int tickCounter;
    public static int[] counters2 = new int[4];
    public static int cameraFlag = 2;
    public static Actor[] actors = null;
    public static int[] angles;
    /**
     * 1 after choosing from menu 11, 2 after choosing from menu 12. It selects which forge branch
     * runs on confirm.
     */
    private static int forgeMode = 0;                              //打造类型
    public static int screenState = 0;                             //画面状态
    private static int menuCursor;                                //光标位置
    private static int[][] menuItems;                //选项
    public static int currentLevel;
    public static Actor player;                        //玩家
    public static int actorCount;
    private static String[][] textTable;
    public static Item[] activeHeroes;     //打造装备
    private static Sprite defaultSprite;
    private int mode2;
    /**
     * Null means no recipe is chosen. Otherwise elements 0 and 1 are ingredient ids, used both as
     * icon frames and for removal.
     */
    private int[] selectedIngredients;
    private static int visibleRows;                               //显示行数
    private static int gridColumns;                               //列数
    private static int gridRows;                               //行数
    private static int cellTotal;                               //总数
    private static int cellWidth;                               //宽度
    private static int cellHeight;                               //长度
    private static int gridX;                               //X轴
    private static int textScroll;                            //滚屏效果
    /**
     * Pixel offset of the grid rows. Every change to scrollRow moves it by cellHeight in the
     * opposite direction, so it stays at -scrollRow * cellHeight.
     */
    private static int battleA;
    private static int selectedCell;                               //光标位置
    /**
     * First grid row currently in view.
     */
    private static int scrollRow;                               //滚动矩阵
    private static int selectedRow;                

/**
 * Draws the forge grid and handles its input for screen state 8, the grid, and states 11 and 12,
 * the two forge menus.
 */
private void drawForgeScreen() {
        graphics.setClip(0, 0, 320, 240);
        hudSprite.drawRegion(graphics, 14, 0, 0, 0, 0, 0, 0);
        TextRenderer.drawString(graphics, textTable[0][35], 160, 13, 16711680, 1);
        //背景格				
        graphics.setClip(gridX, 45, (cellWidth * gridColumns) + 3, (cellHeight * visibleRows) + 3);
        graphics.setColor(12632256);
        // Drawing gridRows + 1 lines closes the bottom edge. The clip above limits what shows to
        // visibleRows.
        for (int _num = 0; _num <= gridRows; _num++) {
            graphics.drawLine(gridX + 2, 45 + (_num * cellHeight) + 2, (gridX + 2) + (cellWidth * gridColumns), 45 + (_num * cellHeight) + 2);
        }
        for (int _num = 0; _num <= gridColumns; _num++) {
            graphics.drawLine(gridX + (_num * cellWidth) + 2, 47, gridX + (_num * cellWidth) + 2, 45 + (cellHeight * gridRows) + 2);
        }
        //物品
        Item _item;
        for (int _num = 0; _num < cellTotal; _num++) {
            int _cellX = gridX + (_num % gridColumns) * cellWidth;
            int _cellY = 45 + (_num / gridColumns) * cellHeight + battleA;
            // Cells past the end of activeHeroes draw no item. They can still take the cursor
            // frame below.
            if (_num < activeHeroes.length) {
                // The assignment runs for every cell inside activeHeroes, so _item always belongs
                // to the current cell when it is read below.
                if ((_item = activeHeroes[_num]) != null && _item.getIconId() >= 0) {
                    graphics.setClip(gridX, 45, (cellWidth * gridColumns) + 2, (cellHeight * visibleRows) + 2);
                    // The background frame has a fixed priority: equipped, then forged, then
                    // selected, then plain.
                    if (_item.isEquipped()) {
                        defaultSprite.drawFrame(graphics, 42, false, _cellX + 3, _cellY + 3, 0);
                    } else if (_item.getForgeLevel() > 0) {
                        defaultSprite.drawFrame(graphics, 43, false, _cellX + 3, _cellY + 3, 0);
                    } else if (selectedCell == _num) {
                        defaultSprite.drawFrame(graphics, 44, false, _cellX + 3, _cellY + 3, 0);
                    } else {
                        defaultSprite.drawFrame(graphics, 41, false, _cellX + 3, _cellY + 3, 0);
                    }
                    defaultSprite.drawFrame(graphics, _item.getIconId(), false, _cellX + 4, _cellY + 4, 0);
                }
                // Only the selected cell builds a description, so the text panel shows one item at
                // a time.
                if (selectedCell == _num) {//绘制物品
                    StringBuffer _string = new StringBuffer();
                    if (_item != null && _item.getIconId() >= 0) {
                        if (_item.getType() == 1) {
                            if (_item.getForgeLevel() == 1) {
                                _string.append(new StringBuffer(String.valueOf(textTable[0][69])).append(_item.getName()).toString());
                            } else if (_item.getForgeLevel() == 2) {
                                _string.append(new StringBuffer(String.valueOf(textTable[0][70])).append(_item.getName()).toString());
                            } else if (_item.getForgeLevel() == 3) {
                                _string.append(new StringBuffer(String.valueOf(textTable[0][71])).append(_item.getName()).toString());
                            } else {
                                _string.append(_item.getName());
                            }
                            _string.append(new StringBuffer("^").append(textTable[0][104]).append(":").append(_item.getRangeMin()).append("-").append(_item.getRangeMax()).toString());
                            _string.append(new StringBuffer(" ").append(textTable[0][45]).append(":").append(_item.getPrice()).toString());
                            // Attributes are (id, value) pairs. The bound length - 1 skips a
                            // trailing odd element, and a negative id marks an unused pair.
                            for (int _num0 = 0; _num0 < _item.attributes.length - 1; _num0 += 2) {
                                if (_item.attributes[_num0] >= 0) {
                                    // Type 1 items list only attribute ids 0 to 2; other ids are
                                    // silently left out.
                                    if (_item.attributes[_num0] == 0) {
                                        _string.append(new StringBuffer("^").append(textTable[0][48]).append(Item.formatAttribute(_item.attributes[_num0], _item.attributes[_num0 + 1])).toString());
                                    } else if (_item.attributes[_num0] == 1) {
                                        _string.append(new StringBuffer("^").append(textTable[0][50]).append(Item.formatAttribute(_item.attributes[_num0], _item.attributes[_num0 + 1])).toString());
                                    } else if (_item.attributes[_num0] == 2) {
                                        _string.append(new StringBuffer("^").append(textTable[0][51]).append(Item.formatAttribute(_item.attributes[_num0], _item.attributes[_num0 + 1])).toString());
                                    }
                                }
                            }
                        } else if (_item.getType() == 2) {
                            if (_item.getForgeLevel() == 1) {
                                _string.append(new StringBuffer(String.valueOf(textTable[0][69])).append(_item.getName()).toString());
                            } else if (_item.getForgeLevel() == 2) {
                                _string.append(new StringBuffer(String.valueOf(textTable[0][70])).append(_item.getName()).toString());
                            } else if (_item.getForgeLevel() == 3) {
                                _string.append(new StringBuffer(String.valueOf(textTable[0][71])).append(_item.getName()).toString());
                            } else {
                                _string.append(_item.getName());
                            }
                            _string.append(new StringBuffer("^").append(textTable[0][77]).append(":").append(_item.getDefense()).toString());
                            _string.append(new StringBuffer(" ").append(textTable[0][45]).append(":").append(_item.getPrice()).toString());
                            for (int _num0 = 0; _num0 < _item.attributes.length - 1; _num0 += 2) {
                                if (_item.attributes[_num0] >= 0) {
                                    // Type 2 items list only attribute ids 3 to 5.
                                    if (_item.attributes[_num0] == 3) {
                                        _string.append(new StringBuffer("^").append(textTable[0][53]).append(Item.formatAttribute(_item.attributes[_num0], _item.attributes[_num0 + 1])).toString());
                                    } else if (_item.attributes[_num0] == 4) {
                                        _string.append(new StringBuffer("^").append(textTable[0][54]).append(Item.formatAttribute(_item.attributes[_num0], _item.attributes[_num0 + 1])).toString());
                                    } else if (_item.attributes[_num0] == 5) {
                                        _string.append(new StringBuffer("^").append(textTable[0][57]).append(Item.formatAttribute(_item.attributes[_num0], _item.attributes[_num0 + 1])).toString());
                                    }
                                }
                            }
                        } else if (_item.getType() == 3) {
                            _string.append(_item.getName());
                            _string.append(new StringBuffer("^").append(textTable[0][104]).append(":").append(_item.getRangeMin()).append("-").append(_item.getRangeMax()).toString());
                            _string.append(new StringBuffer("^").append(textTable[0][80]).append(":").append(_item.getPrimaryBonus()).toString());
                            _string.append(new StringBuffer("^").append(textTable[0][81]).append(":").append(_item.getSecondaryBonus()).toString());
                            _string.append(new StringBuffer(",").append(textTable[0][77]).append(":").append(_item.getBonusDefense()).toString());
                            _string.append(new StringBuffer("^").append(textTable[0][45]).append(":").append(_item.getPrice()).toString());
                        } else if (_item.getType() == 4) {
                            _string.append(_item.getName());
                            // Only icon ids 24 and 25 add a restore line, for HP and MP
                            // respectively.
                            if (_item.getIconId() == 24) {
                                _string.append(new StringBuffer("^").append(textTable[0][79]).append("HP:").append(_item.getHpRestorePercent()).append("%").toString());
                            } else if (_item.getIconId() == 25) {
                                _string.append(new StringBuffer("^").append(textTable[0][79]).append("MP:").append(_item.getMpRestorePercent()).append("%").toString());
                            }
                            _string.append(new StringBuffer("^").append(textTable[0][45]).append(":").append(_item.getPrice()).toString());
                            _string.append(new StringBuffer("^").append(_item.getDescription()).toString());
                        } else if (_item.getType() == 5) {
                            _string.append(_item.getName());
                            _string.append(new StringBuffer("^").append(textTable[0][45]).append(":").append(_item.getPrice()).toString());
                            _string.append(new StringBuffer("^").append(_item.getDescription()).toString());
                        }
                        // Descriptions and the recipe panel draw in the strip from y 160 to 230.
                        graphics.setClip(0, 160, 320, 70);
                        if (selectedIngredients == null) {
                            int _lineCount;
                            if ((_lineCount = TextRenderer.countLines(_string.toString())) <= 4) {
                                TextRenderer.drawWrapped(graphics, _string.toString(), gridX + 10, 160, 16753920, 4);
                            } else {
                                // Text longer than four lines scrolls up one pixel per frame,
                                // starting 72 px below the box top. It restarts after passing 72 +
                                // lines * 18. For example, 6 lines reset once textScroll drops
                                // below -180.
                                textScroll--;
                                int _textY = (160 + textScroll) + 72;
                                TextRenderer.drawWrapped(graphics, _string.toString(), gridX + 10, _textY, 16753920, 4);
                                if (textScroll < -(72 + (_lineCount * 18)))
                                    textScroll = 0;
                            }
                        } else {
                            // With a recipe chosen, the panel shows ingredient + ingredient =
                            // item, followed by the success rate and the cost.
                            TextRenderer.drawString(graphics, new StringBuffer(String.valueOf(textTable[0][83])).append(":").toString(), gridX + 5, 165, 16753920, 16);
                            defaultSprite.drawFrame(graphics, selectedIngredients[0], false, gridX + 5, 185, 0);
                            TextRenderer.drawString(graphics, "+", gridX + 45, 190, 16753920, 16);
                            defaultSprite.drawFrame(graphics, selectedIngredients[1], false, gridX + 70, 185, 0);
                            TextRenderer.drawString(graphics, "=", gridX + 110, 190, 16753920, 16);
                            defaultSprite.drawFrame(graphics, _item.getIconId(), false, gridX + 135, 185, 0);
                            TextRenderer.drawString(graphics, new StringBuffer(String.valueOf(textTable[0][84])).append(":").append(_item.getForgeSuccessRate()).append("%").toString(), gridX + 5, 220, 16753920, 16);
                            TextRenderer.drawString(graphics, new StringBuffer(String.valueOf(textTable[0][85])).append(":").append(_item.getForgeCost()).toString(), gridX + 100, 220, 16753920, 16);
                        }
                    }
                }
            }
            if (selectedCell == _num) {
                // The cursor frame is drawn last for the cell and clipped to the cell plus 4 px,
                // so it sits above the item icon.
                graphics.setClip(_cellX, _cellY, cellWidth + 4, cellHeight + 4);
                defaultSprite.drawFrame(graphics, 45, true, _cellX + 2, _cellY + 2, 0);
            }
        }
        graphics.setClip(0, 0, 320, 240);
        if (selectedIngredients == null) {
            // With no recipe chosen, the forge menus draw over the grid. Otherwise, the markers at
            // y 60 and y 149 are shown according to whether the cursor row is first, last or in
            // between.
            if (GameCanvas.screenState == 11 || GameCanvas.screenState == 12) {
                drawMenu(GameCanvas.screenState, 160);
            } else if (selectedRow > 0 && selectedRow < gridRows - 1) {
                hudSprite.drawFrame(graphics, 10, true, gridX - 10, 60, 0);
                hudSprite.drawFrame(graphics, 11, true, gridX - 10, 149, 0);
            } else if (selectedRow == 0) {
                hudSprite.drawFrame(graphics, 11, true, gridX - 10, 149, 0);
            } else if (selectedRow == gridRows - 1) {
                hudSprite.drawFrame(graphics, 10, true, gridX - 10, 60, 0);
            }
        }

        
        if (GameCanvas.screenState == 8) {
            if (selectedIngredients == null) {
                showMessage(textTable[0][18], textTable[0][135]);
            } else {
                showMessage(textTable[0][18], textTable[0][35]);
            }
            if (isKeyDown(16388)) {
                if (selectedIngredients == null) {
                    // Moving up needs a row above. The view scrolls only when the cursor row
                    // passes above scrollRow.
                    if (selectedCell >= gridColumns) {
                        selectedCell -= gridColumns;
                        if ((selectedRow = selectedCell / gridColumns) < scrollRow) {
                            if (scrollRow > 0) {
                                scrollRow--;
                                battleA += cellHeight;
                            }
                        }
                    }
                }
            } else if (isKeyDown(33024)) {
                if (selectedIngredients == null) {
                    // Moving down needs a full row below. The view scrolls once the row reaches
                    // scrollRow + visibleRows.
                    if (selectedCell < cellTotal - gridColumns) {
                        selectedCell += gridColumns;
                        if ((selectedRow = selectedCell / gridColumns) < gridRows) {
                            if (selectedRow >= scrollRow + visibleRows) {
                                scrollRow++;
                                battleA -= cellHeight;
                            }
                        }
                    }
                }
            } else if (isKeyDown(8256)) {
                if (selectedIngredients == null) {
                    // Right wraps within the row. With 4 columns, cell 3 becomes 4, which is a
                    // multiple of 4, so it drops back to 0.
                    if (selectedCell < cellTotal) {
                        selectedCell++;
                    }
                    if (selectedCell % gridColumns == 0) {
                        selectedCell -= gridColumns;
                    }
                }
            } else if (isKeyDown(4112)) {
                if (selectedIngredients == null) {
                    // Left also wraps within the row. With 4 columns, cell 4 goes to 3 and then to
                    // 7, and cell 0 goes to -1 and then to 3.
                    if (selectedCell >= 0) {
                        selectedCell--;
                    }
                    if ((selectedCell + 1) % gridColumns == 0) {
                        selectedCell += gridColumns;
                    }
                }
            } else {
                // Backing out clears the recipe and sets state 8 before popState, so the screen is
                // left in grid mode.
                if (isKeyDown(262144)) {
                    selectedIngredients = null;
                    screenState = 8;
                    popState();
                    return;
                } else if (isKeyDown(196640)) {
                    // Confirm forges when a recipe is chosen. Otherwise it opens the forge menu
                    // for the selected item.
                    if (selectedIngredients != null) {
                        // The forge goes ahead whether or not the dialog is confirmed. Only a
                        // confirmed purchase sets Item.guaranteedSuccess.
                        if (ConfirmDialog.confirmPurchase(InfunGOH.instance, this, "本次装备打造100%成功，只需2元！点击确定进行购买，返回则按原有几率打造。", "212", "01", "11", "01", 20)) {
                            Item.guaranteedSuccess = true;
                            ConfirmDialog.completePurchase("11", 0);
                        }
                        if (forgeMode == 1) {
                            if ((_item = activeHeroes[selectedCell]) != null && _item.getIconId() >= 0) {
                                if (player.getGold() >= _item.getForgeCost()) { //价格
                                    int _roll;
                                    // Success needs both a roll below the success rate and a
                                    // successful removal of the ingredient pair. Gold is taken
                                    // only after the ingredients are gone, so a passing roll with
                                    // missing ingredients charges nothing and only shows message
                                    // 88.
                                    if ((_roll = TextRenderer.random(100)) < _item.getForgeSuccessRate() && removeSlotPair(selectedIngredients)) {
                                        player.addGold(-_item.getForgeCost());
                                        _item.setForgeLevel(_item.getForgeLevel() + 1);
                                        _item.applyForge(mode2);
                                        // Only cells 0 and 1 trigger a recalculation of the
                                        // player's stats.
                                        if (selectedCell < 2) {
                                            player.recalcStats();
                                        }
                                        (new MessageBox()).show(textTable[0][87], 8, true);
                                    } else if (_roll >= _item.getForgeSuccessRate()) {
                                        removeSlotWithId(selectedIngredients[0]);
                                        removeSlotWithId(selectedIngredients[1]);
                                        player.addGold(-_item.getForgeCost());
                                        (new MessageBox()).show(textTable[0][88], 8, true);
                                    } else {
                                        (new MessageBox()).show(textTable[0][88], 8, true);
                                    }
                                } else {
                                    (new MessageBox()).show(textTable[0][90], 8, true);
                                }
                            }
                            // The recipe is cleared after every outcome, including too little
                            // gold, so the next confirm starts from the menu again.
                            selectedIngredients = null;
                            screenState = 8;
                        } else if (forgeMode == 2) {
                            if ((_item = activeHeroes[selectedCell]) != null && _item.getIconId() >= 0) {
                                if (player.getGold() >= _item.getForgeCost()) {
                                    int _roll;
                                    if ((_roll = TextRenderer.random(100)) < _item.getForgeSuccessRate() && removeSlotPair(selectedIngredients)) {
                                        player.addGold(-_item.getForgeCost());
                                        // Mode 2 caps the forge level at 6. Mode 1 has no cap here
                                        // and relies on the level-3 gate before the menu opens.
                                        if (_item.getForgeLevel() < 6) {
                                            _item.setForgeLevel(_item.getForgeLevel() + 1);
                                        }
                                        _item.applyForge(mode2);
                                        if (selectedCell < 2) {
                                            player.recalcStats();
                                        }
                                        (new MessageBox()).show(textTable[0][87], 8, true);
                                    } else if (_roll >= _item.getForgeSuccessRate()) {
                                        removeSlotWithId(selectedIngredients[0]);
                                        removeSlotWithId(selectedIngredients[1]);
                                        player.addGold(-_item.getForgeCost());
                                        (new MessageBox()).show(textTable[0][88], 8, true);
                                    } else {
                                        player.addGold(-_item.getForgeCost());
                                        player.addGold(1000000);
                                        (new MessageBox()).show(textTable[0][88], 8, true);
                                    }

                                } else {
                                    (new MessageBox()).show(textTable[0][90], 8, true);
                                }
                            }
                            selectedIngredients = null;
                            screenState = 8;
                        }
                    } else if ((_item = activeHeroes[selectedCell]) != null && _item.getIconId() >= 0) {
                        // Items at forge level 3 or more cannot enter a forge menu. Type 1 items
                        // open menu 11, type 2 items open menu 12, and any other type is refused
                        // with message 109.
                        if (_item.getForgeLevel() >= 3) {
                            (new MessageBox()).show(textTable[0][109], 8, true);
                        } else if (_item.getType() == 1) {
                            GameCanvas.screenState = 11;
                            menuCursor = 0;
                            _item.refreshForgeOptions();
                        } else if (_item.getType() == 2) {
                            GameCanvas.screenState = 12;
                            menuCursor = 0;
                            _item.refreshForgeOptions();
                        } else {
                            (new MessageBox()).show(textTable[0][109], 8, true);
                        }
                    }
                }
            }
        } else if (GameCanvas.screenState == 11) {
            showMessage(textTable[0][18], textTable[0][35]);
            if (selectedIngredients == null) {
                if (isKeyDown(16388)) {
                    menuCursor--;
                    if (menuCursor < 0) {
                        // The cursor wraps at both ends of menuItems[screenState].
                        menuCursor = GameCanvas.menuItems[screenState].length - 1;
                    }
                } else if (isKeyDown(33024)) {
                    menuCursor++;
                    if (menuCursor >= GameCanvas.menuItems[screenState].length) {
                        menuCursor = 0;
                    }
                } else if (isKeyDown(262144)) {
                    // Backing out of a forge menu returns to the grid without popState.
                    selectedIngredients = null;
                    screenState = 8;
                    return;
                } else if (isKeyDown(196640)) {
                    if ((_item = activeHeroes[selectedCell]) != null && _item.getIconId() >= 0) {
                        // Only cursor rows 0 to 2 pick a recipe. Menu 11 reads forgeOptions 0 to 2
                        // and menu 12 reads 3 to 5. A disabled option shows message 86 and leaves
                        // selectedIngredients null.
                        if (menuCursor < 3) {
                            if (_item.forgeOptions[menuCursor]) {
                                selectedIngredients = pairsForMode(menuCursor);
                            } else {
                                (new MessageBox()).show(textTable[0][86], 8, true);
                            }
                        }
                    }
                    // This runs even when no recipe was picked. The grid then returns with the
                    // mode set but no recipe, so the next confirm opens the menu again.
                    forgeMode = 1;
                    screenState = 8;
                }
            }
        } else if (GameCanvas.screenState == 12) {
            if (selectedIngredients == null) {
                if (isKeyDown(16388)) {
                    menuCursor--;
                    if (menuCursor < 0) {
                        menuCursor = GameCanvas.menuItems[screenState].length - 1;
                    }
                } else if (isKeyDown(33024)) {
                    menuCursor++;
                    if (menuCursor >= GameCanvas.menuItems[screenState].length) {
                        menuCursor = 0;
                    }
                } else if (isKeyDown(262144)) {
                    screenState = 8;
                    return;
                } else if (isKeyDown(196640)) {
                    if ((_item = activeHeroes[selectedCell]) != null && _item.getIconId() >= 0) {
                        if (menuCursor < 3) {
                            if (_item.forgeOptions[menuCursor + 3]) {
                                selectedIngredients = pairsForMode(menuCursor + 3);
                            } else {
                                (new MessageBox()).show(textTable[0][86], 8, true);
                            }
                        }
                    }
                    forgeMode = 2;
                    screenState = 8;
                }
            }
        }
    }
}
