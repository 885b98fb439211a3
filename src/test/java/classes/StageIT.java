/*
 * Checks the stage's parts inside a running game that newGame starts once. The tests cover
 * Utils.loadImageSets on single and chained packs, with id lists and mirroring, and Creature
 * states setting animation, size and speeds. They also cover a blast that plays its frames and
 * removes itself, a crate that blocks from one side, and Stage.reload renewing a section. Whenever
 * a test builds or changes game objects, it holds the GameMain.instance lock.
 */
package classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules of the stage: image packs, entities' animations, states and collisions, and the level's sections. */
public class StageIT {
    @BeforeClass
    public static void start() throws Exception {
        Phone.newGame();
    }

    @Test
    public void imagePacksGiveTheirImagesByIdAndMirrorThoseAsked() throws Exception {
        // With ids {0, 3, 5} the set has 6 slots, one past the highest id, and only the listed ids
        // are filled, so slot 4 stays null; with no mirror flags the second set has no image 3.
        Image[][] menu = Utils.loadImageSets("/mdec.fpi", new short[] {0, 3, 5}, null);
        assertEquals(6, menu[0].length);
        assertNull(menu[0][4]);
        assertEquals(96, menu[0][3].getWidth());
        assertNull(menu[1][3]);
        // The second set, sprites[1], holds a copy of image 214 as wide as the first set's, but no
        // image 50.
        Image[][] sprites = Utils.loadImageSets(new String[] {"/sprites/heroes.fpi", "/sprites/enemies.fpi", "/sprites/objects.fpi"},
                new short[] {1, 50, 214}, new boolean[] {false, true, false});
        assertNotNull(sprites[0][50]);
        assertNull(sprites[1][50]);
        assertEquals(sprites[0][214].getWidth(), sprites[1][214].getWidth());
        assertEquals(Utils.loadImageSets("/fonts/white.fpi", null, null)[0].length, GameMain.font.glyphImages.length);
        // all the images of packs that follow one another in their ids
        Image[][] packs = Utils.loadImageSets(new String[] {"/sprites/heroes.fpi", "/sprites/enemies.fpi"}, null, null);
        // Without an id list, the second pack's images come after the first pack's, so ids 8 and
        // 98 both land in set 0.
        assertNotNull(packs[0][8]);
        assertNotNull(packs[0][98]);
        try {
            // A missing pack throws IOException instead of giving an empty set.
            Utils.loadImageSets("/none.fpi", null, null);
            throw new AssertionError("loaded a pack that is not there");
        } catch (IOException expected) {
        }
    }

    @Test
    public void aStatePicksItsAnimationAndSpeedsAndTheFeetStay() throws Exception {
        synchronized (GameMain.instance) {
            // A type 8 Creature at (100, 100): state 0 gives a box 6 wide and 4 high, and state 1
            // switches to animation 1, 4 wide, with x still 100 and the bottom still at 104.
            Creature ring = new Creature((short) 8, (short) 100, (short) 100, (byte) 100, (byte) 0, (byte) 0, (byte) 1);
            ring.setState((byte) 0);
            assertEquals(6, ring.width);
            assertEquals(4, ring.height);
            ring.setState((byte) 1);
            assertEquals(1, ring.animIndex);
            assertEquals(4, ring.width);
            assertEquals(104, ring.y + ring.height);
            assertEquals(100, ring.x);
            // a knife flies as it faces; a bomb thrown up leaves the ground
            Creature knife = new Creature((short) 600, (short) 0, (short) 0, (byte) 100, (byte) 0, (byte) 0, (byte) 2);
            knife.facingLeft = true;
            knife.setState((byte) 1);
            // Facing left gives the knife a negative speed, -15.
            assertEquals(-15, knife.velocityX);
            Creature bomb = new Creature((short) 9, (short) 0, (short) 0, (byte) 100, (byte) 0, (byte) 0, (byte) 1);
            // With obstacleIndex set to 0, state 2 gives the bomb speed 5 and takes it off the
            // ground.
            bomb.obstacleIndex = 0;
            bomb.setState((byte) 2);
            assertEquals(5, bomb.velocityX);
            assertFalse(bomb.isGrounded());
        }
    }

    @Test
    public void anAnimationPlaysItsFramesAndTheObjectEndsWithIt() throws Exception {
        final Creature blast;
        synchronized (GameMain.instance) {
            // The blast is placed at the hero, and the loop waits for frames 1 and 2 in turn; then
            // the blast must leave the stage within 300 ms, and the hero's health stays at 100.
            blast = Creature.placeAt(Phone.hero(), (byte) 0);
        }
        assertTrue(Phone.stage().contains(blast));
        for (int frame = 1; frame < 3; frame++) {
            final int next = frame;
            Phone.waitFor("frame " + frame, new Phone.Condition() {
                public boolean holds() {
                    return blast.frameIndex == next;
                }
            }, 1000);
        }
        Phone.waitFor("the blast to end with its last frame", new Phone.Condition() {
            public boolean holds() {
                return !Phone.stage().contains(blast);
            }
        }, 300);
        assertEquals(100, Phone.hero().health);
    }

    @Test
    public void aCrateStopsWhatRunsIntoItsLeftSideOnly() throws Exception {
        Entity crate = Phone.stage().getSpriteById((byte) 11);
        // Walking right from 40 left of crate 11 stops the hero's right edge within 3 of the
        // crate's x, while walking left from 30 right of it carries him more than 10 past its left
        // edge.
        Phone.teleport(crate.x - 40);
        Phone.hold(Phone.RIGHT, 1200);
        assertEquals(crate.x, Phone.hero().x + Phone.hero().width, 3);
        Phone.teleport(crate.x + 30);
        Phone.hold(Phone.LEFT, 1200);
        assertTrue(Phone.hero().x < crate.x - 10);
    }

    @Test
    public void aReloadFromASectionRenewsThatSectionAndLeavesTheOneBefore() throws Exception {
        final Stage stage = Phone.stage();
        Fighter man = (Fighter) stage.getSpriteById((byte) 20);
        Entity pickup = stage.getSpriteById((byte) 10);
        synchronized (GameMain.instance) {
            // Man 20 is killed and pickup 10 removed before section 1 of /levels/1 is reloaded;
            // the reload builds a new Fighter 20 with 15 health and minLevel 1, while id 10 now
            // gives the placeholder, so the pickup is not renewed.
            man.setHealth((short) 0);
            stage.removeSprite(pickup);
            stage.reload("/levels/1", (byte) 1);
        }
        Fighter renewed = (Fighter) stage.getSpriteById((byte) 20);
        assertTrue(renewed != man);
        assertEquals(15, renewed.health);
        assertSame(stage.placeholder, stage.getSpriteById((byte) 10));
        assertEquals(1, renewed.minLevel);
        // The world is 1024 wide, and the first obstacle's first value is 144 after the reload.
        assertEquals(1024, stage.worldWidth);
        assertEquals(144, stage.obstacles[0][0]);
    }
}
