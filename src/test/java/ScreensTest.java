/*
 * Runs the screens that come before the battle from screen state 0, painting frames and pressing
 * keys as the main loop would, and checks screenState, menuIndex and backdrop pixels. The @Before
 * resets the screen, the running and paused flags, the menu index and the keys, since all are
 * statics shared with the other tests. Two tests run the canvas loop itself, once on this thread
 * and once on a new thread.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The loading screen, title and main menu, driven as the main loop drives them: paint with keys pressed. */
public class ScreensTest {

    @BeforeClass
    public static void phone() {
        Phone.start();
    }

    @Before
    public void fromTheStart() {
        BattleCanvas.setScreen(0);
        BattleCanvas.running = true;
        BattleCanvas.paused = false;
        BattleCanvas.menuIndex = 0;
        BattleCanvas.clearKeys();
    }

    // Pixels in the title's bottom strip that are not its black ground.
    static int textPixels() {
        // Rows 196 to 219 are the splash's bottom strip, black in the title palette, so any other
        // pixel there is text.
        int count = 0;
        for (int y = 196; y < 220; y++) {
            for (int x = 0; x < 176; x++) {
                count += Phone.pixel(x, y) != 0 ? 1 : 0;
            }
        }
        return count;
    }

    static void toMenu() {
        // Forty frames take the loading screen through state 1 to the title, state 2; key 53 then
        // opens the menu.
        Phone.frames(40);
        Phone.press(53);
        assertEquals(3, BattleCanvas.screenState);
    }

    @Test
    public void loadingShowsLogoAndProgressThenTheTitle() {
        Phone.frames(1);
        assertEquals(0xE07000, Phone.pixel(40, 82));
        assertEquals(0xFF0000, Phone.pixel(0, 204));
        Phone.frames(10);
        assertEquals(0xFF0000, Phone.pixel(40, 204));
        assertEquals(0xFFFFFF, Phone.pixel(60, 204));
        Phone.frames(27);
        // After 38 frames it is still loading; the 39th shows state 1 and the 40th the title.
        assertEquals(0, BattleCanvas.screenState);
        Phone.frames(1);
        assertEquals(1, BattleCanvas.screenState);
        Phone.frames(1);
        assertEquals(2, BattleCanvas.screenState);
    }

    @Test
    public void titleBlinksItsLineAndAnyKeyOpensTheMenu() {
        Phone.frames(41);
        assertEquals(2, BattleCanvas.screenState);
        assertEquals(0x111133, Phone.pixel(5, 5));
        int[] text = new int[5];
        for (int i = 0; i < 5; i++) {
            Phone.frames(1);
            // animFrame - 1 modulo 5 is the phase of a five-frame blink: the line is hidden in
            // phase 0 and fully drawn in phases 3 and 4.
            text[(BattleCanvas.animFrame - 1) % 5] = textPixels();
        }
        assertEquals(0, text[0]);
        assertTrue(text[3] > 50);
        assertEquals(text[3], text[4]);
        Phone.press(42);
        assertEquals(3, BattleCanvas.screenState);
        assertEquals(0x113311, Phone.pixel(5, 5));
    }

    @Test
    public void menuMovesAndWrapsAndSelectsTheFight() {
        toMenu();
        Phone.press(-1);
        // From entry 0, key -1 wraps up to the last entry, 10, and key 56 wraps forward to 0; then
        // -2, 50, -2, -2 go 1, 0, 1, 2.
        assertEquals(10, BattleCanvas.menuIndex);
        Phone.press(56);
        assertEquals(0, BattleCanvas.menuIndex);
        Phone.press(-2);
        Phone.press(50);
        Phone.press(-2);
        Phone.press(-2);
        assertEquals(2, BattleCanvas.menuIndex);
        Phone.press(-6);
        assertEquals(5, BattleCanvas.screenState);
    }

    @Test
    public void exitEndsTheMidlet() {
        toMenu();
        Phone.press(-1);
        Phone.press(-6);
        assertEquals(100, BattleCanvas.screenState);
        new CodeLib();
        Phone.canvas.run();
        assertFalse(BattleCanvas.running);
        assertNull(CodeLib.instance);
    }

    @Test
    public void hidingHoldsTheLoopAndShowingResumesIt() throws Exception {
        toMenu();
        Phone.canvas.hideNotify();
        new CodeLib();
        Thread loop = new Thread(Phone.canvas);
        loop.start();
        long ticks = BattleCanvas.tickCount;
        Thread.sleep(300);
        assertEquals(ticks, BattleCanvas.tickCount);
        Phone.canvas.keyPressed(56);
        BattleCanvas.drawMask = 0;
        Phone.canvas.showNotify();
        Thread.sleep(300);
        assertNotEquals(ticks, BattleCanvas.tickCount);
        // On showing, all nine drawMask bits are set for a full redraw, and the key pressed while
        // hidden no longer reads as down.
        assertEquals(511, BattleCanvas.drawMask);
        assertFalse(BattleCanvas.isDown(256));
        BattleCanvas.running = false;
        loop.join(1000);
    }
}
