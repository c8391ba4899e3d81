import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Canvas driven by its own thread. run() is a state machine with one switch case per screen, and
 * the loop ends when state becomes 13.
 */
/**
 * A Canvas that renders from static game state: map tiles into a buffer, then actors, HUD and
 * overlays onto the screen.
 */
/**
 * Canvas that draws and runs the shop's buy and sell grids. The grid, cursor and scroll state is
 * static, so both screens share one selection and scroll position.
 */
final class GameCanvas extends Canvas implements Runnable {
   public static Sprite mainSprites;
   public static Sprite hudSprite;
   private static Sprite particleSprite2;
   private static Sprite particleSprite1;
   private static Sprite particleSprite0;
   private static Sprite ghostSprite;
   public static Actor ghostActor;
   public static Sprite cursorSprite;
   private static Sprite loadingBar;
   private static Sprite labelSprite;
   public static Sprite iconSprite;
   public static Sprite panelSprite;
   private static Sprite titleLogoSprite;
   private static Sprite[] tileSprites = new Sprite[2];
   public static Sprite[] sprites;
   public static Graphics graphics;
   private static int keyDropFrames = 2;
   private static boolean frameDone;
   private static int paintCount = 0;
   static int state;
   private static int previousState;
   //画笔
   public static int frameCounter;
   private static long frameStart;
   private static long frameElapsed;
   private static volatile boolean paused;
   public static int cameraX;
   public static int cameraY;
   public static int targetX;
   public static int targetY;
   public static int scrollDeltaX;
   private static int scrollDeltaY;
   public static int overrideTargetX;
   public static int overrideTargetY;
   public static int minX;
   public static int maxX;
   public static int minY;
   public static int maxY;
   private static int speedLimitX;
   private static int lastTargetId;
   private static boolean cameraLocked;
   public static int[] viewRect = new int[4];
   private static int defaultFlags = 1;
   public static int snapFlag = 2;
   private static int keepFlag = 4;
   private static boolean flagA = false;
   public static Actor followedActor;
   private static int snapTimer;
   public static Actor focusTarget;
   private static int[] undoStack = new int[500];
   private static int undoTop = -1;
   private static int shakeAmount;
   private static boolean shakeAlternate;
   // ---- Input ----
   private static boolean confirmOpen;
   private static Sprite titleSprite;
   private static boolean introAnim1Done = false;
   private static boolean introDone = false;
   private static long introStartTime = 0L;
   private static int levelId = -1;
   private static int clearedLevels;
   public static boolean inputLocked;
   private static Image bufferImage;
   private static Graphics bufferGraphics = null;
   public static boolean busy2;
   public static byte flashFrames;
   private static int backgroundX;
   public static boolean busy;
   public static Actor[] projectiles = null;
   public static int[] projectileStartX;
   public static int[] projectileStartY;
   public static int[] projectileAngles;
   private static int[] counters = new int[4];
   private static int animSequence = -1;
   private static int animFrame = 0;
   private static int animTick = 0;
   private static int scrollOffset = 0;
   private static String[] levelTextLines;
   /**
    * 1 after choosing from menu 11, 2 after choosing from menu 12. It selects which forge branch
    * runs on confirm.
    */
   private static int forgeMode = 0;
   /**
    * Values seen here: 8 is the item grid, 9 is the buy menu and 10 is the sell menu over the
    * same grid.
    */
   //打造类型
   public static int currentMenu = 0;
   /**
    * Index into menuItems[currentMenu]. It wraps at both ends and is set to 0 whenever a menu
    * opens.
    */
   //画面状态
   private static int menuCursor;
   /**
    * 当前状态下的菜单项
    */
   //光标位置
   private static int[][] menuItems;
   public static int[] menuTitleIds;
   public static boolean debugMode;
   private static int[] savedStates;
   private static int[] savedMenus;
   private static int[] savedCursors;
   private static int stackDepth;
   private static boolean restoreSave;
   private static boolean newGamePending;
   public static int letterboxTarget;
   private static int letterbox;
   public static int hpCatchUp;
   public static int mpCatchUp;
   public static int modeValue;
   //选项
   public static int currentLevel;
   public static byte[] chapterLevelIds;
   private static byte[] tileSpriteIds;
   private static int[] levelStyles;
   private static byte[] tilePalettes;
   public static Actor player;
   public static Actor lastActor;
   public static int actorLimit;
   public static Actor[] actorPool;
   //玩家
   public static int actorCount;
   private static Actor[] sortedActors;
   private static int sortedActorCount;
   private static int[] freeSlots;
   private static int freeCount;
   private static int maxScriptActors;
   private static Actor[] scriptActors;
   private static int scriptActorCount;
   public static byte[] actorRecords;
   public static byte[] actorSlots;
   private static byte[] levelData;
   private static Sprite backgroundSprite;
   private static String[] levelNames;
   private static int[] neededSprites;
   private static int mapWidth;
   private static int mapRows;
   private static int mapPixelWidth;
   private static int mapPixelHeight;
   private static byte[][] layerTiles;
   private static byte[][] layerFlips;
   private static byte[] tileData;
   private static int backgroundWidth;
   private static String[][] textTable;
   private static String resourceName;
   private static InputStream resourceStream;
   private static int streamPos;
   private static short totalEntries;
   private static int[] offsets;
   private static short blockTotal;
   private static short[] blockStarts;
   private static int currentBlockIdx;
   private static byte[] skipBuffer;
   private static boolean mainMenuReady;
   private static int panelSlide;
   private static boolean loadedFlag;
   private static byte[][][] scriptTable;
   private static short[] scriptIds;
   private static short[] scriptStates;
   private static int[][] stepOffsets;
   private static boolean scriptWaiting;
   private static boolean skipRequested;
   private static int chainedScript;
   private static int pendingTarget;
   private static int[] argSizes;
   public static byte[] saveRecord;
   private static int pressedKeys;
   private static int keyPressMask;
   private static int tapKeys;
   private static int liveKeyMask;
   private static int keysSeen;
   static int holdFrames;
   private static int releasedKeys;
   private static int keyReleaseMask;
   private static int framesSincePress;
   private static int[] keyHistory;
   private static int[][] comboPatterns;
   private static int[][] scatterX;
   private static int[][] scatterY;
   /**
    * Per layer, five blocks of n entries (n = 12 for particleSprite1, 25 otherwise): type 0..7, current
    * frame, frame count, tick counter, ticks per frame. Values are bytes, so anything above 127
    * wraps negative.
    */
   private static byte[][] scatterAnim;
   private static int aboutTextY;
   private static Image splashImage;
   private static byte[][] soundData;
   private static Player[] players;
   private static boolean soundOn;
   private static boolean musicEnabled;
   private static int currentTrack;
   private static int pendingTrack;
   private static boolean trackChanged;
   private static boolean trackPending;
   private static int pausedTrack;
   private static boolean trackFinished;
   private static long trackStartTime;
   private static int currentTrackIndex;
   private static long[] trackDurations;
   private static Actor portraitActor;
   private static int dialogMode;
   private static int dialogIndex;
   private static int dialogMax;
   private static String[] dialogText;
   private static int[] dialogKinds;
   private static int[] dialogHp;
   private static int dialogTick;
   private static int dialogProgress;
   static int dialogSkipKey;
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
   private static Item[] itemCatalogue;
   private static Item[] shopItems;
   private static int boardCols;
   private static int boardRows;
   private static int bagSize;
   private static int bagByteCount;
   private static byte[] bagBytes;
   public static Item[] bagItems;
   //打造装备
   private static Sprite itemIconSprite;
   public static int weaponSlot;
   public static int armourSlot;
   private static boolean hasHpPotion;
   private static boolean hasMpPotion;
   private int selectedRecipe;
   /**
    * While this is non-null the buy screen draws no item details.
    */
   /**
    * Null means no recipe is chosen. Otherwise elements 0 and 1 are ingredient ids, used both as
    * icon frames and for removal.
    */
   private int[] selectedIngredients;
   private static byte[] headerBytes;
   private static boolean[] actionFlags;
   private int statCursor;
   private static int visibleRows;
   //显示行数
   private static int gridColumns;
   //列数
   private static int gridRows;
   //行数
   private static int cellTotal;
   //总数
   private static int cellWidth;
   //宽度
   private static int cellHeight;
   //长度
   private static final int gridX;
   /* Used to scroll item details when longer than text box */
   //X轴
   private static int textScroll;
   /**
    * Vertical offset added to every cell's y. It drops by cellHeight for each row scrolled down.
    */
   //滚屏效果
   /**
    * Pixel offset of the grid rows. Every change to scrollRow moves it by cellHeight in the
    * opposite direction, so it stays at -scrollRow * cellHeight.
    */
   private static int gridOffsetY;
   /* Grid management variables */
   private static int selectedCell;
   /**
    * First visible grid row. The up and down handlers change it together with gridOffsetY, so gridOffsetY
    * stays equal to -scrollRow * cellHeight.
    */
   //光标位置
   /**
    * First grid row currently in view.
    */
   private static int scrollRow;
   //滚动矩阵
   private static int selectedRow;
   private static Sprite worldSprite;
   private static int worldRow;
   private static int chapterCursor;
   private static boolean choosingChapter;
   private static int[] chapterPos;
   public static Vector messageQueue;
   private static MessageBox activeOverlay;
   private static boolean chapterChosen;
   public static String[][] characterData;
   public static final Font labelFont;
   public static final int wideCharWidth;
   public static boolean soundEnabled;
   private Vector logoImages = new Vector();
   private static long splashStartTime;
   private int logoIndex = 0;
   /**
     * Values stored in menuItems rows, matched when the menu is confirmed.
     */
    final static int MENU_BUY = 41;
   final static int MENU_SELL = 42;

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
      menuTitleIds = new int[]{0, -1, 3, 0, 4, 4, 6, -1, 32, -1, -1, -1, -1, -1, 30};
      debugMode = false;
      savedStates = new int[8];
      savedMenus = new int[8];
      savedCursors = new int[8];
      // A stackDepth of -1 marks the saved-state stacks as empty. Each stack holds at most 8
      // entries.
      stackDepth = -1;
      restoreSave = false;
      newGamePending = false;
      // Ids 2, 3 and 4, 5 swap places. Every other id maps to itself.
      chapterLevelIds = new byte[]{0, 1, 4, 5, 2, 3, 6, 7, 8, 9};
      // 36 entries in groups of three, each group ending in -1. tilePalettes has the same 36
      // entries.
      tileSpriteIds = new byte[]{
         2, 3, -1, 2, 3, -1, 2, 3, -1, 2, 3, -1,
         0, 1, -1, 0, 1, -1, 2, 3, -1, 2, 3, -1,
         2, 3, -1, 0, 1, -1, 4, 5, -1, 4, 5, -1};
      levelStyles = new int[]{0, 0, 0, 0, 1, 1, 0, 0, 0, 1, 2, 2};
      tilePalettes = new byte[]{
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
      maxScriptActors = 10;
      scriptActors = new Actor[10];
      // 14 bytes of record data per actor
      actorRecords = new byte[actorLimit * 14];
      actorSlots = new byte[actorLimit];
      // Twelve level resource names, "/5" to "/16".
      levelNames = new String[]{"/5", "/6", "/7", "/8", "/9", "/10", "/11", "/12", "/13", "/14", "/15", "/16"};
      neededSprites = new int[27];
      layerTiles = new byte[2][];
      layerFlips = new byte[2][];
      textTable = new String[16][];
      panelSlide = 0;
      loadedFlag = false;
      argSizes = new int[]{6, 2, 2, 0, 2, 6, 2, 2};
      saveRecord = new byte[2048];
      comboPatterns = new int[][]{{2, 1, 1, 64}, {128, 16, 1, 512}, {1, 1, 1, 1}};
      scatterX = new int[3][25];
      scatterY = new int[3][25];
      scatterAnim = new byte[3][125];
      aboutTextY = 10;
      soundData = new byte[16][];
      players = new Player[16];
      soundOn = true;
      musicEnabled = true;
      currentTrack = -1;
      pendingTrack = -1;
      trackChanged = false;
      trackPending = false;
      pausedTrack = -1;
      trackFinished = false;
      trackStartTime = 0L;
      currentTrackIndex = -1;
      // play length in milliseconds of each track
      trackDurations = new long[]{23000L, 23000L, 78000L, 78000L, 83000L, 83000L, 23000L, 23000L, 78000L, 83000L, 97000L, 97000L,
            68000L};
      dialogText = new String[15];
      dialogKinds = new int[15];
      dialogHp = new int[3200];
      dialogSkipKey = 0;
      fadeMode = 0;
      tilesA = null;
      tilesB = null;
      tilesC = null;
      rowOffsets = null;
      colOffsets = null;
      boardCols = 7;
      boardRows = 6;
      // 7 by 6 gives bagSize 42, and 42 << 3 << 2 = 42 * 32 gives bagByteCount 1344 bytes.
      bagBytes = new byte[bagByteCount = (bagSize = boardCols * boardRows) << 3 << 2];
      hasHpPotion = false;
      hasMpPotion = false;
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
      gridOffsetY = 0;
      selectedCell = 0;
      scrollRow = 0;
      selectedRow = 0;
      // Twelve x, y pairs.
      chapterPos = new int[]{224, 104, 213, 84, 191, 65, 171, 47, 147, 43, 127, 53, 116, 66, 104, 80, 115, 100, 141, 102, 159,
            93, 153, 75};
      messageQueue = new Vector();
      chapterChosen = false;
      // This is the pixel width of one wide character in the small plain system font. It also sets
      // labelFont.
      wideCharWidth = (labelFont = Font.getFont(0, 0, 8)).charWidth('\u4e2d');
      soundEnabled = false;
      splashStartTime = 0L;
   }

   GameCanvas() {
      this.setFullScreenMode(true);
      paused = false;
      state = 0;
      previousState = -1;
      frameCounter = 0;
      paintCount = 0;
      sprites = new Sprite[27];

      // The six sprites are read by index from resource "/1", so loading must stay between
      // openResource and closeResource. If any load fails, the rest stay null and construction
      // goes on.
      try {
         openResource("/1");
         mainSprites = loadSprite(0);
         labelSprite = loadSprite(1);
         iconSprite = loadSprite(2);
         panelSprite = loadSprite(3);
         cursorSprite = loadSprite(4);
         loadingBar = loadSprite(5);
         mainSprites.loadImages(0, 0, -1, -1);
         mainSprites.finishLoading();
         labelSprite.loadImages(0, 0, -1, -1);
         labelSprite.finishLoading();
         iconSprite.loadImages(0, 0, -1, -1);
         iconSprite.finishLoading();
         panelSprite.loadImages(0, 0, -1, -1);
         panelSprite.finishLoading();
         cursorSprite.loadImages(0, 0, -1, -1);
         cursorSprite.finishLoading();
         loadingBar.loadImages(0, 0, -1, -1);
         loadingBar.finishLoading();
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
               this.logoImages.addElement(Image.createImage("/logo" + index + ".png"));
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
         // Read before stopMusic so that pausedTrack gets the track that was playing when the
         // canvas was hidden.
         int savedTrack = currentTrack;
         stopMusic();
         pausedTrack = savedTrack;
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
               // each logo stays on screen for three seconds; with no logo loaded the splash ends
               // at once
               if(System.currentTimeMillis() - splashStartTime > 3000L || gc.logoImages.isEmpty()) {
                  // After the last logo the state changes and the break skips drawing. This keeps
                  // elementAt from reading one past the end.
                  ++gc.logoIndex;
                  splashStartTime = System.currentTimeMillis();
                  if(gc.logoIndex >= gc.logoImages.size()) {
                     setState(0);
                     gc.logoImages.removeAllElements();
                     break splash;
                  }
               }

               Image image = (Image)gc.logoImages.elementAt(gc.logoIndex);
               // The screen is cleared to white, 0xFFFFFF, and the logo is centred on 320 by 240.
               // For example, a 200 wide image is drawn at x = 60.
               TextRenderer.fillScreen(graphics, 0, 0, 320, 240, 16777215);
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

         // pressedKeys still holds last frame's keys here, so framesSincePress counts frames since the
         // last press.
         if(pressedKeys != 0) {
            framesSincePress = 0;
         }

         ++framesSincePress;
         // holdFrames becomes -1 when the live key mask changes and is raised to 0 in the same frame
         // if keys are down. It then counts the frames the same mask has lasted.
         if(keysSeen != liveKeyMask) {
            holdFrames = -1;
         }

         if(keysSeen != 0) {
            ++holdFrames;
         }

         // This latches the keys gathered since the last frame and clears the accumulators, so
         // each frame sees only new events. The tests above must run before this.
         keysSeen = liveKeyMask;
         pressedKeys = keyPressMask;
         releasedKeys = keyReleaseMask;
         keyPressMask = 0;
         keyReleaseMask = 0;
         if(paused) {
            stopMusic();
         } else {
            long playTime = System.currentTimeMillis() - trackStartTime;
            // A slot's track is treated as done once its length has passed. Track 0 uses the last
            // entry, 68 s. Setting currentTrackIndex to -1 stops the second test from firing
            // again.
            if(levelId >= 0 && playTime > trackDurations[levelId] || currentTrackIndex == 0 && playTime > trackDurations[trackDurations.length - 1]) {
               trackFinished = true;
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
                     trackFinished = false;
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
         switch(levelId) {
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
      // Re-entering state 12 is ignored, so repeated resumes keep the earlier previousState and counters.
      if(state == 12 && nextState == 12) {
         return;
      }

      if(nextState == 20) {
         dialogSkipKey = 0;
      }

      if(nextState == 11) {
         scrollOffset = 106;
         stopMusic();
         resetCounters();
         if(titleSprite != null) {
            titleSprite = null;
         }

         if(titleLogoSprite != null) {
            titleLogoSprite = null;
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
               InfunGOH.exitApp();
            } catch (Exception e) {
               state = 13;
               InfunGOH.exitApp();
            }
         }
      } else {
         stopMusic();
         queueMusic(12);
      }

      if(nextState == 8 || nextState == 19) {
         aboutTextY = 200;
      }

      if(nextState == 5) {
         currentMenu = 0;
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
         currentMenu = 1;
         panelSlide = 0;
      } else if(nextState == 16) {
         menuCursor = 0;
         currentMenu = 7;
         panelSlide = 0;
      }

      // Input is kept only when leaving dialog state 20 while the dialog key is still held.
      if(state != 20 || !isKeyHeld(dialogSkipKey)) {
         resetInput();
      }

      // previousState keeps the previous state, and frameCounter then counts frames spent in the new state.
      frameCounter = 0;
      previousState = state;
      state = nextState;
      updateScreenFlags();
   }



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
                frameDone = false;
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

                            drawLoadingBar(frameCounter, 13);

                            if (frameCounter == 1)
                            {
                                // With no stored record, a fresh 2048-byte record is made and byte
                                // 0 is set to 1. State 11 reads byte 0 == 1 as a new game.
                                saveRecord = TextRenderer.readRecord("GOH");
                                if (saveRecord == null)
                                {
                                    writeByte(saveRecord = new byte[2048], 0, 1);
                                }
                                else
                                {
                                    // The header block starts at offset 23 of the save record, and
                                    // the inventory starts at offset 126 of the header. State 11
                                    // repeats these two copies when a game is restored.
                                    readBytes(saveRecord, 23, headerBytes);

                                    readBytes(headerBytes, 126, bagBytes);
                                }
                            }
                            else if (frameCounter == 2)
                            {
                                characterData = TextRenderer.loadCharacterData();
                            }
                            else if (frameCounter == 3)
                            {
                                String[][] itemRows = TextRenderer.loadItemData();
                                // Items are indexed by position, and setId(i) makes each id equal
                                // to that index.
                                itemCatalogue = new Item[itemRows.length];
                                for (int i = 0; i < itemRows.length; i++)
                                {
                                    itemCatalogue[i] = new Item();

                                    itemCatalogue[i].load(itemRows[i]);
                                    itemCatalogue[i].setId(i);
                                }

                                // Fixed shop list of 15 item ids in display order; the ids are not
                                // sequential. Adding an entry means growing the array as well.
                                shopItems = new Item[15];
                                shopItems[0] = copyItemById(0);
                                shopItems[1] = copyItemById(1);
                                shopItems[2] = copyItemById(2);
                                shopItems[3] = copyItemById(3);
                                shopItems[4] = copyItemById(9);
                                shopItems[5] = copyItemById(10);
                                shopItems[6] = copyItemById(11);
                                shopItems[7] = copyItemById(12);
                                shopItems[8] = copyItemById(24);
                                shopItems[9] = copyItemById(25);
                                shopItems[10] = copyItemById(6);
                                shopItems[11] = copyItemById(7);
                                shopItems[12] = copyItemById(8);
                                shopItems[13] = copyItemById(15);
                                shopItems[14] = copyItemById(16);
                            }

                            else if (frameCounter == 5)
                            {
                                loadSounds();
                            }
                            else if (frameCounter == 6)
                            {
                                TextRenderer.init();
                            }
                            else if (frameCounter == 7)
                            {
                                loadStrings(0);
                                loadStrings(1);
                                loadStrings(2);
                                loadStrings(3);
                            }
                            else if (frameCounter == 8)
                            {

                                // Resource "/2" stays open across ticks 8 to 11. The loadSprite()
                                // and readSection() calls depend on it being open, so keep them
                                // between this line and closeResource().
                                openResource("/2");
                                hudSprite = loadSprite(0);
                                worldSprite = loadSprite(1);
                            }
                            else if (frameCounter == 9)
                            {
                                particleSprite0 = loadSprite(2);
                                particleSprite1 = loadSprite(4);
                                particleSprite2 = loadSprite(6);
                            }
                            else if (frameCounter == 10)
                            {
                                // Sections 3, 5 and 7 carry the frame data for the sprites loaded
                                // from sections 2, 4 and 6.
                                byte[] sectionData = readChunk(3);
                                particleSprite0.setFrameData(sectionData);

                                sectionData = readChunk(5);
                                particleSprite1.setFrameData(sectionData);

                                sectionData = readChunk(7);
                                particleSprite2.setFrameData(sectionData);
                            }
                            else if (frameCounter == 11)
                            {
                                // Particles are scattered only after their frame data was set at
                                // tick 10. The resource is closed after the last read.
                                scatterSprites(particleSprite1);
                                closeResource();

                                // The ui and world sprites get no frame-data section; their frames
                                // are built here, after the resource is closed.
                                hudSprite.loadImages(0, 0, -1, -1);
                                hudSprite.finishLoading();
                                worldSprite.loadImages(0, 0, -1, -1);
                                worldSprite.finishLoading();
                            }
                            else if (frameCounter == 12)
                            {
                                portraitActor = new Actor();
                                portraitActor.sprite = hudSprite;
                                portraitActor.posX = 0;
                                // Every dialog mark is reset to the same value, 0xC0000000.
                                for (int i = 0; i < dialogHp.length; i++)
                                {
                                    dialogHp[i] = -1073741824;
                                }
                            }
                            else if (frameCounter >= 13)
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

                            TextRenderer.drawText(graphics, textTable[0][21], 160, 120, 3);

                            drawMessage(textTable[0][16], textTable[0][15], true, false);

                            if (isKeyDown(262144))
                            {
                                soundOn = musicEnabled = false;
                                setState(4);
                            }
                            else if (isKeyDown(131072))
                            {
                                soundOn = musicEnabled = true;
                                setState(4);

                                queueMusic(0);
                            }
                            break;

                        case 4:
                            graphics.setClip(0, 0, 320, 240);

                            // The title sprite is loaded only on the first tick, and only if an
                            // earlier visit did not already load it.
                            if (frameCounter == 1 && titleSprite == null)
                            {
                                loadResources(0);

                                startFade(10, 1, 0);
                            }

                            if (!fadeActive)
                            {
                                if (!introAnim1Done)
                                {
                                    titleSprite.drawAnimation(graphics, 0, true, 0, 0, 0);
                                    // The start time is taken on the first intro frame drawn, not
                                    // when the state was entered.
                                    if (introStartTime == 0L)
                                    {
                                        introStartTime = System.currentTimeMillis();
                                    }

                                    // Because of short-circuit evaluation, animation 1 is not
                                    // drawn at all until a full second has passed. Once it reports
                                    // done, the intro moves on to animation 2.
                                    if (System.currentTimeMillis() - introStartTime > 1000L && titleSprite.drawAnimation(graphics, 1, false, 0, 0, 0))
                                    {
                                        introAnim1Done = true;
                                    }

                                }
                                else if (!introDone && titleSprite.drawAnimation(graphics, 2, false, 0, 0, 0))
                                {
                                    introDone = true;
                                }

                            }

                            if (introDone)
                            {
                                titleSprite.drawFrame(graphics, 3, 0, 0, 0, 0, 0, 0);

                                titleLogoSprite.drawAnimation(graphics, 0, false, 120, 0, 0);

                                animateSprites(particleSprite1);
                                drawCursorAt(129, 0);

                                // blinking "press key" prompt
                                if (frameCounter % 10 < 5)
                                {
                                    // Visible on 5 of every 10 ticks. At 66 ms or more per frame,
                                    // that is at least about 0.33 s on and 0.33 s off.
                                    TextRenderer.drawText(graphics, textTable[0][9], 160, 120, 17);
                                }

                                if (isKeyDown(32))
                                {
                                    setState(5);
                                }
                            }

                            // fadeRemaining moves one step toward zero per frame from either side. A
                            // positive count gives falling opacity: with fadeFrames 10, a count of
                            // 10 gives alpha 255 and 5 gives 127. A negative count gives rising
                            // opacity: -10 gives 0 and -5 gives 127.
                            if (fadeActive)
                            {
                                int alpha = 0;
                                if (fadeRemaining >= 0)
                                {
                                    alpha = fadeRemaining * 255 / TextRenderer.fadeFrames;
                                    alpha = alpha << 24;
                                }
                                else
                                {
                                    alpha = (TextRenderer.fadeFrames + fadeRemaining) * 255 / TextRenderer.fadeFrames;
                                    alpha = alpha << 24;
                                }

                                // Alpha sits in the top byte and fadeColor supplies the RGB bits.
                                // fadeMode -1 overrides the count and draws fully opaque.
                                alpha |= fadeColor;
                                if (fadeMode == -1)
                                {
                                    alpha = 0xff000000 | fadeColor;
                                }

                                TextRenderer.fillRectColor(graphics, 0, 0, 320, 240, alpha);

                                if (fadeRemaining > 0)
                                {
                                    fadeRemaining--;
                                }
                                else if (fadeRemaining < 0)
                                {
                                    fadeRemaining++;
                                }

                                // fading is not cleared here, so stopFade() runs on every frame
                                // this block is reached with the count at zero.
                                if (fadeRemaining == 0)
                                {
                                    stopFade();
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

                            animateSprites(particleSprite1);
                            if (currentMenu == 0)
                            {
                                titleLogoSprite.drawAnimation(graphics, 0, false, 120, 0, 0);

                                TextRenderer.fillRectColor(graphics, 0, 0, 320, 240, 0xa0000000);
                            }
                            else
                            {
                                hudSprite.drawFrame(graphics, 15, 0, 0, 0, 0, 0, 0);

                                hudSprite.drawFrame(graphics, 4, 0, 0, 0, 0, 0, 0);
                            }

                            drawMenu(currentMenu, 160);

                            // While the delete dialog is open the selection does not move, but
                            // handleMenuInput() still runs for the menu.
                            if (confirmOpen)
                            {
                                drawDeleteDialog();
                            }
                            else
                            {
                                int menuLen = menuItems[currentMenu].length;
                                if (currentMenu == 2)
                                {
                                    // Menu 2 shows one entry beyond progress until progress
                                    // reaches 10. Progress 3 gives 4 entries; progress 10 gives
                                    // 10.
                                    menuLen = clearedLevels >= 10 ? clearedLevels : clearedLevels + 1;
                                }

                                moveSelection(menuLen);
                            }

                            handleMenuInput(currentMenu);
                            break;

                        // Help pages: 11 tips taken from textTable[0][120] to textTable[0][130], with
                        // menuCursor wrapping at both ends.
                        case 7:
                        {
                            String tip = textTable[0][120 + menuCursor];

                            graphics.setClip(0, 0, 320, 240);

                            hudSprite.drawFrame(graphics, 15, 0, 0, 0, 0, 0, 0);
                            hudSprite.drawFrame(graphics, 4, 0, 0, 0, 0, 0, 0);
                            labelSprite.drawFrame(graphics, 18, 0, 160, 38, 0, 0, 0);

                            int lineCount = TextRenderer.countLines(tip);
                            // lineCount holds the tip's line count. halfHeight is half the panel
                            // height above centre and panelHeight is the full panel height. With 2
                            // lines, halfHeight = 27 and panelHeight = 67, so the panel spans y 88
                            // to 154.
                            int halfHeight = (lineCount + 1) * 18 / 2;
                            int panelHeight = lineCount * 18 + 31;

                            TextRenderer.fillRectColor(graphics, 0, 120 - halfHeight - 5, 320, panelHeight, 0x80000000);

                            // Two-pixel rules in two colours: one above the panel, one under the
                            // heading, one at the bottom. With 2 lines they sit at y 86–87,
                            // 106–107 and 154–155.
                            graphics.setColor(3306690);
                            graphics.fillRect(0, (120 - halfHeight) - 7, 320, 1);

                            graphics.setColor(5100522);
                            graphics.fillRect(0, (120 - halfHeight) - 6, 320, 1);

                            graphics.setColor(3306690);
                            graphics.fillRect(0, (120 - halfHeight) + 13, 320, 1);

                            graphics.setColor(5100522);
                            graphics.fillRect(0, (120 - halfHeight) + 14, 320, 1);

                            graphics.setColor(5100522);
                            graphics.fillRect(0, (120 - halfHeight) + panelHeight - 6, 320, 1);

                            graphics.setColor(3306690);
                            graphics.fillRect(0, (120 - halfHeight) + panelHeight - 5, 320, 1);

                            TextRenderer.drawTitle(graphics, textTable[0][118], 160, (120 - halfHeight) - 1 - 3, 17);
                            TextRenderer.drawMultilineText(graphics, tip, 160, (120 - halfHeight) + 21, 0xffa500, 17);

                            // The page number is shown 1-based: menuCursor 0 is drawn as "1/11".
                            TextRenderer.drawNumber(graphics, (menuCursor + 1) + "/" + 11, 165, 200, 1);
                            hudSprite.drawFrame(graphics, 8, frameCounter % hudSprite.getFrameCount(8), 115, 195, 0, 0, 0);
                            hudSprite.drawFrame(graphics, 9, frameCounter % hudSprite.getFrameCount(9), 205, 195, 0, 0, 0);

                            drawMessage(textTable[0][18], "", true, false);

                            if (isKeyDown(262144))
                            {
                                popState();
                            }
                            else if (isKeyDown(4112))
                            {
                                if (--menuCursor < 0)
                                {
                                    menuCursor = 10;
                                }
                            }
                            else if (isKeyDown(8256) && ++menuCursor >= 11)
                            {
                                menuCursor = 0;
                            }
                            break;
                        }

                        // States 8 and 19 share one text screen. State 8 shows textTable[1][0] over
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

                                TextRenderer.fillRectColor(graphics, 0, 0, 320, 240, 0xd0000000);
                            }
                            // The text is clipped to rows 10 to 209, and the full clip is restored
                            // before the footer is drawn.
                            graphics.setClip(0, 10, 320, 200);
                            String message = "";
                            if (state == 8)
                            {
                                message = textTable[1][0];
                            }
                            TextRenderer.drawCenteredText(graphics, message, 160, aboutTextY, 17);
                            aboutTextY = 10;
                            if (TextRenderer.getTextHeight(message) + aboutTextY < -6)
                            {
                                aboutTextY = 200;
                            }

                            graphics.setClip(0, 0, 320, 240);

                            drawMessage(textTable[0][18], "", true, false);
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
                            // For the first keyDropFrames frames, resetInput() runs before
                            // runFrame(). State 11 sets keyDropFrames to 2 just before switching
                            // here.
                            if (keyDropFrames > 0)
                            {
                                resetInput();
                            }

                            runFrame();
                            if (keyDropFrames > 0)
                            {
                                keyDropFrames--;
                            }
                            break;

                        case 11:
                        {
                            drawLevelIntro();

                            // runLoadStep() is called on every frame. The key and the tick > 85
                            // test are only checked once it returns true. At 66 ms or more per
                            // frame, that is at least about 5.7 s.
                            if (runLoadStep(frameCounter) && isKeyDown(32) && frameCounter > 85)
                            {
                                // Save byte 0 is 1 for a new record and 2 once a game has started.
                                // Byte 1 holds progress and byte 2 holds the chapter.
                                boolean isNew = saveRecord[0] == 1;
                                if (!isNew)
                                {
                                    if (restoreSave || chapterChosen)
                                    {
                                        player.resetStats();

                                        clearedLevels = saveRecord[1];
                                        currentLevel = saveRecord[2];

                                        readBytes(saveRecord, 23, headerBytes);

                                        if (!chapterChosen && !restoreSave)
                                        {
                                            player.kind = readShort(headerBytes, 0);
                                            player.posX = readShort(headerBytes, 2);
                                            player.posY = readShort(headerBytes, 4);
                                            player.direction = readShort(headerBytes, 6);
                                            player.flipped = readShort(headerBytes, 8) == 1;

                                            counters[0] = readShort(headerBytes, 10);
                                            counters[2] = readShort(headerBytes, 12) * 1000;
                                        }

                                        chapterChosen = false;

                                        // Header integers are 4 bytes apart. hp is at 14,
                                        // freePoints at 106, the four statPoints at 110 to 122,
                                        // and the inventory starts at 126. This order must match
                                        // the layout the header is written in.
                                        player.hitPoints = readIntLE(headerBytes, 14);
                                        player.maxHp = readIntLE(headerBytes, 18);
                                        player.mp = readIntLE(headerBytes, 22);
                                        player.maxMp = readIntLE(headerBytes, 26);
                                        player.experience = readIntLE(headerBytes, 30);
                                        player.nextExperience = readIntLE(headerBytes, 34);
                                        player.level = readIntLE(headerBytes, 38);

                                        player.baseAttack = readIntLE(headerBytes, 42);
                                        player.baseDefense = readIntLE(headerBytes, 46);
                                        player.baseAgility = readIntLE(headerBytes, 50);
                                        player.baseLuck = readIntLE(headerBytes, 54);
                                        player.minAttack = readIntLE(headerBytes, 58);
                                        player.maxAttack = readIntLE(headerBytes, 62);
                                        player.defense = readIntLE(headerBytes, 66);
                                        player.agility = readIntLE(headerBytes, 70);
                                        player.hitRate = readIntLE(headerBytes, 74);
                                        player.dodgeRate = readIntLE(headerBytes, 78);
                                        player.gold = readIntLE(headerBytes, 82);
                                        player.kills = readIntLE(headerBytes, 86);
                                        player.strength = readIntLE(headerBytes, 90);
                                        player.vitality = readIntLE(headerBytes, 94);
                                        player.dexterity = readIntLE(headerBytes, 98);
                                        player.intellect = readIntLE(headerBytes, 102);
                                        player.freePoints = readIntLE(headerBytes, 106);

                                        player.statPoints[0] = readIntLE(headerBytes, 110);
                                        player.statPoints[1] = readIntLE(headerBytes, 114);
                                        player.statPoints[2] = readIntLE(headerBytes, 118);
                                        player.statPoints[3] = readIntLE(headerBytes, 122);

                                        readBytes(headerBytes, 126, bagBytes);
                                        loadBagItems();
                                    }
                                    // In both branches the current map id goes into header offset
                                    // 0, and save byte 0 becomes 2, so the next load is not
                                    // treated as new. Only the new-game branch calls save()
                                    // immediately.
                                    writeShort(headerBytes, 0, (short) player.kind);

                                    writeByte(saveRecord, 0, 2);
                                }
                                else
                                {
                                    writeShort(headerBytes, 0, (short) player.kind);

                                    writeByte(saveRecord, 0, 2);
                                    save();
                                }

                                restoreSave = false;
                                clearFocus();
                                resetCamera();
                                stopFade();

                                startFade(15, 0, 0);

                                // Every entry into play starts with letterbox bars 120 px high and
                                // a letterbox target of 0.
                                letterbox = 120;
                                letterboxTarget = 0;

                                int[] bounds = new int[4];

                                backgroundSprite.getBounds(bounds, 0, 0, -1, 0, 0, 0);
                                // The background's width is the right bound minus the left bound. Bounds
                                // 0 and 640 give 640.
                                backgroundWidth = bounds[2] - bounds[0];

                                keyDropFrames = 2;
                                setState(10);
                            }
                            break;
                        }

                        // Pause screen: any key returns to previousState. levelId -1 means no
                        // chapter is active, so menu track 0 is queued instead of chooseTrack().
                        case 12:
                            TextRenderer.fillScreen(graphics, 0, 0, 320, 240, 0);

                            graphics.setColor(0xffffff);
                            TextRenderer.drawText(graphics, "按任意键继续游戏", 160, 120, 3);

                            if (anyKeyDown())
                            {
                                setState(previousState);

                                if (musicEnabled)
                                {
                                    if (levelId != -1)
                                    {
                                        chooseTrack();
                                    }
                                    else
                                    {
                                        queueMusic(0);
                                    }
                                }
                                // The paused track is queued unless it had finished, then cleared to -1 so
                                // it is not queued again on the next resume.
                                if (!trackFinished)
                                {
                                    queueMusic(pausedTrack);
                                }

                                pausedTrack = -1;
                            }
                            break;

                        // Game over. Declining, or a confirm that returns false, resets the game
                        // and goes back to menu state 5. Only an accepted confirm revives the
                        // player in place.
                        case 14:
                        case 15:
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, 320, 240);

                            TextRenderer.drawText(graphics, textTable[0][117], 160, 60, 3);
                            TextRenderer.drawTitle(graphics, textTable[0][27], 160, 120, 3);

                            drawMessage(textTable[0][16], textTable[0][15], true, false);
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
                            renderSideOptionList(currentMenu, 0);
                            if (confirmOpen)
                            {
                                drawDeleteDialog();
                            }
                            // Any key resets tick to 0.
                            if (anyKeyDown())
                            {
                                frameCounter = 0;
                            }
                            if (!confirmOpen)
                            {
                                moveSelection(menuItems[currentMenu].length);
                            }
                            handleMenuInput(currentMenu);
                            break;

                        case 17:
                            renderOptionList(currentMenu, 0);
                            if (confirmOpen)
                            {
                                drawDeleteDialog();
                            }
                            if (anyKeyDown())
                            {
                                frameCounter = 0;
                            }
                            if (!confirmOpen)
                            {
                                moveSelection(menuItems[currentMenu].length);
                            }
                            handleMenuInput(currentMenu);
                            break;

                        // World screen. worldRow 0 to 2 are drawn 32 px apart from y 127. Moving
                        // up from row 0 switches to chapter selection, and moving down from the
                        // chapter list returns to row 0.
                        case 18:
                        {
                            hudSprite.drawFrame(graphics, 18, 0, 0, 0, 0, 0, 0);
                            worldSprite.drawAnimation(graphics, 3, false, 51, 127, 0);
                            if (clearedLevels == 10)
                            {
                                TextRenderer.drawOutlineText(graphics, "您已经通关!", 160, 145, 0xff0000, 1);
                            }

                            if (!choosingChapter)
                            {
                                worldSprite.drawAnimation(graphics, 0, false, 0, 0, 0);
                                worldSprite.drawAnimation(graphics, 4, true, 51, 127 + (worldRow << 5), 0);
                                hudSprite.drawAnimation(graphics, 10, true, 50, 145, 0);
                                if (worldRow < 2)
                                {
                                    hudSprite.drawAnimation(graphics, 11, true, 50, 205, 0);
                                }
                            }
                            else
                            {
                                worldSprite.drawAnimation(graphics, 1, false, 0, 0, 0);
                                // chapterPos holds x,y pairs, so chapter n uses indices 2n and
                                // 2n+1.
                                worldSprite.drawAnimation(graphics, 2, true, chapterPos[chapterCursor << 1], chapterPos[(chapterCursor << 1) + 1], 0);

                                // Progress is capped at 9 for drawing, so only animations 5 to 14
                                // are used.
                                int shown = clearedLevels;
                                if (shown >= 10)
                                {
                                    shown = 9;
                                }
                                worldSprite.drawAnimation(graphics, shown + 5, false, 0, 0, 0);

                                hudSprite.drawAnimation(graphics, 8, true, 80, 40, 0);
                                hudSprite.drawAnimation(graphics, 9, true, 235, 40, 0);

                                // Title text is textTable[0][10] plus the 1-based chapter number and
                                // the scene name. Chapter cursor 0 shows "1:".
                                String title = textTable[0][10] + (chapterCursor + 1) + ":" + textTable[2][chapterLevelIds[chapterCursor]];
                                TextRenderer.drawText(graphics, title, 145, 5, 1);
                            }

                            TextRenderer.drawSmallNumber(graphics, "" + player.getGold(), 240, 180, 1);

                            drawMessage("", textTable[0][135], true, false);

                            if (choosingChapter)
                            {
                                if (isKeyDown(4112))
                                {
                                    // The cursor cycles through 0 to progress, never beyond 9.
                                    // With progress 3 it goes 0,1,2,3,0; with progress 10 it goes
                                    // 0 to 9.
                                    if (++chapterCursor > clearedLevels || chapterCursor >= 10)
                                    {
                                        chapterCursor = 0;
                                    }
                                }
                                else if (isKeyDown(8256))
                                {
                                    // Moving left from 0 jumps to progress, capped at 9.
                                    if (--chapterCursor < 0 && (chapterCursor = clearedLevels) >= 10)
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
                                        // chapter and levelId are set before the progress check,
                                        // so they change even when nothing is loaded.
                                        currentLevel = chapterCursor;
                                        levelId = chapterLevelIds[currentLevel];
                                        // A reachable chapter is written to save byte 2 and saved.
                                        // State 11 then restores stats with chapterChosen set.
                                        if (currentLevel <= clearedLevels)
                                        {
                                            writeByte(saveRecord, 2, currentLevel);
                                            save();
                                            chapterChosen = true;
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
                                        pushState();
                                        menuCursor = 0;
                                        gridOffsetY = 0;
                                        selectedCell = 0;
                                        scrollRow = 0;
                                        currentMenu = 8;
                                        setState(21);
                                        break;

                                    case 1:
                                        pushState();
                                        menuCursor = 0;
                                        gridOffsetY = 0;
                                        selectedCell = 0;
                                        scrollRow = 0;
                                        currentMenu = 8;
                                        setState(22);
                                        break;

                                    case 2:
                                        pushState();
                                        menuCursor = 0;
                                        gridOffsetY = 0;
                                        selectedCell = 0;
                                        scrollRow = 0;
                                        currentMenu = 8;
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

                            switch (dialogMode)
                            {
                                case 8:
                                {
                                    // Intro caption type. The letterbox is 70 while it shows and
                                    // drops to 35 when the player leaves.
                                    letterboxTarget = 70;

                                    int topX = -160;
                                    int bottomX = 480;
                                    // Steps 1 to 8 flash a white band on even steps (2, 4, 6, 8).
                                    // Steps 9 to 16 slide the top line in: step 9 gives x -120 and
                                    // step 16 gives 160. Steps 17 to 24 slide the bottom line:
                                    // step 17 gives 440 and step 24 gives 160.
                                    if (dialogTick < 8)
                                    {
                                        dialogTick++;
                                        if (dialogTick % 2 < 1)
                                        {
                                            graphics.setColor(0xffffff);
                                            graphics.fillRect(0, 70, 320, 100);
                                        }
                                    }
                                    else if (dialogTick < 16)
                                    {
                                        dialogTick++;
                                        topX = -160 + (dialogTick - 8) * 40;
                                    }
                                    else if (dialogTick < 24)
                                    {
                                        topX = 160;
                                        dialogTick++;
                                        bottomX = 480 - (dialogTick - 16) * 40;
                                    }
                                    else
                                    {
                                        bottomX = 160;
                                        topX = 160;
                                    }

                                    TextRenderer.drawTitle(graphics, dialogText[0], topX, 35, 3);
                                    TextRenderer.drawTitle(graphics, dialogText[1], bottomX, 205, 3);

                                    graphics.setColor(0);
                                    graphics.fillRect(0, 216, 320, 24);

                                    drawMessage(textTable[0][2], "", false, false);

                                    if (isKeyDown(262144))
                                    {
                                        letterboxTarget = 35;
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
                                    if (dialogMode == 4 || dialogMode == 5)
                                    {
                                        dlgY = 60;
                                    }
                                    else
                                    {
                                        dlgY = 240;
                                    }

                                    int textHeight = TextRenderer.getTextHeight(dialogText[0]);
                                    int dlgH = textHeight;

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

                                    if (dialogMode != 4 && dialogMode != 5)
                                    {
                                        drawStrip(0, dlgY, 320, dlgH);

                                        hudSprite.drawFrame(graphics, 16, frameCounter % hudSprite.getFrameCount(16), 312, (dlgY + dlgH) - 8, 0, 0, 0);
                                    }
                                    else
                                    {
                                        drawStrip(0, dlgY, 320, 240);
                                    }

                                    if (dialogMode != 4 && dialogMode != 5)
                                    {
                                        TextRenderer.drawCenteredText(graphics, dialogText[0], 160, dlgY + (dlgH - textHeight >> 1), 1);
                                    }
                                    else
                                    {
                                        TextRenderer.drawTextBox(graphics, dialogText[0], 160, 120 + dlgY, 160 * 2 - 10, 3);
                                    }

                                    // For type 5, completeLevel() replaces the return to play; the break
                                    // skips setState(10).
                                    if (isKeyDown(65568) || isKeyHeld(dialogSkipKey))
                                    {
                                        if (dialogMode == 5)
                                        {
                                            completeLevel();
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

                                    int stripY = 0;
                                    // Position 1 puts the strip at the bottom (y 125), and 2 or 3
                                    // put it at the top (y 10). Any other value leaves it at y 0
                                    // without changing the portrait action.
                                    if (dialogKinds[dialogIndex] == 1)
                                    {
                                        stripY = 125;

                                        portraitActor.setAction(3);
                                    }
                                    else if (dialogKinds[dialogIndex] == 2)
                                    {
                                        stripY = 10;

                                        portraitActor.setAction(3);
                                    }
                                    else if (dialogKinds[dialogIndex] == 3)
                                    {
                                        stripY = 10;

                                        portraitActor.setAction(3);
                                    }

                                    drawStrip(0, stripY, 320, 80);

                                    // The portrait is drawn 50 px above the top of the strip.
                                    portraitActor.posY = stripY - 50;
                                    portraitActor.draw(0, 0);

                                    TextRenderer.drawMultilineText(graphics, dialogText[dialogIndex], 110, stripY + 4, 0xffa500, 16);

                                    drawMessage(textTable[0][20], textTable[0][17], false, false);

                                    if (isKeyDown(196640))
                                    {
                                        // first finish typing the page, then turn the page, then go to the next line
                                        boolean pageDone = false;
                                        boolean lineDone = false;

                                        // Text is typed 3 characters per frame up to the current
                                        // page's length. The first press completes the page; the
                                        // next press turns it.
                                        int pageLength = TextRenderer.getLineLength(dialogText[dialogIndex], 185, dialogTick, 5);
                                        if (dialogProgress < pageLength)
                                        {
                                            dialogProgress = pageLength;
                                        }
                                        else
                                        {
                                            pageDone = true;
                                        }

                                        if (pageDone)
                                        {
                                            // dialogTick counts wrapped lines shown, 5 per page.
                                            dialogTick += 5;

                                            int wrappedLines = TextRenderer.countWrappedLines(dialogText[dialogIndex], 185);

                                            // Page count is the line count rounded up by 5. 12
                                            // lines give 3 pages, so dialogTick passes 5 and 10,
                                            // and the line is done when it reaches 15.
                                            if (wrappedLines <= 5 || dialogTick / 5 > (wrappedLines + 5 - 1) / 5 - 1)
                                            {
                                                lineDone = true;
                                            }
                                        }

                                        if (lineDone)
                                        {
                                            // Advancing stops at the last line. The step and typed
                                            // count restart for the new line.
                                            if (dialogIndex < dialogMax)
                                            {
                                                dialogIndex++;
                                            }

                                            dialogTick = 0;

                                            dialogProgress = 1;
                                        }
                                    }
                                    else if (isKeyDown(262144))
                                    {

                                        // This key skips straight to the last line, which triggers
                                        // the ending action below on this same frame.
                                        dialogIndex = dialogMax;
                                    }
                                    else
                                    {
                                        if (dialogProgress < TextRenderer.getLineLength(dialogText[dialogIndex], 185, dialogTick, 5))
                                        {
                                            dialogProgress += 3;
                                        }

                                    }

                                    if (dialogIndex == dialogMax)
                                    {
                                        if (dialogMode == 1)
                                        {
                                            // Finishing the ending dialog in chapter 10 sends the
                                            // game back to chapter 0 and the main menu.
                                            if (currentLevel == 10)
                                            {
                                                currentLevel = 0;
                                                levelId = chapterLevelIds[currentLevel];
                                                reset();
                                                setState(5);
                                            }
                                            else
                                            {
                                                setState(10);
                                            }
                                        }
                                        else if (dialogMode == 3)
                                        {
                                            completeLevel();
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

                        // Equipment comparison: slot 0 against the slot at armourSlot.
                        case 25:
                        {
                            graphics.setClip(0, 0, 320, 240);

                            hudSprite.drawFrame(graphics, 12, 0, 0, 0, 0, 0, 0);

                            Item weapon = bagItems[0];
                            Item armor = bagItems[armourSlot];

                            TextRenderer.drawSmallNumber(graphics, player.getLevel() + "", 98, 25, 0);

                            StringBuffer sb = new StringBuffer();

                            // Grades 1 to 3 add the name prefixes textTable[0][69] to textTable[0][71].
                            // Other grades show the bare name.
                            if (weapon.getForgeLevel() == 1)
                            {
                                sb.append(textTable[0][69] + weapon.getName());
                            }
                            else if (weapon.getForgeLevel() == 2)
                            {
                                sb.append(textTable[0][70] + weapon.getName());
                            }
                            else if (weapon.getForgeLevel() == 3)
                            {
                                sb.append(textTable[0][71] + weapon.getName());
                            }
                            else
                            {
                                sb.append(weapon.getName());
                            }

                            sb.append("^" + textTable[0][104] + ":" + weapon.getMinValue() + "-" + weapon.getMaxValue());
                            sb.append("^" + textTable[0][45] + ":" + weapon.getPrice());

                            TextRenderer.drawMultilineText(graphics, sb.toString(), 20, 156, 0xffa500, 0);

                            sb = new StringBuffer();
                            if (armor.getForgeLevel() == 1)
                            {
                                sb.append(textTable[0][69] + armor.getName());
                            }
                            else if (armor.getForgeLevel() == 2)
                            {
                                sb.append(textTable[0][70] + armor.getName());
                            }
                            else if (armor.getForgeLevel() == 3)
                            {
                                sb.append(textTable[0][71] + armor.getName());
                            }
                            else
                            {
                                sb.append(armor.getName());
                            }

                            sb.append("^" + textTable[0][77] + ":" + armor.getDefense());
                            sb.append("^" + textTable[0][45] + ":" + armor.getPrice());

                            TextRenderer.drawMultilineText(graphics, sb.toString(), 170, 156, 0xffa500, 0);

                            TextRenderer.drawSmallNumber(graphics, String.valueOf(player.getMaxHp()), 178, 49, 4);
                            TextRenderer.drawSmallNumber(graphics, String.valueOf(player.getMaxMp()), 178, 72, 4);
                            TextRenderer.drawSmallNumber(graphics, String.valueOf(player.getMinAttack() + "-" + player.getMaxAttack()), 178, 95, 4);
                            TextRenderer.drawSmallNumber(graphics, String.valueOf(player.getDefense()), 178, 118, 4);
                            TextRenderer.drawSmallNumber(graphics, String.valueOf(player.getAgility()), 178, 141, 4);

                            drawMessage(textTable[0][18], "", true, false);
                            if (isKeyDown(262144))
                            {
                                popState();
                            }
                            break;
                        }

                        case 26:
                        {
                            graphics.setClip(0, 0, 320, 240);

                            hudSprite.drawFrame(graphics, 13, 0, 0, 0, 0, 0, 0);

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
                            hudSprite.drawAnimation(graphics, 9, true, 220, 72 + statCursor * 20, 0);

                            // The tips for the four stats are textTable[0][105] to textTable[0][108].
                            TextRenderer.drawText(graphics, textTable[0][105 + statCursor], 25, 170, 0);

                            drawMessage(textTable[0][18], "", true, false);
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
                                    player.refreshStats();
                                }
                                else if (statCursor == 1)
                                {
                                    player.addVitality(1);
                                    player.addMaxHp(1);
                                }
                                else if (statCursor == 2)
                                {
                                    player.addDexterity(1);
                                    player.refreshStats();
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
                            paintBagScreen();
                            break;

                        case 28:
                        {
                            graphics.setClip(0, 0, 320, 240);

                            hudSprite.drawFrame(graphics, 15, 0, 0, 0, 0, 0, 0);

                            TextRenderer.drawOutlineText(graphics, textTable[0][30], 160, 13, 0xff0000, 1);

                            drawMenu(currentMenu, 160);

                            drawMessage(textTable[0][18], textTable[0][135], true, false);

                            handleMenuInput(currentMenu);

                            // menuCursor wraps over the entries of menuItems[14], not over the current
                            // currentMenu.
                            if (isKeyDown(16388))
                            {
                                if (--menuCursor < 0)
                                {
                                    menuCursor = menuItems[14].length - 1;
                                }
                            }
                            else if (isKeyDown(33024))
                            {
                                if (++menuCursor >= menuItems[14].length)
                                {
                                    menuCursor = 0;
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
                while (!frameDone)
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

                frameElapsed = System.currentTimeMillis() - frameStart;
                // Padding applies only when the measured time is between 1 and 65 ms. It yields
                // rather than sleeps until 66 ms have passed since frameStart.
                while (frameElapsed > 0L && frameElapsed < 66L)
                {
                    Thread.yield();
                    frameElapsed = System.currentTimeMillis() - frameStart;
                }

                // play time only counts while in game
                long now = System.currentTimeMillis();
                // Only in-game frames count toward play time. A gap of 1000 ms or more adds
                // nothing.
                if (state == 10 && !inputLocked && now > frameStart && now - frameStart < 1000L)
                {
                    // counters[2] holds play time in milliseconds; a 70 ms frame adds 70.
                    counters[2] += now - frameStart;
                }
            }
        }

        // Reached only after state becomes 13.
        InfunGOH.exitApp();
    }


    private static void resetClip(int left, int top, int width, int height) {
        graphics.setClip(0, 0, 320, 240);
    }

    private static void resetCamera() {
        targetX = cameraY = cameraX = targetY = scrollDeltaY = 0;
        speedLimitX = scrollDeltaX = 0;
        cameraLocked = false;
        // Passing snapFlag snaps the camera straight to its target instead of easing toward it.
        updateCamera(snapFlag);
    }

    public static void updateCamera(int flags) {
        if ((flags & snapFlag) != 0) {
            player.updateBoxes();
            focusTarget = null;
            overrideTargetY = overrideTargetX = 0;
        }
        followedActor = player;
        int speedLimitY = 28;
        if (!cameraLocked) {
            int followBox = 0;
            int lockedX = 0;
            int lockedY = 0;
            if (focusTarget != null && focusTarget.attackBox != null) {
                switch (focusTarget.focusMode) {
                    case 0:
                        targetX = followedActor.posX - (focusTarget.attackBox[2] - focusTarget.posX);
                        targetY = followedActor.posY - (focusTarget.attackBox[3] - focusTarget.posY);
                        followBox = 1;
                        lockedY = 1;
                        lockedX = 1;
                        break;
                    case 2: {
                        int dx = focusTarget.attackBox[2] - focusTarget.posX;
                        int dy = focusTarget.attackBox[3] - focusTarget.posY;
                        if (dx == 1) {
                            lockedX = 1;
                        } else if (dx > 1) {
                            targetX = followedActor.posX - dx;
                            lockedX = 1;
                        }
                        if (dy == 1) {
                            lockedY = 1;
                        } else if (dy > 1) {
                            targetY = followedActor.posY - dy;
                            lockedY = 1;
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
            // overrideTargetX and overrideTargetY are one-shot overrides. They are used once and then cleared.
            if (overrideTargetX != 0) {
                targetX = overrideTargetX;
                overrideTargetX = 0;
            } else if (lockedX == 0) {
                if (followedActor == player
                        && ((followedActor.action == 30) || (followedActor.action == 31)
                        || (followedActor.action == 32) || (followedActor.action >= 56 && followedActor.action <= 63) || (followedActor.action >= 71 && followedActor.action <= 78) || (followedActor.action >= 139 && followedActor.action <= 142)
                        || (followedActor.action == 144) || (followedActor.action == 135) || (followedActor.action == 136) || (followedActor.action == 65) || (followedActor.action == 37) || (followedActor.action == 38)
                        || (followedActor.action == 130) || (followedActor.action == 177))) {
                    targetX = followedActor.posX - 160;
                } else {
                    // When facing left the actor sits 240 px from the left edge, and when facing
                    // right 80 px from it, so more of the view lies ahead of the actor.
                    targetX = followedActor.facingLeft ? (followedActor.posX - 240) : (followedActor.posX - 80);
                }
            }
            if (overrideTargetY != 0) {
                targetY = overrideTargetY;
                overrideTargetY = 0;
                if (followedActor == player
                        && followedActor.velocityY == 0) {
                    // After a forced vertical target, vertical scrolling is capped at 7 px per
                    // call for the next 10 calls.
                    snapTimer = 10;
                }

            } else if (lockedY == 0) {
                // The air state is only updated off the ground, and not while a script holds
                // input.
                if (!(followedActor.onGround || (hasActiveScript() && inputLocked))) {
                    followedActor.updateAirState();
                }
                if (followedActor.action == 52) {
                    targetY = followedActor.posY - 120;
                } else if ((followedActor.action == 114)
                        || (followedActor.action == 115)
                        || (followedActor.action == 12)
                        || (followedActor.action >= 7 && followedActor.action <= 11)) {
                    targetY = followedActor.posY - 160;
                } else if ((followedActor.action >= 71 && followedActor.action <= 78)
                        || (followedActor.action >= 139 && followedActor.action <= 142)
                        || (followedActor.action == 144) || (followedActor.action == 135) || (followedActor.action == 136)) {
                    targetY = followedActor.posY - 120;
                } else if (followedActor == player && ((followedActor.action == 166)
                        || (followedActor.action == 167))) {
                    // keep the actor's vertical extent inside a 96 pixel margin
                    if (followedActor.extentBox[1] < targetY + 96) {
                        targetY = followedActor.extentBox[1] - 96;
                    } else if (followedActor.extentBox[3] > targetY + 240 - 96) {
                        targetY = followedActor.extentBox[3] + 96 - 240;
                    }
                } else if (followedActor.onGround || (flags & snapFlag) != 0) {
                    // When grounded, the actor sits 150 px below the top of the view.
                    targetY = followedActor.posY - 150;
                }
            }
            if (focusTarget != null && focusTarget.bodyBox != null &&
                    focusTarget.focusMode == 1) {
                int left = focusTarget.bodyBox[0];
                int up = focusTarget.bodyBox[1];
                int right = focusTarget.bodyBox[2];
                int down = focusTarget.bodyBox[3];
                if (targetX < left) {
                    targetX = left;
                } else if (targetX + 320 > right) {
                    targetX = right - 320;
                }
                if (targetY < up) {
                    targetY = up;
                } else if (targetY + 240 > down) {
                    targetY = down - 240;
                }
            }
            // On a call where the followed actor's id differs from the last one, the horizontal
            // cap grows by one up to 28. Otherwise it is reset to 14.
            if (lastTargetId != followedActor.id) {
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
            lastTargetId = followedActor.id;
            // With snapFlag set, the camera jumps straight to the target and clears all four
            // scroll bounds.
            if ((flags & snapFlag) != 0) {
                cameraX = targetX;
                cameraY = targetY;
                scrollDeltaY = scrollDeltaX = 0;
                minY = maxY = 0;
                maxX = minX = 0;
            } else {
                // Horizontal follow stops while the actor has no horizontal speed, unless keepFlag
                // is set or a focus box is being followed.
                if (followedActor.velocityX == 0
                        && (flags & keepFlag) == 0
                        && followBox == 0) {
                    scrollDeltaX = 0;
                } else {
                    scrollDeltaX = clampSpeed(targetX - cameraX, speedLimitX);
                }
                if (snapTimer > 0) {
                    speedLimitY = 7;
                    snapTimer--;
                }
                scrollDeltaY = clampSpeed(targetY - cameraY, speedLimitY);
                cameraX += scrollDeltaX;
                cameraY += scrollDeltaY;
            }
        }
        if (Actor.centerCamera) {
            cameraX = followedActor.posX - 160;
            cameraY = followedActor.posY - 120;
        }
        // Clamps the view to the map, whose pixel width and height must be at least 320 and 240.
        if (cameraX < 0) {
            scrollDeltaX = cameraX = 0;
        } else if (cameraX > mapPixelWidth - 320) {
            scrollDeltaX = 0;
            cameraX = mapPixelWidth - 320;
        }
        if (cameraY < 0) {
            scrollDeltaY = cameraY = 0;
        } else if (cameraY > mapPixelHeight - 240) {
            cameraY = mapPixelHeight - 240;
            scrollDeltaY = 0;
        }
        // Scroll bounds apply only when no script is running. A bound of 0 means there is none.
        if (!hasActiveScript()) {
            if (minX > 0 && cameraX < minX) {
                scrollDeltaX = 0;
                cameraX = minX;
            } else if (maxX > 0 && cameraX >
                    maxX - 320) {
                cameraX = maxX - 320;
                scrollDeltaX = 0;
            }
            if (minY > 0 && cameraY < minY) {
                cameraY = minY;
                scrollDeltaY = 0;
            } else if (maxY > 0 && cameraY >
                    maxY - 240) {
                cameraY = maxY - 240;
                scrollDeltaY = 0;
            }
        }
        // In state 20 the position is kept, but the per-frame scroll deltas read as zero.
        if (state == 20) {
            scrollDeltaY = scrollDeltaX = 0;
        }
        // The shake is applied after the map and bound clamps, so it can push the view briefly
        // past the map edge.
        if (shakeAmount > 0) {
            if (shakeAlternate) {
                if (frameCounter % 2 >= 1) {
                    cameraY += shakeAmount;
                } else {
                    cameraY -= shakeAmount;
                }
            } else {
                // The amplitude's parity picks the direction, and the amplitude drops by one on
                // each call. A shake of 4 moves the view +4, -3, +2, -1 and then stops. Alternate
                // mode flips on frameCounter parity and never decays, so it runs until setShake
                // changes it.
                int shake = shakeAmount & 1 << 0;
                if (shake != 0) {
                    shake = -shakeAmount;
                } else {
                    shake = shakeAmount;
                }
                cameraY += shake;
                shakeAmount--;
            }
        }
        // The visible rectangle as left, top, right, bottom in world pixels on a 320x240 screen.
        viewRect[0] = cameraX;
        viewRect[1] = cameraY;
        viewRect[2] = cameraX + 320;
        viewRect[3] = cameraY + 240;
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
        focusTarget = target;
        if (target.focusMode == 1) {
            // Body box pixels are turned into tile units by dividing by 24, so a box edge at x=48
            // is column 2. The loops below write value 20 in a two-tile-thick band on each side of
            // the box.
            int left = focusTarget.bodyBox[0] / 24;
            int up = focusTarget.bodyBox[1] / 24;
            int right = focusTarget.bodyBox[2] / 24;
            int down = focusTarget.bodyBox[3] / 24;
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
        // focusTarget must not be null when this is called.
        if (focusTarget.focusMode == 1) {
            restoreTiles();
        }
        focusTarget = null;
    }

    private static void markTile(int x, int y, int value) {
        int idx;
        if ((idx = x + y * mapWidth) >= tileData.length) {
            return;
        }
        // Each mark pushes two ints, the old tile value and then its index. restoreTiles pops them
        // in reverse order, index first, so the two push orders must stay matched. The 500-int
        // stack holds 250 marks.
        undoStack[++undoTop] = tileData[idx];
        undoStack[++undoTop] = idx;
        tileData[idx] = 20;
    }

    private static void restoreTiles() {
        // Pops pairs until undoTop is back at -1, which undoes every mark since the last
        // restore and puts each old tile value back.
        while (undoTop > 0) {
            int idx = undoStack[undoTop--];
            tileData[idx] = (byte) undoStack[undoTop--];
        }
    }

    static void setShake(int amount, boolean alternate) {
        shakeAlternate = alternate;
        // A negative amount gives the same shake as its magnitude.
        shakeAmount = Math.abs(amount);
    }

    public static void showMessage(String rightText, String leftText) {
        drawMessage(rightText, leftText, true, false);
    }

    private static void drawMessage(String rightText, String leftText, boolean frame, boolean forceShow) {
        // While confirmOpen is set, labels are skipped unless forceShow forces them. The delete dialog
        // always forces them.
        if (confirmOpen && !forceShow) {
            return;
        }
        if (leftText != null && leftText.length() > 0) {
            if (frame) {
                hudSprite.drawFrame(graphics, 6, 0, 0,
                        240, 0, 0, 0);
            }
            TextRenderer.drawText(graphics, leftText,
                    4,
                    238,
                    36);
        }

        if (rightText != null && rightText.length() > 0) {
            if (frame) {
                hudSprite.drawFrame(graphics, 7, 0, 320,
                        240, 0, 0, 0);
            }
            TextRenderer.drawText(graphics, rightText,
                    320,
                    238,
                    40);
        }
    }

    private static void drawDeleteDialog() {
        String prompt;
        if (newGamePending) {
            prompt = "\u4f1a\u5220\u9664\u539f\u5148\u5b58\u6863\uff0c\u786e\u5b9a\u4e48\uff1f";
        } else {
            prompt = textTable[0][14];
        }
        if (menuItems[currentMenu][menuCursor] == 13) {
            prompt = textTable[0][27];
        } else if (menuItems[currentMenu][menuCursor] == 131) {
            prompt = textTable[0][116];
        }
        int lineCount;
        if ((lineCount = TextRenderer.countLines(prompt)) > 2) {
            // The panel grows by 18 px for each line beyond two and stays centred near y=120. With
            // 4 lines, height is 36, top is 71 and the panel is 96 tall.
            int height = (lineCount - 2) * 18;
            int top = 90 - height / 2 - 1;
            TextRenderer.drawPanel(graphics, 40, top,
                    240,
                    height + 60);
        } else {
            TextRenderer.drawPanel(graphics, 40, 90,
                    240,
                    60);
        }
        TextRenderer.drawTextBox(graphics, prompt, 160,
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
            titleSprite = loadSprite(6);
            titleLogoSprite = loadSprite(7);
            titleSprite.loadImages(0, 0, -1, -1);
            titleSprite.finishLoading();
            titleLogoSprite.loadImages(0, 0, -1, -1);
            titleLogoSprite.finishLoading();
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
                if (actorPool[i] != null && actorPool[i].type == 75) {
                    actorPool[i].update();
                }
        }
        Actor.flushUpdates();
    }

    public static void triggerNearby(int flags) {
        for (int i = 0; i < actorCount; i++) {
            final Actor actor = actorPool[i];
            if (actor != null &&
                    actor.isActive() &&
                    (actor.type == 84 || actor.type == 90 ||
                            actor.type == 91 || actor.type == 87 || actor.type ==
                            93 || actor.type == 94 || actor.type == 95 ||
                            actor.type == 46 || actor.type == 47 || actor.type == 48 || actor.
                            type == 61 || actor.type == 72)) {
                actor.setAction(55);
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
                if (projectiles != null) {
                    for (int i = 0; i < projectiles.length; i++) {
                        if (projectiles[i] != null) {
                            if (projectiles[i].action == 0) {
                                projectiles[i].posX += projectiles[i].velocityX;

                                // height along the thrown path, rounded half away from zero
                                int twiceRise = 2 * (projectiles[i].posX - projectileStartX[i]) *
                                        TextRenderer.sin(projectileAngles[i]) / TextRenderer.cos(projectileAngles[i]);
                                int rise;
                                if (twiceRise >= 0) {
                                    rise = twiceRise + 1 >> 1;
                                } else {
                                    rise = -(1 - twiceRise >> 1);
                                }
                                projectiles[i].posY = projectileStartY[i] - rise;

                                projectiles[i].updateBoxes();
                                if (Actor.intersects(player.bodyBox, projectiles[i].bodyBox)) {
                                    if (TextRenderer.randomInt(2) == 0) {
                                        projectiles[i].setAction(1);
                                    } else {
                                        projectiles[i].setAction(2);
                                    }
                                    projectiles[i].velocityX = 0;
                                    projectiles[i].velocityY = 0;
                                    // Only the first live projectile is handled when it is in
                                    // flight (action 0). The loop ends after it either way.
                                    break;
                                }

                                if (!projectiles[i].isActive()) {
                                    removeActor(projectiles[i]);
                                    projectiles[i] = null;
                                    // The break right after this is required: actors is now null,
                                    // so running the loop condition again would dereference it and
                                    // throw.
                                    projectiles = null;
                                    Actor.projectileOwner.setAction(0);
                                }
                                break;
                            }
                            if (projectiles[i].action == 1) {
                                if (projectiles[i].isFinished()) {
                                    removeActor(projectiles[i]);
                                    projectiles[i] = null;
                                    // As above, the loop must break here because actors has just
                                    // been set to null.
                                    projectiles = null;
                                    Actor.projectileOwner.setAction(0);
                                    break;
                                }
                            } else if (projectiles[i].action == 2) {
                                if (projectiles[i].isFinished()) {
                                    removeActor(projectiles[i]);
                                    projectiles[i] = null;
                                    projectiles = null;
                                    Actor.projectileOwner.setAction(0);
                                    break;
                                }
                            } else if (projectiles[i].action == 3 &&
                                    projectiles[i].isFinished()) {
                                removeActor(projectiles[i]);
                                projectiles[i] = null;
                                projectiles = null;
                                Actor.projectileOwner.setAction(0);
                                break;
                            }
                            projectiles[i].updateBoxes();
                            if (projectiles[i].attackBox[0] != projectiles[i].attackBox[2] &&
                                    Actor.intersects(player.bodyBox,
                                            projectiles[i].attackBox) && player.action != 196) {
                                // The first argument of receiveHit is 20 for special actions, 34
                                // for action 101 against a piercing shot, and 4 otherwise.
                                if (Actor.isSpecialAction(player.action)) {
                                    player.receiveHit(20, 0, 0, Actor.projectileOwner);
                                } else if (player.action == 101
                                        && projectiles[i].isPiercing()) {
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
            if (skipRequested) {
                // Scripts and entities are stepped repeatedly within one frame, with no drawing,
                // until the scripts end or the skip is cleared.
                while (hasActiveScript() && skipRequested) {
                    runScripts();
                    updateEntities();
                }
                skipRequested = false;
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
        Graphics screenGraphics = graphics;
        graphics = g;
        // parallax: the background moves across its own width while the camera crosses the map
        backgroundX = -((backgroundWidth - 320) * cameraX) / (mapPixelWidth - 320);
        g.setClip(0, 0, 320, 240);
        if (backgroundSprite != null) {
            backgroundSprite.drawAnimation(g, 0, true, backgroundX, 0, 0);
        }
        int camY = cameraY;
        int loopStartX = cameraX;
        int loopStartY = camY;
        // Integer division rounds toward zero, so a negative camera Y is pulled down one tile to
        // get the floor row. cameraY -10 starts at row -1, not row 0.
        if (loopStartY < 0) {
            loopStartY -= 24;
        }
        int tileStartX = loopStartX / 24;
        int tileStartY = loopStartY / 24;
        int tileEndX = (loopStartX + 320 - 1) / 24;
        // The last row comes from the camera itself, not the shifted start: cameraY -10 ends at
        // row 9, which covers the screen's bottom line.
        int tileEndY = (camY + 240 - 1) / 24;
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
                for (int layer = 0; layer < 2; layer++) {
                    // 255 marks an empty cell. The range check skips rows above the map, whose
                    // index is negative.
                    if (idx >= 0 && idx < layerTiles[layer].length && (layerTiles[layer][idx] & 0xFF) != 255) {
                        int flip = 0;
                        int tile = layerTiles[layer][idx] & 0xFF;
                        // two flip bits per tile, four tiles per byte
                        int flipByte = layerFlips[layer][idx >> 2] & 0xFF;
                        // The first tile of each byte sits in the top two bits. For idx 5 this
                        // reads byte 1 with shift 2, so bits 4 and 5.
                        int shift = 3 - (idx & 3);
                        int flipBits = (flipByte >> (shift << 1) & 3);
                        if (flipBits != 0) {
                            // These are MIDP Sprite transforms: bit 0 gives TRANS_MIRROR (2), bit
                            // 1 gives TRANS_MIRROR_ROT180 (1), and both together give TRANS_ROT180
                            // (3).
                            if ((flipBits & 1) != 0) flip = 2;
                            if ((flipBits & 2) != 0) flip |= 1;
                        }
                        Sprite src = tileSprites[layer];
                        // Anchor 20 is TOP|LEFT. Layer 1 is drawn after layer 0, so it covers it.
                        g.drawRegion(src.images[src.imageSet][tile], 0, 0, 24, 24, flip, tx, ty, 20);
                    }
                }
                ty += 24;
            }
            tx += 24;
        }
        graphics = screenGraphics;
        // Everything after this draws straight onto the screen over the finished map.
        screenGraphics.drawImage(bufferImage, 0, 0, 0);
        sortedActorCount = 0;
        for (int idx = 0; idx < actorCount; idx++) {
            Actor actor;
            if (actorPool[idx] != null) {
                actor = actorPool[idx];
                if (actor.isActive() || (actor.flags & 0x10) != 0 || (actor.flags & 0x100) != 0) {
                    insertActorSorted(actor);
                }
            }
        }

        if (hasActiveScript()) {
            for (int idx = 0; idx < scriptActorCount; idx++) {
                if (scriptActors[idx] != null) {
                    Actor actor = scriptActors[idx];
                    if (actor.isActive() && (actor.flags & 0x80) == 0) {
                        insertActorSorted(actor);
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
            Actor actor = sortedActors[idx];
            // Actors level with the player go in this pass, so the player covers them. Types 100
            // and 75 are drawn in the HUD pass instead. Type 72 always goes in the front pass.
            if (actor.type == 100 || actor.type == 75 || actor.posY > player.posY || actor.equals(player) || actor.type == 72) {
                continue;
            }
            actor.draw();
            if (actor.childActor != null && actor.childActor.isActive() && (actor.childActor.flags & 0x80) == 0) {
                actor.childActor.draw();
            }
        }
        player.draw();
        if (player.childActor != null && player.childActor.isActive() && (player.childActor.flags & 0x80) == 0) {
            player.childActor.draw();
        }
        // Player actions 90 to 95 show the ghost on top of the player with animation action-90.
        // For example, action 92 gives animation 2.
        if (player.action == 90 || player.action == 91 || player.action == 92 || player.action == 93 || player.action == 94 || player.action == 95) {
            ghostActor.direction = player.direction;
            ghostActor.posX = player.posX;
            ghostActor.posY = player.posY;
            ghostActor.flags = player.flags;
            ghostActor.resetAnimation();
            ghostActor.setAction(player.action - 90);
            ghostActor.draw();
        }
        // actors in front of the player
        for (int idx = 0; idx < sortedActorCount; idx++) {
            if (fadeActive && sortedActors[idx].fadeLayer <= -1) {
                continue;
            }
            Actor actor = sortedActors[idx];
            if (actor.type == 100 || actor.type == 75 || (actor.type != 72 && actor.posY <= player.posY) || (actor.type != 72 && actor.equals(player))) {
                continue;
            }
            actor.draw();
            if (actor.childActor != null && actor.childActor.isActive() && (actor.childActor.flags & 0x80) == 0) {
                actor.childActor.draw();
            }
        }
        if (fadeActive) {
            int overlayColor = 0;
            // The alpha goes in the top byte. A positive count runs down, so the overlay thins
            // from opaque. A negative count runs up toward zero, so it thickens. With fadeFrames
            // 20, a count of 5 gives alpha 63 and -5 gives 191. fadeFrames must be nonzero.
            if (fadeRemaining >= 0) overlayColor = fadeRemaining * 255 / TextRenderer.fadeFrames << 24;
            else overlayColor = (TextRenderer.fadeFrames + fadeRemaining) * 255 / TextRenderer.fadeFrames << 24;
            overlayColor |= fadeColor;
            // Fade mode -1 ignores the countdown and covers the scene fully.
            if (fadeMode == -1) overlayColor = 0xFF000000 | fadeColor;
            TextRenderer.fillRectColor(graphics, 0, 0, 320, 240, overlayColor);
            if (fadeRemaining > 0) {
                fadeRemaining--;
            } else if (fadeRemaining < 0) {
                fadeRemaining++;
            }
            // While fadeActive stays set, stopFade runs on every frame that ends with the count
            // at zero.
            if (fadeRemaining == 0) stopFade();
            // these actors stay visible above the fade
            for (int idx = 0; idx < sortedActorCount; idx++) {
                if (sortedActors[idx].fadeLayer <= -1 || sortedActors[idx].type == 84 || sortedActors[idx].type == 90 || sortedActors[idx].type == 91 || sortedActors[idx].type == 87 || sortedActors[idx].type == 93 || sortedActors[idx].type == 94 || sortedActors[idx].type == 95 || sortedActors[idx].type == 46 || sortedActors[idx].type == 47 || sortedActors[idx].type == 48 || sortedActors[idx].type == 61 || sortedActors[idx].type == 72) {
                    Actor actor = sortedActors[idx];
                    actor.draw();
                    if (actor.childActor != null && actor.childActor.isActive() && (actor.childActor.flags & 0x80) == 0) {
                        actor.childActor.draw();
                    }
                }
            }
            player.draw();
            if (player.childActor != null && player.childActor.isActive() && (player.childActor.flags & 0x80) == 0) {
                player.childActor.draw();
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
            height = TextRenderer.countWrappedLines(text, 280) * 18 + 10;
            TextRenderer.fillRectColor(graphics, 0, 240 - height, 320, height, Integer.MIN_VALUE);
            // Anchor 3 is HCENTER|VCENTER, which centres the text in the box.
            TextRenderer.drawTextBox(graphics, text, 160, 240 - height / 2, 280, 3);
            graphics.setColor(0x3274c2);
            graphics.fillRect(0, 240 - height - 2, 320, 1);
            graphics.setColor(0x4dd3ea);
            graphics.fillRect(0, 240 - height - 1, 320, 1);
        }
        Actor.drawEffects();
        if (projectiles != null) {
            for (int i = 0; i < projectiles.length; i++) {
                if (projectiles[i] != null) {
                    projectiles[i].drawOverlay(cameraX, cameraY);
                }
            }
        }
        Sprite particleSprite = particleSprite0;
        // levelId starts at -1 and must be set to a valid slot before the first frame, or this
        // index and the level caption index fail. Any other style keeps particleSprite0.
        if (levelStyles[levelId] == 0) {
            particleSprite = particleSprite0;
        } else if (levelStyles[levelId] == 1) {
            particleSprite = particleSprite1;
        } else if (levelStyles[levelId] == 2) {
            particleSprite = particleSprite2;
        }
        animateSprites(particleSprite);
        if (!hasActiveScript() || !inputLocked) {
            if (state != 20 || dialogMode != 2) {
                if (player != null && player.width > 0 && player.height > 0) {
                    graphics.setClip(0, 0, 320, 240);
                    hudSprite.drawFrame(graphics, 0, 0, 0, 1, 0, 0, 0);
                    // The HUD frame holds a full bar, and the black rect hides the missing part of
                    // its 103 px. HP 60 of 100 covers x 137 with width 41. While hpCatchUp is
                    // positive, the shown value starts hpCatchUp lower and catches up by one each
                    // frame. getMaxHp must be positive.
                    if (hpCatchUp <= 0) {
                        graphics.setColor(0);
                        graphics.fillRect(76 + (103 * player.getHp()) / player.getMaxHp(), 28, (103 * (player.getMaxHp() - player.getHp())) / player.getMaxHp(), 4);
                    } else {
                        graphics.setColor(0);
                        graphics.fillRect(76 + (103 * (player.getHp() - hpCatchUp)) / player.getMaxHp(), 28, (103 * (player.getMaxHp() - (player.getHp() - hpCatchUp))) / player.getMaxHp(), 4);
                        hpCatchUp--;
                    }
                    // The MP bar works the same way, 102 px wide from x 68, with mpCatchUp as the
                    // catch-up count. getMaxMp must be positive.
                    if (mpCatchUp <= 0) {
                        graphics.setColor(0);
                        graphics.fillRect(68 + (102 * player.getMp()) / player.getMaxMp(), 44, (102 * (player.getMaxMp() - player.getMp())) / player.getMaxMp(), 4);
                    } else {
                        graphics.setColor(0);
                        graphics.fillRect(68 + (102 * (player.getMp() - mpCatchUp)) / player.getMaxMp(), 44, (102 * (player.getMaxMp() - (player.getMp() - mpCatchUp))) / player.getMaxMp(), 4);
                        mpCatchUp--;
                    }
                    hudSprite.drawFrame(graphics, 19, 0, 40, 193, 0, 0, 0);
                    int mpPotionId = 25;
                    int hpPotionId = 24;
                    hasHpPotion = false;
                    hasMpPotion = false;
                    // hasHpPotion means some item has id 24 and hasMpPotion means id 25. Frames 20 and
                    // 21 are drawn for whichever is absent.
                    for (int i = 0; i < bagItems.length; i++) {
                        if (bagItems[i] != null && bagItems[i].getId() >= 0) {
                            if (!hasHpPotion && bagItems[i].getId() == hpPotionId) {
                                hasHpPotion = true;
                            }
                            if (!hasMpPotion && bagItems[i].getId() == mpPotionId) {
                                hasMpPotion = true;
                            }
                        }
                    }
                    if (!hasHpPotion) {
                        hudSprite.drawFrame(graphics, 20, 0, 40, 193, 0, 0, 0);
                    }
                    if (!hasMpPotion) {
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
                    TextRenderer.drawText(graphics, String.valueOf(textTable[0][10]) + " " + (currentLevel + 1) + textTable[2][levelId + 0], 320, 0, 24);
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
            drawMessage(textTable[0][20], "", false, false);
        }
        // flashFrames counts down the frames of the flash.
        if (flashFrames > 0) {
            TextRenderer.drawFlash(graphics);
            flashFrames--;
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
            loadingBar.drawAnimation(graphics, 0, true, (current * 320) / maxValue, 185, 0);
        }
    }

    private static void drawLevelIntro() {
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
            int walkX = 350 - (190 * (frameCounter - 65)) / 20;
            if (animSequence == -1 || animFrame >= sprites[0].getFrameCount(animSequence)) {
                animSequence = 2;
                animFrame = 0;
                animTick = 0;
            }
            sprites[0].drawFrame(graphics, animSequence, animFrame, walkX, 190, 1, 0, 0);
            animTick++;
            if (animTick >= sprites[0].frameDuration(animSequence, animFrame)) {
                animFrame++;
                animTick = 0;
            }
            // Clearing the sequence here makes frame 85 start a fresh idle sequence at 162 plus
            // TextRenderer.randomRange(0, 3).
            if (frameCounter == 84) {
                animSequence = -1;
                animFrame = 0;
                animTick = 0;
            }
        } else {
            if (animSequence == -1 || animFrame >= sprites[0].getFrameCount(animSequence)) {
                animSequence = 162 + TextRenderer.randomRange(0, 3);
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
        TextRenderer.drawStyledText(graphics, new StringBuffer().append(textTable[0][10]).append(" ").append(currentLevel + 1).toString(), 160, 20, 0xff0000, 17);
        TextRenderer.drawText(graphics, textTable[2][0 + levelId], 160, 40, 17);
        String content = textTable[2][12 + levelId];
        // The split lines are cached. A later call with another levelId reuses them unless
        // levelTextLines is cleared.
        if (levelTextLines == null) {
            levelTextLines = TextRenderer.splitLines(content, 270);
        }
        int lineCount = levelTextLines.length;
        int blockHeight = lineCount * 18;
        // Clip to the 108 px text window from y 75, so lines draw only inside it. The block
        // starts scrollOffset px above the window's bottom: setState(11) sets 106, so it opens at
        // the top, scrolls up, and after a wrap comes in again from the bottom.
        graphics.setClip(0, 75, 320, 108);
        for (int i = 0; i < lineCount; i++) {
            TextRenderer.drawStyledText(graphics, levelTextLines[i], 160, 75 + 108 - scrollOffset + i * 18, 0xffa500, 17);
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
        savedStates[stackDepth] = state;
        savedMenus[stackDepth] = currentMenu;
        savedCursors[stackDepth] = menuCursor;
        // A pushed screen starts with its cursor at 0.
        menuCursor = 0;
    }

    private static void popState() {
        state = savedStates[stackDepth];
        currentMenu = savedMenus[stackDepth];
        menuCursor = savedCursors[stackDepth];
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



    /**
     * screen selects the menu row of menuItems. confirmOpen means a confirmation is open, and in that
     * state one mask cancels, another confirms and other keys are ignored.
     */
    private void handleMenuInput(int screen) {
        int i;
        if (confirmOpen) {
            if (isKeyDown(262144)) {
                confirmOpen = false;
                frameCounter = 0;
                newGamePending = false;
                return;
            } else if (isKeyDown(131072)) {
                confirmOpen = false;
                // Set by item 1. Byte 0 is set to 1 before loadSaveSlot(0), so slot 0 starts as a
                // new game.
                if (newGamePending) {
                    newGamePending = false;
                    if (!mainMenuReady) {
                        return;
                    }
                    menuCursor = 0;
                    currentMenu = 0;
                    restoreSave = false;
                    writeByte(saveRecord, 0, 1);
                    loadSaveSlot(0);
                    return;
                }
                if (menuItems[screen][menuCursor] == 8) {
                    state = 13;
                    return;
                } else if (menuItems[screen][menuCursor] == 13) {
                    keyDropFrames = 2;
                    stopMusic();
                    clearActors();
                    rebuildActors(false);
                    clearLayers();
                    // Runs between teardown and reload so old level data can be freed first.
                    System.gc();
                    try {
                        loadLevel(levelId);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    resetCounters();
                    writeShort(headerBytes, 0, (short) 0);
                    resetInput();
                    Actor.flashing = false;
                    Actor.flashTimer = 0;
                    Actor.shakeX = 0;
                    Actor.shakeY = 0;
                    Actor.shakeTimer = 0;
                    minX = 0;
                    maxX = 0;
                    minY = 0;
                    maxY = 0;
                    resetScripts();
                    resetCamera();
                    stopFade();
                    flashFrames = 0;
                    shakeAmount = 0;
                    Actor.focus = null;
                    focusTarget = null;
                    overrideTargetY = 0;
                    overrideTargetX = 0;
                    modeValue = 0;
                    pendingTarget = -1;
                    Actor.resetStatics();
                    letterboxTarget = 0;
                    lastActor = null;
                    levelTextLines = null;
                    if (projectiles != null) {
                        for (i = 0; i < projectiles.length; i++) {
                            projectiles[i] = null;
                        }
                        projectiles = null;
                    }
                    setState(10);
                    chooseTrack();
                    return;
                } else if (menuItems[screen][menuCursor] == 0) {
                    reset();
                    setState(5);
                    return;
                } else if (menuItems[screen][menuCursor] == 131) {
                    initSaveData();
                    return;
                }
            } else {
                return;
            }
        } else if (isKeyDown(262144)) {
            // These screens return through popState. Screens 1 and 7 go to state 10 instead.
            if (screen == 2 || screen == 6 || screen == 4 || screen == 5 || screen == 8 || screen == 14) {
                popState();
                if (screen == 4) {
                    currentMenu = 0;
                    return;
                }
                return;
            } else if (screen == 1 || screen == 7) {
                setState(10);
                return;
            } else {
                return;
            }
        } else if (isKeyDown(196640)) {
            if (screen == 2) {
                // menuCursor is read before popState runs.
                int slot = menuCursor;
                popState();
                // Slot 1 needs a successful payment; a refusal goes back to state 5 without
                // loading.
                if (slot == 1) {
                    if (!ConfirmDialog.confirm(InfunGOH.instance, this, "正版激活，只需4元！",
                            "212", "01", "14", "01", 40)) {
                        reset();
                        setState(5);
                        return;
                    }
                }
                loadSaveSlot(slot);
                restoreSave = true;
                return;
            }
            switch (menuItems[screen][menuCursor]) {
                case 0:
                    confirmOpen = true;
                    return;
                case 1:
                    confirmOpen = true;
                    newGamePending = true;
                    return;
                case 2:
                    // Items 2, 3, 4, 6, 7 and 136 do nothing until mainMenuReady is set.
                    if (!mainMenuReady) {
                        return;
                    }
                    pushState();
                    menuCursor = 0;
                    currentMenu = 2;
                    clearedLevels = saveRecord[1];
                    return;
                case 3:
                    if (!mainMenuReady) {
                        return;
                    }
                    pushState();
                    restoreSave = true;
                    clearedLevels = saveRecord[1];
                    // Capped so the level list shows at most 9.
                    if (clearedLevels > 9) {
                        clearedLevels = 9;
                    }
                    menuCursor = 0;
                    currentMenu = 2;
                    return;
                case 4:
                    if (!mainMenuReady) {
                        return;
                    }
                    pushState();
                    menuCursor = 0;
                    if (state == 17) {
                        currentMenu = 5;
                        return;
                    } else {
                        currentMenu = 4;
                        return;
                    }
                case 6:
                    if (!mainMenuReady) {
                        return;
                    }
                    pushState();
                    menuCursor = 0;
                    currentMenu = 6;
                    setState(7);
                    return;
                case 7:
                    if (!mainMenuReady) {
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
                    confirmOpen = true;
                    return;
                case 24:
                    // Both flags flip together, so they always stay equal.
                    musicEnabled = !musicEnabled;
                    soundOn = !soundOn;
                    frameCounter = 0;
                    if (!musicEnabled) {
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
                    gridOffsetY = 0;
                    selectedCell = 0;
                    scrollRow = 0;
                    setState(27);
                    return;
                case 30:
                    pushState();
                    menuCursor = 0;
                    currentMenu = 14;
                    setState(28);
                    return;
                case 33:
                    pushState();
                    menuCursor = 0;
                    gridOffsetY = 0;
                    selectedCell = 0;
                    scrollRow = 0;
                    setState(21);
                    return;
                case 34:
                    pushState();
                    menuCursor = 0;
                    gridOffsetY = 0;
                    selectedCell = 0;
                    scrollRow = 0;
                    setState(22);
                    return;
                case 35:
                    pushState();
                    menuCursor = 0;
                    gridOffsetY = 0;
                    selectedCell = 0;
                    scrollRow = 0;
                    setState(23);
                    return;
                case 101:
                    pushState();
                    setState(26);
                    return;
                case 131:
                    confirmOpen = true;
                    return;
                case 136:
                    if (!mainMenuReady) {
                        return;
                    }
                    InfunGOH.openHomePage();
                    return;
                case 137:
                    if (ConfirmDialog.confirm(InfunGOH.instance, this, "购买升1级，只需2元！",
                            "212", "01", "09", "01", 20)) {
                        // Changes happen only after a successful payment. Items 137 and 140 also
                        // save and report; 138 and 139 only refresh stats here.
                        player.experience = 0;
                        player.gainLevel();
                        save();
                        ConfirmDialog.record("09", 0);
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
                    if (ConfirmDialog.confirm(InfunGOH.instance, this, "想要突破10级的限制吗，只需4元！",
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
                    if (ConfirmDialog.confirm(InfunGOH.instance, this, "购买双倍经验，只需2元！",
                            "212", "01", "12", "01", 20)) {
                        player.doubleExp = true;
                        player.refreshStats();
                        return;
                    }
                    return;
                case 140:
                    if (ConfirmDialog.confirm(InfunGOH.instance, this, "购买10000金币，只需2元！",
                            "212", "01", "13", "01", 20)) {
                        player.addGold(10000);
                        save();
                        ConfirmDialog.record("13", 0);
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
        headerBytes = null;
        headerBytes = new byte[1500];
        bagBytes = null;
        bagBytes = new byte[bagByteCount];
        saveRecord = null;
        writeByte(saveRecord = new byte[2048], 0, 1);
        TextRenderer.writeRecord("GOH", saveRecord);
    }

    // ---- Load/select save slot ----
    private static void loadSaveSlot(int slot) {
        titleSprite = null;
        titleLogoSprite = null;
        currentLevel = slot;
        // The level comes from chapterLevelIds, so the menu slot and levelId can differ.
        levelId = chapterLevelIds[slot];
        // Byte 0 equal to 1 starts a fresh game. Otherwise progress is read from offset 23 of the
        // save, and bagBytes from offset 126 of progress.
        boolean isNew = saveRecord[0] == 1;
        if (isNew) {
            initSaveData();
            writeByte(saveRecord, 0, 1);
            writeByte(saveRecord, 2, currentLevel);
        } else {
            readBytes(saveRecord, 23, headerBytes);
            readBytes(headerBytes, 126, bagBytes);
            clearedLevels = saveRecord[1];
            writeByte(saveRecord, 2, currentLevel);
            TextRenderer.writeRecord("GOH", saveRecord);
        }
        setState(11);
    }

    // ---- Level cleared: unlock the next level, persist and switch to state 18 ----
    public static void completeLevel() {
        // A level unlocks only when the level just played (byte 2) equals the highest one unlocked
        // (byte 1), and fewer than 10 are cleared. Replaying an earlier level unlocks nothing.
        stopMusic();
        if (saveRecord[2] == saveRecord[1] && clearedLevels < 10) {
            clearedLevels++;
            writeByte(saveRecord, 1, clearedLevels);
        }
        save();
        worldRow = 0;
        chapterCursor = clearedLevels;
        // chapterCursor stays in 0..9 even when all 10 levels are cleared.
        if (chapterCursor >= 10) {
            chapterCursor = 9;
        }
        choosingChapter = true;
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
        if (actorCount >= actorLimit) {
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
        writeShort(actorRecords, slot * 14 + 2, (short) actor.posX);
        writeShort(actorRecords, slot * 14 + 4, (short) actor.posY);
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
        short[] values = new short[20];
        int pos = 0;
        Actor.resetRegistry();
        int i = 0;
        // Clears every removal mark in actorSlots before the slots are handed out again.
        while (i < actorLimit) {
            actorSlots[i] = 0;
            i++;
        }
        int recordSlot = 0;
        while (pos < levelData.length) {
            byte valueCount = levelData[pos];
            pos++;
            int j = 0;
            while (j < valueCount) {
                // Little-endian 16-bit value. The cast to short drops the sign-extended bits of
                // the unmasked high byte. A record may hold at most 20 values, the size of values.
                values[j] = (short) ((levelData[pos] & 255) + (levelData[pos + 1] << 8));
                pos += 2;
                j++;
            }
            Actor actor = null;
            try {
                actor = new Actor(values);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (actor.category != 0) {
                actor.slot = recordSlot;
                recordSlot++;
                writeActorRecord(actor, recordSlot - 1);
            }
            if (actor.category == 0) {
                if (ghostActor == null) {
                    ghostActor = new Actor();
                    ghostActor.id = -1;
                    ghostActor.animState = 0;
                    ghostActor.category = 100;
                    ghostActor.sprite = ghostSprite;
                    ghostActor.setAction(0);
                    ghostActor.lifetime = 200;
                    ghostActor.posX = player.posX;
                    ghostActor.posY = player.posY;
                    ghostActor.z = player.z + 1;
                    ghostActor.layer = player.layer;
                    ghostActor.activate();
                }
            } else {
                addActor(actor);
                // addActor overwrites slot with -98, so the record slot is set again here.
                actorPool[actorCount - 1].slot = recordSlot - 1;
            }
        }
        // slotTable holds 40 pairs, and only the first value of each pair is reset to -1.
        if (slotTable == null) {
            slotTable = new int[80];
        }
        int pair = 0;
        while (pair < 40) {
            slotTable[pair << 1] = -1;
            pair++;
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
        focusTarget = null;
        restoreTiles();
    }

    // ---- Asset loading state machine ----
    // Returns true once the step index is past the last loading step.
    private static boolean runLoadStep(int step) {
        // One call does one loading step, so a caller can advance the index between frames. Any
        // exception is printed and the step returns false, like an ordinary unfinished step.
        try {
            if (step == 11) {
                loadStrings(4 + levelId);
                return false;
            } else if (step == 13) {
                loadLevel(levelId);
                return false;
            } else if (step < 18 && step >= 14) {
                int subStep = step - 14;
                int slot = levelId;
                if (subStep == 0) {
                    openResource("/18");
                    tileSprites[0] = loadSprite(tileSpriteIds[slot * 3]);
                    tileSprites[1] = loadSprite(tileSpriteIds[(slot * 3) + 1]);
                } else if (subStep == 1) {
                    closeResource();
                } else if (subStep == 2) {
                    int imageSet = tilePalettes[slot * 3];
                    // A negative palette, or a level whose style is 2, leaves that sprite
                    // without palette or images.
                    if (imageSet >= 0 && levelStyles[levelId] != 2) {
                        tileSprites[0].setPalette(imageSet);
                        tileSprites[0].loadImages(imageSet, 0, -1, -1);
                        tileSprites[0].finishLoading();
                    }
                    imageSet = tilePalettes[(slot * 3) + 1];
                    if (imageSet >= 0 && levelStyles[levelId] != 2) {
                        tileSprites[1].setPalette(imageSet);
                        tileSprites[1].loadImages(imageSet, 0, -1, -1);
                        tileSprites[1].finishLoading();
                    }
                }
                return false;
            } else if (step == 18) {
                openResource(levelNames[levelId]);
                byte[] level = readChunk(0);
                byte[] scriptData = readChunk(10);
                closeResource();
                levelData = level;
                // Without section 10, levelData is still replaced, but the script arrays keep what
                // they held before.
                if (scriptData == null) {
                    return false;
                }
                // Section 10 starts with a script count byte. Each script has a 16-bit
                // little-endian id, an entry count byte and two skipped bytes, then its entries.
                int pos = 1;
                byte scriptCount = scriptData[0];
                scriptTable = new byte[scriptCount][][];
                scriptIds = new short[scriptCount];
                stepOffsets = new int[scriptCount][];
                int script = 0;
                while (script < scriptCount) {
                    scriptIds[script] = (short) ((scriptData[pos] & 255) + ((scriptData[pos + 1] & 255) << 8));
                    pos += 2;
                    byte entryCount = scriptData[pos];
                    pos++;
                    pos += 2;
                    scriptTable[script] = new byte[entryCount][];
                    stepOffsets[script] = new int[entryCount];
                    // Each entry is a variant byte, one skipped byte, two more bytes for variant 2
                    // or 3, then a 16-bit command count. Each command is 2 bytes, an argument
                    // count, then the arguments. This walk only measures the entry; its bytes are
                    // copied unchanged.
                    for (int entry = 0; entry < entryCount; entry++) {
                        int entryStart = pos;
                        byte variant = scriptData[pos];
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
                        short commandCount = (short) ((scriptData[pos] & 255) + ((scriptData[pos + 1] & 255) << 8));
                        pos += 2;
                        int codeStart = pos;
                        for (int j = 0; j < commandCount; j++) {
                            pos += 2;
                            byte argCnt = scriptData[pos];
                            pos++;
                            for (int argIdx = 0; argIdx < argCnt; argIdx++) {
                                byte opcode = scriptData[pos];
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
                        int length = pos - entryStart;
                        // Two spare bytes hold the command offset, so only its low 16 bits travel
                        // with the copy.
                        scriptTable[script][entry] = new byte[length + 2];
                        // Offset of the command list from the entry start. With variant 2 or 3 it
                        // is 1 + 1 + 2 + 2 = 6, otherwise 4.
                        stepOffsets[script][entry] = codeStart - entryStart;
                        System.arraycopy(scriptData, entryStart, scriptTable[script][entry], 0, length);
                        // code offset is appended little-endian after the copied block
                        scriptTable[script][entry][length] = (byte) stepOffsets[script][entry];
                        scriptTable[script][entry][length + 1] = (byte) (stepOffsets[script][entry] >> 8);
                    }
                    script++;
                }
                scriptStates = new short[scriptCount];
                resetScripts();
                return false;
            } else if (step == 19) {
                openResource("/3");
                int spriteId = 0;
                while (spriteId < 27) {
                    neededSprites[spriteId] = 0;
                    spriteId++;
                }
                short[] values = new short[20];
                int pos = 0;
                while (pos < levelData.length) {
                    int valueCount = levelData[pos];
                    pos++;
                    int j = 0;
                    while (j < valueCount) {
                        // The same record layout as in rebuildActors. values[0] is the actor type of
                        // the record.
                        values[j] = (short) ((levelData[pos] & 255) + (levelData[pos + 1] << 8));
                        pos += 2;
                        j++;
                    }
                    // Types beyond typeToSprite, or mapped to -1, mark no sprite.
                    if (values[0] < Actor.typeToSprite.length && Actor.typeToSprite[values[0]] != -1) {
                        neededSprites[Actor.typeToSprite[values[0]]] = 1;
                    }
                }
                return false;
            } else if (step < 47 && step >= 20) {
                int spriteId = step - 20;
                if (spriteId == 6) {
                    Actor.loadShared();
                } else if (neededSprites[spriteId] == 1) {
                    sprites[spriteId] = loadSprite(spriteId);
                    if (spriteId == 0 || spriteId == 16) {
                        sprites[spriteId].loadImages(0, 0, -1, -1);
                        sprites[spriteId].finishLoading();
                    } else if (spriteId == 25 || spriteId == 26 || spriteId == 7 || spriteId == 8 || spriteId == 9
                            || spriteId == 10 || spriteId == 11 || spriteId == 17 || spriteId == 19 || spriteId == 21
                            || spriteId == 22 || spriteId == 18 || spriteId == 20 || spriteId == 23 || spriteId == 24) {
                        sprites[spriteId].loadImages(0, 0, -1, -1);
                        sprites[spriteId].finishLoading();
                    }
                }
                return false;
            } else if (step == 47) {
                if (ghostSprite == null) {
                    ghostSprite = loadSprite(15);
                    ghostSprite.loadImages(0, 0, -1, -1);
                    ghostSprite.finishLoading();
                }
                return false;
            } else if (step == 48) {
                if (sprites[14] != null) {
                    sprites[14].loadImages(0, 0, -1, -1);
                    sprites[14].finishLoading();
                }
                return false;
            } else if (step == 49) {
                if (sprites[12] == null) {
                    sprites[12] = loadSprite(12);
                    sprites[12].loadImages(0, 0, -1, -1);
                    sprites[12].finishLoading();
                }
                if (levelId == 5 && sprites[13] == null) {
                    sprites[13] = loadSprite(13);
                    sprites[13].loadImages(0, 0, -1, -1);
                    sprites[13].finishLoading();
                }
                return false;
            } else if (step == 50) {
                if (sprites[4] != null) {
                    sprites[4].loadImages(0, 0, -1, -1);
                    sprites[4].finishLoading();
                }
                return false;
            } else if (step == 51) {
                if (sprites[3] != null) {
                    sprites[3].loadImages(0, 0, -1, -1);
                    sprites[3].finishLoading();
                }
                return false;
            } else if (step == 52 || step == 53) {
                return false;
            } else if (step == 54) {
                closeResource();
                return false;
            } else if (step == 55) {
                openResource("/4");
                // Cursor style 1 picks sprite 1, style 2 picks sprite 2, and any other value picks
                // 0.
                int spriteId = levelStyles[levelId] == 1 ? 1 : levelStyles[levelId] == 2 ? 2 : 0;
                backgroundSprite = loadSprite(spriteId);
                if (backgroundSprite != null) {
                    // Slot 3 uses image set and palette 1; every other slot uses 0.
                    int imageSet = levelId == 3 ? 1 : 0;
                    backgroundSprite.loadImages(imageSet, 0, -1, -1);
                    backgroundSprite.finishLoading();
                    backgroundSprite.setPalette(imageSet);
                }
                closeResource();
                return false;
            } else if (step == 56 || step == 57) {
                return false;
            } else if (step == 58) {
                if (sprites[5] != null) {
                    sprites[5].loadImages(0, 0, -1, -1);
                    sprites[5].finishLoading();
                }
                return false;
            } else if (step == 59) {
                if (levelStyles[levelId] == 0) {
                    scatterSprites(particleSprite0);
                } else if (levelStyles[levelId] == 1) {
                    scatterSprites(particleSprite1);
                } else {
                    scatterSprites(particleSprite2);
                }
                return false;
            } else if (step == 60) {
                return false;
            } else if (step == 61) {
                // Builds actors from levelData, so steps 18 and 19 must already have run. Spawning
                // the ghost also needs ghostSprite from step 47.
                rebuildActors(false);
                return false;
            } else if (step <= 61) {
                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }


    /**
     * bagBytes holds, per item, a 4-byte id, a 4-byte level and then its slots in pairs of
     * 4-byte ints, all little-endian. loadBagItems reads them back in this order, so both must
     * change together.
     */
    public static void save() {
        int offset = 0;
        for (int i = 0; i < bagItems.length; i++) {
            Item item = bagItems[i];
            // An empty seat is written as a placeholder with id -1 so every record keeps the same
            // size; loadBagItems does not activate items with a negative id.
            if (item == null) {
                item = new Item();
                item.setId(-1);
                item.setForgeLevel(0);
                item.reset();
            }
            writeInt(bagBytes, offset, item.getId());
            offset += 4;
            writeInt(bagBytes, offset, item.getForgeLevel());
            offset += 4;
            // Pairs stop at slots.length - 1, so with an odd length the last slot is not saved,
            // matching the slots.length >> 1 pairs loadBagItems reads.
            for (int j = 0; j < item.attributes.length - 1; j += 2) {
                writeInt(bagBytes, offset, item.attributes[j]);
                offset += 4;
                writeInt(bagBytes, offset, item.attributes[j + 1]);
                offset += 4;
            }
        }
        // Without a player the header keeps its previous bytes and is still copied into saveRecord
        // below.
        if (player != null) {
            writeShort(headerBytes, 0, (short) player.kind);
            writeShort(headerBytes, 2, (short) player.posX);
            writeShort(headerBytes, 4, (short) player.posY);
            writeShort(headerBytes, 6, (short) player.direction);
            writeShort(headerBytes, 8, (short) (player.flipped ? 1 : 0));
            // Shorts keep only the low 16 bits of each value.
            writeShort(headerBytes, 10, (short) counters[0]);
            // Stored in thousands, truncated: 125400 is written as 125.
            writeShort(headerBytes, 12, (short) (counters[2] / 1000));
            // From offset 14 each value takes 4 bytes, up to the four stat points at 110 to 125, each
            // the member that state 11 reads back from that offset.
            // The item records follow at 126, so headerBytes must hold at least 126 +
            // bagBytes.length bytes.
            writeInt(headerBytes, 14, player.getHp());
            writeInt(headerBytes, 18, player.getMaxHp());
            writeInt(headerBytes, 22, player.getMp());
            writeInt(headerBytes, 26, player.getMaxMp());
            writeInt(headerBytes, 30, player.experience);
            writeInt(headerBytes, 34, player.nextExperience);
            writeInt(headerBytes, 38, player.level);
            writeInt(headerBytes, 42, player.baseAttack);
            writeInt(headerBytes, 46, player.baseDefense);
            writeInt(headerBytes, 50, player.baseAgility);
            writeInt(headerBytes, 54, player.baseLuck);
            writeInt(headerBytes, 58, player.minAttack);
            writeInt(headerBytes, 62, player.maxAttack);
            writeInt(headerBytes, 66, player.defense);
            writeInt(headerBytes, 70, player.agility);
            writeInt(headerBytes, 74, player.hitRate);
            writeInt(headerBytes, 78, player.dodgeRate);
            writeInt(headerBytes, 82, player.gold);
            writeInt(headerBytes, 86, player.kills);
            writeInt(headerBytes, 90, player.strength);
            writeInt(headerBytes, 94, player.vitality);
            writeInt(headerBytes, 98, player.dexterity);
            writeInt(headerBytes, 102, player.intellect);
            writeInt(headerBytes, 106, player.freePoints);
            writeInt(headerBytes, 110, player.statPoints[0]);
            writeInt(headerBytes, 114, player.statPoints[1]);
            writeInt(headerBytes, 118, player.statPoints[2]);
            writeInt(headerBytes, 122, player.statPoints[3]);
            writeBytes(headerBytes, 126, bagBytes);
        }
        // The level menu reads this count back through saveRecord[1]. The header goes in from
        // offset 23.
        writeByte(saveRecord, 1, clearedLevels);
        writeByte(saveRecord, 2, currentLevel);

        writeBytes(saveRecord, 23, headerBytes);
        TextRenderer.writeRecord("GOH", saveRecord);
    }

    private static void loadBagItems() {
        int offset = 0;
        bagItems = null;
        bagItems = new Item[bagSize];
        for (int i = 0; i < bagItems.length; i++) {
            // Reads the records save() wrote; bagBytes must hold bagSize of them.
            int id = readIntLE(bagBytes, offset);
            offset += 4;
            int forgeLevel = readIntLE(bagBytes, offset);
            offset += 4;
            // A item found by the same id is reused, otherwise a new one is made.
            bagItems[i] = copyItemById(id);
            if (bagItems[i] == null) {
                bagItems[i] = new Item();
            }
            bagItems[i].setId(id);
            bagItems[i].setForgeLevel(forgeLevel);
            bagItems[i].reset();
            // Slots are applied after init(), in the pair order save() wrote them.
            for (int j = 0; j < bagItems[i].attributes.length >> 1; j++) {
                int[] pair;
                (pair = new int[2])[0] = readIntLE(bagBytes, offset);
                offset += 4;
                pair[1] = readIntLE(bagBytes, offset);
                offset += 4;
                bagItems[i].setAttribute(j, pair);
            }
        }
        // Both the first item and the one at armourSlot are activated, so armourSlot must be
        // below bagSize. Placeholders with a negative id stay inactive.
        if (bagItems[0] != null && bagItems[0].getId() >= 0) {
            bagItems[0].setEquipped(true);
        }
        if (bagItems[armourSlot] != null && bagItems[armourSlot].getId() >= 0) {
            bagItems[armourSlot].setEquipped(true);
        }
    }

    private static void reset() {
        Actor.resetStatics();
        clearActors();
        levelData = null;
        Actor.releaseAll();
        scriptTable = null;
        scriptIds = null;
        scriptStates = null;
        stepOffsets = null;
        loadedFlag = false;
        clearLayers();
        flashFrames = 0;
        shakeAmount = 0;
        Actor.focus = null;
        focusTarget = null;
        overrideTargetY = 0;
        overrideTargetX = 0;
        modeValue = 0;
        pendingTarget = -1;
        minX = 0;
        maxX = 0;
        minY = 0;
        maxY = 0;
        Actor.effectActive = false;
        Actor.effectX = 0;
        Actor.effectY = 0;
        Actor.effectWidth = 0;
        Actor.effectHeight = 0;
        if (backgroundSprite != null) {
            backgroundSprite = null;
        }
        tileSprites[0] = (tileSprites[1] = null);
        // Assumes sprites has at least 27 slots.
        for (int i = 0; i < 27; i++) {
            if (sprites[i] != null) {
                sprites[i] = null;
            }
        }
        scrollDeltaX = 0;
        scrollDeltaY = 0;
        for (int i = 0; i < actorLimit; i++) {
            if (sortedActors[i] != null) {
                sortedActors[i].sprite = null;
                sortedActors[i] = null;
            }
        }
        // Tables 0 to 3 stay loaded; the menus read tables 0 and 2.
        for (int i = 4; i < 16; i++) {
            textTable[i] = null;
        }
        if (followedActor != null) {
            followedActor.sprite = null;
        }
        followedActor = null;
        lastActor = null;
        levelTextLines = null;
        if (projectiles != null) {
            for (int k = 0; k < projectiles.length; k++) {
                projectiles[k] = null;
            }
            projectiles = null;
        }
    }

    private static void clearCounters() {
        hpCatchUp = 0;
        mpCatchUp = 0;
    }
    // Reads an entry followed by the map size stored in the next entry.
    private static byte[] readBlock(final int entry) {
        final byte[] chunk = readChunk(entry);
        seekBlock(entry + 1);
        // Each call overwrites the size, so after loadLevel it holds the one read with the last
        // layer.
        mapWidth = readUnsignedShort();
        mapRows = readUnsignedShort();
        return chunk;
    }

    private static void loadLevel(final int level) {
        openResource(levelNames[level]);
        // Entries 2, 5 and 8 are the size records read by readBlock.
        tileData = readBlock(1);
        layerTiles[0] = readBlock(4);
        layerFlips[0] = readChunk(6);
        layerTiles[1] = readBlock(7);
        layerFlips[1] = readChunk(9);
        // Tiles are 24 pixels: a 40-tile-wide map is 960 pixels.
        mapPixelWidth = mapWidth * 24;
        mapPixelHeight = mapRows * 24;
        closeResource();
        // Tile -1 becomes 0, which isPassable treats as open.
        for (int i = 0; i < tileData.length; i++) {
            if (tileData[i] == -1) {
                tileData[i] = 0;
            }
        }
        undoTop = -1;
    }

    private static void clearLayers() {
        layerTiles[0] = null;
        layerTiles[1] = null;
        layerFlips[0] = null;
        layerFlips[1] = null;
        tileData = null;
    }

    public static boolean isPassable(final int x, final int y) {
        final int tile;
        // Pixel coordinates are divided by 24; tile 0 and tiles 12 to 33 are walkable. Integer
        // division rounds toward zero, so x from -23 to -1 still lands in column 0.
        if ((tile = tileAt(x / 24, y / 24)) == 0 || (tile >= 12 && tile < 34)) {
            return true;
        }
        return false;
    }

    // Tiles outside the map count as tile 1.
    public static int tileAt(final int tileX, final int tileY) {
        // 1 is outside the walkable range, so the map edge blocks movement. tileData bytes are
        // signed, so values above 127 come back negative.
        if (tileX < 0 || tileX >= mapWidth || tileY >= mapRows) {
            return 1;
        }
        if (tileY < 0) {
            return 1;
        }
        // Row-major, mapWidth tiles per row.
        return tileData[tileX + tileY * mapWidth];
    }
    static Sprite loadSprite(final int entry) {
        final Sprite sprite = new Sprite();
        sprite.load(readChunk(entry), 0);
        return sprite;
    }

    public static Sprite getSprite(int index) {
        return sprites[index];
    }

    // An entry holds a count, a table of lengths and then the UTF-8 text of each string.
    private static void loadStrings(final int table) {
        openResource("/17");
        final byte[] chunk = readChunk(table);
        closeResource();
        if (chunk != null) {
            try {
                InputStream is = new ByteArrayInputStream(chunk);
                DataInputStream in = new DataInputStream(is);
                DataInputStream utfIn = null;
                // The count is a 4-byte little-endian int and each length a 2-byte little-endian
                // value.
                final int count = in.read() & 0xFF | (in.read() & 0xFF) << 8
                        | ((in.read() & 0xFF) << 16 | (in.read() & 0xFF) << 24);
                final short[] lengths = new short[count];
                for (int i = 0; i < count; ++i) {
                    lengths[i] = (short) (in.read() & 0xFF | (in.read() & 0xFF) << 8);
                }
                textTable[table] = new String[count];
                for (int j = 0; j < count; ++j) {
                    final short length;
                    // A length above 32767 turns negative as a short and fails here; the exception
                    // is caught and printed, leaving textTable[table] partly filled.
                    final byte[] text = new byte[length = lengths[j]];
                    final byte[] utf = new byte[length + 2];
                    in.read(text, 0, length);
                    // readUTF expects a 2-byte big-endian length before the bytes, so one is built
                    // in front of each string; the text is decoded as Java's modified UTF-8.
                    utf[0] = (byte) (text.length >> 8);
                    utf[1] = (byte) text.length;
                    System.arraycopy(text, 0, utf, 2, text.length);
                    is = new ByteArrayInputStream(utf);
                    utfIn = new DataInputStream(is);
                    textTable[table][j] = utfIn.readUTF();
                }
                in.close();
                is.close();
                utfIn.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    static String getString(final int table, final int index) {
        return textTable[table][index];
    }

    private static int writeByte(final byte[] buffer, int offset, final int value) {
        buffer[offset++] = (byte) value;
        return offset;
    }

    /**
     * Little-endian, low byte first; returns the offset just past the written bytes.
     */
    private static int writeShort(final byte[] buffer, int offset, final short value) {
        buffer[offset++] = (byte) value;
        buffer[offset++] = (byte) (value >>> 8);
        return offset;
    }

    /**
     * writeInt(a, 0, 0x01020304) stores 04 03 02 01 and returns 4.
     */
    private static int writeInt(final byte[] buffer, int offset, final int value) {
        buffer[offset++] = (byte) value;
        buffer[offset++] = (byte) (value >>> 8);
        buffer[offset++] = (byte) (value >>> 16);
        buffer[offset++] = (byte) (value >>> 24);
        return offset;
    }

    private static int writeBytes(final byte[] buffer, int offset, final byte[] source) {
        System.arraycopy(source, 0, buffer, offset, source.length);
        return offset + source.length;
    }

    static byte readByte(final byte[] buffer, final int offset) {
        return buffer[offset];
    }

    private static short readShort(final byte[] buffer, int offset) {
        return (short) (buffer[offset++] & 0xFF | (buffer[offset] & 0xFF) << 8);
    }

    /**
     * Each byte is masked with 0xFF so sign extension does not spill into the higher bytes.
     */
    private static int readIntLE(final byte[] buffer, int offset) {
        return (buffer[offset++] & 0xFF | ((buffer[offset++] & 0xFF) << 8) | ((buffer[offset++] & 0xFF) << 16) | ((buffer[offset] & 0xFF) << 24));
    }

    private static int readBytes(final byte[] buffer, int offset, final byte[] target) {
        System.arraycopy(buffer, offset, target, 0, target.length);
        return offset + target.length;
    }

    static void openResource(final String name) {
        // The same name is not reopened, so stream position and block state carry over between
        // calls.
        if (resourceName != null && name.compareTo(resourceName) == 0) {
            return;
        }
        if (resourceStream != null) {
            closeResource();
        }
        resourceName = name;
        resourceStream = openCompressedResource(resourceName);
        totalEntries = (short) readUnsignedShort();
        blockStarts = new short[blockTotal = (short) readUnsignedShort()];
        for (int i = 0; i < blockTotal; ++i) {
            blockStarts[i] = (short) readUnsignedShort();
        }
        currentBlockIdx = 0;
        loadBlockOffsets();
    }

    private static void loadBlockOffsets() {
        // Entry count of the current block; the last block runs up to totalEntries. With blockStarts
        // {0, 50} and totalEntries 80, block 0 holds 50 entries and block 1 holds 30. entryCount + 1
        // offsets are read so the last entry also has an end.
        final int entryCount;
        if (currentBlockIdx == blockTotal - 1) {
            entryCount = (totalEntries - blockStarts[currentBlockIdx]);
        } else {
            entryCount = (blockStarts[currentBlockIdx + 1] - blockStarts[currentBlockIdx]);
        }
        offsets = new int[entryCount + 1];
        for (int i = 0; i < entryCount + 1; ++i) {
            offsets[i] = readIntValue();
        }
    }

    /**
     * Keeps resourceName, blockStarts and offsets. A later openResource with the same name returns
     * at once with no stream, and seekBlock then reopens the current block's file from byte 0
     * through its resourceStream == null branch.
     */
    static void closeResource() {
        try {
            if (resourceStream != null) {
                resourceStream.close();
                resourceStream = null;
            }
            streamPos = 0;
            System.gc();
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Moves the stream to the start of entry entryIndex, switching to the file of its block if
    // needed, and returns the entry's length.
    static int seekBlock(final int entryIndex) {
        // Picks the last block whose first entry is at or below entryIndex; blockStarts must be
        // ascending for this to hold.
        int block;
        for (block = blockTotal - 1; block >= 0 && blockStarts[block] > entryIndex; --block) {
        }
        if (currentBlockIdx != block) {
            currentBlockIdx = block;
            closeResource();
            if (currentBlockIdx == 0) {
                // Block 0 is the named file itself and starts with the header, so its 2 + 2 + 2 *
                // blockTotal header bytes are read off before loadBlockOffsets reads the offset
                // table. The other blocks live in files named with "." and the block number, and
                // begin directly with their table.
                resourceStream = openCompressedResource(resourceName);
                readUnsignedShort();
                readUnsignedShort();
                for (int i = 0; i < blockTotal; ++i) {
                    readUnsignedShort();
                }
            } else {
                resourceStream = openCompressedResource(resourceName + "." + currentBlockIdx);
            }
            loadBlockOffsets();
        } else if (resourceStream == null) {
            if (currentBlockIdx == 0) {
                resourceStream = openCompressedResource(resourceName);
            } else {
                resourceStream = openCompressedResource(resourceName + "." + currentBlockIdx);
            }
        }
        // Offsets are byte positions counted from the start of the block's file, header and table
        // included, which is why streamPos goes back to 0 whenever a file is reopened.
        final int indexInBlock = entryIndex - blockStarts[currentBlockIdx];
        final int start = offsets[indexInBlock];
        // Each entry starts with one byte that is read and dropped below, so the payload is one
        // shorter than the gap: offsets 120 and 130 give a 9-byte entry. Equal offsets give -1,
        // which readChunk turns into null.
        final int len = offsets[indexInBlock + 1] - offsets[indexInBlock] - 1;
        if (streamPos != start) {
            int skip = 0;
            // A stream cannot go back, so a target behind the current position means reopening the
            // file and skipping from 0.
            if (streamPos > start) {
                closeResource();
                if (currentBlockIdx != 0) {
                    resourceStream = openCompressedResource(resourceName + "." + currentBlockIdx);
                } else {
                    resourceStream = openCompressedResource(resourceName);
                }
                skip = start;
            } else {
                skip = start - streamPos;
            }
            skipBytes(skip);
        }
        readRawByte();
        return len;
    }

    private static byte[] readChunk(final int entry) {
        final int length;
        // A negative length marks an empty entry; callers get null, not an empty array.
        if ((length = seekBlock(entry)) < 0) {
            return null;
        }
        final byte[] data = new byte[length];
        readFully(data, 0, data.length);
        return data;
    }

    /**
     * Skips by reading into a reused 256-byte buffer, so streamPos, which readFully advances,
     * stays in step with the stream.
     */
    private static void skipBytes(int count) {
        if (count == 0) {
            return;
        }
        if (skipBuffer == null) {
            skipBuffer = new byte[256];
        }
        while (count > 256) {
            readFully(skipBuffer, 0, 256);
            count -= 256;
        }
        if (count > 0) {
            readFully(skipBuffer, 0, count);
        }
    }

    /**
     * streamPos counts only bytes really read. At end of stream -1 comes back, which
     * readUnsignedShort masks into 0xFFFF and readIntValue into -1.
     */
    private static int readRawByte() {
        try {
            final int read;
            if ((read = resourceStream.read()) >= 0) {
                ++streamPos;
            }
            return read;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private static int readUnsignedShort() {
        return (readRawByte() & 0xFF | ((readRawByte() & 0xFF) << 8));
    }

    static int readIntValue() {
        return (readRawByte() & 0xFF | ((readRawByte() & 0xFF) << 8) | ((readRawByte() & 0xFF) << 16) | ((readRawByte() & 0xFF) << 24));
    }

    // Reads len bytes into b, always starting at index 0.
    private static int readFully(final byte[] b, final int off, final int len) {
        try {
            int filled = 0;
            int remaining = len;
            while (remaining > 0) {
                final int read = resourceStream.read(b, filled, remaining);
                remaining -= read;
                filled += read;
            }
            streamPos += len;
            return len;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Hands a caught Throwable on unchecked: errors and runtime exceptions as they are, others wrapped.
    private static RuntimeException rethrow(final Throwable thrown) {
        if (thrown instanceof Error) {
            throw (Error) thrown;
        }
        if (thrown instanceof RuntimeException) {
            return (RuntimeException) thrown;
        }
        return new RuntimeException(thrown.toString());
    }

    private static String menuItemText(final int screen, final int row) {
        final int textId = menuItems[screen][row];
        return textTable[0][textId];
    }

    /**
     * menuId selects the menu in menuItems; rows are 21 pixels apart.
     */
    private static void drawMenu(int menuId, int extra) {
        if (menuTitleIds[menuId] != -1 && menuId != 0) {
            if (menuId == 4 || menuId == 5) {
                labelSprite.drawFrame(graphics, 17, 0, 160, 38, 0, 0, 0);
            } else if (menuId == 6) {
                labelSprite.drawFrame(graphics, 18, 0, 160, 38, 0, 0, 0);
            } else {
                TextRenderer.drawStyledText(graphics, textTable[0][menuTitleIds[menuId]], 160, 13, 16711680, 17);
            }
        }
        // Centres the list on y 120 with a 15-pixel shift: four items give 120 - 42 + 15 = 93. The
        // level menu counts clearedLevels + 1 rows, but stays at 10 once ten levels are cleared.
        int top = 120 - ((menuId == 2) ? ((clearedLevels >= 10) ? clearedLevels : (clearedLevels + 1)) : menuItems[menuId].length) * 21 / 2 + 15;
        if (menuId == 2) {
            top += 10;
        }
        if (menuId == 0) {
            if (hudSprite.drawAnimation(graphics, 5, false, 0, 0, 0)) {
                // The cursor appears only after the aura animation of an earlier frame finished
                // and set mainMenuReady.
                if (mainMenuReady) {
                    drawCursorAt(top, menuCursor);
                }
                mainMenuReady = labelSprite.drawAnimation(graphics, 7, false, 160, top + 10, 0);
            }
        } else if (menuId == 2) {
            // up to three levels are listed above and below the selected one
            int rowsAbove = menuCursor < 3 ? menuCursor : 3;
            // Level indexes stop at 9.
            int lastLevel = clearedLevels >= 10 ? 9 : clearedLevels;
            int rowsBelow = lastLevel - menuCursor < 3 ? lastLevel - menuCursor : 3;
            drawHighlightBar(149);
            final String selectedLabel = menuItemText(menuId, 0) + " " + (menuCursor + 1);
            TextRenderer.drawText(graphics, selectedLabel, 160, 149, 3);
            TextRenderer.drawGradient(graphics, 60, 158, 100, 34, 0, -1442840576, 0);
            TextRenderer.drawGradient(graphics, 160, 158, 100, 34, -1442840576, 0, 0);
            TextRenderer.drawText(graphics, textTable[2][chapterLevelIds[menuCursor]], 160, 167, 3);
            final byte savedCleared = saveRecord[1];
            // Uses text 134 for levels at or past the saved cleared count, unless all ten are
            // cleared, and 133 otherwise.
            final int uncleared = (menuCursor >= savedCleared && savedCleared != 10) ? 1 : 0;
            TextRenderer.drawText(graphics, textTable[0][133 + uncleared], 80, 182, 3);
            TextRenderer.drawGradient(graphics, 160, 192, 100, 1, -1427721419, 15119157, 0);
            TextRenderer.drawGradient(graphics, 60, 192, 100, 1, 15119157, -1427721419, 0);
            int level = menuCursor - 1;
            while (rowsAbove > 0) {
                final String rowLabel = menuItemText(menuId, 0) + " " + (level + 1);
                // The row just above the selection sits at y 107, leaving room for the up arrow at
                // 128. Rows below start at 227, under the down arrow at 206.
                TextRenderer.drawText(graphics, rowLabel, 160, 149 - 21 * (menuCursor - level + 1), 3);
                --rowsAbove;
                --level;
            }
            level = menuCursor + 1;
            while (rowsBelow > 0) {
                final String rowLabel = menuItemText(menuId, 0) + " " + (level + 1);
                TextRenderer.drawText(graphics, rowLabel, 160, 206 + 21 * (level - menuCursor), 3);
                --rowsBelow;
                ++level;
            }
            if (menuCursor > 0) {
                hudSprite.drawFrame(graphics, 10, frameCounter % hudSprite.getFrameCount(10), 160, 128, 0, 0, 0);
            }
            if (menuCursor < lastLevel) {
                hudSprite.drawFrame(graphics, 11, frameCounter % hudSprite.getFrameCount(11), 160, 206, 0, 0, 0);
            }
        } else {
            int panelTop = top - 18 - 45;
            if (menuId == 9 || menuId == 10 || menuId == 11 || menuId == 12 || menuId == 13) {
                if (menuId == 11 || menuId == 12) {
                    // Menus 11 and 12 place their rows 16 pixels below the panel top instead of at
                    // the centred top.
                    top = panelTop + 16;
                    TextRenderer.drawPanel(graphics, 0, panelTop, 320, menuItems[menuId].length * 23);
                } else if (menuId == 13) {
                    TextRenderer.drawPanel(graphics, 0, top - 18, 320, menuItems[menuId].length * 24);
                } else {
                    TextRenderer.drawPanel(graphics, 0, top - 18, 320, menuItems[menuId].length * 28);
                }
            }
            int row = 0;
            for (int j = 0; j < menuItems[menuId].length; ++j) {
                if (menuCursor == j) {
                    drawCursorAt(top, j);
                }
                final String label = menuItemText(menuId, j);
                // Item text 24 is a toggle that shows text 22 or 23 depending on musicEnabled.
                if (menuItems[menuId][j] == 24) {
                    final String toggleText = musicEnabled ? textTable[0][22] : textTable[0][23];
                    TextRenderer.drawText(graphics, label + ": " + toggleText, 160, row * 21 + top, 3);
                } else if (menuId == 11) {
                    final Item item;
                    if ((item = bagItems[selectedCell]) != null && item.getId() >= 0) {
                        final int rowTop = panelTop + 16;
                        // Menu 11 covers item.forgeOptions 0 to 2 and menu 12 covers 3 to 5; rows from
                        // the fourth on always get the second colour. With no item in the cell the
                        // row is not drawn, but the row counter still advances.
                        if (!item.forgeOptions[j] && j < 3) {
                            TextRenderer.drawStyledText(graphics, label, 160, row * 21 + rowTop, 8421504, 3);
                        } else {
                            TextRenderer.drawStyledText(graphics, label, 160, row * 21 + rowTop, 16753920, 3);
                        }
                    }
                } else if (menuId == 12) {
                    final Item item;
                    if ((item = bagItems[selectedCell]) != null && item.getId() >= 0) {
                        if (j < 3 && !item.forgeOptions[j + 3]) {
                            TextRenderer.drawStyledText(graphics, label, 160, row * 21 + top, 8421504, 3);
                        } else {
                            TextRenderer.drawStyledText(graphics, label, 160, row * 21 + top, 16753920, 3);
                        }
                    }
                } else if (menuId == 13) {
                    final Item item;
                    if ((item = bagItems[selectedCell]) != null && item.getId() >= 0) {
                        if (!actionFlags[j]) {
                            TextRenderer.drawStyledText(graphics, label, 160, row * 21 + top, 8421504, 3);
                        } else {
                            TextRenderer.drawStyledText(graphics, label, 160, row * 21 + top, 16753920, 3);
                        }
                    }
                } else if (menuId == 10) {
                    // Read with no null check, so bagItems[selectedCell] must be set before
                    // this menu is shown.
                    final Item item = bagItems[selectedCell];
                    if (j == 0 && item.isEquipped()) {
                        TextRenderer.drawStyledText(graphics, label, 160, row * 21 + top, 8421504, 3);
                    } else {
                        TextRenderer.drawStyledText(graphics, label, 160, row * 21 + top, 16753920, 3);
                    }
                } else {
                    TextRenderer.drawStyledText(graphics, label, 160, row * 21 + top, 16753920, 3);
                }
                ++row;
            }
            // Texts 110 to 112 describe menu 11 and 113 to 115 menu 12, matching the unlocked
            // flags.
            if ((menuId == 11 || menuId == 12) && menuCursor < 3) {
                String description;
                if (menuId == 11) {
                    description = textTable[0][110 + menuCursor];
                } else {
                    description = textTable[0][110 + menuCursor + 3];
                }
                final int lines = TextRenderer.countLines(description);
                TextRenderer.drawPanel(graphics, 0, 150, 320, lines * 28);
                TextRenderer.drawTextBox(graphics, description, 160, 170, 255, 3);
            }
        }
        String hint = "";
        if (menuId == 2) {
            hint = textTable[0][18];
        } else if (menuId == 4 || menuId == 5) {
            // In menus 4 and 5 the first two rows show their own message and return, skipping the
            // footer below.
            if (menuCursor < 2) {
                showMessage(textTable[0][18], textTable[0][19]);
                return;
            }
            hint = textTable[0][18];
        } else if (menuId == 1 || menuId == 7 || menuId == 6 || menuId == 4 || menuId == 5 || menuId == 9 || menuId == 10 || menuId == 11 || menuId == 12
                || menuId == 13) {
            hint = textTable[0][18];
        }
        showMessage(hint, textTable[0][135]);
    }

	
	private void renderOptionList(int optIdx, int flag) {
		int menuY;
		int lineHeight = 22;
		if (currentMenu == 5) {
			hudSprite.drawFrame(graphics, 15, 0, 0, 0, 0, 0, 0);
			hudSprite.drawFrame(graphics, 4, 0, 0, 0, 0, 0, 0);
			labelSprite.drawFrame(graphics, 17, 0, 160, 38, 0, 0, 0);
			// The list is centred vertically with a 15-pixel shift down. Four items give 120 - 42
			// + 15 = 93.
			int top = 240 / 2 - menuItems[optIdx].length * (lineHeight - 1) / 2 + 15;
			int row = 0;
			int i = -1;
			for (int item = 0; item < menuItems[optIdx].length; item++) {
				i++;
				if (menuCursor == item) {
					drawCursorAt(top, i);
				}
				String text = menuItemText(optIdx, item);
				if (menuItems[optIdx][item] == 24) {
					String toggle = new StringBuffer(String.valueOf(text))
							.append(": ").append( musicEnabled ? textTable[0][22] : textTable[0][23]).toString();
					TextRenderer.drawText(graphics,  toggle , 160, top + row
							* (lineHeight - 1), 3 );
				} else {
					TextRenderer.drawText(graphics, text, 160, top + row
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
			TextRenderer.drawPanel(graphics,  0,  panelY, 95, panelH);
			menuY = panelY + 5;
			int row = 0;
			int i = 0;
			while (i < menuItems[optIdx].length) {
				int y = menuY + row * (lineHeight - 1);
				if (menuCursor == i) {
					drawButtonBox(2, y, 91, lineHeight);
				}
				String text = menuItemText(optIdx, i);
				// Every item text must be non-empty. A first character at or above 8481 switches
				// to coloured drawing, with a separate colour for the cursor row.
				if ( (text.charAt(0) & 0xFFFF) >= 8481) {
					if (menuCursor == i) {
						TextRenderer.drawStyledText(graphics, text, 5, y, 16753920 , 4 );
					} else {
						TextRenderer.drawStyledText(  graphics, text, 5, y, 2003199, 4  );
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
		if (currentMenu == 5) {
			hudSprite.drawFrame(graphics, 15, 0, 0, 0, 0, 0, 0);
			hudSprite.drawFrame(graphics, 4, 0, 0, 0, 0, 0, 0);
			labelSprite.drawFrame(graphics, 17, 0, 160, 38, 0, 0, 0);
			int top = 240 / 2 - menuItems[optIdx].length * (lineHeight - 1) / 2 + 15;
			int row = 0;
			int i = -1;
			for (int item = 0; item < menuItems[optIdx].length; item++) {
				i++;
				if (menuCursor == item) {
					drawCursorAt(top, i);
				}
				String text = menuItemText(optIdx, item);
				if (menuItems[optIdx][item] == 24) {
					String status = new StringBuffer(String.valueOf(text))
							.append(": ").append(musicEnabled ? textTable[0][22] : textTable[0][23]).toString();
					TextRenderer.drawText(graphics, status, 160, top + row  * (lineHeight - 1), 3  );
				} else {
					TextRenderer.drawText(graphics, text, 160, top + row * (lineHeight - 1), 3 );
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
			TextRenderer.drawPanel(graphics, 195, panelY, 125, panelH);
			int baseY = panelY + 5;
			int row = 0;
			for (int i = 0; i < menuItems[optIdx].length; i++) {
				int y = baseY + row * (lineHeight - 1);
				if (menuCursor == i) {
					drawButtonBox(197, y, 121, lineHeight);
				}
				String text = menuItemText(optIdx, i);
				if ( (text.charAt(0) & 0xFFFF) >= 8481 ) {
					if (menuCursor == i) {
						TextRenderer.drawStyledText(graphics, text, 315, y, 16753920, 8  );
					} else {
						TextRenderer.drawStyledText(graphics, text, 315,  y,  2003199, 8 );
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
			if (currentMenu == 2 && menuCursor <= 0) {
				return;
			}
			// The cursor wraps around, so moving up from 0 of 4 items gives 3. In state 2 it does
			// not wrap and cannot go past clearedLevels.
			menuCursor = (menuCursor + itemCount - 1) % itemCount;
		} else if (isKeyDown(33024)) {
			if (currentMenu == 2 && menuCursor >= clearedLevels) {
				return;
			}
			menuCursor = (menuCursor + 1) % itemCount;
		}
	}

	private static void drawHighlightBar(int centerY) {
		// The bar is two mirrored gradients fading outward from x 160, 200 wide and 20 tall, with
		// 1-pixel light lines above and below.
		int alpha = 0xAA000000;
		int blue = 0x001E90FF;
		TextRenderer.drawGradient(graphics, 160, centerY - 10 - 1, 100, 20,
				alpha | blue, blue, 0);
		TextRenderer.drawGradient(graphics, 60, centerY - 10 - 1, 100, 20,
				blue, alpha | blue, 0);
		int light = 0x00BEBEBE;
		TextRenderer.drawGradient(graphics, 160, centerY - 10 - 2, 100, 1,
				alpha | light, light, 0);
		TextRenderer.drawGradient(graphics, 60, centerY - 10 - 2, 100, 1,
				light, alpha | light, 0);
		TextRenderer.drawGradient(graphics, 160, centerY + 10 - 1, 100, 1,
				alpha | light, light, 0);
		TextRenderer.drawGradient(graphics, 60, centerY + 10 - 1, 100, 1,
				light, alpha | light, 0);
	}

	private static void drawCursorAt(int top, int index) {
		int spacing = 21;
		// State 0 uses 25-pixel rows; other states match the 21-pixel list spacing.
		if (currentMenu == 0) {
			spacing = 25;
		}
		int y = top + spacing * index;
		drawHighlightBar(y);
	}

	private static void drawButtonBox(int x, int y, int w, int h) {
		int color = 0xAA000000 | 0xBFFF;
		TextRenderer.drawGradient(graphics, x + w / 2, y - 3, w / 2, 22,
				color, color, 0);
		TextRenderer.drawGradient(graphics, x, y - 3, w / 2, 22, color, color,
				0);
	}
	
	private static void resetScripts() {
		scriptWaiting = false;
		chainedScript = -1;
		// This puts every script back to idle and rewinds each step to the start offset stored in
		// its last two bytes.
		if (scriptStates != null) {
			for (int i = 0; i < scriptStates.length; i++)
				scriptStates[i] = -1;
		}
		if (scriptIds != null) {
			for (int i = 0; i < scriptIds.length; i++) {
				byte[][] steps = scriptTable[i];
				for (int j = 0; j < steps.length; j++) {
					byte[] data = steps[j];
					stepOffsets[i][j] = (data[data.length - 2] & 255)
							+ ((data[data.length - 1] & 255) << 8);
				}
			}
		}
	}
	
	public static void startScript(int scriptIndex) {
		// When input is locked, starting a script freezes the player and drops all buffered input.
		if (inputLocked) {
			cameraLocked = true;
			letterboxTarget = 35;
			resetInput();
			player.velocityX = 0;
			player.velocityY = 0;
			player.accelX = 0;
			player.accelY = 0;
		}
		scriptStates[scriptIndex] = 0;
		// Starting a different script while a chain is pending sets -2, which makes the next wait
		// command (101) clear the chain to -1.
		if (chainedScript >= 0 && scriptIndex != chainedScript) {
			chainedScript = -2;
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
		scrollDeltaX = 0;
		scrollDeltaY = 0;
		Actor pendingActor = null;
		// 262144 is the flag for key code -7. It sets skipRequested, which blocks chaining until
		// a text load clears it.
		if (isKeyDown(262144)) {
			skipRequested = true;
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
					byte[] data = steps[stepIdx];
					// stepOffsets holds the read offset into the step's data. The step is finished
					// once the offset reaches data.length - 2, because the last two bytes store
					// its start offset.
					if (stepOffsets[si][stepIdx] < data.length - 2) {
						byte cmd = data[0];
						switch (cmd) {
						case 3:
							short spawnId = (short) ((data[2] & 255) + ((data[3] & 255) << 8));
							// spawned actors are keyed by spawn id, script and step
							int key = (spawnId << 16) + (si << 8) + stepIdx;
							for (int i = 0; i < scriptActorCount; i++) {
								if (scriptActors[i] != null
										&& scriptActors[i].scriptKey == key) {
									actor = scriptActors[i];
									break;
								}
							}
							if (actor == null) {
								player.spawn(0, spawnId, 0, 200);
								actor = Actor.spare;
								Actor.spare = null;
								actor.scriptKey = key;
								actor.active = false;
								// Once maxScriptActors are cached, later spawns are not recorded, so the
								// lookup above does not find them on later frames.
								if (scriptActorCount < maxScriptActors) {
									scriptActors[scriptActorCount++] = actor;
								}
							}
							break;

						case 2:
							actor = findActorById((data[2] & 255) + ((data[3] & 255) << 8));
							break;
						}
						if (actor != null) {
							actor.scripted = true;
						}
						int pos = stepOffsets[si][stepIdx];
						int px = 0;
						int py = 0;
						short ang = 0;
						short moveEnd = -1;
						short turnEnd = -1;
						// Each block is a 2-byte end frame, a 1-byte sub-command count, then the
						// sub-commands with their arguments.
						short end = (short) ((data[pos] & 255) + ((data[pos + 1] & 255) << 8));
						pos += 2;
						byte count = data[pos++];
						for (int ci = 0; ci < count; ci++) {
							byte sub = data[pos++];
							if (sub >= 100) {
								// one-shot commands, run only on their own frame
								int argPos = pos;
								// The arguments are skipped whether or not the command runs this
								// frame, so the following sub-commands stay aligned. argSizes is
								// indexed by sub - 100.
								pos += argSize(sub);
								if (t == end) {
									switch (sub) {
									case 100:
										short actorId = (short) ((data[argPos] & 255)
												+ ((data[argPos + 1] & 255) << 8));
										argPos += 2;
										short ax = (short) ((data[argPos] & 255)
												+ ((data[argPos + 1] & 255) << 8));
										argPos += 2;
										short ay = (short) ((data[argPos] & 255)
												+ ((data[argPos + 1] & 255) << 8));
										Actor target = findActorById(actorId);
										target.setTarget(ax, ay);
										break;

									case 101:
										short scriptId = (short) ((data[argPos] & 255)
												+ ((data[argPos + 1] & 255) << 8));
										if (chainedScript != -2) {
											chainedScript = findScriptIndex(scriptId);
										} else {
											chainedScript = -1;
										}
										break;

									case 102:
										short musicId = (short) ((data[argPos] & 255)
												+ ((data[argPos + 1] & 255) << 8));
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
										short shakeId = (short) ((data[argPos] & 255)
												+ ((data[argPos + 1] & 255) << 8));
										setShake(shakeId, true);
										break;

									case 105:
										short type = (short) ((data[argPos] & 255)
												+ ((data[argPos + 1] & 255) << 8));
										argPos += 2;
										short firstLine = (short) ((data[argPos] & 255)
												+ ((data[argPos + 1] & 255) << 8));
										argPos += 2;
										short lastLine = (short) ((data[argPos] & 255)
												+ ((data[argPos + 1] & 255) << 8));
										if (type == 1) {
											if (loadText(8, 3, firstLine, lastLine)) {
												skipRequested = false;
												setState(20);
											}
										} else if (loadText(2, 4 + levelId,
												firstLine, lastLine)) {
											skipRequested = false;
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
												px = actor.posX;
											}
											if (rawY < 0) {
												py = actor.posY;
											}
										}
										// For 12, the target is centred on a 320x240 screen by
										// subtracting half its width and height.
										if (sub == 12) {
											px -= 160;
											py -= 120;
										}
										// The camera is clamped to [0, mapPixelWidth - 320] and
										// [0, mapPixelHeight - 240]. On a 640-wide map a target x of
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
											} else if (py > mapPixelHeight
													- 240) {
												py = mapPixelHeight - 240;
											}
										}
										moveEnd = end;
									}
									// A spawn step whose first block ends at frame 0 places the
									// actor directly instead of interpolating.
									if (cmd == 3 && t == 0 && end == 0) {
										actor.posX = rawX;
										actor.posY = rawY;
									}
									break;
								}

								case 42:
								case 32:
								case 22:
									if (end <= t) {
										int frame = data[pos];
										if (sub == 22) {
											frame = (short) ((data[pos] & 255) + ((data[pos + 1] & 255) << 8));
										}
										// A single byte read as negative is lifted into the 0 to
										// 255 range.
										if (frame < 0) {
											frame += 256;
										}
										if (actor != null) {
											actor.setFrame(frame);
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
												+ ((data[pos + 2] & 255) << 16) + ((data[pos + 3] & 255) << 24);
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
												+ ((data[pos + 2] & 255) << 16) + ((data[pos + 3] & 255) << 24);
										actor.flags &= ~(v >> 16);
										actor.active = (actor.flags & 1) != 0;
									}
									pos += 4;
									break;

								case 25:
									int rawAngle = (data[pos] & 255)
											+ ((data[pos + 1] & 255) << 8);
									pos += 2;
									if (t <= end) {
										ang = (short) rawAngle;
										turnEnd = end;
									}
									break;

								case 34:
								case 35:
								case 36:
									int targetId = (data[pos] & 255)
											+ ((data[pos + 1] & 255) << 8);
									pos += 2;
									pendingActor = findActorById(targetId);
								case 37:
								case 38:
								case 39:
									// 34 and 37 give 1 argument, 35 and 38 give 2, 36 and 39 give
									// 3. Cases 34 to 36 fall through after reading a target id.
									int argCount = (sub - 34) % 3 + 1;
									int firstArg = -1;
									if (argCount >= 1) {
										firstArg = (data[pos] & 255)
												+ ((data[pos + 1] & 255) << 8);
										pos += 2;
									}
									if (argCount >= 2) {
										pos += 2;
									}
									if (argCount >= 3) {
										pos += 2;
									}
									// When a target actor was named, the arguments are consumed
									// but the command is not run.
									if (pendingActor != null) {
										pendingActor = null;
										break;
									}
									if (end == t) {
										switch (argCount) {
										case 2:
											switch (firstArg) {
											case 0:
												letterboxTarget = 120;
												break;

											case 1:
												letterboxTarget = 35;
												break;

											case 2:
												letterboxTarget = 0;
												break;

											case 3:
												completeLevel();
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
							stepOffsets[si][stepIdx] = pos;
						} else if (end < t) {
							stepOffsets[si][stepIdx] = pos;
						}
						if (stepOffsets[si][stepIdx] < data.length - 2) {
							ended = false;
						} else if (cmd == 3) {
							removeActor(actor);
						}
						if (moveEnd >= 0) {
							if (cmd == 1) {
								// Each frame covers the remaining distance divided by the frames
								// left, moveEnd - t + 1, so the last frame lands exactly on the target.
								// From 0 to 100 with moveEnd 9 and t 0 this moves 10; at t 9 the
								// divisor is 1 and the leftover is closed.
								cameraX += scrollDeltaX = (px - cameraX)
										/ (moveEnd - t + 1);
								cameraY += scrollDeltaY = (py - cameraY)
										/ (moveEnd - t + 1);
							} else if (actor != null) {
								actor.posX += (px - actor.posX) / (moveEnd - t + 1);
								actor.posY += (py - actor.posY) / (moveEnd - t + 1);
								actor.refresh();
							}
						}
						if (turnEnd >= 0 && actor != null) {
							actor.angle += (ang - actor.angle) / (turnEnd - t + 1);
							actor.baseAngle = actor.drawAngle = actor.sprite.rotation = actor.sprite.offset = actor.angle;
							actor.refresh();
						}
					}
				}
				// When no script is left running, the camera lock and letterboxTarget are released.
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
						letterboxTarget = 0;
					}
					// The spawn cache is emptied whenever any script ends, including cache entries
					// from scripts still running.
					for (int i = 0; i < scriptActorCount; i++) {
						scriptActors[i] = null;
					}
					scriptActorCount = 0;
					if (pendingTarget == 308) {
						pendingTarget = -1;
						completeLevel();
					}
					// The chained script starts unless a skip was requested. This script's
					// offsets are rewound to their stored start positions.
					if (chainedScript >= 0 && !skipRequested) {
						startScript(chainedScript);
						byte[][] slots = scriptTable[si];
						for (int j = 0; j < slots.length; j++) {
							byte[] data = slots[j];
							stepOffsets[si][j] = (data[data.length - 2] & 255)
									+ ((data[data.length - 1] & 255) << 8);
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
		keyPressMask |= flag;
		keysSeen |= keyPressMask;
		// keysSeen and liveKeyMask accumulate every key held since the last reset.
		liveKeyMask |= keyPressMask;
	}

	protected final void keyReleased(int key) {
		int flag = keyToFlag(key);
		keyReleaseMask |= flag;
		// Released keys are removed from the live key mask but stay in keysSeen until cleared.
		liveKeyMask &= ~keyReleaseMask;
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
		liveKeyMask = 0;
		keysSeen = 0;
		pressedKeys = 0;
		releasedKeys = 0;
		keyPressMask = 0;
		keyReleaseMask = 0;
		tapKeys = 0;
		Actor.resetActors();
	}

	public static void clearKeys(int flag) {
		liveKeyMask &= ~flag;
		keysSeen &= ~flag;
		pressedKeys &= ~flag;
		releasedKeys &= ~flag;
		keyPressMask &= ~flag;
		keyReleaseMask &= ~flag;
		tapKeys &= ~flag;
	}
	


    /**
     * Layer 0 is particleSprite0, 1 is particleSprite1, 2 any other set. Sprites are scattered over a
     * columns x rows grid with random jitter inside each cell, so a 3-column layer has cells 106
     * pixels wide.
     */
    private static void scatterSprites(Sprite source) {
        int layer = 0;
        if (source == particleSprite1) {
            layer = 1;
        } else if (source == particleSprite0) {
            layer = 0;
        } else {
            layer = 2;
        }
        int columns = source == particleSprite1 ? 3 : 5;
        int rows = source == particleSprite1 ? 4 : 5;

        for (int x = 0; x < columns; x++) {
            for (int y = 0; y < rows; y++) {
                scatterX[layer][x * rows + y] = (x * 320) / columns + TextRenderer.randomRange(0, 320 / columns);
                scatterY[layer][x * rows + y] = (y * 240) / rows + TextRenderer.randomRange(0, 240 / rows);

                scatterAnim[layer][x * rows + y] = (byte) TextRenderer.randomRange(0, 7);

                scatterAnim[layer][x * rows + y + columns * rows] = 0;
                scatterAnim[layer][x * rows + y + (columns * rows << 1)] = (byte) source.getFrameCount(scatterAnim[layer][x * rows + y]);
                scatterAnim[layer][x * rows + y + columns * rows * 3] = 0;
                scatterAnim[layer][x * rows + y + (columns * rows << 2)] = (byte) source.frameDuration(scatterAnim[layer][x * rows + y], scatterAnim[layer][x * rows + y + columns * rows]);
            }
        }
    }

    private static void animateSprites(Sprite source) {
        int layer = 0;
        int columns = 0;
        int rows = 0;

        int drawLayer = 0;
        int drawColumns = 0;
        int drawRows = 0;

        if (source == particleSprite1) {
            layer = 1;
        } else if (source == particleSprite0) {
            layer = 0;
        } else {
            layer = 2;
        }

        columns = source == particleSprite1 ? 3 : 5;
        rows = source == particleSprite1 ? 4 : 5;

        for (int x = 0; x < columns; x++) {
            for (int y = 0; y < rows; y++) {
                // Moves at 7/10 of the frame scroll for parallax, plus a 1-pixel upward drift each
                // frame.
                scatterX[layer][x * rows + y] -= (scrollDeltaX * 7) / 10;
                scatterY[layer][x * rows + y] -= (scrollDeltaY * 7) / 10;
                scatterY[layer][x * rows + y]--;

                // Java % keeps the sign, so positions stay in -319..319 and -239..239; drawing
                // again at +320 and +240 covers the gap.
                scatterX[layer][x * rows + y] %= 320;
                scatterY[layer][x * rows + y] %= 240;

                scatterAnim[layer][x * rows + y + columns * rows * 3]++;

                // The tick counter advances the frame once it reaches ticks-per-frame. The frame
                // then wraps to 0 at the frame count, and stays 0 when the count is 0 or less.
                if (scatterAnim[layer][x * rows + y + columns * rows * 3] >= scatterAnim[layer][x * rows + y + (columns * rows << 2)]) {
                    scatterAnim[layer][x * rows + y + columns * rows * 3] = 0;
                    scatterAnim[layer][x * rows + y + columns * rows]++;
                }

                if (scatterAnim[layer][x * rows + y + columns * rows] >= scatterAnim[layer][x * rows + y + (columns * rows << 1)]) {
                    scatterAnim[layer][x * rows + y + columns * rows] = 0;
                }
            }
        }

        Sprite layerSprite = source;

        if (layerSprite == particleSprite1) {
            drawLayer = 1;
        } else if (layerSprite == particleSprite0) {
            drawLayer = 0;
        } else {
            drawLayer = 2;
        }

        drawColumns = layerSprite == particleSprite1 ? 3 : 5;
        drawRows = layerSprite == particleSprite1 ? 4 : 5;

        // Full-screen clip so a clip left by earlier drawing does not cut the layer.
        graphics.setClip(0, 0, 320, 240);

        // TextRenderer the layer tiled 2x2 so wrapped positions still cover the screen
        for (int u = 0; u < 2; u++) {
            for (int v = 0; v < 2; v++) {
                for (int i = 0; i < drawColumns * drawRows; i++) {
                    layerSprite.drawFrame(graphics, scatterAnim[drawLayer][i], scatterAnim[drawLayer][i + drawColumns * drawRows], scatterX[drawLayer][i] + u * 320, scatterY[drawLayer][i] + v * 240, 0, 0, 0);
                }
            }
        }
    }

    /**
     * Any exception while reading stops loading the rest; entries already read are kept. soundData
     * and player need 16 slots.
     */
    private static void loadSounds() {

        try {
            openResource("/20");

            for (int i = 0; i < 16; i++) {

                soundData[i] = readChunk(i);
            }

            closeResource();
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        System.gc();

        for (int i = 0; i < soundData.length; i++) {
            try {

                // Each entry fails on its own: data shorter than 4 bytes, or a create/realize
                // error, is logged and skipped. A player created but not realized stays in
                // player[i].
                if (soundData[i] == null || soundData[i].length <= 0) {
                    continue;
                }

                // Pick the content type from the file signature ("RIFF" / "MThd")
                if (soundData[i][0] == 0x52 && soundData[i][1] == 0x49 && soundData[i][2] == 0x46 && soundData[i][3] == 0x46) {
                    players[i] = Manager.createPlayer(new ByteArrayInputStream(soundData[i]), "audio/x-wav");
                } else if (soundData[i][0] == 0x4d && soundData[i][1] == 0x54 && soundData[i][2] == 0x68 && soundData[i][3] == 0x64) {
                    players[i] = Manager.createPlayer(new ByteArrayInputStream(soundData[i]), "audio/midi");
                } else {
                    players[i] = Manager.createPlayer(new ByteArrayInputStream(soundData[i]), "audio/amr");
                }

                players[i].realize();
                // After realize the bytes are dropped, so only the Player holds the sound.
                soundData[i] = null;
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    /**
     * Only records the request while musicEnabled is set; a negative track, a slot with no player,
     * or the current track is ignored. A track past the player array throws.
     */
    private static void queueMusic(int track) {
        if (!musicEnabled) {
            return;
        }

        if ((track < 0) || (players[track] == null)) {
            return;
        }

        if (track == currentTrack) {
            return;
        }

        pendingTrack = track;
        trackChanged = true;
        trackPending = true;
    }

    private static void stopMusic() {
        if (currentTrack >= 0) {
            try {
                players[currentTrack].stop();
                // Rewinds so the next start plays from the beginning. currentTrack becomes -1 even
                // on failure, so a broken player is not stopped again.
                players[currentTrack].setMediaTime(0L);
                currentTrack = -1;
            } catch (Exception exception) {
                currentTrack = -1;
                exception.printStackTrace();
            }
        }
    }

    /**
     * start == -1 means no text: returns false and leaves dialog state untouched. Kinds 0, 4, 5, 7
     * show the line at start, kind 8 the lines at start and end, and other kinds the whole range.
     */
    public static boolean loadText(int kind, int table, int start, int end) {
        if (start == -1) {
            return false;
        }

        dialogMode = kind;

        if ((kind != 0) && (kind != 4) && (kind != 5) && (kind != 7)) {
            if (kind != 8) {
                // An inverted range shows one line. dialogText and dialogKinds must hold end -
                // start + 1 entries.
                if (end < start) {
                    end = start;
                }
                dialogMax = end - start + 1;

                // Each line starts with a digit giving its kind
                for (int j = 0; j < dialogMax; j++) {
                    String line = textTable[table][start + j];
                    // 0x30 is '0': "3Hello" gives kind 3 and text "Hello". An empty line throws
                    // here.
                    dialogKinds[j] = line.charAt(0) - 0x30;
                    dialogText[j] = line.substring(1, line.length()).trim();
                }

                dialogIndex = 0;

            } else {
                dialogText[0] = textTable[table][start];
                dialogText[1] = textTable[table][end];

            }
        } else {
            dialogText[0] = textTable[table][start];

        }

        dialogTick = 0;

        dialogProgress = 1;
        // Zeroing the scroll deltas stops the layer parallax in animateSprites.
        scrollDeltaX = 0;
        scrollDeltaY = 0;

        return true;
    }

    private static void drawStrip(int x, int y, int w, int h) {
        // Always spans the full 320-pixel width from x 0; only y and h are passed on.
        TextRenderer.drawPanel(graphics, 0, y, 320, h);
    }

    private static int readRangeByte() {
        // Past the end of the input this returns 0xFF instead of throwing, so a truncated payload
        // keeps decoding into wrong bytes without an exception.
        return rangeInputPos != rangeInputLength ? rangeInput[rangeInputPos++] & 0xFF : 0xFF;
    }

    // Range decoder: decodes one bit with the adaptive probability at the given index
    private static int decodeBit(int index) {
        // Probabilities are 11-bit (out of 2048). With prob 1024 and range 0xFFFFFFFF the bound is
        // 2097151 * 1024 = 2147482624, about half the range. A 0 bit raises the prob by 1/32 of
        // its distance to 2048; a 1 bit lowers it by 1/32 of itself.
        long bound = (rangeRange >> 11) * probs[index];

        if (rangeCode < bound) {
            rangeRange = bound;
            probs[index] += (2048 - probs[index]) >> 5;

            // Once the range drops below 2^24, shift in another input byte so the top byte of the
            // range stays filled.
            if (rangeRange < 16777216L) {
                rangeCode = rangeCode << 8 | readRangeByte();
                rangeRange <<= 8;
            }

            return 0;
        }

        rangeRange -= bound;
        rangeCode -= bound;
        probs[index] -= probs[index] >> 5;

        if (rangeRange < 16777216L) {
            rangeCode = rangeCode << 8 | readRangeByte();
            rangeRange <<= 8;
        }

        return 1;

    }

    /**
     * m starts at 1, so the tree uses slots base+1 .. base+2^numBits-1; subtracting the leading 1
     * gives the value. With 3 bits m ends in 8..15 and the result is 0..7.
     */
    private static int decodeBitTree(int base, int numBits) {
        int m = 1;

        for (int i = numBits; i > 0; i--) {
            m = (m << 1) + decodeBit(base + m);
        }

        return m - (1 << numBits);
    }

    /**
     * Returns the match length minus 2. Low lengths 0-7 use 8 probabilities per posState from
     * base+2, mid 8-15 use base+130, high 16-271 use 8 bits at base+258. The caller adds the 2
     * back.
     */
    private static int decodeLength(int base, int posState) {
        if (decodeBit(base) == 0) {
            return decodeBitTree(base + 2 + (posState << 3), 3);
        }

        if (decodeBit(base + 1) == 0) {
            return 8 + decodeBitTree(base + 130 + (posState << 3), 3);
        }

        return 16 + decodeBitTree(base + 258, 8);

    }

    /**
     * Bits arrive least significant first: decoding 1 then 0 for 2 bits gives symbol 1.
     */
    private static int decodeReverseBits(int base, int numBits) {
        int m = 1;
        int symbol = 0;

        for (int i = 0; i < numBits; i++) {
            int bit = decodeBit(base + m);
            m = (m << 1) + bit;
            symbol |= bit << i;
        }

        return symbol;

    }

    /**
     * Decodes a classic LZMA stream (13-byte header, then range-coded data) into lzmaOutput.
     * Probability slots in probs start at 0 (is-match), 192 (is-rep), 204/216/228 (rep choices),
     * 240 (short rep), 432 (position slots), 688 (special distances), 802 (align bits), 818 (match
     * lengths), 1332 (rep lengths) and 1846 (literals). Decoder state is static, so only one
     * decompression can run at a time.
     */
    private static void decompressLzma(byte[] data) {
        byte[] header = new byte[13];
        // Input shorter than 13 bytes makes this size negative and throws.
        byte[] payload = new byte[data.length - 13];

        System.arraycopy(data, 0, header, 0, 13);
        System.arraycopy(data, 13, payload, 0, payload.length);

        int[] props = new int[5];

        for (int i = 0; i < 5; i++) {
            props[i] = header[i] & 0xFF;
        }

        int outSize = 0;

        // Output size is bytes 5..8, little-endian. If the top byte is 0x80 or more the int goes
        // negative and the allocation below throws.
        for (int i = 0; i < 4; i++) {
            outSize += (header[i + 5] & 0xFF) << (i << 3);
        }

        // props[0] packs (pb * 5 + lp) * 9 + lc
        int remaining = props[0];
        int pbBits = 0;

        // Example: 93 = 2*45 + 0*9 + 3 gives pb 2, lp 0, lc 3.
        for (; remaining >= 45; remaining -= 45) {
            pbBits++;
        }

        int lpBits = 0;

        for (; remaining >= 9; remaining -= 9) {
            lpBits++;
        }

        int lcBits = remaining;
        // 768 literal probabilities per context. With lc 3 and lp 0 this is 1846 + 768*8 = 7990.
        int probCount = 1846 + (768 << lcBits + lpBits);
        lzmaOutput = new byte[outSize];
        probs = new short[probCount];
        int outPos = 0;

        int outLimit = lzmaOutput.length;
        int byteCount = payload.length;
        int probsBytes = probCount << 1;
        int numProbs = 1846 + (768 << lcBits + lpBits);

        short[] probsLocal = probs;

        // lzmaState is the 0..11 state and previousByte the last output byte. rep0 holds the newest
        // match distance, then rep1, rep2 and rep3 in age order. Distances are stored plus one, so
        // the initial 1 means one byte back.
        int lzmaState = 0;
        int previousByte = 0;
        int rep1 = 1;
        int rep3 = 1;
        int rep0 = 1;
        int rep2 = 1;
        int afterMatch = 0;
        int posStateMask = (1 << pbBits) - 1;
        int literalMask = (1 << lpBits) - 1;

        if (probsBytes >= numProbs << 1) {
            for (int i = 0; i < numProbs; i++) {
                probsLocal[i] = 0;
                // 1024 is half of 2048, i.e. probability 0.5 for every slot before decoding.
                probsLocal[i] += 1024;
            }

            rangeInput = payload;
            rangeInputLength = byteCount;
            rangeInputPos = 0;
            rangeCode = 0L;
            rangeRange = 4294967295L;

            // The range code starts with the first five payload bytes.
            for (int i = 0; i < 5; i++) {
                rangeCode = rangeCode << 8 | readRangeByte();
            }

            while (outPos < outLimit) {
                int posState = outPos & posStateMask;

                // 16 is-match slots per state, indexed by the low pb bits of the position.
                if (decodeBit(0 + (lzmaState << 4) + posState) == 0) {
                    // The literal table is picked by the low lp bits of the position and the top
                    // lc bits of the previous byte; with lc 3, a previous byte 0xE5 selects
                    // context 7.
                    int literalBase = 1846 + 768 * (((outPos & literalMask) << lcBits) + ((previousByte & 0xFF) >> (8 - lcBits)));

                    if (afterMatch != 0) {
                        // Literal after a match: decode against the byte at the last distance
                        int matchByte = lzmaOutput[outPos - rep0];
                        int symbol = 1;

                        do {
                            int matchBit = matchByte >> 7 & 1;
                            matchByte <<= 1;
                            // (1 + matchBit) << 8 selects one of two 256-entry sub-tables; after
                            // the first mismatch the plain table at literalBase is used.
                            int bit = decodeBit(literalBase + (1 + matchBit << 8) + symbol);
                            symbol = symbol << 1 | bit;

                            if (matchBit != bit) {
                                while (symbol < 256) {
                                    symbol = symbol << 1 | decodeBit(literalBase + symbol);
                                }

                                break;
                            }
                        } while (symbol < 256);

                        previousByte = symbol & 0xFF;
                        afterMatch = 0;
                    } else {
                        int symbol = 1;

                        do {
                            symbol = symbol << 1 | decodeBit(literalBase + symbol);
                        } while (symbol < 256);

                        previousByte = symbol & 0xFF;
                    }

                    lzmaOutput[outPos++] = (byte) previousByte;
                    // After a literal, states 0-3 drop to 0, 4-9 to lzmaState-3, and 10-11 to
                    // lzmaState-6.
                    lzmaState = lzmaState < 4 ? 0 : (lzmaState < 10 ? lzmaState - 3 : lzmaState - 6);
                } else {
                    afterMatch = 1;
                    int len;

                    if (decodeBit(192 + lzmaState) == 1) {

                        if (decodeBit(204 + lzmaState) == 0) {

                            // Short rep: copies one byte from the newest distance with no length
                            // decoded.
                            if (decodeBit(240 + (lzmaState << 4) + posState) == 0) {
                                lzmaState = lzmaState < 7 ? 9 : 11;
                                previousByte = lzmaOutput[outPos - rep0] & 0xFF;
                                lzmaOutput[outPos++] = (byte) previousByte;
                                continue;
                            }

                        } else {
                            int dist;
                            if (decodeBit(216 + lzmaState) == 0) {
                                dist = rep1;
                            } else {
                                if (decodeBit(228 + lzmaState) == 0) {
                                    dist = rep2;
                                } else {
                                    dist = rep3;
                                    rep3 = rep2;
                                }

                                // Reached only when a distance older than rep1 was picked; each
                                // picked distance moves to the front.
                                rep2 = rep1;
                            }

                            rep1 = rep0;
                            rep0 = dist;
                        }

                        len = decodeLength(1332, posState);
                        lzmaState = lzmaState < 7 ? 8 : 11;
                    } else {
                        rep3 = rep2;
                        rep2 = rep1;
                        rep1 = rep0;
                        lzmaState = lzmaState < 7 ? 7 : 10;
                        len = decodeLength(818, posState);
                        int lenState = len < 4 ? len : 3;
                        int posSlot = decodeBitTree(432 + (lenState << 6), 6);

                        if (posSlot >= 4) {
                            // Example: posSlot 9 gives 3 extra bits over a base of 3 << 3 = 24, so
                            // distances 24..31 before the +1.
                            int distBits = (posSlot >> 1) - 1;
                            rep0 = (2 | posSlot & 1) << distBits;

                            if (posSlot < 14) {
                                rep0 = rep0 + decodeReverseBits(688 - posSlot - 1 + rep0, distBits);
                            } else {
                                // Direct bits are read without probabilities
                                int directBits = distBits - 4;
                                long range = rangeRange;
                                long code = rangeCode;
                                int dist = 0;

                                for (int rd = directBits; rd > 0; rd--) {
                                    range >>= 1;
                                    dist <<= 1;

                                    if (code >= range) {
                                        code -= range;
                                        dist |= 1;
                                    }

                                    if (range < 16777216L) {
                                        range <<= 8;
                                        code = code << 8 | readRangeByte();
                                    }
                                }

                                rangeRange = range;
                                rangeCode = code;
                                // Direct bits give everything above the low 4 bits; the align
                                // table at 802 supplies those 4. posSlot 14 has 6 extra bits: 2
                                // direct and 4 aligned.
                                rep0 += dist << 4;
                                rep0 += decodeReverseBits(802, 4);
                            }
                        } else {
                            rep0 = posSlot;
                        }

                        rep0++;
                    }

                    // Minimum match length is 2. The copy loop stops at outLimit, so a match
                    // running past the declared size is cut short.
                    len += 2;

                    do {
                        // A distance larger than what has been written makes this index negative
                        // and throws; openCompressedResource then returns null.
                        previousByte = lzmaOutput[outPos - rep0] & 0xFF;
                        lzmaOutput[outPos++] = (byte) previousByte;

                        if (--len <= 0) {
                            break;
                        }
                    } while (outPos < outLimit);
                }
            }
        }

        // lzmaOutput is kept for the caller, who must take it before the next call overwrites it.
        probs = null;
        rangeInput = null;
        System.gc();
    }

    /**
     * Returns null on any failure: missing resource, short read or bad data.
     */
    private static InputStream openCompressedResource(String filename) {
        InputStream lzmaStream = null;

        try {
            // Resource layout: 4-byte length, then the LZMA data
            DataInputStream dis = new DataInputStream(filename.getClass().getResourceAsStream(filename));
            int size = dis.readInt();
            byte[] compressedData = new byte[size];
            dis.readFully(compressedData);
            dis.close();
            decompressLzma(compressedData);
            lzmaStream = new ByteArrayInputStream(lzmaOutput);
            // Drops the static reference; the returned stream is the only holder of the data.
            lzmaOutput = null;
        } catch (Exception ignored) {
            return null;
        }

        return lzmaStream;
    }

    static void startFade(int frames, int style, int color) {
        fadeActive = true;
        fadeRemaining = frames;
        TextRenderer.fadeFrames = frames;

        fadeColor = color;

        fadeMode = style;

        // fadeMode 1 stores the remaining amount negated, while TextRenderer.fadeFrames keeps the
        // value as given.
        if (fadeMode == 1) {
            fadeRemaining = -fadeRemaining;
        }
    }

    private static void stopFade() {
        fadeActive = false;
        fadeRemaining = 0;
    }

    /**
     * First match wins and a new Item built from it is returned, not the list entry itself; null
     * when none matches. Every itemCatalogue entry must be non-null.
     */
    public static Item copyItemByName(String name) {
        for (int i = 0; i < itemCatalogue.length; i++) {
            Item item = itemCatalogue[i];
            if (item.getName().equals(name)) {
                return new Item(item);
            }
        }

        return null;
    }

    public static Item copyItemById(int id) {
        for (int j = 0; j < itemCatalogue.length; j++) {
            Item item = itemCatalogue[j];
            if (item.getId() == id) {
                return new Item(item);
            }
        }

        return null;
    }

    /**
     * Needs at least two names and bagSize of 2 or more. Slots 0 and 1 take names[0] and
     * names[1]; the rest stay placeholders with id -1. A name that is not found leaves its slot
     * null, and both null and a negative id count as empty elsewhere.
     */
    public static void initSlots(String[] names) {
        if (itemIconSprite == null) {
            itemIconSprite = sprites[17];
        }
        bagItems = null;
        bagItems = new Item[bagSize];

        for (int i = 0; i < bagItems.length; i++) {
            bagItems[i] = new Item();
            bagItems[i].setId(-1);
            bagItems[i].reset();
        }

        weaponSlot = 0;
        armourSlot = 1;

        String weaponName = names[0];
        String armourName = names[armourSlot];

        bagItems[0] = null;
        bagItems[armourSlot] = null;
        bagItems[0] = copyItemByName(weaponName);
        bagItems[armourSlot] = copyItemByName(armourName);

        if ((bagItems[0] != null) && (bagItems[0].getId() >= 0)) {
            bagItems[0].setEquipped(true);
        }

        if ((bagItems[armourSlot] != null) && (bagItems[armourSlot].getId() >= 0)) {
            bagItems[armourSlot].setEquipped(true);
        }
    }

    /**
     * Fills the first empty slot (null or negative id); false when every slot is taken.
     */
    public static boolean addSlot(Item item) {
        for (int i = 0; i < bagItems.length; i++) {
            if ((bagItems[i] == null) || (bagItems[i].getId() < 0)) {
                bagItems[i] = new Item(item);
                return true;
            }
        }

        return false;
    }

    /**
     * Clears only the first slot with a matching id.
     */
    private static boolean removeSlot(Item item) {
        for (int i = 0; i < bagItems.length; i++) {
            if ((bagItems[i] != null) && (bagItems[i].getId() >= 0)) {
                if (bagItems[i].getId() == item.getId()) {
                    bagItems[i] = null;
                    return true;
                }
            }
        }

        return false;
    }

    private static boolean clearSlot(int index) {
        // A negative index throws.
        if (index < bagItems.length) {
            bagItems[index] = null;
            return true;
        }

        return false;
    }

    private static boolean swapSlots(int first, int second) {
        // Swaps only when both indexes are in range and both slots are occupied; the first entry
        // goes in as a new Item built from it.
        if (first < bagItems.length && second < bagItems.length
                && bagItems[first] != null && bagItems[first].getId() >= 0
                && bagItems[second] != null && bagItems[second].getId() >= 0) {
            Item swap = new Item(bagItems[first]);
            bagItems[first] = bagItems[second];
            bagItems[second] = swap;
            return true;
        }

        return false;
    }

    public static boolean removeSlotWithId(int id) {
        for (int j = 0; j < bagItems.length; j++) {
            if ((bagItems[j] != null) && (bagItems[j].getId() >= 0)) {
                if (bagItems[j].getId() == id) {
                    bagItems[j] = null;
                    return true;
                }
            }
        }

        return false;
    }

    private static boolean removeSlotPair(int[] ids) {
        // Short-circuits: if the first id is missing the second is left alone. If only the second
        // is missing, the first stays removed and the result is false.
        if (removeSlotWithId(ids[0]) && removeSlotWithId(ids[1])) {
            return true;
        }

        return false;
    }

    // Returns the ids of the two items the given recipe needs, -1 where missing
    private int[] ingredientsForRecipe(int recipe) {
        int[] result = {-1, -1};

        selectedRecipe = recipe;

        // Only occupied slots count. pair[0] gets the first id of the recipe and pair[1] the second;
        // an unknown recipe returns {-1, -1}.
        switch (selectedRecipe) {
            case 0: {
                int[] pair;
                int count;

                pair = new int[2];
                pair[0] = -1;
                pair[1] = -1;
                count = bagItems.length;

                for (int j = 0; j < count; j++) {
                    Item item = bagItems[j];
                    if ((item == null) || (item.getId() < 0)) {
                        continue;
                    }

                    if (item.getId() == 36) {
                        pair[0] = 36;
                        continue;
                    }

                    if (item.getId() == 26) {
                        pair[1] = 26;
                    }
                }

                return pair;
            }

            case 1: {
                int[] pair;
                int count;

                pair = new int[2];
                pair[0] = -1;
                pair[1] = -1;
                count = bagItems.length;

                for (int j = 0; j < count; j++) {
                    Item item = bagItems[j];

                    if ((item == null) || (item.getId() < 0)) {
                        continue;
                    }

                    if (item.getId() == 38) {
                        pair[0] = 38;
                        continue;
                    }

                    if (item.getId() == 28) {
                        pair[1] = 28;
                    }
                }

                return pair;
            }

            case 2: {
                int[] pair;
                int count;

                pair = new int[2];
                pair[0] = -1;
                pair[1] = -1;
                count = bagItems.length;

                for (int j = 0; j < count; j++) {
                    Item item = bagItems[j];

                    if ((item == null) || (item.getId() < 0)) {
                        continue;
                    }

                    if (item.getId() == 40) {
                        pair[0] = 40;
                        continue;
                    }

                    if (item.getId() == 29) {
                        pair[1] = 29;
                    }
                }

                return pair;
            }

            case 3: {
                int[] pair;
                int count;

                pair = new int[2];
                pair[0] = -1;
                pair[1] = -1;
                count = bagItems.length;

                for (int j = 0; j < count; j++) {
                    Item item = bagItems[j];

                    if ((item == null) || (item.getId() < 0)) {
                        continue;
                    }

                    if (item.getId() == 40) {
                        pair[0] = 40;
                        continue;
                    }

                    if (item.getId() == 31) {
                        pair[1] = 31;
                    }
                }

                return pair;
            }

            case 4: {
                int[] pair;
                int count;

                pair = new int[2];
                pair[0] = -1;
                pair[1] = -1;
                count = bagItems.length;

                for (int j = 0; j < count; j++) {
                    Item item = bagItems[j];

                    if ((item == null) || (item.getId() < 0)) {
                        continue;
                    }

                    if (item.getId() == 38) {
                        pair[0] = 38;
                        continue;
                    }

                    if (item.getId() == 32) {
                        pair[1] = 32;
                    }
                }

                return pair;
            }

            case 5: {
                int[] pair;
                int count;

                pair = new int[2];
                pair[0] = -1;
                pair[1] = -1;
                count = bagItems.length;

                for (int j = 0; j < count; j++) {
                    Item item = bagItems[j];

                    if ((item == null) || (item.getId() < 0)) {
                        continue;
                    }

                    if (item.getId() == 36) {
                        pair[0] = 36;
                        continue;
                    }

                    if (item.getId() == 35) {
                        pair[1] = 35;
                    }
                }

                return pair;
            }

            default:
                break;
        }

        return result;

    }



   private void paintBagScreen() {
      graphics.setClip(0, 0, 320, 240);
      hudSprite.drawFrame(graphics, 14, 0, 0, 0, 0, 0, 0);
      TextRenderer.drawStyledText(graphics, textTable[0][29], 160, 13, 16711680, 1);
      graphics.setClip(gridX, 45, cellWidth * gridColumns + 1, cellHeight * visibleRows + 1);
      graphics.setClip(gridX, 45, cellWidth * gridColumns + 3, cellHeight * visibleRows + 3);
      graphics.setColor(12632256);

      int i;
      for(i = 0; i <= gridRows; ++i) {
         graphics.drawLine(gridX + 2, 45 + i * cellHeight + 2, 2 + gridX + cellWidth * gridColumns, 45 + i * cellHeight + 2);
      }

      for(i = 0; i <= gridColumns; ++i) {
         graphics.drawLine(gridX + i * cellWidth + 2, 47, gridX + i * cellWidth + 2, 45 + cellHeight * gridRows + 2);
      }

      for(i = 0; i < cellTotal; ++i) {
         // Cells fill row by row. With 3 columns, cell 7 is column 1, row 2: x = gridX +
         // cellWidth, y = 45 + 2 * cellHeight + gridOffsetY.
         int cellX = gridX + i % gridColumns * cellWidth;
         // gridOffsetY moves by one cellHeight for each scrolled row, so scrolled-away rows are drawn
         // above the clip set below.
         int cellY = 45 + i / gridColumns * cellHeight + gridOffsetY;
         // Cells past the end of bagItems are drawn empty but can still show the selection
         // frame.
         if(i < bagItems.length) {
            Item item;
            // A null entry or a negative id marks an empty slot.
            if((item = bagItems[i]) != null && item.getId() >= 0) {
               graphics.setClip(gridX, 45, cellWidth * gridColumns + 2, cellHeight * visibleRows + 2);
               // Background frame priority: equipped, then ranked, then selected, then plain.
               if(item.isEquipped()) {
                  itemIconSprite.drawAnimation(graphics, 42, false, cellX + 3, cellY + 3, 0);
               } else if(item.getForgeLevel() > 0) {
                  itemIconSprite.drawAnimation(graphics, 43, false, cellX + 3, cellY + 3, 0);
               } else if(selectedCell == i) {
                  itemIconSprite.drawAnimation(graphics, 44, false, cellX + 3, cellY + 3, 0);
               } else {
                  itemIconSprite.drawAnimation(graphics, 41, false, cellX + 3, cellY + 3, 0);
               }

               itemIconSprite.drawAnimation(graphics, item.getId(), false, cellX + 4, cellY + 4, 0);
            }

            // item can still be null here, so the null and id checks are repeated.
            if(selectedCell == i && item != null && item.getId() >= 0) {
               StringBuffer stringBuilder = new StringBuffer();
               if(item.getType() == 1) {
                  if(item.getForgeLevel() == 1) {
                     stringBuilder.append(new StringBuffer(String.valueOf(textTable[0][69])).append(item.getName()).toString());
                  } else if(item.getForgeLevel() == 2) {
                     stringBuilder.append(new StringBuffer(String.valueOf(textTable[0][70])).append(item.getName()).toString());
                  } else if(item.getForgeLevel() == 3) {
                     stringBuilder.append(new StringBuffer(String.valueOf(textTable[0][71])).append(item.getName()).toString());
                  } else {
                     stringBuilder.append(item.getName());
                  }

                  stringBuilder.append(new StringBuffer("^").append(textTable[0][104]).append(":").append(item.getMinValue()).append("-").append(item.getMaxValue()).toString());
                  stringBuilder.append(new StringBuffer("^").append(textTable[0][45]).append(":").append(item.getPrice()).toString());

                  // effects holds (type, value) pairs. Negative types are skipped, and a trailing
                  // unpaired element is ignored.
                  for(int j = 0; j < item.attributes.length - 1; j += 2) {
                     if(item.attributes[j] >= 0) {
                        if(item.attributes[j] == 0) {
                           stringBuilder.append(new StringBuffer("^").append(textTable[0][48]).append(Item.formatAttribute(item.attributes[j], item.attributes[j + 1])).toString());
                        } else if(item.attributes[j] == 1) {
                           stringBuilder.append(new StringBuffer("^").append(textTable[0][50]).append(Item.formatAttribute(item.attributes[j], item.attributes[j + 1])).toString());
                        } else if(item.attributes[j] == 2) {
                           stringBuilder.append(new StringBuffer("^").append(textTable[0][51]).append(Item.formatAttribute(item.attributes[j], item.attributes[j + 1])).toString());
                        }
                     }
                  }
               } else if(item.getType() == 2) {
                  if(item.getForgeLevel() == 1) {
                     stringBuilder.append(new StringBuffer(String.valueOf(textTable[0][69])).append(item.getName()).toString());
                  } else if(item.getForgeLevel() == 2) {
                     stringBuilder.append(new StringBuffer(String.valueOf(textTable[0][70])).append(item.getName()).toString());
                  } else if(item.getForgeLevel() == 3) {
                     stringBuilder.append(new StringBuffer(String.valueOf(textTable[0][71])).append(item.getName()).toString());
                  } else {
                     stringBuilder.append(item.getName());
                  }

                  stringBuilder.append(new StringBuffer("^").append(textTable[0][77]).append(":").append(item.getDefense()).toString());
                  stringBuilder.append(new StringBuffer("^").append(textTable[0][45]).append(":").append(item.getPrice()).toString());

                  for(int j = 0; j < item.attributes.length - 1; j += 2) {
                     if(item.attributes[j] >= 0) {
                        if(item.attributes[j] == 3) {
                           stringBuilder.append(new StringBuffer("^").append(textTable[0][53]).append(Item.formatAttribute(item.attributes[j], item.attributes[j + 1])).toString());
                        } else if(item.attributes[j] == 4) {
                           stringBuilder.append(new StringBuffer("^").append(textTable[0][54]).append(Item.formatAttribute(item.attributes[j], item.attributes[j + 1])).toString());
                        } else if(item.attributes[j] == 5) {
                           stringBuilder.append(new StringBuffer("^").append(textTable[0][57]).append(Item.formatAttribute(item.attributes[j], item.attributes[j + 1])).toString());
                        }
                     }
                  }
               } else if(item.getType() == 3) {
                  stringBuilder.append(item.getName());
                  stringBuilder.append(new StringBuffer("^").append(textTable[0][104]).append(":").append(item.getMinValue()).append("-").append(item.getMaxValue()).toString());
                  stringBuilder.append(new StringBuffer("^").append(textTable[0][80]).append(":").append(item.getFirstBonus()).toString());
                  stringBuilder.append(new StringBuffer("^").append(textTable[0][81]).append(":").append(item.getSecondBonus()).toString());
                  // This joins with a space instead of "^", so the defence bonus shares a segment
                  // with the second bonus.
                  stringBuilder.append(new StringBuffer(" ").append(textTable[0][77]).append(":").append(item.getDefenseBonus()).toString());
                  stringBuilder.append(new StringBuffer("^").append(textTable[0][45]).append(":").append(item.getPrice()).toString());
               } else if(item.getType() == 4) {
                  stringBuilder.append(item.getName());
                  if(item.getId() == 24) {
                     stringBuilder.append(new StringBuffer("^").append(textTable[0][79]).append("HP:").append(item.getHpPercent()).append("%").toString());
                  } else if(item.getId() == 25) {
                     stringBuilder.append(new StringBuffer("^").append(textTable[0][79]).append("MP:").append(item.getMpPercent()).append("%").toString());
                  }

                  stringBuilder.append(new StringBuffer("^").append(textTable[0][45]).append(":").append(item.getPrice()).toString());
                  stringBuilder.append(new StringBuffer("^").append(item.getDescription()).toString());
               } else if(item.getType() == 5) {
                  stringBuilder.append(item.getName());
                  stringBuilder.append(new StringBuffer("^").append(textTable[0][45]).append(":").append(item.getPrice()).toString());
                  stringBuilder.append(new StringBuffer("^").append(item.getDescription()).toString());
               }

               graphics.setClip(0, 160, 320, 70);
               String text = stringBuilder.toString();
               int lineCount;
               // Up to 4 lines are drawn still; longer text scrolls.
               if((lineCount = TextRenderer.countLines(text)) <= 4) {
                  TextRenderer.drawMultilineText(graphics, text, gridX + 10, 160, 16753920, 4);
               } else {
                  // long descriptions scroll upwards and restart once fully out of view
                  --textScroll;
                  int textY = 160 + textScroll + 72;
                  TextRenderer.drawMultilineText(graphics, stringBuilder.toString(), gridX + 10, textY, 16753920, 4);
                  // The text starts at y = 232 + textScroll and climbs one pixel per frame; it
                  // restarts once fully above the area. With 6 lines, the reset happens when
                  // textScroll passes -180.
                  if(textScroll < -(72 + lineCount * 18)) {
                     textScroll = 0;
                  }
               }
            }
         }

         if(selectedCell == i) {
            graphics.setClip(cellX, cellY, cellWidth + 4, cellHeight + 4);
            itemIconSprite.drawAnimation(graphics, 45, true, cellX + 2, cellY + 2, 0);
         }
      }

      graphics.setClip(0, 0, 320, 240);
      // While the action menu is open it covers the scroll arrows. Otherwise frame 10 shows on
      // every row but the first and frame 11 on every row but the last.
      if(currentMenu == 13) {
         drawMenu(currentMenu, 160);
      } else if(selectedRow > 0 && selectedRow < gridRows - 1) {
         hudSprite.drawAnimation(graphics, 10, true, gridX - 10, 60, 0);
         hudSprite.drawAnimation(graphics, 11, true, gridX - 10, 149, 0);
      } else if(selectedRow == 0) {
         hudSprite.drawAnimation(graphics, 11, true, gridX - 10, 149, 0);
      } else if(selectedRow == gridRows - 1) {
         hudSprite.drawAnimation(graphics, 10, true, gridX - 10, 60, 0);
      }

      if(currentMenu == 7) {
         showMessage(textTable[0][18], "");
         if(isKeyDown(16388)) {
            // A row up is only possible from row 1 or lower. The view scrolls back one row when
            // the selection rises above scrollRow.
            if(selectedCell >= gridColumns) {
               selectedCell -= gridColumns;
               selectedRow = selectedCell / gridColumns;
               if(selectedRow < scrollRow && scrollRow > 0) {
                  --scrollRow;
                  gridOffsetY += cellHeight;
               }
            }
         } else if(isKeyDown(33024)) {
            if(selectedCell < cellTotal - gridColumns) {
               selectedCell += gridColumns;
               selectedRow = selectedCell / gridColumns;
               // The view scrolls forward when the selection passes the last visible row. With 3
               // visible rows and scrollRow 0, moving to row 3 sets scrollRow 1 and gridOffsetY
               // -cellHeight.
               if(selectedRow < gridRows && selectedRow >= scrollRow + visibleRows) {
                  ++scrollRow;
                  gridOffsetY -= cellHeight;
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
            Item item;
            if(isKeyDown(196640) && (item = bagItems[selectedCell]) != null && item.getId() >= 0) {
               // Created on first use. Index 0 is use (kind 4 only), 1 is equip (kinds 1 and 2), 2
               // is the canUseItem action, and 3 is always enabled. An equipped item disables 0 to 2.
               if(actionFlags == null) {
                  actionFlags = new boolean[4];
               }

               if(item.isEquipped()) {
                  actionFlags[0] = false;
                  actionFlags[1] = false;
                  actionFlags[2] = false;
               } else {
                  if(item.getType() == 4) {
                     actionFlags[0] = true;
                     actionFlags[1] = false;
                  } else {
                     actionFlags[0] = false;
                     if(item.getType() == 1 || item.getType() == 2) {
                        actionFlags[1] = true;
                     } else {
                        actionFlags[1] = false;
                     }
                  }

                  actionFlags[2] = true;
               }

               actionFlags[3] = true;
               // Stays on this screen but switches input and drawing to the action menu with its
               // cursor at the top.
               currentMenu = 13;
               menuCursor = 0;
            }
         }
      } else if(currentMenu == 13) {
         if(isKeyDown(16388)) {
            --menuCursor;
            if(menuCursor < 0) {
               // The cursor wraps through the options of menuItems[13].
               menuCursor = menuItems[currentMenu].length - 1;
            }
         } else if(isKeyDown(33024)) {
            ++menuCursor;
            if(menuCursor >= menuItems[currentMenu].length) {
               menuCursor = 0;
            }
         } else if(isKeyDown(262144)) {
            // Going back closes the menu without acting on the item.
            currentMenu = 7;
         } else if(isKeyDown(196640)) {
            Item item;
            if((item = bagItems[selectedCell]) != null && item.getId() >= 0) {
               // A disabled option only shows message 92. Successful actions show message 91.
               if(actionFlags[menuCursor]) {
                  byte equipDone;
                  int slot;
                  switch(menuCursor) {
                  case 0:
                     if(item.getId() != 24 && item.getId() != 25 || !clearSlot(selectedCell)) {
                        break;
                     }

                     if(item.getId() == 24) {
                        // Multiplying before dividing keeps the percentage from truncating to
                        // zero. 30% of max 250 gives 30 * 250 / 100 = 75, while 30 / 100 * 250
                        // would give 0.
                        player.restoreHp(item.getHpPercent() * player.getMaxHp() / 100);
                     } else if(item.getId() == 25) {
                        player.restoreMp(item.getMpPercent() * player.getMaxMp() / 100);
                     }

                     (new MessageBox()).show(textTable[0][91], 8, true);
                     break;
                  case 1:
                     slot = selectedCell;
                     equipDone = 0;
                     if(slot < bagItems.length && bagItems[slot] != null && bagItems[slot].getId() >= 0) {
                        if(bagItems[slot].getType() == 1) {
                           // A kind-1 item goes to slot 0 and a kind-2 item to slot armourSlot.
                           // The current occupant is unequipped before the new item is equipped,
                           // so an item already in its slot stays equipped, and stats are
                           // refreshed after the swap so they see the new layout.
                           bagItems[0].setEquipped(false);
                           bagItems[slot].setEquipped(true);
                           swapSlots(slot, 0);
                           player.refreshStats();
                           equipDone = 1;
                        } else if(bagItems[slot].getType() == 2) {
                           bagItems[armourSlot].setEquipped(false);
                           bagItems[slot].setEquipped(true);
                           swapSlots(slot, armourSlot);
                           player.refreshStats();
                           equipDone = 1;
                        }
                     }

                     if(equipDone != 0) {
                        (new MessageBox()).show(textTable[0][91], 8, true);
                     }
                     break;
                  case 2:
                     if(clearSlot(selectedCell)) {
                        (new MessageBox()).show(textTable[0][91], 8, true);
                     }
                     break;
                  default:
                     break;
                  }
               } else {
                  (new MessageBox()).show(textTable[0][92], 8, true);
               }
            }

            // Every confirm returns to the grid, whether or not an action ran.
            currentMenu = 7;
         }
      }
   }

    /**
     * Draws the buy grid and handles input in the same call, once per frame. State 8 moves the
     * cell cursor; state 9 drives the buy menu for the selected cell.
     */
    private void paintBuyScreen() {
        graphics.setClip(0, 0, 320, 240);
        hudSprite.drawFrame(graphics, 14, 0, 0, 0, 0, 0, 0);
        TextRenderer.drawStyledText(graphics, textTable[0][33] , 160, 14 - 1, 16711680, 1);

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
            // shifted by gridOffsetY.
            int cellY = 45 + cell / gridColumns * cellHeight + gridOffsetY;
            if (cell < shopItems.length) {
                Item item = shopItems[cell];
                if (item != null && item.getId() >= 0) {
                    // The clip is reset for each drawn item because the details text and the
                    // selection frame below set their own clips.
                    graphics.setClip(gridX, 45, cellWidth * gridColumns + 2, cellHeight * visibleRows + 2);
                    if (selectedCell == cell) {
                        // Frame 44 is the highlighted background and 41 the normal one. The item's
                        // own icon frame is its id, drawn one pixel further in.
                        itemIconSprite.drawAnimation(graphics, 44, false, cellX + 3, cellY + 3, 0);
                    } else {
                        itemIconSprite.drawAnimation(graphics, 41, false, cellX + 3, cellY + 3, 0);
                    }
                    itemIconSprite.drawAnimation(graphics, item.getId(), false, cellX + 4, cellY + 4, 0);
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
                            TextRenderer.drawMultilineText(graphics, text, gridX + 10, 160, 16753920, 4);
                        } else {
                            /* Too long for the text box: scroll it upwards */
                            textScroll--;
                            // The text starts 72 pixels down (y 232, just under the box) and
                            // climbs one pixel per frame. With lineCount 6 it wraps back once
                            // textScroll drops below -180.
                            int textY = 160 + textScroll + 72;
                            TextRenderer.drawMultilineText(graphics, buffer.toString(), gridX + 10, textY, 16753920, 4);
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
                itemIconSprite.drawAnimation(graphics, 45, true, cellX + 2, cellY + 2, 0);
            }
        }

        graphics.setClip(0, 0, 320, 240);
        
        // While the buy menu is open it replaces the scroll arrows.
        if (currentMenu == 9) {
            drawMenu(currentMenu, 160);
            
        } else {
            /* Scroll arrows */
            if ((selectedRow > 0) && (selectedRow < gridRows - 1)) {
                // The arrows follow selectedRow, not scrollRow. Frame 10 at y 60 is drawn when
                // rows lie above the selection, and frame 11 at y 149 when rows lie below it.
                hudSprite.drawAnimation(graphics, 10, true, gridX - 10, 60, 0);
                hudSprite.drawAnimation(graphics, 11, true, gridX - 10, 90 + 59, 0);
            } else if (selectedRow == 0) {
                hudSprite.drawAnimation(graphics, 11, true, gridX - 10, 149, 0);
            } else if (selectedRow == gridRows - 1) {
                hudSprite.drawAnimation(graphics, 10, true, gridX - 10, 60, 0);
            }
        }

        if (currentMenu == 8) {
            showMessage(textTable[0][18], textTable[0][135]);
            if (isKeyDown(16388)) {
                /* Scroll up? */
                if (selectedCell >= gridColumns) {
                    selectedCell -= gridColumns;
                    selectedRow = selectedCell / gridColumns;

                    // Scrolls up only once the selection moves above the first visible row.
                    if (selectedRow < scrollRow && scrollRow > 0) {
                        scrollRow--;
                        gridOffsetY += cellHeight;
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
                    // gridOffsetY to -cellHeight.
                    if (selectedRow < gridRows && selectedRow >= scrollRow + visibleRows) {
                        scrollRow++;
                        gridOffsetY -= cellHeight;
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
                if (selectedCell < shopItems.length) {
                    currentMenu = 9;
                    menuCursor = 0;
                }
            }
        }
        else if (currentMenu == 9) {
            /* Navigate buy menu */
            if (isKeyDown(16388)) {
                if (--menuCursor < 0) {
                    // Wraps to the last entry of the current state's menu row.
                    menuCursor = menuItems[currentMenu].length - 1;
                }
            }
            else if (isKeyDown(33024)) {
                if (++menuCursor >= menuItems[currentMenu].length) {
                    menuCursor = 0;
                }
            }
            else if (isKeyDown(262144)) {
                currentMenu = 8;
            }
            else if (isKeyDown(196640)) {
                switch (menuItems[currentMenu][menuCursor]) {
                    case MENU_BUY:
                        Item item =  null;
                        if (selectedCell < shopItems.length) {
                            item = shopItems[selectedCell];
                            if (item != null&&item.getId()>=0) {
                               // Counts free inventory slots; only cases 24 and 25 use it.
                               int freeSlotCount=0;
                           
                                try {
                               
                            switch(item.getId()) {
                                case 6:
                               
                                  /* Paid items: check for a free slot before asking for payment */
                                  if(addSlot(item))
                                      {
                                         // The addSlot above only tests for a free slot. The item
                                         // is taken back at once, so nothing is granted unless the
                                         // dialog returns true.
                                         removeSlot(item);
                                         if (ConfirmDialog.confirm(InfunGOH.instance, this, "购买神器提尔之剑，只需2元！", "212","01","04","01",20)) {
                                                  // On confirmation the item is removed and then added
                                                  // again, leaving the slot filled.
                                                  removeSlot(item);
                                          addSlot(item);
                                          }
                                          
                                    
                                         }
                                         else
                                         {
                                            MessageBox mb = new MessageBox();
                                            mb.show(textTable[0][94], 8, true);
                                         }                                  
                                   break;
                                case 7:
                                  if(addSlot(item))
                                      {
                                         removeSlot(item);
                                        if (ConfirmDialog.confirm(InfunGOH.instance, this, "购买神器银槲之剑，只需2元！", "212","01","05","01",20)) {
                                            removeSlot(item);
                                            addSlot(item);
                      
                                      } 
                                      }
                                              else
                                         {
                                            MessageBox mb = new MessageBox();
                                            mb.show(textTable[0][94], 8, true);
                                         }                              
                                   break;
                                case 8:
                                  if(addSlot(item))
                                      {
                                         removeSlot(item);
                                                  if (ConfirmDialog.confirm(InfunGOH.instance, this, "购买神器格拉墨，只需2元！", "212","01","06","01",20)) {
                                                  removeSlot(item);
                                                  addSlot(item);
                                     
                                      }  
                                    }
                                else
                                         {
                                            MessageBox mb = new MessageBox();
                                            mb.show(textTable[0][94], 8, true);
                                         }                               
                                    break;
                                 case 15:
                                      if(addSlot(item))
                                      {
                                         removeSlot(item);
                                                  if (ConfirmDialog.confirm(InfunGOH.instance, this, "购买神器阿斯嘉特之墙，只需2元！", "212","01","07","01",20)) {
                                                  removeSlot(item);
                                                  addSlot(item);
                                      }
                                      }
                                else
                                         {
                                            MessageBox mb = new MessageBox();
                                            mb.show(textTable[0][94], 8, true);
                                         }                               
                                    break;
                                case 16:
                                      if(addSlot(item))
                                      {
                                         removeSlot(item);
                                                  if (ConfirmDialog.confirm(InfunGOH.instance, this, "购买神器女武神战甲，只需2元！", "212","01","08","01",20)) {
                                                  removeSlot(item);
                                                  addSlot(item);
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
                                    for(int i=0;i<bagItems.length;i++)  
                                           {
                                            if(bagItems[i]==null||bagItems[i].getId()<0)
                                           {
                                            freeSlotCount++;         
                                           }
                                        if(freeSlotCount>=5)
                                           {
                                            break;
                                           }
                                        }
                                       if(freeSlotCount<5)  
                                       {
                                         // This is the same message shown when addSlot finds no
                                         // room.
                                         MessageBox mb = new MessageBox();
                                         mb.show(textTable[0][94], 8, true);
                                       }  
                                      else
                                       {
                                                  if (ConfirmDialog.confirm(InfunGOH.instance, this, "购买5个药剂瓶，只需2元！", "212","01","02","01",20)) {
                                         // Five copies are added only after the dialog confirms.
                                         // The free-slot count above is what guarantees room for
                                         // them.
                                         for(int i = 0;i<5;i++)
                                         {   
                                              addSlot(item);  
                                              
                                         }
                                            // Recorded after the five copies are granted, not
                                            // before.
                                            ConfirmDialog.record("02",0);
                                      }}                                
                                    break;
                                case 25:
                                    for(int i=0;i<bagItems.length;i++)
                                       {
                                        if(bagItems[i]==null||bagItems[i].getId()<0)
                                        {
                                        freeSlotCount++;         
                                        }
                                        if(freeSlotCount>=5)
                                        {
                                        break;
                                        }
                                        }                                  
                                       if(freeSlotCount<5)
                                       {
                                         MessageBox mb = new MessageBox();
                                         mb.show(textTable[0][94], 8, true);
                                       }
                                        else
                                        {
                                                  if (ConfirmDialog.confirm(InfunGOH.instance, this, "购买5个活力药水，只需2元！", "212","01","03","01",20)) {
                                         for(int i = 0;i<5;i++)
                                         {   
                                              addSlot(item);  
                                         }
                                         ConfirmDialog.record("03",0);
                                      }}                             
                                    break;
                                default:
                                     // Gold is checked first and deducted only after addSlot
                                     // succeeds, so a full inventory costs nothing.
                                     if (player.getGold() >= item.getPrice()) {
                                        if(addSlot(item))
                                        {
                                         player.addGold(-item.getPrice());
                                       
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
                 currentMenu = 8;
                  
            }
        }
}
    /**
     * Draws the sell grid over the player's inventory and handles input once per frame. State 8
     * moves the cursor; state 10 drives the sell menu.
     */
    private void paintSellScreen() {
        graphics.setClip(0, 0, 320, 240);
        hudSprite.drawFrame(graphics, 14, 0, 0, 0, 0, 0, 0);
        TextRenderer.drawStyledText(graphics, textTable[0][34], 160, 14 - 1, 16711680, 1);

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
            int cellY = 45 + cell / gridColumns * cellHeight + gridOffsetY;
            if (cell < bagItems.length) {
                Item item = bagItems[cell];
                if (item != null && item.getId() >= 0) {
                    graphics.setClip(gridX, 45, cellWidth * gridColumns + 2, cellHeight * visibleRows + 2);
                    // Background priority is equipped (42), then graded (43), then selected (44),
                    // then normal (41). An equipped or graded item never shows the highlight
                    // background.
                    if (item.isEquipped()) {
                        itemIconSprite.drawAnimation(graphics, 42, false, cellX + 3, cellY + 3, 0);
                    } else if (item.getForgeLevel() > 0) {
                        itemIconSprite.drawAnimation(graphics, 43, false, cellX + 3, cellY + 3, 0);
                    } else if (selectedCell == cell) {
                        itemIconSprite.drawAnimation(graphics, 44, false, cellX + 3, cellY + 3, 0);
                    } else {
                        itemIconSprite.drawAnimation(graphics, 41, false, cellX + 3, cellY + 3, 0);
                    }
                    itemIconSprite.drawAnimation(graphics, item.getId(), false, cellX + 4, cellY + 4, 0);
                }
                if (selectedCell == cell && item != null && item.getId() >= 0) {
                    /* '^' starts a new line in the details text; items sell for half their price */
                    StringBuffer buffer = new StringBuffer();
                    if (item.getType() == 1) {
                        // Grades 1 to 3 each prefix the name with their own text; any other grade
                        // shows the bare name.
                        if (item.getForgeLevel() == 1) {
                            buffer.append(String.valueOf(textTable[0][69])).append(item.getName());
                        } else if (item.getForgeLevel() == 2) {
                            buffer.append(String.valueOf(textTable[0][70])).append(item.getName());
                        } else if (item.getForgeLevel() == 3) {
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
                        if (item.getForgeLevel() == 1) {
                            buffer.append(String.valueOf(textTable[0][69])).append(item.getName());
                        } else if (item.getForgeLevel() == 2) {
                            buffer.append(String.valueOf(textTable[0][70])).append(item.getName());
                        } else if (item.getForgeLevel() == 3) {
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
                        TextRenderer.drawMultilineText(graphics, text, gridX + 10, 160, 16753920, 4);
                    } else {
                        /* Too long for the text box: scroll it upwards */
                        textScroll--;
                        // Same upward scroll as the buy screen, sharing the same textScroll.
                        int textY = 160 + textScroll + 72;
                        TextRenderer.drawMultilineText(graphics, buffer.toString(), gridX + 10, textY, 16753920, 4);
                        if (textScroll < -(72 + lineCount * 18)) {
                            textScroll = 0;
                        }
                    }
                }
            }
            if (selectedCell == cell) {
                graphics.setClip(cellX, cellY, cellWidth + 4, cellHeight + 4);
                itemIconSprite.drawAnimation(graphics, 45, true, cellX + 2, cellY + 2, 0);
            }
        }

        graphics.setClip(0, 0, 320, 240);
         // While the sell menu is open it replaces the scroll arrows.
         if (currentMenu == 10) {
            drawMenu(currentMenu, 160);
         } else {
            /* Scroll arrows */
            if ((selectedRow > 0) && (selectedRow < gridRows - 1)) {
                hudSprite.drawAnimation(graphics, 10, true, gridX - 10, 60, 0);
                hudSprite.drawAnimation(graphics, 11, true, gridX - 10, 90 + 59, 0);
            } else if (selectedRow == 0) {
                hudSprite.drawAnimation(graphics, 11, true, gridX - 10, 149, 0);
            } else if (selectedRow == gridRows - 1) {
                hudSprite.drawAnimation(graphics, 10, true, gridX - 10, 60, 0);
            }
         }  
        
         if (currentMenu == 8) {
            showMessage(textTable[0][18], textTable[0][135]);
            if (isKeyDown(16388)) {
                /* Scroll up? */
                if (selectedCell >= gridColumns) {
                    selectedCell -= gridColumns;
                    selectedRow = selectedCell / gridColumns;

                    if (selectedRow < scrollRow && scrollRow > 0) {
                        scrollRow--;
                        gridOffsetY += cellHeight;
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
                        gridOffsetY -= cellHeight;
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
               Item item;
               // The sell menu opens only on an occupied slot with a non-negative id.
               if ((item = bagItems[selectedCell]) != null && item.getId() >= 0) {
                            currentMenu = 10;
                            menuCursor = 0;
                            
               }
            }
         } else if (currentMenu == 10) {

                /* Navigate sell menu */
                if (isKeyDown(16388)) {
                    if (--menuCursor < 0) {
                        // Wraps to the last entry of the sell menu row.
                        menuCursor = menuItems[currentMenu].length - 1;
                    }
                }
                else if (isKeyDown(33024)) {
                    if (++menuCursor >= menuItems[currentMenu].length) {
                        menuCursor = 0;
                    }
                }
                else if (isKeyDown(262144)) {
                    /* Sell menu cancelled, return to the item grid */
                    currentMenu = 8;
                    // Returns at once; nothing else in the frame follows the cancel.
                    return;
                }
                else if (isKeyDown(196640)) {
                    switch (menuItems[currentMenu][menuCursor]) {
                        case MENU_SELL:
                            
                             Item item;
                             if ((item = bagItems[selectedCell]) != null && item.getId() >= 0) {
                                /* The first two slots cannot be sold */
                                if(selectedCell>=2)
                                {
                                 // Gold is paid before the slot is cleared. The local item
                                 // still holds it, so the message can show the same half price.
                                 player.addGold(item.getPrice() / 2);
                                clearSlot(selectedCell);
                                 MessageBox mb = new MessageBox();
                                 // Shows the amount received, again the integer half of the price.
                                 mb.show(new StringBuffer(String.valueOf(textTable[0][89])).append(":").append(item.getPrice() / 2).toString(), 8, true);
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
                    currentMenu = 8;
                
                }
         }
        
    }
                

/**
 * Draws the forge grid and handles its input for screen state 8, the grid, and states 11 and 12,
 * the two forge menus.
 */
private void drawForgeScreen() {
        graphics.setClip(0, 0, 320, 240);
        hudSprite.drawFrame(graphics, 14, 0, 0, 0, 0, 0, 0);
        TextRenderer.drawStyledText(graphics, textTable[0][35], 160, 13, 16711680, 1);
        //背景格				
        graphics.setClip(gridX, 45, (cellWidth * gridColumns) + 3, (cellHeight * visibleRows) + 3);
        graphics.setColor(12632256);
        // Drawing gridRows + 1 lines closes the bottom edge. The clip above limits what shows to
        // visibleRows.
        for (int row = 0; row <= gridRows; row++) {
            graphics.drawLine(gridX + 2, 45 + (row * cellHeight) + 2, (gridX + 2) + (cellWidth * gridColumns), 45 + (row * cellHeight) + 2);
        }
        for (int col = 0; col <= gridColumns; col++) {
            graphics.drawLine(gridX + (col * cellWidth) + 2, 47, gridX + (col * cellWidth) + 2, 45 + (cellHeight * gridRows) + 2);
        }
        //物品
        Item item;
        for (int cell = 0; cell < cellTotal; cell++) {
            int cellX = gridX + (cell % gridColumns) * cellWidth;
            int cellY = 45 + (cell / gridColumns) * cellHeight + gridOffsetY;
            // Cells past the end of bagItems draw no item. They can still take the cursor
            // frame below.
            if (cell < bagItems.length) {
                // The assignment runs for every cell inside bagItems, so item always belongs
                // to the current cell when it is read below.
                if ((item = bagItems[cell]) != null && item.getId() >= 0) {
                    graphics.setClip(gridX, 45, (cellWidth * gridColumns) + 2, (cellHeight * visibleRows) + 2);
                    // The background frame has a fixed priority: equipped, then forged, then
                    // selected, then plain.
                    if (item.isEquipped()) {
                        itemIconSprite.drawAnimation(graphics, 42, false, cellX + 3, cellY + 3, 0);
                    } else if (item.getForgeLevel() > 0) {
                        itemIconSprite.drawAnimation(graphics, 43, false, cellX + 3, cellY + 3, 0);
                    } else if (selectedCell == cell) {
                        itemIconSprite.drawAnimation(graphics, 44, false, cellX + 3, cellY + 3, 0);
                    } else {
                        itemIconSprite.drawAnimation(graphics, 41, false, cellX + 3, cellY + 3, 0);
                    }
                    itemIconSprite.drawAnimation(graphics, item.getId(), false, cellX + 4, cellY + 4, 0);
                }
                // Only the selected cell builds a description, so the text panel shows one item at
                // a time.
                if (selectedCell == cell) {//绘制物品
                    StringBuffer buffer = new StringBuffer();
                    if (item != null && item.getId() >= 0) {
                        if (item.getType() == 1) {
                            if (item.getForgeLevel() == 1) {
                                buffer.append(new StringBuffer(String.valueOf(textTable[0][69])).append(item.getName()).toString());
                            } else if (item.getForgeLevel() == 2) {
                                buffer.append(new StringBuffer(String.valueOf(textTable[0][70])).append(item.getName()).toString());
                            } else if (item.getForgeLevel() == 3) {
                                buffer.append(new StringBuffer(String.valueOf(textTable[0][71])).append(item.getName()).toString());
                            } else {
                                buffer.append(item.getName());
                            }
                            buffer.append(new StringBuffer("^").append(textTable[0][104]).append(":").append(item.getMinValue()).append("-").append(item.getMaxValue()).toString());
                            buffer.append(new StringBuffer(" ").append(textTable[0][45]).append(":").append(item.getPrice()).toString());
                            // Attributes are (id, value) pairs. The bound length - 1 skips a
                            // trailing odd element, and a negative id marks an unused pair.
                            for (int attr = 0; attr < item.attributes.length - 1; attr += 2) {
                                if (item.attributes[attr] >= 0) {
                                    // Type 1 items list only attribute ids 0 to 2; other ids are
                                    // silently left out.
                                    if (item.attributes[attr] == 0) {
                                        buffer.append(new StringBuffer("^").append(textTable[0][48]).append(Item.formatAttribute(item.attributes[attr], item.attributes[attr + 1])).toString());
                                    } else if (item.attributes[attr] == 1) {
                                        buffer.append(new StringBuffer("^").append(textTable[0][50]).append(Item.formatAttribute(item.attributes[attr], item.attributes[attr + 1])).toString());
                                    } else if (item.attributes[attr] == 2) {
                                        buffer.append(new StringBuffer("^").append(textTable[0][51]).append(Item.formatAttribute(item.attributes[attr], item.attributes[attr + 1])).toString());
                                    }
                                }
                            }
                        } else if (item.getType() == 2) {
                            if (item.getForgeLevel() == 1) {
                                buffer.append(new StringBuffer(String.valueOf(textTable[0][69])).append(item.getName()).toString());
                            } else if (item.getForgeLevel() == 2) {
                                buffer.append(new StringBuffer(String.valueOf(textTable[0][70])).append(item.getName()).toString());
                            } else if (item.getForgeLevel() == 3) {
                                buffer.append(new StringBuffer(String.valueOf(textTable[0][71])).append(item.getName()).toString());
                            } else {
                                buffer.append(item.getName());
                            }
                            buffer.append(new StringBuffer("^").append(textTable[0][77]).append(":").append(item.getDefense()).toString());
                            buffer.append(new StringBuffer(" ").append(textTable[0][45]).append(":").append(item.getPrice()).toString());
                            for (int attr = 0; attr < item.attributes.length - 1; attr += 2) {
                                if (item.attributes[attr] >= 0) {
                                    // Type 2 items list only attribute ids 3 to 5.
                                    if (item.attributes[attr] == 3) {
                                        buffer.append(new StringBuffer("^").append(textTable[0][53]).append(Item.formatAttribute(item.attributes[attr], item.attributes[attr + 1])).toString());
                                    } else if (item.attributes[attr] == 4) {
                                        buffer.append(new StringBuffer("^").append(textTable[0][54]).append(Item.formatAttribute(item.attributes[attr], item.attributes[attr + 1])).toString());
                                    } else if (item.attributes[attr] == 5) {
                                        buffer.append(new StringBuffer("^").append(textTable[0][57]).append(Item.formatAttribute(item.attributes[attr], item.attributes[attr + 1])).toString());
                                    }
                                }
                            }
                        } else if (item.getType() == 3) {
                            buffer.append(item.getName());
                            buffer.append(new StringBuffer("^").append(textTable[0][104]).append(":").append(item.getMinValue()).append("-").append(item.getMaxValue()).toString());
                            buffer.append(new StringBuffer("^").append(textTable[0][80]).append(":").append(item.getFirstBonus()).toString());
                            buffer.append(new StringBuffer("^").append(textTable[0][81]).append(":").append(item.getSecondBonus()).toString());
                            buffer.append(new StringBuffer(",").append(textTable[0][77]).append(":").append(item.getDefenseBonus()).toString());
                            buffer.append(new StringBuffer("^").append(textTable[0][45]).append(":").append(item.getPrice()).toString());
                        } else if (item.getType() == 4) {
                            buffer.append(item.getName());
                            // Only icon ids 24 and 25 add a restore line, for HP and MP
                            // respectively.
                            if (item.getId() == 24) {
                                buffer.append(new StringBuffer("^").append(textTable[0][79]).append("HP:").append(item.getHpPercent()).append("%").toString());
                            } else if (item.getId() == 25) {
                                buffer.append(new StringBuffer("^").append(textTable[0][79]).append("MP:").append(item.getMpPercent()).append("%").toString());
                            }
                            buffer.append(new StringBuffer("^").append(textTable[0][45]).append(":").append(item.getPrice()).toString());
                            buffer.append(new StringBuffer("^").append(item.getDescription()).toString());
                        } else if (item.getType() == 5) {
                            buffer.append(item.getName());
                            buffer.append(new StringBuffer("^").append(textTable[0][45]).append(":").append(item.getPrice()).toString());
                            buffer.append(new StringBuffer("^").append(item.getDescription()).toString());
                        }
                        // Descriptions and the recipe panel draw in the strip from y 160 to 230.
                        graphics.setClip(0, 160, 320, 70);
                        if (selectedIngredients == null) {
                            int lineCount;
                            if ((lineCount = TextRenderer.countLines(buffer.toString())) <= 4) {
                                TextRenderer.drawMultilineText(graphics, buffer.toString(), gridX + 10, 160, 16753920, 4);
                            } else {
                                // Text longer than four lines scrolls up one pixel per frame,
                                // starting 72 px below the box top. It restarts after passing 72 +
                                // lines * 18. For example, 6 lines reset once textScroll drops
                                // below -180.
                                textScroll--;
                                int textY = (160 + textScroll) + 72;
                                TextRenderer.drawMultilineText(graphics, buffer.toString(), gridX + 10, textY, 16753920, 4);
                                if (textScroll < -(72 + (lineCount * 18)))
                                    textScroll = 0;
                            }
                        } else {
                            // With a recipe chosen, the panel shows ingredient + ingredient =
                            // item, followed by the success rate and the cost.
                            TextRenderer.drawStyledText(graphics, new StringBuffer(String.valueOf(textTable[0][83])).append(":").toString(), gridX + 5, 165, 16753920, 16);
                            itemIconSprite.drawAnimation(graphics, selectedIngredients[0], false, gridX + 5, 185, 0);
                            TextRenderer.drawStyledText(graphics, "+", gridX + 45, 190, 16753920, 16);
                            itemIconSprite.drawAnimation(graphics, selectedIngredients[1], false, gridX + 70, 185, 0);
                            TextRenderer.drawStyledText(graphics, "=", gridX + 110, 190, 16753920, 16);
                            itemIconSprite.drawAnimation(graphics, item.getId(), false, gridX + 135, 185, 0);
                            TextRenderer.drawStyledText(graphics, new StringBuffer(String.valueOf(textTable[0][84])).append(":").append(item.getForgeSuccessRate()).append("%").toString(), gridX + 5, 220, 16753920, 16);
                            TextRenderer.drawStyledText(graphics, new StringBuffer(String.valueOf(textTable[0][85])).append(":").append(item.getForgeCost()).toString(), gridX + 100, 220, 16753920, 16);
                        }
                    }
                }
            }
            if (selectedCell == cell) {
                // The cursor frame is drawn last for the cell and clipped to the cell plus 4 px,
                // so it sits above the item icon.
                graphics.setClip(cellX, cellY, cellWidth + 4, cellHeight + 4);
                itemIconSprite.drawAnimation(graphics, 45, true, cellX + 2, cellY + 2, 0);
            }
        }
        graphics.setClip(0, 0, 320, 240);
        if (selectedIngredients == null) {
            // With no recipe chosen, the forge menus draw over the grid. Otherwise, the markers at
            // y 60 and y 149 are shown according to whether the cursor row is first, last or in
            // between.
            if (GameCanvas.currentMenu == 11 || GameCanvas.currentMenu == 12) {
                drawMenu(GameCanvas.currentMenu, 160);
            } else if (selectedRow > 0 && selectedRow < gridRows - 1) {
                hudSprite.drawAnimation(graphics, 10, true, gridX - 10, 60, 0);
                hudSprite.drawAnimation(graphics, 11, true, gridX - 10, 149, 0);
            } else if (selectedRow == 0) {
                hudSprite.drawAnimation(graphics, 11, true, gridX - 10, 149, 0);
            } else if (selectedRow == gridRows - 1) {
                hudSprite.drawAnimation(graphics, 10, true, gridX - 10, 60, 0);
            }
        }

        
        if (GameCanvas.currentMenu == 8) {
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
                                gridOffsetY += cellHeight;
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
                                gridOffsetY -= cellHeight;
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
                    currentMenu = 8;
                    popState();
                    return;
                } else if (isKeyDown(196640)) {
                    // Confirm forges when a recipe is chosen. Otherwise it opens the forge menu
                    // for the selected item.
                    if (selectedIngredients != null) {
                        // The forge goes ahead whether or not the dialog is confirmed. Only a
                        // confirmed purchase sets Item.guaranteedSuccess.
                        if (ConfirmDialog.confirm(InfunGOH.instance, this, "本次装备打造100%成功，只需2元！点击确定进行购买，返回则按原有几率打造。", "212", "01", "11", "01", 20)) {
                            Item.guaranteedSuccess = true;
                            ConfirmDialog.record("11", 0);
                        }
                        if (forgeMode == 1) {
                            if ((item = bagItems[selectedCell]) != null && item.getId() >= 0) {
                                if (player.getGold() >= item.getForgeCost()) { //价格
                                    int roll;
                                    // Success needs both a roll below the success rate and a
                                    // successful removal of the ingredient pair. Gold is taken
                                    // only after the ingredients are gone, so a passing roll with
                                    // missing ingredients charges nothing and only shows message
                                    // 88.
                                    if ((roll = TextRenderer.randomInt(100)) < item.getForgeSuccessRate() && removeSlotPair(selectedIngredients)) {
                                        player.addGold(-item.getForgeCost());
                                        item.setForgeLevel(item.getForgeLevel() + 1);
                                        item.applyForge(selectedRecipe);
                                        // Only cells 0 and 1 trigger a recalculation of the
                                        // player's stats.
                                        if (selectedCell < 2) {
                                            player.refreshStats();
                                        }
                                        (new MessageBox()).show(textTable[0][87], 8, true);
                                    } else if (roll >= item.getForgeSuccessRate()) {
                                        removeSlotWithId(selectedIngredients[0]);
                                        removeSlotWithId(selectedIngredients[1]);
                                        player.addGold(-item.getForgeCost());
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
                            currentMenu = 8;
                        } else if (forgeMode == 2) {
                            if ((item = bagItems[selectedCell]) != null && item.getId() >= 0) {
                                if (player.getGold() >= item.getForgeCost()) {
                                    int roll;
                                    if ((roll = TextRenderer.randomInt(100)) < item.getForgeSuccessRate() && removeSlotPair(selectedIngredients)) {
                                        player.addGold(-item.getForgeCost());
                                        // Mode 2 caps the forge level at 6. Mode 1 has no cap here
                                        // and relies on the level-3 gate before the menu opens.
                                        if (item.getForgeLevel() < 6) {
                                            item.setForgeLevel(item.getForgeLevel() + 1);
                                        }
                                        item.applyForge(selectedRecipe);
                                        if (selectedCell < 2) {
                                            player.refreshStats();
                                        }
                                        (new MessageBox()).show(textTable[0][87], 8, true);
                                    } else if (roll >= item.getForgeSuccessRate()) {
                                        removeSlotWithId(selectedIngredients[0]);
                                        removeSlotWithId(selectedIngredients[1]);
                                        player.addGold(-item.getForgeCost());
                                        (new MessageBox()).show(textTable[0][88], 8, true);
                                    } else {
                                        (new MessageBox()).show(textTable[0][88], 8, true);
                                    }

                                } else {
                                    (new MessageBox()).show(textTable[0][90], 8, true);
                                }
                            }
                            selectedIngredients = null;
                            currentMenu = 8;
                        }
                    } else if ((item = bagItems[selectedCell]) != null && item.getId() >= 0) {
                        // Items at forge level 3 or more cannot enter a forge menu. Type 1 items
                        // open menu 11, type 2 items open menu 12, and any other type is refused
                        // with message 109.
                        if (item.getForgeLevel() >= 3) {
                            (new MessageBox()).show(textTable[0][109], 8, true);
                        } else if (item.getType() == 1) {
                            GameCanvas.currentMenu = 11;
                            menuCursor = 0;
                            item.refreshForgeOptions();
                        } else if (item.getType() == 2) {
                            GameCanvas.currentMenu = 12;
                            menuCursor = 0;
                            item.refreshForgeOptions();
                        } else {
                            (new MessageBox()).show(textTable[0][109], 8, true);
                        }
                    }
                }
            }
        } else if (GameCanvas.currentMenu == 11) {
            showMessage(textTable[0][18], textTable[0][35]);
            if (selectedIngredients == null) {
                if (isKeyDown(16388)) {
                    menuCursor--;
                    if (menuCursor < 0) {
                        // The cursor wraps at both ends of menuItems[currentMenu].
                        menuCursor = GameCanvas.menuItems[currentMenu].length - 1;
                    }
                } else if (isKeyDown(33024)) {
                    menuCursor++;
                    if (menuCursor >= GameCanvas.menuItems[currentMenu].length) {
                        menuCursor = 0;
                    }
                } else if (isKeyDown(262144)) {
                    // Backing out of a forge menu returns to the grid without popState.
                    selectedIngredients = null;
                    currentMenu = 8;
                    return;
                } else if (isKeyDown(196640)) {
                    if ((item = bagItems[selectedCell]) != null && item.getId() >= 0) {
                        // Only cursor rows 0 to 2 pick a recipe. Menu 11 reads forgeOptions 0 to 2
                        // and menu 12 reads 3 to 5. A disabled option shows message 86 and leaves
                        // selectedIngredients null.
                        if (menuCursor < 3) {
                            if (item.forgeOptions[menuCursor]) {
                                selectedIngredients = ingredientsForRecipe(menuCursor);
                            } else {
                                (new MessageBox()).show(textTable[0][86], 8, true);
                            }
                        }
                    }
                    // This runs even when no recipe was picked. The grid then returns with the
                    // mode set but no recipe, so the next confirm opens the menu again.
                    forgeMode = 1;
                    currentMenu = 8;
                }
            }
        } else if (GameCanvas.currentMenu == 12) {
            if (selectedIngredients == null) {
                if (isKeyDown(16388)) {
                    menuCursor--;
                    if (menuCursor < 0) {
                        menuCursor = GameCanvas.menuItems[currentMenu].length - 1;
                    }
                } else if (isKeyDown(33024)) {
                    menuCursor++;
                    if (menuCursor >= GameCanvas.menuItems[currentMenu].length) {
                        menuCursor = 0;
                    }
                } else if (isKeyDown(262144)) {
                    currentMenu = 8;
                    return;
                } else if (isKeyDown(196640)) {
                    if ((item = bagItems[selectedCell]) != null && item.getId() >= 0) {
                        if (menuCursor < 3) {
                            if (item.forgeOptions[menuCursor + 3]) {
                                selectedIngredients = ingredientsForRecipe(menuCursor + 3);
                            } else {
                                (new MessageBox()).show(textTable[0][86], 8, true);
                            }
                        }
                    }
                    forgeMode = 2;
                    currentMenu = 8;
                }
            }
        }
    }
}
