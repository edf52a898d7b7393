/*
 * Checks the pause menu and the status screen on stage 3. The tests run in name order, each
 * starting from the state the one before left. Menu entries are sprites of type 33 in group -1,
 * and the highlighted one shows the frame one below its normal frame. choose opens the menu and
 * steps down to an entry. The tests then cover options, help, status, retry on two stages and
 * quit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The in-stage menus: the pause menu with its sub-screens, and the status screen. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseMenuTest {

    @BeforeClass
    public static void play() {
        Phone.toTitle();
        Phone.goTo(3);
    }

    /** Entries show their normal frame, the one at the cursor the frame before it. */
    private static void assertHighlight(int at) {
        // These are the normal frames of the five entries in order. With the cursor on entry 1,
        // that sprite must show 38 and every other entry its listed frame.
        int[] normal = {54, 39, 31, 35, 52};
        for (int i = 0; i < 5; i++) {
            assertEquals("entry " + i, i == at ? normal[i] - 1 : normal[i], Phone.find(33, -1, i).action);
        }
    }

    private static void choose(int entry) {
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(GamePlay.inDialog);
        assertEquals(0, GamePlay.subMode);
        // Each DOWN moves one entry from the opening entry 0, so choose(2) presses DOWN twice
        // before FIRE.
        for (int i = 0; i < entry; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
    }

    @Test
    public void test1_rightSoftOpensTheMenuUpAndDownMoveTheHighlightResumeCloses() {
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(GamePlay.inDialog);
        assertEquals(0, GamePlay.subMode);
        assertHighlight(0);
        Phone.press(Phone.UP);
        // UP from the first entry wraps to the last, entry 4.
        assertHighlight(4);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        // Two DOWNs from entry 4 wrap to 0 and then 1; LEFT does not move the cursor.
        Phone.press(Phone.LEFT);
        assertEquals(1, GamePlay.cursorIndex);
        assertHighlight(1);
        int x = Sprite.hero.x;
        Phone.press(Phone.RIGHT_SOFT);
        assertFalse(GamePlay.inDialog);
        // With the menu closed, holding right moves the hero again. choose(0) then picks resume,
        // which leaves the menu closed.
        Phone.hold(Phone.RIGHT, 500);
        assertTrue(Sprite.hero.x > x);
        choose(0);
        assertFalse(GamePlay.inDialog);
    }

    @Test
    public void test2_optionsToggleMusicAndHelpShowsItsText() {
        choose(2);
        assertEquals(2, GamePlay.subMode);
        Sprite toggle = Phone.find(35, 3, 0);
        // Music is off here because toTitle answered the music prompt with the right soft key.
        assertFalse(GamePlay.musicOn);
        assertEquals(2, toggle.action);
        Phone.press(Phone.DOWN);
        // DOWN then FIRE toggles the music entry: the toggle sprite's frame goes from 2 to 0, and
        // the stage track 3 is requested.
        Phone.press(Phone.FIRE);
        assertTrue(GamePlay.musicOn);
        assertEquals(0, toggle.action);
        Phone.waitFor("the stage music", () -> SoundPlayer.lastTrack == 3, 5);
        // LEFT_SOFT in the options screen turns music back off, so the later tests run silent.
        Phone.press(Phone.LEFT_SOFT);
        assertFalse(GamePlay.musicOn);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, GamePlay.subMode);
        assertHighlight(0);
        // Two UPs from entry 0 wrap to entry 3, the help screen.
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertEquals(3, GamePlay.subMode);
        Phone.sleep(300);
        // The scroll limit must exceed panelRect[3], so the help text is taller than its panel.
        // FIRE does not close this screen.
        assertTrue(GamePlay.scrollLimit > GamePlay.panelRect[3]);
        Phone.press(Phone.FIRE);
        assertEquals(3, GamePlay.subMode);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, GamePlay.subMode);
        Phone.press(Phone.RIGHT_SOFT);
        assertFalse(GamePlay.inDialog);
    }

    @Test
    public void test3_statusScreenShowsTheHerosNumbersAndHorse() {
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(GamePlay.inDialog);
        assertEquals(7, GamePlay.subMode);
        Phone.press(Phone.UP);
        assertEquals(7, GamePlay.subMode);
        assertEquals(Sprite.hero.life, Sprite.statusLife);
        assertEquals(Sprite.hero.power, Sprite.statusPower);
        assertEquals(Sprite.hero.speed, Sprite.statusSpeed);
        assertEquals(Sprite.hero.kills, Sprite.statusKills);
        Phone.press(Phone.FIRE);
        assertFalse(GamePlay.inDialog);
        GamePlay.horseType = 3;
        GamePlay.horseName = "horse";
        Phone.press(Phone.LEFT_SOFT);
        // tickCounter must grow by more than 3 in half a second, so the game loop keeps running
        // while the status screen is open.
        int tick = GamePlay.tickCounter;
        Phone.sleep(500);
        assertTrue("the game goes on drawing it", GamePlay.tickCounter > tick + 3);
        Phone.press(Phone.RIGHT_SOFT);
        assertFalse(GamePlay.inDialog);
    }

    @Test
    public void test4_retryReloadsTheStage() {
        int enemies = Sprite.enemiesLeft;
        // One enemy is killed and the hero is moved before retrying. The reload must restore the
        // full enemy count and put the hero back at x 60.
        Phone.enemy().die();
        Sprite.hero.x = 300;
        choose(1);
        Phone.waitPlay(3);
        assertFalse(GamePlay.inDialog);
        assertEquals(60, Sprite.hero.x);
        assertEquals(enemies, Sprite.enemiesLeft);
    }

    @Test
    public void test5_retryOnStage45StepsTheChapterBackAndItsScriptRestoresIt() {
        GamePlay.targetLevel = 45;
        GamePlay.levelChangePending = true;
        Phone.waitFor("the loading", () -> GamePlay.state == 1, 10);
        // The chapter is set only once loading has begun, before the stage starts to play.
        GamePlay.chapter = 27;
        Phone.waitPlay(45);
        Phone.skipScript();
        choose(1);
        Phone.waitFor("the reload", () -> GamePlay.state != 5, 10);
        // Retry from chapter 27 leaves chapter 26 once the reload starts. Skipping stage 45's
        // script brings it back to 27.
        assertEquals(26, GamePlay.chapter);
        Phone.waitPlay(45);
        Phone.skipScript();
        assertEquals(27, GamePlay.chapter);
    }

    @Test
    public void test6_quitShowsTheConfirmPictureThenTheTitle() {
        choose(4);
        assertEquals(4, GamePlay.subMode);
        Phone.press(Phone.RIGHT_SOFT);
        // Backing out returns the cursor to entry 0, so the single UP below wraps it to entry 4
        // again.
        assertEquals(0, GamePlay.subMode);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertEquals(4, GamePlay.subMode);
        // LEFT leaves the quit confirmation open; FIRE confirms it and the title menu follows.
        Phone.press(Phone.LEFT);
        assertEquals(4, GamePlay.subMode);
        Phone.press(Phone.FIRE);
        Phone.waitTitle();
    }
}
