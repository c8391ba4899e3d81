import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class GameCanvas extends Canvas implements Runnable {

	public static Sprite mainSprites;
	public static Sprite hudSprite;
	public static Sprite cursorSprite;
	private static Sprite auraSprite;
	public static Sprite iconSprite;
	public static Sprite cursorSprite2;
	
	public static Sprite[] sprites;
	
	public static Graphics graphics;
	public static int frameCounter;
	public static int cameraX;
	public static int cameraY;
	public static int animStep;
	public static int frameTick;
	private static int scrollDeltaY;
	public static int offsetX;
	public static int frameCount;
	private static boolean cameraLocked;

	private static int currentSlot = -1;

	private static int clearedLevels;
	public static boolean inputLocked;
	public static boolean busy2;
	public static byte currentAction;
	public static boolean busy;
	
	public static Actor[] actors = null;
	public static int[] frameData;
	public static int[] enemyData;
	public static int[] angles;

	public static int screenState = 0;

	private static int menuCursor;
	private static int[][] menuItems;
	
	public static int[] itemCounts ;
	public static int countJ;
	public static Actor player;
	public static Actor[] actorPool;
	public static int actorCount;
	private static int maxActors;
	private static Actor[] actorPoolCache;
	private static int actorCount2;
	public static byte[] actorRecords;
	private static int mapPixelWidth;
	private static int mapHeight;
	private static String[][] textTable;
	private static int panelSlide;
	private static byte[][][] scriptTable;
	private static short[] scriptIds;
	private static short[] scriptStates;
	private static int[][] mapIndex;
	private static boolean scriptWaiting;
	private static boolean restartPending;
	private static int waitTarget;
	private static int pendingTarget;
	private static int[] argSizes;
	private static int pressedKeys;
	private static int heldKeys;
	private static int tapKeys;
	private static int keyEdgeMask;
	private static int keysSeen;
	private static int keysCleared;
	private static int keyReleaseMask;
	private static int[] keyHistory;
	private static int[][] comboPatterns;
	private static boolean hudVisible;
	static int dialogSlot; 
	public static int activeIndex;
	public static Vector messageQueue;
	public static String[][] stringTable2;
	public static final int presetValue;
	
	private void renderOptionList(int optIdx, int flag) {
		int menuY;
		int lineHeight = 22;
		if (screenState == 5) {
			hudSprite.draw(graphics, 15, 0, 0, 0, 0, 0, 0);
			hudSprite.draw(graphics, 4, 0, 0, 0, 0, 0, 0);
			auraSprite.draw(graphics, 17, 0, 160, 38, 0, 0, 0);
			// The list is centred vertically with a 15-pixel shift down. Four items give 120 - 42
			// + 15 = 93.
			int extrY = 240 / 2 - menuItems[optIdx].length * (lineHeight - 1) / 2 + 15;
			int row = 0;
			int i = -1;
			for (int item = 0; item < menuItems[optIdx].length; item++) {
				i++;
				int y = 0;
				if (menuCursor == item) {
					drawCursorAt(extrY, i);
				}
				String text = lookupText(optIdx, item);
				if (menuItems[optIdx][item] == 24) {
					String toggle = new StringBuffer(String.valueOf(text))
							.append(": ").append( hudVisible ? textTable[0][22] : textTable[0][23]).toString();
					TextRenderer.drawText(graphics,  toggle , 160, extrY + row
							* (lineHeight - 1), 3 );
				} else {
					TextRenderer.drawText(graphics, text, 160, extrY + row
							* (lineHeight - 1) , 3);
				}
				row++;
			}
		} else {
			int itemCount = menuItems[optIdx].length;
			int panelH = itemCount * lineHeight;
			int panelY = 240 - panelH - 35;
			renderScene();
			// The panel slides in 15 pixels per frame while panelSlide is below 95, starting
			// offscreen to the left.
			if (panelSlide < 95) {
				panelSlide += 15;
			}
			graphics.translate(-(95 - panelSlide), 0);
			TextRenderer.fillPanel(graphics,  0,  panelY, 95, panelH);
			menuY = panelY + 5;
			int row = 0;
			int i = 0;
			while (i < menuItems[optIdx].length) {
				int iconIdx = i;
				int y = menuY + row * (lineHeight - 1);
				if (menuCursor == iconIdx) {
					drawButtonBox(2, y, 91, lineHeight);
				}
				String text = lookupText(optIdx, i);
				// Every item text must be non-empty. A first character at or above 8481 switches
				// to coloured drawing, with a separate colour for the cursor row.
				if ( (text.charAt(0) & 0xFFFF) >= 8481) {
					if (menuCursor == iconIdx) {
						TextRenderer.drawColoredText(graphics, text, 5, y, 16753920 , 4 );
					} else {
						TextRenderer.drawColoredText(  graphics, text, 5, y, 2003199, 4  );
					}
				} else {
					TextRenderer.drawText(graphics, text, 5, y , 4 );
				}
				i++;
				row++;
			}
			// This undoes the slide translation before later drawing.
			graphics.translate(95 - panelSlide, 0);
			// The full 320x240 clip is restored after the panel.
			graphics.setClip(0, 0, 320, 240);
		}
		String hint = (optIdx == 1 || optIdx == 7 || optIdx == 6
				|| optIdx == 4 || optIdx == 5) ? textTable[0][18]
				: "";
		showMessage(hint, textTable[0][135]);
	}

	private static void renderSideOptionList(int optIdx, int flag) {
		int lineHeight = 22;
		if (screenState == 5) {
			hudSprite.draw(graphics, 15, 0, 0, 0, 0, 0, 0);
			hudSprite.draw(graphics, 4, 0, 0, 0, 0, 0, 0);
			auraSprite.draw(graphics, 17, 0, 160, 38, 0, 0, 0);
			int highlightY = 240 / 2 - menuItems[optIdx].length * (lineHeight - 1) / 2 + 15;
			int row = 0;
			int i = -1;
			for (int item = 0; item < menuItems[optIdx].length; item++) {
				i++;
				int y = 0;
				if (menuCursor == item) {
					drawCursorAt(highlightY, i);
				}
				String text = lookupText(optIdx, item);
				if (menuItems[optIdx][item] == 24) {
					String status = new StringBuffer(String.valueOf(text))
							.append(": ").append(hudVisible ? textTable[0][22] : textTable[0][23]).toString();
					TextRenderer.drawText(graphics, status, 160, highlightY + row  * (lineHeight - 1), 3  );
				} else {
					TextRenderer.drawText(graphics, text, 160, highlightY + row * (lineHeight - 1), 3 );
				}
				row++;
			}
		} else {
			int itemCount = menuItems[optIdx].length;
			int panelH = itemCount * lineHeight;
			int panelY = 240 - panelH - 35;
			if (panelSlide < 125) {
				panelSlide += 15;
			}
			graphics.translate(125 - panelSlide, 0);
			TextRenderer.fillPanel(graphics, 195, panelY, 125, panelH);
			int baseY = panelY + 5;
			int row = 0;
			for (int i = 0; i < menuItems[optIdx].length; i++) {
				int y = baseY + row * (lineHeight - 1);
				if (menuCursor == i) {
					drawButtonBox(197, y, 121, lineHeight);
				}
				String text = lookupText(optIdx, i);
				if ( (text.charAt(0) & 0xFFFF) >= 8481 ) {
					if (menuCursor == i) {
						TextRenderer.drawColoredText(graphics, text, 315, y, 16753920, 8  );
					} else {
						TextRenderer.drawColoredText(graphics, text, 315,  y,  2003199, 8 );
					}
				} else {
					TextRenderer.drawText(graphics, text, 315, y, 8);
				}
				row++;
			}
			graphics.translate(-(125 - panelSlide), 0);
			graphics.setClip(0, 0, 320, 240);
		}
		String hint = (optIdx == 1 || optIdx == 7 || optIdx == 6
				|| optIdx == 4 || optIdx == 5) ? textTable[0][18] : "";
		showMessage( hint, textTable[0][135]);
	}

	private static void moveSelection(int itemCount) {
		if (itemCount <= 0) {
			return;
		}
		// 16388 combines the flags for key code -1 and 't', and 33024 combines -2 and 'b'.
		if (isKeyDown(16388)) {
			if (screenState == 2 && menuCursor <= 0) {
				return;
			}
			// The cursor wraps around, so moving up from 0 of 4 items gives 3. In state 2 it does
			// not wrap and cannot go past clearedLevels.
			menuCursor = (menuCursor + itemCount - 1) % itemCount;
		} else if (isKeyDown(33024)) {
			if (screenState == 2 && menuCursor >= clearedLevels) {
				return;
			}
			menuCursor = (menuCursor + 1) % itemCount;
		}
	}

	private static void drawHighlightBar(int centerY) {
		// The bar is two mirrored gradients fading outward from x 160, 200 wide and 20 tall, with
		// 1-pixel light lines above and below.
		int bg = 0xAA000000;
		int blue = 0x001E90FF;
		TextRenderer.fillGradient(graphics, 160, centerY - 10 - 1, 100, 20,
				bg | blue, blue, 0);
		TextRenderer.fillGradient(graphics, 60, centerY - 10 - 1, 100, 20,
				blue, bg | blue, 0);
		int light = 0x00BEBEBE;
		TextRenderer.fillGradient(graphics, 160, centerY - 10 - 2, 100, 1,
				bg | light, light, 0);
		TextRenderer.fillGradient(graphics, 60, centerY - 10 - 2, 100, 1,
				light, bg | light, 0);
		TextRenderer.fillGradient(graphics, 160, centerY + 10 - 1, 100, 1,
				bg | light, light, 0);
		TextRenderer.fillGradient(graphics, 60, centerY + 10 - 1, 100, 1,
				light, bg | light, 0);
	}

	private static void drawCursorAt(int top, int index) {
		int spacing = 21;
		// State 0 uses 25-pixel rows; other states match the 21-pixel list spacing.
		if (screenState == 0) {
			spacing = 25;
		}
		int y = top + spacing * index;
		drawHighlightBar(y);
	}

	private static void drawButtonBox(int x, int y, int w, int h) {
		int color = 0xAA000000 | 0xBFFF;
		TextRenderer.fillGradient(graphics, x + w / 2, y - 3, w / 2, 22,
				color, color, 0);
		TextRenderer.fillGradient(graphics, x, y - 3, w / 2, 22, color, color,
				0);
	}
	
	private static void resetTextState() {
		scriptWaiting = false;
		waitTarget = -1;
		// This puts every script back to idle and rewinds each step to the start offset stored in
		// its last two bytes.
		if (scriptStates != null) {
			for (int i = 0; i < scriptStates.length; i++)
				scriptStates[i] = -1;
		}
		if (scriptIds != null) {
			for (int i = 0; i < scriptIds.length; i++) {
				byte[][] slots = scriptTable[i];
				for (int j = 0; j < slots.length; j++) {
					byte[] data = slots[j];
					mapIndex[i][j] = (data[data.length - 2] & 255)
							+ (data[data.length - 1] << 8 & 255);
				}
			}
		}
	}
	
	public static void startScript(int slot) {
		// When input is locked, starting a script freezes the player and drops all buffered input.
		if (inputLocked) {
			cameraLocked = true;
			countJ = 35;
			resetInput();
			player.speedX = 0;
			player.speedY = 0;
			player.accelX = 0;
			player.accelY = 0;
		}
		scriptStates[slot] = 0;
		// Starting a different script while a chain is pending sets -2, which makes the next wait
		// command (101) clear the chain to -1.
		if (waitTarget >= 0 && slot != waitTarget) {
			waitTarget = -2;
		}
		Actor.frameDone = 0;
	}

	public static int findScriptIndex(int id) {
		for (int i = 0; i < scriptIds.length; i++) {
			if (scriptIds[i] == id) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * This also clears inputLocked when no script is running.
	 */
	public static boolean hasActiveScript() {
		if (scriptStates != null) {
			for (int i = 0; i < scriptStates.length; i++) {
				if (scriptStates[i] >= 0) {
					return true;
				}
			}
		}
		inputLocked = false;
		return false;
	}

	// Advances every running script by one frame.
	private static void runScripts() {
		frameTick = 0;
		scrollDeltaY = 0;
		Actor pendingActor = null;
		// 262144 is the flag for key code -7. It sets restartPending, which blocks chaining until
		// a text load clears it.
		if (isKeyDown(262144)) {
			restartPending = true;
		}
		for (int si = 0; si < scriptIds.length; si++) {
			if (scriptStates[si] >= 0) {
				// scriptStates is -1 when idle, -2 when ended, and otherwise the frame counter; t
				// is this frame's value before the increment.
				int t = scriptStates[si]++;
				boolean ended = true;
				byte[][] steps = scriptTable[si];
				for (int stepIdx = 0; stepIdx < steps.length; stepIdx++) {
					Actor actor = null;
					int delay = 0;
					byte[] data = steps[stepIdx];
					// mapIndex holds the read offset into the step's data. The step is finished
					// once the offset reaches data.length - 2, because the last two bytes store
					// its start offset.
					if (mapIndex[si][stepIdx] < data.length - 2) {
						byte cmd = data[0];
						switch (cmd) {
						case 3:
							int id = (data[2] & 255) + ((data[3] & 255) << 8);
							short x = (short) id;
							// spawned actors are keyed by spawn id, script and step
							int key = (x << 16) + (si << 8) + stepIdx;
							for (int i = 0; i < actorCount2; i++) {
								if (actorPoolCache[i] != null
										&& actorPoolCache[i].scriptKey == key) {
									actor = actorPoolCache[i];
									break;
								}
							}
							if (actor == null) {
								player.spawn(0, x, 0, 200);
								actor = Actor.spare;
								Actor.spare = null;
								actor.scriptKey = key;
								actor.active = false;
								// Once maxActors are cached, later spawns are not recorded, so the
								// lookup above does not find them on later frames.
								if (actorCount2 < maxActors) {
									actorPoolCache[actorCount2++] = actor;
								}
							}
							break;

						case 2:
							int id2 = (data[2] & 255) + ((data[3] & 255) << 8);
							actor = findActorById(id2);
							break;
						}
						if (actor != null) {
							actor.scripted = true;
						}
						int pos = mapIndex[si][stepIdx];
						int px = 0;
						int py = 0;
						short ang = 0;
						short mt = -1;
						short at = -1;
						// Each block is a 2-byte end frame, a 1-byte sub-command count, then the
						// sub-commands with their arguments.
						short end = (short) ((data[pos] & 255) + ((data[pos + 1] & 255) << 8));
						pos += 2;
						byte count = data[pos++];
						for (int ci = 0; ci < count; ci++) {
							byte sub = data[pos++];
							if (sub >= 100) {
								// one-shot commands, run only on their own frame
								int rs = pos;
								int re = end;
								int ct = t;
								byte[] rd = data;
								// The arguments are skipped whether or not the command runs this
								// frame, so the following sub-commands stay aligned. argSizes is
								// indexed by sub - 100.
								pos += argSize(sub);
								if (ct == re) {
									switch (sub) {
									case 100:
										short tid = (short) ((rd[rs] & 255)
												+ ((rd[rs + 1] & 255) << 8));
										rs += 2;
										short ax = (short) ((rd[rs] & 255)
												+ ((rd[rs + 1] & 255) << 8));
										rs += 2;
										short ay = (short) ((rd[rs] & 255)
												+ ((rd[rs + 1] & 255) << 8));
										Actor target = findActorById(tid);
										target.setTarget(ax, ay);
										break;

									case 101:
										short sid = (short) ((rd[rs] & 255)
												+ ((rd[rs + 1] & 255) << 8));
										if (waitTarget != -2) {
											waitTarget = findScriptIndex(sid);
										} else {
											waitTarget = -1;
										}
										break;

									case 102:
										short musicId = (short) ((rd[rs] & 255)
												+ ((rd[rs + 1] & 255) << 8));
										// A negative id stops the music. Only ids 0 to 4 are
										// queued; other ids are ignored.
										if (musicId < 0) {
											stopMusic();
											break;
										}
										if (musicId < 5) {
											queueMusic(musicId);
										}
										break;

									case 103:
										stopMusic();
										break;

									case 104:
										short shakeId = (short) ((rd[rs] & 255)
												+ ((rd[rs + 1] & 255) << 8));
										setShake(shakeId, true);
										break;

									case 105:
										short type = (short) ((rd[rs] & 255)
												+ ((rd[rs + 1] & 255) << 8));
										rs += 2;
										short k1 = (short) ((rd[rs] & 255)
												+ ((rd[rs + 1] & 255) << 8));
										rs += 2;
										short k2 = (short) ((rd[rs] & 255)
												+ ((rd[rs + 1] & 255) << 8));
										if (type == 1) {
											if (loadText(8, 3, k1, k2)) {
												restartPending = false;
												setState(20);
											}
										} else if (loadText(2, 4 + currentSlot,
												k1, k2)) {
											restartPending = false;
											setState(20);
										}
										break;
									}
								}
							} else {
								switch (sub) {
								case 41:
								case 31:
								case 21:
								case 12:
								case 11: {
									short rawX = (short) ((data[pos] & 255)
											+ ((data[pos + 1] & 255) << 8));
									pos += 2;
									short rawY = (short) ((data[pos] & 255)
											+ ((data[pos + 1] & 255) << 8));
									pos += 2;
									if (t <= end) {
										px = rawX;
										py = rawY;
										// For 21, a negative coordinate keeps the actor's current
										// value on that axis.
										if (sub == 21) {
											if (rawX < 0) {
												px = actor.x;
											}
											if (rawY < 0) {
												py = actor.y;
											}
										}
										// For 12, the target is centred on a 320x240 screen by
										// subtracting half its width and height.
										if (sub == 12) {
											px -= 160;
											py -= 120;
										}
										// The camera is clamped to [0, mapPixelWidth - 320] and
										// [0, mapHeight - 240]. On a 640-wide map a target x of
										// 600 becomes 320.
										if (sub == 11 || sub == 12) {
											if (px < 0) {
												px = 0;
											} else if (px > mapPixelWidth
													- 320) {
												px = mapPixelWidth - 320;
											}
											if (py < 0) {
												py = 0;
											} else if (py > mapHeight
													- 240) {
												py = mapHeight - 240;
											}
										}
										mt = end;
									}
									// A spawn step whose first block ends at frame 0 places the
									// actor directly instead of interpolating.
									if (cmd == 3 && t == 0 && end == 0) {
										actor.x = rawX;
										actor.y = rawY;
									}
									break;
								}

								case 42:
								case 32:
								case 22:
									if (end <= t) {
										int fr = data[pos];
										if (sub == 22) {
											fr = (short) ((data[pos] & 255) + ((data[pos + 1] & 255) << 8));
										}
										// A single byte read as negative is lifted into the 0 to
										// 255 range.
										if (fr < 0) {
											fr += 256;
										}
										if (actor != null) {
											actor.setFrame(fr);
										}
									}
									if (sub == 22) {
										pos += 2;
									} else {
										pos++;
									}
									break;

								case 43:
								case 23:
									if (end <= t) {
										int v = (data[pos] & 255)
												+ ((data[pos + 1] & 255) << 8)
												+ (data[pos + 2] & 255) << 16 + ((data[pos + 3] & 255) << 24);
										actor.flags |= v >> 16;
										actor.active = (actor.flags & 1) != 0;
									}
									pos += 4;
									break;

								case 44:
								case 24:
									if (end <= t) {
										int v = (data[pos] & 255)
												+ ((data[pos + 1] & 255) << 8)
												+ (data[pos + 2] & 255) << 16 + ((data[pos + 3] & 255) << 24);
										actor.flags &= ~(v >> 16);
										actor.active = (actor.flags & 1) != 0;
									}
									pos += 4;
									break;

								case 25:
									int a = (data[pos] & 255)
											+ ((data[pos + 1] & 255) << 8);
									pos += 2;
									if (t <= end) {
										ang = (short) a;
										at = end;
									}
									break;

								case 34:
								case 35:
								case 36:
									int tRef = (data[pos] & 255)
											+ ((data[pos + 1] & 255) << 8);
									pos += 2;
									pendingActor = findActorById(tRef);
								case 37:
								case 38:
								case 39:
									// 34 and 37 give 1 argument, 35 and 38 give 2, 36 and 39 give
									// 3. Cases 34 to 36 fall through after reading a target id.
									int param = (sub - 34) % 3 + 1;
									int p1 = -1;
									if (param >= 1) {
										p1 = (data[pos] & 255)
												+ ((data[pos + 1] & 255) << 8);
										pos += 2;
									}
									if (param >= 2) {
										pos += 2;
									}
									if (param >= 3) {
										pos += 2;
									}
									// When a target actor was named, the arguments are consumed
									// but the command is not run.
									if (pendingActor != null) {
										pendingActor = null;
										break;
									}
									if (end == t) {
										switch (param) {
										case 2:
											switch (p1) {
											case 0:
												countJ = 120;
												break;

											case 1:
												countJ = 35;
												break;

											case 2:
												countJ = 0;
												break;

											case 3:
												levelUp();
												break;
											}
											break;
										}

									}
									break;
								}
							}
						}
						// The offset moves past this block only once frame t reaches its end
						// frame; before that the same block is read again each frame.
						if (end == t) {
							mapIndex[si][stepIdx] = pos;
						} else if (end < t) {
							mapIndex[si][stepIdx] = pos;
						}
						if (mapIndex[si][stepIdx] < data.length - 2) {
							ended = false;
						} else if (cmd == 3) {
							removeActor(actor);
						}
						if (mt >= 0) {
							if (cmd == 1) {
								// Each frame covers the remaining distance divided by the frames
								// left, mt - t + 1, so the last frame lands exactly on the target.
								// From 0 to 100 with mt 9 and t 0 this moves 10; at t 9 the
								// divisor is 1 and the leftover is closed.
								cameraX += frameTick = (px - cameraX)
										/ (mt - t + 1);
								cameraY += scrollDeltaY = (py - cameraY)
										/ (mt - t + 1);
							} else if (actor != null) {
								actor.x += (px - actor.x) / (mt - t + 1);
								actor.y += (py - actor.y) / (mt - t + 1);
								actor.refresh();
							}
						}
						if (at >= 0 && actor != null) {
							actor.angle += (ang - actor.angle) / (at - t + 1);
							actor.baseAngle = actor.drawAngle = actor.sprite.rotation = actor.sprite.offset = actor.angle;
							actor.refresh();
						}
					}
				}
				// When no script is left running, the camera lock and countJ are released.
				if (ended) {
					scriptStates[si] = -2;
					boolean allEnded = true;
					for (int i = 0; i < scriptStates.length; i++) {
						if (scriptStates[i] >= 0) {
							allEnded = false;
						}
					}
					if (allEnded) {
						cameraLocked = false;
						countJ = 0;
					}
					// The spawn cache is emptied whenever any script ends, including cache entries
					// from scripts still running.
					for (int i = 0; i < actorCount2; i++) {
						actorPoolCache[i] = null;
					}
					actorCount2 = 0;
					if (pendingTarget == 308) {
						pendingTarget = -1;
						levelUp();
					}
					// The chained script starts unless a restart was requested. This script's
					// offsets are rewound to their stored start positions.
					if (waitTarget >= 0 && !restartPending) {
						startScript(waitTarget);
						byte[][] slots = scriptTable[si];
						for (int j = 0; j < slots.length; j++) {
							byte[] data = slots[j];
							mapIndex[si][j] = (data[data.length - 2] & 255)
									+ (data[data.length - 1] << 8 & 255);
						}
					}
				}
			}
		}
	}
	private static int argSize(int subCmd) {
		return argSizes[subCmd - 100];
	}

	/**
	 * Codes not listed map to 0 and set no flag; each listed key has its own bit.
	 */
	private static int keyToFlag(int key) {
		switch (key) {
		case 'm':
			return 1;
		case 'b':
			return 256;
		case 'f':
			return 16;
		case 'g':
			return 32;
		case 'h':
			return 64;
		case 'j':
			return 1024;
		case 'n':
			return 512;
		case 'r':
			return 2;
		case 't':
			return 4;
		case 'u':
			return 2048;
		case 'v':
			return 128;
		case 'y':
			return 8;
		case -1:
			return 16384;
		case -2:
			return 32768;
		case -3:
			return 4096;
		case -4:
			return 8192;
		case -5:
			return 65536;
		case -6:
			return 131072;
		case -7:
			return 262144;
		}
		return 0;
	}

	public static int matchKeySequence() {
		if (keyHistory == null) {
			// The history is as long as the first pattern; longer patterns would index past it.
			keyHistory = new int[comboPatterns[0].length];
		}
		if (anyKeyDown()) {
			// The oldest entry shifts out and the newest key state goes last.
			for (int i = 0; i < keyHistory.length - 1; i++) {
				keyHistory[i] = keyHistory[i + 1];
			}
			keyHistory[keyHistory.length - 1] = pressedKeys;
			for (int p = 0; p < comboPatterns.length; p++) {
				boolean match = true;
				for (int i = 0; i < comboPatterns[p].length; i++) {
					if (keyHistory[i] != comboPatterns[p][i]) {
						match = false;
						break;
					}
				}
				if (match) {
					// After a match the history is dropped, so the next sequence starts fresh.
					keyHistory = null;
					return p;
				}
			}
			return -1;
		}
		return -1;
	}

	protected final void keyPressed(int key) {
		int flag = keyToFlag(key);
		heldKeys |= flag;
		keysSeen |= heldKeys;
		// keysSeen and keyEdgeMask accumulate every key held since the last reset.
		keyEdgeMask |= heldKeys;
	}

	protected final void keyReleased(int key) {
		int flag = keyToFlag(key);
		keyReleaseMask |= flag;
		// Released keys are removed from the edge mask but stay in keysSeen until cleared.
		keyEdgeMask &= ~keyReleaseMask;
	}

	public static boolean isKeyHeld(int flag) {
		if ((keysSeen & flag) != 0) {
			return true;
		}
		return false;
	}

	public static boolean isKeyDown(int flag) {
		if ((pressedKeys & flag) != 0) {
			return true;
		}
		return false;
	}

	private static boolean anyKeyDown() {
		if (pressedKeys != 0) {
			return true;
		}
		return false;
	}

	public static void resetInput() {
		keyEdgeMask = 0;
		keysSeen = 0;
		pressedKeys = 0;
		keysCleared = 0;
		heldKeys = 0;
		keyReleaseMask = 0;
		tapKeys = 0;
		Actor.resetActors();
	}

	public static void clearKeys(int flag) {
		keyEdgeMask &= ~flag;
		keysSeen &= ~flag;
		pressedKeys &= ~flag;
		keysCleared &= ~flag;
		heldKeys &= ~flag;
		keyReleaseMask &= ~flag;
		tapKeys &= ~flag;
	}
	
}
