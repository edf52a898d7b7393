import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Exit shows the confirm picture; the right soft key goes back, fire ends the MIDlet. */
public class ExitTest {

    @Test
    public void exitConfirmsThenEndsTheMidlet() {
        Phone.toTitle();
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertEquals(7, GamePlay.phase);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, GamePlay.phase);
        assertEquals(0, GamePlay.cursorIndex);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertEquals(7, GamePlay.phase);
        assertFalse(GameCanvas.exitFlag);
        Phone.press(Phone.FIRE);
        assertTrue(GameCanvas.exitFlag);
    }
}
