import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** The right soft key on the music prompt leaves the music off and goes on to the intro. */
public class PromptTest {

    @Test
    public void rightSoftKeyLeavesMusicOff() {
        Phone.toPrompt();
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the intro", () -> GamePlay.state == 0 && GamePlay.screenMode == 3 && GamePlay.stageId == 49, 30);
        assertFalse(GamePlay.musicOn);
    }
}
