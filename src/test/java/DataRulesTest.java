import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.util.Arrays;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Rules on the packed data the game reads and writes: the PNG images PngCanvas builds in memory,
 * the sheets and palettes ImageBank cuts from a packed buffer, the /menus records Sprite loads and
 * the settings record. The game thread idles (paused) so the direct calls do not race with it.
 */
public class DataRulesTest {
    private static final int RED = 0xFFFF0000;
    private static final int GREEN = 0xFF00FF00;
    private static final int BLUE = 0xFF0000FF;
    private static final int WHITE = 0xFFFFFFFF;
    /** A transparent pixel, whatever colour getRGB reports with alpha 0. */
    private static final int CLEAR = 0;

    @BeforeClass
    public static void startGame() {
        Game.startIdle();
    }

    @Test
    public void pngBuiltInMemoryDecodesToItsPixelsWithIndexZeroClearUnlessOpaque() {
        assertArrayEquals("as drawn", new int[] {CLEAR, RED, GREEN, BLUE, BLUE, RED}, pixels(draw(true), 3, 2));
        assertArrayEquals("opaque: index 0 shows its colour", new int[] {WHITE, RED, GREEN, BLUE, BLUE, RED},
                pixels(draw(false), 3, 2));

        draw(true);
        PngCanvas.fillRect(2, 1, 1, 1, 2);
        assertArrayEquals("a fill off the left edge keeps the pixel beside it",
                new int[] {CLEAR, RED, GREEN, BLUE, BLUE, GREEN}, pixels(PngCanvas.createImage(), 3, 2));
        draw(true);
        PngCanvas.mirrorRows();
        assertArrayEquals("mirrored", new int[] {GREEN, RED, CLEAR, RED, BLUE, BLUE},
                pixels(PngCanvas.createImage(), 3, 2));
        draw(true);
        PngCanvas.flipRows();
        assertArrayEquals("flipped", new int[] {BLUE, BLUE, RED, CLEAR, RED, GREEN},
                pixels(PngCanvas.createImage(), 3, 2));
        draw(true);
        PngCanvas.transposePixels();
        assertArrayEquals("transposed to 2 x 3", new int[] {CLEAR, BLUE, RED, BLUE, GREEN, RED},
                pixels(PngCanvas.createImage(), 2, 3));

        // setPalette copies PNG-order RGB bytes from an offset
        draw(true);
        PngCanvas.setPalette(new byte[] {7, 0, 0, 0, 0, -1, 0, 0, 0, -1, -1, 0, 0}, 1);
        assertArrayEquals("palette replaced", new int[] {CLEAR, GREEN, BLUE, RED, RED, GREEN},
                pixels(PngCanvas.createImage(), 3, 2));
    }

    /**
     * Lays out a 3 x 2 image through every pixel writer: row 0 holds indexes 0 1 2, row 1 holds
     * 3 3 1. setPaletteColor takes red in its lowest byte. The PNG is left open for a transform.
     */
    private static Image draw(boolean transparent) {
        PngCanvas.beginImage(3, 2, 4, transparent);
        PngCanvas.setPaletteColor(0, 0xFFFFFF);
        PngCanvas.setPaletteColor(1, 0x0000FF);
        PngCanvas.setPaletteColor(2, 0x00FF00);
        PngCanvas.setPaletteColor(3, 0xFF0000);
        PngCanvas.setRowData(new byte[] {9, 0, 1, 2}, 1, 0);
        PngCanvas.fillRect(0, 1, 3, 1, 3);
        PngCanvas.setPixel(2, 1, (byte) 1);
        // outside the image: these would land on filter bytes and the zlib framing
        PngCanvas.setPixel(3, 0, (byte) 1);
        PngCanvas.setPixel(-1, 1, (byte) 2);
        PngCanvas.setPixel(0, -1, (byte) 2);
        return PngCanvas.createImage();
    }

    private static int[] pixels(Image image, int width, int height) {
        assertEquals(width, image.getWidth());
        assertEquals(height, image.getHeight());
        int[] argb = new int[width * height];
        image.getRGB(argb, 0, width, 0, 0, width, height);
        for (int i = 0; i < argb.length; i++) {
            if (argb[i] >>> 24 == 0) {
                argb[i] = CLEAR;
            }
        }
        return argb;
    }

    @Test
    public void imageBankCutsASheetRowMajorAndSwapsInASharedPalette() {
        // Three table entries in 2-byte units: a 4 x 4 sheet, a 2 x 1 image and a spare palette.
        int sheetAt = 8;
        int imageAt = sheetAt + 8 + 16 * 3 + 16;
        int paletteAt = imageAt + 8 + 2 * 3 + 2;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        u16(out, sheetAt / 2, imageAt / 2, paletteAt / 2, 0);
        // opaque (flag 2), sixteen colours, pixel (x, y) holds index 4y + x
        u16(out, 4, 4, 16, 2);
        for (int i = 0; i < 16; i++) {
            out.write(i * 16);
            out.write(255 - i * 16);
            out.write(128);
        }
        for (int i = 0; i < 16; i++) {
            out.write(i);
        }
        // index 0 transparent, pixels 0 1, its own colour 1 is red
        u16(out, 2, 1, 2, 0);
        out.write(new byte[] {10, 20, 30, -1, 0, 0, 0, 1}, 0, 8);
        // the spare palette's colour 1 is blue
        out.write(new byte[] {1, 2, 3, 0, 0, -1}, 0, 6);
        PngCanvas.resourceBuffer = out.toByteArray();
        PngCanvas.resourcePos = 0;
        ImageBank sheet = null;
        ImageBank frames = null;
        try {
            sheet = ImageBank.loadSheet(0, 2, 2, 0);
            assertEquals(4, sheet.getFrameCount());
            for (int frame = 0; frame < 4; frame++) {
                int left = frame % 2 * 2;
                int top = frame / 2 * 2;
                int[] expected = new int[4];
                for (int i = 0; i < 4; i++) {
                    int index = (top + i / 2) * 4 + left + i % 2;
                    expected[i] = 0xFF000000 | index * 16 << 16 | 255 - index * 16 << 8 | 128;
                }
                assertArrayEquals("frame " + frame, expected, pixels(sheet.frames[frame], 2, 2));
            }

            // as the HUD and the kart sprites load: a shared palette, then the image's own
            frames = ImageBank.createFrames(3);
            ImageBank.beginSharedPalette(2);
            ImageBank.setFrame(frames, 0, 1, 0);
            ImageBank.setFrame(frames, 1, 1, 0x2000);
            ImageBank.endSharedPalette();
            ImageBank.setFrame(frames, 2, 1, 0);
            assertArrayEquals("shared palette", new int[] {CLEAR, BLUE}, pixels(frames.frames[0], 2, 1));
            assertArrayEquals("shared palette, mirrored", new int[] {BLUE, CLEAR}, pixels(frames.frames[1], 2, 1));
            assertArrayEquals("own palette again", new int[] {CLEAR, RED}, pixels(frames.frames[2], 2, 1));
        } finally {
            ImageBank.endSharedPalette();
            PngCanvas.releaseBuffer();
            if (sheet != null) {
                sheet.release();
            }
            if (frames != null) {
                frames.release();
            }
        }
    }

    private static void u16(ByteArrayOutputStream out, int... values) {
        for (int value : values) {
            out.write(value & 255);
            out.write(value >> 8 & 255);
        }
    }

    /**
     * src/test/resources/rule-menus holds three groups, name tables listing string 2, and:
     * group 0: a kind-2 item (default 7 for slot 88, layout 500/1000 of 208 high, altY 250/1000),
     * then a kind-1 item; group 1: a kind-2 item (default 9 for slot 89), then kind 4, unknown;
     * group 2: a kind-1 item.
     */
    @Test
    public void loadSpritesStopsAtAnUnknownKindAndWritesDefaultsOnlyWhenAsked() {
        String[] names = Sprite.nameTable;
        String[] altNames = Sprite.altNameTable;
        int[] values = Sprite.valueTable.clone();
        try {
            Sprite.valueTable[88] = -1;
            Sprite.valueTable[89] = -1;
            Sprite[][] groups = Sprite.loadSprites("/rule-menus", false);
            assertEquals("defaults untouched", -1, Sprite.valueTable[88]);
            assertEquals(-1, Sprite.valueTable[89]);
            assertEquals(3, groups.length);
            assertEquals(88, groups[0][0].slot);
            assertEquals(104, groups[0][0].y);
            assertEquals(52, groups[0][0].altY);
            assertEquals(208, groups[0][1].y);
            assertEquals(89, groups[1][0].slot);
            assertNull("the unknown kind", groups[1][1]);
            assertNull("groups after it", groups[2]);
            assertArrayEquals(new String[] {Sprite.stringTable[2]}, Sprite.nameTable);
            assertArrayEquals(new String[] {Sprite.stringTable[2]}, Sprite.altNameTable);
            assertNull("the buffer is released", PngCanvas.resourceBuffer);

            groups = Sprite.loadSprites("/rule-menus", true);
            assertEquals("defaults written", 7, Sprite.valueTable[88]);
            assertEquals(9, Sprite.valueTable[89]);
            assertNull(groups[1][1]);
            assertNull(groups[2]);
        } finally {
            Sprite.nameTable = names;
            Sprite.altNameTable = altNames;
            System.arraycopy(values, 0, Sprite.valueTable, 0, values.length);
        }
    }

    @Test
    public void intsKeepThreeLittleEndianBytesAValue() throws Exception {
        int[] values = {0, 1, 262144, 0x123456, 16777215, -1};
        writeInts("rule_ints", values);
        RecordStore store = RecordStore.openRecordStore("rule_ints", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        assertEquals(18, record.length);
        assertArrayEquals("262144", new byte[] {0, 0, 4}, Arrays.copyOfRange(record, 6, 9));

        int[] read = new int[6];
        assertTrue(readInts("rule_ints", read));
        assertArrayEquals("no sign extension", new int[] {0, 1, 262144, 0x123456, 16777215, 16777215}, read);

        writeInts("rule_ints", new int[] {5, 6});
        read = new int[] {7, 7, 7, 7};
        assertTrue(readInts("rule_ints", read));
        assertArrayEquals("rewritten, and a short record leaves zeros", new int[] {5, 6, 0, 0}, read);

        read = new int[] {7};
        assertFalse("no such store", readInts("rule_none", read));
        assertArrayEquals(new int[] {7}, read);
    }

    private static void writeInts(String name, int[] values) throws Exception {
        Method method = CarRacingGame.class.getDeclaredMethod("writeInts", String.class, int[].class);
        method.setAccessible(true);
        method.invoke(null, name, values);
    }

    private static boolean readInts(String name, int[] values) throws Exception {
        Method method = CarRacingGame.class.getDeclaredMethod("readInts", String.class, int[].class);
        method.setAccessible(true);
        return (Boolean) method.invoke(null, name, values);
    }
}
