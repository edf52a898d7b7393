/*
 * Checks Continue in both cases. With no save it leaves the title menu as it was. After stage 7
 * has written record 13 and the hero has died, Continue brings back stage 7 with the same save
 * bytes, enemy count and horse.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Continue with no save does nothing; a stage saves once loaded and Continue resumes it. */
public class SaveTest {

    @Test
    public void continueResumesTheSavedStage() {
        Phone.toTitle();
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.sleep(1000);
        assertEquals(2, GamePlay.state);
        assertEquals(0, GamePlay.stageId);
        assertEquals(0, GamePlay.phase);
        assertEquals(1, GamePlay.cursorIndex);

        GamePlay.horseType = 2;
        Phone.goTo(7);
        Phone.waitFor("the save", () -> GamePlay.hasRecord(13), 5);
        // The clone keeps the bytes as saved even if the same array is written later. horseType is
        // cleared below, so its value after Continue must come from the save.
        byte[] saved = GameCanvas.saveData.clone();
        int left = Sprite.enemiesLeft;
        Sprite.hero.die();
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitTitle();
        GamePlay.horseType = 0;
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitPlay(7);
        assertArrayEquals(saved, GameCanvas.saveData);
        assertEquals(left, Sprite.enemiesLeft);
        assertEquals(2, GamePlay.horseType);
        assertTrue(Sprite.hero.life > 0);
    }
}
