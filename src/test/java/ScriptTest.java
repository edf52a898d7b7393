/*
 * Feeds hand-written scripts to the game's script engine on stage 48, then watches the actors,
 * camera, dialog and game flags as each line runs. run stores the lines in text slots from 570 up
 * and starts them with startMenuLines. after waits until textIndex has passed a line, or the
 * script has ended, and a condition holds. Each script line is actor, command and arguments split
 * by '|': 8 moves the companion, 100 the hero, and 0 is used for stage-wide commands. The tests
 * share one stage in name order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The script commands and the dialog box, run by the game's own script engine on stage 48. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptTest {
    private static final int FREE_IDS = 570;

    @BeforeClass
    public static void stage() {
        Phone.toTitle();
        GamePlay.chapter = 99;
        Phone.goTo(48);
    }

    /** Starts a script of these lines, kept in text ids that nothing else uses. */
    private static void run(String... lines) {
        int[] ids = new int[lines.length];
        for (int i = 0; i < lines.length; i++) {
            ids[i] = FREE_IDS + i;
            // This writes into the shared texts table, and the slots keep these lines until the
            // next run.
            GamePlay.texts[ids[i]] = lines[i];
        }
        GamePlay.canvas.gamePlay.startMenuLines(ids);
    }

    /** Waits until the script has passed line n and the condition holds. */
    private static void after(int n, BooleanSupplier condition) {
        // With n = -1 the line test passes as soon as textIndex is 0 or more, leaving only the
        // condition.
        Phone.waitFor("line " + n, () -> (GamePlay.textIndex > n || !GamePlay.scriptRunning) && condition.getAsBoolean(), 20);
    }

    @Test
    public void test1_everyCommandActsOnItsActor() {
        Sprite hero = Sprite.hero;
        Sprite lin = Sprite.companion;
        // The hero's facing is read first so the fifth line, 100|flip|, can be checked as a
        // change.
        boolean heroFlip = hero.isFlipped();
        run("8|moveto|200|260|", "8|faceleft|", "8|faceright|", "8|flip|", "100|flip|", "8|faceright|",
                "8|walk|260|280|", "8|action|2|5|", "8|runon|", "8|hide|0|", "8|camto|", "0|wait|3|",
                "8|show|0|", "0|camto|", "8|movetoHero|", "0|alldisalive|", "0|wait|2|", "0|allalive|",
                "0|property|3|", "0|gethorse|", "0|callhorse|", "0|callhourse|", "0|bulletscreen|",
                "0|clearstory|", "0|progress|12|", "0|gamewin|");
        after(0, () -> lin.x == 200 && lin.y == 260);
        after(3, () -> lin.isFlipped());
        after(4, () -> hero.isFlipped() != heroFlip);
        // walk must end with the companion at 260,280 and its horizontal speed at 0.
        after(6, () -> lin.x == 260 && lin.y == 280 && lin.vx == 0);
        // This only waits for the action line to pass before its frame 2 is checked.
        after(7, () -> true);
        assertEquals(2, lin.action);
        after(10, () -> Camera.focusSprite == lin);
        after(13, () -> Camera.focusSprite == hero);
        after(14, () -> lin.x == hero.x && lin.y == hero.y);
        after(16, () -> !lin.active);
        after(17, () -> lin.active && hero.active);
        // property|3| must set gridMode 3 with a fight timer of 3000.
        after(18, () -> GamePlay.gridMode == 3 && GamePlay.fightTimer == 3000);
        after(19, () -> GamePlay.horseType == 1);
        // Once callhorse and callhourse have both run, the hero must be mounted as type 29, faster
        // than 4, with horseCalled cleared.
        after(21, () -> hero.type == 29 && hero.speed > 4 && !Sprite.horseCalled);
        after(22, () -> GamePlay.slotGrid[19][0] == 1);
        after(25, () -> !GamePlay.scriptRunning);
        // clearstory leaves no dialog images, progress|12| sets chapter 12, and gamewin opens
        // subMode 13.
        assertNull(GamePlay.canvas.gamePlay.dialogImages);
        assertEquals(12, GamePlay.chapter);
        assertTrue(GamePlay.inDialog);
        assertEquals(13, GamePlay.subMode);
        // The win dialog and gridMode are reset by hand so the next test starts in play.
        GamePlay.inDialog = false;
        GamePlay.gridMode = 0;
    }

    @Test
    public void test2_dialogPagesLabelsAndSceneTexts() {
        // Five lines by its line breaks, whatever the font's glyph widths: more than one page.
        String longText = "一二三四五\n六七八九十\n一二三四五\n六七八九十\n一二三四五";
        // Speaker 10 has no sprite on the stage, which the test checks below; 8 is the companion.
        run("10|talk|" + longText + "|", "8|talk|好。|", "11|showtxt|12|", "11|showstage|13|", "0|wait|1|");
        after(-1, () -> GamePlay.dialogActive);
        Phone.sleep(200);
        assertEquals(10, GamePlay.canvas.gamePlay.speakerId);
        assertNull(Sprite.findByKind(10));
        int pageTop = GamePlay.canvas.gamePlay.textY;
        // FIRE on a page with more text to come scrolls it up instead of moving on, so textIndex
        // stays at 0 and textY drops.
        Phone.press(Phone.FIRE);
        assertEquals(0, GamePlay.textIndex);
        assertTrue(GamePlay.canvas.gamePlay.textY < pageTop);
        // DOWN is pressed until the script reaches the next line, however many pages the long text
        // takes.
        Phone.waitFor("the next line", () -> {
            Phone.press(Phone.DOWN);
            return GamePlay.textIndex == 1;
        }, 10);
        after(0, () -> GamePlay.dialogActive && GamePlay.canvas.gamePlay.speakerId == 8);
        Phone.press(Phone.FIRE);
        // showtxt shows text 12 as a scene dialog. showstage then shows without a box, and both
        // close before wait|1| ends.
        after(1, () -> GamePlay.sceneDialog && GamePlay.dialogActive);
        assertEquals(GamePlay.texts[12], GamePlay.canvas.gamePlay.dialogText);
        Phone.press(Phone.FIRE);
        after(2, () -> GamePlay.dialogNoBox);
        after(3, () -> !GamePlay.sceneDialog && !GamePlay.dialogActive);
        after(4, () -> !GamePlay.scriptRunning);
    }

    @Test
    public void test3_storyImagesShowInChapters21And27AndOnStage40() {
        // Each case is stage, chapter and image count: stage 46 in chapter 21 shows 2 images, and
        // 45 in chapter 27 and 40 in chapter 33 show one each. The last image must be loaded.
        int[][] cases = {{46, 21, 2}, {45, 27, 1}, {40, 33, 1}};
        for (int[] c : cases) {
            GamePlay.chapter = c[1];
            GamePlay.targetLevel = c[0];
            GamePlay.levelChangePending = true;
            Phone.waitFor("the level change", () -> GamePlay.state != 5, 10);
            Phone.waitPlay(c[0]);
            Phone.waitFor("the story image", () -> GamePlay.sceneDialog && GamePlay.canvas.gamePlay.dialogImages != null, 30);
            assertEquals(c[2], GamePlay.canvas.gamePlay.dialogImages.length);
            assertNotNull(GamePlay.canvas.gamePlay.dialogImages[c[2] - 1]);
        }
    }
}
