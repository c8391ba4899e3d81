import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class GameCanvas extends Canvas implements Runnable {
   public static Sprite mainSprites;
   public static Sprite hudSprite;
   public static Sprite cursorSprite;
   public static Sprite[] spriteSet;
   public static Graphics graphics;
   public static int animStep;
   public static int offsetX;
   public static int minY;
   public static int frameCount;
   public static int frameTick;
   public static int tickCounter;
   public static int[] valueTable;
   public static int screenState = 0;
   private static int menuCursor;
   private static int[][] subMenuCount;
   public static int animTimer;
   public static Actor player;
   private static String[][] textTable;
   public static Item[] activeHeroes;
   private static Sprite defaultSprite;
   public static int activeIndex;
   private static boolean[] menuFlags;
   private static int visibleRows;
   private static int gridColumns;
   private static int gridRows;
   private static int cellTotal;
   private static int cellWidth;
   private static int cellHeight;
   private static int gridX;
   private static int textOffset;
   private static int offsetY;
   private static int selectedCell;
   private static int scrollRow;
   private static int selectedRow;

   private void drawPartyGrid() {
      graphics.setClip(0, 0, 320, 240);
      hudSprite.drawFrameRegion(graphics, 14, 0, 0, 0, 0, 0, 0);
      TextRenderer.drawCenteredText(graphics, textTable[0][29], 160, 13, 16711680, 1);
      graphics.setClip(gridX, 45, cellWidth * gridColumns + 1, cellHeight * visibleRows + 1);
      graphics.setClip(gridX, 45, cellWidth * gridColumns + 3, cellHeight * visibleRows + 3);
      graphics.setColor(12632256);

      int i1;
      for(i1 = 0; i1 <= gridRows; ++i1) {
         graphics.drawLine(gridX + 2, 45 + i1 * cellHeight + 2, 2 + gridX + cellWidth * gridColumns, 45 + i1 * cellHeight + 2);
      }

      for(i1 = 0; i1 <= gridColumns; ++i1) {
         graphics.drawLine(gridX + i1 * cellWidth + 2, 47, gridX + i1 * cellWidth + 2, 45 + cellHeight * gridRows + 2);
      }

      for(i1 = 0; i1 < cellTotal; ++i1) {
         // Cells fill row by row. With 3 columns, cell 7 is column 1, row 2: x = gridX +
         // cellWidth, y = 45 + 2 * cellHeight + offsetY.
         int i3 = gridX + i1 % gridColumns * cellWidth;
         // offsetY moves by one cellHeight for each scrolled row, so scrolled-away rows are drawn
         // above the clip set below.
         int i2 = 45 + i1 / gridColumns * cellHeight + offsetY;
         // Cells past the end of activeHeroes are drawn empty but can still show the selection
         // frame.
         if(i1 < activeHeroes.length) {
            Item obj;
            // A null entry or a negative id marks an empty slot.
            if((obj = activeHeroes[i1]) != null && obj.getId() >= 0) {
               graphics.setClip(gridX, 45, cellWidth * gridColumns + 2, cellHeight * visibleRows + 2);
               // Background frame priority: dead, then ranked, then selected, then plain.
               if(obj.isDead()) {
                  defaultSprite.drawFrame(graphics, 42, false, i3 + 3, i2 + 3, 0);
               } else if(obj.getRank() > 0) {
                  defaultSprite.drawFrame(graphics, 43, false, i3 + 3, i2 + 3, 0);
               } else if(selectedCell == i1) {
                  defaultSprite.drawFrame(graphics, 44, false, i3 + 3, i2 + 3, 0);
               } else {
                  defaultSprite.drawFrame(graphics, 41, false, i3 + 3, i2 + 3, 0);
               }

               defaultSprite.drawFrame(graphics, obj.getId(), false, i3 + 4, i2 + 4, 0);
            }

            // obj can still be null here, so the null and id checks are repeated.
            if(selectedCell == i1 && obj != null && obj.getId() >= 0) {
               StringBuffer stringBuilder = new StringBuffer();
               if(obj.getKind() == 1) {
                  if(obj.getRank() == 1) {
                     stringBuilder.append(new StringBuffer(String.valueOf(textTable[0][69])).append(obj.getName()).toString());
                  } else if(obj.getRank() == 2) {
                     stringBuilder.append(new StringBuffer(String.valueOf(textTable[0][70])).append(obj.getName()).toString());
                  } else if(obj.getRank() == 3) {
                     stringBuilder.append(new StringBuffer(String.valueOf(textTable[0][71])).append(obj.getName()).toString());
                  } else {
                     stringBuilder.append(obj.getName());
                  }

                  stringBuilder.append(new StringBuffer("^").append(textTable[0][104]).append(":").append(obj.getMinValue()).append("-").append(obj.getMaxValue()).toString());
                  stringBuilder.append(new StringBuffer("^").append(textTable[0][45]).append(":").append(obj.getPrice()).toString());

                  // effects holds (type, value) pairs. Negative types are skipped, and a trailing
                  // unpaired element is ignored.
                  for(int j = 0; j < obj.effects.length - 1; j += 2) {
                     if(obj.effects[j] >= 0) {
                        if(obj.effects[j] == 0) {
                           stringBuilder.append(new StringBuffer("^").append(textTable[0][48]).append(Item.formatEffect(obj.effects[j], obj.effects[j + 1])).toString());
                        } else if(obj.effects[j] == 1) {
                           stringBuilder.append(new StringBuffer("^").append(textTable[0][50]).append(Item.formatEffect(obj.effects[j], obj.effects[j + 1])).toString());
                        } else if(obj.effects[j] == 2) {
                           stringBuilder.append(new StringBuffer("^").append(textTable[0][51]).append(Item.formatEffect(obj.effects[j], obj.effects[j + 1])).toString());
                        }
                     }
                  }
               } else if(obj.getKind() == 2) {
                  if(obj.getRank() == 1) {
                     stringBuilder.append(new StringBuffer(String.valueOf(textTable[0][69])).append(obj.getName()).toString());
                  } else if(obj.getRank() == 2) {
                     stringBuilder.append(new StringBuffer(String.valueOf(textTable[0][70])).append(obj.getName()).toString());
                  } else if(obj.getRank() == 3) {
                     stringBuilder.append(new StringBuffer(String.valueOf(textTable[0][71])).append(obj.getName()).toString());
                  } else {
                     stringBuilder.append(obj.getName());
                  }

                  stringBuilder.append(new StringBuffer("^").append(textTable[0][77]).append(":").append(obj.getPower()).toString());
                  stringBuilder.append(new StringBuffer("^").append(textTable[0][45]).append(":").append(obj.getPrice()).toString());

                  for(int j = 0; j < obj.effects.length - 1; j += 2) {
                     if(obj.effects[j] >= 0) {
                        if(obj.effects[j] == 3) {
                           stringBuilder.append(new StringBuffer("^").append(textTable[0][53]).append(Item.formatEffect(obj.effects[j], obj.effects[j + 1])).toString());
                        } else if(obj.effects[j] == 4) {
                           stringBuilder.append(new StringBuffer("^").append(textTable[0][54]).append(Item.formatEffect(obj.effects[j], obj.effects[j + 1])).toString());
                        } else if(obj.effects[j] == 5) {
                           stringBuilder.append(new StringBuffer("^").append(textTable[0][57]).append(Item.formatEffect(obj.effects[j], obj.effects[j + 1])).toString());
                        }
                     }
                  }
               } else if(obj.getKind() == 3) {
                  stringBuilder.append(obj.getName());
                  stringBuilder.append(new StringBuffer("^").append(textTable[0][104]).append(":").append(obj.getMinValue()).append("-").append(obj.getMaxValue()).toString());
                  stringBuilder.append(new StringBuffer("^").append(textTable[0][80]).append(":").append(obj.getAttack()).toString());
                  stringBuilder.append(new StringBuffer("^").append(textTable[0][81]).append(":").append(obj.getDefense()).toString());
                  // This joins with a space instead of "^", so speed shares a segment with
                  // defense.
                  stringBuilder.append(new StringBuffer(" ").append(textTable[0][77]).append(":").append(obj.getSpeed()).toString());
                  stringBuilder.append(new StringBuffer("^").append(textTable[0][45]).append(":").append(obj.getPrice()).toString());
               } else if(obj.getKind() == 4) {
                  stringBuilder.append(obj.getName());
                  if(obj.getId() == 24) {
                     stringBuilder.append(new StringBuffer("^").append(textTable[0][79]).append("HP:").append(obj.getHpPercent()).append("%").toString());
                  } else if(obj.getId() == 25) {
                     stringBuilder.append(new StringBuffer("^").append(textTable[0][79]).append("MP:").append(obj.getMpPercent()).append("%").toString());
                  }

                  stringBuilder.append(new StringBuffer("^").append(textTable[0][45]).append(":").append(obj.getPrice()).toString());
                  stringBuilder.append(new StringBuffer("^").append(obj.getDescription()).toString());
               } else if(obj.getKind() == 5) {
                  stringBuilder.append(obj.getName());
                  stringBuilder.append(new StringBuffer("^").append(textTable[0][45]).append(":").append(obj.getPrice()).toString());
                  stringBuilder.append(new StringBuffer("^").append(obj.getDescription()).toString());
               }

               graphics.setClip(0, 160, 320, 70);
               String str = stringBuilder.toString();
               int i4;
               // Up to 4 lines are drawn still; longer text scrolls.
               if((i4 = TextRenderer.lineCount(str)) <= 4) {
                  TextRenderer.drawWrappedText(graphics, str, gridX + 10, 160, 16753920, 4);
               } else {
                  // long descriptions scroll upwards and restart once fully out of view
                  --textOffset;
                  int i5 = 160 + textOffset + 72;
                  TextRenderer.drawWrappedText(graphics, stringBuilder.toString(), gridX + 10, i5, 16753920, 4);
                  // The text starts at y = 232 + textOffset and climbs one pixel per frame; it
                  // restarts once fully above the area. With 6 lines, the reset happens when
                  // textOffset passes -180.
                  if(textOffset < -(72 + i4 * 18)) {
                     textOffset = 0;
                  }
               }
            }
         }

         if(selectedCell == i1) {
            graphics.setClip(i3, i2, cellWidth + 4, cellHeight + 4);
            defaultSprite.drawFrame(graphics, 45, true, i3 + 2, i2 + 2, 0);
         }
      }

      graphics.setClip(0, 0, 320, 240);
      // While the action menu is open it covers the scroll arrows. Otherwise frame 10 shows on
      // every row but the first and frame 11 on every row but the last.
      if(screenState == 13) {
         drawMenu(screenState, 160);
      } else if(selectedRow > 0 && selectedRow < gridRows - 1) {
         hudSprite.drawFrame(graphics, 10, true, gridX - 10, 60, 0);
         hudSprite.drawFrame(graphics, 11, true, gridX - 10, 149, 0);
      } else if(selectedRow == 0) {
         hudSprite.drawFrame(graphics, 11, true, gridX - 10, 149, 0);
      } else if(selectedRow == gridRows - 1) {
         hudSprite.drawFrame(graphics, 10, true, gridX - 10, 60, 0);
      }

      if(screenState == 7) {
         showMessage(textTable[0][18], "");
         if(isKeyDown(16388)) {
            // A row up is only possible from row 1 or lower. The view scrolls back one row when
            // the selection rises above scrollRow.
            if(selectedCell >= gridColumns) {
               selectedCell -= gridColumns;
               selectedRow = selectedCell / gridColumns;
               if(selectedRow < scrollRow && scrollRow > 0) {
                  --scrollRow;
                  offsetY += cellHeight;
               }
            }
         } else if(isKeyDown(33024)) {
            if(selectedCell < cellTotal - gridColumns) {
               selectedCell += gridColumns;
               selectedRow = selectedCell / gridColumns;
               // The view scrolls forward when the selection passes the last visible row. With 3
               // visible rows and scrollRow 0, moving to row 3 sets scrollRow 1 and offsetY
               // -cellHeight.
               if(selectedRow < gridRows && selectedRow >= scrollRow + visibleRows) {
                  ++scrollRow;
                  offsetY -= cellHeight;
               }
            }
         } else if(isKeyDown(8256)) {
            // Moving right wraps inside the row. With 4 columns, cell 3 becomes 4, then returns to
            // 0, so the row and selectedRow do not change.
            if(selectedCell < cellTotal) {
               ++selectedCell;
            }

            if(selectedCell % gridColumns == 0) {
               selectedCell -= gridColumns;
            }
         } else if(isKeyDown(4112)) {
            // Moving left wraps inside the row. With 4 columns, cell 4 becomes 3, then 7; cell 0
            // becomes -1, then 3.
            if(selectedCell >= 0) {
               --selectedCell;
            }

            if((selectedCell + 1) % gridColumns == 0) {
               selectedCell += gridColumns;
            }
         } else if(isKeyDown(262144)) {
            popState();
         } else {
            Item obj;
            if(isKeyDown(196640) && (obj = activeHeroes[selectedCell]) != null && obj.getId() >= 0) {
               Item obj1 = obj;
               // Created on first use. Index 0 is use (kind 4 only), 1 is equip (kinds 1 and 2), 2
               // is the canUseItem action, and 3 is always enabled. A dead item disables 0 to 2.
               if(menuFlags == null) {
                  menuFlags = new boolean[4];
               }

               if(obj1.isDead()) {
                  menuFlags[0] = false;
                  menuFlags[1] = false;
                  menuFlags[2] = false;
               } else {
                  if(obj1.getKind() == 4) {
                     menuFlags[0] = true;
                     menuFlags[1] = false;
                  } else {
                     menuFlags[0] = false;
                     if(obj1.getKind() == 1 || obj1.getKind() == 2) {
                        menuFlags[1] = true;
                     } else {
                        menuFlags[1] = false;
                     }
                  }

                  menuFlags[2] = true;
               }

               menuFlags[3] = true;
               // Stays on this screen but switches input and drawing to the action menu with its
               // cursor at the top.
               screenState = 13;
               menuCursor = 0;
            }
         }
      } else if(screenState == 13) {
         if(isKeyDown(16388)) {
            --menuCursor;
            if(menuCursor < 0) {
               // The cursor wraps through the options of subMenuCount[13].
               menuCursor = subMenuCount[screenState].length - 1;
            }
         } else if(isKeyDown(33024)) {
            ++menuCursor;
            if(menuCursor >= subMenuCount[screenState].length) {
               menuCursor = 0;
            }
         } else if(isKeyDown(262144)) {
            // Going back closes the menu without acting on the item.
            screenState = 7;
         } else if(isKeyDown(196640)) {
            Item obj;
            if((obj = activeHeroes[selectedCell]) != null && obj.getId() >= 0) {
               // A disabled option only shows message 92. Successful actions show message 91.
               if(menuFlags[menuCursor]) {
                  byte b1;
                  MessageBox msgBox;
                  int slot;
                  switch(menuCursor) {
                  case 0:
                     if(obj.getId() != 24 && obj.getId() != 25 || !canUseItem(selectedCell)) {
                        break;
                     }

                     if(obj.getId() == 24) {
                        // Multiplying before dividing keeps the percentage from truncating to
                        // zero. 30% of max 250 gives 30 * 250 / 100 = 75, while 30 / 100 * 250
                        // would give 0.
                        player.restoreHp(obj.getHpPercent() * player.getMaxHp() / 100);
                     } else if(obj.getId() == 25) {
                        player.restoreMp(obj.getMpPercent() * player.getMaxMp() / 100);
                     }

                     (msgBox = new MessageBox()).show(textTable[0][91], 8, true);
                     break;
                  case 1:
                     slot = selectedCell;
                     b1 = 0;
                     if(slot < activeHeroes.length && activeHeroes[slot] != null && activeHeroes[slot].getId() >= 0) {
                        if(activeHeroes[slot].getKind() == 1) {
                           activeHeroes[slot].setEquipped(true);
                           // A kind-1 item goes to slot 0 and a kind-2 item to slot activeIndex.
                           // The current occupant is unequipped before the swap, and stats are
                           // refreshed after it so they see the new layout.
                           activeHeroes[0].setEquipped(false);
                           swapSlots(slot, 0);
                           player.refreshStats();
                           b1 = 1;
                        } else if(activeHeroes[slot].getKind() == 2) {
                           activeHeroes[slot].setEquipped(true);
                           activeHeroes[activeIndex].setEquipped(false);
                           swapSlots(slot, activeIndex);
                           player.refreshStats();
                           b1 = 1;
                        }
                     }

                     if(b1 != 0) {
                        (msgBox = new MessageBox()).show(textTable[0][91], 8, true);
                     }
                     break;
                  case 2:
                     if(canUseItem(selectedCell)) {
                        (msgBox = new MessageBox()).show(textTable[0][91], 8, true);
                     }
                     break;
                  default:
                     break;
                  }
               } else {
                  MessageBox msgBox;
                  (msgBox = new MessageBox()).show(textTable[0][92], 8, true);
               }
            }

            // Every confirm returns to the grid, whether or not an action ran.
            screenState = 7;
         }
      }
   }
}
