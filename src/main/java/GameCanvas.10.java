import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas that draws and runs the shop's buy and sell grids. The grid, cursor and scroll state is
 * static, so both screens share one selection and scroll position.
 */
final class GameCanvas
       extends Canvas
       implements Runnable {

    public static Sprite mainSprites, hudSprite;
    public static Sprite[] sprites;
    public static Graphics graphics;

    public static int counterValue;
    public static int flagValue;
    public static int indexValue;
    public static int offsetValue;
    public static int paramValue;
    public static int stepValue;
    public static Actor[] actors = null;
    public static int[] dataTable;

        /**
         * Values seen here: 8 is the item grid, 9 is the buy menu and 10 is the sell menu over the
         * same grid.
         */
        public static int screenState = 0;

    public static int extraValue;
    public static int auxValue;

    private final static int gridX;

    private static int cellWidth;
    private static int cellHeight;
    private static int gridColumns;
    private static int visibleRows;
    private static int  gridRows;
    private static int cellTotal;
    public static Actor player;
    public static Item[] activeHeroes;
    private static Item[] heroSlots;
    private static Sprite iconSprite;
        /* Used to scroll item details when longer than text box */
        private static int textScroll;
    /**
     * 当前状态下的菜单项
     */
        private static int[][] menuItems;

        /* Grid management variables */
        private static int selectedCell;
        private static int selectedRow;

    /**
     * Values stored in menuItems rows, matched when the menu is confirmed.
     */
    final static int MENU_BUY = 41;
    final static int MENU_SELL = 42;
    /**
     * First visible grid row. The up and down handlers change it together with battleA, so battleA
     * stays equal to -scrollRow * cellHeight.
     */
    private static int scrollRow;
    /**
     * Vertical offset added to every cell's y. It drops by cellHeight for each row scrolled down.
     */
    private static int battleA;
    private static String[][] textTable;
    /**
     * Index into menuItems[screenState]. It wraps at both ends and is set to 0 whenever a menu
     * opens.
     */
    private static int menuCursor;

    /**
     * While this is non-null the buy screen draws no item details.
     */
    private int[] selectedIngredients;
    /**
     * Draws the buy grid and handles input in the same call, once per frame. State 8 moves the
     * cell cursor; state 9 drives the buy menu for the selected cell.
     */
    private void paintBuyScreen() {
        graphics.setClip(0, 0, 320, 240);
        hudSprite.drawImage(graphics, 14, 0, 0, 0, 0, 0, 0);
        TextRenderer.drawText(graphics, textTable[0][33] , 160, 14 - 1, 16711680, 1);

        /* Item grid lines */
        graphics.setClip(gridX, 45, cellWidth * gridColumns + 3, cellHeight * visibleRows + 3);
        graphics.setColor(12632256);
        // Draws gridRows + 1 horizontal lines, one more than the row count, so the bottom row is
        // closed. Lines outside the visible rows are hidden by the clip.
        for (int row = 0; row <= gridRows; row++) {
            graphics.drawLine(gridX + 2, 45 + row * cellHeight + 2, gridX + cellWidth * gridColumns + 2, 45 + row * cellHeight + 2);
        }
        for (int col = 0; col <= gridColumns; col++) {
            graphics.drawLine(gridX + col * cellWidth + 2, 47, gridX + col * cellWidth + 2, 45 + cellHeight * gridRows + 2);
        }

        /* Item cells and details of the selected item */
        for (int cell = 0; cell < cellTotal; cell++) {
            int cellX = gridX + cell % gridColumns * cellWidth;
            // Cells are laid out row-major. With gridColumns 5, cell 7 sits in column 2 of row 1,
            // shifted by battleA.
            int cellY = 45 + cell / gridColumns * cellHeight + battleA;
            if (cell < heroSlots.length) {
                Item item = heroSlots[cell];
                if (item != null && item.getId() >= 0) {
                    // The clip is reset for each drawn item because the details text and the
                    // selection frame below set their own clips.
                    graphics.setClip(gridX, 45, cellWidth * gridColumns + 2, cellHeight * visibleRows + 2);
                    if (selectedCell == cell) {
                        // Frame 44 is the highlighted background and 41 the normal one. The item's
                        // own icon frame is its id, drawn one pixel further in.
                        iconSprite.drawFrame(graphics, 44, false, cellX + 3, cellY + 3, 0);
                    } else {
                        iconSprite.drawFrame(graphics, 41, false, cellX + 3, cellY + 3, 0);
                    }
                    iconSprite.drawFrame(graphics, item.getId(), false, cellX + 4, cellY + 4, 0);
                }
                if (selectedCell == cell && item != null && item.getId() >= 0) {
                    /* '^' starts a new line in the details text */
                    StringBuffer buffer = new StringBuffer();
                    if (item.getType() == 1) {
                        buffer.append(item.getName());
                        buffer.append("^").append(textTable[0][104]).append(":").append(item.getMinValue()).append("-")
                                .append(item.getMaxValue());
                        // Ids 6, 7 and 8 show no price line here; buying them goes through the
                        // confirm dialog in the MENU_BUY branch, not through gold.
                        switch (item.getId()) {
                            case 6:
                            case 7:
                            case 8:
                                break;
                            default:
                                buffer.append("^").append(textTable[0][45]).append(":").append(item.getPrice());
                                break;
                        }
                    } else if (item.getType() == 2) {
                        buffer.append(item.getName());
                        buffer.append("^").append(textTable[0][77]).append(":").append(item.getDefense());
                        // Ids 15 and 16 likewise skip the price line and are bought through the
                        // confirm dialog.
                        switch (item.getId()) {
                            case 15:
                            case 16:
                                break;
                            default:
                                buffer.append("^").append(textTable[0][45]).append(":").append(item.getPrice());
                                break;
                        }
                    } else if (item.getType() == 3) {
                        buffer.append(item.getName());
                        buffer.append("^").append(textTable[0][104]).append(":").append(item.getMinValue()).append("-")
                                .append(item.getMaxValue());
                        buffer.append("^").append(textTable[0][80]).append(":").append(item.getFirstBonus());
                        buffer.append("^").append(textTable[0][81]).append(":").append(item.getSecondBonus());
                        buffer.append(",").append(textTable[0][77]).append(":").append(item.getDefenseBonus());
                        buffer.append("^").append(textTable[0][45]).append(":").append(item.getPrice());
                    } else if (item.getType() == 4) {
                        buffer.append(item.getName());
                        if (item.getId() == 24) {
                            buffer.append("^").append(textTable[0][79]).append("HP:").append(item.getHpPercent()).append("%");
                        } else if (item.getId() == 25) {
                            buffer.append("^").append(textTable[0][79]).append("MP:").append(item.getMpPercent()).append("%");
                        }
                        buffer.append("^").append(item.getDescription());
                    } else if (item.getType() == 5) {
                        buffer.append(item.getName());
                        buffer.append("^").append(textTable[0][45]).append(":").append(item.getPrice());
                        buffer.append("^").append(item.getDescription());
                    }
                    graphics.setClip(0, 160, 320, 70);
                    // The details box is clipped to y 160 to 230, below the grid.
                    if (selectedIngredients == null) {
                        String text = buffer.toString();
                        int lineCount = TextRenderer.countLines(text);
                        if (lineCount <= 4) {
                            TextRenderer.drawMultiline(graphics, text, gridX + 10, 160, 16753920, 4);
                        } else {
                            /* Too long for the text box: scroll it upwards */
                            textScroll--;
                            // The text starts 72 pixels down (y 232, just under the box) and
                            // climbs one pixel per frame. With lineCount 6 it wraps back once
                            // textScroll drops below -180.
                            int textY = 160 + textScroll + 72;
                            TextRenderer.drawMultiline(graphics, buffer.toString(), gridX + 10, textY, 16753920, 4);
                            if (textScroll < -(72 + lineCount * 18)) {
                                textScroll = 0;
                            }
                        }
                    }
                }
            }
            if (selectedCell == cell) {
                // Drawn after the cell's item with its own clip, so the selection frame sits on
                // top. It is drawn for empty cells too.
                graphics.setClip(cellX, cellY, cellWidth + 4, cellHeight + 4);
                iconSprite.drawFrame(graphics, 45, true, cellX + 2, cellY + 2, 0);
            }
        }

        graphics.setClip(0, 0, 320, 240);
        
        // While the buy menu is open it replaces the scroll arrows.
        if (screenState == 9) {
            drawMenu(screenState, 160);
            
        } else {
            /* Scroll arrows */
            if ((selectedRow > 0) && (selectedRow < gridRows - 1)) {
                // The arrows follow selectedRow, not scrollRow. Frame 10 at y 60 is drawn when
                // rows lie above the selection, and frame 11 at y 149 when rows lie below it.
                hudSprite.drawFrame(graphics, 10, true, gridX - 10, 60, 0);
                hudSprite.drawFrame(graphics, 11, true, gridX - 10, 90 + 59, 0);
            } else if (selectedRow == 0) {
                hudSprite.drawFrame(graphics, 11, true, gridX - 10, 149, 0);
            } else if (selectedRow == gridRows - 1) {
                hudSprite.drawFrame(graphics, 10, true, gridX - 10, 60, 0);
            }
        }

        if (screenState == 8) {
            showMessage(textTable[0][18], textTable[0][135]);
            if (isKeyDown(16388)) {
                /* Scroll up? */
                if (selectedCell >= gridColumns) {
                    selectedCell -= gridColumns;
                    selectedRow = selectedCell / gridColumns;

                    // Scrolls up only once the selection moves above the first visible row.
                    if (selectedRow < scrollRow && scrollRow > 0) {
                        scrollRow--;
                        battleA += cellHeight;
                    }
                }
            }
            else if (isKeyDown(33024)) {
                /* Scroll down? */
                if (selectedCell < cellTotal - gridColumns) {
                    selectedCell += gridColumns;
                    selectedRow = selectedCell / gridColumns;

                    // Scrolls down once the selection passes the last visible row. With
                    // visibleRows 3 and scrollRow 0, moving into row 3 sets scrollRow to 1 and
                    // battleA to -cellHeight.
                    if (selectedRow < gridRows && selectedRow >= scrollRow + visibleRows) {
                        scrollRow++;
                        battleA -= cellHeight;
                    }
                }
            }
            else if (isKeyDown(8256)) {
                if (selectedCell < cellTotal) {
                    selectedCell++;
                }

                // Moving right off the end of a row wraps to that row's start. With gridColumns 5,
                // cell 4 goes to 5, then back to 0.
                if ((selectedCell % gridColumns) == 0) {
                    selectedCell -= gridColumns;
                }
            }
            else if (isKeyDown(4112)) {
                if (selectedCell >= 0) {
                    selectedCell--;
                }

                // Moving left off the start of a row wraps to that row's end. With gridColumns 5,
                // cell 5 goes to 4 then to 9, and cell 0 goes to -1 then to 4.
                if (((selectedCell + 1) % gridColumns) == 0) {
                    selectedCell += gridColumns;
                }
            }
            else if (isKeyDown(262144)) {
                popState();
            }
            else if (isKeyDown(196640)) {
                /* Activate menu for current cell */
                if (selectedCell < heroSlots.length) {
                    screenState = 9;
                    menuCursor = 0;
                }
            }
        }
        else if (screenState == 9) {
            /* Navigate buy menu */
            if (isKeyDown(16388)) {
                if (--menuCursor < 0) {
                    // Wraps to the last entry of the current state's menu row.
                    menuCursor = menuItems[screenState].length - 1;
                }
            }
            else if (isKeyDown(33024)) {
                if (++menuCursor >= menuItems[screenState].length) {
                    menuCursor = 0;
                }
            }
            else if (isKeyDown(262144)) {
                screenState = 8;
            }
            else if (isKeyDown(196640)) {
                switch (menuItems[screenState][menuCursor]) {
                    case MENU_BUY:
                        Item helpIngr2 =  null;
                        if (selectedCell < heroSlots.length) {
                            helpIngr2 = heroSlots[selectedCell];
                            if (helpIngr2 != null&&helpIngr2.getId()>=0) {
                               // Counts free inventory slots; only cases 24 and 25 use it.
                               int flag=0;
                           
                                try {
                               
                            switch(helpIngr2.getId()) {
                                case 6:
                               
                                  /* Paid items: check for a free slot before asking for payment */
                                  if(addSlot(helpIngr2))
                                      {
                                         // The addSlot above only tests for a free slot. The item
                                         // is taken back at once, so nothing is granted unless the
                                         // dialog returns true.
                                         removeSlot(helpIngr2);
                                         if (ConfirmDialog.ask(InfunGOH.instance, this, "购买神器提尔之剑，只需2元！", "212","01","04","01",20)) {
                                                  // On confirmation the item is removed and then added
                                                  // again, leaving the slot filled.
                                                  removeSlot(helpIngr2);
                                          addSlot(helpIngr2);
                                          }
                                          
                                    
                                         }
                                         else
                                         {
                                            MessageBox mb = new MessageBox();
                                            mb.show(textTable[0][94], 8, true);
                                         }                                  
                                   break;
                                case 7:
                                  if(addSlot(helpIngr2))
                                      {
                                         removeSlot(helpIngr2);
                                        if (ConfirmDialog.ask(InfunGOH.instance, this, "购买神器银槲之剑，只需2元！", "212","01","05","01",20)) {
                                            removeSlot(helpIngr2);
                                            addSlot(helpIngr2);
                      
                                      } 
                                      }
                                              else
                                         {
                                            MessageBox mb = new MessageBox();
                                            mb.show(textTable[0][94], 8, true);
                                         }                              
                                   break;
                                case 8:
                                  if(addSlot(helpIngr2))
                                      {
                                         removeSlot(helpIngr2);
                                                  if (ConfirmDialog.ask(InfunGOH.instance, this, "购买神器格拉墨，只需2元！", "212","01","06","01",20)) {
                                                  removeSlot(helpIngr2);
                                                  addSlot(helpIngr2);
                                     
                                      }  
                                    }
                                else
                                         {
                                            MessageBox mb = new MessageBox();
                                            mb.show(textTable[0][94], 8, true);
                                         }                               
                                    break;
                                 case 15:
                                      if(addSlot(helpIngr2))
                                      {
                                         removeSlot(helpIngr2);
                                                  if (ConfirmDialog.ask(InfunGOH.instance, this, "购买神器阿斯嘉特之墙，只需2元！", "212","01","07","01",20)) {
                                                  removeSlot(helpIngr2);
                                                  addSlot(helpIngr2);
                                      }
                                      }
                                else
                                         {
                                            MessageBox mb = new MessageBox();
                                            mb.show(textTable[0][94], 8, true);
                                         }                               
                                    break;
                                case 16:
                                      if(addSlot(helpIngr2))
                                      {
                                         removeSlot(helpIngr2);
                                                  if (ConfirmDialog.ask(InfunGOH.instance, this, "购买神器女武神战甲，只需2元！", "212","01","08","01",20)) {
                                                  removeSlot(helpIngr2);
                                                  addSlot(helpIngr2);
                                      }  
                                      }
                                      else
                                         {
                                            MessageBox mb = new MessageBox();
                                            mb.show(textTable[0][94], 8, true);
                                         }                              
                                    break;
                                case 24:
                                    /* Five potions need five free inventory slots */
                                    for(int i=0;i<activeHeroes.length;i++)  
                                           {
                                            if(activeHeroes[i]==null||activeHeroes[i].getId()<0)
                                           {
                                            flag++;         
                                           }
                                        if(flag>=5)
                                           {
                                            break;
                                           }
                                        }
                                       if(flag<5)  
                                       {
                                         // This is the same message shown when addSlot finds no
                                         // room.
                                         MessageBox mb = new MessageBox();
                                         mb.show(textTable[0][94], 8, true);
                                       }  
                                      else
                                       {
                                                  if (ConfirmDialog.ask(InfunGOH.instance, this, "购买5个药剂瓶，只需2元！", "212","01","02","01",20)) {
                                         // Five copies are added only after the dialog confirms.
                                         // The free-slot count above is what guarantees room for
                                         // them.
                                         for(int i = 0;i<5;i++)
                                         {   
                                              addSlot(helpIngr2);  
                                              
                                         }
                                            // Recorded after the five copies are granted, not
                                            // before.
                                            ConfirmDialog.markPurchased("02",0);
                                      }}                                
                                    break;
                                case 25:
                                    for(int i=0;i<activeHeroes.length;i++)
                                       {
                                        if(activeHeroes[i]==null||activeHeroes[i].getId()<0)
                                        {
                                        flag++;         
                                        }
                                        if(flag>=5)
                                        {
                                        break;
                                        }
                                        }                                  
                                       if(flag<5)
                                       {
                                         MessageBox mb = new MessageBox();
                                         mb.show(textTable[0][94], 8, true);
                                       }
                                        else
                                        {
                                                  if (ConfirmDialog.ask(InfunGOH.instance, this, "购买5个活力药水，只需2元！", "212","01","03","01",20)) {
                                         for(int i = 0;i<5;i++)
                                         {   
                                              addSlot(helpIngr2);  
                                         }
                                         ConfirmDialog.markPurchased("03",0);
                                      }}                             
                                    break;
                                default:
                                     // Gold is checked first and deducted only after addSlot
                                     // succeeds, so a full inventory costs nothing.
                                     if (player.getGold() >= helpIngr2.getPrice()) {
                                        if(addSlot(helpIngr2))
                                        {
                                         player.addGold(-helpIngr2.getPrice());
                                       
                                         MessageBox mb = new MessageBox();
                                         mb.show("购买成功", 8, true);
                                        } 
                                        else
                                        {
                                         MessageBox mb = new MessageBox();
                                         mb.show(textTable[0][94], 8, true);
                                        } 
                                        
                                    }
                                    else {
                                         MessageBox mb = new MessageBox();
                                         // Shown when gold is below the price; no slot is touched.
                                         mb.show(textTable[0][90], 8, true);
                                    }
                                    
                                   
                                }
                                    
                      
                                // Runs after every branch of the switch, whether or not anything
                                // was bought. Any exception in the purchase is printed and the
                                // frame carries on.
                                save(); 
                                  
                                }
                                catch(Exception e) {
                                     e.printStackTrace();
                                }
                           
                            }
                        }
                        break;
                }

                 // Any confirm in the buy menu, whatever the entry, returns to the grid.
                 screenState = 8;
                  
            }
        }
}
    /**
     * Draws the sell grid over the player's inventory and handles input once per frame. State 8
     * moves the cursor; state 10 drives the sell menu.
     */
    private void paintSellScreen() {
        graphics.setClip(0, 0, 320, 240);
        hudSprite.drawImage(graphics, 14, 0, 0, 0, 0, 0, 0);
        TextRenderer.drawText(graphics, textTable[0][34], 160, 14 - 1, 16711680, 1);

        /* Item grid lines */
        graphics.setClip(gridX, 45, cellWidth * gridColumns + 3, cellHeight * visibleRows + 3);
        graphics.setColor(12632256);
        for (int row = 0; row <= gridRows; row++) {
            graphics.drawLine(gridX + 2, 45 + row * cellHeight + 2, 2 + gridX + cellWidth * gridColumns, 45 + row * cellHeight + 2);
        }
        for (int col = 0; col <= gridColumns; col++) {
            graphics.drawLine(gridX + col * cellWidth + 2, 47, gridX + col * cellWidth + 2, 45 + cellHeight * gridRows + 2);
        }

        /* Inventory cells and details of the selected item */
        for (int cell = 0; cell < cellTotal; cell++) {
            int cellX = gridX + cell % gridColumns * cellWidth;
            int cellY = 45 + cell / gridColumns * cellHeight + battleA;
            if (cell < activeHeroes.length) {
                Item item = activeHeroes[cell];
                if (item != null && item.getId() >= 0) {
                    graphics.setClip(gridX, 45, cellWidth * gridColumns + 2, cellHeight * visibleRows + 2);
                    // Background priority is equipped (42), then graded (43), then selected (44),
                    // then normal (41). An equipped or graded item never shows the highlight
                    // background.
                    if (item.isEquipped()) {
                        iconSprite.drawFrame(graphics, 42, false, cellX + 3, cellY + 3, 0);
                    } else if (item.getGrade() > 0) {
                        iconSprite.drawFrame(graphics, 43, false, cellX + 3, cellY + 3, 0);
                    } else if (selectedCell == cell) {
                        iconSprite.drawFrame(graphics, 44, false, cellX + 3, cellY + 3, 0);
                    } else {
                        iconSprite.drawFrame(graphics, 41, false, cellX + 3, cellY + 3, 0);
                    }
                    iconSprite.drawFrame(graphics, item.getId(), false, cellX + 4, cellY + 4, 0);
                }
                if (selectedCell == cell && item != null && item.getId() >= 0) {
                    /* '^' starts a new line in the details text; items sell for half their price */
                    StringBuffer buffer = new StringBuffer();
                    if (item.getType() == 1) {
                        // Grades 1 to 3 each prefix the name with their own text; any other grade
                        // shows the bare name.
                        if (item.getGrade() == 1) {
                            buffer.append(String.valueOf(textTable[0][69])).append(item.getName());
                        } else if (item.getGrade() == 2) {
                            buffer.append(String.valueOf(textTable[0][70])).append(item.getName());
                        } else if (item.getGrade() == 3) {
                            buffer.append(String.valueOf(textTable[0][71])).append(item.getName());
                        } else {
                            buffer.append(item.getName());
                        }
                        buffer.append("^").append(textTable[0][104]).append(":").append(item.getMinValue()).append("-")
                                .append(item.getMaxValue());
                        // Integer division: an item priced 15 sells for 7.
                        buffer.append(" ").append(textTable[0][45]).append(":").append(item.getPrice() / 2);
                        /* Attributes are stored as (kind, value) pairs */
                        for (int attr = 0; attr < item.attributes.length - 1; attr += 2) {
                            if (item.attributes[attr] >= 0) {
                                if (item.attributes[attr] == 0) {
                                    buffer.append("^").append(textTable[0][48])
                                            .append(Item.formatAttribute(item.attributes[attr], item.attributes[attr + 1]));
                                } else if (item.attributes[attr] == 1) {
                                    buffer.append("^").append(textTable[0][50])
                                            .append(Item.formatAttribute(item.attributes[attr], item.attributes[attr + 1]));
                                } else if (item.attributes[attr] == 2) {
                                    buffer.append("^").append(textTable[0][51])
                                            .append(Item.formatAttribute(item.attributes[attr], item.attributes[attr + 1]));
                                }
                            }
                        }
                    } else if (item.getType() == 2) {
                        if (item.getGrade() == 1) {
                            buffer.append(String.valueOf(textTable[0][69])).append(item.getName());
                        } else if (item.getGrade() == 2) {
                            buffer.append(String.valueOf(textTable[0][70])).append(item.getName());
                        } else if (item.getGrade() == 3) {
                            buffer.append(String.valueOf(textTable[0][71])).append(item.getName());
                        } else {
                            buffer.append(item.getName());
                        }
                        buffer.append("^").append(textTable[0][77]).append(":").append(item.getDefense());
                        buffer.append(" ").append(textTable[0][45]).append(":").append(item.getPrice() / 2);
                        // Armour shows only attribute kinds 3 to 5.
                        for (int attr = 0; attr < item.attributes.length - 1; attr += 2) {
                            if (item.attributes[attr] >= 0) {
                                if (item.attributes[attr] == 3) {
                                    buffer.append("^").append(textTable[0][53])
                                            .append(Item.formatAttribute(item.attributes[attr], item.attributes[attr + 1]));
                                } else if (item.attributes[attr] == 4) {
                                    buffer.append("^").append(textTable[0][54])
                                            .append(Item.formatAttribute(item.attributes[attr], item.attributes[attr + 1]));
                                } else if (item.attributes[attr] == 5) {
                                    buffer.append("^").append(textTable[0][57])
                                            .append(Item.formatAttribute(item.attributes[attr], item.attributes[attr + 1]));
                                }
                            }
                        }
                    } else if (item.getType() == 3) {
                        buffer.append(item.getName());
                        buffer.append("^").append(textTable[0][104]).append(":").append(item.getMinValue()).append("-")
                                .append(item.getMaxValue());
                        buffer.append("^").append(textTable[0][80]).append(":").append(item.getFirstBonus());
                        buffer.append("^").append(textTable[0][81]).append(":").append(item.getSecondBonus());
                        buffer.append(",").append(textTable[0][77]).append(":").append(item.getDefenseBonus());
                        buffer.append("^").append(textTable[0][45]).append(":").append(item.getPrice() / 2);
                    } else if (item.getType() == 4) {
                        buffer.append(item.getName());
                        if (item.getId() == 24) {
                            buffer.append("^").append(textTable[0][79]).append("HP:").append(item.getHpPercent()).append("%");
                        } else if (item.getId() == 25) {
                            buffer.append("^").append(textTable[0][79]).append("MP:").append(item.getMpPercent()).append("%");
                        }
                        buffer.append("^").append(textTable[0][45]).append(":").append(item.getPrice() / 2);
                        buffer.append("^").append(item.getDescription());
                    } else if (item.getType() == 5) {
                        buffer.append(new StringBuffer().append(item.getName()).toString());
                        buffer.append("^").append(textTable[0][45]).append(":").append(item.getPrice() / 2);
                        buffer.append("^").append(item.getDescription());
                    }
                    graphics.setClip(0, 160, 320, 70);
                    // Unlike the buy screen, details here are always drawn for a selected item.
                    String text = buffer.toString();
                    int lineCount = TextRenderer.countLines(text);
                    if (lineCount <= 4) {
                        TextRenderer.drawMultiline(graphics, text, gridX + 10, 160, 16753920, 4);
                    } else {
                        /* Too long for the text box: scroll it upwards */
                        textScroll--;
                        // Same upward scroll as the buy screen, sharing the same textScroll.
                        int textY = 160 + textScroll + 72;
                        TextRenderer.drawMultiline(graphics, buffer.toString(), gridX + 10, textY, 16753920, 4);
                        if (textScroll < -(72 + lineCount * 18)) {
                            textScroll = 0;
                        }
                    }
                }
            }
            if (selectedCell == cell) {
                graphics.setClip(cellX, cellY, cellWidth + 4, cellHeight + 4);
                iconSprite.drawFrame(graphics, 45, true, cellX + 2, cellY + 2, 0);
            }
        }

        graphics.setClip(0, 0, 320, 240);
         // While the sell menu is open it replaces the scroll arrows.
         if (screenState == 10) {
            drawMenu(screenState, 160);
         } else {
            /* Scroll arrows */
            if ((selectedRow > 0) && (selectedRow < gridRows - 1)) {
                hudSprite.drawFrame(graphics, 10, true, gridX - 10, 60, 0);
                hudSprite.drawFrame(graphics, 11, true, gridX - 10, 90 + 59, 0);
            } else if (selectedRow == 0) {
                hudSprite.drawFrame(graphics, 11, true, gridX - 10, 149, 0);
            } else if (selectedRow == gridRows - 1) {
                hudSprite.drawFrame(graphics, 10, true, gridX - 10, 60, 0);
            }
         }  
        
         if (screenState == 8) {
            showMessage(textTable[0][18], textTable[0][135]);
            if (isKeyDown(16388)) {
                /* Scroll up? */
                if (selectedCell >= gridColumns) {
                    selectedCell -= gridColumns;
                    selectedRow = selectedCell / gridColumns;

                    if (selectedRow < scrollRow && scrollRow > 0) {
                        scrollRow--;
                        battleA += cellHeight;
                    }
                }
            }
            else if (isKeyDown(33024)) {
                /* Scroll down? */
                if (selectedCell < cellTotal - gridColumns) {
                    selectedCell += gridColumns;
                    selectedRow = selectedCell / gridColumns;

                    if (selectedRow < gridRows && selectedRow >= scrollRow + visibleRows) {
                        scrollRow++;
                        battleA -= cellHeight;
                    }
                }
            }
            else if (isKeyDown(8256)) {
                if (selectedCell < cellTotal) {
                    selectedCell++;
                }

                if ((selectedCell % gridColumns) == 0) {
                    selectedCell -= gridColumns;
                }
            }
             else if (isKeyDown(4112)) {
                if (selectedCell >= 0) {
                    selectedCell--;
                }

                if (((selectedCell + 1) % gridColumns) == 0) {
                    selectedCell += gridColumns;
                }
            } else if (isKeyDown(262144)) {
                popState();
                
            } else if (isKeyDown(196640)) {
               Item helpIngr;
               // The sell menu opens only on an occupied slot with a non-negative id.
               if ((helpIngr = activeHeroes[selectedCell]) != null && helpIngr.getId() >= 0) {
                            screenState = 10;
                            menuCursor = 0;
                            
               }
            }
         } else if (screenState == 10) {

                /* Navigate sell menu */
                if (isKeyDown(16388)) {
                    if (--menuCursor < 0) {
                        // Wraps to the last entry of the sell menu row.
                        menuCursor = menuItems[screenState].length - 1;
                    }
                }
                else if (isKeyDown(33024)) {
                    if (++menuCursor >= menuItems[screenState].length) {
                        menuCursor = 0;
                    }
                }
                else if (isKeyDown(262144)) {
                    /* Sell menu cancelled, return to the item grid */
                    screenState = 8;
                    // Returns at once; nothing else in the frame follows the cancel.
                    return;
                }
                else if (isKeyDown(196640)) {
                    switch (menuItems[screenState][menuCursor]) {
                        case MENU_SELL:
                            
                             Item helpIngr;
                             if ((helpIngr = activeHeroes[selectedCell]) != null && helpIngr.getId() >= 0) {
                                /* The first two slots cannot be sold */
                                if(selectedCell>=2)
                                {
                                 // Gold is paid before the slot is cleared. helpIngr still holds
                                 // the item, so the message can show the same half price.
                                 player.addGold(helpIngr.getPrice() / 2);
                                clearSlotAt(selectedCell);
                                 MessageBox mb = new MessageBox();
                                 // Shows the amount received, again the integer half of the price.
                                 mb.show(new StringBuffer(String.valueOf(textTable[0][89])).append(":").append(helpIngr.getPrice() / 2).toString(), 8, true);
                                }
                                else 
                                {
                                MessageBox mb = new MessageBox();
                                // Shown for slots 0 and 1, which are never cleared here.
                                mb.show(textTable[0][92], 8, true);
                                }
                            }
                            break;

                    }

                    /* Return to the item grid */
                    screenState = 8;
                
                }
         }
        
    }
}
