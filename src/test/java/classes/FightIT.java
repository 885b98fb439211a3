/*
 * Tests the hero's moves under the keys, the fight with sprite 20 of level 1, and the return after
 * death, all on one game started once. The methods run in name order and share that game: b needs
 * Fighter.kills still 0 after a, and d runs on whatever level c leaves. c and e call playLevel so
 * that they start from a fresh level.
 */
package classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The hero under the keys, the fight with level 1's man, and the way back from death to the checkpoint. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FightIT {
    @BeforeClass
    public static void start() throws Exception {
        Phone.newGame();
    }

    /**
     * Waits up to 3 s for the given action state with the hero also grounded, so a jump or fall
     * must have ended, not only the state changed.
     */
    private static void awaitHero(final String what, final int state) throws Exception {
        Phone.waitFor(what, new Phone.Condition() {
            public boolean holds() {
                return Phone.hero().actionState == state && Phone.hero().isGrounded();
            }
        }, 3000);
    }

    // Continue, once the died message takes keys, until the hero stands again
    private static void continueAfterDeath() throws Exception {
        Thread.sleep(1500);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("the hero back", new Phone.Condition() {
            public boolean holds() {
                // Continuing counts as done only once menuMode is back at 0 (the died menu closed)
                // and the hero stands on the ground, within 5 s.
                return GameMain.menuMode == 0 && Phone.hero().isGrounded();
            }
        }, 5000);
    }

    @Test
    public void a_theHeroWalksJumpsCrouchesStrikesAndGuardsUnderTheKeys() throws Exception {
        Fighter hero = Phone.hero();
        int x = hero.x;
        // 600 ms of RIGHT must carry him more than 20 pixels and turn him right; the short LEFT
        // press then only needs to turn him.
        Phone.hold(Phone.RIGHT, 600);
        assertTrue(hero.x > x + 20);
        assertFalse(hero.facingLeft);
        awaitHero("standing", Fighter.STAND);
        Phone.hold(Phone.LEFT, 150);
        assertTrue(hero.facingLeft);
        // The y before the jump is kept so that the jump's height and the landing spot can both be
        // checked against it.
        int ground = hero.y;
        Phone.press(Phone.UP);
        assertTrue(hero.y < ground - 10);
        awaitHero("landing", Fighter.STAND);
        assertEquals(ground, hero.y);
        Phone.hold(Phone.DOWN, 300);
        awaitHero("standing up", Fighter.STAND);
        // keyPressed and keyReleased are sent apart so that the state can be read while the key is
        // still held.
        Phone.key("keyPressed", Phone.DOWN);
        Thread.sleep(200);
        assertEquals(Fighter.CROUCH, hero.actionState);
        Phone.key("keyReleased", Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(Fighter.PUNCH, hero.actionState);
        awaitHero("the punch to end", Fighter.STAND);
        // Holding STAR gives GUARD with stance 1; releasing it must bring stance back to 0.
        Phone.key("keyPressed", Phone.STAR);
        Thread.sleep(200);
        assertEquals(Fighter.GUARD, hero.actionState);
        assertEquals(1, hero.stance);
        Phone.key("keyReleased", Phone.STAR);
        awaitHero("the guard down", Fighter.STAND);
        assertEquals(0, hero.stance);
    }

    @Test
    public void b_theManComesStrikesIsStruckAndDiesAndTheKillCounts() throws Exception {
        final Fighter man = (Fighter) Phone.stage().getSpriteById((byte) 20);
        Phone.teleport(850);
        Phone.hold(Phone.RIGHT, 100);
        // he sees the hero, comes and strikes; the guard up takes a quarter of his blow
        Phone.key("keyPressed", Phone.STAR);
        final int health = Phone.hero().health;
        Phone.waitFor("his blow", new Phone.Condition() {
            public boolean holds() {
                return Phone.hero().health < health;
            }
        }, 5000);
        Phone.key("keyReleased", Phone.STAR);
        // With the guard up, his blow may cost at most 3 health.
        assertTrue(health - Phone.hero().health <= 3);
        assertTrue(man.x < 900);
        // Zero here holds only because test a killed nobody.
        assertEquals(0, Fighter.kills);
        // Punches every 300 ms until he is dead; the kill must count exactly once.
        while (!man.isDead()) {
            Phone.press(Phone.FIRE);
            Thread.sleep(300);
        }
        assertEquals(1, Fighter.kills);
        Phone.waitFor("his fall", new Phone.Condition() {
            public boolean holds() {
                return man.disposable;
            }
        }, 3000);
    }

    @Test
    public void c_afterDeathTheHeroIsBackAtTheCheckpointWithItsState() throws Exception {
        // Restarting level 0 brings the man back, so c does not depend on his death in b.
        Phone.playLevel(0);
        Stage stage = Phone.stage();
        Fighter hero = Phone.hero();
        Phone.teleport(745);
        Phone.hold(Phone.RIGHT, 400);
        // Walking right must pass a checkpoint, which stores hero.checkpoint while he still has 3
        // of supply 0.
        assertNotNull(hero.checkpoint);
        assertEquals(3, hero.supplies[0]);
        int kills = Fighter.kills;
        // a bomb thrown back the way he came, then the man's blows to death
        Phone.hold(Phone.LEFT, 100);
        // STAR with FIRE throws a bomb, which drops supplies[0] from 3 to 2.
        Phone.together(Phone.STAR, Phone.FIRE);
        Phone.waitFor("the bomb", new Phone.Condition() {
            public boolean holds() {
                return Phone.hero().supplies[0] == 2;
            }
        }, 3000);
        Thread.sleep(1500);
        // With health at 1, the man's next blow kills him, and menu mode 3 is the died menu.
        hero.setHealth((short) 1);
        Phone.hold(Phone.RIGHT, 1500);
        Phone.awaitMenuMode(3);
        continueAfterDeath();
        assertSame(hero, Phone.hero());
        // He is back at the checkpoint, 770 + 10 - 16 = 764 across and 112 down. His supplies
        // return to 3 and the kills to their count, so the bomb is restored; the man is at 15
        // health.
        assertEquals(770 + 10 - 16, hero.x);
        assertEquals(112, hero.y);
        assertEquals(100, hero.health);
        assertEquals(3, hero.supplies[0]);
        assertEquals(kills, Fighter.kills);
        assertEquals(15, ((Fighter) stage.getSpriteById((byte) 20)).health);
    }

    @Test
    public void d_aBlastSparesWhomItNamesAndAKnifeHurtsOnce() throws Exception {
        final Fighter hero = Phone.hero();
        final int health = hero.health;
        // The changes are made under GameMain.instance, the lock Sender also takes around
        // setState, so they don't interleave with other state changes made under that lock.
        synchronized (GameMain.instance) {
            // A blast given the hero's own id must leave his health as it was; with id -1 it costs
            // him 20.
            Creature.placeAt(hero, hero.id);
        }
        Thread.sleep(600);
        assertEquals(health, hero.health);
        synchronized (GameMain.instance) {
            Creature.placeAt(hero, (byte) -1);
        }
        Phone.waitFor("the blast", new Phone.Condition() {
            public boolean holds() {
                return hero.health == health - 20;
            }
        }, 2000);
        Thread.sleep(1000);
        synchronized (GameMain.instance) {
            Creature.spawnPickup(hero.x, (short) (hero.y + 8), (byte) 0, false, (byte) 20);
        }
        Phone.waitFor("the knife", new Phone.Condition() {
            public boolean holds() {
                // 35 is the 20 of the blast plus 15 for the knife; 1 s later his health is
                // unchanged, so the knife hurt only once.
                return hero.health == health - 35;
            }
        }, 2000);
        Thread.sleep(1000);
        assertEquals(health - 35, hero.health);
    }

    // Before the level's first flag: the flag where he starts
    @Test
    public void e_aPitKillsTheHeroAndContinueBringsHimBackToTheStart() throws Exception {
        Phone.playLevel(1);
        Fighter hero = Phone.hero();
        Phone.teleport(420);
        Phone.hold(Phone.RIGHT, 600);
        // The pit reached from 420 must kill him and remove him before the died menu opens.
        Phone.awaitMenuMode(3);
        assertTrue(hero.isDead());
        assertTrue(hero.removed);
        continueAfterDeath();
        assertSame(hero, Phone.hero());
        assertEquals(24, hero.x);
        assertEquals(100, hero.health);
        // Exactly one kind-0 sprite must remain, so continuing reuses the hero rather than adding
        // a second one.
        Entity[] sprites = (Entity[]) Phone.field(Phone.stage(), "sprites");
        int heroes = 0;
        for (int i = 0; i < sprites.length; i++) {
            if (sprites[i].kind == 0) {
                heroes++;
            }
        }
        assertEquals(1, heroes);
    }
}
