/*
 * Exports the game's bitmap fonts as one TrueType file from a client-side command. The constructor
 * hooks up command registration, and each run of the command calls export, which owns its own
 * queue, visited set, provider counters and tallest cell height. Starting at minecraft:default,
 * export reads each font JSON, follows reference providers breadth-first, and hands every bitmap
 * provider to loadbitmap to decode its texture. It then passes the image to addbitmap, which
 * slices it into per-character cells for gen.addglyph, and finally calls gen.save once. msg
 * reports progress to chat or, with no player, to standard output.
 */
package com.ralnotra;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.common.NeoForge;

@Mod("ralnotra")
public class ralnotra {

    private static final Gson gson = new Gson();

    /**
     * Fallback provider height when the JSON gives none, and the starting value for the tallest
     * cell, so save gets at least 8.
     */
    private static final int defaultcell = 8;

    public ralnotra(IEventBus bus) {
        // Only the game event bus is used; the command exists once the client gathers its
        // commands.
        NeoForge.EVENT_BUS.addListener(this::registercommands);
    }

    private void registercommands(RegisterClientCommandsEvent event) {
        // Bare /ralnotra writes default.ttf, while /ralnotra <outname> takes a single word or a
        // quoted string as the file name. Both forms return 1 as the success count.
        event.getDispatcher().register(Commands.literal("ralnotra")
                .executes(ctx -> {
                    export("default");
                    return 1;
                })
                .then(Commands.argument("outname", StringArgumentType.string())
                        .executes(ctx -> {
                            export(StringArgumentType.getString(ctx, "outname"));
                            return 1;
                        })
                )
        );
    }

    /**
     * Each call builds a fresh fontgen, so separate runs never share glyphs. The file is written
     * only after every reachable font has been read without an exception.
     */
    private void export(String outname) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.getResourceManager() == null) {
            msg("wait for resources to load");
            return;
        }
        ResourceManager rm = mc.getResourceManager();
        // The folder sits in the game directory, and createDirectories succeeds when it already
        // exists.
        Path outdir = mc.gameDirectory.toPath().resolve("ralnotra_out");
        try {
            Files.createDirectories(outdir);
        } catch (IOException e) {
            msg("cant make out the dir: " + e.getMessage());
            return;
        }

        fontgen gen = new fontgen();
        int maxcell = defaultcell;
        List<String> processed = new ArrayList<>();
        // bitmap,reference,space,ttf,other
        int[] counts = new int[5];

        // visited stops reference cycles and repeats: a font reached through two references is
        // read only once.
        Set<ResourceLocation> visited = new HashSet<>();
        Deque<ResourceLocation> queue = new ArrayDeque<>();
        queue.add(ResourceLocation.fromNamespaceAndPath("minecraft", "default"));

        try {
            while (!queue.isEmpty()) {
                ResourceLocation fontid = queue.poll();
                if (!visited.add(fontid)) continue;

                ResourceLocation jsonloc = ResourceLocation.fromNamespaceAndPath(
                        fontid.getNamespace(), "font/" + fontid.getPath() + ".json");
                Optional<Resource> jsonres = rm.getResource(jsonloc);
                if (jsonres.isEmpty()) {
                    msg("missing font json: " + jsonloc);
                    continue;
                }
                JsonObject json;
                try (InputStream is = jsonres.get().open()) {
                    json = gson.fromJson(new InputStreamReader(is, StandardCharsets.UTF_8), JsonObject.class);
                }
                JsonArray provs = json.getAsJsonArray("providers");
                // A font file with no providers array contributes nothing and is skipped.
                if (provs == null) continue;

                for (JsonElement el : provs) {
                    JsonObject o = el.getAsJsonObject();
                    String type = o.get("type").getAsString();
                    switch (type) {
                        case "bitmap" -> {
                            counts[0]++;
                            BitmapResult r = loadbitmap(rm, o);
                            // A sheet that failed to load moves on to the next provider, and
                            // loadbitmap has already reported why.
                            if (r == null) continue;
                            int cellpx = addbitmap(gen, r.img, r.chars, r.cellheight, r.ascent);
                            // Tracks the tallest pixel cell across all sheets; save uses it
                            // together with the fixed 1024.
                            if (cellpx > maxcell) maxcell = cellpx;
                            processed.add(r.texloc + " (" + r.cellheight + "px/a=" + r.ascent + ")");
                        }
                        case "reference" -> {
                            counts[1]++;
                            String id = o.get("id").getAsString();
                            // New ids go to the back of the queue, so fonts are read
                            // breadth-first, and any already visited id is dropped when it is
                            // polled.
                            queue.add(ResourceLocation.parse(id));
                        }
                        case "space" -> counts[2]++;
                        case "ttf" -> counts[3]++;
                        default -> counts[4]++;
                    }
                }
            }
        } catch (Exception e) {
            msg("error: " + e);
            e.printStackTrace();
            return;
        }

        if (processed.isEmpty()) {
            // Counts are printed as bitmap/reference/space/ttf/other, so it is clear which
            // provider kinds were present.
            msg("no bitmaps found " + counts[0] + "/" + counts[1] + "/" + counts[2] + "/" + counts[3] + "/" + counts[4]);
            return;
        }

        // The name is sanitised first, so "my font!" becomes my_font_.ttf.
        Path outfile = outdir.resolve(safe(outname) + ".ttf");
        try {
            gen.save(outfile, 1024, maxcell);
            msg("done " + processed.size() + " sheets -> " + outfile.toAbsolutePath()
                    + " counts " + counts[0] + " " + counts[1] + " " + counts[2] + " " + counts[3] + " " + counts[4]);
        } catch (IOException e) {
            msg("write error: " + e.getMessage());
            e.printStackTrace();
        }
    }

    private record BitmapResult(BufferedImage img, JsonArray chars, int cellheight, int ascent, ResourceLocation texloc) {}

    private static BitmapResult loadbitmap(ResourceManager rm, JsonObject o) {
        // With no height the cell is 8 and the ascent defaults to height minus one, which is 7. An
        // ascent above the height is capped, so height 9 with ascent 12 gives 9.
        int cellheight = o.has("height") ? o.get("height").getAsInt() : defaultcell;
        int ascent = o.has("ascent") ? o.get("ascent").getAsInt() : cellheight - 1;
        if (ascent > cellheight) ascent = cellheight;
        String file = o.get("file").getAsString();
        ResourceLocation texloc = resolvefonttexture(file);
        Optional<Resource> texres = rm.getResource(texloc);
        if (texres.isEmpty()) {
            msg("missing tex: " + texloc);
            return null;
        }
        try (InputStream is = texres.get().open()) {
            // ImageIO.read returns null rather than throwing when no installed reader accepts the
            // data.
            BufferedImage img = ImageIO.read(is);
            if (img == null) {
                msg("bad img " + texloc);
                return null;
            }
            JsonArray chars = o.getAsJsonArray("chars");
            return new BitmapResult(img, chars, cellheight, ascent, texloc);
        } catch (IOException e) {
            msg("io error " + texloc + " " + e.getMessage());
            return null;
        }
    }

    /**
     * Expands a provider's file value to a texture location. For example, "font/ascii.png" becomes
     * minecraft:textures/font/ascii.png and "foo:bar" becomes foo:textures/bar.png. Text before
     * the first colon is the namespace, and minecraft is the default.
     */
    private static ResourceLocation resolvefonttexture(String file) {
        int c = file.indexOf(':');
        String ns;
        String path;
        if (c >= 0) {
            ns = file.substring(0, c);
            path = file.substring(c + 1);
        } else {
            ns = "minecraft";
            path = file;
        }
        if (!path.endsWith(".png")) path = path + ".png";
        if (!path.startsWith("textures/")) path = "textures/" + path;
        return ResourceLocation.fromNamespaceAndPath(ns, path);
    }

    /**
     * Splits each bitmap sheet into a grid: one row per string in chars, column count taken from
     * the first row's code points. For example, a 128x64 image with 8 rows of 16 characters gives
     * cells of 8x8. Integer division drops leftover pixels, so if cols exceeds the image width the
     * cell width is 0 and the sheet is skipped. Returns the cell's pixel height, 0 for a skipped
     * sheet.
     */
    private static int addbitmap(fontgen gen, BufferedImage img, JsonArray chars, int cellh, int ascent) {
        int rows = chars.size();
        if (rows == 0) return 0;
        String first = chars.get(0).getAsString();
        // Columns are counted in code points, so a character outside the BMP that needs a
        // surrogate pair still fills one cell.
        int cols = first.codePointCount(0, first.length());

        int cw = img.getWidth() / cols;
        int ch = img.getHeight() / rows;
        if (cw <= 0 || ch <= 0) return 0;

        for (int r = 0; r < rows; r++) {
            String row = chars.get(r).getAsString();
            int c = 0;
            int ci = 0;
            // A row shorter than the first ends early. Any extra code points past cols are
            // ignored.
            while (c < cols && ci < row.length()) {
                int cp = row.codePointAt(ci);
                ci += Character.charCount(cp);
                // Code point 0 marks an empty cell: its column is consumed but no glyph is added.
                if (cp == 0) { c++; continue; }
                int x = c * cw;
                int y = r * ch;
                int w = Math.min(cw, img.getWidth() - x);
                int h = Math.min(ch, img.getHeight() - y);
                if (w <= 0 || h <= 0) { c++; continue; }
                BufferedImage sub = img.getSubimage(x, y, w, h);
                // Passes the full cell size rather than the clipped w and h, so glyphs from one
                // sheet share the same metrics. The ascent is in json height units, scaled here
                // to the sheet's pixels.
                gen.addglyph(cp, sub, cw, ch, ascent * ch / cellh);
                c++;
            }
        }
        return ch;
    }

    private static String safe(String name) {
        // Every character outside letters, digits, underscore, dot and hyphen becomes an
        // underscore, which keeps slashes out of the file name.
        return name.replaceAll("[^A-Za-z0-9_.-]", "_");
    }

    private static void msg(String s) {
        // With no player, for instance before a world is joined, messages go to standard output
        // instead of chat.
        if (Minecraft.getInstance().player != null) {
            Minecraft.getInstance().player.displayClientMessage(Component.literal(s), false);
        } else {
            System.out.println(s);
        }
    }
}
