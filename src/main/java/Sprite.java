import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The actors of a stage and the play rules. Each sprite comes from an actor record of
 * GameCanvas.saveData or is spawned; it walks by vx and vy, animates through the animation table
 * (GameCanvas.animTable) and is drawn with its feet at x, y, or, for the menu types, around the
 * screen centre. In play the hero follows the keys held down, enemies approach and fight the hero
 * and the placed units, shooters fire arrows through GamePlay.spawnFromSprite, and the stage is
 * won when the last counted enemy falls.
 */
public class Sprite {
    /**
     * Record layout, big-endian: 0 type (2 bytes), 2 kind, 3 action, 4 x (2), 6 y (2), 8 flip,
     * 9 group, 10 index, 11 alive, 12 life (2), 14 power (2), 16 speed (2), 18 objective (2, an
     * enemy with a value from 0 up counts toward the win).
     */
    public static final int RECORD_SIZE = 20;
    /**
     * Offset and size of each value a stage file gives for a record, in the file's order.
     */
    public static final int[] FIELDS = {0, 2, 2, 1, 3, 1, 4, 2, 6, 2, 8, 1, 9, 1, 10, 1, 12, 2, 14, 2, 16, 2, 18, 2};

    public static Sprite hero;
    public static Sprite companion;
    public static Sprite guard;
    public static Sprite officer;
    public static Sprite rider;
    public static Sprite cavalry;
    public static Sprite general;
    public static Sprite marker;
    public static Sprite menuSprite;
    public static int spriteA;
    public static int spotCount;
    public static int enemiesLeft;
    public static int progressVal;
    public static int panelOffset;
    public static boolean horseCalled;
    public static boolean horseIdle;
    public static boolean heroRiding;
    public static boolean horseFlagA;
    public static boolean horseFlagB;
    public static int statusLife;
    public static int statusPower;
    public static int statusSpeed;
    public static int statusKills;
    private static String panelText;
    private static int panelTick;

    public int x;
    public int y;
    public int vx;
    public int vy;
    public int type;
    public int action;
    public int life;
    public int power;
    public boolean active = true;
    public boolean wrapped;
    public int[] frameBox = new int[4];
    public int[] collisionBox = new int[4];
    public int kind;
    public int speed = 2;
    /**
     * Record index in saveData, or -1 for a spawned sprite.
     */
    public int record = -1;
    /**
     * Set when a non-looping action has shown its last frame.
     */
    public boolean finished;
    public int kills;
    private boolean flip;
    private boolean loop;
    private boolean dying;
    private int frame;
    private int frameTick;
    private int cooldown;
    private int hiddenParts;
    private byte state;
    private int[] slots = new int[3];
    private Sprite attached;

    public Sprite(int type, int kind, int x, int y) {
        this.type = type;
        this.kind = kind;
        this.x = x;
        this.y = y;
    }

    /**
     * Creates the sprite of record i and makes it the hero, companion, guard and so on by its
     * kind.
     */
    public static Sprite fromRecord(int i) {
        Sprite s = GameCanvas.spawn(getValue(i, 0, 2), getValue(i, 3, 1), getValue(i, 4, 2), getValue(i, 6, 2), getValue(i, 8, 1) != 0, getValue(i, 2, 1));
        s.record = i;
        s.setSlot(0, getValue(i, 9, 1));
        s.setSlot(1, getValue(i, 10, 1));
        s.life = getValue(i, 12, 2);
        s.power = getValue(i, 14, 2);
        if (getValue(i, 16, 2) > 0) {
            s.speed = getValue(i, 16, 2);
        }
        if (s.kind == 0 && (s.type == 1 || s.type == 29)) {
            hero = s;
        } else if (s.kind == 8) {
            companion = s;
        } else if (s.kind == 12) {
            guard = s;
        } else if (s.kind == 6) {
            officer = s;
        } else if (s.kind == 22) {
            rider = s;
        } else if (s.kind == 26) {
            cavalry = s;
        } else if (s.kind == 21 || s.kind == 24) {
            general = s;
        } else if (s.kind == 31) {
            marker = s;
        } else if (s.kind == 32) {
            menuSprite = s;
        }
        return s;
    }

    public static int getValue(int record, int offset, int size) {
        int at = record * RECORD_SIZE + offset;
        if (size == 1) {
            return GameCanvas.saveData[at] & 0xFF;
        }
        return (short) (((GameCanvas.saveData[at] & 0xFF) << 8) | (GameCanvas.saveData[at + 1] & 0xFF));
    }

    public static void putValue(byte[] data, int at, int size, int value) {
        if (size == 2) {
            data[at++] = (byte) (value >> 8);
        }
        data[at] = (byte) value;
    }

    /**
     * Writes position, facing, action and life back into the record; a dead sprite's record is
     * marked not alive.
     */
    public void store() {
        if (record < 0) {
            return;
        }
        int at = record * RECORD_SIZE;
        putValue(GameCanvas.saveData, at, 2, type);
        putValue(GameCanvas.saveData, at + 3, 1, action);
        putValue(GameCanvas.saveData, at + 4, 2, x);
        putValue(GameCanvas.saveData, at + 6, 2, y);
        putValue(GameCanvas.saveData, at + 8, 1, flip ? 1 : 0);
        putValue(GameCanvas.saveData, at + 11, 1, life > 0 || !isFighter() ? 1 : 0);
        putValue(GameCanvas.saveData, at + 12, 2, life);
    }

    /**
     * Menu, panel and marker types are drawn around the screen centre, not at their position.
     */
    public boolean isScreenSprite() {
        return type == 30 || type == 32 || type == 33 || type == 34 || type == 35 || type == 51 || type == 58 || type == 99;
    }

    public boolean isFighter() {
        return type == 1 || type == 29 || type == 2 || type == 3 || type == 9 || type == 12 || type == 14 || type == 15 || type == 18 || type == 20;
    }

    public boolean isEnemy() {
        return kind == 2 || kind == 3 || kind == 4 || kind == 5 || kind == 9 || kind == 21 || kind == 22 || kind == 24 || kind == 26;
    }

    private boolean isShooter() {
        return type == 9 || type == 12 || type == 18;
    }

    public boolean isGone() {
        return dying && finished && record < 0;
    }

    public void setSlot(int k, int v) {
        slots[k] = v;
    }

    public int getParam(int k) {
        return slots[k];
    }

    public int getGroup() {
        return slots[0];
    }

    public int getIndex() {
        return slots[1];
    }

    public void setFlip(boolean flip) {
        this.flip = flip;
        updateBox();
    }

    public boolean isFlipped() {
        return flip;
    }

    /**
     * The art of types 12 and 18 faces left when not mirrored; every other type faces right.
     */
    public boolean facingLeft() {
        return type == 12 || type == 18 ? !flip : flip;
    }

    private void face(boolean left) {
        setFlip(type == 12 || type == 18 ? !left : left);
    }

    /**
     * The in-stage menus' panel; left out while a unit is placed, so that the spots show.
     */
    public boolean isOverlay() {
        return type == 34 && getGroup() < 10 && GamePlay.subMode != 11;
    }

    public void setAction(int a, boolean loop) {
        action = a;
        this.loop = loop;
        frame = 0;
        frameTick = 0;
        finished = false;
        updateBox();
    }

    public void setState(byte s) {
        state = s;
        cooldown = 0;
        stop();
    }

    public boolean isIdle() {
        return !active || life <= 0;
    }

    public void stop() {
        vx = 0;
        vy = 0;
        if (action == 1) {
            setAction(0, true);
        }
    }

    /**
     * Walks in the facing direction at the sprite's speed; the caller sets vy.
     */
    public void startWalk() {
        setAction(1, true);
        vx = facingLeft() ? -speed : speed;
    }

    public void hidePart(int n) {
        hiddenParts |= 1 << n;
    }

    public void showPart(int n) {
        hiddenParts &= ~(1 << n);
    }

    public Sprite getPartner() {
        for (int i = 0; i < GameCanvas.spriteCount; i++) {
            Sprite s = GameCanvas.sprites[i];
            if (s != this && s.type == type) {
                return s;
            }
        }
        return null;
    }

    public Sprite getAttached() {
        return attached;
    }

    public void attach(Sprite s) {
        attached = s;
    }

    /**
     * A hit pushes the sprite a few pixels away from the point and plays its hurt action.
     */
    public void hitAt(boolean push, int px, int py) {
        if (life <= 0) {
            return;
        }
        if (push && !isBlocked(x + (px < x ? 4 : -4), y)) {
            x += px < x ? 4 : -4;
        }
        if (isFighter() && action != 2) {
            setAction(3, false);
        }
    }

    public void damage(int n) {
        life -= n;
        if (life < 0) {
            life = 0;
        }
        if (this == hero && GamePlay.gridMode >= 2 && GamePlay.gridMode <= 4) {
            GamePlay.fightScore -= n;
            if (GamePlay.fightScore < 0) {
                GamePlay.fightScore = 0;
            }
        }
    }

    public boolean isDead() {
        return life <= 0;
    }

    /**
     * The hero's death opens the game-over screen; an enemy's is counted, and the last counted
     * enemy wins the stage (in chapters 22 and 31 the branch notice opens instead).
     */
    public void die() {
        if (dying) {
            return;
        }
        dying = true;
        life = 0;
        vx = 0;
        vy = 0;
        setAction(4, false);
        store();
        if (this == hero) {
            GamePlay.inDialog = true;
            GamePlay.subMode = 12;
            GameCanvas.clearKeys();
            return;
        }
        if (!isEnemy()) {
            return;
        }
        if (hero != null) {
            hero.kills++;
        }
        if (GamePlay.gridMode == 3 || GamePlay.gridMode == 4) {
            GamePlay.fightCount++;
        }
        if (record >= 0 && getValue(record, 18, 2) >= 0 && (kind == 2 || kind == 3 || kind == 4 || kind == 9)) {
            enemiesLeft--;
            if (enemiesLeft == 0 && GamePlay.state == 5) {
                GamePlay.inDialog = true;
                GamePlay.subMode = GamePlay.chapter == 22 || GamePlay.chapter == 31 ? 14 : 13;
                GameCanvas.clearKeys();
            }
        }
    }

    public boolean isHittable() {
        return life > 0 && !dying && isEnemy() && isFighter();
    }

    public boolean isUnit() {
        return type == 14 || type == 15;
    }

    /**
     * Cell type 0 is ground; any other type, or a point off the map, blocks. On the endless
     * stages x is taken modulo the map width.
     */
    public static boolean isBlocked(int px, int py) {
        if (GamePlay.stageId == 2 || GamePlay.stageId == 45) {
            px = (px % Camera.mapPixelWidth + Camera.mapPixelWidth) % Camera.mapPixelWidth;
        } else if (px < 0 || px >= Camera.mapPixelWidth) {
            return true;
        }
        return Camera.getTileType(px, py) != 0;
    }

    private int[] frameData() {
        if (type >= GameCanvas.animTable.length || GameCanvas.animTable[type] == null || action >= GameCanvas.animTable[type].length) {
            return null;
        }
        return GameCanvas.animTable[type][action];
    }

    /**
     * Start of the current frame in the action's data: its layer count, then image, x and y per
     * layer.
     */
    private int frameStart(int[] data) {
        int at = 1;
        for (int f = 0; f < frame && f < data[0] - 1; f++) {
            at += 1 + data[at] * 3;
        }
        return at;
    }

    private void updateBox() {
        int[] data = GameCanvas.animTable == null ? null : frameData();
        if (data == null || data[0] == 0) {
            return;
        }
        int at = frameStart(data);
        Image image = GameCanvas.getImage(data[at + 1]);
        int dx = data[at + 2];
        int w = image.getWidth();
        int left = flip ? -(dx + w) : dx;
        frameBox[0] = left;
        frameBox[1] = data[at + 3];
        frameBox[2] = left + w;
        frameBox[3] = data[at + 3] + image.getHeight();
        System.arraycopy(frameBox, 0, collisionBox, 0, 4);
    }

    /**
     * One world frame: the animation steps every third tick, and a living sprite moves by vx and
     * vy. Attack and hurt actions end by themselves outside scripts.
     */
    public void update() {
        if (dying && life > 0) {
            dying = false;
        }
        int[] data = frameData();
        if (data != null && !finished && ++frameTick >= 3) {
            frameTick = 0;
            if (frame + 1 < data[0]) {
                frame++;
            } else if (loop) {
                frame = 0;
            } else {
                finished = true;
                if ((action == 2 || action == 3) && !dying && !GamePlay.scriptRunning) {
                    setAction(0, true);
                }
            }
            updateBox();
        }
        if (cooldown > 0) {
            cooldown--;
        }
        if (!dying) {
            x += vx;
            y += vy;
        }
    }

    public void draw(int[][][] table, int camX, int camY) {
        if (dying && finished && type != 1 && type != 29) {
            return;
        }
        int[] data = frameData();
        if (data == null || data[0] == 0) {
            return;
        }
        int baseX = x - camX;
        int baseY = y - camY;
        if (isScreenSprite()) {
            baseX = GameCanvas.centerX;
            baseY = GameCanvas.centerY;
        }
        Graphics g = GamePlay.graphics;
        int at = frameStart(data);
        int layers = data[at++];
        for (int l = 0; l < layers; l++, at += 3) {
            if ((hiddenParts & (1 << l)) != 0) {
                continue;
            }
            Image image = GameCanvas.getImage(data[at]);
            int w = image.getWidth();
            int left = flip ? -(data[at + 1] + w) : data[at + 1];
            GameCanvas.drawSpriteFrame(baseX + left, baseY + data[at + 2], w, image.getHeight(), 0, 0, image, g, flip ? 1 : 0);
        }
    }

    /**
     * Draws the sprite with the value written in its box.
     */
    public void drawPanel(Graphics g, int value) {
        draw(GameCanvas.animTable, Camera.scrollX, Camera.scrollY);
        g.setColor(0xFFFFFF);
        g.drawString(new StringBuffer().append(value).toString(), GameCanvas.centerX + (frameBox[0] + frameBox[2]) / 2,
                GameCanvas.centerY + frameBox[1], Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * Depth order and boxes after sprites were moved: menu types last, the rest by y.
     */
    public static void updateSprites() {
        int n = GameCanvas.spriteCount;
        int[] order = GameCanvas.spriteOrder;
        for (int i = 0; i < n; i++) {
            order[i] = i;
            GameCanvas.sprites[i].updateBox();
        }
        for (int i = 1; i < n; i++) {
            int k = order[i];
            int key = depth(GameCanvas.sprites[k], k);
            int j = i - 1;
            while (j >= 0 && depth(GameCanvas.sprites[order[j]], order[j]) > key) {
                order[j + 1] = order[j];
                j--;
            }
            order[j + 1] = k;
        }
    }

    private static int depth(Sprite s, int i) {
        return s.isScreenSprite() ? 100000 + i : s.y;
    }

    /**
     * The play rules of one frame: the four status numbers, the called horse, and outside menus,
     * scripts and dialogs the hero, the enemies and the units.
     */
    public static void updateAll() {
        if (hero == null) {
            return;
        }
        statusLife = hero.life;
        statusPower = hero.power;
        statusSpeed = hero.speed;
        statusKills = hero.kills;
        heroRiding = hero.type == 29;
        if (GamePlay.inDialog) {
            return;
        }
        if (horseCalled) {
            bringHorse();
        }
        if (GamePlay.scriptRunning || GamePlay.dialogActive) {
            return;
        }
        hero.control();
        for (int i = 0; i < GameCanvas.spriteCount; i++) {
            Sprite s = GameCanvas.sprites[i];
            if (s != hero && s.active && s.life > 0 && s.isFighter()) {
                s.think();
            }
        }
    }

    /**
     * The horse runs in from the left to the hero, who mounts it; a script waiting on callhourse
     * goes on then.
     */
    private static void bringHorse() {
        Sprite horse = findByType(28);
        if (hero.type == 1 && horse == null) {
            horse = GameCanvas.spawn(28, 1, hero.x - GameCanvas.screenWidth, hero.y, false, 0);
            horse.life = 1;
        }
        if (horse != null) {
            horse.vx = horse.x < hero.x ? 8 : -8;
            horse.setFlip(horse.vx < 0);
        }
        if (hero.type == 29 || Math.abs(horse.x - hero.x) <= 8) {
            if (horse != null) {
                horse.life = 0;
                horse.dying = true;
                horse.finished = true;
            }
            hero.type = 29;
            hero.speed = 6;
            hero.setAction(0, true);
            horseCalled = false;
            horseIdle = true;
            GamePlay.horseTaken = 1;
            String[] parts = GamePlay.dialogParts;
            if (GamePlay.scriptRunning && parts != null && parts.length > 1 && parts[1].equals("callhourse")) {
                GamePlay.canvas.gamePlay.nextDialogPart();
            }
        }
    }

    /**
     * The hero walks while arrow keys are held, stopped by blocking cells, and attacks with fire:
     * every enemy within reach in front loses the hero's power in life.
     */
    private void control() {
        if (life <= 0 || !active || action == 2 && !finished) {
            return;
        }
        int keys = GameCanvas.heldKeys;
        int dx = (keys & 1) != 0 ? -speed : (keys & 2) != 0 ? speed : 0;
        int dy = (keys & 4) != 0 ? -3 : (keys & 8) != 0 ? 3 : 0;
        if (dx != 0) {
            setFlip(dx < 0);
        }
        if (isBlocked(x + dx, y)) {
            dx = 0;
        }
        if (isBlocked(x, y + dy)) {
            dy = 0;
        }
        vx = dx;
        vy = dy;
        if (dx != 0 || dy != 0) {
            if (action != 1) {
                setAction(1, true);
            }
        } else if (action == 1) {
            setAction(0, true);
        }
        if (GameCanvas.isKeyDown(16)) {
            vx = 0;
            vy = 0;
            setAction(2, false);
            for (int i = 0; i < GameCanvas.spriteCount; i++) {
                Sprite s = GameCanvas.sprites[i];
                int reach = flip ? x - s.x : s.x - x;
                if (s.isHittable() && reach >= -10 && reach <= 60 && Math.abs(s.y - y) <= 20) {
                    s.damage(power);
                    s.hitAt(true, x, y);
                    if (s.isDead()) {
                        s.die();
                    }
                }
            }
        }
    }

    /**
     * An enemy goes for the nearest of the hero and the units, a unit for the nearest enemy: it
     * walks up and strikes, or, for a shooter, lines up and shoots.
     */
    private void think() {
        Sprite target = null;
        int best = 221;
        for (int i = 0; i < GameCanvas.spriteCount; i++) {
            Sprite s = GameCanvas.sprites[i];
            if (s.life > 0 && s.isFighter() && s.isEnemy() != isEnemy() && Math.abs(s.x - x) < best) {
                target = s;
                best = Math.abs(s.x - x);
            }
        }
        if (target == null) {
            state = 0;
            stop();
            return;
        }
        state = 1;
        if (action == 2 && !finished || action == 3 && !finished) {
            return;
        }
        int dx = target.x - x;
        int dy = target.y - y;
        face(dx < 0);
        vx = 0;
        vy = 0;
        if (Math.abs(dy) > 6 && type != 18) {
            vy = dy < 0 ? -1 : 1;
        }
        if (isShooter()) {
            if (vy == 0 && cooldown == 0) {
                setAction(2, false);
                GamePlay.canvas.gamePlay.spawnFromSprite(this);
                cooldown = 40;
            }
        } else if (Math.abs(dx) > 36) {
            vx = dx < 0 ? -speed : speed;
        } else if (vy == 0 && cooldown == 0) {
            setAction(2, false);
            target.damage(power);
            target.hitAt(true, x, y);
            if (target.isDead()) {
                target.die();
            }
            cooldown = 24;
        }
        if (vx != 0 && isBlocked(x + vx, y) || vy != 0 && isBlocked(x + vx, y + vy)) {
            vx = 0;
            vy = 0;
        }
        if (vx != 0 || vy != 0) {
            if (action != 1) {
                setAction(1, true);
            }
        } else if (action == 1) {
            setAction(0, true);
        }
    }

    /**
     * The periodic step of the timed fight modes: a new enemy soldier comes in from the right
     * edge of the view.
     */
    public static void tickFlags() {
        if (hero == null) {
            return;
        }
        int sy = hero.y + GameCanvas.randomInt(-20, 20);
        if (isBlocked(hero.x, sy)) {
            sy = hero.y;
        }
        Sprite s = GameCanvas.spawn(2, 0, Camera.scrollX + Camera.viewWidth + 20, sy, true, 2);
        s.life = 100;
        s.power = 10;
    }

    /**
     * Sets the box of the help and about texts, and their scroll start when the box was not shown
     * in the frame before or the text changed.
     */
    public static void layoutPanel(String text, TextPanel panel) {
        int[] rect = GamePlay.panelRect;
        rect[0] = 10;
        rect[1] = panelOffset > 0 && panelOffset < GameCanvas.centerY ? panelOffset : 60;
        rect[2] = GameCanvas.screenWidth - 20;
        rect[3] = GameCanvas.screenHeight - rect[1] - 60;
        GamePlay.scrollLimit = panel.wrap(text, rect[2] - 20).length * (panel.getFontHeight() + panel.getLineGap());
        if (text != panelText || panelTick != GamePlay.tickCounter - 1) {
            panelText = text;
            GamePlay.cameraMode = rect[1] + 10;
            GamePlay.menuTop2 = GamePlay.cameraMode;
        }
        panelTick = GamePlay.tickCounter;
    }

    /**
     * The selection marker of the new-game screen; none outside it.
     */
    public static Sprite findSelected() {
        return GamePlay.phase == 1 ? findByType(32) : null;
    }

    /**
     * The menu entry at the cursor: title entries (group 0) in the title menu, the pause menu's
     * entries (group -1) in the stage menus.
     */
    public static Sprite findSelectedOne() {
        int group;
        if (GamePlay.state == 2 && GamePlay.phase == 0) {
            group = 0;
        } else if (GamePlay.state == 5 && GamePlay.inDialog && GamePlay.subMode != 2) {
            group = -1;
        } else {
            return null;
        }
        for (int i = 0; i < GameCanvas.spriteCount; i++) {
            Sprite s = GameCanvas.sprites[i];
            if (s.type == 33 && s.getGroup() == group && s.getIndex() == GamePlay.cursorIndex) {
                return s;
            }
        }
        return null;
    }

    public static Sprite findByType(int t) {
        for (int i = 0; i < GameCanvas.spriteCount; i++) {
            Sprite s = GameCanvas.sprites[i];
            if (s.type == t && !(s.dying && s.finished)) {
                return s;
            }
        }
        return null;
    }

    /**
     * The option toggle with that index.
     */
    public static Sprite findBySlot(int k) {
        for (int i = 0; i < GameCanvas.spriteCount; i++) {
            Sprite s = GameCanvas.sprites[i];
            if (s.type == 35 && s.getIndex() == k) {
                return s;
            }
        }
        return null;
    }

    /**
     * The n-th placeable spot (kind 30).
     */
    public static Sprite findByIndex(int n) {
        for (int i = 0; i < GameCanvas.spriteCount; i++) {
            Sprite s = GameCanvas.sprites[i];
            if (s.kind == 30 && n-- == 0) {
                return s;
            }
        }
        return null;
    }

    public static Sprite findByKind(int k) {
        for (int i = 0; i < GameCanvas.spriteCount; i++) {
            Sprite s = GameCanvas.sprites[i];
            if (s.kind == k && s.record >= 0) {
                return s;
            }
        }
        return null;
    }

    /**
     * The sprite to stop when a script starts.
     */
    public static Sprite openDialog() {
        return hero;
    }

    public static void disableAll() {
        for (int i = 0; i < GameCanvas.spriteCount; i++) {
            GameCanvas.sprites[i].active = false;
            GameCanvas.sprites[i].stop();
        }
    }

    public static void enableAll() {
        for (int i = 0; i < GameCanvas.spriteCount; i++) {
            GameCanvas.sprites[i].active = true;
        }
    }

    /**
     * Stops every actor where it stands.
     */
    public static void finishAll() {
        for (int i = 0; i < GameCanvas.spriteCount; i++) {
            if (GameCanvas.sprites[i].isFighter()) {
                GameCanvas.sprites[i].stop();
            }
        }
    }

    public static void flipHero() {
        hero.setFlip(!hero.isFlipped());
    }
}
