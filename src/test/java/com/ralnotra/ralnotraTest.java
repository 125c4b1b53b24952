package com.ralnotra;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import net.minecraft.client.main.Main;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

// A reference cycle that is followed forever hangs rather than fails, hence the timeout.
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class ralnotraTest {

    @TempDir
    Path game;

    // Runs the game stand-in on the test's game folder with the typed lines; returns what it printed.
    private String play(String... lines) throws Exception {
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setIn(new ByteArrayInputStream(String.join("\n", lines).getBytes(UTF_8)));
        System.setOut(new PrintStream(printed, true, UTF_8));
        try {
            Main.main(new String[] { "--gameDir", game.toString() });
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
        return printed.toString(UTF_8);
    }

    private Path asset(String path) throws Exception {
        Path file = game.resolve("resourcepacks/pack/assets/minecraft/" + path);
        Files.createDirectories(file.getParent());
        return file;
    }

    private void font(String name, String providers) throws Exception {
        Files.writeString(asset("font/" + name + ".json"), "{\"providers\":[" + providers + "]}");
    }

    // A sheet of 8x8 cells, each lit at the column of its own index in its row.
    private void sheet(String name, int cols, int rows) throws Exception {
        BufferedImage img = new BufferedImage(cols * 8, rows * 8, BufferedImage.TYPE_INT_ARGB);
        for (int c = 0; c < cols; c++) {
            for (int r = 0; r < rows; r++) img.setRGB(c * 8 + c, r * 8 + 2, 0xff000000);
        }
        ImageIO.write(img, "png", asset("textures/font/" + name + ".png").toFile());
    }

    private Path out(String name) {
        return game.resolve("ralnotra_out").resolve(name);
    }

    @Test
    void exportwritesallsheetsoftheloadedfonts() throws Exception {
        sheet("a", 2, 2);
        font("default", "{\"type\":\"bitmap\",\"file\":\"font/a\",\"chars\":[\"AB\",\"CD\"]},"
                + "{\"type\":\"reference\",\"id\":\"minecraft:second\"},{\"type\":\"space\",\"advances\":{}}");
        font("second", "{\"type\":\"bitmap\",\"file\":\"minecraft:textures/font/a.png\",\"ascent\":5,\"chars\":[\"EF\",\"GH\"]},"
                + "{\"type\":\"reference\",\"id\":\"default\"}");
        String printed = play("/ralnotra", "/ralnotra \"my/font\"");
        assertTrue(printed.contains("[CHAT] done 2 sheets -> " + out("my_font.ttf").toAbsolutePath() + " counts 2 2 1 0 0"), printed);
        assertTrue(Files.exists(out("default.ttf")), printed);
        Font loaded = fontgenTest.load(out("my_font.ttf"));
        for (char c : "ABCDEFGH".toCharArray()) assertTrue(loaded.canDisplay(c), "" + c);
    }

    @Test
    void missingandbadsheetsarereportedandtherestexported() throws Exception {
        sheet("a", 1, 1);
        Files.writeString(asset("textures/font/bad.png"), "not a png");
        font("default", "{\"type\":\"reference\",\"id\":\"gone\"},"
                + "{\"type\":\"bitmap\",\"file\":\"font/none\",\"chars\":[\"X\"]},"
                + "{\"type\":\"bitmap\",\"file\":\"font/bad\",\"chars\":[\"Y\"]},"
                + "{\"type\":\"bitmap\",\"file\":\"font/a\",\"chars\":[\"A\"]}");
        String printed = play("/ralnotra");
        assertTrue(printed.contains("missing font json: minecraft:font/gone.json"), printed);
        assertTrue(printed.contains("missing tex: minecraft:textures/font/none.png"), printed);
        assertTrue(printed.contains("bad img minecraft:textures/font/bad.png"), printed);
        assertTrue(printed.contains("done 1 sheets"), printed);
    }

    @Test
    void nobitmapwritesnothing() throws Exception {
        font("default", "{\"type\":\"space\",\"advances\":{}},{\"type\":\"ttf\",\"file\":\"x.ttf\"},{\"type\":\"unihex\"}");
        String printed = play("/ralnotra");
        assertTrue(printed.contains("no bitmaps found 0/0/1/1/1"), printed);
        assertFalse(Files.exists(out("default.ttf")));
    }

    @Test
    void nulcelltakesacolumnandaddsnoglyph() throws Exception {
        sheet("a", 3, 1);
        font("default", "{\"type\":\"bitmap\",\"file\":\"font/a\",\"chars\":[\"A\\u0000C\"]}");
        play("/ralnotra");
        Font loaded = fontgenTest.load(out("default.ttf"));
        assertFalse(loaded.canDisplay(0));
        // C is cut from the third column, lit at x = 2: advance (2 + 2) * 128.
        assertEquals(512f, fontgenTest.advance(loaded, 'C'));
    }

    @Test
    void sheetwhosecellsdifferfromitsheightisscaledtoitspixels() throws Exception {
        sheet("a", 1, 1);
        font("default", "{\"type\":\"bitmap\",\"file\":\"font/a\",\"height\":16,\"chars\":[\"A\"]}");
        play("/ralnotra");
        Font loaded = fontgenTest.load(out("default.ttf"));
        // Ascent 15 of 16 is 7 of the 8 pixel rows, one pixel 128 units: row 2 spans 640 to 512.
        Rectangle2D box = loaded.createGlyphVector(new FontRenderContext(null, false, false), "A").getGlyphOutline(0).getBounds2D();
        assertEquals(-640, box.getMinY());
        assertEquals(-512, box.getMaxY());
    }
}
