/*
 * Checks the fight by painting the canvas frame by frame through Phone and pressing key codes on
 * it, then reading the fighters' fields, the shared BattleCanvas statics and screen pixels.
 * Phone.start runs once, and before each test Phone.battle clears keys, projectiles and flash,
 * loads the fight and parks the computer opponent with a long wait, so only the keys move anyone.
 * The fighters and BattleCanvas state are static, so each test depends on that reset and not on
 * where the previous test left off.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The battle: initStep loads it, then updateGame runs it frame by frame with keys pressed. */
public class BattleTest {

    // Actions of the move set (SCRIPT.pak) that the tests look for.
    static final int STAND = 0, WALK = 1, WALK_BACK = 2, JUMP = 3, JUMP_FORWARD = 4, JUMP_BACK = 5, CROUCH = 6,
            PUNCH = 7, LOW_KICK = 8, DASH_PUNCH = 9, GUARD = 12, GET_UP = 18, STEP = 19, STEP_AWAY = 20, CHARGE = 21;

    static Actor player;
    static Actor opponent;

    @BeforeClass
    public static void phone() {
        // Phone.start returns at once after its first call, so every test class in the JVM shares
        // one emulator, canvas and screen image.
        Phone.start();
    }

    @Before
    public void startBattle() {
        Phone.battle();
        player = BattleCanvas.fighters[0];
        opponent = BattleCanvas.fighters[1];
    }

    @Test
    public void battleStartsWithBothFightersOnTheGroundFacingEachOtherUnderTheHud() {
        assertEquals(4, BattleCanvas.screenState);
        Phone.frames(1);
        // 225 is the height scene.bin gives each actor, so after one frame both fighters stand on
        // the ground there.
        assertEquals(225, player.posY);
        assertEquals(225, opponent.posY);
        assertTrue(player.facingRight);
        assertFalse(opponent.facingRight);
        assertTrue(opponent.mirrored);
        assertEquals(STAND, player.action);
        // Backdrop sky, the shadows under the fighters, the icons and the full health bars.
        assertEquals(0x88C8F0, Phone.pixel(88, 60));
        // Subtracting viewX turns a world x into a screen column; row 205 lies in the dark shadow
        // drawn under each fighter.
        assertEquals(0x203018, Phone.pixel(player.x - BattleCanvas.viewX, 205));
        assertEquals(0x203018, Phone.pixel(opponent.x - BattleCanvas.viewX, 205));
        assertEquals(0x2255EE, Phone.pixel(2, 4));
        assertEquals(0xDD2222, Phone.pixel(173, 4));
        assertEquals(0xFF0000, Phone.pixel(70, 20));
        assertEquals(0xFF0000, Phone.pixel(105, 20));
        // The fighters in their own colours.
        assertEquals(0x2255EE, Phone.pixel(player.x - BattleCanvas.viewX, 170));
        assertEquals(0xDD2222, Phone.pixel(opponent.x - BattleCanvas.viewX, 170));
    }

    @Test
    public void keysWalkJumpCrouchAndStepWithinTheView() {
        int x = player.x;
        int camera = BattleCanvas.cameraX;
        Phone.hold(-4, 8);
        assertTrue(player.x > x + 20);
        assertNotEquals(camera, BattleCanvas.cameraX);
        Phone.canvas.keyPressed(-3);
        Phone.frames(2);
        assertEquals(WALK_BACK, player.action);
        Phone.frames(60);
        Phone.canvas.keyReleased(-3);
        // Sixty frames of walking back would carry the player out of the view, but it must stop at
        // least 15 pixels inside viewX.
        assertTrue(player.x >= BattleCanvas.viewX + 15);
        Phone.frames(2);
        assertEquals(STAND, player.action);

        // Phone.press holds the key for one frame and releases it for one, so the jump is checked
        // two frames in, while still above 225.
        Phone.press(50);
        assertEquals(JUMP, player.action);
        assertTrue(player.posY < 225);
        Phone.frames(15);
        assertEquals(225, player.posY);
        assertEquals(STAND, player.action);

        x = player.x;
        Phone.press(51);
        assertEquals(JUMP_FORWARD, player.action);
        Phone.frames(15);
        assertEquals(225, player.posY);
        assertTrue(player.x > x + 30);
        Phone.press(49);
        assertEquals(JUMP_BACK, player.action);
        Phone.frames(15);

        Phone.canvas.keyPressed(55);
        Phone.frames(3);
        assertEquals(CROUCH, player.action);
        Phone.canvas.keyReleased(55);
        Phone.frames(2);
        assertEquals(STAND, player.action);

        // Two taps of 54, two frames apart, make the STEP_FORWARD condition and start STEP; two
        // taps of 52 start STEP_AWAY the same way.
        Phone.press(54);
        Phone.frames(2);
        Phone.press(54);
        assertEquals(STEP, player.action);
        Phone.frames(8);
        Phone.press(52);
        Phone.frames(2);
        Phone.press(52);
        assertEquals(STEP_AWAY, player.action);
        assertTrue(Math.abs(player.x - opponent.x) <= 176);
    }

    @Test
    public void meleeHitsTakeHealthGiveEnergySparkAndShake() {
        // Worked reach: at gap 44 the opponent's body box (10 either side of its x) spans 34..54
        // ahead of the player, and the punch's attack box spans 8..40 ahead, so they overlap on
        // 34..40.
        Phone.standApart(44);
        // The punch's sequence winds up for 3 ticks before its one-tick attack frame, so six
        // frames are enough to see reaction 4, which the stand script names HURT_HIGH.
        Phone.press(53);
        assertTrue(Phone.framesUntil(opponent, opponent.actionIds[4], 6));
        assertTrue(opponent.health < 100);
        assertTrue(player.energy > 0);
        assertEquals(opponent.actionIds[4], opponent.action);
        assertTrue(BattleCanvas.shakeUntil > BattleCanvas.frameTime);
        // Effects sequence 6 is the light hit's spark; sparkShown finds it in a slot whose flags
        // are exactly 2.
        assertTrue(sparkShown(6));
        // The energy bar fills in the fighter's colour tier.
        assertEquals(5795464, Phone.pixel(34, 214));

        Phone.frames(10);
        Phone.standApart(44);
        Phone.press(56);
        assertTrue(Phone.framesUntil(opponent, opponent.actionIds[3], 6));
    }

    @Test
    public void aHitThatEmptiesHealthKnocksDownAndLeavesTheBarEmpty() {
        Phone.standApart(44);
        // Each damage value in PROFILE.pak is at least 5, so one punch empties 5 health, and the
        // test expects it held at 0, with reaction 5 (KNOCKED_DOWN) instead of a hurt.
        opponent.health = 5;
        Phone.press(53);
        assertTrue(Phone.framesUntil(opponent, opponent.actionIds[5], 6));
        assertEquals(0, opponent.health);
        assertEquals(0, Phone.pixel(148, 21));
    }

    @Test
    public void theLoaderReleasesAnUnrequestedAnimationAndReadsAReloadedOneFromItsOwnEntry() {
        byte[] hudBoxes = Animation.animations[2].frameBoxes;
        // Clearing bit 2 of sceneFlag asks for every animation except the HUD, and the loader
        // drops it; reloading must give back the same frame box bytes.
        Animation.loadAnimations(Actor.sceneFlag & ~(1 << 2));
        assertNull(Animation.animations[2]);
        Animation.loadAnimations(Actor.sceneFlag);
        assertArrayEquals(hudBoxes, Animation.animations[2].frameBoxes);
    }

    static boolean sparkShown(int animation) {
        for (int i = 0; i < 12; i++) {
            if (BattleCanvas.projFlags[i] == 2 && BattleCanvas.projSprites[i].animation == animation) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void heavyAttackKnocksDownWithFlashAndTrail() {
        // Gap 46 is where walking stops, still inside the dash punch's box, which reaches 48
        // ahead, and its every-frame script moves it forward 8 more.
        Phone.standApart(46);
        Phone.press(57);
        assertEquals(DASH_PUNCH, player.action);
        assertEquals(47, player.animation);
        assertTrue(Phone.framesUntil(opponent, opponent.actionIds[5], 6));
        assertEquals(0xFF0000, BattleCanvas.flashColor);
        assertTrue(sparkShown(7));
        assertFalse(player.idle);
        int health = opponent.health;
        assertTrue(Phone.framesUntil(opponent, GET_UP, 40));
        assertEquals(health, opponent.health);
    }

    @Test
    public void guardTurnsLightHitsIntoGuardHits() {
        Phone.standApart(44);
        opponent.done = false;
        opponent.hitHit = 1;
        Phone.canvas.keyPressed(42);
        assertTrue(Phone.framesUntil(player, player.actionIds[2], 8));
        int health = player.health;
        Phone.canvas.keyReleased(42);
        Phone.frames(8);
        // Holding back while the opponent attacks guards too.
        Phone.standApart(44);
        opponent.done = false;
        opponent.hitHit = 1;
        // Waiting until the punch has started lets UNDER_ATTACK_BACK hold when -3 is pressed, so
        // holding back starts GUARD and the hit becomes reaction 2, GUARD_HIT.
        assertTrue(Phone.framesUntil(opponent, PUNCH, 8));
        Phone.canvas.keyPressed(-3);
        assertTrue(Phone.framesUntil(player, GUARD, 3));
        assertTrue(Phone.framesUntil(player, player.actionIds[2], 8));
        Phone.canvas.keyReleased(-3);
        // A guarded hit still costs some health: the second one leaves less than was read after
        // the first.
        assertTrue(player.health < health);
    }

    @Test
    public void theMoveSetAnswersEveryInputOfTheStateMachine() {
        String[] inputs = {"hitForward", "hitBack", "hitJump", "hitUpForward", "hitUpBack", "hitAttack", "hitDuck", "hitDash",
            "hitHit", "hitCharge", "hitGuard", "turnState", "turnState"};
        int[] values = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, -1};
        int[] actions = {WALK, WALK_BACK, JUMP, JUMP_FORWARD, JUMP_BACK, LOW_KICK, CROUCH, DASH_PUNCH, PUNCH, CHARGE,
            GUARD, STEP, STEP_AWAY};
        for (int i = 0; i < inputs.length; i++) {
            startBattle();
            opponent.done = false;
            set(opponent, inputs[i], values[i]);
            Phone.frames(1);
            assertEquals(inputs[i] + " " + values[i], actions[i], opponent.action);
            Phone.frames(1);
            // One frame later each of these actions has set a nonzero trigger with op 8; only
            // STAND uses trigger 0.
            assertTrue(opponent.trigger > 0);
        }
    }

    static void set(Actor actor, String field, int value) {
        try {
            // getDeclaredField sees only fields declared in Actor itself and setInt needs an int
            // field; any failure becomes an AssertionError, so a wrong name fails the test.
            Actor.class.getDeclaredField(field).setInt(actor, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void theStateMachineSetsInputsThatStartMoves() {
        // A waitTicks of -1 lets the computer opponent act at once, unlike the 100000 that
        // Phone.battle sets; 40 counters cover the move set's 33 actions.
        opponent.waitTicks = -1;
        int[] seen = new int[40];
        for (int i = 0; i < 400; i++) {
            Phone.frames(1);
            seen[opponent.action]++;
        }
        int moves = 0;
        for (int count : seen) {
            moves += count > 0 ? 1 : 0;
        }
        assertTrue(moves >= 3);
    }

    @Test
    public void rightSoftKeySwapsWhichFighterTheKeysDrive() {
        Phone.press(-7);
        assertFalse(BattleCanvas.keysDriveFirst);
        assertTrue(player.active);
        assertFalse(opponent.active);
        int x = opponent.x;
        opponent.waitTicks = -1;
        player.waitTicks = 100000;
        Phone.hold(-3, 6);
        // After the swap, holding -3 walks the opponent left more than 10 pixels while the
        // computer-driven player stays parked.
        assertTrue(opponent.x < x - 10);
        Phone.press(-7);
        assertTrue(opponent.active);
    }
}
