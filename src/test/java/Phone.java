import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * MicroEmulator's default device, set up in this JVM with no window, as its Headless launcher does,
 * and the game's canvas painted on a 176x220 image frame by frame, as the main loop paints it.
 */
final class Phone implements EmulatorContext {

    /**
     * The emulator is set up once per JVM; all test classes share it and the canvas.
     */
    private static boolean started;

    static BattleCanvas canvas;
    static Image screen;
    static Graphics graphics;

    private final DisplayComponent displayComponent = new NoUiDisplayComponent();
    private final InputMethod inputMethod = new J2SEInputMethod();
    private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
    private final FontManager fontManager = new J2SEFontManager();

    static synchronized void start() {
        if (started) {
            return;
        }
        List<String> params = new ArrayList<String>();
        // Record stores are kept in memory, so the tests write no files.
        params.add("--rms");
        params.add("memory");
        new Common(new Phone()).initParams(params,
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        started = true;
        canvas = new BattleCanvas();
        // 176x220 is the screen size the game draws for, and every pixel check reads this image.
        screen = Image.createImage(176, 220);
        graphics = screen.getGraphics();
    }

    /**
     * Each paint runs one frame of the game and draws it, as the main loop does.
     */
    static void frames(int count) {
        for (int i = 0; i < count; i++) {
            canvas.paint(graphics);
        }
    }

    /** Holds a key down for the given number of frames, then lets it go for one. */
    static void hold(int key, int count) {
        canvas.keyPressed(key);
        frames(count);
        canvas.keyReleased(key);
        frames(1);
    }

    static void press(int key) {
        hold(key, 1);
    }

    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        // getRGB gives 0xAARRGGBB. The alpha is dropped so that colours compare as 0xRRGGBB.
        return rgb[0] & 0xFFFFFF;
    }

    /** Chooses the fight in the menu's way: the battle loading screen runs until the battle starts;
     * then the computer opponent waits, so that only the keys move the fighters. */
    static void battle() {
        // The battle's statics outlive a test, so the keys, the freezing actor, the flash and the
        // projectile slots are reset here.
        BattleCanvas.clearKeys();
        BattleCanvas.freezingActor = null;
        BattleCanvas.keysDriveFirst = true;
        BattleCanvas.flashColor = -1;
        java.util.Arrays.fill(BattleCanvas.projFlags, 0);
        // Screen 5 loads the battle. After at most 100 frames, screenState shows whether it
        // reached 4.
        BattleCanvas.setScreen(5);
        for (int i = 0; i < 100 && BattleCanvas.screenState != 4; i++) {
            frames(1);
        }
        // 100000 ticks of waiting outlast any test.
        BattleCanvas.fighters[1].waitTicks = 100000;
    }

    /** Places the fighters `gap` apart, past the first frames (whose body boxes load with the first
     * frame change), with the computer opponent waiting so that only the keys move them. */
    static void standApart(int gap) {
        BattleCanvas.fighters[1].waitTicks = 100000;
        frames(12);
        // Fighter 0 stands at x 130 and fighter 1 stands `gap` to its right.
        BattleCanvas.fighters[0].x = 130;
        BattleCanvas.fighters[1].x = 130 + gap;
        BattleCanvas.fighters[1].waitTicks = 100000;
        frames(2);
    }

    /** Runs frames until the actor is in the action, at most `count`; whether it got there. */
    static boolean framesUntil(Actor actor, int action, int count) {
        for (int i = 0; i < count; i++) {
            frames(1);
            if (actor.action == action) {
                return true;
            }
        }
        return false;
    }

    public DisplayComponent getDisplayComponent() {
        return displayComponent;
    }

    public InputMethod getDeviceInputMethod() {
        return inputMethod;
    }

    public DeviceDisplay getDeviceDisplay() {
        return deviceDisplay;
    }

    public FontManager getDeviceFontManager() {
        return fontManager;
    }

    public java.io.InputStream getResourceAsStream(String name) {
        return getClass().getResourceAsStream(name);
    }

    public boolean platformRequest(String url) {
        return false;
    }
}
