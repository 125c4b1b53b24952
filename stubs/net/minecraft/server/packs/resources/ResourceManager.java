// Stand-in for the game's ResourceManager: serves <packs>/<pack>/assets/<namespace>/<path>
// from the first pack folder, in name order, that holds it.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;

public class ResourceManager {

    private final Path packs;

    public ResourceManager(Path packs) {
        this.packs = packs;
    }

    public Optional<Resource> getResource(ResourceLocation location) {
        try (Stream<Path> list = Files.list(packs)) {
            // Priority goes by folder name, unlike the game's selected pack order.
            return list.sorted()
                    .map(pack -> pack.resolve("assets").resolve(location.getNamespace()).resolve(location.getPath()))
                    .filter(Files::isRegularFile)
                    .findFirst()
                    .map(Resource::new);
        } catch (IOException e) {
            // No resourcepacks folder: nothing is served.
            return Optional.empty();
        }
    }
}
