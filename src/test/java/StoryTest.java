import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The story's main line: each scripted stage, loaded in its chapter, runs its script to the chapter
 * and the stage that come next, by changelevel, by a won fight and the win screen's chapter rules,
 * by the branch notice, or by a timed fight's FIGHT_END script.
 */
public class StoryTest {
    /** Stage, chapter on loading, chapter after its script (and FIGHT_END script), next stage. */
    private static final int[][] MAIN_LINE = {
        {48, 0, 1, 46}, {46, 1, 1, 2}, {5, 1, 8, 48}, {48, 8, 9, 8}, {8, 9, 9, 9}, {9, 9, 10, 47},
        {47, 10, 11, 10}, {15, 11, 14, 47}, {47, 14, 15, 48}, {48, 15, 16, 16}, {19, 16, 18, 20},
        {20, 18, 20, 48}, {48, 20, 21, 46}, {46, 21, 21, 21}, {21, 21, 23, 22}, {32, 23, 23, 48},
        {48, 23, 24, 46}, {46, 24, 25, 48}, {48, 25, 26, 33}, {33, 26, 31, 34}, {34, 31, 32, 35},
        {39, 32, 33, 40}, {40, 33, 34, 41}, {41, 34, 35, 42}, {42, 35, 35, 43}, {43, 35, 35, 44},
        {44, 35, 30, 46}, {46, 30, 27, 45},
    };

    @Test
    public void everyScriptLeadsOnAlongTheMainLine() {
        Phone.toTitle();
        for (int[] step : MAIN_LINE) {
            String at = "stage " + step[0] + " chapter " + step[1];
            GamePlay.inDialog = false;
            GamePlay.chapter = step[1];
            GamePlay.targetLevel = step[0];
            GamePlay.levelChangePending = true;
            Phone.waitFor(at, () -> GamePlay.state != 5 || GamePlay.stageId != step[0], 10);
            Phone.waitPlay(step[0]);
            assertTrue(at, GamePlay.scriptRunning);
            Phone.skipScript();
            Phone.sleep(300);
            if (GamePlay.inDialog && GamePlay.subMode == 15) {
                Phone.press(Phone.FIRE);
                Phone.press(Phone.FIRE);
            }
            if (GamePlay.state == 5 && GamePlay.gridMode >= 3) {
                GamePlay.fightTimer = 10;
                Phone.waitFor(at + ": the FIGHT_END script", () -> GamePlay.scriptRunning, 15);
                Phone.skipScript();
            }
            if (GamePlay.state == 5 && !GamePlay.inDialog) {
                assertEquals(at, step[2], GamePlay.chapter);
                for (Sprite e = Phone.enemy(); e != null; e = Phone.enemy()) {
                    e.die();
                }
            }
            if (GamePlay.state == 5) {
                assertEquals(at, step[2], GamePlay.chapter);
                assertTrue(at, GamePlay.inDialog);
                Phone.press(Phone.FIRE);
            } else {
                assertEquals(at, step[2], GamePlay.chapter);
            }
            Phone.waitPlay(step[3]);
        }
        assertEquals(27, GamePlay.chapter);
    }
}
