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

    static final File OUT = new File("src/main/resources");

    public static void main(String[] args) throws Exception {
        OUT.mkdirs();
        writeStrings();
        writeLogo();
        writeSplash();
    }

    // Big-endian (DataInput) and little-endian (.pak) writers, and the packed numbers.
    static final class Buf extends ByteArrayOutputStream {
        Buf u8(int value) {
            write(value);
            return this;
        }

        Buf u16(int value) {
            write(value >> 8);
            write(value);
            return this;
        }

        Buf s32(int value) {
            u16(value >>> 16);
            return u16(value);
        }

        Buf le16(int value) {
            write(value);
            write(value >> 8);
            return this;
        }

        Buf le32(int value) {
            le16(value);
            return le16(value >>> 16);
        }

        Buf packed(int value) {
            if (value < 128) {
                return u8(value);
            }
            return u8(0x80 | value >> 8).u8(value);
        }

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
        Buf out = new Buf().packed(entries.size());
        int start = 0;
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
        int maxRun = 1 << (8 - bitDepth);
        for (int m = 0; m < modules.length; m++) {
            int before = data.size();
            int[] pixels = modules[m];
            for (int i = 2; i < pixels.length; ) {
                int run = 1;
                while (i + run < pixels.length && run < maxRun && pixels[i + run] == pixels[i]) {
                    run++;
                }
                data.u8((run - 1) << bitDepth | pixels[i]);
                i += run;
            }
            lengths[m] = data.size() - before;
        }
        Buf out = new Buf().s32(0x200000).u8(bitDepth).s32(data.size()).u8(palettes.length).u8(palettes[0].length);
        for (int[] palette : palettes) {
            for (int colour : palette) {
                out.u16(colour);
            }
        }
        out.bytes(data.toByteArray());
        for (int length : lengths) {
            out.u16(length);
        }
        save(name, out.toByteArray());
    }

    // string.bin: table 0 (kept empty), table 1 the texts of ids 1024..1040.
    static void writeStrings() throws IOException {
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
        tables.add(new Buf().packed(0).toByteArray());
        tables.add(table.toByteArray());
        save("string.bin", indexed(tables));
    }

    // gameez.png: the loading screen's logo.
    static void writeLogo() throws IOException {
        png("gameez.png", 100, 30, new int[] {0, 0, 100, 30, 0xFFE07000}, new int[] {6, 6, 88, 18, 0xFF202020});
    }

    // splash_large.ezi: one 176x220 module; palette 0 is the title backdrop, palette 1 the menu's.
    static void writeSplash() throws IOException {
        int[][] palettes = {
            {0xF113, 0xF236, 0xFC80, 0xF000},
            {0xF131, 0xF242, 0xF353, 0xF000}};
        ezi("splash_large.ezi", 2, palettes,
                module(176, 220, 0, new int[] {0, 60, 176, 100, 1}, new int[] {38, 85, 100, 40, 2},
                        new int[] {0, 196, 176, 24, 3}));
    }
}
