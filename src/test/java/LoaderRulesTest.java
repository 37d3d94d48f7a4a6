/*
 * Feeds hand-made byte streams to the static readers of BattleCanvas and Animation, and drives the
 * key state through a bare canvas, checking each against the formats MakeResources writes.
 * Phone.start is needed once so the emulator exists for the canvas.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the loaders and the input rest on. */
public class LoaderRulesTest {

    @BeforeClass
    public static void phone() {
        Phone.start();
    }

    private static DataInputStream bytes(int... values) {
        byte[] data = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            data[i] = (byte) values[i];
        }
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    @Test
    public void packedNumbersTakeOneOrTwoBytes() throws Exception {
        DataInputStream in = bytes(0x7F, 0x81, 0x02, 0x05, 0x41, 0x81, 0x00, 0xC1, 0x00);
        // A byte under 0x80 is the value itself; 0x81 0x02 has bit 7 as the two-byte flag and
        // gives (0x01 << 8) | 0x02 = 258.
        assertEquals(127, BattleCanvas.readPackedUnsigned(in));
        assertEquals(258, BattleCanvas.readPackedUnsigned(in));
        assertEquals(5, BattleCanvas.readPackedSigned(in));
        // Signed values are 7 or 15 bits in two's complement: 0x41 = 65 gives 65 - 128 = -63, and
        // 0xC1 0x00 gives 0x4100 - 0x8000 = -16128.
        assertEquals(-63, BattleCanvas.readPackedSigned(in));
        assertEquals(256, BattleCanvas.readPackedSigned(in));
        assertEquals(-16128, BattleCanvas.readPackedSigned(in));
    }

    @Test
    public void littleEndianReaders() {
        ByteArrayInputStream in = new ByteArrayInputStream(new byte[] {(byte) 0xFE, (byte) 0xFF, 1, 2, 3, 4});
        assertEquals(-2, BattleCanvas.readLEShort(in));
        assertEquals(0x04030201, BattleCanvas.readLEInt(in));
    }

    @Test
    public void indexedOffsetSkipsToTheEntry() throws Exception {
        // Three entries of 2, 3 and 1 bytes: the table holds their starts and the end.
        DataInputStream in = bytes(3, 0, 0, 0, 2, 0, 5, 0, 6, 10, 11, 20, 21, 22, 30);
        // Entry 1 starts 2 bytes past the table and ends at 5, so the reader skips 2 and returns
        // its length 3, leaving 20 as the next byte.
        assertEquals(3, BattleCanvas.readIndexedOffset(in, 1));
        assertEquals(20, in.readUnsignedByte());
        in = bytes(3, 0, 0, 0, 2, 0, 5, 0, 6, 10, 11, 20, 21, 22, 30);
        assertEquals(1, BattleCanvas.readIndexedOffset(in, 2));
        assertEquals(30, in.readUnsignedByte());
    }

    @Test
    public void rleRunsFillPixelsAndSkipTransparentOnes() {
        int[] palette = {0, 0xFF112233, 0xFF445566, 0xFF778899};
        // 2 bits of colour: run 3 of colour 1, run 2 transparent, run 1 of colour 3.
        byte[] data = {(byte) (2 << 2 | 1), (byte) (1 << 2), (byte) 3};
        int[] out = {7, 7, 7, 7, 7, 7};
        // Palette entry 0 is 0, and the run of index 0 leaves the two 7s in place rather than
        // writing zeros.
        Animation.decodeRle(data, 0, 3, 2, 2, 3, palette, out);
        assertArrayEquals(new int[] {0xFF112233, 0xFF112233, 0xFF112233, 7, 7, 0xFF778899}, out);
    }

    @Test
    public void keysAreHeldUntilReleasedAndJustPressedForOneSnapshot() {
        BattleCanvas canvas = new BattleCanvas();
        BattleCanvas.clearKeys();
        canvas.keyPressed(-1);
        BattleCanvas.snapshotKeys();
        // Key -1 sets bit 16384; isJustPressed(16388) holds although bit 4 is not down, so it asks
        // whether any bit of the mask was just pressed.
        assertTrue(BattleCanvas.isDown(16384));
        assertTrue(BattleCanvas.isJustPressed(16388));
        assertFalse(BattleCanvas.isDown(4));
        BattleCanvas.snapshotKeys();
        assertTrue(BattleCanvas.isDown(16384));
        assertFalse(BattleCanvas.isJustPressed(16384));
        canvas.keyReleased(-1);
        canvas.keyPressed(42);
        BattleCanvas.snapshotKeys();
        assertFalse(BattleCanvas.isDown(16384));
        assertTrue(BattleCanvas.isJustPressed(2048));
        canvas.keyPressed(99);
        BattleCanvas.snapshotKeys();
        // Mask -1 covers every bit, yet nothing reads as just pressed: 42 was pressed one snapshot
        // earlier and 99 sets no bit.
        assertFalse(BattleCanvas.isJustPressed(-1));
    }
}
