/*
 * Checks the timed fight modes a script sets through GamePlay.gridMode, and the units placed on
 * spots during them, by pressing keys through Phone. The tests run in name order and share one
 * game. title() opens the title screen once. test1 ends back on the title, and test2 enters a
 * chapter with goTo. test3 and test4 carry on from the state the test before them leaves, so
 * renaming, reordering or running one alone breaks them. Every Sprite.disableAll is undone by
 * enableAll later in the same test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The timed fight modes a script sets, and the units placed in them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FightModeTest {

    @BeforeClass
    public static void title() {
        Phone.toTitle();
    }

    /**
     * Type 14 is the type test2 expects of a placed soldier, so this counts soldiers on the field.
     */
    private static int soldiers() {
        int n = 0;
        for (int i = 0; i < GameCanvas.spriteCount; i++) {
            n += GameCanvas.sprites[i].type == 14 ? 1 : 0;
        }
        return n;
    }

    /** Opens the unit menu and starts placing its entry-th unit. */
    private static void pick(int entry) {
        // Each DOWN moves one entry down the menu. Afterwards subMode must be 11, the placing
        // state where the marker picks a spot.
        Phone.press(Phone.LEFT_SOFT);
        for (int i = 0; i < entry; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        assertEquals(11, GamePlay.subMode);
    }

    /**
     * The marker must sit exactly on the spot's sprite, and the camera must follow that spot.
     */
    private static void assertMarkerAt(int spot) {
        Sprite at = Sprite.findByIndex(spot);
        assertEquals(at.x, Sprite.marker.x);
        assertEquals(at.y, Sprite.marker.y);
        assertSame(at, Camera.focusSprite);
    }

    @Test
    public void test1_mode2TimeFallsEachSecondAndAtZeroTheGameIsOver() {
        Phone.goTo(3);
        // From 20, the first fall reaches 10 and the next reaches 0, which must open the game-over
        // dialog (subMode 12).
        GamePlay.fightTimer = 20;
        GamePlay.gridMode = 2;
        Phone.waitFor("a second", () -> GamePlay.fightTimer == 10, 5);
        assertFalse(GamePlay.inDialog);
        Phone.waitFor("game over", () -> GamePlay.inDialog && GamePlay.subMode == 12, 5);
        assertEquals(0, GamePlay.fightTimer);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitTitle();
    }

    @Test
    public void test2_unitsArePlacedOnFreeSpotsAndArchersShootEnemies() {
        Phone.goTo(19);
        assertEquals(3, GamePlay.gridMode);
        // In mode 3 the left soft key opens dialog subMode 10, and the right soft key closes it
        // with nothing chosen.
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(10, GamePlay.subMode);
        Phone.press(Phone.UP);
        Phone.press(Phone.LEFT);
        assertEquals(3, GamePlay.cursorIndex);
        Phone.press(Phone.DOWN);
        assertEquals(0, GamePlay.cursorIndex);
        Phone.press(Phone.RIGHT_SOFT);
        assertFalse(GamePlay.inDialog);

        pick(0);
        assertMarkerAt(0);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT);
        // While placing, the right soft key leaves subMode at 11 and only moves the marker.
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(11, GamePlay.subMode);
        assertMarkerAt(1);
        Phone.press(Phone.FIRE);
        assertFalse(GamePlay.inDialog);
        assertSame(Sprite.hero, Camera.focusSprite);
        Sprite soldier = Sprite.findByIndex(1).getAttached();
        assertEquals(14, soldier.type);
        assertEquals(300, soldier.life);
        // The soldier stands about 23 pixels below its spot, give or take 12.
        assertEquals(Sprite.findByIndex(1).y + 23, soldier.y, 12);

        // A second soldier is refused: the count stays 1, and the slot-occupied notice shows until
        // pauseTicks reaches 0.
        pick(0);
        Phone.press(Phone.FIRE);
        assertFalse(GamePlay.inDialog);
        assertEquals(1, soldiers());
        assertTrue(GamePlay.pauseTicks > 0);
        assertEquals(GamePlay.texts[TextIds.TEXT_SLOT_OCCUPIED], GamePlay.canvas.gamePlay.dialogText);
        Phone.waitFor("the notice to close", () -> GamePlay.pauseTicks == 0, 5);

        pick(1);
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        assertMarkerAt(3);
        Phone.press(Phone.DOWN);
        assertMarkerAt(0);
        Phone.press(Phone.FIRE);
        Sprite archer = Sprite.findByIndex(0).getAttached();
        assertEquals(9, archer.type);
        assertEquals(300, archer.life);
        assertEquals(200, archer.power);
        Sprite.disableAll();
        archer.active = true;
        Sprite enemy = Phone.enemy();
        enemy.x = archer.x - 90;
        enemy.y = archer.y;
        // Waits until the first column of slotGrid sums to zero over rows 0 to 2, so that the life
        // snapshot below is taken cleanly.
        Phone.waitFor("no enemy arrow in flight", () -> GamePlay.slotGrid[0][0] + GamePlay.slotGrid[1][0] + GamePlay.slotGrid[2][0] == 0, 15);
        // Only enemies get their life recorded. Others get 0, so they can never count as hit.
        int[] life = new int[GameCanvas.spriteCount];
        int[] x = new int[life.length];
        for (int i = 0; i < life.length; i++) {
            life[i] = GameCanvas.sprites[i].isEnemy() ? GameCanvas.sprites[i].life : 0;
            x[i] = GameCanvas.sprites[i].x;
        }
        Phone.waitFor("an arrow to hit an enemy", () -> {
            for (int i = 0; i < life.length; i++) {
                if (GameCanvas.sprites[i].life < life[i]) {
                    return true;
                }
            }
            return false;
        }, 30);
        // Each hit sprite must be pushed 4 pixels away from the archer: an enemy at x 100 with the
        // archer at 190 ends at 96.
        for (int i = 0; i < life.length; i++) {
            if (GameCanvas.sprites[i].life < life[i]) {
                assertEquals("pushed away from the arrow", x[i] + (x[i] < archer.x ? -4 : 4), GameCanvas.sprites[i].x);
            }
        }
        Sprite.enableAll();
    }

    @Test
    public void test3_mode3CountsTheBeatenSendsMoreAndEndsWithTheChaptersScript() {
        Phone.waitFor("a soldier sent in", () -> {
            for (int i = 0; i < GameCanvas.spriteCount; i++) {
                Sprite s = GameCanvas.sprites[i];
                // A soldier sent in is a type 2 sprite with a negative record, standing at or past
                // the right edge of the view.
                if (s.type == 2 && s.record < 0 && s.x >= Camera.scrollX + Camera.viewWidth) {
                    return true;
                }
            }
            return false;
        }, 10);
        int count = GamePlay.fightCount;
        Phone.defeat(Phone.enemy());
        assertTrue("the beaten enemy is counted", GamePlay.fightCount > count);
        int time = GamePlay.fightTimer;
        Phone.sleep(1100);
        assertTrue(GamePlay.fightTimer < time);
        // With the timer at 10, the next fall reaches 0. In mode 3 this runs the chapter's script
        // instead of ending the game, and gridMode goes back to 0.
        GamePlay.fightTimer = 10;
        Phone.waitFor("the chapter's script", () -> GamePlay.scriptRunning, 5);
        assertEquals(0, GamePlay.gridMode);
        Phone.skipScript();
        assertEquals(13, GamePlay.subMode);
        // Fire leaves the screen in subMode 13, and the next chapter's script is skipped, so test4
        // starts in mode 4.
        Phone.press(Phone.FIRE);
        Phone.waitPlay(20);
        Phone.skipScript();
    }

    @Test
    public void test4_mode4ScoreFallsWhenTheHeroIsHitTheCavalryComesBackTheTimeWins() {
        assertEquals(4, GamePlay.gridMode);
        Sprite hero = Sprite.hero;
        int life = hero.life;
        int score = GamePlay.fightScore;
        Sprite enemy = Phone.enemy();
        hero.x = enemy.x - 30;
        hero.y = enemy.y;
        // In mode 4 the score falls by exactly the life the hero loses.
        Phone.waitFor("a hit to cost score", () -> hero.life < life && score - GamePlay.fightScore == life - hero.life, 10);
        Sprite horse = Sprite.cavalry;
        Phone.defeat(horse);
        Sprite.disableAll();
        // The beaten cavalry must come back with life 2000, within 12 pixels of the rider.
        Phone.waitFor("the cavalry to come back", () -> horse.life == 2000, 40);
        assertEquals(Sprite.rider.x, horse.x, 12);
        assertEquals(Sprite.rider.y, horse.y, 12);
        Sprite.enableAll();
        // When time runs out here, the win screen (subMode 13) must show rather than a game over.
        GamePlay.chapter = 99;
        GamePlay.fightTimer = 10;
        Phone.waitFor("the win screen", () -> GamePlay.inDialog && GamePlay.subMode == 13, 5);
        assertEquals(0, GamePlay.gridMode);
    }
}
