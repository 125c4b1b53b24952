/*
 * Each test registers 8x8 bitmap cells with fontgen.addglyph, saves a TrueType file into the
 * test's temporary folder, and reads it back through AWT's Font, for character coverage and
 * advances, or as raw bytes, for directory order and checksum; ralnotraTest reuses load and
 * advance.
 */
package com.ralnotra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class fontgenTest {

    @TempDir
    Path dir;

    // An 8x8 cell with one lit pixel in column litcol, or blank when litcol is negative.
    private static BufferedImage cell(int litcol) {
        BufferedImage img = new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB);
        // A new ARGB image is all transparent zeros, so only this opaque pixel at row 3 is lit.
        if (litcol >= 0) img.setRGB(litcol, 3, 0xff000000);
        return img;
    }

    private Path save(fontgen gen) throws Exception {
        Path file = dir.resolve("t.ttf");
        // With 1024 and 8 here, each cell pixel comes out as 128 font units, as the advance checks
        // below expect.
        gen.save(file, 1024, 8);
        return file;
    }

    // At size 1024 on a 1024-unit em, one pixel is one font unit.
    static Font load(Path file) throws Exception {
        return Font.createFont(Font.TRUETYPE_FONT, file.toFile()).deriveFont(1024f);
    }

    static float advance(Font font, int cp) {
        return font.createGlyphVector(new FontRenderContext(null, false, false), Character.toChars(cp))
                .getGlyphMetrics(0).getAdvance();
    }

    @Test
    void savedfontdisplaysregisteredcharacters() throws Exception {
        fontgen gen = new fontgen();
        gen.addglyph('A', cell(1), 8, 8, 7);
        gen.addglyph('B', cell(2), 8, 8, 7);
        gen.addglyph('z', cell(3), 8, 8, 7);
        Font font = load(save(gen));
        assertTrue(font.canDisplay('A') && font.canDisplay('B') && font.canDisplay('z'));
        assertFalse(font.canDisplay('C'));
    }

    @Test
    void firstregistrationwinsandblankglyphadvanceshalfcell() throws Exception {
        fontgen gen = new fontgen();
        gen.addglyph('A', cell(5), 8, 8, 7);
        // Had this blank cell replaced the first, 'A' would advance 512 like the space instead of
        // 896.
        gen.addglyph('A', cell(-1), 8, 8, 7);
        gen.addglyph(' ', cell(-1), 8, 8, 7);
        Font font = load(save(gen));
        // A lit glyph advances one column past its rightmost lit pixel: (5 + 2) * 128.
        assertEquals(896f, advance(font, 'A'));
        // The blank space has no lit column: 4 * 128 = 512, half the 8-pixel cell.
        assertEquals(512f, advance(font, ' '));
    }

    @Test
    void codepointabovebmpgetsnocmapentry() throws Exception {
        fontgen gen = new fontgen();
        gen.addglyph(0x1F600, cell(1), 8, 8, 7);
        gen.addglyph('A', cell(1), 8, 8, 7);
        Font font = load(save(gen));
        assertTrue(font.canDisplay('A'));
        // Cut to 16 bits it would land on U+F600.
        assertFalse(font.canDisplay(0xF600));
    }

    @Test
    void wholefilechecksumcomestomagicandtablesaresorted() throws Exception {
        fontgen gen = new fontgen();
        gen.addglyph('A', cell(1), 8, 8, 7);
        ByteBuffer bytes = ByteBuffer.wrap(Files.readAllBytes(save(gen)));
        // Readers binary-search the directory, so its 16-byte records are sorted by tag.
        for (int i = 1; i < bytes.getShort(4); i++) {
            // Records start after the 12-byte offset table, whose table count sits at offset 4;
            // each record begins with its four-byte tag.
            assertTrue(bytes.getInt(12 + 16 * (i - 1)) < bytes.getInt(12 + 16 * i), "record " + i);
        }
        // The loop reads big-endian 32-bit words, so the file length must be a multiple of four or
        // the last getInt throws BufferUnderflowException.
        long sum = 0;
        while (bytes.hasRemaining()) sum += bytes.getInt() & 0xFFFFFFFFL;
        assertEquals(0xB1B0AFBAL, sum & 0xFFFFFFFFL);
    }
}
