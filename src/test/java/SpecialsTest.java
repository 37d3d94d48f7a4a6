/*
 * Starts each special move from its keys, or from the opponent's input fields, in a freshly loaded
 * battle, and follows it through the projectile slot arrays, the fighters' energy, charge, slot
 * and level fields, and the screen effects. Phone.battle clears keys, projectiles, flash and the
 * freezing actor before each test and parks the computer opponent, so every special meets a
 * standing target. The count in each framesUntil call bounds how long that step may take.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The special moves, started by their keys in the battle as updateGame runs it. */
public class SpecialsTest {

    // Actions and sequences of the move set (SCRIPT.pak, animation.bin) that the tests look for.
    static final int STAND = 0, CHARGE = 21, FIRE = 22, DROP_FIRE = 23, SUPER = 24, DISC_THROW = 25, THROW = 27,
            LIFT = 29, THROW_END = 32, KNOCKED_DOWN = 16;
    /**
     * SHOT and SHOT_HIT are effects sequences; ROCK and BLAST are fighter sequences, S_ROCK and
     * S_BLAST.
     */
    static final int SHOT = 0, SHOT_HIT = 1, BLAST = 16, ROCK = 15;

    static Actor player;
    static Actor opponent;

    @BeforeClass
    public static void phone() {
        Phone.start();
    }

    @Before
    public void startBattle() {
        Phone.battle();
        player = BattleCanvas.fighters[0];
        opponent = BattleCanvas.fighters[1];
    }

    // The first slot whose projectile has exactly these flags and plays this animation, or -1.
    static int projectile(int flags, int animation) {
        for (int i = 0; i < 12; i++) {
            if (BattleCanvas.projFlags[i] == flags && BattleCanvas.projSprites[i].animation == animation) {
                return i;
            }
        }
        return -1;
    }

    // Holds 0 for the given frames and lets it go.
    static void charge(int count) {
        // Key 48 is MIDP's KEY_NUM0, the charge key; letting it go releases what was gathered.
        Phone.canvas.keyPressed(48);
        Phone.frames(count);
        Phone.canvas.keyReleased(48);
    }

    @Test
    public void chargeEmptiesTheEnergyAndItsReleaseFiresTheShot() {
        Phone.standApart(120);
        player.energy = 40;
        Phone.canvas.keyPressed(48);
        Phone.frames(3);
        assertEquals(CHARGE, player.action);
        // Op 35 moves energy into the charge, so after 3 frames most of the 40 has moved: energy
        // under 15, charge 25 or more.
        assertTrue(player.energy < 15);
        assertTrue(player.charge >= 25);
        Phone.canvas.keyReleased(48);
        assertTrue(Phone.framesUntil(player, FIRE, 3));
        Phone.frames(1);
        // A flying shot holds flags 6 and plays SHOT; its x grows toward the opponent on the
        // right.
        int shot = projectile(6, SHOT);
        assertTrue(shot >= 0);
        int x = BattleCanvas.projX[shot];
        Phone.frames(1);
        assertTrue(BattleCanvas.projX[shot] > x);
        // It hits the opponent as a melee attack does, low at its height.
        for (int i = 0; i < 12 && BattleCanvas.projFlags[shot] == 6; i++) {
            Phone.frames(1);
        }
        assertEquals(2, BattleCanvas.projFlags[shot]);
        assertEquals(SHOT_HIT, BattleCanvas.projSprites[shot].animation);
        assertTrue(Phone.framesUntil(opponent, opponent.actionIds[3], 10));
        assertTrue(opponent.health < 100);
        assertTrue(Phone.framesUntil(player, STAND, 10));
        // STAND's op 52 sets the leftover charge back to -1.
        assertEquals(-1, player.charge);

        // Under the threshold the release ends with no shot.
        Phone.frames(10);
        player.energy = 10;
        charge(2);
        assertTrue(Phone.framesUntil(player, STAND, 3));
        Phone.frames(2);
        assertEquals(-1, projectile(6, SHOT));
    }

    @Test
    public void shotsFlyingAtEachOtherCancel() {
        // The opponent's hitCharge is set only for the two frames the player charges and then
        // cleared, so both release their shots together 140 apart.
        Phone.standApart(140);
        player.energy = 40;
        opponent.energy = 40;
        opponent.done = false;
        opponent.hitCharge = 1;
        charge(2);
        opponent.hitCharge = 0;
        int mine = -1;
        int theirs = -1;
        for (int frame = 0; frame < 6 && (mine < 0 || theirs < 0); frame++) {
            Phone.frames(1);
            for (int i = 0; i < 12; i++) {
                if ((BattleCanvas.projFlags[i] & 2) != 0 && BattleCanvas.projSprites[i].sprite == BattleCanvas.effects) {
                    if (BattleCanvas.projOwners[i] == player) {
                        mine = i;
                    } else {
                        theirs = i;
                    }
                }
            }
        }
        assertTrue(mine >= 0 && theirs >= 0);
        // Meeting shots both lose bit 4, and neither fighter loses health.
        assertEquals(0, BattleCanvas.projFlags[mine] & 4);
        assertEquals(0, BattleCanvas.projFlags[theirs] & 4);
        assertEquals(SHOT_HIT, BattleCanvas.projSprites[mine].animation);
        Phone.frames(10);
        assertEquals(100, opponent.health);
        assertEquals(100, player.health);
    }

    @Test
    public void dropChargeFiresTwoShotsAndTheSkyDropInTheFrameTickColumn() {
        Phone.standApart(120);
        player.energy = 60;
        charge(6);
        assertTrue(player.charge >= 50);
        assertTrue(Phone.framesUntil(player, DROP_FIRE, 3));
        Phone.frames(1);
        int rock = projectile(3, ROCK);
        assertTrue(rock >= 0);
        // The drop picks one of four 44-pixel columns across the 176-wide view by frameTick & 3;
        // for frameTick 6 that is column 2, starting at cameraX + 88, and the test allows from 4
        // left of it to 48 right of it.
        int left = BattleCanvas.cameraX + (BattleCanvas.frameTick & 3) * 44;
        assertTrue(BattleCanvas.projX[rock] >= left - 4 && BattleCanvas.projX[rock] <= left + 48);
        int y = BattleCanvas.projY[rock];
        Phone.frames(6);
        assertTrue(BattleCanvas.projY[rock] > y);
        int shots = 0;
        for (int i = 0; i < 12; i++) {
            shots += BattleCanvas.projOwners[i] == player && BattleCanvas.projSprites[i].sprite == BattleCanvas.effects
                    && (BattleCanvas.projFlags[i] & 2) != 0 ? 1 : 0;
        }
        // DROP_FIRE's sequence fires twice, so two shots of the player's fly besides the rock.
        assertEquals(2, shots);
    }

    @Test
    public void fullChargeReleasesTheSuperWithFlashShakeAndCentreEffect() {
        Phone.standApart(60);
        player.energy = 100;
        Phone.canvas.keyPressed(48);
        assertTrue(Phone.framesUntil(player, SUPER, 20));
        Phone.canvas.keyReleased(48);
        Phone.frames(1);
        // The super's start script holds the physics with the player as freezingActor (op 30),
        // flashes white (op 29), shakes (op 27) and puts the blast in a slot with flags 1 (op 21).
        assertSame(player, BattleCanvas.freezingActor);
        assertEquals(0xFFFFFF, BattleCanvas.flashColor);
        assertTrue(BattleCanvas.shakeUntil > BattleCanvas.frameTime);
        assertTrue(projectile(1, BLAST) >= 0);
        assertTrue(Phone.framesUntil(opponent, opponent.actionIds[6], 4));
        assertTrue(opponent.health < 100);
        int y = opponent.posY;
        Phone.frames(2);
        // The opponent is launched (reaction 6) but, while the physics is held, its height stays
        // put.
        assertEquals(y, opponent.posY);
        assertTrue(Phone.framesUntil(player, STAND, 10));
        // Once the player stands again the hold is released (op 31), and two frames later the
        // opponent rises.
        assertNull(BattleCanvas.freezingActor);
        Phone.frames(2);
        assertTrue(opponent.posY < 225);
    }

    @Test
    public void returningShotTurnsBackAndIsCaught() {
        Phone.standApart(150);
        // Holding -4 while 56 is pressed meets FORWARD and ATTACK, which starts DISC_THROW;
        // player.slot then names the disc's slot.
        Phone.canvas.keyPressed(-4);
        Phone.press(56);
        Phone.canvas.keyReleased(-4);
        assertTrue(Phone.framesUntil(player, DISC_THROW, 2));
        Phone.frames(1);
        int disc = player.slot;
        assertEquals(71, BattleCanvas.projFlags[disc]);
        assertTrue(Phone.framesUntil(player, DISC_THROW, 1));
        for (int i = 0; i < 30 && player.level != 1; i++) {
            Phone.frames(1);
        }
        assertEquals(1, player.level);
        // Level 1 marks the turn back, which also sets bit 0x80 in the disc's flags.
        assertTrue((BattleCanvas.projFlags[disc] & 0x80) != 0);
        for (int i = 0; i < 30 && player.level != 2; i++) {
            Phone.frames(1);
        }
        assertEquals(2, player.level);
        // Level 2 is the catch: slot goes back to -1 and the disc's slot is emptied.
        assertEquals(-1, player.slot);
        assertEquals(0, BattleCanvas.projFlags[disc]);
        assertTrue(Phone.framesUntil(player, STAND, 2));
        for (int i = 0; i < 10 && opponent.health == 100; i++) {
            Phone.frames(1);
        }
        assertTrue(opponent.health < 100);
    }

    @Test
    public void throwSeizesCarriesAndReleasesTheOpponent() {
        Phone.standApart(44);
        // Forward with 53 meets FORWARD and HIT, starting GRAB; its landed hit starts THROW, and
        // the opponent gets reaction 16, SEIZED.
        Phone.canvas.keyPressed(-4);
        Phone.press(53);
        Phone.canvas.keyReleased(-4);
        assertTrue(Phone.framesUntil(player, THROW, 8));
        Phone.frames(1);
        assertEquals(opponent.actionIds[16], opponent.action);
        int x = opponent.x;
        int y = opponent.posY;
        Phone.frames(3);
        // Op 19 carries the seized opponent forward and up with the throw.
        assertTrue(opponent.x > x);
        assertTrue(opponent.posY < y);
        int health = opponent.health;
        assertTrue(Phone.framesUntil(player, THROW_END, 10));
        assertTrue(Phone.framesUntil(opponent, KNOCKED_DOWN, 3));
        assertTrue(opponent.health < health);
        assertTrue(Phone.framesUntil(player, STAND, 20));
        assertEquals(225, opponent.posY);
        // THROW_END's op 39 sets the fighters 70 apart, both on the ground.
        assertEquals(70, opponent.x - player.x);
    }

    @Test
    public void liftRaisesTheOpponentWhereItStands() {
        Phone.standApart(44);
        // Back with 53 meets BACK and HIT, starting LIFT_GRAB and then LIFT, which raises the
        // opponent where it stands instead of carrying it.
        Phone.canvas.keyPressed(-3);
        Phone.press(53);
        Phone.canvas.keyReleased(-3);
        assertTrue(Phone.framesUntil(player, LIFT, 8));
        Phone.frames(1);
        assertEquals(513, BattleCanvas.projFlags[player.slot]);
        Phone.frames(4);
        assertTrue(opponent.posY < 200);
        int health = opponent.health;
        assertTrue(Phone.framesUntil(opponent, KNOCKED_DOWN, 12));
        assertTrue(opponent.health < health);
        assertTrue(Phone.framesUntil(player, STAND, 20));
        assertFalse(opponent.posY < 225);
    }
}
