/*
 * Runs the game's screen states: splash (0), loading (1), menu pages (2) and level play (5).
 * tick() advances the logic and paint() draws, and both switch on the static state byte.
 * enterState frees images, works out how many load steps the next scene needs and enters state 1.
 * There tick starts a thread that calls loadOnce one step at a time until loadDone is set, then
 * switches to sceneId. In state 5, story scripts, the pause overlay, projectile slots and parallax
 * layers run every frame. Most fields are static and shared with GameCanvas, Sprite and Camera,
 * and settings plus one save live in an RMS record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * One instance is made per canvas. Most fields are public static, so other classes reach them
 * without that instance. Images, layer arrays and the text panel belong to the instance and are
 * used through it, for example canvas.gamePlay.uiImage6 in drawSideBox.
 */
public class GamePlay {
    /**
     * Current screen state read by tick and paint: 0 splash, 1 loading, 2 menu pages, 5 level
     * play. It stays -1 until the constructor's enterState records it as previousState and
     * switchState(1) replaces it.
     */
    public static byte state = -1;
    public static GameCanvas canvas;
    public static Graphics graphics;
    public static byte stageId;
    public static byte levelCount;
    /**
     * The state that was current when enterState was last called. A change of state decides
     * whether sprite images are freed, and a value of 0, 2 or 5 also stops the music.
     */
    public static int previousState = -2;
    /**
     * Scene that the loader fills and the state entered once loading ends. It picks the row of
     * frameNames to load, and at 5 or above it lets drawLoading show the tip box.
     */
    public static int sceneId = -1;
    /**
     * Number of image names in frameNames[sceneId]. loadOnce recomputes it once the scene 5 row
     * has been replaced for a map variant.
     */
    public static int stageResourceCount;
    /**
     * Total loader steps, stageResourceCount plus extraOffset. loadOnce finishes on the call where
     * loadedCount equals this value, so a scene takes this many calls plus one.
     */
    public static int stageItemCount;
    /**
     * Loader step counter, raised at the end of every loadOnce call and reset to 0 by switchState.
     * Steps below extraOffset load stage data; later steps load one image each.
     */
    public static int loadedCount;
    /**
     * Leading loader steps handed to loadSceneResource before any image loads. It is 5 for scenes
     * 5 and 2 and for scene 0 during the intro (screenMode 3), and 0 otherwise.
     */
    public static int extraOffset;
    public static int frameCounter;
    /**
     * Images of the current scene, indexed as in frameNames[sceneId]. Splash, menu and layer code
     * address them by fixed index, so the name lists and those indexes must stay aligned. All 80
     * entries are cleared whenever enterState changes the state.
     */
    public Image[] sprites = new Image[80];
    /**
     * Width and height of each loaded image, cached as shorts at the same index as sprites.
     */
    public static short[] spriteWidths = new short[80];
    public static short[] spriteHeights = new short[80];
    /**
     * Once true, loadSceneImages skips reloading the shot, panel, hero, icon and effect images.
     * Because unloadImages clears only sprites, those images stay loaded across scenes.
     */
    public static boolean resourcesLoaded;
    /**
     * Projectile images indexed by slot kind 0 to 2. Kind 3 projectiles are drawn and sized with
     * image 2.
     */
    public Image[] shotImages = new Image[3];
    /**
     * Screen-sized, dark, semi-transparent overlay built by buildSceneBackground. It is drawn once
     * to dim the world behind menus, and several copies are stacked by drawTextScreen to fade
     * full-screen text.
     */
    public Image sceneImage;
    /**
     * Light veil built only when scene 0 finishes loading during the intro (screenMode 3).
     */
    public Image blurredImage;
    public Image coinImage;
    public Image levelImage;
    public Image itemImage;
    public Image heroImage;
    /**
     * Story pictures for the current script, loaded per stage and chapter in loadOnce.
     * drawStoryImage shows index 0, or index 1 in chapter 21 once the text has advanced two pages.
     */
    public Image[] dialogImages;
    /**
     * Selected row of the active menu, wrapped by handleInput over 0 to menuLength-1. Phase 4
     * wraps it over 0 to 5 through moveCursorH, and phase 1 over 0 to 2 through moveCursorV.
     */
    public static int cursorIndex;
    /**
     * Column 0 to 4 of the phase 1 selection page, changed by keys 2 and 1. It indexes the
     * per-column rows of cellDelays, cellSteps, cellA and cellB, so any value outside 0 to 4 would
     * overrun them.
     */
    public static int cursorColumn;
    /**
     * Entry count that the cursor wraps over, set by setPhase. It is 7 on the main list and 5 on
     * the pause menu (4, or 2 in the list sub-modes), and 3, 1 or 0 on other pages. Opening
     * options from the pause menu sets it to 1.
     */
    public static int menuLength = 7;
    /**
     * Countdown decremented by handleInput each frame. On the frame it reaches 0, the current
     * selection is confirmed through handleMenuSelect and the state 5 overlay branch.
     */
    public static int dialogTimer;
    /**
     * Countdown like dialogTimer whose expiry backs out instead: it closes the level overlay or
     * returns a menu page to phase 0.
     */
    public static int pendingTimer;
    /**
     * True while the in-level overlay is open. subMode picks its screen, the world keeps rendering
     * behind it, and the HUD stats are replaced by the overlay sprites.
     */
    public static boolean inDialog;
    /**
     * Overlay screen values: 0 pause menu, 2 options, 3 help, 4 image 84 (confirming returns to
     * the menu), 7 status panel, 10 list menu, 11 spot placement, 12 game over, 13 stage won, 14
     * branch notice, 15 horse choice.
     */
    public static int subMode = 0;
    /**
     * Spot being aimed at during placement (subMode 11). Keys 8 and 4 step it, wrapping over 0 to
     * Sprite.spotCount-1.
     */
    public static int dialogIndex = 0;
    /**
     * Copy of cursorIndex taken when placement is confirmed. spriteSpawnPos turns it into the
     * sprite type and offset to spawn.
     */
    public static int dialogSaved = 0;
    /**
     * Set when the chosen spot changes. The next tick moves the marker and camera onto that spot
     * and clears the flag.
     */
    public static boolean dialogDirty;
    /**
     * Spot sprite picked during placement. It is held from the refocus until confirmation and then
     * set back to null.
     */
    public Sprite pendingSprite = null;
    /**
     * Frames the dialog box stays up to show a message laid out by layoutDialog without
     * dialogActive. updateDialog spends these frames before it handles any paging keys.
     */
    public static int pauseTicks;
    /**
     * Menu page. In state 2: 0 main list, 1 column selection, 3 options, 4 detail pages, 5 help, 6
     * about, 7 exit confirmation. The pause overlay uses 2.
     */
    public static int phase;
    /**
     * drawFloatingSprite records here the x and the y of the first stat row it draws.
     */
    public static int cameraOffsetX;
    public static int stageHeight;
    public Image uiPanelImage;
    public Image uiImage7;
    public Image uiImage6;
    public Image uiImage14;
    public Image uiImage9;
    /**
     * Width used to centre menuTop on scene 5 loads. drawScoreText sets it to 0 when it first
     * draws.
     */
    public int menuX = 150;
    /**
     * Baseline for the chapter 27 distance text, set on scene 5 loads to two font heights above
     * the screen bottom.
     */
    public int menuY = 0;
    public int menuTop = 0;
    /**
     * Random index into the tip title and text tables shown by drawLoading, drawn again on every
     * enterState.
     */
    public int menuOffset;
    /**
     * Loading bar art with two stacked halves: the bottom half is drawn as the empty bar and the
     * top half as the fill; see drawLoading.
     */
    private Image loadingImage;
    /**
     * Dimensions of particles: cellWidth particles (20) of cellHeight ints (6) each.
     */
    public int cellWidth = 20;
    public int cellHeight = 6;
    /**
     * Title screen particles, each laid out as [alive, x, y, dx, dy, delay]. They are built when
     * scene 0 finishes loading.
     */
    public int[][] particles;
    /**
     * Image names loaded per sceneId. Rows 1, 3 and 4 are empty. Row 5 starts as a single name,
     * but setMapVariant replaces it with one row of sceneNames, and that row stays for later loads
     * of scene 5.
     */
    public static final String[][] frameNames = {{"logo_end.png", "lemonquest.png", "splash.png", "logo.png", "logo0.png",
            "logo1.png", "logo2.png", "point0.png", "point1.png", "point2.png"}, new String[0],
            {"chenghao1-1.png", "chenghao1-2.png", "chenghao2-1.png", "chenghao2-2.png", "chenghao3-1.png",
            "chenghao3-2.png", "chenghao4-1.png", "chenghao4-2.png", "chenghao5-1.png", "chenghao5-2.png",
            "chenghao6-1.png", "chenghao6-2.png", "mingxi1-1-1.png", "mingxi1-1-2.png", "mingxi1-2-1.png",
            "mingxi1-2-2.png", "mingxi1-3-1.png", "mingxi1-3-2.png", "mingxi2-1-1.png", "mingxi2-1-2.png",
            "mingxi2-2-1.png", "mingxi2-2-2.png", "mingxi2-3-1.png", "mingxi2-3-2.png", "mingxi3-1-1.png",
            "mingxi3-1-2.png", "mingxi3-2-1.png", "mingxi3-2-2.png", "mingxi3-3-1.png", "mingxi3-3-2.png",
            "mingxi4-1-1.png", "mingxi4-1-2.png", "mingxi4-2-1.png", "mingxi4-2-2.png", "mingxi4-3-1.png",
            "mingxi4-3-2.png", "mingxi5-1-1.png", "mingxi5-1-2.png", "mingxi5-2-1.png", "mingxi5-2-2.png",
            "mingxi5-3-1.png", "mingxi5-3-2.png", "mingxi6-1-1.png", "mingxi6-1-2.png", "guanka1-1.png",
            "guanka1-2.png", "guanka2-1.png", "guanka2-2.png", "guanka3-1.png", "guanka3-2.png", "guanka4-1.png",
            "guanka4-2.png", "guanka5-1.png", "guanka5-2.png", "guanka6-1.png", "guanka6-2.png", "guanka7-1.png",
            "guanka7-2.png", "guanka8-1.png", "guanka8-2.png", "guanka9-1.png", "guanka9-2.png", "world0.png",
            "world1.png", "world2.png", "world3.png", "world4.png", "world5.png", "ui_new_3.png", "ui_new_4.png",
            "ui_new_15.png", "ui_new_16.png"}, new String[0], new String[0], {"beijing.png"}};
    /**
     * For each selection-page column, the image index of each of its three row labels. The
     * selected row is drawn with the image one index lower.
     */
    public static final int[][] cellDelays = {{45, 47, 47}, {49, 51, 51}, {53, 55, 55}, {57, 57, 59}, {61, 61, 61}};
    /**
     * For each column, an icon step per row. Step 0 draws no icon; step s draws image 62 + 2s - 1,
     * or one lower when the row is selected, so step 3 gives 67, or 66 when selected.
     */
    public static final int[][] cellSteps = {{0, 1, 3}, {0, 1, 3}, {0, 1, 3}, {1, 3, 0}, {1, 2, 3}};
    /**
     * Image sets for the parallax maps: map id 20 takes row 0 (variant 1), id 29 row 1 (variant 3)
     * and id 49 row 2 (variant 5). The layer selectors then pick images out of these rows by
     * index.
     */
    public static final String[][] sceneNames = {{"beijing.png", "dimian_1.png", "dimian_2.png", "dimian_3.png",
            "shan_jin_1.png", "shan_jin_2.png", "shu_yuan_1.png", "shu_yuan_2.png", "shu_yuan_3.png", "shan_yuan.png",
            "qianjing_1.png", "qianjing_2.png", "qianjing_3.png", "shu_jin_1.png", "shu_jin_2.png", "miwu.png"},
            {"2beijing.png", "2shanqiu_4.png", "2shanqiu_5.png", "2shanqiu_2.png", "2shan_yuan_1.png",
            "2shan_yuan_4.png", "2shan_yuan_2.png", "2shan_yuan_3.png", "2shanqiu_3.png", "2shanqiu_1.png",
            "2qianjing_1.png", "2qianjing_2.png", "2qianjing_3.png", "2qianjing_4.png", "2qianjing_5.png",
            "2qianjing_6.png", "2qianjing_7.png"},
            {"3beijing.png", "3yuanqiang_1.png", "3yuanqiang_2.png", "3yuancheng_1.png", "3yuancheng_2.png",
            "3yuancheng_3.png", "3yuanta.png", "3jinjing_2.png", "miwu2.png"}};
    /**
     * Lets loadOnce choose the map variant only on the first image step of a scene 5 load. It is
     * cleared after choosing and set back to true when loading ends.
     */
    public boolean firstEnter = true;
    /**
     * Backdrop layout of the level: 0 draws only the tile scene, while 1, 3 and 5 add parallax
     * layers and vertical camera limits. It also selects the level music and a spawn type.
     */
    public static int sceneVariant = 0;
    /**
     * Time at which state 0 was entered; drawSplash draws nothing until 2000 ms have passed.
     */
    public static long sceneStartTime;
    /**
     * Frame counter of the logo sequence: 25 frames for each of four logos, after which screenMode
     * becomes 0.
     */
    public static int loadTick;
    /**
     * Left x of the first tile in newly built layers.
     */
    public static int scrollBase = 0;
    /**
     * Vertical position shared by all backdrop layers, set by initCamera to the negation of the
     * starting vertical scroll.
     */
    public static int bgY = 0;
    public static int scrollSpeed = 1;
    /**
     * Indexes into scrollXs of the leftmost (head) and rightmost (tail) backdrop tiles. Wrapping a
     * tile rotates both indexes.
     */
    public static int scrollHead = 0;
    public static int scrollTail = 0;
    /**
     * x of each backdrop tile drawn with sprites[0], spaced by that image's width.
     */
    public int[] scrollXs;
    /**
     * Layer drawn by drawStripE: tile positions, the image chosen for each tile, the images, and
     * the [head, tail] pair that scrollImageRow rotates.
     */
    public int[] scrollXs2;
    public int[] scrollIndexes;
    public Image[] scrollImages;
    public int[] scrollRange;
    /**
     * Further layers in the same xs, idx, images and [head, tail] layout, for strips 2, 3, 4, 6,
     * 7, 8 and 9. Layer 9 has no image array of its own and reuses strip8Images.
     */
    public int[] xs2;
    public int[] idx2;
    public Image[] strip2Images;
    public int[] range2;
    public int[] xs3;
    public int[] idx3;
    public Image[] strip3Images;
    public int[] range3;
    public int[] xs4;
    public int[] idx4;
    public Image[] strip4Images;
    public int[] range4;
    public int[] xs6;
    public int[] idx6;
    public Image[] strip6Images;
    public int[] range6;
    public int[] xs7;
    public int[] idx7;
    public Image[] strip7Images;
    public int[] range7;
    public int[] xs8;
    public int[] idx8;
    public Image[] strip8Images;
    public int[] range8;
    public int[] xs9;
    public int[] idx9;
    public int[] range9;
    /**
     * Base drift in pixels per frame for layers scrolled with num -1, which keep moving even when
     * the camera is still.
     */
    public int cellGap = 2;
    /**
     * Fight rule set by the script command property. 2 counts down and loses at 0; 3 and 4 count
     * down and end the fight at 0. With 3, 4 or 5, projectiles hit hittable sprites instead of the
     * hero, and 3 also draws stat values in white.
     */
    public static int gridMode;
    /**
     * Projectile slots, each laid out as [active, flipped, x, y, kind, distance travelled]. A slot
     * is free when all fields are zero, and initGrid rebuilds them empty on every scene load.
     */
    public static int[][] slotGrid;
    /**
     * Pixels a projectile moves per frame on each axis it travels.
     */
    public int slotSpeed = 12;
    /**
     * Loader for the text table. texts is filled once from /txt.lang and indexed by TextIds
     * constants.
     */
    private static TextLoader textLoader = new TextLoader();
    public static String[] texts;
    /**
     * True while a story script runs. It blocks new scripts in startMenuLines, hides the HUD stats
     * and keeps the pause menu from opening.
     */
    public static boolean scriptRunning;
    /**
     * False until the current script line has been dispatched. nextDialogPart resets it, so the
     * next line is dispatched on the following tick.
     */
    public static boolean lineStarted;
    public static int textIndex;
    private boolean textsLoaded;
    private boolean musicLoaded;
    /**
     * Lines of the running script and the fields split out of the current line.
     */
    public static String[] dialogLines = null;
    public static String[] dialogParts = null;
    /**
     * Story progress set by the script command progress. loadOnce uses it together with stageId to
     * pick the stage script and pictures, and the win screen uses it to choose the next stage.
     */
    public static int chapter;
    /**
     * Set together with targetLevel by the script command changelevel.
     */
    public static boolean levelChangePending;
    /**
     * Saved and restored as part of record 13.
     */
    public static int unlockLevel = 1;
    public static boolean skipInput;
    public static int statA;
    public static int statB;
    public static int statC;
    public static int targetLevel;
    /**
     * Sprite the current script line acts on, chosen by speakerSprite from the line's speaker id.
     */
    public static Sprite actor = null;
    /**
     * Target point of a walk command. adjustWalk snaps the actor onto it once the actor is within
     * one step.
     */
    public int walkX;
    public int walkY;
    /**
     * Ticks left for the wait and callhorse commands; counting down to 0 ends the line.
     */
    public int waitTicks;
    /**
     * Second argument of an action command. nextDialogPart resets it to 0.
     */
    public int actionId;
    /**
     * Number of '|' characters in the current script line, which is also the number of fields. The
     * hide and show commands loop over fields up to it.
     */
    public int argCount;
    /**
     * Text drawing helper. Its font height and line gap size every panel, menu and text page in
     * this class.
     */
    public TextPanel textPanel = new TextPanel(15, 1, 1, 5);
    /**
     * Top of the first line drawn by drawMenuItems; drawDialogTitle also uses it as the scroll
     * position of help and about text.
     */
    public static int menuTop2;
    public static int cameraMode;
    /**
     * Help and about box, read as x, y, width, height.
     */
    public static int[] panelRect = new int[4];
    public static boolean stripReady;
    /**
     * Text height beyond which drawDialogTitle scrolls the help text.
     */
    public static int scrollLimit;
    /**
     * Menu tables built once by buildSceneBackground. cellStates gives each main-list entry its
     * resting frame, cellA the three column headers per column, and cellB the cursor frame per
     * column and row.
     */
    private int[] cellStates = null;
    private int[][] cellA = (int[][]) null;
    private int[][] cellB = (int[][]) null;
    public int[][] cellC;
    public int[][] cellD = (int[][]) null;
    /**
     * Music setting chosen on the splash and toggled in options. updateMusic starts or stops the
     * player according to it on every tick.
     */
    public static boolean musicOn = false;
    /**
     * Second option toggled in options; its sprite shows frame 4 when on and frame 6 when off.
     */
    public static boolean optionB = false;
    /**
     * Frame counter raised on every tick, even while paused. Blinking text shows while tickCounter
     * % 10 < 8, and drawWorld paints black until it reaches 1 after a load.
     */
    public static int tickCounter;
    /**
     * Splash stage: 4 logo sequence, 0 music question, 3 intro scene with letterbox bars, 1 title
     * art, 2 leaves for the menu.
     */
    public static int screenMode;
    public int panelX;
    public static int panelSpeed;
    public int panelMargin;
    /**
     * Top of the in-world dialog box, set by layoutPanels.
     */
    public static int panelTop;
    /**
     * Dialog geometry: panelWidth and panelHeight size the in-world box, while panelBoxHeight and
     * panelBoxTop place full-screen and choice text.
     */
    public int panelWidth;
    public int panelHeight;
    public int panelBoxHeight;
    public int panelBoxTop;
    /**
     * A text box is up; drawWorld draws it and updateDialog pages through it.
     */
    public static boolean dialogActive;
    /**
     * Text is drawn over a black screen instead of the in-world box.
     */
    public static boolean sceneDialog;
    /**
     * Full-screen text that fades in and out through drawTextScreen and then ends its script line
     * by itself.
     */
    public static boolean dialogNoBox;
    /**
     * The horse-choice text is up; its keys confirm the choice or reopen it.
     */
    public static boolean selectActive;
    /**
     * Horse owned: type 0 means none, and types 1 to 3 come with a matching horseName. Both are
     * saved in record 13, and the status panel shows the horse when the type is above 0.
     */
    public static String horseName;
    public static int horseType;
    public static int selectedOption;
    public static int talkTarget = -1;
    /**
     * Text paging. textY is where the text is drawn and moves up by one page per key. textCurrentY
     * is the fixed top of the visible window, textHeight the wrapped text height, and
     * textLineHeight the page height.
     */
    public int textY;
    public int textHeight;
    public int textCurrentY;
    public int textLineHeight;
    public String dialogText;
    /**
     * Lines and line spacing used by drawMenuItems, filled in by startMenu.
     */
    public String[] menuLines;
    public int menuLineHeight;
    public int[][] gridRows;
    private Image gameOverImage;
    private Image gameWinImage;
    /**
     * Fight counters reset by resetStats: score 10000, timer 3000 falling by 10 per second, count
     * 0.
     */
    public static int fightScore;
    public static int fightTimer;
    public static int fightCount;
    /**
     * Timing for holdElapsed: holdStart marks the start of the current span of holdDuration ms,
     * and it is restarted on the first call after each span ends.
     */
    private long holdStart;
    private long holdNow;
    private boolean holdReset = true;
    private long holdDuration = 1000L;
    /**
     * Seconds counted in gridMode 3 and 4. Once past idleLimit (at the sixth second),
     * Sprite.tickFlags runs if no overlay, script or text box is up.
     */
    private int idleTicks = 0;
    private int idleLimit = 5;
    /**
     * Seconds the cavalry sprite has spent idle in gridMode 4.
     */
    private int holdTicks;
    /**
     * Loading ticks, from 0 to 120. drawLoading shows this value as a percentage, capped at 100.
     */
    public static int loadProgress;
    public static boolean loadDone;
    /**
     * Sprite save bytes read from record 13, and the flag that they were non-empty.
     */
    public static byte[] saveBytes;
    public static boolean hasSaveData;
    /**
     * Set when continuing from a save. The loader then keeps Sprite.enemiesLeft as read from the
     * record instead of recounting it, and clears this flag afterwards.
     */
    public static boolean skipSceneLoad;
    /**
     * Set by confirming on menu page 1.
     */
    public static boolean quitRequested;
    public static Image[] fxImages = new Image[5];
    /**
     * 1 when the save was written while the hero had type 29.
     */
    public static int horseTaken = 0;
    public static boolean titleFirst = true;
    /**
     * Makes switchState call canvas.startup only on the first entry to state 0.
     */
    public static boolean firstStart = true;
    public static byte menuKind = 0;
    /**
     * Pointer position, where -1 means none; it is reset on every state change.
     */
    public static int pointerX = -1;
    public static int pointerY = -1;
    public static String[] buttonLabels = {"\u786e\u5b9a", "\u8fd4\u56de", "\u6682\u505c", "\u8df3\u8fc7", "\u53d6\u6d88"};
    private static final byte[] unusedBytes = {0, 1, 2, 3, 4, 5, -1};
    /**
     * Frame lists that drawSelection2 can show. selectFrames points at one of them, and only sets
     * A and B get the box and the highlight bar.
     */
    public static final byte[] frameSetA = {6, 28, 2, 5, -1};
    public static final byte[] frameSetB = {6, 29, 28, 2, 5, -1};
    public static final byte[] frameSetC = {40, 41, 2};
    public static final byte[] frameSetD = {30, 31, 32, 1};
    public static final byte[] frameSetE = {50, 7, 0};
    /**
     * Height of the highlight bar in drawSelection2 (menu width plus 2), together with its half.
     */
    public static int menuPad;
    public static int menuPadHalf;
    /**
     * List drawn by drawSelection2: the selected entry, the entry count, the frames, the box top
     * and each entry's y.
     */
    public static int selectIndex;
    public static int selectCount;
    public static byte[] selectFrames;
    public static int selectY;
    public static int[] selectYs = new int[14];
    public static boolean overlayFlag;
    public static int textAreaHeight;
    /**
     * Number of entries visible at once in that list and the box size; selectStart is the first
     * entry shown.
     */
    public static int selectWindow;
    public static int selectBoxWidth;
    public static int selectBoxHeight;
    public static int selectStart;
    /**
     * Flags stored in record 12. When saveFlagB is set, setStage also reads the record that
     * belongs to the stage.
     */
    private static boolean saveFlagA;
    public static String[] recordNames = new String[13];
    public static byte[] recordData = new byte[13];
    public static boolean saveFlagB;
    /**
     * Speaker id of the current line; it chooses the name label and talkTarget.
     */
    public int speakerId;
    /**
     * Fade step in drawTextScreen: 1 fading in, 3 holding, 2 fading out, 0 idle.
     */
    private int dialogStep = 0;
    /**
     * Number of dim overlays stacked over the full-screen text: 6 hides the text and 0 shows it
     * plainly.
     */
    private int dialogAnim = 6;
    private final int initialLife;

    /**
     * Initializes the record store first, so the 13 records exist before any read. It then loads
     * the loading-bar art that drawLoading needs and sets screenMode 4 so the splash starts with
     * logos. enterState(0) then leaves state at 1 (loading) with sceneId 0.
     */
    public GamePlay(GameCanvas canvas) {
        initialLife = 6;
        GamePlay.canvas = canvas;
        initRecordStore();
        loadingImage = GameCanvas.loadImage("/loading.png");
        screenMode = 4;
        enterState(0);
    }

    /**
     * After the last level, goes back to the title menu on stage 0.
     */
    public void nextLevel() {
        // With levelCount 50, stage 48 advances to 49 and reloads through state 5. Stage 49 gives
        // 50, which exceeds 49, so the cursor and menu phase are reset before resetToTitle.
        int next = stageId + 1;
        if (next > levelCount - 1) {
            cursorIndex = 0;
            setPhase(0);
            resetToTitle();
            return;
        }
        setStage(next);
        enterState(5);
    }

    /**
     * Only levels 0 to levelCount-1 are accepted. The horse call is cleared, and enterState(5)
     * reloads the level through the loading screen, even when the level is the current one.
     */
    public void changeLevel(int level) {
        if (level >= 0 && level < levelCount) {
            Sprite.horseCalled = false;
            setStage(level);
            enterState(5);
            return;
        }
        // Out-of-range requests change nothing; only the level and the size are logged.
        GameCanvas.logError(new StringBuffer().append("GamePlay changeLevel() ").append(level).append(" ,size: ").append(levelCount).toString());
    }

    private static void initTitleOnce() {
        // The world is updated on every call; the titleFirst flip has no other effect here.
        canvas.updateWorld();
        if (!titleFirst) {
            return;
        }
        titleFirst = false;
    }

    public static void updateScreenSize() {
        // Highlight height for drawSelection2, the menu width plus 2, together with its half for
        // centring.
        menuPad = GameCanvas.menuWidth + 2;
        menuPadHalf = menuPad >> 1;
    }

    public static void updateCellSize() {
        // Text area height, two thirds of the screen: 320 gives 213.
        textAreaHeight = GameCanvas.screenHeight * 2 / 3;
    }

    public void loadSceneResource(int a, int frame) {
        try {
            // Stage data steps of the loader. Step 0 pauses, step 1 loads the map and pauses, step
            // 2 loads the tiles and step 3 the actors. Step 4, reached because extraOffset is 5,
            // does nothing.
            switch (frame) {
                case 0:
                    sleepMs(300);
                    break;
                case 1:
                    canvas.loadStageMap(a);
                    sleepMs(300);
                    break;
                case 2:
                    canvas.loadStageTiles(a);
                    break;
                case 3:
                    canvas.loadStageActors(a);
                    break;
                default:
                    break;
            }
        } catch (Exception e1) {
            GameCanvas.logError(new StringBuffer().append("GamePlay loadSceneResource error!  frame: ").append(frame).toString());
            e1.printStackTrace();
        }
    }

    public static void pauseIfNeeded() {
        // Sets the pause flag and stops music only if the game is not already paused, so repeated
        // calls stay quiet.
        if (!GameCanvas.pausedFlag) {
            setPausedFlag();
            stopMusic();
        }
    }

    public void onUpdateHook() {
    }

    public void updateFrame() {
        // While the overlay list is open, the hook replaces the frame update, so sprites freeze;
        // only state 5 updates sprites at all.
        if (overlayFlag) {
            onUpdateHook();
            return;
        }
        switch (state) {
            case 5:
                Sprite.updateAll();
                break;
            default:
                break;
        }
    }

    /**
     * Enters a state directly, without loading. Counters, the pause flag, the pointer and held
     * keys are reset, and input is blocked so a key still held does not act in the new state.
     */
    public static void switchState(int newState) {
        state = (byte) newState;
        frameCounter = 0;
        loadedCount = 0;
        clearPausedFlag();
        resetPointer();
        GameCanvas.clearKeys();
        GameCanvas.blockInput = true;
        overlayFlag = false;
        switch (newState) {
            case 0:
                // Starts the 2000 ms wait that drawSplash observes; canvas.startup runs only on
                // the very first entry.
                sceneStartTime = System.currentTimeMillis();
                if (firstStart) {
                    canvas.startup();
                    firstStart = false;
                }
                break;
            case 1:
                SoundPlayer.stop();
                break;
            case 2:
                initTitleOnce();
                break;
            case 5:
                initTitleOnce();
                break;
            default:
                break;
        }
    }

    /**
     * Records the old state and the target scene before anything else, because the loader and
     * paint read sceneId and the unload needs previousState.
     */
    public void enterState(int newState) {
        previousState = state;
        GamePlay.sceneId = newState;
        if (previousState != newState) {
            // Freeing the old images before the loader thread refills sprites keeps both image
            // sets from being held at once. Re-entering the same state keeps them, and the loader
            // then overwrites them by index.
            unloadImages(previousState);
            SoundPlayer.lastTrack = -1;
        }
        // Leaving the splash, menu or level stops their music; updateMusic restarts the right
        // track from the new state.
        if (previousState == 2 || previousState == 5 || previousState == 0) {
            GameCanvas.stopMusic();
        }
        // Sizes the load, for example 16 names plus 5 stage steps gives 21 steps for scene 5.
        stageResourceCount = countFrames(newState);
        stageItemCount = computeTotal(newState, stageResourceCount);
        switchState(1);
        // The tip shown during this load, chosen from the whole tip table.
        menuOffset = GameCanvas.randomInt(0, TextIds.TIP_TITLES.length - 1);
        // Resetting loadProgress to 0 makes the next state 1 tick raise it to 1, which starts a
        // new loader thread.
        loadDone = false;
        loadProgress = 0;
        overlayFlag = false;
        resetPointer();
    }

    private static int countFrames(int sceneIndex) {
        // Scenes outside the table have no images, so only extraOffset steps remain.
        if (sceneIndex >= 0 && sceneIndex < frameNames.length) {
            return frameNames[sceneIndex].length;
        }
        return 0;
    }

    private static int computeTotal(int sceneIndex, int count) {
        extraOffset = 0;
        // && binds tighter than ||, so scene 0 adds steps only when screenMode is 3, while scenes
        // 5 and 2 always do. Scene 2 with 72 names gives 77 steps.
        if (sceneIndex == 5 || sceneIndex == 2 || sceneIndex == 0 && screenMode == 3) {
            extraOffset = 5;
        }
        return count + extraOffset;
    }

    private void setMapVariant(int variant) {
        // Replaces the scene 5 name row with a variant's images; the change lasts for every later
        // load of scene 5.
        frameNames[5] = sceneNames[variant];
    }

    private void drawLoading() {
        // Draws nothing until the scene needs at least one step, so an empty load leaves the
        // previous frame.
        if (stageItemCount <= 0) {
            return;
        }
        GameCanvas.fillBackground(graphics, 0);
        graphics.drawImage(GameCanvas.getImage(55), 0, 0, 0);
        int barWidthFull = GameCanvas.screenWidth * 3 >> 2;
        int barLeft = GameCanvas.screenWidth - barWidthFull >> 1;
        // The clip limits the first draw to the bar box at centre height, and drawing the art half
        // its height higher shows its bottom half there as the empty bar.
        int by = GameCanvas.centerY;
        int halfH = loadingImage.getHeight() / 2;
        int width = loadingImage.getWidth();
        int x = (GameCanvas.screenWidth - width) / 2;
        graphics.setClip(x, by, width, halfH);
        graphics.drawImage(loadingImage, x, by - halfH, 0);
        int progress = loadProgress;
        if (progress >= 100) {
            progress = 100;
        }
        // Fill width for the top half; with a 200 px bar at 50 percent, 100 px show.
        int filled = width * progress / 100;
        graphics.setClip(x, by, filled, halfH);
        graphics.drawImage(loadingImage, x, by, 0);
        String s = texts[TextIds.TIP_TITLES[menuOffset]];
        String s1 = texts[TextIds.TIP_TEXTS[menuOffset]];
        int lineH = textPanel.getFontHeight() + textPanel.getLineGap();
        clearClip(graphics);
        // The tip box appears only when loading scene 5 or above and sceneImage exists, that is
        // after the menu scene has built it once.
        if (sceneId >= 5 && sceneImage != null) {
            graphics.setClip(0, by + 15, GameCanvas.screenWidth, GameCanvas.screenHeight);
            graphics.drawImage(sceneImage, 0, 0, 0);
            textPanel.setClip(true, 0, by, GameCanvas.screenWidth, GameCanvas.screenHeight);
            drawFrame(graphics, 0, by + 15, GameCanvas.screenWidth, GameCanvas.screenHeight);
            clearClip(graphics);
            graphics.setColor(0xFFFFFF);
            textPanel.drawString(graphics, s, GameCanvas.centerX, by + 20, 17);
            textPanel.drawText(graphics, s1, 10, by + 35, GameCanvas.screenWidth - 20, lineH << 2, 3);
        }
    }

    /**
     * Loads the UI images on the first call only, then resets the per-level overlay, slot and spot
     * state and builds the layers of the chosen map variant.
     */
    private void loadSceneImages() {
        if (!resourcesLoaded) {
            shotImages[0] = GameCanvas.loadImage("/gj_jian.png");
            shotImages[1] = GameCanvas.loadImage("/2zhongjing_2_1jian.png");
            shotImages[2] = GameCanvas.loadImage("/2zhongjing_9_jian.png");
            gameOverImage = GameCanvas.loadImage("/gameover.png");
            gameWinImage = GameCanvas.loadImage("/gamewin.png");
            heroImage = GameCanvas.loadImage("/hero.png");
            uiPanelImage = GameCanvas.loadImage("/ui_new_1.png");
            uiImage7 = GameCanvas.loadImage("/ui_new_7.png");
            uiImage6 = GameCanvas.loadImage("/ui_new_6.png");
            uiImage14 = GameCanvas.loadImage("/ui_new_14.png");
            uiImage9 = GameCanvas.loadImage("/ui_new_9.png");
            itemImage = GameCanvas.loadImage("/i109.png");
            coinImage = GameCanvas.loadImage("/i65.png");
            levelImage = GameCanvas.loadImage("/i64.png");
            for (int i = 0; i < 5; i++) {
                fxImages[i] = GameCanvas.loadImage(new StringBuffer().append("/shengji").append(i).append(".png").toString());
            }
            // Sprite.panelOffset is set from the level icon height plus 30, so it depends on
            // i64.png having loaded.
            Sprite.panelOffset = levelImage.getHeight() + 30;
            resourcesLoaded = true;
        }
        System.gc();
        // A fresh slot grid drops any projectiles left from the previous scene.
        initGrid();
        subMode = 0;
        dialogIndex = 0;
        dialogDirty = false;
        Sprite.spriteA = 0;
        Sprite.spotCount = 0;
        gridMode = 0;
        // Variants other than 0 use shake mode 2, which initCamera turns into vertical scroll
        // limits.
        if (sceneVariant != 0) {
            Camera.shakeMode = 2;
            initCamera();
        } else {
            Camera.shakeMode = 0;
        }
        if (sceneVariant == 1) {
            // initScroll runs first because it chooses scrollImages, which initStripE's layer then
            // draws.
            initScroll();
            initStripA();
            initStripA2();
            initStripC();
            initStripD();
            initStripF();
            initStripG();
            initStripH();
            initStripE();
            initCamera();
        } else if (sceneVariant == 3) {
            initScroll();
            initStripA();
            initStripA2();
            initStripC();
            initStripD();
            initStripF();
            initStripG();
            initStripH();
            initStripE();
            initCamera();
        } else if (sceneVariant == 5) {
            initScroll();
            initStripB();
            initStripA2();
            initStripC();
            initStripD();
            initStripE();
            initStripG();
            initStripH();
            initCamera();
        }
    }

    // Runs repeatedly on the loader thread until loadDone is set.
    private void loadOnce() {
        // Does one load step per call. The loader thread calls it in a loop until loadDone, and
        // paint reads loadProgress in the meantime.
        if (loadDone) {
            return;
        }
        // The text table and music are loaded on the first call of the first load and kept for
        // every later one.
        if (!textsLoaded) {
            texts = textLoader.load("/txt.lang");
            textsLoaded = true;
            gridRows = new int[][]{new int[0]};
        }
        if (!musicLoaded) {
            SoundPlayer.load("title.mid");
            SoundPlayer.load("fight.mid");
            SoundPlayer.load("op.mid");
            SoundPlayer.load("city.mid");
            SoundPlayer.load("defent.mid");
            SoundPlayer.setEnabled(true);
            musicLoaded = true;
        }
        // Steps 0 to extraOffset-1 load stage data. In scene 5 the map loads at step 1, before the
        // variant is chosen below.
        if (loadedCount < extraOffset) {
            loadSceneResource(stageId, loadedCount);
        } else {
            // On the first image step of a scene 5 load, Camera.mapId picks the variant: 20 gives
            // 1, 29 gives 3, 49 gives 5, and any other id keeps 0 and the current name row.
            if (sceneId == 5 && firstEnter) {
                sceneVariant = 0;
                System.out.println(new StringBuffer().append("map id=").append(Camera.mapId).toString());
                if (Camera.mapId == 20) {
                    setMapVariant(0);
                    sceneVariant = 1;
                } else if (Camera.mapId == 29) {
                    setMapVariant(1);
                    sceneVariant = 3;
                } else if (Camera.mapId == 49) {
                    setMapVariant(2);
                    sceneVariant = 5;
                }
                // Counts are recomputed for the new row: variant 1 gives 16 names (21 steps),
                // variant 3 gives 17 (22) and variant 5 gives 9 (14).
                stageResourceCount = countFrames(sceneId);
                stageItemCount = computeTotal(sceneId, stageResourceCount);
                menuY = GameCanvas.screenHeight - textPanel.getFontHeight() * 2;
                menuTop = (GameCanvas.screenWidth - menuX) / 2;
                firstEnter = false;
            } else if (sceneId == 2) {
                sceneVariant = 0;
            }
            // Image index, for example step 7 with extraOffset 5 loads frameNames[sceneId][2].
            // Steps past the name list load nothing.
            int index = loadedCount - extraOffset;
            if (index < stageResourceCount) {
                sprites[index] = GameCanvas.loadImage(frameNames[sceneId][index]);
                spriteWidths[index] = (short) sprites[index].getWidth();
                spriteHeights[index] = (short) sprites[index].getHeight();
            }
        }
        // Completion step. It runs once loadedCount reaches stageItemCount and prepares scripts,
        // overlays and layers before loadDone releases the loading screen.
        if (loadedCount >= stageItemCount) {
            advanceDialogStep();
            if (!skipSceneLoad) {
                Sprite.enemiesLeft = 0;
            }
            if (sceneId == 5) {
                if (!skipSceneLoad) {
                    // Counts the sprites of the listed kinds whose field 18 is non-negative;
                    // skipped when restoring a save, where enemiesLeft comes from the record
                    // instead.
                    for (int i = 0; i < GameCanvas.spriteTotal; i++) {
                        int kind = Sprite.getValue(i, 2, 1);
                        if ((kind == 9 || kind == 4 || kind == 3 || kind == 2) && Sprite.getValue(i, 18, 2) >= 0) {
                            Sprite.enemiesLeft++;
                        }
                    }
                }
                skipSceneLoad = false;
            } else if (sceneId == 0) {
                particles = new int[cellWidth][cellHeight];
                for (int i = 0; i < particles.length; i++) {
                    initParticle(i);
                }
            }
            // Menu cursor, text box and tick counter start fresh, so drawWorld shows one black
            // frame first.
            cursorIndex = 0;
            cursorColumn = 0;
            dialogActive = false;
            // Keeps only the last digit of Sprite.progressVal, so 27 becomes 7.
            Sprite.progressVal %= 10;
            tickCounter = 0;
            // Chooses the stage script by stageId and, for stages 45 to 48 and 5, by chapter.
            // Stages 40, 45 and 46 also load their story pictures.
            if (stageId == 48) {
                if (chapter == 0) {
                    startMenuLines(TextIds.STORY_48_0);
                } else if (chapter == 8) {
                    startMenuLines(TextIds.STORY_48_8);
                } else if (chapter == 15) {
                    startMenuLines(TextIds.STORY_48_15);
                } else if (chapter == 20) {
                    startMenuLines(TextIds.STORY_48_20);
                } else if (chapter == 23) {
                    startMenuLines(TextIds.STORY_48_23);
                } else if (chapter == 25) {
                    startMenuLines(TextIds.STORY_48_25);
                }
            } else if (stageId == 47) {
                if (chapter == 10) {
                    startMenuLines(TextIds.STORY_47_10);
                } else if (chapter == 14) {
                    startMenuLines(TextIds.STORY_47_14);
                }
            } else if (stageId == 45) {
                startMenuLines(TextIds.STORY_45);
                if (chapter == 27) {
                    dialogImages = new Image[1];
                    dialogImages[0] = GameCanvas.loadImage("/l3.png");
                }
            } else if (stageId == 46) {
                if (chapter == 1) {
                    Sprite.horseFlagA = false;
                    Sprite.horseFlagB = false;
                    startMenuLines(TextIds.STORY_46_1);
                } else if (chapter == 21) {
                    startMenuLines(TextIds.STORY_46_21);
                    dialogImages = new Image[2];
                    dialogImages[0] = GameCanvas.loadImage("/l1.png");
                    dialogImages[1] = GameCanvas.loadImage("/l2.png");
                } else if (chapter == 24) {
                    startMenuLines(TextIds.STORY_46_24);
                } else if (chapter == 30) {
                    startMenuLines(TextIds.STORY_46_30);
                }
            } else if (stageId == 5) {
                if (chapter < 5 && chapter != 0) {
                    startMenuLines(TextIds.STORY_5);
                }
            } else if (stageId == 8) {
                startMenuLines(TextIds.STORY_8);
            } else if (stageId == 9) {
                startMenuLines(TextIds.STORY_9);
            } else if (stageId == 15) {
                startMenuLines(TextIds.STORY_15);
            } else if (stageId == 19) {
                startMenuLines(TextIds.STORY_19);
            } else if (stageId == 20) {
                startMenuLines(TextIds.STORY_20);
            } else if (stageId == 21) {
                startMenuLines(TextIds.STORY_21);
            } else if (stageId == 32) {
                startMenuLines(TextIds.STORY_32);
            } else if (stageId == 33) {
                startMenuLines(TextIds.STORY_33);
            } else if (stageId == 34) {
                startMenuLines(TextIds.STORY_34);
            } else if (stageId == 39) {
                startMenuLines(TextIds.STORY_39);
            } else if (stageId == 40) {
                dialogImages = new Image[1];
                dialogImages[0] = GameCanvas.loadImage("/l4.png");
                startMenuLines(TextIds.STORY_40);
            } else if (stageId == 41) {
                startMenuLines(TextIds.STORY_41);
            } else if (stageId == 42) {
                startMenuLines(TextIds.STORY_42);
            } else if (stageId == 43) {
                startMenuLines(TextIds.STORY_43);
            } else if (stageId == 44) {
                startMenuLines(TextIds.STORY_44);
            }
            // UI images and layers are built after the script is chosen and before loadDone, so
            // the first drawn frame already has them.
            loadSceneImages();
            firstEnter = true;
            if (sceneId == 2) {
                buildSceneBackground();
                layoutPanels();
            } else if (sceneId == 0) {
                // The intro's light veil is made from an opaque white image. blur(0x66000000)
                // wraps its alpha from 0xFF to 0x65, making it semi-transparent.
                if (screenMode == 3) {
                    blurredImage = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
                    Graphics g = blurredImage.getGraphics();
                    g.setColor(0xFFFFFF);
                    g.fillRect(0, 0, blurredImage.getWidth(), blurredImage.getHeight());
                    blurredImage = blur(0x66000000, blurredImage);
                }
            } else if (sceneId == 5) {
                // Level scenes lay out the dialog panel before spawning the overlay sprites.
                layoutPanels();
                // Spawns the pause-menu sprites: one of type 30, five of type 33 in slots 0 to 4,
                // three of type 51, and four of type 34 in slots 10 to 13.
                Sprite sprite = GameCanvas.spawn(30, 6, 0, 500, true, 0);
                sprite.setSlot(0, -1);
                sprite.setSlot(1, 1);
                for (int i = 0; i < 5; i++) {
                    Sprite entry = GameCanvas.spawn(33, 6, 0, 500, false, 0);
                    entry.setAction(pauseEntryFrame(i), true);
                    entry.setSlot(0, -1);
                    entry.setSlot(1, i);
                    entry.setFlip(false);
                }
                for (int i = 1; i < 4; i++) {
                    Sprite entry = GameCanvas.spawn(51, 0, 0, 500, false, 0);
                    entry.setAction(coinOffsetFor(i), true);
                    entry.setSlot(0, i);
                }
                for (int i = 0; i < 4; i++) {
                    Sprite entry = GameCanvas.spawn(34, 16 + i, 0, 500, false, 0);
                    entry.setAction(16 + i, false);
                    entry.setSlot(0, 10 + i);
                }
            }
            // Set last, so state 1 switches to sceneId only after every field above is ready.
            loadDone = true;
        }
        // Raised even on the completion step, so loadedCount ends at stageItemCount + 1.
        loadedCount++;
    }

    /**
     * Starts a particle at the left edge or a random x, at the top edge or a random y, each chosen
     * by its own coin flip. It then gets per-axis speeds from randomInt(1, 4) and a delay from
     * randomInt(0, 50) frames.
     */
    private void initParticle(int i) {
        particles[i][0] = 1;
        if (GameCanvas.randomInt(0, 1) == 0) {
            particles[i][1] = 0;
        } else {
            particles[i][1] = GameCanvas.randomInt(0, GameCanvas.screenWidth);
        }
        if (GameCanvas.randomInt(0, 1) == 0) {
            particles[i][2] = GameCanvas.randomInt(0, GameCanvas.screenHeight);
        } else {
            particles[i][2] = 0;
        }
        particles[i][3] = GameCanvas.randomInt(1, 4);
        particles[i][4] = GameCanvas.randomInt(1, 4);
        particles[i][5] = GameCanvas.randomInt(0, 50);
    }

    /**
     * A waiting particle only counts down its delay; a moving one drifts right and down and is
     * respawned once 20 px beyond the right or bottom edge.
     */
    private void updateParticle(int i) {
        if (particles[i][5] > 0) {
            particles[i][5]--;
        } else {
            particles[i][1] += particles[i][3];
            particles[i][2] += particles[i][4];
            if (particles[i][1] > GameCanvas.screenWidth + 20 || particles[i][2] > GameCanvas.screenHeight + 20) {
                initParticle(i);
            }
        }
    }

    private void drawParticles(Graphics g) {
        clearClip(g);
        for (int i = 0; i < particles.length; i++) {
            if (particles[i][0] > 0) {
                updateParticle(i);
                if (particles[i][5] == 0) {
                    // Particles cycle through images 7 to 9 with tickCounter, and only those whose
                    // delay has run out are drawn.
                    int frame = 7 + tickCounter % 3;
                    int px = particles[i][1];
                    int py = particles[i][2];
                    g.drawImage(sprites[frame], px, py, GameCanvas.anchorFlags);
                }
            }
        }
    }

    /**
     * Builds the dimming overlay: an opaque black image (0xFF000000) passed through
     * blur(0x88000000) wraps to 0x87000000, a black of about half opacity.
     */
    private void buildSceneBackground() {
        resourcesLoaded = true;
        sceneImage = Image.createImage(Camera.viewWidth, Camera.viewHeight);
        Graphics g = sceneImage.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, sceneImage.getWidth(), sceneImage.getHeight());
        sceneImage = blur(0x88000000, sceneImage);
        // The menu tables are built only once and then kept across scenes.
        if (cellA == null) {
            cellStates = new int[]{26, 29, 31, 33, 35, 37, 50};
            cellA = new int[][]{{10, 13, 13}, {14, 17, 17}, {18, 21, 21}, {22, 23, 25}, {47, 48, 48}};
            cellB = new int[][]{{4, 1, 1}, {2, 0, 0}, {3, 0, 0}, {1, 1, 2}, {3, 1, 1}};
            cellC = new int[][]{{0, 8, 10}, {15, 18, 20}, {23, 28, 29}, {30, 34, 35}, {39, 42, 45}};
            cellD = new int[][]{{48, 48, 47}, {48, 21, 48}, {48, 28, 33}, {46, 39, 40}, {42, 43, 44}};
        }
    }

    /**
     * Sets the vertical scroll range for parallax maps, from minus the backdrop height to the map
     * height minus the view. With a 100 px backdrop, a 400 px map and a 320 px view this gives
     * -100 to 80, a preset of -10, and bgY 10.
     */
    private void initCamera() {
        if (sceneId != 5) {
            return;
        }
        if (Camera.shakeMode == 2) {
            Camera.minScrollY = -sprites[0].getHeight();
            Camera.maxScrollY = Camera.mapPixelHeight - Camera.viewHeight;
            Camera.presetScrollY = (Camera.minScrollY + Camera.maxScrollY) / 2;
            Camera.scrollY = Camera.presetScrollY;
            bgY = -Camera.scrollY;
        }
    }

    /**
     * Clears every sprite slot whatever the state, then sleepMs runs the garbage collector and
     * waits 500 ms on the calling thread.
     */
    private void unloadImages(int i) {
        switch (i) {
            default:
                for (int index = 0; index < 80; index++) {
                    sprites[index] = null;
                }
                sleepMs(500);
                return;
        }
    }

    private void drawSplash(Graphics g) {
        // Nothing is drawn until 2000 ms after state 0 began.
        if (System.currentTimeMillis() - sceneStartTime > 2000L) {
            if (screenMode == 4) {
                clearClip(g);
                // Four logos of 25 frames each: images 4, 5 and 6 on their own background fills,
                // then image 3; after frame 100 the question (screenMode 0) follows.
                if (loadTick <= 25) {
                    g.setColor(0xFFFFFF);
                    g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    g.drawImage(sprites[4], GameCanvas.centerX, GameCanvas.centerY, GameCanvas.anchorFlags);
                } else if (loadTick <= 50) {
                    g.setColor(0);
                    g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    g.drawImage(sprites[5], GameCanvas.centerX, GameCanvas.centerY, GameCanvas.anchorFlags);
                } else if (loadTick <= 75) {
                    g.setColor(0xFBFBFB);
                    g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    g.drawImage(sprites[6], GameCanvas.centerX, GameCanvas.centerY, GameCanvas.anchorFlags);
                } else if (loadTick <= 100) {
                    g.setColor(0x700A31);
                    g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    g.drawImage(sprites[3], GameCanvas.centerX, GameCanvas.centerY, GameCanvas.anchorFlags);
                }
                loadTick++;
                if (loadTick > 100) {
                    loadTick = 0;
                    screenMode = 0;
                }
            } else if (screenMode == 0) {
                clearClip(g);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                g.setColor(0x5DC4E8);
                g.drawString("\u662f\u5426\u5f00\u542f\u97f3\u4e50", GameCanvas.centerX, GameCanvas.centerY, 17);
                g.setColor(0xFFFFFF);
                g.drawString("\u662f", 2, GameCanvas.screenHeight - 2, 36);
                g.drawString("\u5426", GameCanvas.screenWidth - 2, GameCanvas.screenHeight - 2, 40);
            } else if (screenMode == 3) {
                int half = GameCanvas.centerY >> 1;
                canvas.drawActors();
                clearClip(g);
                g.fillRect(0, 0, GameCanvas.screenWidth, half);
                g.fillRect(0, GameCanvas.screenHeight - half, GameCanvas.screenWidth, half);
            } else {
                if (screenMode != 1) {
                    resetToTitle();
                    return;
                }
                if (g != null) {
                    clearClip(g);
                    g.drawImage(sprites[0], 0, 0, 0);
                    g.drawImage(sprites[1], GameCanvas.screenWidth / 2, GameCanvas.screenHeight - sprites[1].getHeight(), GameCanvas.anchorFlags);
                    if (tickCounter % 10 < 8) {
                        g.drawImage(sprites[2], GameCanvas.screenWidth / 2, GameCanvas.screenHeight - sprites[1].getHeight() - (sprites[2].getHeight() << 1) + 15,
                                GameCanvas.anchorFlags);
                    }
                    drawParticles(g);
                }
            }
        }
    }

    /**
     * Enters the menu scene first and then sets stage 0, so any record read by setStage happens
     * after enterState.
     */
    public void resetToTitle() {
        blurredImage = null;
        enterState(2);
        setStage(0);
    }

    /**
     * Shown only in chapter 27 while no script or text box is up. It draws the companion's
     * distance ahead of the hero as a label, with white copies 1 px up-left and down-right under
     * the red text.
     */
    private void drawScoreText(Graphics g) {
        if (chapter == 27) {
            if (scriptRunning || dialogActive) {
                return;
            }
            menuX = 0;
            clearClip(g);
            // The distance counts in tenths of a pixel difference: 235 gives 23, and a companion
            // behind the hero shows 0.
            int diff = Sprite.companion.x - Sprite.hero.x;
            int score;
            if (diff < 0) {
                score = 0;
            } else {
                score = diff / 10;
            }
            String s = new StringBuffer().append("\u4e0e\u853a\u76f8\u5982\u76f8\u8ddd").append(score).append("\u5c3a")
                    .toString();
            g.setColor(0xFFFFFF);
            g.drawString(s, GameCanvas.centerX - 1, menuY - 1, 17);
            g.drawString(s, GameCanvas.centerX + 1, menuY + 1, 17);
            g.setColor(0xFF0000);
            g.drawString(s, GameCanvas.centerX, menuY, 17);
        }
    }

    /**
     * Level frame. It draws the backdrop layers, scene, actors and projectiles, then either the
     * overlay or the HUD, then the text layers, and finally runs the text paging and menu input.
     */
    private void drawWorld(Graphics g) {
        boolean skip;
        // The first frame after loading is plain black, since tickCounter is 0 there.
        if (tickCounter < 1) {
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            return;
        }
        if (!sceneDialog) {
            // Each variant orders its layers from far to near: backdrop, strips, then scene,
            // actors and projectiles. Strip D is drawn last as the foreground over the actors.
            if (sceneVariant == 1) {
                drawBgStrip(g);
                drawStripC(g);
                drawStripB(g);
                drawStripA(g);
                drawStripH(g);
                drawStripF(g);
                drawStripG(g);
                drawStripE(g);
                canvas.scene.render(g);
                canvas.drawActors();
                drawSlots(g);
                drawStripD(g);
            } else if (sceneVariant == 3) {
                drawBgStrip(g);
                drawStripC(g);
                drawStripB(g);
                drawStripG(g);
                drawStripA(g);
                drawStripF(g);
                drawStripE(g);
                canvas.scene.render(g);
                canvas.drawActors();
                drawSlots(g);
                drawStripD(g);
            } else if (sceneVariant == 5) {
                drawBgSingle(g);
                drawStripC(g);
                drawStripB(g);
                drawStripA(g);
                drawStripH(g);
                drawStripE(g);
                canvas.scene.render(g);
                canvas.drawActors();
                drawSlots(g);
                drawStripG(g);
                drawStripD(g);
            } else {
                canvas.scene.render(g);
                canvas.drawActors();
                drawSlots(g);
            }
            // Overlay branch. The dim image covers the world under the pause screens (below 10)
            // and game over (12), but not under placement, lists, win or notices.
            if (inDialog) {
                clearClip(g);
                if (subMode < 10 || subMode == 12) {
                    g.drawImage(sceneImage, 0, 0, 0);
                }
                // First pass draws overlay-flagged type 34 sprites. In the status panel it also
                // keeps the type 34 sprite whose slot is below 10 for drawFloatingSprite.
                Sprite sprite = null;
                for (int i = 0; i < GameCanvas.spriteCount; i++) {
                    Sprite s = GameCanvas.sprites[GameCanvas.spriteOrder[i]];
                    if (s.type == 34) {
                        if (s.isOverlay()) {
                            s.draw(GameCanvas.animTable, Camera.scrollX, Camera.scrollY);
                        }
                        if (subMode == 7) {
                            if (s.getParam(0) < 10) {
                                sprite = s;
                            }
                        }
                    }
                }
                for (int j = 0; j < GameCanvas.spriteCount; j++) {
                    Sprite s = GameCanvas.sprites[GameCanvas.spriteOrder[j]];
                    // A sprite is drawn when it is type 30 or 51, or type 33 or 35 below subMode
                    // 7. In subMode 7, type 34 sprites with slot 10 or more are drawn as well.
                    skip = s.type != 30;
                    if (skip) {
                        skip = s.type != 33 || subMode >= 7;
                        if (skip) {
                            skip = s.type != 35 || subMode >= 7;
                            if (skip) {
                                skip = s.type != 51;
                            }
                        }
                    }
                    if (!skip) {
                        if (!s.isOverlay()) {
                            s.draw(GameCanvas.animTable, Camera.scrollX, Camera.scrollY);
                        }
                    }
                    if (subMode == 7) {
                        if (s.type == 34) {
                            if (s.getParam(0) >= 10) {
                                s.draw(GameCanvas.animTable, Camera.scrollX, Camera.scrollY);
                            }
                        }
                    }
                }
                // sprite is set only when a type-34 sprite with slot below 10 exists.
                if (subMode == 7 && sprite.getParam(0) < 10) {
                    drawFloatingSprite(g, sprite);
                }
                clearClip(g);
                if (subMode == 3) {
                    drawMessageA(g);
                }
                if (subMode == 4) {
                    clearClip(g);
                    g.drawImage(GameCanvas.getImage(84), GameCanvas.centerX, GameCanvas.centerY, GameCanvas.anchorFlags);
                } else if (subMode == 10) {
                    clearClip(g);
                    drawMenuItems(g);
                } else if (subMode == 12) {
                    drawGameOver(g);
                } else if (subMode == 13) {
                    drawGameWin(g);
                } else if (subMode == 14) {
                    g.setColor(0xFFFFFF);
                    textPanel.drawText(g, texts[TextIds.TEXT_BRANCH_NOTICE], GameCanvas.centerX >> 1, GameCanvas.centerY, GameCanvas.centerX, GameCanvas.centerY, 33);
                } else if (subMode == 15) {
                    g.setColor(0xFFFFFF);
                    textPanel.drawText(g, texts[TextIds.TEXT_HORSE_CHOICE], GameCanvas.centerX >> 1, GameCanvas.centerY >> 1, GameCanvas.centerX, GameCanvas.centerY, 17);
                    drawMenuItems(g);
                }
            } else {
                // Without the overlay, the fight stats are drawn. Type 51 panels are drawn while
                // the hero rides, and types 30 and 58 are always drawn.
                drawStatA(g);
                drawStatC(g);
                drawStatB(g);
                for (int i = 0; i < GameCanvas.spriteCount; i++) {
                    if (Sprite.heroRiding) {
                        Sprite s = GameCanvas.sprites[GameCanvas.spriteOrder[i]];
                        if (s.type == 51) {
                            s.drawPanel(g, Sprite.progressVal);
                        }
                    }
                    Sprite s = GameCanvas.sprites[GameCanvas.spriteOrder[i]];
                    skip = s.type != 30;
                    if (skip) {
                        skip = s.type != 58;
                    }
                    if (skip) {
                        continue;
                    }
                    s.draw(GameCanvas.animTable, Camera.scrollX, Camera.scrollY);
                }
            }
        }
        // Full-screen text blacks out the frame; only boxed text adds image 55 behind it.
        if (sceneDialog) {
            clearClip(g);
            g.setColor(0);
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            if (!dialogNoBox) {
                g.drawImage(GameCanvas.getImage(55), 0, 0, 0);
            }
        }
        // Text is drawn before updateDialog and handleInput run, so a key press shows its effect
        // on the next frame.
        drawStoryImage(g);
        drawDialogBox(g);
        drawDialogFrame2(g);
        updateDialog();
        handleInput();
        clearClip(g);
    }

    /**
     * Game over screen. Key 64 returns to the menu, and the select key reloads the same stage.
     */
    private void drawGameOver(Graphics g) {
        clearClip(g);
        g.drawImage(gameOverImage, GameCanvas.centerX, GameCanvas.centerY >> 1, 17);
        if (tickCounter % 10 < 8) {
            g.setColor(0x5DC4E8);
            g.drawString("\u6309\u4efb\u4e2d\u5fc3\u952e\u91cd\u65b0\u5f00\u59cb", GameCanvas.centerX, GameCanvas.screenHeight * 3 / 4, 17);
            g.drawString("\u6309\u4efb\u53f3\u8f6f\u952e\u9000\u51fa", GameCanvas.centerX, GameCanvas.screenHeight * 3 / 4 + 20, 17);
        }
        if (GameCanvas.isKeyDown(64)) {
            inDialog = false;
            GameCanvas.clearKeys();
            subMode = 0;
            cursorIndex = 0;
            // changeLevel(0) enters state 5, then enterState(2) overrides it: sceneId becomes 2
            // and state 1 is unloaded again, so the menu scene is what loads.
            changeLevel(0);
            enterState(2);
            setPhase(0);
        } else if (GameCanvas.isSelectDown()) {
            Sprite.disableAll();
            changeLevel(stageId);
            inDialog = false;
            GameCanvas.clearKeys();
            subMode = 0;
        }
    }

    /**
     * Win screen. Confirming disables all sprites and picks the next stage by chapter: 7, 8 and 20
     * go to 48, 10 to 47, 30 to 46, and any other chapter to the next level.
     */
    private void drawGameWin(Graphics g) {
        g.drawImage(gameWinImage, GameCanvas.centerX, GameCanvas.centerY >> 1, 17);
        if (tickCounter % 10 < 8) {
            g.setColor(0x5DC4E8);
            g.drawString("\u6309\u4efb\u610f\u952e\u7ee7\u7eed", GameCanvas.centerX, GameCanvas.screenHeight * 3 / 4, 17);
        }
        if (GameCanvas.isSelectDown()) {
            Sprite.disableAll();
            inDialog = false;
            GameCanvas.clearKeys();
            subMode = 0;
            if (chapter == 18) {
                nextLevel();
            } else if (chapter == 7 || chapter == 8) {
                changeLevel(48);
            } else if (chapter == 10) {
                changeLevel(47);
            } else if (chapter == 20) {
                changeLevel(48);
            } else if (chapter == 30) {
                changeLevel(46);
            } else {
                nextLevel();
            }
        }
    }

    /**
     * Draw entry for the current state; the overlay list and its frames are drawn on top when it
     * is open.
     */
    public void paint() {
        switch (state) {
            case 0:
                drawSplash(graphics);
                break;
            case 1:
                // Plain scene 0 loads show only white, because the tip box and bar art would
                // appear before the logos.
                if (sceneId == 0 && screenMode != 3) {
                    GameCanvas.fillBackground(graphics, 0xFFFFFF);
                    break;
                }
                drawLoading();
                break;
            case 2:
                drawSelection(graphics);
                break;
            case 5:
                // Level drawing waits until GameCanvas.saveData exists.
                if (GameCanvas.saveData == null) {
                    return;
                }
                drawWorld(graphics);
                drawScoreText(graphics);
                break;
            default:
                break;
        }
        if (overlayFlag) {
            drawSelection2();
        }
        noop(pointerX, pointerY);
    }

    /**
     * Walks backward over all sprites; a type-35 sprite with index 0 shows frame 0 when musicOn is
     * on and frame 2 when off.
     */
    private void showMusicSwitch() {
        for (int i = GameCanvas.spriteCount - 1; i >= 0; i--) {
            Sprite sprite = GameCanvas.sprites[i];
            // It matches the index 0 switch only when its group is 3 (menu options) or the pause
            // options are open.
            if (sprite.type == 35 && sprite.getIndex() < 50 && (sprite.getGroup() == 3 || inDialog && subMode == 2) && sprite.getIndex() == 0) {
                if (musicOn) {
                    sprite.setAction(0, true);
                } else {
                    sprite.setAction(2, true);
                }
            }
        }
    }

    /**
     * Frame of each pause-menu entry 0 to 4; any other index gets frame 0.
     */
    private int pauseEntryFrame(int i) {
        int frame = 0;
        if (i == 0) {
            frame = 53;
        } else if (i == 1) {
            frame = 39;
        } else if (i == 2) {
            frame = 31;
        } else if (i == 3) {
            frame = 35;
        } else if (i == 4) {
            frame = 52;
        }
        return frame;
    }

    /**
     * Frame of the side panels spawned for indexes 1 to 3: 0, 9 and 0.
     */
    private int coinOffsetFor(int i) {
        int offset = 0;
        if (i == 0) {
            offset = 11;
        } else if (i == 1) {
            offset = 0;
        } else if (i == 2) {
            offset = 9;
        } else if (i == 3) {
            offset = 0;
        }
        return offset;
    }

    /**
     * Returns the pause entries (group -1) to their resting frames and puts the menu back on phase
     * 2 with five entries.
     */
    private void resetPauseEntries() {
        for (int i = GameCanvas.spriteCount - 1; i >= 0; i--) {
            Sprite sprite = GameCanvas.sprites[i];
            if (sprite.type == 33 && sprite.getIndex() < 50 && sprite.getGroup() == -1) {
                sprite.setAction(pauseEntryFrame(sprite.getIndex()), true);
            }
        }
        setPhase(2);
    }

    /**
     * Returns main-list entries (group 0) to their resting frames. cellStates exists only after
     * the menu scene has loaded once.
     */
    private void resetTitleEntries() {
        for (int i = GameCanvas.spriteCount - 1; i >= 0; i--) {
            Sprite sprite = GameCanvas.sprites[i];
            if (sprite.type == 33 && sprite.getIndex() < 50 && sprite.getGroup() == 0) {
                int frame = sprite.getIndex();
                sprite.setAction(cellStates[frame], true);
            }
        }
    }

    /**
     * Sets the three column header sprites (indexes 0 to 2 outside group 0) to the current
     * column's frames from cellA.
     */
    private void updateSlotAnim() {
        for (int i = GameCanvas.spriteCount - 1; i >= 0; i--) {
            Sprite sprite = GameCanvas.sprites[i];
            if (sprite.type == 33 && sprite.getIndex() < 50 && sprite.getGroup() != 0) {
                int frame = sprite.getIndex();
                if (frame <= 2) {
                    sprite.setAction(cellA[cursorColumn][frame], true);
                }
            }
        }
    }

    /**
     * Gives the selected sprite the cursor frame for the current column and row, except while the
     * overlay is open.
     */
    private void updateCursorSprite() {
        if (!inDialog) {
            Sprite sprite = Sprite.findSelected();
            if (sprite != null) {
                sprite.setAction(cellB[cursorColumn][cursorIndex], true);
            }
        }
    }

    /**
     * Wraps the cursor over six entries with keys 8 and 4, so 5 steps forward to 0.
     */
    public void moveCursorH() {
        if (GameCanvas.isKeyDown(8)) {
            cursorIndex++;
            if (cursorIndex > 5) {
                cursorIndex = 0;
            }
        } else if (GameCanvas.isKeyDown(4)) {
            cursorIndex--;
            if (cursorIndex < 0) {
                cursorIndex = 5;
            }
        }
    }

    /**
     * Wraps the cursor over three entries with keys 8 and 4, so 0 steps back to 2.
     */
    public void moveCursorV() {
        if (GameCanvas.isKeyDown(8)) {
            cursorIndex++;
            if (cursorIndex > 2) {
                cursorIndex = 0;
            }
        } else if (GameCanvas.isKeyDown(4)) {
            cursorIndex--;
            if (cursorIndex < 0) {
                cursorIndex = 2;
            }
        }
    }

    /**
     * Shared menu input. Cursor and column keys move the highlight, dialogTimer confirms and
     * pendingTimer backs out. Each menu draw and drawWorld call it once per frame.
     */
    private void handleInput() {
        Sprite sprite;
        // Cursor keys act on the menu pages and on every overlay screen except placement, which
        // has its own keys in tick.
        if (state == 2 || inDialog && subMode != 11) {
            if (GameCanvas.isKeyDown(8)) {
                sprite = Sprite.findSelectedOne();
                if (sprite == null) {
                    return;
                }
                // The highlight works by frame offset: the selected sprite's frame is one below
                // its resting frame. The old entry steps up before the cursor moves, and the new
                // one steps down after.
                sprite.action++;
                sprite.setAction(sprite.action, true);
                cursorIndex++;
                if (cursorIndex > menuLength - 1) {
                    cursorIndex = 0;
                }
                sprite = Sprite.findSelectedOne();
                if (sprite == null) {
                    return;
                }
                sprite.action--;
                sprite.setAction(sprite.action, true);
                updateCursorSprite();
            } else if (GameCanvas.isKeyDown(4)) {
                sprite = Sprite.findSelectedOne();
                if (sprite == null) {
                    return;
                }
                sprite.action++;
                sprite.setAction(sprite.action, true);
                cursorIndex--;
                if (cursorIndex < 0) {
                    cursorIndex = menuLength - 1;
                }
                sprite = Sprite.findSelectedOne();
                if (sprite == null) {
                    return;
                }
                sprite.action--;
                sprite.setAction(sprite.action, true);
                updateCursorSprite();
            } else if (GameCanvas.isKeyDown(2)) {
                if (phase != 1) {
                    return;
                }
                if (cursorColumn < 4) {
                    cursorColumn++;
                    cursorIndex = 0;
                    sprite = Sprite.findByType(99);
                    if (sprite != null) {
                        Sprite partner = sprite.getPartner();
                        if (sprite != null) {
                            sprite.action++;
                            sprite.setAction(sprite.action, true);
                            partner.action++;
                            partner.setAction(partner.action, true);
                        }
                    }
                    updateSlotAnim();
                    updateCursorSprite();
                }
            } else if (GameCanvas.isKeyDown(1)) {
                if (phase != 1) {
                    return;
                }
                if (cursorColumn > 0) {
                    cursorColumn--;
                    cursorIndex = 0;
                    sprite = Sprite.findByType(99);
                    if (sprite != null) {
                        Sprite partner = sprite.getPartner();
                        if (sprite != null) {
                            sprite.action--;
                            sprite.setAction(sprite.action, true);
                            partner.action--;
                            partner.setAction(partner.action, true);
                        }
                    }
                    updateSlotAnim();
                    updateCursorSprite();
                }
            }
        }
        if (dialogTimer > 0) {
            dialogTimer--;
            if (dialogTimer == 0) {
                // A true result means the menu page changed, so the cursor starts at its first
                // entry.
                if (handleMenuSelect()) {
                    cursorIndex = 0;
                }
                if (state == 5) {
                    // With no overlay or script running, confirming opens the pause menu. The hero
                    // stops, held direction keys are released, and the menu sprites are set to
                    // their resting frames.
                    if (!inDialog && !scriptRunning) {
                        inDialog = true;
                        if (Sprite.hero != null && (Sprite.hero.type == 1 || Sprite.hero.type == 29)) {
                            Sprite.hero.stop();
                        }
                        canvas.keyReleased(-3);
                        canvas.keyReleased(-4);
                        canvas.keyReleased(-1);
                        canvas.keyReleased(-2);
                        subMode = 0;
                        cursorIndex = 0;
                        setPhase(2);
                        Sprite.finishAll();
                        for (int i = GameCanvas.spriteCount - 1; i >= 0; i--) {
                            sprite = GameCanvas.sprites[i];
                            if (sprite.type == 34 && sprite.getParam(0) < 10) {
                                sprite.setAction(23, true);
                            } else if (sprite.type == 33) {
                                sprite.setAction(pauseEntryFrame(sprite.getIndex()), true);
                            }
                        }
                    } else if (inDialog) {
                        // Pause menu entries: 0 resumes with the camera back on the hero, 1
                        // restarts the stage, 2 opens options, and 3 and 4 open help and the
                        // return screen.
                        if (subMode == 0) {
                            if (cursorIndex == 0) {
                                inDialog = false;
                                GameCanvas.clearKeys();
                                Sprite.finishAll();
                                Camera.setFocus(Sprite.hero, true);
                            } else if (cursorIndex == 1) {
                                inDialog = false;
                                GameCanvas.clearKeys();
                                Sprite.finishAll();
                                subMode = 0;
                                cursorIndex = 0;
                                // On these stages restarting lowers chapter by one before the
                                // stage reloads and picks its script.
                                if (stageId == 48 || stageId == 46 || stageId == 45) {
                                    chapter--;
                                }
                                changeLevel(stageId);
                            } else if (cursorIndex == 2) {
                                subMode = 2;
                                cursorIndex = 0;
                                menuLength = 1;
                                showMusicSwitch();
                            } else if (cursorIndex == 3) {
                                subMode = 3;
                                cursorIndex = 0;
                                System.gc();
                            } else if (cursorIndex == 4) {
                                subMode = 4;
                                cursorIndex = 0;
                                System.gc();
                            }
                        } else if (subMode == 2) {
                            toggleOption();
                        } else if (subMode == 4) {
                            inDialog = false;
                            GameCanvas.clearKeys();
                            subMode = 0;
                            cursorIndex = 0;
                            changeLevel(0);
                            enterState(2);
                            setPhase(0);
                        } else if (subMode == 10) {
                            subMode = 11;
                            dialogDirty = true;
                        } else if (subMode == 14) {
                            inDialog = false;
                            GameCanvas.clearKeys();
                            Sprite.finishAll();
                            if (chapter == 22) {
                                changeLevel(22);
                            } else if (chapter == 31) {
                                changeLevel(34);
                            }
                        } else if (subMode == 15) {
                            inDialog = false;
                            selectActive = true;
                            selectedOption = cursorIndex;
                            if (cursorIndex == 0) {
                                showDialogText(texts[TextIds.TEXT_SWIFT_HORSE]);
                            } else if (cursorIndex == 1) {
                                showDialogText(texts[TextIds.TEXT_JADE_RABBIT]);
                            }
                        } else if (subMode >= 7) {
                            inDialog = false;
                            GameCanvas.clearKeys();
                            Sprite.finishAll();
                        }
                    }
                }
            }
        }
        // Backing out. Level screens close, or return to the pause list from its sub-pages; menu
        // pages return to the main list and reload the menu scene if the stage is not 0.
        if (pendingTimer > 0) {
            pendingTimer--;
            if (pendingTimer == 0) {
                cursorIndex = 0;
                if (state == 5) {
                    if (inDialog) {
                        if (subMode == 0) {
                            inDialog = false;
                            GameCanvas.clearKeys();
                            Camera.setFocus(Sprite.hero, true);
                            Sprite.finishAll();
                        } else if (subMode >= 7) {
                            inDialog = false;
                            GameCanvas.clearKeys();
                            Camera.setFocus(Sprite.hero, true);
                            Sprite.finishAll();
                        } else {
                            resetPauseEntries();
                        }
                        subMode = 0;
                        cursorIndex = 0;
                    }
                } else if (state == 2 && phase != 0) {
                    cursorIndex = 0;
                    setPhase(0);
                    resetTitleEntries();
                    if (stageId != 0) {
                        enterState(2);
                        setStage(0);
                    }
                }
            }
        }
    }

    /**
     * Flips the setting under the cursor and shows it on the sprite in that slot: music uses
     * frames 0 and 2, and the second option frames 4 and 6.
     */
    private void toggleOption() {
        Sprite sprite = Sprite.findBySlot(cursorIndex);
        if (sprite != null) {
            if (cursorIndex == 0) {
                musicOn = !musicOn;
            } else if (cursorIndex == 1) {
                optionB = !optionB;
            }
            if (cursorIndex == 0) {
                if (musicOn) {
                    sprite.setAction(0, true);
                } else {
                    sprite.setAction(2, true);
                }
            } else if (cursorIndex == 1) {
                if (optionB) {
                    sprite.setAction(4, true);
                } else {
                    sprite.setAction(6, true);
                }
            }
        }
    }

    /**
     * Confirm action on the menu pages. It returns true only when the page changed within the same
     * scene, and false when nothing changed or a reload started.
     */
    private boolean handleMenuSelect() {
        if (state == 2) {
            if (phase == 0) {
                if (cursorIndex == 0) {
                    setPhase(1);
                    return true;
                }
                // Continue reads record 13 into stageId and the save fields. Only non-empty sprite
                // data starts the saved stage, with enemy counting skipped.
                if (cursorIndex == 1) {
                    readRecord(13);
                    if (hasSaveData) {
                        skipSceneLoad = true;
                        changeLevel(stageId);
                    }
                    return false;
                }
                if (cursorIndex == 2) {
                    setPhase(3);
                    return true;
                }
                // Entries 3 to 5 reload the menu scene on stage 1 as detail, help or about pages.
                if (cursorIndex == 3) {
                    setPhase(4);
                    enterState(2);
                    setStage(1);
                } else if (cursorIndex == 4) {
                    panelX = 0;
                    setPhase(5);
                    enterState(2);
                    setStage(1);
                } else if (cursorIndex == 5) {
                    setPhase(6);
                    enterState(2);
                    setStage(1);
                } else if (cursorIndex == 6) {
                    setPhase(7);
                    return true;
                }
            } else if (phase == 3) {
                toggleOption();
            } else if (phase == 7) {
                GameCanvas.exitFlag = true;
            } else if (phase == 1) {
                quitRequested = true;
            }
        }
        return false;
    }

    /**
     * A 3000 timer losing 10 per second lasts 300 seconds.
     */
    private void resetStats() {
        fightScore = 10000;
        fightTimer = 3000;
        fightCount = 0;
    }

    /**
     * Red text with white copies 1 px down-right and up-left.
     */
    public void drawOutlinedText(Graphics g, String s, int x, int y, int anchor) {
        g.setColor(0xFFFFFF);
        g.drawString(s, x + 1, y + 1, anchor);
        g.drawString(s, x - 1, y - 1, anchor);
        g.setColor(0xFF0000);
        g.drawString(s, x, y, anchor);
    }

    /**
     * The label is outlined four font heights left of x and the value right-aligned at x (anchor
     * 24 is RIGHT|TOP); values are white in gridMode 3 and black otherwise.
     */
    private void drawLabelWithValue(Graphics g, String s, int value, int x, int y) {
        String valueText = new StringBuffer().append(value).append("").toString();
        drawOutlinedText(g, s, x - (textPanel.getFontHeight() << 2), y, 24);
        if (gridMode == 3) {
            g.setColor(0xFFFFFF);
        } else {
            g.setColor(0);
        }
        g.drawString(valueText, x, y, 24);
    }

    private void drawStatA(Graphics g) {
        if (scriptRunning) {
            return;
        }
        // Score above time, right-aligned 10 px from the edge at an eighth of the screen height.
        if (gridMode == 2) {
            clearClip(g);
            drawLabelWithValue(g, texts[TextIds.LABEL_SCORE], fightScore, GameCanvas.screenWidth - 10, GameCanvas.centerY >> 2);
            drawLabelWithValue(g, texts[TextIds.LABEL_TIME], fightTimer, GameCanvas.screenWidth - 10, (GameCanvas.centerY >> 2) + textPanel.getFontHeight());
        }
    }

    private void drawStatB(Graphics g) {
        if (scriptRunning) {
            return;
        }
        if (gridMode == 4) {
            clearClip(g);
            drawLabelWithValue(g, texts[TextIds.LABEL_TIME_LEFT], fightTimer, GameCanvas.screenWidth - 10, GameCanvas.centerY >> 2);
            drawLabelWithValue(g, texts[TextIds.LABEL_SCORE], fightScore, GameCanvas.screenWidth - 10, (GameCanvas.centerY >> 2) + textPanel.getFontHeight());
        }
    }

    private void drawStatC(Graphics g) {
        if (scriptRunning) {
            return;
        }
        if (gridMode == 3) {
            clearClip(g);
            drawLabelWithValue(g, texts[TextIds.LABEL_TIME_LEFT], fightTimer, GameCanvas.screenWidth - 10, GameCanvas.centerY >> 2);
            drawLabelWithValue(g, texts[TextIds.LABEL_COUNT], fightCount, GameCanvas.screenWidth - 10, (GameCanvas.centerY >> 2) + textPanel.getFontHeight());
        }
    }

    /**
     * Switches the menu page and sets how many entries the cursor wraps over. The pause page gets
     * 5, or 2 for the horse choice and 4 for the other list modes.
     */
    public void setPhase(int newPhase) {
        GamePlay.phase = newPhase;
        if (newPhase == 0) {
            menuLength = 7;
        } else if (newPhase == 2) {
            menuLength = 5;
            if (subMode >= 10) {
                if (subMode == 15) {
                    menuLength = 2;
                } else {
                    menuLength = 4;
                }
            }
        } else if (newPhase == 1) {
            menuLength = 3;
        } else if (newPhase == 3) {
            menuLength = 1;
            showMusicSwitch();
        } else if (newPhase == 4) {
            menuLength = 0;
        } else if (newPhase == 5) {
            menuLength = 0;
            stripReady = false;
        } else if (newPhase == 6) {
            menuLength = 0;
            stripReady = false;
        } else if (newPhase == 7) {
            menuLength = 0;
        }
    }

    /**
     * Centres the lines vertically with one and a half text lines per entry: 4 entries at 18 px
     * become 27 px each, 108 in all, so on a 320 px screen the top is 106.
     */
    public void startMenu(int[] ids) {
        menuLines = new String[ids.length];
        for (int i = 0; i < menuLines.length; i++) {
            menuLines[i] = texts[ids[i]];
        }
        menuLineHeight = textPanel.getFontHeight() + textPanel.getLineGap();
        menuLineHeight = menuLineHeight * 3 / 2;
        int totalH = menuLines.length * menuLineHeight;
        menuTop2 = (GameCanvas.screenHeight - totalH) / 2;
    }

    /**
     * Each line is white and centred; the selected one also gets a black shadow and blinks between
     * red and yellow.
     */
    private void drawMenuItems(Graphics g) {
        for (int i = 0; i < menuLines.length; i++) {
            g.setColor(0xFFFFFF);
            g.drawString(menuLines[i], GameCanvas.centerX, menuTop2 + i * menuLineHeight, 17);
            if (i == cursorIndex) {
                g.setColor(0);
                g.drawString(menuLines[i], GameCanvas.centerX - 1, menuTop2 + i * menuLineHeight - 1, 17);
                g.drawString(menuLines[i], GameCanvas.centerX + 1, menuTop2 + i * menuLineHeight + 1, 17);
                if (tickCounter % 10 < 8) {
                    g.setColor(0xFF0000);
                    g.drawString(menuLines[i], GameCanvas.centerX, menuTop2 + i * menuLineHeight, 17);
                } else {
                    g.setColor(0xFFFF00);
                    g.drawString(menuLines[i], GameCanvas.centerX, menuTop2 + i * menuLineHeight, 17);
                }
            }
        }
    }

    /**
     * Scrolls the text up 1 px per frame when it is taller than the box, and jumps back to the box
     * bottom once it has moved past scrollLimit.
     */
    private void drawDialogTitle(Graphics g, String s) {
        int boxHeight = panelRect[3];
        if (scrollLimit > boxHeight) {
            menuTop2--;
            if (cameraMode - menuTop2 > scrollLimit) {
                menuTop2 = panelRect[1] + panelRect[3];
            }
        }
        int x = panelRect[0];
        int y = panelRect[1];
        int w = panelRect[2];
        int h = panelRect[3];
        textPanel.setClip(true, x, y, w, h);
        textPanel.drawText(g, s, x + 10, menuTop2, w - 20, 2000, 17);
    }

    /**
     * Outside the overlay this draws a black band with images 69 above and 68 below it; inside,
     * the centred uiImage6 frame is drawn over a black fill.
     */
    private void drawSideBox(Graphics g, int y, int h) {
        clearClip(g);
        int frame = 68;
        if (!inDialog) {
            g.setColor(0);
            g.fillRect(0, y, GameCanvas.screenWidth, h);
            g.drawImage(sprites[frame + 1], 0, y, GameCanvas.imageAnchor);
            g.drawImage(sprites[frame], 0, y + h, GameCanvas.panelAnchor);
        } else {
            int x = (GameCanvas.screenWidth - canvas.gamePlay.uiImage6.getWidth()) / 2;
            int yy = (GameCanvas.screenHeight - canvas.gamePlay.uiImage6.getHeight()) / 2;
            int width = canvas.gamePlay.uiImage6.getWidth();
            int height = canvas.gamePlay.uiImage6.getHeight();
            g.setColor(0);
            g.fillRect(x + 7, y + 45, width - 14, height - 190);
            g.drawImage(canvas.gamePlay.uiImage6, x, yy, GameCanvas.panelAnchor);
        }
    }

    /**
     * Help page: the box is laid out for the help text, then framed, then the text is drawn
     * clipped to panelRect.
     */
    private void drawMessageA(Graphics g) {
        Sprite.layoutPanel(texts[TextIds.TEXT_HELP], textPanel);
        drawSideBox(g, panelRect[1], panelRect[3]);
        g.setColor(0xB19962);
        clearClip(g);
        drawDialogTitle(g, texts[TextIds.TEXT_HELP]);
    }

    /**
     * Same as drawMessageA with the about text.
     */
    private void drawMessageB(Graphics g) {
        Sprite.layoutPanel(texts[TextIds.TEXT_ABOUT], textPanel);
        drawSideBox(g, panelRect[1], panelRect[3]);
        g.setColor(0xB19962);
        clearClip(g);
        drawDialogTitle(g, texts[TextIds.TEXT_ABOUT]);
    }

    /**
     * Status panel of subMode 7, placed relative to the given sprite's frame box: the hero
     * picture, two gauge bars, four stat rows, then the horse row.
     */
    public void drawFloatingSprite(Graphics g, Sprite sprite) {
        int baseX = 40;
        int y = GameCanvas.centerY + sprite.frameBox[1];
        y += 15;
        int w = sprite.frameBox[2] - sprite.frameBox[0];
        int h = sprite.frameBox[3] - sprite.frameBox[1];
        if (subMode == 7) {
            clearClip(g);
            int rowY = 10;
            int x = baseX + 5;
            int x2 = x + heroImage.getWidth() + 25;
            drawBarLight(g, x, y + rowY);
            drawBox(g, x2, y + rowY, w / 2, 7);
            drawShadowBar(g, x2, y + rowY, w / 2);
            rowY += 10;
            drawBox(g, x2, y + rowY, w / 2, 7);
            drawBar2Line(g, x2, y + rowY, w / 2);
            rowY += 25;
            cameraOffsetX = x2 + 15;
            stageHeight = y + rowY;
            // Rows 15 px apart show life, power, speed and kills, in that order.
            for (int i = 0; i < 4; i++) {
                drawLine2(g, x2 + 15, y + rowY + i * 15, w / 2 - 30);
                g.setColor(0xFFFFFF);
                String s;
                if (i == 0) {
                    s = new StringBuffer().append("").append(Sprite.statusLife).toString();
                } else if (i == 1) {
                    s = new StringBuffer().append("").append(Sprite.statusPower).toString();
                } else if (i == 2) {
                    s = new StringBuffer().append("").append(Sprite.statusSpeed).toString();
                } else {
                    s = new StringBuffer().append("").append(Sprite.statusKills).toString();
                }
                g.drawString(s, x2 + 15 + 10, y + rowY + i * 15 + 5, 36);
            }
            rowY += 5;
            drawEmpty(g, x2, y + rowY);
            rowY += 70;
            int rowY2 = y + rowY;
            int offY = 0;
            drawBar2(g, baseX + 1, rowY2, w - 2);
            clearClip(g);
            int iconW = 40;
            offY += 8;
            g.drawImage(uiImage14, x, rowY2 + offY, 0);
            offY += 10;
            g.setColor(0xFFFFFF);
            g.drawImage(uiImage9, x + iconW + 15, rowY2 + offY, 0);
            // The horse name and picture appear only once a horse is owned.
            if (horseType > 0) {
                drawOutlinedText(g, horseName, x + iconW + 30, rowY2 + offY, 0);
                g.drawImage(itemImage, x + 20, rowY2 + offY - 10, 0);
            }
            offY += 20;
        }
    }

    /**
     * Draws the menu scene, then the current page with its own input.
     */
    private void drawSelection(Graphics g) {
        canvas.scene.render(g);
        canvas.drawActors();
        if (phase == 0) {
            handleInput();
        } else {
            // Phase 1 lays three rows below the type 32 sprite, or from mid-screen if none is
            // found, each two heights of image 50 apart.
            if (phase == 1) {
                Sprite sprite = null;
                for (int i = 0; i < GameCanvas.spriteCount; i++) {
                    sprite = GameCanvas.sprites[GameCanvas.spriteOrder[i]];
                    if (sprite.type == 32) {
                        break;
                    }
                }
                int row = 0;
                int col = 0;
                int rowH = sprites[50].getHeight() * 2;
                int baseY;
                if (sprite != null) {
                    baseY = sprite.y - Camera.scrollY + 20;
                } else {
                    baseY = GameCanvas.screenHeight / 2;
                }
                handleInput();
                moveCursorV();
                clearClip(g);
                for (int r = 0; r < 3; r++) {
                    int frameA = cellDelays[cursorColumn][r];
                    int frameB = cellSteps[cursorColumn][r];
                    int frameBSave = frameB;
                    // Maps step s to the icon offset 2s - 1, so 1 gives 1, 2 gives 3 and 3 gives
                    // 5.
                    if (frameB > 0) {
                        frameB--;
                        frameB *= 2;
                        frameB++;
                    }
                    int yy = baseY + r * rowH;
                    // The selected row gets the panel strip behind it and uses the images one
                    // index lower.
                    if (cursorIndex == r) {
                        drawBackgroundStrip(yy - 5);
                        frameA--;
                        frameB--;
                    }
                    int offX = 0;
                    if (frameBSave > 0) {
                        offX = -5;
                    }
                    g.drawImage(sprites[frameA], GameCanvas.centerX + offX, baseY + r * rowH, 17);
                    int iconBase = 62;
                    if (frameB >= 0 && frameBSave > 0) {
                        g.drawImage(sprites[iconBase + frameB], GameCanvas.centerX + sprites[frameA].getWidth() / 2 + 10 + offX, baseY + r * rowH + 4, 17);
                    }
                }
                return;
            }
            if (phase == 3) {
                handleInput();
            } else if (phase == 5) {
                drawMessageA(g);
                handleInput();
            } else if (phase == 6) {
                drawMessageB(g);
                handleInput();
            } else {
                // Detail page: six icons on the left, with the selected one shown using the lower
                // image index, and up to three detail rows for the cursor entry on the right.
                if (phase == 4) {
                    moveCursorH();
                    handleInput();
                    Sprite sprite = null;
                    for (int i = 0; i < GameCanvas.spriteCount; i++) {
                        sprite = GameCanvas.sprites[GameCanvas.spriteOrder[i]];
                        if (sprite.type == 34 && sprite.action == 23) {
                            break;
                        }
                    }
                    if (sprite == null) {
                        return;
                    }
                    int x1 = GameCanvas.centerX + sprite.frameBox[0];
                    int y1 = GameCanvas.centerY + sprite.frameBox[1];
                    int x2 = GameCanvas.centerX + sprite.frameBox[2];
                    int y2 = GameCanvas.centerY + sprite.frameBox[3];
                    int boxW = Sprite.menuSprite.collisionBox[2] - Sprite.menuSprite.collisionBox[0];
                    int boxH = Sprite.menuSprite.collisionBox[3] - Sprite.menuSprite.collisionBox[1];
                    int pad1 = 8;
                    int pad2 = 10;
                    clearClip(g);
                    drawSideBox(g, GameCanvas.centerY / 4 + 15, GameCanvas.screenHeight * 3 / 4 - 30);
                    g.drawLine(x1, y1 - pad2, x1, y2 - pad2);
                    int gap = 2;
                    int iconFrame = 70;
                    int width = sprites[0].getWidth();
                    int height = sprites[0].getHeight();
                    for (int k = 0; k < 6; k++) {
                        int baseX = 10;
                        int rowY = y1 + height * 2 + k * (height * 3 / 2);
                        clearClip(g);
                        int iconX = baseX + (boxW - width) / 2;
                        int frame = 2 * k + 1;
                        if (cursorIndex == k) {
                            frame--;
                        }
                        g.drawImage(sprites[iconFrame], iconX, rowY, 0);
                        g.drawImage(sprites[frame], iconX + sprites[iconFrame].getWidth() / 2, rowY + 1, 17);
                    }
                    clearClip(g);
                    g.setColor(0x805D3B);
                    int textX = x1 + pad1 + boxW + pad1 / 2;
                    int textRow = 12;
                    int lineH = 20;
                    int width1 = sprites[12].getWidth();
                    int lineOffset = lineH - sprites[12].getHeight();
                    // The last entry (cursor 5) has one detail row instead of three.
                    for (int c = 0; c < 3 && (cursorIndex != 5 || c <= 0); c++) {
                        int rowY = y1 + 20 - pad2 + c * ((y2 - y1) / 3);
                        int w2 = sprites[iconFrame + 1].getWidth() - 10;
                        drawBar(g, textX, rowY, w2, lineH);
                        int iconX = textX + (w2 - width1) / 2;
                        int iconTop;
                        int yy = iconTop = rowY + (lineH - lineOffset) / 2;
                        // Detail image index, for example cursor 2, row 1: 12 + 12 + 3 = 27;
                        // indexes of 44 or more are skipped.
                        int frame = textRow + cursorIndex * 6 + (2 * c + 1);
                        if (frame < 44) {
                            g.drawImage(sprites[frame], iconX, yy, 0);
                            textPanel.drawText(g, texts[TextIds.DETAIL_TEXTS[cursorIndex * 3] + c], textX + 8, yy + lineH, w2 - 16, lineH * 4, 17);
                        }
                    }
                    return;
                }
                if (phase == 2) {
                    handleInput();
                } else if (phase == 7) {
                    clearClip(g);
                    g.drawImage(GameCanvas.getImage(84), GameCanvas.centerX, GameCanvas.centerY, GameCanvas.anchorFlags);
                    handleInput();
                } else {
                    handleInput();
                }
            }
        }
    }

    /**
     * Always draws image 71 at x, y; the width and height are not used.
     */
    private void drawBar(Graphics g, int x, int y, int w, int h) {
        clearClip(g);
        g.drawImage(sprites[71], x, y, 0);
    }

    private void drawBarLight(Graphics g, int x, int y) {
        clearClip(g);
        drawHeroIcon(g, x, y);
    }

    private void drawHeroIcon(Graphics g, int x, int y) {
        g.drawImage(heroImage, x, y, 0);
    }

    /**
     * Fills the box and draws a dark top-left border and a light bottom-right one, 1 px outside
     * it.
     */
    private void drawBox(Graphics g, int x, int y, int w, int h) {
        g.setColor(0x211610);
        g.fillRect(x, y, w, h);
        g.setColor(0x140901);
        g.drawLine(x - 1, y - 1, x + w + 1, y - 1);
        g.drawLine(x - 1, y - 1, x - 1, y + h + 1);
        g.setColor(0x584637);
        g.drawLine(x - 1, y + h + 1, x + w + 1, y + h + 1);
        g.drawLine(x + w + 1, y - 1, x + w + 1, y + h + 1);
    }

    /**
     * Three-band gauge: bands at 0 to 2 and 3 to 5, with the third band drawn over rows 4 and 5.
     */
    private void drawShadowBar(Graphics g, int x, int y, int w) {
        g.setColor(0x5A0C21);
        g.fillRect(x, y, w, 3);
        g.setColor(0x7D112E);
        g.fillRect(x, y + 3, w, 3);
        g.setColor(0xA0173B);
        g.fillRect(x, y + 4, w, 2);
    }

    private void drawBar2Line(Graphics g, int x, int y, int w) {
        g.setColor(0x0C445A);
        g.fillRect(x, y, w, 3);
        g.setColor(0x12607D);
        g.fillRect(x, y + 3, w, 3);
        g.setColor(0x177BA0);
        g.fillRect(x, y + 4, w, 2);
    }

    private void drawEmpty(Graphics g, int x, int y) {
    }

    private void drawLine2(Graphics g, int x, int y, int w) {
        clearClip(g);
        int x2 = x + w;
        g.setColor(0x211610);
        g.drawLine(x, y, x2, y);
        g.setColor(0x584637);
        g.drawLine(x, y + 1, x2, y + 1);
    }

    private void drawBar2(Graphics g, int x, int y, int w) {
        int x2 = x + w;
        g.setColor(0x0D0705);
        g.drawLine(x, y, x2, y);
        g.setColor(0x211610);
        g.drawLine(x, y + 1, x2, y + 1);
        g.drawLine(x, y + 2, x2, y + 2);
        g.setColor(0x584637);
        g.drawLine(x, y + 3, x2, y + 3);
    }

    /**
     * Bevelled frame of one- and two-pixel lines in four shades along all four edges.
     */
    public void drawFrame(Graphics g, int x, int y, int w, int h) {
        int x1 = x;
        int y1 = y;
        int x2 = x1 + w;
        int y2 = y1 + h;
        g.setColor(0x785631);
        g.drawLine(x1, y1, x2, y1);
        g.setColor(0x2B1507);
        g.drawLine(x1, y1 + 1, x2, y1 + 1);
        g.setColor(0x513C24);
        g.drawLine(x1, y2, x2, y2);
        g.setColor(0x946F3F);
        g.drawLine(x1, y2 - 1, x2, y2 - 1);
        g.setColor(0x45351E);
        g.drawLine(x1, y2 - 2, x2, y2 - 2);
        g.setColor(0x45351E);
        g.drawLine(x1, y1, x1, y2);
        g.setColor(0x2B1507);
        g.drawLine(x1 + 1, y1 + 1, x1 + 1, y2 - 1);
        g.setColor(0x45351E);
        g.drawLine(x2, y1, x2, y2);
        g.setColor(0x2B1507);
        g.drawLine(x2 - 1, y1 + 1, x2 - 1, y2 - 1);
    }

    public void drawBackgroundStrip(int y) {
        graphics.drawImage(uiPanelImage, 0, y, 0);
    }

    /**
     * Twenty empty slots; a slot is free while field 0 is 0.
     */
    private void initGrid() {
        slotGrid = new int[20][6];
    }

    private void setGrid4(int index, int value) {
        slotGrid[index][4] = value;
    }

    private int getGrid4(int index) {
        return slotGrid[index][4];
    }

    /**
     * Returns the first free slot, or -1 when all 20 are in use, in which case the spawns add
     * nothing.
     */
    private int findFreeSlot() {
        for (int i = 0; i < slotGrid.length; i++) {
            if (slotGrid[i][0] == 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Places a kind 3 projectile moving left and falling from x, y; the script's bullet screen
     * uses this.
     */
    public void spawnAt(int x, int y) {
        int slot = findFreeSlot();
        if (slot == -1) {
            return;
        }
        slotGrid[slot][0] = 1;
        slotGrid[slot][1] = 1;
        setGrid4(slot, 3);
        slotGrid[slot][2] = x;
        slotGrid[slot][3] = y;
    }

    public void spawnFromSprite(Sprite sprite) {
        int slot = findFreeSlot();
        if (slot == -1) {
            return;
        }
        slotGrid[slot][0] = 1;
        // Type 9 shooters fire in the direction their flip gives; every other type fires in the
        // opposite one.
        if (sprite.type == 9) {
            if (sprite.isFlipped()) {
                slotGrid[slot][1] = 1;
            }
        } else if (!sprite.isFlipped()) {
            slotGrid[slot][1] = 1;
        }
        slotGrid[slot][2] = sprite.x;
        slotGrid[slot][3] = sprite.y;
        // Spawn offsets per shooter type, relative to the sprite: type 9 sets kind 0, 35 px up and
        // 70 px left or 40 px right; type 12 sets kind 1, 20 px up; type 18 sets kind 2, 125 px
        // up. Other types stay kind 0 at the sprite position.
        if (sprite.type == 9) {
            setGrid4(slot, 0);
            slotGrid[slot][3] -= 35;
            if (sprite.facingLeft()) {
                slotGrid[slot][2] -= 70;
            } else {
                slotGrid[slot][2] += 40;
            }
        } else if (sprite.type == 12) {
            slotGrid[slot][3] -= 20;
            if (!sprite.facingLeft()) {
                slotGrid[slot][2] -= 40;
            }
            setGrid4(slot, 1);
        } else if (sprite.type == 18) {
            setGrid4(slot, 2);
            slotGrid[slot][3] -= 125;
            if (!sprite.facingLeft()) {
                slotGrid[slot][2] -= 47;
            }
        }
    }

    private boolean isActive(int slot) {
        if (slotGrid[slot][0] == 1) {
            return true;
        }
        return false;
    }

    private int getFlip(int slot) {
        int flip = 0;
        if (slotGrid[slot][1] == 1) {
            flip = 1;
        }
        return flip;
    }

    /**
     * Tests only the slot's 4 px hit point against the sprite's collision box. For example, a
     * point at 120, 60 hits a sprite at 100, 50 with box 0, 0, 40, 20.
     */
    public boolean collides(int slot, Sprite sprite) {
        int[] box = slotBounds(slot);
        int bx = box[0];
        int by = box[1];
        int top = sprite.y + sprite.collisionBox[1];
        int bottom = sprite.y + sprite.collisionBox[3];
        int left = sprite.x + sprite.collisionBox[0];
        int right = sprite.x + sprite.collisionBox[2];
        if (by >= top && by <= bottom) {
            if (bx >= left && bx <= right) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * The slot position is in world pixels, so the camera scroll is subtracted before drawing;
     * kind 3 uses image 2.
     */
    private void drawSlot(Graphics g, int slot) {
        if (!isActive(slot)) {
            return;
        }
        int flip = getFlip(slot);
        int x = slotGrid[slot][2] - Camera.scrollX;
        int y = slotGrid[slot][3] - Camera.scrollY;
        int kind = getGrid4(slot);
        if (kind == 3) {
            kind = 2;
        }
        GameCanvas.drawSpriteFrame(x, y, shotImages[kind].getWidth(), shotImages[kind].getHeight(), 0, 0, shotImages[kind], g, flip);
        drawSlotExtra(g, slot);
    }

    private void drawSlotExtra(Graphics g, int slot) {
    }

    /**
     * Hit point of a projectile. A left-moving one is tested at its left x, and a right-moving one
     * at x plus image width minus 4, so with a 30 px image at 100 that is 126. It sits 25 px down,
     * or 10 px for kind 1.
     */
    private int[] slotBounds(int slot) {
        int x = slotGrid[slot][2];
        int y = slotGrid[slot][3];
        int kind = getGrid4(slot);
        int bw = 4;
        int bh = 4;
        if (kind == 1) {
            bh = shotImages[kind].getHeight();
            y += 10;
        } else {
            y += 25;
        }
        if (slotGrid[slot][1] == 1) {
            return new int[]{x, y, bw, bh};
        }
        int bx = x + (shotImages[kind].getWidth() - bw);
        return new int[]{bx, y, bw, bh};
    }

    /**
     * Each active slot moves before it is drawn, so a slot cleared while moving is skipped by
     * drawSlot.
     */
    private void drawSlots(Graphics g) {
        clearClip(g);
        for (int i = 0; i < slotGrid.length; i++) {
            if (isActive(i)) {
                moveSlot(i);
                drawSlot(g, i);
            }
        }
        clearClip(g);
    }

    /**
     * Only horizontal visibility is checked; a projectile above or below the view stays active.
     */
    private boolean slotVisible(int slot) {
        int x = slotGrid[slot][2] - Camera.scrollX;
        int y = slotGrid[slot][3] - Camera.scrollY;
        int kind = getGrid4(slot);
        if (kind == 3) {
            kind = 2;
        }
        int width = shotImages[kind].getWidth();
        if (x <= Camera.viewWidth && x + width >= 0) {
            return true;
        }
        return false;
    }

    private void clearSlot(int slot) {
        for (int i = 0; i < slotGrid[slot].length; i++) {
            slotGrid[slot][i] = 0;
        }
    }

    /**
     * Moves the projectile, ends its range or visibility, then tests it against its target.
     */
    private void moveSlot(int slot) {
        if (slotGrid[slot][1] == 0) {
            slotGrid[slot][2] += slotSpeed;
        } else {
            slotGrid[slot][2] -= slotSpeed;
        }
        int kind = getGrid4(slot);
        // Kinds 2 and 3 also fall. Kind 2 ends after travelling more than 100 px, which is the 9th
        // frame at speed 12 (108), and kind 3 after more than one screen width.
        if (kind == 2) {
            slotGrid[slot][3] += slotSpeed;
            slotGrid[slot][5] += slotSpeed;
            if (slotGrid[slot][5] > 100) {
                clearSlot(slot);
            }
        } else if (kind == 3) {
            slotGrid[slot][3] += slotSpeed;
            slotGrid[slot][5] += slotSpeed;
            if (slotGrid[slot][5] > GameCanvas.screenWidth) {
                clearSlot(slot);
            }
        }
        if (!slotVisible(slot)) {
            clearSlot(slot);
        }
        // Outside gridMode 3 to 5 projectiles hit only the hero. Inside, they hit the first
        // hittable sprite from the end of the list and stop there. A hit costs 20 life.
        if (gridMode != 3 && gridMode != 4 && gridMode != 5) {
            if (collides(slot, Sprite.hero)) {
                Sprite.hero.hitAt(true, slotGrid[slot][2], slotGrid[slot][3]);
                clearSlot(slot);
                Sprite.hero.damage(20);
                if (Sprite.hero.isDead()) {
                    Sprite.hero.die();
                }
            }
        } else {
            for (int i = GameCanvas.spriteCount - 1; i >= 0; i--) {
                Sprite sprite = GameCanvas.sprites[i];
                if (sprite.isHittable() && collides(slot, sprite)) {
                    sprite.hitAt(true, slotGrid[slot][2], slotGrid[slot][3]);
                    clearSlot(slot);
                    sprite.damage(20);
                    if (sprite.isDead()) {
                        sprite.die();
                    }
                    break;
                }
            }
        }
    }

    /**
     * Returns [tile width, tile count]; with a 240 px view, a 100 px tile and 1 extra tile this
     * gives 100, 3.
     */
    private int[] computeStrip(Image image, int extra) {
        int width = image.getWidth();
        int count = Camera.viewWidth / width + extra;
        return new int[]{width, count};
    }

    /**
     * Places the tiles side by side from scrollBase and marks the first as head and the last as
     * tail.
     */
    private void initStrip(int[] info) {
        int step = info[0];
        int count = info[1];
        scrollXs = new int[count];
        for (int i = 0; i < count; i++) {
            scrollXs[i] = scrollBase + i * step;
        }
        scrollHead = 0;
        scrollTail = count - 1;
    }

    private void initStripA() {
        if (sprites[0] != null) {
            initStrip(computeStrip(sprites[0], 1));
        }
    }

    /**
     * Variant 5 draws its backdrop once with drawBgSingle, which reads no tile positions.
     */
    private void initStripB() {
        if (sprites[0] != null) {
            computeStrip(sprites[0], 1);
        }
    }

    /**
     * Returns the camera movement in screen terms; Camera.cameraMode 0 and 1 give
     * -Camera.followStepY, 2 gives +followStepY, 3 gives -followStepY.
     */
    private int scrollSpeedSign() {
        int amount = -Camera.followStepY;
        if (Camera.cameraMode == 3) {
            amount = Camera.followStepY;
        }
        if (Camera.cameraMode != 0) {
            if (Camera.cameraMode == 3) {
                return -amount;
            }
            if (Camera.cameraMode == 2) {
                return -amount;
            }
            return amount;
        }
        return amount;
    }

    /**
     * The background follows the opposite direction of hero motion, and stays still while the
     * camera rests at 0 or Camera.maxScrollX, so it does not slide when the view cannot scroll.
     */
    private int scrollDelta(int speed) {
        // For example, with speed 1 a hero moving right gives -1 and one moving left gives +1.
        int delta = 0;
        if (Sprite.hero.vx != 0) {
            if (Camera.scrollX == Camera.maxScrollX) {
                delta = 0;
            } else if (Sprite.hero.vx > 0) {
                delta = -speed;
            } else if (Sprite.hero.vx < 0) {
                delta = speed;
            }
        } else if (Camera.scrollX == 0) {
            delta = 0;
        } else if (Camera.scrollX == Camera.maxScrollX) {
            delta = 0;
        } else {
            delta = scrollSpeedSign();
        }
        return delta;
    }

    // Moves the background tiles and wraps the ones that left the view to the other end.
    private void scrollStrip() {
        // Wrap example: three 100 px tiles at 0, 100 and 200 drift left; when the head reaches
        // -101 it moves to the tail's x plus 100 and becomes the new tail.
        if (sprites[0] == null) {
            return;
        }
        int delta = scrollDelta(scrollSpeed);
        int length = scrollXs.length;
        int width = sprites[0].getWidth();
        for (int i = 0; i < length; i++) {
            if (delta != 0) {
                scrollXs[i] += delta;
            }
        }
        for (int i = 0; i < length; i++) {
            if (delta != 0) {
                if (scrollXs[scrollHead] + width < 0) {
                    scrollXs[scrollHead] = scrollXs[scrollTail] + width;
                    int idx = scrollHead;
                    scrollTail = scrollHead;
                    if (idx + 1 < length) {
                        scrollHead = idx + 1;
                    } else {
                        scrollHead = 0;
                    }
                }
                if (scrollXs[scrollTail] > Camera.viewWidth) {
                    scrollXs[scrollTail] = scrollXs[scrollHead] - width;
                    int idx = scrollTail;
                    scrollHead = scrollTail;
                    if (idx - 1 > -1) {
                        scrollTail = idx - 1;
                    } else {
                        scrollTail = scrollXs.length - 1;
                    }
                }
            }
        }
    }

    /**
     * Moves the tiles, then draws each one at bgY.
     */
    private void drawBgStrip(Graphics g) {
        scrollStrip();
        if (sprites[0] == null) {
            return;
        }
        int length = scrollXs.length;
        for (int i = 0; i < length; i++) {
            int x = scrollXs[i];
            g.drawImage(sprites[0], x, bgY, GameCanvas.imageAnchor);
        }
    }

    private void drawBgSingle(Graphics g) {
        g.drawImage(sprites[0], 0, bgY, GameCanvas.imageAnchor);
    }

    /**
     * Backdrop image choices per variant for the layer built by buildScrollLayout.
     */
    private void selectScrollImages() {
        if (sceneVariant == 1) {
            scrollImages = new Image[]{sprites[1], sprites[2], sprites[3]};
        } else if (sceneVariant == 3) {
            scrollImages = new Image[]{sprites[1], sprites[2]};
        } else if (sceneVariant == 5) {
            scrollImages = new Image[]{sprites[1], sprites[2]};
        }
    }

    /**
     * Gives each tile a random image and spaces the tiles by the first image's width, with two
     * spare tiles beyond the view.
     */
    private void buildScrollLayout() {
        int[] info = computeStrip(scrollImages[0], 2);
        int step = info[0];
        int count = info[1];
        scrollIndexes = new int[count];
        scrollXs2 = new int[count];
        for (int i = 0; i < count; i++) {
            scrollIndexes[i] = GameCanvas.randomInt(0, scrollImages.length - 1);
            scrollXs2[i] = scrollBase + i * step;
        }
        scrollRange = new int[2];
        scrollRange[0] = 0;
        scrollRange[1] = count - 1;
    }

    private void initScroll() {
        selectScrollImages();
        buildScrollLayout();
    }

    // Shifts one parallax layer by a fraction num/den of the camera movement and wraps its tiles.
    private void scrollImageRow(Image[] images, int[] xs, int[] idx, int[] range, int mode, int num, int den) {
        // Delta of this layer for the frame. num and den set a parallax fraction of the camera
        // movement, and num -1 means a constant drift instead.
        int delta = 0;
        if (images != null) {
            int base;
            // Drifting layers move by cellGap, or by minus half of it when den is -2 (2 gives -1),
            // plus the camera movement while the camera is between its limits.
            if (num == -1) {
                int speed = cellGap;
                if (den == -2) {
                    speed = -speed / 2;
                }
                if (Camera.scrollX != 0 && Camera.scrollX != Camera.maxScrollX) {
                    base = speed + scrollSpeedSign();
                } else {
                    base = speed;
                }
            } else if (Camera.scrollX == 0) {
                base = 0;
            } else if (Camera.scrollX == Camera.maxScrollX) {
                base = 0;
            } else {
                base = scrollSpeedSign();
            }
            // While the hero moves, the camera movement is scaled: base -2 with 1/2 gives -1, and
            // with 2/1 gives -4.
            if (num < 0) {
                delta = base;
            } else if (Sprite.hero.vx == 0) {
                delta = base;
            } else {
                delta = base * num / den;
            }
            // Integer division can round to 0, for example -1 * 1 / 2; the full base is used then,
            // so the layer still moves with the camera.
            if (delta == 0 && base != 0) {
                delta = base;
            }
        }
        int length = xs.length;
        // Spacing scale for wrapped tiles: mode 2 halves widths except in variants 3 and 5, and
        // modes 6 and 7 double them. This matches the spacing used when the layer was built.
        int scale = 1;
        if (mode == 2) {
            scale = 2;
            if (sceneVariant == 3) {
                scale = 1;
            } else if (sceneVariant == 5) {
                scale = 1;
            }
        } else if (mode == 6) {
            scale = 2;
        } else if (mode == 7) {
            scale = 2;
        }
        for (int i = 0; i < length; i++) {
            if (delta != 0) {
                xs[i] += delta;
            }
        }
        for (int i = 0; i < length; i++) {
            if (delta != 0) {
                // Same head/tail rotation as scrollStrip, except the step is the width of the tail
                // tile's image.
                int width = images[idx[range[0]]].getWidth();
                if (xs[range[0]] + width < 0) {
                    int step;
                    if (mode == 6) {
                        step = images[idx[range[1]]].getWidth() * scale;
                    } else if (mode == 7) {
                        step = images[idx[range[1]]].getWidth() * scale;
                    } else {
                        step = images[idx[range[1]]].getWidth() / scale;
                    }
                    xs[range[0]] = xs[range[1]] + step;
                    int head = range[0];
                    range[1] = range[0];
                    if (head + 1 < length) {
                        range[0] = head + 1;
                    } else {
                        range[0] = 0;
                    }
                }
                if (xs[range[1]] > Camera.viewWidth) {
                    int step;
                    if (mode == 6) {
                        step = images[idx[range[1]]].getWidth() * scale;
                    } else if (mode == 7) {
                        step = images[idx[range[1]]].getWidth() * scale;
                    } else {
                        step = images[idx[range[1]]].getWidth() / scale;
                    }
                    xs[range[1]] = xs[range[0]] - step;
                    int tail = range[1];
                    range[0] = range[1];
                    if (tail - 1 > -1) {
                        range[1] = tail - 1;
                    } else {
                        range[1] = xs.length - 1;
                    }
                }
            }
        }
    }

    /**
     * Layer E moves at the camera's full speed (1/1).
     */
    private void updateScrollA() {
        scrollImageRow(scrollImages, scrollXs2, scrollIndexes, scrollRange, 1, 1, 1);
    }

    /**
     * Strip 3 moves at half the camera speed.
     */
    private void updateScrollB() {
        scrollImageRow(strip3Images, xs3, idx3, range3, 3, 1, 2);
    }

    private void selectStripImagesA() {
        if (sceneVariant == 1) {
            strip3Images = new Image[]{sprites[4], sprites[5]};
        }
        if (sceneVariant == 3) {
            strip3Images = new Image[]{sprites[4], sprites[5]};
        }
        if (sceneVariant == 5) {
            strip3Images = new Image[]{sprites[4]};
        }
    }

    // Picks random tiles for a layer until it covers three view widths.
    private void initStripC2(Image[] images, int mode) {
        // For example, a 240 px view gives a 720 px limit; 200 px tiles doubled in mode 6 cover
        // 400 px each, so two tiles suffice. At most 20 tiles are made.
        int count = images.length;
        int tileCount = 0;
        int maxTiles = 20;
        int[] idx = new int[maxTiles];
        int[] pos = new int[maxTiles];
        int coveredWidth = 0;
        int limit = Camera.viewWidth * 3;
        int step = 1;
        if (mode == 2) {
            step = 2;
            if (sceneVariant == 3) {
                step = 1;
            } else if (sceneVariant == 5) {
                step = 1;
            }
        } else if (mode == 6) {
            step = 2;
        } else if (mode == 7) {
            step = 2;
        }
        for (int i = 0; i < maxTiles; i++) {
            idx[i] = GameCanvas.randomInt(0, images.length - 1);
            // With more than one image, a draw equal to the previous tile's image is redrawn, so
            // neighbours always differ.
            if (i != 0 && count != 1 && idx[i] == idx[i - 1]) {
                i--;
            } else {
                if (i == 0) {
                    pos[i] = 0;
                } else if (mode == 6) {
                    pos[i] = pos[i - 1] + images[idx[i - 1]].getWidth() * step;
                } else if (mode == 7) {
                    pos[i] = pos[i - 1] + images[idx[i - 1]].getWidth() * step;
                } else {
                    pos[i] = pos[i - 1] + images[idx[i - 1]].getWidth() / step;
                }
                if (mode == 6) {
                    coveredWidth += images[idx[i]].getWidth() * step;
                } else if (mode == 7) {
                    coveredWidth += images[idx[i]].getWidth() * step;
                } else {
                    coveredWidth += images[idx[i]].getWidth() / step;
                }
                tileCount++;
                if (coveredWidth >= limit) {
                    break;
                }
            }
        }
        // Copies the chosen images and positions into the arrays of the requested mode; other
        // modes leave every layer untouched.
        if (mode == 3) {
            xs3 = new int[tileCount];
            idx3 = new int[tileCount];
        } else if (mode == 2) {
            idx2 = new int[tileCount];
            xs2 = new int[tileCount];
        } else if (mode == 4) {
            idx4 = new int[tileCount];
            xs4 = new int[tileCount];
        } else if (mode == 6) {
            idx6 = new int[tileCount];
            xs6 = new int[tileCount];
        } else if (mode == 7) {
            idx7 = new int[tileCount];
            xs7 = new int[tileCount];
        } else if (mode == 8) {
            idx8 = new int[tileCount];
            xs8 = new int[tileCount];
        } else if (mode == 9) {
            idx9 = new int[tileCount];
            xs9 = new int[tileCount];
        }
        for (int i = 0; i < tileCount; i++) {
            if (mode == 3) {
                idx3[i] = idx[i];
                xs3[i] = pos[i];
            } else if (mode == 2) {
                idx2[i] = idx[i];
                xs2[i] = pos[i];
            } else if (mode == 4) {
                idx4[i] = idx[i];
                xs4[i] = pos[i];
            } else if (mode == 6) {
                idx6[i] = idx[i];
                xs6[i] = pos[i];
            } else if (mode == 7) {
                idx7[i] = idx[i];
                xs7[i] = pos[i];
            } else if (mode == 8) {
                idx8[i] = idx[i];
                xs8[i] = pos[i];
            } else if (mode == 9) {
                idx9[i] = idx[i];
                xs9[i] = pos[i];
            }
        }
        // The range pair starts as head 0 and tail tileCount-1, matching scrollImageRow's head/tail
        // convention.
        if (mode == 3) {
            range3 = new int[2];
            range3[0] = 0;
            range3[1] = tileCount - 1;
        } else if (mode == 2) {
            range2 = new int[2];
            range2[0] = 0;
            range2[1] = tileCount - 1;
        } else if (mode == 4) {
            range4 = new int[2];
            range4[0] = 0;
            range4[1] = tileCount - 1;
        } else if (mode == 6) {
            range6 = new int[2];
            range6[0] = 0;
            range6[1] = tileCount - 1;
        } else if (mode == 7) {
            range7 = new int[2];
            range7[0] = 0;
            range7[1] = tileCount - 1;
        } else if (mode == 8) {
            range8 = new int[2];
            range8[0] = 0;
            range8[1] = tileCount - 1;
        } else if (mode == 9) {
            range9 = new int[2];
            range9[0] = 0;
            range9[1] = tileCount - 1;
        }
    }

    private void initStripC() {
        selectStripImagesA();
        initStripC2(strip3Images, 3);
    }

    private void selectStripImagesB() {
        if (sceneVariant == 1) {
            strip2Images = new Image[]{sprites[6], sprites[7], sprites[8]};
        } else if (sceneVariant == 3) {
            strip2Images = new Image[]{sprites[3]};
        } else if (sceneVariant == 5) {
            strip2Images = new Image[]{sprites[3]};
        }
    }

    private void initStripA2() {
        selectStripImagesB();
        initStripC2(strip2Images, 2);
    }

    private void selectStripImagesC() {
        if (sceneVariant == 1) {
            strip4Images = new Image[]{sprites[9]};
        }
        if (sceneVariant == 3) {
            strip4Images = new Image[]{sprites[6], sprites[7]};
        }
        if (sceneVariant == 5) {
            strip4Images = new Image[]{sprites[5], sprites[6]};
        }
    }

    private void initStripD() {
        selectStripImagesC();
        initStripC2(strip4Images, 4);
    }

    private void selectStripImagesD() {
        if (sceneVariant == 1) {
            strip6Images = new Image[]{sprites[10], sprites[11], sprites[12]};
        } else if (sceneVariant == 3) {
            strip6Images = new Image[]{sprites[10], sprites[11], sprites[12], sprites[13], sprites[14], sprites[15], sprites[16]};
        } else if (sceneVariant == 5) {
            strip6Images = new Image[]{sprites[7]};
        }
    }

    private void initStripE() {
        selectStripImagesD();
        initStripC2(strip6Images, 6);
    }

    private void selectStripImagesE() {
        if (sceneVariant == 1) {
            strip7Images = new Image[]{sprites[13], sprites[14]};
        }
        if (sceneVariant == 3) {
            strip7Images = new Image[]{sprites[8]};
        }
    }

    private void initStripF() {
        selectStripImagesE();
        initStripC2(strip7Images, 7);
    }

    private void selectStripImagesF() {
        if (sceneVariant == 1) {
            strip8Images = new Image[]{sprites[15]};
        } else if (sceneVariant == 3) {
            strip8Images = new Image[]{sprites[9]};
        } else if (sceneVariant == 5) {
            strip8Images = new Image[]{sprites[8]};
        }
    }

    private void initStripG() {
        selectStripImagesF();
        initStripC2(strip8Images, 8);
    }

    /**
     * The second foreground layer reuses strip 8's images with its own random order.
     */
    private void initStripH() {
        initStripC2(strip8Images, 9);
    }

    /**
     * Strip 2 moves at three quarters of the camera speed.
     */
    private void updateStripA() {
        scrollImageRow(strip2Images, xs2, idx2, range2, 2, 3, 4);
    }

    /**
     * Strip 4 moves at a quarter of the camera speed.
     */
    private void updateStripB() {
        scrollImageRow(strip4Images, xs4, idx4, range4, 4, 1, 4);
    }

    /**
     * Strip 6 moves at twice the camera speed.
     */
    private void updateStripC() {
        scrollImageRow(strip6Images, xs6, idx6, range6, 6, 2, 1);
    }

    /**
     * Strip 7 moves at the camera speed.
     */
    private void updateStripD() {
        scrollImageRow(strip7Images, xs7, idx7, range7, 7, 1, 1);
    }

    /**
     * Strip 8 drifts on the menu and in variants 1 and 5, and moves at three quarters of the
     * camera speed in variant 3.
     */
    private void updateStripE() {
        if (state == 2) {
            scrollImageRow(strip8Images, xs8, idx8, range8, 8, -1, -1);
        } else if (sceneVariant == 1) {
            scrollImageRow(strip8Images, xs8, idx8, range8, 8, -1, -1);
        } else if (sceneVariant == 5) {
            scrollImageRow(strip8Images, xs8, idx8, range8, 8, -1, -1);
        } else if (sceneVariant == 3) {
            scrollImageRow(strip8Images, xs8, idx8, range8, 8, 3, 4);
        }
    }

    /**
     * Layer 9 drifts opposite to strip 8 at half the drift.
     */
    private void updateStripF() {
        scrollImageRow(strip8Images, xs9, idx9, range9, 9, -1, -2);
    }

    /**
     * Treats y as the image's bottom edge: the image is visible when its x span touches the view
     * and y lies within 0 to the view height plus the image height.
     */
    public boolean imageVisible(Image image, int x, int y) {
        if (image == null) {
            return false;
        }
        int width = image.getWidth();
        int height = image.getHeight();
        int left = 0;
        int right = Camera.viewWidth;
        int top = 0;
        int bottom = Camera.viewHeight;
        if (x + width >= left && x <= right && y - height <= bottom && y >= top) {
            return true;
        }
        return false;
    }

    /**
     * Draws each visible tile at bgY, shifted per layer and variant: strip 6 sits a map height
     * lower, strip 8 sits at the view bottom on the menu, and layer 9 sits 15 px up.
     */
    private void drawImageRow(Graphics g, int[] xs, int[] idx, Image[] images, int mode) {
        int length = xs.length;
        for (int i = 0; i < length; i++) {
            int x = xs[i];
            int frame = idx[i];
            int y = bgY;
            if (mode == 6) {
                y += Camera.mapPixelHeight;
            } else if (mode != 7) {
                if (mode == 8) {
                    if (state == 2) {
                        y = Camera.viewHeight;
                    } else if (sceneVariant == 5) {
                        y += Camera.mapPixelHeight;
                    } else {
                        y += 10;
                    }
                } else if (mode == 9) {
                    y -= 15;
                } else if (mode == 2) {
                    if (sceneVariant == 5) {
                        y -= 20;
                    }
                } else if (mode == 3) {
                    if (sceneVariant == 3) {
                        y -= 25;
                    } else if (sceneVariant == 5) {
                        y -= 10;
                    }
                } else if (mode == 4) {
                    if (sceneVariant == 3) {
                        y -= 25;
                    } else if (sceneVariant == 5) {
                        y -= 50;
                    }
                }
            }
            if (imageVisible(images[frame], x, y)) {
                g.drawImage(images[frame], x, y, GameCanvas.imageAnchor);
            }
        }
    }

    private void drawStripA(Graphics g) {
        updateStripA();
        drawImageRow(g, xs2, idx2, strip2Images, 2);
    }

    private void drawStripB(Graphics g) {
        updateScrollB();
        drawImageRow(g, xs3, idx3, strip3Images, 3);
    }

    private void drawStripC(Graphics g) {
        updateStripB();
        drawImageRow(g, xs4, idx4, strip4Images, 4);
    }

    private void drawStripD(Graphics g) {
        updateStripC();
        drawImageRow(g, xs6, idx6, strip6Images, 6);
    }

    private void drawStripE(Graphics g) {
        updateScrollA();
        drawImageRow(g, scrollXs2, scrollIndexes, scrollImages, 1);
    }

    private void drawStripF(Graphics g) {
        updateStripD();
        drawImageRow(g, xs7, idx7, strip7Images, 7);
    }

    private void drawStripG(Graphics g) {
        updateStripE();
        drawImageRow(g, xs8, idx8, strip8Images, 8);
    }

    private void drawStripH(Graphics g) {
        updateStripF();
        drawImageRow(g, xs9, idx9, strip8Images, 9);
    }

    // Adds a colour offset to every non-transparent pixel of the image.
    public static Image blur(int tint, Image image) {
        // Only pixels with non-zero alpha get the tint, so transparent pixels stay transparent. If
        // getRGB fails, the result is fully transparent.
        int width = image.getWidth();
        int height = image.getHeight();
        int count = width * height;
        int[] src = new int[count];
        int[] dst = new int[count];
        try {
            image.getRGB(src, 0, width, 0, 0, width, height);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        for (int i = 0; i < count; i++) {
            // The arithmetic shift keeps the sign, so an opaque pixel gives -1 here and any alpha
            // other than 0 passes.
            if (src[i] >> 24 != 0) {
                dst[i] = src[i] + tint;
            }
        }
        return Image.createRGBImage(dst, width, height, true);
    }

    /**
     * Stores the stage as a byte, so values above 127 wrap negative. With saveFlagB set it also
     * reads record stageIndex(stage).
     */
    public static void setStage(int stage) {
        stageId = (byte) stage;
        if (saveFlagB) {
            readRecord(stageIndex(stageId));
        }
    }

    public static void clearClip(Graphics g) {
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /**
     * setPausedFlag and clearPausedFlag only flip the pause flag; the guards keep repeated calls from
     * doing anything else.
     */
    public static void setPausedFlag() {
        if (GameCanvas.pausedFlag) {
            return;
        }
        GameCanvas.pausedFlag = true;
    }

    public static void clearPausedFlag() {
        if (!GameCanvas.pausedFlag) {
            return;
        }
        GameCanvas.pausedFlag = false;
    }

    /**
     * Logic step. Music is updated even while paused; everything else waits, and frameCounter
     * counts only unpaused ticks.
     */
    public void tick() {
        tickCounter++;
        updateMusic();
        if (GameCanvas.pausedFlag) {
            return;
        }
        switch (state) {
            case 0:
                // On the music question, key 32 or 16 turns music on and key 64 off. Either answer
                // reloads scene 0 with screenMode 3, so the intro loads with 5 stage steps for
                // stage 49.
                if (screenMode == 0) {
                    if (!GameCanvas.isKeyDown(32) && !GameCanvas.isKeyDown(16)) {
                        if (GameCanvas.isKeyDown(64)) {
                            musicOn = false;
                            screenMode = 3;
                            enterState(0);
                            setStage(49);
                        }
                        break;
                    }
                    musicOn = true;
                    screenMode = 3;
                    enterState(0);
                    setStage(49);
                    break;
                }
                // The intro runs the world until key 16 skips to the title art; confirming there
                // moves to screenMode 2, which drawSplash turns into the menu.
                if (screenMode == 3) {
                    canvas.updateWorld();
                    if (GameCanvas.isKeyDown(16)) {
                        screenMode = 1;
                        SoundPlayer.stop();
                    }
                    break;
                }
                if (screenMode == 1 && GameCanvas.isSelectDown()) {
                    screenMode = 2;
                }
                break;
            case 1:
                // Progress rises by 1 per tick while loading and by 15 once done. A load that
                // finishes at 40 reaches 130 six ticks later, and the state switches on that tick.
                if (loadProgress < 120) {
                    if (loadDone) {
                        loadProgress += 15;
                    } else {
                        loadProgress++;
                    }
                    if (loadProgress == 1) {
                        Sprite.hero = null;
                        System.gc();
                        // Reaching 1 happens once per enterState, so each load starts exactly one
                        // thread, which exits when loadDone is set.
                        new Thread(new Runnable() {
                            public void run() {
                                do {
                                    runThread(GamePlay.this);
                                } while (!loadDone);
                            }
                        }).start();
                    }
                }
                if (loadDone && loadProgress >= 120) {
                    tickCounter = 0;
                    switchState(sceneId);
                }
                break;
            case 2:
                canvas.updateWorld();
                break;
            case 5:
                // Script lines advance one dispatch or one wait step per tick.
                if (scriptRunning) {
                    runDialogScript();
                }
                // In gridMode 2 the timer falls by 10 each second while no overlay is open, and at
                // 0 the game over screen opens.
                if (gridMode == 2) {
                    if (holdElapsed() && !inDialog) {
                        fightTimer -= 10;
                        if (fightTimer <= 0) {
                            fightTimer = 0;
                            inDialog = true;
                            subMode = 12;
                        }
                    }
                } else if ((gridMode == 3 || gridMode == 4) && holdElapsed() && !inDialog) {
                    fightTimer -= 10;
                    if (fightTimer <= 0) {
                        fightTimer = 0;
                        gridMode = 0;
                        if (chapter == 17) {
                            startMenuLines(TextIds.FIGHT_END_17);
                        } else if (chapter == 19) {
                            startMenuLines(TextIds.FIGHT_END_19);
                        } else if (chapter == 36) {
                            startMenuLines(TextIds.FIGHT_END_36);
                        } else if (chapter == 38) {
                            gridMode = 0;
                            Sprite.general.setState((byte) 0);
                            Sprite.general.x = 894;
                            Sprite.general.y = 85;
                            Sprite.updateSprites();
                            startMenuLines(TextIds.FIGHT_END_38);
                        } else if (chapter == 40) {
                            gridMode = 0;
                            Sprite.general.setState((byte) 0);
                            Sprite.general.x = 98;
                            Sprite.general.y = 83;
                            Sprite.cavalry.die();
                            startMenuLines(TextIds.FIGHT_END_40);
                        } else {
                            inDialog = true;
                            subMode = 13;
                        }
                    }
                    idleTicks++;
                    if (idleTicks > idleLimit) {
                        idleTicks = 0;
                        if (!inDialog && !scriptRunning && !dialogActive) {
                            Sprite.tickFlags();
                        }
                    }
                    if (gridMode == 4) {
                        if (Sprite.cavalry.isIdle()) {
                            holdTicks++;
                            System.out.println(new StringBuffer().append("time=").append(holdTicks).toString());
                        }
                        // After more than idleLimit*4 idle seconds the cavalry is respawned at
                        // the rider with full life.
                        if (holdTicks > idleLimit << 2) {
                            if (Sprite.cavalry.isIdle()) {
                                Sprite.cavalry.setAction(0, false);
                                Sprite.cavalry.x = Sprite.rider.x;
                                Sprite.cavalry.y = Sprite.rider.y;
                                Sprite.cavalry.active = true;
                                Sprite.cavalry.life = 2000;
                            }
                            holdTicks = 0;
                        }
                    }
                }
                // Placement keys: keys 8 and 4 move between spots, and key 16 confirms. The camera
                // follows the chosen spot until confirmation.
                if (inDialog && subMode == 11) {
                    if (dialogDirty) {
                        pendingSprite = Sprite.findByIndex(dialogIndex);
                        if (Sprite.marker == null) {
                            System.out.println("error 1");
                        }
                        if (pendingSprite == null) {
                            System.out.println("error 2");
                        }
                        Sprite.marker.x = pendingSprite.x;
                        Sprite.marker.y = pendingSprite.y;
                        Camera.setFocus(pendingSprite, true);
                        dialogDirty = false;
                    } else if (GameCanvas.isKeyDown(8)) {
                        dialogDirty = true;
                        dialogIndex++;
                        if (dialogIndex > Sprite.spotCount - 1) {
                            dialogIndex = 0;
                        }
                    } else if (GameCanvas.isKeyDown(4)) {
                        dialogDirty = true;
                        dialogIndex--;
                        if (dialogIndex < 0) {
                            dialogIndex = Sprite.spotCount - 1;
                        }
                    } else if (GameCanvas.isKeyDown(16)) {
                        inDialog = false;
                        GameCanvas.clearKeys();
                        dialogSaved = cursorIndex;
                        Camera.setFocus(Sprite.hero, true);
                        int[] pos = spriteSpawnPos();
                        if (pendingSprite.getAttached() == null) {
                            Sprite sprite = GameCanvas.spawn(pos[0], pos[2], Sprite.marker.x, Sprite.marker.y + pos[1], false, 0);
                            pendingSprite.attach(sprite);
                            if (sprite.isUnit()) {
                                sprite.life = 300;
                            } else if (sprite.type == 9) {
                                sprite.life = 300;
                                sprite.power = 200;
                            }
                            inDialog = false;
                            GameCanvas.clearKeys();
                            subMode = 0;
                        } else {
                            inDialog = false;
                            GameCanvas.clearKeys();
                            subMode = 0;
                            pauseTicks = 30;
                            layoutDialog(texts[TextIds.TEXT_SLOT_OCCUPIED]);
                        }
                        pendingSprite = null;
                    }
                }
                canvas.updateWorld();
                break;
            default:
                break;
        }
        frameCounter++;
    }

    /**
     * Returns [sprite type, y offset, second spawn argument] for the placed unit. Choice 0 is type
     * 14 (15 in variant 5) 23 px lower, choice 1 is type 9, and any other choice gives zeros.
     */
    private int[] spriteSpawnPos() {
        int a = 0;
        int b = 0;
        int c = 0;
        if (dialogSaved == 0) {
            a = 14;
            c = 0;
            if (sceneVariant == 5) {
                a = 15;
                c = 0;
            }
            b = 23;
        } else if (dialogSaved == 1) {
            a = 9;
            c = 0;
        }
        return new int[]{a, b, c};
    }

    public static void resetPointer() {
        pointerX = -1;
        pointerY = -1;
    }

    /**
     * Returns in both cases and changes nothing.
     */
    private static void noop(int a, int b) {
        if (!GameCanvas.blockInput) {
            return;
        }
    }

    /**
     * First index of a window of size entries within limit entries, centred on value. With size 3
     * and limit 10, value 5 gives 4, value 0 gives 0 and value 9 gives 7; a window at least as
     * large as the list gives 0.
     */
    public static int clampScroll(int value, int size, int limit) {
        return size >= limit ? 0 : value - (size >> 1) <= 0 ? 0 : value + (size >> 1) >= limit ? limit - size : value - (size >> 1);
    }

    private void drawSelectBox(int x, int y, int w, int h) {
        graphics.setColor(0x832052);
        graphics.fillRect(x, y, w, h);
        graphics.setColor(0xFF7B10);
        graphics.drawRect(x, y, w, h - 2);
        graphics.drawRect(x - 1, y - 1, w + 2, h);
    }

    /**
     * Draws the windowed frame list centred on screen; for frame sets A and B it adds the box and
     * the highlight behind the selected entry.
     */
    public void drawSelection2() {
        clearClip(graphics);
        selectStart = clampScroll(selectIndex, selectWindow, selectCount);
        if (selectFrames == frameSetB || selectFrames == frameSetA) {
            int x = GameCanvas.screenWidth - selectBoxWidth >> 1;
            drawSelectBox(x, selectY - 2, selectBoxWidth, selectBoxHeight);
            graphics.setColor(0xFF7B10);
            graphics.fillRect(x, selectYs[selectIndex - selectStart] - 1, selectBoxWidth, menuPad);
        }
        for (int i = selectStart; i < selectStart + selectWindow; i++) {
            GameCanvas.drawImageAt(GameCanvas.getFrame(selectFrames[i]), graphics, GameCanvas.centerX, selectYs[i], 0xFFFFFF, 0, 17);
        }
    }

    /**
     * Runs the garbage collector, then blocks the calling thread; an interruption is logged and
     * the method returns early.
     */
    public static void sleepMs(int ms) {
        System.gc();
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e1) {
            GameCanvas.logError("releasePage  sleep error");
            e1.printStackTrace();
        }
    }

    public static void stopMusic() {
        SoundPlayer.stop();
    }

    /**
     * Music plays only with musicOn set, and only when the player has not already started; the
     * track follows the state and scene variant.
     */
    public static void updateMusic() {
        // Track choice: 2 during the intro, 0 on the splash and the menu, 3 in plain levels, 4 in
        // variant 5 and 1 in the other variants. A track starts only when the player is not
        // already started.
        if (musicOn) {
            int track = -1;
            if (state == 0) {
                if (screenMode == 3) {
                    track = 2;
                } else {
                    track = 0;
                }
            } else if (state == 2) {
                track = 0;
            } else if (state == 5) {
                if (sceneVariant == 0) {
                    track = 3;
                } else if (sceneVariant == 5) {
                    track = 4;
                } else {
                    track = 1;
                }
            }
            if (track != -1 && SoundPlayer.getState() != Player.STARTED) {
                SoundPlayer.play(track, -1);
            }
        } else if (SoundPlayer.getState() == Player.STARTED) {
            SoundPlayer.stop();
        }
    }

    /**
     * Record id for a stage, one lower: stage 5 uses record 4.
     */
    public static int stageIndex(int i) {
        return i - 1;
    }

    /**
     * A new store gets 13 empty records, ids 1 to 13, so settings (12) and the save (13) can later
     * be written with setRecord.
     */
    public static synchronized void initRecordStore() {
        try {
            RecordStore store = RecordStore.openRecordStore("lianpo_reacord", true);
            int numRecords = store.getNumRecords();
            if (numRecords == 0 || numRecords < 13) {
                for (int i = 0; i < 13; i++) {
                    store.addRecord(null, 0, 0);
                }
            }
            store.closeRecordStore();
        } catch (Exception e1) {
            GameCanvas.logError("initRecord() error");
            e1.printStackTrace();
        }
    }

    /**
     * True when the record has data; any error, such as a missing store or id, counts as absent.
     */
    public static synchronized boolean hasRecord(int index) {
        boolean present = false;
        try {
            RecordStore store = RecordStore.openRecordStore("lianpo_reacord", false);
            present = store.getRecordSize(index) != 0;
            store.closeRecordStore();
        } catch (Exception e1) {}
        return present;
    }

    /**
     * Builds the record in memory and replaces record type with it: 12 holds the two flags, 13 the
     * save, and any other type gets an empty record.
     */
    public static synchronized void writeRecord(int type) {
        try {
            RecordStore store = RecordStore.openRecordStore("lianpo_reacord", true);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(stream);
            switch (type) {
                case 12:
                    out.writeBoolean(saveFlagA);
                    out.writeBoolean(saveFlagB);
                    break;
                // Save layout: stage byte, sprite data length and bytes, enemies left, unlocked
                // level, horse type and horse-taken flag. storeSprites runs first to fill
                // GameCanvas.saveData.
                case 13:
                    GameCanvas.storeSprites();
                    out.writeByte(stageId);
                    horseTaken = 0;
                    if (Sprite.hero.type == 29) {
                        horseTaken = 1;
                    }
                    out.writeInt(GameCanvas.saveData.length);
                    out.write(GameCanvas.saveData);
                    out.writeInt(Sprite.enemiesLeft);
                    out.writeInt(unlockLevel);
                    out.writeInt(horseType);
                    out.writeInt(horseTaken);
                    break;
                default:
                    break;
            }
            byte[] bs = stream.toByteArray();
            store.setRecord(type, bs, 0, bs.length);
            store.closeRecordStore();
            out.flush();
            out.close();
            stream.close();
        } catch (Exception e1) {
            GameCanvas.logError(new StringBuffer().append("type: ").append(type).toString());
            GameCanvas.logError(new StringBuffer().append("writeRecord has error:").append(e1).toString());
            e1.printStackTrace();
        }
    }

    /**
     * Reads record 13 back in the field order writeRecord uses; other types and empty records
     * change nothing.
     */
    public static synchronized boolean readRecord(int type) {
        boolean present = false;
        try {
            // hasRecord opens and closes the same store, which the host then counts as closed,
            // so it is asked before this method opens the store.
            boolean stored = hasRecord(type);
            RecordStore store = RecordStore.openRecordStore("lianpo_reacord", false);
            if (stored) {
                byte[] record = store.getRecord(type);
                ByteArrayInputStream stream = new ByteArrayInputStream(record);
                DataInputStream in = new DataInputStream(stream);
                switch (type) {
                    case 13:
                        {
                            stageId = in.readByte();
                            int readInt = in.readInt();
                            saveBytes = null;
                            // Only a positive length restores sprite data and sets hasSaveData, so
                            // an empty save leaves saveBytes null.
                            if (readInt > 0) {
                                saveBytes = new byte[readInt];
                                in.read(saveBytes, 0, readInt);
                                hasSaveData = true;
                            }
                            Sprite.enemiesLeft = in.readInt();
                            unlockLevel = in.readInt();
                            horseType = in.readInt();
                            horseTaken = in.readInt();
                            // horseName is set again from the saved type 1 to 3; any other type
                            // keeps the previous name.
                            if (horseType == 1) {
                                horseName = "\u666e\u901a\u519b\u9a6c";
                                break;
                            }
                            if (horseType == 2) {
                                horseName = "\u8fc5\u6377\u519b\u9a6c";
                                break;
                            }
                            if (horseType == 3) {
                                horseName = "\u7389\u5154\u8d5b\u98ce\u9a79";
                            }
                            break;
                        }
                    default:
                        break;
                }
                in.close();
            } else {
                System.out.println(new StringBuffer().append("loadRecord has null!  type: ").append(type).toString());
            }
            store.closeRecordStore();
        } catch (Exception e1) {
            System.out.println(new StringBuffer().append("loadRecord has error:").append(e1).toString());
            System.out.println(new StringBuffer().append("type: ").append(type).toString());
        }
        return present;
    }

    public void startMenuLines(int[] ids) {
        if (scriptRunning) {
            return;
        }
        String[] ss = new String[ids.length];
        for (int i = 0; i < ss.length; i++) {
            ss[i] = texts[ids[i]];
        }
        Sprite sprite = Sprite.openDialog();
        if (sprite != null) {
            sprite.stop();
        }
        scriptRunning = true;
        dialogLines = ss;
        textIndex = 0;
        dialogParts = null;
        lineStarted = false;
    }

    /**
     * Splits at the first separator into the part before it and the rest after it; a line starting
     * with EOF gives null.
     */
    private String[] splitOnce(String s, String sep) {
        if (s.startsWith("EOF")) {
            return null;
        }
        int index = s.indexOf(sep);
        String left = s.substring(0, index);
        String right = s.substring(index + 1, s.length());
        return new String[]{left, right};
    }

    private int countBars(String s) {
        int count = 0;
        char[] cs = s.toCharArray();
        for (int i = 0; i < cs.length; i++) {
            if (cs[i] == '|') {
                count++;
            }
        }
        return count;
    }

    /**
     * A line splits into as many fields as it has bars, and text after the last bar is dropped:
     * "0|talk|hi|" gives 0, talk, hi.
     */
    private String[] splitDialog(String s) {
        int parts = countBars(s);
        argCount = parts;
        String[] ss = new String[parts];
        for (int i = 0; i < parts; i++) {
            String[] split = splitOnce(s, "|");
            ss[i] = split[0];
            s = split[1];
        }
        return ss;
    }

    /**
     * Ends the script. Story pictures are kept in chapter 27, where they stay on screen after the
     * script.
     */
    private void advanceDialogStep() {
        scriptRunning = false;
        textIndex = 0;
        if (chapter != 27) {
            dialogImages = null;
        }
    }

    /**
     * Maps script speaker ids to sprites: 0 hero, 2 guard, 6 officer, 8 companion, 21 and 24 the
     * general, 22 rider, 26 cavalry. Any other id, including 3 to 5, is looked up by kind.
     */
    private Sprite speakerSprite(int id) {
        if (id == 0) {
            return Sprite.hero;
        }
        if (id == 2) {
            return Sprite.guard;
        }
        if (id != 3 && id != 4 && id != 5) {
            if (id == 26) {
                return Sprite.cavalry;
            }
            if (id == 8) {
                return Sprite.companion;
            }
            if (id == 6) {
                return Sprite.officer;
            }
            if (id != 21 && id != 24) {
                if (id == 22) {
                    return Sprite.rider;
                }
                return Sprite.findByKind(id);
            }
            return Sprite.general;
        }
        return Sprite.findByKind(id);
    }

    // Script lines have the form "speaker|command|arg|...|".
    private void runDialogScript() {
        // The first tick of a line dispatches its command. Commands that end at once call
        // nextDialogPart; talk and text commands wait for updateDialog or the fade, and walk, wait
        // and callhorse wait in the branch below.
        if (!lineStarted) {
            lineStarted = true;
            dialogParts = splitDialog(dialogLines[textIndex]);
            speakerId = Integer.parseInt(dialogParts[0]);
            actor = speakerSprite(speakerId);
            setSpeaker(speakerId);
            if (dialogParts == null && actor == null) {
                advanceDialogStep();
                return;
            }
            // These five commands are matched by suffix; the rest must match exactly.
            if (dialogParts[1].endsWith("talk")) {
                showDialogText(dialogParts[2]);
            } else if (dialogParts[1].endsWith("showtxt")) {
                sceneDialog = true;
                int parsed = Integer.parseInt(dialogParts[2]);
                showDialogText(texts[parsed]);
            } else if (dialogParts[1].endsWith("showstage")) {
                sceneDialog = true;
                dialogNoBox = true;
                dialogStep = 1;
                int parsed = Integer.parseInt(dialogParts[2]);
                showDialogText(texts[parsed]);
            } else if (dialogParts[1].endsWith("progress")) {
                chapter = Integer.parseInt(dialogParts[2]);
                nextDialogPart();
            } else if (dialogParts[1].endsWith("changelevel")) {
                targetLevel = Integer.parseInt(dialogParts[2]);
                levelChangePending = true;
                nextDialogPart();
            } else if (dialogParts[1].equals("walk")) {
                actor.startWalk();
                walkX = Integer.parseInt(dialogParts[2]);
                walkY = Integer.parseInt(dialogParts[3]);
                if (walkY > actor.y) {
                    actor.vy = 2;
                } else if (walkY < actor.y) {
                    actor.vy = -2;
                }
            } else if (dialogParts[1].equals("flip")) {
                if (speakerId == 100) {
                    Sprite.flipHero();
                } else {
                    actor.setFlip(!actor.isFlipped());
                }
                nextDialogPart();
            } else if (dialogParts[1].equals("action")) {
                int parsed = Integer.parseInt(dialogParts[2]);
                actor.setAction(parsed, true);
                actionId = Integer.parseInt(dialogParts[3]);
            } else if (dialogParts[1].equals("hide")) {
                for (int i = 2; i < argCount; i++) {
                    int parsed = Integer.parseInt(dialogParts[i]);
                    actor.hidePart(parsed);
                }
                nextDialogPart();
            } else if (dialogParts[1].equals("show")) {
                for (int i = 2; i < argCount; i++) {
                    int parsed = Integer.parseInt(dialogParts[i]);
                    actor.showPart(parsed);
                }
                nextDialogPart();
            } else if (dialogParts[1].equals("moveto")) {
                int parsed = Integer.parseInt(dialogParts[2]);
                int parsed1 = Integer.parseInt(dialogParts[3]);
                actor.x = parsed;
                actor.y = parsed1;
                nextDialogPart();
            } else if (dialogParts[1].equals("camto")) {
                Camera.setFocus(actor, true);
                nextDialogPart();
            } else if (dialogParts[1].equals("callhorse")) {
                if (actor.type == 1) {
                    waitTicks = 10;
                }
            } else if (dialogParts[1].equals("wait")) {
                waitTicks = Integer.parseInt(dialogParts[2]);
            } else if (dialogParts[1].equals("alldisalive")) {
                Sprite.disableAll();
                nextDialogPart();
            } else if (dialogParts[1].equals("allalive")) {
                Sprite.enableAll();
                nextDialogPart();
            } else if (dialogParts[1].equals("property")) {
                gridMode = Integer.parseInt(dialogParts[2]);
                resetStats();
                nextDialogPart();
            } else if (dialogParts[1].equals("callhourse")) {
                Sprite.horseCalled = true;
                Sprite.horseIdle = false;
            } else if (dialogParts[1].equals("gamewin")) {
                inDialog = true;
                subMode = 13;
                nextDialogPart();
            } else if (dialogParts[1].equals("faceright")) {
                actor.setFlip(false);
                nextDialogPart();
            } else if (dialogParts[1].equals("faceleft")) {
                actor.setFlip(true);
                nextDialogPart();
            } else if (dialogParts[1].equals("movetoHero")) {
                actor.x = Sprite.hero.x;
                actor.y = Sprite.hero.y;
                nextDialogPart();
            } else if (dialogParts[1].equals("runon")) {
                actor.setAction(2, false);
            } else if (dialogParts[1].equals("bulletscreen")) {
                for (int i = 0; i < 20; i++) {
                    int randX = GameCanvas.randomInt(0, GameCanvas.screenWidth);
                    int randY = GameCanvas.randomInt(0, GameCanvas.centerY / 2);
                    spawnAt(randX + Camera.scrollX, randY + Camera.scrollY);
                }
                nextDialogPart();
            } else if (dialogParts[1].equals("clearstory")) {
                dialogImages = null;
                System.out.println("8888888888888888");
                tickCounter = 0;
                panelBoxTop = (GameCanvas.screenHeight - panelBoxHeight - 5) / 2;
                nextDialogPart();
            } else if (dialogParts[1].equals("gethorse")) {
                horseType = 1;
                horseName = "\u666e\u901a\u519b\u9a6c";
                nextDialogPart();
            }
        } else {
            if (dialogParts == null) {
                return;
            }
            if (!dialogParts[1].equals("walk") && !dialogParts[1].equals("runto")) {
                if (dialogParts[1].equals("callhorse")) {
                    if (waitTicks > 0) {
                        waitTicks--;
                        if (waitTicks == 0) {
                            Sprite.horseCalled = true;
                            Sprite.horseIdle = false;
                            nextDialogPart();
                        }
                    }
                } else if (dialogParts[1].equals("wait") && waitTicks > 0) {
                    waitTicks--;
                    if (waitTicks == 0) {
                        nextDialogPart();
                    }
                }
            } else {
                adjustWalk();
            }
        }
    }

    /**
     * Snaps each axis once the remaining distance is under one step: at x 98 with target 100 and
     * vx 3, the 2 px gap snaps x to 100. The line ends when both speeds are 0.
     */
    private void adjustWalk() {
        if (Math.abs(actor.x - walkX) < Math.abs(actor.vx)) {
            actor.vx = 0;
            actor.x = walkX;
        }
        if (Math.abs(actor.y - walkY) < Math.abs(actor.vy)) {
            actor.vy = 0;
            actor.y = walkY;
        }
        if (actor.vx == 0 && actor.vy == 0) {
            actor.stop();
            nextDialogPart();
        }
    }

    /**
     * Dialog box sizes in font heights. With 16 px fonts on a 320 px screen, the in-world box is
     * 64 px high at top 251 and the full-screen box 96 px high. The menu scene leaves a 40 px gap
     * below.
     */
    private void layoutPanels() {
        int margin = 4;
        int bottomGap = 5;
        if (sceneId == 2) {
            margin = 4;
            bottomGap = 40;
        }
        panelMargin = 2;
        panelWidth = GameCanvas.screenWidth - (panelMargin << 1);
        panelHeight = textPanel.getFontHeight() * margin;
        panelBoxHeight = textPanel.getFontHeight() * 6;
        if (dialogImages == null) {
            panelBoxTop = (GameCanvas.screenHeight - panelBoxHeight - bottomGap) / 2;
        } else {
            // With story pictures, the text box moves to the bottom so the picture fits above it.
            panelBoxTop = GameCanvas.screenHeight - panelBoxHeight - bottomGap;
        }
        panelTop = GameCanvas.screenHeight - panelHeight - bottomGap;
    }

    /**
     * Outline grown by inset on every side.
     */
    private void drawDialogOverlay(Graphics g, int x, int y, int w, int h, int inset) {
        g.drawRect(x - inset, y - inset, w + (inset << 1), h + (inset << 1));
    }

    // Fades the full-screen stage text in and out by stacking the darkening overlay.
    private void drawTextScreen(Graphics g, String s) {
        if (!dialogNoBox) {
            dialogAnim = 0;
            dialogStep = 0;
        }
        // Fade sequence. Step 1 removes one overlay every two ticks, from 6 to 0; step 3 holds for
        // 19 frames as dialogAnim falls to -19; step 2 adds overlays back to 6 and ends the line.
        if (dialogStep != 0) {
            if (!dialogNoBox) {
                return;
            }
            g.setColor(0);
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            clearClip(g);
            g.setColor(0xFFFFFF);
            textPanel.setClip(true, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            textPanel.drawText(g, s, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, GameCanvas.anchorFlags);
            if (dialogAnim >= 0) {
                for (int i = 0; i < dialogAnim; i++) {
                    g.drawImage(sceneImage, 0, 0, 0);
                }
            }
            if (dialogStep == 1) {
                if (tickCounter % 2 == 0) {
                    dialogAnim--;
                }
                if (dialogAnim <= 0) {
                    dialogStep = 3;
                }
            } else if (dialogStep == 3) {
                dialogAnim--;
                if (dialogAnim < -18) {
                    dialogAnim = 0;
                    dialogStep = 2;
                }
            } else if (dialogStep == 2) {
                if (tickCounter % 2 == 0) {
                    dialogAnim++;
                }
                if (dialogAnim == 6) {
                    dialogStep = 0;
                    dialogNoBox = false;
                    sceneDialog = false;
                    dialogActive = false;
                    nextDialogPart();
                }
            }
        } else {
            dialogAnim = 0;
        }
    }

    /**
     * Story pictures show only for full-screen script text, centred above the text box.
     */
    private void drawStoryImage(Graphics g) {
        if (!dialogActive) {
            return;
        }
        if (!scriptRunning) {
            return;
        }
        if (!sceneDialog) {
            return;
        }
        if (dialogImages == null) {
            return;
        }
        clearClip(g);
        int frame = 0;
        if (chapter == 21 && textCurrentY - textY >= textLineHeight << 1) {
            frame = 1;
        }
        g.drawImage(dialogImages[frame], GameCanvas.centerX, (GameCanvas.screenHeight - panelBoxHeight - dialogImages[0].getHeight()) / 2, 17);
    }

    /**
     * Draws the box behind text: in the world, a framed strip over the dim image; in the overlay
     * or full-screen text, uiImage6 with a black inner fill, left out when story pictures are
     * shown.
     */
    public void drawDialogBox(Graphics g) {
        if (!dialogActive && pauseTicks <= 0) {
            return;
        }
        int top = panelTop;
        int height = panelHeight;
        if (sceneDialog || selectActive) {
            top = panelBoxTop;
            height = panelBoxHeight;
        }
        if (!sceneDialog && !inDialog) {
            g.setClip(panelMargin, top, panelWidth, height);
            g.drawImage(sceneImage, 0, 0, 0);
            g.setClip(panelMargin - 5, top - 5, panelWidth + 10, height + 10);
            g.setColor(0xB19962);
            drawDialogOverlay(g, panelMargin, top, panelWidth, height, 0);
            g.setColor(0x805D3B);
            drawDialogOverlay(g, panelMargin, top, panelWidth, height, 2);
        } else {
            int boxX = (GameCanvas.screenWidth - uiImage6.getWidth()) / 2;
            int boxY = (GameCanvas.screenHeight - uiImage6.getHeight()) / 2;
            int width = uiImage6.getWidth();
            int imageHeight = uiImage6.getHeight();
            g.setClip(boxX, boxY, width, imageHeight);
            g.setColor(0);
            if (dialogImages == null) {
                g.fillRect(boxX + 7, boxY + 45, width - 14, imageHeight - 90);
                g.drawImage(uiImage6, boxX, boxY, GameCanvas.panelAnchor);
            }
        }
    }

    /**
     * Lays out a message without marking the box active; pauseTicks then keeps it visible.
     */
    private void layoutDialog(String text) {
        int pad = 2;
        this.dialogText = text;
        int length = textPanel.wrap(this.dialogText, panelWidth - 20).length;
        int lineH = textPanel.getFontHeight() + textPanel.getLineGap();
        textHeight = length * lineH;
        textY = panelTop + textPanel.getFontHeight() / 4;
        textCurrentY = textY;
        textLineHeight = lineH * pad;
    }

    /**
     * Opens a text box and sets how much of the text shows per page: 2 lines, 3 on the menu scene,
     * or 5 for full-screen and choice text. With 18 px lines, 2 lines give 36 px pages.
     */
    public void showDialogText(String text) {
        int mult = 2;
        if (sceneId == 2) {
            mult = 3;
        }
        if (sceneDialog || selectActive) {
            mult = 5;
        }
        int top = panelTop;
        if (sceneDialog || selectActive) {
            top = panelBoxTop;
        }
        dialogActive = true;
        this.dialogText = text;
        int length = textPanel.wrap(this.dialogText, panelWidth - 20).length;
        textPanel.resetScroll();
        int lineH = textPanel.getFontHeight() + textPanel.getLineGap();
        textHeight = length * lineH;
        // Text starts one and a quarter font heights below the box top, leaving room for the
        // speaker label above the text.
        textY = top + textPanel.getFontHeight() + textPanel.getFontHeight() / 4;
        textCurrentY = textY;
        textLineHeight = lineH * mult;
    }

    /**
     * Draws the current text page. The clip stays at textCurrentY while the text moves up with
     * textY, so each page shows the next lines.
     */
    private void drawDialogFrame2(Graphics g) {
        clearClip(g);
        if (!dialogActive && pauseTicks <= 0) {
            return;
        }
        textPanel.setClip(true, 0, textCurrentY, GameCanvas.screenWidth, textLineHeight + 10);
        if (dialogNoBox) {
            drawTextScreen(g, dialogText);
        } else {
            textPanel.beginDraw();
            if (!sceneDialog) {
                textPanel.setClip(true, 0, textCurrentY - 20, GameCanvas.screenWidth, textLineHeight + 10);
                String label;
                // Speaker label for boxed in-world text, chosen by speakerId; unlisted ids share
                // one label.
                if (speakerId == 0) {
                    label = "\u5ec9\u9887:";
                } else if (speakerId == 1) {
                    label = "\u8d75\u738b:";
                } else if (speakerId == 2) {
                    label = "\u5973\u4f8d\u536b:";
                } else if (speakerId == 8) {
                    label = "\u853a\u76f8\u5982:";
                } else if (speakerId == 6) {
                    label = "\u8d75\u5962:";
                } else if (speakerId == 10) {
                    label = "\u79e6\u662d\u738b:";
                } else if (speakerId == 21) {
                    label = "\u738b\u9f81:";
                } else if (speakerId == 24) {
                    label = "\u6817\u8179:";
                } else if (speakerId == 11) {
                    label = "\u6e38\u620f\u63d0\u793a:";
                } else {
                    label = "\u654c\u5c06:";
                }
                textPanel.drawString(g, label, panelMargin + 10, textCurrentY - 20, 20);
            }
            textPanel.setClip(true, 0, textCurrentY, GameCanvas.screenWidth, textLineHeight + 10);
            int x = 10;
            if (sceneDialog) {
                x = 20;
            }
            textPanel.drawText(g, dialogText, panelMargin + x, textY, panelWidth - 2 * x, 2000, 20);
            textPanel.endDraw();
            g.setColor(0xFFFFFF);
        }
        textPanel.setClip(false, 0, textCurrentY, GameCanvas.screenWidth, textLineHeight);
    }

    /**
     * Moving past the last line ends the script and clears scriptRunning.
     */
    public void nextDialogPart() {
        // Clears waitTicks and actionId so the next line starts without leftovers from this one.
        waitTicks = 0;
        textIndex++;
        lineStarted = false;
        actionId = 0;
        if (textIndex >= dialogLines.length) {
            advanceDialogStep();
        }
    }

    /**
     * Stores and returns the talk target for the speaker: 0 gives 2, 2 gives 4, 6 gives 3, 8 gives
     * 5, 21 gives 1, 24 gives 0, and any other id gives -1.
     */
    private int setSpeaker(int id) {
        if (id == 0) {
            talkTarget = 2;
            return 2;
        }
        if (id == 2) {
            talkTarget = 4;
            return talkTarget;
        }
        if (id == 6) {
            talkTarget = 3;
            return talkTarget;
        }
        if (id == 8) {
            talkTarget = 5;
            return talkTarget;
        }
        if (id == 21) {
            talkTarget = 1;
            return talkTarget;
        }
        if (id == 24) {
            talkTarget = 0;
            return talkTarget;
        }
        talkTarget = -1;
        return -1;
    }

    /**
     * Per-frame text input. A pending message timer blocks all keys until it runs out; otherwise
     * it handles the horse confirmation or pages the text.
     */
    private void updateDialog() {
        if (!dialogActive && pauseTicks <= 0) {
            return;
        }
        if (pauseTicks > 0) {
            pauseTicks--;
            if (pauseTicks <= 0) {
                return;
            }
            return;
        }
        // On the horse text, keys 16 or 32 keep the choice (cursor 0 gives horse 2, else horse 3),
        // and key 64 reopens the choice with the cursor reset.
        if (selectActive) {
            if (!GameCanvas.isKeyDown(16) && !GameCanvas.isKeyDown(32)) {
                if (GameCanvas.isKeyDown(64)) {
                    dialogActive = false;
                    sceneDialog = false;
                    dialogNoBox = false;
                    dialogStep = 0;
                    selectActive = false;
                    talkTarget = -1;
                    cursorIndex = 0;
                    inDialog = true;
                    subMode = 15;
                }
            } else {
                dialogActive = false;
                sceneDialog = false;
                dialogNoBox = false;
                dialogStep = 0;
                selectActive = false;
                subMode = 0;
                talkTarget = -1;
                if (cursorIndex == 0) {
                    horseName = "\u8fc5\u6377\u519b\u9a6c";
                    horseType = 2;
                } else {
                    horseName = "\u7389\u5154\u8d5b\u98ce\u9a79";
                    horseType = 3;
                }
                System.out.println(horseName);
                cursorIndex = 0;
            }
        } else if (GameCanvas.isKeyDown(16) || GameCanvas.isKeyDown(8)) {
            // Paging: with 90 px of text and 36 px pages, the third press scrolls 108 px, which is
            // at least 90, so the box closes and a running script moves to its next line.
            textY -= textLineHeight;
            if (textCurrentY - textY >= textHeight) {
                if (scriptRunning) {
                    nextDialogPart();
                }
                dialogActive = false;
                sceneDialog = false;
                dialogNoBox = false;
                dialogStep = 0;
                talkTarget = -1;
            }
            GameCanvas.clearKeys();
        }
    }

    /**
     * Starts timing on the first call, then returns true once holdDuration (1000 ms) has passed
     * and restarts timing from the next call. Time between those calls is not counted, so the
     * intervals run slightly longer than 1000 ms.
     */
    private boolean holdElapsed() {
        if (holdReset) {
            holdStart = System.currentTimeMillis();
            holdReset = false;
        }
        holdNow = System.currentTimeMillis();
        if (holdNow - holdStart >= holdDuration) {
            holdReset = true;
            return true;
        }
        return false;
    }

    /**
     * Loader thread entry; each call does one load step on the given instance.
     */
    public static void runThread(GamePlay gamePlay) {
        gamePlay.loadOnce();
    }
}
