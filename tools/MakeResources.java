import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Writes the game's data files into src/main/resources, each in the form the game reads it
 * (BattleCanvas.readPacked*, readIndexedOffset, loadResource; Animation.loadTiles, loadAnimations,
 * loadGraphics; Actor.loadScene). The art is a placeholder: plain filled rectangles.
 * Run from the project folder: java tools/MakeResources.java
 */
public class MakeResources {

    /**
     * The path is relative to the working folder, so the tool must run from the project folder.
     */
    static final File OUT = new File("src/main/resources");

    public static void main(String[] args) throws Exception {
        OUT.mkdirs();
        writeStrings();
        writeLogo();
        writeSplash();
        writeBattle();
    }

    // Big-endian (DataInput) and little-endian (.pak) writers, and the packed numbers.
    static class Buf extends ByteArrayOutputStream {
        /**
         * write(int) keeps the low 8 bits, so u8 takes any int and writes value & 0xFF.
         */
        Buf u8(int value) {
            write(value);
            return this;
        }

        /**
         * Big-endian: 258 is written as 0x01 0x02.
         */
        Buf u16(int value) {
            write(value >> 8);
            write(value);
            return this;
        }

        Buf s32(int value) {
            u16(value >>> 16);
            return u16(value);
        }

        /**
         * Little-endian: 258 is written as 0x02 0x01, and readLEShort reads it back.
         */
        Buf le16(int value) {
            write(value);
            write(value >> 8);
            return this;
        }

        Buf le32(int value) {
            le16(value);
            return le16(value >>> 16);
        }

        /**
         * Under 128 the value takes one byte; otherwise it takes 0x80 | high byte, then the low
         * byte, so 258 is 0x81 0x02. Only 0 to 32767 fit.
         */
        Buf packed(int value) {
            if (value < 128) {
                return u8(value);
            }
            return u8(0x80 | value >> 8).u8(value);
        }

        /**
         * A big-endian byte count, then the UTF-8 bytes; the texts here are plain ASCII.
         */
        Buf utf(String text) {
            byte[] data = text.getBytes(StandardCharsets.UTF_8);
            u16(data.length);
            return bytes(data);
        }

        Buf bytes(byte[] data) {
            write(data, 0, data.length);
            return this;
        }
    }

    // An indexed file: packed count, count + 1 starts (from the end of the table), the entries.
    static byte[] indexed(List<byte[]> entries) {
        // Entries of 2, 3 and 1 bytes give count 3 and starts 0, 2, 5, 6, the layout
        // LoaderRulesTest decodes. Starts are 16-bit, so all entries together must stay under
        // 65536 bytes.
        Buf out = new Buf().packed(entries.size());
        int start = 0;
        // Entry i's length is start[i + 1] - start[i], so the table holds one more start than
        // there are entries.
        out.u16(0);
        for (byte[] entry : entries) {
            start += entry.length;
            out.u16(start);
        }
        for (byte[] entry : entries) {
            out.bytes(entry);
        }
        return out.toByteArray();
    }

    static void save(String name, byte[] data) throws IOException {
        try (FileOutputStream out = new FileOutputStream(new File(OUT, name))) {
            out.write(data);
        }
    }

    // A PNG of filled rectangles {x, y, width, height, 0xAARRGGBB} on a transparent ground.
    static void png(String name, int width, int height, int[]... rects) throws IOException {
        // Rectangles must lie inside the image, or setRGB throws. Later rectangles paint over
        // earlier ones.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int[] rect : rects) {
            for (int y = rect[1]; y < rect[1] + rect[3]; y++) {
                for (int x = rect[0]; x < rect[0] + rect[2]; x++) {
                    image.setRGB(x, y, rect[4]);
                }
            }
        }
        ImageIO.write(image, "png", new File(OUT, name));
    }

    // A palette module: width, height and one colour index per pixel, made of filled rectangles
    // {x, y, width, height, colour index} over index `ground`.
    static int[] module(int width, int height, int ground, int[]... rects) {
        // The pixels start at index 2, after the width and height, and row y starts at 2 + y *
        // width.
        int[] pixels = new int[2 + width * height];
        pixels[0] = width;
        pixels[1] = height;
        java.util.Arrays.fill(pixels, 2, pixels.length, ground);
        for (int[] rect : rects) {
            for (int y = rect[1]; y < rect[1] + rect[3]; y++) {
                for (int x = rect[0]; x < rect[0] + rect[2]; x++) {
                    pixels[2 + y * width + x] = rect[4];
                }
            }
        }
        return pixels;
    }

    // An .ezi file: palettes of 0xARGB colours and RLE modules, each byte (run - 1) << bitDepth | index.
    static void ezi(String name, int bitDepth, int[][] palettes, int[]... modules) throws IOException {
        Buf data = new Buf();
        int[] lengths = new int[modules.length];
        // The colour index takes bitDepth bits and run - 1 takes the other 8 - bitDepth. At depth
        // 2, one byte carries a run of 1 to 64.
        int maxRun = 1 << (8 - bitDepth);
        for (int m = 0; m < modules.length; m++) {
            int before = data.size();
            int[] pixels = modules[m];
            // The whole module is one stream, so runs continue across the ends of rows.
            for (int i = 2; i < pixels.length; ) {
                int run = 1;
                while (i + run < pixels.length && run < maxRun && pixels[i + run] == pixels[i]) {
                    run++;
                }
                // At depth 2, a 176-pixel row of index 3 becomes runs of 64, 64 and 48: the bytes
                // 0xFF 0xFF 0xBF. An index of 1 << bitDepth or more would spill into the run bits.
                data.u8((run - 1) << bitDepth | pixels[i]);
                i += run;
            }
            lengths[m] = data.size() - before;
        }
        // The header holds a fixed leading int, the depth, the RLE data size, the palette count
        // and the colours per palette. The count of colours comes from the first palette, so every
        // palette must have that length.
        Buf out = new Buf().s32(0x200000).u8(bitDepth).s32(data.size()).u8(palettes.length).u8(palettes[0].length);
        for (int[] palette : palettes) {
            for (int colour : palette) {
                // Colours are 16-bit 0xARGB: 0xF25E shows on screen as 0x2255EE.
                out.u16(colour);
            }
        }
        out.bytes(data.toByteArray());
        // The RLE byte count of each module follows the data, in module order.
        for (int length : lengths) {
            out.u16(length);
        }
        save(name, out.toByteArray());
    }

    // string.bin: table 0 (kept empty), table 1 the texts of ids 1024..1040.
    static void writeStrings() throws IOException {
        // Texts take ids 1024 onward in order. The empty strings fill unused ids so that SELECT
        // stays at 1040.
        String[] texts = {
            "PRESS ANY KEY",
            "MAIN MENU", "-", "FIGHT", "-", "-", "-", "-", "-", "-", "-", "EXIT",
            "", "", "", "",
            "SELECT"};
        Buf table = new Buf().packed(texts.length);
        for (String text : texts) {
            table.utf(text);
        }
        List<byte[]> tables = new ArrayList<>();
        // Table 0 is only a count of 0.
        tables.add(new Buf().packed(0).toByteArray());
        tables.add(table.toByteArray());
        save("string.bin", indexed(tables));
    }

    // gameez.png: the loading screen's logo.
    static void writeLogo() throws IOException {
        // An orange frame round a dark centre; the loading test reads 0xE07000 on the frame.
        png("gameez.png", 100, 30, new int[] {0, 0, 100, 30, 0xFFE07000}, new int[] {6, 6, 88, 18, 0xFF202020});
    }

    // splash_large.ezi: one 176x220 module; palette 0 is the title backdrop, palette 1 the menu's.
    static void writeSplash() throws IOException {
        // Index 3 is black (0xF000) in both palettes. This is the bottom strip the title's text
        // pixels are counted against.
        int[][] palettes = {
            {0xF113, 0xF236, 0xFC80, 0xF000},
            {0xF131, 0xF242, 0xF353, 0xF000}};
        ezi("splash_large.ezi", 2, palettes,
                module(176, 220, 0, new int[] {0, 60, 176, 100, 1}, new int[] {38, 85, 100, 40, 2},
                        new int[] {0, 196, 176, 24, 3}));
    }

    // The battle: backdrop, scene, animations with their graphics, move scripts and profile.
    static void writeBattle() throws IOException {
        // The sky, 0xFF88C8F0, is the colour the battle test reads at (88, 60).
        png("bg_forest.png", 160, 240,
                new int[] {0, 0, 160, 240, 0xFF88C8F0},
                new int[] {0, 150, 160, 65, 0xFF3C7A3C},
                new int[] {12, 120, 22, 95, 0xFF1E5A28}, new int[] {70, 105, 26, 110, 0xFF1E5A28},
                new int[] {124, 128, 20, 87, 0xFF1E5A28},
                new int[] {0, 215, 160, 25, 0xFF7A6038});
        writeScene();
        writeAnimations();
        writeScripts();
        writeProfile();
    }

    // scene.bin, scene 0: the two fighters (kind 3; fighter 1 mirrored) and the hidden HUD sprite (kind 6).
    static void writeScene() throws IOException {
        // Scene flags choose which animations load: bits 0, 1, 2 and 5, the non-empty entries of
        // animation.bin. The actor count, 3, follows.
        Buf scene = new Buf().s32(1 << 0 | 1 << 1 | 1 << 2 | 1 << 5).packed(3);
        // Each row is written as two bytes, two packed numbers and x as a short. The fighters
        // stand at x 100 and 220, 120 apart.
        int[][] actors = {{3, 0, 0, 0, 100}, {3, 1, 0, 1, 220}, {6, 2, 0, 8, 0}};
        for (int[] actor : actors) {
            // Every actor stands on y 225, the ground line the tests check.
            scene.u8(actor[0]).u8(actor[1]).packed(actor[2]).packed(actor[3]).u16(actor[4]).u16(225);
            scene.u16(0).u16(0).u16(0).u16(0).u8(0);
        }
        List<byte[]> scenes = new ArrayList<>();
        scenes.add(scene.toByteArray());
        save("scene.bin", indexed(scenes));
    }

    // A frame: parts {module, flip, dx, dy}, body box, second box (attack box or shot origin), hit colour.
    static final class Frame {
        final List<int[]> parts = new ArrayList<>();
        int[] body = {0, 0, 0, 0};
        int[] second = {0, 0, 0, 0};
        /**
         * With NO_HIT, a frame does not hit even though it has a second box; the shot-origin frame
         * relies on this.
         */
        int hitColour = NO_HIT;

        /**
         * Parts are never flipped here (flip 0).
         */
        Frame part(int module, int dx, int dy) {
            parts.add(new int[] {module, 0, dx, dy});
            return this;
        }

        Frame body(int left, int top, int right, int bottom) {
            body = new int[] {left, top, right, bottom};
            return this;
        }

        Frame second(int left, int top, int right, int bottom, int colour) {
            second = new int[] {left, top, right, bottom};
            hitColour = colour;
            return this;
        }
    }

    // Hit colours (Actor.checkCollision): light 1 and 2, heavy 3 and 4, 0xFF0000 heavy with the 0x20 reaction.
    static final int NO_HIT = 0xFFFF00;
    static final int LIGHT_HIGH = 0x0000FF;
    static final int LIGHT_LOW = 0x000080;
    static final int HEAVY = 0xFF00FF;
    static final int HEAVY_LOW = 0x800080;
    static final int LAUNCH = 0xFF0000;

    // An animation.bin entry (flags 0x10: hit colours); sequences[n] = {frame, duration, frame, duration, ...}.
    static byte[] animation(Frame[] frames, int[][] sequences) {
        // Flag 0x10 means each frame carries a hit colour. The frame count is packed.
        Buf out = new Buf().u8(0x10).packed(frames.length);
        for (Frame frame : frames) {
            out.u8(frame.parts.size());
            for (int[] part : frame.parts) {
                // Part fields and box edges are single bytes, so offsets must lie from -128 to
                // 127; -50 is written as 0xCE.
                out.u8(part[0]).u8(part[1]).u8(part[2]).u8(part[3]);
            }
            for (int value : frame.body) {
                out.u8(value);
            }
            for (int value : frame.second) {
                out.u8(value);
            }
            // A zero int, then the hit colour, both big-endian.
            out.s32(0).s32(frame.hitColour);
        }
        out.packed(sequences.length);
        for (int[] sequence : sequences) {
            // The number of steps in a sequence must fit one byte.
            out.u8(sequence.length / 2);
            for (int i = 0; i < sequence.length; i += 2) {
                // Each step is one short, with the duration in the high byte and the frame in the
                // low byte: {F_PUNCH, 1} is 0x0104. Both must be under 256.
                out.u16(sequence[i + 1] << 8 | sequence[i]);
            }
        }
        return out.toByteArray();
    }

    // A gfxdata.bin entry of PNG modules (mode 0, byte coordinates), each {x, y, width, height}.
    static byte[] pngModules(int image, int[]... modules) {
        // Mode 0, a zero byte, the image number (an index into the path list of gfxdata.bin) and
        // another zero byte.
        Buf out = new Buf().u8(0).u8(0).u8(image).u8(0).packed(modules.length);
        for (int[] module : modules) {
            for (int value : module) {
                out.u8(value);
            }
        }
        return out.toByteArray();
    }

    // Fighter modules: palette index 1 body, 2 skin, 3 limbs.
    static final int[][] FIGHTER_MODULES = {
        module(20, 50, 1, new int[] {2, 30, 7, 20, 3}, new int[] {11, 30, 7, 20, 3}, new int[] {0, 30, 2, 20, 0},
                new int[] {9, 30, 2, 20, 0}, new int[] {18, 30, 2, 20, 0}),
        module(12, 12, 2),
        module(32, 6, 2),
        module(40, 7, 2),
        module(32, 8, 3),
        module(24, 30, 1, new int[] {0, 18, 24, 12, 3}),
        module(52, 14, 1, new int[] {40, 1, 12, 12, 2}),
        module(20, 38, 1, new int[] {0, 24, 20, 14, 3}),
        module(6, 26, 2),
        module(30, 68, 3),
        module(14, 14, 3, new int[] {4, 4, 6, 6, 2}),
        module(16, 16, 1, new int[] {4, 4, 8, 8, 3}),
        module(80, 70, 3, new int[] {10, 10, 60, 50, 2}),
        module(20, 10, 3)};
    /**
     * Module numbers follow the order of FIGHTER_MODULES. Colour 0 of both fighter palettes is
     * transparent, so the index-0 stripes in the torso leave gaps.
     */
    static final int TORSO = 0, HEAD = 1, ARM = 2, LONG_ARM = 3, LEG = 4, CROUCH = 5, LYING = 6, TUCK = 7,
            RAISED_ARM = 8, AURA = 9, DISC = 10, ROCK = 11, BLAST = 12, HOLD = 13;

    static Frame standing() {
        // Positions are measured from the feet at (0, 0), with up negative. The 50-high torso
        // starts at -50, and the 12-high head above it reaches -62, the top of the body box.
        return new Frame().part(TORSO, -10, -50).part(HEAD, -6, -62).body(-10, -62, 10, 0);
    }

    static Frame crouching() {
        // Crouched, the 30-high body plus the 12-high head gives a top of -42.
        return new Frame().part(CROUCH, -12, -30).part(HEAD, -6, -42).body(-12, -42, 12, 0);
    }

    // The fighters' frames, shared by both; their numbers are the F_ constants. Walking stops
    // fighters 46 apart (Actor.updatePhysics), so attacks reach 40 ahead. An attack frame is
    // shown for one tick, after a wind-up that lets the opponent guard, and followed by its pose
    // without the attack box, so that it hits once.
    static final int F_STAND = 0, F_WALK = 1, F_CROUCH = 2, F_JUMP = 3, F_PUNCH = 4, F_LOW_KICK = 5,
            F_DASH_PUNCH = 6, F_JUMP_KICK = 7, F_UPPERCUT = 8, F_HURT = 9, F_DOWN = 10, F_GUARD = 11,
            F_CHARGE = 12, F_FIRE = 13, F_DISC = 14, F_ROCK = 15, F_BLAST = 16, F_HOLD = 17, F_SUPER = 18,
            F_GRAB = 19, F_THROW = 20, F_PUNCH_POSE = 21, F_LOW_KICK_POSE = 22, F_DASH_PUNCH_POSE = 23,
            F_JUMP_KICK_POSE = 24, F_UPPERCUT_POSE = 25, F_SUPER_POSE = 26, F_GRAB_POSE = 27, F_BREATHE = 28;

    static Frame[] fighterFrames() {
        // The poses are attack frames without their attack box. They go after the 21 frames, so
        // pose i is frame 21 + i, as F_PUNCH_POSE (21) to F_BREATHE (28) count.
        Frame[] poses = {
            standing().part(ARM, 8, -48),
            crouching().part(LEG, 10, -10),
            standing().part(LONG_ARM, 8, -50),
            new Frame().part(TUCK, -10, -50).part(HEAD, -6, -62).part(LEG, 8, -20).body(-10, -62, 10, 0),
            standing().part(ARM, 8, -56).part(RAISED_ARM, 34, -82),
            standing().part(LONG_ARM, 8, -56),
            standing().part(ARM, 8, -40),
            new Frame().part(TORSO, -10, -49).part(HEAD, -6, -61).body(-10, -62, 10, 0)};
        // This order must match F_STAND (0) to F_THROW (20). The punch box runs 8 to 40 ahead, so
        // an opponent standing 44 away, whose body starts at 34, is reached.
        Frame[] frames = {
            standing(),
            new Frame().part(TORSO, -9, -50).part(HEAD, -4, -62).body(-10, -62, 10, 0),
            crouching(),
            new Frame().part(TUCK, -10, -50).part(HEAD, -6, -62).body(-10, -62, 10, 0),
            strike(poses[0], 8, -64, 40, -42, LIGHT_HIGH),
            strike(poses[1], 10, -12, 42, -2, LIGHT_LOW),
            strike(poses[2], 8, -64, 48, -40, HEAVY),
            strike(poses[3], 8, -24, 40, -10, HEAVY_LOW),
            strike(poses[4], 8, -84, 40, -48, LAUNCH),
            new Frame().part(TORSO, -12, -50).part(HEAD, -14, -60).body(-10, -62, 10, 0),
            new Frame().part(LYING, -26, -14).body(-26, -14, 26, 0),
            standing().part(RAISED_ARM, 8, -62),
            new Frame().part(AURA, -15, -66).part(TORSO, -10, -50).part(HEAD, -6, -62).body(-10, -62, 10, 0),
            standing().part(ARM, 8, -48).second(34, -48, 40, -44, NO_HIT),
            new Frame().part(DISC, -7, -47).second(-7, -47, 7, -33, LIGHT_HIGH),
            new Frame().part(ROCK, -8, -16),
            new Frame().part(BLAST, -40, -70),
            new Frame().part(HOLD, -10, -50),
            strike(poses[5], 8, -72, 120, 0, LAUNCH),
            strike(poses[6], 8, -50, 40, -30, LIGHT_HIGH),
            new Frame().part(TORSO, -10, -50).part(HEAD, -6, -62).part(RAISED_ARM, -3, -84).body(-10, -62, 10, 0)};
        // Frames 0 to 20 keep their numbers, and the poses follow them.
        Frame[] all = java.util.Arrays.copyOf(frames, frames.length + poses.length);
        System.arraycopy(poses, 0, all, frames.length, poses.length);
        return all;
    }

    static Frame strike(Frame pose, int left, int top, int right, int bottom, int colour) {
        // The strike frame takes the pose's body box and parts. The part arrays are shared, and
        // nothing changes them afterwards.
        Frame frame = new Frame().body(pose.body[0], pose.body[1], pose.body[2], pose.body[3]);
        frame.parts.addAll(pose.parts);
        return frame.second(left, top, right, bottom, colour);
    }

    // The fighters' sequences: the numbers the scripts play (op 6); 47, 51 and 53 leave an afterimage trail.
    static final int S_IDLE = 0, S_WALK = 1, S_WALK_BACK = 2, S_JUMP = 3, S_CROUCH = 4, S_PUNCH = 5, S_LOW_KICK = 6,
            S_HURT_HIGH = 7, S_HURT_LOW = 8, S_DOWN = 9, S_GET_UP = 10, S_GUARD = 11, S_CHARGE = 12, S_FIRE = 13,
            S_DOUBLE_FIRE = 14, S_ROCK = 15, S_BLAST = 16, S_SUPER = 17, S_DISC_THROW = 18, S_DISC = 19,
            S_DISC_BACK = 20, S_GRAB = 21, S_HOLD = 22, S_THROW = 23, S_DASH_PUNCH = 47, S_JUMP_KICK = 51,
            S_UPPERCUT = 53;

    static int[][] fighterSequences() {
        // There are 54 entries so that 47, 51 and 53 exist; every number not set below plays the
        // idle loop.
        int[][] sequences = new int[54][];
        for (int i = 0; i < sequences.length; i++) {
            sequences[i] = new int[] {F_STAND, 5, F_BREATHE, 5};
        }
        sequences[S_WALK] = new int[] {F_WALK, 2, F_STAND, 2};
        sequences[S_WALK_BACK] = new int[] {F_WALK, 2, F_STAND, 2};
        sequences[S_JUMP] = new int[] {F_JUMP, 20};
        sequences[S_CROUCH] = new int[] {F_CROUCH, 10};
        // A 3-tick wind-up, the attack frame for 1 tick, then the pose without a box, so the punch
        // hits only once.
        sequences[S_PUNCH] = new int[] {F_STAND, 3, F_PUNCH, 1, F_PUNCH_POSE, 2, F_STAND, 1};
        sequences[S_LOW_KICK] = new int[] {F_CROUCH, 3, F_LOW_KICK, 1, F_LOW_KICK_POSE, 2, F_CROUCH, 1};
        sequences[S_HURT_HIGH] = new int[] {F_HURT, 4};
        sequences[S_HURT_LOW] = new int[] {F_HURT, 4};
        sequences[S_DOWN] = new int[] {F_DOWN, 12};
        sequences[S_GET_UP] = new int[] {F_CROUCH, 3};
        sequences[S_GUARD] = new int[] {F_GUARD, 10};
        sequences[S_CHARGE] = new int[] {F_CHARGE, 2, F_STAND, 1};
        sequences[S_FIRE] = new int[] {F_FIRE, 2, F_STAND, 3};
        sequences[S_DOUBLE_FIRE] = new int[] {F_FIRE, 2, F_STAND, 2, F_FIRE, 2, F_STAND, 2};
        sequences[S_ROCK] = new int[] {F_ROCK, 40};
        sequences[S_BLAST] = new int[] {F_BLAST, 8};
        sequences[S_SUPER] = new int[] {F_SUPER_POSE, 1, F_SUPER, 1, F_SUPER_POSE, 6};
        sequences[S_DISC_THROW] = new int[] {F_FIRE, 3, F_STAND, 5, F_BREATHE, 5};
        sequences[S_DISC] = new int[] {F_DISC, 4};
        sequences[S_DISC_BACK] = new int[] {F_DISC, 4};
        sequences[S_GRAB] = new int[] {F_STAND, 3, F_GRAB, 1, F_GRAB_POSE, 2, F_STAND, 1};
        sequences[S_HOLD] = new int[] {F_HOLD, 30};
        sequences[S_THROW] = new int[] {F_THROW, 10};
        sequences[S_DASH_PUNCH] = new int[] {F_WALK, 3, F_DASH_PUNCH, 1, F_DASH_PUNCH_POSE, 3};
        sequences[S_JUMP_KICK] = new int[] {F_JUMP_KICK_POSE, 2, F_JUMP_KICK, 1, F_JUMP_KICK_POSE, 17};
        sequences[S_UPPERCUT] = new int[] {F_CROUCH, 3, F_UPPERCUT, 1, F_UPPERCUT_POSE, 4, F_CROUCH, 1};
        return sequences;
    }

    // animation.bin and gfxdata.bin: 0 and 1 the fighters (palette modules), 2 the HUD, 5 effects (PNG modules).
    static void writeAnimations() throws IOException {
        // Both fighters share one entry, so the scripts play the same sequence numbers for either
        // fighter.
        byte[] fighter = animation(fighterFrames(), fighterSequences());
        Frame[] hudFrames = {
            new Frame().part(0, 0, 0), new Frame().part(1, 0, 0), new Frame().part(2, -12, -10),
            new Frame().part(3, -15, -2)};
        // HUD sequences 2 and 3 both play frame 2.
        byte[] hud = animation(hudFrames, new int[][] {{0, 10}, {1, 10}, {2, 10}, {2, 10}, {3, 10}});
        Frame[] effectFrames = {
            new Frame().part(0, -6, -4).second(-6, -4, 6, 4, LIGHT_HIGH), new Frame().part(1, -8, -8),
            new Frame().part(2, -6, -6), new Frame().part(3, -10, -10)};
        // Sequence 0 is the shot, whose frame has a light high box. Sequence 1 is the shot after a
        // hit, and 6 and 7 are the sparks the battle test looks for.
        byte[] effects = animation(effectFrames,
                new int[][] {{0, 4}, {1, 4}, {1, 4}, {1, 4}, {1, 4}, {1, 4}, {2, 3}, {3, 4}});
        List<byte[]> animations = new ArrayList<>();
        animations.add(fighter);
        animations.add(fighter);
        animations.add(hud);
        // Entries 3 and 4 are empty because scene.bin never requests them.
        animations.add(new byte[0]);
        animations.add(new byte[0]);
        animations.add(effects);
        save("animation.bin", indexed(animations));

        Buf fighterGfx = new Buf();
        for (int[] module : FIGHTER_MODULES) {
            // Palette-module entries list only each module's width and height; the pixels are in
            // the .ezi file.
            fighterGfx.u8(module[0]).u8(module[1]);
        }
        List<byte[]> graphics = new ArrayList<>();
        for (int image = 0; image < 2; image++) {
            // Mode 1, a zero byte, image number 0 or 1, then the module count.
            graphics.add(new Buf().u8(1).u8(0).u8(image).packed(FIGHTER_MODULES.length).bytes(fighterGfx.toByteArray())
                    .toByteArray());
        }
        graphics.add(pngModules(2, new int[] {0, 0, 24, 24}, new int[] {24, 0, 24, 24}, new int[] {48, 0, 24, 10},
                new int[] {48, 10, 30, 4}));
        // Entries 3 and 4 are empty to line up with animation.bin.
        graphics.add(new byte[0]);
        graphics.add(new byte[0]);
        graphics.add(pngModules(3, new int[] {0, 0, 12, 8}, new int[] {12, 0, 16, 16}, new int[] {28, 0, 12, 12},
                new int[] {40, 0, 20, 20}));
        // Image numbers index this list: 0 and 1 are the fighters' .ezi files, 2 the HUD and 3 the
        // effects.
        String[] paths = {"/fighter0.ezi", "/fighter1.ezi", "/hud.png", "/effects.png"};
        List<byte[]> pathEntries = new ArrayList<>();
        for (String path : paths) {
            pathEntries.add(new Buf().utf(path).toByteArray());
        }
        // The graphics table and the path table follow each other in one file.
        save("gfxdata.bin", new Buf().bytes(indexed(graphics)).bytes(indexed(pathEntries)).toByteArray());

        // Palette 0 draws the fighter, palette 1 its afterimage trail.
        ezi("fighter0.ezi", 2, new int[][] {{0, 0xF25E, 0xFFC9, 0xF139}, {0, 0xF9BF, 0xFFEC, 0xF8AF}}, FIGHTER_MODULES);
        // 0xFD22 draws as 0xDD2222, the colour the battle test reads on the opponent.
        ezi("fighter1.ezi", 2, new int[][] {{0, 0xFD22, 0xFFC9, 0xF811}, {0, 0xFF99, 0xFFEC, 0xFFAA}}, FIGHTER_MODULES);
        // The boxes given to pngModules(2, ...) cut this image into two icons, a grey block and
        // the 0x203018 shadow strip.
        png("hud.png", 78, 24,
                new int[] {0, 0, 24, 24, 0xFF2255EE}, new int[] {6, 4, 12, 12, 0xFFFFCC99},
                new int[] {24, 0, 24, 24, 0xFFDD2222}, new int[] {30, 4, 12, 12, 0xFFFFCC99},
                new int[] {48, 0, 24, 10, 0xFF999999}, new int[] {48, 10, 30, 4, 0xFF203018});
        png("effects.png", 60, 20,
                new int[] {0, 0, 12, 8, 0xFFFFA000}, new int[] {12, 0, 16, 16, 0xFFFFFFFF},
                new int[] {28, 0, 12, 12, 0xFFFFFF40}, new int[] {40, 0, 20, 20, 0xFFFF4020});
    }

    // Move scripts (Actor.runScript): an op byte and its little-endian short arguments.
    static final class Script extends Buf {
        /**
         * The op byte is followed by each argument as a little-endian short, so -4 is written as
         * 0xFC 0xFF.
         */
        Script op(int code, int... args) {
            u8(code);
            for (int arg : args) {
                le16(arg);
            }
            return this;
        }

        // Op 0: the block runs only when every listed condition (Actor.checkConditions) holds.
        Script when(int[] conditions, Script block) {
            // Three 32-bit words hold conditions 0 to 95. Condition c sets bit c & 31 of word c >>
            // 5, so HIT (45) is bit 13 of word 1.
            int[] bits = new int[3];
            for (int condition : conditions) {
                bits[condition >> 5] |= 1 << (condition & 31);
            }
            // The block's byte length lets a failed check skip the block; a block can be at most
            // 65535 bytes.
            u8(0).le32(bits[0]).le32(bits[1]).le32(bits[2]).le16(block.size());
            bytes(block.toByteArray());
            return this;
        }

        Script when(int condition, Script block) {
            return when(new int[] {condition}, block);
        }

        // Op 3 starts the action, op 1 ends the running part.
        Script start(int action) {
            return op(3, action).op(1);
        }

        Script play(int sequence) {
            return op(6, sequence);
        }

        Script flags(int flags) {
            return op(9, flags);
        }

        Script trigger(int trigger) {
            return op(8, trigger);
        }
    }

    static Script script() {
        return new Script();
    }

    // Conditions (Actor.checkConditions); HIT_LANDED is inputBits, set when this action's hit lands.
    static final int FINISHED = 0, DELAY_OVER = 1, HIT_LANDED = 8, ON_GROUND = 21, UNDER_ATTACK_BACK = 22,
            STEP_FORWARD = 25, STEP_BACK = 26, GUARD_KEY = 27, JUMP_KEY = 29, UP_BACK = 31, UP_FORWARD = 33,
            BACK = 35, FORWARD = 37, ATTACK = 39, DUCK = 41, DASH = 43, HIT = 45, PHASE_1 = 48,
            FIRE_PRESSED = 50, RELEASED_WEAK = 51, RELEASED_SHOT = 52, RELEASED_DROP = 55, RELEASED_FULL = 58,
            RETURNING = 70, CAUGHT = 71;

    // Action flags (op 9): 1 hittable, 16 attacking, 64 faces the opponent, 2048 guards;
    // 8192 low, 16384 airborne, 32768 high attack (read by the computer opponent).
    static final int HITTABLE = 1, ATTACKING = 16, FACING = 64, GUARDING = 2048, LOW = 8192, AIRBORNE = 16384,
            HIGH = 32768;

    // Triggers (op 8), read by the opponent's state machine: 0 stands, 1 moves, 2 crouches, 3 jumps,
    // 5 attacks, 6 special move, 7 hit, guarding or down.
    static final int T_STAND = 0, T_MOVE = 1, T_CROUCH = 2, T_JUMP = 3, T_ATTACK = 5, T_SPECIAL = 6, T_HIT = 7;

    // The actions of the one move set; their numbers are the indices in the action table.
    static final int STAND = 0, WALK = 1, WALK_BACK = 2, JUMP = 3, JUMP_FORWARD = 4, JUMP_BACK = 5, CROUCH_DOWN = 6,
            PUNCH = 7, LOW_KICK = 8, DASH_PUNCH = 9, JUMP_KICK = 10, UPPERCUT = 11, GUARD = 12, GUARD_HIT = 13,
            HURT_LOW = 14, HURT_HIGH = 15, KNOCKED_DOWN = 16, LAUNCHED = 17, GET_UP = 18, STEP = 19, STEP_AWAY = 20,
            CHARGE = 21, FIRE = 22, DROP_FIRE = 23, SUPER = 24, DISC_THROW = 25, GRAB = 26, THROW = 27, LIFT_GRAB = 28,
            LIFT = 29, SEIZED = 30, THROWN = 31, THROW_END = 32, ACTIONS = 33;
    /**
     * 99 is past every action number (0 to 32) and marks reaction slots that no action answers.
     */
    static final int NONE = 99;

    // What the keys start from a free stance, first match first: {conditions..., action}.
    static final int[][] INPUTS = {
        {GUARD_KEY, GUARD}, {UNDER_ATTACK_BACK, GUARD}, {STEP_FORWARD, STEP}, {STEP_BACK, STEP_AWAY},
        {FORWARD, HIT, GRAB}, {BACK, HIT, LIFT_GRAB}, {FORWARD, ATTACK, DISC_THROW}, {DUCK, HIT, UPPERCUT},
        {HIT, PUNCH}, {ATTACK, LOW_KICK}, {DASH, DASH_PUNCH}, {FIRE_PRESSED, CHARGE},
        {JUMP_KEY, FORWARD, JUMP_FORWARD}, {JUMP_KEY, BACK, JUMP_BACK}, {UP_FORWARD, JUMP_FORWARD},
        {UP_BACK, JUMP_BACK}, {JUMP_KEY, JUMP}, {DUCK, CROUCH_DOWN}, {FORWARD, WALK}, {BACK, WALK_BACK}};

    // The every-frame part of a free stance: start what the keys ask for; while its own keys
    // are held, `self` goes on with `going`; when they are let go, it stands.
    static Script dispatch(int self, Script going) {
        Script part = script();
        // Order matters because the first match ends the part. Combinations come before their
        // single keys: forward with hit (the grab) before the plain punch, and jump with a
        // direction before the plain jump.
        for (int[] input : INPUTS) {
            int action = input[input.length - 1];
            // The last number of a row is the action, and the rest are its conditions.
            int[] conditions = java.util.Arrays.copyOf(input, input.length - 1);
            if (action == self) {
                // going.op(1) appends to the caller's script, so each call needs a new `going`. On
                // its own keys the action goes on instead of starting itself again.
                part.when(conditions, going.op(1));
            } else {
                part.when(conditions, script().start(action));
            }
        }
        // When no key matches, a moving or crouching fighter stands; Stand just goes on.
        if (self != STAND) {
            part.start(STAND);
        }
        return part;
    }

    // An action that plays a sequence once and then stands; `every` runs every frame before that.
    static Script[] once(int sequence, int flags, int trigger, Script start, Script every) {
        // Every action has three parts: the start part, the every-frame part, and the end part,
        // which is empty here.
        return new Script[] {start.play(sequence).flags(flags).trigger(trigger),
            every.when(FINISHED, script().start(STAND)), script()};
    }

    static Script[] once(int sequence, int flags, int trigger, Script start) {
        return once(sequence, flags, trigger, start, script());
    }

    static Script[][] moveSet() {
        Script[][] actions = new Script[ACTIONS][];
        // Stand names the reactions the code starts itself (op 2) and drops a charge left over (op 52).
        Script stand = script().op(2, 2, GUARD_HIT).op(2, 3, HURT_LOW).op(2, 4, HURT_HIGH).op(2, 5, KNOCKED_DOWN)
                .op(2, 6, LAUNCHED).op(2, 7, NONE).op(2, 8, NONE).op(2, 9, NONE).op(2, 10, NONE).op(2, 11, NONE)
                .op(2, 12, THROWN).op(2, 13, NONE).op(2, 14, THROWN).op(2, 16, SEIZED).op(2, 17, NONE)
                .op(52, -1).play(S_IDLE).flags(HITTABLE | FACING).trigger(T_STAND);
        // Op 2 slot n names the action the code starts for reaction n, read back as actionIds[n]:
        // 2 guard hit, 3 hurt low, 4 hurt high, 5 knocked down, 6 launched, 16 seized.
        actions[STAND] = new Script[] {stand, dispatch(STAND, script()), script()};
        actions[WALK] = new Script[] {script().play(S_WALK).flags(HITTABLE | FACING).trigger(T_MOVE),
            dispatch(WALK, script().op(4, 4, 0)), script()};
        actions[WALK_BACK] = new Script[] {script().play(S_WALK_BACK).flags(HITTABLE | FACING).trigger(T_MOVE),
            dispatch(WALK_BACK, script().op(4, -4, 0)), script()};
        actions[CROUCH_DOWN] = new Script[] {script().play(S_CROUCH).flags(HITTABLE | FACING).trigger(T_CROUCH),
            dispatch(CROUCH_DOWN, script()), script()};
        int[][] jumps = {{JUMP, 0}, {JUMP_FORWARD, 5}, {JUMP_BACK, -5}};
        for (int[] jump : jumps) {
            // The three jumps share the airborne sequence and differ only in op 4's first argument
            // (0, 5, -5). Hit in the air becomes the jump kick, and landing stands.
            actions[jump[0]] = new Script[] {script().play(S_JUMP).op(4, jump[1], 15).flags(HITTABLE).trigger(T_JUMP),
                script().when(HIT, script().start(JUMP_KICK)).when(ON_GROUND, script().start(STAND)), script()};
        }
        actions[JUMP_KICK] = new Script[] {
            script().play(S_JUMP_KICK).flags(HITTABLE | ATTACKING | AIRBORNE).trigger(T_ATTACK),
            script().when(ON_GROUND, script().start(STAND)), script()};
        actions[PUNCH] = once(S_PUNCH, HITTABLE | ATTACKING | HIGH, T_ATTACK, script());
        actions[LOW_KICK] = once(S_LOW_KICK, HITTABLE | ATTACKING | LOW, T_ATTACK, script());
        actions[UPPERCUT] = once(S_UPPERCUT, HITTABLE | ATTACKING | HIGH, T_ATTACK, script());
        // The dash punch moves forward on every frame (op 4 with 8) until its sequence finishes.
        actions[DASH_PUNCH] = once(S_DASH_PUNCH, HITTABLE | ATTACKING | HIGH, T_ATTACK, script(), script().op(4, 8, 0));
        // A step moves once, by 14.
        actions[STEP] = once(S_WALK, HITTABLE, T_MOVE, script().op(4, 14, 0));
        actions[STEP_AWAY] = once(S_WALK_BACK, HITTABLE, T_MOVE, script().op(4, -14, 0));
        // Guard lasts while its key is held, or while an attack comes with back held; then the
        // fighter stands.
        actions[GUARD] = new Script[] {script().play(S_GUARD).flags(HITTABLE | GUARDING | FACING).trigger(T_HIT),
            script().when(GUARD_KEY, script().op(1)).when(UNDER_ATTACK_BACK, script().op(1)).start(STAND), script()};
        actions[GUARD_HIT] = once(S_GUARD, HITTABLE | GUARDING, T_HIT, script());
        actions[HURT_LOW] = once(S_HURT_LOW, HITTABLE, T_HIT, script());
        actions[HURT_HIGH] = once(S_HURT_HIGH, HITTABLE, T_HIT, script());
        // Both downs start with an op 4 push (-6, 8 here, -4, 18 for the launch). The fighter gets
        // up only when it is on the ground and the sequence is done.
        actions[KNOCKED_DOWN] = new Script[] {script().play(S_DOWN).op(4, -6, 8).flags(HITTABLE).trigger(T_HIT),
            script().when(new int[] {ON_GROUND, FINISHED}, script().start(GET_UP)), script()};
        actions[LAUNCHED] = new Script[] {script().play(S_DOWN).op(4, -4, 18).flags(HITTABLE).trigger(T_HIT),
            script().when(new int[] {ON_GROUND, FINISHED}, script().start(GET_UP)), script()};
        actions[GET_UP] = once(S_GET_UP, HITTABLE | FACING, T_HIT, script());
        specials(actions);
        return actions;
    }

    // SCRIPT.pak, resource 0: the action table (start and the lengths of the three parts) and the code.
    static void writeScripts() throws IOException {
        Script[][] actions = moveSet();
        // The table holds the action count, then for each action the start of its code and the
        // lengths of its three parts, all as little-endian shorts.
        Buf table = new Buf().le16(actions.length);
        Buf code = new Buf();
        for (Script[] action : actions) {
            // Code follows in action order, so each start plus its three part lengths gives the
            // next start.
            table.le16(code.size()).le16(action[0].size()).le16(action[1].size()).le16(action[2].size());
            for (Script part : action) {
                code.bytes(part.toByteArray());
            }
        }
        pak("SCRIPT.pak", table.bytes(code.toByteArray()).toByteArray());
    }

    // PROFILE.pak, resource 0: 4 unused bytes, damage per hit code 1-4, per code {unused, knock-back speed},
    // 13 unused bytes.
    static void writeProfile() throws IOException {
        // Damage for hit codes 1 to 4 is 6, 5, 10 and 12.
        Buf profile = new Buf().bytes(new byte[4]).bytes(new byte[] {6, 5, 10, 12});
        // Each code has an unused byte and its knock-back (-8, -8, -12, -14), then 13 zero bytes
        // follow: 29 bytes in all.
        profile.bytes(new byte[] {0, -8, 0, -8, 0, -12, 0, -14}).bytes(new byte[13]);
        pak("PROFILE.pak", profile.toByteArray());
    }

    // A .pak file holding one resource: short count, the starts, the resources.
    static void pak(String name, byte[] resource) throws IOException {
        // One resource, starting at 0 of the data after the table.
        save(name, new Buf().le16(1).le32(0).bytes(resource).toByteArray());
    }

    // Special moves. Charge (0 held) moves energy into the charge (op 35); the release fires
    // by the charge: under chargeThreshold nothing, then the shot, from dropThreshold two shots and
    // the sky drop (op 25), at chargeFull the super: flash (op 29), shake (op 27), centre effect
    // (op 21) with the physics held (ops 30 and 31).
    static void specials(Script[][] actions) {
        // Op 35 runs in the start part and on every frame, so energy keeps moving into the charge
        // while 0 is held. Releases are checked from the largest down, and the first that holds
        // ends the part.
        actions[CHARGE] = new Script[] {script().op(35).play(S_CHARGE).flags(HITTABLE).trigger(T_SPECIAL),
            script().op(35).when(RELEASED_FULL, script().start(SUPER)).when(RELEASED_DROP, script().start(DROP_FIRE))
                    .when(RELEASED_SHOT, script().start(FIRE)).when(RELEASED_WEAK, script().start(STAND)),
            script()};
        actions[FIRE] = once(S_FIRE, HITTABLE, T_SPECIAL, script());
        // The drop release: op 25 with 0, 12 and the rock sequence (15).
        actions[DROP_FIRE] = once(S_DOUBLE_FIRE, HITTABLE, T_SPECIAL, script().op(25, 0, 12, S_ROCK));
        // The flash 0x0FFF shows as 0xFFFFFF. Op 10 with 8 sets the delay that DELAY_OVER waits
        // for. The end part's op 31 lets go of the physics that op 30 held.
        actions[SUPER] = new Script[] {
            script().op(29, 0x0FFF, 3).op(27, 1).op(21, S_BLAST).op(30).op(10, 8).play(S_SUPER)
                    .flags(HITTABLE | ATTACKING | HIGH).trigger(T_SPECIAL),
            script().when(DELAY_OVER, script().start(STAND)), script().op(31)};
        // The returning shot (op 23): level 1 when it turns back, 2 when caught or spent.
        actions[DISC_THROW] = new Script[] {
            script().op(23, 10, 0, S_DISC, S_DISC_BACK).op(10, 40).play(S_DISC_THROW).flags(HITTABLE)
                    .trigger(T_SPECIAL),
            script().when(RETURNING, script().op(49, 1)).when(new int[] {CAUGHT, PHASE_1}, script().start(STAND))
                    .when(DELAY_OVER, script().start(STAND)),
            script()};
        // Throw and lift: a grab that lands (its hit sets inputBits) seizes the opponent (op 16),
        // carries it along (op 19) or lifts it (op 20), lets it go (op 26, op 12: the opponent takes
        // the hit, op 42), and both stand again apart (op 39).
        actions[GRAB] = once(S_GRAB, HITTABLE | ATTACKING | HIGH, T_ATTACK, script(),
                script().when(HIT_LANDED, script().start(THROW)));
        // Like the grab, but a landed hit lifts instead of throwing.
        actions[LIFT_GRAB] = once(S_GRAB, HITTABLE | ATTACKING | HIGH, T_ATTACK, script(),
                script().when(HIT_LANDED, script().start(LIFT)));
        // The thrower lets go after 8 ticks (op 10 with 8), before the seized fighter's own
        // 24-tick delay would move it on to Thrown.
        actions[THROW] = new Script[] {
            script().op(16).op(19, 5, 4, S_HOLD).op(10, 8).play(S_THROW).flags(HITTABLE).trigger(T_SPECIAL),
            script().when(DELAY_OVER, script().op(26).op(12).start(THROW_END)), script()};
        actions[LIFT] = new Script[] {
            script().op(16).op(20, 0, 6, S_HOLD).op(10, 10).play(S_THROW).flags(HITTABLE).trigger(T_SPECIAL),
            script().when(DELAY_OVER, script().op(26).op(12).start(THROW_END)), script()};
        // After 14 ticks, op 39 sets the fighters 70 apart, the gap SpecialsTest checks.
        actions[THROW_END] = new Script[] {script().op(10, 14).play(S_IDLE).flags(HITTABLE).trigger(T_SPECIAL),
            script().when(DELAY_OVER, script().op(39, 70).start(STAND)), script()};
        actions[SEIZED] = new Script[] {script().op(14, 1).op(10, 24).play(S_HURT_HIGH).trigger(T_HIT),
            script().when(DELAY_OVER, script().start(THROWN)), script()};
        // Thrown becomes knocked down when its sequence finishes.
        actions[THROWN] = new Script[] {script().op(14, 0).flags(HITTABLE).op(42, 3, 0).play(S_DOWN).trigger(T_HIT),
            script().when(FINISHED, script().start(KNOCKED_DOWN)), script()};
    }
}
