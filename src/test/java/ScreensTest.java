import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The loading screen, title and main menu, driven as the main loop drives them: paint with keys pressed. */
public class ScreensTest {

    static BattleCanvas canvas;
    static Image screen;
    static Graphics graphics;

    @BeforeClass
    public static void phone() {
        Phone.start();
        canvas = new BattleCanvas();
        screen = Image.createImage(176, 220);
        graphics = screen.getGraphics();
    }

    @Before
    public void fromTheStart() {
        BattleCanvas.setScreen(0);
        BattleCanvas.running = true;
        BattleCanvas.paused = false;
        BattleCanvas.menuIndex = 0;
        BattleCanvas.clearKeys();
    }

    static void frames(int count) {
        for (int i = 0; i < count; i++) {
            canvas.paint(graphics);
        }
    }

    static void press(int key) {
        canvas.keyPressed(key);
        frames(1);
        canvas.keyReleased(key);
        frames(1);
    }

    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    // Pixels in the title's bottom strip that are not its black ground.
    static int textPixels() {
        int count = 0;
        for (int y = 196; y < 220; y++) {
            for (int x = 0; x < 176; x++) {
                count += pixel(x, y) != 0 ? 1 : 0;
            }
        }
        return count;
    }

    static void toMenu() {
        frames(40);
        press(53);
        assertEquals(3, BattleCanvas.screenState);
    }

    @Test
    public void loadingShowsLogoAndProgressThenTheTitle() {
        frames(1);
        assertEquals(0xE07000, pixel(40, 82));
        assertEquals(0xFF0000, pixel(0, 204));
        frames(10);
        assertEquals(0xFF0000, pixel(40, 204));
        assertEquals(0xFFFFFF, pixel(60, 204));
        frames(27);
        assertEquals(0, BattleCanvas.screenState);
        frames(1);
        assertEquals(1, BattleCanvas.screenState);
        frames(1);
        assertEquals(2, BattleCanvas.screenState);
    }

    @Test
    public void titleBlinksItsLineAndAnyKeyOpensTheMenu() {
        frames(41);
        assertEquals(2, BattleCanvas.screenState);
        assertEquals(0x111133, pixel(5, 5));
        int[] text = new int[5];
        for (int i = 0; i < 5; i++) {
            frames(1);
            text[(BattleCanvas.animFrame - 1) % 5] = textPixels();
        }
        assertEquals(0, text[0]);
        assertTrue(text[3] > 50);
        assertEquals(text[3], text[4]);
        press(42);
        assertEquals(3, BattleCanvas.screenState);
        assertEquals(0x113311, pixel(5, 5));
    }

    @Test
    public void menuMovesAndWrapsAndSelectsTheFight() {
        toMenu();
        press(-1);
        assertEquals(10, BattleCanvas.menuIndex);
        press(56);
        assertEquals(0, BattleCanvas.menuIndex);
        press(-2);
        press(50);
        press(-2);
        press(-2);
        assertEquals(2, BattleCanvas.menuIndex);
        press(-6);
        assertEquals(5, BattleCanvas.screenState);
    }

    @Test
    public void exitEndsTheMidlet() {
        toMenu();
        press(-1);
        press(-6);
        assertEquals(100, BattleCanvas.screenState);
        new CodeLib();
        canvas.run();
        assertFalse(BattleCanvas.running);
        assertNull(CodeLib.instance);
    }

    @Test
    public void hidingHoldsTheLoopAndShowingResumesIt() throws Exception {
        toMenu();
        canvas.hideNotify();
        new CodeLib();
        Thread loop = new Thread(canvas);
        loop.start();
        long ticks = BattleCanvas.tickCount;
        Thread.sleep(300);
        assertEquals(ticks, BattleCanvas.tickCount);
        canvas.keyPressed(56);
        BattleCanvas.drawMask = 0;
        canvas.showNotify();
        Thread.sleep(300);
        assertNotEquals(ticks, BattleCanvas.tickCount);
        assertEquals(511, BattleCanvas.drawMask);
        assertFalse(BattleCanvas.isDown(256));
        BattleCanvas.running = false;
        loop.join(1000);
    }
}
