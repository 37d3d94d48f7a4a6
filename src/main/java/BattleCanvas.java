/*
 * Runs a two-fighter fighting game on one full-screen canvas. A thread loop calls repaint about
 * every 80 ms, and paint drives a screen state machine through incremental loading, title, menu,
 * battle loading and battle. In battle, updateGame takes the frame's key snapshot and lets the
 * keys steer one fighter while the other runs its state machine. It then resolves projectile and
 * body collisions, moves the camera, and draws the backdrop, shadows, actors, projectiles and HUD
 * in that order. Projectiles live in twelve parallel static arrays addressed by slot, each with a
 * bitfield of behaviour flags. Resources come from packed files whose header offset table stays
 * cached while the same file name is reopened.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All game state is static, so the battle, camera, input, loader and projectile helpers share one
 * set of data; the instance itself only supplies paint, the key callbacks and the Runnable loop.
 */
public final class BattleCanvas extends Canvas implements Runnable {

    /**
     * Left and top world coordinates of the visible area, copied from the camera at the end of
     * updateCamera; projectiles are culled against viewX to viewX + 176.
     */
    static int viewX = 0;
    static int viewY = 0;

    /**
     * Camera position including shake. updateCamera keeps cameraX within 0..142 and derives
     * cameraY from the fighters' heights.
     */
    static int cameraX = 0;
    /**
     * 21 is the value updateCamera produces when both fighters stand on the ground line at y 225.
     */
    static int cameraY = 21;

    /**
     * Camera position before the random shake offset is added, recorded by updateCamera each
     * battle frame.
     */
    static int savedCameraX;
    static int savedCameraY;

    /**
     * Absolute horizontal distance between the two fighters, recomputed each battle frame.
     * Centered effects sit at half of it, and a returning projectile bounces off a fighter only
     * while it exceeds 82.
     */
    static int fighterGap = 100;

    // Hides the second fighter's HUD bars.
    static boolean singlePlayer;
    // No damage is taken while set.
    static boolean practiceMode;
    static boolean menuReady;
    // The actor whose script stops all physics, or null.
    static Object freezingActor = null;

    // Checked for parity by slow-falling projectiles.
    static int frameTick = 0;
    // Time/amount of the current camera shake effect.
    static long shakeUntil = 0L;
    static int shakeAmount = 0;
    /**
     * Wall-clock milliseconds taken at the start of each battle frame; startShake and updateCamera
     * measure the shake against it.
     */
    static long frameTime = 0L;
    /**
     * Frames of screen flash left; updateGame decrements it and resets flashColor once it drops
     * below zero, so a negative value means idle.
     */
    static int flashTimer;
    // Screen-flash color; -1 means no flash is active.
    static int flashColor = -1;
    // Default animation for projectiles that don't use their owner's sprite.
    public static Animation effects;
    // Projectile world positions and velocities.
    static int[] projX = new int[12];
    static int[] projY = new int[12];
    static int[] projVelX = new int[12];
    static int[] projVelY = new int[12];
    // Projectile activity flags/state bitfield.
    static int[] projFlags = new int[12];
    // Animation ids used when projectiles return or are hit back.
    static int[] projFrames = new int[12];
    // Actors currently drawn as projectile visuals.
    static Actor[] projSprites;
    // Owner/target actor references used for collision and cleanup.
    static Actor[] projOwners = new Actor[12];
    static Actor[] projTargets = new Actor[12];
    // Main-loop state flags and tick counters.
    public static boolean running = true;
    public static boolean paused = false;
    /**
     * Count of finished loop iterations; key press intervals are measured in these ticks.
     */
    public static long tickCount = 0L;
    // Cached graphics context for draw helpers.
    public static Graphics graphics;
    // Frame counters/state for the current UI screen.
    public static int animFrame;
    public static int screenState = 0;
    /**
     * Selected main menu entry; it wraps modulo menuCount in both directions.
     */
    public static int menuIndex;
    /**
     * Frames spent on the current screen; setScreen resets it to zero and paint increments it
     * afterwards, so a newly entered screen reads 1 after its first frame.
     */
    public static int stateTicks;
    // Active fighter array.
    public static Actor[] fighters = null;
    // HUD sprite.
    public static Actor hud = null;
    // Title and main menu background animation.
    public static Animation splash = null;
    // Whether the keys drive the first fighter; the state machine drives the other.
    public static boolean keysDriveFirst = true;
    // String ids and text colors for the main menu entries.
    public static final int[] menuIds = {1025, 1026, 1027, 1028, 1029, 1030, 1031, 1032, 1033, 1034, 1035};
    /**
     * Parallel to menuIds, one text color per entry; menuCount is 11.
     */
    public static final int[] menuColors = {12698049, 12698049, 16777215, 12698049, 12698049, 12698049, 12698049, 12698049, 12698049, 12698049, 16777215};
    public static final int menuCount = menuIds.length;

    // Bitmask of screen parts to repaint; 511 redraws everything.
    public static int drawMask = 511;
    static {
        // These fields are declared further down without initializers, so the values set here
        // stay. The offset and size tables hold up to 50 records of a packed file.
        background = null;
        resourceOffsets = new int[50];
        resourceSizes = new int[50];
        random = new Random();
    }
    // Tick of the last press and the interval between presses, per key bit.
    private static long[] keyTimes = new long[19];
    /**
     * Indexed by highestBit of a key mask. The 19 entries cover every mask keyToMask returns, the
     * largest being 262144 at bit 18.
     */
    private static long[] keyIntervals = new long[19];
    // Current, previous, and newly-pressed key masks for one frame.
    private static int keysDown = 0;
    private static int keysPrev = 0;
    private static int keysPressed = 0;
    /**
     * Table loaded from string.bin entry 1; drawString looks up ids from 1024 upward in it.
     */
    private static String[] strings;
    /**
     * Backdrop size, cached at load time and used to place the mirrored copy to the right of the
     * backdrop.
     */
    private static int bgWidth;
    private static int bgHeight;
    // Scrolling backdrop image.
    public static Image background;

    /**
     * Name of the packed file whose offset table is cached in resourceOffsets. It is compared by
     * reference, not by content.
     */
    static String lastResource;

    /**
     * Record count read from the header of the cached packed file.
     */
    static int resourceCount;
    static int[] resourceOffsets;
    // Offset where currently streamed resource data begins.
    static int dataOffset;

    /**
     * Byte size of each record, taken from the difference of consecutive offsets; the last record
     * gets no size entry.
     */
    static int[] resourceSizes;
    /**
     * Opened by loadResource and left positioned at the start of the requested record;
     * closeResource closes it and sets it to null.
     */
    static InputStream resourceStream;
    /**
     * Shared temporary reused by many methods for bar widths, camera steps, collision results and
     * loop counters; it carries no meaning from one call to the next.
     */
    public static int scratch;
    // Energy bar color; also the record count while loading scripts.
    public static int barColor;
    /**
     * Sum of the three size columns of a fighter's action table, which gives the length of that
     * fighter's script byte array.
     */
    public static int totalBytes;
    // Camera offsets/clamps applied by the battle code.
    private static int drawOffsetX;
    private static int drawOffsetY;
    /**
     * targetOffsetX/Y are the lower and maxOffsetX/Y the upper bounds that clampCamera applies to
     * the draw offsets.
     */
    private static int targetOffsetX;
    private static int maxOffsetX;
    private static int targetOffsetY;
    private static int maxOffsetY;

    // Shared random generator.
    private static Random random;

    // Start a camera shake; level 0 is short and weak, anything else longer and stronger.
    static final void startShake(int level) {
        int duration;
        int amount;
        if (level == 0) {
            duration = 800;
            amount = 4;
        } else {
            duration = 1000;
            amount = 6;
        }
        // The shake ends when frameTime passes shakeUntil. For example, level 1 started at
        // frameTime 5000 shakes until 6000 with offsets of up to ±6 pixels.
        shakeUntil = frameTime + duration;
        shakeAmount = amount;
    }

    // Spawn a projectile in front of the partner that carries the partner along.
    static final void throwPartner(Actor owner, int velX, int velY, int animation) {
        Actor target = owner.partner;
        // The projectile starts 52 px ahead of the partner in the partner's facing direction, and
        // velY is negated so a positive argument moves upward. Flags 257 are 1 | 0x100: the
        // owner's sprite, carrying the target along.
        int slot = spawnProjectile(owner, target.x + (target.facingRight ? 52 : -52), target.posY, velX, velY * -1, animation, 0, 257);
        // The target must be set in this slot before the next updateProjectiles, which moves that
        // actor by the projectile's velocity every frame.
        projTargets[slot] = target;
        // Storing the slot in the owner lets clearProjectile free it later.
        owner.slot = slot;
        // The partner switches to the action stored at index 16 of its own action id table.
        target.startAction(target.actionIds[16]);
    }

    // Spawn an effect that lifts the partner without moving itself.
    static final void liftPartner(Actor owner, int velX, int velY, int animation) {
        Actor target = owner.partner;
        // Flags 513 are 1 | 0x200: the owner's sprite, with only the target moved each frame. The
        // effect stays at the partner's x and the owner's height.
        int slot = spawnProjectile(owner, target.x, owner.posY, velX, velY * -1, animation, 0, 513);
        projTargets[slot] = target;
        owner.slot = slot;
        target.startAction(target.actionIds[16]);
    }

    // Spawn an owner effect at the middle of the view on the ground line.
    static final void spawnCenterEffect(Actor owner, int animation) {
        // viewX + 88 is the middle of the 176-px view, and 225 is the ground line where fighters
        // start. With flags 1 the effect neither moves nor hits and is freed when its animation
        // finishes.
        owner.slot = spawnProjectile(owner, viewX + 88, 225, 0, 0, animation, 0, 1);
    }

    static final void clearProjectile(Actor owner) {
        // owner.slot must still hold a valid slot index when this is called.
        projFlags[owner.slot] = 0;
        owner.slot = -1;
    }

    // Spawn a hitting projectile that flies back to its owner.
    static final void throwReturning(Actor owner, int x, int y, int velX, int velY, int animation, int returnAnimation) {
        // Flags 71 are 1 | 2 | 4 | 0x40: the owner's sprite, moving, hitting and returning.
        // returnAnimation plays when the projectile turns back.
        owner.slot = spawnProjectile(owner, x, y, velX, velY, animation, returnAnimation, 71);
    }

    static final int spawnMoving(Actor owner, int x, int y, int velX, int velY, int animation) {
        // Moves with the shared effects animation and is freed when its animation finishes or it
        // leaves the view. Returns the slot, or -1 when none is free.
        return spawnProjectile(owner, x, y, velX, velY, animation, 0, 2);
    }

    static final void spawnShot(Actor owner, int x, int y, int velX, int velY, int animation, int hitAnimation) {
        // Flags 6 move and hit with the shared effects animation; hitAnimation plays when the shot
        // lands or is cancelled.
        spawnProjectile(owner, x, y, velX, velY, animation, hitAnimation, 6);
    }

    // Take a free projectile slot (or one that can't hit) and start it.
    // Flags: 1 owner's sprite, 2 moves, 4 hits, 8/0x10 gravity, 0x20 bounces,
    // 0x40 returns, 0x80 returning, 0x100/0x200 carry target, 0x400 centered,
    // 0x1000 ends with its animation. Returns -1 when no slot is free.
    static final int spawnProjectile(Actor owner, int x, int y, int velX, int velY, int animation, int hitAnimation, int flags) {
        int slot;
        // The first pass looks for a free slot (flags 0). The second takes the first slot whose
        // projectile can't hit, so hitting projectiles are never replaced. For example, with all
        // 12 busy and slot 3 a plain effect, slot 3 is reused.
        for (slot = 0; slot < 12 && projFlags[slot] != 0; slot++) {}
        if (slot >= 12) {
            for (slot = 0; slot < 12 && (projFlags[slot] & 4) != 0; slot++) {}
            if (slot >= 12) {
                return -1;
            }
        }
        projX[slot] = x;
        projY[slot] = y;
        projVelX[slot] = velX;
        projVelY[slot] = velY;
        projFlags[slot] = flags;
        projOwners[slot] = owner;
        projFrames[slot] = hitAnimation;
        // With flag 1 the owner must be non-null because its sprite is read; without it the shared
        // effects animation is used.
        if ((projFlags[slot] & 1) != 0) {
            projSprites[slot].sprite = owner.sprite;
        } else {
            projSprites[slot].sprite = effects;
        }
        // A left-facing owner mirrors the sprite and negates velX, so callers pass velocities as
        // if facing right. A null owner keeps velX and leaves the slot's previous mirror setting.
        if (owner != null) {
            if (!owner.facingRight) {
                projVelX[slot] *= -1;
                projSprites[slot].mirrored = true;
            } else {
                projSprites[slot].mirrored = false;
            }
        }
        // projSprites is allocated at step 75 of initStep, which must run before any spawn.
        projSprites[slot].playAnimation(animation);
        return slot;
    }

    // Drop a projectile from the top of one of four screen columns.
    static final int spawnFromSky(Actor owner, int column, int velX, int velY, int animation) {
        // Only the upper end is clamped. The four 44-px columns span the 176-px view and x is
        // random within a column; for example, cameraX 72 and column 2 give x in 160..204. Flags 3
        // mean the owner's sprite and moving.
        if (column > 3) {
            column = 3;
        }
        int left = cameraX + column * 44;
        return spawnProjectile(owner, randomRange(left, left + 44), 5, velX, velY, animation, 0, 3);
    }

    // Move, draw and expire all active projectiles.
    public static final void updateProjectiles() {
        // Called from updateGame after the actors are painted, so projectiles draw over them. Each
        // slot is moved, culled, painted and checked in one pass.
        for (int i = 0; i < 12; i++) {
            // Flags 0 mark a free slot. A slot whose flags equal exactly 2048 is skipped entirely,
            // neither moved nor drawn.
            if (projFlags[i] != 0 && projFlags[i] != 2048) {
                // Movement modes are exclusive in this order: moving (2) wins over centered
                // (0x400), which wins over the two carry modes.
                if ((projFlags[i] & 2) != 0) {
                    projX[i] += projVelX[i];
                    projY[i] += projVelY[i];
                } else if ((projFlags[i] & 0x400) != 0) {
                    // A centered effect sits midway between the fighters: the left fighter's x
                    // plus half the gap, on the ground line. Fighters at 100 and 220 give 160.
                    scratch = fighterGap / 2;
                    scratch += fighters[0].x > fighters[1].x ? fighters[1].x : fighters[0].x;
                    projX[i] = scratch;
                    projY[i] = 225;
                } else if ((projFlags[i] & 0x100) != 0) {
                    projX[i] += projVelX[i];
                    projY[i] += projVelY[i];
                    // The carried actor moves with the projectile. Horizontal motion stops once it
                    // is within 30 px of either view edge, and vertical motion stops once it rises
                    // above y 125.
                    projTargets[i].x += projVelX[i];
                    projTargets[i].posY += projVelY[i];
                    if (projTargets[i].x <= viewX + 30 || projTargets[i].x >= viewX + 176 - 30) {
                        projVelX[i] = 0;
                    }
                    if (projTargets[i].posY < 125) {
                        projVelY[i] = 0;
                    }
                } else if ((projFlags[i] & 0x200) != 0) {
                    // Only the target moves here; the projectile itself stays put, and the lift
                    // stops above y 165.
                    projTargets[i].x += projVelX[i];
                    projTargets[i].posY += projVelY[i];
                    if (projTargets[i].posY < 165) {
                        projVelY[i] = 0;
                    }
                }
                // Flag 8 adds 1 to vertical speed every frame, while flag 0x10 adds it only on
                // even frameTick values, giving half-strength gravity.
                if ((projFlags[i] & 8) != 0 || (projFlags[i] & 0x10) != 0 && (frameTick & 1) == 0) {
                    projVelY[i]++;
                }
                // Bounces at the ground line: the speed is reversed and scaled by 3/4 with integer
                // division, so velY 8 becomes -24 and then -6.
                if ((projFlags[i] & 0x20) != 0 && projY[i] > 225) {
                    projY[i] = 225;
                    projVelY[i] *= -3;
                    projVelY[i] /= 4;
                }
                // Leaving the view sideways turns a returning-type projectile (0x40 without 0x80)
                // around once: it plays its return animation, is marked returning, and sets its
                // owner's level to 1. Any other projectile is freed.
                if (projX[i] < viewX) {
                    if ((projFlags[i] & 0x40) != 0 && (projFlags[i] & 0x80) == 0) {
                        projSprites[i].playAnimation(projFrames[i]);
                        projVelX[i] *= -1;
                        projFlags[i] |= 0x80;
                        projOwners[i].level = 1;
                    } else {
                        projFlags[i] = 0;
                    }
                } else if (projX[i] > viewX + 176) {
                    if ((projFlags[i] & 0x40) != 0 && (projFlags[i] & 0x80) == 0) {
                        projSprites[i].playAnimation(projFrames[i]);
                        projVelX[i] *= -1;
                        projFlags[i] |= 0x80;
                        projOwners[i].level = 1;
                    } else {
                        projFlags[i] = 0;
                    }
                } else if (projY[i] < 0) {
                    projFlags[i] = 0;
                } else if (projY[i] > 230) {
                    projFlags[i] = 0;
                } else {
                    // Only projectiles still in view are drawn, using the same draw offset as the
                    // actors.
                    projSprites[i].x = projX[i];
                    projSprites[i].posY = projY[i];
                    projSprites[i].paint(graphics, drawOffsetX, drawOffsetY);
                    projSprites[i].advanceFrame();
                    if ((projFlags[i] & 4) != 0) {
                        // Two hitting projectiles flying in opposite directions cancel each other.
                        int other = i + 1;
                        while (other < 12) {
                            // Only later slots are scanned, so each pair is examined once from its
                            // lower slot. A velocity product of 0 or less counts as opposite, so a
                            // stationary hitting projectile also cancels; 5 and -3 give -15.
                            if ((projFlags[other] & 4) == 0 || projVelX[i] * projVelX[other] > 0) {
                                other++;
                                continue;
                            }
                            // A projectile with 0x40 reverses and is marked returning; any other
                            // projectile loses its hit bit, plays its hit animation and stops.
                            // Only the first opposing match is handled.
                            if ((projFlags[i] & 0x40) != 0) {
                                projSprites[i].playAnimation(projFrames[i]);
                                projVelX[i] *= -1;
                                projFlags[i] |= 0x80;
                                projOwners[i].level = 1;
                            } else {
                                projFlags[i] &= ~4;
                                projSprites[i].playAnimation(projFrames[i]);
                                projVelX[i] = 0;
                                projVelY[i] = 0;
                            }
                            if ((projFlags[other] & 0x40) != 0) {
                                projSprites[other].playAnimation(projFrames[other]);
                                projVelX[other] *= -1;
                                projFlags[other] |= 0x80;
                                projOwners[other].level = 1;
                                break;
                            }
                            projFlags[other] &= ~4;
                            projSprites[other].playAnimation(projFrames[other]);
                            projVelX[other] = 0;
                            projVelY[other] = 0;
                            break;
                        }
                    } else if (projSprites[i].finished) {
                        projFlags[i] = 0;
                    }
                    // Flag 0x1000 ends the projectile with its animation even while it can still
                    // hit.
                    if ((projFlags[i] & 0x1000) != 0 && projSprites[i].finished) {
                        projFlags[i] = 0;
                    }
                }
            }
        }
    }

    // Test the fighter against enemy projectiles and its own returning one.
    public static final void checkProjectileHits(Actor fighter) {
        // incomingShot becomes 1 whenever any enemy hitting projectile exists, whatever its
        // distance.
        fighter.incomingShot = 0;
        for (int i = 0; i < 12; i++) {
            if ((projFlags[i] & 4) != 0) {
                if (projOwners[i] != fighter) {
                    fighter.incomingShot = 1;
                    // Collision is only tested within 164 px horizontally, and a positive result
                    // counts as a hit. Every hit branch returns, so at most one projectile is
                    // handled per call.
                    if (Math.abs(projX[i] - fighter.x) < 164) {
                        scratch = fighter.checkCollision(projSprites[i], true);
                        if (scratch > 0) {
                            // Sets bit 0x40 in the fighter's script flags on any hit.
                            fighter.scriptFlags |= 0x40;
                            if ((projFlags[i] & 0x40) != 0) {
                                // A returning-type projectile that hasn't turned yet bounces back
                                // toward its owner while the fighters are more than 82 px apart,
                                // setting the owner's level to 1. Otherwise it is destroyed, the
                                // owner's level is set to 2 and its slot is cleared.
                                if ((projFlags[i] & 0x80) == 0 && fighterGap > 82) {
                                    projSprites[i].playAnimation(projFrames[i]);
                                    projVelX[i] *= -1;
                                    projFlags[i] |= 0x80;
                                    projOwners[i].level = 1;
                                    return;
                                }
                                projOwners[i].level = 2;
                                projOwners[i].slot = -1;
                                projFlags[i] = 0;
                                projVelX[i] = 0;
                                projVelY[i] = 0;
                                return;
                            }
                            // An ordinary hitting projectile loses its hit bit and stops. It plays
                            // its hit animation unless it ends with its own animation (0x1000),
                            // and is freed once that animation finishes.
                            projFlags[i] &= ~4;
                            if ((projFlags[i] & 0x1000) == 0) {
                                projSprites[i].playAnimation(projFrames[i]);
                            }
                            projVelX[i] = 0;
                            projVelY[i] = 0;
                            return;
                        }
                    }
                } else if ((projFlags[i] & 0x80) != 0) {
                    scratch = fighter.checkCollision(projSprites[i], false);
                    if (scratch != 0) {
                        projOwners[i].level = 2;
                        projOwners[i].slot = -1;
                        projFlags[i] = 0;
                        projVelX[i] = 0;
                        projVelY[i] = 0;
                        return;
                    }
                }
            }
        }
    }

    public BattleCanvas() {
        // All drawing assumes a 176 by 220 area starting at the top-left corner.
        setFullScreenMode(true);
    }

    // 80 ms per frame main loop.
    public final void run() {
        long deadline;
        // While paused the loop yields without painting or advancing tickCount. repaint followed
        // by serviceRepaints runs paint before the wait, so one iteration is one frame, and a
        // frame slower than 80 ms starts the next at once.
        while (running) {
            if (paused) { Thread.yield(); continue; }
            deadline = System.currentTimeMillis() + 80L;
            repaint();
            serviceRepaints();
            while (System.currentTimeMillis() < deadline) {
                Thread.yield();
            }
            ++tickCount;
        }
        // Reached once screen 100 clears running; the application is shut down through
        // CodeLib.instance and that reference is dropped.
        CodeLib.instance.destroyApp(true);
        CodeLib.instance = null;
    }

    public static final void setScreen(int state) {
        // Every screen starts at frame 0 with a full redraw requested.
        screenState = state;
        stateTicks = 0;
        animFrame = 0;
        drawMask = 511;
    }

    // 0=loading, 1=go to title, 2=title, 3=main menu, 4=battle, 5=battle loading, 100=exit.
    protected final void paint(Graphics g) {
        // Cached so the static drawing helpers and loading steps draw into this paint call's
        // context.
        graphics = g;

        // Taking the snapshot once per frame means a press counts as newly pressed only in the
        // first frame that sees it.
        snapshotKeys();

        switch(screenState) {
            case 0:
                // background is borrowed to show the loading image once. It is then set back to
                // null, so later frames skip this block.
                if (background == null) {
                    background = loadImage("/gameez.png");
                    graphics.setColor(16777215);
                    Animation.setClip(graphics, 0, 0, 176, 220);
                    graphics.fillRect(0, 0, 176, 220);
                    Animation.drawImageRegion(graphics, background, 0, 88, 110, 33);
                    background = null;
                }
                // One load step runs per frame, and loadStep returns its argument, so the title
                // follows after step 38. Steps past 25 only lengthen the progress line, 4 px per
                // step.
                if (loadStep(animFrame++) > 37) {
                    setScreen(1);
                }
                break;
            case 1:
                setScreen(2);
                break;
            case 2:
                splash.drawCell(graphics, 0, 0, 0, 0, false, false, false, 176, 220);
                // The prompt blinks, shown when animFrame % 5 is 3 or 4, that is two frames out of
                // five.
                if (animFrame % 5 > 2) {
                    drawString(1024, 88, 210, 16777215, 33, true, 3381725);
                }

                animFrame++;

                // 524287 covers all 19 bits keyToMask can return, so any mapped key leaves the
                // title.
                if (isJustPressed(524287)) {
                    setScreen(3);
                }
                break;
            case 3:
                // A full redraw repaints the whole menu background. Otherwise only the 15-px strip
                // ending at the selected entry's bottom-anchored text row, y 30 + menuIndex * 15,
                // is restored.
                if (drawMask == 511) {
                    splash.drawCell(graphics, 0, 1, 0, 0, false, false, false, 176, 220);
                } else {
                    splash.drawCellPart(graphics, 0, 1, 0, 15 + menuIndex * 15, false, false, false, 176, 220, 0, 15 + menuIndex * 15, 176, 15);
                }
                drawMenu();
                drawMenuLabels(1040, -1);
                // With drawMask 0, later frames redraw only the selected row, whose text moves.
                drawMask = 0;

                // 16388 is the mask of key code -1 or the 2 key, and 33024 that of key code -2 or
                // the 8 key. Adding menuCount - 1 keeps the modulo non-negative, so index 0 moves
                // up to 10.
                if (isJustPressed(16388)) {
                    menuIndex = (menuIndex + menuCount - 1) % menuCount;
                    drawMask = 511;
                    animFrame = 0;
                }
                if (isJustPressed(33024)) {
                    menuIndex = (menuIndex + 1) % menuCount;
                    drawMask = 511;
                    animFrame = 0;
                }

                animFrame++;
                // 131072 is the mask of key code -6. Only ids 1027 and 1035 act: 1027 frees the
                // splash and the work buffer and goes to battle loading, and 1035 exits.
                if (isJustPressed(131072)) {
                    if (menuIds[menuIndex] == 1027) {
                        setScreen(5);
                        splash.release();
                        Animation.workBuffer = null;
                    }
                    if (menuIds[menuIndex] == 1035) {
                        setScreen(100);
                    }
                }
                break;
            case 4:
                updateGame();
                break;
            case 5:
                // Battle loading shows a black screen with a progress line growing 2 px per step.
                // The battle starts at step 89; steps after 75 do no work but advance the line.
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 220);
                graphics.setColor(16711680);
                graphics.drawLine(0, 204, animFrame * 2, 204);
                if (initStep(animFrame++) > 88) {
                    setScreen(4);
                }
                break;
            case 100:
                running = false;
                break;
            default:
                break;
        }

        stateTicks++;
    }

    public static final int loadStep(int step) {
        // Each call draws the progress line and runs at most one task chosen by step number,
        // spreading the load over frames. Steps must start at 0, because later steps use the
        // splash created there.
        graphics.setColor(16711680);
        graphics.drawLine(0, 204, step * 4, 204);
        if (step == 0) {
            splash = new Animation();
        }
        if (step == 5) {
            try {
                // A failed tile load is ignored and loading continues.
                splash.loadTiles("/splash_large.ezi", true);
            } catch(Exception e) {
            }
        }
        if (step == 10) {
            splash.addCacheSlots(2, true);
        }
        if (step == 15) {
            Animation.initCache(2, 1);
        }
        if (step == 20) {
            Animation.workBuffer = new int[38720];
        }
        if (step == 25) {
            loadStrings(1);
        }

        return step;
    }

    public static final int initStep(int step) {
        // Steps must run in increasing order. The scene loads before its animations and sprite
        // links, fighters are taken from Actor.actors before their scripts and profiles load,
        // actions start only after scripts exist, and the projectile pool exists before any spawn.
        if (step == 0) {
            collectGarbage();
        } else if (step == 3) {
            Animation.workBuffer = new int[6545];
        } else if (step == 5) {
            // Load forest background.
            loadForestBackground(0);
        } else if (step == 10) {
            initCameraLimits();
        } else if (step == 15) {
            Actor.loadScene(0);
        } else if (step == 20) {
            Animation.loadAnimations(Actor.sceneFlag);
        } else if (step == 25) {
            Actor.linkSprites();
        } else if (step == 30) {
            // Camera x 72 centres fighters at 100 and 220: (100 + 220 - 176) / 2 = 72, the same
            // target updateCamera eases toward.
            cameraX = 72;
            cameraY = 21;
            viewX = cameraX;
            viewY = cameraY;
            drawOffsetX = viewX;
            drawOffsetY = viewY;
        } else if (step == 35) {
            // Allocate the two fighter slots.
            fighters = new Actor[2];
            fighters[0] = Actor.actors[0];
            fighters[1] = Actor.actors[1];
            // Ground level and initial x positions.
            fighters[0].posY = 225;
            fighters[1].posY = 225;
            fighters[0].x = 100;
            fighters[1].x = 220;
            // Cross-link partners.
            fighters[0].partner = fighters[1];
            fighters[1].partner = fighters[0];
            // These match keysDriveFirst being true: the keys drive fighter 0 and the state
            // machine drives fighter 1.
            fighters[0].active = false;
            fighters[1].active = true;
            // Only fighter 0 is turned to face right; fighter 1 keeps whatever facing its actor
            // already had.
            fighters[0].facingRight = true;
            // No action has been selected yet.
            fighters[0].action = -1;
            fighters[1].action = -1;

            fighters[0].team = 0;
            fighters[1].team = 1;
        } else if (step == 40) {
            loadScript(0, 0);
            loadScript(1, 0);
        } else if (step == 45) {
            loadProfile(0, 0);
            loadProfile(1, 0);
        } else if (step == 50) {
            // Both fighters start action 0 and are ticked once before the battle's first frame,
            // then get flag 64 through addFlags.
            fighters[0].startAction(0);
            fighters[1].startAction(0);
            fighters[0].tick();
            fighters[1].tick();
            fighters[0].addFlags(64);
            fighters[1].addFlags(64);
        } else if (step == 55) {
            // Fighter 0's sprite takes cache slot 0 and fighter 1's slot 1, each initialised with
            // 30; the splash used slot 2.
            fighters[0].sprite.addCacheSlots(0, false);
            Animation.initCache(0, 30);
        } else if (step == 65) {
            fighters[1].sprite.addCacheSlots(1, false);
            Animation.initCache(1, 30);
        } else if (step == 75) {
            // Allocate the projectile-sprite Actor pool (12 slots).
            projSprites = new Actor[12];
            for (int i = 0; i < 12; i++) {
                projSprites[i] = new Actor();
            }
        }

        return step;
    }

    public static final void updateGame() {
        // The flash lasts for flashTimer frames. Once the timer passes below zero, flashColor
        // returns to -1 and updateCamera draws the backdrop again.
        if (flashTimer >= 0) {
            flashTimer--;
            if (flashTimer < 0) {
                flashColor = -1;
            }
        }

        // Set before updateCamera compares it with shakeUntil; shakes started during this frame's
        // ticks are timed from this value.
        frameTime = System.currentTimeMillis();
        frameTick++;

        // Draw offsets come from the view set by the previous frame, because updateCamera runs
        // later in this method.
        followCamera();

        // Measured before the fighters tick, so hit checks and centered effects use the positions
        // from the start of the frame.
        fighterGap = Math.abs(fighters[0].x - fighters[1].x);

        // Key code -7 (mask 262144) swaps which fighter the keys drive.
        if (isJustPressed(262144)) {
            keysDriveFirst = !keysDriveFirst;
            // The state machine drives the fighter the keys don't.
            fighters[0].active = !keysDriveFirst;
            fighters[1].active = keysDriveFirst;
        }

        if (keysDriveFirst) {
            fighters[0].updateHits();
            fighters[1].startState();
        } else {
            fighters[0].startState();
            fighters[1].updateHits();
        }

        // Run projectile hit probing for both fighters.
        checkProjectileHits(fighters[0]);
        checkProjectileHits(fighters[1]);
        // A collision result of -1 puts the fighter into stage 2.
        if (fighters[0].checkCollision(fighters[1], true) == -1) {
            fighters[0].stage = 2;
        }
        if (fighters[1].checkCollision(fighters[0], true) == -1) {
            fighters[1].stage = 2;
        }

        // Both fighters tick only after every collision check of this frame has run.
        fighters[0].tick();
        fighters[1].tick();

        // Recompute the camera from current fighter/camera positions.
        updateCamera();

        // Layers paint in order: backdrop (inside updateCamera), shadows, actors, projectiles,
        // HUD, each over the previous.
        drawShadows();

        Actor.paintAll(graphics, drawOffsetX, drawOffsetY);

        // Draw/update all active projectiles.
        updateProjectiles();

        drawHud();
    }

    // Draw HUD animation 4 on the ground under each fighter.
    public static final void drawShadows() {
        // Both shadows use the ground y 225 rather than the fighters' current heights, so a
        // fighter above the ground keeps its shadow on the ground line.
        hud.setAnimation(4, true);
        hud.drawSpriteFull(graphics, fighters[0].x - drawOffsetX, 225 - drawOffsetY + 29, false, false, hud.frame, 0, true);

        hud.drawSpriteFull(graphics, fighters[1].x - drawOffsetX, 225 - drawOffsetY + 29, false, false, hud.frame, 0, true);
    }

    // Paint menu text.
    public static final void drawMenu() {
        // Unselected entries are drawn only on a full redraw, indented 5 px per row of distance
        // from the selection; with selection 2, entry 5 sits at x 59. Anchor 36 is LEFT | BOTTOM.
        if (drawMask == 511) {
            for (int i = 0; i < menuCount; ++i) {
                if (i != menuIndex) {
                    drawString(menuIds[i], 44 + Math.abs(menuIndex - i) * 5, 30 + i * 15, menuColors[i], 36, true, 3381725);
                }
            }
        }
        // The selected entry moves between x 39 and 47 in 2-px steps as animFrame % 5 cycles.
        drawString(menuIds[menuIndex], 39 + (animFrame % 5 << 1), 30 + menuIndex * 15, 15192832, 36, true, 1912938);
    }
    // Paint left/right softkey/footer labels when requested.
    public static final void drawMenuLabels(int leftId, int rightId) {
        // Labels are drawn only on a full redraw. The right label uses anchor 40 (RIGHT | BOTTOM)
        // at x 166; the menu passes -1, so only the left label appears.
        if (drawMask == 511) {

            if (leftId != -1) {
                drawString(leftId, 10, 210, 16777215, 36, true, 3381725);
            }

            if (rightId != -1) {
                drawString(rightId, 166, 210, 16777215, 40, true, 3381725);
            }
        }
    }

    // Paint HUD bars using dirty-mask bits.
    public static final void drawHud() {
        // Bit 0x80 repaints the bar frames and HUD icons.
        if ((drawMask & 128) != 0) {
            graphics.setColor(0);
            // The HUD owns the top strip y 0..28 and the bottom strip y 209..219, while
            // updateCamera clips the battle view to y 29..208. Each part is redrawn only in frames
            // where its bit is set when drawHud runs.
            graphics.setClip(0, 0, 176, 29);
            graphics.fillRect(0, 0, 176, 29);
            graphics.setColor(16777215);
            // Player 0 health frame.
            graphics.drawRect(25, 17, 49, 8);
            if (!singlePlayer) {
                graphics.drawRect(101, 17, 49, 8);
            }
            hud.setAnimation(0, true);
            hud.drawSprite(graphics, 0, 2, false, false, hud.frame, 0);
            hud.setAnimation(1, true);
            hud.drawSprite(graphics, 176, 2, true, false, hud.frame, 0);
            graphics.setColor(0);
            // Lower energy bars strip.
            graphics.setClip(0, 209, 176, 11);
            graphics.fillRect(0, 209, 176, 11);
            graphics.setColor(16777215);
            // Player 0 energy frame.
            graphics.drawRect(32, 211, 39, 6);
            if (!singlePlayer) {
                graphics.drawRect(104, 211, 39, 6);
            }
            hud.setAnimation(3, true);
            hud.drawSprite(graphics, 88, 219, false, false, hud.frame, 0);
        }
        // Bit 0x100 clears the field above player 0's health bar.
        if ((drawMask & 256) != 0) {
            graphics.setClip(0, 0, 176, 29);
            graphics.setColor(0);
            graphics.fillRect(26, 0, 48, 16);
        }
        // Bit 0x1 refreshes player 0 health bar fill.
        if ((drawMask & 1) != 0) {
            graphics.setClip(0, 0, 176, 29);
            graphics.setColor(0);
            graphics.fillRect(27, 19, 46, 5);
            // Health is mapped from 100 onto 46 px, and any positive health shows at least 1 px:
            // health 50 gives 23 px, and health 1 gives 0, raised to 1. Three lines shade the top,
            // middle and bottom rows.
            scratch = 46 * fighters[0].health / 100;
            if (scratch == 0 && fighters[0].health > 0) {
                scratch = 1;
            }
            if (scratch > 0) {
                graphics.setColor(16711680);
                graphics.fillRect(27, 19, scratch, 5);
                graphics.setColor(10362398);
                graphics.drawLine(27, 19, 27 + (scratch - 1), 19);
                graphics.drawLine(27, 23, 27 + (scratch - 1), 23);
                graphics.setColor(16731706);
                graphics.drawLine(27, 21, 27 + (scratch - 1), 21);
            }
        }
        // Bit 0x2 refreshes player 1 health bar fill right-to-left.
        if ((drawMask & 2) != 0 && !singlePlayer) {
            graphics.setClip(0, 0, 176, 29);
            graphics.setColor(0);
            graphics.fillRect(103, 19, 46, 5);
            // This bar grows leftward from its right end at x 148: a width of 23 starts at x 126.
            scratch = 46 * fighters[1].health / 100;
            if (scratch == 0 && fighters[1].health > 0) {
                scratch = 1;
            }
            if (scratch > 0) {
                graphics.setColor(16711680);
                graphics.fillRect(103 + (46 - scratch), 19, scratch, 5);
                graphics.setColor(10362398);
                graphics.drawLine(103 + (46 - scratch), 19, 148, 19);
                graphics.drawLine(103 + (46 - scratch), 23, 148, 23);
                graphics.setColor(16731706);
                graphics.drawLine(103 + (46 - scratch), 21, 148, 21);
            }
        }

        // Bit 0x40 clears the centre badge area.
        if ((drawMask & 64) != 0) {
            graphics.setClip(0, 0, 176, 29);
            graphics.setColor(0);
            graphics.fillRect(75, 11, 26, 17);
        }
        // Bit 0x4: player 0 lower energy bar fill with tier colors.
        if ((drawMask & 4) != 0) {
            graphics.setClip(0, 209, 176, 11);
            graphics.setColor(0);
            graphics.fillRect(34, 213, 36, 3);
            // The tier is the first threshold the energy is below, checked in this order. barColor
            // is shared with loadScript, which uses it as a count.
            if (fighters[0].energy < Actor.chargeThreshold) {
                barColor = 5795464;
            } else if (fighters[0].energy < Actor.dropThreshold) {
                barColor = 255;
            } else if (fighters[0].energy < Actor.chargeFull) {
                barColor = 16711935;
            } else {
                barColor = 16711680;
            }
            graphics.setColor(barColor);
            // The width scales energy onto 36 px; energy at half of maxEnergy fills 18 px.
            scratch = 36 * fighters[0].energy / Actor.maxEnergy;

            graphics.fillRect(34, 213, scratch, 3);
        }
        // Bit 0x8: player 1 energy bar, filled right-to-left.
        if ((drawMask & 8) != 0 && !singlePlayer) {
            graphics.setClip(0, 209, 176, 11);
            graphics.setColor(0);
            graphics.fillRect(106, 213, 36, 3);
            if (fighters[1].energy < Actor.chargeThreshold) {
                barColor = 5795464;
            } else if (fighters[1].energy < Actor.dropThreshold) {
                barColor = 255;
            } else if (fighters[1].energy < Actor.chargeFull) {
                barColor = 16711935;
            } else {
                barColor = 16711680;
            }
            graphics.setColor(barColor);
            scratch = 36 * fighters[1].energy / Actor.maxEnergy;
            // The second energy bar grows leftward from its right end, like the second health bar.
            graphics.fillRect(106 + (36 - scratch), 213, scratch, 3);
        }

        // Clear dirty flags after repaint.
        drawMask = 0;
    }

    // Pause the main loop while the canvas is hidden.
    protected final void hideNotify() {
        paused = true;
    }

    // Resume, force a full redraw and drop stale key state.
    protected final void showNotify() {
        paused = false;
        drawMask = 511;
        clearKeys();
    }

    public static final void snapshotKeys() {
        // Newly pressed means down now but not at the previous snapshot: previous 4 and down 6
        // give 2.
        keysPressed = ~keysPrev & keysDown;
        keysPrev = keysDown;
    }

    protected final void keyPressed(int keyCode) {
        int mask = keyToMask(keyCode);
        keysDown |= mask;
        int bit = highestBit(mask);
        // Records the ticks between two presses of the same key: mask 4096 uses entry 12. An
        // unmapped key gives mask 0, and highestBit(0) is 0, so it updates entry 0.
        keyIntervals[bit] = tickCount - keyTimes[bit];
        keyTimes[bit] = tickCount;
    }

    protected final void keyReleased(int keyCode) {
        int mask = keyToMask(keyCode);
        // Only the released key's bit is cleared; a held key stays down across frames until
        // released.
        keysDown &= ~mask;
    }

    public static final boolean isDown(int mask) {
        return (keysDown & mask) != 0;
    }

    public static final boolean isJustPressed(int mask) {
        // isDown reports held keys, while isJustPressed reports only keys newly pressed at this
        // frame's snapshot.
        return (keysPressed & mask) != 0;
    }

    public static final void clearKeys() {
        keysDown = 0;
        keysPrev = 0;
        keysPressed = 0;
    }

    // Map a key code to its input bit.
    private static int keyToMask(int keyCode) {
        // Codes 48..57 are the Canvas digit keys 0..9 and map to bits 0..9. 35 (pound) and 42
        // (star) map to bits 10 and 11, and the negative device codes map to bits 12..18. Anything
        // else gives 0, which matches no mask.
        switch(keyCode) {
            case 48:
                return 1;
            case 49:
                return 2;
            case 50:
                return 4;
            case 51:
                return 8;
            case 52:
                return 16;
            case 53:
                return 32;
            case 54:
                return 64;
            case 55:
                return 128;
            case 56:
                return 256;
            case 57:
                return 512;
            case 35:
                return 1024;
            case 42:
                return 2048;
            case -1:
                return 16384;
            case -2:
                return 32768;
            case -3:
                return 4096;
            case -4:
                return 8192;
            case -5:
                return 65536;
            case -6:
                return 131072;
            case -7:
                return 262144;
            default:
                return 0;
        }
    }

    // Load string table `index` from string.bin.
    public static final void loadStrings(int index) {
        try {
            // The absolute path resolves from the root of the application's resources.
            // readIndexedOffset moves to entry index; the entry holds a packed count followed by
            // that many UTF strings. Only entry 1 is kept, and any error leaves strings unchanged.
            DataInputStream dataInputStream = new DataInputStream("/string.bin".getClass().getResourceAsStream("/string.bin"));

            readIndexedOffset(dataInputStream, index);

            short count = readPackedUnsigned(dataInputStream);
            String[] texts = new String[count];

            for (int i = 0; i < count; i++) {
                texts[i] = dataInputStream.readUTF();
            }

            if (index == 1) {
                strings = texts;
            }

            dataInputStream.close();
        } catch(Exception e) {
        }
    }

    // Draw an id-addressed UI string, with optional outline pass first.
    public static final void drawString(int id, int x, int y, int color, int anchor, boolean outline, int outlineColor) {
        // Ids start at 1024, so id 1024 is strings[0]. The outline color is drawn offset 1 px in
        // four directions, then the text is drawn on top in its own color.
        String text = strings[id - 1024];
        if (outline) {
            graphics.setColor(outlineColor);
            graphics.drawString(text, x - 1, y, anchor);
            graphics.drawString(text, x + 1, y, anchor);
            graphics.drawString(text, x, y + 1, anchor);
            graphics.drawString(text, x, y - 1, anchor);
        }

        graphics.setColor(color);
        graphics.drawString(text, x, y, anchor);
    }

    // Load a scenery image, cache its dimensions, and release caches.
    public static final void loadForestBackground(int index) {
        background = loadImage("/bg_forest.png");
        // Cached for updateCamera, which places the mirrored copy at bgWidth - cameraX.
        bgWidth = background.getWidth();
        bgHeight = background.getHeight();
        collectGarbage();
    }

    // Safe image loader for a resource path.
    public static final Image loadImage(String path) {
        try {
            // Any failure to create the image gives null rather than an exception.
            return Image.createImage(path);
        } catch (Exception e) {
            return null;
        }
    }
    // Read a little-endian 16-bit value from an InputStream.
    public static final short readLEShort(InputStream stream) {
        try {
            // The low byte comes first: bytes 0x34 then 0x12 give 0x1234. An IOException gives
            // -100.
            return (short)((stream.read() & 255) | (stream.read() & 255) << 8);
        } catch (IOException e) {
            return -100;
        }
    }

    public static final int readLEInt(InputStream stream) {
        try {
            // Four bytes, least significant first; an IOException gives 0.
            return (stream.read() & 255) | (stream.read() & 255) << 8 | (stream.read() & 255) << 16 | (stream.read() & 255) << 24;
        } catch (IOException e) {
            return 0;
        }
    }

    // Open a packed resource and skip the stream to record `index`.
    static final void loadResource(String name, int index) {
        try {
            // The header is a 16-bit record count followed by that many 32-bit offsets counted
            // from the end of the header. It is parsed only for a new name; a cached name reopens
            // the stream at the start, so the header length is added to the skip. With 3 records
            // the header is 14 bytes.
            resourceStream = name.getClass().getResourceAsStream(name);
            int skip = 0;
            if (name != lastResource) {
                lastResource = name;
                resourceCount = readLEShort(resourceStream);
                dataOffset = 2 + (resourceCount << 2);
                for (int i = 0; i < resourceCount; i++) {
                    resourceOffsets[i] = readLEInt(resourceStream);
                    if (i == 0) continue;
                    resourceSizes[i - 1] = resourceOffsets[i] - resourceOffsets[i - 1];
                }
            } else {
                skip = dataOffset;
            }

            skip += resourceOffsets[index];
            byte[] sink = new byte[1024];
            // Skipping reads through a 1 KB buffer: a skip of 2500 reads two 1024-byte chunks,
            // then 452 bytes.
            while (skip > 1024) {
                resourceStream.read(sink, 0, 1024);
                skip -= 1024;
            }

            if (skip > 0) {
                resourceStream.read(sink, 0, skip);
            }

            // Any exception is swallowed, leaving resourceStream as far as it got.
            System.gc();
        } catch(Exception e) {
        }
    }

    static final void closeResource() {
        try {
            // If close throws, the field keeps its stream.
            resourceStream.close();
            resourceStream = null;
        } catch(Exception e) {
        }
        collectGarbage();
    }

    public static final void collectGarbage() {
        System.gc();
    }

    // Load a fighter's action table and script bytes from SCRIPT.pak.
    public static final void loadScript(int fighter, int resource) {
        loadResource("/SCRIPT.pak", resource);
        try {
            // The record is a 16-bit row count, then four 16-bit values per row, then the script
            // bytes. Columns 1..3 are summed to size the byte array: rows with (10, 4, 6) and (8,
            // 0, 2) give 30 bytes.
            barColor = readLEShort(resourceStream);
            totalBytes = 0;
            fighters[fighter].actionTable = new short[barColor][];
            scratch = 0;
            while (scratch < barColor) {
                fighters[fighter].actionTable[scratch] = new short[4];
                fighters[fighter].actionTable[scratch][0] = readLEShort(resourceStream);
                fighters[fighter].actionTable[scratch][1] = readLEShort(resourceStream);
                fighters[fighter].actionTable[scratch][2] = readLEShort(resourceStream);
                fighters[fighter].actionTable[scratch][3] = readLEShort(resourceStream);
                totalBytes += fighters[fighter].actionTable[scratch][1];
                totalBytes += fighters[fighter].actionTable[scratch][2];
                totalBytes += fighters[fighter].actionTable[scratch][3];
                ++scratch;
            }

            fighters[fighter].code = new byte[totalBytes];
            // The script bytes directly follow the table in the same record.
            resourceStream.read(fighters[fighter].code);
        } catch(Exception e) {
        }
        closeResource();
    }

    static final void loadProfile(int fighter, int resource) {
        loadResource("/PROFILE.pak", resource);
        try {
            // The profile record holds, in order, 4 sound bytes, 4 damage bytes, 4 pairs of box
            // bytes and 13 cache bytes.
            fighters[fighter].soundTable = new byte[4];
            resourceStream.read(fighters[fighter].soundTable);
            fighters[fighter].attackDamage = new byte[4];
            // Read the four attack damage bytes; fighter 0's are scaled by 3/2.
            resourceStream.read(fighters[fighter].attackDamage);
            if (fighter == 0) {
                scratch = 0;
                while (scratch < 4) {
                    // Fighter 0's damage is multiplied by 3/2 with truncation, so 5 becomes 7;
                    // values above 85 wrap when cast back to a byte.
                    fighters[0].attackDamage[scratch] = (byte)(fighters[0].attackDamage[scratch] * 3 / 2);
                    scratch++;
                }
            }

            fighters[fighter].attackBoxes = new byte[4][2];
            scratch = 0;
            while (scratch < 4) {
                resourceStream.read(fighters[fighter].attackBoxes[scratch]);
                ++scratch;
            }
            fighters[fighter].cacheBuffer = new byte[13];
            resourceStream.read(fighters[fighter].cacheBuffer);
        } catch(Exception e) {
        }
        closeResource();
    }

    // Camera target follow and soft constraint stage.
    public static final void updateCamera() {
        // For each fighter in turn, if it is outside the view the camera jumps so it sits at the
        // edge. If it is within 40 px of an edge, the camera eases toward centring both fighters
        // by at most 2 px per frame. Fighters at 100 and 220 with camera 72 give a step of 0.
        if (fighters[0].x < cameraX) {
            cameraX -= cameraX - fighters[0].x;
        } else if (fighters[0].x < cameraX + 40) {
            scratch = (fighters[0].x + fighters[1].x - 176) / 2 - cameraX;
            if (scratch < -2) {
                scratch = -2;
            } else if (scratch > 2) {
                scratch = 2;
            }
            cameraX += scratch;
        } else if (fighters[0].x > cameraX + 176) {
            cameraX += fighters[0].x - (cameraX + 176);
        } else if (fighters[0].x > cameraX + 176 - 40) {
            scratch = (fighters[0].x + fighters[1].x - 176) / 2 - cameraX;
            if (scratch < -2) {
                scratch = -2;
            } else if (scratch > 2) {
                scratch = 2;
            }
            cameraX += scratch;
        }

        // Fighter 1 is checked after fighter 0, so its adjustment can undo fighter 0's in the same
        // frame.
        if (fighters[1].x < cameraX) {
            cameraX -= cameraX - fighters[1].x;
        } else if (fighters[1].x < cameraX + 40) {
            scratch = (fighters[1].x + fighters[0].x - 176) / 2 - cameraX;
            if (scratch < -2) {
                scratch = -2;
            } else if (scratch > 2) {
                scratch = 2;
            }
            cameraX += scratch;
        } else if (fighters[1].x > cameraX + 176) {
            cameraX += fighters[1].x - (cameraX + 176);
        } else if (fighters[1].x > cameraX + 176 - 40) {
            scratch = (fighters[1].x + fighters[0].x - 176) / 2 - cameraX;
            if (scratch < -2) {
                scratch = -2;
            } else if (scratch > 2) {
                scratch = 2;
            }
            cameraX += scratch;
        }

        // With a 176-px view, this limit keeps the visible world within x 0..318.
        if (cameraX > 142) {
            cameraX = 142;
        } else if (cameraX < 0) {
            cameraX = 0;
        }

        // Both fighters at y 225 give 450 / 4 - 112 = 0, which becomes 21 after the offset below.
        // The lower limit -30 becomes -9 once 21 is added.
        cameraY = (fighters[0].posY + fighters[1].posY) / 4 - 112;

        if (cameraY < -30) {
            cameraY = -30;
        }

        cameraY += 21;
        savedCameraX = cameraX;
        savedCameraY = cameraY;
        // Shake offsets are picked anew each frame within ±shakeAmount. Only x is clamped again
        // afterwards; y is not.
        if (frameTime < shakeUntil) {
            cameraX = savedCameraX + randomRange(-shakeAmount, shakeAmount);
            cameraY = savedCameraY + randomRange(-shakeAmount, shakeAmount);
        }

        if (cameraX > 142) {
            cameraX = 142;
        } else if (cameraX < 0) {
            cameraX = 0;
        }

        viewX = cameraX;
        viewY = cameraY;
        graphics.setClip(0, 29, 176, 180);
        // While flashColor is 0 or more, a solid color replaces the backdrop across the whole
        // battle view.
        if (flashColor < 0) {
            // The backdrop is drawn once and once more mirrored to its right.
            graphics.drawImage(background, -cameraX, -cameraY, 20);
            // Transform 2 is Sprite.TRANS_MIRROR and anchor 20 is TOP | LEFT. The copy starts at
            // bgWidth - cameraX, so it adjoins the first image's right edge.
            graphics.drawRegion(background, 0, 0, bgWidth, bgHeight, 2, bgWidth - cameraX, -cameraY, 20);
            return;
        }
        graphics.setColor(flashColor);
        graphics.fillRect(0, 29, 176, 180);
    }

    // Set the draw-offset limits.
    public static final void initCameraLimits() {
        // Keeps drawOffsetX within 0..144 and drawOffsetY within 0..50.
        targetOffsetX = 0;
        targetOffsetY = 0;
        maxOffsetX = 144;
        maxOffsetY = 50;
    }

    private static void clampCamera() {
        drawOffsetX = clamp(drawOffsetX, targetOffsetX, maxOffsetX);
        drawOffsetY = clamp(drawOffsetY, targetOffsetY, maxOffsetY);
    }

    private static void followCamera() {
        drawOffsetX = viewX;
        // drawOffsetY is 29 more than viewY before clamping: viewY 21 gives 50, which is also its
        // upper limit.
        drawOffsetY = viewY + 29;
        clampCamera();
    }

    /**
     * These wrappers read big-endian through DataInputStream, unlike readLEShort and readLEInt.
     */
    public static final int readInt(DataInputStream stream) throws Exception {
        return stream.readInt();
    }

    public static final short readShort(DataInputStream stream) throws Exception {
        return stream.readShort();
    }

    public static final int readUShort(DataInputStream stream) throws Exception {
        return stream.readUnsignedShort();
    }
    // Read one signed byte.
    public static final byte readByte(DataInputStream stream) throws Exception {
        return stream.readByte();
    }

    public static final int readUByte(DataInputStream stream) throws Exception {
        return stream.readUnsignedByte();
    }

    public static final short readPackedSigned(DataInputStream stream) throws Exception {
        int high = stream.readUnsignedByte();

        // The one-byte form has the top bit clear; bit 6 selects a negative value, so 0x05 gives 5
        // and 0x41 gives -63.
        if ((high & 128) == 0) {
            if ((high & 64) == 0) {
                return (short)(high & 63);
            }
            return (short)(65472 + (high & 63));
        } else {
            // The two-byte form copies bit 6 into bits 14 and 15, sign-extending a 15-bit value:
            // 0x81 0x02 gives 258, and 0xC0 0x00 gives -16384.
            return (short)(((high & 64) << 9) + ((high & 127) << 8) + readUByte(stream));
        }
    }

    public static final short readPackedUnsigned(DataInputStream stream) throws Exception {
        int high = stream.readUnsignedByte();

        if ((high & 128) == 0) {
            // Values 0..127 take one byte; larger ones use 15 bits over two bytes, so 0x81 0x2C
            // gives 300.
            return (short)(high & 127);
        }

        return (short)(((high & 127) << 8) + readUByte(stream));
    }

    public static final int readIndexedOffset(DataInputStream stream, int index) throws Exception {
        // The table holds count + 1 unsigned 16-bit starts, the last closing the final entry.
        // Entry index spans from its start to the next one. For count 2 and index 1, 2 bytes are
        // skipped, entries 1 and 2 are read and nothing more of the table is skipped. The data
        // offset is counted from the table's end.
        short count = readPackedUnsigned(stream);
        stream.skip(index * 2);
        int start = readUShort(stream);
        int size = readUShort(stream) - start;
        stream.skip((count - index - 1) * 2);
        stream.skip(start);
        return size;
    }

    // Clamp value into [minimum, maximum].
    public static final int clamp(int value, int minimum, int maximum) {
        if (value > maximum) {
            return maximum;
        }

        if (value < minimum) {
            return minimum;
        }

        return value;
    }

    public static final int randomRange(int value1, int value2) {
        // Both bounds are inclusive and their order doesn't matter: (-4, 4) yields one of 9 values
        // from -4 to 4.
        if (value2 == value1) {
            return value1;
        }

        if (value2 < value1) {
            int swap = value1;
            value1 = value2;
            value2 = swap;
        }

        int roll = random.nextInt();
        if (roll < 0) {
            roll = -roll;
        }
        return roll % (value2 - value1 + 1) + value1;
    }

    // Binary search for the highest set bit index in a 32-bit value.
    // (e.g. 1<<N -> N)
    public static final int highestBit(int value) {
        int index;
        int byteBound;

        // Each stage halves the remaining range: 4096 passes 256 (+8) and 4096 (+4) but not 16384
        // or 8192, giving 12. Zero, one and negative values all give 0.
        if (value >= 65536) {
            index = 16;
            byteBound = 16777216;
        } else {
            index = 0;
            byteBound = 256;
        }

        int nibbleBound;
        if (value >= byteBound) {
            index += 8;
            nibbleBound = byteBound << 4;
        } else {
            nibbleBound = byteBound >> 4;
        }

        int pairBound;
        if (value >= nibbleBound) {
            index += 4;
            pairBound = nibbleBound << 2;
        } else {
            pairBound = nibbleBound >> 2;
        }

        int bitBound;
        if (value >= pairBound) {
            index += 2;
            bitBound = pairBound << 1;
        } else {
            bitBound = pairBound >> 1;
        }

        if (value >= bitBound) {
            ++index;
        }

        return index;
    }

    // Expand 12-bit colors to 32-bit LCDUI RGB with alpha.
    public static final int toColor12(short color) {
        // Zero maps to 0 with no alpha byte; any other value gets the 0xFF alpha byte plus its
        // shifted, masked fields.
        return color == 0 ? 0 : -16777216 + ((color & 3840) << 12) + ((color & 4080) << 8) + ((color & 255) << 4) + (color & 15);
    }
}
