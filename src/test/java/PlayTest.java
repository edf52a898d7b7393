/*
 * Plays stage 3 in name order, each test going on with the running game. It covers walking,
 * facing, stepping onto ground and the camera following; keys with no use; a soldier's strike and
 * an archer's arrow; hitting enemies until the last counted one wins; and the hero's death with
 * its two exits. Some tests call Sprite.disableAll, activate only the actors under test, then call
 * Sprite.enableAll.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Playing a stage: the hero, the enemies, winning and losing. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {

    @BeforeClass
    public static void play() {
        Phone.toTitle();
        Phone.goTo(3);
    }

    @Test
    public void test1_heroWalksFacesIsBlockedAndTheCameraFollows() {
        Sprite hero = Sprite.hero;
        int x = hero.x;
        Phone.hold(Phone.RIGHT, 1200);
        assertTrue(hero.x > x + 40);
        assertFalse(hero.facingLeft());
        assertTrue(Camera.scrollX > 0);
        // The camera trails the hero by cameraOffsets[0], within 24 pixels. With the hero at x 300
        // and an offset of 120, scrollX must lie between 156 and 204.
        assertEquals(Camera.scrollX, hero.x - Camera.cameraOffsets[0], 24);
        Phone.hold(Phone.LEFT, 300);
        assertTrue(hero.facingLeft());
        // UP is held with raw key events so the wait can stop once the point three pixels above
        // the hero is blocked. The key is then held 300 ms more.
        GamePlay.canvas.keyPressed(Phone.UP);
        Phone.waitFor("the hero to reach the top of the ground", () -> Sprite.isBlocked(hero.x, hero.y - 3), 10);
        Phone.sleep(300);
        GamePlay.canvas.keyReleased(Phone.UP);
        assertEquals(0, Camera.getTileType(hero.x, hero.y));
        assertTrue(Sprite.isBlocked(hero.x, hero.y - 3));
        int y = hero.y;
        Phone.hold(Phone.DOWN, 500);
        assertTrue(hero.y > y);
        Phone.press(Phone.FIRE);
        assertEquals(2, hero.action);
        // spriteOrder is the drawing order. Every sprite that is not a screen sprite must come in
        // ascending y, so those higher on screen are drawn first.
        int last = -1;
        for (int i = 0; i < GameCanvas.spriteCount; i++) {
            Sprite s = GameCanvas.sprites[GameCanvas.spriteOrder[i]];
            if (!s.isScreenSprite()) {
                assertTrue("drawn farther first", s.y >= last);
                last = s.y;
            }
        }
    }

    @Test
    public void test2_aKeyPlayDoesNotUseChangesNothing() {
        Sprite hero = Sprite.hero;
        int x = hero.x;
        int y = hero.y;
        // Star and pound during play must leave the hero's position, the dialog flag and state 5
        // as they were.
        Phone.press(Canvas0.KEY_STAR);
        Phone.press(Canvas0.KEY_POUND);
        assertEquals(x, hero.x);
        assertEquals(y, hero.y);
        assertFalse(GamePlay.inDialog);
        assertEquals(5, GamePlay.state);
    }

    @Test
    public void test3_enemiesApproachStrikeAndArchersShoot() {
        Sprite hero = Sprite.hero;
        Sprite soldier = null;
        Sprite archer = null;
        for (int i = 0; i < GameCanvas.spriteCount; i++) {
            Sprite s = GameCanvas.sprites[i];
            if (s.type == 2 && soldier == null) {
                soldier = s;
            } else if (s.type == 9) {
                archer = s;
            }
        }
        Sprite.disableAll();
        soldier.active = true;
        // Only the soldier is active, and the hero is placed 150 pixels to its left on the same
        // row so it walks over.
        hero.x = soldier.x - 150;
        hero.y = soldier.y;
        int x = soldier.x;
        Sprite walker = soldier;
        Phone.waitFor("the soldier to come", () -> walker.x < x - 40, 10);
        Phone.waitFor("the soldier to strike", () -> hero.life < 600, 10);
        // The life lost must be a whole number of the soldier's strikes. With power 40 and life
        // 520, the 80 lost is two strikes.
        assertEquals(0, (600 - hero.life) % walker.power);
        Sprite.disableAll();
        archer.active = true;
        hero.life = 600;
        hero.x = archer.x - 120;
        hero.y = archer.y;
        int heroX = hero.x;
        Phone.waitFor("an arrow", () -> GamePlay.slotGrid[0][0] == 1 || GamePlay.slotGrid[1][0] == 1, 10);
        Phone.waitFor("the arrow to hit", () -> hero.life < 600, 10);
        assertEquals(580, hero.life);
        // The arrow costs exactly 20 life and pushes the hero 4 pixels left, away from the archer.
        assertEquals("pushed away from the arrow", heroX - 4, hero.x);
        Sprite.enableAll();
    }

    @Test
    public void test4_enemiesFallAndTheLastCountedOneWinsTheStage() {
        int left = Sprite.enemiesLeft;
        assertTrue(left > 1);
        Sprite first = Phone.enemy();
        int life = first.life;
        Sprite.disableAll();
        Sprite.hero.active = true;
        Sprite.hero.x = first.x - 30;
        Sprite.hero.y = first.y;
        Sprite.hero.setFlip(false);
        // The wait lets any action-2 frame end, so FIRE starts a fresh swing whose damage is
        // exactly the hero's power.
        Phone.waitFor("the hero to stand", () -> Sprite.hero.action != 2, 5);
        Phone.press(Phone.FIRE);
        assertEquals(life - Sprite.hero.power, first.life);
        Sprite.enableAll();
        Phone.defeat(first);
        assertEquals(left - 1, Sprite.enemiesLeft);
        assertFalse(GamePlay.inDialog);
        // Phone.enemy returns the first living counted enemy each time, so the loop stops once
        // none is left.
        for (Sprite e = Phone.enemy(); e != null; e = Phone.enemy()) {
            Phone.defeat(e);
        }
        assertEquals(0, Sprite.enemiesLeft);
        assertTrue(GamePlay.inDialog);
        // The last counted enemy's fall opens subMode 13, and FIRE on it moves on to stage 4.
        assertEquals(13, GamePlay.subMode);
        Phone.press(Phone.FIRE);
        Phone.waitPlay(4);
    }

    @Test
    public void test5_heroDeathShowsGameOverFireReplaysRightSoftGoesToTitle() {
        // A direct death opens subMode 12. FIRE replays stage 4 with the hero's life back at 600.
        Sprite.hero.die();
        assertEquals(12, GamePlay.subMode);
        Phone.press(Phone.FIRE);
        Phone.waitPlay(4);
        assertFalse(GamePlay.inDialog);
        assertEquals(600, Sprite.hero.life);
        // With 1 life left and the hero next to an enemy, the enemy's own attack must bring game
        // over within 15 seconds. RIGHT_SOFT then goes to the title.
        Sprite.hero.life = 1;
        Sprite soldier = Phone.enemy();
        Sprite.hero.x = soldier.x - 30;
        Sprite.hero.y = soldier.y;
        Phone.waitFor("game over", () -> GamePlay.inDialog && GamePlay.subMode == 12, 15);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitTitle();
    }
}
