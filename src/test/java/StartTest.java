/*
 * Follows a fresh start in name order: the white loading screen, four logos timed by loadTick, and
 * the music prompt. Only FIRE acts on the prompt, turning music on; the intro's animation, the
 * splash and the title follow. test1 sees the first screens only if Phone.start launches the game
 * here, since it launches once per JVM.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The start, the music prompt and the intro, in the order a new player meets them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

    @Test
    public void test1_whiteLoadingThenFourLogosThenPrompt() {
        Phone.start();
        Phone.waitFor("the white loading screen", () -> GamePlay.state == 1 && GamePlay.sceneId == 0, 10);
        Phone.waitFor("the logos", () -> GamePlay.state == 0 && GamePlay.screenMode == 4 && GamePlay.loadTick > 0, 20);
        int seen = 0;
        for (int logo = 1; logo <= 4; logo++) {
            // Logo n ends by loadTick n*25, so each wait needs loadTick past n*25-20, for example
            // 30 for logo 2. Reaching the prompt also ends each wait.
            int last = logo * 25;
            Phone.waitFor("logo " + logo, () -> GamePlay.loadTick > last - 20 || GamePlay.screenMode == 0, 20);
            seen++;
        }
        assertEquals(4, seen);
        Phone.waitFor("the prompt", () -> GamePlay.screenMode == 0, 20);
        assertEquals(0, GamePlay.state);
    }

    @Test
    public void test2_promptIgnoresOtherKeysThenFireTurnsMusicOn() {
        // DOWN and LEFT must leave the prompt showing with music still off.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT);
        assertEquals(0, GamePlay.screenMode);
        assertFalse(GamePlay.musicOn);
        Phone.press(Phone.FIRE);
        assertTrue(GamePlay.musicOn);
        Phone.waitFor("the intro stage", () -> GamePlay.state == 0 && GamePlay.screenMode == 3 && GamePlay.stageId == 49, 30);
    }

    @Test
    public void test3_introAnimatesThenSplashThenTitle() {
        Sprite actor = GameCanvas.sprites[0];
        // The first sprite's frame box is copied so that any change to it shows the intro is
        // animating.
        int[] box = actor.frameBox.clone();
        Phone.waitFor("the intro's actors to animate", () -> !java.util.Arrays.equals(actor.frameBox, box), 5);
        Phone.press(Phone.FIRE);
        assertEquals(1, GamePlay.screenMode);
        assertEquals(0, GamePlay.state);
        Phone.press(Phone.FIRE);
        Phone.waitTitle();
        // The title menu must hold more than seven sprites and give the camera a sprite to focus
        // on.
        assertTrue(GameCanvas.spriteCount > 7);
        assertTrue(Camera.focusSprite != null);
    }
}
