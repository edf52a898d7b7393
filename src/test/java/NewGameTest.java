/*
 * Walks a new game from the title. FIRE opens the selection screen and the arrow keys move a
 * cursor over rows and columns. A second FIRE leads through the loading screen, with its tip and
 * scene image, to stage 48 in chapter 0 with a script running.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** New game: the selection screen, then the loading screen with its tip, then stage 48. */
public class NewGameTest {

    @Test
    public void selectionThenLoadingWithTipThenTheOpeningStage() {
        Phone.toTitle();
        Phone.press(Phone.FIRE);
        assertEquals(1, GamePlay.phase);
        Sprite header = Sprite.findByType(99);
        Sprite row = Phone.find(33, 1, 1);
        int headerAction = header.action;
        int rowAction = row.action;
        Phone.press(Phone.RIGHT);
        assertEquals(1, GamePlay.cursorColumn);
        assertEquals(headerAction + 1, header.action);
        // Moving to column 1 steps the header sprite's frame by exactly one and changes the row
        // sprite's frame.
        assertNotEquals(rowAction, row.action);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        assertEquals(2, GamePlay.cursorIndex);
        // A third DOWN from index 2 wraps to 0, so there are three rows. A second LEFT at column 0
        // stays at 0, so the columns do not wrap.
        Phone.press(Phone.DOWN);
        assertEquals(0, GamePlay.cursorIndex);
        Phone.press(Phone.LEFT);
        assertEquals(0, GamePlay.cursorColumn);
        Phone.press(Phone.LEFT);
        assertEquals(0, GamePlay.cursorColumn);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the loading screen", () -> GamePlay.state == 1 && GamePlay.sceneId == 5 && GamePlay.loadProgress > 0, 10);
        assertTrue(GamePlay.canvas.gamePlay.sceneImage != null);
        // menuOffset picks which tip is shown, and both its title and its text entries must be
        // non-empty.
        assertFalse(GamePlay.texts[TextIds.TIP_TITLES[GamePlay.canvas.gamePlay.menuOffset]].isEmpty());
        assertFalse(GamePlay.texts[TextIds.TIP_TEXTS[GamePlay.canvas.gamePlay.menuOffset]].isEmpty());
        Phone.waitPlay(48);
        assertEquals(0, GamePlay.chapter);
        assertTrue(GamePlay.scriptRunning);
    }
}
