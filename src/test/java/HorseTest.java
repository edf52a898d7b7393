/*
 * Drives the stage-45 chase and the horse choice through real key presses. JUnit's name-ascending
 * order makes test2 run after test1 in the same running game. test1 checks three things: the hero
 * is mounted, holding right closes the gap to the companion, and the taken flag survives a reload
 * of record 13. test2 opens the choice on stage 3, checks each horse's text, backs out with the
 * right soft key and confirms the second entry.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The horse chase on stage 45 and the choice of a horse. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HorseTest {

    @BeforeClass
    public static void title() {
        Phone.toTitle();
    }

    @Test
    public void test1_theChaseShowsTheDistanceToTheCompanionAndTheHeroRidesOn() {
        GamePlay.chapter = 27;
        // menuX is made nonzero before the jump, so the wait below only passes once the distance
        // line has set it back to 0.
        GamePlay.canvas.gamePlay.menuX = 150;
        Phone.goTo(45);
        assertEquals(29, Sprite.hero.type);
        assertEquals(1, GamePlay.horseTaken);
        Phone.waitFor("the distance line", () -> GamePlay.canvas.gamePlay.menuX == 0, 5);
        int distance = Sprite.companion.x - Sprite.hero.x;
        Phone.hold(Phone.RIGHT, 1000);
        // A second of holding right must cut the gap by more than 40 pixels; for example, a gap of
        // 200 must end below 160.
        assertTrue(Sprite.companion.x - Sprite.hero.x < distance - 40);
        GamePlay.chapter = 35;
        Phone.goTo(3);
        assertEquals(29, Sprite.hero.type);
        // The flag is cleared before record 13 is read back, so a 1 afterwards can only have come
        // from the save.
        GamePlay.horseTaken = 0;
        GamePlay.readRecord(13);
        assertEquals("saved as taken", 1, GamePlay.horseTaken);
    }

    @Test
    public void test2_theHorseChoiceShowsBothHorsesAndConfirmsOne() {
        GamePlay.horseType = 1;
        Phone.goTo(3);
        Phone.waitFor("the horse choice", () -> GamePlay.inDialog && GamePlay.subMode == 15, 5);
        assertEquals(GamePlay.texts[TextIds.HORSE_MENU[1]], GamePlay.canvas.gamePlay.menuLines[1]);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the horse's text", () -> GamePlay.selectActive && GamePlay.dialogActive, 5);
        assertEquals(GamePlay.texts[TextIds.TEXT_SWIFT_HORSE], GamePlay.canvas.gamePlay.dialogText);
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(GamePlay.inDialog);
        assertEquals(15, GamePlay.subMode);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.DOWN);
        // LEFT leaves the cursor where it was, and one DOWN from entry 0 reaches the second horse.
        assertEquals(1, GamePlay.cursorIndex);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the horse's text", () -> GamePlay.selectActive, 5);
        assertEquals(GamePlay.texts[TextIds.TEXT_JADE_RABBIT], GamePlay.canvas.gamePlay.dialogText);
        Phone.press(Phone.FIRE);
        assertFalse(GamePlay.selectActive);
        assertEquals(3, GamePlay.horseType);
        assertEquals("\u7389\u5154\u8d5b\u98ce\u9a79", GamePlay.horseName);
    }
}
