import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The full-screen canvas and the game loop. Each frame it turns key presses into the bits that
 * GamePlay reads, sets GamePlay's menu timers, starts what GamePlay's flags ask for (a new story, a
 * level change, the save and the horse choice once a play stage is loaded), then ticks, updates
 * and paints GamePlay into an off-screen buffer that paint(Graphics) shows. It also holds the
 * image table, the sprites of the current stage and the readers of the plain-text data files.
 */
public class GameCanvas extends Canvas implements Runnable {
    public static int screenWidth;
    public static int screenHeight;
    public static int centerX;
    public static int centerY;
    public static int anchorFlags = Graphics.HCENTER | Graphics.VCENTER;
    public static int imageAnchor = Graphics.LEFT | Graphics.BOTTOM;
    public static int panelAnchor = Graphics.LEFT | Graphics.TOP;
    public static int menuWidth;
    /**
     * Entry n is /i<n>.png, loaded on first use.
     */
    public static Image[] tilesetImages = new Image[128];
    public static Sprite[] sprites = new Sprite[96];
    public static int spriteCount;
    /**
     * Indexes into sprites in drawing order: smaller y, farther away, first.
     */
    public static int[] spriteOrder = new int[96];
    /**
     * Number of actor records of the stage; saveData holds them, Sprite.RECORD_SIZE bytes each.
     */
    public static int spriteTotal;
    public static byte[] saveData;
    /**
     * The animation table: animTable[type][action] lists the frames, each as a layer count and
     * then image id, x offset and y offset per layer.
     */
    public static int[][][] animTable;
    public static boolean pausedFlag;
    public static boolean blockInput;
    public static boolean exitFlag;
    /**
     * Keys pressed since the last frame, pressed in this frame, and held down.
     */
    private static int pendingKeys;
    private static int pressedKeys;
    public static int heldKeys;
    private static Random random = new Random();

    public GamePlay gamePlay;
    public Camera scene = new Camera();
    private GameMidlet midlet;
    private Image buffer;
    private int lastState = -1;
    /**
     * Set when a play stage has loaded with the common horse past chapter 27: the horse choice
     * opens once no script or dialog is running.
     */
    private boolean horseChoice;

    public GameCanvas(GameMidlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        centerX = screenWidth >> 1;
        centerY = screenHeight >> 1;
        menuWidth = Font.getDefaultFont().getHeight();
        buffer = Image.createImage(screenWidth, screenHeight);
        Camera.setViewport(screenWidth, screenHeight);
        GamePlay.updateScreenSize();
        GamePlay.updateCellSize();
        gamePlay = new GamePlay(this);
    }

    /**
     * Runs once, when the logo state is first entered: reads the animation table and sets the
     * number of stages.
     */
    public void startup() {
        InputStream in = getClass().getResourceAsStream("/anim.txt");
        skipHeader(in, 1);
        int types = readValue(in);
        animTable = new int[types][][];
        int entries = readValue(in);
        for (int e = 0; e < entries; e++) {
            int type = readValue(in);
            int[][] actions = new int[readValue(in)][];
            for (int a = 0; a < actions.length; a++) {
                int[] data = new int[256];
                int size = 1;
                data[0] = readValue(in);
                for (int f = 0; f < data[0]; f++) {
                    int layers = readValue(in);
                    data[size++] = layers;
                    for (int k = 0; k < layers * 3; k++) {
                        data[size++] = readValue(in);
                    }
                }
                actions[a] = new int[size];
                System.arraycopy(data, 0, actions[a], 0, size);
            }
            animTable[type] = actions;
        }
        close(in);
        GamePlay.levelCount = 50;
    }

    public void run() {
        while (!exitFlag) {
            long start = System.currentTimeMillis();
            pressedKeys = pendingKeys;
            pendingKeys = 0;
            setMenuTimers();
            startRequested();
            gamePlay.tick();
            gamePlay.updateFrame();
            synchronized (this) {
                GamePlay.graphics = buffer.getGraphics();
                gamePlay.paint();
            }
            repaint();
            serviceRepaints();
            long rest = 66 - (System.currentTimeMillis() - start);
            GamePlay.sleepMs(rest > 1 ? (int) rest : 1);
        }
        SoundPlayer.stop();
        midlet.exit();
    }

    /**
     * Menus act through GamePlay's timers: in the title menu and in the in-stage menus fire or the
     * left soft key sets dialogTimer and the right soft key pendingTimer. In play the right soft
     * key opens the pause menu, and the left one the status screen, or the unit menu in the timed
     * fight modes 3 and 4.
     */
    private void setMenuTimers() {
        if (GamePlay.state == 2 || GamePlay.state == 5 && GamePlay.inDialog && GamePlay.subMode != 11 && GamePlay.subMode != 12 && GamePlay.subMode != 13) {
            if (isSelectDown() && GamePlay.dialogTimer == 0 && GamePlay.pendingTimer == 0) {
                GamePlay.dialogTimer = 3;
            } else if (isKeyDown(64) && (GamePlay.state != 2 || GamePlay.phase != 0) && GamePlay.pendingTimer == 0 && GamePlay.dialogTimer == 0) {
                GamePlay.pendingTimer = 3;
            }
        } else if (GamePlay.state == 5 && !GamePlay.inDialog && !GamePlay.scriptRunning && !GamePlay.dialogActive && Sprite.hero != null) {
            if (isKeyDown(64)) {
                GamePlay.dialogTimer = 3;
            } else if (isKeyDown(32)) {
                Sprite.hero.stop();
                GamePlay.inDialog = true;
                GamePlay.cursorIndex = 0;
                if (GamePlay.gridMode == 3 || GamePlay.gridMode == 4) {
                    GamePlay.subMode = 10;
                    gamePlay.startMenu(TextIds.UNIT_MENU);
                    gamePlay.setPhase(2);
                } else {
                    GamePlay.subMode = 7;
                    for (int i = 0; i < spriteCount; i++) {
                        if (sprites[i].type == 34 && sprites[i].getGroup() < 10) {
                            sprites[i].setAction(23, true);
                        }
                    }
                }
                clearKeys();
            }
        }
    }

    /**
     * Acts on GamePlay's requests: a new story from the title, a level change from a script, on
     * the first frame of a loaded play stage the save, and the horse choice once it may open.
     */
    private void startRequested() {
        if (GamePlay.quitRequested) {
            GamePlay.quitRequested = false;
            GamePlay.chapter = 0;
            GamePlay.horseType = 0;
            GamePlay.horseTaken = 0;
            gamePlay.changeLevel(48);
        }
        if (GamePlay.levelChangePending) {
            GamePlay.levelChangePending = false;
            gamePlay.changeLevel(GamePlay.targetLevel);
        }
        if (GamePlay.state == 5 && lastState != 5 && Sprite.hero != null) {
            GamePlay.writeRecord(13);
            Sprite.spotCount = 0;
            for (int i = 0; i < spriteCount; i++) {
                if (sprites[i].kind == 30) {
                    Sprite.spotCount++;
                }
            }
            horseChoice = GamePlay.horseType == 1 && GamePlay.chapter > 27;
        }
        if (horseChoice && GamePlay.state == 5 && !GamePlay.scriptRunning && !GamePlay.dialogActive && !GamePlay.inDialog) {
            horseChoice = false;
            GamePlay.inDialog = true;
            GamePlay.subMode = 15;
            GamePlay.cursorIndex = 0;
            gamePlay.startMenu(TextIds.HORSE_MENU);
            gamePlay.setPhase(2);
        }
        lastState = GamePlay.state;
    }

    protected synchronized void paint(Graphics g) {
        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    protected void hideNotify() {
        GamePlay.pauseIfNeeded();
    }

    protected void showNotify() {
        GamePlay.clearPausedFlag();
    }

    /**
     * Arrows or the number keys 4, 6, 2, 8 and 5 give bits 1 left, 2 right, 4 up, 8 down and 16
     * fire; the soft keys give 32 (left) and 64 (right).
     */
    private static int keyBit(int keyCode) {
        switch (keyCode) {
            case -3:
            case Canvas.KEY_NUM4:
                return 1;
            case -4:
            case Canvas.KEY_NUM6:
                return 2;
            case -1:
            case Canvas.KEY_NUM2:
                return 4;
            case -2:
            case Canvas.KEY_NUM8:
                return 8;
            case -5:
            case Canvas.KEY_NUM5:
                return 16;
            case -6:
                return 32;
            case -7:
                return 64;
            default:
                return 0;
        }
    }

    protected void keyPressed(int keyCode) {
        int bit = keyBit(keyCode);
        pendingKeys |= bit;
        heldKeys |= bit;
        blockInput = false;
    }

    public void keyReleased(int keyCode) {
        heldKeys &= ~keyBit(keyCode);
    }

    /**
     * True in the one frame after the key was pressed.
     */
    public static boolean isKeyDown(int bit) {
        return (pressedKeys & bit) != 0;
    }

    public static boolean isSelectDown() {
        return isKeyDown(16) || isKeyDown(32);
    }

    public static void clearKeys() {
        pendingKeys = 0;
        pressedKeys = 0;
        heldKeys = 0;
    }

    /**
     * One world frame: sprites move and animate, the script's timed lines go on, the drawing order
     * is sorted and the camera follows its sprite.
     */
    public void updateWorld() {
        for (int i = 0; i < spriteCount; i++) {
            sprites[i].update();
        }
        Sprite actor = GamePlay.actor;
        String[] parts = GamePlay.dialogParts;
        if (GamePlay.scriptRunning && actor != null && parts != null && parts.length > 1) {
            if (parts[1].equals("action") && gamePlay.actionId > 0) {
                gamePlay.actionId--;
                if (gamePlay.actionId == 0) {
                    gamePlay.nextDialogPart();
                }
            } else if (parts[1].equals("runon") && actor.finished) {
                gamePlay.nextDialogPart();
            }
        }
        Sprite.updateSprites();
        Camera.updateCamera(true);
    }

    public void drawActors() {
        Graphics g = GamePlay.graphics;
        GamePlay.clearClip(g);
        for (int i = 0; i < spriteCount; i++) {
            Sprite s = sprites[spriteOrder[i]];
            if (s.isScreenSprite() && (GamePlay.state != 2 || s.getGroup() != GamePlay.phase)) {
                continue;
            }
            s.draw(animTable, Camera.scrollX, Camera.scrollY);
        }
    }

    /**
     * Reads the stage file's map number and loads that map into the camera.
     */
    public void loadStageMap(int stage) {
        InputStream in = getClass().getResourceAsStream(stageFile(stage));
        skipHeader(in, 1);
        Camera.mapId = readValue(in);
        close(in);
        in = getClass().getResourceAsStream(new StringBuffer().append("/map").append(Camera.mapId).append(".txt").toString());
        scene.loadLevel(in);
        close(in);
    }

    public void loadStageTiles(int stage) {
        getImage(Camera.tilesetIndex);
    }

    /**
     * Fills saveData from the stage file, or from the save when a saved game is resumed, and
     * creates a sprite for each record still alive; a hero who has taken his horse rides on.
     */
    public void loadStageActors(int stage) {
        spriteCount = 0;
        Sprite.hero = null;
        Sprite.companion = null;
        Sprite.guard = null;
        Sprite.officer = null;
        Sprite.rider = null;
        Sprite.cavalry = null;
        Sprite.general = null;
        Sprite.marker = null;
        Sprite.menuSprite = null;
        if (GamePlay.skipSceneLoad && GamePlay.saveBytes != null) {
            saveData = new byte[GamePlay.saveBytes.length];
            System.arraycopy(GamePlay.saveBytes, 0, saveData, 0, saveData.length);
            spriteTotal = saveData.length / Sprite.RECORD_SIZE;
        } else {
            InputStream in = getClass().getResourceAsStream(stageFile(stage));
            skipHeader(in, 2);
            spriteTotal = readValue(in);
            byte[] data = new byte[spriteTotal * Sprite.RECORD_SIZE];
            for (int i = 0; i < spriteTotal; i++) {
                for (int f = 0; f < Sprite.FIELDS.length; f += 2) {
                    Sprite.putValue(data, i * Sprite.RECORD_SIZE + Sprite.FIELDS[f], Sprite.FIELDS[f + 1], readValue(in));
                }
                data[i * Sprite.RECORD_SIZE + 11] = 1;
            }
            close(in);
            saveData = data;
        }
        for (int i = 0; i < spriteTotal; i++) {
            if (Sprite.getValue(i, 11, 1) != 0) {
                Sprite.fromRecord(i);
            }
        }
        if (Sprite.hero != null && GamePlay.horseTaken == 1) {
            Sprite.hero.type = 29;
            Sprite.hero.speed = 6;
        }
        Sprite.updateSprites();
        if (spriteCount > 0) {
            Camera.setFocus(Sprite.hero != null ? Sprite.hero : sprites[0], false);
        }
    }

    private static String stageFile(int stage) {
        return new StringBuffer().append("/s").append(stage).append(".txt").toString();
    }

    /**
     * Creates a sprite and registers it, reusing the place of one that is gone.
     */
    public static Sprite spawn(int type, int action, int x, int y, boolean flip, int kind) {
        Sprite s = new Sprite(type, kind, x, y);
        s.setFlip(flip);
        s.setAction(action, true);
        for (int i = 0; i < spriteCount; i++) {
            if (sprites[i].isGone()) {
                sprites[i] = s;
                return s;
            }
        }
        if (spriteCount < sprites.length) {
            spriteOrder[spriteCount] = spriteCount;
            sprites[spriteCount++] = s;
        } else {
            logError(new StringBuffer().append("spawn: no room for type ").append(type).toString());
        }
        return s;
    }

    /**
     * Writes the live sprites' positions, facing and life back into their records, so that a save
     * holds the stage as it is.
     */
    public static void storeSprites() {
        for (int i = 0; i < spriteCount; i++) {
            sprites[i].store();
        }
    }

    /**
     * Skips n whitespace-separated words of any kind.
     */
    public static void skipHeader(InputStream in, int n) {
        try {
            for (int i = 0; i < n; i++) {
                int c = in.read();
                while (c == ' ' || c == '\n' || c == '\r' || c == '\t') {
                    c = in.read();
                }
                while (c != -1 && c != ' ' && c != '\n' && c != '\r' && c != '\t') {
                    c = in.read();
                }
            }
        } catch (IOException e) {
            logError(e.toString());
        }
    }

    /**
     * Reads the next whole number, written in decimal and maybe negative; 0 at the end of the
     * stream.
     */
    public static int readValue(InputStream in) {
        int value = 0;
        boolean negative = false;
        try {
            int c = in.read();
            while (c != -1 && c != '-' && (c < '0' || c > '9')) {
                c = in.read();
            }
            if (c == '-') {
                negative = true;
                c = in.read();
            }
            while (c >= '0' && c <= '9') {
                value = value * 10 + (c - '0');
                c = in.read();
            }
        } catch (IOException e) {
            logError(e.toString());
        }
        return negative ? -value : value;
    }

    private static void close(InputStream in) {
        try {
            in.close();
        } catch (Exception e) {
        }
    }

    public static Image getImage(int n) {
        if (tilesetImages[n] == null) {
            tilesetImages[n] = loadImage(new StringBuffer().append("/i").append(n).append(".png").toString());
        }
        return tilesetImages[n];
    }

    public static int getImageWidth(int n) {
        return getImage(n).getWidth();
    }

    public static Image loadImage(String name) {
        try {
            return Image.createImage(name.startsWith("/") ? name : new StringBuffer().append('/').append(name).toString());
        } catch (IOException e) {
            logError(new StringBuffer().append("loadImage ").append(name).toString());
            return null;
        }
    }

    /**
     * The transform for Graphics.drawRegion.
     */
    public static int getDrawFlags(boolean mirrorX, boolean mirrorY, boolean rotate) {
        int flags = javax.microedition.lcdui.game.Sprite.TRANS_NONE;
        if (mirrorX && mirrorY) {
            flags = javax.microedition.lcdui.game.Sprite.TRANS_ROT180;
        } else if (mirrorX) {
            flags = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR;
        } else if (mirrorY) {
            flags = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180;
        }
        if (rotate) {
            flags = javax.microedition.lcdui.game.Sprite.TRANS_ROT90;
        }
        return flags;
    }

    public static void drawTile(int x, int y, int w, int h, int srcX, int srcY, Image image, Graphics g, int flags) {
        g.setClip(x, y, w, h);
        g.drawRegion(image, srcX, srcY, w, h, flags, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws one cell of an image, mirrored when flip is not 0.
     */
    public static void drawSpriteFrame(int x, int y, int w, int h, int srcX, int srcY, Image image, Graphics g, int flip) {
        g.drawRegion(image, srcX, srcY, w, h, getDrawFlags(flip != 0, false, false), x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static void fillBackground(Graphics g, int colour) {
        GamePlay.clearClip(g);
        g.setColor(colour);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    public static Image getFrame(int id) {
        return getImage(id);
    }

    /**
     * Draws the image on a filled box of the given colour.
     */
    public static void drawImageAt(Image image, Graphics g, int x, int y, int colour, int margin, int anchor) {
        g.setColor(colour);
        g.fillRect(x - (image.getWidth() >> 1) - margin, y - margin, image.getWidth() + 2 * margin, image.getHeight() + 2 * margin);
        g.drawImage(image, x, y, anchor);
    }

    /**
     * A random whole number from lo to hi, both included.
     */
    public static int randomInt(int lo, int hi) {
        return lo + Math.abs(random.nextInt() % (hi - lo + 1));
    }

    public static void logError(String s) {
        System.out.println(new StringBuffer().append("error: ").append(s).toString());
    }

    public static void stopMusic() {
        SoundPlayer.stop();
    }
}
