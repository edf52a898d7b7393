/*
 * Drives the title menu with simulated key presses on the Phone harness and checks GamePlay's
 * shared static state and the menu sprites after each press. Tests run in name order after title()
 * loads the title menu once, and each test leaves the game back there for the next one. choose
 * assumes the cursor starts on entry 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The title menu and its sub-screens; each test starts and ends on the title menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleMenuTest {

    @BeforeClass
    public static void title() {
        Phone.toTitle();
    }

    /**
     * Looks up the sprite for menu entry i through Phone.find, with the other two arguments fixed
     * at 33 and 0.
     */
    private static Sprite entry(int i) {
        return Phone.find(33, 0, i);
    }

    /** Entries show their normal frame, the one at the cursor the frame before it. */
    private static void assertHighlight(int at) {
        for (int i = 0; i < 7; i++) {
            // Entries 0 to 5 use frames 27, 29 and so on up to 37, and entry 6 uses 50; with the
            // cursor on 2, entry 2 must show 30 instead of 31.
            int normal = i == 6 ? 50 : 27 + 2 * i;
            assertEquals("entry " + i, i == at ? normal - 1 : normal, entry(i).action);
        }
    }

    private static void choose(int entry) {
        for (int i = 0; i < entry; i++) {
            Phone.press(Phone.DOWN);
        }
        // Confirms that each DOWN moved exactly one step from entry 0, which catches a cursor left
        // elsewhere by an earlier test.
        assertEquals(entry, GamePlay.cursorIndex);
        Phone.press(Phone.FIRE);
    }

    @Test
    public void test1_upAndDownMoveOverSevenEntriesWithWrapAround() {
        assertHighlight(0);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        assertEquals(2, GamePlay.cursorIndex);
        assertHighlight(2);
        // LEFT and the right soft key must leave both the phase and the cursor unchanged on the
        // title menu.
        Phone.press(Phone.LEFT);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, GamePlay.phase);
        assertEquals(2, GamePlay.cursorIndex);
        // Three UPs from 2 reach 1, then 0, then wrap to 6; the DOWN after them wraps back to 0.
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        assertEquals(6, GamePlay.cursorIndex);
        assertHighlight(6);
        Phone.press(Phone.DOWN);
        assertEquals(0, GamePlay.cursorIndex);
        assertHighlight(0);
    }

    @Test
    public void test2_optionsToggleMusicAndTheToggleSprite() {
        choose(2);
        assertEquals(3, GamePlay.phase);
        Sprite toggle = Phone.find(35, 3, 0);
        // Music starts off with toggle frame 2, DOWN leaves it alone, and FIRE switches it on with
        // frame 0.
        assertFalse(GamePlay.musicOn);
        assertEquals(2, toggle.action);
        Phone.press(Phone.DOWN);
        assertEquals(2, toggle.action);
        Phone.press(Phone.FIRE);
        assertTrue(GamePlay.musicOn);
        assertEquals(0, toggle.action);
        Phone.waitFor("the title music", () -> SoundPlayer.lastTrack == 0, 5);
        // The left soft key switches the music back off.
        Phone.press(Phone.LEFT_SOFT);
        assertFalse(GamePlay.musicOn);
        assertEquals(2, toggle.action);
        Phone.waitFor("the music to stop", () -> SoundPlayer.getState() != 400, 5);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, GamePlay.phase);
        assertHighlight(0);
    }

    @Test
    public void test3_titlesLoadStageOneWithSixEntriesAndTheirDetails() {
        choose(3);
        Phone.waitFor("the loading bar", () -> GamePlay.state == 1 && GamePlay.loadProgress > 0, 5);
        Phone.waitFor("the titles screen", () -> GamePlay.state == 2 && GamePlay.stageId == 1, 30);
        assertEquals(4, GamePlay.phase);
        assertTrue(Sprite.menuSprite != null);
        // With six entries, UP from 0 wraps to 5, and two DOWNs then pass 0 to reach 1.
        Phone.press(Phone.UP);
        assertEquals(5, GamePlay.cursorIndex);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        assertEquals(1, GamePlay.cursorIndex);
        assertNotEquals("", GamePlay.texts[TextIds.DETAIL_TEXTS[3] + 2]);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitTitle();
    }

    @Test
    public void test4_helpAndAboutScrollTheirText() {
        for (int entry = 4; entry <= 5; entry++) {
            choose(entry);
            // Help is entry 4 with phase 5, and About is entry 5 with phase 6.
            int phase = entry + 1;
            Phone.waitFor("the text screen", () -> GamePlay.state == 2 && GamePlay.stageId == 1 && GamePlay.phase == phase && GamePlay.tickCounter > 3, 30);
            // The text must be taller than the panel height so that it has room to scroll, and its
            // top must move up within 500 ms.
            assertTrue(GamePlay.scrollLimit > GamePlay.panelRect[3]);
            int top = GamePlay.menuTop2;
            Phone.sleep(500);
            assertTrue("the text scrolls up", GamePlay.menuTop2 < top);
            Phone.press(Phone.RIGHT_SOFT);
            Phone.waitTitle();
        }
    }
}
