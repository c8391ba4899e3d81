import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

final class GameCanvas extends Canvas implements Runnable {
   public static Sprite mainSprites;
   public static Sprite hudSprite;
   private static Sprite bodySprite;
   private static Sprite bgSprite;
   private static Sprite cursorSpriteA;
   private static Sprite shieldSprite;
   public static Actor ghostActor;
   public static Sprite cursorSprite;
   private static Sprite loadingBar;
   private static Sprite auraSprite;
   public static Sprite iconSprite;
   public static Sprite cursorSprite2;
   private static Sprite frameSprite;
   private static Sprite[] equipSprites = new Sprite[2];
   public static Sprite[] sprites;
   public static Graphics graphics;
   private static int hintCount = 2;
   private static boolean frameDone;
   private static int paintCount = 0;
   private static int state;
   private static int mode;
   public static int frameCounter;
   private static long frameStart;
   private static long frameElapsed;
   private static boolean paused;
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
   private static boolean flagA = false;
   public static Actor currentActor;
   private static int snapTimer;
   public static Actor activePlayer;
   private static int[] undoStack = new int[500];
   private static int currentBlock = -1;
   private static int blockState;
   private static boolean shakeAlternate;
   private static boolean keyHeld;
   private static Sprite activeMenu;
   private static boolean fadeInDone = false;
   private static boolean fadeOutDone = false;
   private static long fadeStart = 0L;
   private static int currentSlot = -1;
   private static int clearedLevels;
   public static boolean inputLocked;
   private static Image bufferImage;
   private static Graphics bufferGraphics = null;
   public static boolean busy2;
   public static byte currentAction;
   private static int cameraShift;
   public static boolean busy;
   public static Actor[] actors = null;
   public static int[] frameData;
   public static int[] enemyData;
   public static int[] angles;
   private static int[] counters = new int[4];
   private static int animSequence = -1;
   private static int animFrame = 0;
   private static int animTick = 0;
   private static int scrollOffset = 0;
   private static String[] stringTable;
   private static int forgeMode = 0;
   public static int screenState = 0;
   private static int menuCursor;
   private static int[][] menuItems;
   public static int[] itemCounts;
   public static boolean debugMode;
   private static int[] savedScreens;
   private static int[] savedSubStates;
   private static int[] savedLocals;
   private static int stackDepth;
   private static boolean awaitingConfirm;
   private static boolean cancelPending;
   public static int sharedCounter;
   private static int letterbox;
   public static int animTimer;
   public static int coinCount;
   public static int modeValue;
   public static int currentLevel;
   public static byte[] idMap;
   private static byte[] bodyIndices;
   private static int[] cursorStyles;
   private static byte[] hatIndices;
   public static Actor player;
   public static Actor lastActor;
   public static int actorLimit;
   public static Actor[] actorPool;
   public static int actorCount;
   private static Actor[] sortedActors;
   private static int sortedActorCount;
   private static int[] freeSlots;
   private static int freeCount;
   private static int maxActors;
   private static Actor[] actorPoolCache;
   private static int actorCount2;
   public static byte[] actorRecords;
   public static byte[] actorSlots;
   private static byte[] levelData;
   private static Sprite backgroundSprite;
   private static String[] levelNames;
   private static int[] loadedFlags;
   private static int mapWidth;
   private static int mapHeight2;
   private static int mapPixelWidth;
   private static int mapHeight;
   private static byte[][] layerA;
   private static byte[][] layerB;
   private static byte[] tileData;
   private static int mapLevelWidth;
   private static String[][] textTable;
   private static String resourceName;
   private static InputStream resourceStream;
   private static int streamPos;
   private static short indexBase;
   private static int[] offsets;
   private static short blockTotal;
   private static short[] blockStarts;
   private static int currentBlockIdx;
   private static byte[] skipBuffer;
   private static boolean isReady;
   private static int panelSlide;
   private static boolean loadedFlag;
   private static byte[][][] scriptTable;
   private static short[] scriptIds;
   private static short[] scriptStates;
   private static int[][] mapIndex;
   private static boolean scriptWaiting;
   private static boolean restartPending;
   private static int waitTarget;
   private static int pendingTarget;
   private static int[] argSizes;
   public static byte[] metaBytes;
   private static int pressedKeys;
   private static int heldKeys;
   private static int tapKeys;
   private static int keyEdgeMask;
   private static int keysSeen;
   static int frameDelta;
   private static int keysCleared;
   private static int keyReleaseMask;
   private static int frameIndex;
   private static int[] keyHistory;
   private static int[][] comboPatterns;
   private static int[][] posX;
   private static int[][] posY;
   private static byte[][] spriteData;
   private static int delayFrames;
   private static Image splashImage;
   private static byte[][] soundData;
   private static Player[] players;
   private static boolean hudHidden;
   private static boolean hudVisible;
   private static int currentTrack;
   private static int pendingTrack;
   private static boolean trackChanged;
   private static boolean trackPending;
   private static int pendingSub;
   private static boolean subReady;
   private static long trackStartTime;
   private static int currentTrackIndex;
   private static long[] trackDurations;
   private static Actor battleState;
   private static int dialogMode;
   private static int dialogIndex;
   private static int dialogMax;
   private static String[] dialogText;
   private static int[] dialogKinds;
   private static int[] dialogHp;
   private static int dialogTick;
   private static int dialogProgress;
   static int dialogSlot;
   private static byte[] rangeInput;
   private static int rangeInputLength;
   private static long rangeRange;
   private static long rangeCode;
   private static byte[] lzmaOutput;
   private static int rangeInputPos;
   private static short[] probs;
   private static boolean fadeActive;
   private static int fadeRemaining;
   private static int fadeColor;
   private static int fadeMode;
   private static int[] slotTable;
   private static int slotCursor;
   private static int lastSlot;
   private static int previousSlot;
   private static int[][] tilesA;
   private static int[][] tilesB;
   private static int[][][] tilesC;
   private static int[] rowOffsets;
   private static int[] colOffsets;
   private static Item[] heroList;
   private static Item[] heroSlots;
   private static int boardCols;
   private static int boardRows;
   private static int playerCount;
   private static int bufferSize;
   private static byte[] playerBytes;
   public static Item[] activeHeroes;
   private static Sprite defaultSprite;
   public static int slotIndexA;
   public static int activeIndex;
   private static boolean hasSkillA;
   private static boolean hasSkillB;
   private int mode2;
   private int[] selectedIngredients;
   private static byte[] headerBytes;
   private static boolean[] actionFlags;
   private int pageIndex;
   private static int visibleRows;
   private static int gridColumns;
   private static int gridRows;
   private static int cellTotal;
   private static int cellWidth;
   private static int cellHeight;
   private static final int gridX;
   private static int textScroll;
   private static int battleA;
   private static int selectedCell;
   private static int scrollRow;
   private static int selectedRow;
   private static Sprite menuSprite;
   private static int optionIndex;
   private static int itemIndex;
   private static boolean itemMode;
   private static int[] itemPos;
   public static Vector messageQueue;
   private static MessageBox activeOverlay;
   private static boolean skipLoad;
   public static String[][] stringTable2;
   public static final Font labelFont;
   public static final int maxLayers;
   public static boolean soundEnabled;
   private Vector logoImages = new Vector();
   private static long splashStartTime;
   private int logoIndex = 0;

   static {
      menuItems = new int[][]{
         {1, 2, 136, 4, 6, 7, 8},
         {12, 4, 6, 0},
         {10},
         {2, 1, 3, 5, 4, 6, 7, 8},
         {24, 131},
         {24},
         {6},
         {28, 101, 29, 137, 138, 139, 140},
         {33, 34, 35},
         {41, 40},
         {42, 40},
         {58, 60, 61, 40},
         {63, 64, 67, 40},
         {37, 38, 39, 40},
         {96, 97, 98, 99}};
      // Fifteen entries, the same count as the rows of menuItems.
      itemCounts = new int[]{0, -1, 3, 0, 4, 4, 6, -1, 32, -1, -1, -1, -1, -1, 30};
      debugMode = false;
      savedScreens = new int[8];
      savedSubStates = new int[8];
      savedLocals = new int[8];
      // A stackDepth of -1 marks the saved-state stacks as empty. Each stack holds at most 8
      // entries.
      stackDepth = -1;
      awaitingConfirm = false;
      cancelPending = false;
      // Ids 2, 3 and 4, 5 swap places. Every other id maps to itself.
      idMap = new byte[]{0, 1, 4, 5, 2, 3, 6, 7, 8, 9};
      // 36 entries in groups of three, each group ending in -1. hatIndices has the same 36
      // entries.
      bodyIndices = new byte[]{
         2, 3, -1, 2, 3, -1, 2, 3, -1, 2, 3, -1,
         0, 1, -1, 0, 1, -1, 2, 3, -1, 2, 3, -1,
         2, 3, -1, 0, 1, -1, 4, 5, -1, 4, 5, -1};
      cursorStyles = new int[]{0, 0, 0, 0, 1, 1, 0, 0, 0, 1, 2, 2};
      hatIndices = new byte[]{
         0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 0,
         0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 0,
         1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
      actorLimit = 600;
      // The pool size is the literal 600. It matches the arrays below only while actorLimit is
      // 600.
      actorPool = new Actor[600];
      sortedActors = new Actor[actorLimit];
      freeSlots = new int[actorLimit];
      freeCount = 0;
      maxActors = 10;
      actorPoolCache = new Actor[10];
      // 14 bytes of record data per actor
      actorRecords = new byte[actorLimit * 14];
      actorSlots = new byte[actorLimit];
      // Twelve level resource names, "/5" to "/16".
      levelNames = new String[]{"/5", "/6", "/7", "/8", "/9", "/10", "/11", "/12", "/13", "/14", "/15", "/16"};
      loadedFlags = new int[27];
      layerA = new byte[2][];
      layerB = new byte[2][];
      textTable = new String[16][];
      panelSlide = 0;
      loadedFlag = false;
      argSizes = new int[]{6, 2, 2, 0, 2, 6, 2, 2};
      metaBytes = new byte[2048];
      comboPatterns = new int[][]{{2, 1, 1, 64}, {128, 16, 1, 512}, {1, 1, 1, 1}};
      posX = new int[3][25];
      posY = new int[3][25];
      spriteData = new byte[3][125];
      delayFrames = 10;
      soundData = new byte[16][];
      players = new Player[16];
      hudHidden = true;
      hudVisible = true;
      currentTrack = -1;
      pendingTrack = -1;
      trackChanged = false;
      trackPending = false;
      pendingSub = -1;
      subReady = false;
      trackStartTime = 0L;
      currentTrackIndex = -1;
      // play length in milliseconds of each track
      trackDurations = new long[]{23000L, 23000L, 78000L, 78000L, 83000L, 83000L, 23000L, 23000L, 78000L, 83000L, 97000L, 97000L,
            68000L};
      dialogText = new String[15];
      dialogKinds = new int[15];
      dialogHp = new int[3200];
      dialogSlot = 0;
      fadeMode = 0;
      tilesA = null;
      tilesB = null;
      tilesC = null;
      rowOffsets = null;
      colOffsets = null;
      boardCols = 7;
      boardRows = 6;
      // 7 by 6 gives playerCount 42, and 42 << 3 << 2 = 42 * 32 gives bufferSize 1344 bytes.
      playerBytes = new byte[bufferSize = (playerCount = boardCols * boardRows) << 3 << 2];
      hasSkillA = false;
      hasSkillB = false;
      headerBytes = new byte[1500];
      visibleRows = 3;
      gridColumns = 6;
      gridRows = 7;
      // 7 times 6 columns gives 42 cells, the same count as the 7 by 6 board.
      cellTotal = 7 * gridColumns;
      cellWidth = 28;
      cellHeight = 28;
      // centres the grid horizontally on the 320 pixel wide screen
      gridX = 320 - cellWidth * gridColumns >> 1;
      textScroll = 0;
      battleA = 0;
      selectedCell = 0;
      scrollRow = 0;
      selectedRow = 0;
      // Twelve x, y pairs.
      itemPos = new int[]{224, 104, 213, 84, 191, 65, 171, 47, 147, 43, 127, 53, 116, 66, 104, 80, 115, 100, 141, 102, 159,
            93, 153, 75};
      messageQueue = new Vector();
      skipLoad = false;
      // This is the pixel width of one wide character in the small plain system font. It also sets
      // labelFont.
      maxLayers = (labelFont = Font.getFont(0, 0, 8)).charWidth('\u4e2d');
      soundEnabled = false;
      splashStartTime = 0L;
   }

   GameCanvas() {
      this.setFullScreenMode(true);
      paused = false;
      state = 0;
      mode = -1;
      frameCounter = 0;
      paintCount = 0;
      sprites = new Sprite[27];

      // The six sprites are read by index from resource "/1", so loading must stay between
      // openResource and closeResource. If any load fails, the rest stay null and construction
      // goes on.
      try {
         openResource("/1");
         mainSprites = loadSprite(0);
         auraSprite = loadSprite(1);
         iconSprite = loadSprite(2);
         cursorSprite2 = loadSprite(3);
         cursorSprite = loadSprite(4);
         loadingBar = loadSprite(5);
         mainSprites.setRegion(0, 0, -1, -1);
         mainSprites.prepare();
         auraSprite.setRegion(0, 0, -1, -1);
         auraSprite.prepare();
         iconSprite.setRegion(0, 0, -1, -1);
         iconSprite.prepare();
         cursorSprite2.setRegion(0, 0, -1, -1);
         cursorSprite2.prepare();
         cursorSprite.setRegion(0, 0, -1, -1);
         cursorSprite.prepare();
         loadingBar.setRegion(0, 0, -1, -1);
         loadingBar.prepare();
         closeResource();
      } catch (Exception e) {
         e.printStackTrace();
      }

      int index = 0;

      // load the splash logos until one is missing
      while(true) {
         // At most three logos are loaded, logo0 to logo2. A missing file ends the loop early.
         // Either way the splash timer starts and state 2 shows what was loaded.
         if(index < 3) {
            try {
               Image image = Image.createImage("/logo" + index + ".png");
               this.logoImages.addElement(image);
               ++index;
               continue;
            } catch (Exception e) {
               e.printStackTrace();
            }
         }

         splashStartTime = System.currentTimeMillis();
         state = 2;
         return;
      }
   }

   protected final void hideNotify() {
      // The paused flag makes repeated hide notifications do nothing.
      if(!paused) {
         paused = true;
         // Read before stopMusic so that pendingSub gets the track that was playing when the
         // canvas was hidden.
         int savedTrack = currentTrack;
         stopMusic();
         pendingSub = savedTrack;
      }
   }

   protected final void showNotify() {
      if(paused) {
         // This runs only after a hide. setState ignores 12 to 12, so a second resume does not
         // re-enter the state.
         setState(12);
         paused = false;
         // Keys held while hidden are dropped, and frameStart is restarted so the hidden time is
         // not counted as one long frame.
         resetInput();
         frameStart = System.currentTimeMillis();
      }
   }

   public final void paint(Graphics g) {
      try {
         graphics = g;
         ++frameCounter;
         ++paintCount;
         if(state == 2) {
            splash: {
               GameCanvas gc = this;
               long time = System.currentTimeMillis();
               // each logo stays on screen for three seconds
               if(time - splashStartTime > 3000L) {
                  // After the last logo the state changes and the break skips drawing. This keeps
                  // elementAt from reading one past the end.
                  ++gc.logoIndex;
                  splashStartTime = System.currentTimeMillis();
                  if(gc.logoIndex == gc.logoImages.size()) {
                     setState(0);
                     gc.logoImages.removeAllElements();
                     break splash;
                  }
               }

               Image image = (Image)gc.logoImages.elementAt(gc.logoIndex);
               // The screen is cleared to white, 0xFFFFFF, and the logo is centred on 320 by 240.
               // For example, a 200 wide image is drawn at x = 60.
               TextRenderer.fillRect(graphics, 0, 0, 320, 240, 16777215);
               int imgWidth = image.getWidth();
               int imgHeight = image.getHeight();
               graphics.drawImage(image, 320 - imgWidth >> 1, 240 - imgHeight >> 1, 0);
            }
         }

         if(messageQueue != null && messageQueue.size() > 0) {
            // Only the head of the queue is drawn. It stays until draw returns true, so one box is
            // shown at a time in arrival order.
            if(activeOverlay == null) {
               activeOverlay = (MessageBox)messageQueue.elementAt(0);
            }

            if(activeOverlay.draw(graphics)) {
               messageQueue.removeElementAt(0);
               activeOverlay = null;
            }
         }

         // The state != 29 test keeps the current state from being pushed again on every frame
         // while messages wait.
         if(state != 29 && MessageQueue.messages.size() > 0) {
            pushState();
            setState(29);
         }

         // pressedKeys still holds last frame's keys here, so frameIndex counts frames since the
         // last press.
         if(pressedKeys != 0) {
            frameIndex = 0;
         }

         ++frameIndex;
         // frameDelta becomes -1 when the edge mask changes and is raised to 0 in the same frame
         // if keys are down. It then counts the frames the same mask has lasted.
         if(keysSeen != keyEdgeMask) {
            frameDelta = -1;
         }

         if(keysSeen != 0) {
            ++frameDelta;
         }

         // This latches the keys gathered since the last frame and clears the accumulators, so
         // each frame sees only new events. The tests above must run before this.
         keysSeen = keyEdgeMask;
         pressedKeys = heldKeys;
         keysCleared = keyReleaseMask;
         heldKeys = 0;
         keyReleaseMask = 0;
         if(paused) {
            stopMusic();
         } else {
            long playTime = System.currentTimeMillis() - trackStartTime;
            // A slot's track is treated as done once its length has passed. Track 0 uses the last
            // entry, 68 s. Setting currentTrackIndex to -1 stops the second test from firing
            // again.
            if(currentSlot >= 0 && playTime > trackDurations[currentSlot] || currentTrackIndex == 0 && playTime > trackDurations[trackDurations.length - 1]) {
               subReady = true;
               currentTrackIndex = -1;
            }

            if(trackPending) {
               trackPending = false;
               // If a track is playing and nothing is queued, chooseTrack picks the track for the
               // current slot.
               if(currentTrack > 0 && pendingTrack < 0) {
                  chooseTrack();
               }

               if(trackChanged) {
                  trackChanged = false;
                  stopMusic();
               }

               // The same track is not restarted. If start throws, currentTrack and pendingTrack
               // keep their values, but trackPending is already false, so it is not retried until
               // queued again.
               if(pendingTrack >= 0 && pendingTrack != currentTrack) {
                  try {
                     players[pendingTrack].realize();
                     players[pendingTrack].prefetch();
                     // A loop count of -1 makes the player repeat until stopped.
                     players[pendingTrack].setLoopCount(-1);
                     players[pendingTrack].start();
                     currentTrack = pendingTrack;
                     pendingTrack = -1;
                     trackStartTime = System.currentTimeMillis();
                     currentTrackIndex = currentTrack;
                     subReady = false;
                  } catch (Exception e) {
                     e.printStackTrace();
                  }
               }
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      // This is set even when the frame threw, so the loop waiting on it does not stall.
      frameDone = true;
   }

   private static void chooseTrack() {
      if(paused) {
         stopMusic();
      } else {
         // With nothing playing, any queued track is dropped before the slot's track is queued.
         if(currentTrack < 0) {
            pendingTrack = -1;
         }

         stopMusic();
         // Slots map to music: 0, 1, 6, 7 to 1; 2, 3, 8 to 2; 4, 5, 9 to 3; 10, 11 to 4. Other
         // slots queue nothing.
         switch(currentSlot) {
         case 0:
         case 1:
         case 6:
         case 7:
            queueMusic(1);
            break;
         case 2:
         case 3:
         case 8:
            queueMusic(2);
            break;
         case 4:
         case 5:
         case 9:
            queueMusic(3);
            break;
         case 10:
         case 11:
            queueMusic(4);
            break;
         default:
            break;
         }

      }
   }

   public static void setState(int nextState) {
      // Re-entering state 12 is ignored, so repeated resumes keep the earlier mode and counters.
      if(state == 12 && nextState == 12) {
         return;
      }

      if(nextState == 20) {
         dialogSlot = 0;
      }

      if(nextState == 11) {
         scrollOffset = 106;
         stopMusic();
         resetCounters();
         if(activeMenu != null) {
            activeMenu = null;
         }

         if(frameSprite != null) {
            frameSprite = null;
         }
      } else if(nextState != 14 && nextState != 15) {
         // This reads the old state, so it must run before state is overwritten at the end.
         if((nextState == 10 || nextState == 20) && state == 11) {
            chooseTrack();
         } else if(nextState == 9) {
            try {
               // The game quits whether or not the platform request succeeds, with state set to 13
               // first.
               InfunGOH.instance.platformRequest("http://g.uc.cn");
               state = 13;
               InfunGOH.quit();
            } catch (Exception e) {
               state = 13;
               InfunGOH.quit();
            }
         }
      } else {
         stopMusic();
         queueMusic(12);
      }

      if(nextState == 8 || nextState == 19) {
         delayFrames = 200;
      }

      if(nextState == 5) {
         screenState = 0;
         menuCursor = 0;
         // Returning from these states keeps the music that is already playing. Any other entry
         // restarts music 0.
         switch(state) {
         case 4:
         case 5:
         case 6:
         case 7:
         case 8:
         case 19:
         case 21:
         case 22:
         case 23:
         case 25:
         case 26:
         case 27:
         case 28:
            break;
         default:
            stopMusic();
            queueMusic(0);
         }
      }

      if(nextState == 17) {
         menuCursor = 0;
         screenState = 1;
         panelSlide = 0;
      } else if(nextState == 16) {
         menuCursor = 0;
         screenState = 7;
         panelSlide = 0;
      }

      // Input is kept only when leaving dialog state 20 while the dialog key is still held.
      if(state != 20 || !isKeyHeld(dialogSlot)) {
         resetInput();
      }

      // mode keeps the previous state, and frameCounter then counts frames spent in the new state.
      frameCounter = 0;
      mode = state;
      state = nextState;
      updateScreenFlags();
   }

}
