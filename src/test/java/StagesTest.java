/*
 * Loads stages straight from the title by setting targetLevel and levelChangePending, then checks
 * each stage. The checks cover counted enemies standing on ground, scene variant and shake by map,
 * winning, wrapping on endless maps, the two branch notices and the end of the game. load first
 * closes any dialog the previous stage's script left and sets chapter 99; winNow kills every
 * counted enemy at once.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Every game stage loads with a hero and enemies standing on ground, and can be won. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StagesTest {

    @BeforeClass
    public static void title() {
        Phone.toTitle();
    }

    /** Loads a stage; the script of the stage before, cut short, leaves no dialog open. */
    private static void load(int stage) {
        GamePlay.inDialog = false;
        GamePlay.sceneDialog = false;
        GamePlay.dialogActive = false;
        GamePlay.chapter = 99;
        GamePlay.targetLevel = stage;
        GamePlay.levelChangePending = true;
        // The first wait sees the old stage leave before waitPlay waits for the new one, so
        // reloading the stage already playing is not taken as done.
        Phone.waitFor("the level change", () -> GamePlay.state != 5 || GamePlay.stageId != stage, 10);
        Phone.waitPlay(stage);
    }

    private static void winNow() {
        for (Sprite e = Phone.enemy(); e != null; e = Phone.enemy()) {
            e.die();
        }
        assertEquals(0, Sprite.enemiesLeft);
    }

    @Test
    public void test1_everyStageLoadsAndIsWonByItsLastCountedEnemy() {
        for (int stage = 2; stage <= 48; stage++) {
            load(stage);
            String at = "stage " + stage;
            assertTrue(at, Sprite.enemiesLeft > 0);
            assertEquals(at, 0, Camera.getTileType(Sprite.hero.x, Sprite.hero.y));
            int counted = 0;
            for (int i = 0; i < GameCanvas.spriteCount; i++) {
                Sprite s = GameCanvas.sprites[i];
                // Enemies are counted by the same test Phone.enemy uses. Each must stand on tile
                // type 0, and their number must equal enemiesLeft.
                if (s.isHittable() && s.record >= 0 && Sprite.getValue(s.record, 18, 2) >= 0) {
                    counted++;
                    assertEquals(at, 0, Camera.getTileType(s.x, s.y));
                }
            }
            assertEquals(at, Sprite.enemiesLeft, counted);
            // Maps 20, 29 and 49 take scene variants 1, 3 and 5 with shake mode 2; any other map
            // has variant 0 and shake mode 0.
            int variant = Camera.mapId == 20 ? 1 : Camera.mapId == 29 ? 3 : Camera.mapId == 49 ? 5 : 0;
            assertEquals(at, variant, GamePlay.sceneVariant);
            assertEquals(at, variant == 0 ? 0 : 2, Camera.shakeMode);
            winNow();
            assertTrue(at, GamePlay.inDialog);
            assertEquals(at, 13, GamePlay.subMode);
        }
    }

    @Test
    public void test2_endlessStagesWrapTheCameraAndTheActors() {
        // Adding 43 runs only stages 2 and 45.
        for (int stage = 2; stage <= 45; stage += 43) {
            load(stage);
            Phone.skipScript();
            Sprite hero = Sprite.hero;
            int width = Camera.mapPixelWidth;
            // The hero is set 60 pixels short of the right edge, for example at 940 on a
            // 1000-pixel map. It must wrap to a negative x, with the camera scrolled below 0.
            hero.x = width - 60;
            Phone.waitFor("the wrap", () -> hero.x < 0, 10);
            assertTrue(Camera.scrollX < 0);
            GamePlay.canvas.keyPressed(Phone.RIGHT);
            Phone.waitFor("the hero to walk on", () -> hero.x > 20, 10);
            GamePlay.canvas.keyReleased(Phone.RIGHT);
        }
    }

    @Test
    public void test3_chapters22And31ShowTheBranchNoticeAndGoOn() {
        // Each pair is the chapter set before winning stage 3 and the stage the branch leads to.
        // The win opens notice 14, where DOWN then FIRE goes on.
        int[][] branches = {{22, 22}, {31, 34}};
        for (int[] branch : branches) {
            load(3);
            GamePlay.chapter = branch[0];
            winNow();
            assertEquals(14, GamePlay.subMode);
            Phone.press(Phone.DOWN);
            Phone.press(Phone.FIRE);
            Phone.waitPlay(branch[1]);
        }
    }

    @Test
    public void test4_theWinOnTheLastStageGoesBackToTheTitleMenuAndANewGameStarts() {
        GamePlay.inDialog = false;
        GamePlay.chapter = 27;
        // Chapter 27 is set before stage 49. Winning it and pressing FIRE returns to the title,
        // and a new game starts again in chapter 0.
        Phone.goTo(49);
        for (Sprite e = Phone.enemy(); e != null; e = Phone.enemy()) {
            Phone.defeat(e);
        }
        Phone.press(Phone.FIRE);
        Phone.waitTitle();
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.waitPlay(48);
        assertEquals(0, GamePlay.chapter);
    }
}
