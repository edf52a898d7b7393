import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Test helper: starts the game from its real start in MicroEmulator's headless device, once per
 * test JVM, presses the phone's keys and waits for the game to get somewhere.
 */
public class Phone {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    private static boolean started;

    public static void start() {
        if (!started) {
            started = true;
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--resizableDevice", "240", "320", "GameMidlet"});
        }
        waitFor("the canvas", () -> GamePlay.canvas != null, 20);
    }

    public static void waitFor(String what, BooleanSupplier condition, int seconds) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    public static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Presses and releases a key; returns after the game has had a few frames to act on it. */
    public static void press(int key) {
        GamePlay.canvas.keyPressed(key);
        sleep(120);
        GamePlay.canvas.keyReleased(key);
        sleep(300);
    }

    public static void hold(int key, int ms) {
        GamePlay.canvas.keyPressed(key);
        sleep(ms);
        GamePlay.canvas.keyReleased(key);
        sleep(100);
    }

    public static void toPrompt() {
        start();
        waitFor("the music prompt", () -> GamePlay.state == 0 && GamePlay.screenMode == 0, 40);
    }

    /** From the start, with music off, through the intro and the splash to the title menu. */
    public static void toTitle() {
        toPrompt();
        press(RIGHT_SOFT);
        waitFor("the intro", () -> GamePlay.state == 0 && GamePlay.screenMode == 3, 30);
        press(FIRE);
        waitFor("the splash", () -> GamePlay.screenMode == 1, 5);
        press(FIRE);
        waitTitle();
    }

    public static void waitTitle() {
        waitFor("the title menu", () -> GamePlay.state == 2 && GamePlay.stageId == 0 && GamePlay.phase == 0 && GameCanvas.spriteCount > 0, 30);
        sleep(200);
    }

    /** New game from the title: the opening stage 48 in chapter 0. */
    public static void newGame() {
        toTitle();
        press(FIRE);
        press(FIRE);
        waitPlay(48);
    }

    public static void waitPlay(int stage) {
        waitFor("stage " + stage, () -> GamePlay.state == 5 && GamePlay.stageId == stage && Sprite.hero != null && GamePlay.tickCounter > 2, 40);
    }

    /** Runs the current script to its end by turning dialog pages. */
    public static void skipScript() {
        waitFor("the script's end", () -> {
            if (GamePlay.dialogActive) {
                GamePlay.canvas.keyPressed(FIRE);
                GamePlay.canvas.keyReleased(FIRE);
            }
            sleep(100);
            return !GamePlay.scriptRunning && !GamePlay.dialogActive || GamePlay.state != 5;
        }, 120);
    }

    public static Sprite find(int type, int group, int index) {
        for (int i = 0; i < GameCanvas.spriteCount; i++) {
            Sprite s = GameCanvas.sprites[i];
            if (s.type == type && s.getGroup() == group && s.getIndex() == index) {
                return s;
            }
        }
        return null;
    }

    /** Asks the game loop for a stage the way a script's changelevel does, and waits for it. */
    public static void goTo(int stage) {
        GamePlay.targetLevel = stage;
        GamePlay.levelChangePending = true;
        waitFor("the level change", () -> GamePlay.state != 5 || GamePlay.stageId != stage, 10);
        waitPlay(stage);
        skipScript();
    }

    /** The counted enemies of the stage that are still alive. */
    public static Sprite enemy() {
        for (int i = 0; i < GameCanvas.spriteCount; i++) {
            Sprite s = GameCanvas.sprites[i];
            if (s.record >= 0 && s.isHittable() && Sprite.getValue(s.record, 18, 2) >= 0) {
                return s;
            }
        }
        return null;
    }

    /** Puts the hero just left of the enemy, facing it, and attacks until it falls. */
    public static void defeat(Sprite enemy) {
        waitFor("the enemy to fall", () -> {
            Sprite.hero.x = enemy.x - 30;
            Sprite.hero.y = enemy.y;
            Sprite.hero.setFlip(false);
            Sprite.hero.life = 600;
            press(FIRE);
            return enemy.isDead();
        }, 60);
    }
}
